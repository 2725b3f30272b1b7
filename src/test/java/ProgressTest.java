/*
 * Plays the game through Host as a player would. The program is started once, and each test
 * returns to the main menu, starts a new game, jumps to a level with event 48 and then presses
 * keys frame by frame. walk is the loop most routes use: it presses a key each frame, dismisses
 * pending messages with '0' and fails if its condition is still unmet after 300 frames. The tests
 * share one running program, so their name order matters: the default score table is checked
 * before the name-entry test writes Ann into it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level complete, the boss and the ending, game over with name entry, and the score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu();
    }

    private static int num(Object o, String field) {
        return (Integer) Host.get(o, field);
    }

    private static int x() {
        return num(Host.hero(), "posX");
    }

    private static int y() {
        return num(Host.hero(), "posY");
    }

    private static int level() {
        return (Integer) Host.get("GameScreen", "levelNumber");
    }

    private static int tile(int col, int row) {
        return (Integer) Host.call(Host.game(), "getTile", col, row);
    }

    private static Object actor(int id) {
        return Host.call(Host.game(), "findActorById", id);
    }

    private static Object boss() {
        return Host.get(Host.game(), "boss");
    }

    private static Vector<?> messages() {
        return (Vector<?>) Host.get(Host.game(), "messages");
    }

    private static String format(int text, Object arg) {
        return (String) Host.call(Host.cls("LocalizedMidlet"), "formatText", text, new String[] {"" + arg});
    }

    /**
     * split takes a regular expression, so a backslash goes before the separator text. The list is
     * what the messages vector must equal once a dialogue is queued, one entry per piece.
     */
    private static List<String> pieces(String dialogue) {
        return Arrays.asList(dialogue.split("\\" + Host.text(48)));
    }

    /** Holds the key (0: none) until done, dropping any message with '0' as it comes. */
    private static void walk(int code, BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // A pending message takes the frame: '0' is pressed instead of the direction key.
            // Otherwise the direction key is pressed again every frame with no release between,
            // and it is released only after the loop.
            if (messages().size() > 0) {
                Host.key('0');
            } else if (code != 0) {
                Host.display().keyPressed(code);
            }
            Host.frames(1);
        }
        if (code != 0) {
            Host.display().keyReleased(code);
        }
        assertTrue("walk " + code + " stopped at " + x() + "," + y(), done.getAsBoolean());
    }

    /** Walks until the hero's x (left, right) or y (up, down) reaches the value. */
    private static void go(int code, int to) throws Exception {
        // Left and up stop at or below the target, right and down at or above it, so a hero moving
        // several pixels a frame still stops; for example go(DOWN, 200) ends at the first y of 200
        // or more.
        walk(code, () -> code == LEFT ? x() <= to : code == RIGHT ? x() >= to : code == UP ? y() <= to : y() >= to);
    }

    private static void toMainMenu() throws Exception {
        for (int i = 0; i < 5 && Host.current() == Host.get("HighScoreCanvas", "instance"); i++) {
            Host.key(-6);
        }
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", "mainMenu"), "main menu");
    }

    /** A new game from the main menu (through the start form once a game was saved), then event 48 to the level. */
    private static void play(int to) throws Exception {
        toMainMenu();
        Object old = Host.game();
        Host.choose(Host.text(1));
        if (Host.current() instanceof Form) {
            Host.command(Host.text(45));
        }
        // Event 48 is sent only when the new game exists, the screen state is 3 and needsInit is
        // clear, so the new game receives it after its setup.
        Host.until(() -> Host.game() != old && Host.screenInt("state") == 3 && !Host.flag("needsInit"), "level 0");
        Host.call(Host.game(), "handleEvent", Host.hero(), 48, to, 0);
        Host.until(() -> level() == to && !Host.flag("needsInit"), "level " + to);
        if (to != 14) {
            Host.until(() -> Host.flag("showingIntro"), "intro");
            Host.key('5');
            Host.until(() -> !Host.flag("showingIntro"), "intro dismissed");
        }
    }

    private static Form gameOverWithScore(int score) throws Exception {
        play(14);
        // The score is set just after level 14 loads, so the game-over form that follows ranks
        // this value.
        Host.set("Hero", "score", score);
        walk(0, () -> Host.current() instanceof Form);
        assertEquals(Host.text(39), Host.current().getTitle());
        return (Form) Host.current();
    }

    private static TextField nameField(Form form) {
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                return (TextField) form.get(i);
            }
        }
        throw new AssertionError("no name field");
    }

    @Test
    public void bossBeatenFiveTimesLeadsToTheEndingThenGameOver() throws Exception {
        play(13);
        walk(RIGHT, () -> boss() != null);
        go(RIGHT, 120);
        for (int points = 5; points > 0; points--) {
            final int left = points;
            assertEquals(left, num(boss(), "mode"));
            // Each round waits for the charge (velocityY of 2048 or more) and holds down until
            // tile (7, 5) reads 26. It then waits for mode to drop or, after the last point, for
            // the boss to vanish.
            Host.until(() -> num(boss(), "velocityY") >= 2048, "charge");
            walk(DOWN, () -> tile(7, 5) == 26);
            Host.until(() -> boss() == null || num(boss(), "mode") < left, "point lost");
            if (left > 1) {
                walk(UP, () -> tile(7, 5) == 25 && y() < 176);
            }
        }
        // Level 14 follows the last hit, and its messages must equal the pieces of text 63. Once
        // walk has cleared them, gameOver is set, text 46 is drawn and the main menu returns
        // without any key.
        Host.until(() -> level() == 14 && !Host.flag("needsInit"), "level 14");
        assertEquals(pieces(Host.text(63)), messages());
        walk(0, () -> Host.flag("gameOver"));
        assertTrue(Host.drawn().contains(Host.text(46)));
        Host.until(() -> Host.current() == Host.get("HighScoreCanvas", "mainMenu"), "main menu");
    }

    @Test
    public void highScoresShowTheTenDefaultEntries() throws Exception {
        toMainMenu();
        Host.choose(Host.text(28));
        assertEquals(Host.text(28), Host.current().getTitle());
        StringBuilder table = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // The table holds ranks 1 to 10, with names alternating text 49 and text 50 and scores
            // falling from 20000 by 1000; for example i = 3 gives 4. text 50 - 17000.
            table.append(i + 1).append(". ").append(Host.text(49 + i % 2)).append(" - ").append(20000 - 1000 * i).append('\n');
        }
        assertEquals(table + "\n", Host.formText());
        Host.command(Host.text(6));
        toMainMenu();
    }

    @Test
    public void levelCompleteShowsTheBonusThenTheNextLevelAtTheDoorBack() throws Exception {
        play(1);
        go(DOWN, 200);
        walk(RIGHT, () -> ((Vector<?>) Host.get("Hero", "collectedItems")).size() > 0);
        go(LEFT, 40);
        go(UP, 180);
        Host.key('5');
        go(DOWN, 184);
        go(RIGHT, 104);
        go(UP, 180);
        Host.key('5');
        go(DOWN, 184);
        go(LEFT, 72);
        go(UP, 136);
        go(LEFT, 56);
        walk(UP, () -> tile(1, 5) == 0);
        go(LEFT, 24);
        walk(UP, () -> num(actor(25), "posX") != 80);
        go(RIGHT, 72);
        go(DOWN, 40);
        go(RIGHT, 136);
        go(UP, 24);
        walk(RIGHT, () -> messages().size() > 0);
        assertEquals(pieces((String) Host.call(Host.game(), "getEventText", 42)), messages());
        assertFalse(Host.flag("showingInfoBox"));
        go(DOWN, 40);
        walk(RIGHT, () -> Host.flag("hasKey"));
        int score = (Integer) Host.get("Hero", "score");
        walk(UP, () -> Host.flag("showingInfoBox"));

        // The bonus is timeLeft. With, say, score 500 and timeLeft 120, the score must become 620
        // and the drawn lines must include format(41, 120) and format(42, 620).
        int bonus = num(Host.game(), "timeLeft");
        assertTrue(bonus > 0);
        assertEquals(score + bonus, Host.get("Hero", "score"));
        assertTrue(Host.drawn().containsAll(Arrays.asList(Host.text(40), format(41, bonus), format(42, score + bonus))));
        Host.key('5');
        Host.until(() -> level() == 13 && !Host.flag("needsInit"), "level 13");
        Object door = actor(10);
        // Actor 10 of level 13 must have limit 1, and each hero must start within 2 pixels of its
        // x and at a y 1 to 7 greater than its y.
        assertEquals(1, num(door, "limit"));
        for (Object hero : (Object[]) Host.get(Host.game(), "heroes")) {
            int dx = num(hero, "posX") - num(door, "posX"), dy = num(hero, "posY") - num(door, "posY");
            assertTrue(dx + "," + dy, Math.abs(dx) <= 2 && dy > 0 && dy < 8);
        }
    }

    @Test
    public void nameEntryNeedsANameThenStoresItForTheTableAndTheNextForm() throws Exception {
        Form form = gameOverWithScore(15000);
        // 15000 ties the sixth default entry and takes place 6, so the form opens with the score
        // line and format(43, 6), each followed by a blank line.
        assertTrue(Host.formText(), Host.formText().startsWith(format(42, 15000) + "\n\n" + format(43, 6) + "\n\n"));
        TextField name = nameField(form);
        assertEquals(Host.text(44), name.getLabel());
        // The field stays empty after command text 110. Submitting with text 45 then shows a table
        // form holding only text 38, and text 6 returns to this same form.
        Host.command(Host.text(110));
        assertEquals("", name.getString());
        Host.command(Host.text(45));
        assertEquals(Host.text(28), Host.current().getTitle());
        assertEquals(Host.text(38) + "\n", Host.formText());
        Host.command(Host.text(6));
        assertSame(form, Host.current());

        name.setString("Ann");
        Host.command(Host.text(45));
        assertEquals(Host.text(28), Host.current().getTitle());
        assertTrue(Host.formText(), Host.formText().contains("6. Ann - 15000\n"));
        Host.command(Host.text(6));
        // The next game-over form is filled with the stored name, and playerName still holds it
        // after Host.restart.
        assertEquals("Ann", nameField(gameOverWithScore(15000)).getString());
        Host.restart();
        assertEquals("Ann", Host.get("HighScoreCanvas", "playerName"));
    }
}
