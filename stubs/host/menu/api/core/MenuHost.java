/*
 * Stand-in for the host portal (host.menu.api.core.MenuHost), which no registry serves: a plain
 * portal screen on the client's display with Back (the game's screen comes back), Open (the
 * client opens its MIDlet-Info-URL) and Exit (the client ends the game).
 */
package host.menu.api.core;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class MenuHost implements CommandListener {
    public static MenuHost instance = new MenuHost();
    HostClient client;
    Displayable gameScreen;
    Form form;
    Command back = new Command("Back", Command.BACK, 1);
    Command open = new Command("Open", Command.SCREEN, 2);
    Command exit = new Command("Exit", Command.EXIT, 3);

    public void register(HostClient client) {
        this.client = client;
    }

    public void show(int page, Object argument) {
        gameScreen = client.getDisplay().getCurrent();
        form = new Form("Portal (" + client.getLanguage() + ")");
        form.append("More from the portal: " + client.readAppProperty("MIDlet-Info-URL"));
        form.addCommand(back);
        form.addCommand(open);
        form.addCommand(exit);
        form.setCommandListener(this);
        client.getDisplay().setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == back) {
            client.getDisplay().setCurrent(gameScreen);
        } else if (command == open) {
            client.openUrl(client.readAppProperty("MIDlet-Info-URL"));
        } else {
            client.exitGame();
        }
    }
}
