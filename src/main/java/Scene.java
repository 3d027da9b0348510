/**
 * Abstract base for game objects: subclasses implement update and render, and inherit public
 * position, size, timing and flag fields along with byte kind codes. Stage, the subclass shown,
 * keeps per-item data in its own arrays and uses these kind codes as values inside them.
 */
public abstract class Scene {

    /**
     * Stage writes these codes into slot 4 of each item array, and KIND_NONE also seeds slot 6
     * when an item spawns.
     */
    public static final byte KIND_NONE = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    // item halted on the path, position follows its path index only
    public static final byte KIND_STOPPED = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;
    public static final byte KIND_12 = 12;
    public static final byte KIND_13 = 13;
    public static final byte KIND_15 = 15;
    // item advancing along the path by its speed each update
    public static final byte KIND_MOVING = 16;

    public abstract void update();

    public abstract void render();

    public byte flags;

    public short posX;

    public short posY, offsetY;

    public short width, height;

    public short speed;

    public short delay;

    public short lifetime;

    public boolean active;

    public byte moveSpeed;

    public int value;

    public byte[] data;

    public short rowIndex, colIndex;

    public byte layer;
}
