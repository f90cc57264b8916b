/*
 * Runs a small tile-map role-playing game on a full-screen Nokia canvas: run() ticks every 50 ms,
 * turns the key bits that keyPressed and keyReleased keep into per-frame edges, advances whatever
 * gameState selects and repaints. Each map comes from a resource named by its id; its low tiles
 * are prerendered into a 640-by-640 buffer, and actors and higher tiles are drawn on top each
 * frame. Up to 20 actors share a static array in which slot 0 is the hero, positions are in
 * 4-pixel units and step -1 marks a free slot. Static tables here define what each map spawns, foe
 * strength, items, shops and sprite frames, and static state such as gameState, mapId, the map
 * layers, actors and stats is shared with the static movement and combat helpers. The start
 * screens and the in-game menu write a requested step that their update method applies at its next
 * call, and a new map takes effect on the frame after gameState is set to 3, when loadLevel runs.
 */
package cyrilio;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One canvas runs the whole game. Each 50 ms frame reads keys, advances whatever gameState selects
 * and repaints. As the code uses gameState: 0 ends the loop, 1 walks the map, 2 is the in-game
 * menu, 3 loads map mapId, 4 shows the title image, 5 runs the start screens, 6 the shop, 7 and 8
 * the lose and win screens. The STATE_ names stand for 0 to 4.
 */
public class GameView extends FullCanvas implements Runnable  {
    public static final int STATE_NONE    = 0;
    public static final int STATE_MAP     = 1;
    public static final int STATE_MENU    = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_SPLASH  = 4;
    public static final int        ONE     = 1;
    public static final int        TWO     = 2;
    /**
     * Tile edge in pixels. Actor coordinates and the camera use units of a quarter tile, 4 pixels,
     * so drawing multiplies them by 4 and checkMoveTile shifts them right by 2 to get tile
     * indices.
     */
    public static final int TILE_WIDTH    = 16;
    public static final int TILE_HEIGHT   = 16;
    /**
     * Frames the title image stays up in updateSplash; at 50 ms per frame that is about one
     * second.
     */
    public static final int stepCount     = 20;
    public static final int startStep     = stepCount / 4;
    public static final int startMenuCount= 39;
    public static final int startSpriteX  = 28;
    /**
     * Slot layout of stats[] as setStats fills it.
     */
    private static final int STAT_LEVEL       =  0;
    private static final int STAT_HP          =  1;
    private static final int STAT_MAX_HP      =  2;
    private static final int STAT_MP          =  3;
    private static final int STAT_MAX_MP      =  4;
    private static final int STAT_ATTACK      =  5;
    private static final int STAT_DEFENSE     =  6;
    private static final int STAT_EXP         =  7;
    private static final int STAT_NEXT_EXP    =  8;
    private static final int STAT_WEAPON      =  9;
    private static final int STAT_ARMOR       = 10;
    private static final int STAT_RESERVED_11 = 11;
    private static final int STAT_RESERVED_12 = 12;
    private static final int STAT_GOLD        = 13;
    private static final int STAT_RESERVED_14 = 14;

    /**
     * Of these, the game reads only screenWidth and screenHeight.
     */
    public static final int unusedNew        =  1;
    public static final int rowSize          =  2;
    public static final int slotMain         =  1;
    public static final int unusedN          =  2;
    public static final int directionNone    =  3;
    public static final int unusedL          =  1;
    public static final int unusedU          =  2;
    public static final int unusedV          =  4;
    public static final int unusedW          =  5;
    public static final int statusPageSize   =  6;
    public static final int menuCount        =  4;
    public static final int screenWidth      = 176;
    public static final int screenHeight     = 208;
    public static final int unusedEleven     = 11;
    public static final int unusedThirteen   = 13;

    /**
     * One row per sprite type, indexed by the actor's step: each value is a 1-based frame in
     * playerImages[type], and a negative value makes drawMap draw that frame mirrored.
     */
    public static final int[][] spriteFrames = {
        {3, 4, 3, -4, -3, 1, 2, 1, -2, -1, 5, 6, 8, 7, 8, -5, -6, -8, -7, -8, 9, 4, 3, -4, -3, 11, 2, 1, -2, -1, 10, 6, 8, 7, 8, -10, -6, -8, -7, -8, 14, 15, 12, 13, 16, 17, -16, -17},
        {5, 6, 5, -6, 5, 1, 2, 1, -2, -1, 3, 4, 3, 4, 3, -3, -4, -3, -4, -3},
        {7, 11, 7, 12, 7, 1, 2, 1, 10, 1, 6, 8, 6, 8, 6, -6, -8, -6, -8, -6, 7, 11, 7, 12, 7, 1, 2, 1, 10, 1, 6, 8, 6, 8, 6, -6, -8, -6, -8, -6, 3, 4, 10, 9, 8, 5, -8, -5},
        {5, 6, 5, 6, 5, 1, 2, 1, 2, 1, -9, -10, -9, -10, -9, 9, 10, 9, 10, 9, 5, 6, 5, 6, 5, 1, 2, 1, 2, 1, -9, -10, -9, -10, -9, 9, 10, 9, 10, 9, 7, 8, 3, 4, -11, -12, 11, 12},
        {2, 1, 2, -1, 2, 3, 4, 3, 4, 3, -5, -6, -5, -6, -5, 5, 6, 5, 6, 5},
        {1, 2, 1, 3, 1, 4, 5, 4, 6, 4, -7, -8, -7, -9, -7, 7, 8, 7, 9, 7},
        {1, 2, 1, 3, 1, 4, 5, 4, 5, 4, -7, -8, -7, -9, -7, 7, 8, 7, 9, 7},
        {11, 12, 11, 13, 11, 1, 2, 1, 3, 1, 6, 7, 6, 8, 6, -6, -7, -6, -8, -6, 11, 12, 11, 13, 11, 1, 2, 1, 3, 1, 6, 7, 6, 8, 6, -6, -7, -6, -8, -6, 14, 15, 4, 5, 9, 10, -9, -10},
        {6, 7, 8, 7, 8, 3, 1, 2, 1, 2, -11, -12, -13, -11, -13, 11, 12, 13, 11, 13, 6, 7, 8, 7, 8, 3, 1, 2, 1, 2, -11, -12, -13, -11, -13, 11, 12, 13, 11, 13, 9, 10, 3, 4, -14, -15, 14, 15},
    };

    /**
     * One row per map, with the map id in [0]; each later value spawns one actor, a positive one
     * through the mapSpawnTable row with that id (spawnNpcs) and a negative one through the
     * battleTable row with that key (spawnBattleActors). Repeats spawn repeats: map 8 lists -1
     * seven times, so seven foes from the first battleTable row appear, each in its own free slot.
     */
    private static final byte[][] spawnTable = {
        {4, 1},
        {6, 2},
        {5, 3},
        {7, 4},
        {12, 5},
        {1, -3, -3, -3, -3, -3},
        {2, -3, -3, -3, -3, -3},
        {3, -3, -3, -3, -3, -3},
        {8, -1, -1, -1, -1, -1, -1, -1},
        {9, -1, -1, -1, -1, -1, -1, -1},
        {10, -1, -1, -1, -1, -1, -1, -1},
        {11, -1, -1, -1, -1, -1, -1, -1},
        {13, -4, -4, -4, -4, -4, -4},
        {14, -4, -4, -4, -4, -4, -4},
        {15, -4, -4, -4, -4, -4, -4},
        {16, -4, -4, -4, -4, -4, -4},
        {17, -4, -4, -4, -4, -4, -4},
        {18, -2}
    };

    /**
     * Each row is a run of 4-value groups: body frame, overlay frame (1-based, negative means
     * mirrored), x offset, y offset in pixels. getStanceOverlay picks the row by sprite type.
     */
    public static final int[][] stanceOverlayTable = {
        {1, 5, -1, 11, -1, 5, 0, 11, 2, 2, 0, 9, -2, 1, -3, 9, 4, 2, 12, 8, -4, 2, 12, 8, 6, 3, -3, 8, -6, 7, 12, 8, 7, 6, 4, 14, -7, 4, 5, 14, 8, 6, -1, 9, -8, 4, 6, 12, 9, 8, 13, 5, 10, 3, 5, 7, -10, 2, 2, 7, 11, 3, -4, 9, 12, 8, 6, -3, 13, 9, 15, 20, 14, 10, 22, 5, 15, 11, -10, 17, 16, 12, 13, 2, -16, -12, -4, 2, 17, 13, -10, 14, -17, -13, 19, 14},
        {4, 3, 10, -17, -5, 1, 32, 2, 5, -1, -22, 2, 9, 2, -4, 27},
        {1, 1, 1, -8, 2, 2, 0, -7, 3, 3, 2, -10, 5, 4, 19, -4, 6, 5, 19, -3, 7, 6, 11, -3, 8, 7, -4, 17, 9, 4, 24, 10, 10, 9, 4, -8, 11, 10, -6, -6, 12, 11, 24, 26, -9, 12, 8, -7, -10, 13, 9, -8, -11, 14, 19, -6, -12, 15, -11, 26},
        {5, 1, -1, 30, 10, 2, -12, 19, -10, -2, 24, 19, 15, 3, -6, 18},
        {1, 1, -12, 19, 2, 2, -5, 28, 3, 2, -5, 25, 5, 3, 4, 32, 6, 4, 24, 9, 7, 5, 18, -4, 8, 6, 24, 22, 9, 5, 24, 10, 10, 7, 12, -17, 11, 8, 7, 32, 13, 9, 24, 13, 15, 10, 24, 12, -11, -8, -7, 32, -13, -9, -24, 13, -15, -10, -24, 12},
    };
    /**
     * A single row, looked up by sprite type in getOffsetEntry, of groups of four: a spriteFrames
     * value, then an effectImage frame (negative means mirrored) and the x and y pixel offsets of
     * the 39-by-28 effect drawn in attack stance. Example: frame 13 gives effect frame 1 at (-5,
     * 20).
     */
    public static final int[][] offsetTable = {{13, 1, -5, 20, 14, 2, -3, -8, 15, 3, -20, 4, 17, 4, -17, 11, -17, -4, 2, 11}};
    /**
     * [0] is the id matched from spawnTable and [1] the number of variants, followed by eight
     * values per variant: minimum stage, sprite type, x, y, direction, and three values handed to
     * setBytes after the kind 1. Example: id 2 faces direction 1 from stage 1 and direction 0 from
     * stage 2, because spawnNpcs applies each reached variant in turn and the later one overwrites
     * the earlier.
     */
    private static final int[][] mapSpawnTable = {
        {1, 2, 1, 6, 34, 24, 0, 0, 0, 0, 2, 6, 34, 24, 0, 0, 0, 0},
        {2, 2, 1, 1, 15, 47, 1, 1, 2, 0, 2, 1, 15, 47, 0, 1, 2, 0},
        {3, 2, 1, 4, 38, 28, 0, 0, 3, 0, 2, 4, 38, 28, 0, 0, 3, 0},
        {4, 2, 1, 5, 61, 19, 0, 0, 4, 0, 2, 5, 61, 19, 0, 0, 4, 0},
        {5, 2, 1, 4, 5, 32, 0, 0, 5, 0, 2, 4, 5, 32, 0, 0, 5, 0},
        {6, 2, 1, 5, 48, 26, 1, 1, 5, 0, 2, 5, 48, 26, 1, 1, 5, 0},};
    /**
     * Foe kinds. [0] is the negative key used in spawnTable and [2] the sprite type. [3] to [5]
     * hold a fixed x, y and direction, or -1 in [3] for a random spot. [6] is the starting and
     * full HP, [7] the attack against the hero, [8] the defense against hits, and [9] and [10] the
     * experience and gold that gainExperience grants. Example: key -3 gives a type 7 foe with 100
     * HP that deals 20 minus the hero's defense.
     */
    private static final int[][] battleTable = {
        {-1, 0, 2, -1, -1, -1, 150, 30, 15, 2, 10, 0},
        {-2, 0, 3, -1, -1, -1, 800, 40, 30, 2, 5, 0},
        {-3, 0, 7, -1, -1, -1, 100, 20, 10, 2, 5, 0},
        {-4, 0, 8, -1, -1, -1, 200, 40, 20, 10, 20, 0},
    };
    /**
     * [0] is the item id as stored in items[] and in the weapon and armor stats; 0 is not among
     * the ids, since 0 marks an empty bag slot. [1] is the kind: 1 weapon, 2 armor, 3 restores HP,
     * 4 restores MP. [2] is the bonus or amount, [3] the itemNames index and [4] a tenth of the
     * price. Example: id 2 restores 20 HP, costs 20 gold and sells for 10.
     */
    private static final byte[][] itemTable = {
        {16, 1, 5, 0, 4},
        {1, 2, 2, 1, 3},
        {2, 3, 20, 2, 2},
        {3, 4, 15, 3, 3},
        {4, 3, 50, 4, 6},
        {5, 4, 50, 5, 5},
        {6, 1, 8, 6, 8},
        {7, 2, 4, 7, 7},
        {8, 1, 10, 8, 10},
        {9, 2, 6, 9, 12},
        {10, 1, 30, 10, 90},
        {11, 2, 8, 11, 22},
        {12, 1, 14, 12, 20},
        {13, 2, 10, 13, 32},
        {14, 1, 18, 14, 50},
        {15, 2, 15, 15, 66},
    };
    /**
     * Prompt that blinks on the first start screen.
     */
    private static final String pressAnyKeyText = "\u6309\u4efb\u610f\u952e\u8fdb\u5165";
    /**
     * One row per shop: [1] is the map on which select with nobody ahead opens it, [2] the
     * dialogTexts index of its greeting, and from [3] on come the item ids on sale, twelve here,
     * which is why the buy cursor stops at length - 4.
     */
    private static final byte[][] shopTable = {{1, 6, 1, 2, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},};
    /**
     * drawMainMenu draws only the first three, one for each entry the cursor can reach in menu
     * state 1.
     */
    private static final String[] statusMenuNames = {"\u72b6\u6001", "\u7269\u54c1", "\u7cfb\u7edf", "\u9000\u51fa"};
    /**
     * Indexed by the start-screen cursor, 0 to 3, in the order updateFlowState handles them: new
     * game, load, the text pages of step 4, quit.
     */
    private static final String[] startMenuNames  = {"\u5f00  \u59cb", "\u8fdb  \u5ea6", "\u5e2e  \u52a9", "\u9000  \u51fa"};
    /**
     * Indexed by itemTable column 3, not by item id.
     */
    private static final String[] itemNames = {
        "\u9b54\u68d2", "\u5e03\u8863", "\u56de\u590d\u836f\u5242\uff08\u5c0f\uff09",
        "\u9b54\u6cd5\u836f\u6c34\uff08\u5c0f\uff09", "\u56de\u590d\u836f\u5242\uff08\u5927\uff09",
        "\u9b54\u6cd5\u836f\u6c34\uff08\u5927\uff09", "\u5723\u8840\u6756", "\u85e4\u7532",
        "\u71c3\u70e7\u4e4b\u6756", "\u6b66\u58eb\u7532", "\u77f3\u4e2d\u5251", "\u9b3c\u9b42\u7532",
        "\u5e7b\u672f\u6756", "\u91d1\u94e0\u7532", "\u5996\u5200\u6751\u6b63", "\u9ed1\u6697\u94e0\u7532"
    };
    /**
     * Indexed by actor bytes[2] for dialogs and by shopTable column 2 for shop greetings; dialogs
     * are cut into lines of 13 characters.
     */
    private static final String[] dialogTexts   = {
        "\u738b\u540e:\u671d\u5916\u6709\u6076\u52bf\u529b\u9010\u6e10\u5750\u5927\u9690\u60a3\uff0c\u671d\u4e2d\u53c8\u6709\u5b98\u5458\u60f3\u9020\u53cd\uff0c\u4f60\u7236\u738b\u867d\u4e3a\u7687\u5e1d\uff0c\u5374\u5927\u6743\u65c1\u843d\uff0c\u5185\u5fe7\u5916\u60a3\u4f7f\u4ed6\u75c5\u5165\u818f\u8093.\u9999\u9999\u516c\u4e3b:\u6211\u4e00\u5b9a\u4f1a\u8bbe\u6cd5\u67e5\u6c11\u5fc3\u3001\u8bbf\u6c11\u60c5.\u593a\u56de\u5c5e\u4e8e\u7236\u738b\u7684\u6743\u5229.",
        "\u5546\u5e97",
        "\u6b22\u8fce\u5149\u4e34\uff01",
        "\u738b\u4e4b\u5b50:\u671d\u4e2d\u6709\u4f60\u8205\u8205\u628a\u6301\u671d\u653f,\u5bab\u4e2d\u6709\u6587\u7ae0\u4e4b\u5973\u6587\u91c7\u513f\u4e13\u6a2a\u8dcb\u6248\u3002\u4f60\u73b0\u5728\u552f\u4e00\u7684\u529e\u6cd5\u5c31\u662f\u627e\u5230\u4f60\u7684\u8001\u5e08,\u8ba9\u4ed6\u5e2e\u4f60\u51fa\u51fa\u4e3b\u610f.\u9999\u9999\u516c\u4e3b:\u6211\u627e\u4ed6\u597d\u4e45\u4e86,\u90fd\u6ca1\u770b\u89c1\u4ed6.",
        "\u9999\u9999\u516c\u4e3b\u8d34\u8eab\u5bab\u5973:\u516c\u4e3b,\u6211\u5077\u5077\u7684\u6253\u542c\u5230\u4f60\u7684\u8001\u5e08\u88ab\u5173\u5728\u5730\u7262\u91cc\u4e86.\u9999\u9999\u516c\u4e3b:\u6211\u73b0\u5728\u5c31\u53bb\u6551\u4ed6.",
        "\u738b\u4e4b\u5b50:\u6587\u7ae0\u8054\u7edc\u60f3\u9020\u53cd\u7684\u5b98\u5458\u628a\u4f60\u7236\u738b\u903c\u5230\u82b1\u56ed\u4e2d\u4e86.\u9999\u9999\u516c\u4e3b:\u6211\u73b0\u5728\u5c31\u53bb\u6551\u6211\u7684\u7236\u738b.",
        "\u5c0f\u5b69\uff1a\u4f60\u662f\u8c01\uff1f\u600e\u4e48\u4f1a\u5728\u6211\u5bb6\uff1f",
    };

