package com.fenrerix.dozetunes;

import com.fenrerix.tunes.BrowserWindow;
import com.fenrerix.win.itunes.IITBrowserWindow;

import java.awt.Point;

public class BrowserWindowImpl implements BrowserWindow {
    private final IITBrowserWindow browserWindow;

    public BrowserWindowImpl(final IITBrowserWindow browserWindow) {
        this.browserWindow = browserWindow;
    }

    /**
     * Sets the new position of this window.
     * @param point the target location
     */
    public void setPosition(final Point point) {
        // top takes the y coordinate and left takes the x coordinate.
        browserWindow.top(point.y);
        browserWindow.left(point.x);
    }

    public <T> T cast(final Class<T> klass) {
        try {
            // Any failure, including an interface with no registered implementation, is rethrown
            // as ClassCastException carrying the original cause.
            return Factory.createInstance(klass, browserWindow);
        } catch (final Exception e) {
            final ClassCastException cce = new ClassCastException("Cannot cast " + getClass().getName() + " to " + klass.getName());
            cce.initCause(e);
            throw cce;
        }
    }

    public String getName() {
        return browserWindow.name();
    }

    /**
     * Does nothing, as window names cannot be changed.
     * @param name new name
     */
    public void setName(String name) {
        // windows names are readonly
    }

    public Long getId() {
        // Windows have no persistent id.
        return null;
    }
}
