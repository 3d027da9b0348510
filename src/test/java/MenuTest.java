/*
 * Tests the screens before a game. GameTestBase's press and frames drive them, and each test reads
 * GameScreen's static state, the stepCounter cursor, soundOn and selectedSlot after each key.
 * Tests interleave frames between setState and key presses wherever a screen is meant to be drawn
 * before it takes input. One test swaps SoundManager's private players array by reflection and
 * restores it in a finally block. Another saves, reloads and deletes best levels in the record
 * store and checks what reads back.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

/** The screens before a game: logos, music prompt, title, sound settings, help, about, level select. */
public class MenuTest extends GameTestBase {

    @Test
    public void logosLeadThroughThePromptToTheTitleWithMusicOn() {
        // Starting at the third logo, painting alone advances to the sound prompt within 30
        // frames.
        GameScreen.setState(GameScreen.STATE_LOGO_3);
        framesUntil(GameScreen.STATE_SOUND_PROMPT, 30);
        // The left soft key answers yes: sound comes on and the loading screen shows, then the
        // title.
        press(GameScreen.KEY_SOFT_LEFT);
        assertTrue(GameScreen.soundOn);
        assertEquals(GameScreen.STATE_LOADING_SCREEN, GameScreen.state);
        framesUntil(GameScreen.STATE_TITLE, 20);

        GameScreen.setState(GameScreen.STATE_SOUND_PROMPT);
        // The right soft key answers no, turning sound off but going on to the same loading
        // screen.
        press(GameScreen.KEY_SOFT_RIGHT);
        assertFalse(GameScreen.soundOn);
        assertEquals(GameScreen.STATE_LOADING_SCREEN, GameScreen.state);
    }

    @Test
    public void titleCyclesSixOptionsAndOpensEach() {
        GameScreen.setState(GameScreen.STATE_TITLE);
        // Left from option 0 wraps to 5, and right wraps back to 0, so the cursor cycles through
        // six options.
        press(GameScreen.KEY_LEFT);
        assertEquals(5, GameScreen.stepCounter);
        press(GameScreen.KEY_RIGHT);
        assertEquals(0, GameScreen.stepCounter);
        // The entries are in cursor order, 0 to 5.
        byte[] opens = {GameScreen.STATE_CHOOSE_GAME_FOR_LEVEL, GameScreen.STATE_CHOOSE_GAME, GameScreen.STATE_SOUND_SETTINGS,
                GameScreen.STATE_HELP_PAGES, GameScreen.STATE_ABOUT, GameScreen.STATE_EXIT};
        for (int option = 0; option < opens.length; option++) {
            // Each option starts from a freshly set title state, with one painted frame before
            // fire.
            GameScreen.setState(GameScreen.STATE_TITLE);
            GameScreen.stepCounter = option;
            frames(1);
            press(GameScreen.KEY_FIRE);
            assertEquals(opens[option], GameScreen.state);
        }
    }

