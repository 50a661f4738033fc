// A player on the pitch: squad data, kinematics, the action machine (handlers called by UnitAi.dispatchState)
// and the team-level statics UnitAi and RaceDirector share. Field units: 256 = 1 m, angles 0..255 per turn.
public class Unit {

    static final UnitAi AI = new UnitAi();
    // the open-play actions of outfield players (0, 1, 7, 11, 13, 14, 15, 17, 19)
    static final int OPEN_PLAY = 0xae883;

    // ---- cone cosines (x256) and kick solving constants ----
    public static final int FORWARD_COS = 181;   // cos 45 deg: moving forward / aim cone
    public static final int MAX_RANGE = 128;     // cos 60 deg: cone for kick targets
    public static final int ATTACK_RANGE = 98;   // cos 67.5 deg: wide cone for a shot at goal
    public static final int SIGHT_RANGE = 181;   // cos 45 deg: narrow cone for a lob at goal
    public static final int SPEED_SCALE = 1496;  // 4096 * sqrt(2/15): flight time per sqrt of height (gravity 15)
    public static final int ANGLE_SCALE = 88;    // 16 * sqrt(30): vz from sqrt(height << 8)

    // ---- per-tick displacement of the moves 0..13 (forward, sideways); length - 1 is the last tick ----
    public static short[][][] moveSteps = new short[14][][];
    static {
        int[] len = {1, 12, 1, 1, 16, 16, 10, 10, 12, 6, 20, 18, 18, 16};
        int[] fwd = {0, 24, 0, 0, 16, 16, 20, 20, 24, 16, -16, 8, 12, 40};
        int[] active = {0, 4, 0, 0, 4, 4, 4, 4, 5, 2, 6, 4, 6, 8};
        for (int m = 0; m < 14; m++) {
            moveSteps[m] = new short[len[m]][2];
            for (int t = 0; t < active[m]; t++) {
                moveSteps[m][t][0] = (short) fwd[m];
            }
        }
    }
    // walk-out routes per tunnel layout: per waypoint (x,y) for side 0 then side 1
    public static short[][] spawnRoutes = {
        {-256, 11520, 256, 11520, -256, 8960, 256, 8960, -768, 6656, 768, 6656},
        {14336, 11520, 14848, 11520, 12800, 8960, 13312, 8960, 7680, 6912, 7680, 6144}};
    // walk-out order of the slots: the last entry walks first and leads the line (the keeper)
    public static byte[] walkOutOrder = {10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0};
    // the referee walks to the centre spot after the final whistle
    public static int anchorX = 0;
    public static int anchorY = 0;
    public static Unit referee = new Unit(0);

    // ---- team-level state ----
    public static int[] groupFlags = new int[2];
    public static int[] radii = new int[2];
    public static int blockMask, crossMask, dangerMask;
    public static int speedCap = 153;
    public static byte[] offsets = new byte[44];
    public static int[][] bounds = new int[2][4];
    public static byte[][] pairBytes = new byte[2][];
    public static int[][] pairWeights = new int[2][];
    public static int[] pairTypes = new int[2];
    public static int[][] lines = new int[2][];
    public static int tiltNear = 18692, tiltFar = 74760;

    // ---- kick planning ----
    public static int shotX, shotY, shotZ, shotRange, shotDist, aimDot;
    public static int lastShotTime;
    public static int[] runSpot = new int[2];
    public static Unit runner, aimer;

    // ---- set pieces ----
    public static Unit focusUnit;
    public static int gatherX, gatherY;
    public static int sideJitter;
    public static int baseFacing;
    public static int pieceKick;
    public static int keeperDive;
    public static boolean takerPlaced;
    public static int[] tuning = new int[6];
    public static int[] axes = new int[6];
    public static int pieceKind;   // 0 kick-off, 1 free kick, 2 corner, 3 throw-in, 4 goal kick, 5 penalty
    public static boolean humanTaker;
    // frames fire has been held (MainCanvas.inputState[2] is the key-repeat countdown, not a hold count)
    public static int charge;

    // ---- squad data ----
    public int id, index, side, lane, slot;
    public byte[] skills;
    public int positionMask, roleIndex, form;
    public byte altPositionMask;
    public byte cards;
    public String name;
    public boolean unavailable, dead, alive, ready;
    public Unit partner;
    public int linkState;
    public int health;

    // ---- match role, kinematics ----
    public int status, offsideFlags;
    public int spawnX, spawnY;
    public int posX, posY, velX, velY, facing, groundSpeed, speed;
    public int goalX, goalY, goalDistance;
    public boolean goalExact, decelerate;
    public int needsUpdate, state;
    public int dirX, dirY, distance;
    public int kickX, kickY, kickZ;
    public int leadX, leadY, ballFlags;
    public int pushX, pushY, pullX, pullY, separationX, separationY, pauseTimer;
    public int lookX, lookY;
    public boolean looking;
    public Unit receiver;
    public boolean onScreen;
    public int screenX, screenY;

    // ---- actions ----
    public int actionA, actionB, previousAction, queuedAction, rank;
    public Sprite animator;
    public int ammo, level, timer, diveAngle, diveReach, pose, waypoint;
    public boolean engaged, hidden, retreating;

    public Unit(int id) {
        this.id = id;
        skills = new byte[6];
        rank = -1;
        alive = true;
        health = 65535;
        actionA = 29;
        actionB = 29;
        queuedAction = 29;
    }

    // ================= frame update =================

