/**
 * The PNG chunk CRC and the decoding of values sent by the account service.
 */
public final class Checksum {
    private static int[] table;

    /**
     * CRC-32 of len bytes from off, as PNG chunks carry it.
     */
    public static int crc(byte[] data, int off, int len) {
        // Built on the first call and kept; the entries follow the reflected CRC-32 polynomial
        // used by PNG.
        if (table == null) {
            int[] t = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                t[n] = c;
            }
            table = t;
        }
        // Starting from all ones and inverting at the end are part of CRC-32; an empty range gives
        // 0.
        int c = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            // The & 0xFF undoes the sign extension of the byte before indexing.
            c = table[(c ^ data[i]) & 0xFF] ^ (c >>> 8);
        }
        return ~c;
    }

    /**
     * Decodes a value of the account service: '+' is a space and %XX a Latin-1 character (%0A a
     * line break); null gives "".
     */
    public static String unwrap(String value) {
        if (value == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '+') {
                sb.append(' ');
            } else if (c == '%' && i + 2 < value.length()) {
                sb.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
