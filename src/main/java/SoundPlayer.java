import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// A sound player that implements the PlayerListener interface.

public class SoundPlayer implements PlayerListener
{

	// The player that was started last.
	public static Player currentPlayer;

	// The player we will use.
	private Player player;

	// The raw sound data.
	private byte[] data = null;

	private int display = 255;

	// The state of the player.  0 = running, 1 = stopped, 3 = closed or not ready to use.
	private int initialized = 3;

	// How many times to repeat the sound before stopping.
	private int loopCount = 1;

	// Table of tone frequencies paired with their MIDI note numbers.
	private final int[][]
	noteTable = {{28,21},{31,23},{33,24},{37,26},{41,28},{44,29},{49,31},{55,33},{62,35},{65,36},
		{73,38},{82,40},{87,41},{98,43},{110,45},{123,47},{131,48},{147,50},{165,52},{175,53},{196,55},{220,57},
		{247,59},{262,60},{294,62},{330,64},{349,65},{392,67},{440,69},{494,71},{523,72},{587,74},{659,76},{698,77},
		{784,79},{880,81},{988,83},{1047,84},{1175,86},{1319,88},{1397,89},{1568,91},{1760,93},{1976,95},{2093,96},
		{2349,98},{2637,100},{2793,101},{3136,103},{3520,105},{3951,107},{4186,108}};

	// The note of the current tone; 0 when no tone is used.
	private int toneFrequency = 0;

	// Passed to playTone as the duration of the current tone.
	private int toneVolume;

	/**
	 * To only play the sound once
	 */
	public static final int LOOP_ONCE = 1;

	private SoundPlayerListener listener;
	
	/**
	 * Create a sound player and load the given sound.
	 */
	public SoundPlayer(byte[] data,int loopCount)
	{
		load(data, loopCount);
	}

	// Create the player from the sound data.
	private void createPlayer()
	{
		try {
			// The type comes from the first bytes, so data must be long enough for
			// detectAudioType's indexing.
			String audioType = GameConstants.detectAudioType(data);

			// Create the player.
			ByteArrayInputStream is = new ByteArrayInputStream(data);
			// Any failure here is only logged, so player may stay null; play() then tries
			// createPlayer again.
			player = Manager.createPlayer(is, audioType);
			
			player.addPlayerListener(this);
			player.realize();

			// Always play sound once.
			player.setLoopCount(LOOP_ONCE);

			is.close();
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}



	/**
	 * Load a sound, keep its loop count for play() and create its player.
	 */
	public void load(byte[] data,int loopCount) throws IllegalArgumentException
	{
		this.data =data;
		this.loopCount = loopCount;

		// Create a player for the sound data.
		createPlayer();

		// State 1 is set even if createPlayer failed.
		initialized = 1;
	}


	/**
	 * Rewind, set the loop count (0 loops forever) and play.
	 */
	public synchronized void reset(int _loopCount) throws IllegalArgumentException
	{
		try {
			// If the player is not at the start then we need to reset the media time.
			if (player != null && player.getMediaTime() != 0)
				player.setMediaTime(0);
		} catch (MediaException e) {
			System.out.println(e.toString());
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		// 0 becomes -1, the MMAPI loop-forever value. For example, reset(0) loops forever and
		// reset(3) plays three times.
		loopCount = _loopCount == 0 ? -1 : _loopCount;
		play();
	}



	/**
	 * Start or continue to play the audio in this player
	 */
	public synchronized void play()
	{
		// If createPlayer fails again, player stays null; the resulting exception is caught
		// below and nothing plays.
		try {
			// If a tone is set then play it.
			if (toneFrequency != 0) {
				// A tone bypasses the Player and currentPlayer entirely and always plays at volume
				// 100.
				Manager.playTone(toneFrequency, toneVolume, 100);
			} else {
				// Re-load the player if necessary.
				if (player == null)
					createPlayer();				
					
				// If there's some other sound playing, stop it.
				if (currentPlayer != null && currentPlayer != player) {
					// Only one Player sounds at a time: the previous one is stopped and
					// deallocated unless closed, then this one is prefetched.
					if (currentPlayer.getState() != Player.CLOSED) {
						currentPlayer.stop();
						currentPlayer.deallocate();
					}

					player.prefetch();
				}

				// Set the loop count if the player is neither started nor closed.
				if (player.getState() != Player.STARTED && player.getState() != Player.CLOSED) {
					// setLoopCount is not allowed on a started player, so a sound already playing
					// keeps its old count.
					player.setLoopCount(loopCount);
				}

				// Start it playing unless it's closed.
				if (player.getState() != Player.CLOSED)
					player.start();
					
				// This is recorded even when the player is closed and did not start.
				currentPlayer = player;
				this.initialized = 0;
			}
		} catch (MediaException e) {
			System.out.println(e.toString());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}



	/**
	 * Stop this player
	 */
	public synchronized void stop()
	{
		try {
			// Tones and closed players are left alone.
			if (toneFrequency == 0 && player != null && player.getState()!=Player.CLOSED) {
				player.stop();
				this.initialized = 1;
			}
		} catch (MediaException e) {
			System.out.println(e.toString());
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}


	/**
	 * Stop the player, close and drop it; the state becomes 3 (closed or not ready).
	 */
	public synchronized void release()
	{
		stop();
		if (player != null)
			player.close();
		player = null;
		initialized = 3;
	}


	/// overriding interface method

	public void playerUpdate(Player soundPlayer, String event, Object obj)
	{
		// Events map to states: started to 0, stopped or endOfMedia to 1, closed to 3. Other
		// events keep the state and still notify.
		System.out.println("Player state change: " + event);
		if (event.equals("started"))
			initialized = 0;
		else if (event.equals("stopped") || event.equals("endOfMedia"))
			initialized = 1;
		else if (event.equals("closed"))
			initialized = 3;
		if (listener != null) {
			listener.playerStateChanged( this, initialized);
		}

	}

}
