/*
 * Drives one character on a tile grid: update reads a key mask, moves in 4-pixel steps using
 * coordinates with 10 fraction bits, checks tiles, platforms and effect objects, then picks the
 * animation. onCollision receives the resulting events and adjusts position, carrying and
 * inventory state. Position is kept twice, as fixedX/fixedY (pixels times 1024) and posX/posY, so
 * every path that moves the hero rewrites one from the other. collectedItems, deliveredIds,
 * score, livesLeft and hintShown are static, so every Hero shares them and they outlive any
 * single instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends GameObject {
    /**
     * Item ids held as Integer; this class adds only item 0, at most once, in the pickup branch of
     * onCollision.
     */
    public static Vector collectedItems = new Vector();
    /**
     * Row is chosen by character and column by a direction index 0 to 7; the entry indexes
     * animationSequences and frameDelays, so character must be 0 or 1.
     */
    public static byte[][] directionFrames = {{0, 1, 2, 3, 4, 5, 6, 7}, {8, 9, 10, 11, 12, 13, 14, 15}};

    // animation type
    public static final byte[][] animationSequences = {{0, 1, 2, 1}, {6, 7, 6, 8}, {3, 4, 3, 5}, {9, 10, 11, 10}, {1}, {7}, {4}, {10}, {7, 8, 9, 8}, {3, 4}, {5, 6}, {0, 1, 2, 1}, {9}, {4}, {6}, {2}};

    // delay time
    public static final short[] frameDelays = {150, 150, 150, 150, 10000, 10000, 10000, 10000, 150, 150, 150, 150, 10000, 10000, 10000, 10000};

    /**
     * Index into animationSequences and frameDelays; this class changes it only through
     * setAnimation, which also resets frameIndex so render stays inside the sequence.
     */
    public int animationId;
    /**
     * Integer state values of collected snacks, appended in onCollision case 6.
     */
    public static Vector deliveredIds = new Vector();
    /**
     * Added to each sequence entry to pick the sprite index drawn in render.
     */
    public int skinOffset;
    /**
     * Variant 0 or 1: selects the directionFrames row and the collision insets set in the
     * constructor.
     */
    public int character;
    /**
     * Incremented every update; its lowest bit alternates the feet frame drawn while carrying.
     */
    public int moveCounter;
    /**
     * Item id in use, -1 for none; interact turns item 0 into action 8.
     */
    public int selectedItem;
    public int selectedIndex;
    /**
     * Pixel point the hero is steered toward while hasTarget is set; reaching within 4 pixels on
     * both axes completes the snap.
     */
    public int targetX;
    public int targetY;
    public boolean hasTarget;
    /**
     * Set by onCollision case 3 so the following wall stop zeroes velocity instead of sliding;
     * cleared at the start of each update.
     */
    public boolean stopped;
    /**
     * True while riding a platform found by the collision scan; the target then follows that
     * platform every update.
     */
    public boolean attached;
    /**
     * Set when the next tile off a contact cannot be stood on; suppresses platform scans and
     * riding until case 12 clears it.
     */
    public boolean blocked;
    public boolean carrying;
    /**
     * Four key counters raised by pickups with x 3 and spent by active type-8 objects whose
     * progress is 0 to 2.
     */
    public int[] keyCounts;
    /**
     * Object whose velocity replaces keyboard input; set by collision id 3 and released by id 4 or
     * a wall stop.
     */
    public GameObject linkedEntity;
    /**
     * Platform the hero is on; dropped only when not attached and no longer overlapping it.
     */
    public GameObject contact;

    public static int score;
    public static int livesLeft;
    public static boolean hintShown;
    /**
     * Tile column and row of the box edges at the proposed position, computed in update.
     */
    public int leftTile;
    public int rightTile;
    public int upperTile;
    public int lowerTile;
    /**
     * Tile recorded at the end of the previous update; a difference from the new tile fires event
     * 9 on it.
     */
    public int lastTileX;
    public int lastTileY;

    /**
     * Hands the shared key mask only to the hero GameScreen controls, and only while the camera
     * follows without tracking; in every other case update sees no keys.
     */
    public final int getKeyMask() {
        if (GameScreen.instance.cameraFollowing && !GameScreen.instance.cameraTracking) {
            return this == GameScreen.instance.hero ? HighScoreCanvas.keyState : 0;
        } else {
            return 0;
        }
    }

    // ========================
    // CONSTRUCTOR
    // ========================
    public Hero(Sprite[] sprites, int layer, int startX, int startY, int variant) {
        super(sprites, layer);

        // -1 marks no selection; update then auto-selects the first collected item.
        this.selectedItem = -1;
        this.selectedIndex = -1;
        keyCounts = new int[4];

        // Constructing a Hero adds it to the shared enemies list.
        GameScreen.enemies.add(this);

        type = 1;
        character = variant;

        posX = startX;
        posY = startY;

        // 10 fraction bits: pixel 5 becomes 5120, and the 4096-unit steps in update are exactly 4
        // pixels.
        fixedX = startX << 10;
        fixedY = startY << 10;

        // Anchors the sprite at the feet; offsetX centres the box horizontally, e.g. boxWidth 16
        // gives -8.
        drawY = -boxHeight;
        offsetX = -(boxWidth >> 1);
        offsetY = -boxFootHeight;

        // Per-variant insets used by update and the wall stop; any other character leaves the fields
        // as they were.
        switch (character) {
            case 0:
                boundLeft = 2;
                boundRight = 3;
                boundTop = -3;
                boundBottom = 0;
                break;

            case 1:
                boundLeft = 7;
                boundRight = 7;
                boundTop = -3;
                boundBottom = 0;
                break;
        }

        // cellX and cellY hold the current tile column and row; lastTile starts equal so the
        // first update compares against the spawn tile.
        cellX = startX >> GameScreen.tileShift;
        cellY = startY >> GameScreen.tileShift;
        lastTileX = cellX;
        lastTileY = cellY;

        // character must already be set because setAnimation indexes directionFrames by it; direction
        // 4 is the down facing.
        setAnimation(6);
        direction = 4;
    }

    // ========================
