import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one game canvas, whose constructor shows it and
 * starts its thread.
 */
public final class cMIDlet extends MIDlet
{
    public static cMIDlet instance;
    public static PopwwGame game;

    public cMIDlet() {
        cMIDlet.instance = this;
    }

    public final void startApp() {
        if (cMIDlet.game == null) {
            cMIDlet.game = new PopwwGame();
        }
        else {
            cMIDlet.game.refreshScreen();
        }
    }

    public final void pauseApp() {
        if (cMIDlet.game != null) {
            cMIDlet.game.requestRedraw();
        }
    }

    public final void destroyApp(final boolean unconditional) {
        if (cMIDlet.game != null) {
            cMIDlet.game.releaseDisplay();
        }
        this.notifyDestroyed();
    }
}
