/*
 * Switches the language to Dutch, opens the host portal from main-menu row 5 and fires the
 * portal's package-private Back command through reflection, as pressing Back would. It then checks
 * that the canvas returns with row 5 still selected.
 */
import static org.junit.Assert.*;

import host.menu.api.core.MenuHost;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class HostTest extends Harness {
    @Test
    public void theHostRowOpensThePortalInTheGamesLanguageAndBackBringsTheMenuBack() throws Exception {
        newGame();
        assertTrue(canvas.hostAvailable);
        // These keys go into settings, UP to the language row, RIGHT to Dutch, back out, and DOWN
        // twice to row 5.
        press(DOWN, DOWN, DOWN, FIRE, UP, RIGHT, SOFT_RIGHT, DOWN, DOWN, FIRE);
        Display display = Display.getDisplay(GameCanvas.midlet);
        waitFor(() -> display.getCurrent() instanceof Form);
        Form portal = (Form) display.getCurrent();
        assertEquals("Portal (nl)", portal.getTitle());
        Field back = MenuHost.class.getDeclaredField("back");
        back.setAccessible(true);
        MenuHost.instance.commandAction((Command) back.get(MenuHost.instance), portal);
        waitFor(() -> display.getCurrent() == canvas);
        press(DOWN);
        assertEquals(6, canvas.menuHost.mainMenu.selected);
    }
}
