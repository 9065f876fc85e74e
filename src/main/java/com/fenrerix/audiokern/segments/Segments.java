package com.fenrerix.audiokern.segments;

/**
 * The segments a song is made of.
 */
public interface Segments {
}
