// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

/**
 * Whether a rating was set by the user or computed.
 */
public enum ITRatingKind {
    ITRatingKindUser, ITRatingKindComputed
}
