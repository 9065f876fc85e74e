package com.fenrerix.tunes;

import java.awt.Point;

/**
 * The player's browser window.
 */
public interface BrowserWindow extends Item {

    void setPosition(Point point);
}
