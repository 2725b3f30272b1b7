/*
 * Runs the splash, loading and gameplay phases of the game, chosen by state (1, 2 or 3), with
 * updateState and paint dispatching on that value each frame. In gameplay, updateGame calls
 * startGame while needsInit is set, which loads sprites and a map into tileMap, tileProps and the
 * static actor lists. Each later tick updates the actors, moves the camera, applies queued list
 * changes in flushEntityLists, sorts the drawing order and repaints. Actors and map triggers act
 * on the level through handleEvent, which changes tiles, camera, lives and level, then lets every
 * trigger listening for that event fire a follow-up event. Most state is static and shared with
 * HighScoreCanvas, so resetLists has to run before a level is rebuilt.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The state-3 constructor stores the gameplay screen in instance, which the rest of the game reads
 * for events and for the play area size.
 */
public final class GameScreen {

    /**
     * Canvas used for repaints, menus, entity drawing and saving; it must be set before a screen
     * with state 1 or 2 is built, because those constructors call it.
     */
    public static HighScoreCanvas game;

    /**
     * Every live actor. findActorById, event 36 and the update loop in updateGame scan it, so
     * changes made during a tick go through the three lists below and are applied together in
     * flushEntityLists.
     */
    public static ActorList actors = new ActorList();
    /**
     * Actors waiting to be added; flushEntityLists moves them into actors and also registers them
     * with the canvas for drawing.
     */
    public static ActorList newActors = new ActorList();
    /**
     * Actors waiting to be removed from both actors and the canvas entity list.
     */
    public static ActorList removedActors = new ActorList();
    /**
     * Actors to drop from actors only; unlike removedActors they stay in the canvas entity list.
     */
    public static ActorList expiredActors = new ActorList();

    public int level;

    /**
     * 1 shows the splash, 2 shows a loading text and then replaces itself with a new state-3
     * screen, 3 runs the game; any other value makes updateState and paint do nothing.
     */
    public int state;

    public Sprite splashImage;
    public Sprite brandImage;

    /**
     * Counts update ticks. In state 1 it paces the splash against timerLimit; in state 3 it counts
     * unpaused game ticks since this screen was built, which level 14 compares against 50.
     */
    public int timer;
    /**
     * Splash length in ticks: at half of it the brand image is swapped, at exactly this value the
     * music starts, and only after it does a key leave the splash.
     */
    public int timerLimit = 60;

    /**
     * Flipped every third splash tick to blink the prompt text.
     */
    public boolean blinkOn = true;

    public static GameScreen instance;

    /**
     * Current map number; the map file is named after it. Levels 0, 13 and 14 are handled
     * specially by the exit event, the HUD, the intro and sprite loading.
     */
    public static int levelNumber;
    /**
     * Level left most recently; loadLevel places the heroes at the door whose limit equals this
     * value.
     */
    public static int previousLevel;
    /**
     * Raised by one the first time a level is left with the key. A map object whose last field is
     * nonzero is created only when that field equals this value.
     */
    public static int difficulty = 1;
    /**
     * Character of the hero to control after the next load; event 48 stores the current hero's
     * character here.
     */
    public static int savedCharacter;
    /**
     * Score at which updateGame fires event 49 for an extra life; each award moves it 28000
     * higher.
     */
    public static int nextBonusScore;
    /**
     * When set, the next startGame loads the saved game instead of saving, and clears the flag.
     */
    public static boolean needsReload;
    /**
     * When set, the next load neither saves the game nor clears Hero.deliveredIds; loadLevel
     * clears the flag again.
     */
    public static boolean skipReset;

    /**
     * Tile ids indexed [col][row]; loadLevel fills it one column at a time from the map file.
     */
    public byte[][] tileMap;
    /**
     * One row per tile id with 11 short fields, built in loadLevel. Field 0 holds flags: 1 makes
     * the tile solid, 2 and 4 are checked against the tiles below and above in isBlocked, 8 lets
     * collidesWithTile refine the solid area, and 0x10 lets a pushed block enter. Field 1 is the
     * lower tile plus one. Field 2 is the draw layer. Field 3 holds the packed insets. Fields 4, 9
     * and 10 are event ids used by triggerTile. Field 5 is the tile left behind when a block is
     * pushed out. Field 6 is the tile that replaces this one on event 4. Field 7 is the vertical
     * draw offset. Field 8 marks tiles that cast a shadow.
     */
    public short[][] tileProps;

    /**
     * Actor the camera centres on each tick; normally the hero, but a death and events 19, 42 and
     * 43 repoint it.
     */
    public GameObject activeActor;

    public static ActorList spritesList = new ActorList();
    public static ActorList effects = new ActorList();
    public static ActorList lights = new ActorList();
    public static ActorList triggers = new ActorList();
    public static ActorList platforms = new ActorList();
    public static ActorList enemies = new ActorList();

    /**
     * Scratch references used by sortVisibleSprites; resetLists and loadSprites clear them.
     */
    public GameObject sortItem;
    public GameObject sortCursor;
    /**
     * Boss whose mode sets the fill of the health bar in paintGame; null hides the bar.
     */
    public Enemy boss;

    /**
     * Cut from a sheet in 6-pixel-wide glyphs; drawText uses 0-9 for digits, 10 for '/', 11 for
     * ':' and 12 for '-'.
     */
    public static Sprite[] digitGlyphs;
    public static Sprite[] characterSprites;
    public static Sprite[] keyIcons;
    public static Sprite[] portraits;
    public static Sprite[] bigTiles;
    /**
     * 48 tile images by id. Several ids share or derive from another id's image, and ids 24 and 42
     * hold null, which is why drawTileLayer never draws those two ids.
     */
    public static Sprite[] tiles;
    public static Sprite[][] playerFrames;
    public static Sprite[] ghostFrames;
    public static Sprite[] shadowSprites;
    public static Sprite[] fireFrames;
    public static Sprite[] lightThings;
    public static Sprite[] matchSprites;
    public static Sprite[] matchIcons;
    public static Sprite[] doorFrames;
    public static Sprite[] platformSprites;
    public static Sprite[] leverFrames;
    public static Sprite[] chestFrames;
    public static Sprite[] armourFrames;
    public static Sprite[] speechFrames;
    public static Sprite[] vaseFrames;
    public static Sprite[] vaseFeetFrames;
    public static Sprite[] clueFrames;
    public static Sprite[] smokeFrames;
    public static Sprite[] vaseBitsFrames;
    public static Sprite[] bossFrames;
    public static Sprite[] starFrames;
    public static Sprite[] livesIcons;
    public static Sprite[] snackSprites;
    public static Sprite topPanel;
    public static Sprite bottomPanel;

    /**
     * Both playable characters, filled by map objects of type 12 at the slot given by their
     * data[2]; hero is the one under control.
     */
    public Hero[] heroes = new Hero[2];
    public Hero hero;

    /**
     * Maps the key col << 8 | row to the id (state) of the object holding the switch in that cell,
     * or to -1 when the switch is free.
     */
    public Hashtable cellOwners = new Hashtable();

    /**
     * Queued dialogue strings: the first character is a portrait digit and the text starts at
     * index 2; only the head of the queue is shown.
     */
    public Vector messages = new Vector();
    /**
     * One Vector per path group, each holding short[4] points {x, y, group, mode} in the order
     * they appear in the map.
     */
    public Vector waypointGroups = new Vector();

    /**
     * Set to -1 by loadLevel, which makes updateGame show the intro on the next tick; afterwards
     * it holds the time the intro was shown or dismissed.
     */
    public long lastMoveTime;
    /**
     * Start of the life-lost pause; updateGame reloads the level 1500 ms after it.
     */
    public long waitStartTime;
    /**
     * Time of game over; updateGame runs the high-score check 1500 ms after it.
     */
    public long deathTime;
    /**
     * Time of event 47; updateGame sends the hero to level 14 1500 ms after it.
     */
    public long cutsceneStart;

    /**
     * Paging state of the current message: its portrait index, first shown line, line count, lines
     * per page and the wrapped lines.
     */
    public int portraitIndex;
    public int textScroll;
    public int textLineCount;
    public int linesPerPage;
    public String[] textLines;

    /**
     * The cell size must stay equal to 1 << tileShift. Pixel-to-cell conversion uses >>
     * tileShift, while some positions are computed with / and * cellPixelWidth, so both forms
     * must agree.
     */
    public static int cellPixelHeight = 16;
    public static int cellPixelWidth = 16;
    public static int tileShift = 4;

    /**
     * Number of points each path group had in the map, recorded before looping groups are extended
     * with their return leg.
     */
    public int[] waypointCounts;
    /**
     * Camera offset added to world coordinates when drawing; while the world is larger than the
     * view it lies between screenWidth - worldWidth and 0, so a scrolled view has negative values.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Size of the play area; loadSprites shrinks screenHeight by the heights of the two panel
     * images.
     */
    public int screenWidth = HighScoreCanvas.screenWidth;
    public int screenHeight = HighScoreCanvas.screenHeight;
    public int offsetX;
    public int offsetY;
    public int mapWidth;
    public int mapHeight;
    /**
     * Map size in pixels, mapWidth and mapHeight times the 16-pixel cell.
     */
    public int worldWidth;
    public int worldHeight;
    /**
     * Offset centreCamera is heading for; cameraX and cameraY step toward it by up to 8 pixels per
     * call.
     */
    public int targetCameraX;
    public int targetCameraY;
    /**
     * Visible tile range, recomputed by each drawTileLayer call from the camera offset.
     */
    public int firstCol;
    public int firstRow;
    public int lastCol;
    public int lastRow;
    public int drawY;
    public int drawX;
    public int startDrawX;
    /**
     * 1 when the screen size is not a whole number of cells, so the partial column or row at the
     * edge is drawn too.
     */
    public int extraRows;
    public int extraCols;
    /**
     * Starts at 10000 on each load and drops by one on every tick in which actors update; whatever
     * is left is added to the score when the level is left with the key.
     */
    public int timeLeft;
    /**
     * Target level of the exit taken; event 48 is fired with it once the info box is dismissed.
     * loadLevel sets it to -1.
     */
    public int exitLevel;

    /**
     * Overlay flags. While any of showingInfoBox, gameOver, showingLifeLost or showingIntro is
     * set, pausing is forced off, and paintGame draws the matching overlay text.
     */
    public boolean showingInfoBox;
    public boolean showingIntro;
    public boolean switchToMenu;
    public boolean showingLifeLost;
    public boolean gameOver;
    public boolean quitRequested;
    /**
     * Toggled by key bit 0x10000 in updateGame; when cleared, the HUD is not drawn.
     */
    public boolean showHud = true;
    /**
     * Makes the next updateGame call startGame and makes paintGame show the loading text instead
     * of the level.
     */
    public boolean needsInit = true;
    public boolean cameraFollowing = true;
    /**
     * While set, centreCamera fires event 44 as soon as the camera reaches its target, and event
     * 44 clears this flag.
     */
    public boolean cameraTracking;
    /**
     * Set by event 47; makes updateGame fire the exit to level 14 after 1500 ms.
     */
    public boolean cutscenePending;
    /**
     * Level key flag, cleared on each load and required by event 24 on every level except 0, 13
     * and 14.
     */
    public boolean hasKey;

    /**
     * Heights of the panel images; the play area is drawn translated down by topPanelHeight so it
     * sits between the panels.
     */
    public int topPanelHeight;
    public int bottomPanelHeight;

    /**
     * Makes difficulty rise only once per load even when the exit event is fired again.
     */
    public boolean levelCounted;

    /**
     * Number of tile columns and rows drawn past firstCol and firstRow, set in startGame from the
     * screen size.
     */
    public int viewCols;
    public int viewRows;

    /**
     * Leaves state at 0, for which updateState and paint do nothing.
     */
    public GameScreen() {
        this.switchToMenu = false;
    }

