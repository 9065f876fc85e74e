package com.fenrerix.audiokern.replaygain;

/**
 * The loudness of a song.
 */
public interface Loudness {
}
