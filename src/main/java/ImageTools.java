import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Sammlung von Utility-Methoden
 */
public final class ImageTools
{

  /*
   * Zeichnet eine Quadrat eines spezielle Bildes auf einen Grundlage Graphics
   * und beachtet dabei die Anchor.
   * 
   * @param g sic!
   * 
   * @param image sic!
   * 
   * @param xSrc Versatz über Anfang X
   * 
   * @param ySrc Versatz über Anfang Y
   * 
   * @param width Breite
   * 
   * @param height Höhe
   * 
   * @param xDest x-Position
   * 
   * @param yDest y-Position
   * 
   * @param anchor HCENTER VCENTER LEFT RIGHT TOP BOTTOM
   */
  public static final void drawAligned(Graphics g, Image image, int xSrc, int ySrc, int width, int height, int xDest, int yDest, int anchor)
  {
    // A zero anchor or TOP|LEFT draws at the given point unchanged; any other value moves the
    // destination so that point becomes the named edge or centre of the region.
    if(anchor != 0 && anchor != (Graphics.TOP | Graphics.LEFT))
    {
      // RIGHT wins over HCENTER if both bits are set. Example: width 20, RIGHT shifts xDest left
      // by 20, HCENTER by 10.
      if((anchor & Graphics.RIGHT) != 0)
        xDest -= width;
      else if((anchor & Graphics.HCENTER) != 0)
        xDest -= width / 2;

      if((anchor & Graphics.BOTTOM) != 0)
        yDest -= height;
      else if((anchor & Graphics.VCENTER) != 0)
        yDest -= height / 2;
    }
    // Transform 0 and anchor 0 are passed because the offset was already applied above.
    g.drawRegion(image, xSrc, ySrc, width, height, 0, xDest, yDest, 0);
  }

  /**
   * Four-byte PNG chunk type tags compared byte by byte in indexOfSection.
   */
  private static byte[] tRNS =
  {
   (byte)'t', (byte)'R', (byte)'N', (byte)'S'
  };
  private static byte[] PLTE =
  {
   (byte)'P', (byte)'L', (byte)'T', (byte)'E'
  };

  /*
   * Sucht einen PNG-Chunk mit dem angegebenen Typ.
   * 
   * @return Position des Längenfeldes des Chunks oder -1
   */
  private static int indexOfSection(byte[] data, byte[] tag)
  {
    // Starts after the 8-byte PNG signature, at the length field of the first chunk.
    int index = 8;

    // Needs room for at least the length and type fields of another chunk before reading them.
    while(index + 8 < data.length)
    {
      // Chunk length is big-endian; after this read index points at the type field.
      int length = ((data[index++] & 0xff) << 24) | ((data[index++] & 0xff) << 16) | ((data[index++] & 0xff) << 8) | (data[index++] & 0xff);

      boolean tagFound = true;
      for(int i = 0, j = index; tagFound && i < tag.length; j++, i++)
        tagFound = (data[j] == tag[i]);
      if(tagFound)
        return index - 4;

      // Skips the type, data and CRC: 4 type + length + 4 CRC bytes.
      index += length + 8;
    }

    // Also returned when the array is too short to hold any chunk.
    return -1;
  }

  public static final int[] readPalette(byte[] image)
  {
    int index = indexOfSection(image, PLTE);
    if(index < 0)
      return null;

    // Palette length in bytes; each entry takes three bytes (R, G, B).
    int gelaenge = ((image[index++] & 0xff) << 24) | ((image[index++] & 0xff) << 16) | ((image[index++] & 0xff) << 8) | (image[index++] & 0xff);

    // Entries are packed as 0xRRGGBB without alpha; a length of 768 gives 256 entries.
    int[] palette = new int[gelaenge / 3];
    // Skips the four type bytes so index points at the first red byte.
    index += 4;

    for(int i = 0; i < palette.length; i++)
      palette[i] = ((image[index++] & 0xff) << 16) | ((image[index++] & 0xff) << 8) | (image[index++] & 0xff);

    return palette;
  }

