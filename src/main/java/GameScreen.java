import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of the puzzle screens: holds the board of one puzzle type and turns the canvas keys into
 * board calls; it also counts hints and undos and draws the clock and the puzzle label.
 */
public abstract class GameScreen {

    /**
     * The board being played; set by the subclass constructors.
     */
    GameBoard board;
    protected BaseFont textRenderer;
    /**
     * Hints used.
     */
    public int penaltyCount;
    /**
     * Undos used.
     */
    public int undoCount;
    /**
     * The clock text last drawn; shown on the result screen.
     */
    public String timeText = "00:00";
    /**
     * The game clock, counted by the canvas while playing.
     */
    public static int elapsedMillis;

    public GameScreen(BaseFont textRenderer) {
        this.textRenderer = textRenderer;
    }

    /**
     * Pencil-mark bits 8..19 of a cell state.
     */
    public static short getPencilMarks(int cell) {
        // Twelve bits always fit a short as a positive value; example: cell 0x40000305 gives marks
        // 3.
        return (short) ((cell & 0xFFF00) >> 8);
    }

    /**
     * Returns the cell state with its pencil-mark bits replaced by v.
     */
    public static int setPencilMarks(int cell, short v) {
        // The mask drops bits of v above the twelfth and the sign extension of a negative v, and
        // keeps the value and style bits of cell.
        return (cell & ~0xFFF00) | ((v << 8) & 0xFFF00);
    }

    /**
     * Long press of a digit key.
     */
    public abstract void handleKey(int key);

    /**
     * Short press of a digit key.
     */
    public abstract void onAction(int action);

    public void moveCursorUp() {
        board.moveCursorUp();
    }

    public void moveCursorDown() {
        board.moveCursorDown();
    }

    public void moveCursorLeft() {
        board.moveCursorLeft();
    }

    public void moveCursorRight() {
        board.moveCursorRight();
    }

    public void clearCell() {
        board.revealCell(0);
    }

    public void toggleNoteMode() {
        board.optionEnabled = !board.optionEnabled;
    }

    /**
     * Reveals one cell (the one under the cursor, or a random one) and counts it as a hint.
     */
    public void useHint(boolean atCursor) {
        // Counted only when stepSolve returns true.
        if (board.stepSolve(atCursor)) {
            penaltyCount++;
        }
    }

    /**
     * Undoes the last move and counts it.
     */
    public void undoMove() {
        board.undoLastMove();
        // Counted on every call, whatever undoLastMove did.
        undoCount++;
    }

    public void paintBoard(Graphics g) {
        board.paintBoard(g);
    }

    public void paintOverlay(Graphics g) {
        board.paintOverlay(g);
    }

    public void drawTimer(Graphics g) {
        // on the label's line, at the right edge of the board frame
        drawTimerAt(g, SudokuScreens.getOffsetX() + SudokuScreens.getImageWidth() - 42, SudokuScreens.getOffsetY() - (textRenderer.charHeight('X') << 2) / 3);
    }

    /**
     * Draws the clock icon at x, y and the time as mm:ss beside it.
     */
    public void drawTimerAt(Graphics g, int x, int y) {
        int seconds = elapsedMillis / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        // Minutes are not capped: 125000 ms shows 02:05, and 6000000 ms shows 100:00.
        timeText = (minutes < 10 ? "0" : "") + minutes + (seconds < 10 ? ":0" : ":") + seconds;
        Image clock = SudokuScreens.getImage(22);
        g.drawImage(clock, x, y, Graphics.TOP | Graphics.LEFT);
        textRenderer.drawString(g, timeText, x + clock.getWidth() + 2, y, 0, 0);
    }

    /**
     * Draws the puzzle type name and its 1-based number above the board.
     */
    public void drawCellLabel(Graphics g, int type, int number) {
        int y = SudokuScreens.getOffsetY() - (textRenderer.charHeight('X') << 2) / 3;
        // number is 0-based and shown plus one.
        textRenderer.drawString(g, SudokuMIDlet.getString(type + 29) + " " + (number + 1), SudokuScreens.getOffsetX(), y, 0, 0);
    }

    public void dispose() {
        board.releaseImages();
        // Any later call through board throws NullPointerException.
        board = null;
    }
}
