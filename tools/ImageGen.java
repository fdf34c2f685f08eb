import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder images (paths as in Drawable.imagePaths) and the frame tables
 * /blocks.ssd and /blocks_big.ssd. Everything is flat colour; strips of digits and letters show
 * their characters in plain text. Run from the project root: java tools/ImageGen.java
 */
public class ImageGen {
    static final String OUT = "src/main/resources/";
    /**
     * Colours are RGB without alpha; px makes every pixel it sets opaque.
     */
    static final int BG = 0x1F3A57, FRAME = 0x0E1C2B, EDGE = 0x7FA7CF, BLUE = 0x2F85CC, WHITE = 0xFFFFFF;
    /**
     * 35 characters. The index of a character is its frame number in the strips and atlases.
     */
    static final String CHARS = "123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /** 3x5 pixel glyphs (M, N, W are 5 wide), rows top to bottom. */
    static final String[] TINY = {
        "0:111,101,101,101,111", "1:010,110,010,010,111", "2:111,001,111,100,111", "3:111,001,111,001,111",
        "4:101,101,111,001,001", "5:111,100,111,001,111", "6:111,100,111,101,111", "7:111,001,010,010,010",
        "8:111,101,111,101,111", "9:111,101,111,001,111", "A:010,101,111,101,101", "B:110,101,110,101,110",
        "C:011,100,100,100,011", "D:110,101,101,101,110", "E:111,100,110,100,111", "F:111,100,110,100,100",
        "G:011,100,101,101,011", "H:101,101,111,101,101", "I:111,010,010,010,111", "J:001,001,001,101,010",
        "K:101,101,110,101,101", "L:100,100,100,100,111", "M:10001,11011,10101,10001,10001",
        "N:10001,11001,10101,10011,10001", "O:010,101,101,101,010", "P:110,101,110,100,100",
        "Q:010,101,101,110,011", "R:110,101,110,101,101", "S:011,100,010,001,110", "T:111,010,010,010,010",
        "U:101,101,101,101,111", "V:101,101,101,101,010", "W:10001,10001,10101,11011,10001",
        "X:101,101,010,101,101", "Y:101,101,010,010,010", "Z:111,001,010,100,111", "?:111,001,010,000,010",
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // 1 intro: four frames stacked, 64x16 each
        BufferedImage im = img(64, 64);
        // Four shades from BG towards BLUE, at 0, 33, 66 and 99 percent.
        for (int f = 0; f < 4; f++) {
            fill(im, 0, f * 16, 64, 16, blend(BG, BLUE, f * 33));
            text(im, "SUDOKU", 12, WHITE, 0, f * 16, 64, 16);
        }
        save(im, "fdglogo");
        save(flat(176, 220, BG), "title");
        save(flat(176, 220, BG), "background");
        // The mini board's last cell row ends at 94 (origin 15, six 12 px rows, two 4 px gaps), so its
        // frame is drawn taller than the 89x89 used for centring.
        int[][] frames = {{4, 115, 124}, {5, 89, 96}, {9, 109, 118}, {11, 171, 180}, {12, 170, 170}, {54, 106, 104}};
        String[] frameNames = {"ingame_classic", "ingame_mini", "ingame_8x8", "ingame_kakuro", "ingame_picture", "ingame_picture_small"};
        for (int i = 0; i < frames.length; i++) {
            im = flat(frames[i][1], frames[i][2], FRAME);
            if (i >= 4) {
                // picture boards (PlayField): clue bands, then 8 px cells from (43, 41)
                int n = i == 4 ? 16 : 8;
                fill(im, 0, 0, frames[i][1], frames[i][2], 0xDDE6EE);
                // The Math.min clamps keep the grid inside the frame. For the 106x104 board, 8 * 8
                // = 64 is cut to 106 - 43 = 63, so the last line lands on column 105.
                fill(im, 43, 41, Math.min(8 * n, frames[i][1] - 43), Math.min(8 * n, frames[i][2] - 41), WHITE);
                for (int k = 0; k <= n; k++) {
                    int c = k % 4 == 0 ? 0x6080A0 : 0xB8C8D8;
                    fill(im, Math.min(43 + 8 * k, frames[i][1] - 1), 41, 1, Math.min(8 * n, frames[i][2] - 41), c);
                    fill(im, 43, Math.min(41 + 8 * k, frames[i][2] - 1), Math.min(8 * n, frames[i][1] - 43), 1, c);
                }
            }
            // The edge is drawn last, so it covers grid lines clamped onto the border.
            rect(im, 0, 0, frames[i][1], frames[i][2], EDGE);
            save(im, frameNames[i]);
        }
        // 16 game intro ring: digits 1-8 in 16x16 tiles
        im = img(128, 16);
        for (int f = 0; f < 8; f++) {
            fill(im, f * 16 + 1, 1, 14, 14, BLUE);
            text(im, String.valueOf(f + 1), 12, WHITE, f * 16, 0, 16, 16);
        }
        save(im, "effect-blocks");
        save(pencil(0x304050), "notieren_white");
        save(pencil(BLUE), "notieren_lightblue");
        save(cursor(15), "rahmen");
        save(cursor(19), "frame_big");
        // 22 clock icon
        im = img(9, 9);
        Graphics2D g = gfx(im);
        g.setColor(new Color(WHITE));
        g.fillOval(0, 0, 8, 8);
        g.setColor(new Color(FRAME));
        g.drawLine(4, 4, 4, 1);
        g.drawLine(4, 4, 6, 4);
        save(im, "clock");
        // 23 neighbour markers: 0 straddles a row boundary, 1 a column boundary
        im = img(22, 11);
        fill(im, 2, 1, 4, 6, 0xE08000);
        fill(im, 11 + 1, 2, 6, 4, 0xE08000);
        save(im, "neighbors");
        // 24 order signs of the 8x8 board, centred on the 2 px gap: 0 '>', 1 'v', 2 '<', 3 '^'
        im = img(36, 9);
        mask(im, 0, 0, 0xFFC000, "X...", "XX..", ".XX.", "..XX", ".XX.", "XX..", "X...");
        mask(im, 9, 0, 0xFFC000, "XX...XX", ".XX.XX.", "..XXX..", "...X...");
        mask(im, 19, 0, 0xFFC000, "...X", "..XX", ".XX.", "XX..", ".XX.", "..XX", "...X");
        mask(im, 27, 1, 0xFFC000, "...X...", "..XXX..", ".XX.XX.", "XX...XX");
        save(im, "arrows_yellow");
        // 25 picture cursor, 26 block, 27 hint, 53 (and 19) cross
        im = img(24, 12);
        rect(im, 0, 0, 12, 12, 0xFF2020);
        rect(im, 1, 1, 10, 10, 0xFF2020);
        rect(im, 12, 0, 12, 12, 0xFFC000);
        rect(im, 13, 1, 10, 10, 0xFFC000);
        save(im, "picture_frame");
        save(flat(8, 8, 0x303030), "picture_block");
        im = flat(8, 8, 0x9CCBF0);
        fill(im, 3, 3, 2, 2, BLUE);
        save(im, "picture_hint");
        im = img(8, 8);
        for (int k = 1; k < 7; k++) { px(im, k, k, 0xC02020); px(im, 7 - k, k, 0xC02020); }
        save(im, "cross");
        // 30 kakuro clue tile: dark with a diagonal
        im = flat(15, 15, 0x3C4A5A);
        for (int k = 0; k < 15; k++) px(im, k, k, 0xA0B0C0);
        save(im, "kakuro_blocks");
        // 31, 32, 61 small digits 0-9 (5x7 frames); 59, 60 pack-grid digits 1-9 then 0 (6x8)
        save(digits(5, 7, 0x1F5FA0, false), "small_numbers_blue");
        save(digits(5, 7, WHITE, false), "small_numbers_white");
        save(digits(5, 7, 0x808080, false), "small_numbers_grey");
        save(digits(6, 8, 0x1F5FA0, true), "numbers_blue");
        save(digits(6, 8, 0xC02020, true), "numbers_red");
        // 34, 62 flash tile of the solve animation, one cell
        save(flat(11, 11, 0xFFE070), "bling");
        save(flat(15, 15, 0xFFE070), "bling_big");
        // 42 pencil marks: 1-9 then A-Z in 7x7 frames on a light note tile
        im = img(245, 7);
        // 35 frames of 7 px make the 245 px width. Each frame is filled before its glyph is drawn.
        for (int f = 0; f < 35; f++) {
            fill(im, f * 7, 0, 7, 7, 0xFFF4B0);
            tiny(im, CHARS.charAt(f), f * 7, 1, 7, FRAME);
        }
        save(im, "notieren_zahlen");
        // 43 "solved" banner: a check mark
        im = flat(96, 32, BLUE);
        rect(im, 0, 0, 96, 32, WHITE);
        g = gfx(im);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(4));
        g.drawPolyline(new int[] {36, 45, 62}, new int[] {16, 25, 7}, 3);
        save(im, "clear");
        // 44 logo of the online screens: a small grid
        im = flat(64, 32, BG);
        fill(im, 20, 4, 24, 24, WHITE);
        for (int k = 0; k <= 3; k++) {
            // The fourth line moves in one pixel so it stays inside the 24 px square: 20 + 24 is
            // 44, and the last column is 43.
            fill(im, 20 + k * 8 - (k == 3 ? 1 : 0), 4, 1, 24, FRAME);
            fill(im, 20, 4 + k * 8 - (k == 3 ? 1 : 0), 24, 1, FRAME);
        }
        save(im, "operator");
        // 45 awards: 0 perfect (star), 1 fast (clock), 2 solved (check); 3-5 greyed
        im = img(60, 10);
        for (int f = 0; f < 6; f++) {
            // Frames 3-5 are grey and reuse the symbols of frames 0-2 through f % 3.
            int c = f < 3 ? new int[] {0xFFD000, 0x40C0FF, 0x40D040}[f] : 0x707070;
            g = gfx(im);
            g.setColor(new Color(c));
            g.fillOval(f * 10, 0, 9, 9);
            String[][] sym = {{"..X..", "..X..", "XXXXX", ".XXX.", "X...X"},  // star
                              {".XXX.", "X.X.X", "X.XXX", "X...X", ".XXX."},  // clock
                              {"....X", "...X.", "X.X..", ".X...", "....."}}; // check
            mask(im, f * 10 + 2, 2, FRAME, sym[f % 3]);
        }
        save(im, "icons-score");
        // 46, 47 pictures of the two link screens
        im = flat(64, 64, 0x4A8A3A);
        fill(im, 0, 40, 64, 24, 0x6B4A2A);
        g = gfx(im);
        g.setColor(new Color(0xF08020));
        g.fillOval(22, 14, 20, 20);
        save(im, "bobbycarrot5");
        im = flat(64, 64, 0x7A2A2A);
        for (int k = 0; k < 3; k++) {
            fill(im, 10 + k * 14, 16 + k * 6, 16, 22, 0xF0E8D0);
            rect(im, 10 + k * 14, 16 + k * 6, 16, 22, 0x303030);
        }
        save(im, "mrmajong2");
        // 49 hint icon
        im = img(5, 7);
        tiny(im, '?', 0, 1, 5, 0xFFE070);
        save(im, "hint-icon");
        // 50 language flags, 16x8 frames: 0 English, 1 German
        im = img(32, 32);
        fill(im, 0, 0, 16, 8, 0x1F3F8F);
        // The white bands are drawn before the narrower red ones, so red lies on white.
        fill(im, 0, 3, 16, 2, WHITE);
        fill(im, 7, 0, 2, 8, WHITE);
        fill(im, 0, 3, 16, 1, 0xC02020);
        fill(im, 7, 0, 1, 8, 0xC02020);
        fill(im, 16, 0, 16, 3, 0x000000);
        fill(im, 16, 3, 16, 2, 0xD00000);
        fill(im, 16, 5, 16, 3, 0xFFCC00);
        save(im, "flags");
        // 52, 55 block atlases and their frame tables
        atlas(11, "blocks");
        atlas(15, "blocks_big");
        // 56 kakuro tiles, frame 7 = blocked cell
        im = img(120, 15);
        for (int f = 0; f < 8; f++) fill(im, f * 15, 0, 15, 15, f == 7 ? 0x202830 : 0xC9D6E3);
        save(im, "effect-blocks_big");
        // 58 pack-grid cells: 0 solved, 1 other
        im = img(40, 20);
        fill(im, 0, 0, 20, 20, 0xA0E0A0);
        rect(im, 0, 0, 20, 20, 0x208020);
        fill(im, 20, 0, 20, 20, 0xE4E8EC);
        rect(im, 20, 0, 20, 20, 0x808080);
        save(im, "menu_blocks");
        // 63 "?" icon (top half) and the frame of the picture preview (bottom half)
        im = img(20, 40);
        fill(im, 2, 2, 16, 16, BLUE);
        text(im, "?", 13, WHITE, 0, 0, 20, 20);
        fill(im, 0, 20, 20, 20, 0x303030);
        fill(im, 2, 22, 16, 16, WHITE);
        save(im, "question");
        // 67 exit splash
        im = flat(64, 64, BG);
        text(im, "SUDOKU", 12, WHITE, 0, 0, 64, 64);
        save(im, "efusion");
    }

    /** S x S cells, 36 per row (1-9, A-Z, empty), rows: normal, shaded, given, conflict, conflicting given. */
    static void atlas(int s, String name) throws Exception {
        int[][] style = {{WHITE, 0x1F5FA0}, {0xC9D6E3, 0x1F5FA0}, {0xE4E8EC, 0x000000}, {0xFFE0E0, 0xD01818}, {0xE8C8C8, 0x900000}};
        BufferedImage im = img(36 * s, 5 * s);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name + ".ssd"));
        // The .ssd layout is a frame count, then six ints per frame: x, y, width, height and two
        // zeros.
        out.writeInt(180);
        for (int i = 0; i < 180; i++) {
            int x = (i % 36) * s, y = (i / 36) * s;
            fill(im, x, y, s, s, style[i / 36][0]);
            if (i % 36 < 35) text(im, String.valueOf(CHARS.charAt(i % 36)), s - 1, style[i / 36][1], x, y, s, s);
            out.writeInt(x); out.writeInt(y); out.writeInt(s); out.writeInt(s); out.writeInt(0); out.writeInt(0);
        }
        out.close();
        save(im, name);
    }

    static void mask(BufferedImage im, int x, int y, int color, String... rows) {
        for (int r = 0; r < rows.length; r++)
            for (int k = 0; k < rows[r].length(); k++)
                if (rows[r].charAt(k) == 'X') px(im, x + k, y + r, color);
    }

    static BufferedImage digits(int w, int h, int color, boolean oneFirst) {
        BufferedImage im = img(w * 10, h);
        // With oneFirst the order is 1-9 then 0. The 5-row glyph starts at (h - 5) / 2, which is
        // row 1 for both 7 and 8.
        for (int f = 0; f < 10; f++) tiny(im, (char) ('0' + (oneFirst ? (f + 1) % 10 : f)), f * w, (h - 5) / 2, w, color);
        return im;
    }

    static BufferedImage pencil(int color) {
        BufferedImage im = img(9, 9);
        // Two adjacent diagonals give a 2 px stroke; (1,7) is the tip in another colour.
        for (int k = 1; k < 7; k++) { px(im, k + 1, 7 - k, color); px(im, k, 7 - k, color); }
        px(im, 1, 7, 0xFFE070);
        return im;
    }

    /** Two frames of a square cursor of side n: red, then orange. */
    static BufferedImage cursor(int n) {
        BufferedImage im = img(2 * n, n);
        for (int f = 0; f < 2; f++) {
            int c = f == 0 ? 0xFF2020 : 0xFF9000;
            rect(im, f * n, 0, n, n, c);
            // A second inset rect makes the cursor border 2 px thick.
            rect(im, f * n + 1, 1, n - 2, n - 2, c);
        }
        return im;
    }

    static void tiny(BufferedImage im, char c, int x, int y, int cellW, int color) {
        for (String t : TINY) {
            if (t.charAt(0) != c) continue;
            String[] rows = t.substring(2).split(",");
            // Each glyph is centred horizontally in its cell. A 3-wide glyph in a 7 px cell starts
            // 2 px in, a 5-wide one 1 px in. A character missing from TINY draws nothing.
            int x0 = x + (cellW - rows[0].length()) / 2;
            for (int r = 0; r < rows.length; r++)
                for (int k = 0; k < rows[r].length(); k++)
                    if (rows[r].charAt(k) == '1') px(im, x0 + k, y + r, color);
        }
    }

    /** Draws s centred in the box with SansSerif bold of the given pixel size. */
    static void text(BufferedImage im, String s, int size, int color, int x, int y, int w, int h) {
        Graphics2D g = gfx(im);
        // The clip keeps a wide glyph from spilling into the neighbouring frame.
        g.setClip(x, y, w, h);
        g.setFont(new Font("SansSerif", Font.BOLD, size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(new Color(color));
        // Centring uses the visible height of "0" rather than the font ascent, so digits sit
        // centred by their ink. For h = 11 and asc = 8 the baseline is y + 9.
        int asc = (int) Math.round(g.getFont().createGlyphVector(g.getFontRenderContext(), "0").getVisualBounds().getHeight());
        g.drawString(s, x + (w - fm.stringWidth(s) + 1) / 2, y + (h + asc) / 2);
        g.dispose();
    }

    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    static BufferedImage flat(int w, int h, int c) { BufferedImage im = img(w, h); fill(im, 0, 0, w, h, c); return im; }

    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        // Placeholder text is antialiased here, unlike the bitmap fonts in FontGen.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void fill(BufferedImage im, int x, int y, int w, int h, int c) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) px(im, i, j, c);
    }

    static void rect(BufferedImage im, int x, int y, int w, int h, int c) {
        fill(im, x, y, w, 1, c); fill(im, x, y + h - 1, w, 1, c); fill(im, x, y, 1, h, c); fill(im, x + w - 1, y, 1, h, c);
    }

    static void px(BufferedImage im, int x, int y, int c) { im.setRGB(x, y, 0xFF000000 | c); }

    /**
     * Linear per channel: 0 gives a, 100 gives b. Red at 33 between BG (31) and BLUE (47) is (31 *
     * 67 + 47 * 33) / 100 = 36.
     */
    static int blend(int a, int b, int pct) {
        int r = ((a >> 16 & 255) * (100 - pct) + (b >> 16 & 255) * pct) / 100;
        int g = ((a >> 8 & 255) * (100 - pct) + (b >> 8 & 255) * pct) / 100;
        return r << 16 | g << 8 | ((a & 255) * (100 - pct) + (b & 255) * pct) / 100;
    }

    static void save(BufferedImage im, String name) throws Exception {
        // OUT is relative, so the output lands in the right folder only when run from the project
        // root.
        ImageIO.write(im, "png", new File(OUT + name + ".png"));
    }
}
