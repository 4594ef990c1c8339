// Stands in for the Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Draws through the MIDP 2.0 Graphics it wraps. Rotations are counter-clockwise; a flip is applied before the rotation. */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    // Sprite transform for (mirrored ? 4 : 0) + clockwise quarter turns
    private static final int[] TRANS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
            Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != flipV;
        // a vertical flip is a horizontal one turned by 180
        int ccw = ((manipulation & 0x1ff) + (flipV ? 180 : 0)) % 360;
        int t = TRANS[(mirror ? 4 : 0) + (360 - ccw) % 360 / 90];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    public void setARGBColor(int argb) {
        g.setColor(argb & 0xffffff);
    }
}
