/*
 * Shows a scrolling grid of numbered cells. setSize derives columns, visible rows and the scroll
 * limit from the free size and cellCount, so it must run after cellCount is set. The cursor's cell
 * index is (pageIndex + cursorRow) * columns + colScroll, which makes pageIndex a row offset and
 * not a whole page. handleKeyPress moves the cursor with wrap-around and reports a selection
 * through the listener. paint draws the title, the status of the cursor cell, the visible rows and
 * the scroll arrows, and indexes marks and cellDigits without checks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CellGridScreen extends BaseItem implements Drawable {

    private Image cellBgImage;
    private Image noteImage;
    private Image candidateImage;
    private Image candidateAltImage;

    private FrameSprite hintSprite;

    /* Layout dims, computed in setSize(). */
    private int columns;
    private int rows;

    /* Data payload */
    boolean[][] marks;
    /**
     * The value of the selected cell is reported as the event id when the select key is pressed.
     */
    int[] cellValues;
    /**
     * Holds the per-cell value passed to countMarkedCells and renderPackImage for the cursor cell.
     */
    int[] cellDigits;
    /**
     * The number of valid cells. Grid slots at or beyond this index are neither drawn nor
     * selectable.
     */
    int cellCount = 0;

    /* Per-frame drawing sprites */
    private FrameSprite cellSprite;       /* cell backing */
    private FrameSprite noteSprite;       /* status icon strip */
    private FrameSprite altDigitSprite;   /* digits for unmarked cells */
    private FrameSprite digitSprite;      /* digits for marked cells */

    /* Pagination + cursor. Cell index = pageIndex*columns + cursorRow*columns + colScroll. */
    private int pageIndex = 0;
    /**
     * The largest row offset pageIndex may reach, counted in rows.
     */
    private int maxPage;
    private int colScroll = 0;
    private int cursorRow = 0;

    /* Picture render cache — populated on demand from the current cell. */
    private Image cachedImage;

    /* Title + layout-time derived geometry */
    private BaseFont statusFont;
    private BaseFont titleFont;
    private String title;
    private int titleWidth;
    private boolean showIcon;
    private int gridWidth;
    private int gridHeight;

    /**
     * Paged grid of numbered cells with a title line and a status line
     * for the cell under the cursor.
     */
    public CellGridScreen(int width, int height, GameListener listener, String title, boolean showIcon) {
        super(0, 0);
        this.listener = listener;
        focusable = true;
        this.showIcon = showIcon;
        cellBgImage = SudokuScreens.getImage(58);
        // The cell image holds two frames side by side. Frame 0 is used when marks[i][0] is set,
        // frame 1 otherwise.
        cellSprite = new FrameSprite(cellBgImage, cellBgImage.getWidth() / 2, cellBgImage.getHeight());
        noteImage = SudokuScreens.getImage(45);
        // The strip is cut into six frames, and paint uses frames 0 to 2 as status icons.
        noteSprite = new FrameSprite(noteImage, noteImage.getWidth() / 6, noteImage.getHeight());
        candidateImage = SudokuScreens.getImage(59);
        candidateAltImage = SudokuScreens.getImage(60);
        digitSprite = new FrameSprite(candidateImage, candidateImage.getWidth() / 10, candidateImage.getHeight());
        altDigitSprite = new FrameSprite(candidateAltImage, candidateAltImage.getWidth() / 10, candidateAltImage.getHeight());
        SudokuScreens.getImage(63);
        statusFont = SudokuScreens.getFont(2);
        titleFont = SudokuScreens.getFont(3);
        this.title = title;
        titleWidth = titleFont.stringWidth(title);
        Image hintImgInit = SudokuScreens.getImage(63);
        // The hint image holds two frames stacked vertically. Frame 0 is drawn beside the title
        // when the cursor cell lacks mark 0.
        hintSprite = new FrameSprite(hintImgInit, hintImgInit.getWidth(), hintImgInit.getHeight() / 2);
    }

    /** Computes grid column/row counts and the page count from the free dims. */
    public final void setSize(int width, int height) {
        cellSprite.setFrame(0);
        // The horizontal margins take 11 px and each cell occupies its width plus a 4 px gap. For
        // example, a width of 176 with 20 px cells gives (176 - 11) / 24 = 6 columns.
        columns = (width - 4 - 7) / (cellSprite.getWidth() + 4);
        // The top 30 px are kept for the title and status lines, which is where paint starts the
        // grid.
        rows = (height - 30) / (cellSprite.getHeight() + 4);
        gridWidth = columns * (cellSprite.getWidth() + 4);
        gridHeight = rows * (cellSprite.getHeight() + 4);
        bounds = new Rect(0, 0, width, height);
        // maxPage is first the total number of rows, rounded up, and then reduced by the visible
        // rows. For example, 25 cells in 4 columns make 7 rows, and with 5 visible rows the limit
        // is 2.
        maxPage = cellCount / columns;
        if (cellCount % columns != 0) {
            maxPage++;
        }
        maxPage -= rows;
        if (maxPage < 0) {
            maxPage = 0;
        }
    }

    /** Moves the cursor with the direction bits (2/0x40/4/0x20) and reports
     *  the selected cell on 0x102100. Returns 0 when the key was handled. */
    public final int handleKeyPress(int buttons, int delta) {
        // The value 1 means the key was not handled. Each direction or select branch sets it to 0.
        int consumed = 1;
        if ((buttons & 2) != 0) {
            if (cursorRow > 0) {
                cursorRow--;
            } else if (pageIndex > 0) {
                pageIndex--;
            } else {
                // Moving up from the very top wraps to the last scroll position with the cursor on
                // the bottom row. The loop then steps back until the index lies inside cellCount:
                // it moves the column on screens shorter than 145 px and the row otherwise. For
                // example, with 25 cells, 4 columns, 5 rows and maxPage 2, the index is 8 + 16 + 0
                // = 24, which is valid.
                cursorRow = rows - 1;
                pageIndex = maxPage;
                while (pageIndex * columns + cursorRow * columns + colScroll > cellCount - 1) {
                    if (LevelPack.instance.getHeight() < 145) {
                        /* short screens step the column back instead of the row */
                        colScroll--;
                    } else {
                        cursorRow--;
                    }
                }
            }
            consumed = 0;
        } else if ((buttons & 0x40) != 0) {
            if (cursorRow < rows - 1) {
                cursorRow++;
                // Moving onto a row that has no cell at the cursor column wraps the cursor to the
                // top.
                if (pageIndex * columns + cursorRow * columns + colScroll > cellCount - 1) {
                    cursorRow = 0;
                    pageIndex = 0;
                }
            } else if (pageIndex < maxPage) {
                pageIndex++;
                // For example, with 25 cells and 4 columns, scrolling to pageIndex 2 with
                // cursorRow 4 and colScroll 3 gives index 27. That is 3 past the last cell, so
                // colScroll drops to 0 and the index becomes 24.
                if (pageIndex * columns + cursorRow * columns + colScroll > cellCount - 1) {
                    /* pull the cursor back onto the last cell */
                    colScroll -= pageIndex * columns + cursorRow * columns + colScroll - cellCount + 1;
                }
            } else {
                cursorRow = 0;
                pageIndex = 0;
            }
            consumed = 0;
        } else if ((buttons & 4) != 0) {
            if (colScroll > 0) {
                colScroll--;
            } else {
                // Wrapping left lands on the last column, or on the last cell if the final row is
                // partial.
                colScroll = columns - 1;
                if (pageIndex * columns + cursorRow * columns + colScroll > cellCount - 1) {
                    colScroll -= pageIndex * columns + cursorRow * columns + colScroll - cellCount + 1;
                }
            }
            consumed = 0;
        } else if ((buttons & 0x20) != 0) {
            if (colScroll < columns - 1) {
                colScroll++;
                // Moving right past the last cell of a partial row wraps to column 0.
                if (pageIndex * columns + cursorRow * columns + colScroll > cellCount - 1) {
                    colScroll = 0;
                }
            } else {
                colScroll = 0;
            }
            consumed = 0;
        } else if ((buttons & 0x102100) != 0) {
            // The event goes through the inherited id and value fields: id carries the
            // selected cell's value and value is set to 19.
            id = cellValues[pageIndex * columns + cursorRow * columns + colScroll];
            value = 19;
            listener.onEvent(this);
            consumed = 0;
        }
        // The cached picture belongs to the previous cursor cell, so any handled key clears it and
        // paint renders it again.
        if (consumed == 0) {
            cachedImage = null;
        }
        // A repaint is requested even when the key was not handled.
        setRepaintFlags(3);
        return consumed;
    }

    /**
     * Renders the title, the status line of the current cell and the visible
     * page of the grid, each cell with its two-digit number, plus the page
     * arrows and the cursor.
     */
    public final void paint(Graphics g) {
        super.paint(g);
        titleFont.drawString(g, title, 0, 0, Graphics.TOP | Graphics.LEFT, 0);
        // The width of the label is the x position where the status dash, icons and count start.
        int space = statusFont.stringWidth(SudokuMIDlet.getString(79) + ": ");
        statusFont.drawString(g, SudokuMIDlet.getString(79) + ": ", 0, 12 + (noteSprite.getHeight() - statusFont.charHeight('S')) / 2, Graphics.TOP | Graphics.LEFT, 0);
        if (!marks[pageIndex * columns + cursorRow * columns + colScroll][0]) {
            statusFont.drawString(g, "-", space, 12 + (noteSprite.getHeight() - statusFont.charHeight('S')) / 2, Graphics.TOP | Graphics.LEFT, 0);
        }
        if (SudokuCanvas.active) {
            // The count is right-aligned just past the three icon slots.
            int remaining = SudokuScreens.countMarkedCells(cellDigits[pageIndex * columns + cursorRow * columns + colScroll]);
            statusFont.drawString(g, "" + remaining, space + noteSprite.getWidth() * 3 + 5, 12 + (noteSprite.getHeight() - statusFont.charHeight('S')) / 2, Graphics.TOP | Graphics.RIGHT, 0);
        }
        // Marks 0, 1 and 2 of the cursor cell show icon frames 2, 1 and 0 in three slots, each one
        // icon width apart.
        if (marks[pageIndex * columns + cursorRow * columns + colScroll][0]) {
            noteSprite.setFrame(2);
            noteSprite.setPosition(space, 12);
            noteSprite.paint(g);
            if (showIcon) {
                if (cachedImage == null) {
                    // Rendered once per current cell. handleKeyPress clears it.
                    cachedImage = SudokuScreens.renderPackImage(cellDigits[pageIndex * columns + cursorRow * columns + colScroll]);
                }
                g.drawImage(cachedImage, titleWidth + 4, 0, 20);
            }
        } else if (showIcon) {
            hintSprite.setFrame(0);
            hintSprite.setPosition(titleWidth + 4, 0);
            hintSprite.paint(g);
        }
        int x = space + noteSprite.getWidth();
        if (marks[pageIndex * columns + cursorRow * columns + colScroll][1]) {
            noteSprite.setFrame(1);
            noteSprite.setPosition(x, 12);
            noteSprite.paint(g);
        }
        x += noteSprite.getWidth();
        if (marks[pageIndex * columns + cursorRow * columns + colScroll][2]) {
            noteSprite.setFrame(0);
            noteSprite.setPosition(x, 12);
            noteSprite.paint(g);
        }
        for (int j = 0; j < rows; j++) {
            for (int k = 0; k < columns; k++) {
                if (pageIndex * columns + j * columns + k < cellCount) {
                    if (marks[pageIndex * columns + j * columns + k][0]) {
                        cellSprite.setFrame(0);
                    } else {
                        cellSprite.setFrame(1);
                    }
                    // Cells sit on a pitch of their size plus 4 px, starting at (4, 30), which
                    // matches the geometry in setSize.
                    cellSprite.setPosition(4 + k * (cellSprite.getWidth() + 4), 30 + j * (cellSprite.getHeight() + 4));
                    cellSprite.paint(g);
                    /* Two-digit cell number: frame 9 is zero, frame n - 1 is digit n. */
                    boolean solved = marks[pageIndex * columns + j * columns + k][0];
                    int destX = 4 + k * (cellSprite.getWidth() + 4);
                    int destY = 30 + j * (cellSprite.getHeight() + 4);
                    // sourceX is the 1-based cell number; for example, index 11 shows as 12.
                    int sourceX = pageIndex * columns + j * columns + k + 1;
                    Graphics g2 = g;
                    CellGridScreen cg2 = this;
                    int paddingX;
                    // digW is the vertical offset that centres a digit in the cell. paddingX
                    // centres the two digits side by side, and an odd leftover pixel goes to the
                    // left margin.
                    int digW = (cg2.cellSprite.getHeight() - cg2.digitSprite.getHeight()) / 2;
                    paddingX = (cg2.cellSprite.getWidth() - (cg2.digitSprite.getWidth() << 1)) / 2;
                    if ((cg2.cellSprite.getWidth() - (cg2.digitSprite.getWidth() << 1)) % 2 != 0) {
                        paddingX++;
                    }
                    // Numbers below 10 get frame 9, which is zero, as a leading digit. Otherwise
                    // the tens frame is sourceX / 10 - 1; for example, 12 gives frame 0, which is
                    // digit 1.
                    if (sourceX < 10) {
                        if (solved) {
                            cg2.digitSprite.setPosition(destX + paddingX, destY + digW);
                            cg2.digitSprite.setFrame(9);
                            cg2.digitSprite.paint(g2);
                        } else {
                            cg2.altDigitSprite.setPosition(destX + paddingX, destY + digW);
                            cg2.altDigitSprite.setFrame(9);
                            cg2.altDigitSprite.paint(g2);
                        }
                    } else if (solved) {
                        cg2.digitSprite.setPosition(destX + paddingX, destY + digW);
                        cg2.digitSprite.setFrame(sourceX / 10 - 1);
                        cg2.digitSprite.paint(g2);
                    } else {
                        cg2.altDigitSprite.setPosition(destX + paddingX, destY + digW);
                        cg2.altDigitSprite.setFrame(sourceX / 10 - 1);
                        cg2.altDigitSprite.paint(g2);
                    }
                    if (solved) {
                        cg2.digitSprite.setPosition(destX + paddingX + cg2.digitSprite.getWidth(), destY + digW);
                        // The units frame is (sourceX - 1) % 10. For example, 12 gives frame 1,
                        // which is digit 2, and 20 gives frame 9, which is zero.
                        cg2.digitSprite.setFrame((sourceX - 1) % 10);
                        cg2.digitSprite.paint(g2);
                    } else {
                        cg2.altDigitSprite.setPosition(destX + paddingX + cg2.digitSprite.getWidth(), destY + digW);
                        cg2.altDigitSprite.setFrame((sourceX - 1) % 10);
                        cg2.altDigitSprite.paint(g2);
                    }
                }
            }
        }
        // The upper arrow appears while rows are scrolled off above, and the lower arrow while
        // more rows remain below.
        if (pageIndex > 0) {
            ImageTools.drawSlantedLine(g, gridWidth + 4, 30, 3, 16, 16777215);
        }
        if (pageIndex < maxPage) {
            ImageTools.drawSlantedLine(g, gridWidth + 4, (30 + gridHeight) - 4, 3, 32, 16777215);
        }
        // The cursor marker sits just inside the left edge of the cursor cell, centred vertically.
        ImageTools.drawSlantedLine(g, 4 + colScroll * (cellSprite.getWidth() + 4) + 1, 30 + cursorRow * (cellSprite.getHeight() + 4) + cellSprite.getHeight() / 2, 4, 8, 14942220);
    }
}
