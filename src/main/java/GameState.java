/*
 * Runs one screen of the game at a time, chosen by state: state 1 shows a logo, then a blinking
 * title, and waits for a key; state 2 shows a loading text and on its next update replaces itself
 * with state 3; state 3 plays levels. The canvas calls update once per frame and drawState when
 * painting, and in state 3 these go to tick and draw. Play keeps its world in static sprite lists,
 * a column-major byte tile map and a per-tile property table built by loadLevel. Game logic is
 * driven through triggerEvent, whose numbered events change tiles, lists and flags and then fire
 * any level trigger listening for that event. Changes to the sprite lists are queued and applied
 * by updateSprites, so the per-frame loops never see a list change under them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameState {

    /* State 1 = splash, 2 = loading screen, 3 = game */
    public int state;

    /**
     * Static host canvas used for repaints, the main menu, sprite registration and the display. It
     * must be set before a state-2 or state-3 object is built, because those constructors and tick
     * call it at once.
     */
    public static HighscoreGameCanvas canvas;
    /**
     * Every sprite that takes part in the frame loop; tick moves each one in turn. It is changed
     * only through updateSprites, which applies the three pending lists below.
     */
    public static SpriteList sprites = new SpriteList();
    /**
     * Deferred changes to sprites, filled by queueAdd and queueRemove and emptied by
     * updateSprites. Entries in expiredSprites leave sprites only, while entries in
     * pendingRemovals also leave the canvas draw list.
     */
    public static SpriteList pendingAdds = new SpriteList();
    public static SpriteList pendingRemovals = new SpriteList();
    public static SpriteList expiredSprites = new SpriteList();
    public FlipImage splashImage;
    public FlipImage brandImage;
    /**
     * Counts update calls on this object. On the splash it times the logo against frameLimit; in
     * play it starts at zero for each new state-3 object and drives the first-frame move and the
     * level-14 countdown.
     */
    public int frameCount;
    public int frameLimit = 40;
    public boolean blinkOn = true;
    /**
     * Set to the state-3 object by its constructor, so static code and other classes can reach the
     * running game.
     */
    public static GameState instance;
    public static int currentLevel;
    public static int previousLevel;
    /**
     * Starts at 1 and rises by one for each level left through an open exit. loadLevel spawns only
     * entities whose last data value is 0 or equals this count.
     */
    public static int loopCount = 1;
    /**
     * Slot of the active player, stored by event 48 and used by loadLevel to choose activePlayer
     * again after the reload.
     */
    public static int savedSlot;
    /**
     * Score at which the next extra life is given. Event 49 raises it by 28000 each time it fires.
     */
    public static int bonusThreshold;
    public static boolean restartPending;
    public static boolean resumeGame;
    /**
     * Indexed [column][row] and holding signed bytes. It is filled from the level file and later
     * rewritten only through setTile.
     */
    public byte[][] tileMap;
    /**
     * Has one row per tile id (tiles.length rows) and 11 columns holding flags, insets,
     * replacement tiles, draw layers, offsets and event ids. All of it is set in loadLevel.
     */
    public short[][] tileProps;
    public Sprite actor;
    public static SpriteList visibleSprites = new SpriteList();
    public static SpriteList activeItems = new SpriteList();
    public static SpriteList lights = new SpriteList();
    public static SpriteList triggers = new SpriteList();
    public static SpriteList platforms = new SpriteList();
    public static SpriteList solidSprites = new SpriteList();
    public Sprite candidate;
    public Sprite listed;
    public Item bossItem;
    public static FlipImage[] glyphs;
    public static FlipImage[] charFrames;
    public static FlipImage[] keyFrames;
    public static FlipImage[] portraits;
    public static FlipImage[] wideTiles;
    public static FlipImage[] tiles;
    public static FlipImage[][] playerFrames;
    public static FlipImage[] ghostFrames;
    public static FlipImage[] shadows;
    public static FlipImage[] fireFrames;
    public static FlipImage[] lightFrames;
    public static FlipImage[] matchFrames;
    public static FlipImage[] matchIcons;
    public static FlipImage[] doorFrames;
    public static FlipImage[] platformFrames;
    public static FlipImage[] leverFrames;
    public static FlipImage[] chestFrames;
    public static FlipImage[] armourFrames;
    public static FlipImage[] speechFrames;
    public static FlipImage[] vaseFrames;
    public static FlipImage[] vaseFeetFrames;
    public static FlipImage[] clueFrames;
    public static FlipImage[] smokeFrames;
    public static FlipImage[] vaseBitFrames;
    public static FlipImage[] bossFrames;
    public static FlipImage[] starFrames;
    public static FlipImage[] lifeFrames;
    public static FlipImage[] snackFrames;

    public static FlipImage topPanel;
    public static FlipImage bottomPanel;
    /**
     * Indexed by slot and filled from type-12 entities in loadLevel. loadLevel reads both entries
     * when choosing activePlayer and placing players at a door.
     */
    public Player2[] players = new Player2[2];
    public Player2 activePlayer;

    /**
     * Maps the key (column << 8) | row of a switch tile to the id of the sprite holding it down,
     * or to -1 when the switch is free.
     */
    public Hashtable mapEntries = new Hashtable();
    /**
     * Pending dialogue strings, with the head being the one shown. While it is non-empty, tick
     * stops moving sprites after the first frame, and draw shows the message bar instead of the
     * HUD.
     */
    public Vector messageQueue = new Vector();
    /**
     * Holds one Vector of short[4] route points per route index, built from type-7 entities in
     * loadLevel. A point holds x, y, route index and mode.
     */
    public Vector pathLists = new Vector();
    /**
     * Set to -1 by loadLevel. tick then raises the start prompt and stores the frame time, and
     * stores it again when a key dismisses the prompt.
     */
    public long startTime;
    public long pausedAt;
    public long gameOverTime;
    public long actionTime;
    public int portraitIndex;
    public int scrollOffset;
    public int lineCount;
    public int linesPerPage;
    public String[] wrappedLines;
    /**
     * Tile size in pixels. tileShift must stay log2 of both values, since pixel-to-tile conversion
     * throughout uses >> and << tileShift instead of division.
     */
    public static int tileHeight = 16;
    public static int tileWidth = 16;
    public static int tileShift = 4;
    public int[] pathLengths;
    /**
     * Pixel offset added to world positions to get screen positions. updateCamera clamps it
     * between the far map edge and 0, so on a map larger than the view it is zero or negative.
     */
    public int cameraX, cameraY;
    public int screenWidth = HighscoreGameCanvas.screenWidth;
    /**
     * Starts as the full canvas height. loadImages reduces it to the play area between the top and
     * bottom panels, and updateCamera, drawTiles and draw all use that reduced height.
     */
    public int screenHeight = HighscoreGameCanvas.screenHeight;
    public int viewOffsetX;
    public int viewOffsetY;
    public int mapCols;
    public int mapRows;
    public int mapWidthPx;
    public int mapHeightPx;
    public int targetX;
    public int targetY;
    /**
     * Visible tile range and draw origin, recomputed by drawTiles on every call and not read
     * anywhere else here.
     */
    public int firstCol;
    public int firstRow;
    public int lastCol;
    public int lastRow;
    public int drawOriginX;
    public int drawOriginY;
    public int drawX;
    public int centerOffsetY;
    /**
     * Set to 1 by startGame when the play area is not a whole number of tiles in that direction,
     * so that a partly shown column or row is still drawn.
     */
    public int extraRow;
    public int extraCol;
    /**
     * Set to 10000 by loadLevel and lowered by one per frame in which sprites move. When the exit
     * is taken, the remaining value is added to the score.
     */
    public int bonusPoints;
    /**
     * Level number passed with event 24 and kept until a key on the level-complete screen raises
     * event 48 with it.
     */
    public int nextLevel;
    public boolean levelComplete;
    public boolean startPrompt;
    public boolean returningToTitle;
    public boolean gamePaused;
    public boolean gameOver;
    public boolean gameOverShown;
    public boolean hudVisible = true;
    /**
     * Starts true, so the first tick of a new state-3 object runs startGame. While it is set, draw
     * shows only the loading screen.
     */
    public boolean startPending = true;
    public boolean controlsEnabled = true;
    /**
     * While true, updateCamera raises event 44 as soon as the camera reaches its target, and event
     * 44 clears it again.
     */
    public boolean cameraPending;
    /**
     * Set by event 47 together with actionTime. tick raises event 24 once 1500 ms have passed and
     * then clears it.
     */
    public boolean actionPending;
    /**
     * Opened by event 13 from a kind-18 source. Event 24 lets players leave through the exit only
     * while it is true, and loadLevel closes it again.
     */
    public boolean exitOpen;
    public int topPanelHeight;
    public int bottomPanelHeight;
    public boolean loopCounted;
    public int visibleCols;
    public int visibleRows;

    public GameState() {
    }

    /**
     * Builds the object for one screen state, and only state 3 sets instance. State 1 loads the
     * logo and title images and the sounds from the first resource pack, then starts sound 0
     * looping. State 2 stops that sound and paints straight away, so the loading text is visible
     * before the next update builds state 3.
     */
    public GameState(int state) {
        this.state = state;

        switch (state) {
            case 1:
                try {
                    HighscoreGameCanvas.loadResourcePak("/resource0.pak");
                    splashImage = new FlipImage("splash.png");
                    // Requests a collection between the two image loads, so memory left over from
                    // one decode can be reclaimed before the next one starts.
                    System.gc();
                    brandImage = new FlipImage("brand0.png");
                    System.gc();
                    FlipImage.loadSounds();
                    // The pack stream is closed only after the last load from it, which here is
                    // the sounds.
                    HighscoreGameCanvas.closeResourceStream();
                    FlipImage.playSound(0, true);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 2:
                FlipImage.stopSound(0);
                canvas.repaint();
                canvas.serviceRepaints();
                break;
            case 3:
                instance = this;
                break;
        }
    }

    /**
     * Per-frame entry point. In state 1 it advances the splash timer and leaves for the main menu
     * on a key press. In state 2 it installs a new state-3 object as the canvas scene. In state 3
     * it runs tick.
     */
    public void update() {
        switch (state) {
            case 1:
                // A key counts only once frameCount has passed frameLimit, which is after the
                // title image has replaced the logo. keyState is cleared before leaving, so the
                // same press is consumed.
                if ((HighscoreGameCanvas.keyState != 0) && (frameCount > frameLimit)) {
                    HighscoreGameCanvas.keyState = 0;
                    canvas.display.setCurrent(canvas.mainMenu);
                    return;
                }

                frameCount++;

                // Update blinker
                if (frameCount % 3 == 0) {
                    // frameCount has already been raised, so the text flips on frames 3, 6, 9 and
                    // so on, giving runs of three frames shown and three hidden.
                    blinkOn = !blinkOn;
                }
                canvas.repaint();
                canvas.serviceRepaints();
                break;
            case 2:
                // State 2 lasts a single update. The new state-3 object starts with startPending
                // set, so its first tick loads the level.
                HighscoreGameCanvas.scene = new GameState(3);
                break;
            case 3:
                tick();
                break;
        }
    }

    /**
     * Paints the current screen state. State 1 draws the logo screen or the title screen, state 2
     * draws a centred loading text, and state 3 hands over to draw.
     */
    public void drawState(Graphics graphics) {
        switch (state) {
            case 1:
                // The logo on white is shown for the first frameLimit (40) frames, and after that
                // the title image with the blinking prompt.
                if (frameCount < frameLimit) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0,
                            HighscoreGameCanvas.screenWidth,
                            HighscoreGameCanvas.screenHeight);
                    // Subtraction binds tighter than >>, so this computes (screen - image) / 2 and
                    // centres the image. A 176-pixel screen and a 100-pixel image give x 38.
                    brandImage.draw(graphics, HighscoreGameCanvas.screenWidth - brandImage.width >> 1, HighscoreGameCanvas.screenHeight - brandImage.height >> 1);
                } else {
                    splashImage.draw(graphics, HighscoreGameCanvas.screenWidth - splashImage.width >> 1, HighscoreGameCanvas.screenHeight - splashImage.height >> 1);

                    if (blinkOn) {
                        int textY = HighscoreGameCanvas.screenHeight - HighscoreGameCanvas.smallFont.getHeight() - 2;
                        int textX = HighscoreGameCanvas.screenWidth >> 1;
                        graphics.setFont(HighscoreGameCanvas.smallFont);
                        // Black shadow first, then white text
                        for (int pass = 0; pass < 2; pass++) {
                            // 0xffffff * pass gives black on pass 0 and white on pass 1, while 1 -
                            // pass shifts only the black pass one pixel down and right, so it
                            // shows as a shadow.
                            graphics.setColor(0xffffff * pass);
                            graphics.drawString(Strings.get(46), textX + (1 - pass), textY + (1 - pass), Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                }
                break;
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, HighscoreGameCanvas.screenWidth, HighscoreGameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                graphics.setFont(HighscoreGameCanvas.smallFont);
                int textY = (HighscoreGameCanvas.screenHeight >> 1)
                        - (HighscoreGameCanvas.smallFont.getHeight() >> 1);
                graphics.drawString(Strings.get(3), HighscoreGameCanvas.screenWidth >> 1, textY,
                        Graphics.HCENTER | Graphics.TOP);
                break;
            }
            case 3:
                draw(graphics);
                break;
        }
    }

    /**
     * Applies the queued list changes in a fixed order: expired sprites leave sprites, pending
     * removals leave sprites and the canvas draw list, and pending adds join both. Because
     * removals run before adds, a sprite queued for both in the same frame ends up present. tick
     * calls this after its move loop, so changes made during moves take effect on the next frame.
     */
    public void updateSprites() {
        int i;

        i = 0;
        while (i < expiredSprites.count) {
            Sprite spr = expiredSprites.getSprite(i);
            sprites.remove(spr);
            i++;
        }

        // Each pending list is cleared right after it is applied, so an entry is never applied
        // twice.
        expiredSprites.clear();
        i = 0;

        while (i < pendingRemovals.count) {
            Sprite spr = pendingRemovals.getSprite(i);
            sprites.remove(spr);
            HighscoreGameCanvas.spriteList.remove(spr);
            i++;
        }

        pendingRemovals.clear();

        i = 0;

        while (i < pendingAdds.count) {
            Sprite spr = pendingAdds.getSprite(i);
            sprites.add(spr);
            canvas.addSprite(spr);
            i++;
        }

        pendingAdds.clear();
    }

    /**
     * Only queues the sprite. updateSprites later adds it to sprites and passes it to
     * canvas.addSprite.
     */
    public void queueAdd(Sprite spr) {
        pendingAdds.add(spr);
    }

    /**
     * Like queueAdd, this only queues the sprite; it leaves both lists at the next updateSprites.
     */
    public void queueRemove(Sprite spr) {
        pendingRemovals.add(spr);
    }

    /**
     * Loads every image table that is still null from the first resource pack and keeps tables
     * already loaded from earlier levels. The exceptions are boss and star frames, which are
     * always dropped here and loaded only on level 13, and armour and ghost frames, which are
     * dropped from level 13 on. It also sets the play-area height from the panel images, which is
     * why startGame runs it before loadLevel and the first camera update.
     */
    public void loadImages() throws Exception {
        HighscoreGameCanvas.loadResourcePak("/resource0.pak");
        bossFrames = null;
        starFrames = null;
        bossItem = null;
        candidate = null;
        listed = null;
        if (topPanel == null) {
            topPanel = new FlipImage("top_panel.png");
        }
        if (bottomPanel == null) {
            bottomPanel = new FlipImage("bottom_panel.png");
        }
        topPanelHeight = topPanel.height;
        bottomPanelHeight = bottomPanel.height;
        // The play area is what is left between the panels. For example, a 208-pixel canvas with a
        // 16-pixel top panel and a 20-pixel bottom panel leaves 172.
        screenHeight = HighscoreGameCanvas.screenHeight - bottomPanelHeight - topPanelHeight;
        if (wideTiles == null) {
            wideTiles = new FlipImage[2];
            wideTiles[0] = new FlipImage("0big.png");
            wideTiles[1] = new FlipImage("1big.png");
        }
        if (tiles == null) {
            // The table has 48 slots. Ids 0–31 are loaded from files and ids 32–47 reuse base
            // images. Among the loaded ids, 8, 9, 10, 18, 22 and 28 are then replaced by FlipImage
            // copies of neighbouring tiles, 30 by tile 4 and 12 by stone.png, while 24 and 31 are
            // set to null.
            int tileCount = 32;

            tiles = new FlipImage[tileCount+16];
            for(int tileIdx = 0; tileIdx < tileCount; tileIdx++) {
                tiles[tileIdx] = new FlipImage("1tiles_"+tileIdx+".png");
            }

            // Slot 24 stays null, and slot 42 below copies that null. drawTiles skips ids 24 and
            // 42 for this reason.
            tiles[24] = null;
            // Flipped copies
            tiles[8] = new FlipImage(tiles[5], 0);
            tiles[9] = new FlipImage(tiles[6], 0);
            tiles[10] = new FlipImage(tiles[7], 0);
            tiles[18] = new FlipImage(tiles[19], 0);
            tiles[22] = new FlipImage(tiles[23], 0);
            tiles[28] = new FlipImage(tiles[29], 0);

            tiles[30] = tiles[4];
            tiles[tileCount-1] = null;

            tiles[12] = new FlipImage("stone.png");
            tiles[12].transparentColor = 0x1bc;

            // Extra tile ids share the images of base tiles
            tiles[32] = tiles[4];
            tiles[33] = tiles[7];
            tiles[34] = tiles[10];
            tiles[35] = tiles[12];
            tiles[36] = tiles[17];
            tiles[37] = tiles[17];
            tiles[38] = tiles[22];
            tiles[39] = tiles[23];
            tiles[40] = tiles[18];
            tiles[41] = tiles[19];

            tiles[42] = tiles[24];
            tiles[43] = tiles[12];
            tiles[44] = tiles[12];
            tiles[45] = tiles[0];
            tiles[46] = tiles[1];
            tiles[47] = tiles[1];
        }
        // From level 13 on, the armour and ghost frames are released. The blocks below load them
        // again only when the level is below 13.
        if (currentLevel >= 13) {
            armourFrames = null;
            ghostFrames = null;
        }
        if ((armourFrames == null) && (currentLevel < 13)) {
            FlipImage sheet = new FlipImage("armour.png");
            armourFrames = new FlipImage[12];

            for (int i = 0; i < armourFrames.length; i++) {
                armourFrames[i] = new FlipImage(sheet, i * 14, 0, 14, 27);
            }

            sheet = null;
        }
        // Boss frames, like star frames, are built only on level 13. They are also nulled at the
        // top of this method and in startGame, so every other level starts without them.
        if ((bossFrames == null) && (currentLevel == 13)) {
            FlipImage sheet = new FlipImage("boss.png");
            bossFrames = new FlipImage[8];

            for (int i = 0; i < bossFrames.length; i++) {
                bossFrames[i] = new FlipImage(sheet, i * 21, 0, 21, 19);
            }

            sheet = null;
        }
        if (charFrames == null) {
            FlipImage sheet = new FlipImage("characters.png");
            charFrames = new FlipImage[6];

            for (int i = 0; i < charFrames.length; i++) {
                charFrames[i] = new FlipImage(sheet, i * 11, 0, 11, 25);
            }

            sheet = null;
        }
        if (glyphs == null) {
            FlipImage sheet = new FlipImage("chars.png");
            int charWidth = 6;
            // The number of glyphs follows the sheet width at 6 pixels each. drawText uses indices
            // 0–12 and draw uses glyph 12.
            glyphs = new FlipImage[sheet.width / charWidth];

            for (int i = 0; i < glyphs.length; i++) {
                glyphs[i] = new FlipImage(sheet, i * charWidth, 0,
                        charWidth, sheet.height);
            }
            sheet = null;
        }
        if (chestFrames == null) {
            FlipImage sheet = new FlipImage("chest.png");
            chestFrames = new FlipImage[2];
            chestFrames[0] = new FlipImage(sheet, 0, 0, 16, 19);
            chestFrames[1] = new FlipImage(sheet, 16, 0, 16, 19);
        }
        if (clueFrames == null) {
            FlipImage sheet = new FlipImage("clue.png");
            clueFrames = new FlipImage[3];

            for (int i = 0; i < clueFrames.length; i++) {
                clueFrames[i] = new FlipImage(sheet, i * 7, 0, 7, 7);
            }
            sheet = null;
        }
        if (doorFrames == null) {
            FlipImage sheet = new FlipImage("door.png");
            doorFrames = new FlipImage[4];

            for (int i = 0; i < doorFrames.length; i++) {
                doorFrames[i] = new FlipImage(sheet, i * 10, 0, 10, 22);
                doorFrames[i].transparentColor = 0x1bc;
            }
            sheet = null;
        }
        if (speechFrames == null) {
            FlipImage sheet = new FlipImage("speech.png");
            speechFrames = new FlipImage[2];
            speechFrames[0] = new FlipImage(sheet, 0, 0, 12, 12);
            speechFrames[1] = new FlipImage(sheet, 12, 0, 12, 12);
            sheet = null;
        }
        if (fireFrames == null) {
            fireFrames = new FlipImage[2];
            FlipImage sheet = new FlipImage("fire.png");
            fireFrames[0] = new FlipImage(sheet, 0, 0, 6, 10);
            fireFrames[1] = new FlipImage(sheet, 6, 0, 6, 10);
            sheet = null;
        }
        if ((ghostFrames == null) && (currentLevel < 13)) {
            ghostFrames = new FlipImage[4];
            FlipImage sheet = new FlipImage("ghost.png");
            ghostFrames[0] = new FlipImage(sheet, 0, 0, 12, 12);
            ghostFrames[1] = new FlipImage(sheet, 12, 0, 12, 12);
            ghostFrames[2] = new FlipImage(sheet, 24, 0, 12, 12);
            ghostFrames[3] = new FlipImage(sheet, 36, 0, 12, 12);
            sheet = null;
        }
        if (keyFrames == null) {
            FlipImage sheet = new FlipImage("key.png");
            keyFrames = new FlipImage[3];
            keyFrames[0] = new FlipImage(sheet, 0, 0, 11, 12);
            keyFrames[1] = new FlipImage(sheet, 11, 0, 11, 12);
            keyFrames[2] = new FlipImage(sheet, 22, 0, 11, 12);
        }
        if ((leverFrames == null) && (currentLevel != 13)) {
            FlipImage sheet = new FlipImage("lever.png");
            leverFrames = new FlipImage[5];
            int frameWidth = 12;

            for (int i = 0; i < leverFrames.length; i++) {
                leverFrames[i] = new FlipImage(sheet, i * frameWidth, 0,
                        frameWidth, sheet.height);
            }
            sheet = null;
        }
        if (lightFrames == null) {
            lightFrames = new FlipImage[1];
            lightFrames[0] = new FlipImage("lightthing.png");
        }

        if (lifeFrames == null) {
            lifeFrames = new FlipImage[1];
            lifeFrames[0] = new FlipImage("lives.png");
        }
        if (matchFrames == null) {
            matchFrames = new FlipImage[1];
            matchFrames[0] = new FlipImage("matches.png");
        }
        if (matchIcons == null) {
            matchIcons = new FlipImage[1];
            // matchIcons shares the matches image with matchFrames. drawHud indexes it with
            // activePlayer.heldIcon.
            matchIcons[0] = matchFrames[0];
        }
        if (platformFrames == null) {
            platformFrames = new FlipImage[1];
            platformFrames[0] = new FlipImage("platform.png");
            platformFrames[0].transparentColor = 0x1bc;
        }
        if (portraits == null) {
            FlipImage sheet = new FlipImage("portraits.png");
            portraits = new FlipImage[8];

            for (int i = 0; i < portraits.length; i++) {
                portraits[i] = new FlipImage(sheet, i * 16, 0, 16, 16);
                portraits[i].transparentColor = 0x1bc;
            }
        }
        // Row 0 is cut from a strip of 12 frames 16 pixels wide, and row 1 from 10 frames 25
        // pixels wide. loadLevel gives row slot to the player built for that slot.
        if (playerFrames == null) {
            playerFrames = new FlipImage[2][];
            FlipImage sheet = new FlipImage("shaggy.png");
            playerFrames[0] = new FlipImage[12];
            for (int i = 0; i < playerFrames[0].length; i++) {
                playerFrames[0][i] = new FlipImage(sheet, i * 16, 0,
                        16, sheet.height);
            }

            sheet = null;
            sheet = new FlipImage("scooby.png");
            playerFrames[1] = new FlipImage[10];

            for (int i = 0; i < playerFrames[1].length; i++) {
                playerFrames[1][i] = new FlipImage(sheet, i * 25, 0,
                        25, sheet.height);
            }

            sheet = null;
        }
        if (snackFrames == null) {
            snackFrames = new FlipImage[1];
            snackFrames[0] = new FlipImage("snack.png");
        }
        if (smokeFrames == null) {
            smokeFrames = new FlipImage[3];
            FlipImage sheet = new FlipImage("smoke.png");

            for (int i = 0; i < smokeFrames.length; i++) {
                smokeFrames[i] = new FlipImage(sheet, i * 16, 0, 16, 16);
            }
            sheet = null;
        }
        if (shadows == null) {
            shadows = new FlipImage[2];
            shadows[0] = new FlipImage("shadow.png");
            shadows[1] = new FlipImage("smallshadow.png");
        }
        if ((starFrames == null) && (currentLevel == 13)) {
            starFrames = new FlipImage[2];
            FlipImage sheet = new FlipImage("stars.png");
            starFrames[0] = new FlipImage(sheet, 0, 0, 14, 14);
            starFrames[1] = new FlipImage(sheet, 14, 0, 14, 14);
            sheet = null;
        }

        if (vaseFrames == null) {
            FlipImage sheet = new FlipImage("vase.png");
            vaseFrames = new FlipImage[2];
            vaseFrames[0] = new FlipImage(sheet, 0, 0, 15, 20);
            vaseFrames[1] = new FlipImage(sheet, 15, 0, 15, 20);
            sheet = null;
        }
        if (vaseBitFrames == null) {
            vaseBitFrames = new FlipImage[2];
            FlipImage sheet = new FlipImage("vasebits.png");
            vaseBitFrames[0] = new FlipImage(sheet, 0, 0, 5, 4);
            vaseBitFrames[1] = new FlipImage(sheet, 5, 0, 5, 4);
            sheet = null;
        }
        if (vaseFeetFrames == null) {
            FlipImage sheet = new FlipImage("vasefeet.png");
            vaseFeetFrames = new FlipImage[2];
            vaseFeetFrames[0] = new FlipImage(sheet, 0, 0, 6, 4);
            vaseFeetFrames[1] = new FlipImage(sheet, 6, 0, 6, 4);
            sheet = null;
        }
    }

    /**
     * Maps a message id, passed as x with event 2, to a text from Strings. Ids 0, 4 and 42 choose
     * between two texts by the active player's slot. Ids 28 and 29 give the same text, and an id
     * with no case, such as 34, gives an empty string.
     */
    public String getMessage(int id) {
        switch (id) {
            case 0:
                return Strings.get((activePlayer.slot == 0) ? 53 : 54);
            case 1:
                return Strings.get(55);
            case 2:
                return Strings.get(56);
            case 3:
                return Strings.get(57);
            case 4:
                return Strings.get((activePlayer.slot == 0) ? 59 : 58);
            case 5:
                return Strings.get(60);
            case 6:
                return Strings.get(61);
            case 7:
                return Strings.get(62);
            case 8:
                return Strings.get(63);
            case 9:
                return Strings.get(64);
            case 10:
                return Strings.get(65);
            case 11:
                return Strings.get(66);
            case 12:
                return Strings.get(67);
            case 13:
                return Strings.get(68);
            case 14:
                return Strings.get(69);
            case 15:
                return Strings.get(70);
            case 16:
                return Strings.get(71);
            case 17:
                return Strings.get(72);
            case 18:
                return Strings.get(73);
            case 19:
                return Strings.get(74);
            case 20:
                return Strings.get(75);
            case 21:
                return Strings.get(77);
            case 22:
                return Strings.get(78);
            case 23:
                return Strings.get(79);
            case 24:
                return Strings.get(80);
            case 25:
                return Strings.get(81);
            case 26:
                return Strings.get(82);
            case 27:
                return Strings.get(83);
            case 28:
                return Strings.get(84);
            case 29:
                return Strings.get(84);
            case 30:
                return Strings.get(85);
            case 31:
                return Strings.get(86);
            case 32:
                return Strings.get(87);
            case 33:
                return Strings.get(88);
            case 35:
                return Strings.get(90);
            case 36:
                return Strings.get(91);
            case 37:
                return Strings.get(92);
            case 38:
                return Strings.get(95);
            case 39:
                return Strings.get(93);
            case 40:
                return Strings.get(94);
            case 41:
                return Strings.get(76);
            case 42:
                return Strings.get((activePlayer.slot == 0) ? 97 : 96);
            case 43:
                return Strings.get(98);
            default:
                return "";
        }
    }

    /**
     * Central event dispatcher. The switch applies the effect of the event to the map, the lists
     * and the flags, reading x and y as a tile, a pixel position, an id or a level number
     * depending on the event. Cases that return instead of break also skip the trigger scan at the
     * end, so no level trigger hears those paths. Events raised from inside, such as 10 from 4, 45
     * from 36 or 48 from 24, run their own trigger scan before the outer one finishes.
     */
    public void triggerEvent(Sprite source, int event, int x, int y) {
        switch (event) {
            case 2: {
                // Queues message x. Triggers on event 2 in the scan below fire only when the
                // source's id matches their extra.
                queueMessages(getMessage(x));
                break;
            }
            case 3: {
                // Taking the stone off tile (x, y) is open only to kind-1 sources; any other
                // source returns here without the trigger scan.
                if (source.kind != 1) {
                    return;
                }
                int tx = x;
                int ty = y;
                int tile = getTile(tx, ty);
                int dx = 0;
                int dy = 0;
                // Draw layer of the new item: one above the source, or one below it when the
                // source faces direction 3.
                int depth = source.layer + 1;

                // Directions 1 to 4 give a one-tile step of -x, +x, -y and +y. The neighbour
                // tested below is (x + dx, y + dy).
                switch (source.direction) {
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
                        depth -= 2;
                        break;
                    }
                    case 4: {
                        dy = 1;
                        break;
                    }
                }
                // Tiles 38 and 39 refuse the action when the source steps -1 or +1 in x
                // respectively. The source then gets event 1, the same reply as a blocked move,
                // and the trigger scan is skipped.
                if ((getTile(tx, ty) == 38) && (dx == -1)) {
                    source.handleEvent(source, 1, tx, ty);
                    return;
                } else if ((getTile(tx, ty) == 39) && (dx == 1)) {
                    source.handleEvent(source, 1, tx, ty);
                    return;
                } else if (((tileProps[getTile(tx + dx, ty + dy)][0] & 0x10) != 0)
                        && !isOccupied(tx + dx, ty + dy)) {
                    // Put the carried item down on the next tile
                    Item it =
                            new Item(tiles, depth, (tx << tileShift) + (tileWidth >> 1),
                            (ty << tileShift) + tileHeight + tileProps[12][7], 2);
                    // Reached only when the neighbour carries flag 0x10 and isOccupied finds no
                    // solid sprite on it. The item is built at the source tile's centre column and
                    // bottom edge, lifted by the stone's column-7 offset, and shows tiles image
                    // 12. It takes the source's held fields, and its action is set to tileWidth.
                    it.frame = 12;
                    it.heldExtra = source.heldExtra;
                    it.heldType = source.heldType;
                    it.action = tileWidth;

                    // Tile 43 is a stone on a switch, so taking the stone first raises event 11 to
                    // release that switch.
                    if (tile == 43) {
                        triggerEvent(it, 11, tx, ty);
                    }
                    // Column 5 gives the tile left behind: 32 becomes 4, 43 becomes 15, and 12,
                    // which has no column-5 entry, becomes 0.
                    setTile(tileProps[tile][5], tx, ty);
                    // The source gets event 3 with the new item as its first argument.
                    source.handleEvent(it, 3, tx, ty);
                } else {
                    source.handleEvent(source, 1, tx, ty);
                }
                break;
            }
            case 4: {
                // Places a stone. Column 6 gives the tile that shows the stone, so 0 becomes 12, 4
                // becomes 32 and 15 becomes 43.
                int dst = getTile(x, y);
                short stoneTile = tileProps[dst][6];

                // On a switch tile 15, event 10 presses the switch first, which shows 16 and
                // records the source, and only then does the tile become 43.
                if (stoneTile == 43) {
                    triggerEvent(source, 10, x, y);
                }
                setTile(stoneTile, x, y);
                activePlayer.handleEvent(source, 4, x, y);
                break;
            }
            case 23: {
                // Restores a tile that loadLevel marked under an entity, turning 45 back into 0
                // and 46 back into 1.
                switch (getTile(x, y)) {
                    case 45:
                        setTile(0, x, y);
                        break;
                    case 46:
                        setTile(1, x, y);
                        break;
                }
                break;
            }
            case 11:
            case 10: {
                // Events 10 and 11 press and release a switch, and the source is told first. If
                // another sprite's id holds the switch, the method returns without changing it and
                // without the trigger scan.
                source.handleEvent(source, 10, x, y);
                int entry = getMapEntry(x, y);
                if ((entry != -1) && (entry != source.id)) {
                    return;
                }
                FlipImage.playSound(3, false);
                int switchTile = 15;

                // Pressing stores the source's id and shows tile 16. Releasing stores -1 and shows
                // tile 15, and tileProps maps those two tiles back to events 11 and 10.
                if (event == 10) {
                    switchTile = 16;
                    putMapEntry(x, y, source);
                } else {
                    putMapEntry(x, y, null);
                }
                setTile(switchTile, x, y);
                break;
            }
            case 13: {
                // Only a kind-18 source opens the exit, with a sound.
                if (source.kind == 18) {
                    FlipImage.playSound(4, false);
                    exitOpen = true;
                }
                break;
            }
            case 15: {
                FlipImage.playSound(3, false);

                switch (getTile(x, y)) {
                    case 25:
                        setTile(26, x, y);
                        break;
                    case 26:
                        setTile(25, x, y);
                        break;
                }
                break;
            }
            case 19: {
                // Gives control to the first player that is not null and not active; with only one
                // player, the active one stays. The camera actor follows the active player.
                for (int i = 0; i < players.length; i++) {
                    if ((players[i] != activePlayer) && (players[i] != null)) {
                        activePlayer = players[i];
                        break;
                    }
                }

                actor = activePlayer;
                break;
            }
            case 24: {
                HighscoreGameCanvas.keyState = 0;

                // On levels 0, 13 and 14 the exit leads straight on through event 48 with level x.
                // On any other level the exit must be open first.
                if ((currentLevel == 0) || (currentLevel == 13) || (currentLevel == 14)) {
                    triggerEvent(activePlayer, 48, x, 0);
                } else {
                    if (exitOpen) {
                        // loopCounted keeps a second exit in the same level from raising loopCount
                        // again, and loadLevel resets it.
                        if (!loopCounted) {
                            loopCounted = true;
                            loopCount++;
                        }
                        // The remaining bonus goes to the score. tick then waits for any key while
                        // levelComplete holds and raises event 48 with nextLevel.
                        Player2.score += bonusPoints;
                        this.nextLevel = x;
                        levelComplete = true;
                        controlsEnabled = false;
                    } else {
                        if (exitOpen == false) {
                            // A closed exit shows message 42 instead.
                            triggerEvent(activePlayer, 2, 42, 0);
                        }
                    }
                }
                break;
            }
            case 26: {
                // With x equal to -1, a ghost item is spawned at the source's position with
                // triggerType -2, and the trigger scan is skipped.
                if (x == -1) {
                    new Item(ghostFrames, 10, source.posX, source.posY, 4).triggerType = -2;
                    return;
                }
                break;
            }
            case 44: {
                cameraPending = false;
                break;
            }
            case 45: {
                // Ignored while already paused after a life loss, so each death takes one life and
                // makes one smoke item.
                if (!gamePaused) {
                    FlipImage.playSound(1, false);
                    Player2.lives--;
                    actor = source;
                    controlsEnabled = false;
                    source.active = false;
                    // Event 40 puts smoke one pixel below the source.
                    instance.triggerEvent(source, 40, source.posX, source.posY + 1);
                    // Lives below zero end the game. Otherwise pauseGame starts a 1500 ms wait,
                    // after which tick sets startPending and the level reloads; for example, lives
                    // 0 drop to -1 and the game ends.
                    if (Player2.lives < 0) {
                        stopGame();
                    } else {
                        pauseGame();
                    }
                }
                break;
            }
            case 40: {
                new Item(smokeFrames, source.layer + 1, x,
                        y + 1, 19);
                break;
            }
            case 43: {
                actor = activePlayer;
                // Sends the camera back to the active player; updateCamera raises event 44 when it
                // arrives.
                cameraPending = true;
                break;
            }
            case 27: {
                controlsEnabled = false;
                break;
            }
            case 28: {
                controlsEnabled = true;
                break;
            }
            case 31: {
                // Replaces every tile of type x with type y across the whole map, so x 25 and y 26
                // turn all tile 25 into 26.
                FlipImage.playSound(3, false);
                // Replace every tile of type x with type y
                for (int tx = 0; tx < mapCols; tx++) {
                    for (int ty = 0; ty < mapRows; ty++) {
                        if (getTile(tx, ty) == x) {
                            setTile(y, tx, ty);
                        }
                    }
                }
                break;
            }
            case 35: {
                FlipImage.playSound(3, false);
                setTile(25, x, y);
                break;
            }
            case 36: {
                FlipImage.playSound(3, false);
                // Acts on every sprite whose tileX and tileY equal (x, y): kind 1 loses a life
                // through event 45, and kinds 13 and 4 are destroyed. The tile then becomes 26.
                for (int i = 0; i < sprites.count; i++) {
                    Sprite spr = sprites.sprites[i];

                    if ((spr.tileX == x) && (spr.tileY == y)) {
                        if (spr.kind == 1) {
                            triggerEvent(spr, 45, x, y);
                        } else {
                            if ((spr.kind == 13) || (spr.kind == 4)) {
                                spr.destroy();
                            }
                        }
                    }
                }
                setTile(26, x, y);
                break;
            }
            case 42: {
                // The camera follows the sprite with id x, and updateCamera raises event 44 when
                // it arrives. An id that matches no sprite changes nothing.
                Sprite target = findSpriteById(x);

                if (target != null) {
                    cameraPending = true;
                    actor = target;
                }
                break;
            }
            case 46: {
                // The boss item starts at the map centre in pixels. draw shows the progress bar
                // while bossItem is set.
                Item boss = new Item(bossFrames, 10, (mapWidthPx >> 1), (mapHeightPx >> 1),
                        22);
                activeItems.add(boss);
                bossItem = boss;
                break;
            }
            case 47: {
                FlipImage.playSound(1, false);
                // Starts a 1500 ms wait with controls off. tick then raises event 24 with x 14.
                actionTime = HighscoreGameCanvas.frameTime;
                actionPending = true;
                controlsEnabled = false;
                bossItem = null;

                // Leaves a still item at (x, y) showing character frame 5, with triggerType -1,
                // targetId 0 and action 0.
                Item deadShaggy = new Item(charFrames, 10, x, y, 16);
                deadShaggy.frame = 5;
                deadShaggy.triggerType = -1;
                deadShaggy.targetId = 0;
                deadShaggy.action = 0;
                deadShaggy.animated = false;
                break;
            }
            case 48: {
                // Stops sound 5, the looping level sound that loadLevel starts, and records the
                // level being left: loadLevel places the players at the door whose targetId equals
                // previousLevel. The next tick runs startGame because startPending is now set.
                FlipImage.stopSound(5);
                levelComplete = false;
                previousLevel = currentLevel;
                currentLevel = x;
                savedSlot = activePlayer.slot;
                startPending = true;
                break;
            }
            case 49: {
                // Extra life
                FlipImage.playSound(2, false);
                // The life item starts one pixel below the source. velX is minus the source's
                // height, and fixedVelX holds the same value shifted by 10, the 10-bit fixed point
                // that fixedX and fixedY also use.
                Item life = new Item(lifeFrames, source.layer + 1, source.posX,
                        source.posY + 1, 21);
                life.velX = -source.height;
                life.fixedVelX = life.velX << 10;
                life.frame = 0;
                life.animated = false;
                // Each award moves the threshold up by 28000; with a threshold of 28000 and a
                // score of 30000, one life is given and the threshold becomes 56000.
                bonusThreshold += 28000;
                Player2.lives++;
                break;
            }
        }
        // After every event, each trigger whose triggerType equals this event may fire its own
        // action. This can recurse back into triggerEvent. A targetId of -1 forces the action to
        // be raised as an event here rather than sent to a sprite.
        for (int i = 0; i < triggers.count; i++) {
            // Triggers are scanned in list order for every event that reaches this point,
            // including events raised by earlier triggers in the same scan.
            Item trg = (Item) triggers.sprites[i];
            // targetId names the sprite that receives the action. If no sprite has that id, or
            // targetId is -1, spr stays null and the action is raised here as an event with the
            // trigger's posX and posY.
            Sprite spr = findSpriteById(trg.targetId);

            if (trg.targetId == -1) {
                spr = null;
            }

            if (trg.triggerType == event) {
                boolean active = true;

                switch (event) {
                    case 11:
                    case 10: {
                        // Index of this switch tile among all switch tiles
                        int idx = -1;

                        // Counts switch tiles 15, 16 and 43 row by row, top row first and left to
                        // right within a row, up to and including (x, y). With switches at (5, 0)
                        // and (2, 1), pressing (2, 1) gives index 1. Events 10 and 11 have already
                        // set the tile at (x, y), so it is counted.
                        for (int vy = 0; vy < mapRows; vy++) {
                            for (int vx = 0; vx < mapCols; vx++) {
                                int test = getTile(vx, vy);

                                if ((test == 15) || (test == 16) ||
                                        (test == 43)) {
                                    idx++;
                                }
                                // Setting both counters to their limits ends both loops once (x,
                                // y) has been counted.
                                if ((vx == x) && (vy == y)) {
                                    vx = mapCols;
                                    vy = mapRows;
                                }
                            }
                        }
                        // The trigger fires only for the switch whose index equals its extra.
                        if (trg.extra != idx) {
                            active = false;
                        }
                        break;
                    }
                    case 13: {
                        // Event 13 needs the source's id to equal extra. With a target sprite
                        // present, that sprite is told directly with the source as sender and
                        // marked inactive so it is not told a second time. For action 14, x first
                        // replaces the trigger's posX, and that change stays on the trigger.
                        if (source.id == trg.extra) {
                            if (spr != null) {
                                if (trg.action == 14) {
                                    trg.posX = x;
                                }
                                spr.handleEvent(source, trg.action, trg.posX, trg.posY);
                                active = false;
                            }
                        } else {
                            active = false;
                        }
                        break;
                    }
                    case 44:
                    case 29:
                    case 33:
                    case 8:
                    case 23:
                    case 18:
                    case 2: {
                        // These events fire the trigger only when the source's id equals extra.
                        if (source.id != trg.extra) {
                            active = false;
                        }
                        break;
                    }
                }
                // A raised event runs its own trigger scan, so triggers can chain. A sprite target
                // is sent itself as the sender.
                if (active) {
                    if (spr == null) {
                        triggerEvent(source, trg.action, trg.posX, trg.posY);
                    } else {
                        spr.handleEvent(spr, trg.action, trg.posX, trg.posY);
                    }
                }
            }
        }
    }

    /**
     * Tells whether any solid sprite other than the active player covers tile (tx, ty) at one of
     * five sample points. The points are offset from the sprite's position by (6,6), (-6,6),
     * (-6,-6), (6,-6) and (0,0), and each is turned into a tile with >> tileShift. A sprite at
     * (36, 20) samples (42,26), (30,26), (30,14), (42,14) and (36,20), which covers tiles (1,0),
     * (2,0), (1,1) and (2,1).
     */
    public boolean isOccupied(int tx, int ty) {
        for (int i = 0; i < solidSprites.count; i++) {
            Sprite spr = solidSprites.sprites[i];

            if (spr != activePlayer) {
                int offX = 6;
                int offY = 6;
                int iter = 0;

                // Test the four corners and then the centre
                while (iter < 5) {
                    int xx = spr.posX + offX;
                    int yy = spr.posY + offY;
                    int x = xx >> tileShift;
                    int y = yy >> tileShift;

                    if ((tx == x) && (y == ty)) {
                        return true;
                    }
                    // Each step flips one offset to reach the next corner, and the last step moves
                    // to the centre.
                    switch (iter) {
                        case 0: {
                            offX = -offX;
                            break;
                        }
                        case 1: {
                            offY = -offY;
                            break;
                        }
                        case 2: {
                            offX = -offX;
                            break;
                        }
                        case 3: {
                            offX = 0;
                            offY = 0;
                            break;
                        }
                    }
                    iter++;
                }
            }
        }
        return false;
    }

    public int getMapEntry(int posX, int posY) {
        // The key packs the column into the upper bits and the row into the low 8 bits, so (3, 5)
        // gives 3 * 256 + 5 = 773. Rows must stay below 256 for keys to stay distinct.
        return ((Integer) mapEntries.get(new Integer((posX << 8) | posY))).intValue();
    }

    /**
     * Records which sprite holds the switch at (posX, posY); a null sprite stores -1, meaning the
     * switch is free.
     */
    public void putMapEntry(int posX, int posY, Sprite spr) {
        int val = -1;

        if (spr != null) {
            val = spr.id;
        }

        mapEntries.put(new Integer((posX << 8) | posY), new Integer(val));
    }

    /**
     * Linear search of sprites that returns the first match or null. Adds still waiting in
     * pendingAdds are not found until updateSprites has run.
     */
    public Sprite findSpriteById(int id) {
        int i = 0;

        while (i < sprites.count) {
            if (sprites.sprites[i].id == id) {
                return sprites.sprites[i];
            }
            i++;
        }

        return null;
    }

    /**
     * Raises the event stored in the given tileProps column for the tile at (x, y). Column 10 of
     * tile 15 gives event 10, and column 4 of tile 32 gives event 3. A zero entry raises nothing.
     */
    public void triggerTile(Sprite source, int x, int y, int column) {
        int tile = getTile(x, y);

        if (tileProps[tile][column] != 0) {
            triggerEvent(source, tileProps[tile][column], x, y);
        }
    }

    /**
     * Writes outside the map are ignored. The value is stored as a byte, and ids here go no higher
     * than 47.
     */
    public void setTile(int val, int tx, int ty) {
        if ((tx < 0) || (tx >= mapCols) || (ty < 0) || (ty >= mapRows)) {
            return;
        } else {
            tileMap[tx][ty] = (byte) val;
        }
    }

    /**
     * Reads outside the map give tile 2, which loadLevel gives flag 1, so map edges count as a
     * solid tile wherever flag 1 is tested.
     */
    public int getTile(int tx, int ty) {
        if ((tx < 0) || (tx >= mapCols) || (ty < 0) || (ty >= mapRows)) {
            return 2;
        } else {
            return tileMap[tx][ty];
        }
    }

    /**
     * Returns the underlying tile stored in column 1 as id + 1, or the tile itself when column 1
     * is 0. Tiles 18, 19, 22 and 23 always return themselves. For example, 4 gives 0, 32 gives 12
     * and 5 gives 5.
     */
    public int getTileVariant(int i) {
        if ((i != 22) && (i != 23) && (i != 19) && (i != 18)) {
            if (tileProps[i][1] != 0) {
                return tileProps[i][1] - 1;
            } else {
                return i;
            }
        } else {
            return i;
        }
    }

    /**
     * Out-of-map targets are still reported to the source as event 1. In-map targets are reported
     * only when isBlocked finds the tile's variant blocking.
     */
    public void tryMove(Sprite source, int tx, int ty) {
        if ((tx < 0) || (tx >= mapCols) || (ty < 0) || (ty >= mapRows)) {
            source.handleEvent(source, 1, tx, ty);
            return;
        }

        // The blocking test works on the variant, so a tile such as 32, which has a stone on it,
        // is judged as 12, whose flags 9 always block.
        int tile = getTile(tx, ty);
        int variant = getTileVariant(tile);

        if (isBlocked(source, tx, ty, variant)) {
            source.handleEvent(source, 1, tx, ty);
        }
    }

    public boolean isBlocked(Sprite source, int tx, int ty, int tile) {
        // Sprites of kind 13 are always blocked by tiles 20 and 21, whatever their flags.
        if ((source.kind == 13) && ((tile == 21) || (tile == 20))) {
            return true;
        } else {
            // tile is the variant, but the tiles above and below are read straight from the map.
            // Tile 12 (flags 1 and 8) blocks without an inset test. Tile 5 (flag 1 only) leaves
            // the decision to its insets. Any tile under tile 4 (flag 4) is tested even without
            // flag 1.
            int above = getTile(tx, ty-1);

            // Blocking needs movement flag 1 on the tile itself, or flag 4 on the tile above it.
            // Flag 8 then blocks without the bounds test. Otherwise the sprite must
            // overlap the inset span, and the tile below must not carry flag 2.
            if (((tileProps[tile][0] & 1) != 0) || ((tileProps[above][0] & 4) != 0)) {
                if ((tileProps[tile][0] & 8) != 0) {
                    return true;
                } else {
                    // Bounds must overlap and the tile below must not carry flag 2
                    if (!checkTileBounds(tile, source, tx, ty) || ((tileProps[getTile(tx,
                            ty + 1)][0] & 2) != 0)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
    }

    public boolean checkTileBounds(int tile, Sprite source, int tx, int ty) {
        // Column 3 holds the left and right insets as two nibbles
        if (tileProps[tile][3] == 0) {
            return true;
        } else {
            // Tile 5 stores 176 = 0xB0, a left inset of 11 and a right inset of 0, so at column 2
            // the span runs from 43 to 48. Tile 8 stores 11, a left inset of 0 and a right inset
            // of 11, giving 32 to 37, the mirror of tile 5, from whose image tile 8 is built. The
            // vertical span reaches two pixels past the tile at each end.
            int tlx = tx << tileShift;
            int tly = ty << tileShift;
            int min = tlx + ((tileProps[tile][3]>>4) & 0xf);
            int max = tlx + (tileWidth - (tileProps[tile][3] & 0xf));
            return source.overlaps(min, max, tly - 2, tly + tileHeight + 2);
        }
    }

    /**
     * Reads the level named by currentLevel from the second resource pack and rebuilds the map,
     * tile properties, entities, routes and player positions. It relies on resetWorld and
     * loadImages having run, as startGame ensures. Tile properties are sized from tiles and read
     * image heights, and entities go into the lists that resetWorld creates.
     */
    public void loadLevel(int level) throws Exception {
        loopCounted = false;
        // pickedIds holds the entity indices of snacks already taken. It survives only while
        // resumeGame is set, and the flag is cleared right after.
        if (!resumeGame) {
            Player2.pickedIds = new Vector();
        }
        resumeGame = false;
        HighscoreGameCanvas.loadResourcePak("/resource1.pak");
        levelComplete = false;
        nextLevel = -1;
        bonusPoints = 10000;
        actionPending = false;
        exitOpen = false;
        bossItem = null;
        controlsEnabled = true;

        // File layout: int columns, int rows, each column's rows as bytes, int type count, one int
        // record size per type, int entity count, then per entity a type byte and that many
        // shorts.
        String level_map = String.valueOf(currentLevel) + ".map";
        DataInputStream in =
                new DataInputStream(new ByteArrayInputStream(HighscoreGameCanvas.readResource(level_map)));

        // The whole file is read into memory first, so the pack can be closed and its resources
        // released before parsing begins.
        HighscoreGameCanvas.closeResourceStream();
        HighscoreGameCanvas.releaseResources();

        // Map header
        mapCols = in.readInt();
        mapRows = in.readInt();
        mapWidthPx = mapCols * tileWidth;
        mapHeightPx = mapRows * tileHeight;

        // Load the map
        tileMap = new byte[mapCols][mapRows];
        for (int x = 0; x < mapCols; x++) {
            // Reads one full column. The inner loop then looks at that column, where the tile
            // above is already loaded, except at row 0, where getTile returns 2.
            in.readFully(tileMap[x]);
            for (int y = 0; y < mapRows; y++) {
                // Every switch tile 15 starts out as a free switch (-1) in mapEntries.
                if (getTile(x, y) == 15) {
                    mapEntries.put(new Integer((x << 8) | y), new Integer(-1));
                }

                int above = getTile(x, y - 1);
                // Tile 17 below one of the listed tiles becomes 36, which draws the same image but
                // has the drop flag 0x10 and a column-6 entry of 37.
                if((getTile(x, y) == 17) &&
                        ((above == 0) || (above == 12) || (above == 1) || (above == 15) || (above == 25) || (above == 26) || (above == 27))) {
                    setTile(36, x, y);
                }
            }
        }

        // Tile properties, one row per tile id
        tileProps = new short[tiles.length][11];

        // Column 0: movement flags
        tileProps[47][0] = 1;
        // Flag 1 marks a tile that can block a move in isBlocked. The item-drop flag 0x10 and
        // flags 2 and 4 are added further down.
        tileProps[2][0] = 1;
        tileProps[3][0] = 1;
        tileProps[13][0] = 1;
        tileProps[14][0] = 1;
        tileProps[17][0] = 1;
        tileProps[5][0] = 1;
        tileProps[6][0] = 1;
        tileProps[8][0] = 1;
        tileProps[9][0] = 1;
        // 9 means flags 1 and 8, so the tile blocks without any inset test. Tiles 32–35 and 37 get
        // the same value.
        tileProps[12][0] = 9;
        tileProps[23][0] = 1;
        tileProps[22][0] = 1;
        tileProps[18][0] = 1;
        tileProps[19][0] = 1;
        tileProps[24][0] = 1;
        tileProps[27][0] = 1;
        tileProps[28][0] = 1;
        tileProps[29][0] = 1;
        tileProps[30][0] = 1;
        tileProps[26][0] = 1;
        tileProps[32][0] = 9;
        tileProps[33][0] = 9;
        tileProps[34][0] = 9;
        tileProps[35][0] = 9;
        tileProps[37][0] = 9;
        tileProps[41][0] = 1;
        tileProps[40][0] = 1;
        tileProps[39][0] = 1;
        tileProps[38][0] = 1;
        tileProps[43][0] = 1;
        tileProps[44][0] = 1;

        // Tiles an item can be put down on
        tileProps[15][0] |= 0x10;
        tileProps[0][0] |= 0x10;
        tileProps[1][0] |= 0x10;
        tileProps[4][0] |= 0x10;
        tileProps[7][0] |= 0x10;
        tileProps[10][0] |= 0x10;
        tileProps[22][0] |= 0x10;
        tileProps[23][0] |= 0x10;
        tileProps[18][0] |= 0x10;
        tileProps[19][0] |= 0x10;
        tileProps[36][0] |= 0x10;
        tileProps[25][0] |= 0x10;

        // Flag 2 on the tile below keeps isBlocked from blocking the tile above.
        tileProps[13][0] |= 2;
        tileProps[14][0] |= 2;

        // Flag 4 makes the tile below this one a blocking candidate in isBlocked, even when that
        // lower tile lacks flag 1.
        tileProps[4][0] |= 4;
        tileProps[23][0] |= 4;
        tileProps[22][0] |= 4;

        // Column 3: left/right insets for bounds checks
        tileProps[5][3] = 176;
        // The high nibble is the left inset and the low nibble the right, in pixels: 176 is 11 and
        // 0, 208 is 13 and 0, 11 is 0 and 11, and 13 is 0 and 13.
        tileProps[6][3] = 176;
        tileProps[7][3] = 176;
        tileProps[23][3] = 208;
        tileProps[19][3] = 208;
        tileProps[8][3] = 11;
        tileProps[9][3] = 11;
        tileProps[10][3] = 11;
        tileProps[22][3] = 13;
        tileProps[18][3] = 13;

        // Column 1: underlying tile id + 1, drawn in layer 0
        tileProps[4][1] = 1;
        // Tile 4 holds 1, so tile 0 is drawn under it, and tile 32 holds 13, so tile 12 is drawn
        // under it. getTileVariant reads the same column for move tests.
        tileProps[7][1] = 1;
        tileProps[10][1] = 1;
        tileProps[18][1] = 1;
        tileProps[19][1] = 1;
        tileProps[20][1] = 1;
        tileProps[21][1] = 1;
        tileProps[32][1] = 13;
        tileProps[34][1] = 13;
        tileProps[33][1] = 13;
        tileProps[37][1] = 13;
        tileProps[38][1] = 13;
        tileProps[39][1] = 13;
        tileProps[22][1] = 1;
        tileProps[23][1] = 1;
        tileProps[41][1] = 13;
        tileProps[40][1] = 13;

        // Column 2: draw layer
        tileProps[4][2] = 1;
        // Tiles with a 1 here are drawn by the second drawTiles pass, after sprites, so they cover
        // them. All others are drawn before sprites.
        tileProps[7][2] = 1;
        tileProps[10][2] = 1;
        tileProps[17][2] = 1;
        tileProps[18][2] = 1;
        tileProps[19][2] = 1;
        tileProps[36][2] = 1;
        tileProps[37][2] = 1;
        tileProps[32][2] = 1;
        tileProps[34][2] = 1;
        tileProps[33][2] = 1;
        tileProps[22][2] = 1;
        tileProps[23][2] = 1;
        tileProps[39][2] = 1;
        tileProps[38][2] = 1;
        tileProps[41][2] = 1;
        tileProps[40][2] = 1;

        // Column 7: vertical draw offset
        tileProps[12][7] = (short) ((tileHeight - tiles[12].height));
        // tileHeight minus the stone height is negative when the stone is taller than a tile,
        // which lifts its top so its base sits on the tile's bottom; a 24-pixel stone gives -8.
        tileProps[35][7] = (short) ((tileHeight - tiles[35].height));
        tileProps[43][7] = (short) ((tileHeight - tiles[12].height));
        tileProps[44][7] = (short) ((tileHeight - tiles[12].height));

        // Column 8: draw stone over sprites standing here
        tileProps[12][8] = 1;
        // drawTileShadows reads this column for the tile row below a sprite.
        tileProps[35][8] = 1;
        tileProps[37][8] = 1;
        tileProps[32][8] = 1;
        tileProps[33][8] = 1;
        tileProps[34][8] = 1;
        tileProps[38][8] = 1;
        tileProps[39][8] = 1;
        tileProps[41][8] = 1;
        tileProps[40][8] = 1;
        tileProps[43][8] = 1;
        tileProps[44][8] = 1;

        // Column 6: tile after a stone is placed
        tileProps[0][6] = 12;
        // Each entry pairs with column 5 below to make a round trip: 4 becomes 32 when a stone is
        // placed, and 32 becomes 4 when it is taken away.
        tileProps[1][6] = 35;
        tileProps[36][6] = 37;
        tileProps[4][6] = 32;
        tileProps[7][6] = 33;
        tileProps[10][6] = 34;
        tileProps[22][6] = 38;
        tileProps[23][6] = 39;
        tileProps[18][6] = 40;
        tileProps[19][6] = 41;
        tileProps[15][6] = 43;
        tileProps[16][6] = 43;
        tileProps[25][6] = 44;

        // Column 5: tile after the stone is taken away
        tileProps[35][5] = 1;
        // Tiles 12 and 16 have no entry here. Taking a stone from 12 therefore leaves 0, the tile
        // that became 12 in column 6.
        tileProps[37][5] = 36;
        tileProps[32][5] = 4;
        tileProps[33][5] = 7;
        tileProps[34][5] = 10;
        tileProps[38][5] = 22;
        tileProps[39][5] = 23;
        tileProps[43][5] = 15;
        tileProps[44][5] = 25;

        // Columns 9, 10 and 4: event ids raised through triggerTile
        tileProps[15][10] = 10;
        // Column 10 of tile 15 raises event 10 (press), and column 9 of tile 16 raises event 11
        // (release). Column 4 of every stone tile raises event 3. The caller of triggerTile
        // chooses which column is read.
        tileProps[16][9] = 11;

        tileProps[35][4] = 3;
        tileProps[37][4] = 3;
        tileProps[12][4] = 3;
        tileProps[32][4] = 3;
        tileProps[33][4] = 3;
        tileProps[34][4] = 3;
        tileProps[38][4] = 3;
        tileProps[39][4] = 3;
        tileProps[43][4] = 3;
        tileProps[44][4] = 3;

        // Record sizes per entity type
        int mapTypes = in.readInt();
        // Each entity type has a fixed number of shorts per record, given here by type index, so
        // data.length depends only on the type.
        int[] mapSizes = new int[mapTypes];
        for (int i = 0; i < mapTypes; i++) {
            mapSizes[i] = in.readInt();
        }

        // Read entities
        Item.spawnedCount = Item.pickedCount = 0;
        // The item counters reset for each level; the light case adds one to spawnedCount per
        // light.
        int entityCount = in.readInt();

        for (int m = 0; m < entityCount; m++) {
            byte type = in.readByte();
            int mapSize = mapSizes[type];
            short[] data = new short[mapSize];
            for (int s = 0; s < data.length; s++) {
                data[s] = in.readShort();
            }

            // The last value selects the loop the entity appears in (0 = always)
            if ((data[data.length - 1] == 0) || (data[data.length - 1] == loopCount)) {
                // The position is in pixels. tx and ty give its tile, and ofsX and ofsY give that
                // tile's centre: (37, 50) gives tile (2, 3) and centre (40, 56).
                int px = data[0];
                int py = data[1];
                int tx = px >> tileShift;
                int ty = py >> tileShift;
                int ofsX = (tx << tileShift) + (tileWidth >> 1);
                int ofsY = (ty << tileShift) + (tileHeight >> 1);
                Item it;
                // Set to 1 or 2 by entities that mark the tile beneath them; see the end of this
                // loop.
                int tileStrip = -1;

                switch (type) {
                    case 0:
                        // Snack or key
                        it = null;

                        // A data[2] of -1 means a snack, which is skipped if its entity index m is
                        // in pickedIds. Any other value makes a key, which takes that value as
                        // both triggerType and frame.
                        if (data[2] == -1) {
                            boolean valid = true;

                            for (int i = 0; i < Player2.pickedIds.size(); i++) {
                                if (m == ((Integer) Player2.pickedIds.elementAt(i)).intValue()) {
                                    valid = false;
                                }
                            }
                            if (valid) {
                                it = new Item(snackFrames, 10, ofsX, ofsY, 24);
                                activeItems.add(it);
                                it.frame = 0;
                                it.id = m;
                                it.animated = false;
                                tileStrip = 1;
                            }
                        } else {
                            it = new Item(keyFrames, 10, ofsX, ofsY, 3);
                            it.triggerType = data[2];
                            it.frame = it.triggerType;
                            it.id = m;
                            it.animated = false;
                            tileStrip = 1;
                        }
                        break;
                    case 1:
                        // Ghost
                        Item ghost =
                                new Item(ghostFrames, 10, ((px / tileWidth) * tileWidth) + (tileWidth >> 1),
                                ((py / tileHeight) * tileHeight) + (tileHeight >> 1),
                                4);
                        ghost.id = m;
                        ghost.triggerType = data[2];
                        ghost.counter = data[3];
                        activeItems.add(ghost);
                        break;
                    case 2:
                        // Light
                        Item stand = new Item(lightFrames, 10, ofsX, ofsY, 5);
                        stand.id = m;
                        stand.animated = false;
                        stand.targetId = data[2];
                        // A data[3] of 1 sends event 8 to the new light straight away, before it
                        // is listed.
                        if (data[3] == 1) {
                            stand.handleEvent(null, 8, 0, 0);
                        }
                        Item.spawnedCount++;
                        activeItems.add(stand);
                        lights.add(stand);
                        tileStrip = 1;
                        break;
                    // Matches appear only while Player2.carried is empty.
                    case 3:
                        // Matches
                        if (Player2.carried.size() == 0) {
                            it = new Item(matchFrames, 10, ofsX, ofsY, 7);
                            it.id = m;
                            it.animated = false;
                            tileStrip = 1;
                        }
                        break;
                    case 4:
                        // Door
                        int doorOffsetY = 10;
                        // The door's base sits 10 pixels into its tile row plus the frame height,
                        // and x is offset by half the frame width.
                        int dofsY = ((py / tileHeight) * tileHeight) + doorOffsetY;
                        Item door = new Item(doorFrames, 10, px + (doorFrames[0].width >> 1),
                                dofsY + doorFrames[0].height, 8);
                        door.id = m;
                        activeItems.add(door);
                        door.animated = false;
                        door.triggerType = data[2];
                        // The frame cycles through the four door frames by triggerType, and
                        // targetId holds the level the door leads to, which is matched later
                        // against previousLevel.
                        door.frame = door.triggerType % 4;
                        door.targetId = data[3];
                        break;
                    // Triggers are never drawn. They only hold the fields read by the scan at the
                    // end of triggerEvent, and their posX and posY are event arguments rather than
                    // a position.
                    case 5:
                        // Trigger
                        Item trigger = new Item(doorFrames, 10, 0, 0, 9);
                        trigger.id = m;
                        short triggerType = data[2];
                        short targetId = data[3];
                        short action = data[4];
                        short posX = data[5];
                        short posY = data[6];
                        short extra = data[7];

                        trigger.triggerType = triggerType;
                        trigger.targetId = targetId;
                        trigger.action = action;
                        trigger.extra = extra;
                        trigger.posX = posX;
                        trigger.posY = posY;
                        triggers.add(trigger);
                        break;
                    // A platform is snapped down to a multiple of tileWidth after adding half the
                    // frame width in x and the frame height in y; both axes are divided by
                    // tileWidth.
                    case 6:
                        // Platform, snapped to tiles
                        Item pl = new Item(platformFrames, 10,
                                ((px + (platformFrames[0].width >> 1)) / tileWidth) * tileWidth,
                                ((py + platformFrames[0].height) / tileWidth) * tileWidth, 10);
                        pl.id = m;
                        pl.animated = false;
                        pl.triggerType = data[2];
                        platforms.add(pl);
                        break;
                    case 7:
                        // Route point
                        short[] pt = new short[4];
                        // Points are added to route idx in file order. Mode 0 is stored in tile
                        // units and other modes in pixels.
                        short idx = data[2];
                        short mode = data[3];

                        // Route points with mode 0 are stored in tile units; the others stay in
                        // pixels.
                        if (mode == 0) {
                            px = px / tileWidth;
                            py = py / tileHeight;
                        }

                        pt[0] = (short) px;
                        pt[1] = (short) py;
                        pt[2] = idx;
                        pt[3] = mode;
                        Vector lst = null;

                        try {
                            // An index with no list yet is caught here and gets a new list
                            // inserted at idx. Route indices must first appear in order 0, 1, 2
                            // and so on for that insert to stay within the Vector.
                            lst = (Vector) pathLists.elementAt(idx);
                        } catch (Exception e) {
                        }
                        if (lst == null) {
                            lst = new Vector();
                            pathLists.insertElementAt(lst, idx);
                        }
                        lst.addElement(pt);
                        break;
                    case 8:
                        // Lever
                        Item leverStand = new Item(leverFrames, 10, ofsX, ofsY, 11);
                        leverStand.id = m;
                        leverStand.animated = false;
                        activeItems.add(leverStand);
                        tileStrip = 1;
                        break;
                    case 9:
                        // Chest
                        Item chest = new Item(chestFrames, 10, ofsX, ofsY + 4, 12);
                        chest.id = m;
                        chest.animated = false;
                        chest.triggerType = data[2];
                        activeItems.add(chest);
                        tileStrip = 2;
                        break;
                    case 10:
                        // Armour
                        Item armour =
                                new Item(armourFrames, 10, px + (armourFrames[0].width >> 1),
                                py + armourFrames[0].height, 13);
                        activeItems.add(armour);
                        armour.triggerType = data[2];
                        armour.direction = data[3];

                        // Directions 1 to 4 map to states 3 to 6.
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

                        armour.id = m;
                        break;
                    case 11:
                        // Vase
                        Item vase = new Item(vaseFrames, 10, ofsX, ofsY, 14);
                        vase.posY += 4;
                        vase.fixedY = vase.posY << 10;
                        vase.triggerType = data[2];
                        vase.animated = false;
                        activeItems.add(vase);
                        tileStrip = 1;
                        break;
                    case 12:
                        // Player
                        short slot = data[2];
                        // data[2] is the slot, 0 or 1, and it also picks the frame row. Both slots
                        // are read after the loop.
                        players[slot] =
                                new Player2(playerFrames[slot], 10, px, py, slot);
                        players[slot].id = m;
                        break;
                    case 13:
                        it = new Item(charFrames, 10, ofsX, ofsY, 16);
                        it.frame = data[2];
                        it.id = m;
                        it.triggerType = data[3];
                        it.targetId = data[4];
                        it.action = data[5];
                        it.animated = false;
                        tileStrip = 1;
                        activeItems.add(it);
                        break;
                    case 14:
                        // The zone's width comes from data[2] and replaces the frame width. It
                        // starts inactive, with phase and pathIndex at 0.
                        Item zone = new Item(charFrames, 10, px, py, 17);
                        zone.id = m;
                        zone.width = data[2];
                        zone.pathSpeed = data[3];
                        zone.triggerType = data[4];
                        zone.targetId = data[5];
                        zone.phase = 0;
                        zone.pathIndex = 0;
                        zone.active = false;
                        activeItems.add(zone);
                        break;
                    case 15:
                        // Clue
                        Sprite clue = new Item(clueFrames, 10, px, py, 18);
                        clue.id = m;
                        activeItems.add(clue);
                        tileStrip = 1;
                        break;
                }
                if (tileStrip != -1) {
                    // Mark the tile under the entity
                    int tile = getTile(tx, ty);
                    // Tile 0 becomes 45 and tile 1 becomes 46. These draw the same images but lack
                    // the 0x10 drop flag, and event 23 turns them back. A chest (2) marks 47,
                    // which has flag 1, whatever was there, and any other tile under a marking
                    // entity becomes 0.
                    int mapStrip = 0;

                    switch (tile) {
                        case 0: {
                            mapStrip = 45;
                            break;
                        }
                        case 1: {
                            mapStrip = 46;
                            break;
                        }
                    }
                    if (tileStrip == 2) {
                        mapStrip = 47;
                    }
                    setTile(mapStrip, tx, ty);
                }
            }
        }

        // Store route lengths; ping-pong routes get their points appended in reverse
        pathLengths = new int[pathLists.size()];
        // pathLengths keeps the count of points from the file. When the first point's mode is 1,
        // the inner points are appended in reverse, so A B C D becomes A B C D C B.
        for (int j = 0; j < pathLists.size(); j++) {
            Vector list = (Vector) pathLists.elementAt(j);
            pathLengths[j] = list.size();

            if (((short[]) list.elementAt(0))[3] == 1) {
                for (int k = list.size() - 2; k > 0; k--) {
                    list.addElement(list.elementAt(k));
                }
            }
        }

        // activePlayer is the player whose slot matches savedSlot, which event 48 stores before a
        // reload.
        for (int i = 0; i < players.length; i++) {
            if (players[i].slot == savedSlot) {
                activePlayer = players[i];
            }
        }

        // Place the players at the door leading back to the previous level
        for (int m = 0; m < activeItems.count; m++) {
            // The door of kind 8 that leads back to previousLevel decides the start. Both players
            // get the pixel fields and the shifted fixed-point fields, which must agree. If no
            // door matches, the positions from the file stay.
            Item item = (Item) activeItems.sprites[m];

            if ((item.kind == 8) && (previousLevel == item.targetId)) {
                players[0].posX = item.posX;
                players[0].posY = item.posY + 7;
                players[0].fixedX = players[0].posX << 10;
                players[0].fixedY = players[0].posY << 10;
                players[1].posX = item.posX - 1;
                players[1].posY = item.posY + 2;
                players[1].fixedX = players[1].posX << 10;
                players[1].fixedY = players[1].posY << 10;
                break;
            }
        }

        actor = activePlayer;
        // startTime -1 lets tick raise the start prompt, except on levels 0 and 14.
        startTime = -1;
        // A forced update puts the camera on its target at once instead of sliding.
        updateCamera(actor, true);
        // Applies sprite changes queued while the level was being built.
        updateSprites();
        // Event 30 lets level triggers that listen for it run their start actions.
        triggerEvent(activePlayer, 30, 0, 0);
        HighscoreGameCanvas.closeResourceStream();
        FlipImage.playSound(5, true);
    }

    /**
     * pos wraps around the list, so any integer works: with 6 points, both 7 and -7 give point 1.
     * The size includes points appended for ping-pong routes.
     */
    public short[] getPathNode(int index, int pos) {
        Vector list = (Vector) pathLists.elementAt(index);
        return (short[]) list.elementAt(Math.abs(pos) % list.size());
    }

    /**
     * Replaces every static sprite list, the canvas draw list, the message queue and the route
     * lists with new empty ones, and clears the sprite references. The map, tile properties and
     * image tables are left for loadLevel and loadImages to replace.
     */
    public void resetWorld() {
        actor = candidate = listed = (bossItem = null);
        solidSprites = new SpriteList();
        visibleSprites = new SpriteList();
        activeItems = new SpriteList();
        lights = new SpriteList();
        triggers = new SpriteList();
        platforms = new SpriteList();
        HighscoreGameCanvas.spriteList = new SpriteList();
        sprites = new SpriteList();
        pendingAdds = new SpriteList();
        pendingRemovals = new SpriteList();
        expiredSprites = new SpriteList();
        messageQueue = new Vector();
        pathLists = new Vector();
    }

    /**
     * Freezes play after a lost life. tick reloads the level 1500 ms after pausedAt, and draw
     * shows the lives-left text in the meantime.
     */
    public void pauseGame() {
        FlipImage.stopSound(5);
        HighscoreGameCanvas.keyState = 0;
        gamePaused = true;
        pausedAt = HighscoreGameCanvas.frameTime;
    }

    /**
     * Lays out the head of messageQueue. Its first character is a portrait digit and the text
     * starts at its third character: '3 ...' shows portrait 2, and '0 ...' shows the active
     * player's portrait, 0 or 1. An empty queue returns and leaves the old layout.
     */
    public void showNextMessage() {
        scrollOffset = 0;
        String info;

        if (messageQueue.size() > 0) {
            info = (String) messageQueue.elementAt(0);
        } else {
            return;
        }

        // First character selects the portrait, 0 means the active player
        portraitIndex = Integer.parseInt(info.substring(0, 1));

        // A leading digit other than 0 selects portrait digit - 1.
        if (portraitIndex == 0) {
            portraitIndex = (activePlayer.slot == 0) ? 0 : 1;
        } else {
            portraitIndex--;
        }

        String text = info.substring(2, info.length());
        int padding = 2;
        wrappedLines = HighscoreGameCanvas.wrapText(text, HighscoreGameCanvas.screenWidth - 32 -
                padding * 2, HighscoreGameCanvas.smallFont);
        // The bar is 32 pixels tall with 2 pixels of padding at each edge, so a page holds (32 -
        // 4) / font height lines, which is 2 lines for a 12-pixel font. Text is wrapped to the
        // screen width less 36 pixels.
        linesPerPage = (32 - padding * 2) /
                HighscoreGameCanvas.smallFont.getHeight();
        scrollOffset = 0;
        lineCount = wrappedLines.length;
    }

    /**
     * Splits text into queued messages and lays out the head. Both key fields are cleared first,
     * so no earlier press pages the new message.
     */
    public void queueMessages(String text) {
        HighscoreGameCanvas.keyState = 0;
        HighscoreGameCanvas.keyEvents = 0;

        // With option flag 2 off, nothing is queued and no message is shown.
        if (!HighscoreGameCanvas.optionFlags[2]) {
            return;
        }

        // Split the text at the delimiter string
        String delimiter = Strings.get(47);
        int start = 0;

        // Each segment that ends at a delimiter becomes one queued message, and the scan resumes
        // one character after each delimiter's start.
        for (int idx = text.indexOf(delimiter); idx != -1; idx = text.indexOf(delimiter, start)) {
            String sub = text.substring(start, idx);
            messageQueue.addElement(sub);
            start = idx + 1;
        }
        // This lays out the queue head again, so a message already on screen restarts at its first
        // page.
        showNextMessage();
    }

    /**
     * Moves on by one page. Past the last line, the head is dropped and the next message is laid
     * out; 5 lines at 2 per page take three presses.
     */
    public void scrollMessage() {
        scrollOffset += linesPerPage;
        if (scrollOffset >= lineCount) {
            messageQueue.removeElementAt(0);
            showNextMessage();
        }
    }

    /**
     * Draws a numeric string with glyph images, each cell as wide as glyph 0. HCENTER shifts the
     * start left by half the total width, so '120' with 6-pixel glyphs shifts 9, and RIGHT shifts
     * by the full width. Any character that is not a digit, '/', ':', '-' or space leaves a blank
     * cell.
     */
    public static void drawText(Graphics graphics, FlipImage[] list, String text,
            int oX, int oY, int flags) {
        char[] arr = text.toCharArray();
        int cnt = arr.length;

        short w = list[0].width;

        if ((flags & Graphics.VCENTER) != 0) {
            oY -= (list[0].height >> 1);
        } else if ((flags & Graphics.BOTTOM) != 0) {
            oY -= list[0].height;
        }
        if ((flags & Graphics.HCENTER) != 0) {
            oX -= ((cnt * w) >> 1);
        } else if ((flags & Graphics.RIGHT) != 0) {
            oX -= ((arr.length * w));
        }

        for (int i = 0; i < cnt; i++) {
            char l = arr[i];
            int idx;
            // Digits map to glyphs 0–9, '/' to 10, ':' to 11 and '-' to 12, while a space is a
            // blank cell.
            if ((l > '/') && (l < ':')) {
                idx = l - '0';
            } else if (l == ':') {
                idx = 11;
            } else if (l == '/') {
                idx = 10;
            } else if (l == '-') {
                idx = 12;
            } else if (l == ' ') {
                idx = -1;
            } else {
                oX += w;
                continue;
            }
            if (idx != -1) {
                list[idx].draw(graphics, oX, oY);
            }
            oX += w;
        }
    }

    /**
     * Sets up and loads the level in currentLevel. It computes the view size in tiles, resets the
     * world, loads or saves the game, updates the menu entries, loads images and finally loads the
     * level; exceptions are caught here. tick calls it while startPending is set.
     */
    public void startGame() {
        HighscoreGameCanvas.keyState = 0;
        try {
            if (screenWidth % tileWidth != 0) {
                extraCol = 1;
            }
            if (screenHeight % tileHeight != 0) {
                extraRow = 1;
            }
            // A 176-pixel width gives 11 columns with no extra. A 172-pixel play height gives 10
            // full rows, 1 extra and 1 more, so 12.
            visibleCols = (screenWidth / tileWidth) + extraCol;
            visibleRows = (screenHeight / tileWidth) + extraRow + 1;

            canvas.mainMenu.addCommand(canvas.backCommand);
            resetWorld();

            // restartPending restores the saved game. Otherwise, unless the game is resuming, the
            // new game is saved at once.
            if (restartPending) {
                restartPending = false;
                HighscoreGameCanvas.loadGame();
            } else if (!resumeGame) {
                HighscoreGameCanvas.saveGame();
            }

            // Strings 51 and 50 are added as menu entries 0 and 1; stopGame later removes entry 0
            // if it still holds string 51.
            HighscoreGameCanvas.insertUniqueItem(canvas.mainMenu, Strings.get(51),
                    0);
            canvas.hasSavedGame = true;
            HighscoreGameCanvas.insertUniqueItem(canvas.mainMenu, Strings.get(50),
                    1);

            // Boss and star frames are dropped so that loadImages builds them only for level 13.
            bossFrames = null;
            starFrames = null;
            HighscoreGameCanvas.loadResourcePak("/resource0.pak");
            System.gc();
            loadImages();

            loadLevel(currentLevel);
            HighscoreGameCanvas.releaseResources();
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Per-frame step for play. Each of the first four branches ends the frame: a pending start
     * loads the level, a return to the title resets the world and switches the scene to state 2, a
     * life-loss pause reloads after 1500 ms, and a game over records the score after 1500 ms.
     * Otherwise it handles pause, menu and HUD keys, moves sprites unless a message is showing,
     * and ends with the camera, list updates, draw order and a repaint.
     */
    public void tick() {
        if (startPending) {
            startGame();
            // The repaint still sees startPending set and draws the loading screen. The flag is
            // cleared only after it.
            canvas.repaint();
            canvas.serviceRepaints();
            startPending = false;
            return;
        } else if (returningToTitle) {
            canvas.repaint();
            canvas.serviceRepaints();
            returningToTitle = false;
            resetWorld();
            HighscoreGameCanvas.scene = new GameState(2);
            return;
        } else if (gamePaused && ((HighscoreGameCanvas.frameTime - pausedAt) >= 1500L)) {
            startPending = true;
            gamePaused = false;
            return;
        } else if ((!gameOverShown) && gameOver && ((HighscoreGameCanvas.frameTime - gameOverTime) >= 1500L)) {
            gameOverShown = true;
            // A rank of -1 goes straight to the main menu, and any other rank opens name entry
            // with the score.
            int rank = canvas.recordScore("", Player2.score, false);

            if (rank != -1) {
                canvas.showNameEntry(rank, Player2.score);
            } else {
                canvas.display.setCurrent(canvas.mainMenu);
            }
            return;
        }

        // Bit 0x1000 toggles the canvas pause flag. It is ignored during level end, game over, a
        // life-loss pause and the start prompt.
        if (!levelComplete && !gameOver && !gamePaused && !startPrompt
                && ((HighscoreGameCanvas.keyState & 0x1000) != 0)) {
            HighscoreGameCanvas.keyState = 0;
            HighscoreGameCanvas.paused = !HighscoreGameCanvas.paused;
        }

        if (!HighscoreGameCanvas.paused && !startPrompt) {
            if (levelComplete) {
                // Any key on the level-complete screen moves on to nextLevel through event 48.
                if (HighscoreGameCanvas.keyState != 0) {
                    triggerEvent(activePlayer, 48, nextLevel, 0);
                }
                return;
            } else if (!gameOver && ((HighscoreGameCanvas.keyState & 0x40) != 0)) {
                HighscoreGameCanvas.keyState = 0;
                canvas.display.setCurrent(canvas.mainMenu);
                return;
            } else if (!gameOver && ((HighscoreGameCanvas.keyState & 0x10000) != 0)) {
                HighscoreGameCanvas.keyState = 0;
                hudVisible = !hudVisible;
            }

            // Once per level, on levels other than 0 and 14, the start prompt is raised. It stays
            // until a key is pressed in the else branch below.
            if (!startPrompt && (startTime == -1) && (currentLevel != 0) && (currentLevel != 14)) {
                startTime = HighscoreGameCanvas.frameTime;
                startPrompt = true;
            }

            // Bit 0x20 of keyEvents pages the head message, and bit 0x8000 drops the whole queue.
            if (messageQueue.size() > 0) {
                if ((HighscoreGameCanvas.keyEvents & 0x20) != 0) {
                    // Next page of the message
                    HighscoreGameCanvas.keyState = 0;
                    HighscoreGameCanvas.keyEvents = 0;
                    scrollMessage();
                } else if ((HighscoreGameCanvas.keyEvents & 0x8000) != 0) {
                    // Skip all queued messages
                    HighscoreGameCanvas.keyState = 0;
                    HighscoreGameCanvas.keyEvents = 0;
                    messageQueue = new Vector();
                }
            } else if (!gameOver && (currentLevel == 14) && frameCount > 50) {
                Player2.lives = 0;
                triggerEvent(activePlayer, 45, activePlayer.posX, activePlayer.posY);
            }

            frameCount++;
            int total, i;
            // total is read before the loop. Sprites added or removed during moves wait in the
            // pending lists until updateSprites.
            total = sprites.count;

            // Sprites move on the first frame and otherwise only while no message is queued. The
            // bonus countdown and extra-life check pause along with them.
            if ((frameCount == 1) || (instance.messageQueue.size() == 0)) {
                // Only one threshold is checked per frame, so a large score jump gives one life
                // per frame until the threshold passes the score.
                if (Player2.score >= bonusThreshold) {
                    triggerEvent(activePlayer, 49, 0, 0);
                }
                if (bonusPoints > 0) {
                    bonusPoints--;
                }
                for (i = 0; i < total; i++) {
                    Sprite spr = sprites.sprites[i];
                    spr.move(spr.getStep());
                }
            }
            if (actionPending) {
                if ((HighscoreGameCanvas.frameTime - actionTime) >= 1500L) {
                    actionPending = false;
                    // After the 1500 ms wait started by event 47, event 24 is raised with 14.
                    triggerEvent(activePlayer, 24, 14, 0);
                }
            }

            // The camera moves before updateVisibility, so view tests use the new camera.
            updateCamera(actor, false);
            updateSprites();
            updateVisibility();
            canvas.repaint();
            canvas.serviceRepaints();
        } else {
            if (startPrompt && (HighscoreGameCanvas.keyState != 0)) {
                HighscoreGameCanvas.keyState = 0;
                startPrompt = false;
                startTime = HighscoreGameCanvas.frameTime;
            }
            // While the canvas is hidden, no repaint is requested.
            if (canvas.isShown()) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }

    /**
     * Rebuilds the canvas draw list. Sprites in view are placed by insertion in rising posY order,
     * comparing against every entry already in the list. Sprites out of view are appended where
     * they are met. The result is copied back over the canvas list.
     */
    public void updateVisibility() {
        int idx;

        visibleSprites.clear();

        // Sort the sprites in view by their y position
        for (int i = 0; i < HighscoreGameCanvas.spriteList.count; i++) {
            candidate = HighscoreGameCanvas.spriteList.sprites[i];

            if (candidate.isInView(cameraX, cameraY)) {
                idx = 0;

                while (idx < visibleSprites.count) {
                    listed = visibleSprites.sprites[idx];

                    if (candidate.posY < listed.posY) {
                        visibleSprites.insert(candidate, idx);
                        break;
                    }
                    idx++;
                }
                if (idx == visibleSprites.count) {
                    visibleSprites.add(candidate);
                }
            } else {
                visibleSprites.add(candidate);
            }
        }

        visibleSprites.copyTo(HighscoreGameCanvas.spriteList);
    }

    /**
     * Draws the tiles of one layer: layer 0 before sprites and layer 1 after them. In layer 0,
     * each visible tile first draws its column-1 underlying tile with that tile's column-7 offset.
     * The tile itself is drawn only on the layer named by its column 2, and negative ids, 24 and
     * 42 draw nothing.
     */
    private void drawTiles(Graphics graphics, int layer) {
        // Visible part of the map
        firstCol = Math.max(0, (-cameraX) >> tileShift);
        firstRow = Math.max(0, (-cameraY) >> tileShift);
        lastCol = Math.min(mapCols - 1, firstCol + visibleCols);
        lastRow = Math.min(mapRows - 1, firstRow + visibleRows);

        // The remainder keeps the sign of cameraX. With cameraX -37, firstCol is 2 and the draw
        // origin is -5, so column 2, which starts at world pixel 32, lands at screen x -5.
        drawOriginX = (cameraX % tileWidth) + viewOffsetX;
        drawOriginY = (cameraY % tileHeight) + viewOffsetY;

        // Maps narrower or shorter than the play area are centred within it.
        if (screenWidth > mapWidthPx) {
            drawOriginX += (screenWidth - mapWidthPx) >> 1;
        }
        if (screenHeight > mapHeightPx) {
            drawOriginY += (screenHeight - mapHeightPx) >> 1;
        }

        for (int j = firstRow; j <= lastRow; j++) {
            drawX = drawOriginX;
            for (int i = firstCol; i <= lastCol; i++) {
                int idx = tileMap[i][j];

                if (idx >= 0 && idx != 24 && idx != 42) {
                    // Underlying tile
                    if ((layer == 0) && tileProps[idx][1] != 0) {
                        int t = tileProps[idx][1] - 1;
                        tiles[t].draw(graphics, drawX, drawOriginY + tileProps[t][7]);
                    }

                    if (layer == tileProps[idx][2]) {
                        // Two equal neighbouring tiles 0 or 1 are drawn as one wide image
                        if ((idx < 2) && (getTile(i + 1, j) == idx)) {
                            // Two equal neighbours 0 or 1 draw one wide image; the extra tileWidth
                            // and i++ here, together with the step below, skip the second tile.
                            wideTiles[idx].draw(graphics, drawX, drawOriginY);
                            drawX += tileWidth;
                            i++;
                        } else {
                            tiles[idx].draw(graphics, drawX, drawOriginY + tileProps[idx][7]);
                        }
                    }
                }
                drawX += tileWidth;
            }
            drawOriginY += (tileHeight);
        }
    }

    /**
     * Redraws the upper part of the stone image over a sprite. It looks at the tile row below the
     * sprite at its left edge, centre and right edge, each column at most once. For each of those
     * tiles that has a column-8 entry, it draws tiles[12] clipped to the strip that rises above
     * that row.
     */
    public void drawTileShadows(Graphics graphics, Sprite spr, int cX, int cY) {
        int minX = (spr.posX - (spr.width >> 1)) >> tileShift;
        int maxX = (spr.posX + (spr.width >> 1)) >> tileShift;
        int midX = spr.posX >> tileShift;

        // The tile row below the sprite
        int ty = (((spr.posY - 1) >> tileShift) + 1);

        // ty is the row below the one holding posY - 1: posY 48 gives row 3, which starts at pixel
        // 48, and posY 49 gives row 4.
        int leftTile = getTile(minX, ty);
        int midTile = getTile(midX, ty);
        int rightTile = getTile(maxX, ty);

        // Redraw the stone over the sprite where the tile below has the shadow property
        int offsetX, offsetY;
        if (tileProps[midTile][8] != 0) {
            offsetX = (midX << tileShift) + cX;
            offsetY = (ty << tileShift) + cY + tileProps[12][7];
            // The clip height -tileProps[12][7] is the part of the stone above its row; for a
            // 24-pixel stone the offset of -8 gives an 8-pixel strip. The clip is then reset to
            // the play area.
            graphics.setClip(offsetX, offsetY, tiles[12].width, -tileProps[12][7]);
            tiles[12].draw(graphics, offsetX, offsetY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        if ((minX != midX) && (tileProps[leftTile][8] != 0)) {
            offsetX = (minX << tileShift) + cX;
            offsetY = (ty << tileShift) + cY + tileProps[12][7];
            graphics.setClip(offsetX, offsetY, tiles[12].width, -tileProps[12][7]);
            tiles[12].draw(graphics, offsetX, offsetY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        if ((maxX != midX) && (tileProps[rightTile][8] != 0)) {
            offsetX = (maxX << tileShift) + cX;
            offsetY = (ty << tileShift) + cY + tileProps[12][7];
            graphics.setClip(offsetX, offsetY, tiles[12].width, -tileProps[12][7]);
            tiles[12].draw(graphics, offsetX, offsetY);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Aims the camera so the source sits at the centre of the play area, using the source's middle
     * in y, and clamps the result to the map. With a 176-pixel view, a 640-pixel map and posX 300,
     * targetX is 88 - 300 = -212, inside the range -464 to 0. A forced call jumps to the target,
     * while other calls slide towards it.
     */
    public void updateCamera(Sprite source, boolean force) {
        int minX = screenWidth - mapWidthPx;
        int minY = screenHeight - mapHeightPx;

        if (screenWidth > mapWidthPx) {
            minX -= (screenWidth - mapWidthPx) >> 1;
        }
        if (screenHeight > mapHeightPx) {
            minY -= (screenHeight - mapHeightPx) >> 1;
        }
        targetX = Math.max(minX, Math.min(0, (screenWidth >> 1) - source.posX));
        targetY = Math.max(minY, Math.min(0, (screenHeight >> 1) -
                (source.posY - (source.height >> 1))));

        if (force) {
            cameraX = targetX;
            cameraY = targetY;
        } else {
            // Camera speed in pixels per frame
            int step = 3072 * 2 >> 10;

            // 3072 * 2 >> 10 is 6, because the multiplication binds before the shift, so the
            // camera moves at most 6 pixels per axis per frame.
            if (cameraX < targetX) {
                cameraX = Math.min(targetX, cameraX + step);
            } else if (cameraX > targetX) {
                cameraX = Math.max(targetX, cameraX - step);
            }

            if (cameraY < targetY) {
                cameraY = Math.min(targetY, cameraY + step);
            } else if (cameraY > targetY) {
                cameraY = Math.max(targetY, cameraY - step);
            }
        }

        // Checked after every move, forced or not, so event 44 fires on the first frame the camera
        // rests on its target.
        if (cameraPending && (cameraX == targetX) && (cameraY == targetY)) {
            triggerEvent(actor, 44, cameraX, cameraY);
        }
    }

    /**
     * Draws the HUD: the held item at top right, keys to its left, lives at top left, the score
     * below them, and the bonus below the score except on levels 0 and 14.
     */
    public void drawHud(Graphics graphics) {
        int padding = 2;
        int posY = padding;

        // Held item, top right
        int posX = HighscoreGameCanvas.screenWidth - matchIcons[0].width - padding;
        // A heldIcon of -1 means nothing is held.
        if (activePlayer.heldIcon != -1) {
            matchIcons[activePlayer.heldIcon].draw(graphics, posX + padding, posY + padding);
        }

        // Keys, right to left
        posX -= keyFrames[0].width + padding;
        posY = padding;
        // Keys 0, 1 and 2 sit side by side going leftwards, each slot one pixel wider than the
        // frame. A key shows only when its count is positive, and its slot stays empty otherwise.
        int keyStep = -(keyFrames[0].width + 1);

        if (activePlayer.keyCounts[0] > 0) {
            keyFrames[0].draw(graphics, posX, posY);
        }
        if (activePlayer.keyCounts[1] > 0) {
            keyFrames[1].draw(graphics, posX + keyStep, posY);
        }
        if (activePlayer.keyCounts[2] > 0) {
            keyFrames[2].draw(graphics, posX + (keyStep * 2), posY);
        }

        // Lives, top left
        posX = padding;
        posY = padding;
        int lifeStep = lifeFrames[0].width + 1;

        // One icon is drawn per life, and none when lives is zero or less.
        for (int i = 0; i < Player2.lives; i++) {
            lifeFrames[0].draw(graphics, posX + (i * lifeStep), posY);
        }
        posY = 12;
        drawText(graphics, glyphs, "" + Player2.score, posX, posY, Graphics.TOP |
                Graphics.LEFT);

        if ((currentLevel != 0) && (currentLevel != 14)) {
            drawText(graphics, glyphs, "" + bonusPoints, posX, posY + 10, Graphics.TOP |
                    Graphics.LEFT);
        }
    }

    /**
     * Ends the game: stops the level sound, removes the menu entry that startGame inserted at
     * index 0 if it is still there, and starts the 1500 ms wait after which tick records the
     * score.
     */
    public void stopGame() {
        FlipImage.stopSound(5);
        if (canvas.mainMenu.getString(0).equals(Strings.get(51))) {
            canvas.mainMenu.delete(0);
        }
        gameOver = true;
        gameOverTime = HighscoreGameCanvas.frameTime;
        canvas.mainMenu.removeCommand(canvas.backCommand);
    }

    /**
     * Draws the 32-pixel dialogue bar at the top of the play area: a translucent fill set through
     * FlipImage.setColor with an alpha value, the portrait at the left, the current page of lines
     * clipped to the bar, and two key hints below it, each with a one-pixel black shadow.
     */
    public void drawMessageBox(Graphics graphics) {
        int boxHeight = 32;
        int startX = 0;
        int startY = 0;
        int clipWidth = HighscoreGameCanvas.screenWidth;

        // Translucent background
        FlipImage.setColor(graphics, 0x99000000);
        // Painted first, so the portrait and text appear on top of it.
        graphics.fillRect(0, startY, clipWidth, boxHeight);

        portraits[portraitIndex].draw(graphics, startX, startY);

        graphics.setClip(0, startY, clipWidth, boxHeight);
        drawLines(graphics, startX + portraits[0].width + 2, startY + 2);

        graphics.setClip(0, 0, HighscoreGameCanvas.screenWidth,
                HighscoreGameCanvas.screenHeight);
        graphics.setFont(HighscoreGameCanvas.smallFont);

        // Key hints, black shadow
        graphics.setColor(0x000000);
        graphics.drawString(Strings.get(35, new String[]{"5"}), HighscoreGameCanvas.screenWidth - 1,
                startY + boxHeight + 2,
                Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(Strings.get(36, new String[]{"0"}), 2, startY + boxHeight + 2,
                Graphics.TOP | Graphics.LEFT);

        // White text
        graphics.setColor(0xffffff);
        graphics.drawString(Strings.get(35, new String[]{"5"}), HighscoreGameCanvas.screenWidth - 2,
                startY + boxHeight + 2 - 1,
                Graphics.TOP | Graphics.RIGHT);
        graphics.drawString(Strings.get(36, new String[]{"0"}), 1, startY + boxHeight + 2 - 1,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the current page, starting at scrollOffset and stopping at lineCount. Lines are spaced
     * one pixel more than the font height.
     */
    public void drawLines(Graphics graphics, int x, int y) {
        graphics.setColor(0xffffff);
        graphics.setFont(HighscoreGameCanvas.smallFont);

        int max = Math.min(scrollOffset + linesPerPage, lineCount);
        for (int i = scrollOffset; i < max; i++) {
            graphics.drawString(wrappedLines[i], x, y, Graphics.TOP | Graphics.LEFT);
            y += HighscoreGameCanvas.smallFont.getHeight() + 1;
        }
    }

    /**
     * Draws the same centred text as state 2. draw uses it while a level is loading or the game is
     * leaving.
     */
    public static void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, HighscoreGameCanvas.screenWidth,
                HighscoreGameCanvas.screenHeight);

        graphics.setColor(0xffffff);
        graphics.setFont(HighscoreGameCanvas.smallFont);
        graphics.drawString(Strings.get(3), HighscoreGameCanvas.screenWidth >> 1,
                (HighscoreGameCanvas.screenHeight >> 1) -
                (HighscoreGameCanvas.smallFont.getHeight() >> 1),
                Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Paints the game. While a level is pending, only the loading screen is drawn. Otherwise it
     * draws both panels, then the play area below the top panel (layer-0 tiles, platforms, canvas
     * sprites, layer-1 tiles), then either the message bar or the HUD and boss bar. At most one
     * centred overlay follows, chosen in the order game over, canvas pause, life-loss pause, start
     * prompt, level complete.
     */
    public void draw(Graphics graphics) {
        graphics.setClip(0, 0, HighscoreGameCanvas.screenWidth, HighscoreGameCanvas.screenHeight);
        if (startPending || returningToTitle) {
            drawLoadingScreen(graphics);
            return;
        }

        topPanel.draw(graphics, 0, 0);
        bottomPanel.draw(graphics, 0, HighscoreGameCanvas.screenHeight - bottomPanelHeight);

        // Play area between the panels
        graphics.setClip(0, topPanelHeight, screenWidth, screenHeight);
        // From here on, coordinates are relative to the top-left of the play area.
        graphics.translate(0, topPanelHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        drawTiles(graphics, 0);

        int platformCount = platforms.count;
        for (int i = 0; i < platformCount; i++) {
            Sprite platform = platforms.sprites[i];
            platform.draw(graphics, cameraX, cameraY);
        }
        canvas.paintSprites(graphics, cameraX, cameraY);

        drawTiles(graphics, 1);

        // While the start prompt is up, the message bar is not drawn and the HUD branch runs
        // instead.
        if ((messageQueue.size() > 0) && !startPrompt) {
            drawMessageBox(graphics);
        } else {
            // Glyph 12 is drawn at the bottom-left of the play area whenever no message bar shows.
            glyphs[12].draw(graphics, 0, screenHeight - glyphs[12].height);
            if (hudVisible && !gamePaused && !gameOver && !levelComplete) {
                drawHud(graphics);
            }
            if (bossItem != null) {
                if (!startPrompt) {
                    // Progress bar for the boss
                    int barHeight = 8;
                    int padding = 2;
                    int offsetX = padding;
                    int offsetY = instance.screenHeight - padding - barHeight - 6;
                    int maxWidth = instance.screenWidth - (padding << 1);
                    // The bar width comes from bossItem.counter shifted up by 10, passed through
                    // fixedPointDivide with 5120 and cellArea with the full width shifted up by
                    // 10, then shifted back down by 10.
                    int progressWidth = HighscoreGameCanvas.cellArea(maxWidth << 10,
                            HighscoreGameCanvas.fixedPointDivide(bossItem.counter << 10, 5120)) >> 10;
                    // White outline
                    graphics.setColor(0xffffff);
                    graphics.fillRect(offsetX - 1, offsetY, maxWidth + 2,
                            barHeight);
                    // Red fill
                    graphics.setColor(0xff0000);
                    graphics.fillRect(offsetX, offsetY + 1, progressWidth,
                            barHeight - 2);
                }
            }
        }
        if (gameOver) {
            graphics.setFont(HighscoreGameCanvas.smallFont);
            graphics.setColor(0x000000);
            // Each overlay text is drawn first in black, one pixel down and right, and then in
            // white at the true spot, giving a shadow.
            graphics.drawString(Strings.get(45), (screenWidth >> 1) + 1,
                    (screenHeight >> 1) -
                    (HighscoreGameCanvas.smallFont.getHeight() >> 1) + 1,
                    Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(0xffffff);
            graphics.drawString(Strings.get(45), screenWidth >> 1,
                    (screenHeight >> 1) -
                    (HighscoreGameCanvas.smallFont.getHeight() >> 1),
                    Graphics.HCENTER | Graphics.TOP);
        } else if (HighscoreGameCanvas.paused) {
            graphics.setFont(HighscoreGameCanvas.smallFont);
            graphics.setColor(0x000000);
            graphics.drawString(Strings.get(4), (screenWidth >> 1) + 1,
                    (screenHeight >> 1) -
                    (HighscoreGameCanvas.smallFont.getHeight() >> 1) + 1,
                    Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(0xffffff);
            graphics.drawString(Strings.get(4), screenWidth >> 1,
                    (screenHeight >> 1) -
                    (HighscoreGameCanvas.smallFont.getHeight() >> 1),
                    Graphics.HCENTER | Graphics.TOP);
        } else if (gamePaused) {
            graphics.setFont(HighscoreGameCanvas.smallFont);
            graphics.setColor(0x000000);
            String livesLeft = Strings.get(52, new String[]{"" + Player2.lives});
            graphics.drawString(livesLeft, (screenWidth >> 1) + 1,
                    (screenHeight >> 1) -
                    (HighscoreGameCanvas.smallFont.getHeight() >> 1) + 1,
                    Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(0xffffff);
            graphics.drawString(livesLeft, screenWidth >> 1,
                    (screenHeight >> 1) -
                    (HighscoreGameCanvas.smallFont.getHeight() >> 1),
                    Graphics.HCENTER | Graphics.TOP);
        } else if (startPrompt) {
            graphics.setFont(HighscoreGameCanvas.smallFont);
            String begin = Strings.get(33);
            // The start text sits one font height above the centre line, less 3 pixels, leaving
            // room below it.
            int bY = (screenHeight >> 1) -
                    (HighscoreGameCanvas.smallFont.getHeight() >> 1) -
                    (HighscoreGameCanvas.smallFont.getHeight() >> 1) - 3;
            graphics.setColor(0x000000);
            graphics.drawString(begin, (screenWidth >> 1) + 1, bY + 1,
                    Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(0xffffff);
            graphics.drawString(begin, screenWidth >> 1, bY,
                    Graphics.HCENTER | Graphics.TOP);

            int bX = screenWidth >> 1;
            bY = screenHeight - HighscoreGameCanvas.smallFont.getHeight();
            graphics.setColor(0x000000);
            graphics.drawString(Strings.get(46), bX + 1, bY + 1,
                    Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(0xffffff);
            graphics.drawString(Strings.get(46), bX, bY,
                    Graphics.HCENTER | Graphics.TOP);
        } else if (levelComplete) {
            graphics.setFont(HighscoreGameCanvas.smallFont);

            int padding = 3;
            int lineHeight = padding + HighscoreGameCanvas.smallFont.getHeight();
            String[] message = new String[3];
            message[0] = Strings.get(39);
            message[1] = "" + Strings.get(40, new String[]{"" + bonusPoints});
            message[2] = "" + Strings.get(41, new String[]{"" + Player2.score});
            // The box holds three lines, each the font height plus 3 pixels of padding, and is
            // centred vertically in the play area.
            int boxHeight =
                    (lineHeight * message.length);
            int origY = (screenHeight >> 1) - (boxHeight >> 1);
            FlipImage.setColor(graphics, 0xa7000000);
            System.out.println("boxHeight: " + boxHeight);
            graphics.fillRect(0, origY - padding, screenWidth,
                    boxHeight + padding);
            // White text
            graphics.setColor(0xffffff);
            for (int i = 0; i < message.length; i++) {
                graphics.drawString(message[i], screenWidth >> 1, origY,
                        Graphics.HCENTER | Graphics.TOP);
                origY += lineHeight;
            }
            int bX = screenWidth >> 1;
            int bY = screenHeight - HighscoreGameCanvas.smallFont.getHeight();
            graphics.setColor(0x000000);
            graphics.drawString(Strings.get(46), bX + 1, bY + 1,
                    Graphics.HCENTER | Graphics.TOP);

            graphics.setColor(0xffffff);
            graphics.drawString(Strings.get(46), bX, bY,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

}
