import javax.microedition.lcdui.Graphics;

/**
 * Shared interface for list items and widgets: id and value, flags, a count, a pending state,
 * painting, hit testing and a target rectangle.
 */
public interface Message {
    int getId();

    int getValue();

    int getFlags();

    void setId(int id);

    void setValue(int value);

    int getCount();

    boolean isPending();

    void setPending(boolean pending);

    void paint(Graphics graphics);

    void update(long time, long delta);

    int lookup(int x, int y);

    void setCountAt(int index, int count);

    void setPair(int first, int second);

    Rect getTarget();

    void setFlags(int flags);

    boolean sameAs(Message message);
}