    @Test
    public void soundSettingsToggleAndReturn() {
        GameScreen.setState(GameScreen.STATE_TITLE);
        // Option 2 opens sound settings, where left turns sound on and right turns it off.
        GameScreen.stepCounter = 2;
        press(GameScreen.KEY_FIRE);
        press(GameScreen.KEY_LEFT);
        assertTrue(GameScreen.soundOn);
        press(GameScreen.KEY_RIGHT);
        assertFalse(GameScreen.soundOn);
        frames(1);
        // The right soft key returns to the title.
        press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_TITLE, GameScreen.state);
    }

    @Test
    public void aSoundThatFailedToLoadLeavesTheOthersWorking() throws Exception {
        // players is a private static field, so it is read and set by reflection, with null as the
        // receiver.
        Field slots = SoundManager.class.getDeclaredField("players");
        slots.setAccessible(true);
        Object loaded = slots.get(null);
        Player pop = Manager.createPlayer(getClass().getResourceAsStream("/pushball.wav"), "audio/x-wav");
        // Only slot 1 holds a player. The null slots stand for sounds that did not load, and play,
        // stop, stopAll and closeAll must pass over them.
        slots.set(null, new Player[] {null, pop, null, null, null});
        try {
            SoundManager.play(1);
            SoundManager.stop(0);
            SoundManager.stopAll();
            SoundManager.closeAll();
            // closeAll still closes the one real player.
            assertEquals(Player.CLOSED, pop.getState());
        } finally {
            // The loaded players go back in even if an assertion fails, so later tests keep their
            // sounds.
            slots.set(null, loaded);
        }
    }

    @Test
    public void destroyEndsTheRepaintLoop() throws Exception {
        // The thread is taken before destroyApp, and join waits up to two seconds for it to
        // finish.
        Thread loop = GameMIDlet.instance.thread;
        GameMIDlet.instance.destroyApp(true);
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test
    public void helpTurnsSectionsAndPagesAndAboutReturns() {
        GameScreen.setState(GameScreen.STATE_TITLE);
        // Option 3 opens help.
        GameScreen.stepCounter = 3;
        press(GameScreen.KEY_FIRE);
        frames(1);
        // the first game's text has 38 lines: 8 pages of 5, and the cursor stops on the last
        for (int i = 0; i < 10; i++) {
            // Ten downs against eight pages test the stop at the last page rather than a wrap.
            press(GameScreen.KEY_DOWN);
            frames(1);
        }
        assertEquals(7, GameScreen.stepCounter);
        // Left turns to another section and resets the page to 0.
        press(GameScreen.KEY_LEFT);
        assertEquals(0, GameScreen.stepCounter);
        frames(1);
        press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_TITLE, GameScreen.state);

        // Option 4 opens about, and after two frames the right soft key returns to the title.
        GameScreen.stepCounter = 4;
        press(GameScreen.KEY_FIRE);
        frames(2);
        press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_TITLE, GameScreen.state);
    }

    @Test
    public void levelSelectOffersLevelsUpToTheBestAndStartsTheChosenOne() {
        // One entry per game mode. Entry 0 is 3, so the first game offers levels up to 3.
        GameScreen.bestScores = new int[] {3, 1, 9, 1};
        GameScreen.setState(GameScreen.STATE_CHOOSE_GAME_FOR_LEVEL);
        frames(1);
        press(GameScreen.KEY_FIRE);
        assertEquals(GameScreen.STATE_LEVEL_SELECT, GameScreen.state);
        for (int i = 0; i < 4; i++) {
            press(GameScreen.KEY_RIGHT);
            frames(1);
        }
        // Four rights stop at slot 3, the best level, without wrapping.
        assertEquals(3, GameScreen.selectedSlot);
        press(GameScreen.KEY_LEFT);
        // Left back to slot 2 and fire load level 2, so the slot number is the level number.
        press(GameScreen.KEY_FIRE);
        assertEquals(GameScreen.STATE_LOADING, GameScreen.state);
        assertEquals(2, model.level);

        // a best level past the mode's last (saved after its last level) stops at the last
        BattleCanvas.gameMode = 2;
        GameScreen.setState(GameScreen.STATE_LEVEL_SELECT);
        for (int i = 0; i < 12; i++) {
            press(GameScreen.KEY_RIGHT);
        }
        assertEquals(7, GameScreen.selectedSlot);
        // The right soft key steps back one screen at a time, to mode choice and then the title.
        press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_CHOOSE_GAME_FOR_LEVEL, GameScreen.state);
        press(GameScreen.KEY_SOFT_RIGHT);
        assertEquals(GameScreen.STATE_TITLE, GameScreen.state);
    }

    @Test
    public void bestLevelsSurviveTheRecordStore() throws Exception {
        GameScreen.bestScores = new int[] {5, 3, 2, 4};
        // saveScores writes all four, and loadScores reads them back over the dummy values and
        // returns true.
        screen.saveScores();
        GameScreen.bestScores = new int[] {1, 1, 1, 1};
        assertTrue(screen.loadScores());
        assertArrayEquals(new int[] {5, 3, 2, 4}, GameScreen.bestScores);

        // an empty store leaves the levels as they are
        screen.deleteRecords();
        assertFalse(screen.loadScores());
        assertArrayEquals(new int[] {5, 3, 2, 4}, GameScreen.bestScores);
        try {
            // getNumRecords throwing RecordStoreNotOpenException shows that loadScores closed the
            // store after finding it empty.
            screen.recordStore.getNumRecords();
            fail("the empty store was left open");
        } catch (RecordStoreNotOpenException closed) {
        }

        // from that empty store, every later improvement is the one read back
        BattleCanvas.gameMode = 1;
        // Mode 1 improves twice. The record read back holds 6, with the other modes' in-memory
        // entries 5, 2 and 4 saved beside it.
        screen.updateBestScore(4);
        screen.updateBestScore(6);
        GameScreen.bestScores = new int[] {1, 1, 1, 1};
        assertTrue(screen.loadScores());
        assertArrayEquals(new int[] {5, 6, 2, 4}, GameScreen.bestScores);
    }
}
