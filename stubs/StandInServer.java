/*
 * STAND-IN for two outside services the game talks to; not part of the game.
 *
 *  1. The account/billing service at {MIDxlet-ACE-URL}/{gamePath}/{endpoint} (GET, query = body):
 *     authorize (bid=), purchase (bid=&pkg=&rate=), acknowledge (bid=&token=). Replies are
 *     key=value lines ending in LF; text values are URL-encoded (+ = space, %XX Latin-1).
 *  2. The pack server at http://game.developer.example/sudoku/ (POST, empty body, params in the URL):
 *     packlist.php?lang=&sp=&ev= (COUNT=n, i.NUM=, i.NAME=, i.TITLE=) and
 *     getpack.php?n=&f=&sp=&ev= (one int, then one pack in the levelpack.bin pack layout), built
 *     from this file's own small set of generated puzzles.
 *
 * The game keeps its own host names; it reaches this server through the JVM's HTTP proxy settings
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests come with absolute URIs and are
 * routed here by the last segment of the path, whatever the host.
 *
 * The account is NEVER paid by default: authorize answers authorization=false and purchase is
 * refused. Only a test's own Java call setPaid(true) changes that; there is no flag, option or
 * request that does.
 *
 * Run by hand:  java stubs/StandInServer.java [port]   (default 8080)
 * From a test:  StandInServer s = StandInServer.start(0); s.getPort(); s.setPaid(true); s.stop();
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class StandInServer implements HttpHandler {

    /** One offered pack: server number, file name, titles, and what it holds. */
    static final class PackSpec {
        final int num;
        final String name;
        final String titleEn;
        final String titleDe;
        final int type;       // puzzle type: 0 classic, 1 mini, 2 neighbours, 3 even/odd, 4 diagonal, 5 8x8
        final int category;   // pack header "height": category name = string 38 + category (0..3)
        final int puzzles;    // number of entries

        PackSpec(int num, String name, String titleEn, String titleDe, int type, int category, int puzzles) {
            this.num = num;
            this.name = name;
            this.titleEn = titleEn;
            this.titleDe = titleDe;
            this.type = type;
            this.category = category;
            this.puzzles = puzzles;
        }
    }

    /** The packs the pack-server stand-in offers, in list order (NUM >= 1; 0 is the built-in pack). */
    static final PackSpec[] PACKS = {
        new PackSpec(1, "classic1", "Classic pack 1", "Klassisch 1", 0, 0, 6),
        new PackSpec(2, "mini1", "Mini pack", "Mini", 1, 0, 6),
        new PackSpec(3, "diagonal1", "Diagonal pack", "Diagonal", 4, 1, 5),
        new PackSpec(4, "evenodd1", "Even and odd", "Gerade und ungerade", 3, 1, 5),
        new PackSpec(5, "neighbours1", "Neighbours", "Nachbarn", 2, 2, 5),
        new PackSpec(6, "eight1", "Eight by eight", "Acht mal acht", 5, 2, 5),
        new PackSpec(7, "classic2", "Classic pack 2", "Klassisch 2", 0, 3, 6),
    };

    /** Packages the billing stand-in offers (pk.N.*, N from 0 as the game reads them). */
    static final String[][] PACKAGES = {
        // name, pkg, rate, currency, description
        {"Monthly packs", "sudoku.packs.month", "2.99", "EUR",
            "New puzzle packs for one month. Keep up to five packs."},
        {"Single pack", "sudoku.packs.one", "0.99", "EUR",
            "One new puzzle pack of your choice."},
    };

    static final String TERMS = "Terms of use (stand-in)\n"
            + "Packs are charged to your account.\n"
            + "Prices include VAT.";

    private final HttpServer server;
    private volatile boolean paid;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> acknowledged = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
    }

    /** Starts a server on the port (0 = any free port); the account starts unpaid. */
    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** For tests only: marks every account as paid (true) or unpaid (false). */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Every request seen, as "METHOD endpoint?query", in arrival order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** Tokens the game acknowledged with a matching bid and token. */
    public List<String> getAcknowledged() {
        synchronized (acknowledged) {
            return new ArrayList<String>(acknowledged);
        }
    }

    /** The delivery token the stand-in hands to a paid account. */
    public static String tokenFor(String bid) {
        return "tk" + Integer.toHexString(bid.hashCode() & 0x7fffffff);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        verbose = true;
        final StandInServer s = start(port);
        System.out.println("Stand-in server on 127.0.0.1:" + s.getPort()
                + " (unpaid). Run the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + s.getPort());
    }

    // ------------------------------------------------------------------ routing

    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            String rawQuery = uri.getRawQuery();
            Map<String, String> q = parseQuery(rawQuery);
            requests.add(ex.getRequestMethod() + " " + endpoint + (rawQuery == null ? "" : "?" + rawQuery));
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + uri);
            }
            drain(ex);
            switch (endpoint) {
                case "authorize":
                    text(ex, authorize(q));
                    break;
                case "purchase":
                    text(ex, purchase(q));
                    break;
                case "acknowledge":
                    text(ex, acknowledge(q));
                    break;
                case "packlist.php":
                    text(ex, packList(q));
                    break;
                case "getpack.php": {
                    PackSpec spec = findPack(q.get("n"));
                    if (spec == null) {
                        reply(ex, 404, "text/plain", "no such pack\n".getBytes(StandardCharsets.ISO_8859_1));
                    } else {
                        reply(ex, 200, "application/octet-stream", packBytes(spec));
                    }
                    break;
                }
                default:
                    reply(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", "error\n".getBytes(StandardCharsets.ISO_8859_1));
        } finally {
            ex.close();
        }
    }

    /** Print each request; only when run by hand through main. */
    private static volatile boolean verbose = false;

    // ------------------------------------------------------------------ account / billing

    private String authorize(Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        String bid = q.get("bid");
        if (bid == null || bid.isEmpty()) {
            line(sb, "code", "0");
            return sb.toString();
        }
        line(sb, "code", "1");
        line(sb, "authorization", paid ? "true" : "false");
        if (paid) {
            line(sb, "token", tokenFor(bid));
        }
        line(sb, "terms", enc(TERMS));
        line(sb, "pk.count", "" + PACKAGES.length);
        for (int i = 0; i < PACKAGES.length; i++) {
            line(sb, "pk." + i + ".name", enc(PACKAGES[i][0]));
            line(sb, "pk." + i + ".pkg", enc(PACKAGES[i][1]));
            line(sb, "pk." + i + ".rate", enc(PACKAGES[i][2]));
            line(sb, "pk." + i + ".currency", enc(PACKAGES[i][3]));
            line(sb, "pk." + i + ".desc", enc(PACKAGES[i][4]));
        }
        return sb.toString();
    }

    private String purchase(Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        String bid = q.get("bid");
        boolean known = false;
        for (String[] p : PACKAGES) {
            known |= p[1].equals(q.get("pkg")) && p[2].equals(q.get("rate"));
        }
        if (!paid || bid == null || bid.isEmpty() || !known) {
            // Refused: the stand-in never charges anybody.
            line(sb, "code", "0");
            line(sb, "message", enc("Purchase refused"));
            return sb.toString();
        }
        line(sb, "code", "1");
        line(sb, "token", tokenFor(bid));
        return sb.toString();
    }

    private String acknowledge(Map<String, String> q) {
        StringBuilder sb = new StringBuilder();
        String bid = q.get("bid");
        String token = q.get("token");
        if (paid && bid != null && token != null && token.equals(tokenFor(bid))) {
            acknowledged.add(token);
            line(sb, "code", "1");
        } else {
            line(sb, "code", "0");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ pack server

    private static String packList(Map<String, String> q) {
        boolean de = "de".equalsIgnoreCase(q.get("lang"));
        StringBuilder sb = new StringBuilder();
        line(sb, "COUNT", "" + PACKS.length);
        for (int i = 0; i < PACKS.length; i++) {
            line(sb, (i + 1) + ".NUM", "" + PACKS[i].num);
            line(sb, (i + 1) + ".NAME", PACKS[i].name);
            line(sb, (i + 1) + ".TITLE", de ? PACKS[i].titleDe : PACKS[i].titleEn);
        }
        return sb.toString();
    }

    static PackSpec findPack(String n) {
        for (PackSpec p : PACKS) {
            if (("" + p.num).equals(n)) {
                return p;
            }
        }
        return null;
    }

    /**
     * getpack.php reply: one leading int (the pack number; the game skips it), then the pack:
     * int size, int entryCount, int width (volume), int height (category), int level (id = NUM);
     * "My packs" shows them as "level: category-name width". Per entry
     * byte type, int dataLength, int flags(0), int count(0), data.
     */
    static byte[] packBytes(PackSpec spec) {
        try {
            List<byte[]> entries = new ArrayList<byte[]>();
            Random rnd = new Random(1000L + spec.num);
            for (int i = 0; i < spec.puzzles; i++) {
                entries.add(puzzle(spec.type, rnd, i));
            }
            int payload = 0;
            for (byte[] e : entries) {
                payload += 13 + e.length;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(spec.num);
            out.writeInt(16 + payload);
            out.writeInt(entries.size());
            out.writeInt(volume(spec));
            out.writeInt(spec.category);
            out.writeInt(spec.num);
            for (byte[] e : entries) {
                out.writeByte(spec.type);
                out.writeInt(e.length);
                out.writeInt(0);
                out.writeInt(0);
                out.write(e);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pack header "width": 1 for the first pack of its category in the list, 2 for the next... */
    static int volume(PackSpec spec) {
        int v = 0;
        for (PackSpec p : PACKS) {
            if (p.category == spec.category) {
                v++;
            }
            if (p == spec) {
                break;
            }
        }
        return v;
    }

    // ------------------------------------------------------------------ puzzles

    /**
     * One entry's data: the solution value of every cell, row by row, | 0x40 for a given.
     * Types 0, 2, 3 are classic 9x9 grids (types 2/3 derive their markers/shading from the
     * solution), 4 adds both diagonals, 1 is 6x6 (boxes 3 wide x 2 high), 5 is 8x8 (4 wide x 2 high).
     */
    static byte[] puzzle(int type, Random rnd, int index) {
        int n = 9, bw = 3, bh = 3;
        boolean diagonal = type == 4;
        if (type == 1) {
            n = 6;
            bw = 3;
            bh = 2;
        } else if (type == 5) {
            n = 8;
            bw = 4;
            bh = 2;
        }
        int[] grid = new int[n * n];
        if (!fill(grid, 0, n, bw, bh, diagonal, rnd)) {
            throw new IllegalStateException("no grid");
        }
        // Fewer givens for later puzzles of a pack.
        int givens = (n * n) * (50 - Math.min(index, 5) * 3) / 100;
        boolean[] given = new boolean[n * n];
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < n * n; i++) {
            order.add(i);
        }
        Collections.shuffle(order, rnd);
        for (int i = 0; i < givens; i++) {
            given[order.get(i)] = true;
        }
        byte[] data = new byte[n * n];
        for (int i = 0; i < n * n; i++) {
            data[i] = (byte) (grid[i] | (given[i] ? 0x40 : 0));
        }
        return data;
    }

    /** Randomised backtracking fill of a valid grid. */
    static boolean fill(int[] g, int pos, int n, int bw, int bh, boolean diagonal, Random rnd) {
        if (pos == n * n) {
            return true;
        }
        int r = pos / n, c = pos % n;
        int[] vals = new int[n];
        for (int i = 0; i < n; i++) {
            vals[i] = i + 1;
        }
        for (int i = n - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int t = vals[i];
            vals[i] = vals[j];
            vals[j] = t;
        }
        for (int v : vals) {
            if (allowed(g, r, c, v, n, bw, bh, diagonal)) {
                g[pos] = v;
                if (fill(g, pos + 1, n, bw, bh, diagonal, rnd)) {
                    return true;
                }
                g[pos] = 0;
            }
        }
        return false;
    }

    static boolean allowed(int[] g, int r, int c, int v, int n, int bw, int bh, boolean diagonal) {
        for (int i = 0; i < n; i++) {
            if (g[r * n + i] == v || g[i * n + c] == v) {
                return false;
            }
        }
        int br = r / bh * bh, bc = c / bw * bw;
        for (int i = br; i < br + bh; i++) {
            for (int j = bc; j < bc + bw; j++) {
                if (g[i * n + j] == v) {
                    return false;
                }
            }
        }
        if (diagonal) {
            for (int i = 0; i < n; i++) {
                if ((r == c && g[i * n + i] == v) || (r + c == n - 1 && g[i * n + (n - 1 - i)] == v)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ helpers

    /** The value encoding Checksum.unwrap reads: URL encoding, + = space, %XX Latin-1. */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void line(StringBuilder sb, String key, String value) {
        sb.append(key).append('=').append(value).append('\n');
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null) {
            return m;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            try {
                m.put(URLDecoder.decode(k, "ISO-8859-1"), URLDecoder.decode(v, "ISO-8859-1"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                m.put(k, v);
            }
        }
        return m;
    }

    private static void drain(HttpExchange ex) throws IOException {
        byte[] buf = new byte[512];
        while (ex.getRequestBody().read(buf) >= 0) {
            // the request body is empty or ignored
        }
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, "text/plain; charset=ISO-8859-1", body.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
