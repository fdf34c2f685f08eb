/*
 * Contract for a screen: sizing, updates and time ticks, drawing, key presses, and teardown.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
  void moveTo(int width, int height);

  void update();
  void deactivate();
  boolean isFinished();
  void tick(long dT, long gameTime);


  void draw(Graphics graphics);
  void pressAt(int keyMask, int keyCode);

  void release();
  void dispose();
}
