/*
 * Runs one puzzle session as a small state machine: 0 plays an intro animation, 1 is a one-frame
 * setup step, 2 is play, 3 shows the finished board and records results, and 4 releases everything
 * and hands control back. update loads images and starts a thread whose run builds the board,
 * either fresh from the catalog entry or from the SAVE_GAME record. After that, draw paints
 * whichever state is current, tick advances timers, writes saves and stats and resolves held keys,
 * and pressAt records key presses. The record layout written by tick's exit path must match field
 * for field what readSavedBoard reads.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that update can build the board on a separate thread while draw keeps
 * painting the intro.
 */
public final class SudokuCanvas implements Drawable, Runnable, Scene {
    public static boolean active = false;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private boolean pendingAdvance = false;
    /**
     * Static, so the value carries over between instances. dispose and the exit path set it to
     * true, and the state-1 frame resets it to false.
     */
    public static boolean paused = false;
    private boolean exitRequested = false;
    /**
     * Cleared at the end of run, and only when resuming. Until then, state 2 draws nothing.
     */
    private boolean showLoading = true;
    private String pauseText;
    private boolean puzzleSolved = false;
    private boolean animTick = false;
    private int animTimer = 0;
    /**
     * Phase of the scene: 0 intro, 1 setup, 2 play, 3 completion display, 4 release and leave. It
     * only ever grows, through state++ in draw and tick.
     */
    private int state = 0;
    /**
     * True when resuming a saved game. run then rebuilds the board from readSavedBoard instead of
     * from the catalog entry.
     */
    private boolean restoring = false;
    private BaseFont font;
    /**
     * Reused as the length of both arrays that readSavedBoard reads: first the grid, then the
     * history.
     */
    private int statCount = 0;
    /**
     * Cell index of the page sweep shared by states 2 and 3. tick sets turnPage to advance it, and
     * draw paints and resets it.
     */
    private int pageIndex = 0;
    private int sudokuIndex;
    public int sudokuType;
    private int difficulty;
    private int statIndex;
    /**
     * Stays null until run finishes, and becomes null again after releaseResources. Most of draw
     * and tick therefore test it before use.
     */
    private GameScreen board;
    private Image digitsImage;
    private Image centerImage;
    private Image statusIcon;
    /**
     * Sprite over digitsImage, cut by update into 8 equal frames laid side by side.
     */
    private FrameSprite digitRow;
    /**
     * Frame offset of the intro ring. It grows by one for each frame drawn while animTick is set,
     * which makes the digits appear to rotate.
     */
    private int tickCounter = 0;
    private int digitCount = 8;
    private boolean introDone = false;
    private boolean promptShown = false;
    private boolean hintPending = false;
    private boolean timeoutReached = false;
    private int elapsed = 0;
    private boolean scrolling = false;
    private boolean turnPage = false;
    /**
     * Starts at 0, so the first idle check in tick fires as soon as idleTime is above 0. After
     * that it is 60000 to 119999 ms.
     */
    private int nextDelay = 0;
    private int idleTime = 0;
    private int stepTimer = 0;
    private int animCounter = 0;
    /**
     * The single key bit that pressAt defers. tick later resolves it either as a long press (held
     * for more than 800 ms) or as a release, then clears it.
     */
    private int pendingKey;
    private int heldTime;
    private int clockValue;
    /**
     * The values from savedAux down to savedHint hold what readSavedBoard read, until run copies
     * them into the board. savedFlagsA and savedFlagsB carry the cursor column and row, savedMoves
     * the flag count, savedRow the penalty count, savedMistakes the move count and savedScore the
     * undo count.
     */
    private int[] savedAux;
    private boolean statsRecorded;
    private int savedFlagsA;
    private int savedFlagsB;
    private int savedMoves;
    private int savedScore;
    private int savedMistakes;
    private int savedRow;
    private int savedCount;
    private int savedHint;
    /**
     * Set to false by run and to true on every state-3 frame. The first completion frame therefore
     * only translates, and the second paints the board and copies the results.
     */
    private boolean drawn = false;
    /**
     * Counts the ticks on which board.board.solved was seen, before the game moves to state 3.
     */
    private int dwellCount = 0;
    private boolean disposed;
    /**
     * True while draw runs, so that the exit path in tick, which runs on another call path, can
     * yield before releasing the board.
     */
    private boolean painting;
    /**
     * Milliseconds spent in the intro. The intro cannot end until this passes 1200.
     */
    private int introTimer;
    /**
     * Banner x position. It starts at the screen's right edge and moves 2 px left each intro tick.
     */
    private int bannerX = 0;
    private int bannerWidth;
    private int bannerTextId;
    private Image backgroundImage;
    private boolean touchPressed;
    private boolean musicStarted = false;
    private static  boolean hintShown;
    private boolean infoShown;
    private boolean boardInit;
    /**
     * Set once state 3 has painted the board and copied the results. tick waits for it before
     * recording stats.
     */
    private boolean boardLoaded;

    /**
     * Delegates with loadSaved false, then resets the board offsets to 0 so a new board starts
     * unscrolled. With restore true, the delegated constructor still reads the saved header.
     */
    public SudokuCanvas(boolean restore, int sudokuType, int mapIndex,
                        int difficulty, int statIndex) {
        this(restore, sudokuType, mapIndex, difficulty, statIndex, false);
        SudokuScreens.boardOffsetX = 0;
        SudokuScreens.boardOffsetY = 0;
    }

