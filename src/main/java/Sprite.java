/**
 * A level object: the pooled objects made from the level records, the objects of the track script, and
 * (through the subclass Assets) the player.
 *
 * Positions x, y are in 1/256 px and name the bottom centre of the object (its feet); the sheet frames
 * are drawn with that point as their draw point. type is the class id given to setup, subType the record
 * type (= the sheet index). state is the status word: bit 0 facing left, 0x40000 removed, 0x200000 a
 * live object, 0x400000 ignore the bounds, 0x800000 frozen, 0x8000000 loop (track), 0x20000000 skipped
 * (track), 0x40000000 always active, 0x80000000 always drawable. flags is the behaviour word that the
 * record setup ORs in (0x801a0, 0x1ef, 0x42000, 0x1e0).
 */
public class Sprite extends AnimationBase {
    // Class ids (setup's kind) that get behaviour here.
    private static final int PLAYER = 196608;
    private static final int ENEMY = 65542;        // record type 4
    private static final int ENEMY_B = 65545;      // record type 38
    private static final int ENEMY_C = 65548;      // record type 39
    private static final int BOSS = 65539;         // record type 14
    private static final int BOSS_B = 55;          // record type 30
    private static final int CHECKPOINT = 51;      // record type 26
    private static final int GOAL_B = 52;          // record type 7 with params[1] == 3
    private static final int AREA = 40;            // record type 106
    // Record types handled under the shared class id Integer.MIN_VALUE.
    private static final int T_RING = 5;
    private static final int T_GOAL = 7;
    private static final int T_ITEM = 8;
    private static final int T_BIRD = 40;

    static Assets player;
    static Sprite partner, boss, cameraLimit, anchorSprite;
    static Sprite hovered, held, grabbed, current, lastActive;
    static Sprite[] belt;
    static int cameraDelay;
    static int lastId = -1;
    // Paths built by GameScreen.buildPaths; pointCount(i) = paths[i][1].
    static int[][] paths = new int[32][];
    static int pathCount;
    // Index of the current record in the object list, -1 for none.
    static int currentObject = -1;
    private static int groupOffset;

    int x, y;
    int type;
    int subType;
    int[] params;
    int timer;
    int state;
    int flags;
    int id = -1;
    int index = -1;
    int mapIndex = -1;
    int linkId;
    int code;
    int depth;
    int visibleFlags;
    int action;
    int velocityX, velocityY;
    int[] target;
    Sprite parent;
    int refCount;
    int counter;
    int[] stats = new int[21];
    // Box {left, top, right, bottom} around (x, y), 1/256 px.
    int[] extents = new int[4];

    private int homeX;

    Sprite() {
        params = new int[10];
    }

    // An actor of the track script; id is the script's sprite id, x, y in pixels.
    Sprite(int id, int x, int y, int stateBits) {
        this();
        this.id = id;
        this.x = x << 8;
        this.y = y << 8;
        this.state = 0x200000 | stateBits;
        setBox(-10, -20, 10, 0);
        // The id is the sheet index, as a record's type is.
        GameScreen.assignSpriteSheet(id, this);
    }

