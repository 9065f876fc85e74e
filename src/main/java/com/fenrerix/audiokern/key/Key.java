package com.fenrerix.audiokern.key;

/**
 * The musical key of a song.
 */
public interface Key {
}
