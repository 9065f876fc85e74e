// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import com4j.Com4jObject;

/**
 * The iTunes application.
 */
public interface IiTunes extends Com4jObject {

    String version();

    /**
     * @return path of the library XML file, or null if iTunes does not share it
     */
    String libraryXMLPath();

    IITSource librarySource();

    IITLibraryPlaylist libraryPlaylist();

    IITPlaylist createPlaylist(String playlistName);

    IITPlaylist createFolder(String folderName);

    int itObjectPersistentIDHigh(IITObject iObject);

    int itObjectPersistentIDLow(IITObject iObject);

    IITBrowserWindow browserWindow();

    ITPlayerState playerState();

    IITTrack currentTrack();

    IITPlaylist currentPlaylist();

    String currentStreamTitle();

    String currentStreamURL();

    void playPause();

    void pause();

    void stop();

    void nextTrack();

    void previousTrack();

    void openURL(String url);

    /**
     * @return volume, 0 to 100
     */
    int soundVolume();

    void soundVolume(int volume);

    boolean mute();

    void mute(boolean mute);

    /**
     * @return position in seconds
     */
    int playerPosition();

    void playerPosition(int position);

    boolean canSetSongRepeat(IITPlaylist iPlaylist);
}
