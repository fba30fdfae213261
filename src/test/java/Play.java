import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

// Test helper: a new game started the way the main menu starts it, and the GameScreen's fields.
final class Play {
    final Emulator e;
    /**
     * Read once at construction. A fresh Play is needed to see a different gameScreen.
     */
    final Object gs;

    /** The game screen of a running game, e.g. after "Загрузить игру". */
    Play(Emulator e) throws Exception {
        this.e = e;
        this.gs = Emulator.read(e.canvas(), "gameScreen");
    }

    /** Sound off, title, main menu, "Новая игра": ScreenManager mode 0, screen 11. */
    static Play newGame(Emulator e) throws Exception {
        // Same steps as MenuTest.toMenu: sound off, title, main menu.
        e.key(-7);
        e.call("setScreen", (byte) 2);
        e.key(53);
        MenuTest.choose(e, "Новая игра");
        assertEquals(11, e.call("getSceneIndex"));
        return new Play(e);
    }

    /** Ends the intro story with 5 and closes the first message box: play (mode 1). */
    Play endIntro() throws Exception {
        // 5 ends the intro and opens a message box (mode 13). That box ignores 5 for its first 10
        // frames, hence the 12 frames before the second 5.
        e.key(53);
        e.frames(12);
        e.key(53);
        e.frames(1);
        assertEquals((byte) 1, mode());
        return this;
    }

    /** Reads a GameScreen field between two frames. */
    Object get(String name) throws Exception {
        // Frames run under the canvas lock, so a read taken here never sees a frame half done.
        synchronized (e.canvas()) {
            return Emulator.read(gs, name);
        }
    }

    int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** Writes a GameScreen field between two frames. */
    void set(String name, Object value) throws Exception {
        Field f = gs.getClass().getDeclaredField(name);
        f.setAccessible(true);
        synchronized (e.canvas()) {
            // Static GameScreen fields are written with a null target.
            f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : gs, value);
        }
    }

    /** The hint bar's text, or with "messageLines" the message box's, one space between words. */
    String text(String lines) throws Exception {
        // Line breaks and padding from wrapping become single spaces, so tests can compare whole
        // sentences.
        return String.join(" ", (String[]) get(lines)).replaceAll("\\s+", " ").trim();
    }

    String hint() throws Exception {
        return text("hintLines");
    }

    /** Closes the message boxes shown (mode 13): 5 works after their first 10 frames. */
    void closeMessages() throws Exception {
        // At most three boxes in a row. The 11 frames pass each box's 10-frame guard before 5
        // closes it.
        for (int i = 0; i < 3 && mode() == 13; i++) {
            e.frames(11);
            tap(53);
        }
    }

    /** Runs frames until the mode is reached, at most n. */
    void until(int mode, int n) throws Exception {
        // Stops early once the mode is reached, then fails if it was not reached within n frames.
        for (int i = 0; i < n && mode() != mode; i++) {
            e.frames(1);
        }
        assertEquals((byte) mode, mode());
    }

    byte mode() throws Exception {
        return (Byte) get("currentMode");
    }

    /** Presses each key for one frame, as a quick tap on the phone. */
    void tap(int... keys) throws Exception {
        for (int k : keys) {
            hold(k, 1);
        }
    }

    /** Holds a key until the field passes goal (growing, or shrinking when up), 40 frames at most. */
    void walk(int key, String name, int goal, boolean up) throws Exception {
        // up = true holds the key while the field is above goal. For example, Up toward playerY
        // 195 stops once playerY ≤ 195.
        e.press(key);
        // After 40 frames the key is released whether or not goal was passed; callers check the
        // outcome themselves.
        for (int i = 0; i < 40 && (up ? i(name) > goal : i(name) < goal); i++) {
            e.frames(1);
        }
        e.release(key);
        // One frame after the release lets the game see the key go up before the next step.
        e.frames(1);
    }

    /** Holds a key for n frames. */
    void hold(int key, int n) throws Exception {
        e.press(key);
        e.frames(n);
        e.release(key);
        e.frames(1);
    }
}
