/*
 * Stand-in for the Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry serves.
 * Only what the program uses: a Canvas shown in full-screen mode, so that the soft keys reach
 * keyPressed with the codes the program expects (-6 left, -7 right).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
