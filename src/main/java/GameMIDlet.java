import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the canvas, shows it full screen and starts its loop.
 */
public class GameMIDlet extends MIDlet {
    GameCanvas canvas;

    protected void startApp() {
        // startApp also runs after a pause. Only the first call builds the canvas and starts its
        // thread; later calls unpause.
        if (canvas == null) {
            GameCanvas.midlet = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            canvas.setPaused(false);
        }
    }

    protected void pauseApp() {
        canvas.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {}
}
