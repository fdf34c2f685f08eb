/**
 * Each constructor builds a Board8x8, either from a state array and cell or from cell bytes.
 */
public final class CompactScreen extends GameView {
    public CompactScreen(BaseFont mode, int[] state, int cell) {
        super(mode, true);
        this.board = new Board8x8(mode);
        this.board.loadState(state, cell);
    }

    public CompactScreen(BaseFont mode, byte[] cells) {
        super(mode, true);
        this.board = new Board8x8(mode);
        this.board.loadGrid(cells);
    }
}
