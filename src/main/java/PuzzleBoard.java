/*
 * Board that accepts values up to 9 and adds a neighbour rule to the inherited cell check. If this
 * cell's stored value is nonzero, each filled neighbour in the same block whose hint is one away
 * from this cell's hint must hold a value one away from the given value. Neighbours beyond the
 * block edge are not checked.
 */
import javax.microedition.lcdui.Graphics;

/*
 * Holds game puzzle.
 */
public final class PuzzleBoard extends BoardView {
    PuzzleBoard(BaseFont game){
        super(game,true);
        // Upper bound for entered values on this board.
        maxLevel = 9;
    }  
 
    public final boolean isValidCell(int gridY, int gridX, int cellY, int cellX, int value){
        boolean ud = super.isValidCell(gridY,gridX,cellY,cellX,value);
  
        // Only the low eight bits count as a cell's value. An empty cell, or a value the
        // superclass already rejects, skips every neighbour test.
        if((this.state[gridY][gridX][cellY][cellX] & 0xff) != 0 && ud){
            
            // Right neighbour, inside the block only. With hints 7 and 8 and a neighbour holding
            // 2, a value of 1 or 3 passes and 5 fails.
            if(cellX < blockWidth-1){
                int hint = hints[gridY][gridX][cellY][cellX]&0xff;
                int neighbourHint = hints[gridY][gridX][cellY][cellX+1]&0xff;
                // Only neighbours that are filled and whose solutions (hints) differ by one
                // are checked.
                if(  (this.state[gridY][gridX][cellY][cellX+1] & 0xff) != 0 && (hint+1 == neighbourHint || neighbourHint+1 == hint ) ){
                    // value must differ by exactly one from such a neighbour, for example 4 next to
                    // 3 or 5.
                    if(value+1 != (this.state[gridY][gridX][cellY][cellX+1] & 0xff ) && value-1 != (this.state[gridY][gridX][cellY][cellX+1] & 0xff ))
                        ud = false;
                }
            
            }
            // Left neighbour; the same rule as on the right.
            if(cellX > 0){
                int hint = hints[gridY][gridX][cellY][cellX]&0xff;
                int neighbourHint = hints[gridY][gridX][cellY][cellX-1]&0xff;
                if( (this.state[gridY][gridX][cellY][cellX-1] & 0xff) != 0 && (hint+1 == neighbourHint || neighbourHint+1 == hint ) ){
                    if(value+1 != (this.state[gridY][gridX][cellY][cellX-1] & 0xff ) && value-1 != (this.state[gridY][gridX][cellY][cellX-1] & 0xff ))
                        ud = false;
                }
            }if(cellY < blockHeight-1){
                // Lower neighbour, bounded by blockHeight instead of blockWidth.
                int hint = hints[gridY][gridX][cellY][cellX]&0xff;
                int neighbourHint = hints[gridY][gridX][cellY+1][cellX]&0xff;
                if(  (this.state[gridY][gridX][cellY+1][cellX] & 0xff) != 0 && (hint+1 == neighbourHint || neighbourHint+1 == hint ) ){
                    if(value+1 != (this.state[gridY][gridX][cellY+1][cellX] & 0xff ) && value-1 != (this.state[gridY][gridX][cellY+1][cellX] & 0xff ))
                        ud = false;
                }
            
            }if(cellY > 0){
                // Upper neighbour; any failing direction leaves ud false.
                int hint = hints[gridY][gridX][cellY][cellX]&0xff;
                int neighbourHint = hints[gridY][gridX][cellY-1][cellX]&0xff;
                if(  (this.state[gridY][gridX][cellY-1][cellX] & 0xff) != 0 && (hint+1 == neighbourHint || neighbourHint+1 == hint ) ){
                    if(value+1 != (this.state[gridY][gridX][cellY-1][cellX] & 0xff ) && value-1 != (this.state[gridY][gridX][cellY-1][cellX] & 0xff ))
                        ud = false;
                }
            
            }
        }
      
        return ud;
    }

    public final void paintBoard(Graphics g){
        // Drawing is done entirely by the inherited cell painter.
        super.paintCells(g,true,2);  
    }

}
