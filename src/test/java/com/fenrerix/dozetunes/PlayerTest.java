/*
 * Checks player control through the shared ITUNES instance: playing playlists and single tracks,
 * pausing, seeking, skipping, volume, mute and repeat. It also checks the property-change events
 * sent to listeners. Listeners run on the event dispatch thread, so the tests call flush before
 * reading what was recorded.
 */
package com.fenrerix.dozetunes;

import static com.fenrerix.dozetunes.Songs.ITUNES;
import static com.fenrerix.dozetunes.Songs.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrerix.tunes.PlayerState;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.RepeatMode;
import com.fenrerix.tunes.Track;
import com.fenrerix.win.itunes.ITunesStandIn;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerTest {

    @TempDir
    Path dir;

    private Playlist playlistOf(final Track... tracks) {
        // Each call creates a new playlist under the library playlist, holding the given tracks in
        // order.
        final Playlist playlist = ITUNES.getLibraryPlaylist().createPlaylist();
        playlist.addTracks(tracks);
        return playlist;
    }

    /**
     * Waits until the listeners, which are called on the event dispatch thread, heard all events.
     */
    private static void flush() throws Exception {
        // invokeAndWait returns once the empty task has run, which is after every event queued
        // before it.
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void controlsPlayback() throws Exception {
        final Track one = add(dir, "one"), two = add(dir, "two");
        final Playlist playlist = playlistOf(one, two);

        ITUNES.play(playlist);
        assertEquals(PlayerState.PLAYING, ITUNES.getPlayerState());
        assertEquals("one.mp3", ITUNES.getCurrentTrack().getName());
        assertEquals(playlist, ITUNES.getCurrentPlaylist());
        ITUNES.setTime(1500);
        // The position is moved to a whole second: 1500 ms reads back as 2000.
        assertEquals(2000, ITUNES.getTime());

        ITUNES.pause();
        // pause reports STOPPED rather than PAUSED, but it keeps the track and the position, and
        // playPause resumes.
        assertEquals(PlayerState.STOPPED, ITUNES.getPlayerState());
        assertEquals("one.mp3", ITUNES.getCurrentTrack().getName());
        assertEquals(2000, ITUNES.getTime());
        ITUNES.playPause();
        assertEquals(PlayerState.PLAYING, ITUNES.getPlayerState());
        ITUNES.next();
        assertEquals("two.mp3", ITUNES.getCurrentTrack().getName());
        ITUNES.previous();
        assertEquals("one.mp3", ITUNES.getCurrentTrack().getName());
        ITUNES.stop();
        assertEquals(PlayerState.STOPPED, ITUNES.getPlayerState());
        // Unlike pause, stop resets the position to 0.
        assertEquals(0, ITUNES.getTime());

        ITUNES.play(two);
        assertEquals(two, ITUNES.getCurrentTrack());
        // A file track has no stream URL; opening a location makes a URL-type track current.
        assertNull(ITUNES.getCurrentStreamURL());
        ITUNES.openLocation("http://localhost:8000/radio");
        assertEquals("http://localhost:8000/radio", ITUNES.getCurrentStreamURL());
        assertEquals(Track.TrackType.URL, ITUNES.getCurrentTrack().getTrackType());
        // eject is expected to fail with an unchecked exception.
        assertThrows(RuntimeException.class, ITUNES::eject);
    }

    @Test
    void setsVolumeMuteAndRepeat() throws Exception {
        ITUNES.setVolume(0.55f);
        assertEquals(0.55f, ITUNES.getVolume());
        ITUNES.setMute(true);
        assertTrue(ITUNES.getMute());
        ITUNES.setMute(false);
        assertFalse(ITUNES.getMute());

        final Playlist playlist = playlistOf(add(dir, "one"));
        ITUNES.play(playlist);
        // The sequence ends on ALL so that the reset to OFF after the deletion can be seen.
        for (final RepeatMode mode : new RepeatMode[]{RepeatMode.ONE, RepeatMode.ALL, RepeatMode.OFF, RepeatMode.ALL}) {
            ITUNES.setRepeatMode(mode);
            assertEquals(mode, ITUNES.getRepeatMode());
        }
        playlist.delete();
        // Deleting the playing playlist clears the current playlist, and the repeat mode then
        // reads OFF.
        assertNull(ITUNES.getCurrentPlaylist());
        assertEquals(RepeatMode.OFF, ITUNES.getRepeatMode());
    }

    @Test
    void tellsListenersWhatThePlayerDoes() throws Exception {
        final Track one = add(dir, "one"), two = add(dir, "two");
        // Stopping and setting the volume before the listener is added, then flushing, keeps these
        // events out of the list; 0.1 also makes the later 0.25 a change from the previous value.
        ITUNES.stop();
        ITUNES.setVolume(0.1f);
        flush();
        final List<PropertyChangeEvent> events = new ArrayList<>();
        final PropertyChangeListener listener = events::add;
        ITUNES.addPropertyChangeListener(listener);

        one.play();
        ITUNES.stop();
        ITUNES.setVolume(0.25f);
        ITunesStandIn.get().setCOMCallsEnabled(false);
        ITunesStandIn.get().setCOMCallsEnabled(true);
        flush();
        // Playing fires paused=false, then song and currentTrack; stop fires paused=true;
        // switching COM calls off and on shows as available false and then true.
        assertEquals(List.of("paused=false", "song=" + one, "currentTrack=" + one, "paused=true", "volume=0.25", "available=false", "available=true"),
                events.stream().map(event -> event.getPropertyName() + "=" + event.getNewValue()).toList());

        ITUNES.removePropertyChangeListener(listener);
        two.play();
        flush();
        // After removal, playing another track adds no event.
        assertEquals(7, events.size());
    }
}
