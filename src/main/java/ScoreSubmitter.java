/*
 * Builds a binary POST body and sends it to a score server on a background thread. The body starts
 * with a plain header of request type, portal code and game code. Key and value UTF string pairs
 * follow, XOR-scrambled with HighScoreCanvas.keyBytes. On an HTTP 200 the whole reply is read into
 * bytes. The bytes, or null, are then passed to HighScoreCanvas.instance.handleResponse.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public class ScoreSubmitter extends FullCanvas implements Runnable
{

    private HttpConnection httpconnection;

    private ByteArrayOutputStream requestBuffer;

    public DataOutputStream output;

    // Size of the unscrambled header (type, portal code, game code)
    public int bodyOffset;

    public java.lang.String url;

    public ScoreSubmitter()
    {
    }

    public void paint(Graphics graphics)
    {
    }

    public ScoreSubmitter(String urlStr, int requestType, String gameCode, String portalCode,
            String group, String name, String score)
    {
        try
        {
            url = urlStr;
            requestBuffer = new ByteArrayOutputStream();
            output = new DataOutputStream(requestBuffer);
            output.writeInt(requestType);
            output.writeUTF(portalCode);
            output.writeUTF(gameCode);
            // Everything written after this point is scrambled before sending.
            bodyOffset = requestBuffer.size();
            // A group of "a" writes no fields and starts no thread, so no request is sent and
            // handleResponse is never called.
            if(!group.equals("a"))
            {
                output.writeUTF("scoreGroup");
                output.writeUTF(group);
                // Only request type 1 carries a score and player name; other types just ask for
                // the group's scores.
                if(requestType == 1)
                {
                    output.writeUTF("score");
                    output.writeUTF(score);
                    output.writeUTF("playerName");
                    output.writeUTF(name);
                }
                output.writeUTF("ap-returnScoreGroup");
                output.writeUTF(group);
                output.writeUTF("requestId");
                // The request id is the last frame time as text.
                output.writeUTF("" + HighScoreCanvas.lastFrameTime);
                (new Thread(this)).start();
            }
        }
        catch(Exception exception)
        {
        }
    }

    public void run()
    {
        byte[] result = null;
        DataInputStream datainputstream = null;
        try
        {
            byte data[] = requestBuffer.toByteArray();
            requestBuffer.close();
            output.close();
            // Scramble everything after the header with the shared key
            for(int i = bodyOffset; i < data.length; i++)
                data[i] ^= HighScoreCanvas.keyBytes[i % HighScoreCanvas.keyBytes.length];

            httpconnection = (HttpConnection)Connector.open(url);
            httpconnection.setRequestMethod("POST");
            // The length covers the whole buffer, header included.
            httpconnection.setRequestProperty("Content-Length", data.length + "");
            httpconnection.setRequestProperty("Connection", "close");
            OutputStream outputstream;
            (outputstream = httpconnection.openOutputStream()).write(data);
            outputstream.flush();
            outputstream.close();
            datainputstream = httpconnection.openDataInputStream();
            // Any other status leaves result null.
            if(httpconnection.getResponseCode() == 200)
            {
                ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                int j = 0;

                while((j = datainputstream.read()) != -1) 
                    responseBuffer.write(j);
                result = responseBuffer.toByteArray();
                responseBuffer.close();
                datainputstream.close();
            }
        }
        catch(Exception exception2) { }
        finally
        {
            // The input stream is closed here too, for other answers and failed reads.
            try
            {
                datainputstream.close();
            }
            catch(Exception exception1) { }
            try
            {
                httpconnection.close();
            }
            catch(Exception exception1) { }
        }
        // Reached after both success and failure, so the canvas always gets a reply: null when the
        // request failed or the status was not 200.
        HighScoreCanvas.instance.handleResponse(result);
    }

}