  /**
   * Overwrites the PLTE entries in place and recomputes the chunk CRC; returns false if there is
   * no PLTE or the entry count differs.
   */
  public static final boolean writePalette(int[] palette, byte[] image)
  {
    int section = indexOfSection(image, PLTE);
    if(section < 0)
      return false;

    int index = section;
    int gelaenge = ((image[index++] & 0xff) << 24) | ((image[index++] & 0xff) << 16) | ((image[index++] & 0xff) << 8) | (image[index++] & 0xff);

    // The chunk cannot grow or shrink here, so the palette must match the existing entry count
    // exactly.
    if(gelaenge / 3 != palette.length)
      return false;

    index += 4;

    for(int n = 0, color; n < palette.length; n++)
    {
      color = palette[n];
      image[index++] = (byte)(color >>> 16);
      image[index++] = (byte)(color >>> 8);
      image[index++] = (byte)color;
    }

    // The CRC covers type and data (gelaenge + 4 bytes), starting at the type field after the
    // length.
    int crc = Checksum.crc(image, section + 4, gelaenge + 4);

    // The CRC sits right after the data: 4 length + 4 type + data bytes from the chunk start.
    index = section + 8 + gelaenge;
    image[index++] = (byte)(crc >>> 24);
    image[index++] = (byte)(crc >> 16);
    image[index++] = (byte)(crc >> 8);
    image[index] = (byte)crc;

    return true;
  }

  /**
   * Makes the palette entries that marksData marks with 0 unique, then replaces the tRNS data with
   * marksData; returns a new array or null if there is no tRNS chunk.
   */
  public static final byte[] replaceData(byte[] image, byte[] marksData)
  {
    int[] palette = readPalette(image);
    int color;
    boolean changed = false;

    // marksData is indexed like the palette, so it must not be longer than the palette.
    for(int n = 0; n < marksData.length; n++)
      if(marksData[n] == 0)
      {
        color = palette[n];

        for(int i = 0; i < palette.length; i++)
          if(i != n && color == palette[i])
          {
            changed = true;

            // Decrements the colour until it differs from every other entry; below 0 it wraps to
            // white 0x00ffffff.
            if(--color < 0)
              color = 0x00ffffff;

            palette[n] = color;

            // Restarts the scan because the new colour may collide with an entry already checked.
            i = -1;
          }
      }

    // Runs before the tRNS search so the copied bytes already hold the updated palette.
    if(changed)
      writePalette(palette, image);
    int index = indexOfSection(image, tRNS);
    if(index < 0)
      return null;

    int olength = ((image[index++] & 0xff) << 24) | ((image[index++] & 0xff) << 16) | ((image[index++] & 0xff) << 8) | (image[index++] & 0xff);

    // The new image differs only by the change in tRNS data length.
    byte[] result = new byte[image.length + marksData.length - olength];

    // Copies everything up to and including the tRNS type field; index points at the type here.
    System.arraycopy(image, 0, result, 0, index + 4);

    result[index - 4] = (byte)(marksData.length >>> 24);
    result[index - 3] = (byte)(marksData.length >>> 16);
    result[index - 2] = (byte)(marksData.length >>> 8);
    result[index - 1] = (byte)marksData.length;

    for(int i = 0; i < marksData.length; i++)
      result[index + 4 + i] = marksData[i];

    // The CRC spans the type field plus the new data.
    int crc = Checksum.crc(result, index, marksData.length + 4);

    result[index + 4 + marksData.length] = (byte)(crc >>> 24);
    result[index + 4 + marksData.length + 1] = (byte)(crc >>> 16);
    result[index + 4 + marksData.length + 2] = (byte)(crc >>> 8);
    result[index + 4 + marksData.length + 3] = (byte)crc;

    int noff = index + marksData.length + 8;

    // Copies the chunks after the old tRNS, skipping old type, data and CRC.
    System.arraycopy(image, index + olength + 8, result, noff, image.length - (index + olength + 8));

    return result;

  }

  /**
   * Returns a copy of the tRNS chunk data, or null when there is no such chunk.
   */
  public static final byte[] extractData(byte[] image)
  {
    int index = indexOfSection(image, tRNS);
    if(index < 0)
      return null;

    int length = ((image[index++] & 0xff) << 24) | ((image[index++] & 0xff) << 16) | ((image[index++] & 0xff) << 8) | (image[index++] & 0xff);

    byte[] data = new byte[length];

    System.arraycopy(image, index + 4, data, 0, length);
    return data;
  }

