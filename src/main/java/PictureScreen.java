import javax.microedition.lcdui.Graphics;

/*
 * Spielbildschirm, prüft Zellen an der Cursor-Position und zeichnet den Timer.
 */
public final class PictureScreen extends GameScreen{

    /*
     * Spalte an der Cursor-Position des Boards.
     */
    private int currentColumn;
    /*
     * Zeile an der Cursor-Position des Boards.
     */
    private int currentRow;

    /*
     * 
     * Erstellt
     * 
     * Spielfeld
     * 
     * aus einem int[]-Array.
     * 
     * @param game Instanz des Hauptspiels.
     * 
     * @param boardData Integer-Array, welches das gespeicherte Spiel darstellt.
     * 
     * @param layer Layer
     */
    public PictureScreen(BaseFont game, final int[] boardData, final int layer){
        super(game);
    
        // Arrays of 64 or 128 entries choose the small grid and compact layout; any other length
        // chooses the large grid.
        if(boardData.length != 128  && boardData.length != 64){
            SudokuScreens.compactLayout = false;
            // The grid size is set statically on PlayField, so it has to be chosen before the
            // board is built below.
            PlayField.setLargeGrid();
        }
        else
        {
            PlayField.setSmallGrid();
            SudokuScreens.compactLayout = true;
        }
        
        // Built only after the grid size and layout flag above are set, because the new PlayField
        // reads the static grid size.
        board = new PlayField(game);
        board.loadState(boardData, layer);
        ((PlayField)board).computeRuns();
        ((PlayField)board).redrawAllLines();
    
    }
    /*
     * 
     * Erstellt
     * 
     * Spielfeld
     * 
     * aus einen Informationen.
     * 
     * @param game Instanz des Hauptspiels.
     * 
     * @param boardData Byte-Array, welches das gespeicherte Spiel darstellt.
     */
    public PictureScreen(BaseFont game, final byte[] boardData){
      
        super(game);

        // A saved state of exactly 72 bytes means the small grid.
        if(boardData.length == 72)
            PlayField.setSmallGrid();
        else            
            PlayField.setLargeGrid();
        
        // The grid size chosen above from the byte count must already be set when the board is
        // built.
        board = new PlayField(game);
        board.loadGrid(boardData);
        ((PlayField)board).computeRuns();
        ((PlayField)board).redrawAllLines();
      
    }

    /**
     * The key value i is not used; a key always checks the cell under the board's cursor.
     */
    public final void handleKey(int i){

        // Cursor position is read afresh on every key, so the check follows the latest cursor
        // move.
        currentColumn = board.cursorX; //where cursor is now
        currentRow = board.cursorY;

        // Every cell check that tryCell reports as true adds 30 seconds to the elapsed time.
        if(((PlayField)board).tryCell(currentRow,currentColumn))
            elapsedMillis += 30000l;

    }
    
    /**
     * Left empty, so no label is drawn on cells of this screen.
     */
    public final void drawCellLabel(Graphics g, int r, int c){

    }
    public final void onAction(int command){
        // Always performs action 1 whatever command is given.
        board.revealCell(1);
    }


    public final void drawTimer(Graphics g){
        // Zoomed and normal views place the timer at different offsets from the board.
        if(!PlayField.zoomed)
            drawTimerAt(g,SudokuScreens.getOffsetX() + 43,  SudokuScreens.getOffsetY()-12-12);
        else
            drawTimerAt(g,SudokuScreens.getOffsetX() + 107,  SudokuScreens.getOffsetY()-12);
    }


}
