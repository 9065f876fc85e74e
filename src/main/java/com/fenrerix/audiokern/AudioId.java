package com.fenrerix.audiokern;

/**
 * An identifier of a song, album or artist in some catalogue.
 */
public interface AudioId {
}
