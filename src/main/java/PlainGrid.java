/**
 * Builds a GameView whose board is a PuzzleBoard, filled from an int array and length through
 * loadState or from bytes through loadGrid.
 */
public final class PlainGrid extends GameView {
    public PlainGrid(BaseFont game, int[] boardData, int length) {
        super(game, true);
        this.board = new PuzzleBoard(game);
        this.board.loadState(boardData, length);
    }

    public PlainGrid(BaseFont game, byte[] boardData) {
        super(game, true);
        this.board = new PuzzleBoard(game);
        this.board.loadGrid(boardData);
    }
}
