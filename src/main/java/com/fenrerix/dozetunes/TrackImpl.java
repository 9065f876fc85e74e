/*
 * Adapts an iTunes COM track object (IITTrack) to the Track and AudioSong interfaces, so callers
 * can read and write its metadata, ratings, dates and artwork. Most getters and setters forward
 * straight to the wrapped IITTrack. Fields that exist only on file or CD tracks go through
 * getFileTrack, which re-queries the COM interface on each call and yields an empty Optional when
 * it is absent; those reads then fall back to null, 0 or false, and those writes do nothing. Most
 * IITTrack writes go through handleException, which logs a failure instead of throwing it. Artwork
 * is handed to COM from temporary files, and for MP3 files the embedded picture type is then
 * corrected directly in the file's tag with jaudiotagger. Many analysis properties have no COM
 * counterpart: their getters return null, 0, an empty set or UNKNOWN, and their setters throw
 * UnsupportedOperationException.
 */
package com.fenrerix.dozetunes;

import com.fenrerix.audiokern.AudioArtwork;
import com.fenrerix.audiokern.AudioId;
import com.fenrerix.audiokern.AudioMetaDataNormalizer;
import com.fenrerix.audiokern.AudioSong;
import com.fenrerix.audiokern.beats.Beats;
import com.fenrerix.audiokern.bpm.Tempo;
import com.fenrerix.audiokern.bpm.TempoSpectrum;
import com.fenrerix.audiokern.bpm.TempoUnit;
import com.fenrerix.audiokern.key.Key;
import com.fenrerix.audiokern.mood.Mood;
import com.fenrerix.audiokern.replaygain.Loudness;
import com.fenrerix.audiokern.replaygain.ReplayGain;
import com.fenrerix.audiokern.segments.Segments;
import com.fenrerix.audiokern.segments.Similarities;
import com.fenrerix.audiokern.timbre.BarkSpectrum;
import com.fenrerix.audiokern.timesignature.TimeSignature;
import com.fenrerix.core.lang.TermFrequency;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.Track;
import com.fenrerix.win.itunes.IITFileOrCDTrack;
import com.fenrerix.win.itunes.IITTrack;
import com.fenrerix.win.itunes.IITURLTrack;
import com.fenrerix.win.itunes.ITRatingKind;
import com.fenrerix.win.itunes.ITTrackKind;
import com.fenrerix.win.itunes.ITVideoKind;

import com4j.Variant;

import java.awt.Color;
import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractTagFrameBody;
import org.jaudiotagger.tag.id3.framebody.FrameBodyAPIC;
import org.jaudiotagger.tag.id3.framebody.FrameBodyPIC;
import org.jaudiotagger.tag.images.Artwork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps exactly one IITTrack and keeps no copy of any track value, so every getter asks COM at
 * call time and reflects the live iTunes state.
 */
public class TrackImpl extends ItemImpl implements Track {
    private static final Logger LOG = LoggerFactory.getLogger(TrackImpl.class);
    /**
     * Date that com4j produces for the COM double 0, used to tell an unset played date from a real
     * one. It is written only by the static block below and stays null if the reflective lookup
     * there fails.
     */
    private static Date ZERO_DATE;
    static {
        try {
            // toDate(double) is looked up by reflection and made accessible so it can be called
            // even if com4j does not expose it publicly. Invoking it with a null receiver works
            // only because the method is static.
            final Method toDate = Variant.class.getDeclaredMethod("toDate", Double.TYPE);
            toDate.setAccessible(true);
            ZERO_DATE = (Date)toDate.invoke(null, 0d);
        } catch (final NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // A failure is only logged, so class loading still succeeds and ZERO_DATE simply stays
            // unset.
            LOG.error("Failed to compute COM4J zero date", e);
        }
    }

    private final IITTrack track;

    public TrackImpl(final IITTrack track) {
        this(track, null);
    }

    /**
     * The id goes to ItemImpl unchanged; the one-argument constructor passes null.
     */
    public TrackImpl(final IITTrack track, final Long id) {
        super(track, id);
        this.track = track;
    }

    private Optional<IITFileOrCDTrack> getFileTrack() {
        // Queried anew on every call rather than cached, so each file-only accessor costs one COM
        // queryInterface round trip. A null result means the track does not expose the file-or-CD
        // interface.
        final IITFileOrCDTrack  fileOrCDTrack = track.queryInterface(IITFileOrCDTrack.class);
        // The warning records the kind, the shared flag and the result of the URL interface query,
        // so the log shows which sort of track lacked the interface.
        if (fileOrCDTrack == null) LOG.warn("Track does not implement IITFileOrCDTrack: " + track + "\n" +
                "kind=" + track.kind() + "\nshared=" + isShared() + "\nurlTrack=" + track.queryInterface(IITURLTrack.class));
        return Optional.ofNullable(fileOrCDTrack);
    }

    private Optional<IITURLTrack> getURLTrack() {
        // Mirror of getFileTrack for the URL interface; its warning reports the file interface
        // query instead.
        final IITURLTrack  urlTrack = track.queryInterface(IITURLTrack.class);
        if (urlTrack == null) LOG.warn("Track does not implement IITURLTrack: " + track + "\n" +
                "kind=" + track.kind() + "\nshared=" + isShared() + "\nfileOrCDTrack=" + track.queryInterface(IITFileOrCDTrack.class));
        return Optional.ofNullable(urlTrack);
    }

