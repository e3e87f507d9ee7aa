/*
 * Checks which level-list rows open, which row the list starts on and what each row sets up for
 * the stage screen (8192). Saved values are written before a restart, so the list is built from
 * the record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelListTest extends Harness {
    @Test
    public void aNewGameOpensOnlyTheFirstRowWhichStartsItsFixedSetup() throws Exception {
        newGame();
        LevelMenu menu = canvas.menuHost;
        press(FIRE);
        assertSame(menu.levelMenu, menu.currentMenu);
        assertEquals(0, menu.levelMenu.selected);
        // Only row 0 is open, so both DOWN and UP come back to it.
        press(DOWN, UP);
        assertEquals(0, menu.levelMenu.selected);
        press(FIRE);
        assertEquals(8192, canvas.screenState);
        assertEquals(0, canvas.pendingStage);
        assertEquals(2, canvas.stageMode);
        assertEquals(0, canvas.stageVariant);
        assertEquals(1337, canvas.stageSeed);
        assertTrue(canvas.menuLocked);
        assertFalse(canvas.useAltColors);
        assertEquals(13, canvas.buttons[1]);
        press(FIRE);
        assertEquals(4096, canvas.screenState);
        assertSame(menu.mainMenu, menu.currentMenu);
    }

    @Test
    public void theSecondRowOpensWithSoundPointsAndSetsItsOwnValues() throws Exception {
        newGame();
        // soundSetting 1 opens row 1, and the list starts on it.
        canvas.soundSetting = 1;
        canvas.saveState();
        start();
        press(FIRE);
        assertEquals(1, canvas.menuHost.levelMenu.selected);
        press(FIRE);
        assertEquals(8192, canvas.screenState);
        assertEquals(666, canvas.pendingStage);
        assertEquals(1, canvas.stageVariant);
    }

    @Test
    public void anOpenStageRowStartsItsStageAndLockedRowsArePassedOver() throws Exception {
        newGame();
        // levelsDone 5 sets bits 0 and 2, which opens rows 2 and 4 as well as row 0.
        canvas.levelsDone = 1 | 4;
        canvas.saveState();
        start();
        LevelMenu menu = canvas.menuHost;
        press(FIRE);
        assertEquals(2, menu.levelMenu.selected);
        press(DOWN);
        assertEquals(4, menu.levelMenu.selected);
        press(DOWN);
        assertEquals(0, menu.levelMenu.selected);
        // UP from 0 wraps to 4 and then reaches 2.
        press(UP, UP);
        assertEquals(2, menu.levelMenu.selected);
        press(SOFT_LEFT);
        assertEquals(8192, canvas.screenState);
        assertEquals(0, canvas.currentStage);
        assertEquals(-1, canvas.pendingStage);
        assertTrue(canvas.stageLocked);
        start();
        // Row 4 gives stage 2, as row 2 gave stage 0: the stage is the row minus 2.
        press(FIRE, DOWN, SOFT_LEFT);
        assertEquals(2, canvas.currentStage);
    }
}
