/*
 * When active, draws a white panel over the parent's background: the first and last rows are inset
 * three pixels and the two rows beside each are inset one, so the corners look rounded, then a
 * blue slanted mark near the right edge.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Background that, when active, draws a white panel with rounded corners and a
 * small marker at its right edge.
 */
public final class FrameBorderPanel extends Skin {

    public FrameBorderPanel(final Skin base) {
        super(null);
    }

    public final void paint(final Graphics graphics, final int x, final int y, final int width, int height, final int roundness, final boolean active) {
        super.paint(graphics, x, y, width, height, roundness, active);
        if (active) {
            // Two pixels come off, so the 3 edge rows at each end plus height - 6 filled rows give
            // the reduced height; 18 becomes 3 + 10 + 3 = 16 rows.
            height -= 2;
            graphics.setColor(0xffffff);
            int riseY = y;
            graphics.drawLine(x + 3, riseY, x + width - 4, riseY);
            riseY++;
            graphics.drawLine(x + 1, riseY, x + width - 2, riseY);
            riseY++;
            graphics.drawLine(x + 1, riseY, x + width - 2, riseY);
            riseY++;
            graphics.fillRect(x, riseY, width, height - 6);
            riseY = riseY + (height - 6);
            graphics.drawLine(x + 1, riseY, x + width - 2, riseY);
            riseY++;
            graphics.drawLine(x + 1, riseY, x + width - 2, riseY);
            riseY++;
            graphics.drawLine(x + 3, riseY, x + width - 4, riseY);
            riseY++;
            // Here riseY equals y plus the reduced height, so the mark sits about half way down
            // the panel.
            ImageTools.drawSlantedLine(graphics, x + width - 6, riseY - 1 - height / 2, height / 3, 8, 0x2f85cc);
        }
    }

}
