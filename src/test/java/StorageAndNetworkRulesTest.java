/*
 * Runs the game inside the Emu harness and reaches its classes through reflection and simulated
 * key presses, to check what it stores and how it reads network replies. Each test starts Emu and
 * waits for the first scene and a running loop. It then acts, often restarts to prove that state
 * is reloaded from the record stores, and stops the instance in a finally block. The network tests
 * serve replies from a local HttpServer that Emu.proxy points the app's HTTP traffic at, and they
 * clear the proxy properties afterwards. The helpers at the end read and write the stats record
 * layout directly and build pack downloads byte by byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The rules storage and network rest on: settings and stats records, the account service's
 * key=value replies, Checksum, and the stored pack layout with its five-pack limit.
 */
public class StorageAndNetworkRulesTest {

    /** Settings survive a restart; a solve adds solved / under 20 minutes / perfect to the stats record. */
    @Test
    public void settingsAndStatsRecordsSurviveARestart() throws Exception {
        Emu emu = Emu.start();
        try {
            assertTrue(started(emu));
            // first start: the stats record exists and has one block per pack
            int[][] stats = readStats(emu);
            // Right after the first start the stats record holds exactly one block per loaded
            // pack; with only the built-in pack present that is one block.
            assertEquals(size(emu.get("LevelLoader", "levelPacks")), stats.length);

            // main menu, new game, classic, first puzzle
            emu.press(Emu.FIRE);
            emu.settle(3000);
            Object canvas = startFirstClassic(emu);
            // solve by typing the solution: no hints, undos, notes or errors -> 1|2|4
            int first = (Integer) Emu.field(canvas, "sudokuIndex");
            typeSolution(emu, canvas, false);
            assertTrue("result screen", onForm(emu));
            emu.settle(3000);

            // The settings are changed after the game and saved explicitly; restartEmu then proves
            // they come back from storage rather than from memory.
            Object settings = Emu.call(emu.cls("GameSettings"), "getInstance");
            Emu.call(settings, "setSfxEnabled", false);
            Emu.call(settings, "setVolume", 2);
            Emu.call(settings, "setNoteModeEnabled", true);
            Emu.call(settings, "setKeepScreenOn", true);
            Emu.call(settings, "setLanguageIndex", 1);
            Emu.call(settings, "save");
            // The old Emu is replaced so that the finally block stops the running instance, and
            // settings is fetched again through the new instance's class.
            emu = restartEmu(emu);
            settings = Emu.call(emu.cls("GameSettings"), "getInstance");
            assertEquals(false, Emu.call(settings, "isSfxEnabled"));
            assertEquals(2, Emu.call(settings, "getVolume"));
            assertEquals(true, Emu.call(settings, "isNoteModeEnabled"));
            assertEquals(true, Emu.call(settings, "isKeepScreenOn"));
            assertEquals(1, Emu.call(settings, "getLanguageIndex"));
            // 7 is 1|2|4: solved, under 20 minutes and perfect. Both the reloaded entry flags and
            // the raw stats block must agree.
            assertEquals(7, flags(emu, 0, first));
            assertEquals(7, readStats(emu)[0][first]);
        } finally {
            emu.stop();
        }
    }

    /** A solve after 20 minutes with one hint only counts as solved (1); the next game's clock starts at 0. */
    @Test
    public void slowSolveWithAHintIsOnlySolved() throws Exception {
        Emu emu = Emu.start();
        try {
            assertTrue(started(emu));
            emu.press(Emu.FIRE);
            emu.settle(3000);
            Object canvas = startFirstClassic(emu);
            int first = (Integer) Emu.field(canvas, "sudokuIndex");
            // With slow set, typeSolution pushes the clock to 21 minutes and fills the last cell
            // with a hint, so only the solved bit (1) may be recorded.
            typeSolution(emu, canvas, true);
            assertTrue("result screen", onForm(emu));
            emu.settle(3000);
            assertEquals(1, readStats(emu)[0][first]);

            // result screen OK -> puzzle grid; the next classic puzzle, solved at once, is 1|2|4
            emu.press(Emu.SOFT_LEFT);
            emu.settle(3000);
            emu.press(Emu.RIGHT);
            Object next = playable(emu, Emu.FIRE);
            int second = (Integer) Emu.field(next, "sudokuIndex");
            // A different index keeps the second result from overwriting the first one's stats
            // slot.
            assertTrue(second != first);
            typeSolution(emu, next, false);
            assertTrue("result screen", onForm(emu));
            emu.settle(3000);
            // 7 here, right after a game whose clock was set to 21 minutes, shows that the clock
            // started again from 0.
            assertEquals(7, readStats(emu)[0][second]);

            emu = restartEmu(emu);
            // After the restart each entry keeps its own result: 1 for the slow game and 7 for the
            // quick one.
            assertEquals(1, flags(emu, 0, first));
            assertEquals(7, flags(emu, 0, second));
        } finally {
            emu.stop();
        }
    }

