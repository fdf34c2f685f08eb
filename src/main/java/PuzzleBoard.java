import javax.microedition.lcdui.Graphics;

/*
 * Holds game puzzle.
 */
public final class PuzzleBoard extends BoardView {
    PuzzleBoard(Game game){
        super(game,true);
        maxLevel = 9;
    }  
 
    public final boolean isValidCell(int layer, int tile, int x, int y, int num){
        // Starts with the base rules and then adds a check of the four direct neighbours.
        boolean ud = super.isValidCell(layer,tile,x,y,num);
  
        // The neighbour check runs only when the cell already holds a value and the base rules
        // passed.
        if((this.state[layer][tile][x][y] & 0xff) != 0 && ud){
            
            if(y < blockWidth-1){
                int nume = (int) hints[layer][tile][x][y]&0xff;
                int nume2 = (int) hints[layer][tile][x][y+1]&0xff;
                // Only neighbours that are filled and whose solutions (hints) differ by one
                // are checked.
                if(  (int) (this.state[layer][tile][x][y+1] & 0xff) != 0 && (nume+1 == nume2 || nume2+1 == nume ) ){
                    // num must differ by exactly one from such a neighbour, for example 4 next to
                    // 3 or 5.
                    if(num+1 != (int) (this.state[layer][tile][x][y+1] & 0xff ) && num-1 != (int) (this.state[layer][tile][x][y+1] & 0xff ))
                        ud = false;
                }
            
            }
            if(y > 0){
                int nume = (int) hints[layer][tile][x][y]&0xff;
                int nume2 = (int) hints[layer][tile][x][y-1]&0xff;
                if( (int) (this.state[layer][tile][x][y-1] & 0xff) != 0 && (nume+1 == nume2 || nume2+1 == nume ) ){
                    if(num+1 != (int) (this.state[layer][tile][x][y-1] & 0xff ) && num-1 != (int) (this.state[layer][tile][x][y-1] & 0xff ))
                        ud = false;
                }
            }if(x < blockHeight-1){
                int nume = (int) hints[layer][tile][x][y]&0xff;
                int nume2 = (int) hints[layer][tile][x+1][y]&0xff;
                if(  (int) (this.state[layer][tile][x+1][y] & 0xff) != 0 && (nume+1 == nume2 || nume2+1 == nume ) ){
                    if(num+1 != (int) (this.state[layer][tile][x+1][y] & 0xff ) && num-1 != (int) (this.state[layer][tile][x+1][y] & 0xff ))
                        ud = false;
                }
            
            }if(x > 0){
                int nume = (int) hints[layer][tile][x][y]&0xff;
                int nume2 = (int) hints[layer][tile][x-1][y]&0xff;
                if(  (int) (this.state[layer][tile][x-1][y] & 0xff) != 0 && (nume+1 == nume2 || nume2+1 == nume ) ){
                    if(num+1 != (int) (this.state[layer][tile][x-1][y] & 0xff ) && num-1 != (int) (this.state[layer][tile][x-1][y] & 0xff ))
                        ud = false;
                }
            
            }
        }
      
        return ud;
    }

    public final void paintBoard(Graphics g){
        // Paints the cells with true and 2 as the base class expects.
        super.paintCells(g,true,2);  
    }

}
