import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Touch buttons over the level (400x240 coordinates): a left/right pad and round buttons, each sending
 * a key code to GameScreen.onKeyPressed / onKeyReleased. Drawn as plain circles.
 */
public class HudPanel {
    private static final int PAD_RADIUS = 40;
    private static final int BUTTON_RADIUS = 20;
    private static final int MAX_BUTTONS = 8;

    private static boolean enabled = true;
    private static boolean visible;
    private static int padX, padY, padMode;
    private static int buttonCount;
    private static int[] buttonX = new int[MAX_BUTTONS];
    private static int[] buttonY = new int[MAX_BUTTONS];
    private static int[] buttonIcon = new int[MAX_BUTTONS];
    private static int[] buttonKey = new int[MAX_BUTTONS];
    private static boolean[] buttonShown = new boolean[MAX_BUTTONS];
    // The key sent by the touch that is down, and whether one is down.
    private static int downKey;
    private static boolean down;

    // Forgets the touch that is down (keys are reset by the game anyway).
    static void clearState() {
        down = false;
        downKey = 0;
    }

    // Drops the pad and the buttons; they are added again after the next level load.
    static void clearControls() {
        buttonCount = 0;
        padMode = 0;
    }

    // The panel has no texts.
    static void clearTexts() {
    }

    // Off while a level loads; showing the panel (setVisible(true)) turns it on again.
    static void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            down = false;
        }
    }

    static void setVisible(boolean show) {
        visible = show;
        if (show) {
            enabled = true;
        }
    }

    // The pad's centre; mode 0 hides it.
    static void setPosition(int x, int y, int mode) {
        padX = x;
        padY = y;
        padMode = mode;
    }

    // A button centred at (x, y) that sends keyCode; icon is kept, shown tells whether it is drawn.
    static void addButton(int x, int y, boolean shown, int icon, int keyCode) {
        if (buttonCount >= MAX_BUTTONS) {
            return;
        }
        buttonX[buttonCount] = x;
        buttonY[buttonCount] = y;
        buttonShown[buttonCount] = shown;
        buttonIcon[buttonCount] = icon;
        buttonKey[buttonCount] = keyCode;
        buttonCount++;
    }

    static void paint(Graphics g) {
        if (!visible || !enabled) {
            return;
        }
        if (padMode != 0) {
            boolean leftDown = down && downKey == -3;
            boolean rightDown = down && downKey == -4;
            g.setColor(0x808080);
            if (leftDown) {
                g.fillArc(padX - PAD_RADIUS, padY - PAD_RADIUS, PAD_RADIUS * 2, PAD_RADIUS * 2, 90, 180);
            }
            if (rightDown) {
                g.fillArc(padX - PAD_RADIUS, padY - PAD_RADIUS, PAD_RADIUS * 2, PAD_RADIUS * 2, 270, 180);
            }
            g.setColor(0xFFFFFF);
            g.drawArc(padX - PAD_RADIUS, padY - PAD_RADIUS, PAD_RADIUS * 2, PAD_RADIUS * 2, 0, 360);
            g.drawLine(padX, padY - PAD_RADIUS, padX, padY + PAD_RADIUS);
            g.fillTriangle(padX - 30, padY, padX - 18, padY - 8, padX - 18, padY + 8);
            g.fillTriangle(padX + 30, padY, padX + 18, padY - 8, padX + 18, padY + 8);
        }
        for (int i = 0; i < buttonCount; i++) {
            if (!buttonShown[i]) {
                continue;
            }
            int bx = buttonX[i] - BUTTON_RADIUS;
            int by = buttonY[i] - BUTTON_RADIUS;
            if (down && downKey == buttonKey[i]) {
                g.setColor(0x808080);
                g.fillArc(bx, by, BUTTON_RADIUS * 2, BUTTON_RADIUS * 2, 0, 360);
            }
            g.setColor(0xFFFFFF);
            g.drawArc(bx, by, BUTTON_RADIUS * 2, BUTTON_RADIUS * 2, 0, 360);
        }
    }

    // A touch at (x, y): the button under it, else the pad half under it (left -3, right -4).
    static void press(int x, int y) {
        if (!visible || !enabled) {
            return;
        }
        release(x, y);
        for (int i = 0; i < buttonCount; i++) {
            if (inside(x, y, buttonX[i], buttonY[i], BUTTON_RADIUS)) {
                send(buttonKey[i]);
                return;
            }
        }
        if (padMode != 0 && inside(x, y, padX, padY, PAD_RADIUS)) {
            send(x < padX ? -3 : -4);
        }
    }

    // The touch ended: the key it sent is released, wherever the touch ended.
    static void release(int x, int y) {
        if (down) {
            down = false;
            GameScreen.onKeyReleased(downKey);
        }
    }

    // No hook to the display is needed.
    static void attach(Display display) {
    }

    private static void send(int keyCode) {
        down = true;
        downKey = keyCode;
        GameScreen.onKeyPressed(keyCode);
    }

    private static boolean inside(int x, int y, int cx, int cy, int r) {
        int dx = x - cx;
        int dy = y - cy;
        return dx * dx + dy * dy <= r * r;
    }
}
