/*
 * Colour-coded board that loads cells from a byte grid or an int array, saves them back in the int
 * layout, and paints them. Both loaders walk cells in row-major order and split each index into
 * block row, block column, row inside the block and column inside the block. After the cells come
 * rows of nine tile entries, and the row picked by the settings language index becomes the palette
 * that paintBoard uses for cell values 1 to 9. saveGrid writes state, hints and tiles in the same
 * order loadState reads them, so its output can be loaded again.
 */
import javax.microedition.lcdui.Graphics;

public final class Grid extends BoardView {
    /**
     * Colour for each cell value: value v is drawn with palette[v - 1], so values run from 1 to 9.
     */
    public int[] palette = new int[9];
    /**
     * Number of nine-entry tile rows found after the cell data in the last loaded array.
     */
    private int extraCount;
    /**
     * One row of nine entries per tile set; the selected row is passed to setPalette.
     */
    private int[][] tiles;

    Grid(BaseFont game) {
        super(game, false);
    }
    final void loadGrid(byte[] gridData) {
        // With 9 columns and 3 by 3 blocks, index 40 (row 4, column 4) maps to block row 40 / 27 =
        // 1, block column 4 / 3 = 1, inner row 13 / 9 = 1 and inner column 4 % 3 = 1.
        int total = this.columns * this.rows;
        for (int i = 0; i < total; i++) {
            // A byte with bit 64 set is stored with that bit cleared and 0x40000000 set instead,
            // so 69 becomes 5 | 0x40000000; a byte without bit 64 leaves the cell 0.
            this.setCell(
                i / (this.columns * this.blockHeight),
                (i % this.columns) / this.blockWidth,
                (i % (this.columns * this.blockHeight)) / this.columns,
                (i % this.columns) % this.blockWidth,
                (gridData[i] & 64) == 0 ? 0 : (gridData[i] & 0xFFFFFFBF) | 0x40000000);
            // Hints receive the value with bit 64 removed whether or not the cell itself was
            // stored.
            this.hints[i / (this.columns * this.blockHeight)][(i % this.columns) / this.blockWidth][(i % (this.columns * this.blockHeight)) / this.columns][(i % this.columns) % this.blockWidth] = gridData[i] & 0xFFFFFFBF;
            if ((gridData[i] & 64) != 0) {
                this.openCount++;
            }
        }
        // Bytes beyond the first columns * columns form tile rows of nine; with 9 columns and 108
        // bytes that gives (108 - 81) / 9 = 3 rows, and any remainder is dropped by integer
        // division.
        this.extraCount = (gridData.length - this.columns * this.columns) / 9;
        this.tiles = new int[this.extraCount][9];
        for (int i = 0; i < this.extraCount; i++) {
            for (int j = 0; j < 9; j++) {
                this.tiles[i][j] = gridData[this.columns * this.columns + i * 9 + j];
            }
        }
        // getLanguageIndex must be below extraCount, or the array access throws.
        this.setPalette(this.tiles[GameSettings.getInstance().getLanguageIndex()]);
    }
    public final void loadState(int[] stateData, int difficulty) {
        int total = this.columns * this.rows;
        for (int i = 0; i < total; i++) {
            // The int layout holds columns * rows state values, then as many hint values, then the
            // tile rows.
            this.state[i / (this.columns * this.blockHeight)][(i % this.columns) / this.blockWidth][(i % (this.columns * this.blockHeight)) / this.columns][(i % this.columns) % this.blockWidth] = stateData[i];
            this.hints[i / (this.columns * this.blockHeight)][(i % this.columns) / this.blockWidth][(i % (this.columns * this.blockHeight)) / this.columns][(i % this.columns) % this.blockWidth] = stateData[total + i];
        }
        // Tile rows are counted after twice the cell count; on a 9 by 9 grid an array of 162 + 18
        // entries gives two rows.
        this.extraCount = (stateData.length - (this.columns * this.rows << 1)) / 9;
        this.tiles = new int[this.extraCount][9];
        for (int i = 0; i < this.extraCount; i++) {
            for (int j = 0; j < 9; j++) {
                this.tiles[i][j] = stateData[(this.columns * this.columns << 1) + i * 9 + j];
            }
        }
        this.setPalette(this.tiles[GameSettings.getInstance().getLanguageIndex()]);
    }
    public final int[] saveGrid() {
        // The shift applies after the multiply, so total is twice the cell count, covering state
        // and hints, and gridSize is one half of it.
        int total = this.columns * this.rows << 1;
        int[] result = new int[total + this.extraCount * 9];
        int gridSize = total / 2;
        for (int i = 0; i < gridSize; i++) {
            result[i] = this.state[i / (this.columns * this.blockHeight)][(i % this.columns) / this.blockWidth][(i % (this.columns * this.blockHeight)) / this.columns][(i % this.columns) % this.blockWidth];
            result[gridSize + i] = this.hints[i / (this.columns * this.blockHeight)][(i % this.columns) / this.blockWidth][(i % (this.columns * this.blockHeight)) / this.columns][(i % this.columns) % this.blockWidth];
        }
        for (int i = 0; i < this.extraCount; i++) {
            for (int j = 0; j < 9; j++) {
                result[total + i * 9 + j] = this.tiles[i][j];
            }
        }
        return result;
    }
    /**
     * Each entry is lowered by 56, so a tile entry of 65 becomes 9; a colors array longer than
     * nine throws.
     */
    public final void setPalette(int[] colors) {
        for (int i = 0; i < colors.length; i++) {
            this.palette[i] = colors[i] + 9 - 65;
        }
    }
    public final void paintBoard(Graphics g) {
        // The background goes at the screen origin and the frame at the SudokuScreens offset
        // before the cells are drawn over them.
        ImageTools.drawAligned(g, this.backgroundImage, 0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 0, 0, 0);
        ImageTools.drawAligned(g, this.frameImage, 0, 0, this.frameImage.getWidth(), this.frameImage.getHeight(), SudokuScreens.getOffsetX(), SudokuScreens.getOffsetY(), 0);
        // Loops run block row, row inside it, block column, column inside it, so cells are painted
        // one screen row at a time from left to right.
        for (int outerY = 0; outerY < this.height; outerY++) {
            for (int innerY = 0; innerY < this.blockHeight; innerY++) {
                for (int outerX = 0; outerX < this.width; outerX++) {
                    for (int innerX = 0; innerX < this.blockWidth; innerX++) {
                        int col = outerX * this.blockWidth + innerX;
                        int row = outerY * this.blockHeight + innerY;
                        // Each cell steps by blockSize + cellGap, and each block boundary crossed
                        // adds cellOffset; with 3-wide blocks column 4 is shifted by one
                        // cellOffset.
                        int px = this.originX + col * (this.blockSize + this.cellGap) + outerX * this.cellOffset;
                        int py = this.originY + row * (this.blockSize + this.cellGap) + outerY * this.cellOffset;
                        // While paused every cell is drawn with code 35, the code empty cells use,
                        // so values and marks stay hidden.
                        if (!SudokuCanvas.paused) {
                            if ((this.state[outerY][outerX][innerY][innerX] & 255) != 0) {
                                // The low byte is the value; bits 0x40000000 and 0x20000000
                                // together pick style 4, the first alone 2, the second alone 3,
                                // and neither 0.
                                if ((this.state[outerY][outerX][innerY][innerX] & 1073741824) == 1073741824) {
                                    if ((this.state[outerY][outerX][innerY][innerX] & 536870912) == 536870912) {
                                        drawBlock(g, px, py, this.palette[(this.state[outerY][outerX][innerY][innerX] & 255) - 1], 4);
                                    } else {
                                        drawBlock(g, px, py, this.palette[(this.state[outerY][outerX][innerY][innerX] & 255) - 1], 2);
                                    }
                                } else if ((this.state[outerY][outerX][innerY][innerX] & 536870912) == 536870912) {
                                    drawBlock(g, px, py, this.palette[(this.state[outerY][outerX][innerY][innerX] & 255) - 1], 3);
                                } else {
                                    drawBlock(g, px, py, this.palette[(this.state[outerY][outerX][innerY][innerX] & 255) - 1], 0);
                                }
                            } else {
                                drawBlock(g, px, py, 35, 0);
                                g.setColor(16758539);
                                int hint;
                                // Pencil marks become a 3 by 3 dot grid, 2 pixels apart and
                                // starting 3 pixels in, lowest bit first; bit k lands at x offset
                                // 3 + 2 * (k % 3) and y offset 3 + 2 * (k / 3), so bit 4 gives a
                                // dot at (5, 5).
                                if ((hint = GameScreen.getPencilMarks(this.state[outerY][outerX][innerY][innerX])) != 0) {
                                    for (int c = 0; c < 3; c++) {
                                        for (int r = 0; r < 3; r++) {
                                            if ((hint & 1) != 0) {
                                                g.fillRect(px + 3 + (r << 1), py + 3 + (c << 1), 1, 1);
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
    public final void paintOverlay(Graphics g) {
        super.paintOverlay(g);
    }
}
