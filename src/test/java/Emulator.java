// Test harness: runs the built target/game.jar in MicroEmulator's headless device (240x320,
// no window) as a phone would: a fresh MIDlet class loader per start (fresh statics), keys
// sent through the device's DisplayAccess into the display's event queue, record stores in
// memory (never the player's ~/.microemulator), kept across starts until reset().
// One at a time: try (Emulator e = new Emulator()) { e.key(-5); e.call("getSceneIndex"); }
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.log.StdOutAppender;
import org.microemu.util.MemoryRecordStoreManager;

public final class Emulator implements AutoCloseable {
    /**
     * Static, so record stores outlive one Emulator and a restarted MIDlet finds what the previous
     * one saved.
     */
    static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
    /**
     * Set on emulator threads; read and cleared by await on the test thread.
     */
    static volatile Throwable crash;   // thrown by the MIDlet in a MicroEmulator or MIDlet thread
    static {
        // Set before any AWT class is used, since this static initializer runs before the first
        // Emulator.
        System.setProperty("java.awt.headless", "true");
        StdOutAppender out = new StdOutAppender();
        Logger.removeAllAppenders();   // MicroEmulator's own log: errors and MIDlet thread deaths only
        Logger.addAppender(e -> {
            Throwable x = e.getThrowable();
            // ThreadDeath is left out because close() stops MIDlet threads with Thread.stop, which
            // is not a crash.
            if (e.getLevel() == LoggingEvent.ERROR || x != null && !(x instanceof ThreadDeath)
                    && "MIDletThread throws".equals(e.getMessage())) {
                out.append(e);
                if (x != null) crash = x;
            }
        });
        // Catches exceptions from threads that do not go through MicroEmulator's logging.
        Thread.setDefaultUncaughtExceptionHandler((t, x) -> { crash = x; x.printStackTrace(); });
    }
    public final MIDlet midlet;
    private final Common common;
    private final EmulatorContext context;
    /**
     * Incremented on the display's repaint thread.
     */
    private volatile int frames;

    /** Starts GameMidlet from target/game.jar and waits for its first frame. */
    public Emulator() throws Exception {
        // Drops a crash left over from an earlier instance.
        crash = null;
        Headless h = new Headless();
        // Headless keeps these in private fields.
        common = (Common) field(h, "emulator");
        context = (EmulatorContext) field(h, "context");
        // Set before the MIDlet starts, so it never opens file-based stores.
        common.setRecordStoreManager(RMS);
        common.initParams(new ArrayList<>(Arrays.asList("--resizableDevice", "240", "320", "target/game.jar")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Registered before initMIDlet so the first frame is counted.
        context.getDisplayComponent().addDisplayRepaintListener(i -> frames++);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        frames(1);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Empties the record stores, e.g. before a test. */
    public static void reset() { RMS.deleteStores(); }

    /** The current Displayable: the game's Canvas (a ScreenManager). */
    public Displayable canvas() { return Display.getDisplay(midlet).getCurrent(); }

    /** Presses a raw MIDP key code (-1 up .. -7 right soft, 48..57, 42, 35); returns once handled. */
    public void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        // keyPressed only queues the key; sync waits until the game has handled it.
        sync();
    }

    public void release(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        sync();
    }

    /** For each key: press, release, one frame. */
    public void key(int... keys) throws InterruptedException {
        // The frame lets the game loop run a tick after each key.
        for (int k : keys) { press(k); release(k); frames(1); }
    }

    /** Waits until the display's event queue has handled all sent before. */
    public void sync() throws InterruptedException {
        CountDownLatch l = new CountDownLatch(1);
        // callSerially runs after every event queued before it.
        Display.getDisplay(midlet).callSerially(l::countDown);
        await(() -> l.getCount() == 0, 10000, "event queue stuck");
    }

    /** Waits for n more frames painted. */
    public void frames(int n) throws InterruptedException {
        int goal = frames + n;
        // The timeout grows by 300 ms per frame: frames(10) waits up to 13 s.
        await(() -> frames >= goal, 10000 + 300L * n, "no frame painted");
    }

    private static void await(BooleanSupplier done, long ms, String what) throws InterruptedException {
        // Checks crash before the time limit, so a crash is reported as itself rather than as a
        // timeout. Clearing it means it is reported once.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(5)) {
            Throwable x = crash;
            if (x != null) { crash = null; throw new AssertionError("MIDlet crashed: " + x, x); }
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
        }
    }

    /** Calls a public method of the Canvas, e.g. call("getSceneIndex"): game classes are the MIDlet class loader's. */
    public Object call(String name, Object... args) throws Exception {
        // Takes the first public method with that name and argument count. Overloads with the same
        // count are not told apart.
        for (Method m : canvas().getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(canvas(), args);
        throw new NoSuchMethodException(name);
    }

    /** Calls a public static method of a game class, e.g. callStatic("SoundManager", "isSoundEnabled"). */
    public Object callStatic(String cls, String name, Object... args) throws Exception {
        // The game classes come from the MIDlet's loader. The test's own loader would give other
        // copies with other statics.
        for (Method m : midlet.getClass().getClassLoader().loadClass(cls).getMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) return m.invoke(null, args);
        throw new NoSuchMethodException(name);
    }

    /** Reads a static field of a game class, e.g. get("GameData", "counter"). */
    public Object get(String cls, String name) throws Exception {
        return read(midlet.getClass().getClassLoader().loadClass(cls), null, name);
    }

    /** Reads a field of a game object, private ones too, e.g. read(canvas(), "menuScreen"). */
    public static Object read(Object o, String name) throws Exception {
        return read(o.getClass(), o, name);
    }

    private static Object read(Class<?> c, Object o, String name) throws Exception {
        // Climbs the superclasses so fields declared in SceneCanvas are found from a subclass. If
        // no class has the field, the NoSuchFieldException from the top class is thrown.
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException x) {
                if (c.getSuperclass() == null) throw x;
            }
        }
    }

    /** The last painted screen. */
    public BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
    }

    /** Destroys the MIDlet and stops its threads. */
    @SuppressWarnings("deprecation")
    @Override
    public void close() throws Exception {
        if (MIDletBridge.getMIDletContext(midlet) != null) {   // null once the MIDlet ended itself
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            common.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        }
        // Covers every MIDletThread in the JVM, including any left running by an earlier instance.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof MIDletThread)
                try { t.stop(); } catch (UnsupportedOperationException x) { t.interrupt(); }   // Java 20+
    }
}
