/*
 * Runs the front-end menus. It builds a tree of Menu objects made of MenuItem entries, tracks the
 * current menu, and handles navigation, confirm and message dialogs, scrolling text pages and
 * level-pack downloads. Key presses enter through handleInput, which branches on the state byte;
 * menu actions test bit flags on the selected item. update advances timers and the animated
 * background, repeats held keys and polls the download request's status, while paint and drawMenu
 * draw according to state and menu type. The class also acts as a HostClient, giving MenuHost the
 * language, app properties, display and exit hooks. The expected order is initialize (builds
 * menus), open (loads sprites, sets layout metrics, enters the main menu), then unloadMenu or
 * shutdown.
 */
import host.menu.api.core.HostClient;
import host.menu.api.core.MenuHost;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

class LevelMenu implements HostClient {
    // Marquee state for entries wider than their row
    public int wrapScroll;
    public int wrapLine;
    /**
     * Index of the entry whose marquee offset is being tracked. -1 means none, so the next
     * over-wide selected entry starts again from its first character.
     */
    public int lastScrollId = -1;
    /**
     * Set true when the marquee offset is reset or clamped. Set false once the drawn slice of the
     * selected entry reaches the end of its padded text.
     */
    public boolean scrollReset = true;

    GameCanvas canvas;
    DownloadThread downloadThread;
    /**
     * update returns before key repeat, text scrolling and download polling whenever state is 2 or
     * more, so those stop while a dialog or status line is up.
     */
    byte state; // 0 = menu, 1 = text page, 2 = status line, 3 = confirm dialog, 4 = message dialog
    /**
     * Number of list rows shown at once. paint sets it to 6 every frame and updateSelection uses
     * it to scroll firstVisible; initialize sets it to 0 before the first paint.
     */
    short visibleItems;
    int elapsed;
    int tick;
    int idleTime;
    /**
     * State saved by the four dialog-opening methods just before they switch to 3 or 4.
     */
    byte previousState;
    /**
     * Resource id of the dialog text, or -1 when the dialog shows a raw string.
     */
    int textId;
    int mainItemCount;

    // Text page state
    int loopCount; // first visible row
    /**
     * Pixel step per text row: font height plus lineGap (2). open sets it, and both the text page
     * and its scroll bar divide by it.
     */
    int lineSpacing;
    boolean scrolling;
    /**
     * Fixed point with 8 fractional bits. Auto-scroll lowers it by 4608 per 1000 time units, i.e.
     * 18 pixels, and resets it to 0 after each row.
     */
    int textTop; // scroll position within text block
    int textY;
    int textItemCount;
    int lineCount;
    /**
     * Clip height of the text page, canvas.height - 19, set in open.
     */
    int viewHeight;
    int textMargin;
    int savedBackColor;
    int savedTextColor;
    int menuTime;
    int lastInputTime;
    /**
     * Last keyCode given to handleInput. resetInput and open clear it.
     */
    int pendingInput;
    boolean transitionActive;
    int fontHeight;
    int lineGap;
    /**
     * True only while handleInput is running.
     */
    boolean inputBusy;
    /**
     * Index of the first list entry paint draws. updateSelection keeps it chosen so the selected
     * entry falls within visibleItems enabled rows.
     */
    int firstVisible;
    String statusText;
    boolean needsRedraw;

    // Dialog state
    int textHeight;
    /**
     * First wrapped dialog row on screen. The up and down keys keep it between 0 and textHeight -
     * visibleTextRows.
     */
    int textScroll; // scroll position for text state
    String currentText;
    int textColor;
    int backColor;
    int outlineColor;
    int rowGap;
    /**
     * Twice the width of sprite 268, set in open. It is removed from both sides of textWidth to
     * get the dialog wrap width.
     */
    int textInset;
    int textWidth;
    int bottomOffset;
    /**
     * Vertical centre of both the dialog box and the download progress panel.
     */
    int panelCenterY;
    int textX;
    /**
     * Most dialog rows that fit in the box. open computes it from bottomOffset and the cap sprite
     * heights.
     */
    int visibleTextRows;

    // Menu background
    SpriteAnimator menuRenderer;
    /**
     * Y of sprite 242. open starts it at minus the sprite's height, above the screen, and update
     * eases it downward.
     */
    int logoY;
    /**
     * Position of the drifting sprite, fixed point with 8 fractional bits. drawMenu draws it at
     * posX >> 8, posY >> 8.
     */
    int posX;
    int posY;
    /**
     * Raw velocity, changed by random impulses in update.
     */
    int velX;
    int velY;
    /**
     * Smoothed velocity: each frame keeps 15/16 of the old value and adds 1/16 of the raw
     * velocity, and it is what actually moves the sprite.
     */
    int accelX;
    int accelY;
    /**
     * globalTime at the last random impulse.
     */
    int lastBounce;
    SpriteAnimator levelRenderer;

    // Menu navigation animation
    boolean movingDown;
    boolean movingUp;
    /**
     * True during the second half of a slide, when the newly selected ball comes back in.
     */
    boolean reversing;
    /**
     * menuTime at the start of the current slide half.
     */
    int slideStartTime;
    int prevIndex;
    /**
     * Phase angles of the four orbiting dots. drawMenu advances each by a different step every
     * frame.
     */
    int wobbleA;
    int wobbleB;
    int wobbleC;
    int wobbleD;

    // Download state
    DownloadRequest packRequest;
    /**
     * 1 while fetching the pack list (requestPackList), 0 while fetching one pack (downloadPack).
     */
    int downloadMode;
    /**
     * Set when a pack description is shown while a pack is already stored. The next confirmDialog
     * then shows text 56 instead of downloading.
     */
    boolean goToLevel;
    /**
     * Set when the first press on the download entry shows dialog 27. A confirm then requests the
     * pack list, and a cancel clears it.
     */
    boolean levelDone;
    /**
     * Index into packs of the stored pack, or -1 for none. The play entry refuses to start while
     * it is negative.
     */
    int selectedPack = -1;
    int packCount;
    PackEntry[] packs;
    String packUrl;

    /**
     * Entries of mainMenu, built in buildMenus.
     */
    MenuItem[] topMenus;
    Menu mainMenu;
    MenuItem[] levelItems;
    Menu levelMenu;
    MenuItem[] subItems; // main sub-menu items
    Menu subMenu;
    MenuItem[] rootItems;
    Menu rootMenu;
    /**
     * Indices into rootItems of each toggle row, assigned by refreshOptionLabels and by update.
     */
    int rowMusic;
    int rowSfx;
    int rowExtra;
    int rowSoft;
    int rowVibrate;
    int rowControl;
    MenuItem[] stageItems;
    Menu stageMenu;
    MenuItem[] optionsItems;
    Menu optionsMenu;
    MenuItem[] controlsItems;
    Menu controlsMenu;
    MenuItem[] helpItems;
    Menu helpMenu;
    MenuItem[] miscItems;
    Menu miscMenu;
    MenuItem[] downloadItems;
    Menu downloadMenu;
    MenuItem[] packListItems;
    Menu packListMenu;
    MenuItem[] progressItems;
    Menu downloadProgressMenu;
    Menu currentMenu;

    /**
     * Lines of the current text page, at most 128, filled by canvas.splitText.
     */
    String[] textLines;
    /**
     * Per-line layout word: the low 8 bits hold the wrapped row count, bit 256 centres the line
     * and bit 1024 draws a filled band behind it.
     */
    int[] lineHeights;
    public static boolean debugEnabled = false;
    /**
     * refreshOptionLabels does its work only while this is true, then clears it.
     */
    boolean labelsPending = true;

