/*
 * Drives the real MIDlet through GameDriver by pressing keys and waiting for MainCanvas phase
 * numbers, then checks STATE_FLAGS and the saved "cnf" record. All tests share one running game,
 * and NAME_ASCENDING fixes their order as a1, b1, c1. Each later test begins by waiting for phase
 * 5, the phase the one before it ends in.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up, options and help, through the real MIDlet in MicroEmulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    /**
     * The game is launched once for the whole class, so state carries over from one test to the
     * next.
     */
    @BeforeClass
    public static void firstStart() {
        GameDriver.start();
    }


    @Test
    public void a1FirstStartAsksLanguageControlsAndSoundThenSavesTheChoices() {
        GameDriver.awaitPhase(0, 20000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(2, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(1, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(4, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(5, 5000);
        // The three answers just given are stored in bytes 4 to 6 of the record, and byte 6 packs
        // several settings as bits.
        byte[] cnf = MainCanvas.loadRecord("cnf");
        assertTrue(cnf[4] != 0);
        assertEquals(1, cnf[5]);
        assertEquals(1, cnf[6] & 1);

        // the next start reads "cnf" and skips language and controls
        MainCanvas.introState = 0;
        // Zeroing flag 4 before the simulated restart means the check that it is 1 again can only
        // pass if the value was read back from "cnf".
        MainCanvas.STATE_FLAGS[4] = 0;
        MainCanvas.nextPhase = 66;
        GameDriver.awaitPhase(1, 10000);
        assertEquals(1, MainCanvas.STATE_FLAGS[4]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(4, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(5, 5000);
    }

    /**
     * Reads MusicMidlet's private static player field by reflection, so the test can see whether
     * the sound toggle created the player or dropped it.
     */
    private static Object player() throws Exception {
        java.lang.reflect.Field field = MusicMidlet.class.getDeclaredField("player");
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void b1OptionsChangeAndPersist() throws Exception {
        GameDriver.awaitPhase(5, 5000);
        GameDriver.choose(14);
        GameDriver.awaitPhase(14, 5000);
        GameDriver.moveToToggle(6);
        // Two presses of RIGHT return flag 6 to its starting value, and after each press player
        // must be non-null exactly when the flag is 1.
        int sound = MainCanvas.STATE_FLAGS[6];
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1 - sound, MainCanvas.STATE_FLAGS[6]);
        assertEquals(MainCanvas.STATE_FLAGS[6] == 1, player() != null);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(sound, MainCanvas.STATE_FLAGS[6]);
        assertEquals(sound == 1, player() != null);

        GameDriver.moveToToggle(2);
        int difficulty = MainCanvas.STATE_FLAGS[2];
        GameDriver.press(GameDriver.RIGHT);
        assertNotEquals(difficulty, MainCanvas.STATE_FLAGS[2]);
        GameDriver.moveToToggle(10);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, MainCanvas.STATE_FLAGS[10]);

        // The old table reference is kept so the test can prove a new table replaced it. Phase 61
        // opens on row 1, so DOWN then FIRE picks row 2, which flag 4 then holds.
        String[] texts = MainCanvas.TEXT_TABLE;
        GameDriver.choose(61);
        GameDriver.awaitPhase(61, 5000);
        assertEquals(1, MainCanvas.selectedRow);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(14, 5000);
        assertEquals(2, MainCanvas.STATE_FLAGS[4]);
        assertNotSame(texts, MainCanvas.TEXT_TABLE);

        // Going back to phase 5 is what saves the record. Byte 5 follows flag 4 (2), bit 0 of byte
        // 6 must now be 0, and bits 2 and 3 of byte 6 hold flag 2.
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(5, 5000);
        byte[] cnf = MainCanvas.loadRecord("cnf");
        assertEquals(2, cnf[5]);
        assertEquals(0, cnf[6] & 1);
        assertEquals(MainCanvas.STATE_FLAGS[2], cnf[6] >> 2 & 3);
    }

    @Test
    public void c1HelpPagesOpenScrollAndGoBack() {
        GameDriver.awaitPhase(5, 5000);
        GameDriver.choose(16);
        GameDriver.awaitPhase(16, 5000);
        GameDriver.choose(17);
        GameDriver.awaitPhase(17, 5000);
        GameDriver.choose(20);
        GameDriver.awaitPhase(20, 5000);
        // Each BACK climbs one level, from 20 to 17 to 16, and later from 23 to 16 to 5.
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(17, 5000);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(16, 5000);
        GameDriver.choose(23);
        GameDriver.awaitPhase(23, 5000);
        int page = MainCanvas.scrollTop;
        GameDriver.press(GameDriver.RIGHT);
        assertNotEquals(page, MainCanvas.scrollTop);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(16, 5000);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(5, 5000);
    }
}
