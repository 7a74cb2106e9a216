/*
 * Drives one new story through the running MIDlet and checks the village world: the opening party
 * and state, tile walking with the camera, walls and figures that block, a chest that opens once,
 * corner slides and double-tap walking, box pushes, wandering and path-following actors, and the
 * door to the cave and back. The story is started once for the class and the tests run in name
 * order, so each test starts where the one before left the hero, the flags and the actors. Script
 * commands sent through run place the hero and other actors directly, instead of walking them
 * there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.RIGHT;
import static unnamed.GameHarness.UP;
import static unnamed.WorldSteps.actor;
import static unnamed.WorldSteps.assertAt;
import static unnamed.WorldSteps.bump;
import static unnamed.WorldSteps.game;
import static unnamed.WorldSteps.hero;
import static unnamed.WorldSteps.run;
import static unnamed.WorldSteps.step;
import static unnamed.WorldSteps.waitIdle;
import static unnamed.WorldSteps.wallAt;
import static unnamed.WorldSteps.world;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New story and world, through the running MIDlet (one story, the methods in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewStoryAndWorldTest {

    @BeforeClass
    public static void launch() {
        WorldSteps.newStory();
    }

    /** Camera top for the hero: centred on him, kept inside the 16x16 village (256 px, view 220). */
    private static int cameraTop() {
        // Clamps the hero-centred top to 0..36 (256 - 220). At tile 9 (pixelY 144), 144 + 12 - 110
        // = 46 is cut to 36; at tile 4 (pixelY 64), the result -34 is raised to 0.
        return Math.max(0, Math.min(256 - 220, hero().pixelY + 12 - 110));
    }

    @Test
    public void a_newStoryJoinsThePartyAndOpensTheVillage() {
        GameEngine game = game();
        // activeLayer is read by reflection; 4 is the layer the other tests wait on as the world.
        assertEquals(4, ((Integer) GameHarness.field(game, "activeLayer")).intValue());
        assertTrue(world().active);
        assertEquals(0, world().sceneNumber);
        assertEquals(2, game.activePlayers.size());
        assertEquals(1, ((Fighter) game.activePlayers.elementAt(0)).unitType);
        assertEquals(3, ((Fighter) game.activePlayers.elementAt(1)).unitType);
        assertEquals(300, game.money);
        assertTrue(DataStore.hasItemCount(1, 3));
        assertTrue(DataStore.hasItemCount(200, 1));
        assertEquals("sprite_0", game.playerSprite);
        assertEquals("sprite_0", hero().spriteId);
        assertNotNull(DataStore.getResource("sprite_0"));
        assertAt(hero(), 5, 10);
        assertEquals(2, hero().facing);
        assertEquals("5.mid", MusicPlayer.getInstance().currentTrack);
        assertEquals(12, countActors());
        // dialogText includes the speaker prefix, while expectSay takes the bare line.
        assertEquals("(勇者：)该出发了。", WorldSteps.dialogText());
        WorldSteps.expectSay("该出发了。");
    }

    /**
     * Probes actor slots from 0 upward until actor(i) throws ArrayIndexOutOfBoundsException, which
     * is the loop's only exit; null slots, such as a removed chest, are scanned but not counted.
     */
    private static int countActors() {
        int n = 0;
        for (int i = 0; ; i++) {
            try {
                if (actor(i) != null) {
                    n++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                return n;
            }
        }
    }

    @Test
    public void b_heroWalksTileByTileAndTheChiefTurnsToHimWhenBumped() {
        // Six steps from row 10 up to row 4; each step moves exactly one tile (16 px), and the
        // camera must match cameraTop after every step.
        for (int y = 9; y >= 4; y--) {
            step(UP);
            assertAt(hero(), 5, y);
            assertEquals(y * 16, hero().pixelY);
            assertEquals(cameraTop(), world().cameraY);
        }
        // At row 4 the centred top is negative, so the clamp holds the camera at 0.
        assertEquals(0, world().cameraY);
        // The chief, actor 1, is taken before the bump; he stands at 4,4, just left of the hero.
        Actor chief = actor(1);
        bump(LEFT);
        GameHarness.waitFor("the chief to speak", WorldSteps::dialogShowing);
        assertAt(hero(), 5, 4);
        // The facing codes seen in these tests are 0 up, 1 right, 2 down and 3 left: the hero
        // turns left, and the chief turns right to face him.
        assertEquals(3, hero().facing);
        assertEquals(1, chief.facing);
        Vector lines = WorldSteps.talk(0);
        assertTrue(((String) lines.elementAt(0)).startsWith("(村长："));
        GameHarness.waitFor("the chief to face down again", () -> chief.facing == 2);
        assertAt(chief, 4, 4);
    }

    @Test
    public void c_wallsAndFiguresBlockAndASpentChestLeavesOthersAnswering() {
        // The fourth msprite argument is the facing; the hero's wall mark moves from 5,4 to 1,1
        // with him.
        run("msprite 0 1 1 0");
        assertEquals(0, wallAt(5, 4));
        assertEquals(10, wallAt(1, 1));
        // Up and left from 1,1 are blocked, so the hero stays put; right is free, and the mark 10
        // moves to 2,1.
        step(UP);
        assertAt(hero(), 1, 1);
        step(LEFT);
        assertAt(hero(), 1, 1);
        step(RIGHT);
        assertAt(hero(), 2, 1);
        assertEquals(0, wallAt(1, 1));
        assertEquals(10, wallAt(2, 1));

        // the closed chest (figure 4) at 12,3: a bump opens it once; the open chest is figure 12.
        // The chief stands beside, so that no script runs between the bumps below.
        run("msprite 1 11 2 2", "msprite 0 12 2 2");
        int herbs = DataStore.getItem(3).count;
        bump(DOWN);
        assertEquals("得到复活草", WorldSteps.talk(0).elementAt(0));
        // Opening swaps actor 4 for actor 12 on the same tile, and the tile's wall value becomes
        // 22.
        assertNull(actor(4));
        assertAt(actor(12), 12, 3);
        assertEquals(22, wallAt(12, 3));
        assertEquals(herbs + 1, DataStore.getItem(3).count);
        // The open chest still blocks, and a second bump gives no dialog and no herb.
        step(DOWN);
        assertAt(hero(), 12, 2);
        assertFalse(WorldSteps.dialogShowing());
        assertEquals(herbs + 1, DataStore.getItem(3).count);
        // the chief still answers a bump after that
        bump(LEFT);
        GameHarness.waitFor("the chief to speak", WorldSteps::dialogShowing);
        WorldSteps.talk(0);
    }

    @Test
    public void d_heroSlidesRoundACornerAndADoubleTapWalksOn() {
        // up at 13,7 meets the pond at 13,6: the hero steps right to 14,7, then on up
        run("msprite 0 13 7 0");
        step(UP);
        assertAt(hero(), 14, 6);
        assertEquals(0, hero().facing);

        // The hero goes to 2,1 facing right, for a run along row 1.
        run("msprite 0 2 1 1");
        doubleTap(RIGHT);
        GameHarness.waitFor("the hero to walk on", () -> hero().tileX >= 5);
        int x = hero().tileX;
        // the opposite key, held until the hero stops
        GameHarness.canvas.keyPressed(LEFT);
        GameHarness.waitFor("the hero to stop", () -> !hero().keepWalking);
        GameHarness.canvas.keyReleased(LEFT);
        waitIdle();
        // The step already under way may finish, so the stop is allowed on the tile reached or one
        // tile further; he still faces right.
        assertTrue("stopped at " + hero().tileX + " from " + x, hero().tileX >= x && hero().tileX <= x + 1);
        assertEquals(1, hero().tileY);
        assertEquals(1, hero().facing);
        assertFalse(hero().keepWalking);

        doubleTap(RIGHT);
        waitIdle();
        // Without further keys he walks on until he is stopped at 14,1, and keepWalking clears by
        // itself.
        assertAt(hero(), 14, 1);
        assertFalse(hero().keepWalking);
    }

    /** A direction, released, and pressed again while the first step is still under way. */
    private static void doubleTap(int keyCode) {
        // The second press is made only once the mover's turnArmed is true; the helper returns
        // only when keepWalking is set, so callers start with the hero already walking on.
        bump(keyCode);
        GameHarness.waitFor("the release to be seen", () -> ((Boolean) GameHarness.field(hero().mover, "turnArmed")).booleanValue());
        GameHarness.canvas.keyPressed(keyCode);
        GameHarness.canvas.keyReleased(keyCode);
        GameHarness.waitFor("the hero to keep walking", () -> hero().keepWalking);
    }

    @Test
    public void e_pushMovesTheBoxOneTileWhenTheTileBeyondIsFree() {
        // The box is actor 5, at 8,8; the hero at 7,8 faces it.
        Actor box = actor(5);
        run("msprite 0 7 8 1");
        push(RIGHT);
        assertAt(box, 9, 8);
        assertAt(hero(), 7, 8);
        // The box's wall mark 15 moves with it, while the hero stays at 7,8 until he steps into
        // the freed tile.
        assertEquals(0, wallAt(8, 8));
        assertEquals(15, wallAt(9, 8));
        step(RIGHT);
        assertAt(hero(), 8, 8);

        // From 12,8 a push right leaves the box at 13,8, and from above, a push down moves it to
        // 13,9.
        run("msprite 5 13 8 2", "msprite 0 12 8 1");
        push(RIGHT);
        assertAt(box, 13, 8);
        run("msprite 0 13 7 2");
        push(DOWN);
        assertAt(box, 13, 9);
        assertAt(hero(), 13, 7);
    }

    /** Bumps the box; its event (a switch) flips once the script ran. */
    private static void push(int keyCode) {
        // Flag 14 changes each time the box's script runs, so waiting for a change works even when
        // the box cannot move, as in the push right from 12,8.
        boolean state = DataStore.isFlagSet(14);
        bump(keyCode);
        GameHarness.waitFor("the push", () -> DataStore.isFlagSet(14) != state);
        waitIdle();
    }

    @Test
    public void f_villagerWandersNearHomeAndTheGuardWalksHisPath() {
        // The villager, actor 2, is sampled every 50 ms for up to 12 s; he must stay within 2
        // tiles of 10,5 and reach 3 distinct tiles.
        Actor villager = actor(2);
        assertFalse(world().stopped);
        Vector seen = new Vector();
        long end = System.currentTimeMillis() + 12000;
        while (seen.size() < 3 && System.currentTimeMillis() < end) {
            String at = villager.tileX + "," + villager.tileY;
            assertTrue("villager at " + at, Math.abs(villager.tileX - 10) <= 2 && Math.abs(villager.tileY - 5) <= 2);
            if (!seen.contains(at)) {
                seen.addElement(at);
            }
            GameHarness.pause(50);
        }
        assertEquals(3, seen.size());

        Actor guard = actor(3);
        // An empty record, no movement and no steps left together mark the guard as idle.
        GameHarness.waitFor("the guard's first round", () -> guard.record.size == 0 && !guard.moving && guard.stepsLeft <= 0);
        assertAt(guard, 7, 12);
        // The guard is given a path and reaches 9,12, with his wall mark 13 moving along, then
        // returns to 7,12 facing left.
        run("cserial 5 1,2/4,1/3,2", "sserial 3 5");
        GameHarness.waitFor("the guard at 9,12", () -> guard.tileX == 9);
        assertEquals(0, wallAt(7, 12));
        assertEquals(13, wallAt(9, 12));
        GameHarness.waitFor("the guard back", () -> guard.record.size == 0 && !guard.moving && guard.stepsLeft <= 0);
        assertAt(guard, 7, 12);
        assertEquals(3, guard.facing);
        assertEquals(0, wallAt(9, 12));
    }

    @Test
    public void g_theDoorsLeadToTheCaveAndBack() {
        // The hero goes to 8,14 facing down, in front of the door.
        run("msprite 0 8 14 2");
        step(DOWN);
        assertEquals(1, world().sceneNumber);
        assertAt(hero(), 5, 2);
        assertEquals(2, hero().facing);
        assertEquals(hero(), world().followed);
        // The cave forbids saving, and PartyMenuTest expects the "此场景不能" notice there.
        assertFalse(world().canSave);
        assertEquals("6.mid", MusicPlayer.getInstance().currentTrack);
        step(UP);
        assertEquals(0, world().sceneNumber);
        assertAt(hero(), 8, 14);
        assertEquals(0, hero().facing);
        assertEquals("5.mid", MusicPlayer.getInstance().currentTrack);
        // the entry script draws the chest open now (frame 1 of the objects)
        assertEquals(2, actor(4).frameDelay);
        // Coming back leaves the count at 12, with the chest still in its opened state.
        assertEquals(12, countActors());
    }
}
