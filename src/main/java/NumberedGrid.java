/**
 * Builds a GameView whose board is a Grid. The Grid gets the nine letterLabels codes as its
 * palette and is then filled either from an int array and length through loadState or from bytes
 * through loadGrid.
 */
public final class NumberedGrid extends GameView {
    private int[] letterLabels = {65, 66, 67, 68, 69, 70, 71, 72, 73};

    public NumberedGrid(BaseFont game, int[] boardData, int length) {
        super(game, true);
        this.board = new Grid(game);
        ((Grid) this.board).setPalette(letterLabels);
        this.board.loadState(boardData, length);
    }

    public NumberedGrid(BaseFont game, byte[] boardData) {
        super(game, true);
        this.board = new Grid(game);
        ((Grid) this.board).setPalette(letterLabels);
        this.board.loadGrid(boardData);
    }
}
