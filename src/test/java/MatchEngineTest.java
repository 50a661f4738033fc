/*
 * Drives a single quick match, which the class setup opens once, through engine checks. The tests
 * run in name order and share that match, so each one first plays on to open play and leaves the
 * match where the next test can go on. Situations are set between two frames on the game's thread
 * through onGame, so the engine never sees them half built. playUntil then advances frames,
 * pressing fire where the player's side must act, until the expected state appears or its frame
 * budget fails the test. ballAt builds on inOpenPlay, which retries toOpenPlay until it gets a
 * frame of open play.
 */
import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The match engine: referee, ball, players and the match flow in a quick match. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchEngineTest {

    /**
     * Walks from the main menu into a quick match in fast mode and waits for phase 63, where every
     * test here plays. The 30-second bound covers loading the match.
     */
    @BeforeClass
    public static void quickMatch() {
        GameDriver.toMainMenu();
        // the first three matches would be the tutorial
        MainCanvas.retryCount = 3;
        // Entry 6 opens the mode menu (phase 6), where mode 1 is the quick match.
        GameDriver.choose(6);
        GameDriver.awaitPhase(6, 5000);
        GameDriver.chooseMode(1);
        GameDriver.fast();
        GameDriver.awaitPhase(63, 30000);
    }

    /** Runs code between two frames on the game's own thread. */
    private static void onGame(Runnable r) {
        // The latch lets the test thread wait until the runnable has run. countDown sits in
        // finally so that an exception inside r still releases the wait. The 10-second bound turns
        // a game thread that never reaches it into a failed assertion instead of a hang.
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the runnable on the display's event thread, so it runs between
        // frames rather than during an engine update.
        MusicMidlet.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            fail();
        }
    }

    /** Plays until the condition holds, pressing fire as the player would when his side's set piece waits
     *  (and on the pause and half-time menus). */
    private static void playUntil(BooleanSupplier condition, int maxFrames) {
        // The budget counts game frames through tickCounter, not wall time, so fast mode does not
        // change how much play is allowed. For example, maxFrames 400 from tick 1000 fails once
        // tick 1400 is reached with the condition still false.
        int end = MainCanvas.tickCounter + maxFrames;
        while (!condition.getAsBoolean()) {
            assertTrue("stuck in phase " + MainCanvas.phase + " state " + MatchScreen.state + " mode " + MatchScreen.mode
                    + " ball " + Camera.posX + "," + Camera.posY, MainCanvas.tickCounter < end);
            int s = MatchScreen.state;
            // Fire continues from the pause (62) and half-time (48) menus. In the match (63) it is
            // pressed only when the waiting side is the player's own and the state is neither 2
            // (open play), 3 (a goal, as in d1) nor 16 (the end, as in f1).
            if (MainCanvas.phase == 62 || MainCanvas.phase == 48
                    || MainCanvas.phase == 63 && s != 2 && s != 3 && s != 16 && MatchScreen.teamSide == MainCanvas.activeSide) {
                GameDriver.press(GameDriver.FIRE);
            }
            // The condition is checked only every fourth frame, so a state that lasts fewer frames
            // can pass unseen.
            GameDriver.frames(4);
        }
    }

    /** The ball's speed along x in the first frame after the state is left. */
    private static int[] velXOnLeaving(int state) {
        // Returns at once with an array that is filled in later. The runnable re-queues itself on
        // each event-thread pass while the state holds, and stores velX on the first pass that
        // finds it left. Callers must read seen[0] only after the state has changed and a frame or
        // two has run, as e1 does.
        int[] seen = {0};
        MusicMidlet.display.callSerially(new Runnable() {
            public void run() {
                if (MatchScreen.state == state) {
                    MusicMidlet.display.callSerially(this);
                } else {
                    seen[0] = Camera.velX;
                }
            }
        });
        return seen;
    }

    private static void toOpenPlay() {
        // Requiring nextState to be 2 as well means no transition has already been decided that
        // would overwrite a situation set up now.
        playUntil(() -> MainCanvas.phase == 63 && MatchScreen.state == 2 && MatchScreen.nextState == 2, 3000);
    }

    private static Unit unit(int side, int slot) {
        // Units are stored eleven per side, so side 1, slot 4 is index 15.
        return MatchScreen.units[side * 11 + slot];
    }

    /** Sets a situation up in open play, between two frames (retried if play stopped meanwhile). */
    private static void inOpenPlay(Runnable r) {
        boolean[] done = {false};
        while (!done[0]) {
            toOpenPlay();
            onGame(() -> {
                // no foul or offside waiting for the referee either
                if (MatchScreen.state == 2 && MatchScreen.nextState == 2 && MatchScreen.attacker == null && MatchScreen.offsidePlayer == null) {
                    r.run();
                    done[0] = true;
                }
            });
        }
    }

    /** Puts the ball where it lies (out of play at once) with a last toucher. */
    private static void ballAt(int x, int y, int z, Unit last) {
        // The ball is placed in open play, and the following frames let the engine choose the
        // restart from where it lies and from lastToucher.
        inOpenPlay(() -> {
            Camera.place(x, y, z, true);
            // The last toucher decides which side gets the restart: c1 and c2 expect the other
            // side to get it.
            MatchScreen.lastToucher = last;
        });
    }

    @Test
    public void a1WalkOutAndKickOffLeadToOpenPlay() {
        toOpenPlay();
        // Mode 0 is the first half; f1 sees it become 1 at half time.
        assertEquals(0, MatchScreen.mode);
        assertTrue(MatchScreen.hudVisible);
        int clock = MatchScreen.clock;
        // Only growth of the clock is checked over these 30 frames, not its amount.
        GameDriver.frames(30);
        assertTrue("the clock runs in open play", MatchScreen.clock > clock);
    }

    @Test
    public void b1KickFromTheHolderMovesTheBall() {
        // The whole kick runs inside one runnable, so no frame moves the ball or the players
        // between placing, kicking and the single manual updateCamera step.
        Unit u = unit(0, 9);
        int[] seen = new int[4];
        inOpenPlay(() -> {
            int touches = MatchScreen.stats[0];
            Camera.place(u.posX, u.posY, 36, true);
            Camera.holder = u;
            // The kicker's kick vector: the test expects velZ to equal kickZ (60) exactly, and
            // along x only a move of more than 200 after one step.
            u.kickX = 300;
            u.kickY = 0;
            u.kickZ = 60;
            Camera.kick(u, false);
            seen[0] = Camera.velX;
            seen[1] = Camera.velZ;
            seen[2] = Camera.holder == null ? 1 : 0;
            // stats[0] is read before and after the kick, and the difference must be exactly one.
            seen[3] = MatchScreen.stats[0] - touches;
            // One updateCamera step moves the ball, and seen[0] is then overwritten with how far
            // it got along x from the kicker.
            Camera.updateCamera();
            seen[0] = Camera.posX - u.posX;
        });
        assertTrue(seen[0] > 200);
        assertEquals(60, seen[1]);
        assertEquals("the ball left the holder", 1, seen[2]);
        assertEquals("a touch of side 0 counted", 1, seen[3]);
        assertSame(u, MatchScreen.lastToucher);
    }

    @Test
    public void c1BallOverTheTouchLineIsAThrowInForTheOtherSide() {
        toOpenPlay();
        // The ball lies at y 9400, past the touch line, and was touched last by side 0, so side 1
        // throws in. flags & 3 is 1 for this case.
        ballAt(-2000, 9400, 36, unit(0, 5));
        playUntil(() -> MatchScreen.state == 9, 400);
        assertEquals(1, MatchScreen.flags & 3);
        assertEquals(1, MatchScreen.teamSide);
        // The ball stands beyond y 8704 on this side, and below -8704 in the mirrored case.
        assertTrue("the thrower stands on the line", Camera.posY > 8704);
        toOpenPlay();
        // Mirrored case: the other touch line, touched last by side 1, gives the throw to side 0.
        ballAt(3000, -9400, 36, unit(1, 5));
        playUntil(() -> MatchScreen.state == 9, 400);
        assertEquals(0, MatchScreen.teamSide);
        assertTrue(Camera.posY < -8704);
    }

    @Test
    public void c2BallOverTheGoalLineIsAGoalKickOrACorner() {
        // side 0 plays towards +x: its own shot wide of the far post is a goal kick for side 1
        toOpenPlay();
        ballAt(13800, 3000, 36, unit(0, 9));
        playUntil(() -> MatchScreen.state == 7, 400);
        assertEquals(1, MatchScreen.teamSide);
        // The goal kick is taken from the exact spot (12032, 2345), with y positive like the point
        // where the ball went out.
        assertTrue(Camera.posX == 12032 && Camera.posY == 2345);
        // the defender's touch over his own line is a corner
        toOpenPlay();
        int corners = MatchScreen.stats[9];
        // y is -3000 here, touched last by side 1's slot 3. The corner goes to side 0 at (13259,
        // -8523), and stats[9] counts one more corner.
        ballAt(13800, -3000, 36, unit(1, 3));
        playUntil(() -> MatchScreen.state == 6, 400);
        assertEquals(0, MatchScreen.teamSide);
        assertTrue(Camera.posX == 13259 && Camera.posY == -8523);
        assertEquals(corners + 1, MatchScreen.stats[9]);
    }

    @Test
    public void d1GoalRaisesTheScoreRecordsTheScorerAndTheOtherSideKicksOff() {
        toOpenPlay();
        int goals = MatchScreen.score[0] + MatchScreen.score[1];
        int home = MatchScreen.score[0];
        Unit scorer = unit(0, 10);
        // The ball is placed at height 100 inside the x>0 goal that side 0 attacks.
        ballAt(13700, 600, 100, scorer);
        playUntil(() -> MatchScreen.state == 3, 200);
        // flags & 0xc is 8 for this goal, the same value SkillGamesTest sets for a goal in the x>0
        // goal.
        assertEquals(8, MatchScreen.flags & 0xc);
        assertEquals(home + 1, MatchScreen.score[0]);
        // scorers and goalInfo are indexed by the goal count taken before the goal. goalInfo holds
        // two ints per goal, so with one earlier goal this goal's entries are 2 and 3.
        assertSame(scorer, MatchScreen.scorers[goals]);
        assertEquals(0, MatchScreen.goalInfo[(goals << 1) + 1]);
        // The first entry is derived from the clock as clock * divisor / 780 + 1. For example,
        // clock 1560 with divisor 10 gives 21.
        assertEquals(MatchScreen.clock * MatchScreen.divisor / 780 + 1, MatchScreen.goalInfo[goals << 1]);
        assertEquals("celebration", 37, scorer.actionA);
        int whistle = MainCanvas.tickCounter;
        playUntil(() -> MatchScreen.state == 1, 1500);
        // More than 117 + 100 frames must pass between the goal and the kick-off state (1).
        assertTrue("the goal is played back before the kick-off", MainCanvas.tickCounter - whistle > 117 + 100);
        assertEquals("the side that conceded kicks off", 1, MatchScreen.teamSide);
        // Leaves the match in open play for the next test.
        toOpenPlay();
    }

    @Test
    public void e1FoulInTheBoxGivesAPenaltyTakenFromTheSpot() {
        toOpenPlay();
        // a defender of side 1 fouls in his own box (no card)
        inOpenPlay(() -> {
            Camera.place(0, 0, 36, true);
            // registerFoul takes the offender and a spot: (11000, 500) lies in side 1's box at the
            // x>0 end.
            RaceDirector.registerFoul(unit(1, 4), 11000, 500, 0);
        });
        playUntil(() -> MatchScreen.state == 14, 400);
        // flags & 0x600 must be exactly 0x200 for a penalty, and the ball is then placed on the
        // spot at (10624, 0).
        assertEquals(0x200, MatchScreen.flags & 0x600);
        assertEquals(0, MatchScreen.teamSide);
        assertTrue(Camera.posX == 10624 && Camera.posY == 0);
        // The probe is queued before the kick so it sees the first frame after state 14. A
        // positive velX means the ball went towards +x.
        int[] kick = velXOnLeaving(14);
        playUntil(() -> MatchScreen.state != 14, 600);
        GameDriver.frames(2);
        assertTrue("the penalty is kicked towards the goal", kick[0] > 0);
        // the other side's taker kicks without a key
        toOpenPlay();
        inOpenPlay(() -> {
            Camera.place(0, 0, 36, true);
            // Mirrored foul by side 0 at the -x end: side 1 takes the penalty, and playUntil
            // presses no key for it, since the side is not the player's.
            RaceDirector.registerFoul(unit(0, 4), -11000, -500, 0);
        });
        playUntil(() -> MatchScreen.state == 14, 400);
        assertEquals(1, MatchScreen.teamSide);
        kick = velXOnLeaving(14);
        playUntil(() -> MatchScreen.state != 14, 600);
        GameDriver.frames(2);
        assertTrue(kick[0] < 0);
        toOpenPlay();
    }

    @Test
    public void e2KeeperHoldsACaughtBallThenPlaysItOut() {
        Unit keeper = unit(1, 0);
        // a shot along the ground straight at the keeper on his line
        inOpenPlay(() -> {
            keeper.posX = 12800;
            keeper.posY = 0;
            Camera.place(11300, 0, 36, true);
            // The keeper stands on his line at x 12800, and the ball rolls towards him along x
            // from 1500 in front of him.
            Camera.velX = 250;
            MatchScreen.lastToucher = unit(0, 9);
        });
        // The wait also stops when play stops, so a missed save fails on the next assertion
        // instead of timing out.
        playUntil(() -> Camera.holder == keeper || MatchScreen.state != 2, 100);
        assertSame("the keeper caught the ball", keeper, Camera.holder);
        // actionA 35 is the action the test waits for before it checks that the keeper still has
        // the ball.
        playUntil(() -> keeper.actionA == 35, 100);
        assertSame("and holds it", keeper, Camera.holder);
        playUntil(() -> Camera.holder != keeper, 300);
        assertEquals(2, MatchScreen.state);
        assertSame("he played it", keeper, MatchScreen.lastToucher);
        // A negative velX is away from his goal at +x.
        assertTrue("up the pitch", Camera.velX < 0);
    }

    @Test
    public void f1TheClockEndsTheHalfAndTheMatch() {
        toOpenPlay();
        int home = MatchScreen.score[0];
        int away = MatchScreen.score[1];
        inOpenPlay(() -> {
            Camera.place(0, 0, 36, true);
            // Setting the clock to the limit lets the next frames end the first half.
            MatchScreen.clock = MatchScreen.limit;
        });
        playUntil(() -> MainCanvas.phase == 48, 600);
        assertEquals(1, MatchScreen.mode);
        // At half time the clock stands at 35100 / divisor; with divisor 10 that is 3510.
        assertEquals(35100 / MatchScreen.divisor, MatchScreen.clock);
        assertEquals(home, MatchScreen.score[0]);
        toOpenPlay();
        // a level score after the second half would go on (extra time or shoot-out): make it a win
        inOpenPlay(() -> {
            Camera.place(0, 0, 36, true);
            // score[0] is set one above score[1], so side 0 wins and the match cannot go on to
            // extra time.
            MatchScreen.score[0] = MatchScreen.score[1] + 1;
            MatchScreen.clock = MatchScreen.limit;
        });
        playUntil(() -> MatchScreen.state == 16, 600);
        // matchFlags & 3 is 0 for a win by side 0.
        assertEquals("home won", 0, MatchScreen.matchFlags & 3);
        int[] result = {MatchScreen.score[0], MatchScreen.score[1]};
        // The score is taken at the whistle (state 16) and compared with the one on the statistics
        // screen (phase 49).
        playUntil(() -> MainCanvas.phase == 49, 1500);
        assertArrayEquals("the statistics screen shows the final score", result, new int[]{MatchScreen.score[0], MatchScreen.score[1]});
    }
}
