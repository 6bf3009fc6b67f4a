/*
 * Shows a single GameCanvas, which is created on the first startApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    private GameCanvas gameCanvas = null;

    protected void startApp() {
        // startApp can run again after a pause, and reusing the canvas keeps a single connection
        // thread.
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
