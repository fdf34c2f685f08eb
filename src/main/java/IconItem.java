/*
 * Draws a focusable list item made of a small pixel-drawn icon and a text label, and for two icon
 * styles lets keys change a stored value. setColors fills a shared palette and resets shared
 * layout state. setSize then measures each item, grows the shared widest-run width, and recomputes
 * the shared horizontal offset and alignment, so all items of this type line up as one centred
 * column. paint reads the rectangles built by setSize, picks the glyph by style and the colours by
 * focus, then draws the label. handleKeyPress changes the value for level items (style 4) and
 * toggle items (style 3), notifies the listener and requests a repaint through setRepaintFlags.
 */
import javax.microedition.lcdui.Graphics;

public final class IconItem extends BaseItem
{
  /**
   * Palette shared by every IconItem; setColors replaces it, and paint uses focusColor or
   * idleColor as the glyph's main colour depending on focus.
   */
  private static int borderColor = 0;
  private static int focusColor = 16777215;
  private static int idleColor = 14548797;

  /**
   * Darker fill tones that setColors derives from the focus and idle colours with
   * ImageTools.dimColor at 70, so they follow those colours.
   */
  private static int focusFillColor = 12105897;
  private static int idleFillColor = 10401836;

  /**
   * Shared horizontal origin added to every icon and label x in paint; each setSize call
   * overwrites it, so all items paint with the offset left by the most recently sized one.
   */
  private static int contentX = 0;
  /**
   * Widest icon-plus-space-plus-label width seen by setSize since the last setColors; it only
   * grows, which keeps the items aligned as one column.
   */
  private static int maxTextWidth = 0;

  /**
   * Selects the glyph drawn in paint (1 to 6; any other value draws only the label) and which key
   * handling applies.
   */
  private int style = 0;
  private String label = null;
  /**
   * Shared mode, 0 at start and 4 after setColors; setSize turns a value with neither the 4 nor
   * the 1 bit into 24 and anything else into 20, and each result selects the same branch again, so
   * the first layout chosen persists.
   */
  private static int alignFlags = 0;

  /**
   * Measures the label and sizes the icon in setSize, and draws the label when focused or when no
   * idle font is given.
   */
  private BaseFont textItem = null;
  private BaseFont idleFont = null;

  /**
   * Created anew by each setSize call; paint reads both, so setSize must run before the first
   * paint.
   */
  private Rect labelBounds = null;
  private Rect iconBounds = null;

  /**
   * Highest level for style 4; setSize lowers it to 3 when the square icon is 7 pixels or
   * narrower.
   */
  private int maxLevel = 5;

  public IconItem(int id, int value, int style, String label, BaseFont font, BaseFont idleFont)
  {
    // value holds the level for style 4 and the checked state for style 3.
    super(id, value);

    this.style = style;

    this.label = label;
    this.textItem = font;
    this.idleFont = idleFont;

    this.focusable = true;
  }

  /**
   * Call before sizing items: it also clears contentX and maxTextWidth so the widest run is
   * measured afresh, and sets alignFlags to 4, steering setSize into the icon-then-label layout.
   */
  public static final void setColors(int border, int focus, int idle, int option)
  {
    borderColor = border;

    focusColor = focus;
    idleColor = idle;

    focusFillColor = ImageTools.dimColor(focusColor, 70);
    idleFillColor = ImageTools.dimColor(idleColor, 70);

    contentX = 0;
    maxTextWidth = 0;

    alignFlags = 4;
  }

  public final void setFocused(boolean focus)
  {
    super.setFocused(focus);

    // Opaque backgrounds (align 2) keep the item in repaint flags 2; any other, or none, gives 3.
    if ((this.background != null) && (this.background.getAlign() == 2))
      setRepaintFlags(2);
    else
      setRepaintFlags(3);
  }

