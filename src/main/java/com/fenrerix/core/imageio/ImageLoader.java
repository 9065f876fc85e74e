package com.fenrerix.core.imageio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Decodes images.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static BufferedImage load(final byte[] imageData) throws IOException {
        return load(new ByteArrayInputStream(imageData));
    }

    /**
     * Decodes an image. The stream is not closed.
     *
     * @param in image data
     * @return image
     * @throws IOException if the data cannot be read or decoded
     */
    public static BufferedImage load(final InputStream in) throws IOException {
        final BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("No decoder for this image.");
        return image;
    }
}
