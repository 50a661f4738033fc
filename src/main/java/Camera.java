/*
 * Simulates one ball as shared static state. init loads the ball's sprite and shadow art and rests
 * it at height 36, which the physics treats as ground. kick and touch set its velocity when a unit
 * strikes or blocks it. updateCamera advances it one tick, handling walls, goal frames, units,
 * gravity, drag and bounces, then copies nextX/Y/Z into posX/Y/Z. predict also writes its forecast
 * into nextX/Y/Z, using a per-tick cached bounce plan that predictZone searches. updateSpin
 * adjusts the spin that updateCamera applies in flight, and drawBall and drawShadow render the
 * current state.
 */
import javax.microedition.lcdui.Image;

public final class Camera {
    /**
     * Shadow frames sit side by side in shadowImage, so each is 36 / 4 = 9 pixels wide and frame n
     * starts at x = 9n.
     */
    private static int shadowFrames = 4;
    private static int shadowFrameWidth = 36 / shadowFrames;
    public static int posX;
    public static int posY;
    public static int posZ;
    /**
     * Map cell of the start position, marked with 32 through MatchScreen.setCell during init.
     */
    public static int mapCell;
    /**
     * Scratch position for the coming tick: updateCamera builds and corrects it before committing
     * it to posX/Y/Z, and predict overwrites it with its forecast.
     */
    public static int nextX;
    public static int nextY;
    public static int nextZ;
    // cached flight path: [0] frame stamp, then 10 ints per segment, closed by a -1 roll-out record
    private static int[] trajectory;
    /**
     * Per-tick displacement, added to the position on every free updateCamera step; scaled down by
     * ground friction, air drag and collisions.
     */
    public static int velX;
    public static int velY;
    public static int velZ;
    /**
     * While set and alive, updateCamera leaves the ball's position alone and predict reports the
     * current position.
     */
    public static Unit holder;
    /**
     * Zone flags from the last update: zoneAt's result, ORed with the flags collideGoal returns.
     */
    public static int zone;
    public static int holdTicks;
    /**
     * Applied only while airborne; set by updateSpin within the limits that kick stores in
     * sideSpinMin, sideSpinMax and topSpinMax.
     */
    private static int sideSpin;
    private static int topSpin;
    /**
     * Countdown driving updateSpin. kick sets 7 for a steerable kick and 0 otherwise, and ground
     * contact sets -7, which makes updateSpin clear both spins.
     */
    private static int spinFrames;
    /**
     * Kick direction class from the signs of velX/velY (1, 2, 4 or 8), used to map stick axes onto
     * sideSpin.
     */
    private static int kickQuadrant;
    private static int sideSpinMin;
    private static int sideSpinMax;
    private static int topSpinMax;
    /**
     * Raised by any collision test during a collideGoal pass so the goal checks repeat against the
     * corrected path.
     */
    private static boolean collided;
    /**
     * Loaded once and kept across later init calls, because init reloads them only when null;
     * release clears them.
     */
    private static byte[] animFrames;
    private static short[] animTimes;
    public static Image[] images;
    public static byte[] frameSequence;
    private static Image shadowImage;
    public static Sprite sprite;

    public static final void init() {
        posX = 0;
        posY = 0;
        posZ = 36;
        zone = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        holder = null;
        // 60 ints give room for five 10-int flight segments (starting at indices 1, 11, 21, 31,
        // 41, each below the loop limit of 60 - 16 = 44) plus the 6-int roll-out record at 51..56.
        trajectory = new int[60];
        MatchScreen.setCell(mapCell = MatchScreen.cellIndex(posX, posY), (short) 32);
        // Every load call below reads from the resource opened here, so all of them must run
        // before closeResource.
        MainCanvas.openResource("/u");
        images = MatchScreen.loadImages(991, 1439);
        frameSequence = MatchScreen.loadBytes(2445, 26);
        if (animFrames == null) {
            animFrames = MatchScreen.loadBytes(2471, 20);
            animTimes = MatchScreen.loadShorts(2491, 4);
        }
        shadowImage = MainCanvas.loadImage(2495, 125);
        MainCanvas.closeResource();
        sprite = new Sprite(1, animFrames, animTimes);
        sprite.setImages(0, images);
        sprite.moduleData[0] = frameSequence;
        sprite.setDuration(0, true);
        sprite.start(0, 1);
    }

    /**
     * After this, kick and predict would dereference a null trajectory, so init has to run again
     * before the ball is used.
     */
    public static final void release() {
        holder = null;
        trajectory = null;
        animFrames = null;
        animTimes = null;
        shadowImage = null;
        sprite = null;
        images = null;
        frameSequence = null;
    }

    /**
     * Moves the ball with zero velocity and no holder. The zone uses the narrow goal size, the
     * same size collideGoal scores with.
     */
    public static final void place(int x, int y, int z, boolean clearOwners) {
        holder = null;
        posX = x;
        posY = y;
        posZ = z;
        velX = 0;
        velY = 0;
        velZ = 0;
        zone = zoneAt(posX, posY, posZ, false);
        if (clearOwners) {
            MatchScreen.ballHolder = null;
            MatchScreen.lastTouch = null;
            MatchScreen.ballLoose = false;
        }
    }

