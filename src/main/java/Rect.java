/*
 * Integer rectangle helper for layout and clipping. Constructors turn negative sizes into positive
 * ones, and the overlap tests can either use the rectangle's own position or treat it as placed at
 * the origin, as the offset flag chooses. clipTo narrows a Graphics clip to the rectangle and
 * reports whether anything remains visible.
 */
import javax.microedition.lcdui.Graphics;

public final class Rect {
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;

    public Rect() {}

    /**
     * A non-positive width moves x to the left edge, so (10, 0, -4, 5) becomes x 6 with width 4; a
     * zero size keeps the position with size 0.
     */
    public Rect(int xx, int yy, int w, int h) {
        if (w > 0) {
            this.x = xx;
            this.width = w;
        } else {
            this.x = xx + w;
            this.width = -w;
        }
        if (h > 0) {
            this.y = yy;
            this.height = h;
        } else {
            this.y = yy + h;
            this.height = -h;
        }
    }

    public Rect(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    /**
     * With offset false the rectangle is taken at (0, 0); comparisons are strict, so rectangles
     * that only share an edge do not intersect.
     */
    public final boolean intersects(int xx, int yy, int w, int h, boolean offset) {
        int selfX = 0;
        int selfY = 0;
        if (offset) {
            selfX = this.x;
            selfY = this.y;
        }
        int selfRight = selfX + this.width;
        int selfBottom = selfY + this.height;
        int otherRight = xx + w;
        int otherBottom = yy + h;
        return (selfX < otherRight && selfRight > xx && selfY < otherBottom && selfBottom > yy) ? true : false;
    }

    public final boolean intersects(Rect r, boolean offset) {
        return this.intersects(r.x, r.y, r.width, r.height, offset);
    }

    /**
     * Returns null when the overlap is empty; with offset false a 20 by 20 rectangle and (5, 5,
     * 30, 30) give (5, 5, 15, 15).
     */
    public final Rect intersection(int xx, int yy, int w, int h, boolean offset) {
        int left, top, right, bottom;
        if (offset) {
            left = this.x < xx ? xx : this.x;
            top = this.y < yy ? yy : this.y;
            int selfRight = this.x + this.width;
            int selfBottom = this.y + this.height;
            int otherRight = xx + w;
            int otherBottom = yy + h;
            right = selfRight < otherRight ? selfRight : otherRight;
            bottom = selfBottom < otherBottom ? selfBottom : otherBottom;
        } else {
            int selfRight = 0 < xx ? xx : 0;
            int selfBottom = 0 < yy ? yy : 0;
            int otherRight = 0 + this.width;
            int otherBottom = 0 + this.height;
            left = selfRight;
            top = selfBottom;
            right = otherRight < xx + w ? otherRight : xx + w;
            bottom = otherBottom < yy + h ? otherBottom : yy + h;
        }
        right -= left;
        bottom -= top;
        if (right <= 0 || bottom <= 0) return null;
        return new Rect(left, top, right, bottom);
    }

    public final Rect intersection(Rect r, boolean offset) {
        return this.intersection(r.x, r.y, r.width, r.height, offset);
    }

    /**
     * Comparisons are inclusive, so a rectangle contains an equal rectangle.
     */
    public final boolean contains(int xx, int yy, int w, int h, boolean offset) {
        int selfX = 0;
        int selfY = 0;
        if (offset) {
            selfX = this.x;
            selfY = this.y;
        }
        int selfRight = selfX + this.width;
        int selfBottom = selfY + this.height;
        int otherRight = xx + w;
        int otherBottom = yy + h;
        return (selfX <= xx && selfRight >= otherRight && selfY <= yy && selfBottom >= otherBottom) ? true : false;
    }

    public final void applyClip(Graphics g) {
        g.setClip(this.x, this.y, this.width, this.height);
    }

    public final boolean clipTo(Graphics g, Rect clip, boolean offset) {
        int oldClipX = 0;
        int oldClipY = 0;
        int oldClipW = 0;
        int oldClipH = 0;
        int selfX = 0, selfY = 0, selfW = 0, selfH = 0;

        // A given clip rectangle replaces the Graphics clip as the area to narrow.
        if (clip != null) {
            oldClipX = clip.x;
            oldClipY = clip.y;
            oldClipW = clip.width;
            oldClipH = clip.height;
        } else {
            oldClipX = g.getClipX();
            oldClipY = g.getClipY();
            oldClipW = g.getClipWidth();
            oldClipH = g.getClipHeight();
        }
        // The offset flag has no effect here; the rectangle's own position is always used.
        selfX = this.x;
        selfY = this.y;
        // selfW and selfH hold the right and bottom edges, not sizes.
        selfW = this.x + this.width;
        selfH = this.y + this.height;

        int nx = selfX < oldClipX ? oldClipX : selfX;
        int ny = selfY < oldClipY ? oldClipY : selfY;
        int nw = selfW < oldClipX + oldClipW ? selfW : oldClipX + oldClipW;
        int nh = selfH < oldClipY + oldClipH ? selfH : oldClipY + oldClipH;
        nw -= nx;
        nh -= ny;
        // When the overlap is empty the Graphics clip is left unchanged and false is returned.
        if (nw <= 0 || nh <= 0) return false;
        g.setClip(nx, ny, nw, nh);
        return true;
    }

    public static final Rect fromClip(Graphics g) {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }
}
