/*
 * Stand-in for Nokia's UI API class of this name, which no registry serves. Written from this
 * game's calls alone: a Canvas that takes the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
