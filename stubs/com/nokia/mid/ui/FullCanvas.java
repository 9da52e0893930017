/*
 * Stand-in for the Nokia UI API's full-screen canvas, which no registry serves: written from its
 * one caller, FeverCanvas, which extends it and paints the whole screen itself.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
