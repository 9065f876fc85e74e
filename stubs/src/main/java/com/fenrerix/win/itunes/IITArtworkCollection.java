// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import com4j.Com4jObject;

/**
 * The artwork of a track.
 */
public interface IITArtworkCollection extends Com4jObject {

    int count();

    /**
     * @param index 1-based index
     */
    IITArtwork item(int index);
}
