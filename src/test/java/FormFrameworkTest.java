import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the menus rest on, checked in the running MIDlet: list selection and scrolling, what
 * the soft keys do (footer actions), text wrapping, and that a still form stops asking for paints.
 */
public class FormFrameworkTest {
    private Emu emu;

    @After
    public void tearDown() {
        if (emu != null) {
            emu.stop();
        }
    }

    /** UP/DOWN move the selection; a selection change in the language list shows its title in the footer. */
    @Test
    public void selectionMovesAndReportsToFooter() throws Exception {
        emu = Emu.start();
        waitForm(0);
        Object list = firstItem(emu.scene());
        assertEquals(0, Emu.field(list, "selectedIndex"));
        emu.press(Emu.UP);
        assertEquals("no row above the first", 0, Emu.field(list, "selectedIndex"));
        emu.press(Emu.DOWN);
        assertEquals(1, Emu.field(list, "selectedIndex"));
        assertEquals(((String[]) emu.get("LevelPack", "langTitles"))[1], Emu.field(emu.scene(), "leftFooter"));
        emu.press(Emu.DOWN);
        assertEquals("no row below the last", 1, Emu.field(list, "selectedIndex"));
    }

    /** A list longer than its frame scrolls the selected row into view; FIRE and the soft keys act. */
    @Test
    public void longListScrollsAndSoftKeysAct() throws Exception {
        emu = Emu.start();
        waitForm(0);
        emu.press(Emu.FIRE);
        waitForm(6);
        Object list = firstItem(emu.scene());
        Vector<?> rows = (Vector<?>) Emu.field(list, "items");
        Object frame = Emu.field(list, "frame");
        int frameHeight = (Integer) Emu.field(frame, "height");
        assertTrue("main menu taller than its frame", (Integer) Emu.field(list, "contentHeight") > frameHeight);
        for (int i = 1; i < rows.size(); i++) {
            emu.press(Emu.DOWN);
        }
        assertEquals(rows.size() - 1, Emu.field(list, "selectedIndex"));
        int scrollY = (Integer) Emu.field(list, "scrollY");
        Object last = Emu.field(rows.lastElement(), "bounds");
        assertTrue("scrolled", scrollY > 0);
        assertTrue("last row in view", (Integer) Emu.field(last, "y") + (Integer) Emu.field(last, "height") <= scrollY + frameHeight);
        // right soft key: the footer action set up for the main menu (My packs, form 30, built
        // with id 6; its last row opens 52), and that form's right soft key back to the main menu
        Object form = emu.scene();
        emu.press(Emu.SOFT_RIGHT);
        form = waitNewForm(form);
        Vector<?> packRows = (Vector<?>) Emu.field(firstItem(form), "items");
        assertEquals(52, Emu.field(packRows.lastElement(), "value"));
        emu.press(Emu.SOFT_RIGHT);
        form = waitNewForm(form);
        assertEquals(rows.size(), ((Vector<?>) Emu.field(firstItem(form), "items")).size());
        // FIRE on the first row (New game) sends its value, the puzzle types (form 42 is built with id 6)
        list = firstItem(emu.scene());
        Object row = ((Vector<?>) Emu.field(list, "items")).elementAt(0);
        assertEquals(42, Emu.field(row, "value"));
        emu.press(Emu.FIRE);
        row = ((Vector<?>) Emu.field(firstItem(waitNewForm(form)), "items")).elementAt(0);
        assertEquals("a puzzle type row", 43, Emu.field(row, "value"));
    }

    /** Plain text lists scroll a step per UP/DOWN, stop at both ends, and say when a key was not used. */
    @Test
    public void textListScrolls() throws Exception {
        emu = Emu.start();
        waitForm(0);
        Object font = Emu.call(emu.cls("SudokuScreens"), "getFont", 0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append("line ").append(i).append('\u00ac');
        }
        Object list = emu.cls("ScrollableList").getConstructor(int.class, int.class, boolean.class, boolean.class)
                .newInstance(-1, -1, true, false);
        Object label = emu.cls("WrappedTextLabel").getConstructor(int.class, int.class, String.class, emu.cls("Game"), int.class)
                .newInstance(-1, -1, text.toString(), font, 1);
        Emu.call(list, "add", label, 100);
        Emu.call(list, "setSize", 176, 100);
        int max = (Integer) Emu.field(list, "contentHeight") - 100;
        assertTrue(max > 0);
        int last = 0;
        while ((Integer) Emu.call(list, "handleKeyPress", 0x40, 0) == 0) {
            int y = (Integer) Emu.field(list, "scrollY");
            assertTrue("moves down", y > last);
            last = y;
        }
        assertEquals("stops at the end", max, last);
        while ((Integer) Emu.call(list, "handleKeyPress", 2, 0) == 0) {
            assertTrue("moves up", (Integer) Emu.field(list, "scrollY") < last);
            last = (Integer) Emu.field(list, "scrollY");
        }
        assertEquals(0, last);
    }

    /** Wrapped text: U+00AC ends a line, and no line is wider than the text width. */
    @Test
    public void wrappedTextBreaksAndFits() throws Exception {
        emu = Emu.start();
        waitForm(0);
        Object font = Emu.call(emu.cls("SudokuScreens"), "getFont", 0);
        Constructor<?> c = emu.cls("WrappedTextLabel").getConstructor(int.class, int.class, String.class, emu.cls("Game"), int.class);
        Object label = c.newInstance(-1, -1, "Short\u00aca much longer sentence that cannot fit into one line of this width", font, 1);
        Emu.call(label, "setSize", 100, 0);
        String[] lines = (String[]) Emu.field(label, "lines");
        assertEquals("Short", lines[0]);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, (Integer) Emu.call(font, "stringWidth", line) <= 100);
        }
        assertEquals(lines.length * (Integer) Emu.call(font, "getLineHeight") + (Integer) Emu.call(font, "getAscent")
                - (Integer) Emu.call(font, "getDescent"), Emu.field(Emu.field(label, "bounds"), "height"));
    }

    /** Repaint flags: once a form (here the options with their icons) is shown and still, it is clean and nothing repaints. */
    @Test
    public void stillFormStopsRepainting() throws Exception {
        emu = Emu.start();
        waitForm(0);
        emu.press(Emu.FIRE);
        waitForm(6);
        emu.press(Emu.DOWN, Emu.FIRE);
        waitForm(12);
        assertTrue("options keep painting", emu.settle(5000));
        assertEquals(0, Emu.call(emu.scene(), "getRepaintFlags"));
        long frames = emu.frames();
        emu.press(Emu.DOWN);
        assertTrue("a selection change repaints", emu.frames() > frames);
        assertTrue(emu.settle(5000));
    }

    private Object firstItem(Object form) {
        return ((Vector<?>) Emu.field(form, "items")).elementAt(0);
    }

    /** Waits until another form than old is on screen and its slide-in has ended; returns it. */
    private Object waitNewForm(Object old) {
        assertTrue("no new form", emu.waitFor(() -> {
            Object s = emu.scene();
            return s != old && s != null && ((Integer) Emu.field(s, "stage")) == 0;
        }, 10000));
        return emu.scene();
    }

    /** Waits until the form with this id is on screen and its slide-in has ended. */
    private void waitForm(int id) {
        assertTrue("form " + id, emu.waitFor(() -> {
            Object s = emu.scene();
            return s != null && s.getClass().getName().equals("TransitionForm")
                    && ((Integer) Emu.field(s, "id")) == id && ((Integer) Emu.field(s, "stage")) == 0;
        }, 10000));
    }
}
