import javax.microedition.lcdui.Graphics;

/**
 * Shared interface for list items and widgets: id and value, layout flags, repaint flags, focus,
 * painting, key handling, layout and bounds.
 */
public interface Message {
    int getId();

    int getValue();

    int getFlags();

    int getRepaintFlags();

    void setRepaintFlags(int flags);

    boolean isPending();

    void setFocused(boolean focused);

    void paint(Graphics graphics);

    void update(long time, long delta);

    int handleKeyPress(int keyMask, int keyCode);

    void setSize(int width, int height);

    void setPosition(int x, int y);

    Rect getBounds();

    void setFlags(int flags);

    boolean selectItem(Message message);
}
