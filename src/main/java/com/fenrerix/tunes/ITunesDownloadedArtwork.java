package com.fenrerix.tunes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the artwork that iTunes keeps in its cache, the "Album Artwork" folder beside the library
 * file. The cache file of a song is
 * <em>Cache/&lt;LIB&gt;/&lt;d1&gt;/&lt;d2&gt;/&lt;d3&gt;/&lt;LIB&gt;-&lt;SONG&gt;.itc2</em>, where
 * LIB and SONG are the persistent ids of library and song as 16 hex digits, and d1, d2 and d3 are
 * the last three hex digits of SONG, last first, each as a two-digit decimal number.
 */
public class ITunesDownloadedArtwork {
    private static final Logger LOG = LoggerFactory.getLogger(ITunesDownloadedArtwork.class);

    private final Path albumArtworkFolder;
    private final String libraryId;

    /**
     * Creates an object.
     *
     * @param albumArtworkFolder the "Album Artwork" folder
     * @param libraryId          persistent id of the library source
     */
    public ITunesDownloadedArtwork(final Path albumArtworkFolder, final long libraryId) {
        this.albumArtworkFolder = albumArtworkFolder;
        this.libraryId = toHex(libraryId);
    }

    /**
     * Persistent ids are kept as the unsigned value plus {@link Long#MIN_VALUE}; iTunes writes the
     * unsigned value.
     */
    private static String toHex(final long id) {
        return String.format(Locale.US, "%016X", id ^ Long.MIN_VALUE);
    }

    private Path getCacheFile(final long songId) {
        final String song = toHex(songId);
        Path folder = albumArtworkFolder.resolve("Cache").resolve(libraryId);
        for (int i = 1; i <= 3; i++) {
            folder = folder.resolve(String.format(Locale.US, "%02d", Character.digit(song.charAt(song.length() - i), 16)));
        }
        return folder.resolve(libraryId + "-" + song + ".itc2");
    }

    /**
     * Opens the primary artwork of a song.
     *
     * @param helper          cache, may be null
     * @param songId          persistent id of the song
     * @param libraryPlaylist the library, which must still hold the song
     * @return the image bytes, or null if there are none
     */
    public static InputStream openPrimaryArtworkStreamFromCache(final ITunesDownloadedArtwork helper, final long songId, final LibraryPlaylist libraryPlaylist) {
        if (helper == null) return null;
        final Path file = helper.getCacheFile(songId);
        if (!Files.isRegularFile(file) || libraryPlaylist.getTrack(songId) == null) return null;
        try {
            // a run of blocks, each the length of the whole block, its type and its content
            final ByteBuffer blocks = ByteBuffer.wrap(Files.readAllBytes(file));
            while (blocks.remaining() >= 8) {
                final int start = blocks.position();
                final int length = blocks.getInt();
                final String type = new String(blocks.array(), start + 4, 4, StandardCharsets.US_ASCII);
                if ("item".equals(type)) {
                    // the image follows a header whose length is counted from the block's start
                    final int headerLength = blocks.getInt(start + 8);
                    return new ByteArrayInputStream(blocks.array(), start + headerLength, length - headerLength);
                }
                if (length < 8) break;
                blocks.position(start + length);
            }
        } catch (final IOException | RuntimeException e) {
            LOG.error("Failed to read " + file + ": " + e, e);
        }
        return null;
    }

    /**
     * Tells whether the primary artwork of a song is in the cache.
     *
     * @param helper          cache, may be null
     * @param songId          persistent id of the song
     * @param libraryPlaylist the library, which must still hold the song
     * @return true if {@link #openPrimaryArtworkStreamFromCache} gives a stream
     */
    public static boolean isPrimaryArtworkInCache(final ITunesDownloadedArtwork helper, final long songId, final LibraryPlaylist libraryPlaylist) {
        return openPrimaryArtworkStreamFromCache(helper, songId, libraryPlaylist) != null;
    }

    /**
     * Deletes the cache file of a song.
     *
     * @param helper cache, may be null
     * @param songId persistent id of the song
     */
    public static void removeFromCache(final ITunesDownloadedArtwork helper, final long songId) {
        if (helper == null) return;
        try {
            Files.deleteIfExists(helper.getCacheFile(songId));
        } catch (final IOException e) {
            LOG.error(e.toString(), e);
        }
    }
}
