import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;

// Scripted scenes (GameScreen mode 6, script[eventId] steps), the rule they rest on, and both
// endings (mode 10, credits 11, 5 to the main menu), fed frames and keys as ScreenManager runs them.
public class SceneTest {

    @Test
    public void scene2StartsWhenAnnaFindsItem33PlaysItsHintsAndOpensTheStairs() throws Exception {
        // Every test edits the GameData tables, so state is reset before each emulator is built.
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = start(e);
            byte[] script = (byte[]) p.get("script");
            call(p, "setFlagPair", 16);                // door 16 of R101 open, as key 110 opens it
            through(p, 900, 9);                        // R110
            go(p, 260);
            // script[eventId] stays -1 until its scene starts.
            assertEquals(-1, script[2]);
            e.key(-5);                                 // search the spot: item 33, Сила Колебания
            assertTrue(((byte[]) e.get("GameData", "itemKinds"))[33] < 0);
            // Up to five frames for the scene to start after the pickup.
            for (int i = 0; i < 5 && p.mode() != 6; i++) e.frames(1);
            assertEquals((byte) 6, p.mode());
            assertEquals((byte) 2, p.get("eventId"));
            // Starting sets the step to 0; after the four hints it reaches 5.
            assertEquals(0, script[2]);
            assertFalse(flags(e)[24]);
            for (String hint : new String[] {"с помощью * или #", "Нажмите 0", "Сила Колебания", "одну ловушку"}) {
                // Each hint opens as a message (mode 12), and key 53 closes it.
                p.until(12, 40);
                assertTrue(p.text("messageLines").contains(hint));
                p.tap(53);
            }
            p.until(1, 10);
            assertEquals(5, script[2]);
            assertTrue(flags(e)[24] && flags(e)[25]);   // the stairs R113 <-> R202
            e.frames(10);
            assertEquals((byte) 1, p.mode());
        }
    }

    @Test
    public void aSceneLeavesMinusOneOnlyWhenItStartsAndReenteringItsTriggerDoesNotRestartIt() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = start(e);
            byte[] script = (byte[]) p.get("script");
            // In a new game no scene has started, so every step is -1.
            for (byte s : script) assertEquals(-1, s);
            call(p, "setFlagPair", 18);                // door 18 (R112), as the R109 cabinet opens it
            through(p, 1060, 11);                      // R112: the girl's tile starts scene 1
            for (int i = 0; i < 5 && p.mode() != 6; i++) e.frames(1);
            assertEquals((byte) 1, p.get("eventId"));
            assertEquals((byte) 6, p.mode());
            p.until(12, 40);
            assertTrue(p.text("messageLines").contains("Эй, девочка!"));
            p.tap(53);
            p.until(1, 200);
            // A finished scene keeps a positive step, and no other scene's step moves from -1.
            byte end = script[1];
            assertTrue(end > 0);
            for (int i = 0; i < 15; i++) if (i != 1) assertEquals(-1, script[i]);
            go(p, 100);
            p.walk(-1, "roomIndex", 0, true);          // back to R101
            assertEquals("R101", p.get("roomCode"));
            through(p, 1060, 11);                      // R112 again
            // Twenty frames on the trigger tile leave play running and the step unchanged, so the
            // scene does not replay.
            e.frames(20);
            assertEquals((byte) 1, p.mode());
            assertEquals(end, script[1]);
        }
    }

    @Test
    public void theEndingIsGoodOnlyWithAllRiddlePartsThenCreditsAndFiveGoesToTheMainMenu() throws Exception {
        for (boolean good : new boolean[] {true, false}) {
            Emulator.reset();
            try (Emulator e = new Emulator()) {
                Play p = start(e);
                byte[] kinds = (byte[]) e.get("GameData", "itemKinds");
                // A negative kind marks an item as carried, as the searches show, so riddle parts
                // 56 to 60 are taken.
                for (int i = 56; i <= 60; i++) kinds[i] = (byte) -kinds[i];
                if (!good) kinds[60] = (byte) -kinds[60];   // riddle part 5 still in R213
                call(p, "changeState", (byte) 10);     // as the boss's end does from play
                assertEquals((byte) 10, p.mode());
                String text = p.text("lines");
                assertEquals(good, text.contains("Анна благополучно выбролась"));
                assertEquals(!good, text.contains("Анна запуталась"));
                // The ending text runs for up to 3000 frames before the credits (mode 11).
                p.until(11, 3000);
                assertTrue(p.text("lines").contains("Авторы"));
                // Credits stay up without a key.
                e.frames(5);
                assertEquals((byte) 11, p.mode());
                p.tap(53);
                assertEquals(3, e.call("getSceneIndex"));
            }
        }
    }

    /** A new game in play (mode 1), the game loop at 20 ms a frame. */
    private static Play start(Emulator e) throws Exception {
        Play p = Play.newGame(e).endIntro();
        // frameDelay is declared on the canvas superclass, so it is looked up there.
        Field f = e.canvas().getClass().getSuperclass().getDeclaredField("frameDelay");
        f.setAccessible(true);
        f.set(e.canvas(), 20);
        return p;
    }

    /** Calls a GameScreen method between two frames. */
    private static void call(Play p, String name, Object arg) throws Exception {
        // Matches by name and one parameter only, so arg must already have the parameter's type,
        // e.g. (byte) 10.
        for (Method m : p.gs.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                m.setAccessible(true);
                // Holding the canvas lock keeps the call from running inside a frame.
                synchronized (p.e.canvas()) {
                    m.invoke(p.gs, arg);
                }
                return;
            }
        throw new NoSuchMethodException(name);
    }

    private static boolean[] flags(Emulator e) throws Exception {
        return (boolean[]) e.get("GameData", "doorUnlocked");
    }

    /** Onto the mats' row, then along it to x. */
    private static void go(Play p, int x) throws Exception {
        p.walk(-1, "playerY", 195, true);
        // -4 walks right and -3 left; up to ten walks, as one may stop short of x.
        int key = p.i("playerX") < x ? -4 : -3;
        for (int i = 0; i < 10 && (key == -4 ? p.i("playerX") < x : p.i("playerX") > x); i++)
            p.walk(key, "playerX", x, key == -3);
    }

    /** To the door at x, then up through it into room. */
    private static void through(Play p, int x, int room) throws Exception {
        go(p, x);
        p.walk(-1, "roomIndex", room, false);
        assertEquals(room, p.i("roomIndex"));
        p.closeMessages();                         // the save hint on the game's first room change
    }
}
