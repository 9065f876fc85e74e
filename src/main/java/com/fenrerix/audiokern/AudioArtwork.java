package com.fenrerix.audiokern;

import java.awt.Image;
import java.net.URI;

/**
 * An image that belongs to a song.
 */
public interface AudioArtwork {

    /**
     * What an artwork shows. The ordinal of each kind is its ID3v2 picture type.
     */
    enum Kind {
        OTHER, FILE_ICON, OTHER_FILE_ICON, COVER_FRONT, COVER_BACK
    }

    Kind getKind();

    String getMimeType();

    byte[] getImageData();

    Image getImage();

    URI getURI();
}
