import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM, the way the emulator does (GloftSOUN in MicroEmulator's
 * headless host, record store in memory), and drives it through the canvas keys.
 */
final class GameRunner {
    static final Vector statesSeen = new Vector();
    private static boolean started;

    interface Condition {
        boolean holds();
    }

    static synchronized void start() throws Exception {
        // a game ended from the exit prompt is started again, as a player would
        if (started && MIDletBridge.getMIDletContext(GloftSOUN.instance) == null) {
            final GloftSOUN old = GloftSOUN.instance;
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "400", "--propertiesjad", "game.jad", "GloftSOUN"});
            waitFor("the game to start again", new Condition() {
                public boolean holds() {
                    return GloftSOUN.instance != old && GameScreen.screenState < 3;
                }
            }, 10000);
        }
        if (!started) {
            started = true;
            Thread watcher = new Thread() {
                public void run() {
                    int last = -1;
                    while (true) {
                        // GameScreen is first touched once the MIDlet has its display, as the host does
                        if (GloftSOUN.display != null && GameScreen.screenState != last) {
                            last = GameScreen.screenState;
                            statesSeen.addElement(new Integer(last));
                        }
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            };
            watcher.setDaemon(true);
            watcher.start();
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--resizableDevice", "240", "400", "--propertiesjad", "game.jad", "GloftSOUN"});
        }
        waitFor("the game screen", new Condition() {
            public boolean holds() {
                return GloftSOUN.display != null && GloftSOUN.display.getCurrent() instanceof GameScreen;
            }
        }, 10000);
    }

    static GameScreen screen() {
        return (GameScreen) GloftSOUN.display.getCurrent();
    }

    static void waitFor(String what, Condition condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.screenState + ")");
            }
            Thread.sleep(10);
        }
    }

    static void waitForState(final int state, long ms) throws InterruptedException {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameScreen.screenState == state;
            }
        }, ms);
        // let the enter phase and the first update of the new state run
        Thread.sleep(200);
    }

    // A key press the way the emulator sends it: down for a few frames, then up.
    static void press(int keyCode) throws InterruptedException {
        screen().keyPressed(keyCode);
        Thread.sleep(120);
        screen().keyReleased(keyCode);
        Thread.sleep(120);
    }

    // Moves the list cursor to the entry with this text id and picks it.
    static void choose(int id) throws InterruptedException {
        int target = -1;
        for (int i = 0; i < GameScreen.menuItemCount; i++) {
            if ((GameScreen.menuItems[i] & 0xfffffff) == id) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no list entry " + id);
        }
        while (GameScreen.menuSelection != target) {
            press(GameScreen.menuSelection < target ? -2 : -1);
        }
        press(-5);
    }

    // Answers the open yes/no prompt (up or down moves between its buttons), or closes a message.
    static void answer(boolean yes) throws InterruptedException {
        waitFor("a prompt", new Condition() {
            public boolean holds() {
                return GameScreen.dialogVisible;
            }
        }, 3000);
        Thread.sleep(400);
        final String prompt = GameScreen.dialogText;
        if (GameScreen.dialogType == 1 && (GameScreen.dialogAnswer == 1) != yes) {
            press(-1);
        }
        press(-5);
        // the prompt closes, or an answer opens the next message at once
        waitFor("the prompt to close", new Condition() {
            public boolean holds() {
                return !GameScreen.dialogVisible || GameScreen.dialogText != prompt;
            }
        }, 3000);
        Thread.sleep(200);
    }

    // Starts a new game and waits until its first level is being played.
    static void play() throws Exception {
        toTitle();
        choose(69);
        // with a level saved, prompt 89 asks first
        waitFor("the story or prompt 89", new Condition() {
            public boolean holds() {
                return GameScreen.screenState == 24 || GameScreen.dialogVisible;
            }
        }, 3000);
        if (GameScreen.dialogVisible) {
            answer(true);
        }
        waitForState(24, 5000);
        press(-5);
        waitForState(13, 20000);
    }

    // Turns the page of a message box that waits for it, as a player reads it: fire. True if it did.
    static boolean readMessage() throws InterruptedException {
        if (GameScreen.trackActive && GameScreen.boxShown && GameScreen.boxCursorFrames >= 16) {
            press(-5);
            return true;
        }
        return false;
    }

    // Runs right, jumping onto the step and, if asked, over the enemies, as a player would, until
    // the level is left (its end, or no life left) or until holds. Message boxes are read; a boss
    // is fought by jumping onto it again and again. A respawn lets go of the keys: they are held again.
    static void runRight(boolean overEnemies, Condition until) throws Exception {
        boolean jumping = false;
        int dir = 0;
        for (int i = 0; i < 4000 && GameScreen.screenState == 13 && (until == null || !until.holds()); i++) {
            if (readMessage()) {
                jumping = false;
                continue;
            }
            int x = Sprite.player.x;
            Sprite boss = Sprite.boss;
            int to = 1;
            boolean jump = x >= 215 << 8 && x < 240 << 8;
            if (boss != null && Math.abs(boss.x - x) < 160 << 8) {
                // near the boss: wait for it on the ground and jump, held while rising; else (and in
                // the air) go towards it, slowly
                int dx = boss.x - x;
                int vx = Sprite.player.velocityX;
                boolean wait = Sprite.player.action < 3 && Math.abs(dx) < 64 << 8;
                to = wait ? 0 : dx > 4 << 8 && vx < 512 ? 1 : dx < -(4 << 8) && vx > -512 ? -1 : 0;
                jump = wait || Sprite.player.velocityY < 0;
            }
            if (to != dir) {
                screen().keyReleased(dir < 0 ? -3 : -4);
                dir = to;
            }
            if (dir != 0) {
                screen().keyPressed(dir < 0 ? -3 : -4);
            }
            Thread.sleep(25);
            for (int k = 0; k < GameScreen.activeObjectCount; k++) {
                Sprite s = GameScreen.activeObjects[k];
                if (overEnemies && s != null && s.type == 65542 && (s.state & 0x40000) == 0 && s.x > x - (20 << 8) && s.x - x < 60 << 8) {
                    jump = true;
                }
            }
            if (jump != jumping) {
                if (jump) {
                    screen().keyPressed(-5);
                } else {
                    screen().keyReleased(-5);
                }
                jumping = jump;
            }
        }
        screen().keyReleased(-5);
        screen().keyReleased(-4);
        screen().keyReleased(-3);
    }

    // Plays the level to its end, or beats its boss, and waits for the tally.
    static void finishLevel() throws Exception {
        runRight(true, null);
        waitForState(18, 3000);
    }

    // Taps the 400x240 game picture at (x, y); the canvas is the 240x400 screen, turned.
    static void tap(int x, int y) throws InterruptedException {
        screen().pointerPressed(240 - y, x);
        Thread.sleep(150);
        screen().pointerReleased(240 - y, x);
        Thread.sleep(150);
    }

    // Plays into the first level and quits it from the pause menu: the story screen stores the level.
    static void makeProgress() throws Exception {
        play();
        quitLevel();
    }

    // Back to the title from play: the pause menu's quit, answered yes.
    static void quitLevel() throws Exception {
        press(-7);
        waitForState(11, 3000);
        choose(68);
        answer(true);
        waitForState(6, 10000);
    }

    // Types a cheat code on the keypad; '#' ends it.
    static void type(String code) throws InterruptedException {
        press(35);
        for (int i = 0; i < code.length(); i++) {
            press(code.charAt(i));
        }
        press(35);
    }

    // Code 77 opens every level and the records; entering the title again lists them.
    static void openEverything() throws Exception {
        toTitle();
        type("77");
        choose(74);
        waitForState(7, 3000);
        press(-7);
        waitForState(6, 3000);
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sn", true);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    // Boots to the sound prompt and answers it, then leaves the intro for the title list.
    static void toTitle() throws Exception {
        start();
        if (GameScreen.screenState == 24) {
            press(-5);
            waitForState(13, 20000);
        }
        if (GameScreen.screenState == 13) {
            quitLevel();
        }
        if (GameScreen.screenState != 6) {
            waitForState(3, 40000);
            answer(false);
            press(-5);
            waitForState(6, 5000);
        }
    }
}
