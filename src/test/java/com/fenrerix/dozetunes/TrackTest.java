/*
 * Checks per-track features on real tagged mp3 files: reading and writing tag fields and play
 * statistics, embedding and replacing artwork, and casting tracks to FileTrack and windows to
 * BrowserWindow. Files come from Songs, which copies a two-second silent mp3 and tags it, so every
 * plain track is 2000 ms long. Tests share the ITUNES instance and get a fresh temp folder each.
 */
package com.fenrerix.dozetunes;

import static com.fenrerix.dozetunes.Songs.ITUNES;
import static com.fenrerix.dozetunes.Songs.add;
import static com.fenrerix.dozetunes.Songs.image;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrerix.audiokern.AudioArtwork;
import com.fenrerix.audiokern.bpm.Tempo;
import com.fenrerix.audiokern.bpm.TempoUnit;
import com.fenrerix.core.lang.TermFrequency;
import com.fenrerix.tunes.BrowserWindow;
import com.fenrerix.tunes.FileTrack;
import com.fenrerix.tunes.ITunes;
import com.fenrerix.tunes.Track;
import com.fenrerix.win.itunes.IITBrowserWindow;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.Artwork;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackTest {

    @TempDir
    Path dir;

    @Test
    void readsAndWritesTrackData() throws Exception {
        final Path file = Songs.mp3(dir, "one", FieldKey.TITLE, "Title", FieldKey.ARTIST, "Artist", FieldKey.ALBUM, "Album",
                FieldKey.ALBUM_ARTIST, "Album Artist", FieldKey.GENRE, "Genre", FieldKey.YEAR, "1999-05-01",
                FieldKey.TRACK, "3", FieldKey.DISC_NO, "2");
        final Track track = Songs.add(file);
        assertEquals(List.of("Title", "Artist", "Album", "Album Artist", "Genre"),
                List.of(track.getName(), track.getArtist(), track.getAlbum(), track.getAlbumArtist(), track.getGenre()));
        // The year is read from the year part of a full date tag, and the total time is in
        // milliseconds.
        assertEquals(List.of(1999, 3, 2, 2000), List.of(track.getYear(), track.getTrackNumber(), track.getDiscNumber(), track.getTotalTime()));

        track.setName("Name");
        track.setArtist("Someone");
        track.setAlbum("Another");
        track.setAlbumArtist("Others");
        track.setGenre("Pop");
        track.setYear(2020);
        track.setTrackNumber(7);
        track.setDiscNumber(1);
        track.setRating(80);
        // A tempo of 120.4 BPM is stored as a whole number, so both getBpm and getTempo read back
        // 120.
        track.setTempo(new Tempo(120.4f, TempoUnit.BPM));
        assertEquals(List.of("Name", "Someone", "Another", "Others", "Pop"),
                List.of(track.getName(), track.getArtist(), track.getAlbum(), track.getAlbumArtist(), track.getGenre()));
        assertEquals(List.of(2020, 7, 1, 80, 120), List.of(track.getYear(), track.getTrackNumber(), track.getDiscNumber(), track.getRating(), track.getBpm()));
        assertEquals(120f, track.getTempo().getTempo(TempoUnit.BPM));

        track.setPlayDate(1_000_000_000_000L);
        // Only a non-zero read-back is checked for a set date; setting 0 clears it and makes the
        // track count as unplayed.
        assertTrue(track.getPlayDate() != 0);
        track.setPlayDate(0);
        assertEquals(0, track.getPlayDate());
        assertTrue(track.isUnplayed());

        assertEquals(Track.MediaKind.MUSIC, track.getMediaKind());
        track.setMediaKind(Track.MediaKind.MUSIC_VIDEO);
        assertEquals(Track.MediaKind.MUSIC_VIDEO, track.getMediaKind());
        // MUSIC_VIDEO can be set, but PODCAST is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> track.setMediaKind(Track.MediaKind.PODCAST));
        assertEquals(Track.TrackType.FILE, track.getTrackType());

        track.setPlayCount(10);
        track.setSkipCount(4);
        assertEquals(2.0, track.getPlaySkipRatio());
        track.setLyrics("Love me, love me, say that you love me");
        // Words are lower-cased and stripped of punctuation, then counted and listed from most to
        // least frequent: love and me appear 3 times each, say once.
        assertEquals(List.of(new TermFrequency("love", 3), new TermFrequency("me", 3), new TermFrequency("say", 1)),
                track.getLyricsTermFrequencies().subList(0, 3));

        Songs.tag(file, FieldKey.ARTIST, "Changed");
        // refreshFromFile picks up a tag change made directly to the file.
        track.refreshFromFile();
        assertEquals("Changed", track.getArtist());
        assertTrue(track.canWrite());

        // A track of an hour or more has a time of "hours:minutes:seconds".
        final Path hour = dir.resolve("hour.mp3");
        final byte[] silence = Files.readAllBytes(Paths.get("src/test/resources/silence.mp3"));
        try (OutputStream out = Files.newOutputStream(hour)) {
            // 1800 copies of the two-second file make about an hour; the expected total of
            // 3,629,000 ms is 1:00:29.
            for (int i = 0; i < 1800; i++) out.write(silence);
        }
        assertEquals(3_629_000, Songs.add(hour).getTotalTime());
    }

    private static List<Integer> pictureTypes(final Path file) throws Exception {
        return AudioFileIO.read(file.toFile()).getTag().getArtworkList().stream().map(Artwork::getPictureType).toList();
    }

    @Test
    void setsArtwork() throws Exception {
        final Track track = add(dir, "one");
        final File front = image(dir, "png", 5), back = image(dir, "jpeg", 7);
        track.setFrontCoverArtwork(front);
        track.setBackCoverArtwork(back);
        final Path file = track.getFile();
        // Picture types are compared in file order, as ordinals of AudioArtwork.Kind.
        assertEquals(List.of(AudioArtwork.Kind.COVER_FRONT.ordinal(), AudioArtwork.Kind.COVER_BACK.ordinal()), pictureTypes(file));

        final AudioArtwork[] artworks = track.getArtworks();
        // Artworks come back in file order, with MIME types that match the image formats.
        assertEquals(List.of("image/png", "image/jpeg"), Arrays.stream(artworks).map(AudioArtwork::getMimeType).toList());
        assertArrayEquals(Files.readAllBytes(back.toPath()), artworks[1].getImageData());
        assertEquals(5, ((BufferedImage) track.getFrontCoverImage()).getWidth());
        // iTunes' artwork tells no kind, so every artwork counts as a front cover and none as a back cover
        assertNull(track.getBackCoverImage());

        // a new front cover replaces the old one and keeps the back cover
        track.setFrontCoverArtwork(image(dir, "png", 9));
        // The old front cover is removed and the new one is appended after the back cover.
        assertEquals(List.of(AudioArtwork.Kind.COVER_BACK.ordinal(), AudioArtwork.Kind.COVER_FRONT.ordinal()), pictureTypes(file));
        // getImage now returns the back cover, which is first in the file.
        assertEquals(7, ((BufferedImage) track.getImage()).getWidth());

        // setArtworks replaces all artwork with the given ones; artworks[0] still holds the bytes
        // of the first front cover.
        track.setArtworks(artworks[0]);
        assertEquals(1, track.getArtworkCount());
        assertArrayEquals(Files.readAllBytes(front.toPath()), track.getArtworks()[0].getImageData());
    }

    @Test
    void castsToFileTracksAndWindows() throws Exception {
        final Track track = add(dir, "one");
        // A file track can be cast to FileTrack, but not to unrelated interfaces such as ITunes.
        final FileTrack fileTrack = track.cast(FileTrack.class);
        final Path file = track.getFile();
        // The location is a file URL with localhost as host and the path of the file's URI.
        assertEquals("file://localhost" + file.toUri().getPath(), fileTrack.getLocation(false));
        fileTrack.deleteFile();
        assertFalse(Files.exists(file));
        assertThrows(ClassCastException.class, () -> track.cast(ITunes.class));

        ITUNES.openLocation("http://localhost:8000/radio");
        final Track stream = ITUNES.getCurrentTrack();
        // A URL track is not a FileTrack, so the cast throws ClassCastException.
        assertThrows(ClassCastException.class, () -> stream.cast(FileTrack.class));

        final IITBrowserWindow window = ITunesImpl.getITunes().browserWindow();
        // Factory wraps the raw COM window, and setting the wrapper's position moves the window's
        // left and top.
        final BrowserWindow browserWindow = Factory.createInstance(BrowserWindow.class, window);
        browserWindow.setPosition(new Point(10, 20));
        assertEquals(List.of(10, 20), List.of(window.left(), window.top()));
        assertEquals("iTunes", browserWindow.getName());
    }
}
