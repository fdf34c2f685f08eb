import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes the bitmap fonts /small.bff and /helvetica.bff (BitmapFont format) from installed
 * fonts (DejaVu). Each glyph is drawn in ink with a one pixel outline; the atlas is an indexed PNG
 * whose palette blue channel is the weight getFont uses: 0 transparent, 1 outline (weight 0),
 * 2 ink (weight 255). Run from the project root: java tools/FontGen.java
 */
public class FontGen {
    static final String OUT = "src/main/resources/";

    /**
     * Headless mode must be set before the first AWT class loads, so that fonts can be rendered
     * without a display.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The condensed face keeps labels such as "Neighbours 1" inside the 73 px left of the
        // in-game clock; Java falls back to its default font if the face is not installed.
        write(OUT + "small.bff", new Font("DejaVu Sans Condensed", Font.PLAIN, 11), 0);
        // The second font gets one extra pixel per advance, so its outlines sit side by side
        // instead of overlapping.
        write(OUT + "helvetica.bff", new Font("SansSerif", Font.BOLD, 12), 1);
    }

    /** Characters with a glyph: 32..126, Latin-1 160..255 except U+00AC (the line break), a few more. */
    static String charset() {
        StringBuilder sb = new StringBuilder();
        for (char c = 32; c < 127; c++) sb.append(c);
        for (char c = 160; c <= 255; c++) if (c != 0xAC) sb.append(c);
        sb.append("\u2013\u2014\u2018\u2019\u201c\u201d\u201e\u2026\u20ac");
        return sb.toString();
    }

    /** extra: pixels added to each advance; 0 lets a glyph's outline overlap its neighbour's. */
    static void write(String path, Font font, int extra) throws Exception {
        String chars = charset();
        // Identity transform, no antialiasing and no fractional metrics, so the rounded advances
        // match the hard-edged rendering below.
        FontRenderContext frc = new FontRenderContext(null, false, false);
        int n = chars.length();
        // Render every char at baseline 40 of a scratch image to find the common ink rows.
        boolean[][][] ink = new boolean[n][][];
        int[] adv = new int[n];
        int top = 1000, bottom = -1000;
        for (int i = 0; i < n; i++) {
            String s = String.valueOf(chars.charAt(i));
            adv[i] = (int) Math.round(font.getStringBounds(s, frc).getWidth());
            // The 10 px margin and baseline 40 keep ink that reaches left of the origin or high
            // above the baseline inside the scratch image.
            BufferedImage im = new BufferedImage(adv[i] + 20, 80, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            g.setColor(java.awt.Color.BLACK);
            g.drawString(s, 10, 40);
            g.dispose();
            ink[i] = new boolean[80][adv[i] + 20];
            for (int y = 0; y < 80; y++)
                for (int x = 0; x < adv[i] + 20; x++)
                    if ((im.getRGB(x, y) >>> 24) > 127) {
                        ink[i][y][x] = true;
                        // Only ASCII sets the common box, so tall accented letters do not make
                        // every cell taller.
                        if (chars.charAt(i) < 127) {
                            top = Math.min(top, y);
                            bottom = Math.max(bottom, y);
                        }
                    }
        }
        int boxH = bottom - top + 1 + 2; // ASCII ink rows plus the outline above and below
        // Glyphs reaching above or below that box (accents) get taller cells and a y offset.
        int[] gt = new int[n], gh = new int[n];
        int rowH = boxH;
        for (int i = 0; i < n; i++) {
            // The search starts from the common box, so no cell is shorter than boxH. gh is the
            // ink rows plus one outline row above and one below.
            int t = top, bt = bottom;
            for (int yy = 0; yy < 80; yy++)
                for (int xx = 0; xx < ink[i][yy].length; xx++)
                    if (ink[i][yy][xx]) { t = Math.min(t, yy); bt = Math.max(bt, yy); }
            gt[i] = t;
            gh[i] = bt - t + 3;
            rowH = Math.max(rowH, gh[i]);
        }
        // Glyph cells are advance + 2 wide (ink starts at column 1); the advance stored is the font's
        // advance + extra.
        int atlasW = 256;
        int[] gx = new int[n], gy = new int[n], gw = new int[n];
        int x = 0, y = 0;
        for (int i = 0; i < n; i++) {
            gw[i] = adv[i] + 2;
            if (x + gw[i] > atlasW) { x = 0; y += rowH; }
            gx[i] = x; gy[i] = y;
            x += gw[i];
        }
        int atlasH = y + rowH;
        // gy is stored in a single byte of the glyph word, so no row may start below 255.
        if (y > 255) throw new IllegalStateException("atlas too high");
        byte[] pix = new byte[atlasW * atlasH];
        for (int i = 0; i < n; i++) {
            for (int cy = 0; cy < gh[i]; cy++)
                for (int cx = 0; cx < gw[i]; cx++) {
                    int v = 0;
                    // Cell (0,0) maps to one pixel left of the origin and one row above the ink,
                    // leaving room for the outline. A pixel without ink is outline (1) if any of
                    // its 8 neighbours has ink.
                    if (inkAt(ink[i], gt[i] - 1 + cy, 10 - 1 + cx)) v = 2;
                    else
                        for (int dy = -1; dy <= 1 && v == 0; dy++)
                            for (int dx = -1; dx <= 1; dx++)
                                if (inkAt(ink[i], gt[i] - 1 + cy + dy, 10 - 1 + cx + dx)) { v = 1; break; }
                    pix[(gy[i] + cy) * atlasW + gx[i] + cx] = (byte) v;
                }
        }

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        out.writeByte(boxH);      // ascent: the whole glyph box (TOP anchors draw the box at y)
        out.writeByte(0);         // descent
        out.writeByte(boxH + 1);  // line height
        out.writeByte(2 - extra); // extra width: the last glyph's outline columns
        out.writeByte(0);         // flags
        out.writeByte(font.getStyle());
        long[] table = new long[256];
        java.util.ArrayList<Long> high = new java.util.ArrayList<Long>();
        java.util.ArrayList<Integer> ranges = new java.util.ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            // Bytes from high to low: x, y, width, height, then the cell's y offset from the box
            // in bits 16-23 and the advance in bits 0-7. An accent reaching 3 rows above the box
            // stores -3 & 255 = 253.
            long glyph = ((long) gx[i] << 56) | ((long) gy[i] << 48) | ((long) gw[i] << 40) | ((long) gh[i] << 32)
                    | ((long) ((gt[i] - top) & 255) << 16) | ((long) (adv[i] + extra) & 255);
            char c = chars.charAt(i);
            // Latin-1 characters index the table directly; characters without a glyph keep 0.
            if (c < 256) table[c] = glyph;
            else { ranges.add((c << 16) | (256 + high.size())); high.add(glyph); }
        }
        out.writeInt(256 + high.size());
        for (long l : table) out.writeLong(l);
        for (long l : high) out.writeLong(l);
        out.writeInt(ranges.size());
        for (int r : ranges) out.writeInt(r); // chars were appended in ascending order
        byte[] png = png(atlasW, atlasH, pix);
        out.writeInt(png.length);
        out.write(png);
        out.close();
        try (FileOutputStream f = new FileOutputStream(path)) { f.write(bout.toByteArray()); }
        System.out.println(path + ": box " + boxH + ", atlas " + atlasW + "x" + atlasH + ", " + bout.size() + " bytes");
    }

