import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The puzzle jobs, each played through the running MIDlet (menu, game canvas, screen, board) with
 * keys, then the board rules they rest on. Boards are read through their fields: state and hints
 * are [blockRow][blockCol][rowInBlock][colInBlock]; low byte = value, 0x40000000 given/revealed,
 * 0x20000000 conflict, bits 8..19 pencil marks.
 */
public class PuzzleTest {
    /**
     * MARKS covers bits 8..19; the mark for value n is bit 7 + n, so a long 3 sets 1 << 10.
     */
    private static final int FIXED = 0x40000000, CONFLICT = 0x20000000, MARKS = 0xFFF00;

    private Emu emu;

    @After
    public void tearDown() {
        if (emu != null) {
            emu.stop();
        }
    }

    // ---- the jobs: every type plays to solved, the result screen and the stats ----

    @Test
    public void classicPlaysToSolvedWithAllAwards() throws Exception {
        playToSolved(0);
    }

    @Test
    public void miniPlaysToSolved() throws Exception {
        playToSolved(1);
    }

    @Test
    public void neighboursPlaysToSolved() throws Exception {
        playToSolved(2);
    }

    @Test
    public void evenOddPlaysToSolved() throws Exception {
        playToSolved(3);
    }

    @Test
    public void diagonalPlaysToSolved() throws Exception {
        playToSolved(4);
    }

    @Test
    public void eightByEightPlaysToSolved() throws Exception {
        playToSolved(5);
    }

    @Test
    public void lettersPlaysToSolved() throws Exception {
        playToSolved(6);
    }

    @Test
    public void kakuroPlaysToSolved() throws Exception {
        playToSolved(7);
    }

    @Test
    public void picturePlaysToSolved() throws Exception {
        playToSolved(8);
    }

    /** A game left with the right soft key is saved; "Continue" restores board and counters. */
    @Test
    public void saveAndResume() throws Exception {
        Object board = startGame(0);
        int[] empty = firstEmpty(board);
        moveTo(board, empty[0], empty[1]);
        emu.press('0' + wrongValue(board));
        emu.longPress('5');
        emu.press(Emu.FIRE); // note mode
        emu.press(Emu.SOFT_LEFT); // hint at the cursor
        emu.press(Emu.RIGHT);
        // Captured after the entry, mark, note mode and hint, so the save must carry all of them.
        int[] saved = flat(board, "state");
        int cx = (Integer) Emu.field(board, "cursorX");
        int penalties = (Integer) Emu.field(screen(), "penaltyCount");
        int flags = (Integer) Emu.field(board, "flagCount");
        emu.press(Emu.SOFT_RIGHT);
        waitForm(6);
        // The menu now offers string 12, which the next FIRE picks as Continue.
        assertTrue(emu.texts(emu.scene()).contains(string(12)));
        emu.press(Emu.FIRE); // Continue
        Object resumed = waitBoard();
        assertEquals(0, intOf(emu.scene(), "sudokuType"));
        assertTrue(java.util.Arrays.equals(saved, flat(resumed, "state")));
        assertEquals(cx, Emu.field(resumed, "cursorX"));
        assertEquals(penalties, Emu.field(screen(), "penaltyCount"));
        assertEquals(flags, Emu.field(resumed, "flagCount"));
        // The single hint from the left soft key.
        assertEquals(1, penalties);
        emu.screenshot("puzzle_resumed");
        // the resumed game still plays to the end
        solveByKeys(resumed, 0);
        waitForm(25);
    }

    /** Letters, kakuro and picture save their own layouts (letter sets, clues, picture size). */
    @Test
    public void resumeRestoresEveryLayout() throws Exception {
        for (int type = 6; type <= 8; type++) {
            Object board = startGame(type);
            // The picture opens its first picture cell with FIRE; the other types enter 3 in the
            // first empty cell.
            int[] e = type == 8 ? pictureCell(board, true) : firstEmpty(board);
            moveTo(board, e[0], e[1]);
            emu.press(type == 8 ? Emu.FIRE : '3');
            int[] state = flat(board, "state"), hints = flat(board, "hints");
            Object palette = type == 6 ? Emu.field(board, "palette") : null;
            emu.press(Emu.SOFT_RIGHT);
            waitForm(6);
            emu.press(Emu.FIRE); // Continue
            Object resumed = waitBoard();
            assertEquals(type, intOf(emu.scene(), "sudokuType"));
            assertEquals(board.getClass().getName(), resumed.getClass().getName());
            assertTrue(java.util.Arrays.equals(state, flat(resumed, "state")));
            assertTrue(java.util.Arrays.equals(hints, flat(resumed, "hints")));
            if (type == 6) {
                assertTrue(java.util.Arrays.equals((int[]) palette, (int[]) Emu.field(resumed, "palette")));
            }
            emu.screenshot("puzzle_resumed_type" + type);
        }
    }

