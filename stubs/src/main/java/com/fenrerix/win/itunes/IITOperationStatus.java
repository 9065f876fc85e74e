// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import com4j.Com4jObject;

/**
 * The progress of an operation that iTunes runs on its own.
 */
public interface IITOperationStatus extends Com4jObject {

    boolean inProgress();
}
