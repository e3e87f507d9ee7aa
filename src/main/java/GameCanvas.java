/*
 * Owns one game thread. Each pass of run drains the key events queued by the event thread and
 * routes them, with a capped time step, to the screen that screenState names. It then paints that
 * screen and the soft key labels into an offscreen image and copies that image to the display.
 * Screens change only through requestScreen, which unloads the old screen before opening the new
 * one. Sprites are blank images made on demand from the size table, and animations reach them
 * through frameTable and frameSprites, which the constructor builds once. Progress and settings
 * persist in two records of the "save" store; stage colours come from /stages.txt and from the
 * "download" store.
 */
import host.menu.api.core.MenuHost;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas that runs everything: the loop on its own thread, the keys, the three screens (4096
 * the menus, 131072 the help tutorials, 8192 the stage), the drawing helpers, the sprites and
 * animations, the strings, the saved game and the sound state.
 */
class GameCanvas extends Canvas implements Runnable {
    /**
     * Must be set before a canvas is constructed, because the constructor reads an application
     * property from it.
     */
    static MIDlet midlet;
    LevelMenu menuHost;
    GameScreen helpScreen;
    StageScreen stage;
    Resources resources = new Resources();
    GameFont font = new GameFont();
    /**
     * Offscreen frame that all drawing goes to; paint only copies it to the display.
     */
    Image screen;
    Graphics g;
    int width;
    int height;
    int globalTime;
    int timeoutCounter;
    int inputState;
    int screenState;
    boolean paused;
    boolean quitRequested;
    boolean menuDirty;
    boolean pendingNotice;
    boolean unloaded;
    boolean hostAvailable;
    String portalUrl;
    String[] stringCache;
    int flashStep;
    int flashLevel;
    // Key events from the event thread; a release carries the top bit
    int[] keyQueue = new int[32];
    /**
     * Count of valid entries in keyQueue, read and written only while holding keyQueue's lock.
     */
    int queued;
    // Soft key labels, slot 0 left and 1 right, -1 for none
    int[] buttons = { -1, -1 };
    Random random = new Random();
    int playingSound = -1;

    // Saved progress
    int levelsDone;
    int stagesDone;
    /**
     * 31 single-value slots, saved in order after the five progress ints.
     */
    int[][] slotValues = new int[31][1];
    int soundSetting;
    int optionsFlags;
    int helpFlags;
    // Saved settings
    boolean musicOn;
    boolean sfxOn;
    boolean soundOn;
    boolean vibrateOn;
    int controlMode;

    // Stage data and the stage to play
    int[][] colorTable = new int[31][9];
    int[] altColors = new int[9];
    int[][] menuRows = new int[13][5];
    /**
     * -1 while no stage is selected; stopStage puts it back.
     */
    int currentStage = -1;
    boolean menuLocked;
    boolean stageLocked;
    int pendingStage;
    boolean autoPlay;
    int stageSeed;
    int stageMode;
    int stageVariant;
    int stageTime;
    int stageLength;
    boolean useAltColors;

    // The art is missing: every sprite is a blank placeholder of its size. Each row is width,
    // height, then the sprite ids of that size.
    static final int[][] SPRITES = {
        { 240, 320, 236, 192, 282 },
        { 240, 120, 250, 254, 276 },
        { 180, 60, 242 },
        { 24, 24, 440, 444, 448, 452, 806, 2, 6, 10, 20, 42, 46, 50, 54, 58, 68, 72, 76, 80, 92, 96, 100, 104, 108,
          112, 116, 120, 124, 128, 136, 140, 144, 148, 152, 156, 160, 164 },
        { 32, 16, 428, 432 },
        { 16, 16, 456 },
        { 9, 6, 400, 436 },
        { 12, 12, 460, 464 },
        { 200, 8, 260, 272 },
        { 6, 16, 264, 268 },
        { 86, 98, 218, 969, 970, 971 },
        { 75, 170, 206, 1098, 1099 },
        { 75, 110, 230, 913, 914, 915 },
        { 40, 40, 288, 292, 296, 300, 304, 308, 312, 316, 320, 324, 330, 334, 338, 342, 346, 350, 354, 358, 362, 366 },
        { 240, 230, 14, 24, 30, 36, 62 },
        { 96, 32, 84, 88 },
        { 64, 64, 502, 503, 504 }
    };
    /**
     * Indexed by sprite id, so its length must exceed the largest id in SPRITES; null means not
     * loaded.
     */
    Image[] images = new Image[1101];

