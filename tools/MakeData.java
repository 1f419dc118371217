// MakeData: writes the placeholder resources of the game (plain Java SE, not part of the game).
// Run: java tools/MakeData.java src/main/resources
// Formats (all little-endian): see the readers GameEngine (packs, text, archive) and Sprite2 (sheets).
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakeData {
    static File dir;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        sounds();
        write("1", pack(new byte[0]));
        font();
        write("4", pack(text()));
        write("5", pack(splash(), icon(), menu()));
        write("6", pack(background()));
        write("7", pack(hud()));
        write("8", pack(logo()));
        byte[][] sheets = new byte[42][];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = objectSheet(i);
        }
        write("10", pack(sheets));
        for (int w = 0; w < 4; w++) {
            write("" + (11 + w), pack(tileset(w, 0), tileset(w, 1)));
        }
        byte[] level = level(0);
        for (int l = 0; l < 8; l++) {
            // the boss acts: type 14 on level 4, type 30 (params[1] != 25) on level 7
            write("" + (15 + l), l == 4 ? level(14) : l == 7 ? level(30) : level);
        }
        newPng();
    }

    // ---- files ----

    static void write(String name, byte[] b) throws Exception {
        try (FileOutputStream o = new FileOutputStream(new File(dir, name))) {
            o.write(b);
        }
        System.out.println(name + " " + b.length);
    }

    static void le16(ByteArrayOutputStream o, int v) {
        o.write(v & 255);
        o.write(v >> 8 & 255);
    }

    static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v);
        le16(o, v >> 16);
    }

    // u16 N; u32 off[N+1]; data
    static byte[] packHeader(byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        le16(o, entries.length);
        int off = 0;
        le32(o, 0);
        for (byte[] e : entries) {
            off += e.length;
            le32(o, off);
        }
        return o.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            o.write(p, 0, p.length);
        }
        return o.toByteArray();
    }

    static byte[] pack(byte[]... entries) {
        return join(packHeader(entries), join(entries));
    }

    // ---- sounds: /3 = pack header, /0 = its data; 0-8 silent MIDI (2 s), 9-19 silent WAV ----

    static void sounds() throws Exception {
        byte[] midi = hex("4D546864000000060000000100604D54726B000000058300FF2F00");
        ByteArrayOutputStream w = new ByteArrayOutputStream();
        int samples = 800;
        w.write("RIFF".getBytes(), 0, 4);
        le32(w, 36 + samples * 2);
        w.write("WAVEfmt ".getBytes(), 0, 8);
        le32(w, 16);
        le16(w, 1);
        le16(w, 1);
        le32(w, 8000);
        le32(w, 16000);
        le16(w, 2);
        le16(w, 16);
        w.write("data".getBytes(), 0, 4);
        le32(w, samples * 2);
        w.write(new byte[samples * 2], 0, samples * 2);
        byte[][] e = new byte[20][];
        for (int i = 0; i < 20; i++) {
            e[i] = i < 9 ? midi : w.toByteArray();
        }
        write("3", packHeader(e));
        write("0", join(e));
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return b;
    }

    // ---- sprite sheets ----

    static class Sheet {
        List<int[]> modules = new ArrayList<>();      // w, h
        List<byte[]> pixels = new ArrayList<>();      // colour indexes
        List<int[]> frames = new ArrayList<>();       // module, dx, dy, flags per part
        List<int[]> anims = new ArrayList<>();        // frame ids, each step lasts TICKS
        List<int[]> palettes = new ArrayList<>();     // ARGB, index 0 transparent
        static final int TICKS = 2;                   // ticks of 50 ms

        int module(int w, int h, byte[] px) {
            modules.add(new int[] {w, h});
            pixels.add(px);
            return modules.size() - 1;
        }

        // a filled rectangle of colour c, or only its 2 px border when outline
        int rect(int w, int h, int c, boolean outline) {
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean edge = x < 2 || y < 2 || x >= w - 2 || y >= h - 2;
                    px[y * w + x] = (byte) (!outline || edge ? c : 0);
                }
            }
            return module(w, h, px);
        }

        int frame(int... parts) {
            frames.add(parts);
            return frames.size() - 1;
        }

        // one frame: a rectangle of colour c with its top-left at (dx, dy) from the draw point
        int box(int w, int h, int dx, int dy, int c, boolean outline) {
            return frame(rect(w, h, c, outline), dx, dy, 0);
        }

        int anim(int... frameIds) {
            anims.add(frameIds);
            return anims.size() - 1;
        }

        // palette 0 as given, palette k > 0 a darker/tinted copy
        void palettes(int count, int... argb) {
            for (int k = 0; k < count; k++) {
                int[] p = new int[argb.length + 1];
                for (int i = 0; i < argb.length; i++) {
                    p[i + 1] = k == 0 ? argb[i] : tint(argb[i], k);
                }
                palettes.add(p);
            }
        }

        byte[] bytes() {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            le16(o, modules.size());
            for (int[] m : modules) {
                le16(o, m[0]);
                le16(o, m[1]);
            }
            le16(o, frames.size());
            for (int[] f : frames) {
                o.write(f.length / 4);
                for (int i = 0; i < f.length; i += 4) {
                    le16(o, f[i]);
                    le16(o, f[i + 1]);
                    le16(o, f[i + 2]);
                    o.write(f[i + 3]);
                }
            }
            le16(o, anims.size());
            for (int[] a : anims) {
                o.write(a.length);
                for (int f : a) {
                    le16(o, f);
                    o.write(TICKS);
                }
            }
            int size = 0;
            for (int[] p : palettes) {
                size = Math.max(size, p.length);
            }
            o.write(palettes.size());
            o.write(size);
            for (int[] p : palettes) {
                for (int i = 0; i < size; i++) {
                    le32(o, i < p.length ? p[i] : 0);
                }
            }
            for (byte[] px : pixels) {
                o.write(px, 0, px.length);
            }
            return o.toByteArray();
        }
    }

    static int tint(int argb, int k) {
        int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
        if (k % 2 == 1) {
            r = r * 3 / 5;
            g = g * 3 / 5;
            b = Math.min(255, b * 3 / 5 + 60);
        } else {
            r = Math.min(255, r + 60);
            g = g * 4 / 5;
            b = b * 4 / 5;
        }
        return argb & 0xFF000000 | r << 16 | g << 8 | b;
    }

    // /5 entry 0: the splash, two modules drawn centred with drawModule
    static byte[] splash() {
        Sheet s = new Sheet();
        s.palettes(1, 0xFF3050C0, 0xFFE0E0E0);
        s.anim(s.box(200, 60, -100, -30, 1, false), s.box(160, 60, -80, -30, 2, false));
        return s.bytes();
    }

    // /5 entry 1: the icon, anim 0 with its top-left at the draw point
    static byte[] icon() {
        Sheet s = new Sheet();
        s.palettes(2, 0xFFFFC020);
        int f = s.box(20, 20, 0, 0, 1, false);
        s.anim(f, f);
        return s.bytes();
    }

    // /5 entry 2: the menu/UI sheet, 34 anims of 2 steps; draw points as the callers use them
    static byte[] menu() {
        Sheet s = new Sheet();
        // 1 bar, 2 panel, 3 line, 4 soft key, 5 pressed, 6 selected, 7 normal, 8 disabled, 9 light, 10 fill, 11 picture
        s.palettes(2, 0xFF203070, 0xC0304080, 0xFFE0E0E0, 0xFF405090, 0xFF6080C0,
                0xFF2060D0, 0xFF506090, 0xFF505050, 0xFFFFE080, 0xFF40C040, 0xFF80C0FF);
        int[][] a = new int[34][];
        int header = s.box(400, 26, -200, 0, 1, false);
        a[0] = new int[] {header, header};
        int footer = s.box(400, 26, -200, -26, 1, false);
        a[1] = new int[] {footer, footer};
        int panel = s.box(360, 150, -180, -75, 2, false);
        a[2] = new int[] {panel, panel};
        int line = s.box(300, 2, -150, -1, 3, false);
        a[3] = new int[] {line, line};
        a[4] = twice(s.box(90, 24, 0, -24, 4, false));
        a[5] = twice(s.box(90, 24, 0, -24, 5, false));
        a[6] = twice(s.box(90, 24, -90, -24, 4, false));
        a[7] = twice(s.box(90, 24, -90, -24, 5, false));
        // list rows drawn at (200, y - 10), their text centred at (200, y + 2); step 1 = normal look (blink)
        int selected = s.box(180, 30, -90, -3, 6, false);
        int normal = s.box(180, 30, -90, -3, 7, false);
        int disabled = s.box(180, 30, -90, -3, 8, false);
        for (int base : new int[] {8, 11, 21}) {
            a[base] = new int[] {selected, normal};
            a[base + 1] = new int[] {normal, normal};
            a[base + 2] = new int[] {disabled, disabled};
        }
        a[14] = twice(s.box(65, 25, 0, 0, 3, true));
        a[15] = twice(s.box(180, 28, -90, -14, 3, true));
        a[16] = twice(s.box(174, 22, -87, -11, 10, false));
        // dialog buttons, text centred on the draw point
        int button = s.box(180, 30, -90, -15, 6, false);
        int buttonOff = s.box(180, 30, -90, -15, 7, false);
        a[17] = new int[] {button, buttonOff};
        a[18] = new int[] {buttonOff, buttonOff};
        int unused = s.box(4, 4, -2, -2, 9, false);
        a[19] = a[20] = a[24] = new int[] {unused, unused};
        int arrow = s.box(40, 14, -20, -7, 3, false);
        int hover = s.box(40, 14, -20, -7, 9, false);
        int widget = s.box(60, 30, -30, -15, 3, true);
        a[25] = a[28] = new int[] {arrow, arrow};
        a[26] = a[29] = new int[] {hover, hover};
        a[27] = a[30] = new int[] {widget, widget};
        a[31] = twice(s.box(30, 30, 15, 45, 11, false));
        a[32] = twice(s.box(30, 30, 15, 95, 11, false));
        a[33] = twice(s.box(30, 30, 15, 135, 11, false));
        for (int[] steps : a) {
            s.anim(steps);
        }
        return s.bytes();
    }

    static int[] twice(int f) {
        return new int[] {f, f};
    }

    // /6: anims 0 (intro) and 1 (plain), opaque 400x240 around (200, 120), built from 80x80 tiles
    static byte[] background() {
        Sheet s = new Sheet();
        s.palettes(2, 0xFF102040, 0xFF204060);
        for (int c = 1; c <= 2; c++) {
            int m = s.rect(80, 80, c, false);
            int[] parts = new int[15 * 4];
            for (int i = 0; i < 15; i++) {
                parts[i * 4] = m;
                parts[i * 4 + 1] = -200 + i % 5 * 80;
                parts[i * 4 + 2] = -120 + i / 5 * 80;
            }
            s.anim(twice(s.frame(parts)));
        }
        return s.bytes();
    }

    // /7: the HUD, 14 anims drawn at the screen centre (200, 120), placed where GameScreen.drawHud clips them
    static byte[] hud() {
        Sheet s = new Sheet();
        s.palettes(2, 0xFF544D8F, 0xFF303030, 0xFF40C040, 0xFFE04040, 0xFF40A0FF, 0xFFFFFFFF);
        int bandTop = s.rect(400, 20, 1, false);
        int bandBottom = s.rect(400, 20, 1, false);
        int bands = s.frame(bandTop, -200, -120, 0, bandBottom, -200, 100, 0);
        int[][] boxes = {
            null,                       // 0 borders (no boss)
            {183, 10, -25, 108, 4},     // 1 speed bar fill (clip 175, 228)
            {183, 10, -18, 100, 3},     // 2 health bar fill (clip 182, 220)
            {72, 31, -112, -95, 2},     // 3 gauge back (clip 0, 50, 72, 31), drawn at (112, 145)
            {72, 31, -112, -95, 3},     // 4 gauge fill
            null,                       // 5 borders (boss) and bar backs
            {64, 10, 40, 100, 3},       // 6 boss bar fill (clip 240, 220)
            {54, 10, -18, 100, 4},      // 7 time bar fill (clip 182, 220)
            {123, 10, -72, 109, 4},     // 8 speed bar fill with boss (clip 128, 229)
            {183, 10, -25, 108, 2},     // 9 speed bar back
            {30, 20, -58, 100, 1},      // 10 counter back (clip 142, 220)
            {183, 10, -18, 100, 2},     // 11 health bar back
            {10, 10, -195, -115, 5},    // 12 drawn every frame: a small mark in the top band
            {123, 10, -72, 109, 2},     // 13 speed bar back with boss
        };
        for (int[] b : boxes) {
            s.anim(twice(b == null ? bands : s.box(b[0], b[1], b[2], b[3], b[4], false)));
        }
        return s.bytes();
    }

    // /8: the title logo, anims 0 and 1 centred on the draw point
    static byte[] logo() {
        Sheet s = new Sheet();
        s.palettes(2, 0xFFE0A020, 0xFFFFFFFF);
        int f = s.frame(s.rect(240, 60, 1, false), -120, -30, 0, s.rect(240, 60, 2, true), -120, -30, 0);
        s.anim(f, f);
        s.anim(f, f);
        return s.bytes();
    }

    // /10 entry i: a box standing on the draw point (bottom centre), the size of the object's box in
    // Sprite.setup (player 0/19, enemy 4, goal 7, bosses 14/30, checkpoint 26; 16x16 for the rest);
    // 40 anims of 2 steps
    static byte[] objectSheet(int i) {
        Sheet s = new Sheet();
        int hue = Color.HSBtoRGB(i / 42f, 0.7f, 0.95f);
        s.palettes(2, hue, 0xFFFFFFFF);
        int w = 16;
        int h = 16;
        if (i == 0 || i == 19) {
            h = 28;
        } else if (i == 4) {
            w = 20;
            h = 20;
        } else if (i == 7) {
            w = 20;
            h = 40;
        } else if (i == 26) {
            w = 12;
            h = 40;
        } else if (i == 14 || i == 30) {
            w = 40;
            h = 40;
        }
        int fill = s.rect(w, h, 1, false);
        int f0 = s.frame(fill, -w / 2, -h, 0);
        int f1 = s.frame(fill, -w / 2, -h, 0, s.rect(w, h, 2, true), -w / 2, -h, 0);
        for (int a = 0; a < 40; a++) {
            s.anim(f0, f1);
        }
        return s.bytes();
    }

    // tileset /11+world, entry 0 (back layer: modules 0, 1 two shades of the wall) or 1 (main layer:
    // modules 0 earth, 1 grass, 2, 3 spare); 20x20 modules 0-3, one frame each
    static byte[] tileset(int world, int layer) {
        Sheet s = new Sheet();
        int[][] colours = {{0xFF806040, 0xFF40A040, 0xFF907050, 0xFF305070, 0xFF284060},
                {0xFF707070, 0xFFB0B0B0, 0xFF909090, 0xFF404060, 0xFF343450},
                {0xFF604080, 0xFFC080FF, 0xFF805090, 0xFF302050, 0xFF281840},
                {0xFF804020, 0xFFFF8040, 0xFFA06040, 0xFF502010, 0xFF401808}};
        s.palettes(2, colours[world]);
        for (int m = 0; m < 4; m++) {
            s.box(20, 20, 0, 0, layer == 0 ? 4 + m % 2 : m + 1, false);
        }
        s.anim(0, 1);
        return s.bytes();
    }

    // ---- font: /2 entry 0 the sheet (glyph frames), entry 1 the char map short[256] ----

    static void font() throws Exception {
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        BufferedImage tmp = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = tmp.createGraphics().getFontMetrics(f);
        int h = fm.getAscent() + fm.getDescent() + 1;
        Sheet s = new Sheet();
        // colour 1 text, 2 shadow; palettes 0 normal, 1 selected, 2 disabled, 3 and 4 other colours
        int[] text = {0xFFF0F0F0, 0xFFFFD040, 0xFF909090, 0xFF60E0FF, 0xFFFF8040};
        for (int t : text) {
            s.palettes.add(new int[] {0, t, 0xFF000000});
        }
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        for (int c = 0; c < 256; c++) {
            if (c < 32 || c > 126 && c < 160 || !f.canDisplay((char) c)) {
                le16(map, -1);
                continue;
            }
            int w = Math.max(1, fm.charWidth((char) c)) + 1;
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 0, fm.getAscent());
            g.dispose();
            byte[] px = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if ((img.getRGB(x, y) >>> 24) >= 128) {
                        px[y * w + x] = 1;
                    } else if (x > 0 && y > 0 && (img.getRGB(x - 1, y - 1) >>> 24) >= 128) {
                        px[y * w + x] = 2;
                    }
                }
            }
            le16(map, s.frame(s.module(w, h, px), 0, 0, 0));
        }
        write("2", pack(s.bytes(), map.toByteArray()));
    }

    // ---- text: /4 entry 0 = u16 count, count x {u16 length; UTF-8} ----

    static byte[] text() {
        TreeMap<Integer, String> t = new TreeMap<>();
        t.put(0, "Level complete. Continue?");
        t.put(39, "Select");
        t.put(40, "OK");
        t.put(41, "Back");
        t.put(43, "Next");
        t.put(44, "Continue");
        t.put(45, "Yes");
        t.put(46, "No");
        t.put(51, "Enable sound?");
        t.put(52, "Sound");
        t.put(59, "On");
        t.put(60, "Off");
        t.put(61, "Loading");
        t.put(62, "Next");
        t.put(63, "Press fire (5) to go on");
        t.put(64, "Exit the game?");
        t.put(68, "Main menu");
        t.put(69, "New game");
        t.put(70, "More games");
        t.put(73, "Get more games");
        t.put(74, "Options");
        t.put(75, "Help");
        t.put(77, "About");
        t.put(79, "Exit");
        t.put(87, "Reset progress");
        t.put(89, "All progress will be lost. Continue?");
        t.put(90, "Progress reset.");
        t.put(91, "Paused");
        t.put(93, "Continue");
        t.put(94, "Resume");
        t.put(95, "Restart");
        t.put(96, "Quit to the main menu?");
        t.put(97, "Restart the level?");
        t.put(138, "Placeholder game\nVersion %s0\n\n");
        t.put(139, "Art, text and sound\nare placeholders.\n\nThanks for playing!");
        for (int i = 0; i < 8; i++) {
            t.put(144 + i, "Level " + (i + 1));
            t.put(174 + i, "Level " + (i + 1) + ". Run to the end of the level and pick up what you find on the way.");
        }
        t.put(155, "Records");
        t.put(157, "Skip");
        t.put(158, "Results");
        t.put(159, "Time");
        t.put(160, "Enemies and items");
        t.put(161, "Rings");
        t.put(162, "Rank");
        t.put(163, "Level failed.");
        t.put(164, "World ");
        t.put(165, "Act 1");
        t.put(166, "Act 2");
        t.put(167, "Act 3");
        t.put(168, "Boss");
        t.put(169, "World 1");
        t.put(170, "World 2");
        t.put(171, "World 3");
        t.put(185, "The end. Thank you for playing!");
        t.put(186, "How to play");
        t.put(187, "Items");
        t.put(188, "Run right to reach the end\nof each level. Jump on enemies\nor keep away from them.");
        t.put(189, "Finish levels quickly\nfor a better time\nand a better rank.");
        t.put(190, "Pick up the hidden items.\nThe item screen shows\nwhat you found.");
        for (int i = 0; i < 8; i++) {
            t.put(192 + i, "Hint " + (i + 1) + ": " + (i < 4 ? "keep moving to keep your speed." : "hidden levels look different."));
        }
        t.put(200, "Loading level");
        t.put(201, "Items found");
        t.put(202, "A new item is in your collection!");
        t.put(207, "This game uses placeholder data.\nArt, text and sound are stand-ins.");
        t.put(209, "Level complete");
        t.put(210, "Level failed");
        t.put(211, "Time");
        t.put(212, "Rank");
        t.put(213, "Best times");
        t.put(214, "1st");
        t.put(215, "2nd");
        t.put(216, "3rd");
        t.put(217, "4th");
        t.put(218, "5th");
        t.put(219, "Records");
        t.put(220, "Retry");
        t.put(221, "Main menu");
        t.put(222, "Message:");
        t.put(223, "Tip:");
        t.put(224, "Notice:");
        t.put(225, "Info:");
        t.put(226, "Press any key");
        t.put(228, "Not ranked");
        t.put(229, "Sound: off");
        t.put(230, "Sound: on");
        t.put(231, "Leave the game to see more games?");
        t.put(232, "You can come back at any time.");
        t.put(233, "Someone is coming this way.");
        t.put(242, "Left / Right: run");
        t.put(243, "Controls");
        t.put(244, "5 or Up: jump");
        t.put(245, "Down: crouch");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int count = t.lastKey() + 1;
        le16(o, count);
        for (int i = 0; i < count; i++) {
            byte[] b = t.getOrDefault(i, "").getBytes(StandardCharsets.UTF_8);
            le16(o, b.length);
            o.write(b, 0, b.length);
        }
        return o.toByteArray();
    }

    // ---- level /15+L: the same tiny level for every level number ----

    static final int COLS = 40, ROWS = 12;
    static byte[] back, main, collision;
    static ByteArrayOutputStream objects;

    // tiles of layer 1 (module index) and blocked collision cells over the cell rectangle
    static void solid(int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                int i = x + y * COLS;
                main[i] = (byte) (y == y0 ? 1 : 0);
                collision[i / 4] |= 1 << 2 * (i % 4);
            }
        }
    }

    // one object record: u8 n, then n s16 = type, link id, x, y (pixels), props, params...
    static void record(int... v) {
        objects.write(v.length);
        for (int x : v) {
            le16(objects, x);
        }
    }

    // one track command 43: runCommand(type, arg)
    static void run(ByteArrayOutputStream t, int type, int arg) {
        t.write(43);
        t.write(type);
        t.write(arg);
    }

    // level pack entry 9: a count byte, then per track a s16 length and its opcodes as
    // GameScreen.stepTrack reads them. Track 0, played by the area record: the keys lock and the
    // player stops, cinematic mode with letterbox bars, a message box opened by the cursor, an
    // actor walks in and stops on a frame, the camera shakes, then play goes on.
    static byte[] tracks() {
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        run(t, 0, 1);                       // lock the play keys
        run(t, 0, 3);                       // freeze the player
        run(t, 19, 1);                      // the left soft key skips the track
        run(t, 20, 1);                      // cinematic mode: no HUD, the message box is drawn
        run(t, 4, 6);                       // letterbox bars grow to 20 px
        t.write(21);                        // actor in slot 1 with sheet 3 at (620, 200)
        t.write(1);
        t.write(0);
        t.write(3);
        le16(t, 620);
        le16(t, 200);
        t.write(0);
        run(t, 31, 233);                    // message box: text 233, the cursor flies up from the player
        run(t, 26, 1);                      // wait until its page is turned with fire or 5
        run(t, 27, 0);                      // the cursor flies back; wait for it
        t.write(26);                        // actor: animation 1, once
        t.write(1);
        t.write(1);
        t.write(31);                        // actor walks to (560, 200)
        t.write(1);
        le16(t, 560);
        le16(t, 200);
        t.write(41);                        // wait until its animation has ended
        t.write(1);
        t.write(42);                        // and 15 frames more, while it walks
        t.write(15);
        t.write(25);                        // actor: stopped (play mode 0) on frame 1
        t.write(1);
        t.write(255);
        t.write(255);
        t.write(33);
        t.write(1);
        t.write(1);
        run(t, 22, 20);                     // shake the camera for 20 updates
        t.write(42);
        t.write(20);
        t.write(22);                        // the actor leaves
        t.write(1);
        run(t, 4, 5);                       // letterbox bars shrink
        run(t, 20, 0);                      // cinematic mode off
        run(t, 19, 0);
        run(t, 0, 2);                       // the player moves again
        run(t, 0, 0);                       // unlock the keys
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(1);
        le16(o, t.size());
        o.write(t.toByteArray(), 0, t.size());
        return o.toByteArray();
    }

    // The same level for every level number; a boss act ends in the boss of record type boss in an
    // arena instead of the second enemy and the level end.
    static byte[] level(int boss) {
        back = new byte[COLS * ROWS];
        main = new byte[COLS * ROWS];
        collision = new byte[(COLS * ROWS + 3) / 4];
        objects = new ByteArrayOutputStream();
        java.util.Arrays.fill(main, (byte) 0xFF);
        // layer 0: the back wall, a 2x2-cell checker of back tiles 0 and 1 over the whole map
        for (int i = 0; i < back.length; i++) {
            back[i] = (byte) ((i % COLS / 2 + i / COLS / 2) % 2);
        }

        solid(0, 10, COLS - 1, 11);         // floor: rows 10-11 (y 200..240)
        solid(12, 8, 14, 9);                // a step 40 px high (x 240..300) to jump onto
        // record(type, link, x, y, props, params...); x, y in pixels at the object's feet
        record(0, 0, 60, 200, 0, 0);        // player start, facing right
        record(5, 0, 100, 170, 0, 0, 69);   // a hazard ring (params[1] == 69) in the air: hurts a jump under it
        for (int x = 120; x <= 180; x += 20) {
            record(5, 0, x, 196, 0, 0, 0);  // rings on the floor (params[1] != 69: a plain ring)
        }
        record(5, 0, 260, 156, 0, 0, 0);    // rings on the step
        record(5, 0, 280, 156, 0, 0, 0);
        record(4, 0, 370, 200, 0, 40);      // enemy walking 40 px either way from x 370
        record(8, 0, 440, 200, 0);          // an item
        record(26, 0, 460, 200, 0);         // checkpoint
        record(106, 0, 480, 120, 0, 40, 100, 0);  // area x 480..520, y 120..220: plays track 0
        record(41, 0, 0, 200, 0);           // no object: makes the level load sheet 41, the message cursor's
        if (boss != 0) {
            record(boss, 0, 700, 200, 0, 60, 0);  // walks 60 px either way from x 700
        } else {
            record(4, 0, 580, 200, 0, 40);  // second enemy, after the checkpoint
            record(5, 0, 660, 196, 0, 0, 0);
            record(7, 0, 780, 200, 0, 0, 0);  // level end (params[1] != 3: plain), at the wall: cannot be jumped over
        }

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        le16(header, COLS);
        le16(header, ROWS);
        byte[] none = new byte[0];
        return pack(header.toByteArray(), back, none, header.toByteArray(), main, none, none,
                collision, objects.toByteArray(), tracks());
    }

    // ---- /new.png: a small "NEW" badge ----

    static void newPng() throws Exception {
        BufferedImage img = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xE02020));
        g.fillRect(0, 0, 32, 16);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        g.drawString("NEW", 3, 12);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        write("new.png", o.toByteArray());
    }
}
