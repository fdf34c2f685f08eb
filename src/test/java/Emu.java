import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: runs the MIDlet inside MicroEmulator the way its headless host does (Common +
 * default device + MIDlet class loader + in-memory record stores), without a display.
 * <pre>
 *   Emu emu = Emu.start();              // fresh record stores, JAD properties from target/jad
 *   emu.press(Emu.FIRE); emu.longPress('5');
 *   emu.waitTicks(5); emu.settle(3000);  // game-loop passes; until the screen is still
 *   Object scene = emu.get("LevelPack", "currentScene");
 *   emu.texts(emu.scene());             // every text the current form holds
 *   emu.screenshot("name");             // target/screenshots/name.png
 *   emu = emu.restart();                // same record stores, new MIDlet
 *   Emu.proxy(server.getPort());        // HTTP through stubs/StandInServer
 *   emu.stop();
 * </pre>
 */
public final class Emu {
    /** Key codes of the emulator's default device. Digits, '*' and '#' are their characters. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, STAR = '*', POUND = '#';
    /** Hold time of press() and longPress(), in ms. */
    public static final int SHORT_MS = 60, LONG_MS = 1200;

    private static final String MIDLET = "SudokuMIDlet";
    private static final File jad = new File(System.getProperty("emu.jad", "target/jad/sudoku.jad"));
    private static final String classes = System.getProperty("emu.classes", "target/classes");
    private static final File shots = new File(System.getProperty("emu.screenshots", "target/screenshots"));

    /** Error messages the emulator reported (start failures, uncaught MIDlet exceptions). */
    public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the throwable of the most recent error report; each start clears it before launching
     * the MIDlet.
     */
    private static Throwable lastError;