    /**
     * Does the one-time work of each state: state 1 loads the splash and brand images and the
     * audio, state 2 forces a repaint and stops sound 0, state 3 registers this screen as
     * instance.
     */
    public GameScreen(final int state) {
        this.state = state;
        switch (state) {
            case 1: {
                try {
                    // The images are read from a resource pack that is opened first and closed
                    // after the last read; System.gc requests a collection between the image
                    // loads.
                    HighScoreCanvas.loadResourcePack("/resource0.pak");
                    this.splashImage = new Sprite("splash.png");
                    System.gc();
                    this.brandImage = new Sprite("brand0.png");
                    System.gc();
                    Sprite.initAudio();
                    HighScoreCanvas.closeResourceStream();
                    GameScreen.game.serviceRepaints();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            case 2: {
                // repaint followed by serviceRepaints paints the loading text at once, before the
                // short sleep.
                GameScreen.game.repaint();
                GameScreen.game.serviceRepaints();
                Sprite.stopSound(0);
                try {
                    Thread.sleep(20L);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            case 3: {
                instance = this;
                return;
            }
        }
    }

    /**
     * Advances one frame of the current state; state 3 hands all work to updateGame.
     */
    public final void updateState() {
        switch (this.state) {
            case 1: {
                // A key ends the splash only after timerLimit ticks and once the canvas has been
                // shown; the key state is cleared so the main menu does not act on the same press.
                if (HighScoreCanvas.wasShown && HighScoreCanvas.keyState != 0 && this.timer > this.timerLimit) {
                    HighScoreCanvas.keyState = 0;
                    HighScoreCanvas.setScreen(GameScreen.game.mainMenu);
                    return;
                }
                // Music starts exactly at timerLimit, or whenever the canvas reports a pending
                // music start whose countdown has run out.
                if ((HighScoreCanvas.wasShown && this.timer == this.timerLimit) || (HighScoreCanvas.musicPending && HighScoreCanvas.musicCountdown < 0)) {
                    HighScoreCanvas.hideSuppressed = true;
                    Sprite.playSound(0, true);
                    HighScoreCanvas.musicPending = false;
                }
                // At half the limit, tick 30 with the default of 60, the first brand image is
                // released before the second is loaded; if that load fails, brandImage stays null
                // and paint shows plain white.
                if (this.timer == this.timerLimit >> 1) {
                    this.brandImage = null;
                    try {
                        this.brandImage = new Sprite("brand1.png");
                    } catch (final Exception ex) {
                    }
                }
                ++this.timer;
                // Example: ticks 3, 6 and 9 each flip blinkOn, so the prompt blinks on a
                // three-tick rhythm.
                if (this.timer % 3 == 0) {
                    this.blinkOn = !this.blinkOn;
                }
                GameScreen.game.repaint();
                GameScreen.game.serviceRepaints();
                return;
            }
            case 2: {
                GameScreen.game.repaint();
                GameScreen.game.serviceRepaints();
                // The new screen has state 3 and needsInit set, so its first update loads the
                // level.
                HighScoreCanvas.gameState = new GameScreen(3);
                break;
            }
            case 3: {
                this.updateGame();
                return;
            }
        }
    }

    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 1: {
                // Until timerLimit the brand image shows on white; from then on the splash image
                // shows with a blinking prompt.
                if (this.timer < this.timerLimit) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, HighScoreCanvas.screenWidth, HighScoreCanvas.screenHeight);
                    // In (screenWidth - width) >> 1 the subtraction binds before the shift, which
                    // centres the image. For example, (176 - 100) >> 1 gives 38. A brand image that
                    // failed to load leaves the screen white.
                    if (this.brandImage != null) {
                        this.brandImage.draw(graphics, HighScoreCanvas.screenWidth - this.brandImage.width >> 1, HighScoreCanvas.screenHeight - this.brandImage.height >> 1);
                    }
                    return;
                }
                this.splashImage.draw(graphics, HighScoreCanvas.screenWidth - this.splashImage.width >> 1, HighScoreCanvas.screenHeight - this.splashImage.height >> 1);
                if (this.blinkOn) {
                    final int y = HighScoreCanvas.screenHeight - HighScoreCanvas.smallFont.getHeight() - 2;
                    final int x = HighScoreCanvas.screenWidth >> 1;
                    graphics.setFont(HighScoreCanvas.smallFont);
                    // Draws the prompt twice: first in black (16777215 * 0) one pixel down and
                    // right as a shadow, then in white (16777215 * 1) on top. Anchor 17 is HCENTER
                    // | TOP.
                    for (int i = 0; i < 2; ++i) {
                        graphics.setColor(16777215 * i);
                        graphics.drawString(LocalizedMidlet.getText(47), x + (1 - i), y + (1 - i), 17);
                    }
                }
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, HighScoreCanvas.screenWidth, HighScoreCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.setFont(HighScoreCanvas.smallFont);
                // Anchor 17 is HCENTER | TOP; subtracting half the font height centres the single
                // line vertically.
                graphics.drawString(LocalizedMidlet.getText(3), HighScoreCanvas.screenWidth >> 1, (HighScoreCanvas.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1), 17);
                return;
            }
            case 3: {
                this.paintGame(graphics);
                return;
            }
        }
    }

    /**
     * Applies list changes queued during a tick, in the order expired, removed, added, so that
     * loops over actors during the tick never see the list change under them. An actor queued for
     * both removal and addition in one tick ends up present, because additions run last.
     */
    public final void flushEntityLists() {
        for (int i = 0; i < GameScreen.expiredActors.count; ++i) {
            GameScreen.actors.remove(GameScreen.expiredActors.get(i));
        }
        GameScreen.expiredActors.clear();
        for (int i = 0; i < GameScreen.removedActors.count; ++i) {
            final GameObject gameObject = GameScreen.removedActors.get(i);
            GameScreen.actors.remove(gameObject);
            HighScoreCanvas.entityList.remove(gameObject);
        }
        GameScreen.removedActors.clear();
        for (int i = 0; i < GameScreen.newActors.count; ++i) {
            final GameObject gameObject2 = GameScreen.newActors.get(i);
            GameScreen.actors.add(gameObject2);
            GameScreen.game.addEntity(gameObject2);
        }
        GameScreen.newActors.clear();
    }

    public final void queueActor(final GameObject gameObject) {
        GameScreen.newActors.add(gameObject);
    }

    public final void queueRemove(final GameObject gameObject) {
        GameScreen.removedActors.add(gameObject);
    }

    /**
     * Begins the life-lost pause: stops the looping music, clears keys, and records the start time
     * that updateGame compares against 1500 ms.
     */
    public final void startDeathSequence() {
        Sprite.stopSound(5);
        HighScoreCanvas.keyState = 0;
        this.showingLifeLost = true;
        this.waitStartTime = HighScoreCanvas.lastFrameTime;
    }

    /**
     * Maps a text id from event 2 to a localized string. Ids 0, 4 and 42 pick a variant by the
     * hero's character, 28 and 29 share one string, and 34 or any id outside 0-43 returns the
     * empty string.
     */
    public final String getEventText(final int textId) {
        String text = "";
        switch (textId) {
            case 0: {
                text = ((this.hero.character == 0) ? LocalizedMidlet.getText(54) : LocalizedMidlet.getText(55));
                break;
            }
            case 1: {
                text = LocalizedMidlet.getText(56);
                break;
            }
            case 2: {
                text = LocalizedMidlet.getText(57);
                break;
            }
            case 3: {
                text = LocalizedMidlet.getText(58);
                break;
            }
            case 4: {
                text = ((this.hero.character == 0) ? LocalizedMidlet.getText(60) : LocalizedMidlet.getText(59));
                break;
            }
            case 5: {
                text = LocalizedMidlet.getText(61);
                break;
            }
            case 6: {
                text = LocalizedMidlet.getText(62);
                break;
            }
            case 7: {
                text = LocalizedMidlet.getText(63);
                break;
            }
            case 8: {
                text = LocalizedMidlet.getText(64);
                break;
            }
            case 9: {
                text = LocalizedMidlet.getText(65);
                break;
            }
            case 10: {
                text = LocalizedMidlet.getText(66);
                break;
            }
            case 11: {
                text = LocalizedMidlet.getText(67);
                break;
            }
            case 12: {
                text = LocalizedMidlet.getText(69);
                break;
            }
            case 13: {
                text = LocalizedMidlet.getText(70);
                break;
            }
            case 14: {
                text = LocalizedMidlet.getText(71);
                break;
            }
            case 15: {
                text = LocalizedMidlet.getText(72);
                break;
            }
            case 16: {
                text = LocalizedMidlet.getText(73);
                break;
            }
            case 17: {
                text = LocalizedMidlet.getText(74);
                break;
            }
            case 18: {
                text = LocalizedMidlet.getText(75);
                break;
            }
            case 19: {
                text = LocalizedMidlet.getText(76);
                break;
            }
            case 20: {
                text = LocalizedMidlet.getText(77);
                break;
            }
            case 21: {
                text = LocalizedMidlet.getText(79);
                break;
            }
            case 22: {
                text = LocalizedMidlet.getText(80);
                break;
            }
            case 23: {
                text = LocalizedMidlet.getText(81);
                break;
            }
            case 24: {
                text = LocalizedMidlet.getText(82);
                break;
            }
            case 25: {
                text = LocalizedMidlet.getText(83);
                break;
            }
            case 26: {
                text = LocalizedMidlet.getText(84);
                break;
            }
            case 27: {
                text = LocalizedMidlet.getText(85);
                break;
            }
            case 28: {
                text = LocalizedMidlet.getText(86);
                break;
            }
            case 29: {
                text = LocalizedMidlet.getText(86);
                break;
            }
            case 30: {
                text = LocalizedMidlet.getText(87);
                break;
            }
            case 31: {
                text = LocalizedMidlet.getText(88);
                break;
            }
            case 32: {
                text = LocalizedMidlet.getText(89);
                break;
            }
            case 33: {
                text = LocalizedMidlet.getText(90);
                break;
            }
            case 35: {
                text = LocalizedMidlet.getText(92);
                break;
            }
            case 36: {
                text = LocalizedMidlet.getText(93);
                break;
            }
            case 37: {
                text = LocalizedMidlet.getText(94);
                break;
            }
            case 38: {
                text = LocalizedMidlet.getText(97);
                break;
            }
            case 39: {
                text = LocalizedMidlet.getText(95);
                break;
            }
            case 40: {
                text = LocalizedMidlet.getText(96);
                break;
            }
            case 41: {
                text = LocalizedMidlet.getText(78);
                break;
            }
            case 42: {
                text = ((this.hero.character == 0) ? LocalizedMidlet.getText(99) : LocalizedMidlet.getText(98));
                break;
            }
            case 43: {
                text = LocalizedMidlet.getText(100);
                break;
            }
        }
        return text;
    }

