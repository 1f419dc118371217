import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Front-end screens: intro, title, options, pause list, credits, help pages and exit. Nearly all
 * state is static and shared, so values one screen sets (returnState, fadeTarget, hasSave,
 * extraLives) are read by the next.
 */
public final class GameScreen extends GameEngine implements GameListener {
    public static int currentState;
    public static boolean active;
    static int frameCounter;
    static int tickCount;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int offsetX;
    public static int offsetY;
    static int timer;
    public static int currentLevel = -1;
    public static int maxLevel2;
    public static int levelScore;
    static boolean hoverB = false;
    static int[] highScores = new int[20];
    static Player player = null;
    static int cursorY;
    static int cursorX;
    public static int hudX;
    public static int creditsY;
    public static int hudY;
    public static int launchMode;
    public static int fadeTarget;
    /**
     * State that a sub-screen goes back to. handleStartMenu fades to it and handleLevelPicker
     * requests it directly.
     */
    public static int returnState;
    public static int[] inventory;
    public static int[] itemFlags;
    public static int itemCount;
    /**
     * Index of the highlighted row of the current list; it is used to index itemFlags.
     */
    public static int cameraMaxX;
    public static int bossPhase;
    static Image cursorImage;
    static int highlightIndex;
    public static int itemSpacing;
    static boolean menuWrap;
    public static final int[] MENU_FULL;
    public static final int[] MENU_ALTERNATE;
    public static final int[] MENU_BASIC;
    public static final int[] PAUSE_MENU;
    public static boolean isPaused;
    public static boolean bossDefeated;
    public static int commandId;
    public static int commandArg;
    public static int menuOffset;
    static boolean hasSave;
    static int maxLevel;
    static boolean finishing;
    static boolean optionsLoaded;
    public static int extraLives;
    public static boolean showCursor;
    public static int weaponIndex;
    boolean confirmShown;
    static String[] textLines;
    static int fontSize;
    static int helpTextOffset;
    public static int cursorPhase;
    static boolean menuLocked;
    static boolean dialogOpen;
    public static boolean exitRequested;
    public static Sprite[] fonts;
    public static Sprite activeBlocker;
    public static Sprite activeFlag;
    public static Sprite activeSpring;
    public static String bannerText;
    public static int bannerTimer;
    public static int idleFrames;
    public static long elapsed;
    public static boolean needsRedraw;
    public static boolean pendingRedraw;
    static boolean bonusLoaded;
    static int[] cachedData;
    static int animFrame;
    static int animFrame2;
    static int lastLoadedMusic;
    static int lastStopped;
    static int lastPlayed;
    static boolean sleepTimer;
    static boolean deactivateItem;
    static boolean itemActive;
    static int bitState;
    static boolean exitLocked;
    public static long elapsedTime2;
    static boolean startPending;
    static boolean forceRedraw;
    static boolean introSkippable;

    // Screen handlers take a phase: 0 enter, 1 update, 2 paint, 3 leave.
    private void handleIntro(int phase) throws Exception {
        if (phase == 0) {
            setMessages(-1, -1, false);
            setIdPrompt(51, 0, false);
            isPaused = true;
            idleFrames = 1;
            elapsed = 0L;
        }

        if (phase == 1) {
            if (bossDefeated) {
                bossDefeated = false;

                // Prompts opened with setIdPrompt report back through bossDefeated: commandId is
                // the prompt's id and commandArg is the answer. Every check in this class treats 1
                // as accepting.
                if (commandId == 51) {
                    if (commandArg == 1) {
                        setSoundAllowed(true);
                        cursorX = 2;
                        cursorY = 2;
                        playSound(0, 0, true);
                        saveRecords();
                    } else {
                        setSoundAllowed(false);
                        saveRecords();
                        cursorX = 2;
                        cursorY = 2;
                    }
                }

            } else if (hoverB) {
                playSound(0, 0, true);
            }

            // Key mask 16416 leaves the intro for state 6 whether or not a prompt was just
            // answered.
            if (isKeyMaskSet(16416, false)) {
                requestState(6);
            }
        }

        if (phase == 2) {
            if (activeFlag != null && !isPaused) {
                activeFlag.drawFrame(GameEngine.graphics, 0, 0, 200, 120, 0, 0, 0);
                activeSpring.drawFrame(GameEngine.graphics, 0, 0, 200, 120, 0, 0, 0);

            } else {
                activeFlag.drawFrame(GameEngine.graphics, 1, 0, 200, 120, 0, 0, 0);
            }

            // Blinking prompt
            if (!isPaused && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawLabel(0, 0, getText(63), GameEngine.screenWidth() >> 1, GameEngine.screenHeight() - 18, 3);
            }
        }
    }

