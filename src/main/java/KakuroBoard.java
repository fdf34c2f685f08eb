/*
 * Draws and edits a Kakuro-style board of entry, blank and sum-clue cells, kept in the single
 * block `state[0][0]` and `hints[0][0]` of the base board. The low byte of a hint selects the cell
 * type: below 10 is an entry cell, 10 is a blank tile, and above 10 is a clue whose two totals sit
 * in `clueCounts[hint - 11]`. `loadGrid` or `loadState` fills the grids and clue table, `saveGrid`
 * writes them back in the layout `loadState` reads, and `isValidCell` checks a value against both
 * sums and duplicates in its row and column segments. `initCellScale` must run before
 * `paintBoard`, which scrolls by the static cell step it sets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board screen for a 10x10 grid of number cells and sum-clue cells.
 *
 * <p>The view scrolls with the cursor: {@link #paintBoard(Graphics)} translates the
 * graphics context by an offset derived from the cursor position before the
 * background, the frame and the cells are painted.
 */
public final class KakuroBoard extends GameBoard {

    /**
     * Pairs of `[horizontal total, vertical total]`, indexed by a clue cell's hint minus 11. A
     * total of 0 means that direction has no clue and is skipped by validation and painting.
     */
    private int[][] clueCounts;
    /**
     * Clue-cell background. It is static, so it is shared by every instance and is cleared again
     * in `releaseImages`.
     */
    private static Image blockImage2;
    /**
     * Recolored copy of the clue background, drawn for selected clue cells in `paintCell`.
     */
    private static Image blockImageAlt;
    /**
     * Horizontal scroll distance per cursor column, set by `initCellScale` and used in
     * `paintBoard`.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Top-left pixel of the grid. Every cell position is this value plus `cellSize` times the cell
     * index.
     */
    public int originY;
    public int originX;
    /**
     * Cell tile strip split into 8 equal frames; frame 7 is the blank tile.
     */
    private FrameSprite tileSprite;
    /**
     * Clue image width plus one pixel, so adjacent cells keep a 1-pixel gap.
     */
    private int cellSize;

    /**
     * Splits the gap between the 176x220 layout and the screen into 10 steps, rounding up. For
     * example, if both widths are 128, then 48 / 10 = 4 with remainder 8, so `cellWidth` becomes
     * 5. It also sets the small-screen flag that `releaseImages` clears.
     */
    public static void initCellScale() {
        SudokuScreens.smallScreen = true;
        cellWidth = (176 - LevelPack.instance.getWidth()) / 10;
        if ((176 - LevelPack.canvasWidth) % 10 > 0) {
            ++cellWidth;
        }
        cellHeight = (220 - LevelPack.instance.getHeight()) / 10;
        if ((220 - LevelPack.canvasHeight) % 10 > 0) {
            ++cellHeight;
        }
    }

    /**
     * Drops the digit images and sprites the base board would use, builds the tile sprite from
     * image 56, and loads the plain and recolored clue images.
     */
    public KakuroBoard(BaseFont game) {
        super(1, 1, 10, 10, true, true);
        SudokuScreens.clearImage(31);
        SudokuScreens.clearImage(61);
        this.digitsImage = null;
        this.markedDigitsImage = null;
        this.digitSprites = null;
        this.markedDigitSprites = null;
        this.maxLevel = 10;
        Image cellTilesImage = SudokuScreens.getImage(56);
        this.tileSprite = new FrameSprite(cellTilesImage, cellTilesImage.getWidth() / 8, cellTilesImage.getHeight());
        blockImage2 = SudokuScreens.getImage(30);
        blockImageAlt = SudokuScreens.loadRecoloredImage(30);
        this.glyphs = game;
        // The cell pitch comes from the clue image, so the tile and block art must share its size.
        this.cellSize = blockImage2.getWidth() + 1;
        // Centres the 10-cell row in the image area, plus 1. For example, an image width of 176
        // with `cellSize` 17 gives (176 - 170) / 2 + 1 = 4 pixels past the offset.
        this.originX = SudokuScreens.getOffsetX() + (SudokuScreens.getImageWidth() - 10 * this.cellSize) / 2 + 1;
        // Places the grid one pixel above the bottom of the image area, then lifts it a further
        // quarter cell.
        this.originY = SudokuScreens.getOffsetY() + (SudokuScreens.getImageHeight() - 10 * this.cellSize - 1) - this.cellSize / 4;
    }

