// GameEngine: the platform layer under GameScreen: frame loop and timing, drawing helpers, text, resource packs, keys.
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameEngine extends Canvas implements Runnable {
    // The MIDlet (GloftSOUN); quit() destroys it and the credits read its MIDlet-Version.
    static MIDlet midlet;
    // The Graphics of the frame being built (GameScreen passes its 400x240 back buffer).
    static Graphics graphics;
    // Milliseconds since the previous frame, kept within 1..100.
    static int deltaTime;
    // True on the first frame and on the first frame after resumeLoop; cleared after each frame.
    static boolean fullRedraw = true;
    // Byte size of the entry last returned by readArchiveEntry.
    static int lastEntrySize;

    private static final int FRAME_PERIOD = 50;
    private static final int MAX_DELTA = 100;
    private static final int BUFFER_WIDTH = 400;
    private static final int BUFFER_HEIGHT = 240;

    private static Thread loopThread;
    // The canvas the loop repaints (the one resumeLoop was last called on).
    private static GameEngine loopCanvas;
    private static volatile boolean loopRunning;
    private static volatile boolean loopPaused;
    // Time of the previous frame; 0 until the first frame and after resumeLoop.
    private static long lastFrameTime;

    // The open pack (the whole file).
    private static byte[] packFile;
    // Entries kept by loadData.
    private static byte[][] keptData;

    // The sound archive: the data area ("/0") and the header that indexes it ("/3").
    private static byte[] archiveData;
    private static byte[] archiveIndex;

    private static String[] texts = new String[0];
    private static String encoding = "UTF-8";
    // Only one language pack ships: "/4".
    private static final String[] LANGUAGE_PACKS = {"4"};

    // setKeyRepeat values by key code (Integer -> int[]{enabled, value}); their meaning is unknown.
    private static Hashtable keyRepeatValues = new Hashtable();
    // setOffset values; their meaning is unknown.
    private static int offsetX;
    private static int offsetY;

    private static final Random rnd = new Random();

    GameEngine(Object midlet, Object display) {
        if (midlet instanceof MIDlet) {
            GameEngine.midlet = (MIDlet) midlet;
        }
        setFullScreenMode(true);
    }

    // GameScreen.runFrame: one frame of update and drawing on graphics.
    abstract void runFrame() throws Exception;

    protected void paint(Graphics g) {
        graphics = g;
        long now = System.currentTimeMillis();
        if (lastFrameTime == 0) {
            deltaTime = FRAME_PERIOD;
        } else {
            long delta = now - lastFrameTime;
            if (delta < 1) {
                delta = 1;
            } else if (delta > MAX_DELTA) {
                delta = MAX_DELTA;
            }
            deltaTime = (int) delta;
        }
        lastFrameTime = now;
        g.setClip(0, 0, BUFFER_WIDTH, BUFFER_HEIGHT);
        try {
            runFrame();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        fullRedraw = false;
    }

    public void run() {
        while (loopRunning) {
            long start = System.currentTimeMillis();
            GameEngine canvas = loopCanvas;
            if (!loopPaused && canvas != null) {
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long wait = FRAME_PERIOD - (System.currentTimeMillis() - start);
            if (wait < 1) {
                wait = 1;
            }
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
    }

    static void pauseLoop() {
        loopPaused = true;
    }

    void resumeLoop() {
        synchronized (GameEngine.class) {
            lastFrameTime = 0;
            fullRedraw = true;
            loopPaused = false;
            loopRunning = true;
            loopCanvas = this;
            if (loopThread == null || !loopThread.isAlive()) {
                loopThread = new Thread(this);
                loopThread.start();
            }
        }
    }

    static void quit() {
        loopRunning = false;
        if (midlet != null) {
            midlet.notifyDestroyed();
        }
    }

    protected void keyPressed(int keyCode) {
        GameScreen.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        GameScreen.onKeyReleased(keyCode);
    }

    // ---- drawing on graphics ----

    static int screenWidth() {
        return BUFFER_WIDTH;
    }

    static int screenHeight() {
        return BUFFER_HEIGHT;
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void clearArea(int x, int y, int w, int h) {
        int color = graphics.getColor();
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(color);
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb & 0xFFFFFF);
    }

    // System-font text. The game's anchors may hold VCENTER (2), which Graphics.drawString refuses, so the
    // position is worked out here and the text drawn TOP|LEFT.
    static void drawString(String text, int x, int y, int anchor) {
        Font font = graphics.getFont();
        int w = font.stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- text ----

    static String getText(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    // Entry `entry` of pack `name`: u16 count, then count x {u16 byteLen; bytes in the set encoding}.
    static void loadLanguage(String name, int entry) {
        byte[] b = entryOf(loadResource(name), entry, name);
        int count = readShort(b, 0) & 0xFFFF;
        int pos = 2;
        String[] list = new String[count];
        for (int i = 0; i < count; i++) {
            int len = readShort(b, pos) & 0xFFFF;
            pos += 2;
            list[i] = decode(b, pos, len);
            pos += len;
        }
        texts = list;
    }

    static String languageName(int i) {
        if (i < 0 || i >= LANGUAGE_PACKS.length) {
            i = 0;
        }
        return LANGUAGE_PACKS[i];
    }

    static void setEncoding(String name) {
        encoding = name;
    }

    private static String decode(byte[] b, int off, int len) {
        try {
            return new String(b, off, len, encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(b, off, len);
        }
    }

    // ---- resource packs: u16 N; u32 off[N+1]; data (all little-endian) ----

    static void openPack(String name) {
        packFile = loadResource(name);
    }

    static void closePack() {
        packFile = null;
    }

    static byte[] readPack(int i) {
        if (packFile == null) {
            throw new IllegalStateException("no pack is open");
        }
        return entryOf(packFile, i, "open pack");
    }

    // The entry as little-endian 16-bit values.
    static Object readData(int i) {
        byte[] b = readPack(i);
        short[] values = new short[b.length >> 1];
        for (int j = 0; j < values.length; j++) {
            values[j] = readShort(b, j << 1);
        }
        return values;
    }

    // Keeps entries first..first+count-1 of pack `name`; the open pack is left as it was.
    static void loadData(String name, int first, int count) {
        byte[] file = loadResource(name);
        byte[][] kept = new byte[count][];
        for (int i = 0; i < count; i++) {
            kept[i] = entryOf(file, first + i, name);
        }
        keptData = kept;
    }

    // ---- sound archive: "/3" is a pack header, "/0" its data area ----

    static void loadArchive(String name) {
        archiveData = loadResource(name);
    }

    static void loadArchiveIndex(String name) {
        archiveIndex = loadResource(name);
    }

    static byte[] readArchiveEntry(int i) {
        int count = readShort(archiveIndex, 0) & 0xFFFF;
        if (i < 0 || i >= count) {
            throw new ArrayIndexOutOfBoundsException("archive entry " + i + " of " + count);
        }
        int start = readInt(archiveIndex, 2 + 4 * i);
        int end = readInt(archiveIndex, 2 + 4 * (i + 1));
        byte[] b = new byte[end - start];
        System.arraycopy(archiveData, start, b, 0, b.length);
        lastEntrySize = b.length;
        return b;
    }

    static void clearArchive() {
        archiveData = null;
        archiveIndex = null;
    }

    private static byte[] loadResource(String name) {
        InputStream in = GameEngine.class.getResourceAsStream(name);
        if (in == null) {
            throw new RuntimeException("resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + name + ": " + e);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    // Entry i of a whole pack file, as a fresh array.
    private static byte[] entryOf(byte[] file, int i, String name) {
        int count = readShort(file, 0) & 0xFFFF;
        if (i < 0 || i >= count) {
            throw new ArrayIndexOutOfBoundsException("entry " + i + " of " + count + " in " + name);
        }
        int base = 2 + 4 * (count + 1);
        int start = readInt(file, 2 + 4 * i);
        int end = readInt(file, 2 + 4 * (i + 1));
        byte[] b = new byte[end - start];
        System.arraycopy(file, base + start, b, 0, b.length);
        return b;
    }

    // ---- utilities ----

    static short readShort(byte[] b, int off) {
        return (short) ((b[off] & 0xFF) | (b[off + 1] << 8));
    }

    static int readInt(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | (b[off + 3] << 24);
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int random() {
        return rnd.nextInt();
    }

    static void setKeyRepeat(boolean enabled, int keyCode, int value) {
        keyRepeatValues.put(new Integer(keyCode), new int[]{enabled ? 1 : 0, value});
    }

    static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }
}
