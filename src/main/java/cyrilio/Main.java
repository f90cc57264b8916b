/*
 * On the MIDlet's first start, builds one GameView, shows it and runs it on its own thread.
 */
package cyrilio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// MIDlet 入口
public class Main extends MIDlet {

    static Display display;
    static GameView game = null;
    static Main app = null;

    protected void startApp() {
        // The null check keeps a later startApp call from creating a second view and thread.
        if (game == null) {
            app = this;
            game = new GameView();
            display = Display.getDisplay(this);
            display.setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);   // 释放显示
        notifyDestroyed();
    }
}