// MAIN UPDATE
// ========================
    public final void update(int keyMask) {
        // Nothing moves or animates once the game is over.
        if (GameScreen.instance.gameOver) {
            return;
        }

        moveCounter++;
        stopped = false;

        // Velocity is rebuilt every update; nothing carries over as momentum.
        velocityX = 0;
        velocityY = 0;

        // ---------- INPUT ----------
        if (linkedEntity != null) {
            // A linked object drives the hero completely: keys are ignored and no item is
            // auto-selected.
            velocityX = linkedEntity.velocityX;
            velocityY = linkedEntity.velocityY;
        } else {
            // Only the first set bit in this order is honoured, so key movement is never diagonal
            // and movement keys take priority over bits 32 and 256.
            if ((keyMask & 8) != 0) {
                velocityX = -4096;
            } else if ((keyMask & 16) != 0) {
                velocityX = 4096;
            } else if ((keyMask & 2) != 0) {
                velocityY = -4096;
            } else if ((keyMask & 4) != 0) {
                velocityY = 4096;
            } else if ((keyMask & 32) != 0) {
                interact();
                // Clearing the shared key mask makes the action fire once per press rather than
                // every update.
                HighScoreCanvas.keyState = 0;
            } else if ((keyMask & 256) != 0) {
                HighScoreCanvas.keyState = 0;
                GameScreen.instance.handleEvent(this, 19, 1, 0);
            }

            // auto select item
            if (selectedIndex == -1 && collectedItems.size() > 0) {
                if (selectedIndex == -1) {
                    selectedIndex = 0;
                    selectedItem = selectedItem = ((Integer) collectedItems.elementAt(selectedIndex)).intValue();
                }
            }
        }

        // ---------- MOVE LOGIC ----------
        if (attached) {
            // The target tracks the platform every update: its horizontal middle, half a box
            // height above its posY.
            targetX = contact.posX + (contact.boxWidth >> 1);
            targetY = contact.posY - (contact.boxHeight >> 1);
        } else if (contact != null && !blocked) {
            // Projects one tile ahead along the single moving axis to see whether the hero is
            // stepping off the platform.
            int nextTileX = cellX;
            int nextTileY = cellY;

            if (velocityX < 0) {
                nextTileX--;
            } else if (velocityX > 0) {
                nextTileX++;
            } else if (velocityY < 0) {
                nextTileY--;
            } else if (velocityY > 0) {
                nextTileY++;
            }

            int tile = GameScreen.instance.getTile(nextTileX, nextTileY);

            // A step onto a tile that isBlocked passes steers the hero to that tile's centre and
            // blocks it; with tileShift 4 and cellPixelWidth 16, column 3 gives target x 56.
            if (nextTileX != cellX || nextTileY != cellY) {
                if (!GameScreen.instance.isBlocked(this, nextTileX, nextTileY, tile)) {
                    targetX = (nextTileX << GameScreen.tileShift) + (GameScreen.cellPixelWidth >> 1);
                    targetY = (nextTileY << GameScreen.tileShift) + (GameScreen.cellPixelHeight >> 1);
                    hasTarget = true;
                    blocked = true;
                }
            }
        }

        // ---------- SNAP TO TARGET ----------
        if (hasTarget) {
            // While a target is set, input is discarded and replaced by one 4-pixel step per axis
            // toward it, so diagonal moves happen here.
            velocityX = 0;
            velocityY = 0;

            if (posX < targetX) {
                velocityX = 4096;
            } else if (posX > targetX) {
                velocityX = -4096;
            }

            if (posY < targetY) {
                velocityY = 4096;
            } else if (posY > targetY) {
                velocityY = -4096;
            }
        }

        // ---------- DIRECTION ----------
        if (velocityX < 0) {
            // direction stores the facing: 1 left, 2 right, 3 up, 4 down; horizontal wins when
            // both axes move.
            direction = 1;
            setAnimation(3);
        } else if (velocityX > 0) {
            direction = 2;
            setAnimation(0);
        } else if (velocityY > 0) {
            direction = 4;
            setAnimation(2);
        } else if (velocityY < 0) {
            direction = 3;
            setAnimation(1);
        }

        // ---------- COLLISION ----------
        // Runs only when not on a platform; an object counts only if it lies ahead, e.g. moving
        // left needs the hero at or right of it (xDir 1).
        if (contact == null && !blocked) {
            int count = GameScreen.platforms.count;

            for (int i = 0; i < count; i++) {
                GameObject obj = GameScreen.platforms.entities[i];

                int yDir = posY < obj.posY ? 4 : 3;
                int xDir = posX < obj.posX ? 2 : 1;

                if ((velocityX < 0 && xDir == 1) || (velocityX > 0 && xDir == 2) || (velocityY > 0 && yDir == 4) || (velocityY < 0 && yDir == 3)) {
                    // Tests the box at the proposed fixed-point position; a hit attaches and
                    // steers the hero onto the platform, and a later match in the loop replaces an
                    // earlier one.
                    if (collidesWithMoved(fixedX + velocityX, fixedY + velocityY, obj)) {
                        contact = obj;
                        hasTarget = true;
                        attached = true;

                        targetX = contact.posX + (contact.boxWidth >> 1);
                        targetY = contact.posY - (contact.boxHeight >> 1);
                    }
                }
            }
        }

        // ---------- APPLY MOVE ----------
        int fxNext = fixedX + velocityX;
        int fyNext = fixedY + velocityY;

        // Edges use the proposed position; with negative offsetX, nxL is the left edge and nxR the
        // right. boxWidth 16, character 0, x 100 gives nxL 94 (100-8+2) and nxR 105 (100+8-3); nyT is
        // 3 pixels above the feet, nyB the feet.
        int nxL = fxNext + (offsetX + boundLeft << 10);
        int nxR = fxNext - (offsetX + boundRight << 10);
        int nyT = fyNext + (boundTop << 10);
        int nyB = fyNext - (boundBottom << 10);

        // cellX and cellY become the tile of the proposed position before the effect checks can
        // undo the move.
        cellX = (fxNext >> 10) >> GameScreen.tileShift;
        leftTile = (nxL >> 10) >> GameScreen.tileShift;
        rightTile = (nxR >> 10) >> GameScreen.tileShift;

        cellY = (fyNext >> 10) >> GameScreen.tileShift;
        upperTile = (nyT >> 10) >> GameScreen.tileShift;
        lowerTile = (nyB >> 10) >> GameScreen.tileShift;

        // ---------- TILE EVENT ----------
        int checkX = cellX;
        int checkY = cellY;

        // The leading vertical edge is tested when moving vertically, the centre row otherwise.
        if (velocityY < 0) {
            checkY = upperTile;
        } else if (velocityY > 0) {
            checkY = lowerTile;
        }

        if (velocityX != 0 || velocityY != 0) {
            int edgeX = cellX;

            // leftTile holds the left edge, so moving left tests the left edge and moving right
            // the right edge.
            if (velocityX < 0) {
                edgeX = leftTile;
            } else if (velocityX > 0) {
                edgeX = rightTile;
            }

            // Tile events fire only for the controlled hero and only while it moves.
            if (this == GameScreen.instance.hero) {
                // Events 4 on the leading edge and 10 on the current pixel tile are skipped while
                // linked to another object.
                if (linkedEntity == null) {
                    GameScreen.instance.triggerTile(this, edgeX, checkY, 4);
                    GameScreen.instance.triggerTile(this, posX >> GameScreen.tileShift, posY >> GameScreen.tileShift, 10);
                }

                if (lastTileX != cellX || lastTileY != cellY) {
                    GameScreen.instance.triggerTile(this, lastTileX, lastTileY, 9);
                }
            }
        }

        // ---------- COLLISION BODY ----------
        if (velocityX < 0 || velocityY != 0) {
            // Passes both corner tiles of each leading side to GameScreen; vertical movement
            // checks both sides.
            GameScreen.instance.reportIfBlocked(this, leftTile, upperTile);
            GameScreen.instance.reportIfBlocked(this, leftTile, lowerTile);
        }

        if (velocityX > 0 || velocityY != 0) {
            GameScreen.instance.reportIfBlocked(this, rightTile, upperTile);
            GameScreen.instance.reportIfBlocked(this, rightTile, lowerTile);
        }

        // ---------- ATTACHMENT ----------
        if (contact != null) {
            // Without a target the hero's own velocity is dropped, so it moves only with the
            // platform.
            if (!hasTarget) {
                velocityX = 0;
                velocityY = 0;
            }

            // An attached hero keeps its contact even without overlap; otherwise leaving the
            // platform's box ends the ride.
            if (!attached && !collidesWith(contact)) {
                contact = null;
            } else {
                // While blocked the platform's motion is not added, so only the steering step
                // toward the tile centre applies.
                if (!blocked) {
                    velocityX += contact.velocityX;
                    velocityY += contact.velocityY;
                }
            }
        }

        fixedX += velocityX;
        fixedY += velocityY;

        // fixedHeight accumulates heightVelocity and becomes baseY, the vertical draw offset, below.
        fixedHeight += heightVelocity;

        // ---------- HIT ----------
        int count = GameScreen.effects.count;

        // Each effect overlapping the moved box is classified by its type value; branches ending
        // in continue or break skip the rollback at the bottom.
        for (int i = 0; i < count; i++) {
            GameObject obj = GameScreen.effects.entities[i];

            if (collidesWithMoved(fixedX, fixedY, obj)) {
                // type 17 reacts once, because mode stops being -1 after it is set to this hero's
                // state; type 18 reacts on every overlap.
                if (obj.type == 17 || obj.type == 18) {
                    Enemy enemy = (Enemy) obj;

                    if (enemy.mode == -1 || obj.type == 18) {
                        enemy.mode = state;
                        GameScreen.instance.handleEvent(obj, 13, posX, posY);
                        obj.onCollision(this, 13, posX, posY);
                    }
                } else {
                    // Unless progress is -3, event 45 is raised and the loop ends, leaving the
                    // move in place.
                    if (obj.type == 13 || obj.type == 4 || obj.type == 22) {
                        if (((Enemy) obj).progress != -3) {
                            GameScreen.instance.handleEvent(this, 45, posX, posY);
                            break;
                        }
                    } else if (obj.type == 24) {
                        // Routed to the pickup case with x 24, the snack branch.
                        onCollision(obj, 6, obj.type, posY);
                        continue;
                    } else if (obj.type == 8) {
                        Enemy enemy = (Enemy) obj;
                        // An inactive type-8 object only reports its limit, when set, and lets
                        // the hero pass.
                        if (!enemy.active) {
                            if (enemy.limit != -1) {
                                GameScreen.instance.handleEvent(this, 24, enemy.limit, 0);
                            }
                            continue;
                        }
                        // Progress 3 raises event 2; 0 to 2 with a key spends it, e.g. progress 1
                        // turns keyCounts {0,2,0,0} into {0,1,0,0}; above 3 needs none. Every
                        // active case still undoes the step below.
                        if (enemy.progress == 3) {
                            GameScreen.instance.handleEvent(this, 2, 4, 0);
                        } else if (enemy.progress < 3 && keyCounts[enemy.progress] > 0) {
                            keyCounts[enemy.progress]--;
                            enemy.onCollision(this, 9, posX, posY);
                        } else if (enemy.progress > 3) {
                            enemy.onCollision(this, 9, posX, posY);
                        } else if (GameScreen.levelNumber == 0) {
                            GameScreen.instance.handleEvent(this, 2, 4, 0);
                        } else {
                            GameScreen.instance.handleEvent(this, 2, 0, 0);
                        }
                    } else if (obj.type == 11) {
                        obj.onCollision(this, 13, direction, 0);
                        GameScreen.instance.handleEvent(obj, 13, direction, 0);
                    }

                    // blocked: undo this step's movement
                    fixedX = posX << 10;
                    fixedY = posY << 10;
                }
            }
        }

        // ---------- FINAL ----------
        prevX = posX;
        // prevX and prevY keep the pre-move pixel position for the overshoot clamp, and
        // lastTile records the tile moved into.
        prevY = posY;

        lastTileX = (fixedX >> 10) >> GameScreen.tileShift;
        lastTileY = (fixedY >> 10) >> GameScreen.tileShift;

        // Pixels come from fixed point by dropping 10 bits, e.g. 71680 >> 10 is 70.
        posX = fixedX >> 10;
        posY = fixedY >> 10;
        baseY = fixedHeight >> 10;

        // snap
        if (hasTarget) {
            // Cuts back a step that jumped past the target: moving from 13 toward 16, the step
            // lands on 17 and is clamped to 16.
            if (prevX < targetX && posX > targetX) {
                posX = Math.min(posX, targetX);
            } else if (prevX > targetX && posX < targetX) {
                posX = Math.max(posX, targetX);
            }

            if (prevY < targetY && posY > targetY) {
                posY = Math.min(posY, targetY);
            }

            if (prevY > targetY && posY < targetY) {
                posY = Math.max(posY, targetY);
            }

            // Fixed point is rewritten so the clamped pixel position holds.
            fixedX = posX << 10;
            fixedY = posY << 10;

            // Within 4 pixels on both axes, case 12 places the hero exactly and clears attached,
            // blocked and hasTarget; posX 13 against target 16 already qualifies.
            if (Math.abs(posX - targetX) < 4 && Math.abs(posY - targetY) < 4) {
                onCollision(this, 12, targetX, targetY);
            }
        }

        // frame delay for the current animation
        frameDelay = frameDelays[animationId];

        // advance frame only while moving
        if ((velocityX != 0 || velocityY != 0) && HighScoreCanvas.lastFrameTime - timer >= frameDelay) {
            // Frames advance only while moving and once the sequence delay has passed, e.g. 150
            // for walking sequences; the modulo keeps frameIndex inside the sequence.
            timer = HighScoreCanvas.lastFrameTime;
            frameIndex++;
            frameIndex %= animationSequences[animationId].length;
        }

        // frameIndex and animationId are copied into prevSequenceIndex and prevAnimState at the end of every
        // update.
        prevSequenceIndex = frameIndex;
        prevAnimState = animationId;
    }

    // ========================
