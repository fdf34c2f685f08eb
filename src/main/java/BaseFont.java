import javax.microedition.lcdui.Graphics;

/**
 * Base of the bitmap fonts: the metrics read from a font file and the drawing calls every text
 * item uses.
 */
public abstract class BaseFont {
    protected int ascent;
    protected int descent;
    protected int lineHeight;
    protected int extraWidth;
    protected int fontFlags;
    protected int fontStyle;
    protected int leading;

    public abstract boolean drawString(Graphics g, String text, int x, int y, int anchor, int cursor);

    public abstract int stringWidth(String text);

    public abstract int charHeight(char letter);

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public int getLineHeight() {
        return lineHeight;
    }

    /**
     * Ascent plus descent.
     */
    public int getCharHeight() {
        return ascent + descent;
    }

    /**
     * The leading above the characters.
     */
    public int getTopPadding() {
        return leading;
    }

    /**
     * What is left of the line below the characters.
     */
    public int getBottomPadding() {
        // Example: lineHeight 14, leading 2, ascent 9 and descent 2 leave 1; the result goes
        // negative when leading plus char height exceed the line height.
        return lineHeight - getTopPadding() - getCharHeight();
    }

    /**
     * Space between the top of the character box and the top of the glyphs.
     */
    public int getTopGap() {
        // Same value as getTopPadding, but getBottomPadding reads only getTopPadding.
        return leading;
    }

    /**
     * Half the extra width, which stringWidth adds once per string.
     */
    public int getInset() {
        // Integer halving drops an odd pixel: extraWidth 5 gives 2.
        return extraWidth / 2;
    }
}
