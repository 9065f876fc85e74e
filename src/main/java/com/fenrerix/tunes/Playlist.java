package com.fenrerix.tunes;

import com.fenrerix.audiokern.AudioSong;

import java.nio.file.Path;

/**
 * A playlist or folder of the music library.
 */
public interface Playlist extends Item {

    /**
     * Returns the folder this playlist is in.
     *
     * @return parent, or null for a top level playlist
     */
    Playlist getParent();

    Track[] getTracks();

    int getTrackCount();

    /**
     * Returns the track at the given 0-based index.
     *
     * @param index index
     * @return track
     * @throws IndexOutOfBoundsException if there is no track at that index
     */
    Track getTrack(int index) throws IndexOutOfBoundsException;

    /**
     * Returns the track with the given persistent id.
     *
     * @param id persistent id
     * @return track, or null if there is none
     */
    Track getTrack(long id);

    Playlist createPlaylist();

    Playlist createFolder();

    void addFiles(Path... files);

    void addTracks(Track... tracks);

    void addTracks(long... ids);

    String getDescription();

    void setDescription(String description);

    AudioSong.Liking getLiking();

    void setLiking(AudioSong.Liking liking);

    void delete();

    /**
     * Moves this playlist into another one.
     *
     * @param newParentPlaylist new parent
     */
    void move(Playlist newParentPlaylist);

    void play();
}
