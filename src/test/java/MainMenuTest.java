/*
 * Checks the main menu's labels, colours and soft keys on a new game, how UP and DOWN wrap and
 * pass over closed rows, key repeat, and moving into and back out of submenus. It also checks the
 * quit dialog, including that quitting keeps progress written to the game's fields beforehand.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest extends Harness {
    @Test
    public void startShowsTheMainMenuWithItsSevenRows() throws Exception {
        newGame();
        LevelMenu menu = canvas.menuHost;
        assertSame(menu.mainMenu, menu.currentMenu);
        String[] labels = new String[menu.mainMenu.count];
        for (int i = 0; i < labels.length; i++) { labels[i] = label(menu.mainMenu.items[i]); }
        assertArrayEquals(new String[] { "Play", "Download", "Extras", "Settings", "More", "Game portal", "Exit" }, labels);
        assertEquals(424888, pixel(5, 100));
        assertEquals(3035237, pixel(20, 150));
        assertEquals(11, canvas.buttons[0]);
        assertEquals(10, canvas.buttons[1]);
    }

    @Test
    public void upAndDownWrapAndPassOverDisabledRows() throws Exception {
        newGame();
        LevelMenu menu = canvas.menuHost;
        // UP from row 0 wraps to the last row, 6.
        press(UP);
        assertEquals(6, menu.mainMenu.selected);
        press(DOWN);
        assertEquals(0, menu.mainMenu.selected);
        press(DOWN, DOWN, DOWN, FIRE, DOWN);
        assertSame(menu.rootMenu, menu.currentMenu);
        // Two DOWNs from the settings menu's row 0 reach row 3, so one closed row is passed over.
        press(DOWN);
        assertEquals(3, menu.rootMenu.selected);
    }

    @Test
    public void aHeldKeyRepeats() throws Exception {
        newGame();
        canvas.keyPressed(DOWN);
        // Held for 1100 ms, DOWN must repeat enough to reach at least row 3; a single step would
        // only give row 1.
        Thread.sleep(1100);
        canvas.keyReleased(DOWN);
        frame();
        assertTrue(canvas.menuHost.mainMenu.selected >= 3);
    }

    @Test
    public void fireOpensASubmenuAndBackReturnsToWhereItCameFrom() throws Exception {
        newGame();
        LevelMenu menu = canvas.menuHost;
        press(DOWN, DOWN, FIRE);
        assertSame(menu.subMenu, menu.currentMenu);
        // SOFT_LEFT opens the selected row as FIRE does, and SOFT_RIGHT then steps back one menu
        // at a time.
        press(DOWN, DOWN, DOWN, SOFT_LEFT);
        assertSame(menu.helpMenu, menu.currentMenu);
        press(SOFT_RIGHT);
        assertSame(menu.subMenu, menu.currentMenu);
        press(SOFT_RIGHT);
        assertSame(menu.mainMenu, menu.currentMenu);
    }

    @Test
    public void theQuitDialogAsksAndNoReturns() throws Exception {
        newGame();
        LevelMenu menu = canvas.menuHost;
        press(SOFT_RIGHT);
        assertEquals(3, menu.state);
        assertEquals(17, menu.textId);
        // SOFT_RIGHT answers no and leaves the selection on the Exit row, 6, so FIRE asks again.
        press(SOFT_RIGHT);
        assertEquals(0, menu.state);
        assertFalse(canvas.quitRequested);
        assertEquals(6, menu.mainMenu.selected);
        press(FIRE);
        assertEquals(3, menu.state);
        // The value is set only in memory, so finding it after start() shows that confirming the
        // quit saves state.
        canvas.levelsDone = 5;
        press(SOFT_LEFT);
        assertTrue(canvas.quitRequested);
        start();
        assertEquals(5, canvas.levelsDone);
    }
}
