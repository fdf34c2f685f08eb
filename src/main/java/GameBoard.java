/*
 * Abstract base for grid puzzle boards. Each cell is kept as an int word in the four-dimensional
 * state and hints arrays, indexed by block row, block column, row inside the block and column
 * inside the block. Flat cell indices and the flat cursor map onto these arrays in row-major
 * order. The constructor picks images and sprites by concrete subclass, and releaseImages frees
 * them by the same image ids. Player actions (revealCell, toggleMark, stepSolve, undoLastMove)
 * write state words and push or pop undo entries, then refreshMarks rescans the grid to set
 * conflict flags and recount openCount; solved is set once openCount equals totalCells.
 * saveGrid/loadState and saveState/restoreHistory turn the board and the undo list into int arrays
 * and back.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameBoard implements Drawable
{

    /**
     * Pops the newest undo entry and writes its old word back into the cell, then rescans marks,
     * which also recomputes openCount; the stored old openCount in slot 5 is not used here. If the
     * cell has gained the fixed bit 0x40000000 since that move, for example through stepSolve, the
     * entry is dropped and the call recurses to the next older one. Recursion ends on an empty
     * history.
     */
    final void undoLastMove()
    {
        if (history.size() == 0)
        {
            return;
        }
        
        int[] lastMove = (int[]) history.lastElement();
        history.removeElementAt(history.size() - 1);
        
        if ((state[lastMove[0]][lastMove[1]][lastMove[2]][lastMove[3]] & 1073741824) == 1073741824)
        {
            undoLastMove();
        
        } else
        {
            state[lastMove[0]][lastMove[1]][lastMove[2]][lastMove[3]] = lastMove[4];
            refreshMarks(lastMove[4], lastMove[0], lastMove[1], lastMove[2], lastMove[3]);
        }
    }

    
    /**
     * Builds i + 1 coordinate tuples (block row, block column, cell row, cell column) along an
     * anti-diagonal: the flat row climbs from 0 while the flat column falls from i. With 3x3
     * blocks and i = 8, entry 0 is row 0, column 8, giving (0, 2, 0, 2), and entry 8 is row 8,
     * column 0, giving (2, 0, 2, 0).
     */
    protected final int[][] buildCoordinates(int i)
    {
        int[][] rv = new int[i + 1][4];
        int down = i;
        int up = 0;
        // rows count upwards while columns count downwards
        do
        {
            rv[up][0] = up / blockHeight;
            rv[up][1] = down / blockWidth;
            rv[up][2] = up % blockHeight;
            rv[up][3] = down % blockWidth;
            up++;
        } while (--down >= 0);
        return rv;
    } // buildCoordinates

    /**
     * Keys 0 to 4 select a row of 36 frames in the block sprite sheet. Frame 35 of that row is the
     * base tile and is drawn first; the frame for type is painted over it unless type is 35
     * itself. For example, key 2 and type 7 paint frame 107 and then frame 79. Keys above 4 draw
     * only blockImage, and anchor 20 is TOP | LEFT.
     */
    protected final void drawBlock(Graphics g, int x, int y, int type, int xOffsetKey)
    {
        boolean plain = false;

        if (xOffsetKey > 4)
        { // keys above 4 use the single block image
            xOffsetKey -= 5;
            plain = true;
        }

        final int textureRow = xOffsetKey * 36;
        final int selectedBlockType = textureRow + 35;

        if (plain)
        {
            g.drawImage(blockImage, x, y, 20);
            return;
        } else
        {
            blockSprites.setFrame(selectedBlockType);
            blockSprites.setPosition(x, y);
            blockSprites.paint(g);
            // overlay the tile of the given type
            if (selectedBlockType != textureRow + type)
            {
                blockSprites.setFrame(textureRow + type);
                blockSprites.setPosition(x, y);
                blockSprites.paint(g);
            }
        }
    }

    /**
     * Releases the cached images by the same ids that the constructor loaded, picking the frame id
     * by subclass in the same order. It also nulls the fields so the sprites and images can be
     * collected. A board must not be painted after this call.
     */
    public void releaseImages()
    {
        SudokuScreens.clearImage(33);
        if (this instanceof BoardView)
        {
            SudokuScreens.clearImage(4);
        } else if (this instanceof SudokuBoard)
        {
            SudokuScreens.clearImage(5);
        } else if (this instanceof Board8x8)
        {
            SudokuScreens.clearImage(9);
        } else if (this instanceof KakuroBoard)
        {
            SudokuScreens.clearImage(11);
        } else if (this instanceof PlayField)
        {
            SudokuScreens.clearImage(12);
        } else
        {
            SudokuScreens.clearImage(33);
        }
        backgroundImage = null;

        SudokuScreens.clearImage(17);
        flagImage = null;

        SudokuScreens.clearImage(18);
        questionImage = null;

        SudokuScreens.clearImage(21);
        hintImage = null;

        SudokuScreens.clearImage(31);
        digitsImage = null;

        SudokuScreens.clearImage(32);
        smallDigitsImage = null;

        SudokuScreens.clearImage(61);
        markedDigitsImage = null;
        digitSprites = null;
        smallDigitSprites = null;
        markedDigitSprites = null;

        cursorSprite = null;
        hintSprite = null;

        SudokuScreens.clearImage(34);
        blockImage = null;

        SudokuScreens.clearImage(52);
        blockSprites = null;

        SudokuScreens.clearImage(42);
        SudokuScreens.clearImage(22);
        SudokuScreens.clearImage(43);

    }// releaseImages

    /**
     * Flips the pencil-mark bit for digit, which is bit digit - 1, in the cursor cell; for
     * example, digit 3 toggles 0b100. The short mask limits digit to 1..16. flagCount rises only
     * when a mark is set and never falls when one is cleared.
     */
    final void toggleMark(int digit)
    {
        int y = cursorY / blockHeight;
        int x = cursorX / blockWidth;
        int oy = cursorY % blockHeight;
        int ox = cursorX % blockWidth;

        int cell = state[y][x][oy][ox];
        short value = GameScreen.getPencilMarks(cell);

        short bit = (short) (1 << (digit - 1));
        short rv;

        if ((value & bit) != 0)
        {
            rv = (short) (value & ~bit);

        } else
        {
            rv = (short) (value | bit);
            flagCount++;
        }

        int updated = GameScreen.setPencilMarks(cell, rv);
        state[y][x][oy][ox] = updated;
    }

    /**
     * With undo history enabled, totalCells is reset to 0 so that loadGrid can count only cells
     * that have a nonzero solution.
     */
    GameBoard(int width, int height, int blockWidth, int blockHeight, boolean enableUndoHistory, boolean customFrame)
    {
        this(width, height, blockWidth, blockHeight, customFrame);
        if (enableUndoHistory)
        {
            recordHistory = enableUndoHistory;
            totalCells = 0;
        }
    }

    /**
     * width and height count blocks, and columns and rows count cells; for example, width 3 with
     * blockWidth 3 gives 9 columns. The branch on subclass order matters because the first
     * matching instanceof decides which background and frame ids are used.
     */
    private GameBoard(int width, int height, int blockWidth, int blockHeight, boolean customFrame)
    {
        System.gc();

        this.width = width;
        this.height = height;
        this.blockWidth = blockWidth;
        this.blockHeight = blockHeight;
        columns = width * blockWidth;
        rows = height * blockHeight;
        totalCells = rows * columns;
        openCount = 0;
        solved = false;
        history = new Vector();

        if (this instanceof BoardView)
        {
            backgroundImage = SudokuScreens.prepareBackground(0);
            frameImage = SudokuScreens.getImage(4);

        } else if (this instanceof SudokuBoard)
        {
            backgroundImage = SudokuScreens.prepareBackground(1);
            frameImage = SudokuScreens.getImage(5);

        } else if (this instanceof Board8x8)
        {
            backgroundImage = SudokuScreens.prepareBackground(5);
            frameImage = SudokuScreens.getImage(9);

        } else if (this instanceof KakuroBoard)
        {
            backgroundImage = SudokuScreens.prepareBackground(7);
            frameImage = SudokuScreens.getImage(11);

        } else if (this instanceof PlayField)
        {
            backgroundImage = SudokuScreens.prepareBackground(8);

            if (SudokuScreens.compactLayout)
            {
                frameImage = SudokuScreens.getImage(54);
                // Consumes the compact layout flag, so only this one board gets the compact frame.
                SudokuScreens.compactLayout = false;
            } else
            {
                frameImage = SudokuScreens.getImage(12);
            }

        } else
        {
            backgroundImage = SudokuScreens.getImage(33);
        }

        try
        {
            // load the block tiles
            if (this instanceof KakuroBoard && SudokuScreens.smallScreen == true)
            {
                Image cursorImage = SudokuScreens.getImage(55);
                blockSprites = new FrameSprite(cursorImage, getClass().getResourceAsStream("/blocks_big.ssd"));

            } else
            {
                Image cursorImage = SudokuScreens.getImage(52);
                blockSprites = new FrameSprite(cursorImage, getClass().getResourceAsStream("/blocks.ssd"));
            }

            // Small-screen Kakuro boards use the large tile sheet and matching plain block, so
            // blockImage and the sprite frames keep the same size.
            if (this instanceof KakuroBoard && SudokuScreens.smallScreen == true)
            {
                blockImage = SudokuScreens.getImage(62);
            } else
            {
                blockImage = SudokuScreens.getImage(34);
            }

        } catch (IOException e)
        {
        }
        System.gc();

        // Without a custom frame, every subclass falls back to frame image 4, replacing the one
        // chosen above.
        if (customFrame == false)
        {
            frameImage = SudokuScreens.getImage(4);
        }

        flagImage = SudokuScreens.getImage(17);
        questionImage = SudokuScreens.getImage(18);
        hintImage = SudokuScreens.getImage(21);
        Image ciImage = SudokuScreens.getImage(42);

        digitsImage = SudokuScreens.getImage(31);
        smallDigitsImage = SudokuScreens.getImage(32);
        markedDigitsImage = SudokuScreens.getImage(61);

        // Frame widths come from the sheet widths: the cursor sheet holds 35 frames, each digit
        // sheet 10 (digits 0 to 9) and the hint sheet 2.
        cursorSprite = new FrameSprite(ciImage, ciImage.getWidth() / 35, ciImage.getHeight());
        digitSprites = new FrameSprite(digitsImage, digitsImage.getWidth() / 10, digitsImage.getHeight());
        smallDigitSprites = new FrameSprite(smallDigitsImage, smallDigitsImage.getWidth() / 10, smallDigitsImage.getHeight());
        markedDigitSprites = new FrameSprite(markedDigitsImage, markedDigitsImage.getWidth() / 10, markedDigitsImage.getHeight());
        hintSprite = new FrameSprite(hintImage, hintImage.getWidth() / 2, hintImage.getHeight());
        
        GameSettings.getInstance();
        
        blockSprites.setFrame(35);
        // blockSize is the width of frame 35, the base tile, and drawFocusRect sizes its
        // rectangles from it.
        blockSize = blockSprites.getWidth();
        state = new int[height][width][blockHeight][blockWidth];
        hints = new int[height][width][blockHeight][blockWidth];
    }

    /**
     * draws the frame around a cell, growing with boldness
     * @param g
     */
    protected final void drawFocusRect(Graphics g, int boldness, int x, int y)
    {
        // Grows the rectangle by blockSize * boldness / 8 on each side. For example, blockSize 16
        // and boldness 2 give incr 4, so the rectangle is 24 by 24 at (x - 4, y - 4).
        int i = blockSize;
        int incr = i * boldness / 8;
        g.drawRect(x - incr, y - incr, i + 2 * incr, i + 2 * incr);
    }

    protected final void drawNumber(Graphics g, int number, int xCenter, int y, boolean largeFont)
    {
        drawNumber(g, number, xCenter, y, largeFont, false);
    }

    /**
     * Picks the sheet: small digits unless largeFont is set, then highlighted or plain large
     * digits. Only up to two digits are split out.
     */
    protected final void drawNumber(Graphics g, int number, int xCenter, int y, boolean largeFont, boolean highlighted)
    {
        int num;
        FrameSprite ns;
        if (!largeFont)
        {
            ns = smallDigitSprites;
        } else if (highlighted)
        {
            ns = markedDigitSprites;
        } else
        {
            ns = digitSprites;
        }

        // Digit spacing always uses the small sheet's frame width plus one, whatever font is
        // drawn. For 27 with sw 7, '2' is drawn at xCenter - 7 and '7' at xCenter.
        int sw = smallDigitsImage.getWidth() / 10 + 1;
        int[] n = new int[2];
        if (number / 10 != 0)
        {
            num = 2;
            n[1] = number / 10;
            n[0] = number % 10;
        } else
        {
            num = 1;
            n[0] = number;
        }

        // the last digit is drawn at xCenter, higher digits further left
        for (int i = num - 1; i >= 0; i--)
        {
            ns.setPosition(xCenter - i * sw, y);
            ns.setFrame(n[i]);
            ns.paint(g);
        }
    }

    /**
     * Reads the layout that saveGrid writes: state words fill the first half of grid and hint
     * words the second. length must be the full array length.
     */
    public void loadState(int[] grid, int length)
    {
        int half = length / 2;
        for (int i = 0; i < half; i++)
        {
            // Flat index i is row-major over the whole board. For example, with columns 9 and 3x3
            // blocks, i = 40 gives row 4, col 4: y 1, x 1, oy 1, ox 1.
            int y = i / (columns * blockHeight);
            int x = i % columns / blockWidth;
            int oy = i % (columns * blockHeight) / columns;
            int ox = i % columns % blockWidth;
            state[y][x][oy][ox] = grid[i];
            hints[y][x][oy][ox] = grid[half + i];
        }
    }

    /**
     * Reads one byte per cell in row-major order. Bit 64 marks a given cell: its state becomes the
     * byte without bit 64 plus the fixed bit 1073741824 (0x40000000), and every other cell starts
     * at 0. The hint always gets the byte without bit 64. Given cells raise openCount except on a
     * PlayField, and with history enabled, totalCells counts the cells whose hint is nonzero.
     */
    void loadGrid(byte[] bytes)
    {
        for (int i = 0; i < columns * rows; i++)
        {
            setCell(i / (columns * blockHeight), i % columns / blockWidth, i % (columns * blockHeight) / columns, i % columns % blockWidth, (bytes[i] & 64) == 0 ? 0 : bytes[i] & ~64
                    | 1073741824);
            hints[i / (columns * blockHeight)][i % columns / blockWidth][i % (columns * blockHeight) / columns][i % columns % blockWidth] = bytes[i] & ~64;
            
            if ((bytes[i] & 64) != 0 && !(this instanceof PlayField)) openCount++;
            
            if (recordHistory && hints[i / (columns * blockHeight)][i % columns / blockWidth][i % (columns * blockHeight) / columns][i % columns % blockWidth] != 0) totalCells++;
        }
    }

    /**
     * Steps the blink counter once per call. After a clearing move (undoStep 4, undoPending set),
     * three calls keep dirty true and count down to 1. The fourth call clears dirty, changed and
     * undoPending and leaves undoStep at -1, because the decrement runs after the reset. Otherwise
     * calls from 0 to 3 set dirty, and the call at 4 clears dirty and changed and leaves undoStep
     * at 1.
     */
    public final void advanceAnimation()
    {
        if (undoPending)
        {
            if (undoStep == 1)
            {
                dirty = false;
                undoStep = 0;
                changed = false;
                undoPending = false;
            } else
            {
                dirty = true;
            }
            undoStep--;
        } else
        {
            if (undoStep == 4)
            {
                dirty = false;
                undoStep = 0;
                changed = false;
            } else
            {
                dirty = true;
            }
            undoStep++;
        }
    }

    public final int getCenterX()
    {
        // Returns half of the gap between SudokuScreens.selectedIndex and the glyph height of '9'.
        return (SudokuScreens.selectedIndex - glyphs.charHeight('9')) / 2;
    }

    /**
     * Writes all state words, then all hint words, in row-major flat order; loadState reads this
     * back when given the array length.
     */
    public int[] saveGrid()
    {
        int arrayLen = columns * rows * 2;
        int[] grid = new int[arrayLen];
        for (int i = 0; i < arrayLen / 2; i++)
        {
            grid[i] = state[i / (columns * blockHeight)][i % columns / blockWidth][i % (columns * blockHeight) / columns][i % columns % blockWidth];
            grid[arrayLen / 2 + i] = hints[i / (columns * blockHeight)][i % columns / blockWidth][i % (columns * blockHeight) / columns][i % columns % blockWidth];
        }
        return grid;
    } // saveGrid()

    public abstract boolean isValidCell(int gridY, int gridX, int cellY, int cellX, int value);

    public abstract void paintCell(Graphics g, int cell, boolean small, boolean caps, int color);

    public abstract void paintOverlay(Graphics gc);

    public abstract void paintBoard(Graphics g);

    /**
     * cursorX and cursorY are flat cell coordinates across the whole board. Each move wraps to the
     * opposite edge, and cursorMoved is set in both branches.
     */
    public void moveCursorLeft()
    {
        if (cursorX > 0)
        {
            cursorX--;
            cursorMoved = true;
        } else
        {
            cursorX = columns - 1;
            cursorMoved = true;
        }
    }

    public void moveCursorRight()
    {
        if (cursorX < columns - 1)
        {
            cursorX++;
            cursorMoved = true;
        } else
        {
            cursorX = 0;
            cursorMoved = true;
        }
    }

    public void moveCursorUp()
    {
        if (cursorY > 0)
        {
            cursorY--;
            cursorMoved = true;
        } else
        {
            cursorY = rows - 1;
            cursorMoved = true;
        }
    }

    public void moveCursorDown()
    {
        if (cursorY < rows - 1)
        {
            cursorY++;
            cursorMoved = true;
        } else
        {
            cursorY = 0;
            cursorMoved = true;
        }
    }

    /**
     * reveals the solution of one cell, either a random one or the one under the cursor
     * @return true if a cell was revealed
     */
    boolean stepSolve(boolean atCursor)
    {
        boolean found = false;

        // Without an active canvas, random mode is replaced by revealing the cell under the
        // cursor.
        if (!atCursor && !SudokuCanvas.active)
        {
            atCursor = true;
        }

        if (!atCursor)
        {
            int pos = BaseSprite.nextRandom(columns * rows - 1);
            int hint;
            // A hint must stay below maxLevel + 1 to be revealed, or below maxLevel for
            // KakuroBoard. refreshMarks uses the same KakuroBoard reduction.
            int maxHint = maxLevel;
        	if (!(this instanceof KakuroBoard)) maxHint++;

            // Each scan starts at pos, wraps modulo cellCount and visits each cell at most once,
            // so a board with no candidate ends with found still false.
            int cellCount = columns * rows;
            int loops = 0;
            int y;
            int x;
            int oy;
            int ox;
            // first look for an empty cell
            do
            {

                y = pos / (columns * blockHeight);
                x = pos % columns / blockWidth;
                oy = pos % (columns * blockHeight) / columns;
                ox = pos % columns % blockWidth;

                hint = hints[y][x][oy][ox] & 0x000000FF;

                // First pass: an empty cell (low byte 0) with a nonzero in-range hint. The whole
                // hint word is copied in with the fixed bit.
                if ((state[y][x][oy][ox] & 0x000000FF) == 0 && ((hints[y][x][oy][ox] & 0x000000FF) != 0) && hint < maxHint)
                {
                    found = true;
                }
                loops++;
                pos++;
                pos %= cellCount;
            } while (!found && loops < cellCount);
            if (found)
            {
                state[y][x][oy][ox] = hints[y][x][oy][ox] | 0x40000000;

                refreshMarks(hints[y][x][oy][ox], y, x, oy, ox);

            } else
            {
                // then look for a conflicting cell
                loops = 0;

                // Second pass, starting where the first one stopped: a cell carrying the conflict
                // bit 0x20000000 is overwritten with its hint.
                do
                {

                    y = pos / (columns * blockHeight);
                    x = pos % columns / blockWidth;
                    oy = pos % (columns * blockHeight) / columns;
                    ox = pos % columns % blockWidth;

                    hint = hints[y][x][oy][ox] & 0x000000FF;

                    if ((state[y][x][oy][ox] & 0x20000000) != 0 && ((hints[y][x][oy][ox] & 0x000000FF) != 0) && hint < maxHint)
                    {
                        found = true;
                    }
                    loops++;
                    pos++;
                    pos %= cellCount;
                } while (!found && loops < cellCount);
                if (found)
                {
                    state[y][x][oy][ox] = hints[y][x][oy][ox] | 0x40000000;

                    openCount++;
                    refreshMarks(hints[y][x][oy][ox], y, x, oy, ox);
                }

            }

        } else
        { // set only the cell under the cursor

            int y = cursorY / blockHeight;
            int x = cursorX / blockWidth;
            int oy = cursorY % blockHeight;
            int ox = cursorX % blockWidth;

            if ((state[y][x][oy][ox] & 0x40000000) == 0x40000000)
            { // already fixed
                return false;
            } else
            { // set
                found = true;

                // On a PlayField, a cell whose pencil marks are already exactly 1 is left alone. A
                // cell with no hint gets pencil mask 1 with the fixed bit, and any other cell gets
                // its hint value.
                if (this instanceof PlayField)
                {
                	      if (GameScreen.getPencilMarks(state[y][x][oy][ox]) == 1)
                          {
                              return false;
                          }
                	
                    if ((hints[y][x][oy][ox] & 0x000000FF) == 0)
                    {
                        int s = GameScreen.setPencilMarks(0, (short) 1);
                        state[y][x][oy][ox] = s | 0x40000000;
                    } else
                    {
                        int r = hints[y][x][oy][ox] & 0x000000FF;
                        state[y][x][oy][ox] = r | 0x40000000;
                    }
                    
                } else
                {
                    int r = hints[y][x][oy][ox] & 0x000000FF;
                    state[y][x][oy][ox] = r | 0x40000000;
                }

                refreshMarks(hints[y][x][oy][ox] & 0x000000FF, y, x, oy, ox);
            }// else
        }// else atCursor

        // openCount was recounted by refreshMarks, so this equality check sees the fresh count.
        if (totalCells == openCount)
        {
            solved = true;
        }

        return found;
    }// stepSolve

    /**
     * Flattens the undo list oldest first, six ints per entry: block row, block column, cell row,
     * cell column, old state word and old openCount.
     */
    public final int[] saveState()
    {
        int[] backup = new int[history.size() * 6]; //each undoable tuple contains 6 values
        int counter = 0;
        for (int i = 0; i < history.size(); i++)
        {
            int[] elem = (int[]) history.elementAt(i);
            for (int y = 0; y < elem.length; y++)
            {
                backup[counter++] = elem[y];
            }
        }
        return backup;
    }

    /**
     * Appends the entries to the current history rather than replacing it. The early return is
     * needed because the do-while would otherwise read backup[0] of an empty array. The length
     * must be a multiple of 6.
     */
    public final void restoreHistory(int[] backup)
    {
        int counter = 0;
        if (backup.length == 0) return;
        do
        {
            int[] elem = new int[6]; //6 values
            for (int i = 0; i < 6; i++)
            {
                elem[i] = backup[counter];
                counter++;
            }
            history.addElement(elem);
        } while (counter < backup.length);
    }

    /**
     * invoked when user selects new grid value
     * @param value
     * @return true if the value matches the solution of the cell
     */
    public boolean revealCell(int value)
    {
        int y = cursorY / blockHeight;
        int x = cursorX / blockWidth;
        int oy = cursorY % blockHeight;
        int ox = cursorX % blockWidth;
        // Values above maxLevel change nothing and count as a match.
        if (value > maxLevel) return true;

        // fixed cells keep their value
        if ((state[y][x][oy][ox] & 0x40000000) == 0)
        {

            int element = state[y][x][oy][ox];
            int oldValue = element;

            int oldOpens = openCount;
            // clearing a cell of a PlayField lowers the open cells counter
            
            if ((element == value || hints[y][x][oy][ox] != value) && (element == value || hints[y][x][oy][ox] != element)
                    && this instanceof PlayField && value == 0)
                openCount--;

            // Only the low byte is replaced, so flags and upper bits survive; for example, word
            // 0x00300005 with value 7 becomes 0x00300007.
            element &= 0xFFFFFF00; // delete old value

            element |= value;
            state[y][x][oy][ox] = element;
            changed = true;
            savedCursorX = cursorX;
            savedCursorY = cursorY;

            // A cleared cell starts the countdown blink in advanceAnimation, while any other value
            // starts the count-up from 0.
            if (value == 0)
            {
                undoStep = 4;
                undoPending = true;
            } else
            {
                undoStep = 0;
            }
            // keep at most 10 undo entries
            if (history.size() == 10)
            {
                history.removeElementAt(0);
            }

            int[] backup = new int[6];
            backup[0] = y;
            backup[1] = x;
            backup[2] = oy;
            backup[3] = ox;
            backup[4] = oldValue;
            backup[5] = oldOpens;
            history.addElement(backup);
        }

        // update marks
        if (! (this instanceof PlayField)) refreshMarks(value, y, x, oy, ox);
        else
        {
            ((PlayField) this).redrawCursorLine();
        }
        // does the entered digit match the stored solution?
        boolean matches = false;
        
        // Bits 20 to 27 of the state word are compared with the entered value; for example,
        // 0x00700007 gives 7.
        if (((state[y][x][oy][ox] & 0xFF00000) >> 20) == value) matches = true;
        
        if (totalCells == openCount) this.solved = true;
        return matches;
    }

    /**
     * re-scans the grid, flags conflicting cells and recounts the filled ones
     */
    private void refreshMarks(int newValue, int gridY, int gridX, int cellY, int cellX)
    {

        // A Kakuro board lowers the ceiling by one, so with maxLevel 9 only values 1 to 8 are
        // checked. Elsewhere, values 1 to 9 are checked.
        int maxLevel = this.maxLevel;

        if (this instanceof KakuroBoard) maxLevel--;

        openCount = 0;
        for (int i = 0; i < height; i++)
        {
            for (int j = 0; j < width; j++)
            {
                for (int k = 0; k < blockHeight; k++)
                {
                    for (int l = 0; l < blockWidth; l++)
                    {
                        // Out-of-range values are skipped entirely: they are neither flagged nor
                        // counted and keep any old conflict bit.
                        if ((state[i][j][k][l] & 0x000000FF) >= maxLevel + 1) continue;
                        else if ((state[i][j][k][l] & 0x000000FF) != 0 && !isValidCell(i, j, k, l, state[i][j][k][l] & 0x000000FF)) { // conflict rules

                            // set conflict flag
                            state[i][j][k][l] |= 0x20000000;

                            if ((state[i][j][k][l] & 0x40000000) != 0x40000000)
                            {
                                if (newValue != 0)
                                {
                                    if (gridX == j && gridY == i && cellX == l && cellY == k)
                                    {
                                        if (hintsEnabled)
                                        {
                                        }
                                    }
                                }
                            }
                        }// if conflict
                        else
                        {
                            // clear old conflict flag
                            state[i][j][k][l] &= 0xDFFFFFFF;

                            // open?
                            if ((state[i][j][k][l] & 0x000000FF) != 0)
                            {
                                openCount++;
                            }
                        }
                    } // l
                } // k
            }  // j
        } // i

    }

    public final int getLevel()
    {
        return maxLevel;
    }

    public final void setCell(int y, int x, int oy, int ox, int value)
    {
        state[y][x][oy][ox] = value;
    }

    protected Image backgroundImage;
    private Image hintImage;
    /**
     * Per-cell word: low byte is the entered value, bit 29 (0x20000000) marks a conflict, bit 30
     * (0x40000000) marks a fixed cell, bits 20 to 27 hold the value revealCell compares against,
     * and pencil marks are read and written through GameScreen.
     */
    public int[][][][] state;
    /**
     * Per-cell solution word; stepSolve copies it into state, and its low byte is the solution
     * value.
     */
    public int[][][][] hints;
    /**
     * width and height count blocks per row and column, while columns and rows below count cells.
     */
    public int width;
    public int height;
    public int blockWidth;
    public int blockHeight;
    public int columns;
    public int rows;
    /**
     * The count openCount must reach for solved to be set.
     */
    public int totalCells;
    public int openCount;
    public boolean solved;
    public boolean changed = false;
    protected int undoStep = 0;
    protected boolean dirty = false;
    protected int cursorX;
    protected int cursorY;
    protected boolean cursorMoved = true;
    protected FrameSprite digitSprites;
    private FrameSprite smallDigitSprites;
    protected FrameSprite markedDigitSprites;
    protected FrameSprite cursorSprite;
    protected FrameSprite hintSprite;
    private FrameSprite blockSprites;
    protected Image blockImage;
    protected Image frameImage;
    protected Image flagImage;
    protected Image questionImage;
    protected Image digitsImage;
    private Image smallDigitsImage;
    protected Image markedDigitsImage;
    protected int blockSize;
    public boolean optionEnabled = GameSettings.getInstance().isNoteModeEnabled();
    public boolean hintsEnabled = false;
    /**
     * Holds int[6] undo entries, at most 10, with the newest last; undoLastMove pops from the end.
     */
    private Vector history;
    public int flagCount = 0;

    public int moveCount = 0;
    protected BaseFont glyphs;

    /**
     * Highest value a cell may hold; revealCell rejects larger input, and stepSolve and
     * refreshMarks derive their limits from it.
     */
    protected int maxLevel;
    
    private boolean undoPending;
    private boolean recordHistory;
    
    public int mirrorMode;
    
    /**
     * Cursor position at the last revealCell that changed a cell.
     */
    protected int savedCursorX;
    protected int savedCursorY;

}


// GameBoard
