/*
 * Sets up a fresh map 4 before each test by calling initNewGame and loadLevel directly, with the
 * player at 10, 60 and the map's first NPC found. Each test then calls single game methods and
 * checks the numbers the jobs rest on: frame bands, hit sums, level gains, item use, shop and save
 * rules and key edges. With the loop ended nothing else writes GameView's statics, so every step
 * runs in the order the test calls it.
 */
package cyrilio;

import static cyrilio.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The rules the jobs rest on. The game is started in MicroEmulator, then its loop is ended as the
 * quit entry ends it, so each test calls the game's code alone on a freshly loaded map 4.
 */
public class RulesTest {
    private static GameView game;
    private Creature player;
    private Creature npc;

    @BeforeClass
    public static void startThenStopTheLoop() {
        game = start();
        await("the start screens", () -> GameView.gameState == 5, 5000);
        GameView.gameState = 0;
        await("the loop ends", () -> MIDletBridge.getCurrentMIDlet() != Main.app, 2000);
    }

    @Before
    public void newGameOnMap4() {
        // The statics carry over from the test before, so map, game and state are all set again
        // here.
        GameView.mapId = 4;
        game.initNewGame();
        game.loadLevel();
        GameView.gameState = 1;
        player = GameView.actors[0];
        player.setPosition(10, 60);
        npc = GameView.actors[npc()];
    }

