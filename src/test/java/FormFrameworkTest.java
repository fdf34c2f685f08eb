import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the menus rest on, checked in the running MIDlet: list selection and scrolling, what
 * the soft keys do (footer actions), text wrapping, and that a still form stops asking for paints.
 */
public class FormFrameworkTest {
    private Emu emu;

    /**
     * Runs after a failed test too; emu stays null when Emu.start threw, so there is nothing to
     * stop.
     */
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
        // UP on row 0 leaves the selection where it is, so the list does not wrap round to the
        // last row.
        emu.press(Emu.UP);
        assertEquals("no row above the first", 0, Emu.field(list, "selectedIndex"));
        emu.press(Emu.DOWN);
        assertEquals(1, Emu.field(list, "selectedIndex"));
        // The footer shows the title of the language now selected, entry 1 of
        // LevelPack.langTitles.
        assertEquals(((String[]) emu.get("LevelPack", "langTitles"))[1], Emu.field(emu.scene(), "leftFooter"));
        // With two language rows, DOWN on row 1 also leaves the selection unchanged.
        emu.press(Emu.DOWN);
        assertEquals("no row below the last", 1, Emu.field(list, "selectedIndex"));
    }

    /** A list longer than its frame scrolls the selected row into view; FIRE and the soft keys act. */
    @Test
    public void longListScrollsAndSoftKeysAct() throws Exception {
        emu = Emu.start();
        waitForm(0);
        // FIRE takes language 0 and opens the main menu, built with id 6.
        emu.press(Emu.FIRE);
        waitForm(6);
        Object list = firstItem(emu.scene());
        Vector<?> rows = (Vector<?>) Emu.field(list, "items");
        Object frame = Emu.field(list, "frame");
        int frameHeight = (Integer) Emu.field(frame, "height");
        // Without this the scroll checks below would pass on a list that never needs to scroll.
        assertTrue("main menu taller than its frame", (Integer) Emu.field(list, "contentHeight") > frameHeight);
        // From row 0, rows.size() - 1 presses reach the last row.
        for (int i = 1; i < rows.size(); i++) {
            emu.press(Emu.DOWN);
        }
        assertEquals(rows.size() - 1, Emu.field(list, "selectedIndex"));
        int scrollY = (Integer) Emu.field(list, "scrollY");
        Object last = Emu.field(rows.lastElement(), "bounds");
        assertTrue("scrolled", scrollY > 0);
        // The last row's bottom edge must lie inside the visible window: with scrollY 40 and
        // frameHeight 100, it must end at or above 140.
        assertTrue("last row in view", (Integer) Emu.field(last, "y") + (Integer) Emu.field(last, "height") <= scrollY + frameHeight);
        // right soft key: the footer action set up for the main menu (My packs, form 30, built
        // with id 6; its last row opens 52), and that form's right soft key back to the main menu
        Object form = emu.scene();
        emu.press(Emu.SOFT_RIGHT);
        // The next screen is the same form class, so it is told apart from the old one by
        // identity.
        form = waitNewForm(form);
        Vector<?> packRows = (Vector<?>) Emu.field(firstItem(form), "items");
        assertEquals(52, Emu.field(packRows.lastElement(), "value"));
        emu.press(Emu.SOFT_RIGHT);
        form = waitNewForm(form);
        // Back on the main menu, which has as many rows as before.
        assertEquals(rows.size(), ((Vector<?>) Emu.field(firstItem(form), "items")).size());
        // FIRE on the first row (New game) sends its value, the puzzle types (form 42 is built with id 6)
        list = firstItem(emu.scene());
        Object row = ((Vector<?>) Emu.field(list, "items")).elementAt(0);
        assertEquals(42, Emu.field(row, "value"));
        emu.press(Emu.FIRE);
        // form is the main menu from above, so this waits for the puzzle-type form that FIRE
        // opens.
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
            // Each U+00AC ends a line, giving 20 short lines.
            text.append("line ").append(i).append('\u00ac');
        }
        Object list = emu.cls("ScrollableList").getConstructor(int.class, int.class, boolean.class, boolean.class)
                .newInstance(-1, -1, true, false);
        Object label = emu.cls("WrappedTextLabel").getConstructor(int.class, int.class, String.class, emu.cls("BaseFont"), int.class)
                .newInstance(-1, -1, text.toString(), font, 1);
        Emu.call(list, "add", label, 100);
        // A 100-pixel-high frame, so the furthest scroll is contentHeight - 100: 260 gives 160.
        Emu.call(list, "setSize", 176, 100);
        int max = (Integer) Emu.field(list, "contentHeight") - 100;
        assertTrue(max > 0);
        int last = 0;
        // handleKeyPress returns 0 while it uses the key; the loop ends at the first key it does
        // not use, and every used press must move strictly.
        while ((Integer) Emu.call(list, "handleKeyPress", 0x40, 0) == 0) {
            int y = (Integer) Emu.field(list, "scrollY");
            assertTrue("moves down", y > last);
            last = y;
        }
        // The last step lands exactly on the end, not short of it and not past it.
        assertEquals("stops at the end", max, last);
        // Back up the same way until the top, where the key is no longer used.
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
        Constructor<?> c = emu.cls("WrappedTextLabel").getConstructor(int.class, int.class, String.class, emu.cls("BaseFont"), int.class);
        Object label = c.newInstance(-1, -1, "Short\u00aca much longer sentence that cannot fit into one line of this width", font, 1);
        // Width 100; the height is worked out from the lines.
        Emu.call(label, "setSize", 100, 0);
        String[] lines = (String[]) Emu.field(label, "lines");
        // The break after "Short" comes from U+00AC, although more words would fit on that line.
        assertEquals("Short", lines[0]);
        assertTrue(lines.length > 2);
        for (String line : lines) {
            assertTrue(line, (Integer) Emu.call(font, "stringWidth", line) <= 100);
        }
        // Height is lines times line height plus ascent minus descent: 4 lines of 12 with ascent
        // 10 and descent 3 give 55.
        assertEquals(lines.length * (Integer) Emu.call(font, "getLineHeight") + (Integer) Emu.call(font, "getAscent")
                - (Integer) Emu.call(font, "getDescent"), Emu.field(Emu.field(label, "bounds"), "height"));
    }

    /** A font glyph for a char at or above U+8000 is found: here U+FF01 with the glyph of '!'. */
    @Test
    public void fontFindsHighChars() throws Exception {
        emu = Emu.start();
        waitForm(0);
        Object font = Emu.call(emu.cls("SudokuScreens"), "getFont", 0);
        int[] ranges = (int[]) Emu.field(font, "ranges");
        int[] more = Arrays.copyOf(ranges, ranges.length + 1);
        // The entry holds the char in the high 16 bits and the glyph's char in the low 16. Because
        // 0xFF01 is at or above 0x8000, bit 31 is set and the int is negative.
        more[ranges.length] = 0xFF01 << 16 | '!';
        Emu.setField(font, "ranges", more);
        // Equal widths show that the lookup reached the '!' glyph through the new entry.
        assertEquals(Emu.call(font, "stringWidth", "!"), Emu.call(font, "stringWidth", "\uFF01"));
    }

    /** A list item whose icon is taller than its text keeps the icon inside its padding. */
    @Test
    public void tallIconStaysInsidePadding() throws Exception {
        emu = Emu.start();
        waitForm(0);
        Object item = emu.cls("TextScroller").getConstructor(int.class, int.class, String.class, emu.cls("BaseFont"), int.class)
                .newInstance(-1, -1, "A", Emu.call(emu.cls("SudokuScreens"), "getFont", 0), 4);
        Emu.call(item, "setIcon", emu.cls("FrameSprite").getConstructor(Image.class, int.class, int.class)
                .newInstance(Image.createImage(8, 60), 8, 60), 0, 0, 0);
        Emu.call(item, "setPadding", emu.cls("Padding").getConstructor(int.class, int.class, int.class, int.class)
                .newInstance(5, 5, 0, 0));
        Emu.call(item, "setSize", 176, 0);
        Object frame = Emu.field(item, "frame");
        // The frame takes the icon's full 60 pixels, and content starts at the frame's top.
        assertEquals(60, Emu.field(frame, "height"));
        assertEquals(Emu.field(frame, "y"), Emu.field(item, "contentY"));
    }

    /** Pixels drawn through drawPixelsClipped land at the position given. */
    @Test
    public void pixelsDrawnAtTheirPosition() throws Exception {
        emu = Emu.start();
        waitForm(0);
        Image image = Image.createImage(4, 4);
        // One red pixel drawn for x 2, y 3, size 1x1.
        Emu.call(emu.cls("ImageTools"), "drawPixelsClipped", image.getGraphics(), new int[] {0xff0000}, 0, 1, 2, 3, 1, 1, false);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 2, 3, 1, 1);
        // getRGB returns the alpha byte as well, so only the colour bits are compared.
        assertEquals(0xff0000, pixel[0] & 0xffffff);
    }

    /** Repaint flags: once a form (here the options with their icons) is shown and still, it is clean and nothing repaints. */
    @Test
    public void stillFormStopsRepainting() throws Exception {
        emu = Emu.start();
        waitForm(0);
        emu.press(Emu.FIRE);
        waitForm(6);
        // The second main-menu row opens the options, form 12.
        emu.press(Emu.DOWN, Emu.FIRE);
        waitForm(12);
        // settle must report a still screen within 5 s; icons that keep asking for paints fail
        // here.
        assertTrue("options keep painting", emu.settle(5000));
        // 0 means no repaint is pending.
        assertEquals(0, Emu.call(emu.scene(), "getRepaintFlags"));
        long frames = emu.frames();
        // Without this the test would also pass on a form that never paints at all.
        emu.press(Emu.DOWN);
        assertTrue("a selection change repaints", emu.frames() > frames);
        assertTrue(emu.settle(5000));
    }

    /** A level icon too small for five bars (three levels) maps a stored level of 5 into its range. */
    @Test
    public void smallLevelIconKeepsLevelInRange() throws Exception {
        emu = Emu.start();
        waitForm(0);
        Object font = Emu.call(emu.cls("BitmapFont"), "getFont", "/small.bff", 1, 2);
        // Sets ascent so that ascent - topGap + descent comes to 7: with topGap 2 and descent 3,
        // ascent is 6. That leaves room for three levels only.
        Emu.setField(font, "ascent", 7 + (Integer) Emu.call(font, "getTopGap") - (Integer) Emu.call(font, "getDescent"));
        Object item = emu.cls("IconItem").getConstructor(int.class, int.class, int.class, String.class, emu.cls("BaseFont"),
                emu.cls("BaseFont")).newInstance(1001, 5, 4, "x", font, font);
        Emu.call(item, "setSize", 176, 0);
        // The stored 5 is brought down to the top of the smaller range.
        assertEquals(3, Emu.field(item, "maxLevel"));
        assertEquals(3, Emu.field(item, "value"));
    }

    /** With a canvas on screen (no current form), a switch to another canvas happens at once. */
    @Test
    public void canvasSwitchesToCanvas() throws Exception {
        emu = Emu.start();
        waitForm(0);
        emu.press(Emu.FIRE);
        waitForm(6);
        Class<?> canvas = emu.cls("SudokuCanvas");
        Emu.call(emu.cls("BaseForm"), "switchToCanvas", 19, 0);
        // A canvas whose board is set has finished its switch.
        assertTrue("first canvas", emu.waitFor(() -> canvas.isInstance(emu.scene()) && Emu.field(emu.scene(), "board") != null, 10000));
        Object first = emu.scene();
        Emu.call(emu.cls("BaseForm"), "switchToCanvas", 19, 0);
        // A second switch must give a new canvas instance, not reuse the first.
        assertTrue("second canvas", emu.waitFor(() -> canvas.isInstance(emu.scene()) && emu.scene() != first
                && Emu.field(emu.scene(), "board") != null, 10000));
    }

    private Object firstItem(Object form) {
        // The form's first item; this throws if the form has none.
        return ((Vector<?>) Emu.field(form, "items")).elementAt(0);
    }

    /** Waits until another form than old is on screen and its slide-in has ended; returns it. */
    private Object waitNewForm(Object old) {
        assertTrue("no new form", emu.waitFor(() -> {
            Object s = emu.scene();
            // stage 0 means the slide-in has ended; identity tells the old form from a new one of
            // the same class.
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