    /**
     * Listener registration is refused outright in both overloads, matching
     * isPropertyChangeSupported returning false.
     */
    @Override
    public void addPropertyChangeListener(final PropertyChangeListener propertyChangeListener) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("addPropertyChangeListener is not supported by " + getClass());
    }

    @Override
    public void addPropertyChangeListener(final String property, final PropertyChangeListener propertyChangeListener) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("addPropertyChangeListener is not supported by " + getClass());
    }

    /**
     * Removal throws just like registration, even for a listener that was never added.
     */
    @Override
    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        throw new UnsupportedOperationException("removePropertyChangeListener is not supported by " + getClass());
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        throw new UnsupportedOperationException("removePropertyChangeListener is not supported by " + getClass());
    }

    /**
     * A new empty array rather than null, so callers can loop over the result without a null
     * check.
     */
    @Override
    public PropertyChangeListener[] getPropertyChangeListeners(String property) {
        return new PropertyChangeListener[0];
    }

    @Override
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return new PropertyChangeListener[0];
    }

    @Override
    public boolean isPropertyChangeSupported() {
        return false;
    }

    /**
     * Returns this object when it is an instance of klass, otherwise null; no other implementation
     * is consulted. The cast is unchecked but cannot fail after the isInstance test.
     */
    @Override
    public <T> T getImplementation(Class<T> klass) {
        return klass.isInstance(this) ? (T)this : null;
    }

    @Override
    public List<AudioSong> getImplementations() {
        final ArrayList<AudioSong> list = new ArrayList<>();
        list.add(this);
        return list;
    }

    @Override
    public void download() {
        // Only URL tracks can download. For any other track, including one whose URL query fails,
        // the call is logged and returns without error.
        final IITURLTrack urlTrack = getURLTrack().orElse(null);
        if ( urlTrack != null ) {
            urlTrack.downloadPodcastEpisode();
        } else {
            LOG.warn("Track " + track + " is not shared. Call to download will be ignored.");
        }
    }

    /**
     * Description has no accessor through COM here, so both the getter and the setter throw.
     */
    @Override
    public String getDescription() {
        throw new UnsupportedOperationException("Windows COM API does not support this operation.");
    }

    @Override
    public void setDescription(final String description) {
        throw new UnsupportedOperationException("Windows COM API does not support this operation.");
    }

    @Override
    public CloudStatus getCloudStatus() {
        // Returns null rather than a CloudStatus value, so callers must handle a missing status.
        return null;
    }

    @Override
    public Playlist getPlaylist() {
        // Any failure, from COM or from the PlaylistImpl constructor, yields null instead of an
        // exception.
        try {
            return new PlaylistImpl(track.playlist());
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public int getIndex() {
        // Subtracts one from the COM index, so COM index 1 is returned as 0.
        return track.index()-1;
    }

    @Override
    public void setMediaKind(final MediaKind kind) {
        // Only the three video kinds can be written. When the track has no file interface the
        // request is dropped silently, but any other kind throws whether or not that interface
        // exists.
        if (kind == MediaKind.MOVIE) {
            getFileTrack().ifPresent(ft -> ft.videoKind(ITVideoKind.ITVideoKindMovie));
        } else if (kind == MediaKind.TV_SHOW) {
            getFileTrack().ifPresent(ft -> ft.videoKind(ITVideoKind.ITVideoKindTVShow));
        } else if (kind == MediaKind.MUSIC_VIDEO) {
            getFileTrack().ifPresent(ft -> ft.videoKind(ITVideoKind.ITVideoKindMusicVideo));
        } else {
            throw new UnsupportedOperationException("Cannot write MediaKind " + kind + " on Windows.");
        }
    }

    @Override
    public MediaKind getMediaKind() {
        // videoKind is null when there is no file interface, and null falls through to the else
        // branch below.
        final ITVideoKind videoKind = getFileTrack().map(IITFileOrCDTrack::videoKind).orElse(null);
        if (videoKind == ITVideoKind.ITVideoKindMovie) {
            return MediaKind.MOVIE;
        } else if (videoKind == ITVideoKind.ITVideoKindMusicVideo) {
            return MediaKind.MUSIC_VIDEO;
        } else if (videoKind == ITVideoKind.ITVideoKindTVShow) {
            return MediaKind.TV_SHOW;
        } else {
            // The remaining cases are tried in order: podcast first, then iTunes U by genre, then
            // music versus home video.
            if (getFileTrack().map(IITFileOrCDTrack::podcast).orElse(false)) return MediaKind.PODCAST;
            // noVideo is false when there is no file interface, so such a track ends up as
            // HOME_VIDEO unless its genre matches iTunes U.
            final boolean noVideo = getFileTrack().map(ft -> ft.videoKind() == ITVideoKind.ITVideoKindNone).orElse(false);
            final String genre = getGenre();
            // Genre is matched without regard to case and in both spellings, so "itunes u" and
            // "ITUNESU" both count.
            if ("iTunesU".equalsIgnoreCase(genre) || "iTunes U".equalsIgnoreCase(genre)) {
                return MediaKind.ITUNES_U;
            }
            return noVideo ? MediaKind.MUSIC : MediaKind.HOME_VIDEO;
        }
    }

    @Override
    public boolean isShared() {
        // Only the shared-library kind counts as shared; file and URL tracks report false.
        return (track.kind() == ITTrackKind.ITTrackKindSharedLibrary);
    }

    @Override
    public void delete() {
        track.delete();
    }

    @Override
    public void play() {
        this.track.play();
    }

    @Override
    public int getDatabaseID() {
        return trackDatabaseID();
    }

    @Override
    public String getAlbumArtist() {
        try {
            // Album artist exists only on file or CD tracks. Any other track gives null, and so
            // does a COM failure, which is logged with its stack trace.
            return getFileTrack().map(IITFileOrCDTrack::albumArtist).orElse(null);
        } catch (final Exception e) {
            LOG.error(e.toString(), e);
            return null;
        }
    }

    @Override
    public void setAlbumArtist(final String object) {
        try {
            // Does nothing when there is no file interface; a COM failure is logged and not
            // rethrown.
            getFileTrack().ifPresent(ft -> ft.albumArtist(object));
        } catch (final Exception e) {
            LOG.error("Failed to set album artist: " + e, e);
        }
    }

    @Override
    public String getAlbum() {
        return this.track.album();
    }

    @Override
    public void setAlbum(final String value) {
        // handleException logs any failure of the COM write, so this setter, like the other
        // handleException setters, never throws to its caller.
        handleException("album", () -> track.album(value));
    }

    @Override
    public String getArtist() {
        return track.artist();
    }

    @Override
    public void setArtist(final String value) {
        handleException("artist", () -> track.artist(value));
    }

    @Override
    public String getWork() {
        // Work and movement fields are not reachable through COM: their getters return null or 0
        // and their setters throw.
        return null;
    }

    @Override
    public void setWork(final String work) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public String getMovement() {
        return null;
    }

    @Override
    public void setMovement(final String movement) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public int getMovementNumber() {
        return 0;
    }

    @Override
    public void setMovementNumber(final int number) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public int getMovementCount() {
        return 0;
    }

    @Override
    public void setMovementCount(final int count) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public int getBpm() {
        return track.bpm();
    }

    @Override
    public void setBpm(final int value) {
        handleException("bpm", () -> track.bpm(value));
    }

    @Override
    public float getFinish() {
        return track.finish();
    }

    @Override
    public void setFinish(final float finish) {
        // Rounded up to whole seconds, so 12.2 becomes 13, while setStart rounds down. Converting
        // fractional bounds therefore never narrows the play window.
        handleException("finish", () -> track.finish((int)Math.ceil(finish)));
    }

    @Override
    public String getGenre() {
        return track.genre();
    }

    @Override
    public void setGenre(final String value) {
        handleException("genre", () -> track.genre(value));
    }

    @Override
    public float getStart() {
        return track.start();
    }

    @Override
    public void setStart(final float start) {
        // Rounded down to whole seconds, so 12.7 becomes 12.
        handleException("start", () -> track.start((int)Math.floor(start)));
    }

    @Override
    public String getComments() {
        return track.comment();
    }

    @Override
    public void setComments(final String comments) {
        handleException("comment", () -> track.comment(comments));
    }

    @Override
    public String getComposer() {
        return track.composer();
    }

    @Override
    public void setComposer(final String composer) {
        handleException("composer", () -> track.composer(composer));
    }

    @Override
    public String getGrouping() {
        return track.grouping();
    }

    @Override
    public void setGrouping(final String grouping) {
        handleException("grouping", () -> track.grouping(grouping));
    }

    @Override
    public String getLyrics() {
        try {
            // Unlike getAlbumArtist, a failure here returns null without logging anything.
            return getFileTrack().map(IITFileOrCDTrack::lyrics).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setLyrics(final String lyrics) {
        try {
            // No file interface makes this a no-op; a COM failure is logged.
            getFileTrack().ifPresent(ft -> ft.lyrics(lyrics));
        } catch (final Exception e) {
            LOG.error("Failed to set lyrics: " + e, e);
        }
    }

    @Override
    public List<TermFrequency> getLyricsTermFrequencies() {
        return AudioMetaDataNormalizer.getLyricsTermFrequencies(this);
    }

    @Override
    public boolean isCompilation() {
        return track.compilation();
    }

    @Override
    public void setCompilation(final boolean compilation) {
        handleException("compilation", () -> track.compilation(compilation));
    }

    @Override
    public void setYear(final int year) {
        handleException("year", () -> track.year(year));
    }

    @Override
    public int getYear() {
        return track.year();
    }

    @Override
    public void setTrackNumber(int trackNumber) {
        handleException("trackNumber", () -> track.trackNumber(trackNumber));
    }

    @Override
    public int getTrackNumber() {
        return track.trackNumber();
    }

    @Override
    public void setTrackCount(int trackCount) {
        handleException("trackCount", () -> track.trackCount(trackCount));
    }

    @Override
    public int getTrackCount() {
        return track.trackCount();
    }

    @Override
    public void setDiscNumber(int discNumber) {
        handleException("discNumber", () -> track.discNumber(discNumber));
    }

    @Override
    public int getDiscNumber() {
        return track.discNumber();
    }

    @Override
    public void setDiscCount(int discCount) {
        handleException("discCount", () -> track.discCount(discCount));
    }

    @Override
    public int getDiscCount() {
        return track.discCount();
    }

    @Override
    public void setPlayCount(final int playedCount) {
        handleException("playCount", () -> track.playedCount(playedCount));
    }

    @Override
    public int getPlayCount() {
        return track.playedCount();
    }

    @Override
    public void setSkipCount(final int count) {
        try {
            // Skip count is written only through the file interface; without one nothing happens.
            getFileTrack().ifPresent(ft -> ft.skippedCount(count));
        } catch (final Exception e) {
            LOG.error("Failed to set skipped count: " + e, e);
        }
    }

    @Override
    public int getSkipCount() {
        try {
            // 0 is returned both when there is no file interface and when reading fails, so 0 does
            // not prove the track was never skipped.
            return getFileTrack().map(IITFileOrCDTrack::skippedCount).orElse(0);
        } catch (final Exception e) {
            return 0;
        }
    }

    @Override
    public String getSortName() {
        try {
            // The sort fields that follow share one pattern: file interface only, null on any
            // failure, and writes that swallow failures without logging.
            return getFileTrack().map(IITFileOrCDTrack::sortName).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setSortName(final String sortName) {
        try {
            // A failure here is discarded without a log entry, so a sort name that did not stick
            // leaves no trace.
            getFileTrack().ifPresent(ft -> ft.sortName(sortName));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public String getSortComposer() {
        try {
            return getFileTrack().map(IITFileOrCDTrack::sortComposer).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setSortComposer(final String sortComposer) {
        try {
            getFileTrack().ifPresent(ft -> ft.sortComposer(sortComposer));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public String getShow() {
        try {
            // Show name is also file-only and follows the same null-on-failure pattern as the sort
            // fields.
            return getFileTrack().map(IITFileOrCDTrack::show).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setShow(final String show) {
        try {
            getFileTrack().ifPresent(ft -> ft.show(show));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public String getSortShow() {
        try {
            return getFileTrack().map(IITFileOrCDTrack::sortShow).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setSortShow(final String sortShow) {
        try {
            getFileTrack().ifPresent(ft -> ft.sortShow(sortShow));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public String getSortAlbumArtist() {
        try {
            return getFileTrack().map(IITFileOrCDTrack::sortAlbumArtist).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setSortAlbumArtist(final String sortAlbumArtist) {
        try {
            getFileTrack().ifPresent(ft -> ft.sortAlbumArtist(sortAlbumArtist));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public String getSortArtist() {
        try {
            return getFileTrack().map(IITFileOrCDTrack::sortArtist).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setSortArtist(final String sortArtist) {
        try {
            getFileTrack().ifPresent(ft -> ft.sortArtist(sortArtist));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public String getSortAlbum() {
        try {
            return getFileTrack().map(IITFileOrCDTrack::sortAlbum).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setSortAlbum(final String sortAlbum) {
        try {
            getFileTrack().ifPresent(ft -> ft.sortAlbum(sortAlbum));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public Image getImage() {
        // Takes the first artwork in COM order, whatever its kind; if reading it fails, the
        // failure is logged and null is returned.
        Image image = null;
        final AudioArtwork[] artworks = getArtworks();
        if (artworks != null && artworks.length > 0) {
            try {
                image = artworks[0].getImage();
            } catch (final Exception e) {
                LOG.error("Failed to read image: " + e, e);
            }
        }
        return image;
    }

    @Override
    public Image[] getImages() {
        // Artworks whose image cannot be read are logged and skipped, so the array may be shorter
        // than getArtworkCount.
        final List<Image> images = new ArrayList<>();
        final AudioArtwork[] artworks = getArtworks();
        if (artworks != null) {
            for (final AudioArtwork artwork : artworks) {
                try {
                    images.add(artwork.getImage());
                } catch (final Exception e) {
                    LOG.error("Failed to read image: " + e, e);
                }
            }
        }
        return images.toArray(new Image[images.size()]);
    }

    /**
     * Adds the image as a front cover.
     *
     * @param frontCover artwork file
     */
    public void addFrontCoverArtwork(final File frontCover) {
        // COM adds the picture first. setKind then looks for that picture inside the file's tag,
        // so the order matters: run the other way round, setKind would find nothing to retag.
        track.addArtworkFromFile(frontCover.toString());
        final AudioArtwork.Kind kind = AudioArtwork.Kind.COVER_FRONT;
        // A failure to set the kind is only logged; the artwork already added through COM stays on
        // the track.
        try {
            setKind(frontCover, kind);
        } catch (final Exception e) {
            LOG.error("Failed to set kind to " + kind + ": " + e, e);
        }
    }

    /**
     * Adds the image as a back cover.
     *
     * @param backCover artwork file
     */
    public void addBackCoverArtwork(final File backCover) {
        track.addArtworkFromFile(backCover.toString());
        final AudioArtwork.Kind kind = AudioArtwork.Kind.COVER_BACK;
        try {
            setKind(backCover, kind);
        } catch (final Exception e) {
            LOG.error("Failed to set kind to " + kind + ": " + e, e);
        }
    }

    @Override
    public void setFrontCoverArtwork(final File... files) {
        final AudioArtwork.Kind kind = AudioArtwork.Kind.COVER_FRONT;
        try {
            // Existing front covers are removed from the file tag through jaudiotagger before the
            // new files are added through COM. If that removal throws, no file is added and the
            // error is logged.
            deleteArtwork(kind);
            // An empty files array only deletes, leaving no front cover.
            for (final File f : files) {
                addFrontCoverArtwork(f);
            }
        } catch (final Exception e) {
            LOG.error("Failed to set covers of kind " + kind + ": " + e, e);
        }
    }

    @Override
    public void setBackCoverArtwork(final File... files) {
        final AudioArtwork.Kind kind = AudioArtwork.Kind.COVER_BACK;
        try {
            // Same sequence as setFrontCoverArtwork, but removing and adding back covers.
            deleteArtwork(kind);
            for (final File f : files) {
                addBackCoverArtwork(f);
            }
        } catch (final Exception e) {
            LOG.error("Failed to set covers of kind " + kind + ": " + e, e);
        }
    }

    @Override
    public void addArtwork(final AudioArtwork audioArtwork) {
        File image = null;
        try {
            // Picks the temp file suffix from the MIME type: "image/PNG" lowercases to contain
            // "png" and gives ".png", while a null or any other type gives ".jpeg".
            final String suffix = audioArtwork.getMimeType() != null
                    && audioArtwork.getMimeType().toLowerCase(Locale.US).contains("png") ? ".png" : ".jpeg";
            // The temporary file exists only so COM can read the image from a path. Once it has
            // been created, the finally block deletes it on every path.
            image = File.createTempFile("artwork", suffix);
            try (final OutputStream out = new FileOutputStream(image)) {
                out.write(audioArtwork.getImageData());
            }
            track.addArtworkFromFile(image.toString());
            // setKind matches the embedded picture by the byte length of this temp file, so it
            // must run before the file is deleted in finally.
            setKind(image, audioArtwork.getKind());
        } catch (final Exception e) {
            LOG.error("Failed to add artwork " + audioArtwork + ": " + e, e);
        } finally {
            if (image != null) image.delete();
        }
    }

    @Override
    public void setArtworks(final AudioArtwork... artworks) {
        // Runs before any slot is rewritten, even when the rewrite then fails.
        ArtworkImpl.clearCache();
        try {
            // count is read once. Slots 1 to count are overwritten in place and later entries are
            // appended, so 2 existing and 3 new artworks replace slots 1 and 2 and add one more.
            final int count = track.artwork().count();
            for (int i=0; i<artworks.length; i++) {
                final AudioArtwork audioArtwork = artworks[i];
                final String suffix = audioArtwork.getMimeType() != null
                        && audioArtwork.getMimeType().toLowerCase(Locale.US).contains("png") ? ".png" : ".jpeg";
                // Each image gets its own temp file, removed in the inner finally even if the COM
                // call or setKind throws.
                final File image = File.createTempFile("artwork"+i, suffix);
                try {
                    try (final OutputStream out = new FileOutputStream(image)) {
                        out.write(audioArtwork.getImageData());
                    }
                    if (i < count) {
                        // COM artwork slots start at 1, hence i+1 for array position i.
                        track.artwork(i+1).setArtworkFromFile(image.toString());
                    } else {
                        track.addArtworkFromFile(image.toString());
                    }
                    setKind(image, audioArtwork.getKind());
                } finally {
                    image.delete();
                }
            }
            // artwork indices are 1-based; delete from the end so remaining indices stay valid
            for (int i=count; i>artworks.length; i--) {
                // With 4 existing and 1 new artwork, slots 4, 3 and 2 are deleted in that order,
                // leaving slot 1.
                track.artwork(i).delete();
            }
        } catch (final Exception e) {
            // Any failure ends the remaining steps and is only logged, so the track may be left
            // holding some old and some new artwork.
            LOG.error(e.toString(), e);
        }
    }

    @Override
    public AudioArtwork[] getArtworks() {
        // getImage, getImages and both cover getters all read from this array, built by
        // ITunesCollections from the COM artwork collection.
        return ITunesCollections.toArray(track.artwork());
    }

    @Override
    public int getArtworkCount() {
        return track.artwork().count();
    }

    @Override
    public Image getFrontCoverImage() {
        Image image = null;
        final AudioArtwork[] artworks = getArtworks();
        // Returns null when there is no artwork. Otherwise the first artwork of kind COVER_FRONT
        // or OTHER wins, so an OTHER picture placed before the real front cover is returned
        // instead of it.
        if (artworks == null || artworks.length == 0) return null;
        for (final AudioArtwork artwork : artworks) {
            try {
                final AudioArtwork.Kind kind = artwork.getKind();
                if (kind == AudioArtwork.Kind.COVER_FRONT || kind == AudioArtwork.Kind.OTHER) {
                    image = artwork.getImage();
                    break;
                }
            } catch (final Exception e) {
                // A failing artwork is logged and the scan moves on to the next one.
                LOG.error("Failed to read front cover image: " + e, e);
            }
        }
        return image;
    }

    @Override
    public Image getBackCoverImage() {
        Image image = null;
        final AudioArtwork[] artworks = getArtworks();
        if (artworks == null || artworks.length == 0) return null;
        for (final AudioArtwork artwork : artworks) {
            try {
                final AudioArtwork.Kind kind = artwork.getKind();
                // Only COVER_BACK qualifies, with no fallback kind, so the result is null when no
                // picture is tagged as a back cover.
                if (kind == AudioArtwork.Kind.COVER_BACK) {
                    image = artwork.getImage();
                    break;
                }
            } catch (final Exception e) {
                LOG.error("Failed to read back cover image: " + e, e);
            }
        }
        return image;
    }


    /**
     * Delete all artwork of a particular type.
     *
     * @param kind kind
     * @throws org.jaudiotagger.audio.exceptions.CannotReadException CannotReadException
     * @throws java.io.IOException IOException
     * @throws org.jaudiotagger.tag.TagException TagException
     * @throws org.jaudiotagger.audio.exceptions.ReadOnlyFileException ReadOnlyFileException
     * @throws org.jaudiotagger.audio.exceptions.InvalidAudioFrameException InvalidAudioFrameException
     * @throws org.jaudiotagger.audio.exceptions.CannotWriteException CannotWriteException
     */
    private void deleteArtwork(final AudioArtwork.Kind kind) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException, CannotWriteException {
        // Reads and rewrites the audio file at getFile directly with jaudiotagger, without going
        // through COM, so it needs a readable and writable local file.
        final AudioFile audioFile = AudioFileIO.read(getFile().toFile());
        final Tag tag = audioFile.getTag();
        final List<Artwork> artworkList = tag.getArtworkList();
        final List<Artwork> keepers = new ArrayList<>();
        for (final Artwork artwork : artworkList ) {
            // An artwork is dropped when its picture type equals the ordinal of kind. For
            // COVER_FRONT, every picture type up to the ordinal of OTHER is dropped as well. All
            // others are kept.
            if (!(artwork.getPictureType() == kind.ordinal()) &&
                    !(kind == AudioArtwork.Kind.COVER_FRONT && artwork.getPictureType() <= AudioArtwork.Kind.OTHER.ordinal())) {
                keepers.add(artwork);
            }
        }
        // All artwork fields are removed and the kept ones added back, then the file is written in
        // a single commit.
        tag.deleteArtworkField();
        for (Artwork artwork : keepers) tag.addField(artwork);
        audioFile.commit();
    }

    /**
     * Set the kind of an artifact.
     *
     * @param image image file
     * @param kind kind
     * @throws org.jaudiotagger.audio.exceptions.CannotReadException CannotReadException
     * @throws java.io.IOException IOException
     * @throws org.jaudiotagger.tag.TagException TagException
     * @throws org.jaudiotagger.audio.exceptions.ReadOnlyFileException ReadOnlyFileException
     * @throws org.jaudiotagger.audio.exceptions.InvalidAudioFrameException InvalidAudioFrameException
     * @throws org.jaudiotagger.audio.exceptions.CannotWriteException CannotWriteException
     */
    private void setKind(final File image, final AudioArtwork.Kind kind) throws CannotReadException, IOException, TagException, ReadOnlyFileException, InvalidAudioFrameException, CannotWriteException {
        boolean found = false;
        final Path file = getFile();
        // Only paths ending in .mp3, in any case such as SONG.MP3, are inspected. For any other
        // file found stays false.
        if (file != null && file.toString().toLowerCase(Locale.US).endsWith(".mp3")) {
            final AudioFile audioFile = AudioFileIO.read(file.toFile());
            final List<TagField> fields = audioFile.getTag().getFields(FieldKey.COVER_ART);
            // Walks the fields from last to first, so the last matching field in tag order is
            // examined first.
            for (int i = fields.size(); --i >= 0;) {
                final TagField tagField = fields.get(i);
                if (tagField instanceof AbstractID3v2Frame) {
                    final AbstractTagFrameBody body = ((AbstractID3v2Frame) tagField).getBody();
                    if (body instanceof FrameBodyAPIC) {
                        final FrameBodyAPIC picBody = (FrameBodyAPIC) body;
                        // A picture counts as this image when its data length equals the temp
                        // file's size in bytes. Contents are not compared.
                        if (picBody.getImageData() != null && picBody.getImageData().length == image.length()) {
                            found = true;
                            // Commits and stops only when the type actually changes. A match that
                            // already has the right type sets found and the scan goes on.
                            if (picBody.getPictureType() != kind.ordinal()) {
                                // The ordinal of kind is narrowed to a byte and stored as the
                                // frame's picture type.
                                picBody.setPictureType((byte) kind.ordinal());
                                audioFile.commit();
                                break;
                            }
                        }
                    } else if (body instanceof FrameBodyPIC) {
                        // The older PIC frame body gets the same length match and retagging as
                        // APIC.
                        final FrameBodyPIC picBody = (FrameBodyPIC) body;
                        if (picBody.getImageData() != null && picBody.getImageData().length == image.length()) {
                            found = true;
                            if (picBody.getPictureType() != kind.ordinal()) {
                                picBody.setPictureType((byte) kind.ordinal());
                                audioFile.commit();
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Logged at info level and only when a path exists; nothing is thrown, so callers cannot
        // tell that the type was left unchanged.
        if (!found && file != null) LOG.info("Failed to find embedded artwork for image " + image + " in " + file + ". Picture type not set.");
    }

    @Override
    public boolean isEnabled() {
        return track.enabled();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        handleException("enabled", () -> track.enabled(enabled));
    }

    @Override
    public int getRating() {
        return track.rating();
    }

    @Override
    public void setRating(final int rating) {
        handleException("rating", () -> track.rating(rating));
    }

    @Override
    public int getAlbumRating() {
        try {
            // Album rating is file-only; no interface or a failure gives 0 without logging.
            return getFileTrack().map(IITFileOrCDTrack::albumRating).orElse(0);
        } catch (final Exception e) {
            return 0;
        }
    }

    @Override
    public void setAlbumRating(final int rating) {
        try {
            // A failed album rating write is discarded silently.
            getFileTrack().ifPresent(ft -> ft.albumRating(rating));
        } catch (final Exception e) {
            // ignore
        }
    }

    @Override
    public boolean isRatingComputed() {
        try {
            // Compares with ITRatingKindComputed. No file interface gives null, which reads as not
            // computed.
            return ITRatingKind.ITRatingKindComputed.equals(getFileTrack().map(IITFileOrCDTrack::ratingKind).orElse(null));
        } catch (final Exception e) {
            LOG.warn("Failed to read ratingKind: " + e, e);
            // On a read failure the rating is reported as computed.
            return true;
        }
    }

    @Override
    public boolean isAlbumRatingComputed() {
        try {
            // Same rule for the album rating: no interface means false, a failure means true.
            return ITRatingKind.ITRatingKindComputed.equals(getFileTrack().map(IITFileOrCDTrack::albumRatingKind).orElse(null));
        } catch (final Exception e) {
            LOG.warn("Failed to read albumRatingKind: " + e, e);
            return true;
        }
    }

    @Override
    public void setVolumeAdjustment(final int volumeAdjustment) {
        handleException("volumeAdjustment", () -> track.volumeAdjustment(volumeAdjustment));
    }

    @Override
    public int getVolumeAdjustment() {
        return track.volumeAdjustment();
    }

    @Override
    public boolean canWrite() {
        // false when getFile returns null; otherwise Files.isWritable on that path decides.
        boolean canWrite = false;
        final Path file = getFile();
        if (file != null) {
            canWrite = Files.isWritable(file);
        }
        return canWrite;
    }

    @Override
    public Set<AudioId> getAlbumIds() {
        // Identifier sets are not available through COM and throw.
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Set<AudioId> getArtistIds() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public float getBeatsPerMinute() {
        // COM stores BPM as an int, so this float never has a fractional part.
        return getBpm();
    }

    @Override
    public Tempo getTempo() {
        final float bpm = getBeatsPerMinute();
        // A BPM of 0 or less from COM is treated as unset and gives null.
        return bpm > 0 ? new Tempo(bpm, TempoUnit.BPM) : null;
    }

    @Override
    public int getBitRate() {
        return track.bitRate();
    }

    @Override
    public String getBeatsPerMinuteAlgorithm() {
        // The metadata and analysis accessors from here on have no COM source: most throw, and a
        // few getters below return null, 0 or UNKNOWN instead.
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Color getColor() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Color getTempoColor() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Color getTempoTimbreColor() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public String getContentRating() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Key getKey() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public String getKeyAlgorithm() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public String getLanguage() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public String getLocation(final boolean refresh) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setLocation(final String location) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public double getPlayFrequency() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public BarkSpectrum getSpectrum() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public TempoSpectrum getTempoSpectrum() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Set<String> getTags() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Set<AudioId> getTrackIds() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public TrackType getTrackType() {
        // Only the file, URL and shared-library kinds map to a TrackType; every other COM kind
        // becomes UNKNOWN.
        switch (track.kind()) {
            case ITTrackKindFile:
                return TrackType.FILE;
            case ITTrackKindURL:
                return TrackType.URL;
            case ITTrackKindSharedLibrary:
                return TrackType.REMOTE;
            default:
                return TrackType.UNKNOWN;
        }
    }

    @Override
    public boolean isClean() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public boolean isExplicit() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public boolean isProtected() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public boolean isPurchased() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setBeatsPerMinuteAlgorithm(final String bpmAlgorithm) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setClean(final boolean clean) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setColor(final Color color) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setTempoColor(final Color value) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setTempoTimbreColor(final Color value) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setContentRating(final String contentRating) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setExplicit(final boolean explicit) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setHasVideo(final boolean hasVideo) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setHD(final boolean hd) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setKey(final Key key) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setKeyAlgorithm(final String keyAlgorithm) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setKind(final String kind) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setLanguage(final String language) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Liking getLiking() {
        // Liking is always reported as UNKNOWN and cannot be written.
        return Liking.UNKNOWN;
    }

    @Override
    public void setLiking(final Liking liking) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Liking getAlbumLiking() {
        return Liking.UNKNOWN;
    }

    @Override
    public void setAlbumLiking(final Liking loved) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    /**
     * Analysis values are absent here: getters return null or UNKNOWN and setters throw.
     */
    @Override public Float getDanceability() { return null; }
    @Override public void setDanceability(Float danceability) { throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public String getDanceabilityAlgorithm() { return null; }
    @Override public void setDanceabilityAlgorithm(String danceabilityAlgorithm) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public Instrumentation getInstrumentation() { return Instrumentation.UNKNOWN; }
    @Override public void setInstrumentation(Instrumentation instrumentation) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public String getInstrumentationAlgorithm() { return null; }
    @Override public void setInstrumentationAlgorithm(String instrumentationAlgorithm) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public void setReleaseDate(final Date releaseDate) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl"); }

    @Override
    public void setSpectrum(final BarkSpectrum spectrum) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setTempoSpectrum(TempoSpectrum value) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setTags(final Set<String> tags) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setTrackType(final TrackType trackType) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public String getKind() {
        // COM's own text for the kind, separate from the values derived by getTrackType and
        // getMediaKind.
        return track.kindAsString();
    }

    @Override
    public long getSize() {
        try {
            // Size is read through the IITTrack view of the file interface, so a non-file track or
            // any failure gives 0.
            return getFileTrack().map(IITTrack::size).orElse(0);
        } catch (final Exception e) {
            return 0;
        }
    }

    @Override
    public int getTotalTime() {
        final String time = this.track.time();
        // The COM time string is parsed as "minutes:seconds", or "hours:minutes:seconds" for a
        // track of an hour or more, and converted to milliseconds.
        // Example: "3:45" gives 3*60*1000 + 45*1000 = 225000. A string with no colon gives -1. So
        // does one whose parts fail to parse.
        final int colon = time.lastIndexOf(':');
        if (colon == -1) return -1;
        try {
            final int hourColon = time.indexOf(':');
            // With hours present, "1:02:03" has hourColon 1 and colon 4, giving 1*3600000 +
            // 2*60000 + 3*1000 = 3723000.
            final int hours = hourColon == colon ? 0 : Integer.parseInt(time.substring(0, hourColon));
            // Minutes start after the first colon when an hours part exists, or at index 0 when
            // there is only one colon.
            final int minutes = Integer.parseInt(time.substring(hourColon == colon ? 0 : hourColon+1, colon));
            final int seconds = Integer.parseInt(time.substring(colon+1));
            // The int result holds up to 596:31:23; longer times do not fit in an int number of
            // milliseconds.
            return hours*60*60*1000+minutes*60*1000+seconds*1000;
        } catch (NumberFormatException e) {
            LOG.error(e.toString(), e);
            return -1;
        }
    }

    @Override
    public int getStartTime() {
        // COM start is in whole seconds; this returns milliseconds, so 12 becomes 12000.
        return this.track.start()*1000;
    }

    @Override
    public void setStartTime(final int startTime) {
        // Milliseconds are truncated to whole seconds, so 1500 becomes 1 and the fractional part
        // is lost on a round trip.
        handleException("startTime", () -> track.start((int) (startTime / 1000d)));
    }

    @Override
    public int getStopTime() {
        return this.track.finish()*1000;
    }

    @Override
    public void setStopTime(final int stopTime) {
        // Truncated like setStartTime, whereas setFinish rounds up.
        handleException("stopTime", () -> track.finish((int) (stopTime / 1000d)));
    }

    @Override
    public Date getDateModified() {
        return this.track.modificationDate();
    }

    @Override
    public Date getDateAdded() {
        return track.dateAdded();
    }

    @Override
    public Date getDateAnalyzed() {
        return null;
    }

    @Override
    public void setDateAnalyzed(final Date date) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public int getSampleRate() {
        return track.sampleRate();
    }

    @Override
    public long getPlayDate() {
        final Date date = track.playedDate();
        // 0 means never played: both a null date and a date equal to ZERO_DATE map to 0. This
        // relies on the static block having set ZERO_DATE.
        return date != null && date.getTime() != ZERO_DATE.getTime() ? date.getTime() : 0L;
    }


    @Override
    public void setPlayDate(final long playDate) {
        // 0 writes the COM zero date and also marks the track unplayed, so getPlayDate then
        // returns 0.
        if (playDate == 0) {
            handleException("playDate", () -> track.playedDate(ZERO_DATE));
            setUnplayed(true);
        } else {
            // Non-zero times are shifted by adjustForCom4j before they are written; getPlayDate
            // returns the COM value without shifting it back.
            handleException("playDate", () -> track.playedDate(adjustForCom4j(new Date(playDate))));
        }
    }

    @Override
    public Date getPlayDateUTC() {
        // The raw COM date, not compared with ZERO_DATE, so an unset date comes back as that zero
        // date or null.
        return track.playedDate();
    }

    @Override
    public void setPlayDateUTC(final Date playDateUTC) {
        // Shifted by adjustForCom4j like setPlayDate, but without the special case for zero.
        handleException("playDateUTC", () -> track.playedDate(adjustForCom4j(playDateUTC)));
    }

    @Override
    public Date getSkipDate() {
        try {
            return getFileTrack().map(IITFileOrCDTrack::skippedDate).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setSkipDate(final Date skipDate) {
        try {
            // Skip date is shifted the same way; a failure is logged as a warning without the
            // exception.
            getFileTrack().ifPresent(ft -> ft.skippedDate(adjustForCom4j(skipDate)));
        } catch (final Exception e) {
            LOG.warn("Failed to set skip date to " + skipDate);
        }
    }

    /**
     * Shifts the date by the local time zone and DST offsets
     * before it is handed to com4j.
     *
     * @param date original date
     * @return com4j corrected date
     */
    private Date adjustForCom4j(final Date date) {
        // Uses the default time zone's offsets at that instant. In a zone at UTC+1 during summer
        // time, ZONE_OFFSET 3600000 and DST_OFFSET 3600000 turn 12:00 UTC into 10:00 UTC, while in
        // UTC the date passes unchanged.
        final Calendar c = new GregorianCalendar();
        c.setTime(date);
        return new Date(c.getTimeInMillis()-c.get(Calendar.ZONE_OFFSET)-c.get(Calendar.DST_OFFSET));
    }

    @Override
    public Date getReleaseDate() {
        try {
            return getFileTrack().map(IITFileOrCDTrack::releaseDate).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public int getSeason() {
        try {
            // TV fields exist only on file tracks: reads give 0 or null without one, writes are
            // skipped, and failures are logged as warnings without the exception.
            return getFileTrack().map(IITFileOrCDTrack::seasonNumber).orElse(0);
        } catch (final Exception e) {
            return 0;
        }
    }

    @Override
    public void setSeason(final int season) {
        try {
            getFileTrack().ifPresent(ft -> ft.seasonNumber(season));
        } catch (final Exception e) {
            LOG.warn("Failed to set season to " + season);
        }
    }

    @Override
    public String getEpisode() {
        try {
            // The episode is a string ID here, while getEpisodeOrder reads the numeric episode
            // number.
            return getFileTrack().map(IITFileOrCDTrack::episodeID).orElse(null);
        } catch (final Exception e) {
            return null;
        }
    }

    @Override
    public void setEpisode(final String episode) {
        try {
            getFileTrack().ifPresent(ft -> ft.episodeID(episode));
        } catch (final Exception e) {
            LOG.warn("Failed to set episode to " + episode);
        }
    }

    @Override public int getEpisodeOrder() {
        try {
            return getFileTrack().map(IITFileOrCDTrack::episodeNumber).orElse(0);
        } catch (final Exception e) {
            return 0;
        }
    }

    @Override
    public void setEpisodeOrder(final int episodeOrder) {
        try {
            getFileTrack().ifPresent(ft -> ft.episodeNumber(episodeOrder));
        } catch (final Exception e) {
            LOG.warn("Failed to set episodeOrder to " + episodeOrder);
        }
    }

    @Override
    public boolean isDisabled() {
        // Inverse of isEnabled over the same COM flag; setDisabled writes the negation.
        return !track.enabled();
    }

    @Override
    public void setDisabled(final boolean disabled) {
        handleException("disabled", () -> track.enabled(!disabled));
    }

    @Override
    public boolean isUnplayed() {
        try {
            // false when there is no file interface or the read fails.
            return getFileTrack().map(IITFileOrCDTrack::unplayed).orElse(false);
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public void setUnplayed(final boolean unplayed) {
        try {
            // setPlayDate(0) also calls this, so clearing the play date on a non-file track leaves
            // the unplayed flag untouched.
            getFileTrack().ifPresent(ft -> ft.unplayed(unplayed));
        } catch (final Exception e) {
            LOG.warn("Failed to set unplayed to " + unplayed);
        }
    }

    @Override
    public boolean isHasVideo() {
        try {
            // No file interface gives null, which does not equal ITVideoKindNone, so such a track
            // reports true here.
            return !ITVideoKind.ITVideoKindNone.equals(getFileTrack().map(IITFileOrCDTrack::videoKind).orElse(null));
        } catch (final Exception e) {
            return false;
        }
    }

    @Override
    public boolean isPartOfGaplessAlbum() {
        try {
            // false both for a non-file track and on a read failure.
            return getFileTrack().map(IITFileOrCDTrack::partOfGaplessAlbum).orElse(false);
        } catch (final Exception e) {
            return false;
        }
    }
    @Override
    public void setPartOfGaplessAlbum(final boolean partOfGaplessAlbum) {
        try {
            getFileTrack().ifPresent(ft -> ft.partOfGaplessAlbum(partOfGaplessAlbum));
        } catch (final Exception e) {
            LOG.warn("Failed to set partOfGaplessAlbum to " + partOfGaplessAlbum);
        }
    }

    @Override
    public boolean isHD() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public byte[] getFingerprint() {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public void setFingerprint(final byte[] fingerprint) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public Integer getTuning() {
        // Tuning and its algorithm read as null and cannot be written.
        return null;
    }

    @Override
    public void setTuning(final Integer tuning) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public String getTuningAlgorithm() {
        return null;
    }

    @Override
    public void setTuningAlgorithm(final String tuningAlgorithm) {
        throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");
    }

    @Override
    public float getMeasuresPerMinute() {
        return 0;
    }

    @Override public void setMood(Mood mood) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public Mood getMood() {return null;}

    /**
     * An empty immutable set rather than null.
     */
    @Override public Set<String> getMoodKeywords() { return Collections.emptySet(); }
    @Override public void setMoodKeywords(Set<String> moodKeywords) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public String getMoodAlgorithm() { return null; }
    @Override public void setMoodAlgorithm(String moodAlgorithm) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}

    @Override
    public void setSegmentsAlgorithm(String segmentsAlgorithm) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}

    /**
     * Algorithm names for segments, similarities, beats and time signature are all null here, and
     * their setters throw.
     */
    @Override
    public String getSegmentsAlgorithm() {
        return null;
    }

    @Override
    public void setSimilaritiesAlgorithm(String similaritiesAlgorithm) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}

    @Override
    public String getSimilaritiesAlgorithm() {
        return null;
    }

    @Override public String getBeatsAlgorithm() { return null; }
    @Override public void setBeatsAlgorithm(String beatsAlgorithm) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public void setBeats(Beats beats) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public Beats getBeats() {return null;}

    @Override public Loudness getLoudness() { return null; }
    @Override public void setLoudness(Loudness loudness) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}

    @Override public void setSegments(Segments segments) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public Segments getSegments() { return null; }

    @Override public Similarities getSimilarities() { return null; }
    @Override public void setSimilarities(Similarities similarities) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}

    @Override public void setTimeSignature(TimeSignature timeSignature) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public TimeSignature getTimeSignature() {return null;}
    @Override public String getTimeSignatureAlgorithm() {return null;}
    @Override public void setTimeSignatureAlgorithm(String timeSignatureAlgorithm) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}

    /**
     * Replay gain is absent in both scopes, and writing it throws whatever the quantize flag.
     */
    @Override public ReplayGain getTrackReplayGain() {return null;}
    @Override public void setTrackReplayGain(final ReplayGain replayGain, final boolean quantize) {throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public ReplayGain getAlbumReplayGain() {return null;}
    @Override public void setAlbumReplayGain(final ReplayGain replayGain, final boolean quantize) { throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}

    /**
     * The five custom fields read as null and cannot be written.
     */
    @Override public String getCustom1() {return null;}
    @Override public void setCustom1(final String value) { throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl");}
    @Override public String getCustom2() {return null;}
    @Override public void setCustom2(final String value) { throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl"); }
    @Override public String getCustom3() {return null;}
    @Override public void setCustom3(final String value) { throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl"); }
    @Override public String getCustom4() {return null;}
    @Override public void setCustom4(final String value) { throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl"); }
    @Override public String getCustom5() {return null;}
    @Override public void setCustom5(final String value) { throw new UnsupportedOperationException("Method not supported in com.fenrerix.dozetunes.TrackImpl"); }

    @Override
    public double getPlaySkipRatio() {
        final int skipCount = getSkipCount();
        final int playCount = getPlayCount();
        // 10 plays and 4 skips give 10 / 5 = 2.0. The +1 keeps a track with no skips from dividing
        // by zero, so 7 plays and 0 skips give 7.0.
        return playCount / (skipCount + 1d);
    }

    @Override
    public Path getFile(final boolean refresh) {
        // Builds the Path from getPath on each call. A location that Paths.get rejects gives null
        // instead of an exception.
        final String path = getPath();
        if (path != null) {
            try {
                return Paths.get(path);
            } catch (final InvalidPathException e) {
                // e.g. a URL track location
                return null;
            }
        }
        return null;
    }

    @Override
    public String getPath() {
        try {
            // The file location wins when present, else the URL. Because orElse takes an already
            // computed value, getURLTrack is queried, and may log its warning, on every call.
            return getFileTrack().map(IITFileOrCDTrack::location).orElse(getURLTrack().map(IITURLTrack::url).orElse(null));
        } catch (final Exception e) {
            // Logs without the stack trace and returns null, which getFile turns into a null path.
            LOG.error("Failed to obtain path for " + this + ": " + e);
            return null;
        }
    }

    @Override
    public boolean hasProtectedFileExtension() {
        final Path file = getFile();
        if (file == null) return false;
        final String location = file.toString();
        // The suffix check is case-sensitive, so ".M4P" is not matched.
        return location.endsWith(".m4v") || location.endsWith(".m4p") || location.endsWith(".m4b");
    }

    /**
     * Rounded to the nearest int: 127.5 becomes 128 and 127.4 becomes 127.
     */
    @Override public void setBeatsPerMinute(final float bpm) { setBpm(Math.round(bpm)); }

    @Override
    public void setTempo(final Tempo tempo) {
        // A null tempo writes 0, which getTempo reads back as null.
        setBeatsPerMinute(tempo == null ? 0f : tempo.getTempo(TempoUnit.BPM).floatValue());
    }

    @Override
    public void refreshFromFile() {
        try {
            // A missing file interface becomes an UnsupportedOperationException that the catch
            // below logs, so callers never see it.
            final IITFileOrCDTrack fileTrack = getFileTrack().orElseThrow(() -> new UnsupportedOperationException("Implementation does not support refresh from file: " + getClass().getSimpleName()));
            fileTrack.updateInfoFromFile();
        } catch (final Exception e) {
            LOG.error(e.toString(), e);
        }
    }

    /**
     * Runs one COM write and logs any exception, adding the file path when getFile finds one.
     * Nothing is rethrown, so a failed set returns normally.
     */
    private void handleException(final String property, final Runnable runnable) {
        try {
            runnable.run();
        } catch (final Exception e) {
            final Path file = getFile();
            if (file == null) LOG.error("Failed to set " + property + " for " + this + ". File does not exists.", e);
            else LOG.error("Failed to set " + property + " for " + this + ": " + file, e);
        }
    }
}