    /**
     * Undoes the constructor's and `initCellScale`'s setup: it frees image 30, clears both static
     * clue images and the sprite, and resets the small-screen flag.
     */
    public final void releaseImages() {
        super.releaseImages();
        SudokuScreens.clearImage(30);
        blockImage2 = null;
        blockImageAlt = null;
        this.tileSprite = null;
        SudokuScreens.smallScreen = false;
    }

    /**
     * Reads the layout `saveGrid` writes: `values[0]` is the clue count, then the clue totals in
     * pairs, then the remaining `total - count - 1` entries split in half, state first and hints
     * second. For example, a count of 4 with `total` 205 reads state from 5..104 and hints from
     * 105..204. The count must be even, because an odd count would index past the last pair.
     */
    public final void loadState(int[] values, int total) {
        int clueCount = values[0];
        this.clueCounts = new int[clueCount / 2][2];

        int i;
        int index = 0;
        for (i = 0; i < clueCount; ++i) {
            this.clueCounts[i / 2][i % 2] = values[i + 1];
        }
        i = clueCount + 1;
        // The index is split row-major using `blockHeight` and `blockWidth` because the whole
        // board is one block.
        for (index = 0; index < (total - i) / 2; ++index) {
            int row = index / this.blockHeight;
            int col = index % this.blockWidth;
            this.state[0][0][row][col] = values[i + index];
            this.hints[0][0][row][col] = values[i + (total - i) / 2 + index];
        }
    }

    /**
     * Builds the board from puzzle bytes: a clue-count header, the clue totals, then one byte per
     * cell in row-major order. Each index is split into block row, block column, cell row and cell
     * column, so the same loop works for any block layout.
     */
    final void loadGrid(byte[] data) {
        byte clueCount = data[0];
        int i = 0;
        this.clueCounts = new int[clueCount / 2][2];

        for (i = 0; i < clueCount; ++i) {
            this.clueCounts[i / 2][i % 2] = data[i + 1];
        }
        int offset = clueCount + 1;

        // bit 0x40 marks a given cell; it is stored as the 0x40000000 flag in the state
        for (i = 0; i < this.columns * this.rows; ++i) {
            this.setCell(i / (this.columns * this.blockHeight), i % this.columns / this.blockWidth,
                    i % (this.columns * this.blockHeight) / this.columns, i % this.columns % this.blockWidth,
                    (data[offset + i] & 64) == 0 ? 0 : data[offset + i] & -65 | 1073741824);
            // The hint keeps every cell's byte with bit 0x40 removed, so given and open entry
            // cells share the same hint range.
            this.hints[i / (this.columns * this.blockHeight)][i % this.columns / this.blockWidth][i % (this.columns * this.blockHeight)
                    / this.columns][i % this.columns % this.blockWidth] = data[offset + i] & -65;
            if ((data[offset + i] & 64) != 0) {
                ++this.openCount;
            }
            // Only entry cells, whose hint is below `maxLevel`, count toward `totalCells`. Blank
            // tiles (10) and clue cells (above 10) are excluded.
            if (this.hints[i / (this.columns * this.blockHeight)][i % this.columns / this.blockWidth][i % (this.columns * this.blockHeight)
                    / this.columns][i % this.columns % this.blockWidth] < this.maxLevel) {
                ++this.totalCells;
            }
        }
    }

    /**
     * The array length is two values per cell plus two per clue pair plus the header. The header
     * holds the number of clue values, which is twice the number of pairs, as `loadState` expects.
     */
    public final int[] saveGrid() {
        int[] values = new int[(this.columns * this.rows << 1) + (this.clueCounts.length << 1) + 1];

        int i = 0;
        for (values[0] = this.clueCounts.length << 1; i < this.clueCounts.length << 1; ++i) {
            values[i + 1] = this.clueCounts[i / 2][i % 2];
        }
        int offset = 1 + (this.clueCounts.length << 1);
        for (i = 0; i < this.columns * this.rows; ++i) {
            int row = i / this.blockHeight;
            int col = i % this.blockWidth;
            values[offset + i] = this.state[0][0][row][col];
            values[offset + this.columns * this.rows + i] = this.hints[0][0][row][col];
        }
        return values;
    }

