package com.fenrerix.audiokern.segments;

/**
 * The similarities between the segments of a song.
 */
public interface Similarities {
}
