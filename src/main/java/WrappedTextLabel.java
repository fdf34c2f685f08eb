import javax.microedition.lcdui.Graphics;

public class WrappedTextLabel extends BaseItem
{
  private String text = null;
  private String[] lines = null;
  private int textX = 0;

  public Game font = null;
  public Game secondaryFont = null;

  private int alignment = 0;
  public boolean autoScroll = false;

  public WrappedTextLabel(final int width, final int height, final String message, final Game messageFont, final int direction)
  {
    super(width, height);

    text = message;

    if (text == null)
    {
      throw new NullPointerException("Text == null");
    }

    font = messageFont;
    alignment = direction;
  }

  public final void onFocusChanged(final boolean enabled)
  {
    super.onFocusChanged(enabled);

    // A focused label takes state 2 over a layout-type-2 fill, otherwise state 3.
    if (focused)
    {
      if ((fill != null) && (fill.getLayoutType() == 2))
      {
        setState(2);
      }
      else
      {
        setState(3);
      }
    }
  }

  /**
   * Needs layoutText to have run first; lines stays null until then.
   */
  public void paintText(final Graphics buffer)
  {
    super.paintText(buffer);

    if (textArea.clipTo(buffer, null, true))
    {
      final Game textFont = font;
      int ty = padding.top + textFont.getAscent();

      for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
      {
        textFont.drawText(buffer, lines[lineIndex], textX, ty, alignment, 0);
        ty += textFont.getLineHeight();
      }
    }

    // The state goes back to 0 after every paint.
    setState(0);
  }

  public void layoutText(final int textWidth, final int textHeight)
  {
    lines = TextWrapper.wrap(font, text, new int[]
                                         {
                                           0, 0, textWidth - padding.left - padding.right, 0, 0
                                         }, 0);

    bounds.width = textWidth;
    // Height is every wrapped line plus ascent minus descent and padding; for example 3 lines of
    // height 12, ascent 10 and descent -2 with no padding give 48.
    bounds.height = lines.length * font.getLineHeight() + font.getAscent() - font.getDescent() + padding.top + padding.bottom;

    textArea = padding.inset(0, 0, bounds.width, bounds.height);

    // The alignment is reduced to TOP with one horizontal flag; LEFT wins when several are set,
    // and with none of them textX stays as it was.
    if ((alignment & Graphics.LEFT) != 0)
    {
      textX = textArea.x;
      alignment = Graphics.TOP | Graphics.LEFT;
    }
    else if ((alignment & Graphics.HCENTER) != 0)
    {
      textX = textArea.x + textArea.width / 2;
      alignment = Graphics.TOP | Graphics.HCENTER;
    }
    else if ((alignment & Graphics.RIGHT) != 0)
    {
      // Right alignment anchors on the last pixel inside the text area, hence the -1.
      textX = textArea.x + textArea.width - 1;
      alignment = Graphics.TOP | Graphics.RIGHT;
    }
  }
}
