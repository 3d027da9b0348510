/*
 * Drives one player-controlled piece inside a Scene, with four behaviours chosen by the inherited
 * layer value that loadLevel sets. Layer 0 is an animated walker that fires shots, layer 1 a
 * nine-frame figure that probes the canvas for hits, layer 2 a piece turning through a 48-step
 * orbit, and layer 3 a piece fed by a sliding queue of items that it can fire or stack. Input
 * arrives through onKey, onKeyReleased and, for layer 2, moveCursor; these only switch the
 * inherited flags action code through changeMode. update then reads flags every tick to move,
 * animate, fire or grab, and render queues SpriteRenderer sprites from the positions update left in
 * targetX, targetY, drawX and drawY. Position lives in the inherited posX and posY,
 * speed in moveSpeed, and the step within an action in value, while the static game, nextSkin,
 * currentSkin and weaponType fields are shared with the canvas and every instance.
 */
import java.util.Vector;

/**
 * The flags codes as the methods below use them: 0 and 1 move along x by minus or plus moveSpeed, 10
 * and 11 move along y, 3 is idle, 4 is the fire or grab action, and 5 is layer 0's one-shot pickup
 * sequence. Any other code makes update run only the shared speed rules.
 */
public final class GameScreen2 extends Scene {

    public static final byte MAX_COMBO = 4;

    /**
     * Static, so every instance calls into the canvas passed to the most recent constructor for
     * shots, hit tests, random numbers and units.
     */
    public static BattleCanvas game;

    public static boolean paused = false;
    public static boolean finished = false;

    int score;
    /**
     * Effect records of six ints made by addEffect: [0] x and [1] y are rewritten by
     * updateEffects, [2] selects the kind (0, 3 or 105), [3] is the step counter and [5] the
     * per-call rise for kind 0; loadLevel empties it.
     */
    Vector pendingEffects = new Vector();

    /**
     * Holds the flags value that the last changeMode call replaced.
     */
    public static byte previousMode;
    public static byte unusedByte;

    /**
     * weaponType is compared with KIND_SECOND and KIND_THIRD in drawCursor to pick the marker
     * sprite, KIND_THIRD also serves as an effect kind in updateEffects, and pendingKind receives
     * the type of a used pickup.
     */
    public static final byte KIND_NONE2 = 0;
    public static final byte KIND_FIRST = 1;
    public static final byte KIND_SECOND = 2;
    public static final byte KIND_THIRD = 3;
    public static byte pendingKind = KIND_NONE2;
    /**
     * Set once layer 0's flags 5 sequence reaches its second step; nothing in this class clears
     * it.
     */
    public static boolean powerUpActive = false;

    public static final byte ACT_STOP = 0;
    public static final byte ACT_LEFT = 1;
    public static final byte ACT_RIGHT = 2;
    public static final byte ACT_UP = 3;
    public static final byte ACT_DOWN = 4;
    public static final byte ACT_FIRE = 5;
    public static final byte ACT_JUMP = 6;
    public static final byte ACT_USE = 7;

    /**
     * Pose numbers: layer 0 frames taken from its data tables fall in this range, and layer 3
     * reuses LOOK_0 and LOOK_1 as the flags codes 0 and 1.
     */
    public static final byte LOOK_0 = 0;
    public static final byte LOOK_1 = 1;
    public static final byte LOOK_2 = 2;
    public static final byte LOOK_3 = 3;
    public static final byte LOOK_4 = 4;
    public static final byte LOOK_5 = 5;
    public static final byte LOOK_6 = 6;
    public static final byte LOOK_7 = 7;

    byte[] offsets = new byte[8];

    /**
     * drawX and drawY are cleared at the start of every update and then take the plain position in
     * layers 0, 1 and 3; markers, shots and effects are placed from them. targetX and targetY are
     * the position plus the current step's body offset, where the body sprite is drawn.
     */
    int drawX;
    int drawY;
    int targetX;
    int targetY;
    /**
     * Image id of the carried marker; -1 makes drawCursor draw nothing and blocks the swap with
     * nextSkin.
     */
    public static byte currentSkin;
    /**
     * Set from pickup slots 2 and 3, passed to every fireShot call, and used by drawCursor to
     * choose the layer 0 marker sprite.
     */
    public static byte weaponType = 0;
    public static byte nextSkin;
    /**
     * While true, onKey and onKeyReleased return at once, so flags then changes only through
     * update.
     */
    static boolean locked = false;

    /**
     * Set by the fire keys. While flags is 4 and this is false, update returns layers 0 to 2 to
     * idle as soon as value is back at 0, so a fire cycle always finishes before stopping.
     */
    boolean holdingKey = false;
    /**
     * Current animation index: a pose 0 to 7 in layer 0, 0 to 8 in layer 1, an orbit index 0 to 47
     * in layer 2, and a progress cell 0 to 4 in layer 3.
     */
    byte frame;
    byte facing;
    /**
     * Both tables are rebuilt on each update tick and indexed by value; offsetTable is cleared
     * first, so it stays null in layers 2 and 3.
     */
    byte[] turnTable;
    short[][] offsetTable;
    /**
     * While true, update raises moveSpeed by one per tick up to 15; onKeyReleased clears it and resets
     * moveSpeed to 2.
     */
    public boolean buttonHeld = false;
    /**
     * Source rectangles {x, y, width, height} in image 0x5e, picked by the first byte of each part
     * in drawCharacterFrames.
     */
    short[][] hitboxes = new short[][]{
        new short[]{0, 0, 15, 17},
        new short[]{16, 0, 14, 17},
        new short[]{30, 0, 30, 20},
        new short[]{0, 17, 27, 32},
        new short[]{27, 20, 22, 22},
        new short[]{49, 20, 11, 12},
        new short[]{50, 34, 10, 13},
        new short[]{0, 49, 40, 15},};
    /**
     * Source rectangles {x, y, width, height} in image 0x2c for drawBallFrames; entries 0 and 26
     * are the same rectangle.
     */
    short[][] spriteRects = new short[][]{
        new short[]{173, 137, 39, 43},
        new short[]{0, 0, 70, 32},
        new short[]{72, 0, 46, 36},
        new short[]{122, 0, 37, 41},
        new short[]{161, 0, 51, 30},
        new short[]{0, 33, 63, 42},
        new short[]{66, 37, 44, 29},
        new short[]{113, 42, 36, 42},
        new short[]{152, 38, 60, 31},
        new short[]{0, 76, 64, 42},
        new short[]{65, 67, 39, 47},
        new short[]{104, 86, 47, 31},
        new short[]{166, 70, 46, 29},
        new short[]{152, 100, 42, 22},
        new short[]{0, 120, 30, 32},
        new short[]{31, 121, 33, 30},
        new short[]{64, 118, 37, 33},
        new short[]{102, 126, 47, 23},
        new short[]{150, 124, 23, 14},
        new short[]{175, 123, 10, 12},
        new short[]{151, 145, 14, 11},
        new short[]{0, 157, 35, 23},
        new short[]{35, 153, 35, 27},
        new short[]{70, 159, 35, 21},
        new short[]{105, 151, 36, 29},
        new short[]{141, 159, 32, 21},
        new short[]{173, 137, 39, 43}};
    /**
     * Six 15 by 15 cells in image 1, cycled by game.spriteIndex modulo 6 for the KIND_SECOND
     * marker.
     */
    static short[][] smallRects = new short[][]{
        new short[]{0, 0, 15, 15},
        new short[]{15, 0, 15, 15},
        new short[]{30, 0, 15, 15},
        new short[]{0, 15, 15, 15},
        new short[]{15, 15, 15, 15},
        new short[]{30, 15, 15, 15},};
    /**
     * Cells in image 0x2f for the KIND_THIRD marker; drawCursor indexes them with game.spriteIndex
     * modulo 3, so only the first three are drawn.
     */
    static short[][] tileRects = new short[][]{
        new short[]{0, 0, 12, 23},
        new short[]{12, 0, 12, 23},
        new short[]{24, 0, 12, 23},
        new short[]{36, 0, 12, 23},};
    /**
     * Byte rectangles in image 105, one per effect step 0 to 9; in game mode 2, updateEffects
     * also adds entry [3], the height, to the y of a kind 105 effect.
     */
    static byte[][] iconRects = new byte[][]{
        new byte[]{0, 0, 13, 13},
        new byte[]{13, 0, 17, 17},
        new byte[]{30, 0, 19, 21},
        new byte[]{49, 0, 21, 24},
        new byte[]{0, 17, 22, 13},
        new byte[]{23, 22, 23, 13},
        new byte[]{47, 25, 23, 13},
        new byte[]{0, 33, 29, 19},
        new byte[]{41, 39, 29, 18},
        new byte[]{0, 52, 30, 18},};
    /**
     * Rows of six ints laid out as listed in drawPickups; only initLevel creates it, and only for
     * layer 0, while onKey reads rows 0 to 3 directly.
     */
    int[][] pickups;
    /**
     * Two rows of 48 offsets between -10 and 10, read in pairs at the same index: layer 2 steps
     * frame through them, drawGrid multiplies a pair by the dot number, and update halves a pair
     * to shift the firing body. Index 36 holds the pair (0, -10) that layer 0's aim line uses.
     */
    static byte[][] orbitTable = new byte[][]{
        new byte[]{10, 9, 9, 9, 8, 7, 7, 6, 5, 3, 2, 1, 0, -1, -2, -3, -4, -6, -7, -7, -8, -9, -9, -9, -10, -9, -9, -9, -8, -7, -7, -6, -5, -3, -2, -1, 0, 1, 2, 3, 5, 6, 7, 7, 8, 9, 9, 9},
        new byte[]{0, 1, 2, 3, 4, 6, 7, 7, 8, 9, 9, 9, 10, 9, 9, 9, 8, 7, 7, 6, 4, 3, 2, 1, 0, -1, -2, -3, -5, -6, -7, -7, -8, -9, -9, -9, -10, -9, -9, -9, -8, -7, -7, -6, -5, -3, -2, -1}
    };
    /**
     * Indexed by frame / 3 (0 to 15): row 0 picks one of drawTile's five 41 by 41 cells and row 1
     * the transform passed with it. For frame 47, 47 / 3 = 15 gives cell 3 and transform 1.
     */
    static byte[][] rotationTable = new byte[][]{
        new byte[]{4, 3, 2, 1, 0, 1, 2, 3, 4, 3, 2, 1, 0, 1, 2, 3},
        new byte[]{1, 3, 3, 3, 2, 2, 2, 2, 0, 0, 0, 0, 0, 1, 1, 1},};