    private void handleTitle(int phase) throws Exception {
        fonts[0].lineSpacing = 1;

        if (phase == 0) {
            // extraLives set to 1 means the music on channel 0 must be restarted on the next entry
            // here. It is cleared once that is done.
            if (extraLives == 1) {
                stopSound(0);
                playSound(0, 0, true);
                extraLives = 0;
            }

            // Which title list is used depends only on AdManager: basic when it is disabled,
            // alternate in its secondary mode, full otherwise.
            if (!AdManager.isEnabled()) {
                setList(0, MENU_BASIC, 3);
            } else if (AdManager.isSecondaryMode()) {
                setList(0, MENU_ALTERNATE, 3);
            } else {
                setList(0, MENU_FULL, 3);
            }

            if (!hasSelection()) {
                markItem(93, true);
            }

            // Entry 155 is marked while bit 0 of maxLevel is clear.
            if ((maxLevel & 1) == 0) {
                markItem(155, true);
            }

            setMessages(-1, 39, false);

            menuLocked = false;
            idleFrames = 1;
            elapsed = 0L;
            needsRedraw = true;
            loadMenuImage();
            menuWrap = true;
        }

        if (phase == 3) {
            // Remember the highlighted row of list 0 in inventory slot 0. The pause list (list 5)
            // is kept in slot 5 the same way.
            inventory[0] = cameraMaxX;
            menuWrap = false;
            dialogOpen = false;
        }

        if (phase == 1) {
            if (hoverB) {
                playSound(0, 0, true);
            }

            // Unlock 5 opens every level. 127 sets the low seven bits of maxLevel, which also
            // stops entry 155 from being marked on the next visit.
            if (isUnlocked(5)) {
                currentLevel = 7;
                maxLevel2 = 7;
                maxLevel = 127;
            }

            if (bossDefeated) {
                bossDefeated = false;
                elapsed = 0L;
                idleFrames = 1;

                if ((commandId == 64) && (commandArg == 1)) {
                    GameEngine.quit();
                    return;
                }

                // Accepting prompt 89 wipes progress, saves at once, and goes straight to state 24
                // without a fade.
                if ((commandId == 89) && (commandArg == 1)) {
                    resetProgress();
                    currentLevel = 0;
                    saveRecords();
                    requestState(24);

                    return;
                }

            } else {
                handleListInput();

                if (isKeyMaskSet(49184, false)) {
                    // Only the low 28 bits of a list entry are its text id, so the top four bits
                    // never affect which action is chosen.
                    if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 69) {
                        if (hasSelection()) {
                            bossPhase = 2;
                            setIdPrompt(89, 0, true);

                        } else {
                            // bossPhase 4 pairs with fadeTarget, the state to move to. bossPhase 2
                            // is used while a yes/no prompt is open.
                            bossPhase = 4;
                            fadeTarget = 24;
                            currentLevel = 0;
                            maxLevel2 = 0;
                        }

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 74) {
                        bossPhase = 4;
                        fadeTarget = 7;
                        returnState = 6;
                        inventory[2] = 0;

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 75) {
                        bossPhase = 4;
                        fadeTarget = 15;
                        returnState = 6;

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 77) {
                        bossPhase = 4;
                        fadeTarget = 14;

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 93) {
                        bossPhase = 4;
                        fadeTarget = 10;

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 79) {
                        bossPhase = 2;
                        setIdPrompt(64, 0, true);

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 70) {
                        bossPhase = 4;
                        fadeTarget = 20;

                        // Sound is stopped before handing over only when hasSave is on.
                        if (hasSave) {
                            stopAllSounds();
                        }
                        AdManager.open(getText(61), 0);

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 73) {
                        dialogOpen = true;
                        bossPhase = 4;
                        fadeTarget = 20;

                        if (hasSave) {
                            stopAllSounds();
                        }

                        // Reset all audio bookkeeping to "nothing yet" (-1, false, 0) before
                        // handing over to AdManager.start, so later audio calls start fresh.
                        sleepTimer = false;
                        deactivateItem = false;
                        itemActive = false;
                        animFrame = -1;
                        animFrame2 = -1;
                        lastLoadedMusic = -1;
                        lastStopped = -1;
                        lastPlayed = -1;

                        bitState = 0;

                        resetKeys();
                        AdManager.start();

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 155) {
                        bossPhase = 4;
                        fadeTarget = 21;
                    }
                }
            }
            updateFade(true);
        }

