/*
 * Moves a chain of items along a path loaded from a level file. Each item is a short[7] holding x,
 * y, lane, step size, kind, path step and status. Each update can spawn a batch, advance the state
 * timer, stop the chain where it crosses the cursor row, move items, snap landed items and their
 * followers to a 12-step spacing, trim the chain past twelve settled items, and remove marked
 * items together with those ahead of them. Removals report effects and bonus to BattleCanvas. load
 * must succeed before update or render, because both read path.
 */
import java.util.Vector;

public class Stage extends Scene {
    /**
     * nextState steps IDLE, MOVING, LANDED, then FADING. FLASHING is entered only through
     * setState, and the state also picks the cursor sprite.
     */
    public static final byte STATE_LIMIT = 6;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_MOVING = 1;
    public static final byte STATE_LANDED = 2;
    public static final byte STATE_FLASHING = 3;
    public static final byte STATE_FADING = 4;
    public static final byte STATE_CLEARING = 5;
    public static final byte STATE_DONE = 6;
    public static final byte KIND_EMPTY = 0;
    public static final byte KIND_SOLID = 1;
    public static final byte KIND_MATCH = 2;

    public byte state = STATE_IDLE;
    public byte previousState = 0;
    
    public final byte typeA = 0;
    public final byte typeB = 1;
    public final byte typeC = 2;
    public final byte typeD = 3;
    public final byte typeE = 4;
    
    public int cursorX = 5;
    public int cursorY = 6;
    public byte startLane = -1;
    /**
     * Index 0 was spawned first and starts furthest along the path.
     */
    public Vector items = new Vector();
    /**
     * Flattened (x, y) pairs: step k is at path[2k] and path[2k+1].
     */
    public short[] path = null;
    public int tick;
    BattleCanvas level;
    
    public int score;
    public final byte timeout = 30;
    public byte timer = 0;

    /**
     * Holds one row per cursor state from IDLE to FADING, and drawKind passes each row whole to
     * the renderer.
     */
    static byte[][] shapeTable = {
            {0, 0, 20, 13},
            {21, 0, 20, 13},
            {42, 5, 20, 8},
            {63, 10, 20, 3},
            {63, 6, 20, 3}
    };

    public static final byte spacing = 12;
    int pending = 0;

    static int tileSize = 32;
    static int screenLimit = 161;
    static boolean loading = false;
    static int counter = 0;

    Stage(BattleCanvas pc) {
        this.level = pc;
    }

    /**
     * values sets the cursor base, so {10, 20} puts the cursor at (42, 76). If loading fails, the
     * items are cleared, path stays null and the method returns.
     */
    public void load(String filename, int[] values, int kind) {
        this.path = null;
        this.items.removeAllElements();
        this.path = level.loadLevel(filename);
        if (this.path == null) {
            return;
        }
        this.cursorX = values[0] + 32;
        this.cursorY = values[1] + 40 + 8 + 8;
        System.out.println(cursorX);
        System.out.println(cursorY);
        this.startLane = (byte) kind;
        spawnItems();
        this.loading = false;
    }

    /**
     * Entering FLASHING sets every item moving again, which undoes any stops made by
     * checkFallingHits.
     */
    public void setState(byte state) {
        this.timer = 0;
        this.previousState = this.state;
        this.state = state;
        if (state == STATE_FLASHING) {  //效果
            setAllKinds(KIND_MOVING);
        }
    }

    public void nextState() {
        if (this.state == STATE_IDLE) {
            this.state = STATE_MOVING;
        }
        else if (this.state == STATE_MOVING) {
            this.state = STATE_LANDED;
        }
        else if (this.state == STATE_LANDED) {
            this.state = STATE_FADING;
        }
    }

    public void tickState() {
        // FADING returns to IDLE on the 101st call and FLASHING restores the state it interrupted
        // on the 31st.
        if (this.state == STATE_FADING && ++timer > 100) {
            timer = 0;
            previousState = 0;
            state = STATE_IDLE;
        }
        if (this.state == STATE_FLASHING && ++timer > timeout) {
            setState(previousState);
        }
    }

    public void setItemKind(short[] entry, byte kind) {
        entry[4] = kind;
    }

