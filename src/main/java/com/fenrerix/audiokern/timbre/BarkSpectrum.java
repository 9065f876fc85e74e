package com.fenrerix.audiokern.timbre;

/**
 * The spectrum of a song on the Bark scale.
 */
public interface BarkSpectrum {
}
