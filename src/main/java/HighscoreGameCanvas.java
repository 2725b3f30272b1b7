/*
 * Runs a MIDP game shell on one canvas: menus, option toggles, a local high-score table, a saved
 * game, keypad input, a fixed 50 ms game loop and reads from packed resource files. The
 * constructor starts a thread whose run method first calls initialize and then loops for good.
 * Each pass of the loop either handles one queued UI command or advances the scene by one frame,
 * so menu handling and game updates share a single thread. Most state is held in static fields,
 * and GameState, Sprite and ScoreSender read or set that state directly. Option flags, scores, the
 * player name and the saved game are each kept in their own record store.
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
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class HighscoreGameCanvas extends ScoreSender implements CommandListener, Runnable {
	/**
	 * Set when the "i-am" application property exists; it turns off uploads and starts new games
	 * at loop 13.
	 */
	public static boolean devBuild;
	/**
	 * Set in initialize when the microedition.platform system property contains "3650"; it changes
	 * the help text and ignores the 2 key.
	 */
	public static boolean is3650Device;
	public static final byte[] keyBytes = "5HaGgYV3lmA".getBytes();
	/**
	 * Cleared in initialize by the ms-highscoreUpload property "0" or by a dev build; when false,
	 * the main menu leaves out the online scores entry.
	 */
	public static boolean uploadEnabled = true;
	/**
	 * Default endpoint and codes given to ScoreSender; initialize replaces each one with the
	 * matching application property when that property is present.
	 */
	public static String highscoreUrl = "http://scores.example/hiscore/in";
	public static String gameCode = "mssdcc";
	public static String portalCode = "ExamplePortal";
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static HighscoreGameCanvas activeCanvas;
	public static boolean paused;
	/**
	 * Ten entries, highest first, with highScoreNames matched by index; syncScores fills both at
	 * start-up, and recordScore swaps in new arrays rather than editing these in place.
	 */
	public static int[] highScores = new int[10];
	public static String[] highScoreNames = new String[10];
	public Command backCommand;
	public Command submitCommand;
	public Command newGameCommand;
	public static SpriteList spriteList = new SpriteList();
	/**
	 * Game clock in milliseconds; run adds 50 per frame only while not paused, so it stops during
	 * menus that set paused.
	 */
	public static long frameTime;
	public static long lastKeyTime;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Bit mask of keys held now; keyPressed sets bits and releaseKey clears them.
	 */
	public static int keyState;
	/**
	 * Bits of every key pressed since the last clear; run zeroes it once frameTime is 100 ms or
	 * more past lastKeyTime, which is two unpaused frames.
	 */
	public static int keyEvents;
	/**
	 * Entries are added in initialize, and which ones are added depends on the saved game and the
	 * upload setting, so handleCommand finds them by label text and not by index.
	 */
	public List mainMenu = new List(Strings.get(0), List.IMPLICIT);
	public List optionsList;
	public List toggleList;
	public List modeList;
	public Form helpForm;
	public Form confirmForm;
	public Form aboutForm;
	public Form scoresForm;
	public Form nameForm;
	public Form resultForm;
	public TextField nameField;
	public Display display;
	public ChoiceGroup answerChoices;
	public static GameState scene;
	/**
	 * One flag per option; bit i of the "sets" record stores flag i, and the toggle list reads and
	 * writes them by index in optionsList.
	 */
	public static boolean[] optionFlags = new boolean[10];
	public static String playerName = "";
	public static String lastResource = "";
	/**
	 * Stays true until the server reports a rank; while it is true, the mode list offers a send
	 * screen rather than the plain result form.
	 */
	public static boolean hasNewTopScore;
	/**
	 * 1 after choosing the online scores view and 2 after choosing to send; handleServerResponse
	 * uses it to decide where a failed request leads.
	 */
	public int menuMode;
	public static long questionId;
	public Command sendCommand;
	public Command answerCommand;
	public boolean hasSavedGame;
	public MIDlet midlet;
	public static Form alertForm;
	public static Displayable alertReturn;
	public Displayable pendingDisplayable;
	public Command pendingCommand;
	public static DataInputStream pakStream = null;
	public static String currentPak = "";
	public static String[] entryNames;
	public static int[] entryOffsets;
	public static short[] entrySizes;
	/**
	 * Byte offset that readEntry treats as the current position in pakStream, so it can skip
	 * forward without reopening the stream.
	 */
	public static int streamPosition = 0;
	public static boolean paksLoaded;
	/**
	 * Whole contents of /resource0.pak and /resource1.pak, read once by openPak and used to
	 * rebuild pakStream as often as needed.
	 */
	public static byte[][] pakData;

	/**
	 * Makes the canvas current before anything is set up and runs initialize on the new thread, so
	 * the commands and menus stay null until that thread has reached them.
	 */
	public HighscoreGameCanvas(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.display = Display.getDisplay(midlet);
		this.display.setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Packs the flags so that bit i holds flag i, for example flags 0 and 2 give 5. Loading passes
	 * -1 as the default, so on first run the store receives all ones and every flag turns on.
	 * Loading only sets flags and never clears one.
	 */
	public void syncOptionFlags(final boolean save) {
		if (save) {
			int bits = 0;
			for (int i = 0; i < optionFlags.length; ++i) {
				if (optionFlags[i]) {
					bits |= 1 << i;
				}
			}
			readOrWriteInt("sets", bits, true);
		} else {
			final int bits = readOrWriteInt("sets", -1, false);
			for (int j = 0; j < optionFlags.length; ++j) {
				if ((bits & 1 << j) != 0x0) {
					optionFlags[j] = true;
				}
			}
		}
	}

	/**
	 * Opening with create set makes an empty "gs" store when none exists; an empty store or any
	 * error counts as no saved game.
	 */
	public static boolean checkSavedGame() {
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore("gs", true);
			return openRecordStore.getNumRecords() > 0;
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	public static void insertUniqueItem(final List list, final String s, final int n) {
		boolean b = false;
		for (int i = 0; i < list.size(); ++i) {
			if (list.getString(i).equals(s)) {
				b = true;
				break;
			}
		}
		if (!b) {
			list.insert(n, s, null);
		}
	}

	/**
	 * The store is deleted and made again so that the single record always has id 1, which is the
	 * id loadGame reads. Record layout: current level, previous level, loop count, progress,
	 * score, the collected count, then that many ints. Errors are dropped without any report.
	 */
	public static void saveGame() {
		RecordStore openRecordStore = null;
		try {
			try {
				RecordStore.deleteRecordStore("gs");
			} catch (Exception ex) {
			}
			openRecordStore = RecordStore.openRecordStore("gs", true);
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(out);
			dataOutputStream.writeInt(GameState.currentLevel);
			dataOutputStream.writeInt(GameState.previousLevel);
			dataOutputStream.writeInt(GameState.loopCount);
			dataOutputStream.writeInt(Player2.progress);
			dataOutputStream.writeInt(Player2.score);
			dataOutputStream.writeInt(Player2.collected.size());
			for (int n = 0; n < Player2.collected.size(); ++n) {
				dataOutputStream.writeInt(((Integer) Player2.collected.elementAt(n)).intValue());
			}
			final byte[] byteArray = out.toByteArray();
			openRecordStore.addRecord(byteArray, 0, byteArray.length);
		} catch (Exception ex3) {
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * Reads record 1 in the order saveGame wrote it. A missing record or short data throws, which
	 * ends the reading early, so the fields read before that point keep their new values.
	 */
	public static void loadGame() {
		RecordStore openRecordStore = null;
		try {
			openRecordStore = RecordStore.openRecordStore("gs", true);
			final ByteArrayInputStream in = new ByteArrayInputStream(openRecordStore.getRecord(1));
			final DataInputStream dataInputStream = new DataInputStream(in);
			GameState.currentLevel = dataInputStream.readInt();
			GameState.previousLevel = dataInputStream.readInt();
			GameState.loopCount = dataInputStream.readInt();
			Player2.progress = dataInputStream.readInt();
			Player2.score = 0;
			// the stored score is skipped
			dataInputStream.readInt();
			final int count = dataInputStream.readInt();
			Player2.collected = new Vector();
			for (int n = 0; n < count; ++n) {
				Player2.collected.addElement(new Integer(dataInputStream.readInt()));
			}
		} catch (Exception ex3) {
		} finally {
			try {
				if (openRecordStore != null) {
					openRecordStore.closeRecordStore();
				}
			} catch (Exception ex2) {
			}
		}
	}

	/**
	 * In write mode, with a store that holds a record, record 1 is replaced and the value comes
	 * back unchanged. Any error returns the value that was passed in.
	 */
	public int readOrWriteInt(final String storeName, int value, final boolean write) {
		try {
			final RecordStore openRecordStore = RecordStore.openRecordStore(storeName, true);
			// The value is always packed big-endian; it is stored only when the store is empty or
			// when write is set.
			final byte[] data = { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
			if (openRecordStore.getNumRecords() == 0) {
				openRecordStore.addRecord(data, 0, data.length);
			} else if (write) {
				openRecordStore.setRecord(1, data, 0, data.length);
			} else if (!write) {
				// Read path: the first record is decoded big-endian. If the store was empty, the
				// given value is stored and returned instead, so the caller's value becomes the
				// default.
				value = 0;
				final byte[] record = openRecordStore.getRecord(1);
				value |= (record[0] & 0xFF) << 24;
				value |= (record[1] & 0xFF) << 16;
				value |= (record[2] & 0xFF) << 8;
				value |= (record[3] & 0xFF);
			}
			openRecordStore.closeRecordStore();
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * An empty store takes the given name and returns it, so the caller's name becomes the
	 * default. Write mode deletes the store and adds a new record. Read mode decodes the record
	 * with the highest id, found as getNextRecordID minus one.
	 */
	public static String readOrWriteName(String name, final boolean write) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore("name", true);
			final byte[] bytes = name.getBytes();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(bytes, 0, bytes.length);
			} else if (write) {
				recordStore.closeRecordStore();
				recordStore = null;
				RecordStore.deleteRecordStore("name");
				recordStore = RecordStore.openRecordStore("name", true);
				recordStore.addRecord(bytes, 0, bytes.length);
			} else {
				name = new String(recordStore.getRecord(recordStore.getNextRecordID() - 1));
			}
			recordStore.closeRecordStore();
		} catch (Exception ex) {}
		return name;
	}

	public void showHelp() {
		this.helpForm = new Form(Strings.get(6));
		if (HighscoreGameCanvas.is3650Device) {
			this.helpForm.append(Strings.get(99));
		} else {
			final String[] array3 = { Strings.get(103), Strings.get(102) };
			// On a 96 by 65 screen both format arguments are blanked, so the help text leaves out
			// those two parts.
			if (HighscoreGameCanvas.screenWidth == 96 && HighscoreGameCanvas.screenHeight == 65) {
				array3[0] = "";
				array3[1] = "";
			}
			this.helpForm.append(Strings.format(100, array3));
		}
		this.helpForm.append(Strings.get(7));
		this.helpForm.addCommand(this.backCommand);
		this.helpForm.setCommandListener(this);
		this.display.setCurrent(this.helpForm);
	}

	public void showAbout() {
		(this.aboutForm = new Form(Strings.get(8))).append(Strings.get(23));
		this.aboutForm.addCommand(this.backCommand);
		this.aboutForm.setCommandListener(this);
		this.display.setCurrent(this.aboutForm);
	}

	/**
	 * The text field starts with the current player name and is limited to 10 characters with no
	 * input constraint; submitCommand is made again on each call and used as an OK command.
	 */
	public void showNameEntry(final int rank, final int score) {
		(this.nameForm = new Form(Strings.get(38))).append(Strings.format(41, new String[] { "" + score }) + "\n");
		this.nameForm.append(Strings.format(42, new String[] { "" + rank }) + "\n");
		this.nameField = new TextField(Strings.get(43), HighscoreGameCanvas.playerName, 10, 0);
		this.nameForm.append(this.nameField);
		this.submitCommand = new Command(Strings.get(44), 4, 0);
		this.nameForm.addCommand(this.submitCommand);
		this.nameForm.setCommandListener(this);
		this.display.setCurrent(this.nameForm);
	}

	/**
	 * With insert set, the new entry goes above the first entry it equals or beats. For example,
	 * with scores 500, 400, 300 and a new 400, the result is 500, new 400, old 400, 300, and the
	 * last entry drops off. The table is saved even when the score places nowhere. Without insert,
	 * nothing changes and the 1-based rank comes back, which is 2 in that example, or -1 when the
	 * score is below all ten. The insert path always returns -1.
	 */
	public int recordScore(final String name, final int score, final boolean insert) {
		if (insert) {
			final int[] scores = new int[HighscoreGameCanvas.highScores.length];
			final String[] names = new String[HighscoreGameCanvas.highScores.length];
			for (int n2 = 0; n2 < HighscoreGameCanvas.highScores.length; ++n2) {
				scores[n2] = HighscoreGameCanvas.highScores[n2];
				names[n2] = HighscoreGameCanvas.highScoreNames[n2];
			}
			for (int pos = 0; pos < HighscoreGameCanvas.highScores.length; ++pos) {
				if (score >= HighscoreGameCanvas.highScores[pos]) {
					if (pos == 0) {
						HighscoreGameCanvas.hasNewTopScore = true;
					}
					// The entries from pos down move one place lower into the copies, and the last
					// one drops off; the copies keep the reads from the live arrays free of
					// overwritten values.
					for (int n4 = pos; n4 < HighscoreGameCanvas.highScores.length - 1; ++n4) {
						scores[n4 + 1] = HighscoreGameCanvas.highScores[n4];
						names[n4 + 1] = HighscoreGameCanvas.highScoreNames[n4];
					}
					scores[pos] = score;
					names[pos] = name;
					break;
				}
			}
			HighscoreGameCanvas.highScores = scores;
			HighscoreGameCanvas.highScoreNames = names;
			this.syncScores(1);
		} else {
			for (int n5 = 0; n5 < HighscoreGameCanvas.highScores.length; ++n5) {
				if (score >= HighscoreGameCanvas.highScores[n5]) {
					return n5 + 1;
				}
			}
		}
		return -1;
	}

	/**
	 * Lists each entry as "rank. name - score" between the header and footer text, and reads both
	 * arrays up to the length of the scores array.
	 */
	public void showScores(final String s, final String s2, final String s3, final int[] array, final String[] array2) {
		this.scoresForm = new Form(s);
		this.scoresForm.append(s2);
		for (int n = 0; n < array.length; ++n) {
			this.scoresForm.append((n + 1) + ". " + array2[n] + " - " + array[n] + "\n");
		}
		this.scoresForm.append(s3);
		this.scoresForm.addCommand(this.backCommand);
		this.scoresForm.setCommandListener(this);
		this.display.setCurrent(this.scoresForm);
	}

	/**
	 * The form is sent back to alertReturn when Back is pressed, through handleCommand; it needs
	 * activeCanvas to be set, which initialize does first.
	 */
	public static void showAlert(final String title, final String message, final Displayable alertReturn, final AlertType alertType) {
		HighscoreGameCanvas.alertReturn = alertReturn;
		(HighscoreGameCanvas.alertForm = new Form(title)).append(message);
		HighscoreGameCanvas.alertForm.addCommand(HighscoreGameCanvas.activeCanvas.backCommand);
		HighscoreGameCanvas.alertForm.setCommandListener(HighscoreGameCanvas.activeCanvas);
		HighscoreGameCanvas.activeCanvas.display.setCurrent(HighscoreGameCanvas.alertForm);
	}

	public synchronized void commandAction(final Command pendingCommand, final Displayable pendingDisplayable) {
		// Commands are only queued here and are handled on the game thread in run, so UI handling
		// and game updates never run at the same time. A second command that arrives before the
		// first is taken off the queue replaces it.
		this.pendingCommand = pendingCommand;
		this.pendingDisplayable = pendingDisplayable;
	}

	/**
	 * Runs only on the game thread, called from run, or from itself for a new game with no saved
	 * game. The send and answer branches come first and may fall through to the Back or new game
	 * checks, since those use separate command objects.
	 */
	public void handleCommand(final Command command, final Displayable displayable) {
		if (command == this.sendCommand) {
			final Form form = new Form(Strings.get(19));
			form.append(Strings.get(13));
			this.display.setCurrent(form);
			// Passes the first table entry's name and score with the number 1; nothing is done
			// with the object after it is built.
			new ScoreSender(HighscoreGameCanvas.highscoreUrl, 1, HighscoreGameCanvas.gameCode, HighscoreGameCanvas.portalCode, "score", HighscoreGameCanvas.highScoreNames[0], "" + HighscoreGameCanvas.highScores[0]);
		} else if (command == this.answerCommand) {
			try {
				// Builds the request with the number 4, writes three key and value pairs as UTF
				// strings to its out stream, and only then starts it on its own thread. Any error
				// drops the answer with no message.
				final ScoreSender scoreSender = new ScoreSender(HighscoreGameCanvas.highscoreUrl, 4, HighscoreGameCanvas.gameCode, HighscoreGameCanvas.portalCode, "a", "", "");
				scoreSender.out.writeUTF("questionId");
				scoreSender.out.writeUTF("" + HighscoreGameCanvas.questionId);
				scoreSender.out.writeUTF("questionResponse");
				scoreSender.out.writeUTF("" + this.answerChoices.getSelectedIndex());
				scoreSender.out.writeUTF("ap-questionComment");
				scoreSender.out.writeUTF("");
				final Form form2 = new Form(Strings.get(19));
				this.answerChoices = null;
				form2.append(Strings.get(13));
				this.display.setCurrent(form2);
				new Thread(scoreSender).start();
			} catch (Exception ex) {}
		}
		// Each screen returns to the one that opened it. The options list saves the flags to the
		// store as it closes, and the toggle list goes back to the options list. Any other screen
		// returns to the game canvas.
		if (command == this.backCommand) {
			HighscoreGameCanvas.paused = false;
			if (displayable == this.confirmForm) {
				this.confirmForm = null;
				this.display.setCurrent(this.mainMenu);
			} else if (displayable == HighscoreGameCanvas.alertForm) {
				HighscoreGameCanvas.alertForm = null;
				this.display.setCurrent(HighscoreGameCanvas.alertReturn);
				HighscoreGameCanvas.alertReturn = null;
			} else if (displayable == this.helpForm || displayable == this.aboutForm || displayable == this.optionsList || displayable == this.scoresForm || displayable == this.modeList) {
				if (displayable == this.optionsList) {
					this.syncOptionFlags(true);
				}
				this.optionsList = null;
				this.scoresForm = null;
				this.helpForm = null;
				this.aboutForm = null;
				this.display.setCurrent(this.mainMenu);
			} else if (displayable == this.resultForm) {
				this.resultForm = null;
				this.display.setCurrent(this.modeList);
			} else if (displayable == this.toggleList) {
				this.display.setCurrent(this.optionsList);
			} else {
				this.display.setCurrent(this);
			}
		} else if (command == this.newGameCommand) {
			this.confirmForm = null;
			GameState.gameTime = 28000;
			GameState.savedSlot = 0;
			GameState.loopCount = 1;
			if (HighscoreGameCanvas.devBuild) {
				GameState.loopCount = 13;
			}
			GameState.previousLevel = -2;
			GameState.currentLevel = 0;
			HighscoreGameCanvas.paused = false;
			this.startNewGame(false);
		} else if (command == this.submitCommand) {
			final String name = this.nameField.getString();
			// A blank or all-space name shows an alert that returns to the name form; the name is
			// written to the store only when it differs from the current one.
			if (name.trim().equals("")) {
				showAlert(Strings.get(27), Strings.get(37), this.nameForm, AlertType.ERROR);
			} else {
				if (!HighscoreGameCanvas.playerName.equals(name)) {
					HighscoreGameCanvas.playerName = readOrWriteName(name, true);
				}
				this.recordScore(name, Player2.score, true);
				this.showScores(Strings.get(27), "", "", HighscoreGameCanvas.highScores, HighscoreGameCanvas.highScoreNames);
			}
		} else if (displayable instanceof List && command == List.SELECT_COMMAND) {
			final List list = (List) displayable;
			final String label = list.getString(list.getSelectedIndex());
			if (displayable == this.modeList) {
				if (label.equals(Strings.get(10))) {
					this.menuMode = 1;
					this.fetchHighScores();
				} else if (label.equals(Strings.get(11))) {
					this.menuMode = 2;
					// If a new top score has not yet been reported, the send screen is offered;
					// otherwise the result form says so and Back returns to the mode list.
					if (HighscoreGameCanvas.hasNewTopScore) {
						this.showRetryScreen(false);
					} else {
						(this.resultForm = new Form(Strings.get(19))).append(Strings.get(14));
						this.resultForm.addCommand(this.backCommand);
						this.resultForm.setCommandListener(this);
						this.display.setCurrent(this.resultForm);
					}
				}
			} else if (displayable == this.mainMenu) {
				if (label.equals(Strings.get(1))) {
					// With a saved game present, a confirm form is shown first because a new game
					// replaces progress; with none, the new game starts at once.
					if (this.hasSavedGame) {
						(this.confirmForm = new Form(Strings.get(1))).append(Strings.get(101));
						this.confirmForm.addCommand(this.newGameCommand);
						this.confirmForm.setCommandListener(this);
						this.confirmForm.addCommand(this.backCommand);
						this.display.setCurrent(this.confirmForm);
					} else {
						this.handleCommand(this.newGameCommand, this.mainMenu);
					}
				} else if (label.equals(Strings.get(51))) {
					// Resume sets the flag and sends event 45 to the running GameState for its
					// active player, then shows the canvas again.
					GameState.resumeGame = true;
					GameState.instance.triggerEvent(GameState.instance.activePlayer, 45, 0, 0);
					HighscoreGameCanvas.paused = false;
					this.display.setCurrent(this);
				} else if (label.equals(Strings.get(27))) {
					this.showScores(Strings.get(27), "", "", HighscoreGameCanvas.highScores, HighscoreGameCanvas.highScoreNames);
				} else if (label.equals(Strings.get(50))) {
					GameState.gameTime = 28000;
					GameState.savedSlot = 0;
					GameState.currentLevel = 0;
					HighscoreGameCanvas.paused = false;
					this.startNewGame(true);
				} else if (label.equals(Strings.get(2))) {
					HighscoreGameCanvas.paused = false;
					Strings.exitApp();
				} else if (label.equals(Strings.get(9))) {
					this.display.setCurrent(this.modeList);
				} else if (label.equals(Strings.get(24))) {
					(this.optionsList = new List(Strings.get(24), List.IMPLICIT)).append(Strings.get(26), null);
					this.optionsList.append(Strings.get(28), null);
					this.optionsList.append(Strings.get(34), null);
					this.optionsList.addCommand(this.backCommand);
					this.optionsList.setCommandListener(this);
					this.display.setCurrent(this.optionsList);
				} else if (label.equals(Strings.get(6))) {
					this.showHelp();
				} else if (label.equals(Strings.get(8))) {
					this.showAbout();
				}
			} else if (displayable == this.toggleList) {
				// Index 0 of the toggle list means on. For option 0, turning it on plays sound 5
				// while a game exists and sound 0 otherwise, and turning it off stops both. The
				// new value is stored at the index chosen in optionsList.
				boolean b = this.toggleList.getSelectedIndex() == 0;
				if (this.optionsList.getSelectedIndex() == 0) {
					if (b && !optionFlags[0]) {
						optionFlags[0] = true;
						if (GameState.instance != null) {
							FlipImage.playSound(5, true);
						} else {
							FlipImage.playSound(0, true);
						}
					} else if (!b && optionFlags[0]) {
						FlipImage.stopSound(0);
						FlipImage.stopSound(5);
					}
				}
				optionFlags[this.optionsList.getSelectedIndex()] = b;
				this.display.setCurrent(this.optionsList);
			} else if (displayable == this.optionsList) {
				// Preselects the toggle list to match the current flag and titles it with the
				// option's label, so the next choice knows which flag to change.
				if (optionFlags[this.optionsList.getSelectedIndex()]) {
					this.toggleList.setSelectedIndex(0, true);
				} else {
					this.toggleList.setSelectedIndex(1, true);
				}
				this.toggleList.setTitle(label);
				this.display.setCurrent(this.toggleList);
			}
		}
	}

	/**
	 * Shows a waiting form and then builds a ScoreSender with the number 2; an error at this point
	 * is dropped and the waiting form stays on screen.
	 */
	public void fetchHighScores() {
		final Form form = new Form(Strings.get(15));
		form.append(Strings.get(16));
		this.display.setCurrent(form);
		try {
			new ScoreSender(HighscoreGameCanvas.highscoreUrl, 2, HighscoreGameCanvas.gameCode, HighscoreGameCanvas.portalCode, "score", "", "");
		} catch (Exception ex) {}
	}

	/**
	 * Mode 0 loads and any other value saves. Loading an empty "a" store seeds ten entries from
	 * 20000 down to 11000 in steps of 1000, with two names taking turns, and then saves them. A
	 * load reads the record with the highest id: a top-score flag, then an int score and a UTF
	 * name per entry. Saving deletes and makes the store again so it holds one record.
	 */
	public void syncScores(final int n) {
		RecordStore openRecordStore = null;
		try {
			if (n == 0) {
				openRecordStore = RecordStore.openRecordStore("a", true);
				if (openRecordStore.getNumRecords() == 0) {
					HighscoreGameCanvas.hasNewTopScore = false;
					for (int n2 = 0; n2 < HighscoreGameCanvas.highScores.length; ++n2) {
						HighscoreGameCanvas.highScores[n2] = 20000 - n2 * 1000;
						HighscoreGameCanvas.highScoreNames[n2] = ((n2 % 2 == 0) ? Strings.get(48) : Strings.get(49));
					}
					openRecordStore.closeRecordStore();
					this.syncScores(1);
					return;
				}
				final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(openRecordStore.getRecord(openRecordStore.getNextRecordID() - 1)));
				HighscoreGameCanvas.hasNewTopScore = dataInputStream.readBoolean();
				for (int n3 = 0; n3 < HighscoreGameCanvas.highScores.length; ++n3) {
					HighscoreGameCanvas.highScores[n3] = dataInputStream.readInt();
					HighscoreGameCanvas.highScoreNames[n3] = dataInputStream.readUTF();
				}
				dataInputStream.close();
			} else {
				final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeBoolean(HighscoreGameCanvas.hasNewTopScore);
				for (int n4 = 0; n4 < HighscoreGameCanvas.highScores.length; ++n4) {
					dataOutputStream.writeInt(HighscoreGameCanvas.highScores[n4]);
					dataOutputStream.writeUTF(HighscoreGameCanvas.highScoreNames[n4]);
				}
				try {
					RecordStore.deleteRecordStore("a");
				} catch (Exception ex) {}
				openRecordStore = RecordStore.openRecordStore("a", true);
				openRecordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.size());
				dataOutputStream.close();
			}
		} catch (Exception ex2) {}
		if (openRecordStore != null) {
			try {
				openRecordStore.closeRecordStore();
			} catch (Exception ex3) {}
		}
	}

	/**
	 * Continuing keeps the collected items and sets restartPending, while a new game empties them;
	 * both reset progress to 2 and score to 0. If the current scene is in state 3, that GameState
	 * is reused through pendingResume; otherwise a new GameState(2) replaces it. The scene must
	 * not be null here.
	 */
	public void startNewGame(final boolean continueGame) {
		if (continueGame) {
			GameState.restartPending = true;
		} else {
			Player2.collected = new Vector();
		}
		Player2.progress = 2;
		Player2.score = 0;
		if (HighscoreGameCanvas.scene.state == 3) {
			GameState.instance.pendingResume = true;
			this.display.setCurrent(this);
		} else {
			HighscoreGameCanvas.scene = new GameState(2);
			this.display.setCurrent(this);
		}
	}

	/**
	 * Inserts before the first sprite whose zOrder is equal or greater, so the list stays in
	 * ascending zOrder and a new sprite goes in front of equal ones. For example, with z values 1,
	 * 3, 3, adding 3 puts it at index 1.
	 */
	public void addSprite(final Sprite sprite) {
		for (int count = HighscoreGameCanvas.spriteList.count, i = 0; i < count; ++i) {
			if (sprite.zOrder <= HighscoreGameCanvas.spriteList.sprites[i].zOrder) {
				HighscoreGameCanvas.spriteList.insert(sprite, i);
				return;
			}
		}
		HighscoreGameCanvas.spriteList.add(sprite);
	}

	/**
	 * Draws visible sprites in list order, so those with a higher zOrder are drawn last and appear
	 * on top.
	 */
	public void paintSprites(final Graphics graphics, final int n, final int n2) {
		for (int count = HighscoreGameCanvas.spriteList.count, i = 0; i < count; ++i) {
			if (HighscoreGameCanvas.spriteList.sprites[i].visible) {
				HighscoreGameCanvas.spriteList.sprites[i].draw(graphics, n, n2);
			}
		}
	}

	public void paint(final Graphics graphics) {
		// While initialize is still running, scene is null and activeCanvas is already set, so the
		// loading screen is drawn; before activeCanvas is set, nothing is drawn.
		if (HighscoreGameCanvas.scene != null) {
			HighscoreGameCanvas.scene.drawState(graphics);
		} else if (HighscoreGameCanvas.activeCanvas != null) {
			GameState.drawLoadingScreen(graphics);
		}
	}

	/**
	 * Numeric keys and the two soft key codes map to fixed bits, and any other key goes through
	 * getGameAction. The 5 key and FIRE share bit 0x20, and keys with no action set 0x20000. The
	 * new state is added into keyEvents and the press time is stamped with frameTime.
	 */
	public void keyPressed(final int n) {
		switch (n) {
			case -7: {
				HighscoreGameCanvas.keyState |= 0x80;
				break;
			}
			case -6: {
				HighscoreGameCanvas.keyState |= 0x40;
				break;
			}
			case 35: {
				HighscoreGameCanvas.keyState |= 0x10000;
				break;
			}
			case 42: {
				HighscoreGameCanvas.keyState |= 0x1000;
				break;
			}
			case 48: {
				HighscoreGameCanvas.keyState |= 0x8000;
				break;
			}
			case 49: {
				HighscoreGameCanvas.keyState |= 0x100;
				break;
			}
			case 51: {
				HighscoreGameCanvas.keyState |= 0x200;
				break;
			}
			case 53: {
				HighscoreGameCanvas.keyState |= 0x20;
				break;
			}
			case 55: {
				HighscoreGameCanvas.keyState |= 0x400;
				break;
			}
			case 57: {
				HighscoreGameCanvas.keyState |= 0x800;
				break;
			}
			default: {
				// the 2 key is ignored on 3650 devices
				if (HighscoreGameCanvas.is3650Device && n == 50) {
					break;
				}
				switch (this.getGameAction(n)) {
					case Canvas.UP: {
						HighscoreGameCanvas.keyState |= 0x2;
						break;
					}
					case Canvas.LEFT: {
						HighscoreGameCanvas.keyState |= 0x8;
						break;
					}
					case Canvas.RIGHT: {
						HighscoreGameCanvas.keyState |= 0x10;
						break;
					}
					case Canvas.DOWN: {
						HighscoreGameCanvas.keyState |= 0x4;
						break;
					}
					case Canvas.FIRE: {
						HighscoreGameCanvas.keyState |= 0x20;
						break;
					}
					case Canvas.GAME_A: {
						HighscoreGameCanvas.keyState |= 0x2000;
						break;
					}
					case Canvas.GAME_B: {
						HighscoreGameCanvas.keyState |= 0x4000;
						break;
					}
					default: {
						HighscoreGameCanvas.keyState |= 0x20000;
						break;
					}
				}
				break;
			}
		}
		HighscoreGameCanvas.keyEvents |= HighscoreGameCanvas.keyState;
		HighscoreGameCanvas.lastKeyTime = HighscoreGameCanvas.frameTime;
	}

	/**
	 * Clears the same bit that keyPressed set for each key. A 2 key on a 3650 device reaches
	 * getGameAction here even though the press was ignored.
	 */
	public void keyReleased(final int n) {
		switch (n) {
			case -7: {
				this.releaseKey(128);
				break;
			}
			case -6: {
				this.releaseKey(64);
				break;
			}
			case 35: {
				this.releaseKey(65536);
				break;
			}
			case 42: {
				this.releaseKey(4096);
				break;
			}
			case 48: {
				this.releaseKey(32768);
				break;
			}
			case 49: {
				this.releaseKey(256);
				break;
			}
			case 51: {
				this.releaseKey(512);
				break;
			}
			case 53: {
				this.releaseKey(32);
				break;
			}
			case 55: {
				this.releaseKey(1024);
				break;
			}
			case 57: {
				this.releaseKey(2048);
				break;
			}
			default: {
				switch (this.getGameAction(n)) {
					case Canvas.UP: {
						this.releaseKey(2);
						break;
					}
					case Canvas.LEFT: {
						this.releaseKey(8);
						break;
					}
					case Canvas.RIGHT: {
						this.releaseKey(16);
						break;
					}
					case Canvas.DOWN: {
						this.releaseKey(4);
						break;
					}
					case Canvas.FIRE: {
						this.releaseKey(32);
						break;
					}
					case Canvas.GAME_A: {
						this.releaseKey(8192);
						break;
					}
					case Canvas.GAME_B: {
						this.releaseKey(16384);
						break;
					}
					default: {
						this.releaseKey(131072);
						break;
					}
				}
				break;
			}
		}
	}

	public void releaseKey(final int n) {
		HighscoreGameCanvas.keyState &= ~n;
	}

	public void updateScene() {
		if (HighscoreGameCanvas.scene != null) {
			HighscoreGameCanvas.scene.update();
		}
	}

	/**
	 * Reply layout: a long that is skipped, then a status int. Status 1 carries the rank, a title,
	 * a count, that many name and score pairs with scores as text, and a footer. Status 6 carries
	 * a skipped byte, a question id, title, text and the choices. Status -1 or any read error
	 * counts as a failure, and any other status does nothing.
	 */
	public void handleServerResponse(final byte[] array) {
		int n = 0;
		try {
			final ByteArrayInputStream in = new ByteArrayInputStream(array);
			final DataInputStream dataInputStream = new DataInputStream(in);
			dataInputStream.readLong();
			int rank = 0;
			switch (dataInputStream.readInt()) {
				case -1: {
					n = 1;
					break;
				}
				case 1: {
					String s = "";
					rank = dataInputStream.readInt();
					final String title = dataInputStream.readUTF();
					final int count = dataInputStream.readInt();
					// A rank other than -1 means the server took the score, so the pending
					// top-score flag is cleared and saved.
					if (rank != -1) {
						HighscoreGameCanvas.hasNewTopScore = false;
						this.syncScores(1);
						s = Strings.format(42, new String[] { rank + "\n" });
					}
					final String[] names = new String[count];
					final int[] scores = new int[count];
					for (int i = 0; i < count; ++i) {
						names[i] = dataInputStream.readUTF();
						scores[i] = Integer.parseInt(dataInputStream.readUTF());
					}
					this.showScores(title, s, dataInputStream.readUTF(), scores, names);
					break;
				}
				case 6: {
					dataInputStream.readByte();
					HighscoreGameCanvas.questionId = dataInputStream.readInt();
					final String questionTitle = dataInputStream.readUTF();
					final String questionText = dataInputStream.readUTF();
					final int choiceCount = dataInputStream.readInt();
					final Form questionForm = new Form(questionTitle);
					questionForm.append(questionText);
					// ChoiceGroup type 1 is EXCLUSIVE, so exactly one answer can be picked, and
					// its index is what the answer command sends.
					this.answerChoices = new ChoiceGroup("", 1);
					for (int n4 = 0; n4 < choiceCount; ++n4) {
						this.answerChoices.append(dataInputStream.readUTF(), null);
					}
					questionForm.append("\n");
					questionForm.append(this.answerChoices);
					questionForm.addCommand(this.answerCommand);
					questionForm.setCommandListener(this);
					this.display.setCurrent(questionForm);
					break;
				}
			}
		} catch (Exception ex) {
			n = 1;
		}
		if (n != 0) {
			// After the online scores view fails, an error alert returns to the mode list; any
			// other failure shows the send screen again with the failure message.
			if (this.menuMode != 1) {
				this.showRetryScreen(true);
			} else {
				showAlert(Strings.get(21), Strings.get(20), this.modeList, AlertType.ERROR);
			}
		}
	}

	/**
	 * The flag picks the failure text over the normal prompt; both versions offer Send and Back.
	 */
	public void showRetryScreen(final boolean b) {
		this.resultForm = new Form(Strings.get(19));
		String s = Strings.get(18);
		if (b) {
			s = Strings.get(22);
		}
		this.resultForm.append(s);
		this.resultForm.addCommand(this.sendCommand);
		this.resultForm.addCommand(this.backCommand);
		this.resultForm.setCommandListener(this);
		this.display.setCurrent(this.resultForm);
	}

	/**
	 * The canvas is set as active and painted at once, so the loading screen shows while the rest
	 * of set-up runs. If anything in the try block throws, the later properties and the device
	 * check are skipped, but the stores, commands and menus are still built. Screen size is read
	 * once here.
	 */
	public void initialize() {
		try {
			(HighscoreGameCanvas.activeCanvas = this).repaint();
			HighscoreGameCanvas.activeCanvas.serviceRepaints();
			HighscoreGameCanvas.scene = new GameState(1);
			HighscoreGameCanvas.playerName = Strings.get(48);
			// Each application property, when present and trimmed, replaces the matching default
			// set in the field declarations.
			final String urlProp = this.midlet.getAppProperty("ProvisionX-Highscore-Url");
			if (urlProp != null) {
				HighscoreGameCanvas.highscoreUrl = urlProp.trim();
			}
			final String gameCodeProp = this.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
			if (gameCodeProp != null) {
				HighscoreGameCanvas.gameCode = gameCodeProp.trim();
			}
			final String portalCodeProp = this.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
			if (portalCodeProp != null) {
				HighscoreGameCanvas.portalCode = portalCodeProp.trim();
			}
			HighscoreGameCanvas.devBuild = (this.midlet.getAppProperty("i-am") != null);
			final String uploadProp = this.midlet.getAppProperty("ms-highscoreUpload");
			if ((uploadProp != null && uploadProp.trim().equals("0")) || HighscoreGameCanvas.devBuild) {
				HighscoreGameCanvas.uploadEnabled = false;
			}
			final String platform = System.getProperty("microedition.platform");
			if (platform != null && platform.indexOf("3650") != -1) {
				HighscoreGameCanvas.is3650Device = true;
			}
		} catch (Exception ex) {}
		this.syncOptionFlags(false);
		this.syncScores(0);
		// Loads the stored name; on first run the default from Strings.get(25) is stored and
		// returned.
		HighscoreGameCanvas.playerName = readOrWriteName(Strings.get(25), false);
		HighscoreGameCanvas.screenWidth = this.getWidth();
		HighscoreGameCanvas.screenHeight = this.getHeight();
		GameState.canvas = this;
		Sprite.canvas = this;
		// Command types 2 and 4 are the BACK and OK types; newGameCommand and sendCommand share a
		// label but are separate objects, so handleCommand can tell them apart by identity.
		this.backCommand = new Command(Strings.get(5), 2, 0);
		this.newGameCommand = new Command(Strings.get(44), 4, 0);
		this.answerCommand = new Command(Strings.get(12), 2, 1);
		this.sendCommand = new Command(Strings.get(44), 4, 0);
		this.hasSavedGame = checkSavedGame();
		if (this.hasSavedGame) {
			this.mainMenu.append(Strings.get(50), null);
		}
		this.mainMenu.append(Strings.get(1), null);
		this.mainMenu.append(Strings.get(27), null);
		if (HighscoreGameCanvas.uploadEnabled) {
			this.mainMenu.append(Strings.get(9), null);
		}
		this.mainMenu.append(Strings.get(24), null);
		this.mainMenu.append(Strings.get(6), null);
		this.mainMenu.append(Strings.get(8), null);
		this.mainMenu.append(Strings.get(2), null);
		this.mainMenu.addCommand(this.backCommand);
		this.mainMenu.setCommandListener(this);
		this.toggleList = new List("", List.IMPLICIT);
		this.toggleList.append(Strings.get(30), null);
		this.toggleList.append(Strings.get(31), null);
		this.toggleList.addCommand(this.backCommand);
		this.toggleList.setCommandListener(this);
		this.modeList = new List(Strings.get(9), List.IMPLICIT);
		this.modeList.append(Strings.get(10), null);
		this.modeList.append(Strings.get(11), null);
		this.modeList.addCommand(this.backCommand);
		this.modeList.setCommandListener(this);
		this.display.setCurrent(this);
		// The game clock starts from wall time here, after all set-up is done.
		HighscoreGameCanvas.frameTime = System.currentTimeMillis();
	}

	/**
	 * A queued command is taken under the lock, which also guards commandAction, and is handled in
	 * place of a frame. Otherwise one frame runs and the thread sleeps for what is left of 50 ms.
	 * A frame that takes 50 ms or more starts the next one at once.
	 */
	public void run() {
		this.initialize();
		while (true) {
			if (this.pendingCommand != null) {
				final Command command;
				final Displayable displayable;
				synchronized (this) {
					command = this.pendingCommand;
					displayable = this.pendingDisplayable;
					this.pendingCommand = null;
					this.pendingDisplayable = null;
				}
				this.handleCommand(command, displayable);
			} else {
				final long currentTimeMillis = System.currentTimeMillis();
				if (HighscoreGameCanvas.frameTime - HighscoreGameCanvas.lastKeyTime >= 100L) {
					HighscoreGameCanvas.keyEvents = 0;
				}
				this.updateScene();
				if (!HighscoreGameCanvas.paused) {
					HighscoreGameCanvas.frameTime += 50L;
				}
				final long n = System.currentTimeMillis() - currentTimeMillis;
				if (n >= 50L) {
					continue;
				}
				try {
					Thread.sleep(50L - n);
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * Forces the next openPak call to rebuild the index, even for the same file name.
	 */
	public static void clearResourceIndex() {
		entryOffsets = null;
		entrySizes = null;
		entryNames = null;
	}

	/**
	 * Both files are read byte by byte into pakData on the first call only. Any name other than
	 * "/resource0.pak" selects the second file. The header is a short header size, a short entry
	 * count, then per entry a UTF name, an int offset and a short size. Asking for the pak that is
	 * already indexed only closes the stream, so readEntry will reopen it.
	 */
	public static void openPak(final String currentPak) throws Exception {
		// both pak files are read into memory once
		if (!paksLoaded) {
			paksLoaded = true;
			pakData = new byte[2][];
			for (int i = 0; i < pakData.length; ++i) {
				System.gc();
				final InputStream stream = new DataInputStream(activeCanvas.getClass().getResourceAsStream("/resource" + i + ".pak"));
				final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				int read;
				while ((read = stream.read()) != -1) {
					buffer.write(read);
				}
				System.gc();
				pakData[i] = buffer.toByteArray();
				System.gc();
				stream.close();
			}
			System.gc();
		}
		closePakStream();
		if (currentPak.equals(HighscoreGameCanvas.currentPak) && entryNames != null) {
			return;
		}
		HighscoreGameCanvas.currentPak = currentPak;
		try {
			final int index = HighscoreGameCanvas.currentPak.equals("/resource0.pak") ? 0 : 1;
			pakStream = new DataInputStream(new ByteArrayInputStream(pakData[index]));
			// entry offsets are stored relative to the end of the header
			final short headerSize = pakStream.readShort();
			entryNames = new String[pakStream.readShort()];
			entryOffsets = new int[entryNames.length];
			entrySizes = new short[entryNames.length];
			for (int i = 0; i < entryNames.length; ++i) {
				entryNames[i] = pakStream.readUTF();
				entryOffsets[i] = pakStream.readInt() + headerSize;
				entrySizes[i] = pakStream.readShort();
			}
			// The reads above are assumed to end exactly at the header size, which is where entry
			// data begins.
			streamPosition = headerSize;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Searches the names in order and returns null when none matches. For example, with the
	 * position at 140 and a request for an entry at offset 40, the stream is rebuilt and 40 bytes
	 * are skipped; a request for an entry at 200 just skips 60. openPak must have built the index
	 * first.
	 */
	public static byte[] readEntry(final String name) throws Exception {
		HighscoreGameCanvas.lastResource = name;
		for (int i = 0; i < entryNames.length; ++i) {
			if (name.equals(entryNames[i])) {
				// the stream only moves forward, so it is reopened to reach an earlier entry
				if (entryOffsets[i] < streamPosition || pakStream == null) {
					if (pakStream != null) {
						closePakStream();
					}
					final int index = currentPak.equals("/resource0.pak") ? 0 : 1;
					pakStream = new DataInputStream(new ByteArrayInputStream(pakData[index]));
					streamPosition = 0;
				}
				pakStream.skip(entryOffsets[i] - streamPosition);
				final byte[] data = new byte[entrySizes[i]];
				streamPosition = entryOffsets[i] + entrySizes[i];
				pakStream.readFully(data);
				return data;
			}
		}
		return null;
	}

	public static void closePakStream() {
		if (pakStream != null) {
			try {
				pakStream.close();
				pakStream = null;
			} catch (Exception ex) {
				pakStream = null;
			}
		}
	}

	/**
	 * Multiplies values scaled by 1024 by dropping 5 bits from each factor before the product, for
	 * example 2048 times 1536 gives 64 times 48, which is 3072. This keeps the product small but
	 * loses the low bits.
	 */
	public static int multiplyFixed(final int n, final int n2) {
		return (n >> 5) * (n2 >> 5);
	}

	/**
	 * Divides values scaled by 1024 by scaling the numerator first, for example 3072 divided by
	 * 2048 gives 3145728 divided by 2048, which is 1536. A divisor of 0 throws
	 * ArithmeticException.
	 */
	public static int divideFixed(final int n, final int n2) {
		return (n << 10) / n2;
	}

	// splits text into lines no wider than the given width, breaking at spaces, newlines and wide characters
	public static String[] wrapText(final String s, final int width, final Font font) {
		final Vector vector = new Vector();
		int lineStart = 0;
		final int length = s.length();
		String line = null;
		// Each outer pass builds one line. Break points are added one at a time until the text
		// would pass the width, and then the line falls back to the last break that fit. For
		// example, with "ab cd" where only "ab" fits, the first try gives "ab" and the second
		// gives "ab cd". That is too wide, so the line ends at index 3, and "cd" starts the next
		// line.
		do {
			int end = lineStart;
			final int newline = s.indexOf(10, end);
			do {
				final int previousEnd = end;
				final String previousLine = line;
				end = nextBreak(s, end);
				// A newline before the next break ends the line at the newline.
				if (newline > -1 && newline < end) {
					end = newline;
				}
				line = s.substring(lineStart, end).trim();
				if (font.stringWidth(line) > width) {
					// When the first word alone is too wide, the line becomes the longest prefix
					// that fits; if not even one character fits, the whole word stays on the line.
					if (previousEnd == lineStart) {
						// a single word is too wide, so it is cut
						for (int k = line.length() - 1; k > 0; --k) {
							final String part = line.substring(0, k);
							if (font.stringWidth(part) <= width) {
								end = previousEnd + k;
								line = part;
								break;
							}
						}
						break;
					}
					end = previousEnd;
					line = previousLine;
					break;
				}
				// Steps past the newline so it does not start the next line.
				if (end == newline) {
					++end;
					break;
				}
			} while (end < length);
			vector.addElement(line);
			lineStart = end;
		} while (lineStart < length);
		final String[] lines = new String[vector.size()];
		vector.copyInto(lines);
		return lines;
	}

	/**
	 * A breakable character at n is a break point right after it. Otherwise the candidate is just
	 * past the next space, or the string end, but a breakable character before that point becomes
	 * the break point. A space found at index 0 is stepped over.
	 */
	private static int nextBreak(final String s, int n) {
		if (isBreakableChar(s.charAt(n))) {
			return n + 1;
		}
		int indexOf;
		while (true) {
			indexOf = s.indexOf(32, n);
			if (indexOf != 0) {
				break;
			}
			++n;
		}
		int end = indexOf;
		if (end == -1) {
			end = s.length();
		} else {
			++end;
		}
		for (int i = n + 1; i < end; ++i) {
			if (isBreakableChar(s.charAt(i))) {
				return i;
			}
		}
		return end;
	}

	// CJK and full-width characters, after which a line may break without a space
	private static boolean isBreakableChar(final int c) {
		// Ranges are 11904 to 44031, 63744 to 64255 and 65280 to 65503.
		if (c >= 11904 && c < 44032 || c >= 63744 && c < 64256 || c >= 65280 && c < 65504) {
			return true;
		}
		return false;
	}
}