    public void setAllKinds(byte kind) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            short[] item = (short[]) items.elementAt(i);
            item[4] = kind;
        }
    }

    public void update() {
        // This order lets stops from checkFallingHits apply before movement, and the landing and
        // removal passes then see the moved positions.
        spawnItems();
        tickState();
        checkFallingHits();
        int size = items.size();
        for (int i = 0; i < size; i++) {
            short[] item = (short[]) items.elementAt(i);
            switch (item[4]) {
                case KIND_STOPPED:
                    // A negative step means the item is still queued before the path start, so it
                    // keeps its spawn point.
                    if (item[5] >= 0) {
                        item[0] = path[item[5] * 2 + 0];
                        item[1] = path[item[5] * 2 + 1];
                    }
                    break;
                case KIND_MOVING:
                    item[5] += item[3];
                    // With path.length 200 the clamp step is 98, so an item at step 96 with speed
                    // 6 stops at 98 rather than 102.
                    if (item[5] > path.length / 2 - 2) {
                        item[5] = (short) (path.length / 2 - 2);
                    }
                    if (item[5] >= 0) {
                        item[0] = path[item[5] * 2 + 0];
                        item[1] = path[item[5] * 2 + 1];
                    }
                    break;
            }

        }
        updateLanding();
        resolveMatches();
        checkChains();
    }

    public void render() {
        drawItems();
        drawCursor();
    }

    public void drawCursor() {
        drawKind(cursorX, cursorY, state);
    }

    public void drawKind(int x, int y, int kind) {
        switch (kind) {
            case STATE_IDLE:
                SpriteRenderer.addImageRegionBytes(40, x, y, shapeTable[0], 0x24, (byte) 0, 13);
                break;
            case STATE_MOVING:
                SpriteRenderer.addImageRegionBytes(40, x, y, shapeTable[1], 0x24, (byte) 0, 13);
                break;
            case STATE_LANDED:
                SpriteRenderer.addImageRegionBytes(40, x, y, shapeTable[2], 0x24, (byte) 0, 13);
                break;
            case STATE_FLASHING:
                SpriteRenderer.addImageRegionBytes(40, x, y, shapeTable[3], 0x24, (byte) 0, 8);
                break;
            case STATE_FADING:
                // Each frame drawn in FADING also removes every item past step 20.
                removeAll();
                SpriteRenderer.addImageRegionBytes(40, x, y, shapeTable[4], 0x24, (byte) 0, 13);
                break;
        }
    }

    public void spawnItems() {
        // No spawning while fading or while the screen is in STATE_LEVEL_WON.
        if (state == STATE_FADING || GameScreen.state == GameScreen.STATE_LEVEL_WON) {
            return;
        }
        // A batch of five at steps 0, -12, -24, -36 and -48, all using the current startLane and
        // speed 6, is added when the list is empty or every item has status 2.
        if (items.size() == 0 || allDone()) {
            for (int i = 0; i < 5; i++) {
                short[] item = new short[]{
                        path[0], path[1],
                        (short) startLane,
                        6,
                        KIND_MOVING,
                        (short) (-12 * i), KIND_NONE
                };
                items.addElement(item);
            }
        }
    }

    public boolean allDone() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            short[] item = (short[]) items.elementAt(i);
            if (item[6] != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * With 15 items of status 1 or 2, removeItem(12) runs three times, and each removal shifts the
     * next item into index 12. removeItem skips items at step 20 or less, so fewer items may go.
     */
    public void resolveMatches() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            short[] item = (short[]) items.elementAt(i);
            if (item[6] == 2 || item[6] == 1) {
                pending++;
            }
        }
        if (pending < 12) {
            pending = 0;
            return;
        }
        for (int i = 12; i < pending; i++) {
            removeItem(12);
        }
        pending = 0;
    }

    public void updateLanding() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            short[] item = (short[]) items.elementAt(i);
            // Reaching the clamp step moves an item onto the final pair, and a status-0 item
            // becomes settled (2).
            if (item[5] == path.length / 2 - 2) {
                item[5] = (short) ((path.length - 2) / 2);
                if (item[6] == 0) {
                    item[6] = 2;
                }
            }
            // A follower within 12 steps of a settled or marked item is pulled to exactly 12
            // behind it, so a leader at 99 moves a follower at 90 to 87.
            if (i >= 1) {
                short[] item2 = (short[]) items.elementAt(i - 1);
                short[] item3 = (short[]) items.elementAt(i);
                if (item2[6] == 2 || item2[6] == 1) {
                    if ((item2[5] - item3[5]) > 12) {
                        continue;
                    }
                    item3[5] = (short) (item2[5] - 12);
                    // A follower snapped to a negative step is still queued behind the start, so
                    // its position is not touched, as in update.
                    if (item3[5] >= 0) {
                        item3[0] = path[2 * item3[5] + 0];
                        item3[1] = path[2 * item3[5] + 1];
                    }
                    if (item3[6] == 0) {
                        item3[6] = 2;
                    }
                }
            }
        }
    }


    public void drawItems() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            short[] item = (short[]) items.elementAt(i);
            // The source cell depends on the lane: lane 4 draws from (12, 12), and status 1 always
            // uses (24, 24).
            if (item[6] == 0 || item[6] == 2) {
                SpriteRenderer.addImageRegion(
                        2,
                        item[0] - 6, item[1] - 6,
                        (item[2] % 3 * 2) * 6,
                        (item[2] / 3 * 2) * 6,
                        12, 12, 20, (byte) 0, 12);
            }
            else if (item[6] == 1) {
                SpriteRenderer.addImageRegion(2, item[0] - 6, item[1] - 6, 24, 24, 12, 12, 20, (byte) 0, 12);
            }
        }
    }

    public void checkFallingHits() {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            short[] item = (short[]) items.elementAt(i);
            // An item strictly inside the 6-pixel band above cursorY stops itself and every later
            // item, stepping each back 6. Each matching item repeats this, so followers can be
            // stepped back several times.
            if (item[1] < this.cursorY && state != STATE_FLASHING && item[1] + 6 > this.cursorY) {
                for (int j = i; j < size; j++) {
                    short[] entry = (short[]) items.elementAt(j);
                    setItemKind(entry, KIND_STOPPED);
                    entry[5] -= 6;
                    // Only the item that touched the band is marked, and only when playerScore is
                    // a multiple of 10.
                    if (j == i && BattleCanvas.playerScore % 10 == 0) {
                        entry[6] = 1;
                    }
                }
            }
        }
    }

    public void removeItem(int idx) {
        short[] entry = (short[]) items.elementAt(idx);
        // Items at step 20 or less survive every removal path.
        if (entry[5] <= 20) {
            return;
        }
        level.addEffect(entry[0], entry[1], level.indexToBulletA(entry[2]), 0, 0, 0);
        level.addEffect(entry[0], entry[1], level.indexToBulletB(entry[2]), 0, 0, 0);
        items.removeElementAt(idx);
        level.bonus += 10;
    }

    public void removeAll() {
        int size = items.size();
        for (int i = size - 1; i >= 0; i--) {
            removeItem(i);
        }
    }

    public void checkChains() {
        int size = items.size();

        // Walking from the tail means a removal only shifts indices that have already been
        // visited.
        for (int i = size - 1; i >= 0; i--) {
            if (i == 0) {
                short[] first = (short[]) items.elementAt(i);
                if (first[5] == (path.length - 2) / 2 && first[6] == 1) {
                    items.removeElementAt(i);
                    level.addEffect(first[0], first[1], 0x17, 0, 0, 0);
                }
            }
            if (i >= 1) {
                short[] prev = (short[]) items.elementAt(i - 1);
                short[] current = (short[]) items.elementAt(i);

                if (current[4] == KIND_STOPPED) {
                    continue;
                }
                // A moving marked item exactly 12 steps behind its predecessor is removed, every
                // item ahead of it is passed to removeItem, and the loop stops.
                if (current[5] == prev[5] - 12 && current[6] == 1) {
                    items.removeElementAt(i);
                    level.addEffect(current[0], current[1], 0x17, 0, 0, 0);
                    for (int j = i - 1; j >= 0; j--) {
                        removeItem(j);
                    }
                    break;
                }
            }
        }
    }

}
