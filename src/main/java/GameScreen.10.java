import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameScreen extends GameEngine implements GameListener {
    public static int screenState;
    public static boolean isPaused;
    public static int elapsedTime;
    public static int currentLevel = -1;
    static Player musicPlayer = null;
    public static int hudHeight;
    public static int fadeLevel;
    public static boolean isMusicOn;
    public static int bossPhase;
    static int clipX, clipY;
    static int clipWidth, clipHeight;
    static Menu bottomTileLayer;
    public static int[][] groupItems;
    public static int cursorPhase;
    public static int continueCount;

    static boolean dirty2;
    int rankIndex;
    static long elapsedTicks;
    static int fadeOffsetA, fadeOffsetB;
    public static Sprite2[] fonts;
    public static Sprite2 activeEnemy;
    public static Sprite2 activeItem;
    public static Sprite2 activeSpring;
    public static int fadeLevel2;

    public static int bonusMultiplier;
    public static int bonusCounter;
    static int bonusTimer2;
    static int bonusStep;
    public static long elapsedTime2;
    public static String playerName;
    static int[][] entries;

    static int cachedBar;
    static String cachedDigits;
    static int cachedHealthBar;
    static int cachedScore;
    static boolean inputLocked;
    static int cachedLevelBar;
    static int cachedTimeBar;
    static int barWidth;
    static boolean forceRedraw;
    static boolean hardMode;

    static boolean introSkippable;

    // Draws the black bars above and below the play area while they grow or shrink
    private static void updateTransition() {
        switch (bonusMultiplier) {
            case 0:
                return;
            case 1:
            case 4:
                setMessages(-1, 157, true);
                screenGraphics.setColor(0);
                screenGraphics.setClip(clipX, 0, clipWidth, screenHeight());
                screenGraphics.fillRect(clipX, 0, clipWidth, bonusCounter * 2);
                screenGraphics.fillRect(clipX, screenHeight() - bonusCounter, clipWidth, bonusCounter * 2);
                return;
            case 2:
            case 5:
                // Each frame shrinks the bars by one pixel. At zero the transition ends by setting
                // state 0.
                if (fadeLevel2 > 0) { // Bars shrink
                    fadeLevel2--;
                } else {
                    bonusMultiplier = 0;
                }
                screenGraphics.setColor(0);
                screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                screenGraphics.fillRect(clipX, clipY, clipWidth, fadeLevel2);
                screenGraphics.fillRect(clipX, (clipY + clipHeight) - fadeLevel2, clipWidth, fadeLevel2);
                break;
            case 3:
            case 6:
                // Each frame grows the bars by one pixel up to bonusCounter. Then state 1 takes
                // over and draws the bars at full size.
                if (fadeLevel2 < bonusCounter) { // Bars grow
                    fadeLevel2++;
                } else {
                    bonusMultiplier = 1;
                }
                screenGraphics.setColor(0);
                screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                screenGraphics.fillRect(clipX, clipY, clipWidth, fadeLevel2);
                screenGraphics.fillRect(clipX, (clipY + clipHeight) - fadeLevel2, clipWidth, fadeLevel2);
                return;
            default:
                return;
        }
    }

    private static void drawPanel(Graphics i2, int i3) {
        drawFrame(i2, i3, 21);
    }

    /**
     * Fills the play area: type 0 draws nothing, type 100 a plain color, any other type a block pattern.
     */
    private static void drawFrame(Graphics g, int type, int colorIdx) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (type == 0)
            return;

        if (type == 100)
            fillColorRect(colorIdx, clipX, clipY, clipWidth, clipHeight);
        else
            drawBlock(colorIdx, type, clipX, clipY, clipWidth, clipHeight);
    }

    private static void updatePhase() {
        switch (bonusTimer2) {
            // Counts bonusStep up by one per frame to 60, then holds in state 1. State 3 counts
            // back down to 0 and then stops in state 0.
            case 2: // Expanding
                if (bonusStep < 60) {
                    bonusStep++;
                } else {
                    bonusTimer2 = 1;
                }
                return;
            case 3: // Collapsing
                if (bonusStep > 0) {
                    bonusStep--;
                } else {
                    bonusTimer2 = 0;
                }
                return;
        }
    }

    private static void drawPhase() {
        if (bonusTimer2 != 0) {
            // bonusStep is passed as the frame type. A step of 0 draws nothing. drawPhase draws
            // only while bonusTimer2 is not 0.
            drawPanel(screenGraphics, bonusStep);
        }
    }

    // Draws the in-game HUD; each part is only redrawn when its value changed or a redraw is forced
    private static void drawHud() {
        if (screenState != 13)
            return;

        activeEnemy.paint(screenGraphics, 12, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);

        // Repaints the borders and frame once, then clears the flag, so this full redraw happens
        // only on the frame after it was set.
        if (inputLocked) {
            setDrawColor(0);

            fillRect(0, 0, screenWidth(), clipY);
            fillRect(0, clipY + clipHeight, screenWidth(), screenHeight() - clipY - clipHeight);

            if (Sprite.boss != null) {
                activeEnemy.paint(screenGraphics, 5, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                activeItem.paint(screenGraphics, 0, 0, 298, 0, 0, 0, 0);
            } else {
                activeEnemy.paint(screenGraphics, 0, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                activeItem.paint(screenGraphics, 0, 0, 298, 0, 0, 0, 0);

            }
            inputLocked = false;
        }

        // Game Timer
        if (screenState == 13) {
            elapsedTime2 += frameDelta;
        }

        playerName = formatTime(elapsedTime2);

        setDrawColor(0x544D8F);
        fillRect(160, 7, 79, 11);
        fonts[0].drawString(screenGraphics, playerName, 160, 7, 0);

        // Score
        if (cachedScore != Sprite.player.stats[14] || forceRedraw) {
            setDrawColor(0x544D8F);
            fillRect(284, 5, 10, 12);
            fonts[0].drawString(screenGraphics, "" + Sprite.player.stats[14], 284, 5, 0);
            cachedScore = Sprite.player.stats[14];
        }

        // Uses the whole-number part of each speed component (the low 8 bits are dropped). The
        // squared length is scaled so that 676 (26 squared) gives the full bar width: 183 pixels
        // without a boss, 123 with one. For example, a speed of 13 on one axis gives 169, which is
        // 45 pixels.
        int distSq = Math.abs(Sprite.player.speedX >> 8);
        distSq *= distSq;
        int distSq2 = Math.abs(Sprite.player.speedY >> 8);
        distSq2 *= distSq2;
        int totalDist = (distSq + distSq2);
        if (Sprite.boss == null) {
            int i4 = ((183 * totalDist) / 676); // 26x26 square limit
            if (i4 != cachedBar || forceRedraw) {
                activeEnemy.paint(screenGraphics, 9, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                screenGraphics.setClip(175, 228, i4, 10);
                activeEnemy.paint(screenGraphics, 1, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedBar = i4;
            }
        } else {
            barWidth = ((123 * totalDist) / 676); // 26x26 square limit
            if (barWidth != cachedBar || forceRedraw) {
                activeEnemy.paint(screenGraphics, 13, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                screenGraphics.setClip(128, 229, barWidth, 10);
                activeEnemy.paint(screenGraphics, 8, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedBar = barWidth;
            }
        }

        // Three-digit counter, capped at 999
        if (Sprite.player.stats[13] >= 999)
            Sprite.player.stats[13] = 999;
        int[] i6 = new int[3];
        i6[0] = Sprite.player.stats[13] % 10;
        i6[1] = Sprite.player.stats[13] / 10 % 10;
        i6[2] = Sprite.player.stats[13] / 100;
        String str = "" + i6[2] + i6[1] + i6[0];
        if (!cachedDigits.equals(str) || forceRedraw) {
            screenGraphics.setClip(142, screenHeight() - 20, 30, 20);
            activeEnemy.paint(screenGraphics, 10, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
            fonts[0].setStyle(0);
            fonts[0].drawString(screenGraphics, str, 142, 224, 0);
            cachedDigits = str;
        }

        if (Sprite.boss != null) {
            // The bar is 54 pixels for 8 units of boss stat, or 6 units on an active level 7. For
            // example, 4 of 8 gives 27.
            barWidth = ((54 * Sprite.boss.stats[1]) / 8);

            if (currentLevel == 7 && isActive(currentLevel)) {
                barWidth = ((54 * Sprite.boss.stats[1]) / 6);
            }

            if (barWidth != cachedLevelBar || forceRedraw) {
                screenGraphics.setClip(240, 220, 55, 10);
                activeEnemy.paint(screenGraphics, 5, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                // Moves the clip start right by the missing width, so the remaining bar stays at
                // the right edge. At 27 pixels it starts at x = 267.
                screenGraphics.setClip(240 + (54 - barWidth), 220, 64, 10);
                activeEnemy.paint(screenGraphics, 6, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedLevelBar = barWidth;
            }
            barWidth = ((54 * Sprite.player.stats[15]) / 100);
            if (barWidth != cachedTimeBar || forceRedraw) {
                screenGraphics.setClip(182, 220, 54, 10);
                activeEnemy.paint(screenGraphics, 5, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                screenGraphics.setClip(182, 220, barWidth, 10);
                activeEnemy.paint(screenGraphics, 7, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedTimeBar = barWidth;
                // forceRedraw is cleared only here or in the health bar branch below. So every
                // forced part drawn earlier in this method must come before these checks.
                forceRedraw = false;
            }
        } else {
            barWidth = ((183 * Sprite.player.stats[15]) / 100);
            if (barWidth != cachedHealthBar || forceRedraw) {
                screenGraphics.setClip(182, screenHeight() - 20, 183, 10);
                activeEnemy.paint(screenGraphics, 11, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                screenGraphics.setClip(182, screenHeight() - 20, barWidth, 10);
                activeEnemy.paint(screenGraphics, 2, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedHealthBar = barWidth;
                forceRedraw = false;
            }
        }
        // Scales stat 20 so that 20000 fills 66 pixels, e.g. 10000 gives 33. At 20000 or more the
        // gauge is not drawn.
        int darkLayerHealth = (66 * Sprite.player.stats[20]) / 20000;

        // Gauge is only shown while below 20000
        if (Sprite.player.stats[20] < 20000) {
            screenGraphics.setClip(0, 50, 72, 31);
            activeEnemy.paint(screenGraphics, 3, 0, (screenWidth() >> 1) - 88, (screenHeight() >> 1) + 25, 0, 0, 0);
            screenGraphics.setClip(0, 50, darkLayerHealth, 31);
            activeEnemy.paint(screenGraphics, 4, 0, (screenWidth() >> 1) - 88, (screenHeight() >> 1) + 25, 0, 0, 0);
        }

    }

    // Compacts the three entry slots and appends a new one, dropping the oldest when all are used
    static void addEntry(int i2, int i3) {
        // Fresh rows of {-1, 0} mark empty slots. A first value of -1 means the slot is free.
        int[][] i4 = {
                {-1, 0},
                {-1, 0},
                {-1, 0}
        };
        int i5 = 0;
        // Moves the used rows to the front in their old order, so the free slots end up at the
        // back.
        for (int i6 = 0; i6 < entries.length; i6++)
            if (entries[i6][0] != -1) {
                i4[i5] = entries[i6];
                i5++;
            }
        entries = i4;
        // A second argument of 0 only compacts and adds nothing.
        if (i3 == 0)
            return;
        // All three slots are used. Since entries is now i4, this shifts rows one place left in
        // the same array, dropping the oldest one, and the new entry goes into the last slot.
        if (i5 == entries.length) {
            int i7 = 0;
            for (int i10 = 1; i10 < entries.length; i10++) {
                i4[i7] = entries[i10];
                i7++;
            }
            i4[i7] = new int[]{i2, i3};
            entries = i4;
            return;
        }
        // Fills the first free slot, which is a fresh {-1, 0} row and not shared with an old
        // entry.
        entries[i5][0] = i2;
        entries[i5][1] = i3;
    }

    // Formats milliseconds as "minutes : seconds : hundredths"
    private static String formatTime(long time) {
        // Splits milliseconds into whole minutes, leftover seconds and leftover hundredths, e.g.
        // 125340 gives 2, 5 and 34, shown as "2 : 05 : 34". Only the seconds are padded to two
        // digits.
        long min2 = time / 1000 / 60;
        long sec2 = time / 1000 - min2 * 60;
        long mSecs2 = (time - sec2 * 1000 - min2 * 60 * 1000) / 10;
        String strSec2 = "";

        if (sec2 < 10)
            strSec2 = "0" + sec2;
        else
            strSec2 = "" + sec2;
        return "" + min2 + " : " + strSec2 + " : " + mSecs2;
    }

    private static String formatTimeOrBlank(long t) {
        String str = "--  :  --  :  --";
        // A zero or negative time shows the dashed placeholder instead of "0 : 00 : 0".
        if (t <= 0)
            return str;
        return formatTime(t);
    }

    static void resume() {
        hardMode = false;

        // Resuming carries the current run time over, while restartGame sets it back to zero.
        elapsedTicks = elapsedTime2;

        if (dirty2) {
            hudHeight = 2;
            fadeLevel = 23;
            requestState(4);
        } else {
            stopSound(0);
            requestState(18);

        }

    }

    static void restartGame() {
        hardMode = true;

        elapsedTicks = 0;
        if (dirty2) {
            hudHeight = 2;
            fadeLevel = 23;
            requestState(4);
        } else {
            stopSound(0);
            playSound(0, 2, false);

            requestState(19);
        }
    }

    private static void onAction(int i2) throws Exception {
        if (i2 == 0) {
            setMessages(-1, 44, true);
            introSkippable = false;
            loadMenuImage();
        }

        if (i2 == 1) {
            // Moving on to state 14 is allowed only after drawTitle has seen key mask 32768.
            if (introSkippable)
                requestState(14);
        }

        if (i2 == 2)
            drawTitle();
    }

    private static void drawTitle() {
        clearArea(0, 0, screenWidth(), screenHeight());

        if (activeSpring != null)
            activeSpring.paint(screenGraphics, 1, 0, 200, 120, 0, 0, 0);

        String str = fonts[0].wrapText(textFor(185),
                screenWidth()
                        - 80);
        fonts[0].drawWrappedText(screenGraphics, str, screenWidth() >> 1,
                screenHeight()
                        >> 1,
                3);

        if (isKeyMaskSet(32768, false))
            introSkippable = true;
    }
}
