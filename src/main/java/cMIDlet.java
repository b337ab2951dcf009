/*
 * MIDlet entry point: the constructor keeps the instance and creates the canvas, and lifecycle
 * calls are forwarded to it.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
    public static final long _id = -1L;
    public static cMIDlet instance;
    public static GolfCanvas game;

    public cMIDlet() {
        instance = this;
        game = new GolfCanvas();
    }

    public final void startApp() {
        // startApp runs on the first start and on each resume.
        game.releaseGameSession();
    }

    public final void pauseApp() {
        game.pauseGame();
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
