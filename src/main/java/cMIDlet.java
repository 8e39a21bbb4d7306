import javax.microedition.lcdui.Display;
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
        // The constructor publishes the MIDlet before startApp creates the game.
        cMIDlet.instance = this;
    }

    public final void startApp() {
        // startApp also runs on every resume. The canvas is built only on the first call, and
        // later calls only redraw and resume it.
        if (cMIDlet.game == null) {
            cMIDlet.game = new PopwwGame();
        }
        else {
            cMIDlet.game.refreshScreen();
            // The host delivers the hideNotify of setCurrent after its showNotify, which would
            // leave the game paused: a showNotify queued behind both lets it run again, on the
            // pause menu that hideNotify opened.
            final Display display = Display.getDisplay(this);
            display.callSerially(new Runnable() {
                public void run() {
                    display.callSerially(new Runnable() {
                        public void run() {
                            cMIDlet.game.showNotify();
                        }
                    });
                }
            });
        }
    }

    public final void pauseApp() {
        if (cMIDlet.game != null) {
            cMIDlet.game.requestRedraw();
            // The host sends no hideNotify when it pauses the MIDlet: the game stops as if hidden.
            cMIDlet.game.hideNotify();
        }
    }

    public final void destroyApp(final boolean unconditional) {
        if (cMIDlet.game != null) {
            // Releasing the display comes before notifyDestroyed, after which the MIDlet gets no
            // further calls.
            cMIDlet.game.releaseDisplay();
        }
        this.notifyDestroyed();
    }
}