        if (phase == 2) {

            if (bossDefeated
                    && (commandId == 64)
                    && (commandArg == 1)) {
                GameEngine.quit();
                return;
            }
            if (needsRedraw || GameEngine.fullRedraw) {
                drawBackground();

                if (!isPaused) {
                    activeBlocker.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1,
                            0, 0, 0, 0);

                    fonts[0].setPalette(0);
                    fonts[0].drawString(GameEngine.graphics, getText(68),
                            GameEngine.screenWidth() >> 1, 13, 3);

                    drawList(GameEngine.graphics, 124);

                    activeBlocker.drawFrame(GameEngine.graphics,
                            1, 0, (GameEngine.screenWidth() >> 1) - 0, GameEngine.screenHeight(),
                            0, 0, 0);

                    GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                }
                needsRedraw = false;
            }
            // Menu highlight
            if (showCursor) {
                int frameWidth = activeBlocker.getFrameWidth(activeBlocker.getFrameIndex(9, 0));
                int frameHeight = activeBlocker.getFrameHeight(activeBlocker.getFrameIndex(9, 0));
                // Clip to the cursor image's rectangle, just right of the centred frame 9, so that
                // only that area is repainted each frame. For example, frameHeight 20 puts the top
                // at highlightIndex - 7.
                GameEngine.setClip((GameEngine.screenWidth() >> 1) + (frameWidth >> 1) + 5,
                        (highlightIndex - 10 + (frameHeight - 17)),
                        cursorImage.getWidth(), cursorImage.getHeight());

                drawBackground();

                if (cursorImage != null && AdManager.isEnabled() && !finishing) {
                    AdManager.drawImage(GameEngine.graphics, cursorImage,
                            (GameEngine.screenWidth() >> 1) + (frameWidth >> 1) + 5,
                            (highlightIndex - 10 + (frameHeight - 17)), 20);
                }
                GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
            }
        }
    }

    private void handleStartMenu(int phase) throws Exception {

        if (phase == 0) {
            weaponIndex = 0;
            setMessages(41, -1, false);

            needsRedraw = true;
        }

        if (phase == 3) {
            saveRecords();
        }

        if (phase == 1) {

            int lastIndex = 1;

            // The second row only exists when this screen was not opened from the pause list
            // (returnState 11) and hasSelection() holds. Otherwise the cursor wraps within row 0
            // alone.
            if (returnState == 11 || !hasSelection()) {
                lastIndex = 0;
            }

            if (bossDefeated) {
                bossDefeated = false;
                elapsed = 0L;
                idleFrames = 1;

                if ((commandId == 89)
                        && (commandArg == 1)) {

                    resetProgress();
                    saveRecords();

                    if (AdManager.isEnabled()) {
                        inventory[0] = 2;
                    } else {
                        inventory[0] = 1;
                    }

                    setTextPrompt(getText(90));
                    isPaused = true;
                }

            } else {

                if (isKeyMaskSet(1028, false)) {
                    // The cursor wraps: it goes from 0 to lastIndex going up, and from lastIndex
                    // to 0 going down.
                    weaponIndex--;

                    if (weaponIndex < 0) {
                        weaponIndex = lastIndex;
                    }

                    needsRedraw = true;
                }

                if (isKeyMaskSet(2304, false)) {
                    weaponIndex++;

                    if (weaponIndex > lastIndex) {
                        weaponIndex = 0;
                    }

                    needsRedraw = true;
                }

                if (isKeyMaskSet(65536, false)) {
                    bossPhase = 4;
                    fadeTarget = returnState;

                    if (fadeTarget == 6 && !isSoundPlaying(0)) {
                        playSound(0, 0, true);
                    }
                }

                switch (weaponIndex) {
                    case 0:
                        if (isKeyMaskSet(8256, false)
                                || isKeyMaskSet(4112, false)
                                || isKeyMaskSet(49184, false)) {
                            hasSave = !hasSave;
                            needsRedraw = true;

                            // Turning hasSave on stops both channels and plays sample 11 once on
                            // channel 1. Turning it off stops everything and clears the restart
                            // flag.
                            if (hasSave) {
                                stopSound(0);
                                stopSound(1);
                                playSound(1, 11, false);

                                extraLives = 1;

                            } else {
                                stopAllSounds();
                                extraLives = 0;
                            }
                        }
                        break;

                    case 1:
                        if (isKeyMaskSet(49184, false)) {
                            bossPhase = 2;
                            setIdPrompt(89, 0, true);
                            needsRedraw = true;
                        }
                        break;

                    default:
                        break;
                }
                updateFade(true);
            }
        }

        if (phase == 2) {

            if (needsRedraw || GameEngine.fullRedraw) {
                drawBackground();

                if (!isPaused) {
                    drawStartMenu();
                    GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                }
                needsRedraw = false;
            }
        }
    }

    private static void drawStartMenu() {
        activeBlocker.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1,
            0, 0, 0, 0);

        fonts[0].setPalette(0);
        fonts[0].drawString(GameEngine.graphics, getText(74),
            GameEngine.screenWidth() >> 1, 13, 3);

        for (int j = 0; j <= 1; j++) {

            String label = null;
            int k;

            // Frame 8 column 0 marks the selected row and column 1 the others. The selected row's
            // label also uses palette 1.
            if (j == weaponIndex) {
                k = 0;
            } else {
                k = 1;
            }

            if (j == 0) {
                if (!hasSave) {
                    // Row 0 label is text 52 followed by text 60 or 59 in angle brackets,
                    // depending on hasSave.
                    label = new StringBuffer().append(getText(52))
                        .append("  < ")
                        .append(getText(60))
                        .append(" >")
                        .toString();

                } else {
                    label = new StringBuffer().append(getText(52))
                        .append("  < ")
                        .append(getText(59))
                        .append(" >")
                        .toString();
                }

                activeBlocker.drawFrame(GameEngine.graphics, 8, k,
                    (GameEngine.screenWidth() >> 1), GameListener.MENU_ROW_Y[j] - 12, 0, 0, 0);

            } else if (j == 1) {

                label = getText(87);

                // Same condition as lastIndex in handleStartMenu. Row 1 is neither drawn nor
                // selectable, and the cursor is pulled back to row 0 when there is no selection.
                if (returnState == 11 || !hasSelection()) {
                    if (!hasSelection()) {
                        weaponIndex = 0;
                    }
                    return;
                }

                activeBlocker.drawFrame(GameEngine.graphics, 8, k,
                    (GameEngine.screenWidth() >> 1), GameListener.MENU_ROW_Y[j] - 12, 0, 0, 0);
            }

            fonts[0].setPalette(0);
            if (j == weaponIndex) {
                fonts[0].setPalette(1);
            }
            fonts[0].drawString(GameEngine.graphics, label,
                (GameEngine.screenWidth() >> 1), GameListener.MENU_ROW_Y[j], 3);
        }
    }

    private void handleGameplay(int phase) throws Exception {

        if (phase == 0) {
            setList(5, PAUSE_MENU, 3);

            if (hasSave) {
                // List entry 2 shows id 230 while hasSave is set and 229 otherwise. Choosing
                // either one toggles hasSave and swaps the id.
                itemFlags[2] = 230;
            }
            setMessages(-1, -1, false);

            stopAllSounds();

            idleFrames = 1;
            elapsed = 0L;
            needsRedraw = true;

            menuWrap = true;
        }

        if (phase == 3) {
            // Leaving for state 13 or 4 resets the list cursor and exitRequested, so the next
            // visit starts at the top. Other exits keep them.
            if (currentState == 13 || currentState == 4) {
                cameraMaxX = 0;
                exitRequested = false;
                menuWrap = false;
            }

            Overlay.set(0, 0);
            inventory[5] = cameraMaxX;
        }

        if (phase == 1) {
            if (bossDefeated) {
                bossDefeated = false;
                elapsed = 0L;
                idleFrames = 1;

                // Accepting prompt 96 goes to state 4 with launchMode 2 and flags the channel 0
                // music for restart on return to state 6.
                if ((commandId == 96) && (commandArg == 1)) {
                    launchMode = 2;
                    fadeTarget = 6;
                    extraLives = 1;
                    requestState(4);

                    return;
                }

                // Prompt 95 or 97: drop cached data and the bonus flag before begin(0), so state
                // 13 loads them again.
                if (((commandId == 95) || (commandId == 97)) && (commandArg == 1)) {
                    cachedData = null;
                    bonusLoaded = false;
                    elapsedTime2 = 0L;
                    begin(0);
                    requestState(13);

                    return;
                }

                if ((commandId == 64) && (commandArg == 1)) {
                    GameEngine.quit();

                    return;
                }

            } else {
                handleListInput();

                if (isKeyMaskSet(49184, false)) {
                    if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 94) {
                        resetKeys();

                        startPending = true;
                        forceRedraw = true;
                        requestState(13);

                        extraLives = 1;
                        extraLives = 0;

                        return;
                    }
                    if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 95) {
                        bossPhase = 2;
                        setIdPrompt(97, 0, true);

                    } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) != 230 && (itemFlags[cameraMaxX] & 0xFFFFFFF) != 229) {
                        if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 75) {
                            bossPhase = 4;
                            fadeTarget = 15;
                            returnState = 11;

                        } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 68) {
                            bossPhase = 2;
                            setIdPrompt(96, 0, true);

                        } else if ((itemFlags[cameraMaxX] & 0xFFFFFFF) == 79) {
                            bossPhase = 2;
                            setIdPrompt(64, 0, true);
                        }

                    } else {
                        needsRedraw = true;
                        hasSave = !hasSave;

                        if (hasSave) {
                            itemFlags[2] = 230;
                            stopSound(0);
                            stopSound(1);
                            playSound(1, 11, false);

                        } else {
                            stopAllSounds();
                            itemFlags[2] = 229;
                        }
                    }

                } else if (isKeyMaskSet(65536, false)) {
                    return;
                }
                updateFade(true);
            }
        }

        if (phase == 2) {

            if (bossDefeated) {
                if ((commandId == 64) && (commandArg == 1)) {
                    GameEngine.quit();
                    return;
                }
                if ((commandId == 97) && (commandArg == 1)) {
                    return;
                }
            }

            if (needsRedraw || GameEngine.fullRedraw || pendingRedraw) {
                if (needsRedraw) {
                    updateFrame();
                }
                setMessages(-1, -1, false);

                if (!isPaused) {
                    // Light full-screen fill with 20 px black bars at the top and bottom. While
                    // paused, only the top 40 px are blacked out.
                    GameEngine.graphics.setColor(11857407);
                    GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillRect(0, 0, GameEngine.screenWidth(), 20);
                    GameEngine.fillRect(0, GameEngine.screenHeight() - 20, GameEngine.screenWidth(), 20);
                    activeBlocker.drawFrame(GameEngine.graphics, 0, 0, (GameEngine.screenWidth() >> 1), 0, 0, 0, 0);
                    fonts[0].setPalette(0);
                    fonts[0].drawString(GameEngine.graphics, getText(91),
                        (GameEngine.screenWidth() >> 1), 13, 3);
                    activeBlocker.drawFrame(GameEngine.graphics, 1, 0, (GameEngine.screenWidth() >> 1) - 0, GameEngine.screenHeight(), 0, 0, 0);
                    drawList(GameEngine.graphics, 124);
                    GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());

                } else {
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillRect(0, 0, GameEngine.screenWidth(), 40);
                }
                needsRedraw = false;
                pendingRedraw = false;
            }
        }
    }

    /**
     * Splits on "\n" into at most 200 lines, and any text past the 200th line is dropped. "a\nb"
     * gives {"a", "b"}, "a\n" gives {"a", ""}, and an empty string gives one empty line. The
     * 200-slot buffer is copied into an array of the exact count.
     */
    private static String[] splitLines(String s) {
        String[] a = new String[200];

        String k = "\n";
        int m = 0;

        for (int n = 0; n < 200; n++) {
            String line;

            int l = s.indexOf(k);

            if (l == -1) {
                a[m++] = s;
                break;
            }

            line = s.substring(0, l);
            s = s.substring(l + 1);
            a[m++] = line;
        }

        String[] result = new String[m];

        for (int n = 0; n < m; n++) {
            result[n] = a[n];
        }

        return result;
    }

    private void handleCredits(int phase) throws Exception {

        if (phase == 0) {

            bannerText = new StringBuffer().append(getText(138))
                .append(getText(139))
                .toString();

            // The version comes from the MIDlet-Version application property and is merged into
            // texts 138 and 139 before the text is split into lines.
            bannerText = formatPattern(bannerText, GameEngine.midlet.getAppProperty("MIDlet-Version"));
            textLines = splitLines(bannerText);

            // The skip-and-confirm path is only possible when AdManager is enabled and options are
            // not yet loaded. Otherwise the back key is the only way out.
            if (!AdManager.isEnabled() || optionsLoaded) {
                introSkippable = false;
            }

            if (introSkippable) {
                setMessages(-1, 43, false);

            } else {
                setMessages(41, -1, false);
            }
            fonts[0].measure(bannerText);

            // bannerTimer holds the measured text height here and is used by the scroll bound, not
            // as a timer.
            bannerTimer = Sprite.getMeasuredHeight();
            fonts[0].lineSpacing = 1;
            creditsY = GameEngine.screenHeight() - 50;

            needsRedraw = true;
            confirmShown = false;
        }

        if (phase == 1) {

            int speed = 0;

            int scrollSpeed = 4;

            if (isKeyMaskSet(65536, false) && !introSkippable) {
                bossPhase = 4;
                fadeTarget = 6;

                if (!isSoundPlaying(0)) {
                    stopSound(1);
                    playSound(0, 0, true);
                }
                requestState(6);
                textLines = null;

            } else if (isKeyMaskSet(2304, true)) {
                scrollSpeed = 8;

            } else if (isKeyMaskSet(1028, true)) {
                scrollSpeed = -4;

            } else if (introSkippable && isKeyMaskSet(32768, false)) {
                // Takes two presses. The first only sets confirmShown, which switches painting to
                // texts 231 and 232. The second, made while they are shown, saves and leaves for
                // state 20.
                if (confirmShown) {
                    introSkippable = false;
                    finishing = true;
                    saveRecords();

                    bossPhase = 4;
                    fadeTarget = 20;
                    AdManager.open(getText(61), 0);
                    stopSound(0);
                    textLines = null;
                }
                confirmShown = true;
            }

            // Scroll the text upwards and start over once it has left the screen
            if ((creditsY + bannerTimer + 400) > 50) {
                creditsY -= scrollSpeed;

            } else {
                creditsY = GameEngine.screenHeight() - 50;
            }
            updateFade(true);
        }

        if (phase == 2) {

            if (needsRedraw || GameEngine.fullRedraw) {
                GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                drawBackground();

                activeBlocker.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1,
                        0, 0, 0, 0);
            }

            if (confirmShown) {
                GameEngine.setClip(0, 50, GameEngine.screenWidth(), GameEngine.screenHeight() - 100);
                drawBackground();

                bannerText = getText(231);
                bannerText = fonts[0].wrap(bannerText, GameEngine.screenWidth() - 80);
                fonts[0].measure(bannerText);

                bannerTimer = Sprite.getMeasuredHeight();
                fonts[0].setPalette(0);

                // Shift binds looser than minus, so y = ((h - textHeight) >> 1) - 5 puts text 231
                // just above the centre. For example, h = 320 and height 40 give y = 135. Text 232
                // below uses (h + height) >> 1 plus 5.
                fonts[0].drawText(GameEngine.graphics, bannerText,
                    (GameEngine.screenWidth() >> 1), (GameEngine.screenHeight() - bannerTimer >> 1) - 5, 3);
                bannerText = getText(232);
                bannerText = fonts[0].wrap(bannerText, GameEngine.screenWidth() - 80);
                fonts[0].measure(bannerText);

                bannerTimer = Sprite.getMeasuredHeight();
                fonts[0].setPalette(0);

                fonts[0].drawText(GameEngine.graphics, bannerText,
                    (GameEngine.screenWidth() >> 1), (GameEngine.screenHeight() + bannerTimer >> 1) + 5, 3);
                GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                return;
            }

            if (needsRedraw || GameEngine.fullRedraw) {
                fonts[0].drawString(GameEngine.graphics, getText(77),
                    GameEngine.screenWidth() >> 1, 13, 3);
            }

            GameEngine.setClip(0, 50, GameEngine.screenWidth(), GameEngine.screenHeight() - 100);
            drawBackground();

            activeBlocker.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1,
                    0, 0, 0, 0);
            int spacingX = fonts[0].lineSpacing;
            int spacingY = fonts[0].lineHeight;

            if (textLines != null) {
                for (int j = 0; j < textLines.length; j++) {
                    // Only lines whose y lies between 50 and screenHeight - 50 are drawn, which
                    // matches the clip band set above. Line j sits at creditsY + j * (lineHeight +
                    // lineSpacing). For example, with lineHeight 12 and spacing 1, line 3 is 39 px
                    // below creditsY.
                    if ((creditsY + j * (spacingY + spacingX)) <= (GameEngine.screenHeight() - 50)
                        && (creditsY + j * (spacingY + spacingX)) >= 50) {

                        fonts[0].setPalette(0);
                        fonts[0].drawString(GameEngine.graphics, textLines[j],
                            (GameEngine.screenWidth() >> 1), (creditsY + j * (spacingY + spacingX)), 17);
                    }
                }
            }
            GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
            needsRedraw = false;
        }
    }

    private static void handleLevelPicker(int phase) throws Exception {

        if (phase == 0) {
            fontSize = 0;
            helpTextOffset = 0;
            setMessages(41, 43, false);
            needsRedraw = true;
        }

        if (phase == 1) {
            if (isKeyMaskSet(65536, false)) {
                // Back returns to whichever screen opened the help pages.
                requestState(returnState);
            }

            // Four pages, 0 to 3, that wrap in both directions.
            if (isKeyMaskSet(4112, false)) {
                fontSize--;

                if (fontSize < 0) {
                    fontSize = 3;
                }

                needsRedraw = true;
            }

            if (isKeyMaskSet(8256, false) || isKeyMaskSet(49184, false)) {
                fontSize++;

                if (fontSize > 3) {
                    fontSize = 0;
                }

                needsRedraw = true;
            }

            helpTextOffset = 0;

            // Pages 0 and 1 use heading text 186, and pages 2 and 3 use 187. Page 3 has no
            // heading.
            if (fontSize > 1) {
                helpTextOffset = 1;
            }
        }

        if (phase == 2 && (needsRedraw || GameEngine.fullRedraw)) {
            drawBackground();

            activeBlocker.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1, 0, 0, 0, 0);
            fonts[0].setPalette(0);
            fonts[0].drawString(GameEngine.graphics, getText(75),
                GameEngine.screenWidth() >> 1, 13, 3);

            fonts[0].setPalette(0);

            if (fontSize != 3) {
                fonts[0].drawString(GameEngine.graphics, getText(186 + helpTextOffset),
                    GameEngine.screenWidth() >> 1, 35, 3);
            }

            fonts[0].setPalette(0);

            // Page 3 draws frames 31 to 33 and four texts at fixed positions instead of text 188 +
            // page.
            if (fontSize == 3) {
                activeBlocker.drawFrame(GameEngine.graphics,
                 33, 0, 0, 0, 0, 0, 0);

                activeBlocker.drawFrame(GameEngine.graphics,
                 32, 0, 0, 0, 0, 0, 0);

                activeBlocker.drawFrame(GameEngine.graphics,
                 31, 0, 0, 0, 0, 0, 0);

                fonts[0].drawText(GameEngine.graphics, getText(243),
                    60, 57, 20);

                fonts[0].drawText(GameEngine.graphics, getText(242),
                    60, 107, 20);

                fonts[0].drawText(GameEngine.graphics, getText(244),
                    60, 137, 20);

                fonts[0].drawText(GameEngine.graphics, getText(245),
                    60, 152, 20);

            } else {
                fonts[0].drawText(GameEngine.graphics, getText(188 + fontSize),
                    GameEngine.screenWidth() >> 1, 65, 17);
            }

            // One-based page counter; for example, page index 1 gives "( 2 / 4 )".
            String pageLabel = new StringBuffer().append("( ")
                .append(fontSize + 1)
                .append(" / ")
                .append(4)
                .append(" )").toString();

            fonts[0].setPalette(0);
            fonts[0].drawString(GameEngine.graphics, pageLabel,
                GameEngine.screenWidth() >> 1, GameEngine.screenHeight() - 22, 17);
        }
    }

    private void handleExit(int phase) throws Exception {
        try {
            if (phase == 0) {

                cursorPhase = 0;
                setMessages(-2, -1, false);
                stopSound(0);
                if (extraLives == 1) {
                    // Audio is prepared on entry when the music restart flag is set or the bonus
                    // data is not loaded. Both conditions can call it.
                    prepareAudio();
                }
                if (!bonusLoaded) {
                    prepareAudio();
                }

                launchMode = 5;
            }
            if (phase == 1) {

                if (GameEngine.fullRedraw && !exitRequested) {
                    exitRequested = true;
                    resetKeys();
                    requestState(11);
                }
                updateTick();
                // && binds tighter than ||. So this is (back key and not exitLocked) or
                // (fullRedraw and not exitRequested). The check above has already set
                // exitRequested in the second case, so normally only the back key gets here.
                if (isKeyMaskSet(65536, false) && !exitLocked || GameEngine.fullRedraw && !exitRequested) {
                    exitRequested = true;
                    resetKeys();
                    requestState(11);
                }
            }

            if (phase == 2) {
                updateFrame();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

}
