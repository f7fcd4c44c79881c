/*
 * Drawing operations that GraphicsRegionDrawer provides over a Graphics.
 */
import javax.microedition.lcdui.Image;

public interface RegionDrawer {
	void setColor(int color);
	void drawTransformed(Image src, int xdest, int ydest, int anchor, int transform);
}
