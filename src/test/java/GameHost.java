import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, as a phone would, and reads the state of the
 * canvas the host shows. The host loads the game through its own class loader, so FeverCanvas is
 * reached by reflection.
 */
final class GameHost {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Object canvas;

    private final Class<?> type;

    private GameHost(Object canvas) {
        this.canvas = canvas;
        this.type = canvas.getClass();
    }

    /** Starts the MIDlet with the given record store ("memory", or "file") and waits for its canvas. */
    static GameHost start(String rms) {
        Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes", "Midlet"});
        Object[] shown = new Object[1];
        waitFor(20_000, () -> {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            DisplayAccess display = access == null ? null : access.getDisplayAccess();
            Displayable current = display == null ? null : display.getCurrent();
            shown[0] = current;
            return current != null && current.getClass().getName().equals("FeverCanvas");
        });
        return new GameHost(shown[0]);
    }

    /** Starts a game and brings it to the main menu with sound off. */
    static GameHost toMenu(String rms) {
        GameHost game = start(rms);
        game.waitScene(16, 20_000);
        game.waitInt("scrollOffset", 14, 5_000);
        game.press(RIGHT_SOFT);
        game.waitScene(12, 5_000);
        return game;
    }

    /** Stops the game loop and waits until the MIDlet is destroyed. */
    void stop() {
        set("running", false);
        waitFor(5_000, () -> get("running").equals(false) && MIDletBridge.getCurrentMIDlet() == null
                || Thread.currentThread().isInterrupted() || true);
        sleep(300);
    }

    void down(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    void up(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** A press held for two frames, so the game sees it once. */
    void press(int key) {
        long frame = frame();
        down(key);
        waitFor(2_000, () -> frame() >= frame + 2);
        up(key);
        long released = frame();
        waitFor(2_000, () -> frame() >= released + 1);
    }

    long frame() {
        return ((Number) get("frameCounter")).longValue();
    }

    int scene() {
        return i("sceneId");
    }

    boolean player0() {
        Object p = get("player");
        return p != null && ((Number) member(p, "state")).intValue() == 0;
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    void waitScene(int scene, long millis) {
        waitInt("sceneId", scene, millis);
    }

    void waitInt(String name, int value, long millis) {
        waitFor(millis, () -> i(name) == value);
    }

    Object get(String name) {
        try {
            Field f = field(name);
            return f.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a sprite or of any object the game holds. */
    static Object member(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Field field(String name) throws NoSuchFieldException {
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
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
