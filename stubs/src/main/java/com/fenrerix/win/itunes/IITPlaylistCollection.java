// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import com4j.Com4jObject;

/**
 * The playlists of a source.
 */
public interface IITPlaylistCollection extends Com4jObject {

    int count();

    /**
     * @param index 1-based index
     */
    IITPlaylist item(int index);

    IITPlaylist itemByPersistentID(int highID, int lowID);
}
