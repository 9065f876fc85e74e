// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

/**
 * The playlist that holds every track of the library.
 */
public interface IITLibraryPlaylist extends IITPlaylist {

    IITOperationStatus addFiles(Object filePaths);
}
