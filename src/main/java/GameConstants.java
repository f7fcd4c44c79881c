import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class GameConstants {

	public static KeyCanvas gameCanvas = null;

	/**
	 * KeyPulseTask presses and releases keys on this canvas.
	 */
	static public KeyCanvas getPendingCanvas() {
		return pendingCanvas;
	}

	/**
	 * At the start of the game: the canvas becomes the pending canvas and gets the two soft-key
	 * Commands, with the menu canvas as their listener.
	 */
	static void setPendingCanvas(KeyCanvas canvas) {
		pendingCanvas = canvas;
		leftCommand = new Command(GameCanvas.backLabel, Command.BACK, 1);
		rightCommand = new Command(GameCanvas.okLabel, Command.OK, 1);
		canvas.addCommand(leftCommand);
		canvas.addCommand(rightCommand);
		canvas.setCommandListener(stateMachine);
	}

	public static int menuSpacing = 4;

	/**
	* The number of columns in the menu.
	*/
	public static int menuColumns = 2;

	static private Command leftCommand;
	
	static public Command getLeftCommand() {
		return leftCommand;
	}
	static public Command getRightCommand() {
		return rightCommand;
	}

	public static Displayable currentDisplayable = null;

	public static boolean fullScreen = false;

	static private Command rightCommand;

	public static boolean soundEnabled = false;

	// borderWidth is the number of pixels around the edge of the canvas.
	public static int borderWidth = 3;

	/**
	 * Default size is 176 by 132 pixels.
	 */
	public static int screenWidth=176;

	public static int fontSize = 5;

	public static int fontHeight = 5;

	private static MenuCanvas stateMachine = new MenuCanvas();



	public static int screenHeight=132;

		static private KeyCanvas pendingCanvas;

	// Global pause flag.
	public static boolean paused = false;

	// Guesses the audio content type from the first bytes of the sound data.
	public static String detectAudioType(byte[] data){
		String audioType;
		if (data[0] == 'R') {
			// A RIFF header carries its form type from byte 8, for example WAVE.
			if (data[8] == 'W') {
				// This is WAV audio.
				audioType = "audio/x-wav";
			} else if (data[8] == 'Q') {
				// This is QCP audio.
				audioType = "audio/vnd.qcelp";
			}else{
				audioType="audio/midi";
			}
		} else if (data[0] == 'M' && data[1] == 'T') {
				// This is simple MIDI playback.
				audioType = "audio/midi";
				
		} else if (data[0] == '#') {
				// This is AMR audio.
				audioType = "audio/amr";
		} else if (data[0] == 'M' && data[1] == 'M') {
				// data[15] is read unsigned, plus 16. For example, 4 checks bytes 20 to 22 and 200
				// checks bytes 216 to 218.
				int tmpoffset = data[15] & 0xFF;
				tmpoffset += 16;
				if (data[tmpoffset] == 'A' && data[tmpoffset+1] == 'T' && data[tmpoffset+2] == 'R') {
					audioType = "audio/adpmc";
				} else if (data[tmpoffset] == 'M' && data[tmpoffset+1] == 'T' && data[tmpoffset+2] == 'R') {
					audioType = "audio/adpmc";
				} else if (data[tmpoffset] == 'M' && data[tmpoffset+1] == 'M' && data[tmpoffset+2] == 'M') {
					audioType = "audio/smaf-phrase";
				}else{
					audioType="audio/midi";
				}
		}  else if (data[0] == -1) {
				// This is MP3 audio.
				audioType = "audio/mp3";
				
		}else {
				// Assume raw MIDI.
				audioType = "audio/midi";
				
		}
		return audioType;
	}

}
