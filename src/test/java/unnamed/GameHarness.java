package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, and presses keys on its canvas
 * the way the host's window does. One launch per test class (surefire forks a JVM per class).
 */
final class GameHarness {

    /**
     * Raw key codes the canvas receives for the arrows, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    private GameHarness() {
    }

    static void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", "src/main/jad/game.jad", "engine.GameMIDlet"});
        // The canvas is read only once it is current; until then the display may show another
        // screen or throw, which waitFor counts as not yet.
        waitFor("the game canvas", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Starts the game and waits until the title menu is shown. */
    static void startToTitle() {
        start();
        waitForTitle();
    }

    /** Waits until the title menu is shown and its loading is over. */
    static void waitForTitle() {
        waitFor("the title menu", () -> scene() instanceof MenuScreen
                && !((Boolean) field(canvas, "loading")).booleanValue());
        pause(300);
    }

    static void press(int keyCode) {
        // The key stays down, then up, for 160 ms each, so the game sees one separate press per
        // call.
        canvas.keyPressed(keyCode);
        pause(160);
        canvas.keyReleased(keyCode);
        pause(160);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    static GameEngine engine() {
        return (GameEngine) field(canvas, "game");
    }

    /** The scene SceneManager (layer 0) shows, or null. */
    static Object scene() {
        GameEngine game = engine();
        return game == null ? null : field(field(game, "sceneManager"), "current");
    }

    static Object field(Object target, String name) {
        // getDeclaredField sees only a class's own fields, so the search climbs the superclasses
        // and the first class declaring the name wins.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // No class in the chain declares this name.
        throw new IllegalArgumentException(name);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 50 ms for up to 15 s. A condition that throws, for example on a still-null
     * field, counts as not holding yet.
     */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // state not ready yet
            }
            pause(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
