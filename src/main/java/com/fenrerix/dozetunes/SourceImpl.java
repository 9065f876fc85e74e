/*
 * Wraps a COM source so that its playlists can be listed and looked up by persistent id, given as
 * a long or as a string. Both lookups split the id into the two int halves that itemByPersistentID
 * takes and return null when nothing matches. A match goes through createPlaylist, which wraps
 * library playlists as LibraryPlaylistImpl and every other playlist as PlaylistImpl, with the id
 * attached.
 */
package com.fenrerix.dozetunes;

import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.Source;
import com.fenrerix.win.itunes.IITLibraryPlaylist;
import com.fenrerix.win.itunes.IITObject;
import com.fenrerix.win.itunes.IITPlaylist;
import com.fenrerix.win.itunes.IITSource;

public class SourceImpl extends ItemImpl implements Source {

    private final IITSource source;

    public SourceImpl(final IITSource source) {
        super(source);
        this.source = source;
    }

    @Override
    public Playlist[] getPlaylists() {
        return ITunesCollections.toArray(source.playlists());
    }

    @Override
    public Playlist getPlaylist(final long persistentID) {
        final IITPlaylist itObject = source.playlists().itemByPersistentID(getHigh(persistentID), getLow(persistentID));
        if (itObject == null) return null;
        return createPlaylist(itObject, persistentID);
    }

    @Override
    public Playlist getPlaylist(final String persistentId) {
        final int high = getHigh(persistentId), low = getLow(persistentId);
        final IITPlaylist itObject = source.playlists().itemByPersistentID(high, low);
        if (itObject == null) return null;
        // The wrapper gets the long form recombined from the halves, matching the long overload,
        // which passes its id directly.
        return createPlaylist(itObject, highLowToLong(high, low));
    }

    private Playlist createPlaylist(final IITObject itObjectByID, final Long id) {
        // The parameter is typed IITObject, so the playlist interface is queried again before its
        // kind is checked.
        final IITPlaylist playlist = itObjectByID.queryInterface(IITPlaylist.class);
        if (playlist.is(IITLibraryPlaylist.class)) {
            return new LibraryPlaylistImpl(playlist.queryInterface(IITLibraryPlaylist.class), id);
        }
        return new PlaylistImpl(playlist, id);
    }
}
