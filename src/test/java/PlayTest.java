/*
 * Plays puzzles of levels 0 and 1 by holding direction keys and tapping '0', '1' and '5', checking
 * positions, tiles, scores, actor state and queued messages. The class starts the program and a
 * new game once; every test calls level(n), which jumps with the program's own event so the test
 * begins from that level's start whatever came before. walk holds a key until its condition holds
 * or the hero has not moved for a span of game time, press taps a key and lets two frames pass,
 * and drop taps '0' until the message queue is empty. Actors are reached by id through
 * findActorById and tiles through tileMap indexed by column then row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    /**
     * Direction key codes as the host delivers them to the canvas.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.newGame();
    }

    static int x() {
        return (Integer) Host.get(Host.hero(), "posX");
    }

    static int y() {
        return (Integer) Host.get(Host.hero(), "posY");
    }

    static int num(Object o, String field) {
        return ((Number) Host.get(o, field)).intValue();
    }

    static Object obj(int id) {
        return Host.call(Host.game(), "findActorById", id);
    }

    static int tile(int col, int row) {
        return ((byte[][]) Host.get(Host.game(), "tileMap"))[col][row];
    }

    static List<?> messages() {
        return (List<?>) Host.get(Host.game(), "messages");
    }

    /** Message k of text i, as the program queues it. */
    static String piece(int i, int k) {
        // The text is split at each '|', one queued message per piece; piece(62, 1) is the second
        // message of text 62.
        return Host.text(i).split("\\|")[k];
    }

    static String piece(int i) {
        return piece(i, 0);
    }

    static int score() {
        return (Integer) Host.get("Hero", "score");
    }

    /** Holds the key until the condition holds or the hero stops moving for three frames. */
    static void walk(int key, BooleanSupplier done) throws Exception {
        walk(key, done, 150);
    }

    /**
     * still holds the lastFrameTime of the last move, and the walk ends once game time since then
     * exceeds stillMillis, 150 by default. The finally block releases the key even when the
     * condition throws.
     */
    static void walk(int key, BooleanSupplier done, int stillMillis) throws Exception {
        Host.display().keyPressed(key);
        try {
            long still = (Long) Host.get("HighScoreCanvas", "lastFrameTime");
            int px = x(), py = y();
            while (!done.getAsBoolean()) {
                Thread.sleep(1);
                long now = (Long) Host.get("HighScoreCanvas", "lastFrameTime");
                if (x() != px || y() != py) {
                    px = x();
                    py = y();
                    still = now;
                } else if (now - still > stillMillis) {
                    break;
                }
            }
        } finally {
            Host.display().keyReleased(key);
        }
        Host.frames(1);
    }

    static void stall(int key) throws Exception {
        walk(key, () -> false);
    }

    static void press(int key) throws Exception {
        Host.key(key);
        Host.frames(2);
    }

    static void drop() throws Exception {
        Host.key('0');
        Host.until(() -> messages().isEmpty(), "no message");
    }

    /** Jumps to level n with the program's event 48, from level n so that the heroes start where the map puts them. */
    static void level(int n) throws Exception {
        // If another hero is active, messages are dropped and '1' switches back to heroes[0].
        if (Host.hero() != ((Object[]) Host.get(Host.game(), "heroes"))[0]) {
            drop();
            press('1');
        }
        // A jump from another level leaves previousLevel at that level, so the event is fired
        // again. Example: from level 1 to 0, the first pass ends with previousLevel 1, the second
        // with 0.
        do {
            if (!messages().isEmpty()) {
                drop();
            }
            Host.call(Host.game(), "handleEvent", Host.hero(), 48, n, 0);
            Host.until(() -> !Host.flag("needsInit") && (Integer) Host.get("GameScreen", "levelNumber") == n, "level " + n);
        } while ((Integer) Host.get("GameScreen", "previousLevel") != n);
        // Level 0 opens with dialogue; other levels show an intro that '0' dismisses.
        if (n == 0) {
            Host.until(() -> !messages().isEmpty(), "opening dialogue");
        } else {
            Host.until(() -> Host.flag("showingIntro"), "intro");
            Host.key('0');
            Host.until(() -> !Host.flag("showingIntro"), "intro gone");
        }
    }

    @Test
    public void keysWalkTheActiveHeroWallsStopItAndOneSwitchesHero() throws Exception {
        level(0);
        Object[] heroes = (Object[]) Host.get(Host.game(), "heroes");
        assertSame(heroes[0], Host.hero());
        int x0 = x();
        // the opening dialogue freezes the world
        Host.display().keyPressed(RIGHT);
        // While the opening dialogue shows, three frames with RIGHT held leave x unchanged.
        Host.frames(3);
        assertEquals(x0, x());
        Host.display().keyReleased(RIGHT);
        drop();
        stall(LEFT);
        assertEquals(16, x() - 6); // left edge against column 0
        stall(UP);
        assertEquals(7 * 16, y() - 3); // top edge against row 6
        press('1');
        assertSame(heroes[1], Host.hero());
        int y1 = num(heroes[1], "posY");
        walk(UP, () -> num(heroes[1], "posY") < y1 - 8);
        // heroes[0] stays at its stopped y while heroes[1] walks up, so only the active hero
        // moves.
        assertEquals(7 * 16 + 3, num(heroes[0], "posY"));
        press('1');
        assertSame(heroes[0], Host.hero());
    }

    @Test
    public void levelZeroSnackKeyDoorChestAndTalk() throws Exception {
        level(0);
        drop();
        int score = score();
        int[] keys = (int[]) Host.get(Host.hero(), "keyCounts");
        walk(RIGHT, () -> !messages().isEmpty());
        // The first contact to the right adds 500 to the score and queues the first piece of text
        // 100.
        assertEquals(score + 500, score());
        assertEquals(Arrays.asList(piece(100)), messages());
        drop();
        stall(UP);
        walk(RIGHT, () -> !messages().isEmpty());
        assertEquals(Arrays.asList(piece(60)), messages());
        assertTrue((Boolean) Host.get(obj(4), "active"));
        drop();
        walk(DOWN, () -> y() >= 131);
        walk(RIGHT, () -> x() >= 102);
        // Walking right picks up one key of kind 0; walking up spends it, and actor 4 is no longer
        // active.
        assertEquals(1, keys[0]);
        walk(UP, () -> y() <= 91);
        assertEquals(0, keys[0]);
        assertFalse((Boolean) Host.get(obj(4), "active"));
        stall(LEFT);
        press('5');
        assertEquals(1, keys[1]);
        walk(RIGHT, () -> x() >= 70);
        walk(UP, () -> y() <= 43);
        assertEquals(0, keys[1]);
        assertFalse((Boolean) Host.get(obj(6), "active"));
        stall(LEFT);
        press('5');
        // Pressing '5' there queues both pieces of text 62 and sets tile (7, 1) to 0; the next '5'
        // drops the first piece and '0' the rest.
        assertEquals(Arrays.asList(piece(62), piece(62, 1)), messages());
        assertEquals(0, tile(7, 1));
        press('5');
        assertEquals(Arrays.asList(piece(62, 1)), messages());
        press('0');
        assertTrue(messages().isEmpty());
        walk(RIGHT, () -> x() >= 102);
        stall(UP);
        stall(RIGHT);
        // The last walk adds another 500, 1000 over the start, without any message.
        assertEquals(score + 1000, score());
        assertTrue(messages().isEmpty());
    }

    @Test
    public void lampsLitInOrderOpenTheDoorAndAWrongOrderIsRefused() throws Exception {
        level(1);
        walk(RIGHT, () -> !messages().isEmpty());
        assertEquals(Arrays.asList(piece(58)), messages());
        drop();
        walk(RIGHT, () -> x() >= 102);
        stall(UP);
        press('5');
        assertEquals(Arrays.asList(piece(56)), messages());
        // Trying actor 4 first queues text 56 and leaves its progress at 0.
        assertEquals(0, num(obj(4), "progress"));
        drop();
        stall(DOWN);
        walk(LEFT, () -> x() <= 42);
        stall(UP);
        press('5');
        // Actor 3 first raises its progress to 1 and activates actor 5; using actor 5 next queues
        // text 66 and deactivates it.
        assertEquals(1, num(obj(3), "progress"));
        assertTrue(messages().isEmpty());
        assertTrue((Boolean) Host.get(obj(5), "active"));
        stall(DOWN);
        walk(RIGHT, () -> x() >= 102);
        stall(UP);
        press('5');
        assertEquals(Arrays.asList(piece(66)), messages());
        assertFalse((Boolean) Host.get(obj(5), "active"));
    }

    /** Level 1 with its door opened by the program's own "all lamps lit" event, then up into the stone. */
    static void pushStone() throws Exception {
        level(1);
        // Event 17 is fired straight through the game's handler with zero arguments.
        Host.call(Host.game(), "handleEvent", Host.hero(), 17, 0, 0);
        drop();
        stall(LEFT);
        walk(UP, () -> y() <= 187);
        walk(RIGHT, () -> x() >= 70);
        walk(UP, () -> y() <= 141);
        walk(LEFT, () -> x() <= 58);
        stall(UP);
    }

    @Test
    public void stoneOnTheSwitchOpensTheWallThenZoneLeverAndRaft() throws Exception {
        pushStone();
        // With the stone placed, tile (3, 6) becomes 43 and tile (1, 5) becomes 0.
        assertEquals(43, tile(3, 6));
        assertEquals(0, tile(1, 5));
        assertEquals(Arrays.asList(piece(69)), messages());
        drop();
        stall(LEFT);
        walk(UP, () -> !messages().isEmpty());
        assertEquals(Arrays.asList(piece(67)), messages());
        drop();
        walk(DOWN, () -> y() >= 95);
        // Actor 25's progress is -1 until walking up there sets it to 0 along with text 70.
        assertEquals(-1, num(obj(25), "progress"));
        stall(UP);
        assertEquals(Arrays.asList(piece(70)), messages());
        assertEquals(0, num(obj(25), "progress"));
        drop();
        walk(DOWN, () -> y() >= 35);
        Object raft = obj(25);
        // A 5000 ms stillness limit keeps the key held through long spans of game time without
        // movement.
        walk(RIGHT, () -> Host.get(Host.hero(), "contact") == raft, 5000);
        walk(RIGHT, () -> x() >= 8 * 16 + 6, 5000);
        // Shifting by 4 divides by the 16-pixel tile size: column 8, row 2.
        assertEquals(8, x() >> 4);
        assertEquals(2, y() >> 4);
    }

    @Test
    public void liftedVaseHidesTheHeroFromTheArmour() throws Exception {
        pushStone();
        drop();
        stall(LEFT);
        walk(UP, () -> !messages().isEmpty());
        drop();
        walk(UP, () -> y() <= 47);
        walk(RIGHT, () -> x() >= 70);
        Object armour = obj(28);
        // Armour actor 28 reaches mode 2 once the hero is in view; while the hero carries the
        // lifted object it stays in mode 0 for ten frames, and after a second '5' it returns to
        // mode 2.
        Host.until(() -> num(armour, "mode") == 2, "armour sees the hero");
        walk(DOWN, () -> y() >= 55);
        stall(LEFT);
        press('5');
        assertTrue((Boolean) Host.get(Host.hero(), "carrying"));
        for (int i = 0; i < 10; i++) {
            assertEquals(0, num(armour, "mode"));
            Host.frames(1);
        }
        press('5');
        Host.until(() -> num(armour, "mode") == 2, "armour sees the hero again");
    }
}
