/*
 * Draws one rectangle of a shared image as a sprite frame. Frames come from a stream of six ints
 * each or from cutting the image into equal cells. reset then sets the play order to load order,
 * and buildPacked caches each rectangle and offset in one long. setFrame picks the frame whose
 * width and height paint uses.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends BaseSprite {

  private Image image;
  /**
   * Six ints per frame: source x, source y, width, height, then the x and y draw offsets.
   */
  private int[][] frames;
  private int[] sequence;
  private int[] packedPos;
  private int[] packedSize;
  private long[] packedRects;
  private int currentIndex;

  /**
   * Creates a sprite from raw frame data.
   */
  public FrameSprite(Image image, InputStream stream) throws IOException {

    this.image = image;

    DataInputStream in = new DataInputStream(stream);
    // The stream gives the frame count, then six big-endian ints per frame; a short stream ends in
    // EOFException from readInt.
    int[][] frameData = new int[in.readInt()][6];
    for (int i = 0; i < frameData.length; i++) {
      int[] frame = frameData[i];
      for (int j = 0; j < 6; j++) {
        frame[j] = in.readInt();
      }
    }
    frames = frameData;
    // Both steps read frames, and both must finish before paint or setFrame index sequence and
    // packedRects.
    reset(null);
    buildPacked();

  }

  /**
   * Creates a sprite from the given image, which is assumed to be cut into
   * cells whose size is given by the the first parameters.
   */
  public FrameSprite(Image image, int cellWidth, int cellHeight) {
    this.image = image;
    // A zero cell size fails here with ArithmeticException from the remainder.
    if (image.getHeight()%cellHeight != 0 ||
        image.getWidth()%cellWidth != 0) {
      throw new IllegalArgumentException(
          "Image size is not a multiple of the frame width/height.");
    } else {
      // Frames run row by row: a 64x32 image with 16x16 cells gives 8 frames, and frame 5 starts
      // at x 16, y 16.
      int number = (image.getWidth()/cellWidth) * (image.getHeight()/cellHeight);
      int[][] f = frames = new int[number][6];
      for (int i = 0; i < number; i++) {
        int[] frame;
          (frame = f[i])[0] = i%(image.getWidth()/cellWidth)*cellWidth;
          frame[1] = i/(image.getWidth()/cellWidth)*cellHeight;
          frame[2] = cellWidth;
          frame[3] = cellHeight;
        frame[4] = 0;
          frame[5] = 0;

      }

      reset(null);
      buildPacked();

    }
  }

  private void buildPacked() {
    packedPos = new int[frames.length];
    packedSize = new int[frames.length];
    packedRects = new long[frames.length];
    for (int i = 0; i < frames.length; i++) {
      int[] frame = frames[i];
      packedPos[i] = frame[0] << 16 | frame[1];
      packedSize[i] = frame[4] << 16 | frame[5] & 0xffff;
      // Source x and y must fit in 16 bits; each offset is cut to 16 bits, so -3 is stored as
      // 0xfffd.
      long packedRect = (long) frame[0] << 48 | (long) frame[1] << 32 |
              (frame[4] & 0xffffL) << 16 | frame[5] & 0xffffL;
      packedRects[i] = packedRect;
    }
  }

  public final void paint(Graphics g) {
    long packedRect = packedRects[sequence[currentIndex]];
    int packedPos = (int) (packedRect >>> 32);
    int sx = packedPos >>> 16;
    int sy = packedPos & 0xffff;
    int packedSize = (int) packedRect;
    // The arithmetic shift and the short cast restore the sign, so a stored 0xfffd comes back as
    // -3.
    int offX = packedSize >> 16;
    int offY = (short) packedSize;

    // With anchor 0, drawAligned makes no adjustment, so the frame's top-left corner lands at the
    // sprite position minus the offset.
    ImageTools.drawAligned(g, image, sx, sy, width, height, x - offX, y - offY, 0);
  }

  /**
   * Decodes and draws the same way as paint.
   */
  public final void paintAlternate(Graphics g) {
    long packedRect = packedRects[sequence[currentIndex]];
    int packedPos = (int) (packedRect >>> 32);
    int sx = packedPos >>> 16;
    int sy = packedPos & 0xffff;
    int packedSize = (int) packedRect;
    int offX = packedSize >> 16;
    int offY = (short) packedSize;

    ImageTools.drawAligned(g, image, sx, sy, width, height, x - offX, y - offY, 0);
  }

  private void updateSize() {
    width = frames[sequence[currentIndex]][2];
    height = frames[sequence[currentIndex]][3];
  }

  public final void setFrame(int sequenceIndex) {
    // Passing the current position returns before the bounds check.
    if (sequenceIndex == currentIndex) {
      return;
    }
    if (sequenceIndex >= 0 && sequenceIndex < sequence.length) {
      currentIndex = sequenceIndex;
      updateSize();
    } else {
      throw new IndexOutOfBoundsException("Index: " + sequenceIndex);
    }
  }

  private void reset(int[] frameSequence) {

    sequence = new int[frames.length];
    for (int i = 0; i < sequence.length; i++) {
      sequence[i] = i;
    }
    currentIndex = 0;
    updateSize();

  }

  /**
   * Reads the full int as loaded, not the 16-bit packed copy.
   */
  public final int getOffsetX() {
    return frames[currentIndex][4];
  }

  public final int getOffsetY() {
    return frames[currentIndex][5];
  }

}