    static boolean inkAt(boolean[][] ink, int y, int x) {
        // Positions outside the scratch image count as no ink, so the outline test needs no bounds
        // checks. Every row has the same width as row 0.
        return y >= 0 && y < ink.length && x >= 0 && x < ink[0].length && ink[y][x];
    }

    /** Indexed 8-bit PNG: IHDR, PLTE (3 entries), tRNS (entry 0 transparent), IDAT, IEND. */
    static byte[] png(int w, int h, byte[] pix) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        // Bit depth 8, colour type 3 (indexed), deflate, filter method 0, no interlace.
        d.writeInt(w); d.writeInt(h); d.write(new byte[] {8, 3, 0, 0, 0});
        chunk(o, "IHDR", ihdr.toByteArray());
        // Palette blue channels are 0, 0 and 255, the weights named in the class comment.
        chunk(o, "PLTE", new byte[] {0, 0, 0, 0, 0, 0, (byte) 255, (byte) 255, (byte) 255});
        // Only index 0 gets an alpha entry, so it is transparent; indices 1 and 2 stay opaque.
        chunk(o, "tRNS", new byte[] {0});
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        // Each scanline starts with filter type 0 (none).
        for (int y = 0; y < h; y++) { z.write(0); z.write(pix, y * w, w); }
        z.close();
        chunk(o, "IDAT", raw.toByteArray());
        chunk(o, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws Exception {
        o.writeInt(data.length);
        byte[] t = type.getBytes("ISO-8859-1");
        o.write(t); o.write(data);
        // As the PNG format requires, the CRC covers the chunk type and data but not the length.
        CRC32 crc = new CRC32(); crc.update(t); crc.update(data);
        o.writeInt((int) crc.getValue());
    }
}
