import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class LocalizedMidlet extends MIDlet
{

    public static MIDlet midlet = null;

    public static String[] texts;

    public LocalizedMidlet()
    {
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
        HighScoreCanvas.frameCountdown = 15;
        HighScoreCanvas.atMainMenu = true;
    }

    public final void pauseApp()
    {
        HighScoreCanvas.keyState = 0;
        HighScoreCanvas.isActive = true;
    }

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

    public static final int loadTexts(String s) throws Exception
    {
        LocalizedMidlet.texts = null;
        InputStream inputstream = LocalizedMidlet.midlet.getClass().getResourceAsStream(s);
        DataInputStream datainputstream1 = new DataInputStream(inputstream);
        LocalizedMidlet.texts = new String[datainputstream1.readInt()];
        for(int i = 0; i < LocalizedMidlet.texts.length; i++)
            LocalizedMidlet.texts[i] = datainputstream1.readUTF();

        inputstream.close();
        return LocalizedMidlet.texts.length;
    }

    public static final String getText(int i)
    {
        if(i < LocalizedMidlet.texts.length)
            return LocalizedMidlet.texts[i];
        else
            return "No text: " + i;
    }

    public static final String formatText(int i, String as[])
    {
        String s = new String(getText(i));
        if(as.length == 1)
            s = replaceOnce(s, "%U", as[0]);
        else
            for(int j = 0; j < as.length; j++)
                s = replaceOnce(s, "%U", as[j]);

        return s;
    }

    public static final String replaceOnce(String s, String s1, String s2)
    {
        String s4 = s;
        String s5 = null;
        int i = 0;
        if((i = s4.indexOf(s1)) != -1)
            s5 = s4.substring(0, i) + s2 + s4.substring(i + s1.length());
        else
            s5 = s4;
        return s5;
    }
}
