/*
 * Wraps a playlist object from the Windows iTunes COM interface behind the Playlist interface,
 * checking on each call whether it is a user or a library playlist and querying the matching
 * interface. Reads go straight to the wrapped collection, except that getTrack(int) fetches the
 * playlist again by its persistent id once if the first lookup throws. Adding tracks first
 * generates a VBScript that looks up each track by persistent id and adds it to this playlist,
 * then runs it through the Windows Script Host. On any exception it falls back to COM calls or to
 * re-adding the tracks' files in chunks.
 */
package com.fenrerix.dozetunes;

import com.fenrerix.audiokern.AudioSong;
import com.fenrerix.core.win.WindowsScriptHost;
import com.fenrerix.tunes.FileTrack;
import com.fenrerix.tunes.LibraryPlaylist;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.Track;
import com.fenrerix.win.itunes.IITFileOrCDTrack;
import com.fenrerix.win.itunes.IITLibraryPlaylist;
import com.fenrerix.win.itunes.IITOperationStatus;
import com.fenrerix.win.itunes.IITPlaylist;
import com.fenrerix.win.itunes.IITTrack;
import com.fenrerix.win.itunes.IITTrackCollection;
import com.fenrerix.win.itunes.IITUserPlaylist;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistImpl extends ItemImpl implements Playlist {

    /**
     * Limit passed to the script host for every generated script, read once from the
     * VBSCRIPT_TIMEOUT system property with a default of 120; a non-numeric value makes class
     * initialization fail.
     */
    private static final int TIMEOUT = Integer.parseInt(System.getProperty("VBSCRIPT_TIMEOUT", "120"));
    private final static Logger LOG = LoggerFactory.getLogger(PlaylistImpl.class);

    /**
     * Not final because refresh() replaces it with a newly looked-up object for the same id.
     */
    private IITPlaylist playlist;

    public PlaylistImpl(final IITPlaylist playlist) {
        this(playlist, null);
    }

    public PlaylistImpl(final IITPlaylist playlist, final Long id) {
        super(playlist, id);
        this.playlist = playlist;
    }

    private void refresh() {
        // Looks the playlist up again in the library source by this item's id, split into the two
        // int halves that itemByPersistentID takes, and replaces the wrapped object with the
        // result.
        playlist = ITunesImpl.getITunes().librarySource().playlists().itemByPersistentID(getHigh(getId()), getLow(getId()));
    }

    @Override
    public Playlist getParent() {
        // Only user playlists can have a parent; library and other playlists report none.
        if (playlist.is(IITUserPlaylist.class)) {
            final IITUserPlaylist userPlaylist = playlist.queryInterface(IITUserPlaylist.class);
            final IITUserPlaylist parent = userPlaylist.parent();
            return parent == null ? null : new PlaylistImpl(parent);
        }
        return null;
    }

    @Override
    public Track[] getTracks() {
        return ITunesCollections.toArray(playlist.tracks());
    }

    @Override
    public int getTrackCount() {
        return playlist.tracks().count();
    }

    @Override
    public Track getTrack(final int index) throws IndexOutOfBoundsException {
        IITTrack track;
        try {
            // The COM collection is 1-based, so index 0 asks for item 1.
            track = playlist.tracks(index + 1);
        } catch (Exception e) {
            // A failed lookup may come from a stale wrapped object, so the playlist is fetched
            // again by id and the lookup is retried once.
            LOG.warn("Failed to get track " + index + " from playlist " + getId() + ". Trying to refresh...");
            refresh();
            try {
                track = playlist.tracks(index + 1);
            } catch (Exception e1) {
                final IndexOutOfBoundsException outOfBoundsException = new IndexOutOfBoundsException("Index: " + index);
                // The cause attached is the first failure, not the retry's.
                outOfBoundsException.initCause(e);
                throw outOfBoundsException;
            }
        }
        // A lookup that returns null instead of throwing is also reported as an out-of-range
        // index.
        if (track == null) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        return new TrackImpl(track);
    }

    
    @Override
    public Track getTrack(final long id) {
        return getTrack(getHigh(id), getLow(id));
    }

    public Track getTrack(final String id) {
        return getTrack(getHigh(id), getLow(id));
    }

    /**
     * Returns null when no track in this playlist has the id; the wrapper is given the id
     * recombined from the two halves.
     */
    private Track getTrack(final int high, final int low) {
        final IITTrack track = playlist.tracks().itemByPersistentID(high, low);
        if (track == null) return null;
        return new TrackImpl(track, highLowToLong(high, low));        
    }

    /**
     * @see com.fenrerix.tunes.Playlist#createPlaylist()
     */
    @Override
    public Playlist createPlaylist() {
        // A user playlist creates the new playlist inside itself, while the library playlist asks
        // the application for a top-level one.
        if (playlist.is(IITUserPlaylist.class)) {
            final IITUserPlaylist userPlaylist = playlist.queryInterface(IITUserPlaylist.class);
            return new PlaylistImpl(userPlaylist.createPlaylist(null));
        } else if (playlist.is(IITLibraryPlaylist.class)) {
            return new PlaylistImpl(ITunesImpl.getITunes().createPlaylist(null));
        } else {
            LOG.warn("createPlaylist(): Playlist " + playlist.name() + " is neither a user nor a library playlist.");
            return null;
        }
    }

    /**
     * @see com.fenrerix.tunes.Playlist#createFolder()
     */
    @Override
    public Playlist createFolder() {
        if (playlist.is(IITUserPlaylist.class)) {
            final IITUserPlaylist userPlaylist = playlist.queryInterface(IITUserPlaylist.class);
            return new PlaylistImpl(userPlaylist.createFolder(null));
        } else if (playlist.is(IITLibraryPlaylist.class)) {
            return new PlaylistImpl(ITunesImpl.getITunes().createFolder(null));
        } else {
            LOG.warn("createFolder(): Playlist " + playlist.name() + " is neither a user nor a library playlist.");
            return null;
        }
    }

    @Override
    public void addFiles(final Path... files) {
        // break files into chunks of 100
        IITOperationStatus status;
        // Files go to COM in chunks of at most 100, and each chunk is waited on before the next is
        // sent; for 250 files the chunks hold 100, 100 and 50.
        for (int i = 0, chunkSize = 100; i < files.length; i += chunkSize) {
            final Path[] chunk = new Path[Math.min(chunkSize, files.length - i)];
            System.arraycopy(files, i, chunk, 0, chunk.length);
            if (playlist.is(IITUserPlaylist.class)) {
                final IITUserPlaylist userPlaylist = playlist.queryInterface(IITUserPlaylist.class);
                status = userPlaylist.addFiles(toStringArray(chunk));
            } else if (playlist.is(IITLibraryPlaylist.class)) {
                final IITLibraryPlaylist libraryPlaylist = playlist.queryInterface(IITLibraryPlaylist.class);
                status = libraryPlaylist.addFiles(toStringArray(chunk));
            } else {
                // Playlists of neither kind add nothing, so there is no status to wait on.
                status = null;
            }
            if (status != null) {
                try {
                    // Polls every 200 ms until the application reports the chunk finished; waiting
                    // on this releases its monitor between polls.
                    while (status.inProgress()) {
                        synchronized (this) {
                            wait(200);
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupt stops the waiting; the loop carries on adding the remaining
                    // chunks, and the interrupt status is kept for the caller.
                    LOG.error(e.toString(), e);
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void addTracks(final Track... tracks) {
        try {
            // Any exception from building or running the script switches to the fallback, which
            // adds through COM calls instead.
            executeScriptFile(createAddTracksVBScript(tracks));
        } catch (Exception e) {
            LOG.error(e + ". Attempting fallback solution...", e);
            addTracksFallback(tracks);
        }
    }

    @Override
    public void addTracks(final long... ids) {
        if (LOG.isDebugEnabled()) LOG.debug("Adding " + ids.length + " tracks to playlist.");
        try {
            executeScriptFile(createAddTracksVBScript(ids));
        } catch (Exception e) {
            LOG.error(e + ". Attempting fallback solution...", e);
            addTracksFallback(ids);
        }
    }

    /**
     * No description is kept, so this is always null.
     */
    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setDescription(final String description) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.PlayListImpl");
    }

    @Override
    public AudioSong.Liking getLiking() {
        // Playlists carry no liking here, so it is always UNKNOWN.
        return AudioSong.Liking.UNKNOWN;
    }

    @Override
    public void setLiking(final AudioSong.Liking liking) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.PlayListImpl");
    }

    private void executeScriptFile(final String tempScript) throws ScriptException {
        // Runs the generated source as a .vbs file with //B, which puts the script host in batch
        // mode without prompts or error dialogs, bounded by TIMEOUT.
        WindowsScriptHost.getWScript().execute(tempScript, ".vbs", TIMEOUT, new String[]{"//B"} );
    }

    /**
     * A user playlist takes each library track by persistent id, skipping ids not in the library.
     * Other playlists get the tracks' files re-added instead; tracks that are not file tracks are
     * logged and skipped.
     */
    private void addTracksFallback(final long... ids) {
        // Tracks are looked up in the library playlist rather than in this one, since they are not
        // yet in it.
        if (playlist.is(IITUserPlaylist.class)) {
            final IITUserPlaylist userPlaylist = playlist.queryInterface(IITUserPlaylist.class);
            final IITTrackCollection trackCollection = ITunesImpl.getITunes().libraryPlaylist().tracks();
            for (long id : ids) {
                final IITTrack iitTrack = trackCollection.itemByPersistentID(getHigh(id), getLow(id));
                if (iitTrack != null) userPlaylist.addTrack(iitTrack);
            }
        } else {
            try {
                final List<Path> files = new ArrayList<>();
                // The library playlist is wrapped through Factory so that getTrack(long) returns
                // typed tracks; a ClassNotFoundException from Factory ends the whole fallback with
                // only a log entry.
                final LibraryPlaylist libraryPlaylist = Factory.createInstance(LibraryPlaylist.class, ITunesImpl.getITunes().libraryPlaylist());
                for (Long id : ids) {
                    if (id == null) continue;
                    final Track track = libraryPlaylist.getTrack(id);
                    // Only file or CD tracks have a file to re-add; a null lookup and any other
                    // kind of track are both logged as not file tracks.
                    if (track != null && ((TrackImpl) track).getIitObject().is(IITFileOrCDTrack.class)) {
                        final FileTrack fileTrack = track.cast(FileTrack.class);
                        files.add(fileTrack.getFile());
                    } else {
                        LOG.error("Track is not a file track");
                    }
                }
                this.addFiles(files.toArray(new Path[files.size()]));
            } catch (ClassNotFoundException e) {
                LOG.error(e.toString(), e);
            }
        }
    }

    private void addTracksFallback(final Track[] tracks) {
        if (playlist.is(IITUserPlaylist.class)) {
            final IITUserPlaylist userPlaylist = playlist.queryInterface(IITUserPlaylist.class);
            for (Track track : tracks) {
                // Tracks whose COM object is not an IITTrack are skipped without logging, unlike
                // the file branch below.
                if (((TrackImpl) track).getIitObject().is(IITTrack.class)) {
                    final IITTrack iitTrack = ((TrackImpl) track).getIitObject().queryInterface(IITTrack.class);
                    userPlaylist.addTrack(iitTrack);
                }
            }
        } else {
            final List<Path> files = new ArrayList<>();
            for (Track track : tracks) {
                if (track == null) continue;
                if (((TrackImpl) track).getIitObject().is(IITFileOrCDTrack.class)) {
                    final FileTrack fileTrack = track.cast(FileTrack.class);
                    files.add(fileTrack.getFile());
                } else {
                    LOG.error("Track is not a file track");
                }
            }
            addFiles(files.toArray(new Path[files.size()]));
        }
    }

    /**
     * Each track becomes two script lines, a library lookup by its id halves and an add to the
     * target playlist; under the header's error setting a track that is not found only makes its
     * own lines fail.
     */
    private String createAddTracksVBScript(final Track[] tracks) {
        final StringBuilder s = new StringBuilder(createAddTracksVBScriptHeader());
        for (Track track : tracks) {
            final int high = getHigh(track.getId());
            final int low = getLow(track.getId());
            s.append("set track = tracks.ItemByPersistentID(" + high + ", " + low + ")\n");
            s.append("userPlaylist.addTrack(track)\n");
        }
        return s.toString();
    }

    /**
     * Builds the same script as the Track overload, but from raw persistent ids.
     */
    private String createAddTracksVBScript(final long... persistentIds) {
        final StringBuilder s = new StringBuilder(createAddTracksVBScriptHeader());
        for (Long id : persistentIds) {
            final int high = getHigh(id);
            final int low = getLow(id);
            s.append("set track = tracks.ItemByPersistentID(" + high + ", " + low + ")\n");
            s.append("userPlaylist.addTrack(track)\n");
        }
        return s.toString();
    }

    private String createAddTracksVBScriptHeader() {
        final StringBuilder s = new StringBuilder();
        s.append("REM Temporary VBScript generated by beaTunes to add songs to a playlist.\n");
        s.append("dim iTunesApp, track, tracks\n");
        // The header binds the application, the library's track collection and this playlist,
        // looked up by this item's own id; every add line relies on these names.
        s.append("set iTunesApp = WScript.CreateObject(\"iTunes.Application\")\n");
        s.append("set tracks = iTunesApp.LibraryPlaylist.Tracks\n");
        final int high = getHigh(getId());
        final int low = getLow(getId());
        s.append("set userPlaylist = iTunesApp.LibrarySource.playlists.ItemByPersistentID(" + high + ", " + low + ")\n");
        // Placed after the setup lines, so only errors in the per-track lines that follow are
        // passed over and the script goes on with the next track.
        s.append("On Error Resume Next\n");
        return s.toString();
    }


    /**
     * COM addFiles takes path strings, so each Path is passed in its toString form.
     */
    private static String[] toStringArray(final Path[] files) {
        final String[] stringArray = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            stringArray[i] = files[i].toString();
        }
        return stringArray;
    }

    // Methods defined in parent classes

    @Override
    public void delete() {
        playlist.delete();
    }

    @Override
    public void move(final Playlist newParentPlaylist) {
        // Only user playlists can be moved, and for others the call does nothing; the new parent
        // must be a PlaylistImpl, since it is cast to reach its COM object.
        if (playlist.is(IITUserPlaylist.class)) {
            final IITUserPlaylist userPlaylist = playlist.queryInterface(IITUserPlaylist.class);
            userPlaylist.parent(((PlaylistImpl) newParentPlaylist).getIitObject());
        }
    }

    @Override
    public void play() {
        playlist.playFirstTrack();
    }
}
