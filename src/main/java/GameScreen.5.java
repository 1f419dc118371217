import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class GameScreen extends GameEngine implements GameListener {
    public static int screenMode;
    public static boolean running;
    static int frameCounter;
    static int tickCount;
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    public static int currentLevel = -1;
    public static int scoreLevel = -1;
    public static int unlockedLevel;
    public static int lastScoreLevel;
    public static int difficulty = 0;
    static boolean soundEnabled = false;
    static int currentSound = -1;
    static int[] soundQueue = new int[20];
    static Player musicPlayer = null;
    static int soundVolume;
    static int soundLoop;
    public static boolean vibrationEnabled;
    static int pendingSound;
    static int soundPriority;
    public static int playerLives;
    public static int position;
    public static int transitionType;
    public static int nextState;
    public static int currentState;
    public static boolean stateChanged;
    public static int previousState;
    public static int returnState;
    public static int[] menuCursors;
    public static int[] menuItems;
    public static int menuSelection;
    public static int menuItemCount;
    public static int menuTop;
    public static int menuVisibleCount;
    public static int transitionEffect;
    public static boolean selectionEnabled;
    static int menuAnimation;
    public static int menuWidth;
    public static int menuHeight;
    static int chapter;
    public static int lastChapter;
    public static final int[] chapterStarts;
    public static final int[] chapterNames;
    public static int[] levelNameIds;
    public static int[] resultMenuItems;
    public static int[][] chapterLevels;
    public static boolean dialogVisible;
    public static boolean dialogAnswered;
    public static int dialogId;
    public static int dialogAnswer;
    public static int statCoins;
    public static int statBonus;
    public static int statKills;
    public static int statDeaths;
    public static int statSecrets;
    public static int statCombo;
    static int collectedMask;
    static int[] highScores;
    static int loadProgress;
    public static int levelExitFlag;
    boolean suspended;
    public static int continueMode;
    public static int advanceResult;
    static boolean browsingScores;
    int highScoreRank;
    static long lastScore;
    static boolean paintingResults;
    static Animation itemAnimation;
    static final int[][] levelItems;
    static final int[] itemFrames;
    static int itemState;
    static int itemAnimId;
    static final int itemBaseX;
    static int itemTargetX;
    static final int itemY;
    static boolean pauseClosed;
    public static Sprite2[] spritePool;
    public static Sprite2[] levelSprites;
    public static Sprite2[] fonts;
    public static Sprite2 iconSprite;
    public static Sprite2 frameSprite;
    public static Sprite2 backgroundSprite;
    public static Sprite2 overlaySprite;
    public static String storyText;
    public static int textHeight;
    public static int inputDelay;
    public static long inputTimer;
    boolean initialized;
    public static boolean needsRepaint;
    public static byte[] mapData;
    static final int[] tileFlags;
    static int[] savedState;
    static byte[] layerData;
    static boolean levelReady;
    public static long playTime;
    static boolean reloadTiles;
    static boolean reloadSprites;
    static boolean levelFailed;

    // Each state handler is called with phase 0 on enter, 1 on update and 2 on paint.
    private void handleLevelEnd(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, 43, false);
            inputDelay = 1;
            inputTimer = 0L;
            prepareLevelEnd();
            needsRepaint = true;
            showMessage(0, 1, false);
        }
        if (phase == 1) {
            if (isKeyPressed(32768, false)) {
                advanceLevel();
                unloadLevel();
                continueMode = 1;
            } else if (isKeyPressed(65536, false) && returnState != -1) {
                transitionType = 2;
                nextState = 6;
                setState(4);
                levelExitFlag = 1;
                // The next level unlocks only when the newest unlocked level is finished outside
                // score browsing, and never past 7.
                if (!browsingScores && currentLevel == unlockedLevel && unlockedLevel < 7) {
                    unlockedLevel++;
                    saveProgress();
                }
            }
            handleSoftKeys(true);
        }
        if (phase == 2 && (needsRepaint || GameEngine.repaintAll)) {
            int width = GameEngine.screenWidth();
            // With width equal to the screen width the x offset is 0, so the clip is the full
            // screen.
            GameEngine.setClip(GameEngine.screenWidth() - width >> 1, 0, width, GameEngine.screenHeight());
            // Once continueMode is 1, the level scene is no longer painted behind the summary.
            if (continueMode != 1) {
                paintLevelScene();
            }
            paintLevelEnd(GameEngine.graphics);
            GameEngine.setGraphicsColor(0);
            // A black 20-pixel strip across the bottom is painted last, over everything else.
            GameEngine.fillRect(0, GameEngine.screenHeight() - 20, GameEngine.screenWidth(), 20);
            needsRepaint = false;
        }
    }

    /**
     * Moves currentLevel to the next playable level and picks the follow-up through
     * applyAdvanceResult: 0 when no level is left, 1 for the next level, 2 for item collection.
     */
    private void advanceLevel() {
        // A level whose first item is not yet collected detours to item collection (state 25).
        // advanceResult 2 stops the detour from repeating while it stays set. The bit is (item -
        // 17) >> 1, so item 21 maps to bit 2.
        if (advanceResult != 2 && levelItems[currentLevel][0] > 0 && (collectedMask >> (levelItems[currentLevel][0] - 17 >> 1) & 1) == 0) {
            advanceResult = 2;
            applyAdvanceResult();
            return;
        }
        if (currentLevel >= levelNameIds.length - 1) {
            advanceResult = 0;
            applyAdvanceResult();
            return;
        }
        currentLevel++;
        int total = 0;
        // chapter moves on by at most one per call, when the new level lies past the total length
        // of chapters 0..chapter. With chapter lengths 3 and 3, level 2 becomes 3, the total is 3,
        // so chapter becomes 1 and the index 0.
        for (int i = 0; i <= chapter; i++) {
            total += chapterLevels[i].length;
        }
        if (currentLevel >= total) {
            chapter++;
        }
        int index = currentLevel;
        for (int i = 0; i < chapter; i++) {
            index -= chapterLevels[i].length;
        }
        // Levels flagged with the sign bit are skipped
        if ((chapterLevels[chapter][index] & 0x80000000) == Integer.MIN_VALUE) {
            // Only one flagged entry is skipped; the check below catches a skip that runs past the
            // last level.
            currentLevel++;
        }
        if (currentLevel > levelNameIds.length - 1) {
            advanceResult = 0;
            applyAdvanceResult();
            return;
        }
        advanceResult = 1;
        applyAdvanceResult();
    }

    /**
     * Only case 0 changes state here, through setState(4); cases 1 and 2 just record the effect
     * and the next state.
     */
    private static void applyAdvanceResult() {
        switch (advanceResult) {
            case 0:
                transitionType = 2;
                nextState = 26;
                setState(4);
                return;
            case 1:
                transitionEffect = 4;
                nextState = 24;
                break;
            case 2:
                transitionEffect = 4;
                nextState = 25;
                return;
            default:
                break;
        }
    }

    private void handleRestartConfirm(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            inputDelay = 1;
            inputTimer = 0L;
            needsRepaint = true;
            transitionEffect = 2;
            showMessage(new StringBuffer().append(getString(163)).append(" ").append(getString(95)).append("? ").toString(), 1, false);
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                inputTimer = 0L;
                inputDelay = 1;
                if (dialogAnswer == 1) {
                    // Restarting drops the saved state and play time before restartLevel; the
                    // return skips soft-key handling for this frame.
                    savedState = null;
                    playTime = 0L;
                    restartLevel(0);
                    setState(13);
                    return;
                }
                if (dialogAnswer == 0) {
                    transitionType = 2;
                    nextState = 6;
                    setState(4);
                    levelExitFlag = 1;
                }
            }
            handleSoftKeys(true);
        }
        if (phase == 2 && (needsRepaint || GameEngine.repaintAll)) {
            paintDialog();
            needsRepaint = false;
        }
    }

    private void handleScoreLevelSelect(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(41, -1, false);
            inputDelay = 1;
            inputTimer = 0L;
            browsingScores = true;
            // lastScoreLevel becomes the last level, up to unlockedLevel, before the first one
            // whose item is uncollected; levels with a negative item id are passed over. It is not
            // reset here, so an earlier value stays if nothing qualifies.
            for (int level = 0; level <= unlockedLevel; level++) {
                if (levelItems[level][0] >= 0) {
                    if ((collectedMask >> (levelItems[level][0] - 17) / 2 & 1) == 0) {
                        break;
                    }
                    lastScoreLevel = level;
                }
            }
            // scoreLevel is clamped to 0..lastScoreLevel before the chapter and cursor are derived
            // from it.
            if (scoreLevel < 0) {
                scoreLevel = 0;
            }
            if (lastScoreLevel < scoreLevel) {
                scoreLevel = lastScoreLevel;
            }
            chapter = chapterOf(scoreLevel);
            menuCursors[9] = indexInChapter(scoreLevel);
            lastChapter = chapterOf(lastScoreLevel);
            buildLevelMenu();
            needsRepaint = true;
        }
        if (phase == 1) {
            updateLevelMenu();
            // 49184 is 32768 | 16384 | 32, so the 32768 key also confirms here.
            if (isKeyPressed(49184, false) && selectionEnabled) {
                scoreLevel = levelForItem(menuSelection);
                currentLevel = scoreLevel;
                transitionEffect = 4;
                nextState = 22;
            }
            if (isKeyPressed(65536, false)) {
                setState(6);
                browsingScores = false;
            }
            handleSoftKeys(true);
        }
        if (phase == 2 && (needsRepaint || GameEngine.repaintAll)) {
            paintBackground();
            paintLevelMenu();
            GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
            needsRepaint = false;
        }
    }

    private static void handleHighScores(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(41, 43, false);
            loadBackground();
            needsRepaint = true;
        }
        if (phase == 1) {
            if (isKeyPressed(49184, false)) {
                transitionEffect = 1;
                nextState = 13;
                transitionType = 1;
            } else if (isKeyPressed(65536, false)) {
                transitionEffect = 4;
                nextState = 21;
            }
            handleSoftKeys(true);
        }
        if (phase == 2 && (needsRepaint || GameEngine.repaintAll)) {
            paintBackground();
            frameSprite.paintFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1, 0, 0, 0, 0);
            fonts[0].drawString(GameEngine.graphics, getString(levelNameIds[scoreLevel]), GameEngine.screenWidth() >> 1, 13, 3);
            int y = 63;
            fonts[0].setPalette(0);
            fonts[0].drawString(GameEngine.graphics, getString(213), GameEngine.screenWidth() >> 1, 63, 3);
            y += 40;
            for (int rank = 0; rank < 5; rank++) {
                fonts[0].setPalette(1);
                fonts[0].drawString(GameEngine.graphics, getString(214 + rank), (GameEngine.screenWidth() >> 1) - 47, y, 3);
                // Each level owns five consecutive entries starting at scoreLevel * 5.
                fonts[0].drawString(GameEngine.graphics, formatNumber((long) highScores[scoreLevel * 5 + rank]), (GameEngine.screenWidth() >> 1) + 30, y, 3);
                y += 30;
            }
            needsRepaint = false;
        }
    }

    // Inserts the score into the level's five-entry table and returns its rank, or -1.
    private static int insertHighScore(long score) {
        // A score of zero or below never enters the table.
        if (score <= 0L) {
            return -1;
        }
        // The table stays ascending, with zeros as empty slots. Example: [100, 200, 300, 400, 500]
        // and score 250 give [100, 200, 250, 300, 400] and rank 2. [100, 0, 0, 0, 0] and 250 give
        // rank 1. A score above all five filled entries is not placed, and the table is rewritten
        // unchanged.
        int[] table = new int[5];
        int rank = -1;
        int source = 0;
        for (int slot = 0; slot < 5; slot++) {
            // Stored entries that are above zero and not above the new score are copied first. The
            // score goes into the first slot that fails that test, and the rest are copied one
            // slot later, so the last entry drops out. Entries equal to the score stay ahead of
            // it.
            if (highScores[scoreLevel * 5 + source] <= score && highScores[scoreLevel * 5 + source] > 0 || rank >= 0) {
                table[slot] = highScores[scoreLevel * 5 + source];
                source++;
            } else {
                // The score is narrowed to int here.
                table[slot] = (int) score;
                rank = slot;
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            highScores[scoreLevel * 5 + slot] = table[slot];
        }
        return rank;
    }

    private void handleResults(int phase) throws Exception {
        if (phase == 0) {
            initMenu(0, resultMenuItems, 3);
            setSoftKeys(-1, -1, false);
            loadBackground();
            // The score enters the table on entry, and progress is saved only when it ranked.
            highScoreRank = insertHighScore(lastScore);
            if (highScoreRank >= 0) {
                saveProgress();
            }
            inputDelay = 1;
            inputTimer = 0L;
            needsRepaint = true;
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                inputTimer = 0L;
                inputDelay = 1;
                if (dialogId == 97 && dialogAnswer == 1) {
                    nextState = 13;
                    transitionType = 1;
                    setState(4);
                    setState(4);
                    return;
                }
                if (dialogId == 96 && dialogAnswer == 1) {
                    setState(6);
                    browsingScores = false;
                    return;
                }
            } else {
                updateMenu();
                if (isKeyPressed(49184, false)) {
                    // Menu ids sit in the low 28 bits; the top bits are masked off before
                    // comparing.
                    if ((menuItems[menuSelection] & 0xfffffff) == 219) {
                        transitionEffect = 4;
                        nextState = 21;
                    } else if ((menuItems[menuSelection] & 0xfffffff) == 220) {
                        transitionEffect = 2;
                        showDialog(97, 0, true);
                    } else if ((menuItems[menuSelection] & 0xfffffff) == 221) {
                        transitionEffect = 2;
                        showDialog(96, 0, true);
                    }
                }
            }
            handleSoftKeys(true);
        }
        if (phase == 2) {
            // needsRepaint is forced on, so this screen repaints every frame.
            needsRepaint = true;
            if (needsRepaint || GameEngine.repaintAll) {
                if (dialogAnswered && dialogId == 97 && dialogAnswer == 1) {
                    return;
                }
                paintBackground();
                if (!dialogVisible) {
                    paintBackground();
                    frameSprite.paintFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1, 0, 0, 0, 0);
                    int titleId = 209;
                    if (levelFailed) {
                        titleId = 210;
                    }
                    fonts[0].drawString(GameEngine.graphics, getString(titleId), GameEngine.screenWidth() >> 1, 13, 3);
                    fonts[0].setPalette(1);
                    String scoreLine = new StringBuffer().append(getString(211)).append("    ").append(formatNumber(lastScore)).toString();
                    fonts[0].drawString(GameEngine.graphics, scoreLine, GameEngine.screenWidth() >> 1, 63, 3);
                    String rankLine;
                    // The rank label uses the same ids from 214 as the high-score table; failed or
                    // unranked results show string 228 instead.
                    if (!levelFailed && highScoreRank >= 0) {
                        rankLine = new StringBuffer().append(getString(212)).append("    ").append(getString(214 + highScoreRank)).toString();
                    } else {
                        rankLine = getString(228);
                    }
                    fonts[0].drawString(GameEngine.graphics, rankLine, GameEngine.screenWidth() >> 1, 103, 3);
                    paintingResults = true;
                    paintSoftKey(GameEngine.graphics, 178);
                    paintingResults = false;
                    GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                }
                needsRepaint = false;
            }
        }
    }

    private void handleLevelSelect(int phase) throws Exception {
        if (phase == 0) {
            setSoftKeys(41, -1, false);
            inputDelay = 1;
            inputTimer = 0L;
            chapter = chapterOf(currentLevel);
            menuCursors[8] = indexInChapter(currentLevel);
            lastChapter = chapterOf(unlockedLevel);
            buildLevelMenu();
            needsRepaint = true;
        }
        if (phase == 1) {
            updateLevelMenu();
            if (isKeyPressed(49184, false) && selectionEnabled) {
                currentLevel = levelForItem(menuSelection);
                transitionEffect = 4;
                nextState = 24;
            }
            if (isKeyPressed(65536, false)) {
                setState(6);
            }
            handleSoftKeys(true);
        }
        if (phase == 2 && (needsRepaint || GameEngine.repaintAll)) {
            paintBackground();
            paintLevelMenu();
            GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
            needsRepaint = false;
        }
    }

    /**
     * Walks the first three chapter lengths, so chapterLevels needs at least three rows; any level
     * past them returns 3. With lengths 3, 3, 2, level 4 returns 1 and level 8 returns 3.
     */
    private static int chapterOf(int level) {
        int result = 0;
        int remaining = level;
        for (int i = 0; i < 3; i++) {
            if ((remaining -= chapterLevels[i].length) < 0) {
                return result;
            }
            result++;
        }
        return 3;
    }

    /**
     * Reads the static chapter, so chapter must already be set for this level, as both level menus
     * do just before calling it.
     */
    private static int indexInChapter(int level) {
        int index = level;
        for (int i = 0; i < chapter; i++) {
            index -= chapterLevels[i].length;
        }
        return index;
    }

    private void handleStory(int phase) throws Exception {
        if (phase == 0) {
            // Story strings are numbered from 174 in level order.
            storyText = getString(174 + currentLevel);
            storyText = fonts[0].wrapText(storyText, GameEngine.screenWidth() - 10);
            fonts[0].prepareText(storyText);
            textHeight = Sprite2.getTextHeight();
            fonts[0].palette = 1;
            setSoftKeys(-1, -1, false);
            position = GameEngine.screenHeight() - 50;
            loadBackground();
            needsRepaint = true;
            saveProgress();
        }
        if (phase == 1) {
            int speed = 2;
            if (isKeyPressed(16416, false)) {
                transitionEffect = 1;
                nextState = 13;
                transitionType = 1;
            } else if (isKeyPressed(2304, true)) {
                speed = 4;
            } else if (isKeyPressed(1028, true)) {
                speed = -2;
            }
            // The text moves up by speed each frame: 2 by default, 4 while a 2304 key is held, and
            // -2, scrolling back, while a 1028 key is held. Once position + textHeight drops to 50
            // or less, it restarts from the bottom.
            if (position + textHeight > 50) {
                position -= speed;
            } else {
                position = GameEngine.screenHeight() - 50;
            }
            // Text that fits the clip window from 50 to height - 50 is pinned to the screen centre
            // instead of scrolling.
            if (textHeight <= GameEngine.screenHeight() - 100) {
                position = GameEngine.screenHeight() >> 1;
            }
            handleSoftKeys(true);
        }
        if (phase == 2) {
            paintBackground();
            // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                drawText(0, 0, getString(63), GameEngine.screenWidth() >> 1, GameEngine.screenHeight() - 18, 3);
            }
            frameSprite.paintFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1, 0, 0, 0, 0);
            fonts[0].drawString(GameEngine.graphics, getString(levelNameIds[currentLevel]), (GameEngine.screenWidth() >> 1) + 6, 13, 3);
            GameEngine.setClip(0, 50, GameEngine.screenWidth(), GameEngine.screenHeight() - 100);
            fonts[0].setPalette(0);
            if (textHeight <= GameEngine.screenHeight() - 100) {}
            fonts[0].drawString(GameEngine.graphics, storyText, GameEngine.screenWidth() >> 1, position, 3);
            GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
        }
    }

    private void handleItemCollection(int phase) throws Exception {
        try {
            if (phase == 0) {
                loadBackground();
                setSoftKeys(-1, 43, false);
                if (itemAnimation == null) {
                    itemAnimation = new Animation();
                    GameEngine.openResource("/10");
                    ((AnimationBase) itemAnimation).sprite = loadSprite(6, 1, true, true);
                    GameEngine.closeResource();
                }
                itemState = 3;
                needsRepaint = true;
            }
            // Phase 3 drops the animation, so phase 0 loads its sprite again on the next entry.
            if (phase == 3) {
                itemAnimation = null;
            }
            if (phase == 1) {
                // Pressing the 32768 key while items are still animating marks every item of this
                // level collected at once and jumps to state 2.
                if (isKeyPressed(32768, false) && itemState != 2 && itemState != 4) {
                    for (int i = 0; i < levelItems[currentLevel].length; i++) {
                        if ((collectedMask >> (levelItems[currentLevel][i] - 17 >> 1) & 1) == 0) {
                            collectedMask |= 1 << (levelItems[currentLevel][i] - 17 >> 1);
                        }
                    }
                    itemState = 2;
                    return;
                }
                if (isKeyPressed(65536, false) && returnState != -1) {
                    transitionType = 2;
                    nextState = 6;
                    setState(4);
                    releaseBackground();
                    levelExitFlag = 1;
                    if (!browsingScores && currentLevel == unlockedLevel && unlockedLevel < 7) {
                        unlockedLevel++;
                        saveProgress();
                    }
                }
                // State 3 looks for the next uncollected item, 0 plays its animation at screen
                // centre, and 1 plays it at its slot. State 2 waits for a key once all items are
                // collected, and 4 shows the final prompt, where a key advances the level.
                switch (itemState) {
                    case 0:
                        if (itemAnimation.getFrame() == itemAnimation.getFrameCount() - 1) {
                            itemAnimation.setAnimation(itemAnimId, 0);
                            itemState = 1;
                            for (int i = 0; i < itemFrames.length; i++) {
                                // itemTargetX ends on the slot whose frame equals itemAnimId; with
                                // no match it keeps the last slot's x.
                                itemTargetX = itemBaseX + i * 20;
                                if (itemFrames[i] == itemAnimId) {
                                    break;
                                }
                            }
                        }
                        break;
                    case 1:
                        if (itemAnimation.getFrame() == itemAnimation.getFrameCount() - 1) {
                            // itemAnimId is the item id plus one, so subtracting one gives the
                            // same bit as the item's own test.
                            collectedMask |= 1 << (itemAnimId - 1 - 17 >> 1);
                            itemState = 3;
                        }
                        break;
                    case 2:
                        if (isKeyPressed(32768, false)) {
                            itemState = 4;
                            setSoftKeys(-1, 43, false);
                        }
                        break;
                    case 3:
                        for (int i = 0; i < levelItems[currentLevel].length; i++) {
                            if ((collectedMask >> (levelItems[currentLevel][i] - 17 >> 1) & 1) == 0) {
                                itemState = 0;
                                itemAnimation.setAnimation(levelItems[currentLevel][i] + 1, 0);
                                itemAnimId = levelItems[currentLevel][i] + 1;
                                return;
                            }
                        }
                        itemState = 2;
                        break;
                    case 4:
                        if (isKeyPressed(32768, false)) {
                            advanceLevel();
                        }
                        break;
                    default:
                        break;
                }
                itemAnimation.update(GameEngine.frameTime);
                handleSoftKeys(true);
            }
            if (phase != 2) {
                return;
            }
            paintBackground();
            setFillColor(11857407);
            fillArea(0, 67, GameEngine.screenWidth(), 130);
            frameSprite.paintFrame(GameEngine.graphics, 2, 0, GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1, 0, 0, 0);
            frameSprite.paintFrame(GameEngine.graphics, 3, 0, (GameEngine.screenWidth() >> 1) - 0, (GameEngine.screenHeight() >> 1) - 4, 0, 0, 0);
            iconSprite.paintFrame(GameEngine.graphics, 0, 0, 7, 52, 0, 0, 0);
            fonts[0].setPalette(0);
            fonts[0].drawString(GameEngine.graphics, getString(201), GameEngine.screenWidth() >> 1, 57, 3);
            if (itemState != 4) {
                for (int i = 0; i < itemFrames.length; i++) {
                    int x = itemBaseX + i * 20;
                    // Slot i is shown from bit i of collectedMask; uncollected slots use frame 31.
                    if ((collectedMask >> i & 1) == 0) {
                        ((AnimationBase) itemAnimation).sprite.paintFrame(GameEngine.graphics, 31, 0, x, itemY, 0, 0, 0);
                    } else {
                        ((AnimationBase) itemAnimation).sprite.paintFrame(GameEngine.graphics, itemFrames[i], 0, x, itemY, 0, 0, 0);
                    }
                }
            }
            if (itemState == 0) {
                itemAnimation.setPosition(GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1);
                itemAnimation.paint();
            } else if (itemState == 1) {
                itemAnimation.setPosition(itemTargetX, itemY);
                itemAnimation.paint();
            } else {
                if (itemState != 2) {
                    if (itemState == 4) {
                        fonts[0].drawString(GameEngine.graphics, getString(226), GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1, 3);
                    }
                    return;
                }
                // Minus -35 places the text 35 pixels below the centre.
                fonts[0].drawString(GameEngine.graphics, getString(202), GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) - -35, 3);
            }
        } catch (Exception e) {}
    }

    private static void handlePause(int phase) throws Exception {
        if (phase == 0) {
            initPauseMenu();
            setSoftKeys(-1, -1, false);
            needsRepaint = true;
            releaseBackground();
        }
        if (phase == 3) {
            // On leaving, phase 3 keeps the selection in menuCursors[0].
            menuCursors[0] = menuSelection;
            pauseClosed = false;
        }
        if (phase == 1) {
            updatePauseMenu();
        }
        if (phase == 2 && !pauseClosed) {
            paintPauseMenu();
        }
    }

    GameScreen(Object first, Object second) {
        super(first, second);
        int[] ids = {167, 168, 169, 170, 242, 243, 244, 245};
        suspended = false;
        highScoreRank = -1;
        initialized = false;
        // 50, 52, 54, 56 and 53 are the MIDP key codes of keypad 2, 4, 6, 8 and 5.
        GameEngine.setKeyRepeat(false, 50, 8);
        GameEngine.setKeyRepeat(false, 52, 10);
        GameEngine.setKeyRepeat(false, 54, 12);
        GameEngine.setKeyRepeat(false, 56, 14);
        GameEngine.setKeyRepeat(false, 53, 11);
        Display.getDisplay(GloftSOUN.instance);
        initGame();
        screenMode = 1;
    }

    final void runFrame() throws Exception {
        gameLoop();
    }

    /**
     * Every entry is replaced by a new Sprite2, whether or not the pool existed.
     */
    private static void resetSpritePool() {
        if (spritePool == null) {
            spritePool = new Sprite2[64];
            for (int i = 0; i < spritePool.length; i++) {
                spritePool[i] = new Sprite2();
            }
        } else {
            for (int i = 0; i < spritePool.length; i++) {
                spritePool[i] = null;
                spritePool[i] = new Sprite2();
            }
        }
    }

    /**
     * Sounds stop before sprites and animations are released. The two reload flags are set so
     * tiles and sprites load again for the next level.
     */
    private static void unloadLevel() {
        stopSounds();
        Sprite2.releaseCache(1);
        levelSprites = null;
        spritePool = null;
        AnimationBase.unloadBank(0);
        AnimationBase.unloadBank(1);
        Animation.releaseAll();
        Effects.clear();
        resetGameData();
        statCoins = 0;
        statBonus = 0;
        statKills = 0;
        statSecrets = 0;
        statCombo = 0;
        statDeaths = 0;
        levelReady = false;
        reloadTiles = true;
        reloadSprites = true;
    }

    private static void loadBackground() {
        if (backgroundSprite == null) {
            GameEngine.openResource("/6");
            backgroundSprite = loadSprite(0, 3, true, true);
            GameEngine.closeResource();
        }
    }

    private static void releaseBackground() {
        backgroundSprite = null;
        overlaySprite = null;
    }

    private static void paintBackground() {
        // The background image is drawn only when it is loaded and transitionType is nonzero;
        // otherwise the screen is filled black.
        if (backgroundSprite != null && transitionType != 0) {
            backgroundSprite.paintFrame(GameEngine.graphics, 1, 0, 200, 120, 0, 0, 0);
            return;
        }
        GameEngine.setGraphicsColor(0);
        GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
    }

    /**
     * Step 2 nulls spritePool inside unloadLevel and step 3 rebuilds it with 64 fresh sprites, so
     * the order matters.
     */
    private static void releaseStep() {
        if (position == 1) {
            mapData = null;
            releaseMap();
            layerData = null;
            releaseTiles();
            return;
        }
        if (position == 2) {
            unloadLevel();
            return;
        }
        if (position == 3) {
            resetSpritePool();
            return;
        }
        if (position == 4) {
            AnimationBase.unloadBank(0);
            AnimationBase.unloadBank(1);
            levelSprites = null;
        }
    }

    /**
     * position doubles as the step counter, so running this leaves the story scroll position at 0.
     * Only steps 1 to 4 do work; steps 0 and 5 to 10 fall through.
     */
    private static void releaseAll() {
        position = 0;
        while (position <= 10) {
            releaseStep();
            position++;
        }
        position = 0;
    }

    /**
     * The low byte of tileFlags is the tile type, and 0x100 and 0x200 are separate flags tested
     * above it; type 0 without 0x100 counts as empty.
     */
    private static int tileType(int tile) {
        return tileFlags[tile] & 0xff;
    }

    private static boolean isEmptyTile(int tile) {
        if ((tileFlags[tile] & 0xff) == 0 && !isSolidTile(tile)) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0 lies inside the type byte, so any odd type, 1 and 3 included, passes when the 0x200
     * platform bit is set.
     */
    private static boolean isOneWayTile(int tile) {
        if ((tileFlags[tile] & 1) != 0 && isPlatformTile(tile)) {
            return true;
        }
        return false;
    }

    static boolean isSolidTile(int tile) {
        if ((tileFlags[tile] & 0x100) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isWallTile(int tile) {
        if ((tileFlags[tile] & 0xff) == 1) {
            return true;
        }
        return false;
    }

    private static boolean isLadderTile(int tile) {
        if ((tileFlags[tile] & 0xff) == 2) {
            return true;
        }
        return false;
    }

    static boolean isPlatformTile(int tile) {
        if ((tileFlags[tile] & 0x200) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHazardTile(int tile) {
        if ((tileFlags[tile] & 0xff) == 3) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 also lies inside the type byte, so types 2 and 3 pass when the 0x200 platform bit is
     * set.
     */
    static boolean isClimbableTile(int tile) {
        if ((tileFlags[tile] & 2) != 0 && (tileFlags[tile] & 0x200) != 0) {
            return true;
        }
        return false;
    }
}
