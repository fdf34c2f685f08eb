/*
 * Reads a list of Cell records from a stream. The header holds version, entry count, width, height
 * and level as ints; each entry then holds a value byte, a data length int, flags and count ints,
 * and that many data bytes. Read errors are swallowed, and whatever was read so far is kept.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class EntryList
{
  Vector entries;
  int version = 0;
  int width = 0;
  int height = 0;
  int level = 0;

  EntryList()
  {
    entries = new Vector();
    width = 0;
    height = 0;
  }

  /**
   * Skips one leading int, and the difficulty argument replaces the level read from the header.
   */
  EntryList(final DataInputStream input, final int difficulty)
  {
    entries = new Vector();
    try
    {
      // leading value is skipped
      input.readInt();
    }
    catch (IOException ioex)
    {
    }
    width = 0;
    height = 0;
    readEntries(input);
    level = difficulty;
  }

  EntryList(final DataInputStream input)
  {
    entries = new Vector();
    width = 0;
    height = 0;
    readEntries(input);
  }

  private void readEntries(final DataInputStream input)
  {
    try
    {
      version = input.readInt();
      final int entryCount = input.readInt();
      width = input.readInt();
      height = input.readInt();
      level = input.readInt();

      for (int entryIndex = 0; entryIndex < entryCount; entryIndex++)
      {
        final Cell entry = new Cell();

        // A failed entry read is still added, so once the header is fully read, entries holds
        // exactly entryCount records, or none if the count is negative.
        try
        {
          entry.value = input.readByte();
          final int dataLength = input.readInt();
          entry.flags = input.readInt();
          entry.count = input.readInt();
          entry.data = new byte[dataLength];

          for (int dataIndex = 0; dataIndex < dataLength; dataIndex++)
          {
            entry.data[dataIndex] = input.readByte();
          }
        }
        catch (IOException ioex)
        {
        }

        entries.addElement(entry);
      }
    }
    catch (IOException ioex)
    {
    }
  }

  public final Cell getEntry(final int index)
  {
    return (Cell) entries.elementAt(index);
  }
}
