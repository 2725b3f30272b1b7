/*
 * Checks single rules by calling the program's methods and writing its fields through Host rather
 * than by playing. It covers score ranking and insertion, resource-pack lookup, text wrapping,
 * ActorList, and the doors, chests and lamps of levels 0, 1 and 13. One program and one game serve
 * the whole class, so state carries over between tests: each score test first resets the table
 * with defaultTable, and each level test reloads its level with event 48.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.newGame();
    }

    // ---- score table ----

    private static int rank(String name, int score, boolean insert) {
        // scoreRank gives the 1-based place a score would take, or -1 when it falls below the last
        // entry. With insert true, the tests expect it to write the entry as well.
        return (Integer) Host.call(Host.get("HighScoreCanvas", "instance"), "scoreRank", name, score, insert);
    }

    /**
     * Fresh arrays are installed each time, so a test starts from scores 20000 down to 11000 under
     * names N0 to N9, whatever earlier tests inserted.
     */
    private static void defaultTable() {
        int[] scores = new int[10];
        String[] names = new String[10];
        for (int i = 0; i < 10; i++) {
            scores[i] = 20000 - 1000 * i;
            names[i] = "N" + i;
        }
        Host.set("HighScoreCanvas", "scores", scores);
        Host.set("HighScoreCanvas", "scoreNames", names);
        Host.set("HighScoreCanvas", "isTopRanked", false);
    }

    @Test
    public void rankCountsTiesAboveAndMissesBelowTheTable() {
        defaultTable();
        // An equal score ranks above the entry it ties: 20000 takes place 1 and 15000 takes place
        // 6, while 14999 comes after it at 7. 11000 ties the last entry for place 10, and 10999
        // misses the table.
        assertEquals(1, rank("", 20001, false));
        assertEquals(1, rank("", 20000, false));
        assertEquals(6, rank("", 15000, false));
        assertEquals(7, rank("", 14999, false));
        assertEquals(10, rank("", 11000, false));
        assertEquals(-1, rank("", 10999, false));
    }

    @Test
    public void insertShiftsDownDropsTheLastAndIsSaved() {
        defaultTable();
        // Inserting 15000 returns -1 here, yet the arrays below show NEW placed sixth and N9
        // dropped; 10999 changes nothing.
        assertEquals(-1, rank("NEW", 15000, true));
        rank("LOW", 10999, true);
        // Zeroing the scores and calling loadOrSaveScores with 0 must bring the inserted table
        // back, which shows the insertion was saved.
        Host.set("HighScoreCanvas", "scores", new int[10]);
        Host.call(Host.get("HighScoreCanvas", "instance"), "loadOrSaveScores", 0);
        assertArrayEquals(new int[] {20000, 19000, 18000, 17000, 16000, 15000, 15000, 14000, 13000, 12000},
                (int[]) Host.get("HighScoreCanvas", "scores"));
        assertArrayEquals(new String[] {"N0", "N1", "N2", "N3", "N4", "NEW", "N5", "N6", "N7", "N8"},
                (String[]) Host.get("HighScoreCanvas", "scoreNames"));
        assertFalse((Boolean) Host.get("HighScoreCanvas", "isTopRanked"));
    }

    @Test
    public void aNewFirstPlaceSetsTheTopFlag() {
        defaultTable();
        rank("TWO", 19500, true);
        assertFalse((Boolean) Host.get("HighScoreCanvas", "isTopRanked"));
        rank("TOP", 20000, true);
        assertTrue((Boolean) Host.get("HighScoreCanvas", "isTopRanked"));
        assertEquals("TOP", ((String[]) Host.get("HighScoreCanvas", "scoreNames"))[0]);
    }

    // ---- resource packs ----

    private static byte[] read(String name) {
        return (byte[]) Host.call(Host.cls("HighScoreCanvas"), "readResource", name);
    }

    private static void pack(String name) {
        Host.call(Host.cls("HighScoreCanvas"), "loadResourcePack", name);
    }

    /** Width and height: of a PNG from its header, of a map from its first two ints. */
    private static String size(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        // A PNG starts with byte 0x89. Skipping its 8-byte signature and the IHDR chunk's length
        // and type leaves width and height as big-endian ints, which DataInputStream reads.
        if (data[0] == (byte) 0x89) {
            in.skipBytes(16);
        }
        return in.readInt() + "x" + in.readInt();
    }

    @Test
    public void packZeroByItsNameOtherNamesPackOneUnknownEntriesNull() throws Exception {
        pack("/resource0.pak");
        assertEquals("40x22", size(read("door.png")));
        assertNull(read("0.map"));
        pack("/resource1.pak");
        assertEquals("17x11", size(read("0.map")));
        assertNull(read("door.png"));
        pack("/levels.pak");
        assertEquals("13x14", size(read("1.map")));
        assertNull(read("nothing"));
    }

    @Test
    public void anEntryBeforeTheLastReadReopensThePack() throws Exception {
        pack("/resource1.pak");
        // Alternating reads must give the same bytes each time: 0.map after 14.map, 0.map again,
        // then 13.map and 14.map once more.
        byte[] m14 = read("14.map");
        byte[] m0 = read("0.map");
        assertEquals("8x6", size(m14));
        assertEquals("17x11", size(m0));
        assertArrayEquals(m0, read("0.map"));
        assertEquals("14x13", size(read("13.map")));
        assertArrayEquals(m14, read("14.map"));
    }

    // ---- text wrapping ----

    private static String[] wrap(String text, String widthOf) {
        // The line width is the pixel width of the sample string in smallFont, so the cases do not
        // depend on the font's sizes.
        Font font = (Font) Host.get("HighScoreCanvas", "smallFont");
        return (String[]) Host.call(Host.cls("HighScoreCanvas"), "wrapText", text, font.stringWidth(widthOf), font);
    }

    @Test
    public void wrapBreaksAtSpacesAndNewlines() {
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "d", "eee fff"}, wrap("aaa bbb ccc\nd\neee fff", "aaa bbb"));
    }

    @Test
    public void wrapCutsAWordWiderThanTheLine() {
        // The lone x fits on a line but the next word does not, so the x stands alone. The
        // ten-letter word is cut into 4, 4 and 2 letters.
        assertArrayEquals(new String[] {"x", "xxxx", "xxxx", "xx"}, wrap("x xxxxxxxxxx", "xxxx"));
    }

    // ---- actor lists ----

    @Test
    public void removeTakesOnlyItsOwnEntryAndCopyToCarriesTheCount() throws Exception {
        // Two heroes of the running game serve as entries. Removing one that was never added
        // leaves the count at 1, and after eleven more adds copyTo must give the copy count 12
        // with the first entry unchanged.
        Object[] heroes = (Object[]) Host.get(Host.game(), "heroes");
        Object list = Host.cls("ActorList").newInstance();
        Host.call(list, "add", heroes[0]);
        Host.call(list, "remove", heroes[1]);
        assertEquals(1, Host.get(list, "count"));
        for (int i = 0; i < 11; i++) {
            Host.call(list, "add", heroes[1]);
        }
        Object copy = Host.cls("ActorList").newInstance();
        Host.call(list, "copyTo", copy);
        assertEquals(12, Host.get(copy, "count"));
        assertTrue(Host.call(copy, "get", 0) == heroes[0]);
    }

    // ---- doors, chests, lamps on the shipped levels ----

    private static Object actor(int id) {
        return Host.call(Host.game(), "findActorById", id);
    }

    private static int num(Object o, String field) {
        return ((Number) Host.get(o, field)).intValue();
    }

    private static void put(Object o, String field, Object value) throws Exception {
        // getDeclaredField finds only fields declared by that exact class, so the search climbs
        // the superclasses. setAccessible opens private fields, and past Object the field counts
        // as missing.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(o, value);
                return;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    private static boolean active(Object o) {
        return (Boolean) Host.get(o, "active");
    }

    private static int opened() {
        return (Integer) Host.get("Enemy", "openedCount");
    }

    private static Vector<?> messages() {
        return (Vector<?>) Host.get(Host.game(), "messages");
    }

    /** The message piece of text n, as the message bar holds it. */
    private static String line(int n) {
        // A text without the text 48 separator makes indexOf return -1, and substring then throws.
        return Host.text(n).substring(0, Host.text(n).indexOf(Host.text(48)));
    }

    private static int[] keys() {
        return (int[]) Host.get(Host.hero(), "keyCounts");
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs the step with the game paused by its own key, so no frame runs meanwhile. */
    private static void paused(Step step) throws Exception {
        Host.key('*');
        Host.until(() -> (Boolean) Host.get("HighScoreCanvas", "isPaused"), "pause");
        step.run();
        Host.key('*');
        Host.until(() -> !(Boolean) Host.get("HighScoreCanvas", "isPaused"), "resume");
    }

    /** Loads level n by the program's event 48 and clears its intro and opening messages. */
    private static void level(int n) throws Exception {
        Host.call(Host.game(), "handleEvent", Host.hero(), 48, n, 0);
        Host.until(() -> !Host.flag("needsInit") && (Integer) Host.get("GameScreen", "levelNumber") == n, "level " + n);
        if (n != 0) {
            Host.until(() -> Host.flag("showingIntro"), "intro");
            Host.key('5');
            Host.until(() -> !Host.flag("showingIntro"), "intro gone");
        }
        for (int i = 0; i < 20 && messages().size() > 0; i++) {
            Host.key('0');
        }
        assertEquals(0, messages().size());
    }

    /** Stands the active hero on the door's footprint and waits until the contact has an effect. */
    private static Object touch(int doorId) throws Exception {
        Object door = actor(doorId);
        Object hero = Host.hero();
        paused(() -> {
            int x = num(door, "posX");
            // The hero is put 4 pixels above the door's position. fixedX and fixedY hold the same
            // place scaled by 1024 (10 bits left), so x 56 becomes 57344.
            int y = num(door, "posY") - 4;
            put(hero, "posX", x);
            put(hero, "posY", y);
            put(hero, "fixedX", x << 10);
            put(hero, "fixedY", y << 10);
            assertTrue((Boolean) Host.call(hero, "collidesWith", door));
        });
        Host.until(() -> messages().size() > 0 || !active(door), "door contact");
        return door;
    }

    @Test
    public void aColourLockOpensOnlyWithItsKeyAndUsesItUp() throws Exception {
        level(0);
        // Keys of colours 1 and 2 do not open door 4. It stays active, shows text 60 or 59 by the
        // hero's character, and no key count changes.
        keys()[1] = 1;
        keys()[2] = 1;
        Object door = touch(4);
        assertEquals(line(num(Host.hero(), "character") == 0 ? 60 : 59), messages().get(0));
        assertTrue(active(door));
        assertArrayEquals(new int[] {0, 1, 1, 0}, keys());
        // Once key 0 is given, dismissing the message with '0' lets the hero, still standing on
        // the door, open it, and key 0 is used up.
        keys()[0] = 1;
        Host.key('0');
        Host.until(() -> !active(door), "door open");
        assertArrayEquals(new int[] {0, 1, 1, 0}, keys());
        Host.frames(2);
        assertEquals(0, messages().size());
    }

    @Test
    public void offLevelZeroAMissingKeyGivesMessage0() throws Exception {
        level(13);
        Object door = touch(3);
        assertEquals(line(num(Host.hero(), "character") == 0 ? 54 : 55), messages().get(0));
        assertTrue(active(door));
    }

    @Test
    public void lockThreeNeverOpensByTouchWhateverTheKeys() throws Exception {
        level(1);
        int[] keys = keys();
        Arrays.fill(keys, 1);
        Object door = touch(5);
        assertEquals(line(num(Host.hero(), "character") == 0 ? 60 : 59), messages().get(0));
        assertTrue(active(door));
        assertArrayEquals(new int[] {1, 1, 1, 1}, keys);
    }

    @Test
    public void aLockAboveThreeOpensWithoutAKeyAndLeadsOn() throws Exception {
        level(0);
        touch(11);
        Host.until(() -> !Host.flag("needsInit") && (Integer) Host.get("GameScreen", "levelNumber") == 1, "level 1");
    }

    @Test
    public void aChestGivesKeyColourContentsMinusOneOnce() throws Exception {
        level(0);
        Object chest = actor(5);
        Object hero = Host.hero();
        // Two collisions within one pause give a single key of colour 1, and frameIndex becomes 1.
        paused(() -> {
            Host.call(chest, "onCollision", hero, 18, num(hero, "posX"), num(hero, "posY"));
            Host.call(chest, "onCollision", hero, 18, num(hero, "posX"), num(hero, "posY"));
        });
        assertArrayEquals(new int[] {0, 1, 0, 0}, keys());
        assertEquals(1, num(chest, "frameIndex"));
    }

    private static void light(Object lamp) throws Exception {
        paused(() -> Host.call(lamp, "onCollision", Host.hero(), 8, 0, 0));
    }

    private static int flames() {
        Object list = Host.get("GameScreen", "actors");
        Object[] all = (Object[]) Host.get(list, "entities");
        int n = 0;
        for (int i = 0; i < num(list, "count"); i++) {
            n += num(all[i], "type") == 6 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void lampsLitInOrderCountUpAndFireEvent17() throws Exception {
        level(1);
        // Level 1 needs two lamps. After actor 3 the count is 1, there is no message and actor 5
        // is still active. After actor 4 the count reaches 2, actor 5 goes inactive and the first
        // piece of text 66 is shown.
        assertEquals(2, (int) (Integer) Host.get("Enemy", "openTarget"));
        light(actor(3));
        assertEquals(1, opened());
        assertEquals(0, messages().size());
        assertTrue(active(actor(5)));
        light(actor(4));
        assertEquals(2, opened());
        assertFalse(active(actor(5)));
        assertEquals(line(66), messages().get(0));
    }

    @Test
    public void aLampOfOrderMinus1LightsOutOfTurn() throws Exception {
        level(1);
        Object second = actor(4);
        // With limit -1, actor 4 is lit first yet still counts, takes progress 1 and raises no
        // message.
        put(second, "limit", -1);
        light(second);
        assertEquals(1, opened());
        assertEquals(1, num(second, "progress"));
        assertEquals(0, messages().size());
    }

    @Test
    public void aLampOutOfOrderPutsAllOutAndSaysMessage1() throws Exception {
        level(1);
        Object first = actor(3);
        Object second = actor(4);
        light(first);
        Host.until(() -> flames() == 1, "flame");
        // Actor 3 is lit and its flame is present, and actor 4 is given limit 2. Lighting actor 4
        // then gives text 56 and sets the count and both progress fields to 0. After the message,
        // the flame goes and actor 5 stays active.
        put(second, "limit", 2);
        light(second);
        assertEquals(line(56), messages().get(0));
        assertEquals(0, opened());
        assertEquals(0, num(first, "progress"));
        assertEquals(0, num(second, "progress"));
        Host.key('0');
        Host.until(() -> flames() == 0, "flames out");
        assertTrue(active(actor(5)));
    }
}
