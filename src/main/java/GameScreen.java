import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameEngine implements GameListener {
   public static int screenState;
   public static int transitionTarget;
   public static boolean transitionRequested;
   public static boolean enterPending;
   public static int stateFrameCount;
   public static int elapsedTime;
   static int clipX;
   static int clipY;
   static int clipWidth;
   static int clipHeight;
   static int menuTimer;
   static int selectedZone;
   static int selectedAct;
   static int optionIndex;
   static int pageIndex;
   static int pageCount;
   public static int scoreValue;
   public static int ringCount;
   public static int lifeCount;
   public static int elapsedSeconds;
   public static int elapsedMinutes;
   public static int bonusScore;
   static Sprite focusSprite;
   static int[] slotValues = new int[4];
   static int[] slotTimers = new int[4];
   static int slotIndex;
   public static int currentLevel = -1;
   public static int timeAttackLevel = -1;
   public static boolean musicMuted;
   public static int unlockedLevel;
   public static int lastTimeAttackLevel;
   public static int stageProgress = 0;
   // Set when the app is hidden; the players have to be rebuilt on the next play
   static boolean soundsInvalidated = false;
   static int currentMusicTrack = -1;
   /**
    * There are 20 sound ids: 0-8 are MIDI music and 9-19 are WAV effects. All four arrays are
    * indexed by the same id.
    */
   static byte[][] soundData = new byte[20][];
   static int[] soundDataSizes = new int[20];
   static boolean[] soundReady = new boolean[20];
   static Player[] soundPlayers = new Player[20];
   // Channel 1: sound effects
   static Player effectPlayer = null;
   // Channel 0: music
   static Player musicPlayer = null;
   static int renderDivider;
   static int updateDivider;
   public static boolean screenRotated;
   static int screenTransform;
   static int screenOffset;
   static Image backBuffer;
   static Graphics deviceGraphics;
   public static int viewX;
   public static int viewY;
   public static int viewWidth;
   public static int viewHeight;
   public static int viewCenterX;
   public static int viewCenterY;
   public static boolean vibrationEnabled;
   public static boolean showFps;
   public static boolean debugMode;
   public static boolean menuReady;
   public static String loadingMessage;
   public static int leftMessageId;
   public static int rightMessageId;
   public static boolean menuLocked;
   public static int[] menuCursors;
   public static int[] listSource;
   /**
    * Low 28 bits hold a text id. The sign bit marks a disabled entry. Bits 28 to 30 all set mark
    * the row whose y goes into newBadgeY.
    */
   public static int[] menuItems;
   public static int totalRings;
   public static int totalScore;
   public static int totalLives;
   public static int totalEnemies;
   public static int totalTime;
   public static int totalEmeralds;
   static Animation listUpArrow;
   static Animation listDownArrow;
   public static boolean selectionEnabled;
   static Image newBadgeImage;
   static int newBadgeY;
   public static int labelScrollX;
   public static int labelScrollStep;
   static boolean showListArrows;
   static int groupIndex;
   public static int lastChapter;
   static final int[] menuColors;
   public static final int[] MENU_FULL;
   public static final int[] MENU_ALTERNATE;
   public static final int[] MENU_BASIC;
   public static final int[] PAUSE_MENU;
   public static int[] levelNameIds;
   public static int[] resultMenuItems;
   public static int[] subMenuItemsShort;
   public static int[] subMenuItemsA;
   public static int[] subMenuItemsB;
   public static int[][] chapterLevels;
   public static boolean dialogVisible;
   public static boolean dialogAnswered;
   public static int dialogType;
   public static int timePoints;
   public static String statusText;
   public static int statusTimer;
   public static boolean resultsShown;
   public static int resultRingBonus;
   public static int resultTimeBonus;
   public static int resultScoreBonus;
   public static int resultTotal;
   public static int resultCountdown;
   public static int resultRankIndex;
   public static String[] rankNames;
   public static long slowTimeLimit;
   public static long fastTimeLimit;
   public static int enemiesDefeated;
   public static int itemsCollected;
   static boolean soundEnabled;
   static int soundVolume;
   static boolean keyLocked;
   static boolean keyReleased;
   static int[] bestRanks;
   static int[] bestTimes;
   int languageIndex = 0;
   private static boolean touchButtonsPending;
   public static int continueCount;
   static int loadStep;
   public int loadProgress = 0;
   static String[] textLines;
   static boolean needsFullRedraw;
   public int[] hintTextIds = {192, 193, 194, 195, 196, 197, 198, 199};
   static int demoTimer;
   public static int demoStep;
   public static boolean demoMode;
   public static int demoIndex;
   boolean confirmShown;
   static String[] creditLines;
   static int creditsScroll;
   static int creditsTimer;
   public static int cheatIndex;
   public static int cheatTimer;
   static boolean timeAttack;
   int bestTimeRank;
   static long lastRunTime;
   static boolean keyRepeat;
   static Sprite cursorSprite;
   static final int[][] levelItems;
   static final int[] itemFrames;
   static int spriteLoadIndex;
   static int spriteLoadCount;
   static final int itemBaseX;
   static int loadingBarFill;
   static final int itemY;
   static boolean spritesLoaded;
   public static boolean spritesReleased;
   public static Sprite2[] sprites;
   public static Sprite2[] layerSheets;
   public static Sprite2[] fonts;
   public static Sprite2 splashSheet;
   public static Sprite2 hudSheet;
   public static Sprite2 iconSheet;
   public static Sprite2 menuSheet;
   public static Sprite2 backgroundSheet;
   public static Sprite2 overlaySheet;
   public static String versionText;
   public static int sheetIndex;
   public static int fadeDirection;
   public static long fadeTime;
   boolean saveDirty;
   int[] saveBuffer;
   public static boolean needsRedraw;
   public static boolean pendingRedraw;
   static MapLayers[] layerTiles;
   public static byte[] pack_sprite_init;
   public static long playTime;
   public static int playSessions;
   static final int LEVEL_OFFSET;
   static final int TILESET_OFFSET;
   static final int[] levelFlags;
   static boolean musicStarted;
   static byte[][] pack_ground;
   public static Sprite[] activeObjects;
   public static Sprite[] bufferSprites;
   /**
    * Indexed by pool slot; each entry holds that sprite's position in activeObjects, or -1 when
    * the slot is free.
    */
   public static byte[] slotActiveIndex;
   public static short[][] objectRecords;
   /**
    * 1 marks an object whose state bit 4 was set when a checkpoint was saved.
    */
   public static byte[] removedAtCheckpoint;
   public static short[][] areaRecords;
   public static int areaRecordCount;
   public static short[][] fixedRecords;
   public static int objectRecordCount;
   public static int activeObjectCount;
   public static int fixedRecordCount;
   public static Sprite[] mActiveSprites;
   public static int mActiveSpriteCount;
   public static Sprite[] mSortedSprites;
   public static int mSortedSpriteCount;
   static int cameraMode;
   static int[] pathX;
   static int[] pathY;
   static int pathIndex;
   static int pathLength;
   static short[] removedIds;
   /**
    * Collision cells packed 2 bits each, as read by getCollision.
    */
   static byte[] collisionCells;
   public static int cameraX;
   public static int cameraY;
   public static int cameraShake;
   public static boolean cameraLocked;
   public static boolean cameraFollow;
   public static int boundsLeft;
   public static int boundsTop;
   public static int boundsRight;
   public static int boundsBottom;
   public static int targetX;
   public static int targetY;
   static int scrollX;
   static int scrollY;
   static int mKeysState;
   static int mKeysReleased;
   static int mPointerPressY;
   static int mPointerDragX;
   static int mPointerDragY;
   static int mPointerX;
   static int mPointerY;
   static boolean mPointerPressed;
   static boolean mPointerLocked;
   static boolean mPointerReleased;
   static long lastActionTime;
   static int buttonHeight;
   static int buttonWidth;
   static int buttonY;
   static int arrowAreaHeight;
   static int arrowAreaWidth;
   static int arrowAreaX;
   static int upArrowAreaY;
   static int downArrowAreaY;
   static int pendingSelection;
   static boolean actionTaken;
   static int dragX;
   static int dragY;
   static int dragDistance;
   static boolean leftPressed;
   static boolean rightPressed;
   /**
    * Per node: [0] id, [1] 0 for a path start, [2] a value copied into the path, [3] and [4]
    * position, [5] successor id (an index after linking), with -1 for none.
    */
   static int[][] pathNodes;
   static int pathNodeCount;
   public static int effectCapacity;
   public static int[][] regions;
   public static int regionCount;
   public static String inputBuffer;
   public static int[] enteredDigits;
   public static boolean inputComplete;
   /**
    * One bit per entry of cheatCodes, read by isUnlocked.
    */
   public static int cheatBits;
   public static int digitCount;
   public static final String[] cheatCodes;
   static byte[] trackData;
   static boolean trackActive;
   static boolean trackSkippable;
   static int dialogX;
   static int dialogY;
   static int dialogWidth;
   static int dialogHeight;
   static int dialogLine;
   static int dialogLines;
   static int cameraTargetX;
   static int cameraTargetY;
   static int dialogPages;
   static int dialogSpeed;
   static int dialogResult;
   static Sprite[] trackActors;
   static int[] dialogTextIds;
   public static boolean dialogOpen;
   static boolean waitingForBox;
   static int trackWaitLength;
   static int boxType;
   static int boxTextId;
   static boolean boxShown;
   static int boxX;
   static int boxY;
   static int boxW;
   static int boxH;
   static int boxDX;
   static int boxDY;
   static int boxPage;
   static int boxPageCount;
   static String arrowText;
   static String[] boxPages;
   static Sprite boxCursor;
   static int boxCursorFrames;
   static boolean boxClosing;
   public static int leaderboardRank;
   public static int leaderboardScore;
   public static int leaderboardPage;
   static int leaderboardTop;
   static int leaderboardCount;
   static boolean cinematicMode;
   public static long levelTime;
   public static String timeText;
   static int[][] entries;
   static int cachedSpeedBar;
   static String cachedDigits;
   static int cachedHealthBar;
   static int cachedLives;
   static boolean redrawHudFrame;
   static int cachedBossBar;
   static int cachedShortHealthBar;
   static int barWidth;
   static boolean forceRedraw;
   static boolean levelFailed;
   static boolean creditsFromEnding;

   static {
      renderDivider = 3;
      updateDivider = 3;
      screenRotated = false;
      // With screenRotated false this gives 5, the 90-degree rotation that endFrame applies.
      screenTransform = screenRotated ? 6 : 5;
      backBuffer = Image.createImage(400, 240);
      deviceGraphics = null;
      leftMessageId = -1;
      rightMessageId = -1;
      menuLocked = false;
      menuCursors = new int[10];
      menuItems = new int[20];
      selectionEnabled = false;
      newBadgeImage = null;
      labelScrollX = 45;
      labelScrollStep = 2;
      showListArrows = false;
      groupIndex = 0;
      lastChapter = -1;
      menuColors = new int[]{14835037, 1201877, 16371768, 4249262};
      MENU_FULL = new int[]{93, 69, 155, 1879048262, 74, 75, 77, 79};
      MENU_ALTERNATE = new int[]{93, 69, 155, 1879048262, 73, 74, 75, 77, 79};
      MENU_BASIC = new int[]{93, 69, 155, 74, 75, 77, 79};
      PAUSE_MENU = new int[]{94, 95, 229, 75, 68, 79};
      levelNameIds = new int[]{144, 145, 146, 147, 148, 149, 150, 151};
      resultMenuItems = new int[]{220, 219, 221};
      subMenuItemsShort = new int[]{165, 166};
      subMenuItemsA = new int[]{165, 166, 168};
      subMenuItemsB = new int[]{165, 166, 168};
      chapterLevels = new int[][]{subMenuItemsShort, subMenuItemsA, subMenuItemsB};
      dialogVisible = false;
      dialogAnswered = false;
      resultTimeBonus = 0;
      resultScoreBonus = 0;
      resultTotal = 0;
      resultCountdown = 0;
      resultRankIndex = 0;
      rankNames = new String[]{"S", "A", "B", "C"};
      slowTimeLimit = 300000L;
      fastTimeLimit = 150000L;
      enemiesDefeated = 0;
      itemsCollected = 0;
      bestRanks = new int[8];
      bestTimes = new int[40];
      touchButtonsPending = false;
      continueCount = 1;
      loadStep = 0;
      needsFullRedraw = true;
      demoTimer = 0;
      demoStep = 0;
      demoMode = false;
      demoIndex = 0;
      creditsScroll = 0;
      creditsTimer = 0;
      cheatIndex = 0;
      cheatTimer = 0;
      timeAttack = false;
      lastRunTime = 0L;
      keyRepeat = false;
      levelItems = new int[][]{{-1}, {17}, {19}, {-1}, {21}, {23}, {25}, {27, 29}};
      itemFrames = new int[]{18, 20, 22, 24, 26, 28, 30};
      itemBaseX = 130;
      itemY = 95;
      spritesLoaded = false;
      needsRedraw = false;
      pendingRedraw = false;
      // 47 is '/', so this parses the digits after it: "/15" gives 15. The next line gives 11 the
      // same way.
      LEVEL_OFFSET = Integer.parseInt("/15".substring("/15".indexOf(47) + 1, "/15".length()));
      TILESET_OFFSET = Integer.parseInt("/11".substring("/11".indexOf(47) + 1, "/11".length()));
      levelFlags = new int[]{0, 256, 1, 1, 513, 2, 258, 514};
      musicStarted = false;
      mActiveSprites = new Sprite[30];
      mSortedSprites = new Sprite[25];
      pathIndex = -1;
      removedIds = new short[360];
      cameraX = 0;
      cameraY = 0;
      cameraShake = 0;
      cameraLocked = false;
      cameraFollow = false;
      boundsLeft = 0;
      boundsTop = 0;
      boundsRight = 0;
      boundsBottom = 0;
      targetX = 0;
      targetY = 0;
      mPointerPressY = -1;
      mPointerDragX = -1;
      mPointerDragY = -1;
      mPointerX = -1;
      mPointerY = -1;
      mPointerPressed = false;
      mPointerLocked = false;
      mPointerReleased = false;
      lastActionTime = -1L;
      buttonHeight = 25;
      buttonWidth = 80;
      // 240 - 25 = 215, counted from the top of the 240-pixel-high buffer.
      buttonY = 240 - buttonHeight;
      arrowAreaHeight = 30;
      arrowAreaWidth = 80;
      arrowAreaX = 164;
      upArrowAreaY = 17;
      downArrowAreaY = 189;
      pendingSelection = 0;
      actionTaken = false;
      dragX = 0;
      dragY = 0;
      dragDistance = 0;
      leftPressed = false;
      rightPressed = false;
      pathNodes = new int[600][];
      pathNodeCount = 0;
      effectCapacity = 10;
      inputBuffer = "";
      enteredDigits = new int[32];
      inputComplete = false;
      cheatCodes = new String[]{"00", "11", "99", "98", "33", "77"};
      dialogOpen = false;
      waitingForBox = false;
      trackWaitLength = 0;
      boxType = -1;
      boxTextId = -1;
      boxShown = false;
      boxX = 0;
      boxY = 0;
      boxW = 48;
      boxH = 7;
      boxDX = 0;
      boxDY = 0;
      boxPage = 0;
      boxPageCount = 0;
      arrowText = ">>";
      boxCursor = null;
      boxCursorFrames = 0;
      boxClosing = false;
      cinematicMode = false;
      levelTime = 0L;
      entries = new int[][]{{-1, 0}, {-1, 0}, {-1, 0}};
      cachedSpeedBar = 0;
      cachedDigits = "999";
      cachedHealthBar = 999;
      cachedLives = 999;
      redrawHudFrame = true;
      cachedBossBar = 999;
      cachedShortHealthBar = 999;
      barWidth = 999;
      forceRedraw = true;
      levelFailed = false;
   }

   private void pauseGame() {
      // This must be set before the players are released. The next playSound then treats every
      // cached player as stale.
      soundsInvalidated = true;
      releaseSounds();
      GameEngine.pauseLoop();
   }

   private void resumeGame() {
      this.resumeLoop();
      // restoreScreen is skipped when resuming into gameplay (state 13).
      if (screenState != 13) {
         restoreScreen();
      }

   }

   /**
    * Hiding the app releases all players and pauses the loop. showNotify resumes the loop, and
    * sounds are rebuilt lazily on the next play.
    */
   public final void hideNotify() {
      this.pauseGame();
   }

   public final void showNotify() {
      this.resumeGame();
   }

   public final void sizeChanged(int width, int height) {
   }

   public final void paint(Graphics graphics) {
      // Any exception drops the frame without a trace. If it is thrown before endFrame,
      // deviceGraphics keeps the device Graphics until the next beginFrame replaces it.
      try {
         Graphics frame = beginFrame(graphics);
         super.paint(frame);
         endFrame(frame);
      } catch (Exception e) {
      }

   }

   // Starts the music track that belongs to the current stage
   static void playStageMusic() {
      try {
         // The checks run in this order, so a stage matching several predicates gets the first
         // track. A stage matching only isTilesetThreeLevel passes -1, which playSound ignores, so
         // that stage stays silent. Tracks start with loop false and play once.
         if (isFirstBossLevel(currentLevel)) {
            playSound(0, 6, false);
         } else if (isHiddenLevel(currentLevel)) {
            playSound(0, 7, false);
         } else if (isPlainTilesetZeroLevel(currentLevel)) {
            playSound(0, 3, false);
         } else if (isFinalBossLevel(currentLevel)) {
            playSound(0, 8, false);
         } else if (isTilesetOneLevel(currentLevel)) {
            playSound(0, 5, false);
         } else if (isTilesetTwoLevel(currentLevel)) {
            playSound(0, 4, false);
         } else if (isTilesetThreeLevel(currentLevel)) {
            playSound(0, -1, false);
         }

         // Set even when no predicate matched and nothing was played.
         musicStarted = true;
      } catch (Exception e) {
      }

   }

   private static void loadSounds() {
      loadingMessage = "-- LOAD SOUND ENGINE --";

      try {
         GameEngine.loadArchive("/0");
         GameEngine.loadArchiveIndex("/3");

         int index;
         // Every entry is copied out here before clearArchive runs below.
         for(index = 0; index < 20; index++) {
            soundData[index] = GameEngine.readArchiveEntry(index);
            soundDataSizes[index] = GameEngine.lastEntrySize;
         }

         GameEngine.clearArchive();
         InputStream stream = null;

         // The first nine entries are MIDI music, the rest are WAV effects
         for(index = 0; index < 20; index++) {
            stream = new ByteArrayInputStream(soundData[index]);
            if (index < 9) {
               soundPlayers[index] = Manager.createPlayer(stream, "audio/midi");
            } else {
               soundPlayers[index] = Manager.createPlayer(stream, "audio/x-wav");
            }

            // If any step throws, the whole loop ends. The remaining entries stay unready and are
            // built on demand by playSound.
            soundPlayers[index].realize();
            soundPlayers[index].prefetch();
            soundReady[index] = true;
            stream.close();
         }
      } catch (Exception e) {
      }

   }

   private static void loadSound(int index) {
      // soundData stays filled after loadSounds. That lets a player be rebuilt from its bytes
      // after releaseSounds has closed it.
      if (soundData != null) {
         try {
            InputStream stream = new ByteArrayInputStream(soundData[index]);
            if (index < 9) {
               soundPlayers[index] = Manager.createPlayer(stream, "audio/midi");
            } else {
               soundPlayers[index] = Manager.createPlayer(stream, "audio/x-wav");
            }

            soundPlayers[index].realize();
            soundPlayers[index].prefetch();
            soundReady[index] = true;
            stream.close();
         } catch (Exception e) {
         }
      }

   }

   /**
    * Only the flag changes. A player already started keeps playing, but later playSound calls do
    * nothing while the flag is false.
    */
   private static void setSoundEnabled(boolean enabled) {
      soundEnabled = enabled;
   }

   // channel 0 plays music, channel 1 plays effects
   static void playSound(int channel, int sound, boolean loop) {
      // -1 means no sound and is rejected before any other check.
      if (sound != -1) {
         if (soundEnabled) {
            // The first play after a hide clears all 20 ready flags in one pass. Each player is
            // then rebuilt only when it is next requested, not all at once.
            if (soundsInvalidated) {
               for(int index = 0; index < soundReady.length; index++) {
                  soundReady[index] = false;
               }

               soundsInvalidated = false;
            }

            try {
               // An effect is dropped, not queued, in two cases: during gameplay while the current
               // music track is playing, or while another effect is still playing and this one is
               // ready. Music requests never take this early return.
               if (channel == 1 && (screenState == 13 && currentMusicTrack != -1 && soundReady[currentMusicTrack] && isChannelPlaying(0) || soundReady[sound] && isChannelPlaying(channel))) {
                  return;
               }

               // Closing the channel also closes the shared player in soundPlayers, because
               // effectPlayer and musicPlayer are always entries of it, so a track still playing
               // stops before the next one starts. The CLOSED check below then rebuilds that entry
               // from its bytes before it starts again.
               stopChannel(channel);

               // A player is rebuilt when its ready flag was cleared, when stopChannel or
               // releaseSounds closed it, or when it is entry 0, which is rebuilt on every play.
               if (sound == 0 || !soundReady[sound] || soundPlayers[sound] == null || soundPlayers[sound].getState() == Player.CLOSED) {
                  soundPlayers[sound] = null;
                  loadSound(sound);
               }

               if (soundPlayers[sound] != null && soundPlayers[sound].getState() != Player.CLOSED) {
                  if (channel == 1) {
                     effectPlayer = soundPlayers[sound];
                     effectPlayer.start();
                  } else if (channel == 0) {
                     musicPlayer = soundPlayers[sound];
                     // -1 repeats until the player is stopped; 1 plays the track once.
                     musicPlayer.setLoopCount(loop ? -1 : 1);
                     musicPlayer.start();
                  }
               }

               if (channel == 0) {
                  // Recorded even when no player could be started. The effect gate at the top of
                  // this method reads this index.
                  currentMusicTrack = sound;
               }
            } catch (Exception e) {
            }
         }
      }
   }

   private static void stopChannel(int channel) {
      try {
         if (channel == 1 && effectPlayer != null) {
            // stop() on a CLOSED player throws IllegalStateException, so it is called only when
            // the player is not closed. close() runs either way.
            if (effectPlayer.getState() != Player.CLOSED) {
               effectPlayer.stop();
            }

            effectPlayer.close();
            effectPlayer = null;
         } else if (channel == 0 && musicPlayer != null) {
            if (musicPlayer.getState() != Player.CLOSED) {
               musicPlayer.stop();
            }

            musicPlayer.close();
            musicPlayer = null;
         }
      } catch (Exception e) {
      }

   }

   /**
    * The effect channel is stopped before the music channel. Each call is a no-op when its player
    * is already null.
    */
   private static void stopAllChannels() {
      stopChannel(1);
      stopChannel(0);
   }

   static void releaseSounds() {
      try {
         if (effectPlayer != null) {
            if (effectPlayer.getState() != Player.CLOSED) {
               // deallocate is skipped for a closed player as well, but close and the null reset
               // always run.
               effectPlayer.stop();
               effectPlayer.deallocate();
            }

            effectPlayer.close();
            effectPlayer = null;
         }

         if (musicPlayer != null) {
            if (musicPlayer.getState() != Player.CLOSED) {
               musicPlayer.stop();
               musicPlayer.deallocate();
            }

            musicPlayer.close();
            musicPlayer = null;
         }

         // effectPlayer and musicPlayer are entries of this array, so two of these may already be
         // stopped by the blocks above. Every entry ends up null, which forces playSound to
         // rebuild it.
         for(int index = 0; index < 20; index++) {
            if (soundPlayers[index] != null) {
               if (soundPlayers[index].getState() != Player.CLOSED) {
                  soundPlayers[index].stop();
                  soundPlayers[index].deallocate();
               }

               soundPlayers[index].close();
               soundPlayers[index] = null;
            }
         }
      } catch (Exception e) {
      }

   }

   private static boolean isChannelPlaying(int channel) {
      if (soundEnabled) {
         try {
            // A closed effect player counts as not playing. Any channel counts as not playing
            // while sound is disabled.
            if (channel == 1 && effectPlayer != null && effectPlayer.getState() != Player.CLOSED) {
               return effectPlayer.getState() == Player.STARTED;
            } else {
               return channel != 0 || musicPlayer == null || musicPlayer.getState() == Player.CLOSED ? false : musicPlayer.getState() == Player.STARTED;
            }
         } catch (Exception e) {
            return false;
         }
      } else {
         return false;
      }
   }

   // Redirects drawing into the back buffer and keeps the screen's graphics for endFrame
   private static Graphics beginFrame(Graphics target) {
      // The static initializer already creates the buffer. This recreates it only if it has been
      // cleared.
      if (backBuffer == null) {
         backBuffer = Image.createImage(400, 240);
      }

      deviceGraphics = target;
      return backBuffer.getGraphics();
   }

   private static Graphics endFrame(Graphics graphics) {
      // The 400x240 buffer is copied with transform 5 (Sprite.TRANS_ROT90), or 6 (TRANS_ROT270)
      // when screenRotated is set. The rotated image is 240 wide and 400 tall.
      deviceGraphics.drawRegion(backBuffer, 0, 0, 400, 240, screenTransform, 0, 0, 0);
      Graphics screen = deviceGraphics;
      // Cleared so the device Graphics is not held after paint returns.
      deviceGraphics = null;
      return screen;
   }

   private static void resetTransition() {
      // -1 means no target, and enterPending is set, so no transition is pending.
      transitionTarget = -1;
      transitionRequested = false;
      enterPending = true;
      stateFrameCount = 0;
      elapsedTime = 0;
   }

   private static void requestTransition(int target) {
      // enterPending, stateFrameCount and elapsedTime are left as they are. resetTransition and the
      // enter step in update reset them.
      transitionTarget = target;
      transitionRequested = true;
   }

   /**
    * States 5, 8, 9, 12, 16 and 17 have no handler and reach the default branch.
    */
   private void updateState(int phase) throws Exception {
      try {
         switch(screenState) {
         case 1:
            this.initialize(phase);
            break;
         case 2:
            this.handleSplash(phase);
            break;
         case 3:
            this.handleIntro(phase);
            break;
         case 4:
            this.handleLoading(phase);
            break;
         case 6:
            this.handleTitle(phase);
            break;
         case 7:
            this.handleOptions(phase);
            break;
         case 10:
            this.handleLevelSelect(phase);
            break;
         case 11:
            this.handlePauseMenu(phase);
            break;
         case 13:
            this.handleGameplay(phase);
            break;
         case 14:
            this.handleCredits(phase);
            break;
         case 15:
            handleHelp(phase);
            break;
         case 18:
            this.handleLevelEnd(phase);
            break;
         case 19:
            this.handleRestartConfirm(phase);
            break;
         case 20:
            handleAdvertScreen(phase);
            break;
         case 21:
            this.handleTimeAttackSelect(phase);
            break;
         case 22:
            handleBestTimes(phase);
            break;
         case 23:
            this.handleTimeAttackResults(phase);
            break;
         case 24:
            this.handleStory(phase);
            break;
         case 25:
            this.handleItemCollection(phase);
            break;
         case 26:
            handleEnding(phase);
            break;
         default:
            new StringBuffer().append("State [").append(screenState).append("] is undefined.");
         }

         // Runs after every state, including unhandled ones. It is skipped when a handler throws,
         // because the catch swallows the exception.
         postUpdate();
      } catch (Exception e) {
      }

   }

   // Puts the state machine where the first frame runs the enter phase of the state the constructor sets.
   private void initGame() {
      resetTransition();
   }

   // After the app was hidden, any screen but gameplay is painted again in full.
   private void restoreScreen() {
      needsRedraw = true;
   }

   // Runs after every phase of every state; no state needs work there.
   private void postUpdate() {
   }

   static boolean              choiceResetRequested;

   public static int           anchorIndex        = 0;
   static int                  cursorX;
   static int                  cursorY;
   public static int           loadPhase;
   public static int           sub_state;
   public static int           loadStepCount;
   public static int           fadeTarget;
   public static boolean       advancePending;
   public static boolean       loadFinished;
   public static boolean       drawEnabled;
   public static boolean       paintLoaderBackground;
   public static boolean       bottomMessageIsText;
   public static int           rowLabelId;
   /**
    * Index of the highlighted row of the current list; it is used to index menuItems.
    */
   public static int           menuSelection;
   public static int           firstVisible;
   public static int           menuItemCount;
   public static int           menuVisibleCount;
   public static int           transitionEffect;
   public static int           dialogId;
   public static String        dialogText;
   public static int           dialogAnswer;
   public static boolean       dialogCancelable;
   public static int           dialogTextHeight;
   public static int           ringPoints;
   public static int           totalPoints;
   public static int           levelRank;
   static int                  gameMode;
   static int                  hintChosen;
   public static int           musicRestartPending;
   public static boolean       showNewBadge;
   static boolean              scrollWideLabels;
   public static String        bannerText;
   static int                  pressedSoftKey;
   static int                  leftSoftKeyHover;
   static int                  rightSoftKeyHover;
   static boolean              upArrowHovered;
   static boolean              downArrowHovered;
   static int                  dialogIndex;

   private void update() throws Exception {
      updateKeys();
      updateCheats();
      if (enterPending) {
         enterPending = false;
         stateFrameCount = 0;
         elapsedTime = 0;

         updateState(0);
      }

      if (dialogVisible) {
         processInput();
         handleDialogInput();

         if (needsRedraw) {
            updateState(2);
            needsRedraw = false;

            if (dialogVisible) {
               drawDialog(graphics);
               // States 11 and 19 get 20 px black bars over the top and bottom of the screen.
               if ((screenState == 11) || (screenState == 19)) {
                  graphics.setColor(0);
                  fillRect(0, screenHeight() - 20, screenWidth(), 20);
                  fillRect(0, 0, screenWidth(), 20);
               }

               drawDialogMessages(graphics);
            }
         }

         // The dialog closed during this frame. Clearing keys first keeps the key that closed it
         // from reaching the screen's own update.
         if (!dialogVisible) {
            clearAllKeys();
            updateState(1);
         }
      } else {
         processInput();
         updateState(1);

         if (!dialogVisible) {
            updateState(2);
            drawMessages(graphics);
         }
      }

      // The exit step runs while screenState still names the old screen. Setting enterPending makes
      // the next frame run the new screen's enter step and reset the frame counters.
      if (transitionRequested) {
         updateState(3);
         transitionRequested = false;
         enterPending = true;
         screenState = transitionTarget;
         transitionTarget = -1;
      }

      stateFrameCount++;
      elapsedTime += deltaTime;

      if (mPointerReleased) {
         mPointerPressed = false;
         mPointerLocked = false;
         mPointerReleased = false;
         mPointerPressY = -1;
         mPointerDragX = -1;
         mPointerDragY = -1;
         mPointerX = -1;
         mPointerY = -1;
         pressedSoftKey = 0;
         resetKeys();
      }

      // While mPointerLocked is set, mPointerX and mPointerY follow mPointerDragX and mPointerDragY.
      if (mPointerLocked) {
         mPointerX = mPointerDragX;
         mPointerY = mPointerDragY;
      }

   }

   private static void startMode(int phase) {
      loadFinished = false;
      advancePending = true;
      sub_state = 0;
      loadPhase = phase;
      dialogIndex = 0;
      statusText = "";

      // loadStepCount is the number of load steps for the phase. Phase 0 takes 8 steps, phase 1
      // takes 100 and phase 2 takes 10.
      switch (loadPhase) {
         case 0:
            loadStepCount = 8;
            break;
         case 1:
            loadStepCount = 100;
            releaseAll();
            break;
         case 2:
            loadStepCount = 10;
      }

      drawEnabled = true;
      paintLoaderBackground = true;
      hintChosen = 0;
   }

   private static boolean advanceIfReady() {
      // Only switches once loading has finished. fadeTarget is the target state and is cleared
      // after use.
      if (advancePending && loadFinished) {
         requestTransition(fadeTarget);
         musicRestartPending = 1;
         advancePending = false;
         fadeTarget = -1;
         return true;
      } else {
         return false;
      }
   }

   private void runLoadStep() {
      if (loadPhase == 0) {
         switch (sub_state) {
            case 0:
               openPack("/6");
               backgroundSheet = loadSheet(0, 3, true, true);
               closePack();
               openPack("/8");
               overlaySheet = loadSheet(0, 1, true, true);
               closePack();
               break;
            case 1:
               statusText = "COMMON TEXT --";

               try {
                  // A failure here is ignored and loading goes on to the next step.
                  loadLanguage(new StringBuffer().append("/").append(languageName(languageIndex)).toString(), 0);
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
               fonts[0] = loadSheet(0, 7, false, false);
               fonts[0].addImageSlot(0);
               break;
            case 4:
               statusText = "CHARACTER MAPPING TABLE --";
               short[] charMap = (short[])readData(1);
               fonts[0].setCharMap(charMap);
               break;
            case 5:
               statusText = "CLOSE FONT PACK --";
               closePack();
         }
      } else if (loadPhase == 1) {
         touchButtonsPending = true;
         HudPanel.clearState();
         HudPanel.clearControls();
         HudPanel.clearTexts();
         HudPanel.setEnabled(false);
         loadLevelStep();
      } else if (loadPhase == 2) {
         touchButtonsPending = true;
         HudPanel.clearState();
         HudPanel.clearControls();
         HudPanel.clearTexts();
         HudPanel.setEnabled(false);
         releaseStep();
      }

      // Each call performs one step. Loading is done once the counter reaches loadStepCount, and
      // steps without a case do nothing.
      if (!loadFinished) {
         sub_state++;
         if (sub_state >= loadStepCount) {
            loadFinished = true;
         }
      }
   }

   private static Sprite2 loadSheet(int index, int imageMask, boolean buildImages, boolean releaseAfter) {
      return readSheet(null, index, imageMask, buildImages, releaseAfter);
   }

   private static Sprite2 loadSheetInto(Sprite2 s, int index, int imageMask, boolean buildImages, boolean releaseAfter) {
      return readSheet(s, index, imageMask, buildImages, releaseAfter);
   }

   private static Sprite2 readSheet(Sprite2 s, int index, int imageMask, boolean buildImages, boolean releaseAfter) {
      if (s == null) {
         s = new Sprite2();
      }

      s.load(readPack(index), 0);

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
   private static void setMessages(int rightId, int leftId, boolean scroll) {
      leftMessageId = leftId;
      rightMessageId = rightId;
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
            if (leftMessageId != -1) {
               // An id of -2 draws a small triangle in the bottom-left corner instead of text.
               if (leftMessageId == -2) {
                  setColor(0xFFFFFF);
                  fillTriangle(0, screenHeight() - 10 + 1, 10, screenHeight() - 10 + 1, 5, screenHeight() - 1);
               } else {
                  if (menuSheet != null && (screenState != 6 || dialogVisible)) {
                     menuSheet.drawFrame(g, 4 + leftSoftKeyHover, 0, 0, screenHeight(), 0, 0, 0);
                  }

                  fonts[0].drawString(g, textFor(leftMessageId), 5, screenHeight() - 4, 36);
               }
            }

            if (rightMessageId != -1) {
               // A right-hand id of -2 ends drawing here.
               if (rightMessageId == -2) {
                  return;
               }

               if (menuSheet != null && (screenState != 6 || dialogVisible)) {
                  menuSheet.drawFrame(g, 6 + rightSoftKeyHover, 0, screenWidth(), screenHeight(), 0, 0, 0);
               }

               fonts[0].drawString(g, textFor(rightMessageId), screenWidth() - 5, screenHeight() - 4, 40);
            }
         }
      }
   }

   private static void setList(int selectionSlot, int[] items, int visibleCount) {
      listSource = items;
      menuItemCount = items.length;

      // menuItems must hold at least items.length entries. listSource keeps the caller's array,
      // while menuItems gets its own working copy.
      for (int index = 0; index < menuItemCount; index++) {
         menuItems[index] = items[index];
      }

      setScrollPosition(selectionSlot, visibleCount);
      if (listUpArrow == null) {
         listUpArrow = new Animation();
         listUpArrow.setSprite(menuSheet);
      }

      listUpArrow.setAnimation(30, -1);
      listUpArrow.setPosition(screenWidth() >> 1, (screenHeight() >> 1) - 70);
      if (listDownArrow == null) {
         listDownArrow = new Animation();
         listDownArrow.setSprite(menuSheet);
      }

      listDownArrow.setAnimation(27, -1);
      listDownArrow.setPosition(screenWidth() >> 1, (screenHeight() >> 1) + 70);
   }

   private static void setScrollPosition(int selectionSlot, int visibleCount) {
      firstVisible = 0;
      menuVisibleCount = visibleCount;
      // Restores the saved selection for this list slot, or 0 for a negative slot. A saved value
      // beyond the entry count falls back to 0.
      menuSelection = selectionSlot < 0 ? 0 : menuCursors[selectionSlot];
      if (menuSelection > menuItemCount) {
         menuSelection = 0;
      }

      // Scrolls so the selection is the last visible row. With 3 visible and a selection of 5,
      // firstVisible becomes 3.
      if (menuSelection > menuVisibleCount - 1) {
         firstVisible = menuSelection - (menuVisibleCount - 1);
      }
   }

   // Sets the high bit on the matching entries; with remove, the following entries shift down
   private static void markItem(int itemId, boolean remove) {
      boolean shifting = false;

      for (int i = 0; i < menuItemCount; i++) {
         if (menuItems[i] == itemId) {
            menuItems[i] |= Integer.MIN_VALUE;
            if (remove) {
               shifting = true;
            }
         }

         if (shifting) {
            // Removing shifts each later entry down by one and reads menuItems[i + 1], so
            // menuItems must be longer than menuItemCount. The matched entry is overwritten on its
            // own iteration, so it leaves the list.
            menuItems[i] = menuItems[i + 1];
         }
      }

      if (shifting) {
         menuItemCount--;
         if (menuSelection > menuItemCount) {
            menuSelection = 0;
         }

         if (menuSelection > menuVisibleCount - 1) {
            firstVisible = menuSelection - (menuVisibleCount - 1);
         }
      }
   }

   private static void handleListInput() {
      selectionEnabled = false;

      int index;
      for (index = 0; index < menuItemCount; index++) {
         if ((menuItems[index] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            selectionEnabled = true;
            break;
         }
      }

      // Without an enabled entry the search loops below would never stop, so input is ignored.
      if (!selectionEnabled) {
         return;
      } else {
         if (isKeyDown(1028, false)) {
            // Moves up past disabled entries and clamps at the top instead of wrapping. The window
            // scrolls when the selection leaves it.
            while (true) {
               menuSelection--;
               if (menuSelection < 0) {
                  menuSelection = 0;
               }

               if (menuSelection < firstVisible) {
                  firstVisible--;
               }

               if ((menuItems[menuSelection] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  needsRedraw = true;
                  if (screenState == 11) {
                     needsRedraw = false;
                     pendingRedraw = true;
                  }
                  break;
               }
            }
         }

         if (isKeyDown(2304, false)) {
            // Moves down past disabled entries and clamps at the last entry.
            while (true) {
               menuSelection++;
               if (menuSelection == menuItemCount) {
                  menuSelection--;
               }

               if (menuSelection > firstVisible + menuVisibleCount - 1) {
                  firstVisible++;
               }

               if ((menuItems[menuSelection] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                  needsRedraw = true;
                  if (screenState == 11) {
                     needsRedraw = false;
                     pendingRedraw = true;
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
      if (transitionEffect != 0 && fadeDirection == 0) {
         fadeDirection = -1;
      }

      // A positive fadeDirection fades in and a negative one fades out over 300 ms of deltaTime.
      // The method returns true only on the frame a fade ends.
      if (fadeDirection > 0) {
         fadeTime += deltaTime;
         needsRedraw = true;
         if (fadeTime > 300L) {
            fadeTime = 300L;
            fadeDirection = 0;
            return true;
         }
      } else if (fadeDirection < 0) {
         fadeTime -= deltaTime;
         needsRedraw = true;
         if (fadeTime <= 0L) {
            fadeTime = 0L;
            fadeDirection = 0;
            // Phase 4 goes to the state in fadeTarget and phase 1 goes to state 4. Phase 2 opens
            // the dialog and phase 3 closes it, and both then fade back in.
            if (applyAction) {
               if (transitionEffect == 4) {
                  requestTransition(fadeTarget);
               } else if (transitionEffect == 1) {
                  requestTransition(4);
               } else if (transitionEffect == 2) {
                  dialogVisible = true;
                  fadeDirection = 1;
               } else if (transitionEffect == 3) {
                  dialogVisible = false;
                  fadeDirection = 1;
               }
            }

            transitionEffect = 0;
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
      if (stateFrameCount % 3 == 1) {
         if (labelScrollX < 45 || labelScrollX > textWidth - 75) {
            labelScrollStep = -labelScrollStep;
         }

         labelScrollX += labelScrollStep;
      }

      fonts[0].drawString(g, s, x + labelScrollX, y, 5);
      // Restores the full-screen clip for later drawing.
      g.setClip(0, 0, screenWidth(), screenHeight());
   }

   private static void drawList(Graphics g, int y) {
      if (showListArrows) {
         menuSheet.drawFrame(g, 28, 0, screenWidth() >> 1, 55, 0, 0, 0);
         menuSheet.drawFrame(g, 25, 0, screenWidth() >> 1, 190, 0, 0, 0);
         if (downArrowHovered) {
            menuSheet.drawFrame(g, 26, 0, screenWidth() >> 1, 190, 0, 0, 0);
         }

         if (upArrowHovered) {
            menuSheet.drawFrame(g, 29, 0, screenWidth() >> 1, 55, 0, 0, 0);
         }
      }

      // Centres the rows on y with a 40 px spacing. For 3 rows, y drops by 40, so the rows sit at
      // y - 40, y and y + 40.
      y -= ((menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount) - 1) * 20;
      int textOffset = 0;
      showNewBadge = false;

      // With an empty list this runs zero times, so the modulo below never divides by zero.
      for (int row = 0; row < (menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount); row++) {
         int itemIndex;
         if ((itemIndex = (firstVisible + row) % menuItemCount) >= 0) {
            // Without a source array, each label is the text for rowLabelId plus a 1-based row
            // number.
            String label = listSource != null ? textFor(menuItems[itemIndex] & 0xfffffff) : new StringBuffer().append(textFor(rowLabelId)).append(" ").append(itemIndex + 1).toString();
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
            if ((menuItems[itemIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
               frame = baseFrame + 2;
               fonts[0].setPalette(2);
            } else if (row + firstVisible == menuSelection) {
               // Ids 70 and 73 always use palette 3 unless disabled.
               if ((menuItems[itemIndex] & 0xfffffff) != 70 && (menuItems[itemIndex] & 0xfffffff) != 73) {
                  fonts[0].setPalette(1);
               } else {
                  fonts[0].setPalette(3);
               }

               frame = baseFrame;
               if (stateFrameCount % 2 == 1 && transitionEffect != 0) {
                  blinkFrame = 1;
               }
            } else {
               if ((menuItems[itemIndex] & 0xfffffff) != 70 && (menuItems[itemIndex] & 0xfffffff) != 73) {
                  fonts[0].setPalette(0);
               } else {
                  fonts[0].setPalette(3);
               }

               frame = baseFrame + 1;
            }

            if ((menuItems[itemIndex] & 0x70000000) == 1879048192) {
               newBadgeY = y - 5;
               showNewBadge = true;
            }

            menuSheet.drawFrame(g, frame, blinkFrame, screenWidth() >> 1, y - 10, 0, 0, 0);
            fonts[0].measure(label.toUpperCase());
            int textWidth;
            // Labels wider than 141 px scroll inside a 141 x 18 clip when scrollWideLabels is set.
            if ((textWidth = Sprite2.measuredWidth()) > 141 && scrollWideLabels) {
               drawScrollingText(g, label.toUpperCase(), ((screenWidth() >> 1) - textOffset) - 70, y + 2 - (fonts[0].lineHeight >> 1), 141, 18);
            } else {
               fonts[0].drawString(g, label.toUpperCase(), (screenWidth() >> 1) - textOffset, y + 2, 3);
            }

            if (screenState == 10) {
               fonts[0].drawString(g, textFor(162), (screenWidth() >> 1) + 23, y + 2, 3);
               if (bestRanks[groupOffset(row)] != 0) {
                  if (row + firstVisible != menuSelection) {
                  }

                  fonts[0].setPalette(0);
                  // A rating of 1 to 4 picks rankNames[3] down to rankNames[0].
                  fonts[0].drawString(g, rankNames[4 - bestRanks[groupOffset(row)]], (screenWidth() >> 1) + 63, y + 2, 3);
               }
            } else if (screenState == 21) {
               // Five values are stored for each entry, and only the first is shown.
               fonts[0].drawString(
                  g, formatTimeOrBlank(bestTimes[groupOffset(row + firstVisible) * 5]), (screenWidth() >> 1) + 36, y + 2, 3
               );
            }
         }

         y += 40;
      }
   }

   private static void refreshGroup() {
      int unlockLimit = unlockedLevel;
      if (screenState == 21) {
         setList(9, chapterLevels[groupIndex], 3);
         unlockLimit = lastTimeAttackLevel;
      } else {
         setList(8, chapterLevels[groupIndex], 3);
      }

      // Entries whose overall index exceeds the unlocked limit are removed. The limit is
      // lastTimeAttackLevel for state 21 and unlockedLevel otherwise.
      for (int index = 0; index < chapterLevels[groupIndex].length; index++) {
         if (groupOffset(index) > unlockLimit) {
            markItem(chapterLevels[groupIndex][index], true);
         }
      }
   }

   private void handleGroupInput() {
      // Group indices run from 0 to lastChapter, capped at 2. A negative lastChapter also gives 2.
      int lastTab = lastChapter <= 2 && lastChapter >= 0 ? lastChapter : 2;
      if (isKeyDown(4112, false)) {
         groupIndex--;
         if (groupIndex < 0) {
            groupIndex = lastTab;
         }

         // The saved selection is cleared before refreshGroup so the new group opens at its first
         // entry.
         if (screenState == 21) {
            menuCursors[9] = 0;
         } else {
            menuCursors[8] = 0;
         }

         refreshGroup();
         needsRedraw = true;
      }

      if (isKeyDown(8256, false)) {
         groupIndex++;
         if (groupIndex > lastTab) {
            groupIndex = 0;
         }

         if (screenState == 21) {
            menuCursors[9] = 0;
         } else {
            menuCursors[8] = 0;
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
         total += chapterLevels[group].length;
      }

      return total + i;
   }

   private static void drawGroupScreen() {
      int lastTab = lastChapter <= 2 && lastChapter >= 0 ? lastChapter : 2;
      setDrawColor(11857407);
      fillRectClipped(0, 34, screenWidth(), 166);
      // Unselected tabs are drawn first at y 10. The selected tab is drawn last at y 8, so it
      // overlaps its neighbours and sits 2 px higher.
      for (int group = 0; group <= lastTab; group++) {
         if (group != groupIndex) {
            drawGroupButton(group * 85, 10, group);
         }
      }

      drawGroupButton(groupIndex * 85, 8, groupIndex);
      menuSheet.drawFrame(graphics, 2, 0, screenWidth() >> 1, (screenHeight() >> 1) - 10, 0, 0, 0);
      menuSheet.drawFrame(graphics, 3, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
      fonts[0].setPalette(0);
      fonts[0].drawString(graphics, textFor(169 + groupIndex), screenWidth() >> 1, (screenHeight() >> 1) - 63 - 10, 3);
      drawList(graphics, screenHeight() >> 1);
   }

   private static void drawGroupButton(int x, int y, int group) {
      graphics.setColor(menuColors[group]);
      graphics.fillRect(x + 2, y + 4, 60, 22);
      menuSheet.drawFrame(graphics, 14, 0, x, y, 0, 0, 0);
      String label = new StringBuffer().append(textFor(164)).append(group + 1).toString();
      fonts[0].setPalette(0);
      fonts[0].drawString(graphics, label, x + 5, y + 7, 0);
   }

   private static void fillColorRect(int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      fillRect(x, y, width, height);
   }

   private static void drawBlock(int color, int alphaPercent, int x, int y, int width, int height) {
      // The saved clip is applied before the fill so the block cannot draw outside it.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      // Turns a 0 to 100 percent alpha into the top byte. For example, 50 gives 255 * 50 / 100 =
      // 127.
      setDrawColor((255 * alphaPercent / 100 << 24) | (color & 16777215));
      fillRectClipped(x, y, width, height);
   }

   private static void setTextPrompt(String text) {
      dialogType = 0;
      dialogId = -1;
      dialogText = text;
      bannerText = fonts[0].wrapText(dialogText, 380);
      fonts[0].measure(bannerText);
      dialogTextHeight = Sprite2.measuredHeight();
      needsRedraw = true;
   }

   /**
    * dialogType 1 shows two buttons below the text, while 0 shows the text alone. dialogId
    * is -1 whenever the text did not come from an id.
    */
   private static void setIdPrompt(int id, int selection, boolean cancelable) {
      dialogType = 1;
      dialogCancelable = cancelable;
      dialogId = id;
      dialogText = textFor(id);
      dialogAnswer = selection;
      bannerText = fonts[0].wrapText(dialogText, 380);
      fonts[0].measure(bannerText);
      dialogTextHeight = Sprite2.measuredHeight();
      needsRedraw = true;
   }

   private static void setTextPromptWithChoice(String text, int selection, boolean cancelable) {
      dialogType = 1;
      dialogCancelable = cancelable;
      dialogId = -1;
      dialogText = text;
      dialogAnswer = selection;
      bannerText = fonts[0].wrapText(dialogText, 380);
      fonts[0].measure(bannerText);
      dialogTextHeight = Sprite2.measuredHeight();
      needsRedraw = true;
   }

   private static void handleDialogInput() {
      // Up or down toggles the choice between 0 and 1.
      if (dialogType == 1 && !dialogAnswered && (isKeyDown(2304, false) || isKeyDown(1028, false))) {
         dialogAnswer = (dialogAnswer + 1) % 2;
         needsRedraw = true;
      }

      if (isKeyDown(49184, false)) {
         transitionEffect = 3;
         dialogAnswered = true;
      }

      // The back key closes the dialog with choice 2 only when dialogCancelable is set.
      if (dialogType == 1 && dialogCancelable && isKeyDown(65536, false)) {
         dialogAnswered = true;
         transitionEffect = 3;
         dialogAnswer = 2;
      }

      // The default choice is 1 for a text prompt and 0 for an id prompt.
      if (choiceResetRequested) {
         if (dialogId == -1) {
            dialogAnswer = 1;
         } else {
            dialogAnswer = 0;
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
      if (dialogType == 0) {
         setDrawColor(11857407);
         fillRectClipped(0, 120 - (panelHeight >> 1), 400, panelHeight);
         setColor(11857407);
         drawRect(0, 120 - (panelHeight >> 1), 400, panelHeight);
         fonts[0].drawWrapped(g, bannerText, screenWidth() >> 1, 120, 3);
      } else {
         if (dialogType == 1) {
            panelHeight += 112;
            setDrawColor(11857407);
            fillRectClipped(0, 120 - (panelHeight >> 1), 400, panelHeight);
            setColor(11857407);
            drawRect(0, 120 - (panelHeight >> 1), 400, panelHeight);
            menuSheet.drawFrame(g, 2, 0, screenWidth() >> 1, DIALOG_FRAME_Y, 0, 0, 0);
            menuSheet.drawFrame(g, 3, 0, screenWidth() >> 1, DIALOG_DIVIDER_Y, 0, 0, 0);
            fonts[0].setPalette(0);
            int textY = (120 - (panelHeight >> 1)) + 20 + (dialogTextHeight >> 1);
            fonts[0].drawWrapped(g, bannerText, screenWidth() >> 1, textY + 10, 17);
            int buttonY = textY + ((dialogTextHeight >> 1) + 16 + 40 - 10);
            fonts[0].measure(textFor(45));
            int firstBlink = 0;
            int secondBlink = 0;
            // the chosen button blinks while the dialog closes
            if (transitionEffect == 3 && stateFrameCount % 2 == 1) {
               if (dialogAnswer == 1) {
                  firstBlink = 1;
               } else {
                  secondBlink = 1;
               }
            }

            // Choice 1 highlights the first button and choice 0 highlights the second.
            menuSheet.drawFrame(g, dialogAnswer == 1 ? 17 : 18, firstBlink, screenWidth() >> 1, buttonY, 0, 0, 0);
            fonts[0].setPalette(dialogAnswer == 1 ? 1 : 0);
            fonts[0].drawString(g, textFor(45), screenWidth() >> 1, buttonY, 3);
            buttonY += 40;
            menuSheet.drawFrame(g, dialogAnswer == 0 ? 17 : 18, secondBlink, screenWidth() >> 1, buttonY, 0, 0, 0);
            fonts[0].setPalette(dialogAnswer == 0 ? 1 : 0);
            fonts[0].drawString(g, textFor(46), screenWidth() >> 1, buttonY, 3);
         }
      }
   }

	public static boolean isActive;
	static int stateCounter;
	static int stateValue;
	static int stateParam;
	public static int selectedIndex;
	static int menuIndex;
	static int menuOffset;
	public static int launchMode;
	public static int bonusValue;
	static int panelState;
	public static int panelIndex;
	public static int levelProgress;
	public static int levelTarget;
	public static int messageTimer;
	public static int enemyItemPoints;
	static int collectedMask;
	static boolean moreGamesVisited;
	static boolean optionsLoaded;
	public static int badgeState;
	static int startupFrameCount;
	public int splashLoadStep = 0;
	static String[] hintLines;
	static int animTimer;
	static int animStep;
	public static int animPhase;
	static int frameTick;
	public static boolean pauseRequested;
	boolean useSystemFont;
	int[] systemFontColors;

	private static void drawDialogMessages(Graphics graphics) {
		/* keep the current message settings and restore them afterwards */
		int savedLeftId = leftMessageId;
		int savedRightId = rightMessageId;
		boolean savedIsText = bottomMessageIsText;
		if (dialogType == 1) {
			if (dialogCancelable) {
				setMessages(-1, -1, true);
			} else {
				setMessages(-1, -1, true);
			}
		} else {
			setMessages(-1, 40, true);
		}
		drawMessages(graphics);
		setMessages(savedRightId, savedLeftId, savedIsText);
	}

	private static String formatPattern(String format, String arg) {
		return formatPattern(format, new String[] { arg });
	}

	/**
	 * Replaces each "%sN" with arr[N], where N is one digit from 0 to 9, so "Level %s0 of %s1"
	 * with {"3", "8"} gives "Level 3 of 8". Every digit used must be a valid index into arr.
	 */
	private static String formatPattern(String s, String[] arr) {
		int lastPos = 0;
		int offset = 0;
		int pos = s.indexOf('%');
		if (pos < 0) {
			return s;  // there is no need to process string..
		} else {
			String result = "";
			while (true) {
				pos = s.indexOf('%', lastPos); // could be multiple patterns
				// no more so append the rest of the string and cut off scanning
				if (pos < 0 || pos == (s.length() - 1)) {
					result = result + s.substring(offset);
					lastPos = -1;
				} else {
					char c0 = s.charAt(pos + 1);
					if (c0 != 's') {
						new StringBuffer().append("Invalid string format pattern '").append(s).append("'");
					}

					// index of the argument to insert
					int arg = s.charAt(pos + 2) - '0';
					if (arg >= 0 && arg <= 9) {
						result = result + s.substring(offset, pos) + arr[arg];
						offset = lastPos = pos + 3;
					} else {
						// A '%' not followed by a digit stays in the output, because offset does
						// not move and only the scan position advances.
						lastPos = pos + 1;
					}
				}
				// are there still patterns left?
				if (lastPos == -1) {
					break;
				}
			}
			return result;
		}
	}

	private static String textFor(int id) {
		return GameEngine.getText(id);
	}

	private static void setDrawColor(int rgb) {
		// Masks off the top byte, so 0xFF123456 is drawn as 0x123456.
		GameEngine.graphics.setColor(rgb & 0xFFFFFF);
	}

	private static void fillRectClipped(int x, int y, int w, int h) {
		/* fill the part of the rect that lies inside the current clip */
		int oldClipX = GameEngine.getClipX();
		int oldClipY = GameEngine.getClipY();
		int oldClipW = GameEngine.getClipWidth();
		int oldClipH = GameEngine.getClipHeight();
		GameEngine.fillRect(x > oldClipX ? x : oldClipX, y > oldClipY ? y : oldClipY,
				(x + w < oldClipX + oldClipW ? x + w : oldClipX + oldClipW) - (x > oldClipX ? x : oldClipX),
				(y + h < oldClipY + oldClipH ? y + h : oldClipY + oldClipH) - (y > oldClipY ? y : oldClipY));
		GameEngine.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	private static void updateScore() {
		// time points
		if (levelTime >= slowTimeLimit) {
			timePoints = 5000;
		} else if (levelTime < fastTimeLimit) {
			timePoints = 10000;
		} else {
			// Takes 500 points per tenth of the span between fastTimeLimit and slowTimeLimit. The span
			// must be at least 10, or the divisor becomes 0. Example: base 60000, limit 160000,
			// elapsed 100000 gives 40000 / 10000 = 4, so 10000 - 2000 = 8000.
			timePoints = (int) (10000L - (levelTime - fastTimeLimit) / ((slowTimeLimit - fastTimeLimit) / 10L) * 500L);
		}
		// ring points
		if (Sprite.player.stats[13] > 120) {
			ringPoints = 5000;
		} else if (Sprite.player.stats[13] > 100 && Sprite.player.stats[13] <= 120) {
			ringPoints = 4500;
		} else if (Sprite.player.stats[13] > 90 && Sprite.player.stats[13] <= 100) {
			ringPoints = 4000;
		} else {
			// Subtracts 500 for each started band of 10 below 90. A value of 90 gives 3500 and 75
			// gives 3000. Values of about 10 and lower go negative and are clamped to 0 below.
			ringPoints = 4000 - ((90 - Sprite.player.stats[13]) / 10 + 1) * 500;
		}

		if (ringPoints < 0) {
			ringPoints = 0;
		}
		// enemy and item points
		enemyItemPoints = enemiesDefeated * 300 + itemsCollected * 200;
		if (enemyItemPoints > 10000) {
			enemyItemPoints = 10000;
		}
		// The total ranges from 0 to 25000, and levelRank maps it to a rank of 1 to 4.
		totalPoints = timePoints + enemyItemPoints + ringPoints;
		if (totalPoints >= 17000) {
			levelRank = 4;
		} else if (totalPoints >= 10000 && totalPoints < 17000) {
			levelRank = 3;
		} else if (totalPoints >= 5000 && totalPoints < 10000) {
			levelRank = 2;
		} else {
			levelRank = 1;
		}

		// currentLevel must be between 0 and 7 here, since only 8 ratings are stored. The rating
		// is saved only when it improves on the stored one.
		if (levelRank > bestRanks[currentLevel]) {
			bestRanks[currentLevel] = levelRank;
			saveRecords();
		}
	}

	private static void drawResultScreen() {
		GameEngine.graphics.setColor(0);
		GameEngine.fillRect(0, 0, GameEngine.screenWidth(), 60);
		GameEngine.fillRect(0, GameEngine.screenHeight() - 60, GameEngine.screenWidth(), 60);

		setDrawColor(11857407);
		fillRectClipped(0, 50, 400, 140);

		menuSheet.drawFrame(GameEngine.graphics, 2, 0, GameEngine.screenWidth() >> 1, GameListener.TOP_Y, 0, 0, 0);
		menuSheet.drawFrame(GameEngine.graphics, 3, 0, GameEngine.screenWidth() >> 1, GameListener.BOTTOM_Y - 20, 0, 0, 0);

		fonts[0].drawWrapped(GameEngine.graphics, textFor(158), GameEngine.screenWidth() >> 1, 42, 3);

		fonts[0].drawString(GameEngine.graphics, textFor(159), 40, 82, 4);
		fonts[0].drawString(GameEngine.graphics, textFor(160), 40, 102, 4);
		fonts[0].drawString(GameEngine.graphics, textFor(161), 40, 122, 4);
		fonts[0].drawString(GameEngine.graphics, textFor(162), 40, 142, 4);

		// Second col
		fonts[0].drawString(GameEngine.graphics, "" + timePoints, (GameEngine.screenWidth() >> 1) + 20, 82, 4);
		fonts[0].drawString(GameEngine.graphics, "" + enemyItemPoints, (GameEngine.screenWidth() >> 1) + 20, 102, 4);
		fonts[0].drawString(GameEngine.graphics, "" + ringPoints, (GameEngine.screenWidth() >> 1) + 20, 122, 4);
		fonts[0].drawString(GameEngine.graphics, "" + totalPoints, (GameEngine.screenWidth() >> 1) + 20, 142, 4);

		// Third col
		fonts[0].setPalette(0);
		// levelRank 4 maps to index 0, so rankNames is ordered from best rank to worst and needs
		// at least 4 entries.
		fonts[0].drawString(GameEngine.graphics, "" + rankNames[4 - levelRank], (GameEngine.screenWidth() >> 1) + 20 + 50, 142, 4);
	}

	/**
	 * Record layout: 10 header bytes, 8 best ranks and 40 best times as 4-byte little-endian ints, then
	 * timeAttackLevel at index 202, for 203 bytes in all. It must match loadRecords byte for byte.
	 */
	private static void saveRecords() {
		try {
			byte[] arr = new byte[203];
			RecordStore recs = RecordStore.openRecordStore("sn", true);
			int offset = 0;

			arr[offset++] = (byte) (moreGamesVisited ? 1 : 0);
			arr[offset++] = (byte) (optionsLoaded ? 1 : 0);
			arr[offset++] = (byte) (soundEnabled ? 1 : 0);
			arr[offset++] = (byte) cursorY;
			arr[offset++] = (byte) cursorX;
			arr[offset++] = 0; // unused byte
			arr[offset++] = (byte) (musicMuted ? 1 : 0);
			arr[offset++] = (byte) currentLevel;
			arr[offset++] = (byte) unlockedLevel;
			arr[offset++] = (byte) collectedMask;

			for (int i = 0; i < 8; ++i) {
				/* store ratings as 4 byte integers */
				arr[offset++] = (byte) ((bestRanks[i]) & 0xff);
				arr[offset++] = (byte) (((bestRanks[i]) & 0xff00) >> 8);
				arr[offset++] = (byte) (((bestRanks[i]) & 0xff0000) >> 16);
				arr[offset++] = (byte) (((bestRanks[i]) & 0xff000000) >> 24);
			}
			for (int i = 0; i < 40; ++i) {
				/* store values as 4 byte integers */
				arr[offset++] = (byte) ((bestTimes[i]) & 0xff);
				arr[offset++] = (byte) (((bestTimes[i]) & 0xff00) >> 8);
				arr[offset++] = (byte) (((bestTimes[i]) & 0xff0000) >> 16);
				arr[offset++] = (byte) (((bestTimes[i]) & 0xff000000) >> 24);
			}
			arr[offset] = (byte) timeAttackLevel;
			// This overwrites record 1, which must already exist. loadRecords creates it on first
			// run, and any failure here is silently dropped.
			recs.setRecord(1, arr, 0, 203);
			recs.closeRecordStore();
		} catch (Exception e) { }
	}

	private static void loadRecords() {
		try {
			byte[] arr = new byte[203];
			RecordStore recs;
			if ((recs = RecordStore.openRecordStore("sn", true)) != null && recs.getNumRecords() > 0) {
				recs.getRecord(1, arr, 0);
				int ndx = 0;
				moreGamesVisited = (arr[ndx++] & 255) != 0;
				optionsLoaded = (arr[ndx++] & 255) != 0;
				soundEnabled = (arr[ndx++] & 255) != 0;
				cursorY = arr[ndx++];
				cursorX = arr[ndx++];
				ndx++; // unused byte
				musicMuted = (arr[ndx++] & 255) != 0;
				// currentLevel is read as a signed byte, so -1 for "no level" survives the round
				// trip. The fields read with & 255 come back in the range 0..255.
				currentLevel = arr[ndx++];
				unlockedLevel = arr[ndx++] & 255;
				collectedMask = arr[ndx++] & 255;

				for (int i = 0; i < 8; ++i) {
					/* read little-endian 4 byte integers */
					bestRanks[i] = (arr[ndx++] & 255) + ((arr[ndx++] & 255) << 8) +
					((arr[ndx++] & 255) << 16) + ((arr[ndx++] & 255) << 24);
				}
				for (int i = 0; i < 40; ++i) {
					/* read little-endian 4 byte integers */
					bestTimes[i] = (arr[ndx++] & 255) + ((arr[ndx++] & 255) << 8) +
					((arr[ndx++] & 255) << 16) + ((arr[ndx++] & 255) << 24);
				}
				timeAttackLevel = arr[ndx];

			} else {
				/* need to add an empty record to the record store */
				recs.addRecord(arr, 0, 203);
			}
			recs.closeRecordStore();
		} catch (Exception e) { }
	}

	private static void resetProgress() {
		/* Reset all progress */
		currentLevel = -1;
		unlockedLevel = 0;
		timeAttackLevel = -1;
		lastTimeAttackLevel = 0;
		groupIndex = 0;
		musicMuted = false;
		for (int i = 0; i < bestRanks.length; ++i) {
			bestRanks[i] = 0;
		}
		for (int i = 0; i < bestTimes.length; ++i) {
			bestTimes[i] = 0;
		}
		collectedMask = 0;
	}

	private static boolean hasCurrentLevel() {
		// A currentLevel of -1 means no level has been chosen.
		if (currentLevel >= 0) {
			return true;
		}
		return false;
	}

	private void drawLabel(int index, int color, String text, int x, int y, int anchor) {
		// When useSystemFont is set, the system font colored from systemFontColors is used.
		// Otherwise the bitmap font with palette color is used.
		if (useSystemFont) {
			GameEngine.setColor(systemFontColors[color]);
			GameEngine.drawString(text, x, y, anchor);
		} else {
			fonts[index].setPalette(color);
			fonts[index].drawString(GameEngine.graphics, text, x, y, anchor);
		}
	}

	private static void drawPlayFrame() throws Exception {
		/* skip the first frames before drawing */
		if (startupFrameCount == 0) {
			startupFrameCount = 1;
		}
		if (startupFrameCount++ < 3 && startupFrameCount > 1) {
			return;
		}
		startupFrameCount = -1;

		GameEngine.setClip(clipX, clipY, clipWidth, clipHeight);
		drawSprites();
		GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
		if (!cinematicMode) {
			drawHud();
		}
		updateShake();
		drawShade();
		drawLetterbox();
		// In cinematic mode, nothing past this point is drawn unless screenState is 13, and the
		// HudPanel is never painted.
		if (cinematicMode) {
			updateMessageBox();
			redrawHudFrame = true;
			forceRedraw = true;
			if (screenState != 13) {
				return;
			}
			hudSheet.drawFrame(GameEngine.graphics, 12, 0, GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1, 0, 0, 0);
		}

		if (screenState == 13 && touchButtonsPending) {
			if ((KeyState.pressed & 5) != 0) {
				badgeState = 3;
			} else {
				badgeState = 1;
			}
			HudPanel.setPosition(GameEngine.screenWidth() / 6 + 15, GameEngine.screenHeight() * 3 / 4 - 15, 1);
			HudPanel.addButton(GameEngine.screenWidth() - 65, GameEngine.screenHeight() * 3 / 4 - 35, true,
					badgeState, 53);
			HudPanel.addButton(GameEngine.screenWidth() - 25, GameEngine.screenHeight() * 3 / 4 + 15, true,
					2, 50);
			HudPanel.addButton(GameEngine.screenWidth() / 21 + 10, GameEngine.screenHeight() / 12 + 3, true,
					4, -7);
			HudPanel.setVisible(true);
			// Clearing the flag makes the overlay buttons get added only once.
			touchButtonsPending = false;
		}

		if (!cinematicMode) {
			GameEngine.graphics.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
			HudPanel.paint(GameEngine.graphics);
		}
	}

	private void updateTick() throws Exception {
		if (trackActive) {
			stepTrack();
		}
		updateCamera(false);
		updateSprites();
		Assets.finishDying();
		cullOffscreen();
		updateShade();
	}

	private static void handleAdvertKeys() {
		/* map the pressed key group to a code for the overlay */
		int keyCode = 0;
		// The first matching key mask wins, so the order of these checks sets the priority. If
		// nothing matches, 0 is passed.
		if (isKeyDown(1028, false)) {
			keyCode = 21;
		} else if (isKeyDown(2304, false)) {
			keyCode = 32;
		} else if (isKeyDown(4112, false)) {
			keyCode = 23;
		} else if (isKeyDown(8256, false)) {
			keyCode = 24;
		} else if (isKeyDown(65536, false)) {
			keyCode = 26;
		} else if (isKeyDown(16416, false)) {
			keyCode = 25;
		}
		try {
			if (Advertisement.handleKey(keyCode)) {
				requestTransition(6);
			}
		} catch (Exception ex) { }
	}

	private static void drawAdvertScreen() {
		try {
			Advertisement.paint(GameEngine.graphics);
			if (Advertisement.getState() == 0) {
				// State 0 blacks out everything except the band from 153 to 170 and draws the
				// label there.
				GameEngine.setColor(0);
				GameEngine.fillRect(0, 0, GameEngine.screenWidth(), 153);
				GameEngine.fillRect(0, 170, GameEngine.screenWidth(), GameEngine.screenHeight() - 170);
				fonts[0].setPalette(0);
				fonts[0].drawString(GameEngine.graphics, textFor(61), GameEngine.screenWidth() >> 1, 149, 33);
				return;
			}
			if (Advertisement.getState() == 2) {
				GameEngine.setColor(255);
				GameEngine.fillRect(0, 129, GameEngine.screenWidth(), 36);
				fonts[0].setPalette(1);
				fonts[0].drawString(GameEngine.graphics, textFor(61), GameEngine.screenWidth() >> 1, 159, 33);
			}
		} catch (Exception ex) { }
	}

	private void initialize(int stage) throws Exception {
		if (stage == 0) {
			Sprite2.configure(2);
			Sprite2.setOption(0, 20);
			Sprite2.setOption(1, 100);
			GameEngine.loadData("/1", 0, 1);
			GameEngine.openPack("/1");
			GameEngine.closePack();
			GameEngine.setEncoding("UTF-8");
			sprites = new Sprite2[64];
			fonts = new Sprite2[1];
			setSoundEnabled(false);
			languageIndex = 0;
			pauseRequested = false;
			Advertisement.init(GloftSOUN.instance, this, GameEngine.screenWidth(), GameEngine.screenHeight());
			// newBadgeImage stays null when moreGamesVisited is set or no advertisement is available.
			if (!moreGamesVisited && Advertisement.isAvailable()) {
				newBadgeImage = Image.createImage("/new.png");
			}
			GameEngine.setOffset(5, 5);
		}
		if (stage == 1) {
			requestTransition(2);
		}
	}

	private void handleSplash(int stage) throws Exception {
		try {
			if (stage == 0) {
				splashLoadStep = 0;
				try {
					GameEngine.loadLanguage("/" + GameEngine.languageName(languageIndex), 0);
					hintLines = splitLines(textFor(207));

					GameEngine.openPack("/2");
					fonts[0] = loadSheet(0, 7, false, false);
					fonts[0].setStyle(0);
					short[] charMap = (short[]) GameEngine.readData(1);
					fonts[0].setCharMap(charMap);
					GameEngine.closePack();
				} catch (Exception e) { }
			}
			if (stage == 1) {
				// Loading runs one step per call, so the load is spread over several frames. Step
				// 1 opens package "/5" and step 2 closes it, so these two must stay in order.
				switch (splashLoadStep) {
					case 0:
						GameEngine.openPack("/5");
						splashSheet = loadSheet(0, 1, true, true);
						GameEngine.closePack();
						needsRedraw = true;
						GameEngine.loadData("/1", 0, 1);
						loadRecords();
						// This overrides whatever soundEnabled value loadRecords just read.
						soundEnabled = false;
						break;
					case 1:
						GameEngine.openPack("/5");
						if (menuSheet == null) {
							menuSheet = loadSheet(2, 3, true, true);
						}
						break;
					case 2:
						if (hudSheet == null) {
							iconSheet = loadSheet(1, 1, true, true);
						}
						GameEngine.closePack();
						break;
					case 3:
						loadSounds();
						break;
					default:
						break;
				}
				splashLoadStep++;
				// Leaves loading only after 24000 has elapsed and all 4 steps have run.
				if (elapsedTime > 24000 && !advanceIfReady() && splashLoadStep >= 4) {
					fadeTarget = 3;
					launchMode = 0;
					requestTransition(4);
				}
			}
			if (stage == 2) {
				// Splash sequence by elapsed time: module 0 until 6000, module 1 until 12000, then
				// the hint text until 18000.
				if (elapsedTime < 6000) {
					GameEngine.setColor(-1);
					GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
					splashSheet.drawModule(GameEngine.graphics, 0, (GameEngine.screenWidth() - splashSheet.getModuleWidth(0)) >> 1,
							(GameEngine.screenHeight() - splashSheet.getModuleHeight(0)) >> 1, 0);
				} else if (elapsedTime < 12000) {
					GameEngine.setColor(-1);
					GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
					splashSheet.drawModule(GameEngine.graphics, 1, (GameEngine.screenWidth() - splashSheet.getModuleWidth(1)) >> 1,
							(GameEngine.screenHeight() - splashSheet.getModuleHeight(1)) >> 1, 0);
				} else if (elapsedTime < 18000 && fonts[0] != null) {
					GameEngine.setColor(0);
					GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
					int h = fonts[0].lineHeight;
					for (int i = 0; i < hintLines.length; i++) {
						fonts[0].setPalette(1);
						fonts[0].drawString(GameEngine.graphics, hintLines[i], GameEngine.screenWidth() >> 1, 25 + i * (h + 8), 17);
					}
				}
				needsRedraw = false;
			}
			if (stage == 3) {
				// Drops the splash assets so System.gc can reclaim them before the game starts.
				splashSheet = null;
				hintLines = null;
				fonts[0] = null;
				System.gc();
				Thread.sleep(100L);
			}
		} catch (Exception e) { }
	}

	private void handleLoading(int stage) throws Exception {
		if (stage == 0) {
			needsFullRedraw = true;
			setMessages(-1, -1, false);
			startMode(launchMode);
			stopChannel(0);
			if (loadPhase == 1) {
				releaseBackground();
				HudPanel.attach(GloftSOUN.display);
			}
		}

		if (stage == 3) {
			launchMode = 5;
		}

		if (stage == 1) {
			runLoadStep();
			if (loadFinished) {
				advanceIfReady();
			}
		}

		if (stage == 2 && drawEnabled) {
			GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
			if (paintLoaderBackground && needsFullRedraw || GameEngine.fullRedraw) {
				paintBackground();
			}

			if (drawEnabled) {
				int width;
				// Bar fill in pixels out of 174. loadStepCount must not be 0. Example: 3 of 6 steps
				// done gives 87.
				if ((width = 174 * sub_state / loadStepCount) > 174) {
					width = 174;
				}
				if (menuSheet == null) {
					// plain progress bar while the graphics are not loaded
					GameEngine.setColor(16777215);
					GameEngine.drawRect(113, 205, 174, 22);
					GameEngine.setColor(9437184);
					GameEngine.fillRect(114, 206, width - 2, 20);
					return;
				}

				if (launchMode == 1 && (needsFullRedraw || GameEngine.fullRedraw) && loadPhase != 0) {
					setDrawColor(11857407);
					fillRectClipped(0, 67, GameEngine.screenWidth(), 150);
					menuSheet.drawFrame(GameEngine.graphics, 2, 0, GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1, 0, 0, 0);
					menuSheet.drawFrame(GameEngine.graphics, 3, 0, GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) + 40, 0, 0, 0);
					iconSheet.drawFrame(GameEngine.graphics, 0, 0, 7, 52, 0, 0, 0);
					fonts[0].setPalette(0);
					fonts[0].drawString(GameEngine.graphics, textFor(200), GameEngine.screenWidth() >> 1, 57, 3);
				}

				if (loadPhase != 0) {
					if (launchMode == 1) {
						GameEngine.graphics.setColor(11857407);
					} else {
						GameEngine.graphics.setColor(0);
					}
					GameEngine.fillRect(148, 256, 23, 13);
					fonts[0].setPalette(1);
					fonts[0].drawString(GameEngine.graphics, textFor(61), (GameEngine.screenWidth() >> 1) - 10 - 40, 183, 3);

					if (launchMode == 1) {
						GameEngine.graphics.setColor(11857407);
					} else {
						GameEngine.graphics.setColor(0);
					}
					GameEngine.fillRect((GameEngine.screenWidth() >> 1) + 30, 175, 20, 20);
					// 100 / loadStepCount is divided first, so each step adds a truncated share. With
					// loadStepCount 4, each step adds 25.
					fonts[0].drawString(GameEngine.graphics, "" + (sub_state * (100 / loadStepCount)), (GameEngine.screenWidth() >> 1) + 40,
							183, 3);
				}
				if (loadPhase == 1 && (needsFullRedraw || GameEngine.fullRedraw) && loadPhase != 0) {
					updateHintText();
				}

				if (needsFullRedraw || GameEngine.fullRedraw) {
					menuSheet.drawFrame(GameEngine.graphics, 15, 0, GameEngine.screenWidth() >> 1, 205, 0, 0, 0);
					// The frame is drawn only on a full redraw. Later frames repaint just the bar.
					needsFullRedraw = false;
				}

				// limit the bar drawing to the filled part
				GameEngine.setClip(113, 194, width, 22);
				menuSheet.drawFrame(GameEngine.graphics, 16, 0, GameEngine.screenWidth() >> 1, 205, 0, 0, 0);
				GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
			}
		}
	}

	private void updateHintText() {
		// The hint is picked and wrapped only once, while hintChosen is 0. Later calls redraw the
		// same bannerText.
		switch (hintChosen) {
			case 0: {
				// pick a random hint, from the second set for hidden levels
				int hintIndex;
				int hintSet;
				if (!isHiddenLevel(currentLevel)) {
					hintIndex = GameEngine.abs(GameEngine.random()) % 4;
					hintSet = 0;
				} else {
					hintIndex = GameEngine.abs(GameEngine.random()) % 4;
					// Hidden levels take their hint from entries 4 to 7 of hintTextIds, and
					// the others from entries 0 to 3.
					hintSet = 4;
				}
				bannerText = textFor(hintTextIds[hintSet + hintIndex]);
				// fit into border
				bannerText = fonts[0].wrapText(bannerText, GameEngine.screenWidth() - 80);
				fonts[0].measure(bannerText);
				hintChosen = 1;
				break;
			}
			default:
				break;
		}
		fonts[0].setPalette(0);
		fonts[0].drawWrapped(GameEngine.graphics, bannerText, GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1, 3);
	}

/**
 * Front-end screens: intro, title, options, pause list, credits, help pages and exit. Nearly all
 * state is static and shared, so values one screen sets (returnState, fadeTarget, soundEnabled,
 * musicRestartPending) are read by the next.
 */
    public static boolean active;
    static int tickCount;
    public static int offsetX;
    public static int offsetY;
    static int timer;
    public static int levelScore;
    static Player player = null;
    public static int hudX;
    public static int creditsY;
    public static int hudY;
    /**
     * State that a sub-screen goes back to. handleOptions fades to it and handleHelp
     * requests it directly.
     */
    public static int returnState;
    public static int itemCount;
    public static int itemSpacing;
    public static int optionRow;
    static int helpPage;
    static int helpTextOffset;
    public static int cursorPhase;
    public static int creditsTextHeight;
    static int[] checkpointData;

    // Screen handlers take a phase: 0 enter, 1 update, 2 paint, 3 leave.
    private void handleIntro(int phase) throws Exception {
        if (phase == 0) {
            setMessages(-1, -1, false);
            setIdPrompt(51, 0, false);
            dialogVisible = true;
            fadeDirection = 1;
            fadeTime = 0L;
        }

        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;

                // Prompts opened with setIdPrompt report back through dialogAnswered: dialogId is
                // the prompt's id and dialogAnswer is the answer. Every check in this class treats 1
                // as accepting.
                if (dialogId == 51) {
                    if (dialogAnswer == 1) {
                        setSoundEnabled(true);
                        cursorX = 2;
                        cursorY = 2;
                        playSound(0, 0, true);
                        saveRecords();
                    } else {
                        setSoundEnabled(false);
                        saveRecords();
                        cursorX = 2;
                        cursorY = 2;
                    }
                }

            } else if (soundsInvalidated) {
                playSound(0, 0, true);
            }

            // Key mask 16416 leaves the intro for state 6 whether or not a prompt was just
            // answered.
            if (isKeyDown(16416, false)) {
                requestTransition(6);
            }
        }

        if (phase == 2) {
            if (backgroundSheet != null && !dialogVisible) {
                backgroundSheet.drawFrame(GameEngine.graphics, 0, 0, 200, 120, 0, 0, 0);
                overlaySheet.drawFrame(GameEngine.graphics, 0, 0, 200, 120, 0, 0, 0);

            } else if (backgroundSheet != null) {
                backgroundSheet.drawFrame(GameEngine.graphics, 1, 0, 200, 120, 0, 0, 0);
            }

            // Blinking prompt
            if (!dialogVisible && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawLabel(0, 0, getText(63), GameEngine.screenWidth() >> 1, GameEngine.screenHeight() - 18, 3);
            }
        }
    }

    private void handleTitle(int phase) throws Exception {
        fonts[0].lineSpacing = 1;

        if (phase == 0) {
            // musicRestartPending set to 1 means the music on channel 0 must be restarted on the next
            // entry here. It is cleared once that is done.
            if (musicRestartPending == 1) {
                stopChannel(0);
                playSound(0, 0, true);
                musicRestartPending = 0;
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

            if (!hasCurrentLevel()) {
                markItem(93, true);
            }

            // Entry 155 is removed while bit 0 of collectedMask is clear.
            if ((collectedMask & 1) == 0) {
                markItem(155, true);
            }

            setMessages(-1, 39, false);

            menuLocked = false;
            fadeDirection = 1;
            fadeTime = 0L;
            needsRedraw = true;
            loadBackground();
            showListArrows = true;
        }

        if (phase == 3) {
            // Remember the highlighted row of list 0 in inventory slot 0. The pause list (list 5)
            // is kept in slot 5 the same way.
            menuCursors[0] = menuSelection;
            showListArrows = false;
            dialogOpen = false;
        }

        if (phase == 1) {
            if (soundsInvalidated) {
                playSound(0, 0, true);
            }

            // Unlock 5 opens every level. 127 sets the low seven bits of collectedMask, which
            // also stops entry 155 from being removed on the next visit.
            if (isUnlocked(5)) {
                currentLevel = 7;
                unlockedLevel = 7;
                collectedMask = 127;
            }

            if (dialogAnswered) {
                dialogAnswered = false;
                fadeTime = 0L;
                fadeDirection = 1;

                if ((dialogId == 64) && (dialogAnswer == 1)) {
                    GameEngine.quit();
                    return;
                }

                // Accepting prompt 89 wipes progress, saves at once, and goes straight to state 24
                // without a fade.
                if ((dialogId == 89) && (dialogAnswer == 1)) {
                    resetProgress();
                    currentLevel = 0;
                    saveRecords();
                    requestTransition(24);

                    return;
                }

            } else {
                handleListInput();

                if (isKeyDown(49184, false)) {
                    // Only the low 28 bits of a list entry are its text id, so the top four bits
                    // never affect which action is chosen.
                    if ((menuItems[menuSelection] & 0xFFFFFFF) == 69) {
                        if (hasCurrentLevel()) {
                            transitionEffect = 2;
                            setIdPrompt(89, 0, true);

                        } else {
                            // transitionEffect 4 pairs with fadeTarget, the state to move to.
                            // transitionEffect 2 is used while a yes/no prompt is open.
                            transitionEffect = 4;
                            fadeTarget = 24;
                            currentLevel = 0;
                            unlockedLevel = 0;
                        }

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 74) {
                        transitionEffect = 4;
                        fadeTarget = 7;
                        returnState = 6;
                        menuCursors[2] = 0;

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 75) {
                        transitionEffect = 4;
                        fadeTarget = 15;
                        returnState = 6;

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 77) {
                        transitionEffect = 4;
                        fadeTarget = 14;

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 93) {
                        transitionEffect = 4;
                        fadeTarget = 10;

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 79) {
                        transitionEffect = 2;
                        setIdPrompt(64, 0, true);

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 70) {
                        transitionEffect = 4;
                        fadeTarget = 20;

                        // Sound is stopped before handing over only when soundEnabled is on.
                        if (soundEnabled) {
                            stopAllChannels();
                        }
                        AdManager.open(getText(61), 0);

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 73) {
                        dialogOpen = true;
                        transitionEffect = 4;
                        fadeTarget = 20;

                        if (soundEnabled) {
                            stopAllChannels();
                        }

                        // Reset the pointer and the keys to "nothing yet" (-1, false, 0) before
                        // handing over to AdManager.start, so later input starts fresh.
                        mPointerPressed = false;
                        mPointerLocked = false;
                        mPointerReleased = false;
                        mPointerDragX = -1;
                        mPointerDragY = -1;
                        mPointerX = -1;
                        mPointerY = -1;
                        mPointerPressY = -1;

                        pressedSoftKey = 0;

                        resetKeys();
                        AdManager.start();

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 155) {
                        transitionEffect = 4;
                        fadeTarget = 21;
                    }
                }
            }
            updateFade(true);
        }

        if (phase == 2) {

            if (dialogAnswered
                    && (dialogId == 64)
                    && (dialogAnswer == 1)) {
                GameEngine.quit();
                return;
            }
            if (needsRedraw || GameEngine.fullRedraw) {
                paintBackground();

                if (!dialogVisible) {
                    menuSheet.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1,
                            0, 0, 0, 0);

                    fonts[0].setPalette(0);
                    fonts[0].drawString(GameEngine.graphics, getText(68),
                            GameEngine.screenWidth() >> 1, 13, 3);

                    drawList(GameEngine.graphics, 124);

                    menuSheet.drawFrame(GameEngine.graphics,
                            1, 0, GameEngine.screenWidth() >> 1, GameEngine.screenHeight(),
                            0, 0, 0);

                    GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                }
                needsRedraw = false;
            }
            // New badge beside the advert row
            if (showNewBadge && newBadgeImage != null) {
                int frameWidth = menuSheet.getFrameWidth(menuSheet.getFrameIndex(9, 0));
                int frameHeight = menuSheet.getFrameHeight(menuSheet.getFrameIndex(9, 0));
                // Clip to the badge image's rectangle, just right of the centred frame 9, so that
                // only that area is repainted each frame. For example, frameHeight 20 puts the top
                // at newBadgeY - 7.
                GameEngine.setClip((GameEngine.screenWidth() >> 1) + (frameWidth >> 1) + 5,
                        (newBadgeY - 10 + (frameHeight - 17)),
                        newBadgeImage.getWidth(), newBadgeImage.getHeight());

                paintBackground();

                if (newBadgeImage != null && AdManager.isEnabled() && !moreGamesVisited) {
                    AdManager.drawImage(GameEngine.graphics, newBadgeImage,
                            (GameEngine.screenWidth() >> 1) + (frameWidth >> 1) + 5,
                            (newBadgeY - 10 + (frameHeight - 17)), 20);
                }
                GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
            }
        }
    }

    private void handleOptions(int phase) throws Exception {

        if (phase == 0) {
            optionRow = 0;
            setMessages(41, -1, false);

            needsRedraw = true;
        }

        if (phase == 3) {
            saveRecords();
        }

        if (phase == 1) {

            int lastIndex = 1;

            // The second row only exists when this screen was not opened from the pause list
            // (returnState 11) and hasCurrentLevel() holds. Otherwise the cursor wraps within row 0
            // alone.
            if (returnState == 11 || !hasCurrentLevel()) {
                lastIndex = 0;
            }

            if (dialogAnswered) {
                dialogAnswered = false;
                fadeTime = 0L;
                fadeDirection = 1;

                if ((dialogId == 89)
                        && (dialogAnswer == 1)) {

                    resetProgress();
                    saveRecords();

                    if (AdManager.isEnabled()) {
                        menuCursors[0] = 2;
                    } else {
                        menuCursors[0] = 1;
                    }

                    setTextPrompt(getText(90));
                    dialogVisible = true;
                }

            } else {

                if (isKeyDown(1028, false)) {
                    // The cursor wraps: it goes from 0 to lastIndex going up, and from lastIndex
                    // to 0 going down.
                    optionRow--;

                    if (optionRow < 0) {
                        optionRow = lastIndex;
                    }

                    needsRedraw = true;
                }

                if (isKeyDown(2304, false)) {
                    optionRow++;

                    if (optionRow > lastIndex) {
                        optionRow = 0;
                    }

                    needsRedraw = true;
                }

                if (isKeyDown(65536, false)) {
                    transitionEffect = 4;
                    fadeTarget = returnState;

                    if (fadeTarget == 6 && !isChannelPlaying(0)) {
                        playSound(0, 0, true);
                    }
                }

                switch (optionRow) {
                    case 0:
                        if (isKeyDown(8256, false)
                                || isKeyDown(4112, false)
                                || isKeyDown(49184, false)) {
                            soundEnabled = !soundEnabled;
                            needsRedraw = true;

                            // Turning soundEnabled on stops both channels and plays sample 11 once on
                            // channel 1. Turning it off stops everything and clears the restart
                            // flag.
                            if (soundEnabled) {
                                stopChannel(0);
                                stopChannel(1);
                                playSound(1, 11, false);

                                musicRestartPending = 1;

                            } else {
                                stopAllChannels();
                                musicRestartPending = 0;
                            }
                        }
                        break;

                    case 1:
                        if (isKeyDown(49184, false)) {
                            transitionEffect = 2;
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
                paintBackground();

                if (!dialogVisible) {
                    drawOptions();
                    GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                }
                needsRedraw = false;
            }
        }
    }

    private static void drawOptions() {
        menuSheet.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1,
            0, 0, 0, 0);

        fonts[0].setPalette(0);
        fonts[0].drawString(GameEngine.graphics, getText(74),
            GameEngine.screenWidth() >> 1, 13, 3);

        for (int j = 0; j <= 1; j++) {

            String label = null;
            int frame;

            // Frame 8 column 0 marks the selected row and column 1 the others. The selected row's
            // label also uses palette 1.
            if (j == optionRow) {
                frame = 0;
            } else {
                frame = 1;
            }

            if (j == 0) {
                if (!soundEnabled) {
                    // Row 0 label is text 52 followed by text 60 or 59 in angle brackets,
                    // depending on soundEnabled.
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

                menuSheet.drawFrame(GameEngine.graphics, 8, frame,
                    (GameEngine.screenWidth() >> 1), GameListener.MENU_ROW_Y[j] - 12, 0, 0, 0);

            } else if (j == 1) {

                label = getText(87);

                // Same condition as lastIndex in handleOptions. Row 1 is neither drawn nor
                // selectable, and the cursor is pulled back to row 0 when there is no selection.
                if (returnState == 11 || !hasCurrentLevel()) {
                    if (!hasCurrentLevel()) {
                        optionRow = 0;
                    }
                    return;
                }

                menuSheet.drawFrame(GameEngine.graphics, 8, frame,
                    (GameEngine.screenWidth() >> 1), GameListener.MENU_ROW_Y[j] - 12, 0, 0, 0);
            }

            fonts[0].setPalette(0);
            if (j == optionRow) {
                fonts[0].setPalette(1);
            }
            fonts[0].drawString(GameEngine.graphics, label,
                (GameEngine.screenWidth() >> 1), GameListener.MENU_ROW_Y[j], 3);
        }
    }

    private void handlePauseMenu(int phase) throws Exception {

        if (phase == 0) {
            setList(5, PAUSE_MENU, 3);

            if (soundEnabled) {
                // List entry 2 shows id 230 while soundEnabled is set and 229 otherwise. Choosing
                // either one toggles soundEnabled and swaps the id.
                menuItems[2] = 230;
            }
            setMessages(-1, -1, false);

            stopAllChannels();

            fadeDirection = 1;
            fadeTime = 0L;
            needsRedraw = true;

            showListArrows = true;
        }

        if (phase == 3) {
            // Leaving for state 13 or 4 resets the list cursor and pauseRequested, so the next
            // visit starts at the top. Other exits keep them.
            if (transitionTarget == 13 || transitionTarget == 4) {
                menuSelection = 0;
                pauseRequested = false;
                showListArrows = false;
            }

            HudPanel.release(0, 0);
            menuCursors[5] = menuSelection;
        }

        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                fadeTime = 0L;
                fadeDirection = 1;

                // Accepting prompt 96 goes to state 4 with launchMode 2 and flags the channel 0
                // music for restart on return to state 6.
                if ((dialogId == 96) && (dialogAnswer == 1)) {
                    launchMode = 2;
                    fadeTarget = 6;
                    musicRestartPending = 1;
                    requestTransition(4);

                    return;
                }

                // Prompt 95 or 97: drop the checkpoint and the music flag before begin(0), so state
                // 13 loads them again.
                if (((dialogId == 95) || (dialogId == 97)) && (dialogAnswer == 1)) {
                    checkpointData = null;
                    musicStarted = false;
                    levelTime = 0L;
                    begin(0);
                    requestTransition(13);

                    return;
                }

                if ((dialogId == 64) && (dialogAnswer == 1)) {
                    GameEngine.quit();

                    return;
                }

            } else {
                handleListInput();

                if (isKeyDown(49184, false)) {
                    if ((menuItems[menuSelection] & 0xFFFFFFF) == 94) {
                        resetKeys();

                        redrawHudFrame = true;
                        forceRedraw = true;
                        requestTransition(13);

                        musicRestartPending = 1;
                        musicRestartPending = 0;

                        return;
                    }
                    if ((menuItems[menuSelection] & 0xFFFFFFF) == 95) {
                        transitionEffect = 2;
                        setIdPrompt(97, 0, true);

                    } else if ((menuItems[menuSelection] & 0xFFFFFFF) != 230 && (menuItems[menuSelection] & 0xFFFFFFF) != 229) {
                        if ((menuItems[menuSelection] & 0xFFFFFFF) == 75) {
                            transitionEffect = 4;
                            fadeTarget = 15;
                            returnState = 11;

                        } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 68) {
                            transitionEffect = 2;
                            setIdPrompt(96, 0, true);

                        } else if ((menuItems[menuSelection] & 0xFFFFFFF) == 79) {
                            transitionEffect = 2;
                            setIdPrompt(64, 0, true);
                        }

                    } else {
                        needsRedraw = true;
                        soundEnabled = !soundEnabled;

                        if (soundEnabled) {
                            menuItems[2] = 230;
                            stopChannel(0);
                            stopChannel(1);
                            playSound(1, 11, false);

                        } else {
                            stopAllChannels();
                            menuItems[2] = 229;
                        }
                    }

                } else if (isKeyDown(65536, false)) {
                    return;
                }
                updateFade(true);
            }
        }

        if (phase == 2) {

            if (dialogAnswered) {
                if ((dialogId == 64) && (dialogAnswer == 1)) {
                    GameEngine.quit();
                    return;
                }
                if ((dialogId == 97) && (dialogAnswer == 1)) {
                    return;
                }
            }

            if (needsRedraw || GameEngine.fullRedraw || pendingRedraw) {
                if (needsRedraw) {
                    drawPlayFrame();
                }
                setMessages(-1, -1, false);

                if (!dialogVisible) {
                    // Light full-screen fill with 20 px black bars at the top and bottom. While a
                    // prompt is shown, only the top 40 px are blacked out.
                    GameEngine.graphics.setColor(11857407);
                    GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                    GameEngine.graphics.setColor(0);
                    GameEngine.fillRect(0, 0, GameEngine.screenWidth(), 20);
                    GameEngine.fillRect(0, GameEngine.screenHeight() - 20, GameEngine.screenWidth(), 20);
                    menuSheet.drawFrame(GameEngine.graphics, 0, 0, (GameEngine.screenWidth() >> 1), 0, 0, 0, 0);
                    fonts[0].setPalette(0);
                    fonts[0].drawString(GameEngine.graphics, getText(91),
                        (GameEngine.screenWidth() >> 1), 13, 3);
                    menuSheet.drawFrame(GameEngine.graphics, 1, 0, GameEngine.screenWidth() >> 1, GameEngine.screenHeight(), 0, 0, 0);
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
        String[] buffer = new String[200];

        String separator = "\n";
        int count = 0;

        for (int n = 0; n < 200; n++) {
            String line;

            int breakIndex = s.indexOf(separator);

            if (breakIndex == -1) {
                buffer[count++] = s;
                break;
            }

            line = s.substring(0, breakIndex);
            s = s.substring(breakIndex + 1);
            buffer[count++] = line;
        }

        String[] result = new String[count];

        for (int n = 0; n < count; n++) {
            result[n] = buffer[n];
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
                creditsFromEnding = false;
            }

            if (creditsFromEnding) {
                setMessages(-1, 43, false);

            } else {
                setMessages(41, -1, false);
            }
            fonts[0].measure(bannerText);

            // The measured text height is the scroll bound.
            creditsTextHeight = Sprite2.measuredHeight();
            fonts[0].lineSpacing = 1;
            creditsY = GameEngine.screenHeight() - 50;

            needsRedraw = true;
            confirmShown = false;
        }

        if (phase == 1) {

            int scrollSpeed = 4;

            if (isKeyDown(65536, false) && !creditsFromEnding) {
                transitionEffect = 4;
                fadeTarget = 6;

                if (!isChannelPlaying(0)) {
                    stopChannel(1);
                    playSound(0, 0, true);
                }
                requestTransition(6);
                textLines = null;

            } else if (isKeyDown(2304, true)) {
                scrollSpeed = 8;

            } else if (isKeyDown(1028, true)) {
                scrollSpeed = -4;

            } else if (creditsFromEnding && isKeyDown(32768, false)) {
                // Takes two presses. The first only sets confirmShown, which switches painting to
                // texts 231 and 232. The second, made while they are shown, saves and leaves for
                // state 20.
                if (confirmShown) {
                    creditsFromEnding = false;
                    moreGamesVisited = true;
                    saveRecords();

                    transitionEffect = 4;
                    fadeTarget = 20;
                    AdManager.open(getText(61), 0);
                    stopChannel(0);
                    textLines = null;
                }
                confirmShown = true;
            }

            // Scroll the text upwards and start over once it has left the screen
            if ((creditsY + creditsTextHeight + 400) > 50) {
                creditsY -= scrollSpeed;

            } else {
                creditsY = GameEngine.screenHeight() - 50;
            }
            updateFade(true);
        }

        if (phase == 2) {

            if (needsRedraw || GameEngine.fullRedraw) {
                GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                paintBackground();

                menuSheet.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1,
                        0, 0, 0, 0);
            }

            if (confirmShown) {
                GameEngine.setClip(0, 50, GameEngine.screenWidth(), GameEngine.screenHeight() - 100);
                paintBackground();

                bannerText = getText(231);
                bannerText = fonts[0].wrapText(bannerText, GameEngine.screenWidth() - 80);
                fonts[0].measure(bannerText);

                creditsTextHeight = Sprite2.measuredHeight();
                fonts[0].setPalette(0);

                // Shift binds looser than minus, so y = ((h - textHeight) >> 1) - 5 puts text 231
                // just above the centre. For example, h = 320 and height 40 give y = 135. Text 232
                // below uses (h + height) >> 1 plus 5.
                fonts[0].drawString(GameEngine.graphics, bannerText,
                    (GameEngine.screenWidth() >> 1), (GameEngine.screenHeight() - creditsTextHeight >> 1) - 5, 3);
                bannerText = getText(232);
                bannerText = fonts[0].wrapText(bannerText, GameEngine.screenWidth() - 80);
                fonts[0].measure(bannerText);

                creditsTextHeight = Sprite2.measuredHeight();
                fonts[0].setPalette(0);

                fonts[0].drawString(GameEngine.graphics, bannerText,
                    (GameEngine.screenWidth() >> 1), (GameEngine.screenHeight() + creditsTextHeight >> 1) + 5, 3);
                GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                return;
            }

            if (needsRedraw || GameEngine.fullRedraw) {
                fonts[0].drawString(GameEngine.graphics, getText(77),
                    GameEngine.screenWidth() >> 1, 13, 3);
            }

            GameEngine.setClip(0, 50, GameEngine.screenWidth(), GameEngine.screenHeight() - 100);
            paintBackground();

            menuSheet.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1,
                    0, 0, 0, 0);
            int lineSpacing = fonts[0].lineSpacing;
            int lineHeight = fonts[0].lineHeight;

            if (textLines != null) {
                for (int j = 0; j < textLines.length; j++) {
                    // Only lines whose y lies between 50 and screenHeight - 50 are drawn, which
                    // matches the clip band set above. Line j sits at creditsY + j * (lineHeight +
                    // lineSpacing). For example, with lineHeight 12 and spacing 1, line 3 is 39 px
                    // below creditsY.
                    if ((creditsY + j * (lineHeight + lineSpacing)) <= (GameEngine.screenHeight() - 50)
                        && (creditsY + j * (lineHeight + lineSpacing)) >= 50) {

                        fonts[0].setPalette(0);
                        fonts[0].drawString(GameEngine.graphics, textLines[j],
                            (GameEngine.screenWidth() >> 1), (creditsY + j * (lineHeight + lineSpacing)), 17);
                    }
                }
            }
            GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
            needsRedraw = false;
        }
    }

    private static void handleHelp(int phase) throws Exception {

        if (phase == 0) {
            helpPage = 0;
            helpTextOffset = 0;
            setMessages(41, 43, false);
            needsRedraw = true;
        }

        if (phase == 1) {
            if (isKeyDown(65536, false)) {
                // Back returns to whichever screen opened the help pages.
                requestTransition(returnState);
            }

            // Four pages, 0 to 3, that wrap in both directions.
            if (isKeyDown(4112, false)) {
                helpPage--;

                if (helpPage < 0) {
                    helpPage = 3;
                }

                needsRedraw = true;
            }

            if (isKeyDown(8256, false) || isKeyDown(49184, false)) {
                helpPage++;

                if (helpPage > 3) {
                    helpPage = 0;
                }

                needsRedraw = true;
            }

            helpTextOffset = 0;

            // Pages 0 and 1 use heading text 186, and pages 2 and 3 use 187. Page 3 has no
            // heading.
            if (helpPage > 1) {
                helpTextOffset = 1;
            }
        }

        if (phase == 2 && (needsRedraw || GameEngine.fullRedraw)) {
            paintBackground();

            menuSheet.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1, 0, 0, 0, 0);
            fonts[0].setPalette(0);
            fonts[0].drawString(GameEngine.graphics, getText(75),
                GameEngine.screenWidth() >> 1, 13, 3);

            fonts[0].setPalette(0);

            if (helpPage != 3) {
                fonts[0].drawString(GameEngine.graphics, getText(186 + helpTextOffset),
                    GameEngine.screenWidth() >> 1, 35, 3);
            }

            fonts[0].setPalette(0);

            // Page 3 draws frames 31 to 33 and four texts at fixed positions instead of text 188 +
            // page.
            if (helpPage == 3) {
                menuSheet.drawFrame(GameEngine.graphics,
                 33, 0, 0, 0, 0, 0, 0);

                menuSheet.drawFrame(GameEngine.graphics,
                 32, 0, 0, 0, 0, 0, 0);

                menuSheet.drawFrame(GameEngine.graphics,
                 31, 0, 0, 0, 0, 0, 0);

                fonts[0].drawString(GameEngine.graphics, getText(243),
                    60, 57, 20);

                fonts[0].drawString(GameEngine.graphics, getText(242),
                    60, 107, 20);

                fonts[0].drawString(GameEngine.graphics, getText(244),
                    60, 137, 20);

                fonts[0].drawString(GameEngine.graphics, getText(245),
                    60, 152, 20);

            } else {
                fonts[0].drawString(GameEngine.graphics, getText(188 + helpPage),
                    GameEngine.screenWidth() >> 1, 65, 17);
            }

            // One-based page counter; for example, page index 1 gives "( 2 / 4 )".
            String pageLabel = new StringBuffer().append("( ")
                .append(helpPage + 1)
                .append(" / ")
                .append(4)
                .append(" )").toString();

            fonts[0].setPalette(0);
            fonts[0].drawString(GameEngine.graphics, pageLabel,
                GameEngine.screenWidth() >> 1, GameEngine.screenHeight() - 22, 17);
        }
    }

    private void handleGameplay(int phase) throws Exception {
        try {
            if (phase == 0) {

                cursorPhase = 0;
                // The screen before (loading, story, tally) drew over the HUD: draw all of it again.
                redrawHudFrame = true;
                forceRedraw = true;
                setMessages(-2, -1, false);
                stopChannel(0);
                if (musicRestartPending == 1) {
                    // Audio is prepared on entry when the music restart flag is set or the stage
                    // music has not been started. Both conditions can call it.
                    playStageMusic();
                }
                if (!musicStarted) {
                    playStageMusic();
                }

                launchMode = 5;
            }
            if (phase == 1) {

                if (GameEngine.fullRedraw && !pauseRequested) {
                    pauseRequested = true;
                    resetKeys();
                    requestTransition(11);
                }
                updateTick();
                // && binds tighter than ||. So this is (back key and not cinematicMode) or
                // (fullRedraw and not pauseRequested). The check above has already set
                // pauseRequested in the second case, so normally only the back key gets here.
                if (isKeyDown(65536, false) && !cinematicMode || GameEngine.fullRedraw && !pauseRequested) {
                    pauseRequested = true;
                    resetKeys();
                    requestTransition(11);
                }
            }

            if (phase == 2) {
                drawPlayFrame();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public static boolean running;
    public static int difficulty = 0;
    static int currentSound = -1;
    static int[] soundQueue = new int[20];
    static int soundLoop;
    static int pendingSound;
    static int soundPriority;
    public static int playerLives;
    public static int currentState;
    public static boolean stateChanged;
    public static int previousState;
    public static int menuTop;
    public static int menuWidth;
    public static int menuHeight;
    public static int statBonus;
    public static int statKills;
    public static int statDeaths;
    public static int statSecrets;
    public static int levelExitFlag;
    boolean suspended;
    public static int levelUnloaded;
    public static int advanceResult;
    static Animation itemAnimation;
    static int itemState;
    static int itemAnimId;
    static int itemTargetX;
    static boolean pauseClosed;
    public static String storyText;
    public static int textHeight;
    boolean initialized;
    public static byte[] mapData;
    static byte[] layerData;
    static boolean levelReady;
    static boolean reloadTiles;
    static boolean reloadSprites;

    // Each state handler is called with phase 0 on enter, 1 on update and 2 on paint.
    private void handleLevelEnd(int phase) throws Exception {
        if (phase == 0) {
            setMessages(-1, 43, false);
            fadeDirection = 1;
            fadeTime = 0L;
            updateScore();
            needsRedraw = true;
            setIdPrompt(0, 1, false);
        }
        if (phase == 1) {
            if (isKeyDown(32768, false)) {
                advanceLevel();
                unloadLevel();
                levelUnloaded = 1;
            } else if (isKeyDown(65536, false) && returnState != -1) {
                launchMode = 2;
                fadeTarget = 6;
                requestTransition(4);
                levelExitFlag = 1;
                // The next level unlocks only when the newest unlocked level is finished outside
                // score browsing, and never past 7.
                if (!timeAttack && currentLevel == unlockedLevel && unlockedLevel < 7) {
                    unlockedLevel++;
                    saveRecords();
                }
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || GameEngine.fullRedraw)) {
            int width = GameEngine.screenWidth();
            // With width equal to the screen width the x offset is 0, so the clip is the full
            // screen.
            GameEngine.setClip(GameEngine.screenWidth() - width >> 1, 0, width, GameEngine.screenHeight());
            // Once levelUnloaded is 1, the level scene is no longer painted behind the summary.
            if (levelUnloaded != 1) {
                drawPlayFrame();
            }
            drawResultScreen();
            GameEngine.setColor(0);
            // A black 20-pixel strip across the bottom is painted last, over everything else.
            GameEngine.fillRect(0, GameEngine.screenHeight() - 20, GameEngine.screenWidth(), 20);
            needsRedraw = false;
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
        // groupIndex moves on by at most one per call, when the new level lies past the total
        // length of chapters 0..groupIndex. With chapter lengths 3 and 3, level 2 becomes 3, the
        // total is 3, so groupIndex becomes 1 and the index 0.
        for (int i = 0; i <= groupIndex; i++) {
            total += chapterLevels[i].length;
        }
        if (currentLevel >= total) {
            groupIndex++;
        }
        int index = currentLevel;
        for (int i = 0; i < groupIndex; i++) {
            index -= chapterLevels[i].length;
        }
        // Levels flagged with the sign bit are skipped
        if ((chapterLevels[groupIndex][index] & 0x80000000) == Integer.MIN_VALUE) {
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
     * Only case 0 changes state here, through requestTransition(4); cases 1 and 2 just record the
     * effect and the next state.
     */
    private static void applyAdvanceResult() {
        switch (advanceResult) {
            case 0:
                launchMode = 2;
                fadeTarget = 26;
                requestTransition(4);
                return;
            case 1:
                transitionEffect = 4;
                fadeTarget = 24;
                break;
            case 2:
                transitionEffect = 4;
                fadeTarget = 25;
                return;
            default:
                break;
        }
    }

    private void handleRestartConfirm(int phase) throws Exception {
        if (phase == 0) {
            setMessages(-1, -1, false);
            fadeDirection = 1;
            fadeTime = 0L;
            needsRedraw = true;
            transitionEffect = 2;
            setTextPromptWithChoice(new StringBuffer().append(getText(163)).append(" ").append(getText(95)).append("? ").toString(), 1, false);
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                fadeTime = 0L;
                fadeDirection = 1;
                if (dialogAnswer == 1) {
                    // Restarting drops the saved state and play time before begin(0); the
                    // return skips soft-key handling for this frame.
                    checkpointData = null;
                    levelTime = 0L;
                    begin(0);
                    requestTransition(13);
                    return;
                }
                if (dialogAnswer == 0) {
                    launchMode = 2;
                    fadeTarget = 6;
                    requestTransition(4);
                    levelExitFlag = 1;
                }
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || GameEngine.fullRedraw)) {
            drawDialog(GameEngine.graphics);
            needsRedraw = false;
        }
    }

    private void handleTimeAttackSelect(int phase) throws Exception {
        if (phase == 0) {
            setMessages(41, -1, false);
            fadeDirection = 1;
            fadeTime = 0L;
            timeAttack = true;
            // lastTimeAttackLevel becomes the last level, up to unlockedLevel, before the first one
            // whose item is uncollected; levels with a negative item id are passed over. It is not
            // reset here, so an earlier value stays if nothing qualifies.
            for (int level = 0; level <= unlockedLevel; level++) {
                if (levelItems[level][0] >= 0) {
                    if ((collectedMask >> (levelItems[level][0] - 17) / 2 & 1) == 0) {
                        break;
                    }
                    lastTimeAttackLevel = level;
                }
            }
            // timeAttackLevel is clamped to 0..lastTimeAttackLevel before the chapter and cursor are
            // derived from it.
            if (timeAttackLevel < 0) {
                timeAttackLevel = 0;
            }
            if (lastTimeAttackLevel < timeAttackLevel) {
                timeAttackLevel = lastTimeAttackLevel;
            }
            groupIndex = chapterOf(timeAttackLevel);
            menuCursors[9] = indexInChapter(timeAttackLevel);
            lastChapter = chapterOf(lastTimeAttackLevel);
            refreshGroup();
            needsRedraw = true;
        }
        if (phase == 1) {
            handleGroupInput();
            // 49184 is 32768 | 16384 | 32, so the 32768 key also confirms here.
            if (isKeyDown(49184, false) && selectionEnabled) {
                timeAttackLevel = groupOffset(menuSelection);
                currentLevel = timeAttackLevel;
                transitionEffect = 4;
                fadeTarget = 22;
            }
            if (isKeyDown(65536, false)) {
                requestTransition(6);
                timeAttack = false;
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || GameEngine.fullRedraw)) {
            paintBackground();
            drawGroupScreen();
            GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
            needsRedraw = false;
        }
    }

    private static void handleBestTimes(int phase) throws Exception {
        if (phase == 0) {
            setMessages(41, 43, false);
            loadBackground();
            needsRedraw = true;
        }
        if (phase == 1) {
            if (isKeyDown(49184, false)) {
                transitionEffect = 1;
                fadeTarget = 13;
                launchMode = 1;
            } else if (isKeyDown(65536, false)) {
                transitionEffect = 4;
                fadeTarget = 21;
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || GameEngine.fullRedraw)) {
            paintBackground();
            menuSheet.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1, 0, 0, 0, 0);
            fonts[0].drawString(GameEngine.graphics, getText(levelNameIds[timeAttackLevel]), GameEngine.screenWidth() >> 1, 13, 3);
            int y = 63;
            fonts[0].setPalette(0);
            fonts[0].drawString(GameEngine.graphics, getText(213), GameEngine.screenWidth() >> 1, 63, 3);
            y += 40;
            for (int rank = 0; rank < 5; rank++) {
                fonts[0].setPalette(1);
                fonts[0].drawString(GameEngine.graphics, getText(214 + rank), (GameEngine.screenWidth() >> 1) - 47, y, 3);
                // Each level owns five consecutive entries starting at timeAttackLevel * 5.
                fonts[0].drawString(GameEngine.graphics, formatTimeOrBlank(bestTimes[timeAttackLevel * 5 + rank]), (GameEngine.screenWidth() >> 1) + 30, y, 3);
                y += 30;
            }
            needsRedraw = false;
        }
    }

    // Inserts the time into the level's five-entry table and returns its rank, or -1.
    private static int insertBestTime(long time) {
        // A time of zero or below never enters the table.
        if (time <= 0L) {
            return -1;
        }
        // The table stays ascending, with zeros as empty slots. Example: [100, 200, 300, 400, 500]
        // and time 250 give [100, 200, 250, 300, 400] and rank 2. [100, 0, 0, 0, 0] and 250 give
        // rank 1. A time above all five filled entries is not placed, and the table is rewritten
        // unchanged.
        int[] table = new int[5];
        int rank = -1;
        int source = 0;
        for (int slot = 0; slot < 5; slot++) {
            // Stored entries that are above zero and not above the new time are copied first. The
            // time goes into the first slot that fails that test, and the rest are copied one
            // slot later, so the last entry drops out. Entries equal to the time stay ahead of
            // it.
            if (bestTimes[timeAttackLevel * 5 + source] <= time && bestTimes[timeAttackLevel * 5 + source] > 0 || rank >= 0) {
                table[slot] = bestTimes[timeAttackLevel * 5 + source];
                source++;
            } else {
                // The time is narrowed to int here.
                table[slot] = (int) time;
                rank = slot;
            }
        }
        for (int slot = 0; slot < 5; slot++) {
            bestTimes[timeAttackLevel * 5 + slot] = table[slot];
        }
        return rank;
    }

    private void handleTimeAttackResults(int phase) throws Exception {
        if (phase == 0) {
            setList(0, resultMenuItems, 3);
            setMessages(-1, -1, false);
            loadBackground();
            // The score enters the table on entry, and progress is saved only when it ranked.
            bestTimeRank = insertBestTime(lastRunTime);
            if (bestTimeRank >= 0) {
                saveRecords();
            }
            fadeDirection = 1;
            fadeTime = 0L;
            needsRedraw = true;
        }
        if (phase == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                fadeTime = 0L;
                fadeDirection = 1;
                if (dialogId == 97 && dialogAnswer == 1) {
                    fadeTarget = 13;
                    launchMode = 1;
                    requestTransition(4);
                    requestTransition(4);
                    return;
                }
                if (dialogId == 96 && dialogAnswer == 1) {
                    requestTransition(6);
                    timeAttack = false;
                    return;
                }
            } else {
                handleListInput();
                if (isKeyDown(49184, false)) {
                    // Menu ids sit in the low 28 bits; the top bits are masked off before
                    // comparing.
                    if ((menuItems[menuSelection] & 0xfffffff) == 219) {
                        transitionEffect = 4;
                        fadeTarget = 21;
                    } else if ((menuItems[menuSelection] & 0xfffffff) == 220) {
                        transitionEffect = 2;
                        setIdPrompt(97, 0, true);
                    } else if ((menuItems[menuSelection] & 0xfffffff) == 221) {
                        transitionEffect = 2;
                        setIdPrompt(96, 0, true);
                    }
                }
            }
            updateFade(true);
        }
        if (phase == 2) {
            // needsRedraw is forced on, so this screen repaints every frame.
            needsRedraw = true;
            if (needsRedraw || GameEngine.fullRedraw) {
                if (dialogAnswered && dialogId == 97 && dialogAnswer == 1) {
                    return;
                }
                paintBackground();
                if (!dialogVisible) {
                    paintBackground();
                    menuSheet.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1, 0, 0, 0, 0);
                    int titleId = 209;
                    if (levelFailed) {
                        titleId = 210;
                    }
                    fonts[0].drawString(GameEngine.graphics, getText(titleId), GameEngine.screenWidth() >> 1, 13, 3);
                    fonts[0].setPalette(1);
                    String scoreLine = new StringBuffer().append(getText(211)).append("    ").append(formatTimeOrBlank(lastRunTime)).toString();
                    fonts[0].drawString(GameEngine.graphics, scoreLine, GameEngine.screenWidth() >> 1, 63, 3);
                    String rankLine;
                    // The rank label uses the same ids from 214 as the high-score table; failed or
                    // unranked results show string 228 instead.
                    if (!levelFailed && bestTimeRank >= 0) {
                        rankLine = new StringBuffer().append(getText(212)).append("    ").append(getText(214 + bestTimeRank)).toString();
                    } else {
                        rankLine = getText(228);
                    }
                    fonts[0].drawString(GameEngine.graphics, rankLine, GameEngine.screenWidth() >> 1, 103, 3);
                    scrollWideLabels = true;
                    drawList(GameEngine.graphics, 178);
                    scrollWideLabels = false;
                    GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
                }
                needsRedraw = false;
            }
        }
    }

    private void handleLevelSelect(int phase) throws Exception {
        if (phase == 0) {
            setMessages(41, -1, false);
            fadeDirection = 1;
            fadeTime = 0L;
            groupIndex = chapterOf(currentLevel);
            menuCursors[8] = indexInChapter(currentLevel);
            lastChapter = chapterOf(unlockedLevel);
            refreshGroup();
            needsRedraw = true;
        }
        if (phase == 1) {
            handleGroupInput();
            if (isKeyDown(49184, false) && selectionEnabled) {
                currentLevel = groupOffset(menuSelection);
                transitionEffect = 4;
                fadeTarget = 24;
            }
            if (isKeyDown(65536, false)) {
                requestTransition(6);
            }
            updateFade(true);
        }
        if (phase == 2 && (needsRedraw || GameEngine.fullRedraw)) {
            paintBackground();
            drawGroupScreen();
            GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
            needsRedraw = false;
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
     * Reads the static groupIndex, so it must already be set for this level, as both level menus
     * do just before calling it.
     */
    private static int indexInChapter(int level) {
        int index = level;
        for (int i = 0; i < groupIndex; i++) {
            index -= chapterLevels[i].length;
        }
        return index;
    }

    private void handleStory(int phase) throws Exception {
        if (phase == 0) {
            // Story strings are numbered from 174 in level order.
            storyText = getText(174 + currentLevel);
            storyText = fonts[0].wrapText(storyText, GameEngine.screenWidth() - 10);
            fonts[0].measure(storyText);
            textHeight = Sprite2.measuredHeight();
            fonts[0].palette = 1;
            setMessages(-1, -1, false);
            sub_state = GameEngine.screenHeight() - 50;
            loadBackground();
            needsRedraw = true;
            saveRecords();
        }
        if (phase == 1) {
            int speed = 2;
            if (isKeyDown(16416, false)) {
                transitionEffect = 1;
                fadeTarget = 13;
                launchMode = 1;
            } else if (isKeyDown(2304, true)) {
                speed = 4;
            } else if (isKeyDown(1028, true)) {
                speed = -2;
            }
            // The text moves up by speed each frame: 2 by default, 4 while a 2304 key is held, and
            // -2, scrolling back, while a 1028 key is held. Once sub_state + textHeight drops to 50
            // or less, it restarts from the bottom.
            if (sub_state + textHeight > 50) {
                sub_state -= speed;
            } else {
                sub_state = GameEngine.screenHeight() - 50;
            }
            // Text that fits the clip window from 50 to height - 50 is pinned to the screen centre
            // instead of scrolling.
            if (textHeight <= GameEngine.screenHeight() - 100) {
                sub_state = GameEngine.screenHeight() >> 1;
            }
            updateFade(true);
        }
        if (phase == 2) {
            paintBackground();
            // Bit 0x200 of the clock flips every 512 ms, so the prompt blinks.
            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                drawLabel(0, 0, getText(63), GameEngine.screenWidth() >> 1, GameEngine.screenHeight() - 18, 3);
            }
            menuSheet.drawFrame(GameEngine.graphics, 0, 0, GameEngine.screenWidth() >> 1, 0, 0, 0, 0);
            fonts[0].drawString(GameEngine.graphics, getText(levelNameIds[currentLevel]), (GameEngine.screenWidth() >> 1) + 6, 13, 3);
            GameEngine.setClip(0, 50, GameEngine.screenWidth(), GameEngine.screenHeight() - 100);
            fonts[0].setPalette(0);
            if (textHeight <= GameEngine.screenHeight() - 100) {}
            fonts[0].drawString(GameEngine.graphics, storyText, GameEngine.screenWidth() >> 1, sub_state, 3);
            GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
        }
    }

    private void handleItemCollection(int phase) throws Exception {
        try {
            if (phase == 0) {
                loadBackground();
                setMessages(-1, 43, false);
                if (itemAnimation == null) {
                    itemAnimation = new Animation();
                    GameEngine.openPack("/10");
                    ((AnimationBase) itemAnimation).sheet = loadSheet(6, 1, true, true);
                    GameEngine.closePack();
                }
                itemState = 3;
                needsRedraw = true;
            }
            // Phase 3 drops the animation, so phase 0 loads its sprite again on the next entry.
            if (phase == 3) {
                itemAnimation = null;
            }
            if (phase == 1) {
                // Pressing the 32768 key while items are still animating marks every item of this
                // level collected at once and jumps to state 2.
                if (isKeyDown(32768, false) && itemState != 2 && itemState != 4) {
                    for (int i = 0; i < levelItems[currentLevel].length; i++) {
                        if ((collectedMask >> (levelItems[currentLevel][i] - 17 >> 1) & 1) == 0) {
                            collectedMask |= 1 << (levelItems[currentLevel][i] - 17 >> 1);
                        }
                    }
                    itemState = 2;
                    return;
                }
                if (isKeyDown(65536, false) && returnState != -1) {
                    launchMode = 2;
                    fadeTarget = 6;
                    requestTransition(4);
                    releaseBackground();
                    levelExitFlag = 1;
                    if (!timeAttack && currentLevel == unlockedLevel && unlockedLevel < 7) {
                        unlockedLevel++;
                        saveRecords();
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
                        if (isKeyDown(32768, false)) {
                            itemState = 4;
                            setMessages(-1, 43, false);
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
                        if (isKeyDown(32768, false)) {
                            advanceLevel();
                        }
                        break;
                    default:
                        break;
                }
                itemAnimation.update(GameEngine.deltaTime);
                updateFade(true);
            }
            if (phase != 2) {
                return;
            }
            paintBackground();
            setDrawColor(11857407);
            fillRectClipped(0, 67, GameEngine.screenWidth(), 130);
            menuSheet.drawFrame(GameEngine.graphics, 2, 0, GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1, 0, 0, 0);
            menuSheet.drawFrame(GameEngine.graphics, 3, 0, GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) - 4, 0, 0, 0);
            iconSheet.drawFrame(GameEngine.graphics, 0, 0, 7, 52, 0, 0, 0);
            fonts[0].setPalette(0);
            fonts[0].drawString(GameEngine.graphics, getText(201), GameEngine.screenWidth() >> 1, 57, 3);
            if (itemState != 4) {
                for (int i = 0; i < itemFrames.length; i++) {
                    int x = itemBaseX + i * 20;
                    // Slot i is shown from bit i of collectedMask; uncollected slots use frame 31.
                    if ((collectedMask >> i & 1) == 0) {
                        ((AnimationBase) itemAnimation).sheet.drawFrame(GameEngine.graphics, 31, 0, x, itemY, 0, 0, 0);
                    } else {
                        ((AnimationBase) itemAnimation).sheet.drawFrame(GameEngine.graphics, itemFrames[i], 0, x, itemY, 0, 0, 0);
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
                        fonts[0].drawString(GameEngine.graphics, getText(226), GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1, 3);
                    }
                    return;
                }
                fonts[0].drawString(GameEngine.graphics, getText(202), GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) + 35, 3);
            }
        } catch (Exception e) {}
    }

    private static void handleAdvertScreen(int phase) throws Exception {
        if (phase == 0) {
            initAdvertScreen();
            setMessages(-1, -1, false);
            needsRedraw = true;
            releaseBackground();
        }
        if (phase == 3) {
            // On leaving, phase 3 keeps the selection in menuCursors[0].
            menuCursors[0] = menuSelection;
            pauseClosed = false;
        }
        if (phase == 1) {
            handleAdvertKeys();
        }
        if (phase == 2 && !pauseClosed) {
            drawAdvertScreen();
        }
    }

    GameScreen(Object midlet, Object display) {
        super(midlet, display);
        suspended = false;
        bestTimeRank = -1;
        initialized = false;
        // 50, 52, 54, 56 and 53 are the MIDP key codes of keypad 2, 4, 6, 8 and 5.
        GameEngine.setKeyRepeat(false, 50, 8);
        GameEngine.setKeyRepeat(false, 52, 10);
        GameEngine.setKeyRepeat(false, 54, 12);
        GameEngine.setKeyRepeat(false, 56, 14);
        GameEngine.setKeyRepeat(false, 53, 11);
        Display.getDisplay(GloftSOUN.instance);
        initGame();
        screenState = 1;
    }

    final void runFrame() throws Exception {
        update();
    }

    /**
     * Every entry is replaced by a new Sprite2, whether or not the pool existed.
     */
    private static void resetSpriteSheets() {
        if (sprites == null) {
            sprites = new Sprite2[64];
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = new Sprite2();
            }
        } else {
            for (int i = 0; i < sprites.length; i++) {
                sprites[i] = null;
                sprites[i] = new Sprite2();
            }
        }
    }

    /**
     * Sounds stop before sprites and animations are released. The two reload flags are set so
     * tiles and sprites load again for the next level.
     */
    private static void unloadLevel() {
        stopAllChannels();
        Sprite2.releaseCache(1);
        layerSheets = null;
        sprites = null;
        AnimationBase.unloadBank(0);
        AnimationBase.unloadBank(1);
        Animation.releaseAll();
        Effects.clear();
        clearCheckpoint();
        itemsCollected = 0;
        statBonus = 0;
        statKills = 0;
        statSecrets = 0;
        enemiesDefeated = 0;
        statDeaths = 0;
        levelReady = false;
        reloadTiles = true;
        reloadSprites = true;
    }

    private static void loadBackground() {
        if (backgroundSheet == null) {
            GameEngine.openPack("/6");
            backgroundSheet = loadSheet(0, 3, true, true);
            GameEngine.closePack();
        }
    }

    private static void releaseBackground() {
        backgroundSheet = null;
        overlaySheet = null;
    }

    private static void paintBackground() {
        // The background image is drawn only when it is loaded and launchMode is nonzero;
        // otherwise the screen is filled black.
        if (backgroundSheet != null && launchMode != 0) {
            backgroundSheet.drawFrame(GameEngine.graphics, 1, 0, 200, 120, 0, 0, 0);
            return;
        }
        GameEngine.setColor(0);
        GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
    }

    /**
     * Step 2 nulls sprites inside unloadLevel and step 3 rebuilds it with 64 fresh sheets, so
     * the order matters.
     */
    private static void releaseStep() {
        if (sub_state == 1) {
            mapData = null;
            releaseMap();
            layerData = null;
            releaseTiles();
            return;
        }
        if (sub_state == 2) {
            unloadLevel();
            return;
        }
        if (sub_state == 3) {
            resetSpriteSheets();
            return;
        }
        if (sub_state == 4) {
            AnimationBase.unloadBank(0);
            AnimationBase.unloadBank(1);
            layerSheets = null;
        }
    }

    /**
     * sub_state doubles as the story scroll position, so running this leaves it at 0.
     * Only steps 1 to 4 do work; steps 0 and 5 to 10 fall through.
     */
    private static void releaseAll() {
        sub_state = 0;
        while (sub_state <= 10) {
            releaseStep();
            sub_state++;
        }
        sub_state = 0;
    }

    /**
     * One entry per level: the low byte is the level's tileset, 0x100 marks a hidden level and
     * 0x200 a boss level; tileset 0 without 0x100 counts as plain.
     */
    private static int levelTileset(int level) {
        return levelFlags[level] & 0xff;
    }

    private static boolean isPlainTilesetZeroLevel(int level) {
        if ((levelFlags[level] & 0xff) == 0 && !isHiddenLevel(level)) {
            return true;
        }
        return false;
    }

    /**
     * Bit 0 lies inside the tileset byte, so any odd tileset, 1 and 3 included, passes when the
     * 0x200 boss bit is set.
     */
    private static boolean isFirstBossLevel(int level) {
        if ((levelFlags[level] & 1) != 0 && isBossLevel(level)) {
            return true;
        }
        return false;
    }

    static boolean isHiddenLevel(int level) {
        if ((levelFlags[level] & 0x100) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isTilesetOneLevel(int level) {
        if ((levelFlags[level] & 0xff) == 1) {
            return true;
        }
        return false;
    }

    private static boolean isTilesetTwoLevel(int level) {
        if ((levelFlags[level] & 0xff) == 2) {
            return true;
        }
        return false;
    }

    static boolean isBossLevel(int level) {
        if ((levelFlags[level] & 0x200) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isTilesetThreeLevel(int level) {
        if ((levelFlags[level] & 0xff) == 3) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 also lies inside the tileset byte, so tilesets 2 and 3 pass when the 0x200 boss bit
     * is set.
     */
    static boolean isFinalBossLevel(int level) {
        if ((levelFlags[level] & 2) != 0 && (levelFlags[level] & 0x200) != 0) {
            return true;
        }
        return false;
    }

    // The advert screen has nothing of its own to set up: the advert service draws it and takes its keys.
    private static void initAdvertScreen() {
    }

    private static void releaseMap() {
        collisionCells = null;
        pack_ground = null;
    }

    private static void releaseTiles() {
        layerTiles = null;
        layerSheets = null;
    }

/**
 * Runs the level loading: loadLevelStep performs one loading step per call, chosen by sub_state.
 */
    public static boolean inputEnabled;
    static int mapColumns, mapRows;
    public static int maxCameraX, maxCameraY;
    static Sprite activeSprite;
    public static int levelCount;
    public static int selection;
    public static int scrollOffset;
    static int end_screen;
    static boolean loaded;
    public static long sprite_mask;
    static int nextRecordId, removedIdCount;
    public static int animFrame;
    static boolean leader_board;
    public static int bouns_offset;
    static boolean waitUser;
    public static long timer2;
    static boolean waitInput, redraw;
   
    private void loadLevelStep()
    {
        musicStarted = false;
        if (sub_state == 1)
        {
            // Cargar Assets
            resetSpriteSheets();
            // This is the starting mask. Step 10 adds a bit for every type found in the level
            // data, so that step must finish before the sprite steps from 20 onward read the mask.
            sprite_mask = 34361835528L;
            // While loaded is false, unlockedLevel only ever increases.
            if (!loaded && unlockedLevel < currentLevel)
                unlockedLevel = currentLevel;
            saveRecords();

             // Cargar SpriteSet
            Sprite2.configure(1);
            
            if (isHiddenLevel(currentLevel))
                Sprite2.setOption(1, 50);
            else
                Sprite2.setOption(1, 100);            
        }
        else if (sub_state == 5)
        {
            if (hudSheet == null)
            {
                openPack("/7");
                hudSheet = loadSheet(0, 1, true, true);
            }
            closePack();
            
        }
        else if (sub_state == 7)
        {
            statusText = "OPEN Level PACK --";
            // The level pack number is LEVEL_OFFSET plus the level. Step 10 reads entry 8, step 11
            // reads entry 9, and step 12 closes the pack.
            openPack("/" + (LEVEL_OFFSET + currentLevel));
            Sprite.pathCount = 0;
        }
        else if (sub_state == 10)
        {
            //Cargar Nivel ahora 
            pack_sprite_init = readPack(8);
            loadSpriteData(pack_sprite_init);
            buildPaths();
     
        }
        else if (sub_state == 11)    
        {
            //Cargar Datos Extra
            trackData = readPack(9);                
        }            
        else if (sub_state == 12)    
        {
            statusText = "CLOSE Level PACK --";
            closePack();
        }
        else if (sub_state == 13 )
        {
            statusText = "OPEN SPRITES PACK --";                
            openPack("/10");                
            sheetIndex = 0;
        }
        else if (sub_state >= 20 && sub_state < 84)    
        {
            statusText =  "SPRITES --" + sheetIndex;               
            
            // Steps 20 to 83 run 64 times, one per bit of the long mask, so sprites must have room
            // for sheetIndex up to 63. Slots at 42 and above, or with a clear bit, are set to null.
            // Slot 24 with its bit set is left unchanged.
            if ((sprite_mask & (1L <<sheetIndex)) != 0 && sheetIndex < 42)
            {
                if (sheetIndex == 0 || sheetIndex == 6 || 
                    sheetIndex == 12 || sheetIndex == 14 ||
                    sheetIndex == 7)          
                    
                    sprites[sheetIndex] = loadSheetInto(sprites[sheetIndex], sheetIndex, 1, false, false);                        
                else                        
                    if (sheetIndex == 4)
                        sprites[sheetIndex] = loadSheetInto(sprites[sheetIndex], sheetIndex, 1, true, true);
                    else if (sheetIndex == 13)
                        sprites[sheetIndex] = readSheet(sprites[sheetIndex], sheetIndex,1, false, false);
                    else if (sheetIndex != 24)
                        if (sheetIndex == 1 || sheetIndex == 11 || sheetIndex == 23 || 
                            sheetIndex == 31 || sheetIndex == 32 || sheetIndex == 33)
                        {
                            // Hidden levels load these sheets with 2 instead of 1 and select
                            // variant 1.
                            sprites[sheetIndex] = loadSheetInto(sprites[sheetIndex], sheetIndex, (isHiddenLevel(currentLevel) ? 2 : 1), false, false);
                            sprites[sheetIndex].setPalette(isHiddenLevel(currentLevel) ? 1 : 0);
                        }                    
                        else if (sheetIndex == 4)
                            if (isHiddenLevel(currentLevel))
                                sprites[sheetIndex] = loadSheetInto(sprites[sheetIndex], sheetIndex,1, false, false);
                            else
                                sprites[sheetIndex] = loadSheetInto(sprites[sheetIndex], sheetIndex,1, false, false);
                        else if (sheetIndex == 15)
                            sprites[sheetIndex] = loadSheetInto(sprites[sheetIndex], sheetIndex,3, false, false);
                        else if (sheetIndex == 19)
                            sprites[sheetIndex] = loadSheetInto(sprites[sheetIndex], sheetIndex,1, true, true);
                        else    
                            sprites[sheetIndex] = loadSheetInto(sprites[sheetIndex], sheetIndex,1, false, false);
            }
            else
                sprites[sheetIndex] = null;

            sheetIndex++;               
        }
        else if (sub_state == 84)
        {
            statusText = "CLOSE SPRITES PACK --";
            closePack();
        }
        else if (sub_state == 98)
        {
            HudPanel.setEnabled(true);
            waitUser = false;
            waitInput = true;
            redraw = true;
            HudPanel.setVisible(true);
            leader_board = false;                
            bouns_offset = 0;                
            // The records are sorted by x once, after loading is complete.
            sortSpritesFrom(0);
                    
        }
        else if (sub_state == 99)
        {
            animFrame = 0;
            timer2  = 0;
            Assets.resetCounters();
            saveCheckpoint(-1,-1);
            end_screen = 0;
        }            
        else if (sub_state == 87)
        {
            // Empty sheets exist from this step until step 90 replaces both of them.
            layerSheets = new Sprite2[2];
            layerSheets[1] = new Sprite2();
            layerSheets[0] = new Sprite2();
        }
        else if (sub_state == 88)
        {
            statusText = "Open TileSet PACK --";
            // The tileset pack number is TILESET_OFFSET plus the level's tileset.
            int pack = levelTileset(currentLevel);
            openPack("/" + (TILESET_OFFSET + pack));
        }
        else if (sub_state == 89) 
        {
            // nothing to load in this step
        }            
        else if (sub_state == 90)
        {
            layerSheets[1] = loadSheet(1, isHiddenLevel(currentLevel) ? 2 : 1, false,  true);            
            layerSheets[1].setPalette(isHiddenLevel(currentLevel) ? 1 : 0);
            layerSheets[0] = loadSheet(0, isHiddenLevel(currentLevel) ? 2 : 1, false,  true);    
            layerSheets[0].setPalette(isHiddenLevel(currentLevel) ? 1 : 0);
        }
        else if (sub_state == 91)
        {
            statusText = "Close TileSet PACK --";
            closePack();
        }
        else if (sub_state == 92)
        {
            statusText = "OPEN Level PACK --";
            // The same level pack is opened again so step 93 can read the map entries 0 to 5 and
            // 7.
            openPack("/" + (LEVEL_OFFSET + currentLevel));
        }            
        else if (sub_state == 93)
        {
            clipWidth  = screenWidth();
            // The view is 40 pixels shorter than the screen and starts at y = 20, leaving a
            // 20-pixel band at the top and at the bottom.
            clipHeight = screenHeight() - 40;            
            clipY      = 20;

            layerTiles = new MapLayers[3];
            MapLayers.setBounds(clipWidth, clipHeight, 20, 20);
            pack_ground = new byte[6][];  

            pack_ground[0] = readPack(0);                
            pack_ground[1] = readPack(1);                
            pack_ground[2] = readPack(2);                
            pack_ground[3] = readPack(3);                
            pack_ground[4] = readPack(4);                
            pack_ground[5] = readPack(5);                
            collisionCells  = readPack(7);                                
        }
        else if (sub_state == 94)
        {
            closePack();
            finishLoad();
        }
        else if (sub_state == 95)
        {
            layerTiles[0] = new MapLayers();
            // Layer 0 is built from entries 0 to 2 and layer 1 from entries 3 to 5. Both need the
            // sheets from step 90 and the data from step 93.
            MapLayers.setupLayer(0, pack_ground[0], pack_ground[1], pack_ground[2], layerSheets[0], 0, 16, 1, 1);
            MapLayers.setPosition(0, 0, 0);

            layerTiles[1] = new MapLayers();
            MapLayers.setupLayer(1, pack_ground[3], pack_ground[4], pack_ground[5], layerSheets[1], 0, 16, 0, 0);
            MapLayers.setPosition(1, 0, 0);            
            
            // The map size comes from layer 1 divided by the 20-pixel cell. For 1600, that is 80
            // cells, and with a 240-wide camera maxCameraX = 1600 - 240 = 1360. A map narrower
            // than the camera gives a negative limit.
            mapColumns = MapLayers.getPixelWidth(1) / 20;
            mapRows = MapLayers.getPixelHeight(1) / 20;
            maxCameraX = mapColumns * 20 - clipWidth;
            maxCameraY = mapRows * 20 - clipHeight;            

            // The raw layer data is released once both layers are built.
            pack_ground = null;
        }
        else if (sub_state == 97)
        {
            statusText = "CLOSE Level PACK --";
        }
        else
            statusText =  "load Idle";
    }    
    
    static byte findFreeSlot()
    {
        // Returns the first pool slot not in activeObjects, or -1 when all 40 are in use.
        for (byte i = 0; i < slotActiveIndex.length; i++)
            if (slotActiveIndex[i] == -1)
                return i;

        return -1;

    }
    
    private static void loadSpriteData(byte data [])
    {
        try
        {
            activeObjects = new Sprite[50];
            bufferSprites = new Sprite[40];
            slotActiveIndex  = new byte[40];
            areaRecords = new short[10][];
             
            for (int i = 0; i < 40; i++)
            {
                if (i == 0)
                    bufferSprites[i] = new Assets();
                else
                    bufferSprites[i] = new Sprite();
                
                slotActiveIndex[i] =  -1;
            } 
            regions = new int[effectCapacity][];
            objectRecords      = new short[360][];        
            removedAtCheckpoint  = new byte[360];            
            fixedRecords  = new short[15][];
       
            regionCount = 0;
            nextRecordId = 0;
            areaRecordCount = 0;
            activeObjectCount = 0;
            objectRecordCount = 0;
            fixedRecordCount = 0;
            Sprite.lastId = -1;
            short pos = 0;
            pathNodes = null;
            pathNodeCount = 0;
            int valueCount = 0;                
            // Any exception, such as a truncated record or more than 360 records, ends parsing
            // silently and keeps what was read so far.
            while (pos < data.length)
            {
                // Each record is one count byte n followed by n little-endian 16-bit values,
                // stored from inf[2]. For example, the bytes 03 05 00 10 00 20 00 give inf = {0,
                // id, 5, 16, 32}.
                valueCount = data[pos++] & 0xff;
                short inf[] = new short[valueCount + 2];
                
                for (int i = 2; i < valueCount + 2; i++)
                    inf[i] = (short)((data[pos++]&0xff) | ((data[pos++]&0xff) << 8));

                // Element 1 is the record id in file order and element 0 is a flag word: 2 means
                // spawned, and 4 means the record takes no pooled sprite.
                inf[1] = (short)nextRecordId++;
                inf[0] = 0;

                if (inf[2] != 106)                    
                    objectRecords[objectRecordCount++] = inf;

                if (inf[2] == 19 || inf[2] == 0)
                    createSprite(inf);
                else if (inf[2] == 17)
                {
                    createSprite(inf);
                    // Types 17, 100, 101 and 105 are built at load time. Their id is then cleared
                    // to -1.
                    inf[1] = -1;                        
                }
                else
                if (inf[2] == 100 || inf[2] == 101 || inf[2] == 105)                      
                {
                    // Flag 4 leaves these records without a pooled sprite. Their cases in
                    // spawnSprite only add a trigger or an effect area.
                    inf[0] |= 4;
                    createSprite(inf);                        
                    inf[1] = -1;
                }
                else if (inf[2] == 106)            
                    areaRecords[areaRecordCount++] = inf; 
                else if (inf[2] == 20)
                {
                    // The position moves to the midpoint of two parameter offsets. For x = 100
                    // with offsets 0 and 40, x becomes 120.
                    inf[4] += (inf[8] + inf[10]) / 2;
                    inf[5] += (inf[9] + inf[11]) / 2;                     
                    sprite_mask |= 1L << inf[2];                        
                }
                else
                {
                    // The record expands into inf[10] extra records, each offset by the step in
                    // inf[11] and inf[12]. For x = 100, a count of 3 and a step of 30, the copies
                    // land at x = 130, 160 and 190.
                    if (inf[2] == 6 && inf.length > 12 && inf[10] > 0)  // copias mobibles
                    {
                        int cur_pos = objectRecordCount-1;
                        int total   = inf[10];

                        // The count is cleared before copying so that the copies carry 0 and are
                        // never expanded again.
                        inf[10] = 0;

                        for (int i = 0; i < total; i++ )
                        {
                            short copy[] = new short [inf.length];
                            int x = inf[4];
                            int y = inf[5];
                            int distx = inf[11];
                            int disty = inf[12];
                            
                            System.arraycopy(inf, 0, copy, 0, copy.length);
                            
                            copy[4] = (short)(x + distx * (1 + i));
                            copy[5] = (short)(y + disty * (1 + i));
                            copy[1] = (short)nextRecordId++;
                            objectRecords[objectRecordCount++] = copy;                                                   
                        }
                        objectRecords[cur_pos][10] = 0;
                    }                    
                    // Java masks a long shift count to 6 bits, so without this check type 64 would
                    // set bit 0.
                    if (inf[2] < 64)
                        sprite_mask |= 1L << inf[2];
                }
            }                
        }
        catch (Exception error)
        {
        }
    }

    private static Sprite createSprite(short info[])
    {
        return spawnSprite(-1, info);
    }

    private static Sprite spawnSprite(int mapIndex, short info[])
    {
        info[0] |= 2;
        int pos = 2;
        short type       = info[pos++];
        short linkId = info[pos++];
        short x          = info[pos++];
        short y          = info[pos++];
        short props      = info[pos++];
        short params[] = new short[info.length - 5 - 2];

        for (int i = 0; i < params.length; i++)
            params[i] = info[pos++];

        Sprite sprite = null;

        // A type 106 record given a map index is not spawned, and its spawned flag is cleared
        // again.
        if (type == 106 && mapIndex != -1)
        {
            info[0] &= ~2;
            return null;
        }

        // flag 4 marks records that never get a pooled sprite
        if ((info[0] & 4) == 0)
        {
            byte slot = findFreeSlot();
            // Types 0 and 19 always take slot 0, the Assets instance made in loadSpriteData, which
            // the cast to Assets below depends on.
            if (type == 19 || type == 0)
                slot = 0;
            // Taking a slot does not mark it used; only registerObject writes slotActiveIndex. A
            // null return below therefore leaves the slot free. When the pool is full, a fresh
            // sprite outside the pool is used.
            if (slot != -1)
            {
                (sprite = bufferSprites[slot]).reset();
                sprite.index = slot;
                sprite.mapIndex = (short)mapIndex;
                sprite.id = info[1];
            }
        }

        // With flag 4 set, sprite stays null. Only types whose case returns without touching
        // sprite (100, 101, 105) may carry that flag, because every other path reaches
        // sprite.setProperties.
        if (sprite == null && (info[0] & 4) == 0)
            sprite = new Sprite();

        switch (type)
        {
            case 0:
            case 19:
                Sprite.player = (Assets)sprite;
                Sprite.player.place(196608, x, y, params[0] != 0, type);
                break;
            case 1:
            case 37:
                Sprite.setup(sprite, 65537, type, x, y, params);
                break;
            case 4:
                Sprite.setup(sprite, 65542, type, x, y, params);
                break;
            case 5:
            case 7:
            case 8:
            case 15:
            case 16:
            case 18:
            case 22:
            case 23:
            case 24:
            case 32:
            case 33:
                if (type == 7 && params[1] == 3)
                    Sprite.setup(sprite, 52, type, x, y, params);
                else
                    Sprite.setup(sprite, Integer.MIN_VALUE, type, x, y, params);
                if (type == 5 && params[1] == 69)
                    sprite.flags |= 0x801a0;
                break;
            case 6:
                Sprite.setup(sprite, 65543, type, x, y, params);
                if (sprite.params[7] > 0)
                {
                    for (int i = 0; i < sprite.params[7]; i++)
                    {
                        short extra[] = new short[6];
                        extra[0] = (short)(sprite.state & 1);
                        extra[1] = (short)sprite.params[0];
                        extra[2] = (short)sprite.subType;
                        Sprite copy = Sprite.create(65543, 6, (sprite.x >> 8) + (i + 1) * sprite.params[8],
                                (sprite.y >> 8) + (i + 1) * sprite.params[9], extra);
                        copy.state = sprite.state;
                        copy.setProperties(props);
                    }
                    objectRecords[sprite.mapIndex][10] = 0;
                }
                break;
            case 9:
                Sprite.setup(sprite, 41, type, x, y, params);
                break;
            case 10:
                Sprite.setup(sprite, 42, type, x, y, params);
                break;
            case 11:
                if (params[1] != 20 && params[1] != 21)
                {
                    Sprite.setup(sprite, 65538, type, x, y, params);
                    sprite.flags |= 0x1ef;
                    break;
                }
                Sprite.setup(sprite, Integer.MIN_VALUE, type, x, y, params);
                sprite.flags |= 0x42000;
                break;
            case 12:
                Sprite.setup(sprite, 44, type, x, y, params);
                break;
            case 13:
                Sprite.setup(sprite, 45, type, x, y, params);
                break;
            case 14:
                Sprite.boss = Sprite.setup(sprite, 65539, type, x, y, params);
                break;
            case 17:
                Sprite.setup(sprite, 65547, type, x, y, params);
                break;
            case 20:
                Sprite.setup(sprite, 48, type, x, y, params);
                break;
            case 25:
                Sprite.setup(sprite, 50, type, x, y, params);
                break;
            case 26:
                Sprite.setup(sprite, 51, type, x, y, params);
                break;
            case 27:
                Sprite.setup(sprite, 53, type, x, y, params);
                sprite.flags |= 0x1e0;
                break;
            case 28:
                Sprite.setup(sprite, 54, type, x, y, params);
                break;
            case 30:
                if (params[1] == 25)
                {
                    Sprite.setup(sprite, 61, type, x, y, params);
                    break;
                }
                Sprite.boss = Sprite.setup(sprite, 55, type, x, y, params);
                Sprite.boss.activate();
                break;
            case 31:
                Sprite.setup(sprite, 56, type, x, y, params);
                break;
            case 34:
                Sprite.setup(sprite, 62, type, x, y, params);
                break;
            case 36:
                Sprite.setup(sprite, Integer.MIN_VALUE, type, x, y, params);
                sprite.flags |= 0x801a0;
                break;
            case 38:
                Sprite.setup(sprite, 65545, type, x, y, params);
                break;
            case 39:
                Sprite.setup(sprite, 65548, type, x, y, params);
                break;
            case 40:
                Sprite.setup(sprite, Integer.MIN_VALUE, type, x, y, params);
                sprite.flags |= 0x42000;
                break;
            case 100:
                // props & 0xffff passes props as unsigned, so -1 becomes 65535.
                addPathNode(new int[] {linkId, 0, props & 0xffff, x, y, params[0]});
                return null;
            case 101:
                addPathNode(new int[] {linkId, 1, props & 0xffff, x, y, params[0]});
                return null;
            case 102:
                Sprite.setup(sprite, 37, -1, x, y, params);
                break;
            case 103:
                Sprite.setup(sprite, 38, -1, x, y, params);
                break;
            case 104:
                Sprite.setup(sprite, 39, -1, x, y, params);
                break;
            case 105:
                // area snapped to the 20 pixel grid, in fixed point
                regions[regionCount] = new int[4];
                // (v + 10) / 20 * 20 rounds to the nearest multiple of 20 for non-negative v, and
                // << 8 converts to fixed point. For example, x = 33 gives 40, then 10240.
                regions[regionCount][0] = (x + 10) / 20 * 20 << 8;
                regions[regionCount][1] = (y + 10) / 20 * 20 << 8;
                regions[regionCount][2] = (x + params[0] + 10) / 20 * 20 << 8;
                regions[regionCount][3] = (y + params[1] + 10) / 20 * 20 << 8;
                regionCount++;
                return null;
            case 106:
                Sprite.setup(sprite, 40, type, x, y, params);
                break;
            default:
                return null;
        }

        sprite.setProperties(props);
        sprite.linkId = linkId;
        assignSpriteSheet(type, sprite);
        return sprite;
    }

    static void assignSpriteSheet(int type, Sprite sprite)
    {
        if (type < sprites.length)
        {
            ((AnimationBase)sprite).sheet = sprites[type];
            sprite_mask |= 1L << type;
        }
    }

    /**
     * Selection-style swaps, O(n²), and not stable for equal x.
     */
    private static void sortSpritesFrom(int start)
    {
        // Orders the records from start onward by x, ascending, using swaps. This changes each
        // record's objectRecords index, but the id in element 1 stays with it.
        for (int i = start; i < objectRecordCount - 1; i++)
            for (int j = i; j < objectRecordCount; j++)
                if (objectRecords[i][4] > objectRecords[j][4])
                {
                    short tmp[] = objectRecords[i];
                    objectRecords[i] = objectRecords[j];
                    objectRecords[j] = tmp;
                }
    }
  
    static void registerObject(Sprite sprite)
    {                              
        // The cap of 40 matches the pool size. sprite.index must be a pool slot from 0 to 39,
        // because it indexes slotActiveIndex.
        if (activeObjectCount < 40)
        { 
            activeObjects[activeObjectCount] = sprite;
            slotActiveIndex[sprite.index]    = (byte)activeObjectCount;
            activeObjectCount++;                
        }                   
    }
    
    private static void addActiveSprite(Sprite sprite)
    {                              
        if (mActiveSpriteCount < 29)
        {   
            mActiveSprites[mActiveSpriteCount] = sprite;
            mActiveSpriteCount++;                
        }                   
    }
    
    static void removeObject(Sprite sprite)
    {           
        if (sprite == null)
            return;                     

        // Removed ids are queued in removedIds until it is full, after which further ids are
        // dropped.
        if (sprite.id != -1)
            if (removedIdCount < removedIds.length)
            {
                removedIds[removedIdCount++] = (short)sprite.id;
            }
            
        short info [][] = objectRecords;

        // Ids above 20000 belong to records in fixedRecords rather than objectRecords.
        if (sprite.id > 20000)
            info = fixedRecords; 

        // Flag 4 on the record means a later spawn of it takes no pooled sprite.
        sprite.state |= 0x40000;
        if (sprite.mapIndex != -1 && info[sprite.mapIndex] != null)                                
            info[sprite.mapIndex][0] |= 4; 
        
        detachObject(sprite);                                       
        
        if (sprite.id > 20000)
        {
            if (sprite.mapIndex != -1)
                info[sprite.mapIndex] = null;
            fixedRecordCount--;
        }
       
        if (sprite.type == 40 && sprite.code == 1 && 
                activeSprite == sprite)
        {
            activeSprite.code = 0;
            activeSprite = null;
            sprite.release();
        }
    }
    
    private static void detachObject(Sprite sprite)
    {      
        if (sprite == null)
            return;
        
        short info [][] = objectRecords;
        
        if (sprite.id > 20000)
            info = fixedRecords;                

        byte i;
        
        if ((i = slotActiveIndex[sprite.index]) < 0)
            return;
        
        // Swap-remove: the last active sprite moves into the freed position, so list order is not
        // kept and the list stays packed from 0 to activeObjectCount - 1.
        activeObjects[i] = activeObjects[activeObjectCount-1];
        if (sprite.mapIndex != -1 && info[sprite.mapIndex] != null)                
            info[sprite.mapIndex][0] &= ~2;                

        // Keep this line before the next one. When the removed sprite was last in the list,
        // activeObjects[i] is that same sprite, so the -1 written next must overwrite the i
        // written here.
        slotActiveIndex[activeObjects[i].index]  = i;
        slotActiveIndex[sprite.index]    = -1;
        activeObjects[activeObjectCount-1] = null;

        activeObjectCount--;   

        // A detached sprite must not stay referenced as boss or hovered.
        if (sprite == Sprite.boss)
            Sprite.boss = null;
        if (sprite == Sprite.hovered)
            Sprite.hovered = null;
    }
   
    // Quitar los sprites lejanos del user
    private static void cullOffscreen()
    {
        Sprite  cur;

        // The count is taken once, but detachObject shrinks the list and moves the last sprite
        // into position i. That moved sprite is not checked again until the next call.
        for (int i = 0,count = activeObjectCount; i < count; i++)
        {                      
            if (i >= activeObjectCount)
            {
                activeObjects[i] = null;
                continue;                
            } 
            if ((cur = activeObjects[i]) != activeSprite &&
                cur != Sprite.boss && cur != Sprite.hovered && 
                cur != Sprite.held    && cur != Sprite.grabbed &&
                cur.type != 60 && cur.type != 58 && 
                cur.type != 55 && cur.type != 59 &&
                cur.type != 1073741824 && cur.type != 49 && 
                 !(cur.type == 37 && cur.params[2] == 3) && 
                 !(cur.type == 65543 && cur.params[2] == 1) && 
                 !(cur.type == 45 && cur.timer > 0)
                 )                    
            {
                
                // Sprites on the belt are never culled.
                if (Sprite.belt != null)
                {
                    boolean skip = false;
                    for (int j = 0; j < Sprite.belt.length; j++)
                        if (cur == Sprite.belt[j])
                        {
                            skip = true;
                            break;
                        }
                    if (skip)
                        continue;
                }                    
                int distX = cur.x;                

                // The test uses horizontal distance only, in 8-bit fixed point. With clipWidth
                // 240, a sprite more than 260 << 8 = 66560 units left or right of the player is
                // detached.
                if ((Sprite.player.x - distX) > ((clipWidth + 20) << 8) ||
                    (Sprite.player.x - distX) < -((clipWidth + 20) << 8))
                    detachObject(cur); 
            }   
        }
    }
    
    static int getCollision(int x, int y)
    {
        int index;
        // Cells outside the map always report 1. An exception inside, such as collisionCells being
        // shorter than the map, reports 0.
        if (x < 0 || x >= mapColumns || y < 0 || y >= mapRows)
            return 1;
        
        try
        {        
            index = (x + y * mapColumns);
            byte bitsPerCell = 2;        
            byte bit   = (byte)(index % 4);
            // Each cell takes 2 bits and each byte holds 4 cells, lowest bits first. For x = 5, y
            // = 1 and 80 columns, index 85 reads byte 21 with mask 0x0C shifted down by 2, giving
            // a value from 0 to 3.
            return (collisionCells[index / 4] & ((0x03 << (bit * bitsPerCell)))) >> bit * bitsPerCell;
        }
        catch (Exception error)
        {
        }
        return 0;
    }

    // Runs once the level pack is closed after the map entries; the steps before it leave nothing to finish.
    private static void finishLoad()
    {
    }

  public static boolean mRunning;
  public static boolean mFinished;
  static int mViewMode;
  static int mViewOffset;
  static int mCameraX;
  static int mCameraY;
  public static int mCameraMinX;
  public static int mCameraMinY;
  static int[] mViewBounds = new int[4];
  static int[] mActiveBounds = new int[4];
  static byte[][] mSoundData = new byte[20][];
  static boolean[] mSoundLoaded = new boolean[20];
  static Player[] mSoundPlayers = new Player[20];
  static Player mCurrentPlayer = null;
  static int mPointerRawX;
  static Image mBufferImage;
  public static int[] mIndexTable;
  public static int[] mValueTable;
  public static int mMapOffsetX;
  public static int mMapOffsetY;
  public static int mMapWidth;
  public static int mMapHeight;
  public static int mTileWidth;
  public static int mTileHeight;
  public static int mTileColumns;
  public static int mTileRows;
  public static int mLayerSpeedX;
  public static int mLayerSpeedY;
  public static int mCameraLead;
  public static int mCameraShiftX;
  public static int mCameraShiftTimer;
  public static boolean mCameraHold;
  public static boolean mCameraFrozen;
  public static int mShakeOffsetX;
  public static int mShakeOffsetY;
  public static int mShakeTimer;
  public static int mShakeDuration;
  public static int mShakeAmountX;
  public static int mShakeAmountY;
  static int mKeysHeld;
  static int mKeysPressed;
  static int mPointerMoveX;
  static int mPointerMoveY;
  static int trackWait;

  // Sprites with depth <= -10 are drawn behind the map layers, the rest in front
  private static void drawSprites()
  {
    try
    {
      boolean layersDrawn = false;
      for( int i = 0; i < mSortedSpriteCount; i++ )
      {
        Sprite sprite = mSortedSprites[i];
        // Both map layers are drawn once, just before the first sprite with depth above -10.
        if( !layersDrawn && sprite.depth > -10 )
        {
          MapLayers.draw( GameEngine.graphics, 0, 20, 0 );
          MapLayers.draw( GameEngine.graphics, 0, 20, 1 );
          layersDrawn = true;
        }
        sprite.draw();
      }
      if( !layersDrawn )
      {
        MapLayers.draw( GameEngine.graphics, 0, 20, 0 );
        MapLayers.draw( GameEngine.graphics, 0, 20, 1 );
      }
      return;
    } catch( Exception e ) {
      return;
    }
  }

  /**
   * Lower depth is drawn first. On equal depth, the sprite with the larger or equal x goes first.
   */
  private static boolean isDrawnBefore( Sprite first, Sprite second )
  {
    if( first.depth == second.depth )
    {
      return first.x >= second.x;
    }
    return first.depth < second.depth;
  }

  private static void insertAt( Sprite[] sprites, Sprite sprite, int index, int count )
  {
    if( index >= 0 && index < sprites.length )
    {
      // Shifts entries index to count-1 up by one and writes sprites[count], so count must be
      // below sprites.length. An out-of-range index leaves the array untouched.
      for( int i = count; i > index; i-- )
      {
        sprites[i] = sprites[i - 1];
      }
      sprites[index] = sprite;
    }
  }

  public static Sprite findSprite( int id )
  {
    // Negative ids never match.
    if( id < 0 )
    {
      return null;
    }
    for( int i = 0; i < activeObjectCount; i++ )
    {
      Sprite sprite = activeObjects[i];
      if( sprite != null && sprite.id == id )
      {
        return sprite;
      }
    }
    return null;
  }

  private static void addSorted( Sprite sprite )
  {
    // The sorted list holds at most 24 sprites. Any further sprite is left undrawn this frame.
    if( mSortedSpriteCount >= 24 )
    {
      return;
    }
    // Inserts before the first entry the sprite is drawn before, so mSortedSprites stays ordered
    // by isDrawnBefore.
    for( int i = 0; i < mSortedSpriteCount; i++ )
    {
      if( isDrawnBefore( sprite, mSortedSprites[i] ) )
      {
        insertAt( mSortedSprites, sprite, i, mSortedSpriteCount );
        mSortedSpriteCount++;
        return;
      }
    }
    insertAt( mSortedSprites, sprite, mSortedSpriteCount, mSortedSpriteCount );
    mSortedSpriteCount++;
  }

  public static boolean isActive( Sprite sprite )
  {
    if( (sprite.state & 0x40000) != 0 )
    {
      return false;
    }
    if( sprite.visibleFlags == 0 )
    {
      return false;
    }
    if( (sprite.state & 0x40000000) != 0 )
    {
      return true;
    }
    if( (sprite.state & 0x200000) != 0 && ((sprite.visibleFlags & 2) != 0 || (sprite.state & 0x400000) != 0) )
    {
      return true;
    }
    return false;
  }

  private static boolean isDrawable( Sprite sprite )
  {
    if( (sprite.state & 0x40000) != 0 )
    {
      return false;
    }
    if( sprite.visibleFlags == 0 )
    {
      return false;
    }
    if( (sprite.state & 0x80000000) != 0 )
    {
      return true;
    }
    if( (sprite.state & 0x200000) == 0 && sprite.type != 44 || (sprite.visibleFlags & 1) == 0 && (sprite.state & 0x400000) == 0 )
    {
      return sprite.type == 65547;
    }
    return true;
  }

  // Binary searches the x-sorted object list for an entry near the player,
  // then spawns the entries in view to its left and to its right.
  private static void spawnNearbyObjects( short[][] objects, int count )
  {
    // Requires objects sorted by x ascending for the search to work. The step counter caps the
    // loop at count passes. object[4] and object[5] are in pixels; shifting by 8 matches the
    // 1/256-pixel units of sprite positions.
    int low = 0;
    int high = count - 1;
    int index = count >> 1;
    int steps = 0;
    int found = -1;
    do
    {
      steps++;
      short[] object = objects[index];
      if( object != null )
      {
        if( found != -1 )
        {
          int objectX = object[4] << 8;
          int objectY = object[5] << 8;
          boolean inRange = objectX - Sprite.player.x > -(clipWidth << 8);
          if( Sprite.cameraLimit != null )
          {
            int leftEdge = Sprite.player.x - (clipWidth << 8);
            // With a camera limit, the left scan reaches whichever is further left: params[0] or
            // one view width left of the player.
            inRange = objectX > (Sprite.cameraLimit.params[0] < leftEdge ? Sprite.cameraLimit.params[0] : leftEdge);
          }
          while( inRange )
          {
            // Spawns only entries within one view height of the player, with object[2] not 106 and
            // flags 2 and 4 of object[0] clear.
            if( object != null && object[2] != 106 && objectY - Sprite.player.y > -(clipHeight << 8) && objectY - Sprite.player.y < clipHeight << 8 && (object[0] & 4) == 0
                && (object[0] & 2) == 0 )
            {
              spawnSprite( index, object );
            }
            if( --index < 0 )
            {
              break;
            }
            object = objects[index];
            // A null entry keeps the previous entry's coordinates for the range test.
            if( object != null )
            {
              objectX = object[4] << 8;
              objectY = object[5] << 8;
            }
            inRange = objectX - Sprite.player.x > -(clipWidth << 8);
            if( Sprite.cameraLimit != null )
            {
              int leftEdge = Sprite.player.x - (clipWidth << 8);
              inRange = objectX > (Sprite.cameraLimit.params[0] < leftEdge ? Sprite.cameraLimit.params[0] : leftEdge);
            }
          }
          int rightIndex = found;
          short[] entry = objects[rightIndex];
          int entryX = entry[4] << 8;
          int entryY = entry[5] << 8;
          boolean inRangeRight = entryX - Sprite.player.x < clipWidth << 8;
          if( Sprite.cameraLimit != null )
          {
            int rightEdge = Sprite.player.x + (clipWidth << 8);
            // With a camera limit, the right scan reaches whichever is further right: params[2] or
            // one view width right of the player.
            inRangeRight = entryX < (Sprite.cameraLimit.params[2] > rightEdge ? Sprite.cameraLimit.params[2] : rightEdge);
          }
          while( inRangeRight )
          {
            if( entry != null && entry[2] != 106 && entryY - Sprite.player.y > -(clipHeight << 8) && entryY - Sprite.player.y < clipHeight << 8 && (entry[0] & 4) == 0
                && (entry[0] & 2) == 0 )
            {
              spawnSprite( rightIndex, entry );
            }
            rightIndex++;
            if( rightIndex > count - 1 )
            {
              return;
            }
            entry = objects[rightIndex];
            if( entry != null )
            {
              entryX = entry[4] << 8;
              entryY = entry[5] << 8;
            }
            inRangeRight = entryX - Sprite.player.x < clipWidth << 8;
            if( Sprite.cameraLimit != null )
            {
              int rightEdge = Sprite.player.x + (clipWidth << 8);
              inRangeRight = entryX < (Sprite.cameraLimit.params[2] > rightEdge ? Sprite.cameraLimit.params[2] : rightEdge);
            }
          }
          return;
        }
        int objectX = object[4] << 8;
        if( Sprite.player.x - objectX > clipWidth << 8 )
        {
          low = index;
          index = (index + high) / 2;
        }
        else if( Sprite.player.x - objectX < -(clipWidth << 8) )
        {
          high = index;
          index = (low + high) / 2;
        }
        else
        {
          // The next pass keeps this index and takes the found branch, which scans left and then
          // right from it.
          found = index;
        }
      }
      else
      {
        // A null entry moves the search one slot on.
        index++;
      }
    } while( steps < count );
  }

  private static void updateSprites()
  {
    try
    {
      mSortedSpriteCount = 0;
      mActiveSpriteCount = 0;
      if( trackActive )
      {
        if( trackSkippable && isKeyDown( 32768, true ) )
        {
          finishTrack();
          // Clearing all keys stops the skip press from also acting in play.
          clearKeys( -1 );
        }
        else
        {
          // Slots 39 down to 0 are read, so trackActors needs at least 40 entries.
          for( int i = 39; i >= 0; i-- )
          {
            Sprite sprite = trackActors[i];
            if( sprite != null )
            {
              sprite.updateVisibility();
              if( isDrawable( sprite ) )
              {
                addSorted( sprite );
              }
            }
          }
        }
      }
      if( areaRecordCount > 0 )
      {
        for( int i = 0; i < areaRecordCount; i++ )
        {
          short[] area = areaRecords[i];
          if( area != null )
          {
            int areaX = area[4] << 8;
            int areaY = area[5] << 8;
            int areaWidth = area[7] << 8;
            int areaHeight = area[8] << 8;
            // The inside test is strict. Spawning sets flag 2, so an area fires once until a
            // checkpoint restore clears it.
            if( Sprite.player.x < areaX + areaWidth && Sprite.player.x > areaX && Sprite.player.y < areaY + areaHeight && Sprite.player.y > areaY
                && (area[0] & 4) == 0 && (area[0] & 2) == 0 )
            {
              createSprite( area );
            }
          }
        }
      }
      spawnNearbyObjects( objectRecords, objectRecordCount );
      if( fixedRecordCount > 0 )
      {
        // All 15 slots are read whatever fixedRecordCount is. Only the right and vertical extents
        // are tested, with no left bound.
        for( int i = 0; i < 15; i++ )
        {
          short[] object = fixedRecords[i];
          if( object != null )
          {
            int objectX = object[4] << 8;
            int objectY = object[5] << 8;
            if( objectX - Sprite.player.x < clipWidth << 8 && objectY - Sprite.player.y > -(clipHeight << 8) && objectY - Sprite.player.y < clipHeight << 8
                && (object[0] & 4) == 0 && (object[0] & 2) == 0 )
            {
              spawnSprite( i, object );
            }
          }
        }
      }
      // The player is added before other map sprites, so the 24-entry cap drops them rather than
      // the player. Overlay sprites are added before it.
      addSorted( Sprite.player );
      addActiveSprite( Sprite.player );
      for( int i = 0; i < activeObjectCount; i++ )
      {
        Sprite sprite = activeObjects[i];
        if( sprite != null && sprite != Sprite.player )
        {
          sprite.updateVisibility();
          // These types get both visibility bits after updateVisibility, whatever it decided.
          if( sprite.type == 1073741824 || sprite.type == 49 || sprite.type == 58 || sprite.type == 37 && sprite.params[2] == 3 )
          {
            sprite.visibleFlags |= 1;
            sprite.visibleFlags |= 2;
          }
          if( isDrawable( sprite ) )
          {
            addSorted( sprite );
          }
          if( (sprite.state & 0x40000) == 0 && (isActive( sprite ) || sprite == Sprite.boss || sprite == activeSprite || sprite == Sprite.anchorSprite || sprite.type == 40
              || sprite.type == 65543 && sprite.params[2] == 1 || sprite.type == 45 && sprite.timer > 0) )
          {
            // Sprites kept active for a reason other than isActive are also given visibility bit
            // 2.
            if( sprite == Sprite.boss || sprite == activeSprite || sprite == Sprite.anchorSprite || sprite.type == 40 || sprite.type == 65543 && sprite.params[2] == 1
                || sprite.type == 45 && sprite.timer > 0 )
            {
              sprite.visibleFlags |= 2;
            }
            addActiveSprite( sprite );
          }
        }
      }
      // Sprites of type Integer.MIN_VALUE are stepped after all others
      for( int i = 0; i < mActiveSpriteCount; i++ )
      {
        Sprite sprite = mActiveSprites[i];
        if( sprite.type != Integer.MIN_VALUE )
        {
          sprite.step();
        }
      }
      for( int i = 0; i < mActiveSpriteCount; i++ )
      {
        Sprite sprite = mActiveSprites[i];
        if( sprite.type == Integer.MIN_VALUE )
        {
          sprite.step();
        }
      }
      for( int i = 0; i < mActiveSpriteCount; i++ )
      {
        // Frames are not advanced for the player in action 7 or for types 42, 43, 47 and 57.
        if( (mActiveSprites[i] != Sprite.player || mActiveSprites[i].action != 7) && mActiveSprites[i].type != 42 && mActiveSprites[i].type != 43
            && mActiveSprites[i].type != 47 && mActiveSprites[i].type != 57 )
        {
          mActiveSprites[i].update( GameEngine.deltaTime );
        }
      }
      finishSpriteUpdate();
      return;
    } catch( Exception e ) {
      return;
    }
  }

  private static int clamp( int value, int min, int max )
  {
    // When min exceeds max the result is max.
    return Math.min( Math.max( value, min ), max );
  }

  // Eases the camera towards its target by a step that shrinks with the distance
  private static int cameraStep( int delta )
  {
    int sign;
    if( delta > 0 )
    {
      sign = 1;
    }
    else if( delta == 0 )
    {
      sign = 0;
    }
    else
    {
      sign = -1;
    }
    // Worked steps: a distance of 100 moves 22, 30 moves 16, 10 moves 8, 6 moves 5 and 3 moves 1.
    // The step never exceeds the distance, so the camera cannot overshoot and always arrives.
    int step = delta * sign;
    if( step > 44 )
    {
      step = 22;
    }
    else if( step >= 22 )
    {
      step = 16;
    }
    else if( step >= 6 )
    {
      step = step * 70 / 100 + 1;
    }
    else if( step > 1 )
    {
      step = 1;
    }
    return step * sign;
  }

  private static void updateFollowCamera( boolean snap )
  {
    int lead = 60;
    int targetY = Sprite.player.y;
    int targetX;
    if( mCameraShiftX != 0 && !mCameraFrozen )
    {
      // The shake restarts on every update while the shift lasts.
      startShake( 0, 3, 4 );
      mCameraShiftTimer += GameEngine.deltaTime;
      if( mCameraShiftTimer > 3 * GameEngine.deltaTime )
      {
        if( mCameraShiftX - Sprite.player.x < 0 )
        {
          // 6656 is 26 pixels in 1/256-pixel units. Once three updates' worth of time has passed,
          // the shift moves toward the player by its velocity plus 26 pixels each update. It is
          // cleared once within 26 pixels.
          mCameraShiftX = mCameraShiftX + Sprite.player.velocityX + 6656;
        }
        if( mCameraShiftX - Sprite.player.x > 0 )
        {
          mCameraShiftX = mCameraShiftX + Sprite.player.velocityX - 6656;
        }
      }
      targetX = Sprite.player.x;
      if( Math.abs( mCameraShiftX - Sprite.player.x ) <= 6656 && mCameraShiftTimer > 3 * GameEngine.deltaTime )
      {
        mCameraShiftX = 0;
      }
    }
    else
    {
      mCameraShiftX = 0;
      if( Sprite.partner != null && Sprite.partner.action != 0 && GameEngine.abs( Sprite.player.x - Sprite.partner.x ) > GameEngine.screenWidth() / 5 << 8 )
      {
        // Keep the player and the partner in view together
        targetX = Sprite.player.x * 1 / 5 + Sprite.partner.x * 4 / 5;
        targetY = (Sprite.player.y >> 1) + (Sprite.partner.y >> 1);
      }
      else
      {
        targetX = Sprite.player.x;
      }
    }
    if( isKeyUp( 16416, true ) )
    {
      mCameraHold = false;
    }
    int leadTarget;
    if( Sprite.player.action == 2 )
    {
      if( Sprite.player.params[0] < 0 )
      {
        lead = -60;
      }
      // The lead is 60 pixels at a speed of 5120 and scales linearly, so 2560 gives 30. A negative
      // params[0] turns it left.
      leadTarget = lead * Sprite.player.speed / 5120;
    }
    else
    {
      if( (Sprite.player.state & 1) != 0 )
      {
        // Bit 0 of state (facing left) turns the lead left.
        lead = -60;
      }
      leadTarget = lead * Math.abs( Sprite.player.velocityX ) / 5120;
    }
    if( mCameraLead != leadTarget )
    {
      // The lead moves 4 pixels per update and snaps to the target once within 4.
      if( mCameraLead < leadTarget )
      {
        mCameraLead += 4;
      }
      if( mCameraLead > leadTarget )
      {
        mCameraLead -= 4;
      }
      if( Math.abs( mCameraLead - leadTarget ) <= 4 )
      {
        mCameraLead = leadTarget;
      }
    }
    if( mCameraFrozen )
    {
      mCameraLead = 0;
    }
    // Puts the target at the horizontal centre, plus the lead, and two thirds of the view height
    // down.
    int cameraX = (targetX >> 8) - (clipWidth >> 1) + mCameraLead + mShakeOffsetX;
    int cameraY = (targetY >> 8) - (clipHeight << 1) / 3 + mShakeOffsetY;
    if( isFirstBossLevel( currentLevel ) && (Sprite.player.frame == 239 || Sprite.player.frame == 240) )
    {
      cameraY += Sprite.player.extents[3] - Sprite.player.extents[1] >> 8;
    }
    // The cameraDelay countdown only ticks when the level and boss tests before it pass,
    // because && stops early. Moving it within the condition changes when the camera starts
    // snapping. A true snap always snaps.
    if( !isFirstBossLevel( currentLevel ) && (!isBossLevel( currentLevel ) || Sprite.boss == null || Sprite.boss.action == 15 || Sprite.boss.action == 14 || Sprite.boss.action == 16
        || Sprite.boss.action == 19 || Sprite.boss.action == 28) && Sprite.cameraDelay-- <= 0 || snap )
    {
      mCameraX = clamp( cameraX, mCameraMinX, maxCameraX );
      mCameraY = cameraY;
    }
    else
    {
      // The target is clamped before easing, so the camera only eases toward a reachable point.
      int clampedX = clamp( cameraX, mCameraMinX, maxCameraX );
      mCameraX += cameraStep( clampedX - mCameraX );
      int clampedY = clamp( cameraY, mCameraMinY, maxCameraY );
      mCameraY += cameraStep( clampedY - mCameraY );
    }
    if( mCameraX > maxCameraX )
    {
      mCameraX = maxCameraX;
    }
    if( mCameraY > maxCameraY )
    {
      mCameraY = maxCameraY;
    }
    if( mCameraX < mCameraMinX )
    {
      mCameraX = mCameraMinX;
    }
    if( mCameraY < mCameraMinY )
    {
      mCameraY = mCameraMinY;
    }
  }

  public static void startShake( int amountX, int amountY, int duration )
  {
    mShakeTimer = 0;
    // The duration is given in updates and stored in deltaTime units to match mShakeTimer.
    mShakeDuration = duration * GameEngine.deltaTime;
    mShakeAmountX = amountX;
    mShakeAmountY = amountY;
  }

  private static void updateShake()
  {
    if( mShakeTimer < mShakeDuration )
    {
      // The offset flips between +amount and -amount each update. An amount of 0 leaves that axis
      // still.
      mShakeOffsetX = mShakeOffsetX == mShakeAmountX ? -mShakeAmountX : mShakeAmountX;
      mShakeOffsetY = mShakeOffsetY == mShakeAmountY ? -mShakeAmountY : mShakeAmountY;
      mShakeTimer += GameEngine.deltaTime;
      return;
    }
    mShakeDuration = 0;
    mShakeOffsetX = 0;
    mShakeOffsetY = 0;
  }

  private static void updateFixedCamera()
  {
    // X snaps to the fixed position while Y eases.
    mCameraX = cameraTargetX >> 8;
    mCameraY += cameraStep( (cameraTargetY >> 8) - mCameraY );
  }

  private static void updateCamera( boolean snap )
  {
    switch( cameraMode )
    {
      case 0:
        updateFollowCamera( snap );
        break;
      case 1:
        updateFixedCamera();
        break;
      // Other modes leave the camera where it is. Clamping and bounds below still apply.
      default:
        break;
    }
    // Boss levels leave X unclamped here.
    if( !isFirstBossLevel( currentLevel ) && !isBossLevel( currentLevel ) )
    {
      mCameraX = clamp( mCameraX, mCameraMinX, maxCameraX );
    }
    mCameraY = clamp( mCameraY, mCameraMinY, maxCameraY );
    MapLayers.setPosition( 0, mCameraX, mCameraY );
    MapLayers.setPosition( 1, mCameraX, mCameraY );
    // Bounds are in 1/256-pixel units.
    mViewBounds[0] = mCameraX << 8;
    mViewBounds[1] = mCameraY << 8;
    mViewBounds[2] = mCameraX + clipWidth << 8;
    mViewBounds[3] = mCameraY + clipHeight << 8;
    // The active area reaches 70% of the view width beyond each edge
    mActiveBounds[0] = mCameraX - clipWidth * 70 / 100 << 8;
    // A view width of 400 gives a 280-pixel margin. The vertical margin also uses the width.
    mActiveBounds[1] = mCameraY - clipWidth * 70 / 100 << 8;
    mActiveBounds[2] = mCameraX + clipWidth + clipWidth * 70 / 100 << 8;
    mActiveBounds[3] = mCameraY + clipHeight + clipWidth * 70 / 100 << 8;
  }

  private static void resetKeys()
  {
    mKeysHeld = 0;
    mKeysPressed = 0;
    mKeysState = 0;
  }

  protected static void onKeyPressed( int keyCode )
  {
    mKeysState |= keyMask( keyCode );
  }

  protected static void onKeyReleased( int keyCode )
  {
    // The key history is a ring buffer that wraps to 0.
    enteredDigits[digitCount] = digitValue( keyCode );
    if( keyCode == 35 )
    {
      inputComplete = true;
    }
    digitCount++;
    if( digitCount >= enteredDigits.length )
    {
      digitCount = 0;
    }
    int mask = keyMask( keyCode );
    // If an update has already seen the press, the key leaves the state now. Otherwise the state
    // keeps it, so the next update still reports the press, and the release is recorded in
    // mKeysReleased.
    if( (mKeysHeld & mask) != 0 )
    {
      mKeysState &= ~mask;
      return;
    }
    // Released before the press was seen by an update
    mKeysReleased |= mask;
  }

  private static int keyMask( int keyCode )
  {
    // Negative codes are made positive before the lookup. Codes 1 to 7 map to bits 1024 to 65536
    // and digits 0 to 9 to bits 1 to 512. '#' maps to 524288 and '*' to 262144. Anything else
    // gives 0.
    if( keyCode < 0 )
    {
      keyCode = -keyCode;
    }
    switch( keyCode )
    {
      case -7:
      case 7:
        return 65536;
      case -6:
      case 6:
        return 32768;
      case -5:
      case 5:
        return 16384;
      case -4:
      case 4:
        return 8192;
      case -3:
      case 3:
        return 4096;
      case -2:
      case 2:
        return 2048;
      case -1:
      case 1:
        return 1024;
      case 35:
        return 524288;
      case 42:
        return 262144;
      case 48:
        return 1;
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 53:
        return 32;
      case 54:
        return 64;
      case 55:
        return 128;
      case 56:
        return 256;
      case 57:
        return 512;
      default:
        return 0;
    }
  }

  public static boolean isAnyKey( boolean held )
  {
    if( held )
    {
      return mKeysHeld != 0;
    }
    return mKeysPressed != 0;
  }

  public static boolean isKeyDown( int mask, boolean held )
  {
    if( held )
    {
      return (mask & mKeysHeld) != 0;
    }
    return (mask & mKeysPressed) != 0;
  }

  private static boolean isKeyUp( int mask, boolean held )
  {
    if( held )
    {
      return (mask & mKeysHeld) == 0;
    }
    return (mask & mKeysPressed) == 0;
  }

  public static void clearKeys( int mask )
  {
    // A mask of -1 clears every key.
    mKeysHeld &= ~mask;
    mKeysPressed &= ~mask;
    mKeysState &= ~mask;
  }

  private static void clearAllKeys()
  {
    clearKeys( -1 );
  }

  private static void updateKeys()
  {
    // A key counts as pressed only on the first update it appears in the state. This must run once
    // per update before any isKeyDown check.
    mKeysPressed = ~mKeysHeld & mKeysState;
    mKeysHeld = mKeysState;
    // A key released before an update saw it counts as pressed for this one update only; the other
    // keys stay down.
    mKeysState &= ~mKeysReleased;
    mKeysReleased = 0;
    if( screenState == 13 )
    {
      if( boxShown && trackActive && (boxCursorFrames >= 16 || boxCursor == null) && isKeyDown( 16416, false ) )
      {
        boxPage++;
        if( boxPage >= boxPageCount )
        {
          trackWait = 0;
          boxShown = false;
          HudPanel.setVisible( true );
          waitingForBox = false;
        }
        // Dropping these bits from the state ends their hold on the next update, so one press
        // turns one page.
        mKeysState &= ~0x4020;
      }
      if( Assets.blockTimer > 0 )
      {
        // blockTimer counts down once per update. While it is non-zero, the blocked keys are
        // hidden from held and pressed but stay in the state.
        Assets.blockTimer--;
      }
      if( Assets.blockTimer != 0 )
      {
        mKeysHeld &= ~Assets.blockedKeys;
        mKeysPressed &= ~Assets.blockedKeys;
      }
    }
  }

  protected final void pointerPressed( int x, int y )
  {
    int touchX;
    int touchY;
    if( !screenRotated )
    {
      mPointerRawX = x;
      touchX = y;
      // Touches are turned to screen coordinates. Unrotated, x 40 and y 100 give (100, 200).
      // Rotated, the same touch gives (300, 40).
      touchY = 240 - mPointerRawX;
    }
    else
    {
      mPointerRawX = x;
      touchX = 400 - y;
      touchY = mPointerRawX;
    }
    // In state 20 the menu takes pointer input alone.
    if( screenState == 20 )
    {
      MenuScreen.press( touchX, touchY );
      return;
    }
    mPointerPressed = true;
    if( screenState == 13 )
    {
      HudPanel.press( touchX, touchY );
    }
    mPointerPressY = touchY;
    mPointerX = touchX;
    mPointerY = touchY;
  }

  protected final void pointerReleased( int x, int y )
  {
    int touchX;
    int touchY;
    if( !screenRotated )
    {
      mPointerRawX = x;
      touchX = y;
      touchY = 240 - mPointerRawX;
    }
    else
    {
      mPointerRawX = x;
      touchX = 400 - y;
      touchY = mPointerRawX;
    }
    if( screenState == 20 )
    {
      MenuScreen.release( touchX, touchY );
      return;
    }
    if( screenState == 13 )
    {
      HudPanel.release( touchX, touchY );
    }
    mPointerReleased = true;
    mPointerX = touchX;
    mPointerY = touchY;
    mPointerMoveX = 0;
    mPointerMoveY = 0;
  }

  protected final void pointerDragged( int x, int y )
  {
    int touchX;
    int touchY;
    if( !screenRotated )
    {
      mPointerRawX = x;
      touchX = y;
      touchY = 240 - mPointerRawX;
    }
    else
    {
      mPointerRawX = x;
      touchX = 400 - y;
      touchY = mPointerRawX;
    }
    if( screenState == 20 )
    {
      MenuScreen.drag( touchX, touchY );
      return;
    }
    // Drags are ignored in state 13. mPointerLocked holds the pointer position while drag
    // coordinates still follow.
    if( screenState != 13 )
    {
      if( !mPointerLocked )
      {
        mPointerX = touchX;
        mPointerY = touchY;
      }
      mPointerDragX = touchX;
      mPointerDragY = touchY;
    }
  }

  private static boolean isInside( int x, int y, int left, int top, int right, int bottom )
  {
    // Edges are exclusive.
    return x > left && x < right && y > top && y < bottom;
  }

  // Runs after the sprites of an update were stepped and animated; nothing is left to do then.
  private static void finishSpriteUpdate()
  {
  }

   static int subState;
   public static int cursorA;
   public static int bounceCount;
   public static int cheatMessageTimer = 0;
   static boolean[] stateFlags = new boolean[20];
   static Player activeMusic = null;
   static Image backgroundImage;
   static Graphics cachedGraphics;
   public static int displayMode;
   public static int[] levelValues;
   public static int animTick;
   public static int frameIndex;
   static int lineCount;
   int instanceCounter = 0;
   public static int animCount;
   static int loopCount;
   static int queueSize;
   static int[] savedCameraState;
   static int checkpointLevel;
   static int checkpointCounter;
   public static boolean bossIntroDone;
   static boolean bossRetreat;

   /**
    * Strict comparisons, so a point on the edge is outside. The rectangle is given as x, y, width,
    * height, whereas isInside is called with opposite corners.
    */
   private static boolean isPointInRect(int x, int y, int left, int top, int width, int height) {
      if(x > left && x < left + width && y > top && y < top + height) {
         return true;
      }
      return false;
   }

   private void processInput() {
      if(screenState == 20) {
         return;
      }

      if(isPointInRect(mPointerX, mPointerY, 0, buttonY, buttonWidth, buttonHeight)) {
         leftSoftKeyHover = 1;
      } else if(isPointInRect(mPointerX, mPointerY, 400 - buttonWidth, buttonY, buttonWidth, buttonHeight)) {
         rightSoftKeyHover = 1;
      } else {
         leftSoftKeyHover = 0;
         rightSoftKeyHover = 0;
      }

      // Reset for every event. The soft button, dialog and list handling below set it, and states
      // 14 and 15 read it.
      actionTaken = false;
      // Once the boss intro is done in state 13, the soft buttons are ignored.
      if(screenState != 13 || !bossIntroDone) {
         if(mPointerPressed || mPointerLocked) {
            if(isPointInRect(mPointerX, mPointerY, 0, buttonY, buttonWidth, buttonHeight)) {
               if(screenState != 6 && screenState != 11 && screenState != 7 && screenState != 10 && screenState != 21 && screenState != 23) {
                  pressedSoftKey = 1;
               }
            } else if(isPointInRect(mPointerX, mPointerY, 400 - buttonWidth, buttonY, buttonWidth, buttonHeight)) {
               if(screenState != 11 && screenState != 13) {
                  pressedSoftKey = 2;
               }
            } else {
               // pressedSoftKey changes only while mPointerPressed or mPointerLocked is set, so
               // otherwise it keeps its last value.
               pressedSoftKey = 0;
            }
         }

         if(mPointerReleased && !dialogVisible) {
            if(pressedSoftKey == 1) {
               actionTaken = true;
               clearAllKeys();
               onKeyPressed(-6);
               leftSoftKeyHover = 0;
               rightSoftKeyHover = 0;
               updateKeys();
            } else if(pressedSoftKey == 2) {
               actionTaken = true;
               clearAllKeys();
               if(screenState != 13) {
                  onKeyPressed(-7);
               }

               updateKeys();
               rightSoftKeyHover = 0;
               leftSoftKeyHover = 0;
            }
         }
      }

      if(mPointerLocked) {
         pendingSelection = -1;
      }

      if(dialogVisible) {
         if(dialogType == 0) {
            if(mPointerReleased) {
               actionTaken = true;
               clearAllKeys();
               onKeyPressed(-6);
               updateKeys();
               return;
            }
         } else if(dialogType == 1) {
            if(!mPointerPressed) {
               pendingSelection = dialogAnswer;
            }

            if(mPointerPressed || mPointerLocked) {
               int boxHeight = dialogTextHeight + 40;
               boxHeight += 112;
               // This always gives 64, whatever dialogTextHeight is. With dialogTextHeight 40,
               // boxHeight is 192 and textY = 120 - 96 + 20 + 20 = 64. buttonTop is therefore 120
               // + dialogTextHeight / 2, and the two buttons sit 40 px apart below it.
               int textY = 120 - (boxHeight >> 1) + 20 + (dialogTextHeight >> 1);
               int buttonTop = textY + ((dialogTextHeight >> 1) + 16 + 40);
               int[][] rs = new int[2][4];
               menuSheet.getFrameBounds(rs[0], 18, 0, GameEngine.screenWidth() >> 1, buttonTop - 10, 0);
               rs[1][0] = rs[0][0];
               rs[1][1] = rs[0][1] + 40;
               rs[1][2] = rs[0][2];
               rs[1][3] = rs[0][3] + 40;
               if(mPointerReleased) {
                  if(isInside(mPointerX, mPointerY, rs[0][0], rs[0][1], rs[0][2], rs[0][3]) || isInside(mPointerX, mPointerY, rs[1][0], rs[1][1], rs[1][2], rs[1][3])) {
                     onKeyPressed(-5);
                     updateKeys();
                     return;
                  }
               } else if(isInside(mPointerX, mPointerY, rs[0][0], rs[0][1], rs[0][2], rs[0][3])) {
                  if(dialogAnswer != 1) {
                     needsRedraw = true;
                  }

                  dialogAnswer = 1;
               } else {
                  if(!isInside(mPointerX, mPointerY, rs[1][0], rs[1][1], rs[1][2], rs[1][3])) {
                     clearAllKeys();
                     return;
                  }

                  if(dialogAnswer != 0) {
                     needsRedraw = true;
                  }

                  dialogAnswer = 0;
               }
            }
         }
      } else {
         switch(screenState) {
         case 1:
            return;
         case 2:
            return;
         case 3:
         case 5:
         case 24:
            if(mPointerReleased) {
               onKeyPressed(53);
               updateKeys();
               return;
            }
            break;
         case 4:
            return;
         case 6:
         case 11:
            {
               if(!mPointerPressed) {
                  pendingSelection = menuSelection;
               }

               // The list is centred on the number of visible rows, the smaller of menuItemCount
               // and menuVisibleCount, with rows 40 px apart. For 5 rows, top is 124 - 80 = 44. At
               // least one row must be visible, because rs[0] is written unconditionally.
               int top = 124 - ((menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount) - 1) * 20;
               int[][] rs = new int[menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount][4];
               menuSheet.getFrameBounds(rs[0], 9, 0, GameEngine.screenWidth() >> 1, top - 10, 0);

               for(int row = 1; row < rs.length; ++row) {
                  rs[row][0] = rs[row - 1][0];
                  rs[row][1] = rs[row - 1][1] + 40;
                  rs[row][2] = rs[row - 1][2];
                  rs[row][3] = rs[row - 1][3] + 40;
               }

               if(!mPointerPressed && !mPointerLocked) {
                  break;
               }

               if(isInside(mPointerX, mPointerY, arrowAreaX, upArrowAreaY, arrowAreaX + arrowAreaWidth, upArrowAreaY + arrowAreaHeight)) {
                  upArrowHovered = true;
                  needsRedraw = true;
               } else if(isInside(mPointerX, mPointerY, arrowAreaX, downArrowAreaY, arrowAreaX + arrowAreaWidth, downArrowAreaY + arrowAreaHeight)) {
                  downArrowHovered = true;
                  needsRedraw = true;
               } else {
                  upArrowHovered = false;
                  downArrowHovered = false;
               }

               if(mPointerReleased) {
                  upArrowHovered = false;
                  downArrowHovered = false;

                  for(int row = 0; row < rs.length; ++row) {
                     if(isInside(mPointerX, mPointerY, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                        // Releasing on the row that is already selected confirms it with -5.
                        // Releasing on any other row only requests a redraw.
                        if(menuSelection == firstVisible + row && menuSelection == firstVisible + row) {
                           onKeyPressed(-5);
                           updateKeys();
                           menuSelection = firstVisible + row;
                        }

                        needsRedraw = true;
                        return;
                     }
                  }

                  // The up and down item areas act only when there are more entries than visible
                  // rows.
                  if(menuVisibleCount < menuItemCount) {
                     int[][] arrows = new int[2][4];
                     listUpArrow.sheet.getFrameBounds(arrows[0], 30, 0, GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) - 70, 0);
                     listDownArrow.sheet.getFrameBounds(arrows[1], 27, 0, GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) + 70, 0);
                     if(isInside(mPointerX, mPointerY, arrowAreaX, upArrowAreaY, arrowAreaX + arrowAreaWidth, upArrowAreaY + arrowAreaHeight)) {
                        actionTaken = true;
                        clearAllKeys();
                        onKeyPressed(-1);
                        updateKeys();
                        needsRedraw = true;
                        return;
                     }

                     if(isInside(mPointerX, mPointerY, arrowAreaX, downArrowAreaY, arrowAreaX + arrowAreaWidth, downArrowAreaY + arrowAreaHeight)) {
                        actionTaken = true;
                        clearAllKeys();
                        onKeyPressed(-2);
                        updateKeys();
                        needsRedraw = true;
                        return;
                     }
                  }
                  break;
               }

               for(int row = 0; row < rs.length; ++row) {
                  if(isInside(mPointerX, mPointerY, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                     // Entries with bit 31 set in menuItems are never selected by touch, though
                     // touching them still ends handling.
                     if((menuItems[firstVisible + row] & Integer.MIN_VALUE) != Integer.MIN_VALUE && menuSelection != firstVisible + row) {
                        menuSelection = firstVisible + row;
                        needsRedraw = true;
                     }
                     return;
                  }
               }

               // dragging above or below the list scrolls it, at most once per 150 ms
               if(menuVisibleCount < menuItemCount && rs[0][1] < mPointerPressY && rs[rs.length - 1][3] > mPointerPressY) {
                  int[][] arrows;
                  (arrows = new int[2][4])[0][0] = 142;
                  arrows[0][1] = 32;
                  arrows[0][2] = 185;
                  arrows[0][3] = 57;
                  arrows[1][0] = 139;
                  arrows[1][1] = 90;
                  arrows[1][2] = 178;
                  arrows[1][3] = 214;
                  if(isInside(mPointerX, mPointerY, arrows[0][0], arrows[0][1], arrows[0][2], arrows[0][3])) {
                     return;
                  }

                  if(isInside(mPointerX, mPointerY, arrows[1][0], arrows[1][1], arrows[1][2], arrows[1][3])) {
                     return;
                  }

                  if(rs[0][1] > mPointerY) {
                     if(System.currentTimeMillis() - lastActionTime > 150L) {
                        actionTaken = true;
                        clearAllKeys();
                        onKeyPressed(-1);
                        updateKeys();
                        needsRedraw = true;
                        lastActionTime = System.currentTimeMillis();
                        return;
                     }
                     break;
                  }

                  if(rs[rs.length - 1][3] < mPointerY && System.currentTimeMillis() - lastActionTime > 150L) {
                     actionTaken = true;
                     clearAllKeys();
                     onKeyPressed(-2);
                     updateKeys();
                     needsRedraw = true;
                     lastActionTime = System.currentTimeMillis();
                     return;
                  }
               }
               break;
            }
         case 7:
            {
               // pendingSelection keeps the row that was highlighted before this event, since it
               // is refreshed only when mPointerPressed is off. A release therefore fires only on a
               // row that was already highlighted, and landing on a new row just highlights it.
               if(!mPointerPressed) {
                  pendingSelection = optionRow;
               }

               int[][] rs = new int[2][4];
               int lastRow = 1;
               // Only one row is offered when returnState is 11 or there is no selection.
               if(returnState == 11 || !hasCurrentLevel()) {
                  lastRow = 0;
               }

               int[] firstRow = new int[4];
               menuSheet.getFrameBounds(firstRow, 9, 0, GameEngine.screenWidth() >> 1, GameListener.MENU_ROW_Y[0] - 12, 0);

               for(int row = 0; row <= lastRow; ++row) {
                  rs[row][0] = firstRow[0];
                  rs[row][1] = firstRow[1] + row * 40;
                  rs[row][2] = firstRow[2];
                  rs[row][3] = firstRow[3] + row * 40;
               }

               for(int row = 0; row <= lastRow; ++row) {
                  if((mPointerPressed || mPointerLocked) && isInside(mPointerX, mPointerY, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                     if(optionRow != row) {
                        optionRow = row;
                        needsRedraw = true;
                     }

                     if(mPointerReleased && pendingSelection == optionRow) {
                        // Row 1 sends 53 and row 0 sends 52.
                        if(row == 1) {
                           clearAllKeys();
                           onKeyPressed(53);
                           updateKeys();
                           return;
                        }

                        clearAllKeys();
                        onKeyPressed(52);
                        updateKeys();
                     }
                  }
               }
               break;
            }
         case 10:
         case 21:
            {
               if(!mPointerPressed) {
                  pendingSelection = menuSelection;
               }

               // The list is centred 10 px below mid-screen.
               int top = (GameEngine.screenHeight() >> 1) + 10 - ((menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount) - 1) * 20;
               int[][] rs = new int[menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount][4];
               menuSheet.getFrameBounds(rs[0], 9, 0, GameEngine.screenWidth() >> 1, top - 10, 0);

               for(int row = 1; row < rs.length; ++row) {
                  rs[row][0] = rs[row - 1][0];
                  rs[row][1] = rs[row - 1][1] + 40;
                  rs[row][2] = rs[row - 1][2];
                  rs[row][3] = rs[row - 1][3] + 40;
               }

               if(!mPointerPressed && !mPointerLocked) {
                  break;
               }

               if(mPointerReleased) {
                  for(int row = 0; row < rs.length; ++row) {
                     if(isInside(mPointerX, mPointerY, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                        if(pendingSelection == firstVisible + row && menuSelection == firstVisible + row) {
                           onKeyPressed(-5);
                           updateKeys();
                           return;
                        }

                        if(menuSelection != firstVisible + row) {
                           menuSelection = firstVisible + row;
                           needsRedraw = true;
                        }

                        return;
                     }
                  }
                  break;
               }

               for(int row = 0; row < rs.length; ++row) {
                  if(isInside(mPointerX, mPointerY, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                     if((menuItems[firstVisible + row] & Integer.MIN_VALUE) != Integer.MIN_VALUE && menuSelection != firstVisible + row) {
                        menuSelection = firstVisible + row;
                        needsRedraw = true;
                     }
                     return;
                  }
               }

               // At most three tabs, 0..2. A lastChapter outside 0..2 also gives three.
               int lastTab = lastChapter <= 2 && lastChapter >= 0 ? lastChapter : 2;

               // group tabs along the top of the screen
               for(int tab = 0; tab <= lastTab; ++tab) {
                  // Tabs are 65 px wide with a 20 px gap, so tab 2 spans x 170 to 235 at y 10 to
                  // 35.
                  if(isPointInRect(mPointerX, mPointerY, 65 * tab + tab * 20, 10, 65, 25)) {
                     if(groupIndex != tab) {
                        groupIndex = tab;
                        // Switching group refreshes it and moves the selection back to the first
                        // entry.
                        refreshGroup();
                        menuSelection = 0;
                        needsRedraw = true;
                     }
                     return;
                  }
               }
               break;
            }
         case 13:
            // While bossRetreat holds, a release anywhere except the bottom 30 px continues with
            // 53.
            if(bossRetreat && mPointerReleased && isInside(mPointerX, mPointerY, 0, 0, GameEngine.screenWidth(), GameEngine.screenHeight() - 30)) {
               clearAllKeys();
               onKeyPressed(53);
               updateKeys();
               return;
            }
            break;
         case 14:
            // Skips handling when a soft button already consumed this event.
            if(actionTaken) {
               return;
            }

            if(mPointerPressed) {
               clearAllKeys();
               onKeyPressed(2);
               updateKeys();
               return;
            }
            break;
         case 15:
            if(actionTaken) {
               return;
            }

            if(mPointerReleased) {
               clearAllKeys();
               updateKeys();
               return;
            }
            break;
         case 18:
            return;
         case 19:
            return;
         case 20:
            return;
         case 22:
            return;
         case 23:
            {
               // Unlike the other lists, this one refreshes pendingSelection on every event. A
               // release on the selected row therefore always confirms, and a release elsewhere
               // selects that row.
               pendingSelection = menuSelection;
               int top = 180 - ((menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount) - 1) * 20;
               int[][] rs = new int[menuItemCount < menuVisibleCount ? menuItemCount : menuVisibleCount][4];
               menuSheet.getFrameBounds(rs[0], 9, 0, GameEngine.screenWidth() >> 1, top - 10, 0);

               for(int row = 1; row < rs.length; ++row) {
                  rs[row][0] = rs[row - 1][0];
                  rs[row][1] = rs[row - 1][1] + 40;
                  rs[row][2] = rs[row - 1][2];
                  rs[row][3] = rs[row - 1][3] + 40;
               }

               if(mPointerReleased) {
                  for(int row = 0; row < rs.length; ++row) {
                     if(isInside(mPointerX, mPointerY, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                        if(pendingSelection == firstVisible + row && menuSelection == firstVisible + row) {
                           onKeyPressed(-5);
                           updateKeys();
                           return;
                        }

                        if(menuSelection != firstVisible + row) {
                           menuSelection = firstVisible + row;
                           needsRedraw = true;
                        }

                        return;
                     }
                  }
                  break;
               }

               for(int row = 0; row < rs.length; ++row) {
                  if(isInside(mPointerX, mPointerY, rs[row][0], rs[row][1], rs[row][2], rs[row][3])) {
                     if((menuItems[firstVisible + row] & Integer.MIN_VALUE) != Integer.MIN_VALUE && menuSelection != firstVisible + row) {
                        menuSelection = firstVisible + row;
                        needsRedraw = true;
                     }
                     return;
                  }
               }
               break;
            }
         case 25:
            return;
         default:
            {
               (new StringBuffer()).append("State [").append(screenState).append("] is undefined.");
               break;
            }
         }
      }
   }

   private static void addPathNode(int[] node) {
      if(pathNodes == null) {
         // Allocated lazily. Nodes beyond 600 are silently dropped.
         pathNodes = new int[600][];
         pathNodeCount = 0;
      }

      if(pathNodeCount < pathNodes.length) {
         pathNodes[pathNodeCount++] = node;
      }
   }

   // turns the collected path nodes into path arrays: header, points, headings, node types
   private static void buildPaths() {
      linkPathNodes();

      for(int node = 0; node < pathNodeCount; ++node) {
         if(pathNodes[node][1] == 0) {
            int length = 0;

            // Counts the successors of the head by following the links, so the links must not form
            // a cycle or this never ends. A successor id that linkPathNodes could not resolve
            // became -1 and ends the chain there.
            for(int next = node; pathNodes[next][5] != -1; next = pathNodes[next][5]) {
               ++length;
            }

            // The head node is not a point itself. Its successors give length points, then length
            // - 1 headings, then length - 1 node types. For length 4: points fill 6..13, headings
            // 14..16, types 17..19, and size is 20.
            int typesStart = 6 + length * 2 + (length - 1);
            int size = typesStart + (length - 1);
            Sprite.paths[Sprite.pathCount] = new int[size];
            int[] path = Sprite.paths[Sprite.pathCount];
            path[0] = pathNodes[node][2];
            path[1] = length - 1;
            int pos = 6;
            int current = pathNodes[node][5];

            for(int step = 0; step < length; ++step) {
               path[pos++] = pathNodes[current][3] << 8;
               path[pos++] = pathNodes[current][4] << 8;
               current = pathNodes[current][5];
            }

            for(int from = pathNodes[node][5]; from != -1 && pathNodes[from][5] != -1; from = pathNodes[from][5]) {
               int to;
               if((to = pathNodes[from][5]) != -1) {
                  int fromX = pathNodes[from][3];
                  int fromY = pathNodes[from][4];
                  int toX = pathNodes[to][3];
                  int toY = pathNodes[to][4];
                  // Each heading points from a node back toward the one before it (from minus to),
                  // shifted by 8 into the same fixed point as the coordinates.
                  path[pos++] = Sprite.heading(fromX - toX, fromY - toY) << 8;
               }
            }

            int typeNode;
            // Only a head with at least one successor gets bounds and advances pathCount. A lone
            // head has already been given a 4-element array, which the next path overwrites.
            if((typeNode = pathNodes[node][5]) != -1) {
               for(; pathNodes[typeNode][5] != -1; typeNode = pathNodes[typeNode][5]) {
                  path[pos++] = pathNodes[typeNode][2];
               }

               computeBounds(Sprite.pathCount);
               ++Sprite.pathCount;
            }
         }
      }

      pathNodes = null;
      pathNodeCount = 0;
   }

   // replaces the id of each node's successor with its index in the node list
   private static void linkPathNodes() {
      // Must run exactly once before buildPaths walks the chains. After it, [5] holds list
      // indices, so a second run would look up indices as ids. With duplicate ids the first match
      // wins.
      for(int node = 0; node < pathNodeCount; ++node) {
         if(pathNodes[node][5] != -1) {
            int index = -1;

            for(int other = 0; other < pathNodeCount; ++other) {
               if(pathNodes[other][0] == pathNodes[node][5]) {
                  index = other;
                  break;
               }
            }

            pathNodes[node][5] = index;
         }
      }
   }

   // bounding box of a path's points, widened by 60 units (fixed point) on each side
   private static void computeBounds(int index) {
      int[] path;
      (path = Sprite.paths[index])[2] = Integer.MAX_VALUE;
      path[3] = Integer.MAX_VALUE;
      // The maxima start at 0, so they never end below 0 even if every point is negative.
      path[4] = 0;
      path[5] = 0;
      int pointCount = Sprite.pointCount(index);

      // Starting at 6 and stepping by 2 below pointCount * 2 + 8 visits pointCount + 1 coordinate
      // pairs.
      for(int k = 6; k < pointCount * 2 + 2 + 6; k += 2) {
         int px = path[k];
         int py = path[k + 1];
         if(px < path[2]) {
            path[2] = px;
         }

         if(px > path[4]) {
            path[4] = px;
         }

         if(py < path[3]) {
            path[3] = py;
         }

         if(py > path[5]) {
            path[5] = py;
         }
      }

      // 15360 is 60 << 8.
      path[2] -= 15360;
      path[4] += 15360;
      path[3] -= 15360;
      path[5] += 15360;
   }

   static final int findRegion(Sprite entity) {
      for(int k = 0; k < regionCount; ++k) {
         // The first matching region wins, and -1 means none.
         if(Sprite.contains(entity.x, entity.y, regions[k])) {
            return k;
         }
      }

      return -1;
   }

   private static int digitValue(int ch) {
      // 48 is the character '0', so '7' gives 7. A non-digit gives a value outside 0..9.
      return ch - 48;
   }

   private static void updateCheats() {
      if(inputComplete) {
         inputBuffer = "";

         // The last entered digit is left out of the string. For digits 1, 2, 3, 4 with digitCount
         // 4, the buffer becomes "123".
         for(int k = 0; k < digitCount - 1; ++k) {
            inputBuffer = (new StringBuffer()).append(inputBuffer).append(Integer.toString(enteredDigits[k])).toString();
         }

         digitCount = 0;
         inputComplete = false;
      }

      for(int k = 0; k < cheatCodes.length; ++k) {
         if(inputBuffer.equals(cheatCodes[k])) {
            // Each code toggles its own bit, so entering it again switches it off. An int holds at
            // most 32 codes.
            cheatBits ^= 1 << k;
            inputBuffer = "";
            cheatMessageTimer = 1500;
         }
      }

      if(cheatMessageTimer > 0) {
         // This may go below zero. Readers only test for a value above zero.
         cheatMessageTimer -= GameEngine.deltaTime;
      }
   }

   public static final boolean isUnlocked(int cheat) {
      return (cheatBits & 1 << cheat) != 0;
   }

   private static void saveState() {
      savedCameraState = null;
      savedCameraState = new int[9];
      // The indices are not stored in field order, and restoreState must use the same pairing.
      savedCameraState[0] = cameraMode;
      savedCameraState[1] = mCameraX;
      savedCameraState[2] = mCameraY;
      savedCameraState[3] = cursorA;
      savedCameraState[4] = bounceCount;
      savedCameraState[6] = maxCameraX;
      savedCameraState[8] = maxCameraY;
      savedCameraState[5] = mCameraMinX;
      savedCameraState[7] = mCameraMinY;
   }

   private static void restoreState() {
      // Does nothing when there is no saved data, for example after clearCheckpoint.
      if(savedCameraState != null) {
         cameraMode = savedCameraState[0];
         mCameraX = savedCameraState[1];
         mCameraY = savedCameraState[2];
         cursorA = savedCameraState[3];
         bounceCount = savedCameraState[4];
         maxCameraX = savedCameraState[6];
         maxCameraY = savedCameraState[8];
         mCameraMinX = savedCameraState[5];
         mCameraMinY = savedCameraState[7];
      }
   }

   public static void saveCheckpoint(int posX, int posY) {
      checkpointLevel = currentLevel;
      checkpointData = Sprite.player.snapshot();
      // If either coordinate is -1, the position from the player snapshot is kept.
      if(posX != -1 && posY != -1) {
         checkpointData[1] = posX;
         checkpointData[2] = posY;
      }

      for(int k = 0; k < 360; ++k) {
         // Marks are only ever added here, so objects flagged at an earlier checkpoint stay
         // marked.
         if(objectRecords[k] != null && (objectRecords[k][0] & 4) != 0) {
            removedAtCheckpoint[k] = 1;
         }
      }

      saveState();
      if(soundEnabled) {
         playSound(1, 11, false);
      }
   }

   private static void restoreCheckpoint() {
      // A checkpoint from another level is ignored entirely.
      if(checkpointLevel != currentLevel) {
         return;
      }

      if(Sprite.player != null && checkpointData != null) {
         Sprite.player.restore(checkpointData);
         Sprite.player.stats[20] = 20000;
         Sprite.player.velocity = 0;
         Sprite.player.counter = 0;
         Sprite.player.move(0, 0);
         Sprite.player.slots = new byte[3][8];
      }

      if(Sprite.currentObject != -1) {
         objectRecords[Sprite.currentObject][8] = 0;
      }

      // objects flagged after the checkpoint lose the flag again
      for(int k = 0; k < 360; ++k) {
         short[] state;
         if(objectRecords[k] != null && ((state = objectRecords[k])[0] & 4) != 0 && removedAtCheckpoint[k] == 0) {
            state[0] &= ~4;
         }
      }

      for(int k = 0; k < 10; ++k) {
         if(areaRecords[k] != null) {
            areaRecords[k][0] = 0;
         }
      }

      restoreState();
   }

   /**
    * checkpointLevel is kept. restoreCheckpoint then skips the player and the saved fields, but
    * still clears object flags on the same level.
    */
   private static void clearCheckpoint() {
      checkpointData = null;
      checkpointCounter = 0;
      savedCameraState = null;
   }

	static int specialType;

	static boolean actSpr = false;

	static byte[][] pageData = new byte[20][];

	static int[] pageSizes = new int[20];

	static int tempCounter;

	public static boolean flipH;


	public static int collectedCount;


	public static int hudHeight;




	public static int cmd;


	public int update2 = 0;




	static int cutscenePhase;


	public static Sprite2 sprite2;

	public static String boxMessage;















	public static int specialFrame;

	public static int inventoryCount;




	static int trackIndex;

	static int trackOffset;

	static int trackEnd;

	static int trackPos;

	static int trackCommandCount;




	static int cameraGoalX;

	static int cameraGoalY;

	static int cameraPanSteps;


	static int[] animOffsets;

	public static boolean skippingTrack;



















	public static int letterboxHeight;

	public static int letterboxState;

	public static int letterboxSize;

	static int shadePhase;

	static int shadeAlpha;




	static void clearCurrent() {
		if (activeSprite != null) {
			// The reference count is zeroed before release, whatever it was.
			activeSprite.refCount = 0;
			activeSprite.release();
			activeSprite = null;
		}
		inventoryCount = 0;
	}

	private static void resetTables() {
		mActiveSprites = new Sprite[30];
		mActiveSpriteCount = 0;
		mSortedSprites = new Sprite[25];
		mSortedSpriteCount = 0;
		activeObjects = null;
		activeObjectCount = 0;
		objectRecords = null;
		removedAtCheckpoint = null;
		objectRecordCount = 0;
		bufferSprites = null;
		slotActiveIndex = null;
		areaRecordCount = 0;
		areaRecords = null;
	}

	static void begin(int mode) {
		redrawHudFrame = true;
		forceRedraw = true;
		// A track still running is played to its end before the scene is rebuilt.
		if (trackActive) {
			finishTrack();
		}
		if (mode == 0) {
			resetTables();
			clearCurrent();
			Sprite.clearAll();
			loadSpriteData(pack_sprite_init);
			sortSpritesFrom(0);
			saveCheckpoint(-1, -1);
			gameMode = 0;
		} else if (mode == 1) {
			int ss = activeObjectCount;
			// Detaches objects from the end of the list back to the main sprite, leaving
			// Sprite.current in place. The walk relies on Sprite.player being in the list; any
			// exception, such as running past the start, ends it.
			while (activeObjects[ss - 1] != Sprite.player) {
				try {
					if (activeObjects[ss - 1] == Sprite.current) {
						ss--;
						continue;
					}
					detachObject(activeObjects[ss - 1]);
					ss--;
				} catch (Exception e) {
					break;
				}
			}
			activeSprite = null;
			Sprite.lastActive = null;
			restoreCheckpoint();
		}
		updateSprites();
		Assets.resetPlayer();
		updateCamera(true);
		stopChannel(0);
		musicRestartPending = 1;
	}

	static boolean startTrack(int number) {
		if (!trackActive) {
			trackActive = true;
			skippingTrack = false;
		}
		// A negative number leaves trackActive set but selects no track and returns false.
		if (number < 0) {
			trackIndex = -1;
			cameraGoalX = 0;
			cameraGoalY = 0;
			cameraPanSteps = 0;
			return false;
		}
		trackIndex = 0;
		trackOffset = 1;
		// The track table starts at offset 1. Each track is a 2-byte length followed by that many
		// bytes of commands, so skipping one advances by 2 plus its length. If track 0 has length
		// 10, track 1's length sits at 13 and its body starts at 15.
		trackEnd = GameEngine.readShort(trackData, trackOffset);
		while (trackIndex < number) {
			trackIndex++;
			trackOffset += 2 + trackEnd;
			trackEnd = GameEngine.readShort(trackData, trackOffset);
		}
		trackOffset += 2;
		// From here trackPos is the read position and trackEnd is the end offset of the chosen
		// track's commands.
		trackEnd += trackOffset;
		trackPos = trackOffset;
		trackCommandCount = 0;
		trackWait = 0;
		cameraGoalX = 0;
		cameraGoalY = 0;
		cameraPanSteps = 0;
		trackActors = new Sprite[40];
		animOffsets = new int[32];
		// Camera targets start from mCameraX and mCameraY, kept with 8 fractional bits.
		cameraTargetX = mCameraX << 8;
		cameraTargetY = mCameraY << 8;
		trackSkippable = false;
		return true;
	}

	static void stopTrack() {
		// Does nothing when no track is active, so a second call has no effect.
		if (!trackActive) {
			return;
		}
		trackActive = false;
		trackActors = null;
		animOffsets = null;
		trackSkippable = false;
		specialType = 0;
	}

	private static void finishTrack() {
		skippingTrack = true;
		// Plays the rest of the running track in one call. skippingTrack lets every finish-wait
		// pass, and the loop keeps calling stepTrack until the commands are used up.
		do {
			redrawHudFrame = true;
			forceRedraw = true;
			stepTrack();
			// stepTrack may have ended the track, which drops trackActors.
			for (int s = 39; trackActors != null && s >= 0; s--) {
				Sprite spr;
				if ((spr = trackActors[s]) != null) {
					spr.update(GameEngine.deltaTime);
				}
			}
		} while (trackPos < trackEnd && trackCommandCount != 0);
		if (skippingTrack && boxCursor != null) {
			removeObject(boxCursor);
			boxCursor = null;
		}
		stopTrack();
	}

	// Runs the track's script commands until it has to wait or reaches its end.
	private static void stepTrack() {
		// A track with no commands left and no wait pending ends itself.
		if (trackPos == trackEnd && trackWait == 0) {
			stopTrack();
			return;
		}
		if (cameraPanSteps > 0) {
			// Each step covers 1/n of the remaining distance, giving a straight line that lands
			// exactly on the goal: from 0 toward 400 in 4 steps the camera reads 100, 200, 300,
			// then 400.
			cameraTargetX = ((cameraPanSteps - 1) * cameraTargetX + cameraGoalX) / cameraPanSteps;
			cameraTargetY = ((cameraPanSteps - 1) * cameraTargetY + cameraGoalY) / cameraPanSteps;
			cameraPanSteps--;
		}
		for (int s = 0; s < 40; s++) {
			Sprite spr;
			// Slots with flag 0x20000000 are skipped. Sprites with 0x8000000 restart from step 0
			// once their sequence finishes, so they loop.
			if ((spr = trackActors[s]) != null && (spr.state & 0x20000000) == 0) {
				spr.update(GameEngine.deltaTime);
				spr.step();
				if ((spr.state & 0x8000000) != 0
						&& spr.finished) {
					spr.reset();
					spr.animTime = 0;
					spr.ticksOnFrame = 0;
				}
			}
		}
		do {
			if (waitingForBox
					&& trackWait <= 0
					&& boxShown
					&& !skippingTrack) {
				// While a message box opened by the track is up, the wait from command type 26 is
				// reloaded each time it runs out. The script stays put until updateMessageBox clears
				// the flags.
				trackWait = trackWaitLength;
			}
			if (trackWait > 0) {
				trackWait--;
				return;
			}
			if (waitingForBox) {
				waitingForBox = false;
				boxShown = false;
				HudPanel.setVisible(true);
			}
			if (trackPos >= trackEnd) {
				return;
			}
			int opStart = trackPos;
			byte cmd = trackData[trackPos++];
			trackCommandCount++;
			// An opcode not listed here consumes no operands, so the byte after it is read as the
			// next opcode.
			switch (cmd) {
				case 11:
					short camX = GameEngine.readShort(trackData, trackPos);
					trackPos += 2;
					short camY = GameEngine.readShort(trackData, trackPos);
					trackPos += 2;
					int steps = trackData[trackPos++] & 0xff;
					// Script positions are whole pixels, stored here with 8 fractional bits like
					// the camera targets. Zero steps jumps straight to the goal.
					cameraGoalX = camX << 8;
					cameraGoalY = camY << 8;
					if (steps == 0) {
						cameraTargetX = cameraGoalX;
						cameraTargetY = cameraGoalY;
					}
					cameraPanSteps = steps;
					break;
				case 43:
					runCommand(trackData[trackPos++] & 0xff, trackData[trackPos++] & 0xff);
					break;
				case 46:
					int idx2 = trackData[trackPos++] & 0xff;
					int val2 = trackData[trackPos++] & 0xff;
					animOffsets[idx2] = val2;
					break;
				// Layout is slot, one ignored byte, sprite id, x and y as signed shorts, then a
				// flag byte: eight bytes after the opcode.
				case 21:
					int idx3 = trackData[trackPos++] & 0xff;
					trackPos++;
					int id = trackData[trackPos++] & 0xff;
					short x = GameEngine.readShort(trackData, trackPos);
					trackPos += 2;
					short y = GameEngine.readShort(trackData, trackPos);
					trackPos += 2;
					int flg = trackData[trackPos++] & 0xff;
					trackActors[idx3] = new Sprite(id, x, y, flg);
					break;
				case 22:
					int idx = trackData[trackPos++] & 0xff;
					trackActors[idx] = null;
					break;
				case 30:
					int index = trackData[trackPos++] & 0xff;
					short posX = GameEngine.readShort(trackData, trackPos);
					trackPos += 2;
					short posY = GameEngine.readShort(trackData, trackPos);
					trackPos += 2;
					trackActors[index].x = posX << 8;
					trackActors[index].y = posY << 8;
					break;
				case 31:
					int index2 = trackData[trackPos++] & 0xff;
					short posX2 = GameEngine.readShort(trackData, trackPos);
					trackPos += 2;
					short posY2 = GameEngine.readShort(trackData, trackPos);
					trackPos += 2;
					if (trackActors[index2].target == null) {
						trackActors[index2].target = new int[2];
					}
					trackActors[index2].target[0] = posX2 * 256;
					trackActors[index2].target[1] = posY2 * 256;
					break;
				case 25:
					int idx12 = trackData[trackPos++] & 0xff;
					int anm = trackData[trackPos++] & 0xff;
					// 255 means none (-1). When both are none, the sprite's mode is set to 0
					// instead of starting a sequence.
					if (anm == 255) {
						anm = -1;
					}
					int ticks = trackData[trackPos++] & 0xff;
					if (ticks == 255) {
						ticks = -1;
					}
					if (anm < 0 && ticks < 0) {
						trackActors[idx12].mode = 0;
						break;
					}
					trackActors[idx12].setAnimation(anm, 0);
					trackActors[idx12].setSpeed(ticks);
					trackActors[idx12].mode = -1;
					break;
				case 26:
					int idx4 = trackData[trackPos++] & 0xff;
					int newAnim = trackData[trackPos++] & 0xff;
					trackActors[idx4].setAnimation(newAnim, 0);
					break;
				case 27:
					int idx5 = trackData[trackPos++] & 0xff;
					int baseAnim = trackData[trackPos++] & 0xff;
					int offsetSlot = trackData[trackPos++] & 0xff;
					// The sequence number is offset by a value stored earlier with command 46.
					trackActors[idx5].setAnimation(baseAnim + animOffsets[offsetSlot],
							0);
					break;
				case 29:
					int idx7 = trackData[trackPos++] & 0xff;
					trackActors[idx7].reset();
					break;
				case 41:
					int idx8 = trackData[trackPos++] & 0xff;
					if (!trackActors[idx8].finished
							&& !skippingTrack) {
						// Rewinds to the opcode and undoes the count, so this wait command is read
						// again on the next frame. While skippingTrack is set the wait passes, so a
						// fast-forward can reach the end.
						trackPos = opStart;
						trackCommandCount--;
						return;
					}
					break;
				case 23:
					int idx9 = trackData[trackPos++] & 0xff;
					int flgs = GameEngine.readInt(trackData, trackPos);
					trackPos += 4;
					trackActors[idx9].state |= flgs;
					break;
				case 42:
					trackWait = trackData[trackPos++] & 0xff;
					break;
				case 33:
					int idx10 = trackData[trackPos++] & 0xff;
					int frameNo = trackData[trackPos++] & 0xff;
					trackActors[idx10].frame = frameNo;
					break;
				case 24:
					int idx11 = trackData[trackPos++] & 0xff;
					int flgs2 = GameEngine.readInt(trackData, trackPos);
					trackPos += 4;
					trackActors[idx11].state &= ~flgs2;
					break;
			}
		} while (trackPos != trackEnd);
	}

	private static void activateSprite(int id) {
		Sprite sp;
		if ((sp = findSprite(id)) != null) {
			sp.activate();
		}
	}

	private static void stopSprite(int id) {
		Sprite sp;
		if ((sp = findSprite(id)) != null) {
			sp.deactivate();
		}
	}

	private static void removeSprite(int id) {
		Sprite sp;
		if ((sp = findSprite(id)) != null) {
			removeObject(sp);
		}
	}

	private static void runCommand(int type, int arg) {
		if (type == 0) {
			switch (arg) {
				case 0:
					Assets.blockedKeys = 0;
					Assets.blockTimer = 0;
					break;
				case 1:
					Assets.blockedKeys = 294910;
					Assets.blockTimer = -1;
					clearKeys(-1);
					Sprite.player.setFlag(0, true);
					break;
				case 2:
					Sprite.player.state &= ~ 8388608;
					break;
				// Sets bit 23 of the main sprite's flags and stops it dead. Cases 2 and 4 clear
				// that bit.
				case 3:
					Sprite.player.state |= 8388608;
					Sprite.player.velocityX = 0;
					Sprite.player.velocityY = 0;
					break;
				case 4:
					Assets.blockedKeys = 0;
					Sprite.player.state &= ~ 8388608;
					break;
				case 5:
					Sprite.player.flash();
					break;
				case 6:
					Sprite.player.blink();
					break;
			}
		}
		else if (type == 4) {
			switch (arg) {
				case 0:
					letterboxState = 0;
					letterboxSize = 0;
					letterboxHeight = 0;
					break;
				case 1:
					letterboxSize = 70;
					letterboxState = 1;
					letterboxHeight = 70;
					break;
				case 2:
					letterboxSize = 70;
					letterboxState = 2;
					break;
				case 3:
					letterboxSize = 70;
					letterboxState = 3;
					break;
				case 4:
					letterboxSize = 20;
					letterboxState = 4;
					letterboxHeight = 20;
					break;
				case 5:
					letterboxSize = 20;
					letterboxState = 5;
					break;
				case 6:
					letterboxSize = 20;
					letterboxState = 3;
					break;
			}
		}
		else if (type == 3) {
			setMessages(-1, -1, true);
			forceRedraw = true;
			redrawHudFrame = true;
			activateSprite(arg);
		}
		else if (type == 6) {
			stopSprite(arg);
		}
		else if (type == 12) {
			shadePhase = 1;
			shadeAlpha = 80;
		}
		else if (type == 13) {
			shadePhase = 3;
		}
		else if (type == 14) {
			shadePhase = 2;
		}
		else if (type == 2) {
			specialType = arg;
			specialFrame = 0;
			redrawHudFrame = true;
			forceRedraw = true;
		}
		else if (type == 10) {
			Assets.setDifficulty(arg);
			return;
		}
		else if (type == 21) {
			Sprite.setGroupOffset(arg);
		}
		else if (type == 19) {
			if (arg == 0) {
				trackSkippable = false;
				setMessages(-1, -1, true);
				return;
			}
			if (arg == 1) {
				trackSkippable = true;
				setMessages(-1, 157, true);
				return;
			}
		}
		else if (type == 18) {
			if (arg == 0) {
				Sprite.player.target[19] = 1;
				return;
			}
			if (arg == 1) {
				Sprite.player.target[19] = 0;
				return;
			}
		}
		else if (type == 7) {
			removeSprite(arg);
		}
		else if (type == 20) {
			if (arg == 0) {
				cinematicMode = false;
				return;
			}
			if (arg == 1) {
				forceRedraw = true;
				redrawHudFrame = true;
				cinematicMode = true;
				return;
			}
		}
		else if (type == 22) {
			startShake(0, 3, arg);
			return;
		}
		else if (type == 23) {
			Sprite.player.setGroup(arg);
			return;
		}
		else if (type == 24) {
			showMessageBox(1, arg);
			return;
		}
		else if (type == 25) {
			showMessageBox(2, arg);
			return;
		}
		else if (type == 31) {
			showMessageBox(3, arg);
			return;
		}
		else if (type == 26) {
			trackWait = arg;
			trackWaitLength = trackWait;
			waitingForBox = true;
		}
		else {
			if (type == 27) {
				if (boxCursor != null) {
					boxClosing = true;

					// Reversing the velocity sends the cursor back along its path. With the count
					// reset, updateMessageBox removes it after 16 frames and ends the wait.
					boxCursor.velocityX = -boxCursor.velocityX;
					boxCursor.velocityY = -boxCursor.velocityY;
					boxCursorFrames = 0;

					trackWait = trackWaitLength;
					waitingForBox = true;
					boxShown = true;
					HudPanel.setVisible(false);
				} else {
					boxShown = false;
				}
			}
		}
	}

	private static void showMessageBox(int type, int textId) {
		boxType = type;
		boxTextId = textId;

		boxShown = true;
		HudPanel.setVisible(false);
		boxClosing = false;
		// Boxes 1 and 2 are placed at the track sprite in the slot of the same number; if that
		// slot is empty, the previous position is kept. Positions are 8-bit fixed point, so >> 8
		// gives pixels.
		if (boxType < 3 && trackActors[boxType] != null) {
			boxX = trackActors[boxType].x >> 8;
			boxX -= MapLayers.getX(1) - clipX;
			boxY = trackActors[boxType].y >> 8;
			boxY -= MapLayers.getY(1) - clipY;
			boxY -= 7;
			// Anchors right of 200 pixels move 48 left, the panel's starting width.
			if (boxX > 200) {
				boxX -= 48;
			}
		} else if (boxType == 3) {
			// The cursor starts 20 pixels above the main sprite and flies up-right at 2 pixels per
			// frame. The panel opens only once boxCursorFrames reaches 16. If a cursor is already
			// present, the count is set to 16 so the panel opens at once.
			if (boxCursor == null) {
				int x = Sprite.player.x >> 8;
				int y = (Sprite.player.y >> 8) - 20;
				boxCursor = Sprite.create(68, 41, x, y, null);
				boxCursor.velocityX = 2 << 8;
				boxCursor.velocityY = -(2 << 8);
				boxCursor.parent = Sprite.player.parent;
				boxCursor.state |= 0xc0000000;
				boxCursor.setAnimation(1, 6);
				boxCursorFrames = 0;
			} else {
				boxCursorFrames = 16;
			}
			boxX = boxCursor.x >> 8;
			boxX -= MapLayers.getX(1) - clipX;
			boxY = boxCursor.y >> 8;
			boxY -= MapLayers.getY(1) - clipY;
			boxY -= 7;
			if (boxX > 200) {
				boxX -= 48;
			}
		}

		// The panel slides to the top-left corner in about seven steps. Integer division leaves a
		// remainder, which updateMessageBox removes by snapping to 0. From boxX 140, boxDX is -20.
		boxDX = (0 - boxX) / 7;
		boxDY = (0 - boxY) / 7;

		// Starts at 48x7 and grows by 50x7 per step. After seven steps it is 398x56, and the snap
		// sets the full 400x60.
		boxW = 48;
		boxH = 7;
		boxPages = wrapText(boxTextId);
		boxPage = 0;
		boxPageCount = boxPages.length;
	}

	private static void updateMessageBox() {
		if (trackActive && boxShown
				&& (boxCursorFrames >= 16 || boxType < 3)
				&& !boxClosing) {
			// Once the panel reaches or passes the corner, or boxPage is nonzero, it is fixed at
			// 0,0 at the full 400x60.
			if (boxX <= 0 || boxY <= 0 || boxPage != 0) {
				boxX = 0;
				boxY = 0;
				boxW = 400;
				boxH = 60;
			}
			else {
				boxX += boxDX;
				boxY += boxDY;
				boxW += 50;
				boxH += 7;
			}
		}
		else if (boxCursor != null) {
			boxCursor.x += boxCursor.velocityX;
			boxCursor.y += boxCursor.velocityY;
			boxCursorFrames++;
			if (boxClosing) {
				boxCursor.setMirror(true);
			}
			boxCursor.setAnimation(0, 6);
		}

		// After the closing fly-back of 16 frames, the cursor is removed and the track's wait is
		// cleared so stepTrack can continue.
		if (boxCursorFrames >= 16 && boxClosing) {
			if (boxCursor != null) {
				removeObject(boxCursor);
				boxCursor = null;
			}
			waitingForBox = false;
			boxShown = false;
			HudPanel.setVisible(true);
			trackWait = 0;
		}
		else if ((boxCursorFrames >= 16 || boxType < 3) && !boxClosing) {
			drawMessageBox(boxX, boxY + 3, boxW, boxH);
		}
	}

	private static void drawMessageBox(int x, int y, int w, int h) {
		GameEngine.setClip(x, y, w, h);

		fillRoundedRect(GameEngine.graphics, x, y, w, h, 0xFF);
		fillRoundedRect(GameEngine.graphics, x + 1, y + 1, (w - 3), h - 3, 0x0);
		fillRoundedRect(GameEngine.graphics, x + 2, y + 2, (w - 5), h - 5, 0xFFFFFF);

		// Text is drawn only once the panel sits at the corner. Letter spacing is widened by 2 for
		// this call, then restored.
		if (boxX == 0 && boxY == 0) {
			int tmp = fonts[0].spacing;
			fonts[0].spacing = tmp + 2;
			fonts[0].setStyle(1);
			fonts[0].drawString(GameEngine.graphics, boxPages[boxPage], x + 6, y + 8, 20);
			fonts[0].spacing = tmp;
		}

		// The prompt shows on two frames out of every four.
		if ((stateFrameCount % 4) > 1) {
			String s = new StringBuffer().append(textFor(62)).append(" ").append(arrowText).toString();
			// Anchor 40 is BOTTOM|RIGHT, so the prompt sits at the panel's inner lower-right
			// corner.
			fonts[0].drawString(GameEngine.graphics, s, x + w - 3, y + h - 3, 40);
		}

		// The clip is reset to the full screen for whatever draws next.
		GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
	}

	private static void fillRoundedRect(Graphics g, int x, int y, int w, int h, int col) {
		int oc = g.getColor();
		int offset;
		// The first and last five rows are inset 5, 3, 2, 1, 1 pixels to round the corners. With h
		// under 10 the ranges overlap, and the later test wins.
		for (int k = 0; k < h; k++) {
			offset = 0;
			if (k == 0 || k == h - 1) {
				offset = 5;
			}
			if (k == 1 || k == h - 2) {
				offset = 3;
			}
			if (k == 2 || k == h - 3) {
				offset = 2;
			}
			if (k == 3 || k == h - 4) {
				offset = 1;
			}
			if (k == 4 || k == h - 5) {
				offset = 1;
			}

			if (k == 0) {
				g.setColor(col);
				g.drawLine(x + offset, y, (x + w) - offset, y);
			}
			else if (k == h - 1) {
				g.setColor(col);
				g.drawLine(x + offset, y + k, (x + w) - offset, y + k);
			}
			else {
				// Middle rows are drawn as three segments of one colour that together fill from
				// x+offset to x+w-offset.
				g.setColor(col);
				g.drawLine(x + offset, y + k, (x + offset + 1), y + k);
				g.drawLine((x + offset + 2), y + k, ((x + w) - offset - 2), y + k);
				g.setColor(col);

				g.drawLine(((x + w) - offset - 1), y + k, (x + w) - offset, y
						+ k);
			}
		}

		// The caller's colour is restored.
		g.setColor(oc);
	}

	// Wraps the message to the screen width and groups its lines into pages of two.
	private static String[] wrapText(int textId) {
		String s = new StringBuffer().append("\\4").append(textFor(222)).append(" \\1").append(textFor(textId)).toString();
		// The header defaults to text 222. Box 1 with unlock bit 1 uses 223, box 2 uses 225, and
		// box 3 uses 224.
		if (boxType == 1 && (Assets.unlockFlags & 1) != 0)
			s = new StringBuffer().append(new StringBuffer().append("\\4").append(textFor(223)).append(" \\1").toString()).append(textFor(textId)).toString();
		else if (boxType == 2)
			s = new StringBuffer().append(new StringBuffer().append("\\4").append(textFor(225)).append(" \\1").toString()).append(textFor(textId)).toString();
		else if (boxType == 3)
			s = new StringBuffer().append(new StringBuffer().append("\\4").append(textFor(224)).append(" \\1").toString()).append(textFor(textId)).toString();

		boxMessage = s;

		boxMessage = fonts[0].wrapText(boxMessage, GameEngine.screenWidth() - 10);
		int lineStart = 0;
		int linesOnPage = 0;
		int lineTotal = 0;
		int pos = 0;
		// Counts lines; a newline that is the last character does not start another line.
		do {
			lineTotal++;
			pos = boxMessage.indexOf(0x0a, pos);
			if (pos < 0 || pos == boxMessage.length() - 1) {
				pos = -1;
			}
			else
				pos++;
		} while (pos >= 0);

		int pageTotal;
		// Two lines per page, rounded up: 5 lines give 3 pages, and the last holds one line.
		String[] pages = new String[(pageTotal = (lineTotal >> 1)
				+ ((lineTotal % 2) != 0 ? 1 : 0))];

		for (int i = 0; i < pageTotal; i++)
			pages[i] = "";
		int lineEnd = 0;

		for (int i = 0; i < pageTotal; i++) {
			linesOnPage = 0;
			// Each page takes up to two lines, each ending in a newline except the very last line.
			// Reaching the end of the text fills the page early.
			do {
				linesOnPage++;
				lineEnd = boxMessage.indexOf(0x0a, lineEnd);
				if (lineEnd < 0 || lineEnd == boxMessage.length() - 1) {
					lineEnd = boxMessage.length();
					pages[i] = new StringBuffer().append(pages[i]).append(boxMessage.substring(lineStart, lineEnd)).toString();
					linesOnPage = 2;
				}
				else {
					pages[i] = new StringBuffer().append(pages[i]).append(boxMessage.substring(lineStart, lineEnd)).append('\n').toString();
					lineEnd++;
					lineStart = lineEnd;
				}
			} while (linesOnPage < 2);
		}
		return pages;
	}

    static int fadeOffsetA, fadeOffsetB;




    // Draws the black bars above and below the play area while they grow or shrink
    private static void drawLetterbox() {
        switch (letterboxState) {
            case 0:
                return;
            case 1:
            case 4:
                setMessages(-1, 157, true);
                graphics.setColor(0);
                graphics.setClip(clipX, 0, clipWidth, screenHeight());
                graphics.fillRect(clipX, 0, clipWidth, letterboxSize * 2);
                graphics.fillRect(clipX, screenHeight() - letterboxSize * 2, clipWidth, letterboxSize * 2);
                return;
            case 2:
            case 5:
                // Each frame shrinks the bars by one pixel. At zero the transition ends by setting
                // state 0.
                if (letterboxHeight > 0) { // Bars shrink
                    letterboxHeight--;
                } else {
                    letterboxState = 0;
                }
                graphics.setColor(0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.fillRect(clipX, clipY, clipWidth, letterboxHeight);
                graphics.fillRect(clipX, (clipY + clipHeight) - letterboxHeight, clipWidth, letterboxHeight);
                break;
            case 3:
            case 6:
                // Each frame grows the bars by one pixel up to letterboxSize. Then state 1 takes
                // over and draws the bars at full size.
                if (letterboxHeight < letterboxSize) { // Bars grow
                    letterboxHeight++;
                } else {
                    letterboxState = 1;
                }
                graphics.setColor(0);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.fillRect(clipX, clipY, clipWidth, letterboxHeight);
                graphics.fillRect(clipX, (clipY + clipHeight) - letterboxHeight, clipWidth, letterboxHeight);
                return;
            default:
                return;
        }
    }

    private static void shadePlayArea(Graphics g, int alphaPercent) {
        fillPlayArea(g, alphaPercent, 21);
    }

    /**
     * Fills the play area: alpha 0 draws nothing, 100 a plain color, any other value goes to drawBlock.
     */
    private static void fillPlayArea(Graphics g, int alphaPercent, int color) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (alphaPercent == 0)
            return;

        if (alphaPercent == 100)
            fillColorRect(color, clipX, clipY, clipWidth, clipHeight);
        else
            drawBlock(color, alphaPercent, clipX, clipY, clipWidth, clipHeight);
    }

    private static void updateShade() {
        switch (shadePhase) {
            // Counts shadeAlpha up by one per frame to 60, then holds in state 1. State 3 counts
            // back down to 0 and then stops in state 0.
            case 2: // Counting up
                if (shadeAlpha < 60) {
                    shadeAlpha++;
                } else {
                    shadePhase = 1;
                }
                return;
            case 3: // Counting down
                if (shadeAlpha > 0) {
                    shadeAlpha--;
                } else {
                    shadePhase = 0;
                }
                return;
        }
    }

    private static void drawShade() {
        if (shadePhase != 0) {
            // shadeAlpha is passed as the alpha percent; 0 draws nothing. drawShade draws
            // only while shadePhase is not 0.
            shadePlayArea(graphics, shadeAlpha);
        }
    }

    // Draws the in-game HUD; each part is only redrawn when its value changed or a redraw is forced
    private static void drawHud() {
        if (screenState != 13)
            return;

        hudSheet.drawFrame(graphics, 12, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);

        // Repaints the borders and frame once, then clears the flag, so this full redraw happens
        // only on the frame after it was set.
        if (redrawHudFrame) {
            setDrawColor(0);

            fillRect(0, 0, screenWidth(), clipY);
            fillRect(0, clipY + clipHeight, screenWidth(), screenHeight() - clipY - clipHeight);

            if (Sprite.boss != null) {
                hudSheet.drawFrame(graphics, 5, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                iconSheet.drawFrame(graphics, 0, 0, 298, 0, 0, 0, 0);
            } else {
                hudSheet.drawFrame(graphics, 0, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                iconSheet.drawFrame(graphics, 0, 0, 298, 0, 0, 0, 0);

            }
            redrawHudFrame = false;
        }

        // Game Timer
        if (screenState == 13) {
            levelTime += deltaTime;
        }

        timeText = formatTime(levelTime);

        setDrawColor(0x544D8F);
        fillRect(160, 7, 79, 11);
        fonts[0].drawString(graphics, timeText, 160, 7, 0);

        // Lives
        if (cachedLives != Sprite.player.stats[14] || forceRedraw) {
            setDrawColor(0x544D8F);
            fillRect(284, 5, 10, 12);
            fonts[0].drawString(graphics, "" + Sprite.player.stats[14], 284, 5, 0);
            cachedLives = Sprite.player.stats[14];
        }

        // Uses the whole-number part of each speed component (the low 8 bits are dropped). The
        // squared length is scaled so that 676 (26 squared) gives the full bar width: 183 pixels
        // without a boss, 123 with one. For example, a speed of 13 on one axis gives 169, which is
        // 45 pixels.
        int speedXSq = Math.abs(Sprite.player.velocityX >> 8);
        speedXSq *= speedXSq;
        int speedYSq = Math.abs(Sprite.player.velocityY >> 8);
        speedYSq *= speedYSq;
        int speedSq = (speedXSq + speedYSq);
        if (Sprite.boss == null) {
            int speedBar = ((183 * speedSq) / 676); // 26x26 square limit
            if (speedBar != cachedSpeedBar || forceRedraw) {
                hudSheet.drawFrame(graphics, 9, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                graphics.setClip(175, 228, speedBar, 10);
                hudSheet.drawFrame(graphics, 1, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedSpeedBar = speedBar;
            }
        } else {
            barWidth = ((123 * speedSq) / 676); // 26x26 square limit
            if (barWidth != cachedSpeedBar || forceRedraw) {
                hudSheet.drawFrame(graphics, 13, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                graphics.setClip(128, 229, barWidth, 10);
                hudSheet.drawFrame(graphics, 8, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedSpeedBar = barWidth;
            }
        }

        // Three-digit counter, capped at 999
        if (Sprite.player.stats[13] >= 999)
            Sprite.player.stats[13] = 999;
        int[] digits = new int[3];
        digits[0] = Sprite.player.stats[13] % 10;
        digits[1] = Sprite.player.stats[13] / 10 % 10;
        digits[2] = Sprite.player.stats[13] / 100;
        String str = "" + digits[2] + digits[1] + digits[0];
        if (!cachedDigits.equals(str) || forceRedraw) {
            graphics.setClip(142, screenHeight() - 20, 30, 20);
            hudSheet.drawFrame(graphics, 10, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
            fonts[0].setStyle(0);
            fonts[0].drawString(graphics, str, 142, 224, 0);
            cachedDigits = str;
        }

        if (Sprite.boss != null) {
            // The bar is 54 pixels for 8 units of boss stat, or 6 units on an active level 7. For
            // example, 4 of 8 gives 27.
            barWidth = ((54 * Sprite.boss.stats[1]) / 8);

            if (currentLevel == 7 && isFinalBossLevel(currentLevel)) {
                barWidth = ((54 * Sprite.boss.stats[1]) / 6);
            }

            if (barWidth != cachedBossBar || forceRedraw) {
                graphics.setClip(240, 220, 55, 10);
                hudSheet.drawFrame(graphics, 5, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                // Moves the clip start right by the missing width, so the remaining bar stays at
                // the right edge. At 27 pixels it starts at x = 267.
                graphics.setClip(240 + (54 - barWidth), 220, 64, 10);
                hudSheet.drawFrame(graphics, 6, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedBossBar = barWidth;
            }
            barWidth = ((54 * Sprite.player.stats[15]) / 100);
            if (barWidth != cachedShortHealthBar || forceRedraw) {
                graphics.setClip(182, 220, 54, 10);
                hudSheet.drawFrame(graphics, 5, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                graphics.setClip(182, 220, barWidth, 10);
                hudSheet.drawFrame(graphics, 7, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedShortHealthBar = barWidth;
                // forceRedraw is cleared only here or in the health bar branch below. So every
                // forced part drawn earlier in this method must come before these checks.
                forceRedraw = false;
            }
        } else {
            barWidth = ((183 * Sprite.player.stats[15]) / 100);
            if (barWidth != cachedHealthBar || forceRedraw) {
                graphics.setClip(182, screenHeight() - 20, 183, 10);
                hudSheet.drawFrame(graphics, 11, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                graphics.setClip(182, screenHeight() - 20, barWidth, 10);
                hudSheet.drawFrame(graphics, 2, 0, screenWidth() >> 1, screenHeight() >> 1, 0, 0, 0);
                cachedHealthBar = barWidth;
                forceRedraw = false;
            }
        }
        // Scales stat 20 so that 20000 fills 66 pixels, e.g. 10000 gives 33. At 20000 or more the
        // gauge is not drawn.
        int gaugeWidth = (66 * Sprite.player.stats[20]) / 20000;

        // Gauge is only shown while below 20000
        if (Sprite.player.stats[20] < 20000) {
            graphics.setClip(0, 50, 72, 31);
            hudSheet.drawFrame(graphics, 3, 0, (screenWidth() >> 1) - 88, (screenHeight() >> 1) + 25, 0, 0, 0);
            graphics.setClip(0, 50, gaugeWidth, 31);
            hudSheet.drawFrame(graphics, 4, 0, (screenWidth() >> 1) - 88, (screenHeight() >> 1) + 25, 0, 0, 0);
        }

    }

    // Compacts the three entry slots and appends a new one, dropping the oldest when all are used
    static void addEntry(int id, int value) {
        // Fresh rows of {-1, 0} mark empty slots. A first value of -1 means the slot is free.
        int[][] compacted = {
                {-1, 0},
                {-1, 0},
                {-1, 0}
        };
        int usedCount = 0;
        // Moves the used rows to the front in their old order, so the free slots end up at the
        // back.
        for (int i = 0; i < entries.length; i++)
            if (entries[i][0] != -1) {
                compacted[usedCount] = entries[i];
                usedCount++;
            }
        entries = compacted;
        // A second argument of 0 only compacts and adds nothing.
        if (value == 0)
            return;
        // All three slots are used. Since entries is now compacted, this shifts rows one place left
        // in the same array, dropping the oldest one, and the new entry goes into the last slot.
        if (usedCount == entries.length) {
            int to = 0;
            for (int from = 1; from < entries.length; from++) {
                compacted[to] = entries[from];
                to++;
            }
            compacted[to] = new int[]{id, value};
            entries = compacted;
            return;
        }
        // Fills the first free slot, which is a fresh {-1, 0} row and not shared with an old
        // entry.
        entries[usedCount][0] = id;
        entries[usedCount][1] = value;
    }

    // Formats milliseconds as "minutes : seconds : hundredths"
    private static String formatTime(long time) {
        // Splits milliseconds into whole minutes, leftover seconds and leftover hundredths, e.g.
        // 125340 gives 2, 5 and 34, shown as "2 : 05 : 34". Only the seconds are padded to two
        // digits.
        long minutes = time / 1000 / 60;
        long seconds = time / 1000 - minutes * 60;
        long hundredths = (time - seconds * 1000 - minutes * 60 * 1000) / 10;
        String secondsText = "";

        if (seconds < 10)
            secondsText = "0" + seconds;
        else
            secondsText = "" + seconds;
        return "" + minutes + " : " + secondsText + " : " + hundredths;
    }

    private static String formatTimeOrBlank(long t) {
        String str = "--  :  --  :  --";
        // A zero or negative time shows the dashed placeholder instead of "0 : 00 : 0".
        if (t <= 0)
            return str;
        return formatTime(t);
    }

    static void completeLevel() {
        levelFailed = false;

        // Completing carries the current run time over, while failLevel sets it back to zero.
        lastRunTime = levelTime;

        if (timeAttack) {
            launchMode = 2;
            fadeTarget = 23;
            requestTransition(4);
        } else {
            stopChannel(0);
            requestTransition(18);

        }

    }

    static void failLevel() {
        levelFailed = true;

        lastRunTime = 0;
        if (timeAttack) {
            launchMode = 2;
            fadeTarget = 23;
            requestTransition(4);
        } else {
            stopChannel(0);
            playSound(0, 2, false);

            requestTransition(19);
        }
    }

    private static void handleEnding(int phase) throws Exception {
        if (phase == 0) {
            setMessages(-1, 44, true);
            creditsFromEnding = false;
            loadBackground();
        }

        if (phase == 1) {
            // Moving on to state 14 is allowed only after drawEnding has seen key mask 32768.
            if (creditsFromEnding)
                requestTransition(14);
        }

        if (phase == 2)
            drawEnding();
    }

    private static void drawEnding() {
        clearArea(0, 0, screenWidth(), screenHeight());

        if (backgroundSheet != null)
            backgroundSheet.drawFrame(graphics, 1, 0, 200, 120, 0, 0, 0);

        String str = fonts[0].wrapText(textFor(185),
                screenWidth()
                        - 80);
        fonts[0].drawWrapped(graphics, str, screenWidth() >> 1,
                screenHeight()
                        >> 1,
                3);

        if (isKeyDown(32768, false))
            creditsFromEnding = true;
    }

}
