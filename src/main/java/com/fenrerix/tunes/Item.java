package com.fenrerix.tunes;

/**
 * An object of the music library, such as a track, a playlist or a source.
 */
public interface Item {

    /**
     * Returns this item as an object of another interface that it can be seen as.
     *
     * @param klass the interface
     * @param <T>   its type
     * @return this item as that interface
     * @throws ClassCastException if it cannot be seen as that interface
     */
    <T> T cast(Class<T> klass);

    String getName();

    void setName(String name);

    /**
     * Returns the persistent id.
     *
     * @return persistent id, or null if the item has none
     */
    Long getId();
}
