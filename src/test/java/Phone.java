import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game as a player runs it: ST6MIDlet from the built jar, started by MicroEmulator headless
 * with the project's device and MicroEmulator's own MIDlet class loader. Keys go in through the
 * canvas on the display's thread; the game's statics are read through the MIDlet's class loader.
 */
class Phone {
    // Key codes the device sends (shared/JOBS.md).
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
            FIRE = -26, STAR = 42, POUND = 35;

    /** Counts the vibrate calls the game makes on the device. */
    public static class VibratingDevice extends J2SEDevice {
        static volatile int vibrations;

        public boolean vibrate(int duration) {
            vibrations++;
            return true;
        }
    }

    final Common emulator;
    MIDlet midlet;
    ClassLoader loader;

    /** Starts the game with the built JAD plus the given "Name: value" lines. */
    Phone(String... jadLines) throws Exception {
        File jad = File.createTempFile("st6", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        for (String line : java.nio.file.Files.readAllLines(new File("target/st6.jad").toPath()))
            if (Arrays.stream(jadLines).noneMatch(l -> l.startsWith(line.substring(0, line.indexOf(':') + 1))))
                w.write(line + "\n");
        for (String line : jadLines)
            w.write(line + "\n");
        w.close();
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        emulator = (Common) f.get(headless);
        List<String> params = new ArrayList<>(Arrays.asList("--device", "org/microemu/device/default/st6-device.xml",
                "--rms", "memory", "--appclasspath", "target/st6.jar", "ST6MIDlet", "--propertiesjad", jad.getPath()));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), VibratingDevice.class);
        launch();
    }

    /** Starts ST6MIDlet again in the same emulator, with new statics and the same record stores. */
    void launch() throws Exception {
        MIDlet old = midlet;
        emulator.initMIDlet(true);
        waitFor("the MIDlet to start", 5000, () -> MIDletBridge.getCurrentMIDlet() != old
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("ST6MIDlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /** Ends the MIDlet as the emulator does when it closes. */
    void close() throws Exception {
        if (!(Boolean) of(midlet, "destroyed"))
            onDisplay(() -> {
                try {
                    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
    }

    /** The colour of a pixel on the phone's screen. */
    int pixel(int x, int y) throws Exception {
        EmulatorContext context = (EmulatorContext) of(emulator, "emulatorContext");
        J2SEMutableImage image = (J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        return ((BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    /** Colours equal within the screen's 16-bit depth. */
    static boolean near(int rgb, int expected) {
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((rgb >> shift & 0xFF) - (expected >> shift & 0xFF)) > 8)
                return false;
        return true;
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static of a game class, or a field of an object: get("GameEngine.screenState"). */
    Object get(String path) throws Exception {
        int dot = path.indexOf('.');
        return field(type(path.substring(0, dot)), path.substring(dot + 1)).get(null);
    }

    int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    boolean is(String path) throws Exception {
        return (Boolean) get(path);
    }

    void set(String path, Object value) throws Exception {
        int dot = path.indexOf('.');
        field(type(path.substring(0, dot)), path.substring(dot + 1)).set(null, value);
    }

    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void put(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    /** Soldier, hostage or guard slot i of GameEngine.sprites. */
    Object sprite(int i) throws Exception {
        return ((Object[]) get("GameEngine.sprites"))[i];
    }

    int sprite(int i, String name) throws Exception {
        return (Integer) of(sprite(i), name);
    }

    void sprite(int i, String name, int value) throws Exception {
        put(sprite(i), name, value);
    }

    /** Runs a static game method on the display's thread, between two frames. */
    Object call(String cls, String name, Object... args) throws Exception {
        for (Method m : type(cls).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object[] result = new Object[1];
                Exception[] error = new Exception[1];
                onDisplay(() -> {
                    try {
                        result[0] = m.invoke(null, args);
                    } catch (Exception e) {
                        error[0] = e;
                    }
                });
                if (error[0] != null)
                    throw error[0];
                return result[0];
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs r on the display's thread, in turn with the game loop, and waits for it. */
    void onDisplay(Runnable r) throws Exception {
        Object done = new Object();
        boolean[] ran = new boolean[1];
        synchronized (done) {
            Display.getDisplay(midlet).callSerially(() -> {
                r.run();
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            });
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end)
                done.wait(100);
        }
        if (!ran[0])
            throw new AssertionError("the display thread did not run the call");
    }

    Object canvas() throws Exception {
        return get("GameCanvas.instance");
    }

    void press(int key) throws Exception {
        Object c = canvas();
        Method m = type("KeyCanvas").getMethod("pressKey", int.class);
        onDisplay(() -> invoke(m, c, key));
    }

    void release(int key) throws Exception {
        Object c = canvas();
        Method m = type("KeyCanvas").getMethod("releaseKey", int.class);
        onDisplay(() -> invoke(m, c, key));
    }

    static void invoke(Method m, Object target, Object... args) {
        try {
            m.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Press and release, then let the game take the key. */
    void tap(int key) throws Exception {
        press(key);
        release(key);
        frames(2);
    }

    /** Holds a key for the given time. */
    void hold(int key, long ms) throws Exception {
        press(key);
        Thread.sleep(ms);
        release(key);
        frames(2);
    }

    /** Waits for n frames of the game loop. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++)
            onDisplay(() -> { });
    }

    int state() throws Exception {
        return num("GameEngine.screenState");
    }

    /** Polls until the condition holds, failing after the time limit. */
    void waitFor(String what, long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    void waitState(int s) throws Exception {
        waitFor("screen " + s + " (now " + state() + ")", 10000, () -> state() == s);
    }

    /** From the start to the title menu, with the vendor logo cut short and the menu taking keys. */
    void toMenu() throws Exception {
        waitFor("the vendor logo", 5000, () -> get("GameEngine.vendorImage") != null || state() > 0);
        frames(3); // one paint a frame from here
        if (state() == 0)
            set("GameEngine.delayUntil", System.currentTimeMillis() - 3001);
        waitState(2);
        set("GameEngine.delayUntil", System.currentTimeMillis() - 2100);
        frames(2);
    }

    /** Title menu to the stage list of a new standard game. */
    void newGame() throws Exception {
        toMenu();
        menu(0);
        tap(SOFT_LEFT);
        if (state() == 4)
            tap(SOFT_LEFT);
        waitState(9);
    }

    /** Reloads the stage list with the first n stages open. */
    void openStages(int n) throws Exception {
        set("GameEngine.levelCount", n);
        set("GameEngine.screenState", 8);
        waitState(9);
    }

    /** Stage list, briefing, objectives, then the mission of stage n (with no money to shop). */
    void mission(int n) throws Exception {
        set("GameEngine.menuIndex", n);
        throughBriefing();
        waitState(18);
    }

    /** Stage list, briefing, objectives, OK: the shop when there is money, else the mission. */
    void throughBriefing() throws Exception {
        waitFor("the stage list", 3000, () -> !is("GameEngine.hasNewLevels"));
        set("GameEngine.delayUntil", 0L);
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
    }

    /** Puts a sprite in the middle of a map cell. */
    void place(int i, int cellX, int cellY) throws Exception {
        onDisplay(() -> {
            try {
                sprite(i, "posX", cellX * 18 + 9);
                sprite(i, "posY", cellY * 18 + 9);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Title menu: highlight entry i and open it. */
    void menu(int i) throws Exception {
        for (int n = 0; num("GameEngine.menuIndex") != i; n++) {
            if (n > 8)
                throw new AssertionError("menu entry " + i + " cannot be highlighted");
            tap(DOWN);
        }
        tap(SOFT_LEFT);
    }
}
