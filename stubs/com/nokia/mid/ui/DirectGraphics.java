// Stand-in for the phone's Nokia UI interface com.nokia.mid.ui.DirectGraphics: only the
// drawImage the game calls, with no manipulation or a horizontal flip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    /**
     * Nokia's own constant is 8192, not 1.
     */
    int FLIP_HORIZONTAL = 1;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
