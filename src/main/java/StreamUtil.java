import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Raw InputStream utilities: drain to a new buffer, fill a given buffer,
 * and skip bytes.
 */
public final class StreamUtil {
	/**
	 * Drains `stream` fully into a freshly-allocated {@code byte[]},
	 * reading {@code initialHint} bytes at a time.
	 * @throws IllegalArgumentException if `stream` is {@code null}
	 */
	public static byte[] readAll(InputStream stream, int initialHint) throws IOException {
		if (stream != null) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			int total = 0;
			// initialHint is the read chunk size, not a limit on the total.
			byte[] tmp = new byte[initialHint];
			int n;
			// Ends only when read returns -1 at end of stream. The stream is left open.
			while ((n = stream.read(tmp, 0, initialHint)) >= 0) {
				buf.write(tmp, 0, n);
			}
			byte[] result = buf.toByteArray();
			buf.close();
			return result;
		}
		throw new IllegalArgumentException("inputStream is null");
	}

	/**
	 * Reads until `destination` is full or the stream ends.
	 * @throws IllegalArgumentException if `inputStream` is {@code null}
	 */
	public static void readFully(InputStream inputStream, byte[] destination) throws IOException {
		if (inputStream != null) {
			int total = 0;
			int length = destination.length;
			int n;
			// Stops at end of stream or when full. A short stream leaves the tail of destination
			// untouched and raises no error.
			for (int offset = 0; (n = inputStream.read(destination, offset, length - offset)) >= 0 && length != offset; offset += n) {
			}
			return;
		}
		throw new IllegalArgumentException("inputStream is null");
	}

	/**
	 * Skips `amount` bytes and returns the number skipped.
	 */
	public static long skipBytes(InputStream inputStream, long amount) throws IOException {
		long skipped, n;
		// skip may skip fewer bytes than asked, so the call repeats until amount is reached or skip
		// returns 0 at the end of the stream.
		for (skipped = 0L; skipped < amount && (n = inputStream.skip(amount - skipped)) > 0; skipped += n) {
		}
		return skipped;
	}
}
