package com.fenrerix.dozetunes;

import com.fenrerix.audiokern.AudioArtwork;
import com.fenrerix.core.imageio.ImageLoader;
import com.fenrerix.tunes.Artwork;
import com.fenrerix.win.itunes.IITArtwork;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Artwork backed by an {@link IITArtwork}. Format, mime type and image data are read eagerly.
 */
public class ArtworkImpl implements Artwork {
    private static final Logger LOG = LoggerFactory.getLogger(ArtworkImpl.class);

    /**
     * Access-ordered LinkedHashMap used as an LRU cache holding at most 10 instances. Keys match
     * by content (mime type, kind, URI, image bytes), so equal artworks share one instance.
     * Callers must hold the class lock because get() also reorders entries.
     */
    private static final Map<ArtworkImpl, ArtworkImpl> OBJECT_CACHE = new LinkedHashMap<ArtworkImpl, ArtworkImpl>(16, 0.75F, true) {
        protected boolean removeEldestEntry(Map.Entry<ArtworkImpl, ArtworkImpl> eldest) {
            return size() > 10;
        }
    };

    /**
     * The artwork this object encapsulates.
     */
    private final IITArtwork artwork;

    /**
     * <tt>true</tt> indicates that the artwork was downloaded from the Internet,
     * <tt>false</tt> indicates custom artwork.
     */
    private final boolean downloadedArtwork;

    /**
     * The name of the artwork's format, read at construction time.
     */
    private final String format;

    /**
     * The mime type, derived from the format. We eagerly read it,
     * so the object can be deleted afterwards without losing the mime type.
     */
    private final String mimeType;

    /**
     * The image data, read from the artwork. We eagerly read it,
     * so the object can be deleted afterwards without losing the image data.
     */
    private final byte[] imageData;

    /**
     * Soft reference to cache the loaded image.
     */
    private SoftReference<Image> softImage;

    /**
     * Creates this object.
     *
     * @param artwork an {@link IITArtwork}
     */
    private ArtworkImpl(IITArtwork artwork) {
        this.artwork = artwork;
        downloadedArtwork = artwork.isDownloadedArtwork();
        // Format has to be set before the next two steps, because readMimeType takes it and
        // createTempImageFile builds the file suffix from it.
        this.format = artwork.format().name();
        this.mimeType = readMimeType(format);
        this.imageData = readImageData();
    }

