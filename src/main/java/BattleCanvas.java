/*
 * Runs one play session across four modes (gameMode 0 to 3): chains of coloured segments ("cars",
 * SnakePath) that advance along a path, a player (GameScreen2) that fires shots or carries balls,
 * and, in mode 3, three guards (Stage) hit by missiles. loadStep is called repeatedly and does one
 * loading phase per call until it reports completion. After that, updateFrame advances game logic
 * once per tick and paint draws the scene; paint also steps effects, floaters, the shot and
 * missiles. Short-lived objects live in Vectors of int arrays whose slots are listed on the fields
 * below. Many counters are static and shared with the other screen classes, and win or loss is
 * reported through GameScreen.setState.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleCanvas {
    /**
     * Taken from GameScreen.instance at construction, so that instance must exist before a
     * BattleCanvas is built.
     */
    GameScreen screen;
    Level view;
    GameScreen2 player;
    /**
     * One slot per lane; a null slot is an empty lane, and spawnUnits, removeFinishedUnits and
     * allUnitsGone all rely on that. Each car keeps its segments as short arrays: [0],[1]
     * position, [3] colour index, [6] distance along the path, [12] a flag that findHitUnit and
     * moveUnitSegment read.
     */
    SnakePath[] cars = new SnakePath[3];
    /**
     * Number of lanes in play; loadUnitSprites creates that many cars (1 to 3). isBlocked uses it
     * as a modulus, so it must not be zero once Level.actors is set.
     */
    static byte unitCount = 0;
    int cursorOffset;
    Vector mergePairs;
    int tickCounter;
    /**
     * Starts at 1. It chooses the map in view.draw and loadLevel, the player start in setupPlayer
     * (1 to 14), and the unit sheet through level % 3.
     */
    byte level = 1;
    /**
     * Drawn right-aligned at the top right of the HUD by drawHud.
     */
    int bonus = 0;
    int lives = 3;
    /**
     * Animation selector: the spreading shot uses spriteIndex % 6 and the cursor uses spriteIndex
     * % 3. loadStep phase 5 resets it to 0.
     */
    int spriteIndex = 0;
    static Random random = new Random();
    /**
     * Scales the points shown by rising score effects (10 * speedLevel * multiplier). It is
     * cleared on every moveUnitSegment step and on load.
     */
    static int multiplier = 0;
    boolean gameOver = false;
    /**
     * Passed as splitAt's third argument in mode 2; mode 0 passes 36 instead.
     */
    static byte attackStyle = 0;
    /**
     * Remaining ticks of vertical view jitter, consumed by updateShake; timer id 4 sets it to 10.
     */
    static byte shakeTimer = 0;
    /**
     * Loading phase counter. loadStep pre-increments it, so it must be 0 before the first call for
     * every phase to run.
     */
    public static int phase = 0;
    /**
     * 1 normally; timer id 7 raises it to 2, which doubles the displayed points.
     */
    public static int speedLevel = 1;
    /**
     * Entries are int[6] {x, y, type, ty, frame, t}. type picks the sprite and animation, ty is a
     * per-type value (rise speed for sparks, number for countdowns), frame indexes a rect table,
     * and t counts ticks.
     */
    Vector effects = new Vector();
    /**
     * Falling pickups: int[8] {x, y, kind, fallSpeed, b, step, 0, 0}. step indexes the arc table
     * in updateProjectiles.
     */
    Vector floaters = new Vector();
    /**
     * Selects the rules everywhere in this class: 0 and 2 shooting modes, 1 ball-carrying mode, 3
     * guard mode.
     */
    static byte gameMode = 0;
    /**
     * The single shot: {x, y, type, speed, b, active}. active (slot 5) is 1 while it flies, and
     * fireShot ignores new shots until it drops to 0.
     */
    int[] shot = new int[6];
    /**
     * {segment index, car index, side} from findHitUnit. While set, updateState passes it to
     * splitAt on each tick of modes 0 and 2.
     */
    int[] hitPoint = null;
    /**
     * Entries are int[6] {x, y, type, dir, rot, kind}. dir (0 to 4) indexes the velocity table in
     * updateMissiles, and kind picks the sprite and the hit rules.
     */
    Vector missiles = new Vector();
    /**
     * While true, addMissile consumes the front entry of player.droppingItems. updateMissiles
     * clears it around the adds that split a missile, so the two children cost nothing.
     */
    public boolean recycle = true;
    /**
     * Mode 1 runs moveUnitSegment only while this is set and pendingMove is non-null; step 4 of
     * the move sets it true.
     */
    static boolean pickupFlag = false;
    /**
     * 0 when idle, otherwise the step (1 to 4) that moveUnitSegment has just run.
     */
    static int moveStep = 0;
    // the position of the moved segment before step 1 of moveUnitSegment
    static int bX, bY;
    /**
     * {segment index, car index}, the same layout findHitSegment returns; cleared when the move
     * finishes.
     */
    static byte[] pendingMove = null;
    /**
     * Car sets started so far. It starts at 1 because loadUnitSprites creates the first set, and
     * spawnUnits caps it at maxUnits.
     */
    int spawned = 1;
    /**
     * Ticks since the last spawn. With one lane, a new car is forced when it reaches exactly 2000.
     */
    int spawnCounter = 0;
    /**
     * Number of car sets per level: setupPlayer sets 3 for mode 0 and 1 for modes 1 and 2. Mode 3
     * leaves the previous value.
     */
    public static byte maxUnits = 3;
    /**
     * Ten digit rectangles {x, y, w, h} in image 106, indexed by digit value, for drawNumber.
     */
    byte[][] buttonFrames = {new byte[]{0, 0, 9, 14}, new byte[]{9, 0, 8, 14}, new byte[]{17, 0, 9, 14}, new byte[]{26, 0, 9, 14}, new byte[]{35, 0, 9, 14}, new byte[]{44, 0, 9, 14}, new byte[]{53, 0, 9, 14}, new byte[]{62, 0, 9, 14}, new byte[]{71, 0, 9, 14}, new byte[]{80, 0, 9, 14}};
    int timeLeft = 311;
    /**
     * Toggled by the 0 key in handleKey and cleared in loadStep phase 5.
     */
    boolean paused = false;
    int hitComboCount = 0;
    /**
     * Numerator of the mode 1 progress bar; drawProgress counts 50 per live car as the full width.
     */
    public int progress = 0;
    /**
     * 20 falling stars {x, y, kind}; kind is 0 or 1 and picks one of two rects in image 89.
     */
    short[][] stars = new short[20][3];
    /**
     * One Stage per spawn point in mode 3. They are null outside mode 3, so the guard loops must
     * only run in that mode.
     */
    Stage[] guards = new Stage[3];
    /**
     * Map positions where the three guards are placed. Entry 0's y (56) is also the highest point
     * the ball reaches in updateBall.
     */
    final int[][] spawnPoints = {{53, 56}, {78, 56}, {103, 56}};
    /**
     * In mode 3, playerScore rises by one each tick, and reaching this value ends the game.
     * drawProgressBar divides by the same 2000.
     */
    public static final int MAX_TICKS = 2000;
    /**
     * Mode 3 score. updateState adds 1 per tick and missile hits add or take 10 or 50, so hits
     * push the game-over limit nearer or further away.
     */
    public static int playerScore = 0;
    /**
     * Completed mode 3 waves; checkWinLoss wins once it is 1, and drawWaveMarkers draws one icon
     * per wave.
     */
    public static int waveCount = 0;
    static int lastTick;
    static int elapsedFrames;

    public BattleCanvas() {
        this.screen = GameScreen.instance;
        // The view covers a 240 by 320 screen, the same size drawHud and initStars assume.
        this.view = new Level(240, 320);
    }

    public void tickPlayer() {
        // Forwards key release to the player; no other state changes here.
        this.player.onKeyReleased();
    }

    public void handleKey(int key) {
        // The player sees every key first; the 0 key also toggles pause afterwards.
        this.player.onKey(key);
        switch (key) {
            case GameScreen.DIGIT_0:
                this.paused = !this.paused;
                return;
            default:
                return;
        }
    }

    /**
     * Units are advanced and effects stepped as part of painting, so paint must run once per
     * frame. In mode 3 a ball launch is queued every 300 frames.
     */
    public void paint(Graphics g, boolean debug) {
        // The level is drawn first; everything after it only queues sprites with their own layer
        // numbers.
        this.view.draw(g, this.level);
        g.setColor(0);
        // Despite its name, updateUnits only renders the cars; they move in updateFrame.
        updateUnits();
        if (debug) {
            this.player.render();
        }
        drawEffects();
        // Floaters both move and are caught here, so pickups advance only as often as paint runs.
        updateProjectiles();
        drawHud(Level.viewX, Level.viewY);
        switch (gameMode) {
            case 0:
            case 1:
                drawShot();
                break;
            case 2:
                drawShot();
                // Mode 2 additionally calls drawPowerUps on each car.
                stopUnits();
                break;
            case 3:
                drawGuards();
                drawMissiles();
                // The ball moves only while Stage.loading is set; updateBall and a missile hit
                // both clear it.
                if (Stage.loading) {
                    updateBall();
                }
                Stage.counter++;
                // Stage.counter keeps counting during a flight. A launch fires when it reaches
                // 299, after which it restarts from 0, and updateBall and updateMissiles also
                // reset it to 0 when a ball ends.
                if (Stage.counter % 300 == 299) {
                    Stage.loading = true;
                    Stage.counter = 0;
                    break;
                }
                break;
        }
        // updateState ends with the same branch, so a frame that runs both methods calls
        // updatePlayerMotion or checkWinLoss twice.
        if (GameScreen.state == GameScreen.STATE_LEVEL_WON) {
            updatePlayerMotion();
        } else {
            checkWinLoss();
        }
    }

    /**
     * A car whose head reaches path.length/2 - 2 ends the game at once. Otherwise modes 0 and 2
     * win when all units have spawned and every car is down to one segment.
     */
    public void checkWinLoss() {
        for (int i = 0; i < this.cars.length; i++) {
            // pathCoords holds x,y pairs, so a 200-short path has 100 points and the game is lost
            // when a head reaches point 98.
            if (this.cars[i] != null && this.cars[i].pathCoords != null && this.cars[i].headPathPos == (this.cars[i].pathCoords.length / 2) - 2) {
                this.gameOver = true;
                GameScreen.setState(GameScreen.STATE_FLYING_BALLS);
                return;
            }
        }
        switch (gameMode) {
            case 0:
            case 2:
                // All sets must have spawned; empty lanes count as finished because null slots are
                // skipped below.
                if (this.spawned == maxUnits) {
                    for (int i2 = 0; i2 < this.cars.length; i2++) {
                        if (this.cars[i2] != null && this.cars[i2].segments.size() != 1) {
                            return;
                        }
                    }
                    GameScreen.setState(GameScreen.STATE_LEVEL_WON);
                    return;
                }
                return;
            // Mode 1 wins only when all units have spawned, no car has at least colorCount*2
            // segments and hasOvercrowdedLane holds; each car is then trimmed to one segment
            // before the win state is set.
            case 1:
                if (this.spawned == maxUnits) {
                    for (int i3 = 0; i3 < this.cars.length; i3++) {
                        if (this.cars[i3] != null && this.cars[i3].segments.size() >= this.cars[i3].colorCount * 2) {
                            return;
                        }
                        // This check runs inside the per-car loop, so it is repeated for every
                        // index, including null slots.
                        if (!hasOvercrowdedLane()) {
                            return;
                        }
                        if (this.cars[i3] != null) {
                            int count = this.cars[i3].segments.size();
                            // Erasing index 0 count-1 times leaves only the last segment; for
                            // example, 5 segments lead to 4 erasures.
                            for (int i4 = 0; i4 < count - 1; i4++) {
                                this.cars[i3].eraseSegment(0);
                            }
                        }
                    }
                    GameScreen.setState(GameScreen.STATE_LEVEL_WON);
                    return;
                }
                return;
            // Guard mode ends the game when playerScore reaches MAX_TICKS or the player's queue
            // holds 8 entries, before any win; a single completed wave is enough to win.
            case 3:
                if (playerScore >= MAX_TICKS || this.player.droppingItems.size() == 8) {
                    this.gameOver = true;
                    GameScreen.setState(GameScreen.STATE_FLYING_BALLS);
                    return;
                }
                // This test comes before the wave update below, so the win is set on the call
                // after the first wave completes.
                if (waveCount == 1) {
                    GameScreen.setState(GameScreen.STATE_LEVEL_WON);
                }
                if (allGuardsFull()) {
                    waveCount++;
                    moveGuards();
                }
                return;
            default:
                return;
        }
    }

    /**
     * Every guard needs at least 12 items whose field 6 is 2; the first guard short of that
     * returns false. Guards must be non-null, so this is for mode 3 only.
     */
    public boolean allGuardsFull() {
        for (int i = 0; i < this.guards.length; i++) {
            int s = 0;
            int count = this.guards[i].items.size();
            for (int j = 0; j < count; j++) {
                short[] data = (short[]) this.guards[i].items.elementAt(j);
                if (data[6] == 2) {
                    s++;
                }
            }
            if (s < 12) {
                return false;
            }
        }
        return true;
    }

    public void moveGuards() {
        for (int i = 0; i < this.guards.length; i++) {
            // Clears each guard's items so the next wave starts empty.
            this.guards[i].removeAll();
        }
    }

    public void drawWaveMarkers(int l, int t) {
        for (int i = 0; i < waveCount; i++) {
            // Each completed wave adds a 13 by 11 icon 15 pixels to the right; with waveCount 2
            // they sit at l and l+15.
            SpriteRenderer.addImageRegion(55, l + (i * 15), t, 0, 0, 13, 11, 20, (byte) 0, 1001);
        }
    }

    /**
     * Only the first non-null car is examined. It returns true when no colour index (0 to
     * colorCount-1) occurs more than 3 times in it, false if any does or if no car exists. For
     * example, colours 0,0,1,2,0,0 give colour 0 a count of 4, so the result is false.
     */
    public boolean hasOvercrowdedLane() {
        for (int i = 0; i < unitCount * maxUnits; i++) {
            if (this.cars[i] != null) {
                int count = this.cars[i].segments.size();
                short[] colorCounts = new short[this.cars[i].colorCount];
                for (int j = 0; j < this.cars[i].colorCount; j++) {
                    for (int k = 0; k < count; k++) {
                        short[] data = (short[]) this.cars[i].segments.elementAt(k);
                        // Segments whose colour lies outside 0 to colorCount-1 are not counted.
                        if (data[3] == j) {
                            colorCounts[j] = (short) (colorCounts[j] + 1);
                        }
                    }
                }
                for (int j2 = 0; j2 < colorCounts.length; j2++) {
                    if (colorCounts[j2] > 3) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * During the win state the player walks off the screen 10 pixels per tick for 20 ticks (mode
     * 3 waits 50 ticks), then the screen moves to STATE_PANELS_CLOSING.
     */
    public void updatePlayerMotion() {
        switch (gameMode) {
            case 0:
                GameScreen2.locked = true;
                // Mode 0 also switches the player into mode 3 before moving it up; over 20 ticks
                // it travels 200 pixels.
                this.player.changeMode((byte) 3);
                this.player.posY -= 10;
                if (++GameScreen.stepCounter >= 20) {
                    GameScreen.setState(GameScreen.STATE_PANELS_CLOSING);
                }
                return;
            case 1:
                GameScreen2.locked = true;
                this.player.posX -= 10;
                this.player.posY += 10;
                if (++GameScreen.stepCounter >= 20) {
                    GameScreen.setState(GameScreen.STATE_PANELS_CLOSING);
                }
                return;
            case 2:
                GameScreen2.locked = true;
                this.player.posX -= 10;
                this.player.posY += 10;
                if (++GameScreen.stepCounter >= 20) {
                    GameScreen.setState(GameScreen.STATE_PANELS_CLOSING);
                }
                return;
            case 3:
                // Mode 3 leaves the player in place and just waits for stepCounter to reach 50.
                if (++GameScreen.stepCounter >= 50) {
                    GameScreen.setState(GameScreen.STATE_PANELS_CLOSING);
                }
                return;
            default:
                return;
        }
    }

    public void updateFrame() {
        // Order per tick: cars that are not pending advance first, then the player, then the mode
        // rules. A car flagged pending by a shot hit stays frozen.
        updateIdleUnits();
        this.player.update();
        updateState();
    }

    public void updateState() {
        switch (gameMode) {
            case 0:
                // The view follows the player, offset 4 pixels to the right.
                this.view.scrollView(this.player.posX + 4, this.player.posY);
                if (this.hitPoint != null && this.cars[this.hitPoint[1]] != null) {
                    // A recorded hit is split with style 36 every tick while hitPoint is set and
                    // that car exists.
                    this.cars[this.hitPoint[1]].splitAt(this.shot[2], this.hitPoint[0], 36, this.hitPoint[2]);
                }
                // An active power-up's countdown is stepped with the kind the player picked up.
                if (GameScreen2.powerUpActive) {
                    updateTimer(GameScreen2.pendingKind);
                }
                updateUnitStates();
                // Lanes are merged after unit states and before spawning, so spawnUnits sees any
                // car that mergeUnitLanes has cleared.
                mergeUnitLanes();
                spawnUnits();
                break;
            case 1:
                this.view.scrollView(this.player.posX + 4, this.player.posY);
                updateUnitStates();
                spawnUnits();
                if (pickupFlag && pendingMove != null) {
                    // Runs one step of the four-step segment move per tick.
                    moveUnitSegment(pendingMove);
                }
                if (GameScreen2.powerUpActive) {
                    updateTimer(GameScreen2.pendingKind);
                    break;
                }
                break;
            case 2:
                if (this.hitPoint != null && this.cars[this.hitPoint[1]] != null) {
                    // Mode 2 splits using the current attackStyle instead of the fixed 36.
                    this.cars[this.hitPoint[1]].splitAt(this.shot[2], this.hitPoint[0], attackStyle, this.hitPoint[2]);
                }
                if (GameScreen2.powerUpActive) {
                    updateTimer(GameScreen2.pendingKind);
                }
                tickUnits();
                // Mode 2 does not scroll; instead the scenery variant follows how far the cars
                // have travelled.
                updateDifficultyStage();
                break;
            case 3:
                tickGuards();
                // The score also serves as the guard-mode clock, compared against MAX_TICKS in
                // checkWinLoss.
                playerScore++;
                break;
        }
        // Shake is applied after the mode logic, so the jitter offsets whatever view the mode set
        // this tick.
        updateShake();
        if (GameScreen.state == GameScreen.STATE_LEVEL_WON) {
            updatePlayerMotion();
        } else {
            checkWinLoss();
        }
    }

    /**
     * Picks Level.variant from how far each car's head is along its path. With a 120-point path,
     * heads past 100, 96, 90 and 80 give 4, 3, 2 and 1. Cars are checked in order and the last one
     * past any threshold sets the value; nothing here lowers it.
     */
    public void updateDifficultyStage() {
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                if (this.cars[i].headPathPos > ((this.cars[i].pathCoords.length / 2) * 5) / 6) {
                    Level.variant = 4;
                } else if (this.cars[i].headPathPos > ((this.cars[i].pathCoords.length / 2) * 4) / 5) {
                    Level.variant = 3;
                } else if (this.cars[i].headPathPos > ((this.cars[i].pathCoords.length / 2) * 3) / 4) {
                    Level.variant = 2;
                } else if (this.cars[i].headPathPos > ((this.cars[i].pathCoords.length / 2) * 2) / 3) {
                    Level.variant = 1;
                }
            }
        }
    }

    public void updateShake() {
        // Starting from 10, the ten steps move viewY by +2, +2, -2, -2, +2, +2, -2, -2, +2, +2
        // relative to its current value.
        if (shakeTimer > 0) {
            shakeTimer = (byte) (shakeTimer - 1);
            short shakenY;
            if (((shakeTimer % 4) / 2) == 0) {
                shakenY = (short) (Level.viewY + 2);
            } else {
                shakenY = (short) (Level.viewY - 2);
            }
            Level.viewY = shakenY;
        }
    }

    public boolean loadStep() {
        // Each call runs one phase and returns false, except at phase 18, which returns true;
        // phases 11 to 17 do nothing.
        switch (++phase) {
            case 1:
                // Garbage collection runs before every sprite sheet is released, so the old
                // level's images can be reclaimed.
                System.gc();
                SpriteRenderer.releaseAll();
                SpriteRenderer.releaseSheetsExcept(new int[0]);
                break;
            case 2:
                this.floaters.removeAllElements();
                break;
            case 3:
                this.effects.removeAllElements();
                this.missiles.removeAllElements();
                break;
            case 4:
                // Car and guard slots are nulled so the mode set up in phase 8 starts from empty
                // lanes.
                for (int i = 0; i < this.cars.length; i++) {
                    this.cars[i] = null;
                }
                for (int i = 0; i < this.guards.length; i++) {
                    this.guards[i] = null;
                }
                break;
            case 5:
                // Clears all per-level state, including the shared statics, before the new level
                // and player are built.
                GameScreen2.locked = false;
                this.spriteIndex = 0;
                this.spawned = 1;
                speedLevel = 1;
                this.gameOver = false;
                GameScreen2.powerUpActive = false;
                GameScreen2.pendingKind = 0;
                GameScreen2.weaponType = 0;
                multiplier = 0;
                pickupFlag = false;
                this.paused = false;
                playerScore = 0;
                waveCount = 0;
                this.progress = 0;
                break;
            case 6:
                // The level loads before setupPlayer in phase 7, which reads Level view fields in
                // modes 0 and 1.
                this.view.loadLevel(this.level, gameMode);
                break;
            case 7:
                setupPlayer();
                break;
            // Guard mode (mode 3) loads guards; every other mode loads unit sprites and creates
            // one car per lane.
            case 8:
                if (gameMode == 3) {
                    loadGuards();
                    break;
                } else {
                    loadUnitSprites();
                    break;
                }
            case 9:
                if (gameMode != 3) {
                    // Needs the player created in phase 7; guard mode skips it.
                    this.player.pickNextSkin();
                }
                break;
            case 10:
                loadTrackSprites();
                break;
            case 18:
                return true;
        }
        return false;
    }

    public void loadTrackSprites() {
        // Requests every sheet the effects use (the burst, spark and points types of drawEffects,
        // plus image 0) before play starts.
        SpriteRenderer.getImage(0);
        SpriteRenderer.getImage(19);
        SpriteRenderer.getImage(20);
        SpriteRenderer.getImage(59);
        SpriteRenderer.getImage(60);
        SpriteRenderer.getImage(91);
        SpriteRenderer.getImage(92);
        SpriteRenderer.getImage(121);
        SpriteRenderer.getImage(122);
        SpriteRenderer.getImage(86);
        SpriteRenderer.getImage(87);
        SpriteRenderer.getImage(93);
        SpriteRenderer.getImage(21);
        SpriteRenderer.getImage(61);
        SpriteRenderer.getImage(88);
        SpriteRenderer.getImage(123);
    }

    public void loadUnitSprites() {
        SpriteRenderer.getImage(90);
        SpriteRenderer.getImage(31);
        SpriteRenderer.getImage(58);
        SpriteRenderer.getImage(120);
        SpriteRenderer.getImage(85);
        // The unit sheet for the level comes from SnakePath.sprites, cycling every 3 levels.
        SpriteRenderer.getImage(SnakePath.sprites[this.level % 3]);
        // Each lane's car loads path index equal to its lane; any unitCount outside 1 to 3 creates
        // no cars.
        if (unitCount == 1) {
            this.cars[0] = new SnakePath(this);
            this.cars[0].loadLevel(0);
        }
        if (unitCount == 2) {
            this.cars[0] = new SnakePath(this);
            this.cars[0].loadLevel(0);
            this.cars[1] = new SnakePath(this);
            this.cars[1].loadLevel(1);
        }
        if (unitCount == 3) {
            this.cars[0] = new SnakePath(this);
            this.cars[0].loadLevel(0);
            this.cars[1] = new SnakePath(this);
            this.cars[1].loadLevel(1);
            this.cars[2] = new SnakePath(this);
            this.cars[2].loadLevel(2);
        }
    }

    public void updateUnits() {
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                this.cars[i].render();
            }
        }
    }

    public void updateIdleUnits() {
        for (int i = 0; i < this.cars.length; i++) {
            // pending is set by a shot hit in updateShot; those cars are skipped until something
            // clears the flag.
            if (this.cars[i] != null && !this.cars[i].pending) {
                this.cars[i].update();
            }
        }
    }

    public int randomInt(int bound) {
        // Gives 0 to bound-1 for positive bound; for example, nextInt -17 with bound 5 gives 2. A
        // bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % bound;
    }

    public void addEffect(int x, int y, int type, int ty, int fr, int t) {
        this.effects.addElement(new int[]{x, y, type, ty, fr, t});
    }

    public void drawEffects() {
        // Effects are stepped before drawing, so each draw uses the frame chosen this call; one
        // removed during the step is not drawn.
        updateEffects();
        // rects are the burst frames for the first group of types; rots are the smaller spark
        // frames, also used for type 108.
        byte[][] rects = {new byte[]{0, 0, 27, 27}, new byte[]{27, 0, 31, 33}, new byte[]{0, 28, 29, 29}, new byte[]{29, 34, 29, 29}, new byte[]{0, 58, 19, 19}};
        byte[][] rots = {new byte[]{0, 0, 13, 13}, new byte[]{13, 0, 11, 11}, new byte[]{3, 14, 4, 4}, new byte[]{8, 13, 7, 7}, new byte[]{15, 13, 9, 9}};
        for (int i = this.effects.size() - 1; i >= 0; i--) {
            int[] fx = (int[]) this.effects.elementAt(i);
            switch (fx[2]) {
                case 19:
                case 59:
                case 86:
                case 91:
                case 121:
                    // Burst frames are centred on the effect point by subtracting half the rect's
                    // width and height.
                    SpriteRenderer.addImageRegionBytes(fx[2], fx[0] - (rects[fx[4]][2] / 2), fx[1] - (rects[fx[4]][3] / 2), rects[fx[4]], 20, (byte) 0, 300);
                    break;
                case 20:
                case 60:
                case 87:
                case 92:
                case 122:
                    SpriteRenderer.addImageRegionBytes(fx[2], fx[0] - (rots[fx[4]][2] / 2), fx[1] - (rots[fx[4]][3] / 2), rots[fx[4]], 20, (byte) 0, 300);
                    break;
                case 21:
                case 61:
                case 88:
                case 93:
                case 123:
                    // Shows the points for this hit: with speedLevel 2 and multiplier 3, this
                    // draws 60, right-aligned at x.
                    drawNumber(10 * speedLevel * multiplier, fx[0], fx[1], new byte[][]{new byte[]{0, 0, 6, 7}, new byte[]{6, 0, 6, 7}, new byte[]{12, 0, 6, 7}, new byte[]{18, 0, 6, 7}, new byte[]{24, 0, 6, 7}, new byte[]{30, 0, 6, 7}, new byte[]{36, 0, 6, 7}, new byte[]{42, 0, 6, 7}, new byte[]{48, 0, 6, 7}, new byte[]{54, 0, 6, 7}}, fx[2], 0, 1000);
                    break;
                case 22:
                    // Type 22 frames are anchored with 36 at the point, not centred.
                    SpriteRenderer.addImageRegionBytes(fx[2], fx[0], fx[1], new byte[][]{new byte[]{0, 0, 6, 28}, new byte[]{6, 0, 18, 54}, new byte[]{24, 0, 24, 64}, new byte[]{48, 0, 23, 63}, new byte[]{71, 0, 30, 44}}[fx[4]], 36, (byte) 0, 300);
                    break;
                case 23:
                    SpriteRenderer.addImageRegionBytes(fx[2], fx[0], fx[1], new byte[][]{new byte[]{0, 0, 20, 19}, new byte[]{21, 0, 19, 19}, new byte[]{41, 0, 21, 20}, new byte[]{62, 0, 21, 20}}[fx[4]], 36, (byte) 0, 300);
                    break;
                case 66:
                    // fx[3] carries the number that drawCountdown shows; values below 1 draw
                    // nothing.
                    drawCountdown((byte) fx[2], fx[0], fx[1], fx[3]);
                    break;
                case 83:
                    // Centred horizontally but shifted down by half the frame height.
                    SpriteRenderer.addImageRegionBytes(fx[2], fx[0] - (new byte[][]{new byte[]{0, 0, 25, 19}, new byte[]{26, 0, 28, 25}, new byte[]{55, 0, 32, 30}, new byte[]{0, 26, 31, 30}, new byte[]{32, 30, 29, 30}, new byte[]{61, 30, 27, 27}}[fx[4]][2] / 2), fx[1] + (new byte[][]{new byte[]{0, 0, 25, 19}, new byte[]{26, 0, 28, 25}, new byte[]{55, 0, 32, 30}, new byte[]{0, 26, 31, 30}, new byte[]{32, 30, 29, 30}, new byte[]{61, 30, 27, 27}}[fx[4]][3] / 2), new byte[][]{new byte[]{0, 0, 25, 19}, new byte[]{26, 0, 28, 25}, new byte[]{55, 0, 32, 30}, new byte[]{0, 26, 31, 30}, new byte[]{32, 30, 29, 30}, new byte[]{61, 30, 27, 27}}[fx[4]], 36, (byte) 0, 300);
                    break;
                case 108:
                    SpriteRenderer.addImageRegionBytes(fx[2], fx[0] - (rots[fx[4]][2] / 2), fx[1] - (rots[fx[4]][3] / 2), rots[fx[4]], 20, (byte) 0, 300);
                    break;
            }
        }
    }

    public void updateEffects() {
        int count = this.effects.size();
        for (int i = count - 1; i >= 0; i--) {
            int[] fx = (int[]) this.effects.elementAt(i);
            switch (fx[2]) {
                case 19:
                case 59:
                case 86:
                case 91:
                case 121:
                    // The burst plays frames 4,0,1,2,3 in order, indexed by the tick count, and is
                    // removed once the count reaches 5.
                    byte[] f = {4, 0, 1, 2, 3};
                    fx[4] = f[fx[5]];
                    fx[5] = fx[5] + 1;
                    if (fx[5] >= f.length) {
                        this.effects.removeElementAt(i);
                        break;
                    } else {
                        break;
                    }
                case 20:
                case 60:
                case 87:
                case 92:
                case 122:
                    // fx[5] starts at a caller-given value (randomInt(5), so 0 to 4), which
                    // staggers the sparks. Every 5 ticks it wraps and the rise speed fx[3] grows
                    // by 4; for example, a speed of 2 becomes 6.
                    byte[] f2 = {4, 2, 3, 2, 3};
                    fx[4] = f2[fx[5]];
                    fx[1] -= fx[3];
                    // The sideways drift follows the parity of the list index, which can change
                    // when earlier entries are removed.
                    if (i % 2 == 0) {
                        fx[0] += 5;
                    }
                    if (i % 2 == 1) {
                        fx[0] -= 5;
                    }
                    fx[5] = fx[5] + 1;
                    if (fx[5] >= f2.length) {
                        fx[5] = 0;
                        fx[3] = fx[3] + 4;
                    }
                    // A spark is kept until its y goes above map row 0.
                    if (fx[1] < 0) {
                        this.effects.removeElementAt(i);
                        break;
                    } else {
                        break;
                    }
                case 21:
                case 61:
                case 88:
                case 93:
                case 123:
                    // Points rise 2 pixels per tick and go away after 11 ticks (when the counter
                    // passes 10).
                    fx[1] = fx[1] - 2;
                    fx[5] = fx[5] + 1;
                    if (fx[5] > 10) {
                        this.effects.removeElementAt(i);
                        break;
                    } else {
                        break;
                    }
                case 22:
                    byte[] f3 = {0, 1, 2, 3, 4};
                    fx[4] = f3[fx[5]];
                    fx[5] = fx[5] + 1;
                    if (fx[5] >= f3.length) {
                        this.effects.removeElementAt(i);
                        break;
                    } else {
                        break;
                    }
                case 23:
                    byte[] f4 = {0, 0, 1, 1, 2, 3};
                    fx[4] = f4[fx[5]];
                    fx[5] = fx[5] + 1;
                    if (fx[5] >= f4.length) {
                        this.effects.removeElementAt(i);
                        break;
                    } else {
                        break;
                    }
                case 66:
                    fx[1] = fx[1] - 2;
                    fx[5] = fx[5] + 1;
                    if (fx[5] > 10) {
                        this.effects.removeElementAt(i);
                        break;
                    } else {
                        break;
                    }
                case 83:
                    byte[] f5 = {0, 1, 2, 3, 4, 5};
                    fx[4] = f5[fx[5]];
                    fx[5] = fx[5] + 1;
                    if (fx[5] >= f5.length) {
                        this.effects.removeElementAt(i);
                        break;
                    } else {
                        break;
                    }
                case 108:
                    byte[] f6 = {2, 3, 4, 0, 1};
                    fx[4] = f6[fx[5]];
                    fx[5] = fx[5] + 1;
                    if (fx[5] >= f6.length) {
                        // Type 108 loops through its five frames and is never removed here.
                        fx[5] = 0;
                        break;
                    } else {
                        break;
                    }
            }
        }
    }

    public void addProjectile(int x, int y, int type, int a, int b, int c) {
        if (type == -1) {
            // -1 means nothing dropped; no floater is created.
            return;
        }
        // Slot 5 (c) is the starting step into the arc table, and slot 3 (a) is the fall speed
        // used once the arc ends.
        this.floaters.addElement(new int[]{x, y, type, a, b, c, 0, 0});
    }

    public void updateProjectiles() {
        for (int i = this.floaters.size() - 1; i >= 0; i--) {
            int[] f = (int[]) this.floaters.elementAt(i);
            int[][] m = {new int[]{7, 6, 5, 4, 4, 4}, new int[]{-8, -7, -7, -3, -2, -1}};
            // The step is incremented before use. With c = 0, the arc uses entries 1 to 5, moving
            // the floater 23 right and 20 up in total before it starts falling by f[3] per call.
            f[5] = f[5] + 1;
            if (f[5] > m[0].length - 1) {
                f[1] = f[1] + f[3];
            } else {
                f[0] = f[0] + m[0][f[5]];
                f[1] = f[1] + m[1][f[5]];
            }
            // Uses a 17 by 17 box above f[1] against the player's 20-wide box, whose height is
            // offsetY.
            if (SpriteRenderer.overlaps(f[0], f[1] - 17, 17, 17, this.player.posX, this.player.posY - this.player.offsetY, 20, this.player.offsetY)) {
                this.player.addEffect(f[0], f[1] - 17, 105, 0, 0, 0);
                // Kinds 2 and 3 become the player's weapon; any other kind starts a timed power-up
                // of that kind.
                if (f[2] != 3 && f[2] != 2) {
                    GameScreen2.powerUpActive = true;
                    GameScreen2.pendingKind = (byte) f[2];
                } else {
                    GameScreen2.weaponType = (byte) f[2];
                }
                this.floaters.removeElementAt(i);
            } else if (f[1] > 320) {
                // Only a floater not caught this frame can fall off the bottom.
                this.floaters.removeElementAt(i);
            }
            // The 4-column sheet 113 holds kind k at column k % 4 and row k / 4; for example, kind
            // 5 is at (17, 17). A floater removed above is still drawn this call.
            SpriteRenderer.addImageRegion(113, f[0], f[1], f[2] % 4 * 17, f[2] / 4 * 17, 17, 17, 20, (byte) 0, 998);
        }
    }

    /**
     * The player is placed relative to the view in modes 0 and 1; modes 2 and 3 use fixed map
     * points offset by (32, 56), the same offset loadLevel applies in those states. Levels 8 to 14
     * reuse the spots of levels 1 to 7.
     */
    public void setupPlayer() {
        int playerInitX = 0;
        int playerInitY = 0;
        int playerInitState = -1;
        this.player = new GameScreen2(this);
        switch (gameMode) {
            case 0:
                playerInitX = (Level.screenWidth / 2) + Level.viewX;
                playerInitY = (Level.screenHeight + Level.viewY) - 40;
                playerInitState = 0;
                maxUnits = 3;
                break;
            case 1:
                playerInitX = (Level.screenWidth / 2) + Level.viewX;
                playerInitY = (Level.screenHeight / 2) + Level.viewY;
                playerInitState = 1;
                maxUnits = 1;
                break;
            case 2:
                playerInitState = 2;
                maxUnits = 1;
                switch (this.level) {
                    case 1:
                    case 8:
                        playerInitX = 65;
                        playerInitY = 95;
                        break;
                    case 2:
                    case 9:
                        playerInitX = 65;
                        playerInitY = 93;
                        break;
                    case 3:
                    case 10:
                        playerInitX = 52;
                        playerInitY = 108;
                        break;
                    case 4:
                    case 11:
                        playerInitX = 68;
                        playerInitY = 98;
                        break;
                    case 5:
                    case 12:
                        playerInitX = 30;
                        playerInitY = 93;
                        break;
                    case 6:
                    case 13:
                        playerInitX = 68;
                        playerInitY = 104;
                        break;
                    case 7:
                    case 14:
                        playerInitX = 70;
                        playerInitY = 97;
                        break;
                    default:
                        break;
                }
                playerInitX += 32;
                playerInitY += 56;
                break;
            case 3:
                playerInitX = 73;
                playerInitY = 174;
                playerInitX += 32;
                playerInitY += 56;
                playerInitState = 3;
                break;
            default:
                break;
        }
        // Passed to the player's loadLevel as {x, y, state, 3, 0, 2}; modes outside 0 to 3 leave
        // state at -1.
        short[] playerInitData = {(short) playerInitX, (short) playerInitY, (short) playerInitState, 3, 0, 2};
        this.player.loadLevel(playerInitData);
    }

    public void fireShot(int x, int y, int type, int a, int b, int c, int fireType) {
        if (type == -1) {
            return;
        }
        // Only one shot can fly at a time; a new request is dropped while the current one is
        // active.
        if (this.shot[5] == 1) {
            return;
        }
        // fireType 0 fires the held ball with its own sprite type; the given c becomes the active
        // flag.
        if (fireType == 0) {
            this.shot[0] = x;
            this.shot[1] = y;
            this.shot[2] = type;
            this.shot[3] = a;
            this.shot[4] = b;
            this.shot[5] = c;
            this.player.addEffect(x, y, 105, 0, 0, 0);
            // -1 empties the player's held ball slot.
            GameScreen2.currentSkin = -1;
            return;
        }
        this.shot[0] = x;
        this.shot[1] = y;
        // fireType 2 fires type 1, which spreads a group on contact; any other non-zero fireType
        // fires type 47, which removes segments and keeps flying. Both use up the weapon.
        this.shot[2] = fireType == 2 ? 1 : 47;
        this.shot[3] = a;
        this.shot[4] = b;
        this.shot[5] = c;
        this.player.addEffect(x, y, 105, 0, 0, 0);
        GameScreen2.currentSkin = -1;
        GameScreen2.weaponType = 0;
    }

    public void drawShot() {
        // Four update steps per paint, so the shot covers 4 times shot[3] per frame and gets four
        // hit tests.
        updateShot();
        updateShot();
        updateShot();
        updateShot();
        if (this.shot[5] == 1) {
            switch (this.shot[2]) {
                case 1:
                    // The spreading shot animates through six frames using spriteIndex % 6.
                    SpriteRenderer.addImageRegionShorts(1, this.shot[0], this.shot[1], GameScreen2.smallRects[this.spriteIndex % 6], 36, (byte) 0, 500);
                    break;
                case 47:
                    SpriteRenderer.addImageRegionShorts(47, this.shot[0], this.shot[1], GameScreen2.tileRects[3], 36, (byte) 0, 500);
                    break;
                default:
                    SpriteRenderer.addImageRegion(this.shot[2], this.shot[0], this.shot[1], 0, 0, 14, 14, 36, (byte) 0, 500);
                    break;
            }
        }
    }

    public void updateShot() {
        // Runs first so that a shot hitting a scenery target is deactivated before it can hit a
        // car.
        checkTargetHits(this.shot[0], this.shot[1]);
        switch (this.shot[2]) {
            case 1: {
                int[] chit = findHitUnit(this.shot);
                if (chit != null) {
                    this.shot[5] = 0;
                    // The spreading shot stops on its first hit and spreads that car's group from
                    // the hit index.
                    this.cars[chit[1]].spreadGroup(chit[0], 4);
                }
                this.shot[1] -= this.shot[3];
                if (this.shot[1] < 0) {
                    this.shot[5] = 0;
                }
                break;
            }
            case 47: {
                int[] hit = findHitUnit(this.shot);
                if (hit != null) {
                    // The piercing shot removes each segment it touches and stays active until it
                    // leaves the top.
                    this.cars[hit[1]].removeSegmentAt(hit[0], 4);
                }
                this.shot[1] -= this.shot[3];
                if (this.shot[1] < 0) {
                    this.shot[5] = 0;
                }
                break;
            }
            default: {
                int[] hit = findHitUnit(this.shot);
                // A hit freezes that car and records where it was hit; updateState then splits it
                // through splitAt.
                if (hit != null || (hit != null && this.cars[hit[1]].pending)) {
                    this.cars[hit[1]].pending = true;
                    this.shot[5] = 0;
                    if (hit != null) {
                        this.hitPoint = hit;
                    }
                }
                // In mode 0 the shot flies straight up by shot[3]; in mode 2 it follows the
                // player's direction using orbitTable.
                if (gameMode == 0) {
                    this.shot[1] -= this.shot[3];
                }
                if (gameMode == 2) {
                    this.shot[0] += GameScreen2.orbitTable[0][this.player.frame];
                    this.shot[1] += GameScreen2.orbitTable[1][this.player.frame];
                }
                // still on the map: keep flying
                if (this.shot[1] >= -30 && this.shot[0] >= -30 && this.shot[1] <= Level.mapHeight + 30 && this.shot[0] <= Level.mapWidth + 30) {
                    break;
                }
                // A shot already stopped by a hit keeps its inactive state and position.
                if (this.shot[5] == 0) {
                    return;
                }
                this.shot[5] = 0;
                break;
            }
        }
    }

    public void addMissile(int x, int y, int type, int to, int rot, int only) {
        this.missiles.addElement(new int[]{x, y, type, to, rot, only});
        if (this.recycle) {
            // Each missile launched normally consumes the front entry of the player's drop queue.
            this.player.droppingItems.removeElementAt(0);
        }
    }

    public void drawMissiles() {
        updateMissiles();
        for (int i = this.missiles.size() - 1; i >= 0; i--) {
            int[] b = (int[]) this.missiles.elementAt(i);
            // Kinds 5 to 7 never reach drawing, because updateMissiles replaces them with two
            // children before this loop.
            switch (b[5]) {
                case 0:
                    SpriteRenderer.addImageRegion(2, b[0], b[1], 0, 0, 12, 12, 20, (byte) 0, 12);
                    break;
                case 1:
                    SpriteRenderer.addImageRegion(2, b[0], b[1], 12, 0, 12, 12, 20, (byte) 0, 12);
                    break;
                case 2:
                    SpriteRenderer.addImageRegion(2, b[0], b[1], 24, 0, 12, 12, 20, (byte) 0, 12);
                    break;
                case 3:
                    SpriteRenderer.addImageRegion(2, b[0], b[1], 0, 24, 12, 12, 20, (byte) 0, 12);
                    break;
            }
        }
    }

    public void updateMissiles() {
        checkMissileHits();
        // Velocity by dir 0 to 4: dx is -3,-2,0,2,3 and dy about -9, so every missile moves upward
        // and fans out by dir.
        int[][] m = {new int[]{-3, -2, 0, 2, 3}, new int[]{-9, -9, -10, -9, -9}};
        // A missile removed at index i is done with: the loop goes on to the next index.
        missiles:
        for (int i = this.missiles.size() - 1; i >= 0; i--) {
            int[] b = (int[]) this.missiles.elementAt(i);
            switch (b[5]) {
                case 0:
                    b[0] = b[0] + m[0][b[3]];
                    b[1] = b[1] + m[1][b[3]];
                    // A missile aimed at its matching guard index sets that guard to state 3 and
                    // costs 10; otherwise the first live guard it overlaps takes nextState and awards 10.
                    // Guards in state 3 or 4 are ignored.
                    {
                        // a missile aimed at its own guard
                        if (b[3] == 1 && this.guards[0].state != Stage.STATE_FADING && this.guards[0].state != Stage.STATE_FLASHING
                                && SpriteRenderer.overlaps(b[0], b[1], 12, 12, this.guards[0].cursorX, this.guards[0].cursorY - 13, 20, 13)) {
                            this.guards[0].setState(Stage.STATE_FLASHING);
                            this.missiles.removeElementAt(i);
                            addEffect(b[0], b[1], 91, 0, 0, 0);
                            playerScore -= 10;
                            continue missiles;
                        }
                        for (int j = 0; j < this.guards.length; j++) {
                            if (this.guards[j].state != Stage.STATE_FADING && this.guards[j].state != Stage.STATE_FLASHING
                                    && SpriteRenderer.overlaps(b[0], b[1], 12, 12, this.guards[j].cursorX, this.guards[j].cursorY - 13, 20, 13)) {
                                this.guards[j].nextState();
                                this.missiles.removeElementAt(i);
                                addEffect(b[0], b[1], 23, 0, 0, 0);
                                playerScore += 10;
                                continue missiles;
                            }
                        }
                    }
                    if (b[1] < 0) {
                        this.missiles.removeElementAt(i);
                        continue missiles;
                    }
                    break;
                case 1:
                    b[0] = b[0] + m[0][b[3]];
                    b[1] = b[1] + m[1][b[3]];
                    {
                        if (b[3] == 2 && this.guards[1].state != Stage.STATE_FADING && this.guards[1].state != Stage.STATE_FLASHING
                                && SpriteRenderer.overlaps(b[0], b[1], 12, 12, this.guards[1].cursorX, this.guards[1].cursorY - 13, 20, 13)) {
                            this.guards[1].setState(Stage.STATE_FLASHING);
                            this.missiles.removeElementAt(i);
                            addEffect(b[0], b[1], 19, 0, 0, 0);
                            playerScore -= 10;
                            continue missiles;
                        }
                        for (int j2 = 0; j2 < this.guards.length; j2++) {
                            if (this.guards[j2].state != Stage.STATE_FADING && this.guards[j2].state != Stage.STATE_FLASHING
                                    && SpriteRenderer.overlaps(b[0], b[1], 12, 12, this.guards[j2].cursorX, this.guards[j2].cursorY - 13, 20, 13)) {
                                this.guards[j2].nextState();
                                this.missiles.removeElementAt(i);
                                addEffect(b[0], b[1], 23, 0, 0, 0);
                                playerScore += 10;
                                continue missiles;
                            }
                        }
                    }
                    if (b[1] < 0) {
                        this.missiles.removeElementAt(i);
                        continue missiles;
                    }
                    break;
                case 2:
                    b[0] = b[0] + m[0][b[3]];
                    b[1] = b[1] + m[1][b[3]];
                    {
                        if (b[3] == 3 && this.guards[2].state != Stage.STATE_FADING && this.guards[2].state != Stage.STATE_FLASHING
                                && SpriteRenderer.overlaps(b[0], b[1], 12, 12, this.guards[2].cursorX, this.guards[2].cursorY - 13, 20, 13)) {
                            this.guards[2].setState(Stage.STATE_FLASHING);
                            this.missiles.removeElementAt(i);
                            addEffect(b[0], b[1], 59, 0, 0, 0);
                            playerScore -= 10;
                            continue missiles;
                        }
                        for (int j3 = 0; j3 < this.guards.length; j3++) {
                            if (this.guards[j3].state != Stage.STATE_FADING && this.guards[j3].state != Stage.STATE_FLASHING
                                    && SpriteRenderer.overlaps(b[0], b[1], 12, 12, this.guards[j3].cursorX, this.guards[j3].cursorY - 13, 20, 13)) {
                                this.guards[j3].nextState();
                                this.missiles.removeElementAt(i);
                                addEffect(b[0], b[1], 23, 0, 0, 0);
                                playerScore += 10;
                                continue missiles;
                            }
                        }
                    }
                    if (b[1] < 0) {
                        this.missiles.removeElementAt(i);
                        continue missiles;
                    }
                    break;
                case 3:
                    b[0] = b[0] + m[0][b[3]];
                    b[1] = b[1] + m[1][b[3]];
                    // Kind 3 penalises on any guard it touches: the guard flashes, spark effects
                    // burst and the score drops by 10.
                    for (int j4 = 0; j4 < this.guards.length; j4++) {
                        if (this.guards[j4].state != Stage.STATE_FADING && this.guards[j4].state != Stage.STATE_FLASHING
                                && SpriteRenderer.overlaps(b[0], b[1], 12, 12, this.guards[j4].cursorX, this.guards[j4].cursorY - 13, 20, 13)) {
                            this.guards[j4].setState(Stage.STATE_FLASHING);
                            this.missiles.removeElementAt(i);
                            addEffect(b[0], b[1], 92, 0, 0, 0);
                            addEffect(b[0], b[1], 20, 1 + randomInt(3), 0, randomInt(5));
                            addEffect(b[0], b[1], 60, 1 + randomInt(3), 0, randomInt(5));
                            playerScore -= 10;
                            continue missiles;
                        }
                    }
                    if (b[1] < 0) {
                        this.missiles.removeElementAt(i);
                        continue missiles;
                    }
                    break;
                case 5:
                    // Children are added at the end of the Vector. The loop walks down from the
                    // old last index, so they first move next call.
                    this.recycle = false;
                    // Kind 5 splits into kind 0 on dir 1 and kind 1 on dir 2; kind 6 below gives
                    // kinds 0 and 2; kind 7 gives kinds 1 and 2.
                    addMissile(b[0], b[1], 10, 1, 0, 0);
                    addMissile(b[0], b[1], 10, 2, 0, 1);
                    this.missiles.removeElementAt(i);
                    this.recycle = true;
                    continue missiles;
                case 6:
                    this.recycle = false;
                    addMissile(b[0], b[1], 10, 1, 0, 0);
                    addMissile(b[0], b[1], 10, 3, 0, 2);
                    this.missiles.removeElementAt(i);
                    this.recycle = true;
                    continue missiles;
                case 7:
                    this.recycle = false;
                    addMissile(b[0], b[1], 10, 2, 0, 1);
                    addMissile(b[0], b[1], 10, 3, 0, 2);
                    this.missiles.removeElementAt(i);
                    this.recycle = true;
                    continue missiles;
            }
            // Reached by missiles still flying after their kind's checks. Stage.tileSize and
            // Stage.screenLimit hold the ball's x and y, set in updateBall.
            if (SpriteRenderer.overlaps(b[0], b[1], 12, 12, Stage.tileSize, Stage.screenLimit, 14, 14)) {
                // The outcome of hitting the ball depends on the parity of Stage.counter: even
                // costs 50 points, odd makes every guard flash.
                if (Stage.counter % 2 == 0) {
                    playerScore -= 50;
                } else if (Stage.counter % 2 == 1) {
                    for (int j5 = 0; j5 < this.guards.length; j5++) {
                        this.guards[j5].setState(Stage.STATE_FLASHING);
                    }
                }
                // Ends the ball's flight with the same reset that updateBall uses when the ball
                // leaves the screen.
                Stage.loading = false;
                Stage.tileSize = -20;
                Stage.screenLimit = 105;
                Stage.counter = 0;
                addEffect(b[0], b[1], 23, 0, 0, 0);
                this.missiles.removeElementAt(i);
            }
        }
    }

    /**
     * Stops at the first missile that touches a guard item whose field 4 is not 3; both are
     * removed, so at most one such collision is handled per call.
     */
    public void checkMissileHits() {
        for (int i = this.missiles.size() - 1; i >= 0; i--) {
            int[] b = (int[]) this.missiles.elementAt(i);
            for (int j = 0; j < this.guards.length; j++) {
                if (this.guards[j] != null) {
                    for (int k = this.guards[j].items.size() - 1; k >= 0; k--) {
                        short[] car = (short[]) this.guards[j].items.elementAt(k);
                        if (car[4] != 3 && SpriteRenderer.overlaps(b[0], b[1], 12, 12, car[0], car[1], 12, 12)) {
                            addEffect(b[0], b[1], 23, 0, 0, 0);
                            this.guards[j].items.removeElementAt(k);
                            this.missiles.removeElementAt(i);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns {segment index, car index, side} for the first car the shot touches, or null.
     * Activity is read from this.shot, not from s. The tail segment is never tested, and segments
     * inside a blocked range (margin 15) are skipped.
     */
    public int[] findHitUnit(int[] s) {
        if (this.shot[5] == 0) {
            return null;
        }
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                int count = this.cars[i].segments.size();
                int jn = 0;
                int k = -1;
                int l = -1;
                for (int j = 0; j < count - 1; j++) {
                    short[] car = (short[]) this.cars[i].segments.elementAt(j);
                    // The 14 by 14 box above the shot point is tested against a 14 by 14 box
                    // centred on the segment.
                    if (!isBlocked(car[6], i, 15) && SpriteRenderer.overlaps(s[0], s[1] - 14, 14, 14, car[0] - 7, car[1] - 7, 14, 14)) {
                        jn++;
                        if (jn == 1) {
                            k = j;
                        }
                        if (jn == 2) {
                            l = j;
                        }
                    }
                }
                if (jn != 0) {
                    if (jn == 1) {
                        short[] carA = (short[]) this.cars[i].segments.elementAt(k);
                        short[] carB = (short[]) this.cars[i].segments.elementAt(k + 1);
                        // An exact row or column match with the touched segment decides side 0 at
                        // once.
                        if (s[0] == carA[0] || s[1] == carA[1]) {
                            return new int[]{k, i, 0};
                        }
                        // For the first or the last-before-tail segment, side comes from whether
                        // the shot lies between it and the next segment.
                        if (k == 0) {
                            return isAligned(s[0], s[1], carA[0], carA[1], carB[0], carB[1]) ? new int[]{0, i, 0} : new int[]{0, i, 1};
                        }
                        if (k == count - 2) {
                            return isAligned(s[0], s[1], carA[0], carA[1], carB[0], carB[1]) ? new int[]{count - 2, i, 0} : new int[]{count - 2, i, 1};
                        }
                        // In the middle, side depends on flag [12] of the previous segment, then
                        // of this one. If neither is set, this car yields nothing and the search
                        // moves on.
                        short[] car2 = (short[]) this.cars[i].segments.elementAt(k - 1);
                        if (car2[12] != 0) {
                            return isAligned(s[0], s[1], car2[0], car2[1], carA[0], carA[1]) ? new int[]{k, i, 1} : new int[]{k, i, 0};
                        }
                        if (carA[12] != 0) {
                            return isAligned(s[0], s[1], carA[0], carA[1], carB[0], carB[1]) ? new int[]{k, i, 0} : new int[]{k, i, 1};
                        }
                    }
                    // Two or more touched segments return the first one with side 0.
                    if (jn >= 2) {
                        return new int[]{k, i, 0};
                    }
                }
            }
        }
        return null;
    }

    public boolean isAligned(int x, int y, int x1, int y1, int x2, int y2) {
        // True when x lies between x1 and x2 inclusive, or y between y1 and y2. For example, x 5
        // between 0 and 10 gives 5+5 = 10; x 12 gives 14, which is not 10.
        if (Math.abs(x1 - x) + Math.abs(x2 - x) == Math.abs(x1 - x2) || Math.abs(y1 - y) + Math.abs(y2 - y) == Math.abs(y1 - y2)) {
            return true;
        }
        return false;
    }

    /**
     * Tests a 10 by 7 box above the point against a 2-wide strip through each segment centre,
     * excluding the tail and blocked segments. It marks both points with a cursor and returns
     * {segment, car} as bytes, or null.
     */
    public byte[] findHitSegment(int x, int y) {
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                int count = this.cars[i].segments.size();
                for (int j = 0; j < count - 1; j++) {
                    short[] car = (short[]) this.cars[i].segments.elementAt(j);
                    if (!isBlocked(car[6], i, 15) && SpriteRenderer.overlaps(x, y - 7, 10, 7, car[0] - 1, car[1] - 7, 2, 14)) {
                        drawCursor(x, y);
                        drawCursor(car[0] - 7, car[1] + 7);
                        return new byte[]{(byte) j, (byte) i};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs one step per call, driven by the static moveStep counter: 1 moves the segment halfway
     * toward the player's drawY, 2 swaps its colour with the held kind, 3 restores the position and fixes
     * neighbour flags, 4 finishes and clears pendingMove. Calls for the tail segment do nothing.
     */
    public void moveUnitSegment(byte[] info) {
        if (this.cars[info[1]] == null) {
            return;
        }
        int carsize = this.cars[info[1]].segments.size();
        // A tail request does not advance moveStep, so the move never starts for it.
        if (info[0] == carsize - 1) {
            return;
        }
        moveStep++;
        multiplier = 0;
        short[] seg = (short[]) this.cars[info[1]].segments.elementAt(info[0]);
        if (moveStep == 1) {
            bX = seg[0];
            bY = seg[1];
            // Halving both ways meets in the middle; example: drawY 200, seg y 100 gives hh
            // 100, drawY becomes 150 and y becomes 150.
            int hh = this.player.drawY - seg[1];
            this.player.drawY -= hh / 2;
            seg[1] = (short) (seg[1] + (hh / 2));
        }
        if (moveStep == 2) {
            short temp = seg[3];
            // Swaps colours. For example, a held key 58 gives colour 3 to the segment, and a
            // segment colour of 0 leaves the player holding key 90.
            seg[3] = (short) keyToIndex(GameScreen2.currentSkin);
            GameScreen2.currentSkin = indexToKey(temp);
        }
        if (moveStep == 3) {
            // bX and bY were saved in step 1 before the move, so this puts the segment back.
            seg[0] = (short) bX;
            seg[1] = (short) bY;
            int carsize2 = this.cars[info[1]].segments.size();
            // For a segment with field 8 equal to 13, a gap of more than 13 path units to a
            // neighbour updates the already-set flag: 3 if the colours match, 1 if not.
            if (seg[8] == 13 && info[0] != 0 && info[0] != carsize2 - 1) {
                short[] segA = (short[]) this.cars[info[1]].segments.elementAt(info[0] + 1);
                short[] segB = (short[]) this.cars[info[1]].segments.elementAt(info[0] - 1);
                if (Math.abs(seg[6] - segA[6]) > 13 && seg[12] != 0) {
                    if (seg[3] == segA[3]) {
                        seg[12] = 3;
                    } else {
                        seg[12] = 1;
                    }
                }
                if (Math.abs(seg[6] - segB[6]) > 13 && segB[12] != 0) {
                    if (seg[3] == segB[3]) {
                        segB[12] = 3;
                    } else {
                        segB[12] = 1;
                    }
                }
            }
            if (seg[8] == 13 && info[0] == 0) {
                short[] segA2 = (short[]) this.cars[info[1]].segments.elementAt(info[0] + 1);
                if (Math.abs(seg[6] - segA2[6]) > 13 && seg[12] != 0) {
                    if (seg[3] == segA2[3]) {
                        seg[12] = 3;
                    } else {
                        seg[12] = 1;
                    }
                }
            }
        }
        if (moveStep == 4) {
            pickupFlag = true;
            moveStep = 0;
            pendingMove = null;
            // The group that now contains the swapped colour is exploded over the range
            // findSameGroupRange returns.
            this.cars[info[1]].explodeGroup(this.cars[info[1]].findSameGroupRange(info[0]));
        }
    }

    public void drawCursor(int x, int y) {
        byte[][] c = {new byte[]{0, 0, 18, 18}, new byte[]{18, 0, 18, 18}, new byte[]{36, 0, 18, 18}};
        // Cycles three 18 by 18 frames by spriteIndex % 3, drawn 2 left and 2 down from the point.
        SpriteRenderer.addImageRegionBytes(102, x - 2, y + 2, c[this.spriteIndex % 3], 36, (byte) 0, 400);
    }

    /**
     * Does nothing once the screen is in STATE_FLYING_BALLS. For unitCount 1 a new car enters lane 0 either
     * every 2000 ticks or as soon as every live car is down to one segment; for 2 and 3 a full set
     * is created only when all slots are empty. spawned is capped at maxUnits.
     */
    public void spawnUnits() {
        if (GameScreen.state == GameScreen.STATE_FLYING_BALLS) {
            return;
        }
        // Counts on every call, even when no spawn follows.
        this.spawnCounter++;
        switch (unitCount) {
            case 1:
                removeFinishedUnits();
                if (this.spawned >= maxUnits) {
                    // Keeps spawned from exceeding maxUnits.
                    this.spawned = maxUnits;
                    return;
                }
                // The timed spawn fires only on exactly 2000; spawnCounter is reset on each spawn.
                if (this.spawnCounter == 2000) {
                    this.cars[this.spawned] = new SnakePath(this);
                    this.cars[this.spawned].loadLevel(0);
                    this.spawned++;
                    this.spawnCounter = 0;
                }
                // Any live car with more than one segment blocks the immediate spawn below; null
                // slots and one-segment cars do not.
                for (int i = 0; i < this.cars.length; i++) {
                    if (this.cars[i] != null && this.cars[i].segments.size() != 1) {
                        return;
                    }
                }
                // The new car goes into slot spawned, which is below maxUnits here and so within
                // the three slots.
                this.cars[this.spawned] = new SnakePath(this);
                this.cars[this.spawned].loadLevel(0);
                this.spawned++;
                this.spawnCounter = 0;
                return;
            case 2:
                removeFinishedUnits();
                if (this.spawned >= maxUnits) {
                    this.spawned = maxUnits;
                    return;
                }
                for (int i2 = 0; i2 < this.cars.length; i2++) {
                    if (this.cars[i2] != null) {
                        return;
                    }
                }
                this.cars[0] = new SnakePath(this);
                this.cars[0].loadLevel(0);
                this.cars[1] = new SnakePath(this);
                this.cars[1].loadLevel(1);
                // With several lanes, spawned counts whole sets, so both cars together add one.
                this.spawned++;
                this.spawnCounter = 0;
                return;
            case 3:
                removeFinishedUnits();
                if (this.spawned >= maxUnits) {
                    this.spawned = maxUnits;
                    return;
                }
                for (int i3 = 0; i3 < this.cars.length; i3++) {
                    if (this.cars[i3] != null) {
                        return;
                    }
                }
                this.cars[0] = new SnakePath(this);
                this.cars[0].loadLevel(0);
                this.cars[1] = new SnakePath(this);
                this.cars[1].loadLevel(1);
                this.cars[2] = new SnakePath(this);
                this.cars[2].loadLevel(2);
                this.spawned++;
                this.spawnCounter = 0;
                return;
            default:
                return;
        }
    }

    /**
     * A car with a single segment left is finished; in mode 0 it leaves an effect of type 83 at
     * that segment before the slot is cleared.
     */
    public void removeFinishedUnits() {
        int i = 0;
        while (i < this.cars.length) {
            if (this.cars[i] != null && this.cars[i].segments.size() == 1) {
                if (gameMode == 0) {
                    short[] data = (short[]) this.cars[i].segments.elementAt(0);
                    addEffect(data[0], data[1], 83, 0, 5, 0);
                }
                this.cars[i] = null;
            }
            i++;
        }
    }

    /**
     * True only when every slot is null.
     */
    public boolean allUnitsGone() {
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                return false;
            }
        }
        return true;
    }

    public void drawHud(int x, int y) {
        // The bonus is right-aligned 15 pixels from the view's right edge.
        drawNumber(this.bonus, (x + 240) - 15, y + 25, this.buttonFrames, 106, 0, 1000);
        if (gameMode == 3) {
            drawProgressBar(Level.viewX, Level.viewY, playerScore);
            drawWaveMarkers(20, 15);
        }
        if (gameMode == 1) {
            drawProgress();
        }
        if (gameMode == 0) {
            // Remaining lives are the unspawned sets times the lanes; for example, maxUnits 3,
            // spawned 1 and unitCount 2 show 4.
            drawLives(x + 9, y + 25, (maxUnits - this.spawned) * unitCount);
            this.player.drawHud(x, y);
            SpriteRenderer.addImage(118, (x + 120) - 75, (y + 320) - 15, 20, (byte) 0, 1000);
            // The same image 118 is drawn twice, the second copy with transform 1, forming a pair
            // around the screen centre.
            SpriteRenderer.addImage(118, x + 120, (y + 320) - 15, 20, (byte) 1, 1000);
            SpriteRenderer.addImage(119, (x + 120) - 45, ((y + 320) - 32) - 3, 20, (byte) 0, 900);
            this.player.drawPickups(x + 32, y + 86);
        }
    }

    public void drawLives(int x, int y, int lives) {
        SpriteRenderer.addImage(46, x, y, 36, (byte) 0, 999);
        // The count is drawn right-aligned 34 pixels right of the icon.
        drawNumber(lives, x + 34, y, this.buttonFrames, 106, 0, 1000);
    }

    public void drawProgressBar(int x, int y, int v) {
        byte[][] c = {new byte[]{0, 0, 76, 12}, new byte[]{6, 12, 64, 6}};
        SpriteRenderer.addImageRegionBytes(84, x + 79, y + 11, c[0], 20, (byte) 0, 998);
        // The fill shrinks as v grows: width 64 - 64*v/2000, so 500 gives 48 and 2000 gives 0.
        SpriteRenderer.addImageRegion(84, x + 85, y + 14, c[1][0], c[1][1], c[1][2] - ((c[1][2] * v) / 2000), c[1][3], 20, (byte) 0, 998);
    }

    public void drawProgress() {
        byte[][] c = {new byte[]{0, 0, 76, 12}, new byte[]{6, 12, 64, 6}};
        int max = 0;
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                max += 50;
            }
        }
        // With no live car the full 64-pixel fill is drawn; otherwise the width is
        // 64*progress/max, so progress 25 with one car gives 32.
        if (max == 0) {
            SpriteRenderer.addImageRegionBytes(84, Level.viewX + 85, Level.viewY + 14, c[1], 20, (byte) 0, 999);
        } else {
            SpriteRenderer.addImageRegion(84, Level.viewX + 85, Level.viewY + 14, c[1][0], c[1][1], (c[1][2] * this.progress) / max, c[1][3], 20, (byte) 0, 999);
        }
        SpriteRenderer.addImageRegionBytes(84, Level.viewX + 79, Level.viewY + 11, c[0], 20, (byte) 0, 998);
    }

    public static void drawNumber(int value, int x, int y, byte[][] arr, int img, int offset, int layer) {
        // Draws the units digit at x, then recurses for the higher digits further left by this
        // digit's width plus offset, so the number is right-aligned. For example, 305 draws 5,
        // then 0, then 3. A value of 0 draws one 0; the value must not be negative, or the digit
        // index goes negative.
        drawSprite(img, x, y, arr[value % 10], layer);
        if (value / 10 > 0) {
            drawNumber(value / 10, (x - arr[value % 10][2]) - offset, y, arr, img, offset, layer);
        }
    }

    public static void drawSprite(int type, int x, int y, byte[] r, int z) {
        // Anchor 36 is passed for every digit.
        SpriteRenderer.addImageRegionBytes(type, x, y, r, 36, (byte) 0, z);
    }

    public int keyToIndex(int key) {
        // Maps a ball sprite key to its colour index 0 to 4; unknown keys give -1. indexToKey is
        // the exact inverse.
        switch (key) {
            case 31:
                return 2;
            case 58:
                return 3;
            case 85:
                return 4;
            case 90:
                return 0;
            case 120:
                return 1;
            default:
                return -1;
        }
    }

    public byte indexToKey(int key) {
        switch (key) {
            case 0:
                return 90;
            case 1:
                return 120;
            case 2:
                return 31;
            case 3:
                return 58;
            case 4:
                return 85;
            default:
                return -1;
        }
    }

    /**
     * Colour index to that colour's burst effect type (drawn with rects in drawEffects).
     */
    public byte indexToBulletA(int key) {
        switch (key) {
            case 0:
                return 91;
            case 1:
                return 121;
            case 2:
                return 19;
            case 3:
                return 59;
            case 4:
                return 86;
            default:
                return -1;
        }
    }

    /**
     * Colour index to that colour's rising points effect type.
     */
    public byte indexToBulletB(int key) {
        switch (key) {
            case 0:
                return 93;
            case 1:
                return 123;
            case 2:
                return 21;
            case 3:
                return 61;
            case 4:
                return 88;
            default:
                return -1;
        }
    }

    /**
     * Colour index to that colour's rising spark effect type.
     */
    public byte indexToBulletC(int key) {
        switch (key) {
            case 0:
                return 92;
            case 1:
                return 122;
            case 2:
                return 20;
            case 3:
                return 60;
            case 4:
                return 87;
            default:
                return -1;
        }
    }

    public void initStars() {
        for (int i = 0; i < this.stars.length; i++) {
            // Stars start anywhere in the visible 240 by 320 area.
            this.stars[i][0] = (short) (Level.viewX + randomInt(240));
            this.stars[i][1] = (short) (Level.viewY + randomInt(320));
            this.stars[i][2] = (short) randomInt(2);
        }
    }

    public void updateStars() {
        byte[][] c = {new byte[]{0, 0, 20, 20}, new byte[]{0, 20, 14, 20}};
        for (int i = 0; i < this.stars.length; i++) {
            // Each tick moves a star 6 left and 12 down. Once it passes 10 pixels left of the view
            // or 20 below it, it respawns in the upper-left 176 by 220 area.
            this.stars[i][0] -= 6;
            this.stars[i][1] += 12;
            if (this.stars[i][0] <= Level.viewX - 10 || this.stars[i][1] >= Level.viewY + 320 + 20) {
                this.stars[i][0] = (short) (Level.viewX + randomInt(176));
                this.stars[i][1] = (short) (Level.viewY + randomInt(220));
                this.stars[i][2] = (short) randomInt(2);
            }
            SpriteRenderer.addImageRegionBytes(89, this.stars[i][0], this.stars[i][1], c[this.stars[i][2]], 36, (byte) 0, 5000);
        }
    }

    public void updateTimer(int id) {
        updateTimerEvent(id);
        switch (id) {
            case 4:
                // Timer id 4 also animates the stars for as long as it runs.
                updateStars();
                return;
            default:
                return;
        }
    }

    /**
     * Each timer id counts its slot in player.offsets down and, on expiry, reloads it and clears
     * GameScreen2.powerUpActive; ids 0 and 1 then re-apply each segment's field 11 through pushDirection.
     */
    public void updateTimerEvent(int id) {
        switch (id) {
            case 0:
                this.player.offsets[id]--;
                if (this.player.offsets[id] < 0) {
                    // Reloaded to 80 for the next use (50 for id 1 below). Re-applying field 11
                    // restores each segment's stored direction after the effect.
                    this.player.offsets[id] = 80;
                    GameScreen2.powerUpActive = false;
                    for (int i = 0; i < this.cars.length; i++) {
                        if (this.cars[i] != null) {
                            int count = this.cars[i].segments.size();
                            for (int j = 0; j < count; j++) {
                                short[] car = (short[]) this.cars[i].segments.elementAt(j);
                                this.cars[i].pushDirection(car, (byte) car[11]);
                            }
                        }
                    }
                    return;
                }
                return;
            case 1:
                this.player.offsets[id]--;
                if (this.player.offsets[id] < 0) {
                    this.player.offsets[id] = 50;
                    GameScreen2.powerUpActive = false;
                    for (int i2 = 0; i2 < this.cars.length; i2++) {
                        if (this.cars[i2] != null) {
                            int count2 = this.cars[i2].segments.size();
                            for (int j2 = 0; j2 < count2; j2++) {
                                short[] car2 = (short[]) this.cars[i2].segments.elementAt(j2);
                                this.cars[i2].pushDirection(car2, (byte) car2[11]);
                            }
                        }
                    }
                    return;
                }
                return;
            case 4:
                // At 19 the stars and a 10-tick shake start. At 10, every segment past path
                // distance 20 is erased, except the last. The timer reloads to 20 once it drops
                // below 0.
                if (this.player.offsets[id] == 19) {
                    initStars();
                    shakeTimer = 10;
                }
                if (this.player.offsets[id] == 10) {
                    for (int i3 = 0; i3 < this.cars.length; i3++) {
                        if (this.cars[i3] != null) {
                            int count3 = this.cars[i3].segments.size();
                            // Walks the segments backwards so eraseSegment on index j3 does not shift
                            // indices still to be visited; the last segment is never trimmed.
                            for (int j3 = count3 - 1; j3 >= 0; j3--) {
                                short[] car3 = (short[]) this.cars[i3].segments.elementAt(j3);
                                if (j3 != count3 - 1 && car3[6] > 20) {
                                    this.cars[i3].eraseSegment(j3);
                                }
                            }
                        }
                    }
                }
                this.player.offsets[id]--;
                if (this.player.offsets[id] < 0) {
                    this.player.offsets[id] = 20;
                    GameScreen2.powerUpActive = false;
                    return;
                }
                return;
            case 5:
                if (this.player.offsets[id] == 19) {
                    for (int i4 = 0; i4 < this.cars.length; i4++) {
                        // A car down to its tail has no ball to choose from, and randomInt(0)
                        // would divide by zero; the chosen colour is highlighted on every
                        // matching segment.
                        if (this.cars[i4] != null && this.cars[i4].segments.size() > 1) {
                            int count4 = this.cars[i4].segments.size();
                            short[] car4 = (short[]) this.cars[i4].segments.elementAt(randomInt(count4 - 1));
                            for (int j4 = 0; j4 < count4; j4++) {
                                short[] car5 = (short[]) this.cars[i4].segments.elementAt(j4);
                                if (car5[3] == car4[3]) {
                                    addEffect(car5[0], car5[1], 22, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
                this.player.offsets[id]--;
                // At 16 the colour of segment 0 is taken, and every segment of that colour is
                // erased from the back, which includes segment 0. The timer then reloads to 20 and
                // ends early.
                if (this.player.offsets[id] == 16) {
                    for (int i5 = 0; i5 < this.cars.length; i5++) {
                        if (this.cars[i5] != null && this.cars[i5].segments.size() > 1) {
                            int count5 = this.cars[i5].segments.size();
                            short[] car6 = (short[]) this.cars[i5].segments.elementAt(0);
                            for (int j5 = count5 - 1; j5 >= 0; j5--) {
                                short[] segment = (short[]) this.cars[i5].segments.elementAt(j5);
                                if (segment[3] == car6[3]) {
                                    this.cars[i5].eraseSegment(j5);
                                }
                            }
                        }
                    }
                    this.player.offsets[id] = 20;
                    GameScreen2.powerUpActive = false;
                    return;
                }
                return;
            case 6:
            default:
                return;
            // Id 7 acts at once: points double through speedLevel 2 and the power-up ends the same
            // call. Id 6 and unknown ids change nothing here.
            case 7:
                speedLevel = 2;
                this.player.offsets[id] = 20;
                GameScreen2.powerUpActive = false;
                return;
        }
    }

    /**
     * The file starts with a short count, then that many shorts read as x,y pairs (even index x,
     * odd index y). Modes 0 and 1 add 32 to y (mode 1 also adds tileWidth); modes 2 and 3 add
     * 32 to x and 56 to y. On a read error the array may be null or partly filled.
     */
    public short[] loadLevel(String path) {
        // The map bytes come from SpriteRenderer.loadMapBytes; the loop below adjusts each value
        // by mode as it reads.
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(SpriteRenderer.loadMapBytes(path)));
        short[] field = null;
        try {
            int count = dis.readShort();
            field = new short[count];
            for (int i = 0; i < count; i++) {
                field[i] = dis.readShort();
                if (gameMode == 1 && i % 2 == 1) {
                    field[i] = (short) (field[i] + Level.tileWidth);
                }
                if ((gameMode == 0 || gameMode == 1) && i % 2 == 1) {
                    field[i] = (short) (field[i] + 32);
                }
                // For example, a raw pair (10, 20) becomes (42, 76) in modes 2 and 3.
                if (gameMode == 2 || gameMode == 3) {
                    if (i % 2 == 0) {
                        field[i] = (short) (field[i] + 32);
                    } else {
                        field[i] = (short) (field[i] + 56);
                    }
                }
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return field;
    }

    public void updateUnitStates() {
        if (Level.actors == null) {
            return;
        }
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                int count = this.cars[i].segments.size();
                for (int j = 0; j < count; j++) {
                    short[] car = (short[]) this.cars[i].segments.elementAt(j);
                    int k = 0;
                    // The result does not depend on k, so each segment in a blocked range of its
                    // lane (margin 0) gets field 9 set to 4. An empty actors array marks nothing.
                    while (true) {
                        if (k >= Level.actors.length) {
                            break;
                        }
                        if (isBlocked(car[6], i, 0)) {
                            car[9] = 4;
                            break;
                        }
                        k++;
                    }
                }
            }
        }
    }

    /**
     * Each actor row gives a lane ([6]) and a path range [4] to [5]. lineNo % unitCount maps a car
     * index to a lane, and margin trims both ends; for example, 100 to 200 with margin 15 tests
     * 115 to 185.
     */
    public boolean isBlocked(int from, int lineNo, int margin) {
        if (Level.actors == null) {
            return false;
        }
        for (int i = 0; i < Level.actors.length; i++) {
            if (Level.actors[i][6] == lineNo % unitCount && from >= Level.actors[i][4] + margin && from <= Level.actors[i][5] - margin) {
                return true;
            }
        }
        return false;
    }

    public void checkTargetHits(int x, int y) {
        if (this.shot[5] == 0 || this.view.objects == null) {
            return;
        }
        for (int i = 0; i < this.view.objects.length; i++) {
            // Only objects of type 117 (52 by 70) and 112 (29 by 53) stop shots; the probe is a 4
            // by 14 strip centred at x+7 above the shot.
            if (this.view.objects[i][3] == 117 || this.view.objects[i][3] == 112) {
                int cw = 0;
                int ch = 0;
                if (this.view.objects[i][3] == 117) {
                    cw = 52;
                    ch = 70;
                } else if (this.view.objects[i][3] == 112) {
                    cw = 29;
                    ch = 53;
                }
                if (SpriteRenderer.overlaps((x + 7) - 2, y - 21, 4, 14, this.view.objects[i][0] + 4, this.view.objects[i][1] - ch, cw, ch)) {
                    switch (this.shot[2]) {
                        case 1:
                            // The spreading shot bursts into one spark of each colour; the
                            // piercing shot leaves effect 23.
                            addEffect(x, y, indexToBulletC(0), 0, 0, 0);
                            addEffect(x, y, indexToBulletC(1), 1 + randomInt(3), 0, randomInt(5));
                            addEffect(x, y, indexToBulletC(2), 1 + randomInt(3), 0, randomInt(5));
                            addEffect(x, y, indexToBulletC(3), 1 + randomInt(3), 0, randomInt(5));
                            addEffect(x, y, indexToBulletC(4), 1 + randomInt(3), 0, randomInt(5));
                            break;
                        case 47:
                            addEffect(x, y, 23, 0, 0, 0);
                            break;
                        default:
                            // A ball shot leaves its own colour's burst; for example, type 58
                            // gives colour 3 and burst type 59.
                            addEffect(x, y, indexToBulletA(keyToIndex(this.shot[2])), 0, 0, 0);
                            break;
                    }
                    // Any target contact ends the shot, including for the piercing type.
                    this.shot[5] = 0;
                }
            }
        }
    }

    public void tickUnits() {
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                // Asks every live car to run its spawnPowerUp each tick.
                this.cars[i].spawnPowerUp();
            }
        }
    }

    public void stopUnits() {
        for (int i = 0; i < this.cars.length; i++) {
            if (this.cars[i] != null) {
                // Runs drawPowerUps on every live car; paint calls it in mode 2.
                this.cars[i].drawPowerUps();
            }
        }
    }

    public void updateBall() {
        // From x -20 the ball moves 3 per tick. Its y rises 1 per tick while x is below 120,
        // clamped at spawnPoints[0][1], so 46 ticks take it from 105 to 59. It then sinks back to
        // at most 105 and resets once x passes 240.
        Stage.tileSize += 3;
        if (Stage.tileSize < 120) {
            Stage.screenLimit--;
            if (Stage.screenLimit < this.spawnPoints[0][1]) {
                Stage.screenLimit = this.spawnPoints[0][1];
            }
        } else {
            Stage.screenLimit++;
            if (Stage.screenLimit > 105) {
                Stage.screenLimit = 105;
            }
        }
        if (Stage.tileSize > 240) {
            Stage.loading = false;
            Stage.tileSize = -20;
            Stage.screenLimit = 105;
            Stage.counter = 0;
        }
        // The ball's frame follows playerScore % 6, which in mode 3 changes every tick.
        SpriteRenderer.addImageRegionShorts(1, Stage.tileSize, Stage.screenLimit, GameScreen2.smallRects[playerScore % 6], 20, (byte) 0, 298);
    }

    public void loadGuards() {
        SpriteRenderer.getImage(96);
        SpriteRenderer.getImage(40);
        SpriteRenderer.getImage(38);
        SpriteRenderer.getImage(3);
        SpriteRenderer.getImage(2);
        for (int i = 0; i < this.guards.length; i++) {
            this.guards[i] = new Stage(this);
            // Guard i loads map file minway<i>.dat at spawn point i and gets index i, the index a
            // missile's dir is compared against in updateMissiles.
            this.guards[i].load("minway" + i + ".dat", this.spawnPoints[i], i);
        }
    }

    public void tickGuards() {
        // Guards must already exist, so this runs only after loadGuards in mode 3.
        for (int i = 0; i < this.guards.length; i++) {
            this.guards[i].update();
        }
    }

    public void drawGuards() {
        for (int i = 0; i < this.guards.length; i++) {
            this.guards[i].render();
        }
    }

    public void mergeUnitLanes() {
        // Only single-lane play merges cars.
        switch (unitCount) {
            case 1:
                for (int i = 0; i < this.cars.length; i++) {
                    if (this.cars[i] != null) {
                        short[] carA = (short[]) this.cars[i].segments.elementAt(this.cars[i].segments.size() - 1);
                        for (int j = i + 1; j < this.cars.length; j++) {
                            if (this.cars[j] != null) {
                                short[] carB = (short[]) this.cars[j].segments.elementAt(0);
                                // Fires when car i's tail is no more than 13 path units past the
                                // head of a later car j.
                                if (carA[6] - carB[6] <= 13) {
                                    int count = this.cars[i].segments.size();
                                    // Car i's segments are first shifted by the distance between
                                    // the two, then moved in order to the front of car j, inserted
                                    // from count-2 down to index 0. The tail is dropped with an
                                    // effect, car i is emptied, and car j realigns.
                                    this.cars[i].shiftSegments(0, count - 1, carB[6] - carA[6]);
                                    for (int k = count - 2; k >= 0; k--) {
                                        short[] segment = (short[]) this.cars[i].segments.elementAt(k);
                                        this.cars[j].segments.insertElementAt(segment, 0);
                                    }
                                    short[] car = (short[]) this.cars[i].segments.elementAt(count - 1);
                                    addEffect(car[0], car[1], 83, 0, 5, 0);
                                    this.cars[i] = null;
                                    this.cars[j].alignSegments();
                                }
                            }
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Nothing is drawn for values below 1. Entry 0 is the label; entries 1..10 are digits, raised
     * by their y offset. A two-digit value draws its tens digit first, then its units.
     */
    public void drawCountdown(byte type, int x, int y, int value) {
        if (value < 1) {
            return;
        }
        byte[][] c = {new byte[]{0, 0, 35, 13}, new byte[]{35, 2, 7, 10}, new byte[]{42, 2, 5, 10}, new byte[]{47, 2, 7, 10}, new byte[]{54, 2, 7, 10}, new byte[]{61, 2, 7, 10}, new byte[]{68, 2, 7, 10}, new byte[]{75, 2, 7, 10}, new byte[]{82, 2, 7, 10}, new byte[]{89, 2, 7, 10}, new byte[]{96, 2, 7, 10}};
        SpriteRenderer.addImageRegionBytes(type, Level.viewX + x, Level.viewY + y, c[0], 36, (byte) 0, 1001);
        // The tens digit is drawn first when there is one. For example, 27 draws the label, then
        // 2, then 7, with the 7 placed after the label and the 2's width.
        int first = value / 10 > 0 ? value / 10 % 10 : value % 10;
        SpriteRenderer.addImageRegionBytes(type, (Level.viewX + x) + c[0][2], (Level.viewY + y) - c[first + 1][1], c[first + 1], 36, (byte) 0, 1001);
        if (value / 10 > 0) {
            SpriteRenderer.addImageRegionBytes(type, (Level.viewX + x) + c[0][2] + c[first + 1][2], (Level.viewY + y) - c[(value % 10) + 1][1], c[(value % 10) + 1], 36, (byte) 0, 1001);
        }
    }

    public void drawBlank(int type, int x, int y) {
        byte[][] color = {new byte[]{14, 0, 16, 16}, new byte[]{4, 0, 10, 16}, new byte[]{0, 0, 4, 16}};
    }
}
