/**
 * The mark methods only OR in bits 1, 2 and 4; nothing here clears them.
 */
public final class Cell {
    int value;
    byte[] data;
    int flags;
    int count;

    public final void markLocked() {
        this.flags |= 1;
    }

    public final void markNoted() {
        this.flags |= 2;
    }

    public final void markError() {
        this.flags |= 4;
    }
}