// INTERACT ACTION
// ========================
    public final void interact() {
        // While carrying, the action key always drops the object and skips the scan.
        if (carrying) {
            onCollision(this, 21, 0, 0);
            return;
        }

        int dx = 0;
        int dy = 0;

        // ---------- เลือกทิศทาง ----------
        switch (direction) {
            case 1:
                dx = -1;
                break; // ซ้าย
            case 2:
                dx = 1;
                break; // ขวา
            case 3:
                dy = -1;
                break; // บน
            case 4:
                dy = 1;
                break; // ล่าง
        }

        // ขยับ offset เพื่อ detect ข้างหน้า
        int ox = dx * 10;
        int oy = dy * 10;

        // The box is pushed 10 pixels toward the facing so collidesWith tests the area in front;
        // the offset is removed at the end, and x, y passed on are the shifted point.
        posX += ox;
        posY += oy;

        // ---------- ตรวจว่าจะใช้ action อะไร ----------
        int action = 0;
        int x = posX;
        int y = posY;

        // ถ้ามี item → interact item
        switch (selectedItem) {
            // Item 0 makes action 8 the default sent to overlapped objects.
            case 0:
                action = 8;
                break;
        }

        // ---------- ตรวจ effect ----------
        for (int i = 0; i < GameScreen.effects.count; i++) {
            GameObject obj = GameScreen.effects.entities[i];

            // Every overlapping effect also receives onCollision with the current action; action
            // keeps its last value for later objects in the loop.
            if (collidesWith(obj)) {
                switch (obj.type) {
                    case 12:
                        action = 18;
                        GameScreen.instance.handleEvent(obj, action, x, y);
                        break;

                    case 14: // carry object
                        //ถือของ
                        posX -= ox;
                        posY -= oy;

                        action = 20;
                        onCollision(obj, action, 0, 0);

                        posX += ox;
                        posY += oy;
                        break;

                    case 16:
                        // type 16 gets id 25 besides the general call below.
                        obj.onCollision(this, 25, 0, 0);
                        break;
                }

                obj.onCollision(this, action, x, y);
            }
        }

        // ---------- rollback position ----------
        posX -= ox;
        posY -= oy;
    }

    // ========================