    /**
     * menuState is the page the in-game menu shows and nextMenuState the one requested for the
     * next updateMenuState call. prevMenuState is the page left last, which applyMenuState uses to
     * put the cursor back on the entry that led there.
     */
    private int menuState;
    private int nextMenuState;
    private int prevMenuState;
    /**
     * Static, like the other map state below, so that static helpers such as checkMoveTile can
     * switch to loading when the hero steps on an exit.
     */
    public static int gameState;
    public static int menuCursor;
    /**
     * A single cursor serves every list: start screens, help pages, shop and in-game menu. Each
     * transition resets or restores it.
     */
    public int cursorIndex;
    /**
     * Start-menu cursor that handleModeChange saves while a sub-screen is open.
     */
    public int prevMode;
    public int cameraMoving;
    /**
     * Frames the lose and win screens stay up before updateGameLoop returns to the start menu.
     */
    public static int pauseTimer;
    /**
     * Bit mask of held keys, kept by keyPressed and keyReleased: 1 left, 2 right, 4 up, 8 down,
     * 0x20 select or 5, 0x40 key 7, 0x800 right soft key, 0x2000 left soft key.
     */
    public int keysDown;
    /**
     * Bits that went down since the previous frame; menus and confirmations read these so that one
     * press acts once.
     */
    public int keysPressed;
    /**
     * keysDown as taken by the last updateKeyEdges; updatePlayerInput reads it as the keys held
     * now.
     */
    public int keysPrev;
    /**
     * Map size in pixels, set by loadLevel; the camera limit is (size - screen) / 4 in 4-pixel
     * units.
     */
    public int mapWidth;
    public int mapHeight;
    public long reserved;
    public long unusedLongB;
    /**
     * Top-left of the view in 4-pixel units; drawing shifts it left by 2 to get pixels.
     */
    public int cameraX;
    public int cameraY;
    /**
     * splashState is the phase updateSplash runs, splashNext the phase it switches to on its next
     * call, and splashTimer the frames spent in the current phase.
     */
    public int splashState;
    public int splashTimer;
    public int splashNext;
    /**
     * Actor index of the dialog partner, or -1 when no dialog is open. While it is set, movement
     * keys are ignored and updateActors does not steer that actor.
     */
    public int dialogNpc;
    /**
     * Facing of the dialog partner before it turned toward the hero; it is restored when the
     * dialog closes.
     */
    public int savedDirection;
    /**
     * Story progress: spawnNpcs picks NPC variants by it, and closing a dialog adds the partner's
     * bytes[3] to it.
     */
    public int stage;
    public int shopIndex;
    /**
     * 0 is the buy-or-sell choice, 1 the list of wares, 2 the bag list for selling, 3 the bag-full
     * notice.
     */
    public int shopMode;
    /**
     * Start-screen step shown and step requested; updateFlowState applies a new request at its
     * next call, through handleModeChange.
     */
    private int loadStep;
    private int nextLoadStep;
    /**
     * Index of the first of the two 13-character lines on show; it advances by 2.
     */
    public int dialogLine;
    /**
     * Counts 0 to 5 and wraps; blinking text and arrows show only on 0, one frame in six. Every
     * screen that blinks shares it.
     */
    public int blinkFrame;
    public static int mapId;
    /**
     * Length / 13, less one when the length divides evenly, so it holds the index of the last line
     * rather than a count.
     */
    public int dialogLineCount;
    /**
     * Base layer, one byte per 16-pixel tile: 0 is empty, 1 to 60 are prerendered into mapBuffer,
     * codes above 60 are drawn over the actors each frame, and a negative code means mirrored.
     */
    public static byte[][] mapTiles;
    /**
     * Second layer with the same codes, drawn from overlayImages; checkMoveTile tests it together
     * with mapTiles.
     */
    public static byte[][] mapOverlay;
    public byte[][] animLayers;
    /**
     * Rows whose [0] equals mapId are exits for the hero: [1] is the target map, [2] to [4] the
     * arrival x, y and direction, and from [5] on come x, y pairs that trigger the exit.
     */
    public static int[][] mapObjects;
    /**
     * [0] is the bag slot and [1] the itemTable row of the item opened in menu state 5.
     */
    public byte[] selectedItem = new byte[2];
    /**
     * Base tile codes that checkMoveTile accepts; walkableTypes holds the accepted overlay codes.
     * Both are loaded with each map.
     */
    public static byte[] walkableIds;
    public static byte[] walkableTypes;
    /**
     * Counts 0 to 9 in drawAnimations; frame delays are tested against it.
     */
    public byte animTick;
    /**
     * 100 tiles of 16 by 16 cut from the sheet m0, ten per row; they are kept across maps.
     */
    public Image[] tileImages;
    public Image overlayImages;
    public Image splashImage;
    public Image gameOverImage;
    public Image titleImage;
    /**
     * One sprite sheet per sprite type, indexed by the actor's type.
     */
    public Image[] playerImages = new Image[9];
    /**
     * Sheets for attack-stance overlays, indexed by result[3] of getStanceOverlay.
     */
    public Image[] stanceImages = new Image[5];
    public Image effectImage;
    /**
     * Prerendered base tiles, 640 by 640 pixels, room for up to 40 by 40 tiles.
     */
    public Image mapBuffer;
    public Graphics mapGraphics;
    public Random random = new Random();
    /**
     * Slot 0 is the hero; step -1 marks a free slot that spawning may reuse. The constructor
     * creates the slots and later maps reuse them.
     */
    public static Creature[] actors = new Creature[20];
    /**
     * Hero stats in the STAT_ layout; saveGame and loadGame move them as 15 ints in this order.
     */
    public static int[]      stats  = new int[15];
    /**
     * Bag of ten item ids, with 0 meaning an empty slot.
     */
    public byte[] items = new byte[10];
    public RecordStore recordStore;
    /**
     * False while hideNotify has paused the game; the loop then only waits for the right soft key.
     */
    public boolean running;
    public int mapDataLength;

