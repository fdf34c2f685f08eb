/*
 * Loads a bitmap font resource (six header bytes, a glyph table, a code-to-index table and
 * length-prefixed image bytes), recolours the image palette between two colours, and draws or
 * measures strings from the resulting atlas. getFont caches finished fonts per colour pair and
 * path, while dataCache keeps the two tables per path so colour variants of one font share them.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont extends BaseFont {
    /**
     * Keyed by startColor, path and endColor joined as decimal text, so each colour pair of a font
     * is built once.
     */
    private static Hashtable fontCache = new Hashtable();
    private static Hashtable dataCache = new Hashtable();
    private String fontName;
    private long[] glyphs;
    private int[] ranges;
    private javax.microedition.lcdui.Image atlas;

    private BitmapFont(String fontPath, int startColor, int endColor, String key) {
        InputStream resourceStream = getClass().getResourceAsStream(fontPath);
        this.glyphs = null;
        this.ranges = null;
        this.atlas = null;

        byte[] data = readFontData(resourceStream, fontPath);
        int[] palette = ImageTools.readPalette(data);
        byte[] transparency = ImageTools.extractData(data);
        // transparency must not be longer than the palette, or the copy throws.
        byte[] newTransparency = new byte[palette.length];
        System.arraycopy(transparency, 0, newTransparency, 0, transparency.length);

        for (int i = 0; i < palette.length; i++) {
            int packed = palette[i];
            if (i < transparency.length) {
                // Palette entries past the end of the transparency table count as fully opaque.
                packed |= transparency[i] << 24;
            } else {
                packed |= 0xFF000000;
            }

            // Only entries with nonzero alpha are recoloured; the low byte sets a percent weight
            // (255 gives 100, 128 gives 50) that also mixes the two alpha bytes, e.g. alphas 255
            // and 0 at weight 50 give 127.
            if ((packed & 0xFF000000) != 0) {
                int alpha = (100 * (packed & 255)) / 255;
                palette[i] = ImageTools.blendColor(endColor, startColor, alpha);
                newTransparency[i] = (byte) (((endColor >>> 24) * alpha + (startColor >>> 24) * (100 - alpha)) / 100);
            }
        }

        ImageTools.writePalette(palette, data);

        // The new transparency table is written only when some colour has alpha and the two are
        // not both fully opaque.
        if (((startColor | endColor) & 0xFF000000) != 0 && ((startColor & 0xFF000000) != 0xFF000000 || (endColor & 0xFF000000) != 0xFF000000)) {
            data = ImageTools.replaceData(data, newTransparency);
        }

        this.atlas = Image.createImage(data, 0, data.length);
    }

    private byte[] readFontData(InputStream in, String fontName) {
        DataInputStream dataIn = new DataInputStream(in);

        try {
            this.fontName = fontName;
            // Leading is what the line height leaves after descent and ascent, e.g. 12 - 2 - 9 =
            // 1.
            this.ascent = dataIn.readByte();
            descent = dataIn.readByte();
            lineHeight = dataIn.readByte();
            extraWidth = dataIn.readByte();
            fontFlags = dataIn.readByte();
            fontStyle = dataIn.readByte();
            leading = lineHeight - descent - ascent;

            if (dataCache.containsKey(this.fontName)) {
                // The tables are still skipped, 8 bytes per glyph and 4 per index, so the image
                // length read next lands in the right place.
                StreamUtil.skipBytes(dataIn, dataIn.readInt() << 3);
                StreamUtil.skipBytes(dataIn, dataIn.readInt() << 2);
                Object[] cached = (Object[]) dataCache.get(this.fontName);
                this.glyphs = (long[]) cached[0];
                this.ranges = (int[]) cached[1];
            } else {
                this.glyphs = new long[dataIn.readInt()];

                int i;
                for (i = 0; i < this.glyphs.length; ++i) {
                    this.glyphs[i] = dataIn.readLong();
                }

                this.ranges = new int[dataIn.readInt()];

                for (i = 0; i < this.ranges.length; ++i) {
                    this.ranges[i] = dataIn.readInt();
                }

                Object[] data = new Object[2];
                data[0] = this.glyphs;
                data[1] = this.ranges;
                dataCache.put(this.fontName, data);
            }

            byte[] imageData = new byte[dataIn.readInt()];
            StreamUtil.readFully(dataIn, imageData);
            dataIn.close();
            return imageData;
        } catch (Exception exception) {
            new StringBuffer().append("BitmapFont.init(), font(").append(fontName).append(") couldn't be loaded");
            return null;
        }
    }

    public static BitmapFont getFont(String fontPath, int startColor, int endColor) {
        String key = new StringBuffer().append(startColor).append(fontPath).append(endColor).toString();
        BitmapFont font = (BitmapFont) fontCache.get(key);

        if (font == null) {
            key = new StringBuffer().append(startColor).append(fontPath).append(endColor).toString();
            font = new BitmapFont(fontPath, startColor, endColor, key);
            fontCache.put(key, font);
        }

        return font;
    }


    public final boolean drawString(Graphics g, String text, int x, int y, int anchor, int cursor) {
        if (g != null && this.atlas != null && text != null && text.length() != 0) {
            int i;
            // With RIGHT the loop starts at the last character and moves x back by the advance
            // before drawing, so the text ends at x.
            byte direction = 1;
            i = 0;
            int length = text.length();

            byte preAdvance = 0;
            byte postAdvance = 1;
            if ((anchor & Graphics.RIGHT) != 0) {
                direction = -1;
                i = length - 1;
                preAdvance = -1;
                postAdvance = 0;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= this.stringWidth(text) >> 1;
            }

            // y becomes the top of the glyphs; with ascent 9 and descent 2, BOTTOM subtracts 11,
            // BASELINE 9 and VCENTER (9 + 1) >> 1 = 5.
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.descent + this.ascent;
            } else if ((anchor & Graphics.BASELINE) != 0) {
                y -= this.ascent;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= this.ascent + 1 >> 1;
            }

            int tokenLength;
            int drawX;
            int drawY;
            for (tokenLength = length; --tokenLength >= 0; i += direction) {
                char letter = text.charAt(i);
                long glyph;
                if (letter > 255) {
                    glyph = this.findGlyph(letter);
                } else {
                    // entries with bit 8 set count as missing glyphs
                    long entry = this.glyphs[letter];
                    // The factor is 1 when bit 8 is clear and 0 when set, zeroing a flagged entry;
                    // characters up to 255 index the table directly, so it needs at least 256
                    // entries.
                    glyph = entry * ((~entry & 0x100L) >> 8);
                }

                if (glyph != 0L) {
                    // The high-word bytes go to drawAligned in order; in the low word the top byte
                    // is the x offset, bits 16 to 23 a signed y offset and the low byte the
                    // advance, so 0x02FE0007 draws 2 right and 2 up, then advances 7.
                    drawX = (int) (glyph >>> 32);
                    drawY = (int) glyph;
                    x += (drawY & 255) * preAdvance;
                    ImageTools.drawAligned(g, this.atlas, drawX >>> 24, drawX >> 16 & 255, drawX >> 8 & 255, drawX & 255, x + (drawY >>> 24), y + ((drawY << 8) >> 24), 0);
                    x += (drawY & 255) * postAdvance;
                } else {
                    // An unknown character draws nothing and leaves x unchanged.
                    new StringBuffer().append("BitmapFont.paintFont(), unknown charakter(0x").append(Integer.toHexString(letter)).append(", '").append(letter).append("')");
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Binary search over ranges sorted by their high 16 bits, the character code; the low 16 bits
     * index glyphs, so 0x20AC0105 maps code 0x20AC to glyphs[261]. Only an exact match counts,
     * otherwise 0.
     */
    private long findGlyph(char charAt) {
        int min = 0;
        int max = this.ranges.length - 1;

        while (min <= max) {
            int mid = ((max - min) / 2) + min;
            int start = this.ranges[mid] >>> 16;
            if (charAt > start) {
                min = mid + 1;
            } else if (charAt >= start) {
                return this.glyphs[this.ranges[mid] & 65535];
            } else {
                max = mid - 1;
            }
        }

        return 0L;
    }

    /**
     * Advances 6 and 7 with extraWidth 1 give 14; missing glyphs add 0.
     */
    public final int stringWidth(String text) {
        int width = 0;
        int cursor = text.length();

        char letter;

        while (--cursor >= 0) {
            letter = text.charAt(cursor);
            long glyph;
            if (letter > 255) {
                glyph = this.findGlyph(letter);
            } else {
                long entry = this.glyphs[letter];
                glyph = entry * ((~entry & 0x100L) >> 8);
            }

            width = (int) ((long) width + (glyph & 255L));
        }

        return width + extraWidth;
    }

    /**
     * Fonts already returned keep their arrays; the next getFont call rebuilds from the resource.
     */
    public static void clearCaches() {
        fontCache.clear();
        dataCache.clear();
        System.gc();
    }

    public final int charHeight(char letter) {
        long glyph;
        if (letter > 255) {
            glyph = this.findGlyph(letter);
        } else {
            glyph = this.glyphs[letter];
        }

        // Unlike drawString, entries with bit 8 set are not zeroed here.
        return (int) ((glyph >>> 32) & 255L);
    }
}
