package com.fenrerix.audiokern.beats;

/**
 * The beats found in a song.
 */
public interface Beats {
}