  public final void paint(Graphics graphics)
  {
    super.paint(graphics);

    // All drawing is clipped to the content frame; clipTo returns false when there is nothing to
    // draw.
    if (this.frame.clipTo(graphics, null, true))
    {
      // Each glyph is drawn in layers: border colour for the outline, the dimmed fill, then the
      // focus-dependent main colour on top.
      int outline = borderColor;

      int color = this.focused ? focusColor : idleColor;
      int fill = this.focused ? focusFillColor : idleFillColor;

      int y = 0;
      int x = 0;

      int size;
      int step;
      int inner;
      int offset;
      int rise;
      int left;
      int top;
      int bottom;
      int barHeight;

      switch (this.style)
      {
      case 1:
        // Icons taller than 9 pixels get a fixed 8 by 10 bitmap built from rectangles,
        // bottom-aligned and centred horizontally; smaller ones get a shape scaled to the icon.
        if (this.iconBounds.height > 9)
        {
          x = contentX + this.iconBounds.x + (this.iconBounds.width - 8) / 2;
          y = this.iconBounds.y + this.iconBounds.height - 10;

          graphics.setColor(outline);

          graphics.fillRect(x + 3, y, 2, 1);
          graphics.fillRect(x + 2, y + 1, 4, 5);
          graphics.fillRect(x + 1, y + 2, 6, 2);
          graphics.fillRect(x + 1, y + 6, 6, 2);
          graphics.fillRect(x, y + 8, 8, 2);

          graphics.setColor(fill);

          graphics.fillRect(x + 2, y + 2, 4, 2);
          graphics.fillRect(x + 3, y + 1, 2, 4);
          graphics.fillRect(x + 2, y + 6, 4, 2);
          graphics.fillRect(x + 1, y + 8, 6, 1);

          graphics.setColor(color);

          graphics.fillRect(x + 3, y + 2, 2, 2);
          graphics.fillRect(x + 3, y + 7, 2, 1);
        }
        else
        {
          // iconBounds is square (setSize sets width to height), so both centring terms come out
          // as zero and the shape fills the square.
          size = this.iconBounds.width;

          x = contentX + (this.iconBounds.width - size) / 2 + this.iconBounds.x;
          y = (this.iconBounds.height - size) / 2 + this.iconBounds.y;

          graphics.setColor(outline);

          // Three overlapping outlines give a square whose corners are cut diagonally.
          graphics.drawRect(x + 1, y + 1, size - 3, size - 3);
          graphics.drawRect(x + 2, y, size - 5, size - 1);
          graphics.drawRect(x, y + 2, size - 1, size - 5);

          graphics.setColor(color);

          graphics.fillRect(x + 2, y + 1, size - 4, size - 2);
          graphics.fillRect(x + 1, y + 2, size - 2, size - 4);

          graphics.setColor(outline);

          graphics.fillRect(x + 2, y + 2, 1, 2);
          graphics.fillRect(x + 4, y + 2, 1, 2);

          graphics.fillRect(x + 3, y + 4, 1, 1);
        }
        break;
      case 2:
        // Width is trimmed to three equal columns: width 10 gives step 3 and size 9, and the
        // centring term (10 - 9) / 2 is 0.
        step = this.iconBounds.width / 3;
        size = step * 3;

        x = contentX + (this.iconBounds.width - size) / 2 + this.iconBounds.x;
        y = (this.iconBounds.height - size) / 2 + this.iconBounds.y;

        graphics.setColor(outline);

        graphics.drawRect(x, y + 1, 0, size - 1);

        graphics.drawRect(x, y + 1, step - 1, step * 2 - 1);
        // The middle column sits one pixel higher than the outer two and gets the main colour,
        // while the outer ones get the dimmed fill.
        graphics.drawRect(x + step, y, step - 1, step * 2 - 1);
        graphics.drawRect(x + step * 2, y + 1, step - 1, step * 2 - 1);

        graphics.setColor(fill);

        graphics.fillRect(x + 1, y + 2, step - 1, step * 2 - 2);
        graphics.fillRect(x + step * 2, y + 2, step - 1, step * 2 - 2);

        graphics.setColor(color);

        graphics.fillRect(x + step, y + 1, step, step * 2 - 2);
        break;
      case 3:
        size = this.iconBounds.width;

        x = contentX + (this.iconBounds.width - size) / 2 + this.iconBounds.x;
        y = (this.iconBounds.height - size) / 2 + this.iconBounds.y;

        graphics.setColor(outline);

        graphics.drawRect(x + 1, y + 1, size - 3, size - 3);
        graphics.drawRect(x + 2, y, size - 5, size - 1);
        graphics.drawRect(x, y + 2, size - 1, size - 5);

        graphics.setColor(fill);

        graphics.fillRect(x + 2, y + 1, size - 4, size - 2);
        graphics.fillRect(x + 1, y + 2, size - 2, size - 4);

        graphics.setColor(color);

        graphics.fillRect(x + 2, y + 2, size - 4, size - 4);

        // Any positive value counts as checked; only 0 or below leaves the box empty.
        if (this.value > 0)
        {
          graphics.setColor(outline);

          inner = size - 4;
          // offset always works out to 2, since inner is size - 4.
          offset = (size - inner) / 2;

          if (inner > 3)
          {
            // check mark: a short falling stroke followed by a rising one
            int markLeft = offset + (inner - 4) / 2;

            // With size 10: inner 6, offset 2, markLeft 3, so the falling stroke lights (x+3, y+5)
            // and (x+4, y+6), and the rising one lights (x+5, y+5) and (x+6, y+4).
            int fallStart = x + markLeft;
            int fallEnd = x + markLeft + 1;
            int fallY = y + offset + inner / 2;

            for (int px = fallStart; px <= fallEnd; px++)
            {
              graphics.fillRect(px, fallY + (px - fallStart), 1, 1);
            }

            int riseStart = x + markLeft + 2;
            int riseEnd = x + markLeft + 3;
            int riseY = y + offset + inner / 2;

            for (int px = riseStart; px <= riseEnd; px++)
            {
              graphics.fillRect(px, riseY - (px - riseStart), 1, 1);
            }
          }
          else
          {
            // When the inner area is 3 pixels or less, a 3 by 3 cross crossing at offset + inner /
            // 2 replaces the mark.
            graphics.fillRect(x + offset, y + offset + inner / 2, 3, 1);
            graphics.fillRect(x + offset + inner / 2, y + offset, 1, 3);
          }
        }
        break;
      case 4:
        // A 12 by 12 icon with maxLevel 5 gives step 2, inner 1 and rise (12 - 3) / 4 = 2, so bar
        // heights are 3, 5, 7, 9 and 11, and the row is 5 * 2 + 1 = 11 pixels wide, centred.
        step = this.iconBounds.width / this.maxLevel;
        inner = step > 1 ? step - 1 : 1;
        rise = (this.iconBounds.height - 3) / (this.maxLevel - 1);

        left = contentX + this.iconBounds.x + (this.iconBounds.width - (this.maxLevel * step + 1)) / 2;
        bottom = this.iconBounds.y + this.iconBounds.height;

        // Level 0 shows one solid outline square of step + 1 pixels, bottom-aligned at the left.
        if (this.value == 0)
        {
          graphics.setColor(outline);

          graphics.fillRect(left, bottom - step - 1, step + 1, step + 1);
        }
        else
        {
          // Only bars up to the current value are drawn; higher levels leave empty space.
          for (int level = 0; level < this.value; level++)
          {
            barHeight = 3 + rise * level;

            graphics.setColor(outline);

            graphics.drawRect(left + step * level, bottom - barHeight, inner + 1, barHeight - 1);

            if (level < this.value)
              graphics.setColor(color);
            else {
              graphics.setColor(fill);
            }
            graphics.fillRect(left + step * level + 1, bottom - barHeight + 1, inner, barHeight - 2);
          }
        }
        break;
      case 5:
        // The height is forced odd so the triangle has one centre row: height 10 gives size 9 and
        // step 7, five columns of heights 1, 3, 5, 7 and 9, then the bar, with top one pixel below
        // the icon top.
        if (this.iconBounds.height % 2 == 0)
          size = this.iconBounds.height - 1;
        else {
          size = this.iconBounds.height;
        }
        step = (size - 1) / 2 + 3;

        left = contentX + this.iconBounds.x + (this.iconBounds.width - step) / 2;
        top = this.iconBounds.y + this.iconBounds.height - size;

        barHeight = 0;

        // triangle growing to the right, closed by a two pixel wide bar
        for (int column = 0; column < step - 2; column++)
        {
          barHeight = 1 + column * 2;

          graphics.setColor(outline);

          graphics.fillRect(left + column, top + (size - barHeight) / 2, 1, barHeight);

          graphics.setColor(fill);

          // For the narrowest columns barHeight - 2 and barHeight - 4 are zero or below, and MIDP
          // fillRect draws nothing then, so those columns show only the outline.
          graphics.fillRect(left + column, top + (size - barHeight) / 2 + 1, 1, barHeight - 2);

          graphics.setColor(color);

          graphics.fillRect(left + column, top + (size - barHeight) / 2 + 2, 1, barHeight - 4);
        }

        graphics.setColor(outline);
        // barHeight still holds the last column's height, which equals size, so the bar spans the
        // full triangle.
        graphics.fillRect(left + step - 2, top, 2, barHeight);

        graphics.setColor(fill);
        graphics.fillRect(left + step - 2, top + 1, 1, barHeight - 2);

        break;
      case 6:
        // Same split as style 1: a fixed 8 by 10 bitmap for icons taller than 9 pixels, otherwise
        // a shape scaled to the square icon.
        if (this.iconBounds.height > 9)
        {
          x = contentX + this.iconBounds.x + (this.iconBounds.width - 8) / 2;
          y = this.iconBounds.y + this.iconBounds.height - 10;

          graphics.setColor(outline);

          graphics.fillRect(x + 3, y, 2, 7);
          graphics.fillRect(x + 2, y + 1, 4, 4);
          graphics.fillRect(x + 1, y + 2, 6, 2);
          graphics.fillRect(x + 1, y + 7, 6, 1);
          graphics.fillRect(x, y + 8, 8, 2);

          graphics.setColor(fill);

          graphics.fillRect(x + 2, y + 2, 4, 2);
          graphics.fillRect(x + 3, y + 1, 2, 4);
          graphics.fillRect(x + 1, y + 8, 6, 1);

          graphics.setColor(color);

          graphics.fillRect(x + 3, y + 2, 2, 2);
        }
        else
        {
          size = this.iconBounds.width;

          x = contentX + (this.iconBounds.width - size) / 2 + this.iconBounds.x;
          y = (this.iconBounds.height - size) / 2 + this.iconBounds.y;

          graphics.setColor(outline);

          graphics.drawRect(x + size / 2 - 1, y, size / 2 - 2, size / 2);
          graphics.drawRect(x + size / 2 - 2, y + 1, size / 2, size / 2 - 2);

          graphics.fillRect(x + 2, y + size - 3, 1, 1);
          graphics.fillRect(x + 1, y + size - 2, size - 3, 1);
          graphics.fillRect(x, y + size - 1, size - 1, 1);

          graphics.setColor(fill);

          graphics.fillRect(x + size / 2 - 1, y + 1, size / 2 - 1, size / 2 - 1);

          graphics.setColor(color);

          graphics.fillRect(x + size / 2 - 1, y + 1, size / 2 - 2, size / 2 - 2);
        }

      }

      // The idle font, when given, replaces the main font only while unfocused.
      if ((this.focused) || (this.idleFont == null))
        this.textItem.drawString(graphics, this.label, contentX + this.labelBounds.x, this.labelBounds.y + this.textItem.getTopPadding(), alignFlags, 0);
      else
        this.idleFont.drawString(graphics, this.label, contentX + this.labelBounds.x, this.labelBounds.y + this.idleFont.getTopPadding(), alignFlags, 0);
    }
    // The repaint flags are cleared after every paint, even when the clip is empty.
    setRepaintFlags(0);
  }