    // ---- keys in the game ----

    /** Arrows and their wrap at every edge. */
    @Test
    public void cursorMovesAndWraps() throws Exception {
        Object board = startGame(0);
        assertCursor(board, 0, 0);
        emu.press(Emu.LEFT);
        assertCursor(board, 8, 0);
        emu.press(Emu.RIGHT);
        assertCursor(board, 0, 0);
        emu.press(Emu.UP);
        assertCursor(board, 0, 8);
        emu.press(Emu.DOWN);
        assertCursor(board, 0, 0);
        emu.press(Emu.DOWN, Emu.RIGHT);
        assertCursor(board, 1, 1);
    }

    /** Short digit enters, long digit toggles a mark, 0 clears, * undoes, FIRE note mode. */
    @Test
    public void digitKeysMarksClearUndoNoteMode() throws Exception {
        Object board = startGame(0);
        int[] e = firstEmpty(board);
        moveTo(board, e[0], e[1]);
        emu.press('4');
        assertEquals(4, cell(board, "state", e[0], e[1]) & 0xFF);
        emu.press('7');
        assertEquals(7, cell(board, "state", e[0], e[1]) & 0xFF);
        emu.press('0');
        assertEquals(0, cell(board, "state", e[0], e[1]) & 0xFF);
        emu.press(Emu.STAR);
        assertEquals("undo of the clear", 7, cell(board, "state", e[0], e[1]) & 0xFF);
        emu.press(Emu.STAR);
        assertEquals(4, cell(board, "state", e[0], e[1]) & 0xFF);
        assertEquals(2, Emu.field(screen(), "undoCount"));
        // The third undo empties the cell and 0 clears it, so the mark tests start from an empty
        // cell.
        emu.press(Emu.STAR);
        emu.press('0');
        emu.longPress('3');
        // Mark for 3: bit 7 + 3.
        assertEquals(1 << (8 + 2), cell(board, "state", e[0], e[1]) & MARKS);
        assertEquals(0, cell(board, "state", e[0], e[1]) & 0xFF);
        emu.longPress('3');
        assertEquals(0, cell(board, "state", e[0], e[1]) & MARKS);
        assertEquals(1, Emu.field(board, "flagCount"));
        boolean mode = (Boolean) Emu.field(board, "optionEnabled");
        emu.press(Emu.FIRE);
        assertEquals(!mode, Emu.field(board, "optionEnabled"));
        emu.press(Emu.FIRE);
        assertEquals(mode, Emu.field(board, "optionEnabled"));
    }

    /** Values above the type's maximum (7..9 on the 6x6 mini) and given cells change nothing. */
    @Test
    public void valuesAboveMaximumAndGivensIgnored() throws Exception {
        Object board = startGame(1);
        int[] e = firstEmpty(board);
        moveTo(board, e[0], e[1]);
        emu.press('7');
        emu.press('9');
        assertEquals(0, cell(board, "state", e[0], e[1]));
        emu.longPress('8');
        assertEquals(0, cell(board, "state", e[0], e[1]));
        emu.press('6');
        assertEquals(6, cell(board, "state", e[0], e[1]) & 0xFF);
        int[] g = firstGiven(board);
        moveTo(board, g[0], g[1]);
        int before = cell(board, "state", g[0], g[1]);
        emu.press('1');
        emu.press('0');
        assertEquals(before, cell(board, "state", g[0], g[1]));
    }

    /** Left soft key and long # reveal the cursor cell and count a hint; a given does not count. */
    @Test
    public void hintRevealsAndCounts() throws Exception {
        Object board = startGame(0);
        int[] e = firstEmpty(board);
        moveTo(board, e[0], e[1]);
        emu.press(Emu.SOFT_LEFT);
        assertEquals((cell(board, "hints", e[0], e[1]) & 0xFF) | FIXED, cell(board, "state", e[0], e[1]));
        assertEquals(1, Emu.field(screen(), "penaltyCount"));
        emu.press(Emu.SOFT_LEFT);
        assertEquals("a fixed cell is no hint", 1, Emu.field(screen(), "penaltyCount"));
        int[] f = firstEmpty(board);
        moveTo(board, f[0], f[1]);
        emu.longPress(Emu.POUND);
        assertEquals(FIXED, cell(board, "state", f[0], f[1]) & FIXED);
        assertEquals(2, Emu.field(screen(), "penaltyCount"));
    }

