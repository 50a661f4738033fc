/**
 * Integer helpers for fixed-point geometry. Angles run 0..255 per turn: sin and cos mask with 255
 * and mirror a 65-entry quarter table whose values reach 256. Lengths come from a bitwise integer
 * square root or from cheaper weighted blends of the larger and smaller coordinate. Predicates
 * test segment, point and line relations with cross and dot products. asin inverts the table by
 * binary search, and atan2 builds on length and asin, so both share the table's scale. The random
 * generator keeps its state in a static array that seedRandom must create before setSeed or
 * nextInt run.
 */
public final class MathUtil {

    /**
     * Quarter-turn table: sin and cos mirror indices 0..64 into the other three quarters, and asin
     * binary-searches it, relying on the values never decreasing.
     */
    private static final short[] sinTable = new short[]{0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92, 98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177, 181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234, 237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256};
    /**
     * Only slot 0 drives nextInt; the array stays null until seedRandom runs, so setSeed and
     * nextInt throw before that.
     */
    private static long[] randomState;

    public static final int abs(int value) {
        return value >= 0 ? value : -value;
    }

    public static final int max(int a, int b) {
        return a >= b ? a : b;
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final void seedRandom(int n) {
        randomState = new long[2];
        long time = System.currentTimeMillis();
        // Fills slots n-1 down to 0 with successive clock values, so with n = 2 slot 1 gets the
        // time and slot 0 the time plus one; n above 2 overruns the two-slot array.
        while (n-- > 0) {
            randomState[n] = time++;
        }
    }

    public static final void setSeed(long seed) {
        randomState[0] = seed;
    }

    // 48-bit linear congruential generator
    public static final int nextInt(int bound) {
        long next;
        next = randomState[0] * 25214903917L + 11L & 281474976710655L;
        randomState[0] = next;
        // next stays below 2^48, so next >>> 17 fits in 31 bits and the int cast is never
        // negative; the cast applies before %, giving 0..bound-1 for a positive bound, while a
        // zero bound throws ArithmeticException.
        return (int) (next >>> 17) % bound;
    }

    public static final int sin(int angle) {
        int index;
        // Masking with 255 folds any angle, negative ones too, into one turn; angle 100 lies in
        // the second quarter and reads sinTable[28] = 162, and angle 200 lies in the fourth and
        // gives -sinTable[56] = -251.
        if ((index = angle & 255) <= 128) {
            if (index <= 64) {
                return sinTable[index];
            } else {
                return sinTable[128 - index];
            }
        } else if (index <= 192) {
            return 0 - sinTable[index - 128];
        } else {
            return 0 - sinTable[256 - index];
        }
    }

    public static final int cos(int angle) {
        int index;
        // Shifting by a quarter turn reuses the sine quadrants, so cos(0) reads index 64 and
        // returns 256.
        if( ( index = angle + 64 & 255 ) <= 128) {
            if( index <= 64 ) {
                return sinTable[index];
            } else {
                return sinTable[128 - index];
            }
        } else if( index <= 192 ) {
            return 0 - sinTable[index - 128];
        } else {
            return 0 - sinTable[256 - index];
        }
    }

    public static final int asin(int value) {
        int lo;
        int mid;
        int hi;
        int negative;

        lo = 0;
        mid = 32;
        hi = 64;

        // Negative inputs are mirrored at the end, so asin(-181) returns 256 - 31 = 225.
        if (value > 0) {
            negative = 0;
        } else {
            value = -value;
            negative = 1;
        }
        // Keeps sinTable[lo] below value and sinTable[hi] at or above it, stopping when they are
        // adjacent; for value 181 the probes go 32, 16, 24, 28, 30, 31 and the result is 31.
        // Positive inputs give 0..63, and inputs above 256 end at 63.
        do {
            if (sinTable[mid] >= value) {
                hi = mid;
            } else {
                lo = mid;
            }
        } while ((mid = lo + hi >> 1) != lo);

        return negative != 0 ? 256 - mid : mid;
    }

    public static final int atan2(int x, int y) {
        int len = length(x, y);
        if (len == 0) {
            return 0;
        } else {
            // Adding one to y * 512 / len and halving rounds y * 256 / len to the table's scale;
            // for x = 3, y = 4 the length is 5, the argument 205 and the result 37. A negative x
            // reflects the angle with 128 - result.
            int result = asin((y << 9) / len + 1 >> 1);
            return x >= 0 ? result : 128 - result;
        }
    }

    public static final int angle(int x, int y) {
        int base;
        int num;
        int den;

        // Picks a pair of octants by whether x and y differ in sign, then by y, and adds a ratio
        // scaled by 32; x = 10, y = 0 gives base 224 plus 32, which the mask turns into 0, and x =
        // y = 10 gives 32.
        if( ( ( y > 0 ? 1 : 0 ) ^ ( x > 0 ? 1 : 0 ) ) != 0 ) {
            if( y > 0 ) {
                base = 96;
            } else {
                base = 224;
            }
            num = x + y;
            den = x - y;
        } else {
            if( y > 0 ) {
                base = 32;
            } else {
                base = 160;
            }
            num = y - x;
            den = y + x;
        }
        if (den == 0) {
            return base;
        }
        // Because + binds tighter than &, the whole sum is masked into 0..255; the den == 0 return
        // above is not masked.
        return base + (num << 5) / den & 255;
    }

    /**
     * Digit-by-digit square root: result holds twice the root built so far, each step subtracts
     * (result | 2^k) << k when it fits and sets the next root bit, and the final shift halves it.
     * For 25 the k = 2 step subtracts 16 and sets result to 8, the last test 9 >= 9 makes it 10,
     * and 5 is returned. Negative input fails every test and yields 0.
     */
    public static final int sqrt(int value) {
        int result;
        int trial;

        // Handles the 2^30 term directly, recording root bit 15 as 65536 in the doubled result.
        if (value >= 1073741824) {
            value -= 1073741824;
            result = 65536;
        } else {
            result = 0;
        }

        trial = (result | 16384) << 14;
        if (value >= trial) {
            value -= trial;
            result |= 32768;
        }

        trial = (result | 8192) << 13;
        if (value >= trial) {
            value -= trial;
            result |= 16384;
        }

        trial = (result | 4096) << 12;
        if (value >= trial) {
            value -= trial;
            result |= 8192;
        }

        trial = (result | 2048) << 11;
        if (value >= trial) {
            value -= trial;
            result |= 4096;
        }

        trial = (result | 1024) << 10;
        if (value >= trial) {
            value -= trial;
            result |= 2048;
        }

        trial = (result | 512) << 9;
        if (value >= trial) {
            value -= trial;
            result |= 1024;
        }

        trial = (result | 256) << 8;
        if (value >= trial) {
            value -= trial;
            result |= 512;
        }

        trial = (result | 128) << 7;
        if (value >= trial) {
            value -= trial;
            result |= 256;
        }

        trial = (result | 64) << 6;
        if (value >= trial) {
            value -= trial;
            result |= 128;
        }

        trial = (result | 32) << 5;
        if (value >= trial) {
            value -= trial;
            result |= 64;
        }

        trial = (result | 16) << 4;
        if (value >= trial) {
            value -= trial;
            result |= 32;
        }

        trial = (result | 8) << 3;
        if (value >= trial) {
            value -= trial;
            result |= 16;
        }

        trial = (result | 4) << 2;
        if (value >= trial) {
            value -= trial;
            result |= 8;
        }

        trial = (result | 2) << 1;
        if (value >= trial) {
            value -= trial;
            result |= 4;
        }

        if (value >= (result | 1)) {
            result |= 2;
        }

        return result >> 1;
    }

    public static final long sqrtLong(long value) {
        int bits = 0;
        // Counts two-bit pairs above the lowest so the loop starts at the highest root bit; for 25
        // the count is 2, then the steps subtract 16 and 9 and return 5.
        for (long v = value; v > 3; v >>= 2) {
            bits++;
        }
        long result = 0;
        for (; bits >= 0; bits--) {
            long trial = (result | (1L << bits)) << bits;
            if (value >= trial) {
                value -= trial;
                result |= 2L << bits;
            }
        }
        return result >> 1;
    }

    public static final int length(int x, int y) {
        // The squared sum must fit in an int, as must the three-term sum in length3.
        return sqrt(x * x + y * y);
    }

    public static final int length3(int x, int y, int z) {
        return sqrt(x * x + y * y + z * z);
    }

    public static final int maxAbs(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        return x > y ? x : y;
    }

    public static final int approxLength(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        if (x > y) {
            // Weights the larger coordinate by 100/128 and the smaller by 51/128; (3, 4) gives
            // (400 + 153) >> 7 = 4.
            return x * 100 + y * 51 >> 7;
        }
        return y * 100 + x * 51 >> 7;
    }

    public static final int approxLength3(int x, int y, int z) {
        int result;
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        if (z < 0) z = -z;
        // The first pair uses weights 123 and 51, then that result is blended with z by the
        // two-axis weights; (3, 4, 0) gives 5 and then 500 >> 7 = 3.
        if (x > y) {
            result = x * 123 + y * 51 >> 7;
        } else {
            result = y * 123 + x * 51 >> 7;
        }
        if (z > result) {
            return z * 100 + result * 51 >> 7;
        }
        return result * 100 + z * 51 >> 7;
    }

    public static final boolean inRange(int px, int py, int ax, int ay, int bx, int by, int r) {
        int dx = bx - ax;
        int dy = ay - by;
        int aPx = px - ax;
        int aPy = py - ay;
        // A zero-length segment falls back to the approximate distance from a.
        if (dx == 0 && dy == 0) {
            if (approxLength(aPx, aPy) < r) {
                return true;
            }
            return false;
        }
        // Since dy is ay - by, these tests are the dot products of b - a with p - a (must be
        // non-negative) and with p - b (must not be positive), keeping only points whose
        // projection falls between a and b.
        if (!(dx * aPx >= dy * aPy) || !(dx * (px - bx) <= dy * (py - by))) {
            return false;
        }
        // The left side is the cross product of b - a and p - a, so comparing it with r times the
        // approximate segment length tests the perpendicular distance against r without dividing.
        if (abs(dx * aPy + dy * aPx) < r * approxLength(dx, dy)) {
            return true;
        }
        return false;
    }

    public static final boolean segmentsIntersect(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y) {
        int a = p2y - p1y;
        int b = p1x - p2x;
        int c = a * p1x + b * p1y;
        int d3;
        int d4;
        // a x + b y = c is the line through p1 and p2, and d3, d4 are the signed sides of p3 and
        // p4; the xor test holds when they have opposite signs, and a zero counts as touching and
        // short-circuits. true is returned only when each segment straddles or touches the other's
        // line.
        if ((d3 = a * p3x + b * p3y - c) == 0 || (d4 = a * p4x + b * p4y - c) == 0 || !((d3 < 0) ^ (d4 > 0))) {
            a = p4y - p3y;
            b = p3x - p4x;
            c = a * p3x + b * p3y;
            if ((d3 = a * p1x + b * p1y - c) == 0 || (d4 = a * p2x + b * p2y - c) == 0 || !((d3 < 0) ^ (d4 > 0))) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static final boolean isLeftOf(int px, int py, int p1x, int p1y, int p2x, int p2y, int dx, int dy) {
        int c1 = dx * (py - p2y) - dy * (px - p2x);
        int c2 = dy * (p1x - px) - dx * (p1y - py);
        // c1 and c2 are cross products of (dx, dy) with p - p2 and p - p1; true needs matching
        // sign bits, zero counting as positive, and p nearer the line through p2.
        if ((c1 & -2147483648) == (c2 & -2147483648) && abs(c1) < abs(c2)) {
            return true;
        } else {
            return false;
        }
    }

    public static final boolean sphereOverlap(int x1, int y1, int z1, int x2, int y2, int z2, int x3, int y3, int z3, int r) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int dz = z1 - z2;
        int ex = x2 - x3;
        int ey = y2 - y3;
        int ez = z2 - z3;

        int a = dx * dx + dy * dy + dz * dz >> 8;
        int c = ex * ex + ey * ey + ez * ez >> 8;
        int b = dx * ex + dy * ey + dz * ez >> 8;
        // c*a - b*b is the squared cross product of the two differences, so this asks whether
        // point 3 lies within r of the infinite line through points 1 and 2; each term is divided
        // by 256 to limit overflow, equally on both sides. Equal points 1 and 2 give a = 0 and
        // false.
        if (!(c * a - b * b < a * (r * r >> 8))) {
            return false;
        }
        return true;
    }

    public static final int[] lineIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int dx1 = x2 - x1;
        int dy1 = y2 - y1;
        int dx2 = x4 - x3;
        int dy2 = y4 - y3;
        int cross1 = dx1 * dy2 >> 8;
        int cross2 = dx2 * dy1 >> 8;
        int denom = cross2 - cross1;
        int[] result = new int[2];
        // Parallel lines leave denom at 0 and return {0, 0}; the lines through (0,0)-(256,256) and
        // (0,256)-(256,0) give cross values -256 and 256, denom 512 and the point (128, 128).
        if (denom != 0) {
            result[0] = (cross2 * x1 - cross1 * x3 + (dx1 * dx2 >> 8) * (y3 - y1)) / denom;
            result[1] = (cross2 * y3 - cross1 * y1 + (dy1 * dy2 >> 8) * (x1 - x3)) / denom;
        }
        return result;
    }
}
