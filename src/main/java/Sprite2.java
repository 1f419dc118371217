// Sprite2: sprite sheet and bitmap font (format: modules, frames, animations, palettes).
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet parsed from one little-endian byte block: modules are rectangles of 8-bit colour
 * indices, frames place modules at offsets, animations list frames with durations, and each
 * palette turns the indices into one RGB image per module, built on first use. Text draws each
 * character as the frame that charMap gives it.
 */
public class Sprite2 {
    // Sheet-wide values set by the callers; their meaning is not known from the calls, so they are only kept.
    static int config;
    /**
     * Eight slots; setOption ignores any index outside 0..7.
     */
    static int[] options = new int[8];
    /**
     * The last group passed to releaseCache, -1 until the first call.
     */
    static int cacheReleased = -1;

    // Results of the last measure().
    private static int lastWidth;
    private static int lastHeight;

    // drawRegion transforms for flags bit0 (mirror X) and bit1 (mirror Y): none, MIRROR, MIRROR_ROT180, ROT180.
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    /**
     * Palette used by drawModule and drawFrame, and the starting palette of drawString.
     */
    public int palette;
    /**
     * Set by load to the tallest module height; it is the height of every text line.
     */
    public int lineHeight;
    public int lineSpacing;
    /**
     * Extra pixels added after every glyph's advance.
     */
    public int spacing;
    int style;
    /**
     * Only counted up by addImageSlot and reset to 0 by load.
     */
    int imageSlots;

    // modules
    int moduleCount;
    int[] moduleW;
    int[] moduleH;
    /**
     * pixelOff[m] is the offset in data of module m's w*h index bytes, row by row.
     */
    private int[] pixelOff;
    private byte[] data;

    // frames[f] = {module, dx, dy, flags} per part
    int[][] frames;
    /**
     * Widths of the frames drawn unmirrored, cached by load.
     */
    private int[] frameWidths;
    // anims[a] = {frame, ticks} per step; a tick is 50 ms (AnimationBase.TICK_MS)
    int[][] anims;
    int[][] colours;
    private Image[][] images;
    /**
     * charMap[c] is the frame index drawn for character c; a negative entry means no glyph.
     */
    private short[] charMap;

    public Sprite2() {
    }

