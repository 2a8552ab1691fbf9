/*
 * Keeps one static GameCanvas: startApp builds it on first start and shows it unless it is already
 * current, pauseApp forwards hideNotify, and destroyApp clears the display, ends the MIDlet and
 * drops the canvas.
 */
package controller;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {

    public static GameCanvas canvas = null;

    public GameMIDlet() {
    }

    public void startApp() {
        if (canvas == null)
            canvas = new GameCanvas(this);
        else if (Display.getDisplay(this).getCurrent() == canvas)
            return;
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
        if (canvas != null)
            canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
        canvas = null;
    }
}
