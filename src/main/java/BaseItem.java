import javax.microedition.lcdui.Graphics;

/**
 * Base for on-screen items. The id and value fields carry the id and value given to the
 * constructor, which getId and getValue return.
 */
public abstract class BaseItem implements Message {
    public GameListener listener;
    public Rect bounds;
    public Rect frame;
    public Skin background;
    private int repaintFlags;
    public int id;
    public int value;
    private int state;
    public boolean focusable;
    public boolean focused;

    public static final Padding defaultPadding = new Padding();

    public Padding padding;

    public BaseItem(int id, int value) {
        this.bounds = new Rect();
        this.frame = null;
        this.listener = null;
        this.background = null;
        this.repaintFlags = 0;
        this.focusable = false;
        this.focused = false;
        this.id = -1;
        this.value = -1;
        this.state = 0;
        this.padding = defaultPadding;
        // These overwrite the -1 defaults set just above.
        this.id = id;
        this.value = value;
    }

    public final int getId() {
        return this.id;
    }

    public final int getValue() {
        return this.value;
    }

    public final int getFlags() {
        return this.state;
    }

    public final void setFlags(int state) {
        this.state = state;
    }

    public final void setController(GameListener listener) {
        this.listener = listener;
    }

    /**
     * With no background the repaint flags fall back to 3, the same value Skin.getAlign returns
     * when there is no parent.
     */
    public final void setBackground(Skin skin) {
        this.background = skin;

        if (this.background != null) {
            setRepaintFlags(this.background.getAlign());
        } else
            setRepaintFlags(3);
    }

    public final void setPadding(Padding padding) {
        if (padding != null) {
            this.padding = padding;
        }
    }

    public void setRepaintFlags(int flags) {
        this.repaintFlags = flags;

        // keep the flags within 0..3
        if (this.repaintFlags < 0) {
            this.repaintFlags = 0;
        }

        if (this.repaintFlags > 3) {
            this.repaintFlags = 3;
        }
    }

    public final int getRepaintFlags() {
        return this.repaintFlags;
    }

    public final boolean isPending() {
        return this.focusable;
    }

    /**
     * Non-focusable items keep whatever focused value they already have.
     */
    public void setFocused(boolean value) {
        if (this.focusable) {
            this.focused = value;
        }
    }

    public void paint(Graphics graphics) {
        if (this.background != null) {
            // The background draws at 0,0 with the bounds' size; the x and y in bounds are not applied
            // here.
            this.background.paint(graphics, 0, 0, this.bounds.width, this.bounds.height, 0, this.focused);
        }
    }

    public void update(long deltaTime, long absTime) {

    }

    /**
     * Returns 0 when a focusable item with a listener gets key bit 0x100 or 0x2000 and notifies
     * the listener, and 1 otherwise.
     */
    public int handleKeyPress(int keys, int eventType) {
        if (this.focusable && this.listener != null) {
            if ((keys & 0x100) != 0 || (keys & 0x2000) != 0) {
                this.listener.onEvent(this);
                return 0;
            }
        }
        return 1;
    }

    public final void setPosition(int x, int y) {
        this.bounds.x = x;
        this.bounds.y = y;
    }

    public final Rect getBounds() {
        return this.bounds;
    }

    public void onAction(int keys) {

    }

    /**
     * Selects this item when e is itself and deselects it otherwise, calling setFocused only on a
     * change.
     */
    public boolean selectItem(Message e) {
        if (e == this) {
            if (!this.focused) {
                setFocused(true);
            }
            return true;
        } else {
            if (this.focused) {
                setFocused(false);
            }
            return false;
        }
    }
}
