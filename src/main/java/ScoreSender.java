/*
 * Sends a score request to an HTTP server on a background thread and hands the reply to the active
 * game canvas. The constructor serializes the request with a DataOutputStream and starts the
 * thread itself. run then scrambles the body past the header, POSTs it, reads the whole reply and
 * calls handleServerResponse with the bytes, or with null on a failure or a non-200 status.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;

public class ScoreSender extends FullCanvas implements Runnable
{
	public ScoreSender()
    {                    
    }

    public void paint(Graphics g)
    {
    }
	
    public void hideNotify()
    {
        // Losing the screen pauses the game.
        HighscoreGameCanvas.paused = true;
    }

    public void showNotify()
    {
    }
    
    
    public String url;
    private HttpConnection con;
    private ByteArrayOutputStream requestBuffer;
    public DataOutputStream dos;
    
    public int headerLength;
    
	public ScoreSender( String url, int requestCode, String gameCode, String portal, String scoreGroup , String playerName , String score )
    {
		try 
		{
			this.url = url;
			requestBuffer = new ByteArrayOutputStream();
			dos = new DataOutputStream( requestBuffer );
			dos.writeInt( requestCode );
			dos.writeUTF(  portal );
			dos.writeUTF( gameCode );
			
			// Records where the header ends (the int code, then portal and game code) so run
			// leaves these bytes unscrambled.
			headerLength = requestBuffer.size();
			// A score group of "a" stops after the header and never starts the thread, so nothing
			// is sent and no response callback happens.
			if( scoreGroup.equals( "a" ) )
				return;
			
			dos.writeUTF(  "scoreGroup" );			
			dos.writeUTF(  scoreGroup );
			// Only request code 1 carries the score and player name pairs; other codes send the
			// group and request id alone.
			if( requestCode == 1 )
			{
				dos.writeUTF(  "score" );			
				dos.writeUTF(  score );
				dos.writeUTF(  "playerName" );			
				dos.writeUTF(  playerName );
			}
			dos.writeUTF(  "ap-returnScoreGroup" );		    
			dos.writeUTF(  scoreGroup );
			dos.writeUTF(  "requestId" );			
			dos.writeUTF( HighscoreGameCanvas.frameTime + "" );
			
			// Started last so run sees a fully written buffer; an exception earlier in the
			// constructor is swallowed and no request goes out.
			new Thread( this ).start();
		}
		 catch( Exception ex )
		{
		}
    }
	
	
	public void run()
	{
		byte [] response = null;
		DataInputStream dis = null;

		
		try 
		{
			byte [] body = requestBuffer.toByteArray();
			requestBuffer.close();
			dos.close();
			
			// scramble everything after the header with the shared key
			for( int i = headerLength; i < body.length; i++)
			{
				// The key is indexed by absolute position in the body, not by offset from the
				// header: with headerLength 10 and an 8-byte key, byte 10 is XORed with key byte
				// 2.
				body[ i ] ^= HighscoreGameCanvas.keyBytes[ i % HighscoreGameCanvas.keyBytes.length ];
			}
			
			con = (HttpConnection)Connector.open( url );
			con.setRequestMethod( HttpConnection.POST );
			con.setRequestProperty("Content-Length", body.length + "" );
			con.setRequestProperty( "Connection", "close" );
			OutputStream os = ((OutputConnection)con).openOutputStream();
			os.write( body );
			os.flush();
			os.close(); 
			dis = ((InputConnection) con).openDataInputStream();
			int code = con.getResponseCode();
			// response stays null unless the status is 200 and the body reads to the end.
			if( code == HttpConnection.HTTP_OK )
			{
				int c = 0;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while( (c = dis.read()) != -1 )
				{
					baos.write( c );
				}
				
				response = baos.toByteArray();
				baos.close();
				dis.close();
			}
			
		} catch (Exception ex) 
		{
		}finally
		{
			// The input stream is closed here too, for other answers and failed reads.
			try
			{
				// dis is null when the connection failed before it was opened; the resulting
				// exception is caught here.
				dis.close();
			} catch (Exception ex)
			{
			}
	        try 
	        {
				con.close();
			} catch (Exception ex)
			{
			}
		}
		// Called on every path, including failures, so the canvas must handle a null response.
		HighscoreGameCanvas.activeCanvas.handleServerResponse( response );		
	}
}
