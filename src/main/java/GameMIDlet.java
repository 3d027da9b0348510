/*
 * Runs the game loop: the constructor stores the static instance and starts a thread that repaints
 * the GameScreen every frameDelay milliseconds, and startApp shows that canvas. Calling shutdown
 * clears thread, which ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    static short frameDelay = 100; //游戏循环帧间隔时间(ms)


    GameScreen canvas = new GameScreen();
    Thread thread;

    static GameMIDlet instance;

    public GameMIDlet() {
        instance = this;
        thread = new Thread(this);
        thread.start();
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // run checks thread on each pass, so clearing it ends the loop after the current sleep.
        thread = null;
    }

    public static void shutdown() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // instance is null afterwards, so a second shutdown call throws NullPointerException.
        instance = null;
    }

    /**
     * Loops until destroyApp clears thread, and any exception is swallowed so one failed frame
     * never stops the repaints.
     */
    public void run() {
        while (thread != null) {
            try {
                thread.sleep(frameDelay);
                canvas.repaint();
            }
            catch (Exception e) {
            }
        }
    }
}
