/*
 * Launches the game on the first startApp and ignores later calls, so a resume does not build a
 * second ScreenManager.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

    private static boolean started;

    public final void startApp() {
        if (!started) {
            new ScreenManager(this, (byte)0, (short)148, (short)6).start();
            started = true;
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }
}
