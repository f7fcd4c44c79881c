/*
 * Keeps the MIDlet's Display in a static field once init runs, so code such as Vibration can reach
 * it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DisplayHolder {
    private static long startTime = 0;
    static MenuCanvas game = null;
    static boolean initialized = false;
    private static long endTime = 0;
    static Canvas canvas = null;
    public static Display display;
    /**
     * Must run before display is read; startApp calls it before launch.
     */
    public static void init(MIDlet gameMidlet) {
        display = Display.getDisplay(gameMidlet);
    }

    
}
