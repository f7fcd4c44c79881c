import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsRegionDrawer implements RegionDrawer {
	public Graphics g;
	public GraphicsRegionDrawer (Graphics g) {
		this.g = g;
	}
	public void setColor(int color) {
	}
	/**
	 * Any unlisted code, including 0, draws untransformed.
	 */
	public void drawTransformed(Image src, int xdest, int ydest, int anchor, int transform) {
		// Maps rotation degrees and flip flags to sprite transforms.
		int realTransform;
		// Sprite rotations turn clockwise, so a caller's 90 maps to TRANS_ROT270.
		switch (transform) {
			case 90:
				realTransform = Sprite.TRANS_ROT270;
				break;
			case 180:
				realTransform = Sprite.TRANS_ROT180;
				break;
			case 270:
				realTransform = Sprite.TRANS_ROT90;
				break;
			case 8192:
				realTransform = Sprite.TRANS_MIRROR;
				break;
			case 16384:
				realTransform = Sprite.TRANS_MIRROR_ROT180;
				break;
			default:
				realTransform = Sprite.TRANS_NONE;
				break;
		}
		// The full image is drawn, and the anchor applies to the transformed result.
		g.drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), realTransform, xdest, ydest, anchor);
	}
}
