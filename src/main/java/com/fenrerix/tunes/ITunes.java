package com.fenrerix.tunes;

import com.fenrerix.audiokern.AudioSong;
import com.fenrerix.audiokern.PlayList;

import java.awt.Image;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * iTunes as a player and music library. Listeners hear the properties "paused", "song",
 * "currentTrack", "volume" (0 to 1) and "available".
 */
public interface ITunes {

    /**
     * Connects to iTunes.
     */
    void init();

    String getName();

    String getVersion();

    /**
     * Finds the library XML files.
     *
     * @return existing, readable library files
     */
    Path[] getITunesMusicLibraryFiles();

    boolean isLibraryXMLSharingEnabled();

    Path getMusicLibraryFile();

    /**
     * Sets the library file, beside which iTunes keeps its artwork cache.
     *
     * @param musicLibraryFile library file
     */
    void setMusicLibraryFile(Path musicLibraryFile);

    InputStream openPrimaryArtworkStreamFromCache(AudioSong song);

    void removePrimaryArtworkFromCache(long songId);

    boolean isPrimaryArtworkInCache(AudioSong song);

    Image getPrimaryArtworkFromCache(AudioSong song);

    void playPause();

    void pause();

    void stop();

    boolean getMute();

    void setMute(boolean mute);

    void eject();

    void next();

    void previous();

    /**
     * Sets the volume.
     *
     * @param volume 0 to 1
     */
    void setVolume(float volume);

    float getVolume();

    void play(Track track);

    void play(Playlist playlist);

    Source getLibrarySource();

    LibraryPlaylist getLibraryPlaylist();

    /**
     * Returns the player position.
     *
     * @return position in milliseconds
     */
    long getTime();

    void setTime(long time);

    PlayerState getPlayerState();

    Playlist getCurrentPlaylist();

    String getCurrentStreamTitle();

    String getCurrentStreamURL();

    void openLocation(String url);

    Track getCurrentTrack();

    boolean isSupportedPlayList(PlayList.Kind kind);

    RepeatMode getRepeatMode();

    void setRepeatMode(RepeatMode repeatMode);

    boolean isAvailable();

    void addPropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void addPropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(PropertyChangeListener propertyChangeListener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener propertyChangeListener);
}