    public void update() {
        if (this == referee) {
            updateReferee();
            return;
        }
        dirX = Camera.posX - posX;
        dirY = Camera.posY - posY;
        distance = MathUtil.approxLength(dirX, dirY);
        int bits = 0;
        if (distance < 540 && Camera.posZ <= 530) {
            bits |= 1;
        }
        if (Camera.holder == this || Camera.holder == null && distance <= 240 && Camera.posZ <= 140) {
            bits |= 4;
        }
        if ((bits & 4) != 0 || MatchScreen.lastToucher == this && distance < 1024 || Camera.holder == this) {
            bits |= 2;
        }
        ballFlags = bits;
        leadX = posX + (velX << 3);
        leadY = posY + (velY << 3);
        // a goal or the final whistle: everybody celebrates or despairs
        if ((MatchScreen.state == 3 && (MatchScreen.flags & 0xc) != 0 && MatchScreen.mode != 4 && MatchScreen.mode != 5
                || MatchScreen.state == 16) && actionA != 37 && actionB != 37 && actionA != 38) {
            setAction(37, true);
        } else if (MatchScreen.state == 3 && actionA == actionB && actionA < 32 && (OPEN_PLAY & 1 << actionA) != 0) {
            setAction(28, true);
        }
        UnitAi.dispatchState(this);
        if (actionA != 38 && actionB != 38) {
            AI.applyPhysics(this);
        }
        orient();
        animator.advance();
    }

    // the sprite is mirrored when the unit faces left as seen on screen
    void orient() {
        animator.transform = MathUtil.cos(facing) < 0 ^ MatchScreen.flipped ? 2 : 0;
    }

    void updateReferee() {
        int tx;
        int ty;
        if (MatchScreen.followUnit == this) {
            tx = anchorX;
            ty = anchorY;
        } else {
            tx = Camera.posX - 1536;
            ty = Camera.posY + (Camera.posY > 0 ? -2048 : 2048);
        }
        setGoal(tx, ty, true, true);
        setSpeed(MathUtil.approxLength(tx - posX, ty - posY) > 2560 ? 153 : 80);
        velX = 0;
        velY = 0;
        UnitAi.applySteering(this);
        posX += velX;
        posY += velY;
        groundSpeed = MathUtil.approxLength(velX, velY);
        if (groundSpeed != 0) {
            facing = MathUtil.angle(velX, velY);
        }
    }

    // ================= team statics =================

    public static void stepAll() {
        UnitAi.updateAvoidance();
        for (int s = 0; s < 2; s++) {
            // the formation box follows the ball: 50 m deep, shifted toward the attack when in possession
            int sign = s == 0 ? 1 : -1;
            int front = Camera.posX * sign + (MatchScreen.teamStats[s][5] == 1 ? 2560 : -1280);
            front = MathUtil.max(-3840, MathUtil.min(11520, front));
            int back = MathUtil.max(-11520, front - 12800);
            int y = MathUtil.max(-2560, MathUtil.min(2560, Camera.posY >> 1));
            if (s == 0) {
                UnitAi.applyFormationOffsets(0, back, front, y - 6144, y + 6144);
            } else {
                UnitAi.applyFormationOffsets(1, -front, -back, y - 6144, y + 6144);
            }
            UnitAi.applyPairForces(s);
        }
    }

    public static void setTeamStance(int flags, int side) {
        groupFlags[side] = flags;
    }

    public static void setSpeedCap(int v) {
        speedCap = v;
    }

    // a directed line per side: units are kept on its left
    public static void setDirection(int x1, int y1, int x2, int y2, int side) {
        lines[side] = new int[]{x1, y1, x2, y2};
    }

    // puts every outfield unit on its formation spot with a little spread
    public static void scatterUnits() {
        for (int i = 0; i < 22; i++) {
            Unit u = MatchScreen.units[i];
            if ((u.status & 1) == 0) {
                u.posX = u.spawnX + MathUtil.nextInt(257) - 128;
                u.posY = u.spawnY + MathUtil.nextInt(257) - 128;
                u.velX = 0;
                u.velY = 0;
            }
        }
    }

    public static void mirrorSides() {
        for (int i = 0; i < 22 && MatchScreen.units != null; i++) {
            if (MatchScreen.units[i].animator != null) {
                MatchScreen.units[i].orient();
            }
        }
    }

    public static void restoreEnergy(int amount) {
        for (int i = 0; i < 22; i++) {
            MatchScreen.units[i].adjustMorale(amount * 655);
        }
    }

    // the ball leaves the holder's hands or feet
    public static void releaseBall() {
        if (Camera.holder != null && Camera.holder == MatchScreen.ballHolder) {
            Camera.holder = null;
        }
        MatchScreen.ballHolder = null;
    }

    // set-piece decision of focusUnit: the kick type, its power and aim, from the keys or from the AI
    public static void choosePieceKick() {
        Unit u = focusUnit;
        if (u == null) {
            pieceKick = -1;
            return;
        }
        int hold = charge;
        tuning[5] = hold;
        if (humanTaker) {
            tuning[3] = MathUtil.min(255, hold << 4);
            int keys = MainCanvas.inputState[0];
            tuning[4] = (keys & 0x4904) != 0 ? -1 : (keys & 0x12408) != 0 ? 1 : 0;
            baseFacing = u.facing;
            switch (pieceKind) {
                case 0:
                    pieceKick = 0;
                    break;
                case 1:
                    pieceKick = tuning[3] >= 153 ? 7 : 9;
                    break;
                case 2:
                    pieceKick = 3;
                    break;
                case 3:
                    // a throw: a short one to feet, or thrown long when held
                    tuning[3] = MathUtil.min(96, hold << 3);
                    pieceKick = hold > 8 ? 1 : 0;
                    break;
                case 4:
                    pieceKick = 10;
                    break;
                default:
                    pieceKick = 5;
                    break;
            }
            return;
        }
        tuning[3] = 128 + MathUtil.nextInt(128);
        tuning[4] = 0;
        baseFacing = u.facing;
        switch (pieceKind) {
            case 0:
                pieceKick = 0;
                break;
            case 1:
                pieceKick = (UnitAi.computeSector(u) & 0x18) != 0 ? 2 : MathUtil.nextInt(3) == 0 ? 4 : 8;
                break;
            case 2:
                pieceKick = MathUtil.nextInt(4) == 0 ? 0 : 4;
                break;
            case 3:
                pieceKick = 0;
                break;
            case 4:
                pieceKick = 10;
                break;
            default:
                pieceKick = 5;
                break;
        }
    }

