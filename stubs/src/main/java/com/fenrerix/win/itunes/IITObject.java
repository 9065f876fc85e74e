// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import com4j.Com4jObject;

/**
 * An object of iTunes.
 */
public interface IITObject extends Com4jObject {

    String name();

    void name(String name);

    int sourceID();

    int playlistID();

    int trackID();

    int trackDatabaseID();
}
