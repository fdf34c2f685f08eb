/**
 * Space kept free inside an item's bounds, in pixels on each side.
 */
public final class Padding {
    public int top;
    public int bottom;
    public int left;
    public int right;

    public Padding() {
    }

    public Padding(int top, int bottom, int left, int right) {
        this.top = top;
        this.bottom = bottom;
        this.left = left;
        this.right = right;
    }

    /**
     * Returns the rectangle left inside x, y, w, h once the padding is taken off each side.
     */
    public final Rect inset(int x, int y, int w, int h) {
        // Each size loses both opposite sides: 100 wide with left 4 and right 6 gives x + 4 and
        // width 90. Nothing clamps, so padding larger than the size gives a negative width or
        // height.
        return new Rect(x + left, y + top, w - left - right, h - top - bottom);
    }
}
