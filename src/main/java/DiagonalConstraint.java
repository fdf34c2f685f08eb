/*
 * Adds diagonal rules to the base board check: a value is rejected when it already appears on the
 * main diagonal or the anti-diagonal through the cell being tested. Both painting methods pass 4
 * to the base painters.
 */
import javax.microedition.lcdui.Graphics;

public final class DiagonalConstraint
        extends BoardView {
    DiagonalConstraint(BaseFont game) {
        super(game, false);
        maxLevel = 9;
    }

    public final boolean isValidCell(int blockRow, int blockCol, int cellRow, int cellCol, int valueCell) {
        // Starts from the base result. The diagonal checks below can only turn it false, and a
        // cell on both diagonals is tested against both.
        boolean flag = super.isValidCell(blockRow, blockCol, cellRow, cellCol, valueCell);
        // cell lies on the main diagonal
        if (blockRow == blockCol && cellCol == cellRow) {
            // The block index and the cell index both run to blockWidth. The if skips the tested
            // cell itself, and only the low byte of state is compared, so higher state bits don't
            // affect a match.
            for (int masterRow = 0; masterRow < this.blockWidth; masterRow++) {
                for (int masterColumn = 0; masterColumn < this.blockWidth; masterColumn++) {
                    if (blockRow != masterRow || blockCol != masterRow || cellRow != masterColumn || cellCol != masterColumn) {
                        if ((this.state[masterRow][masterRow][masterColumn][masterColumn] & 255) == valueCell) {
                            flag = false;
                        }
                    }
                }
            }
        }
        // cell lies on the anti-diagonal
        if (blockCol + blockRow == this.blockWidth - 1 && cellCol + cellRow == this.blockWidth - 1) {
            for (int masterRow = 0; masterRow < this.blockWidth; masterRow++) {
                for (int masterColumn = 0; masterColumn < this.blockWidth; masterColumn++) {
                    // With blockWidth 3, masterRow 0 and masterColumn 0 read state[2][0][2][0],
                    // the last block row, first block column, last cell row and first cell column.
                    if (blockRow != this.blockWidth - masterRow - 1 || blockCol != masterRow || cellRow != this.blockWidth - masterColumn - 1 || cellCol != masterColumn) {
                        if ((this.state[this.blockWidth - masterRow - 1][masterRow][this.blockWidth - masterColumn - 1][masterColumn] & 255) == valueCell) {
                            flag = false;
                        }
                    }
                }
            }
        }
        return flag;
    }

    public final void paintBoard(Graphics graphics) {
        super.paintCells(graphics, true, 4);
    }

    public final void paintOverlay(Graphics graphics) {
        super.paintHint(graphics, 4);
    }
}
