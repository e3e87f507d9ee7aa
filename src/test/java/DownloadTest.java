/*
 * Drives the canvas through the download menus, either against a local pack server on port 18080
 * or against a bare socket that replies by hand. Checks the list parsing, the stored pack and its
 * colours, the error texts and the abort. Each server test copies the shipped packs to a temporary
 * folder, so it may rewrite the index, and stops the server in finally so the port is free for the
 * next test.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import packserver.PackServer;

public class DownloadTest extends Harness {
    static final int PORT = 18080;

    /** The shipped packs, copied to a folder whose index a test may change. */
    static File packs() throws Exception {
        File folder = Files.createTempDirectory("packs").toFile();
        // Copies every shipped file, so the served index matches the shipped packs until a test
        // rewrites it.
        for (File f : new File("stubs/packserver/packs").listFiles()) {
            Files.copy(f.toPath(), new File(folder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return folder;
    }

    /** Stops the server and removes its pack folder. */
    static void stopServing(PackServer server, File folder) {
        server.stop();
        // The folder has no subfolders, so deleting its files empties it and lets the folder
        // itself be deleted.
        for (File f : folder.listFiles()) { f.delete(); }
        folder.delete();
    }

    /** From the main menu to the download menu's second row, confirmed. */
    static LevelMenu fetchList() throws Exception {
        // Reaches the second row of the download menu and confirms it; text 27 must show before
        // the left soft key starts the list request.
        press(DOWN, FIRE, DOWN, FIRE);
        assertEquals(27, canvas.menuHost.textId);
        press(SOFT_LEFT);
        return canvas.menuHost;
    }

    @Test
    public void theListAndAPackDownloadThenPlayWithThePacksColours() throws Exception {
        File folder = packs();
        PackServer server = new PackServer(folder);
        server.start(PORT);
        try {
            newGame();
            // The first visit shows string 412 in state 4, which the left soft key then dismisses.
            press(DOWN, FIRE, FIRE);
            assertEquals(4, canvas.menuHost.state);
            assertEquals(canvas.resources.strings[412], canvas.menuHost.currentText);
            press(SOFT_LEFT);
            LevelMenu menu = fetchList();
            waitFor(() -> menu.currentMenu == menu.packListMenu);
            assertEquals(3, menu.packCount);
            assertEquals("Harbour", menu.packs[1].name);
            // Dates are packed as year << 16 | month << 8 | day.
            assertEquals(2026 << 16 | 7 << 8 | 15, menu.packs[1].date);
            // Moves to the second pack and opens its description; the left soft key then starts
            // its download.
            press(DOWN, FIRE);
            assertEquals(menu.packs[1].description, menu.currentText);
            press(SOFT_LEFT);
            waitFor(() -> menu.textId == 174);
            assertSame(menu.downloadMenu, menu.currentMenu);
            assertEquals(1, menu.selectedPack);
            // Record 1 of the "download" store must hold the served file byte for byte.
            byte[] pack = Files.readAllBytes(new File(folder, "harbour.pack").toPath());
            RecordStore store = RecordStore.openRecordStore("download", false);
            assertArrayEquals(pack, store.getRecord(1));
            store.closeRecordStore();
            // The stage plays with the pack's first nine bytes, masked to 0 to 255, as its
            // colours.
            press(SOFT_LEFT, FIRE);
            assertEquals(8192, canvas.screenState);
            assertTrue(canvas.useAltColors);
            assertEquals(0, canvas.currentStage);
            for (int i = 0; i < 9; i++) { assertEquals(pack[i] & 255, canvas.altColors[i]); }
        } finally {
            stopServing(server, folder);
        }
    }

    @Test
    public void aListOfMoreThanTenPacksShowsThemAll() throws Exception {
        File folder = packs();
        StringBuilder index = new StringBuilder();
        for (int i = 1; i <= 11; i++) {
            // Eleven tab-separated entries numbered 1 to 11, all naming the same pack file, so
            // packs[10] is "Pack 11".
            index.append(i + "\tmeadow.pack\tjhigh\t2026-05-02\tPack " + i + "\tA meadow.\t\n");
        }
        Files.write(new File(folder, "index.txt").toPath(), index.toString().getBytes("UTF-8"));
        PackServer server = new PackServer(folder);
        server.start(PORT);
        try {
            newGame();
            LevelMenu menu = fetchList();
            waitFor(() -> menu.currentMenu == menu.packListMenu);
            assertEquals(11, menu.packCount);
            assertEquals("Pack 11", menu.packs[10].name);
        } finally {
            stopServing(server, folder);
        }
    }

    @Test
    public void anE011ReplyAndAnyOtherBadReplyEachSayTheirMessage() throws Exception {
        File folder = packs();
        // An empty index gets a reply that the menu reports as text 175.
        Files.write(new File(folder, "index.txt").toPath(), new byte[0]);
        PackServer server = new PackServer(folder);
        server.start(PORT);
        try {
            newGame();
            LevelMenu menu = fetchList();
            waitFor(() -> menu.currentMenu == menu.downloadMenu);
            assertEquals(175, menu.textId);
            assertEquals(4, menu.state);
            press(SOFT_LEFT);
        } finally {
            stopServing(server, folder);
        }
        // Rebinding the port works only because stopServing has released it; this socket answers
        // one request by hand.
        ServerSocket other = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
        try {
            LevelMenu menu = canvas.menuHost;
            // Already in the download menu, so only the last steps of fetchList are repeated.
            press(DOWN, FIRE, SOFT_LEFT);
            Socket client = other.accept();
            // Reads the request before replying, then closes so that the client sees the end of
            // the body.
            client.getInputStream().read(new byte[1024]);
            // A 200 reply whose body is not a pack list must show string 171.
            client.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nClosed for maintenance\n".getBytes("UTF-8"));
            client.close();
            waitFor(() -> menu.currentMenu == menu.downloadMenu);
            assertEquals(canvas.resources.strings[171], menu.currentText);
            assertEquals(4, menu.state);
        } finally {
            other.close();
        }
    }

    @Test
    public void withTheServerDownTheFailureShows() throws Exception {
        newGame();
        LevelMenu menu = fetchList();
        waitFor(() -> menu.currentMenu == menu.downloadMenu);
        // Nothing listens on the port, so the connection fails and text 173 shows.
        assertEquals(173, menu.textId);
    }

    @Test
    public void theRightSoftKeyStopsATransferAndGoesBack() throws Exception {
        // Accepts connections but never answers, which keeps the request running.
        ServerSocket silent = new ServerSocket(PORT, 5, InetAddress.getByName("127.0.0.1"));
        try {
            newGame();
            LevelMenu menu = fetchList();
            assertSame(menu.downloadProgressMenu, menu.currentMenu);
            // Waits until the client connects, so the abort hits a live transfer.
            Socket client = silent.accept();
            assertEquals(0, menu.packRequest.status);
            press(SOFT_RIGHT);
            // Status 6 and the download menu are in place right after the key press, without
            // waiting for the worker thread.
            assertEquals(6, menu.packRequest.status);
            assertSame(menu.downloadMenu, menu.currentMenu);
            client.close();
        } finally {
            silent.close();
        }
    }
}