    /**
     * `blockRow` and `cellRow` are used as the row and column of the checked cell. An empty cell
     * always passes. Otherwise the value is rejected when it repeats in its segment, when a clue
     * total is exceeded, or when a fully filled segment misses its clue total. A rejected check on
     * the cursor cell also increments `moveCount`.
     */
    public final boolean isValidCell(int blockY, int blockX, int blockRow, int cellRow, int cellValue) {
        boolean valid = true;
        if ((this.state[0][0][blockRow][cellRow] & 255) == 0) {
            return true;
        }

        int currentCol = cellRow;
        int currentRow = blockRow;
        int sum = 0;
        int knownEntries = 0;
        int totalEntries = 0;

        // run to the end of the horizontal segment, then walk back to its clue cell
        for (; currentCol < this.blockWidth && (this.hints[0][0][currentRow][currentCol] & 255) < 10; ++currentCol) {
            ;
        }
        --currentCol;
        // Walks back left through the whole segment, summing filled cells and counting empty ones.
        // The loop stops at column 0 without counting it, so afterwards `currentCol` points at the
        // cell left of the segment.
        for (; currentCol > 0 && (this.hints[0][0][currentRow][currentCol] & 255) < 10; --currentCol) {
            ++totalEntries;
            if ((this.state[0][0][currentRow][currentCol] & 255) != 0) {
                ++knownEntries;
                sum += this.state[0][0][currentRow][currentCol] & 255;
            }

            if ((this.state[0][0][currentRow][currentCol] & 255) == cellValue && currentCol != cellRow) {
                valid = false;
            }
        }
        // clue cells are numbered from 11 upwards in the hints grid
        if ((this.hints[0][0][currentRow][currentCol] & 255) > 10 && knownEntries == totalEntries
                && this.clueCounts[(this.hints[0][0][currentRow][currentCol] & 255) - 11][0] != 0
                && this.clueCounts[(this.hints[0][0][currentRow][currentCol] & 255) - 11][0] != sum) {
            valid = false;
        } else if ((this.hints[0][0][currentRow][currentCol] & 255) > 10
                && this.clueCounts[(this.hints[0][0][currentRow][currentCol] & 255) - 11][0] != 0
                && sum > this.clueCounts[(this.hints[0][0][currentRow][currentCol] & 255) - 11][0]) {
            valid = false;
        }

        int columnSum = 0;
        int columnKnown = 0;
        int columnTotal = 0;

        // same check for the vertical segment
        for (; currentRow < this.blockHeight && (this.hints[0][0][currentRow][cellRow] & 255) < 10; ++currentRow) {
            ;
        }
        --currentRow;
        for (; currentRow > 0 && (this.hints[0][0][currentRow][cellRow] & 255) < 10; --currentRow) {
            ++columnTotal;
            if ((this.state[0][0][currentRow][cellRow] & 255) != 0) {
                ++columnKnown;
                columnSum += this.state[0][0][currentRow][cellRow] & 255;
            }

            if ((this.state[0][0][currentRow][cellRow] & 255) == cellValue && currentRow != blockRow) {
                valid = false;
            }
        }

        if ((this.hints[0][0][currentRow][cellRow] & 255) > 10 && columnKnown == columnTotal
                && this.clueCounts[(this.hints[0][0][currentRow][cellRow] & 255) - 11][1] != 0
                && this.clueCounts[(this.hints[0][0][currentRow][cellRow] & 255) - 11][1] != columnSum) {
            valid = false;
        } else if ((this.hints[0][0][currentRow][cellRow] & 255) > 10
                && this.clueCounts[(this.hints[0][0][currentRow][cellRow] & 255) - 11][1] != 0
                && columnSum > this.clueCounts[(this.hints[0][0][currentRow][cellRow] & 255) - 11][1]) {
            valid = false;
        }

        // The cursor is split into block and in-block coordinates so it can be compared with the
        // parameters of the checked cell.
        if (!valid) {
            int cursorBlockY = this.cursorY / this.blockHeight;
            int cursorBlockX = this.cursorX / this.blockWidth;
            int cursorRow = this.cursorY % this.blockHeight;
            int cursorCol = this.cursorX % this.blockWidth;
            if (cursorBlockY == blockY && cursorBlockX == blockX && cursorCol == cellRow && cursorRow == blockRow) {
                ++this.moveCount;
            }
        }

        return valid;
    }

