/*
 * Checks library-level behaviour of ITunesImpl against the COM objects from ClassFactory. It
 * covers startup, finding the library XML files, browsing sources and playlists, and editing
 * playlists. The tests share the static ITUNES instance from Songs, so playlists and tracks made
 * by one test may remain for later ones; checks therefore work relative to current counts, such as
 * the last track index. findsTheLibraryFiles changes the user.home and itunes.libraryXMLPath
 * system properties and restores them in finally blocks.
 */
package com.fenrerix.dozetunes;

import static com.fenrerix.dozetunes.Songs.ITUNES;
import static com.fenrerix.dozetunes.Songs.add;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrerix.audiokern.PlayList;
import com.fenrerix.tunes.ITunesRuntimeException;
import com.fenrerix.tunes.LibraryPlaylist;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.Source;
import com.fenrerix.tunes.Track;
import com.fenrerix.win.itunes.ClassFactory;
import com.fenrerix.win.itunes.ITunesStandIn;
import com.fenrerix.win.itunes.events._IiTunesEvents;

import com4j.EventCookie;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

    @TempDir
    Path dir;

    @Test
    void initCreatesAndDeletesAPlaylist() {
        final List<String> changes = new ArrayList<>();
        // A database-changed listener records how many objects each event reports as deleted and
        // changed, which makes the side effects of init visible.
        final EventCookie cookie = ClassFactory.createiTunesApp().advise(_IiTunesEvents.class, new _IiTunesEvents() {
            @Override
            public void onDatabaseChangedEvent(final Object deleted, final Object changed) {
                changes.add(((Object[]) deleted).length + " deleted, " + ((Object[]) changed).length + " changed");
            }
        });
        final int playlists = ITUNES.getLibrarySource().getPlaylists().length;
        final ITunesImpl iTunes = new ITunesImpl();
        // init is expected to fire exactly two database events: one playlist created, then the
        // same one deleted.
        iTunes.init();
        // The cookie is closed before the checks so that events after init are not recorded.
        cookie.close();
        assertEquals(List.of("0 deleted, 1 changed", "1 deleted, 0 changed"), changes);
        // The net playlist count is unchanged, and afterwards the player reports itself available.
        assertEquals(playlists, ITUNES.getLibrarySource().getPlaylists().length);
        assertTrue(iTunes.isAvailable());
    }

    /**
     * Writes a minimal plist so the path exists, because toRealPath in the checks fails on missing
     * files.
     */
    private static Path file(final Path file) throws Exception {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, "<plist/>");
    }

    private static String location(final Path file) {
        // Builds a preference entry whose data is the path as UTF-16LE bytes in MIME base64, the
        // form the prefs reader decodes; the number after the colon tells entries apart.
        return "<key>iTunes Library XML Location:1</key><data>" + Base64.getMimeEncoder().encodeToString(file.toString().getBytes(StandardCharsets.UTF_16LE)) + "</data>";
    }

    @Test
    void findsTheLibraryFiles() throws Exception {
        final Path shared = file(dir.resolve("shared.xml"));
        final Path listed = file(dir.resolve("listed.xml"));
        final Path standard = file(dir.resolve("home/Documents/My Music/iTunes/iTunes Music Library.xml"));
        // The prefs name the listed file as entry 1 and a file that does not exist as entry 2;
        // only existing files are returned.
        Files.writeString(file(dir.resolve("home/Application Data/Apple Computer/iTunes/iTunesPrefs.xml")),
                "<plist><dict><key>User Preferences</key><dict>" + location(listed) + location(dir.resolve("missing.xml")).replace(":1", ":2")
                        + "</dict></dict></plist>");
        final String home = System.getProperty("user.home");
        // user.home is redirected so that the prefs and the Documents folder are looked up under
        // the temp folder.
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            // With itunes.libraryXMLPath set, XML sharing is on and that file comes first, then
            // the prefs entry, then the standard location.
            System.setProperty("itunes.libraryXMLPath", shared.toString());
            assertTrue(ITUNES.isLibraryXMLSharingEnabled());
            assertArrayEquals(new Path[]{shared.toRealPath(), listed.toRealPath(), standard.toRealPath()}, ITUNES.getITunesMusicLibraryFiles());

            System.clearProperty("itunes.libraryXMLPath");
            assertFalse(ITUNES.isLibraryXMLSharingEnabled());
            // without "My Music", the documents folder's subfolders are searched
            Files.move(standard.getParent().getParent(), dir.resolve("home/Documents/Sounds"));
            // The file is found one folder level into Documents, under Sounds/iTunes.
            assertEquals(List.of(listed.toRealPath(), dir.resolve("home/Documents/Sounds/iTunes/iTunes Music Library.xml").toRealPath()),
                    Arrays.asList(ITUNES.getITunesMusicLibraryFiles()));

            // while iTunes shows a dialog, the rejected call ends in the hint about XML sharing
            ITunesStandIn.get().setCOMCallsEnabled(false);
            try {
                assertThrows(ITunesRuntimeException.class, ITUNES::getITunesMusicLibraryFiles);
            } finally {
                // Calls are enabled again in finally so that a failed assertion cannot leave them
                // off for later tests.
                ITunesStandIn.get().setCOMCallsEnabled(true);
            }
        } finally {
            // Both properties are put back even if a check fails, because other tests read them.
            System.setProperty("user.home", home);
            System.clearProperty("itunes.libraryXMLPath");
        }
    }

    @Test
    void browsesTheLibrary() throws Exception {
        final Track track = add(dir, "one");
        final LibraryPlaylist library = ITUNES.getLibraryPlaylist();
        final Playlist folder = library.createFolder();
        final Playlist nested = folder.createPlaylist();

        final Source source = ITUNES.getLibrarySource();
        final Playlist[] playlists = source.getPlaylists();
        // The library playlist is the first playlist of the library source.
        assertInstanceOf(LibraryPlaylist.class, playlists[0]);
        assertTrue(Arrays.asList(playlists).contains(nested));
        final long id = nested.getId();
        assertEquals(nested, source.getPlaylist(id));
        // Lookup by hex text takes the top-bit-flipped form and returns the same playlist with the
        // same id.
        final Playlist byHex = source.getPlaylist(Long.toHexString(id ^ Long.MIN_VALUE));
        assertEquals(nested, byHex);
        assertEquals(id, byHex.getId());
        // An id with no playlist gives null, not an exception.
        assertNull(source.getPlaylist(id + 1));

        // Songs.add appends, so the newest track sits at count minus one.
        final int last = library.getTrackCount() - 1;
        assertEquals(track, library.getTrack(last));
        assertEquals(track, library.getTrack(track.getId()));
        // Lookup by an index past the end throws, whereas lookup by an unknown id returns null.
        assertThrows(IndexOutOfBoundsException.class, () -> library.getTrack(last + 1));
        assertEquals(folder, nested.getParent());
        // Top-level folders and the library playlist have no parent.
        assertNull(folder.getParent());
        assertNull(playlists[0].getParent());

        assertTrue(ITUNES.isSupportedPlayList(PlayList.Kind.MUSIC));
        assertFalse(ITUNES.isSupportedPlayList(PlayList.Kind.ITUNES_U));
        // MUSIC and null count as supported, while ITUNES_U is rejected.
        assertTrue(ITUNES.isSupportedPlayList(null));
    }

    @Test
    void editsPlaylists() throws Exception {
        final LibraryPlaylist library = ITUNES.getLibraryPlaylist();
        final Playlist folder = library.createFolder();
        final Playlist playlist = library.createPlaylist();
        // New folders get a default name.
        assertEquals("untitled folder", folder.getName());
        playlist.setName("Road");
        assertEquals("Road", playlist.getName());
        playlist.move(folder);
        assertEquals(folder, playlist.getParent());

        final Path[] files = new Path[101];
        for (int i = 0; i < files.length; i++) files[i] = Songs.mp3(dir, "song" + i);
        // All 101 files go in through a single call, and their order is kept, so index 100 is the
        // last file.
        playlist.addFiles(files);
        assertEquals(101, playlist.getTrackCount());
        assertEquals("song100.mp3", playlist.getTrack(100).getName());

        final Playlist other = library.createPlaylist();
        other.addTracks(playlist.getTrack(0), playlist.getTrack(1));
        // Tracks can be added as objects or by persistent id, and they keep the order in which
        // they were added.
        other.addTracks(playlist.getTrack(2).getId());
        assertEquals(List.of("song0.mp3", "song1.mp3", "song2.mp3"), Arrays.stream(other.getTracks()).map(Track::getName).toList());

        // a track deleted from the library comes back from its file
        final Track deleted = library.getTrack(library.getTrackCount() - 1);
        // Deleting from the library also removes the track from playlists that held it, so the
        // moved playlist drops to 100.
        deleted.delete();
        assertNull(library.getTrack(deleted.getId()));
        assertEquals(100, playlist.getTrackCount());
        // Adding the deleted track object back places it at the end of the library.
        library.addTracks(deleted);
        assertEquals("song100.mp3", library.getTrack(library.getTrackCount() - 1).getName());

        // Deleting a track taken from a plain playlist removes it only from that playlist.
        other.getTrack(0).delete();
        assertEquals(2, other.getTrackCount());
        assertEquals(100, playlist.getTrackCount());
        // Deleting the folder also removes the playlist that was moved into it.
        folder.delete();
        other.delete();
        final List<Playlist> left = Arrays.asList(ITUNES.getLibrarySource().getPlaylists());
        assertFalse(left.contains(folder) || left.contains(playlist) || left.contains(other));
    }
}
