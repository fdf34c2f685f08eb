/*
 * Renders a nine-digit puzzle board onto a MIDP Graphics surface and checks whether a digit
 * clashes with its block, row or column. Cell data lives in the inherited state and hints arrays,
 * indexed [blockRow][blockCol][cellRow][cellCol], where the low byte is the digit and 0 means
 * empty in the paint paths. paintCells redraws the whole board, paintCell draws one diagonal
 * stripe of cells per call so that a run of calls sweeps the board, and paintHint draws the cursor
 * box or pencil marks on top. All three place cells with the same pixel layout built from
 * originX/originY, blockSize, cellGap and cellOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BoardView extends GameBoard {

    /**
     * Extra pixels added once per block boundary passed, so blocks stand further apart than cells
     * inside a block.
     */
    protected int cellOffset = 2;
    /**
     * Pixels between neighbouring cells; each cell step is blockSize + cellGap.
     */
    protected int cellGap = 1;
    /**
     * Pixel origin of the first cell; the constructor adds the screen offsets, so afterwards these
     * hold final screen coordinates.
     */
    protected int originY = 11;
    protected int originX = 2;

    private Image markerImage;
    /**
     * Two-frame sprite cut from image 23: frame 0 marks a vertical neighbour pair and frame 1 a
     * horizontal pair in paintCells flavor 2.
     */
    private FrameSprite marker;

    BoardView(BaseFont glyphs, boolean customFrame) {
	super(3, 3, 3, 3, false, customFrame);
	this.glyphs = glyphs;
	// Caps the sweep position in paintCell: directions below maxLevel run one way, and directions
	// from maxLevel up run mirrored.
	maxLevel = 9;
	originX += SudokuScreens.getOffsetX();
	originY += SudokuScreens.getOffsetY();
	markerImage = SudokuScreens.getImage(23);
	// Frame width is half the image, so the image must hold both marker frames side by side.
	marker = new FrameSprite(markerImage, markerImage.getWidth() / 2, markerImage.getHeight());
    }

    public final void releaseImages() {
	super.releaseImages();
	SudokuScreens.clearImage(23);
	// After this, paintCells with flavor 2 would dereference the null marker, so that flavor must
	// not be painted again on this object.
	marker = null;
    }

    /**
     * Returns false when value already appears elsewhere in the same block, the same grid row or
     * the same grid column; the target cell itself is skipped, so a cell already holding value is
     * not counted against itself. All three scans run to completion rather than stopping at the
     * first clash.
     */
    public boolean isValidCell(int currBlockRow, int currBlockCol, int currCellRow, int currCellCol, int value) {
	boolean result = true;
	for (int y = 0; y < blockHeight; y++) {
	    for (int x = 0; x < blockWidth; x++) {
		if ((state[currBlockRow][currBlockCol][y][x] & 0xff) == value) {
		    if (! (currCellRow == y && currCellCol == x)) {
			result = false;
		    }
		}
	    }
	}
	// Row scan walks every block column and every cell column while currBlockRow and currCellRow
	// stay fixed.
	for (int blCol = 0; blCol < width; blCol++) {
	    for (int cellCol = 0; cellCol < blockWidth; cellCol++) {
		if ((state[currBlockRow][blCol][currCellRow][cellCol] & 0xff) == value) {
		    if (! (currBlockCol == blCol && currCellCol == cellCol)) {
			result = false;
		    }
		}
	    }
	}
	// Column scan keeps currBlockCol and currCellCol fixed and walks every block row and cell row.
	for (int blRow = 0; blRow < height; blRow++) {
	    for (int cellRow = 0; cellRow < blockHeight; cellRow++) {
		if ((state[blRow][currBlockCol][cellRow][currCellCol] & 0xff) == value) {
		    if (! (currBlockRow == blRow && currCellRow == cellRow)) {
			result = false;
		    }
		}
	    }
	}

	// A clash on the cell under the cursor bumps moveCount. The cursor is in whole-grid
	// coordinates: with 3-wide blocks, cursorX 5 splits into block column 1 and cell column 2.
	if (! result) {
	    int oldBlockRow = cursorY / blockHeight;
	    int oldBlockCol = cursorX / blockWidth;
	    int oldCellRow = cursorY % blockHeight;
	    int oldCellCol = cursorX % blockWidth;
	    if (oldBlockRow == currBlockRow && oldBlockCol == currBlockCol && oldCellCol == currCellCol && oldCellRow == currCellRow) {
		moveCount++;
	    }
	}

	return result;
    }

    /**
     * Full redraw with flavor 0, so no markers or highlights.
     */
    public void paintBoard(Graphics g) {
	paintCells(g, true, 0);
    }

    /**
     * flavor picks the extras: 2 adds markers between neighbouring hints that differ by one, 3
     * highlights cells with odd hints, and 4 highlights the two diagonals.
     */
    public final void paintCells(Graphics g, boolean clean, int flavor) {
	ImageTools.drawAligned(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0, 0);
	ImageTools.drawAligned(g, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), SudokuScreens.getOffsetX(),
		SudokuScreens.getOffsetY(), 0);

	for (int blRow = 0; blRow < height; blRow++) {
	    for (int cRow = 0; cRow < blockHeight; cRow++) {
		for (int blCol = 0; blCol < width; blCol++) {
		    for (int cCol = 0; cCol < blockWidth; cCol++) {
			int currX = blCol * blockWidth + cCol;
			int currY = blRow * blockHeight + cRow;
			// For grid column 4 (block column 1, cell column 1 with 3-wide blocks), x = originX +
			// 4*(blockSize+1) + 1*2, the last term being the block gap.
			int x = originX + currX * (blockSize + cellGap) + blCol * cellOffset;
			int y = originY + currY * (blockSize + cellGap) + blRow * cellOffset;
			// While paused, every cell is drawn as frame 35 style 0, so digits and marks are
			// hidden.
			if (! SudokuCanvas.paused) {
			    if (flavor == 2) {
				// Only pairs inside one block are tested, so no marker crosses a block boundary;
				// hints 4 and 5 stacked vertically give a frame-0 marker at (x+2, y+8).
				if (cRow < blockHeight - 1) {
				    int value = hints[blRow][blCol][cRow][cCol] & 0xff;
				    int nextValue = hints[blRow][blCol][cRow + 1][cCol] & 0xff;
				    if (value + 1 == nextValue || nextValue + 1 == value) {
					marker.setPosition(x + 2, (y + 8));
					marker.setFrame(0);
					marker.paint(g);
				    }
				}
				if (cCol < blockWidth - 1) {
				    int value = hints[blRow][blCol][cRow][cCol] & 0xff;
				    int nextValue = hints[blRow][blCol][cRow][cCol + 1] & 0xff;
				    if (value + 1 == nextValue || nextValue + 1 == value) {
					marker.setPosition(x + 8, (y + 2));
					marker.setFrame(1);
					marker.paint(g);
				    }
				}
			    }

			    if ((state[blRow][blCol][cRow][cCol] & 0xff) != 0) {
				// Style for a filled cell comes from two flag bits: both set gives 4, only
				// 0x40000000 gives 2, only 0x20000000 gives 3, and neither gives 1 or 0 depending
				// on the flavor highlight.
				if ((state[blRow][blCol][cRow][cCol] & 0x40000000) == 0x40000000) {
				    if ((state[blRow][blCol][cRow][cCol] & 0x20000000) == 0x20000000) {
					drawBlock(g, x, y, (state[blRow][blCol][cRow][cCol] & 0xff) - 1, 4);
				    } else {
					drawBlock(g, x, y, (state[blRow][blCol][cRow][cCol] & 0xff) - 1, 2);
				    }
				} else {
				    if ((state[blRow][blCol][cRow][cCol] & 0x20000000) == 0x20000000) {
					drawBlock(g, x, y, (state[blRow][blCol][cRow][cCol] & 0xff) - 1, 3);
				    } else {
					// Highlight rule used by every paint method: flavor 3 marks cells whose hint
					// is odd, flavor 4 marks the main diagonal (equal block and cell indices) and
					// the anti-diagonal, e.g. block (0,2) cell (2,0), since 0+2 and 2+0 both equal
					// blockWidth-1.
					if (
					    (flavor == 3 && hints[blRow][blCol][cRow][cCol] % 2 != 0) ||
					    (flavor == 4 && (
						(blRow == blCol && cRow == cCol) ||
						(blRow + blCol == blockWidth - 1 && cRow + cCol == blockWidth - 1)
					    ))
					) {
					    drawBlock(g, x, y, (state[blRow][blCol][cRow][cCol] & 0xff) - 1, 1);
					} else {
					    drawBlock(g, x, y, (state[blRow][blCol][cRow][cCol] & 0xff) - 1, 0);
					}
				    }
				}
			    } else {
				if (
				    (flavor == 3 && hints[blRow][blCol][cRow][cCol] % 2 != 0) ||
				    (flavor == 4 && (
					(blRow == blCol && cRow == cCol) ||
					(blRow + blCol == blockWidth - 1 && cRow + cCol == blockWidth - 1)
				    ))
				) {
				    // Empty cells get frame 35 as background before pencil marks are drawn over
				    // it.
				    drawBlock(g, x, y, 35, 1);
				} else {
				    drawBlock(g, x, y, 35, 0);
				}
				g.setColor( 0xFFB70B);
				int tmpVal;
				// Pencil bits map row-major onto a 3x3 dot pattern two pixels apart: bit 4 gives
				// xi 1, yi 1 and a dot at (x+5, y+5).
				if ((tmpVal = GameScreen.getPencilMarks(state[blRow][blCol][cRow][cCol])) != 0) {
				    for (int yi = 0; yi < 3; yi++) {
					for (int xi = 0; xi < 3; xi++) {
					    if ((tmpVal & 1) != 0) {
						g.fillRect((x + 3 + (xi << 1)), (y + 3 + (yi << 1)), 1, 1);
					    }
					    // Shifting after each test walks bits 0 to 8; higher bits are never looked
					    // at.
					    tmpVal = tmpVal >> 1;
					}
				    }
				}
			    }
			} else {
			    drawBlock(g, x, y, 35, 0);
			}
		    }
		}
	    }
	}
    }

    /**
     * Overlay with flavor 0, so an empty cell under the cursor always shows flagImage rather than
     * questionImage.
     */
    public void paintOverlay(Graphics g) {
	paintHint(g, 0);
    }

    /**
     * Draws one anti-diagonal stripe of cells, so calling it for directions 0 up to 2*maxLevel-1
     * sweeps the board. clean switches cells to the alternate style set, and dirtyRect overwrites
     * the whole stripe with frame 35 style 0.
     */
    public final void paintCell(Graphics g, int direction, boolean clean, boolean dirtyRect, int flavor) {
	// With maxLevel 9, direction 11 gives validPosition 2 and rtl true; it becomes 6 and every
	// coordinate is mirrored, so the stripe painted has grid row plus column 10; directions 9 to
	// 17 cover sums 8 to 16.
	int validPosition = direction % maxLevel;
	boolean rtl = (direction >= maxLevel);
	if (rtl) {
	    validPosition = maxLevel - 1 - validPosition;
	}
	int remaining = validPosition, index = 0;
	// Runs validPosition+1 times: index (grid row) counts up from 0 while remaining (grid column)
	// counts down, so their sum stays fixed; direction 2 visits (0,2), (1,1) and (2,0).
	do {
	    int blRow = index / blockHeight;
	    int blCol = remaining / blockWidth;
	    int cRow = index % blockHeight;
	    int cCol = remaining % blockWidth;
	    blCol = rtl ? (width - blCol - 1) : blCol;
	    blRow = rtl ? (height - blRow - 1) : blRow;
	    cCol = rtl ? (blockWidth - cCol - 1) : cCol;
	    cRow = rtl ? (blockHeight - cRow - 1) : cRow;
	    // mirrorMode mirrors the sweep: 1 flips both axes, 2 flips rows only and 3 flips columns only.
	    switch (mirrorMode) {
	      case 1:
		blCol = width - blCol - 1;
		blRow = height - blRow - 1;
		cCol = blockWidth - cCol - 1;
		cRow = blockHeight - cRow - 1;
		break;
	      case 2:
		blRow = height - blRow - 1;
		cRow = blockHeight - cRow - 1;
		break;
	      case 3:
		blCol = width - blCol - 1;
		cCol = blockWidth - cCol - 1;
		break;
	      default:
		break;
	    }
	    int currX = blCol * blockWidth + cCol;
	    int currY = blRow * blockHeight + cRow;
	    int x = originX + currX * (blockSize + cellGap) + blCol * cellOffset;
	    int y = originY + currY * (blockSize + cellGap) + blRow * cellOffset;
	    // dirtyRect ignores the state and paints every stripe cell as frame 35 style 0.
	    if (! dirtyRect) {
		int value = (state[blRow][blCol][cRow][cCol] & 0xff);
		if (flavor == 6 && value > 0) {
		    // Flavor 6 casts this to Grid, so it is only valid on a Grid instance; the stored
		    // digit is remapped through its palette before a frame is chosen.
		    value = ((Grid) this).palette[value - 1];
		}
		if (value != 0) {
		    // clean selects styles 9, 7, 8, 6 and 5 where the non-clean path uses 4, 2, 3, 1 and 0
		    // for the same flag and highlight combinations.
		    if ((state[blRow][blCol][cRow][cCol] & 0x40000000) == 0x40000000) {
			if (clean) {
			    if ((state[blRow][blCol][cRow][cCol] & 0x20000000) == 0x20000000) {
				drawBlock(g, x, y, value - 1, 9);
			    } else {
				drawBlock(g, x, y, value - 1, 7);
			    }
			} else {
			    if ((state[blRow][blCol][cRow][cCol] & 0x20000000) == 0x20000000) {
				drawBlock(g, x, y, value - 1, 4);
			    } else {
				drawBlock(g, x, y, value - 1, 2);
			    }
			}
		    } else {
			if ((state[blRow][blCol][cRow][cCol] & 0x20000000) == 0x20000000) {
			    if (clean) {
				drawBlock(g, x, y, value - 1, 8);
			    } else {
				drawBlock(g, x, y, value - 1, 3);
			    }
			} else {
			    if (clean) {
				if (
				    (flavor == 3 && hints[blRow][blCol][cRow][cCol] % 2 != 0) ||
				    (flavor == 4 && (
					(blRow == blCol && cRow == cCol) ||
					(blRow + blCol == blockWidth - 1 && cRow + cCol == blockWidth - 1)
				    ))
				) {
				    drawBlock(g, x, y, value - 1, 6);
				} else {
				    drawBlock(g, x, y, value - 1, 5);
				}
			    } else {
				if (
				    (flavor == 3 && hints[blRow][blCol][cRow][cCol] % 2 != 0) ||
				    (flavor == 4 && (
					(blRow == blCol && cRow == cCol) ||
					(blRow + blCol == blockWidth - 1 && cRow + cCol == blockWidth - 1)
				    ))
				) {
				    drawBlock(g, x, y, value - 1, 1);
				} else {
				    drawBlock(g, x, y, value - 1, 0);
				}
			    }
			}
		    }
		} else {
		    if (clean) {
			if (
			    (flavor == 3 && hints[blRow][blCol][cRow][cCol] % 2 != 0) ||
			    (flavor == 4 && (
				(blRow == blCol && cRow == cCol) ||
				(blRow + blCol == blockWidth - 1 && cRow + cCol == blockWidth - 1)
			    ))
			) {
			    drawBlock(g, x, y, 35, 6);
			} else {
			    drawBlock(g, x, y, 35, 5);
			}
		    } else {
			if (
			    (flavor == 3 && hints[blRow][blCol][cRow][cCol] % 2 != 0) ||
			    (flavor == 4 && (
				(blRow == blCol && cRow == cCol) ||
				(blRow + blCol == blockWidth - 1 && cRow + cCol == blockWidth - 1)
			    ))
			) {
			    drawBlock(g, x, y, 35, 1);
			} else {
			    drawBlock(g, x, y, 35, 0);
			}
		    }
		}
	    } else {
		drawBlock(g, x, y, 35, 0);
	    }
	    index++;
	} while (--remaining >= 0);

    }

    /**
     * Draws nothing unless cursorMoved is set. A filled cell, or any cell while optionEnabled is
     * false, gets the hintSprite box two pixels up and left; otherwise the empty cell shows
     * questionImage or flagImage by the flavor highlight, then its pencil marks as cursorSprite
     * frames.
     */
    public final void paintHint(Graphics g, int flavor) {
	if (cursorMoved) {
	    int x = originX + cursorX * (blockSize + cellGap) + cursorX / width * cellOffset;
	    int y = originY + cursorY * (blockSize + cellGap) + cursorY / height * cellOffset;
	    int blRow = cursorY / blockHeight;
	    int blCol = cursorX / blockWidth;
	    int cRow = cursorY % blockHeight;
	    int cCol = cursorX % blockWidth;

	    boolean filled = (state[blRow][blCol][cRow][cCol] & 0xff) != 0;
	    if (filled || ! optionEnabled) {
		hintSprite.setPosition(x - 2, y - 2);
		hintSprite.setFrame(0);
		hintSprite.paint(g);

		// dirty adds a focus rectangle at the saved cursor position, drawn by drawFocusRect with
		// undoStep.
		if (dirty) {
		    int oldX = originX + savedCursorX * (blockSize + cellGap) + savedCursorX / width * cellOffset;
		    int oldY = originY + savedCursorY * (blockSize + cellGap) + savedCursorY / height * cellOffset;
		    drawFocusRect(g, undoStep, oldX, oldY);
		}
	    } else {
		if (
		    (flavor == 3 && hints[blRow][blCol][cRow][cCol] % 2 != 0) ||
		    (flavor == 4 && (
			(blRow == blCol && cRow == cCol) ||
			(blRow + blCol == blockWidth - 1 && cRow + cCol == blockWidth - 1)
		    ))
		) {
		    ImageTools.drawAligned(g, questionImage, 0, 0, questionImage.getWidth(), questionImage.getHeight(), x + 5, y + 6, 3);
		} else {
		    ImageTools.drawAligned(g, flagImage, 0, 0, flagImage.getWidth(), flagImage.getHeight(), x + 5, y + 6, 3);
		}
		g.setColor( 0xFF0000);
		int tmpVal;
		// Marks sit on a 7-pixel pitch: with 3-wide blocks bit 5 gives xi 2, yi 1, value 6, so
		// frame 5 is drawn at (x+10, y+3).
		if ((tmpVal = GameScreen.getPencilMarks(state[blRow][blCol][cRow][cCol])) != 0) {
		    for (int yi = 0; yi < 3; yi++) {
			for (int xi = 0; xi < 3; xi++) {
			    if ((tmpVal & 1) != 0) {
				int value = yi * blockWidth + xi + 1;
				// On a Grid the mark's digit is remapped through the palette; adding 1 here and
				// subtracting 1 at setFrame keeps the frame index zero-based.
				if (this instanceof Grid) {
				    value = ((Grid) this).palette[value - 1] + 1;
				}
				cursorSprite.setPosition(x - 4 + xi * 7, y - 4 + yi * 7);
				cursorSprite.setFrame(value - 1);
				cursorSprite.paint(g);
			    }
			    tmpVal = tmpVal >> 1;
			}
		    }
		}
	    }
	}
    }

}
