/*
 * Runs a grid-filling puzzle that uses only block [0][0]. loadGrid reads a bitmap of target cells
 * into hints, and computeRuns turns each row and column into run-length clues in the static
 * cellRuns table. tryCell, revealCell and stepSolve open cells, count progress in openCount
 * against totalCells and set solved. After changes, updateLine sets bit 64 on every run whose
 * cells are all open, and paintBoard draws the clues, flagged ones in a second style, plus the
 * open and blocked cells. setLargeGrid or setSmallGrid must run before construction and
 * computeRuns, because they fix gridSize and allocate cellRuns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayField
        extends GameBoard {
    private Image tileImage;
    private Image cellImage;
    private FrameSprite cursor;
    private int startRow = 0;
    private int startCol = 0;
    private int originX;
    private int originY;
    /**
     * True after setLargeGrid; paintBoard then scrolls the board with the cursor.
     */
    public static boolean zoomed;
    /**
     * Side of the grid in cells, 16 or 8; it is read when a board is constructed and when cellRuns
     * is sized.
     */
    private static int gridSize = 16;
    /**
     * Shared by all instances, allocated only by recomputeLayout and set to null by releaseImages.
     */
    private static int[][][] cellRuns;
    /**
     * Scroll step per cursor position in the zoomed view; paintBoard multiplies it by the cursor
     * coordinate.
     */
    private static int visibleRows;
    private static int visibleCols;
    private Image blockedImage;

    public static void setLargeGrid() {
        zoomed = true;
        gridSize = 2 * 8;
        SudokuScreens.compactLayout = false;
        recomputeLayout();
    }

    public static void setSmallGrid() {
        zoomed = false;
        gridSize = 8;
        SudokuScreens.compactLayout = true;
        recomputeLayout();
    }

    /**
     * Each count is a ceiling division by 16 of the space left beside the level pack. With
     * getWidth() 130, 176 - 130 = 46 gives 2 with remainder 14, so visibleCols becomes 3; with 128
     * the remainder is 0 and it stays 3.
     */
    private static void recomputeLayout() {
        // Every call replaces the table with zeros, so paintBoard finds no clues until computeRuns
        // fills it.
        cellRuns = new int[2][gridSize][9];
        visibleCols = (176 - LevelPack.instance.getWidth()) / 16;
        if ((176 - LevelPack.instance.getWidth()) % 16 > 0) {
            visibleCols++;
        }
        visibleRows = (220 - LevelPack.instance.getHeight()) / 16;
        if ((220 - LevelPack.instance.getHeight()) % 16 > 0) {
            visibleRows++;
        }
    }

    public PlayField(BaseFont game) {
        // The board size is taken from gridSize at this moment, so a grid setter must be called
        // first.
        super(1, 1, gridSize, gridSize, true, true);
        this.glyphs = game;
        this.tileImage = SudokuScreens.getImage(25);
        this.cellImage = SudokuScreens.getImage(26);
        SudokuScreens.getImage(27);
        // originX is built from the vertical offset and is used for y coordinates when painting;
        // originY comes from the horizontal offset and is used for x.
        this.originX = SudokuScreens.getOffsetY() + 8 * 5 + 1;
        this.originY = SudokuScreens.getOffsetX() + 8 * 5 + 2 + 1;
        // The tile image holds two cursor frames side by side, so each frame is half its width;
        // paintOverlay picks frame 0 or 1.
        this.cursor = new FrameSprite(this.tileImage, this.tileImage.getWidth() / 2, this.tileImage.getHeight());
        this.blockedImage = SudokuScreens.getImage(53);
        // With 255, every masked hint passes stepSolve's "at most level" test, so its first pass
        // can take any unopened target cell.
        this.maxLevel = 255;
    }

    /**
     * Besides freeing images, this drops cellRuns and resets the shared layout flag and scroll
     * offsets, so a grid setter must run again before another board uses cellRuns.
     */
    public final void releaseImages() {
        super.releaseImages();
        SudokuScreens.clearImage(25);
        SudokuScreens.clearImage(26);
        SudokuScreens.clearImage(27);
        SudokuScreens.clearImage(53);
        this.tileImage = null;
        this.cellImage = null;
        this.blockedImage = null;
        this.cursor = null;
        cellRuns = null;
        SudokuScreens.compactLayout = false;
        SudokuScreens.boardOffsetX = 0;
        SudokuScreens.boardOffsetY = 0;
    }

    /**
     * For each row, then each column, counts consecutive nonzero hints. A run closes on a zero
     * hint or at the last cell; its length goes into the next slot, and the number of runs goes
     * into slot 8. Hints 1 1 0 1 give lengths 2 and 1 with count 2. Writing plain lengths also
     * removes any 64 flag set earlier by updateLine.
     */
    public final void computeRuns() {
        int colorRun = 0;
        int blockRun = 0;
        boolean inRun = false;
        for (int colorCount = 0; colorCount < this.blockHeight; colorCount++) {
            for (int blockCount = 0; blockCount < this.blockWidth; blockCount++) {
                if (this.hints[0][0][colorCount][blockCount] != 0) {
                    colorRun++;
                    inRun = true;
                }
                if (inRun && (this.hints[0][0][colorCount][blockCount] == 0 || blockCount == this.blockWidth - 1)) {
                    // A 16-cell line holds at most 8 alternating runs, so slots 0 to 7 suffice.
                    // Lengths stay below 64, which keeps that bit free for the flag.
                    cellRuns[0][colorCount][blockRun++] = colorRun;
                    colorRun = 0;
                    inRun = false;
                }
            }
            cellRuns[0][colorCount][8] = blockRun;
            // The counters restart for each line; inRun is already false because the last cell
            // always closes an open run.
            blockRun = 0;
            colorRun = 0;

        }

        colorRun = 0;
        blockRun = 0;
        inRun = false;
        for (int colorCount = 0; colorCount < this.blockWidth; colorCount++) {
            for (int blockCount2 = 0; blockCount2 < this.blockHeight; blockCount2++) {
                if (this.hints[0][0][blockCount2][colorCount] != 0) {
                    colorRun++;
                    inRun = true;
                }
                if (inRun && (this.hints[0][0][blockCount2][colorCount] == 0 || blockCount2 == this.blockHeight - 1)) {
                    cellRuns[1][colorCount][blockRun++] = colorRun;
                    colorRun = 0;
                    inRun = false;
                }
            }
            cellRuns[1][colorCount][8] = blockRun;
            blockRun = 0;
            colorRun = 0;
        }
    }

    /**
     * The key argument is ignored; the cursor position, wrapped into the block, chooses the cell.
     */
    public final boolean revealCell(int key) {
        return tryCell(this.cursorY % this.blockHeight, this.cursorX % this.blockWidth);
    }

    /**
     * Opening an empty target sets its state to 1, the value paintOverlay checks for frame 1, and
     * the method returns false. It returns true only for a non-target cell that has none of the
     * bits in mask 1048320, which gets toggleMark(1) and a counted move. An already open target
     * changes nothing.
     */
    public final boolean tryCell(int cursorRow, int cursorCol) {
        boolean flagged = false;
        if (this.hints[0][0][cursorRow][cursorCol] != 0 && (this.state[0][0][cursorRow][cursorCol] & 255) == 0) {
            this.state[0][0][cursorRow][cursorCol] = 1;
            flagged = false;
            this.openCount++;
            // solved is set as soon as openCount reaches totalCells.
            if (this.openCount == this.totalCells) {
                this.solved = true;
            }
        } else if ((this.state[0][0][cursorRow][cursorCol] & 1048320) == 0 && this.hints[0][0][cursorRow][cursorCol] == 0) {
            toggleMark(1);
            flagged = true;
            this.moveCount++;
        }
        // The redraw uses cursorY and cursorX, not the arguments, so the cursor's row and column
        // are refreshed.
        redrawCursorLine();
        return flagged;
    }

    public final void redrawCursorLine() {
        updateLine(this.cursorY, this.cursorX);
    }

    /**
     * Calling updateLine(0, i) and updateLine(i, 0) for each i below columns refreshes every
     * column and every row whose index is below columns.
     */
    public final void redrawAllLines() {
        for (int lineCounter = 0; lineCounter < this.columns; lineCounter++) {
            updateLine(0, lineCounter);
            updateLine(lineCounter, 0);
        }
    }

    /**
     * A run is flagged when every target cell in it is open and the non-target cell that ends it
     * is not. Runs are counted in the same order as in computeRuns, so run indexes line up. Hints
     * 1 1 0 with values 1 1 0 flag run 0, while values 1 1 1 leave it unflagged. updateLine only
     * sets the flag; it does not clear it.
     */
    private void updateLine(int cursorRow, int cursorCol) {
        int run = 0;
        boolean inRun = false;
        boolean isExtendible = false;
        /*
                            cellRuns[0] stores cellRuns info for rows
                                cellRuns[0][row][0-7] stores widths of puzzle cell runs
                                cellRuns[0][row][8] stores Number of runs in the row
                                bit 0x40 marks a run that is completely filled
                            similarly
                            cellRuns[1] stores cellRuns info for columns
                        */
        for (int runCol = 0; runCol < this.blockWidth; ++runCol) {
            final int cellHint = this.hints[0][0][cursorRow][runCol];
            final int cellValue = this.state[0][0][cursorRow][runCol] & 255;
            if (!inRun && cellHint != 0) {
                inRun = true;
                if (cellValue != 0) {
                    isExtendible = true;
                }
            }
            // An empty target cell, or a non-target cell with a value, marks the run incomplete;
            // the non-target case is the cell that closes the run.
            if (inRun && (cellValue == 0 && cellHint != 0 || cellHint == 0 && cellValue != 0)) {
                isExtendible = false;
            }
            if (inRun && (cellHint == 0 || runCol == this.blockWidth - 1)) {
                if (isExtendible) {
                    cellRuns[0][cursorRow][run] |= 64;
                    isExtendible = false;
                }
                inRun = false;
                ++run;
            }
        }
        run = 0;
        inRun = false;
        isExtendible = false;
        for (int runRow = 0; runRow < this.blockHeight; ++runRow) {
            final int cellHint = this.hints[0][0][runRow][cursorCol];
            final int cellValue = this.state[0][0][runRow][cursorCol] & 255;
            if (!inRun && cellHint != 0) {
                inRun = true;
                if (cellValue != 0) {
                    isExtendible = true;
                }
            }
            if (inRun && (cellValue == 0 && cellHint != 0 || cellHint == 0 && cellValue != 0)) {
                isExtendible = false;
            }
            if (inRun && (cellHint == 0 || runRow == this.blockHeight - 1)) {
                if (isExtendible) {
                    cellRuns[1][cursorCol][run] |= 64;
                    isExtendible = false;
                }
                inRun = false;
                ++run;
            }
        }
    }

    /**
     * With cursorRevealing false, opens one cell found by scanning from a random start. With true,
     * acts on the cursor cell only when it is empty and has no 1048320 bits. Returns whether
     * anything changed, then rechecks solved and refreshes the flags of all lines.
     */
    public final boolean stepSolve(boolean cursorRevealing) {
        boolean openedCell = false;
        int cursorRow = this.cursorY % this.blockHeight;
        int cursorColumn = this.cursorX % this.blockWidth;
        if (!cursorRevealing) {
            int cellCount = 0;
            // The scan starts at BaseSprite.nextRandom(columns * rows - 1) and wraps with modulo,
            // visiting each of the columns * rows positions at most once per pass.
            int markref = BaseSprite.nextRandom(this.columns * this.rows - 1);
            int level = this.maxLevel;
            int totalGridWidth = this.columns * this.rows;
            int tileHigh;
            int tileWide;
            int gridHigh;
            int gridWide;
            do {
                // markref is a flat index. With columns, rows, blockWidth and blockHeight all 8,
                // markref 19 gives tileHigh 0, tileWide 0, gridHigh 2 and gridWide 3.
                tileHigh = markref / (this.columns * this.blockHeight);
                tileWide = markref % this.columns / this.blockWidth;
                gridHigh = markref % (this.columns * this.blockHeight) / this.columns;
                gridWide = markref % this.columns % this.blockWidth;
                if ((this.state[tileHigh][tileWide][gridHigh][gridWide] & 255) == 0 && (this.hints[tileHigh][tileWide][gridHigh][gridWide] & 255) != 0 && (this.hints[tileHigh][tileWide][gridHigh][gridWide] & 255) <= level) {
                    openedCell = true;
                }
                ++cellCount;
                // markref advances after the test, so the coordinates of a match are still held in
                // the four variables when the loop exits.
                markref = (markref + 1) % totalGridWidth;
            } while (!openedCell && cellCount < totalGridWidth);
            if (openedCell) {
                // Copying the hint opens the cell and overwrites any other bits in its state.
                this.state[tileHigh][tileWide][gridHigh][gridWide] = this.hints[tileHigh][tileWide][gridHigh][gridWide];
                this.openCount++;
            } else {
                // second pass over marked cells, starting from the same position
                cellCount = 0;
                do {
                    tileHigh = markref / (this.columns * this.blockHeight);
                    tileWide = markref % this.columns / this.blockWidth;
                    gridHigh = markref % (this.columns * this.blockHeight) / this.columns;
                    gridWide = markref % this.columns % this.blockWidth;
                    // This pass needs bit 536870912 set in state and a hint strictly below level,
                    // so with maxLevel 255 a hint of 255 is skipped here.
                    if ((this.state[tileHigh][tileWide][gridHigh][gridWide] & 536870912) != 0 && (this.hints[tileHigh][tileWide][gridHigh][gridWide] & 255) != 0 && (this.hints[tileHigh][tileWide][gridHigh][gridWide] & 255) < level) {
                        openedCell = true;
                    }
                    ++cellCount;
                    markref = (markref + 1) % totalGridWidth;
                } while (!openedCell && cellCount < totalGridWidth);
                if (openedCell) {
                    this.state[tileHigh][tileWide][gridHigh][gridWide] = this.hints[tileHigh][tileWide][gridHigh][gridWide];
                    this.openCount++;
                }
            }
        } else {
            // In cursor mode, a target cell goes through revealCell, which also counts openCount
            // and redraws the cursor line. A non-target cell goes to toggleMark without the
            // moveCount increment that tryCell would add.
            if ((this.state[0][0][cursorRow][cursorColumn] & 255) == 0 && (this.state[0][0][cursorRow][cursorColumn] & 1048320) == 0) {
                if (this.hints[0][0][cursorRow][cursorColumn] != 0) {
                    this.revealCell(1);
                } else {
                    this.toggleMark(1);
                }
                openedCell = true;
            }
        }
        if (this.totalCells == this.openCount) {
            this.solved = true;
        }
        redrawAllLines();
        return openedCell;
    }

    /**
     * Reads one bit per cell, most significant bit first, from the bytes that follow the first
     * columns * rows bytes of boardData. Cell 10 uses byte columns * rows + 1 and mask 128 >> 2 =
     * 32. Each set bit makes a target with hint 1 and adds to totalCells, which is not reset here.
     * With columns and rows of 16, boardData needs at least 256 + 32 bytes, or the indexing
     * throws.
     */
    final void loadGrid(byte[] boardData) {
        for (int tileIndex = 0; tileIndex < this.columns * this.rows; tileIndex++) {
            final int tileHigh = tileIndex % (this.columns * this.blockHeight) / this.columns;
            final int tileWide = tileIndex % this.columns % this.blockWidth;
            if ((boardData[this.columns * this.rows + tileIndex / 8] & 128 >> tileIndex % 8) != 0) {
                this.hints[0][0][tileHigh][tileWide] = 1;
                this.totalCells++;
            } else {
                this.hints[0][0][tileHigh][tileWide] = 0;
            }
        }
    }

    /**
     * Every entry is accepted; completion comes only from openCount reaching totalCells.
     */
    public final boolean isValidCell(int tileHigh, int tileWide, int gridHigh, int gridWide, int value) {
        return true;
    }

    /**
     * Cells are drawn in paintBoard, so this draws nothing.
     */
    public final void paintCell(Graphics graphics, int value, boolean isRestricted, boolean isSolved, int drawStyle) {
    }

    /**
     * In the zoomed view, scrolls the board against the cursor: cursorX 4 with visibleCols 3 gives
     * boardOffsetX -12. At column or row 15, the offset snaps to the canvas size minus 176 or 220.
     * The translate shifts everything drawn after it.
     */
    public final void paintBoard(Graphics graphics) {
        if (zoomed) {
            SudokuScreens.boardOffsetX = -(this.cursorX * visibleCols);
            SudokuScreens.boardOffsetY = -(this.cursorY * visibleRows);
            if (this.cursorX == 15) {
                SudokuScreens.boardOffsetX = LevelPack.canvasWidth - 176;
            }
            if (this.cursorY == 15) {
                SudokuScreens.boardOffsetY = LevelPack.canvasHeight - 220;
            }
            graphics.translate(SudokuScreens.boardOffsetX, SudokuScreens.boardOffsetY);
        } else {
            SudokuScreens.boardOffsetX = 0;
            SudokuScreens.boardOffsetY = 0;
        }
        ImageTools.drawAligned(graphics, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 0, 0, 0);
        ImageTools.drawAligned(graphics, this.frameImage, 0, 0, this.frameImage.getWidth(), this.frameImage.getHeight(), SudokuScreens.getOffsetX(), SudokuScreens.getOffsetY(), 0);
        for (int cellCounter = 0; cellCounter < gridSize; cellCounter++) {
            // Row clues are right-aligned to the left of the grid: with 2 runs, run 0 is drawn at
            // originY - 16 + 2 and run 1 at originY - 8 + 2. The loop stops at the first zero
            // slot, and flagged runs use the six-argument drawNumber.
            for (int runCounter = 0; runCounter < 8 && cellRuns[0][cellCounter][runCounter] != 0; runCounter++) {
                int runVal = cellRuns[0][cellCounter][runCounter] & ~64;
                final boolean inRun;
                if ((inRun = ((cellRuns[0][cellCounter][runCounter] & 64) == 64)) == false) {
                    drawNumber(graphics, runVal, originY - (cellRuns[0][cellCounter][8] << 3) + (runCounter << 3) + 1 + 1, originX + (cellCounter << 3) + 1, true);
                } else {
                    drawNumber(graphics, runVal, originY - (cellRuns[0][cellCounter][8] << 3) + (runCounter << 3) + 1 + 1, originX + (cellCounter << 3) + 1, true, true);
                }
            }
            // Column clues stack above the grid the same way, with x at originY + line * 8 + 3 and
            // y starting count * 8 above originX.
            for (int runCounter = 0; runCounter < 8 && cellRuns[1][cellCounter][runCounter] != 0; runCounter++) {
                int runVal = cellRuns[1][cellCounter][runCounter] & ~64;
                final boolean inRun;
                if ((inRun = ((cellRuns[1][cellCounter][runCounter] & 64) == 64)) == false) {
                    drawNumber(graphics, runVal, originY + (cellCounter << 3) + 3, originX - (cellRuns[1][cellCounter][8] << 3) + (runCounter << 3), true);
                } else {
                    drawNumber(graphics, runVal, originY + (cellCounter << 3) + 3, originX - (cellRuns[1][cellCounter][8] << 3) + (runCounter << 3), true, true);
                }
            }
        }
        for (int boardBlockLoc = 0; boardBlockLoc < this.blockHeight; ++boardBlockLoc) {
            for (int gridLoc = 0; gridLoc < this.blockWidth; ++gridLoc) {
                int cursorCol = gridLoc;
                int cursorRow = boardBlockLoc;
                int cursorX = originY + (cursorCol<<3);
                int cursorY = originX + (cursorRow<<3);
                // Open cells, and every cell while paused, are drawn with cellImage, so a paused
                // board shows all cells alike. Empty cells show blockedImage only when a 1048320
                // bit is set.
                if (!SudokuCanvas.paused && (this.state[0][0][boardBlockLoc][gridLoc] & 255) == 0) {
                    if ((this.state[0][0][boardBlockLoc][gridLoc] & 1048320) != 0) {
                        ImageTools.drawAligned(graphics, this.blockedImage, 0, 0, this.blockedImage.getWidth(), this.blockedImage.getHeight(), cursorX, cursorY, 0);
                    }
                } else {
                    ImageTools.drawAligned(graphics, this.cellImage, 0, 0, this.cellImage.getWidth(), this.cellImage.getHeight(), cursorX, cursorY, 0);
                }
            }
        }
    }

    public final void paintOverlay(Graphics graphics) {
        // Drawn only while cursorMoved is set. The sprite sits 2 pixels up and left of the cursor
        // cell and shows frame 1 when the cell's low byte is exactly 1, as tryCell stores, or
        // frame 0 otherwise.
        if (this.cursorMoved) {
            int overlayCursorX = originY + (this.cursorX<<3);
            int overlayCursorY = this.cursorX / this.width;
            int cursorX = overlayCursorX + ((overlayCursorY * 0) - 2);
            int cursorY = originX + (this.cursorY<<3);
            int multi_pos_row = this.cursorY / this.height;
            int mp_pos_y = cursorY + 0 - 2;
            final int startrow = this.cursorY % this.blockHeight;
            final int startcol = this.cursorX % this.blockWidth;
            if ((this.state[0][0][startrow][startcol] & 255) != 1) {
                this.cursor.setFrame(0);
            } else {

                this.cursor.setFrame(1);
            }
            this.cursor.setPosition(cursorX, mp_pos_y);
            this.cursor.paint(graphics);
        }
    }
}
