/*
 * Drives the running game through three competition modes, mode values 512, 1024 and 2048, by
 * pressing keys and choosing menu entries through GameDriver, then checks static fields of
 * MainCanvas after each step. All tests share one game session and run in name order, so each test
 * starts from the phase the previous one left: the b tests play the cup, the c tests the season
 * and the d tests the European cup. In each mode the first test starts the competition and plays
 * one matchday. The second saves, quits, restarts and compares state snapshots, and the third
 * plays on further. CompetitionTest supplies the start, result, wait and snapshot helpers.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Competitions, second part: the cup (512), the season in two halves (1024) and the European cups (2048). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompetitionCupsTest {

    @BeforeClass
    public static void boot() {
        // Runs CompetitionTest's start-up once for the whole class, so the game is already running
        // when b1 begins.
        CompetitionTest.boot();
    }

    @Test
    public void b1CupGroupMatchdayUpdatesTheGroupTables() {
        CompetitionTest.startNew(512);
        GameDriver.choose(33);
        GameDriver.awaitPhase(33, 5000);
        GameDriver.choose(42);
        GameDriver.awaitPhase(42, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(35, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(38, 5000);
        // The 32 slots are the eight groups of four that the loop below walks with a step of 4.
        assertEquals(32, MainCanvas.slotCount);
        assertEquals(1, MainCanvas.matchFlags & 1);
        // teamsIn returning 32 over 32 entries means no team fills two slots.
        assertEquals(32, CompetitionTest.teamsIn(0, 32));
        CompetitionTest.resultWithoutPlaying(true);
        CompetitionTest.awaitAny(10000, 37);
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 38);
        assertEquals(1, MainCanvas.matchDay);
        assertEquals(32, CompetitionTest.playedGames());
        // tableStats holds seven values per team here, so the user's row starts at selectedTeam *
        // 7.
        assertEquals(3, MainCanvas.tableStats[MainCanvas.selectedTeam * 7]);
        // every group of four played two matches among itself
        for (int g = 0; g < 32; g += 4) {
            int goals = 0;
            for (int t = g; t < g + 4; t++) {
                // For group g = 8 this reads indices 62, 69, 76 and 83, offset 6 of rows 8 to 11,
                // and their sum must cancel to zero.
                goals += MainCanvas.tableStats[t * 7 + 6];
            }
            assertEquals(0, goals);
        }
    }

    @Test
    public void b2CupSaveQuitAndContinueAtTheSameMatchday() {
        // continueSaved must reload mode 512 and land on phase 38, the phase b1 ended on, for the
        // snapshots to match.
        int[] before = CompetitionTest.state();
        CompetitionTest.saveQuitAndRestart();
        CompetitionTest.continueSaved(512, 38);
        assertArrayEquals(before, CompetitionTest.state());
    }

    @Test
    public void b3CupThroughTheGroupsIntoTheBracketAndKnockedOut() {
        // Each pass posts one matchday result and goes through phase 37 back to 38, stopping once
        // matchday 3 is reached.
        while (MainCanvas.matchDay < 3) {
            CompetitionTest.resultWithoutPlaying(true);
            CompetitionTest.awaitAny(10000, 37);
            GameDriver.press(GameDriver.FIRE);
            CompetitionTest.awaitAny(10000, 38);
        }
        // teamStats keeps three values per slot with the team id first, and this id is checked
        // after the draw below.
        int own = MainCanvas.teamStats[MainCanvas.selectedTeam * 3];
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 36);
        assertEquals(16, MainCanvas.slotCount);
        assertEquals(16, CompetitionTest.teamsIn(0, 16));
        // After the field shrinks from 32 to 16, the user's slot index must still hold the same
        // team id.
        assertEquals(own, MainCanvas.teamStats[MainCanvas.selectedTeam * 3]);
        CompetitionTest.resultWithoutPlaying(true);
        CompetitionTest.awaitAny(10000, 37);
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 36);
        assertEquals(4, MainCanvas.matchDay);
        int alive = 0;
        for (int t = 0; t < 16; t++) {
            // In this phase tableStats is read with a stride of three, and exactly half of the 16
            // rows must have 1 at offset 0.
            alive += MainCanvas.tableStats[t * 3] == 1 ? 1 : 0;
        }
        assertEquals(8, alive);
        // A false result leads to phase 55 instead of 37, after which bit value 2 of saveFlags
        // must be clear.
        CompetitionTest.resultWithoutPlaying(false);
        CompetitionTest.awaitAny(10000, 55);
        assertEquals(0, MainCanvas.saveFlags & 2);
        // the team database of the competition, from the user's team on
        GameDriver.choose(32);
        GameDriver.awaitPhase(32, 10000);
        // The team list opens at the user's team, and RIGHT wraps modulo squadSize, so with
        // selectedTeam equal to squadSize - 1 the index becomes 0.
        assertEquals(MainCanvas.selectedTeam, MainCanvas.menuIndex);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals((MainCanvas.selectedTeam + 1) % MainCanvas.squadSize, MainCanvas.menuIndex);
        CompetitionTest.back(55);
        // Leaves the game at phase 5 for the season tests.
        GameDriver.choose(5);
        CompetitionTest.awaitAny(10000, 5);
    }

    @Test
    public void c1SeasonMatchdayUpdatesTheTable() {
        CompetitionTest.startNew(1024);
        GameDriver.choose(42);
        GameDriver.awaitPhase(42, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(35, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(37, 5000);
        assertEquals(16, MainCanvas.slotCount);
        // the exchange pool: 16 more teams, none of them in the table
        java.util.HashSet<Integer> ids = new java.util.HashSet<>();
        for (int n = 0; n < 16; n++) {
            // Sixteen ids come from the table and sixteen from the pool, so a set size of 32 also
            // rules out repeats inside either list.
            ids.add(MainCanvas.teamStats[n * 3]);
            ids.add(MainCanvas.exchangePool[n]);
        }
        assertEquals(32, ids.size());
        CompetitionTest.resultWithoutPlaying(true);
        CompetitionTest.awaitAny(10000, 37);
        GameDriver.press(GameDriver.FIRE);
        // Unlike the cup, the season returns to phase 37 between matchdays.
        CompetitionTest.awaitAny(10000, 37);
        assertEquals(1, MainCanvas.matchDay);
        assertEquals(16, CompetitionTest.playedGames());
    }

    @Test
    public void c2SeasonSaveQuitAndContinueAtTheSameMatchday() {
        int[] before = CompetitionTest.state();
        // Cloned so that the check compares the reloaded pool with the saved contents and not one
        // array with itself.
        int[] pool = MainCanvas.exchangePool.clone();
        CompetitionTest.saveQuitAndRestart();
        CompetitionTest.continueSaved(1024, 37);
        assertArrayEquals(before, CompetitionTest.state());
        assertArrayEquals(pool, MainCanvas.exchangePool);
    }

    @Test
    public void c3SeasonEndsWithPromotionAndTheNextSeasonStarts() {
        // Fourteen matchdays run in this loop, and the next result leads to phase 53 with a half
        // switch pending instead of 37.
        while (MainCanvas.matchDay < 14) {
            CompetitionTest.resultWithoutPlaying(true);
            CompetitionTest.awaitAny(10000, 37);
            GameDriver.press(GameDriver.FIRE);
            CompetitionTest.awaitAny(10000, 37);
        }
        CompetitionTest.resultWithoutPlaying(true);
        CompetitionTest.awaitAny(10000, 53);
        assertTrue(MainCanvas.halfSwitchPending);
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 37);
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 37);
        assertEquals(15, MainCanvas.matchDay);
        int own = MainCanvas.teamStats[MainCanvas.selectedTeam * 3];
        // slotOrder lists slots by table place: if slotOrder[0] is the user, the other team is
        // read from slotOrder[1], otherwise from slotOrder[0], each at stride three.
        int second = MainCanvas.teamStats[MainCanvas.slotOrder[MainCanvas.slotOrder[0] == MainCanvas.selectedTeam ? 1 : 0] * 3];
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 55);
        // The first entry of the menu at phase 55 must be 75 before entry 37 is chosen to go on.
        assertEquals(75, MainCanvas.currentMenu[0]);
        GameDriver.choose(37);
        CompetitionTest.awaitAny(10000, 37);
        // next season, in the other half: the two promoted stay, the other 14 come from the pool
        assertEquals(0, MainCanvas.matchDay);
        assertTrue(MainCanvas.secondHalf);
        assertEquals(0, CompetitionTest.playedGames());
        assertEquals(own, MainCanvas.teamStats[MainCanvas.selectedTeam * 3]);
        int kept = 0;
        for (int n = 0; n < 16; n++) {
            int id = MainCanvas.teamStats[n * 3];
            // A count of 2 means both ids kept earlier are among the 16 slots of the new season.
            kept += id == own || id == second ? 1 : 0;
        }
        assertEquals(2, kept);
        CompetitionTest.resultWithoutPlaying(true);
        CompetitionTest.awaitAny(10000, 37);
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 37);
        assertEquals(1, MainCanvas.matchDay);
        // Back at phase 5, where d1 expects to start.
        CompetitionTest.back(5);
    }

    static void toHub() {
        // A leg can begin at phase 31, 36 or 38, and only 31 needs entry 39 chosen before play
        // goes on.
        int p = CompetitionTest.awaitAny(10000, 31, 36, 38);
        if (p == 31) {
            GameDriver.choose(39);
            GameDriver.awaitPhase(39, 5000);
        }
    }

    @Test
    public void d1EuropeanCupGroupMatchday() {
        GameDriver.awaitPhase(5, 5000);
        GameDriver.chooseMode(2048);
        GameDriver.awaitPhase(27, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(29, 5000);
        // Picks a row whose value has bit values 4 and 8 both set and whose four bits from bit 11
        // read 5, for example 5 << 11 | 12 = 10252.
        GameDriver.chooseRow(a -> (a & 12) == 12 && (a >> 11 & 15) == 5);
        GameDriver.awaitPhase(41, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(42, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(35, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(38, 5000);
        // Of the 56 distinct teams, 56 - 48 leaves eight without a group slot.
        assertEquals(48, MainCanvas.slotCount);
        assertEquals(56, MainCanvas.squadSize);
        assertEquals(56, CompetitionTest.teamsIn(0, 56));
        CompetitionTest.resultWithoutPlaying(true);
        CompetitionTest.awaitAny(10000, 37);
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 38);
        assertEquals(1, MainCanvas.matchDay);
        assertEquals(48, CompetitionTest.playedGames());
    }

    @Test
    public void d2EuropeanCupSaveQuitAndContinueAtTheSameMatchday() {
        int[] before = CompetitionTest.state();
        CompetitionTest.saveQuitAndRestart();
        CompetitionTest.continueSaved(2048, 38);
        assertArrayEquals(before, CompetitionTest.state());
    }

    @Test
    public void d3EuropeanCupByesJoinTheKnockoutAndTheTrophyIsWon() {
        // Six group matchdays are played with the same result-and-confirm cycle as the cup.
        while (MainCanvas.matchDay < 6) {
            CompetitionTest.resultWithoutPlaying(true);
            CompetitionTest.awaitAny(10000, 37);
            GameDriver.press(GameDriver.FIRE);
            CompetitionTest.awaitAny(10000, 38);
        }
        GameDriver.press(GameDriver.FIRE);
        // After the last group matchday, FIRE leads to phase 31.
        CompetitionTest.awaitAny(10000, 31);
        // 24 from the groups and the 8 byes: 32 different teams
        assertEquals(32, MainCanvas.slotCount);
        assertEquals(32, CompetitionTest.teamsIn(0, 32));
        int legs = 0;
        // Each pass reaches the hub, posts one result and counts it as a leg, and phase 53 ends
        // the loop, otherwise FIRE continues.
        while (true) {
            toHub();
            CompetitionTest.resultWithoutPlaying(true);
            legs++;
            if (CompetitionTest.awaitAny(10000, 37, 53) == 53) {
                break;
            }
            GameDriver.press(GameDriver.FIRE);
        }
        assertEquals(9, legs);
        // At phase 53 bit value 128 of trophyFlags must be set and bit value 8 of saveFlags clear.
        assertTrue((MainCanvas.trophyFlags & 128) != 0);
        assertEquals(0, MainCanvas.saveFlags & 8);
        GameDriver.press(GameDriver.FIRE);
        CompetitionTest.awaitAny(10000, 37);
        GameDriver.press(GameDriver.FIRE);
        // Two presses lead back through phase 37 to phase 5.
        CompetitionTest.awaitAny(10000, 5);
    }
}
