// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

/**
 * A playlist or folder made by the user.
 */
public interface IITUserPlaylist extends IITPlaylist {

    IITUserPlaylist parent();

    void parent(IITObject parent);

    IITPlaylist createPlaylist(String playlistName);

    IITPlaylist createFolder(String folderName);

    IITOperationStatus addFiles(Object filePaths);

    IITTrack addTrack(IITTrack track);
}
