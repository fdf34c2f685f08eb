/*
 * Draws and checks a puzzle grid stored as state[sector][block][cellY][cellX], where a cell's
 * screen row is sector*blockHeight+cellY and its screen column is block*blockWidth+cellX. The low
 * byte of each state word is the digit, with 0 meaning empty, and two high flag bits pick the tile
 * style. A hints array of the same shape orders neighbouring cells inside a block. isValidCell
 * counts clashes in the block, row and column, plus neighbours whose digit order disagrees with
 * their hint order. paintBoard draws every tile and then, in a second pass, the markers from
 * paintEdges; paintOverlay draws the cursor and repaints the edges it covers, and paintCell
 * redraws the cells that buildCoordinates returns, flipped by mirrorMode.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board8x8 extends GameBoard
{
  /**
   * Extra pixels added once per block boundary crossed, so blocks sit cellGapX apart across and
   * cellGapY apart down, on top of the regular cell pitch.
   */
  private int cellGapX = 1;
  private int cellGapY = 1;

  /**
   * Added to blockSize to give the pitch between neighbouring cells, as used in the x and y
   * formulas of paintBoard, paintOverlay and paintCell.
   */
  private int cellPad = 2;

  /**
   * Board origin before the constructor adds the screen offsets; every cell position is measured
   * from it.
   */
  private int originY = 11;
  private int originX = 3;
  private Image tileImage;
  /**
   * Sprite over tileImage split into four equal frames side by side; paintEdges uses frames 0 and
   * 2 between columns and frames 1 and 3 between rows.
   */
  private FrameSprite edgeSprite;

  Board8x8(final BaseFont glyphs)
  {
    super(2, 4, 4, 2, false, true);
    this.glyphs = glyphs;
    // Shifts the board by the same screen offset that paintBoard uses for the frame image, so the
    // cells stay aligned with the frame.
    this.originX += SudokuScreens.getOffsetX();
    this.originY += SudokuScreens.getOffsetY();
    // paintCell uses maxLevel to split selectedCell into an order and a reverse flag.
    maxLevel = 8;
    tileImage = SudokuScreens.getImage(24);
    // Each frame is a quarter of the image width and the full image height, so the image holds
    // four marker frames in one row.
    edgeSprite = new FrameSprite(tileImage, tileImage.getWidth() / 4, tileImage.getHeight());
  }

  public final void releaseImages()
  {
    // Frees image slot 24 and drops both references before the base class releases its own images;
    // paintEdges dereferences edgeSprite, so no edge painting should follow this call.
    SudokuScreens.clearImage(24);
    tileImage = null;
    edgeSprite = null;
    super.releaseImages();
  }

  /**
   * Returns true when nothing clashes: cellValue is checked against the other cells of the block,
   * of the screen row and of the screen column, and each in-block neighbour is checked for a digit
   * order that contradicts its hint order. A match at the selected position itself is skipped, so
   * the cell never clashes with its own stored value.
   */
  public final boolean isValidCell(final int selectedSector, final int selectedBlock, final int selectedCellY, final int selectedCellX, final int cellValue)
  {
    int valueCount = 0;
    int blockWidthIndex;

    for (int blockHeightIndex = 0; blockHeightIndex < blockHeight; blockHeightIndex++)
    {
      for (blockWidthIndex = 0; blockWidthIndex < blockWidth; blockWidthIndex++)
      {
        if ((state[selectedSector][selectedBlock][blockHeightIndex][blockWidthIndex] & 0xff) == cellValue)
        {
          final boolean sameCell = ((selectedCellY == blockHeightIndex) && (selectedCellX == blockWidthIndex));

          if (!sameCell)
          {
            valueCount++;
          }
        }
      }
    }

    // Row check: the same cellY in every block of this sector, which together make one screen row.
    for (int blockIndex = 0; blockIndex < width; blockIndex++)
    {
      for (blockWidthIndex = 0; blockWidthIndex < blockWidth; blockWidthIndex++)
      {
        if ((state[selectedSector][blockIndex][selectedCellY][blockWidthIndex] & 0xff) == cellValue)
        {
          final boolean sameCell = ((selectedBlock == blockIndex) && (selectedCellX == blockWidthIndex));

          if (!sameCell)
          {
            valueCount++;
          }
        }
      }
    }

    // Column check: the same block and cellX in every sector, which together make one screen
    // column.
    for (int sectorIndex = 0; sectorIndex < height; sectorIndex++)
    {
      for (int blockHeightIndex = 0; blockHeightIndex < blockHeight; blockHeightIndex++)
      {
        if ((state[sectorIndex][selectedBlock][blockHeightIndex][selectedCellX] & 0xff) == cellValue)
        {
          final boolean sameCell = ((selectedSector == sectorIndex) && (selectedCellY == blockHeightIndex));

          if (!sameCell)
          {
            valueCount++;
          }
        }
      }
    }

    // Order checks compare the digit already stored in the selected cell, not cellValue, with each
    // neighbour inside the same block; neighbours across a block boundary are never compared,
    // which matches where paintEdges draws markers.
    if (selectedCellX < (blockWidth - 1))
    {
      final int v1 = (state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff);
      final int v2 = (state[selectedSector][selectedBlock][selectedCellY][selectedCellX + 1] & 0xff);
      final int h1 = (hints[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff);
      final int h2 = (hints[selectedSector][selectedBlock][selectedCellY][selectedCellX + 1] & 0xff);

      // A clash needs both digits set and strictly opposite orderings: v1=3 and v2=5 with h1=7 and
      // h2=2 count one clash, while equal digits or equal hints count nothing.
      if ((v1 != 0) && (v2 != 0) && ((v1 < v2 && h1 > h2) || (v1 > v2 && h1 < h2)))
      {
        valueCount++;
      }
    }

    if (selectedCellY < (blockHeight - 1))
    {
      final int v1 = (state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff);
      final int v2 = (state[selectedSector][selectedBlock][selectedCellY + 1][selectedCellX] & 0xff);
      final int h1 = (hints[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff);
      final int h2 = (hints[selectedSector][selectedBlock][selectedCellY + 1][selectedCellX] & 0xff);

      if ((v1 != 0) && (v2 != 0) && ((v1 < v2 && h1 > h2) || (v1 > v2 && h1 < h2)))
      {
        valueCount++;
      }
    }

    if (selectedCellX > 0)
    {
      final int v1 = (state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff);
      final int v2 = (state[selectedSector][selectedBlock][selectedCellY][selectedCellX - 1] & 0xff);
      final int h1 = (hints[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff);
      final int h2 = (hints[selectedSector][selectedBlock][selectedCellY][selectedCellX - 1] & 0xff);

      if ((v1 != 0) && (v2 != 0) && ((v1 < v2 && h1 > h2) || (v1 > v2 && h1 < h2)))
      {
        valueCount++;
      }
    }

    if (selectedCellY > 0)
    {
      final int v1 = (state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff);
      final int v2 = (state[selectedSector][selectedBlock][selectedCellY - 1][selectedCellX] & 0xff);
      final int h1 = (hints[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff);
      final int h2 = (hints[selectedSector][selectedBlock][selectedCellY - 1][selectedCellX] & 0xff);

      if ((v1 != 0) && (v2 != 0) && ((v1 < v2 && h1 > h2) || (v1 > v2 && h1 < h2)))
      {
        valueCount++;
      }
    }

    return (valueCount == 0);
  }

  public final void paintBoard(final Graphics buffer)
  {
    // Draws the background at 0,0 and the frame at the screen offset, then every cell in screen
    // row order; while SudokuCanvas.paused every cell shows the blank tile 35, with no marks or
    // edges.
    ImageTools.drawAligned(buffer,
                           backgroundImage,
                           0,
                           0,
                           backgroundImage.getWidth(),
                           backgroundImage.getHeight(),
                           0,
                           0,
                           0);
    ImageTools.drawAligned(buffer,
                           frameImage,
                           0,
                           0,
                           frameImage.getWidth(),
                           frameImage.getHeight(),
                           SudokuScreens.getOffsetX(),
                           SudokuScreens.getOffsetY(),
                           0);

    for (int selectedSector = 0; selectedSector < height; selectedSector++)
    {
      for (int selectedCellY = 0; selectedCellY < blockHeight; selectedCellY++)
      {
        for (int selectedBlock = 0; selectedBlock < width; selectedBlock++)
        {
          for (int selectedCellX = 0; selectedCellX < blockWidth; selectedCellX++)
          {
            int cols = selectedBlock * blockWidth + selectedCellX;
            int rows = selectedSector * blockHeight + selectedCellY;
            // With blockWidth w, the cell at block 1, cellX 1 has cols=w+1 and gets one cellGapX,
            // because one block boundary lies to its left.
            int x = originX + cols * (blockSize + cellPad) + (selectedBlock * cellGapX);
            int y = originY + rows * (blockSize + cellPad) + (selectedSector * cellGapY);

            if (!SudokuCanvas.paused)
            {
              if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) != 0))
              {
                // The two flag bits pick the style: both set give 4, only 0x40000000 gives 2, only
                // 0x20000000 gives 3 and neither gives 0; the tile index is the digit minus one.
                if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & (0x40000000)) == (0x40000000)))
                {
                  if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & (0x20000000)) == (0x20000000)))
                  {
                    drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 4);
                  }
                  else
                  {
                    drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 2);
                  }
                }
                else
                {
                  if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & (0x20000000)) == (0x20000000)))
                  {
                    drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 3);
                  }
                  else
                  {
                    drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 0);
                  }
                }
              }
              else
              {
                // Empty cells get tile 35 and up to blockWidth*blockHeight pencil dashes in the
                // colour set next.
                drawBlock(buffer, x, y, 35, 0);
                buffer.setColor(0xffb70b);

                // one bit per mark, consumed cell by cell in row order
                int cellValue = GameScreen.getPencilMarks(state[selectedSector][selectedBlock][selectedCellY][selectedCellX]);

                if (cellValue != 0)
                {
                  for (int j = 0; j < blockHeight; j++)
                  {
                    for (int i = 0; i < blockWidth; i++)
                    {
                      if ((cellValue & 1) != 0)
                      {
                        // Bit k lands at column k%blockWidth and row k/blockWidth, as a 2x1 dash
                        // on a grid 3 pixels across and 6 pixels down inside the cell.
                        buffer.fillRect(x + 2 + i * 3, y + 3 + j * 6, 2, 1);
                      }

                      cellValue >>= 1;
                    }
                  }
                }
              }
            }
            else
            {
              drawBlock(buffer, x, y, 35, 0);
            }
          }
        }
      }
    }

    // Edges go in a separate pass after every tile, so no tile drawn later in the first pass can
    // cover a marker.
    for (int selectedSector = 0; selectedSector < height; selectedSector++)
    {
      for (int selectedCellY = 0; selectedCellY < blockHeight; selectedCellY++)
      {
        for (int selectedBlock = 0; selectedBlock < width; selectedBlock++)
        {
          for (int selectedCellX = 0; selectedCellX < blockWidth; selectedCellX++)
          {
            int cols = selectedBlock * blockWidth + selectedCellX;
            int rows = selectedSector * blockHeight + selectedCellY;
            int x = originX + cols * (blockSize + cellPad) + (selectedBlock * cellGapX);
            int y = originY + rows * (blockSize + cellPad) + (selectedSector * cellGapY);
            paintEdges(buffer, selectedSector, selectedBlock, selectedCellY, selectedCellX, x, y);
          }
        }
      }
    }
  }

  /**
   * Draws the markers on the right and bottom sides of one cell when that neighbour lies in the
   * same block, choosing the frame from raw, unmasked hint values. Equal hints fall to frame 0 on
   * the right and frame 3 below. Nothing is drawn while paused.
   */
  private void paintEdges(final Graphics buffer, final int selectedSector, final int selectedBlock, final int selectedCellY, final int selectedCellX, final int cellX, final int cellY)
  {
    if (SudokuCanvas.paused)
    {
      return;
    }

    if (selectedCellX < (blockWidth - 1))
    {
      if ((hints[selectedSector][selectedBlock][selectedCellY][selectedCellX] < hints[selectedSector][selectedBlock][selectedCellY][selectedCellX + 1]))
      {
        edgeSprite.setPosition(cellX + 11 - 2, cellY + 3);
        edgeSprite.setFrame(2);
        edgeSprite.paint(buffer);
      }
      else
      {
        edgeSprite.setPosition(cellX + 11 - 1, cellY + 3);
        edgeSprite.setFrame(0);
        edgeSprite.paint(buffer);
      }
    }

    if (selectedCellY < (blockHeight - 1))
    {
      if ((hints[selectedSector][selectedBlock][selectedCellY][selectedCellX] > hints[selectedSector][selectedBlock][selectedCellY + 1][selectedCellX]))
      {
        edgeSprite.setPosition(cellX + 3, cellY + 11 - 1);
        edgeSprite.setFrame(1);
        edgeSprite.paint(buffer);
      }
      else
      {
        edgeSprite.setPosition(cellX + 3, cellY + 11 - 2);
        edgeSprite.setFrame(3);
        edgeSprite.paint(buffer);
      }
    }
  }

  public final void paintOverlay(final Graphics buffer)
  {
    // cursorX and cursorY are the screen column and row; they are split back into sector, block,
    // cellY and cellX by blockHeight and blockWidth.
    if (cursorMoved)
    {
      int cols = cursorX;
      int rows = cursorY;
      int x = originX + cols * (blockSize + cellPad) + (cursorX / height * cellGapX);
      int y = originY + rows * (blockSize + cellPad) + (cursorY / width * cellGapY);
      // With blockWidth 4 and blockHeight 2, cursorX 5 and cursorY 3 give block 1, cellX 1, sector
      // 1 and cellY 1.
      int selectedSector = cursorY / blockHeight;
      int selectedBlock = cursorX / blockWidth;
      int selectedCellY = cursorY % blockHeight;
      int selectedCellX = cursorX % blockWidth;

      // An empty cell with optionEnabled shows the flag image centred on the cell and its pencil
      // marks as cursorSprite frames, then returns without the hint sprite or the focus rectangle.
      if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) == 0) && optionEnabled)
      {
        buffer.setColor(0xff0000);

        ImageTools.drawAligned(buffer,
                               flagImage,
                               0,
                               0,
                               flagImage.getWidth(),
                               flagImage.getHeight(),
                               x + 5,
                               y + 5,
                               Graphics.HCENTER | Graphics.VCENTER);

        // one bit per mark, consumed cell by cell in row order
        int cellValue = GameScreen.getPencilMarks(state[selectedSector][selectedBlock][selectedCellY][selectedCellX]);

        if (cellValue != 0)
        {
          for (int j = 0; j < blockHeight; j++)
          {
            for (int i = 0; i < blockWidth; i++)
            {
              if ((cellValue & 1) != 0)
              {
                // Bit k becomes mark value k+1 and is shown as frame k, on a grid 5 pixels across
                // and 10 pixels down that starts 6 pixels left of and 2 pixels above the cell.
                int value = j * blockWidth + i + 1;
                cursorSprite.setPosition(x - 6 + i * 5, y - 2 + j * 10);
                cursorSprite.setFrame(value - 1);
                cursorSprite.paint(buffer);
              }

              cellValue >>= 1;
            }
          }
        }

        return;
      }
      else
      {
        // Otherwise the hint sprite is drawn over the cell and its surroundings, so the edges of
        // this cell and of its upper and left neighbours in the same block are repainted on top of
        // it.
        hintSprite.setPosition(x - 2,
                               y - 2);
        hintSprite.setFrame(0);
        hintSprite.paint(buffer);
        paintEdges(buffer, selectedSector, selectedBlock, selectedCellY, selectedCellX, x, y);

        // The neighbour is one pitch away with no gap term, because cellY>0 keeps it in the same
        // block; the left neighbour below follows the same rule.
        if ((selectedCellY > 0))
        {
          paintEdges(buffer,
                     selectedSector,
                     selectedBlock,
                     selectedCellY - 1,
                     selectedCellX,
                     x,
                     y - (blockSize + cellPad));
        }

        if ((selectedCellX > 0))
        {
          paintEdges(buffer,
                     selectedSector,
                     selectedBlock,
                     selectedCellY,
                     selectedCellX - 1,
                     x - (blockSize + cellPad),
                     y);
        }

        // When dirty, the focus rectangle for undoStep is drawn at the saved cursor position,
        // converted to pixels the same way as the current cursor.
        if (dirty)
        {
          x = originX + savedCursorX * (blockSize + cellPad) + (savedCursorX / height * cellGapX);
          y = originY + savedCursorY * (blockSize + cellPad) + (savedCursorY / width * cellGapY);
          drawFocusRect(buffer, undoStep, x, y);
        }
      }
    }
  }

  /**
   * Redraws the cells that buildCoordinates lists for one order, using the active-group or plain
   * tile styles; when cancelFocus is set, every listed cell gets the blank tile 35.
   */
  public final void paintCell(final Graphics buffer, final int selectedCell, final boolean inActiveGroup, final boolean cancelFocus, final int focusAdjust)
  {
    int coords[][];
    boolean reverse = false;
    // A selectedCell below maxLevel is used as the order directly; from maxLevel up, the order
    // counts back and every coordinate is flipped, so with maxLevel 8 a selectedCell of 10 gives
    // order 5, reversed.
    int order = selectedCell % maxLevel;

    if (selectedCell >= maxLevel)
    {
      reverse = true;
      order = maxLevel - 1 - order;
    }

    coords = buildCoordinates(order);

    for (int i = 0; i < coords.length; i++)
    {
      int selectedSector;
      int selectedBlock;
      int selectedCellY;
      int selectedCellX;
      selectedSector = reverse ? (height - coords[i][0] - 1) : coords[i][0];
      selectedBlock = reverse ? (width - coords[i][1] - 1) : coords[i][1];
      selectedCellY = reverse ? (blockHeight - coords[i][2] - 1) : coords[i][2];
      selectedCellX = reverse ? (blockWidth - coords[i][3] - 1) : coords[i][3];

      // mirrorMode flips on top of the reverse flip, so a reversed order under mode 1 lands back
      // on the coordinates buildCoordinates returned.
      switch (mirrorMode)
      {
        // Rotation 2 mirrors down only, case 3 mirrors across only, and case 1 mirrors on both
        // axes.
        case 2:
          selectedSector = height - selectedSector - 1;
          selectedCellY = blockHeight - selectedCellY - 1;
          break;
        case 3:
          selectedBlock = width - selectedBlock - 1;
          selectedCellX = blockWidth - selectedCellX - 1;
          break;

        case 1:
          selectedSector = height - selectedSector - 1;
          selectedBlock = width - selectedBlock - 1;
          selectedCellY = blockHeight - selectedCellY - 1;
          selectedCellX = blockWidth - selectedCellX - 1;
          break;

        default:
          break;
      }

      final int cols = selectedBlock * blockWidth + selectedCellX;
      final int rows = selectedSector * blockHeight + selectedCellY;
      final int x = originX + cols * (blockSize + cellPad) + (selectedBlock * cellGapX);
      final int y = originY + rows * (blockSize + cellPad) + (selectedSector * cellGapY);

      if (!cancelFocus)
      {
        if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) != 0))
        {
          // The flag bits select styles as in paintBoard, but inActiveGroup swaps in other ones:
          // both bits give 9, only 0x40000000 gives 7, only 0x20000000 gives 8 and neither gives
          // 5.
          if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & (0x40000000)) == (0x40000000)))
          {
            if (inActiveGroup)
            {
              if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & (0x20000000)) == (0x20000000)))
              {
                drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 9);
              }
              else
              {
                drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 7);
              }
            }
            else
            {
              if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & (0x20000000)) == (0x20000000)))
              {
                drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 4);
              }
              else
              {
                drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 2);
              }
            }
          }
          else
          {
            if (((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & (0x20000000)) == (0x20000000)))
            {
              if (inActiveGroup)
              {
                drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 8);
              }
              else
              {
                drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 3);
              }
            }
            else
            {
              if (inActiveGroup)
              {
                drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 5);
              }
              else
              {
                drawBlock(buffer, x, y, ((state[selectedSector][selectedBlock][selectedCellY][selectedCellX] & 0xff) - 1), 0);
              }
            }
          }
        }
        else
        {
          // Empty cells get only tile 35, with style 5 in the active group; pencil marks are not
          // redrawn here.
          if (inActiveGroup)
          {
            drawBlock(buffer, x, y, 35, 5);
          }
          else
          {
            drawBlock(buffer, x, y, 35, 0);
          }
        }
      }
      else
      {
        drawBlock(buffer, x, y, 35, 0);
      }
    }
  }
}