    public LevelMenu(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // Empty lifecycle hooks
    void onEnter() {}

    void onExit() {}

    /**
     * Creates and starts a DownloadThread that fills request. Any exception from construction or
     * start is swallowed, so the caller is not told of a failure.
     */
    void startDownload(DownloadRequest request, String url, String query)
    {
        try
        {
            downloadThread = new DownloadThread(this, request, url, query);
            downloadThread.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Needs a thread from an earlier startDownload. goBack calls this only while the progress menu
     * is current.
     */
    void abortDownload()
    {
        downloadThread.abort();
    }

    /**
     * Tests the selected item's flag bits in a fixed order, and one item may set several. 1 asks
     * to quit, 2 goes back, 33554432 shows the host, 1048576 describes a pack, 524288 plays the
     * stored pack, 8 starts a level, 262144 opens a text page, 131072 toggles an option, 8388608
     * opens help and 4 enters a submenu. Only the 2097152 first press and a refused play return
     * early.
     */
    void runMenuAction() {
        // Resets the marquee so the next drawn entry starts from its first character.
        lastScrollId = -1;
        scrollReset = true;
        wrapScroll = 0;
        final Resources strings = canvas.resources;
        final MenuItem selItem = currentMenu.items[currentMenu.selected];
        final int flags = selItem.flags;
        // First press on the download entry (flags 2097156 = 2097152 | 4): only dialog 27 shows
        // and levelDone is set, so the submenu bit is not reached. confirmDialog later calls this
        // again with levelDone true, and the bit-4 branch then opens the progress menu.
        if ((flags & 2097152) != 0 && !levelDone) {
            showTextId(27);
            levelDone = true;
            return;
        }
        if ((flags & 1) != 0) {
            showTextId(17);
        }
        if ((flags & 2) != 0) {
            goBack();
        }
        if ((flags & 33554432) != 0) {
            showHost();
        }
        // Shows the pack's description in a confirm dialog. If a pack is already stored, goToLevel
        // makes the confirm show text 56 instead of downloading.
        if ((flags & 1048576) != 0) {
            showText(packs[selItem.value].description);
            if (selectedPack >= 0) { goToLevel = true; }
        }
        // With no stored pack it shows string 412 and stops. Otherwise it starts stage 0 with the
        // alternate colours and requests screen 8192. Every item without this bit clears
        // useAltColors in the else branch.
        if ((flags & 524288) != 0) {
            if (selectedPack < 0) { showTextAlt(strings.strings[412]);
                return;
            }
            canvas.selectStage(0);
            canvas.menuLocked = false;
            canvas.useAltColors = true;
            canvas.stageLocked = true;
            canvas.pendingStage = -1;
            canvas.saveState();
            canvas.requestScreen(8192);
        } else { canvas.useAltColors = false; }
        if ((flags & 8) != 0) {
            // Values 0 to 30 are stage indices passed to selectStage. Values 31 and 32 start runs
            // with a fixed seed, mode 2, variant 0 or 1 and pendingStage 0 or 666, with the menu
            // locked.
            if (selItem.value >= 0 && selItem.value <= 30) {
                canvas.menuLocked = false;
                canvas.stageLocked = true;
                canvas.selectStage(selItem.value);
                canvas.pendingStage = -1;
                canvas.saveState();
                canvas.requestScreen(8192);
            } else if (selItem.value == 31 || selItem.value == 32) {
                canvas.stageSeed = 1337;
                canvas.stageMode = 2;
                canvas.stageVariant = selItem.value == 31 ? 0 : 1;
                canvas.stageLocked = false;
                canvas.menuLocked = true;
                canvas.pendingStage = selItem.value == 31 ? 0 : 666;
                canvas.autoPlay = false;
                canvas.stageTime = 901;
                canvas.stageLength = 100;
                canvas.saveState();
                canvas.requestScreen(8192);
            }
        }
        if ((flags & 262144) != 0) {
            // Maps values 0 to 5 to a base text id; any other value goes to GameCanvas.fail.
            int textBase = 54;
            switch (selItem.value) {
                case 0: textBase = 51; break;
                case 1: textBase = 52; break;
                case 2: textBase = 53; break;
                case 3: textBase = 54; break;
                case 4: textBase = 86; break;
                case 5: textBase = 87; break;
                default: GameCanvas.fail(0, "c:\\dvlproj\\examplegames\\dvl\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 210); break;
            }
            // Each language uses a block of 38 ids. For example, value 4 with language index 2
            // gives 86 + 76 = 162.
            int textRes = textBase + 38 * LanguageSettings.index;
            canvas.saveState();
            startLevelText(textRes, true);
        }
        // Same toggles as the left and right keys. In addition, value 93 opens confirm dialog 16,
        // and value 96 sets controlMode to 2 only when it is 1 (any other value becomes 1).
        if ((flags & 131072) != 0) {
            switch (selItem.value) {
                case 90: canvas.toggleMusic(); break;
                case 91: canvas.toggleSfx(); break;
                case 93: showTextId(16); break;
                case 94: canvas.soundOn = !canvas.soundOn; break;
                case 95: canvas.vibrateOn = !canvas.vibrateOn; break;
                case 96:
                    if (canvas.controlMode == 1) {
                        canvas.controlMode = 2;
                        break;
                    }
                    canvas.controlMode = 1;
                    break;
                case 97:
                    // Wraps the language index to 0 past the last name. It then reloads the stage,
                    // saves and reloads resources so strings follow the new language.
                    LanguageSettings.index++;
                    if (LanguageSettings.index == LanguageSettings.names.length) { LanguageSettings.index = 0; }
                    canvas.reloadStage(); canvas.saveState(); canvas.resources.load(0);
                    break;
                default: break;
            }
        }
        // Passes the item value to the help screen as stageType, requests screen 131072, then
        // marks it as entered from the help menu.
        if ((flags & 8388608) != 0) {   canvas.helpScreen.stageType = selItem.value;
            canvas.requestScreen(131072);
            canvas.helpScreen.fromHelpMenu = true;
        }
        // Records the current menu as the submenu's back menu so goBack returns here.
        if ((flags & 4) != 0 && selItem.submenu != null) {
            selItem.submenu.backMenu = currentMenu;
            setMenu(selItem.submenu);
        }
    }

    /**
     * If selected is at or below firstVisible, the window moves up to selected. Otherwise it walks
     * back from selected counting enabled items, and once visibleItems of them span i to selected,
     * i becomes firstVisible. Example: 6 rows, all enabled, firstVisible 0, selected 7: the step
     * count hits 6 at i = 2, so rows 2 to 7 show. If the walk reaches firstVisible first, nothing
     * changes.
     */
    void updateSelection() {
        int flags = currentMenu.items[currentMenu.selected].flags;
        if (firstVisible <= currentMenu.selected) {
            int step = 1;
            int i = currentMenu.selected;
            do {
                if (--i < 0) {
                    break;
                }
                if (!currentMenu.items[i].disabled) {
                    step++;
                    if (step >= visibleItems) {
                        firstVisible = i;
                        break;
                    }
                }
            } while (i > firstVisible);
        } else {
            firstVisible = currentMenu.selected;
        }
        // On the options menu, item values 1, 2 and 4 each start their own looping animation.
        // Value 8 keeps the current one.
        if (currentMenu == optionsMenu) {
            switch (currentMenu.items[currentMenu.selected].value) {
                case 1: levelRenderer.start(968, true, false); break;
                case 2: levelRenderer.start(1097, true, false); break;
                case 4: levelRenderer.start(912, true, false); break;
                default: break;
            }
        }
    }

    // Right key on an option row
    void scrollOptionsForward() {
        // Only items with the 131072 bit react. Two-state toggles flip just as on the left key.
        // controlMode steps up and wraps from past 2 back to 1, and the language index wraps to 0
        // past the last name.
        final MenuItem selItem = currentMenu.items[currentMenu.selected];
        final int flags = selItem.flags;
        if ((flags & 131072) != 0) {
            switch (selItem.value) {
                case 90: canvas.toggleMusic(); break;
                case 91: canvas.toggleSfx(); break;
                case 94: canvas.soundOn = !canvas.soundOn; break;
                case 95: canvas.vibrateOn = !canvas.vibrateOn; break;
                case 96:
                    ++canvas.controlMode;
                    if (canvas.controlMode > 2) { canvas.controlMode = 1; }
                    break;
                case 97:
                    ++LanguageSettings.index;
                    if (LanguageSettings.index == LanguageSettings.names.length) { LanguageSettings.index = 0; }
                    canvas.reloadStage(); canvas.saveState(); canvas.resources.load(0);
                    break;
                default: break;
            }
        }
    }

    // Left key on an option row
    void scrollOptionsBack() {
        // Mirror of scrollOptionsForward: controlMode below 1 wraps to 2, and the language index
        // below 0 wraps to the last name.
        final MenuItem selItem = currentMenu.items[currentMenu.selected];
        final int flags = selItem.flags;
        if ((flags & 131072) != 0) {
            switch (selItem.value) {
                case 90: canvas.toggleMusic(); break;
                case 91: canvas.toggleSfx(); break;
                case 94: canvas.soundOn = !canvas.soundOn; break;
                case 95: canvas.vibrateOn = !canvas.vibrateOn; break;
                case 96:
                    --canvas.controlMode;
                    if (canvas.controlMode < 1) { canvas.controlMode = 2; }
                    break;
                case 97:
                    --LanguageSettings.index;
                    if (LanguageSettings.index < 0) { LanguageSettings.index = LanguageSettings.names.length - 1; }
                    canvas.reloadStage(); canvas.saveState(); canvas.resources.load(0);
                    break;
                default: break;
            }
        }
    }

    // Back action: leave the current menu or ask to quit from the top menu
    void goBack() {
        // On the progress menu it aborts the download and continues only once status is 6.
        // Otherwise update's status-6 case calls goBack again later.
        if (currentMenu == downloadProgressMenu) {  abortDownload();   if (packRequest.status != 6) { return; }
        }
        if (currentMenu.backMenu != null) {
            // Leaving the options-toggle menu saves settings before switching.
            if (currentMenu == rootMenu) {
                canvas.saveSettings();
            }
            setMenu(currentMenu.backMenu);
        } else { mainMenu.selected = mainMenu.count - 1; updateSelection(); currentMenu.items[currentMenu.selected].flags = 1; showTextId(17); }
    }

    // Cancel of a confirm dialog
    void cancelDialog() {
        // Cancelling a pack description or the download question returns to downloadMenu. For the
        // latter, levelDone is cleared so the next press asks again. handleInput has already set
        // state to 0.
        final int flags = currentMenu.items[currentMenu.selected].flags;
        if ((flags & 1048576) != 0) {
            setMenu(downloadMenu);
        }
        if ((flags & 2097152) != 0) {
            setMenu(downloadMenu);
            levelDone = false;
        }
    }

    public void showHost()
    {
        // Registers this object as the host's client before asking it to show.
        MenuHost.instance.register(this);
        MenuHost.instance.show(0, null);
    }
    public String getLanguage()
    {
        // Lowercases the current language code and remaps three codes, e.g. "DU" becomes "du" and
        // then "nl". Any other code is returned lowercased.
        String s = LanguageSettings.codes[LanguageSettings.index].toLowerCase();
        if(s.equals("du"))
            return "nl";
        if(s.equals("sp"))
            return "es";
        if(s.equals("tu"))
            return "tr";
        else
            return s;
    }
    public String readAppProperty(String s)
    {
        // Returns the MIDlet property value, which MIDP gives as null when the property is absent.
        return GameCanvas.midlet.getAppProperty(s);
    }
    public Display getDisplay()
    {
        return Display.getDisplay(GameCanvas.midlet);
    }
    public void exitGame()
    {
        // Waits 1.5 seconds before notifyDestroyed. An interrupted sleep is ignored.
        try {
            Thread.sleep(1500L);
        } catch (Exception exception) { }
        GameCanvas.midlet.notifyDestroyed();
    }
    public void openUrl(String url)
    {
        // A failed platformRequest is ignored, so the game still waits and exits.
        try {
            GameCanvas.midlet.platformRequest(url);
        } catch (Exception exception) { }
        try {
            Thread.sleep(1500L);
        } catch (Exception exception) { }
        GameCanvas.midlet.notifyDestroyed();
    }

    // Confirm of a confirm dialog
    void confirmDialog()
    {
       // goToLevel is checked first and clears itself, so that confirm does nothing else. The
       // flags are read before the levelDone path, which starts the pack-list download, points the
       // item's submenu at the progress menu and calls runMenuAction again to enter it. The
       // remaining branches exclude each other: 1 quits, 0x20000 unpauses and resets the player,
       // 0x100000 downloads the selected pack, and 0x2000000 opens portalUrl.
       MenuItem menuitem = currentMenu.items[currentMenu.selected];
       int i = menuitem.flags;
       if (goToLevel)
        {
            showTextId(56);
            goToLevel = false;
            return;
        }
        if (levelDone)
        {
            requestPackList();
            menuitem.submenu = downloadProgressMenu;
            runMenuAction();
            levelDone = false;
        }
        if ((i & 1) != 0)
        {
            canvas.quitRequested = true;
            canvas.saveState();
        } else
        if ((i & 0x20000) != 0)
        {
            // sfxOn is saved here and restored after setPaused, saveSettings and resetPlayer, so
            // it is unchanged by them.
            boolean flag = canvas.sfxOn;
            canvas.setPaused(false);
            canvas.saveSettings();
            canvas.resetPlayer();
            canvas.sfxOn = flag;
        } else
        if ((i & 0x100000) != 0)
        {
            downloadPack(menuitem.value);
            setMenu(downloadProgressMenu);
        } else
        if ((i & 0x2000000) != 0)
        {
            try
            {
                GameCanvas.midlet.platformRequest(canvas.portalUrl);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Code 0 sets every bit of the level and stage masks and the first value of slots 0 to 30.
     * Code 4 sets the option and help masks. Any other code does nothing.
     */
    void unlockAll(int i)
    {
        if(i == 0)
        {
            canvas.levelsDone = 0x7fffffff;
            canvas.stagesDone = 0x7fffffff;
            for(int j = 0; j < 31; j++)
                try
                {
                    // A failing slot row is skipped and the loop goes on to the next.
                    canvas.slotValues[j][0] = 0x7fffffff;
                }
                catch(Exception exception) { }

        } else
        if(i == 4)
        {
            canvas.optionsFlags = 0x7fffffff;
            canvas.helpFlags = 0xfffffff;
        }
    }

    void drawMenu(int clipHeight) {
        // Clips to clipHeight, then draws the background for currentMenu.type: 0 and 4 get the
        // title scene, 1 the stage carousel, 2 the options pictures and 3 the controls grid.
        final Resources strings = canvas.resources; canvas.setClip(0, 0, canvas.width, clipHeight); final MenuItem selItem = currentMenu.items[currentMenu.selected]; int flags = selItem.flags;
        if (currentMenu.type == 0 || currentMenu.type == 4) {
            canvas.fillRect(0, 0, canvas.width, canvas.height, 424888);
            final int backdropX = (canvas.width >> 1) - (canvas.spriteWidth(236) >> 1);
                final int backdropY = canvas.height - canvas.spriteHeight(236);
                canvas.drawSprite(236, backdropX, backdropY);
                canvas.drawSprite(254, backdropX, backdropY);
                canvas.drawSprite(250, backdropX, backdropY);
                canvas.drawSprite(276, backdropX, backdropY);
                // Each pair of sprites alternates on one bit of globalTime: bit 11 (shifted by
                // 500) for the first pair and bit 12 for the second.
                if ((canvas.globalTime - 500 & 2048) != 0) { canvas.drawSprite(444, canvas.width - canvas.spriteHeight(444) * 3, canvas.height - canvas.spriteHeight(444) * 2); }
                else { canvas.drawSprite(440, canvas.width - canvas.spriteHeight(444) * 3, canvas.height - canvas.spriteHeight(444) * 2); }
                if ((canvas.globalTime & 4096) != 0) { canvas.drawSprite(452, canvas.spriteWidth(452) * 2, canvas.height - canvas.spriteHeight(452) - 5);  }
                else { canvas.drawSprite(448, canvas.spriteWidth(452) * 2, canvas.height - canvas.spriteHeight(452) - 5); }
                final int logoX = (canvas.width >> 1) - (canvas.spriteWidth(242) >> 1);
                canvas.drawSprite(242, logoX, logoY);
                // The offset (globalTime >> 4) % 850 moves sprite 432 left and up. For example,
                // globalTime 1600 gives offset 100, so x = width - 100 and y = height/4 - 12.
                final int currentX = (canvas.globalTime >> 4) % 850;
                final int leftwardX = canvas.width - currentX;
                final int leftwardY = (canvas.height >> 2) - (currentX >> 3);
                canvas.drawSprite(432, leftwardX, leftwardY);
                // Moves twice as fast and rises by offset/4. Before globalTime reaches 3500 the
                // shifted value is negative and Java's % keeps the sign, so the sprite sits off
                // the left edge.
                final int currentX2 = (canvas.globalTime - 3500 >> 3) % 1825;
                final int rightwardX = currentX2 - 50;
                final int rightwardY = (canvas.height >> 2) - (currentX2 >> 2);
                canvas.drawSprite(428, rightwardX, rightwardY);
                canvas.drawSprite(456, posX >> 8, posY >> 8);
        } else if (currentMenu.type == 1) {
            canvas.fillRect(0, 0, canvas.width, canvas.height, 0);
            canvas.drawSprite(192, 0, 0);
            // Caption line three font heights above the bottom.
            final int textY = canvas.height - canvas.font.height() * 3;
            // The carousel appears only once some stage is done; otherwise string 423 is shown.
            if (canvas.stagesDone != 0) {
                final int r = canvas.height >> 1;
                final int centerX = canvas.width >> 1;
                int h = r;
                int stage = selItem.value;
                // The last entry has value 666. When it is selected, item 0 is selected instead
                // and its value used.
                if (stage == 666) { currentMenu.selected = 0; stage = currentMenu.items[currentMenu.selected].value; }
                // Ball radius pulses by 0 to 3 pixels with menuTime.
                int radius = (canvas.width >> 2) + menuTime / 4 % 4;
                // Slide the ball out and the next one in when the selection changes
                if (movingDown) {
                    // Distance covered so far, scaled so 333 time units cover r pixels. For
                    // example, r = 160 and 100 elapsed give (6553600 / 333 = 19680) * 160 >> 16 =
                    // 48.
                    int n = (menuTime - slideStartTime << 16) / 333 * r >> 16;
                    if (reversing) { h = (r << 1) - n; }
                    else { stage--; if (stage < 0) { stage = 31; } while (stage > 0 && stageMenu.items[stage].disabled) { stage--; } h = r - n; }
                    if (h < -canvas.height >> 2) { slideStartTime = menuTime; reversing = true; }
                    else if (reversing && h < r) { h = r; reversing = false; movingDown = false; }
                } else if (movingUp) {
                    // Mirror for moving up: the next enabled stage moves down until it passes 1.25
                    // screen heights, then the new ball drops from the top until it passes r.
                    int n = (menuTime - slideStartTime << 16) / 333 * r >> 16;
                    if (reversing) { h = n; }
                    else { ++stage; while (stage < 31 && stageMenu.items[stage].disabled) { ++stage; } if (stageMenu.items[stage].disabled) { stage = 0; }
                        h = r + n; }
                    if (h > canvas.height + (canvas.height >> 2)) { slideStartTime = menuTime; reversing = true; }
                    else if (reversing && h > r) { h = r; reversing = false; movingUp = false; }
                }
                // Clamps to 0..30 so colorTable, strings and slotValues are indexed in range.
                if (stage > 30) { stage = 30; } else if (stage < 0) { stage = 0; }
                wobbleA +=  777;
                wobbleB +=  333;
                wobbleC +=  1337;
                wobbleD +=  2550;

                // Orbiting dots around the ball
                final int redOrbit = radius + 15;
                final int redSin = canvas.sin(wobbleA);
                final int redX = redOrbit * canvas.cos(wobbleA) >> 14;
                final int redDepth = redOrbit * redSin >> 14;
                final int redSize = 6 * (redDepth + redOrbit + redOrbit) / redOrbit;
                final int redY = redDepth * 16 / redOrbit;
                final int greenOrbit = radius + 20;
                final int greenSin = canvas.sin(wobbleB);
                final int greenX = greenOrbit * canvas.cos(wobbleB) >> 14;
                final int greenDepth = greenOrbit * greenSin >> 14;
                final int greenSize = 4 * (greenDepth + greenOrbit + greenOrbit) / greenOrbit;
                final int greenY = greenDepth * 20 / greenOrbit;
                final int blueOrbit = radius + 5;
                final int blueSin = canvas.sin(wobbleC);
                final int blueX = blueOrbit * canvas.cos(wobbleC) >> 14;
                final int blueDepth = blueOrbit * blueSin >> 14;
                final int blueSize = 2 * (blueDepth + blueOrbit + blueOrbit) / blueOrbit;
                final int blueY = blueDepth * 8 / blueOrbit;
                // The moon circles the red dot only horizontally (moonY is 0), at radius redSize +
                // 9. The sign of moonDepth decides whether it is drawn before or after the red
                // dot.
                final int moonOrbit = redSize + 9;
                final int moonSin = canvas.sin(wobbleD);
                final int moonX = moonOrbit * canvas.cos(wobbleD) >> 14;
                final int moonDepth = moonOrbit * moonSin >> 14;
                final int moonSize = redSize / 3;
                final int moonY = 0;
                // Dots behind the ball
                if (greenY <= 0) { canvas.drawDot(centerX + greenX, h + greenY, greenSize, 0, 255, 0); }
                // Dots with y <= 0 are drawn before the ball so it covers them, and dots with y >
                // 0 are drawn after. Within the red pair, a negative moonDepth draws the moon
                // first so the red dot covers it.
                if (redY <= 0) {
                    if (moonDepth < 0) {
                        canvas.drawDot(centerX + redX + moonX, h + redY + moonY, moonSize, 255, 255, 255);
                        canvas.drawDot(centerX + redX, h + redY, redSize, 255, 0, 0);
                    } else {
                        canvas.drawDot(centerX + redX, h + redY, redSize, 255, 0, 0);
                        canvas.drawDot(centerX + redX + moonX, h + redY + moonY, moonSize, 255, 255, 255);
                    }
                }
                if (blueY <= 0) { canvas.drawDot(centerX + blueX, h + blueY, blueSize, 0, 0, 255); }

                // The ball is five concentric discs, largest first. Colours come from the stage's
                // colorTable row (triples 6-8, 3-5, 0-2), or from altColors when the play-pack
                // path set useAltColors.
                final int ring1 = radius - 28;
                final int ring2 = radius - 12;
                final int ring3 = radius - 8;
                final int ring4 = radius - 2;
                canvas.drawDot(centerX, h, radius, canvas.useAltColors ? canvas.altColors[6] : canvas.colorTable[stage][6], canvas.useAltColors ? canvas.altColors[7] : canvas.colorTable[stage][7], canvas.useAltColors ? canvas.altColors[8] : canvas.colorTable[stage][8]);
                canvas.drawDot(centerX, h, ring4, canvas.useAltColors ? canvas.altColors[3] : canvas.colorTable[stage][3], canvas.useAltColors ? canvas.altColors[4] : canvas.colorTable[stage][4], canvas.useAltColors ? canvas.altColors[5] : canvas.colorTable[stage][5]);
                canvas.drawDot(centerX, h, ring3, canvas.useAltColors ? canvas.altColors[0] : canvas.colorTable[stage][0], canvas.useAltColors ? canvas.altColors[1] : canvas.colorTable[stage][1], canvas.useAltColors ? canvas.altColors[2] : canvas.colorTable[stage][2]);
                canvas.drawDot(centerX, h, ring2, canvas.useAltColors ? canvas.altColors[6] : canvas.colorTable[stage][6], canvas.useAltColors ? canvas.altColors[7] : canvas.colorTable[stage][7], canvas.useAltColors ? canvas.altColors[8] : canvas.colorTable[stage][8]);
                canvas.drawDot(centerX, h, ring1, canvas.useAltColors ? canvas.altColors[0] : canvas.colorTable[stage][0], canvas.useAltColors ? canvas.altColors[1] : canvas.colorTable[stage][1], canvas.useAltColors ? canvas.altColors[2] : canvas.colorTable[stage][2]);
                // Dots in front of the ball
                if (blueY > 0) {
                    canvas.drawDot(centerX + blueX, h + blueY, blueSize, 0, 0, 255);
                }
                if (redY > 0) {
                    if (moonDepth < 0) {
                        canvas.drawDot(centerX + redX + moonX, h + redY + moonY, moonSize, 255, 255, 255);
                        canvas.drawDot(centerX + redX, h + redY, redSize, 255, 0, 0);
                    } else {
                        canvas.drawDot(centerX + redX, h + redY, redSize, 255, 0, 0);
                        canvas.drawDot(centerX + redX + moonX, h + redY + moonY, moonSize, 255, 255, 255);
                    }
                }
                if (greenY > 0) {
                    canvas.drawDot(centerX + greenX, h + greenY, greenSize, 0, 255, 0);
                }
                // Stage name is string 102 + stage, with the slot value drawn one font height plus
                // 2 below it.
                canvas.font.wrapText(strings.strings[102 + stage], 0, strings.strings[102 + stage].length(), canvas.width - 10, canvas.width >> 1, textY, 9, 2);
                canvas.font.drawWrapped(strings.strings[102 + stage], 0, strings.strings[102 + stage].length(), canvas.width - 10, canvas.width >> 1, textY, 9, 2, -1, -1);
                final int numberY = textY + canvas.font.height() + 2;
                canvas.drawNumber(canvas.width >> 1, numberY, 9, false, canvas.slotValues[stage][0]);
                // Up and down arrows blink on bit 9 of globalTime, only when stagesDone exceeds 1.
                if (canvas.stagesDone > 1 && (canvas.globalTime >> 9 & 0x1) != 0x0) {
                    canvas.drawSprite(400, (canvas.width >> 1) - 4, textY - canvas.font.height() - canvas.spriteHeight(400) - 17);
                    canvas.drawSprite(436, (canvas.width >> 1) - 4, textY + canvas.font.height() + 9);
                }
            } else {
                canvas.font.drawWrapped(strings.strings[423], 0, strings.strings[423].length(), canvas.width - 16, canvas.width >> 1, textY, 5, 0, -1, -1);
            }
        } else if (currentMenu.type == 2) {
            // Three picture slots for option items 0, 1 and 2 (values 1, 2 and 4). The selected
            // one plays levelRenderer's animation and caption 133, 134 or 135; a disabled one
            // draws only its panel.
            canvas.drawSprite(282, 0, 0);
            menuRenderer.drawFrame(0, 0, false);
            menuRenderer.drawFrame(canvas.width - 30, canvas.height * 3 >> 2, false);

            final int centerX = canvas.width >> 1;
            final int centerY = canvas.height >> 1;
            int textY = canvas.height - 38;
            final int firstX = centerX - 43;
            final int firstY = centerY - 20;
            canvas.drawPanel(centerX, centerY + 76, 30, 10, 15, 125, 172);
            if (!currentMenu.items[0].disabled) {
                if (selItem.value == 1) {
                    levelRenderer.drawFrame(firstX, firstY, false);
                    canvas.font.drawText(strings.strings[133], 0, strings.strings[133].length(), canvas.width >> 1, textY, 9);
                } else {
                    canvas.drawSprite(218, firstX, firstY);
                }
            }
            final int thirdX = centerX + 7;
            final int thirdY = centerY - 129;
            canvas.drawPanel(centerX + 48, centerY - 22, 30, 10, 15, 125, 172);
            if (!currentMenu.items[2].disabled) {
                if (selItem.value == 4) {
                    levelRenderer.drawFrame(thirdX, thirdY, false);
                    canvas.font.drawText(strings.strings[135], 0, strings.strings[135].length(), canvas.width >> 1, textY, 9);
                } else {
                    canvas.drawSprite(230, thirdX, thirdY);
                }
            }
            final int secondX = centerX - 103;
            final int secondY = centerY - 149;
            canvas.drawPanel(centerX - 66, centerY + 20, 30, 10, 15, 125, 172);
            if (!currentMenu.items[1].disabled) {
                if (selItem.value == 2) {
                    levelRenderer.drawFrame(secondX, secondY, false);
                    canvas.font.drawText(strings.strings[134], 0, strings.strings[134].length(), canvas.width >> 1, textY, 9);
                } else {
                    canvas.drawSprite(206, secondX, secondY);
                }
            }
            // Uses the low 4 bits of optionsFlags: above 1 the arrows blink, at 0 hint string 422
            // is raised 33 pixels and drawn. Exactly 1 shows neither.
            if ((canvas.optionsFlags & 15) > 1) {
                if ((canvas.globalTime >> 9 & 0x1) != 0x0) {
                    canvas.drawSprite(400, (canvas.width >> 1) - 4, textY - canvas.font.height() - canvas.spriteHeight(400) - 2);
                    canvas.drawSprite(436, (canvas.width >> 1) - 4, textY + 5);
                }
            } else if ((canvas.optionsFlags & 15) == 0) {
                textY -= 33;
                canvas.font.drawWrapped(strings.strings[422], 0, strings.strings[422].length(), canvas.width - 16, centerX, textY, 1, 0, -1, -1);
            }
        } else if (currentMenu.type == 3) {
            canvas.drawSprite(282, 0, 0);
            menuRenderer.drawFrame(0, 0, false);
            menuRenderer.drawFrame(canvas.width - 30, canvas.height * 3 >> 2, false);
            // menuRows rows 3 to 12 serve items 0 to 9. Columns: [0] label string, [1] disabled
            // sprite, [2] x, [3] y, [4] enabled sprite.
            int textY = canvas.height - 38;
            final int count = 10;
            final int size = 3;
            for (int i = size; i < count + size; ++i) {
                int iconY = canvas.menuRows[i][3];
                int sprite;
                if (!currentMenu.items[i - size].disabled) {
                    sprite = canvas.menuRows[i][4];
                    if (currentMenu.selected == i - size) {
                        // Only the selected row lowers the caption (and the arrows below) by 5.
                        textY += 5;
                        // Jiggle the selected icon
                        iconY += ((tick % 3 == 0) ? (tick % 4 * ((i % 2 == 0) ? -1 : 2)) : 0) - 2;
                        canvas.font.drawText(strings.strings[canvas.menuRows[i][0]], 0, strings.strings[canvas.menuRows[i][0]].length(), canvas.width >> 1, textY, 9);
                    }
                } else {
                    sprite = canvas.menuRows[i][1];
                }
                canvas.drawSprite(sprite, canvas.menuRows[i][2], iconY);
            }
            // Looks only at bits 4 and up of optionsFlags: above 32 the arrows blink, at 0 hint
            // string 424 shows.
            if ((canvas.optionsFlags & 0xFFFFFFF0) > 32) {
                if ((canvas.globalTime >> 9 & 0x1) != 0x0) {
                    canvas.drawSprite(400, (canvas.width >> 1) - 4, textY - canvas.font.height() - canvas.spriteHeight(400) - 2);
                    canvas.drawSprite(436, (canvas.width >> 1) - 4, textY + 5);
                }
            } else if ((canvas.optionsFlags & 0xFFFFFFF0) == 0x0) {
                canvas.font.drawWrapped(strings.strings[424], 0, strings.strings[424].length(), canvas.width - 16, canvas.width >> 1, textY, 1, 0, -1, -1);
            }
        }
    }

    /**
     * Show text by resource id in a confirm dialog.
     */
    void showTextId(int resId) {
        // Enters state 3 after saving the old state. Wraps the text to textWidth minus both
        // insets, keeps the row count in textHeight and scrolls back to the first row.
        final Resources strings = canvas.resources;
        previousState = state;
        state = 3;
        this.textId = resId;
        currentText = strings.strings[resId];
        textHeight = canvas.font.wrapText(strings.strings[resId], 0, strings.strings[resId].length(), textWidth - textInset - textInset, textX, canvas.height - bottomOffset, 1, rowGap);
        textScroll = 0;
    }

    /**
     * Show text by resource id in a message dialog.
     */
    void showMessageId(int resId) {
        // Same as showTextId but enters state 4, where every close key just dismisses it.
        final Resources strings = canvas.resources;
        previousState = state;
        state = 4;
        this.textId = resId;
        currentText = strings.strings[resId];
        textHeight = canvas.font.wrapText(strings.strings[resId], 0, strings.strings[resId].length(), textWidth - textInset - textInset, textX, canvas.height - bottomOffset, 1, rowGap);
        textScroll = 0;
    }

    /**
     * Show a raw string in a message dialog.
     */
    void showTextAlt(String text) {
        // Raw-string form of showMessageId; textId becomes -1.
        previousState = state;
        state = 4;
        textId = -1;
        this.currentText = text;
        textHeight = canvas.font.wrapText(this.currentText, 0, this.currentText.length(), textWidth - textInset - textInset, textX, canvas.height - bottomOffset, 1, rowGap);
        textScroll = 0;
    }

    /**
     * Show a raw string in a confirm dialog.
     */
    void showText(String text) {
        // Raw-string form of showTextId; textId becomes -1, so confirm and cancel act only through
        // flags and goToLevel.
        previousState = state;
        state = 3;
        textId = -1;
        this.currentText = text;
        textHeight = canvas.font.wrapText(this.currentText, 0, this.currentText.length(), textWidth - textInset - textInset, textX, canvas.height - bottomOffset, 1, rowGap);
        textScroll = 0;
    }

    /**
     * Releases the sprites and animations of the menu being left, switches menus, picks a default
     * selection for the target, then calls updateSelection. An exception during selection setup is
     * swallowed and the selection stays as it was.
     */
    void setMenu(Menu menu) {
        canvas.clearHeldKey();
        System.gc();

        if (currentMenu == optionsMenu) {
            canvas.releaseAnimation(1097);
            canvas.releaseAnimation(912);
            canvas.releaseAnimation(968);
            canvas.releaseSprite(282);
        } else if (currentMenu == controlsMenu) {
            canvas.releaseSprite(334); canvas.releaseSprite(362); canvas.releaseSprite(354); canvas.releaseSprite(358);
            canvas.releaseSprite(342); canvas.releaseSprite(350); canvas.releaseSprite(330); canvas.releaseSprite(346);
            canvas.releaseSprite(366); canvas.releaseSprite(338); canvas.releaseSprite(292); canvas.releaseSprite(320);
            canvas.releaseSprite(312); canvas.releaseSprite(316); canvas.releaseSprite(300); canvas.releaseSprite(308);
            canvas.releaseSprite(288); canvas.releaseSprite(304); canvas.releaseSprite(324); canvas.releaseSprite(296);
            canvas.releaseSprite(282);
        } else if (currentMenu == stageMenu) {
            canvas.releaseSprite(192);
        } else if (currentMenu == helpMenu) {
        }

        currentMenu = menu;

        firstVisible = 0;
        try {
            if (currentMenu == levelMenu) {
                // With no level done, the selection is item 0 or 1 depending on soundSetting.
                // Otherwise it is firstSetBit(~stagesDone) + 2, because stage entries start at
                // index 2. Past the end it becomes 0.
                if (canvas.levelsDone == 0) {
                    if (canvas.soundSetting == 0) {
                        currentMenu.selected = 0;
                    } else {
                        currentMenu.selected = 1;
                    }
                } else {
                  final int idx = canvas.firstSetBit(~canvas.stagesDone);
                    currentMenu.selected = idx + 2;
                    if (currentMenu.selected >= currentMenu.count) {
                        currentMenu.selected = 0;
                    }
                }
            } else if (currentMenu == optionsMenu) {
                canvas.loadSprite(282, false);
                canvas.loadAnimation(912, false);
                canvas.loadAnimation(1097, false);
                canvas.loadAnimation(968, false);
                levelRenderer.start(968, true, false);
                // Selects firstSetBit of the low option bits, or entry 3 when none is set.
                if ((canvas.optionsFlags & 15) == 0) {
                    currentMenu.selected = 3;
                } else {
                    currentMenu.selected = canvas.firstSetBit(canvas.optionsFlags & 15);
                }
            } else if (currentMenu == controlsMenu) {
                canvas.loadSprite(282, false);
                canvas.loadSprite(334, false); canvas.loadSprite(362, false); canvas.loadSprite(354, false); canvas.loadSprite(358, false);
                canvas.loadSprite(342, false); canvas.loadSprite(350, false); canvas.loadSprite(330, false); canvas.loadSprite(346, false);
                canvas.loadSprite(366, false); canvas.loadSprite(338, false); canvas.loadSprite(292, false); canvas.loadSprite(320, false);
                canvas.loadSprite(312, false); canvas.loadSprite(296, false); canvas.loadSprite(324, false); canvas.loadSprite(288, false);
                canvas.loadSprite(304, false); canvas.loadSprite(308, false); canvas.loadSprite(300, false); canvas.loadSprite(316, false);
                // Control bit i+4 belongs to item i, so 4 is taken away. A negative result selects
                // entry 10.
                currentMenu.selected = canvas.firstSetBit(canvas.optionsFlags & -16);
                currentMenu.selected -= 4;
                if (currentMenu.selected < 0) {
                    currentMenu.selected = 10;
                }
            } else if (currentMenu == stageMenu) {
                canvas.loadSprite(192, false);
                // Selects lastSetBit(stagesDone).
                currentMenu.selected = canvas.lastSetBit(canvas.stagesDone);
            } else if (currentMenu == helpMenu) {
                // With none of the low 28 help bits set, entry 5 is selected, the only one
                // initMenuItems enables in that case.
                if ((canvas.helpFlags & 268435455) == 0) {
                    helpMenu.selected = 5;
                } else {
                    helpMenu.selected = 0;
                }
            }
        } catch (Exception exception) {
        }

        updateSelection();
    }

    void initialize() {
        // Default text and back colours. savedBackColor and savedTextColor are copied after
        // buildMenus so they match.
        textColor = 16777215;
        backColor = 0;
        outlineColor = 0;
        canvas.stringCache = new String[64];
        needsRedraw = false;
        state = 0;
        canvas.loadSprite(806, false);
        visibleItems = 0;
        if (menuRenderer == null) {
            menuRenderer = new SpriteAnimator();
        }
        menuRenderer.game = canvas;
        menuRenderer.reset();
        onEnter();
        buildMenus();
        savedBackColor = backColor;
        savedTextColor = textColor;
    }

    void shutdown() {
        // Stops the stage, releases sprite 806, runs the lifecycle hooks and drops the string
        // cache.
        canvas.stopStage(); canvas.releaseSprite(806); onExit(); onDestroy(); canvas.stringCache = null;
    }

    /**
     * Writes the toggle labels once from current settings, in rootItems order. Row 6 (value 93) is
     * skipped, and row 7 gets 250 + language index, which paint treats as "draw the language
     * name".
     */
    void refreshOptionLabels() {
        if (labelsPending) {
            int idx = 0;
            rootItems[idx].label = canvas.musicOn ? 34 : 35; rowMusic = idx++;
            rootItems[idx].label = canvas.sfxOn ? 36 : 37; rowSfx = idx++;
            rootItems[idx].label = 39; rowExtra = idx++;
            rootItems[idx].label = canvas.soundOn ? 41 : 42; rowSoft = idx++;
            rootItems[idx].label = canvas.vibrateOn ? 177 : 176; rowVibrate = idx++;
            rootItems[idx].label = canvas.controlMode == 1 ? 43 : 44; rowControl = idx++;
            rootItems[idx + 1].label = LanguageSettings.index + 250;
            labelsPending = false;
        }
    }

    /**
     * Per-frame step. The label refresh, timers, logo easing and background drift always run; text
     * scrolling, key repeat and download polling run only in states 0 and 1.
     */
    void update(int dt) {
        refreshOptionLabels();
        menuTime += dt;
        tick++;
        if (canvas.pendingNotice) { showMessageId(26); canvas.pendingNotice = false; }
        menuRenderer.advance(dt, false);
        // The logo moves by gap*dt/256 + 1. For example, logoY -40 and dt 64 give +15. At 17 the
        // negative shift and the +1 cancel, so it stays at 17 for dt below 256.
        int gap = 16 - logoY;
        logoY += ((gap * dt) >> 8) + 1;
        // Drifting background sprite with random impulses
        int timeSinceBounce = canvas.globalTime - lastBounce;
        // Always bounces when |velX| < 10 and never when it is above 15. Between those, it bounces
        // once a random 0..4095 globalTime units have passed since the last bounce.
        boolean shouldBounce = Math.abs(velX) < 10 ? true:  Math.abs(velX) > 15 ? false : timeSinceBounce > (canvas.nextRandom() >> 4 & 4095);
        if (shouldBounce) {
            // Horizontal impulse is -2047..2048. Its sign flips to push back when posX is left of
            // 0 or right of width << 8.
            int impulse = (canvas.nextRandom() >> 4 & 4095) - 2047;
            if (posX < 0 && impulse < 0) {
                impulse = -impulse;
            } else if (posX > canvas.width << 8 && impulse > 0) {
                impulse = -impulse;
            }
            // The old velocity is cut (x to a quarter, y to a half) before the impulse. The
            // vertical impulse -1279..768 leans upward.
            velX = velX >> 2;
            velX = velX + impulse;
            impulse = (canvas.nextRandom() >> 4 & 2047) - 1279;
            velY = velY >> 1;
            velY = velY + impulse;
            lastBounce = canvas.globalTime;
        }
        velX = canvas.damp(velX, dt + 1);
        velY = canvas.damp(velY, dt + 1);
        accelX = (accelX * 15 + velX) >> 4;
        accelY = (accelY * 15 + velY) >> 4;
        posX += accelX * dt >> 7;
        // The constant -300 keeps the sprite rising. Past -20000, about 78 pixels above the top,
        // it restarts at bottom centre with no vertical speed.
        posY += (accelY - 300) * dt >> 7;
        if (posY < -20000) {
            posX = canvas.width >> 1;
            posX = posX << 8;
            posY = canvas.height + 10 << 8;
            velY = 0;
        }
        if (state >= 2)  return;
        if (scrolling) {
            // 4608 per 1000 time units with 8 fractional bits is 18 pixels. After scrolling one
            // full row, textTop resets and loopCount advances. At lineCount, key 64 is fed to
            // handleInput, which closes the page.
            int scrolled = 4608 * dt / 1000;
            textTop -= scrolled;
            if (textTop >> 8 <= -lineSpacing) {
                textTop = 0;
                loopCount++;
                if (loopCount >= lineCount) {
                    scrolling = false;
                    handleInput(64);
                }
            }
        } else {
            // Held keys repeat every 400 units in menus and every 100 on text pages.
            canvas.timeoutCounter += dt;
            if (state != 1) {
                // Key repeat
                if (canvas.timeoutCounter > 400) {
                    canvas.timeoutCounter = 0;
                    // Each direction has two key bits: 1 or 262144 up, 2 or 16777216 down, 4 or
                    // 1048576 left, 8 or 4194304 right. handleInput tests the same pairs.
                    if ((canvas.inputState & 1) == 1 || (canvas.inputState & 262144) == 262144) {
                        moveSelectionUp();
                    } else if ((canvas.inputState & 2) == 2 || (canvas.inputState & 16777216) == 16777216) {
                        moveSelectionDown();
                    } else if ((canvas.inputState & 4) == 4 || (canvas.inputState & 1048576) == 1048576) {
                        scrollOptionsBack();
                    } else if ((canvas.inputState & 8) == 8 || (canvas.inputState & 4194304) == 4194304) {
                        scrollOptionsForward();
                    }
                }
                if (currentMenu == downloadProgressMenu) {
                    // Status 1 means the data has arrived, 2 to 4 are failures with their own
                    // message, and 6 follows an abort.
                    switch (packRequest.status) {
                        case 1:
                            if (downloadMode == 1) {
                                // A rejected list shows message 175 if the body starts with
                                // "E011", otherwise string 171, and returns to the download menu.
                                // A valid list rebuilds packs and the pack menu.
                                if (!isValidPack()) {
                                    if ((new String(packRequest.data)).startsWith("E011")) {
                                        showMessageId(175);
                                    } else {
                                        showTextAlt(canvas.resources.strings[171]);
                                    }
                                    setMenu(downloadMenu);
                                    currentMenu.selected = 0;
                                } else {
                                    clearPackLists();
                                    parsePackList();
                                    checkDownloadedPacks();
                                    setMenu(packListMenu);
                                    canvas.saveSettings();
                                }
                            } else if (downloadMode == 0) {
                                // Stores the pack bytes in record store "download", adding record
                                // 1 on the first save and overwriting it afterwards. The finally
                                // block closes the store on every path.
                                RecordStore recordStore = null;
                                try {
                                    recordStore = RecordStore.openRecordStore("download", true);
                                    if (recordStore.getNumRecords() == 0) {
                                        recordStore.addRecord(packRequest.data, 0, packRequest.length - 1);
                                    } else {
                                        recordStore.setRecord(1, packRequest.data, 0, packRequest.length - 1);
                                    }
                                    // Remembers which pack the stored record holds, so the play
                                    // entry can start it.
                                    selectedPack = packListMenu.items[packListMenu.selected].value;
                                    setMenu(downloadMenu);
                                    currentMenu.selected = 0;
                                    showMessageId(174);
                                } catch (RecordStoreFullException recordStoreFullException) {
                                    // When the store is full it is closed, deleted and reopened
                                    // empty. The pack is saved only if getSizeAvailable covers its
                                    // length, otherwise string 170 is shown.
                                    try {
                                        if (recordStore != null) {
                                            recordStore.closeRecordStore();
                                            recordStore = null;
                                        }
                                        try {  RecordStore.deleteRecordStore("download");      } catch (Exception exception) {}
                                        RecordStore freshStore = recordStore = RecordStore.openRecordStore("download", true);
                                        if (freshStore.getSizeAvailable() < packRequest.length) {
                                            showTextAlt(canvas.resources.strings[170]);
                                        } else {
                                            freshStore.addRecord(packRequest.data, 0, packRequest.length - 1);
                                            selectedPack = packListMenu.items[packListMenu.selected].value;
                                            showMessageId(174);
                                        }
                                        freshStore.closeRecordStore();
                                        recordStore = null;
                                        setMenu(downloadMenu);
                                        currentMenu.selected = 0;
                                    } catch (RecordStoreException retryException) {
                                        showTextAlt("Record Store error whilst saving downloaded level. Please contact Example Games for support.");
                                        setMenu(downloadMenu);
                                        currentMenu.selected = 0;
                                    }
                                } catch (RecordStoreException recordStoreException) {   showTextAlt("Record Store error whilst saving downloaded level. Please contact Example Games for support.");
                                    setMenu(downloadMenu);
                                    currentMenu.selected = 0;
                                } finally {
                                    try { if (recordStore != null) { recordStore.closeRecordStore(); } } catch (Exception exception) {}
                                }
                            }
                            break;
                        // Each failure status shows its message and returns to entry 0 of the
                        // download menu.
                        case 2: showMessageId(173); setMenu(downloadMenu); currentMenu.selected = 0; break;
                        case 3: showMessageId(172); setMenu(downloadMenu); currentMenu.selected = 0; break;
                        case 4: showMessageId(171); setMenu(downloadMenu); currentMenu.selected = 0; break;
                        // Status 6 comes after an abort. This leaves through goBack and drops
                        // the request.
                        case 6: goBack(); packRequest = null; break;
                        default: break;
                    }
                } else if (currentMenu == rootMenu) {
                    // Relabels the toggle rows every frame while that menu is current, so a toggle
                    // shows its new state at once.
                    int idx = 0;
                    rootItems[idx].label = canvas.musicOn ? 34 : 35; rowMusic = idx++;
                    rootItems[idx].label = canvas.sfxOn ? 36 : 37; rowSfx = idx++;
                    rootItems[idx].label = 39; rowExtra = idx++;
                    rootItems[idx].label = canvas.soundOn ? 41 : 42; rowSoft = idx++;
                    rootItems[idx].label = canvas.vibrateOn ? 177 : 176; rowVibrate = idx++;
                    rootItems[idx].label = canvas.controlMode == 1 ? 43 : 44; rowControl = idx++;
                    rootItems[idx + 1].label = LanguageSettings.index + 250;
                } else if (currentMenu == optionsMenu) {
                    // The options animation advances only while the options menu is current.
                    levelRenderer.advance(dt, false);
                }
            } else {
                // Up stops at row 0. Down stops once loopCount + rows per view - 2 reaches
                // lineCount. For example, 21 rows per view and lineCount 40 stop at loopCount 21.
                if (canvas.timeoutCounter > 100) {
                    canvas.timeoutCounter = 0;
                    if ((canvas.inputState & 1) == 1 || (canvas.inputState & 262144) == 262144) {
                        if (loopCount > 0) {
                            loopCount--;
                            if (loopCount < 0) {
                                loopCount = 0;
                            }
                        }
                    } else if (((canvas.inputState & 2) == 2 || (canvas.inputState & 16777216) == 16777216) && loopCount + viewHeight / lineSpacing - 2 < lineCount) {
                        loopCount++;
                    }
                }
            }
        }
    }

    /**
     * Reset menu item disabled flags according to unlocked/earned stages.
     */
    void initMenuItems() {
        // Called on open and before every menu keypress, so unlocks earned since then show. Level
        // items 2 to 32 follow levelsDone bits 0 to 30, and item 1 needs soundSetting above 0. The
        // last help, options and controls entries are set by their loop and then overridden: each
        // is enabled only when its whole mask is 0.
        int i, bit;
        levelItems[0].disabled = false;
        if (canvas.soundSetting > 0) { levelItems[1].disabled = false; }
        else { levelItems[1].disabled = true; }
        for (i = 2; i < 33; i++) {
            bit = 1 << i - 2;
            if ((canvas.levelsDone & bit) == bit) { levelItems[i].disabled = false; }
            else { levelItems[i].disabled = true; }
        }
        boolean noneCompleted = true;
        for (i = 0; i < 31; i++) {
            if ((canvas.stagesDone & (1 << i)) != 0) {
                stageItems[i].disabled = false;
                noneCompleted = false;
            } else { stageItems[i].disabled = true; }
        }
        // With no stage done, only entry 31 (value 666) is enabled and it becomes the selection.
        if (noneCompleted) {
            stageMenu.selected = 31;
            stageItems[31].disabled = false;
        } else { stageItems[31].disabled = true; }
        for (i = 0; i < 6; i++) {
            if ((canvas.helpFlags & 1 << i) != 0) { helpItems[i].disabled = false; }
            else { helpItems[i].disabled = true; }
        }
        if ((canvas.helpFlags & 268435455) == 0) {
            helpMenu.selected = 5;
            helpItems[5].disabled = false;
        } else { helpItems[5].disabled = true; }
        for (i = 0; i < 4; i++) {
            bit = 1 << i;
            if ((canvas.optionsFlags & bit) == bit) { optionsItems[i].disabled = false; }
            else { optionsItems[i].disabled = true; }
        }
        if ((canvas.optionsFlags & 15) == 0) {
            optionsMenu.selected = 3;
            optionsItems[3].disabled = false;
        } else { optionsItems[3].disabled = true; }
        for (i = 0; i < 11; i++) {
            int bit5 = 1 << i + 4;
            if ((canvas.optionsFlags & bit5) == bit5) { controlsItems[i].disabled = false; }
            else { controlsItems[i].disabled = true; }
        }
        if ((canvas.optionsFlags & 0xfffffff0) == 0) {
            controlsMenu.selected = 10;
            controlsItems[10].disabled = false;
        } else { controlsItems[10].disabled = true; }
    }

    void open() {
        // Resets the timers and input, works out text and dialog metrics, loads the title sprites,
        // enters the main menu and places the drifting sprite.
        canvas.saveState();
        final Resources strings = canvas.resources;
        canvas.menuDirty = false;
        canvas.stopSound(838);
        canvas.saveState();
        canvas.globalTime = 0;
        canvas.inputState = 0;
        pendingInput = 0;
        // The logo starts fully above the screen so update can ease it in.
        logoY = -canvas.spriteHeight(242);
        needsRedraw = false;
        state = 0;
        fontHeight = canvas.font.height();
        lineGap = 2;
        lineSpacing = fontHeight + lineGap;
        viewHeight = canvas.height - 19;
        textY = 0;
        textMargin = 3;
        scrolling = false;
        inputBusy = false;
        firstVisible = 0;
        tick = 0;
        rowGap = 2;
        textWidth = canvas.spriteWidth(260);
        // Centres the dialog, whose width is sprite 260's width.
        textX = canvas.width - textWidth >> 1;
        textInset = canvas.spriteWidth(268) << 1;
        panelCenterY = canvas.height - canvas.spriteHeight(236) + 205;
        // For example, height 320 and sprite 236 height 300 give panelCenterY 225 and bottomOffset
        // (320 - 225 - 23) * 2 = 144. With 20-pixel caps and 12 + 2 row pitch, visibleTextRows =
        // 104 / 14 = 7.
        bottomOffset = canvas.height - panelCenterY - 19 - 4 << 1;
        visibleTextRows = (bottomOffset - canvas.spriteHeight(260) - canvas.spriteHeight(272)) / (canvas.font.height() + rowGap);
        rootItems[rowMusic].label = canvas.musicOn ? 34 : 35;
        rootItems[rowSfx].label = canvas.sfxOn ? 36 : 37;
        rootItems[rowExtra].label = 39;
        movingDown = false;
        movingUp = false;
        reversing = false;
        canvas.loadSprite(236, false);
        canvas.loadSprite(276, false);
        canvas.loadSprite(456, false);
        canvas.loadSprite(428, false);
        canvas.loadSprite(432, false);
        canvas.loadSprite(242, false);
        canvas.loadSprite(250, false);
        canvas.loadSprite(254, false);
        canvas.loadSprite(400, false);
        canvas.loadSprite(436, false);
        canvas.loadSprite(464, false);
        canvas.loadSprite(460, false);
        if (levelRenderer == null) {
            levelRenderer = new SpriteAnimator();
        }
        levelRenderer.game = canvas;
        levelRenderer.reset();
        setMenu(mainMenu);
        canvas.inputState = 0;
        canvas.timeoutCounter = 0;
        elapsed = 0;
        idleTime = 0;
        // The drifting sprite starts centred, 10 pixels below the bottom, moving upward.
        posX = canvas.width >> 1 << 8;
        posY = canvas.height + 10 << 8;
        velX = 0;
        velY = -100;
        lastBounce = 0;
        accelX = 0;
        accelY = 0;
        wobbleA = 0;
        // Staggered starting phases keep the orbiting dots apart.
        wobbleB = 1337;
        wobbleC = 666;
        wobbleD = 333;
        transitionActive = false;
        levelDone = false;
        goToLevel = false;
        // Reads the pack server address from an app property and falls back to a built-in address
        // when it is absent.
        if ((packUrl = GameCanvas.midlet.getAppProperty("KatamariPackURL")) == null) {
            packUrl = "http://packs.example/query.php";
        }
        initMenuItems();
    }

    void unloadMenu() {
        // With currentMenu null, paint draws nothing in menu states until open runs again.
        currentMenu = null;
        canvas.releaseSprite(456); canvas.releaseSprite(428);  canvas.releaseSprite(432);  canvas.releaseSprite(276); canvas.releaseSprite(236);
        canvas.releaseSprite(400); canvas.releaseSprite(436); canvas.releaseSprite(242); canvas.releaseSprite(250); canvas.releaseSprite(254);
        canvas.releaseSprite(464); canvas.releaseSprite(460);   canvas.releaseImages(); canvas.unloaded = true;
        System.gc();
    }

    void loadText(int resId) {
        // Splits the resource into up to 128 lines, then lays them out.
        System.gc();  textLines = new String[128];   lineHeights = new int[128];
        textItemCount = canvas.splitText(textLines, resId, 128); layoutText();
    }

    /**
     * Drops the text page and returns to state 0 with the default colours.
     */
    void clearTextState() {
        textLines = null;
        lineHeights = null;
        scrolling = false;
        needsRedraw = false;
        state = 0;
        savedBackColor = backColor;
        savedTextColor = textColor;
    }

    /**
     * Start a new level text block at the given resource id.
     */
    void startLevelText(int resId, boolean showImmediate) {
        // Loads and lays out the text and shows it from the first row in state 1.
        textMargin = 3;
        savedBackColor = backColor;
        savedTextColor = textColor;
        loadText(resId);
        needsRedraw = false;
        state = 1;
        textTop = 0;
        loopCount = 0;
    }

    /**
     * Handles backslash codes, then packs each line's wrapped row count with its format bits into
     * lineHeights. lineCount totals all rows and starts at 1.
     */
    void layoutText() {
        int scrollPos = 0;
        lineCount = 1;
        for (int i = 0; i < textItemCount; i++) {
            // The heading format (1280) is cleared on the next line, so it applies to one line
            // only. Centre (256) and list (512) carry on to later lines until another code
            // appears.
            if ((scrollPos & 1280) == 1280) { scrollPos = scrollPos & -1281; }
            // Lines starting with a backslash carry a format or substitution code
            if (textLines[i].length() >= 2 && textLines[i].charAt(0) == '\\') {
                boolean isRaw=true;
                switch (textLines[i].charAt(1)) {
                    case 'a': {
                        String name = GameCanvas.midlet.getAppProperty("MIDlet-Name");
                        // Replaces the code with MIDlet-Name, keeping any text after the
                        // two-character code.
                        if (textLines[i].length() > 3) { textLines[i] = name + textLines[i].substring(2); }
                        else { textLines[i] = name; }
                        isRaw = false;
                        break;
                    }
                    case 'c':// center
                        scrollPos = 256;
                    break;
                    case 'd': {
                        // Puts in Internal-Version. When that is absent, both this line and the
                        // one before are blanked.
                        String ver = GameCanvas.midlet.getAppProperty("Internal-Version");
                        if (ver != null) { textLines[i] = "" + ver; }
                        else { textLines[i - 1] = ""; textLines[i] = ""; }
                        isRaw = false;
                        break;
                    }
                    case 'h':// heading
                        scrollPos = 1280;
                    break;
                    case 'l':// list
                        scrollPos = 512;
                    break;
                    case 'n': {
                        final Resources res = canvas.resources;
                        // String 425, a space and MIDlet-Version.
                        textLines[i] = res.strings[425] + " " + GameCanvas.midlet.getAppProperty("MIDlet-Version");
                        isRaw = false;
                        break;
                    }
                    case 'v':
                        textLines[i] = "" + GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
                        isRaw = false;
                    break;
                    default: break;
                }
                // Codes that only set a format (c, h, l) or that are unknown just lose their
                // two-character prefix.
                if (isRaw) { textLines[i] = textLines[i].substring(2); }
            }
            int otherflags = scrollPos & -256;
            // Rows when wrapped to width - 8, at least 1. The check below keeps it under 255 so it
            // fits the low byte.
            int size = canvas.font.wrapText(textLines[i], 0, textLines[i].length(), canvas.width - 8, canvas.width / 2, 0, 0, 2);
            if (size < 1) { size = 1; }
            GameCanvas.check(size < 255, "c:\\dvlproj\\examplegames\\dvl\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 2914);
            lineCount += size; scrollPos = size | otherflags; lineHeights[i] = scrollPos;
        }
    }

    /**
     * scrollX is the sub-pixel offset (>> 8 for pixels), maxRows is the first row, clamped to
     * 0..lineCount-1, and visibleRows is how many rows to draw. The first loop finds the line
     * holding the first row and moves y up by that line's rows above it, so a partly scrolled line
     * begins above the top.
     */
    void drawLevelText(int scrollX, int maxRows, int visibleRows) {
        int totalHeight = scrollX >> 8;
        int linesDrawn = 0;
        if (maxRows < 0) { maxRows = 0; }
        if (maxRows >= lineCount) { maxRows = lineCount - 1; }
        int charIdx;
        for (charIdx = 0; charIdx < textItemCount; charIdx++) {
            final int height = lineHeights[charIdx] & 255;
            if (linesDrawn + height > maxRows) {
                final int skip = maxRows - linesDrawn;
                totalHeight -= skip * lineSpacing;
                visibleRows += skip;
                break;
            }
            linesDrawn += height;
        }
        visibleRows += maxRows;
        canvas.font.setColor(savedTextColor);
        // The loop ends when drawn rows reach start + visibleRows, or when the lines run out.
        while (maxRows < visibleRows) {
            // Each line takes 4 + (lineSpacing + 2) * rows pixels. For example, lineSpacing 14 and
            // one row take 20.
            totalHeight += 4;
            if (charIdx >= textItemCount) { break; }
            final int height = lineHeights[charIdx] & 255;
            // Heading lines (bit 1024) get a filled band behind them.
            if ((lineHeights[charIdx] & 1024) == 1024) {
                canvas.fillRect(0, totalHeight - 6, canvas.width - 3 - 5, lineSpacing * height + 6, 424888);
            }
            if (textLines[charIdx] != null && textLines[charIdx].length() > 0) {
                // Bit 256 centres the line at (width - 6)/2; other lines start at textMargin.
                if ((lineHeights[charIdx] & 256) == 256) {
                    canvas.font.drawWrapped(textLines[charIdx], 0, textLines[charIdx].length(), canvas.width - 6 - textMargin, canvas.width - 6 >> 1, totalHeight - 2, 1, 2, -1, -1);
                } else {
                    canvas.font.drawWrapped(textLines[charIdx], 0, textLines[charIdx].length(), canvas.width - 6 - textMargin, textMargin, totalHeight - 2, 0, 2, -1, -1);
                }
            }
            totalHeight += (lineSpacing + 2) * height;
            maxRows += height;
            charIdx++;
        }
    }

    /**
     * Clears the pending and held key state. The key code is not used.
     */
    void resetInput(int keyCode) {
        pendingInput = 0;
        canvas.inputState = 0;
        canvas.timeoutCounter = 0;
    }

    /**
     * Navigate up in current menu, wrapping and skipping disabled items.
     */
    void moveSelectionUp() {
        // Wraps from 0 to the last entry and skips entries that are disabled or have zero flags.
        // The loop ends only on an acceptable entry, so each menu needs one. Even returning to the
        // same entry starts a carousel slide.
        if (currentMenu.count < 1) return;
        boolean accepted = false;
        prevIndex = currentMenu.selected;
        do {
            currentMenu.selected--;
            if (currentMenu.selected < 0) currentMenu.selected = currentMenu.count - 1;
            final MenuItem selItem = currentMenu.items[currentMenu.selected];
            if (selItem.flags != 0 && !selItem.disabled) {
                accepted = true; movingUp = true; movingDown = false; slideStartTime = menuTime;
            }
        } while (!accepted);
        updateSelection();
    }

    /**
     * Navigate down in current menu, wrapping and skipping disabled items.
     */
    void moveSelectionDown() {
        // Same as moving up, but wraps from the last entry to 0 and starts a downward slide.
        if (currentMenu.count < 1) return;
        boolean accepted = false;
        prevIndex = currentMenu.selected;
        do {
            currentMenu.selected++;
            if (currentMenu.selected >= currentMenu.count) currentMenu.selected = 0;
            final MenuItem selItem = currentMenu.items[currentMenu.selected];
            if (selItem.flags != 0 && !selItem.disabled) {
                accepted = true; movingUp = false; movingDown = true; slideStartTime = menuTime;
            }
        } while (!accepted);
        updateSelection();
    }

    /**
     * Handle D-pad input to navigate menus or trigger actions.
     */
    void handleInput(int keyCode) {
        // Ignores keys until globalTime reaches 400. Each early key sets globalTime back to 0,
        // which restarts the wait.
        if (canvas.globalTime < 400) { canvas.inputState = 0; pendingInput = 0; canvas.globalTime = 0;
            return;
        }
        pendingInput = keyCode;
        lastInputTime = menuTime;
        inputBusy = true;
        // Any key stops sound 838 unless the selected item has the host bit.
        if (canvas.menuDirty && (currentMenu.items[currentMenu.selected].flags & 33554432) == 0) {
            canvas.stopSound(838);
            canvas.menuDirty = false;
        }
        // Confirm dialog: 128 confirms and 64, 512 or 1024 cancel. Pack entries also accept 256 or
        // 2097152 as confirm. Up and down scroll the text.
        if (state == 3) {
            if ((currentMenu.items[currentMenu.selected].flags & 1048576) != 0 &&
                ((keyCode & 256) == 256 || (keyCode & 2097152) == 2097152)) {
                state = 0;
                confirmDialog();
            }
            if ((keyCode & 128) == 128) {
                state = 0;
                confirmDialog();
            } else if ((keyCode & 64) == 64 || (keyCode & 512) == 512 || (keyCode & 1024) == 1024) {
                state = 0;
                cancelDialog();
            }
            if ((keyCode & 1) == 1 || (keyCode & 262144) == 262144) {
                if (textScroll > 0) { textScroll--; }
            }
            if ((keyCode & 2) == 2 || (keyCode & 16777216) == 16777216) {
                if (textScroll + visibleTextRows < textHeight) { textScroll++; }
            }
        } else if (state == 4) {
            // Message dialog: any of the select or back keys closes it and returns to the menu.
            if ((keyCode & 128) == 128 || (keyCode & 256) == 256 || (keyCode & 2097152) == 2097152 || (keyCode & 512) == 512 || (keyCode & 1024) == 1024) {
                for (int n = 0; n < visibleTextRows; n++) {
                    if (textScroll < textHeight - visibleTextRows - 1) { textScroll++; }
                }
                state = previousState;
                state = 0;
                if (needsRedraw) { needsRedraw = false; }
            }
            if ((keyCode & 1) == 1 || (keyCode & 262144) == 262144) {
                if (textScroll > 0) { textScroll--; }
            }
            if ((keyCode & 2) == 2 || (keyCode & 16777216) == 16777216) {
                if (textScroll + visibleTextRows < textHeight) { textScroll++; }
            }
        } else if (state == 1) {
            // A direction key sets the held input with timeoutCounter 101. The next update (over
            // 100) then moves one row at once, and holding repeats every 100 units.
            if (!scrolling) {
                if ((keyCode & 1) == 1 || (keyCode & 262144) == 262144) {
                    canvas.inputState = 1;
                    canvas.timeoutCounter = 101;
                } else if ((keyCode & 2) == 2 || (keyCode & 16777216) == 16777216) {
                    canvas.inputState = 2;
                    canvas.timeoutCounter = 101;
                } else {
                    canvas.inputState = 0;
                    canvas.timeoutCounter = 0;
                }
            }
            // Back leaves the text page and sets screenState 4096.
            if ((keyCode & 64) == 64 || (keyCode & 512) == 512 || (keyCode & 1024) == 1024) {
                clearTextState();
                canvas.screenState = 4096;
            }
        } else {
            // Each key bit is tested separately, in order left/right, up/down, select, back, so a
            // combined code runs each action. Setting timeoutCounter to 0 delays the first repeat
            // by 400 units.
            initMenuItems();
            if ((keyCode & 4) == 4 || (keyCode & 1048576) == 1048576) {
                scrollOptionsBack();
                canvas.inputState = 4;
                canvas.timeoutCounter = 0;
            } else if ((keyCode & 8) == 8 || (keyCode & 4194304) == 4194304) {
                scrollOptionsForward();
                canvas.inputState = 8;
                canvas.timeoutCounter = 0;
            }
            if ((keyCode & 1) == 1 || (keyCode & 262144) == 262144) {
                moveSelectionUp();
                canvas.inputState = 1;
                canvas.timeoutCounter = 0;
            }
            if ((keyCode & 2) == 2 || (keyCode & 16777216) == 16777216) {
                moveSelectionDown();
                canvas.inputState = 2;
                canvas.timeoutCounter = 0;
            }
            if ((keyCode & 128) == 128 || (keyCode & 256) == 256 || (keyCode & 2097152) == 2097152) {
                runMenuAction();
            }
            if ((keyCode & 64) == 64 || (keyCode & 512) == 512 || (keyCode & 1024) == 1024) {
                goBack();
            }
        }
        inputBusy = false;
    }

    /**
     * Draws a menu entry; an entry wider than maxWidth is cut to fit, starting
     * at the marquee offset when it is the selected one.
     */
    public void drawMarqueeText(String text, int x, int y, int maxWidth, int index, int selected, int flags) {
        // Option rows with the 0x400000 bit lose 10 pixels for the arrows. Over-wide text gets a
        // trailing space, the selected entry starts at wrapScroll, and characters are cut from the
        // end until the rest fits. scrollReset goes false when the slice ends exactly at the end
        // of the padded text.
        if ((flags & 0x400000) != 0) {
            maxWidth -= 10;
        }
        if (canvas.font.stringWidth(text, 0, text.length()) > maxWidth) {
            int start = 0;
            String padded = text + " ";
            int length = padded.length();
            if (index == selected) {
                if (lastScrollId != selected) {
                    lastScrollId = selected;
                    wrapScroll = 0;
                    wrapLine = 0;
                }
                if (wrapScroll < 0) {
                    wrapScroll = 0;
                    scrollReset = true;
                }
                start = wrapScroll;
                length -= start;
            }
            for (; canvas.font.stringWidth(padded, start, length) > maxWidth; length--) {}
            canvas.font.drawText(padded, start, length, x, y + 1, 1);
            if (wrapScroll > 0 && length + wrapScroll == padded.length() && index == selected) {
                scrollReset = false;
            }
        } else {
            if (index == selected) {
                // A selected entry that fits clears the tracked id, so an over-wide entry selected
                // later starts at offset 0.
                lastScrollId = -1;
            }
            canvas.font.drawText(text, 0, text.length(), x, y + 1, 1);
        }
    }

    void paint() {
        canvas.setClip(0, 0, canvas.width, canvas.height);
        final Resources strings = canvas.resources;
        // screenState 4098 outside a text page draws black and saves state. Any exception from
        // these calls is swallowed.
        if (canvas.screenState == 4098 && state != 1) {
            canvas.fillRect(0, 0, canvas.width, canvas.height, 0);
            try {
                canvas.saveState();
                GameCanvas.fail(0, "c:\\dvlproj\\examplegames\\dvl\\j2me\\katamari_2d\\katamari\\src\\menu_share.hpp", 3437);
                textTop += canvas.height << 8;
            } catch (Exception exception) { }
        } else if (state == 1) {
            int topLine = textTop >> 8;
            canvas.fillRect(0, 0, canvas.width, canvas.height, 5021392);
            canvas.setClip(0, 0, canvas.width, viewHeight);
            drawLevelText(textTop, loopCount, viewHeight / lineSpacing);
            // Scroll bar
            if (lineCount * lineSpacing > viewHeight && !scrolling) {
                int trackHeight = viewHeight;
                canvas.setClip(0, 0, canvas.width, canvas.height);
                canvas.fillRect(canvas.width - 5, textY, 4, trackHeight, 3035237);
                int thumbY = trackHeight * loopCount / lineCount;
                int thumbHeight = trackHeight * (trackHeight / lineSpacing) / (lineCount + 1);
                if (thumbY + thumbHeight > trackHeight) {
                    thumbHeight = trackHeight - thumbY;
                }
                canvas.fillRect(canvas.width - 4, thumbY + textY, 2, thumbHeight, 16777215);
            }
            canvas.setClip(0, 0, canvas.width, canvas.height);
            canvas.drawOverlay();
            canvas.hideButton(0);
            canvas.showButton(13, 1);
        } else {
            if (currentMenu == null) {
                return;
            }
            drawMenu(canvas.height);
            canvas.setClip(0, 0, canvas.width, canvas.height);
            int flags = currentMenu.items[currentMenu.selected].flags;
            // Soft button labels. The pack list confirm uses 169 and 51, other confirms use 1 and
            // 2. The menu's left label 11 shows only when the selected flags are non-zero and lack
            // 0x1000000.
            if (state == 3) {
                if (currentMenu == packListMenu) {
                    canvas.showButton(169, 0);
                    canvas.showButton(51, 1);
                } else {
                    canvas.showButton(1, 0);
                    canvas.showButton(2, 1);
                }
            } else if (state != 4 && state != 5) {
                if (flags != 0 && (flags & 0x1000000) == 0) {
                    canvas.showButton(11, 0);
                } else {
                    canvas.hideButton(0);
                }
                if (currentMenu == mainMenu) {
                    canvas.showButton(10, 1);
                } else if (currentMenu == downloadProgressMenu) {
                    canvas.showButton(51, 1);
                } else {
                    canvas.showButton(13, 1);
                }
            } else {
                canvas.hideButton(1);
                canvas.showButton(12, 0);
            }
            // Status line state draws only the centred status text and skips the list and dialog.
            if (state == 2) {
                canvas.font.setColor(savedBackColor);
                canvas.font.drawText(statusText, 0, statusText.length(), canvas.width / 2, canvas.height / 2 - lineSpacing, 1);
                return;
            }
            int centerX = canvas.width >> 1;
            // The first row sits 146 pixels below the top of sprite 236, and each row is 21 pixels
            // lower.
            int rowY = canvas.height - canvas.spriteHeight(236) + 146;
            visibleItems = 6;
            if (currentMenu.type == 0 && state != 3 && state != 4 && state != 5) {
                // The up arrow blinks when the list is scrolled down.
                if (state != 3 && state != 4 && state != 5 && this.firstVisible != 0 && (canvas.globalTime >> 9 & 1) != 0) {
                    canvas.drawSprite(400, canvas.width / 2 - 4, rowY - 11);
                }
                int count = currentMenu.count;
                int row = 0;
                int x = this.firstVisible;
                for (; x < count && row < visibleItems; x++, row++) {
                    // Disabled entries are skipped and take no row.
                    for (; x < count && currentMenu.items[x].disabled; x++) {}
                    if (x >= count) {
                        break;
                    }
                    int label = currentMenu.items[x].label;
                    if (x != currentMenu.selected) {
                        canvas.font.setColor(savedBackColor);
                    } else {
                        canvas.font.setColor(savedTextColor);
                        canvas.drawHighlight(rowY, false, false);
                    }
                    if ((currentMenu.items[x].flags & 0x400000) != 0 && x == currentMenu.selected && (canvas.globalTime >> 9 & 1) == 1) {
                        canvas.drawLeftArrow(17, rowY + 7);
                        canvas.drawRightArrow(canvas.width - 17 - 5, rowY + 7);
                    }
                    // Pack entries draw the name of packs[value]. The play entry shows marquee
                    // string 411 with no pack stored, or "Play " plus the pack name.
                    if ((currentMenu.items[x].flags & 0x100000) != 0) {
                        canvas.font.drawText(packs[currentMenu.items[x].value].name, 0, packs[currentMenu.items[x].value].name.length(), centerX, rowY + 1, 1);
                    } else if ((currentMenu.items[x].flags & 0x80000) != 0) {
                        if (selectedPack < 0) {
                            int maxWidth = canvas.width - 34;
                            drawMarqueeText(strings.strings[411], centerX, rowY, maxWidth, x, currentMenu.selected, currentMenu.items[x].flags);
                        } else {
                            String playText = "Play " + packs[selectedPack].name;
                            canvas.font.drawText(playText, 0, playText.length(), centerX, rowY + 1, 1);
                        }
                    } else if (label >= 250) {
                        canvas.font.drawText(LanguageSettings.names[LanguageSettings.index], 0, LanguageSettings.names[LanguageSettings.index].length(), centerX, rowY + 1, 1);
                    } else {
                        int maxWidth = canvas.width - 34;
                        if (currentMenu == levelMenu) {
                            // Leave room for the completion icon
                            int iconX = canvas.width - (canvas.width >> 3) - 12;
                            iconX -= 17;
                            centerX = (canvas.width >> 1) - (maxWidth - iconX >> 1);
                            maxWidth = iconX;
                        }
                        drawMarqueeText(strings.strings[label], centerX, rowY, maxWidth, x, currentMenu.selected, currentMenu.items[x].flags);
                    }
                    // Items 0 and 1 get the done icon when soundSetting exceeds their index; the
                    // others follow stagesDone bit x - 2.
                    if (currentMenu == levelMenu && (currentMenu.items[x].flags & 2) == 0) {
                        int iconX = canvas.width - (canvas.width >> 3) - 12;
                        if (x != 0 && x != 1) {
                            if ((canvas.stagesDone & 1 << x - 2) != 0) {
                                canvas.drawSprite(460, iconX, rowY - 2);
                            } else {
                                canvas.drawSprite(464, iconX, rowY - 2);
                            }
                        } else if (canvas.soundSetting > x) {
                            canvas.drawSprite(460, iconX, rowY - 2);
                        } else {
                            canvas.drawSprite(464, iconX, rowY - 2);
                        }
                    }
                    rowY += 21;
                }
                // The down arrow blinks when entries remain below the last drawn row.
                if (state != 3 && state != 4 && state != 5 && x != currentMenu.count && count > 0 && (currentMenu != levelMenu || !currentMenu.items[x].disabled)
                        && (canvas.globalTime >> 9 & 1) == 1) {
                    canvas.drawSprite(436, canvas.width / 2 - 4, rowY);
                }
            } else if (currentMenu.type == 4) {
                // Download progress panel
                int capHeight = canvas.spriteHeight(260);
                int capWidth = canvas.spriteWidth(260);
                int bodyHeight = canvas.spriteHeight(268);
                int sideWidth = canvas.spriteWidth(268);
                int totalHeight = capHeight + bodyHeight + canvas.spriteHeight(272);
                // Progress panel with one body segment, centred on panelCenterY.
                int top = panelCenterY - (totalHeight >> 1);
                int left = canvas.width - capWidth >> 1;
                canvas.drawSprite(260, left, top);
                canvas.drawSprite(268, left, top + capHeight);
                canvas.drawSprite(264, left + capWidth - sideWidth, top + capHeight);
                canvas.drawSprite(272, left, top + capHeight + bodyHeight);
                canvas.fillRect(left + sideWidth, top + capHeight, capWidth - sideWidth - 3, bodyHeight, 5021386);
                int messageY = top + (capHeight + capHeight + bodyHeight >> 1);
                if (downloadMode == 1) {
                    canvas.font.drawWrapped(strings.strings[208], 0, strings.strings[208].length(), canvas.width - 4, canvas.width >> 1, messageY, 1, 0, -1, -1);
                    int messageWidth = canvas.font.stringWidth(strings.strings[208], 0, strings.strings[208].length());
                    // The dot moves 2 pixels every 500 units through 4 positions.
                    int dotsX = (canvas.width + messageWidth >> 1) + (canvas.globalTime / 500 % 4 << 1);
                    canvas.font.drawText(".", 0, ".".length(), dotsX + 3, messageY, 4);
                } else if (downloadMode == 0) {
                    canvas.font.drawText("", 0, "".length(), canvas.width >> 1, messageY, 5);
                    int messageWidth = canvas.font.stringWidth("", 0, "".length());
                    int dotsX = (canvas.width + messageWidth >> 1) + (canvas.globalTime / 500 % 4 << 1);
                    canvas.font.drawText(".", 0, ".".length(), dotsX + 4, messageY, 4);
                    int border = 2;
                    int border2 = border * 2;
                    int barX = canvas.width >> 2;
                    int barY = messageY + 2 * (canvas.font.height() + rowGap);
                    int barHeight = 16;
                    int barWidth = canvas.width - (barX << 1);
                    canvas.fillRect(barX - border, barY - border, barWidth + border2, barHeight + border2, 16777215);
                    canvas.fillRect(barX, barY, barWidth, barHeight, 185);
                    // Fill = received * barWidth / (length + 1); the + 1 keeps length 0 from
                    // dividing by zero. For example, length 9999, received 5000 and barWidth 120
                    // give 60.
                    canvas.fillRect(barX, barY, packRequest.received * barWidth / (packRequest.length + 1), barHeight, 8442599);
                }
            }
        }
        if (state == 3 || state == 4 || state == 5) {
            // Dialog box sized to the visible text rows
            int rows = this.textHeight;
            if (rows > visibleTextRows) {
                rows = visibleTextRows;
            }
            int bodyHeight = canvas.spriteHeight(268);
            int segments = rows * (canvas.font.height() + rowGap) / bodyHeight;
            if (segments < 1) {
                segments = 1;
            }
            int topHeight = canvas.spriteHeight(260);
            int bottomHeight = canvas.spriteHeight(272);
            int sideWidth = canvas.spriteWidth(268);
            int top = panelCenterY - (topHeight + bottomHeight + segments * bodyHeight >> 1);
            canvas.drawSprite(260, textX, top);
            for (int i = 0; i < segments; i++) {
                int segmentY = top + topHeight + i * bodyHeight;
                canvas.drawSprite(268, textX, segmentY);
                canvas.drawSprite(264, textX + textWidth - sideWidth, segmentY);
            }
            canvas.drawSprite(272, textX, top + topHeight + segments * bodyHeight);
            int fillX = textX + sideWidth;
            int fillY = top + topHeight;
            int fillWidth = textWidth - sideWidth - sideWidth;
            int fillHeight = segments * bodyHeight;
            canvas.fillRect(fillX, fillY, fillWidth, fillHeight, 5021386);
            int textTopY = fillY;
            int upArrowY = fillY - 2;
            int downArrowY = fillY + fillHeight + 2;
            int arrowX = textX + (textWidth >> 1);
            // Down and up arrows blink while more text lies below or above.
            if (textScroll + visibleTextRows < this.textHeight && (canvas.globalTime >> 9 & 1) == 1) {
                canvas.drawDownArrow(arrowX, downArrowY);
            }
            if (textScroll > 0 && (canvas.globalTime >> 9 & 1) == 1) {
                canvas.drawUpArrow(arrowX, upArrowY);
            }
            canvas.font.setColor(textColor);
            // Draws wrapped rows textScroll to textScroll + rows - 1.
            canvas.font.drawWrapped(currentText, 0, currentText.length(), textWidth - textInset - textInset, textX + (textWidth >> 1), textTopY, 1, rowGap, textScroll, textScroll + rows - 1);
        }
    }

    /**
     * Builds every menu. The last Menu argument is the type drawMenu and paint branch on: 0 list,
     * 1 carousel, 2 options, 3 controls, 4 progress.
     */
    void buildMenus() {
        levelItems = new MenuItem[33];
        // Items 0 and 1 (values 31 and 32) start the fixed-seed runs. Items 2 to 32 start stages 0
        // to 30.
        levelItems[0] = new MenuItem(68, 8, 31, null);
        levelItems[1] = new MenuItem(69, 8, 32, null);
        levelItems[2] = new MenuItem(70, 8, 0, null);
        levelItems[3] = new MenuItem(71, 8, 1, null);
        levelItems[4] = new MenuItem(72, 8, 2, null);
        levelItems[5] = new MenuItem(73, 8, 3, null);
        levelItems[6] = new MenuItem(74, 8, 4, null);
        levelItems[7] = new MenuItem(75, 8, 5, null);
        levelItems[8] = new MenuItem(76, 8, 6, null);
        levelItems[9] = new MenuItem(77, 8, 7, null);
        levelItems[10] = new MenuItem(78, 8, 8, null);
        levelItems[11] = new MenuItem(79, 8, 9, null);
        levelItems[12] = new MenuItem(80, 8, 10, null);
        levelItems[13] = new MenuItem(81, 8, 11, null);
        levelItems[14] = new MenuItem(82, 8, 12, null);
        levelItems[15] = new MenuItem(83, 8, 13, null);
        levelItems[16] = new MenuItem(84, 8, 14, null);
        levelItems[17] = new MenuItem(85, 8, 15, null);
        levelItems[18] = new MenuItem(86, 8, 16, null);
        levelItems[19] = new MenuItem(87, 8, 17, null);
        levelItems[20] = new MenuItem(88, 8, 18, null);
        levelItems[21] = new MenuItem(89, 8, 19, null);
        levelItems[22] = new MenuItem(90, 8, 20, null);
        levelItems[23] = new MenuItem(91, 8, 21, null);
        levelItems[24] = new MenuItem(92, 8, 22, null);
        levelItems[25] = new MenuItem(93, 8, 23, null);
        levelItems[26] = new MenuItem(94, 8, 24, null);
        levelItems[27] = new MenuItem(95, 8, 25, null);
        levelItems[28] = new MenuItem(96, 8, 26, null);
        levelItems[29] = new MenuItem(97, 8, 27, null);
        levelItems[30] = new MenuItem(98, 8, 28, null);
        levelItems[31] = new MenuItem(99, 8, 29, null);
        levelItems[32] = new MenuItem(100, 8, 30, null);
        levelMenu = new Menu(3, levelItems, 33, 0);
        rootItems = new MenuItem[8];
        int sfxLabel = canvas.sfxOn ? 36 : 37;
        int extraLabel = 39;
        int musicLabel = canvas.musicOn ? 34 : 35;
        int soundLabel = canvas.soundOn ? 41 : 42;
        int vibrateLabel = canvas.vibrateOn ? 177 : 176;
        int controlLabel = canvas.controlMode == 1 ? 43 : 44;
        // 4325376 is 0x400000 (side arrows) plus 0x20000 (option toggle). Item 6 has only the
        // toggle bit, so its value 93 opens dialog 16.
        rootItems[0] = new MenuItem(musicLabel, 4325376, 90, null);
        rootItems[1] = new MenuItem(sfxLabel, 4325376, 91, null);
        rootItems[2] = new MenuItem(extraLabel, 4325376, 92, null);
        rootItems[2].disabled = true;
        rootItems[3] = new MenuItem(soundLabel, 4325376, 94, null);
        rootItems[4] = new MenuItem(vibrateLabel, 4325376, 95, null);
        rootItems[5] = new MenuItem(controlLabel, 4325376, 96, null);
        rootItems[6] = new MenuItem(101, 131072, 93, null);
        rootItems[7] = new MenuItem(LanguageSettings.index, 4325376, 97, null);
        rootMenu = new Menu(6, rootItems, 8, 0);
        stageItems = new MenuItem[32];
        // Stage, options, controls and progress entries carry only 0x1000000. runMenuAction
        // ignores that bit and paint hides the select button for it.
        stageItems[0] = new MenuItem(45, 16777216, 0, null);
        stageItems[1] = new MenuItem(45, 16777216, 1, null);
        stageItems[2] = new MenuItem(45, 16777216, 2, null);
        stageItems[3] = new MenuItem(45, 16777216, 3, null);
        stageItems[4] = new MenuItem(45, 16777216, 4, null);
        stageItems[5] = new MenuItem(45, 16777216, 5, null);
        stageItems[6] = new MenuItem(45, 16777216, 6, null);
        stageItems[7] = new MenuItem(45, 16777216, 7, null);
        stageItems[8] = new MenuItem(45, 16777216, 8, null);
        stageItems[9] = new MenuItem(45, 16777216, 9, null);
        stageItems[10] = new MenuItem(45, 16777216, 10, null);
        stageItems[11] = new MenuItem(45, 16777216, 11, null);
        stageItems[12] = new MenuItem(45, 16777216, 12, null);
        stageItems[13] = new MenuItem(45, 16777216, 13, null);
        stageItems[14] = new MenuItem(45, 16777216, 14, null);
        stageItems[15] = new MenuItem(45, 16777216, 15, null);
        stageItems[16] = new MenuItem(45, 16777216, 16, null);
        stageItems[17] = new MenuItem(45, 16777216, 17, null);
        stageItems[18] = new MenuItem(45, 16777216, 18, null);
        stageItems[19] = new MenuItem(45, 16777216, 19, null);
        stageItems[20] = new MenuItem(45, 16777216, 20, null);
        stageItems[21] = new MenuItem(45, 16777216, 21, null);
        stageItems[22] = new MenuItem(45, 16777216, 22, null);
        stageItems[23] = new MenuItem(45, 16777216, 23, null);
        stageItems[24] = new MenuItem(45, 16777216, 24, null);
        stageItems[25] = new MenuItem(45, 16777216, 25, null);
        stageItems[26] = new MenuItem(45, 16777216, 26, null);
        stageItems[27] = new MenuItem(45, 16777216, 27, null);
        stageItems[28] = new MenuItem(45, 16777216, 28, null);
        stageItems[29] = new MenuItem(45, 16777216, 29, null);
        stageItems[30] = new MenuItem(45, 16777216, 30, null);
        stageItems[31] = new MenuItem(13, 16777216, 666, null);
        stageMenu = new Menu(45, stageItems, 32, 1);
        optionsItems = new MenuItem[4];
        // Option values 1, 2, 4 and 8 are the optionsFlags bits; updateSelection also uses them to
        // pick animations.
        optionsItems[0] = new MenuItem(46, 16777216, 1, null);
        optionsItems[1] = new MenuItem(46, 16777216, 2, null);
        optionsItems[2] = new MenuItem(46, 16777216, 4, null);
        optionsItems[3] = new MenuItem(13, 16777216, 8, null);
        optionsMenu = new Menu(46, optionsItems, 4, 2);
        controlsItems = new MenuItem[11];
        // Control values 16 to 16384 are optionsFlags bits 4 to 14.
        controlsItems[0] = new MenuItem(47, 16777216, 16, null);
        controlsItems[1] = new MenuItem(47, 16777216, 32, null);
        controlsItems[2] = new MenuItem(47, 16777216, 64, null);
        controlsItems[3] = new MenuItem(47, 16777216, 128, null);
        controlsItems[4] = new MenuItem(47, 16777216, 256, null);
        controlsItems[5] = new MenuItem(47, 16777216, 512, null);
        controlsItems[6] = new MenuItem(47, 16777216, 1024, null);
        controlsItems[7] = new MenuItem(47, 16777216, 2048, null);
        controlsItems[8] = new MenuItem(47, 16777216, 4096, null);
        controlsItems[9] = new MenuItem(47, 16777216, 8192, null);
        controlsItems[10] = new MenuItem(13, 16777216, 16384, null);
        controlsMenu = new Menu(47, controlsItems, 11, 3);
        helpItems = new MenuItem[6];
        // Values 1 to 5 are passed to the help screen as stageType.
        helpItems[0] = new MenuItem(178, 8388608, 1, null);
        helpItems[1] = new MenuItem(179, 8388608, 2, null);
        helpItems[2] = new MenuItem(180, 8388608, 3, null);
        helpItems[3] = new MenuItem(181, 8388608, 4, null);
        helpItems[4] = new MenuItem(182, 8388608, 5, null);
        helpItems[5] = new MenuItem(183, 16777216, 0, null);
        helpMenu = new Menu(48, helpItems, 6, 0);
        subItems = new MenuItem[4];
        subItems[0] = new MenuItem(45, 4, 0, stageMenu);
        subItems[1] = new MenuItem(46, 4, 0, optionsMenu);
        subItems[2] = new MenuItem(47, 4, 0, controlsMenu);
        subItems[3] = new MenuItem(48, 4, 0, helpMenu);
        subMenu = new Menu(5, subItems, 4, 0);
        miscItems = new MenuItem[6];
        // The 262144 bit opens a text page; each value picks its base text id.
        miscItems[0] = new MenuItem(28, 262144, 3, null);
        miscItems[1] = new MenuItem(29, 262144, 5, null);
        miscItems[2] = new MenuItem(30, 262144, 1, null);
        miscItems[3] = new MenuItem(31, 262144, 4, null);
        miscItems[4] = new MenuItem(32, 262144, 2, null);
        miscItems[5] = new MenuItem(33, 262144, 0, null);
        miscMenu = new Menu(7, miscItems, 6, 0);
        progressItems = new MenuItem[1];
        progressItems[0] = new MenuItem(13, 16777216, 0, null);
        downloadProgressMenu = new Menu(55, progressItems, 1, 4);
        downloadItems = new MenuItem[2];
        // Entry 0 plays the stored pack. Entry 1's 2097156 asks first (2097152) and then enters
        // the progress menu (4).
        downloadItems[0] = new MenuItem(-1, 524288, 0, null);
        downloadItems[1] = new MenuItem(55, 2097156, 0, downloadProgressMenu);
        downloadMenu = new Menu(4, downloadItems, 2, 0);
        // With packCount 0 this makes a pack list holding only the back entry, and links the back
        // menus.
        checkDownloadedPacks();
        int index = 0;
        mainItemCount = 6;
        mainItemCount++;
        int downloadIndex = 0;
        boolean downloadEnabled = false;
        String appProperty;
        // The download entry is enabled only when the LevelDownload property equals "on".
        if ((appProperty = GameCanvas.midlet.getAppProperty("LevelDownload")) != null && appProperty.equals("on")) {
            downloadEnabled = true;
        }
        topMenus = new MenuItem[mainItemCount];
        topMenus[index] = new MenuItem(3, 4, 0, levelMenu);
        index++;
        topMenus[index] = new MenuItem(4, 4, 0, downloadMenu);
        if (!downloadEnabled) {
            downloadIndex = index;
        }
        index++;
        topMenus[index] = new MenuItem(5, 4, 0, subMenu);
        index++;
        topMenus[index] = new MenuItem(6, 4, 0, rootMenu);
        index++;
        topMenus[index] = new MenuItem(7, 4, 0, miscMenu);
        index++;
        topMenus[index] = new MenuItem(8, 33554432, 0, null);
        index++;
        if (!downloadEnabled) {
            topMenus[downloadIndex].disabled = true;
        }
        // index - 1 is the host entry just added (33554432).
        if (!canvas.hostAvailable) {
            topMenus[index - 1].disabled = true;
        }
        // Quit entry: flag 1 leads to dialog 17 and then to confirmDialog's quit branch.
        topMenus[index] = new MenuItem(10, 1, 0, null);
        index++;
        mainMenu = new Menu(24, topMenus, mainItemCount, 0);
        currentMenu = mainMenu;
        needsRedraw = false;
    }

    void onDestroy() {}

    void requestPackList() {
        // downloadMode is set after the thread starts, and update reads it when status becomes 1.
        packRequest = new DownloadRequest(this);
        String url = this.packUrl;
        String query = "func=ListAllPacks&sizecode=" + "jhigh";
        startDownload(packRequest, url, query);
        downloadMode = 1;
    }

    void downloadPack(int index) {
        packRequest = new DownloadRequest(this);
        // length is preset to the listed size. It serves as the progress bar's total and the byte
        // count to store.
        packRequest.length = packs[index].size;
        String url = this.packUrl;
        String query = "func=DownloadPack&sizecode=" + packs[index].sizeCode + "&packid=" + packs[index].id;
        startDownload(packRequest, url, query);
        downloadMode = 0;
    }

    // Each response line holds tab-separated fields: id, name, description, size code, size, date, extra
    void parsePackList() {
        // Counts newline characters (10) to size the array; text after the last newline is
        // ignored.
        String body = new String(packRequest.data);
        int lineStart = 0;
        packCount = 0;
        // One entry per line of the list.
        int lines = 0;
        // The counting pass must match the parsing loop below, since both split at the same
        // newlines.
        for (int at = body.indexOf(10); at != -1; at = body.indexOf(10, at + 1)) { lines++; }
        packs = new PackEntry[lines];
        int lineEnd;
        while ((lineEnd = body.indexOf(10, lineStart)) != -1) {
            String line = body.substring(lineStart, lineEnd);
            int start = 0;
            packs[packCount] = new PackEntry();
            // Fields are split at tab characters (9).
            int tab1 = line.indexOf(9, start);
            packs[packCount].id = Integer.valueOf(line.substring(start, tab1));
            int start2 = tab1 + 1;
            int tab2 = line.indexOf(9, start2);
            packs[packCount].name = line.substring(start2, tab2);
            int start3 = tab2 + 1;
            int tab3 = line.indexOf(9, start3);
            packs[packCount].description = line.substring(start3, tab3);
            int start4 = tab3 + 1;
            int tab4 = line.indexOf(9, start4);
            packs[packCount].sizeCode = line.substring(start4, tab4);
            int start5 = tab4 + 1;
            int tab5 = line.indexOf(9, start5);
            packs[packCount].size = Integer.valueOf(line.substring(start5, tab5));
            int start6 = tab5 + 1;
            int tab6 = line.indexOf(9, start6);
            String date = line.substring(start6, tab6);
            packs[packCount].date = 0;
            // An empty date leaves 0. Otherwise year, month and day are read at characters 0-3,
            // 5-6 and 8-9.
            if (date.length() > 0) {
                // Packs the date as year << 16 | month << 8 | day
                packs[packCount].date = Integer.valueOf(date.substring(0, 4)).intValue() << 16;
                packs[packCount].date |= Integer.valueOf(date.substring(5, 7)).intValue() << 8;
                packs[packCount].date |= Integer.valueOf(date.substring(8, 10)).intValue();
            }
            int start7 = tab6 + 1;
            int length = line.length();
            packs[packCount].extra = line.substring(start7, length);
            // Skips the line and its newline.
            lineStart += length + 1;
            packCount++;
        }
    }

    boolean isValidPack() {
        // A body is rejected if it is under 2 bytes, starts with 'E', has no tab or is under 5
        // characters. The final byte is left out.
        if (packRequest.length < 2) {
            return false;
        }
        String body = new String(packRequest.data, 0, packRequest.length - 1);
        if (body.charAt(0) == 'E') {
            return false;
        }
        if (body.indexOf(9) == -1) {
            return false;
        }
        if (body.length() < 5) {
            return false;
        }
        return true;
    }

    // Builds the pack list menu and disables packs that do not fit into the record store
    void checkDownloadedPacks() {
        // One entry per pack plus a back entry that starts disabled, with back links back to
        // downloadMenu and from the progress menu to this list.
        try {
            packListItems = new MenuItem[packCount + 1];
            int i;
            for (i = 0; i < packCount; i++) {
                packListItems[i] = new MenuItem(-1, 1048576, i, null);
            }
            packListItems[i] = new MenuItem(13, 2, 0, null);
            packListItems[i].disabled = true;
            packListMenu = new Menu(55, packListItems, packCount + 1, 0);
            packListMenu.backMenu = downloadMenu;
            downloadProgressMenu.backMenu = packListMenu;
            if (packCount > 0) {
                packListMenu.selected = 0;
            } else {
                packListMenu.selected = i;
            }
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("download", true);
                // Space for a pack is the store's current size plus its free space, minus 256.
                int available = store.getSize() + store.getSizeAvailable() - 256;
                for (int j = 0; j < packCount; j++) {
                    // Packs larger than the space are disabled. A disabled selection moves down.
                    // Running past the last pack enables and selects the back entry, shows message
                    // 175 and stops checking.
                    if (available < packs[j].size) {
                        packListItems[j].disabled = true;
                        if (packListMenu.selected == j) {
                            packListMenu.selected++;
                            if (packListMenu.selected >= packCount) {
                                packListMenu.selected = packCount;
                                packListItems[packCount].disabled = false;
                                showMessageId(175);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception exception) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception exception) {}
            }
        } catch (Exception exception) {}
    }

    /**
     * Drops the pack menu; the next valid list rebuilds it.
     */
    void clearPackLists() {
        packListItems = null;
        packListMenu = null;
    }
}
