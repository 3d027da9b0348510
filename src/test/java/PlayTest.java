/*
 * Plays each of the four game modes end to end through the canvas. startLevel loads a level and
 * skips the start trail. Key presses and painted frames then drive play, and the tests read the
 * chain, the player, projectiles and score from the model. Many tests set up a situation directly,
 * such as painting the chain one colour, trimming it, moving the player or rewriting segment path
 * positions, so the outcome follows within a bounded number of frames. Much game state lives in
 * statics such as GameScreen.state, GameScreen2.currentSkin and BattleCanvas counters, so each
 * test sets the ones it relies on.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Each game played through the canvas: a level loads, the player's keys act, and it is won or lost. */
public class PlayTest extends GameTestBase {

    @Test
    public void angelShotMakingARunRemovesItAndScores() {
        GameScreen2.currentSkin = 0;
        startLevel(0, 1);
        assertTrue(model.keyToIndex(GameScreen2.currentSkin) >= 0);   // it carries a ball of the chain
        frames(20);                                  // the chain rolls in over the angel
        SnakePath car = model.cars[0];
        // headPathPos is read after the roll-in, so the five-frame step below measures the steady
        // speed.
        int head = car.headPathPos;
        frames(5);
        assertEquals(head + 5, car.headPathPos);      // past the first sixth it rolls a point a frame
        // Colouring every ball 0 and arming the red ball guarantees the shot meets its own colour.
        paint(car, 0);
        GameScreen2.currentSkin = 90;   // the red ball, colour 0
        int before = car.segments.size();
        // Fire is held six frames, then twenty more frames let the shot land and the run go.
        hold(GameScreen.KEY_FIRE, 6);
        frames(20);
        assertTrue(car.segments.size() < before);
        assertTrue(model.bonus > 0);
    }

    @Test
    public void angelSkillsStopReverseRecolourAndBurn() {
        startLevel(0, 1);
        SnakePath car = model.cars[0];
        // Each row is a skill slot, and index 4 reads 1 once the skill is ready.
        int[][] slots = model.player.pickups;
        frames(300);                                  // the first skill cools down in 300 frames
        // After 300 frames only slot 0 is ready, so slots 1 to 3 are made ready by hand.
        assertEquals(1, slots[0][4]);
        assertEquals(0, slots[1][4]);
        for (int i = 1; i < 4; i++) {
            slots[i][4] = 1;
        }
        press(GameScreen.DIGIT_1);                    // stop
        frames(3);
        // Three frames let the stop take hold, after which the head must stay put for ten frames.
        int head = car.headPathPos;
        frames(10);
        assertEquals(head, car.headPathPos);
        frames(80);
        // 80 more frames outlast the stop, and the power-up flag clears.
        assertFalse(GameScreen2.powerUpActive);

        press(GameScreen.DIGIT_3);                    // back
        frames(3);
        head = car.headPathPos;
        frames(10);
        // Under the reverse skill the head position falls.
        assertTrue(car.headPathPos < head);
        frames(50);

        for (int i = 0; i < car.segments.size() - 1; i++) {
            // Colours cycle 0 to 3, so the chain holds no run before the skill is used.
            seg(car, i)[3] = (short) (i % 4);
        }
        // The player is placed 7 px left of ball 4's x so the shot meets the chain there.
        model.player.posX = (short) (seg(car, 4)[0] - 7);
        press(GameScreen.DIGIT_7);                    // six balls one colour
        // Digit 7 arms the second weapon kind.
        assertEquals(GameScreen2.KIND_SECOND, GameScreen2.weaponType);
        hold(GameScreen.KEY_FIRE, 3);
        frames(6);
        int longest = 0;
        for (int i = 0, run = 0; i < car.segments.size() - 1; i++) {
            // run counts consecutive equal colours and resets to 1 on a change. The loop bound of
            // size - 1 leaves out the tail.
            run = i > 0 && seg(car, i)[3] == seg(car, i - 1)[3] ? run + 1 : 1;
            longest = Math.max(longest, run);
        }
        assertTrue(longest >= 6);

        int before = car.segments.size();
        // The player is re-aimed at ball 4, and the fireball must shorten the chain.
        model.player.posX = (short) (seg(car, 4)[0] - 7);
        press(GameScreen.DIGIT_9);                    // fireball
        hold(GameScreen.KEY_FIRE, 3);
        frames(6);
        assertTrue(car.segments.size() < before);

        // a power-up that floats onto the angel is caught: 7 doubles the score
        model.addProjectile(model.player.posX - 20, model.player.posY - 40, 7, 4, 0, 0);
        frames(30);
        // The doubled score shows as speedLevel 2.
        assertEquals(2, BattleCanvas.speedLevel);
    }

