/**
 * An entry's value, data bytes, count and flags; the mark methods set bits 1, 2, 4.
 */
public final class Cell {
    int value;
    byte[] data;
    int flags;
    int count;

    public final void markSolved() {
        this.flags |= 1;
    }

    public final void markFast() {
        this.flags |= 2;
    }

    public final void markPerfect() {
        this.flags |= 4;
    }
}
