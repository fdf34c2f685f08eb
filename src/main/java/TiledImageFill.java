/*
 * Fills an area by repeating one image tile, with the tiling anchored to the canvas origin rather
 * than to the area, so neighbouring fills line up. Tiles are cut at the first row and column by
 * the phase offset and at the last row and column by the area size; xLimit and yLimit act as width
 * and height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledImageFill extends Skin
{
  private Image image = null;
  private Rect tile = null;

  public TiledImageFill(final Skin inner, final Image theImage, final Rect tile)
  {
    super(null);
    image = theImage;
    this.tile = null;

    if (this.tile == null)
    {
      // The tile rectangle always starts as the whole image and is then clipped to the image
      // bounds.
      this.tile = new Rect(0, 0, theImage.getWidth(), image.getHeight());
    }

    this.tile = this.tile.intersection(0, 0, image.getWidth(), image.getHeight(), true);
  }

  public final int getAlign()
  {
    return 2;
  }

  public final void paint(final Graphics buffer, final int xSegment, final int ySegment, final int xLimit, final int yLimit, final int flags, final boolean enabled)
  {
    int offsetX = 0;
    int offsetY = 0;
    int startY;
    int flowX;
    int startX;
    int startWidth;
    int tileY;
    int tileHeight;
    int startHeight;
    int tileWidth;
    int columns = xLimit % tile.width != 0 ? xLimit / tile.width + 1 : xLimit / tile.width;
    int rows = yLimit % tile.height != 0 ? yLimit / tile.height + 1 : yLimit / tile.height;
    // Phase of the canvas origin relative to the area, folded into a range above minus the tile
    // width and up to 0: with tile width 16 and no translation, xSegment 5 gives -5, while
    // xSegment -3 gives 3, which becomes -13.
    offsetX = -xSegment - buffer.getTranslateX();
    offsetY = -ySegment - buffer.getTranslateY();

    if (offsetX != 0)
    {
      offsetX %= tile.width;

      if (offsetX > 0)
      {
        offsetX -= tile.width;
      }

      // A column is added when the shift leaves a gap at the end; with xLimit 40, tile width 16
      // and offset -5, three columns cover 43 pixels, so none is added.
      if (columns * tile.width + offsetX < xLimit)
      {
        columns++;
      }
    }

    if (offsetY != 0)
    {
      offsetY %= tile.height;

      if (offsetY > 0)
      {
        offsetY -= tile.height;
      }

      if (rows * tile.height + offsetY < yLimit)
      {
        rows++;
      }
    }

    startX = startWidth = flowX = tileY = tileHeight = startY = tileWidth = startHeight = 0;

    for (int segmentY = 0; segmentY < rows; segmentY++)
    {
      startY = tile.y;
      startHeight = tile.height;
      // flowX holds the destination y of this row, and tileY below holds the destination x of each
      // column.
      flowX = ySegment + segmentY * tile.height + (offsetY != 0 ? offsetY : 0);

      if ((segmentY == 0) && (offsetY != 0))
      {
        startY -= offsetY;
        startHeight += offsetY;
        flowX -= offsetY;
      }

      if (segmentY == rows - 1)
      {
        startHeight = yLimit - (flowX - ySegment);
      }

      for (int columnIndex = 0; columnIndex < columns; columnIndex++)
      {
        startX = tile.x;
        startWidth = tile.width;
        tileY = xSegment + columnIndex * tile.width + (offsetX != 0 ? offsetX : 0);

        // In the example above, the first column copies from tile.x+5 with width 11 to xSegment,
        // and the last column, at xSegment+27, is trimmed to 40-27=13 pixels.
        if ((columnIndex == 0) && (offsetX != 0))
        {
          startX -= offsetX;
          startWidth += offsetX;
          tileY -= offsetX;
        }

        if (columnIndex == columns - 1)
        {
          startWidth = xLimit - (tileY - xSegment);
        }

        ImageTools.drawAligned(buffer, image, startX, startY, startWidth, startHeight, tileY, flowX, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
