/**
 * Puzzle screen backed by a SudokuBoard, loaded from a saved int state or a byte grid. Keys toggle
 * marks and commands reveal cells.
 */
public final class MiniScreen extends GameScreen{

    public MiniScreen(BaseFont game, final int[] boardData, final int solutionType){

        super(game);

        board = new SudokuBoard(game);
        board.loadState(boardData,solutionType);

    }
    public MiniScreen(BaseFont game, final byte[] boardData){

        super(game);

        board = new SudokuBoard(game);
        board.loadGrid(boardData);

    }

    public final void handleKey(int keyAction) {
        // Keys of zero or less, or above the board level, do nothing.
        if (keyAction > 0 && keyAction <= board.getLevel()) board.toggleMark(keyAction);

    }

    public final void onAction(int command) {
        board.revealCell(command);
  
    }

}
