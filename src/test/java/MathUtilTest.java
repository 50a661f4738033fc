/*
 * Checks the fixed-point helpers the match uses on values whose results can be worked out by hand.
 * Exact values are asserted where the method is exact, and a tolerance is used where it
 * approximates. The random test relies on setSeed restarting the same sequence.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The fixed-point rules the match rests on: 256 angle units a turn, 256 = 1.0. */
public class MathUtilTest {

    @Test
    public void sineAndCosineCoverEveryQuadrant() {
        assertEquals(0, MathUtil.sin(0));
        // A quarter turn is 64, so 64, 128 and 192 give 1.0, 0 and -1.0 scaled by 256.
        assertEquals(256, MathUtil.sin(64));
        assertEquals(0, MathUtil.sin(128));
        assertEquals(-256, MathUtil.sin(192));
        assertEquals(256, MathUtil.cos(0));
        assertEquals(-256, MathUtil.cos(128));
        // 32 is an eighth of a turn, where sine and cosine meet, and cosine is even, so the sign
        // of -32 does not matter.
        assertEquals(MathUtil.sin(32), MathUtil.cos(-32));
        // Angles wrap every 256 units, and sine is odd.
        assertEquals(MathUtil.sin(10), MathUtil.sin(10 + 256));
        assertEquals(-MathUtil.sin(40), MathUtil.sin(-40));
    }

    @Test
    public void anglesPointAlongTheAxes() {
        int[][] dirs = {{100, 0, 0}, {0, 100, 64}, {-100, 0, 128}, {0, -100, 192}};
        for (int[] d : dirs) {
            // The difference from the expected angle is folded into -128..127 before the ±3
            // tolerance, so an atan2 of 255 against 0 gives 255 - 0 + 128 = 383, & 255 = 127, -
            // 128 = -1.
            int a = (MathUtil.atan2(d[0], d[1]) - d[2] + 128 & 255) - 128;
            assertTrue(a >= -3 && a <= 3);
            assertEquals(d[2], MathUtil.angle(d[0], d[1]));
        }
        assertEquals(32, MathUtil.angle(50, 50));
        // atan2 may differ from 32 by one here, where angle is exact.
        assertTrue(Math.abs((MathUtil.atan2(70, 70) & 255) - 32) <= 1);
        // (0, 0) has no direction, and atan2 returns 0 there.
        assertEquals(0, MathUtil.atan2(0, 0));
        assertTrue(Math.abs(MathUtil.asin(MathUtil.sin(45)) - 45) <= 1);
    }

    @Test
    public void rootsAndLengths() {
        assertEquals(0, MathUtil.sqrt(0));
        assertEquals(1000, MathUtil.sqrt(1000000));
        // The integer root rounds down: 1023 gives 31, since 32 * 32 is 1024.
        assertEquals(31, MathUtil.sqrt(1023));
        // 46340 squared is 2147395600, under Integer.MAX_VALUE, while 46341 squared is 2147488281,
        // over it.
        assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
        assertEquals(5, MathUtil.length(3, -4));
        assertEquals(13, MathUtil.length3(3, 4, 12));
        // sqrtLong takes values past int range: 9000000000000 is 3000000 squared.
        assertEquals(3000000L, MathUtil.sqrtLong(9000000000000L));
        assertEquals(7, MathUtil.maxAbs(-7, 3));
        // The true length here is 500, and the estimate need only lie within 420..520. The next
        // line shows that sign and order of the parts do not change it.
        int approx = MathUtil.approxLength(-300, 400);
        assertTrue(approx >= 420 && approx <= 520);
        assertEquals(MathUtil.approxLength(400, 300), MathUtil.approxLength(300, -400));
        // The true length is 300, since 100² + 200² + 200² = 90000.
        int approx3 = MathUtil.approxLength3(100, 200, 200);
        assertTrue(approx3 >= 250 && approx3 <= 330);
    }

    @Test
    public void segmentAndSideTests() {
        assertTrue(MathUtil.segmentsIntersect(0, 0, 100, 100, 0, 100, 100, 0));
        assertFalse(MathUtil.segmentsIntersect(0, 0, 100, 0, 0, 50, 100, 50));
        // The two diagonals of the square (0,0)-(512,512) cross at its centre, (256, 256).
        int[] p = MathUtil.lineIntersection(0, 0, 512, 512, 0, 512, 512, 0);
        assertEquals(256, p[0]);
        assertEquals(256, p[1]);
        // The two sphereOverlap calls differ only in one argument, 10 against 300.
        assertTrue(MathUtil.sphereOverlap(0, 0, 0, 1000, 0, 0, 500, 10, 0, 50));
        assertFalse(MathUtil.sphereOverlap(0, 0, 0, 1000, 0, 0, 500, 300, 0, 50));
        p = MathUtil.lineIntersection(0, 0, 512, 512, 256, 0, 256, 512);
        assertEquals(256, p[1]);
        // the point's distance to the segment from (0,0) to (1000,0) against the radius
        assertTrue(MathUtil.inRange(500, 20, 0, 0, 1000, 0, 50));
        assertFalse(MathUtil.inRange(500, 20, 0, 0, 1000, 0, 20));
    }

    @Test
    public void randomStaysInBoundAndRepeatsFromASeed() {
        MathUtil.seedRandom(2);
        MathUtil.setSeed(42L);
        int[] first = new int[20];
        for (int i = 0; i < first.length; i++) {
            first[i] = MathUtil.nextInt(7);
            assertTrue(first[i] >= 0 && first[i] < 7);
        }
        // Reseeding with 42 must replay the same twenty draws, each within 0..6.
        MathUtil.setSeed(42L);
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], MathUtil.nextInt(7));
        }
        assertEquals(3, MathUtil.min(3, 9));
        assertEquals(9, MathUtil.max(3, 9));
        assertEquals(4, MathUtil.abs(-4));
    }
}
