// Stand-in for the com4j class factory of iTunes' COM server, which runs only on Windows; it is
// not part of the library (see README.md). It hands out the stand-in iTunes of this JVM.
package com.fenrerix.win.itunes;

/**
 * Creates the iTunes application object.
 */
public abstract class ClassFactory {

    private ClassFactory() {
    }

    /**
     * Returns iTunes. Like COM, which hands every caller the one running iTunes, it gives every
     * caller the same iTunes.
     *
     * @return iTunes
     */
    public static IiTunes createiTunesApp() {
        return ITunesStandIn.get().app();
    }
}