  /*
   * Errechnet eine Mischfarbe aus zwei Farben.
   * Alpha-Wert ignoriert.
   * 
   * @param color1 Erste Farbe
   * 
   * @param color2 Zweite Farbe
   * 
   * @param alpha Anteil der ersten Farbe in Prozent (0 bis 100)
   * 
   * @return Dazwischenliegende Farbe
   */
  public static final int blendColor(int color1, int color2, int alpha)
  {
    // Clamps alpha to 0..100 so the weights always add up to 100.
    if(alpha < 0)
      alpha = 0;
    if(alpha > 100)
      alpha = 100;

    int diff = 100 - alpha;

    // Per channel: (c1*alpha + c2*(100-alpha))/100; red 200 and 100 at alpha 25 gives 125.
    int red   = ((((color1 >> 16) & 0xff) * alpha + ((color2 >> 16) & 0xff) * diff) / 100) << 16;
    int green = ((((color1 >> 8)  & 0xff) * alpha + ((color2 >> 8)  & 0xff) * diff) / 100) << 8;
    int blue  = (((color1         & 0xff) * alpha + ( color2        & 0xff) * diff) / 100);
    // Channels never overflow 255, so adding the parts equals OR-ing them; the result alpha is 0.
    return ( red + green + blue );
  }

  /*
   * Dunkelt eine Farbe auf 70 % ab.
   * Alpha-Wert ignoriert, der zweite Parameter wird nicht verwendet.
   * 
   * @param color Farbe
   * 
   * @return Abgedunkelte Farbe
   */
  public static final int dimColor(int color, int alpha)
  {
    // Each channel becomes 70% and rounds down: 255 gives 178.
    int red   = ((((color >> 16) & 0xff) * 70) / 100) << 16;
    int green = ((((color >> 8) & 0xff) * 70) / 100) << 8;
    int blue  = (((color & 0xff) * 70) / 100);
    return ( red + green + blue );
  }

  /*
   * Zeichnet eine schräge Linie aus wachsenden Rechtecken.
   * 
   * @param graphics Grafikkontext
   * 
   * @param x Start x-Position
   * 
   * @param y Start y-Position
   * 
   * @param length Anzahl der Schritte
   * 
   * @param angle Richtung (Graphics.TOP, Graphics.RIGHT, Graphics.BOTTOM, sonst Standard)
   * 
   * @param pixelColor Farbe
   */
  public static void drawSlantedLine(Graphics graphics, int x, int y, int length, int angle, int pixelColor)
  {
    graphics.setColor(pixelColor);
    graphics.fillRect(x, y, 1, 1);//first point

    int xIncrement = 1;
    // The default direction goes right and up while the rectangle grows in height.
    int yIncrement = -1;
    int xRect = 0;
    int yRect = 2;

    if(angle == Graphics.TOP)
    {
      xIncrement = -1;
      yIncrement = 1;
      xRect = 2;
      yRect = 0;
    }
    else if(angle == Graphics.RIGHT)
    {
      xIncrement = -1;
      yIncrement = -1;
      xRect = 0;
      yRect = 2;
    }
    else if(angle == Graphics.BOTTOM)
    {
      xIncrement = -1;
      yIncrement = -1;
      xRect = 2;
      yRect = 0;
    }

    int width = 1;
    int height = 1;
    // Each step draws a rectangle 2 px larger in width or height than the last, shifted one pixel
    // diagonally.
    for(int i = 0; i < length; i++)
    {
      graphics.fillRect(x, y, width, height);

      width += xRect;
      height += yRect;
      x += xIncrement;
      y += yIncrement;
    }
  }

  /**
   * Pixels are row-major ARGB values from getRGB with scanlength equal to the width.
   */
  public static int[][] loadImagePixels(InputStream inputStream) throws IOException { // returns {{width, height}, {1x1, 2x1, 3x1, 1x2, 2x2, 3x2, ...}}
    final Image image = Image.createImage(inputStream);
    final int[] pixels = new int[image.getWidth() * image.getHeight()];
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    return new int[][]{{image.getWidth(), image.getHeight()}, pixels};
  }

  public static void drawPixelsClipped(Graphics graphics, int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
    final int deltaX = graphics.getTranslateX();
    final int deltaY = graphics.getTranslateY();
    // x and y are made absolute by adding the translation
    x += deltaX;
    y += deltaY;
    // Returns when the region lies fully left of or above the screen.
    if (x <= -width || y <= -height)
      return;

    if (x < 0) {
      // Cuts off the invisible left columns and moves the start into the data accordingly.
      width += x;
      offset -= x;
      x = 0;
    }
    if (y < 0) {
      height += y;
      // Skips whole rows: each hidden row advances by scanlength.
      offset -= y * scanlength;
      y = 0;
    }

    // Translation is undone during drawRGB because x and y are already absolute, then restored.
    graphics.translate(-deltaX, -deltaY);
    graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    graphics.translate(deltaX, deltaY);
  }

}
