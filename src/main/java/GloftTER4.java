import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It creates and shows the one GameCanvas on the first start; the host's pause and
 * resume reach the canvas as hideNotify() and showNotify(). The canvas' own thread runs the game.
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
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // setCurrent() of the canvas already shown would hide it again after showing it
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.hideNotify();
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
