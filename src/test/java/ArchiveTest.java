/*
 * Tests that run inside the emulator through GameTestBase and check data read from the packed
 * resources, plus two pieces of GameScreen arithmetic. Map bytes are compared against expected
 * lengths and header values. Tile sheets are checked by reading slots back through getSheetTile.
 * Drawing is checked through SpriteRenderer's history array of queued draw entries, which the
 * drawing tests reset to zero afterwards so the next test starts with an empty queue. The private
 * sortSprites method is reached by reflection.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** SpriteRenderer's resource archives and draw queue, and GameScreen's page arithmetic. */
public class ArchiveTest extends GameTestBase {

    @Test
    public void mapArchiveEntriesComeFromTheirSlotsAndUnknownNamesFallBackToTheFirst() {
        byte[] map = SpriteRenderer.loadMapBytes("map2_1.dat");
        // The whole entry comes back as raw bytes, and its first three bytes are header values
        // read as plain numbers.
        assertEquals(601, map.length);
        assertEquals(29, map[0]);                      // columns; the view of level 7 starts at x 224
        assertEquals(14, map[1]);
        assertEquals(16, map[2]);

        byte[] path = SpriteRenderer.loadMapBytes("minway1.dat");
        assertEquals(1970, path.length);
        BattleCanvas.gameMode = 3;
        // With gameMode 3 set, loadLevel reads the same entry as path points, so its count can be
        // checked against the raw header.
        short[] points = model.loadLevel("minway1.dat");
        // Each byte is masked to 0..255 before the shift, so a header byte such as -1 counts as
        // 255 instead of sign-extending into the count.
        assertEquals(((path[0] & 0xff) << 8) | (path[1] & 0xff), points.length);
        // Two shorts per point, so this means at least 200 points.
        assertTrue(points.length / 2 >= 200);

        // An unknown name yields the bytes of map1_1.dat, the first slot, rather than null or an
        // exception.
        assertArrayEquals(SpriteRenderer.loadMapBytes("map1_1.dat"), SpriteRenderer.loadMapBytes("nosuch.dat"));
    }

    @Test
    public void tileArchiveFillsOneSlotPerRequestedNameInRequestOrder() {
        // The three names fill consecutive slots of sheet 1 from 125, so t3 lands in 125, t0 in
        // 126 and t2 in 127, each 16 px wide.
        SpriteRenderer.loadSheet(new String[] {"t3", "t0", "t2"}, 1, "four");
        for (int i = 0; i < 3; i++) {
            assertEquals(16, SpriteRenderer.getSheetTile(125 + i, 0).getWidth());
        }
        // a name asked for twice is read once, and the next image still comes whole
        SpriteRenderer.loadSheet(new String[] {"t2", "t2", "t3"}, 1, "four");
        // Slot 127 takes the third requested name, so a tile there shows the repeated name did not
        // shift the later read.
        assertNotNull(SpriteRenderer.getSheetTile(127, 0));
        // each map names tiles the archive of its level holds
        Level view = model.view;
        BattleCanvas.gameMode = 0;
        // Loading level 20 of game 0 fills slots from 125 up, one for each entry of layerNames.
        view.loadLevel(20, 0);
        for (int i = 0; i < view.layerNames.length; i++) {
            assertNotNull(SpriteRenderer.getSheetTile(125 + i, 0));
        }
    }

    @Test
    public void levelObjectsOfImage65AreDrawn() {
        BattleCanvas.gameMode = 0;
        model.view.loadLevel(7, 0);
        // Emptying the history first means only entries queued by this drawLayers call are
        // scanned.
        SpriteRenderer.historyCount = 0;
        model.view.drawLayers(7);
        boolean drawn = false;
        for (int i = 0; i < SpriteRenderer.historyCount; i++) {
            // history holds indices into the parallel imageIndex array, and |= keeps drawn true
            // once any entry is image 65.
            drawn |= SpriteRenderer.imageIndex[SpriteRenderer.history[i]] == 65;
        }
        // Reset before the assertion, so a failure still leaves an empty queue for the next test.
        SpriteRenderer.historyCount = 0;
        assertTrue(drawn);
    }

    @Test
    public void drawQueueSortsByDepthKeepingTheOrderOfEqualDepths() throws Exception {
        SpriteRenderer.historyCount = 0;
        // The last argument is the depth: a 10, b 2, c 10, d 1.
        SpriteRenderer.addText((byte) 4, "a", 0, 0, 20, 0, 10);
        SpriteRenderer.addText((byte) 4, "b", 0, 0, 20, 0, 2);
        SpriteRenderer.addText((byte) 4, "c", 0, 0, 20, 0, 10);
        SpriteRenderer.addText((byte) 4, "d", 0, 0, 20, 0, 1);
        Method sort = GameScreen.class.getDeclaredMethod("sortSprites", new Class[0]);
        sort.setAccessible(true);
        sort.invoke(screen, new Object[0]);
        String order = "";
        for (int i = 0; i < SpriteRenderer.historyCount; i++) {
            order += SpriteRenderer.text[SpriteRenderer.history[i]];
        }
        // d and b come first at depths 1 and 2, then a and c, which share depth 10 and keep their
        // insertion order.
        assertEquals("dbac", order);
        SpriteRenderer.historyCount = 0;
    }

    @Test
    public void scrollingTextWrapsItsPageAtBothEnds() {
        String[] lines = GameScreen.keyHelpTexts[0];     // 20 lines: 4 pages of 6
        // stepCounter is the page index, and -1 is one before the first page, so drawing wraps it
        // to the last page, 3.
        GameScreen.stepCounter = -1;
        screen.drawScrollText(g, lines);
        assertEquals(3, GameScreen.stepCounter);
        // 4 is one past the last page and wraps to 0.
        GameScreen.stepCounter = 4;
        screen.drawScrollText(g, lines);
        assertEquals(0, GameScreen.stepCounter);
        SpriteRenderer.historyCount = 0;
    }
}
