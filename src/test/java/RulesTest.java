import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

// The rules under the play jobs: door pairs and keys, search and elixirs, being held and dying,
// traps. Items, open doors and places are set by reflection between two frames (canvas lock);
// each rule then runs in the game's own frames and keys.
public class RulesTest {
    /**
     * Set by start(); every test calls it before using the helpers.
     */
    private Emulator e;
    private Play p;

    @Test
    public void aKeyOpensItsDoorAndThePartnerAndIsUsedUpWhileAWrongKeyIsKept() throws Exception {
        Emulator.reset();
        try (Emulator em = new Emulator()) {
            // Items are given in order, so the inventory reads 18, 19, 1, 0 with item 0 selected.
            boolean[] doors = start(em);
            give(1);                                  // key 104, for door 9
            give(0);                                  // key 102, selected
            up(340, 3);                               // door 9 (R104) is closed: Anna stays on its mat
            assertEquals("R101", p.get("roomCode"));
            // The wrong key gives "Заперто." and stays in the inventory.
            key(48);
            assertEquals("Заперто.", p.hint());
            assertEquals(Arrays.asList(18, 19, 1, 0), inv());
            select(1);
            key(48);
            assertEquals("Комната 104 открыта.", p.hint());
            // Door 9 opens together with its partner 8, and no other door changes.
            assertTrue(doors[9] && doors[8] && !doors[10]);
            assertEquals(Arrays.asList(18, 19, 0), inv());
            up(340, 10);
            assertEquals("R104", p.get("roomCode"));
            up(100, 10);                              // back through the partner, door 8
            assertEquals("R101", p.get("roomCode"));
        }
    }

    @Test
    public void searchesTakeASpotsItemsInTurnAndElixirsStackRestoreEnergyAndAreUsedUp() throws Exception {
        Emulator.reset();
        try (Emulator em = new Emulator()) {
            // Door 9 and its partner are opened so Up at x 340 leads into R104.
            open(start(em), 9);
            give(17);                                 // an elixir
            up(340, 10);
            up(380, 1);                               // R104's spot: yellow book 27, elixir 24
            byte[] kinds = (byte[]) e.get("GameData", "itemKinds");
            key(53);
            assertEquals("Вы нашли Жёлтая книга!", p.hint());
            assertEquals(Arrays.asList(18, 19, 17, 27), inv());
            // A negative kind marks an item as taken; a positive kind means it is still at its
            // spot.
            assertTrue(kinds[27] == -17 && kinds[24] == 13);
            key(53);
            assertEquals("Вы нашли Эликсир!", p.hint());
            assertEquals(Arrays.asList(18, 19, 17, 27), inv());   // joins the elixir held, selected
            // The elixir from the spot adds to the held one (the count grows), so the list of
            // items stays the same.
            assertEquals(-13, kinds[24]);
            key(53);
            assertEquals("Здесь ничего нет.", p.hint());
            key(48);                                  // at full energy nothing is used
            // One elixir gives +50: 30 becomes 80. The second is capped at 100, and the item
            // leaves the inventory once the count runs out.
            p.set("energy", (byte) 30);
            key(48);
            assertEquals(80, p.i("energy"));
            assertTrue(inv().contains(17));
            key(48);
            assertEquals(100, p.i("energy"));
            assertEquals(Arrays.asList(18, 19, 27), inv());
        }
    }

    @Test
    public void anEnemyHoldingAnnaDrainsHerEnergyUntilFivesFreeHerAndTheDrainKills() throws Exception {
        Emulator.reset();
        try (Emulator em = new Emulator()) {
            open(start(em), 7);
            up(500, 10);                              // R103 and its enemy
            // Entity 0 is placed 40 px right of Anna so that it catches her within a few frames.
            byte[] st = (byte[]) e.get("GameData", "entityModes");
            synchronized (e.canvas()) {
                ((int[]) e.get("GameData", "entityX"))[0] = p.i("playerX") + 40;
                ((int[]) e.get("GameData", "entityY"))[0] = p.i("playerY");
            }
            // actionType 3 means Anna is held, and the enemy's mode is 2 while it holds her.
            waitFor(3, 5);
            assertEquals(2, st[0]);
            e.frames(10);
            assertTrue(p.i("energy") < 100 && p.i("actionType") == 3);
            // Up to 40 presses of 5 to break free. Energy must not drop once she is freed.
            for (int k = 0; k < 40 && p.i("actionType") == 3; k++) {
                e.key(53);
            }
            assertEquals(0, p.i("actionType"));
            int left = p.i("energy");
            e.frames(10);
            assertEquals(left, p.i("energy"));
            assertNotEquals(2, st[0]);
            // The enemy may catch her again after the grace frames, so up to 60 frames are
            // allowed.
            waitFor(3, 60);                           // caught again after the grace frames
            p.set("energy", (byte) 2);
            boolean dying = false;
            // The dying pose (mode 1, actionType 5) must be seen on some frame before the choice
            // screen (mode 9).
            for (int k = 0; k < 40 && p.mode() != 9; k++) {
                e.frames(1);
                synchronized (e.canvas()) {
                    // Both fields are read under one lock so they come from the same frame.
                    dying |= p.mode() == 1 && p.i("actionType") == 5;
                }
            }
            assertTrue(dying);
            assertEquals((byte) 9, p.mode());
        }
    }