    /** Account replies: first '=' splits, a last line without LF is dropped, code 1 = ok, terms decoded. */
    @Test
    public void keyValueRepliesAreParsedLineByLine() throws Exception {
        // Each request consumes the head of replies, so exactly one reply is queued before each
        // call. asked records the method and URI in order.
        final List<String> replies = new ArrayList<String>();
        final List<String> asked = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            asked.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            // The body is encoded as ISO-8859-1 so that escapes such as %E4 reach the client as
            // plain ASCII and are decoded only by the code under test.
            byte[] body = replies.remove(0).getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        // Because the app talks to this server as a proxy, the recorded URIs are absolute, and the
        // assertions below strip or match the host.
        Emu.proxy(http.getAddress().getPort());
        Emu emu = Emu.start();
        try {
            assertTrue(started(emu));
            Constructor<?> c = emu.cls("AuthClient").getConstructor(String.class, String.class, String.class);
            Object client = c.newInstance("http://ace.example/ace", "VENDOR_ID", "iSudoku");

            // Traced against the asserts: "pk.1.name=a=b" splits at the first '=', giving the
            // value a=b; "no line" has no '=' and yields nothing; the second pk.0.rate (120)
            // replaces 99; "last=dropped" has no trailing LF and is not stored.
            replies.add("code=1\nauthorization=false\nterms=Line+one%0ALine%3Dtwo\npk.count=2\n"
                    + "pk.0.name=Big+%E4pfel\npk.1.name=a=b\nno line\npk.0.rate=99\npk.0.rate=120\nlast=dropped");
            // authorize sends a GET to the base path plus /VENDOR_ID/authorize with the bid query,
            // and returns true because code is 1.
            assertEquals(true, Emu.call(client, "authorize"));
            assertEquals("GET /ace/VENDOR_ID/authorize?bid=iSudoku", asked.get(0).replace("http://ace.example", ""));
            assertEquals(2, Emu.call(client, "getPkCount"));
            assertEquals("Big \u00e4pfel", Emu.call(client, "getPkName", 0));
            assertEquals("a=b", Emu.call(client, "getPkName", 1));
            assertEquals("120", Emu.call(client, "getProperty", "pk.0.rate"));
            assertEquals("false", Emu.call(client, "getProperty", "authorization"));
            assertNull(Emu.call(client, "getProperty", "last"));
            assertNull(Emu.call(client, "getProperty", "no line"));
            Object settings = Emu.call(emu.cls("GameSettings"), "getInstance");
            // The decoded terms line is what the settings then report as the profile id.
            assertEquals("Line one\u00acLine=two", Emu.call(settings, "getProfileId"));

            // a new reply replaces the table; code other than 1 is a refusal
            replies.add("code=0\n");
            // loadConfig sends the given action and query. code=0 makes it return false, and the
            // old table is gone, so pk.count is null afterwards.
            assertEquals(false, Emu.call(client, "loadConfig", "purchase", "bid=iSudoku&pkg=p1&rate=1"));
            assertTrue(asked.get(1).endsWith("/ace/VENDOR_ID/purchase?bid=iSudoku&pkg=p1&rate=1"));
            assertNull(Emu.call(client, "getProperty", "pk.count"));

            // the pack list: COUNT and numbered NUM / NAME / TITLE from 1, POST to the pack server
            Object packs = emu.cls("PackListDownloader").getConstructor(String.class)
                    .newInstance("http://game.developer.example/sudoku/");
            replies.add("COUNT=2\n1.NUM=4\n1.NAME=classic4\n1.TITLE=Four\n2.NUM=9\n2.NAME=mini9\n2.TITLE=Nine\n");
            String[] titles = (String[]) Emu.call(packs, "fetchPackList");
            assertArrayEquals(new String[] {"Four", "Nine"}, titles);
            assertArrayEquals(new String[] {"4", "9"}, (String[]) Emu.field(packs, "numbers"));
            assertArrayEquals(new String[] {"classic4", "mini9"}, (String[]) Emu.field(packs, "names"));
            assertTrue(asked.get(2), asked.get(2).startsWith("POST http://game.developer.example/sudoku/"));
            assertTrue(asked.get(2), asked.get(2).contains("packlist.php?lang=en&sp=vf-de&ev=1"));
        } finally {
            emu.stop();
            http.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** A reply that arrives after its attempt timed out is not taken as the answer to the next request. */
    @Test
    public void lateReplyOfATimedOutAttemptIsNotTheNextAnswer() throws Exception {
        // The counter tells the three requests apart. A cached thread pool is needed because, on
        // the server's default executor, the stalled first handler would block the requests after
        // it.
        final AtomicInteger asked = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            int n = asked.incrementAndGet();
            // Request 1 gets "AA", request 2 gets "B" and request 3 gets "CCCC".
            byte[] body = (n == 1 ? "AA" : n == 2 ? "B" : "CCCC").getBytes("ISO-8859-1");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (byte b : body) {
                    out.write(b);
                    out.flush();
                    // the first reply stalls until the third request comes; that one trickles in
                    for (int t = 0; n == 1 && asked.get() < 3 && t < 200; t++) {
                        Emu.sleep(50);
                    }
                    Emu.sleep(n == 3 ? 300 : 0);
                }
            }
        });
        http.start();
        Emu.proxy(http.getAddress().getPort());
        Emu emu = Emu.start();
        try {
            assertTrue(started(emu));
            Object fetcher = emu.cls("HttpFetcher").getConstructor(String.class, int.class)
                    .newInstance("http://fetch.example/", 2);
            // The shortened timeout makes the first attempt give up while its reply is stalled.
            // The expected "B" shows that the second attempt's reply is the one returned.
            Emu.setField(fetcher, "responseTimeout", 1000);
            assertEquals("B", new String((byte[]) Emu.call(fetcher, "send", "a".getBytes())));
            // The third request releases the stalled "AA". Getting "CCCC" shows that those late
            // bytes are not taken as this answer.
            assertEquals("CCCC", new String((byte[]) Emu.call(fetcher, "send", "b".getBytes())));
        } finally {
            emu.stop();
            http.stop(0);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Skipping past the end of a stream stops there and returns the bytes skipped. */
    @Test(timeout = 20000)
    public void skipPastTheEndStopsAtTheEnd() throws Exception {
        Emu emu = Emu.start();
        try {
            assertTrue(started(emu));
            // Three bytes are available and five are requested, so 3 is returned; the test timeout
            // catches a loop that never reaches the end.
            assertEquals(3L, Emu.call(emu.cls("StreamUtil"), "skipBytes", new ByteArrayInputStream(new byte[3]), 5L));
        } finally {
            emu.stop();
        }
    }

    /** Without a stats record, loading the stats leaves the flags as they are and does not fail. */
    @Test
    public void loadStatsWithoutAStatsRecord() throws Exception {
        Emu emu = Emu.start();
        try {
            assertTrue(started(emu));
            // The stats store is removed through the RMS API directly, so loadStats runs with no
            // record at all, and the untouched flag stays 0.
            RecordStore.deleteRecordStore("iSudokuStat");
            Emu.call(emu.cls("LevelLoader"), "loadStats");
            assertEquals(0, flags(emu, 0, 0));
        } finally {
            emu.stop();
        }
    }

    /** Checksum: unwrap decodes '+', %XX (Latin-1, %0A a newline) and null; crc is CRC-32 over a range. */
    @Test
    public void checksumUnwrapAndCrc() throws Exception {
        Emu emu = Emu.start();
        try {
            assertTrue(started(emu));
            Class<?> ck = emu.cls("Checksum");
            // Traced: '+' gives a space, %0A a newline, %E4 the Latin-1 ä and %25 a literal '%'.
            assertEquals("a b\nc\u00e4%", Emu.call(ck, "unwrap", "a+b%0Ac%E4%25"));
            assertEquals("plain", Emu.call(ck, "unwrap", "plain"));
            assertEquals("", Emu.call(ck, "unwrap", (Object) null));

            byte[] data = new byte[300];
            new Random(7).nextBytes(data);
            CRC32 crc = new CRC32();
            // Reference value from java.util.zip.CRC32 over bytes 17 to 266 of 300 seeded random
            // bytes. The cast to int matches the Integer the call returns.
            crc.update(data, 17, 250);
            assertEquals((int) crc.getValue(), Emu.call(ck, "crc", data, 17, 250));
            crc.reset();
            crc.update("IEND".getBytes("ISO-8859-1"));
            // The reference is checked first; offset 1 and length 4 in "xIEND" then make crc skip
            // the 'x'.
            assertEquals(0xAE426082, (int) crc.getValue());
            assertEquals(0xAE426082, Emu.call(ck, "crc", "xIEND".getBytes("ISO-8859-1"), 1, 4));
        } finally {
            emu.stop();
        }
    }

    /** Downloaded packs: leading int skipped, stored in the pack layout, five at most, read back at start. */
    @Test
    public void storedPacksKeepTheLayoutAndTheFivePackLimit() throws Exception {
        Emu emu = Emu.start();
        try {
            assertTrue(started(emu));
            Object packs = emu.get("LevelLoader", "levelPacks");
            int builtIn = size(packs);
            // There is exactly one built-in pack, and its level is 0, so downloaded packs start at
            // level 1.
            assertEquals(1, builtIn);
            Object first = Emu.call(packs, "elementAt", 0);
            assertEquals(0, Emu.field(first, "level"));

            // The private constructor takes the download stream and the pack number; setAccessible
            // opens it to the test.
            Constructor<?> make = emu.cls("EntryList").getDeclaredConstructor(DataInputStream.class, int.class);
            make.setAccessible(true);
            Class<?> loader = emu.cls("LevelLoader");
            for (int num = 1; num <= 6; num++) {
                Object pack = make.newInstance(new DataInputStream(new ByteArrayInputStream(download(num))), num);
                assertEquals(num, Emu.field(pack, "level"));
                // download writes entries 0 to num, so there are num + 1 of them. Entry num has
                // value num % 9 and the data entryData(num, num).
                assertEquals(num + 1, size(Emu.field(pack, "entries")));
                Object cell = Emu.call(pack, "getEntry", num);
                assertEquals(num % 9, Emu.field(cell, "value"));
                assertArrayEquals(entryData(num, num), (byte[]) Emu.field(cell, "data"));
                // as SudokuScreens.downloadPack: at five stored packs the oldest goes first
                if (num == 6) {
                    // a result for pack 3 (block 3) must move with its pack when pack 1 goes
                    int[][] before = readStats(emu);
                    before[3][0] = 5;
                    writeStats(emu, before);
                }
                // storedCount reads the leading int of the stored-pack record. On the sixth pack
                // it is 5, so pack 1 is deleted before pack 6 is added.
                if (storedCount(emu) >= 5) {
                    Emu.call(loader, "deleteLevelPack");
                }
                Emu.call(loader, "addLevelPack", pack);
            }
            assertEquals(5, storedCount(emu));
            // The IDs are the built-in 0 followed by the five remaining downloads, 2 to 6.
            assertArrayEquals(new int[] {0, 2, 3, 4, 5, 6}, (int[]) Emu.call(loader, "getPackIds"));
            int[][] info = (int[][]) Emu.call(loader, "loadLevelInfo");
            assertEquals(5, info.length);
            for (int i = 0; i < 5; i++) {
                // Stored pack i is download num = i + 2, so the row is {num+1, 40+num, num}; for
                // example pack 2 gives {3, 42, 2}.
                assertArrayEquals(new int[] {i + 3, 40 + i + 2, i + 2}, info[i]);
            }
            int[][] stats = readStats(emu);
            assertEquals(6, stats.length);
            for (int i = 1; i < 6; i++) {
                // Block i now belongs to pack i + 1, which has i + 2 entries; for example block 1
                // is pack 2 with 3 entries.
                assertEquals(i + 2, stats[i].length);
            }
            assertEquals(5, stats[2][0]);

            emu = restartEmu(emu);
            assertArrayEquals(new int[] {0, 2, 3, 4, 5, 6}, (int[]) Emu.call(emu.cls("LevelLoader"), "getPackIds"));
            Object p6 = Emu.call(emu.cls("LevelLoader"), "getLevelPack", 5);
            // After the restart, index 5 is pack 6, with 7 entries and entry 3's six bytes intact.
            assertEquals(7, size(Emu.field(p6, "entries")));
            assertArrayEquals(entryData(6, 3), (byte[]) Emu.field(Emu.call(p6, "getEntry", 3), "data"));
            assertEquals(6, readStats(emu).length);
            assertEquals(5, flags(emu, 2, 0));
        } finally {
            emu.stop();
        }
    }

    // ---- helpers ----

    /** A getpack.php reply: one int, then int size, entryCount, width, height, level and the entries. */
    private static byte[] download(int num) throws IOException {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(entries);
        for (int i = 0; i <= num; i++) {
            byte[] data = entryData(num, i);
            e.writeByte(i % 9);
            e.writeInt(data.length);
            e.writeInt(0);
            e.writeInt(0);
            e.write(data);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(all);
        out.writeInt(num);
        out.writeInt(16 + entries.size());
        out.writeInt(num + 1);
        out.writeInt(num + 1);
        out.writeInt(40 + num);
        out.writeInt(num);
        out.write(entries.toByteArray());
        return all.toByteArray();
    }

    /**
     * Every byte depends on both the pack and the entry, so data read from the wrong pack or entry
     * shows up. For example num 6, i 3 gives six bytes, 96 to 101.
     */
    private static byte[] entryData(int num, int i) {
        byte[] d = new byte[3 + i];
        for (int k = 0; k < d.length; k++) {
            d[k] = (byte) (num * 16 + k);
        }
        return d;
    }

    private static Emu restartEmu(Emu emu) throws Exception {
        Emu next = emu.restart();
        assertTrue(started(next));
        return next;
    }

    /** The first form is up and the game loop runs (a stop() before that leaves the loop behind). */
    private static boolean started(Emu emu) {
        // Two ticks after the first scene shows that the loop is running before the test presses
        // keys or stops the instance.
        return emu.waitFor(() -> emu.scene() != null, 10000) && emu.waitTicks(2);
    }

    private static boolean onForm(Emu emu) {
        return emu.waitFor(() -> "TransitionForm".equals(emu.sceneName()), 10000);
    }

    private static int size(Object vector) {
        return (Integer) Emu.call(vector, "size");
    }

    private static int flags(Emu emu, int pack, int entry) {
        Object p = Emu.call(emu.cls("LevelLoader"), "getLevelPack", pack);
        return (Integer) Emu.field(Emu.call(p, "getEntry", entry), "flags");
    }

    private static int storedCount(Emu emu) throws IOException {
        // A null stream means the record does not exist, which counts as zero stored packs.
        DataInputStream in = (DataInputStream) Emu.call(emu.cls("SaveStore"), "openInputStream", "iSudoku");
        return in == null ? 0 : in.readInt();
    }

    /** The "iSudokuStat" record: per pack, one int of result bits per puzzle. */
    private static int[][] readStats(Emu emu) throws IOException {
        DataInputStream in = (DataInputStream) Emu.call(emu.cls("SaveStore"), "openInputStream", "iSudokuStat");
        assertNotNull("stats record", in);
        // The layout is a block count, then for each block its length followed by that many ints.
        int[][] stats = new int[in.readInt()][];
        for (int p = 0; p < stats.length; p++) {
            stats[p] = new int[in.readInt()];
            for (int i = 0; i < stats[p].length; i++) {
                stats[p][i] = in.readInt();
            }
        }
        // Reading -1 after the last block shows that the record has no trailing bytes.
        assertEquals(-1, ((InputStream) in).read());
        return stats;
    }

    private static void writeStats(Emu emu, int[][] stats) throws IOException {
        // This writes the same layout readStats reads; close is called once everything is written.
        DataOutputStream out = (DataOutputStream) Emu.call(emu.cls("SaveStore"), "openOutputStream", "iSudokuStat");
        out.writeInt(stats.length);
        for (int[] block : stats) {
            out.writeInt(block.length);
            for (int v : block) {
                out.writeInt(v);
            }
        }
        out.close();
    }

    /** From the main menu: New game, Classic, first puzzle; waits until the board is playable. */
    private static Object startFirstClassic(Emu emu) {
        // The first two FIRE presses choose New game and Classic; playable's FIRE opens the first
        // puzzle.
        emu.press(Emu.FIRE);
        emu.settle(3000);
        emu.press(Emu.FIRE);
        emu.settle(3000);
        return playable(emu, Emu.FIRE);
    }

    /** Opens the selected puzzle with key and leaves the intro; returns the canvas in play. */
    private static Object playable(Emu emu, int key) {
        emu.press(key);
        assertTrue(emu.waitFor(() -> "SudokuCanvas".equals(emu.sceneName()), 10000));
        Object canvas = emu.scene();
        // The board must exist before FIRE can leave the intro; state 2 is the value this test
        // waits for as playable.
        assertTrue(emu.waitFor(() -> Emu.field(canvas, "board") != null, 10000));
        emu.press(Emu.FIRE);
        assertTrue(emu.waitFor(() -> (Integer) Emu.field(canvas, "state") == 2, 10000));
        return canvas;
    }

    /**
     * Types the stored solution of the classic puzzle, row by row. With slow, the clock is set past
     * 20 minutes and the last empty cell is filled by a hint (left soft key).
     */
    private static void typeSolution(Emu emu, Object canvas, boolean slow) {
        int index = (Integer) Emu.field(canvas, "sudokuIndex");
        // The first 81 data bytes are the cells in row order. Cells whose 0x40 bit is clear are
        // typed, using their low six bits as the digit.
        byte[] data = (byte[]) Emu.field(Emu.call(emu.get("SudokuScreens", "packList"), "getEntry", index), "data");
        int last = -1;
        // last ends as the highest cell index with the 0x40 bit clear, which is the only cell the
        // slow path fills by hint.
        for (int i = 0; i < 81; i++) {
            if ((data[i] & 0x40) == 0) {
                last = i;
            }
        }
        for (int r = 0; r < 9; r++) {
            for (int c0 = 0; c0 < 9; c0++) {
                // The cells are visited in a snake: even rows left to right, odd rows right to
                // left, so the cursor moves one step per cell. For example row 1 with c0 0 is
                // column 8.
                int c = r % 2 == 0 ? c0 : 8 - c0;
                int v = data[r * 9 + c];
                if (slow && r * 9 + c == last) {
                    // 21 × 60 × 1000 = 1,260,000 ms puts the clock past 20 minutes just before the
                    // hint completes the board.
                    emu.setStatic("GameScreen", "elapsedMillis", 21 * 60 * 1000);
                    emu.press(Emu.SOFT_LEFT);
                } else if ((v & 0x40) == 0) {
                    emu.press((char) ('0' + (v & 0x3F)));
                }
                if (c0 < 8) {
                    emu.press(r % 2 == 0 ? Emu.RIGHT : Emu.LEFT);
                }
            }
            if (r < 8) {
                emu.press(Emu.DOWN);
            }
        }
        // Fails only when a recorded error mentions SudokuCanvas, and shows all errors in the
        // message.
        assertFalse(Emu.errors.toString(), Emu.errors.size() > 0 && Emu.errors.toString().contains("SudokuCanvas"));
    }
}
