package com.fenrerix.tunes;

import com.fenrerix.audiokern.AudioSong;

/**
 * A track of the music library.
 */
public interface Track extends Item, AudioSong {

    enum MediaKind {
        MUSIC, MOVIE, TV_SHOW, MUSIC_VIDEO, PODCAST, ITUNES_U, HOME_VIDEO
    }

    enum TrackType {
        FILE, URL, REMOTE, UNKNOWN
    }

    enum CloudStatus {
    }

    enum Instrumentation {
        UNKNOWN
    }

    void download();

    CloudStatus getCloudStatus();

    /**
     * Returns the playlist this track was taken from.
     *
     * @return playlist, or null if it cannot be told
     */
    Playlist getPlaylist();

    /**
     * Returns the 0-based position of this track in its playlist.
     *
     * @return index
     */
    int getIndex();

    void setMediaKind(MediaKind kind);

    MediaKind getMediaKind();

    boolean isShared();

    void delete();

    void play();

    int getDatabaseID();

    TrackType getTrackType();

    void setTrackType(TrackType trackType);

    Instrumentation getInstrumentation();

    void setInstrumentation(Instrumentation instrumentation);

    String getInstrumentationAlgorithm();

    void setInstrumentationAlgorithm(String instrumentationAlgorithm);

    /**
     * Reads the track's data from its file again.
     */
    void refreshFromFile();
}
