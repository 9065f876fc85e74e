package com.fenrerix.audiokern.mood;

/**
 * The mood of a song.
 */
public interface Mood {
}
