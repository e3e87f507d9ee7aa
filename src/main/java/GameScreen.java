/**
 * Plays one of five timed, scripted sequences chosen by stageType, and lets the player skip ahead
 * through its captions or leave. init loads the shared and stage-specific sprites, fixes
 * cycleMillis and computes the first frame. After that, update adds dt to elapsedTicks and
 * recomputes every position, sprite id and caption from that one clock. render only draws what
 * update last computed, so update must run before each render. handleInput feeds update in two
 * ways: the exit key leaves at once, and any other key sets pendingSeek, which update consumes by
 * jumping elapsedTicks to the next caption boundary. unloadSprites must run while stageType still
 * holds the value init saw.
 */
class GameScreen {
    GameCanvas game;
    // animation state
    int elapsedTicks;
    int stageType;
    /**
     * Stage length in ms; the end check at the bottom of update leaves the stage once elapsedTicks
     * exceeds it.
     */
    int cycleMillis;
    int cycleLength;
    int cycleDivisor;
    /**
     * update and render both return at once while this is false, so nothing is computed or drawn
     * before init.
     */
    boolean active;
    
    // current display state (computed by update, rendered by render)
    int labelSprite;
    int labelSubSprite;
    int labelX, labelY;
    int hudSprite;
    int hudShadowSprite;
    int hudX, hudY;
    int subtitleSprite;
    int subtitleX, subtitleY;
    int timerSprite;
    int timerX, timerY;
    int timerBlinkSprite;
    int timerBlinkX, timerBlinkY;
    int statusSprite;
    int statusX, statusY;
    /**
     * Pixel positions, recomputed by update on each call from elapsedTicks.
     */
    int markerX, markerY;
    /**
     * When set, render draws sprite 2 over the status sprite on even elapsedTicks values.
     */
    boolean blinkEnabled;
    boolean markerVisible;
    boolean rightIconVisible;
    /**
     * Position of sprite 58, drawn only while rightIconVisible is set; only stage 5 sets it.
     */
    int rightRevealX, rightRevealY;
    boolean leftIconVisible;
    /**
     * Position of sprite 54, drawn only while leftIconVisible is set.
     */
    int leftIconX, leftIconY;
    /**
     * Stays 0 until stage 5 passes 12250 ms; render gives each of 50, 46 and 42 its own offset.
     */
    int badgeSprite;
    /**
     * Set by handleInput for any non-exit key and cleared by update once the jump is applied.
     */
    boolean pendingSeek;
    /**
     * When set, render draws sprite 20 twice.
     */
    boolean overlayVisible;
    int overlayX, overlayY;
    int headerSprite;
    /**
     * Caption for the bottom bar, taken from game.resources.strings by update; shown only while
     * textVisible.
     */
    String statusText;
    boolean textVisible;
    /**
     * Only stage 2 sets this, and it gates every use of timeline in render.
     */
    boolean progressVisible;
    boolean fromHelpMenu;     // when set, leaving returns to the help menu
    /**
     * Created by init only for stage 2 and reused by later inits.
     */
    SpriteAnimator timeline;
    public GameScreen(GameCanvas game) {
        // Starts inactive so that update and render are no-ops until init runs.
        this.game = game; active = false;
    }
    /**
     * Loads every sprite this screen uses, then the stage-specific ones, before choosing the cycle
     * timing. stageType must be set before this is called.
     */
    void init() {
        // Resetting the clock makes a re-entered stage replay its script from the start.
        elapsedTicks = 0;
        textVisible = false;
        // Shared sprites are loaded first; unloadSprites releases them last, in reverse order.
        game.loadSprite(68, false);
        game.loadSprite(76, false);
        game.loadSprite(88, false);
        game.loadSprite(84, false);
        game.loadSprite(100, false);
        game.loadSprite(96, false);
        game.loadSprite(92, false);
        game.loadSprite(104, false);
        game.loadSprite(108, false);
        game.loadSprite(124, false);
        game.loadSprite(128, false);
        game.loadSprite(136, false);
        game.loadSprite(140, false);
        game.loadSprite(144, false);
        game.loadSprite(152, false);
        game.loadSprite(160, false);
        game.loadSprite(164, false);
        game.loadSprite(116, false);
        game.loadSprite(112, false);
        game.loadSprite(72, false);
        // Defaults for every stage; only stage 5 turns the icons on below.
        rightIconVisible = false;
        leftIconVisible = false;
        badgeSprite = 0;
        progressVisible = false;
        // Restarts stage 2's growing glow from zero with an increasing step.
        game.flashStep  = 1;
        game.flashLevel = 0;
        game.font.setColor(game.menuHost.textColor);
        
        if (stageType == 1) {
            game.loadSprite(14, false);
            game.loadSprite(2, false);
            game.loadSprite(6, false);
            game.loadSprite(10, false);
            headerSprite = 14; cycleDivisor = 15; cycleLength = 360;
        } else if (stageType == 2) {
            game.loadSprite(24, false);
            game.loadSprite(20, false);
            game.loadSprite(2, false);
            game.loadSprite(6, false);
            game.loadSprite(10, false);
            headerSprite = 24; cycleDivisor = 15; cycleLength = 330;
            // The animation must be loaded, and timeline.game set, before start, because start
            // reads game.frameTable.
            game.loadAnimation(944, false);
            if (timeline==null) timeline = new SpriteAnimator();
            timeline.game=game; timeline.reset();
            timeline.start(944, true, false);
        } else if (stageType == 3) {
            game.loadSprite(30, false);
            headerSprite = 30; cycleDivisor = 15; cycleLength = 250;
        } else if (stageType == 4) {
            game.loadSprite(36, false);
            game.loadSprite(30, false);
            game.loadSprite(2, false);
            game.loadSprite(10, false);
            headerSprite = 36; cycleDivisor = 15; cycleLength = 400;
        } else if (stageType == 5) {
            game.loadSprite(62, false);
            game.loadSprite(58, false);
            game.loadSprite(50, false);
            game.loadSprite(46, false);
            game.loadSprite(42, false);
            game.loadSprite(54, false);
            // These three fields are never recomputed in stage 5's update, so init fixes them
            // here.
            rightIconVisible = true;
            leftIconVisible = true;
            headerSprite = 62; cycleDivisor = 15; cycleLength = 270;
            overlayVisible = false;
            statusSprite = 0;
            markerVisible = false;
        }
        // The division happens before the multiplication, so fractions are dropped. For example,
        // 250 / 15 gives 16, so stage 3 lasts 16000 ms. The five stages last 24000, 22000, 16000,
        // 26000 and 18000 ms.
        cycleMillis = cycleLength / cycleDivisor * 1000;
        pendingSeek = false;
        fromHelpMenu = false;
        // active must be true before update(0), which returns early otherwise. update(0) fills
        // every display field so the first render has a full frame.
        active = true;
        update(0);
    }
    /**
     * Releases the same sprite ids that init loads for the current stageType. Stage 2 also
     * releases its animation.
     */
    void unloadSprites() {
        // Each list is its init load order reversed, with the stage ids released before the shared
        // ones below.
        if (stageType == 1) {
            game.releaseSprite(10);
            game.releaseSprite(6);
            game.releaseSprite(2);
            game.releaseSprite(14);
        } else if (stageType == 2) {
            game.releaseAnimation(944);
            game.releaseSprite(10);
            game.releaseSprite(6);
            game.releaseSprite(2);
            game.releaseSprite(20);
            game.releaseSprite(24);
        } else if (stageType == 3) {
            game.releaseSprite(30);
        } else if (stageType == 4) {
            game.releaseSprite(10);
            game.releaseSprite(2);
            game.releaseSprite(30);
            game.releaseSprite(36);
        } else if (stageType == 5) {
            game.releaseSprite(54);
            game.releaseSprite(42);
            game.releaseSprite(46);
            game.releaseSprite(50);
            game.releaseSprite(58);
            game.releaseSprite(62);
        }
        game.releaseSprite(72);
        game.releaseSprite(112);
        game.releaseSprite(116);
        game.releaseSprite(164);
        game.releaseSprite(160);
        game.releaseSprite(152);
        game.releaseSprite(144);
        game.releaseSprite(140);
        game.releaseSprite(136);
        game.releaseSprite(128);
        game.releaseSprite(124);
        game.releaseSprite(108);
        game.releaseSprite(104);
        game.releaseSprite(92);
        game.releaseSprite(96);
        game.releaseSprite(100);
        game.releaseSprite(84);
        game.releaseSprite(88);
        game.releaseSprite(76);
        game.releaseSprite(68);
    }
    // progress is a 16-bit fixed-point fraction (65536 = end)
    int interpolate(int min, int max, int progress) {
        // Multiplies the span by progress and shifts right 16 bits. With min 0, max 100 and
        // progress 32768 the result is 50. A progress above 65536 carries the result past max. The
        // shift rounds a negative product down: min 100, max 0 and progress 1 gives 99.
        return min + ((max - min) * progress >> 8 >> 8);
    }
    void update(int dt) {
        // No dt is accumulated while inactive.
        if (!active) return;
        elapsedTicks += dt;
        int screenW = game.width;
        int halfScreenW = screenW >> 1;
        // Vertical anchor for update's positions; render uses its own value of 160.
        int baseY = 141;
        int t;
        int marginPx;
        
        if (stageType == 1) {
            overlayVisible = false;
            markerVisible = true;
            // (elapsedTicks << 16) / cycleMillis runs from 0 to 65536 over the stage, so the
            // marker drifts 100 px left. At 12000 of 24000 ms the progress is 32768 and markerX is
            // halfScreenW - 89.
            markerX = interpolate(halfScreenW - 39, halfScreenW - 139, (elapsedTicks << 8 << 8) / cycleMillis);
            markerY = baseY - 124;
            // Starting at minus the sprite width puts the timer wholly past the left edge before
            // it slides in.
            t = -game.spriteWidth(84);
            int xCenterVal = halfScreenW - 102;
            // The timer slides in over 0 to 2000 ms and holds until 11500. It then slides back out
            // to the left as sprite 88 until 13500, after which it is hidden. At 12500 the exit
            // progress is (1000 << 16) / 2000 = 32768, which puts it midway.
            int[] timerEvents = { 2000, 11500, 13500 };
            if (elapsedTicks < timerEvents[0]) {
                timerX = interpolate(t, xCenterVal, (elapsedTicks << 8 << 8) / timerEvents[0]);
                timerSprite = 84;
            } else if (elapsedTicks < timerEvents[1]) {
                timerX = xCenterVal;
                timerSprite = 84;
            } else if (elapsedTicks < timerEvents[2]) {
                timerX = interpolate(xCenterVal, t - 10, (elapsedTicks - timerEvents[1] << 8 << 8) / (timerEvents[2] - timerEvents[1]));
                timerSprite = 88;
            } else {
                timerSprite = 0;
            }
            timerY = baseY - 21;
            timerBlinkX = halfScreenW - 65;
            timerBlinkY = baseY + 13;
            hudSprite = 108;
            hudShadowSprite = 100;
            hudX = halfScreenW + 7;
            hudY = baseY + 73;
            labelX = halfScreenW + 61;
            subtitleX = halfScreenW + 65;
            labelY = baseY + 61;
            subtitleY = baseY + 54;
            labelSprite = 164;
            if (elapsedTicks > 8000 && elapsedTicks < 12750) labelSubSprite = 144;
            else if (elapsedTicks > 17500) labelSubSprite = 140;
            else labelSubSprite = 152;
            statusY = baseY - 17;
            // Windows are tested in this order. At exactly 20000 ms neither range matches, so the
            // else branch shows sprite 6 without the blink.
            if (elapsedTicks > 20000 && elapsedTicks < 21000) {
                statusSprite = 6;
                blinkEnabled = true;
            } else if (elapsedTicks > 12500 && elapsedTicks < 20000) {
                statusSprite = 10;
                if (elapsedTicks < 13500) blinkEnabled = true;
                else blinkEnabled = false;
            } else {
                statusSprite = 6;
                blinkEnabled = false;
            }
            // These are per-update defaults; the caption chain below clears textVisible or enables
            // a blinking sprite for each window.
            textVisible = true;
            timerBlinkSprite = 0;
            subtitleSprite = 0;
            // Captions fill three windows: 2000 to 9000 ms (string 218), 9250 to 11500 (215) and
            // 12800 to 21500 (225). A pending skip fails each "<= start && !pendingSeek" test, so
            // it lands in the first window whose end is still ahead. There it jumps to that
            // window's start if not reached yet, or otherwise to the next window's start. A skip
            // at 500 ms sets 2000, and a skip at 3000 sets 9250.
            if (elapsedTicks <= 2000 && !pendingSeek || elapsedTicks >= 9000) {
                if (elapsedTicks <= 9250 && !pendingSeek || elapsedTicks >= 11500) {
                    if (elapsedTicks <= 12800 && !pendingSeek || elapsedTicks >= 21500) textVisible = false;
                    else {
                        if (pendingSeek) {
                            // A skip from inside the last window pushes elapsedTicks past every
                            // stage's cycleMillis, so the end check later in this same call leaves
                            // the stage.
                            if (elapsedTicks > 12800) elapsedTicks = 1337666;
                            else elapsedTicks = 12800;
                            pendingSeek = false;
                        }
                        statusText = game.resources.strings[225];
                        pendingSeek = false;
                    }
                } else {
                    if (pendingSeek) {
                        if (elapsedTicks > 9250) elapsedTicks = 12800;
                        else elapsedTicks = 9250;
                        pendingSeek = false;
                    }
                    statusText = game.resources.strings[215];
                    // Sprite 124 blinks next to the label in 250 ms phases while this caption is
                    // shown.
                    subtitleSprite = 124;
                    pendingSeek = false;
                }
            } else {
                if (pendingSeek) {
                    if (elapsedTicks > 2000) elapsedTicks = 9250;
                    else elapsedTicks = 2000;
                    pendingSeek = false;
                }
                statusText = game.resources.strings[218];
                // Sprite 76 blinks beside the timer while this caption is shown.
                timerBlinkSprite = 76;
                pendingSeek = false;
            }
        } else if (stageType == 2) {
            // Lifts this stage's marker, overlay, status, timer, hud and label positions 32 px
            // higher.
            marginPx = -32;
            markerVisible = true;
            t = halfScreenW - 87;
            int t2 = halfScreenW - 127;
            int progress = (elapsedTicks << 8 << 8) / cycleMillis;
            markerX = interpolate(t, t2, progress);
            int markerYEnd = baseY - 211;
            markerY = markerYEnd + marginPx;
            overlayVisible = true;
            int t1 = halfScreenW + 122;
            t2 = halfScreenW - 118;
            int t3 = baseY - 46;
            int t4 = baseY - 156;
            // progress << 1 doubles the speed, so the overlay reaches its end point at 11000 of
            // 22000 ms and keeps moving past it afterwards.
            overlayX = interpolate(t1, t2, progress << 1);
            overlayY = interpolate(t3, t4, progress << 1) + marginPx;
            statusX = halfScreenW - 48;
            statusY = baseY - 21 + marginPx;
            // The status blinks from 3750 to 5250 ms as sprite 10, and again from 15000 to 17000
            // as sprite 6.
            if (elapsedTicks > 15000 && elapsedTicks < 17000) {
                statusSprite = 6;
                blinkEnabled = true;
            } else if (elapsedTicks > 3750 && elapsedTicks < 15000) {
                statusSprite = 10;
                if (elapsedTicks < 5250) blinkEnabled = true;
                else blinkEnabled = false;
            } else {
                statusSprite = 6;
                blinkEnabled = false;
            }
            t = -game.spriteWidth(84);
            int xTargetVal = halfScreenW - 102;
            int timerEvent = 3500;
            // The timer is hidden for the first 2000 ms, slides toward xTargetVal until 3500, then
            // stays parked.
            if (elapsedTicks < 2000) timerSprite = 0;
            else if (elapsedTicks < timerEvent) {
                timerX = interpolate(t, xTargetVal, (elapsedTicks << 8 << 8) / timerEvent);
                timerSprite = 84;
            } else {
                timerX = xTargetVal;
                timerSprite = 84;
            }
            timerY = baseY + 3 + marginPx;
            int hudXStart = halfScreenW + 50;
            int hudXEnd = halfScreenW + 10;
            int hudYStart = baseY + 97 + marginPx;
            int hudYEnd = baseY + 101 + marginPx;
            // t4 and, further down, t1 are reused as slide durations: 1800 ms for the hud and 2000
            // ms for the label.
            t4 = 1800;
            // Later times are tested first. After 10000 ms only the shadow sprite changes, and the
            // hud keeps the position set by earlier updates.
            if (elapsedTicks > 17000) {
                hudShadowSprite = 96;
            } else if (elapsedTicks > 13400) {
                hudShadowSprite = 100;
            } else if (elapsedTicks > 10000) {
                hudShadowSprite = 96;
            } else if (elapsedTicks < t4) {
                hudX = interpolate(hudXStart, hudXEnd, (elapsedTicks << 8 << 8) / t4);
                hudY = interpolate(hudYStart, hudYEnd, (elapsedTicks << 8 << 8) / t4);
                hudSprite = 104;
                hudShadowSprite = 92;
            } else {
                hudX = hudXEnd;
                hudY = hudYEnd;
                hudSprite = 108;
                hudShadowSprite = 100;
            }
            // The hud variables are reused as the label's slide endpoints.
            hudXStart = halfScreenW + 102;
            hudXEnd = halfScreenW + 62;
            hudYStart = baseY + 90 + marginPx;
            hudYEnd = baseY + 101 + marginPx;
            t1 = 2000;
            if (elapsedTicks > 17000) {
                labelSubSprite = 140;
            } else if (elapsedTicks > 12900) {
                labelSubSprite = 152;
            } else if (elapsedTicks > 9850) {
                labelSubSprite = 140;
            } else if (elapsedTicks < t1) {
                labelX = interpolate(hudXStart, hudXEnd, (elapsedTicks << 8 << 8) / t1);
                labelY = interpolate(hudYStart, hudYEnd, (elapsedTicks << 8 << 8) / t1);
                labelSprite = 160;
                labelSubSprite = 144;
            } else {
                labelX = hudXEnd;
                labelY = hudYEnd;
                labelSprite = 164;
                labelSubSprite = 152;
            }
            textVisible = true;
            timerBlinkSprite = 0;
            subtitleSprite = 0;
            // The windows scale with cycleDivisor. With 15 and integer division: seekMin1 4133,
            // seekEnd1 7666, seekEnd3 14000, seekMin2 20666.
            int seekMin1 = 62000 / cycleDivisor;
            int seekEnd1 = 115000 / cycleDivisor;
            int seekMin2 = 310000 / cycleDivisor;
            // Outside 4133 to 20666 ms the caption is empty and hidden. A skip at or past 20666
            // jumps beyond cycleMillis, so the stage ends in this call.
            if (elapsedTicks <= seekMin1 && !pendingSeek || elapsedTicks >= seekMin2) {
                statusText = "";
                if (pendingSeek) elapsedTicks = 1337666;
                textVisible = false;
            } else {
                if (pendingSeek) {
                    // A skip jumps forward: from before 4133 to 4133, and from inside 4133 to 7666
                    // to 7666. From past 7666 it jumps to 20666.
                    if (elapsedTicks > seekMin1 && elapsedTicks < seekEnd1) elapsedTicks = seekEnd1;
                    else if (elapsedTicks > seekEnd1) elapsedTicks = seekMin2;
                    else elapsedTicks = seekMin1;
                    pendingSeek = false;
                }
                int seekEnd3 = 210000 / cycleDivisor;
                // String 222 shows before 7666 ms and string 435 until 14000. From 14000 the bar
                // stays visible but empty.
                if (elapsedTicks < seekEnd1) statusText = game.resources.strings[222] + ".";
                else if (elapsedTicks > seekEnd1 && elapsedTicks < seekEnd3) statusText = game.resources.strings[435] + ".";
                else statusText = "";
                pendingSeek = false;
            }
            if (elapsedTicks > 14000) {
                progressVisible = true;
                timeline.advance(dt, false);
                // With dt 40, each update adds (40 >> 2) + 1 = 11 times flashStep. The + 1 keeps
                // the glow changing even when dt is below 4. Once flashLevel reaches game.height
                // the hud is hidden and flashStep becomes -1, so the glow shrinks by the same
                // amount.
                game.flashLevel += ((dt >> 2) + 1) * game.flashStep;
                if (game.flashLevel >= game.height) {
                    hudSprite = 0;
                    hudShadowSprite = 0;
                    game.flashStep = -1;
                }
                if (game.flashLevel < 0) {
                    progressVisible = false;
                }
            }
        } else if (stageType == 3) {
            // Stage 3 shows no hud and no status sprite.
            overlayVisible = false;
            hudSprite = 0;
            statusSprite = 0;
            markerVisible = true;
            markerX = interpolate(halfScreenW - 89, halfScreenW - 129, (elapsedTicks << 8 << 8) / cycleMillis);
            markerY = baseY - 144;
            // Between 1400 and 2700 ms the timer slides as sprite 88 from 80 px past the right
            // edge to halfScreenW + 30. After that it holds there, keeping sprite 88.
            int[] timerEvents = { 1400, 2700 };
            if (elapsedTicks > timerEvents[0] && elapsedTicks < timerEvents[1]) {
                timerX = interpolate(screenW + 80, halfScreenW + 30, (elapsedTicks << 8 << 8) / timerEvents[1]);
                timerSprite = 88;
            } else if (elapsedTicks > timerEvents[1]) {
                timerX = halfScreenW + 30;
            } else if (elapsedTicks < timerEvents[0]) {
                timerSprite = 0;
            }
            timerY = baseY - 21;
            timerBlinkX = halfScreenW + 37;
            timerBlinkY = baseY + 14;
            labelX = halfScreenW - 99;
            subtitleX = halfScreenW - 65;
            labelY = baseY + 60;
            subtitleY = baseY + 55;
            labelSprite = 156;
            // The sub-sprite swaps between 128 and 140 every 250 ms from 12750 to 14000 ms, then
            // holds at 128.
            if (elapsedTicks > 14000) labelSubSprite = 128;
            else if (elapsedTicks > 13750) labelSubSprite = 140;
            else if (elapsedTicks > 13500) labelSubSprite = 128;
            else if (elapsedTicks > 13250) labelSubSprite = 140;
            else if (elapsedTicks > 13000) labelSubSprite = 128;
            else if (elapsedTicks > 12750) labelSubSprite = 140;
            else if (elapsedTicks > 11700) labelSubSprite = 128;
            else if (elapsedTicks > 8100) labelSubSprite = 148;
            else if (elapsedTicks > 2000) labelSubSprite = 136;
            else labelSubSprite = 148;
            textVisible = true;
            timerBlinkSprite = 0;
            subtitleSprite = 0;
            // By value, the windows are 2000 to 7000 ms (string 223), 7800 to 11500 (217, with
            // sprite 80 blinking) and 14200 to 15800 (216). seekMin2 closes the first window,
            // seekEnd1 opens the second and seekMin1 opens the third.
            int seekEnd1 = 7800;
            int seekMin1 = 14200;
            int seekMin2 = 7000;
            if (elapsedTicks <= 2000 && !pendingSeek || elapsedTicks >= seekMin2) {
                if (elapsedTicks <= seekEnd1 && !pendingSeek || elapsedTicks >= 11500) {
                    if (elapsedTicks <= seekMin1 && !pendingSeek || elapsedTicks >= 15800) textVisible = false;
                    else {
                        if (pendingSeek) {
                            if (elapsedTicks > seekMin1) elapsedTicks = 1337666;
                            else elapsedTicks = seekMin1;
                            pendingSeek = false;
                        }
                        statusText = game.resources.strings[216];
                        subtitleSprite = 120;
                    }
                } else {
                    if (pendingSeek) {
                        if (elapsedTicks > seekEnd1) elapsedTicks = seekMin1;
                        else elapsedTicks = seekEnd1;
                        pendingSeek = false;
                    }
                    statusText = game.resources.strings[217];
                    timerBlinkSprite = 80;
                }
            } else {
                if (pendingSeek) {
                    if (elapsedTicks > 2000) elapsedTicks = seekEnd1;
                    else elapsedTicks = 2000;
                    pendingSeek = false;
                }
                statusText = game.resources.strings[223] + ".";
                subtitleSprite = 120;
            }
        } else if (stageType == 4) {
            overlayVisible = false;
            markerVisible = true;
            // The marker drifts 100 px left over the 26000 ms stage.
            markerX = interpolate(halfScreenW - 89, halfScreenW - 189, (elapsedTicks << 8 << 8) / cycleMillis);
            markerY = baseY - 14;
            t = -game.spriteWidth(84);
            // This follows stage 1's timer pattern, but the timer holds until 15000 ms and exits
            // by 18000.
            int[] timerEvents = { 2000, 15000, 18000 };
            if (elapsedTicks < timerEvents[0]) {
                timerX = interpolate(t, halfScreenW - 102, (elapsedTicks << 8 << 8) / timerEvents[0]);
                timerSprite = 84;
            } else if (elapsedTicks < timerEvents[1]) {
                timerX = halfScreenW - 102;
                timerSprite = 84;
            } else if (elapsedTicks < timerEvents[2]) {
                timerX = interpolate(halfScreenW - 102, t - 10, (elapsedTicks - timerEvents[1] << 8 << 8) / (timerEvents[2] - timerEvents[1]));
                timerSprite = 88;
            } else timerSprite = 0;
            timerY = baseY - 21;
            timerBlinkX = halfScreenW - 65;
            timerBlinkY = baseY + 13;
            hudSprite = 108;
            if (elapsedTicks > 5400 && elapsedTicks < 11250) hudShadowSprite = 96;
            else hudShadowSprite = 100;
            hudX = halfScreenW + 7;
            hudY = baseY + 73;
            labelX = halfScreenW + 61;
            subtitleX = halfScreenW + 65;
            labelY = baseY + 61;
            subtitleY = baseY + 54;
            labelSprite = 164;
            if (elapsedTicks > 17800) labelSubSprite = 140;
            else if (elapsedTicks > 10750) labelSubSprite = 152;
            else if (elapsedTicks > 5350 && elapsedTicks < 12750) labelSubSprite = 140;
            else labelSubSprite = 152;
            statusX = halfScreenW - 48;
            statusY = baseY - 140;
            blinkEnabled = false;
            // The later windows only toggle blinkEnabled, so statusSprite keeps the 10 set once an
            // update passes 15000. Before that the status is hidden.
            if (elapsedTicks > 26000) blinkEnabled = true;
            else if (elapsedTicks > 23500 && elapsedTicks < 24000) blinkEnabled = true;
            else if (elapsedTicks > 18000 && elapsedTicks < 19000) blinkEnabled = true;
            else if (elapsedTicks > 15000) {
                statusSprite = 10;
                if (elapsedTicks < 16000) blinkEnabled = true;
            } else {
                statusSprite = 0;
            }
            textVisible = true;
            timerBlinkSprite = 0;
            subtitleSprite = 0;
            // marginPx is reused as a time. The windows are 2000 to 9000 ms (string 219), 9750 to
            // 14500 (226) and 16000 to 24500 (224).
            marginPx = 2000;
            int seekMin2 = 9000;
            int seekMin3 = 9750;
            int seekEnd1 = 16000;
            int seekMin1 = 24500;
            if (elapsedTicks <= marginPx && !pendingSeek || elapsedTicks >= seekMin2) {
                if (elapsedTicks <= seekMin3 && !pendingSeek || elapsedTicks >= 14500) {
                    if (elapsedTicks <= seekEnd1 && !pendingSeek || elapsedTicks >= seekMin1) textVisible = false;
                    else {
                        if (pendingSeek) {
                            if (elapsedTicks > seekEnd1) elapsedTicks = 1337666;
                            else elapsedTicks = seekEnd1;
                            pendingSeek = false;
                        }
                        statusText = game.resources.strings[224];
                    }
                } else {
                    if (pendingSeek) {
                        if (elapsedTicks > seekMin3) elapsedTicks = seekEnd1;
                        else elapsedTicks = seekMin3;
                        pendingSeek = false;
                    }
                    statusText = game.resources.strings[226];
                    timerBlinkSprite = 76;
                }
            } else {
                if (pendingSeek) {
                    if (elapsedTicks > marginPx) elapsedTicks = seekMin3;
                    else elapsedTicks = marginPx;
                    pendingSeek = false;
                }
                statusText = game.resources.strings[219];
                timerBlinkSprite = 76;
            }
        } else if (stageType == 5) {
            // Sprite 54 crosses 270 px leftward, from halfScreenW + 98 to halfScreenW - 172, over
            // the 18000 ms stage.
            leftIconX = interpolate(halfScreenW + 98, halfScreenW - 172, (elapsedTicks << 8 << 8) / cycleMillis);
            leftIconY = baseY - 94;
            // The badge steps from 50 to 46 to 42 at 12250, 12500 and 12750 ms and keeps the last
            // id.
            if (elapsedTicks > 12750) badgeSprite = 42;
            else if (elapsedTicks > 12500) badgeSprite = 46;
            else if (elapsedTicks > 12250) badgeSprite = 50;
            int[] timerEvents = { 2000 };
            // Starts 30 px farther left than the sprite width, so the timer enters from well off
            // screen.
            t = -game.spriteWidth(84) - 30;
            int xCenterVal = halfScreenW - 102;
            timerBlinkX = halfScreenW - 65;
            if (elapsedTicks < timerEvents[0]) {
                timerX = interpolate(t, xCenterVal, (elapsedTicks << 8 << 8) / timerEvents[0]);
            } else {
                timerX = xCenterVal;
            }
            timerSprite = 84;
            timerY = baseY - 20;
            timerBlinkY = baseY + 14;
            // Sprite 58 slides in over 1900 ms and then stays at halfScreenW - 108.
            int[] xEvents = { 1900 };
            int xStart = -game.spriteWidth(84) - 30;
            int xCenter = halfScreenW - 108;
            if (elapsedTicks < xEvents[0]) {
                rightRevealX = interpolate(xStart, xCenter, (elapsedTicks << 8 << 8) / xEvents[0]);
            } else {
                rightRevealX = xCenter;
            }
            rightRevealY = baseY - 40;
            labelX = halfScreenW + 72;
            subtitleX = halfScreenW - 65;
            labelY = baseY + 60;
            subtitleY = baseY + 55;
            labelSprite = 160;
            if (elapsedTicks > 12000 && elapsedTicks < 16000) labelSubSprite = 152;
            else labelSubSprite = 144;
            hudX = halfScreenW + 26;
            hudY = baseY + 70;
            hudSprite = 104;
            hudShadowSprite = 92;
            textVisible = true;
            timerBlinkSprite = 0;
            subtitleSprite = 0;
            // The windows are 2000 to 9000 ms (string 220) and 12750 to 15750 (221). A skip from
            // the first window sets 12000, which leaves 750 ms with no caption before the second.
            marginPx = 2000;
            int seekMin2 = 9000;
            int seekEnd3 = 12750;
            int seekMin3 = 15750;
            if (elapsedTicks <= marginPx && !pendingSeek || elapsedTicks >= seekMin2) {
                if (elapsedTicks <= seekEnd3 && !pendingSeek || elapsedTicks >= seekMin3) textVisible = false;
                else {
                    if (pendingSeek) {
                        if (elapsedTicks > seekEnd3) elapsedTicks = 1337666;
                        else elapsedTicks = seekEnd3;
                        pendingSeek = false;
                    }
                    statusText = game.resources.strings[221];
                }
            } else {
                if (pendingSeek) {
                    if (elapsedTicks > marginPx) elapsedTicks = 12000;
                    else elapsedTicks = marginPx;
                    pendingSeek = false;
                }
                statusText = game.resources.strings[220];
                timerBlinkSprite = 76;
            }
        }
        // Leaving the stage here and by the exit key in handleInput both set flag 0x1000 first,
        // then pick the menu from fromHelpMenu.
        if (elapsedTicks > cycleMillis) {
            // active is not cleared here, so each later update past cycleMillis repeats these
            // calls.
            game.requestScreen(0x1000);
            if (fromHelpMenu) {
                game.menuHost.setMenu(game.menuHost.helpMenu);
            } else {
                game.menuHost.setMenu(game.menuHost.levelMenu);
            }
        }
    }
    /**
     * Draws back to front from the state update last computed. The one field it changes is
     * statusX, which it forces to 0 in stage 1.
     */
    void render() {
        if (!active) return;
        int halfScreenW = game.width >> 1;
        int screenH = game.height;
        int baseY = 160;
        int backgroundOffsetY = 0;
        // Fills the whole screen each frame, so nothing from the previous frame remains.
        game.fillRect(0, 0, game.width, screenH, 0x73C4DF);
        if (overlayVisible) {
            game.drawSprite(20, overlayX, overlayY + backgroundOffsetY);
            // second copy, offset up and to the left
            game.drawSprite(20, overlayX - 50, overlayY - 70 + backgroundOffsetY);
        }
        // In stage 4, sprite 30 and the marker go under the header and the status goes over it.
        // Other stages draw the header after the status, covering it.
        if (stageType == 4) {
            game.drawSprite(30, halfScreenW - 72, baseY - 32 + backgroundOffsetY);
        }
        if (markerVisible) {
            game.drawSprite(116, markerX, markerY + backgroundOffsetY);
        }
        if (stageType == 4) {
            game.drawSprite(headerSprite, 0, backgroundOffsetY);
        }
        if (statusSprite != 0) {
            int dotOffsetX = 0;
            if (stageType == 1) {
                // Stage 1 always places its status at x 42, whatever update computed.
                dotOffsetX = 42;
                statusX = 0;
            }
            game.drawSprite(statusSprite, statusX + dotOffsetX, statusY + backgroundOffsetY);
            // This blink follows the parity of elapsedTicks, so its rhythm depends on the dt
            // values, not on a fixed period.
            if (elapsedTicks % 2 == 0 && blinkEnabled) {
                game.drawSprite(2, statusX + dotOffsetX, statusY + backgroundOffsetY);
            }
        }
        if (stageType != 4) {
            game.drawSprite(headerSprite, 0, backgroundOffsetY);
        }
        // Badge offsets are measured from render's own baseY of 160.
        if (badgeSprite == 50) {
            game.drawSprite(badgeSprite, halfScreenW - 4, baseY + 33 + backgroundOffsetY);
        } else if (badgeSprite == 46) {
            game.drawSprite(badgeSprite, halfScreenW - 4, baseY + 14 + backgroundOffsetY);
        } else if (badgeSprite == 42) {
            game.drawSprite(badgeSprite, halfScreenW - 5, baseY + 1 + backgroundOffsetY);
        }
        if (leftIconVisible) {
            game.drawSprite(54, leftIconX, leftIconY + backgroundOffsetY);
        }
        if (rightIconVisible) {
            game.drawSprite(58, rightRevealX, rightRevealY + backgroundOffsetY);
        }
        if (timerSprite != 0) {
            game.drawSprite(timerSprite, timerX, timerY + backgroundOffsetY);
            // elapsedTicks / 250 % 2 gives 250 ms on and 250 ms off: shown from 0 to 249, hidden
            // from 250 to 499.
            if (timerBlinkSprite != 0 && elapsedTicks / 250 % 2 == 0) {
                game.drawSprite(timerBlinkSprite, timerBlinkX, timerBlinkY + backgroundOffsetY);
            }
        }
        if (hudSprite != 0) {
            game.drawSprite(hudSprite, hudX, hudY + backgroundOffsetY);
            // The shadow is drawn 3 px left of and 35 px above the hud.
            game.drawSprite(hudShadowSprite, hudX - 3, hudY - 35 + backgroundOffsetY);
        }
        if (labelSprite != 0) {
            game.drawSprite(labelSprite, labelX, labelY + backgroundOffsetY);
            // Only label 156, used by stage 3, uses the alternative sub-sprite offset.
            if (labelSprite == 156) {
                game.drawSprite(labelSubSprite, labelX + 11, labelY - 42 + backgroundOffsetY);
            } else {
                game.drawSprite(labelSubSprite, labelX + 1, labelY - 43 + backgroundOffsetY);
            }
            // The subtitle blinks on the same 250 ms phases, and only while a label is drawn.
            if (subtitleSprite != 0 && elapsedTicks / 250 % 2 == 0) {
                game.drawSprite(subtitleSprite, subtitleX, subtitleY + backgroundOffsetY);
            }
        }
        if (progressVisible) {
            int glowX = game.width >> 1;
            // The glow is centred horizontally at 3/8 of the screen height.
            int glowY = (3 * game.height >> 3) + backgroundOffsetY;
            if (game.flashLevel > 0) {
                // Six dots shrink by a sixth of flashLevel each. They are drawn largest first, so
                // each smaller one lands on top.
                game.drawDot(glowX, glowY, game.flashLevel, 0xFF, 0, 0);
                game.drawDot(glowX, glowY, game.flashLevel * 5 / 6, 0xFF, 0x80, 0x40);
                game.drawDot(glowX, glowY, game.flashLevel * 4 / 6, 0xFF, 0xFF, 0);
                game.drawDot(glowX, glowY, game.flashLevel * 3 / 6, 0, 0xFF, 0x40);
                game.drawDot(glowX, glowY, game.flashLevel * 2 / 6, 0, 0x80, 0x5C);
                game.drawDot(glowX, glowY, game.flashLevel / 6, 0, 0, 0xFF);
            }
            
            // Half of sprite 502's size is subtracted to centre the animator's frame on the glow.
            int overlayW = game.spriteWidth(502) >> 1;
            int overlayH = game.spriteHeight(502) >> 1;
            timeline.drawFrame(glowX - overlayW, glowY - overlayH, false);
            String finalText = game.resources.strings[356] + "!";
            game.font.drawText(finalText, 0, finalText.length(), game.width >> 1, (game.height >> 1) + backgroundOffsetY, 1);
        }
        
        // This is a black bar 70 px tall whose bottom edge sits 19 px above the screen bottom.
        game.fillRect(0, game.height - 19 - 70, game.width, 70, 0);
        if (textVisible) {
            // The caption's y, height - 35 - 3 - 19, falls inside the bar.
            game.font.drawWrapped(statusText, 0, statusText.length(), game.width - 20, halfScreenW, game.height - (70 >> 1) - 3 - 19, 5, 2, -1, -1);
        }
        
        // Resets the clip to the full screen before drawing the two buttons.
        game.setClip(0, 0, game.width, game.height);
        game.showButton(50, 0);
        game.showButton(52, 1);
    }
    void handleInput(int keys) {
        // Bit 64 leaves exactly as update's end check does, and also plays a sound.
        if ((keys & 64) == 64) {
            game.requestScreen(0x1000);
            if (fromHelpMenu) {
                game.menuHost.setMenu(game.menuHost.helpMenu);
            } else {
                game.menuHost.setMenu(game.menuHost.levelMenu);
            }
            game.playSound(838);
        } else {
            // Every other call, including one with keys 0, marks a skip; update applies it on its
            // next call.
            pendingSeek = true;
        }
    }
}
