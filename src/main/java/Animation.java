/**
 * An animation shown at a fixed screen position (the list arrows, the item screen).
 */
public class Animation extends AnimationBase {
    private int x, y;

    public Animation() {
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // Draws the current frame on GameEngine.graphics with (x, y) as the draw point.
    void paint() {
        drawAt(x, y, 0);
    }

    // Animations are not cached anywhere, so there is nothing to drop.
    static void releaseAll() {
    }
}
