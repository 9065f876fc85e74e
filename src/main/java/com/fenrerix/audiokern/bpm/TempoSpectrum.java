package com.fenrerix.audiokern.bpm;

/**
 * The spectrum of tempi found in a song.
 */
public interface TempoSpectrum {
}
