/*
 * Side strip for a ScrollableList, always 15 pixels wide, that paints two white slanted lines
 * centred across it, one on the top row and one on the last row of the given clip height.
 */
import javax.microedition.lcdui.Graphics;

public final class SidePanel extends Widget {
    protected SidePanel(ScrollableList parent) {
        super(parent);
    }

    public final void paint(Graphics g, int clipHeight) {
        ImageTools.drawSlantedLine(g, this.bounds.width / 2, 0, this.bounds.width / 3, 16, 16777215);
        ImageTools.drawSlantedLine(g, this.bounds.width / 2, clipHeight - 1, this.bounds.width / 3, 32, 16777215);
    }

    public final Rect layout(int w, int h, int refW, int refH) {
        super.layout(w, h, refW, refH);
        this.bounds.width = 15;
        new Rect(0, 0, 15, 10);
        new Rect(0, this.bounds.height - 10, 15, 10);
        return this.bounds;
    }
}