    // after-touch: the direction keys held while the ball flies bend it
    public static void pollInput() {
        int keys = MainCanvas.inputState[0];
        int x = ((keys & 0x12408) != 0 ? 1 : 0) - ((keys & 0x4904) != 0 ? 1 : 0);
        int y = ((keys & 0x701) != 0 ? 1 : 0) - ((keys & 0x1c002) != 0 ? 1 : 0);
        axes[4] = MathUtil.max(-3, MathUtil.min(3, axes[4] + x));
        axes[5] = MathUtil.max(-3, MathUtil.min(3, axes[5] + y));
        if (x == 0) {
            axes[4] -= axes[4] > 0 ? 1 : axes[4] < 0 ? -1 : 0;
        }
        if (y == 0) {
            axes[5] -= axes[5] > 0 ? 1 : axes[5] < 0 ? -1 : 0;
        }
    }

    public static void endGetFree() {
        focusUnit = null;
        charge = 0;
    }

    public static void endThrowInRun() {
        runner = null;
        aimer = null;
    }

    // ================= setters =================

    public void setAction(int action, boolean force) {
        actionB = action;
        if (force && actionA == 38) {
            queuedAction = action;
        }
    }

    public void startMove(int move, int next) {
        UnitAi.startAction(this, 0, move, next);
    }

    public void setGoal(int x, int y, boolean exact, boolean decel) {
        goalX = x;
        goalY = y;
        goalExact = exact;
        decelerate = decel;
    }

    public void setSpeed(int s) {
        speed = s;
    }

    public void setNeeds(int n) {
        needsUpdate = n;
    }

    public void setState(int s) {
        state = s;
    }

    public void setLookAt(int x, int y) {
        lookX = x;
        lookY = y;
        looking = true;
    }

    // the keeper with the ball at his feet plays it to the receiver planned (shot already set by findReceiver)
    public void passTo(Unit target) {
        receiver = target;
        if (target != null) {
            chooseAttack(32);
        }
    }

    // throw-in: place the unit at (along, into) from the spot, along the attack and into the pitch
    public void placeAt(int dx, int dy) {
        posX = Camera.posX + (MatchScreen.teamSide == 0 ? dx : -dx);
        posY = Camera.posY + (Camera.posY > 0 ? -dy : dy);
        velX = 0;
        velY = 0;
        facing = MathUtil.angle(Camera.posX - posX, Camera.posY - posY);
    }

    public void markOnScreen() {
        onScreen = true;
    }

    public void markOffScreen() {
        onScreen = false;
    }

    public void setScreenPosition(int sx, int sy) {
        screenX = sx;
        screenY = sy;
    }

    public void drawAt(int sx, int sy) {
        animator.draw(sx, sy, 0, true);
        animator.draw(sx, sy, 1, true);
    }

    public void adjustMorale(int d) {
        health = MathUtil.max(0, MathUtil.min(65535, health + d));
    }

    public void updatePosition() {
        dirX = Camera.posX - posX;
        dirY = Camera.posY - posY;
        distance = MathUtil.approxLength(dirX, dirY);
        leadX = posX + (velX << 3);
        leadY = posY + (velY << 3);
    }

    // ================= movement triggers =================

    // 0x02: separation from close units
    public void drift() {
        velX += separationX;
        velY += separationY;
        separationX = 0;
        separationY = 0;
    }

    // 0x04: repulsion from opponents
    public void drag() {
        velX += pullX;
        velY += pullY;
        pullX = 0;
        pullY = 0;
    }

    // 0x08: formation springs
    public void applyMomentum() {
        velX += pushX >> 8;
        velY += pushY >> 8;
    }

    // 0x10: keep on the left of the side's line; true when across it
    public boolean crossedLine() {
        int[] l = lines[side];
        if (l == null) {
            return false;
        }
        int lx = l[2] - l[0];
        int ly = l[3] - l[1];
        int len = MathUtil.approxLength(lx, ly);
        if (len == 0) {
            return false;
        }
        int nx = -(ly << 8) / len;
        int ny = (lx << 8) / len;
        int d = ((posX - l[0]) * (nx >> 4) + (posY - l[1]) * (ny >> 4)) >> 4;
        int next = d + ((velX * nx + velY * ny) >> 8);
        if (next < 0) {
            velX -= next * nx >> 8;
            velY -= next * ny >> 8;
        }
        return d < -177;
    }

    // turn one step toward the look-at point (or the ball)
    public void steerStep() {
        int tx = looking ? lookX - posX : dirX;
        int ty = looking ? lookY - posY : dirY;
        if ((tx | ty) != 0) {
            turnTo(MathUtil.angle(tx, ty), 8);
        }
    }

    public void steerTowards(int vx, int vy) {
        if ((vx | vy) != 0) {
            turnTo(MathUtil.angle(vx, vy), 24);
        }
    }

    void turnTo(int a, int step) {
        int d = (a - facing + 128 & 255) - 128;
        if (d > step) {
            d = step;
        } else if (d < -step) {
            d = -step;
        }
        facing = facing + d & 255;
    }

    // ================= kicks =================

    // the ball can be played by this unit now: at its feet, or in the air within challenge range
    public boolean canPlayBall() {
        return actionA != 38 && (Camera.holder == this || Camera.holder == null && (ballFlags & (Camera.posZ > 140 ? 1 : 4)) != 0);
    }

    // starts the kick move for the planned shot; the contact frame hands kickX/Y/Z to Camera.kick
    public boolean chooseAttack(int nextAction) {
        kickX = shotX;
        kickY = shotY;
        kickZ = shotZ;
        int move;
        if (actionA == 5 || actionA == 25) {
            move = 26;
        } else if (actionA == 35 || actionA == 10) {
            move = shotZ > 60 || shotRange > 492 ? 12 : 11;
        } else if (Camera.posZ > 468) {
            move = 17;
        } else if (Camera.posZ > 405) {
            move = 16;
        } else if (Camera.posZ > 140) {
            move = 18;
        } else if (shotRange <= 157) {
            move = 9;
        } else if (shotRange >= 590) {
            move = 8;
        } else if (shotZ > 40) {
            move = 7;
        } else {
            move = 6;
        }
        startMove(move, nextAction);
        return actionB == 38;
    }

