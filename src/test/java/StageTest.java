/*
 * Tests Stage, a single channel whose items move along a path, land at its end and are stopped by
 * a guard line. The @Before method gives a fresh Stage a straight path of 200 steps down x 60 and
 * a cursor at y 112. item() adds a moving item at a path step with a given status. The first tests
 * call updateLanding, checkFallingHits, checkChains, resolveMatches and nextState directly on that
 * stage. The missile tests load a real level and go through model.updateMissiles.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Stage, the channels of the fourth game: items landing, the guard line marking them, chains. */
public class StageTest extends GameTestBase {
    /**
     * A fresh channel for each test.
     */
    Stage lane;

    @Before
    public void straightChannel() {
        model.bonus = 0;
        lane = new Stage(model);
        lane.path = new short[400];                    // 200 steps straight down
        for (int s = 0; s < 200; s++) {
            lane.path[2 * s] = 60;
            lane.path[2 * s + 1] = (short) s;
        }
        lane.cursorY = 112;
    }

    short[] item(int step, int status) {
        // Index 1 is y, which on this path equals the step, clamped at 0 for steps before the
        // start. Index 4 is the kind, 5 the step and 6 the status.
        short[] it = {60, (short) Math.max(step, 0), 0, 6, Scene.KIND_MOVING, (short) step, (short) status};
        lane.items.addElement(it);
        return it;
    }

    @Test
    public void itemReachingTheEndLandsAndFollowersPileTwelveBehind() {
        // 198 advances one step to the end at 199 and lands with status 2, 190 piles 12 behind at
        // 187, and 150 is too far back and keeps moving.
        short[] first = item(198, 0);
        short[] next = item(190, 0);
        short[] far = item(150, 0);
        lane.updateLanding();
        assertEquals(199, first[5]);
        assertEquals(2, first[6]);
        assertEquals(187, next[5]);
        assertEquals(2, next[6]);
        assertEquals(150, far[5]);
        assertEquals(0, far[6]);

        // a follower still queued behind the start snaps 12 behind without a place on the path
        lane.items.removeAllElements();
        item(5, 1);
        // A follower at step -5 behind a landed item at 5 is set to 5 - 12 = -7.
        short[] queued = item(-5, 0);
        lane.updateLanding();
        assertEquals(-7, queued[5]);
    }

    @Test
    public void guardLineStopsAnItemAndThoseBehindIt() {
        BattleCanvas.playerScore = 20;
        short[] ahead = item(150, 0);
        // The item at 108 meets the guard line and stops at 102. The one at 96 behind it stops
        // too, while the one at 150 ahead keeps moving.
        short[] hit = item(108, 0);
        short[] behind = item(96, 0);
        lane.checkFallingHits();
        assertEquals(Scene.KIND_MOVING, ahead[4]);
        assertEquals(Scene.KIND_STOPPED, hit[4]);
        assertEquals(102, hit[5]);
        assertEquals(1, hit[6]);                       // marked, as the tick count is a multiple of 10
        assertEquals(Scene.KIND_STOPPED, behind[4]);
        assertEquals(0, behind[6]);

        // a flashing guard lets items through
        lane.setState(Stage.STATE_FLASHING);
        assertEquals(Scene.KIND_MOVING, hit[4]);
        short[] again = item(109, 0);
        lane.checkFallingHits();
        assertEquals(Scene.KIND_MOVING, again[4]);
    }

    @Test
    public void markedItemTwelveBehindClearsItselfAndAllAhead() {
        // Items landed at 199 and 187 sit ahead of a marked item at 175, 12 behind them. Those
        // three go, the one at 60 stays, and the bonus is 20.
        item(199, 2);
        item(187, 2);
        item(175, 1);
        item(60, 0);
        lane.checkChains();
        assertEquals(1, lane.items.size());
        assertEquals(20, model.bonus);
    }

    @Test
    public void missileAtAnotherGuardAdvancesItAndAtItsOwnMakesItFlash() {
        startLevel(3, 1);
        Stage own = model.guards[0], other = model.guards[1];
        // A missile into another guard raises the score from 100 to 110, and one into its own
        // guard brings it back to 100.
        BattleCanvas.playerScore = 100;
        model.missiles.addElement(new int[] {other.cursorX + 2, other.cursorY + 2, 10, 2, 0, 0});
        model.updateMissiles();
        assertEquals(Stage.STATE_MOVING, other.state);
        assertEquals(110, BattleCanvas.playerScore);
        model.missiles.addElement(new int[] {own.cursorX + 4, own.cursorY + 2, 10, 1, 0, 0});
        model.updateMissiles();
        assertEquals(Stage.STATE_FLASHING, own.state);
        assertEquals(100, BattleCanvas.playerScore);
        assertTrue(model.missiles.isEmpty());
    }

    @Test
    public void missileGoesAtItsFirstGuardHitOnly() {
        startLevel(3, 1);
        Stage left = model.guards[0], right = model.guards[1];
        // tileSize and screenLimit are static, so their values are saved here and restored at the
        // end.
        int ballX = Stage.tileSize, ballY = Stage.screenLimit;
        // A missile at 0,300 touches no guard and stays in the list.
        model.missiles.addElement(new int[] {0, 300, 10, 2, 0, 0});
        // straight up into the 5 px between the first two guards, touching both
        model.missiles.addElement(new int[] {left.cursorX + 15, left.cursorY - 3, 10, 2, 0, 0});
        model.updateMissiles();
        assertEquals(1, model.missiles.size());
        assertEquals(Stage.STATE_MOVING, left.state);
        assertEquals(Stage.STATE_IDLE, right.state);

        // at its own guard, where the ball box is too
        Stage.tileSize = left.cursorX;
        Stage.screenLimit = left.cursorY - 13;
        model.missiles.addElement(new int[] {left.cursorX + 4, left.cursorY + 6, 10, 1, 0, 0});
        model.updateMissiles();
        // One missile remains after this update as well.
        assertEquals(1, model.missiles.size());
        assertEquals(Stage.STATE_FLASHING, left.state);
        assertEquals(left.cursorX, Stage.tileSize);
        Stage.tileSize = ballX;
        Stage.screenLimit = ballY;
    }

    @Test
    public void onlyTwelvePlacesAreKeptAndGuardHitsStepThroughItsStates() {
        for (int k = 0; k < 14; k++) {
            // Fourteen landed items, 12 apart, from step 199 down to 43.
            item(199 - 12 * k, 2);
        }
        lane.resolveMatches();
        // resolveMatches keeps twelve of them.
        assertEquals(12, lane.items.size());

        // Two nextState calls reach landed, and a third reaches fading.
        lane.nextState();
        lane.nextState();
        assertEquals(Stage.STATE_LANDED, lane.state);
        lane.nextState();
        assertEquals(Stage.STATE_FADING, lane.state);
        lane.drawKind(0, 0, lane.state);               // the fading guard clears its channel
        assertEquals(0, lane.items.size());
    }
}