    @Test
    public void walkingTurnsFirstThenCyclesItsBandOneUnitAnUpdateAndStopsWhenBlocked() {
        player.update();
        assertEquals(5, player.step);
        player.direction = 0;
        player.behavior = 1;
        player.update();
        assertEquals("turned, not moved", "0 60", player.step + " " + player.y);
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 13; i++) {
            player.update();
            steps.append(player.step);
        }
        // Thirteen updates walk 13 units up, 60 to 47, with each of frames 1 to 4 held for three
        // updates before the band repeats.
        assertEquals("1112223334441", steps.toString());
        assertEquals(47, player.y);
        player.attackStance = true;
        player.update();
        assertEquals(21, player.step);
        // With the NPC's box at 41 to 45 the player moves to 45 and touches it; the next unit
        // would overlap, so y stays 45 and moveResult is -1.
        npc.setPosition(10, 41);
        player.update();
        assertEquals(45, player.y);
        player.update();
        assertEquals("blocked by the NPC", 45, player.y);
        assertEquals(-1, player.moveResult);
    }

    @Test
    public void anAttackPlaysItsTwoFramesAndHitsOnce() {
        // The foe's box at 64 touches the player's at 60, straight below.
        Creature foe = foe(2, 10, 64);
        player.direction = 1;
        player.update();
        player.behavior = 3;
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            player.update();
            steps.append(player.step).append(' ');
        }
        // Each of the two attack frames lasts three updates, then the player is back on frame 5
        // with behavior 0.
        assertEquals("42 42 42 43 43 43 5 ", steps.toString());
        assertEquals(0, player.behavior);
        // The hit lands once across the six frames: 100 - 25 = 75.
        assertEquals(75, foe.blood);
    }

    @Test
    public void deathLosesForThePlayerWinsForTheBossAndPaysForAFoe() {
        player.blood = 0;
        player.update();
        assertEquals("lose screen", "7 60", GameView.gameState + " " + GameView.pauseTimer);

        GameView.gameState = 1;
        Creature foe = foe(2, 10, 20);
        foe.blood = 0;
        foe.update();
        assertEquals(-1, foe.step);
        assertEquals(1, GameView.gameState);
        assertEquals("gold and experience", "55 2", GameView.stats[13] + " " + GameView.stats[7]);

        Creature boss = foe(1, 50, 20);
        boss.type = 3;
        boss.blood = 0;
        boss.update();
        assertEquals("win screen", "8 60", GameView.gameState + " " + GameView.pauseTimer);
        assertEquals(-1, boss.step);
        assertEquals(60, GameView.stats[13]);
    }

    @Test
    public void checkMoveTileBlocksActorsBoundsAndUnwalkableTilesAndTheExitsAreThePlayers() {
        assertEquals(0, GameView.checkMoveTile(0, 10, 60));
        // checkMoveTile returns -1 for a blocked move and 0 otherwise; 3 below the NPC the boxes
        // overlap, 4 below they only touch.
        assertEquals(-1, GameView.checkMoveTile(0, npc.x, npc.y + 3));
        assertEquals("touching", 0, GameView.checkMoveTile(0, npc.x, npc.y + 4));
        for (int[] outside : new int[][] {{-1, 60}, {77, 60}, {10, -2}, {10, 77}}) {
            assertEquals(-1, GameView.checkMoveTile(2, outside[0], outside[1]));
        }
        assertEquals(0, GameView.checkMoveTile(2, 76, 76));
        // At x 38 a y of -1 is the exit: actor 2 gets 0, while the player further down gets -1 and
        // map 5 is queued.
        assertEquals("only the player takes exits", 0, GameView.checkMoveTile(2, 38, -1));

        // (40, 44) is row 11, column 10, each a quarter of the position; tile 2 or overlay 3 there
        // blocks, and overlay 1 on tile 1 does not.
        GameView.mapTiles[11][10] = 2;
        assertEquals(-1, GameView.checkMoveTile(2, 40, 44));
        GameView.mapTiles[11][10] = 1;
        GameView.mapOverlay[11][10] = 3;
        assertEquals(-1, GameView.checkMoveTile(2, 40, 44));
        GameView.mapOverlay[11][10] = 1;
        assertEquals(0, GameView.checkMoveTile(2, 40, 44));

        assertEquals(-1, GameView.checkMoveTile(0, 38, -1));
        assertEquals("gameState, map", "3 5", GameView.gameState + " " + GameView.mapId);
        assertEquals("arrival", "38 68 0", player.x + " " + player.y + " " + player.direction);
    }

    @Test
    public void actorsAreTileBoxesThatMayTouchAndTheLowestIndexIsFound() {
        // Boxes are x, y, width, height; edges that only meet, as 0 + 4 = 4, do not overlap.
        assertFalse(GameView.rectsOverlap(new int[] {0, 0, 4, 4}, new int[] {4, 0, 4, 4}));
        assertFalse(GameView.rectsOverlap(new int[] {0, 4, 4, 4}, new int[] {0, 0, 4, 4}));
        assertTrue(GameView.rectsOverlap(new int[] {3, 3, 4, 4}, new int[] {0, 0, 4, 4}));
        // findActorAt skips the id given first and returns the lowest overlapping index, or -1;
        // with -1 nothing is skipped, and the player, 0, comes before the NPC.
        assertEquals(npc.entityId, GameView.findActorAt(0, npc.x + 3, npc.y - 3));
        assertEquals(-1, GameView.findActorAt(npc.entityId, npc.x, npc.y));
        player.setPosition(npc.x, npc.y);
        assertEquals(0, GameView.findActorAt(-1, npc.x, npc.y));
    }

    @Test
    public void talkingFindsTheActorAheadButNoFoe() {
        player.setPosition(npc.x - 4, npc.y);
        player.direction = 3;
        // A player 4 left of the NPC and facing 3 finds it, with 2 as the second entry; facing 2,
        // it finds nothing.
        assertArrayEquals(new int[] {npc.entityId, 2}, game.findNearbyTarget());
        player.direction = 2;
        assertEquals(-1, game.findNearbyTarget()[0]);
        player.direction = 3;
        npc.bytes[0] = 2;
        assertEquals(-1, game.findNearbyTarget()[0]);
    }

    @Test
    public void hitsTakeAttackAgainstDefenceWithAMinimum() {
        Creature foe = foe(2, 10, 64);
        player.direction = 1;
        GameView.hitActorAhead(0, 1);
        assertEquals("30 + 5 - 10", 75, foe.blood);
        assertEquals(20, foe.counters[2]);
        GameView.stats[5] = 3;
        GameView.hitActorAhead(0, 1);
        // Attack 3 would give 3 + 5 - 10, below zero, yet the hit still takes 2.
        assertEquals(73, foe.blood);

        GameView.hitActorAhead(foe.entityId, 0);
        assertEquals("20 - (15 + 2)", 97, GameView.stats[1]);
        assertEquals(20, player.counters[2]);
        GameView.stats[6] = 30;
        GameView.hitActorAhead(foe.entityId, 0);
        assertEquals(96, GameView.stats[1]);
    }

    @Test
    public void oneGainCanRaiseSeveralLevels() {
        GameView.stats[7] = 40;
        GameView.gainExperience(3);
        int[] s = GameView.stats;
        // From level 1, 43 experience rises two levels and leaves 6, with 63 to the next; the same
        // gain takes gold from 50 to 70.
        assertEquals("level, exp, next", "3 6 63", s[0] + " " + s[7] + " " + s[8]);
        assertEquals("HP, max HP, MP, max MP", "110 110 25 25", s[1] + " " + s[2] + " " + s[3] + " " + s[4]);
        assertEquals("attack, defence, gold", "33 17 70", s[5] + " " + s[6] + " " + s[13]);
    }

    @Test
    public void weaponsAndArmourSwapAndPotionsRestoreUpToTheMaximum() {
        byte[] bag = {6, 7, 2, 5, 0};
        System.arraycopy(bag, 0, game.items, 0, bag.length);
        GameView.stats[1] = 95;
        GameView.stats[3] = 10;
        // Slot 0 equips weapon 6 and slot 1 armour 7, each leaving the old one, 16 and 1, in its
        // slot; slots 2 and 3 raise HP 95 to its cap 100 and MP 10 to 15; the empty slot 4 gives
        // false.
        for (int slot = 0; slot < 4; slot++) {
            assertTrue(game.useItem(slot));
        }
        assertFalse(game.useItem(4));
        assertEquals("equipped", "6 7", GameView.stats[9] + " " + GameView.stats[10]);
        assertArrayEquals(new byte[] {16, 1, 0, 0, 0}, Arrays.copyOf(game.items, 5));
        assertEquals("HP, MP", "100 15", GameView.stats[1] + " " + GameView.stats[3]);
    }

    @Test
    public void theShopSellsNothingForTooLittleGoldAndTellsOfAFullBag() {
        GameView.gameState = 6;
        game.shopIndex = 0;
        game.shopMode = 1;
        game.cursorIndex = 0;
        GameView.stats[13] = 19;
        // keysPressed 0x20 makes updateShopState act on the entry under the cursor, here buying
        // entry 0 for 19 gold, one short of its price of 20.
        game.keysPressed = 0x20;
        game.updateShopState();
        assertEquals(19, GameView.stats[13]);
        assertEquals(0, game.items[0]);

        GameView.stats[13] = 100;
        Arrays.fill(game.items, (byte) 1);
        game.updateShopState();
        // With every bag slot taken, the buy turns into shopMode 3 and costs nothing; the next
        // update goes back to buying.
        assertEquals(3, game.shopMode);
        assertEquals(100, GameView.stats[13]);
        game.updateShopState();
        assertEquals(1, game.shopMode);
    }

    @Test
    public void loadGameGivesBackWhatSaveGameWrote() throws RecordStoreException {
        GameView.stats[13] = 777;
        game.items[9] = 14;
        player.setPosition(44, 12);
        player.direction = 2;
        GameView.mapId = 17;
        assertTrue(game.saveGame());
        // initNewGame and clearing items[9] and mapId undo the saved values, so each check below
        // can only pass through the save.
        game.initNewGame();
        game.items[9] = 0;
        GameView.mapId = 4;
        assertTrue(game.loadGame());
        assertEquals("gold, item, map", "777 14 17", GameView.stats[13] + " " + game.items[9] + " " + GameView.mapId);
        assertEquals("player", "44 12 2 0 100", player.x + " " + player.y + " " + player.direction + " " + player.type + " " + player.blood);
        assertEquals(3, GameView.gameState);
        RecordStore.deleteRecordStore("rpg");
    }

    @Test
    public void aMapThatFailsToLoadShowsTheErrorScreenNotTheMap() {
        GameView.mapTiles = null;
        GameView.mapId = 99;
        GameView.gameState = 3;
        game.updateGameLoop();
        // A map whose load fails leaves gameState 5 with loadStep 5 instead of reaching 1.
        assertEquals("gameState, loadStep", "5 5", GameView.gameState + " " + field("loadStep"));
    }

    @Test
    public void continueWithoutASaveDoesNothing() {
        GameView.gameState = 5;
        set("loadStep", 2);
        set("nextLoadStep", 2);
        game.cursorIndex = 1;
        GameView.stats[13] = 12;
        game.keysPressed = 0x20;
        game.updateFlowState();
        assertEquals(5, GameView.gameState);
        assertEquals(12, GameView.stats[13]);
    }

    @Test
    public void aHeldKeyCountsAsPressedOnce() {
        game.keysDown = 4;
        game.updateKeyEdges();
        // keysPressed keeps only the bits that are down now and were not down at the last call, so
        // a held 4 counts once.
        assertEquals(4, game.keysPressed);
        game.updateKeyEdges();
        assertEquals(0, game.keysPressed);
        assertEquals(4, game.keysPrev);
    }

    /** A foe of the given battleTable row in a free slot, as spawnBattleActors makes one. */
    private static Creature foe(int row, int x, int y) {
        for (int i = 1; i < GameView.actors.length; i++) {
            if (GameView.actors[i].step == -1) {
                // A free slot is one with step -1; setBytes gives it the 2 that marks a foe and
                // the battleTable row.
                GameView.actors[i].init(x, y, 24, 30, 0, 7, i, 100, true);
                GameView.actors[i].setBytes(2, 0, row, 0);
                return GameView.actors[i];
            }
        }
        throw new AssertionError("no free actor");
    }
}