    /** # pauses: digits do nothing, the clock stops; # again resumes. */
    @Test
    public void pauseStopsClockAndKeys() throws Exception {
        Object board = startGame(0);
        int[] e = firstEmpty(board);
        moveTo(board, e[0], e[1]);
        emu.press(Emu.POUND);
        assertEquals(Boolean.TRUE, emu.get("SudokuCanvas", "paused"));
        int clock = (Integer) emu.get("GameScreen", "elapsedMillis");
        emu.press('5');
        // Ten ticks give a running clock time to move.
        emu.waitTicks(10);
        assertEquals(0, cell(board, "state", e[0], e[1]) & 0xFF);
        assertEquals(clock, emu.get("GameScreen", "elapsedMillis"));
        emu.screenshot("puzzle_paused");
        emu.press(Emu.POUND);
        assertEquals(Boolean.FALSE, emu.get("SudokuCanvas", "paused"));
        emu.press('5');
        assertEquals(5, cell(board, "state", e[0], e[1]) & 0xFF);
    }

    // ---- the board rules ----

    /** Classic: a value repeated in row, column or box marks both cells as conflicts. */
    @Test
    public void classicConflictsMarkedAndCleared() throws Exception {
        Object board = startGame(0);
        int[] g = firstGiven(board);
        int v = cell(board, "state", g[0], g[1]) & 0xFF;
        // The empty cell is in the given's row, so entering v repeats it there.
        int[] e = emptyInRowOf(board, g[1]);
        moveTo(board, e[0], e[1]);
        emu.press('0' + v);
        assertEquals(CONFLICT, cell(board, "state", e[0], e[1]) & CONFLICT);
        assertEquals(CONFLICT, cell(board, "state", g[0], g[1]) & CONFLICT);
        assertTrue("a mistake counts", (Integer) Emu.field(board, "moveCount") > 0);
        emu.press('0');
        assertEquals(0, cell(board, "state", g[0], g[1]) & CONFLICT);
        emu.screenshot("puzzle_conflict_cleared");
    }

    /** Each variant's own rule: the solution passes, a value breaking only that rule fails. */
    @Test
    public void variantRules() throws Exception {
        // neighbours: two cells of one box whose solutions differ by one must differ by one
        Object board = startGame(2);
        int[] pair = neighbourPair(board, true);
        assertNotNull("a marker in the puzzle", pair);
        // The first cell gets its solution, so the second is checked against a fixed reference
        // value.
        setValue(board, pair[0], pair[1], cell(board, "hints", pair[0], pair[1]) & 0xFF);
        int other = cell(board, "hints", pair[2], pair[3]) & 0xFF;
        assertTrue(valid(board, pair[2], pair[3], other));
        int far = farValue(board, pair[0], pair[1], pair[2], pair[3]);
        assertTrue("a value the marker alone forbids", far > 0);
        assertFalse("marker broken", valid(board, pair[2], pair[3], far));

        // even/odd: a value of the other parity than the shaded solution fails
        board = startGame(3);
        int[] e = firstEmpty(board);
        int sol = cell(board, "hints", e[0], e[1]) & 0xFF;
        assertTrue(valid(board, e[0], e[1], sol));
        int wrongParity = parityBreaker(board, e[0], e[1]);
        assertTrue(wrongParity > 0);
        assertFalse(valid(board, e[0], e[1], wrongParity));

        // diagonal: a value repeated on a diagonal fails although row, column and box allow it
        board = startGame(4);
        int[] d = diagonalBreaker(board);
        assertNotNull("a diagonal-only conflict", d);
        assertFalse(valid(board, d[0], d[1], d[2]));

        // 8x8: values 1..8, and two cells of one box keep the order of their arrow
        board = startGame(5);
        assertEquals(8, Emu.call(board, "getLevel"));
        int[] o = neighbourPair(board, false);
        int a = cell(board, "hints", o[0], o[1]) & 0xFF, b = cell(board, "hints", o[2], o[3]) & 0xFF;
        setValue(board, o[0], o[1], a);
        assertTrue(valid(board, o[2], o[3], b));
        int reversed = orderBreaker(board, o, a, b);
        assertTrue(reversed > 0);
        assertFalse("arrow order broken", valid(board, o[2], o[3], reversed));
    }

    /** Letters: cells hold 1..9 and the board draws them as the language's letters. */
    @Test
    public void lettersUseTheLanguagesLetters() throws Exception {
        Object board = startGame(6);
        int[] palette = (int[]) Emu.field(board, "palette");
        for (int p : palette) {
            assertTrue("letter frame " + p, p >= 9 && p <= 34);
        }
        int[] e = firstEmpty(board);
        moveTo(board, e[0], e[1]);
        emu.press('2');
        assertEquals(2, cell(board, "state", e[0], e[1]) & 0xFF);
        emu.screenshot("puzzle_letters");
    }

