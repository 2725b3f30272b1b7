/*
 * Provides the base for every game actor: a position, a sprite list, an animation frame and the
 * boxes used for hit tests. Construction queues the object with HighScoreCanvas.gameState, and
 * unregister queues its removal. Subclasses override update, onCollision, getKeyMask and render,
 * which do nothing here or draw one frame. posX and posY hold whole pixels, while fixedX, fixedY
 * and the candidate coordinates in the hit tests carry 10 fractional bits. Two objects collide
 * only when they overlap on three extents at once: the sprite's vertical span, its horizontal span
 * and a thin foot strip of boxFootHeight.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class GameObject
{

    public boolean active;
    public Sprite sprites[];
    public long timer;
    public int frameIndex;
    public int posX;
    public int posY;
    public int baseY;
    public int prevX;
    public int prevY;
    public int offsetX;
    public int offsetY;
    public int drawY;
    public int layer;
    public int boxWidth;
    public int boxHeight;
    public int boxFootHeight;
    public int boundLeft;
    public int boundRight;
    public int topMargin;
    public int bottomMargin;
    public int boundBottom;
    public int boundTop;
    public int velocityX;
    public int velocityY;
    public int frameDelay;
    public int fixedHeight;
    public int prevSequenceIndex;
    public int prevAnimState;
    public int type;
    public int cellX;
    public int cellY;
    public int state;
    public int direction;
    public int fixedX;
    public int fixedY;
    public int heightVelocity;
    public static GameScreen game;
    public static final Random rand = new Random();

    /**
     * The hit box defaults to the first sprite's size; with a null array or a null first sprite it
     * stays 0 by 0 until set by hand.
     */
    public GameObject(Sprite sprites[], int layer)
    {
        boxFootHeight = 6;
        frameDelay = 100;
        state = -2;
        active = true;
        this.sprites = sprites;
        this.layer = layer;
        // Registration runs before any subclass constructor body, so the queued object may not
        // have its subclass fields set yet.
        HighScoreCanvas.gameState.queueActor(this);
        if(sprites != null && sprites[0] != null)
        {
            boxWidth = sprites[0].width;
            boxHeight = sprites[0].height;
        }
    }

    public int getKeyMask()
    {
        return 0;
    }

    public void unregister()
    {
        HighScoreCanvas.gameState.queueRemove(this);
    }

    public void onCollision(GameObject other, int event, int value, int extra)
    {
    }

    public void update(int keyMask)
    {
    }

    /**
     * The test allows for the box size, so partly visible objects count: with boxWidth 16, an x of
     * -15 is on screen and -16 is not.
     */
    public final boolean isOnScreen(int originX, int originY)
    {
        return posX + offsetX + originX > -boxWidth && posX + offsetX + originX <= HighScoreCanvas.screenWidth && posY + offsetY + originY + baseY + drawY > -boxHeight && posY + offsetY + originY + baseY + drawY <= HighScoreCanvas.screenHeight;
    }

    public void render(Graphics graphics, int originX, int originY)
    {
        // Any frameIndex outside the array, such as -1, draws nothing and so hides the object.
        if(frameIndex >= 0 && frameIndex < sprites.length)
            sprites[frameIndex].draw(graphics, posX + offsetX + originX, posY + offsetY + originY + baseY + drawY);
    }

    public final boolean intersects(int left, int right, int top, int bottom)
    {
        // Tests the box at the next step, (fixedX + velocityX) >> 10, because + binds tighter than
        // >>; for example (5120 + 1024) >> 10 gives pixel 6. The box rises boxHeight from the foot
        // line.
        int boxLeft = (fixedX + velocityX >> 10) + offsetX + boundLeft;
        int boxRight = (fixedX + velocityX >> 10) + offsetX - boundRight + boxWidth;
        int boxTop = (fixedY + velocityY >> 10) - boxHeight + boundTop;
        int boxBottom = (fixedY + velocityY >> 10) - boundBottom;
        return boxLeft < right && boxRight > left && boxTop < bottom && boxBottom > top;
    }

    /**
     * Tests this object placed at a candidate fixed-point x and y against the other object where
     * it stands now. Strict comparisons mean boxes that only touch at an edge do not collide.
     */
    public final boolean collidesWithMoved(int x, int y, GameObject other)
    {
        // Coordinates are fixed-point with 10 fractional bits
        x >>= 10;
        y >>= 10;
        // The vertical sprite span ignores y, so two objects whose feet overlap but whose drawn
        // heights differ do not collide.
        int spriteTop = baseY + drawY + topMargin;
        int spriteBottom = baseY + boxHeight + drawY - bottomMargin;
        int left = x + offsetX + boundLeft;
        int right = x + offsetX - boundRight + boxWidth;
        int footTop = y + offsetY + boundTop;
        int footBottom = y + boxFootHeight + offsetY - boundBottom;
        int otherSpriteTop = other.baseY + other.drawY + other.topMargin;
        int otherSpriteBottom = other.baseY + other.boxHeight + other.drawY - other.bottomMargin;
        int otherLeft = other.posX + other.offsetX + other.boundLeft;
        int otherRight = other.posX + other.offsetX - other.boundRight + other.boxWidth;
        int otherFootTop = other.posY + other.offsetY + other.boundTop;
        int otherFootBottom = other.posY + other.boxFootHeight + other.offsetY - other.boundBottom;
        return spriteTop < otherSpriteBottom && spriteBottom > otherSpriteTop && left < otherRight && right > otherLeft && footTop < otherFootBottom && footBottom > otherFootTop;
    }

    public final boolean collidesWith(GameObject other)
    {
        // Shifting left by 10 turns whole pixels into fixed point, and the right shift in
        // collidesWithMoved gives back the same pixel.
        return collidesWithMoved(posX << 10, posY << 10, other);
    }

    static 
    {
        game = null;
    }
}