    // no opponent within clearance of the planned shot's path
    public boolean clearLineOfFire(int clearance) {
        int len = MathUtil.approxLength(shotX, shotY);
        if (len == 0) {
            return true;
        }
        int reach = shotDist != 0 ? shotDist : 5120;
        int first = 11 - lane;
        for (int i = first; i < first + 11; i++) {
            Unit u = MatchScreen.units[i];
            if (u.dead) {
                continue;
            }
            int ox = u.posX - Camera.posX;
            int oy = u.posY - Camera.posY;
            int along = (ox * shotX + oy * shotY) / len;
            if (along > 0 && along < reach && MathUtil.abs((oy * shotX - ox * shotY) / len) < clearance) {
                return false;
            }
        }
        return true;
    }

    // run with the ball toward the goal past the defender (skill move)
    public boolean tryAreaAttack(int action) {
        int gx = side == 0 ? 13440 : -13440;
        int dx = gx - posX;
        int dy = -posY >> 1;
        int len = MathUtil.approxLength(dx, dy);
        if (len == 0) {
            return false;
        }
        shotX = dx * 157 / len;
        shotY = dy * 157 / len;
        shotZ = 0;
        shotRange = 157;
        shotDist = 1280;
        return chooseAttack(action);
    }

    // solves a kick from the ball to (x,y) arriving at height z over an apex; 0 ok, 3 needs more than power, 1 impossible
    public int computeAim(int x, int y, int z, int apex, int power, boolean ground) {
        int dx = x - Camera.posX;
        int dy = y - Camera.posY;
        int d = MathUtil.approxLength(dx, dy);
        if (d == 0) {
            return 1;
        }
        int flat;
        int vz;
        if (apex <= Camera.posZ || apex <= z) {
            if (z > Camera.posZ + 36) {
                return 1;
            }
            vz = 0;
            flat = MathUtil.sqrt(20 * d) + (ground ? 20 : 40);
        } else {
            vz = MathUtil.sqrt(30 * (apex - Camera.posZ));
            int t = (vz + MathUtil.sqrt(30 * (apex - z))) / 15;
            if (t == 0) {
                return 1;
            }
            flat = d / t + 5 * t;
        }
        shotX = dx * flat / d;
        shotY = dy * flat / d;
        shotZ = vz;
        shotRange = MathUtil.approxLength3(shotX, shotY, shotZ);
        shotDist = d;
        aimDot = (dx * MathUtil.cos(facing) + dy * MathUtil.sin(facing)) / d;
        if (shotRange > power) {
            return 3;
        }
        return 0;
    }

    // distance from (x,y) to the nearest opponent
    public int distanceToEnemy(int x, int y) {
        int best = 8388607;
        int first = 11 - lane;
        for (int i = first; i < first + 11; i++) {
            Unit u = MatchScreen.units[i];
            if (!u.dead) {
                best = MathUtil.min(best, MathUtil.approxLength(u.posX - x, u.posY - y));
            }
        }
        return best;
    }

    // the best free team-mate ahead within reach: plans the shot to him (lofted over apex when given)
    public Unit findReceiver(int apex, int power, boolean forwardOnly, boolean free) {
        Unit best = null;
        int bestScore = -8388607;
        int sign = side == 0 ? 1 : -1;
        for (int i = lane; i < lane + 11; i++) {
            Unit u = MatchScreen.units[i];
            if (u == this || u.dead || (u.status & 1) != 0 || u.leadX > 13440 || u.leadX < -13440) {
                continue;
            }
            int ahead = (u.posX - posX) * sign;
            if (forwardOnly && ahead < 0) {
                continue;
            }
            int space = distanceToEnemy(u.leadX, u.leadY);
            if (free && space < 768) {
                continue;
            }
            int score = (ahead << 1) + MathUtil.min(space, 3072) - (MathUtil.approxLength(u.posX - posX, u.posY - posY) >> 2);
            if (score > bestScore && computeAim(u.leadX, u.leadY, 0, apex, power, apex == 0) == 0) {
                best = u;
                bestScore = score;
            }
        }
        if (best != null) {
            computeAim(best.leadX, best.leadY, 0, apex, power, apex == 0);
        }
        return best;
    }

    // frames before contact: step toward the ball so the foot meets it
    public void stepToBall() {
        if (distance > 120 && distance < 480) {
            posX += dirX * 24 / distance;
            posY += dirY * 24 / distance;
        }
    }

    // during a trap or a charge the controlling player may steer the move
    public void handleInput(int dir) {
        if (this != MatchScreen.controlledUnit) {
            return;
        }
        int a = keyAngle();
        if (a >= 0) {
            turnTo(a, 8);
        }
    }

    public void clearFollow() {
        if (runner == this) {
            runner = null;
        }
        receiver = null;
    }

    // ================= helpers for the handlers =================

    // field angle of the held direction keys, -1 when none
    static int keyAngle() {
        int keys = MainCanvas.inputState[0];
        int x = ((keys & 0x12408) != 0 ? 1 : 0) - ((keys & 0x4904) != 0 ? 1 : 0);
        int y = ((keys & 0x701) != 0 ? 1 : 0) - ((keys & 0x1c002) != 0 ? 1 : 0);
        if ((x | y) == 0) {
            return -1;
        }
        if (MatchScreen.flipped) {
            x = -x;
        }
        return MathUtil.angle(x << 8, y << 8);
    }

    static boolean live() {
        return MatchScreen.state == 2 || (MatchScreen.state == 6 || MatchScreen.state == 10) && MatchScreen.subState >= 4;
    }

    // a corner or a free kick is taken once the referee lets play go on (he waits for the taker to have
    // the ball, so a ball played before would lie with nobody)
    static boolean pieceReady() {
        return MatchScreen.state != 6 && MatchScreen.state != 10 || live();
    }

    int openAction() {
        return (status & 1) != 0 ? 32 : 17;
    }

