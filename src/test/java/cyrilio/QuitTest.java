/*
 * Walks the title menu to its last entry from a fresh start and checks that choosing it sets
 * gameState 0 and destroys the MIDlet. It calls start itself, so it needs a JVM of its own.
 */
package cyrilio;

import static cyrilio.Phone.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void quitEntryEndsTheLoopAndDestroysTheMidlet() {
        GameView game = start();
        // Before the quit, the running MIDlet is the game's.
        assertEquals(Main.app, MIDletBridge.getCurrentMIDlet());
        await("the press-any-key screen", () -> GameView.gameState == 5 && field("loadStep") == 1, 5000);
        press(SELECT);
        await("the title menu", () -> field("loadStep") == 2, 2000);
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        assertEquals(3, game.cursorIndex);
        press(SELECT);
        await("the loop ends", () -> GameView.gameState == 0, 2000);
        // MicroEmulator hands the phone back to its launcher once the MIDlet is destroyed.
        await("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != Main.app, 2000);
    }
}
