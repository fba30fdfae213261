/*
 * Play tests start a new game through Play, usually ending its intro, then feed keys and frames
 * and read GameScreen fields between frames. Each test follows one job through the currentMode
 * values it asserts: 0 intro, 1 play, 13 message box, 5 map, 9 the out-of-energy choice, 7 pause,
 * 4 text panel and 3 the floor transition. Where a state is slow to reach by playing, fields are
 * first written with Play.set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// Play (GameScreen as ScreenManager shows it, fed keys and frames): one test a job.
public class PlayTest {

    @Test
    public void introScrollsWithUpDownAndEndsOnFive() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e);
            assertEquals((byte) 0, p.mode());
            // Holding down for 30 frames scrolls firstLine past 2. Holding up for 20 frames then
            // only has to bring it below that value.
            p.hold(-2, 30);
            int down = p.i("firstLine");
            assertTrue(down > 2);
            p.hold(-1, 20);
            assertTrue(p.i("firstLine") < down);
            // 5 ends the intro into a message box (mode 13), not straight into play.
            e.key(53);
            assertEquals((byte) 13, p.mode());
            e.key(53);
            assertEquals((byte) 13, p.mode());   // the message box ignores 5 for its first 10 frames
            e.frames(11);
            e.key(53);
            assertEquals((byte) 1, p.mode());
        }
    }

    @Test
    public void annaWalksWhileAKeyIsHeldAndStopsWhenItIsReleased() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            int x = p.i("playerX");
            // Holding -4 for 10 frames moves Anna right, and five frames with no key leave playerX
            // unchanged. The digit key 52 walks her back left.
            p.hold(-4, 10);
            int moved = p.i("playerX");
            assertTrue(moved > x);
            e.frames(5);
            assertEquals(moved, p.i("playerX"));
            p.hold(52, 4);
            assertTrue(p.i("playerX") < moved);
        }
    }

    @Test
    public void inventoryKeysSelectItemsShowTheirHintsAndTheMapOpensAndCloses() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            byte[] slots = (byte[]) p.get("inventory");
            // The selection starts on item 18. # moves it on to item 19, whose hint is then shown,
            // and * moves it back.
            assertEquals(18, slots[p.i("selectedSlot")]);
            e.key(35);
            assertEquals(19, slots[p.i("selectedSlot")]);
            assertEquals("План помещения данного этажа.", p.hint());
            e.key(42);
            assertEquals(18, slots[p.i("selectedSlot")]);
            // # selects item 19 again and 0 uses it, opening the map in mode 5. Holding -4 lowers
            // mapScrollX, and 0 closes the map.
            e.key(35, 48);
            assertEquals((byte) 5, p.mode());
            int x = p.i("mapScrollX");
            p.hold(-4, 3);                        // the map scrolls
            assertTrue(p.i("mapScrollX") < x);
            e.key(48);
            assertEquals((byte) 1, p.mode());
        }
    }

    @Test
    public void noEnergyLeftLeadsToTheChoiceOfContinuingOrTheMainMenu() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            // With energy set to 0, mode 9 must appear within 40 frames. There, 5 continues with
            // energy refilled to 100, while down then 5 leaves for a main menu that lists Новая
            // игра first.
            p.set("energy", (byte) 0);
            p.until(9, 40);
            e.key(53);
            assertEquals((byte) 1, p.mode());
            assertEquals((byte) 100, p.get("energy"));
            p.set("energy", (byte) 0);
            p.until(9, 40);
            p.tap(-2, 53);
            assertEquals(3, e.call("getSceneIndex"));
            assertEquals("Новая игра", MenuTest.items(e)[0]);
        }
    }

    @Test
    public void pauseMenuResumesOpensSettingsAndLeavesForAMenuThatContinuesTheGame() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            p.hold(-4, 6);
            int x = p.i("playerX");
            // -7 pauses in mode 7 and 5 resumes. In the pause menu, down and 5 open settings scene
            // 5, and -7 returns to scene 11 still paused. Two downs and 5 leave for the main menu,
            // where Продолжить игру restores play with playerX unchanged.
            e.key(-7);
            assertEquals((byte) 7, p.mode());
            e.key(53);
            assertEquals((byte) 1, p.mode());
            p.tap(-7, -2, 53);
            assertEquals(5, e.call("getSceneIndex"));
            e.key(-7);
            assertEquals(11, e.call("getSceneIndex"));
            assertEquals((byte) 7, p.mode());
            p.tap(-2, -2, 53);
            assertEquals(3, e.call("getSceneIndex"));
            assertEquals("Продолжить игру", MenuTest.items(e)[0]);
            e.key(53);
            assertEquals(11, e.call("getSceneIndex"));
            assertEquals((byte) 1, p.mode());
            assertEquals(x, p.i("playerX"));
        }
    }

    @Test
    public void searchFindsItemsOrNothingAndTheRegisterBookOpensItsTextPanel() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            // A search with 5 at the starting spot finds nothing. Walking up to y 195 and right to
            // x 260 reaches the spot with the book.
            e.key(53);
            assertEquals("Здесь ничего нет.", p.hint());
            p.walk(-1, "playerY", 195, true);
            p.walk(-4, "playerX", 260, false);   // the spot with the register book
            e.key(53);
            assertEquals("Вы нашли Регистр. Книга!", p.hint());
            byte[] slots = (byte[]) p.get("inventory");
            // The found book is added as the third item, slot 2, and becomes the selected one.
            assertEquals(3, p.i("itemCount"));
            assertEquals(20, slots[2]);
            assertEquals(20, slots[p.i("selectedSlot")]);
            assertEquals((byte) 13, p.mode());   // Anna: some pages are missing
            e.frames(11);
            // Once the box's first 10 frames have passed, 5 closes it, and 0 then uses the
            // selected book.
            e.key(53);
            e.key(48);
            assertEquals((byte) 4, p.mode());
            assertEquals("ИСТОРИЯ", p.get("panelTitle"));
            assertTrue(p.i("lineCount") > 7);     // more lines than the panel shows
            p.hold(-2, 2);                        // the text scrolls
            assertTrue(p.i("firstLine") > 0);
            e.frames(70);                         // the panel opens before 5 closes it
            e.key(53);
            assertEquals((byte) 1, p.mode());
        }
    }

    @Test
    public void theViewFollowsAnnaInAWideRoomAndTheStairsLeadToTheNextFloor() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            // The camera starts at 0. Walking right to x 300 carries cameraX past 100.
            assertEquals(0, p.i("cameraX"));
            p.walk(-4, "playerX", 300, false);
            assertTrue(p.i("cameraX") > 100);
            // R113, in front of its open stairs (door 24, x 380), as scene 2 leaves them, after
            // the first door (which tells how to save)
            p.set("showSaveHint", false);
            p.set("roomIndex", (byte) 12);
            p.set("playerX", 380);
            ((boolean[]) e.get("GameData", "doorUnlocked"))[24] = true;
            // Holding up at the open stairs raises floor to 1 and enters the transition.
            p.walk(-1, "floor", 1, false);
            assertEquals((byte) 3, p.mode());    // the transition screen
            // The transition ends by itself within 100 frames, back in play in room R202.
            for (int i = 0; i < 100 && p.mode() == 3; i++) {
                e.frames(1);
            }
            assertEquals((byte) 1, p.mode());
            assertEquals("R202", p.get("roomCode"));
        }
    }
}
