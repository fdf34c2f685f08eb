/*
 * Image item that shows one sub-rectangle of an image inside padded bounds. The constructor clips
 * the requested rectangle to the image, setSize then sizes the item and places the picture
 * according to the align bits, and paint draws it through the padded frame. setSize must run
 * before paint, since drawRect is created only there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImagePopup extends BaseItem {
    private int align = 0;
    private Rect imageRect = null;
    private Rect altRect = null;
    private Rect drawRect = null;
    private Rect extraRect = null;
    private Image image = null;

    public ImagePopup(int width, int height, Image img, Rect r, int align) {
        super(-1, -1);
        this.image = img;
        this.align = align;
        // The request is clipped to the image using its own position, so (10, 10, 50, 50) on a 40
        // by 40 image keeps (10, 10, 30, 30); with no overlap the whole image is used.
        this.imageRect = r.intersection(new Rect(0, 0, img.getWidth(), img.getHeight()), true);
        if (this.imageRect == null) {
            this.imageRect = new Rect(0, 0, img.getWidth(), img.getHeight());
        }
    }

    public final void setFocused(boolean active) {
        super.setFocused(active);
        if (this.focused) {
            this.setRepaintFlags(2);
        }
    }

    public final void paint(Graphics g) {
        super.paint(g);
        // Nothing is drawn when the frame does not overlap the current clip.
        if (this.frame.clipTo(g, null, true)) {
            ImageTools.drawAligned(g, this.image, this.imageRect.x, this.imageRect.y, this.imageRect.width, this.imageRect.height, this.drawRect.x, this.drawRect.y, 20);
        }
    }

    public final void setSize(int parentWidth, int parentHeight) {
        this.drawRect = new Rect(this.imageRect);
        int w = this.padding.left + this.padding.right + this.drawRect.width;
        int h = this.padding.top + this.padding.bottom + this.drawRect.height;
        // Size is the image plus padding, capped at the parent size; a parent size of 0 means no
        // cap.
        if (w >= parentWidth && parentWidth != 0) {
            this.bounds.width = parentWidth;
        } else {
            this.bounds.width = w;
        }
        if (h >= parentHeight && parentHeight != 0) {
            this.bounds.height = parentHeight;
        } else {
            this.bounds.height = h;
        }
        this.frame = this.padding.inset(0, 0, this.bounds.width, this.bounds.height);
        // Horizontal placement: align 0 or bit 4 gives the left padding, bit 1 centres, bit 8
        // aligns to the right padding, and any other value keeps the source x; centring ignores
        // padding, so a 40-pixel image in 100 pixels starts at 30.
        if (this.align != 0 && (this.align & 4) == 0) {
            if ((this.align & 1) != 0) {
                this.drawRect.x = (this.bounds.width - this.drawRect.width) / 2;
            } else if ((this.align & 8) != 0) {
                this.drawRect.x = this.bounds.width - this.padding.right - this.drawRect.width;
            }
        } else {
            this.drawRect.x = this.padding.left;
        }
        // Vertical placement follows the same pattern, with bits 16, 2 and 32 for top, centre and
        // bottom.
        if (this.align != 0 && (this.align & 16) == 0) {
            if ((this.align & 2) != 0) {
                this.drawRect.y = (this.bounds.height - this.drawRect.height) / 2;
            } else if ((this.align & 32) != 0) {
                this.drawRect.y = this.bounds.height - this.padding.bottom - this.drawRect.height;
            }
        } else {
            this.drawRect.y = this.padding.top;
        }
    }
}
