/*
 * Abstract base for items in a ScrollableList that paint with a clip height; it keeps the parent
 * list and a bounds rectangle, and its default layout takes the given width and height and ignores
 * the reference size.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public Rect bounds = new Rect();
    private ScrollableList parent;

    public Widget(ScrollableList parent) {
        new Rect();
        new Rect();
        new Rect();
        new Rect();
        new Rect();
        this.parent = parent;
    }

    public abstract void paint(Graphics g, int clipHeight);

    public Rect layout(int w, int h, int refW, int refH) {
        bounds.height = h;
        bounds.width = w;
        return bounds;
    }
}