    static {
        org.microemu.log.Logger.setLocationEnabled(false);
        // Static listener, so errors are collected across every Emu started in this JVM.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            if (level == org.microemu.app.ui.Message.ERROR) {
                errors.add(title + ": " + text);
                if (t != null) {
                    lastError = t;
                }
            }
        });
    }

    // one screen per JVM: the emulator's device keeps the first display component it was given
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static final Object frameLock = new Object();
    private static long frames;

    static {
        // Every repaint of the display raises the frame count and wakes waitFrames.
        screen.addDisplayRepaintListener(img -> {
            synchronized (frameLock) {
                frames++;
                frameLock.notifyAll();
            }
        });
    }

    /** URLs the MIDlet handed to platformRequest, in order. */
    public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());
    /** platformRequest's answer: true = the MIDlet must exit before the platform opens the URL. */
    public volatile boolean acceptPlatformRequests;
    private final Common common;
    private final MIDlet midlet;

    private Emu(Map<String, String> jadProps, RecordStoreManager stores) throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the current MIDlet's class, so they resolve through the
                // MIDlet class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // The URL is always recorded; the answer is whatever acceptPlatformRequests holds
                // at that moment.
                return acceptPlatformRequests;
            }
        };
        common = new Common(context);
        // The JAD file is used as it is unless overrides are given; then a temporary merged copy
        // is written.
        File props = jad;
        if (jadProps != null && !jadProps.isEmpty()) {
            props = File.createTempFile("emu", ".jad");
            props.deleteOnExit();
            StringBuilder sb = new StringBuilder();
            for (String line : java.nio.file.Files.readAllLines(jad.toPath(), java.nio.charset.StandardCharsets.UTF_8)) {
                int c = line.indexOf(':');
                // Lines without a colon are copied; lines whose key is overridden are dropped, so
                // a null value removes the property.
                if (c < 0 || !jadProps.containsKey(line.substring(0, c).trim())) {
                    sb.append(line).append('\n');
                }
            }
            for (Map.Entry<String, String> e : jadProps.entrySet()) {
                if (e.getValue() != null) {
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
                }
            }
            try (FileWriter w = new FileWriter(props)) {
                w.write(sb.toString());
            }
        }
        List<String> args = new ArrayList<String>();
        // In-memory record stores, the game's class folder, the MIDlet class name and the JAD, in
        // the host's argument order.
        Collections.addAll(args, "--rms", "memory", "--appclasspath", classes, MIDLET, "--propertiesjad",
                props.getAbsolutePath());
        common.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set after initParams, so the passed stores replace what initParams set up and restart
        // sees the old records.
        if (stores != null) {
            common.setRecordStoreManager(stores);
        }
        lastError = null;
        // Only errors reported during this start are quoted in the failure message below.
        int errorCount = errors.size();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // A MIDlet of any other class means the host did not start this game.
        if (midlet == null || !MIDLET.equals(midlet.getClass().getName())) {
            throw new IllegalStateException("MIDlet did not start: "
                    + (errors.size() > errorCount ? errors.get(errorCount) : String.valueOf(midlet)), lastError);
        }
        // the game loop sets its running flag itself: a stop() before that would not end it
        waitFor(() -> get("LevelPack", "gameThread") == null || Boolean.TRUE.equals(get("LevelPack", "running")), 5000);
    }

    /** Starts the MIDlet with fresh (empty) record stores and the JAD's properties. */
    public static Emu start() throws Exception {
        return new Emu(null, null);
    }

    /** As start(), with JAD properties replaced or added (a null value removes the property). */
    public static Emu start(Map<String, String> jadProps) throws Exception {
        return new Emu(jadProps, null);
    }

    /** Stops this MIDlet and starts a new one on the same record stores (a phone restart). */
    public Emu restart() throws Exception {
        // Taken before stop() so the records survive into the new MIDlet.
        RecordStoreManager stores = common.getRecordStoreManager();
        stop();
        return new Emu(null, stores);
    }

    /**
     * Destroys the MIDlet (destroyApp) and waits until its game loop has ended: the loop's last act
     * is notifyDestroyed, which would otherwise end whichever MIDlet the host runs by then.
     */
    public void stop() {
        Thread loop = null;
        try {
            // The loop thread is captured before destroyApp and before the running flag is
            // cleared, so it can still be joined.
            loop = (Thread) get("LevelPack", "gameThread");
        } catch (RuntimeException e) {
            // no game loop
        }
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Throwable e) {
            // the MIDlet may already be gone
        }
        try {
            // Clears the loop's running flag after destroyApp, so the loop ends even if destroyApp
            // did not stop it.
            setStatic("LevelPack", "running", Boolean.FALSE);
        } catch (RuntimeException e) {
            // no game loop
        }
        if (loop != null) {
            try {
                // Waits at most 5 s; a loop that is still running after that is left behind.
                loop.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // the host ends the MIDlet's threads and shows its launcher asynchronously; a MIDlet
        // started before that has settled can hang in its first serviceRepaints()
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("MIDletThreadsTerminator")), 5000);
        // A further 300 ms pause before the next MIDlet may start.
        sleep(300);
    }

    /** Routes the MIDlet's HTTP through a proxy on this machine, e.g. stubs/StandInServer's port. */
    public static void proxy(int port) {
        // JVM-wide system properties: every later HTTP connection in this JVM goes through the
        // proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public MIDlet midlet() {
        return midlet;
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The Displayable the MIDlet has set current (the game canvas, or an lcdui Form). */
    public Displayable current() {
        return display().getCurrent();
    }

    /** The MIDlet's property as getAppProperty returns it (JAD, then manifest). */
    public String appProperty(String name) {
        return midlet.getAppProperty(name);
    }

    // ---- keys ----

    /** Short press: keyPressed, SHORT_MS held, keyReleased; then waits two game-loop passes. */
    public void press(int keyCode) {
        hold(keyCode, SHORT_MS);
    }

    /** Presses each key in turn. */
    public void press(int... keyCodes) {
        for (int k : keyCodes) {
            press(k);
        }
    }

    /** Long press: keyPressed, LONG_MS held (with the host's key repeats), keyReleased. */
    public void longPress(int keyCode) {
        hold(keyCode, LONG_MS);
    }

    /** Holds a key for ms milliseconds, as the emulator window does for a held key. */
    public void hold(int keyCode, int ms) {
        DisplayAccess d = display();
        d.keyPressed(keyCode);
        long end = System.currentTimeMillis() + ms;
        // First repeat after 500 ms, then every 100 ms; LONG_MS of 1200 gives 7 repeats, SHORT_MS
        // of 60 none.
        long nextRepeat = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            // Sleeps until the next repeat or the release, whichever is first, and at least 1 ms.
            sleep(Math.max(1, Math.min(end, nextRepeat) - System.currentTimeMillis()));
            if (System.currentTimeMillis() >= nextRepeat && System.currentTimeMillis() < end) {
                d.keyRepeated(keyCode);
                nextRepeat += 100;
            }
        }
        d.keyReleased(keyCode);
        // Lets the game loop handle the release before the caller goes on.
        waitTicks(2);
    }

    // ---- time ----

    /** Number of frames the emulator has painted so far. */
    public long frames() {
        synchronized (frameLock) {
            return frames;
        }
    }

    /**
     * Waits until n more frames are painted (at most n * 200 ms + 1 s); false on timeout. The game
     * paints only when something changes, so a still screen paints no frames: see settle().
     */
    public boolean waitFrames(int n) {
        // The time limit grows with n: 5 frames allow up to 2 s.
        long deadline = System.currentTimeMillis() + n * 200L + 1000;
        synchronized (frameLock) {
            // Counted from the frames seen inside the lock, so no frame painted after the call is
            // missed.
            long target = frames + n;
            while (frames < target) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Waits for n passes of the game loop (LevelPack.run; about 25 a second), whether or not they
     * paint. Returns false if the loop does not run (e.g. before startGame or after exit).
     */
    public boolean waitTicks(int n) {
        long deadline = System.currentTimeMillis() + n * 200L + 1000;
        // A pass counts when lastFrameTime changes; with polls 5 ms apart, two passes closer than
        // that count once.
        Object last = get("LevelPack", "lastFrameTime");
        for (int seen = 0; seen < n;) {
            if (System.currentTimeMillis() > deadline || get("LevelPack", "gameThread") == null) {
                return false;
            }
            sleep(5);
            Object now = get("LevelPack", "lastFrameTime");
            if (!now.equals(last)) {
                last = now;
                seen++;
            }
        }
        return true;
    }

    /**
     * Waits until the screen is quiet (no frame painted for 300 ms), e.g. after a form's slide-in;
     * returns false if it still paints after timeoutMs.
     */
    public boolean settle(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long before = frames();
        while (System.currentTimeMillis() < deadline) {
            // The first check comes after 300 ms, so settle always takes at least that long.
            sleep(300);
            long now = frames();
            if (now == before) {
                return true;
            }
            before = now;
        }
        return false;
    }

    /** Polls cond every 20 ms until it holds or timeoutMs passes; returns its last value. */
    public boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                // A condition that throws counts as false, e.g. game fields not yet set up.
                if (cond.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not ready yet
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    // ---- game state (classes of the MIDlet's own class loader) ----

    /** A class of the game, as loaded by the emulator's MIDlet class loader. */
    public Class<?> cls(String name) {
        try {
            // Loaded without initialising and through the MIDlet's loader, so the statics read are
            // this MIDlet's.
            return Class.forName(name, false, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Static field of a game class, e.g. get("LevelPack", "currentScene"). */
    public Object get(String className, String field) {
        try {
            return field(cls(className), field).get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setStatic(String className, String field, Object value) {
        try {
            field(cls(className), field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Instance field of obj (declared in its class or a superclass), any visibility. */
    public static Object field(Object obj, String field) {
        try {
            return field(obj.getClass(), field).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets an instance field of obj, as field() finds it. */
    public static void setField(Object obj, String field, Object value) {
        try {
            field(obj.getClass(), field).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a method of obj (or, with a Class, a static method) by name and argument count. */
    public static Object call(Object obj, String method, Object... args) {
        // With a Class the method is called with no receiver, as a static; the subclass is
        // searched before its superclasses.
        Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                // Matches by name and argument count only; among same-count overloads the first
                // one found is called.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(obj instanceof Class ? null : obj, args);
                    } catch (ReflectiveOperationException e) {
                        // Rethrows the method's own exception as the cause instead of the
                        // reflection wrapper.
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + "/" + args.length + " in " + c);
    }

    private static Field field(Class<?> c, String name) {
        // Searches from the class upward, so a field declared in a subclass hides one of the same
        // name above it.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c);
    }

    /** The current scene (LevelPack.currentScene) and its class's simple name. */
    public Object scene() {
        return get("LevelPack", "currentScene");
    }

    public String sceneName() {
        Object s = scene();
        // getName gives the full binary name, which for a class in the default package is its
        // plain name.
        return s == null ? null : s.getClass().getName();
    }

    /**
     * Every text reachable from obj through the game's own objects (fields, arrays, Vectors,
     * Hashtables; char[] as text), in field order, each object once: what a form or item holds.
     */
    public List<String> texts(Object obj) {
        List<String> out = new ArrayList<String>();
        collect(obj, out, Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>()), 0);
        return out;
    }

    private void collect(Object o, List<String> out, java.util.Set<Object> seen, int depth) {
        // Stops at depth 12, skips Class objects, and visits each object once by identity, so
        // cycles end.
        if (o == null || depth > 12 || o instanceof Class || !seen.add(o)) {
            return;
        }
        if (o instanceof String) {
            out.add((String) o);
        } else if (o instanceof char[]) {
            out.add(new String((char[]) o));
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                collect(e, out, seen, depth + 1);
            }
        } else if (o instanceof java.util.Vector) {
            for (Object e : ((java.util.Vector<?>) o).toArray()) {
                collect(e, out, seen, depth + 1);
            }
        } else if (o instanceof java.util.Hashtable) {
            for (Object e : ((java.util.Hashtable<?, ?>) o).values().toArray()) {
                collect(e, out, seen, depth + 1);
            }
        } else if (o.getClass().getClassLoader() == midlet.getClass().getClassLoader()) {
            // Walks superclasses only while they share the object's loader; primitive and static
            // fields are skipped.
            for (Class<?> k = o.getClass(); k != null && k.getClassLoader() == o.getClass().getClassLoader(); k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (!f.getType().isPrimitive() && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        try {
                            collect(f.get(o), out, seen, depth + 1);
                        } catch (IllegalAccessException e) {
                            // skip
                        }
                    }
                }
            }
        }
    }

    // ---- screen ----

    /** The last painted screen (176x220 for the full-screen canvas of the default device). */
    public BufferedImage screen() {
        MutableImage img = screen.getDisplayImage();
        if (img == null) {
            throw new IllegalStateException("nothing painted yet");
        }
        BufferedImage src = (BufferedImage) ((J2SEMutableImage) img).getImage();
        // A copy in a fresh RGB image, so later repaints do not change the returned picture.
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    /** Saves the screen to target/screenshots/name.png and returns the file. */
    public File screenshot(String name) throws IOException {
        // Creates the folder on first use.
        shots.mkdirs();
        File f = new File(shots, name + ".png");
        ImageIO.write(screen(), "png", f);
        return f;
    }
}
