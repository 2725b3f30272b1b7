/*
 * Acts as the application entry point: the first instance keeps itself in a static field, loads
 * the string table and creates the game canvas. The lifecycle callbacks only set flags on
 * HighScoreCanvas. Text lookups return the string at an id or a placeholder, and %U markers are
 * filled in order.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class LocalizedMidlet extends MIDlet
{

    public static MIDlet midlet = null;

    public static String[] texts;

    public LocalizedMidlet()
    {
        // Only the first construction does any setup. Any failure is swallowed, and midlet stays
        // set from the line before.
        if(LocalizedMidlet.midlet == null)
            try
            {
                LocalizedMidlet.midlet = this;
                loadTexts("/lang.dat");
                new HighScoreCanvas(this);
            }
            catch(Exception exception)
            {
            }
    }

    public final void startApp()
    {
        HighScoreCanvas.musicCountdown = 15;
        HighScoreCanvas.musicPending = true;
    }

    public final void pauseApp()
    {
        HighScoreCanvas.keyState = 0;
        HighScoreCanvas.isPaused = true;
    }

    /**
     * Music is released on its own thread so that notifyDestroyed is not held up by it.
     */
    public static final void exitApp()
    {
        (new Thread() {
            public final void run()
            {
                Sprite.releaseMusic();
            }
        }).start();
        LocalizedMidlet.midlet.notifyDestroyed();
        LocalizedMidlet.midlet = null;
    }

    public final void destroyApp(boolean flag)
    {
        HighScoreCanvas.running = false;
        Sprite.releaseMusic();
    }

    /**
     * The resource holds an int count followed by that many modified-UTF strings. The count is
     * returned.
     */
    public static final int loadTexts(String path) throws Exception
    {
        LocalizedMidlet.texts = null;
        InputStream inputstream = LocalizedMidlet.midlet.getClass().getResourceAsStream(path);
        DataInputStream in = new DataInputStream(inputstream);
        LocalizedMidlet.texts = new String[in.readInt()];
        for(int i = 0; i < LocalizedMidlet.texts.length; i++)
            LocalizedMidlet.texts[i] = in.readUTF();

        inputstream.close();
        return LocalizedMidlet.texts.length;
    }

    public static final String getText(int i)
    {
        // Only the upper bound is checked: a missing id such as 12 gives "No text: 12".
        if(i < LocalizedMidlet.texts.length)
            return LocalizedMidlet.texts[i];
        else
            return "No text: " + i;
    }

    /**
     * Each argument replaces the next %U in turn: "%U scored %U" with {"P1", "50"} gives "P1
     * scored 50". Arguments left over after the last marker change nothing.
     */
    public static final String formatText(int id, String args[])
    {
        String text = new String(getText(id));
        if(args.length == 1)
            text = replaceOnce(text, "%U", args[0]);
        else
            for(int j = 0; j < args.length; j++)
                text = replaceOnce(text, "%U", args[j]);

        return text;
    }

    public static final String replaceOnce(String text, String target, String replacement)
    {
        String result = null;
        int i = 0;
        if((i = text.indexOf(target)) != -1)
            result = text.substring(0, i) + replacement + text.substring(i + target.length());
        else
            result = text;
        return result;
    }
}