    // Sets up s as class kind made from a record of the given recordType at pixel position x, y, and
    // registers it when it holds a pool slot. The record keeps index, mapIndex and id (set by the
    // caller before). The sheet is assigned by the caller afterwards.
    static Sprite setup(Sprite s, int kind, int recordType, int x, int y, short[] params) {
        if (s == null) {
            return null;
        }
        s.type = kind;
        s.subType = recordType;
        s.x = x << 8;
        s.y = y << 8;
        int n = params == null ? 0 : params.length;
        s.params = new int[n < 10 ? 10 : n];
        for (int i = 0; i < n; i++) {
            s.params[i] = params[i];
        }
        s.state = 0x200000;
        s.flags = 0;
        s.timer = 0;
        s.code = 0;
        s.depth = 0;
        s.visibleFlags = 0;
        s.action = 0;
        s.velocityX = 0;
        s.velocityY = 0;
        s.target = null;
        s.parent = null;
        s.refCount = 0;
        s.counter = 0;
        s.linkId = 0;
        for (int i = 0; i < s.stats.length; i++) {
            s.stats[i] = 0;
        }
        s.sheet = null;
        s.mode = -1;
        s.setAnimation(0, -1);
        s.setSpeed(0);
        s.setMirror(false);
        s.reset();
        s.homeX = s.x;
        if (kind == PLAYER) {
            s.setBox(-8, -28, 8, 0);
            s.depth = 1;
        } else if (kind == BOSS || kind == BOSS_B) {
            s.setBox(-20, -40, 20, 0);
            // Hits it takes: the HUD bar shows 8 units, 6 on level 7 (class 55).
            s.stats[1] = kind == BOSS ? 8 : 6;
            boss = s;
        } else if (kind == CHECKPOINT) {
            s.setBox(-6, -40, 6, 0);
        } else if (kind == GOAL_B || kind == Integer.MIN_VALUE && recordType == T_GOAL) {
            s.setBox(-10, -40, 10, 0);
        } else if (kind == Integer.MIN_VALUE && recordType == T_RING) {
            s.setBox(-8, -16, 8, 0);
        } else {
            s.setBox(-10, -20, 10, 0);
        }
        if (s.index >= 0 && s.index < 40) {
            GameScreen.registerObject(s);
        }
        return s;
    }

    // A new object of class kind outside the record list (no record id), in a free pool slot.
    static Sprite create(int kind, int recordType, int x, int y, short[] extra) {
        Sprite s = new Sprite();
        // -1 when the pool is full: the object is then in no list and never steps.
        s.index = GameScreen.findFreeSlot();
        setup(s, kind, recordType, x, y, extra);
        // The sheet of its record type, as the objects made from records get theirs.
        GameScreen.assignSpriteSheet(recordType, s);
        return s;
    }

    // Forgets every object reference kept in statics (a level restart).
    static void clearAll() {
        partner = null;
        boss = null;
        cameraLimit = null;
        anchorSprite = null;
        hovered = null;
        held = null;
        grabbed = null;
        current = null;
        lastActive = null;
        belt = null;
        cameraDelay = 0;
        lastId = -1;
        currentObject = -1;
        groupOffset = 0;
        // The level starts over, so do its tally counts (enemies, items).
        GameScreen.enemiesDefeated = 0;
        GameScreen.itemsCollected = 0;
    }

    // Track command 21; stored only.
    static void setGroupOffset(int offset) {
        groupOffset = offset;
    }

