import javax.microedition.lcdui.Graphics;

/**
 * Adds a parity rule: a cell is valid only if its value has the same parity as the hint stored for
 * that cell.
 */
public final class ParityConstraint
        extends BoardView {
    ParityConstraint(Game game) {
        super(game, false);
    }

    public final boolean isValidCell(int cellRow, int cellCol, int blockRow, int blockCol, int valueCell) {
        boolean flag = super.isValidCell(cellRow, cellCol, blockRow, blockCol, valueCell);
        // Compares the stored state, not valueCell.
        if (this.hints[cellRow][cellCol][blockRow][blockCol] % 2 != this.state[cellRow][cellCol][blockRow][blockCol] % 2) {
            flag = false;
        }
        return flag;
    }

    public final void paintBoard(Graphics graphics) {
        super.paintCells(graphics, true, 3);
    }

    public final void paintOverlay(Graphics graphics) {
        super.paintHint(graphics, 3);
    }
}
