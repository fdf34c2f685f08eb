import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The menu jobs, each driven through the running MIDlet (keys into the canvas, then the form that
 * results), and the rules they rest on: lang.dat parsing and the settings record.
 */
public class MenuTest {
    /** Ids the main menu and the options screen are built for (createForm). */
    private static final int[] MAIN = {6, 22}, OPTIONS = {12, 3, 4, 18, 24};
    private Emu emu;

    @After
    public void tearDown() {
        if (emu != null) {
            emu.stop();
        }
    }

    // ---- the menu jobs ----

    /** First start: language list; a choice loads its strings and opens the main menu. */
    @Test
    public void firstStartLanguageListThenMainMenu() throws Exception {
        emu = Emu.start();
        waitForm(0);
        emu.screenshot("menu_language_first");
        // Row text is field 1 of the second language's header entry.
        assertTrue(emu.texts(emu.scene()).contains(header(1)[1]));
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        waitForm(MAIN);
        emu.screenshot("menu_main_de");
        List<String> texts = emu.texts(emu.scene());
        String[] de = strings(1);
        // Main-menu labels by their string number in language 1's block.
        for (int n : new int[] {11, 8, 9, 28, 14, 10}) {
            assertTrue(de[n] + " in " + texts, texts.contains(de[n]));
        }
        // The choice is stored in the settings record.
        assertEquals(1, settings("getLanguageIndex"));
    }

    /** Later starts: intro, sound question, Yes -> options with sound on, Back -> main menu. */
    @Test
    public void laterStartIntroSoundQuestionYes() throws Exception {
        emu = Emu.start();
        // A stored language makes the restart go to the intro and the sound question instead of
        // the language list.
        chooseLanguage(0);
        emu = emu.restart();
        // The intro (form 1) passes in under a second, so only its follower is waited for.
        waitForm(100);
        emu.screenshot("menu_sound_question");
        assertTrue(emu.texts(emu.scene()).contains(strings(0)[21]));
        // SOFT_LEFT answers Yes.
        emu.press(Emu.SOFT_LEFT);
        waitForm(OPTIONS);
        emu.screenshot("menu_options");
        assertEquals(Boolean.TRUE, settings("isSfxEnabled"));
        // SoundPlayer's currentIndex is one below the sound id.
        assertEquals("title music", titleSound() - 1, emu.get("SoundPlayer", "currentIndex"));
        emu.press(Emu.SOFT_RIGHT);
        waitForm(MAIN);
    }

