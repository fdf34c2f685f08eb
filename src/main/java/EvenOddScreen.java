/**
 * Game view whose board is a ParityConstraint, loaded either from cell words and a level through
 * loadState or from a byte grid through loadGrid.
 */
public final class EvenOddScreen extends GameView
{
  public EvenOddScreen(final BaseFont glyphs, final int[] cells, final int cellLevel)
  {
    super(glyphs, true);
    this.board = new ParityConstraint(glyphs);
    board.loadState(cells, cellLevel);
  }

  public EvenOddScreen(final BaseFont glyphs, final byte[] points)
  {
    super(glyphs, true);
    this.board = new ParityConstraint(glyphs);
    board.loadGrid(points);
  }
}
