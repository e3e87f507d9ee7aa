import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless mode (240x320, game.jad) and presses keys on
 * its canvas as a user does.
 */
class Harness {
    /**
     * These are key codes passed straight to keyPressed; the canvas takes these negative values as
     * directions and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static boolean started;
    static GameCanvas canvas;

    /** A new game: the saved game and the downloaded pack are wiped first. */
    static GameCanvas newGame() throws Exception {
        stop();
        wipe("save");
        wipe("download");
        return start();
    }

    static void wipe(String store) {
        // Deleting a store that does not exist throws, and that is ignored, so a first run with no
        // store goes on.
        try { RecordStore.deleteRecordStore(store); } catch (Exception e) { }
    }

    /** Starts the MIDlet (anew, keeping the record stores) and waits until its menu takes keys. */
    static GameCanvas start() throws Exception {
        stop();
        // Headless.main starts the emulator once; later starts reinitialise only the MIDlet.
        if (!started) {
            started = true;
            Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet", "--propertiesjad", "game.jad" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor(() -> GameCanvas.midlet != null && ((GameMIDlet) GameCanvas.midlet).canvas != null);
        canvas = ((GameMIDlet) GameCanvas.midlet).canvas;
        // The menu takes keys only after globalTime passes 450, and presses before that would be
        // lost.
        waitFor(() -> canvas.screenState == 4096 && canvas.globalTime > 450);
        return canvas;
    }

    /** Ends the running MIDlet's loop, as quitting does. */
    static void stop() throws Exception {
        if (canvas != null) {
            canvas.quitRequested = true;
            // Gives the loop time to see the flag and end before the stores are wiped or a new
            // MIDlet starts.
            Thread.sleep(200);
            canvas = null;
            // Cleared so that start() waits for the new MIDlet and not the old one.
            GameCanvas.midlet = null;
        }
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Down and up each get their own frame, so one press is never taken as a held key.
            canvas.keyPressed(key);
            frame();
            canvas.keyReleased(key);
            frame();
        }
    }

    /** Waits until the loop has taken the queued keys and run a frame after them. */
    static void frame() throws Exception {
        // The quitRequested check lets a key that quits the game return here instead of timing
        // out.
        waitFor(() -> canvas.queued == 0 || canvas.quitRequested);
        // A change of globalTime after the queue empties shows that a frame ran after the key.
        int time = canvas.globalTime;
        waitFor(() -> canvas.globalTime != time || canvas.quitRequested);
    }

    static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) { throw new AssertionError("timed out"); }
            Thread.sleep(5);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static String label(MenuItem item) {
        return canvas.resources.strings[item.label];
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        canvas.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops alpha so that only RGB is compared.
        return rgb[0] & 0xffffff;
    }
}
