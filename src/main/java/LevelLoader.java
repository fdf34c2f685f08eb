/*
 * Keeps a static list of level packs: built-in ones read from the levelpack.bin resource, then
 * stored ones from the record "iSudoku", where each pack is a length-prefixed block. Per-entry
 * flag bits live in the record "iSudokuStat" as a pack count followed, per pack, by an entry count
 * and one int per entry, in list order. The other methods read levelPacks, which loadLevels
 * creates. addLevelPack and deleteLevelPack rewrite both records by copying blocks from a snapshot
 * of each record into a new buffer.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class LevelLoader implements Drawable {
    static Vector levelPacks;
    static int savedCount;
    /**
     * Set by loadLevels to the built-in pack count; addLevelPack and deleteLevelPack overwrite it
     * with the stored count.
     */
    static int levelCount;

    public static void loadLevels() {
        // The resource starts with the built-in pack count; each EntryList is then built from the
        // same stream.
        InputStream inputStream = SudokuMIDlet.instance.getClass().getResourceAsStream("levelpack.bin");
        DataInputStream dataInputStream = new DataInputStream(inputStream);


        levelPacks = new Vector();

        try {
            int levelCount = dataInputStream.readInt();
            LevelLoader.levelCount = levelCount;

            for (int i = 0; i < levelCount; i++) {
                EntryList entryList = new EntryList(dataInputStream);
                levelPacks.addElement(entryList);
            }

            dataInputStream.close();

            // downloaded packs follow the built-in ones, in the order of the "iSudoku" record
            DataInputStream storeIn = SaveStore.openInputStream("iSudoku");
            // A null stream means the record was empty or could not be opened, leaving only
            // built-in packs; any exception ends loading with the packs read so far.
            if (storeIn != null) {
                int storedCount = storeIn.readInt();
                for (int i = 0; i < storedCount; i++) {
                    levelPacks.addElement(new EntryList(storeIn));
                }
                storeIn.close();
            }
        } catch (Exception e) {
        }
    }


    public static void loadStats() {
        // load level stats
        DataInputStream dataInputStream = SaveStore.openInputStream("iSudokuStat");

        try {
            // read level count
            int totalLevels = dataInputStream.readInt();

            // for each level
            for (int i = 0; i < totalLevels; i++) {
                // read the level size
                int packSize = dataInputStream.readInt();

                // get the level data
                EntryList entryList = (EntryList) levelPacks.elementAt(i);
                // Stat block i belongs to levelPacks index i. Bits are only set here, never
                // cleared; a block for a pack that is not loaded makes elementAt throw and ends
                // loading.
                for (int j1 = 0; j1 < packSize; j1++) {
                    // read the cell information
                    int cellInfo = dataInputStream.readInt();
                    Cell cell = entryList.getEntry(j1);

                    if ((cellInfo & 1) == 1) {
                        cell.markSolved();
                    }
                    if ((cellInfo & 2) == 2) {
                        cell.markFast();
                    }
                    if ((cellInfo & 4) == 4) {
                        cell.markPerfect();
                    }
                }

            }

            // close the stream
            dataInputStream.close();
        } catch (Exception exception) {
            // also an absent record, whose null stream throws on the first read
        }
    }


    /**
     * Resets flags in memory and, through saveStats, the stored record.
     */
    public static void clearStats() {
        for (int i = 0; i < levelPacks.size(); i++) {
            EntryList entryList = (EntryList) levelPacks.elementAt(i);
            int j = 0;
            while (j < entryList.entries.size()) {
                // for every cell in the level
                Cell cell = entryList.getEntry(j);
                // Zero clears the bits of markSolved, markFast and markPerfect together.
                cell.flags = 0;

                j++;
            }
        }
        saveStats();
    }


    /**
     * Writes the layout loadStats reads, sized from the packs in memory; the in-memory flags
     * themselves are not read.
     */
    public static void saveStats() {
        DataOutputStream dataOutputStream = SaveStore.openOutputStream("iSudokuStat");

        try {
            // write the level count at the start of the stream
            int size = levelPacks.size();
            dataOutputStream.writeInt(size);

            // save state information
            for (int i = 0; i < size; i++) {
                // write the level size
                EntryList entryList = (EntryList) levelPacks.elementAt(i);
                int cellCount = entryList.entries.size();
                dataOutputStream.writeInt(cellCount);

                for (int j = 0; j < cellCount; j++) {
                    // store cleared cell information
                    dataOutputStream.writeInt(0);
                }
            }

            // close the stream
            dataOutputStream.close();
        } catch (IOException exception) {
        }
        // Reached even when a write failed, since the IOException is caught above.
        GameSettings.getInstance().setStatsInitialized(true);
    }


    public static EntryList getLevelPack(int levelPack) {
        return (EntryList) levelPacks.elementAt(levelPack);
    }

    /**
     * Returns width, height and level for each stored pack, or null when the record is empty or
     * unreadable.
     */
    public static int[][] loadLevelInfo() {
        try {
            DataInputStream dataInputStream = SaveStore.openInputStream("iSudoku");

            int levelCount = dataInputStream.readInt();
            int[][] result = new int[levelCount][3];

            for (int i = 0; i < levelCount; i++) {
                int levelSize = dataInputStream.readInt();
                // Skips the entry count.
                StreamUtil.skipBytes(dataInputStream, 4L);
                result[i][0] = dataInputStream.readInt();
                result[i][1] = dataInputStream.readInt();
                result[i][2] = dataInputStream.readInt();
                // The size counts the 16 bytes of entry count, width, height and level, so a block
                // of size 204 leaves 188 to skip.
                StreamUtil.skipBytes(dataInputStream, levelSize - 12 - 4);
            }

            dataInputStream.close();
            return result;
        } catch (Exception e) {
        }

        return null;
    }

    public static int[] getPackIds() {
        int[] levelIds = new int[levelPacks.size()];

        for (int i = 0; i < levelIds.length; i++) {
            EntryList entryList = (EntryList) levelPacks.elementAt(i);
            levelIds[i] = entryList.level;
        }

        return levelIds;
    }

    /**
     * Drops the first stored block from the record, the element at index 1 from levelPacks and
     * stat block 1. Reading and rewriting one record works because the input is a byte copy taken
     * at open and the output reaches the store only on close.
     */
    public static void deleteLevelPack() {
        try {
            DataInputStream levelIn = SaveStore.openInputStream("iSudoku");
            DataOutputStream levelOut = SaveStore.openOutputStream("iSudoku");

            levelCount = levelIn.readInt();
            // The first stored block's size, used to skip it.
            int cursor = levelIn.readInt();
            StreamUtil.skipBytes(levelIn, cursor);
            cursor = 0;

            // e.g. 3 stored packs become 2 and the loop copies the 2 remaining blocks.
            levelCount--;
            levelOut.writeInt(levelCount);

            while (cursor < levelCount) {
                int levelSize = levelIn.readInt();
                levelOut.writeInt(levelSize);

                byte[] levelData = new byte[levelSize];
                StreamUtil.readFully(levelIn, levelData);
                levelOut.write(levelData);
                cursor++;
            }

            levelIn.close();
            levelOut.close();
            levelPacks.removeElementAt(1);
            DataInputStream statIn = SaveStore.openInputStream("iSudokuStat");
            DataOutputStream statOut = SaveStore.openOutputStream("iSudokuStat");

            try {
                int statCount = statIn.readInt();
                statOut.writeInt(statCount - 1);

                // Each stat block is an entry count followed by 4 bytes per entry.
                for (int i = 0; i < statCount; i++) {
                    int cellCount = statIn.readInt();
                    if (i != 1) {
                        statOut.writeInt(cellCount);
                        byte[] levelData = new byte[cellCount << 2];
                        StreamUtil.readFully(statIn, levelData);
                        statOut.write(levelData);
                    } else {
                        StreamUtil.skipBytes(statIn, cellCount << 2);
                    }
                }

                statIn.close();
                statOut.close();
            } catch (IOException exception) {
            }
        } catch (Exception e) {
        }

    }

    public static void addLevelPack(EntryList entryList) {
        try {
            DataInputStream levelIn = null;
            DataOutputStream levelOut = SaveStore.openOutputStream("iSudoku");

            // When the record is empty levelIn is null and readInt throws, so the count starts at
            // 0 and the copy loop runs zero times.
            try {
                levelIn = SaveStore.openInputStream("iSudoku");
                levelCount = levelIn.readInt();
                levelIn.close();
            } catch (Exception exception) {
                levelCount = 0;
            }
            levelCount++;
            levelOut.writeInt(levelCount);

            for (int i = 0; i < levelCount - 1; i++) {
                int levelSize = levelIn.readInt();
                levelOut.writeInt(levelSize);

                byte[] levelData = new byte[levelSize];
                StreamUtil.readFully(levelIn, levelData);
                levelOut.write(levelData);
            }

            DataOutputStream packOut = levelOut;
            EntryList pack = entryList;

            try {
                // version is reused as the byte total of the entries: 13 fixed bytes each (a value
                // byte and the length, flags and count ints) plus the data.
                pack.version = 0;

                for (int i = 0; i < pack.entries.size(); i++) {
                    Cell cell = (Cell) pack.entries.elementAt(i);
                    pack.version += cell.data.length + 13;
                }

                // The block size adds the 16 bytes of entry count, width, height and level; two
                // entries with 81 data bytes each give 2 * 94 + 16 = 204.
                packOut.writeInt(8 + pack.version + 4 + 4);
                packOut.writeInt(pack.entries.size());
                packOut.writeInt(pack.width);
                packOut.writeInt(pack.height);
                packOut.writeInt(pack.level);

                for (int i = 0; i < pack.entries.size(); i++) {
                    Cell entry = (Cell) pack.entries.elementAt(i);
                    DataOutputStream entryOut = packOut;
                    Cell entryCell = entry;

                    try {
                        entryOut.writeByte(entryCell.value);
                        entryOut.writeInt(entryCell.data.length);
                        entryOut.writeInt(entryCell.flags);
                        entryOut.writeInt(entryCell.count);

                        for (int j = 0; j < entryCell.data.length; j++) {
                            entryOut.write(entryCell.data[j]);
                        }
                    } catch (IOException exception) {
                    }
                }

                packOut.flush();
            } catch (IOException exception) {
            }
            levelOut.close();

            // The pack joins the end of the list, matching its new last block in both records.
            levelPacks.addElement(entryList);
            int levelSize = entryList.entries.size();
            // Old stat blocks are copied unchanged and a new block of zeros, one per entry, is
            // appended.
            DataInputStream statIn = SaveStore.openInputStream("iSudokuStat");
            DataOutputStream statOut = SaveStore.openOutputStream("iSudokuStat");

            // With an empty stat record statIn is null; the NullPointerException passes the
            // IOException handler and reaches the outer catch after the pack is already saved and
            // listed.
            try {
                int levelCount = statIn.readInt();
                levelCount++;

                statOut.writeInt(levelCount);

                for (int i = 0; i < levelCount - 1; i++) {
                    int cellCount = statIn.readInt();
                    statOut.writeInt(cellCount);

                    byte[] levelData = new byte[cellCount << 2];
                    StreamUtil.readFully(statIn, levelData);
                    statOut.write(levelData);
                }

                statOut.writeInt(levelSize);

                for (int i = 0; i < levelSize; i++) {
                    statOut.writeInt(0);
                }

                statIn.close();
                statOut.close();
            } catch (IOException exception) {
            }

        } catch (Exception e) {

        }
    }
}