    /**
     * Starts in the splash state and fills all 20 actor slots. actors is static, so the slots made
     * here are the ones every later map and spawn reuses.
     */
    public GameView() {
        super();
        gameState = STATE_SPLASH;
        initSplash();
        running = true;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Creature();
        }
    }

    /**
     * The title image loads once. splashNext 2 makes the first updateSplash call show it straight
     * away, which skips phase 1.
     */
    public void initSplash() {
        if (titleImage == null) {
            titleImage = loadImage("o1");
        }
        splashNext = 2;
        splashTimer = 0;
    }

    /**
     * Draws two small triangles for the left and right keys of the start menu. The one at x1
     * points left, with its tip 5 pixels left of x1; the one at x2 points right. Each is filled
     * white inside a grey outline and is 11 pixels tall from its y.
     */
    public void drawArrows(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setColor(0xffffff);
        graphics.drawLine(x1 - 1, y1 + 1, x1 - 1, y1 + 9);
        graphics.drawLine(x1 - 2, y1 + 2, x1 - 2, y1 + 8);
        graphics.drawLine(x1 - 3, y1 + 3, x1 - 3, y1 + 7);
        graphics.drawLine(x1 - 4, y1 + 4, x1 - 4, y1 + 6);
        graphics.setColor(0x404040);
        graphics.drawLine(x1, y1, x1, y1 + 10);
        graphics.drawLine(x1, y1, x1 - 5, y1 + 5);
        graphics.drawLine(x1, y1 + 10, x1 - 5, y1 + 5);

        graphics.setColor(0xffffff);
        graphics.drawLine(x2 + 1, y2 + 1, x2 + 1, y2 + 9);
        graphics.drawLine(x2 + 2, y2 + 2, x2 + 2, y2 + 8);
        graphics.drawLine(x2 + 3, y2 + 3, x2 + 3, y2 + 7);
        graphics.drawLine(x2 + 4, y2 + 4, x2 + 4, y2 + 6);

        graphics.setColor(0x404040);
        graphics.drawLine(x2, y2, x2, y2 + 10);
        graphics.drawLine(x2, y2, x2 + 5, y2 + 5);
        graphics.drawLine(x2, y2 + 10, x2 + 5, y2 + 5);
    }

    /**
     * A new game starts at level 1 with 100 HP, 15 MP, attack 30, defense 15, 14 experience to the
     * next level, weapon 16 and armor 1 equipped, and 50 gold. The hero goes to unit (30, 30), 24
     * by 32 pixels, facing 1, type 0, with its blood set to max HP; the bag is emptied and the
     * story restarts at stage 1.
     */
    public void initNewGame() {
        setStats(1, 100, 100, 15, 15, 30, 15, 0, 14, 16, 1, 0, 0, 50, 5);
        actors[0].init(30, 30, 24, 32, 1, 0, 0, stats[STAT_MAX_HP], false);
        stage = 1;
        for (int i = 0; i < items.length; i++) {
            items[i] = 0;
        }
    }

    public static void addGold(int amount) {
        stats[STAT_GOLD] += amount;
    }

    /**
     * No bounds are applied here; updateShopState checks the gold before it calls spendGold.
     */
    public static void spendGold(int amount) {
        stats[STAT_GOLD] -= amount;
    }

    /**
     * index is a battleTable row. The loop allows several level-ups from one gain and carries the
     * excess experience over. Each level the threshold becomes twice the old one plus the new
     * level: starting from 14 at level 1, reaching 14 gives level 2 and a threshold of 30, then 63
     * for level 3.
     */
    public static void gainExperience(int index) {
        int expGain = battleTable[index][9];
        addGold(battleTable[index][10]);
        stats[STAT_EXP] += expGain;
        while (stats[STAT_EXP] >= stats[STAT_NEXT_EXP]) {
            stats[STAT_LEVEL]++;
            // Even levels get max HP + 6, attack + level / 2 and defense + (1 + level) / 2. The
            // shift binds looser than +, so ONE + stats[STAT_LEVEL] >> ONE is (1 + level) >> 1. Example:
            // from level 1 to 2, HP +6, attack +1, defense +1.
            if (stats[STAT_LEVEL] % TWO == 0) {
                stats[STAT_MAX_HP] += 6;
                stats[STAT_ATTACK] += stats[STAT_LEVEL] >> ONE;
                stats[STAT_DEFENSE] += ONE + stats[STAT_LEVEL] >> ONE;
            } else {
                stats[STAT_MAX_HP] += 4;
                stats[STAT_ATTACK] += ONE + stats[STAT_LEVEL] >> ONE;
                stats[STAT_DEFENSE] += stats[STAT_LEVEL] >> ONE;
            }
            // A level-up refills HP and MP and raises max MP by 5.
            stats[STAT_HP] = stats[STAT_MAX_HP];
            stats[STAT_MAX_MP] += 5;
            stats[STAT_MP] = stats[STAT_MAX_MP];
            stats[STAT_EXP] -= stats[STAT_NEXT_EXP];
            stats[STAT_NEXT_EXP] = (stats[STAT_NEXT_EXP] << ONE) + stats[STAT_LEVEL];
        }
    } 

    /**
     * Needs mapId set and actors[0] placed. loadMapResource must run first, because the sizes,
     * camera, base rendering and spawn positions all read the new layers. Images load only the
     * first time and stay for later maps. NPC and foe slots are freed before spawning so that
     * spawning finds free slots; the clearing loops start at 1, which keeps the hero.
     */
    public void loadLevel() {
        loadMapResource(mapId);
        // Input, dialog and timers are reset so that no key press or dialog carries over into the
        // new map.
        keysPressed = 0;
        keysPrev = 0;
        keysDown = 0;
        dialogNpc = -ONE;
        dialogLine = 0;
        pauseTimer = 0;
        animTick = 0;
        dialogLineCount = 0;
        mapWidth = mapTiles[0].length * TILE_WIDTH;
        mapHeight = mapTiles.length * TILE_WIDTH;
        // The view starts 20 units left of and 30 units above the hero and is then clamped.
        // Example: a 40-tile-wide map is 640 pixels, so cameraX may go up to (640 - 176) / 4 = 116
        // units, whose 464 pixels plus the 176-pixel screen reach the map's right edge.
        cameraX = actors[0].x - 20;
        cameraY = actors[0].y - 30;
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > (mapWidth - screenWidth) / 4) {
            cameraX = (mapWidth - screenWidth) / 4;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > (mapHeight - screenHeight) / 4) {
            cameraY = (mapHeight - screenHeight) / 4;
        }
        for (int i = 0; i < playerImages.length; i++) {
            if (playerImages[i] == null) {
                playerImages[i] = loadImage("p" + i);
            }
        }
        if (tileImages == null) {
            tileImages = splitImage(loadImage("m0"), 10, 100, TILE_WIDTH, TILE_WIDTH);
        }
        if (overlayImages == null) {
            overlayImages = loadImage("m1");
        }
        for (int i = 0; i < stanceImages.length; i++) {
            if (stanceImages[i] == null) {
                stanceImages[i] = loadImage("w" + i);
            }
        }
        if (effectImage == null) {
            effectImage = loadImage("l0");
        }
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(640, 640);
        }
        // The buffer is cleared to white and each tile up to code 60 of both layers is drawn into
        // it once; drawMapBuffer then only blits it each frame.
        mapGraphics = mapBuffer.getGraphics();
        mapGraphics.setColor(0xffffff);
        mapGraphics.fillRect(0, 0, 640, 640);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(mapGraphics);
        drawBaseLayer(mapGraphics, directGraphics);
        clearNpcs();
        spawnNpcs(mapId);
        clearFoes();
        spawnBattleActors(mapId);
        System.gc();
    }

    /**
     * Frees each NPC slot by setting step -1, the marker that spawning and findActorAt treat as
     * empty. Kind 1 in bytes[0] marks NPCs; clearFoes matches kind 2.
     */
    public void clearNpcs() {
        for (int i = 1; i < actors.length; i++) {
            if (actors[i].bytes[0] == 1) {
                actors[i].step = -1;
            }
        }
    }

    public void clearFoes() {
        for (int i = 1; i < actors.length; i++) {
            if (actors[i].bytes[0] == TWO) {
                actors[i].step = -1;
            }
        }
    }

    /**
     * Keeps the start-menu cursor across sub-screens: entering step 3 or 4 saves the cursor in
     * prevMode and starts at 0, and entering step 2 restores it. Example: with the cursor on 2,
     * the help pages open at cursor 0, and the back key returns to step 2 with the cursor on 2
     * again.
     */
    public void handleModeChange(int mode) {
        switch (mode) {
            case 1: {
                prevMode = 0;
                break;
            }
            case 2: {
                cursorIndex = prevMode;
                break;
            }
            case 3: {
                prevMode = cursorIndex;
                cursorIndex = 0;
                break;
            }
            case 4: {
                prevMode = cursorIndex;
                cursorIndex = 0;
                break;
            }
        }
    }

    /**
     * Step 1 waits for any key, step 2 is the start menu, step 4 shows the text pages and step 5
     * ends the loop. A change requested in nextLoadStep is applied at the start of the next call,
     * after handleModeChange has placed the cursor for it.
     */
    public void updateFlowState() {
        if (nextLoadStep != loadStep) {
            loadStep = nextLoadStep;
            handleModeChange(loadStep);
        }
        switch (loadStep) {
            case 1: {
                if (keysPressed != 0) {
                    nextLoadStep = 2;
                }
                break;
            }
            case 2: {
                // The start menu shows one entry at a time, and the left and right keys, bits 1
                // and 2, step through entries 0 to 3.
                if ((keysPressed & 1) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 2) != 0) {
                    moveCursorDown(3);
                } else if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x20) != 0) {
                    if (cursorIndex == 0) {
                        gameState = STATE_LOADING;
                        // New games start on map 4.
                        mapId = 4;
                        for (int i = 0; i < actors.length; i++) {
                            if (actors[i] == null) {
                                actors[i] = new Creature();
                            }
                        }
                        initNewGame();
                    } else if (cursorIndex == 1) {
                        // Continue needs an existing store; opening it without create throws when
                        // there is none, and the menu then stays as it is. loadGame itself
                        // switches to loading.
                        try {
                            RecordStore.openRecordStore("rpg", false).closeRecordStore();
                        } catch (RecordStoreException ignored) {
                            return;
                        }
                        loadGame();
                    } else if (cursorIndex == 3) {
                        nextLoadStep = 5;
                    } else if (cursorIndex == TWO) {
                        nextLoadStep = 4;
                    }
                }
                break;
            }
            case 4: {
                // The help pages use up and down with the cursor from 0 to 2, and drawMenuScreens
                // shows the first page at 0 and the second otherwise. The right soft key returns
                // to the start menu.
                if ((keysPressed & 4) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 8) != 0) {
                    moveCursorDown(2);
                } else if ((keysPressed & 0x800) != 0) {
                    nextLoadStep = 2;
                }
                break;
            }
            case 5: {
                // gameState 0 ends the loop in run(), which then destroys the application.
                gameState = STATE_NONE;
                break;
            }
        }
    }

    /**
     * Reads /res/<id> into memory and parses it in order: the base, overlay and animation layers
     * as bytes, the exits as ints, then a count byte with that many walkable base codes and a
     * count byte with that many walkable overlay codes. Any exception, including a missing
     * resource, is printed and ends parsing; arrays assigned before it are the new ones, and later
     * ones keep the previous map's.
     */
    public void loadMapResource(int resourceId) {
        System.out.println("ID:      " + resourceId);
        InputStream resourceAsStream = getClass().getResourceAsStream("/res/" + resourceId);
        byte columns = 0;
        byte rows = 0;
        try {
            mapDataLength = resourceAsStream.available();
            byte[] data = new byte[mapDataLength];
            resourceAsStream.read(data);
            resourceAsStream.close();
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(byteStream);

            // each layer starts with its column count, then its row count
            columns = in.readByte();
            rows = in.readByte();
            mapTiles = new byte[rows][columns];
            for (int i = 0; i < mapTiles.length; i++) {
                for (int j = 0; j < mapTiles[0].length; j++) {
                    mapTiles[i][j] = in.readByte();
                }
            }

            columns = in.readByte();
            rows = in.readByte();
            mapOverlay = new byte[rows][columns];
            for (int i = 0; i < mapOverlay.length; i++) {
                for (int j = 0; j < mapOverlay[0].length; j++) {
                    mapOverlay[i][j] = in.readByte();
                }
            }

            columns = in.readByte();
            rows = in.readByte();
            animLayers = new byte[rows][columns];
            for (int i = 0; i < animLayers.length; i++) {
                for (int j = 0; j < animLayers[0].length; j++) {
                    animLayers[i][j] = in.readByte();
                }
            }

            columns = in.readByte();
            rows = in.readByte();
            // Exit values are four-byte ints, unlike the other layers.
            mapObjects = new int[rows][columns];
            for (int i = 0; i < mapObjects.length; i++) {
                for (int j = 0; j < mapObjects[0].length; j++) {
                    mapObjects[i][j] = in.readInt();
                }
            }

            // Each list is preceded by a one-byte count.
            walkableIds = new byte[in.readByte()];
            for (int i = 0; i < walkableIds.length; i++) {
                walkableIds[i] = in.readByte();
            }
            walkableTypes = new byte[in.readByte()];
            for (int i = 0; i < walkableTypes.length; i++) {
                walkableTypes[i] = in.readByte();
            }

            byteStream.close();
            in.close();
        } catch (Exception e) {
            System.out.println("ReadMapError: " + e);
        }
    }

    /**
     * Cuts a sheet into count images of tileWidth by tileHeight, row by row with columns per row:
     * tile n comes from ((n % columns) * tileWidth, (n / columns) * tileHeight). Each piece is a
     * new image filled with ARGB 0, which is transparent, and the sheet is drawn onto it shifted
     * so that the piece lands at its origin. Example: with 10 columns of 16 pixels, tile 23 is cut
     * from (48, 32).
     */
    public Image[] splitImage(Image image, int columns, int count, int tileWidth, int tileHeight) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = DirectUtils.createImage(tileWidth, tileHeight, 0);
            int x = i % columns * tileWidth;
            int y = i / columns * tileHeight;
            images[i].getGraphics().drawImage(image, -x, -y, Graphics.TOP | Graphics.LEFT);
        }
        image = null;
        System.gc();
        return images;
    }

    /**
     * Puts the id in the first empty slot. false means all ten slots are taken, which the shop
     * shows as mode 3.
     */
    public boolean addItem(int item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == 0) {
                items[i] = (byte)item;
                return true;
            }
        }
        return false;
    }

    /**
     * Places the cursor when a menu state is entered. Returning to state 1 puts the cursor on the
     * entry that leads to the state just left: status page 4 gives 0, bag 2 gives 1 and system 3
     * gives 2, the order in which state 1 dispatches.
     */
    public void applyMenuState(int value) {
        switch (menuState) {
            case 1: {
                if (prevMenuState == 0 || prevMenuState == 4) {
                    cursorIndex = 0;
                } else if (prevMenuState == 2) {
                    cursorIndex = 1;
                } else if (prevMenuState == 3) {
                    cursorIndex = 2;
                }
                break;
            }
            case 2: {
                // Back from the item page, the cursor returns to the slot that was opened, and the
                // selection is then cleared to -1.
                if (selectedItem[0] != -1) {
                    cursorIndex = selectedItem[0];
                } else {
                    cursorIndex = 0;
                }
                selectedItem[0] = -ONE;
                selectedItem[ONE] = -ONE;
                break;
            }
            case 3: {
                cursorIndex = 0;
                break;
            }
            case 4: {
                cursorIndex = 0;
                break;
            }
            case 5: {
                cursorIndex = 0;
                break;
            }
        }
    } 

    /**
     * target is the bound: the cursor moves one step unless it already sits there. Example:
     * moveCursorDown(9) in a bag of ten stops at the last slot.
     */
    public void moveCursorUp(int target) {
        cursorIndex = (cursorIndex != target) ? cursorIndex - 1 : cursorIndex;
    }

    public void moveCursorDown(int target) {
        cursorIndex = (cursorIndex != target) ? cursorIndex + 1 : cursorIndex;
    }

    /**
     * counters[1] runs a 30-frame cycle. On even values up to 10 the actor walks (behavior 1),
     * from 11 to 29 it stands (behavior 0), and at 30 it turns to a random direction from 0 to 3
     * and starts over. Odd values up to 10 leave behavior as it was, so it walks about 11 frames,
     * then rests. A failed move, moveResult -1, jumps the counter to 30, so the next call picks a
     * new direction.
     */
    public void updateWander(int index) {
        if (actors[index].counters[ONE] % TWO == 0 && actors[index].counters[ONE] <= 10) {
            actors[index].behavior = 1;
            if (actors[index].moveResult == -1) {
                actors[index].counters[ONE] = 30;
            }
        }
        if (actors[index].counters[ONE] > 10 && actors[index].counters[ONE] < 30) {
            actors[index].behavior = 0;
        }
        if (actors[index].counters[ONE] >= 30) {
            // >>> 1 clears the sign bit, so the remainder is 0 to 3.
            actors[index].direction = (random.nextInt() >>> ONE) % 4;
            actors[index].counters[ONE] = 0;
        }
        actors[index].counters[ONE]++;
    }

    /**
     * Mode 0 picks buy (cursor 0) or sell (cursor 1), and the right soft key leaves to the map.
     * Modes 1 and 2 return to mode 0 with the right soft key, and mode 3 returns to the wares on
     * any key.
     */
    public void updateShopState() {
        switch (shopMode) {
            case 0: {
                if ((keysPressed & 4) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 8) != 0) {
                    moveCursorDown(ONE);
                } else if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x20) != 0) {
                    if (cursorIndex == 0) {
                        shopMode = 1;
                        cursorIndex = 0;
                    } else if (cursorIndex == ONE) {
                        shopMode = TWO;
                        cursorIndex = 0;
                    }
                } else if ((keysPressed & 0x800) != 0) {
                    gameState = STATE_MAP;
                }
                break;
            }
            case 1: {
                if ((keysPressed & 4) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 8) != 0) {
                    moveCursorDown(shopTable[shopIndex].length - 4);
                } else if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x20) != 0) {
                    // Buying costs itemTable[4] * 10. With too little gold nothing happens; with a
                    // full bag no gold is taken and the full-bag notice shows. Example: cursor 0
                    // is shopTable[3], id 2, which costs 2 * 10 = 20 of the 50 gold a new game
                    // starts with.
                    for (int i = 0; i < itemTable.length; i++) {
                        if (shopTable[shopIndex][cursorIndex + 3] == itemTable[i][0]) {
                            if (stats[STAT_GOLD] >= itemTable[i][4] * 10) {
                                if (addItem(itemTable[i][0])) {
                                    spendGold(itemTable[i][4] * 10);
                                } else {
                                    shopMode = 3;
                                }
                            }
                        }
                    }
                } else if ((keysPressed & 0x800) != 0) {
                    cursorIndex = 0;
                    shopMode = 0;
                }
                break;
            }
            case 2: {
                if ((keysPressed & 4) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 8) != 0) {
                    moveCursorDown(items.length - ONE);
                } else if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x20) != 0) {
                    // Selling pays half the buying price, rounded down by the shift: item 2 sells
                    // for 20 >> 1 = 10. Empty slots are skipped.
                    if (items[cursorIndex] != 0) {
                        for (int i = 0; i < itemTable.length; i++) {
                            if (items[cursorIndex] == itemTable[i][0]) {
                                addGold(itemTable[i][4] * 10 >> ONE);
                                clearItemSlot(cursorIndex);
                            }
                        }
                    }
                } else if ((keysPressed & 0x800) != 0) {
                    cursorIndex = 0;
                    shopMode = 0;
                }
                break;
            }
            case 3: {
                if (keysPressed != 0) {
                    shopMode = ONE;
                }
                break;
            }
        }
    }

    /**
     * A new nextMenuState is applied once, at the start of the next call: prevMenuState takes the
     * old value and applyMenuState places the cursor. updatePlayerInput opens the menu with
     * menuState 0 against nextMenuState 1, which makes the first call here enter state 1.
     */
    public void updateMenuState() {
        if (menuState != nextMenuState) {
            prevMenuState = menuState;
            menuState = nextMenuState;
            if (menuState > 0) {
                applyMenuState(menuState);
            } else {
                menuState = Math.abs(menuState);
            }
        }
        switch (menuState) {
            // State 1 is the main list of three entries. Confirming opens the status page (4), the
            // bag (2) or the system page (3); the right soft key goes back to the map.
            case 1: {
                if ((keysPressed & 4) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 8) != 0) {
                    moveCursorDown(ONE << ONE);
                } else if ((keysPressed & 0x800) != 0) {
                    gameState = STATE_MAP;
                } else if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x20) != 0) {
                    if (cursorIndex == 0) {
                        nextMenuState = 4;
                    } else if (cursorIndex == ONE) {
                        nextMenuState = 2;
                    } else if (cursorIndex == TWO) {
                        nextMenuState = 3;
                    }
                }
                break;
            }
            case 2: {
                if ((keysPressed & 4) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 8) != 0) {
                    moveCursorDown(items.length - ONE);
                } else if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x20) != 0) {
                    // Only an occupied slot opens the item page, state 5, with its slot and
                    // itemTable row remembered in selectedItem.
                    if (items[cursorIndex] != 0) {
                        selectedItem[0] = (byte)cursorIndex;
                        for (int i = 0; i < itemTable.length; i++) {
                            if (items[cursorIndex] == itemTable[i][0]) {
                                selectedItem[ONE] = (byte)i;
                            }
                        }
                        nextMenuState = 5;
                    }
                } else if ((keysPressed & 0x800) != 0) {
                    nextMenuState = ONE;
                }
                break;
            }
            case 3: {
                if ((keysPressed & 4) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 8) != 0) {
                    moveCursorDown(ONE);
                } else if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x20) != 0) {
                    // The saved notice, state 6, appears only when saveGame succeeds. Quitting
                    // goes back to the start menu at step 2 without saving.
                    if (cursorIndex == 0) {
                        if (saveGame()) {
                            nextMenuState = 6;
                        }
                    } else if (cursorIndex == ONE) {
                        gameState = 5;
                        nextLoadStep = TWO;
                        cursorIndex = 0;
                    }
                } else if ((keysPressed & 0x800) != 0) {
                    nextMenuState = ONE;
                }
                break;
            }
            case 4: {
                if ((keysPressed & 0x800) != 0) {
                    nextMenuState = ONE;
                }
                break;
            }
            case 5: {
                if ((keysPressed & 4) != 0) {
                    moveCursorUp(0);
                } else if ((keysPressed & 8) != 0) {
                    moveCursorDown(ONE);
                } else if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x20) != 0) {
                    // After using or dropping the item, the menu returns to the bag, where
                    // applyMenuState puts the cursor back on that slot.
                    if (cursorIndex == 0) {
                        useItem(selectedItem[0]);
                        nextMenuState = TWO;
                    } else if (cursorIndex == ONE) {
                        clearItemSlot(selectedItem[0]);
                        nextMenuState = TWO;
                    }
                } else if ((keysPressed & 0x800) != 0) {
                    nextMenuState = TWO;
                }
                break;
            }
            // Any key leaves the saved notice for the system page.
            case 6: {
                if (keysPressed != 0) {
                    nextMenuState = 3;
                }
                break;
            }
        }
    }

    public void clearItemSlot(int slot) {
        if (items[slot] != 0) {
            items[slot] = 0;
        }
    }

    /**
     * Looks up the item in the slot and acts by its kind. Equipping swaps: the id of the worn item
     * goes into the slot the new one came from, so the bag count does not change. Example: using
     * slot 3, holding 8, while wielding 16 leaves weapon 8 and slot 3 holding 16. Potions add
     * column 2, capped at the maximum, and empty the slot. An empty slot or an unknown id returns
     * false and changes nothing.
     */
    public boolean useItem(int slot) {
        int placeholderIndex = -ONE;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == items[slot]) {
                switch (itemTable[i][ONE]) {
                    case ONE: {
                        byte swap = (byte)stats[STAT_WEAPON];
                        stats[STAT_WEAPON] = itemTable[i][0];
                        items[slot] = swap;
                        return true;
                    }
                    case TWO: {
                        byte swap = (byte)stats[STAT_ARMOR];
                        stats[STAT_ARMOR] = itemTable[i][0];
                        items[slot] = swap;
                        return true;
                    }
                    case 3: {
                        stats[STAT_HP] += itemTable[i][TWO];
                        if (stats[STAT_HP] > stats[STAT_MAX_HP]) {
                            stats[STAT_HP] = stats[STAT_MAX_HP];
                        }
                        clearItemSlot(slot);
                        return true;
                    }
                    case 4: {
                        stats[STAT_MP] += itemTable[i][TWO];
                        if (stats[STAT_MP] > stats[STAT_MAX_MP]) {
                            stats[STAT_MP] = stats[STAT_MAX_MP];
                        }
                        clearItemSlot(slot);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setStats(int level, int hp, int maxHp, int mp, int maxMp, int attack, int defense, int exp, int nextExp, int weaponId, int armorId, int reserved11, int reserved12, int gold, int reserved14) {
        stats[STAT_LEVEL] = level;
        stats[STAT_HP] = hp;
        stats[STAT_MAX_HP] = maxHp;
        stats[STAT_MP] = mp;
        stats[STAT_MAX_MP] = maxMp;
        stats[STAT_ATTACK] = attack;
        stats[STAT_DEFENSE] = defense;
        stats[STAT_EXP] = exp;
        stats[STAT_NEXT_EXP] = nextExp;
        stats[STAT_WEAPON] = weaponId;
        stats[STAT_ARMOR] = armorId;
        stats[STAT_RESERVED_11] = reserved11;
        stats[STAT_RESERVED_12] = reserved12;
        stats[STAT_GOLD] = gold;
        stats[STAT_RESERVED_14] = reserved14;
    }

    /**
     * Loads /res/<name>.png; a failed load is printed and gives null.
     */
    public Image loadImage(String name) {
        Image retVal = null;
        try {
            retVal = Image.createImage("/res/" + name + ".png");
        } catch (IOException e) {
            System.err.println("image err");
        }
        return retVal;
    }

    @Override
	public void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7: {
                keysDown |= 0x800;
                break;
            }
            case -6: {
                keysDown |= 0x2000;
                break;
            }
            case -5: {
                keysDown |= 0x20;
                break;
            }
            case -4: {
                keysDown |= 2;
                break;
            }
            case -3: {
                keysDown |= 1;
                break;
            }
            case -2: {
                keysDown |= 8;
                break;
            }
            case -1: {
                keysDown |= 4;
                break;
            }
            case Canvas.KEY_POUND: {
                keysDown |= 0x80;
                break;
            }
            case Canvas.KEY_STAR: {
                keysDown |= 0x400;
                break;
            }
            case Canvas.KEY_NUM0: {
                keysDown |= 0x100;
                break;
            }
            case Canvas.KEY_NUM1: {
                keysDown |= 0x10;
                break;
            }
            case Canvas.KEY_NUM3: {
                keysDown |= 0x200;
                break;
            }
            case Canvas.KEY_NUM5: {
                keysDown |= 0x20;
                break;
            }
            case Canvas.KEY_NUM7: {
                keysDown |= 0x40;
                break;
            }
            case Canvas.KEY_NUM9: {
                keysDown |= 0x1000;
                break;
            }

            default:
        }
    }

    @Override
	public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7: {
                keysDown &= ~0x800;
                break;
            }
            case -6: {
                keysDown &= ~0x2000;
                break;
            }
            case -5: {
                keysDown &= ~0x20;
                break;
            }
            case -4:
            case Canvas.KEY_NUM6: {
                keysDown &= ~2;
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                keysDown &= ~1;
                break;
            }
            case -2:
            case Canvas.KEY_NUM8: {
                keysDown &= ~8;
                break;
            }
            case -1:
            case Canvas.KEY_NUM2: {
                keysDown &= ~4;
                break;
            }
            case Canvas.KEY_POUND: {
                keysDown &= ~0x80;
                break;
            }
            case Canvas.KEY_STAR: {
                keysDown &= ~0x400;
                break;
            }
            case Canvas.KEY_NUM0: {
                keysDown &= ~0x100;
                break;
            }
            case Canvas.KEY_NUM1: {
                keysDown &= ~0x10;
                break;
            }
            case Canvas.KEY_NUM3: {
                keysDown &= ~0x200;
                break;
            }
            case Canvas.KEY_NUM5: {
                keysDown &= ~0x20;
                break;
            }
            case Canvas.KEY_NUM7: {
                keysDown &= ~0x40;
                break;
            }
            case Canvas.KEY_NUM9: {
                keysDown &= ~0x1000;
                break;
            }
            default:
        }
    }

    /**
     * Called once per frame before the update. keysPressed gets the bits that are down now but
     * were not at the previous call, and keysPrev then holds the current mask. Example: keysPrev
     * 0x4 and keysDown 0x24 give keysPressed 0x20, so holding up keeps the hero walking while
     * select fires once.
     */
    public void updateKeyEdges() {
        keysPressed = ~keysPrev & keysDown;
        keysPrev = keysDown;
    }

    /**
     * Probes a 4-by-4 box one unit ahead of the hero in its facing. Returns the first actor
     * overlapping it, together with the facing that actor should turn to, which is the opposite of
     * the hero's: a hero facing up (0) makes the partner face down (1). Foes, kind 2 in bytes[0],
     * are dropped, so only NPCs can be talked to; {-1, -1} means nobody.
     */
    public int[] findNearbyTarget() {
        int[] target = {-ONE, -ONE};
        if (actors[0].direction == 0) {
            target[0] = (byte)findActorAt(0, actors[0].x, actors[0].y - ONE);
            if (target[0] != -ONE) {
                target[ONE] = ONE;
            }
        } else if (actors[0].direction == ONE) {
            target[0] = (byte)findActorAt(0, actors[0].x, actors[0].y + ONE);
            if (target[0] != -ONE) {
                target[ONE] = 0;
            }
        } else if (actors[0].direction == TWO) {
            target[0] = (byte)findActorAt(0, actors[0].x - ONE, actors[0].y);
            if (target[0] != -ONE) {
                target[ONE] = 3;
            }
        } else if (actors[0].direction == 3) {
            target[0] = (byte)findActorAt(0, actors[0].x + ONE, actors[0].y);
            if (target[0] != -ONE) {
                target[ONE] = TWO;
            }
        }
        if (target[0] != -ONE && actors[target[0]].bytes[0] == TWO) {
            target[0] = -ONE;
        }
        return target;
    }

    /**
     * Returns the first row whose [0] equals key, or -1. Example: map 4 matches {4, 1}, so a new
     * game spawns the single NPC with mapSpawnTable id 1 and no foes.
     */
    public int findSpawnRow(byte[][] rows, int key) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == key) {
                return i;
            }
        }
        return -ONE;
    }

    /**
     * Spawns foes for the negative spawnTable entries, each into the next free slot. setBytes(TWO,
     * ...) is what clearFoes later matches, and the battleTable row stored at bytes[2]
     * drives damage, HP and rewards.
     */
    public void spawnBattleActors(int mapIdValue) {
        byte[] pos = {-ONE, -ONE, -ONE};
        int spawnRow = findSpawnRow(spawnTable, mapIdValue);
        if (spawnRow != -ONE) {
            // Index 0 is the map id itself, which the negative test skips.
            for (int i2 = 0; i2 < spawnTable[spawnRow].length; i2++) {
                for (int i3 = 0; i3 < battleTable.length; i3++) {
                    if (spawnTable[spawnRow][i2] < 0 && spawnTable[spawnRow][i2] == battleTable[i3][0]) {
                        for (int i4 = 1; i4 < actors.length; i4++) {
                            if (actors[i4].step == -ONE) {
                                // -1 in [3] means a random free spot.
                                if (battleTable[i3][3] == -ONE) {
                                    pos = randomSpawnPos();
                                } else {
                                    pos[0] = (byte)battleTable[i3][3];
                                    pos[ONE] = (byte)battleTable[i3][4];
                                    pos[TWO] = (byte)battleTable[i3][5];
                                }
                                // Foes start with blood at the full HP in [6] of their row.
                                byte[] size = getSpriteSize(battleTable[i3][TWO]);
                                actors[i4].init(pos[0], pos[ONE], size[0], size[ONE], pos[TWO], battleTable[i3][TWO], i4, battleTable[i3][6], true);
                                actors[i4].setBytes(TWO, 0, i3, 0);
                                // one free actor per spawn entry
                                i4 = actors.length;
                                i3 = battleTable.length;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Pixel width and height of a sprite type's frames, used to cut frames from its sheet and
     * passed to init. Unknown types get 0 by 0.
     */
    public byte[] getSpriteSize(int type) {
        byte[] size = {0, 0};
        switch (type) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 8: {
                size[0] = 24;
                size[ONE] = 32;
                break;
            }
            case 2: {
                size[0] = 32;
                size[ONE] = 32;
                break;
            }
            case 5:
            case 6: {
                size[0] = 18;
                size[ONE] = 32;
                break;
            }
            case 7: {
                size[0] = 24;
                size[ONE] = 30;
                break;
            }
        }
        return size;
    }

    /**
     * Picks x from 0 to columns * 4 - 1, y from 0 to rows * 4 - 1 and a direction from 0 to 3. The
     * loop starts at (-1, -1), which checkMoveTile rejects, so at least one pick is made. After
     * each pick, tries holds |(x + y) - (hero x + hero y)|, and picking repeats while the spot is
     * blocked or that value is under 10. Index -1 makes checkMoveTile test against every actor,
     * the hero included.
     */
    public byte[] randomSpawnPos() {
        byte[] pos = {-ONE, -ONE, -ONE};
        // retry until the spot is free and not too close to the player
        for (int tries = 0; checkMoveTile(-ONE, pos[0], pos[ONE]) != 0 || tries < 10; tries = Math.abs((pos[0] + pos[ONE]) - (actors[0].x + actors[0].y))) {
            pos[0] = (byte)(((random.nextInt() >>> ONE) % (mapTiles[0].length * 4)));
            pos[ONE] = (byte)(((random.nextInt() >>> ONE) % (mapTiles.length * 4)));
            pos[TWO] = (byte)(((random.nextInt() >>> ONE) % 4));
        }
        return pos;
    }

    /**
     * For each positive entry in the map's spawnTable row, takes the first free slot and applies
     * every variant whose stage threshold has been reached, in order, so the last reached variant
     * wins. If no variant is reached yet, the slot stays free. Ids of 100 or more pass the stage
     * test but are not spawned. NPCs start with blood 20.
     */
    public void spawnNpcs(int mapIdValue) {
        int spawnRow = findSpawnRow(spawnTable, mapIdValue);
        if (spawnRow != -ONE) {
            for (int i2 = 1; i2 < spawnTable[spawnRow].length; i2++) {
                for (int i3 = 0; i3 < mapSpawnTable.length; i3++) {
                    if (spawnTable[spawnRow][i2] > 0 && spawnTable[spawnRow][i2] == mapSpawnTable[i3][0]) {
                        for (int i4 = 1; i4 < actors.length; i4++) {
                            if (actors[i4].step == -ONE) {
                                // each variant is 8 values wide and applies once the story stage is reached
                                for (int i5 = 0; i5 < mapSpawnTable[i3][ONE]; i5++) {
                                    if (stage >= mapSpawnTable[i3][2 + i5 * 8]) {
                                        byte[] size = getSpriteSize(mapSpawnTable[i3][2 + i5 * 8 + ONE]);
                                        if (mapSpawnTable[i3][0] < 100) {
                                            actors[i4].init(mapSpawnTable[i3][2 + i5 * 8 + 2], mapSpawnTable[i3][2 + i5 * 8 + 3], size[0], size[ONE], mapSpawnTable[i3][2 + i5 * 8 + 4], mapSpawnTable[i3][2 + i5 * 8 + ONE], i4, 0, false);
                                            actors[i4].setBytes(ONE, mapSpawnTable[i3][2 + i5 * 8 + 5], mapSpawnTable[i3][2 + i5 * 8 + 6], mapSpawnTable[i3][2 + i5 * 8 + 7]);
                                            actors[i4].blood = 20;
                                        }
                                    }
                                }
                                i4 = actors.length;
                                i3 = mapSpawnTable.length;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Held keys steer, so walking continues while a key is down. Direction keys only act while
     * behavior is 0 or 1, so other actions finish first. Key 7 toggles attackStance. Select
     * talks or shops normally, or sets behavior 3 in attackStance.
     */
    public void updatePlayerInput() {
        if(dialogNpc==-1) {
            if (actors[0].behavior == 0 || actors[0].behavior == ONE) {
                // keysPrev is this frame's snapshot of held keys, so a held direction keeps the
                // hero walking; up wins over down, left and right when several are held.
                if ((keysPrev & 4) != 0) {
                    actors[0].direction = 0;
                    actors[0].behavior = ONE;
                } else if ((keysPrev & 8) != 0) {
                    actors[0].direction = ONE;
                    actors[0].behavior = ONE;
                } else if ((keysPrev & ONE) != 0) {
                    actors[0].direction = TWO;
                    actors[0].behavior = ONE;
                } else if ((keysPrev & TWO) != 0) {
                    actors[0].direction = 3;
                    actors[0].behavior = ONE;
                } else if ((keysPressed & 0x40) != 0) {
                    if (!actors[0].attackStance) {
                        actors[0].attackStance = true;
                    } else {
                        actors[0].attackStance = false;
                    }
                } else if (keysPrev == 0) {
                    actors[0].behavior = 0;
                }
            }
            if ((keysPressed & 0x20) != 0) {
                if (actors[0].attackStance) {
                    actors[0].behavior = 3;
                } else {
                    // Outside attack stance, select talks to the NPC ahead; with nobody there, it
                    // opens the shop if this map has one.
                    int[] target = findNearbyTarget();
                    if (target[0] != -ONE) {
                        actors[0].behavior = 0;
                        dialogNpc = target[0];
                        savedDirection = actors[dialogNpc].direction; //save old direction
                        actors[dialogNpc].direction = target[ONE];
                        actors[dialogNpc].behavior = 0;
                        dialogLine = 0;
                        dialogLineCount = (byte)(dialogTexts[actors[dialogNpc].bytes[TWO]].length() / 13);
                        if (dialogTexts[actors[dialogNpc].bytes[TWO]].length() % 13 == 0) {
                            --dialogLineCount;
                        }
                    } else {
                        for (int i = 0; i < shopTable.length; i++) {
                            if (mapId == shopTable[i][1]) {
                                shopIndex = i;
                                gameState = 6;
                                shopMode  = 0;
                                cursorIndex = 0;
                            }
                        }
                    }
                }
            }
        } else {
            if ((keysPressed & 0x20) != 0) {
                if (dialogLine + 1 < dialogLineCount) {
                    dialogLine += ONE << ONE;
                } else {
                    actors[dialogNpc].direction = savedDirection; //restore old direction
                    if (actors[dialogNpc].bytes[3] != 0) {
                        stage += actors[dialogNpc].bytes[3];// advance the story stage
                    }
                    savedDirection = -ONE;
                    dialogNpc = -ONE;
                    dialogLine = 0;
                    dialogLineCount = 0;
                }
            }
        }
        // The left soft key opens the in-game menu whether or not a dialog is open; menuState 0
        // against nextMenuState 1 makes updateMenuState enter state 1 with the cursor at 0.
        if ((keysPressed & 0x2000) != 0) {
            gameState = STATE_MENU;
            menuState = 0;
            nextMenuState = ONE;
            prevMenuState = 0;
            cursorIndex = 0;
        }
        // The hero updates every frame, dialogs included.
        actors[0].update();
    }

    /**
     * Resolves one hit by the actor at index toward direction, probing a 4-by-4 box one unit
     * ahead. A target with isFoe set loses blood from the hero's attack plus weapon bonus. The
     * hero, as target of another actor, loses stats HP. Any other target is left alone.
     */
    public static void hitActorAhead(int index, int direction) {
        int[] target = {-ONE, -ONE};
        
        switch (direction) {
            case 0: { //0:Up
                target[0] = (byte)findActorAt(index, actors[index].x, actors[index].y - ONE);
                break;
            }
            case 1: {//1:Down
                target[0] = (byte)findActorAt(index, actors[index].x, actors[index].y + ONE);
                break;
            }
            case 2: {//2:Left
                target[0] = (byte)findActorAt(index, actors[index].x - ONE, actors[index].y);
                break;
            }
            case 3: {//3:Right
                target[0] = (byte)findActorAt(index, actors[index].x + ONE, actors[index].y);
                break;
            }
        }
        if (target[0] != -ONE) {
            // A foe takes attack + weapon bonus minus its battleTable
            // defense, at least 2. Example: attack 30 with weapon 16 (+5) against defense 15 deals
            // 20, so 150 HP falls in 8 hits.
            if (actors[target[0]].isFoe) {
                int damage = 0;
                for (int i = 0; i < itemTable.length; i++) {
                    if (stats[STAT_WEAPON] == itemTable[i][0]) {
                        damage = stats[STAT_ATTACK] + itemTable[i][TWO];
                        break;
                    }
                }
                if (damage > battleTable[actors[target[0]].bytes[TWO]][8]) {
                    actors[target[0]].blood -= damage - battleTable[actors[target[0]].bytes[TWO]][8];
                } else {
                    actors[target[0]].blood -= TWO;
                }
                // 20 frames, one second, during which drawMap shows the health bar.
                actors[target[0]].counters[TWO] = 20;
            } else if (target[0] == 0 && index != 0) { // target is the hero
                // Hero defense is the defense stat plus the armor's bonus, and the hit costs the
                // attacker's battleTable attack minus that, at least 1. Example: a new hero has 15
                // + 2 = 17 defense, so a foe with attack 30 takes away 13 HP.
                int defense = 0;
                for (int i = 0; i < itemTable.length; i++) {
                    if (stats[STAT_ARMOR] == itemTable[i][0]) {
                        defense = stats[STAT_DEFENSE] + itemTable[i][TWO];
                        break;
                    }
                }
                if (battleTable[actors[index].bytes[TWO]][7] > defense) {
                    stats[STAT_HP] -= battleTable[actors[index].bytes[TWO]][7] - defense;
                } else {
                    --stats[STAT_HP];
                }
                actors[0].counters[TWO] = 20;
            }
        }
    }

    /**
     * Boxes are {x, y, width, height}. On each axis it measures the span from the box lying first
     * to the other's end, and reports overlap when both spans are shorter than the summed sizes.
     * Example with 4-wide boxes: x 0 and 3 span 7 < 8 and overlap, while x 0 and 4 span 8 and do
     * not, so touching edges count as apart. findActorAt passes only 4-by-4 boxes.
     */
    public static boolean rectsOverlap(int[] first, int[] second) {
        int xLeft, xRight;
        int yTop, yBottom;
        if (first[0] < second[0]) {
            xLeft = first[0];
            xRight = second[0] + second[2];
        } else {
            xLeft = second[0];
            xRight = first[0] + first[2];
        }
        if (first[ONE] < second[ONE]) {
            yTop = first[ONE];
            yBottom = second[ONE] + second[3];
        } else {
            yTop = second[ONE];
            yBottom = first[ONE] + first[3];
        }
        if ((xRight - xLeft) < (first[2] + second[2])
            && (yBottom - yTop) < (first[3] + second[3])) {
            return true;
        }
        return false;
    }

    /**
     * Each live actor occupies a 4-by-4 unit box at its x, y, one tile. Returns the lowest index
     * whose box overlaps the box at (x, y), skipping exclude and free slots (step -1), or -1.
     * Example: a box at y 29 meets actors with y from 26 to 32 whose x lies within 3.
     */
    public static int findActorAt(int exclude, int x, int y) {
        int[] box = {x, y, 4, 4};
        int[] other = {0, 0, 4, 4};
        for (int i = 0; i < actors.length; i++) {
            if (i != exclude && actors[i].step != -ONE) {
                other[0] = actors[i].x;
                other[ONE] = actors[i].y;
                if (rectsOverlap(box, other)) {
                    return i;
                }
            }
        }
        return -ONE;
    }

    /**
     * Steers each live actor except the hero, then lets it update. Foes within 16 units by
     * Manhattan distance chase, closing the vertical gap first and then the horizontal one. If a
     * foe is more than 4 away and the next unit is blocked, it drops the chase for this frame and
     * wanders; within 4 it takes behavior 3, the one the hero's select sets in attack stance.
     * Actors with bytes[1] set and the dialog partner are not steered.
     */
    public void updateActors() {
        int dist = 0;
        for (int i = 1; i < actors.length; i++) {
            if (actors[i].step != -ONE) {
                if (actors[i].bytes[ONE] == 0 && i != dialogNpc) {
                    if (actors[i].isFoe) {
                        // Example: a foe at (40, 30) with the hero at (30, 30) is at distance 10
                        // on the same row, so it faces left and walks; at distance 4 it switches
                        // to behavior 3.
                        dist = Math.abs(actors[0].x - actors[i].x) + Math.abs(actors[0].y - actors[i].y);
                        if (dist <= 16) {
                            if (actors[i].y > actors[0].y) {
                                if (dist > 4 && checkMoveTile(i, actors[i].x, actors[i].y - ONE) != 0) {
                                    dist = 20;
                                } else {
                                    actors[i].direction = 0;
                                    actors[i].behavior = ONE;
                                }
                            } else if (actors[i].y < actors[0].y) {
                                if (dist > 4 && checkMoveTile(i, actors[i].x, actors[i].y + ONE) != 0) {
                                    dist = 20;
                                } else {
                                    actors[i].direction = ONE;
                                    actors[i].behavior = ONE;
                                }
                            } else if (actors[i].x > actors[0].x) {
                                if (dist > 4 && checkMoveTile(i, actors[i].x - ONE, actors[i].y) != 0) {
                                    dist = 20;
                                } else {
                                    actors[i].direction = TWO;
                                    actors[i].behavior = ONE;
                                }
                            } else if (actors[i].x < actors[0].x) {
                                if (dist > 4 && checkMoveTile(i, actors[i].x + ONE, actors[i].y) != 0) {
                                    dist = 20;
                                } else {
                                    actors[i].direction = 3;
                                    actors[i].behavior = ONE;
                                }
                            }
                        }
                        if (dist <= 4) {
                            actors[i].behavior = 3;
                        }
                        if (dist > 16) {
                            dist = 0;
                        }
                    }
                    // A foe out of range or blocked arrives here with dist 0 and wanders; a foe in
                    // range stops for this frame with a chance of one in five.
                    if (dist == 0) {
                        updateWander(i);
                    } else if (((random.nextInt() >>> ONE) % 5) == 0) {
                        actors[i].behavior = 0;
                    }
                }
                actors[i].update();
            }
        }
    }

    /**
     * Called by the platform when the canvas is hidden. During map play it pauses, so paint shows
     * the paused screen until the right soft key. In every state it drops the held keys, so no key
     * stays down after returning.
     */
    public void hideNotify() {
        if (gameState == STATE_MAP) {
            running = false;
        }
        keysPressed = 0;
        keysPrev = 0;
        keysDown = 0;
    }

    /**
     * Dispatches one frame by gameState. While paused, only the right soft key matters, and it
     * resumes.
     */
    public void updateGameLoop() {
        
        if (running) {
            switch (gameState) {
                case STATE_MAP: {
                    updatePlayerInput();
                    updateActors();
                    // The hero's blood mirrors stats HP each frame, because hits change stats
                    // rather than the actor.
                    actors[0].blood = stats[STAT_HP];
                    scrollCamera(0, TWO);
                    break;
                }
                case STATE_MENU: {
                    updateMenuState();
                    break;
                }
                // Loading takes one frame: loadLevel runs for the mapId set by the caller, and
                // play then continues on the map. If it throws, the start screens take over with
                // loadStep 5.
                case STATE_LOADING: {
                    long totalMemory = Runtime.getRuntime().totalMemory();
                    System.out.println("b:      " + totalMemory);
                    try {
                        loadLevel();
                        gameState = STATE_MAP;
                    } catch(Exception ex) {
                        loadStep = 5;
                        gameState = 5;
                    }
                    long usedMemory = totalMemory - Runtime.getRuntime().freeMemory();
                    System.out.println("Runtime.getRuntime().freeMemory():    " + Runtime.getRuntime().freeMemory());
                    System.out.println("bb--------------------" + usedMemory);
                    break;
                }
                case STATE_SPLASH: {
                    updateSplash();
                    break;
                }
                case 5: {
                    updateFlowState();
                    break;
                }
                case 6: {
                    updateShopState();
                    break;
                }
                case 7:
                case 8: {
                    // The lose and win screens wait pauseTimer frames, then return to the start
                    // menu at step 2 with the cursor on the first entry.
                    if(pauseTimer != 0) {
                        --pauseTimer;
                    } else {
                        gameState = 5;
                        nextLoadStep = TWO;
                        cursorIndex = 0;
                        pauseTimer = 0;
                    }
                    break;
                }
            }
        } else if((keysPressed & 0x800) != 0) {
            running = true;
        }
    }

    /**
     * Writes one record to the store named rpg: the 15 stats as ints, the 10 bag bytes, the hero's
     * x, y, width, height, direction, type, entityId and blood as ints, then mapId and stage as
     * single bytes, 104 bytes in all. Returns false when any step fails, after trying to close the
     * store.
     */
    public boolean saveGame() {
        boolean saved = false;
        ByteArrayOutputStream byteOut = null;
        DataOutputStream out = null;
        byte[] data = null;
        try {
            byteOut = new ByteArrayOutputStream();
            out = new DataOutputStream(byteOut);
            for (int i = 0; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            for (int i = 0; i < items.length; i++) {
                out.writeByte(items[i]);
            }
            out.writeInt(actors[0].x);
            out.writeInt(actors[0].y);
            out.writeInt(actors[0].width);
            out.writeInt(actors[0].height);
            out.writeInt(actors[0].direction);
            out.writeInt(actors[0].type);
            out.writeInt(actors[0].entityId);
            out.writeInt(actors[0].blood);
            out.writeByte(mapId);
            out.writeByte(stage);
            data = byteOut.toByteArray();
            byteOut.close();
            out.close();
            recordStore = RecordStore.openRecordStore("rpg", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                // The first record added to a new store gets id 1, which later saves overwrite.
                recordStore.setRecord(ONE, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            saved = true;
        } catch (Exception e) {
            saved = false;
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return saved;
    }

    /**
     * Reads the record in the order saveGame wrote it and hands the hero fields to init in that
     * same order. It sets gameState to loading, so the next frame runs loadLevel for the saved
     * mapId, and loadLevel leaves the restored hero where it stands. step only labels how far
     * reading got for the error message; any failure returns false.
     */
    public boolean loadGame() {
        ByteArrayInputStream byteIn = null;
        DataInputStream in = null;
        int step = 0;
        try {
            recordStore = RecordStore.openRecordStore("rpg", false);
            step = ONE;
            if (recordStore == null) {
                return false;
            }
            step = TWO;
            byteIn = new ByteArrayInputStream(recordStore.getRecord(ONE));
            step = 3;
            in = new DataInputStream(byteIn);
            step = 4;
            for (int i = 0; i < stats.length; i++) {
                stats[i] = in.readInt();
            }
            step = 5;
            for (int i = 0; i < items.length; i++) {
                items[i] = in.readByte();
            }
            step = 6;
             
            try {
                actors[0].init(in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), false);
            } catch (Exception ex) {
                System.out.println("actor[0]:  " + ex);
            }
            step = 7;
            mapId = in.readByte();
            gameState = STATE_LOADING;
            stage = in.readByte();
            byteIn.close();
            in.close();
            recordStore.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.err.println("E: " + e + "   debug:   " + step);
            return false;
        }
    }

    public void drawDialogBox(Graphics graphics) {
        graphics.setColor(936561);
        graphics.fillRoundRect(1, 164, 173, 40, 8, 8);
        graphics.setColor(0);//in
        graphics.drawRoundRect(3, 166, 169, 36, 8, 8);
        graphics.setColor(10526880);
        graphics.drawRoundRect(2, 165, 171, 38, 8, 8);
        graphics.setColor(16316664);//up
        graphics.drawRoundRect(1, 164, 173, 40, 8, 8);
        graphics.setColor(5263440);
        graphics.drawRoundRect(0, 163, 175, 42, 8, 8);

        graphics.setColor(16777215);
        byte textLength = (byte)dialogTexts[actors[dialogNpc].bytes[TWO]].length();
        // the text is shown 13 characters per line, two lines at a time
        if (dialogLine + ONE > dialogLineCount) {
            graphics.drawString(dialogTexts[actors[dialogNpc].bytes[TWO]].substring(dialogLine * 13, textLength), 10, 170, Graphics.TOP | Graphics.LEFT);
        } else if (dialogLine + ONE == dialogLineCount) {
            graphics.drawString(dialogTexts[actors[dialogNpc].bytes[TWO]].substring(dialogLine * 13, dialogLine * 13 + 13), 10, 170, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(dialogTexts[actors[dialogNpc].bytes[TWO]].substring((dialogLine + ONE) * 13, textLength), 10, 185, Graphics.TOP | Graphics.LEFT);
        } else if (dialogLine + ONE < dialogLineCount) {
            graphics.drawString(dialogTexts[actors[dialogNpc].bytes[TWO]].substring(dialogLine * 13, dialogLine * 13 + 13), 10, 170, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(dialogTexts[actors[dialogNpc].bytes[TWO]].substring((dialogLine + ONE) * 13, (dialogLine + ONE) * 13 + 13), 10, 185, Graphics.TOP | Graphics.LEFT);
            if (blinkFrame == 0) {
                drawNextArrow(graphics, 80, 200);
            }
            blinkFrame = (blinkFrame != 5) ? blinkFrame + 1 : 0;
        }
    }

    /**
     * A downward triangle 7 pixels wide and 4 tall, in the current color.
     */
    public void drawNextArrow(Graphics graphics, int x, int y) {
        graphics.drawLine(x, y, x + 6, y);
        graphics.drawLine(x + ONE, y + ONE, x + 5, y + ONE);
        graphics.drawLine(x + TWO, y + TWO, x + 4, y + TWO);
        graphics.drawLine(x + 3, y + 3, x + 3, y + 3);
    }

    /**
     * Map frames are drawn in layers: black fill, the prerendered base, the actors, tiles above
     * code 60, animated tiles, and the dialog box on top. Other states draw a screen of their own,
     * and while paused only the paused screen is drawn.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (running) {
            switch (gameState) {
                case STATE_MAP:{
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    drawMapBuffer(directGraphics);
                    drawMap(graphics, directGraphics);
                    drawOverlayLayer(graphics, directGraphics);
                    drawAnimations(graphics, directGraphics);
                    if (dialogNpc != -ONE) {
                        drawDialogBox(graphics);
                    }
                    break;
                }
                case STATE_MENU: { drawMainMenu(graphics); break; }
                case STATE_LOADING: { drawLoadingScreen(graphics); break; }
                case STATE_SPLASH: { drawSplash(graphics); break; }
                case 5: { drawMenuScreens(graphics); break; }
                case 6: { drawShop(graphics); break; }
                case 7: {
                    drawLoseScreen(graphics);
                    break;
                }
                case 8: {
                    drawWinScreen(graphics);
                    break;
                }
            }
        } else {
            drawPausedScreen(graphics);
        }
    }

    public void drawPausedScreen(Graphics graphics) {
        graphics.setColor(936561);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        graphics.drawRect(1, 1, 173, 205);
        graphics.setColor(16777215);
        graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d", 30, 40, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("\u7ee7\u7eed", 141, 188, Graphics.TOP | Graphics.LEFT);
    }

    public void drawWinScreen(Graphics graphics) {
        graphics.setColor(936561);
        graphics.fillRoundRect(22, 51, 133, 80, 8, 8);
        graphics.setColor(0);//in
        graphics.drawRoundRect(24, 53, 129, 76, 8, 8);
        graphics.setColor(10526880);
        graphics.drawRoundRect(23, 52, 131, 78, 8, 8);
        graphics.setColor(16316664);//up
        graphics.drawRoundRect(22, 51, 133, 80, 8, 8);
        graphics.setColor(5263440);
        graphics.drawRoundRect(21, 50, 135, 82, 8, 8);

        graphics.setColor(0);
        graphics.drawString("\u6e38\u620f\u80dc\u5229", 46, 87, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString("\u6e38\u620f\u80dc\u5229", 46, 88, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLoseScreen(Graphics graphics) {
        graphics.setColor(936561);
        graphics.fillRoundRect(22, 51, 133, 80, 8, 8);
        graphics.setColor(0);//in
        graphics.drawRoundRect(24, 53, 129, 76, 8, 8);
        graphics.setColor(10526880);
        graphics.drawRoundRect(23, 52, 131, 78, 8, 8);
        graphics.setColor(16316664);//up
        graphics.drawRoundRect(22, 51, 133, 80, 8, 8);
        graphics.setColor(5263440);
        graphics.drawRoundRect(21, 50, 135, 82, 8, 8);

        graphics.setColor(0);
        graphics.drawString("\u6e38\u620f\u5931\u8d25", 46, 87, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString("\u6e38\u620f\u5931\u8d25", 46, 88, Graphics.TOP | Graphics.LEFT);
    }

    public void drawLoadingScreen(Graphics graphics) {
        graphics.setColor(543091);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.drawString("\u52a0\u8f7d\u4e2d", 65, 93, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString("\u52a0\u8f7d\u4e2d", 65, 94, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawRect(0, 0, 174, 206);
        graphics.setColor(15728640);
    }

    /**
     * A 40-pixel frame with a fill of cur * 38 / max pixels: 7 of 14 experience fills 19.
     */
    public void drawExpBar(Graphics graphics, int x, int y, int cur, int max) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, 40, 4);
        graphics.setColor(16777215);
        graphics.fillRect(x + ONE, y + ONE, 38, TWO);
        graphics.setColor(11182087);
        graphics.fillRect(x + ONE, y + ONE, cur * 38 / max, TWO);
    }

    /**
     * Draws two bevelled boxes, one for the list and one for the gold line, then the content for
     * shopMode. Text is drawn twice, dark and then light one pixel lower, to give a shadow; wares
     * the hero cannot afford get a grey light pass.
     */
    public void drawShop(Graphics graphics) {
        byte start = 0;
        byte row = 0;
        byte end = 5;
        graphics.setColor(936561);
        graphics.fillRoundRect(22, 41, 133, 80, 8, 8);
        graphics.setColor(0);//in
        graphics.drawRoundRect(24, 43, 129, 76, 8, 8);
        graphics.setColor(10526880);
        graphics.drawRoundRect(23, 42, 131, 78, 8, 8);
        graphics.setColor(16316664);//up
        graphics.drawRoundRect(22, 41, 133, 80, 8, 8);
        graphics.setColor(5263440);
        graphics.drawRoundRect(21, 40, 135, 82, 8, 8);

        graphics.setColor(936561);
        graphics.fillRoundRect(61, 126, 113, 20, 8, 8);
        graphics.setColor(0);//in
        graphics.drawRoundRect(63, 128, 109, 16, 8, 8);
        graphics.setColor(10526880);
        graphics.drawRoundRect(62, 127, 111, 18, 8, 8);
        graphics.setColor(16316664);//up
        graphics.drawRoundRect(61, 126, 113, 20, 8, 8);
        graphics.setColor(5263440);
        graphics.drawRoundRect(60, 125, 115, 22, 8, 8);

        graphics.setColor(0);
        graphics.drawString("\u94b1\uff1a" + String.valueOf(stats[STAT_GOLD]), 66, 129, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString("\u94b1\uff1a" + String.valueOf(stats[STAT_GOLD]), 66, 130, Graphics.TOP | Graphics.LEFT);

        switch (shopMode) {
            case 0: {
                graphics.setColor(1736660);
                graphics.fillRoundRect(27, 75 + cursorIndex * 15, 75, 15, 8, 8);
                graphics.setColor(0);
                graphics.drawString(dialogTexts[shopTable[shopIndex][TWO]], 28, 48, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4e70", 28, 75, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u5356", 28, 90, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(dialogTexts[shopTable[shopIndex][TWO]], 28, 49, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4e70", 28, 76, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u5356", 28, 91, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                // show the page of wares that holds the cursor
                byte cursorRow = (byte)cursorIndex;
                byte pageStart = (byte)(cursorIndex / end * end);
                if (cursorRow >= pageStart) {
                    cursorRow -= pageStart;
                    start = pageStart;
                    end += pageStart;
                    if (end > shopTable[shopIndex].length - 3) {
                        end = (byte)(shopTable[shopIndex].length - 3);
                    }
                }
                graphics.setColor(1736660);
                graphics.fillRoundRect(27, 45 + cursorRow * 15, 125, 15, 8, 8);
                for (; start < end; start++, row++) {
                    for (int i = 0; i < itemTable.length; i++) {
                        if (shopTable[shopIndex][start + 3] == itemTable[i][0]) {
                            graphics.setColor(0);
                            graphics.drawString(itemNames[itemTable[i][3]] + ("$" + String.valueOf(itemTable[i][4] * 10)), 30, 45 + row * 15, Graphics.TOP | Graphics.LEFT);
                            if (stats[STAT_GOLD] >= itemTable[i][4] * 10) {
                                graphics.setColor(16777215);
                            } else {
                                graphics.setColor(12434877);
                            }
                            graphics.drawString(itemNames[itemTable[i][3]] + ("$" + String.valueOf(itemTable[i][4] * 10)), 30, 46 + row * 15, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                break;
            }
            case 2: {
                byte cursorRow = (byte)cursorIndex;
                // The same paging runs over the ten bag slots; empty slots show dashes, and prices
                // are halved as when selling.
                byte pageStart = (byte)(cursorIndex / end * end);
                if (cursorRow >= pageStart) {
                    cursorRow -= pageStart;
                    start = pageStart;
                    end += pageStart;
                    if (end > items.length) {
                        end = (byte)items.length;
                    }
                }
                graphics.setColor(1736660);
                graphics.fillRoundRect(27, 45 + cursorRow * 15, 125, 15, 8, 8);
                for (; start < end; start++, row++) {
                    if (items[start] == 0) {
                        graphics.setColor(16777215);
                        graphics.drawString("-----", 30, 45 + row * 15, Graphics.TOP | Graphics.LEFT);
                    } else {
                        for (int i = 0; i < itemTable.length; i++) {
                            if (items[start] == itemTable[i][0]) {
                                graphics.setColor(0);
                                graphics.drawString(itemNames[itemTable[i][3]] + ("$" + String.valueOf((itemTable[i][4] * 10) >> ONE)), 30, 45 + row * 15, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(16777215);
                                graphics.drawString(itemNames[itemTable[i][3]] + ("$" + String.valueOf((itemTable[i][4] * 10) >> ONE)), 30, 46 + row * 15, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                graphics.setColor(0);
                graphics.drawString("\u5305\u6ee1\u4e86", 45, 75, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString("\u5305\u6ee1\u4e86", 45, 76, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }
    
    /**
     * A bar w pixels wide and 4 tall, 10 pixels above y, filled to cur * (w - 2) / max. Example:
     * 130 of 150 HP in a 20-pixel bar fills 15 pixels.
     */
    public void drawMiniBarAbove(Graphics graphics, int x, int y, int w, int cur, int max) {
        graphics.setColor(0);
        graphics.fillRect(x, y - 10, w, 4);
        graphics.setColor(16252928);
        graphics.fillRect(x + ONE, y - 9, w - TWO, TWO);
        graphics.setColor(16249600);
        graphics.fillRect(x + ONE, y - 9, cur * (w - TWO) / max, TWO);
    } 

    /**
     * Like drawExpBar but 6 pixels tall: 50 of 100 HP fills 19 pixels.
     */
    public void drawHealthBar(Graphics graphics, int x, int y, int cur, int max) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, 40, 6);
        graphics.setColor(16777215);
        graphics.fillRect(x + ONE, y + ONE, 38, 4);
        graphics.setColor(16252928);
        graphics.fillRect(x + ONE, y + ONE, cur * 38 / max, 4);
    }

    public void drawMiniBar(Graphics graphics, int x, int y, int cur, int max) {
        graphics.setColor(16777215);
        graphics.fillRect(x, y, 40, 4);
        graphics.setColor(16777215);
        graphics.fillRect(x + ONE, y + ONE, 38, TWO);
        graphics.setColor(4079356);
        graphics.fillRect(x + ONE, y + ONE, cur * 38 / max, TWO);
    }

    /**
     * A white screen, with the title image centred once updateSplash reaches phase 2.
     */
    public void drawSplash(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 208);
        if (splashState == TWO) {
            graphics.drawImage(titleImage, (176 - titleImage.getWidth()) / 2, (208 - titleImage.getHeight()) / TWO, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each phase lasts stepCount frames. Phase 1 then moves on to 2; phase 2 hands over to the
     * start screens at step 1 and loads the image that drawMenuScreens centres on those screens.
     */
    public void updateSplash() {
        if (splashNext != splashState) {
            splashState = splashNext;
        }
        if (splashState == ONE) {
            if (splashTimer < stepCount) {
                ++splashTimer;
            } else {
                splashTimer = 0;
                splashNext = TWO;
            }
        } else if (splashState == TWO) {
            if (splashTimer < stepCount) {
                ++splashTimer;
            } else {
                splashTimer = 0;
                gameState = 5;
                nextLoadStep = ONE;
                if (splashImage == null) {
                    splashImage = loadImage("o2");
                }
            }
        }
    }

    /**
     * Draws the text three times shifted up-left in shadowColorA, three times shifted down-right
     * in shadowColorB, then once in mainColor on top, giving a one-pixel outline. A negative
     * shadow color skips that side.
     */
    static void drawOutlinedText(Graphics graphics, int mainColor, int shadowColorA, int shadowColorB, String text, int x, int y, int anchor) {
        if (shadowColorA >= 0) {
            graphics.setColor(shadowColorA);
            graphics.drawString(text, x - ONE, y,     anchor);
            graphics.drawString(text, x,     y - ONE, anchor);
            graphics.drawString(text, x - ONE, y - ONE, anchor);
        }
        if (shadowColorB >= 0) {
            graphics.setColor(shadowColorB);
            graphics.drawString(text, x + ONE, y,     anchor);
            graphics.drawString(text, x,     y + ONE, anchor);
            graphics.drawString(text, x + ONE, y + ONE, anchor);
        }
        graphics.setColor(mainColor);
        graphics.drawString(text, x, y, anchor);
    }

    public void drawMenuScreens(Graphics graphics) {
        switch (loadStep) {
            case 1: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(splashImage, (176 - splashImage.getWidth()) / 2, (208 - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                // The prompt shows one frame in six, so it blinks.
                if (blinkFrame == 0) {
                    graphics.setColor(0xffffff);
                    graphics.drawString(pressAnyKeyText, 88, 188, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(1588402);
                    graphics.drawString(pressAnyKeyText, 89, 189, Graphics.TOP | Graphics.HCENTER);
                }
                blinkFrame = (blinkFrame != 5) ? blinkFrame + 1 : 0;
                break;
            }
            case 2: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(splashImage, (176 - splashImage.getWidth()) / 2, (208 - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                int color1;
                // The arrows flank the single visible entry to show that left and right step
                // through the entries.
                drawArrows(graphics, 104 / 2 + 13, 188 + ONE, 230 / 2, 188 + ONE);
                if (cursorIndex == ONE) {
                    color1 = 14087744;
                    // greyed out when there is no saved game
                    try {
                        RecordStore.openRecordStore("rpg", false).closeRecordStore();
                    } catch (RecordStoreException ignored) {
                        color1 = 12434877;
                    }
                } else {
                    color1 = 14087744;
                }
                // Only the selected entry is drawn, outlined, between the arrows.
                drawOutlinedText(graphics, color1, 3555586, 3555586, startMenuNames[cursorIndex], 104 / 2 + 23, 188, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 3: {
                graphics.setColor(543091);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawRect(1, 1, 173, 205);

                graphics.setColor(16777215);
                graphics.drawString("\u6e38\u620f\u540d\u79f0:", 5, 5, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u96f7\u795e\u754c\u4e4b\u624b\u73af\u738b", 5, 20, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u7248\u672c\u53f7:100", 5, 35, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u53d1\u884c\uff1a\u8fdc\u5c71\u4e92\u52a8", 5, 50, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("www.yuanshan.example", 5, 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u5236\u4f5c\uff1a\u9752\u6728\u5de5\u4f5c\u5ba4", 5, 80, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("www.qingmu.example", 5, 95, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u76d1\u5236\uff1a\u738b\u5f3a", 5, 110, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u7b56\u5212\uff1a\u674e\u534e", 5, 125, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u7a0b\u5e8f\uff1a\u8d75\u78ca", 5, 140, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u7f8e\u5de5\uff1a\u5b59\u4e3d", 5, 155, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u68c0\u6d4b\uff1a\u5468\u6d9b \u90d1\u51ef", 5, 170, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u8fd4\u56de", 141, 188, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                graphics.setColor(543091);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawRect(1, 1, 173, 205);

                graphics.setColor(16777215);
                // Cursor 0 shows the first help page with a blinking arrow; cursors 1 and 2 both
                // show the second page.
                if (cursorIndex == 0) {
                    graphics.drawString(" \u6e38\u620f\u63cf\u8ff0\uff1a", 3, 5, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u7531\u4e8e\u671d\u5ef7\u4e2d\u5978\u4eba\u5f53\u9053\u5bfc\u81f4\u7687\u5e1d", 5, 20, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5927\u6743\u65c1\u843d\u516c\u4e3b\u9999\u9999\u5077\u5077\u9003\u51fa\u7687", 5, 35, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5bab\uff0c\u4f53\u9a8c\u767e\u59d3\u751f\u6d3b\uff0c\u6162\u6162\u6210\u957f", 5, 50, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u6700\u540e\u7ec8\u4e8e\u6253\u5012\u9634\u9669\u5927\u81e3\u7684\u6545\u4e8b", 5, 65, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u6e38\u620f\u89c4\u5219:", 5, 80, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u6e38\u620f\u4e2d\u901a\u8fc7\u6253\u602a\u5347\u7ea7\u53ea\u6709\u6253\u6b7b", 5, 95, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5927\u602a\u624d\u53ef\u8fc7\u5173\u6253\u5173\u5e95\u5927\u602a\u4e4b\u524d", 5, 110, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5fc5\u987b\u5148\u548c\u5927\u602a\u8bf4\u8bdd\u5e26\u6709\u6807\u5fd7\u7684", 5, 125, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u623f\u95f4\u53ef\u4ee5\u4e70\u5230\u5175\u5668\u548c\u836f\u54c1\u3002", 5, 140, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u6e38\u620f\u64cd\u4f5c\u65b9\u6cd5:", 5, 155, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u65b9\u5411\u952e\u63a7\u5236\u4eba\u7269\uff0c\u6570\u5b575\u952e\u4e3a", 5, 170, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5bf9\u8bdd\u548c\u4e70\u4e1c\u897f\uff0c7\u952e\u4e3a\u653b\u51fb\u72b6", 5, 185, Graphics.TOP | Graphics.LEFT);
                    if (blinkFrame == 0) {
                        drawNextArrow(graphics, 115, 200);
                    }
                    blinkFrame = (blinkFrame != 5) ? blinkFrame + 1 : 0;
                } else {
                    graphics.drawString("\u6001\u548c\u666e\u901a\u72b6\u6001\u7684\u5207\u6362\u952e\u5f53\u4e3a", 5, 10, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u653b\u51fb\u72b6\u6001\u65f6\u63095\u952e\u653b\u51fb\u654c\u4eba\uff0c", 5, 25, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u67e5\u770b\u83dc\u5355\u5185\u5bb9\u65f6\u5de6\u8f6f\u952e\u786e\u5b9a,", 5, 40, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u53f3\u8f6f\u952e\u8fd4\u56de.\u6e38\u620f\u8fc7\u7a0b\u4e2d\u5de6\u8f6f", 5, 55, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u952e\u4e3a\u786e\u5b9a\u952e\u548c\u5f39\u51fa\u83dc\u5355\uff0c\u53f3", 5, 70, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u8f6f\u952e\u4e3a\u8fd4\u56de\u952e\u3002 ", 5, 85, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5173\u4e8e:", 5, 100, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u84dd\u6d77\u7f51\u7edc\u516c\u53f8", 5, 115, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u660e\u65e5\u5728\u7ebf \u4eca\u65e5\u518d\u73b0", 5, 130, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("www.lanhai.example", 5, 145, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5ba2\u670d\u7535\u8bdd:010-12345678", 5, 160, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("service@lanhai.example", 5, 173, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5185\u5bb9\u63d0\u4f9b:\u9752\u6728\u5de5\u4f5c\u5ba4", 5, 185, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u8fd4\u56de", 141, 188, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            // Screen for step 5, the step the loading-failure path in updateGameLoop selects.
            case 5: {
                graphics.setColor(543091);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                graphics.drawRect(1, 1, 173, 205);

                graphics.setColor(16777215);
                graphics.drawString("\u5185\u5b58\u4e0d\u8db3\uff01\uff01\uff01\uff01\uff01\uff01", 5, 10, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("", 5, 25, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("", 5, 40, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u9000\u51fa", 141, 188, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }
    }

    /**
     * Draws a bevelled frame with a left column for the menu names and a right panel whose content
     * depends on menuState; the names are drawn last, so they sit over the panel. The list in
     * state 2 pages by ten, so the ten-slot bag fits on one page.
     */
    public void drawMainMenu(Graphics graphics) {
        byte start = 0;
        byte row = 0;
        byte end = 5 * 2;

        graphics.setColor(543091);
        graphics.fillRoundRect(1, 1, 173, 205, 8, 8);
        graphics.setColor(0);//in
        graphics.drawRoundRect(3, 3, 169, 201, 8, 8);
        graphics.drawRoundRect(3, 3, 33, 201, 8, 8);
        graphics.setColor(10526880);
        graphics.drawRoundRect(2, 2, 171, 203, 8, 8);
        graphics.drawRoundRect(2, 2, 35, 203, 8, 8);
        graphics.setColor(16316664);//up
        graphics.drawRoundRect(1, 1, 173, 205, 8, 8);
        graphics.drawRoundRect(1, 1, 37, 205, 8, 8);
        graphics.setColor(5263440);
        graphics.drawRoundRect(0, 0, 175, 207, 8, 8);
        graphics.drawRoundRect(0, 0, 39, 207, 8, 8);

        graphics.setColor(0);
        graphics.drawRoundRect(39, 3, 133, 201, 8, 8);
        graphics.setColor(10526880);
        graphics.drawRoundRect(38, 2, 135, 203, 8, 8);
        graphics.setColor(16316664);//up
        graphics.drawRoundRect(37, 1, 137, 205, 8, 8);
        
        switch (menuState) {
            case 1: {
                graphics.setColor(1736660);
                // The status overview: a highlight stepping 17 pixels per entry to match the
                // names' spacing, a 19-by-18 crop of the hero sheet's first frame, the HP and
                // experience bars, the level and the gold.
                graphics.fillRoundRect(4, 6 + cursorIndex * 17, 30, 15, 8, 8);
                graphics.drawRect(50, 10, 17, 19);
                graphics.setColor(16777215);
                graphics.fillRect(50, 10, 17, 19);
                graphics.setClip(47, 10, 19, 18);
                graphics.clipRect(47, 10, 19, 18);
                graphics.drawImage(playerImages[0], 47, 10, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                drawHealthBar(graphics, 85, 11, stats[STAT_HP], stats[STAT_MAX_HP]);
                drawExpBar(graphics, 85, 19, stats[STAT_EXP], stats[STAT_NEXT_EXP]);
                graphics.setColor(0);
                graphics.drawString("\u7b49\u7ea7:    " + stats[STAT_LEVEL], 51, 36, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString("\u7b49\u7ea7:    " + stats[STAT_LEVEL], 50, 35, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16739328);
                graphics.drawString("\u94b1\uff1a" + String.valueOf(stats[STAT_GOLD]), 50, 53, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString("\u94b1\uff1a" + String.valueOf(stats[STAT_GOLD]), 50, 52, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
                // show the page of the bag that holds the cursor
                byte cursorRow = (byte)cursorIndex;
                byte pageStart = (byte)(cursorIndex / end * end);
                if (cursorRow >= pageStart) {
                    cursorRow -= pageStart;
                    start = pageStart;
                    end += pageStart;
                    if (end > items.length) {
                        end = (byte)items.length;
                    }
                }
                graphics.setColor(1736660);
                graphics.fillRoundRect(45, 8 + cursorRow * 15, 95, 15, 8, 8);
                for (; start < end; start++, row++) {
                    if (items[start] != 0) {
                        for (int i = 0; i < itemTable.length; i++) {
                            if (items[start] == itemTable[i][0]) {
                                graphics.setColor(0);
                                graphics.drawString(itemNames[itemTable[i][3]], 50, row * 15 + 9, Graphics.TOP | Graphics.LEFT);
                                graphics.setColor(16777215);
                                graphics.drawString(itemNames[itemTable[i][3]], 50, row * 15 + 9, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else {
                        graphics.setColor(12434877);
                        graphics.drawString("-----", 50, row * 15 + 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            }
            case 3: {
                graphics.setColor(1736660);
                graphics.fillRoundRect(45, 13 + cursorIndex * 15, 75, 15, 8, 8);
                graphics.setColor(0);
                graphics.drawString("\u5b58\u6863", 65, 15, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u9000\u51fa", 65, 30, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString("\u5b58\u6863", 66, 14, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u9000\u51fa", 66, 29, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 4: {
                graphics.setColor(0);
                graphics.drawRect(50, 5, 17, 19);
                graphics.setColor(16777215);
                graphics.fillRect(50, 5, 17, 19);
                graphics.setClip(47, 5, 19, 18);
                graphics.clipRect(47, 5, 19, 18);
                graphics.drawImage(playerImages[0], 47, 5, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                // Attack and defense include the equipped items' bonuses, computed as in
                // hitActorAhead.
                int at = 0, arm = 0;
                for (int i = 0; i < itemTable.length; i++) {
                    if (stats[STAT_WEAPON] == itemTable[i][0]) {
                        at = stats[STAT_ATTACK] + itemTable[i][TWO];
                        break;
                    }
                }
                for (int i = 0; i < itemTable.length; i++) {
                    if (stats[STAT_ARMOR] == itemTable[i][0]) {
                        arm = stats[STAT_DEFENSE] + itemTable[i][TWO];
                        break;
                    }
                }
                graphics.setColor(0);
                int level = stats[STAT_LEVEL];
                graphics.drawString("\u7ea7\u522b:" + level, 75, 12, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u751f\u547d:" + stats[STAT_HP] + "/" + stats[STAT_MAX_HP], 46, 7 + 21, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u7ecf\u9a8c:" + stats[STAT_EXP] + "/" + stats[STAT_NEXT_EXP], 46, 7 + 35, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u653b\u51fb:" + at, 46, 7 + 49, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u9632\u5fa1:" + arm, 46, 7 + 63, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < itemTable.length; i++) {
                    if (stats[STAT_WEAPON] == itemTable[i][0]) {
                        graphics.drawString("\u6b66\u5668:" + itemNames[itemTable[i][3]], 46, 7 + 77, Graphics.TOP | Graphics.LEFT);
                    }
                }
                for (int i = 0; i < itemTable.length; i++) {
                    if (stats[STAT_ARMOR] == itemTable[i][0]) {
                        graphics.drawString("\u670d\u9970:" + itemNames[itemTable[i][3]], 46, 7 + 91, Graphics.TOP | Graphics.LEFT);
                    }
                }

                graphics.setColor(16777215);
                graphics.drawString("\u7ea7\u522b:" + level, 74, 11, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u751f\u547d:" + stats[STAT_HP] + "/" + stats[STAT_MAX_HP], 45, 7 + 20, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u7ecf\u9a8c:" + stats[STAT_EXP] + "/" + stats[STAT_NEXT_EXP], 45, 7 + 34, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u653b\u51fb:" + at, 45, 7 + 48, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u9632\u5fa1:" + arm, 45, 7 + 62, Graphics.TOP | Graphics.LEFT);
                for (int i = 0; i < itemTable.length; i++) {
                    if (stats[STAT_WEAPON] == itemTable[i][0]) {
                        graphics.drawString("\u6b66\u5668:" + itemNames[itemTable[i][3]], 45, 7 + 76, Graphics.TOP | Graphics.LEFT);
                    }
                }
                for (int i = 0; i < itemTable.length; i++) {
                    if (stats[STAT_ARMOR] == itemTable[i][0]) {
                        graphics.drawString("\u670d\u9970:" + itemNames[itemTable[i][3]], 45, 7 + 90, Graphics.TOP | Graphics.LEFT);
                    }
                }

                break;
            }
            case 5: {
                int color1 = 16777215;
                String shortcutMsg = null;
                // The label depends on the item kind in column 1, and the amount shown is column
                // 2.
                switch (itemTable[selectedItem[ONE]][ONE]) {
                    case ONE: {
                        shortcutMsg = "\u653b\u51fb\uff0b";
                        break;
                    }
                    case TWO: {
                        shortcutMsg = "\u9632\u5fa1\uff0b";
                        break;
                    }
                    case 3: {
                        shortcutMsg = "\u751f\u547d\uff0b";
                        break;
                    }
                    case 4: {
                        shortcutMsg = "\u9b54\u6cd5\uff0b";
                        break;
                    }
                }
                graphics.setColor(1736660);
                graphics.fillRoundRect(45, 64 + cursorIndex * 15, 95, 15, 8, 8);
                graphics.setColor(0);
                graphics.drawString(itemNames[itemTable[selectedItem[ONE]][3]], 50, 20, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(shortcutMsg + String.valueOf(itemTable[selectedItem[ONE]][TWO]), 50, 35, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4f7f\u7528", 50, 65, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4e22\u5f03", 50, 80, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(itemNames[itemTable[selectedItem[ONE]][3]], 50, 21, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(shortcutMsg + String.valueOf(itemTable[selectedItem[ONE]][TWO]), 50, 36, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u4e22\u5f03", 50, 81, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(color1);
                graphics.drawString("\u4f7f\u7528", 50, 66, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 6: {
                graphics.setColor(0);
                graphics.drawString("\u5b58\u6863  \u6210\u529f\uff01", 65, 15, Graphics.TOP | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString("\u5b58\u6863  \u6210\u529f\uff01", 66, 14, Graphics.TOP | Graphics.LEFT);
                break;
            }
        }

        // Three names are drawn, one for each entry of state 1.
        for (int i = 0; i < 3; i++) {
            graphics.setColor(0);
            graphics.drawString(statusMenuNames[i], 8, 8 + i * 17, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16316664);
            graphics.drawString(statusMenuNames[i], 7, 7 + i * 17, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Moves the camera toward a target set by the followed actor's facing, on that axis only.
     * Facing left puts the actor 24 units from the left edge of the 44-unit-wide view and facing
     * right puts it 16 units in; facing up puts it 30 units from the top of the 52-unit-tall view
     * and facing down 20, so the view leads in the direction of travel. Example: with speed 2 and
     * a gap of 9, the camera moves 2 four times and then snaps the last unit.
     */
    public void scrollCamera(int targetIndex, int speed) {
        int targetX = 0;
        int targetY = 0;
        if (actors[targetIndex].direction == TWO) {
            targetX = actors[targetIndex].x - 24;
            targetY = cameraY;
        } else if (actors[targetIndex].direction == 3) {
            targetX = actors[targetIndex].x - 16;
            targetY = cameraY;
        } else if (actors[targetIndex].direction == 0) {
            targetY = actors[targetIndex].y - 30;
            targetX = cameraX;
        } else if (actors[targetIndex].direction == ONE) {
            targetY = actors[targetIndex].y - 20;
            targetX = cameraX;
        }
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > (mapWidth - screenWidth) / 4) {
            targetX = (mapWidth - screenWidth) / 4;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > (mapHeight - screenHeight) / 4) {
            targetY = (mapHeight - screenHeight) / 4;
        }
        if (Math.abs(cameraX - targetX) > TWO) {
            if (cameraX > targetX) {
                cameraX -= speed;
            } else if (cameraX < targetX) {
                cameraX += speed;
            }
        } else {
            cameraX = targetX;
        }
        if (Math.abs(cameraY - targetY) > TWO) {
            if (cameraY > targetY) {
                cameraY -= speed;
            } else if (cameraY < targetY) {
                cameraY += speed;
            }
        } else {
            cameraY = targetY;
        }
    }

    /**
     * True when any part of the box may fall within 176 by 208, edges included; the draw helpers
     * use it to skip off-screen images.
     */
    public boolean isOnScreen(int x, int y, int w, int h) {
        return (x + w) >= 0 && x <= 176 && (y + h) >= 0 && y <= 208;
    }

    public int toScreenX(int x) {
        return x - cameraX;
    }

    public int toScreenY(int y) {
        return y - cameraY;
    }

    /**
     * id is a base tile code and type an overlay code, both without sign. The base code must be
     * listed, and the overlay code must be 0 or listed. Example: base -5 over overlay 0 passes
     * when 5 is in walkableIds. The type test runs inside the loop over walkableTypes, so an empty
     * list rejects every tile.
     */
    public static boolean isWalkable(int id, int type) {
        for (int i = 0; i < walkableIds.length; i++) {
            if (id == walkableIds[i]) {
                for (int k = 0; k < walkableTypes.length; k++) {
                    if (type == 0 || (type == walkableTypes[k])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Returns 0 when the actor may stand at (x, y) in quarter-tile units; the player also
    // triggers map exits here.
    public static int checkMoveTile(int index, int x, int y) {
        int[] tiles = new int[4];
        byte[] sample = new byte[8];

        // The foot box spans columns x >> 2 to (x + 3) >> 2 and rows (y + 1) >> 2 to (y + 3) >> 2,
        // leaving out the top row of units. Example: (30, 30) covers columns 7 and 8 and rows 7
        // and 8.
        tiles[0] = x >> 2;
        tiles[ONE] = (x + 3) >> 2;
        tiles[TWO] = (y + ONE) >> 2;
        tiles[3] = (y + 3) >> 2;

        // Actors block first; index -1 excludes no one.
        if (findActorAt(index, x, y) != -ONE) {
            return -ONE;
        }
        if (index == 0) {
            // Standing exactly on an exit coordinate queues the load of the target map and places
            // the hero at its arrival point, and the method then returns -1 as for a blocked move.
            for (int i = 0; i < mapObjects.length; i++) {
                if (mapObjects[i][0] == mapId) {
                    for (int k = 5; k < mapObjects[i].length; k += 2) {
                        if (x == mapObjects[i][k] && y == mapObjects[i][k + 1]) {
                            gameState = STATE_LOADING;
                            mapId = mapObjects[i][ONE];
                            actors[0].x = mapObjects[i][TWO];
                            actors[0].y = mapObjects[i][3];
                            actors[0].direction = mapObjects[i][4];
                            return -ONE;
                        }
                    }
                }
            }
        }

        // Leaving the map counts as blocked.
        if (tiles[0] < 0
            ||(tiles[ONE] >= mapTiles[0].length)
            || tiles[TWO] < 0
            || (tiles[3] >= mapTiles.length)) {
            return -ONE;
        }
        
        sample[0] = mapTiles[tiles[TWO]][tiles[0]];
        sample[ONE] = mapTiles[tiles[TWO]][tiles[ONE]];
        sample[TWO] = mapTiles[tiles[3]][tiles[0]];
        sample[3] = mapTiles[tiles[3]][tiles[ONE]];

        sample[4] = mapOverlay[tiles[TWO]][tiles[0]];
        sample[5] = mapOverlay[tiles[TWO]][tiles[ONE]];
        sample[6] = mapOverlay[tiles[3]][tiles[0]];
        sample[7] = mapOverlay[tiles[3]][tiles[ONE]];
        // Each corner's base and overlay codes must pass together.
        for (int k = 0; k < 4; k++) {
            if (!isWalkable(Math.abs(sample[k]), Math.abs(sample[k + 4]))) {
                return -ONE;
            }
        }
        return 0;
    }

    /**
     * Overlay drawn for actors in the attack stance. [0] is the overlay frame (sign mirrors, 0 means
     * none), [1] and [2] the pixel offset, [3] the stanceImages index, [4] and [5] the frame width
     * and height. Types other than 0, 2, 3, 7 and 8 get all zeros. If a frame appears twice in a
     * row, the last match wins.
     */
    public byte[] getStanceOverlay(int type, int frame) {
        byte[] result = {0, 0, 0, 0, 0, 0};
        int row = -ONE;

        switch (type) {
            case 0: {
                row = 0;
                result[3] = 0;
                result[4] = 15;
                result[5] = 15;
                break;
            }
            case TWO: {
                row = ONE;
                result[3] = ONE;
                result[4] = 22;
                result[5] = 22;
                break;
            }
            case 3: {
                row = TWO;
                result[3] = TWO;
                result[4] = 11;
                result[5] = 15;
                break;
            }
            case 7: {
                row = 3;
                result[3] = 3;
                result[4] = 12;
                result[5] = 10;
                break;
            }
            case 8: {
                row = 4;
                result[3] = 4;
                result[4] = 24;
                result[5] = 17;
                break;
            }
        }
        if (row != -ONE) {
            // Example: type 3 with frame 5 finds the group {5, 4, 19, -4} and draws overlay frame
            // 4 of stanceImages[2] 19 pixels right and 4 pixels up.
            for (int k = 0; k < stanceOverlayTable[row].length; k += 4) {
                if (frame == stanceOverlayTable[row][k]) {
                    result[0] = (byte)stanceOverlayTable[row][k + ONE];
                    result[ONE] = (byte)stanceOverlayTable[row][k + TWO];
                    result[TWO] = (byte)stanceOverlayTable[row][k + 3];
                }
            }
        }
        return result;
    }

    /**
     * Pixel shift from 4 times the actor's position to the frame's top-left, chosen so that the
     * frame is centred on the 16-pixel box and ends at its bottom. Example: type 0, 24 by 32,
     * drawn 4 left and 16 up, reaches 4 pixels past the box on either side and 16 above it.
     */
    public byte[] getSpriteOffset(int type) {
        byte[] offset = {0, 0};
        switch (type) {
            case 0:
            case ONE:
            case 3:
            case 4:
            case 8: {
                offset[0] = -4;
                offset[ONE] = -16;
                break;
            }
            case TWO: {
                offset[0] = -8;
                offset[ONE] = -16;
                break;
            }
            case 5:
            case 6: {
                offset[0] = -ONE;
                offset[ONE] = -16;
                break;
            }
            case 7: {
                offset[0] = -4;
                offset[ONE] = -14;
                break;
            }
        }
        return offset;
    }

    /**
     * The same lookup by groups of four as in getStanceOverlay, run on offsetTable; a group past
     * the table's single row gets zeros, so only type 0 has these effects.
     */
    public byte[] getOffsetEntry(int group, int key) {
        byte[] entry = {0, 0, 0};
        if (group < offsetTable.length) {
            for (int k = 0; k < offsetTable[group].length; k += 4) {
                if (key == offsetTable[group][k]) {
                    entry[0] = (byte)offsetTable[group][k + ONE];
                    entry[ONE] = (byte)offsetTable[group][k + TWO];
                    entry[TWO] = (byte)offsetTable[group][k + 3];
                }
            }
        }
        return entry;
    }

    /**
     * Draws each live actor's frame from spriteFrames at its step, mirrored when the value is
     * negative; in attack stance it adds the overlay and the extra effect, and while counters[2]
     * is positive it adds a health bar.
     */
    public void drawMap(Graphics graphics, DirectGraphics directGraphics) {
        byte[] offset = {0, 0};
        int idx;

        // draw actors row by row so that lower ones overlap higher ones
        for (int y = 0; y < 208; y++) {
            // y is in map units, so an actor is drawn only while its y lies within 0 to 207, the
            // first 52 tile rows.
            for (idx = 0; idx < actors.length; idx++) {
                if ((actors[idx].step != -ONE) && actors[idx].y == y) {
                    offset = getSpriteOffset(actors[idx].type);
                    byte[] size = getSpriteSize(actors[idx].type);
                    if (spriteFrames[actors[idx].type][actors[idx].step] >= 0) {
                        // Screen position is (x - cameraX) * 4 plus the type's offset. Example: x
                        // 30 with camera 0 for type 0 gives 116.
                        drawTile(graphics, directGraphics, toScreenX(actors[idx].x) * 4 + offset[0], toScreenY(actors[idx].y) * 4 + offset[ONE], size[0], size[ONE], screenWidth, screenHeight, spriteFrames[actors[idx].type][actors[idx].step] - ONE, playerImages[actors[idx].type], true);
                    } else {
                        drawTileMirrored(graphics, directGraphics, toScreenX(actors[idx].x) * 4 + offset[0], toScreenY(actors[idx].y) * 4 + offset[ONE], size[0], size[ONE], screenWidth, screenHeight, Math.abs(spriteFrames[actors[idx].type][actors[idx].step]) - ONE, playerImages[actors[idx].type], true);
                    }

                    if (actors[idx].attackStance) {
                        byte[] effect = getStanceOverlay(actors[idx].type, spriteFrames[actors[idx].type][actors[idx].step]);
                        byte[] extra = getOffsetEntry(actors[idx].type, spriteFrames[actors[idx].type][actors[idx].step]);
                        if (effect[0] != 0) {
                            if (effect[0] > 0) {
                                drawTile(graphics, directGraphics, toScreenX(actors[idx].x) * 4 + offset[0] + effect[ONE], toScreenY(actors[idx].y) * 4 + offset[ONE] + effect[TWO], effect[4], effect[5], screenWidth, screenHeight, effect[0] - ONE, stanceImages[effect[3]], true);
                            } else {
                                drawTileMirrored(graphics, directGraphics, toScreenX(actors[idx].x) * 4 + offset[0] + effect[ONE], toScreenY(actors[idx].y) * 4 + offset[ONE] + effect[TWO], effect[4], effect[5], screenWidth, screenHeight, Math.abs(effect[0]) - ONE, stanceImages[effect[3]], true);
                            }
                        }
                        //extra effect animation
                        if (extra[0] != 0) {
                            if (extra[0] > 0) {
                                drawTile(graphics, directGraphics, toScreenX(actors[idx].x) * 4 + offset[0] + extra[ONE], toScreenY(actors[idx].y) * 4 + offset[ONE] + extra[TWO], 39, 28, screenWidth, screenHeight, extra[0] - ONE, effectImage, true);
                            } else {
                                drawTileMirrored(graphics, directGraphics, toScreenX(actors[idx].x) * 4 + offset[0] + extra[ONE], toScreenY(actors[idx].y) * 4 + offset[ONE] + extra[TWO], 39, 28, screenWidth, screenHeight, Math.abs(extra[0]) - ONE, effectImage, true);
                            }
                        }
                    }

                    if (actors[idx].counters[TWO] > 0) {
                        if(idx != 0) { 
                        // A foe's blood is measured against its full HP in battleTable; the hero's
                        // bar uses stats.
                        drawMiniBarAbove(graphics, toScreenX(actors[idx].x) * 4 + offset[0] + (size[0] - 20) / 2, toScreenY(actors[idx].y) * 4 - 8, 20, actors[idx].blood, battleTable[actors[idx].bytes[TWO]][6]);
                        }else if(idx==0) { 
                        drawMiniBarAbove(graphics, toScreenX(actors[idx].x) * 4 + offset[0] + (size[0] - 20) / 2, toScreenY(actors[idx].y) * 4 - 8, 20, stats[STAT_HP], stats[STAT_MAX_HP]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clips to the target rectangle and draws the whole sheet shifted so that frame, counted row
     * by row in cells of w by h, lands at (x, y); the clip is then reset to clipW by clipH.
     * Example: a 160-pixel sheet with w 16 has 10 columns, so frame 23 is reached by drawing the
     * sheet at (x - 48, y - 32).
     */
    public void  drawTile(Graphics graphics, DirectGraphics directGraphics, int x, int y, int w, int h, int clipW, int clipH, int frame, Image image, boolean clip) {
        boolean visible = true;
        if (clip && !isOnScreen(x, y, w, h)) {
            visible = false;
        }
        if (visible) {
            int columns = image.getWidth() / w;
            graphics.setClip(x, y, w, h);
            graphics.clipRect(x, y, w, h);
            directGraphics.drawImage(image, x - ((frame % columns) * w), y - ((frame / columns) * h), Graphics.TOP | Graphics.LEFT, 0);
            graphics.setClip(0, 0, clipW, clipH);
            graphics.clipRect(0, 0, clipW, clipH);
        }
    }

    /**
     * Flips the whole sheet horizontally and anchors its right edge at x + w + column * w, so the
     * frame's cell, mirrored, lies exactly from x to x + w. Example: column 2 with w 16 puts the
     * right edge at x + 48, and the cell that spanned 32 to 48 lands from x to x + 16.
     */
    public void drawTileMirrored(Graphics graphics, DirectGraphics directGraphics, int x, int y, int w, int h, int clipW, int clipH, int frame, Image image, boolean clip) {
        boolean visible = true;
        if (clip && !isOnScreen(x, y, w, h)) {
            visible = false;
        }
        if (visible) {
            int columns = image.getWidth() / w;
            int srcX = x - ((frame % columns) * w);
            int srcY = y - ((frame / columns) * h);
            graphics.setClip(x, y, w, h);
            graphics.clipRect(x, y, w, h);
            directGraphics.drawImage(image, (x + w) + (x - srcX), srcY, Graphics.TOP | Graphics.RIGHT, DirectGraphics.FLIP_HORIZONTAL);
            graphics.setClip(0, 0, clipW, clipH);
            graphics.clipRect(0, 0, clipW, clipH);
        }
    }

    /**
     * Draws a whole image from its top-left; with clip set, images wholly off screen are skipped.
     * drawImageClippedMirrored does the same with a horizontal flip.
     */
    public void drawImageClipped(DirectGraphics graphics, Image image, int x, int y, boolean clip) {
        int width  = image.getWidth();
        int height = image.getHeight();
        boolean visible = true;
        if (clip && !isOnScreen(x, y, width, height)) {
            visible = false;
        }
        if (visible) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, 0);
        }
    }

    public void drawImageClippedMirrored(DirectGraphics graphics, Image image, int x, int y, boolean clip) {
        int width  = image.getWidth();
        int height = image.getHeight();
        boolean visible = true;
        if (clip && !isOnScreen(x, y, width, height)) {
            visible = false;
        }
        if (visible) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
        }
    }

    /**
     * Renders codes 1 to 60 of both layers into mapBuffer at 16 pixels per tile, without the
     * visibility test, since the buffer is larger than the screen; the clip is reset to the map
     * size after each overlay tile.
     */
    public void drawBaseLayer(Graphics graphics, DirectGraphics directGraphics) {
        for (int row = 0; row < mapTiles.length; row++) {
            for (int col = 0; col < mapTiles[row].length; col++) {
                int x = col * TILE_WIDTH;
                int y = row * TILE_WIDTH;
                // tiles above 60 are drawn over the actors each frame instead
                if (mapTiles[row][col] != 0 && Math.abs(mapTiles[row][col]) <= 60) {
                    if (mapTiles[row][col] > 0) {
                        drawImageClipped(directGraphics, tileImages[mapTiles[row][col] - ONE], x, y, false);
                    } else if (mapTiles[row][col] < 0) {
                        drawImageClippedMirrored(directGraphics, tileImages[Math.abs(mapTiles[row][col]) - ONE], x, y, false);
                    }
                }
                if (mapOverlay[row][col] != 0 && Math.abs(mapOverlay[row][col]) <= 60) {
                    if (mapOverlay[row][col] > 0) {
                        drawTile(graphics, directGraphics, x, y, TILE_WIDTH, TILE_HEIGHT, mapWidth, mapHeight, mapOverlay[row][col] - ONE, overlayImages, false);
                    } else if (mapOverlay[row][col] < 0) {
                        drawTileMirrored(graphics, directGraphics, x, y, 16, 16, mapWidth, mapHeight, Math.abs(mapOverlay[row][col]) - ONE, overlayImages, false);
                    }
                }
            }
        }
    }

    /**
     * animTick counts 0 to 9, and a row advances when animTick is a multiple of its delay: delay 5
     * steps at ticks 0 and 5, every five frames, and delay 1 steps every frame. The current frame
     * is written back into the row and wraps at the frame count, length - 5. A layer array with a
     * single row draws nothing. Image kind 0 takes frames from tileImages and kind 1 from
     * overlayImages.
     */
    public void drawAnimations(Graphics graphics, DirectGraphics directGraphics) {
        animTick++;
        animTick %= 10;
        if (animLayers.length == 1) {
            return;
        }
        // each row: frames, then tile x, tile y, frame delay, current frame, image kind
        for (int layer = 0; layer < animLayers.length; layer++) {
            int length = animLayers[layer].length;
            int x = (animLayers[layer][length - 5] * TILE_WIDTH) - (cameraX << 2);
            int y = (animLayers[layer][length - 4] * TILE_WIDTH) - (cameraY << 2);
            if (animTick % animLayers[layer][length - 3] == 0) {
                animLayers[layer][length - TWO] += ONE;
            }
            byte frame = animLayers[layer][length - TWO] %= (length - 5);
            if (animLayers[layer][frame] > 0) {
                if (animLayers[layer][length - ONE] == 0) {
                    drawImageClipped(directGraphics, tileImages[animLayers[layer][frame] - ONE], x, y, true);
                } else if (animLayers[layer][length - ONE] == ONE) {
                    drawTile(graphics, directGraphics, x, y, TILE_WIDTH, TILE_HEIGHT, screenWidth, screenHeight, animLayers[layer][frame] - ONE, overlayImages, true);
                }
            } else if (animLayers[layer][animLayers[layer][length - TWO]] < 0) {
                if (animLayers[layer][length - ONE] == 0) {
                    drawImageClippedMirrored(directGraphics, tileImages[Math.abs(animLayers[layer][frame]) - ONE], x, y, true);
                } else if (animLayers[layer][length - ONE] == ONE) {
                    drawTileMirrored(graphics, directGraphics, x, y, TILE_WIDTH, TILE_HEIGHT, screenWidth, screenHeight, Math.abs(animLayers[layer][frame]) - ONE, overlayImages, true);
                }
            }
        }
    }

    /**
     * Blits the buffer shifted by the camera in pixels, cameraX * 4.
     */
    public void drawMapBuffer(DirectGraphics graphics) {
        drawImageClipped(graphics, mapBuffer, -(cameraX << 2), -(cameraY << 2), false);
    }

    /**
     * Draws codes above 60 each frame after the actors, so these tiles cover them; 60 is
     * subtracted to find the image. Example: code 65 draws tileImages[4], and -65 draws it
     * mirrored.
     */
    public void drawOverlayLayer(Graphics graphics, DirectGraphics directGraphics) {
        for (int row = 0; row < mapTiles.length; row++) {
            for (int col = 0; col < mapTiles[row].length; col++) {
                int x = (col * TILE_WIDTH) - (cameraX << 2);
                int y = (row * TILE_WIDTH) - (cameraY << 2);
                if (mapTiles[row][col] != 0 && Math.abs(mapTiles[row][col]) > 60) {
                    if (mapTiles[row][col] > 0) {
                        drawImageClipped(directGraphics, tileImages[mapTiles[row][col] - 60 - ONE], x, y, true);
                    } else if (mapTiles[row][col] < 0) {
                        drawImageClippedMirrored(directGraphics, tileImages[Math.abs(mapTiles[row][col]) - 60 - ONE], x, y, true);
                    }
                }
                if (mapOverlay[row][col] != 0 && Math.abs(mapOverlay[row][col]) > 60) {
                    if (mapOverlay[row][col] > 0) {
                        drawTile(graphics, directGraphics, x, y, TILE_WIDTH, TILE_HEIGHT, screenWidth, screenHeight, mapOverlay[row][col] - 60 - ONE, overlayImages, true);
                    } else if (mapOverlay[row][col] < 0) {
                        drawTileMirrored(graphics, directGraphics, x, y, TILE_WIDTH, TILE_HEIGHT, screenWidth, screenHeight, Math.abs(mapOverlay[row][col]) - 60 - ONE, overlayImages, true);
                    }
                }
            }
        }
    }

    @Override
	public void run() {
        while (gameState != STATE_NONE) {
            long frameEnd = System.currentTimeMillis() + 50L;
            updateKeyEdges();
            updateGameLoop();
            repaint();
            serviceRepaints();
            Thread.yield();
            // busy-wait until the 50 ms frame is over
            while (frameEnd > System.currentTimeMillis()) {}
        }
        // The loop ends once gameState is 0, and the application is then closed.
        Main.app.destroyApp(true);
    }
}
