/*
 * Wraps and paints the right-hand column of two-column text, while the superclass handles the
 * left-hand labels. Values are wrapped to the width inside the padding and each line is drawn
 * right-aligned, one line height below the last. setSize must run before paint, because paint
 * reads the lines it wraps.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Two column text: the labels, one per '\u00ac'-separated entry, on the left and the values on
 * the right of the same lines.
 */
public final class WrappedTextItem extends WrappedTextLabel
{
  private String values = null;
  private String[] valueLines = null;

  public WrappedTextItem(final int id, final int value, final String labels, final String values, final BaseFont font, final int align)
  {
    super(id, value, labels, font, align);

    this.values = values;
  }

  public void setSize(final int textWidth, final int textHeight)
  {
    super.setSize(textWidth, textHeight);

    valueLines = TextWrapper.wrapText(font, values, new int[]
                                      {
                                        0, 0, textWidth - padding.left - padding.right, 0, 0
                                      }, 0);
  }

  public void paint(final Graphics buffer)
  {
    super.paint(buffer);

    if (frame.clipTo(buffer, null, true))
    {
      int ty = padding.top + font.getAscent();

      for (int lineIndex = 0; lineIndex < valueLines.length; lineIndex++)
      {
        // The x is the frame's last pixel column, so right-anchored text ends inside the frame.
        font.drawString(buffer, valueLines[lineIndex], frame.x + frame.width - 1, ty, Graphics.TOP | Graphics.RIGHT, 0);
        ty += font.getLineHeight();
      }
    }
  }
}
