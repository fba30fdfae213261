import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The save book (item 18, used with 0) and "Загрузить игру" (ScreenManager mode 3) on
// MicroEmulator's in-memory record store "DT2_", across a restart of the MIDlet.
public class SaveTest {

    static Object gs(Emulator e, String name) throws Exception {
        // A new Play re-reads the canvas's gameScreen, so this works after a restart or a load.
        return new Play(e).get(name);
    }

    static int count(Emulator e) throws Exception {
        // Number of records in "DT2_"; a save adds one.
        return (Integer) e.callStatic("RecordStoreHelper", "getRecordCount", "DT2_");
    }

    /** The saved state: Anna's place, energy, inventory, door flags, visited rooms. */
    static String state(Emulator e) throws Exception {
        // deepToString turns the arrays into a string, so states taken before saving and after
        // loading compare by content.
        return java.util.Arrays.deepToString(new Object[] {gs(e, "roomCode"), gs(e, "playerX"), gs(e, "playerY"),
                gs(e, "energy"), gs(e, "inventory"), e.get("GameData", "itemKinds"),
                e.get("GameData", "doorUnlocked"), e.get("GameData", "roomVisitFrames")});
    }

    @Test
    public void savedGameComesBackAfterARestartAndANewGameStartsClean() throws Exception {
        Emulator.reset();
        String saved;
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            p.walk(-1, "playerY", 195, true);     // R101: the rings and key 102 from the cupboard at x 100,
            p.walk(-4, "playerX", 100, false);
            e.key(-5, -5);
            p.walk(-4, "playerX", 180, false);    // door 10 opened with it,
            e.key(48);
            p.walk(-4, "playerX", 260, false);    // the register book (item 20) from x 260,
            e.key(-5);
            p.closeMessages();
            p.walk(-3, "playerX", 180, true);     // back and into R102, a few steps in
            p.walk(-1, "roomIndex", 1, false);
            p.closeMessages();
            p.hold(-4, 5);
            assertEquals("R102", p.get("roomCode"));
            byte[] slots = (byte[]) p.get("inventory");
            // * is pressed at most five times until the save book (item 18) is selected.
            for (int i = 0; i < 5 && slots[p.i("selectedSlot")] != 18; i++) {
                e.key(42);
            }
            // Taken before saving, so the load below must rebuild exactly this state.
            saved = state(e);
            e.key(48);                            // the save book
            assertEquals("Игра сохранена", p.hint());
            assertEquals(1, count(e));
            p.tap(-6);                            // left soft key: the main menu
            assertEquals(3, e.call("getSceneIndex"));
            e.press(-7);                          // Выход ends the MIDlet
            for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(e.midlet) != null; i++) {
                Thread.sleep(20);
            }
            assertNull(MIDletBridge.getMIDletContext(e.midlet));
        }
        // No reset here: the record store from the first run is still there, and the menu offers
        // the load as its second entry.
        try (Emulator e = new Emulator()) {
            MenuTest.toMenu(e);
            assertEquals("Загрузить игру", MenuTest.items(e)[1]);
            MenuTest.choose(e, "Загрузить игру");
            assertEquals(11, e.call("getSceneIndex"));
            assertEquals((byte) 1, gs(e, "currentMode"));
            assertEquals(1, ((Number) gs(e, "roomIndex")).intValue());
            assertEquals(saved, state(e));

            e.press(-6);                          // to the menu, then a new game, confirmed
            e.frames(1);
            e.release(-6);
            e.frames(1);
            MenuTest.choose(e, "Новая игра");
            e.key(-6);
            assertEquals(11, e.call("getSceneIndex"));
            assertEquals("R101", gs(e, "roomCode"));
            // A positive kind means key 102 is back at its spot rather than taken.
            assertTrue(((byte[]) e.get("GameData", "itemKinds"))[0] > 0);     // key 102 back in the cupboard
            assertFalse(((boolean[]) e.get("GameData", "doorUnlocked"))[10]);  // door 10 closed
            assertEquals(0, ((int[]) e.get("GameData", "roomVisitFrames"))[1]);     // R102 not visited
            // Slot 2 is empty (-1) because a new game starts with two items.
            assertEquals(-1, ((byte[]) gs(e, "inventory"))[2]);
        }
    }

    @Test
    public void saveIsRefusedOnTheThirdFloorAndWritesNothing() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            // Floor index 2 is the third floor.
            p.set("floor", (byte) 2);        // floor 3; the save book is selected at the start
            int before = count(e);
            e.key(48);
            p.set("floor", (byte) 0);
            assertTrue(p.text("messageLines").contains("Вы не можете сохраняться на 3-м Этаже."));
            // The refusal adds no record, so the main menu offers no load.
            assertEquals(before, count(e));
            p.tap(-6);
            assertFalse(java.util.Arrays.asList(MenuTest.items(e)).contains("Загрузить игру"));
        }
    }
}
