/*
 * Drives the running MIDlet from the title menu to check the sound submenu and exit. The MIDlet is
 * started once for the whole class. Tests run in name order, and b depends on a: a leaves the
 * top-level cursor on index 2, so six presses down in b reach index 8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import engine.GameMIDlet;

/** Sound options and exit, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundAndExitTest {

    @BeforeClass
    public static void launch() {
        GameHarness.startToTitle();
    }

    private static NestedListView menu() {
        return (NestedListView) GameHarness.field(GameHarness.scene(), "menu");
    }

    @Test
    public void a_soundOptionsSetTheVolumeLevel() {
        NestedListView menu = menu();
        // Index 2 of the top menu opens submenu 3, whose cursor starts on the current volume.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, menu.level);
        assertEquals(3, menu.getListAt(1));
        assertEquals(GameCanvas.volume, menu.getIndexAt(1));
        GameHarness.press(GameHarness.UP, 2);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(0, GameCanvas.volume);
        assertEquals(0, menu.level);
        // The player keeps its own private volume, so it is read by reflection to show the new
        // level reached it.
        assertEquals(0, ((Integer) GameHarness.field(MusicPlayer.getInstance(), "volume")).intValue());
        assertEquals("0.mid", MusicPlayer.getInstance().currentTrack);
    }

    @Test
    public void b_exitWritesConfigAndEndsTheMidlet() throws Exception {
        GameHarness.press(GameHarness.DOWN, 6);
        assertEquals(8, menu().getIndexAt(0));
        GameHarness.press(GameHarness.FIRE);
        // Exit ends asynchronously, so the test polls until the current MIDlet is no longer a
        // GameMIDlet.
        GameHarness.waitFor("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        assertFalse(((Boolean) GameHarness.field(GameHarness.canvas, "running")).booleanValue());
        byte[] config = GameUtil.loadStore("config");
        assertNotNull(config);
        // The first byte of the "config" store holds the volume level saved on exit.
        assertEquals(0, config[0]);
        // a new start reads the level back
        GameCanvas.volume = 3;
        Method load = GameCanvas.class.getDeclaredMethod("loadConfig");
        load.setAccessible(true);
        // A null target works because loadConfig is static. Setting volume to 3 first proves that
        // the 0 comes from the store.
        load.invoke(null);
        assertEquals(0, GameCanvas.volume);
    }
}
