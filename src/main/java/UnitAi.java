/**
 * Drives the 22 entries of MatchScreen.units, eleven per side at indices 0-10 and 11-21. It covers
 * per-tick velocity and locomotion animation, scripted moves, action dispatch, goalkeeper
 * positioning and the shot choices that feed chooseAttack. Scripted moves run under action 38:
 * startAction stores the move in rank and runs updateMove at once, updateMove plays it frame by
 * frame and calls setAction with queuedAction when it finishes, and endMove settles whatever rank
 * was running. dispatchState runs the end, start and update handlers of the numbered actions. The
 * try methods pass their aim through the static Unit.shot fields before calling chooseAttack.
 */
public final class UnitAi {

    /**
     * Rebuilds the unit's velocity from scratch on each call. The old velocity is saved and
     * cleared, and each force selected by the trigger bits adds onto zero. The change from last
     * tick is then limited, and the result is capped by skill, speedCap and health. The locomotion
     * animation and facing are chosen from the final speed and direction. Position advances by the
     * velocity only on the moving path; a zero speed instead picks an idle or celebration pose and
     * returns early.
     */
    public final void applyPhysics(Unit unit) {
        // Bit 4 of ballFlags selects the limiting branch further down; it is read once here so the
        // same branch applies after the forces have run.
        boolean hasBall = (unit.ballFlags & 4) != 0;
        int origvx = unit.velX;
        int origvy = unit.velY;
        // Clearing the velocity makes every trigger step below an additive contribution for this
        // tick alone; origvx and origvy keep last tick's value so the change can be bounded
        // afterwards.
        unit.velX = 0;
        unit.velY = 0;
        // A force runs when its bit is requested by the unit's needsUpdate or by its side's
        // groupFlags and is not masked off by state. For example, needsUpdate 1, groupFlags 4 and
        // state 4 leave only bit 1, so only steering runs.
        int triggers = (unit.needsUpdate | Unit.groupFlags[unit.side]) & ~unit.state;
        if ((triggers & 1) != 0) {
            applySteering(unit);
        }
        if ((triggers & 2) != 0) {
            unit.drift();
        }
        if ((triggers & 4) != 0) {
            unit.drag();
        }
        if ((triggers & 8) != 0) {
            unit.applyMomentum();
        }
        // Each of these three checks keeps one bit per unit at position slot + lane in a shared
        // static mask, set when the check fires and cleared otherwise. Because && short-circuits,
        // the helper runs, and may change velocity, only when its trigger bit is set. Each bit
        // therefore reflects that unit's latest call, apart from the whole-side set done by
        // setBallClearance.
        if ((triggers & 0x10) != 0 && unit.crossedLine()) {
            Unit.crossMask |= 1 << (unit.slot + unit.lane);
        } else {
            Unit.crossMask &= ~(1 << (unit.slot + unit.lane));
        }
        if ((triggers & 0x20) != 0 && keepClearOfBall(unit)) {
            Unit.blockMask |= 1 << (unit.slot + unit.lane);
        } else {
            Unit.blockMask &= ~(1 << (unit.slot + unit.lane));
        }
        if ((triggers & 0x40) != 0 && clampToBounds(unit)) {
            Unit.dangerMask |= 1 << (unit.slot + unit.lane);
        } else {
            Unit.dangerMask &= ~(1 << (unit.slot + unit.lane));
        }
        // Without bit 4 of ballFlags, the change from last tick's velocity is cut to a length of
        // about 27. A change of length 54 gives dvscl (27 << 8) / 54 = 128, so half of it is taken
        // back and 27 remains. With the bit set, the new velocity is instead reduced by a quarter.
        if (!hasBall) {
            int dvx = unit.velX - origvx;
            int dvy = unit.velY - origvy;
            int dvlen;
            if ((dvlen = MathUtil.approxLength(dvx, dvy)) > 27) {
                int dvscl = (((dvlen - 27) << 8) / dvlen);
                unit.velX -= (dvx * dvscl) >> 8;
                unit.velY -= (dvy * dvscl) >> 8;
            }
        } else {
            unit.velX -= (unit.velX >> 2);
            unit.velY -= (unit.velY >> 2);
        }

        // The speed cap is 192 * (49 + skills[4]) >> 6, so skill 0 allows 147 and each skill point
        // adds 3. The smallest of that cap, the current speed and Unit.speedCap is then scaled by
        // (768 + health / 256) / 1024, which is three quarters at health 0 and full at health
        // 65536.
        unit.groundSpeed = MathUtil.approxLength(unit.velX, unit.velY);
        if (unit.groundSpeed != 0) {
            int maxSpeed;
            if ((maxSpeed = 192 * (48 + (1 + unit.skills[4])) >> 6) > unit.groundSpeed) {
                maxSpeed = unit.groundSpeed;
            }
            if (maxSpeed > Unit.speedCap) {
                maxSpeed = Unit.speedCap;
            }
            int newSpeed;
            // The velocity is rescaled so its length becomes newSpeed. For example, groundSpeed
            // 200 with skill 0 and health 0 gives maxSpeed 147, newSpeed 147 * 768 >> 10 = 110 and
            // speedScale (110 << 8) / 200 = 140, about 0.55 of the old velocity. This block runs
            // only for a nonzero groundSpeed, which keeps the divisor nonzero.
            int speedScale = ((newSpeed = maxSpeed * (768 + (unit.health >> 8)) >> 10) << 8) / unit.groundSpeed;
            unit.velX = (unit.velX * speedScale) >> 8;
            unit.velY = (unit.velY * speedScale) >> 8;
            unit.groundSpeed = newSpeed;
        }
        // Running faster than 115 costs 20 morale per tick and moving slower than 46 regains 4;
        // speeds in between leave morale unchanged.
        if (unit.groundSpeed > 115) {
            unit.adjustMorale(-20);
        } else if (unit.groundSpeed < 46) {
            unit.adjustMorale(4);
        }
        // At rest the pose depends on actionA. Actions 5 and 25 start one fixed animation, 35 and
        // 10 another, and 37 picks a win or loss celebration. A unit with bit 4 of ballFlags may
        // take Camera when Camera is slow, and other units stand idle with one of two animations
        // chosen by distance. Every branch except an already running animation 39 ends with
        // steerStep and skips the position update.
        if (unit.groundSpeed == 0) {
            boolean scored;
            if (unit.actionA == 5 || unit.actionA == 25) {
                unit.animator.start(22, 0);
                unit.animator.setDuration(0, true);
            } else if (unit.actionA == 35 || unit.actionA == 10) {
                unit.animator.start(46, 0);
                unit.animator.setDuration(0, true);
            } else if (unit.actionA == 37) {
                // scored is true when this unit's side is the one the match state marks. In state
                // 16 the low two bits of matchFlags name that side. In modes 4 and 5 the unit must
                // be on teamSide with a bit of flags mask 12 set. Otherwise flags bit 4 swaps
                // which side counts: side 0 when the bit is clear, side 1 when it is set.
                if (MatchScreen.state == 16) {
                    scored = unit.side == (MatchScreen.matchFlags & 3);
                } else {
                    scored = MatchScreen.mode == 4 || MatchScreen.mode == 5 ? unit.side == MatchScreen.teamSide && (MatchScreen.flags & 12) != 0 : (unit.side == 0) ^ ((MatchScreen.flags & 4) != 0);
                }
                boolean animStarted;
                if (scored) {
                    // Animation 39 is left running untouched, and 38 is started only when it is
                    // not already playing, so repeated zero-speed ticks do not restart it.
                    if (unit.animator.animIndex >> 1 == 39) {
                        return;
                    }
                    if (unit.animator.animIndex >> 1 != 38) {
                        animStarted = unit.animator.start(38, 0);
                        unit.animator.setDuration(1, true);
                    } else {
                        animStarted = true;
                    }
                } else if (unit.animator.animIndex >> 1 == 44 || unit.animator.animIndex >> 1 == 45) {
                    animStarted = true;
                } else {
                    if (MatchScreen.state == 16 && MathUtil.nextInt(2) == 0) {
                        animStarted = unit.animator.start(45, 0);
                    } else {
                        animStarted = unit.animator.start(44, 0);
                    }
                    unit.animator.setDuration(1, true);
                }
                if (!animStarted) {
                    unit.animator.start(0, 0);
                }
            } else if (hasBall && MathUtil.approxLength(Camera.velX, Camera.velY) < 39 && unit.animator.start(30, 1)) {
                // This branch is reached only when animation 30 actually started. The unit then
                // becomes Camera.holder, Camera's velocity is zeroed and its height set to 36, the
                // same height startAction gives when a move hands a unit Camera.
                unit.animator.setDuration(0, false);
                Camera.holder = unit;
                Camera.velX = 0;
                Camera.velY = 0;
                Camera.velZ = 0;
                Camera.posZ = 36;
            } else if (unit.distance < 2560) {
                // Within a distance of 2560 the unit idles with animation 1; farther away it uses
                // animation 0.
                unit.animator.start(1, 1);
                unit.animator.setDuration(0, false);
            } else {
                unit.animator.start(0, 1);
                unit.animator.setDuration(0, false);
            }
            unit.steerStep();
            return;
        }
        // forwardDot projects the velocity onto the facing, and coneDot scales FORWARD_COS by
        // groundSpeed. Comparing the two sorts the direction of travel into three bands relative
        // to the facing: ahead (at least coneDot), sideways (between -coneDot and coneDot) and
        // behind.
        int forwardDot = MathUtil.cos(unit.facing) * unit.velX + MathUtil.sin(unit.facing) * unit.velY;
        int coneDot = Unit.FORWARD_COS * unit.groundSpeed;
        int duration;
        int anim;
        int playMode;
        if (forwardDot >= coneDot) {
            // With status bit 1 set, a unit moving forward uses a reduced set of animations: 5 in
            // match states 14 and 15, 52 for actions 10 and 35, and otherwise a speed band. Action
            // 12 passes the velocity to steerTowards; the other cases call steerStep.
            if ((unit.status & 1) != 0) {
                if (MatchScreen.state == 15 || MatchScreen.state == 14) {
                    duration = 1;
                    anim = 5;
                    playMode = 1;
                } else if (unit.actionA == 10 || unit.actionA == 35) {
                    duration = 1;
                    anim = 52;
                    playMode = 1;
                } else if (unit.animator.animIndex >> 1 != 3 && unit.groundSpeed >= 51 || unit.animator.animIndex >> 1 == 3 && unit.groundSpeed >= 40) {
                    duration = 1;
                    anim = 3;
                    playMode = 1;
                } else if (unit.animator.animIndex >> 1 != 2 && unit.groundSpeed >= 30 || unit.animator.animIndex >> 1 == 2) {
                    duration = 1;
                    anim = 2;
                    playMode = 1;
                } else {
                    duration = 0;
                    anim = 1;
                    playMode = 1;
                }
                if (unit.actionA == 12) {
                    unit.steerTowards(unit.velX, unit.velY);
                } else {
                    unit.steerStep();
                }
            } else if (unit.actionA == 37 && (unit.side == (MatchScreen.matchFlags & 3) || (unit.side == 0) ^ ((MatchScreen.flags & 4) != 0))) {
                // During celebration action 37 for the side named by matchFlags or by flags bit 4,
                // level 1 with goalDistance under 1280 plays animation 39 when focusUnit is null,
                // this unit, or in state -1. Otherwise the run sequence starting at 40 (42 for
                // level 5) advances by one animation each time the current one finishes, steering
                // along the velocity.
                if (unit.level == 1 && unit.goalDistance < 1280 && (Unit.focusUnit == null || Unit.focusUnit == unit || Unit.focusUnit.state == -1)) {
                    duration = 1;
                    anim = 39;
                    playMode = 0;
                } else {
                    if (unit.animator.animIndex >> 1 >= 40 && unit.animator.animIndex >> 1 <= 43) {
                        if (unit.animator.isFinished()) {
                            duration = 1;
                            anim = (unit.animator.animIndex >> 1) + 1;
                            playMode = 1;
                        } else {
                            duration = 1;
                            anim = unit.animator.animIndex >> 1;
                            playMode = 1;
                        }
                    } else {
                        anim = unit.level != 5 ? 40 : 42;
                        duration = 1;
                        playMode = 0;
                    }
                    unit.steerTowards(unit.velX, unit.velY);
                }
            } else if (unit.animator.animIndex >> 1 != 4 && unit.groundSpeed >= 129 || unit.animator.animIndex >> 1 == 4 && unit.groundSpeed >= 107) {
                // Forward running outside the special cases uses animation 4 from speed 129, held
                // down to 107, then the 3 and 2 bands as above, and 1 for the slowest. The two
                // faster bands steer along the velocity, while the slower two call steerStep.
                duration = 1;
                anim = 4;
                playMode = 1;
                unit.steerTowards(unit.velX, unit.velY);
            } else if (unit.animator.animIndex >> 1 != 3 && unit.groundSpeed >= 51 || unit.animator.animIndex >> 1 == 3 && unit.groundSpeed >= 40) {
                duration = 1;
                anim = 3;
                playMode = 1;
                unit.steerTowards(unit.velX, unit.velY);
            } else if (unit.animator.animIndex >> 1 != 2 && unit.groundSpeed >= 30 || unit.animator.animIndex >> 1 == 2) {
                duration = 1;
                anim = 2;
                playMode = 1;
                unit.steerStep();
            } else {
                duration = 0;
                anim = 1;
                playMode = 1;
                unit.steerStep();
            }
        } else if (forwardDot > -coneDot) {
            // Sideways movement without status bit 1: a unit slower than 100 without bit 4 of
            // ballFlags uses animation 5 with steerStep, while speed 100 or more, or holding bit
            // 4, uses run animation 3 and steers along the velocity. With the status bit, action
            // 12 gets 3 and every other action gets 5.
            if ((unit.status & 1) == 0) {
                if (unit.groundSpeed < 100 && !hasBall) {
                    duration = 1;
                    anim = 5;
                    playMode = 1;
                    unit.steerStep();
                } else {
                    duration = 1;
                    anim = 3;
                    playMode = 1;
                    unit.steerTowards(unit.velX, unit.velY);
                }
            } else if (unit.actionA == 12) {
                duration = 1;
                anim = 3;
                playMode = 1;
                unit.steerTowards(unit.velX, unit.velY);
            } else {
                duration = 1;
                anim = 5;
                playMode = 1;
                unit.steerStep();
            }
        } else if ((unit.status & 1) == 0) {
            // Moving backwards with bit 4 of ballFlags hands over to startMove(1, actionA) and
            // returns, so neither position nor animation is updated here this tick.
            if (hasBall) {
                unit.startMove(1, unit.actionA);
                return;
            }
            // Backward movement otherwise uses animation 7 below speed 100 and run animation 3 at
            // 100 or more. With status bit 1, actions 35 and 10 use 51 and every other action uses
            // 7.
            if (unit.groundSpeed >= 100) {
                duration = 1;
                anim = 3;
                playMode = 1;
                unit.steerTowards(unit.velX, unit.velY);
            } else {
                duration = 1;
                anim = 7;
                playMode = 1;
                unit.steerStep();
            }
        } else if (unit.actionA != 35 && unit.actionA != 10) {
            duration = 1;
            anim = 7;
            playMode = 1;
            unit.steerStep();
        } else {
            duration = 1;
            anim = 51;
            playMode = 1;
            unit.steerStep();
        }
        // Position advances by the final velocity only here; the zero-speed and handed-over paths
        // return before this point.
        unit.posX += unit.velX;
        unit.posY += unit.velY;
        // The animation is restarted only when the wanted one differs from animIndex >> 1, the
        // value compared against start's numbers throughout. If start refuses, animation 2 falls
        // back to 3 and any other refused animation leaves the old one playing. When the same
        // animation continues, only a changed duration is written.
        if (anim != unit.animator.animIndex >> 1) {
            if (unit.animator.start(anim, playMode)) {
                unit.animator.setDuration(duration, false);
                return;
            }
            if (anim == 2) {
                unit.animator.start(3, 1);
                unit.animator.setDuration(1, false);
                return;
            }
        } else if (duration != unit.animator.frameDuration) {
            unit.animator.setDuration(duration, false);
        }
    }

    /**
     * Keeps the unit inside x -13440..13440 and y -8704..8704 by pushing the velocity so that this
     * tick's step ends on or inside the line; at posX -13500, for instance, velX is raised to at
     * least 60. Each axis is adjusted only on the side it has crossed. The result is true only
     * when the unit is already more than 177 beyond a line, such as posX -13620.
     */
    public static boolean clampToBounds(Unit unit) {
        boolean outOfBounds = false;
        if (unit.posX < -13440) {
            unit.velX = MathUtil.max(-13440 - unit.posX, unit.velX);
            outOfBounds = unit.posX < -13617;
        } else if (unit.posX > 13440) {
            unit.velX = MathUtil.min(13440 - unit.posX, unit.velX);
            outOfBounds = unit.posX > 13617;
        }
        if (unit.posY < -8704) {
            unit.velY = MathUtil.max(-8704 - unit.posY, unit.velY);
            outOfBounds |= unit.posY < -8881;
        } else if (unit.posY > 8704) {
            unit.velY = MathUtil.min(8704 - unit.posY, unit.velY);
            outOfBounds |= unit.posY > 8881;
        }
        return outOfBounds;
    }

    /**
     * Pushes the unit outward when distance is below its side's radius in Unit.radii, subtracting
     * dirX and dirY scaled by (radius - distance) / distance. With radius 480 and distance 240 the
     * scale is 256, so the whole dir vector is subtracted. Zero distance is excluded before the
     * division. The result is true only when the unit is more than 177 inside the radius.
     */
    public static boolean keepClearOfBall(Unit unit) {
        if (unit.distance < Unit.radii[unit.side] && unit.distance != 0) {
            int scl = ((Unit.radii[unit.side] - unit.distance) << 8) / unit.distance;
            unit.velX -= (scl * unit.dirX) >> 8;
            unit.velY -= (scl * unit.dirY) >> 8;
            return unit.distance < Unit.radii[unit.side] - 177;
        }
        return false;
    }

    /**
     * Stores the clearance radius that keepClearOfBall reads for one side and sets all eleven of
     * that side's blockMask bits: bits 0-10 (0x7ff) for side 0 and bits 11-21 (0x3ff800) for side
     * 1. Each later applyPhysics call rewrites the bit for its own unit.
     */
    public static final void setBallClearance(int radius, int side) {
        if (side == 0) {
            Unit.blockMask |= 0x7ff;
        } else {
            Unit.blockMask |= 0x3ff800;
        }
        Unit.radii[side] = radius;
    }

    /**
     * Spring links between units of one side. Every push total of the side is cleared first, since
     * each link below only adds to it; then each link adds equal and opposite forces to its two
     * ends. A pair byte holds two unit offsets from the side's first index, one in each nibble,
     * and the matching pairWeights entry is the rest length computed by initSideTable.
     */
    public static final void applyPairForces(int side) {
        int first;
        if (side == 0) {
            first = 0;
        } else {
            first = 11;
        }
        int i = first + 11;
        while (i-- > first) {
            Unit unit;
            (unit = MatchScreen.units[i]).pushX = 0;
            unit.pushY = 0;
        }
        byte[] pairs = Unit.pairBytes[side];
        int[] restLengths = Unit.pairWeights[side];
        int n = pairs.length;
        while (n-- > 0) {
            // A byte of 0x31 links offset 1 (low nibble) with offset 3 (high nibble), that is,
            // units first + 1 and first + 3.
            Unit unit = MatchScreen.units[first + (pairs[n] & 15)];
            Unit unit2 = MatchScreen.units[first + ((pairs[n] & 240) >> 4)];
            // A link with a dead end is skipped entirely, so neither end receives any share of it.
            if (!unit.dead && !unit2.dead) {
                int dx = unit2.posX - unit.posX;
                int dy = unit2.posY - unit.posY;
                int dist;
                // Units at the same point give no direction and are left alone.
                if ((dist = MathUtil.approxLength(dx, dy)) != 0) {
                    // spring force: damping on relative velocity plus stretch from the rest length
                    int k = (32 * (((unit2.velX - unit.velX) * dx + (unit2.velY - unit.velY) * dy) / dist) + 192 * (dist - restLengths[n])) / dist;
                    // k combines the closing speed along the link, weighted 32, with the stretch
                    // beyond the rest length, weighted 192. Dividing by dist makes k * dx carry
                    // that combined term along the link. A link 100 longer than rest with no
                    // relative motion gives k about 19200 / dist, pulling unit towards unit2 and
                    // unit2 back by the same amount.
                    int forceX = k * dx;
                    int forceY = k * dy;
                    unit.pushX += forceX;
                    unit.pushY += forceY;
                    unit2.pushX -= forceX;
                    unit2.pushY -= forceY;
                }
            }
        }
    }