    /** Kakuro: the cursor skips clue and blocked cells; sums and repeats in a run are checked. */
    @Test
    public void kakuroRules() throws Exception {
        Object board = startGame(7);
        int[][][][] hints = (int[][][][]) Emu.field(board, "hints");
        int x = (Integer) Emu.field(board, "cursorX"), y = (Integer) Emu.field(board, "cursorY");
        assertTrue(hints[0][0][y][x] >= 1 && hints[0][0][y][x] <= 9);
        for (int i = 0; i < 12; i++) {
            emu.press(Emu.RIGHT);
            x = (Integer) Emu.field(board, "cursorX");
            // Every move must land on a white cell; clue and blocked cells have a low byte of 10
            // or more.
            assertTrue("white cell", (hints[0][0][y][x] & 0xFF) < 10);
        }
        for (int i = 0; i < 12; i++) {
            emu.press(Emu.DOWN);
            y = (Integer) Emu.field(board, "cursorY");
            assertTrue("white cell", (hints[0][0][y][x] & 0xFF) < 10);
        }
        // a run filled with its solution is valid; a wrong sum or a repeat is not
        int[] run = acrossRun(hints);
        for (int c = run[1]; c < run[2]; c++) {
            setValue(board, c, run[0], hints[0][0][run[0]][c] & 0xFF);
        }
        assertTrue(valid(board, run[1], run[0], hints[0][0][run[0]][run[1]] & 0xFF));
        int first = hints[0][0][run[0]][run[1]] & 0xFF;
        // Stays a digit and differs from the solution, so the run's sum no longer matches while
        // the other cells keep their solutions.
        int changed = first == 9 ? 8 : first + 1;
        setValue(board, run[1], run[0], changed);
        assertFalse("sum broken", valid(board, run[1], run[0], changed));
        // Copies the second cell's solution into the first, so the run holds that value twice.
        setValue(board, run[1], run[0], hints[0][0][run[0]][run[1] + 1] & 0xFF);
        assertFalse("repeat in a run", valid(board, run[1], run[0], hints[0][0][run[0]][run[1] + 1] & 0xFF));
    }

    /** Kakuro's sweep with mirror mode 2 mirrors the rows only: step 0 paints the bottom-left cell. */
    @Test
    public void kakuroSweepMirrorMode2MirrorsRowsOnly() throws Exception {
        Object board = startGame(7);
        emu.press(Emu.POUND); // paused: the game stops painting
        emu.settle(3000);
        Emu.setField(board, "mirrorMode", 2);
        int size = intOf(board, "cellSize"), x = intOf(board, "originX") + size / 2;
        // Column 0 and row 9 are the bottom-left cell of the 10x10 grid; the second probe below is
        // in column 9 of the same row.
        int y = intOf(board, "originY") + 9 * size + size / 2;
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(x + 10 * size, y + size);
        Emu.call(board, "paintCell", img.getGraphics(), 0, false, true, 7);
        int[] left = new int[1], right = new int[1];
        img.getRGB(left, 0, 1, x, y, 1, 1);
        img.getRGB(right, 0, 1, x + 9 * size, y, 1, 1);
        // A new mutable image starts white, so any other pixel was painted by paintCell.
        assertTrue("bottom-left painted", left[0] != 0xFFFFFFFF);
        assertEquals("bottom-right untouched", 0xFFFFFFFF, right[0]);
    }

    /** Picture: FIRE opens a picture cell; a miss marks the cell, counts and costs 30 s. */
    @Test
    public void pictureOpensAndMissCosts30s() throws Exception {
        Object board = startGame(8);
        int[] hit = pictureCell(board, true), miss = pictureCell(board, false);
        moveTo(board, hit[0], hit[1]);
        int open = (Integer) Emu.field(board, "openCount");
        emu.press(Emu.FIRE);
        assertEquals(1, cell(board, "state", hit[0], hit[1]) & 0xFF);
        assertEquals(open + 1, Emu.field(board, "openCount"));
        moveTo(board, miss[0], miss[1]);
        int before = (Integer) emu.get("GameScreen", "elapsedMillis");
        emu.press(Emu.FIRE);
        int after = (Integer) emu.get("GameScreen", "elapsedMillis");
        // The 30 s penalty plus up to 2 s of clock running during the key press.
        assertTrue("30 s added: " + before + " -> " + after, after - before >= 30000 && after - before < 32000);
        assertTrue((cell(board, "state", miss[0], miss[1]) & MARKS) != 0);
        assertEquals(1, Emu.field(board, "moveCount"));
        emu.press(Emu.FIRE); // a marked cell costs nothing more
        // A second FIRE on the marked cell adds no further penalty, only the running clock.
        assertTrue((Integer) emu.get("GameScreen", "elapsedMillis") - after < 2000);
        emu.screenshot("puzzle_picture");
    }