    @Test
    public void chainAtTheHoleLosesIntoTheGameOverMenu() {
        startLevel(0, 1);
        SnakePath car = model.cars[0];
        for (int i = 0; i < car.segments.size(); i++) {
            // Every segment moves to 30 positions before the path's last point, 13 apart.
            // pathCoords.length / 2 is the point count.
            seg(car, i)[6] = (short) (car.pathCoords.length / 2 - 30 - 13 * i);
        }
        // The loss passes through the flying-balls state with gameOver set before the game-over
        // menu.
        framesUntil(GameScreen.STATE_FLYING_BALLS, 100);
        assertTrue(model.gameOver);
        framesUntil(GameScreen.STATE_GAME_OVER_MENU, 400);
    }

    @Test
    public void clearedChainsWinAndTheNextLevelLoadsWithTheBestLevelSaved() {
        GameScreen.bestScores = new int[] {1, 1, 1, 1};
        startLevel(0, 1);
        // With spawned equal to maxUnits no more balls are due, and trimming to the tail empties
        // the chain, so the win comes within 5 frames.
        model.spawned = BattleCanvas.maxUnits;
        trim(model.cars[0], 1);
        framesUntil(GameScreen.STATE_LEVEL_WON, 5);
        framesUntil(GameScreen.STATE_LOADING, 100);
        assertEquals(2, model.level);
        // Resetting memory first means the 2 read back must come from the record store.
        GameScreen.bestScores = new int[] {1, 1, 1, 1};
        screen.loadScores();
        assertEquals(2, GameScreen.bestScores[0]);
        framesUntil(GameScreen.STATE_GAME, 200);
    }

    @Test
    public void lastLevelWonCongratulatesAndReturnsToTheTitle() {
        startLevel(2, 7);
        // maxUnits is lowered to what was spawned. Mode 2 has two cars, and each is trimmed to its
        // tail.
        BattleCanvas.maxUnits = (byte) model.spawned;
        for (int c = 0; c < 2; c++) {
            trim(model.cars[c], 1);
        }
        framesUntil(GameScreen.STATE_ALL_LEVELS_DONE, 150);
        framesUntil(GameScreen.STATE_TITLE, 40);
    }

    @Test
    public void dragonSwapsItsBallIntoTheChainAndMakesARun() {
        startLevel(1, 1);
        SnakePath car = model.cars[0];
        // Every ball is colour 1 except balls 4 and 6, which are red, so a red at 5 makes three in
        // a row.
        paint(car, 1);
        seg(car, 4)[3] = 0;
        seg(car, 6)[3] = 0;
        GameScreen2.currentSkin = 90;
        short[] target = seg(car, 5);
        // The player is placed 8 px left of and 9 px below ball 5 so the grab reaches it.
        model.player.posX = (short) (target[0] - 8);
        model.player.posY = (short) (target[1] + 9);
        hold(GameScreen.KEY_FIRE, 2);
        frames(6);
        assertEquals(120, GameScreen2.currentSkin);   // it now carries the chain's yellow
        assertTrue(model.bonus > 0);                     // and the three reds went
    }

