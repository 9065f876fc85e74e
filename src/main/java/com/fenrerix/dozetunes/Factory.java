package com.fenrerix.dozetunes;

import com.fenrerix.tunes.BrowserWindow;
import com.fenrerix.tunes.FileTrack;
import com.fenrerix.tunes.Item;
import com.fenrerix.tunes.LibraryPlaylist;
import com.fenrerix.tunes.Playlist;
import com.fenrerix.tunes.Source;
import com.fenrerix.tunes.Track;

import com4j.Com4jObject;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Instantiates interfaces as proper classes.
 */
public class Factory {

    /**
     * Maps interface class to implementation class.
     */
    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new HashMap<Class<?>, Class<?>>();

    static {
        // Registering in the static initializer makes these mappings present before any
        // createInstance call. A later register for the same interface replaces its entry.
        register(BrowserWindow.class, BrowserWindowImpl.class);
        register(FileTrack.class, FileTrackImpl.class);
        register(Item.class, ItemImpl.class);
        register(LibraryPlaylist.class, LibraryPlaylistImpl.class);
        register(Playlist.class, PlaylistImpl.class);
        register(Source.class, SourceImpl.class);
        register(Track.class, TrackImpl.class);
    }

    /**
     * Add a mapping between interface class and implementation class.
     *
     * @param interfaceClass       interface class
     * @param implementationClass implementation class
     */
    public static synchronized void register(final Class<?> interfaceClass, final Class<?> implementationClass) {
        IMPLEMENTATIONS.put(interfaceClass, implementationClass);
    }

    /**
     * Returns the implementation for a given interface.
     *
     * @param interfaceClass interfaceClass
     * @param <T>       interface type
     * @return implementation class
     */
    public static synchronized <T> Class<T> getImplementationClass(final Class<T> interfaceClass) {
        //noinspection unchecked
        return (Class<T>) IMPLEMENTATIONS.get(interfaceClass);
    }

    /**
     * Creates an instance of the implementation registered for the given interface,
     * wrapping the given com4j object.
     *
     * @param interfaceClass interfaceClass
     * @param com4jObject an object implementing or at least wrapping an interface from com4j
     * @param <T>       interface type
     * @return converted object
     * @throws ClassNotFoundException if no implementation is registered for the interface
     */
    public static <T> T createInstance(final Class<T> interfaceClass, final Com4jObject com4jObject) throws ClassNotFoundException {
        // The lookup holds the class lock. Construction below runs outside it.
        final Class<T> implementationClass = getImplementationClass(interfaceClass);
        // A missing mapping gives ClassNotFoundException. Construction failures give
        // ClassCastException instead.
        if (implementationClass == null) throw new ClassNotFoundException(interfaceClass.getName());
        try {
            // The com4j object is queried for the first parameter type of the first public
            // constructor and passed as the only argument. That constructor must therefore take
            // exactly one parameter.
            final Constructor<?> constructor = implementationClass.getConstructors()[0];
            return (T) constructor.newInstance(com4jObject.queryInterface((Class) constructor.getParameterTypes()[0]));
        } catch (final Exception e) {
            final ClassCastException cce = new ClassCastException("Cannot cast " + com4jObject.getClass().getName() + " to " + implementationClass.getName());
            cce.initCause(e);
            throw cce;
        }
    }

}
