package com.nokia.mid.sound;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class Sound {

	public Sound(byte[] data, int type)
    {
		
    }

    public Sound(int freq, long duration)
    {
       
    }
    public void init(int freq, long duration) 
    {
    	
    }
    public void init(byte[] data, int type) 
    {
    	
    }
    
	/**
	 * The argument is the track number, loaded from the resource "/<track>.mid", not a repeat
	 * count.
	 */
	public void play(int track) {		
		try {
			// Closing the previous player first keeps only one prefetched MIDI player alive at a
			// time.
			if (currentPlayer != null) {                    
				currentPlayer.stop();
				currentPlayer.close();
				currentPlayer = null;
			}
			// Cleared before loading so that if loading or start throws, getState still reports
			// stopped.
			playing=false;
			currentPlayer = loadMidi(track);
	
			// tracks numbered 37 and above play once, the rest loop forever
			if(track>=37){
				currentPlayer.setLoopCount(1);
			}
			else
			    currentPlayer.setLoopCount(-1);
			
			
		
			currentPlayer.start();
			player = currentPlayer;
			playing=true;
		} catch (Exception e) {
			System.out.println("error " + track);
		}
	}

	/**
	 * Prefetch here means start() in play has no acquisition delay.
	 */
	public Player loadMidi(int track) throws IOException, MediaException {
		InputStream ins = this.getClass().getResourceAsStream(
				"/" + track + ".mid");
		Player player = Manager.createPlayer(ins, "audio/midi");
		System.out.println("create" + track);
		player.prefetch();
		return player;
	}
	public void stop() {
		try {
			// Throws if nothing was ever loaded; the catch swallows it.
			currentPlayer.stop();
			playing=false;
		} catch (Exception e) {
			// cuando no carga la musica
		}
	}
    public void resume() 
    {
    	
    }
    public void release() 
    {
    	
    }
    public int getState() 
    {
    	int state;
		// Returns 1 when not playing and 0 while playing; a track that has ended, or whose player
		// another instance has replaced, is not playing.
		if (!playing || player != currentPlayer || player.getState() != Player.STARTED) {
			state = 1;
		} else {
			state = 0;
		}
		return state;
    }
    public void setGain(int gain) 
    {
    	
    }
    public int getGain() 
    {
    	return 128;
    }
    public void setSoundListener(SoundListener sound) 
    {
    	
    }
    public static int getConcurrentSoundCount(int concurrency)
    {
        return 1;
    }
    public static int[] getSupportedFormats() 
    {
    	int[] formats = {1};
        return formats;
    }
    
   /**
    * Static, so every Sound instance shares one player and starting any track stops the one
    * already playing.
    */
   static Player currentPlayer;
    public boolean playing;
    /** The player this instance last started. */
    private Player player;
}
