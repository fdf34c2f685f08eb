import java.util.Vector;

/**
 * Splits text into lines that fit a width. Spaces separate words,
 * '\u00ac' forces a line break, and a word wider than a line is split
 * by characters in {@code wrapWord}.
 */
public final class TextWrapper {

	public static final String[] wrapText(BaseFont font, String seq, int[] constraints, int unused) {
		// At least four constraints and a positive width are required. Of the first four entries
		// only the width is read.
		if (constraints.length < 4 || constraints[2] <= 0) {
			throw new IllegalArgumentException();
		}
		int c = -1;
		int oqueueSize = 0;
		int lastWasAlpha = 0;
		int wordStart = 0;
		int textLength = seq.length();
		int lineWidth = 0;
		Object sb = null;
		StringBuffer sb2 = new StringBuffer();
		Vector v = new Vector();
		/* Width added by the space between two words. */
		int spaceWidth = font.stringWidth(" ") - font.getInset() - font.getInset();
		int i = constraints[2];
		if (constraints.length > 4) {
			i -= constraints[4];
		}
		// Because c starts at -1 the loop runs at least once. It ends after the cut that reaches
		// the end of the text, so an empty string yields an empty array.
		while (c < textLength) {
			int y = seq.indexOf(172, wordStart);
			int x = seq.indexOf(32, wordStart);
			c = -1;
			if (x != -1) {
				c = x;
			}
			if (y != -1 && (c == -1 || y < c)) {
				c = y;
			}
			if (c == -1) {
				c = seq.length();
			}
			if (wordStart != c) {
				String n = seq.substring(wordStart, c);
				int y2 = font.stringWidth(n);
				// The first word on a line must be strictly narrower than the width, while a later
				// word may fill it exactly.
				if ((lineWidth > 0 && (lineWidth + spaceWidth) + y2 <= i) || (lineWidth == 0 && y2 < i)) {
					if (lineWidth > 0) {
						sb2.append(' ');
						lineWidth += spaceWidth;
					}
					sb2.append(n);
					if (c != y) {
						lineWidth += y2;
					} else {
						v.addElement(sb2.toString());
						sb2.setLength(0);
						lineWidth = 0;
					}
				} else {
					if (sb2.length() > 0) {
						v.addElement(sb2.toString());
					}
					// Every piece but the last becomes its own line, and the last piece starts the
					// next line. A word exactly as wide as a line is not split.
					if (y2 > i) {
						String[] pieces = wrapWord(font, n, i, 0);
						for (int j = 0; j < pieces.length - 1; j++) {
							v.addElement(pieces[j]);
						}
						n = pieces[pieces.length - 1];
						y2 = font.stringWidth(n);
					}
					if (c != y) {
						sb2.setLength(0);
						sb2.append(n);
						lineWidth = y2;
					} else {
						v.addElement(n);
						sb2.setLength(0);
						lineWidth = 0;
					}
				}
			} else if (c == y) {

				v.addElement(sb2.toString());
				sb2.setLength(0);
				lineWidth = 0;
			}
			wordStart = c + 1;
			// The final partial line is flushed once the cut reaches the end of the text.
			if (c == textLength && sb2.length() > 0) {

				v.addElement(sb2.toString());
			}
		}
		String[] result = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	private static String[] wrapWord(BaseFont font, String seq, int maxWidth, int unused) {
		int length;
		if (seq == null || seq.length() < 2) {
			return new String[]{seq};
		}
		if ((length = font.stringWidth(seq)) <= maxWidth) {
			return new String[]{seq};
		}
		// The first cut is proportional to the width. For example, 10 characters 100 px wide with
		// a 40 px limit give (9 * 40) / 100 = 3 characters.
		int s = ((seq.length() - 1) * maxWidth) / length;
		StringBuffer sb = new StringBuffer(seq.substring(0, s));
		StringBuffer sb2 = new StringBuffer(seq.substring(s));
		// When the head is too narrow, characters move in until it reaches the limit, and then the
		// last one moves back, which leaves the head strictly narrower. Otherwise characters move
		// out until the head is no wider than the limit.
		if ((s = font.stringWidth(sb.toString())) < maxWidth) {
			do {
				sb.append(sb2.charAt(0));
				sb2.deleteCharAt(0);
			} while ((s = font.stringWidth(sb.toString())) < maxWidth);
			sb2.insert(0, sb.charAt(sb.length() - 1));
			sb.deleteCharAt(sb.length() - 1);
		} else {
			while ((s = font.stringWidth(sb.toString())) > maxWidth) {
				sb2.insert(0, sb.charAt(sb.length() - 1));
				sb.deleteCharAt(sb.length() - 1);
			}
		}
		String string = sb2.toString();
		// A tail strictly narrower than the limit ends the split. A wider tail is split again, and
		// its pieces follow the head.
		if (font.stringWidth(string) < maxWidth) {
			return new String[]{sb.toString(), string};
		}
		String[] r = wrapWord(font, string, maxWidth, unused);
		String[] r2 = new String[r.length + 1];
		r2[0] = sb.toString();
		for (int i = 0; i < r.length; i++) {
			r2[i + 1] = r[i];
		}
		return r2;
	}
}
