/*
 * Plays whole games through Host: starting a new game, walking the hero with held keys, losing
 * lives to a ghost or to restarting the level, continuing a saved game, and pausing. One program
 * instance is started in start() and shared by every test, so each test first calls newGame to
 * reach level 0 from whatever state the previous test left. The small helpers read game state by
 * reflection: level and lives from static fields, position from the current hero, and the saved
 * game from record store "gs". Every wait goes through Host.until, so a stuck step fails as a
 * timeout naming the state awaited.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu();
    }

    /**
     * The HighScoreCanvas singleton; comparing Host.current() with it tells whether the game
     * canvas, rather than a menu or form, is on screen.
     */
    private static Object canvas() {
        return Host.get("HighScoreCanvas", "instance");
    }

    private static int level() {
        return (Integer) Host.get("GameScreen", "levelNumber");
    }

    private static int lives() {
        return (Integer) Host.get("Hero", "livesLeft");
    }

    private static int pos(String axis) {
        return (Integer) Host.get(Host.hero(), axis);
    }

    private static List mainMenu() {
        return (List) Host.get("HighScoreCanvas", "mainMenu");
    }

    /**
     * True when the main menu has a row equal to the localized text at this index.
     */
    private static boolean offers(int text) {
        return Host.indexOf(mainMenu(), Host.text(text)) >= 0;
    }

    /** The level has loaded in a new GameScreen and is shown. */
    private static void loaded(Object old, int level) throws Exception {
        // All parts must hold together: a GameScreen other than old, no pending init or life-lost
        // screen, the requested level number, a hero, and the canvas on screen. Passing null for
        // old accepts any existing GameScreen.
        Host.until(() -> Host.game() != old && !Host.flag("needsInit") && !Host.flag("showingLifeLost") && level() == level
                && Host.hero() != null && Host.current() == canvas(), "level " + level);
    }

    /** The texts the canvas draws now. */
    private static String shown() {
        return String.join("\n", Host.drawn());
    }

    private static void menu() throws Exception {
        Host.until(() -> Host.current() == canvas(), "canvas");
        // Presses key -6 at most five times while the main menu is not shown; the cap makes a
        // screen that never leads back fail in the following until instead of looping forever.
        for (int i = 0; i < 5 && Host.current() != mainMenu(); i++) {
            Host.key(-6);
        }
        Host.until(() -> Host.current() == mainMenu(), "main menu");
    }

    /** From the main menu or play: New game (confirming over a saved game), until level 0 runs. */
    private static void newGame() throws Exception {
        // setScreen is called on the class, so the main menu is put on screen even from the middle
        // of play.
        Host.call(Host.cls("HighScoreCanvas"), "setScreen", mainMenu());
        Object old = Host.game();
        Host.choose(Host.text(1));
        // If the start form appears, the text-45 command confirms it; otherwise the choice alone
        // has already started the level.
        if (Host.current() == Host.get("HighScoreCanvas", "startForm")) {
            Host.command(Host.text(45));
        }
        loaded(old, 0);
    }

    private static void jump(int level) throws Exception {
        // Fires the game's own event 48 with the level as argument, waits for the level number and
        // its intro, then key 48, the char code of '0', dismisses the intro.
        Host.call(Host.game(), "handleEvent", Host.hero(), 48, level, 0);
        Host.until(() -> !Host.flag("needsInit") && level() == level, "level " + level);
        Host.until(() -> Host.flag("showingIntro"), "intro");
        Host.key(48);
    }

    /** Holds a direction until done or the hero stops; messages are dropped with 0. */
    private static void walk(int code, BooleanSupplier done) throws Exception {
        int still = 0;
        // Stops after 100 steps, once done holds, or after three steps in a row with no change in
        // position. Example: against a wall posX and posY repeat, still counts 1, 2, 3 and the
        // loop ends.
        for (int i = 0; i < 100 && !done.getAsBoolean() && still < 3; i++) {
            // A queued message keeps the hero from moving, so key 48 drops it before each step.
            if (((Vector<?>) Host.get(Host.game(), "messages")).size() > 0) {
                Host.key(48);
            }
            int x = pos("posX"), y = pos("posY");
            Host.display().keyPressed(code);
            Host.frames(1);
            still = x == pos("posX") && y == pos("posY") ? still + 1 : 0;
        }
        // The key is released after the loop in every case, so the next walk never starts with it
        // still held.
        Host.display().keyReleased(code);
        Host.frames(1);
    }

    /** Level 1: walks down onto the match and takes it. */
    private static void takeMatch() throws Exception {
        walk(-2, () -> pos("posY") >= 200);
        walk(-4, () -> ((Vector<?>) Host.get("Hero", "collectedItems")).size() > 0);
    }

    /** Level 1: the match lights both lamps, the door opens, and the hero walks east into ghost 19. */
    private static void walkIntoGhost() throws Exception {
        takeMatch();
        walk(-1, () -> pos("posY") <= 183);
        walk(-3, () -> pos("posX") <= 40);
        // A condition that is never true walks until the hero is stopped for three steps, so key
        // -5 is pressed from that stopped spot.
        walk(-1, () -> false);
        Host.key(-5);
        walk(-2, () -> pos("posY") >= 183);
        walk(-4, () -> pos("posX") >= 104);
        walk(-1, () -> false);
        Host.key(-5);
        walk(-2, () -> pos("posY") >= 183);
        walk(-3, () -> pos("posX") <= 72);
        walk(-1, () -> pos("posY") <= 135);
        walk(-4, () -> Host.flag("showingLifeLost"));
    }

    private static void restartLevel() throws Exception {
        menu();
        // While a game runs, Restart level must be the first main menu row; choose waits until the
        // game thread has handled it.
        assertEquals(Host.text(52), mainMenu().getString(0));
        Host.choose(Host.text(52));
    }

    /** The saved game in store "gs": level, previous level, difficulty, lives, score, items. */
    private static int[] saved() throws Exception {
        // Opens the store without creating it and reads record id 1, so this fails when no game
        // has been saved.
        RecordStore rs = RecordStore.openRecordStore("gs", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        // Every stored value is read as a four-byte int, so available() / 4 values are read; 24
        // bytes give six ints.
        int[] v = new int[in.available() / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readInt();
        }
        return v;
    }

    @Test
    public void newGameLoadsLevelZeroWithTwoLivesAndSavesIt() throws Exception {
        // The score is raised to 500 first so that the 0 asserted below shows that a new game
        // resets it.
        Host.set("Hero", "score", 500);
        newGame();
        assertEquals(0, level());
        assertEquals(2, lives());
        assertEquals(0, Host.get("Hero", "score"));
        // In the order on saved(): level 0, previous level -2, difficulty 1, 2 lives, score 0, and
        // 0 for items.
        assertEquals("[0, -2, 1, 2, 0, 0]", Arrays.toString(saved()));
        menu();
        // With a game saved, the main menu offers text 51; the text-6 command then leaves the
        // menu.
        assertTrue(offers(51));
        Host.command(Host.text(6));
    }

    @Test
    public void touchingAGhostCostsALifeAndReloadsTheLevel() throws Exception {
        newGame();
        jump(1);
        // The start position of level 1 is kept to prove below that the reload puts the hero back
        // there.
        int x = pos("posX"), y = pos("posY");
        walkIntoGhost();
        assertTrue(Host.flag("showingLifeLost"));
        assertEquals(1, lives());
        // Text 53 carries a %U placeholder that the drawn message fills with the lives left, here
        // 1 after starting with 2.
        assertTrue(shown(), shown().contains(Host.text(53).replace("%U", "1")));
        assertFalse(Host.flag("gameOver"));
        Host.until(() -> !Host.flag("showingLifeLost") && !Host.flag("needsInit"), "reload");
        assertEquals(1, level());
        assertEquals(x, pos("posX"));
        assertEquals(y, pos("posY"));
        assertEquals(0, Host.get("Enemy", "openedCount"));
    }

    @Test
    public void restartLevelCostsALifeAndWithNoneLeftTheGameIsOver() throws Exception {
        newGame();
        int x = pos("posX");
        // Moving the hero more than 8 pixels left makes the restored start position x below
        // evidence of a real reload.
        walk(-3, () -> pos("posX") < x - 8);
        // Two lives allow two restarts, shown with 1 and then 0 lives left; the third restart,
        // with none left, ends the game.
        for (int left = 1; left >= 0; left--) {
            restartLevel();
            assertTrue(Host.flag("showingLifeLost"));
            assertEquals(left, lives());
            assertTrue(shown().contains(Host.text(53).replace("%U", "" + left)));
            Host.until(() -> !Host.flag("showingLifeLost") && !Host.flag("needsInit"), "reload");
            assertEquals(x, pos("posX"));
        }
        restartLevel();
        assertTrue(Host.flag("gameOver"));
        assertFalse(Host.flag("showingLifeLost"));
        assertTrue(shown().contains(Host.text(46)));
        Host.until(() -> Host.current() == mainMenu(), "main menu after game over");
        // Once the game is over, Restart level is no longer offered.
        assertFalse(offers(52));
    }

    @Test
    public void continueResumesTheSavedLevelWithLivesAndItemsAlsoAfterRestart() throws Exception {
        newGame();
        // The lives go from 2 to 1 here; the match taken on level 1 is item 0, and the restart on
        // level 13 leaves 0 lives.
        restartLevel();
        Host.until(() -> !Host.flag("showingLifeLost") && !Host.flag("needsInit"), "reload");
        jump(1);
        takeMatch();
        jump(13);
        restartLevel();
        Host.until(() -> !Host.flag("showingLifeLost") && !Host.flag("needsInit"), "reload");
        assertEquals(0, lives());
        menu();
        Object old = Host.game();
        Host.choose(Host.text(51));
        loaded(old, 13);
        // Continue brings back level 13 with 1 life and item 0, the values saved when that level
        // began, not the 0 lives left after the second restart.
        assertEquals(1, lives());
        assertEquals("[0]", Host.get("Hero", "collectedItems").toString());

        // The record stores live under the temporary user.home set by Host, so the saved game
        // survives the restart and Continue becomes the first row.
        Host.restart();
        Host.toMainMenu();
        assertEquals(Host.text(51), mainMenu().getString(0));
        Host.choose(Host.text(51));
        loaded(null, 13);
        assertEquals(1, lives());
        assertEquals("[0]", Host.get("Hero", "collectedItems").toString());
    }

    @Test
    public void starPausesAndResumesAndTheMenuBackReturnsToTheLevel() throws Exception {
        newGame();
        // Each poll presses and releases key 48 once, dropping one message, until the message
        // queue is empty.
        Host.until(() -> {
            Host.display().keyPressed(48);
            Host.display().keyReleased(48);
            return ((Vector<?>) Host.get(Host.game(), "messages")).isEmpty();
        }, "messages dropped");
        Host.key(42);
        Host.until(() -> (Boolean) Host.get("HighScoreCanvas", "isPaused"), "pause");
        assertTrue(shown().contains(Host.text(4)));
        // While paused, lastFrameTime and posX must stay the same even with key -3 held for 300
        // ms.
        long t = (Long) Host.get("HighScoreCanvas", "lastFrameTime");
        int x = pos("posX");
        Host.hold(-3, 300);
        assertEquals(t, Host.get("HighScoreCanvas", "lastFrameTime"));
        assertEquals(x, pos("posX"));
        Host.key(42);
        Host.until(() -> !(Boolean) Host.get("HighScoreCanvas", "isPaused"), "resume");
        // Two frames after resuming show the loop is running again before the menu is opened.
        Host.frames(2);

        Object game = Host.game();
        menu();
        Host.command(Host.text(6));
        Host.until(() -> Host.current() == canvas(), "back to the level");
        Host.frames(2);
        // Leaving the menu with text 6 returns to the same GameScreen object on level 0, and the
        // hero can still walk left.
        assertEquals(game, Host.game());
        assertEquals(0, level());
        walk(-3, () -> pos("posX") < x);
        assertTrue(pos("posX") < x);
    }
}
