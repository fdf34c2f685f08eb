/**
 * Diagonal grid view; the board can be built from saved state ints or from raw map bytes.
 */
public final class VariantGrid extends GameView {
    /**
     * Both constructors pass true to the view and build a DiagonalConstraint board; only the
     * loading differs.
     */
    public VariantGrid(BaseFont game, int[] boardData, int length) {
        super(game, true);
        this.board = new DiagonalConstraint(game);
        this.board.loadState(boardData, length);
    }

    public VariantGrid(BaseFont game, byte[] boardData) {
        super(game, true);
        this.board = new DiagonalConstraint(game);
        this.board.loadGrid(boardData);
    }
}
