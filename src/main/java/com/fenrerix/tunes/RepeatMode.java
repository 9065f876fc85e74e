package com.fenrerix.tunes;

/**
 * How the player repeats songs.
 */
public enum RepeatMode {
    OFF, ONE, ALL
}
