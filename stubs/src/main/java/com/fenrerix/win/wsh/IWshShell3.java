// Stand-in for the com4j binding that com4j generates from Windows Script Host's COM type library
// on Windows; it holds only the members this project calls.
package com.fenrerix.win.wsh;

import com4j.Com4jObject;

/**
 * The Windows Script Host shell.
 */
public interface IWshShell3 extends Com4jObject {

    /**
     * @param name name of a special folder, such as "MyDocuments"
     * @return the folder's path
     */
    Object specialFolders(Object name);
}
