package com.fenrerix.tunes;

import java.io.IOException;

/**
 * A track backed by a file.
 */
public interface FileTrack extends Track {

    /**
     * Moves the file to the trash, or deletes it where there is no trash.
     *
     * @throws IOException if the file cannot be deleted
     */
    void deleteFile() throws IOException;
}
