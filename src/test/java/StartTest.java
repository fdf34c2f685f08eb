import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;

import org.junit.Test;

public class StartTest {
    /** First start: the MIDlet comes up in the emulator and its first form is the language list of lang.dat. */
    @Test
    public void firstStartShowsLanguageList() throws Exception {
        // lang.dat header: byte L, L+1 offsets, then code}name}title}label per language
        String[] header;
        try (DataInputStream in = new DataInputStream(StartTest.class.getResourceAsStream("/lang.dat"))) {
            int count = in.readByte();
            for (int i = 0; i <= count; i++) {
                in.readInt();
            }
            header = in.readUTF().split("}");
        }
        assertEquals("two languages", 8, header.length);
        assertArrayEquals(new String[] {"en", "de"}, new String[] {header[0], header[4]});

        Emu emu = Emu.start();
        try {
            assertTrue("no first form", emu.waitFor(() -> emu.scene() != null, 10000));
            emu.waitFrames(3);
            emu.screenshot("start");
            List<String> texts = emu.texts(emu.scene());
            assertTrue("English in " + texts, texts.contains(header[1]));
            assertTrue("German in " + texts, texts.contains(header[5]));
            assertEquals("English", header[1]);
        } finally {
            emu.stop();
        }
    }
}
