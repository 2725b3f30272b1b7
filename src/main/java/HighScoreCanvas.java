/*
 * Runs a mobile game's shell on one canvas: the constructor starts a thread that calls initialize
 * and then loops, carrying out menu commands queued by commandAction, showing the pause and
 * press-any-key screens, and stepping the game every 50 ms. Key callbacks fold presses into the
 * shared keyState and keyEvents bit masks that the game reads. Menus, help, settings and the
 * high-score table are LCDUI lists and forms switched through setScreen, which also starts or
 * stops the looping sound. Scores, settings, player name and a saved game persist in record
 * stores, online score requests go through ScoreSubmitter, and handleResponse decodes the replies.
 * Resource packs are loaded whole into memory and entries are read from them by name.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared with the game classes; instance is set in the constructor,
 * and setScreen and showAlert depend on it.
 */
public final class HighScoreCanvas extends ScoreSubmitter implements CommandListener, Runnable {
    /**
     * Cleared in initialize when the upload app property is 0 or the i-am property exists; when
     * false, the online entry is left out of the main menu.
     */
    public static boolean uploadEnabled = true;
    /**
     * Defaults that initialize replaces with the trimmed app property values when those properties
     * are present.
     */
    public static String serverUrl = "http://highscores.example/hiscore/in";
    public static String gameCode = "YOUR_GAME_CODE";
    public static String portalCode = "YOUR_PORTAL_CODE";

    public static final byte[] keyBytes = "YOUR_SECRET_KEY".getBytes();
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static HighScoreCanvas instance = null;
    public static boolean isPaused = false;
    /**
     * Parallel arrays of the ten table entries, best first: scores[i] belongs to scoreNames[i],
     * and scoreRank and loadOrSaveScores keep them in step.
     */
    public static int[] scores = new int[10];
    public static String[] scoreNames = new String[10];
    /**
     * Static, recreated with each save form and compared by identity in dispatchCommand to empty
     * the name field.
     */
    public static Command clearCommand;
    public Command backCommand, submitCommand, playCommand;
    /**
     * Drawn in list order by drawEntities; addEntity keeps it sorted by layer.
     */
    public static ActorList entityList = new ActorList();
    public static boolean hasIAmProperty = false;
    public static boolean is3650Platform = false;
    /**
     * Game clock in milliseconds, set from system time in initialize and then advanced by 50 per
     * unpaused frame in run.
     */
    public static long lastFrameTime = 0;
    /**
     * Value of lastFrameTime at the last key press; run clears keyEvents once the game clock is
     * 100 ms past it.
     */
    public static long lastKeyTime = 0;
    public static int screenWidth;
    public static int screenHeight;
    // Bit mask of the keys currently held down
    public static int keyState = 0;
    // Keys pressed since the last input timeout
    public static int keyEvents = 0;
    public List mainMenu = null;
    public List settingsList = null;
    public List toggleList = null;
    public List modeList = null;
    public Form helpForm = null;
    public Form startForm = null;
    public Form infoForm = null;
    public Form resultForm = null;
    public Form saveForm = null;
    public Form noticeForm = null;
    public TextField nameField;
    public Display display;
    public ChoiceGroup answerChoice;
    public static GameScreen gameState;
    /**
     * Ten option flags persisted as one bit mask by syncSettings, with bit i holding
     * optionStates[i]; switching index 0 off stops sounds 0 and 5.
     */
    public static boolean[] optionStates = new boolean[10];
    public static String playerName = "";
    public Command sendCommand;
    public Command answerCommand;
    public boolean savedGameExists;
    public MIDlet midlet;
    public boolean formsReady;
    /**
     * True while the help form still needs its content; showHelp appends it once and clears the
     * flag, so later calls reuse the form.
     */
    public static boolean helpFormDirty = true;
    public static boolean infoFormDirty = true;
    public static Form alertForm;
    /**
     * Screen that the back command on alertForm returns to.
     */
    public static Displayable alertReturn;
    /**
     * One-slot command queue filled by commandAction on the UI thread and emptied by run; a second
     * command arriving before run takes the first overwrites it.
     */
    public Displayable pendingDisplayable;
    public Command pendingCommand;
    public static boolean musicPending = false;
    public static boolean wasShown = false;
    /**
     * True shows the press-any-key screen; run sets it from showMessageOnResume at start and
     * clears it on the first key.
     */
    public static boolean waitingForKey = false;
    public static boolean showMessageOnResume = false;
    /**
     * Counted down once per frame in run; hideNotify sets it to 20, and showNotify sets it to 2
     * when the main menu is current.
     */
    public static int musicCountdown = 0;
    /**
     * Set by hideNotify while play is on screen; run then only draws the pause screen until star
     * is pressed.
     */
    public static boolean showingPauseScreen = false;
    public static boolean hideSuppressed = false;
    /**
     * Loop condition of run; once false the thread leaves the loop and releases the music.
     */
    public static boolean running = true;
    public static DataInputStream resourceStream = null;
    public static String currentResource = "";
    /**
     * Table of the current pack: names, absolute offsets with the data offset already added, and
     * sizes, filled by loadResourcePack and searched by readResource.
     */
    public static String[] resourceNames = null;
    public static int[] resourceOffsets = null;
    public static short[] resourceSizes = null;
    /**
     * Byte offset in the current pack where resourceStream now stands; readResource uses it to
     * skip forward or reopen.
     */
    public static int readPosition = 0;
    public static boolean resourcesLoaded = false;
    /**
     * Both packs, /resource0.pak and /resource1.pak, read once into memory; every read stream is
     * opened over one of these arrays.
     */
    public static byte[][] resourceData = null;

    /**
     * Reuses or creates a list, replaces all its items with labels, and removes the four shared
     * commands so the caller adds back only the ones it wants.
     */
    public final List refreshList(List list, String title, int choiceType, String[] labels, Image[] icons) {
        if (list == null) {
            list = new List(title, choiceType);
        }
        int oldCount = 0;
        if (list != null) {
            oldCount = list.size();
        }
        // Deleting index 0 oldCount times empties the list, since each delete shifts the remaining
        // items down.
        if (oldCount > 0) {
            for (int i = 0; i < oldCount; i++) {
                list.delete(0);
            }
        }
        for (int i = 0; i < labels.length; i++) {
            Image image = icons == null ? null : (icons.length < i && icons[i] != null ? icons[i] : null);
            list.append(labels[i], image);
        }
        if (clearCommand != null)
            list.removeCommand(clearCommand);
        list.removeCommand(backCommand);
        list.removeCommand(playCommand);
        if (submitCommand != null)
            list.removeCommand(submitCommand);
        return list;
    }

