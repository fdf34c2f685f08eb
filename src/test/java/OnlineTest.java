import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The online-packs jobs, driven through the running MIDlet against stubs/StandInServer (started
 * here; the game reaches it through the JVM's HTTP proxy): My packs (main-menu right key, form 30)
 * -> Get new packs (52) -> Next -> account/terms (60) -> Next -> connect (53) -> purchase list or
 * download list. Then the stand-in's own reply rules the game's parsers rest on.
 */
public class OnlineTest {
    /** Network screens: up to three HTTP attempts 3 s apart, so allow more than the menu wait. */
    private static final int NET_MS = 40000;
    /** Wait for a still screen after a form is in place (stage 0): for screenshots. */
    private static final int SETTLE_MS = 1000;

    private Emu emu;
    private StandInServer server;

    @After
    public void tearDown() {
        if (emu != null) {
            emu.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    // ---- the jobs ----

    /** Unpaid account: purchase list, details, Buy -> refused -> error screen -> Back -> main menu. */
    @Test
    public void unpaidPurchaseIsRefused() throws Exception {
        startWithServer(false);
        connect(0);
        waitForm(54, NET_MS);
        emu.screenshot("online_purchase_list");
        List<String> texts = emu.texts(emu.scene());
        assertTrue(texts.toString(), texts.contains("Monthly packs"));
        assertTrue(texts.toString(), texts.contains("Single pack"));

        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        waitForm(55, 10000);
        emu.screenshot("online_purchase_details");
        String details = emu.texts(emu.scene()).toString();
        assertTrue(details, details.contains("Single pack\u00ac0.99 EUR\u00acOne new puzzle pack of your choice."));

        emu.press(Emu.SOFT_LEFT);
        waitForm(58, NET_MS);
        emu.screenshot("online_purchase_refused");
        assertTrue(emu.texts(emu.scene()).contains(str(70)));
        assertTrue(server.getRequests().contains("GET purchase?bid=iSudoku&pkg=sudoku.packs.one&rate=0.99"));
        for (String r : server.getRequests()) {
            assertFalse("no download when unpaid: " + r, r.contains("getpack.php"));
        }
        assertNull("nothing stored", Emu.call(emu.cls("LevelLoader"), "loadLevelInfo"));

        emu.press(Emu.SOFT_RIGHT);
        waitMainMenu();

        // The terms from the authorize reply are shown on the account screen from now on.
        openPacksMenu(0);
        emu.press(Emu.FIRE);
        waitForm(52, 10000);
        emu.press(Emu.SOFT_LEFT);
        waitForm(60, 10000);
        emu.screenshot("online_account_terms");
        String account = emu.texts(emu.scene()).toString();
        assertTrue(account, account.contains(
                "Terms of use (stand-in)\u00acPacks are charged to your account.\u00acPrices include VAT."));
        assertTrue(Emu.errors.toString(), Emu.errors.isEmpty());
    }

    /**
     * Paid (set by this test): download list -> pack stored, acknowledged, listed in My packs, opens
     * and plays; after a restart still listed and opens; the installed pack is not offered again.
     */
    @Test
    public void paidDownloadStoredListedOpensAndSurvivesRestart() throws Exception {
        startWithServer(true);
        connect(0);
        waitForm(56, NET_MS);
        emu.screenshot("online_download_list");
        List<String> texts = emu.texts(emu.scene());
        for (StandInServer.PackSpec p : StandInServer.PACKS) {
            assertTrue(texts.toString(), texts.contains(p.titleEn));
        }

        emu.press(Emu.FIRE);
        assertTrue(emu.waitFor(() -> packsMenuShown(), NET_MS));
        emu.settle(SETTLE_MS);
        emu.screenshot("online_downloaded");
        assertEquals("1: " + str(38) + " 1", emu.texts(emu.scene()).get(2));
        assertTrue(server.getRequests().contains("POST getpack.php?n=1&f=classic1&sp=vf-de&ev=1"));
        assertEquals("acknowledged", 1, server.getAcknowledged().size());
        assertEquals(StandInServer.tokenFor("iSudoku"), server.getAcknowledged().get(0));
        assertStored(1);

        openNewestPackAndPlay();

        emu = emu.restart();
        waitForm(1, 15000);
        emu.press(Emu.SOFT_RIGHT);
        waitForm(12, 10000);
        emu.press(Emu.SOFT_RIGHT);
        waitMainMenu();
        assertStored(1);
        openPacksMenu(1);
        emu.screenshot("online_listed_after_restart");
        assertEquals("1: " + str(38) + " 1", emu.texts(emu.scene()).get(2));
        openNewestPackAndPlay();

        // Installed pack 1 is not offered again; the others are.
        emu = emu.restart();
        waitForm(1, 15000);
        emu.press(Emu.SOFT_RIGHT);
        waitForm(12, 10000);
        emu.press(Emu.SOFT_RIGHT);
        waitMainMenu();
        connect(1);
        waitForm(56, NET_MS);
        emu.screenshot("online_download_list_again");
        texts = emu.texts(emu.scene());
        assertFalse(texts.toString(), texts.contains(StandInServer.PACKS[0].titleEn));
        for (int i = 1; i < StandInServer.PACKS.length; i++) {
            assertTrue(texts.toString(), texts.contains(StandInServer.PACKS[i].titleEn));
        }
        assertTrue(Emu.errors.toString(), Emu.errors.isEmpty());
    }

    /** At most five downloaded packs: the sixth download removes the oldest. */
    @Test
    public void sixthDownloadRemovesOldestPack() throws Exception {
        startWithServer(true);
        for (int k = 0; k < 6; k++) {
            connect(Math.min(k, 5));
            waitForm(56, NET_MS);
            // The list offers the packs not installed, in server order; take the first.
            emu.press(Emu.FIRE);
            assertTrue(emu.waitFor(() -> packsMenuShown(), NET_MS));
            emu.settle(SETTLE_MS);
            emu.press(Emu.SOFT_RIGHT);
            waitMainMenu();
        }
        emu.screenshot("online_five_packs");
        int[][] info = (int[][]) Emu.call(emu.cls("LevelLoader"), "loadLevelInfo");
        assertEquals(5, info.length);
        Vector<?> packs = (Vector<?>) emu.get("LevelLoader", "levelPacks");
        assertEquals(6, packs.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("record order", i + 2, info[i][2]);
            assertEquals("levelPacks in record order", i + 2, Emu.field(packs.elementAt(i + 1), "level"));
        }
        emu = emu.restart();
        waitForm(1, 15000);
        packs = (Vector<?>) emu.get("LevelLoader", "levelPacks");
        assertEquals("reloaded at start", 6, packs.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(i + 2, Emu.field(packs.elementAt(i + 1), "level"));
        }
        assertTrue(Emu.errors.toString(), Emu.errors.isEmpty());
    }

    /** Server down: connect ends on the error screen (not a crash), Back -> main menu. */
    @Test
    public void serverDownShowsErrorScreen() throws Exception {
        server = StandInServer.start(0);
        int port = server.getPort();
        server.stop();
        server = null;
        Emu.proxy(port);
        emu = Emu.start();
        chooseLanguage();
        connect(0);
        waitForm(58, NET_MS);
        emu.screenshot("online_server_down");
        assertTrue(emu.texts(emu.scene()).contains(str(70)));
        emu.press(Emu.SOFT_RIGHT);
        waitMainMenu();
        assertTrue(Emu.errors.toString(), Emu.errors.isEmpty());
    }

    // ---- the stand-in's reply rules (what AuthClient, PackListDownloader and EntryList read) ----

    /** Account replies: key=value lines, each ending in LF, code always present, values encoded. */
    @Test
    public void accountRepliesAreKeyValueLines() throws Exception {
        server = StandInServer.start(0);
        String unpaid = fetch("GET", "http://ace.example/ace/VENDOR_ID/authorize?bid=iSudoku");
        assertTrue(unpaid.endsWith("\n"));
        assertFalse(unpaid.contains("\r"));
        assertTrue(unpaid.startsWith("code=1\n"));
        assertTrue(unpaid.contains("\nauthorization=false\n"));
        assertFalse("no token when unpaid", unpaid.contains("token="));
        assertTrue(unpaid.contains("\npk.count=2\n"));
        assertTrue(unpaid.contains("\npk.0.name=Monthly+packs\n"));
        assertTrue(unpaid.contains("\nterms=Terms+of+use+%28stand-in%29%0APacks+"));
        for (String line : unpaid.split("\n")) {
            assertTrue(line, line.indexOf('=') > 0);
        }
        assertEquals("code=0\nmessage=Purchase+refused\n",
                fetch("GET", "http://ace.example/ace/VENDOR_ID/purchase?bid=iSudoku&pkg=sudoku.packs.one&rate=0.99"));
        assertEquals("code=0\n", fetch("GET", "http://ace.example/ace/VENDOR_ID/acknowledge?bid=iSudoku&token="
                + StandInServer.tokenFor("iSudoku")));

        server.setPaid(true);
        String paid = fetch("GET", "http://ace.example/ace/VENDOR_ID/authorize?bid=iSudoku");
        assertTrue(paid.contains("\nauthorization=true\n"));
        assertTrue(paid.contains("\ntoken=" + StandInServer.tokenFor("iSudoku") + "\n"));
        assertTrue(fetch("GET", "http://ace.example/ace/VENDOR_ID/purchase?bid=iSudoku&pkg=sudoku.packs.one&rate=0.99")
                .startsWith("code=1\n"));
        assertEquals("code=0\n", fetch("GET", "http://ace.example/ace/VENDOR_ID/acknowledge?bid=iSudoku&token=wrong"));
        assertEquals("code=1\n", fetch("GET", "http://ace.example/ace/VENDOR_ID/acknowledge?bid=iSudoku&token="
                + StandInServer.tokenFor("iSudoku")));
    }

    /** Value encoding: + = space, %XX = a Latin-1 char, newline = %0A. */
    @Test
    public void valueEncodingIsUrlEncodingLatin1() {
        assertEquals("a+b%0Ac%E4%25%2B", StandInServer.enc("a b\nc\u00e4%+"));
    }

    /** Pack list: COUNT, then i.NUM / i.NAME / i.TITLE from 1; NUMs >= 1; titles by language. */
    @Test
    public void packListReply() throws Exception {
        server = StandInServer.start(0);
        String en = fetch("POST", "http://game.developer.example/sudoku//packlist.php?lang=en&sp=vf-de&ev=1");
        String de = fetch("POST", "http://game.developer.example/sudoku//packlist.php?lang=de&sp=vf-de&ev=1");
        assertTrue(en.startsWith("COUNT=" + StandInServer.PACKS.length + "\n"));
        assertTrue(en.endsWith("\n"));
        for (int i = 0; i < StandInServer.PACKS.length; i++) {
            StandInServer.PackSpec p = StandInServer.PACKS[i];
            assertTrue(p.num >= 1);
            assertTrue(en.contains("\n" + (i + 1) + ".NUM=" + p.num + "\n"));
            assertTrue(en.contains("\n" + (i + 1) + ".NAME=" + p.name + "\n"));
            assertTrue(en.contains("\n" + (i + 1) + ".TITLE=" + p.titleEn + "\n"));
            assertTrue(de.contains("\n" + (i + 1) + ".TITLE=" + p.titleDe + "\n"));
        }
    }

    /**
     * getpack.php: one leading int, then the levelpack.bin pack layout; every puzzle a valid
     * solution (rows, columns, boxes; diagonals for type 4) with some givens (| 0x40).
     */
    @Test
    public void packLayoutAndValidPuzzles() throws Exception {
        server = StandInServer.start(0);
        for (StandInServer.PackSpec p : StandInServer.PACKS) {
            byte[] body = fetchBytes("POST", "http://game.developer.example/sudoku//getpack.php?n=" + p.num
                    + "&f=" + p.name + "&sp=vf-de&ev=1");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            in.readInt();
            int size = in.readInt();
            assertEquals("size = bytes after it", body.length - 8, size);
            int count = in.readInt();
            assertEquals(p.puzzles, count);
            assertTrue(in.readInt() >= 1);
            assertEquals(p.category, in.readInt());
            assertEquals(p.num, in.readInt());
            for (int e = 0; e < count; e++) {
                assertEquals(p.type, in.readByte());
                int len = in.readInt();
                assertEquals(0, in.readInt());
                assertEquals(0, in.readInt());
                byte[] data = new byte[len];
                in.readFully(data);
                checkGrid(p.type, data);
            }
            assertEquals(-1, in.read());
        }
        assertEquals(404, status("http://game.developer.example/sudoku//getpack.php?n=99&f=x&sp=vf-de&ev=1"));
    }

    // ---- helpers: the flow ----

    private void startWithServer(boolean paid) throws Exception {
        server = StandInServer.start(0);
        if (paid) {
            server.setPaid(true);
        }
        Emu.proxy(server.getPort());
        emu = Emu.start();
        chooseLanguage();
    }

    private void chooseLanguage() {
        waitForm(0, 10000);
        emu.press(Emu.FIRE);
        waitMainMenu();
    }

    /** Main menu -> My packs -> Get new packs -> Next -> Next (connect); `installed` packs listed. */
    private void connect(int installed) {
        openPacksMenu(installed);
        for (int i = 0; i < installed; i++) {
            emu.press(Emu.DOWN);
        }
        emu.press(Emu.FIRE);
        waitForm(52, 10000);
        emu.press(Emu.SOFT_LEFT);
        waitForm(60, 10000);
        emu.press(Emu.SOFT_LEFT);
    }

    private void openPacksMenu(int installed) {
        emu.press(Emu.SOFT_RIGHT);
        assertTrue("My packs", emu.waitFor(() -> packsMenuShown(), 10000));
        emu.settle(SETTLE_MS);
        assertEquals(emu.texts(emu.scene()).toString(), installed, ((int[][]) orEmpty(
                Emu.call(emu.cls("LevelLoader"), "loadLevelInfo"))).length);
    }

    /** My packs (focus on the newest) -> its puzzle list -> first puzzle -> the game canvas. */
    private void openNewestPackAndPlay() throws Exception {
        emu.press(Emu.FIRE);
        assertTrue(emu.waitFor(() -> formId() == 6 && !packsMenuShown() && stage() == 0, 10000));
        emu.settle(SETTLE_MS);
        Vector<?> packs = (Vector<?>) emu.get("LevelLoader", "levelPacks");
        assertTrue("the pack's puzzles are listed", emu.get("SudokuScreens", "packList") == packs.lastElement());
        emu.screenshot("online_pack_opened");
        emu.press(Emu.FIRE);
        assertTrue(emu.waitFor(() -> "SudokuCanvas".equals(emu.sceneName()), 10000));
        emu.settle(SETTLE_MS);
        emu.screenshot("online_pack_playing");
        emu.press(Emu.FIRE);
        emu.settle(SETTLE_MS);
        emu.press('5');
        emu.settle(1000);
        emu.screenshot("online_pack_playing2");
        assertTrue(Emu.errors.toString(), Emu.errors.isEmpty());
        emu.press(Emu.SOFT_RIGHT);
        emu.settle(SETTLE_MS);
    }

    /** The last stored pack is server pack `num`, entry for entry as the stand-in built it. */
    private void assertStored(int num) throws Exception {
        Vector<?> packs = (Vector<?>) emu.get("LevelLoader", "levelPacks");
        Object pack = packs.lastElement();
        assertEquals(num, Emu.field(pack, "level"));
        byte[] body = StandInServer.packBytes(StandInServer.findPack("" + num));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        in.skipBytes(4 * 6);
        Vector<?> entries = (Vector<?>) Emu.field(pack, "entries");
        assertEquals(StandInServer.findPack("" + num).puzzles, entries.size());
        for (Object cell : entries) {
            assertEquals((int) in.readByte(), Emu.field(cell, "value"));
            byte[] data = new byte[in.readInt()];
            in.skipBytes(8);
            in.readFully(data);
            assertArrayEquals(data, (byte[]) Emu.field(cell, "data"));
        }
    }

    private boolean packsMenuShown() {
        if (formId() != 6 || stage() != 0) {
            return false;
        }
        return emu.texts(emu.scene()).contains(str(67));
    }

    private void waitMainMenu() {
        assertTrue("main menu", emu.waitFor(() -> formId() == 6 && stage() == 0
                && emu.texts(emu.scene()).contains(str(10)), 15000));
        emu.settle(SETTLE_MS);
    }

    private String str(int n) {
        return (String) Emu.call(emu.cls("SudokuMIDlet"), "getString", n);
    }

    private static Object orEmpty(Object info) {
        return info == null ? new int[0][] : info;
    }

    private int formId() {
        Object scene = emu.scene();
        return scene == null || !emu.cls("TransitionForm").isInstance(scene) ? Integer.MIN_VALUE
                : (Integer) Emu.field(scene, "id");
    }

    private int stage() {
        Object scene = emu.scene();
        return scene == null || !emu.cls("TransitionForm").isInstance(scene) ? -1
                : (Integer) Emu.field(scene, "stage");
    }

    private void waitForm(int id, int ms) {
        assertTrue("form " + id + " not shown (now " + formId() + ")", emu.waitFor(() -> formId() == id
                && stage() == 0, ms));
        emu.settle(SETTLE_MS);
    }

    // ---- helpers: direct HTTP to the stand-in, the way the game's requests arrive ----

    private String fetch(String method, String url) throws Exception {
        return new String(fetchBytes(method, url), "ISO-8859-1");
    }

    private HttpURLConnection open(String method, String url) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", server.getPort()));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(proxy);
        c.setRequestMethod(method);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            c.getOutputStream().close();
        }
        return c;
    }

    private byte[] fetchBytes(String method, String url) throws Exception {
        HttpURLConnection c = open(method, url);
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[512];
            for (int n; (n = in.read(buf)) >= 0;) {
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    private int status(String url) throws Exception {
        return open("POST", url).getResponseCode();
    }

    private static void checkGrid(int type, byte[] data) {
        int n = type == 1 ? 6 : type == 5 ? 8 : 9;
        int bw = type == 1 || type == 5 ? (type == 1 ? 3 : 4) : 3;
        int bh = type == 1 || type == 5 ? 2 : 3;
        assertEquals(n * n, data.length);
        int givens = 0;
        List<List<Integer>> groups = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            List<Integer> row = new ArrayList<Integer>(), col = new ArrayList<Integer>(), box = new ArrayList<Integer>();
            for (int j = 0; j < n; j++) {
                row.add(i * n + j);
                col.add(j * n + i);
                int br = i / (n / bw) * bh, bc = i % (n / bw) * bw;
                box.add((br + j / bw) * n + bc + j % bw);
            }
            groups.add(row);
            groups.add(col);
            groups.add(box);
        }
        if (type == 4) {
            List<Integer> d1 = new ArrayList<Integer>(), d2 = new ArrayList<Integer>();
            for (int i = 0; i < n; i++) {
                d1.add(i * n + i);
                d2.add(i * n + n - 1 - i);
            }
            groups.add(d1);
            groups.add(d2);
        }
        for (byte b : data) {
            int v = b & 0x3F;
            assertTrue(v >= 1 && v <= n);
            assertEquals(0, b & 0x80);
            if ((b & 0x40) != 0) {
                givens++;
            }
        }
        for (List<Integer> g : groups) {
            boolean[] seen = new boolean[n + 1];
            for (int cell : g) {
                int v = data[cell] & 0x3F;
                assertFalse("repeat in group " + g, seen[v]);
                seen[v] = true;
            }
        }
        assertTrue(givens > n && givens < n * n);
    }
}
