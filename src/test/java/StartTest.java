/*
 * Steps the emulated game through its start sequence with key presses and frames, asserting the
 * scene index each time: 0, a key press to 1, waits for 13 and then 2, and a key press to 3.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The start job: GameMidlet -> ScreenManager -> AppScreen, from the sound question to the main menu.
public class StartTest {

    /**
     * Advances one frame at a time until the scene index equals screen or maxFrames frames pass,
     * then asserts, so a timeout fails showing the last index.
     */
    static void waitForScreen(Emulator e, int screen, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && (Integer) e.call("getSceneIndex") != screen; i++) {
            e.frames(1);
        }
        assertEquals(screen, e.call("getSceneIndex"));
    }

    @Test
    public void soundQuestionSplashLoadingAndTitleLeadToTheMainMenu() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            assertEquals(0, e.call("getSceneIndex"));
            e.key(-6);
            assertEquals(1, e.call("getSceneIndex"));
            waitForScreen(e, 13, 40);
            waitForScreen(e, 2, 200);
            e.key(53);
            assertEquals(3, e.call("getSceneIndex"));
        }
    }
}
