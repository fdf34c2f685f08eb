/**
 * Screen that passes input to its board: the array constructors build a BoardView from int state
 * plus difficulty or from a byte grid, keys from 1 to the board's level toggle a mark, and actions
 * reveal a cell.
 */
public class GameView extends GameScreen {
    public GameView(BaseFont game, boolean isPlaying) {
        super(game);
    }
    public GameView(BaseFont game, int[] data, int difficulty, boolean isPlaying) {
        super(game);
        this.board = new BoardView(game, false);
        this.board.loadState(data, difficulty);
    }
    public GameView(BaseFont game, byte[] data, boolean isPlaying) {
        super(game);
        this.board = new BoardView(game, false);
        this.board.loadGrid(data);
    }
    public final void handleKey(int key) {
        if (key > 0 && key <= this.board.getLevel()) this.board.toggleMark(key);
    }
    public final void onAction(int action) {
        this.board.revealCell(action);
    }
}
