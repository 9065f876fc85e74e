package com.fenrerix.audiokern.timesignature;

/**
 * The time signature of a song.
 */
public interface TimeSignature {
}
