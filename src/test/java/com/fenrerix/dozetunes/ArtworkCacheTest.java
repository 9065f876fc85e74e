/*
 * Checks that the artwork cache beside the library is found, read and cleared per song. The
 * helpers write cache files in the layout the reader expects: length-prefixed blocks, an itch
 * block followed by item blocks that hold image bytes, placed under Cache, the library id, three
 * id-derived folders and a name of both ids. The first test drives ITunesImpl after
 * setMusicLibraryFile points it at the folder. The second calls the static helpers of
 * ITunesDownloadedArtwork directly, passing the library playlist.
 */
package com.fenrerix.dozetunes;

import static com.fenrerix.dozetunes.Songs.ITUNES;
import static com.fenrerix.dozetunes.Songs.add;
import static com.fenrerix.dozetunes.Songs.image;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrerix.tunes.ITunesDownloadedArtwork;
import com.fenrerix.tunes.Track;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArtworkCacheTest {

    @TempDir
    Path dir;

    /**
     * Builds one block: a 4-byte big-endian length that counts the length and type fields (8
     * bytes) plus header and image, then the 4-character type; for example itch with a 20-byte
     * header and no image gives a length of 28.
     */
    private static byte[] block(final String type, final byte[] header, final byte[] image) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(8 + header.length + image.length);
        out.writeBytes(type);
        out.write(header);
        out.write(image);
        return bytes.toByteArray();
    }

    /**
     * An item block with a 24-byte header: length, type, the header's length and 12 more bytes.
     */
    private static byte[] item(final Path image) throws Exception {
        final byte[] header = new byte[16];
        // Only the fourth byte is set, so the big-endian int in the first four header bytes reads
        // 24, the whole header: 8 for length and type plus these 16.
        header[3] = 24;
        return block("item", header, Files.readAllBytes(image));
    }

    private static Path cacheFile(final Path albumArtwork, final long libraryId, final long songId) {
        // Ids have their top bit flipped before being printed as 16 upper-case hex digits, the
        // same form as Long.toHexString(id ^ Long.MIN_VALUE) elsewhere; id 0, for example, prints
        // as 8000000000000000.
        final String library = String.format("%016X", libraryId ^ Long.MIN_VALUE), song = String.format("%016X", songId ^ Long.MIN_VALUE);
        Path folder = albumArtwork.resolve("Cache/" + library);
        // Each of the last three hex digits of the song id, last digit first, names one folder as
        // a two-digit decimal: for a song ending in 0AB, i=1 takes B giving 11, i=2 takes A giving
        // 10, and i=3 takes 0 giving 00.
        for (int i = 1; i <= 3; i++) folder = folder.resolve(String.format("%02d", Integer.parseInt(song.substring(16 - i, 17 - i), 16)));
        return folder.resolve(library + "-" + song + ".itc2");
    }

    @Test
    void readsTheArtworkCache() throws Exception {
        final Track track = add(dir, "one"), other = add(dir, "two");
        final ITunesImpl iTunes = new ITunesImpl();
        // Before the library file is set, the lookup reports no artwork.
        assertFalse(iTunes.isPrimaryArtworkInCache(track));
        iTunes.setMusicLibraryFile(dir.resolve("iTunes Library.xml"));
        // The cache is looked up in the Album Artwork folder next to the library XML file.
        final Path cacheFile = cacheFile(dir.resolve("Album Artwork"), ITUNES.getLibrarySource().getId(), track.getId());
        Files.createDirectories(cacheFile.getParent());
        // The file holds a header block and two images, 5 and 6 pixels wide; the width check shows
        // that the first one is read as the primary artwork.
        Files.write(cacheFile, concat(block("itch", new byte[20], new byte[0]),
                item(image(dir, "png", 5).toPath()), item(image(dir, "png", 6).toPath())));

        assertTrue(iTunes.isPrimaryArtworkInCache(track));
        assertEquals(5, ((BufferedImage) iTunes.getPrimaryArtworkFromCache(track)).getWidth());
        // The other song has no cache file, so it counts as absent and its image is null.
        assertFalse(iTunes.isPrimaryArtworkInCache(other));
        assertNull(iTunes.getPrimaryArtworkFromCache(other));

        // Removal needs only the song id and deletes the file itself.
        iTunes.removePrimaryArtworkFromCache(track.getId());
        assertFalse(Files.exists(cacheFile));
        assertFalse(iTunes.isPrimaryArtworkInCache(track));
    }

    private static byte[] concat(final byte[]... blocks) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (final byte[] block : blocks) bytes.write(block);
        return bytes.toByteArray();
    }

    @Test
    void findsOnlyArtworkOfSongsInTheLibrary() throws Exception {
        final Track track = add(dir, "one");
        final long libraryId = ITUNES.getLibrarySource().getId();
        final ITunesDownloadedArtwork cache = new ITunesDownloadedArtwork(dir, libraryId);
        final Path cacheFile = cacheFile(dir, libraryId, track.getId());
        Files.createDirectories(cacheFile.getParent());
        // A file with only the itch block and no item block does not count as artwork.
        Files.write(cacheFile, block("itch", new byte[20], new byte[0]));
        assertFalse(ITunesDownloadedArtwork.isPrimaryArtworkInCache(cache, track.getId(), ITUNES.getLibraryPlaylist()));
        Files.write(cacheFile, item(image(dir, "png", 5).toPath()));
        assertTrue(ITunesDownloadedArtwork.isPrimaryArtworkInCache(cache, track.getId(), ITUNES.getLibraryPlaylist()));
        // Once the track is deleted, its cache file is ignored, because the song is no longer in
        // the playlist passed in.
        track.delete();
        assertFalse(ITunesDownloadedArtwork.isPrimaryArtworkInCache(cache, track.getId(), ITUNES.getLibraryPlaylist()));

        // the last three hex digits of the song's id name the folders, last first, in decimal
        final long songId = 0x0123_4567_89AB_00ABL ^ Long.MIN_VALUE;
        // The id ends in 0AB, so the folders are 11, 10 and 00; %1$ repeats the flipped library id
        // in both the folder and the file name.
        final Path file = dir.resolve(String.format("Cache/%1$016X/11/10/00/%1$016X-0123456789AB00AB.itc2", libraryId ^ Long.MIN_VALUE));
        Files.createDirectories(file.getParent());
        Files.createFile(file);
        // removeFromCache derives the same path from the id alone, and the empty file is deleted
        // without being read.
        ITunesDownloadedArtwork.removeFromCache(cache, songId);
        assertFalse(Files.exists(file));
    }
}