    /**
     * Places the cursor on the first cell in row-major order whose hint low byte is above 0 and
     * below `maxLevel`. If no cell qualifies, the cursor stays where it was.
     */
    public final void selectFirstCell() {
        boolean searching = true;

        for (int i = 0; searching && i < this.blockHeight; ++i) {
            for (int j = 0; searching && j < this.blockWidth; ++j) {
                if ((this.hints[0][0][i][j] & 255) > 0 && this.hints[0][0][i][j] < this.maxLevel) {
                    this.cursorX = j;
                    this.cursorY = i;
                    searching = false;
                }
            }
        }
    }

    /**
     * Scrolls the view so the cursor's column and row move the board by `cellWidth` and
     * `cellHeight` per step. A cursor index of 15 instead pins that axis so the layout's far edge
     * meets the canvas edge. The translation is applied before the background, frame and cells, so
     * all of them move together.
     */
    public final void paintBoard(Graphics graphics) {
        SudokuScreens.boardOffsetX = -(this.cursorX * cellWidth);
        SudokuScreens.boardOffsetY = -(this.cursorY * cellHeight);
        if (this.cursorX == 15) {
            SudokuScreens.boardOffsetX = LevelPack.canvasWidth - 176;
        }

        if (this.cursorY == 15) {
            SudokuScreens.boardOffsetY = LevelPack.canvasHeight - 220;
        }

        graphics.translate(SudokuScreens.boardOffsetX, SudokuScreens.boardOffsetY);
        ImageTools.drawAligned(graphics, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0, 0);
        ImageTools.drawAligned(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), SudokuScreens.getOffsetX(), SudokuScreens.getOffsetY(), 0);

