package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Helpers for the battle, menu, shop and continue tests: drive the running game. */
final class Play {

    private Play() {
    }

    static GameEngine game() {
        return GameHarness.engine();
    }

    static Object get(Object target, String name) {
        return GameHarness.field(target, name);
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        // getDeclaredField sees only a class's own fields, so the superclasses are searched in
        // turn.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object call(Object target, String name, Class[] types, Object[] args) throws Exception {
        // Looks only at methods declared on the runtime class itself, not inherited ones.
        Method m = target.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static boolean layerActive(int layer) {
        // Layers used by the tests: 1 party menu, 2 shop, 4 world.
        return ((GameScene[]) get(game(), "layers"))[layer].active;
    }

    static int queued() {
        return ((Record) get(game(), "scriptStack")).size;
    }

    static boolean dialogOpen() {
        return !game().textOverlay.isDismissed();
    }

    static String dialogText() {
        return (String) get(game().textOverlay, "text");
    }

    /** A dialog that waits for confirm (a notice closes by itself). */
    static boolean dialogWaits() {
        return dialogOpen() && !((Boolean) get(game().textOverlay, "textMode")).booleanValue();
    }

    /** Queues one script command, as an event script would run it. */
    static void run(String... command) {
        game().pushScript(command, false);
    }

    /** Presses confirm through dialogs until the world layer is shown with nothing queued. */
    static void settleInWorld() {
        // Gives up after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (dialogWaits()) {
                GameHarness.press(GameHarness.FIRE);
            } else if (layerActive(4) && queued() == 0 && game().blackoutDepth == 0) {
                GameHarness.pause(150);
                if (!dialogOpen() && queued() == 0) {
                    return;
                }
            } else {
                GameHarness.pause(50);
            }
        }
        throw new AssertionError("the world did not settle");
    }

    /**
     * Presses key until condition holds: a press made while a layer is still switching in is
     * dropped (switchLayer resets the keys), so it is pressed again.
     */
    static void pressUntil(int key, String what, GameHarness.Condition condition) {
        // Up to five presses, each followed by 1.5 seconds of waiting.
        for (int i = 0; i < 5; i++) {
            GameHarness.press(key);
            long end = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < end) {
                if (condition.holds()) {
                    return;
                }
                GameHarness.pause(50);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Title menu, "新的故事", then the opening script has run and the world is shown. */
    static void newGame() {
        GameHarness.startToTitle();
        pressUntil(GameHarness.FIRE, "the world", () -> layerActive(4));
        settleInWorld();
    }

    static Fighter member(int unit) {
        for (int i = 0; i < game().activePlayers.size(); i++) {
            Fighter f = (Fighter) game().activePlayers.elementAt(i);
            if (f.unitType == unit) {
                return f;
            }
        }
        return null;
    }

    static int count(int itemId) {
        // Reads the count only when at least one is held, so an item not held counts 0.
        return DataStore.hasItemCount(itemId, 1) ? DataStore.getItem(itemId).count : 0;
    }

    /** Index of item id in a list of ItemRef (-1 none). */
    static int indexOf(java.util.Vector list, int id) {
        for (int i = 0; i < list.size(); i++) {
            Object o = list.elementAt(i);
            // Entries that aren't ItemRef never match.
            if (o instanceof ItemRef && ((ItemRef) o).id == id) {
                return i;
            }
        }
        return -1;
    }

    static int indexOf(short[] values, int v) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** Moves the cursor of the list shown at the top level of menu to index. */
    static void pick(NestedListView menu, int index) {
        // Only down is pressed, so an index above the cursor is reached only if the list wraps.
        // Twelve presses bound the search.
        for (int i = 0; i < 12 && menu.getIndexAt(menu.level) != index; i++) {
            GameHarness.press(GameHarness.DOWN);
        }
        if (menu.getIndexAt(menu.level) != index) {
            throw new AssertionError("cursor did not reach " + index);
        }
    }

    static void pickAndConfirm(NestedListView menu, int index) {
        pick(menu, index);
        GameHarness.press(GameHarness.FIRE);
    }
}