    /**
     * Maps the side's formation offsets into the rectangle x1..x2, y1..y2. The scale is the
     * rectangle size divided by the offset span, and the base is chosen so the smallest offset
     * lands on x1 for side 0, or on x2 for side 1, whose negative scale mirrors the shape. For
     * example, span 20 with minimum 5, x1 0 and x2 4000 gives scaleX 200 and baseX -1000, so
     * offset 5 maps to 0 and offset 25 to 4000. Units with status bit 1 keep their spawn point.
     */
    public static final void applyFormationOffsets(int side, int x1, int x2, int y1, int y2) {
        int[] bounds = Unit.bounds[side];
        int scaleX;
        int baseX;
        if (side == 0) {
            // Integer division means a span wider than the rectangle gives scale 0, placing every
            // unit on the base. bounds[0] and bounds[2] must be nonzero, which requires the
            // formation to vary in both x and y.
            scaleX = (x2 - x1) / bounds[0];
            baseX = x1 - scaleX * bounds[1];
        } else {
            scaleX = (x1 - x2) / bounds[0];
            baseX = x2 - scaleX * bounds[1];
        }
        int scaleY = (y2 - y1) / bounds[2];
        int baseY = y1 - scaleY * bounds[3];
        int first;
        if (side == 0) {
            first = 0;
        } else {
            first = 11;
        }
        int index = first + 11;
        while (index-- > first) {
            Unit unit;
            if (((unit = MatchScreen.units[index]).status & 1) == 0) {
                // offsets holds two bytes per unit index, x then y, so unit first + slot reads
                // entry 2 * (first + slot) and the entry after it.
                int offsetIndex = (first + unit.slot) << 1;
                unit.spawnX = baseX + Unit.offsets[offsetIndex] * scaleX;
                unit.spawnY = baseY + Unit.offsets[offsetIndex + 1] * scaleY;
            }
        }
    }

    /**
     * Builds one side's formation from MainCanvas data. The slot 0 unit is placed at x ±12032 with
     * status 1 and offset (-47, 0). The other ten slots read three bytes each (x, y, status bit)
     * from a 32-byte row, and the two bytes after them point into MainCanvas.bytes at a link count
     * followed by the link bytes. The method records offset bounds for applyFormationOffsets and
     * links with rest lengths for applyPairForces.
     */
    public static final void initSideTable(int side) {
        int first;
        if (side == 0) {
            first = 0;
            MatchScreen.units[0].spawnX = -12032;
        } else {
            first = 11;
            MatchScreen.units[11].spawnX = 12032;
        }
        MatchScreen.units[first].spawnY = 0;
        MatchScreen.units[first].status = 1;
        int offsetIndex = first << 1;
        Unit.offsets[offsetIndex++] = -47;
        Unit.offsets[offsetIndex++] = 0;
        int formation;
        // The row chosen by computeSlotValue starts at row * 32. spanX is the x of the tenth slot
        // (byte 27, which is 9 * 3) minus that of the first, and every x is scaled so that this
        // first-to-last distance becomes 40.
        int formationRow = MainCanvas.computeSlotValue(formation = MainCanvas.sideData[side][2]);
        int dataIndex = formationRow << 5;
        int spanX = MainCanvas.formationData[dataIndex + 27] - MainCanvas.formationData[dataIndex];
        // These ±8388607 starting values are sentinels that the first real offset replaces.
        int minX = 8388607;
        int maxX = -8388607;
        int minY = 8388607;
        int maxY = -8388607;
        for (int slot = 1; slot < 11; slot++) {
            int x = MainCanvas.formationData[dataIndex++] * 40 / spanX;
            // y is scaled by 68 / 254. The third byte names the status bit, so a 0 there sets bit
            // 1, the same bit that keeps a unit out of applyFormationOffsets.
            int y = MainCanvas.formationData[dataIndex++] * 68 / 254;
            MatchScreen.units[slot + first].status = 1 << MainCanvas.formationData[dataIndex++];
            // y is mirrored for side 1 when MatchScreen.invert is clear, and for side 0 when it is
            // set.
            if (side == 1 ^ MatchScreen.invert) {
                y = -y;
            }
            if (maxX < x) {
                maxX = x;
            }
            if (minX > x) {
                minX = x;
            }
            if (maxY < y) {
                maxY = y;
            }
            if (minY > y) {
                minY = y;
            }
            // Offsets are stored narrowed to bytes, so a value outside -128..127 would wrap.
            Unit.offsets[offsetIndex++] = (byte) x;
            Unit.offsets[offsetIndex++] = (byte) y;
        }

        // bounds holds the span and minimum per axis: [0] x span, [1] min x, [2] y span, [3] min
        // y, in the form applyFormationOffsets reads them.
        Unit.bounds[side][0] = maxX - minX;
        Unit.bounds[side][1] = minX;
        Unit.bounds[side][2] = maxY - minY;
        Unit.bounds[side][3] = minY;
        // After the 30 bytes of slot data, dataIndex points at a big-endian 16-bit index into
        // MainCanvas.bytes. The byte there is the link count, and each following byte is one link.
        int pairIndex = (MainCanvas.formationData[dataIndex] & 0xff) << 8 | MainCanvas.formationData[dataIndex + 1] & 0xff;
        byte pairCount;
        byte[] pairs = new byte[pairCount = MainCanvas.bytes[pairIndex]];
        int[] lengths = new int[pairCount];
        for (int n = 0; n < pairCount; n++) {
            byte pair = MainCanvas.bytes[++pairIndex];
            int from = first + (pair & 15);
            int to = first + ((pair & 240) >> 4);
            // Rest lengths are measured between the stored offsets shifted left by 8 for
            // precision, so offsets 10 apart in x and level in y give a length of about 2560.
            int dx = (Unit.offsets[to << 1] - Unit.offsets[from << 1]) << 8;
            int dy = (Unit.offsets[(to << 1) + 1] - Unit.offsets[(from << 1) + 1]) << 8;
            pairs[n] = pair;
            lengths[n] = MathUtil.approxLength(dx, dy);
        }

        Unit.pairBytes[side] = pairs;
        Unit.pairWeights[side] = lengths;
        Unit.pairTypes[side] = formation;
    }