    /**
     * Queue of int[5] items {x, y, x speed, type, last draw argument}; index 0 is the head, which
     * parks at the centre point where it can be fired or stacked.
     */
    Vector droppingItems = new Vector();
    /**
     * Items moved off the head of droppingItems by stackFirstItem, four at most; advanceStack
     * packs them toward STACK_TOP.
     */
    Vector stackedItems = new Vector();

    public static final int LEFT_LIMIT = 100;
    public static final int MIN_SPEED = 17;
    public static final int DROP_LIMIT = 250;
    public static final int SLIDE_LIMIT = 100;

    /**
     * DROP_Y is the y of every new or waiting item, and CENTER_X, CENTER_Y is where the head
     * parks; firing and stacking both require the head to sit exactly there.
     */
    public static final int DROP_Y = 250;
    public static final int CENTER_X = 115;
    public static final int CENTER_Y = 240;
    /**
     * Counts spawnItem calls since the last spawn.
     */
    int spawnTimer = 0;
    public static final byte TILE_SIZE = 8;
    /**
     * Shared animation cell 0 to 2 for type 4 items, advanced while BattleCanvas.playerScore is a multiple of
     * 30; update copies it into a type 4 item when that item is fired.
     */
    public int animFrame = 0;
    /**
     * STACK_TOP is the x of the stack image and the right edge that stacked items pack against;
     * FLOOR_Y is that image's y.
     */
    public static final int STACK_TOP = 166;
    public static final int FLOOR_Y = 250;

    /**
     * Only stores the canvas in the static game field; nothing is set up until loadLevel.
     */
    public GameScreen2(BattleCanvas canvas) {
        game = canvas;
    }

    /**
     * Level records hold at least six shorts: [0] x into posX, [1] y into posY, [2]
     * layer, [3] the starting flags, [4] nonzero to set active, which mirrors layer 0's body, and
     * [5] the starting moveSpeed. Example: {40, 200, 0, 3, 0, 2} places an idle walker at (40, 200)
     * with speed 2.
     */
    public void loadLevel(short[] level) {
        // A null record sets layer to -1, which none of the layer switches match, and keeps the
        // old position and flags.
        if (level == null) {
            layer = -1;
            return;
        }
        pendingEffects.removeAllElements();
        nextSkin = 90;
        // The targets start at the raw position, so a render before the first update draws the
        // body there.
        posX = level[0];
        posY = level[1];
        targetX = posX;
        targetY = posY;
        layer = (byte) level[2];
        flags = (byte) level[3];
        active = level[4] != 0;
        moveSpeed = (byte) level[5];

        // Each case asks SpriteRenderer for the image id that its layer draws from (94 is 0x5e, 44 is
        // 0x2c, 54 is 0x36, 96 is the progress strip). Layer 3 also empties both item queues, so a
        // reloaded level starts with no items.
        switch (layer) {
            case 0:
                SpriteRenderer.getImage(94);
                break;
            case 1:
                SpriteRenderer.getImage(44);
                break;
            case 2:
                SpriteRenderer.getImage(54);
                break;
            case 3:
                SpriteRenderer.getImage(96);
                droppingItems.removeAllElements();
                stackedItems.removeAllElements();
                break;
        }

        // Image 105 holds the effect icons used by drawEffects in every layer; initLevel runs last
        // because it switches on the layer just set.
        SpriteRenderer.getImage(105);
        initLevel();
    }

    /**
     * Sets the inherited offsetY and width for a pose of the current layer; moveBy calls it with
     * frame before each move. A pose with no case here, such as layer 2 frames 20 to 47, leaves
     * both values as they were, and layer 3 uses 32 by 32 for every pose, the size of its progress
     * cell.
     */
    public void applyPose(int pose) {
        switch (layer) {
            case 0:
                switch (pose) {
                    case LOOK_0:
                        offsetY = 80;
                        width = 34;
                        break;
                    case LOOK_1:
                        offsetY = 60;
                        width = 36;
                        break;
                    case LOOK_2:
                        offsetY = 54;
                        width = 44;
                        break;
                    case LOOK_3:
                        offsetY = 80;
                        width = 34;
                        break;
                    case LOOK_4:
                        offsetY = 80;
                        width = 34;
                        break;
                    case LOOK_5:
                        offsetY = 80;
                        width = 45;
                        break;
                    case LOOK_6:
                        offsetY = 60;
                        width = 47;
                        break;
                    case LOOK_7:
                        offsetY = 54;
                        width = 45;
                        break;
                }
                break;
            case 1:
                switch (pose) {
                    case 0:
                        offsetY = 126;
                        width = 85;
                        break;
                    case 1:
                        offsetY = 126;
                        width = 81;
                        break;
                    case 2:
                        offsetY = 125;
                        width = 84;
                        break;
                    case 3:
                        offsetY = -125;
                        width = 86;
                        break;
                    case 4:
                        offsetY = -126;
                        width = 85;
                        break;
                    case 5:
                        offsetY = 125;
                        width = 80;
                        break;
                    case 6:
                        offsetY = 123;
                        width = 79;
                        break;
                    case 7:
                        offsetY = 118;
                        width = 76;
                        break;
                    case 8:
                        offsetY = 118;
                        width = 77;
                        break;
                }
                break;
            case 2:
                switch (pose) {
                    case 0:
                        offsetY = 30;
                        width = 42;
                        break;
                    case 1:
                        offsetY = 30;
                        width = 38;
                        break;
                    case 2:
                        offsetY = 28;
                        width = 32;
                        break;
                    case 3:
                        offsetY = 30;
                        width = 42;
                        break;
                    case 4:
                        offsetY = 30;
                        width = 41;
                        break;
                    case 5:
                        offsetY = 30;
                        width = 43;
                        break;
                    case 6:
                        offsetY = 30;
                        width = 42;
                        break;
                    case 7:
                        offsetY = 30;
                        width = 52;
                        break;
                    case 8:
                        offsetY = 30;
                        width = 50;
                        break;
                    case 9:
                        offsetY = 30;
                        width = 49;
                        break;
                    case 10:
                        offsetY = 30;
                        width = 52;
                        break;
                    case 11:
                        offsetY = 30;
                        width = 51;
                        break;
                    case 12:
                        offsetY = 30;
                        width = 53;
                        break;
                    case 13:
                        offsetY = 30;
                        width = 52;
                        break;
                    case 14:
                        offsetY = 25;
                        width = 38;
                        break;
                    case 15:
                        offsetY = 24;
                        width = 34;
                        break;
                    case 16:
                        offsetY = 24;
                        width = 32;
                        break;
                    case 17:
                        offsetY = 28;
                        width = 30;
                        break;
                    case 18:
                        offsetY = 30;
                        width = 41;
                        break;
                    case 19:
                        offsetY = 30;
                        width = 51;
                        break;
                }
                break;
            case 3:
                offsetY = 32;
                width = 32;
                break;
        }
    }