    /**
     * Does nothing while another unit holds the ball with status bit 1 set. Velocity starts from
     * the kicker's precomputed kick vector and is then capped and perturbed.
     */
    public static final void kick(Unit kicker, boolean playSound) {
        if (holder == null || holder == kicker || (holder.status & 1) == 0) {
            int amount;
            int speed;

            velX = kicker.kickX;
            velY = kicker.kickY;
            velZ = kicker.kickZ;
            sideSpin = 0;
            topSpin = 0;
            // Only the controlled unit's kicks at height 312 or below can be steered with spin
            // afterwards.
            if (kicker == MatchScreen.controlledUnit && posZ <= 312) {
                if (velX >= 0) {
                    if (velY >= 0) {
                        kickQuadrant = 1;
                    } else {
                        kickQuadrant = 8;
                    }
                } else if (velY >= 0) {
                    kickQuadrant = 2;
                } else {
                    kickQuadrant = 4;
                }
                // Spin budget is skills[1] - 4 clamped to 0..8. With skill 10, amount is 6:
                // sideSpinMin = -6 >> 3 = -1, sideSpinMax = 24 >> 3 = 3 and topSpinMax = 42 >> 3 =
                // 5.
                amount = MathUtil.min(8, MathUtil.max(0, kicker.skills[1] - 4));
                // The facing transform XOR the pitch flip picks which direction gets the
                // four-times-larger side spin limit.
                if (kicker.animator.transform == 0 ^ MatchScreen.flipped) {
                    sideSpinMin = -amount >> 3;
                    sideSpinMax = (amount << 2) >> 3;
                } else {
                    sideSpinMin = -(amount << 2) >> 3;
                    sideSpinMax = amount >> 3;
                }
                topSpinMax = (amount * 7) >> 3;
                spinFrames = 7;
            } else {
                spinFrames = 0;
            }
            speed = MathUtil.approxLength3(velX, velY, velZ);
            if (speed != 0) {
                int maxSpeed;
                int spread;

                holder = null;
                // Speed cap grows with skills[3]: skill 15 gives 708 * 64 >> 6 = 708, and skill 0
                // gives 34692 >> 6 = 542.
                maxSpeed = 708 * (49 + kicker.skills[3]) >> 6;
                if (speed > maxSpeed) {
                    // Scale factor in 1/256 units, so each component shrinks in proportion and the
                    // direction is kept.
                    amount = (maxSpeed << 8) / speed;
                    velX = (velX * amount) >> 8;
                    velY = (velY * amount) >> 8;
                    velZ = (velZ * amount) >> 8;
                }
                // random sideways error, smaller for better kickers
                spread = 16 - kicker.skills[1];
                amount = MathUtil.nextInt((spread << 1) + 1) - spread;
                // Error grows with kick power: tripled above speed 492, doubled above 354 or when
                // struck from above height 140.
                if (speed > 492) {
                    amount *= 3;
                } else if (speed > 354 || posZ > 140) {
                    amount <<= 1;
                }
                // Adds the error along (kickY, -kickX), which is perpendicular to the kick vector,
                // scaled by amount / 128.
                velX += (kicker.kickY * amount) >> 7;
                velY -= (kicker.kickX * amount) >> 7;
            }
            MatchScreen.registerTouch(kicker);
            MatchScreen.lastTouch = kicker;
            // One-shot trigger: eventFlag goes to 1 so track 0 does not restart on later kicks.
            if (16 == MainCanvas.screenMode && 38 == kicker.actionA && MainCanvas.activeSide == kicker.side && (8 == MatchScreen.step && 22 == kicker.rank || 10 == MatchScreen.step && 23 <= kicker.rank && kicker.rank <= 25) && 0 == MatchScreen.eventFlag) {
                MatchScreen.eventFlag = 1;
                MusicMidlet.playTrack(0, false);
            }
            MatchScreen.ballLoose = false;
            RaceDirector.freezeOffside(kicker);
            // Clears the cache stamp so a predict in this same tick rebuilds the plan from the new
            // velocity, as long as tickCounter is not 0.
            trajectory[0] = 0;
            if (playSound && speed >= 492) {
                MusicMidlet.playTrack(7, false);
            }
            if (MatchScreen.state != 14 && MatchScreen.state != 15) {
                // Shot statistics count only strong kicks (speed 354 or more) taken beyond x 4480
                // toward the end the kicker's side attacks; side 0 attacks positive x.
                if (speed >= 354) {
                    if (kicker.side == 0) {
                        if (kicker.posX < 4480) {
                            return;
                        }
                        amount = 13440;
                    } else {
                        if (kicker.posX > -4480) {
                            return;
                        }
                        amount = -13440;
                    }
                    // count shots, and shots heading on target
                    if (MathUtil.isLeftOf(amount, -5161, amount, 5161, posX, posY, velX, velY)) {
                        MatchScreen.stats[3 + kicker.side]++;
                        if ((predictZone(26) & 12) != 0) {
                            MatchScreen.stats[6 + kicker.side]++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only for units with status bit 1 and when MatchScreen.flags bits 16 and 32 are clear.
     * Shots under speed 452 are held outright; faster ones are deflected upward with reduced
     * speed.
     */
    public static final void touch(Unit keeper) {
        if ((keeper.status & 1) != 0 && (MatchScreen.flags & 48) == 0) {
            int keptSpeed;
            int speed = MathUtil.approxLength3(velX, velY, velZ);
            int amount = 16;
            int keepFactor = 192;

            if (speed < 452) {
                holder = keeper;
                velX = 0;
                velY = 0;
                velZ = 0;
            } else {
                // Between 452 and 492, slower balls get more lift and keep less speed. Speed 462
                // (diff 30) gives amount 16 + 12 = 28 and keepFactor 192 - (12270 >> 8) = 145,
                // against 16 and 192 (75%) at 492 or more.
                if (speed < 492) {
                    amount = 16 - ((492 - speed) * -26214 >> 16);
                    keepFactor = 192 - ((492 - speed) * 409 >> 8);
                }
                // Adds the lift to the current elevation angle, taken as asin of velZ / speed in
                // MathUtil's angle units.
                amount += MathUtil.asin((velZ << 8) / speed);
                keptSpeed = speed * keepFactor >> 8;
                velZ = keptSpeed * MathUtil.sin(amount) >> 8;
                // Horizontal velocity is scaled to the remaining component sqrt(kept² - velZ²), so
                // the ball keeps its horizontal heading.
                amount = (MathUtil.sqrt(keptSpeed * keptSpeed - velZ * velZ) << 8) / speed;
                velX = amount * velX >> 8;
                velY = amount * velY >> 8;
            }
            MatchScreen.registerTouch(keeper);
            MatchScreen.ballLoose = false;
            RaceDirector.freezeOffside(keeper);
        }
    }

    // 0 on the pitch, 1/2 past a touchline, otherwise goal (4/8) or by-line flags for either end
    private static final int zoneAt(int x, int y, int z, boolean wide) {
        // Negative x is mirrored onto positive so one goal-mouth test serves both ends, with side
        // recording which end it was. predict passes wide = true, which counts a mouth 1349 wide
        // and 881 high instead of 1093 and 625.
        int side, postY, goalHeight;

        if (y > 8704) {
            return 1;
        }
        if (y < -8704) {
            return 2;
        }
        if (x >= 13466) {
            side = 0;
        } else if (x > -13466) {
            return 0;
        } else {
            x = -x;
            side = 1;
        }
        if (wide) {
            goalHeight = 881;
            postY = 1349;
        } else {
            goalHeight = 625;
            postY = 1093;
        }
        if (z < goalHeight && x < 14040 && y > -postY && y < postY) {
            if (side != 0) {
                return 4;
            }
            return 8;
        }
        if (y > 0) {
            if (side != 0) {
                return 80;
            }
            return 96;
        }
        if (side != 0) {
            return 144;
        }
        return 160;
    }

    /**
     * Forecasts the position after frame ticks, where frame 1 is posX + velX, the same position
     * the next updateCamera step would start from. With frame below 1 or a held ball it returns
     * the current position and zone.
     */
    public static final int predict(int frame) {
        if (frame >= 1 && holder == null) {
            // The plan depends only on the state at the moment it is built, so it is rebuilt at
            // most once per tickCounter value.
            if (trajectory[0] != MainCanvas.tickCounter) {
                trajectory[0] = MainCanvas.tickCounter;
                int index = 1;
                int vx = velX;
                int vy = velY;
                int vz = velZ;
                int x = posX + vx;
                int y = posY + vy;
                int z;
                // The first tick repeats updateCamera's ground bounce, which keeps 135/256 of
                // downward speed.
                if ((z = posZ + vz) <= 36) {
                    z = 36;
                    vz = -(vz * 135) >> 8;
                }
                if (z > 36 || vz >= 15) {
                    int length;
                    int dragX;
                    int dragY;
                    int dragZ;
                    if ((length = MathUtil.length3(vx, vy, vz)) != 0) {
                        // Each tick, updateCamera removes 10 along the velocity and adds 15 of
                        // gravity. The forecast treats both as a constant deceleration for a whole
                        // segment.
                        dragX = vx * 10 / length;
                        dragY = vy * 10 / length;
                        dragZ = vz * 10 / length + 15;
                    } else {
                        dragX = 0;
                        dragY = 0;
                        dragZ = 15;
                    }
                    // Solves z(t) = 36 under deceleration dragZ: landSpeed = sqrt(vz² + 2·dragZ·(z
                    // - 36)) and duration = (vz + landSpeed) / dragZ, in 1/256 ticks. Starting on
                    // the ground with vz 60 and no horizontal motion, dragZ is 25 and duration is
                    // 30720 / 25 = 1228, about 4.8 ticks.
                    int landSpeed = MathUtil.sqrt(vz * vz + ((dragZ * (z - 36)) << 1));
                    int duration = ((vz + landSpeed) << 8) / dragZ;
                    int limit = trajectory.length - 16;
                    while (index < limit) {
                        trajectory[index++] = duration;
                        trajectory[index++] = x;
                        trajectory[index++] = y;
                        trajectory[index++] = z;
                        trajectory[index++] = vx;
                        trajectory[index++] = vy;
                        trajectory[index++] = vz;
                        trajectory[index++] = dragX;
                        trajectory[index++] = dragY;
                        trajectory[index++] = dragZ;
                        // Position uses x + v·t - d·t²/2. With t in 1/256 units, durationSq is
                        // t²/256 and the >> 9 supplies the remaining /256 and the halving.
                        int durationSq = duration * duration >> 8;
                        x += (vx * duration >> 8) - (dragX * durationSq >> 9);
                        y += (vy * duration >> 8) - (dragY * durationSq >> 9);
                        vx -= dragX * duration >> 8;
                        vy -= dragY * duration >> 8;
                        // Only the first segment can start in the air. After that, each arc runs
                        // ground to ground: its upward speed is 135/256 of the last one, and its
                        // duration 2·vz/dragZ shrinks by the same factor.
                        if (z > 36) {
                            z = 36;
                            vz = landSpeed * 135 >> 8;
                            duration = (vz << 9) / dragZ;
                        } else {
                            vz = vz * 135 >> 8;
                            duration = duration * 135 >> 8;
                        }
                        // Below 15, the per-tick gravity, updateCamera zeroes the bounce, so the
                        // plan ends here and the ball rolls.
                        if (vz < 15) {
                            break;
                        }
                        int bounceLength = MathUtil.length3(vx, vy, vz);
                        dragX = vx * 10 / bounceLength;
                        dragY = vy * 10 / bounceLength;
                        dragZ = vz * 10 / bounceLength + 15;
                    }
                }
                // The -1 record holds the landing point, horizontal velocity and horizontal speed
                // for the roll-out calculation.
                trajectory[index++] = -1;
                trajectory[index++] = x;
                trajectory[index++] = y;
                trajectory[index++] = vx;
                trajectory[index++] = vy;
                trajectory[index] = MathUtil.length(vx, vy);
            }
            // Converts to 1/256 ticks and walks the segments, subtracting each duration until the
            // time falls inside one.
            int time = (frame - 1) << 8;
            int pos;
            int segment;
            for (pos = 1; (segment = trajectory[pos]) != -1; pos += 10) {
                if (time <= segment) {
                    nextX = trajectory[++pos];
                    nextY = trajectory[++pos];
                    nextZ = trajectory[++pos];
                    int segVelX = trajectory[++pos];
                    int segVelY = trajectory[++pos];
                    int segVelZ = trajectory[++pos];
                    int segDragX = trajectory[++pos];
                    int segDragY = trajectory[++pos];
                    int segDragZ = trajectory[++pos];
                    int timeSq = time * time >> 8;
                    nextX += (segVelX * time >> 8) - (segDragX * timeSq >> 9);
                    nextY += (segVelY * time >> 8) - (segDragY * timeSq >> 9);
                    nextZ += (segVelZ * time >> 8) - (segDragZ * timeSq >> 9);
                    return zoneAt(nextX, nextY, nextZ, true);
                }
                time -= segment;
            }
            nextX = trajectory[++pos];
            nextY = trajectory[++pos];
            int rollX = trajectory[++pos];
            int rollY = trajectory[++pos];
            int rollSpeed;
            if ((rollSpeed = trajectory[++pos]) != 0) {
                int rollTime;
                // Ground friction removes 16 speed per tick, so time >> 4 is the speed lost so
                // far. With rollX 64 and rollSpeed 64, at 2 ticks (time 512, rollTime 32) dx = 128
                // - 128·16/64 = 96.
                if ((rollTime = (time << 4) >> 8) < rollSpeed) {
                    int dx = rollX * time >> 8;
                    int dy = rollY * time >> 8;
                    int half = rollTime >> 1;
                    nextX += dx - dx * half / rollSpeed;
                    nextY += dy - dy * half / rollSpeed;
                } else {
                    // Stopped ball: the distance is v·(speed/16)/2, so rollX 64 with rollSpeed 64
                    // stops after 4 ticks, 128 away.
                    nextX += rollX * rollSpeed / 32;
                    nextY += rollY * rollSpeed / 32;
                }
            }
            nextZ = 36;
            return zoneAt(nextX, nextY, nextZ, true);
        }
        nextX = posX;
        nextY = posY;
        nextZ = posZ;
        return zone;
    }

    /**
     * Always looks ahead 26 frames whatever frames holds. Mask 195 covers the touchline flags 1
     * and 2 and the 64 and 128 bits of the by-line flags, so a forecast still on the pitch or in a
     * goal returns at once.
     */
    public static final int predictZone(int frames) {
        int lo = 0;
        int hi = 26;

        int mid;
        int midZone;
        int endZone;

        endZone = predict(26);
        if ((endZone & 195) == 0) {
            return endZone;
        }
        // binary search for the first frame at which the ball reaches a goal
        while (((midZone = predict(mid = (lo + hi) >> 1)) & 12) == 0) {
            if (lo == mid) {
                return endZone;
            }
            if (midZone != 0) {
                hi = mid;
                continue;
            }
            lo = mid;
        }
        return midZone;
    }

    public static final void updateCamera() {
        // A dead holder releases the ball so it moves freely from this same step.
        if (holder != null) {
            if (holder.dead) {
                holder = null;
            } else {
                MatchScreen.ballHolder = holder;
                MatchScreen.ballLoose = false;
                zone = zoneAt(posX, posY, posZ, false);
                return;
            }
        }
        nextX = posX + velX;
        nextY = posY + velY;
        nextZ = posZ + velZ;
        int newZone;
        // Provisional zone 0 needs both the current and the next y within ±8704.
        if (nextY <= 8704 && posY <= 8704) {
            if (nextY >= -8704 && posY >= -8704) {
                newZone = 0;
            } else {
                // Reflects off the wall at y -9870 when the path crosses it between heights -256
                // and 304 inside the x range chosen by screenMode and selectedTab. The mirror is
                // nextY = 2·(-9870) - nextY, and velY is reversed and halved.
                if (MathUtil.segmentsIntersect(-9870, -256, -9870, 304, posY, posZ, nextY, nextZ) && (MainCanvas.screenMode != 2048 && MathUtil.segmentsIntersect(-13340, -9870, 13590, -9870, posX, posY, nextX, nextY) || MainCanvas.selectedTab == 4 && MathUtil.segmentsIntersect(-11870, -9870, 12715, -9870, posX, posY, nextX, nextY) || MainCanvas.selectedTab == 5 && MathUtil.segmentsIntersect(-12450, -9870, 11845, -9870, posX, posY, nextX, nextY))) {
                    nextY = -19740 - nextY;
                    velY = -(velY << 7) >> 8;
                }
                newZone = 2;
            }
        } else {
            // Same wall test at y 9510 (19020 = 2·9510), with x ranges that depend on the mode and
            // tab.
            if (MathUtil.segmentsIntersect(9510, -256, 9510, 304, posY, posZ, nextY, nextZ) && (MathUtil.segmentsIntersect(13800, 9510, 8330, 9510, posX, posY, nextX, nextY) || MathUtil.segmentsIntersect(-13800, 9510, -8330, 9510, posX, posY, nextX, nextY) || MainCanvas.selectedTab == 4 && (MathUtil.segmentsIntersect(4200, 9510, 2010, 9510, posX, posY, nextX, nextY) || MathUtil.segmentsIntersect(-4200, 9510, -2010, 9510, posX, posY, nextX, nextY)) || MainCanvas.screenMode != 2048 && (MathUtil.segmentsIntersect(4200, 9510, 2450, 9510, posX, posY, nextX, nextY) || MathUtil.segmentsIntersect(-4200, 9510, -2450, 9510, posX, posY, nextX, nextY)))) {
                nextY = 19020 - nextY;
                velY = -(velY << 7) >> 8;
            }
            // Past y 11450 the ball either meets the angled barrier near |x| ≤ 2100 or has its
            // horizontal motion stopped. Negative x is mirrored so collideBarrier only handles
            // positive x, and the mirror is undone afterwards.
            if (nextY > 11450) {
                if (nextY <= 13950 && MathUtil.abs(nextX) <= 2100) {
                    if (nextX > 0) {
                        collideBarrier();
                    } else {
                        posX = -posX;
                        nextX = -nextX;
                        velX = -velX;
                        collideBarrier();
                        posX = -posX;
                        nextX = -nextX;
                        velX = -velX;
                    }
                } else {
                    velX = 0;
                    velY = 0;
                    velZ = 15;
                }
            }
            newZone = 1;
        }
        zone = newZone;
        // Goal-frame tests run only when the current or next x passes ±13404, near either end.
        if (nextX <= 13404 && posX <= 13404) {
            if (nextX < -13404 || posX < -13404) {
                // the far goal is handled by mirroring the x axis
                posX = -posX;
                nextX = -nextX;
                velX = -velX;
                zone |= collideGoal(true);
                posX = -posX;
                nextX = -nextX;
                velX = -velX;
            }
        } else {
            zone |= collideGoal(false);
        }
        if (posZ <= 468 || nextZ <= 468) {
            // Units are only tested while the ball is at or below height 468 at the start or end
            // of the step.
            int i = MatchScreen.units.length;
            while (i-- > 0) {
                Unit unit = MatchScreen.units[i];
                // Skips dead units and a unit that is both the last toucher and the holder, so a
                // dribbler's own ball does not collide with them.
                if (MatchScreen.lastTouch == unit && MatchScreen.ballHolder == unit || unit.dead) {
                    continue;
                }
                // Works relative to each unit's previous position (pos - vel). A non-positive dot
                // product means the ball is approaching or already touching.
                int relX = posX - (unit.posX - unit.velX);
                int relY = posY - (unit.posY - unit.velY);
                int relVelX = velX - unit.velX;
                int relVelY = velY - unit.velY;
                long dot;
                if ((dot = relX * relVelX + relY * relVelY >> 8) <= 0L) {
                    long gapSq;
                    int hitTime;
                    int hitZ;
                    // 25600 is 160², the contact radius, so gapSq ≤ 0 means the ball already
                    // overlaps and the contact is placed at time 0.
                    if ((gapSq = relX * relX + relY * relY - 25600 >> 8) <= 0L) {
                        hitTime = 0;
                        hitZ = nextZ;
                    } else {
                        long relSpeedSq;
                        long discriminant;
                        long rootNum;
                        // Contact time is t = (-dot - sqrt(dot² - v²·gap)) / v². No real root,
                        // zero relative speed, or a root beyond one tick (rootNum > relSpeedSq)
                        // means no contact this step.
                        if ((relSpeedSq = relVelX * relVelX + relVelY * relVelY >> 8) == 0L || (discriminant = dot * dot - relSpeedSq * gapSq) < 0L
                                || (rootNum = -dot - MathUtil.sqrtLong(discriminant)) > relSpeedSq) {
                            continue;
                        }
                        hitTime = (int) ((rootNum << 8) / relSpeedSq);
                        // Height at contact is interpolated linearly, ignoring this tick's
                        // gravity.
                        hitZ = posZ + (hitTime * velZ >> 8);
                    }
                    if (hitZ <= 468) {
                        if (MatchScreen.offsidePlayer == null && (MainCanvas.screenMode & 20) == 0 && (unit.offsideFlags & 2) != 0) {
                            MatchScreen.offsidePlayer = unit;
                        }
                        // Only contacts above height 140 deflect here, and only for units whose
                        // ballFlags bit 8 is clear.
                        if (hitZ > 140 && (unit.ballFlags & 8) == 0) {
                            int rebound;
                            // A ball in front of the unit's facing rebounds with 20/256 of its
                            // speed, and one behind with 80/256. Front contacts above 405 are
                            // ignored. So are those for a status-bit-1 unit inside |y| < 3753 and
                            // |x| > 10624 when the last touch was not its own side's.
                            if (relX * MathUtil.cos(unit.facing) + relY * MathUtil.sin(unit.facing) >= 0) {
                                if (hitZ > 405 || (unit.status & 1) != 0 && (MatchScreen.lastTouch == null || MatchScreen.lastTouch.side != unit.side)
                                        && unit.posY < 3753 && unit.posY > -3753 && (unit.posX > 10624 || unit.posX < -10624)) {
                                    continue;
                                }
                                rebound = 20;
                                if (MathUtil.approxLength(relVelX, relVelY) >= 157) {
                                    unit.startMove(21, unit.actionA);
                                }
                            } else {
                                rebound = 80;
                            }
                            // An overlapping ball is pushed out to exactly radius 160 (40960 =
                            // 160·256). It goes along the offset, or along the facing when the
                            // offset is zero.
                            if (gapSq <= 0L) {
                                int relDist;
                                if ((relDist = MathUtil.approxLength(relX, relY)) != 0) {
                                    int scale = 40960 / relDist;
                                    nextX = unit.posX + (relX * scale >> 8);
                                    nextY = unit.posY + (relY * scale >> 8);
                                } else {
                                    nextX = unit.posX + (160 * MathUtil.cos(unit.facing) >> 8);
                                    nextY = unit.posY + (160 * MathUtil.sin(unit.facing) >> 8);
                                }
                            } else {
                                nextX = posX + (hitTime * velX >> 8);
                                nextY = posY + (hitTime * velY >> 8);
                                nextZ = hitZ;
                            }
                            velX = -(velX * rebound) >> 8;
                            velY = -(velY * rebound) >> 8;
                            // Only rising vertical speed is damped; a falling ball keeps its velZ.
                            if (velZ > 0) {
                                velZ = velZ * rebound >> 8;
                            }
                            MatchScreen.registerTouch(unit);
                            MatchScreen.ballLoose = false;
                            if ((unit.status & 1) == 0) {
                                MatchScreen.lastTouch = null;
                            }
                        }
                    }
                }
            }
        }

        if (nextZ > 36) {
            int speed;

            // Airborne: gravity 15, then drag of 10 along the velocity. A total speed of 10 or
            // less stops the ball dead.
            velZ -= 15;
            if ((speed = MathUtil.length3(velX, velY, velZ)) > 10) {
                velX -= velX * 10 / speed;
                velY -= velY * 10 / speed;
                velZ -= velZ * 10 / speed;
                speed -= 10;
                int oldVelX = velX;
                // spin curves the flight sideways and changes its lift
                velX -= sideSpin * velY * speed >> 15;
                velY += sideSpin * oldVelX * speed >> 15;
                velZ -= topSpin * velZ * speed >> 15;
                int newSpeed;
                if ((newSpeed = MathUtil.length3(velX, velY, velZ)) != 0) {
                    velX = speed * velX / newSpeed;
                    velY = speed * velY / newSpeed;
                    velZ = speed * velZ / newSpeed;
                }
            } else {
                velX = 0;
                velY = 0;
                velZ = 0;
            }
        } else {
            // Ground contact ends spin control for good and bounces with 135/256 of the vertical
            // speed. A bounce under 15 stops. Friction removes 16 per tick along the horizontal
            // velocity, and 16 or less stops it.
            spinFrames = -7;
            nextZ = 36;
            if ((velZ = -(velZ * 135) >> 8) < 15) {
                velZ = 0;
            }
            int groundSpeed;
            if ((groundSpeed = MathUtil.length(velX, velY)) > 16) {
                velX -= (velX << 4) / groundSpeed;
                velY -= (velY << 4) / groundSpeed;
            } else {
                velX = 0;
                velY = 0;
            }
        }
        posX = nextX;
        posY = nextY;
        posZ = nextZ;
    }

    /**
     * Steers spin for 7 calls after a steerable kick (spinFrames 6..0). The next 7 calls return
     * early with spin kept, and the call after that, or any after landing, clears both spins.
     */
    public static final void updateSpin() {
        int keyMask;
        if (spinFrames <= -7) {
            sideSpin = 0;
            topSpin = 0;
            return;
        } else {
            if (--spinFrames < 0) {
                return;
            }
            // Steering needs a last toucher; without one the countdown jumps to 0 and steering
            // ends.
            if (MatchScreen.lastTouch == null) {
                spinFrames = 0;
                return;
            }
            Unit.pollInput();
            // Which key bits count as the top-spin key depends on altKeys; each call that finds
            // one held adds 1, up to topSpinMax.
            keyMask = 4112;
            if (!MatchScreen.altKeys) {
                keyMask = 4240;
            }
            if ((MainCanvas.inputState[0] & keyMask) != 0) {
                topSpin++;
            }
        }

        // The larger of axes[4] and axes[5] decides the side spin, with a sign that depends on
        // kickQuadrant so the same stick direction curves the ball the same way relative to the
        // kick.
        switch (kickQuadrant) {
            case (1): {
                if (MathUtil.abs(Unit.axes[4]) <= MathUtil.abs(Unit.axes[5])) {
                    sideSpin = -Unit.axes[5];
                } else {
                    sideSpin = Unit.axes[4];
                }
                break;
            }
            case (2): {
                if (MathUtil.abs(Unit.axes[4]) <= MathUtil.abs(Unit.axes[5])) {
                    sideSpin = -Unit.axes[5];
                } else {
                    sideSpin = -Unit.axes[4];
                }
                break;
            }
            case (8): {
                if (MathUtil.abs(Unit.axes[4]) <= MathUtil.abs(Unit.axes[5])) {
                    sideSpin = Unit.axes[5];
                } else {
                    sideSpin = Unit.axes[4];
                }
                break;
            }

            default:
                if (MathUtil.abs(Unit.axes[4]) <= MathUtil.abs(Unit.axes[5])) {
                    sideSpin = Unit.axes[5];
                } else {
                    sideSpin = -Unit.axes[4];
                }
                break;
        }

        if (sideSpin < sideSpinMin) {
            sideSpin = sideSpinMin;
        } else if (sideSpin > sideSpinMax) {
            sideSpin = sideSpinMax;
        }
        if (topSpin > topSpinMax) {
            topSpin = topSpinMax;
        }
    }

    // goal post and side netting at positive y
    private static final void collidePost() {
        // Tests the path in the y-z plane against y 1093 below height 625, the same 1093 and 625
        // the scoring test uses.
        if (MathUtil.segmentsIntersect(1093, -256, 1093, 625, posY, posZ, nextY, nextZ)) {
            // Within 62 of the post at (13440, 1093) the ball reflects on whichever axis is
            // farther from the post. 26880 and 2186 are twice the post coordinates, and 100/256 of
            // speed is kept.
            if (MathUtil.inRange(13440, 1093, posX, posY, nextX, nextY, 62)) {
                collided = true;
                if (MathUtil.abs(posX - 13440) > MathUtil.abs(posY - 1093)) {
                    nextX = 26880 - nextX;
                    velX = -(velX * 100) >> 8;
                } else {
                    nextY = 2186 - nextY;
                    velY = -(velY * 100) >> 8;
                }
                MatchScreen.lastTouch = null;
                MusicMidlet.playTrack(8, false);
            }
            // Side netting from x 13440 to 14040: the ball reflects, is held 36 off the net on the
            // side it came from (1129 or 1057), and keeps 26/256 of velY.
            if (MathUtil.segmentsIntersect(13440, 1093, 14040, 1093, posX, posY, nextX, nextY)) {
                collided = true;
                nextY = 2186 - nextY;
                if (velY < 0) {
                    if (nextY < 1129) {
                        nextY = 1129;
                    }
                } else if (velY > 0 && nextY > 1057) {
                    nextY = 1057;
                }
                velY = -(velY * 26) >> 8;
            }
        }
    }

    /**
     * Works only for the positive-x goal; updateCamera mirrors x for the other one and passes
     * mirrored = true so the right flags come back. Returns zone flags for the next position.
     */
    private static final int collideGoal(boolean mirrored) {
        int crossed = 0;
        boolean fastShot = false;
        int tries = 3;
        // Up to four passes (tries 3, 2, 1, then 0 fails), since one reflection can carry the path
        // into another part of the frame.
        do {
            collided = false;
            // crossbar and roof netting
            if (MathUtil.segmentsIntersect(-1093, 625, 1093, 625, posY, posZ, nextY, nextZ)) {
                // Same corner logic as collidePost, in the x-z plane around the crossbar at
                // (13440, 625).
                if (MathUtil.inRange(13440, 625, posX, posZ, nextX, nextZ, 62)) {
                    collided = true;
                    if (MathUtil.abs(posX - 13440) > MathUtil.abs(posZ - 625)) {
                        nextX = 26880 - nextX;
                        velX = -(velX * 100) >> 8;
                    } else {
                        nextZ = 1250 - nextZ;
                        velZ = -(velZ * 100) >> 8;
                    }
                    MatchScreen.lastTouch = null;
                    MusicMidlet.playTrack(8, false);
                }
                if (MathUtil.segmentsIntersect(13440, 625, 14040, 625, posX, posZ, nextX, nextZ)) {
                    collided = true;
                    nextZ = 1250 - nextZ;
                    if (velZ < 0) {
                        if (nextZ < 661) {
                            nextZ = 661;
                        }
                    } else if (velZ > 0 && nextZ > 589) {
                        nextZ = 589;
                    }
                    velZ = -(velZ * 26) >> 8;
                }
            }
            // The second call mirrors y so one routine checks both posts; the mirror is undone
            // straight after.
            collidePost();
            posY = -posY;
            nextY = -nextY;
            velY = -velY;
            collidePost();
            posY = -posY;
            nextY = -nextY;
            velY = -velY;
            // back netting
            if (MathUtil.segmentsIntersect(14040, -256, 14040, 625, posX, posZ, nextX, nextZ) && MathUtil.segmentsIntersect(14040, -1093, 14040, 1093, posX, posY, nextX, nextY)) {
                // Only a ball that reaches the back netting marks crossed, which later makes a
                // ball resting inside the mouth count as a goal.
                crossed = 1;
                fastShot = velX > 196;
                collided = true;
                nextX = 28080 - nextX;
                if (velX < 0) {
                    if (nextX < 14076) {
                        nextX = 14076;
                    }
                } else if (velX > 0 && nextX > 14004) {
                    nextX = 14004;
                }
                velX = -(velX * 26) >> 8;
            }
        } while (collided && tries-- > 0);
        int[] hit;
        // Angled wall from (14950, 7130) to (14560, -7730), below height 304. Only x is mirrored
        // about the hit point, and velX is reversed and halved.
        if (MathUtil.segmentsIntersect(14950, 7130, 14560, -7730, posX, posY, nextX, nextY)
                && MathUtil.segmentsIntersect((hit = MathUtil.lineIntersection(14950, 7130, 14560, -7730, posX, posY, nextX, nextY))[0], 0, hit[0], 304, posX, posZ, nextX, nextZ)) {
            nextX = (hit[0] << 1) - nextX;
            velX = -(velX << 7) >> 8;
        }
        if (nextX < 13466) {
            return 0;
        }
        // Same mouth as zoneAt's narrow test. goalScored runs only when the back net was hit this
        // step.
        if (nextZ < 625 && nextX < 14040 && nextY > -1093 && nextY < 1093) {
            if (crossed != 0) {
                MatchScreen.goalScored(fastShot);
            }
            if (mirrored) {
                return 4;
            }
            return 8;
        }
        if (nextY > 0) {
            if (mirrored) {
                return 80;
            }
            return 96;
        }
        if (mirrored) {
            return 144;
        }
        return 160;
    }

    private static final void collideBarrier() {
        int[] hit;
        // Angled barrier from (2100, 11450) to (1560, 13950), up to height 550. Reflection mirrors
        // x about the hit point and reverses velX at full speed.
        if (MathUtil.segmentsIntersect(2100, 11450, 1560, 13950, posX, posY, nextX, nextY)
                && MathUtil.segmentsIntersect((hit = MathUtil.lineIntersection(2100, 11450, 1560, 13950, posX, posY, nextX, nextY))[0], 0, hit[0], 550, posX, posZ, nextX, nextZ)) {
            nextX = (hit[0] << 1) - nextX;
            velX = -(velX << 8) >> 8;
        }
    }

    public static final boolean isVisible() {
        // Hidden when low behind y 13950 within |x| < 1560.
        if (posY > 13950 && posZ < 640) {
            if (MathUtil.abs(posX) < 1560) {
                return false;
            }
        }
        // In the band y -9870..-9470 the hiding height rises linearly from 0 to 304. At y -9670,
        // posZ below 304·200/400 = 152 is hidden, subject to the tab and mode x ranges.
        if (posY < -9470 && posY > -9870 && posZ * 400 < 304 * (-9470 - posY)) {
            if (MainCanvas.selectedTab == 4 && posX > -11870 && posX < 12715 || MainCanvas.selectedTab == 5 && posX > -12450 && posX < 11845 || MainCanvas.screenMode != 2048) {
                return false;
            }
        }
        return true;
    }

    public static final void drawBall(int x, int y) {
        int v;

        if (!MatchScreen.paused) {
            // Animation rate follows the larger horizontal velocity component. At 100 the duration
            // is 492/100 - 1 = 3, at 247 or more it is 0, and a still ball keeps its last setting.
            v = MathUtil.maxAbs(velX, velY);
            if (v != 0) {
                v = MathUtil.max(0, (492 / v) - 1);
                sprite.setDuration(v, false);
                sprite.advance();
            }
        }
        sprite.draw(x, y, 0, true);
    }

    public static final void drawShadow() {
        int x, y, frame;

        // No shadow inside the wall band or beyond the barriers, where isVisible can also hide the
        // ball.
        if (posY > -9870 && posY < -9470) {
            return;
        }
        if (posY > 13950 || posY > 11450 && MathUtil.abs(posX) > 2100) {
            return;
        }
        // Projected at ground height so the shadow stays under the ball; it is centred
        // horizontally and lifted 3 pixels.
        MatchScreen.project(posX, posY, 0, MatchScreen.flipped);
        x = MatchScreen.screenX - (shadowFrameWidth >> 1);
        y = MatchScreen.screenY - 3;
        // shadow frame shrinks with the ball's height
        frame = MathUtil.min(shadowFrames * posZ / 1280, shadowFrames - 1);
        MainCanvas.screenGraphics.drawRegion(shadowImage, frame * shadowFrameWidth, 0, shadowFrameWidth, 6, 0, x, y, 20);
    }
}