    /**
     * Central event dispatcher. gameObject is the sender; x and y are cell coordinates for tile
     * events and plain arguments otherwise (text id, level, actor id, tile ids). After the switch
     * every trigger listening for the event may fire another event, so events can chain. Cases
     * that return early skip that trigger pass: event 3 from a non-pusher or against tile 38/39,
     * event 10/11 on a cell owned by another object, and event 26 with x == -1.
     */
    public final void handleEvent(final GameObject gameObject, final int event, final int x, final int y) {
        switch (event) {
            case 2: {
                // x is the text id passed to getEventText; the text is split into queued messages.
                this.queueMessages(this.getEventText(x));
                break;
            }
            // Pushes a block. Only actors with type == 1 can push. direction gives the facing: 1
            // is left, 2 right, 3 up and 4 down. Pushing up also lowers layer by 2, which is passed
            // to the new block object.
            case 3: {
                if (gameObject.type != 1) {
                    return;
                }
                final int col = x;
                final int row = y;
                final int tile = this.getTile(col, row);
                int dx = 0;
                int dy = 0;
                // The block is drawn one layer above the pusher, or one below when pushing up: a
                // pusher on layer 10 gives 11, or 9 when facing up.
                int layer = gameObject.layer + 1;
                switch (gameObject.direction) {
                    case 1: {
                        dx = -1;
                        break;
                    }
                    case 2: {
                        dx = 1;
                        break;
                    }
                    case 3: {
                        dy = -1;
                        layer -= 2;
                        break;
                    }
                    case 4: {
                        dy = 1;
                        break;
                    }
                }
                // Tile 38 cannot be pushed left and tile 39 cannot be pushed right; the pusher is
                // told it is blocked (event 1).
                if ((this.getTile(col, row) == 38 && dx == -1) || (this.getTile(col, row) == 39 && dx == 1)) {
                    gameObject.onCollision(gameObject, 1, col, row);
                    return;
                }
                // The destination must carry flag 0x10 and hold no enemy. Cells outside the map
                // read as tile 2, which lacks 0x10, so a block is never pushed off the map.
                if ((this.tileProps[this.getTile(col + dx, row + dy)][0] & 0x10) != 0x0 && !this.isCellOccupied(col + dx, row + dy)) {
                    // The block is centred horizontally in the source cell; its y is the bottom
                    // edge of the cell plus tile 12's draw offset.
                    final Enemy block = new Enemy(GameScreen.tiles, layer, (col << GameScreen.tileShift) + (GameScreen.cellPixelWidth >> 1), (row << GameScreen.tileShift) + GameScreen.cellPixelHeight + this.tileProps[12][7], 2);
                    block.frameIndex = 12;
                    // 3072 is 3 << 10, three pixels in the same << 10 scale as fixedX, signed by
                    // the pusher's own velocity; an axis on which the pusher is not moving gets
                    // zero.
                    block.velocityX = gameObject.velocityX == 0 ? 0 : (gameObject.velocityX < 0 ? -3072 : 3072);
                    block.velocityY = gameObject.velocityY == 0 ? 0 : (gameObject.velocityY < 0 ? -3072 : 3072);
                    block.phase = GameScreen.cellPixelWidth;
                    // Pushing a block off tile 43 first sends event 11 with the block as sender,
                    // which releases the switch and writes tile 15; the setTile below then writes
                    // tile 43's field 5, which is also 15.
                    if (tile == 43) {
                        this.handleEvent(block, 11, col, row);
                    }
                    // Field 5 is what stays behind: 32 leaves 4, 37 leaves 36 and 44 leaves 25. A
                    // tile without field 5 leaves tile 0.
                    this.setTile(this.tileProps[tile][5], col, row);
                    gameObject.onCollision(block, 3, col, row);
                    break;
                }
                gameObject.onCollision(gameObject, 1, col, row);
                break;
            }
            case 4: {
                // Turns the tile into its field 6 replacement, for example 0 into 12 or 25 into
                // 44; a tile without field 6 becomes 0. For 15 or 16 the replacement is 43, and
                // event 10 runs first, claiming the switch and writing 16, which the setTile below
                // then overwrites with 43.
                final int tile = this.getTile(x, y);
                final short replacement;
                if ((replacement = this.tileProps[tile][6]) == 43) {
                    this.handleEvent(gameObject, 10, x, y);
                }
                this.setTile(replacement, x, y);
                // The hero is notified of the change whichever object sent the event.
                this.hero.onCollision(gameObject, 4, x, y);
                break;
            }
            case 10:
            case 11: {
                gameObject.onCollision(gameObject, 10, x, y);
                final int owner;
                // -1 means the switch is free. A cell claimed by another object ignores the event
                // completely, with no sound, tile change or triggers: owned by object 7, an event
                // from object 9 returns here.
                if ((owner = this.getCellOwner(x, y)) != -1 && owner != gameObject.state) {
                    return;
                }
                Sprite.playSound(3, false);
                int newTile = 15;
                // Event 10 claims the switch for the sender and shows tile 16; event 11 frees it
                // and shows tile 15.
                if (event == 10) {
                    newTile = 16;
                    this.setCellOwner(x, y, gameObject);
                } else {
                    this.setCellOwner(x, y, null);
                }
                this.setTile(newTile, x, y);
                break;
            }
            case 13: {
                // Only an actor with type == 18 grants the level key. Event 24 needs hasKey
                // before a level can be left.
                if (gameObject.type == 18) {
                    Sprite.playSound(4, false);
                    this.hasKey = true;
                }
                break;
            }
            case 15: {
                Sprite.playSound(3, false);
                // Toggles tile 25 and tile 26; any other tile is left as it is, though the sound
                // still plays.
                switch (this.getTile(x, y)) {
                    case 25: {
                        this.setTile(26, x, y);
                        break;
                    }
                    case 26: {
                        this.setTile(25, x, y);
                        break;
                    }
                }
                break;
            }
            case 19: {
                // Switches control to the first non-null hero that is not the current one; with
                // only one hero loaded, hero stays the same.
                for (int j = 0; j < this.heroes.length; ++j) {
                    if (this.heroes[j] != this.hero && this.heroes[j] != null) {
                        this.hero = this.heroes[j];
                        break;
                    }
                }
                this.activeActor = this.hero;
                break;
            }
            case 23: {
                // Uncovers a cell that loadLevel covered under an object: 45 back to 0 and 46 back
                // to 1; other tiles are left alone.
                switch (this.getTile(x, y)) {
                    case 45: {
                        this.setTile(0, x, y);
                        break;
                    }
                    case 46: {
                        this.setTile(1, x, y);
                        break;
                    }
                }
                break;
            }
            // Level exit. Levels 0, 13 and 14 go straight to the target level through event 48.
            // Every other level needs hasKey. Without it the hero gets message 42 and its step into
            // the exit is undone, so that the refusal does not repeat on every frame and trap the
            // hero. With it the remaining time is added to the score and the info box is shown,
            // and the info box later fires event 48 with exitLevel.
            case 24: {
                HighScoreCanvas.keyState = 0;
                if (GameScreen.levelNumber != 0 && GameScreen.levelNumber != 13 && GameScreen.levelNumber != 14) {
                    if (this.hasKey) {
                        if (!this.levelCounted) {
                            this.levelCounted = true;
                            ++GameScreen.difficulty;
                        }
                        Hero.score += this.timeLeft;
                        this.exitLevel = x;
                        this.showingInfoBox = true;
                        this.cameraFollowing = false;
                        break;
                    }
                    if (!this.hasKey) {
                        this.handleEvent(this.hero, 2, 42, 0);
                        gameObject.fixedX = gameObject.posX << 10;
                        gameObject.fixedY = gameObject.posY << 10;
                    }
                    break;
                }
                this.handleEvent(this.hero, 48, x, 0);
                break;
            }
            case 26: {
                // Only x == -1 acts here: it creates a ghost (type 4) at the sender's position
                // with progress -2 and returns without running the trigger pass.
                if (x == -1) {
                    final Enemy ghost;
                    (ghost = new Enemy(GameScreen.ghostFrames, 10, gameObject.posX, gameObject.posY, 4)).progress = -2;
                    return;
                }
                break;
            }
            case 27: {
                this.cameraFollowing = false;
                break;
            }
            case 28: {
                this.cameraFollowing = true;
                break;
            }
            case 31: {
                Sprite.playSound(3, false);
                // Replaces every cell holding tile x with tile y across the whole map.
                for (int col = 0; col < this.mapWidth; ++col) {
                    for (int row = 0; row < this.mapHeight; ++row) {
                        if (this.getTile(col, row) == x) {
                            this.setTile(y, col, row);
                        }
                    }
                }
                break;
            }
            case 35: {
                Sprite.playSound(3, false);
                this.setTile(25, x, y);
                break;
            }
            // Finds actors whose cellX and cellY equal x and y. A pusher (type 1) standing there
            // is killed through event 45, and actors with type 13 or 4 are unregistered. The cell
            // then becomes tile 26.
            case 36: {
                Sprite.playSound(3, false);
                for (int index = 0; index < GameScreen.actors.count; ++index) {
                    final GameObject actor;
                    if ((actor = GameScreen.actors.entities[index]).cellX == x && actor.cellY == y) {
                        if (actor.type == 1) {
                            this.handleEvent(actor, 45, x, y);
                        } else if (actor.type == 13 || actor.type == 4) {
                            actor.unregister();
                        }
                    }
                }
                this.setTile(26, x, y);
                break;
            }
            case 40: {
                // Smoke (type 19) one layer above the sender, at x and one pixel below y.
                new Enemy(GameScreen.smokeFrames, gameObject.layer + 1, x, y + 1, 19);
                break;
            }
            case 42: {
                final GameObject actorById;
                // An id that matches no actor leaves the camera as it was.
                if ((actorById = this.findActorById(x)) != null) {
                    this.cameraTracking = true;
                    this.activeActor = actorById;
                }
                break;
            }
            case 43: {
                this.activeActor = this.hero;
                this.cameraTracking = true;
                break;
            }
            case 44: {
                this.cameraTracking = false;
                break;
            }
            case 45: {
                // A second death during the life-lost pause does nothing, so only one life is lost
                // per pause.
                if (!this.showingLifeLost) {
                    Sprite.playSound(1, false);
                    --Hero.livesLeft;
                    this.activeActor = gameObject;
                    this.cameraFollowing = false;
                    gameObject.active = false;
                    // Smoke at the body goes through event 40, so triggers listening for 40 also
                    // run.
                    GameScreen.instance.handleEvent(gameObject, 40, gameObject.posX, gameObject.posY + 1);
                    // Lives below zero end the game: with 0 lives left a death makes -1 and calls
                    // endGame instead of the pause.
                    if (Hero.livesLeft < 0) {
                        this.endGame();
                        break;
                    }
                    this.startDeathSequence();
                }
                break;
            }
            case 46: {
                // Boss at the centre of the world, kept in boss so paintGame draws its health bar.
                final Enemy boss = new Enemy(GameScreen.bossFrames, 10, this.worldWidth >> 1, this.worldHeight >> 1, 22);
                GameScreen.effects.add(boss);
                this.boss = boss;
                break;
            }
            case 47: {
                Sprite.playSound(1, false);
                // Starts a 1500 ms cutscene that updateGame ends by firing event 24 with level 14;
                // clearing boss hides the health bar.
                this.cutsceneStart = HighScoreCanvas.lastFrameTime;
                this.cutscenePending = true;
                this.cameraFollowing = false;
                this.boss = null;
                final Enemy npc;
                (npc = new Enemy(GameScreen.characterSprites, 10, x, y, 16)).frameIndex = 5;
                npc.progress = -1;
                npc.limit = 0;
                npc.phase = 0;
                npc.animated = false;
                break;
            }
            case 48: {
                Sprite.stopSound(5);
                this.showingInfoBox = false;
                // Records where the player came from so loadLevel can place the heroes at the
                // matching door, then sets needsInit so the next updateGame loads level x with the
                // same hero character.
                GameScreen.previousLevel = GameScreen.levelNumber;
                GameScreen.levelNumber = x;
                GameScreen.savedCharacter = this.hero.character;
                this.needsInit = true;
                if (GameScreen.difficulty == 3) {
                }
                break;
            }
            case 49: {
                Sprite.playSound(2, false);
                final Enemy extraLife;
                (extraLife = new Enemy(GameScreen.livesIcons, gameObject.layer + 1, gameObject.posX, gameObject.posY + 1, 21)).baseY = -gameObject.boxHeight;
                extraLife.fixedHeight = extraLife.baseY << 10;
                extraLife.frameIndex = 0;
                extraLife.animated = false;
                // Example: with the threshold at 28000, reaching 30000 awards one life and moves
                // the threshold to 56000.
                GameScreen.nextBonusScore += 28000;
                ++Hero.livesLeft;
                break;
            }
        }
        // run every map trigger that listens for this event
        for (int i = 0; i < GameScreen.triggers.count; ++i) {
            // Trigger fields come from map objects of type 5: progress is the event listened for,
            // limit the target object id (-1 for none), phase the event to fire, posX and posY its
            // arguments, and timer2 a filter value.
            final Enemy trigger = (Enemy) GameScreen.triggers.entities[i];
            // An id that matches no actor also leaves target null, so such a trigger fires through
            // handleEvent instead.
            GameObject target = this.findActorById(trigger.limit);
            if (trigger.limit == -1) {
                target = null;
            }
            if (trigger.progress == event) {
                boolean fire = true;
                switch (event) {
                    case 2:
                    case 8:
                    case 18:
                    case 23:
                    case 29:
                    case 33:
                    case 44: {
                        // These events fire only when the sender's id equals timer2.
                        if (gameObject.state != trigger.timer2) {
                            fire = false;
                        }
                        break;
                    }
                    case 10:
                    case 11: {
                        // index of this cell among the switch tiles, counted in row order
                        int switchIndex = -1;
                        for (int row = 0; row < this.mapHeight; ++row) {
                            for (int col = 0; col < this.mapWidth; ++col) {
                                final int tile;
                                if ((tile = this.getTile(col, row)) == 15 || tile == 16 || tile == 43) {
                                    ++switchIndex;
                                }
                                // Setting both loop variables to their bounds ends both loops once
                                // the target cell has been counted. Example: switch tiles at (4,0)
                                // and (2,1) with the event at (2,1) give switchIndex 1, so only a
                                // trigger with timer2 1 fires.
                                if (col == x && row == y) {
                                    col = this.mapWidth;
                                    row = this.mapHeight;
                                }
                            }
                        }
                        if (trigger.timer2 != switchIndex) {
                            fire = false;
                        }
                        break;
                    }
                    case 13: {
                        // With a matching sender and a target, the target receives the sender
                        // directly (with x copied into posX first when phase is 14) and the normal
                        // firing is skipped; a match without a target fires normally below.
                        if (gameObject.state == trigger.timer2) {
                            if (target != null) {
                                if (trigger.phase == 14) {
                                    trigger.posX = x;
                                }
                                target.onCollision(gameObject, trigger.phase, trigger.posX, trigger.posY);
                                fire = false;
                            }
                            break;
                        }
                        fire = false;
                        break;
                    }
                }
                if (fire) {
                    if (target == null) {
                        // Without a target the follow-up event goes back through handleEvent with
                        // the original sender, which can in turn fire more triggers.
                        this.handleEvent(gameObject, trigger.phase, trigger.posX, trigger.posY);
                    } else {
                        // With a target, the target is both receiver and sender of the follow-up
                        // event.
                        target.onCollision(target, trigger.phase, trigger.posX, trigger.posY);
                    }
                }
            }
        }
    }