    /**
     * Layout read in order: u16 module count, then u16 w and h each; u16 frame count, each a
     * part-count byte and 7-byte parts (u16 module, s16 dx, s16 dy, flag byte); u16 animation
     * count, each a step-count byte and 3-byte steps (u16 frame, tick byte); palette count and
     * colours-per-palette bytes, 4-byte colours; then the module pixels. The array b itself is
     * kept as data.
     */
    public void load(byte[] b, int off) {
        int p = off;
        moduleCount = u16(b, p);
        p += 2;
        moduleW = new int[moduleCount];
        moduleH = new int[moduleCount];
        lineHeight = 0;
        for (int i = 0; i < moduleCount; i++) {
            moduleW[i] = u16(b, p);
            moduleH[i] = u16(b, p + 2);
            p += 4;
            if (moduleH[i] > lineHeight) {
                lineHeight = moduleH[i];
            }
        }

        int n = u16(b, p);
        p += 2;
        frames = new int[n][];
        for (int f = 0; f < n; f++) {
            int parts = b[p++] & 255;
            int[] fr = new int[parts * 4];
            for (int i = 0; i < fr.length; i += 4) {
                fr[i] = u16(b, p);
                // The cast to short makes offsets signed: bytes FE FF give 0xFFFE, which becomes
                // -2.
                fr[i + 1] = (short) u16(b, p + 2);
                fr[i + 2] = (short) u16(b, p + 4);
                fr[i + 3] = b[p + 6] & 255;
                p += 7;
            }
            frames[f] = fr;
        }
        frameWidths = new int[n];
        int[] r = new int[4];
        for (int f = 0; f < n; f++) {
            // Widths can be computed here because the module sizes were read above.
            frameBounds(f, 0, r);
            frameWidths[f] = r[2] - r[0];
        }

        n = u16(b, p);
        p += 2;
        anims = new int[n][];
        for (int a = 0; a < n; a++) {
            int steps = b[p++] & 255;
            int[] an = new int[steps * 2];
            for (int i = 0; i < an.length; i += 2) {
                an[i] = u16(b, p);
                an[i + 1] = b[p + 2] & 255;
                p += 3;
            }
            anims[a] = an;
        }

        int count = b[p++] & 255;
        int size = b[p++] & 255;
        colours = new int[count][size];
        for (int c = 0; c < count; c++) {
            for (int k = 0; k < size; k++) {
                // Colour bytes are little-endian ARGB, so 00 00 FF FF gives 0xFFFF0000.
                colours[c][k] = (b[p] & 255) | (b[p + 1] & 255) << 8 | (b[p + 2] & 255) << 16 | (b[p + 3] & 255) << 24;
                p += 4;
            }
        }

        pixelOff = new int[moduleCount];
        for (int i = 0; i < moduleCount; i++) {
            // Offsets are not checked against the array here; build skips any module whose bytes
            // run past its end.
            pixelOff[i] = p;
            p += moduleW[i] * moduleH[i];
        }
        data = b;
        // One slot per palette, all null until build fills them.
        images = new Image[count][];
        imageSlots = 0;
        palette = 0;
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 255) | (b[p + 1] & 255) << 8;
    }

    /**
     * a, b and c are not read; palette pal is rebuilt at once if the pixel data is still held,
     * even when it was already built.
     */
    public void buildImage(int pal, int a, int b, int c) {
        if (images != null && pal >= 0 && pal < images.length && data != null) {
            build(pal);
        }
    }

    // Reserves one more palette image; palettes are built on first draw while the pixel data is kept.
    public void addImageSlot(int n) {
        imageSlots++;
    }

    /**
     * After this, palettes not yet built can no longer be built, and imagesFor falls back to one
     * that was.
     */
    public void releaseData() {
        data = null;
        pixelOff = null;
    }

    public void setCharMap(short[] map) {
        charMap = map;
    }

    public void setPalette(int p) {
        palette = p;
    }

    public void setStyle(int s) {
        style = s;
    }

    public static void configure(int v) {
        config = v;
    }

    public static void setOption(int idx, int val) {
        if (idx >= 0 && idx < options.length) {
            options[idx] = val;
        }
    }

    public static void releaseCache(int group) {
        cacheReleased = group;
    }

    private void build(int pal) {
        int[] pc = colours[pal];
        Image[] im = new Image[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            int w = moduleW[m];
            int h = moduleH[m];
            // A skipped module keeps a null image, which drawModule and drawFrameId then pass
            // over.
            if (w <= 0 || h <= 0 || pixelOff[m] + w * h > data.length) {
                continue;
            }
            int[] rgb = new int[w * h];
            int o = pixelOff[m];
            for (int k = 0; k < rgb.length; k++) {
                int c = data[o + k] & 255;
                // An index past the palette's size gives 0, a fully transparent pixel since the
                // image is made with alpha.
                rgb[k] = c < pc.length ? pc[c] : 0;
            }
            im[m] = Image.createRGBImage(rgb, w, h, true);
        }
        images[pal] = im;
    }

    // The images of a palette: built now if the data is still there, else palette 0 or any built one.
    private Image[] imagesFor(int pal) {
        if (images == null || images.length == 0) {
            return null;
        }
        // An out-of-range palette falls back to palette 0.
        if (pal < 0 || pal >= images.length) {
            pal = 0;
        }
        if (images[pal] == null && data != null) {
            build(pal);
        }
        if (images[pal] == null) {
            // Falls back to the lowest-numbered built palette; null if none was built.
            for (int i = 0; i < images.length; i++) {
                if (images[i] != null) {
                    return images[i];
                }
            }
        }
        return images[pal];
    }

    private static void drawImage(Graphics g, Image img, int x, int y, int flags) {
        // flags 1 gives MIRROR (left-right), 2 gives MIRROR_ROT180 (top-bottom), 3 gives ROT180
        // (both).
        if ((flags & 3) == 0) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawModule(Graphics g, int module, int x, int y, int flags) {
        if (module < 0 || module >= moduleCount) {
            return;
        }
        Image[] im = imagesFor(palette);
        if (im != null && im[module] != null) {
            drawImage(g, im[module], x, y, flags);
        }
    }

    public int getModuleWidth(int module) {
        return module >= 0 && module < moduleCount ? moduleW[module] : 0;
    }

    public int getModuleHeight(int module) {
        return module >= 0 && module < moduleCount ? moduleH[module] : 0;
    }

    /**
     * Each step takes two entries, so step n's frame is at 2n and its ticks at 2n+1.
     */
    public int getFrameIndex(int anim, int frame) {
        if (anims == null || anim < 0 || anim >= anims.length || frame < 0 || frame * 2 >= anims[anim].length) {
            return -1;
        }
        return anims[anim][frame * 2];
    }

    // Number of steps of an animation (0 when out of range); used by AnimationBase.
    public int getAnimationLength(int anim) {
        return anims == null || anim < 0 || anim >= anims.length ? 0 : anims[anim].length / 2;
    }

    // Duration of a step in ticks of about 50 ms (at least 1; 1 when out of range); used by AnimationBase.
    public int getFrameTicks(int anim, int frame) {
        if (getFrameIndex(anim, frame) < 0) {
            return 1;
        }
        // A stored duration of 0 counts as 1 tick.
        int t = anims[anim][frame * 2 + 1];
        return t > 0 ? t : 1;
    }

    /**
     * a and b are not read.
     */
    public void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
        int f = getFrameIndex(anim, frame);
        if (f >= 0) {
            drawFrameId(g, imagesFor(palette), f, x, y, flags);
        }
    }

    private void drawFrameId(Graphics g, Image[] im, int f, int x, int y, int flags) {
        if (im == null || f < 0 || f >= frames.length) {
            return;
        }
        int[] fr = frames[f];
        for (int i = 0; i < fr.length; i += 4) {
            int m = fr[i];
            if (m >= moduleCount || im[m] == null) {
                continue;
            }
            // A mirrored part lands on the other side of x: dx 4 and width 10 give x-14, covering
            // x-14..x-4 instead of x+4..x+14.
            int px = (flags & 1) != 0 ? x - fr[i + 1] - moduleW[m] : x + fr[i + 1];
            int py = (flags & 2) != 0 ? y - fr[i + 2] - moduleH[m] : y + fr[i + 2];
            // The part's own flags are XORed with the frame's, so a part stored mirrored flips
            // back when the whole frame is mirrored.
            drawImage(g, im[m], px, py, fr[i + 3] ^ flags);
        }
    }

    // {left, top, right, bottom} of frame f drawn at (0, 0) with flags; all 0 for an empty or unknown frame.
    private void frameBounds(int f, int flags, int[] out) {
        out[0] = out[1] = out[2] = out[3] = 0;
        if (frames == null || f < 0 || f >= frames.length) {
            return;
        }
        int[] fr = frames[f];
        boolean first = true;
        for (int i = 0; i < fr.length; i += 4) {
            int m = fr[i];
            if (m >= moduleCount) {
                continue;
            }
            // Same placement as drawFrameId, so the box matches the drawn pixels.
            int l = (flags & 1) != 0 ? -fr[i + 1] - moduleW[m] : fr[i + 1];
            int t = (flags & 2) != 0 ? -fr[i + 2] - moduleH[m] : fr[i + 2];
            int r = l + moduleW[m];
            int btm = t + moduleH[m];
            // The first part seeds the box, so the origin counts only if a part covers it.
            if (first) {
                out[0] = l;
                out[1] = t;
                out[2] = r;
                out[3] = btm;
                first = false;
            } else {
                out[0] = Math.min(out[0], l);
                out[1] = Math.min(out[1], t);
                out[2] = Math.max(out[2], r);
                out[3] = Math.max(out[3], btm);
            }
        }
    }

    public int getFrameWidth(int f) {
        return frameWidths != null && f >= 0 && f < frameWidths.length ? frameWidths[f] : 0;
    }

    /**
     * Unlike the width, the height is computed on every call.
     */
    public int getFrameHeight(int f) {
        int[] r = new int[4];
        frameBounds(f, 0, r);
        return r[3] - r[1];
    }

    /**
     * An unknown animation or step gives an empty box at (x, y).
     */
    public void getFrameBounds(int[] out, int anim, int frame, int x, int y, int flags) {
        frameBounds(getFrameIndex(anim, frame), flags, out);
        out[0] += x;
        out[1] += y;
        out[2] += x;
        out[3] += y;
    }

    // ---- text ----

    private int glyph(char c) {
        if (charMap != null && c < charMap.length && charMap[c] >= 0 && frames != null && charMap[c] < frames.length) {
            return charMap[c];
        }
        return -1;
    }

    /**
     * A missing glyph advances like a space; without a space glyph it advances a quarter line:
     * lineHeight 16 and spacing 1 give 5.
     */
    private int advance(char c) {
        int f = glyph(c);
        if (f < 0) {
            f = glyph(' ');
            if (f < 0) {
                return (lineHeight >> 2) + spacing;
            }
        }
        return getFrameWidth(f) + spacing;
    }

    /**
     * A backslash followed by a digit is a two-character code that draws nothing; any other
     * backslash is drawn as a glyph.
     */
    private static boolean isEscape(String s, int i) {
        return s.charAt(i) == '\\' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1));
    }

    private int lineWidth(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i)) {
                i++;
            } else {
                w += advance(s.charAt(i));
            }
        }
        return w;
    }

    private int blockHeight(int lines) {
        // Gaps come only between lines: 3 lines of height 16 with lineSpacing 2 give 52.
        return lines * lineHeight + (lines - 1) * lineSpacing;
    }

    private static int lineCount(String s) {
        int n = 1;
        // One more line than there are '\n', so a trailing newline adds an empty last line.
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            n++;
        }
        return n;
    }

    // Lines split on '\n'; each line is aligned on its own, the block as a whole is anchored vertically.
    // "\d" (backslash and digit) switches the palette for the rest of the call.
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        int h = blockHeight(lineCount(s));
        int top = y;
        // Vertical anchor: BOTTOM or VCENTER, otherwise the block's top is y; horizontally HCENTER
        // or RIGHT, otherwise left-aligned.
        if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            top = y - (h >> 1);
        }
        int pal = palette;
        Image[] im = imagesFor(pal);
        int start = 0;
        int len = s.length();
        // The loop runs while start <= len, so an empty string or one ending in '\n' still gets
        // its last (empty) line.
        while (start <= len) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = len;
            }
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx = x - (lineWidth(s, start, end) >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx = x - lineWidth(s, start, end);
            }
            for (int i = start; i < end; i++) {
                char c = s.charAt(i);
                if (isEscape(s, i)) {
                    // The digit becomes palette 0..9; a number with no palette falls back in
                    // imagesFor.
                    pal = s.charAt(++i) - '0';
                    im = imagesFor(pal);
                    continue;
                }
                // A character without a glyph draws nothing but still advances.
                drawFrameId(g, im, glyph(c), lx, top, 0);
                lx += advance(c);
            }
            top += lineHeight + lineSpacing;
            start = end + 1;
        }
    }

    /**
     * It draws exactly as drawString does; any wrapping must be done first with wrapText.
     */
    public void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    // Breaks lines at the last space that fits (or inside a word longer than the width) by inserting '\n'.
    public String wrapText(String s, int width) {
        if (s == null) {
            return "";
        }
        StringBuffer out = new StringBuffer();
        int w = 0;
        int space = -1;
        int widthAfterSpace = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isEscape(s, i)) {
                // The escape is copied through and adds no width.
                out.append(c).append(s.charAt(++i));
                continue;
            }
            if (c == '\n') {
                out.append(c);
                w = 0;
                space = -1;
                continue;
            }
            int a = advance(c);
            if (c == ' ') {
                // Position of the last space in out, and the line width up to and including it.
                space = out.length();
                out.append(c);
                w += a;
                widthAfterSpace = w;
                continue;
            }
            // Requiring w > 0 keeps at least one character on a line even when it alone is wider
            // than width.
            if (w + a > width && w > 0) {
                if (space >= 0) {
                    // The last space becomes the break, so the new line starts with the text after
                    // it. Advances 6, width 30: "abcd" after "ab " reaches 30, 'e' would make 36,
                    // so w = 30 - 18 = 12 and then 18 with 'e'.
                    out.setCharAt(space, '\n');
                    w -= widthAfterSpace;
                    space = -1;
                } else {
                    out.append('\n');
                    w = 0;
                }
            }
            out.append(c);
            w += a;
        }
        return out.toString();
    }

    /**
     * Results go to static fields shared by every sheet; read them with measuredWidth and
     * measuredHeight before another measure call.
     */
    public void measure(String s) {
        if (s == null) {
            s = "";
        }
        int lines = 0;
        int max = 0;
        int start = 0;
        // An empty string counts as one line: width 0, height lineHeight.
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            int w = lineWidth(s, start, end);
            if (w > max) {
                max = w;
            }
            lines++;
            start = end + 1;
        }
        lastWidth = max;
        lastHeight = blockHeight(lines);
    }

    public static int measuredWidth() {
        return lastWidth;
    }

    public static int measuredHeight() {
        return lastHeight;
    }
}
