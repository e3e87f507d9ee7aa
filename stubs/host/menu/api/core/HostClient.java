/*
 * Stand-in for the host portal's client interface (host.menu.api.core), which no registry serves.
 * It holds only the methods that the game implements for the portal.
 */
package host.menu.api.core;

import javax.microedition.lcdui.Display;

public interface HostClient {
    String getLanguage();

    String readAppProperty(String name);

    Display getDisplay();

    void exitGame();

    void openUrl(String url);
}