// MAIN EVENT CALLBACK
// ========================
    public final void onCollision(GameObject obj, int id, int x, int y) {
        // x and y are tile coordinates for ids 1, 3 and 4, a pixel point for 12 and item data for
        // 6.
        switch (id) {

            // ========================
            case 1: { // WALL STOP
                // ========================
                int tile = GameScreen.instance.resolveTile(GameScreen.instance.getTile(x, y));

                // A hero riding a platform or walking to a target ignores wall stops.
                if (contact != null || hasTarget) {
                    return;
                }

                linkedEntity = null;

                // Column 3 packs two 4-bit insets: the low nibble trims a stop while facing left,
                // the high nibble extends one while facing right.
                short packedInsets = GameScreen.instance.tileProps[tile][3];

                int lowNibble = packedInsets & 0xF;
                int highNibble = (packedInsets >> 4) & 0xF;

                switch (direction) {
                    case 1: // LEFT
                        // Left edge goes to the tile's right boundary minus the inset: cellPixelWidth
                        // 16, x 3, offsetX -8, boundLeft 2, inset 0 gives posX 70, left edge 64,
                        // the first pixel of tile 4.
                        posX = x * GameScreen.cellPixelWidth;
                        posX += -offsetX - boundLeft;
                        posX += GameScreen.cellPixelWidth - lowNibble;
                        break;

                    case 2: // RIGHT
                        // Right edge goes on the last pixel before the tile: x 3, offsetX -8,
                        // boundRight 3 gives posX 42, right edge 47.
                        posX = x * GameScreen.cellPixelWidth - 1;
                        posX += offsetX + boundRight;
                        posX += highNibble;
                        break;

                    case 3: // UP
                        // Facing up puts the upper edge, 3 pixels above the feet, on the first row
                        // below the tile; facing down puts the feet on the last row above it.
                        posY = y * GameScreen.cellPixelHeight + GameScreen.cellPixelHeight;
                        posY += -boundTop;
                        break;

                    case 4: // DOWN
                        posY = y * GameScreen.cellPixelHeight - 1;
                        posY += boundBottom;
                        break;
                }

                // ---------- พื้น tile ----------
                if (!stopped) {
                    velocityX = 0;

                    // A vertical stop tries a sideways slide; dir picks the row on the hero's side
                    // of the wall, y+1 when moving up and y-1 when moving down.
                    if (direction == 3 || direction == 4) {
                        velocityX = 4096; // default RIGHT

                        // UP → dir = +1 | DOWN → dir = -1
                        int dir = (direction == 3) ? 1 : -1;

                        // check RIGHT base tile
                        int wallRightTile = GameScreen.instance.getTile(x + 1, y);
                        boolean wallRightFree = !GameScreen.instance.isBlocked(this, x + 1, y, wallRightTile);

                        int sideRightTile = GameScreen.instance.getTile(x + 1, y + dir);
                        boolean sideRightFree = !GameScreen.instance.isBlocked(this, x + 1, y + dir, sideRightTile);

                        // Right is tried first and wins whenever isBlocked passes both tiles
                        // beside the wall and beside the hero; left is tried only if right fails,
                        // else velocity stays 0.
                        if (wallRightFree && sideRightFree) {
                            velocityX = 4096; // สไลด์ขวา
                        } else {
                            velocityX = 0;
                        }

                        // ถ้าขวาไม่ได้ → check LEFT base tile
                        if (velocityX == 0) {
                            velocityX = -4096;

                            int wallLeftTile = GameScreen.instance.getTile(x - 1, y);
                            boolean wallLeftFree = !GameScreen.instance.isBlocked(this, x - 1, y, wallLeftTile);

                            int sideLeftTile = GameScreen.instance.getTile(x - 1, y + dir);
                            boolean sideLeftFree = !GameScreen.instance.isBlocked(this, x - 1, y + dir, sideLeftTile);

                            if (wallLeftFree && sideLeftFree) {
                                velocityX = -4096; // สไลด์ซ้าย
                            } else {
                                velocityX = 0;
                            }
                        }

                        velocityY = 0;
                    }
                } else {
                    // A stop requested by case 3 never slides.
                    velocityX = 0;
                    velocityY = 0;
                }

                // Fixed point is rebuilt from the corrected pixels so the correction survives the
                // next move.
                fixedX = posX << 10;
                fixedY = posY << 10;
                break;
            }

            // ========================
            case 12: // SNAP TO TARGET
                // ========================
                posX = x;
                posY = y;

                fixedX = x << 10;
                fixedY = y << 10;

                attached = false;
                blocked = false;
                hasTarget = false;
                break;

            // ========================
            case 20: // PICK OBJECT
                // ========================
                Sprite.playSound(3, false);
                // Carrying switches render to the vase sprite and makes the next action key drop
                // it.
                carrying = true;

                GameScreen.instance.handleEvent(this, 40, posX, posY + 1);
                break;

            // ========================
            case 21: { // DROP OBJECT
                // ========================
                Sprite.playSound(3, false);

                carrying = false;

                GameScreen.instance.handleEvent(this, 40, posX, posY + 1);

                // Five pieces spawn at the feet, each starting one box height up with fixedHeight
                // holding that offset in fixed point, e.g. boxHeight 20 gives baseY -20 and
                // fixedHeight -20480.
                for (int i = 0; i < 5; i++) {
                    GameObject bit = new Enemy(GameScreen.vaseBitsFrames, layer + 1, posX, posY + 1, 20);
                    bit.baseY = -boxHeight;
                    bit.fixedHeight = bit.baseY << 10;
                }
                break;
            }

            // ========================
            case 6: { // ITEM PICKUP
                // ========================
                Sprite.playSound(2, false);

                // Event 23 with the source's tile is raised for every source except type 12.
                if (obj.type != 12) {
                    GameScreen.instance.handleEvent(obj, 23,
                            obj.posX >> GameScreen.tileShift,
                            obj.posY >> GameScreen.tileShift);
                }

                Sprite[] sp = null;

                switch (x) {
                    case 3: // KEY
                        // y is the key index and must be 0 to 3 to fit keyCounts.
                        keyCounts[y]++;
                        sp = GameScreen.keyIcons;
                        break;

                    case 24: // SNACK
                        // Records the snack's state, shows the hint only for the first snack, adds
                        // 500 to score and unregisters the snack.
                        deliveredIds.addElement(new Integer(obj.state));

                        if (!hintShown) {
                            hintShown = true;
                            GameScreen.instance.handleEvent(this, 2, 43, 0);
                        }

                        score += 500;
                        obj.unregister();
                        sp = GameScreen.snackSprites;
                        break;

                    case 7: { // MATCH
                        Integer item = new Integer(0);

                        // Item 0 is added once; a repeat pickup still shows the icon but changes
                        // nothing else.
                        if (!collectedItems.contains(item)) {
                            GameScreen.instance.handleEvent(this, 2, 3, 0);
                            collectedItems.addElement(item);

                            // The new item becomes selected at the end of the list.
                            selectedItem = 0;
                            selectedIndex = collectedItems.size() - 1;
                        }

                        sp = GameScreen.matchSprites;
                        break;
                    }
                }

                // A non-animated icon object appears above the hero showing the source's frame, or
                // frame y for type-12 sources.
                Enemy e = new Enemy(sp, layer + 1, posX, posY + 1, 21);
                e.baseY = -boxHeight;
                e.fixedHeight = e.baseY << 10;

                e.frameIndex = obj.frameIndex;
                e.animated = false;

                if (obj.type == 12) {
                    e.frameIndex = y;
                }
                break;
            }

            // ========================
            case 4:
            case 3: { // COLLIDE OBJ
                // ========================

                if (id == 4) {
                    // id 4 releases only the currently linked object, stopping against it first.
                    if (obj == linkedEntity) {
                        onCollision(this, 1, x, y);
                        linkedEntity = null;
                    }
                    break;
                }

                // stopped is set before the wall stop so it zeroes velocity rather than sliding,
                // and the link is set after because the wall stop clears linkedEntity.
                stopped = true;
                onCollision(this, 1, x, y);
                linkedEntity = obj;
                break;
            }
        }
    }

    // ========================
