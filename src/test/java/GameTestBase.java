import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.runner.RunWith;

/**
 * Drives the running MIDlet's canvas the way the phone does: keyPressed/keyReleased for keys and
 * one paint per frame.
 */
@RunWith(MidletRunner.class)
public abstract class GameTestBase {
    GameScreen screen = GameMIDlet.instance.canvas;
    BattleCanvas model = screen.gameModel;
    Graphics g = Image.createImage(240, 320).getGraphics();

    @Before
    public void quiet() {
        GameScreen.soundOn = false;
        BattleCanvas.phase = 0;
        Level.setViewport(0, 0);
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.paint(g);
        }
    }

    /** Paints until the screen reaches the state, at most n frames. */
    void framesUntil(int state, int n) {
        for (int i = 0; i < n && GameScreen.state != state; i++) {
            screen.paint(g);
        }
        assertEquals(state, GameScreen.state);
    }

    void press(int key) {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    /** Holds a key for n frames, as a player keeps a phone key down. */
    void hold(int key, int n) {
        screen.keyPressed(key);
        frames(n);
        screen.keyReleased(key);
    }

    /** Loads a level and cuts its start trail short, so play begins with the chain at its start. */
    void startLevel(int mode, int level) {
        BattleCanvas.gameMode = (byte) mode;
        model.level = (byte) level;
        GameScreen.setState(GameScreen.STATE_LOADING);
        framesUntil(GameScreen.STATE_START_TRAIL, 200);
        model.effects.removeAllElements();
        GameScreen.setState(GameScreen.STATE_GAME);
    }

    /** Gives every ball of the car one colour (the tail keeps -1). */
    void paint(SnakePath car, int colour) {
        for (int i = 0; i < car.segments.size() - 1; i++) {
            ((short[]) car.segments.elementAt(i))[3] = (short) colour;
        }
    }

    /** Drops balls from the head until keep segments are left. */
    void trim(SnakePath car, int keep) {
        while (car.segments.size() > keep) {
            car.segments.removeElementAt(0);
        }
    }

    short[] seg(SnakePath car, int i) {
        return (short[]) car.segments.elementAt(i);
    }
}
