/*
 * Generates the built-in level pack. Each sudoku-family puzzle starts as a random full grid from
 * the backtracking solver in Model. Its extra rules are read off that grid, and givens are then
 * removed while count(2) still finds one solution. A kakuro puzzle places black cells in symmetric
 * pairs, fills the runs and turns the run sums into clues, then adds givens until
 * secondSolutionCell finds no differing solution. Pictures come from character art and must pass
 * lineSolvable. All random choices draw from the one shared RND, and writePack frames the entries
 * in the order main built them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Writes src/main/resources/levelpack.bin: one built-in pack (id 0) with puzzles of every type 0..8.
 * Run from the project root: java tools/LevelPackGen.java [outputFile]
 *
 * File: int packCount; per pack int size, int entryCount, int width, int height, int level (id);
 * per entry byte type, int dataLength, int flags (0), int count (0), dataLength bytes. size is
 * 16 + sum of (13 + dataLength), as LevelLoader.addLevelPack writes it.
 * Types 0-6: one byte per cell, row-major, the solution value, | 0x40 for a given cell; type 6
 * appends 9 letters per language (English, German). Type 7: 2n, n (across, down) clue pairs,
 * 100 cells (1..9 white, | 0x40 given; 10 blocked; 11+k clue k). Type 8: one RGB332 colour per
 * cell, then the picture mask (bit 128 >> (i % 8) of byte i / 8), 8x8 or 16x16.
 * All puzzles are generated with a fixed seed, so the output is the same on every run; every
 * sudoku-family and kakuro puzzle has exactly one solution, every picture is line-solvable.
 */
public class LevelPackGen {
    /**
     * Every generator, shuffle and random search draws from this one stream, so the order of the
     * generator calls in main and the number of draws each makes decide every later puzzle;
     * reordering them or adding a draw changes the output from that point on.
     */
    static final Random RND = new Random(20261212L);