    /**
     * Sets instance first because setScreen, called below, reads it; the rest of the set-up waits
     * for initialize, which runs on the thread started last.
     */
    public HighScoreCanvas(MIDlet midlet) throws Exception {
        instance = this;
        mainMenu = new List(LocalizedMidlet.getText(0), List.IMPLICIT);
        toggleList = new List("", List.IMPLICIT);
        modeList = new List(LocalizedMidlet.getText(10), List.IMPLICIT);
        infoForm = new Form(LocalizedMidlet.getText(9));
        helpForm = new Form(LocalizedMidlet.getText(7));
        try {
            String platform = System.getProperty("microedition.platform");
            if (platform != null) {
                platform.indexOf("6600");
            }
            // formsReady records whether the start form was built here; when it is false, the main
            // menu and back handling rebuild or drop the form on demand.
            buildStartForm();
            formsReady = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        // The canvas is shown at once, so paint draws the loading screen while gameState is still
        // null.
        setScreen(this);
        new Thread(this).start();
    }


    /**
     * Stores all ten option flags in the sets store as one int, or restores them. Example: flags 0
     * and 2 on give bits 1 | 4 = 5.
     */
    public final void syncSettings(boolean save) {
        if (save) {
            int bits = 0;
            for (int i = 0; i < HighScoreCanvas.optionStates.length; i++) {
                if (HighScoreCanvas.optionStates[i]) {
                    bits |= 1 << i;
                }
            }
            readOrWriteInt("sets", bits, true);
        } else {
            // Passing -1 means a first run with no record stores -1 and returns it; every bit of
            // -1 is set, so every option starts on.
            int bits = readOrWriteInt("sets", -1, false);
            // Loading only sets flags to true; a flag already true stays true even when its bit is
            // clear.
            for (int i = 0; i < HighScoreCanvas.optionStates.length; i++) {
                if ((bits & (1 << i)) != 0) {
                    HighScoreCanvas.optionStates[i] = true;
                }
            }
        }
    }

    /**
     * Opening with create set makes an empty gs store if none exists, so a missing store and an
     * empty one both report no saved game, as does any error.
     */
    public static final boolean hasSavedGame() {
        RecordStore rs = null;
        boolean exists = false;
        try {
            rs = RecordStore.openRecordStore("gs", true);
            exists = rs.getNumRecords() > 0;
        } catch (Exception e) {
            exists = false;
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
        return exists;
    }

    /**
     * Inserts label at index only when no item has an equal string, found by a linear scan of the
     * list.
     */
    public static final void addListItemIfAbsent(List list, String label, int index) {
        boolean found = false;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            if (list.getString(i).equals(label)) {
                found = true;
                break;
            }
        }
        if (!found) {
            list.insert(index, label, null);
        }
    }

    /**
     * Writes game progress as one record of ints: level, previous level, difficulty, lives, score,
     * item count, then each item id. Because the store is deleted first, a failed save leaves no
     * saved game rather than the old one.
     */
    public static final void saveGame() {
        RecordStore rs = null;
        try {
            try {
                // Deleting the store first keeps exactly one record, so loadGame can read record
                // id 1, the first id in a new store.
                RecordStore.deleteRecordStore("gs");
            } catch (Exception e) {}
            rs = RecordStore.openRecordStore("gs", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(GameScreen.levelNumber);
            dos.writeInt(GameScreen.previousLevel);
            dos.writeInt(GameScreen.difficulty);
            dos.writeInt(Hero.livesLeft);
            dos.writeInt(Hero.score);
            dos.writeInt(Hero.collectedItems.size());
            for (int i = 0; i < Hero.collectedItems.size(); i++) {
                dos.writeInt(((Integer)Hero.collectedItems.elementAt(i)).intValue());
            }
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * Reads the record written by saveGame in the same field order. A failure midway leaves the
     * fields read so far changed and the rest as they were.
     */
    public static final void loadGame() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("gs", true);
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            GameScreen.levelNumber = dis.readInt();
            GameScreen.previousLevel = dis.readInt();
            GameScreen.difficulty = dis.readInt();
            Hero.livesLeft = dis.readInt();
            // The stored score is read past and not used; a continued game starts its score again at 0.
            Hero.score = 0;
            dis.readInt();
            // Hero.collectedItems is replaced only after the count has been read, then refilled
            // with that many ids.
            int itemCount = dis.readInt();
            Hero.collectedItems = new Vector();
            for (int i = 0; i < itemCount; i++) {
                Hero.collectedItems.addElement(new Integer(dis.readInt()));
            }
        } catch (Exception e) {
        } finally {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
        }
    }

    /**
     * Stores an int as four big-endian bytes in record 1 of storeName, or reads it back. An empty
     * store gets value written and returned whatever write says. Example: 0x01020304 is stored as
     * bytes 1, 2, 3, 4. An error before the read returns value as passed; a failing read returns
     * 0.
     */
    public final int readOrWriteInt(String storeName, int value, boolean write) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            byte[] bytes = new byte[4];
            bytes[0] = (byte)(value >> 24);
            bytes[1] = (byte)(value >> 16);
            bytes[2] = (byte)(value >> 8);
            bytes[3] = (byte)(value);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else if (write) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else if (!write) {
                value = 0;
                byte[] record = rs.getRecord(1);
                // Masking with 0xFF undoes sign extension of each byte before the shifts, so a
                // stored byte 0xFF adds 255 rather than -1.
                int b0 = record[0] & 0xFF;
                int b1 = record[1] & 0xFF;
                int b2 = record[2] & 0xFF;
                int b3 = record[3] & 0xFF;
                value = 0 | b0 << 24 | b1 << 16 | b2 << 8 | b3;
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        return value;
    }

    /**
     * Keeps the player name in the name store. An empty store gets name written and returned, so
     * the default passed at start-up becomes the stored name; a write recreates the store with one
     * record; a read returns the newest record. Errors return name as passed.
     */
    public static final String readOrWriteName(String name, boolean write) {
        try {
            RecordStore rs = RecordStore.openRecordStore("name", true);
            byte[] data = name.getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else if (write) {
                // The store is closed before deleting because a record store still open cannot be
                // deleted.
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("name");
                rs = RecordStore.openRecordStore("name", true);
                rs.addRecord(data, 0, data.length);
            } else {
                // getNextRecordID minus one is the id of the last added record, the only one after
                // a write.
                name = new String(rs.getRecord(rs.getNextRecordID() - 1));
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        return name;
    }

    /**
     * Fills the help form only on its first show, tracked by helpFormDirty, then reuses it.
     * Devices flagged as 3650 get text 101; others get text 102 with two key labels filled in.
     */
    public final void showHelp() {
        if (helpForm == null) {
            helpForm = new Form(LocalizedMidlet.getText(7));
        }
        if (helpFormDirty) {
            if (is3650Platform) {
                helpForm.append(LocalizedMidlet.getText(101));
            } else {
                String[] keyLabels = {LocalizedMidlet.getText(106), LocalizedMidlet.getText(105)};
                // On a 96 by 65 screen both key labels are replaced by empty strings before
                // formatting.
                if (screenWidth == 96 && screenHeight == 65) {
                    keyLabels[0] = "";
                    keyLabels[1] = "";
                }
                helpForm.append(LocalizedMidlet.formatText(102, keyLabels));
            }
            helpForm.append(LocalizedMidlet.getText(8));
            helpForm.addCommand(backCommand);
            helpForm.setCommandListener(this);
            helpFormDirty = false;
        }
        setScreen(helpForm);
    }

    /**
     * Same build-once pattern as showHelp, using infoFormDirty.
     */
    public final void showInfo() {
        if (infoForm == null) {
            infoForm = new Form(LocalizedMidlet.getText(9));
        }
        if (infoFormDirty) {
            infoForm.append(LocalizedMidlet.getText(24));
            infoForm.addCommand(backCommand);
            infoForm.setCommandListener(this);
            infoFormDirty = false;
        }
        setScreen(infoForm);
    }

    /**
     * Builds a new form each time with the score, the rank and a name field of at most ten
     * characters prefilled with playerName. Submit and clear are new objects on each call, so
     * dispatchCommand matches only those on the latest form.
     */
    public final void showSaveForm(int rank, int score) {
        saveForm = new Form(LocalizedMidlet.getText(39));
        String scoreText = LocalizedMidlet.formatText(42, new String[] {score + ""});
        saveForm.append(scoreText + "\n");
        String rankText = LocalizedMidlet.formatText(43, new String[] {rank + ""});
        saveForm.append(rankText + "\n");
        nameField = new TextField(LocalizedMidlet.getText(44), playerName, 10, TextField.ANY);
        saveForm.append(nameField);
        submitCommand = new Command(LocalizedMidlet.getText(45), Command.OK, 0);
        clearCommand = new Command(LocalizedMidlet.getText(110), Command.OK, 0);
        saveForm.addCommand(submitCommand);
        saveForm.addCommand(clearCommand);
        saveForm.setCommandListener(this);
        setScreen(saveForm);
    }

    /**
     * With insert false, returns the 1-based place score would take, or -1 when it is below all
     * ten. With insert true, puts the entry in, saves the table and returns -1. Ties go ahead of
     * existing entries. Example: table 20000, 19000 down to 11000 and score 19500 gives rank 2;
     * inserting shifts entries 2 to 9 down one place and drops 11000.
     */
    public final int scoreRank(String name, int score, boolean insert) {
        if (insert) {
            // Copies are built and swapped in at the end, so the shifting loop below reads the old
            // order unchanged.
            int[] newScores = new int[HighScoreCanvas.scores.length];
            String[] newNames = new String[HighScoreCanvas.scores.length];
            for (int i = 0; i < HighScoreCanvas.scores.length; i++) {
                newScores[i] = HighScoreCanvas.scores[i];
                newNames[i] = HighScoreCanvas.scoreNames[i];
            }
            int i = 0;
            while (i < HighScoreCanvas.scores.length) {
                if (score >= HighScoreCanvas.scores[i]) {
                    // Only a new first place sets isTopRanked; it is never cleared here.
                    if (i == 0) {
                        HighScoreCanvas.isTopRanked = true;
                    }
                    for (int j = i; j < HighScoreCanvas.scores.length - 1; j++) {
                        newScores[j + 1] = HighScoreCanvas.scores[j];
                        newNames[j + 1] = HighScoreCanvas.scoreNames[j];
                    }
                    newScores[i] = score;
                    newNames[i] = name;
                    break;
                }
                i++;
            }
            HighScoreCanvas.scores = newScores;
            HighScoreCanvas.scoreNames = newNames;
            // Mode 1 writes the whole table back to the a store.
            loadOrSaveScores(1);
            return -1;
        }
        for (int i = 0; i < HighScoreCanvas.scores.length; i++) {
            if (score >= HighScoreCanvas.scores[i]) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Shows each entry as a line "n. name - score" in one string item, leaving out empty
     * subtitles; namesArr must be at least as long as scoresArr.
     */
    public final void showScoreTable(String title, String subtitle1, String subtitle2, int[] scoresArr, String[] namesArr) {
        resultForm = new Form(title);
        if (!subtitle1.equals("")) {
            resultForm.append(subtitle1);
        }
        String lines = "";
        for (int i = 0; i < scoresArr.length; i++) {
            lines += (i + 1) + ". " + namesArr[i] + " - " + scoresArr[i] + "\n";
        }
        resultForm.append(lines);
        if (!subtitle2.equals("")) {
            resultForm.append(subtitle2);
        }
        resultForm.addCommand(backCommand);
        resultForm.setCommandListener(this);
        setScreen(resultForm);
    }

    /**
     * Shows a plain form with a back command rather than an LCDUI Alert; type is not used. Back
     * takes the user to returnTo through dispatchCommand.
     */
    public static final void showAlert(String title, String body, Displayable returnTo, AlertType type) {
        alertReturn = returnTo;
        alertForm = new Form(title);
        alertForm.append(body);
        alertForm.addCommand(instance.backCommand);
        alertForm.setCommandListener(instance);
        setScreen(alertForm);
    }

    /**
     * Runs on the UI thread and only records the command; run takes it and calls dispatchCommand
     * on the game thread.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        pendingCommand = command;
        pendingDisplayable = displayable;
    }

    /**
     * playCommand here leads to startGame for a new game; back returns to the main menu.
     */
    public final void buildStartForm() {
        startForm = new Form(LocalizedMidlet.getText(1));
        startForm.addCommand(playCommand);
        startForm.addCommand(backCommand);
        startForm.append(LocalizedMidlet.getText(104));
        startForm.setCommandListener(this);
    }

    /**
     * Handles a command taken from the queue by run. Clear, refresh, and the send or answer pair
     * are each checked on their own; then one chain handles back by screen, play, submit and list
     * selections, where the first match wins.
     */
    public final void dispatchCommand(Command command, Displayable displayable) {
        if (command == clearCommand) {
            nameField.setString("");
        }
        if (command == refreshCommand) {
            setScreen(mainMenu);
        }
        if (command == sendCommand) {
            Form form = new Form(LocalizedMidlet.getText(20));
            form.append(LocalizedMidlet.getText(14));
            setScreen(form);
            // Mode 1 sends the top table entry's name and score.
            new ScoreSubmitter(HighScoreCanvas.serverUrl, 1, HighScoreCanvas.gameCode, HighScoreCanvas.portalCode, "score", HighScoreCanvas.scoreNames[0], HighScoreCanvas.scores[0] + "");
        } else if (command == answerCommand) {
            try {
                // Mode 4 posts the answer; the fields go to the submitter's output as alternating
                // name and value strings before its thread is started.
                ScoreSubmitter submitter = new ScoreSubmitter(HighScoreCanvas.serverUrl, 4, HighScoreCanvas.gameCode, HighScoreCanvas.portalCode, "a", "", "");
                submitter.output.writeUTF("questionId");
                submitter.output.writeUTF(HighScoreCanvas.questionId + "");
                submitter.output.writeUTF("questionResponse");
                submitter.output.writeUTF(answerChoice.getSelectedIndex() + "");
                submitter.output.writeUTF("ap-questionComment");
                submitter.output.writeUTF("");
                Form form = new Form(LocalizedMidlet.getText(20));
                // answerChoice is dropped only after its selected index has been written.
                answerChoice = null;
                form.append(LocalizedMidlet.getText(14));
                // The waiting form is shown before the request starts, so a fast answer replaces it.
                setScreen(form);
                new Thread(submitter).start();
            } catch (Exception e) {}
        }

        if (command == backCommand) {
            // Leaving the start form drops it when it was not built at construction, so the next
            // visit rebuilds it.
            if (displayable == startForm) {
                if (!formsReady) {
                    startForm = null;
                }
                setScreen(mainMenu);
            } else

            if (displayable == alertForm) {
                // Back from an alert goes to the screen saved by showAlert and then forgets it.
                alertForm = null;
                setScreen(alertReturn);
                alertReturn = null;
            } else

            if (displayable == helpForm || displayable == infoForm || displayable == settingsList || displayable == resultForm || displayable == modeList) {
                // Settings are saved only when leaving the settings list itself; the toggle list
                // returns to it without saving.
                if (displayable == settingsList) {
                    syncSettings(true);
                }
                settingsList = null;
                resultForm = null;
                setScreen(mainMenu);
            } else

            if (displayable == noticeForm) {
                noticeForm = null;
                setScreen(modeList);
            } else

            if (displayable == toggleList) {
                setScreen(settingsList);
            } else

            {
                // Back from any other screen resumes play on the canvas, restarting music 5 when
                // the game is in state 3.
                isPaused = false;
                if (gameState != null && gameState.state == 3) {
                    Sprite.playMusic(5, true);
                }
                setScreen(this);
                serviceRepaints();
            }
        } else

        if (command == playCommand) {
            if (!formsReady) {
                startForm = null;
            }
            startGame(false);
        } else

        if (command == submitCommand) {
            // A blank or all-space name shows an error that returns to the save form. Otherwise
            // the name is stored only when it changed, the current score is inserted and the table
            // shown.
            String name = nameField.getString();
            if (name.trim().equals("")) {
                showAlert(LocalizedMidlet.getText(28), LocalizedMidlet.getText(38), saveForm, AlertType.ERROR);
            } else {
                if (!playerName.equals(name)) {
                    playerName = readOrWriteName(name, true);
                }
                scoreRank(name, Hero.score, true);
                showScoreTable(LocalizedMidlet.getText(28), "", "", HighScoreCanvas.scores, HighScoreCanvas.scoreNames);
            }
        } else

        if (displayable instanceof List && command == List.SELECT_COMMAND) {
            // Selections are matched by item text against the localized strings, so the order of
            // items does not matter.
            List list = (List) displayable;
            String selection = list.getString(list.getSelectedIndex());
            if (displayable == modeList) {
                if (selection.equals(LocalizedMidlet.getText(11))) {
                    // pendingMode tells handleResponse where to go after a failed reply: 1 leads
                    // to an alert over the mode list, any other value to the send prompt.
                    pendingMode = 1;
                    requestScores();
                    return;
                }
                if (selection.equals(LocalizedMidlet.getText(12))) {
                    pendingMode = 2;
                    // Sending is offered only while isTopRanked holds; otherwise a notice form is
                    // shown.
                    if (isTopRanked) {
                        showSendPrompt(false);
                        return;
                    } else {
                        noticeForm = new Form(LocalizedMidlet.getText(20));
                        noticeForm.append(LocalizedMidlet.getText(15));
                        noticeForm.addCommand(backCommand);
                        noticeForm.setCommandListener(this);
                        setScreen(noticeForm);
                        return;
                    }
                }
            } else if (displayable == mainMenu) {
                if (selection.equals(LocalizedMidlet.getText(1))) {
                    // With a saved game the start form asks first; without one a new game starts
                    // straight away through the play command.
                    if (savedGameExists) {
                        if (!formsReady) {
                            buildStartForm();
                        }
                        setScreen(startForm);
                    } else {
                        dispatchCommand(playCommand, mainMenu);
                    }
                    return;
                }
                if (selection.equals(LocalizedMidlet.getText(52))) {
                    GameScreen.skipReset = true;
                    GameScreen.instance.handleEvent(GameScreen.instance.hero, 45, 0, 0);
                    isPaused = false;
                    setScreen(this);
                    serviceRepaints();
                    return;
                }
                if (selection.equals(LocalizedMidlet.getText(28))) {
                    showScoreTable(LocalizedMidlet.getText(28), "", "", HighScoreCanvas.scores, HighScoreCanvas.scoreNames);
                    return;
                }
                // Continue: resets the bonus threshold, character and level number, then
                // startGame(true) flags GameScreen for a reload.
                if (selection.equals(LocalizedMidlet.getText(51))) {
                    GameScreen.nextBonusScore = 28000;
                    GameScreen.savedCharacter = 0;
                    GameScreen.levelNumber = 0;
                    isPaused = false;
                    startGame(true);
                    return;
                }
                if (selection.equals(LocalizedMidlet.getText(2))) {
                    isPaused = false;
                    LocalizedMidlet.exitApp();
                    return;
                }
                if (selection.equals(LocalizedMidlet.getText(10))) {
                    setScreen(modeList);
                    return;
                }
                // Builds a fresh two-entry settings list each time it is opened.
                if (selection.equals(LocalizedMidlet.getText(25))) {
                    Vector items = new Vector();
                    items.addElement(LocalizedMidlet.getText(27));
                    items.addElement(LocalizedMidlet.getText(35));
                    String[] labels = new String[items.size()];
                    for (int i = 0; i < labels.length; i++) {
                        labels[i] = (String) items.elementAt(i);
                    }
                    settingsList = new List(LocalizedMidlet.getText(25), List.IMPLICIT, labels, null);
                    settingsList.addCommand(backCommand);
                    settingsList.setCommandListener(this);
                    setScreen(settingsList);
                    return;
                }
                if (selection.equals(LocalizedMidlet.getText(7))) {
                    showHelp();
                    return;
                }
                if (selection.equals(LocalizedMidlet.getText(9))) {
                    showInfo();
                    return;
                }
            } else {
                // Toggle list item 0 means on. The two settings entries map onto option indices 0
                // and 2: the second entry's index 1 is moved up to 2. Example: choosing off for
                // the second entry sets optionStates[2] to false.
                if (displayable == toggleList) {
                    boolean isOn = toggleList.getSelectedIndex() == 0;
                    int index = settingsList.getSelectedIndex();
                    if (index > 0) index++;
                    if (index == 0) {
                        // Switching option 0 off stops sounds 0 and 5 at once; the flag itself is
                        // set just below for both cases.
                        if (isOn && !optionStates[0]) {
                            optionStates[0] = true;
                        } else if (!isOn && optionStates[0]) {
                            Sprite.stopSound(0);
                            Sprite.stopSound(5);
                        }
                    }
                    optionStates[index] = isOn;
                    setScreen(settingsList);
                } else
                if (displayable == settingsList) {
                    // Same 0 and 2 mapping; the toggle list is preselected from the current flag
                    // and titled with the chosen entry.
                    int index = settingsList.getSelectedIndex();
                    if (index > 0) index++;
                    if (optionStates[index]) {
                        toggleList.setSelectedIndex(0, true);
                    } else {
                        toggleList.setSelectedIndex(1, true);
                    }
                    toggleList.setTitle(selection);
                    setScreen(toggleList);
                }
            }
        }
    }

    /**
     * Shows a waiting form, then asks the server with mode 2; handleResponse shows the result or
     * the failure.
     */
    public final void requestScores() {
        Form form = new Form(LocalizedMidlet.getText(16));
        form.append(LocalizedMidlet.getText(17));
        // Shown before the request starts, so a fast answer or failure replaces it.
        setScreen(form);
        try {
            new ScoreSubmitter(HighScoreCanvas.serverUrl, 2, HighScoreCanvas.gameCode, HighScoreCanvas.portalCode, "score", "", "");
        } catch (Exception e) {}
    }

    /**
     * Mode 0 loads the table from the a store, mode 1 saves it. Record layout: the isTopRanked
     * boolean, then for each of the ten entries an int score and a UTF name.
     */
    public final void loadOrSaveScores(int mode) {
        RecordStore rs = null;
        try {
            if (mode == 0) {
                rs = RecordStore.openRecordStore("a", true);
                // A first run seeds scores 20000, 19000 down to 11000 with two alternating default
                // names, then saves them through mode 1.
                if (rs.getNumRecords() == 0) {
                    isTopRanked = false;
                    for (int i = 0; i < HighScoreCanvas.scores.length; i++) {
                        HighScoreCanvas.scores[i] = 20000 - 1000 * i;
                        HighScoreCanvas.scoreNames[i] = (i % 2 == 0 ? LocalizedMidlet.getText(49) : LocalizedMidlet.getText(50));
                    }
                    rs.closeRecordStore();
                    loadOrSaveScores(1);
                    return;
                }
                // Reads the newest record; a successful save leaves exactly one.
                byte[] data = rs.getRecord(rs.getNextRecordID() - 1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                isTopRanked = dis.readBoolean();
                for (int i = 0; i < HighScoreCanvas.scores.length; i++) {
                    HighScoreCanvas.scores[i] = dis.readInt();
                    HighScoreCanvas.scoreNames[i] = dis.readUTF();
                }
                dis.close();
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(isTopRanked);
                for (int i = 0; i < HighScoreCanvas.scores.length; i++) {
                    dos.writeInt(HighScoreCanvas.scores[i]);
                    dos.writeUTF(HighScoreCanvas.scoreNames[i]);
                }
                try {
                    // Deleting first keeps a single record in the store.
                    RecordStore.deleteRecordStore("a");
                } catch (Exception e) {}
                rs = RecordStore.openRecordStore("a", true);
                rs.addRecord(baos.toByteArray(), 0, baos.size());
                dos.close();
            }
        } catch (Exception e) {}
        // Closes outside the try so a store opened before a failure is still closed.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {}
    }

    public static boolean isTopRanked = false;
    public int pendingMode;

    /**
     * resume true keeps level and items and only flags GameScreen to reload; false resets
     * difficulty, levels and collected items, using difficulty 13 when the i-am property is set.
     * Both give two lives and score 0.
     */
    public final void startGame(boolean resume) {
        if (resume) {
            GameScreen.needsReload = true;
        } else {
            GameScreen.nextBonusScore = 28000;
            GameScreen.savedCharacter = 0;
            GameScreen.difficulty = 1;
            if (hasIAmProperty) {
                GameScreen.difficulty = 13;
            }
            isPaused = false;
            GameScreen.previousLevel = -2;
            GameScreen.levelNumber = 0;
            Hero.collectedItems = new Vector();
        }
        Hero.livesLeft = 2;
        Hero.score = 0;
        // When a game screen is already in state 3 it is reused and told to switch, instead of
        // building a new GameScreen(2).
        if (gameState != null && gameState.state == 3) {
            GameScreen.instance.switchToMenu = true;
            setScreen(this);
            serviceRepaints();
            return;
        }
        gameState = new GameScreen(2);
        setScreen(this);
        serviceRepaints();
    }

    /**
     * Keeps the list ordered by layer; a new object goes before the first one of equal or higher
     * layer, so it is drawn underneath it.
     */
    public final void addEntity(GameObject obj) {
        int count = entityList.count;
        for (int i = 0; i < count; i++) {
            GameObject existing = (GameObject) entityList.entities[i];
            // Example: with layers 1, 3, 3, a new object of layer 3 goes to index 1, and one of
            // layer 4 goes to the end.
            if (obj.layer <= existing.layer) {
                entityList.insert(obj, i);
                return;
            }
        }
        entityList.add(obj);
    }

    /**
     * Draws active objects in list order, so later ones paint over earlier ones; inactive ones
     * stay in the list.
     */
    public final void drawEntities(Graphics g, int cameraX, int cameraY) {
        int count = entityList.count;
        for (int i = 0; i < count; i++) {
            GameObject entity = (GameObject) entityList.entities[i];
            if (entity.active) {
                entityList.entities[i].render(g, cameraX, cameraY);
            }
        }
    }

    /**
     * The pause screen wins over press-any-key, then the game draws itself; before the game exists
     * the screen size is read and the loading screen drawn. Exceptions within a frame are
     * swallowed.
     */
    public final void paint(Graphics g) {
        try {
            if (HighScoreCanvas.showingPauseScreen) {
                g.setColor(0);
                g.fillRect(0, 0, HighScoreCanvas.screenWidth, HighScoreCanvas.screenHeight);
                g.setColor(0xFFFFFF);
                // Anchor 17 is HCENTER | TOP, so the text is centred on the given x.
                g.drawString(LocalizedMidlet.getText(4), HighScoreCanvas.screenWidth >> 1, (HighScoreCanvas.screenHeight >> 1) - 5, 17);
                return;
            }
            if (HighScoreCanvas.waitingForKey) {
                g.setColor(0);
                g.fillRect(0, 0, HighScoreCanvas.screenWidth, HighScoreCanvas.screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString(LocalizedMidlet.getText(47), HighScoreCanvas.screenWidth >> 1, HighScoreCanvas.screenHeight >> 1, 17);
                return;
            }
            if (HighScoreCanvas.gameState != null) {
                HighScoreCanvas.gameState.paint(g);
            } else if (instance != null) {
                HighScoreCanvas.screenWidth = getWidth();
                HighScoreCanvas.screenHeight = getHeight();
                GameScreen.drawLoading(g);
            }
        } catch (Exception e) {}
    }

    /**
     * Sets one bit of keyState for the key and copies the held bits into keyEvents. Keys 5 and
     * FIRE both set 32; keys with no mapped action set 131072. Case order does not matter in a
     * switch, so -7 and -6 after default still match their codes.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_STAR:
                keyState |= 4096;
                break;
            case Canvas.KEY_POUND:
                keyState |= 65536;
                break;
            case Canvas.KEY_NUM0:
                keyState |= 32768;
                break;
            case '1':
                keyState |= 256;
                break;
            case '3':
                keyState |= 512;
                break;
            case '5':
                keyState |= 32;
                break;
            case '7':
                keyState |= 1024;
                break;
            case '9':
                keyState |= 2048;
                break;
            default:
                // On the 3650 the '2' key is not mapped to a game action
                if (!is3650Platform || keyCode != '2') {
                    switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        keyState |= 2;
                        break;
                    case Canvas.LEFT:
                        keyState |= 8;
                        break;
                    case Canvas.RIGHT:
                        keyState |= 16;
                        break;
                    case Canvas.DOWN:
                        keyState |= 4;
                        break;
                    case Canvas.GAME_A:
                        keyState |= 8192;
                        break;
                    case Canvas.GAME_B:
                        keyState |= 16384;
                        break;
                    case Canvas.FIRE:
                        keyState |= 32;
                        break;
                    default:
                        keyState |= 131072;
                    }
                }
                break;
            case -7:
                keyState |= 128;
                break;
            case -6:
                keyState |= 64;
                break;
        }
        // keyEvents gathers every bit held at any press until run clears it.
        keyEvents |= keyState;
        // Stamping with the game clock rather than system time ties the 100 ms clearing window to
        // frames, and it stops while paused.
        lastKeyTime = lastFrameTime;
    }

    /**
     * Clears the same bit that keyPressed set for the key.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_STAR:
                releaseKey(4096);
                break;
            case Canvas.KEY_POUND:
                releaseKey(65536);
                break;
            case Canvas.KEY_NUM0:
                releaseKey(32768);
                break;
            case '1':
                releaseKey(256);
                break;
            case '3':
                releaseKey(512);
                break;
            case '5':
                releaseKey(32);
                break;
            case '7':
                releaseKey(1024);
                break;
            case '9':
                releaseKey(2048);
                break;
            default:
                switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    releaseKey(2);
                    break;
                case Canvas.LEFT:
                    releaseKey(8);
                    break;
                case Canvas.RIGHT:
                    releaseKey(16);
                    break;
                case Canvas.DOWN:
                    releaseKey(4);
                    break;
                case Canvas.GAME_A:
                    releaseKey(8192);
                    break;
                case Canvas.GAME_B:
                    releaseKey(16384);
                    break;
                case Canvas.FIRE:
                    releaseKey(32);
                    break;
                default:
                    releaseKey(131072);
                }
                break;
            case -7:
                releaseKey(128);
                break;
            case -6:
                releaseKey(64);
                break;
        }
    }

    /**
     * Clears only keyBit; other held keys stay set.
     */
    public final void releaseKey(int keyBit) {
        keyState &= ~keyBit;
    }

    /**
     * Losing the screen clears held keys, and during play it stops the sounds and shows the pause screen
     * until star is pressed.
     */
    public final void hideNotify() {
        if (!hideSuppressed) {
            showMessageOnResume = true;
        }
        // Held keys are cleared so no key stays down when the screen returns.
        keyState = 0;
        musicCountdown = 20;
        musicPending = false;
        wasShown = false;
        Displayable current = display.getCurrent();
        // The pause screen is used only when the current screen is neither the main menu nor a
        // form, which is taken as play being shown.
        if (current != mainMenu && !(current instanceof Form)) {
            Sprite.stopSound(0);
            Sprite.stopSound(5);
            showingPauseScreen = true;
        }
        isPaused = true;
    }

    /**
     * Schedules the menu music with a short countdown of 2 when the main menu is current.
     */
    public final void showNotify() {
        wasShown = true;
        Display disp = Display.getDisplay(midlet);
        Displayable current;
        if ((current = disp.getCurrent()) == mainMenu) {
            musicCountdown = 2;
            musicPending = true;
        }
    }

    /**
     * An exception from one update is printed and dropped, so the loop carries on.
     */
    public final void updateGame() {
        try {
            if (HighScoreCanvas.gameState != null) {
                HighScoreCanvas.gameState.updateState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Question id from the last type 6 reply, sent back with the answer.
     */
    public static long questionId = 0;
    public static Command refreshCommand;

    /**
     * Decodes a server reply: a long that is skipped, then an int type. Type -1 is an error, 1 a
     * score table, 6 a question with choices; other types are ignored. Read or parse failures
     * count as errors.
     */
    public final void handleResponse(byte[] data) {
        boolean error = false;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            dis.readLong();
            switch (dis.readInt()) {
            case -1:
                error = true;
                break;
            case 1: {
                // Type 1 layout: rank, title, entry count, then a name and a score string for each
                // entry, then a footer.
                int rank = dis.readInt();
                String title = dis.readUTF();
                int count = dis.readInt();
                // Each entry holds two strings of at least two bytes each
                if (count < 0 || count > dis.available() / 4) {
                    error = true;
                    break;
                }
                String rankMsg = "";
                // A rank other than -1 means the score was taken, so isTopRanked is cleared and
                // saved and sending is not offered again until a new first place.
                if (rank != -1) {
                    isTopRanked = false;
                    loadOrSaveScores(1);
                    rankMsg = LocalizedMidlet.formatText(43, new String[] {rank + "\n"});
                }
                String[] names = new String[count];
                int[] values = new int[count];
                for (int i = 0; i < count; i++) {
                    names[i] = dis.readUTF();
                    // Scores arrive as strings; one that is not a number throws and goes to the
                    // error path.
                    values[i] = Integer.parseInt(dis.readUTF());
                }
                String footer = dis.readUTF();
                showScoreTable(title, rankMsg, footer, values, names);
                break;
            }
            case 6: {
                // Type 6 layout: one skipped byte, question id, title, text, choice count, then
                // each choice.
                dis.readByte();
                questionId = dis.readInt();
                String qTitle = dis.readUTF();
                String qText = dis.readUTF();
                int choiceCount = dis.readInt();
                Form qForm = new Form(qTitle);
                qForm.append(qText);
                answerChoice = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
                for (int i = 0; i < choiceCount; i++) {
                    answerChoice.append(dis.readUTF(), null);
                }
                qForm.append("\n");
                qForm.append(answerChoice);
                qForm.addCommand(answerCommand);
                qForm.setCommandListener(this);
                setScreen(qForm);
                break;
            }
            default:
                break;
            }
        } catch (Exception e) {
            error = true;
        }
        // On error, mode 1 (fetching scores) shows an alert returning to the mode list; any other
        // mode shows the send prompt with the network error text.
        if (error) {
            if (pendingMode != 1) {
                showSendPrompt(true);
            } else {
                showAlert(LocalizedMidlet.getText(22), LocalizedMidlet.getText(21), modeList, AlertType.ERROR);
            }
        }
    }

    /**
     * Offers to send the top score: text 19 normally, text 23 after a failed reply, with send and
     * back commands.
     */
    public final void showSendPrompt(boolean isNetworkError) {
        noticeForm = new Form(LocalizedMidlet.getText(20));
        (new String[1])[0] = "";
        String message = LocalizedMidlet.getText(19);
        if (isNetworkError) {
            message = LocalizedMidlet.getText(23);
        }
        noticeForm.append(message);
        noticeForm.addCommand(sendCommand);
        noticeForm.addCommand(backCommand);
        noticeForm.setCommandListener(this);
        setScreen(noticeForm);
    }

    /**
     * Runs on the game thread before the loop. GameScreen.game is set before GameScreen(1) is
     * built, and app properties may replace the server settings and turn uploads off. Then scores
     * and the player name are loaded, the commands made, and the three lists rebuilt through
     * refreshList.
     */
    public final void initialize() {
        try {
            instance.repaint();
            instance.serviceRepaints();
            syncSettings(false);
            GameScreen.game = this;
            gameState = new GameScreen(1);
            playerName = LocalizedMidlet.getText(49);

            String urlProp = midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (urlProp != null) {
                serverUrl = urlProp.trim();
            }
            String gameCodeProp = midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (gameCodeProp != null) {
                gameCode = gameCodeProp.trim();
            }
            String portalCodeProp = midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (portalCodeProp != null) {
                portalCode = portalCodeProp.trim();
            }
            // The i-am property both turns uploads off here and makes startGame use difficulty 13.
            hasIAmProperty = midlet.getAppProperty("i-am") != null;
            String uploadProp = midlet.getAppProperty("ms-highscoreUpload");
            if ((uploadProp != null && uploadProp.trim().equals("0")) || hasIAmProperty) {
                uploadEnabled = false;
            }
            String platform = System.getProperty("microedition.platform");
            if (platform != null && platform.indexOf("3650") != -1) {
                is3650Platform = true;
            }
        } catch (Exception e) {}
        // Runs outside the try, so scores and the name load even when a property read fails.
        loadOrSaveScores(0);
        playerName = readOrWriteName(LocalizedMidlet.getText(26), false);
        screenWidth = getWidth();
        screenHeight = getHeight();
        backCommand = new Command(LocalizedMidlet.getText(6), Command.BACK, 0);
        playCommand = new Command(LocalizedMidlet.getText(45), Command.OK, 0);
        answerCommand = new Command(LocalizedMidlet.getText(13), Command.BACK, 1);
        sendCommand = new Command(LocalizedMidlet.getText(45), Command.OK, 0);
        savedGameExists = hasSavedGame();
        // Continue comes first only with a saved game, and the online entry only with uploads on,
        // giving six to eight items.
        Vector menuItems = new Vector();
        if (savedGameExists) {
            menuItems.addElement(LocalizedMidlet.getText(51));
        }
        menuItems.addElement(LocalizedMidlet.getText(1));
        menuItems.addElement(LocalizedMidlet.getText(28));
        if (uploadEnabled) {
            menuItems.addElement(LocalizedMidlet.getText(10));
        }
        menuItems.addElement(LocalizedMidlet.getText(25));
        menuItems.addElement(LocalizedMidlet.getText(7));
        menuItems.addElement(LocalizedMidlet.getText(9));
        menuItems.addElement(LocalizedMidlet.getText(2));
        String[] menuLabels = new String[menuItems.size()];
        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = (String) menuItems.elementAt(i);
        }
        try {
            mainMenu = refreshList(mainMenu, LocalizedMidlet.getText(0), List.IMPLICIT, menuLabels, null);
            mainMenu.addCommand(backCommand);
            mainMenu.setCommandListener(this);
            toggleList = refreshList(toggleList, "", List.IMPLICIT, new String[] {LocalizedMidlet.getText(31), LocalizedMidlet.getText(32)}, null);
            toggleList.addCommand(backCommand);
            toggleList.setCommandListener(this);
            modeList = refreshList(modeList, LocalizedMidlet.getText(10), List.IMPLICIT, new String[] {LocalizedMidlet.getText(11), LocalizedMidlet.getText(12)}, null);
            modeList.addCommand(backCommand);
            modeList.setCommandListener(this);
        } catch (Exception e) {}
        serviceRepaints();
        // Starts the game clock from system time; after this run only adds 50 per unpaused frame.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Game thread: runs setup, then loops, drawing the pause or press-any-key screen, carrying out
     * queued commands and otherwise stepping the game about every 50 ms.
     */
    public final void run() {
        // Set-up runs here, on this thread, rather than in the constructor.
        initialize();
        waitingForKey = showMessageOnResume;
        showMessageOnResume = false;
        while (running) {
            // Pause loop: sound 0 is kept stopped and the screen redrawn every 30 ms; star
            // resumes, clears the keys and sets the music to start after 20 frames.
            if (showingPauseScreen) {
                Sprite.stopSound(0);
                // Only the star key dismisses the pause screen.
                if ((keyState & 4096) != 0) {
                    showingPauseScreen = false;
                    isPaused = false;
                    musicPending = true;
                    keyState = 0;
                    musicCountdown = 20;
                }
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {}
                repaint();
                serviceRepaints();
                continue;
            }

            if (waitingForKey) {
                // Waits for any key with a 20 ms redraw loop; the key that ends the wait is
                // cleared so it does not reach the game.
                if (keyState == 0) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {}
                    continue;
                }
                keyState = 0;
                waitingForKey = false;
            }
            // Commands queued by commandAction run here on this thread, one per pass, so UI
            // callbacks never change game state while a frame is in progress. The command is
            // taken off the queue first, so one queued while it runs is kept for the next pass.
            if (pendingCommand != null) {
                Command command;
                Displayable displayable;
                synchronized (this) {
                    command = pendingCommand;
                    displayable = pendingDisplayable;
                    pendingCommand = null;
                    pendingDisplayable = null;
                }
                dispatchCommand(command, displayable);
                continue;
            }
            // Frame step: clears keyEvents 100 ms of game clock after the last press, updates the
            // game, advances the clock 50 ms unless paused, then sleeps the rest of 50 ms.
            // Example: an update taking 35 ms sleeps 15 ms; one over 50 ms does not sleep.
            long frameStart = System.currentTimeMillis();
            if (lastFrameTime - lastKeyTime >= 100) {
                keyEvents = 0;
            }
            musicCountdown--;
            updateGame();
            if (!isPaused) {
                lastFrameTime += 50L;
            }
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < 50L) {
                try {
                    Thread.sleep(50L - elapsed);
                } catch (Exception e) {}
            }
        }
        Sprite.releaseMusic();
    }

    /**
     * Drops the entry table; the pack bytes in resourceData stay loaded, and readResource needs
     * loadResourcePack again before it can search.
     */
    public static final void releaseResources() {
        resourceOffsets = null;
        resourceSizes = null;
        resourceNames = null;
    }

    // A pack starts with the data offset and the entry count, followed by name, offset and size of each entry.
    public static final void loadResourcePack(String name) throws Exception {
        // On the first call reads both packs whole into resourceData, then parses the table of the
        // named pack unless it is already current. Only the exact name /resource0.pak selects pack
        // 0; any other name selects pack 1.
        if (!resourcesLoaded) {
            resourcesLoaded = true;
            resourceData = new byte[2][];
            for (int i = 0; i < resourceData.length; i++) {
                System.gc();
                InputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/resource" + i + ".pak"));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int c = 0;
                while ((c = in.read()) != -1) {
                    baos.write(c);
                }
                System.gc();
                resourceData[i] = baos.toByteArray();
                System.gc();
                in.close();
            }
            System.gc();
        }
        // The stream is closed even when the pack is current, so readResource reopens it at its
        // next read.
        closeResourceStream();
        if (name.equals(currentResource) && resourceNames != null) {
            return;
        }
        currentResource = name;
        try {
            int index = 1;
            if (currentResource.equals("/resource0.pak")) {
                index = 0;
            }
            resourceStream = new DataInputStream(new ByteArrayInputStream(resourceData[index]));
            short base = resourceStream.readShort();
            resourceNames = new String[resourceStream.readShort()];
            resourceOffsets = new int[resourceNames.length];
            resourceSizes = new short[resourceNames.length];
            for (int i = 0; i < resourceNames.length; i++) {
                resourceNames[i] = resourceStream.readUTF();
                // Offsets are stored relative to the data offset and made absolute here.
                resourceOffsets[i] = resourceStream.readInt() + base;
                resourceSizes[i] = resourceStream.readShort();
            }
            // The position is taken to be the data offset, and the next read skips on from there.
            readPosition = base;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the entry by a linear search of the names and reads its bytes, returning null for an
     * unknown name; loadResourcePack must have run first. Reads in rising offset order only skip
     * forward. Example: at position 100, an entry at 120 of size 30 skips 20 and leaves the
     * position at 150; an entry at 110 next reopens the pack and skips 110.
     */
    public static final byte[] readResource(String name) throws Exception {
        for (int i = 0; i < resourceNames.length; i++) {
            if (name.equals(resourceNames[i])) {
                // Reopen the pack when the entry lies behind the current read position
                if (resourceOffsets[i] < readPosition || resourceStream == null) {
                    if (resourceStream != null) {
                        closeResourceStream();
                    }
                    int index = 1;
                    if (currentResource.equals("/resource0.pak")) {
                        index = 0;
                    }
                    resourceStream = new DataInputStream(new ByteArrayInputStream(resourceData[index]));
                    readPosition = 0;
                }
                // The stream is positioned just after the previous entry, so only the gap between
                // that position and this entry is skipped; after a reopen the position is zero and the
                // skip covers the whole offset.
                resourceStream.skip(resourceOffsets[i] - readPosition);
                // Sizes are signed shorts, so an entry holds at most 32767 bytes.
                byte[] data = new byte[resourceSizes[i]];
                readPosition = resourceOffsets[i] + resourceSizes[i];
                resourceStream.readFully(data);
                return data;
            }
        }
        return null;
    }

    /**
     * Sets the stream to null whether or not close fails, so readResource knows to reopen.
     */
    public static final void closeResourceStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
                resourceStream = null;
            } catch (Exception e) {
                resourceStream = null;
            }
        }
    }

    /**
     * Multiplies the number of whole 32-pixel cells in each direction. Example: 100 by 70 gives 3
     * times 2 = 6.
     */
    public static final int cellArea(int width, int height) {
        return (width >> 5) * (height >> 5);
    }

    /**
     * Returns the ratio scaled by 1024. Example: 3 and 4 give 3072 / 4 = 768, that is 0.75 times
     * 1024. denominator must not be zero.
     */
    public static final int fixedRatio(int numerator, int denominator) {
        return (numerator << 10) / denominator;
    }

    /**
     * Splits text into lines no wider than maxWidth in font, breaking at spaces, at CJK characters
     * and at newlines. A line grows one break at a time until it is too wide, then falls back to
     * the last fitting break; a first piece too wide on its own is cut character by character.
     * Example: with room for ab but not ab cd, "ab cd" gives ab and cd. text must not be empty.
     */
    public static final String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int length = text.length();
        int start = 0;
        String line = null;
        do {
            int pos = start;
            // Character code 10 is the newline; a line never runs past it.
            int newlinePos = text.indexOf(10, pos);
            int lastGoodPos = start;
            String lastGoodLine = null;
            do {
                lastGoodPos = pos;
                lastGoodLine = line;
                pos = findBreak(text, pos);
                if (newlinePos > -1 && newlinePos < pos) {
                    pos = newlinePos;
                }
                // Lines are trimmed, so spaces at the breaks are dropped from the output.
                line = text.substring(start, pos).trim();
                if (font.stringWidth(line) > maxWidth) {
                    if (lastGoodPos != start) {
                        pos = lastGoodPos;
                        line = lastGoodLine;
                    } else {
                        int truncPos = line.length() - 1;
                        while (truncPos > 0) {
                            String truncLine = line.substring(0, truncPos);
                            if (font.stringWidth(truncLine) <= maxWidth) {
                                pos = lastGoodPos + truncPos;
                                line = truncLine;
                                break;
                            }
                            truncPos--;
                        }
                    }
                    break;
                }
                // The newline itself is skipped so the next line starts after it.
                if (pos == newlinePos) {
                    pos++;
                    break;
                }
            } while (pos < length);
            lines.addElement(line);
            start = pos;
        } while (start < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the end of the next breakable piece from start: one past a CJK character at start,
     * the first CJK character after start, or one past the next space, else the end of text. text
     * must have a character at start.
     */
    private static final int findBreak(String text, int start) {
        int c = text.charAt(start);
        if (isCjkChar(c)) return start + 1;
        int spacePos = -1;
        for (spacePos = 0; (spacePos = text.indexOf(32, start)) == 0; start++) {}
        int end = spacePos == -1 ? text.length() : spacePos + 1;
        for (int i = start + 1; i < end; i++) {
            c = text.charAt(i);
            if (isCjkChar(c)) return i;
        }
        return end;
    }

    // Characters that may be broken between, as in CJK text
    private static final boolean isCjkChar(int c) {
        return c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504;
    }

    /**
     * Switching to the canvas while the game is in state 1 starts sound 0 looping; switching to
     * the main menu stops it.
     */
    public static final void setScreen(Displayable displayable) {
        instance.display.getCurrent();
        if (gameState != null && gameState.state == 1 && displayable == instance) {
            Sprite.playSound(0, true);
        }
        if (displayable == instance.mainMenu) {
            Sprite.stopSound(0);
        }
        instance.display.setCurrent(displayable);
    }

    static {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        new Command(" ", Command.BACK, 0);
    }
}
