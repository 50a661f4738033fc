import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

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

    /** Starts the MIDlet and answers the first-start questions (first row each) up to the main menu. */
    public static void toMainMenu() {
        start();
        for (int phase : new int[]{0, 2, 1, 4}) {
            awaitPhase(phase, 20000);
            press(FIRE);
        }
        awaitPhase(5, 5000);
    }

    /** Runs frames as fast as the machine paints them (the game's logic counts frames, not time). */
    public static void fast() {
        Thread clock = new Thread(() -> {
            while (true) {
                MainCanvas.targetFps = 1000;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.setDaemon(true);
        clock.start();
    }

    /** As a player does when the ball lies still and loose in open play: runs the controlled player to it,
     *  trying each direction key and keeping the one that brings him nearer. */
    public static void chaseLooseBall() {
        Unit player = MatchScreen.teamUnits[MainCanvas.activeSide];
        if (MatchScreen.state != 2 || Camera.holder != null || (Camera.velX | Camera.velY) != 0 || player == null) {
            return;
        }
        for (int key : new int[]{UP, DOWN, LEFT, RIGHT}) {
            for (int tries = 0; tries < 8; tries++) {
                int before = MathUtil.approxLength(player.posX - Camera.posX, player.posY - Camera.posY);
                final int held = key;
                MusicMidlet.display.callSerially(() -> MusicMidlet.canvas.keyPressed(held));
                frames(6);
                MusicMidlet.display.callSerially(() -> MusicMidlet.canvas.keyReleased(held));
                frames(1);
                if (Camera.holder != null || MathUtil.approxLength(player.posX - Camera.posX, player.posY - Camera.posY) >= before) {
                    break;
                }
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
        // keys go in between two frames, as the device's event thread delivers them
        MusicMidlet.display.callSerially(() -> MusicMidlet.canvas.keyPressed(keyCode));
        frames(2);
        MusicMidlet.display.callSerially(() -> MusicMidlet.canvas.keyReleased(keyCode));
        frames(2);
    }

    /** Presses a key only while the game stays in the phase: checked on the event thread between two
     *  frames, so the next frame that reads the key is still that phase's. */
    public static void pressIn(int phase, int keyCode) {
        MusicMidlet.display.callSerially(() -> {
            if (MainCanvas.phase == phase && MainCanvas.nextPhase == phase) {
                MusicMidlet.canvas.keyPressed(keyCode);
            }
        });
        frames(2);
        MusicMidlet.display.callSerially(() -> MusicMidlet.canvas.keyReleased(keyCode));
        frames(2);
    }

    public static void press(int keyCode, int times) {
        while (times-- > 0) {
            press(keyCode);
        }
    }

    /** Moves the menu cursor down to the row that opens the phase, then selects it. */
    public static void choose(int phase) {
        chooseRow(action -> (action & 3) == 0 && (action >> 4 & 127) == phase);
    }

    /** Selects the game-mode row that sets screenMode to the mode. */
    public static void chooseMode(int mode) {
        chooseRow(action -> (action & 12) == 8 && 1 << (action >> 11 & 15) == mode);
    }

    public static void chooseRow(IntPredicate action) {
        moveTo(action);
        press(FIRE);
    }

    /** Moves the menu cursor down to the first row whose action passes. */
    public static void moveTo(IntPredicate action) {
        for (int n = 0; n <= MainCanvas.menuLength; n++) {
            if (action.test(MainCanvas.ACTION_TABLE[MainCanvas.currentMenu[MainCanvas.selectedRow] * 3 + 2])) {
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no such row in the menu of phase " + MainCanvas.phase);
    }

    /** Moves to the toggle row of STATE_FLAGS[flag]. */
    public static void moveToToggle(int flag) {
        moveTo(action -> (action & 3) == 1 && (action >> 4 & 127) == flag);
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
