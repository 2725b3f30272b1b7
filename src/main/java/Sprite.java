/*
 * Wraps a loaded image, or a rectangular region of one, for drawing with off-screen culling, and
 * keeps static audio state for numbered tracks. Region sprites share the source image and draw
 * through a temporary clip. initAudio must run before playSound or stopSound: it checks for the
 * Player API, then fills either midiPlayers or sounds. Every later play and stop call branches on
 * hasPlayerApi to pick the MIDI path or the tone-sound path.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sprite {

	public String path;

	public Image image;			

	public int anchor = Graphics.TOP | Graphics.LEFT;

	public short width;
	public short height;

	public short offsetX;
	public short offsetY;
	
	private boolean clipped;

	

	/**
	 * Describes the w by h region at (x, y) of src's image, which is shared rather than reloaded.
	 * Values are cast to short, and clipped makes draw confine output to the region.
	 */
	public Sprite(Sprite src, int x, int y, int w, int h) {
		this.path = src.path;
		this.image = src.image;
		this.width = (short)w;
		this.height = (short)h;
		this.offsetX = (short)x;
		this.offsetY = (short)y;
		this.clipped = true;
	}
	
	// Clipped sprites share the source frame; whole images load a "_flip.png" variant
	public Sprite(Sprite src, int mirror) throws Exception {
		if (src.clipped) {
			this.image = src.image;
			this.clipped = src.clipped;
			this.offsetX = src.offsetX;
			this.offsetY = src.offsetY;
			this.width = src.width;
			this.height = src.height;
		} else {
			// The resource name appends to src's path, so "a.png" reads "a.png_flip.png"; src.path
			// must be set for this branch.
			byte[] data = HighScoreCanvas.readResource(src.path + "_flip.png");
			this.image = Image.createImage(data, 0, data.length);
			this.width = (short)image.getWidth();
			this.height = (short)image.getHeight();
			this.clipped = false;
		}
	}
	
	public Sprite(String path) throws Exception {
		this.path = path;
		byte[] data = HighScoreCanvas.readResource(this.path);
		this.image = Image.createImage(data, 0, data.length);
		this.width = (short)image.getWidth();
		this.height = (short)image.getHeight();
		this.clipped = false;
	}

	public static final void setColor(Graphics g, int rgb) {
		g.setColor(rgb);
	}

	public final void draw(Graphics g, int x, int y) {		

		// Skips drawing when the rectangle lies fully off screen; with width 16, x = -16 is
		// skipped while x = -15 is drawn.
		if (x <= -width || x > HighScoreCanvas.screenWidth || y <= -height || y > HighScoreCanvas.screenHeight)
			return;

		if (this.clipped) {
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();

			// clipRect intersects with the current clip, and the width is cut at the clip's right
			// edge: x = 10, width 16, clip right 20 gives 10.
			g.clipRect(x, y, Math.min(x + width, cx + cw) - x, Math.min(y + height, cy + ch) - y);
			// Shifting by the offsets puts the region's top-left corner at (x, y).
			g.drawImage(image, x - offsetX, y - offsetY, anchor);
			// Restores the saved clip so later draws are not limited to this region.
			g.setClip(cx, cy, cw, ch);
		}
		else 
			g.drawImage(image, x, y, anchor);
	}
	
	public static Sound[] sounds;
	public static Player[] midiPlayers;
	public static Player currentMusic;
	public static boolean hasPlayerApi;
	
	public static final void initAudio() {
		
		try {
    		// Throws when the class is absent, leaving hasPlayerApi false.
    		Class.forName("javax.microedition.media.Player");
    		hasPlayerApi = true;
    	}
    	catch (Exception e) {}
		if (hasPlayerApi) {
			// Players from an earlier call are released before new ones are made.
			if (midiPlayers != null)
				releaseMusic();
			loadMusic();
			return;
		}
		// Tone sounds are loaded only on the first call, from resources "0.ott" to "4.ott".
		if (Sprite.sounds != null) return;
    	try {
    		Sprite.sounds = new Sound[5];
    		for (int i = 0; i < sounds.length; i++) {
    			Sprite.sounds[i] = new Sound(HighScoreCanvas.readResource(i + ".ott"), Sound.FORMAT_TONE);
    		}
    	}
    	catch (Exception e) {}

	}
	
	public static final void playSound(int id, boolean loop) {
		if (hasPlayerApi) {
			playMusic(id, loop);
			return;
		}
    	try {
    		// 0 repeats forever, 1 plays once
    		int loopCount = loop ? 0 : 1;
    		// optionStates[0] gates id 0 and optionStates[1] gates all higher ids.
    		if (id == 0 && !HighScoreCanvas.optionStates[0])
    			return;
    		if (id > 0 && !HighScoreCanvas.optionStates[1])
    			return;
    		if (id < 0 || id >= sounds.length)
    			return;
			// A sound already playing is not restarted.
			if (Sprite.sounds[id].getState() != Sound.SOUND_PLAYING)
				Sprite.sounds[id].play(loopCount);
    	}
    	catch (Throwable t) {}
	}
	
	public static final void stopSound(int id) {
		if (hasPlayerApi) {
			stopMusic(id);
			return;
		}
    	try {
    		if (id < 0 || id >= sounds.length)
    			return;
    		Sprite.sounds[id].stop();
    	}
    	catch (Throwable t) {}
    }
	
	/**
	 * Each player is released separately so one failure does not stop the rest; slots and the
	 * current track are nulled so playMusic skips them.
	 */
	public static final void releaseMusic() {
		try {
			// When no track is current this call throws, and the catch moves on to the players.
			currentMusic.deallocate();
			currentMusic.close();
		} catch (Exception e) {}
		currentMusic = null;
		for (int i = 0; i < midiPlayers.length; i++) {
			try {
				midiPlayers[i].stop();
				midiPlayers[i].deallocate();
				midiPlayers[i].close();
				midiPlayers[i] = null;
			} catch (Exception e) {}
		}
	}
	
    public static final void loadMusic() {
    	try {
    		midiPlayers = new Player[6];
    		for (int i = 0; i < midiPlayers.length; i++) {
    			// Only "0.mid" and "5.mid" are loaded; other slots stay null and playMusic returns
    			// early for them.
    			if (i == 0 || i == 5) {
        			midiPlayers[i] = Manager.createPlayer(new ByteArrayInputStream(HighScoreCanvas.readResource(i + ".mid")), "audio/midi");
        			midiPlayers[i].realize();
        			midiPlayers[i].prefetch();
    			}
    		}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    }
    
    public static final void playMusic(int id, boolean loop) {
    	try {
    		// For a Player, -1 loops without end.
    		int loopCount = loop ? -1 : 1;
    		// Id 5 needs both options on, since it also meets the id > 0 check.
    		if ((id == 0 || id == 5) && !HighScoreCanvas.optionStates[0])
    			return;
    		if (id > 0 && !HighScoreCanvas.optionStates[1])
    			return;
    		if (id < 0 || id >= midiPlayers.length)
    			return;
    		if (midiPlayers[id] == null)
    			return;
    		if (currentMusic != null) {
    			// The same track, if already started, keeps running; any other current track is
    			// stopped first, so one track plays at a time.
    			if (currentMusic == midiPlayers[id] && currentMusic.getState() == Player.STARTED)
    				return;
    			currentMusic.stop();
    		}
    		currentMusic = midiPlayers[id];
    		currentMusic.setLoopCount(loopCount);
    		currentMusic.start();
    	}
    	catch (Throwable t) {}
	}
	
	public static final void stopMusic(int id) {
    	try {
    		// The id is only range-checked; whichever track is current gets stopped.
    		if (id < 0 || id >= midiPlayers.length)
    			return;
    		if (currentMusic != null) {
    			currentMusic.stop();
    			currentMusic = null;
    		}
    	}
    	catch (Throwable t) {}
    }
	
}