  /**
   * Height comes from the font and padding, not availableHeight. Because maxTextWidth and contentX
   * are shared, items sized later can widen the column, and every item paints with the offset
   * computed here last.
   */
  public final void setSize(int availableWidth, int availableHeight)
  {
    int totalWidth = 0;
    int spaceWidth = 0;

    this.labelBounds = new Rect();
    this.iconBounds = new Rect();

    // padding.top is the vertical offset for the label and icon tops.
    this.labelBounds.y = this.padding.top;

    this.labelBounds.width = this.textItem.stringWidth(this.label);
    this.labelBounds.height = (this.textItem.getTopPadding() + this.textItem.getCharHeight() + this.textItem.getBottomPadding());

    // The icon is a square as tall as the character height minus the font's top gap, shifted down
    // by that gap.
    this.iconBounds.y = (this.padding.top + this.textItem.getTopGap());
    this.iconBounds.height = (this.textItem.getCharHeight() - this.textItem.getTopGap());
    this.iconBounds.width = this.iconBounds.height;

    // Small icons leave room for only three level bars.
    if (this.iconBounds.width <= 7)
      this.maxLevel = 3;
    this.bounds.width = availableWidth;

    this.bounds.height = (this.labelBounds.height + this.padding.top + this.padding.bottom);

    this.frame = this.padding.inset(0, 0, this.bounds.width, this.bounds.height);

    spaceWidth = this.textItem.stringWidth(" ");
    // Icon 10, space 3 and label 40 give 53, which becomes maxTextWidth if no earlier item was
    // wider.
    if ((totalWidth = this.iconBounds.width + spaceWidth + this.labelBounds.width) > maxTextWidth)
      maxTextWidth = totalWidth;
    if (((alignFlags & 0x4) == 0) && ((alignFlags & 0x1) == 0))
    {
      alignFlags = 24;

      // Icon and label lie at negative x, left of contentX: the icon fills the iconBounds.width
      // pixels just before it, and the label position sits one space width further left.
      this.iconBounds.x = (-this.iconBounds.width);
      this.labelBounds.x = (-this.iconBounds.width - spaceWidth);

      // Right aligned layout: contentX puts the right edge of the widest icon-and-label run
      // centred in the frame, so icons at negative x extend leftwards from it. With frame width
      // 100, maxTextWidth 60 and padding.right 2 this gives 100 - 20 - 2 = 78.
      contentX = this.frame.width - (this.frame.width - maxTextWidth) / 2 - this.padding.right;
    }
    else
    {
      alignFlags = 20;

      this.iconBounds.x = 0;
      // The icon starts at contentX and the label follows after one space; frame width 100,
      // maxTextWidth 60 and padding.left 2 give contentX 2 + 20 = 22.
      this.labelBounds.x = (this.iconBounds.width + spaceWidth);

      contentX = this.padding.left + (this.frame.width - maxTextWidth) / 2;

    }

    // with only three levels, map the previous value onto the smaller scale
    if (this.style == 4)
    {
      // Values 0 and 1 are kept, 2 and 3 become 2, and 4 or 5 become 3.
      int level = this.value;
      if ((this.maxLevel == 3) && (level > 1))
      {
        if (level <= 3)
          level = 2;
        else
          level = 3;
      }
      this.value = level;
    }
  }

