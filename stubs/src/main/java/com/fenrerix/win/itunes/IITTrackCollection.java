// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import com4j.Com4jObject;

/**
 * The tracks of a playlist.
 */
public interface IITTrackCollection extends Com4jObject {

    int count();

    /**
     * @param index 1-based index
     */
    IITTrack item(int index);

    IITTrack itemByPersistentID(int highID, int lowID);
}