    /** Undo skips a cell that a hint has fixed since, and undoes the move before it. */
    @Test
    public void undoSkipsFixedCells() throws Exception {
        Object board = startGame(0);
        int[] a = firstEmpty(board);
        moveTo(board, a[0], a[1]);
        emu.press('0' + wrongValue(board));
        int[] b = nextEmpty(board, a);
        moveTo(board, b[0], b[1]);
        emu.press('0' + wrongValue(board));
        emu.press(Emu.SOFT_LEFT); // b becomes fixed
        int fixedB = cell(board, "state", b[0], b[1]);
        emu.press(Emu.STAR);
        assertEquals(fixedB, cell(board, "state", b[0], b[1]));
        assertEquals(0, cell(board, "state", a[0], a[1]) & 0xFF);
    }

    /** Solved means every cell filled without conflict; a wrong last value is not solved. */
    @Test
    public void solvedOnlyWithoutConflicts() throws Exception {
        Object board = startGame(1);
        int[] last = solveByKeys(board, 1, true);
        moveTo(board, last[0], last[1]);
        int sol = cell(board, "hints", last[0], last[1]) & 0xFF;
        // Any wrong digit: 1, or 2 when the solution is 1.
        emu.press('0' + (sol == 1 ? 2 : 1));
        emu.waitTicks(10);
        assertFalse((Boolean) Emu.field(board, "solved"));
        assertEquals("still playing", 2, intOf(emu.scene(), "state"));
        emu.press('0' + sol);
        waitForm(25);
    }

    // ---- flows ----

    private void playToSolved(int type) throws Exception {
        Object board = startGame(type);
        Object canvas = emu.scene();
        int index = intOf(canvas, "sudokuIndex");
        emu.screenshot("puzzle_type" + type + "_start");
        solveByKeys(board, type);
        waitForm(25);
        emu.screenshot("puzzle_type" + type + "_result");
        Object entry = Emu.call(emu.get("SudokuScreens", "packList"), "getEntry", index);
        // The low three flag bits are the three awards; all must be set.
        assertEquals("solved, fast, perfect", 7, ((Integer) Emu.field(entry, "flags")) & 7);
        // The stats are reloaded and the entry fetched again, so the flags must have come from the
        // stored record.
        Emu.call(emu.cls("LevelLoader"), "loadStats");
        entry = Emu.call(emu.get("SudokuScreens", "packList"), "getEntry", index);
        assertEquals("stored in the stats record", 7, ((Integer) Emu.field(entry, "flags")) & 7);
    }

    /** Fresh start, English, New game, type, the built-in pack, its first puzzle of the type. */
    private Object startGame(int type) throws Exception {
        // Each game starts a fresh emulator, so every test begins at the first form.
        if (emu != null) {
            emu.stop();
        }
        emu = Emu.start();
        // FIRE on form 0 picks English.
        waitForm(0);
        emu.press(Emu.FIRE);
        waitForm(6);
        emu.press(Emu.FIRE); // New game
        emu.settle(3000);
        // The type is chosen by its position in the menu: one DOWN per index.
        for (int i = 0; i < type; i++) {
            emu.press(Emu.DOWN);
        }
        emu.press(Emu.FIRE); // type
        emu.settle(3000);
        emu.press(Emu.FIRE); // pack
        emu.settle(3000);
        emu.press(Emu.FIRE); // first puzzle
        Object board = waitBoard();
        assertEquals(type, intOf(emu.scene(), "sudokuType"));
        return board;
    }

    /** Waits for the canvas and its board, then leaves the intro. */
    private Object waitBoard() {
        // Waits for all three levels: canvas, its screen, and the screen's grid.
        assertTrue("game canvas", emu.waitFor(() -> emu.cls("SudokuCanvas").isInstance(emu.scene())
                && Emu.field(emu.scene(), "board") != null
                && Emu.field(Emu.field(emu.scene(), "board"), "board") != null, 15000));
        // State 0 is the intro and state 2 the running game, as asserted below.
        emu.waitFor(() -> intOf(emu.scene(), "introTimer") > 1300 || intOf(emu.scene(), "state") == 2, 5000);
        if (intOf(emu.scene(), "state") == 0) {
            emu.press(Emu.FIRE); // leaves the intro (it may have ended on the key that chose the puzzle)
        }
        assertTrue("game state", emu.waitFor(() -> intOf(emu.scene(), "state") == 2, 5000));
        emu.waitTicks(3);
        return Emu.field(screen(), "board");
    }

    /**
     * The canvas's board field holds the screen with the counters (penaltyCount, undoCount); the
     * screen's own board field is the grid with state, hints and cursor.
     */
    private Object screen() {
        return Emu.field(emu.scene(), "board");
    }

    private int[] solveByKeys(Object board, int type) {
        return solveByKeys(board, type, false);
    }