    void moveTo(int x, int y, int spd) {
        setGoal(x, y, true, true);
        setSpeed(spd);
        setNeeds(1);
    }

    void hold() {
        setSpeed(0);
        velX = 0;
        velY = 0;
        looking = false;
    }

    // the taker walks behind the ball, facing the way he plays
    void takeSpot(int kind, boolean human) {
        focusUnit = this;
        pieceKind = kind;
        humanTaker = human;
        takerPlaced = false;
        int gx = side == 0 ? 13440 : -13440;
        facing = MathUtil.angle(gx - Camera.posX, -Camera.posY >> 2);
        posX = Camera.posX - (MathUtil.cos(facing) * 200 >> 8);
        posY = Camera.posY - (MathUtil.sin(facing) * 200 >> 8);
        hold();
        setState(-1);
        timer = 30 + MathUtil.nextInt(20);
        charge = 0;
        // the ball is the taker's (the team-mate next to it would take it first otherwise)
        Camera.holder = this;
    }

    // the thrower stands on the touchline with the ball over his head, facing into the pitch
    void takeThrow(boolean human) {
        takeSpot(3, human);
        posX = Camera.posX;
        posY = Camera.posY;
        facing = MathUtil.angle(-posX >> 3, -posY);
        Camera.holder = this;
    }

    // human taker: keys turn the aim, fire held charges, release kicks
    void humanTake() {
        if ((state & 1) != 0 && (MainCanvas.titleTimer != 0 || MatchScreen.overlay != null)) {
            return;
        }
        int a = keyAngle();
        // a throw-in goes into the pitch: the thrower turns only toward it
        if (a >= 0 && (pieceKind != 3 || MathUtil.sin(a) * posY < 0)) {
            turnTo(a, 4);
        }
        if ((MainCanvas.inputState[0] & 0x1010) != 0) {
            charge++;
        } else if ((MainCanvas.inputState[9] & 0x1010) != 0) {
            // the ball is played once the taker has it (the referee waits for that)
            if (Camera.holder == this && pieceReady()) {
                AI.chooseMove(this);
            }
            charge = 0;
        }
    }

    // AI taker: a short pause, then the kick
    void aiTake() {
        if (timer > 0 || Camera.holder != this || !pieceReady()) {
            timer--;
            steerStep();
            return;
        }
        AI.chooseMove(this);
    }

    // the controlled player in open play: keys run, fire passes (tap) or shoots (hold); without the ball fire tackles
    void humanPlay() {
        if ((state & 1) != 0) {
            if (MainCanvas.titleTimer != 0 || MatchScreen.overlay != null) {
                return;
            }
            setState(0);
        }
        int a = keyAngle();
        if (a >= 0) {
            setGoal(MathUtil.cos(a), MathUtil.sin(a), false, false);
            setSpeed(153);
        } else {
            setSpeed(0);
        }
        setNeeds(1);
        if ((MainCanvas.inputState[0] & 0x1010) != 0) {
            charge++;
            return;
        }
        boolean released = (MainCanvas.inputState[9] & 0x1010) != 0;
        int held = charge;
        if (released) {
            charge = 0;
        }
        if ((ballFlags & 4) != 0) {
            if (released) {
                if (held > 6) {
                    if (!UnitAi.tryFire(this, 17, false)) {
                        UnitAi.tryAim(this, 1100, 354 + MathUtil.min(354, held << 4), 17);
                    }
                } else if (!UnitAi.tryCharge(this, 0, 492, 0, 17)) {
                    UnitAi.tryAim(this, 0, 354, 17);
                }
            } else if (a >= 0) {
                AI.tryDribbleTouch(this, actionA);
            }
        } else if (released && !UnitAi.tryStandingTackle(this, 17)) {
            UnitAi.trySlideTackle(this, 17);
        }
    }

    // the AI with the ball: shoot in range, pass when pressed, else dribble on
    void aiCarry() {
        int sector = UnitAi.computeSector(this);
        if (timer > 0) {
            timer--;
        } else {
            timer = 4;
            if ((sector & 0x10) != 0) {
                int dx = (side == 0 ? 13440 : -13440) - posX;
                // a shot at goal when the way is clear, else the ball into space or a shot straight on
                if (AI.tryShootAtGoal(this, true, 256, 17) || UnitAi.tryFire(this, 17, true) || MathUtil.cos(facing) * dx - MathUtil.sin(facing) * posY
                        > FORWARD_COS * MathUtil.approxLength(dx, posY) && UnitAi.tryAim(this, 300, 590, 17)) {
                    return;
                }
            }
            if ((sector & 0x4) != 0 && AI.tryLob(this, 17)) {
                return;
            }
            int near = distanceToEnemy(posX, posY);
            if ((sector & 0x40) != 0 && near < 1280 || near < 640) {
                if (skills[0] >= 10 && MathUtil.nextInt(4) == 0) {
                    setAction(36, true);
                    return;
                }
                if (UnitAi.tryCharge(this, 0, 492, 1, 17) || AI.tryEvade(this)) {
                    return;
                }
            }
        }
        if ((ballFlags & 4) != 0) {
            setGoal(side == 0 ? 13440 : -13440, -posY >> 2, true, false);
            if (!AI.tryEvade(this)) {
                tryAreaAttack(0);
            }
        } else {
            setGoal(Camera.posX + (Camera.velX << 2), Camera.posY + (Camera.velY << 2), true, false);
        }
        setSpeed(MatchScreen.sideTuning[side][14]);
        setNeeds(1);
    }

    // outfield without the ball: chase when first to the ball, else hold the shape
    void aiSupport() {
        if (MatchScreen.teamLeaders[side] == this) {
            setAction(13, true);
            return;
        }
        if (UnitAi.updateRunIntoSpace(this)) {
            return;
        }
        if (AI.tryPassToRunner(this)) {
            return;
        }
        setGoal(spawnX, spawnY, true, true);
        setSpeed(MatchScreen.sideTuning[side][13]);
        setNeeds(9);
    }

    // ================= action handlers (UnitAi.dispatchState) =================