    @Test
    public void dragonGrabMeetsTheBallHalfwayAndPutsItBack() {
        startLevel(1, 1);
        short[] ball = seg(model.cars[0], 3);
        int y = ball[1];
        // The grab refers to segment 3 of car 0, the ball read above.
        byte[] grab = {3, 0};
        BattleCanvas.moveStep = 0;
        // With the player 100 below the ball, one step brings both to y + 50, meeting halfway.
        model.player.drawY = y + 100;
        model.moveUnitSegment(grab);
        assertEquals(y + 50, model.player.drawY);
        assertEquals(y + 50, ball[1]);
        // Two more steps return the ball to its own y, and the fourth resets moveStep to 0.
        model.moveUnitSegment(grab);
        model.moveUnitSegment(grab);
        assertEquals(y, ball[1]);
        model.moveUnitSegment(grab);
        assertEquals(0, BattleCanvas.moveStep);
        // a grab whose car slot was cleared is passed over
        SnakePath car = model.cars[0];
        // With the car slot nulled the grab must be skipped without an exception, and the car is
        // put back afterwards.
        model.cars[0] = null;
        model.moveUnitSegment(grab);
        model.cars[0] = car;

        // a power-up caught below y 320 goes once, and the one before it stays
        GameScreen2 p = model.player;
        // posY is set so that posY minus offsetY is 300.
        p.posY = (short) (300 + p.offsetY);
        // One floater is placed far off at x -500 and one at y 330 under the player, and only one
        // remains after a single update.
        model.addProjectile(-500, 0, 2, 4, 0, 6);
        model.addProjectile(p.posX, 330, 2, 4, 0, 6);
        model.updateProjectiles();
        assertEquals(1, model.floaters.size());
    }

    @Test
    public void dragonMovesInFourDirections() {
        startLevel(1, 1);
        GameScreen2 p = model.player;
        int x = p.posX, y = p.posY;
        hold(GameScreen.KEY_RIGHT, 3);
        assertTrue(p.posX > x);
        hold(GameScreen.KEY_UP, 3);
        assertTrue(p.posY < y);
        // Digits 4 and 8 are held six frames so the player passes back beyond where the
        // three-frame right and up moves began.
        hold(GameScreen.DIGIT_4, 6);
        assertTrue(p.posX < x);
        hold(GameScreen.DIGIT_8, 6);
        assertTrue(p.posY > y);
    }

    @Test
    public void frogTurnsAndItsShotsHitTheChain() {
        startLevel(2, 1);
        paint(model.cars[0], 0);
        GameScreen2.currentSkin = 90;
        hold(GameScreen.KEY_RIGHT, 3);
        // Holding right three frames leaves the player on facing frame 3.
        assertEquals(3, model.player.frame);
        press(GameScreen.KEY_UP);                    // 2 turns it round
        assertEquals(27, model.player.frame);
        press(GameScreen.KEY_UP);
        // Fire is held while the loop repaints the chain and restores the skin each frame, for at
        // most 300 frames, until a shot scores.
        screen.keyPressed(GameScreen.KEY_FIRE);
        for (int i = 0; i < 300 && model.bonus == 0; i++) {
            paint(model.cars[0], 0);
            GameScreen2.currentSkin = 90;
            frames(1);
        }
        screen.keyReleased(GameScreen.KEY_FIRE);
        assertTrue(model.bonus > 0);

        // lightning passes over a chain down to its tail
        trim(model.cars[0], 1);
        // With only the tail left, four updateTimer(5) calls must not remove it.
        model.player.offsets[5] = 19;
        for (int i = 0; i < 4; i++) {
            model.updateTimer(5);
        }
        assertEquals(1, model.cars[0].segments.size());
    }

    @Test
    public void levelStartTrailRunsAlongThePathThenPlayBegins() {
        BattleCanvas.gameMode = 0;
        model.level = 1;
        // The level is started without startLevel, so the trail is not cut short.
        GameScreen.setState(GameScreen.STATE_LOADING);
        framesUntil(GameScreen.STATE_START_TRAIL, 200);
        frames(1);
        assertEquals(GameScreen.STATE_START_TRAIL, GameScreen.state);
        // One frame after the trail begins it is still running, and its newest effect is checked
        // against the first car's path.
        short[] path = model.cars[0].pathCoords;
        int[] star = (int[]) model.effects.lastElement();
        assertArrayEquals(new int[] {path[22], path[21], 108}, new int[] {star[0], star[1], star[2]});
        framesUntil(GameScreen.STATE_GAME, 300);
    }

