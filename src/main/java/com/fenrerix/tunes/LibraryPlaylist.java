package com.fenrerix.tunes;

/**
 * The playlist that holds every track of the library.
 */
public interface LibraryPlaylist extends Playlist {
}