        for (int rowIndex = 0; rowIndex < this.blockHeight; ++rowIndex) {
            for (int colIndex = 0; colIndex < this.blockWidth; ++colIndex) {
                int cellX = this.originX + this.cellSize * colIndex;
                int cellY = this.originY + this.cellSize * rowIndex;
                // Blank tiles are drawn even while paused. Every other cell is hidden behind a
                // blank block (index 35) while paused.
                if ((this.hints[0][0][rowIndex][colIndex] & 255) == 10) {
                    this.tileSprite.setPosition(cellX, cellY);
                    this.tileSprite.setFrame(7);
                    this.tileSprite.paint(graphics);
                } else if (!SudokuCanvas.paused) {
                    if ((this.hints[0][0][rowIndex][colIndex] & 255) > 10) {
                        graphics.drawImage(blockImage2, cellX, cellY, 0);
                        // The horizontal total is drawn upper right and the vertical total lower
                        // left; a total of 0 is not drawn.
                        if (this.clueCounts[(this.hints[0][0][rowIndex][colIndex] & 255) - 11][0] != 0) {
                            this.drawNumber(graphics, this.clueCounts[(this.hints[0][0][rowIndex][colIndex] & 255) - 11][0], cellX + 10, cellY + 2, false);
                        }

                        if (this.clueCounts[(this.hints[0][0][rowIndex][colIndex] & 255) - 11][1] != 0) {
                            this.drawNumber(graphics, this.clueCounts[(this.hints[0][0][rowIndex][colIndex] & 255) - 11][1], cellX + 5, cellY + 8, false);
                        }
                    } else if ((this.state[0][0][rowIndex][colIndex] & 255) == 0) {
                        drawBlock(graphics, cellX, cellY, 35, 0);
                        graphics.setColor(16758539);
                        // Pencil marks are drawn as a 3x3 grid of 1-pixel dots spaced 4 pixels
                        // apart. Bit 0 is the top-left dot, and the bits go left to right, then
                        // top to bottom.
                        int cellMask = GameScreen.getPencilMarks(this.state[0][0][rowIndex][colIndex]);
                        if (cellMask != 0) {
                            int cellDx;
                            int cellDy;
                            for (cellDy = 0; cellDy < 3; ++cellDy) {
                                for (cellDx = 0; cellDx < 3; ++cellDx) {
                                    if ((cellMask & 1) != 0) {
                                        graphics.fillRect(cellX + 2 + (cellDx << 2), cellY + 2 + (cellDy << 2), 1, 1);
                                    }
                                    cellMask >>= 1;
                                }
                            }
                        }
                    } else if ((this.state[0][0][rowIndex][colIndex] & 536870912) == 536870912 && (this.state[0][0][rowIndex][colIndex] & 1073741824) == 1073741824) {
                        drawBlock(graphics, cellX, cellY, (this.state[0][0][rowIndex][colIndex] & 255) - 1, 4);
                    } else if ((this.state[0][0][rowIndex][colIndex] & 536870912) == 536870912) {
                        drawBlock(graphics, cellX, cellY, (this.state[0][0][rowIndex][colIndex] & 255) - 1, 3);
                    } else if ((this.state[0][0][rowIndex][colIndex] & 1073741824) == 1073741824) {
                        drawBlock(graphics, cellX, cellY, (this.state[0][0][rowIndex][colIndex] & 255) - 1, 2);
                    } else {
                        drawBlock(graphics, cellX, cellY, (this.state[0][0][rowIndex][colIndex] & 255) - 1, 0);
                    }
                } else {
                    drawBlock(graphics, cellX, cellY, 35, 0);
                }
            }
        }

    }

    /**
     * Runs only after the cursor has moved. An empty cell with the option on gets a centred flag
     * and pencil-mark sprites, whose frame number equals the bit position. Any other cell gets the
     * hint frame, plus a focus rectangle at the saved cursor while `dirty` is set.
     */
    public final void paintOverlay(Graphics graphics) {
        if (this.cursorMoved) {
            int cursorX = this.originX + this.cursorX * this.cellSize;
            int cursorY = this.originY + this.cursorY * this.cellSize;

            int blockRow = this.cursorY / this.blockHeight;
            int blockCol = this.cursorX / this.blockWidth;
            int cellRow = this.cursorY % this.blockHeight;
            int cellCol = this.cursorX % this.blockWidth;

            if ((this.state[blockRow][blockCol][cellRow][cellCol] & 255) == 0 && this.optionEnabled) {
                graphics.setColor(16711680);
                ImageTools.drawAligned(graphics, flagImage, 0, 0, flagImage.getWidth(), flagImage.getHeight(), cursorX + 8, cursorY + 8, 3);

                int cellMask = GameScreen.getPencilMarks(this.state[blockRow][blockCol][cellRow][cellCol]);
                if (cellMask != 0) {
                    int cellDx;
                    int cellDy;
                    for (cellDy = 0; cellDy < 3; ++cellDy) {
                        for (cellDx = 0; cellDx < 3; ++cellDx) {
                            if ((cellMask & 1) != 0) {
                                // The sprite is placed at an 8-pixel pitch starting 3 pixels
                                // before the cell, matching the 3x3 order used in `paintBoard`.
                                this.cursorSprite.setPosition(cursorX - 3 + (cellDx << 3), cursorY - 3 + (cellDy << 3));
                                this.cursorSprite.setFrame(cellDy * 3 + cellDx);
                                this.cursorSprite.paint(graphics);
                            }

                            cellMask >>= 1;
                        }
                    }
                }
            } else {
                hintSprite.setPosition(cursorX - 2, cursorY - 2);
                hintSprite.setFrame(0);
                hintSprite.paint(graphics);
                if (this.dirty) {
                    int savedX = this.originX + this.savedCursorX * this.cellSize;
                    int savedY = this.originY + this.savedCursorY * this.cellSize;
                    drawFocusRect(graphics, this.undoStep, savedX, savedY);
                }
            }
        }

    }

    /**
     * Steps left through non-entry cells (hint 10 or more) in the cursor's row. If it runs out at
     * column 0, or starts there, the cursor wraps to `columns - 1` and walks left to the row's
     * last entry cell. For example, from column 2 with non-entry cells at 1 and 0, the cursor
     * wraps.
     */
    public final void moveCursorLeft() {
        int cellRow = this.cursorY % this.blockHeight;
        boolean done = false;
        if (this.cursorX > 0) {
            // The pre-decrement moves the cursor before each test, so the loop ends on the first
            // entry cell it reaches.
            while (!done && (this.hints[0][0][cellRow][--this.cursorX % this.blockWidth] & 255) >= 10) {
                if (this.cursorX <= 0) {
                    done = true;
                }
            }

            this.cursorMoved = true;
        } else {
            done = true;
        }

        if (done) {
            this.cursorX = this.columns - 1;
            cellRow = this.cursorY % this.blockHeight;

            // When the row has no entry cell, this walk stops at column 0.
            while ((this.hints[0][0][cellRow][this.cursorX % this.blockWidth] & 255) >= 10 && this.cursorX > 0) {
                --this.cursorX;
            }

            this.cursorMoved = true;
        }

    }

    /**
     * Mirrors `moveCursorLeft`: it steps right through non-entry cells and wraps to column 0 after
     * `blockWidth - 1`, then walks right to the row's first entry cell.
     */
    public final void moveCursorRight() {
        int cellRow = this.cursorY % this.blockHeight;
        boolean done = false;
        if (this.cursorX < this.blockWidth - 1) {
            while (!done && (this.hints[0][0][cellRow][++this.cursorX % this.blockWidth] & 255) >= 10) {
                if (this.cursorX >= this.blockWidth - 1) {
                    done = true;
                }
            }

            this.cursorMoved = true;
        } else {
            done = true;
        }

        if (done) {
            this.cursorX = 0;
            cellRow = this.cursorY % this.blockHeight;

            while ((this.hints[0][0][cellRow][this.cursorX % this.blockWidth] & 255) >= 10 && this.cursorX < this.blockWidth - 1) {
                ++this.cursorX;
            }

            this.cursorMoved = true;
        }

    }

    /**
     * Steps up through non-entry cells in the cursor's column. At the top it wraps to row `columns
     * - 1` and walks up to the column's last entry cell.
     */
    public final void moveCursorUp() {
        int cellCol = this.cursorX % this.blockWidth;
        boolean done = false;
        if (this.cursorY > 0) {
            while (!done && (this.hints[0][0][--this.cursorY % this.blockHeight][cellCol] & 255) >= 10) {
                if (this.cursorY <= 0) {
                    done = true;
                }
            }

            this.cursorMoved = true;
        } else {
            done = true;
        }

        if (done) {
            this.cursorY = this.columns - 1;
            cellCol = this.cursorX % this.blockWidth;

            while ((this.hints[0][0][this.cursorY % this.blockHeight][cellCol] & 255) >= 10 && this.cursorY > 0) {
                --this.cursorY;
            }

            this.cursorMoved = true;
        }

    }

    /**
     * Steps down through non-entry cells in the cursor's column. At the bottom it wraps to row 0
     * and walks down to the column's first entry cell.
     */
    public final void moveCursorDown() {
        int cellCol = this.cursorX % this.blockWidth;
        boolean done = false;
        if (this.cursorY < this.blockWidth - 1) {
            while (!done && (this.hints[0][0][++this.cursorY % this.blockHeight][cellCol] & 255) >= 10) {
                if (this.cursorY >= this.blockHeight - 1) {
                    done = true;
                }
            }

            this.cursorMoved = true;
        } else {
            done = true;
        }

        if (done) {
            this.cursorY = 0;
            cellCol = this.cursorX % this.blockWidth;

            while ((this.hints[0][0][this.cursorY % this.blockHeight][cellCol] & 255) >= 10 && this.cursorY < this.blockHeight - 1) {
                ++this.cursorY;
            }

            this.cursorMoved = true;
        }

    }

    /**
     * A value of `maxLevel` or more selects a flipped piece. For example, 13 with `maxLevel` 10
     * becomes 10 - 1 - 3 = 6, and every coordinate from `buildCoordinates` is mirrored.
     * `mirrorMode` 1 flips both axes, 2 only vertically and 3 only horizontally; any other value
     * leaves the coordinates unchanged. Each resulting cell is then drawn in the normal or the
     * selected style.
     */
    public final void paintCell(Graphics graphics, int value, boolean selected, boolean obstacle, int digitColor) {
        int cellValue = value % this.maxLevel;
        boolean flipState = value >= this.maxLevel;
        if (flipState) {
            cellValue = this.maxLevel - 1 - cellValue;
        }

        int[][] coords = this.buildCoordinates(cellValue);
        int offsetX = 0;

        for (int i = 0; i < coords.length; ++i) {
            offsetX = flipState ? this.width - coords[i][1] - 1 : coords[i][1];
            int offsetY = flipState ? this.height - coords[i][0] - 1 : coords[i][0];
            int cellX = flipState ? this.blockWidth - coords[i][2] - 1 : coords[i][2];
            int cellY = flipState ? this.blockHeight - coords[i][3] - 1 : coords[i][3];
            switch (this.mirrorMode) {
            case 1:
                offsetX = this.width - offsetX - 1;
                offsetY = this.height - offsetY - 1;
                cellX = this.blockWidth - cellX - 1;
                cellY = this.blockHeight - cellY - 1;
                break;
            case 2:
                offsetY = this.height - offsetY - 1;
                cellY = this.blockHeight - cellY - 1;
                break;
            case 3:
                offsetX = this.width - offsetX - 1;
                cellX = this.blockWidth - cellX - 1;
            }

            int pixelX = this.originX + this.cellSize * cellX;
            int pixelY = this.originY + this.cellSize * cellY;
            // Obstacles and blank tiles use `blockImage` anchored top-left when selected, and the
            // blank tile frame otherwise.
            if (obstacle) {
                if (selected) {
                    graphics.drawImage(blockImage, pixelX, pixelY, 20);
                } else {
                    this.tileSprite.setPosition(pixelX, pixelY);
                    this.tileSprite.setFrame(7);
                    this.tileSprite.paint(graphics);
                }
            } else if ((this.hints[0][0][cellY][cellX] & 255) == 10) {
                if (selected) {
                    graphics.drawImage(blockImage, pixelX, pixelY, 20);
                } else {
                    this.tileSprite.setPosition(pixelX, pixelY);
                    this.tileSprite.setFrame(7);
                    this.tileSprite.paint(graphics);
                }
            } else if ((this.hints[0][0][cellY][cellX] & 255) > 10) {
                if (selected) {
                    graphics.drawImage(blockImageAlt, pixelX, pixelY, 0);
                } else {
                    graphics.drawImage(blockImage2, pixelX, pixelY, 0);
                }
            } else if ((this.state[0][0][cellY][cellX] & 255) == 0) {
                // The selected styles match the unselected ones from `paintBoard` with a different
                // index: 5 for 0, 9 for 4, 8 for 3 and 7 for 2.
                if (selected) {
                    drawBlock(graphics, pixelX, pixelY, 35, 5);
                } else {
                    drawBlock(graphics, pixelX, pixelY, 35, 0);
                }
            } else if ((this.state[0][0][cellY][cellX] & 536870912) == 536870912 && (this.state[0][0][cellY][cellX] & 1073741824) == 1073741824) {
                if (selected) {
                    drawBlock(graphics, pixelX, pixelY, (this.state[0][0][cellY][cellX] & 255) - 1, 9);
                } else {
                    drawBlock(graphics, pixelX, pixelY, (this.state[0][0][cellY][cellX] & 255) - 1, 4);
                }
            } else if ((this.state[0][0][cellY][cellX] & 536870912) == 536870912) {
                if (selected) {
                    drawBlock(graphics, pixelX, pixelY, (this.state[0][0][cellY][cellX] & 255) - 1, 8);
                } else {
                    drawBlock(graphics, pixelX, pixelY, (this.state[0][0][cellY][cellX] & 255) - 1, 3);
                }
            } else if ((this.state[0][0][cellY][cellX] & 1073741824) == 1073741824) {
                if (selected) {
                    drawBlock(graphics, pixelX, pixelY, (this.state[0][0][cellY][cellX] & 255) - 1, 7);
                } else {
                    drawBlock(graphics, pixelX, pixelY, (this.state[0][0][cellY][cellX] & 255) - 1, 2);
                }
            } else if (selected) {
                drawBlock(graphics, pixelX, pixelY, (this.state[0][0][cellY][cellX] & 255) - 1, 5);
            } else {
                drawBlock(graphics, pixelX, pixelY, (this.state[0][0][cellY][cellX] & 255) - 1, 0);
            }
        }

    }
}
