/*
 * Launches the MIDlet once, checks that the opening scene shows before the title menu, then checks
 * the title menu keys. Tests run in name order, and b relies on a ending with the cursor back at
 * index 0, so seven presses down in b reach index 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start and operation guide, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    /**
     * Set only after the opening scene has been seen, so test a can assert it.
     */
    private static boolean openingShown;

    @BeforeClass
    public static void launch() {
        GameHarness.start();
        GameHarness.waitFor("the opening scene", () -> GameHarness.scene() instanceof StartScene);
        openingShown = true;
        GameHarness.waitForTitle();
    }

    private static NestedListView menu() {
        return (NestedListView) GameHarness.field(GameHarness.scene(), "menu");
    }

    @Test
    public void a_startShowsOpeningThenTitleMenuWhoseCursorMoves() {
        assertTrue(openingShown);
        assertTrue(GameCanvas.ready);
        NestedListView menu = menu();
        assertEquals(0, menu.level);
        assertEquals(0, menu.getIndexAt(0));
        GameHarness.press(GameHarness.DOWN, 2);
        assertEquals(2, menu.getIndexAt(0));
        // The '2' key moves the cursor up one, the same as UP.
        GameHarness.press('2');
        assertEquals(1, menu.getIndexAt(0));
        GameHarness.press(GameHarness.UP);
        assertEquals(0, menu.getIndexAt(0));
    }

    @Test
    public void b_operationGuideScrollsAndCancelReturns() {
        NestedListView menu = menu();
        GameHarness.press(GameHarness.DOWN, 7);
        assertEquals(7, menu.getIndexAt(0));
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, menu.level);
        // Index 7 opens submenu 2, the operation guide, which has a scrollOffset field.
        assertEquals(2, menu.getListAt(1));
        // The key is held for 900 ms so the scene keeps scrolling. A negative offset means the
        // text moved down.
        GameHarness.canvas.keyPressed('5');
        GameHarness.pause(900);
        GameHarness.canvas.keyReleased('5');
        GameHarness.pause(200);
        int scrolled = ((Integer) GameHarness.field(GameHarness.scene(), "scrollOffset")).intValue();
        assertTrue("help text scrolled down: " + scrolled, scrolled < 0);
        GameHarness.press(GameHarness.UP);
        GameHarness.canvas.keyPressed(GameHarness.UP);
        GameHarness.pause(900);
        GameHarness.canvas.keyReleased(GameHarness.UP);
        GameHarness.pause(200);
        assertEquals(0, ((Integer) GameHarness.field(GameHarness.scene(), "scrollOffset")).intValue());
        // The right soft key cancels back to level 0, and the top cursor stays on index 7.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals(0, menu.level);
        assertEquals(7, menu.getIndexAt(0));
    }
}
