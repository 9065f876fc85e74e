package com.fenrerix.audiokern.replaygain;

/**
 * A replay gain of a song or album.
 */
public interface ReplayGain {
}
