/*
 * Declares what a song offers: its tags and sort names, artwork, ratings and likings, play and
 * skip statistics, analysis results such as tempo, key, mood, segments and loudness (most with the
 * name of the algorithm that produced them), and the song's location and file. Many properties
 * come as a getter and setter pair, while some, such as getBitRate, getSize, getSampleRate and
 * getTotalTime, can only be read. Listeners for property changes can be added either for one named
 * property or for all of them. getFile() is the one method with a body; it forwards to
 * getFile(false), so an implementer supplies only the abstract methods.
 */
package com.fenrerix.audiokern;

import com.fenrerix.audiokern.beats.Beats;
import com.fenrerix.audiokern.bpm.Tempo;
import com.fenrerix.audiokern.bpm.TempoSpectrum;
import com.fenrerix.audiokern.key.Key;
import com.fenrerix.audiokern.mood.Mood;
import com.fenrerix.audiokern.replaygain.Loudness;
import com.fenrerix.audiokern.replaygain.ReplayGain;
import com.fenrerix.audiokern.segments.Segments;
import com.fenrerix.audiokern.segments.Similarities;
import com.fenrerix.audiokern.timbre.BarkSpectrum;
import com.fenrerix.audiokern.timesignature.TimeSignature;
import com.fenrerix.core.lang.TermFrequency;

import java.awt.Color;
import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * A song with its meta data. Times are in milliseconds unless a method says otherwise.
 */
public interface AudioSong {

    /**
     * How much a song is liked.
     */
    enum Liking {
        /**
         * UNKNOWN is the only constant, so getLiking and getAlbumLiking can return no other
         * constant.
         */
        UNKNOWN
    }

    /**
     * The id is a boxed Long, so unboxing it to a primitive long throws NullPointerException when
     * it is null.
     */
    Long getId();

