/*
 * Opens a text page from the More menu and checks its substituted lines, each line's packed layout
 * value, the total row count, scrolling with a held key, and leaving with SOFT_RIGHT.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextPageTest extends Harness {
    @Test
    public void aPageShowsItsSubstitutedLinesAndLayout() throws Exception {
        newGame();
        LevelMenu menu = canvas.menuHost;
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertSame(menu.miscMenu, menu.currentMenu);
        // UP wraps to the menu's last row, which opens the About page.
        press(UP, FIRE);
        assertEquals(1, menu.state);
        assertEquals("About", menu.textLines[0]);
        assertEquals("Roll Up", menu.textLines[2]);
        assertEquals("Version 1.0.0", menu.textLines[3]);
        assertEquals("Roll Up Team", menu.textLines[4]);
        assertEquals("1.0.0-dev", menu.textLines[6]);
        // Each entry keeps a value of 256 or more in its high bits and a row count in its low
        // byte; 1280|1 is 1281.
        assertEquals(1280 | 1, menu.lineHeights[0]);
        assertEquals(256 | 1, menu.lineHeights[1]);
        assertEquals(256 | 1, menu.lineHeights[2]);
        assertEquals(1280, menu.lineHeights[7] & ~255);
        assertEquals(512, menu.lineHeights[8] & ~255);
        assertTrue((menu.lineHeights[8] & 255) > 1);
        int rows = 1;
        // lineCount is one more than the sum of every item's rows.
        for (int i = 0; i < menu.textItemCount; i++) { rows += menu.lineHeights[i] & 255; }
        assertEquals(rows, menu.lineCount);
        assertEquals(13, canvas.buttons[1]);
        assertEquals(-1, canvas.buttons[0]);
    }

    @Test
    public void aHeldKeyScrollsToTheEndAndBackLeavesThePage() throws Exception {
        newGame();
        LevelMenu menu = canvas.menuHost;
        press(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(1, menu.state);
        // The last scroll position; for example, 20 rows with viewHeight 200 and lineSpacing 20
        // give 20 + 2 - 10 = 12.
        int end = menu.lineCount + 2 - menu.viewHeight / menu.lineSpacing;
        assertTrue(end > 3);
        canvas.keyPressed(DOWN);
        waitFor(() -> menu.loopCount == end);
        // Holding DOWN 300 ms longer must not scroll past the end.
        Thread.sleep(300);
        canvas.keyReleased(DOWN);
        frame();
        assertEquals(end, menu.loopCount);
        press(UP);
        assertEquals(end - 1, menu.loopCount);
        press(SOFT_RIGHT);
        assertEquals(0, menu.state);
        assertSame(menu.miscMenu, menu.currentMenu);
        assertEquals(4096, canvas.screenState);
    }
}
