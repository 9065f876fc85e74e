package com.fenrerix.dozetunes;

import com.fenrerix.core.OperatingSystem;
import com.fenrerix.tunes.FileTrack;
import com.fenrerix.win.itunes.IITFileOrCDTrack;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTrackImpl extends TrackImpl implements FileTrack {
    private static final Logger LOG = LoggerFactory.getLogger(FileTrackImpl.class);

    private final IITFileOrCDTrack iitFileOrCDTrack;

    public FileTrackImpl(final IITFileOrCDTrack fileOrCDTrack) {
        super(fileOrCDTrack);
        iitFileOrCDTrack = fileOrCDTrack;
    }

    public String getLocation(final boolean refresh) {
        try {
            final String path = getPath();
            // A null or empty path means the track has no location.
            if (path == null || "".equals(path)) return null;
            // A leading slash is prepended when the path lacks one.
            final File file = path.startsWith("/")?new File(path):new File('/'+path);
            final URI uri = file.toURI();
            // the uri coming from java.io.File contains an empty host - fill in localhost as host
            return new URI(uri.getScheme(), "localhost", uri.getPath(), null).toString();
        } catch (final URISyntaxException e) {
            LOG.error(e.toString(), e);
            return null;
        }
    }

    /**
     * Moves the track's file to the trash if possible, otherwise deletes it permanently.
     *
     * @throws IOException if the file cannot be deleted
     */
    public void deleteFile() throws IOException {
        final Path file = getFile();
        // If the file could not go to the trash it was deleted permanently. Only that case is
        // logged.
        final boolean moved = OperatingSystem.moveToTrashIfPossible(file);
        if (!moved && LOG.isInfoEnabled()) LOG.info("Permanently deleted " + file);
    }

    private static final int CLICK_YES_TO_ALL = 0x10;
    private static final int DONT_DISPLAY_PROGRESS = 0x4;

}
