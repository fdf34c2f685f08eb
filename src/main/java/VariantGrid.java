/**
 * Diagonal grid view; the board can be built from saved state ints or from raw map bytes.
 */
public final class VariantGrid extends GameView {
    public VariantGrid(BaseFont game, int[] arg_mapdata, int arg_filelen) {
        super(game, true);
        this.board = new DiagonalConstraint(game);
        this.board.loadState(arg_mapdata, arg_filelen);
    }

    public VariantGrid(BaseFont game, byte[] arg_mapdata) {
        super(game, true);
        this.board = new DiagonalConstraint(game);
        this.board.loadGrid(arg_mapdata);
    }
}