    /**
     * Runs one tick: it applies the shared idle and speed rules first, then advances the action
     * that flags names for the current layer, leaving positions for render.
     */
    public void update() {
        // The clearing is needed because layer 0 adds the position to drawX and drawY with +=;
        // without it they would grow every tick. Layer 2 never sets them, so there they read 0.
        drawX = 0;
        drawY = 0;
        offsetTable = null;
        // In game state 7, when no unit entry refers to the carried marker, pickNextSkin draws
        // a new nextSkin and hands the old one to currentSkin.
        if (GameScreen.state == GameScreen.STATE_GAME && isItemUnplaced(currentSkin)) {
            pickNextSkin();
        }
        // Ends a fire cycle: value is 0 both right after changeMode and whenever a cycle wraps, so
        // releasing the key stops firing at the next cycle boundary. Layer 3 is excluded because
        // it leaves fire mode by itself.
        if (flags == 4 && value == 0 && !holdingKey && layer != 3) {
            changeMode((byte) 3);
        }
        // While a move key is held, moveSpeed climbs one per tick and is capped at 15; from the reset
        // value of 2 it takes 13 ticks to get there.
        if (buttonHeld) {
            if (moveSpeed < 15) {
                moveSpeed++;
            } else {
                moveSpeed = 15;
            }
        }

        // The scroll speed is twice moveSpeed: 4 at the reset speed of 2, and at most 30.
        Level.scrollSpeed = (byte) (2 * moveSpeed);
        switch (layer) {
            case 0:
                switch (flags) {
                    case 0:
                        // Each layer 0 action indexes data, offsetTable and turnTable by value,
                        // which must stay below the table length; the ++value check wraps it back
                        // to 0 after the last step. Example at value 1: frame 1, body drawn at (x
                        // - 23, y - 13).
                        offsetTable = new short[][]{
                            new short[]{-33, -23, -33, -20},
                            new short[]{-12, -13, -12, -11}
                        };
                        data = new byte[]{0, 1, 0, 2};
                        frame = data[value];
                        targetX = posX + offsetTable[0][value];
                        targetY = posY + offsetTable[1][value];
                        turnTable = new byte[]{1, 2, 1, 0};
                        facing = turnTable[value];
                        drawX += posX;
                        drawY += posY;
                        if (++value >= data.length) {
                            value = 0;
                        }
                        // moveBy also refreshes the pose size and clamps the position.
                        moveBy(-moveSpeed, 0);
                        break;
                    case 1:
                        offsetTable = new short[][]{
                            new short[]{-33, -23, -33, -20},
                            new short[]{-12, -13, -12, -11}
                        };
                        data = new byte[]{0, 1, 0, 2};
                        frame = data[value];
                        targetX = posX + offsetTable[0][value];
                        targetY = posY + offsetTable[1][value];
                        turnTable = new byte[]{1, 2, 1, 0};
                        facing = turnTable[value];
                        drawX += posX;
                        drawY += posY;
                        if (++value >= data.length) {
                            value = 0;
                        }
                        moveBy(moveSpeed, 0);
                        break;
                    case 3:
                        offsetTable = new short[][]{
                            new short[]{-33, -23, -33, -20},
                            new short[]{-12, -13, -12, -11}
                        };
                        data = new byte[]{0, 1, 0, 2};
                        frame = data[value];
                        targetX = posX + offsetTable[0][value];
                        targetY = posY + offsetTable[1][value];
                        turnTable = new byte[]{1, 2, 1, 0};
                        facing = turnTable[value];
                        drawX += posX;
                        drawY += posY;
                        if (++value >= data.length) {
                            value = 0;
                        }
                        break;
                    case 4:
                        offsetTable = new short[][]{
                            new short[]{-33, -23, -33, -20},
                            new short[]{-12, -13, -12, -11}
                        };
                        // The fire cycle shows pose 3 in its third step where the walk cycle shows
                        // pose 0.
                        data = new byte[]{0, 1, 3, 2};
                        frame = data[value];
                        targetX = posX + offsetTable[0][value];
                        targetY = posY + offsetTable[1][value];
                        turnTable = new byte[]{1, 2, 1, 0};
                        facing = turnTable[value];
                        drawX += posX;
                        drawY += posY;
                        if (++value >= data.length) {
                            value = 0;
                        }
                        // After the increment, value equals 2 only once per four-tick cycle, so
                        // one shot goes out per cycle, from drawY - 36, the same point where
                        // render draws the marker.
                        if (value == data.length - 2) {
                            GameScreen.addSfx((byte) 1);
                            int x = drawX;
                            int y = drawY - 4 - 32;
                            byte speed = 10;
                            byte direction = 0;
                            byte accelerationX = 1;

                            game.fireShot(x, y, currentSkin, speed, direction, accelerationX, weaponType);
                        }
                        break;
                    case 5:
                        // A one-shot sequence of 13 steps, entered from a ready pickup; it does
                        // not move the walker.
                        offsetTable = new short[][]{
                            new short[]{-33, -23, -33, -20,
                                -33, -23, -33, -20,
                                -33, -23, -33, -20,
                                -33},
                            new short[]{-12, -13, -12, -11,
                                -12, -12, -11, -10,
                                -11, -12, -11, -10,
                                -12
                            }
                        };
                        data = new byte[]{0, 1, 0, 2,
                            4, 6, 5, 7,
                            5, 6, 5, 7,
                            4
                        };
                        frame = data[value];
                        targetX = posX + offsetTable[0][value];
                        targetY = posY + offsetTable[1][value];
                        turnTable = new byte[]{1, 2, 1, 0,
                            1, 0, 1, 2,
                            1, 0, 1, 2,
                            1
                        };
                        facing = turnTable[value];
                        drawX += posX;
                        drawY += posY;
                        short[][] drawOffsets = {
                            {2, -16, -11, -4, 2},
                            {-56, -72, -69, -61, -56}};
                        // Steps 6 to 10 draw a badge whose offset and drawBadge cell come from
                        // entry value - 6; step 6 uses offset (2, -56) and cell 3.
                        if (value >= 6 && value <= 10) {
                            int[] iconIndices = {3, 0, 1, 2, 3};
                            drawBadge(posX + drawOffsets[0][value - 6], posY + drawOffsets[1][value - 6], iconIndices[value - 6]);
                        }
                        if (value == 1) {
                            powerUpActive = true;
                        }
                        // Only this action ends itself: after step 12 it returns to idle through
                        // changeMode, which also resets value.
                        if (++value >= data.length) {
                            value = 0;
                            changeMode((byte) 3);
                        }
                        break;
                    case 10:
                        offsetTable = new short[][]{
                            new short[]{-33, -23, -33, -20},
                            new short[]{-12, -13, -12, -11}
                        };
                        data = new byte[]{0, 1, 0, 2};
                        frame = data[value];
                        targetX = posX + offsetTable[0][value];
                        targetY = posY + offsetTable[1][value];
                        turnTable = new byte[]{1, 2, 1, 0};
                        facing = turnTable[value];
                        drawX += posX;
                        drawY += posY;
                        if (++value >= data.length) {
                            value = 0;
                        }
                        // Changes y by four times the speed directly on posY, so unlike moveBy
                        // there is no pose refresh and no clamp to the 25 to 320 range.
                        posY += -(moveSpeed * 4);
                        break;
                }
                break;
            case 1:
                // Probe offsets from the position for each of the nine frames. drawCursor uses the
                // same table in layer 1, so the hit test point is where the marker is drawn.
                byte[][] offsets = new byte[][]{
                    new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6},
                    new byte[]{-5, -6, -7, -8, -9, -9, -8, -7, -6}
                };
                offsetTable = new short[][]{
                    new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0},
                    new short[]{0, -1, -2, -3, -4, -4, -3, -2, -1}
                };
                // frame equals value here, so the nine poses play in order and repeat.
                data = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8
                };
                frame = data[value];
                targetX = posX + offsetTable[0][value];
                targetY = posY + offsetTable[1][value];
                drawX = posX;
                drawY = posY;

                if (++value >= data.length) {
                    value = 0;
                }
                // Every action tests the probe point with game.findHitSegment on each tick, even
                // when it drops the result.
                switch (flags) {
                    case 0:
                        game.findHitSegment(posX + offsets[0][frame], posY + offsets[1][frame]);
                        moveBy(-moveSpeed, 0);
                        break;
                    case 1:
                        game.findHitSegment(posX + offsets[0][frame], posY + offsets[1][frame]);
                        moveBy(moveSpeed, 0);
                        break;
                    case 3:
                        game.findHitSegment(posX + offsets[0][frame], posY + offsets[1][frame]);
                        break;
                    case 4:
                        // Only the grab action keeps the result: a non-null segment is handed to
                        // BattleCanvas through pickupFlag and pendingMove and the piece returns to
                        // idle, while a null keeps it grabbing.
                        byte[] move = game.findHitSegment(posX + offsets[0][frame], posY + offsets[1][frame]);
                        if (move != null) {
                            BattleCanvas.pickupFlag = true;
                            BattleCanvas.pendingMove = move;
                            changeMode((byte) 3);
                        }
                        break;
                    case 10:
                        game.findHitSegment(posX + offsets[0][frame], posY + offsets[1][frame]);
                        moveBy(0, -moveSpeed);
                        break;
                    case 11:
                        game.findHitSegment(posX + offsets[0][frame], posY + offsets[1][frame]);
                        moveBy(0, moveSpeed);
                        break;
                }
                break;
            case 2:
                // Layer 2 only turns: frame steps one orbit index per tick and wraps between 0 and
                // 47, while the body stays at the position.
                switch (flags) {
                    case 0:
                        frame--;
                        targetX = posX;
                        targetY = posY;
                        // The check comes after the decrement, so frame 0 goes to -1 and then to
                        // 47.
                        if (frame < 0) {
                            frame = (byte) (orbitTable[0].length - 1);
                        }
                        break;
                    case 1:
                        frame++;
                        targetX = posX;
                        targetY = posY;
                        if (frame > orbitTable[0].length - 1) {
                            frame = 0;
                        }
                        break;
                    case 3:
                        targetX = posX;
                        targetY = posY;
                        break;
                    case 4:
                        // Java integer division truncates toward zero, so an orbit pair (-9, 9)
                        // shifts the body by (+4, -4).
                        targetX = posX - orbitTable[0][frame] / 2;
                        targetY = posY - orbitTable[1][frame] / 2;
                        byte[][] offsets1 = new byte[][]{
                            new byte[]{24, 24, 21, 19, 14, 9, 7, 5, 4, 6, 7, 10, 14, 17, 22, 22},
                            new byte[]{14, 17, 21, 24, 24, 23, 21, 18, 13, 10, 6, 5, 4, 5, 6, 10}
                        };
                        // The shot starts at the orbit point that the marker uses, entry frame / 3
                        // of the 16-entry table, 14 pixels lower. Example: frame 12 gives the pair
                        // (0, 10) and a body at (x, y - 5), and index 4 gives (14, 24), so the
                        // shot leaves from (x + 14, y + 33).
                        int x = targetX + offsets1[0][frame / 3];
                        int y = targetY + offsets1[1][frame / 3] + 14;
                        byte speed = 10;
                        byte direction = 0;
                        byte accelerationX = 1;

                        // No step counter gates this, so a shot and a sound go out on every tick
                        // that flags stays 4, and BattleCanvas.attackStyle records the orbit index
                        // of the last one.
                        game.fireShot(x, y, currentSkin, speed, direction, accelerationX, weaponType);
                        GameScreen.addSfx((byte) 1);
                        BattleCanvas.attackStyle = frame;
                        break;
                }
                break;
            // Layer 3 steps frame between 0 and 4, clamping instead of wrapping, one cell per tick
            // while a direction action lasts.
            case 3:
                drawX = posX;
                drawY = posY;
                switch (flags) {
                    case 0:
                        frame--;
                        if (frame < LOOK_0) {
                            frame = LOOK_0;
                        }
                        break;
                    case 1:
                        frame++;
                        if (frame > 4) {
                            frame = 4;
                        }
                        break;
                    case 4:
                        // Fires only when the head item is parked at the centre, and a type 4 item
                        // first takes the current animFrame as its type. Whenever the queue is
                        // non-empty the action returns to idle, fired or not; addMissile takes the
                        // fired head off droppingItems. With an empty queue flags stays 4.
                        if (droppingItems.size() > 0) {
                            int[] item = (int[]) droppingItems.elementAt(0);
                            if (item[0] == CENTER_X && item[1] == CENTER_Y) {
                                if (item[3] == 4) {
                                    item[3] = animFrame;
                                }
                                game.addMissile(item[0], item[1], 10, frame, 0, item[3]);
                                GameScreen.addSfx((byte) 1);
                            }
                            changeMode((byte) 3);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Refreshes the pose size with applyPose, then adds the step and clamps x to 0 ..
     * Level.mapWidth - 16 and y to 25 .. 320. Example: x 5 moved by -8 gives -3 and then 0. The
     * max runs before the min, so x ends negative if mapWidth is under 16.
     */
    public void moveBy(int x, int y) {
        applyPose(frame);
        posX += x;
        posY += y;
        posX = (short) Math.max(0, posX);
        Level view = game.view;
        posX = (short) Math.min(posX, Level.mapWidth - 16);
        posY = (short) Math.max(25, posY);
        posY = (short) Math.min(posY, 320);
    }

    /**
     * Effects are updated and drawn first, once per render call, so their movement follows the
     * render rate rather than update.
     */
    public void render() {
        drawEffects();
        switch (layer) {
            case 0:
                drawCharacterFrames(targetX, targetY, frame, active);
                // The marker and aim line sit 36 pixels above drawY; they are hidden during the
                // pickup sequence and outside game state 7.
                if (GameScreen.state == GameScreen.STATE_GAME && flags != 5) {
                    drawCursor(currentSkin, drawX, drawY - 4 - 32, frame);
                    drawGrid(drawX, drawY - 4 - 32, currentSkin);
                }
                break;
            case 1:
                // The layer 1 body is always drawn unmirrored.
                drawBallFrames(targetX, targetY, frame, false);
                drawCursor(currentSkin, drawX, drawY, frame);
                break;
            case 2:
                drawTile(targetX, targetY, frame);
                if (GameScreen.state == GameScreen.STATE_GAME && flags != 5) {
                    drawCursor(currentSkin, targetX, targetY, frame);
                    drawHud(targetX, targetY);
                    drawGrid(targetX, targetY, currentSkin);
                }

                break;
            case 3:
                // Spawning and sliding of items happen here in render: spawnItem, drawFallingItems
                // and drawStack each change the queues before drawing.
                spawnItem();
                drawProgress(frame);
                drawFallingItems();
                drawStack();
                break;
        }
    }

    /**
     * Maps key codes to flags changes per layer. The positive codes are the character codes of the
     * digits '1' to '9', and each negative code shares a case with one of them.
     */
    public void onKey(int key) {
        if (locked) {
            return;
        }
        switch (layer) {
            case 0:
                switch (key) {
                    case GameScreen.KEY_FIRE:
                    case GameScreen.KEY_UP:
                    case GameScreen.DIGIT_2:
                    case GameScreen.DIGIT_5:
                        // holdingKey is set before the switch so that the next update does not end
                        // the cycle at once, and an action already at 4 is left alone so its step
                        // count is not reset.
                        holdingKey = true;
                        if (flags != 4) {
                            changeMode((byte) 4);
                        }
                        break;
                    case GameScreen.KEY_RIGHT:
                    case GameScreen.DIGIT_6:
                        // buttonHeld is set even when the move is refused, so the speed ramp
                        // starts anyway; a move is taken only from idle or firing.
                        buttonHeld = true;
                        if (flags == 3 || flags == 4) {
                            changeMode((byte) 1);
                        }
                        break;
                    case GameScreen.KEY_LEFT:
                    case GameScreen.DIGIT_4:
                        buttonHeld = true;
                        if (flags == 3 || flags == 4) {
                            changeMode((byte) 0);
                        }
                        break;
                    case GameScreen.KEY_DOWN:
                    case GameScreen.DIGIT_8:
                        // Swaps the carried marker with nextSkin, and only while idle and carrying
                        // something.
                        if (flags == 3 && currentSkin != -1) {
                            byte temp = nextSkin;
                            nextSkin = currentSkin;
                            currentSkin = temp;
                        }

                        break;
                    case GameScreen.DIGIT_1:
                        // Pickup slots 0 and 1 start the pickup sequence and record their type in
                        // pendingKind, while slots 2 and 3 change weaponType instead. Clearing
                        // ready and elapsed restarts the slot's cooldown in drawPickups.
                        if (pickups[0][4] == 1) {
                            changeMode((byte) 5);
                            pendingKind = (byte) pickups[0][2];
                            pickups[0][4] = 0;
                            pickups[0][5] = 0;
                        }
                        break;
                    case GameScreen.DIGIT_3:
                        if (pickups[1][4] == 1) {
                            changeMode((byte) 5);
                            pendingKind = (byte) pickups[1][2];
                            pickups[1][4] = 0;
                            pickups[1][5] = 0;
                        }
                        break;
                    case GameScreen.DIGIT_7:
                        if (pickups[2][4] == 1) {
                            weaponType = (byte) pickups[2][2];
                            pickups[2][4] = 0;
                            pickups[2][5] = 0;
                        }
                        break;
                    case GameScreen.DIGIT_9:
                        if (pickups[3][4] == 1) {
                            weaponType = (byte) pickups[3][2];
                            pickups[3][4] = 0;
                            pickups[3][5] = 0;
                        }
                        break;
                }
                break;
            case 1:
                switch (key) {
                    case GameScreen.KEY_FIRE:
                    case GameScreen.DIGIT_5:
                        holdingKey = true;
                        if (flags != 4) {
                            changeMode((byte) 4);
                        }
                        break;
                    case GameScreen.KEY_RIGHT:
                    case GameScreen.DIGIT_6:
                        buttonHeld = true;
                        if (flags == 3 || flags == 4) {
                            changeMode((byte) 1);
                        }
                        break;
                    case GameScreen.KEY_LEFT:
                    case GameScreen.DIGIT_4:
                        buttonHeld = true;
                        if (flags == 3 || flags == 4) {
                            changeMode((byte) 0);
                        }
                        break;
                    case GameScreen.KEY_DOWN:
                    case GameScreen.DIGIT_8:
                        // Layer 1 also moves along y: 56 or -2 selects action 11 (y increases),
                        // and 50 or -1 selects action 10 (y decreases).
                        buttonHeld = true;
                        if (flags == 3 || flags == 4) {
                            changeMode((byte) 11);
                        }
                        break;
                    case GameScreen.KEY_UP:
                    case GameScreen.DIGIT_2:
                        buttonHeld = true;
                        if (flags == 3 || flags == 4) {
                            changeMode((byte) 10);
                        }
                        break;
                }
                break;
            case 2:
                // Layer 2 keys go through moveCursor.
                moveCursor(key);
                break;
            case 3:
                switch (key) {
                    case GameScreen.KEY_FIRE:
                    case GameScreen.KEY_UP:
                    case GameScreen.DIGIT_2:
                    case GameScreen.DIGIT_5:
                        if (flags != 4) {
                            changeMode((byte) 4);
                        }
                        break;
                    // In layer 3, 52 selects action 1, which raises frame, and 54 selects action
                    // 0, which lowers it, the other way round from layers 0 and 1; both are taken
                    // only from idle.
                    case GameScreen.KEY_RIGHT:
                    case GameScreen.DIGIT_4:
                        if (flags == 3) {
                            changeMode(LOOK_1);
                        }
                        break;
                    case GameScreen.KEY_LEFT:
                    case GameScreen.DIGIT_6:
                        if (flags == 3) {
                            changeMode(LOOK_0);
                        }
                        break;
                    case GameScreen.KEY_DOWN:
                    case GameScreen.DIGIT_8:
                        // Stacks the head item if it is parked.
                        stackFirstItem();
                        break;
                }
                break;
        }
    }

    /**
     * Any release ends a held fire key and turns any move action back to idle with speed 2; the
     * fire action itself lasts until its cycle wraps in update.
     */
    public void onKeyReleased() {
        if (locked) {
            return;
        }
        if (flags == 4) {
            holdingKey = false;
        }
        if (flags == 0 || flags == 1 || flags == 10 || flags == 11) {
            changeMode((byte) 3);
            buttonHeld = false;
            moveSpeed = 2;
        }
    }

    /**
     * Resetting value restarts the new action's step tables at step 0, which every indexed table
     * in update relies on; the parameter shadows the field, hence this.flags.
     */
    public void changeMode(byte flags) {
        value = 0;
        previousMode = this.flags;
        this.flags = flags;
    }

    // each part: rect index, x, y, mirrored x, transform
    private void drawCharacterFrames(int x, int y, int look, boolean RotationIndex) {
        // Each look is a list of five-byte parts. When the flag is true, the mirrored x column is
        // used and the transform's low bit is flipped, so part {6, 28, -17, 42, 0} is drawn at x +
        // 42 with transform 1. A look outside 0 to 7 leaves frames null and the loop throws.
        byte[] frames = null;
        switch (look) {
            case 0:
                frames = new byte[]{
                    0, 33, -17, 32, 0,
                    1, 33, 0, 33, 0,
                    6, 28, -17, 42, 0,
                    6, 42, -17, 28, 1,
                    7, 0, -9, 40, 0,
                    7, 40, -9, 0, 1
                };
                break;
            case 1:
                frames = new byte[]{
                    0, 23, -19, 22, 0,
                    1, 23, -2, 23, 0,
                    6, 18, -19, 32, 0,
                    6, 32, -19, 18, 1,
                    2, 0, 0, 30, 0,
                    2, 30, 0, 0, 1
                };
                break;
            case 2:
                frames = new byte[]{
                    0, 20, -17, 19, 0,
                    1, 20, 0, 20, 0,
                    6, 15, -17, 29, 0,
                    6, 29, -17, 15, 1,
                    3, 0, -12, 27, 0,
                    3, 27, -12, 0, 1
                };
                break;
            case 3:
                frames = new byte[]{
                    5, 27, -17, 42, 0,
                    1, 33, 0, 33, 0,
                    7, 0, -9, 40, 0,
                    0, 33, -17, 32, 0,
                    5, 42, -17, 27, 1,
                    7, 40, -9, 0, 1
                };
                break;
            case 4:
                frames = new byte[]{
                    6, 35, -13, 35, 1,
                    6, 35, -13, 35, 0,
                    0, 33, -17, 32, 0,
                    1, 33, 0, 33, 0,
                    7, 0, -9, 40, 0,
                    7, 40, -9, 0, 1
                };
                break;
            case 5:
                frames = new byte[]{
                    4, 33, -23, 25, 0,
                    0, 33, -17, 32, 0,
                    5, 42, -17, 27, 1,
                    5, 27, -17, 42, 0,
                    1, 33, 0, 33, 0,
                    7, 0, -9, 40, 0,
                    7, 40, -9, 0, 1
                };
                break;
            case 6:
                frames = new byte[]{
                    4, 23, -25, 15, 0,
                    0, 23, -19, 22, 0,
                    5, 32, -19, 17, 1,
                    5, 17, -19, 32, 0,
                    1, 23, -2, 23, 0,
                    2, 0, 0, 30, 0,
                    2, 30, 0, 0, 1
                };
                break;
            case 7:
                frames = new byte[]{
                    4, 20, -23, 12, 0,
                    0, 20, -17, 19, 0,
                    5, 29, -17, 14, 1,
                    5, 14, -17, 29, 0,
                    1, 20, 0, 20, 0,
                    3, 0, -12, 27, 0,
                    3, 27, -12, 0, 1
                };
                break;
        }
        for (int i = 0; i < frames.length; i += 5) {
            SpriteRenderer.addImageRegionShorts(0x5e, x + frames[i + (RotationIndex ? 3 : 1)], y + frames[i + 2], hitboxes[frames[i]], 36, (byte) ((RotationIndex ? frames[i + 4] ^ 1 : frames[i + 4])), 300);
        }
    }

    /**
     * Same part layout as drawCharacterFrames, with rectangles from spriteRects in image 0x2c and
     * looks 0 to 8; render always passes false, so the mirrored column goes unused.
     */
    private void drawBallFrames(int x, int y, int look, boolean RotationIndex) {
        byte[] frames = null;
        switch (look) {
            case 0:
                frames = new byte[]{
                    11, 32, -12, 47, 0,
                    26, 0, 0, 87, 0,
                    8, 66, -42, 0, 0,
                    19, 105, -73, 11, 0
                };
                break;
            case 1:
                frames = new byte[]{
                    22, 32, -17, 59, 0,
                    26, 0, 0, 87, 0,
                    23, 67, -30, 24, 0,
                    4, 75, -51, 0, 0
                };
                break;
            case 2:
                frames = new byte[]{
                    24, 32, -18, 57, 0,
                    26, 0, 0, 86, 0,
                    21, 68, -32, 22, 0,
                    12, 79, -55, 0, 0
                };
                break;
            case 3:
                frames = new byte[]{
                    1, 32, -20, 29, 0,
                    26, 0, 0, 92, 0,
                    20, 88, -52, 29, 0,
                    17, 84, -63, 0, 0
                };
                break;
            case 4:
                frames = new byte[]{
                    16, 32, -21, 61, 0,
                    26, 0, 0, 91, 0,
                    7, 69, -21, 25, 0,
                    13, 88, -63, 0, 0
                };
                break;
            case 5:
                frames = new byte[]{
                    3, 32, -18, 56, 0,
                    0, 0, 0, 86, 0,
                    6, 69, -30, 12, 0,
                    25, 93, -59, 0, 0
                };
                break;
            case 6:
                frames = new byte[]{
                    10, 32, -16, 52, 0,
                    0, 0, 0, 84, 0,
                    2, 71, -29, 6, 0,
                    18, 100, -65, 0, 0
                };
                break;
            case 7:
                frames = new byte[]{
                    14, 32, -14, 56, 0,
                    0, 0, 0, 79, 0,
                    9, 54, -34, 0, 0,};
                break;
            case 8:
                frames = new byte[]{
                    15, 32, -13, 53, 0,
                    26, 0, 0, 79, 0,
                    5, 55, -35, 0, 0,
                };
                break;
        }
        for (int i = 0; i < frames.length; i += 5) {
            SpriteRenderer.addImageRegionShorts(0x2c, x + frames[i + (RotationIndex ? 3 : 1)], y + frames[i + 2], spriteRects[frames[i]], 36, (byte) ((RotationIndex ? frames[i + 4] ^ 1 : frames[i + 4])), 300);
        }
    }

    /**
     * Draws the carried marker for the current layer; a skin of -1 means none.
     */
    public void drawCursor(int skin, int x, int y, int frame) {

        if (skin == -1) {
            return;
        }
        switch (layer) {
            case 0:
                // Vertical bob for layer 0 poses 0 to 7, added to y.
                byte[] offsets2 = new byte[]{0, -2, 2, 0, 0, 0, -2, 2};
                switch (weaponType) {
                    case KIND_SECOND:
                        // KIND_SECOND and KIND_THIRD animate from the canvas sprite counter; any
                        // other weaponType draws a 14 by 14 corner of the image whose id is skin.
                        SpriteRenderer.addImageRegionShorts(1, x, y + offsets2[frame] - 4, smallRects[game.spriteIndex % 6], 36, (byte) 0, 298);
                        break;
                    case KIND_THIRD:
                        SpriteRenderer.addImageRegionShorts(0x2f, x, y + offsets2[frame], tileRects[game.spriteIndex % 3], 36, (byte) 0, 298);
                        break;
                    default:
                        SpriteRenderer.addImageRegion(skin, x, y + offsets2[frame] - 4, 0, 0, 14, 14, 36, (byte) 0, 298);
                        break;
                }
                break;
            case 1:
                byte[][] offsets = new byte[][]{
                    new byte[]{6, 6, 6, 6, 6, 6, 6, 6, 6},
                    new byte[]{-5, -6, -7, -8, -9, -9, -8, -7, -6}
                };
                // Layer 1 draws currentSkin at the same probe point that update tests with
                // findHitSegment.
                SpriteRenderer.addImageRegion(currentSkin, x + offsets[0][frame], y + offsets[1][frame], 0, 0, 14, 14, 36, (byte) 0, 400);
                break;
            case 2:
                byte[][] offsets1 = new byte[][]{
                    new byte[]{24, 24, 21, 19, 14, 9, 7, 5, 4, 6, 7, 10, 14, 17, 22, 22},
                    new byte[]{14, 17, 21, 24, 24, 23, 21, 18, 13, 10, 6, 5, 4, 5, 6, 10}
                };
                // Layer 2 places the marker on the orbit ring at entry frame / 3 of 16, so it
                // moves one ring entry per three orbit steps.
                SpriteRenderer.addImageRegion(currentSkin, x + offsets1[0][frame / 3], y + offsets1[1][frame / 3], 0, 0, 14, 14, 20, (byte) 0, 299);
                break;

        }
    }

    /**
     * render calls this only in layer 2, where it draws the image whose id is nextSkin at a point
     * on a 17-entry ring indexed by frame / 3; frame stays at or below 47, so entry 16 is never
     * reached. The layer 0 case draws two 11 by 11 cells whose column is keyToIndex(nextSkin)
     * modulo 5 times 11.
     */
    public void drawHud(int x, int y) {
        switch (layer) {
            case 0:
                x += 32;
                y += 112;
                SpriteRenderer.addImageRegion(0x52, x + 29, y + 195, game.keyToIndex(nextSkin) % 5 * 11, 0, 11, 11, 20, (byte) 0, 1005);
                SpriteRenderer.addImageRegion(0x52, x + 136, y + 195, game.keyToIndex(nextSkin) % 5 * 11, 0, 11, 11, 20, (byte) 0, 1005);
                break;
            case 2:
                byte[][] offsets = new byte[][]{
                    new byte[]{6, 5, 7, 11, 14, 18, 19, 20, 22, 22, 20, 18, 14, 10, 8, 7, 6},
                    new byte[]{14, 9, 8, 5, 5, 5, 8, 10, 13, 17, 20, 22, 24, 23, 20, 17, 14}
                };
                SpriteRenderer.addImageRegion(nextSkin, x + offsets[0][frame / 3], y + offsets[1][frame / 3], 0, 0, 14, 14, 20, (byte) 0, 299);
                break;
        }
    }

    /**
     * Returns false as soon as any entry of any non-null unit has [3] equal to
     * game.keyToIndex(skin), and true when none does, including when every unit slot is null.
     */
    public boolean isItemUnplaced(int skin) {
        for (int i = 0; i < game.cars.length; i++) {
            if (game.cars[i] != null) {
                int size = game.cars[i].segments.size();
                for (int j = 0; j < size; j++) {
                    short[] action = (short[]) game.cars[i].segments.elementAt(j);
                    if (action[3] == game.keyToIndex(skin)) {
                        return false;
                    }

                }
            }
        }
        return true;
    }

    /**
     * Collects the distinct [3] values of all unit entries into shuffle, slotted by value, so each
     * value must be -1 or 0 to 4. It copies them into queue, picks one with game.randomInt, and
     * sets nextSkin to skins at that value while the old nextSkin moves to currentSkin. Example:
     * values 2, 0 and 2 fill slots 0 and 2, queue becomes {2, 0}, and picking index 0 sets nextSkin
     * to 31. With no values, nothing changes.
     */
    public void pickNextSkin() {
        byte[] skins = new byte[]{90, 120, 31, 58, 85};
        byte[] shuffle = new byte[]{-1, -1, -1, -1, -1};
        for (int i = 0; i < game.cars.length; i++) {
            if (game.cars[i] != null) {
                int size = game.cars[i].segments.size();
                for (int j = 0; j < size; j++) {
                    short[] item = (short[]) game.cars[i].segments.elementAt(j);
                    if (item[3] != -1) {
                        shuffle[item[3]] = (byte) item[3];
                    }
                }
            }
        }
        byte size = 0;
        for (int i = 0; i < shuffle.length; i++) {
            if (shuffle[i] != -1) {
                size++;
            }
        }
        if (size == 0) {
            return;
        }
        byte[] queue = new byte[size];
        for (int i = 0; i < shuffle.length; i++) {
            if (shuffle[i] != -1) {
                // size counts down as the write index, so queue holds the values in descending
                // order.
                size--;
                queue[size] = shuffle[i];
            }
        }
        byte temp = nextSkin;
        nextSkin = skins[queue[game.randomInt(queue.length)]];
        currentSkin = temp;
    }

    /**
     * The arguments land in slot order: m and x become [0] and [1], the start position; y becomes
     * [2], which updateEffects and drawEffects treat as the kind; i becomes [3], the starting
     * step; and k becomes [5].
     */
    public void addEffect(int m, int x, int y, int i, int j, int k) {
        int[] array = new int[6];
        array[0] = m;
        array[1] = x;
        array[2] = y;
        array[3] = i;
        array[4] = j;
        array[5] = k;
        pendingEffects.addElement(array);
    }

    /**
     * Updates every effect, then draws the kind 105 ones from image 105 with the step as the
     * iconRects index; updateEffects removes an effect once its step reaches 10, so the index
     * stays within 0 to 9. Other kinds are moved but not drawn here.
     */
    public void drawEffects() {
        updateEffects();
        for (int i = pendingEffects.size() - 1; i >= 0; i--) {
            int effect[] = (int[]) pendingEffects.elementAt(i);
            switch (effect[2]) {
                case 105:
                    SpriteRenderer.addImageRegionBytes(105, effect[0], effect[1], iconRects[effect[3]], 36, (byte) 0, 301);
                    break;
            }
        }
    }

    /**
     * i is 0 to 3, as passed from update's iconIndices; the four rectangles are cells of image
     * 0x5f.
     */
    public void drawBadge(int x, int y, int i) {
        short BRects[][] = new short[][]{
            new short[]{0, 0, 39, 41},
            new short[]{39, 0, 33, 33},
            new short[]{39, 33, 19, 19},
            new short[]{58, 33, 7, 7},};

        SpriteRenderer.addImageRegionShorts(0x5f, x, y, BRects[i], 20, (byte) 0, 1000);
    }

    /**
     * Moves each effect once per call according to BattleCanvas.gameMode, walking backward so that
     * removing an element only shifts ones already visited. In states other than 0, 1 and 2,
     * nothing moves or expires.
     */
    public void updateEffects() {
        int effect[] = null;
        for (int i = pendingEffects.size() - 1; i >= 0; i--) {
            effect = (int[]) pendingEffects.elementAt(i);
            switch (BattleCanvas.gameMode) {
                case 0:
                case 1:
                    switch (effect[2]) {
                        case 0:
                            // Kind 0 follows drawX and rises by its [5] on each call, and is
                            // removed once y falls below 0.
                            effect[0] = drawX;
                            effect[1] -= effect[5];
                            if (effect[1] < 0) {
                                pendingEffects.removeElementAt(i);
                            }
                            break;
                        case 105:
                            short offsets[][] = new short[][]
                            {
                                {0, -2, -3, -4, -4, -5, -5, -7, -8, -10},
                                {0, 2, 3, 4, -8, -9, -7, -3, -5, -4}
                            };
                            // Kind 105 follows the marker point above drawY along a ten-step
                            // drift: step 0 sits exactly on it, and step 9 ends 10 left and 4 up.
                            // At step 5 the marker is rerolled through pickNextSkin.
                            effect[0] = drawX + offsets[0][effect[3]];
                            effect[1] = drawY - 4 - 32 + offsets[1][effect[3]];
                            if (effect[3] == 5) {
                                pickNextSkin();
                            }
                            // The step advances after use, so an effect starting at step 0 is
                            // placed ten times before it is removed.
                            if (++effect[3] >= offsets[0].length) {
                                pendingEffects.removeElementAt(i);
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (effect[2]) {
                        case 0:
                            effect[0] = targetX;
                            effect[1] -= effect[5];
                            if (effect[1] < 0) {
                                pendingEffects.removeElementAt(i);
                            }
                            break;
                        // Kind 3 follows the same drift without the reroll.
                        case KIND_THIRD:
                            short offsets[][] = new short[][]
                            {
                                {0, -2, -3, -4, -4, -5, -5, -7, -8, -10},
                                {0, 2, 3, 4, -8, -9, -7, -3, -5, -4}
                            };
                            effect[0] = drawX + offsets[0][effect[3]];
                            effect[1] = drawY - 4 - 32 + offsets[1][effect[3]];
                            if (++effect[3] >= offsets[0].length) {
                                pendingEffects.removeElementAt(i);
                            }
                            break;
                        case 105:
                            short offsets1[][] = new short[][] {
                                {0, -2, -3, -4, -4, -5, -5, -7, -8, -10},
                                {0, 2, 3, 4, -8, -9, -7, -3, -5, -4}
                            };
                            byte offsets2[][] = new byte[][] {
                                new byte[]{24, 24, 21, 19, 14, 9, 7, 5, 4, 6, 7, 10, 14, 17, 22, 22},
                                new byte[]{14, 17, 21, 24, 24, 23, 21, 18, 13, 10, 6, 5, 4, 5, 6, 10}
                            };
                            // In state 2 the drift is measured from the body's orbit point, entry
                            // frame / 3, and y also gains the current icon's height. Example: step
                            // 0 with frame 0 gives (targetX + 24, targetY + 14 + 13).
                            effect[0] = targetX + offsets1[0][effect[3]] + offsets2[0][frame / 3];
                            effect[1] = targetY + offsets1[1][effect[3]] + offsets2[1][frame / 3] + iconRects[effect[3]][3];
                            if (effect[3] == 5) {
                                pickNextSkin();
                            }
                            if (++effect[3] >= offsets1[0].length) {
                                pendingEffects.removeElementAt(i);
                            }
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Each call draws every slot and counts one tick of its cooldown.
     */
    public void drawPickups(int drawX, int drawY) {
        /*
         * 0 x
         * 1 y
         * 2 type
         * 3 duration
         * 4 ready flag
         * 5 elapsed time
         */
        if (pickups == null) {
            return;
        }

        for (int i = 0; i < pickups.length; i++) {
            // Image 0x71 shows the full 17 by 17 cell for the type, at column type % 4 and row
            // type / 4; image 0x72 is laid over it with a height that shrinks as elapsed grows.
            SpriteRenderer.addImageRegion(0x71, drawX + pickups[i][0], drawY + pickups[i][1], pickups[i][2] % 4 * 17, pickups[i][2] / 4 * 17, 17, 17, 20, (byte) 0, 998);
            // The height is 17 - 17 * elapsed / duration with integer division: duration 300 and
            // elapsed 150 give 17 - 8 = 9, and full elapsed gives 0. duration must not be 0.
            SpriteRenderer.addImageRegion(0x72, drawX + pickups[i][0], drawY + pickups[i][1],
                    pickups[i][2] % 4 * 17, pickups[i][2] / 4 * 17, 17,
                    17 - (17 * pickups[i][5] / pickups[i][3]), 20, (byte) 0, 999);
            pickups[i][5]++;
            // Once full, the slot becomes ready and elapsed stays capped, so the overlay stays
            // empty until onKey uses the slot and clears both values.
            if (pickups[i][5] >= pickups[i][3]) {
                pickups[i][4] = 1;
                pickups[i][5] = pickups[i][3];
            }
        }
    }

    /**
     * Layer 0 gets four pickup slots 22 pixels apart with types 0 to 3 and cooldowns of 300, 900,
     * 1200 and 1200 drawPickups calls, none of them ready; other layers keep whatever pickups
     * already held. The offsets array is refilled for every layer.
     */
    public void initLevel() {
        switch (layer) {
            case 0:
                pickups = new int[][]{
                    {46, 202, 0, 300, 0, 0},
                    {68, 202, 1, 900, 0, 0},
                    {90, 202, 2, 1200, 0, 0},
                    {112, 202, 3, 1200, 0, 0},
                };
                break;
        }
        offsets[LOOK_0] = 80;
        offsets[LOOK_1] = 50;
        for (int i = 2; i < offsets.length; i++) {
            offsets[i] = 20;
        }
    }

    // dotted aiming line; the dots shift every two ticks
    public void drawGrid(int x, int y, int skin) {
        // The 16-entry ring locates the orbit point outside layer 0. Twenty 2 by 2 dots from image
        // 0 are drawn along one orbitTable pair, coloured by keyToIndex(skin) modulo 5.
        // game.spriteIndex % 4 / 2 is 0 for counter values 0 and 1 and 1 for 2 and 3, which
        // switches the dots between odd and even multiples of the pair. In layer 0 the pair is (0,
        // -10), so the dots sit at y + 7 - 10, - 30, - 50 and so on in one phase, and at y + 7, -
        // 20, - 40 in the other.
        byte[][] offsets = new byte[][]{
            new byte[]{24, 24, 21, 19, 14, 9, 7, 5, 4, 6, 7, 10, 14, 17, 22, 22},
            new byte[]{14, 17, 21, 24, 24, 23, 21, 18, 13, 10, 6, 5, 4, 5, 6, 10}
        };
        if (layer == 0) {
            for (int i = 0; i < 20; i++) {
                if (game.spriteIndex % 4 / 2 == 0) {
                    SpriteRenderer.addImageRegion(0, x + 7 + orbitTable[0][36] * (2 * i + 1), y + 7 + orbitTable[1][36] * (2 * i + 1), game.keyToIndex(skin) % 5 * 2, 0, 2, 2, 36, (byte) 0, 90);
                } else {
                    SpriteRenderer.addImageRegion(0, x + 7 + orbitTable[0][36] * 2 * i, y + 7 + orbitTable[1][36] * 2 * i, game.keyToIndex(skin) % 5 * 2, 0, 2, 2, 36, (byte) 0, 90);

                }
            }
        } else {
            System.out.println(frame);
            for (int i = 0; i < 20; i++) {
                if (game.spriteIndex % 4 / 2 == 0) {
                    SpriteRenderer.addImageRegion(0, x + 7 + orbitTable[0][frame] * (2 * i + 1) + offsets[0][frame / 3], y + 7 + orbitTable[1][frame] * (2 * i + 1) + offsets[1][frame / 3], game.keyToIndex(skin) % 5 * 2, 0, 2, 2, 36, (byte) 0, 90);
                } else {
                    SpriteRenderer.addImageRegion(0, x + 7 + orbitTable[0][frame] * 2 * i + offsets[0][frame / 3], y + 7 + orbitTable[1][frame] * 2 * i + offsets[1][frame / 3], game.keyToIndex(skin) % 5 * 2, 0, 2, 2, 36, (byte) 0, 90);
                }
            }
        }

    }

    /**
     * Layer 2 key handling: like layer 0 it sets the fire and turn actions and swaps the marker,
     * but it sets no buttonHeld, so holding a turn key does not raise moveSpeed.
     */
    public void moveCursor(int key) {
        switch (key) {
            case GameScreen.KEY_FIRE:
            case GameScreen.DIGIT_5:
                holdingKey = true;
                if (flags != 4) {
                    changeMode((byte) 4);
                }
                break;
            case GameScreen.KEY_RIGHT:
            case GameScreen.DIGIT_6:
                if (flags == 3 || flags == 4) {
                    changeMode((byte) 1);
                }
                break;
            case GameScreen.KEY_LEFT:
            case GameScreen.DIGIT_4:
                if (flags == 3 || flags == 4) {
                    changeMode((byte) 0);
                }
                break;
            case GameScreen.KEY_DOWN:
            case GameScreen.DIGIT_8:
                if (flags == 3 && currentSkin != -1) {
                    byte temp = nextSkin;
                    nextSkin = currentSkin;
                    currentSkin = temp;
                }
                break;
            case GameScreen.KEY_UP:
            case GameScreen.DIGIT_2:
                // turn half way round the orbit
                frame += orbitTable[0].length / 2;
                // The modulo keeps frame inside the orbit: frame 30 plus 24 is 54, which becomes
                // 6.
                frame %= orbitTable[0].length;
                break;
        }
    }

    /**
     * Picks one of five 41 by 41 cells in image 0x36, and its transform, from rotationTable at
     * look / 3; look must stay within 0 to 47.
     */
    private void drawTile(int x, int y, int look) {
        SpriteRenderer.addImageRegionShorts(0x36, x, y, new short[][] {
            new short[]{
                0, 0, 41, 41
            },
            new short[]{
                41, 0, 41, 41
            },
            new short[]{
                82, 0, 41, 41
            },
            new short[]{
                123, 0, 41, 41
            },
            new short[]{
                164, 0, 41, 41
            }
        }[rotationTable[0][look / 3]], 20, rotationTable[1][look / 3], 300);
    }

    /**
     * i is layer 3's frame, 0 to 4, mapped through colorIndices to a 32-pixel column of image 96,
     * so frame 0 shows column 64; the cell is drawn at the position itself.
     */
    public void drawProgress(int i) {
        byte[] colorIndices = new byte[]{2, 1, 0, 3, 4};
        byte[] transforms = new byte[]{0, 0, 0, 0, 0};
        SpriteRenderer.addImageRegion(96, posX, posY, 32 * colorIndices[i], 0, 32, 32, 20, transforms[i], 10);
    }

    /**
     * Spawns a new item at x 17 on DROP_Y with speed 6 and type game.randomInt(7): every sixth
     * call while fewer than three items are queued, otherwise every hundred-and-first call. The
     * timer keeps counting across the switch between the two rates.
     */
    public void spawnItem() {
        int[] item;

        if (droppingItems.size() < 3) {
            if (++spawnTimer > 5) {
                spawnTimer = 0;
                item = new int[]{17, DROP_Y, 6, game.randomInt(7), 9};
                droppingItems.addElement(item);
            }
        } else {
            if (++spawnTimer > 100) {
                spawnTimer = 0;
                item = new int[]{17, DROP_Y, 6, game.randomInt(7), 9};
                droppingItems.addElement(item);
            }
        }
    }

    /**
     * Moves the queue first, then draws from the back, so the head is drawn last.
     */
    public void drawFallingItems() {
        int[] item;

        advanceItems();

        for (int i = droppingItems.size() - 1; i >= 0; i--) {
            item = (int[]) droppingItems.elementAt(i);

            // Types 0 to 3 are single 12 by 12 cells of image 2. Type 4 cycles animFrame over the
            // first row, with an overlay from image 0x26 chosen by BattleCanvas.playerScore % 3. Types 5 to 7
            // draw two cells on top of each other.
            switch (item[3]) {
                case 0:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 0, 0, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 1:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 12, 0, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 2:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 24, 0, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 3:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 0, 24, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 4:
                    // animFrame is advanced by every type 4 item drawn, here and in drawStack,
                    // while BattleCanvas.playerScore is a multiple of 30, so several such items advance it
                    // several times in one call.
                    if (BattleCanvas.playerScore % 30 == 0) {
                        if (++animFrame > 2) {
                            animFrame = 0;
                        }
                    }

                    SpriteRenderer.addImageRegion(2, item[0], item[1], animFrame % 3 * 12, animFrame / 3 * 12, 12, 12, 20, (byte) 0, item[4]);
                    SpriteRenderer.addImageRegion(0x26, item[0] - 1, item[1], BattleCanvas.playerScore % 3 * 14, 0, 14, 14, 20, (byte) 0, item[4]);
                    break;
                case 5:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 0, 0, 12, 12, 20, (byte) 0, item[4]);
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 12, 12, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 6:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 0, 0, 12, 12, 20, (byte) 0, item[4]);
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 24, 12, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 7:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 12, 0, 12, 12, 20, (byte) 0, item[4]);
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 24, 12, 12, 12, 20, (byte) 0, item[4]);
                    break;
            }
        }
    }

    /**
     * Every item slides right by its speed. The head snaps to the centre point, with draw argument
     * 11, once it passes SLIDE_LIMIT, and because it is pushed past again on every call it stays
     * there until it is removed. Item i behind it is held at SLIDE_LIMIT - (i - 1) * 12, so items
     * 1, 2 and 3 wait at 100, 88 and 76. From the spawn x of 17 at speed 6, the head passes 100 on
     * its fourteenth move (17 + 84 = 101).
     */
    public void advanceItems() {
        int size = droppingItems.size();
        for (int i = 0; i < size; i++) {
            int[] item = (int[]) droppingItems.elementAt(i);
            item[0] += item[2];
            if (i == 0 && item[0] > SLIDE_LIMIT) {
                item[0] = CENTER_X;
                item[1] = CENTER_Y;
                item[4] = 11;
            } else if (item[0] > SLIDE_LIMIT - (i - 1) * 12) {
                item[0] = SLIDE_LIMIT - (i - 1) * 12;
                item[1] = DROP_Y;
            }
        }
    }

    /**
     * Moves a parked head item onto the stack at (98, 192) with draw argument 9. The size check
     * allows at most four stacked items, and a head that is not parked is left alone. The next
     * item, waiting at 100, reaches the centre on its next move.
     */
    public void stackFirstItem() {
        if (stackedItems.size() > 3) {
            return;
        }
        if (droppingItems.size() > 0) {
            int[] item = (int[]) droppingItems.elementAt(0);
            if (item[0] == CENTER_X && item[1] == CENTER_Y) {
                item[0] = 98;
                item[1] = 192;
                item[4] = 9;
                stackedItems.addElement(item);
                droppingItems.removeElementAt(0);
            }
        }
    }

    public void drawStack() {
        int[] item;
        advanceStack();
        // The stack image is drawn at (STACK_TOP, FLOOR_Y) after the items are moved; the items
        // are drawn with the same type table as drawFallingItems.
        SpriteRenderer.addImage(3, STACK_TOP, FLOOR_Y, 20, (byte) 0, 11);

        int size = stackedItems.size();
        for (int i = 0; i < size; i++) {
            item = (int[]) stackedItems.elementAt(i);

            switch (item[3]) {
                case 0:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 0, 0, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 1:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 12, 0, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 2:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 24, 0, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 3:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 0, 24, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 4:
                    if (BattleCanvas.playerScore % 30 == 0) {
                        if (++animFrame > 2) {
                            animFrame = 0;
                        }
                    }
                    SpriteRenderer.addImageRegion(2, item[0], item[1], animFrame % 3 * 12, animFrame / 3 * 12, 12, 12, 20, (byte) 0, item[4]);
                    SpriteRenderer.addImageRegion(0x26, item[0] - 1, item[1], BattleCanvas.playerScore % 3 * 14, 0, 14, 14, 20, (byte) 0, item[4]);
                    break;
                case 5:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 0, 0, 12, 12, 20, (byte) 0, item[4]);
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 12, 12, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 6:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 0, 0, 12, 12, 20, (byte) 0, item[4]);
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 24, 12, 12, 12, 20, (byte) 0, item[4]);
                    break;
                case 7:
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 12, 0, 12, 12, 20, (byte) 0, item[4]);
                    SpriteRenderer.addImageRegion(2, item[0], item[1], 24, 12, 12, 12, 20, (byte) 0, item[4]);
                    break;
            }
        }
    }

    /**
     * Each stacked item slides right by 2 per call until it reaches STACK_TOP - 12 * (i + 1), that
     * is 154, 142, 130 and 118. A first item placed at 98 takes 28 calls to settle.
     */
    public void advanceStack() {
        int size = stackedItems.size();
        for (int i = 0; i < size; i++) {
            int[] item = (int[]) stackedItems.elementAt(i);
            item[0] += 2;
            if (item[0] >= STACK_TOP - 12 * (i + 1)) {
                item[0] = STACK_TOP - 12 * (i + 1);
            }
        }
    }

}
