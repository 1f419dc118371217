/**
 * The player: runs and jumps on the collision map with the play keys, collects, gets hurt and dies.
 * stats[13] rings (0..999), stats[14] lives (one digit on the HUD), stats[15] the 0..100 bar (kept
 * full), stats[20] the gauge (20000 = full, not drawn).
 * Actions: 0 stand, 1 run, 3 in the air, 4 hurt, 7 dying. Animations of the player sheet: 0 stand,
 * 1 run, 2 air, 3 hurt, 4 dying (a missing one falls back to 0).
 */
public class Assets extends Sprite {
    // Key masks of GameScreen.keyMask.
    private static final int KEY_LEFT = 4112;
    private static final int KEY_RIGHT = 8256;
    // Fire, '5', Up and '2' (the touch buttons send 53 and 50).
    private static final int KEY_JUMP = 16416 | 1028;
    private static final int LIVES = 3;
    private static final int MAX_RUN = 1536;
    private static final int JUMP = -2048;
    // Gravity per frame and the largest fall speed, 1/256 px.
    private static final int GRAVITY = 160;
    private static final int MAX_FALL = 2560;

    // Key lock for the track script: while blockTimer != 0 the keys in blockedKeys are hidden from
    // play; a positive blockTimer counts down once per update, -1 holds until cleared.
    static int blockedKeys;
    static int blockTimer;
    static int unlockFlags;
    // A death marked by the dying step for GameScreen to act on after the sprite update: 1 the
    // next life, 2 the game is over.
    static int deathResult;
    private static int difficulty;

    // |velocityX|; the camera lead uses it in action 2 (never used here).
    int speed;
    int velocity;
    byte[][] slots = new byte[3][8];

    private boolean onGround;
    private int deathTime;
    private int group;
    private boolean gameOver;

    public Assets() {
        target = new int[20];
    }

    // Puts the player at its start (x, y in pixels) with full lives; registers it in its pool slot.
    void place(int kind, int x, int y, boolean facingLeft, int recordType) {
        Sprite.setup(this, kind, recordType, x, y, null);
        if (facingLeft) {
            state |= 1;
        }
        target = new int[20];
        stats[14] = LIVES;
        stats[15] = 100;
        stats[20] = 20000;
        onGround = false;
        deathTime = 0;
        gameOver = false;
        move(0, 0);
    }

    // At the start of a level: counters and the play time back to their start values.
    static void resetCounters() {
        blockedKeys = 0;
        blockTimer = 0;
        GameScreen.levelTime = 0;
        GameScreen.enemiesDefeated = 0;
        GameScreen.itemsCollected = 0;
        Assets p = Sprite.player;
        if (p != null) {
            p.stats[13] = 0;
            p.stats[14] = LIVES;
            p.stats[15] = 100;
            p.stats[20] = 20000;
        }
    }

    // After GameScreen.begin rebuilt the scene (a new life or a restart): the player stands still,
    // alive, without rings, and cannot be hurt while it blinks (30 frames).
    static void resetPlayer() {
        Assets p = Sprite.player;
        if (p == null) {
            return;
        }
        p.state &= ~0x840000;
        p.action = 0;
        p.velocityX = 0;
        p.velocityY = 0;
        p.timer = 30;
        p.deathTime = 0;
        p.gameOver = false;
        p.onGround = false;
        p.stats[13] = 0;
        p.stats[20] = 20000;
        p.setAnimation(0, -1);
        p.move(0, 0);
    }

    // Track command 10; stored only.
    static void setDifficulty(int level) {
        difficulty = level;
    }

    // For the checkpoint: [0] class id, [1] x and [2] y in pixels, [3] facing.
    int[] snapshot() {
        return new int[] {type, x >> 8, y >> 8, state & 1};
    }

    void restore(int[] data) {
        x = data[1] << 8;
        y = data[2] << 8;
        state = state & ~1 | data[3] & 1;
        velocityX = 0;
        velocityY = 0;
        action = 0;
        timer = 0;
        deathTime = 0;
    }