    @Test
    public void aTrapMovedOffInSetUpIsCancelledElseItFiresOnTimeAndItsKillUnlocksR103ForGood() throws Exception {
        Emulator.reset();
        try (Emulator em = new Emulator()) {
            boolean[] doors = start(em);
            open(doors, 7);
            give(33);                                 // 20001: 1 frame of set-up, fires 20 later
            ((byte[]) p.get("script"))[2] = 5;        // its lesson, scene 2, already seen
            give(25);                                 // 15000: no set-up, fires 15 later
            up(500, 10);
            e.frames(2);
            // Both doors into R103 lock while its enemy is alive.
            assertFalse(doors[5] || doors[7]);        // R103 locks while its enemy lives
            byte[] st = (byte[]) e.get("GameData", "entityModes");
            synchronized (e.canvas()) {               // Anna just freed: the enemy stays 35 px before her
                ((int[]) e.get("GameData", "entityX"))[0] = p.i("playerX") + 40;
                ((int[]) e.get("GameData", "entityY"))[0] = p.i("playerY");
                // 300 frames of invulnerability keep the enemy from catching Anna during the trap
                // steps.
                p.set("invulnerableUntil", p.i("frameCounter") + 300);
            }
            select(33);
            // Right is held across the frame in which the trap is set, so she moves during set-up
            // and the trap is cancelled and kept.
            e.press(-4);
            e.frames(1);
            key(48);
            e.frames(1);
            e.release(-4);
            e.frames(1);
            assertEquals(-1, p.i("trapFireFrame"));
            assertTrue(inv().contains(33));
            select(25);
            key(48);
            int fire = p.i("trapFireFrame");
            assertEquals(p.i("trapReadyFrame") + 15, fire);
            // Once set-up is over, moving leaves the firing frame as it was.
            p.hold(-4, 1);                            // moving after the set-up keeps the trap
            assertEquals(fire, p.i("trapFireFrame"));
            int hit = -1;
            // Records the first frame in which the enemy is in mode 4, and waits up to 60 frames
            // for mode 5.
            for (int k = 0; k < 60 && st[0] != 5; k++) {
                e.frames(1);
                synchronized (e.canvas()) {
                    hit = hit < 0 && st[0] == 4 ? p.i("frameCounter") : hit;
                }
            }
            assertTrue(hit >= fire);
            assertEquals(5, st[0]);
            assertFalse(((boolean[]) e.get("GameData", "entityAlive"))[0]);
            assertEquals(-1, p.i("trapFireFrame"));
            assertTrue(doors[5] && doors[7]);
            assertTrue(inv().containsAll(Arrays.asList(4, 5, 33, 25)));   // keys 106 and 107
            // Out and back in: R103 stays open and its enemy stays dead.
            up(100, 10);
            up(500, 10);
            e.frames(3);
            assertEquals("R103", p.get("roomCode"));
            assertTrue(st[0] == 5 && doors[5]);
        }
    }

    /** New game, intro ended; returns the door flags. */
    private boolean[] start(Emulator em) throws Exception {
        e = em;
        p = Play.newGame(em).endIntro();
        return (boolean[]) e.get("GameData", "doorUnlocked");
    }

    private void open(boolean[] doors, int door) throws Exception {
        synchronized (e.canvas()) {
            // The door and its partner from doorPartners are set together under one lock.
            doors[door] = doors[((byte[]) e.get("GameData", "doorPartners"))[door]] = true;
        }
    }

    /** Puts item n in the inventory, as a pickup does, and selects it. */
    private void give(int n) throws Exception {
        synchronized (e.canvas()) {
            byte[] kinds = (byte[]) e.get("GameData", "itemKinds");
            int c = p.i("itemCount");
            ((byte[]) p.get("inventory"))[c] = (byte) n;
            // -abs keeps the kind negative even if the item was already marked taken. -13 marks an
            // elixir, which also counts toward elixirCount.
            kinds[n] = (byte) -Math.abs(kinds[n]);
            if (kinds[n] == -13) {
                p.set("elixirCount", (byte) (p.i("elixirCount") + 1));
            }
            p.set("itemCount", c + 1);
            p.set("selectedSlot", c);
        }
    }

    private void select(int n) throws Exception {
        // n must be held; otherwise indexOf gives -1 and that is what gets written.
        p.set("selectedSlot", inv().indexOf(n));
    }

    private List<Integer> inv() throws Exception {
        synchronized (e.canvas()) {
            List<Integer> l = new ArrayList<>();
            // Only the first itemCount slots are items; the slots after them hold -1.
            for (int k = 0; k < p.i("itemCount"); k++) {
                l.add((int) ((byte[]) p.get("inventory"))[k]);
            }
            return l;
        }
    }

    /** A key, then one more frame so that the frame after the key has run. */
    private void key(int k) throws Exception {
        e.key(k);
        e.frames(1);
    }

    /** Anna at (x, 200), facing right, holds Up: onto the mat at x, or through its open door. */
    private void up(int x, int frames) throws Exception {
        // All three fields are set under one lock so no frame sees Anna half moved.
        synchronized (e.canvas()) {
            p.set("playerX", x);
            p.set("playerY", 200);
            p.set("playerFacingLeft", false);
        }
        // The room is read before pressing, so the loop stops in the first frame of a new room.
        String room = (String) p.get("roomCode");
        e.press(-1);
        for (int k = 0; k < frames && room.equals(p.get("roomCode")); k++) {
            e.frames(1);
        }
        e.release(-1);
        e.frames(1);
        p.closeMessages();                            // the first door's save hint
    }

    private void waitFor(int actionType, int frames) throws Exception {
        // Fails if the action is not reached within the given frames.
        for (int k = 0; k < frames && p.i("actionType") != actionType; k++) {
            e.frames(1);
        }
        assertEquals(actionType, p.i("actionType"));
    }
}
