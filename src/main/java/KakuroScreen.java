/*
 * Kakuro game screen: each constructor fills a KakuroBoard from saved int state or a byte grid,
 * then selects its first cell. Keys and actions go to the board, and the timer and label are drawn
 * at fixed offsets.
 */
import javax.microedition.lcdui.Graphics;

public final class KakuroScreen extends GameScreen {

    public KakuroScreen(BaseFont textRenderer, FrameSprite animationSprites, int[] boardData, int boardLength) {
        super(textRenderer);

        board = new KakuroBoard(textRenderer);

        board.loadState(boardData, boardLength);

        ((KakuroBoard) board).selectFirstCell();
    }

    public KakuroScreen(BaseFont textRenderer, FrameSprite animationSprites, byte[] boardData) {
        super(textRenderer);

        board = new KakuroBoard(textRenderer);

        board.loadGrid(boardData);

        ((KakuroBoard) board).selectFirstCell();

    }


    public final void handleKey(int key) {
        // Only keys from 1 up to the board's level toggle a mark; 0, negative and larger keys are
        // ignored.
        if (key > 0 && key <= board.getLevel()) board.toggleMark(key);
    }

    public final void onAction(int action) {
        board.revealCell(action);
    }

    public final void drawTimer(final Graphics graphics) {
        final int offsetX = 98;
        final int offsetY = -15;

        drawTimerAt(graphics, ((KakuroBoard) board).originX + offsetX, ((KakuroBoard) board).originY + offsetY);
    }

    public final void drawCellLabel(final Graphics graphics, final int textIndex, final int number) {
        final int x = SudokuScreens.getOffsetX();
        // The label sits four thirds of a character height above the offset, e.g. 16 pixels for 12
        // pixel text, and shows number + 1.
        final int y = SudokuScreens.getOffsetY() - (textRenderer.charHeight('X') << 2) / 3;

        textRenderer.drawString(graphics, "" + SudokuMIDlet.getString(textIndex + 29) + " " + (number + 1), x, y, 0, 0);
    }
}
