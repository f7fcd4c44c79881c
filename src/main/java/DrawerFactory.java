/*
 * Wraps a Graphics in the alpha-blending, transform-mapping drawer.
 */
import javax.microedition.lcdui.Graphics;

public class DrawerFactory {
	public static RegionDrawer createDrawer(Graphics g) {
		return new GraphicsRegionDrawer(g);
	}
}
