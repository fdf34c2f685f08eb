import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Writes /lang.dat (read by LevelPack.loadLanguages and readText) from the UTF-8 text files in
 * tools/lang. header.txt has one line per language, in list order: code}name}soft-key title}
 * options row label. Each language's strings are in tools/lang/CODE.txt, one string per line:
 * line 1 is string 0, line n+1 string n. A '¬' in a string is a line break; '}' is not allowed.
 * Layout: byte L, (L+1) ints (absolute offset of each language's block, the last one the end of
 * the file), the header fields as one writeUTF string joined by '}', then one writeUTF string of
 * '}'-joined strings per language. Run from the project root: java tools/LangGen.java
 */
public class LangGen {
    static final int COUNT = 110;

    public static void main(String[] args) throws Exception {
        List<String> header = Files.readAllLines(Paths.get("tools/lang/header.txt"), StandardCharsets.UTF_8);
        // Blank lines do not count as languages. A language's list index is its position among the
        // non-blank lines.
        header.removeIf(String::isEmpty);
        int langs = header.size();
        byte[][] blocks = new byte[langs][];
        for (int i = 0; i < langs; i++) {
            String code = header.get(i).split("}")[0];
            List<String> lines = Files.readAllLines(Paths.get("tools/lang/" + code + ".txt"), StandardCharsets.UTF_8);
            if (lines.size() != COUNT) throw new IllegalStateException(code + ".txt: " + lines.size() + " lines, need " + COUNT);
            for (String s : lines) if (s.indexOf('}') >= 0) throw new IllegalStateException("'}' in " + s);
            // If the last string were empty, the joined block would end in '}'.
            if (lines.get(COUNT - 1).isEmpty()) throw new IllegalStateException("the last string must not be empty");
            blocks[i] = utf(String.join("}", lines));
        }
        byte[] head = utf(String.join("}", header));
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        // Only the low 8 bits are written, so at most 255 languages fit.
        out.writeByte(langs);
        // Block offsets are absolute: the count byte, L+1 ints, then the header string with its
        // two-byte writeUTF length. With 3 languages and a 40-byte head, the first block starts at
        // 1 + 16 + 40 = 57.
        int offset = 1 + 4 * (langs + 1) + head.length;
        for (int i = 0; i < langs; i++) {
            out.writeInt(offset);
            offset += blocks[i].length;
        }
        out.writeInt(offset);
        out.write(head);
        for (byte[] b : blocks) out.write(b);
        out.close();
        // Nothing is written until every language file has passed the checks above.
        try (FileOutputStream f = new FileOutputStream("src/main/resources/lang.dat")) { f.write(bout.toByteArray()); }
        System.out.println("lang.dat: " + langs + " languages, " + bout.size() + " bytes");
    }

    /**
     * writeUTF puts a two-byte length in front and fails above 65535 encoded bytes. That caps the
     * size of each language block and of the header.
     */
    static byte[] utf(String s) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeUTF(s);
        return b.toByteArray();
    }
}
