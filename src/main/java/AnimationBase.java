/**
 * Plays one animation of a sheet: the current animation, its current frame and the time spent on it.
 * Animations are lists of frames, each shown for a number of ticks (Sprite2.getFrameTicks); one tick is
 * TICK_MS milliseconds. Animation (a standalone player with a position) and Sprite (a level object)
 * extend it.
 */
public class AnimationBase {
    // One tick of a frame duration in the sheet data, in milliseconds.
    private static final int TICK_MS = 50;

    Sprite2 sheet;
    // Index of the current frame within the current animation.
    int frame;
    // Set when an animation that does not loop has shown its last frame; that frame stays.
    boolean finished;
    // Milliseconds gathered towards the next tick.
    int animTime;
    // Ticks already spent on the current frame.
    int ticksOnFrame;
    // Play mode, set by the track script (command 25): 0 holds the current frame, -1 plays.
    int mode = -1;

    private int anim = -1;
    // Repeats left: -1 endless, 0 play once and stop on the last frame, n repeat n more times.
    private int loop = -1;
    // Ticks per frame set by setSpeed; 0 or less uses the durations in the sheet.
    private int ticks;
    private boolean mirror;

    void setSprite(Sprite2 sheet) {
        this.sheet = sheet;
    }

    // Starts animation anim. Asking again for the animation that is still playing keeps its frame.
    void setAnimation(int anim, int loop) {
        if (anim != this.anim || finished) {
            this.anim = anim;
            reset();
        }
        this.loop = loop;
    }

    void setSpeed(int ticks) {
        this.ticks = ticks;
    }

    void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    // Back to the first frame of the current animation.
    void reset() {
        frame = 0;
        finished = false;
        animTime = 0;
        ticksOnFrame = 0;
    }

    void update(int ms) {
        if (sheet == null || finished || anim < 0 || mode == 0) {
            return;
        }
        int count = sheet.getAnimationLength(anim);
        if (count <= 0) {
            return;
        }
        animTime += ms;
        while (animTime >= TICK_MS && !finished) {
            animTime -= TICK_MS;
            ticksOnFrame++;
            int duration = ticks > 0 ? ticks : sheet.getFrameTicks(anim, frame);
            if (ticksOnFrame < duration) {
                continue;
            }
            ticksOnFrame = 0;
            if (frame + 1 < count) {
                frame++;
            } else if (loop != 0) {
                if (loop > 0) {
                    loop--;
                }
                frame = 0;
            } else {
                finished = true;
                animTime = 0;
            }
        }
    }

    int getFrame() {
        return frame;
    }

    int getFrameCount() {
        return sheet == null || anim < 0 ? 0 : sheet.getAnimationLength(anim);
    }

    // No animation data is kept outside the sheets, so there is no bank to free.
    static void unloadBank(int bank) {
    }

    // Helper for Animation.paint and Sprite.draw: the current frame with (x, y) as the draw point.
    // An animation the sheet lacks falls back to animation 0. flags bit 0 mirrors in x.
    void drawAt(int x, int y, int flags) {
        if (sheet == null) {
            return;
        }
        int a = anim;
        int f = frame;
        if (a < 0 || sheet.getAnimationLength(a) <= 0) {
            a = 0;
            f = 0;
            if (sheet.getAnimationLength(0) <= 0) {
                return;
            }
        }
        if (f >= sheet.getAnimationLength(a)) {
            f = 0;
        }
        if (mirror) {
            flags ^= 1;
        }
        sheet.drawFrame(GameEngine.graphics, a, f, x, y, flags, 0, 0);
    }
}
