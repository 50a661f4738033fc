import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the real MIDlet once per test JVM in MicroEmulator's headless device and drives it by keys. */
public final class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    private static boolean started;

    private GameDriver() {
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            Thread host = new Thread(() -> Headless.main(new String[]{"--usesystemclassloader", "MusicMidlet", "--propertiesjad", "football.jad"}));
            host.setDaemon(true);
            host.start();
            if (!waitFor(() -> MusicMidlet.canvas != null && MainCanvas.tickCounter > 2, 30000)) {
                throw new AssertionError("the MIDlet did not start");
            }
        }
    }

    /** Lets n frames run. */
    public static void frames(int n) {
        final int until = MainCanvas.tickCounter + n;
        waitFor(() -> MainCanvas.tickCounter >= until, 60000L + n * 200L);
    }

    /** Presses and releases one key (MIDP key code: the constants above or '0'..'9', '*', '#'). */
    public static void press(int keyCode) {
        MusicMidlet.canvas.keyPressed(keyCode);
        frames(2);
        MusicMidlet.canvas.keyReleased(keyCode);
        frames(2);
    }

    public static void press(int keyCode, int times) {
        while (times-- > 0) {
            press(keyCode);
        }
    }

    /** Waits until the screen machine stands in the phase; fails with the phase it stands in. */
    public static void awaitPhase(int phase, long millis) {
        if (!waitFor(() -> MainCanvas.phase == phase && MainCanvas.nextPhase == phase, millis)) {
            throw new AssertionError("expected phase " + phase + " but it is " + MainCanvas.phase);
        }
        frames(2);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
