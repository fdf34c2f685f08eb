/*
 * Base of a chain of skins: getAlign and paint pass up through parent, and at the root getAlign
 * returns 3 while paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Skin {
    public Skin parent;

    public Skin(Skin parent) {
        this.parent = null;
        this.parent = parent;
    }

    public int getAlign() {
        if (this.parent != null) {
            return this.parent.getAlign();
        }
        return 3;
    }

    public void paint(Graphics graphics, int x, int y, int width, int height, int state, boolean highlight) {
        if (this.parent != null) {
            this.parent.paint(graphics, x, y, width, height, state, highlight);
        }
    }
}