    // Animations: the id, then the sprite and duration in ms of each frame. The first has no id:
    // its header is entry 0, which an animator that was never started draws.
    static final int[][] ANIMATIONS = {
        { 0, 0, 1000 },
        { 912, 913, 120, 914, 120, 915, 120 },
        { 944, 502, 100, 503, 100, 504, 100 },
        { 968, 969, 150, 970, 150, 971, 150 },
        { 1097, 1098, 200, 1099, 200 }
    };
    /**
     * Large enough for every animation id and for the headers and frames packed from 1101; the
     * last frame lands at 1115.
     */
    int[] frameTable = new int[1120];
    int[] frameSprites = new int[1120];

    GameCanvas() {
        // Full-screen mode is set first, so getWidth and getHeight give the whole display for the
        // offscreen image.
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        screen = Image.createImage(width, height);
        g = screen.getGraphics();
        font.g = g;
        // Headers are packed from 1101 upward, past every sprite and animation id, so frame
        // entries never overwrite an id's slot.
        int next = 1101;
        for (int i = 0; i < ANIMATIONS.length; i++) {
            // In the first row, header and id are both 0, so the header write below replaces the
            // id write. frameTable[0] ends as 1 << 16: one frame, at entry 1, of sprite 0, which
            // drawSprite skips.
            int header = i == 0 ? 0 : next;
            // A row holds an id, then sprite/duration pairs: a row of 7 values gives (7 - 1) >> 1
            // = 3 frames.
            int count = ANIMATIONS[i].length - 1 >> 1;
            // The high half points at the header; for example, id 912 gets 1101 << 16, and its
            // three frames fill entries 1102 to 1104.
            frameTable[ANIMATIONS[i][0]] = header << 16;
            frameTable[header] = count << 16;
            for (int k = 0; k < count; k++) {
                frameTable[header + 1 + k] = ANIMATIONS[i][2 + 2 * k];
                frameSprites[header + 1 + k] = ANIMATIONS[i][1 + 2 * k];
            }
            // Moves past this header and its frames: 1101 + 3 + 1 = 1105 for the next animation.
            if (i > 0) { next += count + 1; }
        }
        hostAvailable = MenuHost.instance != null;
        // Read from the application descriptor; getAppProperty gives null when the attribute is
        // absent.
        portalUrl = midlet.getAppProperty("MIDlet-Info-URL");
        menuHost = new LevelMenu(this);
        helpScreen = new GameScreen(this);
        stage = new StageScreen(this);
    }

