/*
 * Implements game objects whose kind is an integer type, set once in the constructor along with
 * the starting animation, collision bounds, velocities and list membership. Each update runs that
 * type's own logic, then moves the object in fixed point with 10 fractional bits and steps its
 * animation through the static tables indexed by animState. Types 4 and 13 share a route-following
 * block that steers toward waypoints or the hero, or bounces between blocked tiles. onCollision
 * reacts to numbered events sent by other objects, and render draws shadow, sprite and speech
 * icons. The static openedCount and openTarget are shared by all type 5 objects.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy
  extends GameObject
{
  /**
   * One row per animState; each row is as long as the frameSequences row of the same index,
   * because render reads both with the same sequenceIndex.
   */
  public static final byte[][] frameOffsets = { { 0x00, 0x00, 0x01, 0x02, 0x02, 0x01 }, { 0x00, 0x00 }, { 0x00, 0x00, 0x01, 0x02, 0x02, 0x01 }, { 0x00, 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x00 }, { 0x00, 0x00, 0x01, 0x02, 0x02, 0x01 }, { 0x00, 0x00, 0x01, 0x02, 0x02, 0x01 }, { 0x00, 0x00, 0x01, 0x02, 0x02, 0x01 }, { 0x00, 0x00, 0x01, 0x02, 0x02, 0x01 }, { 0x00 }, { 0x00 }, { 0x00 }, { 0x00 }, { 0x00, 0x00 } };
  /**
   * Row animState, entry sequenceIndex gives the frameIndex shown; render adds facing to it to
   * pick the sprite. There are 18 rows, so animState must stay in 0..17.
   */
  public static final byte[][] frameSequences = { { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }, { 0x00, 0x01 }, { 0x02, 0x02, 0x02, 0x02, 0x02, 0x02 }, { 0x09, 0x0a, 0x09, 0x0b }, { 0x03, 0x04, 0x05, 0x04 }, { 0x06, 0x07, 0x06, 0x08 }, { 0x00, 0x01, 0x00, 0x02 }, { 0x00, 0x01, 0x02 }, { 0x00, 0x01, 0x02 }, { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }, { 0x01, 0x01, 0x01, 0x01, 0x01, 0x01 }, { 0x02, 0x02, 0x02, 0x02, 0x02, 0x02 }, { 0x03, 0x03, 0x03, 0x03, 0x03, 0x03 }, { 0x04 }, { 0x05 }, { 0x06 }, { 0x07 }, { 0x00, 0x01 } };
  /**
   * Minimum time between frame advances for each animState, in the units of
   * HighScoreCanvas.lastFrameTime; filled by the static block in row order.
   */
  public static final short[] frameDurations = new short[18];
  /**
   * When false, update skips frame stepping entirely; types 2, 20 and 21 clear it.
   */
  public boolean animated;
  /**
   * Counts type 5 objects triggered in the right order; a wrong trigger resets it to 0, and
   * reaching openTarget raises event 17.
   */
  public static int openedCount;
  public static int openTarget;
  /**
   * Index into the three static tables; normally changed through setState so that the sequence
   * restarts.
   */
  public int animState;
  /**
   * Added to frameIndex when choosing the sprite; only type 4 sets it, to 0 or 1.
   */
  public int facing;
  public int sequenceIndex;
  /**
   * Meaning depends on type: for types 4 and 13 a value of 0 or more is a waypoint route, -1
   * patrols, -2 chases the hero and -3 freezes; type 2 keeps its start x here and type 17 keeps a
   * counter.
   */
  public int progress;
  /**
   * Per-type value: the start y for type 2, a lifetime for type 21, an update counter for type 11
   * and a target count for type 17.
   */
  public int limit;
  /**
   * For types 4 and 13 this is the step added to the waypoint index on each arrival; for type 2
   * the distance from the start; for type 22, 0 while normal and 1 while bounced.
   */
  public int phase;
  /**
   * Waypoint index for types 4, 13 and 10, and a countdown in updates for types 22 and 23.
   */
  public int timer2;
  /**
   * Per-type value: remaining hits for type 22, alert level 0..2 for type 13, last non-zero
   * direction for type 10, and a linked actor id (or -1) for types 17 and 18.
   */
  public int mode;
  /**
   * Target pixel position of the route code; goalX and goalY both 0 means no goal yet and forces a
   * waypoint fetch.
   */
  public int goalX;
  public int goalY;
  /**
   * Direction at the end of the previous update; a difference from direction makes types 4 and 13
   * change animation.
   */
  public int prevDirection;
  /**
   * Last horizontal (1 or 2) and vertical (3 or 4) direction actually moved, reused as the
   * sidestep direction when the way to the goal is blocked.
   */
  public int hLast;
  public int vLast;
  /**
   * Wanted horizontal step toward the goal (1 left, 2 right, 0 none) and vertical step (3 up, 4
   * down, 0 none).
   */
  public int hDir;
  public int vDir;
  /**
   * Cell from the previous update; type 13 fires tile code 9 on it once it moves into a new cell.
   */
  public int lastTileX;
  public int lastTileY;
  /**
   * blockedH is set when the wanted vertical step is blocked and makes hDir follow hLast, so the
   * object sidesteps horizontally; blockedV is the mirror case for a blocked horizontal step.
   */
  public boolean blockedH;
  public boolean blockedV;
  
  /**
   * Every Enemy reports an empty mask.
   */
  public final int getKeyMask()
  {
    return 0;
  }
  
  /**
   * x and y are pixel coordinates; they are stored both as whole pixels and in fixed point, and
   * the draw offsets anchor the sprite centred horizontally with its foot at posY.
   */
  public Enemy(Sprite[] frames, int layer, int x, int y, int type)
  {
    super(frames, layer);
    this.animated = true;
    this.blockedH = false;
    this.blockedV = false;
    this.type = type;
    this.posX = x;
    this.posY = y;
    // Shifting by 10 gives fixed point with 1024 per pixel, e.g. x 3 gives 3072; update recovers
    // posX with >> 10.
    this.fixedX = (x << 10);
    this.fixedY = (y << 10);
    this.drawY = (-this.boxHeight);
    // With a boxWidth of 16 this gives offsetX -8, so posX is the horizontal centre of the box.
    this.offsetX = (-(this.boxWidth >> 1));
    this.offsetY = (-this.boxFootHeight);
    // Every later switch on type picks the behaviour chosen here.
    switch (type)
    {
    default: 
      return;
    case 23: 
      // Type 23 uses animState 17, which alternates frames 0 and 1.
      setState(17);
      return;
    case 22: 
      // mode counts the hits type 22 can take: 5, or 1 when HighScoreCanvas.hasIAmProperty is set;
      // update removes it once mode drops to 0.
      this.mode = 5;
      if (HighScoreCanvas.hasIAmProperty) {
        this.mode = 1;
      }
      // baseY -5 lifts the sprite 5 pixels; fixedHeight holds the same value in fixed point
      // (-5120), so update's baseY = fixedHeight >> 10 keeps it at -5.
      this.baseY = -5;
      this.fixedHeight = (this.baseY << 10);
      return;
    case 2: 
      this.state = 2147483646;
      // Type 2 remembers its spawn point in progress and limit; update stops each axis once the
      // next position is phase pixels past it.
      this.progress = x;
      this.limit = y;
      this.animated = false;
      return;
    case 21: 
      this.animState = 0;
      this.progress = 0;
      // Type 21 lives for 10 updates: update counts progress up to limit and then removes it.
      this.limit = 10;
      this.animated = false;
      // -1536 is -1.5 pixels per update added to fixedHeight, so the height offset rises before it is
      // removed.
      this.heightVelocity = -1536;
      return;
    case 20: 
      this.animated = false;
      // Java's % keeps the sign of the left operand, so rand.nextInt() % 2 can be -1, 0 or 1.
      this.velocityX = (rand.nextInt() % 2 << 10);
      this.velocityY = (rand.nextInt() % 2 << 10);
      // Random start velocities of -1, 0 or 1 pixel and an upward push of 1 to 3 pixels; update
      // removes it once fixedHeight climbs back to 0.
      this.heightVelocity = (-(Math.abs(rand.nextInt() % 3) + 1) << 10);
      return;
    case 18: 
      setState(7);
      return;
    case 19: 
      setState(8);
      return;
    case 6: 
      setState(1);
      return;
    case 16: 
      this.boundTop = 0;
      this.boundBottom = 4;
      return;
    case 10: 
      this.boundBottom = 6;
      this.boundTop = 1;
      this.boundLeft = 1;
      this.boundRight = 1;
      // Type 10 starts inactive, with offsetX 0 so posX is its left edge and a foot height of one
      // cell width.
      this.active = false;
      this.offsetX = 0;
      this.boxFootHeight = game.cellPixelWidth;
      this.offsetY = (-this.boxFootHeight);
      return;
    case 12: 
      this.boundTop = 3;
      this.offsetY -= 6;
      return;
    case 11: 
      this.boundTop = 1;
      this.boundBottom = 5;
      this.boundRight = 4;
      this.boundLeft = 5;
      return;
    case 13: 
      // Type 13 starts heading right with a waypoint step of 1 and joins game.enemies; unregister
      // takes it out again.
      this.direction = 2;
      this.phase = 1;
      this.boundBottom = 1;
      this.boundLeft = 2;
      this.boundRight = 2;
      this.boundTop = 1;
      game.enemies.add(this);
      return;
    case 8: 
      this.boundBottom = 7;
      this.boundTop = -8;
      return;
    case 5: 
      this.boundTop = -1;
      this.boundBottom = 5;
      return;
    case 4: 
      this.direction = 2;
      // Type 4 starts moving right at 1024, one pixel per update, raised 8 pixels, and joins
      // game.enemies.
      this.velocityX = 1024;
      setState(0);
      this.phase = 1;
      this.baseY = -8;
      this.fixedHeight = (this.baseY << 10);
      game.enemies.add(this);
      return;
    }
  }
  
  /**
   * Dispatches first on this object's type and then on the event code; any pair not listed is
   * ignored. What value carries depends on the event.
   */
  public final void onCollision(GameObject other, int event, int value, int extra)
  {
    switch (this.type)
    {
    default: 
      return;
    case 14: 
      switch (event)
      {
      case 20: 
        // Reports event 23 with its tile coordinates, where pixels >> tileShift gives a tile
        // index, then removes itself.
        game.instance.handleEvent(this, 23, this.posX >> game.tileShift, this.posY >> game.tileShift);
        unregister();
        return;
      default: 
        return;
      }
    case 13: 
    case 4: 
      switch (event)
      {
      case 10: 
        // Event 10 drops mode to 0, event 39 switches the route to chasing the hero (-2), 38
        // freezes it (-3), and 16 selects the route given in value.
        this.mode = 0;
        return;
      case 39: 
        this.progress = -2;
        return;
      case 38: 
        this.progress = -3;
        return;
      case 16: 
        this.progress = value;
        return;
      }
      return;
    case 12: 
      switch (event)
      {
      case 18: 
        this.frameIndex = 1;
        // Event 18 always shows frame 1, but only a progress of 1..3 passes event 6 to the hero
        // with progress - 1 (0..2); zeroing progress afterwards makes that a one-time hand-over.
        if ((this.progress > 0) && (this.progress < 4))
        {
          game.instance.hero.onCollision(this, 6, 3, this.progress - 1);
          this.progress = 0;
        }
        return;
      default: 
        return;
      }
    case 16: 
      switch (event)
      {
      case 25: 
        // mode 1 stops the speech icon that render draws only while mode is 0; the event also
        // reports progress and the current frame.
        this.mode = 1;
        game.instance.handleEvent(this, 2, this.progress, this.frameIndex);
        return;
      default: 
        return;
      }
    case 18: 
      switch (event)
      {
      case 13: 
        unregister();
        return;
      default: 
        return;
      }
    case 17: 
      switch (event)
      {
      case 13: 
        // Event 13 removes a type 17 object only when its counter is exactly 1.
        if (this.progress == 1) {
          unregister();
        }
        return;
      case 32: 
        // Event 33 fires only when progress lands exactly on limit, and 34 only when it leaves
        // limit downwards. With limit 3: 2 + 1 fires 33, then 3 - 1 fires 34, while 2 + 2 = 4
        // fires neither.
        boolean wasFull = false;
        if (this.progress == this.limit) {
          wasFull = true;
        }
        this.progress += value;
        if (this.progress == this.limit) {
          game.instance.handleEvent(this, 33, 0, 0);
        } else if ((wasFull) && (this.progress < this.limit)) {
          game.instance.handleEvent(this, 34, 0, 0);
        }
        return;
      }
      return;
    case 10: 
      switch (event)
      {
      case 14: 
        // A push is taken only when the block is at rest; it keeps the direction only if the tile
        // in that direction is tile 24, otherwise direction is reset to 0.
        if ((value == 0) || (this.velocityX != 0) || (this.velocityY != 0)) {
          return;
        }
        this.direction = value;
        // The neighbour cell for each direction: 1 is x - 1, 2 is x + 1, 3 is y - 1 and 4 is y +
        // 1.
        int targetX = this.cellX;
        int targetY = this.cellY;
        switch (this.direction)
        {
        case 1: 
          targetX--;
          break;
        case 2: 
          targetX++;
          break;
        case 3: 
          targetY--;
          break;
        case 4: 
          targetY++;
        }
        if (game.instance.getTile(targetX, targetY) != 24) {
          this.direction = 0;
        }
        return;
      case 16: 
        // A route other than -1 resumes the last non-zero direction saved in mode.
        this.progress = value;
        if (this.progress != -1) {
          this.direction = this.mode;
        }
        return;
      }
      return;
    case 11: 
      switch (event)
      {
      case 13: 
        // Resetting limit restarts update's count, which sets frameIndex back to 0 on the third
        // update after this event; values 1..4 show that frame until then.
        this.limit = 0;
        switch (value)
        {
        case 4: 
          this.frameIndex = 4;
          return;
        case 3: 
          this.frameIndex = 3;
          return;
        case 2: 
          this.frameIndex = 2;
          return;
        case 1: 
          this.frameIndex = 1;
          return;
        }
        return;
      default: 
        return;
      }
    case 8: 
      {
        int tileX = this.posX >> game.tileShift;
        // The tile is sampled 2 pixels below posY, under the object's foot.
        int tileY = this.posY + 2 >> game.tileShift;
        int tile = game.instance.getTile(tileX, tileY);
        switch (event)
        {
        case 37: 
          boolean free = true;
          // The bottom bound is briefly reduced by 3 so a hero standing just below also counts as
          // blocking; it is restored before the switch is used.
          this.boundBottom -= 3;
          // Every hero is tested; a single overlap keeps the switch from turning on.
          for (int j = 0; j < game.instance.heroes.length; j++) {
            if (collidesWith(game.instance.heroes[j])) {
              free = false;
            }
          }
          this.boundBottom += 3;
          if (free && !this.active)
          {
            this.active = true;
            // While active the bottom bound stays 4 lower and tile 0 below becomes tile 1; event 9
            // undoes both.
            this.boundBottom -= 4;
            if (tile == 0) {
              game.instance.setTile(1, tileX, tileY);
            }
          }
          return;
        case 9: 
          if (this.active)
          {
            this.active = false;
            this.boundBottom += 4;
            if (tile == 1) {
              game.instance.setTile(0, tileX, tileY);
            }
          }
          return;
        }
        return;
      }
    case 5: 
      switch (event)
      {
      case 8: 
        if (this.progress == 0)
        {
          // Only an object not yet lit (progress 0) reacts. It is accepted if its limit equals the
          // number already opened, or if limit is -1 for any order. With limits 0, 1, 2 and
          // openTarget 3, triggering them in that order raises event 17 on the third.
          if ((this.limit == openedCount) || (this.limit == -1))
          {
            game.instance.handleEvent(this, 8, 0, 0);
            openedCount += 1;
            if (openedCount == openTarget) {
              game.instance.handleEvent(this, 17, 0, 0);
            }
            this.progress = 1;
            // A type 6 object is made 1 pixel below, on layer 10, and drawn 11 pixels above its
            // position.
            Enemy flame = new Enemy(game.fireFrames, 10, this.posX, this.posY + 1, 6);
            flame.baseY = -11;
            flame.fixedHeight = (flame.baseY << 10);
            return;
          }
          // A wrong order reports event 2, resets the shared count, sets progress to 0 on every
          // entry of GameScreen.lights (each cast to Enemy) and unregisters every type 6 actor.
          game.instance.handleEvent(this, 2, 1, 0);
          openedCount = 0;
          for (int i = 0; i < GameScreen.lights.count; i++)
          {
            Enemy pickup = (Enemy)GameScreen.lights.entities[i];
            pickup.progress = 0;
          }
          for (int i = 0; i < game.actors.count; i++)
          {
            GameObject actor = game.actors.entities[i];
            if (actor.type == 6) {
              actor.unregister();
            }
          }
        }
        return;
      default: 
        return;
      }
    }
  }
  
  /**
   * nextX and nextY are the whole-pixel position after this update's velocity, read by types 2 and
   * 13 and by the route code before the velocity is applied at the end; e.g. fixedX 5120 plus
   * velocityX 512 gives 5632 >> 10 = 5.
   */
  public final void update(int tick)
  {
    int nextX = this.fixedX + this.velocityX >> 10;
    int nextY = this.fixedY + this.velocityY >> 10;
    // Types 4 and 13 leave the switch with a plain break and continue with the shared path-following code below.
    movement:
    {
      switch (this.type)
      {
      default: 
        break movement;
      case 2: 
        // Only one axis is checked, X before Y. Example: progress 40, phase 16, moving right stops
        // once nextX reaches 56; velocity is zeroed before integration, so that update adds no
        // further movement.
        if (this.velocityX > 0)
        {
          if (nextX >= this.progress + this.phase) {
            this.velocityX = 0;
          }
        }
        else if (this.velocityX < 0)
        {
          if (nextX <= this.progress - this.phase) {
            this.velocityX = 0;
          }
        }
        else if (this.velocityY > 0)
        {
          if (nextY >= this.limit + this.phase) {
            this.velocityY = 0;
          }
        }
        else if ((this.velocityY < 0) && (nextY <= this.limit - this.phase)) {
          this.velocityY = 0;
        }
        // Any overlapping object in game.effects of type 4 or 13 is unregistered.
        for (int k = 0; k < game.effects.count; k++)
        {
          GameObject effect = game.effects.entities[k];
          if (collidesWith(effect)) {
            switch (effect.type)
            {
            case 4: 
            case 13: 
              effect.unregister();
            }
          }
        }
        // Once both velocities are 0 it reports event 4 at the tile under posX and a Y worked out
        // from its box offsets, then removes itself.
        if ((this.velocityX == 0) && (this.velocityY == 0))
        {
          game.instance.handleEvent(this, 4, this.posX >> game.tileShift, this.posY - (this.offsetY >> 1) - (this.boxHeight >> 1) >> game.tileShift);
          unregister();
        }
        break movement;
      case 3: 
        // On touching the hero, type 3 passes event 6 with its type and progress, and type 7
        // passes its type and 0; each then removes itself.
        if (collidesWith(game.instance.hero))
        {
          game.instance.hero.onCollision(this, 6, this.type, this.progress);
          unregister();
        }
        break movement;
      case 4: 
        break;
      case 7: 
        if (collidesWith(game.instance.hero))
        {
          game.instance.hero.onCollision(this, 6, this.type, 0);
          unregister();
        }
        break movement;
      case 9: 
        // Type 9 lasts a single update; the return skips movement and animation.
        this.active = false;
        unregister();
        return;
      case 10: 
        this.cellX = (this.posX >> game.tileShift);
        // posY - 1 maps an object standing on a cell's lower boundary to the cell above it.
        this.cellY = (this.posY - 1 >> game.tileShift);
        // Runs once, on the first update, to take the object out of HighScoreCanvas.entityList;
        // limit 1 keeps it from running again.
        if (this.limit == 0)
        {
          this.limit = 1;
          HighScoreCanvas.entityList.remove(this);
        }
        if (this.progress != -1)
        {
          // Turns happen only at exact cell alignment. When the current cell equals waypoint
          // timer2, the index advances and the direction points at the next waypoint, with X
          // differences tested before Y.
          if ((this.posX % game.cellPixelWidth == 0) && (this.posY % game.cellPixelHeight == 0))
          {
            short[] waypoint = game.instance.getWaypoint(this.progress, this.timer2);
            if ((this.cellX == waypoint[0]) && (this.cellY == waypoint[1]))
            {
              this.timer2 += 1;
              short[] nextWaypoint = game.instance.getWaypoint(this.progress, this.timer2);
              if (nextWaypoint[0] > this.cellX) {
                this.direction = 2;
              } else if (nextWaypoint[0] < this.cellX) {
                this.direction = 1;
              } else if (nextWaypoint[1] < this.cellY) {
                this.direction = 3;
              } else if (nextWaypoint[1] > this.cellY) {
                this.direction = 4;
              }
            }
          }
        }
        else if (((this.velocityX != 0) || (this.velocityY != 0)) && (this.posX % game.cellPixelWidth == 0) && (this.posY % game.cellPixelHeight == 0))
        {
          this.direction = 0;
          this.velocityX = 0;
          this.velocityY = 0;
        }
        switch (this.direction)
        {
        case 1: 
          // 1024 is exactly one pixel per update, so posX and posY pass every pixel and the
          // alignment tests above can match.
          this.velocityX = -1024;
          this.velocityY = 0;
          break;
        case 2: 
          this.velocityX = 1024;
          this.velocityY = 0;
          break;
        case 3: 
          this.velocityY = -1024;
          this.velocityX = 0;
          break;
        case 4: 
          this.velocityY = 1024;
          this.velocityX = 0;
        }
        if (this.direction != 0) {
          // mode keeps the last non-zero direction; event 16 copies it back into direction.
          this.mode = this.direction;
        }
        break movement;
      case 11: 
        // Counts updates since the last event 13; frame 0 comes back on the third, and limit keeps
        // growing after that.
        this.limit += 1;
        if (this.limit == 3) {
          this.frameIndex = 0;
        }
        break movement;
      case 13: 
        {
          // A frozen type 13 leaves update at once, so it neither moves nor animates.
          if (this.progress == -3) {
            return;
          }
          this.cellX = (nextX >> game.tileShift);
          this.cellY = (nextY >> game.tileShift);
          Hero hero = game.instance.hero;
          // Manhattan distance in pixels. From mode 0 a distance under 45 gives 1; at 46 mode 1
          // stays 1, since only a distance over 47 resets it; under 35 gives 2. A hero who is
          // carrying always forces 0.
          int distance = Math.abs(this.posX - hero.posX) + Math.abs(this.posY - hero.posY);
          if ((!hero.carrying) && (this.mode == 0) && (distance < 45)) {
            this.mode = 1;
          } else if (hero.carrying) {
            this.mode = 0;
          } else if ((this.mode == 1) && (distance < 35)) {
            this.mode = 2;
          } else if (distance > 47) {
            this.mode = 0;
          }
          // Below mode 2 the object returns here, so it stands still and does not animate.
          if (this.mode != 2) {
            return;
          }
          // The tile ahead is looked up one step of whole pixels ahead, in the direction of
          // movement.
          int aheadX = this.cellX;
          if (this.velocityX < 0) {
            aheadX = this.posX + (this.velocityX >> 10) >> game.tileShift;
          } else if (this.velocityX > 0) {
            aheadX = this.posX + (this.velocityX >> 10) >> game.tileShift;
          }
          // triggerTile is sent code 4 for the tile one step ahead, 10 for the current cell, and 9
          // for the previous cell once the cell has changed; the plain breaks lead into the shared
          // route code.
          game.instance.triggerTile(this, aheadX, this.cellY, 4);
          game.instance.triggerTile(this, this.cellX, this.cellY, 10);
          if ((this.lastTileX == this.cellX) && (this.lastTileY == this.cellY)) {
            break;
          }
          game.instance.triggerTile(this, this.lastTileX, this.lastTileY, 9);
          break;
        }
      case 17: 
      case 18: 
        {
          GameObject linked;
          // mode holds an actor id; once that actor can't be found or no longer overlaps, mode
          // becomes -1 and stays there.
          if ((this.mode != -1) && (((linked = game.instance.findActorById(this.mode)) == null) || (!collidesWith(linked)))) {
            this.mode = -1;
          }
          break movement;
        }
      case 20: 
        // Adding 1024 to heightVelocity each update slows the rise and turns it into a fall; e.g.
        // a start of -3072 becomes -2048, -1024, 0 and then positive.
        this.heightVelocity += 1024;
        if (this.fixedHeight >= 0) {
          unregister();
        }
        break movement;
      case 21: 
        this.progress += 1;
        if (this.progress >= this.limit) {
          unregister();
        }
        break movement;
      case 22: 
        {
          // leftX and rightX lie one pixel beyond the box edges, and upY and downY one pixel above
          // and below posY.
          int tileX = this.posX >> game.tileShift;
          int tileY = this.posY >> game.tileShift;
          int leftX = this.posX + this.offsetX - 1 >> game.tileShift;
          int rightX = this.posX - this.offsetX + 1 >> game.tileShift;
          int upY = this.posY - 1 >> game.tileShift;
          int downY = this.posY + 1 >> game.tileShift;
          int nextTileX = this.fixedX + this.velocityX >> 10 >> game.tileShift;
          int nextTileY = this.fixedY + this.velocityY >> 10 >> game.tileShift;
          // blocked tests the tile under the position this update would reach.
          boolean blocked = game.instance.isBlocked(this, nextTileX, nextTileY, game.instance.getTile(nextTileX, nextTileY));
          int savedVelocityX = this.velocityX;
          int savedVelocityY = this.velocityY;
          // isBlocked is given this object, so each probe sets a unit velocity pointing the
          // probe's way; the real velocity is restored afterwards.
          this.velocityX = 0;
          this.velocityY = -1;
          boolean freeUp = !game.instance.isBlocked(this, nextTileX, upY, game.instance.getTile(nextTileX, upY));
          this.velocityY = 1;
          boolean freeDown = !game.instance.isBlocked(this, nextTileX, downY, game.instance.getTile(nextTileX, downY));
          this.velocityY = 0;
          this.velocityX = 1;
          boolean freeRight = !game.instance.isBlocked(this, rightX, tileY, game.instance.getTile(rightX, tileY));
          this.velocityX = -1;
          boolean freeLeft = !game.instance.isBlocked(this, leftX, tileY, game.instance.getTile(leftX, tileY));
          this.velocityX = savedVelocityX;
          this.velocityY = savedVelocityY;
          // Hitting a wall at more than 1.5 pixels per update bounces: velocity reverses, a hop
          // starts with heightVelocity -3072, and phase 1 takes over. Example: moving right at
          // 5120 becomes -5120 with animState 13. A slower hit just stops.
          if ((blocked) && (this.phase == 0))
          {
            if (Math.abs(this.velocityX + this.velocityY) > 1536)
            {
              this.phase = 1;
              this.heightVelocity = -3072;
              this.velocityX = (-this.velocityX);
              this.velocityY = (-this.velocityY);
              if (this.velocityX > 0) {
                setState(14);
              } else if (this.velocityX < 0) {
                setState(13);
              } else if (this.velocityY > 0) {
                setState(15);
              } else if (this.velocityY < 0) {
                setState(16);
              }
              this.direction = 0;
            }
            else
            {
              this.velocityX = 0;
              this.velocityY = 0;
              this.direction = 0;
            }
          }
          else if (this.phase == 0)
          {
            GameObject target = game.instance.hero;
            int direction = 0;
            boolean clear = true;
            // The hero is chased only when in the same row or column, the neighbouring tile that
            // way is free, and every tile from this cell up to the hero's cell is walkable.
            if ((target.cellX < tileX) && (target.cellY == tileY) && (freeLeft))
            {
              for (int x = tileX; x > target.cellX; x--) {
                if (!isWalkable(game.instance.getTile(x, tileY)))
                {
                  clear = false;
                  break;
                }
              }
              if (clear) {
                direction = 1;
              }
            }
            else if ((target.cellX > tileX) && (target.cellY == tileY) && (freeRight))
            {
              for (int x = tileX; x < target.cellX; x++) {
                if (!isWalkable(game.instance.getTile(x, tileY)))
                {
                  clear = false;
                  break;
                }
              }
              if (clear) {
                direction = 2;
              }
            }
            else if ((target.cellY > tileY) && (target.cellX == tileX) && (freeDown))
            {
              for (int y = tileY; y < target.cellY; y++) {
                if (!isWalkable(game.instance.getTile(tileX, y)))
                {
                  clear = false;
                  break;
                }
              }
              if (clear) {
                direction = 4;
              }
            }
            else if ((target.cellY < tileY) && (target.cellX == tileX) && (freeUp))
            {
              for (int y = tileY; y > target.cellY; y--) {
                if (!isWalkable(game.instance.getTile(tileX, y)))
                {
                  clear = false;
                  break;
                }
              }
              if (clear) {
                direction = 3;
              }
            }
            else {
              direction = 0;
            }
            // A new direction is taken only when at rest; moving the same way or having no target
            // sets direction directly.
            if ((direction != 0) && (direction != this.direction))
            {
              if ((this.velocityX == 0) && (this.velocityY == 0)) {
                this.direction = direction;
              }
            }
            else {
              this.direction = direction;
            }
          }
          else if ((this.phase == 1) && (this.timer2 == 0))
          {
            this.heightVelocity += 512;
            this.direction = 0;
            // Once the hop lands, fixedHeight reaches 0; it then stays dazed for 40 updates with a
            // star above it.
            if (this.fixedHeight >= 0)
            {
              this.baseY = (this.fixedHeight = 0);
              this.timer2 = 40;
              this.heightVelocity = 0;
              // The type 23 object gets the same 40-update timer, so its own countdown removes it
              // when the daze ends.
              Enemy star = new Enemy(game.starFrames, 0, this.posX, this.posY, 23);
              star.timer2 = this.timer2;
              star.baseY = (-this.boxHeight + 5);
              star.fixedHeight = (star.baseY << 10);
            }
          }
          if (this.timer2 != 0)
          {
            // While dazed and on the ground, a type 26 tile costs one hit and fires event 40.
            // Setting timer2 to 0 makes the decrement below give -1, so it recovers at once; at
            // mode 0 it is removed and event 47 fires.
            if ((this.baseY >= 0) && (game.instance.getTile(tileX, tileY) == 26))
            {
              this.mode -= 1;
              game.instance.handleEvent(this, 40, this.posX, this.posY + 1);
              this.timer2 = 0;
              if (this.mode <= 0)
              {
                unregister();
                game.instance.handleEvent(this, 47, this.posX, this.posY);
              }
            }
            // Counts down the 40-update daze, then restores the 5-pixel lift, phase 0 and
            // animState 12.
            this.timer2 -= 1;
            if (this.timer2 <= 0)
            {
              this.baseY = -5;
              this.fixedHeight = (this.baseY << 10);
              this.phase = 0;
              this.timer2 = 0;
              setState(12);
            }
          }
          switch (this.direction)
          {
          case 0: 
            // With no direction it slows by 256 per update on each axis; every change here is a
            // multiple of 256, so it lands exactly on 0, e.g. 5120 stops after 20 updates.
            if (this.velocityX > 0) {
              this.velocityX -= 256;
            } else if (this.velocityX < 0) {
              this.velocityX += 256;
            }
            if (this.velocityY < 0) {
              this.velocityY += 256;
            } else if (this.velocityY > 0) {
              this.velocityY -= 256;
            }
            break;
          case 1: 
            if (this.phase == 0)
            {
              // Steering only works in phase 0: 512 per update up to a cap of 5120 (5 pixels), so
              // full speed from rest takes 10 updates, and the other axis is zeroed.
              this.velocityX -= 512;
              this.velocityX = Math.max(this.velocityX, -5120);
              this.velocityY = 0;
              setState(10);
            }
            break;
          case 2: 
            if (this.phase == 0)
            {
              this.velocityX += 512;
              this.velocityX = Math.min(this.velocityX, 5120);
              this.velocityY = 0;
              setState(9);
            }
            break;
          case 3: 
            if (this.phase == 0)
            {
              this.velocityY -= 512;
              this.velocityY = Math.max(this.velocityY, -5120);
              this.velocityX = 0;
              setState(11);
            }
            break;
          case 4: 
            if (this.phase == 0)
            {
              this.velocityY += 512;
              this.velocityY = Math.min(this.velocityY, 5120);
              this.velocityX = 0;
              setState(12);
            }
            break;
          }
          break movement;
        }
      case 23: 
        // Removal happens only when the count reaches exactly 0.
        this.timer2 -= 1;
        if (this.timer2 == 0) {
          unregister();
        }
        break movement;
      }
      // Shared route code, reached only by types 4 and 13; a frozen route skips it and the
      // movement below.
      if (this.progress == -3) {
        return;
      }
      this.cellX = (nextX >> game.tileShift);
      this.cellY = (nextY >> game.tileShift);
      // Type 4 moves one pixel per update and type 13 half a pixel.
      int speed = this.type == 4 ? 1024 : 512;
      if (this.progress > -1)
      {
        // A new goal is fetched on arrival or before any goal exists; with timer2 starting at 0
        // and phase 1, the first goal is waypoint 1. In mode 1, arriving while at the last
        // waypoint index unregisters the object, though this update still runs to the end.
        if (((this.posX == this.goalX) && (this.posY == this.goalY)) || ((this.goalX == 0) && (this.goalY == 0)))
        {
          if ((this.mode == 1) && (this.timer2 == game.instance.waypointCounts[this.progress] - 1)) {
            unregister();
          }
          this.timer2 += this.phase;
          short[] waypoint = game.instance.getWaypoint(this.progress, this.timer2);
          this.goalX = waypoint[0];
          this.goalY = waypoint[1];
        }
      }
      else if (this.progress == -2)
      {
        // Chasing refreshes the goal to the hero's current pixel position every update.
        this.goalX = game.instance.hero.posX;
        this.goalY = game.instance.hero.posY;
      }
      if (this.progress == -1)
      {
        // Patrol flips between right and left whenever its own cell is blocked; any other
        // direction is left as it was.
        int tile = game.instance.getTile(this.cellX, this.cellY);
        boolean blocked = game.instance.isBlocked(this, this.cellX, this.cellY, tile);
        if ((this.progress == -1) && (blocked))
        {
          if (this.direction == 2) {
            this.direction = 1;
          } else {
            this.direction = 2;
          }
        }
      }
      if (this.progress != -1)
      {
        // The remaining distance on each axis decides which axis is tried first.
        int distX = Math.abs(this.posX - this.goalX);
        int distY = Math.abs(this.posY - this.goalY);
        if (!this.blockedV) {
          this.vDir = (this.posY < this.goalY ? 4 : this.posY == this.goalY ? 0 : 3);
        }
        if (!this.blockedH) {
          this.hDir = (this.posX < this.goalX ? 2 : this.posX == this.goalX ? 0 : 1);
        }
        int tileY = this.posY >> game.tileShift;
        // Left and right are probed one pixel beyond the box edges on the current row; up and down
        // are probed at both box edges, so both columns must be free.
        int leftX = this.posX + this.offsetX - 1 >> game.tileShift;
        int rightX = this.posX - this.offsetX + 1 >> game.tileShift;
        int leftEdgeX = this.posX + this.offsetX >> game.tileShift;
        int rightEdgeX = this.posX - this.offsetX >> game.tileShift;
        int upY = this.posY - 1 >> game.tileShift;
        int downY = this.posY + 1 >> game.tileShift;
        int verticalMove = 0;
        int horizontalMove = 0;
        // Each probe sets the velocity first because isBlocked is given this object and may read
        // its velocity; the velocity is then cleared and set again from direction below.
        this.direction = 0;
        this.velocityX = 0;
        this.velocityY = (-speed);
        boolean freeUp = (!game.instance.isBlocked(this, leftEdgeX, upY, game.instance.getTile(leftEdgeX, upY))) && (!game.instance.isBlocked(this, rightEdgeX, upY, game.instance.getTile(rightEdgeX, upY)));
        this.velocityY = speed;
        boolean freeDown = (!game.instance.isBlocked(this, leftEdgeX, downY, game.instance.getTile(leftEdgeX, downY))) && (!game.instance.isBlocked(this, rightEdgeX, downY, game.instance.getTile(rightEdgeX, downY)));
        this.velocityY = 0;
        this.velocityX = speed;
        boolean freeRight = !game.instance.isBlocked(this, rightX, tileY, game.instance.getTile(rightX, tileY));
        this.velocityX = (-speed);
        boolean freeLeft = !game.instance.isBlocked(this, leftX, tileY, game.instance.getTile(leftX, tileY));
        this.velocityX = 0;
        // In mode 1 every probe counts as free, so walls are ignored.
        if (this.mode == 1) {
          freeLeft = freeRight = freeDown = freeUp = true;
        }
        // A blocked vertical step starts a horizontal sidestep unless a vertical sidestep is
        // already on; otherwise a blocked horizontal step starts a vertical one.
        if (((this.vDir == 3) && (!freeUp)) || ((this.vDir == 4) && (!freeDown))) {
          if (!this.blockedV) {
            this.blockedH = true;
          }
        } else if ((((this.hDir == 1) && (!freeLeft)) || ((this.hDir == 2) && (!freeRight))) && (!this.blockedH)) {
          this.blockedV = true;
        }
        if (this.blockedH)
        {
          // A sidestep that runs into a wall too reverses, e.g. sidestepping left (hLast 1) with
          // the left side blocked switches to right (2).
          if ((this.hLast == 1) && (!freeLeft)) {
            this.hLast = 2;
          } else if ((this.hLast == 2) && (!freeRight)) {
            this.hLast = 1;
          }
          this.hDir = this.hLast;
        }
        if (this.blockedV)
        {
          if ((this.vLast == 3) && (!freeUp)) {
            this.vLast = 4;
          } else if ((this.vLast == 4) && (!freeDown)) {
            this.vLast = 3;
          }
          this.vDir = this.vLast;
        }
        boolean wasBlockedH = this.blockedH;
        boolean wasBlockedV = this.blockedV;
        // A free vertical step ends a horizontal sidestep, and a free horizontal step ends a
        // vertical one.
        if ((this.vDir == 3) && (freeUp))
        {
          this.blockedH = false;
          verticalMove = 3;
        }
        else if ((this.vDir == 4) && (freeDown))
        {
          this.blockedH = false;
          verticalMove = 4;
        }
        if ((this.hDir == 1) && (freeLeft))
        {
          this.blockedV = false;
          horizontalMove = 1;
        }
        else if ((this.hDir == 2) && (freeRight))
        {
          this.blockedV = false;
          horizontalMove = 2;
        }
        // The axis with the smaller remaining distance is normally tried first; a change in either
        // blocked flag overrides that choice.
        boolean preferVertical = distY < distX;
        if (wasBlockedH != this.blockedH) {
          preferVertical = true;
        }
        if (wasBlockedV != this.blockedV) {
          preferVertical = false;
        }
        // Example: a goal 10 pixels right and 3 pixels down gives distY 3 < distX 10, so a free
        // downward step is taken before any step to the right.
        if (preferVertical)
        {
          if (verticalMove == 3) {
            this.direction = 3;
          } else if (verticalMove == 4) {
            this.direction = 4;
          } else if (horizontalMove == 1) {
            this.direction = 1;
          } else if (horizontalMove == 2) {
            this.direction = 2;
          }
        }
        else if (horizontalMove == 1) {
          this.direction = 1;
        } else if (horizontalMove == 2) {
          this.direction = 2;
        } else if (verticalMove == 3) {
          this.direction = 3;
        } else if (verticalMove == 4) {
          this.direction = 4;
        }
      }
      // Animation changes only on a change of direction: type 4 uses state 0 for left or right and
      // 2 otherwise, and type 13 uses states 3..6 for directions 1..4, keeping its state at
      // direction 0.
      if (this.prevDirection != this.direction)
      {
        if (this.type == 4) {
          if ((this.direction == 2) || (this.direction == 1)) {
            setState(0);
          } else {
            setState(2);
          }
        }
        if (this.type == 13) {
          switch (this.direction)
          {
          case 1: 
            setState(3);
            break;
          case 2: 
            setState(4);
            break;
          case 3: 
            setState(5);
            break;
          case 4: 
            setState(6);
          }
        }
      }
      // direction holds the direction code: 1 left, 2 right, 3 up, 4 down, 0 none.
      switch (this.direction)
      {
      // There is no case for 0, so with no direction the velocity stays as it is: zeroed by the
      // probe code when following a goal, or kept from before while patrolling.
      case 1: 
        this.hLast = 1;
        this.velocityX = (-speed);
        this.velocityY = 0;
        break;
      case 2: 
        this.hLast = 2;
        this.velocityX = speed;
        this.velocityY = 0;
        break;
      case 3: 
        this.vLast = 3;
        this.velocityY = (-speed);
        this.velocityX = 0;
        break;
      case 4: 
        this.vLast = 4;
        this.velocityY = speed;
        this.velocityX = 0;
      }
      // Type 4 faces 1 when moving right or up, which shifts the sprite index by one in render.
      if (this.type == 4) {
        if ((this.velocityX > 0) || (this.velocityY < 0)) {
          this.facing = 1;
        } else {
          this.facing = 0;
        }
      }
    }
    // Every type that gets here moves: e.g. fixedX 5120 plus 512 leaves posX at 5, and one more
    // update gives 6144, so posX becomes 6.
    this.fixedX += this.velocityX;
    this.fixedY += this.velocityY;
    // heightVelocity acts as a vertical speed for the height offset: fixedHeight grows by
    // heightVelocity each update and baseY is fixedHeight in whole pixels.
    this.fixedHeight += this.heightVelocity;
    this.posX = (this.fixedX >> 10);
    this.posY = (this.fixedY >> 10);
    this.baseY = (this.fixedHeight >> 10);
    if (this.animated)
    {
      this.frameDelay = frameDurations[this.animState];
      // The frame advances once at least frameDelay has passed since timer and wraps with the row
      // length.
      if (HighScoreCanvas.lastFrameTime - this.timer >= this.frameDelay)
      {
        this.timer = HighScoreCanvas.lastFrameTime;
        this.sequenceIndex += 1;
        this.sequenceIndex %= frameSequences[this.animState].length;
      }
      // A smaller index in the same state means the sequence wrapped, so one full cycle is done;
      // type 19 (state 8, three frames) is then removed after playing them once.
      if ((this.sequenceIndex < this.prevSequenceIndex) && (this.prevAnimState == this.animState)) {
        finishAnimation();
      }
      this.prevSequenceIndex = this.sequenceIndex;
      this.frameIndex = frameSequences[this.animState][this.sequenceIndex];
      this.prevAnimState = this.animState;
    }
    // Saved for the next update's comparisons of cell and direction.
    this.lastTileX = this.cellX;
    this.lastTileY = this.cellY;
    this.prevDirection = this.direction;
  }
  
  /**
   * Only tiles 0, 1 and 25 count as walkable for type 22's line-of-sight scan; any other tile
   * breaks it.
   */
  public final boolean isWalkable(int tile)
  {
    switch (tile)
    {
    default: 
      return false;
    case 0: 
    case 1: 
    case 25: 
      return true;
    }
  }
  
  /**
   * Called by update after each full animation cycle; only type 19 reacts, by removing itself.
   */
  public final void finishAnimation()
  {
    switch (this.type)
    {
    case 19: 
      unregister();
    }
  }
  
  /**
   * Types 4 and 13 first play sound 1 and report events 40 and 29 at their position. Listed types
   * leave game.effects and sometimes game.enemies, and every object is queued for removal from
   * HighScoreCanvas.gameState. Code in update goes on after calling this, so the object still
   * moves and animates for the rest of that update.
   */
  public final void unregister()
  {
    if ((this.type == 4) || (this.type == 13))
    {
      Sprite.playSound(1, false);
      game.instance.handleEvent(this, 40, this.posX, this.posY + 1);
      game.instance.handleEvent(this, 29, this.posX, this.posY);
    }
    switch (this.type)
    {
    case 24: 
      game.effects.remove(this);
      break;
    case 22: 
    case 18: 
    case 17: 
    case 14: 
    case 13: 
    case 8: 
    case 4: 
      game.effects.remove(this);
      game.enemies.remove(this);
      break;
    }
    HighScoreCanvas.gameState.queueRemove(this);
  }
  
  /**
   * Setting the current state again does nothing, so an animation already running isn't restarted;
   * a new state starts at its first frame with the timer reset.
   */
  public final void setState(int newState)
  {
    if (this.animState != newState)
    {
      this.animState = newState;
      this.timer = HighScoreCanvas.lastFrameTime;
      this.frameDelay = frameDurations[this.animState];
      this.sequenceIndex = 0;
      this.frameIndex = frameSequences[this.animState][this.sequenceIndex];
    }
  }
  
  public final void render(Graphics graphics, int originX, int originY)
  {
    // A negative frameIndex hides the object.
    if (this.frameIndex < 0) {
      return;
    }
    int shiftX = 0;
    int shiftY = 0;
    // An entry of 0 means no shift.
    if (frameOffsets[this.animState][this.sequenceIndex] != 0)
    {
      // high nibble is the horizontal shift, low nibble the vertical one
      byte packed = frameOffsets[this.animState][this.sequenceIndex];
      // The mask is needed because byte is signed and >> would carry the sign bit; each shift ends
      // up in 0..15.
      shiftX = packed >> 4 & 0xF;
      shiftY = packed & 0xF;
    }
    switch (this.type)
    {
    default: 
      break;
    case 20: 
      // Type 20 also draws sprite 1, 2 pixels higher, before its current frame.
      this.sprites[1].draw(graphics, this.posX + this.offsetX + originX + shiftX, this.posY + originY - 2 + shiftY);
      break;
    case 22: 
    case 16: 
    case 13: 
    case 4: 
      // The shadow is centred on the box's horizontal middle and sits around its bottom edge, 2
      // pixels higher.
      game.shadowSprites[1].draw(graphics, this.posX + this.offsetX + originX + (this.boxWidth >> 1) - (game.shadowSprites[1].width >> 1), this.posY + this.drawY + originY + this.boxHeight - (game.shadowSprites[1].height >> 1) - 2);
      break;
    }
    this.sprites[this.frameIndex + this.facing].draw(graphics, this.posX + this.offsetX + originX + shiftX, this.posY + originY + this.baseY + this.drawY + shiftY);
    // Type 6 is drawn without drawShadows.
    if (this.type != 6) {
      game.instance.drawShadows(graphics, this, originX, originY);
    }
    if (this.type == 13)
    {
      // Type 13 shows speech frame 1 in mode 1, and an idle type 16 on a route shows speech frame
      // 0, each centred 3 pixels above the sprite.
      if (this.mode == 1) {
        game.speechFrames[1].draw(graphics, this.posX - (game.speechFrames[1].width >> 1) + originX + shiftX, this.posY + originY + this.baseY + this.drawY + shiftY - game.speechFrames[1].height - 3);
      }
    }
    else if ((this.type == 16) && (this.mode == 0) && (this.progress != -1) && (this.phase == 0)) {
      game.speechFrames[0].draw(graphics, this.posX - (game.speechFrames[0].width >> 1) + originX + shiftX, this.posY + originY + this.baseY + this.drawY + shiftY - game.speechFrames[0].height - 3);
    }
  }
  
  static
  {
    // Fills exactly 18 entries, one per frameSequences row, in animState order.
    int i = 0;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 150;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 150;
    frameDurations[(i++)] = 150;
    frameDurations[(i++)] = 150;
    frameDurations[(i++)] = 150;
    frameDurations[(i++)] = 150;
    frameDurations[(i++)] = 150;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 200;
    frameDurations[(i++)] = 200;
  }
}