    // 0: outfield with the ball in open play
    public void startCarry() {
        timer = 0;
        looking = false;
    }

    public void updateCarry() {
        if ((ballFlags & 2) == 0) {
            setAction(17, true);
            return;
        }
        if (this == MatchScreen.controlledUnit) {
            humanPlay();
        } else {
            aiCarry();
        }
    }

    public void endCarry() {
        timer = 0;
    }

    // 1: marks the nearest opponent goal-side while the other team has the ball
    public void startDefend() {
        setNeeds(1);
        setState(0);
    }

    public void updateDefend() {
        if (MatchScreen.teamStats[side][5] != 2 || this == MatchScreen.controlledUnit || MatchScreen.teamLeaders[side] == this) {
            setAction(17, true);
            return;
        }
        Unit mark = null;
        int best = 8388607;
        for (int i = 11 - lane; i < 22 - lane; i++) {
            Unit u = MatchScreen.units[i];
            int d = MathUtil.approxLength(u.posX - spawnX, u.posY - spawnY);
            if (!u.dead && d < best) {
                best = d;
                mark = u;
            }
        }
        int gx = side == 0 ? -13440 : 13440;
        if (mark != null) {
            setGoal(mark.posX + (gx - mark.posX >> 3), mark.posY - (mark.posY >> 3), true, true);
        }
        setSpeed(MatchScreen.sideTuning[side][14]);
        if (UnitAi.tryAiSlideTackle(this)) {
            return;
        }
    }

    // 2: won the ball with a slide tackle
    public void startTackleWon() {
        hold();
    }

    public void updateTackleWon() {
        setAction((ballFlags & 4) != 0 ? 0 : 15, true);
    }

    public void endTackleWon() {
        queuedAction = 17;
    }

    // 3 / 20: corner taker (human / AI)
    public void startHumanCorner() {
        takeSpot(2, true);
    }

    public void updateHumanCorner() {
        humanTake();
    }

    public void endHumanCorner() {
        setState(0);
    }

    public void startAiCorner() {
        takeSpot(2, false);
    }

    public void updateAiCorner() {
        aiTake();
    }

    public void endAiCorner() {
        setState(0);
    }

    // 4 / 22: kick-off taker (human / AI)
    public void startHumanKickOff() {
        takeSpot(0, true);
    }

    public void updateHumanKickOff() {
        humanTake();
    }

    public void endHumanKickOff() {
        setState(0);
    }

    public void startAiKickOff() {
        takeSpot(0, false);
    }

    public void updateAiKickOff() {
        aiTake();
    }

    public void endAiKickOff() {
        setState(0);
    }

    // 5 / 25: throw-in thrower (human / AI), the ball in his hands
    public void startHumanThrowIn() {
        takeThrow(true);
    }

    public void updateHumanThrowIn() {
        humanTake();
    }

    public void endHumanThrowIn() {
        setState(0);
    }

    public void startAiThrowIn() {
        takeThrow(false);
    }

    public void updateAiThrowIn() {
        aiTake();
    }

    public void endAiThrowIn() {
        setState(0);
    }

    // 6: the controlled player at a throw-in moves freely to get free
    public void startGetFree() {
        setState(0);
    }

    public void updateGetFree() {
        if (live()) {
            setAction(17, true);
            return;
        }
        int a = keyAngle();
        if (a >= 0) {
            setGoal(MathUtil.cos(a), MathUtil.sin(a), false, false);
            setSpeed(115);
        } else {
            setSpeed(0);
        }
        setNeeds(1);
    }

    // 7: presses the opponent holding the ball without diving in
    public void startPress() {
        setNeeds(5);
    }

    public void updatePress() {
        Unit carrier = MatchScreen.ballHolder;
        if (carrier == null || carrier.side == side) {
            setAction(17, true);
            return;
        }
        moveTo(carrier.posX + (side == 0 ? -512 : 512), carrier.posY, MatchScreen.sideTuning[side][13]);
        setNeeds(5);
    }

    public void endPress() {
        setSpeed(0);
    }

    // 8 / 31: free-kick taker (human / AI)
    public void startHumanFreeKick() {
        takeSpot(1, true);
    }

    public void updateHumanFreeKick() {
        humanTake();
    }

    public void endHumanFreeKick() {
        setState(0);
    }

    public void startAiFreeKick() {
        takeSpot(1, false);
    }

    public void updateAiFreeKick() {
        aiTake();
    }

    public void endAiFreeKick() {
        setState(0);
    }

    // 9 / 34: goal-kick taker, the keeper (human / AI)
    public void startHumanGoalKick() {
        takeSpot(4, true);
    }

    public void updateHumanGoalKick() {
        humanTake();
    }

    public void startAiGoalKick() {
        takeSpot(4, false);
    }

    public void updateAiGoalKick() {
        aiTake();
    }

    // 10: the controlled keeper holding the ball walks with it and throws or kicks it out
    public void startHumanKeeperBall() {
        timer = 0;
        charge = 0;
    }

    public void updateHumanKeeperBall() {
        if (Camera.holder != this) {
            setAction(32, true);
            return;
        }
        int a = keyAngle();
        if (a >= 0) {
            setGoal(MathUtil.cos(a), MathUtil.sin(a), false, false);
            setSpeed(80);
            turnTo(a, 8);
        } else {
            setSpeed(0);
        }
        setNeeds(0x41);
        if ((MainCanvas.inputState[0] & 0x1010) != 0) {
            charge++;
        } else if ((MainCanvas.inputState[9] & 0x1010) != 0) {
            int held = charge;
            charge = 0;
            if (held > 6) {
                UnitAi.tryAim(this, 1400, 590, 32);
            } else if (findReceiver(0, 492, false, false) == null || !chooseAttack(32)) {
                UnitAi.tryAim(this, 0, 354, 32);
            }
        }
    }

    public void endHumanKeeperBall() {
        setSpeed(0);
    }

    // 11: second man: closes the ball down behind the chaser and tackles when it comes near
    public void startSecondMan() {
        setNeeds(1);
        setState(0);
    }