// UNREGISTER
// ========================
    public final void unregister() {
        // Removal is queued on the shared game state rather than done at once.
        HighScoreCanvas.gameState.queueRemove(this);
    }

    // ========================
// SET ANIMATION
// ========================
    public final void setAnimation(int dir) {
        // Maps the direction through the variant row, e.g. character 1 with dir 3 gives id 11,
        // sequence {0,1,2,1}; restarting only on a change lets update call this every frame
        // without resetting the cycle.
        byte id = directionFrames[character][dir];

        if (animationId != id) {
            animationId = id;
            frameIndex = 0;
            timer = HighScoreCanvas.lastFrameTime;
            frameDelay = frameDelays[animationId];
        }
    }

    // ========================
// RENDER
// ========================
    public final void render(Graphics g, int startX, int startY) {
        // ---------- SHADOW ----------
        GameScreen.shadowSprites[0].draw(g, posX + offsetX + startX + (boxWidth >> 1) - (GameScreen.shadowSprites[0].width >> 1), posY + drawY + startY + boxHeight - (GameScreen.shadowSprites[0].height >> 1) - 2);

        // Sprite index is the sequence value plus skinOffset; negative sequence values draw
        // nothing.
        if (carrying == false) {
            // ---------- SPRITE ----------
            int ix = 0;

            if (character == 0) {
                ix = 0;
            }
            if (animationSequences[animationId][frameIndex] >= 0) {
                sprites[animationSequences[animationId][frameIndex] + skinOffset].draw(g, posX + offsetX + startX + ix, posY + startY + baseY + drawY);
            }
        } else {
            // carried vase, with walking feet while moving
            int motionOffset = 0;

            // The carried vase is centred on posX; while moving the alternating feet frame is
            // drawn and the vase rises 4 pixels.
            int w = GameScreen.vaseFrames[1].width >> 1;
            int vaseLift = GameScreen.vaseFrames[1].height;

            if (this.velocityX != 0 || this.velocityY != 0) {
                int feetW = GameScreen.vaseFeetFrames[0].width >> 1;

                GameScreen.vaseFeetFrames[moveCounter & 0x1].draw(g, posX - feetW + startX, posY + startY + baseY - 5);

                vaseLift += 4;
            }

            GameScreen.vaseFrames[1].draw(g, posX - w + startX, posY + startY + baseY - vaseLift);
        }

        // On tiles 20 and 21 the hero's tile and its neighbours are drawn after the sprite, so
        // they paint over it.
        if (GameScreen.instance.getTile(cellX, cellY) == 21 || GameScreen.instance.getTile(cellX, cellY) == 20) {
            int current = GameScreen.instance.getTile(cellX, cellY);
            GameScreen.tiles[current].draw(g, (cellX << GameScreen.tileShift) + startX, (cellY << GameScreen.tileShift) + startY);

            int left = GameScreen.instance.getTile(cellX - 1, cellY);
            GameScreen.tiles[left].draw(g, (cellX - 1 << GameScreen.tileShift) + startX, (cellY << GameScreen.tileShift) + startY);

            int right = (cellX + 1 << GameScreen.tileShift) + startX;

            // posX and posY shift temporarily so drawShadows runs from points half a tile left and
            // right on the tile's top row; posX changes by -half + full - half, netting 0, and
            // posY is restored.
            posX -= GameScreen.cellPixelWidth >> 1;
            int oldY = posY;
            posY = (cellY << GameScreen.tileShift) + 1;

            GameScreen.instance.drawShadows(g, this, startX, startY);

            int tileRight = GameScreen.instance.getTile(cellX + 1, cellY);
            GameScreen.tiles[tileRight].draw(g, right, (cellY << GameScreen.tileShift) + startY);

            posX += GameScreen.cellPixelWidth;
            GameScreen.instance.drawShadows(g, this, startX, startY);

            posX -= GameScreen.cellPixelWidth >> 1;
            posY = oldY;
        }

        int index = GameScreen.instance.getTile(cellX, cellY - 1);

        // When the tile above is 21, that row's three tiles are also redrawn over the sprite.
        if (index == 21) {
            GameScreen.tiles[21].draw(g, (cellX << GameScreen.tileShift) + startX, (cellY - 1 << GameScreen.tileShift) + startY);

            index = GameScreen.instance.getTile(cellX - 1, cellY - 1);
            GameScreen.tiles[index].draw(g, (cellX - 1 << GameScreen.tileShift) + startX, (cellY - 1 << GameScreen.tileShift) + startY);

            index = GameScreen.instance.getTile(cellX + 1, cellY - 1);
            GameScreen.tiles[index].draw(g, (cellX + 1 << GameScreen.tileShift) + startX, (cellY - 1 << GameScreen.tileShift) + startY);
        }

        GameScreen.instance.drawShadows(g, this, startX, startY);
    }

}
