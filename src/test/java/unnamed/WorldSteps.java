package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

/** Steps for the world tests: start a new story, walk, talk, run script lines. */
final class WorldSteps {

    private WorldSteps() {
    }

    static GameEngine game() {
        return GameHarness.engine();
    }

    static WorldScene world() {
        return game().world;
    }

    /**
     * Actor 0 is the hero.
     */
    static Actor actor(int n) {
        return world().actorAt(n);
    }

    static Actor hero() {
        return actor(0);
    }

    /** From the title menu: "新的故事", up to the first line of the story on screen. */
    static void newStory() {
        GameHarness.startToTitle();
        // the title takes keys once switchLayer has ended (it resets the keys, then stops loading)
        GameHarness.waitFor("the title to take keys", () -> !((Boolean) GameHarness.field(GameHarness.canvas, "loading")).booleanValue());
        GameHarness.press(GameHarness.FIRE);
        // The story counts as started only when a dialog shows and the world is active.
        GameHarness.waitFor("the first line of the story", () -> dialogShowing() && world().active);
    }

    static boolean dialogShowing() {
        return ((Boolean) GameHarness.field(game().textOverlay, "active")).booleanValue();
    }

    /** The text the dialog shows, or null when none is open. */
    static String dialogText() {
        return dialogShowing() ? (String) GameHarness.field(game().textOverlay, "text") : null;
    }

    static int pendingCommands() {
        return ((Record) GameHarness.field(game(), "scriptStack")).size;
    }

    /**
     * Scripts are done only with an empty stack, no blackout and no delay left.
     */
    private static boolean scriptsDone() {
        return pendingCommands() == 0 && game().blackoutDepth == 0 && game().delayTicks == 0;
    }

    /**
     * Reads every line the running scripts show, from the first one on screen to the end: a
     * speech is closed with fire, a choice gets right pressed "choice" times first, a notice
     * closes by itself.
     */
    static Vector talk(int choice) {
        Vector lines = new Vector();
        // At least one line is expected before the loop starts.
        GameHarness.waitFor("a line", WorldSteps::dialogShowing);
        while (true) {
            GameHarness.waitFor("a line or the end of the script", () -> dialogShowing() || scriptsDone());
            if (!dialogShowing()) {
                return lines;
            }
            Object dialog = game().textOverlay;
            String text = dialogText();
            // The page is kept so that a next page of the same text counts as a new line in the
            // wait below.
            int page = ((Integer) GameHarness.field(dialog, "cursor")).intValue();
            lines.addElement(text);
            // A dialog in text mode gets no key here; the wait below only watches for it to
            // change.
            if (!((Boolean) GameHarness.field(dialog, "textMode")).booleanValue()) {
                // keys count once the text is all shown
                GameHarness.waitFor("the text to be shown", () -> !((Boolean) GameHarness.field(dialog, "revealing")).booleanValue());
                if (GameHarness.field(dialog, "options") != null) {
                    // Each right press moves one option on; a choice of 0 keeps the first.
                    GameHarness.press(GameHarness.RIGHT, choice);
                }
                GameHarness.press(GameHarness.FIRE);
            }
            // The line is gone when the dialog closes, its text changes or it turns a page.
            GameHarness.waitFor("the line to go", () -> !dialogShowing() || !text.equals(dialogText())
                    || page != ((Integer) GameHarness.field(dialog, "cursor")).intValue());
        }
    }

    /** The one line the running scripts show next, closed with fire. */
    static void expectSay(String line) {
        Vector lines = talk(0);
        assertEquals(1, lines.size());
        String text = (String) lines.elementAt(0);
        // Only the tail is compared: text "Ann: hello" and line "hello" compare the last 5
        // characters; a line longer than the text is compared with the whole text.
        assertEquals(line, text.substring(text.length() - Math.min(text.length(), line.length())));
    }

    /** Nothing queued, no dialog or blackout, and the hero stands: twice, a tick apart. */
    static void waitIdle() {
        // The check runs twice, 90 ms apart, so a moment of calm between two script steps is not
        // taken as idle.
        for (int i = 0; i < 2; i++) {
            GameHarness.waitFor("the world to settle", () -> scriptsDone() && !hero().moving && hero().stepsLeft <= 0);
            GameHarness.pause(90);
        }
    }

    /** Presses a direction until the hero sets off or bumps, without waiting for what follows. */
    static void bump(int keyCode) {
        // Waiting first means the press starts a new step instead of landing during a running one.
        waitIdle();
        GameHarness.canvas.keyPressed(keyCode);
        GameHarness.waitFor("the hero to set off", () -> hero().moving);
        // The key is released as soon as the hero moves, so one press gives one step.
        GameHarness.canvas.keyReleased(keyCode);
    }

    /** One press of a direction key: held until the hero sets off (or bumps), then released. */
    static void step(int keyCode) {
        bump(keyCode);
        waitIdle();
    }

    static void steps(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            step(keyCode);
        }
    }

    /** Queues script lines (words split on blanks) as the game's own queue holds them. */
    static void push(boolean unshift, String... lines) {
        Object[] script = new Object[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Each line becomes its words: "a 1 2" gives {"a", "1", "2"}.
            script[i] = lines[i].split(" ");
        }
        game().pushScript(script, unshift);
    }

    /** Runs script lines that open no dialog and waits until they are done. */
    static void run(String... lines) {
        push(false, lines);
        waitIdle();
    }

    static void assertAt(Actor actor, int x, int y) {
        assertEquals("tile of " + actor.name, x + "," + y, actor.tileX + "," + actor.tileY);
    }

    static int wallAt(int x, int y) {
        Actor h = hero();
        // The collision map is row by row: x 3, y 2 on a map 10 wide is index 23.
        return h.collisionMap[y * h.mapWidth + x];
    }
}
