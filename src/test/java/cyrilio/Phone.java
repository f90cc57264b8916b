/*
 * Starts the game on a headless MicroEmulator host thread and gives the tests keys, waits and
 * reflective access to GameView's private ints. Every helper works on Main.game, so start must run
 * first. press, hold and holdUntil each release their key and then sleep, so the loop sees a whole
 * press before the test goes on.
 */
package cyrilio;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the game in MicroEmulator without a window, as the phone does, and works its keys. One
 * game runs per JVM, so each test class gets a JVM of its own (see the surefire settings).
 */
final class Phone {
    /**
     * Passed straight to keyPressed and keyReleased; KEY_7 is the character code of '7'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_7 = '7';

    private Phone() {
    }

    static GameView start() {
        System.setProperty("java.awt.headless", "true");
        // --rms memory keeps the record stores in memory, so no save outlives the JVM; the daemon
        // thread lets the JVM exit when the tests end.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "cyrilio.Main"}));
        host.setDaemon(true);
        host.start();
        await("the MIDlet starts", () -> Main.game != null, 20000);
        return Main.game;
    }

    /** Holds the key for about two frames, then lets it go and waits for the loop to see it. */
    static void press(int key) {
        hold(key, 100);
    }

    static void hold(int key, long millis) {
        Main.game.keyPressed(key);
        sleep(millis);
        Main.game.keyReleased(key);
        // The 150 ms after the release let the loop read it before the next step.
        sleep(150);
    }

    static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        // The condition is checked once more after the deadline, so one that became true meanwhile
        // still passes.
        assertTrue("timed out waiting until " + what, condition.getAsBoolean());
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds the key until the condition holds, then lets it go. */
    static void holdUntil(int key, String what, BooleanSupplier condition, long millis) {
        Main.game.keyPressed(key);
        try {
            await(what, condition, millis);
        } finally {
            // Released in finally, so a timeout does not leave the key down for later tests.
            Main.game.keyReleased(key);
        }
        sleep(100);
    }

    /** The index of the first NPC that spawnNpcs placed on the loaded map. */
    static int npc() {
        for (int i = 1; i < GameView.actors.length; i++) {
            // Slot 0 is the player; bytes[0] of 1 marks an NPC and step -1 a free slot.
            if (GameView.actors[i].step != -1 && GameView.actors[i].bytes[0] == 1) {
                return i;
            }
        }
        throw new AssertionError("no NPC on map " + GameView.mapId);
    }

    /** Reads one of GameView's private ints, such as loadStep or menuState. */
    static int field(String name) {
        try {
            return privateField(name).getInt(Main.game);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(String name, int value) {
        try {
            privateField(name).setInt(Main.game, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field privateField(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields GameView declares itself, not inherited ones.
        Field field = GameView.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