    @Test
    public void shooterFiresIntoTheChannelsAndFullPlacesWin() {
        startLevel(3, 1);
        GameScreen2 p = model.player;
        // startLevel already set STATE_GAME, so this paints nothing and only asserts the state.
        framesUntil(GameScreen.STATE_GAME, 1);
        frames(20);                                  // the first ball reaches the centre
        int queued = p.droppingItems.size();
        press(GameScreen.KEY_FIRE);
        frames(1);
        // Firing takes one ball from droppingItems.
        assertEquals(queued - 1, p.droppingItems.size());
        assertFalse(model.missiles.isEmpty());        // balls of two colours split into two
        press(GameScreen.KEY_DOWN);                  // 8 stacks the next ball once it is parked
        frames(20);
        press(GameScreen.KEY_DOWN);
        // The second down, after twenty frames, leaves one stacked item.
        assertEquals(1, p.stackedItems.size());

        for (int i = 0; i < 3; i++) {
            model.guards[i].items.removeAllElements();
            for (int k = 0; k < 12; k++) {
                // Each of the three guards gets twelve status-2 items, 12 steps apart, from step
                // 150 down to 18.
                model.guards[i].items.addElement(new short[] {0, 0, 0, 6, Scene.KIND_MOVING, (short) (150 - 12 * k), 2});
            }
        }
        // Full places win within 3 frames, and then the next level loads.
        framesUntil(GameScreen.STATE_LEVEL_WON, 3);
        framesUntil(GameScreen.STATE_LOADING, 120);
        assertEquals(2, model.level);
    }

    @Test
    public void pauseMenuKeyHelpAndReturnToTitle() {
        startLevel(0, 1);
        // The right soft key pauses the game, and pressing it again resumes.
        press(GameScreen.KEY_SOFT_RIGHT);
        frames(1);
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);

        // hideNotify pauses, and showNotify followed by a frame keeps the game paused until a key
        // resumes it.
        screen.hideNotify();
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        screen.showNotify();
        frames(1);
        assertEquals(GameScreen.STATE_PAUSED, GameScreen.state);
        press(GameScreen.KEY_SOFT_RIGHT);

        // The left soft key opens the menu. Two downs reach the sound line, where left turns sound
        // on, and a further down and fire open key help.
        press(GameScreen.KEY_SOFT_LEFT);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
        press(GameScreen.KEY_DOWN);
        press(GameScreen.KEY_DOWN);
        press(GameScreen.KEY_LEFT);
        assertTrue(GameScreen.soundOn);
        press(GameScreen.KEY_LEFT);
        press(GameScreen.KEY_DOWN);
        press(GameScreen.KEY_FIRE);
        assertEquals(GameScreen.STATE_HELP_SCREEN, GameScreen.state);
        // Right turns the help page to 1.
        press(GameScreen.KEY_RIGHT);
        frames(1);
        assertEquals(1, GameScreen.stepCounter);
        press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_MENU, GameScreen.state);
        press(GameScreen.KEY_FIRE);                  // cursor back at 0: resume
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);
        frames(1);

        // Menu option 1 leaves for the title, clearing the cars.
        press(GameScreen.KEY_SOFT_LEFT);
        press(GameScreen.KEY_DOWN);
        press(GameScreen.KEY_FIRE);
        framesUntil(GameScreen.STATE_TITLE, 20);
        assertNull(model.cars[0]);
    }

    @Test
    public void gameOverMenuRestartsReturnsOrExits() {
        startLevel(3, 2);
        // Fire on option 0 restarts the same level, 2.
        GameScreen.setState(GameScreen.STATE_GAME_OVER_MENU);
        press(GameScreen.KEY_FIRE);
        framesUntil(GameScreen.STATE_GAME, 200);
        assertEquals(2, model.level);

        GameScreen.setState(GameScreen.STATE_GAME_OVER_MENU);
        // One down and fire, on option 1, returns to the title.
        press(GameScreen.KEY_DOWN);
        press(GameScreen.KEY_FIRE);
        assertEquals(GameScreen.STATE_TITLE, GameScreen.state);

        GameScreen.setState(GameScreen.STATE_GAME_OVER_MENU);
        // Three downs and fire, on option 3, exit.
        press(GameScreen.KEY_DOWN);
        press(GameScreen.KEY_DOWN);
        press(GameScreen.KEY_DOWN);
        press(GameScreen.KEY_FIRE);
        assertEquals(GameScreen.STATE_EXIT, GameScreen.state);
    }
}