    /**
     * Both add methods may throw UnsupportedOperationException, so callers can check
     * isPropertyChangeSupported first; the overloads that take a property name limit the listener
     * to changes of that one property.
     */
    void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) throws UnsupportedOperationException;
    void addPropertyChangeListener(String property, PropertyChangeListener propertyChangeListener) throws UnsupportedOperationException;
    void removePropertyChangeListener(String property, PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
    PropertyChangeListener[] getPropertyChangeListeners(String property);
    PropertyChangeListener[] getPropertyChangeListeners();
    boolean isPropertyChangeSupported();
    <T> T getImplementation(Class<T> klass);
    List<AudioSong> getImplementations();

    String getDescription();
    void setDescription(String description);
    String getAlbumArtist();
    void setAlbumArtist(String albumArtist);
    String getAlbum();
    void setAlbum(String album);
    String getArtist();
    void setArtist(String artist);
    String getWork();
    void setWork(String work);
    String getMovement();
    void setMovement(String movement);
    int getMovementNumber();
    void setMovementNumber(int number);
    int getMovementCount();
    void setMovementCount(int count);
    int getBpm();
    void setBpm(int bpm);
    float getFinish();
    void setFinish(float finish);
    String getGenre();
    void setGenre(String genre);
    float getStart();
    void setStart(float start);
    String getComments();
    void setComments(String comments);
    String getComposer();
    void setComposer(String composer);
    String getGrouping();
    void setGrouping(String grouping);
    String getLyrics();
    void setLyrics(String lyrics);
    /**
     * AudioMetaDataNormalizer.getLyricsTermFrequencies builds such a list from getLyrics: the text
     * is lower-cased, split on runs of characters that are not letters, digits or apostrophes,
     * counted and sorted by count, most frequent first. For example "La la, love" gives la with 2,
     * then love with 1, and null lyrics give an empty list.
     */
    List<TermFrequency> getLyricsTermFrequencies();
    boolean isCompilation();
    void setCompilation(boolean compilation);
    void setYear(int year);
    int getYear();
    void setTrackNumber(int trackNumber);
    int getTrackNumber();
    void setTrackCount(int trackCount);
    int getTrackCount();
    void setDiscNumber(int discNumber);
    int getDiscNumber();
    void setDiscCount(int discCount);
    int getDiscCount();
    void setPlayCount(int playCount);
    int getPlayCount();
    void setSkipCount(int count);
    int getSkipCount();
    String getSortName();
    void setSortName(String sortName);
    String getSortComposer();
    void setSortComposer(String sortComposer);
    String getShow();
    void setShow(String show);
    String getSortShow();
    void setSortShow(String sortShow);
    String getSortAlbumArtist();
    void setSortAlbumArtist(String sortAlbumArtist);
    String getSortArtist();
    void setSortArtist(String sortArtist);
    String getSortAlbum();
    void setSortAlbum(String sortAlbum);

    Image getImage();
    Image[] getImages();
    /**
     * The ordinals of AudioArtwork.Kind are ID3v2 picture types, so COVER_FRONT and COVER_BACK,
     * the front and back covers, are types 3 and 4.
     */
    void setFrontCoverArtwork(File... files);
    void setBackCoverArtwork(File... files);
    void addArtwork(AudioArtwork audioArtwork);
    void setArtworks(AudioArtwork... artworks);
    AudioArtwork[] getArtworks();
    int getArtworkCount();
    Image getFrontCoverImage();
    Image getBackCoverImage();

    boolean isEnabled();
    void setEnabled(boolean enabled);
    int getRating();
    void setRating(int rating);
    int getAlbumRating();
    void setAlbumRating(int rating);
    boolean isRatingComputed();
    boolean isAlbumRatingComputed();
    void setVolumeAdjustment(int volumeAdjustment);
    int getVolumeAdjustment();
    boolean canWrite();
    Set<AudioId> getAlbumIds();
    Set<AudioId> getArtistIds();
    Set<AudioId> getTrackIds();
    float getBeatsPerMinute();
    void setBeatsPerMinute(float bpm);
    String getBeatsPerMinuteAlgorithm();
    void setBeatsPerMinuteAlgorithm(String bpmAlgorithm);
    /**
     * Tempo.getTempo gives a value only for the unit the Tempo was made with and null for any
     * other unit; BPM is the only unit in TempoUnit.
     */
    Tempo getTempo();
    void setTempo(Tempo tempo);
    int getBitRate();
    Color getColor();
    void setColor(Color color);
    Color getTempoColor();
    void setTempoColor(Color color);
    Color getTempoTimbreColor();
    void setTempoTimbreColor(Color color);
    String getContentRating();
    void setContentRating(String contentRating);
    Key getKey();
    void setKey(Key key);
    String getKeyAlgorithm();
    void setKeyAlgorithm(String keyAlgorithm);
    String getLanguage();
    void setLanguage(String language);
    String getLocation(boolean refresh);
    void setLocation(String location);
    double getPlayFrequency();
    BarkSpectrum getSpectrum();
    void setSpectrum(BarkSpectrum spectrum);
    TempoSpectrum getTempoSpectrum();
    void setTempoSpectrum(TempoSpectrum tempoSpectrum);
    Set<String> getTags();
    void setTags(Set<String> tags);
    boolean isClean();
    void setClean(boolean clean);
    boolean isExplicit();
    void setExplicit(boolean explicit);
    boolean isProtected();
    boolean isPurchased();
    boolean isHasVideo();
    void setHasVideo(boolean hasVideo);
    boolean isHD();
    void setHD(boolean hd);
    String getKind();
    void setKind(String kind);
    Liking getLiking();
    void setLiking(Liking liking);
    Liking getAlbumLiking();
    void setAlbumLiking(Liking liking);
    /**
     * Danceability and tuning are boxed and can hold null, unlike the primitive bpm and rating;
     * unboxing a null throws NullPointerException.
     */
    Float getDanceability();
    void setDanceability(Float danceability);
    String getDanceabilityAlgorithm();
    void setDanceabilityAlgorithm(String danceabilityAlgorithm);
    long getSize();
    /**
     * Times are in milliseconds, so a total time of 215000 is 215 seconds, which is 3 minutes and
     * 35 seconds when shown as 3:35.
     */
    int getTotalTime();
    int getStartTime();
    void setStartTime(int startTime);
    int getStopTime();
    void setStopTime(int stopTime);
    Date getDateModified();
    Date getDateAdded();
    Date getDateAnalyzed();
    void setDateAnalyzed(Date date);
    int getSampleRate();
    long getPlayDate();
    void setPlayDate(long playDate);
    Date getPlayDateUTC();
    void setPlayDateUTC(Date playDateUTC);
    Date getSkipDate();
    void setSkipDate(Date skipDate);
    Date getReleaseDate();
    void setReleaseDate(Date releaseDate);
    int getSeason();
    void setSeason(int season);
    String getEpisode();
    void setEpisode(String episode);
    int getEpisodeOrder();
    void setEpisodeOrder(int episodeOrder);
    boolean isDisabled();
    void setDisabled(boolean disabled);
    boolean isUnplayed();
    void setUnplayed(boolean unplayed);
    boolean isPartOfGaplessAlbum();
    void setPartOfGaplessAlbum(boolean partOfGaplessAlbum);
    byte[] getFingerprint();
    void setFingerprint(byte[] fingerprint);
    Integer getTuning();
    void setTuning(Integer tuning);
    String getTuningAlgorithm();
    void setTuningAlgorithm(String tuningAlgorithm);
    float getMeasuresPerMinute();
    Mood getMood();
    void setMood(Mood mood);
    Set<String> getMoodKeywords();
    void setMoodKeywords(Set<String> moodKeywords);
    String getMoodAlgorithm();
    void setMoodAlgorithm(String moodAlgorithm);
    Segments getSegments();
    void setSegments(Segments segments);
    String getSegmentsAlgorithm();
    void setSegmentsAlgorithm(String segmentsAlgorithm);
    Similarities getSimilarities();
    void setSimilarities(Similarities similarities);
    String getSimilaritiesAlgorithm();
    void setSimilaritiesAlgorithm(String similaritiesAlgorithm);
    Beats getBeats();
    void setBeats(Beats beats);
    String getBeatsAlgorithm();
    void setBeatsAlgorithm(String beatsAlgorithm);
    Loudness getLoudness();
    void setLoudness(Loudness loudness);
    TimeSignature getTimeSignature();
    void setTimeSignature(TimeSignature timeSignature);
    String getTimeSignatureAlgorithm();
    void setTimeSignatureAlgorithm(String timeSignatureAlgorithm);
    ReplayGain getTrackReplayGain();
    void setTrackReplayGain(ReplayGain replayGain, boolean quantize);
    ReplayGain getAlbumReplayGain();
    void setAlbumReplayGain(ReplayGain replayGain, boolean quantize);
    String getCustom1();
    void setCustom1(String value);
    String getCustom2();
    void setCustom2(String value);
    String getCustom3();
    void setCustom3(String value);
    String getCustom4();
    void setCustom4(String value);
    String getCustom5();
    void setCustom5(String value);
    double getPlaySkipRatio();

    /**
     * Returns the song's file.
     *
     * @param refresh whether to ask for the location again
     * @return the file, or null if the song has none
     */
    Path getFile(boolean refresh);

    /**
     * Uses the location as it is already known instead of asking for it again; like
     * getFile(boolean), it can return null when the song has no file.
     */
    default Path getFile() {
        return getFile(false);
    }

    String getPath();
    boolean hasProtectedFileExtension();
}