    /**
     * Checks whether any enemy other than the hero touches cell (col, row). It probes five points of
     * the enemy, at offsets of ±6 pixels: (+6,+6), (-6,+6), (-6,-6), (+6,-6), then the centre
     * (0,0). The cell counts as occupied if any probe falls inside it.
     */
    public final boolean isCellOccupied(final int col, final int row) {
        for (int i = 0; i < GameScreen.enemies.count; ++i) {
            final GameObject gameObject;
            if ((gameObject = GameScreen.enemies.entities[i]) != this.hero) {
                int dx = 6;
                int dy = 6;
                for (int j = 0; j < 5; ++j) {
                    // The shift applies after the addition: posX 30 with dx 6 gives 36 >> 4, cell
                    // 2.
                    if (col == (gameObject.posX + dx >> GameScreen.tileShift) && (gameObject.posY + dy >> GameScreen.tileShift) == row) {
                        return true;
                    }
                    switch (j) {
                        case 0: {
                            dx = -dx;
                            break;
                        }
                        case 1: {
                            dy = -dy;
                            break;
                        }
                        case 2: {
                            dx = -dx;
                            break;
                        }
                        case 3: {
                            dx = 0;
                            dy = 0;
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Keys pack col << 8 | row, so col 3, row 5 gives 773; keys stay distinct only while row is
     * below 256. Returns the owner's id or -1.
     */
    public final int getCellOwner(final int col, final int row) {
        return ((Integer) this.cellOwners.get(new Integer(col << 8 | row))).intValue();
    }

    /**
     * Stores the object's id (its state), or -1 for null, which marks the switch as free.
     */
    public final void setCellOwner(final int col, final int row, final GameObject gameObject) {
        int owner = -1;
        if (gameObject != null) {
            owner = gameObject.state;
        }
        this.cellOwners.put(new Integer(col << 8 | row), new Integer(owner));
    }

    /**
     * Linear scan of actors for the first whose state equals id; ids are the map object indexes
     * assigned in loadLevel. Returns null when nothing matches.
     */
    public final GameObject findActorById(final int id) {
        for (int i = 0; i < GameScreen.actors.count; ++i) {
            if (GameScreen.actors.entities[i].state == id) {
                return GameScreen.actors.entities[i];
            }
        }
        return null;
    }

    /**
     * Fires the event stored in property field 'field' of the tile at (col, row). A value of 0 means the
     * tile has no event for that field.
     */
    public final void triggerTile(final GameObject gameObject, final int col, final int row, final int field) {
        final int tile = this.getTile(col, row);
        if (this.tileProps[tile][field] != 0) {
            this.handleEvent(gameObject, this.tileProps[tile][field], col, row);
        }
    }

    /**
     * Writes outside the map are ignored.
     */
    public final void setTile(final int tile, final int col, final int row) {
        if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
            this.tileMap[col][row] = (byte) tile;
            return;
        }
    }

    /**
     * Cells outside the map read as tile 2, which is solid (flag 1) and cannot receive a pushed
     * block.
     */
    public final int getTile(final int col, final int row) {
        if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
            return this.tileMap[col][row];
        }
        return 2;
    }

    /**
     * For a layered tile returns the lower tile stored in field 1 minus one: 32 gives 12 and 4
     * gives 0. Tiles 18, 19, 22 and 23 come back unchanged even though their field 1 is set.
     */
    public final int resolveTile(int tile) {
        if (tile == 22 || tile == 23 || tile == 19 || tile == 18) {
            return tile;
        }
        if (this.tileProps[tile][1] != 0) {
            tile = this.tileProps[tile][1] - 1;
        }
        return tile;
    }

    /**
     * Reports event 1 (blocked) to the actor when the cell at (col, row) cannot be entered. A cell
     * outside the map always counts as blocked.
     */
    public final void reportIfBlocked(final GameObject gameObject, final int col, final int row) {
        if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
            if (this.isBlocked(gameObject, col, row, this.resolveTile(this.getTile(col, row)))) {
                gameObject.onCollision(gameObject, 1, col, row);
            }
            return;
        }
        gameObject.onCollision(gameObject, 1, col, row);
    }

    /**
     * Returns true when the tile blocks the actor. An actor with type 13 is always blocked by
     * tiles 20 and 21.
     */
    public final boolean isBlocked(final GameObject actor, final int col, final int row, final int tile) {
        // Otherwise the tile blocks exactly when it is solid or the tile above has flag 4, and
        // also it has flag 8 or the actor overlaps its inset area while the tile below lacks flag
        // 2. Example: tile 12 (flags 9) always blocks; tile 5 blocks only an actor reaching into
        // x+11 to x+16 of the cell, and not at all when the tile below is 13 or 14.
        if (actor.type == 13 && (tile == 21 || tile == 20)) {
            return true;
        }
        if (((this.tileProps[tile][0] & 0x1) == 0x0 && (this.tileProps[this.getTile(col, row - 1)][0] & 0x4) == 0x0)
                || ((this.tileProps[tile][0] & 0x8) == 0x0 && (!this.collidesWithTile(tile, actor, col, row) || (this.tileProps[this.getTile(col, row + 1)][0] & 0x2) != 0x0))) {
            return false;
        }
        return true;
    }

    /**
     * Field 3 packs a left inset in its high nibble and a right inset in its low nibble, narrowing
     * the cell horizontally; vertically the box reaches 2 pixels past the cell on each side.
     * Example: 176 gives left 11 and right 0, so x+11 to x+16; 11 gives x+0 to x+5. Zero means the
     * whole cell collides.
     */
    public final boolean collidesWithTile(final int tile, final GameObject actor, final int col, final int row) {
        if (this.tileProps[tile][3] == 0) {
            return true;
        }
        final int x = col << GameScreen.tileShift;
        final int y = row << GameScreen.tileShift;
        if (actor.intersects(x + (this.tileProps[tile][3] >> 4 & 0xF), x + (GameScreen.cellPixelWidth - (this.tileProps[tile][3] & 0xF)), y - 2, y + GameScreen.cellPixelHeight + 2)) {
            return true;
        }
        return false;
    }

    /**
     * Prepares the head of the message queue: resets paging, picks the portrait and wraps the text
     * to the width beside the portrait.
     */
    public final void loadNextMessage() {
        this.textScroll = 0;
        if (this.messages.size() <= 0) {
            return;
        }
        final String message = (String) this.messages.elementAt(0);
        // Portrait digit 0 means the active hero's own portrait (0 or 1 by character); any other
        // digit n selects portrait n - 1, so 3 picks portrait 2. The character at index 1 is
        // skipped and the text begins at index 2.
        this.portraitIndex = Integer.parseInt(message.substring(0, 1));
        if (this.portraitIndex == 0) {
            this.portraitIndex = ((this.hero.character == 0) ? 0 : 1);
        } else {
            --this.portraitIndex;
        }
        final String text = message.substring(2, message.length());
        // Wrap width is the screen width minus 36 pixels; a page holds as many lines as fit in 28
        // pixels, for example 2 lines with a 12-pixel font.
        this.textLines = HighScoreCanvas.wrapText(text, HighScoreCanvas.screenWidth - 32 - 4, HighScoreCanvas.smallFont);
        this.linesPerPage = 28 / HighScoreCanvas.smallFont.getHeight();
        this.textScroll = 0;
        this.textLineCount = this.textLines.length;
    }

    /**
     * Splits text on the separator string (text 48) into queued messages and loads the head of the
     * queue. Only pieces followed by a separator are queued, and each search resumes one character
     * after the match. With option 2 off nothing is queued, except on level 14.
     */
    public final void queueMessages(final String text) {
        // Pending keys are cleared even when messages are disabled.
        HighScoreCanvas.keyState = 0;
        HighScoreCanvas.keyEvents = 0;
        if (!HighScoreCanvas.optionStates[2] && GameScreen.levelNumber != 14) {
            return;
        }
        final String separator = LocalizedMidlet.getText(48);
        int start = 0;
        for (int index = text.indexOf(separator); index != -1; index = text.indexOf(separator, start)) {
            this.messages.addElement(text.substring(start, index));
            start = index + 1;
        }
        this.loadNextMessage();
    }

    public final void advanceMessage() {
        this.textScroll += this.linesPerPage;
        if (this.textScroll >= this.textLineCount) {
            this.messages.removeElementAt(0);
            this.loadNextMessage();
        }
    }

    /**
     * The index wraps by absolute value modulo the group size: -1 and 1 give the same point, and 7
     * in a 6-point group gives point 1.
     */
    public final short[] getWaypoint(final int group, final int index) {
        final Vector vector = (Vector) this.waypointGroups.elementAt(group);
        return (short[]) vector.elementAt(Math.abs(index) % vector.size());
    }

    /**
     * Replaces every list and clears the references from the previous level, including the canvas
     * entity list; startGame calls it before loading, and updateGame before leaving for a new
     * screen.
     */
    public final void resetLists() {
        this.activeActor = null;
        this.sortItem = null;
        this.sortCursor = null;
        this.boss = null;
        GameScreen.enemies = new ActorList();
        GameScreen.spritesList = new ActorList();
        GameScreen.effects = new ActorList();
        GameScreen.lights = new ActorList();
        GameScreen.triggers = new ActorList();
        GameScreen.platforms = new ActorList();
        HighScoreCanvas.entityList = new ActorList();
        GameScreen.actors = new ActorList();
        GameScreen.newActors = new ActorList();
        GameScreen.removedActors = new ActorList();
        GameScreen.expiredActors = new ActorList();
        this.messages = new Vector();
        this.waypointGroups = new Vector();
    }

    /**
     * Removes the menu entry with text 52 when it sits at the top, marks game over and records the
     * time; updateGame runs the high-score check 1500 ms later.
     */
    public final void endGame() {
        Sprite.stopSound(5);
        if (GameScreen.game.mainMenu.getString(0).equals(LocalizedMidlet.getText(52))) {
            GameScreen.game.mainMenu.delete(0);
        }
        this.gameOver = true;
        this.deathTime = HighScoreCanvas.lastFrameTime;
        GameScreen.game.mainMenu.removeCommand(GameScreen.game.backCommand);
    }

    /**
     * Draws text with a glyph sheet using the MIDP Graphics anchor bits: HCENTER (1) and RIGHT (8)
     * shift x, VCENTER (2) and BOTTOM (32) shift y, and anything else draws from the top-left.
     * Every character takes one glyph width: "12:5" with 6-pixel glyphs is 24 wide, so centred at
     * x 88 it starts at 76.
     */
    public static final void drawText(final Graphics graphics, final Sprite[] glyphs, final String text, int x, int y, final int anchor) {
        final char[] charArray = text.toCharArray();
        final int length = charArray.length;
        final int width = glyphs[0].width;
        if ((anchor & 0x2) != 0x0) {
            y -= glyphs[0].height >> 1;
        } else if ((anchor & 0x20) != 0x0) {
            y -= glyphs[0].height;
        }
        if ((anchor & 0x1) != 0x0) {
            x -= length * width >> 1;
        } else if ((anchor & 0x8) != 0x0) {
            x -= charArray.length * width;
        }
        for (int i = 0; i < length; ++i) {
            int glyph = 0;
            final char c;
            // Digits map to glyphs 0-9, '/' to 10, ':' to 11 and '-' to 12; any other character
            // that is not a space draws nothing but still advances x.
            if ((c = charArray[i]) > '/' && c < ':') {
                glyph = c - '0';
            } else if (c == ':') {
                glyph = 11;
            } else if (c == '/') {
                glyph = 10;
            } else if (c == '-') {
                glyph = 12;
            } else {
                // A space is index -1, which leaves a gap.
                if (c != ' ') {
                    x += width;
                    continue;
                }
                glyph = -1;
            }
            if (glyph != -1) {
                glyphs[glyph].draw(graphics, x, y);
            }
            x += width;
        }
    }

    /**
     * Draws the selected item at the top right, each owned key in its fixed slot leftward from it,
     * one life icon per remaining life from the left, the score, and the time left except on
     * levels 0 and 14.
     */
    public final void drawHud(final Graphics graphics) {
        final int matchX = HighScoreCanvas.screenWidth - GameScreen.matchIcons[0].width - 2;
        if (this.hero.selectedItem != -1) {
            GameScreen.matchIcons[this.hero.selectedItem].draw(graphics, matchX + 2, 4);
        }
        final int keyX = matchX - GameScreen.keyIcons[0].width - 2;
        final int keyStep = -(GameScreen.keyIcons[0].width + 1);
        if (this.hero.keyCounts[0] > 0) {
            GameScreen.keyIcons[0].draw(graphics, keyX, 2);
        }
        if (this.hero.keyCounts[1] > 0) {
            GameScreen.keyIcons[1].draw(graphics, keyX + keyStep, 2);
        }
        if (this.hero.keyCounts[2] > 0) {
            GameScreen.keyIcons[2].draw(graphics, keyX + keyStep * 2, 2);
        }
        final int lifeStep = GameScreen.livesIcons[0].width + 1;
        for (int i = 0; i < Hero.livesLeft; ++i) {
            GameScreen.livesIcons[0].draw(graphics, 2 + i * lifeStep, 2);
        }
        drawText(graphics, GameScreen.digitGlyphs, "" + Hero.score, 2, 12, 20);
        if (GameScreen.levelNumber != 0 && GameScreen.levelNumber != 14) {
            drawText(graphics, GameScreen.digitGlyphs, "" + this.timeLeft, 2, 22, 20);
        }
    }

    /**
     * Draws one tile layer over the visible cells. Example: cameraX -40 gives firstCol 40 >> 4 = 2
     * and scrollX -40 % 16 = -8, so column 2 starts 8 pixels left of the edge. A world narrower or
     * shorter than the view is centred and not scrolled on that axis.
     */
    private final void drawTileLayer(final Graphics graphics, final int layer) {
        this.firstCol = Math.max(0, -this.cameraX >> GameScreen.tileShift);
        this.firstRow = Math.max(0, -this.cameraY >> GameScreen.tileShift);
        this.lastCol = Math.min(this.mapWidth - 1, this.firstCol + this.viewCols);
        this.lastRow = Math.min(this.mapHeight - 1, this.firstRow + this.viewRows);
        int centreX = 0;
        int centreY = 0;
        int scrollX = this.cameraX % GameScreen.cellPixelWidth;
        int scrollY = this.cameraY % GameScreen.cellPixelHeight;
        if (this.screenWidth > this.worldWidth) {
            centreX = (this.screenWidth - this.worldWidth >> 1);
            scrollX = 0;
        }
        if (this.screenHeight > this.worldHeight) {
            scrollY = 0;
            centreY = (this.screenHeight - this.worldHeight >> 1);
        }
        this.startDrawX = scrollX + this.offsetX + centreX;
        this.drawY = scrollY + this.offsetY + centreY;
        for (int row = this.firstRow; row <= this.lastRow; ++row) {
            this.drawX = this.startDrawX;
            for (int col = this.firstCol; col <= this.lastCol; ++col) {
                final byte tile;
                if ((tile = this.tileMap[col][row]) >= 0 && tile != 24 && tile != 42) {
                    // On layer 0 a layered tile first draws its lower tile (field 1 minus one)
                    // with that tile's own offset; the tile itself is drawn on the layer in its
                    // field 2. Layer 1 is drawn after the actors, so those tiles cover them.
                    if (layer == 0 && this.tileProps[tile][1] != 0) {
                        GameScreen.tiles[this.tileProps[tile][1] - 1].draw(graphics, this.drawX, this.drawY + this.tileProps[this.tileProps[tile][1] - 1][7]);
                    }
                    if (layer == this.tileProps[tile][2]) {
                        // two equal tiles 0 or 1 side by side are drawn as one double-width image
                        if (tile < 2 && this.getTile(col + 1, row) == tile) {
                            GameScreen.bigTiles[tile].draw(graphics, this.drawX, this.drawY);
                            // drawX advances here and again at the end of the loop, so the second
                            // cell of the pair is skipped.
                            this.drawX += GameScreen.cellPixelWidth;
                            ++col;
                        } else {
                            GameScreen.tiles[tile].draw(graphics, this.drawX, this.drawY + this.tileProps[tile][7]);
                        }
                    }
                }
                this.drawX += GameScreen.cellPixelWidth;
            }
            this.drawY += GameScreen.cellPixelHeight;
        }
    }

    /**
     * Redraws over an actor the part of tile 12's image that rises above its cell, for the cells
     * under the actor's left edge, centre and right edge whose tile has field 8 set. The clip is
     * tile 12's width by its height minus 16, ending at the top of that row, and is reset to the
     * screen after each draw; edge columns equal to the centre column are skipped so nothing is
     * drawn twice.
     */
    public final void drawShadows(final Graphics graphics, final GameObject actor, final int originX, final int originY) {
        final int leftCol = actor.posX - (actor.boxWidth >> 1) >> GameScreen.tileShift;
        final int rightCol = actor.posX + (actor.boxWidth >> 1) >> GameScreen.tileShift;
        final int centreCol = actor.posX >> GameScreen.tileShift;
        // The row after the one containing posY - 1: posY 32 gives (31 >> 4) + 1 = 2, posY 33
        // gives 3.
        final int row = (actor.posY - 1 >> GameScreen.tileShift) + 1;
        final int leftTile = this.getTile(leftCol, row);
        final int centreTile = this.getTile(centreCol, row);
        final int rightTile = this.getTile(rightCol, row);
        if (this.tileProps[centreTile][8] != 0) {
            final int x = (centreCol << GameScreen.tileShift) + originX;
            final int y = (row << GameScreen.tileShift) + originY + this.tileProps[12][7];
            graphics.setClip(x, y, GameScreen.tiles[12].width, -this.tileProps[12][7]);
            GameScreen.tiles[12].draw(graphics, x, y);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        if (leftCol != centreCol && this.tileProps[leftTile][8] != 0) {
            final int x = (leftCol << GameScreen.tileShift) + originX;
            final int y = (row << GameScreen.tileShift) + originY + this.tileProps[12][7];
            graphics.setClip(x, y, GameScreen.tiles[12].width, -this.tileProps[12][7]);
            GameScreen.tiles[12].draw(graphics, x, y);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        if (rightCol != centreCol && this.tileProps[rightTile][8] != 0) {
            final int x = (rightCol << GameScreen.tileShift) + originX;
            final int y = (row << GameScreen.tileShift) + originY + this.tileProps[12][7];
            graphics.setClip(x, y, GameScreen.tiles[12].width, -this.tileProps[12][7]);
            GameScreen.tiles[12].draw(graphics, x, y);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
    }

    /**
     * Computes the offset that puts the object at the screen centre, measured half its box height
     * above posY, clamped so the view never shows past the world edges. Example: view 176, world
     * 320, posX 300: 88 - 300 = -212, clamped to 176 - 320 = -144. jump snaps there; otherwise
     * each call moves up to 8 pixels per axis.
     */
    public final void centreCamera(final GameObject gameObject, final boolean jump) {
        int x = this.screenWidth - this.worldWidth;
        int y = this.screenHeight - this.worldHeight;
        if (this.screenWidth > this.worldWidth) {
            // When the world is narrower than the view the target becomes half the spare width:
            // view 176 and world 128 give 48 - 24 = 24.
            x -= this.screenWidth - this.worldWidth >> 1;
        }
        if (this.screenHeight > this.worldHeight) {
            y -= this.screenHeight - this.worldHeight >> 1;
        }
        this.targetCameraX = Math.max(x, Math.min(0, (this.screenWidth >> 1) - gameObject.posX));
        this.targetCameraY = Math.max(y, Math.min(0, (this.screenHeight >> 1) - (gameObject.posY - (gameObject.boxHeight >> 1))));
        if (jump) {
            this.cameraX = this.targetCameraX;
            this.cameraY = this.targetCameraY;
        } else {
            final int step = 8;
            if (this.cameraX < this.targetCameraX) {
                // Adds the step, then clamps, so the camera never overshoots: at -100 with target
                // -95 it lands on -95, not -92.
                this.cameraX = Math.min(this.targetCameraX, this.cameraX += step);
            } else if (this.cameraX > this.targetCameraX) {
                this.cameraX = Math.max(this.targetCameraX, this.cameraX -= step);
            }
            if (this.cameraY < this.targetCameraY) {
                this.cameraY = Math.min(this.targetCameraY, this.cameraY += step);
            } else if (this.cameraY > this.targetCameraY) {
                this.cameraY = Math.max(this.targetCameraY, this.cameraY -= step);
            }
        }
        // Once the tracked actor is centred, event 44 clears cameraTracking and lets listening
        // triggers react.
        if (this.cameraTracking && this.cameraX == this.targetCameraX && this.cameraY == this.targetCameraY) {
            this.handleEvent(this.activeActor, 44, this.cameraX, this.cameraY);
        }
    }

    /**
     * Draws a 32-pixel dialogue bar at the top of the play area with the portrait, the current
     * page of lines clipped to the bar, and two key hints beneath it, each drawn in black one
     * pixel offset and then in white.
     */
    public final void drawMessageBar(final Graphics graphics) {
        final int width = HighScoreCanvas.screenWidth;
        Sprite.setColor(graphics, -1728053248);
        graphics.fillRect(0, 0, width, 32);
        GameScreen.portraits[this.portraitIndex].draw(graphics, 0, 0);
        final int textX = GameScreen.portraits[0].width + 2;
        graphics.setClip(0, 0, width, 32);
        this.drawMessageLines(graphics, textX, 2);
        graphics.setClip(0, 0, HighScoreCanvas.screenWidth, HighScoreCanvas.screenHeight);
        graphics.setFont(HighScoreCanvas.smallFont);
        graphics.setColor(0);
        final String keyLabel = "5";
        graphics.drawString(LocalizedMidlet.formatText(36, new String[]{keyLabel}), HighScoreCanvas.screenWidth - 1, 34, 24);
        graphics.drawString(LocalizedMidlet.formatText(37, new String[]{"0"}), 2, 34, 20);
        graphics.setColor(16777215);
        graphics.drawString(LocalizedMidlet.formatText(36, new String[]{keyLabel}), HighScoreCanvas.screenWidth - 2, 33, 24);
        graphics.drawString(LocalizedMidlet.formatText(37, new String[]{"0"}), 1, 33, 20);
    }

    /**
     * Draws up to linesPerPage lines starting at textScroll, stopping at the last line, spaced one
     * pixel more than the font height.
     */
    public final void drawMessageLines(final Graphics graphics, final int x, int y) {
        graphics.setColor(16777215);
        graphics.setFont(HighScoreCanvas.smallFont);
        final int end = Math.min(this.textScroll + this.linesPerPage, this.textLineCount);
        for (int line = this.textScroll; line < end; ++line) {
            graphics.drawString(this.textLines[line], x, y, 20);
            y += HighScoreCanvas.smallFont.getHeight() + 1;
        }
    }

    public static final void drawLoading(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, HighScoreCanvas.screenWidth, HighScoreCanvas.screenHeight);
        graphics.setColor(16777215);
        graphics.setFont(HighScoreCanvas.smallFont);
        graphics.drawString(LocalizedMidlet.getText(3), HighScoreCanvas.screenWidth >> 1, (HighScoreCanvas.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1), 17);
    }

    /**
     * Draws the play area translated down by topPanelHeight: black fill, tile layer 0, platforms,
     * the sorted entities, then tile layer 1. Then the panels in full-screen coordinates, then
     * either the dialogue bar or the HUD and boss bar, and finally at most one overlay text,
     * checked in the order game over, pause, life lost, intro, info box.
     */
    public final void paintGame(final Graphics graphics) {
        graphics.setClip(0, 0, HighScoreCanvas.screenWidth, HighScoreCanvas.screenHeight);
        // The loading text replaces the game while a level is being loaded or left.
        if (this.needsInit || this.switchToMenu) {
            drawLoading(graphics);
            return;
        }
        graphics.translate(0, this.topPanelHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.drawTileLayer(graphics, 0);
        for (int size = GameScreen.platforms.count, i = 0; i < size; ++i) {
            GameScreen.platforms.entities[i].render(graphics, this.cameraX, this.cameraY);
        }
        GameScreen.game.drawEntities(graphics, this.cameraX, this.cameraY);
        this.drawTileLayer(graphics, 1);
        // Translation is undone for the panels and restored afterwards, with a clip that keeps the
        // overlays off the top panel.
        graphics.translate(0, -this.topPanelHeight);
        graphics.setClip(0, 0, HighScoreCanvas.screenWidth, HighScoreCanvas.screenHeight);
        GameScreen.topPanel.draw(graphics, 0, 0);
        GameScreen.bottomPanel.draw(graphics, 0, HighScoreCanvas.screenHeight - this.bottomPanelHeight);
        graphics.setClip(0, this.topPanelHeight, this.screenWidth, this.screenHeight);
        graphics.translate(0, this.topPanelHeight);
        // The dialogue bar replaces the HUD, except during the intro, when the HUD path runs and
        // the boss bar stays hidden.
        if (this.messages.size() > 0 && !this.showingIntro) {
            this.drawMessageBar(graphics);
        } else {
            GameScreen.digitGlyphs[12].draw(graphics, 0, this.screenHeight - GameScreen.digitGlyphs[12].height);
            if (this.showHud && !this.showingLifeLost && !this.gameOver && !this.showingInfoBox) {
                this.drawHud(graphics);
            }
            if (this.boss != null && !this.showingIntro) {
                final int barY = GameScreen.instance.screenHeight - 2 - 8 - 6;
                final int barWidth = GameScreen.instance.screenWidth - 4;
                // bar fill is proportional to mode / 5 in 22.10 fixed point
                final int fillWidth = HighScoreCanvas.cellArea(barWidth << 10, HighScoreCanvas.fixedRatio(this.boss.mode << 10, 5120)) >> 10;
                graphics.setColor(16777215);
                graphics.fillRect(1, barY, barWidth + 2, 8);
                graphics.setColor(16711680);
                graphics.fillRect(2, barY + 1, fillWidth, 6);
            }
        }
        if (this.gameOver) {
            graphics.setFont(HighScoreCanvas.smallFont);
            graphics.setColor(0);
            graphics.drawString(LocalizedMidlet.getText(46), (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1) + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(LocalizedMidlet.getText(46), this.screenWidth >> 1, (this.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1), 17);
            return;
        }
        if (HighScoreCanvas.isPaused) {
            graphics.setFont(HighScoreCanvas.smallFont);
            graphics.setColor(0);
            final String text = LocalizedMidlet.getText(4);
            graphics.drawString(text, (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1) + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(text, this.screenWidth >> 1, (this.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1), 17);
            return;
        }
        if (this.showingLifeLost) {
            graphics.setFont(HighScoreCanvas.smallFont);
            graphics.setColor(0);
            final String text = LocalizedMidlet.formatText(53, new String[]{"" + Hero.livesLeft});
            graphics.drawString(text, (this.screenWidth >> 1) + 1, (this.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1) + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(text, this.screenWidth >> 1, (this.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1), 17);
            return;
        }
        if (this.showingIntro) {
            graphics.setFont(HighScoreCanvas.smallFont);
            final String text = LocalizedMidlet.getText(34);
            final int n5 = (this.screenHeight >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1) - (HighScoreCanvas.smallFont.getHeight() >> 1) - 3;
            graphics.setColor(0);
            graphics.drawString(text, (this.screenWidth >> 1) + 1, n5 + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(text, this.screenWidth >> 1, n5, 17);
            graphics.setColor(0);
            graphics.drawString(LocalizedMidlet.getText(47), (this.screenWidth >> 1) + 1, this.screenHeight - HighScoreCanvas.smallFont.getHeight() + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(LocalizedMidlet.getText(47), this.screenWidth >> 1, this.screenHeight - HighScoreCanvas.smallFont.getHeight(), 17);
            return;
        }
        if (this.showingInfoBox) {
            graphics.setFont(HighScoreCanvas.smallFont);
            // Rows are the font height plus 3 apart, and the shaded box is centred vertically
            // around the three lines.
            final int n6 = 3 + HighScoreCanvas.smallFont.getHeight();
            final String[] array = new String[3];
            array[0] = LocalizedMidlet.getText(40);
            array[1] = "" + LocalizedMidlet.formatText(41, new String[]{"" + this.timeLeft});
            array[2] = "" + LocalizedMidlet.formatText(42, new String[]{"" + Hero.score});
            final int n7 = n6 * array.length;
            int n8 = (this.screenHeight >> 1) - (n7 >> 1);
            Sprite.setColor(graphics, -1493172224);
            System.out.println("boxHeight: " + n7);
            graphics.fillRect(0, n8 - 3, this.screenWidth, n7 + 3);
            graphics.setColor(16777215);
            for (int j = 0; j < array.length; ++j) {
                graphics.drawString(array[j], this.screenWidth >> 1, n8, 17);
                n8 += n6;
            }
            graphics.setColor(0);
            graphics.drawString(LocalizedMidlet.getText(47), (this.screenWidth >> 1) + 1, this.screenHeight - HighScoreCanvas.smallFont.getHeight() + 1, 17);
            graphics.setColor(16777215);
            graphics.drawString(LocalizedMidlet.getText(47), this.screenWidth >> 1, this.screenHeight - HighScoreCanvas.smallFont.getHeight(), 17);
        }
    }

    /**
     * One gameplay tick. Loading and leaving come first and return, then the timed overlays, then
     * input, then actor updates, camera, list flush, sorting and repaint, so each later step sees
     * the results of the earlier ones.
     */
    public final void updateGame() {
        if (HighScoreCanvas.musicPending && HighScoreCanvas.musicCountdown < 0) {
            HighScoreCanvas.musicPending = false;
            Sprite.playSound(5, true);
        }
        if (this.needsInit) {
            // The loading text is painted before the blocking startGame.
            GameScreen.game.repaint();
            GameScreen.game.serviceRepaints();
            try {
                Thread.sleep(100L);
            } catch (final Exception ex) {
            }
            // needsInit stays set until startGame returns, so any paint during the load still
            // shows the loading text.
            this.startGame();
            this.switchToMenu = false;
            this.needsInit = false;
            return;
        }
        // Leaving builds a state-2 screen, which on its next update replaces itself with a new
        // gameplay screen.
        if (this.switchToMenu) {
            GameScreen.game.repaint();
            GameScreen.game.serviceRepaints();
            this.resetLists();
            HighScoreCanvas.gameState = new GameScreen(2);
            GameScreen.game.repaint();
            GameScreen.game.serviceRepaints();
            return;
        }
        // After the 1500 ms life-lost pause the same levelNumber is loaded again from its map.
        if (this.showingLifeLost && HighScoreCanvas.lastFrameTime - this.waitStartTime >= 1500L) {
            this.needsInit = true;
            this.showingLifeLost = false;
            return;
        }
        // quitRequested makes this run once. A rank of -1 goes straight to the main menu; any
        // other rank opens showSaveForm with the rank and score.
        if (!this.quitRequested && this.gameOver && HighScoreCanvas.lastFrameTime - this.deathTime >= 1500L) {
            this.quitRequested = true;
            final int rank;
            if ((rank = GameScreen.game.scoreRank("", Hero.score, false)) != -1) {
                GameScreen.game.showSaveForm(rank, Hero.score);
                return;
            }
            HighScoreCanvas.setScreen(GameScreen.game.mainMenu);
            return;
        }
        // Key bit 0x1000 toggles pause, but only when no overlay is showing.
        if (!this.showingInfoBox && !this.gameOver && !this.showingLifeLost && !this.showingIntro && (HighScoreCanvas.keyState & 0x1000) != 0x0) {
            HighScoreCanvas.keyState = 0;
            HighScoreCanvas.isPaused = !HighScoreCanvas.isPaused;
        }
        // Overlays can never be paused, so their own key handling always runs.
        if (this.showingInfoBox || this.gameOver || this.showingLifeLost || this.showingIntro) {
            HighScoreCanvas.isPaused = false;
        }
        if (!HighScoreCanvas.isPaused && !this.showingIntro) {
            if (this.showingInfoBox) {
                // Any key on the info box fires event 48 with the exit level chosen in event 24.
                if (HighScoreCanvas.keyState != 0) {
                    this.handleEvent(this.hero, 48, this.exitLevel, 0);
                }
                return;
            }
            // Key bit 0x40 shows the main menu without ending the game.
            if (!this.gameOver && (HighScoreCanvas.keyState & 0x40) != 0x0) {
                HighScoreCanvas.keyState = 0;
                HighScoreCanvas.setScreen(GameScreen.game.mainMenu);
                return;
            }
            if (!this.gameOver && (HighScoreCanvas.keyState & 0x10000) != 0x0) {
                HighScoreCanvas.keyState = 0;
                this.showHud = !this.showHud;
            }
            // lastMoveTime is -1 only right after a load, so the intro shows once per load, except
            // on levels 0 and 14.
            if (!this.showingIntro && this.lastMoveTime == -1L && GameScreen.levelNumber != 0 && GameScreen.levelNumber != 14) {
                this.lastMoveTime = HighScoreCanvas.lastFrameTime;
                this.showingIntro = true;
            }
            // While a message is queued, key event 0x20 pages it and 0x8000 drops every queued
            // message.
            if (this.messages.size() > 0) {
                if ((HighScoreCanvas.keyEvents & 0x20) != 0x0) {
                    HighScoreCanvas.keyState = 0;
                    HighScoreCanvas.keyEvents = 0;
                    this.advanceMessage();
                } else if ((HighScoreCanvas.keyEvents & 0x8000) != 0x0) {
                    HighScoreCanvas.keyState = 0;
                    HighScoreCanvas.keyEvents = 0;
                    this.messages = new Vector();
                }
            } else if (!this.gameOver && GameScreen.levelNumber == 14 && this.timer > 50) {
                Hero.livesLeft = 0;
                this.handleEvent(this.hero, 45, this.hero.posX, this.hero.posY);
            }
            ++this.timer;
            final int size = GameScreen.actors.count;
            // Actors, the time countdown and the bonus check advance only on the first tick or
            // when no message is showing, so dialogue freezes the world. size is read once before
            // the loop.
            if (this.timer == 1 || GameScreen.instance.messages.size() == 0) {
                if (Hero.score >= GameScreen.nextBonusScore) {
                    this.handleEvent(this.hero, 49, 0, 0);
                }
                if (this.timeLeft > 0) {
                    --this.timeLeft;
                }
                for (int i = 0; i < size; ++i) {
                    final GameObject gameObject;
                    (gameObject = GameScreen.actors.entities[i]).update(gameObject.getKeyMask());
                }
            }
            // Ends the event 47 cutscene by firing the exit to level 14.
            if (this.cutscenePending && HighScoreCanvas.lastFrameTime - this.cutsceneStart >= 1500L) {
                this.cutscenePending = false;
                this.handleEvent(this.hero, 24, 14, 0);
            }
            // The flush runs after the updates and before sorting, so actors added this tick are
            // drawn this frame and removed ones are not.
            this.centreCamera(this.activeActor, false);
            this.flushEntityLists();
            this.sortVisibleSprites();
            GameScreen.game.repaint();
            GameScreen.game.serviceRepaints();
            return;
        }
        // Reached when paused or during the intro: any key closes the intro and records the time.
        if (this.showingIntro && HighScoreCanvas.keyState != 0) {
            HighScoreCanvas.keyState = 0;
            this.showingIntro = false;
            this.lastMoveTime = HighScoreCanvas.lastFrameTime;
        }
        if (GameScreen.game.isShown()) {
            GameScreen.game.repaint();
            GameScreen.game.serviceRepaints();
        }
    }

    /**
     * Rebuilds the canvas entity list as the drawing order. Each on-screen entity is inserted
     * before the first entity already placed with a greater posY; off-screen ones are simply
     * appended. Example: on-screen posY 50, 20, 40 end up as 20, 40, 50, and equal posY keeps the
     * earlier entity first because the test is strict.
     */
    public final void sortVisibleSprites() {
        GameScreen.spritesList.clear();
        for (int i = 0; i < HighScoreCanvas.entityList.count; ++i) {
            this.sortItem = HighScoreCanvas.entityList.entities[i];
            if (this.sortItem.isOnScreen(this.cameraX, this.cameraY)) {
                // insertion by y so nearer objects are drawn later
                int j = 0;
                while (true) {
                    if (j >= GameScreen.spritesList.count) {
                        GameScreen.spritesList.add(this.sortItem);
                        break;
                    }
                    this.sortCursor = GameScreen.spritesList.entities[j];
                    if (this.sortItem.posY < this.sortCursor.posY) {
                        GameScreen.spritesList.insert(this.sortItem, j);
                        break;
                    }
                    ++j;
                }
            } else {
                GameScreen.spritesList.add(this.sortItem);
            }
        }
        GameScreen.spritesList.copyTo(HighScoreCanvas.entityList);
    }

    /**
     * Loads the current level: sizes the visible tile grid, resets the lists, loads or saves the
     * game, adds the main menu entries, then loads sprites and the map. Any exception ends the
     * load without a message.
     */
    public final void startGame() {
        HighScoreCanvas.keyState = 0;
        try {
            // Example: 176 / 16 = 11 with no remainder gives 11 columns, while 180 would give 12;
            // viewRows adds one more row on top of its remainder row.
            if (this.screenWidth % GameScreen.cellPixelWidth != 0) {
                this.extraCols = 1;
            }
            if (this.screenHeight % GameScreen.cellPixelHeight != 0) {
                this.extraRows = 1;
            }
            this.viewCols = this.screenWidth / GameScreen.cellPixelWidth + this.extraCols;
            this.viewRows = this.screenHeight / GameScreen.cellPixelWidth + this.extraRows + 1;
            GameScreen.game.mainMenu.addCommand(GameScreen.game.backCommand);
            this.resetLists();
            if (GameScreen.needsReload) {
                GameScreen.needsReload = false;
                HighScoreCanvas.loadGame();
            } else if (!GameScreen.skipReset) {
                HighScoreCanvas.saveGame();
            }
            HighScoreCanvas.addListItemIfAbsent(GameScreen.game.mainMenu, LocalizedMidlet.getText(52), 0);
            GameScreen.game.savedGameExists = true;
            HighScoreCanvas.addListItemIfAbsent(GameScreen.game.mainMenu, LocalizedMidlet.getText(51), 1);
            GameScreen.bossFrames = null;
            GameScreen.starFrames = null;
            HighScoreCanvas.loadResourcePack("/resource0.pak");
            this.loadSprites();
            this.loadLevel(GameScreen.levelNumber);
            HighScoreCanvas.releaseResources();
            return;
        } catch (final Exception ex) {
            return;
        }
    }

    /**
     * Loads each sprite set only while its field is null, so later levels reuse them. Boss and
     * star frames are dropped on every call and loaded only for level 13, and armour and ghost
     * frames are dropped from level 13 on. Sheets are cut into equal frames from left to right.
     */
    public final void loadSprites() throws Exception {
        HighScoreCanvas.loadResourcePack("/resource0.pak");
        GameScreen.bossFrames = null;
        GameScreen.starFrames = null;
        this.boss = null;
        this.sortItem = null;
        this.sortCursor = null;
        if (GameScreen.topPanel == null) {
            GameScreen.topPanel = new Sprite("top_panel.png");
        }
        if (GameScreen.bottomPanel == null) {
            GameScreen.bottomPanel = new Sprite("bottom_panel.png");
        }
        this.topPanelHeight = GameScreen.topPanel.height;
        this.bottomPanelHeight = GameScreen.bottomPanel.height;
        // The play area height excludes both panels, so the camera and centring math all use the
        // reduced height.
        this.screenHeight = HighScoreCanvas.screenHeight - this.bottomPanelHeight - this.topPanelHeight;
        if (GameScreen.bigTiles == null) {
            GameScreen.bigTiles = new Sprite[2];
            GameScreen.bigTiles[0] = new Sprite("0big.png");
            GameScreen.bigTiles[1] = new Sprite("1big.png");
        }
        if (GameScreen.tiles == null) {
            // Ids 0-31 load from files, then several ids are replaced by images derived from or
            // shared with other ids, and 32-47 reuse existing images: 43 and 44 share 12, and 45
            // shares 0.
            GameScreen.tiles = new Sprite[48];
            for (int i = 0; i < 32; ++i) {
                GameScreen.tiles[i] = new Sprite("1tiles_" + i + ".png");
            }
            GameScreen.tiles[24] = null;
            GameScreen.tiles[8] = new Sprite(GameScreen.tiles[5], 0);
            GameScreen.tiles[9] = new Sprite(GameScreen.tiles[6], 0);
            GameScreen.tiles[10] = new Sprite(GameScreen.tiles[7], 0);
            GameScreen.tiles[18] = new Sprite(GameScreen.tiles[19], 0);
            GameScreen.tiles[22] = new Sprite(GameScreen.tiles[23], 0);
            GameScreen.tiles[28] = new Sprite(GameScreen.tiles[29], 0);
            GameScreen.tiles[30] = GameScreen.tiles[4];
            GameScreen.tiles[31] = null;
            // Tile 12 gets its own image; its height sets the field 7 draw offsets in loadLevel.
            GameScreen.tiles[12] = new Sprite("stone.png");
            GameScreen.tiles[32] = GameScreen.tiles[4];
            GameScreen.tiles[33] = GameScreen.tiles[7];
            GameScreen.tiles[34] = GameScreen.tiles[10];
            GameScreen.tiles[35] = GameScreen.tiles[12];
            GameScreen.tiles[36] = GameScreen.tiles[17];
            GameScreen.tiles[37] = GameScreen.tiles[17];
            GameScreen.tiles[38] = GameScreen.tiles[22];
            GameScreen.tiles[39] = GameScreen.tiles[23];
            GameScreen.tiles[40] = GameScreen.tiles[18];
            GameScreen.tiles[41] = GameScreen.tiles[19];
            GameScreen.tiles[42] = GameScreen.tiles[24];
            GameScreen.tiles[43] = GameScreen.tiles[12];
            GameScreen.tiles[44] = GameScreen.tiles[12];
            GameScreen.tiles[45] = GameScreen.tiles[0];
            GameScreen.tiles[46] = GameScreen.tiles[1];
            GameScreen.tiles[47] = GameScreen.tiles[1];
        }
        if (GameScreen.levelNumber >= 13) {
            GameScreen.armourFrames = null;
            GameScreen.ghostFrames = null;
        }
        if (GameScreen.armourFrames == null && GameScreen.levelNumber < 13) {
            final Sprite sheet = new Sprite("armour.png");
            GameScreen.armourFrames = new Sprite[12];
            for (int i = 0; i < GameScreen.armourFrames.length; ++i) {
                GameScreen.armourFrames[i] = new Sprite(sheet, i * 14, 0, 14, 27);
            }
        }
        if (GameScreen.bossFrames == null && GameScreen.levelNumber == 13) {
            final Sprite sheet = new Sprite("boss.png");
            GameScreen.bossFrames = new Sprite[8];
            for (int i = 0; i < GameScreen.bossFrames.length; ++i) {
                GameScreen.bossFrames[i] = new Sprite(sheet, i * 21, 0, 21, 19);
            }
        }
        if (GameScreen.characterSprites == null) {
            final Sprite sheet = new Sprite("characters.png");
            GameScreen.characterSprites = new Sprite[6];
            for (int i = 0; i < GameScreen.characterSprites.length; ++i) {
                GameScreen.characterSprites[i] = new Sprite(sheet, i * 11, 0, 11, 25);
            }
        }
        if (GameScreen.digitGlyphs == null) {
            final Sprite sheet = new Sprite("chars.png");
            // One glyph for each 6 pixels of sheet width.
            GameScreen.digitGlyphs = new Sprite[sheet.width / 6];
            for (int i = 0; i < GameScreen.digitGlyphs.length; ++i) {
                GameScreen.digitGlyphs[i] = new Sprite(sheet, i * 6, 0, 6, sheet.height);
            }
        }
        if (GameScreen.chestFrames == null) {
            final Sprite sheet = new Sprite("chest.png");
            GameScreen.chestFrames = new Sprite[2];
            GameScreen.chestFrames[0] = new Sprite(sheet, 0, 0, 16, 19);
            GameScreen.chestFrames[1] = new Sprite(sheet, 16, 0, 16, 19);
        }
        if (GameScreen.clueFrames == null) {
            final Sprite sheet = new Sprite("clue.png");
            GameScreen.clueFrames = new Sprite[3];
            for (int i = 0; i < GameScreen.clueFrames.length; ++i) {
                GameScreen.clueFrames[i] = new Sprite(sheet, i * 7, 0, 7, 7);
            }
        }
        if (GameScreen.doorFrames == null) {
            final Sprite sheet = new Sprite("door.png");
            GameScreen.doorFrames = new Sprite[4];
            for (int i = 0; i < GameScreen.doorFrames.length; ++i) {
                GameScreen.doorFrames[i] = new Sprite(sheet, i * 10, 0, 10, 22);
            }
        }
        if (GameScreen.speechFrames == null) {
            final Sprite sheet = new Sprite("speech.png");
            GameScreen.speechFrames = new Sprite[2];
            GameScreen.speechFrames[0] = new Sprite(sheet, 0, 0, 12, 12);
            GameScreen.speechFrames[1] = new Sprite(sheet, 12, 0, 12, 12);
        }
        if (GameScreen.fireFrames == null) {
            GameScreen.fireFrames = new Sprite[2];
            final Sprite sheet = new Sprite("fire.png");
            GameScreen.fireFrames[0] = new Sprite(sheet, 0, 0, 6, 10);
            GameScreen.fireFrames[1] = new Sprite(sheet, 6, 0, 6, 10);
        }
        if (GameScreen.ghostFrames == null && GameScreen.levelNumber < 13) {
            GameScreen.ghostFrames = new Sprite[4];
            final Sprite sheet = new Sprite("ghost.png");
            GameScreen.ghostFrames[0] = new Sprite(sheet, 0, 0, 12, 12);
            GameScreen.ghostFrames[1] = new Sprite(sheet, 12, 0, 12, 12);
            GameScreen.ghostFrames[2] = new Sprite(sheet, 24, 0, 12, 12);
            GameScreen.ghostFrames[3] = new Sprite(sheet, 36, 0, 12, 12);
        }
        if (GameScreen.keyIcons == null) {
            final Sprite sheet = new Sprite("key.png");
            GameScreen.keyIcons = new Sprite[3];
            GameScreen.keyIcons[0] = new Sprite(sheet, 0, 0, 11, 12);
            GameScreen.keyIcons[1] = new Sprite(sheet, 11, 0, 11, 12);
            GameScreen.keyIcons[2] = new Sprite(sheet, 22, 0, 11, 12);
        }
        if (GameScreen.leverFrames == null && GameScreen.levelNumber != 13) {
            final Sprite sheet = new Sprite("lever.png");
            GameScreen.leverFrames = new Sprite[5];
            for (int i = 0; i < GameScreen.leverFrames.length; ++i) {
                GameScreen.leverFrames[i] = new Sprite(sheet, i * 12, 0, 12, sheet.height);
            }
        }
        if (GameScreen.lightThings == null) {
            (GameScreen.lightThings = new Sprite[1])[0] = new Sprite("lightthing.png");
        }
        if (GameScreen.livesIcons == null) {
            (GameScreen.livesIcons = new Sprite[1])[0] = new Sprite("lives.png");
        }
        if (GameScreen.matchSprites == null) {
            (GameScreen.matchSprites = new Sprite[1])[0] = new Sprite("matches.png");
        }
        if (GameScreen.matchIcons == null) {
            GameScreen.matchIcons = new Sprite[1];
            GameScreen.matchIcons[0] = GameScreen.matchSprites[0];
        }
        if (GameScreen.platformSprites == null) {
            (GameScreen.platformSprites = new Sprite[1])[0] = new Sprite("platform.png");
        }
        if (GameScreen.portraits == null) {
            final Sprite sheet = new Sprite("portraits.png");
            GameScreen.portraits = new Sprite[8];
            for (int i = 0; i < GameScreen.portraits.length; ++i) {
                // Portraits are square, each as wide as the sheet is tall.
                GameScreen.portraits[i] = new Sprite(sheet, i * sheet.height, 0, sheet.height, sheet.height);
            }
        }
        if (GameScreen.playerFrames == null) {
            GameScreen.playerFrames = new Sprite[2][];
            final Sprite firstHeroSheet = new Sprite("shaggy.png");
            GameScreen.playerFrames[0] = new Sprite[12];
            for (int i = 0; i < GameScreen.playerFrames[0].length; ++i) {
                GameScreen.playerFrames[0][i] = new Sprite(firstHeroSheet, i * 16, 0, 16, firstHeroSheet.height);
            }
            final Sprite secondHeroSheet = new Sprite("scooby.png");
            GameScreen.playerFrames[1] = new Sprite[10];
            for (int i = 0; i < GameScreen.playerFrames[1].length; ++i) {
                GameScreen.playerFrames[1][i] = new Sprite(secondHeroSheet, i * 25, 0, 25, secondHeroSheet.height);
            }
        }
        if (GameScreen.snackSprites == null) {
            (GameScreen.snackSprites = new Sprite[1])[0] = new Sprite("snack.png");
        }
        if (GameScreen.smokeFrames == null) {
            GameScreen.smokeFrames = new Sprite[3];
            final Sprite sheet = new Sprite("smoke.png");
            for (int i = 0; i < GameScreen.smokeFrames.length; ++i) {
                GameScreen.smokeFrames[i] = new Sprite(sheet, i * 16, 0, 16, 16);
            }
        }
        if (GameScreen.shadowSprites == null) {
            GameScreen.shadowSprites = new Sprite[2];
            GameScreen.shadowSprites[0] = new Sprite("shadow.png");
            GameScreen.shadowSprites[1] = new Sprite("smallshadow.png");
        }
        if (GameScreen.starFrames == null && GameScreen.levelNumber == 13) {
            GameScreen.starFrames = new Sprite[2];
            final Sprite sheet = new Sprite("stars.png");
            GameScreen.starFrames[0] = new Sprite(sheet, 0, 0, 14, 14);
            GameScreen.starFrames[1] = new Sprite(sheet, 14, 0, 14, 14);
        }
        if (GameScreen.vaseFrames == null) {
            final Sprite sheet = new Sprite("vase.png");
            GameScreen.vaseFrames = new Sprite[2];
            GameScreen.vaseFrames[0] = new Sprite(sheet, 0, 0, 15, 20);
            GameScreen.vaseFrames[1] = new Sprite(sheet, 15, 0, 15, 20);
        }
        if (GameScreen.vaseBitsFrames == null) {
            GameScreen.vaseBitsFrames = new Sprite[2];
            final Sprite sheet = new Sprite("vasebits.png");
            GameScreen.vaseBitsFrames[0] = new Sprite(sheet, 0, 0, 5, 4);
            GameScreen.vaseBitsFrames[1] = new Sprite(sheet, 5, 0, 5, 4);
        }
        if (GameScreen.vaseFeetFrames == null) {
            final Sprite sheet = new Sprite("vasefeet.png");
            GameScreen.vaseFeetFrames = new Sprite[2];
            GameScreen.vaseFeetFrames[0] = new Sprite(sheet, 0, 0, 6, 4);
            GameScreen.vaseFeetFrames[1] = new Sprite(sheet, 6, 0, 6, 4);
        }
    }

    /**
     * Reads the current level's map file and rebuilds the level. The file holds two ints for width
     * and height, then width columns of height tile bytes, then a type count, one field count per
     * type, an object count, and per object a type byte followed by that many shorts. Level state
     * is reset first; at the end the heroes are placed, the camera snaps and event 30 is fired.
     */
    public final void loadLevel(final int level) throws Exception {
        this.levelCounted = false;
        // Delivered snack ids persist only across a load made with skipReset.
        if (!GameScreen.skipReset) {
            Hero.deliveredIds = new Vector();
        }
        GameScreen.skipReset = false;
        HighScoreCanvas.loadResourcePack("/resource1.pak");
        this.showingInfoBox = false;
        this.exitLevel = -1;
        this.timeLeft = 10000;
        this.cutscenePending = false;
        this.hasKey = false;
        this.boss = null;
        this.cameraFollowing = true;
        final String mapName = GameScreen.levelNumber + ".map";
        final DataInputStream stream = new DataInputStream(new ByteArrayInputStream(HighScoreCanvas.readResource(mapName)));
        HighScoreCanvas.closeResourceStream();
        HighScoreCanvas.releaseResources();
        this.mapWidth = stream.readInt();
        this.mapHeight = stream.readInt();
        this.worldWidth = this.mapWidth * GameScreen.cellPixelWidth;
        this.worldHeight = this.mapHeight * GameScreen.cellPixelHeight;
        this.tileMap = new byte[this.mapWidth][this.mapHeight];
        for (int col = 0; col < this.mapWidth; ++col) {
            stream.readFully(this.tileMap[col]);
            for (int row = 0; row < this.mapHeight; ++row) {
                // Switch cells start free, so getCellOwner finds an entry for them.
                if (this.getTile(col, row) == 15) {
                    this.cellOwners.put(new Integer(col << 8 | row), new Integer(-1));
                }
                final int above = this.getTile(col, row - 1);
                // A tile 17 under one of these tiles becomes 36; the row above has already been
                // read, because each column is read whole before its cells are checked.
                if (this.getTile(col, row) == 17 && (above == 0 || above == 12 || above == 1 || above == 15 || above == 25 || above == 26 || above == 27)) {
                    this.setTile(36, col, row);
                }
            }
        }
        // One row per tile id; every field not set below stays 0.
        this.tileProps = new short[GameScreen.tiles.length][11];
        this.tileProps[47][0] = 1;
        this.tileProps[2][0] = 1;
        this.tileProps[3][0] = 1;
        this.tileProps[13][0] = 1;
        this.tileProps[14][0] = 1;
        this.tileProps[17][0] = 1;
        this.tileProps[5][0] = 1;
        this.tileProps[6][0] = 1;
        this.tileProps[8][0] = 1;
        this.tileProps[9][0] = 1;
        // 9 is solid (1) plus flag 8, so isBlocked skips the inset test for these tiles.
        this.tileProps[12][0] = 9;
        this.tileProps[23][0] = 1;
        this.tileProps[22][0] = 1;
        this.tileProps[18][0] = 1;
        this.tileProps[19][0] = 1;
        this.tileProps[24][0] = 1;
        this.tileProps[27][0] = 1;
        this.tileProps[28][0] = 1;
        this.tileProps[29][0] = 1;
        this.tileProps[30][0] = 1;
        this.tileProps[26][0] = 1;
        this.tileProps[32][0] = 9;
        this.tileProps[33][0] = 9;
        this.tileProps[34][0] = 9;
        this.tileProps[35][0] = 9;
        this.tileProps[37][0] = 9;
        this.tileProps[41][0] = 1;
        this.tileProps[40][0] = 1;
        this.tileProps[39][0] = 1;
        this.tileProps[38][0] = 1;
        this.tileProps[43][0] = 1;
        this.tileProps[44][0] = 1;
        // Flag 0x10 marks cells that accept a pushed block.
        this.tileProps[15][0] |= 0x10;
        this.tileProps[0][0] |= 0x10;
        this.tileProps[1][0] |= 0x10;
        this.tileProps[4][0] |= 0x10;
        this.tileProps[7][0] |= 0x10;
        this.tileProps[10][0] |= 0x10;
        this.tileProps[22][0] |= 0x10;
        this.tileProps[23][0] |= 0x10;
        this.tileProps[18][0] |= 0x10;
        this.tileProps[19][0] |= 0x10;
        this.tileProps[36][0] |= 0x10;
        this.tileProps[25][0] |= 0x10;
        // Flag 2 on 13 and 14 lets a solid tile above them without flag 8 be passed; flag 4 on 4,
        // 22 and 23 can make a non-solid tile below them block.
        this.tileProps[13][0] |= 2;
        this.tileProps[14][0] |= 2;
        this.tileProps[4][0] |= 4;
        this.tileProps[23][0] |= 4;
        this.tileProps[22][0] |= 4;
        this.tileProps[5][3] = 176;
        this.tileProps[6][3] = 176;
        this.tileProps[7][3] = 176;
        this.tileProps[23][3] = 176;
        this.tileProps[19][3] = 176;
        this.tileProps[8][3] = 11;
        this.tileProps[9][3] = 11;
        this.tileProps[10][3] = 11;
        this.tileProps[22][3] = 11;
        this.tileProps[18][3] = 11;
        // Field 1 stores the lower tile plus one: 1 means tile 0 and 13 means tile 12.
        this.tileProps[4][1] = 1;
        this.tileProps[7][1] = 1;
        this.tileProps[10][1] = 1;
        this.tileProps[18][1] = 1;
        this.tileProps[19][1] = 1;
        this.tileProps[20][1] = 1;
        this.tileProps[21][1] = 1;
        this.tileProps[32][1] = 13;
        this.tileProps[34][1] = 13;
        this.tileProps[33][1] = 13;
        this.tileProps[37][1] = 13;
        this.tileProps[38][1] = 13;
        this.tileProps[39][1] = 13;
        this.tileProps[22][1] = 1;
        this.tileProps[23][1] = 1;
        this.tileProps[41][1] = 13;
        this.tileProps[40][1] = 13;
        this.tileProps[4][2] = 1;
        this.tileProps[7][2] = 1;
        this.tileProps[10][2] = 1;
        this.tileProps[17][2] = 1;
        this.tileProps[18][2] = 1;
        this.tileProps[19][2] = 1;
        this.tileProps[36][2] = 1;
        this.tileProps[37][2] = 1;
        this.tileProps[32][2] = 1;
        this.tileProps[34][2] = 1;
        this.tileProps[33][2] = 1;
        this.tileProps[22][2] = 1;
        this.tileProps[23][2] = 1;
        this.tileProps[39][2] = 1;
        this.tileProps[38][2] = 1;
        this.tileProps[41][2] = 1;
        this.tileProps[40][2] = 1;
        // Draw offsets lift taller images so their bottom edge meets the bottom of the cell: an
        // image 24 pixels high gets 16 - 24 = -8.
        this.tileProps[12][7] = (short) (GameScreen.cellPixelHeight - GameScreen.tiles[12].height);
        this.tileProps[35][7] = (short) (GameScreen.cellPixelHeight - GameScreen.tiles[35].height);
        this.tileProps[43][7] = (short) (GameScreen.cellPixelHeight - GameScreen.tiles[12].height);
        this.tileProps[44][7] = (short) (GameScreen.cellPixelHeight - GameScreen.tiles[12].height);
        this.tileProps[12][8] = 1;
        this.tileProps[35][8] = 1;
        this.tileProps[37][8] = 1;
        this.tileProps[32][8] = 1;
        this.tileProps[33][8] = 1;
        this.tileProps[34][8] = 1;
        this.tileProps[38][8] = 1;
        this.tileProps[39][8] = 1;
        this.tileProps[41][8] = 1;
        this.tileProps[40][8] = 1;
        this.tileProps[43][8] = 1;
        this.tileProps[44][8] = 1;
        this.tileProps[0][6] = 12;
        this.tileProps[1][6] = 35;
        this.tileProps[36][6] = 37;
        this.tileProps[4][6] = 32;
        this.tileProps[7][6] = 33;
        this.tileProps[10][6] = 34;
        this.tileProps[22][6] = 38;
        this.tileProps[23][6] = 39;
        this.tileProps[18][6] = 40;
        this.tileProps[19][6] = 41;
        this.tileProps[15][6] = 43;
        this.tileProps[16][6] = 43;
        this.tileProps[25][6] = 44;
        // Field 5 undoes field 6 for pushed blocks: 4 becomes 32 on event 4, and pushing 32 away
        // leaves 4 again.
        this.tileProps[35][5] = 1;
        this.tileProps[37][5] = 36;
        this.tileProps[32][5] = 4;
        this.tileProps[33][5] = 7;
        this.tileProps[34][5] = 10;
        this.tileProps[38][5] = 22;
        this.tileProps[39][5] = 23;
        this.tileProps[43][5] = 15;
        this.tileProps[44][5] = 25;
        // Field 10 of tile 15 and field 9 of tile 16 hold events 10 and 11 for triggerTile,
        // claiming and releasing a switch.
        this.tileProps[15][10] = 10;
        this.tileProps[16][9] = 11;
        // Field 4 holds event 3, the push, for every block tile.
        this.tileProps[35][4] = 3;
        this.tileProps[37][4] = 3;
        this.tileProps[12][4] = 3;
        this.tileProps[32][4] = 3;
        this.tileProps[33][4] = 3;
        this.tileProps[34][4] = 3;
        this.tileProps[38][4] = 3;
        this.tileProps[39][4] = 3;
        this.tileProps[43][4] = 3;
        this.tileProps[44][4] = 3;
        // number of shorts stored for each object type
        final int typeCount = stream.readInt();
        final int[] fieldCounts = new int[typeCount];
        for (int t = 0; t < typeCount; ++t) {
            fieldCounts[t] = stream.readInt();
        }
        // Reset before objects load; each light object raises openTarget by one.
        Enemy.openTarget = 0;
        Enemy.openedCount = 0;
        final int objectCount = stream.readInt();
        // The object index id becomes the object's state. Triggers, findActorById and deliveredIds
        // all refer to objects by this index, so the order of objects in the map file is
        // significant.
        for (int id = 0; id < objectCount; ++id) {
            final byte type = stream.readByte();
            final short[] data = new short[fieldCounts[type]];
            for (int k = 0; k < data.length; ++k) {
                data[k] = stream.readShort();
            }
            // the last value restricts the object to one difficulty, 0 means always present
            if (data[data.length - 1] == 0 || data[data.length - 1] == GameScreen.difficulty) {
                // data[0] and data[1] are the object's pixel position; centreX and centreY are the
                // centre of the cell holding it. Example: px 37 gives col 2 and centreX 40.
                int px = data[0];
                int py = data[1];
                final int col = px >> GameScreen.tileShift;
                final int row = py >> GameScreen.tileShift;
                final int centreX = (col << GameScreen.tileShift) + (GameScreen.cellPixelWidth >> 1);
                final int centreY = (row << GameScreen.tileShift) + (GameScreen.cellPixelHeight >> 1);
                // 1 or 2 makes the object's cell covered after creation, see below.
                int marker = -1;
                switch (type) {
                    case 0: {
                        // data[2] of -1 means a snack, skipped when its id is listed in
                        // Hero.deliveredIds; any other value makes a key whose progress and frame
                        // are data[2].
                        if (data[2] == -1) {
                            boolean available = true;
                            for (int k = 0; k < Hero.deliveredIds.size(); ++k) {
                                if (id == ((Integer) Hero.deliveredIds.elementAt(k)).intValue()) {
                                    available = false;
                                }
                            }
                            if (available) {
                                final Enemy snack = new Enemy(GameScreen.snackSprites, 10, centreX, centreY, 24);
                                GameScreen.effects.add(snack);
                                snack.frameIndex = 0;
                                snack.state = id;
                                snack.animated = false;
                                marker = 1;
                            }
                            break;
                        }
                        final Enemy key;
                        (key = new Enemy(GameScreen.keyIcons, 10, centreX, centreY, 3)).progress = data[2];
                        key.frameIndex = key.progress;
                        key.state = id;
                        key.animated = false;
                        marker = 1;
                        break;
                    }
                    case 1: {
                        final Enemy ghost;
                        (ghost = new Enemy(GameScreen.ghostFrames, 10, px / GameScreen.cellPixelWidth * GameScreen.cellPixelWidth + (GameScreen.cellPixelWidth >> 1), py / GameScreen.cellPixelHeight * GameScreen.cellPixelHeight + (GameScreen.cellPixelHeight >> 1), 4)).state = id;
                        ghost.progress = data[2];
                        ghost.mode = data[3];
                        GameScreen.effects.add(ghost);
                        break;
                    }
                    case 2: {
                        final Enemy light;
                        (light = new Enemy(GameScreen.lightThings, 10, centreX, centreY, 5)).state = id;
                        light.animated = false;
                        light.limit = data[2];
                        if (data[3] == 1) {
                            light.onCollision(null, 8, 0, 0);
                        }
                        ++Enemy.openTarget;
                        GameScreen.effects.add(light);
                        GameScreen.lights.add(light);
                        marker = 1;
                        break;
                    }
                    case 3: {
                        // A match is placed only while Hero.collectedItems is empty.
                        if (Hero.collectedItems.size() == 0) {
                            final Enemy match;
                            (match = new Enemy(GameScreen.matchSprites, 10, centreX, centreY, 7)).state = id;
                            match.animated = false;
                            marker = 1;
                        }
                        break;
                    }
                    case 4: {
                        // Door y snaps to the cell top plus 10 and the door stands its own height
                        // below that; limit is its target level, matched against previousLevel
                        // below.
                        final int doorY = py / GameScreen.cellPixelHeight * GameScreen.cellPixelHeight + 10;
                        final Enemy door;
                        (door = new Enemy(GameScreen.doorFrames, 10, px + (GameScreen.doorFrames[0].width >> 1), doorY + GameScreen.doorFrames[0].height, 8)).state = id;
                        GameScreen.effects.add(door);
                        door.animated = false;
                        door.progress = data[2];
                        door.frameIndex = door.progress % 4;
                        door.limit = data[3];
                        break;
                    }
                    case 5: {
                        final Enemy trigger;
                        (trigger = new Enemy(GameScreen.doorFrames, 10, 0, 0, 9)).state = id;
                        trigger.progress = data[2];
                        trigger.limit = data[3];
                        trigger.phase = data[4];
                        trigger.timer2 = data[7];
                        // posX and posY take data[5] and data[6], while timer2 takes data[7].
                        trigger.posX = data[5];
                        trigger.posY = data[6];
                        GameScreen.triggers.add(trigger);
                        break;
                    }
                    case 6: {
                        final Enemy platform;
                        (platform = new Enemy(GameScreen.platformSprites, 10, (px + (GameScreen.platformSprites[0].width >> 1)) / GameScreen.cellPixelWidth * GameScreen.cellPixelWidth, (py + GameScreen.platformSprites[0].height) / GameScreen.cellPixelWidth * GameScreen.cellPixelWidth, 10)).state = id;
                        platform.animated = false;
                        platform.progress = data[2];
                        GameScreen.platforms.add(platform);
                        break;
                    }
                    case 7: {
                        final short[] waypoint = new short[4];
                        final short group = data[2];
                        final short mode;
                        // Mode 0 stores cell coordinates, so px 37 becomes 2; other modes keep
                        // pixels. Mode 1 on a group's first point makes the path run back and
                        // forth, below.
                        if ((mode = data[3]) == 0) {
                            px /= GameScreen.cellPixelWidth;
                            py /= GameScreen.cellPixelHeight;
                        }
                        waypoint[0] = (short) px;
                        waypoint[1] = (short) py;
                        waypoint[2] = group;
                        waypoint[3] = mode;
                        Vector list = null;
                        try {
                            list = (Vector) this.waypointGroups.elementAt(group);
                        } catch (Exception ex) {
                        }
                        // elementAt throws for a group index not yet present; the exception is
                        // swallowed and a new group is inserted at that index.
                        if (list == null) {
                            list = new Vector();
                            this.waypointGroups.insertElementAt(list, group);
                        }
                        list.addElement(waypoint);
                        break;
                    }
                    case 8: {
                        final Enemy lever;
                        (lever = new Enemy(GameScreen.leverFrames, 10, centreX, centreY, 11)).state = id;
                        lever.animated = false;
                        GameScreen.effects.add(lever);
                        marker = 1;
                        break;
                    }
                    case 9: {
                        final Enemy chest;
                        (chest = new Enemy(GameScreen.chestFrames, 10, centreX, centreY + 4, 12)).state = id;
                        chest.animated = false;
                        chest.progress = data[2];
                        GameScreen.effects.add(chest);
                        marker = 2;
                        break;
                    }
                    case 10: {
                        final Enemy armour = new Enemy(GameScreen.armourFrames, 10, px + (GameScreen.armourFrames[0].width >> 1), py + GameScreen.armourFrames[0].height, 13);
                        GameScreen.effects.add(armour);
                        armour.progress = data[2];
                        armour.direction = data[3];
                        // Directions 1 to 4 select armour states 3 to 6.
                        switch (armour.direction) {
                            case 1: {
                                armour.setState(3);
                                break;
                            }
                            case 2: {
                                armour.setState(4);
                                break;
                            }
                            case 3: {
                                armour.setState(5);
                                break;
                            }
                            case 4: {
                                armour.setState(6);
                                break;
                            }
                        }
                        armour.state = id;
                        break;
                    }
                    case 11: {
                        final Enemy vase = new Enemy(GameScreen.vaseFrames, 10, centreX, centreY, 14);
                        vase.posY += 4;
                        vase.fixedY = vase.posY << 10;
                        vase.progress = data[2];
                        vase.animated = false;
                        GameScreen.effects.add(vase);
                        marker = 1;
                        break;
                    }
                    case 12: {
                        final short heroIndex = data[2];
                        // data[2] is both the slot in heroes and the index of the frame set, 0 or
                        // 1.
                        this.heroes[heroIndex] = new Hero(GameScreen.playerFrames[heroIndex], 10, px, py, heroIndex);
                        this.heroes[heroIndex].state = id;
                        break;
                    }
                    case 13: {
                        final Enemy npc;
                        (npc = new Enemy(GameScreen.characterSprites, 10, centreX, centreY, 16)).frameIndex = data[2];
                        npc.state = id;
                        npc.progress = data[3];
                        npc.limit = data[4];
                        npc.phase = data[5];
                        npc.animated = false;
                        marker = 1;
                        GameScreen.effects.add(npc);
                        break;
                    }
                    case 14: {
                        final Enemy zone;
                        (zone = new Enemy(GameScreen.characterSprites, 10, px, py, 17)).state = id;
                        zone.boxWidth = data[2];
                        zone.boxFootHeight = data[3];
                        zone.progress = data[4];
                        zone.limit = data[5];
                        zone.offsetX = 0;
                        zone.offsetY = 0;
                        zone.active = false;
                        GameScreen.effects.add(zone);
                        break;
                    }
                    case 15: {
                        final Enemy clue;
                        (clue = new Enemy(GameScreen.clueFrames, 10, px, py, 18)).state = id;
                        GameScreen.effects.add(clue);
                        marker = 1;
                        break;
                    }
                }
                // Covers the object's cell: tile 0 becomes 45 and 1 becomes 46, which event 23
                // restores; any other tile becomes 0, and chests (marker 2) always get solid tile
                // 47.
                if (marker != -1) {
                    final int tile = this.getTile(col, row);
                    int cover = 0;
                    switch (tile) {
                        case 0: {
                            cover = 45;
                            break;
                        }
                        case 1: {
                            cover = 46;
                            break;
                        }
                    }
                    if (marker == 2) {
                        cover = 47;
                    }
                    this.setTile(cover, col, row);
                }
            }
        }
        // Example of a looping group A B C D: its count stays 4 while the list grows to A B C D C
        // B, so wrapping in getWaypoint walks back to A.
        this.waypointCounts = new int[this.waypointGroups.size()];
        for (int g = 0; g < this.waypointGroups.size(); ++g) {
            final Vector list = (Vector) this.waypointGroups.elementAt(g);
            this.waypointCounts[g] = list.size();
            // looping paths get their inner points appended in reverse so they run back and forth
            if (((short[]) list.elementAt(0))[3] == 1) {
                for (int k = list.size() - 2; k > 0; --k) {
                    list.addElement(list.elementAt(k));
                }
            }
        }
        // Selects the hero whose character matches the one saved at the last exit.
        for (int h = 0; h < this.heroes.length; ++h) {
            if (this.heroes[h].character == GameScreen.savedCharacter) {
                this.hero = this.heroes[h];
            }
        }
        // place both heroes at the door leading back to the previous level
        int index = 0;
        while (index < GameScreen.effects.count) {
            final Enemy door;
            // Only a door (type 8) whose target level equals the previous level counts. With no
            // such door the heroes keep their map positions.
            if ((door = (Enemy) GameScreen.effects.entities[index]).type != 8 || GameScreen.previousLevel != door.limit) {
                ++index;
                continue;
            }
            // Hero 0 stands 7 pixels below the door, hero 1 one pixel left and 2 below; the << 10
            // fixed coordinates are set as well so movement starts from the new spot.
            this.heroes[0].posX = door.posX;
            this.heroes[0].posY = door.posY + 7;
            this.heroes[0].fixedX = this.heroes[0].posX << 10;
            this.heroes[0].fixedY = this.heroes[0].posY << 10;
            this.heroes[1].posX = door.posX - 1;
            this.heroes[1].posY = door.posY + 2;
            this.heroes[1].fixedX = this.heroes[1].posX << 10;
            this.heroes[1].fixedY = this.heroes[1].posY << 10;
            break;
        }
        this.activeActor = this.hero;
        // -1 makes the first updateGame tick show the intro.
        this.lastMoveTime = -1L;
        // Snaps the camera so the level does not open with a scroll.
        this.centreCamera(this.activeActor, true);
        // Moves actors queued during loading into actors before any trigger runs.
        this.flushEntityLists();
        // Event 30 has no case in the switch, so only triggers listening for it act at level
        // start.
        this.handleEvent(this.hero, 30, 0, 0);
        HighScoreCanvas.closeResourceStream();
        // Starts the looping level music and clears any pause left from before.
        Sprite.playSound(5, true);
        HighScoreCanvas.isPaused = false;
    }
}
