package com.fenrerix.dozetunes;

import com.fenrerix.tunes.LibraryPlaylist;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.win.itunes.IITLibraryPlaylist;

public class LibraryPlaylistImpl extends PlaylistImpl implements LibraryPlaylist {

    /**
     * Creates an object.
     * @param playlist libraryPlaylist
     */
    public LibraryPlaylistImpl(final IITLibraryPlaylist playlist) {
        this(playlist, null);
    }

    /**
     * Creates an object.
     * @param playlist libraryPlaylist
     * @param id       an id
     */
    public LibraryPlaylistImpl(final IITLibraryPlaylist playlist, final Long id) {
        super(playlist, id);
    }

    /**
     * The library playlist is treated as top level and never has a parent.
     */
    public Playlist getParent() {
        return null;
    }
}