    public static void main(String[] args) throws IOException {
        List<byte[]> entries = new ArrayList<byte[]>();
        List<Integer> types = new ArrayList<Integer>();
        // One row per type 0..6, one puzzle per entry, so four puzzles of each type. The number is
        // the most givens left: removal stops once it is reached, but a puzzle keeps more if no
        // further cell can go without losing uniqueness.
        int[][] givens = {{34, 32, 30, 28}, {14, 13, 12, 12}, {30, 28, 27, 26}, {30, 28, 27, 26},
                {30, 29, 28, 27}, {16, 15, 14, 13}, {34, 32, 31, 30}};
        for (int type = 0; type <= 6; type++) {
            for (int i = 0; i < givens[type].length; i++) {
                entries.add(sudoku(type, givens[type][i], i));
                types.add(type);
            }
        }
        // Target counts of black cells inside the 9x9 area; placement may stop short once its
        // 20000 tries run out.
        int[] kakuroBlacks = {26, 30, 34};
        for (int i = 0; i < kakuroBlacks.length; i++) {
            entries.add(kakuro(kakuroBlacks[i]));
            types.add(7);
        }
        for (int i = 0; i < PICTURES.length; i++) {
            entries.add(picture(PICTURES[i]));
            types.add(8);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The packCount field: this file holds exactly one pack.
        out.writeInt(1);
        writePack(out, 0, 1, 0, types, entries);
        String file = args.length > 0 ? args[0] : "src/main/resources/levelpack.bin";
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(bytes.toByteArray());
        fos.close();
        System.out.println(file + ": " + entries.size() + " puzzles, " + bytes.size() + " bytes");
    }

    /** One pack in the levelpack.bin layout (a downloaded pack is one extra int before this). */
    static void writePack(DataOutputStream out, int id, int width, int height, List<Integer> types,
            List<byte[]> entries) throws IOException {
        // 16 counts the four ints written after size (entryCount, width, height, id), and 13
        // counts each entry's type byte and three ints, so size never includes its own int. One
        // 81-byte entry gives 16 + 13 + 81 = 110.
        int size = 16;
        for (byte[] data : entries) {
            size += 13 + data.length;
        }
        out.writeInt(size);
        out.writeInt(entries.size());
        out.writeInt(width);
        out.writeInt(height);
        out.writeInt(id);
        for (int i = 0; i < entries.size(); i++) {
            byte[] data = entries.get(i);
            out.writeByte(types.get(i));
            out.writeInt(data.length);
            // The flags and count fields are always written as zero.
            out.writeInt(0);
            out.writeInt(0);
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- sudoku family (types 0-6)

    static final String[] LETTERS_EN = {"FLOWCHART", "NIGHTCLUB", "HYDRAULIC", "COMPANIES"};
    /**
     * Like LETTERS_EN, each word needs nine different letters; sudoku checks this.
     */
    static final String[] LETTERS_DE = {"WOCHENTAG", "MONATLICH", "SCHULDNER", "STURMWIND"};

    /** A random full grid, then givens removed in random order while the solution stays unique. */
    static byte[] sudoku(int type, int target, int index) {
        // Box shape per type: 6x6 boards use boxes 3 wide and 2 tall, 8x8 boards 4 wide and 2
        // tall, all others 3x3; type 4 also gets both diagonals as groups.
        int size = type == 1 ? 6 : type == 5 ? 8 : 9;
        int bw = type == 1 ? 3 : type == 5 ? 4 : 3;
        int bh = type == 1 ? 2 : type == 5 ? 2 : 3;
        Model m = Model.grid(size, bw, bh, type == 4);
        // The model has no pairs or parity yet, so any valid grid is accepted, and random value
        // order makes it a random one. The pairs and parity added next are derived from this grid,
        // so sol always satisfies them.
        int[] sol = m.solve(true);
        check(sol != null, "no grid");
        // the extra rules the board derives from the solution
        if (type == 2 || type == 5) {
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) {
                    int a = r * size + c;
                    // Links only neighbours within the same box: with bw 3 a cell in column 2 has
                    // its right neighbour in the next box and is skipped, and with bw 4 the same
                    // holds for column 3.
                    if (c % bw < bw - 1) relate(m, type, sol, a, a + 1);
                    if (r % bh < bh - 1) relate(m, type, sol, a, a + size);
                }
            }
        }
        if (type == 3) {
            // Parity 1 forces an odd value and 0 an even one, as in the solution.
            for (int i = 0; i < m.n; i++) m.parity[i] = sol[i] % 2;
        }
        int givenCount = m.n;
        for (int i = 0; i < m.n; i++) m.val[i] = sol[i];
        // fix must run here because pairs were added after the groups; it rebuilds cellPairs and
        // the group state, and count relies on both.
        m.fix();
        int[] order = shuffled(m.n);
        // Each cell is tried once in shuffled order, and the loop ends early once the given count
        // has fallen to target.
        for (int k = 0; k < m.n && givenCount > target; k++) {
            int c = order[k];
            m.val[c] = 0;
            m.fix();
            // A limit of 2 stops the search at a second solution, so a result of 1 means the
            // puzzle is still unique without this cell.
            if (m.count(2) == 1) {
                givenCount--;
            } else {
                // Removing the cell allowed a second solution, so it goes back as a given; fix is
                // needed again because val was changed directly.
                m.val[c] = sol[c];
                m.fix();
            }
        }
        check(m.valid(sol), "invalid solution");
        // Type 6 adds 18 letter bytes after its 81 cells, nine English then nine German.
        int extra = type == 6 ? 18 : 0;
        byte[] data = new byte[m.n + extra];
        for (int i = 0; i < m.n; i++) {
            // Values are at most 9, so they never touch the 0x40 flag that marks a given; a value
            // 5 given is stored as 0x45.
            data[i] = (byte) (sol[i] | (m.val[i] != 0 ? 0x40 : 0));
        }
        if (type == 6) {
            String[] words = {LETTERS_EN[index % 4], LETTERS_DE[index % 4]};
            for (int l = 0; l < 2; l++) {
                for (int j = 0; j < 9; j++) {
                    // indexOf returns the first match, so a letter whose first match is not j
                    // appears earlier in the word.
                    check(words[l].indexOf(words[l].charAt(j)) == j, "repeated letter");
                    data[81 + l * 9 + j] = (byte) words[l].charAt(j);
                }
            }
        }
        System.out.println("type " + type + ": " + givenCount + " givens");
        return data;
    }

    /** Neighbours (type 2): a marker joins in-box neighbours one apart. 8x8 (type 5): every in-box pair is ordered. */
    static void relate(Model m, int type, int[] sol, int a, int b) {
        // Type 5 puts the smaller value first with kind 1, which matches the val[a] < val[b] rule.
        // Type 2 adds a kind 0 pair only where the values differ by one; neighbours without a
        // marker get no rule in the model.
        if (type == 5) {
            m.pairs.add(sol[a] < sol[b] ? new int[] {a, b, 1} : new int[] {b, a, 1});
        } else if (Math.abs(sol[a] - sol[b]) == 1) {
            m.pairs.add(new int[] {a, b, 0});
        }
    }

    /**
     * Cells with values 1..max; groups of cells that must differ (with an optional sum, 0 none);
     * pairs {a, b, kind}: kind 0 the values differ by one, kind 1 val[a] < val[b]; an optional
     * parity per cell (-1 none). Inactive cells take no part.
     */
    static final class Model {
        int n, max;
        boolean[] active;
        List<int[]> groups = new ArrayList<int[]>();
        List<Integer> sums = new ArrayList<Integer>();
        List<int[]> pairs = new ArrayList<int[]>();
        /**
         * gmask holds bit v for each value v in a group (bit 0 unused), gsum the group's value
         * total, and gfree its count of empty cells; fix builds all three and set keeps them
         * current.
         */
        int[] parity, val, gmask, gsum, gfree;
        /**
         * For each cell, the indexes of the groups and the pairs it belongs to, filled by index.
         */
        int[][] cellGroups, cellPairs;
        boolean randomOrder;
        int found;
        /**
         * nodeLimit 0 means no limit; search checks it only when positive, and searchOther always
         * compares it.
         */
        long nodes, nodeLimit;
        int[] first;

        Model(int n, int max) {
            this.n = n;
            this.max = max;
            active = new boolean[n];
            parity = new int[n];
            val = new int[n];
            for (int i = 0; i < n; i++) {
                active[i] = true;
                parity[i] = -1;
            }
        }

        /**
         * Round i adds row i, column i and box i. There are size / bw boxes across, so box i sits
         * at band br and column bc. On a 9x9 board i = 4 gives br 1 and bc 1, and its first cell
         * is (3 * 9) + 3 = 30, row 3 column 3. On a 6x6 board i = 3 starts at cell 2 * 6 + 3 = 15.
         */
        static Model grid(int size, int bw, int bh, boolean diagonals) {
            Model m = new Model(size * size, size);
            for (int i = 0; i < size; i++) {
                int[] row = new int[size], col = new int[size], box = new int[size];
                for (int j = 0; j < size; j++) {
                    row[j] = i * size + j;
                    col[j] = j * size + i;
                    int br = i / (size / bw), bc = i % (size / bw);
                    box[j] = (br * bh + j / bw) * size + bc * bw + j % bw;
                }
                m.add(row, 0);
                m.add(col, 0);
                m.add(box, 0);
            }
            if (diagonals) {
                int[] d1 = new int[size], d2 = new int[size];
                for (int i = 0; i < size; i++) {
                    d1[i] = i * size + i;
                    d2[i] = i * size + size - 1 - i;
                }
                m.add(d1, 0);
                m.add(d2, 0);
            }
            return m;
        }

        /**
         * Sum 0 means an all-different group without a sum rule.
         */
        void add(int[] cells, int sum) {
            groups.add(cells);
            sums.add(sum);
        }

        /** Rebuilds the per-cell indexes and the group state from val. */
        void fix() {
            // Builds the group state again from the current val; direct edits to val need this,
            // while set keeps the state current by itself.
            int g = groups.size();
            gmask = new int[g];
            gsum = new int[g];
            gfree = new int[g];
            cellGroups = index(groups, 1);
            cellPairs = index(pairs, 2);
            for (int i = 0; i < g; i++) {
                for (int c : groups.get(i)) {
                    if (val[c] != 0) {
                        gmask[i] |= 1 << val[c];
                        gsum[i] += val[c];
                    } else {
                        gfree[i]++;
                    }
                }
            }
        }

        int[][] index(List<int[]> list, int span) {
            List<List<Integer>> per = new ArrayList<List<Integer>>();
            for (int i = 0; i < n; i++) per.add(new ArrayList<Integer>());
            for (int i = 0; i < list.size(); i++) {
                int[] e = list.get(i);
                // For a group (span 1) every cell is indexed; for a pair (span 2) only the first
                // two entries, since the third is the kind.
                for (int j = 0; j < (span == 1 ? e.length : 2); j++) per.get(e[j]).add(i);
            }
            int[][] r = new int[n][];
            for (int i = 0; i < n; i++) {
                r[i] = new int[per.get(i).size()];
                for (int j = 0; j < r[i].length; j++) r[i][j] = per.get(i).get(j);
            }
            return r;
        }

        /**
         * Checks parity, then each pair against a partner that already has a value; a partner that
         * is still empty does not limit v.
         */
        boolean allowed(int c, int v) {
            if (parity[c] >= 0 && v % 2 != parity[c]) return false;
            for (int p : cellPairs[c]) {
                int[] e = pairs.get(p);
                int o = e[0] == c ? e[1] : e[0];
                if (val[o] == 0) continue;
                // For kind 1 the first cell of the pair must be smaller, so v is rejected when v
                // >= val[o] with c first, or v <= val[o] with c second.
                if (e[2] == 0 ? Math.abs(v - val[o]) != 1 : (e[0] == c ? v >= val[o] : v <= val[o])) return false;
            }
            for (int g : cellGroups[c]) {
                int sum = sums.get(g);
                if (sum == 0) continue;
                // rest is what the group's other empty cells must still add up to after placing v;
                // lo and hi are the smallest and largest totals of left unused distinct digits.
                // For sum 3 over two empty cells with v = 3, rest is 0 and lo is 1, so 3 is
                // refused.
                int rest = sum - gsum[g] - v, left = gfree[g] - 1, used = gmask[g] | 1 << v;
                int lo = 0, hi = 0, k = 0;
                for (int d = 1; d <= max && k < left; d++) if ((used & 1 << d) == 0) { lo += d; k++; }
                // Fewer unused digits than empty cells left also refuses v. With left 0, lo and hi
                // are both 0, so rest must be exactly 0.
                if (k < left) return false;
                k = 0;
                for (int d = max; d >= 1 && k < left; d--) if ((used & 1 << d) == 0) { hi += d; k++; }
                if (rest < lo || rest > hi) return false;
            }
            return true;
        }

        int candidates(int c) {
            int used = 0;
            // Values already used in any of the cell's groups are excluded before the slower
            // allowed check.
            for (int g : cellGroups[c]) used |= gmask[g];
            int mask = 0;
            for (int v = 1; v <= max; v++) {
                if ((used & 1 << v) == 0 && allowed(c, v)) mask |= 1 << v;
            }
            return mask;
        }

        /**
         * XOR is enough because candidates never offers a value already in a group: sign +1 sets
         * the bit and sign -1 clears it again. gfree goes down by one on a fill and back up on an
         * undo.
         */
        void set(int c, int v, int sign) {
            for (int g : cellGroups[c]) {
                gmask[g] ^= 1 << v;
                gsum[g] += sign * v;
                gfree[g] -= sign;
            }
            val[c] = sign > 0 ? v : 0;
        }

        /** Number of solutions, counting up to limit; the first one found is kept in first. */
        int count(int limit) {
            found = 0;
            nodes = 0;
            first = null;
            search(limit);
            return found;
        }

        /** A solution of the current cells (random value order if asked), or null. */
        int[] solve(boolean random) {
            // fix first, because val may have been edited since the last rebuild; randomOrder is
            // turned off afterwards, so later count calls use ascending order and draw nothing
            // from RND.
            fix();
            randomOrder = random;
            count(1);
            randomOrder = false;
            return first;
        }

        void search(int limit) {
            // On passing nodeLimit the search reports found = limit, so a caller sees the same
            // result as when enough solutions were found.
            if (nodeLimit > 0 && ++nodes > nodeLimit) {
                found = limit;
                return;
            }
            int best = -1, bestMask = 0, bestCount = 99;
            // Picks the active empty cell with the fewest candidates. A cell with none means a
            // dead end, so that branch is left at once.
            for (int c = 0; c < n; c++) {
                if (!active[c] || val[c] != 0) continue;
                int mask = candidates(c);
                int k = Integer.bitCount(mask);
                if (k == 0) return;
                if (k < bestCount) {
                    best = c;
                    bestMask = mask;
                    bestCount = k;
                }
            }
            if (best < 0) {
                // No empty active cell left: this is a solution, and only the first one is copied
                // into first.
                if (found++ == 0) first = val.clone();
                return;
            }
            int[] vs = new int[bestCount];
            for (int v = 1, k = 0; v <= max; v++) if ((bestMask & 1 << v) != 0) vs[k++] = v;
            if (randomOrder) {
                // A Fisher-Yates shuffle of the candidate values, which drives the random grid and
                // the random kakuro fill.
                for (int i = vs.length - 1; i > 0; i--) {
                    int j = RND.nextInt(i + 1), t = vs[i];
                    vs[i] = vs[j];
                    vs[j] = t;
                }
            }
            for (int v : vs) {
                set(best, v, 1);
                search(limit);
                set(best, v, -1);
                // Each value is undone before the next is tried, so val and the group state are
                // the same on return; the loop stops once limit solutions are found.
                if (found >= limit) return;
            }
        }

        /** Every group all different (and at its sum), every pair and parity holds, for a full solution. */
        boolean valid(int[] s) {
            for (int g = 0; g < groups.size(); g++) {
                int mask = 0, sum = 0;
                for (int c : groups.get(g)) {
                    if (s[c] < 1 || s[c] > max || (mask & 1 << s[c]) != 0) return false;
                    mask |= 1 << s[c];
                    sum += s[c];
                }
                if (sums.get(g) != 0 && sums.get(g) != sum) return false;
            }
            for (int[] e : pairs) {
                if (e[2] == 0 ? Math.abs(s[e[0]] - s[e[1]]) != 1 : s[e[0]] >= s[e[1]]) return false;
            }
            for (int c = 0; c < n; c++) if (parity[c] >= 0 && s[c] % 2 != parity[c]) return false;
            return true;
        }
    }

    /**
     * Fisher-Yates shuffle of 0..n-1 drawn from RND.
     */
    static int[] shuffled(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) a[i] = i;
        for (int i = n - 1; i > 0; i--) {
            int j = RND.nextInt(i + 1), t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
        return a;
    }

    static void check(boolean ok, String what) {
        if (!ok) throw new IllegalStateException(what);
    }

    // ---------------------------------------------------------------- kakuro (type 7)

    /**
     * 10x10: row 0 and column 0 are never white. Black cells are added in point-symmetric pairs
     * as long as every white run stays 2 cells or longer and the white cells stay connected;
     * digits fill the runs at random, the sums become the clues, and givens are added where a
     * second solution differs until the solution is unique.
     */
    static byte[] kakuro(int blacks) {
        // w marks white cells; row 0 and column 0 stay black so every run has a clue cell before
        // it.
        boolean[][] w = new boolean[10][10];
        for (int r = 1; r < 10; r++) for (int c = 1; c < 10; c++) w[r][c] = true;
        int placed = 0;
        for (int tries = 0; placed < blacks && tries < 20000; tries++) {
            int r = 1 + RND.nextInt(9), c = 1 + RND.nextInt(9);
            if (!w[r][c]) continue;
            w[r][c] = false;
            // The point-symmetric partner of (r, c) is (10 - r, 10 - c), which stays inside 1..9.
            // The centre (5, 5) is its own partner, so it counts as one black cell and not two.
            w[10 - r][10 - c] = false;
            // The change is undone if any white cell loses its white neighbour on a row or column
            // side, or if the white cells split apart.
            if (shortRun(w) || !connected(w)) {
                w[r][c] = true;
                w[10 - r][10 - c] = true;
            } else {
                placed += r == 5 && c == 5 ? 1 : 2;
            }
        }
        Model m = new Model(100, 9);
        // Black cells are inactive, so the solver never fills them.
        for (int i = 0; i < 100; i++) m.active[i] = w[i / 10][i % 10];
        List<int[]> runs = new ArrayList<int[]>();
        int[] clueOf = new int[100];
        int clues = 0;
        for (int i = 0; i < 100; i++) {
            int r = i / 10, c = i % 10;
            clueOf[i] = -1;
            if (w[r][c]) continue;
            int[] across = run(w, r, c, 0, 1), down = run(w, r, c, 1, 0);
            // Only black cells that start at least one run get a clue number, counted in cell
            // order.
            if (across.length > 0 || down.length > 0) clueOf[i] = clues++;
            // Two runs are added for each black cell, across then down, even when empty; the
            // clue-sum loop below walks the list in the same order with g.
            runs.add(across);
            runs.add(down);
        }
        // With at most 52 clues the largest cell code is 11 + 51 = 62, which stays below the 0x40
        // given flag.
        check(clues <= 52, "too many clues");
        // Runs are added first as plain all-different groups, so the random fill is free to pick
        // any digits.
        for (int[] run : runs) if (run.length > 0) m.add(run, 0);
        int[] sol = m.solve(true);
        check(sol != null, "kakuro fill");
        // clue sums
        int[] clue = new int[2 * clues];
        // Sums are added again in the order the non-empty runs became groups, so each sum's index
        // matches its group. A clue with no run in one direction keeps 0 in clue.
        m.sums.clear();
        for (int i = 0, g = 0; i < 100; i++) {
            if (w[i / 10][i % 10]) continue;
            for (int d = 0; d < 2; d++) {
                int[] run = runs.get(g++);
                int sum = 0;
                for (int c : run) sum += sol[c];
                if (run.length > 0) {
                    clue[2 * clueOf[i] + d] = sum;
                    m.sums.add(sum);
                }
            }
        }
        m.fix();
        check(m.valid(sol), "kakuro sums");
        m.nodeLimit = 3000000;
        int givens = 0;
        // Each round rebuilds the state with fix so the new given counts, then makes the returned
        // cell a given. The loop ends once no other solution is found.
        while (true) {
            m.fix();
            int cell = secondSolutionCell(m, sol);
            if (cell < 0) break;
            m.val[cell] = sol[cell];
            givens++;
        }
        // The layout is the clue count byte, the clue pairs, then 100 cell codes; white cells hold
        // the digit with 0x40 if given, black cells 11 + clue number or 10.
        byte[] data = new byte[1 + 2 * clues + 100];
        data[0] = (byte) (2 * clues);
        for (int i = 0; i < 2 * clues; i++) data[1 + i] = (byte) clue[i];
        for (int i = 0; i < 100; i++) {
            int r = i / 10, c = i % 10;
            data[1 + 2 * clues + i] = (byte) (w[r][c] ? sol[i] | (m.val[i] != 0 ? 0x40 : 0)
                    : clueOf[i] >= 0 ? 11 + clueOf[i] : 10);
        }
        System.out.println("type 7: " + (81 - placed) + " white, " + clues + " clues, " + givens + " givens");
        return data;
    }

    /** A cell where another solution differs from sol, or -1 if sol is the only one. */
    static int secondSolutionCell(Model m, int[] sol) {
        // Resets only found and nodes; searchOther stops at the first solution that differs from
        // sol.
        List<int[]> other = new ArrayList<int[]>();
        m.found = 0;
        m.nodes = 0;
        // collect solutions until one differs from sol
        searchOther(m, sol, other);
        // Over the node limit the question stays open, so a random empty white cell becomes a
        // given, which narrows the next search.
        if (m.nodes > m.nodeLimit) {
            // too slow to decide: give a random empty cell
            int[] order = shuffled(100);
            for (int c : order) if (m.active[c] && m.val[c] == 0) return c;
        }
        if (other.isEmpty()) return -1;
        int[] s = other.get(0);
        int[] order = shuffled(100);
        // Picks, in random order, a white cell where the other solution differs; giving sol's
        // value there rules that solution out.
        for (int c : order) if (m.active[c] && s[c] != sol[c]) return c;
        return -1;
    }

    static void searchOther(Model m, int[] sol, List<int[]> other) {
        // Stops at once when a differing solution is already stored or the node budget is spent.
        if (!other.isEmpty() || ++m.nodes > m.nodeLimit) return;
        int best = -1, bestMask = 0, bestCount = 99;
        for (int c = 0; c < m.n; c++) {
            if (!m.active[c] || m.val[c] != 0) continue;
            int mask = m.candidates(c);
            int k = Integer.bitCount(mask);
            if (k == 0) return;
            if (k < bestCount) {
                best = c;
                bestMask = mask;
                bestCount = k;
            }
        }
        // A full filling equal to sol on every white cell is skipped, so the search goes on for a
        // different one.
        if (best < 0) {
            for (int c = 0; c < m.n; c++) {
                if (m.active[c] && m.val[c] != sol[c]) {
                    other.add(m.val.clone());
                    return;
                }
            }
            return;
        }
        // Values are tried in ascending order, and each is undone before the next or before
        // returning.
        for (int v = 1; v <= m.max; v++) {
            if ((bestMask & 1 << v) == 0) continue;
            m.set(best, v, 1);
            searchOther(m, sol, other);
            m.set(best, v, -1);
            if (!other.isEmpty() || m.nodes > m.nodeLimit) return;
        }
    }

    /** The white cells right of (dr 0) or below (dr 1) the black cell r, c. */
    static int[] run(boolean[][] w, int r, int c, int dr, int dc) {
        // Counts the white cells that follow (r, c) in direction (dr, dc) until a black cell or
        // the edge; a black cell with white to neither side gives an empty array.
        int k = 0;
        while (r + (k + 1) * dr < 10 && c + (k + 1) * dc < 10 && w[r + (k + 1) * dr][c + (k + 1) * dc]) k++;
        int[] cells = new int[k];
        for (int i = 0; i < k; i++) cells[i] = (r + (i + 1) * dr) * 10 + c + (i + 1) * dc;
        return cells;
    }

    /**
     * A white cell with no white neighbour in a row or column direction would sit in a run of one,
     * so the layout is rejected.
     */
    static boolean shortRun(boolean[][] w) {
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                if (!w[r][c]) continue;
                boolean h = (c > 0 && w[r][c - 1]) || (c < 9 && w[r][c + 1]);
                boolean v = (r > 0 && w[r - 1][c]) || (r < 9 && w[r + 1][c]);
                if (!h || !v) return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search from the last white cell found; reached must equal total for the white
     * cells to form one area.
     */
    static boolean connected(boolean[][] w) {
        boolean[][] seen = new boolean[10][10];
        int total = 0, start = -1;
        for (int i = 0; i < 100; i++) if (w[i / 10][i % 10]) { total++; start = i; }
        int[] stack = new int[100];
        int sp = 0, reached = 0;
        stack[sp++] = start;
        seen[start / 10][start % 10] = true;
        while (sp > 0) {
            int i = stack[--sp];
            reached++;
            // Up and down moves leave the board when below 0 or at 100 or more, which the next
            // check catches; left and right moves are -1 at the edge columns so they never wrap
            // into another row.
            int[] next = {i - 10, i + 10, i % 10 > 0 ? i - 1 : -1, i % 10 < 9 ? i + 1 : -1};
            for (int j : next) {
                if (j >= 0 && j < 100 && w[j / 10][j % 10] && !seen[j / 10][j % 10]) {
                    seen[j / 10][j % 10] = true;
                    stack[sp++] = j;
                }
            }
        }
        return reached == total;
    }

    // ---------------------------------------------------------------- picture (type 8)

    /** Pictures: '.' empty, a letter a filled cell of that colour. */
    static final String[][] PICTURES = {
        {
            ".RR..RR.",
            "RRRRRRRR",
            "RRRRWRRR",
            "RRRRRRRR",
            ".RRRRRR.",
            "..RRRR..",
            "...RR...",
            "........",
        }, {
            "...GG...",
            "..GGGG..",
            ".GGGGGG.",
            "GGGGGGGG",
            "..GGGG..",
            "...NN...",
            "...NN...",
            ".NNNNNN.",
        }, {
            "...RR...",
            "..RRRR..",
            ".RRRRRR.",
            "RRRRRRRR",
            ".YYYYYY.",
            ".YNNYBY.",
            ".YNNYYY.",
            ".YNNYYY.",
        }, {
            "................",
            "........B.......",
            "........BW......",
            "........BWW.....",
            "........BWWW....",
            "........BWWWW...",
            "...W....BWWWWW..",
            "..WW....BWWWWWW.",
            ".WWW....B.......",
            "NNNNNNNNNNNNNNNN",
            ".NNNNNNNNNNNNNN.",
            "..NNNNNNNNNNNN..",
            "...NNNNNNNNNN...",
            "CC..CCC..CCC..CC",
            ".CCCC.CCCC.CCCC.",
            "................",
        },
    };

    /**
     * Cell i is stored at byte i with its colour, and its mask bit at byte size * size + i / 8.
     * For 8x8 that is 64 + 8 = 72 bytes, and cell 10 sets 0x20 in mask byte 1.
     */
    static byte[] picture(String[] rows) {
        int size = rows.length;
        boolean[][] pic = new boolean[size][size];
        byte[] data = new byte[size * size + size * size / 8];
        for (int i = 0; i < size * size; i++) {
            char ch = rows[i / size].charAt(i % size);
            check(rows[i / size].length() == size, "picture row");
            if (ch == '.') continue;
            pic[i / size][i % size] = true;
            data[i] = (byte) colour(ch);
            data[size * size + i / 8] |= (byte) (128 >> (i % 8));
        }
        check(lineSolvable(pic), "picture not line-solvable");
        System.out.println("type 8: " + size + "x" + size);
        return data;
    }

    /** RGB332; never 0, which the preview leaves transparent. */
    static int colour(char ch) {
        switch (ch) {
            case 'R': return 0xE0;
            case 'G': return 0x1C;
            case 'B': return 0x49;
            case 'C': return 0x17;
            case 'Y': return 0xFC;
            case 'N': return 0x88;
            case 'W': return 0xFF;
            default: throw new IllegalStateException("colour " + ch);
        }
    }

    /** True when row/column line logic alone fills the whole picture (so it is unique). */
    static boolean lineSolvable(boolean[][] pic) {
        int size = pic.length;
        // Known state per cell: -1 unknown, 0 empty, 1 filled.
        int[][] known = new int[size][size];
        for (int[] row : known) java.util.Arrays.fill(row, -1);
        boolean changed = true;
        // Rows (d 0) and columns (d 1) are solved in turn until a full pass changes nothing.
        while (changed) {
            changed = false;
            for (int d = 0; d < 2; d++) {
                for (int i = 0; i < size; i++) {
                    boolean[] line = new boolean[size];
                    int[] cells = new int[size];
                    for (int j = 0; j < size; j++) {
                        line[j] = d == 0 ? pic[i][j] : pic[j][i];
                        cells[j] = d == 0 ? known[i][j] : known[j][i];
                    }
                    int[] runs = runs(line);
                    boolean[] can0 = new boolean[size], can1 = new boolean[size];
                    // Lists every placement of the line's runs that fits what is known. A cell
                    // filled in all placements becomes 1, empty in all becomes 0, else stays -1.
                    place(runs, 0, 0, new boolean[size], cells, can0, can1);
                    for (int j = 0; j < size; j++) {
                        int v = can0[j] && can1[j] ? -1 : can1[j] ? 1 : 0;
                        if (v != cells[j]) {
                            changed = true;
                            if (d == 0) known[i][j] = v; else known[j][i] = v;
                        }
                    }
                }
            }
        }
        // Line logic solved the picture only if every cell ended up known and equal to the
        // picture.
        for (int r = 0; r < size; r++) for (int c = 0; c < size; c++) if (known[r][c] != (pic[r][c] ? 1 : 0)) return false;
        return true;
    }

    /**
     * The loop runs one step past the end so a run that touches the last cell is still added; true
     * false false true true gives [1, 2].
     */
    static int[] runs(boolean[] line) {
        List<Integer> r = new ArrayList<Integer>();
        int k = 0;
        for (int j = 0; j <= line.length; j++) {
            if (j < line.length && line[j]) k++;
            else if (k > 0) { r.add(k); k = 0; }
        }
        check(r.size() <= 8, "more than 8 runs in a line");
        int[] a = new int[r.size()];
        for (int j = 0; j < a.length; j++) a[j] = r.get(j);
        return a;
    }

    /**
     * Places run k at some start from pos onward. cur marks the cells covered so far, and the next
     * run starts at least one cell after this one.
     */
    static void place(int[] runs, int k, int pos, boolean[] cur, int[] known, boolean[] can0, boolean[] can1) {
        int size = cur.length;
        if (k == runs.length) {
            // With all runs placed, any known filled cell after the last run rules this placement
            // out.
            for (int j = pos; j < size; j++) if (known[j] == 1) return;
            for (int j = 0; j < size; j++) {
                boolean v = j < pos && cur[j];
                if (v) can1[j] = true; else can0[j] = true;
            }
            return;
        }
        for (int start = pos; start + runs[k] <= size; start++) {
            boolean ok = true;
            // A run may not cover a known empty cell, and the cell right after it may not be known
            // filled.
            for (int j = start; j < start + runs[k]; j++) if (known[j] == 0) ok = false;
            if (start + runs[k] < size && known[start + runs[k]] == 1) ok = false;
            if (ok) {
                for (int j = pos; j < size; j++) cur[j] = j >= start && j < start + runs[k];
                place(runs, k + 1, Math.min(size, start + runs[k] + 1), cur, known, can0, can1);
            }
            // Sliding further would leave a known filled cell uncovered between pos and start, so
            // no later start is tried.
            if (known[start] == 1) break;
        }
    }
}
