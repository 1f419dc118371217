import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameEngine implements GameListener {
	public static int screenState;
	public static boolean isActive;
	public static int elapsedTime;
	static int clipX;
	static int clipY;
	static int clipWidth;
	static int clipHeight;
	static int stateCounter;
	static int stateValue;
	static int stateParam;
	public static int selectedIndex;
	public static int currentLevel = -1;
	public static int firstLevel = -1;
	public static boolean musicMuted;
	public static int maxLevel2;
	public static int sessionValue;
	static Player musicPlayer = null;
	static int cursorX;
	static int cursorY;
	static int menuIndex;
	static int menuOffset;
	public static int gamePhase;
	public static int collectedCount;
	public static int hudWidth;
	public static int hudHeight;
	public static int fadeLevel;
	public static int bonusValue;
	public static boolean isMusicOn;
	public static boolean drawEnabled;
	public static boolean hasPendingInput;
	public static int cursorX2;
	public static int bottomMessageId;
	public static boolean bottomMessageIsText;
	static Image cursorImage;
	static int panelState;
	public static int panelIndex;
	static int groupIndex;
	public static int activityCounter;
	public static int levelProgress;
	public static int levelTarget;
	public static boolean dialogHasChoice;
	public static int messageTimer;
	public static int pauseTimer;
	public static int comboScore;
	public static int gameOverTimer;
	public static int animFrame2;
	public static int jumpCount;
	public static String[] rankNames;
	public static long bestTimeLimit;
	public static long baseTime;
	public static int comboCount;
	public static int coinCount;
	static boolean hasSave;
	static int maxLevel;
	static boolean finishing;
	static boolean optionsLoaded;
	static int[] groupRatings;
	static int[] groupValues;
	int frameCounter = 0;
	private static boolean debugOverlay;
	public static int badgeState;
	static int gameModeCounter;
	public int dirtyFlag = 0;
	static String[] hintLines;
	static boolean needsFullRedraw;
	public int[] spriteFrameTable = { 192, 193, 194, 195, 196, 197, 198, 199 };
	static int bonusCount;
	static int animTimer;
	static int animStep;
	public static int animPhase;
	int rankIndex;
	static int frameTick;
	public static boolean exitRequested;
	public static Sprite[] sprites;
	public static Sprite[] fonts;
	public static Sprite activePlayer;
	public static Sprite activeEnemy;
	public static Sprite activeItem;
	public static Sprite activeBlocker;
	public static String bannerText;
	boolean pauseAvailable;
	int[] colorTable;
	public static boolean needsRedraw;
	static boolean cheatEntered;
	static boolean bossMode;
	public static long elapsedTime2;
	static boolean inputLocked;
	static boolean forceRedraw;

	private static void renderFrame(Graphics graphics) {
		/* keep the current message settings and restore them afterwards */
		int cellId = cursorX2;
		int animType = bottomMessageId;
		boolean cellVisible = bottomMessageIsText;
		if (activityCounter == 1) {
			if (dialogHasChoice) {
				setMessages(-1, -1, true);
			} else {
				setMessages(-1, -1, true);
			}
		} else {
			setMessages(-1, 40, true);
		}
		drawMessages(graphics);
		setMessages(animType, cellId, cellVisible);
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

	private static void clipToRect(int x, int y, int w, int h) {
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
		if (elapsedTime2 >= bestTimeLimit) {
			pauseTimer = 5000;
		} else if (elapsedTime2 < baseTime) {
			pauseTimer = 10000;
		} else {
			// Adds 500 points per tenth of the span between baseTime and bestTimeLimit. The span
			// must be at least 10, or the divisor becomes 0. Example: base 60000, limit 160000,
			// elapsed 100000 gives 40000 / 10000 = 4, so 5000 + 2000 = 7000.
			pauseTimer = (int) (5000L + (elapsedTime2 - baseTime) / ((bestTimeLimit - baseTime) / 10L) * 500L);
		}
		// health points
		if (Actor.hero.stats[13] > 120) {
			gameOverTimer = 5000;
		} else if (Actor.hero.stats[13] > 100 && Actor.hero.stats[13] <= 120) {
			gameOverTimer = 4500;
		} else if (Actor.hero.stats[13] > 90 && Actor.hero.stats[13] <= 100) {
			gameOverTimer = 4000;
		} else {
			// Subtracts 500 for each started band of 10 below 90. A value of 90 gives 3500 and 75
			// gives 3000. Values of about 10 and lower go negative and are clamped to 0 below.
			gameOverTimer = 4000 - ((90 - Actor.hero.stats[13]) / 10 + 1) * 500;
		}

		if (gameOverTimer < 0) {
			gameOverTimer = 0;
		}
		// completed score
		comboScore = comboCount * 300 + coinCount * 200;
		if (comboScore > 10000) {
			comboScore = 10000;
		}
		// The total ranges from 0 to 25000, and jumpCount maps it to a rank of 1 to 4.
		animFrame2 = pauseTimer + comboScore + gameOverTimer;
		if (animFrame2 >= 17000) {
			jumpCount = 4;
		} else if (animFrame2 >= 10000 && animFrame2 < 17000) {
			jumpCount = 3;
		} else if (animFrame2 >= 5000 && animFrame2 < 10000) {
			jumpCount = 2;
		} else {
			jumpCount = 1;
		}

		boolean save = false;
		// currentLevel must be between 0 and 7 here, since only 8 ratings are stored. The rating
		// is saved only when it improves on the stored one.
		if (jumpCount > groupRatings[currentLevel]) {
			groupRatings[currentLevel] = jumpCount;
			save = true;
		}
		if (save) {
			saveRecords();
		}
	}

	private static void drawResultScreen() {
		GameEngine.graphics.setColor(0);
		GameEngine.fillRect(0, 0, GameEngine.screenWidth(), 60);
		GameEngine.fillRect(0, GameEngine.screenHeight() - 60, GameEngine.screenWidth(), 60);

		setDrawColor(11857407);
		clipToRect(0, 50, 400, 140);

		activeBlocker.drawAnimation(GameEngine.graphics, 2, 0, GameEngine.screenWidth() >> 1, GameListener.TOP_Y, 0, 0, 0);
		activeBlocker.drawAnimation(GameEngine.graphics, 3, 0, (GameEngine.screenWidth() >> 1) - 0, GameListener.BOTTOM_Y - 20, 0, 0, 0);

		fonts[0].drawWrappedText(GameEngine.graphics, textFor(158), GameEngine.screenWidth() >> 1, 42, 3);

		fonts[0].drawText(GameEngine.graphics, textFor(159), 40, 82, 4);
		fonts[0].drawText(GameEngine.graphics, textFor(160), 40, 102, 4);
		fonts[0].drawText(GameEngine.graphics, textFor(161), 40, 122, 4);
		fonts[0].drawText(GameEngine.graphics, textFor(162), 40, 142, 4);

		// Second col
		fonts[0].drawText(GameEngine.graphics, "" + pauseTimer, (GameEngine.screenWidth() >> 1) + 20, 82, 4);
		fonts[0].drawText(GameEngine.graphics, "" + comboScore, (GameEngine.screenWidth() >> 1) + 20, 102, 4);
		fonts[0].drawText(GameEngine.graphics, "" + gameOverTimer, (GameEngine.screenWidth() >> 1) + 20, 122, 4);
		fonts[0].drawText(GameEngine.graphics, "" + animFrame2, (GameEngine.screenWidth() >> 1) + 20, 142, 4);

		// Third col
		fonts[0].setPalette(0);
		// jumpCount 4 maps to index 0, so rankNames is ordered from best rank to worst and needs
		// at least 4 entries.
		fonts[0].drawText(GameEngine.graphics, "" + rankNames[4 - jumpCount], (GameEngine.screenWidth() >> 1) + 20 + 50, 142, 4);
	}

	/**
	 * Record layout: 10 header bytes, 8 ratings and 40 values as 4-byte little-endian ints, then
	 * firstLevel at index 202, for 203 bytes in all. It must match loadRecords byte for byte.
	 */
	private static void saveRecords() {
		try {
			byte[] arr = new byte[203];
			RecordStore recs = RecordStore.openRecordStore("sn", true);
			int offset = 0;

			arr[offset++] = (byte) (finishing == true ? 1 : 0);
			arr[offset++] = (byte) (optionsLoaded == true ? 1 : 0);
			arr[offset++] = (byte) (hasSave == true ? 1 : 0);
			arr[offset++] = (byte) cursorY;
			arr[offset++] = (byte) cursorX;
			arr[offset++] = 0; // unused byte
			arr[offset++] = (byte) (musicMuted == true ? 1 : 0);
			arr[offset++] = (byte) currentLevel;
			arr[offset++] = (byte) maxLevel2;
			arr[offset++] = (byte) maxLevel;

			for (int i = 0; i < 8; ++i) {
				/* store ratings as 4 byte integers */
				arr[offset++] = (byte) ((groupRatings[i]) & 0xff);
				arr[offset++] = (byte) (((groupRatings[i]) & 0xff00) >> 8);
				arr[offset++] = (byte) (((groupRatings[i]) & 0xff0000) >> 16);
				arr[offset++] = (byte) (((groupRatings[i]) & 0xff000000) >> 24);
			}
			for (int i = 0; i < 40; ++i) {
				/* store values as 4 byte integers */
				arr[offset++] = (byte) ((groupValues[i]) & 0xff);
				arr[offset++] = (byte) (((groupValues[i]) & 0xff00) >> 8);
				arr[offset++] = (byte) (((groupValues[i]) & 0xff0000) >> 16);
				arr[offset++] = (byte) (((groupValues[i]) & 0xff000000) >> 24);
			}
			arr[offset] = (byte) firstLevel;
			// This overwrites record 1, which must already exist. loadRecords creates it on first
			// run, and any failure here is silently dropped.
			recs.setRecord(1, arr, 0, 203);
		} catch (Exception e) { }
	}

	private static void loadRecords() {
		try {
			byte[] arr = new byte[203];
			RecordStore recs;
			if ((recs = RecordStore.openRecordStore("sn", true)) != null && recs.getNumRecords() > 0) {
				recs.getRecord(1, arr, 0);
				int ndx = 0;
				finishing = (arr[ndx++] & 255) != 0;
				optionsLoaded = (arr[ndx++] & 255) != 0;
				hasSave = (arr[ndx++] & 255) != 0;
				cursorY = arr[ndx++];
				cursorX = arr[ndx++];
				ndx++; // unused byte
				musicMuted = (arr[ndx++] & 255) != 0;
				// currentLevel is read as a signed byte, so -1 for "no level" survives the round
				// trip. The fields read with & 255 come back in the range 0..255.
				currentLevel = arr[ndx++];
				maxLevel2 = arr[ndx++] & 255;
				maxLevel = arr[ndx++] & 255;

				for (int i = 0; i < 8; ++i) {
					/* read little-endian 4 byte integers */
					groupRatings[i] = (arr[ndx++] & 255) + ((arr[ndx++] & 255) << 8) +
					((arr[ndx++] & 255) << 16) + ((arr[ndx++] & 255) << 24);
				}
				for (int i = 0; i < 40; ++i) {
					/* read little-endian 4 byte integers */
					groupValues[i] = (arr[ndx++] & 255) + ((arr[ndx++] & 255) << 8) +
					((arr[ndx++] & 255) << 16) + ((arr[ndx++] & 255) << 24);
				}
				firstLevel = arr[ndx] & 255;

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
		maxLevel2 = 0;
		firstLevel = -1;
		sessionValue = 0;
		groupIndex = 0;
		musicMuted = false;
		for (int i = 0; i < groupRatings.length; ++i) {
			groupRatings[i] = 0;
		}
		for (int i = 0; i < groupValues.length; ++i) {
			groupValues[i] = 0;
		}
		maxLevel = 0;
	}

	private static boolean hasSelection() {
		// A currentLevel of -1 means no level has been chosen.
		if (currentLevel >= 0) {
			return true;
		}
		return false;
	}

	private void drawLabel(int index, int color, String text, int x, int y, int anchor) {
		// When pauseAvailable is set, the system font colored from colorTable is used. Otherwise
		// the bitmap font with palette color is used.
		if (pauseAvailable) {
			GameEngine.setColor(colorTable[color]);
			GameEngine.drawString(text, x, y, anchor);
		} else {
			fonts[index].setPalette(color);
			fonts[index].drawText(GameEngine.graphics, text, x, y, anchor);
		}
	}

	private static void updateFrame() throws Exception {
		/* skip the first frames before drawing */
		if (gameModeCounter == 0) {
			gameModeCounter = 1;
		}
		if (gameModeCounter++ < 3 && gameModeCounter > 1) {
			return;
		}
		gameModeCounter = -1;

		GameEngine.setClip(clipX, clipY, clipWidth, clipHeight);
		renderSprites();
		GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
		if (!bossMode) {
			drawHud();
		}
		updateShake();
		drawPhase();
		updateTransition();
		// In boss mode, nothing past this point is drawn unless screenState is 13, and the
		// HudPanel is never painted.
		if (bossMode) {
			updateMenu();
			inputLocked = true;
			forceRedraw = true;
			if (screenState != 13) {
				return;
			}
			activeEnemy.drawAnimation(GameEngine.graphics, 12, 0, GameEngine.screenWidth() >> 1, GameEngine.screenHeight() >> 1, 0, 0, 0);
		}

		if (screenState == 13 && debugOverlay) {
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
			debugOverlay = false;
		}

		if (!bossMode) {
			GameEngine.graphics.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
			HudPanel.paint(GameEngine.graphics);
		}
	}

	private void updateTick() throws Exception {
		if (cheatEntered) {
			stepTrack();
		}
		applyCamera();
		updateScene();
		cullOffscreen();
	}

	private static void detectPlatform() {
		/* map the pressed key group to a code for the overlay */
		int keyCode = 0;
		// The first matching key mask wins, so the order of these checks sets the priority. If
		// nothing matches, 0 is passed.
		if (isKeyMaskSet(1028, false)) {
			keyCode = 21;
		} else if (isKeyMaskSet(2304, false)) {
			keyCode = 32;
		} else if (isKeyMaskSet(4112, false)) {
			keyCode = 23;
		} else if (isKeyMaskSet(8256, false)) {
			keyCode = 24;
		} else if (isKeyMaskSet(65536, false)) {
			keyCode = 26;
		} else if (isKeyMaskSet(16416, false)) {
			keyCode = 25;
		}
		try {
			if (Advertisement.handleKey(keyCode)) {
				requestState(6);
			}
		} catch (Exception ex) { }
	}

	private static void drawStatusScreen() {
		try {
			Advertisement.paint(GameEngine.graphics);
			if (Advertisement.getState() == 0) {
				// State 0 blacks out everything except the band from 153 to 170 and draws the
				// label there.
				GameEngine.setColor(0);
				GameEngine.fillRect(0, 0, GameEngine.screenWidth(), 153);
				GameEngine.fillRect(0, 170, GameEngine.screenWidth(), GameEngine.screenHeight() - 170);
				fonts[0].setPalette(0);
				fonts[0].drawText(GameEngine.graphics, textFor(61), GameEngine.screenWidth() >> 1, 149, 33);
				return;
			}
			if (Advertisement.getState() == 2) {
				GameEngine.setColor(255);
				GameEngine.fillRect(0, 129, GameEngine.screenWidth(), 36);
				fonts[0].setPalette(1);
				fonts[0].drawText(GameEngine.graphics, textFor(61), GameEngine.screenWidth() >> 1, 159, 33);
			}
		} catch (Exception ex) { }
	}

	private void initialize(int stage) throws Exception {
		if (stage == 0) {
			Sprite.configure(2);
			Sprite.setOption(0, 20);
			Sprite.setOption(1, 100);
			GameEngine.loadData("/1", 0, 1);
			GameEngine.openPackage("/1");
			GameEngine.closePackage();
			GameEngine.setEncoding("UTF-8");
			sprites = new Sprite[64];
			fonts = new Sprite[1];
			setSoundAllowed(false);
			frameCounter = 0;
			exitRequested = false;
			Advertisement.init(GloftSOUN.instance, this, GameEngine.screenWidth(), GameEngine.screenHeight());
			// cursorImage stays null when finishing is set or no advertisement is available.
			if (!finishing && Advertisement.isAvailable()) {
				cursorImage = Image.createImage("/new.png");
			}
			GameEngine.setOffset(5, 5);
		}
		if (stage == 1) {
			requestState(2);
		}
	}

	private void runLoadStage(int stage) throws Exception {
		try {
			if (stage == 0) {
				dirtyFlag = 0;
				try {
					String text;
					GameEngine.loadLanguage(text = "/" + GameEngine.languageName(frameCounter), 0);
					hintLines = splitLines(text = textFor(207));

					GameEngine.openPackage("/2");
					fonts[0] = createFont(0, 7, false, false);
					fonts[0].setStyle(0);
					short[] animData = (short[]) GameEngine.readData(1);
					fonts[0].setCharMap(animData);
					GameEngine.closePackage();
				} catch (Exception e) { }
			}
			if (stage == 1) {
				// Loading runs one step per call, so the load is spread over several frames. Step
				// 1 opens package "/5" and step 2 closes it, so these two must stay in order.
				switch (dirtyFlag) {
					case 0:
						GameEngine.openPackage("/5");
						activePlayer = createFont(0, 1, true, true);
						GameEngine.closePackage();
						needsRedraw = true;
						GameEngine.loadData("/1", 0, 1);
						loadRecords();
						// This overrides whatever hasSave value loadRecords just read.
						hasSave = false;
						break;
					case 1:
						GameEngine.openPackage("/5");
						if (activeBlocker == null) {
							activeBlocker = createFont(2, 3, true, true);
						}
						break;
					case 2:
						if (activeEnemy == null) {
							activeItem = createFont(1, 1, true, true);
						}
						GameEngine.closePackage();
						break;
					case 3:
						loadSounds();
						break;
					default:
						break;
				}
				dirtyFlag++;
				// Leaves loading only after 24000 has elapsed and all 4 steps have run.
				if (elapsedTime > 24000 && !advanceIfReady() && dirtyFlag >= 4) {
					fadeLevel = 3;
					hudHeight = 0;
					requestState(4);
				}
			}
			if (stage == 2) {
				// Splash sequence by elapsed time: module 0 until 6000, module 1 until 12000, then
				// the hint text until 18000.
				if (elapsedTime < 6000) {
					GameEngine.setColor(-1);
					GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
					activePlayer.drawModule(GameEngine.graphics, 0, (GameEngine.screenWidth() - activePlayer.getModuleWidth(0)) >> 1,
							(GameEngine.screenHeight() - activePlayer.getModuleHeight(0)) >> 1, 0);
				} else if (elapsedTime < 12000) {
					GameEngine.setColor(-1);
					GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
					activePlayer.drawModule(GameEngine.graphics, 1, (GameEngine.screenWidth() - activePlayer.getModuleWidth(1)) >> 1,
							(GameEngine.screenHeight() - activePlayer.getModuleHeight(1)) >> 1, 0);
				} else if (elapsedTime < 18000 && fonts[0] != null) {
					GameEngine.setColor(0);
					GameEngine.fillRect(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
					int sourceIndex = 0;
					int h = fonts[0].lineHeight;
					for (int i = 0; i < hintLines.length; i++) {
						fonts[0].setPalette(1);
						fonts[0].drawText(GameEngine.graphics, hintLines[i], GameEngine.screenWidth() >> 1, 25 + i * (h + 8), 17);
					}
				}
				needsRedraw = false;
			}
			if (stage == 3) {
				// Drops the splash assets so System.gc can reclaim them before the game starts.
				activePlayer = null;
				hintLines = null;
				fonts[0] = null;
				System.gc();
				Thread.sleep(100L);
			}
		} catch (Exception e) { }
	}

	private void runGameStage(int stage) throws Exception {
		if (stage == 0) {
			needsFullRedraw = true;
			setMessages(-1, -1, false);
			startMode(hudHeight);
			stopSound(0);
			if (gamePhase == 1) {
				releaseMenuImage();
				HudPanel.attach(GloftSOUN.display);
			}
		}

		if (stage == 3) {
			hudHeight = 5;
		}

		if (stage == 1) {
			runLoadStep();
			if (isMusicOn) {
				advanceIfReady();
			}
		}

		if (stage == 2 && drawEnabled) {
			GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
			if (hasPendingInput && needsFullRedraw || GameEngine.fullRepaint) {
				drawBackground();
			}

			if (drawEnabled) {
				int width;
				// Bar fill in pixels out of 174. hudWidth must not be 0. Example: 3 of 6 collected
				// gives 87.
				if ((width = 174 * collectedCount / hudWidth) > 174) {
					width = 174;
				}
				if (activeBlocker == null) {
					// plain progress bar while the graphics are not loaded
					GameEngine.setColor(16777215);
					GameEngine.drawRect(113, 205, 174, 22);
					GameEngine.setColor(9437184);
					GameEngine.fillRect(114, 206, width - 2, 20);
					return;
				}

				if (hudHeight == 1 && (needsFullRedraw || GameEngine.fullRepaint) && gamePhase != 0) {
					setDrawColor(11857407);
					clipToRect(0, 67, GameEngine.screenWidth(), 150);
					activeBlocker.drawAnimation(GameEngine.graphics, 2, 0, GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) - 0 - 0, 0, 0, 0);
					activeBlocker.drawAnimation(GameEngine.graphics, 3, 0, (GameEngine.screenWidth() >> 1) - 0, (GameEngine.screenHeight() >> 1) - -40, 0, 0, 0);
					activeItem.drawAnimation(GameEngine.graphics, 0, 0, 7, 52, 0, 0, 0);
					fonts[0].setPalette(0);
					fonts[0].drawText(GameEngine.graphics, textFor(200), GameEngine.screenWidth() >> 1, 57, 3);
				}

				if (gamePhase != 0) {
					if (hudHeight == 1) {
						GameEngine.graphics.setColor(11857407);
					} else {
						GameEngine.graphics.setColor(0);
					}
					GameEngine.fillRect(148, 256, 23, 13);
					fonts[0].setPalette(1);
					fonts[0].drawText(GameEngine.graphics, textFor(61), (GameEngine.screenWidth() >> 1) - 10 - 40, 183, 3);

					if (hudHeight == 1) {
						GameEngine.graphics.setColor(11857407);
					} else {
						GameEngine.graphics.setColor(0);
					}
					GameEngine.fillRect((GameEngine.screenWidth() >> 1) + 30, 175, 20, 20);
					// 100 / hudWidth is divided first, so each item adds a truncated share. With
					// hudWidth 4, each item adds 25.
					fonts[0].drawText(GameEngine.graphics, "" + (collectedCount * (100 / hudWidth)), (GameEngine.screenWidth() >> 1) + 40,
							183, 3);
				}
				if (gamePhase == 1 && (needsFullRedraw || GameEngine.fullRepaint) && gamePhase != 0) {
					updateHintText();
				}

				if (needsFullRedraw || GameEngine.fullRepaint) {
					activeBlocker.drawAnimation(GameEngine.graphics, 15, 0, GameEngine.screenWidth() >> 1, 205, 0, 0, 0);
					// The frame is drawn only on a full redraw. Later frames repaint just the bar.
					needsFullRedraw = false;
				}

				// limit the bar drawing to the filled part
				GameEngine.setClip(113, 194, width, 22);
				activeBlocker.drawAnimation(GameEngine.graphics, 16, 0, GameEngine.screenWidth() >> 1, 205, 0, 0, 0);
				GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
			}
		}
	}

	private void updateHintText() {
		// The hint is picked and wrapped only once, while bonusCount is 0. Later calls redraw the
		// same bannerText.
		switch (bonusCount) {
			case 0: {
				// pick a random hint, from the second set for hidden levels
				int hintIndex;
				int hintSet;
				if (!isHidden(currentLevel)) {
					hintIndex = GameEngine.abs(GameEngine.random()) % 4;
					hintSet = 0;
				} else {
					hintIndex = GameEngine.abs(GameEngine.random()) % 4;
					// Hidden levels take their hint from entries 4 to 7 of spriteFrameTable, and
					// the others from entries 0 to 3.
					hintSet = 4;
				}
				bannerText = textFor(spriteFrameTable[hintSet + hintIndex]);
				// fit into border
				bannerText = fonts[0].wrapText(bannerText, GameEngine.screenWidth() - 80);
				fonts[0].prepareText(bannerText);
				bonusCount = 1;
				break;
			}
			default:
				break;
		}
		fonts[0].setPalette(0);
		fonts[0].drawWrappedText(GameEngine.graphics, bannerText, GameEngine.screenWidth() >> 1, (GameEngine.screenHeight() >> 1) + 0 - 0, 3);
	}
}
