import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

// Test helper: a new game started the way the main menu starts it, and the GameScreen's fields.
final class Play {
    final Emulator e;
    final Object gs;

    private Play(Emulator e) throws Exception {
        this.e = e;
        this.gs = Emulator.read(e.canvas(), "gameScreen");
    }

    /** Sound off, title, main menu, "Новая игра": ScreenManager mode 0, screen 11. */
    static Play newGame(Emulator e) throws Exception {
        e.key(-7);
        e.call("setScreen", (byte) 2);
        e.key(53);
        MenuTest.choose(e, "Новая игра");
        assertEquals(11, e.call("getSceneIndex"));
        return new Play(e);
    }

    /** Ends the intro story with 5 and closes the first message box: play (mode 1). */
    Play endIntro() throws Exception {
        e.key(53);
        e.frames(12);
        e.key(53);
        e.frames(1);
        assertEquals((byte) 1, mode());
        return this;
    }

    Object get(String name) throws Exception {
        return Emulator.read(gs, name);
    }

    int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        Field f = gs.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : gs, value);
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
        e.press(key);
        for (int i = 0; i < 40 && (up ? i(name) > goal : i(name) < goal); i++) {
            e.frames(1);
        }
        e.release(key);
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
