/*
 * Label that word-wraps its message to the width given in setSize, sizes its bounds to fit the
 * wrapped lines, and draws them one line height apart inside its padded frame. setSize must run
 * before paint, and gaining focus requests a repaint through the repaint flags.
 */
import javax.microedition.lcdui.Graphics;

public class WrappedTextLabel extends BaseItem
{
  private String text = null;
  private String[] lines = null;
  private int textX = 0;

  public BaseFont font = null;
  public BaseFont secondaryFont = null;

  private int alignment = 0;
  public boolean autoScroll = false;

  public WrappedTextLabel(final int id, final int value, final String message, final BaseFont messageFont, final int direction)
  {
    super(id, value);

    text = message;

    if (text == null)
    {
      throw new NullPointerException("Text == null");
    }

    font = messageFont;
    alignment = direction;
  }

  public final void setFocused(final boolean enabled)
  {
    super.setFocused(enabled);

    // A focused label takes repaint flags 2 over an opaque background, otherwise 3.
    if (focused)
    {
      if ((background != null) && (background.getAlign() == 2))
      {
        setRepaintFlags(2);
      }
      else
      {
        setRepaintFlags(3);
      }
    }
  }

  /**
   * Needs setSize to have run first; lines stays null until then.
   */
  public void paint(final Graphics buffer)
  {
    super.paint(buffer);

    if (frame.clipTo(buffer, null, true))
    {
      final BaseFont textFont = font;
      // The first baseline sits one ascent below the top padding, and each later line moves down
      // by the font's line height.
      int ty = padding.top + textFont.getAscent();

      for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
      {
        textFont.drawString(buffer, lines[lineIndex], textX, ty, alignment, 0);
        ty += textFont.getLineHeight();
      }
    }

    // The repaint flags go back to 0 after every paint.
    setRepaintFlags(0);
  }

  public void setSize(final int textWidth, final int textHeight)
  {
    // The wrap width is textWidth less the left and right padding, passed as the third of five
    // entries.
    lines = TextWrapper.wrapText(font, text, new int[]
                                         {
                                           0, 0, textWidth - padding.left - padding.right, 0, 0
                                         }, 0);

    bounds.width = textWidth;
    // Height fits the lines plus ascent minus descent plus vertical padding: 3 lines at line
    // height 12, with ascent 10, descent 2 and padding 4 and 4, give 36+10-2+8 = 52.
    bounds.height = lines.length * font.getLineHeight() + font.getAscent() - font.getDescent() + padding.top + padding.bottom;

    frame = padding.inset(0, 0, bounds.width, bounds.height);

    // The first of LEFT, HCENTER and RIGHT found sets textX to the frame's left edge, centre or
    // last pixel, and alignment is cut down to TOP plus that flag, so a later call makes the same
    // choice; if none is set, textX and alignment stay as they were.
    if ((alignment & Graphics.LEFT) != 0)
    {
      textX = frame.x;
      alignment = Graphics.TOP | Graphics.LEFT;
    }
    else if ((alignment & Graphics.HCENTER) != 0)
    {
      textX = frame.x + frame.width / 2;
      alignment = Graphics.TOP | Graphics.HCENTER;
    }
    else if ((alignment & Graphics.RIGHT) != 0)
    {
      textX = frame.x + frame.width - 1;
      alignment = Graphics.TOP | Graphics.RIGHT;
    }
  }
}
