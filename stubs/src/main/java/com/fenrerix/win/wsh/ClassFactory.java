// Stand-in for Windows Script Host's shell, which runs only on Windows; it is not part of the
// library (see README.md). It knows the one special folder the project asks for.
package com.fenrerix.win.wsh;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;

/**
 * Creates the shell.
 */
public abstract class ClassFactory {

    private ClassFactory() {
    }

    /**
     * Creates a shell whose "MyDocuments" folder is the Documents folder in the user's home.
     *
     * @return shell
     */
    public static IWshShell3 createWshShell() {
        return (IWshShell3) Proxy.newProxyInstance(IWshShell3.class.getClassLoader(), new Class<?>[]{IWshShell3.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "specialFolders":
                    // WSH gives an empty path for a folder it does not know
                    return "MyDocuments".equals(args[0]) ? Paths.get(System.getProperty("user.home"), "Documents").toString() : "";
                case "is":
                    return ((Class<?>) args[0]).isInstance(proxy);
                case "queryInterface":
                    return ((Class<?>) args[0]).isInstance(proxy) ? proxy : null;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "WshShell";
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }
}
