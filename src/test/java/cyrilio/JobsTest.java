/*
 * Drives the running game through its jobs by key presses and checks the static state GameView
 * exposes, with private ints such as loadStep read through Phone.field. All tests share one game
 * and one loop, so each test first forces the title menu with toTitleMenu or newGame rather than
 * trusting what the test before left. Writes that must not race the loop go through arrange, which
 * stops the loop meanwhile. Waits go through Phone.await, which polls until a state shows or
 * fails. Tests that save delete the store at their end, so Continue stays greyed for the tests
 * after them.
 */
package cyrilio;

import static cyrilio.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test for each job the game offers, run in the game as MicroEmulator starts it. The first
 * test watches the start, so the methods run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Set once for the class; later tests keep reading the player through this reference after new
     * games and map loads.
     */
    private static GameView game;
    private static Creature player;

    @BeforeClass
    public static void startThePhone() {
        game = start();
        player = GameView.actors[0];
    }

    @Test
    public void job01StartShowsTheTitleImageThenPressAnyKeyThenTheTitleMenu() {
        assertEquals(4, GameView.gameState);
        long shown = System.currentTimeMillis();
        await("the press-any-key screen", () -> GameView.gameState == 5 && field("loadStep") == 1, 5000);
        assertTrue(System.currentTimeMillis() - shown > 700);
        assertTrue(game.splashImage != null && game.titleImage != null);
        press(DOWN);
        await("the title menu", () -> field("loadStep") == 2, 1000);
    }

    @Test
    public void job02TitleMenuStepsWithoutWrappingAndGreysContinueWithoutASave() throws RecordStoreException {
        toTitleMenu();
        // The cursor stops at both ends: LEFT at 0 stays 0 and a fourth RIGHT stays 3.
        press(LEFT);
        assertEquals(0, game.cursorIndex);
        for (int expected : new int[] {1, 2, 3, 3}) {
            press(RIGHT);
            assertEquals(expected, game.cursorIndex);
        }
        press(LEFT);
        press(LEFT);
        assertEquals(1, game.cursorIndex);
        // Without a save the first colour is drawn and the second is not; the save made under
        // arrange brings the second in.
        assertTrue(screenHas(0xbdbdbd));
        assertFalse(screenHas(0xd6f640));
        arrange(game::saveGame);
        assertTrue(screenHas(0xd6f640));
        press(LEFT);
        // Removing the save keeps Continue greyed for the tests after this one.
        deleteSave();
    }

    @Test
    public void job03HelpHasTwoPagesAndGoesBackToTheMenuOnHelp() {
        toTitleMenu();
        press(RIGHT);
        press(RIGHT);
        press(SELECT);
        await("the help screen", () -> field("loadStep") == 4, 1000);
        assertEquals(0, game.cursorIndex);
        press(DOWN);
        assertEquals(1, game.cursorIndex);
        press(UP);
        assertEquals(0, game.cursorIndex);
        press(RIGHT_SOFT);
        await("the title menu", () -> field("loadStep") == 2, 1000);
        // Leaving help puts the cursor back on entry 2, not on 0.
        assertEquals(2, game.cursorIndex);
    }

    @Test
    public void job05NewGameLoadsMap4WithTheStartingPlayerAndItsNpc() {
        toTitleMenu();
        press(SELECT);
        await("map 4", () -> GameView.gameState == 1 && GameView.mapId == 4, 3000);
        assertEquals(30, player.x);
        assertEquals(30, player.y);
        int[] stats = GameView.stats;
        assertEquals("level, HP, gold, weapon, armour", "1 100 50 16 1", stats[0] + " " + stats[1] + " " + stats[13] + " " + stats[9] + " " + stats[10]);
        Creature npc = GameView.actors[npc()];
        assertEquals(6, npc.type);
        assertEquals(0, npc.bytes[2]);
    }

    @Test
    public void job06HeldArrowsWalkWithTheCameraFollowingUntilTheEdgeBlocks() {
        newGame();
        place(player, 10, 60, 1);
        hold(RIGHT, 600);
        assertTrue(player.x > 15);
        assertEquals(3, player.direction);
        int x = player.x;
        // The camera settles with its left edge 16 units left of the player: at x 20 it rests at
        // 4.
        await("the camera catches up", () -> game.cameraX == x - 16, 1000);
        Phone.sleep(100);
        // Walking down shows frames 6 to 9, the band after the idle 5, as walking up in RulesTest
        // runs 1 to 4 after 0; DOWN is held only until one of them shows.
        holdUntil(DOWN, "walking frames", () -> player.step >= 6 && player.step <= 9, 1000);
        // 76 is the last x inside the map, so RIGHT there leaves x unchanged.
        place(player, 76, 60, 3);
        hold(RIGHT, 300);
        assertEquals(76, player.x);
    }

    @Test
    public void job07DoorwaysLoadTheNextAndThePreviousMap() {
        newGame();
        arrange(() -> game.stage = 2);
        // x 38 at the top edge is the doorway to map 5; UP is held until that map loads.
        place(player, 38, 2, 0);
        holdUntil(UP, "map 5", () -> GameView.mapId == 5 && GameView.gameState == 1, 2000);
        assertEquals(38, player.x);
        assertTrue(player.y <= 68 && player.y > 60);
        assertEquals(0, player.direction);
        assertEquals(2, game.stage);
        place(player, 40, 73, 1);
        holdUntil(DOWN, "map 4", () -> GameView.mapId == 4 && GameView.gameState == 1, 2000);
        // The walk down began at x 40, yet the arrival is at x 38, so the doorway sets x.
        assertEquals(38, player.x);
        assertTrue(player.y >= 4 && player.y < 12);
    }

    @Test
    public void job08NpcsWanderAndTalkTurnedToThePlayer() {
        newGame();
        int index = npc();
        Creature npc = GameView.actors[index];
        int x = npc.x, y = npc.y;
        await("the NPC wanders", () -> npc.x != x || npc.y != y, 5000);
        // The NPC keeps wandering, so placing the player 4 below it facing up and pressing SELECT
        // are done while the loop is stopped, with up to five tries until dialogNpc is set.
        for (int tries = 0; game.dialogNpc == -1 && tries < 5; tries++) {
            arrange(() -> {
                place(player, npc.x, npc.y + 4, 0);
                player.behavior = 0;
                game.keyPressed(SELECT);
            });
            Phone.sleep(100);
            game.keyReleased(SELECT);
            Phone.sleep(100);
        }
        assertEquals(index, game.dialogNpc);
        assertEquals(1, npc.direction);
        int saved = game.savedDirection;
        // Each SELECT moves dialogLine on by two: 2, 4, 6.
        for (int line : new int[] {2, 4, 6}) {
            press(SELECT);
            assertEquals(line, game.dialogLine);
        }
        npc.counters[1] = 11; // the NPC then stands a second before it picks a new direction
        press(SELECT);
        // The fourth SELECT ends the talk and gives the NPC back its savedDirection.
        assertEquals(-1, game.dialogNpc);
        assertEquals(saved, npc.direction);
    }

    @Test
    public void job09ShopOnMap6BuysAndSellsForHalf() {
        newGame();
        loadMap(6);
        place(player, 30, 30, 0);
        press(SELECT);
        await("the shop", () -> GameView.gameState == 6, 1000);
        press(SELECT);
        assertEquals(1, game.shopMode);
        press(SELECT);
        // Buying the first item costs 20 gold, 50 to 30, and puts item 2 in slot 0.
        assertEquals(30, GameView.stats[13]);
        assertEquals(2, game.items[0]);
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        assertEquals(2, game.shopMode);
        press(SELECT);
        // Selling it gives back half the price: 30 + 20 / 2 = 40.
        assertEquals(40, GameView.stats[13]);
        assertEquals(0, game.items[0]);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(1, GameView.gameState);
    }

    @Test
    public void job10MenuShowsStatusUsesAndDiscardsFromTheBagSavesAndExits() throws RecordStoreException {
        newGame();
        arrange(() -> {
            game.items[0] = 6;
            game.items[1] = 2;
            GameView.stats[1] = 90;
        });
        press(LEFT_SOFT);
        await("the menu", () -> GameView.gameState == 2 && field("menuState") == 1, 1000);
        press(SELECT);
        assertEquals(4, field("menuState"));
        press(RIGHT_SOFT);
        press(DOWN);
        press(LEFT_SOFT);
        assertEquals(2, field("menuState"));
        press(SELECT);
        press(SELECT);
        // Equipping swaps: weapon 6 goes on and the old weapon 16 takes its bag slot.
        assertEquals("weapon 6 equipped, 16 in the bag", "6 16", GameView.stats[9] + " " + game.items[0]);
        press(DOWN);
        press(SELECT);
        press(SELECT);
        // Item 2 fills HP from 90 to its cap of 100 and empties slot 1.
        assertEquals(100, GameView.stats[1]);
        assertEquals(0, game.items[1]);
        press(UP);
        press(SELECT);
        press(DOWN);
        press(SELECT);
        assertEquals(0, game.items[0]);
        press(RIGHT_SOFT);
        press(DOWN);
        press(SELECT);
        // The third entry opens menuState 3, and SELECT there gives 6, whose third option exits to
        // the title menu.
        assertEquals(3, field("menuState"));
        press(SELECT);
        assertEquals(6, field("menuState"));
        press(DOWN);
        press(DOWN);
        press(SELECT);
        await("the title menu", () -> GameView.gameState == 5 && field("loadStep") == 2, 1000);
        deleteSave();
    }

    @Test
    public void job11ContinueRestoresTheSavedGame() throws RecordStoreException {
        newGame();
        arrange(() -> {
            place(player, 20, 40, 2);
            GameView.stats[13] = 321;
            game.items[3] = 5;
            game.stage = 3;
            assertTrue(game.saveGame());
        });
        toTitleMenu();
        // Every saved value is changed before Continue, so each check after it can only pass by
        // loading the save.
        arrange(() -> {
            GameView.stats[13] = 0;
            game.items[3] = 0;
            game.stage = 1;
            GameView.mapId = 9;
            place(player, 50, 50, 0);
        });
        press(RIGHT);
        press(SELECT);
        await("the saved map", () -> GameView.gameState == 1 && GameView.mapId == 4, 2000);
        assertEquals(321, GameView.stats[13]);
        assertEquals(5, game.items[3]);
        assertEquals(20, player.x);
        assertEquals(40, player.y);
        assertEquals(3, game.stage);
        deleteSave();
    }

    @Test
    public void job12FoesChaseAndHitAndTakeHitsInTheAttackStanceAndPayOnDeath() {
        newGame();
        loadMap(1);
        // onlyFoe keeps one foe, 14 below the player, and frees the rest so no other foe hits.
        Creature foe = onlyFoe(30, 44);
        place(player, 30, 30, 1);
        press(KEY_7);
        assertTrue(player.attackStance);
        // The foe stops at y 34, where its box touches the player's at 30 + 4.
        await("the foe closes in and hits", () -> foe.y == 34 && GameView.stats[1] < 100, 3000);
        // Each foe hit costs 3 HP, 20 - (15 + 2) as RulesTest works it out, so the total lost is a
        // multiple of 3.
        assertEquals(0, (100 - GameView.stats[1]) % 3);
        press(SELECT);
        await("the player's hit", () -> foe.blood < 100, 1000);
        // The player's hit takes 25: 30 + 5 - 10.
        assertEquals(75, foe.blood);
        assertTrue(foe.counters[2] > 0);
        await("the attack ends", () -> player.behavior == 0, 1000);
        // With 20 left the next hit of 25 kills, paying 5 gold on top of the starting 50 and 2
        // experience.
        foe.blood = 20;
        press(SELECT);
        await("the foe dies", () -> foe.step == -1, 1000);
        assertEquals(55, GameView.stats[13]);
        assertEquals(2, GameView.stats[7]);
    }

    @Test
    public void job13NoHpShowsTheLoseScreenThenTheTitleMenu() {
        newGame();
        GameView.stats[1] = 0;
        await("the lose screen", () -> GameView.gameState == 7, 1000);
        staysThenOpensTheTitleMenu();
    }

    @Test
    public void job14TheBossOfMap18DiesAndTheWinScreenShowsThenTheTitleMenu() {
        newGame();
        loadMap(18);
        place(player, 30, 30, 1);
        press(KEY_7);
        // The only foe, placed 4 below the player on map 18, must be the boss, type 3.
        Creature boss = onlyFoe(30, 34);
        assertEquals(3, boss.type);
        boss.blood = 1;
        press(SELECT);
        await("the win screen", () -> GameView.gameState == 8, 1000);
        staysThenOpensTheTitleMenu();
    }

    @Test
    public void job15HidingTheCanvasPausesTheMapUntilRightSoft() {
        newGame();
        place(player, 10, 60, 3);
        game.hideNotify();
        assertTrue(screenHas(0x0e4a71));
        hold(RIGHT, 300);
        // LEFT_SOFT does not resume: x stays 10 and gameState stays 1.
        press(LEFT_SOFT);
        assertEquals(10, player.x);
        assertEquals(1, GameView.gameState);
        press(RIGHT_SOFT);
        assertTrue(game.running);
        hold(RIGHT, 300);
        assertTrue(player.x > 10);
    }

    /** The lose and win screens stay 60 frames, three seconds, then the title menu opens. */
    private static void staysThenOpensTheTitleMenu() {
        long shown = System.currentTimeMillis();
        await("the title menu", () -> GameView.gameState == 5 && field("loadStep") == 2, 5000);
        // The half second of slack covers the time the screen was already up before the caller's
        // await saw it.
        assertTrue(System.currentTimeMillis() - shown > 2500);
    }

    /** Pauses the loop while the test sets things up, as the phone's loop never sees half of it. */
    private static void arrange(Runnable setUp) {
        // Clearing running stops the loop's updates; 80 ms covers more than one 50 ms frame, 3000
        // / 60, so a frame under way ends before setUp writes.
        game.running = false;
        Phone.sleep(80);
        setUp.run();
        game.running = true;
    }

    private static void place(Creature actor, int x, int y, int direction) {
        actor.setPosition(x, y);
        actor.direction = direction;
    }

    /** Goes back to the title menu the way the in-game menu's exit does. */
    private static void toTitleMenu() {
        arrange(() -> {
            GameView.gameState = 5;
            set("nextLoadStep", 2);
        });
        await("the title menu", () -> field("loadStep") == 2, 1000);
        arrange(() -> game.cursorIndex = 0);
    }

    private static void newGame() {
        toTitleMenu();
        press(SELECT);
        await("map 4", () -> GameView.gameState == 1 && GameView.mapId == 4, 3000);
    }

    /** Loads the map the way an exit does. */
    private static void loadMap(int id) {
        arrange(() -> {
            GameView.mapId = id;
            // gameState 3 makes the loop load mapId, then return to 1 when the map is ready.
            GameView.gameState = 3;
        });
        await("map " + id, () -> GameView.gameState == 1, 3000);
    }

    /** Keeps the first foe of the map, placed at x, y, and frees the others. */
    private static Creature onlyFoe(int x, int y) {
        Creature[] foe = new Creature[1];
        arrange(() -> {
            for (int i = 1; i < GameView.actors.length; i++) {
                Creature actor = GameView.actors[i];
                // bytes[0] of 2 marks a foe and step -1 a free slot; the first live foe is kept,
                // and every other foe, live or not, gets step -1.
                if (actor.step != -1 && actor.bytes[0] == 2 && foe[0] == null) {
                    foe[0] = actor;
                    place(actor, x, y, 0);
                } else if (actor.bytes[0] == 2) {
                    actor.step = -1;
                }
            }
        });
        assertNotNull(foe[0]);
        return foe[0];
    }

    /** Fails when there is no save, or when the game left the store open. */
    private static void deleteSave() throws RecordStoreException {
        RecordStore.deleteRecordStore("rpg");
    }

    private static boolean screenHas(int rgb) {
        Image screen = Image.createImage(176, 208);
        // paint draws the current frame into a 176 by 208 off-screen image.
        game.paint(screen.getGraphics());
        int[] pixels = new int[176 * 208];
        screen.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        for (int pixel : pixels) {
            // getRGB returns ARGB, so the alpha byte is masked off before comparing.
            if ((pixel & 0xffffff) == rgb) {
                return true;
            }
        }
        return false;
    }
}
