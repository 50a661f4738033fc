import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Competitions: league 256, cup 512, season 1024, European cups 2048, through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompetitionTest {

    @BeforeClass
    public static void boot() {
        GameDriver.toMainMenu();
        GameDriver.fast();
        // the first three matches would become the tutorial (enter 7, retryCount < 3); these tests are about competitions
        MainCanvas.retryCount = 3;
    }

    /** From the main menu into a new competition of the mode up to its first hub. */
    static void startNew(int mode) {
        GameDriver.awaitPhase(5, 5000);
        if (mode != 2048) {
            GameDriver.choose(6);
            GameDriver.awaitPhase(6, 5000);
            GameDriver.choose(9);
            GameDriver.awaitPhase(9, 5000);
        }
        GameDriver.chooseMode(mode);
        GameDriver.awaitPhase(27, 5000);
        // the shortest match length
        GameDriver.moveToToggle(0);
        for (int n = 0; n < 3 && MainCanvas.STATE_FLAGS[0] != 0; n++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(0, MainCanvas.STATE_FLAGS[0]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(29, 5000);
    }

    /** Back (right softkey) until the screen machine rests in the phase; a key lost to a busy frame is pressed again. */
    static void back(int phase) {
        for (int n = 0; n < 5 && !stable(phase); n++) {
            GameDriver.press(GameDriver.BACK);
            GameDriver.waitFor(() -> stable(phase), 2000);
        }
        GameDriver.awaitPhase(phase, 5000);
    }

    static boolean stable(int phase) {
        return MainCanvas.phase == phase && MainCanvas.nextPhase == phase;
    }

    /** Waits until the screen machine rests in one of the phases and returns it. */
    static int awaitAny(long millis, int... phases) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (int p : phases) {
                if (stable(p)) {
                    GameDriver.frames(2);
                    if (stable(p)) {
                        return p;
                    }
                }
            }
            GameDriver.frames(1);
        }
        throw new AssertionError("phase " + MainCanvas.phase + " is none of " + java.util.Arrays.toString(phases));
    }

    /** The user's result of the coming matchday without playing it (pre-match item #77), or forced: win / loss. */
    static void resultWithoutPlaying(Boolean win) {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(43, 10000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(44, 10000);
        GameDriver.choose(52);
        GameDriver.awaitPhase(52, 10000);
        if (win != null) {
            int own = MainCanvas.activeSide, other = 1 - own;
            MatchScreen.score[own] = win ? 2 : 0;
            MatchScreen.score[other] = win ? 0 : 2;
            MatchScreen.matchFlags = win ? own : other;
        }
        GameDriver.choose(37);
    }

    /** Plays the user's match for real: FIRE at every stop, continue at half time, on through the statistics. */
    static void playMatch() {
        GameDriver.choose(7);
        long t = System.currentTimeMillis();
        while (!stable(52) && System.currentTimeMillis() - t < 120000) {
            if (stable(48)) {
                GameDriver.awaitPhase(48, 5000);
                GameDriver.moveTo(a -> (a & 3) == 2);
            }
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.awaitPhase(52, 5000);
    }

    static int playedGames() {
        int sum = 0;
        for (int t = 0; t < MainCanvas.slotCount; t++) {
            sum += MainCanvas.tableStats[t * 7 + 1] + MainCanvas.tableStats[t * 7 + 2] + MainCanvas.tableStats[t * 7 + 3];
        }
        return sum;
    }

    /** Pause in the user's next match, save and quit (75), then start the game again as a fresh start would. */
    static void saveQuitAndRestart() {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(43, 10000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(44, 10000);
        GameDriver.choose(7);
        GameDriver.awaitPhase(63, 30000);
        // the pause key is read once the match runs
        for (int n = 0; n < 20 && !stable(62); n++) {
            GameDriver.press(GameDriver.BACK);
        }
        GameDriver.awaitPhase(62, 5000);
        GameDriver.choose(75);
        GameDriver.awaitPhase(75, 5000);
        GameDriver.choose(5);
        GameDriver.awaitPhase(5, 10000);
        // a fresh start: nothing of the competition in memory, the save mask as the config record gives it
        AiPlanner.resetState();
        MainCanvas.teamNames = null;
        MainCanvas.matchDay = 0;
        MainCanvas.selectedTeam = 0;
        MainCanvas.selectedTab = 0;
        MainCanvas.saveFlags = 0;
        MainCanvas.screenMode = 0;
        MainCanvas.introState = 0;
        MainCanvas.nextPhase = 66;
        GameDriver.awaitPhase(1, 20000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(4, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(5, 5000);
    }

    /** The saved competition of the mode offered by 28; "continue" (preselected) leads to the hub. */
    static void continueSaved(int mode, int hub) {
        if (mode != 2048) {
            GameDriver.choose(6);
            GameDriver.awaitPhase(6, 5000);
            GameDriver.choose(9);
            GameDriver.awaitPhase(9, 5000);
        }
        GameDriver.chooseRow(a -> (a & 12) == 8 && 1 << (a >> 11 & 15) == mode);
        GameDriver.awaitPhase(28, 5000);
        assertEquals(29, MainCanvas.currentMenu[MainCanvas.selectedRow]);
        assertEquals("Continue", MainCanvas.TEXT_TABLE[MainCanvas.ACTION_TABLE[29 * 3]]);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(hub, 10000);
    }

    static int[] state() {
        int[] out = new int[3 + MainCanvas.tableStats.length];
        out[0] = MainCanvas.matchDay;
        out[1] = MainCanvas.teamStats[MainCanvas.selectedTeam * 3];
        out[2] = MainCanvas.matchFlags;
        for (int n = 0; n < MainCanvas.tableStats.length; n++) {
            out[3 + n] = MainCanvas.tableStats[n];
        }
        return out;
    }

    /** From the main menu into a new league with the first team of the first list, up to its hub. */
    static void newLeague() {
        startNew(256);
        GameDriver.choose(42);
        GameDriver.awaitPhase(42, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(35, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(37, 5000);
    }

    @Test
    public void a1LeagueMatchdayIsPlayedAndTheTableUpdates() {
        newLeague();
        assertEquals(16, MainCanvas.slotCount);
        assertEquals(0, playedGames());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(43, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(44, 5000);
        playMatch();
        int own = MainCanvas.activeSide, goals = MatchScreen.score[own], against = MatchScreen.score[1 - own];
        GameDriver.choose(37);
        awaitAny(10000, 37);
        // first the results of the matchday: the user's pair carries the match's score, all 16 teams played
        int row = MainCanvas.playerIndex << 3;
        assertEquals(MatchScreen.score[0], MainCanvas.pairResults[row + 2]);
        assertEquals(MatchScreen.score[1], MainCanvas.pairResults[row + 3]);
        assertEquals(16, teamsInPairs());
        GameDriver.press(GameDriver.FIRE);
        awaitAny(10000, 37);
        assertNull(MainCanvas.pairResults);
        assertEquals(1, MainCanvas.matchDay);
        assertEquals(16, playedGames());
        int base = MainCanvas.selectedTeam * 7;
        assertEquals(goals, MainCanvas.tableStats[base + 4]);
        assertEquals(against, MainCanvas.tableStats[base + 5]);
        assertEquals(goals > against ? 3 : goals == against ? 1 : 0, MainCanvas.tableStats[base]);
    }

    @Test
    public void a2LeagueSaveQuitAndContinueAtTheSameMatchday() {
        int[] before = state();
        saveQuitAndRestart();
        continueSaved(256, 37);
        assertArrayEquals(before, state());
        assertEquals(16, MainCanvas.teamNames.length);
        // a save whose record is lost continues from an empty record, not from the config's
        MusicMidlet.display.callSerially(() -> MainCanvas.deleteRecord("lg"));
        back(9);
        GameDriver.chooseMode(256);
        GameDriver.awaitPhase(28, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(37, 10000);
        assertEquals(16, MainCanvas.teamNames.length);
        // Back after continue returns to 28, where the save stands; its new row deletes the save,
        // and Back from the settings skips 28 for the menu that opened it, where frames go on
        back(28);
        GameDriver.moveTo(a -> MainCanvas.currentMenu[MainCanvas.selectedRow] == 28);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(27, 5000);
        GameDriver.press(GameDriver.BACK);
        assertEquals(9, awaitAny(5000, 9, 28));
        int tick = MainCanvas.tickCounter;
        assertTrue(GameDriver.waitFor(() -> MainCanvas.tickCounter > tick + 10, 5000));
        assertEquals(0, MainCanvas.saveFlags & 1);
        // the list shown again follows the save flags: the same competition opens its settings
        GameDriver.chooseMode(256);
        GameDriver.awaitPhase(27, 5000);
        int settingsTick = MainCanvas.tickCounter;
        assertTrue(GameDriver.waitFor(() -> MainCanvas.tickCounter > settingsTick + 10, 5000));
        back(5);
        newLeague();
    }

    @Test
    public void a3LeaguePlayedToTheEndWinsTheTrophy() {
        while (MainCanvas.matchDay < 14) {
            resultWithoutPlaying(true);
            awaitAny(10000, 37);
            GameDriver.press(GameDriver.FIRE);
            awaitAny(10000, 37);
        }
        resultWithoutPlaying(true);
        awaitAny(10000, 53);
        assertTrue((MainCanvas.trophyFlags & 256) != 0);
        assertEquals(0, MainCanvas.saveFlags & 1);
        GameDriver.press(GameDriver.FIRE);
        awaitAny(10000, 37);
        assertEquals(MainCanvas.selectedTeam, MainCanvas.slotOrder[0]);
        GameDriver.press(GameDriver.FIRE);
        awaitAny(10000, 5);
    }

    static int teamsInPairs() {
        java.util.HashSet<Integer> teams = new java.util.HashSet<>();
        for (int n = 0; n < MainCanvas.rowCount << 1; n++) {
            teams.add((int) MainCanvas.pairTable[n]);
        }
        return teams.size();
    }

    static int teamsIn(int from, int to) {
        java.util.HashSet<Integer> ids = new java.util.HashSet<>();
        for (int n = from; n < to; n++) {
            ids.add(MainCanvas.teamStats[n * 3]);
        }
        return ids.size();
    }

    // ---- the rules, called directly (the game rests in the main menu meanwhile) ----

    @Test
    public void r1PairingsAreRoundRobinsAndGroupsPlayEachOtherOnce() {
        MainCanvas.matchFlags = 0;
        for (int teams : new int[]{4, 16, 20}) {
            // a 20-team league plays 38 matchdays, home and away swapped every matchday (flag 8, toggled by playRound)
            int days = teams == 20 ? 38 : teams - 1;
            int[][] met = new int[teams][teams];
            for (int day = 0; day < days; day++) {
                MainCanvas.matchDay = day;
                MainCanvas.matchFlags = (byte) (teams == 20 && (day & 1) != 0 ? 12 : 0);
                byte[] pairs = AiPlanner.buildPairing(teams / 2);
                boolean[] plays = new boolean[teams];
                for (int n = 0; n < teams; n += 2) {
                    assertFalse(plays[pairs[n]] || plays[pairs[n + 1]]);
                    plays[pairs[n]] = plays[pairs[n + 1]] = true;
                    met[pairs[n]][pairs[n + 1]]++;
                }
            }
            for (int a = 0; a < teams; a++) {
                for (int b = a + 1; b < teams; b++) {
                    assertEquals(teams + ": " + a + "-" + b, 1, met[a][b] + (teams == 20 ? 0 : met[b][a]));
                    if (teams == 20) {
                        assertEquals(1, met[b][a]);
                    }
                }
            }
        }
        // flag 8 swaps home and away
        MainCanvas.matchDay = 3;
        MainCanvas.matchFlags = 0;
        byte[] plain = AiPlanner.buildPairing(8);
        MainCanvas.matchFlags = 8;
        byte[] swapped = AiPlanner.buildPairing(8);
        for (int n = 0; n < 16; n += 2) {
            assertEquals(plain[n], swapped[n + 1]);
            assertEquals(plain[n + 1], swapped[n]);
        }
        MainCanvas.matchFlags = 0;
        MainCanvas.matchDay = 0;
    }

    static void sortRankings(int from, int to) throws Exception {
        java.lang.reflect.Method m = AiPlanner.class.getDeclaredMethod("sortRankings", int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, from, to);
    }

    static void team(int t, int points, int diff, int goals) {
        MainCanvas.tableStats[t * 7] = (short) points;
        MainCanvas.tableStats[t * 7 + 6] = (short) diff;
        MainCanvas.tableStats[t * 7 + 4] = (short) goals;
    }

    @Test
    public void r2RankingTiesAndTwoLeggedTies() throws Exception {
        MainCanvas.tableStats = new short[28];
        MainCanvas.slotOrder = new byte[4];
        MainCanvas.matchFlags = 0;
        team(0, 3, 1, 2);
        team(1, 3, 1, 3);
        team(2, 3, 2, 2);
        team(3, 4, -4, 0);
        sortRankings(0, 4);
        // points, then goal difference, then goals scored
        assertArrayEquals(new byte[]{3, 2, 1, 0}, MainCanvas.slotOrder);
        team(1, 3, 1, 2);
        sortRankings(0, 4);
        // a full tie keeps the earlier team
        assertArrayEquals(new byte[]{3, 2, 0, 1}, MainCanvas.slotOrder);
        // last group round with head-to-head (flag 2): team 1 beat team 0, so it is ahead despite the difference
        team(0, 3, 5, 5);
        MainCanvas.matchFlags = 3;
        MainCanvas.groupRoundCount = 6;
        MainCanvas.matchDay = 5;
        MainCanvas.savedState = new byte[18];
        MainCanvas.savedState[MainCanvas.HEAD_TO_HEAD_OFFSETS[0]] = -3;
        sortRankings(0, 4);
        assertArrayEquals(new byte[]{3, 2, 1, 0}, MainCanvas.slotOrder);
        MainCanvas.matchDay = 4;
        sortRankings(0, 4);
        assertArrayEquals(new byte[]{3, 0, 2, 1}, MainCanvas.slotOrder);

        // two legs: knockout stats are (round, home goals, away goals); aggregate, then away goals, else penalties
        MainCanvas.matchFlags = 14;
        assertTrue(AiPlanner.isSecondLeg());
        MainCanvas.matchFlags = 6;
        assertFalse(AiPlanner.isSecondLeg());
        MainCanvas.tableStats = new short[]{0, 2, 1, 0, 1, 1};
        assertEquals(0, AiPlanner.compareAggregate(0, 3, null));
        MainCanvas.tableStats = new short[]{0, 1, 1, 0, 2, 0};
        assertEquals(32, AiPlanner.compareAggregate(0, 3, null));
        assertEquals(33, AiPlanner.compareAggregate(3, 0, null));
        MainCanvas.tableStats = new short[]{0, 1, 1, 0, 1, 1};
        assertEquals(-1, AiPlanner.compareAggregate(0, 3, null));
        MainCanvas.tableStats = new short[]{0, 0, 1, 0, 2, 1};
        assertEquals(1, AiPlanner.compareAggregate(0, 3, null));
        MainCanvas.matchFlags = 0;
        MainCanvas.matchDay = 0;
    }

    @Test
    public void r3ByesFillTheKnockoutField() {
        // level 5 of the European cups: 48 group teams (12 groups) and 8 byes
        MainCanvas.screenMode = 2048;
        MainCanvas.selectedTab = 5;
        AiPlanner.initSession((byte) -1);
        assertEquals(56, MainCanvas.squadSize);
        MainCanvas.teamNames = new String[56];
        for (int n = 0; n < 56; n++) {
            MainCanvas.teamStats[n * 3] = 1000 + n;
            MainCanvas.teamNames[n] = "t" + n;
        }
        MainCanvas.selectedTeam = 53;
        MainCanvas.shuffleSlots();
        assertEquals(32, MainCanvas.slotCount);
        assertEquals(32, teamsIn(0, 32));
        assertEquals(1053, MainCanvas.teamStats[MainCanvas.selectedTeam * 3]);
        // group winners and runners-up meet crosswise: 1st of group 0 with 2nd of group 1, 2nd of group 0 with 1st of group 1
        assertEquals(1000, MainCanvas.teamStats[0]);
        assertEquals(1005, MainCanvas.teamStats[3]);
        assertEquals(1001, MainCanvas.teamStats[16 * 3]);
        assertEquals(1004, MainCanvas.teamStats[17 * 3]);
        assertEquals(0, MainCanvas.matchFlags & 9);
        MainCanvas.screenMode = 0;
    }

    /** saveProgress, scramble, loadProgress: the state must come back. */
    static void roundTrip(int mode, int tab, byte flags, int day) {
        AiPlanner.resetState();
        MainCanvas.screenMode = (short) mode;
        MainCanvas.selectedTab = tab;
        MainCanvas.matchDay = day;
        AiPlanner.initSession(flags);
        if (mode == 256 && tab >= 6) {
            // home and away swapped, as playRound leaves a 20-team league after an odd matchday
            MainCanvas.matchFlags = 12;
        }
        java.util.Random random = new java.util.Random(mode + tab);
        MainCanvas.selectedTeam = 1;
        MainCanvas.teamNames = new String[MainCanvas.squadSize];
        MainCanvas.teamStats[3] = 0;
        AiPlanner.loadBracket();
        int columns = (MainCanvas.matchFlags & 1) != 0 || (mode & 1280) != 0 ? 7 : 3;
        for (int t = 0; t < MainCanvas.tableStats.length / columns; t++) {
            int w = random.nextInt(day + 1), d = random.nextInt(day - w + 1), f = random.nextInt(30), a = random.nextInt(30);
            short[] row = columns == 7 ? new short[]{(short) (3 * w + d), (short) w, (short) d, (short) (day - w - d), (short) f, (short) a, (short) (f - a)}
                    : new short[]{(short) random.nextInt(3), (short) f, (short) a};
            System.arraycopy(row, 0, MainCanvas.tableStats, t * columns, columns);
        }
        if (MainCanvas.savedState != null) {
            random.nextBytes(MainCanvas.savedState);
        }
        if ((MainCanvas.matchFlags & 32) != 0) {
            for (int n = 0; n < MainCanvas.slotOrder.length; n++) {
                MainCanvas.slotOrder[n] = (byte) (MainCanvas.slotOrder.length - 1 - n);
            }
        }
        MainCanvas.sortedMarks = new int[]{5 << 23 | 77, 1 << 20 | 99};
        MainCanvas.secondHalf = mode == 1024;
        int[] before = state();
        int[] ids = new int[MainCanvas.squadSize];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = MainCanvas.teamStats[n * 3];
        }
        int[] pool = mode == 1024 ? MainCanvas.exchangePool.clone() : null;
        byte[] order = (MainCanvas.matchFlags & 32) != 0 ? MainCanvas.slotOrder.clone() : null;
        byte[] h2h = MainCanvas.savedState == null ? null : MainCanvas.savedState.clone();
        AiPlanner.saveProgress();
        int bit = mode == 256 ? 1 : mode == 512 ? 2 : mode == 1024 ? 4 : 8;
        assertTrue((MainCanvas.saveFlags & bit) != 0);

        AiPlanner.resetState();
        MainCanvas.teamNames = null;
        MainCanvas.matchDay = 0;
        MainCanvas.selectedTeam = 0;
        MainCanvas.selectedTab = 0;
        AiPlanner.loadProgress();
        assertEquals(tab, MainCanvas.selectedTab);
        assertArrayEquals(before, state());
        for (int n = 0; n < ids.length; n++) {
            assertEquals(ids[n], MainCanvas.teamStats[n * 3]);
            assertNotNull(MainCanvas.teamNames[n]);
        }
        if (pool != null) {
            assertArrayEquals(pool, MainCanvas.exchangePool);
        }
        assertArrayEquals(h2h, MainCanvas.savedState);
        if (order != null) {
            assertArrayEquals(order, MainCanvas.slotOrder);
        }
        assertEquals(mode == 1024, MainCanvas.secondHalf);
        assertArrayEquals(new int[]{5 << 23 | 77, 1 << 20 | 99}, MainCanvas.sortedMarks);
        AiPlanner.clearSavedData(false);
        assertEquals(0, MainCanvas.saveFlags & bit);
    }

    @Test
    public void r4SaveRecordRoundTrips() {
        roundTrip(256, 0, (byte) -1, 5);
        roundTrip(256, 6, (byte) -1, 20);
        roundTrip(1024, 0, (byte) -1, 7);
        roundTrip(512, 2, (byte) -1, 2);
        roundTrip(2048, 4, (byte) -1, 4);
        // knockout with the draw redone every round (48): the remaining slots and their order
        roundTrip(2048, 4, (byte) 54, 7);
        roundTrip(512, 7, (byte) -1, 2);
        MainCanvas.screenMode = 0;
        AiPlanner.resetState();
    }
}
