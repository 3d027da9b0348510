/*
 * Loads five sounds from resources into a static array of prefetched Players, pairing each file
 * with the MIME type at the same index. play stops every other sound before starting the chosen
 * one, so only one sound plays at a time, and it does nothing while playLock is nonzero. Until an
 * instance has been constructed every slot is null: play then swallows the resulting exception,
 * while stop and closeAll skip null slots, so all three do nothing. closeAll releases the players.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundManager {

    static String[] soundFiles = {
            "changeball.wav",
            "pushball.wav",
            "menu.mid",
            "removeball.wav",
            "comeball.mid"};
    static String[] mimeTypes = {
            "audio/x-wav",
            "audio/x-wav",
            "audio/midi",
            "audio/x-wav",
            "audio/midi"
    };

    /**
     * players is sized from mimeTypes, so soundFiles must be at least as long and the two lists
     * must stay in step.
     */
    private static Player[] players = new Player[mimeTypes.length];
    static int playLock = 0;
    static int activeIndex = 0;

    public SoundManager() {
        for (int i = 0; i < players.length; i++) {
            InputStream is = getClass().getResourceAsStream("/" + soundFiles[i]);
            try {
                players[i] = Manager.createPlayer(is, mimeTypes[i]);
                players[i].realize();
                players[i].prefetch();
                // Index 2 (menu.mid) loops indefinitely because of the count -1, and every other
                // sound plays once.
                if (i == 2) {
                    players[i].setLoopCount(-1);
                }
                else {
                    players[i].setLoopCount(1);
                }
            }
            catch (Exception e) {
                // A failed load leaves that slot null, and later calls pass over it or swallow the
                // error.
                e.printStackTrace();
            }
        }
    }

    public static void play(int index) {
        if (playLock == 0) {
            stopOthers(index); //停止其它音效
            try {
                // A sound that is already playing is not restarted from the beginning.
                if (players[index].getState() != Player.STARTED) { //播放未结束
                    players[index].start();
                }
            }
            catch (MediaException me) {
            }
            catch (Exception e) {
            }
        }
    }

    //停止指定音效
    public static final void stop(int index) {
        try {
            if (players[index] != null) {
                players[index].stop();
            }
        }
        catch (MediaException me) {

        }
    }

    //停止其它音效
    public static final void stopOthers(int index) {
        for (int i = 0; i < players.length; i++) {
            if (i != index) {
                stop(i);
            }
        }
    }

    //停止所有音效
    public static final void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }

    //关闭所有音效
    public static final void closeAll() {
        // A slot whose load failed stays null and is passed over.
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
    }
}
