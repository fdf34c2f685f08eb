/*
 * Fetches the list of downloadable packs from packlist.php, built from the base URL, the current
 * language key, a fixed variant and a 0 or 1 flag, then parses the reply as key=value lines. COUNT
 * gives the number of packs, and the keys 1.NUM to COUNT.NUM, with NAME and TITLE alike, fill
 * three parallel arrays.
 */
import java.io.IOException;
import java.util.Hashtable;

public final class PackListDownloader {

    private int count;
    private String language;
    private String[] titles;
    String[] numbers;
    String[] names;
    String variant;
    final String baseUrl;

    public PackListDownloader(String baseUrl) {
        this.count = 0;
        this.baseUrl = baseUrl;
        this.language = LevelPack.langKeys[GameSettings.getInstance().getLanguageIndex()];
        this.variant = "vf-de";
    }

    public final String[] fetchPackList() throws IOException {
        // ev is 0 when keep-screen-on is set and 1 otherwise.
        HttpFetcher fetcher = new HttpFetcher(
                this.baseUrl
                        + "/packlist.php?lang=" + this.language
                        + "&sp=" + this.variant
                        + "&ev=" + (GameSettings.getInstance().isKeepScreenOn() ? 0 : 1), 1);

        byte[] response = new byte[0];
        response = fetcher.send(response);
        String responseText = new String(response);

        Hashtable properties = new Hashtable();
        String text = new String(responseText);

        // Only newline-ended lines are read, so a last line without one is dropped; a line whose
        // first '=' in the remaining text lies past its newline is skipped.
        for (int newlinePos = text.indexOf("\n"); newlinePos >= 0; newlinePos = text.indexOf("\n")) {
            int equalsPos;
            if ((equalsPos = text.indexOf("=")) >= 0 && equalsPos < newlinePos) {
                properties.put(text.substring(0, equalsPos), text.substring(equalsPos + 1, newlinePos));
            }

            text = text.substring(newlinePos + 1);
        }
        // A missing COUNT makes parseInt throw; missing numbered keys leave null entries.
        this.count = Integer.parseInt((String) properties.get("COUNT"));
        this.numbers = new String[this.count];
        this.names = new String[this.count];
        this.titles = new String[this.count];

        for (int i = 0; i < this.count; i++) {
            this.numbers[i] = (String) properties.get((i + 1) + ".NUM");

            this.names[i] = (String) properties.get((i + 1) + ".NAME");
            this.titles[i] = (String) properties.get((i + 1) + ".TITLE");
        }

        return this.titles;
    }
}
