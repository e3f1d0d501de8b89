package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's Nokia UI classes (com.nokia.mid.ui), which MicroEmulator does not
 * have: a Canvas that covers the whole screen, so the soft keys reach keyPressed as raw key codes
 * (-6 left, -7 right) instead of being taken for commands. The game uses nothing else of it.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
