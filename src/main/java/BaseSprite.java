import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A positioned rectangle that paints itself, and the game's one source of random numbers.
 */
public abstract class BaseSprite {

  private static Random random = new Random();

  protected int x;
  protected int y;
  protected int width;
  protected int height;

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public abstract void paint(Graphics g);

  /**
   * Returns a number in [0, n).
   */
  public static int nextRandom(int n) {
    // Masking the sign bit keeps the remainder in range; n must be positive, since n of 0 throws
    // ArithmeticException.
    return (random.nextInt() & 0x7FFFFFFF) % n;
  }
}