    /**
     * Stores the arguments. When resuming or loading, it overwrites the four identifying arguments
     * with the first four ints of SAVE_GAME. If an IOException occurs, the fields read before the
     * failure keep their new values and the rest keep the arguments.
     */
    public SudokuCanvas(boolean restore, int sudokuType, int mapIndex,
                        int difficulty, int statIndex, boolean loadSaved) {
        restoring = restore;
        sudokuIndex = mapIndex;
        this.sudokuType = sudokuType;
        this.difficulty = difficulty;
        this.statIndex = statIndex;
        if (loadSaved || restoring) {
            java.io.DataInputStream dis = SaveStore.openInputStream("SAVE_GAME");
            try {
                sudokuIndex = dis.readInt();
                this.sudokuType = dis.readInt();
                this.difficulty = dis.readInt();
                this.statIndex = dis.readInt();
                dis.close();
                // the saved puzzle belongs to pack statIndex, which need not be the pack shown last
                SudokuScreens.packList = LevelLoader.getLevelPack(this.statIndex);
            } catch (IOException ignored) {}
        }
        new StringBuffer().append("Heap: ").append(SudokuMIDlet.memoryBeforeLoad).append(" ").append(SudokuMIDlet.memoryAfterLoad);
        new StringBuffer().append("Heap: ").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    /**
     * Reads the full SAVE_GAME record in the order that tick writes it: the same four header ints,
     * nine state ints with one boolean among them, then a length-prefixed grid and a
     * length-prefixed history. The grid is returned, and the other values are parked in fields for
     * run. The saved-game flag is cleared whether or not the read succeeded, and the grid comes
     * back null if the read fails before it is allocated.
     */
    private int[] readSavedBoard() {
        int[] cellArr = null;
        java.io.DataInputStream in = SaveStore.openInputStream("SAVE_GAME");
        try {
            sudokuIndex = in.readInt();
            sudokuType = in.readInt();
            difficulty = in.readInt();
            statIndex = in.readInt();
            savedHint = in.readInt();
            clockValue = in.readInt();
            // Still read, so that the ints after it stay aligned with the layout tick writes.
            in.readBoolean();                     // discard
            savedFlagsA = in.readInt();
            savedFlagsB = in.readInt();
            savedMoves = in.readInt();
            savedRow = in.readInt();
            savedMistakes = in.readInt();
            savedScore = in.readInt();
            savedCount = in.readInt();
            statCount = in.readInt();
            int[] dataA = new int[statCount];
            cellArr = dataA;
            for (int i = 0; i < statCount; i++) {
                dataA[i] = in.readInt();
            }
            statCount = in.readInt();
            int[] dataB = new int[statCount];
            savedAux = dataB;
            for (int i = 0; i < statCount; i++) {
                dataB[i] = in.readInt();
            }
            in.close();
        } catch (IOException ignored) {}
        GameSettings.getInstance().setSavedGameAvailable(false);
        return cellArr;
    }

    public final void deactivate() {
        releaseResources();
        SudokuMIDlet.playTrack(0);
    }

    /**
     * Places the mistake row per board type: above the Kakuro origin, offset by 43 and -12 for
     * picture boards, and otherwise right of the icon's width at the screen offset. All three then
     * shift down 2 px.
     */
    private void drawMistakes(Graphics g) {
        // Maximum mistakes: 5 by default and 3 for the MiniScreen board. Filled squares show
        // mistakes made and outline squares show those left, so the row is always `total` squares
        // wide.
        int total = 5;
        if (board instanceof MiniScreen) {
            total = 3;
        }
        int px;
        int py;
        if (board instanceof KakuroScreen) {
            px = ((KakuroBoard) board.board).originX;
            py = ((KakuroBoard) board.board).originY - 15;
        } else if (board instanceof PictureScreen) {
            px = SudokuScreens.getOffsetX() + 43;
            py = SudokuScreens.getOffsetY() - 12;
        } else {
            px = SudokuScreens.getOffsetX() + statusIcon.getWidth();
            py = SudokuScreens.getOffsetY();
        }
        py += 2;
        g.drawImage(statusIcon, px, py, Graphics.TOP | Graphics.LEFT);
        px += 6;
        // Vertical position depends on SudokuScreens.selectedIndex. For example, selectedIndex 10
        // gives py + (10 - 4) / 2 - 1 = py + 2.
        int iconY = py + (SudokuScreens.selectedIndex - 4) / 2 - 1;
        g.setColor(0xFFFFFF);
        int cx = px;
        int i = 0;
        // Each square advances 5 px. With penaltyCount 2 on a default board, that is filled
        // squares at px and px+5, then outlines at px+10, px+15 and px+20.
        while (i < board.penaltyCount) {
            g.fillRect(cx, iconY, 5, 5);
            cx += 5;
            i++;
        }
        i = 0;
        while (i < total - board.penaltyCount) {
            g.drawRect(cx, iconY, 4, 4);
            cx += 5;
            i++;
        }
    }


    /**
     * Paints the current state, and for states 0 and 3 also advances it. When the board has
     * already been released, nothing is drawn.
     */
    public final void draw(Graphics g) {
        painting = true;
        if (board == null && disposed) {
            return;
        }
        switch (state) {
            case 0: { // introduction
                if (!introDone) {
                    // Picks one of ten banner strings, ids 100 to 109, once per intro, and starts
                    // the banner at the right edge.
                    bannerTextId = 100 + BaseSprite.nextRandom(10);
                    bannerX = LevelPack.instance.getWidth();
                    bannerWidth = font.stringWidth(SudokuMIDlet.getString(bannerTextId));
                    introDone = true;
                }
                ImageTools.drawAligned(g, backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0, 0);
                font.drawString(g, SudokuMIDlet.getString(bannerTextId), bannerX, SudokuScreens.introY + (digitsImage.getHeight() << 2), Graphics.TOP | Graphics.LEFT, 0);
                // animTick is copied before it is cleared, so that tickCounter moves exactly once
                // per tick period.
                boolean cascade = animTick;
                int ci = tickCounter;
                int y = SudokuScreens.introY;
                // Draws eight frames around a 3x3 ring: the top row from right to left, the
                // middle-left cell, the bottom row from left to right, then the middle-right cell.
                // Each cell takes the next frame modulo 8. For example, with tickCounter 3 the
                // top-right cell shows frame 3 and the middle-right cell shows frame 10 % 8 = 2.
                for (int col = 2; col >= 0; col--) {
                    int x = SudokuScreens.introX + col * digitsImage.getWidth() / 8;
                    digitRow.setPosition(x, y);
                    digitRow.setFrame(ci++ % digitCount);
                    digitRow.paint(g);
                }
                int x = SudokuScreens.introX;
                y += digitRow.getHeight();
                digitRow.setPosition(x, y);
                digitRow.setFrame(ci++ % digitCount);
                digitRow.paint(g);
                y += digitRow.getHeight();
                for (int col = 0; col < 3; col++) {
                    x = SudokuScreens.introX + col * digitsImage.getWidth() / 8;
                    digitRow.setPosition(x, y);
                    digitRow.setFrame(ci++ % digitCount);
                    digitRow.paint(g);
                }
                x = SudokuScreens.introX + 2 * digitsImage.getWidth() / 8;
                y = SudokuScreens.introY + digitRow.getHeight();
                digitRow.setPosition(x, y);
                digitRow.setFrame(ci % digitCount);
                digitRow.paint(g);
                if (cascade) {
                    tickCounter++;
                }
                if (animTick) {
                    animTick = false;
                }
                // Reset on every intro frame, so that state 3 records the stats only once per
                // game.
                statsRecorded = false;
                // The intro cannot end before run has built the board and its grid.
                if (board == null) break;
                if (board.board == null) break;
                // Leaving the intro needs a press, or the banner fully off the left edge, and in
                // both cases more than 1200 ms of intro time. For example, with bannerWidth 150
                // the banner must pass x = -151.
                if ((touchPressed || bannerX < -bannerWidth) && introTimer > 1200) {
                    state++;
                    LevelPack.instance.addCommand(new Command("", Command.OK, 0));
                    LevelPack.instance.addCommand(new Command(SudokuMIDlet.getString(6), Command.CANCEL, 0));
                }
                Rect labelbar = SudokuScreens.getLabelPosition();
                font.drawString(g, SudokuMIDlet.getString(2), labelbar.x, LevelPack.instance.getHeight(), Graphics.BOTTOM | Graphics.LEFT, 0);
                break;
            }
            // One-frame step: it frees image 2, unpauses, and always advances to play. The page
            // sweep is started only for a new game that is not type 8, and only the first time.
            case 1: {
                SudokuScreens.clearImage(2);
                paused = false;
                if (restoring || sudokuType == 8) {
                    state++;
                } else {
                    if (!promptShown) {
                        promptShown = true;
                        scrolling = true;
                    }
                    state++;
                }
                break;
            }
            case 2: { // game loop
                // Runs once per game, on the first play frame, to reset the two info flags.
                if (!boardInit) {
                    boardInit = true;
                    infoShown = false;
                    hintShown = false;
                }
                // While a saved game is still loading on run's thread, the board is not painted
                // yet.
                if (restoring && showLoading) {
                    return;
                }
                board.paintBoard(g);
                // Paints two cells per frame and steps pageIndex when tick set turnPage. An index
                // equal to getLevel()-1 is followed by a jump of one. The sweep ends once
                // pageIndex+1 reaches 2*getLevel(). For example, with getLevel() 9 the frame at
                // index 8 paints cells 8 and 10, and the sweep stops when pageIndex is 17.
                if (!paused && scrolling) {
                    if (turnPage) {
                        pageIndex++;
                    }
                    board.board.paintCell(g, pageIndex, true, false, sudokuType);
                    if (pageIndex == board.board.getLevel() - 1)
                        pageIndex++;
                    if (pageIndex + 1 < (board.board.getLevel() << 1)) {
                        board.board.paintCell(g, pageIndex + 1, true, false, sudokuType);
                    } else {
                        pageIndex = 0;
                        scrolling = false;
                    }
                    turnPage = false;
                }
                board.drawTimer(g);
                board.drawCellLabel(g, sudokuType, difficulty);
                drawMistakes(g);
                // The board's overlay is hidden while paused.
                if (!paused) {
                    board.paintOverlay(g);
                }
                g.setColor(0xFFFFFF);
                {
                    // Bottom-right slanted line. For Kakuro boards and zoomed picture boards it is
                    // moved back by the board offset.
                    int hx = screenWidth - 8;
                    int hy = screenHeight - 4;
                    if (board instanceof KakuroScreen ||
                            (board instanceof PictureScreen && PlayField.zoomed)) {
                        hx = screenWidth - 8 - SudokuScreens.boardOffsetX;
                        hy = screenHeight - 4 - SudokuScreens.boardOffsetY;
                    }
                    ImageTools.drawSlantedLine(g, hx, hy, 4, 32, 0xFFFFFF);
                }
                break;
            }
            // Completion screen. The first frame only translates, because drawn is still false.
            // The second paints the board and copies moveCount, penaltyCount, flagCount, timeText
            // and undoCount into the SudokuMIDlet result fields that tick's stats step reads.
            // Later frames translate again.
            case 3: { // level ended / complete
                if (!boardLoaded && drawn) {
                    board.paintBoard(g);
                    scrolling = true;
                    SudokuMIDlet.resultErrors  = board.board.moveCount;
                    SudokuMIDlet.resultHints   = board.penaltyCount;
                    SudokuMIDlet.resultNotes     = board.board.flagCount;
                    SudokuMIDlet.resultTime   = board.timeText;
                    SudokuMIDlet.resultUndos     = board.undoCount;
                    boardLoaded = true;
                } else {
                    // Translates by the board offset. The centre image below subtracts the same
                    // offset so that it stays screen-centred.
                    g.translate(SudokuScreens.boardOffsetX, SudokuScreens.boardOffsetY);
                }
                drawn = true;
                if (scrolling) {
                    if (turnPage) {
                        pageIndex++;
                    }
                    board.board.paintCell(g, pageIndex, false, true, sudokuType);
                    if (pageIndex == board.board.getLevel() - 1)
                        pageIndex++;
                    if (pageIndex + 1 < (board.board.getLevel() << 1)) {
                        board.board.paintCell(g, pageIndex + 1, false, true, sudokuType);
                    } else {
                        pageIndex = 0;
                        scrolling = false;
                    }
                    turnPage = false;
                }
                board.drawCellLabel(g, sudokuType, difficulty);
                // Picture boards use a centre shifted by 21 and 20 px. The pause box uses the same
                // shift.
                if (board instanceof PictureScreen) {
                    g.drawImage(centerImage, -SudokuScreens.boardOffsetX + screenWidth / 2 + 21, -SudokuScreens.boardOffsetY + screenHeight / 2 + 20, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    g.drawImage(centerImage, -SudokuScreens.boardOffsetX + screenWidth / 2, -SudokuScreens.boardOffsetY + screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                }
                // Set by tick after 1500 ms in state 3. Moving to state 4 makes the next tick
                // release resources and leave.
                if (timeoutReached) {
                    state++;
                }
                break;
            }
            default:
                break;
        }

        // Pause box: its width is 8/5 of the text width and its height two character heights. It
        // is built from three shrinking lines at the top, a fill and three at the bottom. For
        // example, text width 50 and char height 12 give an 80 x 24 box: 3 rows, 18 filled rows, 3
        // rows.
        if (paused && state == 2) {
            if (board != null) {
                pauseText = SudokuMIDlet.getString(0x50);
                int tw = (font.stringWidth(pauseText) << 3) / 5;
                int th = font.charHeight('A') << 1;
                int left;
                int top;
                if (board instanceof PictureScreen) {
                    left = screenWidth / 2 + 21 - tw / 2;
                    top = screenHeight / 2 + 20 - th / 2;
                } else {
                    left = screenWidth / 2 - tw / 2;
                    top = screenHeight / 2 - th / 2;
                }
                hintPending = false;
                g.setColor(0x2F85CC);
                g.drawLine(left + 3, top, left + tw - 4, top++);
                g.drawLine(left + 1, top, left + tw - 2, top++);
                g.drawLine(left + 1, top, left + tw - 2, top++);
                g.fillRect(left, top, tw, th - 6);
                top += th - 6;
                g.drawLine(left + 1, top, left + tw - 2, top++);
                g.drawLine(left + 1, top, left + tw - 2, top++);
                g.drawLine(left + 3, top, left + tw - 4, top);
                if (board instanceof PictureScreen) {
                    font.drawString(g, pauseText, screenWidth / 2 + 21, screenHeight / 2 + 20, Graphics.HCENTER | Graphics.VCENTER, 0);
                } else {
                    font.drawString(g, pauseText, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER, 0);
                }
            }
        }

        painting = false;
    }


    /**
     * Advances timers and state on each call. The intro, completion and idle timers use dt, while
     * the game clock and key-hold time use dtPeriod.
     */
    public final void tick(long dt, long dtPeriod) {
        // Exit path. With puzzleSolved set (the puzzle was just solved), the save is skipped
        // and hints stay off. Otherwise the full game is written in the layout that readSavedBoard
        // expects, and hints are re-enabled.
        if (exitRequested) {
            // Pausing first stops the game clock from advancing on any later tick.
            paused = true;
            if (puzzleSolved) {
                puzzleSolved = false;
                GameSettings.getInstance().setSavedGameAvailable(false);
            } else {
                GameSettings.getInstance().setSavedGameAvailable(true);
                java.io.DataOutputStream out = SaveStore.openOutputStream("SAVE_GAME");
                try {
                    out.writeInt(sudokuIndex);
                    out.writeInt(sudokuType);
                    out.writeInt(difficulty);
                    out.writeInt(statIndex);
                    // Write order: header, openCount, elapsed time, optionEnabled, cursorX,
                    // cursorY, flagCount, penaltyCount, moveCount, undoCount, totalCells, then the
                    // grid and history, each prefixed by its length. A change here needs the
                    // matching read at the same position in readSavedBoard and the matching
                    // assignment in run.
                    int[] cells = board.board.saveGrid();
                    int nState = cells.length;
                    savedAux = board.board.saveState();
                    int nAux = savedAux.length;
                    out.writeInt(board.board.openCount);
                    out.writeInt(GameScreen.elapsedMillis);
                    out.writeBoolean(board.board.optionEnabled);
                    out.writeInt(board.board.cursorX);
                    out.writeInt(board.board.cursorY);
                    out.writeInt(board.board.flagCount);
                    out.writeInt(board.penaltyCount);
                    out.writeInt(board.board.moveCount);
                    out.writeInt(board.undoCount);
                    out.writeInt(board.board.totalCells);
                    out.writeInt(nState);
                    for (int i = 0; i < nState; i++) {
                        out.writeInt(cells[i]);
                    }
                    out.writeInt(nAux);
                    for (int i = 0; i < nAux; i++) {
                        out.writeInt(savedAux[i]);
                    }
                    out.close();
                } catch (IOException ignored) {}
            }
            // A draw in progress may still be using the board. Yielding gives it a chance to
            // finish before releaseResources nulls the board.
            if (painting) {
                Thread.yield();                   // yield while painting
            }
            releaseResources();
            // Hands control back through the MIDlet with code 6. The state-4 path uses 25 instead.
            SudokuMIDlet.instance.onKey(6, -1);
            return;
        }

        // animTick is raised once more than 100 ms have gathered, which steps the intro ring.
        if (state == 0) { // introduction
            animTimer = (int) (animTimer + dt);
            introTimer = (int) (introTimer + dt);
            if (animTimer > 100) {
                animTick = true;
                animTimer = 0;
            }
            bannerX -= 2;
        }

        // Builds the result mask: 1 solved, 2 under 1200000 ms, 4 no errors, hints or undos and no
        // notes unless type 8. For example, a 15-minute game with a note gives 1 | 2 = 3.
        if (state == 3) { // level ended
            if (!statsRecorded && boardLoaded) {
                int mask = 1;
                SudokuScreens.packList.getEntry(sudokuIndex).markSolved();
                if (GameScreen.elapsedMillis < 1200000) {
                    mask = 3;
                    SudokuScreens.packList.getEntry(sudokuIndex).markFast();
                }
                if (SudokuMIDlet.resultErrors == 0 && SudokuMIDlet.resultHints == 0 &&
                        SudokuMIDlet.resultUndos == 0 &&
                        (SudokuMIDlet.resultNotes == 0 || sudokuType == 8)) {
                    mask |= 4;
                    SudokuScreens.packList.getEntry(sudokuIndex).markPerfect();
                }
                // copy the stats record, adding the result bits to this puzzle's entry
                DataInputStream statIn = SaveStore.openInputStream("iSudokuStat");
                DataOutputStream statOut = SaveStore.openOutputStream("iSudokuStat");
                try {
                    int packCount = statIn.readInt();
                    statOut.writeInt(packCount);
                    for (int pack = 0; pack < packCount; pack++) {
                        int entryCount = statIn.readInt();
                        statOut.writeInt(entryCount);
                        if (pack != statIndex) {
                            // Each entry is one 4-byte int, so a pack is copied as entryCount << 2
                            // raw bytes.
                            byte[] raw = new byte[entryCount << 2];
                            StreamUtil.readFully(statIn, raw);
                            statOut.write(raw);
                        } else {
                            for (int cell = 0; cell < entryCount; cell++) {
                                int flags = statIn.readInt();
                                if (cell == sudokuIndex) {
                                    flags |= mask;
                                }
                                statOut.writeInt(flags);
                            }
                        }
                    }
                    statOut.close();
                    statIn.close();
                } catch (IOException ignored) {}
                // Marks the entry in LevelLoader's pack list as well. Only a mask of exactly 1, 2
                // or 4 marks it here, so combined masks such as 3 or 7 reach the default branch.
                Cell entry = ((EntryList) LevelLoader.levelPacks.elementAt(statIndex)).getEntry(sudokuIndex);
                switch (mask) {
                    case 1:
                        entry.markSolved();
                        break;
                    case 2:
                        entry.markFast();
                        break;
                    case 4:
                        entry.markPerfect();
                        break;
                    default:
                        break;
                }
                SudokuScreens.purchasedCount = statIndex;
                statsRecorded = true;
            }
            // Counts time spent in state 3. After 1500 ms, draw moves on to state 4. The
            // completion track starts only once.
            elapsed = (int) (elapsed + dt);
            if (!musicStarted) {
                SudokuMIDlet.playTrack(2);
                musicStarted = true;
            }
            if (elapsed > 1500) {
                timeoutReached = true;
            }
        }

        // A press outside play and intro jumps one state at once. Because that else branch is
        // skipped, no idle, animation or key handling runs on that tick.
        if (pendingAdvance && state != 0) {
            pendingAdvance = false;
            state++;
        } else {
            // After an idle period of 60 to 120 seconds, the page animation replays and
            // board.board.mirrorMode gets a new random value from 0 to 3. It tries up to six times to
            // get a value different from the previous one.
            if (idleTime > nextDelay && board != null && board.board != null) {
                scrolling = true;
                idleTime = 0;
                // For example, nextRandom returning 30000 sets the next replay 90 seconds of idle
                // time away.
                nextDelay = 60000 + BaseSprite.nextRandom(60000);
                int prev = board.board.mirrorMode;
                for (int i = 5; i >= 0; i--) {
                    if (board.board.mirrorMode != prev) break;
                    board.board.mirrorMode = BaseSprite.nextRandom(4);
                }
            } else {
                idleTime = (int) (idleTime + dt);
            }
            // Each tick with stepTimer at or above 0 requests one page step from draw.
            if (scrolling) {
                if (stepTimer >= 0) {
                    turnPage = true;
                    stepTimer = 0;
                } else {
                    stepTimer = (int) (stepTimer + dt);
                }
            }

            // animCounter is only raised above 1 by adding dt. On the tick after that, the board
            // animation steps once and the counter restarts. A board with no pending change holds
            // the counter at 0.
            if (board != null && board.board != null && board.board.changed) {
                if (animCounter <= 1) {
                    animCounter = (int) (animCounter + dt);
                } else {
                    board.board.advanceAnimation();
                    animCounter = 0;
                }
            } else {
                animCounter = 0;
            }

            // A deferred key still down keeps gathering dtPeriod. After 800 ms in play, it fires
            // its long-press action and clears pendingKey, so no release action follows. The digit
            // bits 0x2000000 and 0x10000 to 0x1000000 map to handleKey 0 to 9.
            if (pendingKey != 0) {
                int keys = LevelPack.instance.getKeyStates();
                if ((keys & pendingKey) != 0) {
                    heldTime = (int) (heldTime + dtPeriod);
                    if (heldTime > 800 && state == 2) {
                        int rk = pendingKey;
                        // While paused, a long press is consumed without any action.
                        if (!paused) {
                            // PictureScreen accepts only a subset of long-press keys. Any other key
                            // maps to -1, which is ignored.
                            if (board instanceof PictureScreen) {
                                switch (rk) {
                                    case 2:
                                    case 4:
                                    case 0x20:
                                    case 0x40:
                                    case 0x100:
                                    case 0x4000000:
                                    case 0x8000000:
                                        break;
                                    default:
                                        rk = -1;
                                }
                            }
                            if (rk == -1) {
                                // key not used by this board
                            } else if (rk == 0x2000000) {
                                board.handleKey(0);
                                board.clearCell();
                            } else if (rk == 0x10000) {
                                board.handleKey(1);
                            } else if (rk == 0x20000) {
                                board.handleKey(2);
                            } else if (rk == 0x40000) {
                                board.handleKey(3);
                            } else if (rk == 0x80000) {
                                board.handleKey(4);
                            } else if (rk == 0x100000) {
                                board.handleKey(5);
                            } else if (rk == 0x200000) {
                                board.handleKey(6);
                            } else if (rk == 0x400000) {
                                board.handleKey(7);
                            } else if (rk == 0x800000) {
                                board.handleKey(8);
                            } else if (rk == 0x1000000) {
                                board.handleKey(9);
                            } else if (rk == 2) {
                                board.moveCursorUp();
                            } else if (rk == 0x40) {
                                board.moveCursorDown();
                            } else if (rk == 4) {
                                board.moveCursorLeft();
                            } else if (rk == 0x20) {
                                board.moveCursorRight();
                            } else if (rk == 0x4000000) {
                                board.useHint(false);
                            } else if (rk == 0x8000000) {
                                board.undoMove();
                            } else if (rk == 0x100) {
                                board.handleKey(1);
                            }
                        }
                        pendingKey = 0;
                        heldTime = 0;
                    }
                } else if (keys != 4 && state == 2) { // key released
                    int rel = pendingKey;
                    if (paused && rel != 0x4000000) {
                        // only the pause key works while paused
                    } else {
                        // On picture boards, some digit keys act as cursor moves on release:
                        // 0x20000 up, 0x80000 left, 0x200000 right, 0x800000 down. 0x100000 sends
                        // handleKey(1).
                        if (board instanceof PictureScreen) {
                            switch (rel) {
                                case 2:
                                case 4:
                                case 0x20:
                                case 0x40:
                                case 0x100:
                                case 0x20000:
                                case 0x80000:
                                case 0x100000:
                                case 0x200000:
                                case 0x800000:
                                case 0x4000000:
                                case 0x8000000:
                                    break;
                                default:
                                    rel = -1;
                            }
                        }
                        if (rel == -1) {
                            // key not used by this board
                        } else if (rel == 0x100) {
                            board.handleKey(1);
                        } else if (rel == 0x2000000) {
                            board.clearCell();
                        } else if (rel == 0x10000) {
                            board.onAction(1);
                        } else if (rel == 0x20000) {
                            if (board instanceof PictureScreen) {
                                board.moveCursorUp();
                            } else {
                                board.onAction(2);
                            }
                        } else if (rel == 0x40000) {
                            board.onAction(3);
                        } else if (rel == 0x80000) {
                            if (board instanceof PictureScreen) {
                                board.moveCursorLeft();
                            } else {
                                board.onAction(4);
                            }
                        } else if (rel == 0x100000) {
                            if (board instanceof PictureScreen) {
                                board.handleKey(1);
                            } else {
                                board.onAction(5);
                            }
                        } else if (rel == 0x200000) {
                            if (board instanceof PictureScreen) {
                                board.moveCursorRight();
                            } else {
                                board.onAction(6);
                            }
                        } else if (rel == 0x400000) {
                            board.onAction(7);
                        } else if (rel == 0x800000) {
                            if (board instanceof PictureScreen) {
                                board.moveCursorDown();
                            } else {
                                board.onAction(8);
                            }
                        } else if (rel == 0x1000000) {
                            board.onAction(9);
                        } else if (rel == 2) {
                            board.moveCursorUp();
                        } else if (rel == 0x40) {
                            board.moveCursorDown();
                        } else if (rel == 4) {
                            board.moveCursorLeft();
                        } else if (rel == 0x20) {
                            board.moveCursorRight();
                        } else if (rel == 0x4000000) {
                            // The pause key toggles paused, and pausing also clears hintPending.
                            if (state != 0 && state != 3) {
                                boolean p = !paused;
                                paused = p;
                                if (p) {
                                    hintPending = false;
                                }
                            }
                        } else if (rel == 0x8000000) {
                            board.undoMove();
                        }
                    }
                    pendingKey = 0;
                    heldTime = 0;
                }
            }
        }

        // solved dwell
        if (board != null && board.board != null) {
            // The solved flag must be seen on more than five ticks before the game moves to the
            // completion state. puzzleSolved makes a later exit skip saving the finished game.
            if (board.board.solved) {
                if (dwellCount > 5) {
                    state++;
                    board.board.solved = false;
                    puzzleSolved = true;
                } else {
                    dwellCount++;
                }
            }
            // The game clock only runs in play while unpaused, and only once a board exists.
            if (!paused && state == 2) {
                GameScreen.elapsedMillis = (int) (GameScreen.elapsedMillis + dtPeriod);
            }
        }

        // Repeats on every tick while in state 4. The disposed flag keeps the release to a single
        // run.
        if (state == 4) { // level exit / win
            releaseResources();
            SudokuMIDlet.instance.onKey(25, -1);
        }
    }

    /**
     * Frees the board and the images once, guarded by disposed. The first call needs the board
     * that run built. Afterwards, draw returns early and tick's board checks skip their work.
     */
    private void releaseResources() {
        if (!disposed) {
            board.dispose();
            board = null;
            SudokuScreens.clearImage(16);
            digitsImage = null;
            digitRow = null;
            centerImage = null;
            SudokuScreens.clearImage(49);
            statusIcon = null;
            System.gc();
            disposed = true;
        }
    }

    /**
     * Only pauses. Images and the board are freed by releaseResources, not here.
     */
    public final void dispose() {
        paused = true;
        hintPending = false;
    }


    /**
     * Loads the font and images and cuts the digit strip into 8 frames. It centres the intro ring
     * on three frame widths: for example, a 240 px screen with 20 px frames gives introX 120 - 30
     * = 90. It then starts run on a new thread.
     */
    public final void update() {
        BitmapFont.clearCaches();
        font = SudokuScreens.getFont(0);
        backgroundImage = SudokuScreens.getImage(2);
        digitsImage = SudokuScreens.getImage(16);
        digitRow = new FrameSprite(digitsImage, digitsImage.getWidth() / 8, digitsImage.getHeight());
        digitRow.setFrame(0);
        centerImage = SudokuScreens.getImage(43);
        statusIcon = SudokuScreens.getImage(49);
        SudokuScreens.introX = LevelPack.instance.getWidth() / 2 - 3 * digitRow.getWidth() / 2;
        SudokuScreens.introY = LevelPack.instance.getHeight() / 2 - 3 * digitRow.getWidth() / 2;
        SudokuMIDlet.playTrack(1);
        LevelPack.keyMask = 0;
        new Thread(this).start();
    }

    /**
     * Builds the board on the loader thread. When resuming, readSavedBoard must run first because
     * it sets sudokuType, which chooses the board class. The parked values are then copied back
     * into the same fields that tick saved them from.
     */
    public final void run() {
        GameSettings.getInstance().setSavedGameAvailable(false);
        drawn = false;
        if (restoring) { // resume
            int[] grid = readSavedBoard();
            switch (sudokuType) {
                default:
                    new IllegalArgumentException("getCanvas() invalid SudokuType");
                    break;
                case 0: board = new GameView(font, grid, grid.length, false); break;
                case 1: board = new MiniScreen(font, grid, grid.length); break;
                case 2: board = new PlainGrid(font, grid, grid.length); break;
                case 3: board = new EvenOddScreen(font, grid, grid.length); break;
                case 4: board = new VariantGrid(font, grid, grid.length); break;
                case 5: board = new CompactScreen(font, grid, grid.length); break;
                case 6: board = new NumberedGrid(font, grid, grid.length); break;
                case 7:
                    // The Kakuro cell scale is set up before the Kakuro screen is constructed, in
                    // both the resume and new-game paths.
                    KakuroBoard.initCellScale();
                    board = new KakuroScreen(font, digitRow, grid, grid.length);
                    break;
                case 8: board = new PictureScreen(font, grid, grid.length); break;
            }
            LevelPack.instance.addCommand(new Command(SudokuMIDlet.getString(2), Command.OK, 0));
            // Restores the game clock, so that it continues from the saved elapsed time.
            GameScreen.elapsedMillis = clockValue;
            board.board.openCount = savedHint;
            board.board.restoreHistory(savedAux);
            board.board.cursorX = savedFlagsA;
            board.board.cursorY = savedFlagsB;
            board.board.moveCount = savedMistakes;
            board.board.flagCount = savedMoves;
            board.undoCount = savedScore;
            board.penaltyCount = savedRow;
            board.board.totalCells = savedCount;
        } else { // start new level
            Cell entry = SudokuScreens.packList.getEntry(sudokuIndex);
            // For a new game, the type comes from the catalog entry, replacing the constructor
            // argument, and the clock starts at 0.
            sudokuType = entry.value;
            GameScreen.elapsedMillis = 0;
            switch (entry.value) {
                default:
                    new IllegalArgumentException("getCanvas() invalid SudokuType");
                    break;
                case 0: board = new GameView(font, entry.data, false); break;
                case 1: board = new MiniScreen(font, entry.data); break;
                case 2: board = new PlainGrid(font, entry.data); break;
                case 3: board = new EvenOddScreen(font, entry.data); break;
                case 4: board = new VariantGrid(font, entry.data); break;
                case 5: board = new CompactScreen(font, entry.data); break;
                case 6: board = new NumberedGrid(font, entry.data); break;
                case 7:
                    KakuroBoard.initCellScale();
                    board = new KakuroScreen(font, digitRow, entry.data);
                    break;
                case 8: board = new PictureScreen(font, entry.data); break;
            }
            LevelPack.instance.addCommand(new Command(SudokuMIDlet.getString(2), Command.OK, 0));
        }
        // Cleared last, so that draw's state 2 only paints once every restored field is in place.
        if (restoring) {
            showLoading = false;
        }
    }


    /**
     * Always reports true.
     */
    public final boolean isFinished() {
        return true;
    }

    /**
     * Stores the screen size that draw uses for the centre image, the pause box and the corner
     * line.
     */
    public final void moveTo(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public final void release() {
    }

    /**
     * Reads the key bits from LevelPack.keyMask, and only the two special bits from keyBit. In the
     * intro, a matching press only sets touchPressed. Otherwise the first matching bit wins, in
     * the order written. Digit and pause keys are deferred in pendingKey so that tick can tell a
     * long press from a release. Cursor, undo, note and hint keys act at once unless paused.
     */
    public final void pressAt(int keyBit, int keyCode) {
        int keys = LevelPack.keyMask;
        if (state == 0) {                          // introduction
            if ((keyBit & 0x2000) != 0
                    || (keys & 0x100) != 0 || (keys & 0x100000) != 0) {
                touchPressed = true;
            }
            return;
        }
        if ((keys & 0x2000000) != 0) {
            pendingKey = 0x2000000;
        } else if ((keys & 0x10000) != 0) {
            pendingKey = 0x10000;
        } else if ((keys & 0x20000) != 0) {
            pendingKey = 0x20000;
        } else if ((keys & 0x40000) != 0) {
            pendingKey = 0x40000;
        } else if ((keys & 0x80000) != 0) {
            pendingKey = 0x80000;
        } else if ((keys & 0x100000) != 0) {
            pendingKey = 0x100000;
        } else if ((keys & 0x200000) != 0) {
            pendingKey = 0x200000;
        } else if ((keys & 0x400000) != 0) {
            pendingKey = 0x400000;
        } else if ((keys & 0x800000) != 0) {
            pendingKey = 0x800000;
        } else if ((keys & 0x1000000) != 0) {
            pendingKey = 0x1000000;
        } else if ((keys & 0x100) != 0 && state == 2) {
            if (board instanceof PictureScreen) {
                board.handleKey(1);
            } else if (!paused) {
                board.toggleNoteMode();
            }
        } else if ((keys & 2) != 0) {
            if (!paused) {
                board.moveCursorUp();
            }
        } else if ((keys & 0x40) != 0) {
            if (!paused) {
                board.moveCursorDown();
            }
        } else if ((keys & 4) != 0) {
            if (!paused) {
                board.moveCursorLeft();
            }
        } else if ((keys & 0x20) != 0) {
            if (!paused) {
                board.moveCursorRight();
            }
        } else if ((keys & 0x4000000) != 0) {
            pendingKey = 0x4000000;
        } else if ((keys & 0x8000000) != 0) {
            if (!paused) {
                board.undoMove();
            }
        } else if ((keyBit & 0x2000) != 0) {
            if (!paused) {
                board.useHint(false);
            }
        } else if ((keyBit & 0x4000) != 0) {
            if (state != 0 && state != 3) {
                exitRequested = true;
            }
        } else if (state != 2) {
            pendingAdvance = true;
        }
    }
}
