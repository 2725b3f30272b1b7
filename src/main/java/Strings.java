/*
 * MIDlet entry point that loads the text table once and starts HighscoreGameCanvas; static helpers
 * return texts by index and fill %U placeholders. midlet must be set before loadTexts, because
 * loading reads the resource through midlet's class.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class Strings extends MIDlet {

	public static MIDlet midlet = null;
	public static String[] texts;

	/**
	 * The null check keeps a later startApp, such as after pauseApp, from reloading texts or
	 * creating a second canvas.
	 */
	public void startApp() {
		if ( midlet == null ) {
			try {
				midlet = this;
				loadTexts( "/lang.dat" );
				new HighscoreGameCanvas( this );
			} catch ( Exception e ) {
			}
		}
	}

	public void pauseApp() {
		HighscoreGameCanvas.paused = true;
	}

	public static void quit() {
		midlet.notifyDestroyed();
		midlet = null;
	}

	public void destroyApp( boolean unconditional ) {
	}

	/**
	 * Reads an int count followed by that many strings in DataOutputStream.writeUTF format;
	 * returns the count.
	 */
	public static int loadTexts( String fileName ) throws Exception {
		String str = null;
		InputStream is = null;
		texts = null;
		is = midlet.getClass().getResourceAsStream( fileName );
		DataInputStream stream = new DataInputStream( is );
		texts = new String[stream.readInt()];

		for ( int i = 0; i < texts.length; i++ ) {
			texts[i] = stream.readUTF();
		}

		is.close();
		return texts.length;
	}

	/**
	 * An index at or past the table end gives a "No text: n" string instead of failing.
	 */
	public static String getText( int index ) {
		if ( index < texts.length )
			return texts[index];
		else
			return "No text: " + index;
	}

	// Erzeuge Zeichenkette aus Text und Variablenteilen
	public static String getFormattedText( int index, String[] variables ) {
		String str = new String( getText( index ) );

		// Each replace fills only the first remaining %U, so variables are used in order: "%U of
		// %U" with {"3", "5"} gives "3 of 5", and surplus placeholders stay.
		if ( variables.length == 1 ) {
			str = replace( str, "%U", variables[0] );
		} else {
			for ( int i = 0; i < variables.length; i++ ) {
				str = replace( str, "%U", variables[i] );
			}
		}

		return str;
	}

	public static String replace( String str, String pattern,
			String replace ) {
		// Ersetzt das erste Vorkommen von pattern in str
		String result = "";
		int i = 0;
		result = str;
		int sl = pattern.length();
		i = str.indexOf( pattern );

		if ( i != -1 ) {
			result = str.substring( 0, i ) + replace + str.substring( i + sl );
		}

		return result;
	}
}