    // Direction from (0, 0) to (dx, dy) in whole degrees 0..359: 0 = +x, 90 = +y (down), 180 = -x.
    static int heading(int dx, int dy) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a = 90;
        for (int d = 0; d < 90; d++) {
            if (ax * Math.tan(Math.toRadians(d + 0.5)) >= ay) {
                a = d;
                break;
            }
        }
        if (dx < 0) {
            a = 180 - a;
        }
        if (dy < 0) {
            a = 360 - a;
        }
        return a % 360;
    }

    static int pointCount(int path) {
        return paths[path][1];
    }

    // region = {left, top, right, bottom}, 1/256 px; right and bottom are outside.
    static boolean contains(int x, int y, int[] region) {
        return x >= region[0] && x < region[2] && y >= region[1] && y < region[3];
    }

    // Record props: bit 0 turns the object to the left.
    void setProperties(int props) {
        if ((props & 1) != 0) {
            state |= 1;
        }
    }

    void activate() {
        state &= ~0x800000;
    }

    void deactivate() {
        state |= 0x800000;
    }

    void release() {
        refCount = 0;
        code = 0;
    }

    // visibleFlags bit 1: the box meets the view; bit 2: it meets the active area (the view widened by
    // 70 % of its width on every side). Same bounds as GameScreen's camera update.
    void updateVisibility() {
        int left = (x + extents[0] >> 8) - 16;
        int top = (y + extents[1] >> 8) - 16;
        int right = (x + extents[2] >> 8) + 16;
        int bottom = (y + extents[3] >> 8) + 16;
        int vx = GameScreen.mCameraX;
        int vy = GameScreen.mCameraY;
        int vw = GameScreen.clipWidth;
        int vh = GameScreen.clipHeight;
        int m = vw * 70 / 100;
        visibleFlags = 0;
        if (right > vx && left < vx + vw && bottom > vy && top < vy + vh) {
            visibleFlags |= 1;
        }
        if (right > vx - m && left < vx + vw + m && bottom > vy - m && top < vy + vh + m) {
            visibleFlags |= 2;
        }
    }

    // The current frame at the camera offset; the play area starts at (clipX, clipY).
    void draw() {
        drawAt((x >> 8) - GameScreen.mCameraX + GameScreen.clipX, (y >> 8) - GameScreen.mCameraY + GameScreen.clipY,
                state & 1);
    }

    void step() {
        if ((state & 0x840000) != 0) {
            return;
        }
        if (type == ENEMY || type == ENEMY_B || type == ENEMY_C || type == Integer.MIN_VALUE && subType == T_BIRD) {
            stepEnemy();
        } else if (type == BOSS || type == BOSS_B) {
            stepEnemy();
        } else if (type == CHECKPOINT) {
            if (timer == 0 && touchesPlayer()) {
                timer = 1;
                setAnimation(1, -1);
                GameScreen.saveCheckpoint(x >> 8, y >> 8);
            }
        } else if (type == GOAL_B || type == Integer.MIN_VALUE && subType == T_GOAL) {
            if (timer == 0 && touchesPlayer()) {
                timer = 1;
                setAnimation(1, -1);
                GameScreen.completeLevel();
            }
        } else if (type == Integer.MIN_VALUE && (flags & 0x801a0) == 0x801a0) {
            // The hazard word of the record setup (spikes, and rings with params[1] == 69) hurts.
            if (touchesPlayer()) {
                hurtPlayer();
            }
        } else if (type == Integer.MIN_VALUE && subType == T_RING) {
            if (touchesPlayer()) {
                if (player.stats[13] < 999) {
                    player.stats[13]++;
                }
                GameScreen.removeObject(this);
            }
        } else if (type == Integer.MIN_VALUE && subType == T_ITEM) {
            // itemsCollected: items picked up, 200 points each in the level tally.
            if (touchesPlayer()) {
                GameScreen.itemsCollected++;
                GameScreen.removeObject(this);
            }
        } else if (type == AREA) {
            // The player stands in an area: when no track runs it takes the focus and plays the
            // track its record names in params[2] (after the width and height in params[0] and
            // [1]); when that track has ended it removes itself.
            if (!GameScreen.trackActive) {
                if (code == 0) {
                    GameScreen.activeSprite = this;
                    code = 1;
                    GameScreen.startTrack(params[2]);
                } else {
                    GameScreen.removeObject(this);
                }
            }
        } else if (target != null) {
            // A track actor walks to the position set by the script, 4 px per frame.
            x += toward(target[0] - x, 1024);
            y += toward(target[1] - y, 1024);
        }
    }

    // Walks 1 px per frame, turning at walls and params[0] px (48 if not given) from its start. Jumping
    // on it from above destroys it (a boss takes stats[1] hits, then the level ends); any other touch hurts
    // the player.
    private void stepEnemy() {
        if (timer > 0) {
            timer--;
        }
        int range = (params[0] > 0 ? params[0] : 48) << 8;
        int vx = (state & 1) != 0 ? -256 : 256;
        int nx = x + vx;
        if (blocked(nx, y) || nx - homeX > range || homeX - nx > range) {
            state ^= 1;
        } else {
            x = nx;
        }
        velocityX = vx;
        if (!touchesPlayer()) {
            return;
        }
        // A stomp: falling, and the feet were above the enemy's middle one frame before.
        if (player.action == 3 && player.velocityY > 0 && player.y - player.velocityY < y + (extents[1] >> 1)) {
            player.velocityY = -1536;
            if (type == BOSS || type == BOSS_B) {
                if (timer > 0) {
                    return;
                }
                timer = 30;
                if (--stats[1] > 0) {
                    return;
                }
                boss = null;
                // The HUD goes back to its layout without the boss bar.
                GameScreen.redrawHudFrame = true;
                GameScreen.forceRedraw = true;
                GameScreen.enemiesDefeated++;
                GameScreen.removeObject(this);
                GameScreen.completeLevel();
                return;
            }
            // enemiesDefeated: enemies destroyed, 300 points each in the level tally.
            GameScreen.enemiesDefeated++;
            GameScreen.removeObject(this);
            return;
        }
        // A boss that was just hit hurts nobody while the player bounces off it.
        if (timer > 0) {
            return;
        }
        hurtPlayer();
    }

    // With rings the player loses them all and blinks for a while; without, the player dies.
    private static void hurtPlayer() {
        Assets p = player;
        if (p == null || p.timer > 0 || p.action == 7) {
            return;
        }
        if (p.stats[13] > 0) {
            p.stats[13] = 0;
            p.timer = 40;
            p.velocityY = -1536;
            p.velocityX = (p.state & 1) != 0 ? 768 : -768;
        } else {
            p.action = 7;
            p.velocityX = 0;
            p.velocityY = -2048;
        }
    }

    private boolean touchesPlayer() {
        Assets p = player;
        if (p == null || p == this || p.action == 7) {
            return false;
        }
        return p.x + p.extents[0] < x + extents[2] && x + extents[0] < p.x + p.extents[2]
                && p.y + p.extents[1] < y + extents[3] && y + extents[1] < p.y + p.extents[3];
    }

    private static int toward(int d, int max) {
        return d > max ? max : d < -max ? -max : d;
    }

    // Moves by dx, dy (1/256 px, one axis at a time) and stops at the first blocked pixel; true if it
    // was stopped. move(0, 0) only lifts an object that stands inside a wall out of it.
    boolean move(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            for (int i = 0; i < 60 && blocked(x, y); i++) {
                y -= 256;
            }
            return false;
        }
        boolean hit = false;
        if (dx != 0) {
            hit = slide(dx, true);
        }
        if (dy != 0) {
            hit |= slide(dy, false);
        }
        return hit;
    }

    private boolean slide(int d, boolean horizontal) {
        int sign = d < 0 ? -1 : 1;
        int remaining = d * sign;
        while (remaining > 0) {
            int s = (remaining > 256 ? 256 : remaining) * sign;
            int nx = horizontal ? x + s : x;
            int ny = horizontal ? y : y + s;
            if (blocked(nx, ny)) {
                return true;
            }
            x = nx;
            y = ny;
            remaining -= s * sign;
        }
        return false;
    }

    // True if the box at nx, ny (1/256 px) meets a blocked cell (collision value 1; the map edge is
    // blocked). Helper for move and the walkers.
    boolean blocked(int nx, int ny) {
        int left = cell((nx + extents[0]) >> 8);
        int right = cell(((nx + extents[2]) >> 8) - 1);
        int top = cell((ny + extents[1]) >> 8);
        int bottom = cell(((ny + extents[3]) >> 8) - 1);
        for (int cy = top; cy <= bottom; cy++) {
            for (int cx = left; cx <= right; cx++) {
                if (GameScreen.getCollision(cx, cy) == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int cell(int px) {
        return px < 0 ? -1 : px / 20;
    }

    private void setBox(int left, int top, int right, int bottom) {
        extents[0] = left << 8;
        extents[1] = top << 8;
        extents[2] = right << 8;
        extents[3] = bottom << 8;
    }
}
