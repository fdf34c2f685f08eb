import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Item holding other items. Each child keeps its layout kind in its flags: 0 top, 1 centred,
 * 2 bottom, 100 list row. Child positions are relative to the inner frame. One child can be
 * selected; it gets the keys first and holds the focus.
 */
public class ItemContainer extends BaseItem {
    public Vector items = new Vector();
    /**
     * -1 means nothing is selected.
     */
    public int selectedIndex = -1;

    public ItemContainer(int id, int value) {
        super(id, value);
    }

    public void add(Message item, int layout) {
        // The layout overwrites whatever flags the item had.
        item.setFlags(layout);
        items.addElement(item);
    }

    public final Message getItem(int index) {
        return (Message) items.elementAt(index);
    }

    /**
     * Returns the nearest focusable item before the selection, skipping offset more places, or
     * -1 if there is none.
     */
    public final int findPrevSelectable(int offset) {
        // With nothing selected the search starts from the end; example: selectedIndex 5 and
        // offset 1 start at index 3.
        int start = selectedIndex == -1 ? items.size() : selectedIndex;
        for (int i = start - 1 - offset; i >= 0; i--) {
            // Only items whose isPending() is true are candidates.
            if (getItem(i).isPending()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the nearest focusable item after the selection, skipping offset more places, or -1
     * if there is none.
     */
    public final int findNextSelectable(int offset) {
        // With nothing selected the search starts at index offset.
        for (int i = selectedIndex + 1 + offset; i < items.size(); i++) {
            if (getItem(i).isPending()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the selection and the focus to the item at index (-1 selects nothing).
     */
    public void selectIndex(int index) {
        // Reselecting the same index keeps its focus; an index out of range throws from elementAt.
        if (selectedIndex != -1 && selectedIndex != index) {
            getItem(selectedIndex).setFocused(false);
            addRepaintFlags(getItem(selectedIndex).getRepaintFlags());
        }
        selectedIndex = index;
        if (selectedIndex != -1) {
            getItem(selectedIndex).setFocused(true);
            addRepaintFlags(getItem(selectedIndex).getRepaintFlags());
        }
    }

    /**
     * Selects the child that is, or holds, the given item; the other children lose the focus.
     */
    public boolean selectItem(Message item) {
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            // Every child is asked, so the last match wins; with no match, selectedIndex stays as
            // it was.
            if (getItem(i).selectItem(item)) {
                selectedIndex = i;
                found = true;
            }
            // Repaint flags are gathered from all children, matched or not.
            addRepaintFlags(getItem(i).getRepaintFlags());
        }
        return found;
    }

    /**
     * Takes in the repaint flags of a child: a child that must be repainted makes this container
     * dirty (1); a child that needs its parent painted behind it (3) makes this container repaint
     * fully (2), or pass 3 on when it has no opaque background of its own.
     */
    public final void addRepaintFlags(int flags) {
        if (flags == 3) {
            if (background == null || background.getAlign() != 2) {
                flags = 3;
            } else {
                flags = 2;
            }
        } else if (flags != 0) {
            flags = 1;
        }
        // Flags only rise here: a pending 2 stays when a child reports 1.
        if (flags > getRepaintFlags()) {
            setRepaintFlags(flags);
        }
    }

    public void setFocused(boolean focus) {
        super.setFocused(focus);
        if (selectedIndex != -1) {
            // The focus passes down to the selected child only.
            getItem(selectedIndex).setFocused(focus);
            addRepaintFlags(getItem(selectedIndex).getRepaintFlags());
        }
    }

    /**
     * Sets the bounds and the inner frame and lays the children out from the top down.
     */
    public void setSize(int width, int height) {
        bounds.width = width;
        bounds.height = height;
        frame = padding.inset(0, 0, width, height);
        int top = 0;
        for (int i = 0; i < items.size(); i++) {
            Message item = getItem(i);
            // Each child gets the height left below the ones above it and is centred across;
            // example: frame width 100 and child width 60 give x 20.
            item.setSize(frame.width, frame.height - top);
            Rect r = item.getBounds();
            item.setPosition((frame.width - r.width) / 2, top);
            top += r.height;
        }
        // 3 so the parent also repaints behind this container.
        setRepaintFlags(3);
    }

    /**
     * Paints the children, each translated to its place and clipped to its bounds: all of them
     * when this container repaints fully (flags 2 or 3), otherwise only the dirty ones. Painted
     * children are clean afterwards. The background is painted by the form.
     */
    public void paint(Graphics g) {
        boolean all = getRepaintFlags() >= 2;
        for (int i = 0; i < items.size(); i++) {
            Message item = getItem(i);
            if (!all && item.getRepaintFlags() == 0) {
                continue;
            }
            // Raised to 2 so a child container repaints all of its own children as well.
            if (all && item.getRepaintFlags() < 2) {
                item.setRepaintFlags(2);
            }
            Rect r = item.getBounds();
            int dx = frame.x + r.x;
            int dy = frame.y + r.y;
            g.translate(dx, dy);
            // The clip is saved after translating and restored before translating back, so both
            // use the same coordinates.
            Rect clip = Rect.fromClip(g);
            if (new Rect(0, 0, r.width, r.height).clipTo(g, null, true)) {
                item.paint(g);
            }
            clip.applyClip(g);
            g.translate(-dx, -dy);
            // Reset even when clipTo skipped the paint.
            item.setRepaintFlags(0);
        }
    }

    public void update(long frameDelta, long timeDelta) {
        for (int i = 0; i < items.size(); i++) {
            Message item = getItem(i);
            item.update(frameDelta, timeDelta);
            addRepaintFlags(item.getRepaintFlags());
        }
    }

    /**
     * Offers the key to the selected child; true when it used it.
     */
    protected boolean selectedTakesKey(int keyMask, int keyCode) {
        if (selectedIndex != -1) {
            Message item = getItem(selectedIndex);
            // 0 means the child used the key.
            if (item.handleKeyPress(keyMask, keyCode) == 0) {
                addRepaintFlags(item.getRepaintFlags());
                return true;
            }
        }
        return false;
    }

    /**
     * The selected child gets the key first; UP (bit 2) and DOWN (bit 0x40) then move the
     * selection. Returns 0 when the key was used, 1 otherwise.
     */
    public int handleKeyPress(int keyMask, int keyCode) {
        if (selectedTakesKey(keyMask, keyCode)) {
            return 0;
        }
        int index = -1;
        // UP wins when both bits are set.
        if ((keyMask & 2) != 0) {
            index = findPrevSelectable(0);
        } else if ((keyMask & 0x40) != 0) {
            index = findNextSelectable(0);
        }
        if (index == -1) {
            // 1 tells the caller the key is still free, as at the first or last focusable item.
            return 1;
        }
        selectIndex(index);
        if (listener != null) {
            // The listener hears only selection changes made by keys, not direct selectIndex
            // calls.
            listener.onEventPair(getItem(selectedIndex), this);
        }
        return 0;
    }
}
