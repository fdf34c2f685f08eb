public final class NumberedGrid extends GameView {
    /**
     * Character codes for A to I, given to the Grid so that nine letters are drawn in place of
     * digits.
     */
    private int[] letterLabels = {65, 66, 67, 68, 69, 70, 71, 72, 73};

    public NumberedGrid(BaseFont game, int[] arg_mapdata, int arg_filelen) {
        super(game, true);
        this.board = new Grid(game);
        ((Grid) this.board).setPalette(letterLabels);
        this.board.loadState(arg_mapdata, arg_filelen);
    }

    public NumberedGrid(BaseFont game, byte[] arg_mapdata) {
        super(game, true);
        this.board = new Grid(game);
        ((Grid) this.board).setPalette(letterLabels);
        this.board.loadGrid(arg_mapdata);
    }
}
