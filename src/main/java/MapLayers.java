import javax.microedition.lcdui.Graphics;

/**
 * The two tile layers of a level (0 behind, 1 in front), each a grid of tiles from a tile sheet,
 * scrolled to a position in pixels. Layer data (setupLayer): size = u16 columns, u16 rows
 * (little-endian); cells = columns * rows module indices, row-major, 0xFF = empty; cellFlags = one byte
 * per cell (bit 0 mirror x, bit 1 mirror y), or empty.
 */
public class MapLayers {
    private static int viewWidth = 400;
    private static int viewHeight = 200;
    private static int tileWidth = 20;
    private static int tileHeight = 20;
    private static int[] columns = new int[2];
    private static int[] rows = new int[2];
    private static int[] posX = new int[2];
    private static int[] posY = new int[2];
    private static byte[][] cells = new byte[2][];
    private static byte[][] cellFlags = new byte[2][];
    private static Sprite2[] tiles = new Sprite2[2];

    // The view size and the tile size, in pixels.
    static void setBounds(int viewW, int viewH, int tileW, int tileH) {
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    // The last four values (0, 16, 1, 1 for layer 0 and 0, 16, 0, 0 for layer 1) have no known
    // meaning; they are ignored.
    static void setupLayer(int layer, byte[] size, byte[] data, byte[] flagData, Sprite2 sheet, int a, int b,
            int c, int d) {
        columns[layer] = size != null && size.length >= 4 ? (size[0] & 0xff) | (size[1] & 0xff) << 8 : 0;
        rows[layer] = size != null && size.length >= 4 ? (size[2] & 0xff) | (size[3] & 0xff) << 8 : 0;
        cells[layer] = data;
        cellFlags[layer] = flagData;
        tiles[layer] = sheet;
        posX[layer] = 0;
        posY[layer] = 0;
    }

    // Scroll position: the map pixel drawn at the screen origin given to draw.
    static void setPosition(int layer, int x, int y) {
        posX[layer] = x;
        posY[layer] = y;
    }

    static int getX(int layer) {
        return posX[layer];
    }

    static int getY(int layer) {
        return posY[layer];
    }

    // Layer width in pixels.
    static int getPixelWidth(int layer) {
        return columns[layer] * tileWidth;
    }

    // Layer height in pixels.
    static int getPixelHeight(int layer) {
        return rows[layer] * tileHeight;
    }

    // Draws the tiles of the view (viewWidth x viewHeight) with its top-left corner at (x, y).
    static void draw(Graphics g, int x, int y, int layer) {
        Sprite2 sheet = tiles[layer];
        byte[] map = cells[layer];
        byte[] fl = cellFlags[layer];
        int cols = columns[layer];
        if (sheet == null || map == null || cols <= 0) {
            return;
        }
        int col0 = floorDiv(posX[layer], tileWidth);
        int row0 = floorDiv(posY[layer], tileHeight);
        int sx0 = x - (posX[layer] - col0 * tileWidth);
        int sy = y - (posY[layer] - row0 * tileHeight);
        for (int row = row0; sy < y + viewHeight; row++, sy += tileHeight) {
            if (row < 0 || row >= rows[layer]) {
                continue;
            }
            int sx = sx0;
            for (int col = col0; sx < x + viewWidth; col++, sx += tileWidth) {
                if (col < 0 || col >= cols) {
                    continue;
                }
                int i = row * cols + col;
                if (i >= map.length || (map[i] & 0xff) == 0xff) {
                    continue;
                }
                int f = fl != null && i < fl.length ? fl[i] & 3 : 0;
                sheet.drawModule(g, map[i] & 0xff, sx, sy, f);
            }
        }
    }

    private static int floorDiv(int v, int d) {
        return v >= 0 ? v / d : -((-v + d - 1) / d);
    }
}
