/*
 * Holds a drawable image, either a whole PNG loaded from a resource or a rectangular region of
 * another FlipImage's image, and draws it at a screen position, skipping positions that are
 * off-screen according to HighscoreGameCanvas's screen size. A region shares its source's Image
 * and limits drawing through the Graphics clip, then restores the caller's clip. The static half
 * manages five sound slots. loadSounds must run first: it chooses MMAPI MIDI players when the
 * Player class exists, and Nokia tone sounds otherwise. playSound and stopSound then route to
 * whichever set was loaded, honouring the two option flags.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class FlipImage
{
    public int anchor;
    public int frame;
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    private boolean clipped;
    public String path;
    public int transparentColor;
    public Image image;

    /**
     * Makes a region of an already loaded image: (x, y) is the region's top-left within the source
     * image and width/height its size; all four are narrowed to short, so values outside the short
     * range wrap.
     */
    public FlipImage(FlipImage currentFlipImage, int x, int y, int width, int height)
    {
    	this.anchor = 20;//Graphics.LEFT | Graphics.TOP;
        this.frame = 0;
        this.transparentColor = 4444;

        path = currentFlipImage.path;
        image = currentFlipImage.image;
        this.width = (short) width;
        this.height = (short) height;
        offsetX = (short) x;
        offsetY = (short) y;
        clipped = true;
    }

    /**
     * A clipped source is copied region and all, sharing the same Image; an unclipped source
     * instead gets a separate image read from its path with "_flip.png" appended, so a path of
     * "hero" becomes "hero_flip.png".
     */
    public FlipImage(FlipImage currentFlipImage, int orientation)
    throws Exception
    {
    	this.anchor = 20;//Graphics.LEFT | Graphics.TOP;
        this.frame = 0;
        this.transparentColor = 4444;

    	if( currentFlipImage.clipped )
        {
            image = currentFlipImage.image;
            clipped = currentFlipImage.clipped;
            offsetX = currentFlipImage.offsetX;
            offsetY = currentFlipImage.offsetY;
            width = currentFlipImage.width;
            height = currentFlipImage.height;
        } else
        {
        	byte data[] = HighscoreGameCanvas.readResource((new StringBuffer()).append(currentFlipImage.path).append("_flip.png").toString());
            image = Image.createImage(data, 0, data.length);
            width = (short) image.getWidth();
            height = (short) image.getHeight();
            clipped = false;
        }
    }

    public FlipImage(String s)
    throws Exception
    {
        anchor = 20;//Graphics.LEFT | Graphics.TOP;
        frame = 0;
        transparentColor = 4444;
        path = s;
        
        // Reads the whole resource into bytes and decodes it; any exception from reading or
        // decoding propagates to the caller.
        byte data[] = HighscoreGameCanvas.readResource(s);
        image = Image.createImage(data, 0, data.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
        clipped = false;
    }

    public static void setColor(Graphics g, int nRgb)
    {
        g.setColor(nRgb);
    }

    public void draw(Graphics g, int xPos, int yPos)
    {
        // Skips drawing when the image lies wholly off-screen: with width 16, xPos -16 puts its
        // right edge at 0 and is culled, while xPos -15 still shows one column.
        if(xPos <= -width || xPos > HighscoreGameCanvas.screenWidth || yPos <= -height || yPos > HighscoreGameCanvas.screenHeight)
            return;
        if(clipped)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // Narrows the clip to the region's rectangle at (xPos, yPos), its width and height
            // capped where the existing clip ends; clipRect intersects with the current clip, so
            // the caller's bounds still apply.
            g.clipRect(xPos, yPos, Math.min(xPos + width, clipX + clipW) - xPos, Math.min(yPos + height, clipY + clipH) - yPos);
            // Shifts the whole image so the region's origin lands on (xPos, yPos): with offsetX 32
            // and xPos 10 the image is drawn at x -22, and the clip hides everything outside the
            // region.
            g.drawImage(image, xPos - offsetX, yPos - offsetY, anchor);
            // Restores the caller's clip so later drawing is not confined to this region.
            g.setClip(clipX, clipY, clipW, clipH);
        } else
        {
            g.drawImage(image, xPos, yPos, anchor);
        }
    }
    
    public static Sound sounds[];
    
    public static Player midiPlayers[];
    
    public static Player currentMidi;
    
    public static boolean playerSupported = false;//We don't load the MIDI list unless this is true
    
    public static void loadSounds()
    {
    	try
		{
			// Probes for MMAPI at runtime; where it is absent the lookup throws and tone sounds
			// are loaded instead.
			Class.forName( "javax.microedition.media.Player");
			playerSupported = true;
		} catch ( Exception ex )
		{
			
		}
		
		if( playerSupported)
		{
			loadMidis();
			return;
		}
    	
        try
        {
        	// Tone sounds load once and later calls keep the existing array; a failing resource
        	// ends the loop, leaving that slot and later ones null.
        	if( sounds != null )
        		return;
        	sounds = new Sound[ 5 ];
        	for ( int j = 0; j < sounds.length; j++)
	   	    	sounds[ j ] = new Sound( HighscoreGameCanvas.readResource( j + ".ott"), Sound.FORMAT_TONE);
        }catch( Exception ex )
        {
        }	  
        
    }

    
    public static void playSound( int index, boolean isRepeat)
    {
		if( playerSupported )
			{playMidi( index, isRepeat ); return;}
    	
    	try{ 
			// Non-repeating sounds play once; repeating ones pass 0 where the MIDI path passes -1.
			int soundLoop = isRepeat? 0 : 1;
			// Slot 0 is gated by option flag 0 and every higher slot by option flag 1, so the two
			// flags switch the groups separately.
			if( index == 0 && !HighscoreGameCanvas.optionFlags[0])
				return;
						
			if( index > 0 && !HighscoreGameCanvas.optionFlags[1])
				return;
				
    		if( index < 0 || index >= sounds.length )
	        	return;
    		// A null slot or an array never loaded throws here and the Throwable catch swallows
    		// it, so missing sounds stay silent.
    		sounds[ index ].play(soundLoop);
    		
    	}catch( Throwable ex)
    	{
    	}
    }
    
    public static void stopSound( int index )
    {
		if( playerSupported )
			{stopMidi( index ) ; return;}
    	
    	try{ 
    		if( index < 0 || index >= sounds.length )
	        	return;

    		sounds[ index ].stop();
    		
    	}catch( Throwable ex)
    	{
    	}
    	
    }
    
    public static void loadMidis()
    {
     try
     {
         midiPlayers = new Player[5];	

         for( int i = 0; i < midiPlayers.length ; i++)         	         
         {
         	byte bytes[] = HighscoreGameCanvas.readResource((i) + ".mid");
         	ByteArrayInputStream bytesIn = new ByteArrayInputStream( bytes );
	        midiPlayers[ i ] = Manager.createPlayer(bytesIn, "audio/midi");
	        
            // Realizing and prefetching every player at load time lets start begin without first
            // acquiring resources; an exception ends the loop and leaves later players null.
            midiPlayers[ i ].realize();
            midiPlayers[ i ].prefetch();
         }
	        
     }catch( Exception ex )
     {
     	ex.printStackTrace();
     }	  
     
    }

    
    public static void playMidi( int index, boolean isRepeat)
    {
    	
    	try{ 
			// A loop count of -1 makes the MMAPI player repeat indefinitely.
			int soundLoop = isRepeat?-1:1;
		
			if( index == 0 && !HighscoreGameCanvas.optionFlags[0])
				return;
						
			if( index > 0 && !HighscoreGameCanvas.optionFlags[1])
				return;
				
    		if( index < 0 || index >= midiPlayers.length )
	        	return;
    		
			// Only one MIDI plays at a time: the previous player is stopped before the new one
			// becomes current.
			if( currentMidi != null)
				currentMidi.stop();
			currentMidi = midiPlayers[ index ];
			
			currentMidi.setLoopCount(soundLoop);
    		currentMidi.start();

    		
    	}catch( Throwable ex)
    	{
    	}
    }
    
    public static void stopMidi( int index )
    {
    	
    	try{ 
    		// The index is only range-checked; whatever MIDI is current gets stopped, whichever
    		// slot it came from.
    		if( index < 0 || index >= midiPlayers.length )
	        	return;
    		if( currentMidi != null){
    			currentMidi.stop();
    			currentMidi = null;
    		}
    		
    	}catch( Throwable ex)
    	{
    	}
    	
    }
    
}
