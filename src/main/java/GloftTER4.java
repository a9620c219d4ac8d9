import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates the one GameCanvas on the first start and shows it again on resume;
 * the canvas' own thread runs the game.
 */
public final class GloftTER4 extends MIDlet {
    static GloftTER4 instance;

    private GameCanvas canvas;

    public GloftTER4() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    /**
     * Ends the game thread, which saves progress on its way out.
     */
    protected void destroyApp(boolean unconditional) {
        GameCanvas.gameState = -1;
    }

    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
