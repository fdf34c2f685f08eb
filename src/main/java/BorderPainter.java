/*
 * Paints a rectangular border over whatever the wrapped skin draws: a content fill when there is
 * no parent, then top, bottom, left and right strips borderWidth pixels thick, selected by mask
 * bits 16, 32, 4 and 8. The x2 and y2 arguments serve as width and height, not as corner
 * coordinates. Left and right strips are cut diagonally where they meet a painted top or bottom
 * strip.
 */
import javax.microedition.lcdui.Graphics;

public final class BorderPainter extends Skin
{
  // border colors are taken in order for top, bottom, left and right as enabled;
  // the last entry fills the content; negative values are not painted
  private int colors[] = null;
  private int opposedColors[] = null;

  private int borderMask = 0;
  private int borderWidth = 0;

  public BorderPainter(final Skin inner, final int borderColors[], final int mask, final int newBorderWidth)
  {
    super(inner);
    borderMask = mask;
    borderWidth = newBorderWidth;

    // A non-empty array is kept as given; an empty one is replaced by a single 0xff00ff entry,
    // which then also serves as the fill colour.
    if (1 <= borderColors.length)
    {
      colors = borderColors;
    }
    else
    {
      int sourceIndex = 0;
      colors = new int[1];

      for (sourceIndex = 0; sourceIndex < borderColors.length; sourceIndex++)
        colors[sourceIndex] = borderColors[sourceIndex];

      for (; sourceIndex < colors.length; sourceIndex++)
        colors[sourceIndex] = 0xff00ff;
    }
  }

  public final int getAlign()
  {
    if (parent != null)
    {
      return parent.getAlign();
    }

    return 2;
  }

  public final void paint(final Graphics buffer, final int x1, final int y1, final int x2, final int y2, final int flags, final boolean enabled)
  {
    super.paint(buffer, x1, y1, x2, y2, flags, enabled);

    int colorId = 0;
    boolean topFilled = false;
    boolean bottomFilled = false;
    Object stretch = null;
    final int colors[] = this.colors;

    // With a parent present, the content fill is skipped and the area is left as the parent skin
    // drew it.
    if ((parent == null) && (colors[colors.length - 1] >= 0))
    {
      buffer.setColor(colors[colors.length - 1]);
      buffer.fillRect(x1, y1, x2, y2);
    }

    // A colour slot is used up only when its border is actually painted, so a negative top entry
    // leaves index 0 for the bottom strip.
    if (((borderMask & 16) != 0) && (colors[0] >= 0))
    {
      colorId++;
      buffer.setColor(colors[0]);
      buffer.fillRect(x1, y1, x2, borderWidth);
      topFilled = true;
    }

    if (((borderMask & 32) != 0) && (colors[colorId] >= 0))
    {
      buffer.setColor(colors[colorId++]);
      buffer.fillRect(x1, y1 + y2 - borderWidth, x2, borderWidth);
      bottomFilled = true;
    }

    if (((borderMask & 4) != 0) && (colors[colorId] >= 0))
    {
      buffer.setColor(colors[colorId++]);

      if ((!topFilled) && (!bottomFilled))
      {
        buffer.fillRect(x1, y1, borderWidth, y2);
      }
      else
      {
        // Mitred join: each one-pixel column is shortened by one pixel per filled side. With
        // borderWidth 2 and only the top filled, the columns start at y1+1 and y1+2, so the corner
        // pixels stay with the top strip.
        for (int index = 0; index < borderWidth; index++)
        {
          buffer.fillRect(x1 + index, y1 + index * (topFilled ? 1 : 0) + (topFilled ? 1 : 0), 1, y2 - index * ((topFilled ? 1 : 0) + (bottomFilled ? 1 : 0)) - 1);
        }
      }
    }

    if (((borderMask & 8) != 0) && (colors[colorId] >= 0))
    {
      buffer.setColor(colors[colorId]);

      if ((topFilled) || (bottomFilled))
      {
        for (int index = 0; index < borderWidth; index++)
        {
          // The right side steps inward from its outermost column in the same way, except that its
          // outermost column starts at y1.
          buffer.fillRect(x1 + x2 - index - 1, y1 + index * (topFilled ? 1 : 0), 1, y2 - index * ((topFilled ? 1 : 0) + (bottomFilled ? 1 : 0)) - (bottomFilled ? 1 : 0));
        }
      }
      else
      {
        buffer.fillRect(x1 + x2 - borderWidth, y1, borderWidth, y2);
      }
    }
  }
}