  /**
   * Returns 0 when the key was acted on and 1 otherwise. Style 4 and 3 handlers return before the
   * generic branch and call onCommand; the generic branch calls onEvent for 0x100 or 0x2000, but
   * only when a listener is set.
   */
  public final int handleKeyPress(int keyMask, int keyCode)
  {
    if (this.style == 4)
    {
      if (((keyMask & 0x4) != 0) && (this.value > 0))
      {
        this.value -= 1;
        if (this.listener != null)
          this.listener.onCommand(this);
        setRepaintFlags(3);

        return 0;
      }
      if (((keyMask & 0x20) != 0) && (this.value < this.maxLevel))
      {
        this.value += 1;
        if (this.listener != null)
          this.listener.onCommand(this);
        setRepaintFlags(3);

        return 0;
      }
      if (((keyMask & 0x100) != 0) || ((keyMask & 0x2000) != 0))
      {
        // Cycling wraps past the top: with maxLevel 5, value 5 becomes (5 + 1) % 6 = 0.
        this.value = ((this.value + 1) % (this.maxLevel + 1));
        if (this.listener != null)
          this.listener.onCommand(this);
        setRepaintFlags(3);

        return 0;
      }
    }
    else if ((this.style == 3) && (
      ((keyMask & 0x100) != 0) || ((keyMask & 0x2000) != 0)))
    {
      if (this.value == 0)
        this.value = 1;
      else
        this.value = 0;
      if (this.listener != null)
        this.listener.onCommand(this);
      // Toggling asks for flags 2, which setRepaintFlags keeps, while level changes ask for 3,
      // which becomes 2 only over an opaque background.
      setRepaintFlags(2);

      return 0;
    }

    if (((keyMask & 0x100) != 0) || ((keyMask & 0x2000) != 0))
    {
      if (this.listener != null)
      {
        this.listener.onEvent(this);

        return 0;
      }

    }

    return 1;
  }

  /**
   * Flags 2 are kept whenever they are asked for or the background is opaque (align 2); 0 clears
   * them; every other request becomes 3.
   */
  public final void setRepaintFlags(int mode)
  {
    // setFocused, paint and handleKeyPress all go through this override, so the background check
    // applies to each request they make.
    if (mode == 0)
      super.setRepaintFlags(0);
    else if (((this.background != null) && (this.background.getAlign() == 2)) || (mode == 2))
      super.setRepaintFlags(2);
    else
      super.setRepaintFlags(3);
  }
}
