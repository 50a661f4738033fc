import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The match screens and the modes that play one match, through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchModesTest {

    @BeforeClass
    public static void mainMenu() {
        GameDriver.toMainMenu();
        GameDriver.fast();
    }

    /** Plays on (FIRE at the set pieces, as a player would) until the match leaves for one of the phases. */
    static int playUntil(long millis, int... phases) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (int p : phases) {
                if (MainCanvas.phase == p && MainCanvas.nextPhase == p) {
                    GameDriver.frames(2);
                    return p;
                }
            }
            GameDriver.pressIn(63, GameDriver.FIRE);
            GameDriver.frames(10);
        }
        throw new AssertionError("match still in phase " + MainCanvas.phase + " state " + MatchScreen.state + " clock " + MatchScreen.clock + "/" + MatchScreen.limit + " mode " + MatchScreen.mode + " active " + MatchScreen.playActive + " holder " + (Camera.holder == null ? "-" : Camera.holder.side + ":" + Camera.holder.slot + " a" + Camera.holder.actionA) + " ball " + Camera.posX + "," + Camera.posY + " v " + Camera.velX + "," + Camera.velY);
    }

    /** The back softkey (also the pause key). The softkeys are cleared after every frame: the key goes
     *  in between two frames, as the device's event thread delivers it. */
    static void back() {
        MusicMidlet.display.callSerially(() -> MusicMidlet.canvas.keyPressed(GameDriver.BACK));
        GameDriver.frames(4);
    }

    /** Selects the menu's "back" row (continue). */
    static void chooseBack() {
        GameDriver.chooseRow(action -> (action & 2) != 0);
    }

    /** From the half-time menu on to the statistics after the final whistle (extra time after a draw). */
    static void playToFullTime() {
        int phase;
        while ((phase = playUntil(40000, 48, 49, 52)) == 48) {
            chooseBack();
        }
        assertTrue(MatchScreen.clock >= MatchScreen.limit);
        if (phase == 49) { // a FIRE for a set piece can go on past it too
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.awaitPhase(52, 5000);
    }

    /** Top scorers (50) from a match menu: a goal's row (one is scored if none fell) draws frame after frame; back returns. */
    static void topScorers(int menu) {
        if (MatchScreen.score[0] + MatchScreen.score[1] == 0) {
            // for the opponent: a win of the user's side would bring the unlock message (54) at full time
            MusicMidlet.display.callSerially(() -> RaceDirector.recordGoal(MainCanvas.inactiveSide, MatchScreen.units[10], 30));
        }
        GameDriver.choose(50);
        GameDriver.awaitPhase(50, 5000);
        int frame = MainCanvas.tickCounter;
        assertTrue(GameDriver.waitFor(() -> MainCanvas.tickCounter > frame + 10, 5000));
        back();
        GameDriver.awaitPhase(menu, 5000);
    }

    static void toMainMenu() {
        GameDriver.choose(5);
        GameDriver.awaitPhase(5, 5000);
        assertEquals(0L, MainCanvas.screenStack);
    }

    /** Swaps the first two players of the line-up (45) and changes the formation (46); back to the caller. */
    static void changeTeam(int menu) {
        GameDriver.choose(45);
        GameDriver.awaitPhase(45, 5000);
        int side = MainCanvas.sideOffset;
        Unit first = MainCanvas.players[side], second = MainCanvas.players[side + 1];
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertSame(second, MainCanvas.players[side]);
        assertSame(first, MainCanvas.players[side + 1]);
        back();
        GameDriver.awaitPhase(menu, 5000);
        GameDriver.choose(46);
        GameDriver.awaitPhase(46, 5000);
        int formation = MainCanvas.sideData[MainCanvas.activeSide][2];
        GameDriver.press(GameDriver.RIGHT);
        assertNotEquals(formation, MainCanvas.sideData[MainCanvas.activeSide][2]);
        back();
        GameDriver.awaitPhase(menu, 5000);
    }

    @Test
    public void a0ShortestMatchLength() {
        GameDriver.choose(14);
        GameDriver.awaitPhase(14, 5000);
        GameDriver.moveToToggle(0);
        while (MainCanvas.STATE_FLAGS[0] != 0) {
            GameDriver.press(GameDriver.LEFT);
        }
        GameDriver.moveTo(action -> (action & 3) != 1);
        back();
        GameDriver.awaitPhase(5, 5000);
    }

    @Test
    public void a1QuickMatchPlaysBothHalvesToFullTimeAndBack() {
        MainCanvas.retryCount = 3; // the first three matches are the tutorial (c2 covers it)
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.chooseMode(1);
        GameDriver.awaitPhase(63, 20000);
        assertEquals(1, MainCanvas.screenMode);
        assertTrue(MainCanvas.sideTeam[0] != -1 || MainCanvas.sideData[0] != null);
        assertEquals(48, playUntil(40000, 48));
        assertEquals(1, MatchScreen.mode);
        topScorers(48);
        chooseBack();
        GameDriver.awaitPhase(63, 20000);
        playToFullTime();
        topScorers(52);
        toMainMenu();
    }

    @Test
    public void b1FriendlyWithChosenTeamsKitsFormationAndLineUp() {
        MainCanvas.retryCount = 3;
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.chooseMode(2);
        GameDriver.awaitPhase(27, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(41, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(42, 5000);
        GameDriver.press(GameDriver.RIGHT);
        int own = MainCanvas.selectedRow;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(41, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(42, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(43, 5000);
        assertEquals(own, MainCanvas.sideTeam[MainCanvas.activeSide]);
        int kit = MainCanvas.sideOrder[0];
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(kit ^ 1, MainCanvas.sideOrder[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(44, 5000);
        changeTeam(44);
        Unit first = MainCanvas.players[MainCanvas.sideOffset];
        GameDriver.choose(7);
        GameDriver.awaitPhase(63, 20000);
        assertSame(first, MatchScreen.units[MainCanvas.activeSide * 11]);
        playToFullTime();
        toMainMenu();
    }

    /** Leaves a match through the pause menu's quit entry and its confirmation. */
    static void quit() {
        pause();
        GameDriver.choose(51);
        GameDriver.awaitPhase(51, 5000);
        toMainMenu();
    }

    @Test
    public void c1PracticeFromTheTrainingMenu() {
        GameDriver.choose(83);
        GameDriver.awaitPhase(83, 5000);
        GameDriver.chooseMode(4);
        for (int p : new int[]{41, 42, 43, 13}) {
            GameDriver.awaitPhase(p, 5000);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.awaitPhase(63, 20000);
        assertEquals(4, MainCanvas.screenMode);
        // practice has no clock and no final whistle: it ends through the pause menu
        for (int n = 0; n < 20; n++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(20);
        }
        assertEquals(0, MatchScreen.clock);
        assertEquals(63, MainCanvas.phase);
        quit();
    }

    @Test
    public void c2TutorialShowsAndAdvancesItsSteps() {
        GameDriver.choose(83);
        GameDriver.awaitPhase(83, 5000);
        GameDriver.chooseMode(16);
        GameDriver.awaitPhase(13, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(63, 20000);
        assertEquals(16, MainCanvas.screenMode);
        // each step shows its instructions (text 401 + step) and is played from a kick-off taken by the player
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end && MatchScreen.step < 6) {
            assertEquals(63, MainCanvas.phase);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(10);
        }
        assertEquals(6, MatchScreen.step);
        assertEquals(401 + MatchScreen.step, MainCanvas.titleIndex);
        quit();
    }

    @Test
    public void c3FirstMatchesAreTheTutorialThenTheChosenModeComesBack() {
        MainCanvas.retryCount = 0;
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.chooseMode(1);
        GameDriver.awaitPhase(63, 20000);
        assertEquals(16, MainCanvas.screenMode);
        assertEquals(1, MainCanvas.savedMode);
        assertEquals(1, MainCanvas.retryCount);
        // the last instructions stand: the tutorial ends when they are read (its steps: c2)
        MatchScreen.step = 11;
        assertEquals(49, playUntil(20000, 49));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(52, 5000);
        GameDriver.choose(7); // rematch
        GameDriver.awaitPhase(71, 5000);
        GameDriver.press(GameDriver.FIRE);
        // the quick match comes back and is again the tutorial (the second of three)
        GameDriver.awaitPhase(63, 20000);
        assertEquals(16, MainCanvas.screenMode);
        assertEquals(1, MainCanvas.savedMode);
        assertEquals(2, MainCanvas.loadRecord("cnf")[7]);
        quit();
    }

    @Test
    public void d1PenaltyShootOut() {
        MainCanvas.retryCount = 3;
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.choose(67);
        GameDriver.awaitPhase(67, 5000);
        GameDriver.chooseMode(128);
        for (int p : new int[]{41, 42, 41, 42, 43}) {
            GameDriver.awaitPhase(p, 5000);
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.awaitPhase(13, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(63, 20000);
        assertEquals(128, MainCanvas.screenMode);
        assertEquals(52, playUntil(40000, 52)); // the shoot-out ends on the full-time menu
        // the penalties scored (low byte of score[2 + side] and what stays of the first five kicks) decide
        assertNotEquals((MatchScreen.score[2] & 255) + MatchScreen.score[4], (MatchScreen.score[3] & 255) + MatchScreen.score[5]);
        toMainMenu();
    }

    /** Pauses the match with the pause key. */
    static void pause() {
        back();
        GameDriver.awaitPhase(62, 5000);
    }

    /** Continue: back into the match (through the reload 64 after a menu that freed the match graphics). */
    static void resume() {
        int clock = MatchScreen.clock, goals = MatchScreen.score[0] + MatchScreen.score[1];
        int frame = MainCanvas.tickCounter;
        chooseBack();
        assertTrue(GameDriver.waitFor(() -> MainCanvas.phase == 63 && !MatchScreen.loading, 20000));
        // the frames of the key press run on: the clock goes on from where it stood
        assertTrue(MatchScreen.clock >= clock && MatchScreen.clock - clock <= MainCanvas.tickCounter - frame);
        assertEquals(goals, MatchScreen.score[0] + MatchScreen.score[1]);
    }

    @Test
    public void e1PauseMenuEntries() {
        MainCanvas.retryCount = 3;
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.chooseMode(1);
        GameDriver.awaitPhase(63, 20000);
        for (int n = 0; n < 30 && MatchScreen.clock < 300; n++) {
            GameDriver.press(GameDriver.FIRE);
            GameDriver.frames(20);
        }
        pause();
        resume();
        pause();
        GameDriver.choose(14);
        GameDriver.awaitPhase(14, 5000);
        back();
        GameDriver.awaitPhase(62, 5000);
        GameDriver.choose(16);
        GameDriver.awaitPhase(16, 5000);
        back();
        GameDriver.awaitPhase(62, 5000);
        resume();
        pause();
        GameDriver.choose(47);
        GameDriver.awaitPhase(47, 5000);
        changeTeam(47);
        Unit first = MainCanvas.players[MainCanvas.sideOffset];
        back();
        GameDriver.awaitPhase(62, 5000);
        resume();
        assertSame(first, MatchScreen.units[MainCanvas.activeSide * 11]);
        GameDriver.frames(100);
        pause();
        GameDriver.choose(16);
        GameDriver.awaitPhase(16, 5000);
        back();
        GameDriver.awaitPhase(62, 5000);
        GameDriver.choose(64);
        assertTrue(GameDriver.waitFor(() -> MainCanvas.phase == 63 && !MatchScreen.loading, 20000));
        assertEquals(0, MatchScreen.clock);
        assertEquals(0, MatchScreen.score[0] + MatchScreen.score[1]);
        GameDriver.frames(100);
        quit();
    }
}
