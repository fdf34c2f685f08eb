import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * Writes the three music placeholders /titel.bfs, /ingame.bfs and /success.bfs: Standard MIDI
 * files (format 0, one track) with a few short notes. Run from the project root:
 * java tools/SoundGen.java
 */
public class SoundGen {
    public static void main(String[] args) throws Exception {
        write("titel", new int[] {60, 64, 67, 72});
        write("ingame", new int[] {67, 64, 60});
        write("success", new int[] {60, 64, 67, 72, 76, 79, 84});
    }

    /** Each note is an eighth at 120 bpm (240 of 480 ticks per quarter), piano, velocity 80. */
    static void write(String name, int[] notes) throws Exception {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        track.write(new byte[] {0, (byte) 0xC0, 0}); // program change: piano
        for (int n : notes) {
            // Note numbers must stay within 0–127, since MIDI data bytes keep the high bit clear.
            track.write(new byte[] {0, (byte) 0x90, (byte) n, 80});
            // Variable-length delta: 0x81 0x70 is 1×128 + 112 = 240 ticks, then note-off on
            // channel 0 with velocity 0.
            track.write(new byte[] {(byte) 0x81, 0x70, (byte) 0x80, (byte) n, 0}); // delta 240
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0}); // end of track
        DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/" + name + ".bfs"));
        out.writeBytes("MThd");
        // The header chunk length is always 6.
        out.writeInt(6);
        out.writeShort(0);   // format 0
        out.writeShort(1);   // one track
        out.writeShort(480); // ticks per quarter note
        out.writeBytes("MTrk");
        // The track is buffered first because its byte length must come before its data.
        out.writeInt(track.size());
        track.writeTo(out);
        out.close();
    }
}
