/*
 * The first startApp builds the canvas, shows it and runs it on a new thread; an exception there
 * ends the MIDlet.
 */
package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    public void startApp() {
        // Later startApp calls, such as after a pause, find the canvas already set and skip setup.
        if (canvas == null) {
            try {
                canvas = new GameCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
                new Thread(canvas).start();
            } catch (Exception e) {
                notifyDestroyed();
            }
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
