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
            p.hold(-2, 30);
            int down = p.i("firstLine");
            assertTrue(down > 2);
            p.hold(-1, 20);
            assertTrue(p.i("firstLine") < down);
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
            int x = p.i("targetX");
            p.hold(-4, 10);
            int moved = p.i("targetX");
            assertTrue(moved > x);
            e.frames(5);
            assertEquals(moved, p.i("targetX"));
            p.hold(52, 4);
            assertTrue(p.i("targetX") < moved);
        }
    }

    @Test
    public void inventoryKeysSelectItemsShowTheirHintsAndTheMapOpensAndCloses() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            byte[] slots = (byte[]) p.get("dialogBytes");
            assertEquals(18, slots[p.i("chainIndex")]);
            e.key(35);
            assertEquals(19, slots[p.i("chainIndex")]);
            assertEquals("План помещения данного этажа.", String.join("", (String[]) p.get("hintLines")).trim());
            e.key(42);
            assertEquals(18, slots[p.i("chainIndex")]);
            e.key(35, 48);
            assertEquals((byte) 5, p.mode());
            e.key(48);
            assertEquals((byte) 1, p.mode());
        }
    }

    @Test
    public void noEnergyLeftLeadsToTheChoiceOfContinuingOrTheMainMenu() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            p.set("energy", (byte) 0);
            for (int i = 0; i < 40 && p.mode() != 9; i++) {
                e.frames(1);
            }
            assertEquals((byte) 9, p.mode());
            e.key(53);
            assertEquals((byte) 1, p.mode());
            assertEquals((byte) 100, p.get("energy"));
            p.set("energy", (byte) 0);
            for (int i = 0; i < 40 && p.mode() != 9; i++) {
                e.frames(1);
            }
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
            int x = p.i("targetX");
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
            assertEquals(x, p.i("targetX"));
        }
    }
}
