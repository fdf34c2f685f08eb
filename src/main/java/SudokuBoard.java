/*
 * Board with values up to 6 that checks placements and paints itself. isValidCell scans the block,
 * row and column of a cell for the same value and counts a move when the conflict is under the
 * cursor. paintBoard draws every cell, paintCell draws one diagonal of a sweep animation, and
 * paintOverlay draws the cursor, pencil-mark sprites and the saved focus box. All of them place a
 * cell at the origin plus one cell step per cell and one gap per block boundary, with the origin
 * shifted by the screen offset in the constructor.
 */
import javax.microedition.lcdui.Graphics;

public final class SudokuBoard extends GameBoard {
    /**
     * Extra pixels added at each block boundary.
     */
    private int gap = 4;
    /**
     * Pixels between neighbouring cells, added to blockSize for every cell step.
     */
    private int padding = 1;
    /**
     * Base position, shifted by the SudokuScreens offset in the constructor.
     */
    private int originY = 15;
    private int originX = 7;

    SudokuBoard(BaseFont game) {
        super(2, 3, 3, 2, false, true);
        this.glyphs = game;
        this.originX += SudokuScreens.getOffsetX();
        this.originY += SudokuScreens.getOffsetY();
        this.maxLevel = 6;
    }
    public final boolean isValidCell(int blockRow, int blockCol, int cellRow, int cellCol, int val) {
        boolean valid = true;
        // Only the low byte is compared, and the cell itself is skipped in each scan; all three
        // scans run even after a conflict is found.
        for (int i = 0; i < this.blockHeight; i++) {
            for (int j = 0; j < this.blockWidth; j++) {
                if ((this.state[blockRow][blockCol][i][j] & 255) == val && (cellRow != i || cellCol != j)) {
                    valid = false;
                }
            }
        }
        // Row scan: same block row and row inside it, across every block column.
        for (int i = 0; i < this.width; i++) {
            for (int j = 0; j < this.blockWidth; j++) {
                if ((this.state[blockRow][i][cellRow][j] & 255) == val && (blockCol != i || cellCol != j)) {
                    valid = false;
                }
            }
        }
        // Column scan: same block column and column inside it, down every block row.
        for (int i = 0; i < this.height; i++) {
            for (int j = 0; j < this.blockHeight; j++) {
                if ((this.state[i][blockCol][j][cellCol] & 255) == val && (blockRow != i || cellRow != j)) {
                    valid = false;
                }
            }
        }
        if (!valid) {
            // The cursor is in global cells; with blocks 3 wide and 2 tall, cursor (4, 3) is block
            // row 1, block column 1, inner row 1 and inner column 1.
            int globalRow = this.cursorY / this.blockHeight;
            int globalCol = this.cursorX / this.blockWidth;
            int localRow = this.cursorY % this.blockHeight;
            int localCol = this.cursorX % this.blockWidth;
            // moveCount grows only when the rejected cell is the one under the cursor.
            if (globalRow == blockRow && globalCol == blockCol && localCol == cellCol && localRow == cellRow) {
                this.moveCount++;
            }
        }
        return valid;
    }
    public final void paintBoard(Graphics g) {
        ImageTools.drawAligned(g, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 0, 0, 0);
        ImageTools.drawAligned(g, this.frameImage, 0, 0, this.frameImage.getWidth(), this.frameImage.getHeight(), SudokuScreens.getOffsetX(), SudokuScreens.getOffsetY(), 0);
        for (int outerY = 0; outerY < this.height; outerY++) {
            for (int innerY = 0; innerY < this.blockHeight; innerY++) {
                for (int outerX = 0; outerX < this.width; outerX++) {
                    for (int innerX = 0; innerX < this.blockWidth; innerX++) {
                        int col = outerX * this.blockWidth + innerX;
                        int row = outerY * this.blockHeight + innerY;
                        // Unlike Grid, the value minus one goes straight to drawBlock, with no
                        // palette lookup.
                        int px = this.originX + col * (this.blockSize + this.padding) + outerX * this.gap;
                        int py = this.originY + row * (this.blockSize + this.padding) + outerY * this.gap;
                        // While paused each cell gets code 35, the code empty cells use.
                        if (!SudokuCanvas.paused) {
                            if ((this.state[outerY][outerX][innerY][innerX] & 255) != 0) {
                                // Styles follow the same bits as Grid: 4 for both bits, 2 for
                                // 0x40000000 alone, 3 for 0x20000000 alone and 0 for neither.
                                if ((this.state[outerY][outerX][innerY][innerX] & 1073741824) == 1073741824) {
                                    if ((this.state[outerY][outerX][innerY][innerX] & 536870912) == 536870912) {
                                        drawBlock(g, px, py, (this.state[outerY][outerX][innerY][innerX] & 255) - 1, 4);
                                    } else {
                                        drawBlock(g, px, py, (this.state[outerY][outerX][innerY][innerX] & 255) - 1, 2);
                                    }
                                } else if ((this.state[outerY][outerX][innerY][innerX] & 536870912) == 536870912) {
                                    drawBlock(g, px, py, (this.state[outerY][outerX][innerY][innerX] & 255) - 1, 3);
                                } else {
                                    drawBlock(g, px, py, (this.state[outerY][outerX][innerY][innerX] & 255) - 1, 0);
                                }
                            } else {
                                drawBlock(g, px, py, 35, 0);
                                g.setColor(16758539);
                                int hint;
                                // Pencil marks form two rows of three dots, 3 pixels apart across
                                // and 2 down; bit k lands at x offset 2 + 3 * (k % 3) and y offset
                                // 4 + 2 * (k / 3), so bit 4 gives (5, 6).
                                if ((hint = GameScreen.getPencilMarks(this.state[outerY][outerX][innerY][innerX])) != 0) {
                                    for (int c = 0; c < 2; c++) {
                                        for (int r = 0; r < 3; r++) {
                                            if ((hint & 1) != 0) {
                                                g.fillRect(px + 2 + r * 3, py + 2 + 2 + (c << 1), 1, 1);
                                            }
                                            hint >>= 1;
                                        }
                                    }
                                }
                            }
                        } else {
                            drawBlock(g, px, py, 35, 0);
                        }
                    }
                }
            }
        }
    }
    /**
     * Paints one diagonal of cells for a step of a sweep animation. Steps from maxLevel upward run
     * the sweep mirrored from the opposite corner. mirrorMode values 1, 2 and 3 mirror both axes, only
     * rows, or only columns.
     */
    public final void paintCell(Graphics g, int offset, boolean highlight, boolean selected, int flavor) {
        // With maxLevel 6, offset 2 paints diagonal 2, while offset 8 gives 8 % 6 = 2 and then 6 -
        // 1 - 2 = 3, painting diagonal 3 reversed.
        int level = offset % this.maxLevel;
        boolean reverse = offset >= this.maxLevel;
        if (reverse) {
            level = this.maxLevel - 1 - level;
        }
        // Walks one anti-diagonal: the column index counts down while the row index counts up.
        int rowIndex = 0;
        // The loop paints level + 1 cells, from (row 0, column level) to (row level, column 0);
        // starting level 3 paints (0, 3), (1, 2), (2, 1) and (3, 0).
        do {
            int subRow = rowIndex / this.blockHeight;
            int subCol = level / this.blockWidth;
            int localY = rowIndex % this.blockHeight;
            int localX = level % this.blockWidth;
            // Flipping both the block index and the index inside the block mirrors the global
            // cell, since (W - 1 - b) * bw + (bw - 1 - x) equals W * bw - 1 - (b * bw + x).
            int col = reverse ? this.width - subCol - 1 : subCol;
            int row = reverse ? this.height - subRow - 1 : subRow;
            int cellX = reverse ? this.blockWidth - localX - 1 : localX;
            int cellY = reverse ? this.blockHeight - localY - 1 : localY;
            // mirrorMode is applied after reverse, so mode 1 on a reversed step gives the cell of
            // the unreversed sweep.
            switch (this.mirrorMode) {
                case 1:
                    col = this.width - col - 1;
                    row = this.height - row - 1;
                    cellX = this.blockWidth - cellX - 1;
                    cellY = this.blockHeight - cellY - 1;
                    break;
                case 2:
                    row = this.height - row - 1;
                    cellY = this.blockHeight - cellY - 1;
                    break;
                case 3:
                    col = this.width - col - 1;
                    cellX = this.blockWidth - cellX - 1;
                    break;
            }
            int globalCol = col * this.blockWidth + cellX;
            int globalRow = row * this.blockHeight + cellY;
            int px = this.originX + globalCol * (this.blockSize + this.padding) + col * this.gap;
            int py = this.originY + globalRow * (this.blockSize + this.padding) + row * this.gap;
            // When selected, every cell of the diagonal is drawn with code 35 whatever it holds.
            if (!selected) {
                int val;
                if ((val = this.state[row][col][cellY][cellX] & 255) != 0) {
                    // Highlighted cells use styles 9, 7, 8 and 5 in place of 4, 2, 3 and 0, and an
                    // empty highlighted cell gets 5 as well.
                    if ((this.state[row][col][cellY][cellX] & 1073741824) == 1073741824) {
                        if (highlight) {
                            if ((this.state[row][col][cellY][cellX] & 536870912) == 536870912) {
                                drawBlock(g, px, py, val - 1, 9);
                            } else {
                                drawBlock(g, px, py, val - 1, 7);
                            }
                        } else if ((this.state[row][col][cellY][cellX] & 536870912) == 536870912) {
                            drawBlock(g, px, py, val - 1, 4);
                        } else {
                            drawBlock(g, px, py, val - 1, 2);
                        }
                    } else if ((this.state[row][col][cellY][cellX] & 536870912) == 536870912) {
                        if (highlight) {
                            drawBlock(g, px, py, val - 1, 8);
                        } else {
                            drawBlock(g, px, py, val - 1, 3);
                        }
                    } else if (highlight) {
                        drawBlock(g, px, py, val - 1, 5);
                    } else {
                        drawBlock(g, px, py, val - 1, 0);
                    }
                } else if (highlight) {
                    drawBlock(g, px, py, 35, 5);
                } else {
                    drawBlock(g, px, py, 35, 0);
                }
            } else {
                drawBlock(g, px, py, 35, 0);
            }
            rowIndex++;
        } while (--level >= 0);
    }
    public final void paintOverlay(Graphics g) {
        if (this.cursorMoved) {
            // One cell step per cursor cell plus one gap per cursorX / height and cursorY / width;
            // with height 2, cursorX 4 adds two gaps.
            int px = this.originX + this.cursorX * (this.blockSize + this.padding) + this.cursorX / this.height * this.gap;
            int py = this.originY + this.cursorY * (this.blockSize + this.padding) + this.cursorY / this.width * this.gap;
            int row = this.cursorY / this.blockHeight;
            int col = this.cursorX / this.blockWidth;
            int subRow = this.cursorY % this.blockHeight;
            int subCol = this.cursorX % this.blockWidth;
            // An empty cell with optionEnabled gets the flag image centred five pixels in, plus a
            // sprite frame for each set pencil-mark bit; otherwise the hint sprite marks the
            // cursor.
            if ((this.state[row][col][subRow][subCol] & 255) == 0 && this.optionEnabled) {
                g.setColor(16711680);
                ImageTools.drawAligned(g, this.flagImage, 0, 0, this.flagImage.getWidth(), this.flagImage.getHeight(), px + 5, py + 5, Graphics.HCENTER | Graphics.VCENTER);
                int hint;
                if ((hint = GameScreen.getPencilMarks(this.state[row][col][subRow][subCol])) != 0) {
                    for (int c = 0; c < 2; c++) {
                        for (int r = 0; r < 3; r++) {
                            if ((hint & 1) != 0) {
                                // Bit c * 3 + r shows frame c * blockWidth + r, placed 7 pixels
                                // apart across and 11 down; with 3-wide blocks bit 4 shows frame 4
                                // at (px + 3, py + 9).
                                int frame = c * this.blockWidth + r + 1;
                                this.cursorSprite.setPosition(px - 4 + r * 7, py - 2 + c * 11);
                                this.cursorSprite.setFrame(frame - 1);
                                this.cursorSprite.paint(g);
                            }
                            hint >>= 1;
                        }
                    }
                }
            } else {
                this.hintSprite.setPosition(px - 2, py - 2);
                this.hintSprite.setFrame(0);
                this.hintSprite.paint(g);
                // When dirty, a focus box for undoStep is also drawn at the saved cursor.
                if (this.dirty) {
                    // The saved position uses savedCursor for the cell offset and the block gap.
                    int saveX = this.originX + this.savedCursorX * (this.blockSize + this.padding) + this.savedCursorX / this.height * this.gap;
                    int saveY = this.originY + this.savedCursorY * (this.blockSize + this.padding) + this.savedCursorY / this.width * this.gap;
                    this.drawFocusRect(g, this.undoStep, saveX, saveY);
                }
            }
        }
    }
}
