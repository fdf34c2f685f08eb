import javax.microedition.lcdui.Graphics;

/**
 * Base for on-screen items. The width and height fields carry the id and value given to the
 * constructor, which getId and getValue return.
 */
public abstract class BaseItem implements Message {
    public GameListener listener;
    public Rect bounds;
    public Rect frame;
    public Skin skin;
    private int alignment;
    public int width;
    public int height;
    private int state;
    public boolean focusable;
    public boolean selected;

    public static final Style defaultStyle = new Style();

    public Style style;

    public BaseItem(int id, int value) {
        this.bounds = new Rect();
        this.frame = null;
        this.listener = null;
        this.skin = null;
        this.alignment = 0;
        this.focusable = false;
        this.selected = false;
        this.width = -1;
        this.height = -1;
        this.state = 0;
        this.style = defaultStyle;
        // These overwrite the -1 defaults set just above.
        this.width = id;
        this.height = value;
    }

    public final int getId() {
        return this.width;
    }

    public final int getValue() {
        return this.height;
    }

    public final int getFlags() {
        return this.state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setListener(GameListener listener) {
        this.listener = listener;
    }

    /**
     * With no skin the alignment falls back to 3, the same value Skin.getAlign returns when there
     * is no parent.
     */
    public final void setSkin(Skin skin) {
        this.skin = skin;

        if (this.skin != null) {
            setAlignment(this.skin.getAlign());
        } else
            setAlignment(3);
    }

    public final void setStyle(Style style) {
        if (style != null) {
            this.style = style;
        }
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;

        // keep the alignment within 0..3
        if (this.alignment < 0) {
            this.alignment = 0;
        }

        if (this.alignment > 3) {
            this.alignment = 3;
        }
    }

    public final int getCount() {
        return this.alignment;
    }

    public final boolean isPending() {
        return this.focusable;
    }

    /**
     * Non-focusable items keep whatever selected value they already have.
     */
    public void setSelected(boolean value) {
        if (this.focusable) {
            this.selected = value;
        }
    }

    public void paint(Graphics graphics) {
        if (this.skin != null) {
            // The skin draws at 0,0 with the bounds' size; the x and y in bounds are not applied
            // here.
            this.skin.paint(graphics, 0, 0, this.bounds.width, this.bounds.height, 0, this.selected);
        }
    }

    public void tick(long deltaTime, long absTime) {

    }

    /**
     * Returns 0 when a focusable item with a listener gets key bit 0x100 or 0x2000 and notifies
     * the listener, and 1 otherwise.
     */
    public int handleInput(int keys, int eventType) {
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

    public final Rect getTarget() {
        return this.bounds;
    }

    public void onAction(int keys) {

    }

    /**
     * Selects this item when e is itself and deselects it otherwise, calling setSelected only on a
     * change.
     */
    public boolean sameAs(Message e) {
        if (e == this) {
            if (!this.selected) {
                setSelected(true);
            }
            return true;
        } else {
            if (this.selected) {
                setSelected(false);
            }
            return false;
        }
    }
}
