import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScreen extends GameEngine implements GameListener {
   public static int screenState;
   public static int transitionTarget;
   public static boolean transitionRequested;
   public static boolean transitionDone;
   public static int transitionTimer;
   public static int transitionPhase;
   static int menuCursor;
   static int menuScroll;
   static int menuItemCount;
   static int menuTopItem;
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
   public static int currentStage = -1;
   public static int nextStage = -1;
   public static boolean stageLoaded;
   public static int stageTime;
   public static int stageFrame;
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
   static Graphics screenGraphics;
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
   public static int highlightedItem;
   public static int pressedItem;
   public static boolean menuLocked;
   public static int[] highScores;
   public static int[] bestTimes;
   public static int[] stageRecords;
   public static int totalRings;
   public static int totalScore;
   public static int totalLives;
   public static int totalEnemies;
   public static int totalTime;
   public static int totalEmeralds;
   static Menu mainMenu;
   static Menu subMenu;
   public static boolean menuVisible;
   static Image menuBackground;
   static int backgroundScroll;
   public static int titleTimer;
   public static int titleBlinkRate;
   static boolean titleShown;
   static int titleFrame;
   public static int selectedSave;
   static final int[] fadeColors;
   public static final int[] mainMenuItems;
   public static final int[] mainMenuItemsExtended;
   public static final int[] pauseMenuItems;
   public static final int[] optionsMenuItems;
   public static int[] zoneNameIds;
   public static int[] difficultyTextIds;
   public static int[] subMenuItemsShort;
   public static int[] subMenuItemsA;
   public static int[] subMenuItemsB;
   public static int[][] subMenuItemSets;
   public static boolean paused;
   public static boolean pauseRequested;
   public static int pauseCursor;
   public static int pauseTimer;
   public static String statusText;
   public static int statusTimer;
   public static boolean resultsShown;
   public static int resultRingBonus;
   public static int resultTimeBonus;
   public static int resultScoreBonus;
   public static int resultTotal;
   public static int resultCountdown;
   public static int resultRankIndex;
   public static String[] rankLetters;
   public static long rankTimeLimit;
   public static long rankTimeGood;
   public static int rankIndex;
   public static int rankTimer;
   static boolean soundEnabled;
   static int soundVolume;
   static boolean keyLocked;
   static boolean keyReleased;
   static int[] keyStates;
   static int[] keyBuffer;
   int frameCount = 0;
   private static boolean initialized;
   public static int continueCount;
   static int loadStep;
   public int loadProgress = 0;
   static String[] textLines;
   static boolean firstRun;
   public int[] loadingTextIds = {192, 193, 194, 195, 196, 197, 198, 199};
   static int demoTimer;
   public static int demoStep;
   public static boolean demoMode;
   public static int demoIndex;
   boolean exitRequested;
   static String[] creditLines;
   static int creditsScroll;
   static int creditsTimer;
   public static int cheatIndex;
   public static int cheatTimer;
   static boolean cheatActive;
   int menuAnimation;
   static long lastKeyTime;
   static boolean keyRepeat;
   static Sprite cursorSprite;
   static final int[][] zoneSpriteSets;
   static final int[] zoneBossSprites;
   static int spriteLoadIndex;
   static int spriteLoadCount;
   static final int loadingBarWidth;
   static int loadingBarFill;
   static final int loadingBarY;
   static boolean spritesLoaded;
   public static boolean spritesReleased;
   public static Sprite2[] playerSprites;
   public static Sprite2[] enemySprites;
   public static Sprite2[] effectSprites;
   public static Sprite2 hudSprite;
   public static Sprite2 fontSprite;
   public static Sprite2 iconSprite;
   public static Sprite2 arrowSprite;
   public static Sprite2 frameSprite;
   public static Sprite2 logoSprite;
   public static String versionText;
   public static int saveSlot;
   public static int saveVersion;
   public static long saveTimestamp;
   boolean saveDirty;
   int[] saveBuffer;
   public static boolean hintsShown;
   public static boolean tutorialShown;
   static Menu[] menus;
   public static byte[] settingsData;
   public static long playTime;
   public static int playSessions;
   static final int fontLargeHeight;
   static final int fontSmallHeight;
   static final int[] alignmentModes;
   static boolean musicStarted;
   static byte[][] levelData;
   public static Sprite[] layerSprites;
   public static Sprite[] objectSprites;
   public static byte[] tileFlags;
   public static short[][] tileMap;
   public static byte[] collisionFlags;
   public static short[][] collisionMap;
   public static int mapWidth;
   public static short[][] objectMap;
   public static int mapHeight;
   public static int mapColumns;
   public static int mapRows;
   public static Sprite[] activeObjects;
   public static int activeObjectCount;
   public static Sprite[] activeEffects;
   public static int activeEffectCount;
   static int cameraMode;
   static int[] pathX;
   static int[] pathY;
   static int pathIndex;
   static int pathLength;
   static short[] angleTable;
   static byte[] stageFlags;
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
   static int scrollSpeedX;
   static int scrollSpeedY;
   static int touchStartX;
   static int touchStartY;
   static int touchX;
   static int touchY;
   static int touchId;
   static boolean touchActive;
   static boolean touchMoved;
   static boolean touchReleased;
   static long touchStartTime;
   static int hudMarginTop;
   static int hudButtonSize;
   static int hudBottom;
   static int buttonMargin;
   static int buttonWidth;
   static int buttonLeft;
   static int buttonPadding;
   static int buttonRight;
   static int pressedButton;
   static boolean jumpPressed;
   static int dragX;
   static int dragY;
   static int dragDistance;
   static boolean leftPressed;
   static boolean rightPressed;
   static int[][] trackPoints;
   static int trackPointCount;
   public static int trailLength;
   public static int[][] trailPoints;
   public static int trailCount;
   public static String inputText;
   public static int[] inputCodes;
   public static boolean inputActive;
   public static int inputCursor;
   public static int inputLength;
   public static final String[] debugCodes;
   static byte[] resourceBuffer;
   static boolean resourcesLoaded;
   static boolean resourcesPending;
   static int dialogX;
   static int dialogY;
   static int dialogWidth;
   static int dialogHeight;
   static int dialogLine;
   static int dialogLines;
   static int dialogTimer;
   static int dialogPage;
   static int dialogPages;
   static int dialogSpeed;
   static int dialogResult;
   static Sprite[] dialogSprites;
   static int[] dialogTextIds;
   public static boolean dialogOpen;
   static boolean popupOpen;
   static int popupTimer;
   static int popupType;
   static int popupValue;
   static boolean scrolling;
   static int scrollOffset;
   static int scrollTarget;
   static int rowHeight;
   static int visibleRows;
   static int listIndex;
   static int listTop;
   static int listCount;
   static int listTimer;
   static String arrowText;
   static String[] listItems;
   static Sprite selectionSprite;
   static int selectionFrame;
   static boolean selectionLocked;
   public static int leaderboardRank;
   public static int leaderboardScore;
   public static int leaderboardPage;
   static int leaderboardTop;
   static int leaderboardCount;
   static boolean leaderboardLoaded;
   public static long leaderboardTime;
   public static String playerName;
   static int[][] recordEntries;
   static int recordIndex;
   static String recordText;
   static int bestLapTime;
   static int bestTotalTime;
   static boolean recordPending;
   static int previousLapTime;
   static int previousTotalTime;
   static int previousRank;
   static boolean recordsChanged;
   static boolean newRecord;
   static boolean recordSaved;

   static {
      int[] barSteps = {0, 33, 80, 100};
      renderDivider = 3;
      updateDivider = 3;
      screenRotated = false;
      // With screenRotated false this gives 5, the 90-degree rotation that endFrame applies.
      screenTransform = screenRotated ? 6 : 5;
      backBuffer = Image.createImage(400, 240);
      screenGraphics = null;
      highlightedItem = -1;
      pressedItem = -1;
      menuLocked = false;
      highScores = new int[10];
      stageRecords = new int[20];
      menuVisible = false;
      menuBackground = null;
      titleTimer = 45;
      titleBlinkRate = 2;
      titleShown = false;
      titleFrame = 0;
      selectedSave = -1;
      fadeColors = new int[]{14835037, 1201877, 16371768, 4249262};
      mainMenuItems = new int[]{93, 69, 155, 1879048262, 74, 75, 77, 79};
      mainMenuItemsExtended = new int[]{93, 69, 155, 1879048262, 73, 74, 75, 77, 79};
      pauseMenuItems = new int[]{93, 69, 155, 74, 75, 77, 79};
      optionsMenuItems = new int[]{94, 95, 229, 75, 68, 79};
      zoneNameIds = new int[]{144, 145, 146, 147, 148, 149, 150, 151};
      difficultyTextIds = new int[]{220, 219, 221};
      subMenuItemsShort = new int[]{165, 166};
      subMenuItemsA = new int[]{165, 166, 168};
      subMenuItemsB = new int[]{165, 166, 168};
      subMenuItemSets = new int[][]{subMenuItemsShort, subMenuItemsA, subMenuItemsB};
      paused = false;
      pauseRequested = false;
      resultTimeBonus = 0;
      resultScoreBonus = 0;
      resultTotal = 0;
      resultCountdown = 0;
      resultRankIndex = 0;
      rankLetters = new String[]{"S", "A", "B", "C"};
      rankTimeLimit = 300000L;
      rankTimeGood = 150000L;
      rankIndex = 0;
      rankTimer = 0;
      keyStates = new int[8];
      keyBuffer = new int[40];
      initialized = false;
      continueCount = 1;
      loadStep = 0;
      firstRun = true;
      demoTimer = 0;
      demoStep = 0;
      demoMode = false;
      demoIndex = 0;
      creditsScroll = 0;
      creditsTimer = 0;
      int[] keySequence = {50, 56, 52, 54, 49, 51, 55, 57, 35, 50, 53, 53};
      cheatIndex = 0;
      cheatTimer = 0;
      cheatActive = false;
      lastKeyTime = 0L;
      keyRepeat = false;
      zoneSpriteSets = new int[][]{{-1}, {17}, {19}, {-1}, {21}, {23}, {25}, {27, 29}};
      zoneBossSprites = new int[]{18, 20, 22, 24, 26, 28, 30};
      loadingBarWidth = 130;
      loadingBarY = 95;
      spritesLoaded = false;
      hintsShown = false;
      tutorialShown = false;
      // 47 is '/', so this parses the digits after it: "/15" gives 15. The next line gives 11 the
      // same way.
      fontLargeHeight = Integer.parseInt("/15".substring("/15".indexOf(47) + 1, "/15".length()));
      fontSmallHeight = Integer.parseInt("/11".substring("/11".indexOf(47) + 1, "/11".length()));
      alignmentModes = new int[]{0, 256, 1, 1, 513, 2, 258, 514};
      musicStarted = false;
      String[] spriteNames = {"SPR_SONIC", "SPR_ACCELERATOR", "SPR_SONIC_BOOST_WAV", "SPR_SONIC_BOOST_DETAIL", "SPR_ENEMY",
            "SPR_CIRCLE", "SPR_BONUS", "SPR_LV_END", "SPR_ITEM ", "SPR_DETAIL ", "SPR_ROPE ", "SPR_BLOCKER ",
            "SPR_PLATFORM", "SPR_BUBBLE", "SPR_BOSS ", "SPR_GREECE_CIRCLE ", "SPR_GREECE_ITEM ", "SPR_FIST ",
            "SPR_SHADOWS ", "SPR_SONIC_WEREHOG ", "SPR_ENEMY_CREATOR \t", "SPR_BLAST ", "SPR_MISC \t",
            "SPR_MECC \t", "SPR_SPARKLIES ", "SPR_BALL ", "SPR_CHECKPOINT \t", "SPR_MOVINGWALL ",
            "SPR_FIRETHROWER ", "SPR_SONICSAFETYCOVER \t", "SPR_FINALBOSS \t", "SPR_WINDOW \t",
            "SPR_EUROP_CIRCLE \t", "SPR_EUROP_ITEM \t", "SPR_MAGNET \t\t", "SPR_POST \t\t", "SPR_SPIKE \t\t",
            "SPR_DRUM \t\t", "SPR_ENEMY_FISH \t", "SPR_ENEMY_BUG \t\t", "SPR_ENEMY_BIRD \t",
            "SPR_ENEMY_MINIBOSS \t"};
      activeObjects = new Sprite[30];
      activeEffects = new Sprite[25];
      pathIndex = -1;
      angleTable = new short[360];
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
      touchStartX = -1;
      touchStartY = -1;
      touchX = -1;
      touchY = -1;
      touchId = -1;
      touchActive = false;
      touchMoved = false;
      touchReleased = false;
      touchStartTime = -1L;
      hudMarginTop = 25;
      hudButtonSize = 80;
      // 240 - 25 = 215, counted from the top of the 240-pixel-high buffer.
      hudBottom = 240 - hudMarginTop;
      buttonMargin = 30;
      buttonWidth = 80;
      buttonLeft = 164;
      buttonPadding = 17;
      buttonRight = 189;
      pressedButton = 0;
      jumpPressed = false;
      dragX = 0;
      dragY = 0;
      dragDistance = 0;
      leftPressed = false;
      rightPressed = false;
      trackPoints = new int[600][];
      trackPointCount = 0;
      trailLength = 10;
      inputText = "";
      inputCodes = new int[32];
      inputActive = false;
      debugCodes = new String[]{"00", "11", "99", "98", "33", "77"};
      dialogOpen = false;
      popupOpen = false;
      popupTimer = 0;
      popupType = -1;
      popupValue = -1;
      scrolling = false;
      scrollOffset = 0;
      scrollTarget = 0;
      rowHeight = 48;
      visibleRows = 7;
      listIndex = 0;
      listTop = 0;
      listCount = 0;
      listTimer = 0;
      arrowText = ">>";
      selectionSprite = null;
      selectionFrame = 0;
      selectionLocked = false;
      leaderboardLoaded = false;
      leaderboardTime = 0L;
      recordEntries = new int[][]{{-1, 0}, {-1, 0}, {-1, 0}};
      recordIndex = 0;
      recordText = "999";
      bestLapTime = 999;
      bestTotalTime = 999;
      recordPending = true;
      previousLapTime = 999;
      previousTotalTime = 999;
      previousRank = 999;
      recordsChanged = true;
      newRecord = false;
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
      // screenGraphics keeps the device Graphics until the next beginFrame replaces it.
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
         // track. A stage matching only isTypeThree passes -1, which playSound ignores, so that
         // stage stays silent. Tracks start with loop false and play once.
         if (isBlocked(currentStage)) {
            playSound(0, 6, false);
         } else if (isHidden(currentStage)) {
            playSound(0, 7, false);
         } else if (isSolid(currentStage)) {
            playSound(0, 3, false);
         } else if (isClimbable(currentStage)) {
            playSound(0, 8, false);
         } else if (isTypeOne(currentStage)) {
            playSound(0, 5, false);
         } else if (isTypeTwo(currentStage)) {
            playSound(0, 4, false);
         } else if (isTypeThree(currentStage)) {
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
         // Every entry is copied out here before clearCompressedData runs below.
         for(index = 0; index < 20; index++) {
            soundData[index] = GameEngine.readArchiveEntry(index);
            soundDataSizes[index] = GameEngine.lastEntrySize;
         }

         GameEngine.clearCompressedData();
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
               if (channel == 1 && (screenState == 13 && soundReady[currentMusicTrack] && isChannelPlaying(0) || soundReady[sound] && isChannelPlaying(channel))) {
                  return;
               }

               if (channel == 1) {
                  // Closing the effect channel also closes the shared player in soundPlayers,
                  // because effectPlayer is always one of its entries. The CLOSED check below then
                  // rebuilds that entry from its bytes before it starts again.
                  stopChannel(channel);
               }

               // State 0 is Player.CLOSED. A player is rebuilt when its ready flag was cleared,
               // when stopChannel or releaseSounds closed it, or when it is entry 0, which is
               // rebuilt on every play.
               if (sound == 0 || !soundReady[sound] || soundPlayers[sound] == null || soundPlayers[sound].getState() == 0) {
                  soundPlayers[sound] = null;
                  loadSound(sound);
               }

               if (soundPlayers[sound] != null && soundPlayers[sound].getState() != 0) {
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
            // the state is not 0. close() runs either way.
            if (effectPlayer.getState() != 0) {
               effectPlayer.stop();
            }

            effectPlayer.close();
            effectPlayer = null;
         } else if (channel == 0 && musicPlayer != null) {
            if (musicPlayer.getState() != 0) {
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
            if (effectPlayer.getState() != 0) {
               // deallocate is skipped for a closed player as well, but close and the null reset
               // always run.
               effectPlayer.stop();
               effectPlayer.deallocate();
            }

            effectPlayer.close();
            effectPlayer = null;
         }

         if (musicPlayer != null) {
            if (musicPlayer.getState() != 0) {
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
               if (soundPlayers[index].getState() != 0) {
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

   // 400 is Player.STARTED
   private static boolean isChannelPlaying(int channel) {
      if (soundEnabled) {
         try {
            // A closed effect player counts as not playing. Any channel counts as not playing
            // while sound is disabled.
            if (channel == 1 && effectPlayer != null && effectPlayer.getState() != 0) {
               return effectPlayer.getState() == 400;
            } else {
               return channel != 0 || musicPlayer == null || musicPlayer.getState() == 0 ? false : musicPlayer.getState() == 400;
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

      screenGraphics = target;
      target = backBuffer.getGraphics();
      return target;
   }

   private static Graphics endFrame(Graphics graphics) {
      // The 400x240 buffer is copied with transform 5 (Sprite.TRANS_ROT90), or 6 (TRANS_ROT270)
      // when screenRotated is set. The rotated image is 240 wide and 400 tall.
      screenGraphics.drawRegion(backBuffer, 0, 0, 400, 240, screenTransform, 0, 0, 0);
      Graphics screen = screenGraphics;
      // Cleared so the device Graphics is not held after paint returns.
      screenGraphics = null;
      return screen;
   }

   private static void resetTransition() {
      // -1 means no target, and transitionDone starts true, so no transition is pending.
      transitionTarget = -1;
      transitionRequested = false;
      transitionDone = true;
      transitionTimer = 0;
      transitionPhase = 0;
   }

   private static void requestTransition(int target) {
      // transitionDone, the timer and the phase are left as they are. Only resetTransition clears
      // them.
      transitionTarget = target;
      transitionRequested = true;
   }

   /**
    * States 5, 8, 9, 12, 16 and 17 have no handler and reach the default branch.
    */
   private void updateState(int input) throws Exception {
      try {
         switch(screenState) {
         case 1:
            this.updateSplash(input);
            break;
         case 2:
            this.updateTitle(input);
            break;
         case 3:
            this.updateMainMenu(input);
            break;
         case 4:
            this.updateOptions(input);
            break;
         case 6:
            this.updateStageSelect(input);
            break;
         case 7:
            this.updateLoading(input);
            break;
         case 10:
            this.updateHelp(input);
            break;
         case 11:
            this.updateAbout(input);
            break;
         case 13:
            this.updateGameplay(input);
            break;
         case 14:
            this.updatePause(input);
            break;
         case 15:
            updateResults(input);
            break;
         case 18:
            this.updateGameOver(input);
            break;
         case 19:
            this.updateContinue(input);
            break;
         case 20:
            updateCredits(input);
            break;
         case 21:
            this.updateRecords(input);
            break;
         case 22:
            updateConfirmExit(input);
            break;
         case 23:
            this.updateSoundPrompt(input);
            break;
         case 24:
            this.updateSaveSlots(input);
            break;
         case 25:
            this.updateTutorial(input);
            break;
         case 26:
            updateEnding(input);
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

}
