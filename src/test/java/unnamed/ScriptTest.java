/*
 * Exercises event scripts: one talk with a choice through the running game, then direct checks of
 * the condition evaluator, nested if/end, the order of queued scripts, one-shot and switch events,
 * and muting. One new story is started for the class and the tests run in name order. The hero's
 * tile after a, which is 5,4, is what the x[0] and y[0] operands in b read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.DOWN;
import static unnamed.GameHarness.LEFT;
import static unnamed.GameHarness.UP;
import static unnamed.WorldSteps.bump;
import static unnamed.WorldSteps.game;
import static unnamed.WorldSteps.push;
import static unnamed.WorldSteps.run;
import static unnamed.WorldSteps.step;
import static unnamed.WorldSteps.talk;
import static unnamed.WorldSteps.wallAt;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Event scripts: a talk with a choice through the running MIDlet, then the script rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

    @BeforeClass
    public static void launch() {
        WorldSteps.newStory();
        // The opening line is confirmed here so that every test starts with no dialog showing.
        WorldSteps.expectSay("该出发了。");
    }

    @Test
    public void a_theChiefsChoiceAndTheKeyPickTheirBranches() {
        // Six steps take the hero from 5,10 to 5,4, beside the chief; talk(1) answers his question
        // with option 1, which menuIndex keeps, and only that option's branch lines appear.
        WorldSteps.steps(UP, 6);
        bump(LEFT);
        Vector lines = talk(1);
        assertEquals(1, game().menuIndex);
        assertTrue(lines.contains("(村长：)那就去南边的洞窟看看吧。"));
        assertTrue(lines.contains("(村长：)那把钥匙要收好。"));
        assertFalse(lines.contains("(村长：)很久以前，这里是一片森林。"));
    }

    @Test
    public void b_conditionOperandsAndPrecedence() {
        GameEngine game = game();
        // Money, choice, random and result are set to fixed values so that each operand has a
        // known outcome.
        ExpressionEvaluator e = new ExpressionEvaluator(game);
        game.money = 250;
        game.menuIndex = 2;
        game.randomValue = 1;
        game.battleResult = 0;
        // operands: flags (0 is on after the new story, 13 untouched), items, numbers, hero tile 5,4
        assertTrue(e.evaluate("event[0]"));
        assertFalse(e.evaluate("event[13]"));
        assertTrue(e.evaluate("item[1,3]"));
        assertFalse(e.evaluate("item[1,4]"));
        assertFalse(e.evaluate("item[3,1]"));
        assertTrue(e.evaluate("choice=2"));
        assertFalse(e.evaluate("choice=1"));
        assertTrue(e.evaluate("random=1"));
        assertTrue(e.evaluate("result=0"));
        assertTrue(e.evaluate("money>249"));
        assertFalse(e.evaluate("money<250"));
        assertTrue(e.evaluate("x[0]=5"));
        assertTrue(e.evaluate("y[0]=4"));
        assertFalse(e.evaluate("x[0]<5"));
        assertTrue(e.evaluate("1"));
        assertFalse(e.evaluate("0"));
        // '!' takes one operand; '<' '>' bind before '&' '|'; brackets group
        assertTrue(e.evaluate("!event[13]"));
        // "!event[0]|event[0]" is (false)|true, so true, while the bracketed form negates the
        // whole group.
        assertTrue(e.evaluate("!event[0]|event[0]"));
        assertFalse(e.evaluate("!(event[0]|event[0])"));
        assertTrue(e.evaluate("!event[13]&event[0]"));
        // With money 250, >100 is true and <200 is false, so the & is false.
        assertFalse(e.evaluate("money>100&money<200"));
        assertTrue(e.evaluate("money<100|money>200"));
        assertTrue(e.evaluate("x[0]>4&x[0]<6&y[0]>3"));
        assertTrue(e.evaluate("(choice=2)&(money>100)"));
        assertFalse(e.evaluate("(choice=2)&!(money>100)"));
    }

    @Test
    public void c_nestedIfSkipsToItsOwnEnd() {
        // The first if fails, so it skips to its own end past the inner if and end. Under the
        // second if, event[13] skips C and event[0] says D, then E and F follow.
        push(false, "if event[13]", "if event[0]", "say 0 A", "end", "say 0 B", "end",
                "if !event[13]", "if event[13]", "say 0 C", "end", "if event[0]", "say 0 D", "end", "say 0 E", "end",
                "say 0 F");
        Vector lines = talk(0);
        assertEquals("[(勇者：)D, (勇者：)E, (勇者：)F]", lines.toString());
    }

    @Test
    public void d_unshiftPutsTheNewScriptBeforeWhatIsPending() {
        push(false, "say 0 A", "say 0 B");
        GameHarness.waitFor("the first line", WorldSteps::dialogShowing);
        // B is pending while A is shown
        push(false, "say 0 C");
        // push(false) adds behind B, which is pending; push(true) puts D and E ahead of it, giving
        // A D E B C.
        push(true, "say 0 D", "say 0 E");
        Vector lines = talk(0);
        assertEquals("[(勇者：)A, (勇者：)D, (勇者：)E, (勇者：)B, (勇者：)C]", lines.toString());
    }

    @Test
    public void e_aOneShotEventRunsOnceAndASwitchAlternates() {
        // the marked tile at 5,12 runs event 16 (once): a line and 50 coins
        run("msprite 0 5 11 2");
        int money = game().money;
        bump(DOWN);
        Vector lines = talk(0);
        assertEquals("(勇者：)地上好像有什么东西……", lines.elementAt(0));
        assertEquals(money + 50, game().money);
        assertTrue(DataStore.isFlagSet(16));
        // Flag 16 stays set, and walking away and back onto 5,11 neither shows the line nor pays
        // again.
        step(UP);
        step(DOWN);
        assertFalse(WorldSteps.dialogShowing());
        assertEquals(money + 50, game().money);

        // the lever (event 15, a switch) opens the gate at 14,9, shuts it, opens it again
        step(LEFT);
        assertEquals(7, wallAt(14, 9));
        // Each bump flips the lever: the gate's wall value alternates between 0 and 7, and flag 15
        // is on exactly when the gate is open.
        String[] said = {"闸门打开了", "闸门关上了", "闸门打开了"};
        int[] gate = {0, 7, 0};
        for (int i = 0; i < 3; i++) {
            bump(LEFT);
            assertEquals(said[i], talk(0).elementAt(0));
            assertEquals(gate[i], wallAt(14, 9));
            assertEquals(gate[i] == 0, DataStore.isFlagSet(15));
        }
        // behind the open gate (event 17): a notice, then "backward" walks the hero back out
        run("msprite 0 13 9 1");
        bump(GameHarness.RIGHT);
        assertEquals("闸门后面什么也没有", talk(0).elementAt(0));
        WorldSteps.waitIdle();
        WorldSteps.assertAt(WorldSteps.hero(), 13, 9);
        assertEquals(3, WorldSteps.hero().facing);
    }

    @Test
    public void f_unmutingStartsTheTrackAskedForWhileMuted() {
        // While muted, psound records the track name but creates no player; csound 66 then creates
        // the player for that track.
        run("csound 0", "psound 5.mid -1");
        assertEquals("5.mid", MusicPlayer.getInstance().currentTrack);
        assertEquals(null, GameHarness.field(MusicPlayer.getInstance(), "player"));
        run("csound 66");
        assertTrue(GameHarness.field(MusicPlayer.getInstance(), "player") != null);
    }
}
