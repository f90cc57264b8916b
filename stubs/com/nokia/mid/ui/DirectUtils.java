// Stand-in for the phone's Nokia UI class com.nokia.mid.ui.DirectUtils. This host's mutable
// images are opaque RGB with no alpha, so createImage fills with the colour and drops its alpha.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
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
