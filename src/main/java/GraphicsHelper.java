/*
 * Holds one static Graphics shared by every caller; the constructor stores it, and the static
 * helpers draw through whichever Graphics was stored last, mapping transform indices through
 * flip_values.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsHelper {
    public static Graphics g;
    public static int[] flip_values = new int[]{0, 6, 3, 5, 2, 7, 1, 4};

    public GraphicsHelper(Graphics g) {
        this.g = g;
    }

	public static void setColor(int rgb) {
        g.setColor(rgb);
	}

	public static void drawRegionFrame(Image img, int x_dest, int y_dest, int anchor, int transform) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), flip_values[transform], x_dest, y_dest, anchor);
	}

}
