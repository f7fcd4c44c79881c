import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsRegionDrawer implements RegionDrawer {
	public Graphics g;
	public GraphicsRegionDrawer (Graphics g) {
		this.g = g;
	}
	/**
	 * MIDP's Graphics.setColor drops the alpha, so the ARGB colour is blended here over the clip
	 * area (alpha 0 leaves it, 255 paints it), and the clip is emptied so that the caller's fill
	 * that follows paints nothing over the blend.
	 */
	public void setColor(int color) {
		int w = g.getClipWidth(), h = g.getClipHeight();
		int[] argb = new int[w * h];
		for (int i = 0; i < argb.length; i++)
			argb[i] = color;
		if (argb.length > 0)
			g.drawImage(Image.createRGBImage(argb, w, h, true), g.getClipX(), g.getClipY(), Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 0, 0);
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
