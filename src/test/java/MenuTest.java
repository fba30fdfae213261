/*
 * Menu tests run the MIDlet in an Emulator, send key codes, and read the menu screen's
 * selectedIndex and menuItems by reflection, checking the scene through getSceneIndex. Other test
 * classes reuse toMenu and choose. toMenu reaches scene 3. choose moves the selection one key at a
 * time onto a named entry, then presses 5. Each test starts with Emulator.reset(), and tests of
 * what persists open several Emulators in turn.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The main menu's jobs (AppScreen as ScreenManager shows it), driven by its keys.
public class MenuTest {

    /**
     * The field is read again on every call, so the helpers follow whatever menu the canvas holds
     * after each screen change.
     */
    static Object menu(Emulator e) throws Exception {
        return Emulator.read(e.canvas(), "menuScreen");
    }

    static int selected(Emulator e) throws Exception {
        return (Integer) Emulator.read(menu(e), "selectedIndex");
    }

    static String[] items(Emulator e) throws Exception {
        return (String[]) Emulator.read(menu(e), "menuItems");
    }

    static boolean sound(Emulator e) throws Exception {
        return (Boolean) e.callStatic("SoundManager", "isSoundEnabled");
    }

    /** Skips the splash and loading screens: the main menu as the title screen's key shows it. */
    static void toMenu(Emulator e) throws Exception {
        // -7 answers the first screen's sound question with off, which leads to scene 1 as the
        // first test shows; setScreen 2 then jumps past the loading screens.
        e.key(-7);
        e.call("setScreen", (byte) 2);
        e.key(53);
        assertEquals(3, e.call("getSceneIndex"));
    }

    static void choose(Emulator e, String entry) throws Exception {
        // The assert message is the entry itself, so an entry missing from menuItems fails by
        // name.
        int target = Arrays.asList(items(e)).indexOf(entry);
        assertTrue(entry, target >= 0);
        // The selection is read again after every key: -2 moves down and -1 moves up. From index 0
        // to a target of 2, for example, it presses -2 twice.
        while (selected(e) != target) {
            e.key(selected(e) < target ? -2 : -1);
        }
        e.key(53);
    }

    @Test
    public void soundAnswerIsKeptForTheNextStart() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            // Sound is on after reset. -7 turns it off and leads to scene 1. The second and third
            // Emulators each start with the answer the previous one gave.
            assertTrue(sound(e));
            e.key(-7);
            assertFalse(sound(e));
            assertEquals(1, e.call("getSceneIndex"));
        }
        try (Emulator e = new Emulator()) {
            assertFalse(sound(e));
            e.key(-6);
            assertTrue(sound(e));
        }
        try (Emulator e = new Emulator()) {
            assertTrue(sound(e));
        }
    }

    @Test
    public void settingsApplyOnLeavingAndRestartTheMusic() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            e.key(-6);
            e.call("setScreen", (byte) 2);
            e.key(53);
            choose(e, "Настройки");
            assertEquals(4, e.call("getSceneIndex"));
            // 5 flips the first row's label at once, but sound still reads on. Only -7, leaving
            // the settings, applies the off state and writes it as the single byte 0 to record 1
            // of "GameEffect".
            assertEquals(" Вкл", items(e)[0]);
            e.key(53);
            assertEquals(" Выкл", items(e)[0]);
            assertTrue(sound(e));
            e.key(-7);
            assertEquals(3, e.call("getSceneIndex"));
            assertFalse(sound(e));
            assertArrayEquals(new byte[] {0}, (byte[]) e.callStatic("RecordStoreHelper", "readRecord", "GameEffect", 1));
            choose(e, "Настройки");
            e.key(53, -7);
            assertTrue(sound(e));
            // Right after sound is turned back on, midiChannel is still -1; 16 frames later it is
            // 0.
            assertEquals(-1, e.get("SoundManager", "midiChannel"));
            e.frames(16);
            assertEquals(0, e.get("SoundManager", "midiChannel"));
        }
        try (Emulator e = new Emulator()) {
            assertTrue(sound(e));
        }
    }

    @Test
    public void instructionsScrollFromTheFirstToTheLastLineAndBack() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            toMenu(e);
            choose(e, "Инструкции");
            assertEquals(8, e.call("getSceneIndex"));
            e.key(-1);
            assertEquals(0, selected(e));
            int lines = items(e).length;
            for (int i = 0; i < lines; i++) {
                e.key(-2);
            }
            // four rows are drawn from selectedIndex, so the last line stands on the last row
            assertEquals(lines - 4, selected(e));
            // a glyph wider than the wrap width still gets a line of its own
            Object font = Emulator.read(menu(e), "font");
            assertArrayEquals(new String[] {"Д", "а"}, (String[]) font.getClass()
                    .getMethod("wrapText", char[].class, int.class).invoke(font, "Да".toCharArray(), 1));
            e.key(-7);
            assertEquals(3, e.call("getSceneIndex"));
        }
    }

    @Test
    public void aboutShowsTheJarsVersion() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            toMenu(e);
            choose(e, "Об игре");
            assertEquals(9, e.call("getSceneIndex"));
            // The rows are joined before searching, so the check holds however the version line is
            // wrapped.
            assertTrue(String.join("", items(e)).contains("Версия: 1.0.0"));
            e.key(-7);
            assertEquals(3, e.call("getSceneIndex"));
        }
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            toMenu(e);
            // Only a press is sent. The loop then polls up to 50 times, 20 ms apart, until the
            // MIDlet's context is gone.
            e.press(-7);
            for (int i = 0; i < 50 && MIDletBridge.getMIDletContext(e.midlet) != null; i++) {
                Thread.sleep(20);
            }
            assertNull(MIDletBridge.getMIDletContext(e.midlet));
        }
    }

    @Test
    public void newGameAndLoadGoThroughTheConfirmScreenWhileAGameCanBeContinued() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e).endIntro();
            e.key(48);   // the save book, selected at the start
            p.tap(-6);
            // Using the save book writes a save, so the menu now lists Продолжить игру first and
            // can also offer Загрузить игру.
            assertEquals(3, e.call("getSceneIndex"));
            assertEquals("Продолжить игру", items(e)[0]);
            choose(e, "Новая игра");
            // While a game can be continued, both Новая игра and Загрузить игру stop at
            // confirmation scene 12: -7 returns to scene 3 and -6 confirms.
            assertEquals(12, e.call("getSceneIndex"));
            e.key(-7);
            assertEquals(3, e.call("getSceneIndex"));
            choose(e, "Загрузить игру");
            assertEquals(12, e.call("getSceneIndex"));
            e.key(-6);
            assertEquals(11, e.call("getSceneIndex"));
            // A loaded game resumes in play mode 1, while a confirmed new game starts again at
            // mode 0, the intro.
            assertEquals((byte) 1, p.mode());
            p.tap(-6);
            choose(e, "Новая игра");
            e.key(-6);
            assertEquals(11, e.call("getSceneIndex"));
            assertEquals((byte) 0, p.mode());
        }
    }
}
