import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameEngine implements GameListener {

	public static int screenState;

	public static int delay;

	public static boolean isPaused;

	public static boolean dirty;

	public static int frameCounter2;

	static int clipX;

	static int clipY;

	static int cameraX;

	static int cameraX2;

	static int actCount;

	static Sprite activeSprite;

	static int specialType;

	static boolean actSpr = false;

	static byte[][] pageData = new byte[20][];

	static int[] pageSizes = new int[20];

	static int tempCounter;

	public static boolean flipH;

	static int animFrame;

	public static int collectedCount;

	public static int hudWidth;

	public static int hudHeight;

	public static String statusText;

	public static int[] inventory;

	static Menu menu2;

	public static int cmd;

	static int gameMode;

	public int update2 = 0;

	public static int extraLives;

	public static int hitCount;

	static int demoTimer;

	static int cutscenePhase;

	public static Sprite2[] fonts;

	public static Sprite2 sprite2;

	public static String menuText3;

	public static byte[] bytes;

	public static Sprite[] activeObjects;

	public static Sprite[] bufferSprites;

	public static byte[] collisionMap;

	public static short[][] animationFrames;

	public static byte[] animData;

	public static short[][] collisionMap2;

	public static int tileCount;

	public static int spriteCount;

	public static int spriteCount2;

	public static Sprite[] deferredObjects;

	public static int deferredCount;

	public static Sprite[] actorSprites;

	public static int actorCount;

	public static int specialFrame;

	public static int inventoryCount;

	static byte[] eData;

	static boolean demoActive;

	static boolean eDemo;

	static int eventNum2;

	static int demoCnt2;

	static int ePos2;

	static int ePos4;

	static int eventDemoCnt;

	static int eventMoveCnt;

	static int cameraTargetX;

	static int cameraTargetY;

	static int demoCnt;

	static int swap;

	static int demoCnt3;

	static Sprite[] spriteEvents;

	static int[] eventFrames;

	public static boolean eventDone;

	static boolean eventExecuted;

	static int eventMoveCnt2;

	static int menuState;

	static int menuPrint;

	static boolean eventMoveDone;

	static int menuX;

	static int menuY;

	static int menuW;

	static int menuH;

	static int menuDX;

	static int menuDY;

	static int menuOpen;

	static int max2;

	static String arrowText;

	static String[] menuText;

	static Sprite menuCursor;

	static int menuCursorCnt;

	static boolean menuBlink;

	public static int fadeLevel2;

	public static int wiftTmp;

	public static int tempWift;

	static int foreground;

	static int specialTime;

	static boolean specialActive;

	static boolean todoChange;

	static boolean update;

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
		deferredObjects = new Sprite[30];
		deferredCount = 0;
		actorSprites = new Sprite[25];
		actorCount = 0;
		activeObjects = null;
		spriteCount2 = 0;
		animationFrames = null;
		animData = null;
		spriteCount = 0;
		bufferSprites = null;
		collisionMap = null;
		tileCount = 0;
		collisionMap2 = null;
	}

	static void begin(int t) {
		todoChange = true;
		update = true;
		// A track still running is played to its end before the scene is rebuilt.
		if (demoActive) {
			playDemo();
		}
		if (t == 0) {
			resetTables();
			clearCurrent();
			Sprite.clearAll();
			loadSpriteData(bytes);
			sortSpritesFrom(0);
			beginSession(-1, -1);
			gameMode = 0;
		} else if (t == 1) {
			int ss = spriteCount2;
			// Detaches objects from the end of the list back to the main sprite, leaving
			// Sprite.current in place. The walk relies on mainSprite being in the list; any
			// exception, such as running past the start, ends it.
			while (activeObjects[ss - 1] != Sprite.mainSprite) {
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
			endSession();
		}
		updateScene();
		Assets.loadLevel();
		updateCamera(true);
		stopSound(0);
		extraLives = 1;
	}

	static boolean startTrack(int number) {
		if (!demoActive) {
			demoActive = true;
			eventDone = false;
		}
		// A negative number leaves demoActive set but selects no track and returns false.
		if (number < 0) {
			eventNum2 = -1;
			demoCnt = 0;
			swap = 0;
			demoCnt3 = 0;
			return false;
		}
		eventNum2 = 0;
		demoCnt2 = 1;
		// The track table starts at offset 1. Each track is a 2-byte length followed by that many
		// bytes of commands, so skipping one advances by 2 plus its length. If track 0 has length
		// 10, track 1's length sits at 13 and its body starts at 15.
		ePos2 = GameEngine.readShort(eData, demoCnt2);
		while (eventNum2 < number) {
			eventNum2++;
			demoCnt2 += 2 + ePos2;
			ePos2 = GameEngine.readShort(eData, demoCnt2);
		}
		demoCnt2 += 2;
		// From here ePos4 is the read position and ePos2 is the end offset of the chosen track's
		// commands.
		ePos2 += demoCnt2;
		ePos4 = demoCnt2;
		eventDemoCnt = 0;
		eventMoveCnt = 0;
		demoCnt = 0;
		swap = 0;
		demoCnt3 = 0;
		spriteEvents = new Sprite[40];
		eventFrames = new int[32];
		// Camera targets start from cameraX2 and actCount, kept with 8 fractional bits.
		cameraTargetX = cameraX2 << 8;
		cameraTargetY = actCount << 8;
		eDemo = false;
		return true;
	}

	static void stopTrack() {
		// Does nothing when no track is active, so a second call has no effect.
		if (!demoActive) {
			return;
		}
		demoActive = false;
		spriteEvents = null;
		eventFrames = null;
		eDemo = false;
		specialType = 0;
	}

	private static void playDemo() {
		eventDone = true;
		// Plays the rest of the running track in one call. eventDone lets every finish-wait pass,
		// and the loop keeps calling stepTrack until the commands are used up.
		do {
			todoChange = true;
			update = true;
			stepTrack();
			for (int s = 39; s >= 0; s--) {
				Sprite spr;
				if ((spr = spriteEvents[s]) != null) {
					spr.update(GameEngine.deltaTime);
				}
			}
		} while (ePos4 < ePos2 && eventDemoCnt != 0);
		if (eventDone && menuCursor != null) {
			removeObject(menuCursor);
			menuCursor = null;
		}
		stopTrack();
	}

	// Runs the track's script commands until it has to wait or reaches its end.
	private static void stepTrack() {
		// A track with no commands left and no wait pending ends itself.
		if (ePos4 == ePos2 && eventMoveCnt == 0) {
			stopTrack();
			return;
		}
		if (demoCnt3 > 0) {
			// Each step covers 1/n of the remaining distance, giving a straight line that lands
			// exactly on the goal: from 0 toward 400 in 4 steps the camera reads 100, 200, 300,
			// then 400.
			cameraTargetX = ((demoCnt3 - 1) * cameraTargetX + demoCnt) / demoCnt3;
			cameraTargetY = ((demoCnt3 - 1) * cameraTargetY + swap) / demoCnt3;
			demoCnt3--;
		}
		for (int s = 0; s < 40; s++) {
			Sprite spr;
			// Slots with flag 0x20000000 are skipped. Sprites with 0x8000000 restart from step 0
			// once their sequence finishes, so they loop.
			if ((spr = spriteEvents[s]) != null && (spr.flags & 0x20000000) == 0) {
				spr.update(GameEngine.deltaTime);
				spr.tick();
				if ((spr.flags & 0x8000000) != 0
						&& spr.finished) {
					spr.reset();
					spr.animTime = 0;
					spr.animStep = 0;
				}
			}
		}
		do {
			if (eventExecuted
					&& eventMoveCnt <= 0
					&& eventMoveDone
					&& !eventDone) {
				// While a menu opened by the track is up, the wait from command type 26 is
				// reloaded each time it runs out. The script stays put until updateMenu clears the
				// flags.
				eventMoveCnt = eventMoveCnt2;
			}
			if (eventMoveCnt > 0) {
				eventMoveCnt--;
				return;
			}
			if (eventExecuted) {
				eventExecuted = false;
				eventMoveDone = false;
				HudPanel.setShown(true);
			}
			if (ePos4 >= ePos2) {
				return;
			}
			int tmp = ePos4;
			byte cmd = eData[ePos4++];
			eventDemoCnt++;
			// An opcode not listed here consumes no operands, so the byte after it is read as the
			// next opcode.
			switch (cmd) {
				case 11:
					short camX = GameEngine.readShort(eData, ePos4);
					ePos4 += 2;
					short camY = GameEngine.readShort(eData, ePos4);
					ePos4 += 2;
					int steps = eData[ePos4++] & 0xff;
					// Script positions are whole pixels, stored here with 8 fractional bits like
					// the camera targets. Zero steps jumps straight to the goal.
					demoCnt = camX << 8;
					swap = camY << 8;
					if (steps == 0) {
						cameraTargetX = demoCnt;
						cameraTargetY = swap;
					}
					demoCnt3 = steps;
					break;
				case 43:
					runCommand(eData[ePos4++] & 0xff, eData[ePos4++] & 0xff);
					break;
				case 46:
					int idx2 = eData[ePos4++] & 0xff;
					int val2 = eData[ePos4++] & 0xff;
					eventFrames[idx2] = val2;
					break;
				// Layout is slot, one ignored byte, sprite id, x and y as signed shorts, then a
				// flag byte: eight bytes after the opcode.
				case 21:
					int idx3 = eData[ePos4++] & 0xff;
					ePos4++;
					int uk = 0;
					int id = eData[ePos4++] & 0xff;
					short x = GameEngine.readShort(eData, ePos4);
					ePos4 += 2;
					short y = GameEngine.readShort(eData, ePos4);
					ePos4 += 2;
					int flg = eData[ePos4++] & 0xff;
					spriteEvents[idx3] = new Sprite(id, x, y, flg);
					break;
				case 22:
					int idx = eData[ePos4++] & 0xff;
					spriteEvents[idx] = null;
					break;
				case 30:
					int index = eData[ePos4++] & 0xff;
					short posX = GameEngine.readShort(eData, ePos4);
					ePos4 += 2;
					short posY = GameEngine.readShort(eData, ePos4);
					ePos4 += 2;
					spriteEvents[index].x = posX << 8;
					spriteEvents[index].y = posY << 8;
					break;
				case 31:
					int index2 = eData[ePos4++] & 0xff;
					short posX2 = GameEngine.readShort(eData, ePos4);
					ePos4 += 2;
					short posY2 = GameEngine.readShort(eData, ePos4);
					ePos4 += 2;
					if (spriteEvents[index2].target == null) {
						spriteEvents[index2].target = new int[2];
					}
					spriteEvents[index2].target[0] = posX2 * 256;
					spriteEvents[index2].target[1] = posY2 * 256;
					break;
				case 25:
					int idx12 = eData[ePos4++] & 0xff;
					int anm = eData[ePos4++] & 0xff;
					// 255 means none (-1). When both are none, the sprite's mode is set to 0
					// instead of starting a sequence.
					if (anm == 255) {
						anm = -1;
					}
					int frm = eData[ePos4++] & 0xff;
					if (frm == 255) {
						frm = -1;
					}
					if (anm < 0 && frm < 0) {
						spriteEvents[idx12].mode = 0;
						break;
					}
					spriteEvents[idx12].setSequence(anm, 0);
					spriteEvents[idx12].setSpeed(frm);
					spriteEvents[idx12].mode = -1;
					break;
				case 26:
					int idx4 = eData[ePos4++] & 0xff;
					int unk = eData[ePos4++] & 0xff;
					spriteEvents[idx4].setSequence(unk, 0);
					break;
				case 27:
					int idx5 = eData[ePos4++] & 0xff;
					int unk2 = eData[ePos4++] & 0xff;
					int idx6 = eData[ePos4++] & 0xff;
					// The sequence number is offset by a value stored earlier with command 46.
					spriteEvents[idx5].setSequence(unk2 + eventFrames[idx6],
							0);
					break;
				case 29:
					int idx7 = eData[ePos4++] & 0xff;
					spriteEvents[idx7].reset();
					break;
				case 41:
					int idx8 = eData[ePos4++] & 0xff;
					if (!spriteEvents[idx8].finished
							&& !eventDone) {
						// Rewinds to the opcode and undoes the count, so this wait command is read
						// again on the next frame. While eventDone is set the wait passes, so a
						// fast-forward can reach the end.
						ePos4 = tmp;
						eventDemoCnt--;
						return;
					}
					break;
				case 23:
					int idx9 = eData[ePos4++] & 0xff;
					int flgs = GameEngine.readInt(eData, ePos4);
					ePos4 += 4;
					spriteEvents[idx9].flags |= flgs;
					break;
				case 42:
					eventMoveCnt = eData[ePos4++] & 0xff;
					break;
				case 33:
					int idx10 = eData[ePos4++] & 0xff;
					int var = eData[ePos4++] & 0xff;
					spriteEvents[idx10].frame = var;
					break;
				case 24:
					int idx11 = eData[ePos4++] & 0xff;
					int flgs2 = GameEngine.readInt(eData, ePos4);
					ePos4 += 4;
					spriteEvents[idx11].flags &= ~flgs2;
					break;
			}
		} while (ePos4 != ePos2);
	}

	private static void activateSprite(int id) {
		Sprite sp;
		if ((sp = findSpriteById(id)) != null) {
			sp.activate();
		}
	}

	private static void stopSprite(int id) {
		Sprite sp;
		if ((sp = findSpriteById(id)) != null) {
			sp.deactivate();
		}
	}

	private static void removeSprite(int id) {
		Sprite sp;
		if ((sp = findSpriteById(id)) != null) {
			removeObject(sp);
		}
	}

	private static void runCommand(int type, int arg) {
		if (type == 0) {
			switch (arg) {
				case 0:
					Assets.musicFlags = 0;
					Assets.soundFlags = 0;
					break;
				case 1:
					Assets.musicFlags = 294910;
					Assets.soundFlags = -1;
					clearKeyMask(-1);
					Sprite.mainSprite.setFlag(0, true);
					break;
				case 2:
					Sprite.mainSprite.flags &= ~ 8388608;
					break;
				// Sets bit 23 of the main sprite's flags and stops it dead. Cases 2 and 4 clear
				// that bit.
				case 3:
					Sprite.mainSprite.flags |= 8388608;
					Sprite.mainSprite.velocityX = 0;
					Sprite.mainSprite.velocityY = 0;
					break;
				case 4:
					Assets.musicFlags = 0;
					Sprite.mainSprite.flags &= ~ 8388608;
					break;
				case 5:
					Sprite.mainSprite.flash();
					break;
				case 6:
					Sprite.mainSprite.blink();
					break;
			}
		}
		else if (type == 4) {
			switch (arg) {
				case 0:
					wiftTmp = 0;
					tempWift = 0;
					fadeLevel2 = 0;
					break;
				case 1:
					tempWift = 70;
					wiftTmp = 1;
					fadeLevel2 = 70;
					break;
				case 2:
					tempWift = 70;
					wiftTmp = 2;
					break;
				case 3:
					tempWift = 70;
					wiftTmp = 3;
					break;
				case 4:
					tempWift = 20;
					wiftTmp = 4;
					fadeLevel2 = 20;
					break;
				case 5:
					tempWift = 20;
					wiftTmp = 5;
					break;
				case 6:
					tempWift = 20;
					wiftTmp = 3;
					break;
			}
		}
		else if (type == 3) {
			setMessages(-1, -1, true);
			update = true;
			todoChange = true;
			activateSprite(arg);
		}
		else if (type == 6) {
			stopSprite(arg);
		}
		else if (type == 12) {
			foreground = 1;
			specialTime = 80;
		}
		else if (type == 13) {
			foreground = 3;
		}
		else if (type == 14) {
			foreground = 2;
		}
		else if (type == 2) {
			specialType = arg;
			specialFrame = 0;
			todoChange = true;
			update = true;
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
				eDemo = false;
				setMessages(-1, -1, true);
				return;
			}
			if (arg == 1) {
				eDemo = true;
				setMessages(-1, 157, true);
				return;
			}
		}
		else if (type == 18) {
			if (arg == 0) {
				Sprite.mainSprite.target[19] = 1;
				return;
			}
			if (arg == 1) {
				Sprite.mainSprite.target[19] = 0;
				return;
			}
		}
		else if (type == 7) {
			removeSprite(arg);
		}
		else if (type == 20) {
			if (arg == 0) {
				specialActive = false;
				return;
			}
			if (arg == 1) {
				update = true;
				todoChange = true;
				specialActive = true;
				return;
			}
		}
		else if (type == 22) {
			startShake(0, 3, arg);
			return;
		}
		else if (type == 23) {
			Sprite.mainSprite.setGroup(arg);
			return;
		}
		else if (type == 24) {
			showMenu(1, arg);
			return;
		}
		else if (type == 25) {
			showMenu(2, arg);
			return;
		}
		else if (type == 31) {
			showMenu(3, arg);
			return;
		}
		else if (type == 26) {
			eventMoveCnt = arg;
			eventMoveCnt2 = eventMoveCnt;
			eventExecuted = true;
		}
		else {
			if (type == 27) {
				if (menuCursor != null) {
					menuBlink = true;

					// Reversing the velocity sends the cursor back along its path. With the count
					// reset, updateMenu removes it after 16 frames and ends the wait.
					menuCursor.velocityX = -menuCursor.velocityX;
					menuCursor.velocityY = -menuCursor.velocityY;
					menuCursorCnt = 0;

					eventMoveCnt = eventMoveCnt2;
					eventExecuted = true;
					eventMoveDone = true;
					HudPanel.setShown(false);
				} else {
					eventMoveDone = false;
				}
			}
		}
	}

	private static void showMenu(int arg, int arg2) {
		menuState = arg;
		menuPrint = arg2;

		eventMoveDone = true;
		HudPanel.setShown(false);
		menuBlink = false;
		// Menus 1 and 2 are placed at the track sprite in the slot of the same number; if that
		// slot is empty, the previous position is kept. Positions are 8-bit fixed point, so >> 8
		// gives pixels.
		if (menuState < 3 && spriteEvents[menuState] != null) {
			menuX = spriteEvents[menuState].x >> 8;
			menuX -= Menu.itemX(1) - clipX;
			menuY = spriteEvents[menuState].y >> 8;
			menuY -= Menu.itemY(1) - clipY;
			menuY -= 7;
			// Anchors right of 200 pixels move 48 left, the panel's starting width.
			if (menuX > 200) {
				menuX -= 48;
			}
		} else if (menuState == 3) {
			// The cursor starts 20 pixels above the main sprite and flies up-right at 2 pixels per
			// frame. The panel opens only once menuCursorCnt reaches 16. If a cursor is already
			// present, the count is set to 16 so the panel opens at once.
			if (menuCursor == null) {
				int x = Sprite.mainSprite.x >> 8;
				int y = (Sprite.mainSprite.y >> 8) - 20;
				menuCursor = Sprite.spawn(68, 41, x, y, (short[]) null);
				menuCursor.velocityX = 2 << 8;
				menuCursor.velocityY = -(2 << 8);
				menuCursor.parent = Sprite.mainSprite.parent;
				menuCursor.flags |= 0xc0000000;
				menuCursor.setSequence(1, 6);
				menuCursorCnt = 0;
			} else {
				menuCursorCnt = 16;
			}
			menuX = menuCursor.x >> 8;
			menuX -= Menu.itemX(1) - clipX;
			menuY = menuCursor.y >> 8;
			menuY -= Menu.itemY(1) - clipY;
			menuY -= 7;
			if (menuX > 200) {
				menuX -= 48;
			}
		}

		// The panel slides to the top-left corner in about seven steps. Integer division leaves a
		// remainder, which updateMenu removes by snapping to 0. From menuX 140, menuDX is -20.
		menuDX = (0 - menuX) / 7;
		menuDY = (0 - menuY) / 7;

		// Starts at 48x7 and grows by 50x7 per step. After seven steps it is 398x56, and the snap
		// sets the full 400x60.
		menuW = 48;
		menuH = 7;
		menuText = wrapText(menuPrint);
		menuOpen = 0;
		max2 = menuText.length;
	}

	private static void updateMenu() {
		if (demoActive && eventMoveDone
				&& (menuCursorCnt >= 16 || menuState < 3)
				&& !menuBlink) {
			// Once the panel reaches or passes the corner, or menuOpen is nonzero, it is fixed at
			// 0,0 at the full 400x60.
			if (menuX <= 0 || menuY <= 0 || menuOpen != 0) {
				menuX = 0;
				menuY = 0;
				menuW = 400;
				menuH = 60;
			}
			else {
				menuX += menuDX;
				menuY += menuDY;
				menuW += 50;
				menuH += 7;
			}
		}
		else if (menuCursor != null) {
			menuCursor.x += menuCursor.velocityX;
			menuCursor.y += menuCursor.velocityY;
			menuCursorCnt++;
			if (menuBlink) {
				menuCursor.setMirror(true);
			}
			menuCursor.setSequence(0, 6);
		}

		// After the closing fly-back of 16 frames, the cursor is removed and the track's wait is
		// cleared so stepTrack can continue.
		if (menuCursorCnt >= 16 && menuBlink) {
			if (menuCursor != null) {
				removeObject(menuCursor);
				menuCursor = null;
			}
			eventExecuted = false;
			eventMoveDone = false;
			HudPanel.setShown(true);
			eventMoveCnt = 0;
		}
		else if ((menuCursorCnt >= 16 || menuState < 3) && !menuBlink) {
			drawPanel(menuX, menuY + 3, menuW, menuH);
		}
	}

	private static void drawPanel(int x, int y, int w, int h) {
		GameEngine.setClip(x, y, w, h);

		drawBorder(GameEngine.screenGraphics, x, y, w, h, 0xFF);
		drawBorder(GameEngine.screenGraphics, x + 1, y + 1, (w - 3), h - 3, 0x0);
		drawBorder(GameEngine.screenGraphics, x + 2, y + 2, (w - 5), h - 5, 0xFFFFFF);

		// Text is drawn only once the panel sits at the corner. Letter spacing is widened by 2 for
		// this call, then restored.
		if (menuX == 0 && menuY == 0) {
			int tmp = fonts[0].spacing;
			fonts[0].spacing = tmp + 2;
			fonts[0].setStyle(1);
			fonts[0].drawText(GameEngine.screenGraphics, menuText[menuOpen], x + 6, y + 8, 20);
			fonts[0].spacing = tmp;
		}

		// The prompt shows on two frames out of every four.
		if ((frameCounter2 % 4) > 1) {
			String s = new StringBuffer().append(textFor(62)).append(" ").append(arrowText).toString();
			// Anchor 40 is BOTTOM|RIGHT, so the prompt sits at the panel's inner lower-right
			// corner.
			fonts[0].drawText(GameEngine.screenGraphics, s, x + w - 3, y + h - 3, 40);
		}

		// The clip is reset to the full screen for whatever draws next.
		GameEngine.setClip(0, 0, GameEngine.screenWidth(), GameEngine.screenHeight());
	}

	private static void drawBorder(Graphics g, int x, int y, int w, int h, int col) {
		int colour = 0;
		int colour2 = col;
		int colour3 = 0;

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
				g.setColor(colour2);
				g.drawLine(x + offset, y, (x + w) - offset, y);
			}
			else if (k == h - 1) {
				g.setColor(colour2);
				g.drawLine(x + offset, y + k, (x + w) - offset, y + k);
			}
			else {
				// Middle rows are drawn as three segments of one colour that together fill from
				// x+offset to x+w-offset.
				g.setColor(colour2);
				g.drawLine(x + offset, y + k, (x + offset + 1), y + k);
				g.drawLine((x + offset + 2), y + k, ((x + w) - offset - 2), y + k);
				g.setColor(colour2);

				g.drawLine(((x + w) - offset - 1), y + k, (x + w) - offset, y
						+ k);
			}
		}

		// The caller's colour is restored.
		g.setColor(oc);
	}

	// Wraps the message to the screen width and groups its lines into pages of two.
	private static String[] wrapText(int seq) {
		String s = new StringBuffer().append("\\4").append(textFor(222)).append(" \\1").append(textFor(seq)).toString();
		// The header defaults to text 222. Menu 1 with unlock bit 1 uses 223, menu 2 uses 225, and
		// menu 3 uses 224.
		if (menuState == 1 && (Assets.unlockFlags & 1) != 0)
			s = new StringBuffer().append(new StringBuffer().append("\\4").append(textFor(223)).append(" \\1").toString()).append(textFor(seq)).toString();
		else if (menuState == 2)
			s = new StringBuffer().append(new StringBuffer().append("\\4").append(textFor(225)).append(" \\1").toString()).append(textFor(seq)).toString();
		else if (menuState == 3)
			s = new StringBuffer().append(new StringBuffer().append("\\4").append(textFor(224)).append(" \\1").toString()).append(textFor(seq)).toString();

		menuText3 = s;

		menuText3 = fonts[0].wrapToWidth(menuText3, GameEngine.screenWidth() - 10);
		int idx = 0;
		int idx2 = 0;
		int count2 = 0;
		int pos = 0;
		// Counts lines; a newline that is the last character does not start another line.
		do {
			count2++;
			pos = menuText3.indexOf(0x0a, pos);
			if (pos < 0 || pos == menuText3.length() - 1) {
				pos = -1;
			}
			else
				pos++;
		} while (pos >= 0);

		int count;
		// Two lines per page, rounded up: 5 lines give 3 pages, and the last holds one line.
		String[] a = new String[(count = (count2 >> 1)
				+ ((count2 % 2) != 0 ? 1 : 0))];

		for (int i = 0; i < count; i++)
			a[i] = "";
		int j = 0;

		for (int i = 0; i < count; i++) {
			idx2 = 0;
			// Each page takes up to two lines, each ending in a newline except the very last line.
			// Reaching the end of the text fills the page early.
			do {
				idx2++;
				j = menuText3.indexOf(0x0a, j);
				if (j < 0 || j == menuText3.length() - 1) {
					j = menuText3.length();
					a[i] = new StringBuffer().append(a[i]).append(menuText3.substring(idx, j)).toString();
					idx2 = 2;
				}
				else {
					a[i] = new StringBuffer().append(a[i]).append(menuText3.substring(idx, j)).append('\n').toString();
					j++;
					idx = j;
				}
			} while (idx2 < 2);
		}
		return a;
	}

}
