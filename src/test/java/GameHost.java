import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as a phone would, sends keys through the host
 * and reads the canvas the host shows. The host loads the game through its own class loader, so
 * the game's classes are reached by reflection.
 */
final class GameHost {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7,
            KEY_5 = '5';

    final Object canvas;

    private final ClassLoader loader;

    private GameHost(Object canvas) {
        this.canvas = canvas;
        this.loader = canvas.getClass().getClassLoader();
    }

    /** Starts the MIDlet on a record store ("memory" or "file"); extra folders come first on its class path. */
    static GameHost start(String rms, String... firstPaths) {
        List<String> args = new ArrayList<>(List.of("--quiet", "--rms", rms));
        for (String path : firstPaths) {
            args.addAll(List.of("--appclasspath", path));
        }
        args.addAll(List.of("--appclasspath", "target/classes", "Midlet"));
        Object before = current();
        Headless.main(args.toArray(new String[0]));
        waitFor(20_000, () -> {
            Object shown = current();
            return shown != before && shown != null && shown.getClass().getName().equals("FeverCanvas");
        });
        return new GameHost(current());
    }

    private static Object current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        Displayable shown = display == null ? null : display.getCurrent();
        return shown;
    }

    /** Starts a game and answers the music prompt with the right soft key (sound off). */
    static GameHost toMenu(String rms) {
        GameHost game = start(rms);
        game.waitScene(16, 20_000);
        game.waitFor(5_000, () -> game.i("scrollOffset") == 14);
        game.press(RIGHT_SOFT);
        game.waitScene(12, 5_000);
        return game;
    }

    /** From the main menu into level select, with its first-run help overlay dismissed. */
    static GameHost toLevelSelect(String rms) {
        GameHost game = toMenu(rms);
        game.press(SELECT);
        game.waitScene(1, 5_000);
        game.press(SELECT);
        return game;
    }

    /** Starts the selected scene from level select and waits until play begins. */
    void play() {
        press(SELECT);
        waitScene(15, 5_000);
        waitFor(5_000, () -> i("animTimer") >= 200);
        press(SELECT);
        waitScene(3, 5_000);
    }

    /** Ends the game loop, which destroys the MIDlet. */
    void stop() {
        set("running", false);
        waitFor(5_000, this::destroyed);
    }

    boolean destroyed() {
        try {
            Field instance = loader.loadClass("Midlet").getField("instance");
            return instance.get(null) == null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** A press held over two frames and released, so the game sees it once. */
    void press(int key) {
        long frame = frame();
        down(key);
        waitFor(2_000, () -> frame() >= frame + 2);
        up(key);
        long released = frame();
        waitFor(2_000, () -> frame() >= released + 1);
    }

    void frames(int count) {
        long start = frame();
        waitFor(count * 200L + 2_000, () -> frame() >= start + count);
    }

    long frame() {
        return ((Number) get("frameCounter")).longValue();
    }

    void waitScene(int scene, long millis) {
        waitFor(millis, () -> i("sceneId") == scene);
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    Object get(String name) {
        return read(canvas.getClass(), canvas, name);
    }

    void set(String name, Object value) {
        try {
            field(canvas.getClass(), name).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of one of the game's classes as the host loaded it. */
    Object call(String className, String method, Object... args) {
        try {
            for (Method m : loader.loadClass(className).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(m.getDeclaringClass() == canvas.getClass() ? canvas : null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of one of the game's classes as the host loaded it. */
    Object field(String className, String name) {
        try {
            return read(loader.loadClass(className), null, name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Class<?> type, Object target, String name) {
        try {
            return field(type, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static void waitFor(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