    public void updateSecondMan() {
        if (MatchScreen.teamLeaders[side] == this) {
            setAction(13, true);
            return;
        }
        if (MatchScreen.teamStats[side][5] != 2) {
            setAction(17, true);
            return;
        }
        moveTo(MatchScreen.teamStats[side][0] + (side == 0 ? -1024 : 1024), MatchScreen.teamStats[side][1], MatchScreen.sideTuning[side][13]);
        UnitAi.tryAiSlideTackle(this);
    }

    public void endSecondMan() {
        setSpeed(0);
    }

    // 12: walk-out from the tunnel (update: UnitAi.updateWalkOut)
    public void startWalkOut() {
        alive = false;
        waypoint = 0;
        posX = spawnRoutes[MatchScreen.layoutIndex][side << 1];
        posY = spawnRoutes[MatchScreen.layoutIndex][(side << 1) + 1];
        hold();
        setNeeds(1);
        setState(-1);
        facing = side == 0 ? 0 : 128;
    }

    public void endWalkOut() {
        setSpeed(0);
        setState(0);
        alive = true;
    }

    // the controlled unit plays by the keys; a unit with the ball at its feet goes on with it (0)
    private boolean playsOrCarries() {
        if (this == MatchScreen.controlledUnit) {
            humanPlay();
            if ((ballFlags & 4) != 0 && MatchScreen.ballHolder == this) {
                setAction(0, true);
            }
            return true;
        }
        if ((ballFlags & 4) != 0) {
            setAction(0, true);
            return true;
        }
        return false;
    }

    // 13: first to the ball: runs to the intercept point, takes the ball or tackles
    public void startIntercept() {
        timer = 0;
        setState(0);
    }

    public void updateIntercept() {
        if (playsOrCarries()) {
            return;
        }
        if (MatchScreen.teamLeaders[side] != this) {
            setAction(17, true);
            return;
        }
        Unit holder = Camera.holder;
        if (holder != null && holder != this && (holder.status & 1) != 0) {
            setAction(7, true);
            return;
        }
        moveTo(MatchScreen.teamStats[side][0], MatchScreen.teamStats[side][1], MatchScreen.sideTuning[side][14]);
        if (!UnitAi.tryAiSlideTackle(this) && !UnitAi.tryAiStandingTackle(this) && Camera.posZ > 140) {
            AI.tryIntercept(this, null, true, 17);
        }
    }

    public void endIntercept() {
        timer = 0;
    }

    // 14: overlapping run into the space a passer asked for
    public void startOverlapRun() {
        setState(0);
    }

    public void updateOverlapRun() {
        if (!UnitAi.updateRunIntoSpace(this)) {
            setAction(17, true);
        }
    }

    // 15: chases the loose ball after a tackle
    public void startLooseBall() {
        timer = 36;
        setState(0);
    }

    public void updateLooseBall() {
        if ((ballFlags & 4) != 0) {
            setAction(0, true);
            return;
        }
        if (--timer <= 0 || MatchScreen.ballHolder != null && MatchScreen.ballHolder != this) {
            setAction(17, true);
            return;
        }
        moveTo(Camera.posX, Camera.posY, 153);
    }

    // 16: after a set-piece kick, waits for play to run on
    public void updateAfterSetPiece() {
        if (live()) {
            setAction(openAction(), true);
            return;
        }
        hold();
    }

    // 17: outfield in open play
    public void startOpenPlay() {
        timer = 0;
        looking = false;
        setState(0);
    }

    public void updateOpenPlay() {
        if (playsOrCarries()) {
            return;
        }
        if (MatchScreen.teamStats[side][5] == 2 && (status & 6) != 0 && Camera.posX * (side == 0 ? 1 : -1) < 0) {
            setAction(1, true);
            return;
        }
        if (MatchScreen.teamStats[side][5] == 2 && MatchScreen.teamLeaders[side] != null
                && MatchScreen.sideOrder[side][1] == lane + slot) {
            setAction(11, true);
            return;
        }
        if (runner == this) {
            setAction(14, true);
            return;
        }
        aiSupport();
        if (MathUtil.approxLength(spawnX - posX, spawnY - posY) > 6400) {
            setAction(19, true);
        }
    }

    // 18: down after a foul or a charge, then gets up
    public void startKnockedDown() {
        hold();
        timer = 18;
    }

    public void updateKnockedDown() {
        if (--timer <= 0) {
            startMove(29, openAction());
        }
    }

    public void endKnockedDown() {
        timer = 0;
    }

    // 19: far from the shape: drops back at a run
    public void startDropBack() {
        setState(0);
    }

    public void updateDropBack() {
        moveTo(spawnX, spawnY, 153);
        setNeeds(9);
        if (this == MatchScreen.controlledUnit || MatchScreen.teamLeaders[side] == this
                || MathUtil.approxLength(spawnX - posX, spawnY - posY) < 2560) {
            setAction(17, true);
        }
    }

    public void endDropBack() {
        setSpeed(0);
    }

    // 21: everyone but the goal-kick taker keeps his spot until play resumes
    public void startKeepSpot() {
        setState(0);
        looking = false;
    }

    public void updateKeepSpot() {
        if (live()) {
            setAction(openAction(), true);
            return;
        }
        moveTo(spawnX, spawnY, 115);
    }

    public void endKeepSpot() {
        setSpeed(0);
    }

    // 23: the kick-off partner stands by the ball
    public void startKickOffPartner() {
        hold();
        setState(0);
    }

    public void updateKickOffPartner() {
        if (live()) {
            setAction(17, true);
            return;
        }
        moveTo(spawnX, spawnY, 115);
    }

    public void endKickOffPartner() {
        setSpeed(0);
    }

    // 24: kick-off positions
    public void startKickOffShape() {
        setState(0);
        looking = false;
        moveTo(spawnX, spawnY, 153);
    }

    public void updateKickOffShape() {
        if (live()) {
            ready = false;
            setAction(openAction(), true);
            return;
        }
        moveTo(spawnX, spawnY, 153);
    }

