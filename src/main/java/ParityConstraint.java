/*
 * Variant board check that adds a parity rule to the base result and passes 3 to both base
 * painters.
 */
import javax.microedition.lcdui.Graphics;

public final class ParityConstraint
        extends BoardView {
    ParityConstraint(BaseFont game) {
        super(game, false);
    }

    public final boolean isValidCell(int blockRow, int blockCol, int cellRow, int cellCol, int valueCell) {
        boolean flag = super.isValidCell(blockRow, blockCol, cellRow, cellCol, valueCell);
        // Compares the value already stored in state, not valueCell, with the hint: hint 4 and
        // state 7 give 0 and 1, so the cell is rejected.
        if (this.hints[blockRow][blockCol][cellRow][cellCol] % 2 != this.state[blockRow][blockCol][cellRow][cellCol] % 2) {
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