    public void run() {
        // With a saved game, only the strings of its language need loading; otherwise resetPlayer
        // sets the defaults, loads the strings and writes a fresh save.
        if (loadState()) { resources.load(0); }
        else { resetPlayer(); }
        reloadStage();
        menuHost.initialize();
        // screenState is still 0 here, so nothing is unloaded before the main menu opens.
        requestScreen(4096);
        long last = System.currentTimeMillis();
        while (!quitRequested) {
            long now = System.currentTimeMillis();
            // Caps the time step at 100 ms, so a long stall does not turn into one giant update.
            int dt = (int) Math.min(now - last, 100);
            last = now;
            int[] keys;
            // Copies and clears the queue under its lock, so the event thread can go on queueing
            // while this pass handles the copy.
            synchronized (keyQueue) {
                keys = new int[queued];
                System.arraycopy(keyQueue, 0, keys, 0, queued);
                queued = 0;
            }
            for (int i = 0; i < keys.length; i++) {
                // A release (top bit set, so negative) goes to the menu host whatever the screen,
                // with the bit masked off; a press goes only to the current screen.
                if (keys[i] < 0) { menuHost.resetInput(keys[i] & 0x7fffffff); }
                else if (screenState == 4096) { menuHost.handleInput(keys[i]); }
                else if (screenState == 131072) { helpScreen.handleInput(keys[i]); }
                else if (screenState == 8192) { stage.handleInput(keys[i]); }
            }
            // While paused, keys are still routed and frames still painted, but the clock and the
            // menu and help updates stand still.
            if (!paused) {
                globalTime += dt;
                if (screenState == 4096) { menuHost.update(dt); }
                else if (screenState == 131072) { helpScreen.update(dt); }
            }
            // Resets the clip first, since a painter may have left a smaller clip set.
            g.setClip(0, 0, width, height);
            fillRect(0, 0, width, height, 0);
            if (screenState == 4096) { menuHost.paint(); }
            else if (screenState == 131072) { helpScreen.render(); }
            else if (screenState == 8192) { stage.paint(); }
            // Drawn last, so the labels sit above every screen.
            drawButtons();
            repaint();
            // Waits for paint to run, so the offscreen image is not redrawn while it is still
            // being copied.
            serviceRepaints();
            try {
                // Aims at one frame every 40 ms and sleeps at least 5 ms even after a long frame;
                // 12 ms of work sleeps 28.
                Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) { }
        }
        // Reached only once quitRequested is set.
        menuHost.shutdown();
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics pg) {
        pg.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        // Key events arrive on the event thread, so they are only queued here for the game thread.
        queueKey(keyBits(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // Setting bit 31 makes the value negative, which is how run tells a release apart.
        queueKey(keyBits(keyCode) | 0x80000000);
    }

    void queueKey(int bits) {
        synchronized (keyQueue) {
            // Keys with no bits are dropped, and so are events beyond 32 until the next pass
            // drains the queue.
            if ((bits & 0x7fffffff) != 0 && queued < keyQueue.length) { keyQueue[queued++] = bits; }
        }
    }

    // One bit a key: up 1, down 2, left 4, right 8, right soft 64, left soft 128, fire 256, * 512,
    // # 1024, digit d 1 << (16 + d)
    int keyBits(int keyCode) {
        // Soft keys are matched by their raw codes before any game action is tried.
        if (keyCode == -6) { return 128; }
        if (keyCode == -7) { return 64; }
        // Shift binds looser than addition, so digit 5 gives 1 << 21.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) { return 1 << 16 + keyCode - KEY_NUM0; }
        if (keyCode == KEY_STAR) { return 512; }
        if (keyCode == KEY_POUND) { return 1024; }
        // Other keys map through the device's game actions; anything else gives 0, which queueKey
        // drops.
        switch (getGameAction(keyCode)) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 256;
            default: return 0;
        }
    }

    void clearHeldKey() {
        inputState = 0;
        timeoutCounter = 0;
    }

    void setPaused(boolean b) {
        paused = b;
    }

    void requestScreen(int s) {
        // The old screen releases its resources before screenState changes and the new screen
        // starts.
        if (screenState == 4096) { menuHost.unloadMenu(); }
        else if (screenState == 131072) { helpScreen.unloadSprites(); }
        screenState = s;
        if (s == 4096) { menuHost.open(); }
        else if (s == 131072) { helpScreen.init(); }
        else if (s == 8192) { stage.start(); }
    }

    static void fail(int code, String file, int line) {
        // Only reports the problem; the caller carries on afterwards.
        System.err.println("fail " + code + " at " + file + ":" + line);
    }

    static void check(boolean ok, String file, int line) {
        if (!ok) { fail(0, file, line); }
    }

    // Drawing, on the frame being painted

    void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    void fillRect(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    void drawDot(int cx, int cy, int radius, int r, int gr, int b) {
        drawPanel(cx, cy, radius, radius, r, gr, b);
    }

    // A filled ellipse with half axes w and h
    void drawPanel(int cx, int cy, int w, int h, int r, int gr, int b) {
        g.setColor(r, gr, b);
        // fillArc takes the bounding box, so half axis w spans 2w starting at cx - w.
        g.fillArc(cx - w, cy - h, w << 1, h << 1, 0, 360);
    }

    void drawHighlight(int y, boolean b1, boolean b2) {
        // Spans the width less 14 pixels on each side, from one pixel above y to four pixels past
        // the font height.
        fillRect(14, y - 1, width - 28, font.height() + 4, 3035237);
    }

    void drawLeftArrow(int x, int y) {
        g.setColor(16777215);
        g.fillTriangle(x + 5, y - 5, x + 5, y + 5, x, y);
    }

    void drawRightArrow(int x, int y) {
        g.setColor(16777215);
        g.fillTriangle(x, y - 5, x, y + 5, x + 5, y);
    }

    void drawUpArrow(int x, int y) {
        g.setColor(16777215);
        g.fillTriangle(x - 5, y, x + 5, y, x, y - 5);
    }

    void drawDownArrow(int x, int y) {
        g.setColor(16777215);
        g.fillTriangle(x - 5, y, x + 5, y, x, y + 5);
    }

    void drawNumber(int x, int y, int align, boolean flag, int value) {
        String s = String.valueOf(value);
        font.drawText(s, 0, s.length(), x, y, align);
    }

    void showButton(int labelId, int slot) {
        buttons[slot] = labelId;
    }

    void hideButton(int slot) {
        buttons[slot] = -1;
    }

    void drawOverlay() {
        fillRect(0, height - 19, width, 19, 0);
    }

    void drawButtons() {
        g.setClip(0, 0, width, height);
        font.setColor(16777215);
        for (int slot = 0; slot < 2; slot++) {
            if (buttons[slot] >= 0) {
                String s = resources.strings[buttons[slot]];
                // The left label starts 3 pixels in; the right label ends 3 pixels from the right
                // edge.
                int x = slot == 0 ? 3 : width - 3 - font.stringWidth(s, 0, s.length());
                // Align 8 puts the bottom of the text 2 pixels above the bottom of the screen.
                font.drawText(s, 0, s.length(), x, height - 2, 8);
            }
        }
    }

    // Sprites

    int spriteSize(int id, int axis) {
        // Axis 0 gives a row's width and 1 its height; ids are searched from column 2 of each row.
        for (int i = 0; i < SPRITES.length; i++) {
            for (int j = 2; j < SPRITES[i].length; j++) {
                if (SPRITES[i][j] == id) { return SPRITES[i][axis]; }
            }
        }
        // An unknown id gets size 0, which loadSprite treats as no sprite.
        return 0;
    }

    int spriteWidth(int id) {
        return spriteSize(id, 0);
    }

    int spriteHeight(int id) {
        return spriteSize(id, 1);
    }

    void loadSprite(int id, boolean b) {
        if (images[id] == null) {
            int w = spriteWidth(id);
            int h = spriteHeight(id);
            // An all-zero pixel array with alpha processing gives a fully transparent image of the
            // listed size.
            if (w > 0) { images[id] = Image.createRGBImage(new int[w * h], w, h, true); }
        }
    }

    void releaseSprite(int id) {
        images[id] = null;
    }

    void releaseImages() {
        // A fresh array drops every image at once; a sprite comes back on its next loadSprite.
        images = new Image[images.length];
    }

    void drawSprite(int id, int x, int y) {
        // Id 0 and unloaded ids draw nothing.
        if (id > 0 && images[id] != null) { g.drawImage(images[id], x, y, Graphics.TOP | Graphics.LEFT); }
    }

    // Animations: frameTable[id] holds its header's index in the high half, the header holds the
    // frame count there, and each frame's entry is its duration.

    int resolveFrame(int header, int frame) {
        // Frames follow their header directly: frame 2 of header 1101 is entry 1104.
        return header + 1 + frame;
    }

    void drawFrame(int entry, int x, int y, int offset) {
        drawSprite(frameSprites[entry], x, y);
    }

    void drawFrameMirrored(int entry, int x, int y, int offset) {
        Image image = images[frameSprites[entry]];
        if (image != null) {
            // TRANS_MIRROR flips the image left to right before it is placed at x, y.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Loads the sprites of an animation
    void loadAnimation(int id, boolean b) {
        int header = frameTable[id] >> 16;
        // The frame count comes from the header's high half: id 944 resolves to header 1105 with 3
        // frames, sprites 502 to 504.
        for (int k = 0; k < frameTable[header] >> 16; k++) { loadSprite(frameSprites[resolveFrame(header, k)], b); }
    }

    // Frees the sprites of an animation
    void releaseAnimation(int id) {
        int header = frameTable[id] >> 16;
        for (int k = 0; k < frameTable[header] >> 16; k++) { releaseSprite(frameSprites[resolveFrame(header, k)]); }
    }

    // Maths: 65536 is a full turn, results are scaled by 1 << 14

    int sin(int a) {
        // A quarter turn, 16384, gives sin 1.0, which is returned as 16384.
        return (int) (Math.sin(a * Math.PI / 32768) * 16384);
    }

    int cos(int a) {
        return (int) (Math.cos(a * Math.PI / 32768) * 16384);
    }

    int damp(int v, int dt) {
        // Scales v down linearly with dt: v = 1000 at dt = 128 gives 1000 * 384 / 512 = 750, and
        // any dt of 512 or more gives 0.
        return v * (512 - Math.min(dt, 512)) / 512;
    }

    int nextRandom() {
        return random.nextInt();
    }

    int firstSetBit(int x) {
        for (int i = 0; i < 32; i++) {
            if ((x & 1 << i) != 0) { return i; }
        }
        // Also gives 0 when x has no bits set, the same result as for an odd x.
        return 0;
    }

    int lastSetBit(int x) {
        for (int i = 31; i >= 0; i--) {
            if ((x & 1 << i) != 0) { return i; }
        }
        // Also gives 0 for x = 0, the same as for x = 1.
        return 0;
    }

    // Text resource resId, a line an entry
    int splitText(String[] lines, int resId, int max) {
        return Resources.readLines("/text/" + resId + ".txt", lines, max);
    }

    // Saved game: record 1 of "save" holds the progress, record 2 the settings

    void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record 1 layout, which loadState reads back in this order: five ints, then the 31
            // slot values, 144 bytes in all.
            out.writeInt(levelsDone);
            out.writeInt(stagesDone);
            out.writeInt(soundSetting);
            out.writeInt(optionsFlags);
            out.writeInt(helpFlags);
            for (int i = 0; i < 31; i++) { out.writeInt(slotValues[i][0]); }
            writeRecord(1, bytes.toByteArray());
        } catch (Exception e) { fail(1, "GameCanvas.java", 0); }
        // Settings are written even when writing the progress failed.
        saveSettings();
    }

    void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record 2 layout: four booleans, then two ints, 12 bytes in all.
            out.writeBoolean(musicOn);
            out.writeBoolean(sfxOn);
            out.writeBoolean(soundOn);
            out.writeBoolean(vibrateOn);
            out.writeInt(controlMode);
            out.writeInt(LanguageSettings.index);
            writeRecord(2, bytes.toByteArray());
        } catch (Exception e) { fail(2, "GameCanvas.java", 0); }
    }

