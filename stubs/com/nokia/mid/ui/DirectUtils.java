// Stand-in for the phone's Nokia UI class com.nokia.mid.ui.DirectUtils. This host's mutable
// images are opaque RGB with no alpha, so createImage fills with the colour and drops its alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            // The game anchors at the top, left or right. The left edge is worked out here, as
            // this host draws a region anchored at the right one pixel too far right.
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                if ((anchor & Graphics.RIGHT) != 0) {
                    x -= image.getWidth();
                }
                // Vertical flips and rotations are dropped here; Nokia's DirectGraphics applies
                // them as well.
                int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
            }
        };
    }

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xffffff);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
