// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import com4j.Com4jObject;

/**
 * An artwork of a track.
 */
public interface IITArtwork extends Com4jObject {

    ITArtworkFormat format();

    boolean isDownloadedArtwork();

    void saveArtworkToFile(String filePath);

    void setArtworkFromFile(String filePath);

    void delete();
}