    /** Enters every open cell's solution with keys (picture: FIRE on picture cells). */
    private int[] solveByKeys(Object board, int type, boolean leaveLast) {
        int[][][][] hints = (int[][][][]) Emu.field(board, "hints");
        int cols = (Integer) Emu.field(board, "columns"), rows = (Integer) Emu.field(board, "rows");
        int[] last = null;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int h = cell(board, "hints", x, y) & 0xFF;
                int s = cell(board, "state", x, y);
                // Picture cells count as open while unopened (solution non-zero, low byte 0);
                // other types skip given cells, cells already holding their solution and kakuro
                // clue or blocked cells (solution outside 1..9).
                boolean todo = type == 8 ? h != 0 && (s & 0xFF) == 0
                        : (s & FIXED) == 0 && (s & 0xFF) != h && h >= 1 && h <= 9;
                if (todo) {
                    // Each entry is made one open cell late, so the last open cell is still known
                    // when the loop ends and can be left open for leaveLast.
                    if (last != null) {
                        moveTo(board, last[0], last[1]);
                        emu.press(type == 8 ? Emu.FIRE : '0' + (cell(board, "hints", last[0], last[1]) & 0xFF));
                    }
                    last = new int[] {x, y};
                }
            }
        }
        // At least one open cell is assumed; with none, last stays null and the move below throws.
        if (!leaveLast) {
            moveTo(board, last[0], last[1]);
            emu.press(type == 8 ? Emu.FIRE : '0' + (cell(board, "hints", last[0], last[1]) & 0xFF));
        }
        return last;
    }

    /** Moves the cursor with arrow keys (picture: 2/4/6/8), skipping as the board does. */
    private void moveTo(Object board, int tx, int ty) {
        boolean picture = emu.cls("PlayField").isInstance(board);
        int[][][][] hints = (int[][][][]) Emu.field(board, "hints");
        boolean kakuro = emu.cls("KakuroBoard").isInstance(board);
        // Only down and right are pressed, so targets above or to the left are reached through the
        // wrap at the edges; 150 presses bound the walk.
        for (int n = 0; n < 150; n++) {
            int x = (Integer) Emu.field(board, "cursorX"), y = (Integer) Emu.field(board, "cursorY");
            if (x == tx && y == ty) {
                return;
            }
            // kakuro: down only in a column that is white in the target row, else along the row,
            // and now and then down anyway to change rows
            boolean down = y != ty && (!kakuro || (hints[0][0][ty][x] & 0xFF) < 10 || n % 10 >= 7);
            if (down) {
                // The picture board moves with the number keys 8 (down) and 6 (right).
                emu.press(picture ? '8' : Emu.DOWN);
            } else {
                emu.press(picture ? '6' : Emu.RIGHT);
            }
        }
        throw new AssertionError("cursor does not reach " + tx + "," + ty);
    }

    // ---- board reading ----

    private int cell(Object board, String array, int x, int y) {
        int[][][][] a = (int[][][][]) Emu.field(board, array);
        int bw = (Integer) Emu.field(board, "blockWidth"), bh = (Integer) Emu.field(board, "blockHeight");
        // Splits plain coordinates into the four indices; with 3x3 blocks, x = 5 and y = 7 read
        // a[2][1][1][2].
        return a[y / bh][x / bw][y % bh][x % bw];
    }

    private int[] flat(Object board, String array) {
        int cols = (Integer) Emu.field(board, "columns"), rows = (Integer) Emu.field(board, "rows");
        int[] out = new int[cols * rows];
        for (int i = 0; i < out.length; i++) {
            out[i] = cell(board, array, i % cols, i / cols);
        }
        return out;
    }

    /** Writes a cell's value (low byte) as a player's entry would, without the key path. */
    private void setValue(Object board, int x, int y, int v) {
        int[][][][] a = (int[][][][]) Emu.field(board, "state");
        int bw = (Integer) Emu.field(board, "blockWidth"), bh = (Integer) Emu.field(board, "blockHeight");
        // Only the low byte is replaced, keeping the given, conflict and mark bits; v must stay
        // below 256 or it spills into them.
        a[y / bh][x / bw][y % bh][x % bw] = (a[y / bh][x / bw][y % bh][x % bw] & 0xFFFFFF00) | v;
    }

    private boolean valid(Object board, int x, int y, int v) {
        // The value is written before the check and stays in the board, so later checks in the
        // same test see it.
        setValue(board, x, y, v);
        int bw = (Integer) Emu.field(board, "blockWidth"), bh = (Integer) Emu.field(board, "blockHeight");
        return (Boolean) Emu.call(board, "isValidCell", y / bh, x / bw, y % bh, x % bw, v);
    }

    private int[] firstEmpty(Object board) {
        return nextEmpty(board, null);
    }

    private int[] nextEmpty(Object board, int[] after) {
        int cols = (Integer) Emu.field(board, "columns"), rows = (Integer) Emu.field(board, "rows");
        // Starts at the cell after the given one in row-major order; on 9 columns, after {8, 0} it
        // starts at index 9, i.e. {0, 1}.
        int start = after == null ? 0 : after[1] * cols + after[0] + 1;
        for (int i = start; i < cols * rows; i++) {
            int h = cell(board, "hints", i % cols, i / cols) & 0xFF;
            // Empty means state exactly 0, with no marks or flags, on a cell whose solution is
            // 1..9.
            if (cell(board, "state", i % cols, i / cols) == 0 && h >= 1 && h <= 9) {
                return new int[] {i % cols, i / cols};
            }
        }
        return null;
    }

    private int[] firstGiven(Object board) {
        int cols = (Integer) Emu.field(board, "columns"), rows = (Integer) Emu.field(board, "rows");
        for (int i = 0; i < cols * rows; i++) {
            if ((cell(board, "state", i % cols, i / cols) & FIXED) != 0) {
                return new int[] {i % cols, i / cols};
            }
        }
        return null;
    }

    private int[] emptyInRowOf(Object board, int y) {
        int cols = (Integer) Emu.field(board, "columns");
        for (int x = 0; x < cols; x++) {
            if (cell(board, "state", x, y) == 0) {
                return new int[] {x, y};
            }
        }
        return null;
    }

    /** A value for the cursor cell other than its solution (a legal digit). */
    private int wrongValue(Object board) {
        int x = (Integer) Emu.field(board, "cursorX"), y = (Integer) Emu.field(board, "cursorY");
        int h = cell(board, "hints", x, y) & 0xFF;
        // Any legal digit other than the solution: 1, or 2 when the solution is 1.
        return h == 1 ? 2 : 1;
    }

    /**
     * Two neighbours of one box, the second one empty: {x1, y1, x2, y2}. With marker true their
     * solutions differ by one and some value allowed by row, column and box breaks the marker;
     * with marker false some such value reverses their order.
     */
    private int[] neighbourPair(Object board, boolean marker) {
        int cols = (Integer) Emu.field(board, "columns"), rows = (Integer) Emu.field(board, "rows");
        int bw = (Integer) Emu.field(board, "blockWidth"), bh = (Integer) Emu.field(board, "blockHeight");
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                int[][] next = {{x + 1, y}, {x, y + 1}};
                for (int k = 0; k < 2; k++) {
                    int nx = next[k][0], ny = next[k][1];
                    // The neighbour must lie on the board and in the same box as the first cell.
                    if (nx >= cols || ny >= rows || nx / bw != x / bw || ny / bh != y / bh) {
                        continue;
                    }
                    // Both orders are tried, so either cell of the pair may be the empty second
                    // one.
                    int[][] order = {{x, y, nx, ny}, {nx, ny, x, y}};
                    for (int[] p : order) {
                        // The second cell must hold nothing at all, while the first may be empty
                        // or fixed; a first cell holding a player's entry is skipped.
                        if (cell(board, "state", p[2], p[3]) != 0 || (cell(board, "state", p[0], p[1]) & 0xFF) != 0
                                && (cell(board, "state", p[0], p[1]) & FIXED) == 0) {
                            continue;
                        }
                        int d = (cell(board, "hints", p[0], p[1]) & 0xFF) - (cell(board, "hints", p[2], p[3]) & 0xFF);
                        int a = cell(board, "hints", p[0], p[1]) & 0xFF, b = cell(board, "hints", p[2], p[3]) & 0xFF;
                        if (marker ? (d == 1 || d == -1) && farValue(board, p[0], p[1], p[2], p[3]) > 0
                                : orderBreaker(board, p, a, b) > 0) {
                            return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    /** A value for the second cell of a marker pair that differs from the first by more than one
     * and breaks neither row, column nor box. */
    private int farValue(Object board, int x1, int y1, int x2, int y2) {
        int v1 = cell(board, "hints", x1, y1) & 0xFF;
        for (int v = 1; v <= 9; v++) {
            // A gap above one breaks the marker, while baseAllows keeps row, column and box
            // satisfied, so only the marker can reject the value; with v1 = 5 the first candidates
            // are 1, 2 and 3.
            if (Math.abs(v - v1) > 1 && baseAllows(board, x2, y2, v)) {
                return v;
            }
        }
        return -1;
    }

    private int parityBreaker(Object board, int x, int y) {
        int sol = cell(board, "hints", x, y) & 0xFF;
        for (int v = 1; v <= 9; v++) {
            // Opposite parity to the solution, otherwise allowed by row, column and box.
            if (v % 2 != sol % 2 && baseAllows(board, x, y, v)) {
                return v;
            }
        }
        return -1;
    }

    /** {x, y, v}: an empty diagonal cell and a value allowed by row/column/box but on its diagonal. */
    private int[] diagonalBreaker(Object board) {
        // Assumes a 9x9 board: diag 0 is x = y, diag 1 is x = 8 - y.
        for (int i = 0; i < 9; i++) {
            for (int diag = 0; diag < 2; diag++) {
                int x = diag == 0 ? i : 8 - i, y = i;
                if (cell(board, "state", x, y) != 0) {
                    continue;
                }
                for (int j = 0; j < 9; j++) {
                    int ox = diag == 0 ? j : 8 - j;
                    int v = cell(board, "state", ox, j) & 0xFF;
                    // v already sits elsewhere on the same diagonal, and baseAllows rules out row,
                    // column and box, so only the diagonal rule can reject it.
                    if (j != i && v != 0 && baseAllows(board, x, y, v)) {
                        return new int[] {x, y, v};
                    }
                }
            }
        }
        return null;
    }

    private int orderBreaker(Object board, int[] o, int a, int b) {
        // Only 1..8, the values of the 8x8 type.
        for (int v = 1; v <= 8; v++) {
            // (v < a) != (b < a) puts v on the other side of a than b, so the pair's order flips;
            // with a = 4 and b = 6 only 1..3 qualify, and v = a is excluded because it ties.
            if (v != a && (v < a) != (b < a) && baseAllows(board, o[2], o[3], v)) {
                return v;
            }
        }
        return -1;
    }

    /** Row, column and box (from the board's block sizes) have no other cell holding v. */
    private boolean baseAllows(Object board, int x, int y, int v) {
        int cols = (Integer) Emu.field(board, "columns"), rows = (Integer) Emu.field(board, "rows");
        int bw = (Integer) Emu.field(board, "blockWidth"), bh = (Integer) Emu.field(board, "blockHeight");
        for (int i = 0; i < cols; i++) {
            if (i != x && (cell(board, "state", i, y) & 0xFF) == v) {
                return false;
            }
        }
        for (int i = 0; i < rows; i++) {
            if (i != y && (cell(board, "state", x, i) & 0xFF) == v) {
                return false;
            }
        }
        // Box bounds: y / bh * bh is the box's top row; with bh = 3 and y = 7 rows 6..8 are
        // scanned.
        for (int i = y / bh * bh; i < y / bh * bh + bh; i++) {
            for (int j = x / bw * bw; j < x / bw * bw + bw; j++) {
                if ((i != y || j != x) && (cell(board, "state", j, i) & 0xFF) == v) {
                    return false;
                }
            }
        }
        return true;
    }

    /** {row, firstCol, endCol} of the first across run of two or more white cells. */
    private int[] acrossRun(int[][][][] hints) {
        // The kakuro layout is read as 10x10 in a single block.
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // A clue cell's low byte is above 10 and the white cells after it, below 10, form
                // its across run.
                if ((hints[0][0][y][x] & 0xFF) > 10) {
                    int end = x + 1;
                    while (end < 10 && (hints[0][0][y][end] & 0xFF) < 10) {
                        end++;
                    }
                    // end - x - 1 is the run length; endCol is exclusive.
                    if (end - x - 1 >= 2) {
                        return new int[] {y, x + 1, end};
                    }
                }
            }
        }
        throw new AssertionError("no run");
    }

    /** The first picture cell (hit true) or the first cell outside the picture: {x, y}. */
    private int[] pictureCell(Object board, boolean hit) {
        int[][][][] hints = (int[][][][]) Emu.field(board, "hints");
        for (int y = 0; y < hints[0][0].length; y++) {
            for (int x = 0; x < hints[0][0][y].length; x++) {
                if ((hints[0][0][y][x] != 0) == hit) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    private void assertCursor(Object board, int x, int y) {
        assertEquals("cursorX", x, Emu.field(board, "cursorX"));
        assertEquals("cursorY", y, Emu.field(board, "cursorY"));
    }

    private static int intOf(Object obj, String field) {
        return (Integer) Emu.field(obj, field);
    }

    private String string(int n) {
        return (String) Emu.call(emu.cls("SudokuMIDlet"), "getString", n);
    }

    private int formId() {
        Object scene = emu.scene();
        // Integer.MIN_VALUE when no TransitionForm is shown, so no real form id can match.
        return scene == null || !emu.cls("TransitionForm").isInstance(scene) ? Integer.MIN_VALUE
                : (Integer) Emu.field(scene, "id");
    }

    private void waitForm(int id) {
        // The form must be shown and at stage 0 before the test goes on.
        assertTrue("form " + id + " not shown (now " + formId() + ")", emu.waitFor(() -> formId() == id
                && (Integer) Emu.field(emu.scene(), "stage") == 0, 15000));
        emu.settle(3000);
    }
}
