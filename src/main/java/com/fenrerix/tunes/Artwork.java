package com.fenrerix.tunes;

import com.fenrerix.audiokern.AudioArtwork;

/**
 * Artwork of a track in the library.
 */
public interface Artwork extends AudioArtwork {

    void delete();

    /**
     * Tells whether the artwork was downloaded rather than added by the user.
     *
     * @return true for downloaded artwork
     */
    boolean isDownloaded();
}
