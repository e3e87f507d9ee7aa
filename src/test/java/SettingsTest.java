/*
 * Changes settings with key presses and checks that labels update at once and that values outlive
 * a restart. It also checks that reset asks before wiping progress but keeps sound effects off,
 * and that saved progress opens the matching rows of each list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SettingsTest extends Harness {
    /** From the main menu into the settings menu, on its first row. */
    static LevelMenu openSettings() throws Exception {
        press(DOWN, DOWN, DOWN, FIRE);
        assertSame(canvas.menuHost.rootMenu, canvas.menuHost.currentMenu);
        return canvas.menuHost;
    }

    @Test
    public void aSettingChangesItsLabelAndSurvivesARestart() throws Exception {
        newGame();
        LevelMenu menu = openSettings();
        // RIGHT on row 0 turns music off.
        press(RIGHT);
        assertFalse(canvas.musicOn);
        assertEquals("Music: off", label(menu.rootItems[0]));
        // Four DOWNs reach row 5 because one closed row is passed over; FIRE then sets the
        // controls mode to 2.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(2, canvas.controlMode);
        assertEquals("Controls: keypad", label(menu.rootItems[5]));
        press(LEFT);
        press(LEFT);
        assertEquals(2, canvas.controlMode);
        // SOFT_RIGHT leaves the menu, and start() restarts while keeping the record stores, so the
        // values read back must have been saved.
        press(SOFT_RIGHT);
        start();
        assertFalse(canvas.musicOn);
        assertEquals(2, canvas.controlMode);
        assertTrue(canvas.sfxOn);
        menu = openSettings();
        assertEquals("Music: off", label(menu.rootItems[0]));
    }

    @Test
    public void switchingLanguageRelabelsAtOnceAndIsKept() throws Exception {
        newGame();
        LevelMenu menu = openSettings();
        // UP wraps to the last row, which is language.
        press(UP, RIGHT);
        assertEquals(1, LanguageSettings.index);
        assertEquals("Muziek: aan", label(menu.rootItems[0]));
        // buttons[1] holds a string id, so the soft key is relabelled at once too.
        assertEquals("Terug", canvas.resources.strings[canvas.buttons[1]]);
        assertEquals("nl", menu.getLanguage());
        press(RIGHT);
        assertEquals(0, LanguageSettings.index);
        assertEquals("en", menu.getLanguage());
        // Switching back to Dutch before the restart is what makes index 1 the kept value.
        press(LEFT);
        start();
        assertEquals(1, LanguageSettings.index);
        assertEquals("Spelen", label(canvas.menuHost.mainMenu.items[0]));
    }

    @Test
    public void resetAsksThenBringsBackANewGameKeepingSoundEffects() throws Exception {
        newGame();
        LevelMenu menu = openSettings();
        // Row 1 and then row 0: sound effects off, then music off.
        press(DOWN, RIGHT, UP, RIGHT);
        assertFalse(canvas.musicOn);
        assertFalse(canvas.sfxOn);
        canvas.levelsDone = 7;
        // Two UPs from row 0 reach the reset row, whose question is text 16.
        press(UP, UP, FIRE);
        assertEquals(16, menu.textId);
        press(SOFT_RIGHT);
        assertEquals(0, menu.state);
        assertEquals(7, canvas.levelsDone);
        // Confirming clears levelsDone and turns music back on, while sound effects stay off.
        press(FIRE, SOFT_LEFT);
        assertEquals(0, canvas.levelsDone);
        assertTrue(canvas.musicOn);
        assertFalse(canvas.sfxOn);
        press(SOFT_RIGHT);
        start();
        assertFalse(canvas.sfxOn);
        assertEquals(0, canvas.levelsDone);
    }

    @Test
    public void savedProgressOpensItsRows() throws Exception {
        newGame();
        // levelsDone 7 (bits 0-2) with soundSetting 1 opens level rows 0-4 and leaves row 5
        // closed. stagesDone 3 opens stages 0 and 1. optionsFlags 34 and helpFlags 4 leave options
        // item 0 closed but open options item 1, controls item 1 and help row 2.
        canvas.levelsDone = 7;
        canvas.stagesDone = 3;
        canvas.soundSetting = 1;
        canvas.optionsFlags = 2 | 32;
        canvas.helpFlags = 4;
        canvas.slotValues[1][0] = 1234;
        canvas.saveState();
        start();
        LevelMenu menu = canvas.menuHost;
        assertEquals(1234, canvas.slotValues[1][0]);
        press(FIRE);
        assertSame(menu.levelMenu, menu.currentMenu);
        assertEquals(4, menu.levelMenu.selected);
        boolean[] open = new boolean[6];
        for (int i = 0; i < 6; i++) { open[i] = !menu.levelItems[i].disabled; }
        assertArrayEquals(new boolean[] { true, true, true, true, true, false }, open);
        assertFalse(menu.stageItems[1].disabled);
        assertTrue(menu.stageItems[2].disabled);
        assertTrue(menu.stageItems[31].disabled);
        assertTrue(menu.optionsItems[0].disabled);
        assertFalse(menu.optionsItems[1].disabled);
        assertFalse(menu.controlsItems[1].disabled);
        assertTrue(menu.controlsItems[10].disabled);
        assertFalse(menu.helpItems[2].disabled);
        assertTrue(menu.helpItems[5].disabled);
    }
}