    // Track command 0/1 (with the key lock): sets or clears bit `bit` of the behaviour word.
    void setFlag(int bit, boolean on) {
        if (on) {
            flags |= 1 << bit;
        } else {
            flags &= ~(1 << bit);
        }
    }

    // Track commands 0/5 and 0/6: the player blinks for a short or a longer time.
    void flash() {
        timer = 10;
    }

    void blink() {
        timer = 30;
    }

    // Track command 23; stored only.
    void setGroup(int group) {
        this.group = group;
    }

    void step() {
        if ((state & 0x40000) != 0) {
            return;
        }
        if (action == 7) {
            stepDying();
            return;
        }
        if (timer > 0) {
            timer--;
        }
        if ((state & 0x800000) == 0) {
            boolean left = GameScreen.isKeyDown(KEY_LEFT, true);
            boolean right = GameScreen.isKeyDown(KEY_RIGHT, true);
            int accel = onGround ? 64 : 40;
            if (left && !right) {
                velocityX -= accel;
                if (velocityX < -MAX_RUN) {
                    velocityX = -MAX_RUN;
                }
                state |= 1;
            } else if (right && !left) {
                velocityX += accel;
                if (velocityX > MAX_RUN) {
                    velocityX = MAX_RUN;
                }
                state &= ~1;
            } else if (onGround) {
                velocityX = velocityX > 96 ? velocityX - 96 : velocityX < -96 ? velocityX + 96 : 0;
            }
            if (onGround && GameScreen.isKeyDown(KEY_JUMP, false)) {
                velocityY = JUMP;
                onGround = false;
            } else if (!onGround && velocityY < -1024 && !GameScreen.isKeyDown(KEY_JUMP, true)) {
                // Letting go of jump early makes a lower jump.
                velocityY = -1024;
            }
        } else {
            velocityX = 0;
        }
        velocityY += GRAVITY;
        if (velocityY > MAX_FALL) {
            velocityY = MAX_FALL;
        }
        if (move(velocityX, 0)) {
            velocityX = 0;
        }
        if (move(0, velocityY) && velocityY < 0) {
            velocityY = 0;
        }
        onGround = velocityY >= 0 && blocked(x, y + 256);
        if (onGround) {
            velocityY = 0;
        }
        speed = velocityX < 0 ? -velocityX : velocityX;
        if (timer > 30) {
            action = 4;
        } else if (!onGround) {
            action = 3;
        } else {
            action = velocityX != 0 ? 1 : 0;
        }
        setAnimation(action == 4 ? 3 : action == 3 ? 2 : action, -1);
    }

    // Thrown up, then falling through everything; after about 40 frames the next life starts at the
    // checkpoint, or the game is over (marked here, started by finishDying).
    private void stepDying() {
        if (gameOver) {
            return;
        }
        setAnimation(4, -1);
        deathTime++;
        velocityY += GRAVITY;
        if (velocityY > MAX_FALL) {
            velocityY = MAX_FALL;
        }
        y += velocityY;
        if (deathTime < 40) {
            return;
        }
        if (--stats[14] > 0) {
            // Alive again before begin steps the scene once more.
            action = 0;
            deathTime = 0;
            velocityX = 0;
            velocityY = 0;
            deathResult = 1;
        } else {
            stats[14] = 0;
            gameOver = true;
            deathResult = 2;
        }
    }

    // Called by GameScreen's gameplay tick once the sprite update has returned: begin rebuilds the
    // list that the update walks, so it must not run inside it.
    static void finishDying() {
        int result = deathResult;
        deathResult = 0;
        if (result == 1) {
            GameScreen.begin(1);
        } else if (result == 2) {
            GameScreen.failLevel();
        }
    }

    // Blinks while timer runs (hurt, or the track's flash/blink).
    void draw() {
        if (timer > 0 && (timer & 2) != 0) {
            return;
        }
        super.draw();
    }
}
