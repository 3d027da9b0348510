/*
 * Tests SnakePath's chain logic on a hand-built car, calling its methods directly rather than
 * going through the canvas. The @Before method resets the static score state and gives the car a
 * straight path of 1000 points along y 100, so path position p sits at x p. chain() then fills the
 * segments with balls 13 positions apart, ending in a tail entry of colour -1. colours() reads
 * index 3 of each segment back for the assertions. Results are checked through segment fields,
 * model.bonus and BattleCanvas.multiplier.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** SnakePath's rules: runs of one colour, insertion, removal, gaps and the score multiplier. */
public class ChainRulesTest extends GameTestBase {
    /**
     * The car under test, rebuilt before each test.
     */
    SnakePath car;

    @Before
    public void straightPath() {
        BattleCanvas.gameMode = 2;
        BattleCanvas.speedLevel = 1;
        // multiplier and bonus start at 0, so the later asserts on them count only what each test
        // causes.
        BattleCanvas.multiplier = 0;
        model.bonus = 0;
        car = new SnakePath(model);
        // 2000 shorts hold 1000 x,y pairs, with index 2p as x and 2p+1 as y.
        car.pathCoords = new short[2000];
        for (int p = 0; p < 1000; p++) {
            car.pathCoords[2 * p] = (short) p;
            car.pathCoords[2 * p + 1] = 100;
        }
    }

    /** Balls of the given colours from the head, 13 positions apart, then the tail. */
    void chain(int head, int[] colours) {
        // Clearing first lets a test call chain() twice and start fresh each time.
        car.segments.removeAllElements();
        for (int i = 0; i <= colours.length; i++) {
            // Index 0 is the head, so with head 500 and three colours the positions are 500, 487
            // and 474, and the tail sits at 461.
            int pos = head - 13 * i;
            boolean tail = i == colours.length;
            // Index 0 is x, which on this path equals the position. Index 1 is y. Index 2 is 1
            // only for the tail. Index 3 is the colour, -1 for the tail. Index 6 is the path
            // position. The other fields take fixed starting values.
            car.segments.addElement(new short[] {(short) pos, 100, (short) (tail ? 1 : 0), (short) (tail ? -1 : colours[i]),
                    1, -1, (short) pos, 0, 16, 100, 0, 16, 0});
        }
    }

    int[] colours() {
        // One entry per segment, the tail's -1 included.
        int[] c = new int[car.segments.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = seg(car, i)[3];
        }
        return c;
    }

    @Test
    public void runOfOneColourIsFoundFromAnyMember() {
        chain(500, new int[] {0, 0, 1, 1, 1, 0});
        // With colours 0,0,1,1,1,0, the run of 1s spans indices 2 to 4 and is found from index 3
        // or 4 alike, while index 0 gives 0..1.
        assertArrayEquals(new int[] {2, 4}, car.findSameGroupRange(3));
        assertArrayEquals(new int[] {2, 4}, car.findSameGroupRange(4));
        assertArrayEquals(new int[] {0, 1}, car.findSameGroupRange(0));
        // a run with an open gap inside is no run
        seg(car, 3)[6] -= 20;
        seg(car, 4)[6] -= 20;
        int[] r = car.findSameGroupRange(2);
        // Start equals end, so the range holds a single ball.
        assertEquals(r[0], r[1]);
    }

    @Test
    public void threeOfOneColourExplodeTwoDoNot() {
        chain(500, new int[] {2, 0, 0, 3});
        // The run at 1..2 holds only two balls, so four balls plus the tail stay and no bonus is
        // given.
        car.explodeGroup(car.findSameGroupRange(1));
        assertEquals(5, car.segments.size());
        assertEquals(0, model.bonus);

        chain(500, new int[] {2, 0, 0, 0, 3});
        car.explodeGroup(car.findSameGroupRange(2));
        // The three zeros go, leaving 2, 3 and the tail. The 30 bonus sits alongside the 20 for
        // two balls in the next test.
        assertArrayEquals(new int[] {2, 3, -1}, colours());
        assertEquals(30, model.bonus);
        assertEquals(1, BattleCanvas.multiplier);
        // the gap left behind is marked: different colours hold, the rear comes on
        assertEquals(1, seg(car, 0)[12]);
        assertEquals(2, seg(car, 2)[12]);
        // The rear ball's index 8 changes from the 16 that chain() set to 13.
        assertEquals(13, seg(car, 1)[8]);
    }

    @Test
    public void ballsAtPositionTwentyOrLessAreNeverRemoved() {
        // With head at 40, the balls sit at 40, 27 and 14, and the tail at 1.
        chain(40, new int[] {0, 0, 0});
        // The range is passed directly, covering all three balls.
        car.explodeGroup(new int[] {0, 2});
        // positions 40 and 27 go, 14 stays
        assertEquals(2, car.segments.size());
        assertEquals(14, seg(car, 0)[6]);
        // Only two balls go, giving 20.
        assertEquals(20, model.bonus);
    }

    @Test
    public void closingGapOfOneColourChainsWithARisingMultiplier() {
        // Removing the 2s leaves 1,1 in front of the gap and 1,1 behind it.
        chain(500, new int[] {1, 1, 2, 2, 2, 1, 1, 3});
        car.explodeGroup(car.findSameGroupRange(3));
        assertEquals(3, seg(car, 1)[12]);          // equal colours across the gap pull together
        // update() runs until the gap closes and the rejoined four 1s go too, capped at 20 calls
        // so a stuck chain fails rather than looping.
        for (int i = 0; i < 20 && car.segments.size() > 4; i++) {
            car.update();
        }
        assertArrayEquals(new int[] {3, -1}, colours());
        assertEquals(2, BattleCanvas.multiplier);
        // 30 for the first three balls, then 20 each for the four 1s matched on the second,
        // chained step.
        assertEquals(30 + 4 * 20, model.bonus);
    }

    @Test
    public void insertedBallTakesItsColourAndMatchesOverFourSteps() {
        chain(500, new int[] {3, 0, 0, 1});
        // Marks an insertion as pending; the fourth splitAt below clears it.
        car.pending = true;
        for (int i = 0; i < 3; i++) {
            car.splitAt(90, 1, 36, 1);                // red (colour 0) in front of ball 1
        }
        // After three steps the red sits between ball 0 and the two old reds, a full 13 positions
        // ahead of its rear neighbour.
        assertArrayEquals(new int[] {3, 0, 0, 0, 1, -1}, colours());
        assertEquals(seg(car, 2)[6] + 13, seg(car, 1)[6]);
        // The fourth step completes the insertion, and the three reds make a run and go, leaving
        // 3, 1 and the tail.
        car.splitAt(90, 1, 36, 1);
        assertFalse(car.pending);
        assertArrayEquals(new int[] {3, 1, -1}, colours());

        chain(500, new int[] {3, 2, 1});
        car.pending = true;
        for (int i = 0; i < 4; i++) {
            car.splitAt(31, 1, 36, 0);                // blue (colour 2) behind ball 1: two in a row only
        }
        // With one blue neighbour the run is only two long, so after four steps the new ball stays
        // in place.
        assertArrayEquals(new int[] {3, 2, 2, 1, -1}, colours());
    }

    @Test
    public void goldSkillRecoloursNeighboursButNeverTheTail() {
        chain(500, new int[] {0, 1, 2, 3, 4});
        // All five balls become colour 3, while the tail keeps -1.
        car.spreadGroup(3, 4);
        assertArrayEquals(new int[] {3, 3, 3, 3, 3, -1}, colours());
    }
}