    /** Sound question No, even while the title music loops: sound off, options, no music. */
    @Test
    public void soundQuestionNo() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        emu = emu.restart();
        waitForm(100);
        // Title music is started by hand so that No is seen to stop music that is already playing.
        Emu.call(emu.cls("SudokuMIDlet"), "playTrack", 0);
        assertEquals(titleSound() - 1, emu.get("SoundPlayer", "currentIndex"));
        emu.press(Emu.SOFT_RIGHT);
        waitForm(OPTIONS);
        assertEquals(Boolean.FALSE, settings("isSfxEnabled"));
        assertFalse("title music", titleSound() - 1 == (Integer) emu.get("SoundPlayer", "currentIndex"));
        emu.press(Emu.SOFT_RIGHT);
        waitForm(MAIN);
    }

    /** Options: language row -> list 21 -> strings reload, options come back in that language. */
    @Test
    public void optionsLanguageChange() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        openFromMainMenu(12);
        assertTrue(emu.texts(emu.scene()).contains(header(0)[3]));
        // The language row is the first options row.
        emu.press(Emu.FIRE);
        waitForm(21);
        emu.screenshot("menu_language_options");
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        waitForm(OPTIONS);
        emu.screenshot("menu_options_de");
        List<String> texts = emu.texts(emu.scene());
        assertTrue(texts.contains(header(1)[3]));
        assertTrue(texts.contains(strings(1)[17]));
        // getString already returns the reloaded strings.
        assertEquals(strings(1)[8], Emu.call(emu.cls("SudokuMIDlet"), "getString", 8));
    }

    /** Options rows: sound on/off (1000), volume 0..5 (1001), pencil-mark mode (1003). */
    @Test
    public void optionsSoundVolumePencil() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        openFromMainMenu(12);
        // The second row toggles sound; turning it off stops the music (index -1).
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        assertEquals(Boolean.FALSE, settings("isSfxEnabled"));
        assertEquals(-1, emu.get("SoundPlayer", "currentIndex"));
        emu.press(Emu.FIRE);
        assertEquals(Boolean.TRUE, settings("isSfxEnabled"));
        // Turning sound back on restarts the title music.
        assertEquals(titleSound() - 1, emu.get("SoundPlayer", "currentIndex"));
        emu.press(Emu.DOWN);
        // One LEFT then two RIGHTs only shift by -1 and +1 if the starting volume is between 1 and
        // 4; at 0 or 5 the range limit would stop a step.
        int volume = (Integer) settings("getVolume");
        emu.press(Emu.LEFT);
        assertEquals(volume - 1, settings("getVolume"));
        // SoundPlayer volume is the setting times 20: setting 3 gives 60.
        assertEquals((volume - 1) * 20, emu.get("SoundPlayer", "volume"));
        emu.press(Emu.RIGHT, Emu.RIGHT);
        assertEquals(volume + 1, settings("getVolume"));
        assertEquals((volume + 1) * 20, emu.get("SoundPlayer", "volume"));
        emu.press(Emu.DOWN);
        assertEquals(Boolean.FALSE, settings("isNoteModeEnabled"));
        emu.press(Emu.FIRE);
        assertEquals(Boolean.TRUE, settings("isNoteModeEnabled"));
        emu.screenshot("menu_options_changed");
    }

    /** Reset progress: confirm, Yes clears the stats and returns to options; No returns too. */
    @Test
    public void optionsResetProgress() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        openFromMainMenu(12);
        // The fifth row is reset progress.
        emu.press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        emu.press(Emu.FIRE);
        waitForm(17);
        emu.screenshot("menu_reset_confirm");
        // No first, while there is nothing to clear yet.
        emu.press(Emu.SOFT_RIGHT);
        waitForm(OPTIONS);

        Object pack = emu.get("SudokuScreens", "packList");
        Object entry = Emu.call(pack, "getEntry", 0);
        // An entry is marked solved and stored, so Yes has something to clear both in memory and
        // in the record.
        Emu.call(entry, "markSolved");
        Emu.call(emu.cls("LevelLoader"), "saveStats");
        emu.press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.DOWN);
        emu.press(Emu.FIRE);
        waitForm(17);
        // SOFT_LEFT answers Yes.
        emu.press(Emu.SOFT_LEFT);
        waitForm(OPTIONS);
        entry = Emu.call(emu.get("SudokuScreens", "packList"), "getEntry", 0);
        assertEquals(0, Emu.field(entry, "flags"));
        // Reloading from storage shows the clearing was saved as well.
        Emu.call(emu.cls("LevelLoader"), "loadStats");
        entry = Emu.call(emu.get("SudokuScreens", "packList"), "getEntry", 0);
        assertEquals(0, Emu.field(entry, "flags"));
    }

    /** Every setting is in the settings record after a restart. */
    @Test
    public void settingsSurviveRestart() throws Exception {
        emu = Emu.start();
        chooseLanguage(1);
        openFromMainMenu(12);
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE); // sound off
        emu.press(Emu.DOWN);
        // Two steps down from a starting volume of 3.
        emu.press(Emu.LEFT, Emu.LEFT); // volume 1
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE); // pencil marks on
        emu = emu.restart();
        // The stored language leads to the sound question, not the language list.
        waitForm(100);
        assertEquals(1, settings("getLanguageIndex"));
        assertEquals(Boolean.FALSE, settings("isSfxEnabled"));
        assertEquals(1, settings("getVolume"));
        assertEquals(20, emu.get("SoundPlayer", "volume"));
        assertEquals(Boolean.TRUE, settings("isNoteModeEnabled"));
        // The question is shown in the stored language.
        assertTrue(emu.texts(emu.scene()).contains(strings(1)[21]));
    }

    /** Help: five topics, each opening its text; 49 shows the MIDlet-Version; Back, Back. */
    @Test
    public void helpTopics() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        openFromMainMenu(13);
        emu.screenshot("menu_help");
        String[] en = strings(0);
        // Topic i opens form 45 + i; the last topic, form 49, shows the version instead of a
        // string.
        String[] texts = {en[53], en[51], en[55], en[59], null};
        for (int i = 0; i < 5; i++) {
            emu.press(Emu.FIRE);
            waitForm(45 + i);
            List<String> shown = emu.texts(emu.scene());
            if (texts[i] != null) {
                assertTrue(texts[i] + " in " + shown, shown.contains(texts[i]));
            } else {
                emu.screenshot("menu_help_version");
                assertTrue(String.join("|", shown).contains(emu.appProperty("MIDlet-Version")));
            }
            emu.press(Emu.SOFT_RIGHT);
            waitForm(13);
            // i + 1 presses: the topic list is expected to come back with row 0 selected.
            for (int k = 0; k <= i; k++) {
                emu.press(Emu.DOWN);
            }
        }
        emu.press(Emu.SOFT_RIGHT);
        waitForm(MAIN);
    }

    /** More games: two entries opening link screens 61/62; FIRE hands L0/L1 to the platform. */
    @Test
    public void moreGamesLinks() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        openFromMainMenu(32);
        for (int i = 0; i < 2; i++) {
            emu.press(Emu.FIRE);
            waitForm(61 + i);
            emu.screenshot("menu_link" + i);
            emu.press(Emu.FIRE);
            // platformRequests keeps requests in order, so request i is L<i>.
            assertEquals(emu.appProperty("L" + i), emu.platformRequests.get(i));
            // the emulator turns the request down, so the MIDlet keeps running
            assertEquals(Boolean.TRUE, emu.get("LevelPack", "running"));
            emu.press(Emu.SOFT_RIGHT);
            waitForm(32);
            emu.press(Emu.DOWN);
        }
        emu.press(Emu.SOFT_RIGHT);
        waitForm(MAIN);
    }

    /** A link the platform accepts ends the MIDlet. */
    @Test
    public void acceptedLinkEndsMidlet() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        openFromMainMenu(32);
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE);
        waitForm(62);
        // From here on the emulator accepts platform requests.
        emu.acceptPlatformRequests = true;
        emu.press(Emu.FIRE);
        assertEquals(emu.appProperty("L1"), emu.platformRequests.get(0));
        assertTrue("MIDlet not ended", emu.waitFor(() -> !(Boolean) emu.get("LevelPack", "running"), 5000));
    }

    /** Quit: No returns to the main menu; Yes shows the exit splash, saves and ends the MIDlet. */
    @Test
    public void quit() throws Exception {
        emu = Emu.start();
        chooseLanguage(1);
        openFromMainMenu(15);
        emu.screenshot("menu_quit");
        // SOFT_RIGHT answers No.
        emu.press(Emu.SOFT_RIGHT);
        waitForm(MAIN);
        openFromMainMenu(15);
        // Yes leads to the exit splash, form 16.
        emu.press(Emu.SOFT_LEFT);
        waitForm(16);
        emu.screenshot("menu_exit_splash");
        assertTrue("MIDlet not ended", emu.waitFor(() -> !(Boolean) emu.get("LevelPack", "running"), 8000));
        // The language chosen before quitting must still be set after the restart.
        emu = emu.restart();
        waitForm(100);
        assertEquals(1, settings("getLanguageIndex"));
    }

    /** The main menu's right soft key (string 10) opens the stored packs menu (30). */
    @Test
    public void mainMenuMyPacks() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        assertTrue(emu.texts(emu.scene()).contains(strings(0)[10]));
        emu.press(Emu.SOFT_RIGHT);
        waitForm(30);
        emu.screenshot("menu_my_packs");
        assertTrue(emu.texts(emu.scene()).contains(strings(0)[67]));
        emu.press(Emu.SOFT_RIGHT);
        waitForm(MAIN);
    }

    /** Sound: title music in menus, game music in play, nothing when sound is off. */
    @Test
    public void soundFollowsScreens() throws Exception {
        emu = Emu.start();
        chooseLanguage(0);
        emu = emu.restart();
        waitForm(100);
        // Yes to the sound question, so sound is on.
        emu.press(Emu.SOFT_LEFT);
        waitForm(OPTIONS);
        emu.press(Emu.SOFT_RIGHT);
        waitForm(MAIN);
        startGame();
        assertTrue("game music", emu.waitFor(() -> ingameSound() - 1 == (Integer) emu.get("SoundPlayer", "currentIndex"), 10000));
        Emu.sleep(1500);
        emu.press(Emu.FIRE); // ends the game intro
        emu.settle(3000);
        emu.screenshot("menu_game");
        // Leaving the game must bring back the title music.
        emu.press(Emu.SOFT_RIGHT);
        assertTrue("title music", emu.waitFor(() -> titleSound() - 1 == (Integer) emu.get("SoundPlayer", "currentIndex"), 10000));
        waitForm(MAIN);

        openFromMainMenu(12);
        emu.press(Emu.DOWN);
        emu.press(Emu.FIRE); // sound off
        assertEquals(-1, emu.get("SoundPlayer", "currentIndex"));
        emu.press(Emu.SOFT_RIGHT);
        waitForm(MAIN);
        startGame();
        // Gives the game time to start music if it were going to.
        emu.waitTicks(25);
        assertEquals(-1, emu.get("SoundPlayer", "currentIndex"));
    }

    // ---- the rules ----

    /** LevelPack reads the lang.dat header and each language's block as the file holds them. */
    @Test
    public void languageFileParsing() throws Exception {
        emu = Emu.start();
        waitForm(0);
        String[][] fields = {(String[]) emu.get("LevelPack", "langKeys"),
                (String[]) emu.get("LevelPack", "langValues"), (String[]) emu.get("LevelPack", "langTitles"),
                (String[]) emu.get("LevelPack", "langExtras")};
        int count = fields[0].length;
        // lang.dat holds two languages.
        assertEquals(2, count);
        for (int lang = 0; lang < count; lang++) {
            for (int f = 0; f < 4; f++) {
                assertEquals(header(lang)[f], fields[f][lang]);
            }
            Object levelPack = emu.get("LevelPack", "instance");
            String[] read = (String[]) Emu.call(levelPack, "readText", lang);
            String[] expected = strings(lang);
            // Only the first expected.length strings are compared.
            assertTrue(read.length >= 110);
            for (int n = 0; n < expected.length; n++) {
                assertEquals("string " + n, expected[n], read[n]);
            }
        }
    }

    /** GameSettings.save writes every field and a new instance reads them back. */
    @Test
    public void settingsSaveLoad() throws Exception {
        emu = Emu.start();
        waitForm(0);
        Object s = Emu.call(emu.cls("GameSettings"), "getInstance");
        Emu.call(s, "setLanguageIndex", 1);
        Emu.call(s, "setSfxEnabled", false);
        Emu.call(s, "setVolume", 4);
        Emu.call(s, "setNoteModeEnabled", true);
        Emu.call(s, "save");
        // Clearing the singleton makes getInstance read the record again.
        emu.setStatic("GameSettings", "instance", null);
        Object t = Emu.call(emu.cls("GameSettings"), "getInstance");
        assertFalse(s == t);
        assertEquals(1, Emu.call(t, "getLanguageIndex"));
        assertEquals(Boolean.FALSE, Emu.call(t, "isSfxEnabled"));
        assertEquals(4, Emu.call(t, "getVolume"));
        // Loading also sets SoundPlayer: 4 times 20 gives 80.
        assertEquals(80, emu.get("SoundPlayer", "volume"));
        assertEquals(Boolean.TRUE, Emu.call(t, "isNoteModeEnabled"));
    }

    // ---- helpers ----

    private Object settings(String getter) {
        return Emu.call(Emu.call(emu.cls("GameSettings"), "getInstance"), getter);
    }

    private int ingameSound() {
        return (Integer) emu.get("SudokuMIDlet", "ingameSoundId");
    }

    /** New game -> first puzzle type -> first puzzle: the game canvas. */
    private void startGame() {
        openFromMainMenu(42);
        emu.press(Emu.FIRE);
        waitForm(43);
        emu.press(Emu.FIRE);
        assertTrue("game canvas", emu.waitFor(() -> "SudokuCanvas".equals(emu.sceneName()), 10000));
    }

    private int titleSound() {
        return (Integer) emu.get("SudokuMIDlet", "titleSoundId");
    }

    /** The id the last form was built for (createForm's argument), or MIN_VALUE off the forms. */
    private int formId() {
        Object scene = emu.scene();
        // pendingFormId is kept on BaseForm; MIN_VALUE matches no form id.
        return scene == null || !emu.cls("TransitionForm").isInstance(scene) ? Integer.MIN_VALUE
                : (Integer) emu.get("BaseForm", "pendingFormId");
    }

    /** Waits until the form built for one of ids is on screen and still. */
    private void waitForm(int... ids) {
        assertTrue("form " + java.util.Arrays.toString(ids) + " not shown (now " + formId() + ")",
                emu.waitFor(() -> {
                    int id = formId();
                    for (int want : ids) {
                        if (id == want) {
                            // stage is read only once the id matches.
                            return (Integer) Emu.field(emu.scene(), "stage") == 0;
                        }
                    }
                    return false;
                }, 10000));
        // Lets the form go still before keys or screenshots.
        emu.settle(3000);
    }

    private void chooseLanguage(int lang) {
        waitForm(0);
        for (int i = 0; i < lang; i++) {
            emu.press(Emu.DOWN);
        }
        emu.press(Emu.FIRE);
        waitForm(MAIN);
    }

    /** Selects the main-menu entry that opens form id (20, 51 with a saved game; 42, 12, 13, 32, 15). */
    private void openFromMainMenu(int id) {
        // A saved game adds two rows at the top and shifts the others down by two. An id that is
        // in neither list runs the loop past the array's end.
        int[] entries = Boolean.TRUE.equals(settings("isSavedGameAvailable")) ? new int[] {20, 51, 42, 12, 13, 32, 15}
                : new int[] {42, 12, 13, 32, 15};
        int i = 0;
        while (entries[i] != id) {
            i++;
        }
        for (int k = 0; k < i; k++) {
            emu.press(Emu.DOWN);
        }
        emu.press(Emu.FIRE);
        waitForm(id);
    }

    private static String[] header(int lang) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(System.getProperty("emu.classes") + "/lang.dat"))) {
            // lang.dat starts with a count byte and count + 1 int offsets, followed by the header
            // string.
            int count = in.readByte();
            for (int i = 0; i <= count; i++) {
                in.readInt();
            }
            // The -1 keeps trailing empty fields. Each language has four fields, so language 1
            // takes fields 4 to 7.
            String[] all = in.readUTF().split("}", -1);
            String[] out = new String[4];
            System.arraycopy(all, lang * 4, out, 0, 4);
            return out;
        }
    }

    /** The strings of one language, split on '}' (a trailing empty field is lost, as in the game). */
    private static String[] strings(int lang) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(System.getProperty("emu.classes") + "/lang.dat"))) {
            int count = in.readByte();
            int[] offsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                offsets[i] = in.readInt();
            }
            // Bytes read so far: with count 2 this is 1 + 12 = 13. The offsets are positions from
            // the start of the file.
            int pos = 1 + 4 * (count + 1);
            in.skipBytes(offsets[lang] - pos);
            String block = in.readUTF();
            List<String> out = new ArrayList<String>();
            int start = 0;
            // Every '}' ends a field, empty ones included, and text after the last '}' counts only
            // if it is not empty: "a}}b}" gives a, "", b.
            for (int i = block.indexOf('}'); i >= 0; i = block.indexOf('}', start)) {
                out.add(block.substring(start, i));
                start = i + 1;
            }
            if (start != block.length()) {
                out.add(block.substring(start));
            }
            return out.toArray(new String[0]);
        }
    }
}
