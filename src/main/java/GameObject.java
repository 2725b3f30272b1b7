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
    public int baseX;
    public int animTick;
    public int offsetX;
    public int offsetY;
    public int drawY;
    public int kind;
    public int boxWidth;
    public int boxHeight;
    public int boxFootHeight;
    public int boundLeft;
    public int boundRight;
    public int topMargin;
    public int bottomMargin;
    public int boundTop;
    public int boundBottom;
    public int velocityX;
    public int velocityY;
    public int maxSpeed;
    public int gravity;
    public int hitPoints;
    public int score;
    public int lives;
    public int energy;
    public int armor;
    public int state;
    public int ammoCount;
    public int fixedX;
    public int fixedY;
    public int hitTimer;
    public static GameScreen game;
    public static final Random rand = new Random();

    public GameObject(Sprite sprites[], int i)
    {
        boxFootHeight = 6;
        maxSpeed = 100;
        state = -2;
        active = true;
        this.sprites = sprites;
        kind = i;
        HighScoreCanvas.gameState.queueActor(this);
        if(sprites != null && sprites[0] != null)
        {
            boxWidth = sprites[0].width;
            boxHeight = sprites[0].height;
        }
    }

    public int getGroup()
    {
        return 0;
    }

    public void unregister()
    {
        HighScoreCanvas.gameState.queueRemove(this);
    }

    public void onCollision(GameObject HeliObj, int i, int j, int k)
    {
    }

    public void update(int i)
    {
    }

    public final boolean isOnScreen(int i, int j)
    {
        return posX + offsetX + i > -boxWidth && posX + offsetX + i <= HighScoreCanvas.screenWidth && posY + offsetY + j + baseY + drawY > -boxHeight && posY + offsetY + j + baseY + drawY <= HighScoreCanvas.screenHeight;
    }

    public void render(Graphics graphics, int i, int j)
    {
        if(frameIndex >= 0 && frameIndex < sprites.length)
            sprites[frameIndex].draw(graphics, posX + offsetX + i, posY + offsetY + j + baseY + drawY);
    }

    public final boolean intersects(int i, int j, int k, int l)
    {
        int i1 = (fixedX + velocityX >> 10) + offsetX + boundLeft;
        int j1 = (fixedX + velocityX >> 10) + offsetX - boundRight + boxWidth;
        int k1 = (fixedY + velocityY >> 10) - boxHeight + boundBottom;
        int l1 = (fixedY + velocityY >> 10) - boundTop;
        return i1 < j && j1 > i && k1 < l && l1 > k;
    }

    public final boolean collidesWithMoved(int i, int j, GameObject GameObj)
    {
        // Coordinates are fixed-point with 10 fractional bits
        i >>= 10;
        j >>= 10;
        int k = baseY + drawY + topMargin;
        int l = baseY + boxHeight + drawY - bottomMargin;
        int i1 = i + offsetX + boundLeft;
        int j1 = i + offsetX - boundRight + boxWidth;
        int k1 = j + offsetY + boundBottom;
        int l1 = j + boxFootHeight + offsetY - boundTop;
        int i2 = GameObj.baseY + GameObj.drawY + GameObj.topMargin;
        int j2 = GameObj.baseY + GameObj.boxHeight + GameObj.drawY - GameObj.bottomMargin;
        int k2 = GameObj.posX + GameObj.offsetX + GameObj.boundLeft;
        int l2 = GameObj.posX + GameObj.offsetX - GameObj.boundRight + GameObj.boxWidth;
        int i3 = GameObj.posY + GameObj.offsetY + GameObj.boundBottom;
        int j3 = GameObj.posY + GameObj.boxFootHeight + GameObj.offsetY - GameObj.boundTop;
        return k < j2 && l > i2 && i1 < l2 && j1 > k2 && k1 < j3 && l1 > i3;
    }

    public final boolean collidesWith(GameObject GameObj)
    {
        return collidesWithMoved(posX << 10, posY << 10, GameObj);
    }

    static 
    {
        game = null;
    }
}
