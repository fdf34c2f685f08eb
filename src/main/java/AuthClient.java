/*
 * Posts a request body to the URL built from the base URL, game path and endpoint, then parses the
 * reply into key=value pairs kept in a Hashtable. The parsed table is the state the other methods
 * read. getProperty returns null and getPkCount returns 0 until loadConfig has run.
 */
import java.io.IOException;
import java.util.Hashtable;

/**
 * Authorize client: sends a request to {baseUrl}/{gamePath}/{endpoint}
 * and parses the key=value reply lines.
 */
public final class AuthClient {
	private final String baseUrl;
	private final String gamePath;
	final String bid;
	Hashtable properties;

	public AuthClient(String baseUrl, String gamePath, String bid) {
		this.baseUrl = baseUrl;
		this.gamePath = gamePath;
		this.bid = bid;
	}

	boolean loadConfig(String endpoint, String body) throws IOException {
		HttpFetcher fetcher = new HttpFetcher(baseUrl + "/" + gamePath + "/" + endpoint, 2);
		byte[] n = fetcher.send(body.getBytes());
		this.properties = new Hashtable();
		String text = new String(n);
		int eq;
		int nl = text.indexOf("\n");
		// Each pass takes the first '=' in the remaining text and stores the pair only when that
		// '=' comes before the newline. A line without '=' is skipped. Text after the last newline
		// is never stored, so for "code=1\nterms=x" only code is kept.
		while (nl >= 0) {
			if ((eq = text.indexOf("=")) >= 0 && eq < nl) {
				properties.put(text.substring(0, eq), text.substring(eq + 1, nl));
			}
			nl = (text = text.substring(nl + 1)).indexOf("\n");
		}
		String terms;
		if ((terms = getProperty("terms")) != null) {
			String payload = Checksum.unwrap(terms);
			StringBuffer sb = new StringBuffer();
			nl = payload.indexOf("\n");
			while (nl >= 0) {
				sb.append(payload.substring(0, nl));
				sb.append('\u00ac');
				nl = (payload = payload.substring(nl + 1)).indexOf("\n");
			}
			sb.append(payload);
			String encodedText = sb.toString();

			GameSettings.getInstance().setProfileId(encodedText);
		}
		// The result is true only when the reply's code value is exactly "1".
		return getProperty("code").equals("1");
	}

	/**
	 * No per-call argument — payload is just `bid`.
	 */
	public final boolean authorize() throws IOException {
		return loadConfig("authorize", "bid=" + bid);
	}

	public final int getPkCount() {
		String count;
		// A missing count gives 0. A non-numeric value makes parseInt throw NumberFormatException.
		if ((count = getProperty("pk.count")) != null) {
			return Integer.parseInt(count);
		}
		return 0;
	}

	String getProperty(String name) {
		Object value;
		if (properties == null) {
			return null;
		} else if ((value = properties.get(name)) != null) {
			return (String) value;
		} else {
			return null;
		}
	}

	public final String getPkName(int n) {
		return Checksum.unwrap(getProperty("pk." + n + ".name"));
	}

}
