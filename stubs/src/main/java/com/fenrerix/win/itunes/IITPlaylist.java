// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

/**
 * A playlist.
 */
public interface IITPlaylist extends IITObject {

    IITTrackCollection tracks();

    /**
     * @param index 1-based index
     */
    IITTrack tracks(int index);

    void playFirstTrack();

    ITPlaylistRepeatMode songRepeat();

    void songRepeat(ITPlaylistRepeatMode repeatMode);

    void delete();
}
