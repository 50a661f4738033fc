import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The match: its state, loading, the frame (referee, units, ball, camera, drawing) and the replay. */
public final class MatchScreen {
    // ---- referee state machine (RaceDirector.update) ----
    public static int state = -1;
    public static int nextState, prevState, subState, subTimer, stateTicks;
    public static int mode;
    public static int difficulty;
    public static int clock, limit, addedTime, startClock, elapsed;
    public static int divisor = 9;
    public static boolean playActive;
    public static int fadeTimer, fadeLevel, blinkTimer;

    // ---- sides, score, result ----
    public static int teamSide, otherSide = 1, kickoffSide, lastTeamSide;
    public static boolean flipped;
    public static boolean invert;
    public static int[] score = new int[6];
    public static Unit[] scorers = new Unit[5];
    public static byte[] goalInfo = new byte[10];
    public static int matchFlags = 2;
    public static int round;
    public static int[] stats = new int[18];
    public static int threshold = 3;

    // ---- stoppage / restart ----
    public static int flags;
    public static Unit attacker, offsidePlayer, focusUnit;
    public static int hitX, hitY, focusX, focusY, wallSize;
    public static int[] camOffset = new int[2];
    public static int[] offsideLine = new int[4];
    public static int[] offsideColumn = new int[2];
    public static int[][] kickLines = new int[][]{{0}, {0}};
    public static int[] aiLevels = new int[]{153};

