import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle: startApp calls launch, pauseApp stops the engine, and destroyApp tears everything
 * down at most once.
 */
public class ST6MIDlet extends javax.microedition.midlet.MIDlet
{
// Static reference to the running instance.
public static ST6MIDlet instance = null;

// Main game engine.
GameEngine engine = new GameEngine(this);

// Main game canvas.
GameCanvas canvas = new GameCanvas();

// Device display.
Display display = null;


// Application status..

public boolean
	initialized = false
, paused = false
, destroyed = false;



//-----------------------------------------------------

// constructor

public ST6MIDlet() {
	instance = this;
}

// Start of GameCanvas, or resumption of a GameCanvas that was paused
protected void launch()
{
	// launch runs on every startApp, so after a resume the display is fetched and the canvas shown
	// again.
	display = Display.getDisplay(this);

	display.setCurrent(canvas);

	// Initialization only runs once during the running of the MIDlet.
	if (!initialized) {
		// getAppProperty returns null for an absent property, so the path becomes "/art/null",
		// which the check below treats as no title screen.
		String titleScreen = "/art/" + getAppProperty("TitleScreenName");

		System.out.println("property: " + titleScreen);
	
		if (titleScreen.compareTo("/art/null") != 0)
		{
			// A failed load is only logged, and GameEngine.titleScreenImage is left unchanged.
			try {
				// Load the title screen image.
				GameEngine.titleScreenImage = Image.createImage(titleScreen);


			}
			catch (Exception e) {
				System.out.println("Could not load titleScreen");
			}
		}

		// These run before engine.start(), so their values are in place when the engine begins.
		applyCheat();
		GameConstants.setPendingCanvas(canvas);
		readJumpMenuHook();
		readVersion();
		
		engine.start();
		initialized = true;
	} else if (paused) {
		if (engine != null) {
		}
		paused = false;
	}
}

// called to force the MIDlet to quit.
public void destroyApp(boolean unconditional) {
	// A repeated call skips the teardown but still reaches notifyDestroyed.
	if (!destroyed) {
		if (engine != null)
		{
			// Destroy the game resources.
			GameEngine.screenState = 26;
			// screenState is 26 while loadResources runs and is reset to 0 before the engine
			// stops.
			GameEngine.loadResources();
			// Stop the engine.
			GameEngine.screenState = 0;
			this.engine.stop();
			engine = null;
		}

		canvas = null;
		display = null;
		destroyed = true;
	}
	
	notifyDestroyed();
}

// called to pause the midlet
protected void pauseApp() {
	// Only pause once, and only after initialization.
	if (initialized && !paused) {
		// The paused flag stays set until launch clears it on the next startApp.
		engine.stop();
		paused = true;
	}
}


// Ends the MIDlet as the Quit dialog does; the jump-menu entry calls it.
public static void quitGame(ST6MIDlet m) {
	m.destroyApp(true);
}

// Empty hook that takes the MIDlet.
public static void registerMidlet(javax.microedition.midlet.MIDlet _midlet) {

}

// Reads the MIDlet-Cheat application property and if GOD mode is enabled
// it will enable the cheat.
void applyCheat() {
	try {
		String s = getAppProperty("MIDlet-Cheat");
		System.out.println(s);
		// If the property is absent, s is null and compareTo throws; the catch then leaves
		// cheatMode unchanged.
		GameEngine.cheatMode = (s.compareTo("GOD") == 0) ? true : false;
	} catch (Exception e) {
		// Ignore the exception;  GOD mode is disabled by default.
	}
}

// Reads the MIDlet-Version property into the game canvas version string, prefixed with "v".
// If the version can't be read, the string is set to "unknown version".
	void readVersion() {
		// For example, "1.0.2" becomes "v1.0.2".
		GameCanvas.watermark = this.getAppProperty("MIDlet-Version");
		
		if (GameCanvas.watermark == null) {
			GameCanvas.watermark = "unknown version";
		} else {
			GameCanvas.watermark = "v" + GameCanvas.watermark;
		}
	}

	// Invoked from launch - tests to see if we have optional "jump to menu" functionality enabled
	// (JumpMenuHook=Enable)
	// If we do, then read the "Jump to menu" menu item text property 
	void readJumpMenuHook() {
		String hook = this.getAppProperty("JumpMenuHook");

		// The match is case-sensitive. When the hook is off, extraMenuEntry is left unchanged;
		// when it is on but has no text, it becomes "".
		if (hook != null && hook.equals("Enable")) {
			GameEngine.extraMenuEntry = this.getAppProperty("JumpMenuItemText");

			if (GameEngine.extraMenuEntry == null) {
				GameEngine.extraMenuEntry = "";
			}
		}
	}
	
	protected void startApp()
	{
		// DisplayHolder.display is set on every start, before launch; Vibration.vibrate uses it.
		DisplayHolder.init(this);
		launch();
	}

}