    // 26 / 27: throw-in receivers
    public void startThrowInStand() {
        hold();
        setState(0);
    }

    public void updateThrowInStand() {
        if (live()) {
            setAction(17, true);
            return;
        }
        setSpeed(0);
        setNeeds(1);
    }

    public void startThrowInRun() {
        hold();
        setState(0);
        timer = 0;
    }

    // runs into the space in front of the thrower
    public void updateThrowInRun() {
        if (live()) {
            setAction(17, true);
            return;
        }
        if (timer == 0 && pieceKind == 3 && focusUnit != null && focusUnit != this) {
            timer = 1;
            UnitAi.startRunIntoSpace(this, focusUnit);
        }
        if (!UnitAi.updateRunIntoSpace(this)) {
            setSpeed(0);
        }
    }

    // 28: rests on the spot (the ball is dead and nobody needs him)
    public void startRest() {
        hold();
        setNeeds(0);
    }

    public void updateRest() {
        if (live()) {
            setAction(openAction(), true);
        }
    }

    public void endRest() {
        setState(0);
    }

    // 29: stands and waits; the penalty keeper reads the kick, the released shoot-out taker takes it
    public void startStandBy() {
        hold();
        timer = 8 + MathUtil.nextInt(12);
        if ((status & 1) != 0) {
            keeperDive = MathUtil.nextInt(5);
        }
    }

    public void updateStandBy() {
        if (live() && MatchScreen.mode != 4 && MatchScreen.mode != 5) {
            setAction(openAction(), true);
            return;
        }
        boolean penalty = MatchScreen.state == 14 || MatchScreen.state == 15;
        Unit taker = MatchScreen.focusUnit;
        if (penalty && taker == this
                && MathUtil.approxLength(Camera.posX - MatchScreen.focusX, Camera.posY - MatchScreen.focusY) < 64) {
            if (focusUnit != this || pieceKind != 5) {
                takeSpot(5, this == MatchScreen.controlledUnit);
                takerPlaced = true;
            }
            if (humanTaker) {
                humanTake();
            } else {
                aiTake();
            }
            return;
        }
        if (penalty && (status & 1) != 0 && taker != null && taker.side != side) {
            // the keeper reads the kick once the taker runs up
            if (taker.actionA == 38 || taker.actionB == 38) {
                if (this == MatchScreen.controlledUnit && rank < 0) {
                    int a = keyAngle();
                    keeperDive = a < 0 ? 0 : (MathUtil.sin(a) < 0 ? 1 : 3) + ((MainCanvas.inputState[0] & 0x1010) != 0 ? 1 : 0);
                }
                UnitAi.updatePenaltyKeeper(this);
            } else {
                hold();
            }
            return;
        }
        setSpeed(0);
    }

    public void endStandBy() {
        timer = 0;
    }

    // 30: set-piece spots of the side taking it near the box
    public void startBoxSpots() {
        setState(0);
        looking = false;
    }

    public void updateBoxSpots() {
        if (live()) {
            setAction(openAction(), true);
            return;
        }
        moveTo(spawnX, spawnY, 153);
        setNeeds(3);
    }

    public void endBoxSpots() {
        setSpeed(0);
    }

    // 32 / 33: keeper in open play (updates: UnitAi.updateKeeperPosition / updateKeeperRushOut)
    public void startKeeperPosition() {
        timer = 0;
        pose = MathUtil.min(4, skills[5] >> 2);
        engaged = false;
        setNeeds(0x41);
        setState(0);
    }

    public void endKeeperPosition() {
        engaged = false;
    }

    public void startKeeperRushOut() {
        timer = 0;
        setNeeds(0x41);
        setState(0);
    }

    public void endKeeperRushOut() {
        timer = 0;
    }

    // 35: the keeper holds the ball, then throws or kicks it to a free team-mate
    public void startAiKeeperBall() {
        hold();
        timer = 40 + MathUtil.nextInt(30);
        if (this == MatchScreen.controlledUnit) {
            setAction(10, true);
        }
    }

    public void updateAiKeeperBall() {
        if (Camera.holder != this) {
            setAction(32, true);
            return;
        }
        if (--timer > 0) {
            steerStep();
            return;
        }
        if (findReceiver(0, 354, false, true) != null && chooseAttack(32)) {
            return;
        }
        if (findReceiver(1100, 590, true, true) != null && chooseAttack(32)) {
            return;
        }
        UnitAi.tryAim(this, 1400, 708, 32);
    }

    public void endAiKeeperBall() {
        timer = 0;
    }

    // 36: a trick past the closest defender, then on with the ball
    public void startDodge() {
        timer = 12;
    }

    public void updateDodge() {
        if (--timer <= 0 || !AI.tryDodge(this)) {
            setAction((ballFlags & 2) != 0 ? 0 : 17, true);
        }
    }

    public void endDodge() {
        timer = 0;
    }

    // 37: celebration after a goal (or a shoot-out kick)
    public void startCelebration() {
        boolean scorers = MatchScreen.state == 16 ? side == (MatchScreen.matchFlags & 3) : (side == 0) ^ ((MatchScreen.flags & 4) != 0);
        UnitAi.chooseCelebration(this, scorers);
        if (MatchScreen.state == 16) {
            // the winners gather in front of the main stand
            focusUnit = MatchScreen.units[(MatchScreen.matchFlags & 1) * 11 + 10];
            gatherX = 0;
            gatherY = 6400;
        } else if (MatchScreen.state == 3) {
            // the scorer runs to the corner flag of the stand side, his team-mates after him
            focusUnit = MatchScreen.ballHolder != null ? MatchScreen.ballHolder : MatchScreen.lastToucher;
            gatherX = (MatchScreen.flags & 4) == 0 ? 11520 : -11520;
            gatherY = 7680;
        }
        timer = 0;
        UnitAi.setCelebrationRun(this);
    }

    public void updateCelebration() {
        if (++timer == 60) {
            UnitAi.setCelebrationRun(this);
        }
    }

    public void endCelebration() {
        setState(0);
        timer = 0;
    }
}
