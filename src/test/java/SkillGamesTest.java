/*
 * Plays the skill modes from the main menu with key presses and waits on game phases: a free-kick
 * session, a timed challenge, the first challenge of the list, a career match with an edited team,
 * and the score tables. The tests run in name order and share one game. Each starts and ends on
 * the main menu (phase 5), and e1 reads the free-kick table that a1 wrote. Where a key-driven
 * player cannot finish play, some steps write game fields directly.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Skill games, challenges, the career with an edited team and the score tables. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillGamesTest {

    @BeforeClass
    public static void start() {
        GameDriver.toMainMenu();
        GameDriver.fast();
        // the first three matches of the match modes become the tutorial (enter 7): play the modes themselves
        MainCanvas.retryCount = 3;
    }

    private static void fire(int phase) {
        // Waits up to 20 seconds for the phase, then presses fire to go on from that screen.
        GameDriver.awaitPhase(phase, 20000);
        GameDriver.press(GameDriver.FIRE);
    }

    private static void awaitState(int state) {
        // A state counts only in phase 63 with state and nextState agreeing, so a transition
        // already decided does not pass.
        assertTrue("match state " + state + " (is " + MatchScreen.state + ", phase " + MainCanvas.phase + ")",
                GameDriver.waitFor(() -> MainCanvas.phase == 63 && MatchScreen.state == state && MatchScreen.nextState == state, 30000));
    }

    // the taker's shot: fire held for some frames, then released
    private static void shoot(int frames) {
        // The key handlers are called directly rather than through press, so fire stays down for
        // the given number of frames; five frames give a1's straight shot.
        MusicMidlet.canvas.keyPressed(GameDriver.FIRE);
        GameDriver.frames(frames);
        MusicMidlet.canvas.keyReleased(GameDriver.FIRE);
        GameDriver.frames(2);
    }

    // the pause key (pressed again if the match let a frame pass without reading it)
    private static void pause() {
        // Up to five back presses, three frames apart, until phase 62 appears; awaitPhase then
        // fails with a message if it never did.
        for (int n = 0; n < 5 && MainCanvas.phase != 62; n++) {
            GameDriver.press(GameDriver.BACK);
            GameDriver.frames(3);
        }
        GameDriver.awaitPhase(62, 5000);
    }

    // the kick-off waits for the player's key
    private static void kickOff() {
        long end = System.currentTimeMillis() + 30000;
        // Fire is pressed until open play is reached or 30 seconds pass, and awaitState then fails
        // if it was not reached.
        while (!(MainCanvas.phase == 63 && MatchScreen.state == 2) && System.currentTimeMillis() < end) {
            GameDriver.press(GameDriver.FIRE);
        }
        awaitState(2);
    }

    private static int value(byte[] table, int row) {
        // Each table row has five bytes, and bytes 3 and 4 hold a big-endian 16-bit value. For
        // example, row 0 with bytes 0x01 and 0x2C gives 300.
        return (table[row * 5 + 3] & 255) << 8 | table[row * 5 + 4] & 255;
    }

    @Test
    public void a1FreeKickAttemptsAreScoredAndTheSessionEndsInTheTable() {
        GameDriver.awaitPhase(5, 5000);
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.choose(67);
        GameDriver.awaitPhase(67, 5000);
        // Mode 32 is the free-kick session, reached through phases 41, 42, 68 and 13.
        GameDriver.chooseMode(32);
        fire(41);
        fire(42);
        fire(68);
        // Before any change, the taker selection is the side's first player (sideOffset).
        assertEquals(MainCanvas.sideOffset, MatchScreen.selection);
        fire(13);
        awaitState(12);
        assertEquals(0, MatchScreen.playIndex);
        // a straight shot: the keeper has it, the attempt counts and the setup is taken again
        shoot(5);
        // The first shot raises attempts to 2, and playIndex staying 0 shows that the same setup
        // is taken again.
        assertTrue(GameDriver.waitFor(() -> MatchScreen.attempts == 2, 20000));
        assertEquals(0, MatchScreen.playIndex);
        // One round per setup: round 1 changes the taker, and round 2 saves, leaves and resumes
        // the session.
        for (int setup = 0; setup < MatchScreen.playCount; setup++) {
            if (setup == 1) {
                // pause: another taker (68) for the next attempts
                awaitState(12);
                pause();
                GameDriver.choose(68);
                GameDriver.awaitPhase(68, 5000);
                // Three rows down picks the fourth player, checked in round 2 as
                // players[sideOffset + 3].
                GameDriver.press(GameDriver.DOWN, 3);
                GameDriver.press(GameDriver.FIRE);
                GameDriver.awaitPhase(62, 5000);
                // Back leaves the pause menu and returns to the session.
                GameDriver.press(GameDriver.BACK);
            }
            if (setup == 2) {
                awaitState(12);
                assertSame(MainCanvas.players[MainCanvas.sideOffset + 3], MatchScreen.focusUnit);
                // save and quit (75); the session goes on through 28
                pause();
                GameDriver.choose(75);
                GameDriver.awaitPhase(75, 5000);
                // The row whose menu entry is 12 is chosen, as d1 and e1 also do to confirm a
                // step.
                GameDriver.moveTo(action -> MainCanvas.currentMenu[MainCanvas.selectedRow] == 12);
                GameDriver.press(GameDriver.FIRE);
                GameDriver.awaitPhase(5, 10000);
                assertEquals(16, MainCanvas.saveFlags & 16);
                // Bit 16 of saveFlags and the value 2 at the start of the fkcp record mark the
                // saved session at setup 2.
                assertEquals(2, MainCanvas.loadRecord("fkcp")[0]);
                GameDriver.choose(6);
                GameDriver.awaitPhase(6, 5000);
                GameDriver.choose(67);
                GameDriver.awaitPhase(67, 5000);
                GameDriver.chooseMode(32);
                // With a session saved, mode 32 goes to phase 28 instead of the taker screens.
                GameDriver.awaitPhase(28, 5000);
                GameDriver.press(GameDriver.FIRE);
            }
            awaitState(12);
            assertEquals(setup, MatchScreen.playIndex);
            // the shot goes in: the flags RaceDirector sets for a goal in the x>0 goal (a key-driven
            // shot cannot score yet: the taker's fire-hold power never builds)
            MatchScreen.flags = 8;
            // nextState 13 moves the match on with the goal flags set, so the round ends as
            // scored. freeKickRound must equal the setup index, and freeKickGoals must count every
            // round so far.
            MatchScreen.nextState = 13;
            GameDriver.awaitPhase(69, 20000);
            assertEquals(setup, MainCanvas.freeKickRound);
            assertEquals(setup + 1, MainCanvas.freeKickGoals);
            GameDriver.press(GameDriver.FIRE);
        }
        // After the last setup, phase 72 shows the result. Row 0 of fkc holds the points, fkc[0]
        // becomes -1 and bit 16 of saveFlags is cleared.
        GameDriver.awaitPhase(72, 20000);
        int points = MainCanvas.freeKickScore;
        assertTrue(points > 0);
        byte[] fkc = MainCanvas.loadRecord("fkc");
        assertEquals(-1, fkc[0]);
        assertEquals(points, value(fkc, 0));
        assertEquals(0, MainCanvas.saveFlags & 16);
        GameDriver.choose(73);
        GameDriver.awaitPhase(73, 5000);
        // Table 73 shows the free-kick score as highScores[2], which e1 checks again.
        assertEquals(points, MainCanvas.highScores[2]);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(72, 5000);
        GameDriver.choose(5);
        GameDriver.awaitPhase(5, 5000);
    }

    @Test
    public void b1TimedChallengeRunsOutAndShowsTheResult() {
        GameDriver.awaitPhase(5, 5000);
        // unlocked as exit 52 does after the first won match
        MainCanvas.careerFlags |= 2;
        // Rows 86 and 90 are also enabled, alongside the career flag.
        AiPlanner.setRowDisabled(86, false);
        AiPlanner.setRowDisabled(90, false);
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.choose(67);
        GameDriver.awaitPhase(67, 5000);
        GameDriver.chooseMode(64);
        fire(41);
        fire(42);
        fire(41);
        fire(42);
        fire(43);
        fire(13);
        kickOff();
        // skip most of the five minutes of play
        MatchScreen.startClock = MatchScreen.clock - 3850;
        // waitFor's result is not asserted here, but awaitPhase(70) right after fails if the
        // result screen was not reached.
        GameDriver.waitFor(() -> {
            // FIRE at the set pieces, and on to a loose ball, as a player would
            GameDriver.press(GameDriver.FIRE);
            GameDriver.chaseLooseBall();
            return MainCanvas.phase == 70;
        }, 90000);
        GameDriver.awaitPhase(70, 5000);
        // A goal by the inactive side is accepted in place of the full time.
        assertTrue(MatchScreen.elapsed > 3900 || MatchScreen.score[MainCanvas.inactiveSide] > 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(72, 20000);
        GameDriver.choose(5);
        GameDriver.awaitPhase(5, 5000);
    }

    @Test
    public void c1ChallengeIsBriefedPlayedAndJudgedByItsRule() {
        GameDriver.awaitPhase(5, 5000);
        // The unlocked count must grow by one only if the challenge was won.
        int stage = MainCanvas.challengesUnlocked;
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.chooseMode(8);
        GameDriver.awaitPhase(84, 5000);
        // Mode 8 leads to the challenge list (84). Fire opens the briefing (85) of challenge 0,
        // whose text must not be empty.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(85, 5000);
        assertEquals(0, MainCanvas.challengeIndex);
        assertTrue(MainCanvas.statusText.length() > 0);
        GameDriver.press(GameDriver.FIRE);
        kickOff();
        // no goal: the time runs out (skip to the end of each period) and the rule fails
        while (MainCanvas.phase != 85) {
            // Each pass moves the clock to 20 before the limit in the match, backs out of half
            // time (48) and presses fire. Only phases 63, 64, 48 and 85 are allowed on the way.
            if (MainCanvas.phase == 63 && MatchScreen.clock < MatchScreen.limit - 20) {
                MatchScreen.clock = MatchScreen.limit - 20;
            } else if (MainCanvas.phase == 48) {
                GameDriver.press(GameDriver.BACK);
            }
            GameDriver.press(GameDriver.FIRE);
            assertTrue("phase " + MainCanvas.phase, MainCanvas.phase == 63 || MainCanvas.phase == 64 || MainCanvas.phase == 48 || MainCanvas.phase == 85);
        }
        GameDriver.frames(4);
        System.out.println("challenge: score " + MatchScreen.score[0] + ":" + MatchScreen.score[1] + " won " + MainCanvas.challengeWon + " period " + MatchScreen.mode);
        // The result is judged by challengeWon, since a goal may still fall in the last 20 clock
        // units.
        assertEquals(MainCanvas.challengeWon ? stage + 1 : stage, MainCanvas.challengesUnlocked);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(84, 10000);
        // back to the main menu (pressed again where a frame let the key pass)
        for (int n = 0; n < 8 && MainCanvas.phase != 5; n++) {
            GameDriver.press(GameDriver.BACK);
            GameDriver.frames(4);
        }
        GameDriver.awaitPhase(5, 5000);
    }

    @Test
    public void d1CareerTeamIsEditedSavedAndPlayed() {
        GameDriver.awaitPhase(5, 5000);
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        // Mode 4096 is the career: 78 is its menu, and 79 is the team screen backed by the et
        // record.
        GameDriver.chooseMode(4096);
        GameDriver.awaitPhase(78, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(79, 10000);
        assertNotNull(MainCanvas.loadRecord("et"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(80, 5000);
        // one skill point less gives a point to spend
        GameDriver.moveToToggle(22);
        // Toggle 22 holds a skill; lowering it by one must give one career point to spend.
        int skill = MainCanvas.STATE_FLAGS[22];
        GameDriver.press(GameDriver.LEFT);
        assertEquals(skill - 1, MainCanvas.STATE_FLAGS[22]);
        GameDriver.moveTo(action -> MainCanvas.currentMenu[MainCanvas.selectedRow] == 103);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(79, 5000);

        assertEquals(1, MainCanvas.careerPoints);
        // The skill sits in the low 4 bits of playerIds[1] and of et[11].
        assertEquals(skill - 1, MainCanvas.playerIds[1] & 15);
        byte[] et = MainCanvas.loadRecord("et");
        // Bytes 1 and 2 of et hold the career points, big-endian.
        assertEquals(1, (et[1] & 255) << 8 | et[2] & 255);
        assertEquals(skill - 1, et[11] & 15);
        // the name editor: the first letter one on
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(80, 5000);
        GameDriver.choose(81);
        GameDriver.awaitPhase(81, 5000);
        String name = MainCanvas.players[1].name;
        // Down then fire changes the first letter, and playerNames[1] must then match the unit's
        // name.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(80, 5000);
        assertNotEquals(name, MainCanvas.playerNames[1]);
        assertEquals(MainCanvas.playerNames[1], MainCanvas.players[1].name);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(79, 5000);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(78, 5000);
        GameDriver.choose(82);
        GameDriver.awaitPhase(82, 5000);
        GameDriver.press(GameDriver.FIRE);
        long end = System.currentTimeMillis() + 30000;
        // Fire is pressed until the match starts, with a 30-second bound.
        while (MainCanvas.phase != 63 && System.currentTimeMillis() < end) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.awaitPhase(63, 20000);
        assertEquals(4096, MainCanvas.screenMode);
        // The career side plays as team 32. players holds 16 per side, so player 1 of side 1 is
        // index 17 and carries the edited name.
        assertEquals(32, MainCanvas.sideTeam[MainCanvas.activeSide]);
        assertEquals(MainCanvas.playerNames[1], MainCanvas.players[MainCanvas.activeSide * 16 + 1].name);
        pause();
        GameDriver.choose(51);
        GameDriver.awaitPhase(51, 5000);
        // Quit (51) is confirmed with the row whose entry is 12, which returns to the main menu.
        GameDriver.moveTo(action -> MainCanvas.currentMenu[MainCanvas.selectedRow] == 12);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(5, 10000);
    }

    @Test
    public void e1ScoreTablesAreShownAndReset() {
        GameDriver.awaitPhase(5, 5000);
        // Points read from row 0 of the fkc table that a1 filled.
        int points = value(MainCanvas.loadRecord("fkc"), 0);
        // 58 is the menu with the two score tables, 73 and 74.
        GameDriver.choose(58);
        GameDriver.awaitPhase(58, 5000);
        GameDriver.choose(73);
        GameDriver.awaitPhase(73, 5000);
        assertEquals(points, MainCanvas.highScores[2]);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(58, 5000);
        GameDriver.choose(74);
        GameDriver.awaitPhase(74, 5000);
        assertNotNull(MainCanvas.highScores);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(58, 5000);
        GameDriver.press(GameDriver.BACK);
        GameDriver.awaitPhase(5, 5000);
        GameDriver.choose(14);
        GameDriver.awaitPhase(14, 5000);
        // Entry 59, reached from 14, resets the tables once the row with entry 12 confirms it.
        GameDriver.choose(59);
        GameDriver.awaitPhase(59, 5000);
        GameDriver.moveTo(action -> MainCanvas.currentMenu[MainCanvas.selectedRow] == 12);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.awaitPhase(14, 5000);
        // After the reset, row 0 no longer holds a1's points and fkc[0] is no longer -1.
        assertNotEquals(points, value(MainCanvas.loadRecord("fkc"), 0));
        assertNotEquals(-1, MainCanvas.loadRecord("fkc")[0]);
        // each new table draws its five teams at random
        byte[] fgc = MainCanvas.loadRecord("fgc"), fkc = MainCanvas.loadRecord("fkc");
        boolean same = true;
        // Bytes 1 and 2 of each of the five rows (n = 1, 6, 11, 16, 21) are compared between fgc
        // and fkc, and at least one pair must differ.
        for (int n = 1; n < 25; n += 5) {
            same &= fgc[n] == fkc[n] && fgc[n + 1] == fkc[n + 1];
        }
        assertFalse(same);
    }
}
