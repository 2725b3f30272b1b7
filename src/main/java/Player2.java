/*
 * Drives a walker on a tile map. Each tick, move turns key bits, a riding holder or a chosen
 * target into a fixed-point velocity. It then runs tile triggers and tryMove through GameState,
 * lets touched items react or revert the step, and finally commits x/y and advances the walk
 * animation. Snapping, riding, pickups and stun all arrive through onEvent, which move,
 * interactNearby and GameState callbacks share. Collected keys, bonuses and score are static and
 * so shared by every instance, while pickupCounts belongs to each player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Player2 extends Sprite {

	/**
	 * Indexed by kind, then by animation number: 0 right, 1 up, 2 down and 3 left walking, while 4
	 * to 7 are single-frame rows. The value is an animState row of frameIndices and frameDelays,
	 * so kind 0 uses rows 0 to 7 and kind 1 rows 8 to 15.
	 */
	public static byte sequences[][] = new byte[][] {
		{ 0, 1, 2, 3, 4, 5, 6, 7 },
		{ 8, 9, 10, 11, 12, 13, 14, 15 },
	};

	public static Vector collected = new Vector();
	/**
	 * Counters indexed by the arg1 of a kind-3 pickup; move spends one from entries 0 to 2 to pass
	 * an active type-8 item whose targetY names that entry.
	 */
	public int pickupCounts[] = new int[ 4 ];

	/**
	 * Each row lists image indices for one animState; paint adds frameBase before indexing frames,
	 * and move cycles frame through the row length.
	 */
	public static final byte frameIndices[][] = new byte[][] {
		new byte[] { 0, 1, 2, 1 },
		new byte[] { 6, 7, 6, 8 },
		new byte[] { 3, 4, 3, 5 },
		new byte[] { 9, 10, 11, 10 },
		new byte[] { 1 },
		new byte[] { 7 },
		new byte[] { 4 },
		new byte[] { 10 },
		new byte[] { 7, 8, 9, 8 },
		new byte[] { 3, 4 },
		new byte[] { 5, 6 },
		new byte[] { 0, 1, 2, 1 },
		new byte[] { 9 },
		new byte[] { 4 },
		new byte[] { 6 },
		new byte[] { 2 }
	};

	/**
	 * Minimum frameTime gap between frame steps per animState; the 10000 rows hold one frame,
	 * where frame stays 0 anyway.
	 */
	public static final short frameDelays[] = new short[] {
			150, 150, 150, 150,
			10000, 10000, 10000, 10000,
			150, 150, 150, 150,
			10000, 10000, 10000, 10000
	};

	/**
	 * Shared across all instances; each bonus pickup adds 500.
	 */
	public static int score = 0;
	public static int elapsed = 0;

	public int animState;
	public int frameBase;
	public int kind;
	public int animFrame;
	/**
	 * Tiles under the collision box edges at the tentative position, recomputed each move;
	 * tileLeft comes from the box's left edge and tileRight from its right edge, and tryMove uses
	 * them in that sense.
	 */
	public int tileLeft;
	public int tileRight;
	public int tileTop;
	public int tileBottom;
	/**
	 * Tile of the position at the start of the last completed move, compared with the new
	 * tileX/tileY to fire the leave-tile trigger.
	 */
	public int prevTileY;
	public int prevTileX;

	/**
	 * -1 means nothing is selected; move picks the first collected entry once collected is
	 * non-empty.
	 */
	public int selectedItem = -1;
	public int selectedIndex = -1;
	public int targetX;
	public int targetY;
	/**
	 * moveToTarget replaces input with steps toward targetX/targetY, followingTarget re-aims at
	 * targetSprite every tick, and reachedTarget stops further probing, platform latching and
	 * carrying; event 12 is the only thing that clears all three.
	 */
	public boolean moveToTarget;
	public boolean stopped;
	public boolean followingTarget;
	public boolean reachedTarget;
	public boolean stunned;
	/**
	 * Sprite the player rides after event 3; while set, move copies its dx/dy and ignores keys.
	 */
	public Sprite holder;
	public Sprite targetSprite;

	/**
	 * Lets the bonus message event fire only for the first bonus picked up by any player.
	 */
	public static boolean firstBonusShown = false;
	public static Vector bonuses = new Vector();

	public Player2( FlipImage frames[], int depth, int x, int y, int kind) {
		super( frames, depth );
		// The Sprite constructor has already added this sprite to the scene; this adds it to the
		// solid set as well.
		GameState.solidSprites.add( this );
		type = 1;
		this.kind = kind;
		this.x = x;
		this.y = y;
		// Fixed point with 10 fraction bits: pixel x 40 becomes 40960, and a speed of 3 << 10
		// moves 3 pixels per tick.
		worldX = x << 10;
		worldY = y << 10;
		// Anchors the image at its bottom centre, so x,y is the feet; for a 16x24 first frame,
		// offsetX is -8 and offsetY is -24.
		offsetY = -super.height;
		offsetX = -( super.width >> 1 );
		// With the inherited boxHeight 6 and boxTopOffset -3, the footprint tested by collidesWith
		// runs from y-9 down to y.
		baseY = -boxHeight;

		// Narrows the horizontal hit box per kind; any other kind keeps the inherited zero
		// offsets.
		switch ( kind ) {
			case 0:
				boxLeftOffset = 2;
				boxRightOffset = 3;
				boxTopOffset = -3;
				boxBottomOffset = 0;
				break;
			case 1:
				boxLeftOffset = boxRightOffset = 7;
				boxTopOffset = -3;
				boxBottomOffset = 0;
				break;
		}

		// prevTile starts equal to the spawn tile, so no leave-tile trigger fires until the player
		// actually changes tile.
		tileX = x >> GameState.tileShift;
		tileY = y >> GameState.tileShift;
		prevTileX = tileX;
		prevTileY = tileY;
		setAnimation( 6 );
		// facing down
		direction = 4;
	}

	/**
	 * Reports the live key bits only for the active player while a level is running; every other
	 * case gets 0.
	 */
	@Override
	public int getBonus() {
		if ( !GameState.instance.started || GameState.instance.finished )
			return 0;

		return ( this == GameState.instance.activePlayer )
			? HighscoreGameCanvas.keyState : 0;
	}

	/**
	 * One simulation tick. Velocity is chosen first (holder or keys, then target overrides), then
	 * triggers and tryMove run on the tentative position, then item contacts may revert it, and
	 * only then are x/y committed and used by the target clamp and animation.
	 */
	@Override
	public void move( int keys ) {
		// ignore move if the level is locked
		if ( GameState.instance.locked )
			return;

		// animFrame counts ticks for paint's carry-frame alternation; stopped is cleared here so
		// only an event 3 since then makes event 1 stop dead.
		animFrame++;
		stopped = false;
		dy = 0;
		dx = 0;

		if ( holder != null ) {
			// inherit movement from moving object
			dx = holder.dx;
			dy = holder.dy;
		} else {
			// key bits: 8/0x10 horizontal, 2/4 vertical movement
			if ( ( keys & 8 ) != 0 ) {
				// The else-if chain allows one axis per tick: bit 8 wins over 0x10, then 2, then
				// 4, then the 0x20 and 0x100 actions, so an action press is ignored while a move
				// bit is set.
				dx = -3 << 10;
			} else	if ( ( keys & 0x10 ) != 0 ) {
				dx = 3 << 10;
			} else if ( ( keys & 2 ) != 0 ) {
				dy = -3 << 10;
			} else if ( ( keys & 4 ) != 0 ) {
				dy = 3 << 10;
			} else if ( ( keys & 0x20 ) != 0 ) {
				interactNearby();
				// Clearing the shared keyState makes getBonus return 0 until it is set again.
				HighscoreGameCanvas.keyState = 0;
			} else if ( ( keys & 0x100 ) != 0 ) {
				HighscoreGameCanvas.keyState = 0;
				GameState.instance.triggerEvent( this, 19, 1, 0 );
			}

			// Auto-selects the first collected entry when nothing is selected yet.
			if ( selectedIndex == -1 && collected.size() > 0 ) {
				if ( selectedIndex == -1 ) {
					selectedIndex = 0;
					selectedItem = selectedItem = ( ( Integer ) collected
							.elementAt( selectedIndex ) ).intValue();
				}
			}
		}

		// move towards target sprite?
		if ( followingTarget ) {
			// Aims at the horizontal centre of the target sprite, half its height above its y.
			targetX = targetSprite.x
				+ ( targetSprite.width >> 1 );
			targetY = targetSprite.y
				- ( targetSprite.height >> 1 );
		} else if ( targetSprite != null && !reachedTarget ) {
			// reached target?
			int targetTileX = tileX;
			int targetTileY = tileY;

			// Probes the tile one step ahead in the movement direction. If it cannot be stood on,
			// the target becomes that tile's centre; with tileShift 4 and 16-pixel tiles, tile
			// (5,3) gives target (88,56).
			if ( dx < 0 ) {
				targetTileX--;
			} else if ( dx > 0 ) {
				targetTileX++;
			} else if ( dy < 0 ) {
				targetTileY--;
			} else if ( dy > 0 ) {
				targetTileY++;
			}

			int targetTile = GameState.instance.getTile(
					targetTileX,
					targetTileY );

			// A zero velocity leaves the probe on the current tile, which never sets a target.
			if ( ( targetTileX != tileX || targetTileY != tileY )
					&& !GameState.instance.isBlocked(
							this,
							targetTileX,
							targetTileY,
							targetTile ) ) {
				targetX = ( targetTileX << GameState.tileShift )
					+ ( GameState.tileWidth >> 1 );
				targetY = ( targetTileY << GameState.tileShift )
					+ ( GameState.tileHeight >> 1 );
				moveToTarget = true;
				reachedTarget = true;
			}
		}

		// move towards target?
		if ( moveToTarget ) {
			// While steering, input is replaced by 3-pixel steps on each axis toward the target,
			// so the path can be diagonal; an axis already at the target gets 0.
			dx = 0;
			dy = 0;
			if ( x < targetX ) {
				dx = ( 3 << 10 );
			} else if ( x > targetX ) {
				dx = ( -3 << 10 );
			}

			if ( y < targetY ) {
				dy = ( 3 << 10 );
			} else if ( y > targetY ) {
				dy = ( -3 << 10 );
			}
		}

		// animate according to movement direction
		if ( dx < 0 ) {
			// Direction codes are 1 left, 2 right, 3 up and 4 down; zero velocity keeps the
			// previous direction and animation.
			direction = 1;
			setAnimation( 3 );
		} else if ( dx > 0 ) {
			direction = 2;
			setAnimation( 0 );
		} else if ( dy > 0 ) {
			direction = 4;
			setAnimation( 2 );
		} else if ( dy < 0 ) {
			direction = 3;
			setAnimation( 1 );
		}

		// Platform latching runs only with no target. A platform is latched when the player moves
		// toward the side it lies on and the stepped box would overlap it; it becomes the followed
		// target, and if several match, the last in the list wins.
		Sprite platform = null;

		// look for platforms nearby
		if ( targetSprite == null && !reachedTarget ) {
			int len = GameState.platforms.count;
			for ( int i = 0; i < len; i++ ) {
				platform = GameState.platforms.sprites[i];

				int yDirection = ( y < platform.y ) ? 4 : 3;
				int xDirection = ( x < platform.x ) ? 2 : 1;

				// moving towards the platform and touching it?
				if (
					( ( dx < 0 &&  xDirection == 1 )
						|| ( dx > 0 && xDirection == 2 )
						|| ( dy > 0 && yDirection == 4 )
						|| ( dy < 0 && yDirection == 3 ) )
					&& collidesWith(
						worldX + dx,
						worldY + dy,
						platform ) ) {
					targetSprite = platform;
					moveToTarget = true;
					followingTarget = true;
					targetX = targetSprite.x
						+ ( targetSprite.width >> 1 );
					targetY = targetSprite.y
						- ( targetSprite.height >> 1 );
				}
			}
		}

		// check for collisions
		int newWorldX = worldX + dx;
		int newWorldY = worldY + dy;

		// Box edges at the tentative position in fixed point: with offsetX -8 and boxLeftOffset 2
		// the left edge is x-6, and with boxRightOffset 3 the right edge is x+5.
		int newWorldXLeft = newWorldX
			+ ( ( ( offsetX + boxLeftOffset ) << 10 ) );
		int newWorldXRight = newWorldX
			- ( ( ( offsetX + boxRightOffset ) << 10 ) );
		// boxTopOffset -3 puts the top 3 pixels above y; boxBottomOffset 0 keeps the bottom at y.
		int newWorldYTop = newWorldY + ( boxTopOffset << 10 );
		int newWorldYBottom = newWorldY - ( boxBottomOffset << 10 );

		// These already describe the destination, before any item contact may revert the step.
		tileX = ( newWorldX >> 10 ) >> GameState.tileShift;
		tileLeft = ( newWorldXLeft >> 10 ) >> GameState.tileShift;
		tileRight = ( newWorldXRight >> 10 ) >> GameState.tileShift;
		tileY = ( newWorldY >> 10 ) >> GameState.tileShift;
		tileTop = ( newWorldYTop >> 10 ) >> GameState.tileShift;
		tileBottom = ( newWorldYBottom >> 10 ) >> GameState.tileShift;

		// Leading row: the top edge when moving up, the bottom edge when moving down.
		int collideTileY = tileY;

		if ( dy < 0 ) {
			collideTileY = tileTop;
		} else if ( dy > 0 ) {
			collideTileY = tileBottom;
		}

		if ( dx != 0 || dy != 0 ) {
			// Leading column: tileLeft holds the left edge, so a leftward move tests it.
			int collideTileX = tileX;

			if ( dx < 0 ) {
				collideTileX = tileLeft;
			} else if ( dx > 0 ) {
				collideTileX = tileRight;
			}

			// check for trigger tiles
			if ( this == GameState.instance.activePlayer ) {
				// Only the active player fires triggers. Type 4 goes on the leading tile and type
				// 10 on the tile under the not-yet-moved position, both skipped while riding; type
				// 9 goes on the tile being left.
				if ( holder == null ) {
					GameState.instance.triggerTile( this, collideTileX,
							collideTileY, 4 );
					GameState.instance.triggerTile(
							this,
							x >> GameState.tileShift,
							y >> GameState.tileShift,
							10 );
				}

				if ( prevTileX != tileX || prevTileY != tileY ) {
					// left tile
					GameState.instance.triggerTile(
							this,
							prevTileX,
							prevTileY,
							9 );
				}
			}
		}

		// tryMove gets both corners of the leading side. Leftward checks the tileLeft column,
		// rightward the tileRight column, and vertical movement checks all four corners.
		if ( dx < 0 || dy != 0 ) {
			GameState.instance.tryMove( this, tileLeft, tileTop );
			GameState.instance.tryMove( this, tileLeft, tileBottom );
		}

		if ( dx > 0 || dy != 0 ) {
			GameState.instance.tryMove( this, tileRight, tileTop );
			GameState.instance.tryMove( this, tileRight, tileBottom );
		}

		// With a target but no steering, the player's own motion is dropped. While touching or
		// following the target, it rides along with the target's velocity until reachedTarget;
		// losing contact forgets the target.
		if ( targetSprite != null ) {
			if ( !moveToTarget ) {
				dx = 0;
				dy = 0;
			}

			// check target collision
			if ( followingTarget || collidesWith( targetSprite ) ) {
				// move along with the target
				if ( !reachedTarget ) {
					dx += targetSprite.dx;
					dy += targetSprite.dy;
				}
			} else {
				targetSprite = null;
			}
		}

		// move player and follow target sprite (if any)
		worldX += dx;
		worldY += dy;
		fixedAltitude += verticalSpeed;

		// check for intersection with items
		int len = GameState.activeItems.count;
		// Contacts are tested at the moved fixed-point position. Doors (17, 18), type 24 and
		// inactive type 8 never block. A 13, 4 or 22 whose targetY is not -3 raises event 45 and
		// ends the scan; every other touched item reverts the step.
		Sprite item = null;

		for ( int i = 0; i < len; i++ ) {
			item = GameState.activeItems.sprites[i];

			if ( !collidesWith( worldX, worldY, item ) )
				continue;

			// Type 17 is claimed only while its stage is -1, type 18 on every contact; the stage
			// takes this sprite's ownerId.
			if ( item.type == 17 || item.type == 18 ) {
				Item door = ( Item ) item;

				if (
					door.stage == -1 || item.type == 18 ) {
					door.stage = ownerId;
					GameState.instance.triggerEvent(
							item,
							13,
							x,
							y );
					item.onEvent(
							this,
							13,
							x,
							y );
				}
			} else {
				if ( item.type == 13 ||
						item.type == 4 ||
						item.type == 22 ) {
					// break leaves the loop before the reset below, so this contact keeps the step
					// and skips the remaining items.
					if ( ( ( Item ) item ).targetY != -3 ) {
						GameState.instance.triggerEvent( this,
								45, x, y );
						break;
					}
				} else if ( item.type == 24 ) {
					// Picked up through event 6 with arg0 24, without blocking.
					onEvent( item, 6, item.type, y );
					continue;
				} else if ( item.type == 8 ) {
					// An active type 8 always blocks. targetY 3 fires event 2 with 4; 0 to 2
					// spends one matching pickupCount and sends event 9; above 3 sends event 9 for
					// free. Without a count, event 2 gets 4 on level 0 and 0 elsewhere.
					Item typedItem = ( Item ) item;
					if ( typedItem.active ) {
						if ( typedItem.targetY == 3 ) {
							GameState.instance.triggerEvent(
									this,
									2,
									4,
									0 );
						} else if ( typedItem.targetY < 3 && pickupCounts[ typedItem.targetY ] > 0 ) {
							pickupCounts[typedItem.targetY]--;
							typedItem.onEvent(
									this,
									9,
									x,
									y );
						} else if ( typedItem.targetY > 3 ) {
							typedItem.onEvent(
									this,
									9,
									x,
									y );
						} else if ( GameState.currentLevel == 0 ) {
							GameState.instance.triggerEvent(
									this,
									2,
									4,
									0 );
						} else {
							GameState.instance
								.triggerEvent(
										this,
										2,
										0,
										0 );
						}
					} else {
						// An inactive type 8 is passable and only reports its targetLimit, unless
						// that is -1.
						if ( typedItem.targetLimit != -1 ) {
							GameState.instance.triggerEvent(
									this,
									24,
									typedItem.targetLimit,
									0 );
						}
						continue;
					}
				} else if ( item.type == 11 ) {
					// Receives the facing direction through event 13, both directly and through
					// GameState, and still blocks.
					item.onEvent( this, 13, direction, 0 );
					GameState.instance.triggerEvent(
							item,
							13,
							direction,
							0 );
				}

				// blocked: return to the last position
				worldX = x << 10;
				// x and y still hold the start-of-tick position, so resetting both world
				// coordinates undoes the whole step and drops their fractional parts.
				worldY = y << 10;
			}

		}

		// Captured before committing, so the target clamp below compares against this tick's
		// start; the next tick's leave-tile test compares against the tile moved into.
		this.prevX = x;
		this.prevY = y;
		this.prevAltitude = altitude;

		prevTileX = (worldX >> 10) >> GameState.tileShift;
		prevTileY = (worldY >> 10) >> GameState.tileShift;

		x = worldX >> 10;
		y = worldY >> 10;
		altitude = fixedAltitude >> 10;

		// reached target?
		if ( moveToTarget ) {
			// A step that would jump past the target on an axis lands on it instead: prevX 10,
			// targetX 12 and a 3-pixel step give 13, clamped to 12.
			if ( prevX < targetX && x > targetX ) {
				x = Math.min( x, targetX );
			} else if ( prevX > targetX && x < targetX ) {
				x = Math.max( x, targetX );
			}

			if ( prevY < targetY && y > targetY ) {
				y = Math.min( y, targetY );
			}

			if ( prevY > targetY && y < targetY ) {
				y = Math.max( y, targetY );
			}

			// Re-syncs fixed point with the clamped pixels.
			worldX = x << 10;
			worldY = y << 10;

			// reached destination?
			if ( Math.abs( x - targetX ) < 3
					&& Math.abs( y - targetY ) < 3 ) {
				// Within 3 pixels on both axes counts as arrival; event 12 snaps onto the target
				// and clears the steering flags, but targetSprite stays set.
				onEvent( this, 12, targetX,
						targetY );
			}
		}

		this.frameDelay = frameDelays[animState];

		// Frames advance only while moving and once frameDelay has passed since the last step, so
		// a standing player holds its frame.
		if ( ( dx != 0 || dy != 0 )
				&& HighscoreGameCanvas.frameTime - lastFrameTime >= frameDelay ) {
			lastFrameTime = HighscoreGameCanvas.frameTime;
			frame++;
			frame %= frameIndices[animState].length;
		}

		// A lower frame within the same animState means the cycle just wrapped, so this runs once
		// per full walk cycle.
		if ( frame < prevFrame && prevAnimState == animState ) {
			onWalkCycle();
		}

		prevFrame = frame;
		prevAnimState = animState;
	}

	/**
	 * Empty here, so it only has an effect in an overriding subclass.
	 */
	public void onWalkCycle() {
	}

	/**
	 * Action key handling. A stunned player only recovers, through event 21. Otherwise the
	 * position moves 10 pixels in the facing direction, so the position-based collidesWith probes
	 * the area ahead; every item touching there is notified, and the shift is undone at the end.
	 */
	public void interactNearby() {
		if ( stunned ) {
			onEvent( this, 21, 0, 0 );
			return;
		}

		int dirX = 0;
		int dirY = 0;

		switch ( direction ){
			case 1:
				dirX = -1;
				break;
			case 2:
				dirX = 1;
				break;
			case 3:
				dirY = -1;
				break;
			case 4:
				dirY = 1;
				break;
		}

		int offX = dirX * 10;
		int offY = dirY * 10;
		this.x += offX;
		this.y += offY;

		int event = 0;
		Sprite item = null;
		int dropX = x;
		int dropY = y;

		// Only selectedItem 0 gives a default event of 8; otherwise items get event 0 unless a
		// type 12 or 14 changes it.
		switch ( selectedItem ) {
			case 0:
				event = 8;
				break;
		}

		// event is not reset per item, so after a type 12 or 14 every later touched item also gets
		// 18 or 20; every touched item, including those types, ends with onEvent carrying event.
		for ( int i = 0; i < GameState.activeItems.count; i++ ) {
			item = GameState.activeItems.sprites[i];
			if ( !collidesWith( item ) ) {
				continue;
			}

			switch ( item.type ) {
				case 12:
					event = 18;
					GameState.instance.triggerEvent( item, event, dropX, dropY );
					break;
				case 14:
					// handle the event from the unshifted position
					this.x -= offX;
					this.y -= offY;

					event = 20;
					// Event 20 places its effect at x, y+1, so the real position is restored for
					// it and the shift is reapplied for the remaining items.
					onEvent( item,
							20, 0, 0 );
					this.x += offX;
					this.y += offY;
					break;
				case 16:
					item.onEvent(
							this,
							25,
							0,
							0 );
					break;
			}
			item.onEvent( this, event, dropX, dropY );
		}

		// Without this, each action press would leave the player 10 pixels ahead.
		this.x -= offX;
		this.y -= offY;
	}

	/**
	 * Handled ids: 1 snaps to a blocking tile edge, 3 mounts a holder, 4 leaves it, 6 is a pickup,
	 * 12 means arrival at the target, 20 stuns and 21 recovers; other ids are ignored.
	 */
	@Override
	public void onEvent( Sprite sender, int eventId, int arg0, int arg1 ) {
		switch ( eventId ) {
			case 1:
				// check if we want to stop on this tile
				int tile = GameState.instance.getTile( arg0, arg1 );
				int variant = GameState.instance.getTileVariant( tile );

				// A player that is steering or has a target sprite is never snapped by tile
				// blocks.
				if ( targetSprite != null || moveToTarget ) {
					break;
				}

				// Any snap ends riding; event 3 reattaches after calling this.
				holder = null;

				// Column 3 packs two insets: the low nibble is xmin and the next nibble xmax, so
				// props 0x52 gives xmin 2 and xmax 5.
				short props = GameState.instance.tileProps[variant][3];
				int xmin = props & 0xf;
				int xmax = ( props >> 4 ) & 0xf;

				// Uses the facing direction as the side that hit tile arg0/arg1.
				switch ( direction ) {
					case 1:
						// With 16-pixel tiles, arg0 3, offsetX -8, boxLeftOffset 2 and xmin 2, x =
						// 48 + 8 - 2 + 16 - 2 = 68, so the box's left edge is at 62, xmin pixels
						// inside the tile's right edge at 64.
						x = ( arg0 * GameState.tileWidth );
						// correct x position
						x += -offsetX - boxLeftOffset;
						// slightly adjust player position within tile
						x += GameState.tileWidth - xmin;
						break;
					case 2:
						// The box's right edge, x - offsetX - boxRightOffset, ends at arg0 *
						// tileWidth - 1 + xmax, so xmax lets it reach into the blocking tile.
						x = ( arg0 * GameState.tileWidth ) - 1;
						// correct x position
						x += offsetX + boxRightOffset;
						// slightly adjust player position within tile
						x += xmax;
						break;
					case 3:
						// The box top, y + boxTopOffset, lands on the first pixel row below the
						// blocking tile.
						y = arg1 * GameState.tileHeight
							+ GameState.tileHeight;
						y += -boxTopOffset;
						break;
					case 4:
						// The box bottom, y - boxBottomOffset, lands one pixel above the blocking
						// tile's top row.
						y = ( arg1 * GameState.tileHeight ) - 1;
						y += boxBottomOffset;
						break;
				}

				// Unless stopped, a vertical bump becomes a sideways slide, with fixdir +1 facing
				// up and -1 facing down. +3 pixels is kept only when both tiles in column arg0+1
				// (rows arg1 and arg1+fixdir) are not blocked. Otherwise column arg0-1 is tested
				// the same way for -3, and dx ends at 0 if neither holds.
				if ( !stopped ) {
					dx = 0;
					// set player moving again
					if ( direction == 3 | direction == 4 ) {
						dx = 3 << 10;

						// slide either right or left?
						int fixdir = direction == 3
							? 1 : -1;

						boolean bumpRowOpen = !GameState.instance
								.isBlocked( this,
										arg0 + 1,
										arg1,
										GameState.instance
												.getTile( arg0 + 1, arg1 ) );
						boolean ownRowOpen = !GameState.instance
								.isBlocked(
										this,
										arg0 + 1,
										arg1 + fixdir,
										GameState.instance
												.getTile( arg0 + 1, arg1 + fixdir ) );

						if ( bumpRowOpen && ownRowOpen ) {
							dx = 3 << 10;
						} else {
							dx = 0;
						}

						if ( dx == 0 ) {
							dx = -( 3 << 10 );
							bumpRowOpen = !GameState.instance
									.isBlocked( this, arg0 - 1,
											arg1,
											GameState.instance
													.getTile( arg0 - 1, arg1 ) );
							ownRowOpen = !GameState.instance
									.isBlocked(
											this,
											arg0 - 1,
											arg1 + fixdir,
											GameState.instance.getTile(
													arg0 - 1, arg1 + fixdir ) );

							if ( bumpRowOpen && ownRowOpen ) {
								dx = -( 3 << 10 );
							} else {
								dx = 0;
							}
						}

						dy = 0;
					}
				} else {
					// stop dead in track
					dx = 0;
					dy = 0;
				}

				// Syncs fixed point with the snapped pixels.
				worldX = x << 10;
				worldY = y << 10;
				break;
			// stopped makes the snap zero the velocity, and holder is assigned afterwards because
			// event 1 clears it.
			case 3:
				stopped = true;
				onEvent( this, 1, arg0, arg1 );
				holder = sender;
				break;
			case 4:
				// Only the current holder can release the player; the release also snaps.
				if ( sender == holder ) {
					onEvent( this, 1, arg0, arg1 );
					holder = null;
				}
				break;
			// arg0 selects the kind (3 counter, 7 matches, 24 bonus), and arg1 is the counter
			// index for kind 3 or the shown frame for a type-12 sender.
			case 6:
				FlipImage.playSound(
						2,
						false );
				FlipImage[] pickupFrames = null;

				// Senders other than type 12 report their tile through event 23.
				if ( sender.type != 12 ) {
					GameState.instance.triggerEvent(
							sender,
							23,
							sender.x >> GameState.tileShift,
							sender.y >> GameState.tileShift );
				}

				switch ( arg0 ) {
					case 3:
						pickupCounts[arg1]++;
						pickupFrames = GameState.pickupFrames;
						break;
					case 7:
						// Matches are Integer 0; contains compares by value, so they are added,
						// selected and announced only once.
						Integer matches = new Integer( 0 );
						if ( !collected.contains( matches ) ) {
							GameState.instance.triggerEvent(
									this,
									2,
									3,
									0 );
							collected.addElement( matches );
							selectedItem = 0;
							selectedIndex = collected.size() - 1;
						}
						pickupFrames = GameState.keyFrames;
						break;
					case 24:
						// Each bonus records the sender's ownerId, scores 500 and takes the sender
						// out through its removeFromWorld.
						bonuses.addElement( new Integer( sender.ownerId ) );

						if ( !firstBonusShown ) {
							firstBonusShown = true;
							GameState.instance.triggerEvent( this,
									2, 43, 0 );
						}

						score += 500;
						sender.removeFromWorld();
						pickupFrames = GameState.bonusFrames;
						break;
				}

				// Shows the taken item as a non-animated type-21 Item, drawn height pixels higher
				// through its negative altitude. Item is a Sprite, so its constructor adds it to
				// the scene and no reference is kept.
				Item pickup = new Item(
						pickupFrames,
						depth + 1,
						x,
						y + 1,
						21 );
				pickup.altitude = -height;
				pickup.fixedAltitude = pickup.altitude << 10;
				pickup.frame = sender.frame;
				pickup.animated = false;

				if ( sender.type == 12 ) {
					pickup.frame = arg1;
				}
				break;
			case 12:
				// Snaps exactly onto the target and clears all steering flags; targetSprite is
				// left as is.
				x = arg0;
				y = arg1;
				worldX = x << 10;
				worldY = y << 10;
				followingTarget = false;
				reachedTarget = false;
				moveToTarget = false;
				break;
			case 20:
				FlipImage.playSound(
						3,
						false );
				// While stunned, paint shows the stun marker and the next action press recovers.
				stunned = true;
				GameState.instance.triggerEvent(
						this,
						40,
						x,
						y + 1 );
				break;
			case 21:
				FlipImage.playSound(
						3,
						false );
				stunned = false;
				GameState.instance.triggerEvent(
						this,
						40,
						x,
						y + 1 );

				// Spawns five type-20 effect items at the same spot, height pixels up.
				for ( int i = 0; i < 5; i++ ) {
					Item item = new Item( GameState.effectFrames,
							depth + 1, x,
							y + 1,
							20 );
					item.altitude = -height;
					item.fixedAltitude = item.altitude << 10;
				}
				break;
		}
	}

	@Override
	public void removeFromWorld() {
		GameState.solidSprites.remove( this );
		HighscoreGameCanvas.scene.remove( this );
	}

	/**
	 * The cycle restarts only when the mapped state changes, so calling this every tick keeps a
	 * running walk going; kind 1 with anim 2 gives state 10, frames 5 and 6.
	 */
	public void setAnimation( int anim ) {
		byte newState = sequences[kind][anim];

		if ( animState == newState )
			return;

		animState = newState;

		frame = 0;
		lastFrameTime = HighscoreGameCanvas.frameTime;
		frameDelay = frameDelays[animState];
	}

	/**
	 * The shadow is centred under the feet. offsetX is -(width >> 1), so for even widths the x
	 * term reduces to x minus half the shadow width; offsetY + height cancels, leaving the
	 * shadow's centre 2 pixels above y.
	 */
	@Override
	public void paint( Graphics g, int deltaX, int deltaY ) {
		// draw shadow
		GameState.shadowFrames[0].draw(
				g,
				x + this.offsetX + deltaX + ( super.width >> 1 )
				- ( ( GameState.shadowFrames[0].width >> 1 ) ),
				y + this.offsetY + deltaY + this.height
					- ( GameState.shadowFrames[0].height >> 1 ) - 2 );

		if ( !stunned ) {
			// Negative entries draw nothing; the image index is the row entry plus frameBase.
			if ( frameIndices[animState][frame] >= 0 ) {
				frames[frameIndices[animState][frame] + frameBase].draw(
						g,
						x + this.offsetX + deltaX
							+ ( kind == 0 ? 0 : 0 ),
						y + deltaY + altitude + this.offsetY );
			}
		} else {
			// Only marker frame 1 is drawn, centred on x above the feet; while moving, the carry
			// frame alternates with animFrame parity and the marker is lifted 4 pixels.
			int starIndex = 1;

			int mx = GameState.stunFrames[starIndex].width >> 1;
			int my = GameState.stunFrames[starIndex].height;

			if ( ( dx != 0 || dy != 0 ) ) {
				int rucksackXOffset = ( GameState.carryFrames[0].width >> 1 );
				GameState.carryFrames[animFrame & 1].draw(
						g,
						x - rucksackXOffset + deltaX,
						y + deltaY + altitude - 5 );
				my += 4;
			}

			GameState.stunFrames[starIndex].draw(
					g,
					x - mx + deltaX,
					y + deltaY + altitude - my );
		}

		// On tile 20 or 21, that tile and its left and right neighbours are redrawn over the body.
		// drawTileShadows runs with x half a tile left, then half a tile right, and y on the
		// tile's top row plus 1; y is restored from tmp and x by the last half-tile step.
		if ( GameState.instance.getTile( tileX, tileY ) == 21 ||
				GameState.instance.getTile( tileX, tileY ) == 20 ) {
			int tile = GameState.instance.getTile( tileX, tileY );

			GameState.tileImages[tile].draw(
					g,
					( tileX << GameState.tileShift ) + deltaX,
					( tileY << GameState.tileShift ) + deltaY );
			GameState.tileImages[ GameState.instance.getTile(
					( ( tileX - 1 ) ), ( tileY ) ) ].draw(
					g,
					( ( tileX - 1 ) << GameState.tileShift ) + deltaX,
					( tileY << GameState.tileShift ) + deltaY );

			this.x -= ( GameState.tileWidth >> 1 );
			int tmp = this.y;
			this.y = ( tileY << GameState.tileShift ) + 1;
			GameState.instance.drawTileShadows( g, this, deltaX, deltaY );
			GameState.tileImages[ GameState.instance.getTile(
					( ( tileX + 1 ) ), ( tileY ) ) ].draw(
					g,
					( ( tileX + 1 ) << GameState.tileShift ) + deltaX,
					( tileY << GameState.tileShift ) + deltaY );
			this.x += GameState.tileWidth;
			GameState.instance.drawTileShadows( g, this, deltaX, deltaY );
			this.x -= ( GameState.tileWidth >> 1 );
			this.y = tmp;
		}

		// A tile 21 directly above gets its row of three tiles redrawn too.
		int upTile = GameState.instance.getTile( tileX, tileY - 1 );

		if ( upTile == 21 ) {
			GameState.tileImages[ 21 ].draw(
					g,
					( tileX << GameState.tileShift ) + deltaX,
					( ( tileY - 1 ) << GameState.tileShift ) + deltaY );
			GameState.tileImages[ GameState.instance.getTile(
					( tileX - 1 ), ( tileY - 1 ) ) ].draw(
					g,
					( ( tileX - 1 ) << GameState.tileShift ) + deltaX,
					( ( tileY - 1 ) << GameState.tileShift ) + deltaY );
			GameState.tileImages[ GameState.instance.getTile(
					( tileX + 1 ), ( tileY - 1 ) ) ].draw(
					g,
					( ( tileX + 1 ) << GameState.tileShift ) + deltaX,
					( ( tileY - 1 ) << GameState.tileShift ) + deltaY );
		}

		// draw shadows over tiles
		GameState.instance.drawTileShadows( g, this, deltaX, deltaY );
	}
}
