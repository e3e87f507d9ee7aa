/*
 * Opens each Extras gallery and the help tutorials with key presses on the running MIDlet, then
 * checks selections, pixels, loaded images and screen states. unlocked() saves a progressed game
 * and restarts it, so every test built on it reads that progress back from the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExtrasTest extends Harness {
    /** A saved game with stages 0-2 done, all options, controls 0-2 and 4, and tutorials 1-5 open. */
    static LevelMenu unlocked() throws Exception {
        newGame();
        canvas.levelsDone = 15;
        canvas.stagesDone = 7;
        // 7|16|32|64|256 is 375, which sets bits 0-2, 4-6 and 8.
        canvas.optionsFlags = 7 | 16 | 32 | 64 | 256;
        canvas.helpFlags = 31;
        canvas.saveState();
        start();
        press(DOWN, DOWN, FIRE);
        assertSame(canvas.menuHost.subMenu, canvas.menuHost.currentMenu);
        return canvas.menuHost;
    }

    /**
     * Packs three entries into one 0xRRGGBB value, the form pixel() returns; for example {18, 52,
     * 86} gives 0x123456. An entry over 255 would spill into the next channel.
     */
    static int rgb(int[] colours, int first) {
        return colours[first] << 16 | colours[first + 1] << 8 | colours[first + 2];
    }

    @Test
    public void theStageGallerySlidesBetweenDoneStages() throws Exception {
        LevelMenu menu = unlocked();
        press(FIRE);
        assertSame(menu.stageMenu, menu.currentMenu);
        assertEquals(2, menu.stageMenu.selected);
        // The slide must end, and one more frame be painted, before the centre pixel shows the
        // stage's first colour.
        waitFor(() -> !menu.movingDown);
        frame();
        assertEquals(rgb(canvas.colorTable[2], 0), pixel(120, 160));
        press(UP);
        assertTrue(menu.movingUp);
        assertEquals(1, menu.stageMenu.selected);
        waitFor(() -> !menu.movingUp);
        frame();
        assertEquals(rgb(canvas.colorTable[1], 0), pixel(120, 160));
        // From 1, UP reaches 0 and then wraps to 2, the last done stage.
        press(UP, UP);
        assertEquals(2, menu.stageMenu.selected);
    }

    @Test
    public void theOptionsGalleryPlaysTheSelectedItemsAnimation() throws Exception {
        LevelMenu menu = unlocked();
        press(DOWN, FIRE);
        assertSame(menu.optionsMenu, menu.currentMenu);
        assertEquals(0, menu.optionsMenu.selected);
        assertEquals(canvas.frameTable[968] >> 16, menu.levelRenderer.startFrame);
        // Changing the item while frame 2 plays checks that the new item's animation starts afresh
        // at its own start frame.
        waitFor(() -> menu.levelRenderer.currentFrame == 2);
        press(DOWN);
        assertEquals(canvas.frameTable[1097] >> 16, menu.levelRenderer.startFrame);
        assertNotNull(canvas.images[1098]);
        press(SOFT_RIGHT);
        assertNull(canvas.images[1098]);
    }

    @Test
    public void theControlsGalleryMovesOverItsOpenRows() throws Exception {
        LevelMenu menu = unlocked();
        press(DOWN, DOWN, FIRE);
        assertSame(menu.controlsMenu, menu.currentMenu);
        assertEquals(0, menu.controlsMenu.selected);
        // Row 3 is closed, so DOWN goes 0, 1, 2, 4 and then wraps.
        press(DOWN, DOWN, DOWN);
        assertEquals(4, menu.controlsMenu.selected);
        press(DOWN);
        assertEquals(0, menu.controlsMenu.selected);
    }

    @Test
    public void theControlsLabelsFitOnTheScreenInEachLanguage() throws Exception {
        newGame();
        Resources table = new Resources();
        // Dutch (1) runs before English (0), which leaves index 0 set for later tests in the same
        // JVM.
        for (int language = 1; language >= 0; language--) {
            LanguageSettings.index = language;
            table.load(0);
            for (int id = 136; id <= 145; id++) {
                assertTrue(table.strings[id], canvas.font.stringWidth(table.strings[id], 0, table.strings[id].length()) <= canvas.width);
            }
        }
    }

    @Test
    public void aNewGameShowsEachGallerysPlaceholder() throws Exception {
        newGame();
        LevelMenu menu = canvas.menuHost;
        // Each SOFT_RIGHT returns to the submenu on its previous row, so DOWN, FIRE opens the next
        // gallery.
        press(DOWN, DOWN, FIRE, FIRE, DOWN);
        assertEquals(31, menu.stageMenu.selected);
        assertEquals(0, pixel(120, 160));
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(3, menu.optionsMenu.selected);
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(10, menu.controlsMenu.selected);
        press(SOFT_RIGHT, DOWN, FIRE);
        assertEquals(5, menu.helpMenu.selected);
        press(FIRE);
        assertEquals(4096, canvas.screenState);
    }

    @Test
    public void theRightSoftKeyLeavesATutorialForHelp() throws Exception {
        LevelMenu menu = unlocked();
        // UP wraps to help, the submenu's last row; the help list opens on row 1, and stageType
        // follows the row.
        press(UP, FIRE, DOWN, FIRE);
        assertEquals(131072, canvas.screenState);
        assertEquals(2, canvas.helpScreen.stageType);
        assertTrue(canvas.helpScreen.fromHelpMenu);
        assertNotNull(canvas.images[24]);
        assertEquals(50, canvas.buttons[0]);
        assertEquals(52, canvas.buttons[1]);
        press(SOFT_RIGHT);
        assertEquals(4096, canvas.screenState);
        assertSame(menu.helpMenu, menu.currentMenu);
        assertEquals(838, canvas.playingSound);
        assertNull(canvas.images[24]);
        waitFor(() -> canvas.globalTime > 450);
        press(DOWN);
        assertEquals(-1, canvas.playingSound);
    }

    @Test
    public void theEndOfTheCycleLeavesATutorialForHelp() throws Exception {
        LevelMenu menu = unlocked();
        press(UP, FIRE, DOWN, DOWN, FIRE);
        assertEquals(3, canvas.helpScreen.stageType);
        assertEquals(16000, canvas.helpScreen.cycleMillis);
        // 15900 of the 16000 cycle leaves 100 to run, so the return comes well inside waitFor's
        // 10-second limit.
        canvas.helpScreen.elapsedTicks = 15900;
        waitFor(() -> menu.currentMenu == menu.helpMenu);
        assertEquals(4096, canvas.screenState);
    }

    @Test
    public void aKeySkipsToTheNextCaptionUntilTheTutorialEnds() throws Exception {
        LevelMenu menu = unlocked();
        press(UP, FIRE, FIRE);
        GameScreen tutorial = canvas.helpScreen;
        assertEquals(1, tutorial.stageType);
        // The tutorial opens without a caption; any key then advances one caption (ids 218, 215
        // and 225 in turn), and the key after the last one ends it.
        assertFalse(tutorial.textVisible);
        press(FIRE);
        assertEquals(canvas.resources.strings[218], tutorial.statusText);
        assertTrue(tutorial.textVisible);
        press(LEFT);
        assertEquals(canvas.resources.strings[215], tutorial.statusText);
        press(SOFT_LEFT);
        assertEquals(canvas.resources.strings[225], tutorial.statusText);
        press(FIRE);
        assertEquals(4096, canvas.screenState);
        assertSame(menu.helpMenu, menu.currentMenu);
    }
}
