package unnamed;

/**
 * Maps the device's key codes to the game's logical keys and keeps their state.
 * Logical keys: 0 up, 1 right, 2 down, 3 left, 4 confirm, 5 cancel, 6 quick attack, 7 scroll,
 * 8 quick flee. Device keys (as the help text in MenuScreen gives them): arrows or 2/5/4/6 for
 * up/down/left/right, fire, left soft key or 1 confirm, right soft key or 3 cancel, 7 quick
 * attack, 8 scroll, 9 quick flee.
 * A key counts as pressed from its press until its release or until consume()/reset(). A press
 * shorter than MIN_HOLD stays pressed that long, so every reader of a frame sees a short tap.
 */
public final class KeyInput {

    private static final long MIN_HOLD = 80L;

    private static int pressed;
    private static int tapped;
    private static long[] downAt = new long[9];
    private static byte held = -1;

    private KeyInput() {
    }

    /** The logical key for a device key code, -1 for none. */
    private static int map(int keyCode) {
        switch (keyCode) {
            // Digit keys arrive as their character codes: 49 is '1' through 57 is '9'.
            case -1: case 50: return 0;
            case -4: case 54: return 1;
            case -2: case 53: return 2;
            case -3: case 52: return 3;
            case -5: case -6: case 49: return 4;
            case -7: case 51: return 5;
            case 55: return 6;
            case 56: return 7;
            case 57: return 8;
            default: return -1;
        }
    }

    /** Called from the canvas on a key press (down true) or release (down false). */
    public static synchronized void onKey(boolean down, int keyCode) {
        int k = map(keyCode);
        if (k < 0) {
            return;
        }
        // One bit per logical key, nine bits in all.
        int bit = 1 << k;
        if (down) {
            pressed |= bit;
            // A fresh press clears a pending tap, so the earlier tap's expiry cannot end this
            // press.
            tapped &= ~bit;
            downAt[k] = System.currentTimeMillis();
            // The latest press becomes the held key, whatever was held before.
            held = (byte) k;
        } else if (System.currentTimeMillis() - downAt[k] < MIN_HOLD) {
            tapped |= bit;
        } else {
            release(k);
        }
    }

    /** True while logical key k is pressed. */
    public static synchronized boolean isPressed(int k) {
        expire();
        return (pressed & (1 << k)) != 0;
    }

    /** The logical key held down (the latest pressed), -1 for none. */
    public static synchronized byte pressedKey() {
        expire();
        // The bit is checked as well, so a held key that was consumed reads as none.
        if (held < 0 || (pressed & (1 << held)) == 0) {
            return -1;
        }
        return held;
    }

    /** Releases the short taps whose MIN_HOLD has passed. */
    private static void expire() {
        // Stops early once no taps are pending.
        for (int k = 0; tapped != 0 && k < 9; k++) {
            if ((tapped & (1 << k)) != 0 && System.currentTimeMillis() - downAt[k] >= MIN_HOLD) {
                release(k);
            }
        }
    }

    private static void release(int k) {
        pressed &= ~(1 << k);
        tapped &= ~(1 << k);
        if (held == k) {
            // Falls back to the lowest-numbered key still pressed, not the previous one.
            held = anyPressed();
        }
    }

    /** A key still pressed (after the held one is released), -1 for none. */
    private static byte anyPressed() {
        for (byte k = 0; k < 9; k++) {
            if ((pressed & (1 << k)) != 0) {
                return k;
            }
        }
        return -1;
    }

    /** Forgets the press just handled: every key reads as released until pressed again. */
    public static synchronized void consume() {
        // Keys still physically down read as released as well; their later release events change
        // nothing.
        pressed = 0;
        tapped = 0;
        held = -1;
    }

    /** Clears all key state. */
    public static synchronized void reset() {
        consume();
    }
}
