import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of rows inside the inner frame, scrolled so that the selected row is visible.
 * With selectItems false, UP and DOWN scroll the text a step at a time and select a focusable row
 * only once it is in view. The detail widget (the side arrows) is painted in the right padding
 * when the rows are taller than the frame.
 */
public class ScrollableList extends ItemContainer {
    private boolean selectItems;
    private Widget detail = null;
    private int scrollY = 0;
    private int contentHeight = 0;

    public ScrollableList(int id, int value, boolean focusable, boolean selectItems) {
        super(id, value);
        this.focusable = focusable;
        this.selectItems = selectItems;
    }

    public final void setDetail(Widget detail) {
        this.detail = detail;
    }

    /**
     * Stacks the rows from the top of the frame, each centred across its width, and selects the
     * first focusable row when nothing is selected yet.
     */
    public void setSize(int width, int height) {
        bounds.width = width;
        bounds.height = height;
        frame = padding.inset(0, 0, width, height);
        contentHeight = 0;
        for (int i = 0; i < items.size(); i++) {
            Message item = getItem(i);
            // Every row is sized against the full frame before its own bounds are read.
            item.setSize(frame.width, frame.height);
            Rect r = item.getBounds();
            // Rows are centred across the frame and stacked without gaps: a 60 wide row in a 100
            // wide frame sits at x 20.
            item.setPosition((frame.width - r.width) / 2, contentHeight);
            contentHeight += r.height;
        }
        if (detail != null) {
            // The detail widget is laid out to the width of the right padding, which is where
            // paint draws it.
            detail.layout(padding.right, frame.height, width, height);
        }
        // A selection that already exists is kept across resizes; only an empty one gets the first
        // focusable row.
        if (selectedIndex == -1) {
            int index = findNextSelectable(0);
            if (index != -1) {
                selectIndex(index);
            }
        }
        // Re-clamps the old offset because the content or frame height may have changed, before
        // the selected row is brought into view.
        scrollTo(scrollY);
        showSelected();
        setRepaintFlags(3);
    }

    private void scrollTo(int y) {
        // When the rows are shorter than the frame, max is negative; the lower bound runs last, so
        // scrollY ends at 0.
        int max = contentHeight - frame.height;
        if (y > max) {
            y = max;
        }
        if (y < 0) {
            y = 0;
        }
        scrollY = y;
    }

    private boolean isVisible(int index) {
        Rect r = getItem(index).getBounds();
        // A row counts as visible only when it lies wholly inside the frame.
        return r.y >= scrollY && r.y + r.height <= scrollY + frame.height;
    }

    private void showSelected() {
        if (selectedIndex == -1) {
            return;
        }
        Rect r = getItem(selectedIndex).getBounds();
        // The top check runs last, so a row taller than the frame is shown from its top.
        if (r.y + r.height > scrollY + frame.height) {
            scrollTo(r.y + r.height - frame.height);
        }
        if (r.y < scrollY) {
            scrollTo(r.y);
        }
    }

    /**
     * The selected row gets the key first; UP (bit 2) and DOWN (bit 0x40) then move the selection
     * or scroll. Returns 0 when the key was used, 1 otherwise.
     */
    public int handleKeyPress(int keyMask, int keyCode) {
        // A key the selected row uses itself never moves the selection or scrolls.
        if (selectedTakesKey(keyMask, keyCode)) {
            return 0;
        }
        boolean up = (keyMask & 2) != 0;
        if (!up && (keyMask & 0x40) == 0) {
            return 1;
        }
        int index = up ? findPrevSelectable(0) : findNextSelectable(0);
        // Without item selection, a target row that is missing or out of view makes the list
        // scroll instead.
        if (!selectItems && (index == -1 || !isVisible(index))) {
            int old = scrollY;
            // Steps a third of the frame height, at least 1: a 90 pixel frame scrolls 30 at a
            // time.
            int step = frame.height / 3 > 0 ? frame.height / 3 : 1;
            scrollTo(up ? scrollY - step : scrollY + step);
            // Only an actual move uses up the key; at either end it falls through to selecting the
            // row, if there is one.
            if (scrollY != old) {
                setRepaintFlags(3);
                return 0;
            }
        }
        if (index == -1) {
            return 1;
        }
        selectIndex(index);
        showSelected();
        setRepaintFlags(3);
        if (listener != null) {
            listener.onEventPair(getItem(selectedIndex), this);
        }
        return 0;
    }

    /**
     * Paints the rows moved by the scroll offset and clipped to the frame, then the detail widget
     * beside the frame when the rows do not fit.
     */
    public void paint(Graphics g) {
        // Repaint flags of 2 or more mean a full repaint; only then is the detail widget drawn.
        boolean all = getRepaintFlags() >= 2;
        Rect clip = Rect.fromClip(g);
        if (frame.clipTo(g, null, true)) {
            g.translate(0, -scrollY);
            super.paint(g);
            // Undoes the scroll translation so later drawing uses frame coordinates again.
            g.translate(0, scrollY);
        }
        // The caller's clip comes back before the detail widget, which lies outside the frame.
        clip.applyClip(g);
        if (all && detail != null && contentHeight > frame.height) {
            g.translate(frame.x + frame.width, frame.y);
            detail.paint(g, frame.height);
            g.translate(-(frame.x + frame.width), -frame.y);
        }
    }
}
