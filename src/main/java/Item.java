/*
 * Drives the level's non-player objects: pickups, switches, blocks, path walkers, chasing enemies
 * and short-lived effects, all picked by the integer type passed to the constructor. The
 * constructor sets each type's hit box, animation and starting motion and adds some types to the
 * shared GameState lists. onEvent reacts to numbered events sent by other sprites, and move runs
 * once per tick: first the per-type logic, then the shared route-following for types 4 and 13,
 * then 10-bit fixed-point velocity and the animation step. Positions are kept as worldX/worldY and
 * fixedAltitude scaled by 1024, and the integer x, y and altitude are derived from them, so writes
 * must go to the fixed-point fields. paint draws shadows, the current frame and marker icons from
 * the same per-type state.
 */
import javax.microedition.lcdui.Graphics;

public class Item extends Sprite {
    /**
     * Shared by every type-5 item: the number of them hit in the right order so far. A wrong hit
     * resets it to 0.
     */
    public static int killCount;
    /**
     * When killCount reaches this value, event 17 is fired once.
     */
    public static int totalTargets;
    /**
     * Index into frameOffsets, frameSequences and frameDurations, so it must stay below 18.
     */
    public int animIndex;
    /**
     * Meaning depends on type: the path index or movement mode for types 4, 10 and 13 (-1, -2, -3
     * being modes), the start x for type 2, a hit flag for type 5, a counter for types 17 and 21,
     * and a reward value for type 12.
     */
    public int targetY;
    /**
     * Paired with targetY: the start y for type 2, the required killCount for type 5, a tick
     * counter for type 11, a goal for type 17, a lifetime for type 21, and a one-shot flag for
     * type 10.
     */
    public int targetLimit;
    public int phase;
    public int timer;
    public int stage;
    public int homeX;
    public int homeY;
    public int routeX;
    public int routeY;
    public int lastDirection;
    public int turnStateX;
    public int turnStateY;
    public int frameIndex;
    public int facingX;
    public int facingY;
    public int lastTileX;
    public int lastTileY;
    public boolean animated;
    public boolean turnedX;
    public boolean turnedY;
    public int frameBase;
    /**
     * Each byte packs a horizontal pixel shift in its high nibble and a vertical one in its low
     * nibble. paint decodes it as (off >> 4) & 0xF and off & 0xF, so 2 gives x 0 and y 2, a small
     * bob.
     */
    public static final byte[][] frameOffsets = {
        {0, 0, 1, 2, 2, 1},
        {0, 0},
        {0, 0, 1, 2, 2, 1},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0},
        {0, 0, 0},
        {0, 0, 1, 2, 2, 1},
        {0, 0, 1, 2, 2, 1},
        {0, 0, 1, 2, 2, 1},
        {0, 0, 1, 2, 2, 1},
        {0},
        {0},
        {0},
        {0},
        {0, 0}
    };
    /**
     * Frame numbers into frames for each animation index. Every row is the same length as the
     * matching frameOffsets row, because both are read with the same frameIndex.
     */
    public static final byte[][] frameSequences = {
        {0, 0, 0, 0, 0, 0},
        {0, 1},
        {2, 2, 2, 2, 2, 2},
        {9, 10, 9, 11},
        {3, 4, 5, 4},
        {6, 7, 6, 8},
        {0, 1, 0, 2},
        {0, 1, 2},
        {0, 1, 2},
        {0, 0, 0, 0, 0, 0},
        {1, 1, 1, 1, 1, 1},
        {2, 2, 2, 2, 2, 2},
        {3, 3, 3, 3, 3, 3},
        {4},
        {5},
        {6},
        {7},
        {0, 1}
    };
    /**
     * Minimum elapsed frameTime, per animation index, before move advances to the next frame.
     */
    public static final short[] frameDurations = {
        200, 150, 200, 150, 150, 150, 150, 150, 150, 200, 200, 200, 200, 200, 200, 200, 200, 200
    };

    public Item(FlipImage[] frames, int layer, int x, int y, int type) {
        super(frames, layer);
        this.type = type;
        this.x = x;
        this.y = y;
        worldX = x << 10;
        worldY = y << 10;
        // Anchors the image at bottom centre: drawing at x + offsetX, y + offsetY puts the
        // top-left corner at (x - width/2, y - height).
        offsetY = -height;
        offsetX = -(width >> 1);
        baseY = -boxHeight;

        animated = true;

        switch(type) {
        case 2:
            // Type 2 keeps its start position here; move stops it once it gets back within phase
            // pixels of this point.
            targetY = x;
            targetLimit = y;
            animated = false;
            depth = 2147483646;
            break;
        default:
            break;
        case 4:
            direction = 2;
            // 1024 is one pixel per move in the 10-bit fixed-point scale, so this walker starts
            // drifting right at 1 px per tick.
            dx = 1024;
            setAnimation(0);
            phase = 1;
            altitude = -8;
            fixedAltitude = altitude << 10;
            GameState.solidSprites.add(this);
            break;
        case 5:
            boxTopOffset = -1;
            boxBottomOffset = 5;
            break;
        case 6:
            setAnimation(1);
            break;
        case 8:
            boxBottomOffset = 7;
            boxTopOffset = -8;
            break;
        case 10:
            boxRightOffset = 1;
            boxLeftOffset = 1;
            boxTopOffset = 1;
            boxBottomOffset = 6;
            // Type 10 starts inactive and is anchored at its left edge rather than its centre, so
            // its tile alignment checks in move work on x directly.
            active = false;
            offsetX = 0;
            boxHeight = GameState.tileWidth;
            baseY = -boxHeight;
            break;
        case 11:
            boxLeftOffset = 5;
            boxRightOffset = 4;
            boxTopOffset = 1;
            boxBottomOffset = 5;
            break;
        case 12:
            boxTopOffset = 3;
            baseY -= 6;
            break;
        case 13:
            direction = 2;
            boxLeftOffset = 2;
            boxRightOffset = 2;
            boxTopOffset = 1;
            boxBottomOffset = 1;
            // Step added to the path node index each time a route point is reached.
            phase = 1;
            GameState.solidSprites.add(this);
            break;
        case 16:
            boxTopOffset = 0;
            boxBottomOffset = 4;
            break;
        case 18:
            setAnimation(7);
            break;
        case 19:
            setAnimation(8);
            break;
        case 20:
            animated = false;
            // Java's % keeps the sign, so each axis gets -1, 0 or +1 pixel per tick. The vertical
            // launch speed is -1 to -3 pixels per tick, i.e. upward.
            dx = (random.nextInt() % 2) << 10;
            dy = (random.nextInt() % 2) << 10;
            verticalSpeed = -(Math.abs(random.nextInt() % (2 + 1)) + 1) << 10;
            break;
        case 21:
            animIndex = 0;
            animated = false;
            targetY = 0;
            targetLimit = 10;
            // Rises 1.5 px per tick; move removes it after targetLimit (10) ticks.
            verticalSpeed = -1536;
            break;
        case 22:
            // Hit points, reduced in move each time the item is caught on tile 26 while grounded.
            stage = 5;
            if (HighscoreGameCanvas.devBuild) {
                stage = 1;
            }
            altitude = -5;
            fixedAltitude = altitude << 10;
            break;
        case 23:
            setAnimation(17);
            break;
        }

        homeX = x;
        homeY = y;
    }

    public int getBonus() {
        return 0;
    }

    /**
     * Dispatches on this item's type first and then on the event code, so an event only has an
     * effect for the types listed with it. Unknown pairs are ignored.
     */
    public void onEvent(Sprite source, int event, int value, int extra) {
        switch (type) {
        case 4:
        case 13:
            switch(event) {
            case 10:
                stage = 0;
                return;
            case 16:
                // value becomes the route mode or path index read by move: -1 bounces along a row,
                // -2 follows the player, -3 freezes, and 0 or above follows a path.
                targetY = value;
                return;
            case 38:
                targetY = -3;
                return;
            case 39:
                targetY = -2;
                return;
            default:
                return;
            }
        case 5:
            switch(event) {
            case 8:
                // targetY 0 means this target has not yet been hit, so a second hit on the same
                // target is ignored.
                if (targetY == 0) {
                    // The hit counts only when this target's slot equals the running killCount; -1
                    // accepts any order. For example, slot 2 with killCount 2 is accepted and
                    // killCount becomes 3, while slot 2 with killCount 1 resets the whole puzzle.
                    if (targetLimit != killCount && targetLimit != -1) {
                        GameState.instance.triggerEvent(this, 2, 1, 0);
                        killCount = 0;

                        // Re-arms every target. The cast assumes every sprite in lights is
                        // an Item.
                        for(int i = 0; i < GameState.lights.count; ++i) {
                            ((Item)GameState.lights.sprites[i]).targetY = 0;
                        }

                        for(int i = 0; i < GameState.sprites.count; ++i) {
                            Sprite sprite = GameState.sprites.sprites[i];
                            // Type 6 items are the markers spawned by correct hits, so a reset
                            // clears all of them.
                            if (sprite.type == 6) {
                                sprite.removeFromWorld();
                            }
                        }
                    } else {
                        GameState.instance.triggerEvent(this, 8, 0, 0);
                        ++killCount;
                        if (killCount == totalTargets) {
                            GameState.instance.triggerEvent(this, 17, 0, 0);
                        }

                        targetY = 1;
                        // Spawned one pixel lower than the target, which places it just in front
                        // of the target in y.
                        Item spawned = new Item(GameState.itemFrames, 10, x, y + 1, 6);
                        spawned.altitude = -11;
                        spawned.fixedAltitude = spawned.altitude << 10;
                    }
                }
                break;
            default:
                break;
            }

            return;
        case 8: {
            int tileCol = x >> GameState.tileShift;
            int tileRow = y + 2 >> GameState.tileShift;
            int tile = GameState.instance.getTile(tileCol, tileRow);
            switch(event) {
            case 9:
                if (active) {
                    active = false;
                    // Event 9 and event 37 are inverses: 9 deactivates the block, grows its box
                    // bottom by 4 and clears tile 1 to 0 under it; 37 undoes this.
                    boxBottomOffset += 4;
                    if (tile == 1) {
                        GameState.instance.setTile(0, tileCol, tileRow);
                    }
                }

                return;
            case 37:
                boolean clear = true;
                // The box is shrunk by 3 only for the overlap test and restored right after. The
                // block only reactivates when no player stands in it, so nobody gets trapped
                // inside.
                boxBottomOffset -= 3;

                for(int i = 0; i < GameState.instance.players.length; ++i) {
                    if (collidesWith(GameState.instance.players[i])) {
                        clear = false;
                    }
                }

                boxBottomOffset += 3;
                if (clear && !active) {
                    active = true;
                    boxBottomOffset -= 4;
                    if (tile == 0) {
                        GameState.instance.setTile(1, tileCol, tileRow);
                    }
                }

                return;
            default:
                return;
            }
        }
        case 10:
            switch(event) {
            case 14:
                // A push is only taken while the block is still, and the step is cancelled unless
                // the neighbouring tile in that direction is tile 24.
                if (value != 0 && dx == 0 && dy == 0) {
                    direction = value;
                    int nextX = tileX;
                    int nextY = tileY;
                    switch(direction) {
                    case 1:
                        nextX--;
                        break;
                    case 2:
                        nextX++;
                        break;
                    case 3:
                        nextY--;
                        break;
                    case 4:
                        nextY++;
                        break;
                    default:
                        break;
                    }

                    if (GameState.instance.getTile(nextX, nextY) != 24) {
                        direction = 0;
                    }
                }

                return;
            case 16:
                targetY = value;
                if (targetY != -1) {
                    // stage holds the last nonzero direction that move used, so resuming a path
                    // continues the previous motion.
                    direction = stage;
                }

                return;
            default:
                return;
            }
        case 11:
            switch(event) {
            case 13:
                // Restarts the counter that move uses to reset the shown frame to 0 after three
                // ticks.
                targetLimit = 0;
                switch(value) {
                case 1:
                    frame = 1;
                    break;
                case 2:
                    frame = 2;
                    break;
                case 3:
                    frame = 3;
                    break;
                case 4:
                    frame = 4;
                    break;
                default:
                    break;
                }

                return;
            default:
                return;
            }
        case 12:
            switch(event) {
            case 18:
                frame = 1;
                // Pays out only for targetY 1 to 3 and then zeroes it, so repeated event 18 gives
                // nothing more.
                if (targetY > 0 && targetY < 4) {
                    GameState.instance.activePlayer.onEvent(this, 6, 3, targetY - 1);
                    targetY = 0;
                }
                break;
            default:
                return;
            }
            break;
        case 14:
            switch(event) {
            case 20:
                GameState.instance.triggerEvent(this, 23, x >> GameState.tileShift, y >> GameState.tileShift);
                removeFromWorld();
                break;
            default:
                return;
            }
            break;
        case 16:
            switch(event) {
            case 25:
                // Setting stage to 1 also hides the marker that paint draws over type 16.
                stage = 1;
                GameState.instance.triggerEvent(this, 2, targetY, frame);
                break;
            default:
                return;
            }
            break;
        case 17:
            switch(event) {
            case 13:
                if (targetY == 1) {
                    removeFromWorld();
                }
                break;
            case 32:
                // Fires event 33 when the counter lands exactly on targetLimit and event 34 when
                // it drops below after having been there. For example, with limit 3 and counter 3,
                // value -1 gives 2 and event 34. Overshooting past the limit fires neither.
                boolean wasComplete = false;
                if (targetY == targetLimit) {
                    wasComplete = true;
                }

                targetY += value;
                if (targetY == targetLimit) {
                    GameState.instance.triggerEvent(this, 33, 0, 0);
                } else if (wasComplete && targetY < targetLimit) {
                    GameState.instance.triggerEvent(this, 34, 0, 0);
                }
                break;
            default:
                return;
            }
            break;
        case 18:
            switch (event) {
            case 13:
                removeFromWorld();
            default:
                return;
            }
        default:
            break;
        }

    }

    /**
     * Called once per tick. nx and ny are the whole-pixel position after this tick's velocity, for
     * per-type checks made before the velocity is applied.
     */
    public void move(int keys) {

        int nx = worldX + dx >> 10;
        int ny = worldY + dy >> 10;

        switch (type) {

        case 2: {
            // Stops each axis once the next position reaches the start point offset by phase. With
            // phase 0, the item halts as soon as it gets back to where it spawned.
            if   (dx > 0) {
                if (nx >= targetY + phase) { dx = 0; }
            } else if (dx < 0) {
                if (nx <= targetY - phase) { dx = 0; }
            } else if (dy > 0) {
                if (ny >= targetLimit + phase) { dy = 0; }
            } else if (dy < 0) {
                if (ny <= targetLimit - phase) { dy = 0; }
            }

            // Remove touched active items of type 4 or 13
            for (int i = 0; i < GameState.activeItems.count; i++) {
                Sprite o = GameState.activeItems.sprites[i];
                if (!collidesWith(o)) continue;

                switch (o.type) {
                    case 4:
                    case 13:
                        o.removeFromWorld();
                        break;
                }
            }

            // Once fully stopped, it reports the tile at its horizontal centre and mid-height,
            // then removes itself.
            if (dx == 0 && dy == 0) {
                GameState.instance.triggerEvent(
                    this, 4,
                    x >> GameState.tileShift,
                    (y - (baseY >> 1) - (height >> 1)) >> GameState.tileShift
                );
                removeFromWorld();
            }
            break;
        }

        case 3: {
            Player2 p = GameState.instance.activePlayer;
            if (!collidesWith(p)) break;

            // Collecting is done on contact: the player gets event 6 with this item's type and
            // targetY, and the item disappears.
            p.onEvent(this, 6, type, targetY);
            removeFromWorld();
            break;
        }

        case 4:
            break;

        case 13: {

            // Frozen: the return skips movement, animation and the last-tile record for this tick.
            if (targetY == -3) return;

            tileX = nx >> GameState.tileShift;
            tileY = ny >> GameState.tileShift;

            Player2 p = GameState.instance.activePlayer;
            int dist = Math.abs(x - p.x) + Math.abs(y - p.y);

            // Alert state on Manhattan distance: 0 idle, 1 noticed below 45, 2 attacking below 35,
            // and back to 0 beyond 47 or while the player is stunned. The gap between 45 and 47
            // keeps it from flickering; at 46 with stage 1 the stage is kept.
            if (!p.stunned && stage == 0 && dist < 45) {
                stage = 1;
            } else if (p.stunned) {
                stage = 0;
            } else if (stage == 1 && dist < 35) {
                stage = 2;
            } else if (dist > 47) {
                stage = 0;
            }

            // Only stage 2 goes on to move this tick; stages 0 and 1 return, so the item stays put
            // and does not animate.
            if (stage != 2) {
                return;
            }

            int attackX = tileX;

            if (dx < 0) {
                // attackX is the column of a point shifted from x by the whole-pixel part of dx,
                // or tileX when not moving horizontally.
                attackX = (x + (dx >> 10)) >> GameState.tileShift;
            } else if (dx > 0) {
                attackX = (x + (dx >> 10)) >> GameState.tileShift;
            }

            GameState.instance.triggerTile(this, attackX, tileY, 4);
            GameState.instance.triggerTile(this, tileX, tileY, 10);

            // Tile event 9 goes to the previous tile only on the tick the item leaves it.
            if (lastTileX != tileX || lastTileY != tileY) {
                GameState.instance.triggerTile(this, lastTileX, lastTileY, 9);
            }
            break;
        }

        case 7: {
            Player2 pl = GameState.instance.activePlayer;
            if (!collidesWith(pl)) break;

            pl.onEvent(this, 6, type, 0);
            removeFromWorld();
            break;
        }

        case 9:
            active = false;
            removeFromWorld();
            return;

        case 10:
                tileX = x >> GameState.tileShift;
                tileY = (y - 1) >> GameState.tileShift;

                // Uses targetLimit as a one-shot flag so the item leaves
                // HighscoreGameCanvas.spriteList on its first tick only.
                if (targetLimit == 0) {
                    targetLimit = 1;
                    HighscoreGameCanvas.spriteList.remove(this);
                }

                if (targetY != -1) {
                    // Route decisions happen only when exactly tile-aligned, so turns always land
                    // on tile boundaries. timer is the index of the node being reached; on arrival
                    // it advances, and the next node picks the direction, horizontal first.
                    if (x % GameState.tileWidth == 0 && y % GameState.tileHeight == 0) {
                        short[] node = GameState.instance.getPathNode(targetY, timer);
                        if (tileX == node[0] && tileY == node[1]) {
                            ++timer;
                            node = GameState.instance.getPathNode(targetY, timer);
                            if (node[0] > tileX) {
                                direction = 2;
                            } else if (node[0] < tileX) {
                                direction = 1;
                            } else if (node[1] < tileY) {
                                direction = 3;
                            } else if (node[1] > tileY) {
                                direction = 4;
                            }
                        }
                    }
                } else if (dx != 0 || dy != 0) {
                    // With no path, a moving block coasts to the next tile boundary and stops
                    // there.
                    if (x % GameState.tileWidth == 0 && y % GameState.tileHeight == 0) {
                        direction = 0;
                        dx = 0;
                        dy = 0;
                    }
                }

                // apply movement based on direction
                switch (direction) {
                    case 1:
                        dx = -1024;
                        dy = 0;
                        break;
                    case 2:
                        dx = 1024;
                        dy = 0;
                        break;
                    case 3:
                        dy = -1024;
                        dx = 0;
                        break;
                    case 4:
                        dy = 1024;
                        dx = 0;
                        break;
                }

                // Remembers the last real direction for onEvent 16 to restore.
                if (direction != 0) {
                    stage = direction;
                }
                break;

        case 11:
            targetLimit++;
            // Only the exact value 3 resets the frame, so the frame set by event 13 shows for
            // three ticks.
            if (targetLimit == 3) {
                frame = 0;
            }
            break;

        case 17:
        case 18: {
            if (stage != -1) {
                Sprite target = GameState.instance.findSpriteById(stage);
                // stage holds a sprite id; the link is dropped once that sprite is gone or no
                // longer overlaps.
                if (target == null || !collidesWith(target)) {
                    stage = -1; // lose target
                }
            }
            break;
        }

        case 20:
            // Gravity of one pixel per tick per tick. The removal test sees the altitude from
            // before this tick's update.
            verticalSpeed += 1024;
            if (fixedAltitude >= 0) {
                removeFromWorld();
            }
            break;

        case 21:
            targetY++;
            if (targetY >= targetLimit) {
                removeFromWorld();
            }
            break;

        case 22: {
            // Determine current tile and neighbouring tiles
            int tx = x >> GameState.tileShift;
            int ty = y >> GameState.tileShift;
            int margin = 1;
            // x + offsetX is the left edge and x - offsetX the right edge; the t* columns sit one
            // pixel beyond each edge.
            int tLeft  = (x + offsetX - margin) >> GameState.tileShift;
            int tRight = (x - offsetX + margin) >> GameState.tileShift;
            int rLeft  = (x + offsetX) >> GameState.tileShift;
            int rRight = (x - offsetX) >> GameState.tileShift;

            int nextX = (worldX + dx) >> 10;
            int nextY = (worldY + dy) >> 10;
            int nextTileX = nextX >> GameState.tileShift;
            int nextTileY = nextY >> GameState.tileShift;

            // check the tile we are about to enter
            int nextTile = GameState.instance.getTile(nextTileX, nextTileY);
            boolean blocked = GameState.instance.isBlocked(this, nextTileX, nextTileY, nextTile);

            int sdx = dx;
            int sdy = dy;

            // probe each direction with a one-pixel step
            dx = 0; dy = -margin;
            boolean canSlideUp = (!GameState.instance.isBlocked(this, nextTileX, (y - margin) >> GameState.tileShift, GameState.instance.getTile(nextTileX, (y - margin) >> GameState.tileShift)));

            dy = margin;
            boolean canSlideDown = (!GameState.instance.isBlocked(this, nextTileX, (y + margin) >> GameState.tileShift, GameState.instance.getTile(nextTileX, (y + margin) >> GameState.tileShift)));

            dy = 0;
            dx = margin;
            boolean canSlideRight = (!GameState.instance.isBlocked(this, tRight, ty, GameState.instance.getTile(tRight, ty)));

            dx = -margin;
            boolean canSlideLeft = (!GameState.instance.isBlocked(this, tLeft, ty, GameState.instance.getTile(tLeft, ty)));

            dx = sdx; dy = sdy;

            if (blocked && phase == 0) {
                // With only one axis moving, this is the speed. Above 1.5 px per tick it bounces
                // back airborne: for example, dx 2048 becomes -2048 with animation 13. Slower hits
                // just stop.
                if (Math.abs(dx + dy) > 1536) {
                    phase = 1;
                    verticalSpeed = -3072;
                    dx = -dx;
                    dy = -dy;

                    if (dx > 0) {
                        setAnimation(14);
                    } else if (dx < 0) {
                        setAnimation(13);
                    } else if (dy > 0) {
                        setAnimation(15);
                    } else if (dy < 0) {
                        setAnimation(16);
                    }
                    direction = 0;
                } else {
                    dy = dx = 0;
                    direction = 0;
                }
            } else if (phase == 0) {
                int chaseDir = 0;
                boolean stationary = (dx == 0 && dy == 0);

                Sprite player = GameState.instance.activePlayer;

                boolean lineOfSight = true;

                /* Check left / right */
                if (player.tileX < tx && player.tileY == ty && canSlideLeft) {
                    for (int i = tx; i > player.tileX; i--) {
                        if (!canPass(GameState.instance.getTile(i, ty))) {
                            lineOfSight = false;
                            break;
                        }
                    }

                    if (lineOfSight) {
                        chaseDir = 1;
                    }
                }
                else if (player.tileX > tx && player.tileY == ty && canSlideRight) {
                    for (int i = tx; i < player.tileX; i++) {
                        if (!canPass(GameState.instance.getTile(i, ty))) {
                            lineOfSight = false;
                            break;
                        }
                    }

                    if (lineOfSight) {
                        chaseDir = 2;
                    }
                }
                /* Check by up & down */
                else if (player.tileY > ty && player.tileX == tx && canSlideDown) {
                    for (int i = ty; i < player.tileY; i++) {
                        if (!canPass(GameState.instance.getTile(tx, i))) {
                            lineOfSight = false;
                            break;
                        }
                    }

                    if (lineOfSight) {
                        chaseDir = 4;
                    }
                }
                else if (player.tileY < ty && player.tileX == tx && canSlideUp) {
                    for (int i = ty; i > player.tileY; i--) {
                        if (!canPass(GameState.instance.getTile(tx, i))) {
                            lineOfSight = false;
                            break;
                        }
                    }

                    if (lineOfSight) {
                        chaseDir = 3;
                    }
                }

                // only change to a new direction once stopped
                if (chaseDir != 0 && chaseDir != direction) {
                    if (dx == 0 && dy == 0) {
                        direction = chaseDir;
                    }
                } else {
                    direction = chaseDir;
                }
            } else if (phase == 1 && timer == 0) {
                // airborne after bouncing off a wall
                verticalSpeed += 512;
                direction = 0;

                // Landing sets a 40-tick stun and spawns a type 23 effect sharing that timer. The
                // effect removes itself when its own countdown reaches 0.
                if (fixedAltitude >= 0) {
                    altitude = 0;
                    fixedAltitude = 0;
                    timer = 40;
                    verticalSpeed = 0;

                    Item mark = new Item(GameState.effectFrames, 0, x, y, 23);
                    mark.timer = timer;
                    mark.altitude = -height + 5;
                    mark.fixedAltitude = mark.altitude << 10;
                }
            }

            if (timer != 0) {
                // Caught grounded on tile 26 during the stun, it loses one stage. Zeroing timer
                // makes the decrement below go to -1, so it recovers at once. When no stage is
                // left it is removed and event 47 fires.
                if (altitude >= 0 && GameState.instance.getTile(tx, ty) == 26) {
                    --stage;
                    GameState.instance.triggerEvent(this, 40, x, y + 1);
                    timer = 0;
                    if (stage <= 0) {
                        removeFromWorld();
                        GameState.instance.triggerEvent(this, 47, x, y);
                    }
                }

                --timer;
                if (timer <= 0) {
                    // Recovery lifts it back to the hover altitude of -5 and re-enables chasing.
                    altitude = -5;
                    fixedAltitude = altitude << 10;
                    phase = 0;
                    timer = 0;
                    setAnimation(12);
                }
            }

            switch (direction) {
                case 0:
                    // Direction 0 brakes by a quarter pixel per tick toward zero on both axes.
                    if (dx > 0) {
                        dx -= 256;
                    } else if (dx < 0) {
                        dx += 256;
                    }

                    if (dy < 0) {
                        dy += 256;
                    } else if (dy > 0) {
                        dy -= 256;
                    }
                    break;
                case 1:
                    if (phase == 0) {
                        // Accelerates half a pixel per tick up to 5 px per tick, so from rest it
                        // needs 10 ticks to reach full speed. While airborne (phase 1) the bounce
                        // velocity is kept unchanged.
                        dx -= 512;
                        dx = Math.max(dx, -5120);
                        dy = 0;
                        setAnimation(10);
                    }
                    break;
                case 2:
                    if (phase == 0) {
                        dx += 512;
                        dx = Math.min(dx, 5120);
                        dy = 0;
                        setAnimation(9);
                    }
                    break;
                case 3:
                    if (phase == 0) {
                        dy -= 512;
                        dy = Math.max(dy, -5120);
                        dx = 0;
                        setAnimation(11);
                    }
                    break;
                case 4:
                    if (phase == 0) {
                        dy += 512;
                        dy = Math.min(dy, 5120);
                        dx = 0;
                        setAnimation(12);
                    }
                    break;
            }
        }
            break;

        case 23:
            timer--;
            if (timer == 0) {
                removeFromWorld();
            }
            break;

        default:
            break;
        }

        ////////////////////////////////////////////////////////////
        // Route-following movement shared by types 4 and 13
        ////////////////////////////////////////////////////////////
        if (type == 4 || type == 13) {

            // Repeated here because type 4 does not pass through the type 13 check above.
            if (targetY == -3) return;
            tileX = nx >> GameState.tileShift;
            tileY = ny >> GameState.tileShift;

            final int speed = (type == 4) ? 1024 : 1024;

            // Follow path
            if (targetY > -1) {
                // A new route point is fetched on arriving at the current one, or when none has
                // been set yet (0,0). routeX and routeY are compared with pixel x and y.
                if ((x == routeX && y == routeY) || (routeX == 0 && routeY == 0)) {
                    // With stage 1, reaching the last node index of the path removes the item.
                    if (stage == 1 &&
                        timer == GameState.instance.pathLengths[targetY] - 1) {
                        removeFromWorld();
                    }

                    timer += phase;
                    short[] node =
                        GameState.instance.getPathNode(targetY, timer);

                    routeX = node[0];
                    routeY = node[1];
                }
            }
            // Follow player
            else if (targetY == -2) {
                routeX = GameState.instance.activePlayer.x;
                routeY = GameState.instance.activePlayer.y;
            }

            // Reverse horizontally when blocked
            if (targetY == -1) {
                // Bounce mode keeps the current direction and only swaps left and right when the
                // current tile blocks it.
                int st = GameState.instance.getTile(tileX, tileY);
                boolean blocked = GameState.instance.isBlocked(
                    this, tileX, tileY, st
                );

                if (targetY == -1 && blocked) {
                    direction = (direction == 2) ? 1 : 2;
                }
            }

            // Route direction
            if (targetY != -1) {

                int distX = Math.abs(x - routeX);
                int distY = Math.abs(y - routeY);

                // facingX and facingY are the wanted directions toward the route point. They stay
                // frozen while a detour on the other axis (turnedX or turnedY) is active.
                if (!turnedY) facingY = (y < routeY) ? 4 : (y == routeY) ? 0 : 3;

                if (!turnedX) facingX = (x < routeX) ? 2 : (x == routeX) ? 0 : 1;

                int tx = x >> GameState.tileShift;
                int ty = y >> GameState.tileShift;
                int margin = 1;
                int tLeft  = (x + offsetX - margin) >> GameState.tileShift;
                int tRight = (x - offsetX + margin) >> GameState.tileShift;
                int rLeft  = (x + offsetX) >> GameState.tileShift;
                int rRight = (x - offsetX) >> GameState.tileShift;
                int tUp    = (y - margin) >> GameState.tileShift;
                int tDown  = (y + margin) >> GameState.tileShift;

                int openDirX = 0, openDirY = 0;

                // reset move data
                direction = 0;
                dx = 0; dy = -speed;

                // Vertical probes must be clear under both the left and right edge columns, so the
                // whole width fits through.
                boolean canUp =
                        (!GameState.instance.isBlocked(this, rLeft, tUp,  GameState.instance.getTile(rLeft,  tUp))  &&
                         !GameState.instance.isBlocked(this, rRight, tUp,  GameState.instance.getTile(rRight, tUp)));

                dy = speed;
                boolean canDown = (!GameState.instance.isBlocked(this, rLeft, tDown,GameState.instance.getTile(rLeft,  tDown)) &&
                                   !GameState.instance.isBlocked(this, rRight,tDown,GameState.instance.getTile(rRight,tDown)));

                dy = 0; dx = speed;
                boolean canRight = (!GameState.instance.isBlocked(this, tRight, ty, GameState.instance.getTile(tRight, ty)));

                dx = -speed;
                boolean canLeft = (!GameState.instance.isBlocked(this, tLeft, ty, GameState.instance.getTile(tLeft,  ty)));

                dx = 0;

                // stage 1 ignores walls entirely.
                if (stage == 1) canLeft = canRight = canDown = canUp = true;

                // A blocked wanted vertical move starts a horizontal detour (turnedX) in the last
                // horizontal direction; a blocked horizontal move starts a vertical one. The
                // detour flips side when that side is blocked too.
                if ((facingY == 3 && !canUp) || (facingY == 4 && !canDown)) {
                    if (!turnedY) { turnedX = true; }
                } else if ((facingX == 1 && !canLeft) ||
                           (facingX == 2 && !canRight)) {
                    if (!turnedX) { turnedY = true; }
                }

                if (turnedX) {
                    if (turnStateX == 1 && !canLeft)  turnStateX = 2;
                    else if (turnStateX == 2 && !canRight) turnStateX = 1;
                    facingX = turnStateX;
                }

                if (turnedY) {
                    if (turnStateY == 3 && !canUp) turnStateY = 4;
                    else if (turnStateY == 4 && !canDown) turnStateY = 3;
                    facingY = turnStateY;
                }

                boolean wasTurnedX = turnedX;
                boolean wasTurnedY = turnedY;

                // A detour on one axis ends as soon as the wanted move on the other axis opens.
                if (facingY == 3 && canUp) {
                    turnedX = false;
                    openDirY = 3;
                } else if (facingY == 4 && canDown) {
                    turnedX = false;
                    openDirY = 4;
                }

                if (facingX == 1 && canLeft) {
                    turnedY = false;
                    openDirX = 1;
                } else if (facingX == 2 && canRight) {
                    turnedY = false;
                    openDirX = 2;
                }

                // The axis with the smaller remaining distance goes first. For example, route
                // offset (40, 20) gives useY, so it moves down first if open. A detour that just
                // ended overrides this choice.
                boolean useY = (distY < distX);

                if (wasTurnedX != turnedX) useY = true;

                if (wasTurnedY != turnedY ) useY = false;

                if (useY) {
                    if (openDirY == 3) direction = 3;
                    else if (openDirY == 4) direction = 4;
                    else if (openDirX == 1) direction = 1;
                    else if (openDirX == 2) direction = 2;
                } else {
                    if (openDirX == 1) direction = 1;
                    else if (openDirX == 2) direction = 2;
                    else if (openDirY == 3) direction = 3;
                    else if (openDirY == 4) direction = 4;
                }
            }

            // animate on direction change
            if (lastDirection != direction) {
                if (type == 4) {
                    if (direction == 2 || direction == 1)
                        setAnimation(0);
                    else
                        setAnimation(2);
                }

                if (type == 13) {
                    switch (direction) {
                        case 1: setAnimation(3); break;
                        case 2: setAnimation(4); break;
                        case 3: setAnimation(5); break;
                        case 4: setAnimation(6); break;
                    }
                }
            }

            // movement final
            switch (direction) {
                case 1:
                    // turnState* remembers the last direction on each axis, for the next detour to
                    // start from.
                    turnStateX = 1;
                    dx = -speed; dy = 0; break;
                case 2:
                    turnStateX = 2;
                    dx = speed;  dy = 0; break;
                case 3:
                    turnStateY = 3;
                    dy = -speed; dx = 0; break;
                case 4:
                    turnStateY = 4;
                    dy = speed;  dx = 0; break;
            }

            // frame set for type 4 depends on movement direction
            if (type == 4) {
                // Shifts every drawn frame by one in paint when moving right or up.
                if (dx > 0 || dy < 0)
                    frameBase = 1;
                else
                    frameBase = 0;
            }
        }

        ////////////////////////////////////////////////////////////
        // Apply velocities
        ////////////////////////////////////////////////////////////
        worldX += dx;
        worldY += dy;
        fixedAltitude += verticalSpeed;

        x = worldX >> 10;
        y = worldY >> 10;
        altitude = fixedAltitude >> 10;

        ////////////////////////////////////////////////////////////
        // Animation
        ////////////////////////////////////////////////////////////
        if (animated) {
            frameDelay = frameDurations[animIndex];

            // Advances at most one frame per tick, however much time has passed.
            if (HighscoreGameCanvas.frameTime - lastFrameTime >= frameDelay) {
                lastFrameTime = HighscoreGameCanvas.frameTime;
                frameIndex++;
                frameIndex %= frameSequences[animIndex].length;
            }

            // A drop in frameIndex within the same animation means the sequence wrapped, which
            // counts as a finished cycle. For example, {0, 1, 2} going from 2 to 0.
            if (frameIndex < prevFrame && prevAnimState == animIndex) {
                onCycle();
            }

            prevFrame = frameIndex;
            frame = frameSequences[animIndex][frameIndex];
            prevAnimState = animIndex;
        }

        // Saved for next tick's tile-change check in the type 13 logic and for the turn check
        // above.
        lastTileX = tileX;
        lastTileY = tileY;
        lastDirection = direction;
    }

    /**
     * Tiles that do not block the type 22 line-of-sight scan.
     */
    public boolean canPass(int tile) {
        switch(tile) {
        case 0:
        case 1:
        case 25:
            return true;
        default:
            return false;
        }
    }

    public void onCycle() {
        // Type 19 plays animation 8 once and then removes itself.
        if (type == 19) {
            removeFromWorld();
        }

    }

    public void removeFromWorld() {
        // Walkers and chasers report their own removal with a sound and events 40 and 29. This
        // runs for every removal path, including removal by a type 2 item.
        if (type == 4 || type == 13) {
            FlipImage.playSound(1, false);
            GameState.instance.triggerEvent(this,  40, x, y + 1);
            GameState.instance.triggerEvent(this,  29, x, y);
        }

        // Only the types that the code may have put in activeItems or solidSprites are taken out
        // of them; every item leaves the scene.
        if (type == 4 || type == 13 || type == 8 || type == 14 || type == 17 || type == 18 || type == 22) {
            GameState.activeItems.remove(this);
            GameState.solidSprites.remove(this);
        } else if (type == 24) {
            GameState.activeItems.remove(this);
        }

        HighscoreGameCanvas.scene.remove(this);
    }

    public void setAnimation(int anim) {
        // Does nothing when the animation is already playing, so callers can set it every tick
        // without restarting it at frame 0.
        if (animIndex != anim) {
            animIndex = anim;
            lastFrameTime = HighscoreGameCanvas.frameTime;
            frameDelay = frameDurations[animIndex];
            frame = frameSequences[animIndex][0];
            frameIndex = 0;
        }
    }

    public void paint(Graphics g, int xOff, int yOff) {
        // A negative frame hides the item completely, shadows included.
        if (frame < 0) return;

        int frameX = 0, frameY = 0;
        if (frameOffsets[animIndex][frameIndex] != 0) {
            byte off = frameOffsets[animIndex][frameIndex];
            frameX = (off >> 4) & 0xF;
            frameY = off & 0xF;
        }

        switch (type) {
        case 4:
        case 13:
        case 16:
        case 22:
            // shadow
            GameState.shadowImages[1].draw(
                g, x + offsetX + xOff + (width >> 1)
                    - (GameState.shadowImages[1].width >> 1),
                y + offsetY + yOff + height
                    - (GameState.shadowImages[1].height >> 1) - 2
            );
            break;

        case 20:
            // Type 20 also draws frames[1] at ground level, without altitude, below the airborne
            // frame.
            frames[1].draw(g, x + offsetX + xOff + frameX,
                          y + yOff - 2 + frameY);
            break;
        }

        // frameBase is 0 except for type 4 moving right or up, so the image count in frames must
        // cover frame + 1 for that type.
        frames[frame + frameBase].draw(g, x + offsetX + xOff + frameX,
                      y + yOff + altitude + offsetY + frameY);

        if (type != 6) {
            GameState.instance.drawTileShadows(g, this, xOff, yOff);
        }

        // markers
        if (type == 13) {
            // Shows the alert icon 3 px above the head while stage is 1, the noticed state.
            if (stage == 1) {
                final int markerX = x + xOff - (GameState.markerImages[1].width >> 1) + frameX;
                final int markerY = y + yOff + altitude + offsetY + frameY - GameState.markerImages[1].height - 3;
                GameState.markerImages[1].draw(g, markerX, markerY);
            }
        } else if (type == 16 && stage == 0 && targetY != -1 && phase == 0) {
            final int markerX = x + xOff - (GameState.markerImages[0].width >> 1) + frameX;
            final int markerY = y + yOff + altitude + offsetY + frameY - GameState.markerImages[0].height - 3;
            GameState.markerImages[0].draw(g, markerX, markerY);
        }
    }
}
