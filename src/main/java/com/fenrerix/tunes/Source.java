package com.fenrerix.tunes;

/**
 * A source of tracks and playlists, such as the library.
 */
public interface Source extends Item {

    Playlist[] getPlaylists();

    /**
     * Returns the playlist with the given persistent id.
     *
     * @param persistentID persistent id
     * @return playlist, or null if there is none
     */
    Playlist getPlaylist(long persistentID);

    /**
     * Returns the playlist with the given persistent id.
     *
     * @param persistentId persistent id as hex string
     * @return playlist, or null if there is none
     */
    Playlist getPlaylist(String persistentId);
}