    void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("save", true);
        try {
            // setRecord needs the record to exist, so empty records are added until id does;
            // record ids in a new store start at 1.
            while (store.getNumRecords() < id) { store.addRecord(null, 0, 0); }
            store.setRecord(id, data, 0, data.length);
        } finally {
            // Each open of the store is matched by a close, even when writing throws.
            store.closeRecordStore();
        }
    }

    // Reads the saved game back; false when there is none
    boolean loadState() {
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                // Both records are needed; a store holding only progress counts as no save.
                if (store.getNumRecords() < 2) { return false; }
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                levelsDone = in.readInt();
                stagesDone = in.readInt();
                soundSetting = in.readInt();
                optionsFlags = in.readInt();
                helpFlags = in.readInt();
                for (int i = 0; i < 31; i++) { slotValues[i][0] = in.readInt(); }
                in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
                musicOn = in.readBoolean();
                sfxOn = in.readBoolean();
                soundOn = in.readBoolean();
                vibrateOn = in.readBoolean();
                controlMode = in.readInt();
                LanguageSettings.index = in.readInt();
                return true;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    // Puts back the new-game progress and settings and saves them
    void resetPlayer() {
        levelsDone = 0;
        stagesDone = 0;
        soundSetting = 0;
        optionsFlags = 0;
        helpFlags = 0;
        for (int i = 0; i < 31; i++) { slotValues[i][0] = 0; }
        musicOn = true;
        sfxOn = true;
        soundOn = true;
        vibrateOn = true;
        controlMode = 1;
        LanguageSettings.index = 0;
        // Strings load after the language index is reset, so table 0 comes from the first
        // language.
        resources.load(0);
        saveState();
    }

    // Sound: there is no audio data, so only the state is kept

    void playSound(int id) {
        if (sfxOn) {
            // Only when effects are on; menuDirty flags the change.
            playingSound = id;
            menuDirty = true;
        }
    }

    void stopSound(int id) {
        // Clears only if that id is the one playing, so stopping an older sound leaves a newer
        // one.
        if (playingSound == id) { playingSound = -1; }
    }

    void toggleMusic() {
        musicOn = !musicOn;
    }

    void toggleSfx() {
        sfxOn = !sfxOn;
    }

    // Stage data: /stages.txt holds a line of nine colour values for each stage, then the rows of
    // the controls gallery. A downloaded pack's first nine bytes are its colours.
    void reloadStage() {
        String[] lines = new String[44];
        Resources.readLines("/stages.txt", lines, 44);
        for (int i = 0; i < 44; i++) {
            int[] row = i < 31 ? colorTable[i] : menuRows[i - 31];
            // The trailing space lets the last value end at a space too: "10 20 30" parses as 10,
            // 20 and 30.
            String line = lines[i] + " ";
            for (int j = 0, start = 0; j < row.length; j++) {
                int end = line.indexOf(' ', start);
                // A line needs at least as many values as its row; otherwise indexOf gives -1 and
                // substring throws.
                row[j] = Integer.parseInt(line.substring(start, end));
                start = end + 1;
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore("download", true);
            if (store.getNumRecords() > 0) {
                byte[] pack = store.getRecord(1);
                // Masking with 255 maps signed bytes to 0 to 255, so byte -1 gives 255; with no
                // pack record, altColors keep their earlier values.
                for (int i = 0; i < 9 && i < pack.length; i++) { altColors[i] = pack[i] & 255; }
            }
            store.closeRecordStore();
        } catch (Exception e) { }
    }

    void selectStage(int n) {
        // Reloads first so that altColors reflect the latest downloaded pack.
        reloadStage();
        currentStage = n;
        stageMode = 1;
        stageVariant = 0;
        stageSeed = n;
        autoPlay = false;
    }

    void stopStage() {
        currentStage = -1;
    }
}
