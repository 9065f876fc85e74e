package com.fenrerix.audiokern;

/**
 * A list of songs.
 */
public interface PlayList {

    /**
     * Kinds of play lists.
     */
    enum Kind {
        MUSIC, MOVIES, TV_SHOWS, PODCASTS, AUDIOBOOKS, MUSIC_VIDEOS, ITUNES_U
    }
}
