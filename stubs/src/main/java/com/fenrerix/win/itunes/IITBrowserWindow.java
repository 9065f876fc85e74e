// Stand-in for the com4j binding that com4j generates from iTunes' COM type library on Windows,
// where iTunes runs; it holds only the members this project calls.
package com.fenrerix.win.itunes;

import com4j.Com4jObject;

/**
 * The browser window.
 */
public interface IITBrowserWindow extends Com4jObject {

    String name();

    int top();

    void top(int top);

    int left();

    void left(int left);
}