    // ---- units / ball ownership / AI support ----
    public static Unit[] units;
    public static Anim[] anims;
    public static Unit ballHolder, lastToucher, lastTouch;
    public static boolean ballLoose;
    public static Unit controlledUnit;
    public static Unit[] teamUnits = new Unit[2];
    public static Unit selectedUnit;
    public static Unit[] teamLeaders = new Unit[2];
    public static int[][] teamStats = new int[2][6];
    public static Unit[] crossTargets = new Unit[2];
    public static byte[][] sideOrder = new byte[2][11];
    public static short[] controlGrid = new short[480];
    public static int cellX, cellY;
    public static int[][] sideTuning = new int[2][18];
    // per difficulty (STATE_FLAGS[2]): [12] = 1 in n tackles from behind is a foul
    public static int[][] difficultyTable = new int[][]{
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6}};
    public static byte[] trajectoryTable;
    public static boolean introDone;
    public static String caption;
    public static Object overlay;

    // ---- camera / projection ----
    public static int[] camPos;
    public static int camSpeed = 157;
    public static Unit followUnit;
    public static boolean autoFollow;
    public static int lastX, lastY;
    public static int smoothX, smoothY;
    public static int lastFocusX, lastFocusY, focusOffsetX, focusOffsetY, focusSide;
    public static boolean cameraLocked;
    public static int approachFactor = 181;
    public static int projX, projY;
    public static int screenX, screenY;
    // intro camera path per tunnel layout: start, then five targets (x, y)
    public static int[][] introPath = new int[][]{
        {0, 12800, 0, 11520, 0, 9600, 2560, 6400, -2560, 6400, 0, 2560},
        {16900, 12800, 15360, 11520, 13440, 9600, 7680, 6400, 2560, 6400, 0, 2560}};
    public static int layoutIndex;
    // per stadium (STATE_FLAGS[14]): bit 0 tunnel layout, bit 1 set = not mirrored at the start
    public static byte[] layouts = new byte[]{2, 2, 3, 2, 2};

    // ---- sprites ----
    public static int spriteCount;
    public static int[][] spriteEntries = new int[48][6];
    // goal pieces {type, x, y, z}: type 1 back part (net, far post), type 0 front part
    public static int[][] goalPieces = new int[][]{
        {1, -13440, 1093, 0}, {0, -13440, -1093, 0}, {1, 13440, 1093, 0}, {0, 13440, -1093, 0}};
    public static Sprite goalSprite;
    public static boolean goalAnimating;
    public static Image shadowImage;
    public static Image pitchImage;
    public static boolean highlightSelected, highlightTeam;
    public static boolean paused, pauseRequested;
    private static int arrowFlags, arrowX, arrowY;

    // ---- HUD ----
    public static boolean hudVisible, radarVisible;
    // [0],[1] score box; [2],[3] clock; [4]..[7] radar box; [33]..[38] shoot-out panel
    public static int[] hudPos = new int[]{
        4, 4, 4, 18, 170, 270, 66, 46, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 236, 204, 19, 34, 27, 12};
    public static Image scoreboardImage, kickMarksImage, homeIcon, awayIcon;
    public static int[] kitColours = new int[4];
    private static int statsTimer;
    // labels of the corner, foul and offside rows of the statistics panel
    private static final int[] STAT_TEXTS = new int[]{86, 138, 305};

    // ---- replay ----
    public static boolean recording, replay;
    public static int recordTimer, replayLength, snapshotIndex, snapshotCount;
    public static int[][] snapshots = new int[130][];
    private static boolean replayPending;
    private static int replayFrame = -1;
    private static int[] savedOffsets;

    // ---- training / challenge / tutorial ----
    // free-kick challenge set-ups {ball x, ball y, wall (0 = none), keeper (0 = none)}
    public static int[][] playPositions = new int[][]{
        {8448, 0, 1, 1}, {7936, -2560, 1, 1}, {8704, 3584, 1, 1}, {7168, 1280, 1, 1}, {8960, -4608, 0, 1}};
    public static int playIndex, playCount = 5, attempts;
    public static int selection = -1;
    public static int step, lastStep, shownStep, eventFlag;
    public static boolean autoMode, altKeys;
    public static int pendingScreen = -1;
    public static boolean busy;

    // ---- assets ----
    public static Image[][] kitFrames = new Image[3][];
    public static byte[][] kitData = new byte[3][];
    public static Image[][] bodyFrames, ballFrames;
    public static byte[] bodyData, ballData;
    public static boolean loading;
    private static int loadIndex, loadLast;
    private static boolean matchReady;

    static {
        // speed profiles: [0..60) 3 rows of 20 (moves 32/33), [60..108) 3 rows of 16; then the swept limb
        // (base x,y,z and tip x,y,z, 6 bytes a phase) per pose band: animation 57 from 108 and 58 from 288
        // (10 phases, 60 bytes a band), 56 from 468 and 59 from 612 (8 phases, 48 bytes a band)
        trajectoryTable = new byte[804];
        for (int i = 0; i < 60; i++) {
            int j = i % 20;
            trajectoryTable[i] = (byte) (j < 10 ? (10 - j) * 12 + (i / 20) * 8 : 0);
        }
        for (int i = 60; i < 108; i++) {
            int j = (i - 60) & 15;
            trajectoryTable[i] = (byte) (j < 10 ? (10 - j) * 10 + ((i - 60) >> 4) * 6 : 0);
        }
        for (int i = 108; i + 6 <= 804; i += 6) {
            int phase = i < 468 ? ((i - 108) % 60) / 6 : ((i - 468) % 48) / 6;
            trajectoryTable[i] = 0;
            trajectoryTable[i + 1] = 0;
            trajectoryTable[i + 2] = 20;
            trajectoryTable[i + 3] = (byte) (16 + phase * 3);
            trajectoryTable[i + 4] = (byte) (phase - 4);
            trajectoryTable[i + 5] = (byte) (24 - phase);
        }
    }

    // ================= units =================

    // Player sprite: 61 animations of 4 frames; a frame is 3 modules (body, kit, keeper gloves), each
    // [flags<<5 | image>>8, image & 255, dx, dy] with the image's bottom centre on the unit's point.
    private static final int ANIM_COUNT = 61;
    private static final int ANIM_FRAMES = 4;
    private static final int SET_SIZE = 36;
    private static byte[] playerFrames;
    private static short[] playerAnims;
    private static final byte[] NO_MODULE = new byte[SET_SIZE << 1];

    // The sprite of one unit. load(n) reads unit n's record of "/v" (4 bytes at (21-n)*4: [0] 1 = goalkeeper
    // gloves shown) and builds units[n].animator from the frame sets loaded before.
    public static final class Anim {
        public void load(int n) {
            byte[] record = MainCanvas.readBytes((21 - n) << 2, 4);
            Unit u = units[n];
            u.animator = buildSprite(u.side, record[0] != 0);
        }
    }

    private static Sprite buildSprite(int kit, boolean gloves) {
        if (playerFrames == null) {
            playerFrames = new byte[ANIM_COUNT * ANIM_FRAMES * 12];
            playerAnims = new short[ANIM_COUNT << 1];
            int p = 0;
            for (int a = 0; a < ANIM_COUNT; a++) {
                playerAnims[a << 1] = (short) p;
                playerAnims[(a << 1) + 1] = (short) ANIM_FRAMES;
                for (int f = 0; f < ANIM_FRAMES; f++) {
                    int image = (a * ANIM_FRAMES + f) % SET_SIZE;
                    for (int m = 0; m < 3; m++) {
                        int i = m == 2 ? image % 6 : image;
                        playerFrames[p++] = (byte) (i >> 8);
                        playerFrames[p++] = (byte) i;
                        playerFrames[p++] = -4;
                        playerFrames[p++] = -16;
                    }
                }
            }
        }
        Sprite sprite = new Sprite(3, playerFrames, playerAnims);
        sprite.setImages(0, bodyFrames[0]);
        sprite.moduleData[0] = bodyData;
        sprite.setImages(1, kitFrames[kit]);
        sprite.moduleData[1] = kitData[kit];
        sprite.setImages(2, ballFrames[gloves ? kit : 2]);
        sprite.moduleData[2] = gloves ? ballData : NO_MODULE;
        sprite.anchor = Graphics.BOTTOM | Graphics.HCENTER;
        sprite.start(0, 1);
        return sprite;
    }

    // A unit of side whose role bits avoid roleMask. pickAny: any such unit at random, else the one nearest
    // to the ball. fallback: with no match, any unit of the side that is still playing.
    public static Unit findUnit(int side, int roleMask, boolean pickAny, boolean fallback) {
        return findUnits(side, 1, roleMask, pickAny, fallback)[0];
    }

    public static Unit[] findUnits(int side, int count, int roleMask, boolean pickAny, boolean fallback) {
        Unit[] result = new Unit[count];
        int n = 0;
        for (int pass = 0; pass < 2 && n < count; pass++) {
            if (pass == 1 && !fallback) {
                break;
            }
            int first = n;
            int[] key = new int[count];
            for (int i = side * 11; i < side * 11 + 11; i++) {
                Unit u = units[i];
                if (u.dead || (pass == 0) == ((u.status & roleMask) != 0)) {
                    continue;
                }
                int d = pickAny ? MathUtil.nextInt(65536) : MathUtil.approxLength(u.posX - Camera.posX, u.posY - Camera.posY);
                int k = n;
                if (n == count) {
                    if (d >= key[count - 1]) {
                        continue;
                    }
                    k = count - 1;
                } else {
                    n++;
                }
                // keep this pass sorted, nearest first
                while (k > first && key[k - 1] > d) {
                    result[k] = result[k - 1];
                    key[k] = key[k - 1];
                    k--;
                }
                result[k] = u;
                key[k] = d;
            }
        }
        return result;
    }

    public static void trackUnit(Unit u) {
        if (u == null) {
            return;
        }
        teamUnits[u.side] = u;
        if (u.side == MainCanvas.activeSide) {
            controlledUnit = u;
        }
    }

    // Penalty: the ball on the spot of the goal the taker attacks, the taker behind it, the keeper on his line.
    public static void placePenalty(Unit u) {
        focusUnit = u;
        int dir = u.side == 0 ? 1 : -1;
        focusX = dir * 10624;
        focusY = 0;
        Camera.place(focusX, 0, 36, true);
        lastToucher = null;
        camPos = new int[]{focusX, 0};
        lastX = focusX;
        lastY = 0;
        smoothX = 0;
        smoothY = 0;
        u.posX = focusX - dir * 640;
        u.posY = 0;
        u.velX = 0;
        u.velY = 0;
        u.facing = u.side == 0 ? 0 : 128;
        Unit keeper = units[(1 - u.side) * 11];
        if (!keeper.dead) {
            keeper.posX = dir * 13184;
            keeper.posY = 0;
            keeper.velX = 0;
            keeper.velY = 0;
            keeper.facing = u.side == 0 ? 128 : 0;
            trackUnit(keeper);
        }
        trackUnit(u);
        selectedUnit = u;
    }

    // The shoot-out kicker of teamSide for this round: the players in turn from the last line forward.
    public static Unit currentTaker() {
        int base = teamSide * 11;
        int n = 0;
        int[] order = new int[11];
        for (int i = 10; i >= 1; i--) {
            if (!units[base + i].dead) {
                order[n++] = base + i;
            }
        }
        if (!units[base].dead) {
            order[n++] = base;
        }
        return units[order[round % n]];
    }

    public static void resetSide(int side) {
        teamLeaders[side] = null;
        crossTargets[side] = null;
        for (int i = 0; i < 6; i++) {
            teamStats[side][i] = 0;
        }
        teamStats[side][3] = 40;
    }

    public static void releaseBall() {
        Camera.holder = null;
        ballHolder = null;
        ballLoose = true;
    }

    public static void resetPlay() {
        Unit.setDirection(0, -8704, 0, 8704, 0);
        Unit.setDirection(0, 8704, 0, -8704, 1);
    }

    // Builds units from the squads (players 0-10 and 16-26) and the per-side AI parameters.
    public static void prepareTeams(boolean newMatch, boolean resetPlace) {
        if (units == null) {
            units = new Unit[22];
            anims = new Anim[22];
            for (int i = 0; i < 22; i++) {
                anims[i] = new Anim();
            }
        }
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < 11; i++) {
                Unit u = MainCanvas.players[side * 16 + i];
                units[side * 11 + i] = u;
                u.side = side;
                u.slot = i;
                u.lane = side * 11;
                if (newMatch) {
                    u.dead = false;
                }
            }
            int level = MainCanvas.STATE_FLAGS[2];
            if (side == MainCanvas.activeSide) {
                level = 2;
            }
            int[] t = sideTuning[side];
            t[11] = 39 - level * 6;
            t[13] = 88 + level * 6;
            t[14] = 118 + level * 8;
            t[15] = 1536;
            t[16] = 160;
            t[17] = 232 + level * 8;
            resetSide(side);
        }
        difficulty = MainCanvas.STATE_FLAGS[2];
        // the formation tables are built while the formation data is loaded (menus free it)
        if (MainCanvas.formationData != null) {
            UnitAi.initSideTable(0);
            UnitAi.initSideTable(1);
        }
        if (resetPlace) {
            for (int i = 0; i < 22; i++) {
                Unit u = units[i];
                u.posX = u.spawnX;
                u.posY = u.spawnY;
                u.velX = 0;
                u.velY = 0;
            }
        }
    }

    public static void registerTouch(Unit u) {
        lastToucher = u;
        ballLoose = false;
        stats[u.side]++;
    }

    public static void goalScored(boolean fast) {
        if (goalSprite.start(fast ? 1 : 2, 0)) {
            goalSprite.setDuration(fast ? 0 : 1, true);
            goalAnimating = true;
        }
    }

    // ================= clock and overlays =================

    public static void tick() {
        if (playActive) {
            clock++;
        }
        stateTicks++;
        if (MainCanvas.screenMode == 64) {
            elapsed = clock - startClock;
        }
    }

    // Drops the caption or banner that holds waiting units back.
    public static void setOverlay(boolean on) {
        if (!on) {
            overlay = null;
            caption = null;
        }
    }

    public static void resetCameraLock(boolean on) {
        smoothX = 0;
        smoothY = 0;
        cameraLocked = false;
        if (on) {
            lastFocusX = lastX;
            lastFocusY = lastY;
        }
    }

    // After a goal, before the kick-off: the stored moments are played back.
    public static void playPendingReplay(boolean afterGoal) {
        if (afterGoal && replayPending) {
            beginReplay();
        }
    }

    // Throw-in: the throwing side gathers in the 6720 x 4352 area whose far corner is (x, y).
    public static void setMarker(int x, int y) {
        UnitAi.applyFormationOffsets(teamSide, x, x + 6720, y, y - 4352);
    }

    public static void setTracking(boolean on) {
        highlightSelected = on;
        highlightTeam = !on;
        selectedUnit = on ? focusUnit : null;
    }

    public static void showStats() {
        statsTimer = 52;
    }

    public static void storeReplay() {
        recordTimer = replayLength;
        replayPending = true;
    }

    public static void beginReplay() {
        replayPending = false;
        if (snapshotCount == 0 || units == null) {
            return;
        }
        recording = false;
        replayFrame = 0;
        savedOffsets = new int[units.length];
        for (int i = units.length; i-- > 0;) {
            savedOffsets[i] = units[i].animator.frameOffset << 3 | units[i].animator.transform;
        }
    }

    private static void endReplay() {
        replayFrame = -1;
        for (int i = units.length; i-- > 0;) {
            units[i].animator.frameOffset = savedOffsets[i] >> 3;
            units[i].animator.transform = savedOffsets[i] & 7;
        }
        savedOffsets = null;
        snapshotCount = 0;
        snapshotIndex = 0;
        recording = true;
        recordTimer = 0;
    }

    // ================= camera, projection, sprites =================

    // World point -> screen point (screenX, screenY) around the current projection origin.
    public static void project(int x, int y, int z, boolean flip) {
        int scale = 133124608 / ((y * 208 >> 8) + 37744);
        screenX = projX + (((flip ? -x : x) * scale) >> 16);
        screenY = projY - ((((y * 149) >> 8) * scale) >> 16) - (z * 4197 >> 16);
    }

    public static void setFocusPoint(int x, int y, int z, boolean flip) {
        project(x, y, z, flip);
        focusOffsetX = screenX;
        focusOffsetY = screenY;
    }

    // Moves the camera centre towards (tx,ty): speed = longest step, limit = largest change of step per frame.
    public static void focusCamera(int tx, int ty, int speed, int limit, boolean lead, boolean predict) {
        if (lead) {
            // the lead is given in screen pixels at the camera's depth
            int scale = 133124608 / ((lastY * 208 >> 8) + 37744);
            tx += ((flipped ? -focusOffsetX : focusOffsetX) << 16) / scale;
            ty -= ((focusOffsetY << 16) / scale << 8) / 149;
        }
        if (predict) {
            tx += Camera.velX << 2;
            ty += Camera.velY << 2;
        }
        int dx = tx - lastX;
        int dy = ty - lastY;
        int d = MathUtil.approxLength(dx, dy);
        int vx = dx;
        int vy = dy;
        if (d > speed) {
            vx = dx * speed / d;
            vy = dy * speed / d;
        }
        if (limit != 8388607) {
            vx = smoothX + MathUtil.max(-limit, MathUtil.min(limit, vx - smoothX));
            vy = smoothY + MathUtil.max(-limit, MathUtil.min(limit, vy - smoothY));
            if (MathUtil.abs(vx) > MathUtil.abs(dx)) {
                vx = dx;
            }
            if (MathUtil.abs(vy) > MathUtil.abs(dy)) {
                vy = dy;
            }
        }
        smoothX = vx;
        smoothY = vy;
        lastX += vx;
        lastY += vy;
    }

    public static boolean addSprite(int type, int x, int y, int z, int anchor, int w, int h) {
        project(x, y, z, flipped);
        int left = screenX;
        int top = screenY;
        if ((anchor & Graphics.HCENTER) != 0) {
            left -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            left -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= h;
        }
        if (left > 240 || top > 320 || left + w < 0 || top + h < 0 || spriteCount == spriteEntries.length) {
            return false;
        }
        int[] e = spriteEntries[spriteCount++];
        e[0] = type;
        e[1] = flipped ? -x : x;
        e[2] = y;
        e[3] = z;
        e[4] = screenX;
        e[5] = screenY;
        return true;
    }

    public static boolean addGoalPiece(int[] piece) {
        return addSprite(piece[0], piece[1], piece[2], piece[3], Graphics.BOTTOM | Graphics.HCENTER, 96, 96);
    }

    // Back to front: far (large y) first, then low z first.
    public static void sortSprites() {
        for (int i = 1; i < spriteCount; i++) {
            int[] e = spriteEntries[i];
            int j = i;
            while (j > 0 && (spriteEntries[j - 1][2] < e[2] || spriteEntries[j - 1][2] == e[2] && spriteEntries[j - 1][3] > e[3])) {
                spriteEntries[j] = spriteEntries[j - 1];
                j--;
            }
            spriteEntries[j] = e;
        }
    }

    // An off-screen unit (its projection is still in screenX/screenY): an edge marker is drawn there.
    public static void setEdgeMarker(boolean selected, boolean alt) {
        arrowFlags = selected ? 1 : (alt ? 4 : 2);
        arrowX = MathUtil.max(6, MathUtil.min(234, screenX));
        arrowY = MathUtil.max(6, MathUtil.min(314, screenY - 18));
    }

    public static int cellIndex(int x, int y) {
        int col = MathUtil.max(0, MathUtil.min(31, (x + 14336) / 896));
        int row = MathUtil.max(0, MathUtil.min(14, (y + 9600) / 1280));
        return row << 5 | col;
    }

    public static void setCell(int cell, short value) {
        controlGrid[cell] = value;
    }

    public static void cellCentre(int cell) {
        cellX = (cell & 31) * 896 - 14336 + 448;
        cellY = (cell >> 5) * 1280 - 9600 + 640;
    }

    // ================= resources =================

    public static byte[] loadBytes(int pos, int len) {
        return MainCanvas.readBytes(pos, len);
    }

    public static short[] loadShorts(int pos, int len) {
        byte[] b = MainCanvas.readBytes(pos, len);
        short[] s = new short[len >> 1];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[i << 1] & 255) << 8 | b[(i << 1) + 1] & 255);
        }
        return s;
    }

    // Image set: count u8, then count x (length u16, PNG). The set stays in MainCanvas.dataBuffer.
    public static Image[] loadImages(int pos, int len) {
        MainCanvas.loadDataBuffer(pos, len);
        byte[] set = MainCanvas.dataBuffer;
        Image[] images = new Image[set[0] & 255];
        int p = 1;
        for (int i = 0; i < images.length; i++) {
            int n = (set[p] & 255) << 8 | set[p + 1] & 255;
            images[i] = Image.createImage(set, p + 2, n);
            p += 2 + n;
        }
        return images;
    }

    // Re-decodes the first count PNGs of the set in dataBuffer with dataBuffer2[src..src+len) over bytes patchAt..
    public static Image[] loadFrames(int patchAt, int src, int len, int count) {
        byte[] set = MainCanvas.dataBuffer;
        Image[] images = new Image[count];
        int p = 1;
        for (int i = 0; i < count; i++) {
            int n = (set[p] & 255) << 8 | set[p + 1] & 255;
            byte[] png = new byte[n];
            System.arraycopy(set, p + 2, png, 0, n);
            System.arraycopy(MainCanvas.dataBuffer2, src, png, patchAt, len);
            MainCanvas.dataBuffer = png;
            images[i] = MainCanvas.finishPng(patchAt + len);
            p += 2 + n;
        }
        MainCanvas.dataBuffer = set;
        return images;
    }

    // With "/n" open: the HUD images and the goal sprite, then the match sprite sets and the kit colours.
    public static void loadAssets() {
        Image[] hud = loadImages(0, 600);
        scoreboardImage = hud[0];
        kickMarksImage = hud[1];
        shadowImage = hud[2];
        Image[] goal = loadImages(600, 800);
        byte[] sizes = loadBytes(1400, 32);
        byte[] frames = loadBytes(1432, 64);
        goalSprite = new Sprite(2, frames, loadShorts(1496, 12));
        goalSprite.setImages(0, goal);
        goalSprite.setImages(1, goal);
        goalSprite.moduleData[0] = sizes;
        goalSprite.moduleData[1] = sizes;
        goalSprite.start(0, 0);
        MainCanvas.loadBackdropSets();
        MainCanvas.loadTeamColours();
    }

    // One loading step; true when the last one is done. Steps 0..5: teams, graphics, units, pitch, ball, set-up.
    public static boolean loadStep(int n) {
        switch (n) {
            case 0:
                MainCanvas.prepareMatch();
                MainCanvas.releaseMenuImages();
                MainCanvas.loadFormations();
                prepareTeams(true, true);
                break;
            case 1:
                // the formation tables set the players up at every restart; menus free them
                if (MainCanvas.formationData == null) {
                    MainCanvas.loadFormations();
                }
                MainCanvas.loadBackdropImages();
                homeIcon = MainCanvas.badgeImages[0];
                awayIcon = MainCanvas.badgeImages[1];
                break;
            case 2:
                MainCanvas.loadAnimations();
                if (Unit.referee != null) {
                    Unit.referee.animator = buildSprite(2, false);
                }
                break;
            case 3:
                new TileRenderer();
                break;
            case 4:
                if (!matchReady) {
                    Camera.init();
                }
                break;
            default:
                if (!matchReady) {
                    setupMatch();
                }
                MainCanvas.collectGarbage();
                return true;
        }
        MainCanvas.collectGarbage();
        return false;
    }

    public static void updateLoading() {
        if (loadStep(loadIndex++) || loadIndex > loadLast) {
            loading = false;
        }
    }

    // Fresh match state for the current screen mode.
    private static void setupMatch() {
        // a coach scenario (mode 8) starts from the score loadChallenge recorded
        if (MainCanvas.screenMode != 8) {
            for (int i = 0; i < 4; i++) {
                score[i] = 0;
            }
            scorers = new Unit[5];
            goalInfo = new byte[10];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
            }
        }
        score[4] = 5;
        score[5] = 5;
        matchFlags = 2;
        round = 0;
        flags = 0;
        attempts = 1;
        // a free-kick session continued through 28 goes on at its saved setup (freeKickRound)
        playIndex = MainCanvas.screenMode == 32 ? MainCanvas.freeKickRound : 0;
        int length = MainCanvas.STATE_FLAGS[0];
        divisor = length == 0 ? 15 : length == 1 ? 9 : 5;
        kickoffSide = MathUtil.nextInt(2);
        RaceDirector.setSides(kickoffSide, false);
        RaceDirector.setPhase(0);
        RaceDirector.resetOffside();
        addedTime = 0;
        playActive = false;
        caption = null;
        camPos = null;
        followUnit = null;
        lastX = 0;
        lastY = 0;
        snapshotCount = 0;
        snapshotIndex = 0;
        recording = false;
        replayPending = false;
        replayFrame = -1;
        paused = false;
        statsTimer = 0;
        state = -1;
        if (MainCanvas.screenMode == 32) {
            nextState = 11;
        } else if (MainCanvas.screenMode == 128) {
            RaceDirector.setPhase(4);
            nextState = 15;
        } else if (MainCanvas.screenMode == 16) {
            step = 0;
            lastStep = 0;
            startStep();
        } else {
            nextState = 0;
        }
        matchReady = true;
    }

    // ================= life cycle =================

    // Frees the heavy match graphics for a menu; the match state stays.
    public static void freeGraphics() {
        TileRenderer.release(false);
        kitFrames = new Image[3][];
        kitData = new byte[3][];
        bodyFrames = null;
        ballFrames = null;
        MainCanvas.collectGarbage();
    }

    // After a menu: reload the graphics through phase 64.
    public static void scheduleReload(boolean reload) {
        loadIndex = 1;
        loadLast = 5;
        loading = reload;
    }

    // The match is over: drop everything.
    public static void release() {
        TileRenderer.release(true);
        Camera.release();
        units = null;
        anims = null;
        teamUnits = new Unit[2];
        teamLeaders = new Unit[2];
        crossTargets = new Unit[2];
        controlledUnit = null;
        ballHolder = null;
        lastToucher = null;
        lastTouch = null;
        focusUnit = null;
        attacker = null;
        offsidePlayer = null;
        followUnit = null;
        selectedUnit = null;
        snapshots = new int[130][];
        snapshotCount = 0;
        kitFrames = new Image[3][];
        kitData = new byte[3][];
        bodyFrames = null;
        ballFrames = null;
        goalSprite = null;
        scoreboardImage = null;
        kickMarksImage = null;
        shadowImage = null;
        pitchImage = null;
        homeIcon = null;
        awayIcon = null;
        matchReady = false;
        MainCanvas.collectGarbage();
    }

    // Pause menu "restart": the same match from the start (phase 64 runs the set-up).
    public static void restart(boolean reload) {
        matchReady = false;
        prepareTeams(true, true);
        Camera.place(0, 0, 36, true);
        loadIndex = reload ? 1 : 5;
        loadLast = 5;
        loading = true;
    }

    // Leaving the interval menu: substitutions made there reach the pitch.
    public static void finish(boolean resumePlay) {
        prepareTeams(false, false);
        if (resumePlay) {
            paused = false;
        }
    }

    public static void resume(boolean snap, boolean clearKeys) {
        paused = false;
        if (snap) {
            lastX = Camera.posX;
            lastY = Camera.posY;
            resetCameraLock(false);
        }
        if (clearKeys) {
            MainCanvas.inputState[4] = 0;
        }
    }

    // Pause menu "skip": retry the current attempt (free-kick challenge) or the current tutorial step.
    public static void abort() {
        if (MainCanvas.screenMode == 16) {
            restartStep();
        } else {
            replay = true;
        }
    }

    // "Full time" without playing: a result of up to maxGoals goals a side; a level score that must be
    // decided goes to a shoot-out.
    public static void simulateResult(int maxGoals) {
        score[0] = MathUtil.nextInt(maxGoals + 1);
        score[1] = MathUtil.nextInt(maxGoals + 1);
        score[2] = 0;
        score[3] = 0;
        score[4] = 5;
        score[5] = 5;
        scorers = new Unit[5];
        goalInfo = new byte[10];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        if (score[0] != score[1]) {
            matchFlags = score[0] > score[1] ? 0 : 1;
        } else if (MainCanvas.STATE_FLAGS[12] == 0) {
            matchFlags = 2;
        } else {
            int winner = MathUtil.nextInt(2);
            score[2 + winner] = 4;
            score[3 - winner] = 3;
            score[4] = 0;
            score[5] = 0;
            matchFlags = winner | 0x10;
        }
    }

    // ================= tutorial =================

    // Shows the instructions of the current step (texts 401 + step under the training title) and sets
    // its situation up again from a kick-off. Steps 0, 7 and 11 are instructions only.
    public static void startStep() {
        eventFlag = 0;
        stateTicks = 0;
        shownStep = step;
        MainCanvas.titleIndex = 401 + step;
        MainCanvas.setTitle(151, 4);
        // the kick-off actions start anew (a unit would keep the action of the step before)
        for (int i = 0; i < units.length; i++) {
            units[i].actionA = -1;
        }
        state = -1;
        nextState = 1;
    }

    // The instructions of step 0, 7 or 11 are read: on to the next step, or the end after the last one.
    public static void endSequence() {
        if (step >= 11) {
            matchFlags = matchFlags & 0x3c | MainCanvas.activeSide;
            nextState = 16;
            return;
        }
        lastStep = ++step;
        startStep();
    }

    // The attacking steps are done: the defending steps follow up to the closing instructions.
    public static void completeSequence() {
        lastStep = step;
        startStep();
    }

    public static void finishStep() {
        MainCanvas.setTitle(400, 0);
    }

    public static void restartStep() {
        startStep();
    }

    // ================= the frame (phase 63) =================

    public static void update() {
        if (paused || units == null) {
            return;
        }
        if ((MainCanvas.inputState[4] & 64) != 0) {
            pauseRequested = true;
        }
        if (fadeTimer > 0) {
            fadeTimer--;
        }
        if (statsTimer > 0) {
            statsTimer--;
        }
        blinkTimer++;
        if (replayFrame >= 0) {
            if (++replayFrame >= snapshotCount || (MainCanvas.inputState[4] & 0x20) != 0) {
                endReplay();
            }
            return;
        }
        try {
            RaceDirector.update();
        } catch (IOException e) {
        }
        for (int i = units.length; i-- > 0;) {
            if (!units[i].dead) {
                units[i].update();
            }
        }
        if (Unit.referee != null) {
            Unit.referee.update();
        }
        Camera.updateSpin();
        Camera.updateCamera();
        updateAiData();
        // in open play the controlled player follows the ball: the team-mate on it, else after a short
        // delay the one who reaches it first
        if (autoFollow && state == 2) {
            for (int side = 0; side < 2; side++) {
                Unit lead = teamStats[side][5] == 1 ? ballHolder : teamLeaders[side];
                if (lead == null || lead == teamUnits[side]) {
                    switchDelay[side] = 0;
                } else if (teamStats[side][5] == 1 || ++switchDelay[side] > 6) {
                    switchDelay[side] = 0;
                    trackUnit(lead);
                }
            }
        }
        // the kick-off is taken once the ball leaves the centre spot or another than the taker has it
        if (state == 1 && nextState == 1
                && (Camera.holder == null && (Camera.velX | Camera.velY) != 0 || MathUtil.approxLength(Camera.posX, Camera.posY) > 384
                        || Camera.holder != null && Camera.holder != Unit.focusUnit)) {
            nextState = 2;
        }
        // tutorial: a step without its own check is done after 20 s of play
        if (MainCanvas.screenMode == 16 && MainCanvas.titleTimer == 0 && eventFlag == 0
                && step != 6 && step != 8 && step != 10 && stateTicks > 260) {
            eventFlag = 1;
        }
        if (MainCanvas.screenMode == 16 && eventFlag == 1) {
            eventFlag = 2;
            finishStep();
        }
        if (state == 2 && !recording && !replayPending) {
            recording = true;
            recordTimer = 0;
        }
    }

    // Interception estimates, possession state and pass order per side for the AI.
    private static void updateAiData() {
        for (int side = 0; side < 2; side++) {
            int[] t = teamStats[side];
            Unit best = null;
            int bestTime = 40;
            int bestDist = 8388607;
            int speed = MathUtil.max(1, sideTuning[side][13]);
            int[] d = new int[11];
            for (int i = 0; i < 11; i++) {
                Unit u = units[side * 11 + i];
                d[i] = u.dead ? 8388607 : MathUtil.approxLength(u.posX - Camera.posX, u.posY - Camera.posY);
                if (d[i] == 8388607) {
                    continue;
                }
                int frames = 0;
                int bx = Camera.posX;
                int by = Camera.posY;
                while (frames < 40 && MathUtil.approxLength(u.posX - bx, u.posY - by) > speed * frames + 160) {
                    frames++;
                    bx += Camera.velX;
                    by += Camera.velY;
                }
                if (frames < bestTime || frames == bestTime && d[i] < bestDist) {
                    best = u;
                    bestTime = frames;
                    bestDist = d[i];
                    t[0] = bx;
                    t[1] = by;
                }
            }
            teamLeaders[side] = best;
            t[3] = bestTime;
            t[4] = bestDist;
            if (best == null) {
                t[0] = Camera.posX;
                t[1] = Camera.posY;
            }
            t[5] = ballHolder == null ? 0 : ballHolder.side == side ? 1 : 2;
            // nearest first, units off the pitch last
            byte[] order = sideOrder[side];
            int base = side * 11;
            for (int i = 0; i < 11; i++) {
                order[i] = (byte) (base + i);
            }
            for (int i = 1; i < 11; i++) {
                byte v = order[i];
                int j = i;
                while (j > 0 && d[order[j - 1] - base] > d[v - base]) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = v;
            }
            // the team-mate furthest forward that is free is the target of a lob or cross
            Unit target = null;
            for (int i = 1; i < 11; i++) {
                Unit u = units[side * 11 + i];
                if (u.dead || u == ballHolder) {
                    continue;
                }
                if (target == null || (side == 0 ? u.posX > target.posX : u.posX < target.posX)) {
                    target = u;
                }
            }
            crossTargets[side] = target;
        }
        // one row of the pitch grid per frame: positive where side 0 is closer, negative where side 1 is
        int row = gridRow;
        gridRow = (gridRow + 1) % 15;
        for (int col = 0; col < 32; col++) {
            int cell = row << 5 | col;
            cellCentre(cell);
            int v = 0;
            for (int i = 0; i < 22; i++) {
                Unit u = units[i];
                if (u.dead) {
                    continue;
                }
                int w = 2048 - MathUtil.approxLength(u.posX - cellX, u.posY - cellY);
                if (w > 0) {
                    v += u.side == 0 ? w >> 4 : -(w >> 4);
                }
            }
            setCell(cell, (short) MathUtil.max(-511, MathUtil.min(511, v)));
        }
    }

    private static int gridRow;
    private static int[] switchDelay = new int[2];

    public static void paint() {
        if (units == null) {
            return;
        }
        Graphics g = MainCanvas.screenGraphics;
        arrowFlags = 0;
        if (replayFrame >= 0) {
            drawReplayFrame(g);
        } else {
            if (!paused) {
                GameRenderer.updateCamera();
            }
            TileRenderer.render();
            GameRenderer.drawSprites();
        }
        drawHud(g);
        MainCanvas.drawTitleBar(0, true);
        // the cut fades through black: fadeTimer of 8 rows out of every 8 are dark
        if (fadeTimer > 0) {
            g.setColor(0);
            for (int y = 0; y < 320; y++) {
                if ((y & 7) < fadeTimer) {
                    g.drawLine(0, y, 239, y);
                }
            }
        }
    }

    private static void drawReplayFrame(Graphics g) {
        int[] f = snapshots[(snapshotIndex - snapshotCount + replayFrame + 260) % 130];
        if (f == null) {
            return;
        }
        projX = f[0];
        projY = f[1];
        TileRenderer.render();
        int p = 7;
        while (p < f.length) {
            int type = f[p] & 63;
            boolean left = (f[p] & 64) != 0;
            int sx = f[p + 1];
            int sy = f[p + 2];
            p += 3;
            switch (type) {
                case 0:
                case 1:
                    goalSprite.transform = left ? 0 : 2;
                    goalSprite.frameOffset = f[p++];
                    goalSprite.draw(sx, sy, 1 - type, true);
                    break;
                case 2:
                    g.drawImage(shadowImage, sx, sy, Graphics.BOTTOM | Graphics.LEFT);
                    break;
                case 3:
                    Camera.sprite.frameOffset = f[6];
                    Camera.sprite.draw(sx, sy, 0, true);
                    break;
                case 4:
                    if (pitchImage != null) {
                        g.drawImage(pitchImage, sx, sy, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                default:
                    Unit u = units[type & 31];
                    u.animator.frameOffset = f[p] >> 3;
                    u.animator.transform = f[p++] & 7;
                    u.drawAt(sx, sy);
            }
        }
        if ((blinkTimer & 4) == 0) {
            g.setColor(0xFFFFFF);
            AiPlanner.drawText("R", 232, 4, Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawHud(Graphics g) {
        AiPlanner.setFont(MainCanvas.textFont, MainCanvas.textGlyphs);
        if (hudVisible) {
            int x = hudPos[0];
            int y = hudPos[1];
            g.setColor(0);
            g.fillRect(x, y, 86, 13);
            g.setColor(kitColours[0]);
            g.fillRect(x + 1, y + 1, 4, 11);
            g.setColor(kitColours[2]);
            g.fillRect(x + 81, y + 1, 4, 11);
            g.setColor(0xFFFFFF);
            AiPlanner.drawText(score[0] + " - " + score[1], x + 43, y, Graphics.TOP | Graphics.HCENTER);
            int minute = clock * divisor / 780;
            if (mode > 1) {
                minute += 90;
            }
            if (MainCanvas.screenMode == 64) {
                minute = MathUtil.max(0, 3900 - elapsed) / 13;
                AiPlanner.drawText(minute / 60 + ":" + (minute % 60 < 10 ? "0" : "") + minute % 60, hudPos[2], hudPos[3], Graphics.TOP | Graphics.LEFT);
            } else if (mode < 4) {
                AiPlanner.drawText(minute + "'", hudPos[2], hudPos[3], Graphics.TOP | Graphics.LEFT);
            }
            if (mode >= 4) {
                GameRenderer.drawHud();
            }
            if (caption != null && (state == 3 || state == 15)) {
                AiPlanner.drawText(caption, 120, 300, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if (radarVisible) {
            int rx = hudPos[4];
            int ry = hudPos[5];
            int rw = hudPos[6];
            int rh = hudPos[7];
            g.setColor(0x206020);
            g.fillRect(rx, ry, rw, rh);
            g.setColor(0xFFFFFF);
            g.drawRect(rx, ry, rw, rh);
            g.drawLine(rx + (rw >> 1), ry, rx + (rw >> 1), ry + rh);
            for (int i = 0; i < 22; i++) {
                Unit u = units[i];
                if (u.dead) {
                    continue;
                }
                g.setColor(kitColours[u.side << 1]);
                int ux = flipped ? -u.posX : u.posX;
                g.fillRect(rx + (rw >> 1) + ux * rw / 26880 - 1, ry + (rh >> 1) - u.posY * rh / 17408 - 1, 2, 2);
            }
            g.setColor(0xFFFFFF);
            int bx = flipped ? -Camera.posX : Camera.posX;
            g.fillRect(rx + (rw >> 1) + bx * rw / 26880 - 1, ry + (rh >> 1) - Camera.posY * rh / 17408 - 1, 2, 2);
        }
        if (arrowFlags != 0 && (blinkTimer & 2) == 0) {
            g.setColor(arrowFlags == 1 ? 0xFFFF00 : arrowFlags == 4 ? 0x00FFFF : 0xFFFFFF);
            g.fillRect(arrowX - 3, arrowY - 3, 6, 6);
        }
        if (statsTimer > 0) {
            int y = 110;
            g.setColor(0);
            g.fillRect(40, y, 160, 76);
            g.setColor(0xFFFFFF);
            AiPlanner.drawText(score[0] + " - " + score[1], 120, y + 2, Graphics.TOP | Graphics.HCENTER);
            for (int r = 0; r < 5; r++) {
                int row = y + 16 + r * 12;
                AiPlanner.drawText(String.valueOf(stats[3 + r * 3]), 60, row, Graphics.TOP | Graphics.HCENTER);
                AiPlanner.drawText(String.valueOf(stats[4 + r * 3]), 180, row, Graphics.TOP | Graphics.HCENTER);
                if (r >= 2) {
                    AiPlanner.drawText(MainCanvas.TEXT_TABLE[STAT_TEXTS[r - 2]], 120, row, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }
}
