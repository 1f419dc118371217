import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameScreen extends GameEngine implements GameListener {
   public static int           screenState;
   public static int           delay;
   public static boolean       isPaused;
   public static boolean       dirty;
   public static int           frameCounter2;
   public static int           elapsedTime;
   static int                  clipX;
   static int                  clipY;
   static int                  clipWidth;
   static int                  clipHeight;
   static int                  cameraX;
   public static int           firstLevel         = -1;
   public static int           maxLevel2;
   public static int           maxLevel;
   public static int           anchorIndex        = 0;
   static int                  focusIndex         = -1;
   static Player               musicPlayer        = null;
   static int                  cursorX;
   static int                  cursorY;
   public static int           gamePhase;
   public static int           collectedCount;
   public static int           hudWidth;
   public static int           fadeLevel;
   public static boolean       showHud;
   public static boolean       isMusicOn;
   public static boolean       drawEnabled;
   public static boolean       hasPendingInput;
   public static String        statusText;
   public static int           cursorX2;
   public static int           bottomMessageId;
   public static boolean       bottomMessageIsText;
   public static int[]         inventory;
   public static int[]         enemySlots;
   /**
    * Low 28 bits hold a text id. The sign bit marks a disabled entry. Bits 28 to 30 all set mark
    * the row whose y goes into highlightIndex.
    */
   public static int[]         itemFlags;
   public static int           cameraMinX;
   public static int           cameraMaxX;
   public static int           firstVisible;
   public static int           bonusTimer;
   public static int           bossHealth;
   public static int           bossPhase;
   static Menu                 leftPanel;
   static Menu                 bottomTileLayer;
   public static boolean       canSelect;
   static int                  highlightIndex;
   public static int           drawX;
   public static int           drawY;
   static boolean              menuWrap;
   static int                  groupIndex;
   public static int           groupCount;
   static int[]                menuColors;
   public static int[][]       groupItems;
   public static boolean       drawSuppressed;
   public static boolean       bossDefeated;
   public static int           activityCounter;
   public static int           commandId;
   public static String        dialogText;
   public static int           commandArg;
   public static boolean       dialogHasChoice;
   public static int           dialogTextHeight;
   public static int           gameOverTimer;
   public static int           animFrame2;
   public static int           jumpCount;
   public static String[]      rankNames;
   public static int           comboCount;
   static int[]                groupRatings;
   static int[]                groupValues;
   int                         frameCounter       = 0;
   private static boolean      debugOverlay;
   static int                  gameMode;
   static int                  bonusCount;
   public static int           extraLives;
   public static boolean       inputLocked2;
   static boolean              drawingText;
   public static Sprite2[]     fonts;
   public static Sprite2       activeBlocker;
   public static Sprite2       activeSpring;
   public static Sprite2       activeFlag;
   public static String        bannerText;
   public static int           bannerHeight;
   public static long          elapsed;
   public static boolean       needsRedraw;
   public static boolean       selectionWrapped;
   static int                  brightness;
   static int                  contrast;
   static int                  lastPlayedSound;
   static int                  dragX;
   static int                  dragY;
   static int                  lastLoadedMusic;
   static int                  lastStopped;
   static boolean              hoverA;
   static boolean              hoverB;
   static boolean              helpOpen;
   static int                  bitState;
   static int                  iconOffsetX;
   static int                  iconOffsetY;
   static boolean              cutsceneActive;
   static boolean              bottomItemHovered;
   static int                  dialogIndex;

   private void update() throws Exception {
      updateKeyState();
      if (dirty) {
         dirty = false;
         frameCounter2 = 0;
         elapsedTime = 0;

         runState(0);
      }

      if (drawSuppressed) {
         processInput();
         handleDialogInput();

         if (needsRedraw) {
            runState(2);
            needsRedraw = false;

            if (drawSuppressed) {
               drawDialog(screenGraphics);
               // States 11 and 19 get 20 px black bars over the top and bottom of the screen.
               if ((screenState == 11) || (screenState == 19)) {
                  screenGraphics.setColor(0);
                  fillRect(0, screenHeight() - 20, screenWidth(), 20);
                  fillRect(0, 0, screenWidth(), 20);
               }

               renderFrame(screenGraphics);
            }
         }

         // The dialog closed during this frame. Clearing keys first keeps the key that closed it
         // from reaching the screen's own update.
         if (!drawSuppressed) {
            clearKeys();
            runState(1);
         }
      } else {
         processInput();
         runState(1);

         if (!drawSuppressed) {
            runState(2);
            drawMessages(screenGraphics);
         }
      }

      // The exit step runs while screenState still names the old screen. Setting dirty makes the
      // next frame run the new screen's enter step and reset the frame counters.
      if (isPaused) {
         runState(3);
         isPaused = false;
         dirty = true;
         screenState = delay;
         delay = -1;
      }

      frameCounter2++;
      elapsedTime += frameDelta;

      // brightness is zeroed on any frame in which contrast was set, and contrast is cleared at
      // the end of every frame.
      if (contrast != 0) {
         brightness = 0;
      }

      if (helpOpen) {
         hoverA = false;
         hoverB = false;
         helpOpen = false;
         lastPlayedSound = -1;
         dragX = -1;
         dragY = -1;
         lastLoadedMusic = -1;
         lastStopped = -1;
         bitState = 0;
         resetKeys();
      }

      // While hoverB is set, lastLoadedMusic and lastStopped follow dragX and dragY every frame.
      if (hoverB) {
         lastLoadedMusic = dragX;
         lastStopped = dragY;
      }

      contrast = 0;
   }

   private static void startMode(int phase) {
      isMusicOn = false;
      showHud = true;
      collectedCount = 0;
      gamePhase = phase;
      dialogIndex = 0;
      statusText = "";

      // hudWidth is the number of load steps for the phase. Phase 0 takes 8 steps, phase 1 takes
      // 100 and phase 2 takes 10.
      switch (gamePhase) {
         case 0:
            hudWidth = 8;
            break;
         case 1:
            hudWidth = 100;
            releaseAll();
            break;
         case 2:
            hudWidth = 10;
      }

      drawEnabled = true;
      hasPendingInput = true;
      bonusCount = 0;
   }

   private static boolean advanceIfReady() {
      // Only switches once loading has finished. fadeLevel is the target state and is cleared
      // after use.
      if (showHud && isMusicOn) {
         requestState(fadeLevel);
         extraLives = 1;
         showHud = false;
         fadeLevel = -1;
         return true;
      } else {
         return false;
      }
   }

   private void runLoadStep() {
      if (gamePhase == 0) {
         switch (collectedCount) {
            case 0:
               openPack("/6");
               activeSpring = createFont(0, 3, true, true);
               closePack();
               openPack("/8");
               activeFlag = createFont(0, 1, true, true);
               closePack();
               break;
            case 1:
               statusText = "COMMON TEXT --";

               try {
                  // A failure here is ignored and loading goes on to the next step.
                  loadText(new StringBuffer().append("/").append(packName(frameCounter)).toString(), 0);
               } catch (Exception ignored) {
               }
               break;
            // Cases 2 to 5 must stay in this order because reading the font and its character map
            // needs the pack opened in case 2.
            case 2:
               statusText = "OPEN FONT PACK --";
               openPack("/2");
               break;
            case 3:
               statusText = "FONTS --";
               fonts[0] = createFont(0, 7, false, false);
               fonts[0].addImageSlot(0);
               break;
            case 4:
               statusText = "CHARACTER MAPPING TABLE --";
               short[] charMap = (short[])readPackObject(1);
               fonts[0].setCharMap(charMap);
               break;
            case 5:
               statusText = "CLOSE FONT PACK --";
               closePack();
         }
      } else if (gamePhase == 1) {
         debugOverlay = true;
         HudPanel.clearState();
         HudPanel.clearImages();
         HudPanel.clearTexts();
         HudPanel.setEnabled(false);
         updateState();
      } else if (gamePhase == 2) {
         debugOverlay = true;
         HudPanel.clearState();
         HudPanel.clearImages();
         HudPanel.clearTexts();
         HudPanel.setEnabled(false);
         releaseStage();
      }

      // Each call performs one step. Loading is done once the counter reaches hudWidth, and steps
      // without a case do nothing.
      if (!isMusicOn) {
         collectedCount++;
         if (collectedCount >= hudWidth) {
            isMusicOn = true;
         }
      }
   }

   private static Sprite2 createFont(int index, int imageMask, boolean buildImages, boolean releaseAfter) {
      return loadFont(null, index, imageMask, buildImages, releaseAfter);
   }

   private static Sprite2 createFontInto(Sprite2 s, int index, int imageMask, boolean buildImages, boolean releaseAfter) {
      return loadFont(s, index, imageMask, buildImages, releaseAfter);
   }

   private static Sprite2 loadFont(Sprite2 s, int index, int imageMask, boolean buildImages, boolean releaseAfter) {
      if (s == null) {
         s = new Sprite2();
      }

      s.load(readPackData(index), 0);

      // one image for each bit set in the mask
      for (int bit = 0; imageMask >> bit != 0; bit++) {
         if ((imageMask >> bit & 1) != 0) {
            if (buildImages) {
               s.buildImage(bit, 0, -1, -1);
            } else {
               s.addImageSlot(1);
            }
         }
      }

      // The source data is only released when images were built from it.
      if (buildImages && releaseAfter) {
         s.releaseData();
      }

      return s;
   }

   /**
    * The first argument goes to the right-hand message and the second to the left.
    */
   private static void setMessages(int rightId, int id, boolean scroll) {
      cursorX2 = id;
      bottomMessageId = rightId;
      bottomMessageIsText = scroll;
   }

   private static void drawMessages(Graphics g) {
      // Messages are never drawn in states 6 and 3 or when gameMode is positive. An id of -1 draws
      // nothing.
      if (screenState != 6 && screenState != 3) {
         if (gameMode > 0) {
            return;
         }

         if (fonts[0] != null) {
            fonts[0].setPalette(0);
            if (cursorX2 != -1) {
               // An id of -2 draws a small triangle in the bottom-left corner instead of text.
               if (cursorX2 == -2) {
                  setColor(0xFFFFFF);
                  fillTriangle(0, screenHeight() - 10 + 1, 10, screenHeight() - 10 + 1, 5, screenHeight() - 1);
               } else {
                  if (activeBlocker != null && (screenState != 6 || drawSuppressed)) {
                     activeBlocker.drawFrame(g, 4 + iconOffsetX, 0, 0, screenHeight(), 0, 0, 0);
                  }

                  fonts[0].drawString(g, textFor(cursorX2), 5, screenHeight() - 4, 36);
               }
            }

            if (bottomMessageId != -1) {
               // A right-hand id of -2 ends drawing here.
               if (bottomMessageId == -2) {
                  return;
               }

               if (activeBlocker != null && (screenState != 6 || drawSuppressed)) {
                  activeBlocker.drawFrame(g, 6 + iconOffsetY, 0, screenWidth(), screenHeight(), 0, 0, 0);
               }

               fonts[0].drawString(g, textFor(bottomMessageId), screenWidth() - 5, screenHeight() - 4, 40);
            }
         }
      }
   }

   private static void setList(int selectionSlot, int[] items, int visibleCount) {
      enemySlots = items;
      bonusTimer = items.length;

      // itemFlags must hold at least items.length entries. enemySlots keeps the caller's array,
      // while itemFlags gets its own working copy.
      for (int index = 0; index < bonusTimer; index++) {
         itemFlags[index] = items[index];
      }

      setScrollPosition(selectionSlot, visibleCount);
      if (leftPanel == null) {
         leftPanel = new Menu();
         leftPanel.setSprite(activeBlocker);
      }

      leftPanel.setAnimation(30, -1);
      leftPanel.setPosition(screenWidth() >> 1, (screenHeight() >> 1) - 70);
      if (bottomTileLayer == null) {
         bottomTileLayer = new Menu();
         bottomTileLayer.setSprite(activeBlocker);
      }

      bottomTileLayer.setAnimation(27, -1);
      bottomTileLayer.setPosition(screenWidth() >> 1, (screenHeight() >> 1) + 70);
   }

   private static void setScrollPosition(int selectionSlot, int visibleCount) {
      firstVisible = 0;
      bossHealth = visibleCount;
      // Restores the saved selection for this list slot, or 0 for a negative slot. A saved value
      // beyond the entry count falls back to 0.
      cameraMaxX = selectionSlot < 0 ? 0 : inventory[selectionSlot];
      if (cameraMaxX > bonusTimer) {
         cameraMaxX = 0;
      }

      // Scrolls so the selection is the last visible row. With 3 visible and a selection of 5,
      // firstVisible becomes 3.
      if (cameraMaxX > bossHealth - 1) {
         firstVisible = cameraMaxX - (bossHealth - 1);
      }
   }

   // Sets the high bit on the matching entries; with remove, the following entries shift down
   private static void markItem(int itemId, boolean remove) {
      boolean shifting = false;

      for (int i = 0; i < bonusTimer; i++) {
         if (itemFlags[i] == itemId) {
            itemFlags[i] |= Integer.MIN_VALUE;
            if (remove) {
               shifting = true;
            }
         }

         if (shifting) {
            // Removing shifts each later entry down by one and reads itemFlags[i + 1], so
            // itemFlags must be longer than bonusTimer. The matched entry is overwritten on its
            // own iteration, so it leaves the list.
            itemFlags[i] = itemFlags[i + 1];
         }
      }

      if (shifting) {
         bonusTimer--;
         if (cameraMaxX > bonusTimer) {
            cameraMaxX = 0;
         }

         if (cameraMaxX > bossHealth - 1) {
            firstVisible = cameraMaxX - (bossHealth - 1);
         }
      }
   }

   private static void handleListInput() {
      canSelect = false;

      int index;
      for (index = 0; index < bonusTimer; index++) {
         if ((itemFlags[index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            canSelect = true;
            break;
         }
      }

      // Without an enabled entry the search loops below would never stop, so input is ignored.
      if (!canSelect) {
         return;
      } else {
         if (isKeyMaskSet(1028, false)) {
            // Moves up past disabled entries and clamps at the top instead of wrapping. The window
            // scrolls when the selection leaves it.
            while (true) {
               cameraMaxX--;
               if (cameraMaxX < 0) {
                  cameraMaxX = 0;
               }

               if (cameraMaxX < firstVisible) {
                  firstVisible--;
               }

               if ((itemFlags[cameraMaxX] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  needsRedraw = true;
                  if (screenState == 11) {
                     needsRedraw = false;
                     selectionWrapped = true;
                  }
                  break;
               }
            }
         }

         if (isKeyMaskSet(2304, false)) {
            // Moves down past disabled entries and clamps at the last entry.
            while (true) {
               cameraMaxX++;
               if (cameraMaxX == bonusTimer) {
                  cameraMaxX--;
               }

               if (cameraMaxX > firstVisible + bossHealth - 1) {
                  firstVisible++;
               }

               if ((itemFlags[cameraMaxX] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  needsRedraw = true;
                  if (screenState == 11) {
                     needsRedraw = false;
                     selectionWrapped = true;
                  }
                  break;
               }
            }
         }

      }
   }

   private static boolean updateFade(boolean applyAction) {
      // A requested phase starts a fade-out when no fade is running. The action for that phase
      // runs once the fade-out ends.
      if (bossPhase != 0 && bannerHeight == 0) {
         bannerHeight = -1;
      }

      // A positive bannerHeight fades in and a negative one fades out over 300 ms of frameDelta.
      // The method returns true only on the frame a fade ends.
      if (bannerHeight > 0) {
         elapsed += frameDelta;
         needsRedraw = true;
         if (elapsed > 300L) {
            elapsed = 300L;
            bannerHeight = 0;
            return true;
         }
      } else if (bannerHeight < 0) {
         elapsed -= frameDelta;
         needsRedraw = true;
         if (elapsed <= 0L) {
            elapsed = 0L;
            bannerHeight = 0;
            // Phase 4 goes to the state in fadeLevel and phase 1 goes to state 4. Phase 2 opens
            // the dialog and phase 3 closes it, and both then fade back in.
            if (applyAction) {
               if (bossPhase == 4) {
                  requestState(fadeLevel);
               } else if (bossPhase == 1) {
                  requestState(4);
               } else if (bossPhase == 2) {
                  drawSuppressed = true;
                  bannerHeight = 1;
               } else if (bossPhase == 3) {
                  drawSuppressed = false;
                  bannerHeight = 1;
               }
            }

            bossPhase = 0;
            return true;
         }
      }

      return false;
   }

   private static void drawScrollingText(Graphics g, String s, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      fonts[0].measure(s);
      int textWidth = Sprite2.measuredWidth();
      // Moves the text every third frame and reverses direction near either end.
      if (frameCounter2 % 3 == 1) {
         if (drawX < 45 || drawX > textWidth - 75) {
            drawY = -drawY;
         }

         drawX += drawY;
      }

      fonts[0].drawString(g, s, x + drawX, y, 5);
      // Restores the full-screen clip for later drawing.
      g.setClip(0, 0, screenWidth(), screenHeight());
   }

   private static void drawList(Graphics g, int y) {
      if (menuWrap) {
         activeBlocker.drawFrame(g, 28, 0, screenWidth() >> 1, 55, 0, 0, 0);
         activeBlocker.drawFrame(g, 25, 0, screenWidth() >> 1, 190, 0, 0, 0);
         if (bottomItemHovered) {
            activeBlocker.drawFrame(g, 26, 0, screenWidth() >> 1, 190, 0, 0, 0);
         }

         if (cutsceneActive) {
            activeBlocker.drawFrame(g, 29, 0, screenWidth() >> 1, 55, 0, 0, 0);
         }
      }

      // Centres the rows on y with a 40 px spacing. For 3 rows, y drops by 40, so the rows sit at
      // y - 40, y and y + 40.
      y -= ((bonusTimer < bossHealth ? bonusTimer : bossHealth) - 1) * 20;
      int textOffset = 0;
      inputLocked2 = false;

      // With an empty list this runs zero times, so the modulo below never divides by zero.
      for (int row = 0; row < (bonusTimer < bossHealth ? bonusTimer : bossHealth); row++) {
         int itemIndex;
         if ((itemIndex = (firstVisible + row) % bonusTimer) >= 0) {
            // Without a source array, each label is the text for cameraMinX plus a 1-based row
            // number.
            String label = enemySlots != null ? textFor(itemFlags[itemIndex] & 0xfffffff) : new StringBuffer().append(textFor(cameraMinX)).append(" ").append(itemIndex + 1).toString();
            fonts[0].measure(label.toUpperCase());
            int baseFrame = 8;
            if (screenState == 10) {
               baseFrame = 11;
               textOffset = 35;
            } else if (screenState == 21) {
               baseFrame = 21;
               textOffset = 47;
            }

            int blinkFrame = 0;
            int frame;
            // the high bit marks a disabled entry
            if ((itemFlags[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               frame = baseFrame + 2;
               fonts[0].setPalette(2);
            } else if (row + firstVisible == cameraMaxX) {
               // Ids 70 and 73 always use palette 3 unless disabled.
               if ((itemFlags[itemIndex] & 0xfffffff) != 70 && (itemFlags[itemIndex] & 0xfffffff) != 73) {
                  fonts[0].setPalette(1);
               } else {
                  fonts[0].setPalette(3);
               }

               frame = baseFrame;
               if (frameCounter2 % 2 == 1 && bossPhase != 0) {
                  blinkFrame = 1;
               }
            } else {
               if ((itemFlags[itemIndex] & 0xfffffff) != 70 && (itemFlags[itemIndex] & 0xfffffff) != 73) {
                  fonts[0].setPalette(0);
               } else {
                  fonts[0].setPalette(3);
               }

               frame = baseFrame + 1;
            }

            if ((itemFlags[itemIndex] & 0x70000000) == 1879048192) {
               highlightIndex = y - 5;
               inputLocked2 = true;
            }

            activeBlocker.drawFrame(g, frame, blinkFrame, screenWidth() >> 1, y - 10, 0, 0, 0);
            fonts[0].measure(label.toUpperCase());
            int textWidth;
            // Labels wider than 141 px scroll inside a 141 x 18 clip when drawingText is set.
            if ((textWidth = Sprite2.measuredWidth()) > 141 && drawingText) {
               drawScrollingText(g, label.toUpperCase(), ((screenWidth() >> 1) - textOffset) - 70, y + 2 - (fonts[0].fontHeight >> 1), 141, 18);
            } else {
               fonts[0].drawString(g, label.toUpperCase(), (screenWidth() >> 1) - textOffset, y + 2, 3);
            }

            if (screenState == 10) {
               fonts[0].drawString(g, textFor(162), (screenWidth() >> 1) + 23, y + 2, 3);
               if (groupRatings[groupOffset(row)] != 0) {
                  if (row + firstVisible != cameraMaxX) {
                  }

                  fonts[0].setPalette(0);
                  // A rating of 1 to 4 picks rankNames[3] down to rankNames[0].
                  fonts[0].drawString(g, rankNames[4 - groupRatings[groupOffset(row)]], (screenWidth() >> 1) + 63, y + 2, 3);
               }
            } else if (screenState == 21) {
               // Five values are stored for each entry, and only the first is shown.
               fonts[0].drawString(
                  g, formatTimeOrBlank(groupValues[groupOffset(row + firstVisible) * 5]), (screenWidth() >> 1) + 36, y + 2, 3
               );
            }
         }

         y += 40;
      }
   }

   private static void refreshGroup() {
      int i = maxLevel2;
      if (screenState == 21) {
         setList(9, groupItems[groupIndex], 3);
         i = maxLevel;
      } else {
         setList(8, groupItems[groupIndex], 3);
      }

      // Entries whose overall index exceeds the unlocked limit are removed. The limit is maxLevel
      // for state 21 and maxLevel2 otherwise.
      for (int index = 0; index < groupItems[groupIndex].length; index++) {
         if (groupOffset(index) > i) {
            markItem(groupItems[groupIndex][index], true);
         }
      }
   }

   private void handleGroupInput() {
      // Group indices run from 0 to groupCount, capped at 2. A negative groupCount also gives 2.
      int i = groupCount <= 2 && groupCount >= 0 ? groupCount : 2;
      if (isKeyMaskSet(4112, false)) {
         groupIndex--;
         if (groupIndex < 0) {
            groupIndex = i;
         }

         // The saved selection is cleared before refreshGroup so the new group opens at its first
         // entry.
         if (screenState == 21) {
            inventory[9] = 0;
         } else {
            inventory[8] = 0;
         }

         refreshGroup();
         needsRedraw = true;
      }

      if (isKeyMaskSet(8256, false)) {
         groupIndex++;
         if (groupIndex > i) {
            groupIndex = 0;
         }

         if (screenState == 21) {
            inventory[9] = 0;
         } else {
            inventory[8] = 0;
         }

         refreshGroup();
         needsRedraw = true;
      }

      handleListInput();
   }

   /**
    * Turns an index in the current group into an index over all groups. With groups of 4 and 5
    * entries, groupIndex 2 and i 1 give 10.
    */
   private static int groupOffset(int i) {
      int total = 0;

      for (int group = 0; group < groupIndex; group++) {
         total += groupItems[group].length;
      }

      return total + i;
   }

   private static void drawGroupScreen() {
      int i = groupCount <= 2 && groupCount >= 0 ? groupCount : 2;
      setDrawColor(11857407);
      clipToRect(0, 34, screenWidth(), 166);
      // Unselected tabs are drawn first at y 10. The selected tab is drawn last at y 8, so it
      // overlaps its neighbours and sits 2 px higher.
      for (int group = 0; group <= i; group++) {
         if (group != groupIndex) {
            drawGroupButton(group * 85, 10, group);
         }
      }

      drawGroupButton(groupIndex * 85, 8, groupIndex);
      activeBlocker.drawFrame(screenGraphics, 2, 0, screenWidth() >> 1, (screenHeight() >> 1) - 10, 0, 0, 0);
      activeBlocker.drawFrame(screenGraphics, 3, 0, (screenWidth() >> 1) - 0, (screenHeight() >> 1) - 10 + 10, 0, 0, 0);
      fonts[0].setPalette(0);
      fonts[0].drawString(screenGraphics, textFor(169 + groupIndex), screenWidth() >> 1, (screenHeight() >> 1) - 63 - 10, 3);
      drawList(screenGraphics, (screenHeight() >> 1) - -10 - 10);
   }

   private static void drawGroupButton(int x, int y, int group) {
      screenGraphics.setColor(menuColors[group]);
      screenGraphics.fillRect(x + 2, y + 4, 60, 22);
      activeBlocker.drawFrame(screenGraphics, 14, 0, x, y, 0, 0, 0);
      String label = new StringBuffer().append(textFor(164)).append(group + 1).toString();
      fonts[0].setPalette(0);
      fonts[0].drawString(screenGraphics, label, x + 5, y + 7, 0);
   }

   private static void fillColorRect(int color, int x, int y, int width, int height) {
      screenGraphics.setColor(color);
      fillRect(x, y, width, height);
   }

   private static void drawBlock(int color, int alphaPercent, int x, int y, int width, int height) {
      // The saved clip is applied before the fill so the block cannot draw outside it.
      screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
      // Turns a 0 to 100 percent alpha into the top byte. For example, 50 gives 255 * 50 / 100 =
      // 127.
      setDrawColor((255 * alphaPercent / 100 << 24) | (color & 16777215));
      clipToRect(x, y, width, height);
   }

   private static void setTextPrompt(String text) {
      activityCounter = 0;
      commandId = -1;
      dialogText = text;
      bannerText = fonts[0].wrapText(dialogText, 380);
      fonts[0].measure(bannerText);
      dialogTextHeight = Sprite2.measuredHeight();
      needsRedraw = true;
   }

   /**
    * activityCounter 1 shows two buttons below the text, while 0 shows the text alone. commandId
    * is -1 whenever the text did not come from an id.
    */
   private static void setIdPrompt(int id, int selection, boolean scroll) {
      activityCounter = 1;
      dialogHasChoice = scroll;
      commandId = id;
      dialogText = textFor(id);
      commandArg = selection;
      bannerText = fonts[0].wrapText(dialogText, 380);
      fonts[0].measure(bannerText);
      dialogTextHeight = Sprite2.measuredHeight();
      needsRedraw = true;
   }

   private static void setTextPromptWithChoice(String text, int selection, boolean scroll) {
      activityCounter = 1;
      dialogHasChoice = scroll;
      commandId = -1;
      dialogText = text;
      commandArg = selection;
      bannerText = fonts[0].wrapText(dialogText, 380);
      fonts[0].measure(bannerText);
      dialogTextHeight = Sprite2.measuredHeight();
      needsRedraw = true;
   }

   private static void handleDialogInput() {
      // Up or down toggles the choice between 0 and 1.
      if (activityCounter == 1 && !bossDefeated && (isKeyMaskSet(2304, false) || isKeyMaskSet(1028, false))) {
         commandArg = (commandArg + 1) % 2;
         needsRedraw = true;
      }

      if (isKeyMaskSet(49184, false)) {
         bossPhase = 3;
         bossDefeated = true;
      }

      // The extra key closes the dialog with choice 2 only when scroll was set.
      if (activityCounter == 1 && dialogHasChoice && isKeyMaskSet(65536, false)) {
         bossDefeated = true;
         bossPhase = 3;
         commandArg = 2;
      }

      // The default choice is 1 for a text prompt and 0 for an id prompt.
      if (choiceResetRequested) {
         if (commandId == -1) {
            commandArg = 1;
         } else {
            commandArg = 0;
         }

         needsRedraw = true;
      }

      updateFade(true);
   }

   private static void drawDialog(Graphics g) {
      int width = screenWidth();
      setClip((screenWidth() - width) >> 1, 0, width, screenHeight());
      // The panel is centred on y 120 with 20 px above and below the text. A choice dialog adds
      // 112 px for the two buttons.
      int panelHeight = dialogTextHeight + 40;
      if (activityCounter == 0) {
         setDrawColor(11857407);
         clipToRect(0, 120 - (panelHeight >> 1), 400, panelHeight);
         setColor(11857407);
         drawRect(0, 120 - (panelHeight >> 1), 400, panelHeight);
         fonts[0].drawWrapped(g, bannerText, screenWidth() >> 1, 120, 3);
      } else {
         if (activityCounter == 1) {
            panelHeight += 112;
            setDrawColor(11857407);
            clipToRect(0, 120 - (panelHeight >> 1), 400, panelHeight);
            setColor(11857407);
            drawRect(0, 120 - (panelHeight >> 1), 400, panelHeight);
            activeBlocker.drawFrame(g, 2, 0, screenWidth() >> 1, DIALOG_FRAME_Y, 0, 0, 0);
            activeBlocker.drawFrame(g, 3, 0, (screenWidth() >> 1) - 0, DIALOG_DIVIDER_Y, 0, 0, 0);
            fonts[0].setPalette(0);
            int textY = (120 - (panelHeight >> 1)) + 20 + (dialogTextHeight >> 1) + 0;
            fonts[0].drawWrapped(g, bannerText, screenWidth() >> 1, textY + 10 - 0, 17);
            int buttonY = textY + ((dialogTextHeight >> 1) + 16 + 40 - 10);
            fonts[0].measure(textFor(45));
            int firstBlink = 0;
            int secondBlink = 0;
            // the chosen button blinks while the dialog closes
            if (bossPhase == 3 && frameCounter2 % 2 == 1) {
               if (commandArg == 1) {
                  firstBlink = 1;
               } else {
                  secondBlink = 1;
               }
            }

            // Choice 1 highlights the first button and choice 0 highlights the second.
            activeBlocker.drawFrame(g, commandArg == 1 ? 17 : 18, firstBlink, screenWidth() >> 1, buttonY, 0, 0, 0);
            fonts[0].setPalette(commandArg == 1 ? 1 : 0);
            fonts[0].drawString(g, textFor(45), screenWidth() >> 1, buttonY + 0, 3);
            buttonY += 40;
            activeBlocker.drawFrame(g, commandArg == 0 ? 17 : 18, secondBlink, screenWidth() >> 1, buttonY, 0, 0, 0);
            fonts[0].setPalette(commandArg == 0 ? 1 : 0);
            fonts[0].drawString(g, textFor(46), screenWidth() >> 1, buttonY + 0, 3);
         }
      }
   }
}
