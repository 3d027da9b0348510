/*
 * Checks the model's win/loss check in four games, chosen by the first argument to startLevel.
 * Each scenario sets model or static BattleCanvas fields, calls checkWinLoss, and then asserts the
 * static GameScreen.state. Because that state is static, each new scenario calls startLevel again
 * first.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** BattleCanvas.checkWinLoss for each game. */
public class WinLossTest extends GameTestBase {

    @Test
    public void angelWinsOnlyWhenEveryWaveIsSpawnedAndCleared() {
        startLevel(0, 1);
        trim(model.cars[0], 1);
        // With the car trimmed to one segment, two spawned waves keep the game running, and only
        // the third gives a win.
        model.spawned = 2;
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);
        model.spawned = 3;
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_LEVEL_WON, GameScreen.state);
    }

    @Test
    public void headOnTheSecondToLastPointLosesInAnyChainGame() {
        startLevel(2, 1);
        SnakePath car = model.cars[0];
        // Taking length / 2 as the point count, this index is one short of the second-to-last
        // point, so the game must go on.
        car.headPathPos = car.pathCoords.length / 2 - 3;
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);
        car.headPathPos = car.pathCoords.length / 2 - 2;
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_FLYING_BALLS, GameScreen.state);
        assertTrue(model.gameOver);
    }

    @Test
    public void dragonWinsWithFewBallsAndNoColourMoreThanThreeTimes() {
        startLevel(1, 1);
        SnakePath car = model.cars[0];
        trim(car, 9);                                  // 8 balls and the tail
        for (int i = 0; i < 8; i++) {
            // i / 3 gives colours 0,0,0,1,1,1,2,2, so no colour appears more than three times.
            // Index 6 falls by 13 per ball, from 300 down to 209.
            seg(car, i)[3] = (short) (i / 3);
            seg(car, i)[6] = (short) (300 - 13 * i);
        }
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_LEVEL_WON, GameScreen.state);
        // After the win, only one segment is left in the car.
        assertEquals(1, car.segments.size());

        startLevel(1, 1);
        car = model.cars[0];
        trim(car, 6);
        paint(car, 2);                                 // five of one colour
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);

        trim(car, 10);                                 // ten segments: 2 x colours is still too many
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_GAME, GameScreen.state);
    }

    @Test
    public void shooterLosesOnTimeOrAFullQueueAndWinsOnTheWave() {
        startLevel(3, 1);
        // Reaching exactly MAX_TICKS already counts as a loss.
        BattleCanvas.playerScore = BattleCanvas.MAX_TICKS;
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_FLYING_BALLS, GameScreen.state);

        // a hit's +10 steps over the limit in the tick the wave is completed: still lost
        startLevel(3, 1);
        BattleCanvas.playerScore = BattleCanvas.MAX_TICKS + 5;
        BattleCanvas.waveCount = 1;
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_FLYING_BALLS, GameScreen.state);

        startLevel(3, 1);
        for (int i = 0; i < 8; i++) {
            model.player.droppingItems.addElement(new int[] {17, 250, 6, 0, 9});
        }
        // Dropping the oldest entries leaves exactly eight, the count this test expects to end the
        // game.
        while (model.player.droppingItems.size() > 8) {
            model.player.droppingItems.removeElementAt(0);
        }
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_FLYING_BALLS, GameScreen.state);

        startLevel(3, 1);
        // The guards must not be full here, so the win comes from waveCount alone.
        assertFalse(model.allGuardsFull());
        BattleCanvas.waveCount = 1;
        model.checkWinLoss();
        assertEquals(GameScreen.STATE_LEVEL_WON, GameScreen.state);
    }
}
