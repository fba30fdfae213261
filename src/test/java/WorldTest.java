import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The world job: a new game started as the main menu starts it, the intro, then Anna walks from
// R101 to its first cupboard (the rings, then key 102), opens the door of R102 with that key and
// goes through, all on the real GameData and SpriteData tables.
public class WorldTest {

    @Test
    public void newGameIntroThenAnnaWalksFromR101IntoR102() throws Exception {
        Emulator.reset();
        try (Emulator e = new Emulator()) {
            Play p = Play.newGame(e);
            e.frames(20);                         // the intro text scrolls
            p.endIntro();
            assertEquals("R101", p.get("roomCode"));
            // A new game starts in R101 at x 60.
            assertEquals(60, p.i("playerX"));

            p.walk(-1, "playerY", 195, true);     // up, onto the cupboard's mat row
            p.walk(-4, "playerX", 100, false);    // right, to the cupboard at x 100
            e.key(-5);                            // search: the rings (item 23) for scene 0 in R105,
            // A negative kind marks an item as picked up.
            assertTrue(((byte[]) e.get("GameData", "itemKinds"))[23] < 0);
            e.key(-5);                            // then key 102 (item 0)
            assertTrue(((byte[]) e.get("GameData", "itemKinds"))[0] < 0);
            p.walk(-4, "playerX", 180, false);    // right, to the door of R102 at x 180
            e.key(48);                            // use the selected item, the key
            // Flag 10 is the door of R102.
            assertTrue(((boolean[]) e.get("GameData", "doorUnlocked"))[10]);
            p.walk(-1, "roomIndex", 1, false);    // up, through the open door
            assertEquals(1, p.i("roomIndex"));
            assertEquals("R102", p.get("roomCode"));
        }
    }
}
