/*
 * Blank full-screen canvas whose pressKey and releaseKey pass a key code to its own keyPressed and
 * keyReleased handlers.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KeyCanvas extends Canvas
{
	public KeyCanvas()
    {
	setFullScreenMode(true);
    }
		
	protected void paint(Graphics g)
    {
	
    }

	public void pressKey(int k)
    {
        keyPressed(k);
    }

	public void releaseKey(int k)
    {
        keyReleased(k);
    }
}