    /**
     * Recomputes separation and pull for all 22 units from zero on each call, visiting each
     * unordered pair once. pauseTimer throttles the work. A unit with no nearby contact cycles
     * through 2, 1 and 0 and can be tested only on the call where it reaches 0, about one call in
     * three. Any contact sets the timer to -1, which becomes 0 on the next call, so that unit is
     * tested again at once.
     */
    public static final void updateAvoidance() {
        int index = 22;
        while (index-- > 0) {
            Unit unit;
            (unit = MatchScreen.units[index]).separationX = 0;
            unit.separationY = 0;
            unit.pullX = 0;
            unit.pullY = 0;
            // A pair is tested when either member's timer is 0 or less after this pass, so a
            // negative timer resets to 0 and stays testable, while a zero timer is parked at 2.
            if (unit.pauseTimer < 0) {
                unit.pauseTimer = 0;
                continue;
            }
            if (unit.pauseTimer > 0) {
                unit.pauseTimer--;
                continue;
            }
            unit.pauseTimer = 2;
        }
        // Bit 4 in either side's groupFlags switches on the opposing-side repulsion for every
        // pair; without it, a pair needs bit 4 in one member's needsUpdate.
        boolean repelAll = ((Unit.groupFlags[0] | Unit.groupFlags[1]) & 4) != 0;
        int outer = 22;
        // outer runs from 21 down to 1 and inner from 0 up to just below it, so each pair is
        // handled once and its two members receive equal and opposite shares.
        while (outer-- > 1) {
            Unit unit;
            if (!(unit = MatchScreen.units[outer]).dead) {
                // onBall marks actions 0 and 13; the same-side rule below applies only to pairs in
                // which exactly one member has it.
                boolean onBall = unit.actionA == 0 || unit.actionA == 13;
                for (int inner = 0; inner < outer; inner++) {
                    Unit unit1;
                    if (!(unit1 = MatchScreen.units[inner]).dead && (unit.pauseTimer <= 0 || unit1.pauseTimer <= 0)) {
                        int dx = unit1.posX - unit.posX;
                        int dy = unit1.posY - unit.posY;
                        int dist;
                        if ((dist = MathUtil.approxLength(dx, dy)) != 0) {
                            // Within 1600 both units are flagged active for the next call. Within
                            // 400 they are also pushed apart by push = 48 * 408 / dist; at dist
                            // 408 that is 48, which moves each unit about dx * 48 / 256, roughly
                            // 76 along a line lying on the x axis.
                            if (dist <= 1600) {
                                unit.pauseTimer = -1;
                                unit1.pauseTimer = -1;
                                if (dist <= 400) {
                                    int push;
                                    int px = (dx * (push = 48 * 408 / dist)) >> 8;
                                    int py = (dy * push) >> 8;
                                    unit.separationX -= px;
                                    unit.separationY -= py;
                                    unit1.separationX += px;
                                    unit1.separationY += py;
                                }
                            }
                            // Opponents are pushed apart along the line between them, with unit
                            // receiving a component away from unit1. The force is 115 * 256 / dist
                            // up to 1024 and 115 * 1024 / (dist² / 256) beyond. Both formulas give
                            // 28 at dist 1024, so the curve is continuous, and beyond that point
                            // it falls off with the square until it reaches 0 past about 5490.
                            if (unit.side != unit1.side) {
                                if (repelAll || ((unit.needsUpdate | unit1.needsUpdate) & 4) != 0) {
                                    int force = dist <= 1024 ? 115 * 256 / dist : 115 * 1024 / ((dist * dist) >> 8);
                                    if (force != 0) {
                                        int px = (dx * force) >> 8;
                                        int py = (dy * force) >> 8;
                                        unit.pullX -= px;
                                        unit.pullY -= py;
                                        unit1.pullX += px;
                                        unit1.pullY += py;
                                        unit.pauseTimer = -1;
                                        unit1.pauseTimer = -1;
                                    }
                                }
                            } else if (dist <= 2048 && ((unit.status | unit1.status) & 1) == 0) {
                                // For teammates within 2048 where neither has status bit 1 and
                                // exactly one is onBall, only the other member is pushed, away
                                // from the onBall unit, by 153 * 256 / dist; that is 38 at dist
                                // 1024.
                                if (onBall ^ (unit1.actionA == 0 || unit1.actionA == 13)) {
                                    int push = ((153 * 256) / dist);
                                    int px = (dx * push) >> 8;
                                    int py = (dy * push) >> 8;
                                    if (onBall) {
                                        unit1.separationX += px;
                                        unit1.separationY += py;
                                    } else {
                                        unit.separationX -= px;
                                        unit.separationY -= py;
                                    }
                                    unit.pauseTimer = -1;
                                    unit1.pauseTimer = -1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a velocity of length about speed towards the goal onto what applyPhysics has cleared.
     * goalExact selects an absolute target (goal minus position) or a relative direction (the goal
     * itself). decelerate makes an exact target slow to sqrt(54 * distance) once that value falls
     * below speed; speed 115 starts slowing about 245 away and moves at about 73 when 100 away.
     * goalDistance is stored even when the method then returns without steering.
     */
    public static void applySteering(Unit unit) {
        if (unit.speed == 0) {
            return;
        }
        int dx;
        int dy;
        if (unit.goalExact) {
            dx = unit.goalX - unit.posX;
            dy = unit.goalY - unit.posY;
        } else {
            dx = unit.goalX;
            dy = unit.goalY;
        }
        unit.goalDistance = MathUtil.approxLength(dx, dy);
        int scale;
        if (!unit.goalExact) {
            // A zero relative direction has no heading, so nothing is added.
            if (unit.goalDistance == 0) {
                return;
            }
            scale = (unit.speed << 8) / unit.goalDistance;
        } else if (!unit.decelerate) {
            // Without decelerate, steering stops once the remaining distance is shorter than one
            // step at speed.
            if (unit.goalDistance < unit.speed) {
                return;
            }
            scale = (unit.speed << 8) / unit.goalDistance;
        } else {
            // Within 46 a decelerating unit stops steering entirely.
            if (unit.goalDistance < 46) {
                return;
            }
            // slow down when the remaining distance no longer allows full speed
            int reach;
            if ((reach = unit.goalDistance * 54) > unit.speed * unit.speed) {
                scale = (unit.speed << 8) / unit.goalDistance;
            } else {
                scale = (MathUtil.sqrt(reach) << 8) / unit.goalDistance;
            }
        }
        unit.velX += scale * dx >> 8;
        unit.velY += scale * dy >> 8;
    }

    /**
     * Starts scripted move number move under action 38. It picks and starts the move's animation;
     * some moves also set velocity, facing, Camera or lastShotTime. It then stores the move in
     * rank with actionB 38 and runs updateMove at once, so the move's first frame is handled in
     * this call. A request for the move already running is ignored. Unknown moves, and moves 1,
     * 10, 14 and 21 whose animation refuses to start, return before rank or actionB change.
     */
    public static void startAction(Unit unit, int source, int move, int nextAction) {
        if (unit.actionA == 38 && move == unit.rank) {
            return;
        }
        switch (move) {
            // Move 1 with bit 4 of ballFlags makes this unit Camera's holder at height 36 and
            // stamps lastShotTime with the current tick. If the animation refuses to start, only
            // the facing is turned to the velocity.
            case 1:
                if (!unit.animator.start(8, 0)) {
                    unit.facing = MathUtil.angle(unit.velX, unit.velY);
                    return;
                }
                unit.animator.setDuration(1, true);
                if ((unit.ballFlags & 4) != 0) {
                    Camera.holder = unit;
                    Camera.posZ = 36;
                    Unit.lastShotTime = MainCanvas.tickCounter;
                }
                break;
            case 4:
            case 5:
                unit.animator.start(11, 0);
                unit.animator.setDuration(1, true);
                break;
            case 6:
                // The sign of cos * shotY - sin * shotX tells which side of the facing the shot
                // vector lies on. The XOR with cos < 0 flips the choice when the unit faces
                // towards negative x.
                if ((MathUtil.cos(unit.facing) * Unit.shotY > MathUtil.sin(unit.facing) * Unit.shotX) ^ (MathUtil.cos(unit.facing) < 0)) {
                    unit.animator.start(17, 0);
                } else {
                    unit.animator.start(18, 0);
                }
                unit.animator.setDuration(1, true);
                break;
            case 7:
                unit.animator.start(19, 0);
                unit.animator.setDuration(1, true);
                break;
            case 8:
                if ((MathUtil.cos(unit.facing) * Unit.shotY > MathUtil.sin(unit.facing) * Unit.shotX) ^ (MathUtil.cos(unit.facing) < 0)) {
                    unit.animator.start(20, 0);
                } else {
                    unit.animator.start(21, 0);
                }
                unit.animator.setDuration(1, true);
                break;
            case 9:
                unit.animator.start(10, 0);
                unit.animator.setDuration(1, true);
                break;
            case 10:
                if (!unit.animator.start(13, 0)) {
                    return;
                }
                unit.animator.setDuration(2, true);
                break;
            case 11:
                unit.animator.start(49, 0);
                unit.animator.setDuration(1, true);
                break;
            case 12:
                unit.animator.start(50, 0);
                unit.animator.setDuration(1, true);
                break;
            case 13:
                unit.animator.start(60, 0);
                unit.animator.setDuration(1, true);
                break;
            case 14:
                if (!unit.animator.start(14, 0)) {
                    return;
                }
                unit.animator.setDuration(2, true);
                // Move 14 clamps speed to 46..115 and keeps 13/18 of it along the facing, so 46
                // becomes 33 and 115 becomes 83.
                if (unit.groundSpeed < 46) {
                    unit.groundSpeed = 46;
                } else if (unit.groundSpeed > 115) {
                    unit.groundSpeed = 115;
                }
                unit.groundSpeed = unit.groundSpeed * 13 / 18;
                unit.velX = MathUtil.cos(unit.facing) * unit.groundSpeed >> 8;
                unit.velY = MathUtil.sin(unit.facing) * unit.groundSpeed >> 8;
                break;
            case 15:
                unit.animator.start(9, 0);
                unit.animator.setDuration(1, true);
                break;
            case 16:
                // The choice between the two animations flips with the facing's x direction and
                // with the sign of kickX.
                if ((MathUtil.cos(unit.facing) >= 0) ^ (unit.kickX < 0)) {
                    unit.animator.start(25, 0);
                } else {
                    unit.animator.start(26, 0);
                }
                unit.animator.setDuration(1, true);
                break;
            case 17:
                if ((MathUtil.cos(unit.facing) >= 0) ^ (unit.kickX < 0)) {
                    unit.animator.start(24, 0);
                } else {
                    unit.animator.start(27, 0);
                }
                unit.animator.setDuration(1, true);
                break;
            case 18:
                unit.animator.start(34, 0);
                unit.animator.setDuration(1, true);
                break;
            case 19:
                unit.animator.start(35, 0);
                unit.animator.setDuration(1, true);
                break;
            case 20: {
                // Move 20 first starts animation 36. It then finds the nearest of the eleven units
                // from index 11 - lane lying ahead of the facing (positive dot product) and
                // restarts 36 or 37 according to which side of the facing line that unit lies,
                // judged by its projection on the perpendicular (-sin, cos). With no unit ahead,
                // posY < 0 decides.
                unit.animator.start(36, 0);
                int dirCos = MathUtil.cos(unit.facing);
                int dirSin = MathUtil.sin(unit.facing);
                Unit nearest = null;
                int nearestDist = 8388607;
                int index;
                int end = (index = 11 - unit.lane) + 11;
                // nearest opponent in front of the unit
                for (; index != end; index++) {
                    Unit other;
                    int dx = (other = MatchScreen.units[index]).posX - unit.posX;
                    int dy = other.posY - unit.posY;
                    if (dirCos * dx + dirSin * dy > 0) {
                        int dist = MathUtil.approxLength(dx, dy);
                        if (nearest == null || dist < nearestDist) {
                            nearest = other;
                            nearestDist = dist;
                        }
                    }
                }
                boolean toLeft;
                if (nearest == null) {
                    toLeft = unit.posY < 0;
                } else {
                    toLeft = (nearest.posX - unit.posX) * -dirSin + (nearest.posY - unit.posY) * dirCos < 0;
                }
                // The XOR with a negative cos flips the choice when the unit faces towards
                // negative x.
                if (toLeft ^ (MathUtil.cos(unit.facing) < 0)) {
                    unit.animator.start(36, 0);
                } else {
                    unit.animator.start(37, 0);
                }
                unit.animator.setDuration(1, true);
                break;
            }
            case 21:
                if (!unit.animator.start(33, 0)) {
                    return;
                }
                unit.animator.setDuration(0, true);
                break;
            case 22:
                unit.animator.start(32, 0);
                unit.animator.setDuration(1, true);
                // Move 22 jumps the unit forward by velocity * (46080 / groundSpeed) / 256. When
                // the velocity's length equals groundSpeed, that is 180 units along the velocity.
                // The jump is taken only with a nonzero speed and a distance of at least 240, and
                // updatePosition follows it.
                if (unit.groundSpeed != 0 && unit.distance >= 240) {
                    int step = 46080 / unit.groundSpeed;
                    unit.posX += unit.velX * step >> 8;
                    unit.posY += unit.velY * step >> 8;
                    unit.updatePosition();
                }
                break;
            case 23:
                unit.animator.start(12, 0);
                unit.animator.setDuration(1, true);
                // Moves 23, 24 and 25 cap speed at 115 and then set it to ammo = 111 + speed * 278
                // / 256, giving 235 at speed 115 and 111 at rest. updateMove later subtracts ammo
                // / 6 (move 23) or ammo / 5 (moves 24 and 25) from the speed each frame.
                if (unit.groundSpeed > 115) {
                    unit.groundSpeed = 115;
                }
                unit.ammo = 111 + (unit.groundSpeed * 278 >> 8);
                unit.groundSpeed = unit.ammo;
                unit.velX = MathUtil.cos(unit.facing) * unit.groundSpeed >> 8;
                unit.velY = MathUtil.sin(unit.facing) * unit.groundSpeed >> 8;
                Unit.lastShotTime = MainCanvas.tickCounter;
                break;
            case 24:
            case 25:
                if (unit.groundSpeed > 115) {
                    unit.groundSpeed = 115;
                }
                unit.ammo = 111 + (unit.groundSpeed * 278 >> 8);
                unit.groundSpeed = unit.ammo;
                unit.velX = MathUtil.cos(unit.facing) * unit.groundSpeed >> 8;
                unit.velY = MathUtil.sin(unit.facing) * unit.groundSpeed >> 8;
                // For moves 24 and 25 the animation pair is chosen by the move number and flipped
                // when the unit faces towards negative x.
                if ((move == 24) ^ (MathUtil.cos(unit.facing) < 0)) {
                    unit.animator.start(15, 0);
                } else {
                    unit.animator.start(16, 0);
                }
                unit.animator.setDuration(1, true);
                Unit.lastShotTime = MainCanvas.tickCounter;
                break;
            case 26:
                unit.animator.start(23, 0);
                unit.animator.setDuration(1, true);
                break;
            case 27:
                unit.animator.start(47, 0);
                unit.animator.setDuration(1, true);
                break;
            case 28:
                unit.animator.start(48, 0);
                unit.animator.setDuration(1, true);
                break;
            case 29:
                // Move 29 without status bit 1 uses animation 31 with duration 2. With the bit set
                // it uses animation 55, and if this unit holds Camera, Camera's height is raised
                // to 218.
                if ((unit.status & 1) == 0) {
                    unit.animator.start(31, 0);
                    unit.animator.setDuration(2, true);
                    break;
                }
                unit.animator.start(55, 0);
                unit.animator.setDuration(1, true);
                if (Camera.holder == unit) {
                    Camera.posZ = 218;
                }
                break;
            case 30:
                unit.animator.start(53, 0);
                unit.animator.setDuration(1, true);
                break;
            case 31:
                unit.animator.start(54, 0);
                unit.animator.setDuration(1, true);
                break;
            case 32:
                unit.animator.start(57, 0);
                unit.animator.setDuration(1, true);
                break;
            case 33:
                unit.animator.start(58, 0);
                unit.animator.setDuration(1, true);
                break;
            case 34:
                unit.animator.start(59, 0);
                unit.animator.setDuration(1, true);
                break;
            case 35:
                unit.animator.start(56, 0);
                unit.animator.setDuration(1, true);
                break;
            default:
                return;
        }
        // If a move was already running, its endMove cleanup runs before rank is overwritten,
        // because endMove switches on the old rank.
        if (unit.actionA == 38) {
            endMove(unit);
        }
        unit.actionB = 38;
        unit.rank = move;
        // queuedAction is the action updateMove switches to when this move finishes. An explicit
        // nextAction other than 38 wins; otherwise the current action is kept. When both are 38,
        // the earlier queued action is left unchanged.
        if (nextAction != 38) {
            unit.queuedAction = nextAction;
        } else if (unit.actionA != 38) {
            unit.queuedAction = unit.actionA;
        }
        Unit.AI.updateMove(unit);
    }

    /**
     * Settles the effects of the move in rank when it ends, then sets rank to -1 so no move is
     * current. Several moves stop the unit dead. Moves 6 and 8 also face along kickX and kickY, 19
     * faces the opposite horizontal way, 24 and 25 turn a quarter turn, and 20 may move the unit
     * into action 2 or 15 when it touched Camera last.
     */
    public static void endMove(Unit unit) {
        switch (unit.rank) {
            case 1:
                unit.facing = MathUtil.angle(unit.velX, unit.velY);
                break;
            case 6:
            case 8:
                unit.facing = MathUtil.angle(unit.kickX, unit.kickY);
                unit.velX = 0;
                unit.velY = 0;
                unit.groundSpeed = 0;
                break;
            case 10:
            case 14:
            case 22:
            case 27:
            case 28:
            case 29:
                unit.velX = 0;
                unit.velY = 0;
                unit.groundSpeed = 0;
                break;
            case 19:
                if (MathUtil.cos(unit.facing) >= 0) {
                    unit.facing = 128;
                } else {
                    unit.facing = 0;
                }
                unit.velX = 0;
                unit.velY = 0;
                unit.groundSpeed = 0;
                break;
            case 20:
                unit.facing = MathUtil.angle(unit.velX, unit.velY);
                // When this unit touched last, it goes to action 2 if it is also ballHolder and to
                // 15 otherwise; in every other case its action is kept.
                if (MatchScreen.lastToucher == unit) {
                    if (MatchScreen.ballHolder == unit) {
                        unit.setAction(2, true);
                        break;
                    }
                    unit.setAction(15, true);
                }
                break;
            case 24:
                // angle(-sin f, cos f) is the facing turned a quarter turn one way, and the next
                // case's angle(sin f, -cos f) turns it the other way.
                unit.facing = MathUtil.angle(-MathUtil.sin(unit.facing), MathUtil.cos(unit.facing));
                break;
            case 25:
                unit.facing = MathUtil.angle(MathUtil.sin(unit.facing), -MathUtil.cos(unit.facing));
                break;
            default:
                break;
        }
        unit.rank = -1;
    }

    /**
     * Runs one frame of the move in rank. elapsed is the animator's frame count, and most cases
     * act on one exact frame, where kicks, catches and touches of Camera happen. ballPlayed marks
     * that the unit played on that frame and releases the ball if the unit is ballHolder. Moves
     * numbered 13 or below also follow a per-frame step table rotated by the facing, whose length
     * decides when they finish. A finished move switches to queuedAction.
     */
    public final void updateMove(Unit unit) {
        boolean finished = unit.animator.isFinished();
        int elapsed = unit.animator.elapsedFrames;
        boolean ballPlayed = false;
        switch (unit.rank) {
            case 1:
                // Move 1 kicks Camera at half the unit's velocity when it ends with the unit
                // holding it, and it passes input through handleInput on every frame.
                if (finished && Camera.holder == unit) {
                    unit.kickX = unit.velX >> 1;
                    unit.kickY = unit.velY >> 1;
                    unit.kickZ = 0;
                    Camera.kick(unit, false);
                }
                unit.handleInput(-1);
                break;

            // Moves 6, 7 and 8 strike on a fixed frame (4, 4 and 5). Only a unit with bit 4 of
            // ballFlags actually kicks, but ballPlayed is set either way.
            case 6:
                if (elapsed == 4) {
                    if ((unit.ballFlags & 4) != 0) {
                        Camera.kick(unit, true);
                        Unit.lastShotTime = MainCanvas.tickCounter;
                    }
                    ballPlayed = true;
                }
                break;

            case 8:
                if (elapsed == 5) {
                    if ((unit.ballFlags & 4) != 0) {
                        Camera.kick(unit, true);
                        Unit.lastShotTime = MainCanvas.tickCounter;
                    }
                    ballPlayed = true;
                }
                break;

            case 7:
                if (elapsed == 4) {
                    if ((unit.ballFlags & 4) != 0) {
                        Camera.kick(unit, true);
                        Unit.lastShotTime = MainCanvas.tickCounter;
                    }
                    ballPlayed = true;
                }
                break;

            case 23: {
                // The slide keeps moving by its velocity, with its contact point 160 ahead along
                // the facing. During frames 1 to 6, a Camera with no holder, at height 72 or less
                // and within 196 of that point is kicked along the velocity at 39 + speed * 299 /
                // 256; speed 121 gives 180.
                unit.posX += unit.velX;
                unit.posY += unit.velY;
                int sx = unit.posX + (MathUtil.cos(unit.facing) * 160 >> 8);
                int sy = unit.posY + (MathUtil.sin(unit.facing) * 160 >> 8);
                if (elapsed >= 1 && elapsed <= 6) {
                    int ballDist = MathUtil.approxLength(sx - Camera.posX, sy - Camera.posY);
                    if (Camera.holder == null && ballDist <= 196 && Camera.posZ <= 72) {
                        unit.kickX = 0;
                        unit.kickY = 0;
                        if (unit.groundSpeed > 0) {
                            int kickSpeed = 39 + (unit.groundSpeed * 299 >> 8);
                            unit.kickX = unit.velX * kickSpeed / unit.groundSpeed;
                            unit.kickY = unit.velY * kickSpeed / unit.groundSpeed;
                        }
                        unit.kickZ = 0;
                        Camera.kick(unit, true);
                    }
                }
                if (elapsed <= 6) {
                    resolveTackleContacts(unit, sx, sy);
                }
                // Speed drops by ammo / 6 each frame and the velocity is scaled to match. From
                // ammo 235 that is 39 per frame, reaching zero on the seventh frame, where the
                // velocity is cleared.
                if (unit.groundSpeed > 0) {
                    int oldSpeed = unit.groundSpeed;
                    unit.groundSpeed -= unit.ammo / 6;
                    if (unit.groundSpeed < 0) {
                        unit.groundSpeed = 0;
                        unit.velX = 0;
                        unit.velY = 0;
                        break;
                    }
                    int scale = ((unit.groundSpeed << 8) / oldSpeed);
                    unit.velX = (unit.velX * scale) >> 8;
                    unit.velY = (unit.velY * scale) >> 8;
                }
                break;
            }

            case 4:
            case 5:
                // Moves 4 and 5 strike on frame 3 and switch to duration 2 on frame 12.
                if (elapsed == 3) {
                    if ((unit.ballFlags & 4) != 0) {
                        Camera.kick(unit, true);
                        Unit.lastShotTime = MainCanvas.tickCounter;
                    }
                    ballPlayed = true;
                } else if (elapsed == 12) {
                    unit.animator.setDuration(2, true);
                }
                break;

            case 9:
                // Moves 9 and 15 call stepToBall on frames 0 and 1 and strike on frame 1.
                if (elapsed <= 1) {
                    unit.stepToBall();
                    if (elapsed == 1) {
                        if ((unit.ballFlags & 4) != 0) {
                            Camera.kick(unit, true);
                            Unit.lastShotTime = MainCanvas.tickCounter;
                        }
                        ballPlayed = true;
                    }
                }
                break;

            case 10:
                if (elapsed == 12) {
                    unit.animator.setDuration(1, true);
                }
                break;

            case 11:
                if (elapsed == 14 && Camera.holder == unit) {
                    Camera.kick(unit, true);
                }
                break;

            case 12:
                if (elapsed == 13 && Camera.holder == unit) {
                    Camera.kick(unit, false);
                }
                break;

            case 13: {
                // Move 13 knocks down every other unit within 480 that lacks status bit 1 and is
                // not already in move 10 or 14. Teammates and most opponents go down with move 10.
                // An opponent in move 20, while this unit is not Camera's holder, is instead
                // knocked down with move 14, and registerFoul is called with this unit, its
                // position and kind 1.
                int index = MatchScreen.units.length;
                while (index-- > 0) {
                    Unit other;
                    if ((other = MatchScreen.units[index]) != unit && (other.status & 1) == 0
                            && (other.actionA != 38 || other.rank != 14 && other.rank != 10)
                            && MathUtil.approxLength(unit.posX - other.posX, unit.posY - other.posY) < 480) {
                        if (other.side != unit.side) {
                            if (Camera.holder != unit && other.actionA == 38 && other.rank == 20) {
                                RaceDirector.registerFoul(unit, unit.posX, unit.posY, 1);
                                other.startMove(14, 18);
                                continue;
                            }
                            other.startMove(10, 18);
                            continue;
                        }
                        other.startMove(10, 18);
                    }
                }
                // The move then sets bit 8 of ballFlags and takes Camera when within 480 and below
                // height 140. When it ends, it goes to move 29, queueing 35 if the unit holds
                // Camera and 32 if not.
                unit.ballFlags |= 8;
                if (unit.distance < 480 && Camera.posZ < 140) {
                    Camera.holder = unit;
                    Camera.velX = 0;
                    Camera.velY = 0;
                    Camera.velZ = 0;
                }
                if (finished) {
                    if (Camera.holder != unit) {
                        unit.startMove(29, 32);
                        return;
                    }
                    unit.startMove(29, 35);
                    return;
                }
                break;
            }

            case 15:
                if (elapsed <= 1) {
                    unit.stepToBall();
                    if (elapsed == 1) {
                        if ((unit.ballFlags & 4) != 0) {
                            Camera.kick(unit, true);
                            Unit.lastShotTime = MainCanvas.tickCounter;
                        }
                        ballPlayed = true;
                    }
                }
                break;

            case 14:
                // Move 14 ends by going to move 29 with the queued action. For its first 12 frames
                // it slides by its velocity, and on frame 15 it sets duration 13.
                if (finished) {
                    unit.startMove(29, unit.queuedAction);
                    return;
                }
                if (elapsed >= 12) {
                    if (elapsed == 15) {
                        unit.animator.setDuration(13, true);
                    }
                    break;
                }
                unit.posX += unit.velX;
                unit.posY += unit.velY;
                break;

            case 16:
                // Moves 16, 17 and 18 strike on frame 3 only when Camera's height lies in the
                // move's band (405..468, just above 405 up to 530, and just above 0 up to 405) and
                // distance is at most 240. Moves 16 and 17 also call stepToBall on frames 0 to 3.
                if (elapsed <= 3) {
                    unit.stepToBall();
                    unit.ballFlags |= 8;
                    if (elapsed == 3) {
                        if (Camera.posZ >= 405 && Camera.posZ <= 468 && unit.distance <= 240) {
                            Camera.kick(unit, true);
                            Unit.lastShotTime = MainCanvas.tickCounter;
                        }
                        ballPlayed = true;
                    }
                }
                break;

            case 17:
                if (elapsed <= 3) {
                    unit.stepToBall();
                    unit.ballFlags |= 8;
                    if (elapsed == 3) {
                        if (Camera.posZ > 405 && Camera.posZ <= 530 && unit.distance <= 240) {
                            Camera.kick(unit, true);
                            Unit.lastShotTime = MainCanvas.tickCounter;
                        }
                        ballPlayed = true;
                    }
                }
                break;

            case 18:
                if (elapsed <= 3) {
                    unit.ballFlags |= 8;
                    if (elapsed == 3) {
                        if (Camera.posZ > 0 && Camera.posZ <= 405 && unit.distance <= 240) {
                            Camera.kick(unit, true);
                            Unit.lastShotTime = MainCanvas.tickCounter;
                        }
                        ballPlayed = true;
                    }
                }
                break;

            case 19:
                // Move 19 strikes on frame 6 when Camera's height is strictly between 405 and 468,
                // within a distance of 240, and nextInt(4) is nonzero; it ends through move 29.
                unit.ballFlags |= 8;
                if (finished) {
                    unit.startMove(29, unit.queuedAction);
                    return;
                }
                if (elapsed == 6) {
                    if (Camera.posZ > 405 && Camera.posZ < 468 && unit.distance <= 240 && MathUtil.nextInt(4) != 0) {
                        Camera.kick(unit, true);
                        Unit.lastShotTime = MainCanvas.tickCounter;
                    }
                    ballPlayed = true;
                }
                break;

            case 20:
                // On frame 4 move 20 sets a velocity diagonal to the facing. (cos - sin, sin +
                // cos) / 2 is the facing turned an eighth of a turn, about 181 long for a
                // direction of length 256, and multiplying by 153 / 256 gives a speed near 108.
                // The animation chosen in startAction and the facing's x direction decide which
                // diagonal is used.
                if (elapsed == 4) {
                    int dirCos = MathUtil.cos(unit.facing);
                    int dirSin = MathUtil.sin(unit.facing);
                    int vx;
                    int vy;
                    if ((unit.animator.animIndex >> 1 == 36) ^ (MathUtil.cos(unit.facing) < 0)) {
                        vx = (dirCos - dirSin) >> 1;
                        vy = (dirSin + dirCos) >> 1;
                    } else {
                        vx = (dirCos + dirSin) >> 1;
                        vy = (dirSin - dirCos) >> 1;
                    }
                    unit.velX = vx * 153 >> 8;
                    unit.velY = vy * 153 >> 8;
                    Unit.lastShotTime = MainCanvas.tickCounter;
                    if ((unit.ballFlags & 4) != 0) {
                        knockDownOpponents(unit, 17);
                        Camera.holder = unit;
                        Camera.posZ = 36;
                    }
                    ballPlayed = true;
                }
                // The unit moves by its velocity on frames 0 and 1 and from frame 6 on, pausing in
                // between; from frame 5 on, input is passed to handleInput.
                if (elapsed < 2 || elapsed >= 6) {
                    unit.posX += unit.velX;
                    unit.posY += unit.velY;
                }
                if (elapsed > 4) {
                    unit.handleInput(-1);
                }
                // At the end, a holder kicks Camera at velocity + (velocity >> xb), where xb =
                // skills[1] / 4 - 1, floored at 0. Skill 0 doubles the velocity, skill 8 gives 1.5
                // times and skill 12 gives 1.25 times.
                if (finished && Camera.holder == unit) {
                    int xb;
                    if ((xb = (unit.skills[1] >> 2) - 1) < 0) {
                        xb = 0;
                    }
                    unit.kickX = unit.velX + (unit.velX >> xb);
                    unit.kickY = unit.velY + (unit.velY >> xb);
                    unit.kickZ = 0;
                    Camera.kick(unit, true);
                }
                break;

            case 22:
                // The standing tackle connects from frame 1 when distance is within 276, Camera is
                // at height 72 or less and a skill roll passes. A last toucher within 640 is
                // knocked down with move 10. When both units face alike (positive dot) and
                // difficulty table entry 12 is positive, a one-in-that-many draw also registers a
                // foul of kind 0. Camera is then kicked 157 along the facing, reversed when the
                // facing points towards the unit's own end.
                if (elapsed >= 1 && unit.distance <= 276 && Camera.posZ <= 72 && rollChance(unit, 2)) {
                    if (MatchScreen.lastToucher != null && MatchScreen.lastToucher != unit) {
                        int dist = MathUtil.approxLength(unit.posX - MatchScreen.lastToucher.posX, unit.posY - MatchScreen.lastToucher.posY);
                        if (dist <= 640) {
                            if (MathUtil.cos(unit.facing) * MathUtil.cos(MatchScreen.lastToucher.facing) + MathUtil.sin(unit.facing) * MathUtil.sin(MatchScreen.lastToucher.facing) > 0
                                    && MatchScreen.difficultyTable[MatchScreen.difficulty][12] > 0
                                    && MathUtil.nextInt(MatchScreen.difficultyTable[MatchScreen.difficulty][12]) == 0) {
                                RaceDirector.registerFoul(unit, unit.posX, unit.posY, 0);
                            }
                            MatchScreen.lastToucher.startMove(10, 18);
                        }
                    }
                    unit.kickX = MathUtil.cos(unit.facing) * 157 >> 8;
                    unit.kickY = MathUtil.sin(unit.facing) * 157 >> 8;
                    if (unit.side == 0 && MathUtil.cos(unit.facing) < 0 || unit.side == 1 && MathUtil.cos(unit.facing) > 0) {
                        unit.kickX = -unit.kickX;
                        unit.kickY = -unit.kickY;
                    }
                    unit.kickZ = 0;
                    Camera.kick(unit, true);
                    Unit.lastShotTime = MainCanvas.tickCounter;
                }
                break;

            case 26:
                // Move 26 sets bit 8 of ballFlags and kicks Camera with false on frame 3.
                if (elapsed == 3) {
                    unit.ballFlags |= 8;
                    Camera.kick(unit, false);
                }
                break;

            case 27:
                // Moves 27 and 28 take Camera when distance is below 240 and Camera is low enough:
                // below 268 for move 27, and for move 28 from frame 2 on, between heights 12 and
                // 533. When they finish, queuedAction becomes 35 if the unit holds Camera and 32
                // otherwise.
                if (Camera.posZ < 268 && unit.distance < 240) {
                    Camera.holder = unit;
                    Camera.velX = 0;
                    Camera.velY = 0;
                    Camera.velZ = 0;
                }
                if (finished) {
                    if (Camera.holder != unit) {
                        unit.queuedAction = 32;
                    } else {
                        unit.queuedAction = 35;
                    }
                }
                break;
            case 28:
                if (Camera.holder != unit && elapsed >= 2 && Camera.posZ > 12 && Camera.posZ < 533 && unit.distance < 240) {
                    Camera.holder = unit;
                    Camera.velX = 0;
                    Camera.velY = 0;
                    Camera.velZ = 0;
                }
                if (finished) {
                    if (Camera.holder != unit) {
                        unit.queuedAction = 32;
                    } else {
                        unit.queuedAction = 35;
                    }
                }
                break;
            case 31:
                // Moves 31 and 30 touch Camera on one frame (6 and 2) within a height band and a
                // distance of 240; afterwards only the finish acts, setting the queued action as
                // moves 27 and 28 do.
                if (elapsed == 6) {
                    if (Camera.posZ > 418 && Camera.posZ < 687 && unit.distance < 240) {
                        Camera.touch(unit);
                    }
                } else if (finished) {
                    if (Camera.holder != unit) {
                        unit.queuedAction = 32;
                    } else {
                        unit.queuedAction = 35;
                    }
                }
                break;
            case 30:
                if (elapsed == 2) {
                    if (Camera.posZ > 277 && Camera.posZ < 674 && unit.distance < 240) {
                        Camera.touch(unit);
                    }
                } else if (finished) {
                    if (Camera.holder != unit) {
                        unit.queuedAction = 32;
                    } else {
                        unit.queuedAction = 35;
                    }
                }
                break;
            case 25:
            case 24: {
                // The side slide moves by its velocity while a foot point 160 from the body sweeps
                // away from the facing by 12 angle units per frame, up to 60, positive for move 24
                // and negative for move 25. On frames 2 to 5, a Camera with no holder, at height
                // 72 or less and within 196 of the foot is placed at the foot at height 36 and
                // kicked with a zero kick, and contacts are resolved at the foot.
                unit.posX += unit.velX;
                unit.posY += unit.velY;
                int offset;
                if (elapsed < 5) {
                    offset = elapsed * 12;
                } else {
                    offset = 60;
                }
                int angle;
                if (unit.rank == 24) {
                    angle = unit.facing + offset;
                } else {
                    angle = unit.facing - offset;
                }
                int footX = unit.posX + (MathUtil.cos(angle) * 160 >> 8);
                int footY = unit.posY + (MathUtil.sin(angle) * 160 >> 8);
                int ballDist = MathUtil.approxLength(footX - Camera.posX, footY - Camera.posY);
                if (elapsed >= 2 && elapsed <= 5) {
                    if (Camera.holder == null && ballDist <= 196 && Camera.posZ <= 72) {
                        Camera.place(footX, footY, 36, false);
                        unit.kickX = 0;
                        unit.kickY = 0;
                        unit.kickZ = 0;
                        Camera.kick(unit, true);
                    }
                    resolveTackleContacts(unit, footX, footY);
                }
                if (elapsed <= 5) {
                    int oldTurnRate = unit.groundSpeed;
                    unit.groundSpeed -= unit.ammo / 5;
                    // With ammo 235 the speed loses 47 per frame and reaches zero on the fifth
                    // frame, where the velocity is cleared.
                    if (unit.groundSpeed <= 0) {
                        unit.groundSpeed = 0;
                        unit.velX = 0;
                        unit.velY = 0;
                        break;
                    }
                    int scale = ((unit.groundSpeed << 8) / oldTurnRate);
                    unit.velX = (unit.velX * scale) >> 8;
                    unit.velY = (unit.velY * scale) >> 8;
                }
                break;
            }
            case 32:
            case 33:
            case 34:
            case 35: {
                // Dive moves advance along diveAngle by a per-frame distance from trajectoryTable,
                // scaled by diveReach (256 leaves it unchanged) and by sideTuning[side][17]. abx
                // sorts the dive direction into three bands: 0 when sin is at most -|cos|/2, 2
                // when it is at least |cos|/2, and 1 in between. Ranks 32 and 33 read entry abx *
                // 20 + elapsed, while 34 and 35 read 60 + abx * 16 + elapsed, the same layout
                // chooseBehavior simulates.
                unit.ballFlags |= 8;
                int dx = MathUtil.cos(unit.diveAngle);
                int dy = MathUtil.sin(unit.diveAngle);
                int absDx;
                if (dx >= 0) {
                    absDx = dx;
                } else {
                    absDx = -dx;
                }

                int abx;
                if (dy >= 0) {
                    if (dy < absDx >> 1) {
                        abx = 2;
                    } else {
                        abx = 3;
                    }
                } else if (dy > -(absDx >> 1)) {
                    abx = 2;
                } else {
                    abx = 1;
                }
                abx--;
                int k3;
                if (unit.rank != 33 && unit.rank != 32) {
                    k3 = 60 + (abx << 4) + elapsed;
                } else {
                    k3 = abx * 20 + elapsed;
                }
                int spdlen = ((MatchScreen.trajectoryTable[k3] * unit.diveReach >> 8) * MatchScreen.sideTuning[unit.side][17]) >> 8;
                unit.posX += (spdlen * dx) >> 8;
                unit.posY += (spdlen * dy) >> 8;
                // The limb check runs only while Camera's velocity points against the facing and
                // the unit was not the last to touch it.
                if (MathUtil.cos(unit.facing) * Camera.velX + MathUtil.sin(unit.facing) * Camera.velY < 0 && MatchScreen.lastTouch != unit) {
                    int phase = unit.animator.frame;
                    int trajbase = 0;
                    int poseband;
                    // pose maps to a band of table rows: 0 stays 0, 1 to 3 become 0 to 2, and 4
                    // and above drop by 2. Each dive animation owns a block of the table with six
                    // entries per frame, three for each end of the limb.
                    if (unit.pose == 0) {
                        poseband = unit.pose;
                    } else if (unit.pose < 4) {
                        poseband = unit.pose - 1;
                    } else {
                        poseband = unit.pose - 2;
                    }
                    if (unit.animator.animIndex >> 1 == 58) {
                        trajbase = 288 + poseband * 60 + phase * 6;
                    } else if (unit.animator.animIndex >> 1 == 57) {
                        trajbase = 108 + poseband * 60 + phase * 6;
                    } else if (unit.animator.animIndex >> 1 == 59) {
                        trajbase = 612 + poseband * 48 + phase * 6;
                    } else if (unit.animator.animIndex >> 1 == 56) {
                        trajbase = 468 + poseband * 48 + phase * 6;
                    }
                    // tip and base of the swept limb, projected into field space
                    int tipIndex = trajbase + 3;
                    int tipX = MatchScreen.trajectoryTable[tipIndex];
                    byte tipY = MatchScreen.trajectoryTable[tipIndex + 1];
                    byte tipZ = MatchScreen.trajectoryTable[tipIndex + 2];
                    int baseX = MatchScreen.trajectoryTable[trajbase];
                    byte baseY = MatchScreen.trajectoryTable[trajbase + 1];
                    byte baseZ = MatchScreen.trajectoryTable[trajbase + 2];
                    if (unit.side == 1) {
                        tipX = -tipX;
                        baseX = -baseX;
                    }
                    // Both limb ends pass through the same fixed projection computeLimbTip uses,
                    // offset from the unit's position, and their midpoint becomes Camera's next
                    // position in case of a catch.
                    int za = (tipZ << 16) / 4197;
                    int ya = unit.posY + (tipY * -37744 << 8) / (tipY * 208 + 77482682 >> 8);
                    int xa = unit.posX + tipX * (ya * 208 - -9662464) / 520018;
                    int zb = (baseZ << 16) / 4197;
                    int yb = unit.posY + (baseY * -37744 << 8) / (baseY * 208 + 77482682 >> 8);
                    int xb = unit.posX + baseX * (yb * 208 - -9662464) / 520018;
                    Camera.nextX = xa + xb >> 1;
                    Camera.nextY = ya + yb >> 1;
                    Camera.nextZ = za + zb >> 1;
                    // Camera counts as touched only when it projects between the two limb ends,
                    // with both end-to-end dot products positive, and sphereOverlap succeeds with
                    // sideTuning[side][16].
                    if ((Camera.posX - xb) * (xa - xb) + (Camera.posY - yb) * (ya - yb) + (Camera.posZ - zb) * (za - zb) > 0
                            && (Camera.posX - xa) * (xb - xa) + (Camera.posY - ya) * (yb - ya) + (Camera.posZ - za) * (zb - za) > 0
                            && MathUtil.sphereOverlap(xb, yb, zb, xa, ya, za, Camera.posX, Camera.posY, Camera.posZ, MatchScreen.sideTuning[unit.side][16])) {
                        // Camera is caught, snapping to the limb midpoint, when its 3D speed is
                        // 354 or less and the dive is 34 or 35 or past frame 10. Otherwise it is
                        // deflected at half its ground speed along the limb direction turned 32
                        // angle units, with the sign set by animation and side, and the touch is
                        // registered.
                        if ((unit.rank != 33 && unit.rank != 32 || elapsed >= 11) && MathUtil.approxLength3(Camera.velX, Camera.velY, Camera.velZ) <= 354) {
                            Camera.holder = unit;
                            Camera.velX = 0;
                            Camera.velY = 0;
                            Camera.velZ = 0;
                            Camera.posX = Camera.nextX;
                            Camera.posY = Camera.nextY;
                            Camera.posZ = Camera.nextZ;
                        } else {
                            int limbDx = xa - xb;
                            int limbDy = ya - yb;
                            int ballSpeed = MathUtil.approxLength(Camera.velX, Camera.velY);
                            int deflectAngle = MathUtil.angle(limbDx, limbDy);
                            if ((unit.animator.animIndex >> 1 == 58 || unit.animator.animIndex >> 1 == 59) ^ (unit.side == 1)) {
                                deflectAngle -= 32;
                            } else {
                                deflectAngle += 32;
                            }
                            Camera.velX = (MathUtil.cos(deflectAngle) * (ballSpeed >> 1)) >> 8;
                            Camera.velY = (MathUtil.sin(deflectAngle) * (ballSpeed >> 1)) >> 8;
                            MatchScreen.registerTouch(unit);
                            MatchScreen.ballLoose = false;
                        }
                    }
                }
                // At the end, a unit holding Camera goes to move 29 queueing 35 when
                // MatchScreen.flags is 0; every other end queues 33.
                if (finished) {
                    if (Camera.holder == unit && MatchScreen.flags == 0) {
                        unit.startMove(29, 35);
                        return;
                    }
                    unit.startMove(29, 33);
                    return;
                }
                break;
            }
            default:
                break;
        }
        // Moves 13 and below take a per-frame (x, y) step from moveSteps in the unit's own frame,
        // rotated by the facing: x along (cos, sin) and y along (-sin, cos). Their finish comes
        // from the table's last entry rather than from the animator.
        if (unit.rank <= 13) {
            short x = Unit.moveSteps[unit.rank][elapsed][0];
            short y = Unit.moveSteps[unit.rank][elapsed][1];
            int cos = MathUtil.cos(unit.facing);
            int sin = MathUtil.sin(unit.facing);
            unit.posX += (cos * x - sin * y) >> 8;
            unit.posY += (sin * x + cos * y) >> 8;
            finished = elapsed == Unit.moveSteps[unit.rank].length - 1;
        }

        // Only a unit that set ballPlayed and is also ballHolder releases the ball, and this
        // happens after the switch has issued that frame's kick.
        if (ballPlayed && MatchScreen.ballHolder == unit) {
            Unit.releaseBall();
        }
        if (finished) {
            unit.setAction(unit.queuedAction, true);
        }
    }

    /**
     * Chooses a set-piece kick according to Unit.pieceKick, which choosePieceKick sets just
     * beforehand. nextAction is the action taken afterwards: 29 in modes 4 and 5, otherwise 16
     * without status bit 1 and 32 with it. A unit with state bit 1 waits while titleTimer runs or
     * an overlay is shown, and is then released with setState(-2).
     */
    public final void chooseMove(Unit unit) {
        if ((unit.state & 1) != 0) {
            if (MainCanvas.titleTimer != 0 || MatchScreen.overlay != null) {
                return;
            }
            unit.setState(-2);
        }
        int nextAction;
        if (MatchScreen.mode == 4 || MatchScreen.mode == 5) {
            nextAction = 29;
        } else {
            nextAction = (unit.status & 1) == 0 ? 16 : 32;
        }
        Unit.choosePieceKick();
        switch (Unit.pieceKick) {
            case 0:
                tryCharge(unit, 0, 492, 0, nextAction);
                break;

            case 5:
                tryPenaltyKick(unit, nextAction);
                break;

            case 8:
                tryCharge(unit, 0, 492, 0, nextAction);
                break;

            case 1:
                // Power is 354 + tuning[3] * 354 / 256, and the higher apex 2000 is used only
                // above 492; tuning 100 gives exactly 492 and keeps apex 1100.
                int power = 354 + (Unit.tuning[3] * 354 >> 8);
                int apex = power > 492 ? 2000 : 1100;
                tryStrafe(unit, apex, power, nextAction);
                break;

            case 9:
                tryStrafe(unit, 1100, 354 + (Unit.tuning[3] * 197 >> 8), nextAction);
                break;

            case 2:
                // Case 2 tries a charge when nextInt(4) draws 0, and fires when that draw is
                // nonzero or the charge fails.
                if (MathUtil.nextInt(4) == 0 && tryCharge(unit, 0, 492, 2, nextAction)) {
                    break;
                }

                tryFire(unit, nextAction, false);
                break;

            case 3: {
                // Cases 3 and 4 temporarily turn the facing 25 angle units, with the direction set
                // by the quadrant test posX < 0 XOR posY > 0, because the try methods aim from
                // unit.facing. The saved facing is restored whatever the attempt's result. Case 3
                // starts from Unit.baseFacing, case 4 from the current facing.
                int savedFacing = unit.facing;
                unit.facing = Unit.baseFacing;
                if (unit.posX < 0 ^ unit.posY > 0) {
                    unit.facing -= 25;
                } else {
                    unit.facing += 25;
                }
                tryAim(unit, 1400, 354 + (Unit.tuning[3] * 354 >> 8), nextAction);
                unit.facing = savedFacing;
                break;
            }

            case 4: {
                int savedFacing = unit.facing;
                if (unit.posX < 0 ^ unit.posY > 0) {
                    unit.facing -= 25;
                } else {
                    unit.facing += 25;
                }
                tryCharge(unit, 1400, 708, 0, nextAction);
                unit.facing = savedFacing;
                break;
            }

            case 6:
                tryShootAtGoal(unit, false, -1, nextAction);
                break;

            case 7:
                if (unit.canPlayBall()) {
                    int range;
                    // Range and lift grow with tuning[3] = t. Range is 492 + t * 163 / 256 below
                    // 153 and 590 from there. Lift is 28 + t * 47 / 256 up to 153 and 66 + (t -
                    // 153) * 69 / 256 beyond. For example, t 100 gives range 555 and lift 46.
                    if (Unit.tuning[3] < 153) {
                        range = 492 + (Unit.tuning[3] * 163 >> 8);
                    } else {
                        range = 590;
                    }
                    int lift;
                    if (Unit.tuning[3] <= 153) {
                        lift = 28 + (Unit.tuning[3] * 47 >> 8);
                    } else {
                        lift = 66 + ((Unit.tuning[3] - 153) * 69 >> 8);
                    }
                    Unit.shotX = MathUtil.cos(unit.facing);
                    Unit.shotY = MathUtil.sin(unit.facing);
                    Unit.shotZ = lift;
                    // The 3D vector (cos, sin, lift) is normalised to length range; a zero length
                    // would divide by zero, so the attack is skipped in that case.
                    int length;
                    if ((length = MathUtil.approxLength3(Unit.shotX, Unit.shotY, Unit.shotZ)) != 0) {
                        int scale = (range << 8) / length;
                        Unit.shotX = (Unit.shotX * scale) >> 8;
                        Unit.shotY = (Unit.shotY * scale) >> 8;
                        Unit.shotZ = (Unit.shotZ * scale) >> 8;
                        Unit.shotRange = range;
                        unit.chooseAttack(nextAction);
                    }
                }
                break;

            default:
                unit.setAction(nextAction, true);
                break;

            case 10:
                // Case 10 shoots only from at least 4480 into the attacking half (posX at least
                // 4480 for side 0, at most -4480 for side 1) and charges when the unit is short of
                // that or the shot is refused.
                if (unit.side == 0 && unit.posX < 4480 || unit.side == 1 && unit.posX > -4480 || !tryShootAtGoal(unit, true, 0, nextAction)) {
                    tryCharge(unit, 1100, 492, 0, nextAction);
                }
                break;
        }
    }

    /**
     * Walks a unit along the layout's spawn route. Waypoints are four ints each, x and y for side
     * 0 and then for side 1, so the route has length / 4 points. A unit waits until every living
     * unit after it in walkOutOrder has passed its second waypoint, then starts at waypoint 0 and
     * advances when within 115 on both axes. At the end of the route it takes a lineup goal at y
     * 6400.
     */
    public static void updateWalkOut(Unit unit) {
        if (MatchScreen.subState < 2) {
            return;
        }
        int index = Unit.walkOutOrder.length;
        Unit unit2;
        // The loop scans walkOutOrder from the end down to this unit, so index ends at the unit's
        // position in the order, or -1 if the unit is absent; that index spaces the lineup below.
        while (index-- > 0 && (unit2 = MatchScreen.units[unit.lane + Unit.walkOutOrder[index]]) != unit) {
            if (!unit2.dead && unit2.waypoint < 2) {
                return;
            }
        }
        if (unit.waypoint == Unit.spawnRoutes[MatchScreen.layoutIndex].length >> 2) {
            return;
        }
        // k indexes waypoint w for side s at 4 * w + 2 * s, so waypoint 2 for side 1 is entries 10
        // and 11.
        int k = (unit.side << 1) + (unit.waypoint << 2);
        // Waypoint 0 places the unit exactly on the route's first point, so the arrival test below
        // succeeds at once and the same call aims the unit at waypoint 1.
        if (unit.waypoint == 0) {
            unit.alive = true;
            unit.posX = Unit.spawnRoutes[MatchScreen.layoutIndex][k];
            unit.posY = Unit.spawnRoutes[MatchScreen.layoutIndex][k + 1];
            unit.setNeeds(1);
            unit.setState(-2);
            unit.setSpeed(115);
        }
        if (MathUtil.abs(unit.posX - Unit.spawnRoutes[MatchScreen.layoutIndex][k]) < 115 && MathUtil.abs(unit.posY - Unit.spawnRoutes[MatchScreen.layoutIndex][k + 1]) < 115) {
            unit.waypoint++;
            if (unit.waypoint < Unit.spawnRoutes[MatchScreen.layoutIndex].length >> 2) {
                int next = (unit.side << 1) + (unit.waypoint << 2);
                unit.setGoal(Unit.spawnRoutes[MatchScreen.layoutIndex][next], Unit.spawnRoutes[MatchScreen.layoutIndex][next + 1], true, false);
                return;
            }
            // Lineup x steps 256 per order position: side 0 runs from -3328 at position 0 to -768
            // at position 10, and side 1 is mirrored.
            if (unit.side == 0) {
                unit.setGoal((index << 8) - 3328, 6400, true, true);
                return;
            }
            unit.setGoal(3328 - (index << 8), 6400, true, true);
        }
    }

    /**
     * Sends a unit to the gathering point. In state 16 the side named by matchFlags runs:
     * focusUnit heads straight to (gatherX, gatherY) with state 66 and the others head to random
     * spots. Otherwise, outside modes 4 and 5, the side chosen by flags bit 4 runs, with the
     * others spread along gatherY by sideJitter. Units on the other side stop and get state -1.
     */
    public static void setCelebrationRun(Unit unit) {
        if (MatchScreen.state == 16) {
            if (unit.side == (MatchScreen.matchFlags & 3)) {
                int destX, destY;
                if (Unit.focusUnit == unit) {
                    destX = Unit.gatherX;
                    destY = Unit.gatherY;
                    unit.setNeeds(1);
                    unit.setState(66);
                } else {
                    // The other runners pick x from 257 to 1280 left of gatherX or from 256 to
                    // 1535 right of it, leaving a gap around it, and y up to 2559 below gatherY.
                    if (MathUtil.nextInt(2) == 0) {
                        destX = (Unit.gatherX - 1280) + MathUtil.nextInt(1024);
                    } else {
                        destX = Unit.gatherX + 256 + MathUtil.nextInt(1280);
                    }
                    destY = Unit.gatherY - MathUtil.nextInt(2560);
                    unit.setNeeds(3);
                    unit.setState(64);
                }
                unit.setGoal(destX, destY, true, true);
                unit.setLookAt(destX, destY << 1);
                unit.setSpeed(153);
                return;
            }
        } else if (MatchScreen.mode != 4 && MatchScreen.mode != 5
                && (unit.side == 0) ^ ((MatchScreen.flags & 4) != 0)) {
            unit.setNeeds(3);
            unit.setState(64);
            if (Unit.focusUnit == unit) {
                unit.setGoal(Unit.gatherX, Unit.gatherY, true, true);
            } else {
                // sideJitter alternates sign and grows by 800 on every other call; starting from 0
                // it gives 800, -800, 1600, -1600, 2400, so runners spread on both sides of
                // gatherX in widening steps.
                if ((Unit.sideJitter = -Unit.sideJitter) >= 0) {
                    Unit.sideJitter += 800;
                }
                unit.setGoal(Unit.gatherX + Unit.sideJitter, Unit.gatherY, true, true);
            }
            unit.setLookAt(Unit.gatherX, Unit.gatherY << 1);
            unit.setSpeed(153);
            return;
        }
        unit.setState(-1);
        unit.velX = 0;
        unit.velY = 0;
    }

    /**
     * Sets level from nextInt. With flag set, a draw from 0 to 5 gives level 0 for 0, 1 for 1, 3
     * for 2 or 3, and 5 for 4 or 5. Without flag, a zero from nextInt(5) gives level 1 and any
     * other draw gives 3. applyPhysics reads levels 1 and 5 when choosing the celebration
     * animation.
     */
    public static void chooseCelebration(Unit unit, boolean flag) {
        if (flag) {
            int roll;
            if ((roll = MathUtil.nextInt(6)) < 2) {
                if (roll == 0) {
                    unit.level = 0;
                    return;
                } else {
                    unit.level = 1;
                    return;
                }
            } else if (roll >= 4) {
                unit.level = 5;
                return;
            }
        } else if (MathUtil.nextInt(5) == 0) {
            unit.level = 1;
            return;
        }
        unit.level = 3;
    }

    /**
     * Runs the action state machine. When actionB differs from actionA, the old action's end
     * handler runs, previousAction records it, actionA takes actionB and the new action's start
     * handler runs. The current action's update handler then runs on every call. An action without
     * a case in one of the switches skips that phase. Action 38 ends through endMove, which reads
     * the old rank before anything changes.
     */
    public static void dispatchState(Unit unit) {
        if (unit.actionB != unit.actionA) {
            switch (unit.actionA) {
                case 0:
                    unit.endCarry();
                    break;

                case 2:
                    unit.endTackleWon();
                    break;

                case 3:
                    unit.endHumanCorner();
                    break;

                case 13:
                    unit.endIntercept();
                    break;

                case 19:
                    unit.endDropBack();
                    break;

                case 7:
                    unit.endPress();
                    break;

                case 8:
                    unit.endHumanFreeKick();
                    break;

                case 21:
                    unit.endKeepSpot();
                    break;

                case 25:
                    unit.endAiThrowIn();
                    break;

                case 23:
                    unit.endKickOffPartner();
                    break;

                case 20:
                    unit.endAiCorner();
                    break;

                case 22:
                    unit.endAiKickOff();
                    break;

                case 36:
                    unit.endDodge();
                    break;

                case 35:
                    unit.endAiKeeperBall();
                    break;

                case 11:
                    unit.endSecondMan();
                    break;

                case 12:
                    unit.endWalkOut();
                    break;

                case 5:
                    unit.endHumanThrowIn();
                    break;

                case 4:
                    unit.endHumanKickOff();
                    break;

                case 18:
                    unit.endKnockedDown();
                    break;

                case 6:
                    Unit.endGetFree();
                    break;

                case 37:
                    unit.endCelebration();
                    break;

                case 27:
                    Unit.endThrowInRun();
                    break;

                case 28:
                    unit.endRest();
                    break;
                case 38:
                    endMove(unit);
                    break;
                case 30:
                    unit.endBoxSpots();
                    break;
                case 32:
                    unit.endKeeperPosition();
                    break;
                case 31:
                    unit.endAiFreeKick();
                    break;

                case 33:
                    unit.endKeeperRushOut();
                    break;

                case 29:
                    unit.endStandBy();
                    break;
                case 10:
                    unit.endHumanKeeperBall();
                    break;
                default:
                    break;
            }
            // previousAction keeps the action being left, and actionA must hold the new action
            // before the start switch below, which dispatches on it.
            unit.previousAction = unit.actionA;
            unit.actionA = unit.actionB;
            switch (unit.actionA) {
                case 8:
                    unit.startHumanFreeKick();
                    break;

                case 21:
                    unit.startKeepSpot();
                    break;

                case 22:
                    unit.startAiKickOff();
                    break;

                case 23:
                    unit.startKickOffPartner();
                    break;

                case 25:
                    unit.startAiThrowIn();
                    break;

                case 26:
                    unit.startThrowInStand();
                    break;

                case 27:
                    unit.startThrowInRun();
                    break;

                case 28:
                    unit.startRest();
                    break;

                case 19:
                    unit.startDropBack();
                    break;

                case 20:
                    unit.startAiCorner();
                    break;

                case 24:
                    unit.startKickOffShape();
                    break;

                case 12:
                    unit.startWalkOut();
                    break;

                case 36:
                    unit.startDodge();
                    break;

                case 35:
                    unit.startAiKeeperBall();
                    break;

                case 37:
                    unit.startCelebration();
                    break;
                case 30:
                    unit.startBoxSpots();
                    break;
                case 32:
                    unit.startKeeperPosition();
                    break;

                case 33:
                    unit.startKeeperRushOut();
                    break;

                case 29:
                    unit.startStandBy();
                    break;

                case 31:
                    unit.startAiFreeKick();
                    break;

                case 11:
                    unit.startSecondMan();
                    break;

                case 9:
                    unit.startHumanGoalKick();
                    break;

                case 5:
                    unit.startHumanThrowIn();
                    break;

                case 18:
                    unit.startKnockedDown();
                    break;

                case 17:
                    unit.startOpenPlay();
                    break;

                case 34:
                    unit.startAiGoalKick();
                    break;

                case 15:
                    unit.startLooseBall();
                    break;

                case 3:
                    unit.startHumanCorner();
                    break;

                case 14:
                    unit.startOverlapRun();
                    break;

                case 13:
                    unit.startIntercept();
                    break;

                case 2:
                    unit.startTackleWon();
                    break;

                case 1:
                    unit.startDefend();
                    break;

                case 7:
                    unit.startPress();
                    break;

                case 4:
                    unit.startHumanKickOff();
                    break;

                case 6:
                    unit.startGetFree();
                    break;

                case 0:
                    unit.startCarry();
                    break;

                case 10:
                    unit.startHumanKeeperBall();
                    break;
                default:
                    break;
            }
        }
        switch (unit.actionA) {
            case 0:
                unit.updateCarry();
                break;

            case 8:
                unit.updateHumanFreeKick();
                break;

            case 21:
                unit.updateKeepSpot();
                break;

            case 22:
                unit.updateAiKickOff();
                break;

            case 23:
                unit.updateKickOffPartner();
                break;

            case 25:
                unit.updateAiThrowIn();
                break;

            case 19:
                unit.updateDropBack();
                break;

            case 20:
                unit.updateAiCorner();
                break;

            case 26:
                unit.updateThrowInStand();
                break;

            case 9:
                unit.updateHumanGoalKick();
                break;

            case 5:
                unit.updateHumanThrowIn();
                break;

            case 1:
                unit.updateDefend();
                break;

            case 4:
                unit.updateHumanKickOff();
                break;

            case 33:
                Unit.AI.updateKeeperRushOut(unit);
                break;

            case 28:
                unit.updateRest();
                break;

            case 34:
                unit.updateAiGoalKick();
                break;

            case 27:
                unit.updateThrowInRun();
                break;

            case 29:
                unit.updateStandBy();
                break;

            case 30:
                unit.updateBoxSpots();
                break;

            case 31:
                unit.updateAiFreeKick();
                break;
            case 24:
                unit.updateKickOffShape();
                break;

            case 12:
                updateWalkOut(unit);
                break;

            case 11:
                unit.updateSecondMan();
                break;

            case 36:
                unit.updateDodge();
                break;

            case 3:
                unit.updateHumanCorner();
                break;

            case 35:
                unit.updateAiKeeperBall();
                break;

            case 37:
                unit.updateCelebration();
                break;

            case 14:
                unit.updateOverlapRun();
                break;

            case 2:
                unit.updateTackleWon();
                break;

            case 38:
                Unit.AI.updateMove(unit);
                break;

            case 32:
                Unit.AI.updateKeeperPosition(unit);
                break;

            case 15:
                unit.updateLooseBall();
                break;

            case 6:
                unit.updateGetFree();
                break;

            case 16:
                unit.updateAfterSetPiece();
                break;

            case 17:
                unit.updateOpenPlay();
                break;

            case 7:
                unit.updatePress();
                break;

            case 18:
                unit.updateKnockedDown();
                break;

            case 13:
                unit.updateIntercept();
                break;

            case 10:
                unit.updateHumanKeeperBall();
                break;

            default:
                break;
        }
    }


    /**
     * Keeper logic for a penalty. Once the taker is placed, it sets state -2 and heads for its
     * goal line at x ∓13184. Once lastToucher is set, keeperDive 0 means staying: timer counts
     * down while tryCatchBall is tried each tick, and action 32 then takes over. Any other dive
     * sets diveAngle a quarter turn off the facing, chosen by dive number and side, at full reach
     * 256, and starts the matching dive move.
     */
    public static void updatePenaltyKeeper(Unit unit) {

        if (Unit.takerPlaced) {
            unit.setState(-2);
            if (unit.side == 0) {
                unit.setGoal(-13184, 0, true, true);
            } else {
                unit.setGoal(13184, 0, true, true);
            }
        }
        if (MatchScreen.lastToucher == null) {
            return;
        }
        if (Unit.keeperDive == 0) {
            if (unit.timer != 0) {
                unit.timer--;
                tryCatchBall(unit);
                return;
            }
            unit.setAction(32, true);
            return;
        }
        if ((Unit.keeperDive == 1 || Unit.keeperDive == 2) ^ (unit.side == 0)) {
            // & 255 keeps the angle within one turn of 256 units.
            unit.diveAngle = unit.facing - 64 & 255;
        } else {
            unit.diveAngle = unit.facing + 64 & 255;
        }
        unit.diveReach = 256;
        switch (Unit.keeperDive) {
            default:
                break;

            case 1:
                unit.startMove(34, 38);
                break;

            case 4:
                unit.startMove(32, 38);
                break;

            case 2:
                unit.startMove(33, 38);
                break;

            case 3:
                unit.startMove(35, 38);
                break;
        }
    }

    /**
     * Positions a keeper on an ellipse in front of its goal line, facing the play. A nonzero
     * holdTicks freezes it, and chooseBehavior may start a save or attack instead. The watched
     * target is the own leader when that side has a lower teamStats[3] (or holds 40 with a lower
     * teamStats[4]), else the opposing leader, else Camera. The ellipse depth follows the offside
     * line, and after the shot cooldown shouldRushOut can switch the keeper to action 33.
     */
    public final void updateKeeperPosition(Unit unit) {
        if (Camera.holdTicks != 0) {
            unit.setSpeed(0);
            unit.clearFollow();
            return;
        }
        if (chooseBehavior(unit)) {
            return;
        }
        int goalLineX;
        int radius;
        if (unit.side == 0) {
            goalLineX = -13440;
        } else {
            goalLineX = 13440;
        }
        int targetX;
        int targetY;
        if (MatchScreen.teamLeaders[unit.side] != null && (MatchScreen.teamLeaders[1 - unit.side] == null || MatchScreen.teamStats[unit.side][3] < MatchScreen.teamStats[1 - unit.side][3] || MatchScreen.teamStats[unit.side][3] == 40 && MatchScreen.teamStats[unit.side][4] < MatchScreen.teamStats[1 - unit.side][4])) {
            targetX = MatchScreen.teamLeaders[unit.side].posX;
            targetY = MatchScreen.teamLeaders[unit.side].posY;
        } else if (MatchScreen.teamLeaders[1 - unit.side] != null) {
            targetX = MatchScreen.teamLeaders[1 - unit.side].posX;
            targetY = MatchScreen.teamLeaders[1 - unit.side].posY;
        } else {
            targetX = Camera.posX;
            targetY = Camera.posY;
        }
        // offsetX and targetY give the target relative to the goal centre (goalLineX, 0); the
        // look-at point adds that offset to the keeper's own position.
        int offsetX = targetX - goalLineX;
        unit.setLookAt(unit.posX + offsetX, unit.posY + targetY);
        // velX * goalLineX > 0 means the keeper is moving towards its own goal line, which uses
        // speed 115; moving out uses sideTuning[side][13].
        if (unit.velX * goalLineX > 0) {
            unit.setSpeed(115);
        } else {
            unit.setSpeed(MatchScreen.sideTuning[unit.side][13]);
        }
        // A target within 256 of the goal centre on both axes keeps the keeper moving along dirX,
        // dirY as a relative goal. This early return also keeps the ellipse divisor nonzero, since
        // past it shortX or shortY has a size of at least 16.
        if (MathUtil.abs(offsetX) < 256 && MathUtil.abs(targetY) < 256) {
            unit.setGoal(unit.dirX, unit.dirY, false, false);
            return;
        }
        // Radius choice: an opposing leader with bit 2 of ballFlags, while Camera is on the goal
        // side of the other side's offside line or within 256 beyond it, uses
        // sideTuning[side][15]. An offside line still far out (beyond -2560 for side 0) gives
        // 3072, and a deep one (inside -7680) gives 384 or 768 by screenMode. In between, the
        // radius shrinks linearly from 3072 to 768; a line at -5120 gives t 128 and radius 1920.
        if ((unit.side == 0 && Camera.posX < MatchScreen.offsideLine[1] + 256 || unit.side == 1 && Camera.posX > MatchScreen.offsideLine[0] - 256) && MatchScreen.teamLeaders[1 - unit.side] != null && (MatchScreen.teamLeaders[1 - unit.side].ballFlags & 2) != 0) {
            radius = MatchScreen.sideTuning[unit.side][15];
        } else if (unit.side == 0 && MatchScreen.offsideLine[1] > -2560 || unit.side == 1 && MatchScreen.offsideLine[0] < 2560) {
            radius = 3072;
        } else if (unit.side == 0 && MatchScreen.offsideLine[1] < -7680 || unit.side == 1 && MatchScreen.offsideLine[0] > 7680) {
            if (MainCanvas.screenMode == 32) {
                radius = 384;
            } else {
                radius = 768;
            }
        } else {
            int t;
            if (unit.side == 0) {
                t = (2560 + MatchScreen.offsideLine[1] << 8) / -5120;
            } else {
                t = (2560 - MatchScreen.offsideLine[0] << 8) / -5120;
            }
            radius = 3072 + (t * -2304 >> 8);
        }
        // place the goal on an ellipse around the own goal line
        int shortX = offsetX >> 4;
        int shortY = targetY >> 4;
        // The >> 4 shrinks the values before they are squared. The goal is then scaled so that (x
        // / radius)² + (y / 1024)² = 1: a target straight ahead puts it radius in front of the
        // goal line, and a target level with the line puts it 1024 to the side. With radius 768
        // and the target straight ahead, the goal is 768 out from goalLineX.
        int ellipseX = shortX << 10 >> 8;
        int ellipseY = shortY * radius >> 8;
        int scale;
        unit.setGoal(((scale = (radius << 10) / MathUtil.sqrt(ellipseX * ellipseX + ellipseY * ellipseY)) * shortX >> 8) + goalLineX, scale * shortY >> 8, true, true);
        // The rush-out cooldown is (15 - skills[5]) / 4 ticks after lastShotTime, so skill 15
        // allows a rush at once and skill 3 waits 3 ticks.
        if (MainCanvas.tickCounter >= Unit.lastShotTime + ((15 - unit.skills[5]) >> 2) && shouldRushOut(unit)) {
            unit.setAction(33, true);
        }
    }

    /**
     * Rushing keeper. A nonzero holdTicks stops it, and chooseBehavior may start a save. A keeper
     * with bit 4 of ballFlags waits, then passes to findReceiver's choice. Otherwise it runs at
     * the point given by teamStats or at Camera, and returns to action 32 once shouldRushOut no
     * longer holds.
     */
    public final void updateKeeperRushOut(Unit unit) {
        if (Camera.holdTicks != 0) {
            unit.setSpeed(0);
            return;
        }
        if (chooseBehavior(unit)) {
            return;
        }
        if ((unit.ballFlags & 4) != 0) {
            // timer counts from 0 to 3 across calls, so the pass goes out on the fourth call with
            // the flag set and timer then restarts at 0.
            if (unit.timer < 3) {
                unit.timer++;
                return;
            }
            unit.timer = 0;
            unit.passTo(unit.findReceiver(1100, 492, false, false));
            return;
        }
        int j;
        int k;
        if (MatchScreen.teamLeaders[unit.side] == unit) {
            j = MatchScreen.teamStats[unit.side][0];
            k = MatchScreen.teamStats[unit.side][1];
            // As team leader the keeper runs at sideTuning[14] when the target lies inside the
            // forward cone set by FORWARD_COS, and at sideTuning[13] otherwise.
            if ((j - unit.posX) * MathUtil.cos(unit.facing) + (k - unit.posY) * MathUtil.sin(unit.facing) > MathUtil.approxLength(j - unit.posX, k - unit.posY) * Unit.FORWARD_COS) {
                unit.setSpeed(MatchScreen.sideTuning[unit.side][14]);
            } else {
                unit.setSpeed(MatchScreen.sideTuning[unit.side][13]);
            }
        } else if (MatchScreen.teamLeaders[1 - unit.side] != null) {
            j = MatchScreen.teamStats[1 - unit.side][0];
            k = MatchScreen.teamStats[1 - unit.side][1];
            unit.setSpeed(MatchScreen.sideTuning[unit.side][14]);
        } else {
            j = Camera.posX;
            k = Camera.posY;
            unit.setSpeed(MatchScreen.sideTuning[unit.side][14]);
        }
        unit.setGoal(j, k, true, false);
        if (!shouldRushOut(unit)) {
            unit.setAction(32, true);
        }
    }

    /**
     * Classifies the unit's situation as one zone bit ORed with one relation bit. forwardX mirrors
     * x for side 1, so larger values are nearer the end it shoots at. The zones are 0x1 deep in
     * its own end, 0x4 wide (beyond 6400 with |y| above 5161), 0x10 beyond 8320, 0x8 beyond 4480,
     * and 0x2 in the middle. The relation is 0x100 for the own-end zone when contested or Camera
     * is high, 0x20 when not contested, and otherwise 0x40 or 0x80 for an opposing leader ahead of
     * the facing or not.
     */
    public static int computeSector(Unit unit) {
        int forwardX;
        if (unit.side == 0) {
            forwardX = unit.posX;
        } else {
            forwardX = -unit.posX;
        }
        int zone;
        if (forwardX < -6720) {
            zone = 0x1;
        } else if (forwardX > 6400 && (unit.posY < -5161 || unit.posY > 5161)) {
            zone = 0x4;
        } else if (forwardX > 8320) {
            zone = 0x10;
        } else if (forwardX > 4480) {
            zone = 0x8;
        } else {
            zone = 0x2;
        }
        int opponentSide = 1 - unit.side;
        Unit leader;
        // contested needs an opposing leader not in action 18 whose teamStats[3] exceeds this
        // side's by at most 11, since 11 * 153 = 1683 is within 0x700 = 1792 while 12 * 153 = 1836
        // is not; a negative difference always counts.
        boolean contested = (leader = MatchScreen.teamLeaders[opponentSide]) != null && leader.actionA != 18 && (MatchScreen.teamStats[opponentSide][3] - MatchScreen.teamStats[unit.side][3]) * 153 <= 0x700;
        // the zone bit is combined with the relation to the opposing leader
        if (zone == 0x1 && (contested || Camera.posZ >= 405)) {
            return zone | 0x100;
        }
        if (!contested) {
            return zone | 0x20;
        }
        if (MathUtil.cos(unit.facing) * (leader.posX - unit.posX) + MathUtil.sin(unit.facing) * (leader.posY - unit.posY) > 0) {
            return zone | 0x40;
        }
        return zone | 0x80;
    }

    /**
     * Returns the projected field position {x, y, z} of a limb tip for one dive frame, offset from
     * the body at (x, y). The two flags pick the table block the same way updateMove picks it by
     * animation: both set gives 288 (animation 58), only flag1 gives 108 (57), only flag gives 612
     * (59), and neither gives 468 (56). Each frame is six entries and the tip is the second three.
     * tipX is negated for side 1 before the projection.
     */
    private static int[] computeLimbTip(Unit unit, int frame, int x, int y, boolean flag, boolean flag1) {
        int tip[] = new int[3];
        int poseband;
        if (unit.pose == 0) {
            poseband = unit.pose;
        } else if (unit.pose < 4) {
            poseband = unit.pose - 1;
        } else {
            poseband = unit.pose - 2;
        }
        int trajbase;
        if (flag && flag1) {
            trajbase = 288 + poseband * 60 + frame * 6;
        } else if (!flag && flag1) {
            trajbase = 108 + poseband * 60 + frame * 6;
        } else if (flag && !flag1) {
            trajbase = 612 + poseband * 48 + frame * 6;
        } else {
            trajbase = 468 + poseband * 48 + frame * 6;
        }
        int tipIndex = trajbase + 3;
        int tipX = MatchScreen.trajectoryTable[tipIndex];
        byte tipY = MatchScreen.trajectoryTable[tipIndex + 1];
        byte tipZ = MatchScreen.trajectoryTable[tipIndex + 2];
        if (unit.side == 1) {
            tipX = -tipX;
        }
        tip[2] = (tipZ << 16) / 4197;
        tip[1] = y + (tipY * -37744 << 8) / (tipY * 208 + 77482682 >> 8);
        tip[0] = x + tipX * (tip[1] * 208 - -9662464) / 520018;
        return tip;
    }


    /**
     * Decides whether the keeper should leave its spot, using four tests in order: a special input
     * case before the intro ends, Camera nearer the own goal than the keeper, the keeper's
     * situation as its side's leader, and a late check on an opposing leader near the offside
     * line. The result is false when none of them applies.
     */
    private static boolean shouldRushOut(Unit unit) {
        // Before the intro is done, input bit 131072 on the inactive side with teamStats[5] at
        // zero returns true.
        if (!MatchScreen.introDone && (MainCanvas.inputState[0] & 131072) != 0 && unit.side == MainCanvas.inactiveSide && MatchScreen.teamStats[unit.side][5] == 0) {
            return true;
        }
        int ownGoalX;
        if (unit.side == 1) {
            ownGoalX = 13440;
        } else {
            ownGoalX = -13440;
        }
        // Camera being closer to the own goal centre than the keeper is enough, unless a different
        // own-side leader has bit 4 of ballFlags.
        if (MathUtil.approxLength(Camera.posX - ownGoalX, Camera.posY) < MathUtil.approxLength(unit.posX - ownGoalX, unit.posY) && (MatchScreen.teamLeaders[unit.side] == null || MatchScreen.teamLeaders[unit.side] == unit || (MatchScreen.teamLeaders[unit.side].ballFlags & 4) == 0)) {
            return true;
        }
        // As its side's leader the keeper rushes unless three things all hold: an opposing leader
        // exists, this side's teamStats[3] is not lower (with the same tie rule on teamStats[4] at
        // 40), and one escape applies. The escapes are: the keeper lies outside the cos(32) cone
        // from the goal centre, the opposing leader faces the same way as the line from the goal
        // to the keeper, or in screen modes with bit 4 or 16 the keeper is at least 1536 +
        // STATE_FLAGS[20] * 6144 / 11 from goal.
        if (MatchScreen.teamLeaders[unit.side] == unit) {
            int dx;
            if (unit.side == 0) {
                dx = MatchScreen.teamLeaders[unit.side].posX - -13440;
            } else {
                dx = MatchScreen.teamLeaders[unit.side].posX - 13440;
            }
            int dy = MatchScreen.teamLeaders[unit.side].posY;
            int dist = MathUtil.approxLength(dx, dy);
            if (MatchScreen.teamLeaders[1 - unit.side] != null && MatchScreen.teamStats[unit.side][3] >= MatchScreen.teamStats[1 - unit.side][3] && (MatchScreen.teamStats[unit.side][3] != 40 || MatchScreen.teamStats[unit.side][4] >= MatchScreen.teamStats[1 - unit.side][4]) && ((dx << 8 >= -dist * MathUtil.cos(32) || unit.side != 1) && (dx << 8 <= dist * MathUtil.cos(32) || unit.side != 0) ||
                    dx * MathUtil.cos(MatchScreen.teamLeaders[1 - unit.side].facing) + dy * MathUtil.sin(MatchScreen.teamLeaders[1 - unit.side].facing) >= 0 ||
                    (MainCanvas.screenMode & 20) != 0 && dist >= 1536 + MainCanvas.STATE_FLAGS[20] * 6144 / 11)) {
                return false;
            }
            return true;
        }
        // Otherwise the keeper rushes only when an opposing leader with bit 2 of ballFlags passes
        // the cos(32) cone test, Camera is beyond 7808 towards the keeper's own goal and within
        // 256 of that leader's offside line, and that leader is nearer the keeper than the own
        // leader is.
        if (MatchScreen.teamLeaders[1 - unit.side] != null) {
            int oppDx;
            if (unit.side == 0) {
                oppDx = -(MatchScreen.teamLeaders[1 - unit.side].posX - -13440);
            } else {
                oppDx = MatchScreen.teamLeaders[1 - unit.side].posX - 13440;
            }
            int oppDy = MatchScreen.teamLeaders[1 - unit.side].posY;
            int oppDist = MathUtil.approxLength(oppDx, oppDy);
            if (MatchScreen.teamLeaders[unit.side] != unit && MatchScreen.teamLeaders[unit.side] != null && (unit.side == 0 && Camera.posX < -7808 || unit.side == 1 && Camera.posX > 7808) && (MatchScreen.teamLeaders[1 - unit.side].ballFlags & 2) != 0 && (oppDx << 8 < -oppDist * MathUtil.cos(32) && unit.side == 1 || oppDx << 8 > oppDist * MathUtil.cos(32) && unit.side == 0) && Camera.posX < MatchScreen.offsideLine[1 - unit.side] + 256 && Camera.posX > MatchScreen.offsideLine[1 - unit.side] - 256 && MathUtil.approxLength(MatchScreen.teamLeaders[1 - unit.side].posX - unit.posX, MatchScreen.teamLeaders[1 - unit.side].posY - unit.posY) < MathUtil.approxLength(MatchScreen.teamLeaders[unit.side].posX - unit.posX, MatchScreen.teamLeaders[unit.side].posY - unit.posY)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Aims a flat shot along (x, y) with shotRange equal to its length and starts attack 24
     * through chooseAttack, provided canPlayBall allows it.
     */
    public static boolean tryMove(Unit unit, int x, int y) {
        if (!unit.canPlayBall()) {
            return false;
        }
        Unit.shotX = x;
        Unit.shotY = y;
        Unit.shotZ = 0;
        Unit.shotRange = MathUtil.approxLength3(x, y, 0);
        return unit.chooseAttack(24);
    }

    /**
     * Aims along the facing with a total length of power. When the target height is above
     * Camera's, rise = (height - posZ) * 30 is shared so that flat² + shotZ² ≈ power². For
     * example, height 1400 from 0 with power 354 gives rise 42000, flat about 288 and shotZ about
     * 204. A height at or below Camera gives a flat shot.
     */
    public static boolean tryAim(Unit unit, int height, int power, int action) {
        if (!unit.canPlayBall()) {
            return false;
        }
        int flat;
        int rise;
        if (height <= Camera.posZ) {
            flat = power;
            Unit.shotZ = 0;
        } else {
            rise = (height - Camera.posZ) * 15 << 1;
            flat = MathUtil.sqrt(power * power - rise);
            Unit.shotZ = MathUtil.sqrt(rise);
        }
        Unit.shotX = flat * MathUtil.cos(unit.facing) >> 8;
        Unit.shotY = flat * MathUtil.sin(unit.facing) >> 8;
        Unit.shotRange = power;
        return unit.chooseAttack(action);
    }

    /**
     * Searches MatchScreen.controlGrid for the best cell ahead within the shot's reach and shoots
     * at it. Power and apex depend on status bit 1 and Camera's height. reach comes from two
     * square roots of height differences (apex above Camera and apex above 467), scaled by
     * SPEED_SCALE, times the flat speed left after lift takes its share of power. The result is
     * false when no cell qualifies; otherwise chooseAttack runs.
     */
    public static boolean tryFire(Unit unit, int action, boolean flag) {
        if (!unit.canPlayBall()) {
            return false;
        }
        int apex;
        int power;
        if ((unit.status & 1) != 0) {
            apex = 2000;
            power = 708;
        } else if (Camera.posZ > 405) {
            apex = 950;
            power = 354;
        } else {
            apex = 1100;
            power = 492;
        }
        int rise = MathUtil.sqrt(apex - Camera.posZ << 8);
        int reachScale = (rise + MathUtil.sqrt(apex - 467 << 8)) * Unit.SPEED_SCALE >> 8;
        int lift = rise * Unit.ANGLE_SCALE >> 8;
        int flat = MathUtil.sqrt(power * power - lift * lift);
        int reach = reachScale * flat >> 8;
        short limitHigh;
        short limitLow;
        short column;
        int skipA;
        int skipB;
        if (unit.side == 0) {
            limitHigh = -32767;
            limitLow = -32767;
            column = -32767;
            skipA = 225;
            skipB = 257;
        } else {
            limitHigh = 32767;
            limitLow = 32767;
            column = 32767;
            skipA = 254;
            skipB = 286;
        }
        int bestX = 0;
        int bestY = 0;
        int bestDist = 0;
        int dirCos = MathUtil.cos(unit.facing);
        int dirSin = MathUtil.sin(unit.facing);
        for (int line = 32; line < 480; line++) {
            short word0;
            if (line != skipA && line != skipB && (word0 = (short) (line & 31)) != 0 && word0 != 31) {
                short word1 = (short) (MatchScreen.controlGrid[line] + 512);
                // A cell qualifies by comparison with the current best, according to column. For
                // side 0, a cell at or beyond the best's column needs a value above three quarters
                // of it, and one at or before it needs a value above four thirds; side 1 mirrors
                // this with less-than. The ±32767 starting limits let the first cell in reach
                // pass.
                if (unit.side == 0 && (word0 >= column && word1 > limitHigh || word0 <= column && word1 > limitLow) ||
                        unit.side == 1 && (word0 <= column && word1 < limitLow || word0 >= column && word1 < limitHigh)) {
                    MatchScreen.cellCentre(line);
                    int dx = MatchScreen.cellX - unit.posX;
                    int dy = MatchScreen.cellY - unit.posY;
                    int dist;
                    // A cell beyond reach, or outside the forward cone (dot above dist times
                    // ATTACK_RANGE with flag, SIGHT_RANGE without), is ignored; a later qualifying
                    // cell replaces the best.
                    if ((dist = MathUtil.approxLength(dx, dy)) < reach) {
                        int threshold;
                        if (flag) {
                            threshold = Unit.ATTACK_RANGE;
                        } else {
                            threshold = Unit.SIGHT_RANGE;
                        }
                        if (dx * dirCos + dy * dirSin > dist * threshold) {
                            limitHigh = (short) (word1 * 3 / 4);
                            limitLow = (short) ((word1 << 2) / 3);
                            column = word0;
                            bestX = dx;
                            bestY = dy;
                            bestDist = dist;
                        }
                    }
                }
            }
        }

        if (bestDist == 0) {
            return false;
        }
        // With flag set, the shot is always pointed straight at the cell. Without it, computeAim
        // runs and the shot fields are overwritten here only when it returns nonzero.
        if (flag || unit.computeAim(unit.posX + bestX, unit.posY + bestY, 468, apex, power, false) != 0) {
            int scale = (flat << 8) / bestDist;
            Unit.shotX = bestX * scale >> 8;
            Unit.shotY = bestY * scale >> 8;
            Unit.shotZ = lift;
            Unit.shotRange = power;
        }
        return unit.chooseAttack(action);
    }

    /**
     * A unit with bit 4 of ballFlags stops and kicks Camera with a zero kick vector, provided
     * Camera's ground speed is 354 or less, and then switches to action; otherwise nothing
     * changes.
     */
    public static boolean tryRetreatToBase(Unit unit, int action) {
        if ((unit.ballFlags & 4) != 0 && MathUtil.approxLength(Camera.velX, Camera.velY) <= 354) {
            unit.setSpeed(0);
            unit.kickX = 0;
            unit.kickY = 0;
            unit.kickZ = 0;
            Camera.kick(unit, false);
            unit.setAction(action, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Aims at unit1's lead point with the given apex and power. A computeAim result of 0 leads to
     * chooseAttack, which with flag set also requires a clear line of 1024. Result 3 rescales the
     * shot to length power; shotRange 708 with power 354 gives scale 128, halving each part. With
     * flag set any failure returns false; without it the fallback is a flat shot of 354 along the
     * facing.
     */
    public final boolean tryAttack(Unit unit, Unit unit1, int apex, int power, boolean flag, int action) {
        if (!unit.canPlayBall()) {
            return false;
        }
        if (unit1 != null && unit1 != unit) {
            int result;
            if ((result = unit.computeAim(unit1.leadX, unit1.leadY, 0, apex, power, true)) == 0) {
                if (flag && !unit.clearLineOfFire(1024) || !unit.chooseAttack(action)) {
                    return false;
                }
                return true;
            }
            if (flag) {
                return false;
            }
            if (result == 3) {
                int scale = (power << 8) / Unit.shotRange;
                Unit.shotX = Unit.shotX * scale >> 8;
                Unit.shotY = Unit.shotY * scale >> 8;
                Unit.shotZ = Unit.shotZ * scale >> 8;
                Unit.shotRange = power;
                return unit.chooseAttack(action);
            }
        } else if (flag) {
            return false;
        }
        return tryAim(unit, 0, 354, action);
    }

    /**
     * Looks for open space ahead of unit1, or of the unit itself when unit1 is missing and flag is
     * clear, on a 3 by 5 grid. The columns lie 1792, 2560 and 3328 towards the attacking end, and
     * the rows run from +1536 down to -1536 in steps of 768, with each spot clamped to x ±11904
     * and y ±7168. A spot counts when it is farther from the passer than from the base, computeAim
     * accepts it, and its score at least equals the best so far, so ties go to the later spot.
     */
    public final boolean tryPassIntoSpace(Unit unit, Unit unit1, boolean flag, int action) {
        if (!unit.canPlayBall()) {
            return false;
        }
        int baseX;
        int baseY;
        if (unit1 != null && unit1 != unit) {
            baseX = unit1.posX;
            baseY = unit1.posY;
        } else {
            if (flag) {
                return false;
            }
            baseX = unit.posX;
            baseY = unit.posY;
        }
        int x;
        if (unit.side == 0) {
            x = baseX + 1792;
        } else {
            x = baseX - 1792;
        }
        int rowY = baseY + 1536;
        int bestX = 0;
        int bestY = 0;
        int bestScore = -8388607;
        // search a 3x5 grid of spots ahead of the base position
        for (int column = 0; column < 3; column++) {
            int y = rowY;
            for (int row = 0; row < 5; row++) {
                if (unit.side == 0 && x > 11904) {
                    x = 11904;
                } else if (unit.side == 1 && x < -11904) {
                    x = -11904;
                }
                if (y > 7168) {
                    y = 7168;
                } else if (y < -7168) {
                    y = -7168;
                }
                // score is distanceToEnemy at the spot minus the larger of fromBase / 115 and
                // shotDist / shotRange. The && order evaluates computeAim for this spot before the
                // score reads those shot fields.
                int fromUnit = MathUtil.approxLength(x - unit.posX, y - unit.posY);
                int fromBase = MathUtil.approxLength(x - baseX, y - baseY);
                int score;
                if (fromUnit > fromBase && unit.computeAim(x, y, 0, 0, 354, true) == 0
                        && (score = unit.distanceToEnemy(x, y) - MathUtil.max(fromBase / 115, Unit.shotDist / Unit.shotRange)) >= bestScore) {
                    bestScore = score;
                    bestX = x;
                    bestY = y;
                }
                y -= 768;
            }

            if (unit.side == 0) {
                x += 768;
            } else {
                x -= 768;
            }
        }

        // With flag set, a best score of 0 or less is refused; -8388607 means that no spot passed.
        if (flag && bestScore <= 0) {
            return false;
        }
        if (bestScore != -8388607) {
            int result;
            // computeAim is repeated for the chosen spot because every spot tested in the loop
            // also called it, the last one with a different target.
            if ((result = unit.computeAim(bestX, bestY, 0, 0, 354, true)) == 0) {
                if (!unit.chooseAttack(action)) {
                    return false;
                }
                // A successful pass to a named teammate records runSpot and makes unit1 the runner
                // that updateRunIntoSpace steers.
                if (unit1 != null) {
                    Unit.runSpot[0] = bestX;
                    Unit.runSpot[1] = bestY;
                    Unit.runner = unit1;
                }
                return true;
            }
            if (flag) {
                return false;
            }
            if (result == 3) {
                int scale = 354 * 256 / Unit.shotRange;
                Unit.shotX = Unit.shotX * scale >> 8;
                Unit.shotY = Unit.shotY * scale >> 8;
                Unit.shotZ = Unit.shotZ * scale >> 8;
                Unit.shotRange = 354;
                return unit.chooseAttack(action);
            }
        }
        return tryAttack(unit, unit1, 0, 354, flag, action);
    }

    /**
     * Tries findReceiver with apex and power, with its third argument set for mode 2, and attacks
     * when a receiver is found. In mode 0 a failed search falls back to a flat 354 shot along the
     * facing; other modes return false.
     */
    public static boolean tryCharge(Unit unit, int apex, int power, int mode, int action) {
        if (!unit.canPlayBall()) {
            return false;
        }
        if (unit.findReceiver(apex, power, mode == 2, true) != null) {
            return unit.chooseAttack(action);
        }
        if (mode != 0) {
            return false;
        } else {
            return tryAim(unit, 0, 354, action);
        }
    }

    /**
     * Aims a lob through computeAim with 467, 900 and 551 at the side's cross target's lead point,
     * or at x ±10624, y 0 when there is none. Result 3 rescales the shot to 551. Failing that, a
     * ballHolder whose aimDot is below -MAX_RANGE re-aims along its facing instead. chooseAttack
     * then runs with whatever shot fields remain.
     */
    public final boolean tryLob(Unit unit, int action) {
        if (!unit.canPlayBall()) {
            return false;
        }
        int result;
        if (MatchScreen.crossTargets[unit.side] != null && MatchScreen.crossTargets[unit.side] != unit) {
            result = unit.computeAim(MatchScreen.crossTargets[unit.side].leadX, MatchScreen.crossTargets[unit.side].leadY, 467, 900, 551, false);
        } else {
            int x;
            if (unit.side == 0) {
                x = 10624;
            } else {
                x = -10624;
            }
            result = unit.computeAim(x, 0, 467, 900, 551, false);
        }
        if (result == 3) {
            int scale = 551 * 256 / Unit.shotRange;
            Unit.shotX = Unit.shotX * scale >> 8;
            Unit.shotY = Unit.shotY * scale >> 8;
            Unit.shotZ = Unit.shotZ * scale >> 8;
            Unit.shotRange = 551;
        } else if (Unit.aimDot < -Unit.MAX_RANGE && MatchScreen.ballHolder == unit) {
            return tryAim(unit, 900, 551, action);
        }
        return unit.chooseAttack(action);
    }

    /**
     * Lofts the shot towards a teammate at the right distance ahead. shotZ takes the lift from the
     * apex, flat is what remains of power, and reach is built like tryFire's. The first teammate
     * in sideOrder within 512 of reach and inside the MAX_RANGE cone receives the flat part aimed
     * at it. With no such teammate, the shot goes straight along the facing.
     */
    public static boolean tryStrafe(Unit unit, int apex, int power, int action) {
        if (!unit.canPlayBall()) {
            return false;
        }
        boolean flag = false;
        int rise = MathUtil.sqrt(apex - Camera.posZ << 8);
        int reach = (rise + MathUtil.sqrt(apex - 468 << 8)) * Unit.SPEED_SCALE >> 8;
        int flat = rise * Unit.ANGLE_SCALE >> 8;
        Unit.shotZ = flat;
        Unit.shotRange = power;
        flat = MathUtil.sqrt(power * power - flat * flat);
        reach = reach * flat >> 8;
        int dirCos = MathUtil.cos(unit.facing);
        int dirSin = MathUtil.sin(unit.facing);
        byte order[] = MatchScreen.sideOrder[unit.side];
        for (int n = 0; n < 11; n++) {
            Unit unit1;
            // sideOrder is scanned only up to its first dead entry, so units listed after that
            // entry are never considered.
            if ((unit1 = MatchScreen.units[order[n]]).dead) {
                break;
            }
            Unit.shotX = unit1.posX - unit.posX;
            Unit.shotY = unit1.posY - unit.posY;
            Unit.shotDist = MathUtil.approxLength(Unit.shotX, Unit.shotY);
            // A unit at the same spot, such as the unit itself if it is listed, gives shotDist 0
            // and is skipped before the division.
            if (Unit.shotDist == 0 || MathUtil.abs(Unit.shotDist - reach) > 512 || Unit.shotX * dirCos + Unit.shotY * dirSin < Unit.shotDist * Unit.MAX_RANGE) {
                continue;
            }
            int scale = (flat << 8) / Unit.shotDist;
            Unit.shotX = scale * Unit.shotX >> 8;
            Unit.shotY = scale * Unit.shotY >> 8;
            flag = true;
            break;
        }

        if (!flag) {
            Unit.shotX = flat * dirCos >> 8;
            Unit.shotY = flat * dirSin >> 8;
        }
        return unit.chooseAttack(action);
    }

    /**
     * Works like tryAttack with apex 0 and power 492. A unit not on MainCanvas.inactiveSide must
     * first pass a skill-0 roll. On success startRunIntoSpace records a run; result 3 rescales the
     * shot to 492. Without flag, failures fall back to a flat shot of 354.
     */
    public final boolean tryFlank(Unit unit, Unit unit1, boolean flag, int action) {
        if (unit.side != MainCanvas.inactiveSide && !rollChance(unit, 0)) {
            return false;
        }
        if (!unit.canPlayBall()) {
            return false;
        }
        if (unit1 != null && unit1 != unit) {
            int result;
            if ((result = unit.computeAim(unit1.leadX, unit1.leadY, 0, 0, 492, true)) == 0) {
                if (flag && !unit.clearLineOfFire(1024) || !unit.chooseAttack(action)) {
                    return false;
                }
                startRunIntoSpace(unit, unit1);
                return true;
            }
            if (flag) {
                return false;
            }
            if (result == 3) {
                int scale = 492 * 256 / Unit.shotRange;
                Unit.shotX = Unit.shotX * scale >> 8;
                Unit.shotY = Unit.shotY * scale >> 8;
                Unit.shotZ = Unit.shotZ * scale >> 8;
                Unit.shotRange = 492;
                return unit.chooseAttack(action);
            }
        }
        if (flag) {
            return false;
        } else {
            return tryAim(unit, 0, 354, action);
        }
    }

    /**
     * Records a run for the unit itself, with aimer and runner both set to the unit. runSpot x
     * lies 3840 further towards the attacking end, capped at the side's offside line. runSpot y
     * lies 2560 from unit1 towards the unit's side of it, clamped to ±8704. When unit1 is null or
     * the unit itself, the method records nothing and returns false.
     */
    public static boolean startRunIntoSpace(Unit unit, Unit unit1) {
        if (unit1 != null && unit1 != unit) {
            Unit.aimer = unit;
            if (unit.side == 0) {
                Unit.runSpot[0] = unit.posX + 3840;
                if (Unit.runSpot[0] > MatchScreen.offsideLine[unit.side]) {
                    Unit.runSpot[0] = MatchScreen.offsideLine[unit.side];
                }
            } else if (unit.side == 1) {
                Unit.runSpot[0] = unit.posX - 3840;
                if (Unit.runSpot[0] < MatchScreen.offsideLine[unit.side]) {
                    Unit.runSpot[0] = MatchScreen.offsideLine[unit.side];
                }
            }
            if (unit1.posY - unit.posY >= 0) {
                Unit.runSpot[1] = unit1.posY - 2560;
            } else {
                Unit.runSpot[1] = unit1.posY + 2560;
            }
            if (Unit.runSpot[1] > 8704) {
                Unit.runSpot[1] = 8704;
            } else if (Unit.runSpot[1] < -8704) {
                Unit.runSpot[1] = -8704;
            }
            Unit.runner = unit;
            return true;
        }
        return false;
    }

    /**
     * When a teammate other than this unit is the recorded aimer, tries a pass into space towards
     * it with action 16 and clears aimer on success. On failure the unit runs at speed 153, to its
     * teamStats point as leader or to Camera otherwise, and false is returned.
     */
    public final boolean tryPassToRunner(Unit unit) {
        if (Unit.aimer != null && Unit.aimer.side == unit.side && Unit.aimer != unit) {
            if (tryPassIntoSpace(unit, Unit.aimer, false, 16)) {
                Unit.aimer = null;
                return true;
            } else {
                unit.setSpeed(153);
                if (MatchScreen.teamLeaders[unit.side] == unit) {
                    unit.setGoal(MatchScreen.teamStats[unit.side][0], MatchScreen.teamStats[unit.side][1], true, true);
                } else {
                    unit.setGoal(Camera.posX, Camera.posY, true, true);
                }
            }
        }
        return false;
    }

    /**
     * Keeps the runner heading for runSpot at speed 153 while it is at least 1024 away and either
     * Camera is moving towards the spot (non-negative dot) or an aimer is still set; otherwise the
     * run is dropped by clearing runner.
     */
    public static boolean updateRunIntoSpace(Unit unit) {
        if (Unit.runner == unit) {
            if (MathUtil.approxLength(Unit.runSpot[0] - unit.posX, Unit.runSpot[1] - unit.posY) >= 1024) {
                int dx = Unit.runSpot[0] - Camera.posX;
                int dy = Unit.runSpot[1] - Camera.posY;
                if (dx * Camera.velX + dy * Camera.velY >= 0 || Unit.aimer != null) {
                    unit.setGoal(Unit.runSpot[0], Unit.runSpot[1], true, false);
                    unit.setSpeed(153);
                    unit.setNeeds(1);
                    return true;
                }
            }
            Unit.runner = null;
        }
        return false;
    }

    /**
     * Aims with computeAim(202, 528, 275) at unit1, or, without unit1, at the first teammate in
     * sideOrder whose lead x is within ±13440 and whose position computeAim accepts; with flag set
     * a clear line of 1024 is also needed. Success always starts attack 29. Without flag a failed
     * search falls back to tryAim at height 528 and power 275.
     */
    public final boolean tryIntercept(Unit unit, Unit unit1, boolean flag, int action) {
        if (!unit.canPlayBall()) {
            return false;
        }
        if (unit1 != null) {
            if (unit.computeAim(unit1.posX, unit1.posY, 202, 528, 275, true) == 0) {
                if (flag && !unit.clearLineOfFire(1024) || !unit.chooseAttack(29)) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            byte order[] = MatchScreen.sideOrder[unit.side];
            for (int j = 0; j < 11; j++) {
                Unit unit2;
                if ((unit2 = MatchScreen.units[order[j]]).dead) {
                    break;
                }
                if (unit2.leadX > 13440 || unit2.leadX < -13440 || unit2 == unit || unit.computeAim(unit2.posX, unit2.posY, 202, 528, 275, true) != 0 ||
                        flag && !unit.clearLineOfFire(1024)) {
                    continue;
                }
                return unit.chooseAttack(29);
            }

        }
        if (flag) {
            return false;
        } else {
            return tryAim(unit, 528, 275, 29);
        }
    }

    public static boolean tryPenaltyKick(Unit unit, int action) {
        if (!unit.canPlayBall()) {
            return false;
        }
        int goalX = 13440;
        if (unit.side == 1) {
            goalX = -13440;
        }
        // At difficulty 0 an unset tuning[4] is set to nextInt(3) - 1, and its sign then moves the
        // aim 837 to either side of the goal centre or leaves it at 0.
        if (MatchScreen.difficulty == 0 && Unit.tuning[4] == 0) {
            Unit.tuning[4] = MathUtil.nextInt(3) - 1;
        }
        int aimY = 0;
        if (Unit.tuning[4] > 0) {
            aimY += 837;
        } else if (Unit.tuning[4] < 0) {
            aimY -= 837;
        }
        // Range follows the same tuning[3] formula as case 7 of chooseMove.
        int range;
        if (Unit.tuning[3] < 153) {
            range = 492 + (Unit.tuning[3] * 163 >> 8);
        } else {
            range = 590;
        }
        Unit.shotX = goalX - unit.posX;
        Unit.shotY = aimY - unit.posY;
        if ((Unit.shotDist = MathUtil.approxLength(Unit.shotX, Unit.shotY)) == 0) {
            return false;
        }
        // A target behind the facing beyond the MAX_RANGE cone is refused while distance exceeds
        // speed.
        if (Unit.shotX * MathUtil.cos(unit.facing) + Unit.shotY * MathUtil.sin(unit.facing) < -Unit.shotDist * Unit.MAX_RANGE && unit.distance > unit.speed) {
            return false;
        }
        int lift;
        if (Unit.tuning[3] <= 153) {
            lift = 28 + (Unit.tuning[3] * 47 >> 8);
        } else {
            lift = 66 + ((Unit.tuning[3] - 153) * 69 >> 8);
        }
        if (Camera.posZ > 405) {
            lift -= 28;
        }
        // The flat part is scaled to range, the lift is added as lift * range / 256, and the 3D
        // vector is normalised back to range. For example, range 590 with lift 56 gives shotZ 129,
        // a length of about 604 and a final scale of 250/256.
        int scale = (range << 8) / Unit.shotDist;
        Unit.shotX = Unit.shotX * scale >> 8;
        Unit.shotY = Unit.shotY * scale >> 8;
        Unit.shotZ = lift * range >> 8;
        int length;
        if ((length = MathUtil.approxLength3(Unit.shotX, Unit.shotY, Unit.shotZ)) == 0) {
            return false;
        }
        int scale3 = (range << 8) / length;
        Unit.shotX = Unit.shotX * scale3 >> 8;
        Unit.shotY = Unit.shotY * scale3 >> 8;
        Unit.shotZ = Unit.shotZ * scale3 >> 8;
        Unit.shotRange = range;
        // A kick that is taken clears tuning[4] and tuning[5], so tuning[4] can be drawn again for
        // the next one.
        if (unit.chooseAttack(action)) {
            Unit.tuning[4] = 0;
            Unit.tuning[5] = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shoots at the opposing goal at a random height with launch speed 590. A clearance below 0
     * skips both the skill roll and the clear-line check. The aim y is random, from 546 to 1091 to
     * either side with flag set and from -1093 to 1092 without it. The target height is 192 to 659
     * beyond a distance of 1408 and 36 to 191 closer in.
     */
    public final boolean tryShootAtGoal(Unit unit, boolean flag, int clearance, int action) {
        if (clearance >= 0 && !rollChance(unit, 0)) {
            return false;
        }
        if (!unit.canPlayBall()) {
            return false;
        }
        int goalX;
        if (unit.side == 0) {
            goalX = 13440;
        } else {
            goalX = -13440;
        }
        // A unit already past the goal's x is refused.
        if (goalX > unit.posX ^ unit.side == 0) {
            return false;
        }
        int aimY;
        if (flag) {
            if (MathUtil.nextInt(2) == 0) {
                aimY = 546 + MathUtil.nextInt(546);
            } else {
                aimY = -546 - MathUtil.nextInt(546);
            }
        } else {
            aimY = MathUtil.nextInt(2186) - 1093;
        }
        Unit.shotX = goalX - unit.posX;
        Unit.shotY = aimY - unit.posY;
        int height;
        if ((Unit.shotDist = MathUtil.approxLength(Unit.shotX, Unit.shotY)) > 1408) {
            height = MathUtil.nextInt(468) + 156 + 36;
        } else {
            height = MathUtil.nextInt(156) + 36;
        }
        Unit.shotZ = height - Camera.posZ;
        // solve the ballistic arc for a fixed launch speed
        int flatTerm = (Unit.shotDist * 15) >> 8;
        // flatTerm and riseTerm scale the distance and height difference, and a negative
        // discriminant means the target is out of reach at this speed. flatSq is the squared flat
        // speed and 348100 is 590², so the vertical part brings the total to 590. Distance 2560
        // with shotZ 100 gives flatTerm 150, riseTerm 11, discriminant 1809432, root 1345, flatSq
        // 345472, flat speed 587 and shotZ 51.
        int riseTerm = (Unit.shotZ * 15) >> 7;
        int discriminant;
        if ((discriminant = 1359 * (1359 - riseTerm) - flatTerm * flatTerm) < 0) {
            return false;
        }
        int root = MathUtil.sqrt(discriminant);
        int flatSq;
        int flatSpeed = MathUtil.sqrt(flatSq = 1359 - (riseTerm >> 1) + root << 7);
        Unit.shotX = Unit.shotX * flatSpeed / Unit.shotDist;
        Unit.shotY = Unit.shotY * flatSpeed / Unit.shotDist;
        Unit.shotZ = MathUtil.sqrt(348100 - flatSq);
        Unit.shotRange = 590;
        if (clearance >= 0 && !unit.clearLineOfFire(clearance)) {
            return false;
        } else {
            return unit.chooseAttack(action);
        }
    }

    /**
     * Passes to tryAreaAttack once canPlayBall allows.
     */
    public static boolean tryReturn(Unit unit, int action) {
        if (!unit.canPlayBall()) {
            return false;
        } else {
            return unit.tryAreaAttack(action);
        }
    }

    /**
     * Tries tryReturn with action 15 for a unit with skills[0] of at least 10 that is not beyond x
     * 12032 at its attacking end, faces towards that end, and faces mostly along x, with |sin|
     * below twice |cos|.
     */
    public final boolean tryDodge(Unit unit) {
        if (unit.skills[0] < 10) {
            return false;
        }
        if (unit.side == 0 && unit.posX > 12032 || unit.side == 1 && unit.posX < -12032) {
            return false;
        }
        int dirCos = MathUtil.cos(unit.facing);
        int dirSin = MathUtil.sin(unit.facing);
        if (unit.side == 1 ^ dirCos < 0) {
            return false;
        }
        if (MathUtil.abs(dirSin) < MathUtil.abs(dirCos << 1)) {
            return tryReturn(unit, 15);
        } else {
            return false;
        }
    }

    /**
     * Pushes Camera towards the unit's goal point, taken as absolute or relative as in
     * applySteering. When no input bit in the 0x1ef0f mask is set, power is sqrt(32 * speed *
     * inputState[2]) and must reach 46; speed 100 with inputState[2] 2 gives 80. Otherwise the
     * speed bands 133, 46 and 27 give power 215, 157, 78 or 0. knockDownOpponents runs before the
     * kick, and the action changes after it.
     */
    public final boolean tryDribbleTouch(Unit unit, int action) {
        if (!unit.canPlayBall() || (unit.ballFlags & 4) == 0) {
            return false;
        }
        int dx;
        int dy;
        if (unit.goalExact) {
            dx = unit.goalX - unit.posX;
            dy = unit.goalY - unit.posY;
        } else {
            dx = unit.goalX;
            dy = unit.goalY;
        }
        int power;
        int dist;
        if ((dist = MathUtil.approxLength(dx, dy)) == 0) {
            return false;
        }
        if ((MainCanvas.inputState[0] & 0x1ef0f) == 0) {
            if ((power = MathUtil.sqrt(32 * unit.groundSpeed * MainCanvas.inputState[2])) < 46) {
                return false;
            }
        } else if (unit.groundSpeed >= 133) {
            power = 215;
        } else if (unit.groundSpeed > 46) {
            power = 157;
        } else if (unit.groundSpeed > 27) {
            power = 78;
        } else {
            power = 0;
        }
        int scale = (power << 8) / dist;
        unit.kickX = dx * scale >> 8;
        unit.kickY = dy * scale >> 8;
        unit.kickZ = 0;
        knockDownOpponents(unit, 17);
        Camera.kick(unit, false);
        unit.setAction(action, true);
        return true;
    }

    /**
     * Kicks Camera away from pressure. A pull of about 157 from Camera towards the opposing goal
     * centre is added to a push away from each of the eleven units starting at index 11 - lane,
     * each push about 628 * 256 / distance, which is 314 at distance 512. Near the pitch edges the
     * outward component is zeroed. A total under 46 gives up, and the power is 78 against the
     * facing, otherwise 157 or 215 by speed.
     */
    public final boolean tryEvade(Unit unit) {
        if (!unit.canPlayBall() || (unit.ballFlags & 4) == 0) {
            return false;
        }
        int forceX = 0;
        int forceY = 0;
        int goalX;
        if (unit.side == 0) {
            goalX = 13440;
        } else {
            goalX = -13440;
        }
        // pull towards the goal, pushed away from every opponent
        int dx;
        int dist;
        if ((dist = MathUtil.approxLength(dx = goalX - Camera.posX, Camera.posY)) != 0) {
            int pull = 157 * 256 / dist;
            forceX = dx * pull >> 8;
            forceY = -(Camera.posY * pull >> 8);
        }
        int index;
        int end = (index = 11 - unit.lane) + 11;
        for (; index != end; index++) {
            Unit unit2;
            int ox = (unit2 = MatchScreen.units[index]).posX - unit.posX;
            int oy = unit2.posY - unit.posY;
            int squared;
            if ((squared = (ox * ox + oy * oy) >> 8) != 0) {
                int push = 628 * 256 / squared;
                forceX -= (ox * push) >> 8;
                forceY -= (oy * push) >> 8;
            }
        }

        if (Camera.posX <= -12416) {
            forceX = MathUtil.max(forceX, 0);
        } else if (Camera.posX >= 12416) {
            forceX = MathUtil.min(forceX, 0);
        }
        if (Camera.posY <= -7680) {
            forceY = MathUtil.max(forceY, 0);
        } else if (Camera.posY >= 7680) {
            forceY = MathUtil.min(forceY, 0);
        }
        int length;
        if ((length = MathUtil.approxLength(forceX, forceY)) < 46) {
            return false;
        }
        int power;
        if (forceX * MathUtil.cos(unit.facing) + forceY * MathUtil.sin(unit.facing) < 0) {
            power = 78;
        } else if (unit.groundSpeed < 133) {
            power = 157;
        } else {
            power = 215;
        }
        int scale = (power << 8) / length;
        unit.kickX = forceX * scale >> 8;
        unit.kickY = forceY * scale >> 8;
        unit.kickZ = 0;
        knockDownOpponents(unit, 17);
        Camera.kick(unit, false);
        return true;
    }

    /**
     * Starts a slide when an opponent last touched Camera, this side's teamStats[5] is not 1, and
     * the unit lacks bit 4 of ballFlags and status bit 1 but has bit 1 of ballFlags. When the dot
     * of the facing with (dirX, dirY) exceeds 32 times distance, the facing snaps onto that
     * direction and speed is kept. Close to the last toucher, a side slide 24 or 25 is chosen by
     * which side it lies on; otherwise the unit uses the straight slide 23.
     */
    public static boolean trySlideTackle(Unit unit, int action) {
        if (MatchScreen.lastToucher != null && MatchScreen.lastToucher.side != unit.side && MatchScreen.teamStats[unit.side][5] != 1 && (unit.ballFlags & 4) == 0 && (unit.status & 1) == 0 &&
                (unit.ballFlags & 1) != 0) {
            if (MathUtil.cos(unit.facing) * unit.dirX + MathUtil.sin(unit.facing) * unit.dirY > 32 * unit.distance) {
                unit.facing = MathUtil.angle(unit.dirX, unit.dirY);
                unit.velX = MathUtil.cos(unit.facing) * unit.groundSpeed >> 8;
                unit.velY = MathUtil.sin(unit.facing) * unit.groundSpeed >> 8;
            }
            // The side slide needs a distance of 240 to 540, a last toucher 200 to 480 away and
            // ahead of the facing, and both facings alike beyond cos(32).
            if (unit.distance > 240 && unit.distance < 540) {
                int dx = MatchScreen.lastToucher.posX - unit.posX;
                int dy = MatchScreen.lastToucher.posY - unit.posY;
                int dist;
                if ((dist = MathUtil.approxLength(dx, dy)) > 200 && dist < 480) {
                    int dirCos = MathUtil.cos(unit.facing);
                    int dirSin = MathUtil.sin(unit.facing);
                    if (dirCos * dx + dirSin * dy > 0 && (dirCos * MathUtil.cos(MatchScreen.lastToucher.facing) + dirSin * MathUtil.sin(MatchScreen.lastToucher.facing)) >> 8 > MathUtil.cos(32)) {
                        if (MathUtil.cos(unit.facing) * dy < MathUtil.sin(unit.facing) * dx) {
                            unit.startMove(25, action);
                        } else {
                            unit.startMove(24, action);
                        }
                        return true;
                    }
                }
            }
            unit.startMove(23, action);
            return true;
        }
        return false;
    }

    /**
     * Slide tackle for units off MainCanvas.inactiveSide. It needs a nonzero opposing
     * teamStats[5], distance within 540, Camera at height 72 or less, at least sideTuning[11]
     * ticks since lastShotTime, a passed skill-2 roll, and a facing whose dot with (dirX, dirY) is
     * at least 32 times distance. trySlideTackle then runs with action 15.
     */
    public static boolean tryAiSlideTackle(Unit unit) {
        if (unit.side != MainCanvas.inactiveSide && MatchScreen.teamStats[1 - unit.side][5] != 0 && unit.distance <= 540 && Camera.posZ <= 72 && Unit.lastShotTime + MatchScreen.sideTuning[unit.side][11] <= MainCanvas.tickCounter && rollChance(unit, 2) &&
                MathUtil.cos(unit.facing) * unit.dirX + MathUtil.sin(unit.facing) * unit.dirY >= 32 * unit.distance) {
            return trySlideTackle(unit, 15);
        } else {
            return false;
        }
    }


    /**
     * Checks every other unit within 160 of the contact point (x, y), skipping those with status
     * bit 1 or already in move 10 or 14. Opponents are fouled and knocked down with move 14,
     * unless this unit touched last and their facing differs beyond cos(16); those opponents and
     * teammates fall with move 10 instead. The result is true when any foul was registered, and
     * screenMode 16 disables the whole check.
     */
    private static boolean resolveTackleContacts(Unit unit, int x, int y) {
        if (16 == MainCanvas.screenMode) {
            return false;
        }
        boolean flag = false;
        int ballDist = MathUtil.approxLength(x - Camera.posX, y - Camera.posY);
        int index = MatchScreen.units.length;
        while (index-- > 0) {
            Unit other;
            if ((other = MatchScreen.units[index]) != unit && (other.status & 1) == 0 && (other.actionA != 38 || other.rank != 14 && other.rank != 10)) {
                int dist = MathUtil.approxLength(x - other.posX, y - other.posY);
                if (dist < 160) {
                    // alignment is the dot product of the two facings, shifted back to the scale
                    // cos returns.
                    int alignment = (MathUtil.cos(unit.facing) * MathUtil.cos(other.facing) + MathUtil.sin(unit.facing) * MathUtil.sin(other.facing)) >> 8;
                    if (other.side != unit.side && (MatchScreen.lastToucher != unit || alignment > MathUtil.cos(16))) {
                        flag = true;
                        int kind;
                        // The foul kind is 2 for an opponent facing alike beyond cos(21), or when
                        // this unit did not touch last and Camera is more than 240 from the
                        // contact. Otherwise it is 1 between cos(21) and cos(42) and 0 below
                        // cos(42), where the facings differ most.
                        if (alignment <= MathUtil.cos(21) && (MatchScreen.lastToucher == unit || ballDist <= 240)) {
                            if (alignment > MathUtil.cos(42)) {
                                kind = 1;
                            } else {
                                kind = 0;
                            }
                        } else {
                            kind = 2;
                        }
                        RaceDirector.registerFoul(unit, x, y, kind);
                        other.startMove(14, 18);
                        continue;
                    }
                    other.startMove(10, 18);
                }
            }
        }

        return flag;
    }

    /**
     * Knocks down every nearby opponent that has the ball at its feet and is not
     * stronger than the given unit.
     *
     * @return {@code true} if at least one opponent was affected
     */
    private boolean knockDownOpponents(Unit unit, int i) {
        boolean flag = false;

        // The eleven units from index 11 - lane form the other eleven-unit range of
        // MatchScreen.units, as in tryEvade.
        int j = 11 - unit.lane;
        for (int k = j + 11; j != k; j++) {
            Unit u;
            if (!(u = MatchScreen.units[j]).dead) {
                if (u != null && u.side != unit.side && (u.ballFlags & 4) != 0 && !u.dead) {
                    // Units with status bit 1, or already in move 10, 14, 23, 24 or 25, are left
                    // alone.
                    if ((u.status & 1) == 0 && (u.actionA != 38
                            || u.rank != 10 && u.rank != 14 && u.rank != 23 && u.rank != 24 && u.rank != 25)) {
                        // Strength compares skills[3] / 4, so skills 9 and 11 count as equal, and
                        // the opponent within 480 goes down with move 10, queueing action 17.
                        if (MathUtil.approxLength(u.posX - unit.posX, u.posY - unit.posY) <= 480 && unit.skills[3] >> 2 >= u.skills[3] >> 2) {
                            u.startMove(10, 17);
                            flag = true;
                        }
                    }
                }
            }
        }

        return flag;
    }

    /**
     * Starts standing tackle move 22 against an opposing last toucher with bit 2 of ballFlags. It
     * needs Camera at height 72 or less, the unit holding bit 1 of ballFlags, a distance under
     * 420, and a facing within the cos(42) cone of (dirX, dirY). The facing is snapped to that
     * direction first, so the kick updateMove makes along the facing points at it.
     */
    public static boolean tryStandingTackle(Unit unit, int action) {
        if (MatchScreen.lastToucher != null && MatchScreen.lastToucher.side != unit.side && (MatchScreen.lastToucher.ballFlags & 2) != 0 && Camera.posZ <= 72 && (unit.ballFlags & 1) != 0) {
            if (unit.distance < 420 && MathUtil.cos(unit.facing) * unit.dirX + MathUtil.sin(unit.facing) * unit.dirY > MathUtil.cos(42) * unit.distance) {
                unit.facing = MathUtil.angle(unit.dirX, unit.dirY);
                unit.velX = MathUtil.cos(unit.facing) * unit.groundSpeed >> 8;
                unit.velY = MathUtil.sin(unit.facing) * unit.groundSpeed >> 8;
                unit.startMove(22, action);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A skill-2 roll gates the tackle, which is then tried when the unit has bit 4 of ballFlags,
     * nobody has touched Camera, or the last toucher has stopped.
     */
    public static boolean tryAiStandingTackle(Unit unit) {
        if (rollChance(unit, 2) && ((unit.ballFlags & 4) != 0 || MatchScreen.lastToucher == null || MatchScreen.lastToucher.groundSpeed <= 0)) {
            return tryStandingTackle(unit, 15);
        } else {
            return false;
        }
    }

    /**
     * Predicts Camera's position a few frames ahead and starts the catch move whose height band it
     * falls into, within 240 of the unit. Two frames ahead at 140 to 405 gives 28; four frames
     * ahead at 140 or below gives 27; two frames ahead at 405 to 546 gives 30; six frames ahead at
     * 546 to 687 gives 31. Each move queues action 35, the first matching test wins, and nothing
     * is caught after a teammate's touch.
     */
    public static boolean tryCatchBall(Unit unit) {
        if (MatchScreen.lastTouch != null && MatchScreen.lastTouch.side == unit.side) {
            return false;
        }
        Camera.predict(2);
        if (Camera.nextZ <= 405 && Camera.nextZ >= 140 && MathUtil.approxLength(unit.posX - Camera.nextX, unit.posY - Camera.nextY) < 240) {
            unit.startMove(28, 35);
            return true;
        }
        Camera.predict(4);
        if (Camera.nextZ <= 140 && MathUtil.approxLength(unit.posX - Camera.nextX, unit.posY - Camera.nextY) < 240) {
            unit.startMove(27, 35);
            return true;
        }
        Camera.predict(2);
        if (Camera.nextZ > 405 && Camera.nextZ <= 546 && MathUtil.approxLength(unit.posX - Camera.nextX, unit.posY - Camera.nextY) < 240) {
            unit.startMove(30, 35);
            return true;
        }
        Camera.predict(6);
        if (Camera.nextZ > 546 && Camera.nextZ <= 687 && MathUtil.approxLength(unit.posX - Camera.nextX, unit.posY - Camera.nextY) < 240) {
            unit.startMove(31, 35);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks a special behaviour for the unit: close-range saves and dives near its own
     * goal, then attacking options when the side has possession.
     *
     * @return {@code true} if a behaviour was started
     */
    private boolean chooseBehavior(Unit unit) {
        // Only a unit whose own half holds Camera (negative x for side 0, positive for side 1)
        // goes any further.
        if ((Camera.posX < 0) ^ (unit.side == 0)) {
            return false;
        }
        // The save section runs when the unit stands within |y| 3753 and beyond |x| 10624 and the
        // last touch was not a teammate's; a catch is tried first.
        if (unit.posY < 3753 && unit.posY > -3753 && (unit.posX > 10624 || unit.posX < -10624) && (MatchScreen.lastTouch == null || MatchScreen.lastTouch.side != unit.side)) {
            if (tryCatchBall(unit)) {
                return true;
            }
            if (!unit.engaged) {
                // A dive is planned only while no plan is engaged, when Camera's predicted zone
                // has a bit of mask 12 set and the unit faces away from its own goal.
                if ((Camera.predictZone(26) & 12) != 0 && (unit.side != 0 || MathUtil.cos(unit.facing) > 0)
                        && (unit.side != 1 || MathUtil.cos(unit.facing) < 0)) {
                    int rayCos;
                    int raySin;
                    // Near the goal line (between 12032 and 13440 from centre in x, with |y| under
                    // 2345) the side ray is fixed at angle 64; elsewhere it is the facing turned
                    // by 64.
                    if ((unit.side == 0 && unit.posX < -12032 && unit.posX > -13440
                            || unit.side == 1 && unit.posX > 12032 && unit.posX < 13440) && unit.posY < 2345 && unit.posY > -2345) {
                        rayCos = MathUtil.cos(64);
                        raySin = MathUtil.sin(64);
                    } else {
                        rayCos = MathUtil.cos(unit.facing + 64);
                        raySin = MathUtil.sin(unit.facing + 64);
                    }

                    // find where the ball route crosses the unit's side ray
                    int cross[] = new int[3];
                    int crossFrame = -1;
                    Camera.predict(0);
                    int prevX = Camera.nextX;
                    int prevY = Camera.nextY;
                    int prevZ = Camera.nextZ;
                    int frame = 0;
                    // Predicted positions are walked for up to 15 steps; the first segment that
                    // isLeftOf reports as crossing the ray from the unit gives the crossing point,
                    // taken as the segment's midpoint, with crossFrame its starting step.
                    while (frame < 15) {
                        Camera.predict(frame + 1);
                        int nextX = Camera.nextX;
                        int nextY = Camera.nextY;
                        int nextZ = Camera.nextZ;
                        if (!MathUtil.isLeftOf(prevX, prevY, nextX, nextY, unit.posX, unit.posY, rayCos, raySin)) {
                            prevX = nextX;
                            prevY = nextY;
                            prevZ = nextZ;
                            frame++;
                            continue;
                        }
                        cross[0] = prevX + nextX >> 1;
                        cross[1] = prevY + nextY >> 1;
                        cross[2] = prevZ + nextZ >> 1;
                        crossFrame = frame;
                        break;
                    }

                    if (crossFrame != -1) {
                        int sx = cross[0] - unit.posX;
                        int sy = cross[1] - unit.posY;
                        int crossDist = MathUtil.approxLength(sx, sy);
                        int runX = unit.posX;
                        int runY = unit.posY;
                        if (crossDist != 0) {
                            // runX, runY is where the unit would be after crossFrame frames at
                            // sideTuning[13] towards the crossing. A dive is considered only when
                            // the crossing lies within x ±13440, at least 240 away, and no nearer
                            // than that run would take the unit.
                            int k3 = (MatchScreen.sideTuning[unit.side][13] << 8) * crossFrame / crossDist;
                            runX += (sx * k3) >> 8;
                            runY += (sy * k3) >> 8;
                        }
                        if (cross[0] <= 13440 && cross[0] >= -13440 && crossDist >= 240 && crossDist >= MathUtil.approxLength(unit.posX - runX, unit.posY - runY)) {
                            int diveAngle = MathUtil.angle(sx, sy);
                            // flag3 picks the dive side from the sign of sin(diveAngle - facing),
                            // flipped for side 1, and becomes retreating, which later selects move
                            // 33 or 34.
                            boolean flag3 = unit.side == 0 ^ MathUtil.sin(diveAngle - unit.facing) < 0;
                            int diveCos = MathUtil.cos(diveAngle);
                            int diveSin = MathUtil.sin(diveAngle);
                            int absCos;
                            if (diveCos >= 0) {
                                absCos = diveCos;
                            } else {
                                absCos = -diveCos;
                            }
                            int k7;
                            // k7 uses the same three direction bands as abx in updateMove, ending
                            // at 0, 1 or 2.
                            if (diveSin >= 0) {
                                if (diveSin < absCos >> 1) {
                                    k7 = 2;
                                } else {
                                    k7 = 3;
                                }
                            } else if (diveSin > -(absCos >> 1)) {
                                k7 = 2;
                            } else {
                                k7 = 1;
                            }
                            if (k7 != 0) {
                                if (k7 < 4) {
                                    k7--;
                                } else {
                                    k7 -= 2;
                                }
                            }
                            int i8 = unit.posX;
                            int j8 = unit.posY;
                            int bestGap = 8388607;
                            int bestFrame = -1;
                            int reachLen = -1;
                            int crossLen = -1;
                            boolean flag6 = false;
                            // The first pass steps through the ten frames of the 60 + k7 * 16
                            // table, which ranks 34 and 35 follow, testing each frame's limb tip.
                            // A tip reaching beyond the crossing with a smaller height gap becomes
                            // the plan. The second pass tries frames 4 to 9 of the k7 * 20 table,
                            // which ranks 32 and 33 follow, also requiring the tip to be below the
                            // crossing, and sets hidden.
                            for (int i9 = 0; i9 < 10; i9++) {
                                int j3 = 60 + (k7 << 4) + i9;
                                i8 += (MatchScreen.trajectoryTable[j3] * diveCos) >> 8;
                                j8 += (MatchScreen.trajectoryTable[j3] * diveSin) >> 8;
                                int tip[] = computeLimbTip(unit, i9 >> 1, i8, j8, flag3, false);
                                if (MathUtil.approxLength(unit.posX - tip[0], unit.posY - tip[1]) > MathUtil.approxLength(unit.posX - cross[0], unit.posY - cross[1])
                                        && MathUtil.abs(tip[2] - cross[2]) < bestGap) {
                                    reachLen = MathUtil.approxLength(tip[0] - unit.posX, tip[1] - unit.posY);
                                    crossLen = MathUtil.approxLength(cross[0] - unit.posX, cross[1] - unit.posY);
                                    flag6 = false;
                                    bestFrame = i9;
                                    bestGap = MathUtil.abs(tip[2] - cross[2]);
                                }
                            }

                            int i8b = unit.posX;
                            int j8b = unit.posY;
                            for (int j9 = 4; j9 < 10; j9++) {
                                int k3 = k7 * 20 + j9;
                                i8b += (MatchScreen.trajectoryTable[k3] * diveCos) >> 8;
                                j8b += (MatchScreen.trajectoryTable[k3] * diveSin) >> 8;
                                int tip[] = computeLimbTip(unit, j9 >> 1, i8b, j8b, flag3, true);
                                if (MathUtil.approxLength(unit.posX - tip[0], unit.posY - tip[1]) > MathUtil.approxLength(unit.posX - cross[0], unit.posY - cross[1])
                                        && cross[2] > tip[2] && MathUtil.abs(tip[2] - cross[2]) < bestGap) {
                                    reachLen = MathUtil.approxLength(tip[0] - unit.posX, tip[1] - unit.posY);
                                    crossLen = MathUtil.approxLength(cross[0] - unit.posX, cross[1] - unit.posY);
                                    bestFrame = j9;
                                    flag6 = true;
                                    bestGap = MathUtil.abs(tip[2] - cross[2]);
                                }
                            }

                            // The dive is committed only when the crossing step comes before the
                            // chosen frame. diveReach then scales the dive so the tip reaches the
                            // crossing; crossLen 600 with reachLen 800 gives 192.
                            if (crossFrame < bestFrame) {
                                unit.diveAngle = diveAngle;
                                if (reachLen != -1) {
                                    unit.diveReach = (crossLen << 8) / reachLen;
                                }
                                unit.hidden = flag6;
                                unit.retreating = flag3;
                                unit.engaged = true;
                            }
                        }
                    }
                }
            }
            // A planned dive launches after the shot cooldown of (15 - skills[5]) / 4 ticks.
            // hidden picks move 33 or 32 and the other plan 34 or 35, with retreating choosing
            // within each pair, and engaged is cleared.
            if (unit.engaged && MainCanvas.tickCounter >= Unit.lastShotTime + ((15 - unit.skills[5]) >> 2)) {
                if (unit.hidden) {
                    if (unit.retreating) {
                        unit.startMove(33, 38);
                    } else {
                        unit.startMove(32, 38);
                    }
                } else {
                    if (unit.retreating) {
                        unit.startMove(34, 38);
                    } else {
                        unit.startMove(35, 38);
                    }
                }
                unit.engaged = false;
                return true;
            }
            Unit toucher;
            boolean flag;
            // Blocking requires an opposing last toucher with bit 2 of ballFlags, Camera at height
            // 140 or less with |y| at most 5161 and |x| at least 9216, and the unit inside the
            // box. The point six frames of the toucher's velocity ahead must lie in front of the
            // facing, and if Camera's path comes within 690 over frames 0 to 6, move 13 starts.
            if ((toucher = MatchScreen.lastTouch) != null &&
                    toucher.side != unit.side &&
                    (toucher.ballFlags & 2) != 0 &&
                    Camera.posZ <= 140 &&
                    Camera.posY <= 5161 &&
                    Camera.posY >= -5161 &&
                    (Camera.posX <= -9216 || Camera.posX >= 9216)) {

                if (unit.posY <= 3753 && unit.posY >= -3753 && (unit.side != 0 || unit.posX <= -10624) && (unit.side != 1 || unit.posX >= 10624)) {
                    int aheadX = Camera.posX + 6 * toucher.velX - unit.posX;
                    int aheadY = Camera.posY + 6 * toucher.velY - unit.posY;
                    if (aheadX * MathUtil.cos(unit.facing) + aheadY * MathUtil.sin(unit.facing) < 0) {
                        flag = false;
                    } else {
                        // closest approach of the ball over the next frames
                        int closest = 8388607;
                        for (int l7 = 0; l7 <= 6; l7++) {
                            int j8;
                            int k8;
                            if (l7 == 6) {
                                j8 = aheadX;
                                k8 = aheadY;
                            } else {
                                j8 = Camera.posX + l7 * toucher.velX - unit.posX;
                                k8 = Camera.posY + l7 * toucher.velY - unit.posY;
                            }
                            int l8;
                            if ((l8 = MathUtil.approxLength(j8, k8)) < closest) {
                                closest = l8;
                            }
                        }

                        if (closest > 690) {
                            flag = false;
                        } else {
                            unit.startMove(13, 38);
                            flag = true;
                        }
                    }
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
            if (flag) {
                return true;
            }
        }
        // Beyond the save section nothing more happens while MatchScreen.flags is set. Otherwise
        // the unit tries, in turn: a charge pass; a fire when its side touched last, both leaders
        // exist and the opponents' teamStats[3] exceeds its own by less than 15; a fire from
        // outside its own box area; and finally tryEvade.
        if (MatchScreen.flags != 0) {
            return false;
        }
        if (tryCharge(unit, 1100, 492, 2, 32)) {
            return true;
        }
        if (MatchScreen.teamLeaders[1 - unit.side] != null && MatchScreen.teamLeaders[unit.side] != null &&
                MatchScreen.lastToucher != null && MatchScreen.lastToucher.side == unit.side &&
                MatchScreen.teamStats[1 - unit.side][3] - MatchScreen.teamStats[unit.side][3] < 15 && tryFire(unit, 32, true)) {
            return true;
        }
        if ((unit.side == 0 && unit.posX > -10624 || unit.side == 1 && unit.posX < 10624 ||
                unit.posY > 4649 || unit.posY < -4649) && tryFire(unit, 32, false)) {
            return true;
        }
        return tryEvade(unit);
    }

    /**
     * Skill roll: nextInt receives 4 - skills[i] / 4, so skills 0 to 3 draw with bound 4 and
     * skills 8 to 11 with bound 2, and a draw of zero passes.
     */
    private static boolean rollChance(Unit unit, int i) {
        return MathUtil.nextInt(4 - (unit.skills[i] >> 2)) == 0;
    }


}
