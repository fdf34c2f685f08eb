import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The online-packs jobs, driven through the running MIDlet against stubs/StandInServer (started
 * here; the game reaches it through the JVM's HTTP proxy): My packs (main-menu right key, form 30)
 * -> Get new packs (52) -> Next -> account/terms (60) -> Next -> connect (53) -> purchase list or
 * download list.
 */
public class OnlineTest {
    /** Network screens: up to three HTTP attempts 3 s apart, so allow more than the menu wait. */
    private static final int NET_MS = 40000;
    /** Wait for a still screen after a form is in place (stage 0): for screenshots. */
    private static final int SETTLE_MS = 1000;

    private Emu emu;
    private StandInServer server;

    /**
     * The server is stopped even when the MIDlet was never started.
     */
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
        // No packs are installed yet.
        connect(0);
        waitForm(54, NET_MS);
        emu.screenshot("online_purchase_list");
        List<String> texts = emu.texts(emu.scene());
        assertTrue(texts.toString(), texts.contains("Monthly packs"));
        assertTrue(texts.toString(), texts.contains("Single pack"));

        // The second row is the single pack.
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        waitForm(55, 10000);
        emu.screenshot("online_purchase_details");
        String details = emu.texts(emu.scene()).toString();
        // Detail lines are joined by U+00AC.
        assertTrue(details, details.contains("Single pack\u00ac0.99 EUR\u00acOne new puzzle pack of your choice."));

        // Buy; an unpaid account ends on the error screen, form 58.
        emu.press(Emu.SOFT_LEFT);
        waitForm(58, NET_MS);
        emu.screenshot("online_purchase_refused");
        assertTrue(emu.texts(emu.scene()).contains(str(70)));
        // The exact request the game sends for a purchase.
        assertTrue(server.getRequests().contains("GET purchase?bid=iSudoku&pkg=sudoku.packs.one&rate=0.99"));
        for (String r : server.getRequests()) {
            assertFalse("no download when unpaid: " + r, r.contains("getpack.php"));
        }
        // With no pack stored, loadLevelInfo returns null.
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
        // Emu.errors collects exceptions raised in the game.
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

        // FIRE downloads the first listed pack, and the game then shows My packs.
        emu.press(Emu.FIRE);
        assertTrue(emu.waitFor(() -> packsMenuShown(), NET_MS));
        emu.settle(SETTLE_MS);
        emu.screenshot("online_downloaded");
        assertEquals("1: " + str(38) + " 1", emu.texts(emu.scene()).get(2));
        assertTrue(server.getRequests().contains("POST getpack.php?n=1&f=classic1&sp=vf-de&ev=1"));
        assertEquals("acknowledged", 1, server.getAcknowledged().size());
        // The acknowledgement carries the token for "iSudoku".
        assertEquals(StandInServer.tokenFor("iSudoku"), server.getAcknowledged().get(0));
        assertStored(1);

        openNewestPackAndPlay();

        emu = emu.restart();
        waitForm(1, 15000);
        // No to the sound question leads to the options; the second SOFT_RIGHT goes back to the
        // main menu.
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
        // connect(1) presses DOWN once past the installed pack's row.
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
        // The record keeps five packs: pack 1 is gone and packs 2 to 6 remain, in order.
        assertEquals(5, info.length);
        Vector<?> packs = (Vector<?>) emu.get("LevelLoader", "levelPacks");
        // Element 0 of levelPacks is not a downloaded pack; downloaded packs start at index 1.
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
        // The server is started and stopped again to get a port nobody listens on, so every
        // request fails.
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

    // ---- helpers: the flow ----

    private void startWithServer(boolean paid) throws Exception {
        server = StandInServer.start(0);
        if (paid) {
            server.setPaid(true);
        }
        // The proxy is set before the MIDlet starts, so the game's requests go to this server.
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
        // Rows for installed packs come before Get new packs.
        for (int i = 0; i < installed; i++) {
            emu.press(Emu.DOWN);
        }
        emu.press(Emu.FIRE);
        waitForm(52, 10000);
        emu.press(Emu.SOFT_LEFT);
        waitForm(60, 10000);
        // The second Next starts connecting; callers wait for the resulting screen with NET_MS.
        emu.press(Emu.SOFT_LEFT);
    }

    private void openPacksMenu(int installed) {
        emu.press(Emu.SOFT_RIGHT);
        assertTrue("My packs", emu.waitFor(() -> packsMenuShown(), 10000));
        emu.settle(SETTLE_MS);
        // orEmpty turns a null record into zero packs.
        assertEquals(emu.texts(emu.scene()).toString(), installed, ((int[][]) orEmpty(
                Emu.call(emu.cls("LevelLoader"), "loadLevelInfo"))).length);
    }

    /** My packs (focus on the newest) -> its puzzle list -> first puzzle -> the game canvas. */
    private void openNewestPackAndPlay() throws Exception {
        emu.press(Emu.FIRE);
        // The pack's puzzle list is also form 6, but without string 67.
        assertTrue(emu.waitFor(() -> formId() == 6 && !packsMenuShown() && stage() == 0, 10000));
        emu.settle(SETTLE_MS);
        Vector<?> packs = (Vector<?>) emu.get("LevelLoader", "levelPacks");
        // Identity check: the list shown is the newest entry of levelPacks.
        assertTrue("the pack's puzzles are listed", emu.get("SudokuScreens", "packList") == packs.lastElement());
        emu.screenshot("online_pack_opened");
        emu.press(Emu.FIRE);
        assertTrue(emu.waitFor(() -> "SudokuCanvas".equals(emu.sceneName()), 10000));
        emu.settle(SETTLE_MS);
        emu.screenshot("online_pack_playing");
        // FIRE ends the game intro, and '5' then enters a digit.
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
        // Skips the pack header of six ints. Each entry is a value byte, an int data length and 8
        // skipped bytes, then the data.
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
        // String 67 is what tells My packs apart from the other form-6 screens.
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
        // Reads the scene's own id, not BaseForm.pendingFormId.
        return scene == null || !emu.cls("TransitionForm").isInstance(scene) ? Integer.MIN_VALUE
                : (Integer) Emu.field(scene, "id");
    }

    private int stage() {
        Object scene = emu.scene();
        // -1 never equals 0, so a screen that is not a form never counts as still.
        return scene == null || !emu.cls("TransitionForm").isInstance(scene) ? -1
                : (Integer) Emu.field(scene, "stage");
    }

    private void waitForm(int id, int ms) {
        assertTrue("form " + id + " not shown (now " + formId() + ")", emu.waitFor(() -> formId() == id
                && stage() == 0, ms));
        emu.settle(SETTLE_MS);
    }
}
