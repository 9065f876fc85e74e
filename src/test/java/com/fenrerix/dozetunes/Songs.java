package com.fenrerix.dozetunes;

import com.fenrerix.tunes.LibraryPlaylist;
import com.fenrerix.tunes.Track;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Makes the files the tests add to the stand-in iTunes' library.
 */
final class Songs {

    static final ITunesImpl ITUNES = new ITunesImpl();
    private static final Logger JAUDIOTAGGER = Logger.getLogger("org.jaudiotagger");

    static {
        JAUDIOTAGGER.setLevel(Level.WARNING);
    }

    private Songs() {
    }

    /**
     * Copies the two seconds of silence in the test resources and tags the copy.
     *
     * @param fields field keys, each followed by its value
     */
    static Path mp3(final Path dir, final String name, final Object... fields) throws Exception {
        final Path file = dir.resolve(name + ".mp3");
        Files.copy(Paths.get("src/test/resources/silence.mp3"), file);
        tag(file, fields);
        return file;
    }

    static void tag(final Path file, final Object... fields) throws Exception {
        final AudioFile audioFile = AudioFileIO.read(file.toFile());
        final Tag tag = audioFile.getTagOrCreateAndSetDefault();
        for (int i = 0; i < fields.length; i += 2) tag.setField((FieldKey) fields[i], (String) fields[i + 1]);
        audioFile.commit();
    }

    /**
     * Adds the file to the library.
     *
     * @return its track in the library playlist
     */
    static Track add(final Path file) {
        final LibraryPlaylist library = ITUNES.getLibraryPlaylist();
        library.addFiles(file);
        return library.getTrack(library.getTrackCount() - 1);
    }

    static Track add(final Path dir, final String name, final Object... fields) throws Exception {
        return add(mp3(dir, name, fields));
    }

    static File image(final Path dir, final String format, final int width) throws Exception {
        final File file = dir.resolve(width + "." + format).toFile();
        ImageIO.write(new BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), format, file);
        return file;
    }
}