    /**
     * Returns the mime type for the given format name.
     *
     * @param format the format name
     * @return the mime type
     */
    private String readMimeType(final String format) {
        String mimeType;
        try {
            // Locale.US keeps the lowercasing independent of the default locale. Formats matching
            // none of the names below fall back to image/jpeg.
            final String lowercaseFormat = format.toLowerCase(Locale.US);
            if (lowercaseFormat.contains("png")) mimeType = "image/png";
            else if (lowercaseFormat.contains("tiff")) mimeType = "image/tiff";
            else if (lowercaseFormat.contains("gif")) mimeType = "image/gif";
            else if (lowercaseFormat.contains("bmp")) mimeType = "image/bmp";
            else if (lowercaseFormat.contains("pdf")) mimeType = "image/pdf";
            else mimeType = "image/jpeg";
        } catch (final RuntimeException e) {
            // if we cannot read the mime type, guess
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Reads the artwork into a byte array.
     *
     * @return the image data
     */
    private byte[] readImageData() {
        File tempFile = null;
        InputStream in = null;
        // On an IOException the caller gets this empty array, or a partly filled one if the
        // failure came after sizing.
        byte[] imageData = new byte[0];
        try {
            tempFile = createTempImageFile();
            artwork.saveArtworkToFile(tempFile.toString());
            final byte[] buf = new byte[65536];
            int justRead;
            int pos = 0;
            // The array is sized once from the temp file's length, before any bytes are read.
            imageData = new byte[(int) tempFile.length()];
            in = new FileInputStream(tempFile);
            while ((justRead = in.read(buf)) != -1) {
                System.arraycopy(buf, 0, imageData, pos, justRead);
                if (justRead > 0) pos += justRead;
            }
        } catch (final IOException e) {
            LOG.error(e.toString(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (final IOException e) {
                    LOG.error(e.toString(), e);
                }
            }
            // The temp file is removed on every path. deleteOnExit is only the fallback when an
            // immediate delete fails.
            if (tempFile != null) {
                if (tempFile.exists()) {
                    final boolean success = tempFile.delete();
                    if (!success) {
                        // at least try to delete it later
                        tempFile.deleteOnExit();
                        LOG.error("Failed to delete temp file: " + tempFile);
                    }
                }
            }
        }
        return imageData;
    }

    /**
     * Deletes this artwork.
     */
    public void delete() {
        // Image data and mime type were read in the constructor, so they stay available after this
        // call.
        artwork.delete();
    }

    /**
     * Returns whether this artwork was downloaded.
     *
     * @return <tt>true</tt> indicates it is not a custom artwork.
     */
    public boolean isDownloaded() {
        return downloadedArtwork;
    }

    /**
     * Returns the kind of cover art.
     *
     * @return kind of cover art
     */
    public AudioArtwork.Kind getKind() {
        return AudioArtwork.Kind.OTHER;
    }

    /**
     * Returns the mime type.
     *
     * @return the mime type string
     */
    public String getMimeType() {
        return mimeType;
    }

    public Image getImage() {
        // The decoded image is held softly, so memory pressure can reclaim it and it is decoded
        // again from imageData. A failed load caches nothing and returns null, so the next call
        // tries again.
        Image image = softImage == null ? null : softImage.get();
        if (image != null) return image;
        try {
            image = ImageLoader.load(getImageData());
            softImage = new SoftReference<Image>(image);
        } catch (final IOException e) {
            LOG.error("Failed to load image.", e);
        }
        return image;
    }

    public byte[] getImageData() {
        return imageData;
    }

    public URI getURI() {
        return null;
    }

    /**
     * Returns an instance for the given artwork. If an equal instance is already
     * cached, the cached one is returned, otherwise the new one is cached.
     *
     * @param artwork a com4j object
     * @return an instance of this class
     */
    public static synchronized ArtworkImpl get(final IITArtwork artwork) {
        // A new instance is always built, which exports the artwork to a temp file, even when an
        // equal one is already cached. The cache only picks which instance is returned.
        ArtworkImpl object = new ArtworkImpl(artwork);
        final ArtworkImpl cachedObject = OBJECT_CACHE.get(object);
        if (cachedObject == null) {
            OBJECT_CACHE.put(object, object);
        } else {
            object = cachedObject;
        }
        return object;
    }

    public static synchronized void clearCache() {
        OBJECT_CACHE.clear();
    }

    /**
     * Creates the temporary file the artwork is written to.
     *
     * @return a new {@link File}
     * @throws IOException if the file cannot be created
     */
    private File createTempImageFile() throws IOException {
        // The format name must start with "ITArtworkFormat". The rest, lowercased, becomes the
        // suffix, e.g. "ITArtworkFormatPNG" gives ".png". A shorter name throws
        // StringIndexOutOfBoundsException, which readImageData does not catch.
        final String suffix = "." + format.substring("ITArtworkFormat".length()).toLowerCase(Locale.US);
        return File.createTempFile("image", suffix);
    }

    /**
     * Returns <tt>true</tt> if the given object is an {@link AudioArtwork} with the same content as this one.
     *
     * @param o the object to be compared to
     * @return <tt>true</tt> if the other object equals this one
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        // Any AudioArtwork can be equal, not only ArtworkImpl. The downloaded flag and the wrapped
        // artwork are not compared.
        if (!(o instanceof AudioArtwork)) return false;

        final AudioArtwork that = (AudioArtwork) o;

        if (getKind() != that.getKind()) return false;
        if (getMimeType() != null ? !getMimeType().equals(that.getMimeType()) : that.getMimeType() != null)
            return false;
        if (getURI() != null ? !getURI().equals(that.getURI()) : that.getURI() != null) return false;
        if (!Arrays.equals(getImageData(), that.getImageData())) return false;

        return true;
    }

    /**
     * Returns a hash code consistent with the {@link #equals(Object)} method.
     *
     * @return the hash code
     */
    public int hashCode() {
        // we eagerly load everything, so we don't have to worry about data actually not being here
        final String mimeType = getMimeType();
        final AudioArtwork.Kind kind = getKind();
        final byte[] imageData = getImageData();

        int result;
        // Uses the same four values that equals compares.
        result = (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (kind != null ? kind.hashCode() : 0);
        result = 31 * result + (imageData != null ? Arrays.hashCode(imageData) : 0);
        result = 31 * result + (getURI() != null ? getURI().hashCode() : 0);
        return result;
    }
}
