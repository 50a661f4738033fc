/*
 * Runs a football match as a numbered state machine. update is called once per tick: when
 * nextState differs from state, it runs the leaving action of the old state, then the entering
 * action of the new one, then the body of the current state, where a labelled break advances
 * subState. Events that stop play go through shared static fields. registerFoul, updatePlay and
 * Camera.zone set bits in MatchScreen.flags and move to state 3, whose body maps those bits to a
 * restart state. The restart states position units through setupFreeKick, setupCorner or
 * setupPenalty, while setSides and setFlipped decide which side restarts and how the pitch is
 * mirrored. Offside lines are recomputed on each open-play tick before units are marked, and
 * setPhase sets clock and limit for each period.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class RaceDirector {
    /**
     * Sets teamSide to side, or to the other side when toOpponent is true, and sets otherSide to
     * the remaining side. The test only checks side == 0, so any nonzero side counts as side 1.
     * Example: after a goal for side 0, recordGoal calls setSides(0, true); (true) ^ true is
     * false, so teamSide becomes 1 and the conceding side restarts.
     */
    public static final void setSides(int side, boolean toOpponent) {
        if ((side == 0) ^ toOpponent) {
            MatchScreen.teamSide = 0;
            MatchScreen.otherSide = 1;
        } else {
            MatchScreen.teamSide = 1;
            MatchScreen.otherSide = 0;
        }
    }

    /**
     * Calls Unit.mirrorSides only when the flag really changes, so repeated calls with the same
     * value never mirror twice. The tilt pair is written on every call, so it always matches the
     * final flag; the two values simply swap between orientations.
     */
    public static final void setFlipped(boolean flipped) {
        if (MatchScreen.flipped != flipped) {
            MatchScreen.flipped = flipped;
            Unit.mirrorSides();
        }
        if (MatchScreen.flipped) {
            Unit.tiltNear = 74760;
            Unit.tiltFar = 18692;
        } else {
            Unit.tiltNear = 18692;
            Unit.tiltFar = 74760;
        }
    }

    /**
     * Positions everything for a restart at MatchScreen.focusX/focusY, the spot recorded by
     * updatePlay or registerFoul; focus is the kicker, or null to pick one by role mask. It clamps
     * the spot, aims toward (13440, 0) for teamSide 0 or (-13440, 0) for teamSide 1, and picks a
     * wall size from the spot. It then places the camera, the wall, the kicker and helpers, and
     * sets subState/subTimer for the state 10 body.
     */
    public static final void setupFreeKick(Unit focus) {
        int goalDirY;
        int targetY;
        int goalDirX;
        int targetX;
        Unit[] candidates;
        int goalDist;
        int angle;
        int maxY;
        int minY;
        int wallX;
        int wallY;
        int wallScale;
        int roleMask;
        int camScale;
        int wallSpacing;
        targetX = MatchScreen.focusX;
        targetY = MatchScreen.focusY;
        // A spot with |y| < 5161 and x < -9216 for teamSide 0, or x > 9216 for teamSide 1, takes
        // the first branch and a kicker found with role mask 254. Every other spot uses mask 7.
        if (((MatchScreen.teamSide == 1 && targetX > 9216)
                        || (MatchScreen.teamSide == 0 && targetX < -9216))
                && targetY < 5161 && targetY > -5161) {
            if (focus == null) {
                MatchScreen.focusUnit = MatchScreen.findUnit(MatchScreen.teamSide, 254, false, true);
            } else {
                MatchScreen.focusUnit = focus;
            }
            // Spots beyond x = ±12032 (94 << 7) and inside |y| < 2345 are moved onto that x and
            // pushed out to y = ±2345. Example: (12500, 1000) becomes (12032, 2345). A spot at y =
            // 0 goes to -2345, because the else branch takes zero.
            if (targetX > 94 << 7 || targetX < -(94 << 7)) {
                if (targetY < 2345 && targetY > -2345) {
                    if (targetX > 0) {
                        targetX = 94 << 7;
                    } else {
                        targetX = -(94 << 7);
                    }
                    if (targetY > 0) {
                        targetY = 2345;
                    } else {
                        targetY = -2345;
                    }
                }
            }
        } else {
            if (focus == null) {
                MatchScreen.focusUnit = MatchScreen.findUnit(MatchScreen.teamSide, 7, false, true);
            } else {
                MatchScreen.focusUnit = focus;
            }
            // Elsewhere the spot is only clamped into x in [-13440, 13440] (105 << 7) and y in
            // [-8704, 8704] (136 << 6).
            if (targetX < -(105 << 7)) {
                targetX = -(105 << 7);
            } else if (targetX > 105 << 7) {
                targetX = 105 << 7;
            }
            if (targetY < -(136 << 6)) {
                targetY = -(136 << 6);
            } else if (targetY > 136 << 6) {
                targetY = 136 << 6;
            }
        }
        Camera.place(targetX, targetY, 36, true);
        // goalDir runs from the spot to (13440, 0) when teamSide is 0 and to (-13440, 0)
        // otherwise. It later sets the camera point, the wall line and the kicker's facing.
        if (MatchScreen.teamSide == 0) {
            goalDirX = (105 << 7) - targetX;
        } else {
            goalDirX = -(105 << 7) - targetX;
        }
        goalDirY = -targetY;
        // A wall is built only past x = ±3200 (25 << 7) toward that point. Past ±9216 (72 << 7)
        // the wall has 2 units; otherwise |y| > 5161 gives 3 and the central band gives 4.
        // camOffset is the second camera point that the state 10 body swaps in, and its y is
        // zeroed.
        if (MatchScreen.teamSide == 0 && targetX > 25 << 7) {
            MatchScreen.camOffset[1] = 0;
            if (targetX > 72 << 7) {
                MatchScreen.wallSize = 2;
                // Only this branch depends on screenMode 32, using 12160 (95 << 7) instead of
                // 10880 (85 << 7). The mirrored branch for teamSide 1 always uses -10880.
                if (MainCanvas.screenMode == 32) {
                    MatchScreen.camOffset[0] = 95 << 7;
                } else {
                    MatchScreen.camOffset[0] = (85 << 7);
                }
            } else if (targetY > 5161 || targetY < -5161) {
                MatchScreen.wallSize = 3;
                MatchScreen.camOffset[0] = 95 << 7;
            } else {
                MatchScreen.wallSize = 4;
                MatchScreen.camOffset[0] = 95 << 7;
                // With four in the wall, the aim point moves to the spot's side of centre: targetY
                // + goalDirY becomes -1093 when targetY < 0 and +1093 otherwise. Example: targetY
                // = -3000 gives goalDirY = 3000 - 1093 = 1907.
                if (targetY < 0) {
                    goalDirY -= 1093;
                } else {
                    goalDirY += 1093;
                }
            }
        } else if (MatchScreen.teamSide == 1 && targetX < -(25 << 7)) {
            MatchScreen.camOffset[1] = 0;
            if (targetX < -(72 << 7)) {
                MatchScreen.wallSize = 2;
                MatchScreen.camOffset[0] = -((85 << 7));
            } else if (targetY > 5161 || targetY < -5161) {
                MatchScreen.wallSize = 3;
                MatchScreen.camOffset[0] = -(95 << 7);
            } else {
                MatchScreen.wallSize = 4;
                MatchScreen.camOffset[0] = -(95 << 7);
                if (targetY < 0) {
                    goalDirY -= 1093;
                } else {
                    goalDirY += 1093;
                }
            }
        } else {
            // A spot in the middle band or toward the other end gets no wall, which selects the
            // formation-only branch further down.
            MatchScreen.wallSize = 0;
        }
        // In screenMode 32, every unit 0 to 10 except focusUnit is marked dead. The current
        // playPositions row decides whether unit 11 exists and whether the wall is kept. Units 12
        // to 21 stay alive only while j <= wallSize, so a wall of 3 keeps units 12, 13 and 14.
        if (MainCanvas.screenMode == 32) {
            MatchScreen.setTracking(true);
            int i = 0;
            while (i < 11) {
                MatchScreen.units[i].dead = MatchScreen.focusUnit != MatchScreen.units[i];
                i++;
            }
            // A zero in column 2 cancels the wall chosen above. This has to happen before wallSize
            // is read for the dead flags and for the placement below.
            if (MatchScreen.playPositions[MatchScreen.playIndex][2] == 0) {
                MatchScreen.wallSize = 0;
            }
            MatchScreen.units[11].dead = MatchScreen.playPositions[MatchScreen.playIndex][3] == 0;
            int j = 1;
            while (j < 11) {
                MatchScreen.units[j + 11].dead = j > MatchScreen.wallSize;
                j++;
            }
        }
        // goalDist is floored at 1, so the divisions below cannot divide by zero when the spot
        // lies on the aim point. camScale makes the camera step about 512 long whatever the
        // distance. Example: goalDist 4096 gives camScale 32, and (goalDirX * 32) >> 8 is goalDirX
        // / 8, a step of 512 toward the aim point.
        goalDist = MathUtil.max(MathUtil.approxLength(goalDirX, goalDirY), 1);
        camScale = 131072 / goalDist;
        MatchScreen.camPos = new int[2];
        MatchScreen.camPos[0] = targetX + ((goalDirX * camScale) >> 8);
        MatchScreen.camPos[1] = targetY + ((goalDirY * camScale) >> 8);
        // With a supplied kicker, lastX/lastY start at camPos and smoothing is cleared. The state
        // bodies compare camPos with lastX/lastY to detect arrival, so the first arrival test
        // passes at once.
        if (focus != null) {
            MatchScreen.lastX = MatchScreen.camPos[0];
            MatchScreen.lastY = MatchScreen.camPos[1];
            MatchScreen.smoothX = 0;
            MatchScreen.smoothY = 0;
        }
        if (MatchScreen.wallSize == 0) {
            // Without a wall, each side gets an x box from the spot toward x = 9216 (teamSide 0)
            // or -9216 (teamSide 1), within |y| <= 5161. The restarting side's box starts 1280 ((5
            // << 5) * 8) beyond the spot and the other side's box starts 2560 beyond it.
            if (MatchScreen.teamSide == 0) {
                UnitAi.applyFormationOffsets(0, targetX + (5 << 5) * 8, 9216, -5161, 5161);
                UnitAi.applyFormationOffsets(1, targetX + (10 << 5) * 8, 9216, -5161, 5161);
            } else {
                UnitAi.applyFormationOffsets(0, -9216, targetX - (10 << 5) * 8, -5161, 5161);
                UnitAi.applyFormationOffsets(1, -9216, targetX - (5 << 5) * 8, -5161, 5161);
            }
            Unit.scatterUnits();
            // Outside screenMode 32, the state 10 body starts at subState 3, which skips the
            // camera swap. In screenMode 32 it starts at 0 with a 19-tick countdown.
            if (MainCanvas.screenMode != 32) {
                MatchScreen.subState = 3;
            } else {
                MatchScreen.subState = 0;
                MatchScreen.subTimer = 19;
            }
        } else {
            // The y range passed to applyFormationOffsets depends on the spot. A central spot
            // below 0 uses [-2345, 5161], a central spot at or above 0 uses [-5161, 2345], and a
            // wide spot uses ±3753.
            if (targetY >= -5161 && targetY <= 5161) {
                if (targetY < 0) {
                    minY = -2345;
                    maxY = 5161;
                } else {
                    minY = -5161;
                    maxY = 2345;
                }
            } else {
                minY = -3753;
                maxY = 3753;
            }
            if (MatchScreen.teamSide == 0) {
                // With a wall and teamSide 0, side 0 gets x 0..12032 and side 1 gets 9216..12032.
                // For teamSide 1 these are mirrored.
                UnitAi.applyFormationOffsets(0, 0, 94 << 7, minY, maxY);
                UnitAi.applyFormationOffsets(1, 72 << 7, 94 << 7, minY, maxY);
            } else {
                UnitAi.applyFormationOffsets(0, -(94 << 7), -(72 << 7), minY, maxY);
                UnitAi.applyFormationOffsets(1, -(94 << 7), 0, minY, maxY);
            }
            Unit.scatterUnits();
            // wallScale puts the wall's centre about 2342 (599552 / 256) along goalDir from the
            // spot, the same value given to setBallClearance for otherSide below. wallSpacing
            // gives a step of about 256 (65536 / 256) along the perpendicular (goalDirY,
            // -goalDirX).
            wallScale = 599552 / goalDist;
            wallX = targetX + ((goalDirX * wallScale) >> 8);
            wallY = targetY + ((goalDirY * wallScale) >> 8);
            wallSpacing = (32 << 11) / goalDist;
            // The >> 9 halves the step, so shifting by (wallSize - 1) half-steps moves the first
            // unit to one end and centres the wall. Example: wallSize 4 starts 384 off centre and
            // steps 256 three times, giving offsets 384, 128, -128 and -384.
            wallX += (goalDirY * wallSpacing * (MatchScreen.wallSize - 1)) >> 9;
            wallY -= (goalDirX * wallSpacing * (MatchScreen.wallSize - 1)) >> 9;
            if (MainCanvas.screenMode == 32) {
                roleMask = 1;
            } else {
                roleMask = 7;
            }
            // Wall units come from otherSide with role mask 1 in screenMode 32 and 7 otherwise.
            candidates = MatchScreen.findUnits(MatchScreen.otherSide, MatchScreen.wallSize, roleMask, false, true);
            int i = candidates.length;
            // Entries that are null, or that have status bit 0 set, are skipped without advancing
            // the position, so the units that are placed stay one step apart. Each placed unit
            // gets action 29.
            while (i-- > 0) {
                if (candidates[i] != null && (candidates[i].status & 0x0001) == 0) {
                    candidates[i].posX = wallX;
                    candidates[i].posY = wallY;
                    candidates[i].setAction(29, true);
                    wallX -= (goalDirY * wallSpacing) >> 8;
                    wallY += (goalDirX * wallSpacing) >> 8;
                }
            }
            MatchScreen.subState = 0;
            MatchScreen.subTimer = 19;
        }
        UnitAi.setBallClearance(1792, MatchScreen.teamSide);
        UnitAi.setBallClearance(2342, MatchScreen.otherSide);
        Unit.setTeamStance(98, MatchScreen.teamSide);
        Unit.setTeamStance(98, MatchScreen.otherSide);
        Unit.setSpeedCap(115);
        // The facing comes from MathUtil.atan2 of goalDirX and -targetY. The kicker stands 1280
        // back from Camera.posX/posY along cos/sin of that facing, scaled back by >> 8, and its y
        // is then clamped into [-9270, 9310].
        MatchScreen.focusUnit.facing = MathUtil.atan2(goalDirX, -targetY);
        MatchScreen.focusUnit.posX = Camera.posX - ((MathUtil.cos(MatchScreen.focusUnit.facing) * (5 << 5) * 8) >> 8);
        MatchScreen.focusUnit.posY = Camera.posY - ((MathUtil.sin(MatchScreen.focusUnit.facing) * (5 << 5) * 8) >> 8);
        if (MatchScreen.focusUnit.posY < -9270) {
            MatchScreen.focusUnit.posY = -9270;
        } else if (MatchScreen.focusUnit.posY > 9310) {
            MatchScreen.focusUnit.posY = 9310;
        }
        MatchScreen.focusUnit.velX = 0;
        MatchScreen.focusUnit.velY = 0;
        // A kicker on MainCanvas.activeSide gets action 8 and camera tracking; any other kicker
        // gets action 31.
        if (MatchScreen.focusUnit.side == MainCanvas.activeSide) {
            MatchScreen.focusUnit.setAction(8, true);
            MatchScreen.trackUnit(MatchScreen.focusUnit);
        } else {
            MatchScreen.focusUnit.setAction(31, true);
        }
        // With a wall, up to five teamSide units other than the kicker are scattered. Their x is
        // 9600 + nextInt(2048) for teamSide 0 and -11648 + nextInt(2048) for teamSide 1. Their y
        // is nextInt(5161) for a central spot below 0, -5161 + nextInt(5161) for a central spot at
        // or above 0, and twice that spread for a wide spot.
        if (MatchScreen.wallSize != 0) {
            candidates = MatchScreen.findUnits(MatchScreen.teamSide, 5, 7, false, true);
            int i = candidates.length;
            while (i-- > 0) {
                if (candidates[i] != MatchScreen.focusUnit && candidates[i] != null) {
                    if (MatchScreen.teamSide == 0) {
                        candidates[i].posX = 9600 + MathUtil.nextInt(2048);
                    } else {
                        candidates[i].posX = -11648 + MathUtil.nextInt(2048);
                    }
                    if (targetY <= 5161 && targetY >= -5161) {
                        if (targetY < 0) {
                            candidates[i].posY = MathUtil.nextInt(5161);
                        } else {
                            candidates[i].posY = -5161 + MathUtil.nextInt(5161);
                        }
                    } else {
                        candidates[i].posY = -5161 + (MathUtil.nextInt(5161) << 1);
                    }
                    candidates[i].setAction(30, true);
                }
            }
            // A three-unit wall also places teamSide's role-249 unit 2342 from the spot, 21 angle
            // units to one side of the kicker's facing. The side is chosen by XOR of targetY < 0
            // with teamSide == 1.
            if (MatchScreen.wallSize == 3) {
                Unit priority = MatchScreen.findUnit(MatchScreen.teamSide, 249, false, true);
                if (priority != MatchScreen.focusUnit && priority != null) {
                    if ((targetY < 0) ^ (MatchScreen.teamSide == 1)) {
                        angle = MatchScreen.focusUnit.facing + 21;
                    } else {
                        angle = MatchScreen.focusUnit.facing - 21;
                    }
                    priority.posX = targetX + (2342 * MathUtil.cos(angle) >> 8);
                    priority.posY = targetY + (2342 * MathUtil.sin(angle) >> 8);
                    priority.setAction(30, true);
                }
            }
        }
        MatchScreen.trackUnit(MatchScreen.findUnit(MatchScreen.otherSide, 249, true, true));
    }

    /**
     * Arranges a corner restart. Flags bit 16 picks negative x and bit 64 positive y, the same
     * bits that state 6 entry uses. That entry allocates camPos before calling this, and camPos
     * must be non-null here. With focus null, the taker is the best of four teamSide units with
     * mask 193, scored by skills[3] + skills[1]. With a focus, the old focusUnit first goes back
     * to its previousAction, so it must be non-null.
     */
    public static final void setupCorner(Unit focus) {
        if ((MatchScreen.flags & 16) != 0) {
            MatchScreen.camPos[0] = -12928;
        } else {
            MatchScreen.camPos[0] = 12928;
        }
        if ((MatchScreen.flags & 64) != 0) {
            MatchScreen.camPos[1] = (46 << 7);
        } else {
            MatchScreen.camPos[1] = -((62 << 7));
        }
        if (focus != null) {
            MatchScreen.lastX = MatchScreen.camPos[0];
            MatchScreen.lastY = MatchScreen.camPos[1];
            MatchScreen.smoothX = 0;
            MatchScreen.smoothY = 0;
        }
        // camOffset is the second camera point that the state 6 body swaps in when teamSide is
        // activeSide. This writes the same ±12160 that state 6 entry set just before.
        if (MatchScreen.teamSide == 0) {
            MatchScreen.camOffset[0] = (95 << 7);
        } else {
            MatchScreen.camOffset[0] = -((95 << 7));
        }
        MatchScreen.camOffset[1] = 0;
        UnitAi.setBallClearance(1792, MatchScreen.teamSide);
        UnitAi.setBallClearance(2342, MatchScreen.otherSide);
        Unit.setTeamStance(98, 0);
        Unit.setTeamStance(98, 1);
        Unit.setSpeedCap(80);
        // For teamSide 0, side 0 is spread over x 1920..12032 and side 1 over 9216..12032, with y
        // in [-2581, 2580]. For teamSide 1 this is mirrored.
        if (MatchScreen.teamSide == 0) {
            UnitAi.applyFormationOffsets(0, 1920, 94 << 7, -2581, 2580);
            UnitAi.applyFormationOffsets(1, (72 << 7), 94 << 7, -2581, 2580);
        } else {
            UnitAi.applyFormationOffsets(0, -(94 << 7), -(72 << 7), -2581, 2580);
            UnitAi.applyFormationOffsets(1, -(94 << 7), -1920, -2581, 2580);
        }
        Unit.scatterUnits();
        if (focus == null) {
            Unit[] units = MatchScreen.findUnits(MatchScreen.teamSide, 4, 193, false, true);
            MatchScreen.focusUnit = units[0];
            // Ties keep the earlier unit because the comparison is strict. units[0] must be
            // non-null, since its skills are read without a check.
            int bestScore = MatchScreen.focusUnit.skills[3] + MatchScreen.focusUnit.skills[1];
            int i = 1;
            while (i < units.length) {
                Unit candidate = units[i];
                int score = candidate.skills[3] + candidate.skills[1];
                if (bestScore < score) {
                    MatchScreen.focusUnit = candidate;
                    bestScore = score;
                }
                i++;
            }
        } else {
            MatchScreen.focusUnit.setAction(MatchScreen.focusUnit.previousAction, true);
            MatchScreen.focusUnit = focus;
        }
        // When teamSide is activeSide, the taker is tracked and MatchScreen.controlledUnit gets
        // action 3; otherwise the taker gets action 20.
        if (MatchScreen.teamSide == MainCanvas.activeSide) {
            MatchScreen.trackUnit(MatchScreen.focusUnit);
            MatchScreen.controlledUnit.setAction(3, true);
        } else {
            MatchScreen.focusUnit.setAction(20, true);
        }
        MatchScreen.subState = 0;
        MatchScreen.subTimer = 19;
        // Spots come from each unit's index i in the findUnits result, not from a running count,
        // so the taker's slot is left empty when the taker is in the list. Columns are 10624,
        // 11264 and 11392, with y at -1280, 0 or 1280. x is negated for teamSide 1.
        Unit[] starters = MatchScreen.findUnits(MatchScreen.teamSide, 5, 7, false, true);
        int i = 0;
        while (i < starters.length) {
            Unit unit = starters[i];
            if (unit != MatchScreen.focusUnit) {
                int column = 0;
                switch (i) {
                    case 0:
                        column = 10624;
                        unit.posY = -1280;
                        break;
                    case 1:
                        column = 10624;
                        unit.posY = 1280;
                        break;
                    case 2:
                        column = 11264;
                        unit.posY = 0;
                        break;
                    case 3:
                        column = 11392;
                        unit.posY = -1280;
                        break;
                    case 4:
                        column = 11392;
                        unit.posY = 1280;
                        break;
                }
                if (MatchScreen.teamSide == 0) {
                    unit.posX = column;
                } else {
                    unit.posX = -column;
                }
                unit.setAction(30, true);
            }
            i++;
        }
        // otherSide's role-249 unit stands at x = ±13184 (103 << 7) on the corner's x side and y =
        // ±1093 on the corner's y side.
        Unit elite = MatchScreen.findUnit(MatchScreen.otherSide, 249, false, true);
        if (elite != null) {
            if ((MatchScreen.flags & 16) != 0) {
                elite.posX = -((103 << 7));
            } else {
                elite.posX = (103 << 7);
            }
            if ((MatchScreen.flags & 64) != 0) {
                elite.posY = 1093;
            } else {
                elite.posY = -1093;
            }
            elite.setAction(29, true);
        }
        // units[11] for teamSide 0, or units[0] for teamSide 1, is the first unit of the side not
        // taking the corner. It is placed at x = ±13184, y = 0 with action 29.
        if (MatchScreen.teamSide == 0) {
            MatchScreen.units[11].posX = (103 << 7);
            MatchScreen.units[11].posY = 0;
            MatchScreen.units[11].setAction(29, true);
        } else {
            MatchScreen.units[0].posX = -((103 << 7));
            MatchScreen.units[0].posY = 0;
            MatchScreen.units[0].setAction(29, true);
        }
        MatchScreen.trackUnit(MatchScreen.findUnit(MatchScreen.otherSide, 199, true, true));
        MatchScreen.resetCameraLock(true);
    }

    /**
     * Pushes every unit back to x <= 9216 when teamSide is 0, or x >= -9216 when teamSide is 1,
     * and freezes each one with action 29. It then picks the kicker, with mask 7 when focus is
     * null, and leaves the kick itself to MatchScreen.placePenalty.
     */
    public static final void setupPenalty(Unit focus) {
        int i = MatchScreen.units.length;
        while (i-- > 0) {
            Unit unit = MatchScreen.units[i];
            if (MatchScreen.teamSide == 0) {
                if (unit.posX > 9216) {
                    unit.posX = 9216;
                }
            } else if (unit.posX < -9216) {
                unit.posX = -9216;
            }
            unit.setAction(29, true);
        }
        if (focus == null) {
            MatchScreen.focusUnit = MatchScreen.findUnit(MatchScreen.teamSide, 7, false, true);
        } else {
            MatchScreen.focusUnit = focus;
        }
        MatchScreen.placePenalty(MatchScreen.focusUnit);
    }

    /**
     * Sets bit 0 of offsideFlags for each of side's 11 units that is past offsideLine[side] and
     * clears it for the rest. The XOR flips the test: side 0 is flagged when posX > line, and side
     * 1 when posX <= line, so a side-1 unit exactly on its line is flagged. Example: with
     * offsideLine[0] = 4000, a side-0 unit at 4100 is flagged and one at 4000 is not.
     */
    private static void markOffside(int side) {
        int start;
        Unit unit;
        // 5 + 6 is 11, the first index of side 1. The loop counts down from start + 10 to start.
        start = side == 0 ? 0 : 5 + 6;
        int i = start + 5 + 6;
        while (i-- > start) {
            unit = MatchScreen.units[i];
            if ((side == 1) ^ (unit.posX > MatchScreen.offsideLine[side])) {
                unit.offsideFlags |= 0x0001;
            } else {
                unit.offsideFlags &= ~0x0001;
            }
        }
    }

    /**
     * Puts the lines at x = 13440 for side 0 and -13440 for side 1, with columns 32 and 0. It also
     * clears every unit's offside bits and forgets offsidePlayer. Leaving state 3, and entering
     * states 11 and 12, call this; so does entering state 2 when screenMode has bit 0x10 or 0x04.
     */
    public static final void resetOffside() {
        MatchScreen.offsideLine[0] = (105 << 7);
        MatchScreen.offsideLine[1] = -((105 << 7));
        MatchScreen.offsideColumn[0] = 32;
        MatchScreen.offsideColumn[1] = 0;
        int i = MatchScreen.units.length;
        while (i-- > 0) {
            MatchScreen.units[i].offsideFlags = 0;
        }
        MatchScreen.offsidePlayer = null;
    }

    /**
     * Computes side's line from the 11 opposing units: 11 to 21 for side 0, 0 to 10 for side 1.
     * Pass one walks them from the highest index down, keeping a running extreme that starts at 0,
     * ignoring dead units. This is the largest posX for side 0 and the smallest for side 1, and
     * count records how many times the extreme moved. Two moves or fewer restores the default end;
     * otherwise pass two finds the next extreme, skipping the unit that set the first one.
     */
    private static void updateOffsideLine(int side) {
        int start;
        Unit unit;
        start = side == 0 ? 5 + 6 : 0;
        Unit lastDefender = null;
        int limit = 0;
        int count = 0;
        int i = start + 5 + 6;
        while (i-- > start) {
            unit = MatchScreen.units[i];
            // For side 1 the XOR turns the test into posX <= limit, so a unit equal to the current
            // extreme still moves it and is counted.
            if ((side == 1) ^ (limit < unit.posX)) {
                if (!unit.dead) {
                    limit = unit.posX;
                    lastDefender = unit;
                    count++;
                }
            }
        }
        // Example for side 0: opponents at 3000, 5000 and 7000, met in that order, move the
        // extreme three times. count is 3, so the line comes from pass two. With only two such
        // moves, the line would go back to 13440 and column 32.
        if (count <= 2) {
            if (side == 0) {
                MatchScreen.offsideLine[0] = (105 << 7);
                MatchScreen.offsideColumn[0] = 32;
            } else {
                MatchScreen.offsideLine[1] = -((105 << 7));
                MatchScreen.offsideColumn[1] = 0;
            }
            return;
        }
        // Pass two restarts from 0 and ignores lastDefender, giving the second extreme; in the
        // example above that is 5000.
        limit = 0;
        i = start + 5 + 6;
        while (i-- > start) {
            unit = MatchScreen.units[i];
            if (unit != lastDefender && (side == 1) ^ (limit < unit.posX)) {
                if (!unit.dead) {
                    limit = unit.posX;
                }
            }
        }
        // For side 0 the line becomes the larger of that value and Camera.posX. For side 1 the XOR
        // makes it the smaller, and a tie takes Camera.posX.
        if ((side == 1) ^ (limit < Camera.posX)) {
            limit = Camera.posX;
        }
        MatchScreen.offsideLine[side] = limit;
        // Columns are 896 wide and counted from x = -14336. Example: a line at 5000 gives (5000 +
        // 14336) / 896 = 21 after integer division, and a line at 0 gives 16.
        MatchScreen.offsideColumn[side] = (limit + 14336) / 896;
    }

    /**
     * Takes the unit making the pass and does nothing once MatchScreen.offsidePlayer is set. Bit 1
     * is set on each teammate of the passer whose bit 0 from markOffside is set. It is cleared on
     * all other units, including the passer and every opponent.
     */
    public static final void freezeOffside(Unit passer) {
        if (MatchScreen.offsidePlayer != null) {
            return;
        }
        int i = MatchScreen.units.length;
        while (i-- > 0) {
            Unit unit = MatchScreen.units[i];
            if (unit != passer && unit.side == passer.side && (unit.offsideFlags & 1) != 0) {
                unit.offsideFlags |= 2;
            } else {
                unit.offsideFlags &= ~2;
            }
        }
        // keep the limit that was valid at the moment of the pass
        MatchScreen.offsideLine[passer.side + 2] = MatchScreen.offsideLine[passer.side];
    }

    /**
     * Records one foul per stoppage: any bit already set in MatchScreen.flags makes it return at
     * once. It stores the offender, or in screenModes with bit 0x10 or 0x04 the first unit of
     * MainCanvas.inactiveSide, plus the spot (x, y). It then chooses 512 or 1024, which the state
     * 3 body turns into state 14 (setupPenalty) or state 10 (setupFreeKick). Outside those
     * screenModes, severity may be lowered at random before 4096 or 2048 is added; state 3 sends
     * either one to state 4.
     */
    public static final void registerFoul(Unit offender, int x, int y, int severity) {
        int lenient;
        if (MatchScreen.flags != 0) {
            return;
        }
        if ((MainCanvas.screenMode & 0x14) != 0) {
            MatchScreen.attacker = MatchScreen.units[MainCanvas.inactiveSide * 11];
        } else {
            MatchScreen.attacker = offender;
        }
        MatchScreen.hitX = x;
        MatchScreen.hitY = y;
        // By De Morgan, 512 is chosen only when |y| < 5161 and the spot is past x = -9216 for a
        // side-0 offender or past 9216 for a side-1 offender; any other spot gives 1024. Example:
        // a side-1 offender at (10000, 0) gives 512, and at (10000, 6000) gives 1024.
        if (MatchScreen.hitY <= -5161
                || MatchScreen.hitY >= 5161
                || (MatchScreen.attacker.side != 0 || MatchScreen.hitX >= -9216)
                        && (MatchScreen.attacker.side != 1 || MatchScreen.hitX <= 9216)) {
            MatchScreen.flags = 1024;
        } else {
            MatchScreen.flags = 512;
        }
        if ((MainCanvas.screenMode & 0x14) == 0) {
            // lenient is 1 while the offending side's count in stats[12 + side] is below
            // MatchScreen.threshold. State 3 entry raises that count for each 0x600 stoppage.
            // Being lenient raises both downgrade chances.
            lenient = MatchScreen.stats[12 + offender.side] < MatchScreen.threshold ? 1 : 0;
            // The two downgrades chain, so a severity 2 can end at 0. Without leniency, severity 2
            // stays 2 in 50 of 100 draws, ends at 1 in 50 × 67 / 100 = 33.5, and reaches 0 in
            // 16.5. With leniency the first chance is 80 (40 << 1) and the second is 50.
            if (severity == 2) {
                if (MathUtil.nextInt(100) < (lenient != 0 ? (40 << 1) : 50)) {
                    severity = 1;
                }
            }
            if (severity == 1) {
                if (MathUtil.nextInt(100) < (lenient != 0 ? 50 : 33)) {
                    severity = 0;
                }
            }
            // The severity bit is ORed onto the 512/1024 bit, so the restart type and the severity
            // travel together. Leaving state 4, a 2048 on a unit whose cards already has bit 8 is
            // handled like 4096.
            if (severity == 2) {
                MatchScreen.flags |= 4096;
            } else if (severity == 1) {
                MatchScreen.flags |= 2048;
            }
        }
    }

    /**
     * The goal's slot is score[0] + score[1], the number of goals before this one, so score[side]
     * is raised only after the slot is filled. goalInfo holds two bytes per goal: the minute, with
     * bit 7 set past the limit, then the side credited. When side differs from scorer.side, the
     * caption gets text 166 in brackets.
     */
    public static final void recordGoal(int side, Unit scorer, int minute) {
        int index = MatchScreen.score[0] + MatchScreen.score[1];
        int length = MatchScreen.scorers.length;
        // Example: with 5 slots, a sixth goal has index 5, equal to length. scorers then grows to
        // 10 entries and goalInfo to (5 + 5) << 1 = 20 bytes, with both old contents copied over.
        // One step of five is enough because goals arrive one at a time.
        if (index >= length) {
            // grow the goal lists by five entries
            Unit[] oldScorers = MatchScreen.scorers;
            byte[] oldInfo = MatchScreen.goalInfo;
            MatchScreen.scorers = new Unit[length + 5];
            MatchScreen.goalInfo = new byte[length + 5 << 1];
            System.arraycopy(oldScorers, 0, MatchScreen.scorers, 0, length);
            System.arraycopy(oldInfo, 0, MatchScreen.goalInfo, 0, length << 1);
        }
        MatchScreen.scorers[index] = scorer;
        MatchScreen.goalInfo[index << 1] = (byte) minute;
        MatchScreen.goalInfo[(index << 1) + 1] = (byte) side;
        if (MainCanvas.screenMode == 64) {
            MatchScreen.caption = scorer.name;
        } else {
            // The caption shows the minute without bit 7, followed by an apostrophe, and adds " +"
            // when bit 7 is set. Example: 0x80 | 45 gives "name 45 ' +".
            MatchScreen.caption = scorer.name + ' ' + String.valueOf(minute & 0x7f) + " '";
            if ((minute & 0x80) != 0) {
                MatchScreen.caption = MatchScreen.caption + " +";
            }
        }
        if (side != scorer.side) {
            MatchScreen.caption = MatchScreen.caption + " (" + MainCanvas.TEXT_TABLE[166] + ')';
        }
        MatchScreen.score[side]++;
        // stats[side + 6] and stats[side + 3] are raised to the new score only when it exceeds
        // them, so they hold maxima. The inner check runs only when the first one grew.
        if (MatchScreen.stats[side + 6] < MatchScreen.score[side]) {
            MatchScreen.stats[side + 6] = MatchScreen.score[side];
            if (MatchScreen.stats[side + 3] < MatchScreen.score[side]) {
                MatchScreen.stats[side + 3] = MatchScreen.score[side];
            }
        }
        // setSides(side, true) gives teamSide to the side that conceded, which state 3 then sends
        // to kickoff.
        setSides(side, true);
        MatchScreen.trackUnit(scorer);
    }

    /**
     * One open-play tick. Causes for stopping play are checked in a fixed priority: a recorded
     * foul, a pending offsidePlayer, a nonzero Camera.zone, then the time limit. The first that
     * applies sets focusX/focusY for the restart and moves to state 3. Only when none applies are
     * both lines recomputed and then read by markOffside, which must come after them, before
     * Unit.stepAll moves everyone. MatchScreen.tick runs in every case.
     */
    private static void updatePlay() {
        if (MatchScreen.attacker != null) {
            MatchScreen.focusX = MatchScreen.hitX;
            MatchScreen.focusY = MatchScreen.hitY;
            MatchScreen.nextState = 3;
        } else if (MatchScreen.offsidePlayer != null) {
            // Bit 0x100 tells state 3 this stop was offside, and the restart spot is where
            // offsidePlayer stands.
            MatchScreen.flags |= 0x100;
            MatchScreen.focusX = MatchScreen.offsidePlayer.posX;
            MatchScreen.focusY = MatchScreen.offsidePlayer.posY;
            MatchScreen.nextState = 3;
        } else if (Camera.zone != 0) {
            MatchScreen.flags |= Camera.zone;
            MatchScreen.focusX = Camera.posX;
            MatchScreen.focusY = Camera.posY;
            MatchScreen.nextState = 3;
        } else if (MainCanvas.screenMode != 64 && MatchScreen.clock >= MatchScreen.limit + MatchScreen.addedTime
                && (Camera.posX > -4480 || MatchScreen.ballHolder != null && MatchScreen.ballHolder.side == 0)
                && (Camera.posX < 4480 || MatchScreen.ballHolder != null && MatchScreen.ballHolder.side == 1)) {
            MatchScreen.flags |= 0x2000;
            MatchScreen.focusX = Camera.posX;
            MatchScreen.focusY = Camera.posY;
            MatchScreen.nextState = 3;
        } else {
            updateOffsideLine(0);
            updateOffsideLine(1);
            markOffside(0);
            markOffside(1);
            Unit.stepAll();
        }
        MatchScreen.tick();
    }

    /**
     * Runs one tick of the state machine. When nextState differs, state takes its value before the
     * entry switch, so an entry that sets nextState again is handled on the next call. A plain
     * return in the body leaves subState unchanged. break stateSwitch, and in state 16 a break out
     * of the inner switch, reach the subState++ at the bottom. Image loading in state 0 can throw
     * IOException, which is passed to the caller.
     */
    public static final void update() throws IOException {
        if (MatchScreen.nextState != MatchScreen.state) {
            // leave the current state
            switch (MatchScreen.state) {
                case 0:
                    // Leaving the intro picks a random orientation and clears pitchImage before
                    // calling MainCanvas.collectGarbage.
                    setFlipped(MathUtil.nextInt(2) == 0);
                    MatchScreen.matchFlags |= 8;
                    MatchScreen.pitchImage = null;
                    MainCanvas.collectGarbage();
                    MatchScreen.camSpeed = 157;
                    MatchScreen.setOverlay(false);
                    break;
                case 1:
                    MatchScreen.stateTicks = 0;
                    // In screenMode 64, startClock is restored from MainCanvas.savedClock only
                    // while the inactive side has not scored.
                    if (MainCanvas.screenMode == 64 && MatchScreen.score[MainCanvas.inactiveSide] == 0) {
                        MatchScreen.startClock = MainCanvas.savedClock;
                    }
                    break;
                case 2:
                    // In screenMode 16 with no title showing, step 6 is finished when the goal bit
                    // for MainCanvas.activeSide is set. That is bit 8 for side 0 and bit 4 for
                    // side 1, the same bits state 3 entry uses to credit recordGoal. Otherwise the
                    // step restarts, unless the next state is 8.
                    if (16 == MainCanvas.screenMode && 0 == MainCanvas.titleTimer) {
                        if (6 == MatchScreen.step
                                && (0 == MainCanvas.activeSide && 0 != (MatchScreen.flags & 8)
                                        || 1 == MainCanvas.activeSide && 0 != (MatchScreen.flags & 4))) {
                            MatchScreen.finishStep();
                            break;
                        }
                        if (8 != MatchScreen.nextState) {
                            MatchScreen.restartStep();
                        }
                    }
                    break;
                case 3:
                    MatchScreen.lastTeamSide = MatchScreen.teamSide;
                    // Leaving a stoppage resets both side tables and offside state. resetSide runs
                    // for both sides unless the next state is 16 or 4.
                    UnitAi.initSideTable(0); UnitAi.initSideTable(1);
                    resetOffside();
                    if (MatchScreen.nextState != 16 && MatchScreen.nextState != 4) {
                        MatchScreen.resetSide(0);
                        MatchScreen.resetSide(1);
                    }
                    MatchScreen.setOverlay(false);
                    MatchScreen.matchFlags |= 8;
                    break;
                case 4:
                    MatchScreen.lastTeamSide = MatchScreen.teamSide;
                    // The dismissal case is 4096, or 2048 on a unit whose cards already has bit 8
                    // from an earlier 2048. That unit gets cards bit 0x10 and is marked dead.
                    if ((MatchScreen.flags & 0x1000) != 0
                            || (MatchScreen.flags & 0x800) != 0 && (MatchScreen.attacker.cards & 8) != 0) {
                        MatchScreen.attacker.cards |= 0x10;
                        MatchScreen.attacker.dead = true;
                        // Counts the 11 units from the unit's lane upward. Each dead unit lowers
                        // remaining, and the fifth dead one brings it to 6, failing the >= 7 test.
                        // Example: four dead units leave 7 and play goes on. The break below only
                        // leaves this while loop, so the link and swap handling still run.
                        int remaining = 11;
                        int k = MatchScreen.attacker.lane + 11;
                        while (k-- > MatchScreen.attacker.lane) {
                            if (!MatchScreen.units[k].dead || --remaining >= 7) {
                                continue;
                            }
                            // too few players left: the match is awarded to the other side
                            MatchScreen.score[MatchScreen.attacker.side] = 0;
                            MatchScreen.score[1 - MatchScreen.attacker.side] = 3;
                            // matchFlags keeps bits 0x3c and stores the other side, 1 minus the
                            // offender's side, in its low bits; scorers[0] is cleared. screenMode
                            // 64 leaves through Popup 70 instead of state 16.
                            MatchScreen.matchFlags = MatchScreen.matchFlags & 0x3c | 1 - MatchScreen.attacker.side;
                            MatchScreen.scorers[0] = null;
                            if (MainCanvas.screenMode != 64) {
                                MatchScreen.nextState = 16;
                            } else {
                                Popup.navigate(70);
                            }
                            break;
                        }
                        // A unit in linkState 2 is unlinked from its partner on both ends, and
                        // MainCanvas.unlinkCount records the break.
                        if (MatchScreen.attacker.linkState == 2) {
                            MatchScreen.attacker.partner.partner = null;
                            MatchScreen.attacker.partner.linkState = 0;
                            MatchScreen.attacker.partner = null;
                            MatchScreen.attacker.linkState = 0;
                            MainCanvas.unlinkCount++;
                        }
                        // With status bit 0 set, the dismissed unit is swapped through
                        // MainCanvas.swapPlayers with the first non-dead entry of
                        // MainCanvas.players, searched from base 0 (side 0) or 16 (side 1) over n
                        // = 0..10. The dismissed unit is now dead, so it cannot be chosen.
                        if ((MatchScreen.attacker.status & 1) != 0) {
                            int base;
                            if (MatchScreen.attacker.side == 0) {
                                base = 0;
                            } else {
                                base = 16;
                            }
                            for (int n = 0; n < 11; n++) {
                                Unit reserve = MainCanvas.players[n + base];
                                if (!reserve.dead) {
                                    MainCanvas.swapPlayers(MatchScreen.attacker.index, reserve.index);
                                    break;
                                }
                            }
                        }
                    } else {
                        // Otherwise cards bit 8 records this 2048, so that a later one escalates,
                        // and the unit plays action 32 or 17 according to status bit 0.
                        MatchScreen.attacker.cards |= 8;
                        if ((MatchScreen.attacker.status & 1) != 0) {
                            MatchScreen.attacker.setAction(32, true);
                        } else {
                            MatchScreen.attacker.setAction(17, true);
                        }
                    }
                    // Whatever the outcome, the ball is released, following goes back to automatic
                    // and both sides are reset.
                    MatchScreen.releaseBall();
                    MatchScreen.followUnit = null;
                    MatchScreen.resetSide(0);
                    MatchScreen.resetSide(1);
                    MatchScreen.autoFollow = true;
                    break;
                case 5:
                    MatchScreen.lastTeamSide = MatchScreen.teamSide;
                    break;
                case 6:
                    MatchScreen.focusUnit = null;
                    break;
                case 9:
                    MatchScreen.resetPlay();
                    break;
                case 10:
                    // Leaving a free kick clears focusUnit outside screenMode 32, so the next
                    // setupFreeKick picks its own kicker. screenMode 32 keeps focusUnit, and state
                    // 10 entry passes it back in.
                    if (MainCanvas.screenMode != 32) {
                        MatchScreen.focusUnit = null;
                    }
                    MatchScreen.camPos = null;
                    MatchScreen.camSpeed = 157;
                    break;
                case 13:
                    // Moves to the next playPositions row only after a goal (flags 0xc) and while
                    // a row remains, resetting attempts to 1. Otherwise the same row is tried
                    // again through state 11.
                    if (MatchScreen.playIndex < MatchScreen.playCount - 1 && (MatchScreen.flags & 0xc) != 0) {
                        MatchScreen.attempts = 1;
                        MatchScreen.playIndex++;
                    }
                    MatchScreen.focusUnit.setState(0);
                    break;
                case 14:
                    MatchScreen.focusUnit = null;
                    break;
                case 16:
                    MatchScreen.matchFlags |= 8;
                    MainCanvas.collectGarbage();
                    break;
                default:
                    break;
            }
            MatchScreen.prevState = MatchScreen.state;
            // enter the new state
            switch (MatchScreen.state = MatchScreen.nextState) {
                case 0: {
                    MainCanvas.setTitle(0, 3);
                    // The layout byte picked by STATE_FLAGS[14] gives the introPath row in bit 0
                    // and the orientation in bit 1; with bit 1 clear the pitch is flipped.
                    byte layout = MatchScreen.layouts[MainCanvas.STATE_FLAGS[14]];
                    MatchScreen.layoutIndex = layout & 1;
                    setFlipped((layout & 2) != 2);
                    // The image is loaded between openResource and closeResource.
                    // Image.createImage throws IOException if the resource cannot be read.
                    MainCanvas.openResource("/u");
                    MatchScreen.pitchImage = Image.createImage("/img/lorong.png");
                    MainCanvas.closeResource();
                    // Row layoutIndex of introPath holds x, y pairs. Entries 0-1 are the starting
                    // follow point and 2-3 the first target. Pairs 4-5, 6-7, 8-9 and 10-11 are the
                    // targets the state 0 body moves to in turn.
                    MatchScreen.lastX = MatchScreen.introPath[MatchScreen.layoutIndex][0];
                    MatchScreen.lastY = MatchScreen.introPath[MatchScreen.layoutIndex][1];
                    MatchScreen.followUnit = null;
                    MatchScreen.camPos = new int[2];
                    MatchScreen.camPos[0] = MatchScreen.introPath[MatchScreen.layoutIndex][2];
                    MatchScreen.camPos[1] = MatchScreen.introPath[MatchScreen.layoutIndex][3];
                    MatchScreen.setTracking(false);
                    MatchScreen.subState = 0;
                    Camera.place(0, 0, 36, true);
                    Unit.setSpeedCap(115);
                    int k = MatchScreen.units.length;
                    while (k-- > 0) {
                        MatchScreen.units[k].setAction(12, true);
                    }
                    // Only the low two bits of matchFlags survive; the forfeit and shootout code
                    // keep the winning side there.
                    MatchScreen.matchFlags &= 3;
                    MusicMidlet.playTrack(9, true);
                    MatchScreen.hudVisible = false;
                    MatchScreen.radarVisible = false;
                    break;
                }
                case 1: {
                    // In screenMode 16, the inactive side kicks off from step 7 onward and the
                    // active side before that, and STATE_FLAGS[20] records 3 or 1 accordingly.
                    // After prepareTeams, skills[5] of the inactive side's first unit is cleared.
                    if (16 == MainCanvas.screenMode) {
                        if (7 <= MatchScreen.step) {
                            MainCanvas.STATE_FLAGS[20] = 3;
                            MatchScreen.teamSide = MainCanvas.inactiveSide;
                            MatchScreen.kickoffSide = MainCanvas.inactiveSide;
                            MatchScreen.otherSide = MainCanvas.activeSide;
                        } else {
                            MainCanvas.STATE_FLAGS[20] = 1;
                            MatchScreen.teamSide = MainCanvas.activeSide;
                            MatchScreen.kickoffSide = MainCanvas.activeSide;
                            MatchScreen.otherSide = MainCanvas.inactiveSide;
                        }
                        MatchScreen.prepareTeams(false, true);
                        MatchScreen.units[11 * MainCanvas.inactiveSide].skills[5] = 0;
                    }
                    Camera.place(0, 0, 36, true);
                    MatchScreen.followUnit = null;
                    MatchScreen.camPos = null;
                    MatchScreen.lastX = 0;
                    MatchScreen.lastY = 0;
                    // Value 2 in kickoffSide is set when a period ends, and it swaps the kicking
                    // side and the orientation once. XOR with 3 clears that bit and flips the low
                    // bit, so 2 becomes 1 and 3 becomes 0.
                    if ((MatchScreen.kickoffSide & 2) != 0) {
                        setSides(MatchScreen.kickoffSide ^= 3, false);
                        setFlipped(!MatchScreen.flipped);
                    }
                    Unit.setDirection(0, -8704, 0, 8704, 0);
                    Unit.setDirection(0, 8704, 0, -8704, 1);
                    UnitAi.setBallClearance(2342, 0);
                    UnitAi.setBallClearance(2342, 1);
                    Unit.setTeamStance(80, 0);
                    Unit.setTeamStance(80, 1);
                    Unit.setSpeedCap(115);
                    // The formation boxes split at x = 0: side 0 uses [-6720, 0] and side 1 uses
                    // [0, 6720]. The y limits are Unit.bounds values shifted left by 8.
                    UnitAi.applyFormationOffsets(0, -6720, 0, Unit.bounds[0][3] << 8, -Unit.bounds[0][3] << 8);
                    UnitAi.applyFormationOffsets(1, 0, 6720, Unit.bounds[1][3] << 8, -Unit.bounds[1][3] << 8);
                    int k = MatchScreen.units.length;
                    while (k-- > 0) {
                        MatchScreen.units[k].setAction(24, true);
                        MatchScreen.units[k].ready = true;
                    }
                    // teamSide's two units are ordered so that pair[0] has the smaller spawnY.
                    // pair[0] takes action 4 when teamSide is activeSide and 22 otherwise, and
                    // pair[1] takes 23. Both entries must be non-null.
                    Unit[] pair = MatchScreen.findUnits(MatchScreen.teamSide, 2, 63, false, true);
                    if (pair[0].spawnY > pair[1].spawnY) {
                        Unit swap = pair[0];
                        pair[0] = pair[1];
                        pair[1] = swap;
                    }
                    if (MainCanvas.activeSide == MatchScreen.teamSide) {
                        pair[0].setAction(4, true);
                    } else {
                        pair[0].setAction(22, true);
                    }
                    pair[1].setAction(23, true);
                    MatchScreen.trackUnit(pair[0]);
                    MatchScreen.trackUnit(MatchScreen.findUnit(MatchScreen.otherSide, 1, false, true));
                    // The other side's pair is moved only when both exist and neither has status
                    // bit 0. They go to x ±768 and ±512, negative for side 0, and y ±2854.
                    Unit[] rivals = MatchScreen.findUnits(MatchScreen.otherSide, 2, 63, false, true);
                    if (rivals[0] != null && rivals[1] != null
                            && ((rivals[0].status | rivals[1].status) & 1) == 0) {
                        if (rivals[0].spawnY > rivals[1].spawnY) {
                            Unit swap = rivals[0];
                            rivals[0] = rivals[1];
                            rivals[1] = swap;
                        }
                        if (MatchScreen.otherSide == 0) {
                            rivals[0].spawnX = -768;
                            rivals[1].spawnX = -512;
                        } else {
                            rivals[0].spawnX = 768;
                            rivals[1].spawnX = 512;
                        }
                        rivals[0].spawnY = -2854;
                        rivals[1].spawnY = 2854;
                    }
                    Unit keeper;
                    // When teamSide is activeSide, otherSide's mask-193 unit, if any, gets spawnY
                    // 0.
                    if (MainCanvas.activeSide == MatchScreen.teamSide
                            && (keeper = MatchScreen.findUnit(MatchScreen.otherSide, 193, false, false)) != null) {
                        keeper.spawnY = 0;
                    }
                    if (MainCanvas.screenMode != 16) {
                        // Title 126 appears only when mode 2 starts at clock 0, and other kickoffs
                        // show 240. screenMode 16 skips the title, music and autoFollow.
                        if (MatchScreen.mode == 2 && MatchScreen.clock == 0) {
                            MainCanvas.setTitle(126, 0);
                        } else {
                            MainCanvas.setTitle(240, 0);
                        }
                        MusicMidlet.playTrack(3, false);
                        MatchScreen.autoFollow = true;
                    }
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = true;
                    break;
                }
                case 2:
                    // Entering open play clears flags and the stored offender. registerFoul
                    // returns while any flag is set, so this lets it record again.
                    MatchScreen.flags = 0;
                    MatchScreen.attacker = null;
                    Unit.setTeamStance(66, 0);
                    Unit.setTeamStance(66, 1);
                    Unit.setSpeedCap(MatchScreen.aiLevels[0]);
                    // When screenMode has bit 0x10 or 0x04, offside state is reset instead of
                    // setting playActive.
                    if ((MainCanvas.screenMode & 0x14) != 0) {
                        resetOffside();
                    } else {
                        MatchScreen.playActive = true;
                    }
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = true;
                    break;
                case 3:
                    MatchScreen.playActive = false;
                    // Bits 0xc mark a goal. When screenMode has bit 0x10 or 0x04, only a 52-tick
                    // wait and setSides(activeSide, false) happen. Both goal paths break before
                    // the speed cap at the end of this case.
                    if (0 != (MatchScreen.flags & 0xc)) {
                        if ((MainCanvas.screenMode & 0x14) != 0) {
                            MatchScreen.subTimer = 52;
                            setSides(MainCanvas.activeSide, false);
                            break;
                        }
                        MatchScreen.replayLength = 13;
                        int played;
                        if (MatchScreen.clock < MatchScreen.limit) {
                            played = MatchScreen.clock;
                        } else {
                            played = MatchScreen.limit;
                        }
                        // The minute comes from the capped clock: played * divisor / 780, plus 90
                        // from mode 2 on, because setPhase restarts clock at 0 there. Example with
                        // divisor 1: clock 14040 gives 18, then 19 since the limit has not been
                        // reached.
                        int minute = played * MatchScreen.divisor / 780;
                        if (MatchScreen.mode > 1) {
                            minute += 90;
                        }
                        // bit 7 marks a goal in added time
                        if (MatchScreen.clock < MatchScreen.limit) {
                            minute++;
                        } else {
                            minute |= 0x80;
                        }
                        Unit scorer;
                        // The scorer is ballHolder if there is one, else lastToucher. Flags bit 4
                        // credits side 1, and otherwise side 0 is credited.
                        if (MatchScreen.ballHolder != null) {
                            scorer = MatchScreen.ballHolder;
                        } else {
                            scorer = MatchScreen.lastToucher;
                        }
                        if ((MatchScreen.flags & 4) != 0) {
                            recordGoal(1, scorer, minute);
                        } else {
                            recordGoal(0, scorer, minute);
                        }
                        MatchScreen.subTimer = 117;
                        MusicMidlet.stopTrack();
                        MusicMidlet.playTrack(9, false);
                        MatchScreen.storeReplay();
                        break;
                    }
                    // For fouls (0x200 or 0x400), stats[12 + side] of the offender goes up by one,
                    // and registerFoul reads that count for leniency.
                    if (0 != (MatchScreen.flags & 0x600)) {
                        MusicMidlet.playTrack(4, false);
                        MainCanvas.setTitle(138, 0);
                        MatchScreen.subTimer = 52;
                        MatchScreen.stats[12 + MatchScreen.attacker.side]++;
                    } else if (MainCanvas.screenMode != 64 && MatchScreen.clock >= MatchScreen.limit) {
                        if (MatchScreen.mode != 3 && MatchScreen.mode != 1) {
                            MusicMidlet.playTrack(5, false);
                            MainCanvas.setTitle(168, 0);
                        } else {
                            MusicMidlet.playTrack(6, false);
                            MainCanvas.setTitle(122, 0);
                        }
                        MatchScreen.subTimer = 58;
                    } else if (MainCanvas.screenMode == 64 && MatchScreen.elapsed > 3900) {
                        MainCanvas.setTitle(13, 0);
                        MatchScreen.subTimer = 58;
                    } else if (0 != (MatchScreen.flags & 0x100)) {
                        MusicMidlet.playTrack(4, false);
                        MainCanvas.setTitle(305, 0);
                        MatchScreen.subTimer = 52;
                        MatchScreen.stats[15 + MatchScreen.offsidePlayer.side]++;
                    } else if (0 != (MatchScreen.flags & 3)) {
                        if ((MainCanvas.screenMode & 0x14) != 0) {
                            MatchScreen.attacker = MatchScreen.units[MainCanvas.inactiveSide * 11];
                            MatchScreen.subTimer = 52;
                        } else {
                            MatchScreen.attacker = MatchScreen.lastToucher;
                            MatchScreen.subTimer = 52;
                        }
                        MusicMidlet.playTrack(4, false);
                        MainCanvas.setTitle(369, 0);
                    } else if (0 != (MatchScreen.flags & 0x30)) {
                        if ((MainCanvas.screenMode & 0x14) != 0) {
                            MatchScreen.attacker = MatchScreen.units[MainCanvas.inactiveSide * 11];
                            MatchScreen.subTimer = 52;
                        } else {
                            MatchScreen.attacker = MatchScreen.lastToucher;
                            MatchScreen.subTimer = 52;
                        }
                        MusicMidlet.playTrack(4, false);
                        if ((0 != (MatchScreen.flags & 0x10)) ^ (0 != MatchScreen.attacker.side)) {
                            MainCanvas.setTitle(86, 0);
                        } else {
                            MainCanvas.setTitle(164, 0);
                        }
                    }
                    // Every non-goal path caps speed at 46.
                    Unit.setSpeedCap(46);
                    break;
                case 4:
                    // The offender is taken off automatic follow, stopped and placed 768 further
                    // from x = 0 than the spot: focusX + 768 when focusX > 0, else focusX - 768.
                    // The unit is then tracked while beginReplay runs, with 52 ticks set.
                    MatchScreen.autoFollow = false;
                    MatchScreen.followUnit = MatchScreen.attacker;
                    MatchScreen.attacker.setState(-1);
                    MatchScreen.attacker.velX = 0;
                    MatchScreen.attacker.velY = 0;
                    if (MatchScreen.focusX > 0) {
                        MatchScreen.attacker.posX = MatchScreen.focusX + 768;
                    } else {
                        MatchScreen.attacker.posX = MatchScreen.focusX - 768;
                    }
                    MatchScreen.attacker.posY = MatchScreen.focusY;
                    MatchScreen.attacker.setAction(29, true);
                    UnitAi.setBallClearance(1280, 0);
                    UnitAi.setBallClearance(1280, 1);
                    Unit.setTeamStance(98, 0);
                    Unit.setTeamStance(98, 1);
                    Unit.setSpeedCap(46);
                    MatchScreen.trackUnit(MatchScreen.attacker);
                    MatchScreen.beginReplay();
                    MatchScreen.subTimer = 52;
                    break;
                case 5:
                    // Scores the kick just taken. In mode 4, score[4 + teamSide] drops once per
                    // kick. score[2 + teamSide] keeps goals in its low byte, plus two bits per
                    // round from bit 8: 1 for a goal and 2 otherwise. Example: a goal in round 2
                    // adds 1 and 1 << (8 + 4).
                    MatchScreen.subTimer = 39;
                    if (MatchScreen.mode == 4) {
                        MatchScreen.score[4 + MatchScreen.teamSide]--;
                        if ((MatchScreen.flags & 0xc) != 0) {
                            MatchScreen.score[2 + MatchScreen.teamSide]++;
                            MatchScreen.score[2 + MatchScreen.teamSide] += 1 << 8 + (MatchScreen.round << 1);
                        } else {
                            MatchScreen.score[2 + MatchScreen.teamSide] += 2 << 8 + (MatchScreen.round << 1);
                        }
                        // The result is decided once one side's goals exceed the other side's
                        // goals plus the other's score[4] or score[5] counter. matchFlags then
                        // keeps bit 8, sets 0x10 and puts the winner in bit 0.
                        if ((MatchScreen.score[2] & 0xff) > (MatchScreen.score[3] & 0xff) + MatchScreen.score[5]) {
                            MatchScreen.matchFlags = MatchScreen.matchFlags & 8 | 0x10;
                        } else if ((MatchScreen.score[2] & 0xff) + MatchScreen.score[4] < (MatchScreen.score[3] & 0xff)) {
                            MatchScreen.matchFlags = MatchScreen.matchFlags & 8 | 1 | 0x10;
                        }
                    } else {
                        // In other modes, score[4 + teamSide] counts goals and bit 0x40000 or
                        // 0x80000 marks the kick. These are bits 18 and 19, the slot that round 5
                        // would use in mode 4. After side 1 has kicked, unequal counts decide the
                        // winner.
                        if ((MatchScreen.flags & 0xc) != 0) {
                            MatchScreen.score[4 + MatchScreen.teamSide]++;
                            MatchScreen.score[2 + MatchScreen.teamSide] |= 0x40000;
                        } else {
                            MatchScreen.score[2 + MatchScreen.teamSide] |= 0x80000;
                        }
                        if (MatchScreen.teamSide == 1 && MatchScreen.score[4] != MatchScreen.score[5]) {
                            if (MatchScreen.score[4] > MatchScreen.score[5]) {
                                MatchScreen.matchFlags = MatchScreen.matchFlags & 8 | 0x10;
                            } else {
                                MatchScreen.matchFlags = MatchScreen.matchFlags & 8 | 1 | 0x10;
                            }
                        }
                    }
                    // Unless screenMode is 128 or matchFlags bit 2 is set, the match ends at once
                    // through state 16; otherwise the current taker plays action 37.
                    if (MainCanvas.screenMode != 128 && (MatchScreen.matchFlags & 2) == 0) {
                        MatchScreen.nextState = 16;
                        break;
                    }
                    MatchScreen.currentTaker().setAction(37, true);
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = false;
                    break;
                case 6: {
                    MatchScreen.camPos = new int[2];
                    int cornerX;
                    // Bit 0x10 puts the corner at negative x and 0x40 at positive y. camPos is
                    // allocated here because setupCorner writes into it. Each entry also adds one
                    // to stats[9 + teamSide].
                    if ((MatchScreen.flags & 0x10) != 0) {
                        cornerX = -13259;
                        MatchScreen.camPos[0] = -12928;
                    } else {
                        cornerX = 13259;
                        MatchScreen.camPos[0] = 12928;
                    }
                    int cornerY;
                    if ((MatchScreen.flags & 0x40) != 0) {
                        cornerY = 8523;
                        MatchScreen.camPos[1] = 5888;
                    } else {
                        cornerY = -8523;
                        MatchScreen.camPos[1] = -7936;
                    }
                    Camera.place(cornerX, cornerY, 36, true);
                    if (MatchScreen.teamSide == 0) {
                        MatchScreen.camOffset[0] = 12160;
                    } else {
                        MatchScreen.camOffset[0] = -12160;
                    }
                    MatchScreen.camOffset[1] = 0;
                    MatchScreen.stats[9 + MatchScreen.teamSide]++;
                    setupCorner(null);
                    MusicMidlet.playTrack(4, false);
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = true;
                    break;
                }
                case 7: {
                    int goalX;
                    if ((MatchScreen.flags & 0x10) != 0) {
                        goalX = -12032;
                    } else {
                        goalX = 12032;
                    }
                    int goalY;
                    if ((MatchScreen.flags & 0x40) != 0) {
                        goalY = 2345;
                    } else {
                        goalY = -2345;
                    }
                    Camera.place(goalX, goalY, 36, true);
                    Unit.setSpeedCap(153);
                    // teamSide's mask-254 unit takes action 9 and tracking when teamSide is
                    // activeSide, and 34 otherwise. Every other unit takes 21.
                    Unit keeper = MatchScreen.findUnit(MatchScreen.teamSide, 254, false, true);
                    int k = MatchScreen.units.length;
                    while (k-- > 0) {
                        if (MatchScreen.units[k] != keeper) {
                            MatchScreen.units[k].setAction(21, true);
                            continue;
                        }
                        if (MatchScreen.teamSide == MainCanvas.activeSide) {
                            MatchScreen.units[k].setAction(9, true);
                            MatchScreen.trackUnit(MatchScreen.units[k]);
                            continue;
                        }
                        MatchScreen.units[k].setAction(34, true);
                    }
                    UnitAi.applyFormationOffsets(0, -4480, 2240, Unit.bounds[0][3] << 8, -Unit.bounds[0][3] << 8);
                    UnitAi.applyFormationOffsets(1, -2240, 4480, Unit.bounds[1][3] << 8, -Unit.bounds[1][3] << 8);
                    Unit.scatterUnits();
                    Unit defender;
                    // The mask-251 unit moves to x = -8064 for teamSide 0 or 8064 for teamSide 1.
                    // Its y becomes ±4352, keeping the sign of its current y, unless it is the
                    // same unit as the mask-254 one.
                    if ((defender = MatchScreen.findUnit(MatchScreen.teamSide, 251, false, true)) != keeper) {
                        if (MatchScreen.teamSide == 0) {
                            defender.posX = -8064;
                        } else {
                            defender.posX = 8064;
                        }
                        if (defender.posY > 0) {
                            defender.posY = 4352;
                        } else {
                            defender.posY = -4352;
                        }
                    }
                    MusicMidlet.playTrack(4, false);
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = true;
                    break;
                }
                case 8: {
                    MatchScreen.lastTeamSide = MatchScreen.teamSide;
                    // kickLines[teamSide][0] gives the x of both direction lines. teamSide 0 runs
                    // them from y 8704 to -8704 for both sides, and teamSide 1 the other way.
                    int line = MatchScreen.kickLines[MatchScreen.teamSide][0];
                    if (MatchScreen.teamSide == 0) {
                        Unit.setDirection(line, 8704, line, -8704, 0);
                        Unit.setDirection(line, 8704, line, -8704, 1);
                    } else {
                        Unit.setDirection(line, -8704, line, 8704, 0);
                        Unit.setDirection(line, -8704, line, 8704, 1);
                    }
                    Unit.setTeamStance(82, 0);
                    Unit.setTeamStance(82, 1);
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = true;
                    break;
                }
                case 9:
                    // Flags bit 2 places the camera at y = -8864 and the marker at y = -4352;
                    // otherwise these are 9120 and 8704. The marker's x is always focusX - 3360.
                    if ((MatchScreen.flags & 2) != 0) {
                        Camera.place(MatchScreen.focusX, -8864, 512, true);
                        Unit.setDirection(-13440, -8448, 13440, -8448, MatchScreen.teamSide);
                        MatchScreen.setMarker(MatchScreen.focusX - 3360, -4352);
                    } else {
                        Camera.place(MatchScreen.focusX, 9120, 512, true);
                        Unit.setDirection(13440, 8192, -13440, 8192, MatchScreen.teamSide);
                        MatchScreen.setMarker(MatchScreen.focusX - 3360, 8704);
                    }
                    UnitAi.setBallClearance(2432, MatchScreen.otherSide);
                    Unit.setTeamStance(98, MatchScreen.otherSide);
                    UnitAi.setBallClearance(1792, MatchScreen.teamSide);
                    Unit.setTeamStance(114, MatchScreen.teamSide);
                    Unit.setSpeedCap(80);
                    // When teamSide is activeSide, the three mask-193 takers get action 5,
                    // tracking and action 26, and controlledUnit is placed with placeAt(768,
                    // 1280). Up to two otherSide units are placed at y one greater than those
                    // spots. Otherwise takers[1] takes that spot and controlledUnit goes to (0,
                    // 2432).
                    if (MatchScreen.teamSide == MainCanvas.activeSide) {
                        Unit[] takers = MatchScreen.findUnits(MatchScreen.teamSide, 3, 193, false, true);
                        takers[0].setAction(5, true);
                        MatchScreen.trackUnit(takers[1]);
                        MatchScreen.controlledUnit.placeAt(768, 1280);
                        MatchScreen.controlledUnit.setAction(6, true);
                        takers[2].placeAt(-768, 3840);
                        takers[2].setAction(26, true);
                        Unit[] markers = MatchScreen.findUnits(MatchScreen.otherSide, 2, 193, false, false);
                        if (markers[0] != null) {
                            markers[0].placeAt(768, 1281);
                        }
                        if (markers[1] != null) {
                            markers[1].placeAt(-768, 3841);
                        }
                    } else {
                        Unit[] takers = MatchScreen.findUnits(MatchScreen.teamSide, 3, 193, false, true);
                        takers[0].setAction(25, true);
                        takers[1].placeAt(768, 1280);
                        takers[1].setAction(27, true);
                        takers[2].placeAt(-768, 3840);
                        takers[2].setAction(26, true);
                        MatchScreen.trackUnit(MatchScreen.findUnit(MatchScreen.otherSide, 193, false, true));
                        MatchScreen.controlledUnit.placeAt(0, 2432);
                        MatchScreen.controlledUnit.setAction(6, true);
                    }
                    MusicMidlet.playTrack(4, false);
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = false;
                    break;
                case 10:
                    // Leaving states 6, 10 (outside screenMode 32) and 14 clears focusUnit, and
                    // setupFreeKick then picks a kicker itself.
                    setupFreeKick(MatchScreen.focusUnit);
                    MainCanvas.setTitle(152, 0);
                    MusicMidlet.playTrack(4, false);
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = true;
                    break;
                case 11: {
                    if (MatchScreen.selection != -1) {
                        // the taker chosen in 68
                        MatchScreen.focusUnit = MainCanvas.players[MatchScreen.selection];
                    }
                    // Prepares the next attempt at playPositions[playIndex]. Ball ownership is
                    // cleared, the orientation is fixed and side 0 restarts. The row's first two
                    // values become both the follow point and the spot that setupFreeKick reads
                    // when the state 11 body moves on to state 10.
                    MatchScreen.autoFollow = false;
                    MatchScreen.lastToucher = null;
                    MatchScreen.ballHolder = null;
                    Unit.setDirection(0, -8704, 0, 8704, 0);
                    Unit.setDirection(0, 8704, 0, -8704, 1);
                    setFlipped(false);
                    MatchScreen.lastX = MatchScreen.playPositions[MatchScreen.playIndex][0];
                    MatchScreen.lastY = MatchScreen.playPositions[MatchScreen.playIndex][1];
                    MatchScreen.focusX = MatchScreen.lastX;
                    MatchScreen.focusY = MatchScreen.lastY;
                    UnitAi.initSideTable(0); UnitAi.initSideTable(1);
                    setSides(0, false);
                    resetOffside();
                    MatchScreen.setOverlay(false);
                    int k = MatchScreen.units.length;
                    while (k-- > 0) {
                        Unit unit = MatchScreen.units[k];
                        if ((unit.status & 1) != 0) {
                            unit.setAction(32, true);
                            continue;
                        }
                        unit.setAction(17, true);
                    }
                    // startClock and elapsed restart at 0 for each attempt.
                    MatchScreen.startClock = 0;
                    MatchScreen.elapsed = 0;
                    MatchScreen.playActive = true;
                    break;
                }
                case 12:
                    // Works like entering state 2, but always resets offside and puts focusUnit in
                    // state -1.
                    MatchScreen.flags = 0;
                    MatchScreen.attacker = null;
                    Unit.setTeamStance(66, 0);
                    Unit.setTeamStance(66, 1);
                    Unit.setSpeedCap(MatchScreen.aiLevels[0]);
                    resetOffside();
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = true;
                    MatchScreen.focusUnit.setState(-1);
                    break;
                case 13:
                    MatchScreen.subTimer = 52;
                    break;
                case 14:
                    MatchScreen.lastTeamSide = MatchScreen.teamSide;
                    // lastTeamSide is recorded before setupPenalty picks a kicker afresh with a
                    // null focus.
                    setupPenalty(null);
                    MainCanvas.setTitle(153, 0);
                    MusicMidlet.playTrack(4, false);
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = false;
                    break;
                case 15: {
                    MatchScreen.lastTeamSide = MatchScreen.teamSide;
                    MatchScreen.flags = 0;
                    MatchScreen.attacker = null;
                    // The pitch is flipped when side 1 takes the kick. Units line up by slot at x
                    // = slot * 256 - 1536 + nextInt(256), so slot 6 starts at 0. Side 0 stands at
                    // positive y from 256, and side 1 at negative y from -256.
                    setFlipped(MatchScreen.teamSide == 1);
                    int k = MatchScreen.units.length;
                    while (k-- > 0) {
                        Unit unit = MatchScreen.units[k];
                        unit.posX = (unit.slot << 8) - 1536 + MathUtil.nextInt(256);
                        if (unit.side == 0) {
                            unit.posY = 256 + MathUtil.nextInt(1024);
                        } else {
                            unit.posY = -256 - MathUtil.nextInt(1024);
                        }
                        unit.setAction(29, true);
                    }
                    Unit taker;
                    MatchScreen.placePenalty(taker = MatchScreen.currentTaker());
                    // Title 310 shows only before the first kick of a mode 4 shootout (teamSide 0,
                    // round 0), outside screenMode 128.
                    if (MainCanvas.screenMode != 128 && MatchScreen.mode == 4 && MatchScreen.teamSide == 0
                            && MatchScreen.round == 0) {
                        MainCanvas.setTitle(310, 0);
                    }
                    MusicMidlet.playTrack(4, false);
                    MatchScreen.caption = taker.name;
                    MatchScreen.setTracking(true);
                    MatchScreen.hudVisible = true;
                    MatchScreen.radarVisible = false;
                    break;
                }
                case 16:
                    // screenMode 128 shows stats, sets matchFlags bit 2 and jumps to subState 7
                    // with 52 ticks. If bit 2 is already set, only a 13-tick wait runs. Otherwise
                    // the camera follows Unit.referee, and subState is 0 when the winner bits
                    // equal activeSide, 2 outside modes 4 and 5, and 1 in those modes.
                    if (MainCanvas.screenMode == 128) {
                        MatchScreen.showStats();
                        MatchScreen.subTimer = 52;
                        MatchScreen.subState = 7;
                        MatchScreen.matchFlags |= 2;
                        break;
                    }
                    if ((MatchScreen.matchFlags & 2) != 0) {
                        MusicMidlet.playTrack(9, true);
                        MatchScreen.subTimer = 13;
                        MatchScreen.subState = 7;
                        break;
                    }
                    MusicMidlet.playTrack(9, true);
                    MatchScreen.storeReplay();
                    MatchScreen.followUnit = Unit.referee;
                    MatchScreen.fadeLevel = 98;
                    if ((MatchScreen.matchFlags & 3) == MainCanvas.activeSide) {
                        MatchScreen.subState = 0;
                        MainCanvas.openResource("/u");
                        MainCanvas.closeResource();
                    } else if (MatchScreen.mode != 4 && MatchScreen.mode != 5) {
                        MatchScreen.subState = 2;
                    } else {
                        MatchScreen.subState = 1;
                    }
                    // Keeps bits 0x33, dropping 4 and 8.
                    MatchScreen.matchFlags &= 0x33;
                    MatchScreen.hudVisible = false;
                    MatchScreen.radarVisible = false;
                    break;
                default:
                    break;
            }
        }
        // run the current state; breaking out of this switch advances the sub state
        stateSwitch: switch (MatchScreen.state) {
            case 0:
                // Input bit 0x20 in inputState[4] skips to subState 9 with 3 ticks left, unless
                // the final countdown is already at 3 or less.
                if ((MatchScreen.subState < 9 || MatchScreen.subTimer > 3) && (MainCanvas.inputState[4] & 0x20) != 0) {
                    MatchScreen.subTimer = 3;
                    MatchScreen.subState = 9;
                }
                switch (MatchScreen.subState) {
                    case 0:
                    case 1:
                    case 5:
                    case 8:
                        // subStates 0, 1, 5 and 8 wait until lastX/lastY are within 157 of camPos
                        // and then advance. Only the step to 1 sets the next target, introPath
                        // 4-5. The break here leaves the inner switch and returns, so it never
                        // reaches the bottom increment.
                        if (MathUtil.approxLength(MatchScreen.camPos[0] - MatchScreen.lastX,
                                        MatchScreen.camPos[1] - MatchScreen.lastY) < 157
                                && ++MatchScreen.subState == 1) {
                            MatchScreen.camPos[0] = MatchScreen.introPath[MatchScreen.layoutIndex][4];
                            MatchScreen.camPos[1] = MatchScreen.introPath[MatchScreen.layoutIndex][5];
                            return;
                        }
                        break;
                    // Waits for the first non-dead unit of walkOutOrder among units 11 to 21 to
                    // pass waypoint 1. The camera then heads to introPath 6-7 at the slower
                    // camSpeed 118.
                    case 2: {
                        int k = 0;
                        while (k < Unit.walkOutOrder.length) {
                            Unit unit = MatchScreen.units[11 + Unit.walkOutOrder[k]];
                            if (unit.dead) {
                                k++;
                                continue;
                            }
                            if (unit.waypoint > 1) {
                                MatchScreen.camPos[0] = MatchScreen.introPath[MatchScreen.layoutIndex][6];
                                MatchScreen.camPos[1] = MatchScreen.introPath[MatchScreen.layoutIndex][7];
                                MatchScreen.camSpeed = 118;
                                MatchScreen.subState++;
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    // subState 3 watches side 1 (base 11) and subState 6 watches side 0 (base 0).
                    // Once the first non-dead unit of walkOutOrder has groundSpeed 0, a 26-tick
                    // wait follows.
                    case 3:
                    case 6: {
                        int base;
                        if (MatchScreen.subState == 3) {
                            base = 11;
                        } else {
                            base = 0;
                        }
                        int k = 0;
                        while (k < Unit.walkOutOrder.length) {
                            Unit unit = MatchScreen.units[base + Unit.walkOutOrder[k]];
                            if (unit.dead) {
                                k++;
                                continue;
                            }
                            if (unit.groundSpeed == 0) {
                                MatchScreen.subTimer = 26;
                                MatchScreen.subState++;
                                return;
                            }
                            break;
                        }
                        return;
                    }
                    // After the wait the camera heads to introPath 8-9, and break stateSwitch
                    // reaches the bottom increment, moving to subState 5.
                    case 4:
                        if (MatchScreen.subTimer != 0) {
                            MatchScreen.subTimer--;
                            return;
                        }
                        MatchScreen.camPos[0] = MatchScreen.introPath[MatchScreen.layoutIndex][8];
                        MatchScreen.camPos[1] = MatchScreen.introPath[MatchScreen.layoutIndex][9];
                        break stateSwitch;
                    // Same pattern toward introPath 10-11. The 26 ticks set here are used up by
                    // the final countdown once subState 8 has arrived.
                    case 7:
                        if (MatchScreen.subTimer != 0) {
                            MatchScreen.subTimer--;
                            return;
                        }
                        MatchScreen.camPos[0] = MatchScreen.introPath[MatchScreen.layoutIndex][10];
                        MatchScreen.camPos[1] = MatchScreen.introPath[MatchScreen.layoutIndex][11];
                        MatchScreen.subTimer = 26;
                        break stateSwitch;
                    // The final countdown sets fadeTimer 8 when 2 ticks remain. At 0 it stops the
                    // music and starts kickoff in state 1.
                    default:
                        if (MatchScreen.subTimer != 0) {
                            if (--MatchScreen.subTimer == 2) {
                                MatchScreen.fadeTimer = 8;
                                return;
                            }
                            break;
                        }
                        MusicMidlet.stopTrack();
                        MatchScreen.nextState = 1;
                        break;
                }
                return;
            case 1:
                return;
            case 2:
                updatePlay();
                return;
            case 3:
                // While the timer runs, goal stops outside screenModes 0x14 act at fixed points of
                // the 117 ticks set on entry. At 98 the camera follows the referee; at 78 the
                // title clears and matchFlags keeps bits 3 with bit 4 added; at 65 stats show.
                // Input bit 0x20 cuts straight to 2 ticks.
                if (MatchScreen.subTimer != 0) {
                    MatchScreen.subTimer--;
                    if ((MatchScreen.flags & 0xc) != 0 && (MainCanvas.screenMode & 0x14) == 0) {
                        if (MatchScreen.subTimer == 98) {
                            MatchScreen.followUnit = Unit.referee;
                        } else if (MatchScreen.subTimer == 78) {
                            MainCanvas.setTitle(0, 1);
                            MatchScreen.matchFlags = MatchScreen.matchFlags & 3 | 4;
                            MatchScreen.hudVisible = false;
                            MatchScreen.radarVisible = false;
                        } else if (MatchScreen.subTimer == 65) {
                            MatchScreen.showStats();
                        }
                        if (MatchScreen.subTimer > 2 && (MainCanvas.inputState[4] & 0x20) != 0) {
                            MatchScreen.subTimer = 2;
                            MatchScreen.blinkTimer = 0;
                        }
                    } else if ((MatchScreen.flags & 0x600) == 0 && (MatchScreen.mode == 1 || MatchScreen.mode == 3)
                            && MatchScreen.clock >= MatchScreen.limit && MatchScreen.subTimer == 32) {
                        int result = -1;
                        if (AiPlanner.isSecondLeg()) {
                            result = AiPlanner.compareAggregate(MainCanvas.pairTable[MainCanvas.playerIndex << 1] * 3,
                                    MainCanvas.pairTable[(MainCanvas.playerIndex << 1) + 1] * 3, MatchScreen.score);
                        } else if (MatchScreen.score[0] > MatchScreen.score[1]) {
                            result = 0;
                        } else if (MatchScreen.score[0] < MatchScreen.score[1]) {
                            result = 1;
                        } else if (MainCanvas.STATE_FLAGS[12] == 0) {
                            result = 2;
                        }
                        if (result != -1) {
                            // A winner replaces the low bits of matchFlags, while result 2 is ORed
                            // over the existing ones.
                            if (result != 2) {
                                MatchScreen.matchFlags &= 0x3c;
                            }
                            MatchScreen.matchFlags |= result;
                            MatchScreen.nextState = 16;
                            return;
                        }
                    }
                    if (MatchScreen.subTimer == 2) {
                        MatchScreen.fadeTimer = 8;
                    }
                    return;
                }
                // Once the timer is done, the restart is chosen from the flags in priority order.
                // Goals, then severity bits, then fouls come before time-up, which comes before
                // offside and bits 0x3, 0x10 and 0x20.
                if (MainCanvas.screenMode == 64 && MatchScreen.elapsed > 3900) {
                    Popup.navigate(70);
                    return;
                }
                // After a goal, kickoff in state 1 follows, with the pending replay first outside
                // screenModes 0x14. recordGoal has already made teamSide the conceding side.
                // screenMode 64 ends through Popup 70 when side 0 scored.
                if ((MatchScreen.flags & 0xc) != 0) {
                    MusicMidlet.stopTrack();
                    if (MainCanvas.screenMode == 64 && (MatchScreen.flags & 8) != 0) {
                        Popup.navigate(70);
                        return;
                    }
                    if ((MainCanvas.screenMode & 0x14) == 0) {
                        MatchScreen.playPendingReplay(true);
                    }
                    MatchScreen.nextState = 1;
                    return;
                }
                if ((MatchScreen.flags & 0x1800) != 0) {
                    MatchScreen.nextState = 4;
                    return;
                }
                if ((MatchScreen.flags & 0x200) != 0) {
                    setSides(MatchScreen.attacker.side, true);
                    MatchScreen.nextState = 14;
                    return;
                }
                if ((MatchScreen.flags & 0x400) != 0) {
                    setSides(MatchScreen.attacker.side, true);
                    MatchScreen.nextState = 10;
                    return;
                }
                // At time-up each mode moves to the next phase. Modes 0 and 1 also restore energy
                // (15 and 1) and set the text ids, and mode 3 goes straight to state 15 with side
                // 0 and returns. Unless checkChallengeEnd moves to state 17, kickoffSide gets bit
                // 2, so the next state 1 entry swaps the kicking side and orientation.
                if (MainCanvas.screenMode != 64 && MatchScreen.clock >= MatchScreen.limit) {
                    MatchScreen.setTracking(false);
                    switch (MatchScreen.mode) {
                        case 0:
                            setPhase(1);
                            Unit.restoreEnergy(15);
                            MainCanvas.titleTextId = 168;
                            MainCanvas.continueTextId = 358;
                            break;
                        case 1:
                            setPhase(2);
                            Unit.restoreEnergy(1);
                            MainCanvas.titleTextId = 273;
                            MainCanvas.continueTextId = 356;
                            break;
                        case 2:
                            setPhase(3);
                            MainCanvas.titleTextId = 168;
                            MainCanvas.continueTextId = 358;
                            break;
                        case 3:
                            setPhase(4);
                            setSides(0, false);
                            MatchScreen.nextState = 15;
                            if (!MainCanvas.checkChallengeEnd(false)) {
                                MainCanvas.titleTextId = 273;
                                MainCanvas.continueTextId = 357;
                                Popup.navigate(48);
                            }
                            return;
                        default:
                            setPhase(MatchScreen.mode + 1);
                            break;
                    }
                    if (MainCanvas.checkChallengeEnd(false)) {
                        MatchScreen.nextState = 17;
                        return;
                    }
                    MatchScreen.kickoffSide |= 2;
                    MatchScreen.nextState = 1;
                    Popup.navigate(48);
                    return;
                }
                if ((MatchScreen.flags & 0x100) != 0) {
                    setSides(MatchScreen.offsidePlayer.side, true);
                    MatchScreen.nextState = 10;
                    MatchScreen.offsidePlayer.offsideFlags = 0;
                    MatchScreen.offsidePlayer = null;
                    return;
                }
                if ((MatchScreen.flags & 3) != 0) {
                    setSides(MatchScreen.attacker.side, true);
                    MatchScreen.nextState = 9;
                    return;
                }
                // With bit 0x10, a side-1 stored unit gives side 0 state 7, and a side-0 unit
                // gives side 1 state 6. Bit 0x20 is the mirror: a side-0 unit gives side 1 state
                // 7, and a side-1 unit gives side 0 state 6.
                if ((MatchScreen.flags & 0x10) != 0) {
                    if (MatchScreen.attacker.side != 0) {
                        setSides(0, false);
                        MatchScreen.nextState = 7;
                        return;
                    }
                    setSides(1, false);
                    MatchScreen.nextState = 6;
                    return;
                }
                if ((MatchScreen.flags & 0x20) != 0) {
                    if (MatchScreen.attacker.side == 0) {
                        setSides(1, false);
                        MatchScreen.nextState = 7;
                        return;
                    }
                    setSides(0, false);
                    MatchScreen.nextState = 6;
                    return;
                }
                if ((MatchScreen.flags & 0x11) == 0) {
                    MatchScreen.nextState = 2;
                }
                return;
            case 4:
                // The camera is placed on the spot every tick. When subTimer reaches 0, the
                // offender's opponents restart in state 14, 10 or 2 according to the foul bits.
                Camera.place(MatchScreen.focusX, MatchScreen.focusY, 36, true);
                if (MatchScreen.subTimer == 0) {
                    setSides(MatchScreen.attacker.side, true);
                    if ((MatchScreen.flags & 0x200) != 0) {
                        MatchScreen.nextState = 14;
                        return;
                    }
                    if ((MatchScreen.flags & 0x400) != 0) {
                        MatchScreen.nextState = 10;
                        return;
                    }
                    MatchScreen.nextState = 2;
                    return;
                }
                if (--MatchScreen.subTimer == 2) {
                    MatchScreen.fadeTimer = 8;
                }
                return;
            case 5:
                // The fade plays only while the shootout goes on (matchFlags bit 2). Otherwise the
                // taker stands down and state 16 ends the match. If it goes on, setSides flips
                // teamSide, and each return to side 0 completes a round.
                if (MatchScreen.subTimer != 0) {
                    if (--MatchScreen.subTimer == 2 && (MatchScreen.matchFlags & 2) != 0) {
                        MatchScreen.fadeTimer = 8;
                    }
                    return;
                }
                if ((MatchScreen.matchFlags & 2) == 0) {
                    MatchScreen.currentTaker().setAction(29, true);
                    MatchScreen.nextState = 16;
                    return;
                }
                setSides(MatchScreen.teamSide, true);
                if (MatchScreen.teamSide == 0) {
                    MatchScreen.round++;
                    // Mode 5 clears both sides' bits 0x40000 and 0x80000 every round. Mode 4
                    // becomes mode 5 after round 5, and setPhase changes only mode for that value.
                    if (MatchScreen.mode == 5) {
                        MatchScreen.score[2] &= ~0xc0000;
                        MatchScreen.score[3] &= ~0xc0000;
                    } else if (MatchScreen.round == 5) {
                        setPhase(5);
                    }
                }
                MatchScreen.nextState = 15;
                return;
            case 6:
                // subState 0 counts down, with music at tick 6 outside screenModes 0x14. When
                // teamSide is activeSide, camPos and camOffset are swapped, so the camera first
                // visits the offset point with camSpeed 295 and 32 ticks. Otherwise it goes
                // straight to subState 3.
                switch (MatchScreen.subState) {
                    case 0:
                        if (MatchScreen.subTimer != 0) {
                            MatchScreen.subTimer--;
                            if ((MainCanvas.screenMode & 0x14) == 0 && MatchScreen.subTimer == 6) {
                                MusicMidlet.playTrack(9, false);
                                return;
                            }
                            break;
                        }
                        if (MatchScreen.teamSide == MainCanvas.activeSide) {
                            int swapX = MatchScreen.camOffset[0];
                            MatchScreen.camOffset[0] = MatchScreen.camPos[0];
                            MatchScreen.camPos[0] = swapX;
                            int swapY = MatchScreen.camOffset[1];
                            MatchScreen.camOffset[1] = MatchScreen.camPos[1];
                            MatchScreen.camPos[1] = swapY;
                            MatchScreen.camSpeed = 295;
                            MatchScreen.subTimer = 32;
                            break stateSwitch;
                        }
                        MatchScreen.subState = 3;
                        return;
                    case 1:
                        // The timer only counts down once the follow point is within 157 on both
                        // axes, and any input other than bit 0x40 ends it early. camPos then takes
                        // camOffset, which after the swap holds the original point.
                        if (MatchScreen.subTimer != 0 && (MainCanvas.inputState[4] & ~0x40) == 0) {
                            if (MathUtil.abs(MatchScreen.camPos[0] - MatchScreen.lastX) < 157
                                    && MathUtil.abs(MatchScreen.camPos[1] - MatchScreen.lastY) < 157) {
                                MatchScreen.subTimer--;
                                return;
                            }
                            break;
                        }
                        MatchScreen.camPos[0] = MatchScreen.camOffset[0];
                        MatchScreen.camPos[1] = MatchScreen.camOffset[1];
                        break stateSwitch;
                    // Waits for the camera to come back within 157 on both axes.
                    case 2:
                        if (MathUtil.abs(MatchScreen.camPos[0] - MatchScreen.lastX) < 157
                                && MathUtil.abs(MatchScreen.camPos[1] - MatchScreen.lastY) < 157) {
                            break stateSwitch;
                        }
                        break;
                    case 3:
                        // Waits until some unit holds the ball, then frees the camera, restores
                        // stance 66 and clears flags and the stored offender.
                        if (MatchScreen.ballHolder != null) {
                            MatchScreen.camPos = null;
                            MatchScreen.camSpeed = 157;
                            Unit.setTeamStance(66, 0);
                            Unit.setTeamStance(66, 1);
                            MatchScreen.flags = 0;
                            MatchScreen.attacker = null;
                            if ((MainCanvas.screenMode & 0x14) == 0) {
                                MatchScreen.playActive = true;
                            }
                            MatchScreen.subState++;
                            return;
                        }
                        break;
                    default:
                        // Open play then runs through updatePlay until Camera.posX is inside
                        // ±10624, or has crossed x = 0 away from teamSide's corner; after that,
                        // state 2 takes over.
                        updatePlay();
                        if (Camera.posX < 10624 && Camera.posX > -10624
                                || Camera.posX > 0 && MatchScreen.teamSide == 1
                                || Camera.posX < 0 && MatchScreen.teamSide == 0) {
                            MatchScreen.nextState = 2;
                        }
                        break;
                }
                return;
            case 7:
                // Returns to open play as soon as Camera.velX becomes nonzero.
                if (Camera.velX != 0) {
                    MatchScreen.nextState = 2;
                }
                return;
            case 8:
                MatchScreen.tick();
                return;
            case 9:
                // Returns to open play once Camera.posY is inside ±8704 or posZ is at most 36.
                if (Camera.posY < 8704 && Camera.posY > -8704 || Camera.posZ <= 36) {
                    MatchScreen.nextState = 2;
                }
                return;
            case 10:
                // Repeats the state 6 camera swap, with music only outside screenModes 0x34.
                // subState 2 also waits for MainCanvas.titleTimer to reach 0, and in screenMode 32
                // it sets startClock.
                switch (MatchScreen.subState) {
                    case 0:
                        if (MatchScreen.subTimer != 0) {
                            MatchScreen.subTimer--;
                            if ((MainCanvas.screenMode & 0x34) == 0 && MatchScreen.subTimer == 6) {
                                MusicMidlet.playTrack(9, false);
                                return;
                            }
                            break;
                        }
                        if (MatchScreen.teamSide == MainCanvas.activeSide) {
                            int swapX = MatchScreen.camOffset[0];
                            MatchScreen.camOffset[0] = MatchScreen.camPos[0];
                            MatchScreen.camPos[0] = swapX;
                            int swapY = MatchScreen.camOffset[1];
                            MatchScreen.camOffset[1] = MatchScreen.camPos[1];
                            MatchScreen.camPos[1] = swapY;
                            MatchScreen.camSpeed = 295;
                            MatchScreen.subTimer = 32;
                            break stateSwitch;
                        }
                        MatchScreen.subState = 3;
                        return;
                    case 1:
                        if (MatchScreen.subTimer != 0 && (MainCanvas.inputState[4] & ~0x40) == 0) {
                            if (MathUtil.abs(MatchScreen.camPos[0] - MatchScreen.lastX) < 157
                                    && MathUtil.abs(MatchScreen.camPos[1] - MatchScreen.lastY) < 157) {
                                MatchScreen.subTimer--;
                                return;
                            }
                            break;
                        }
                        MatchScreen.camPos[0] = MatchScreen.camOffset[0];
                        MatchScreen.camPos[1] = MatchScreen.camOffset[1];
                        break stateSwitch;
                    case 2:
                        if (MathUtil.abs(MatchScreen.camPos[0] - MatchScreen.lastX) < 157
                                && MathUtil.abs(MatchScreen.camPos[1] - MatchScreen.lastY) < 157
                                && MainCanvas.titleTimer == 0) {
                            if (MainCanvas.screenMode == 32) {
                                MatchScreen.startClock = MatchScreen.clock;
                            }
                            MatchScreen.subState++;
                            return;
                        }
                        break;
                    default:
                        // While waiting for a holder, elapsed is updated in screenMode 32, and the
                        // offside lines and marks are kept current without moving units through
                        // updatePlay. The first ballHolder leads to state 12 in screenMode 32 and
                        // to state 2 otherwise.
                        if (MainCanvas.screenMode == 32) {
                            MatchScreen.elapsed = MatchScreen.clock - MatchScreen.startClock;
                        }
                        if (MatchScreen.ballHolder != null) {
                            if (MainCanvas.screenMode == 32) {
                                MatchScreen.nextState = 12;
                                return;
                            }
                            MatchScreen.nextState = 2;
                            return;
                        }
                        updateOffsideLine(0);
                        updateOffsideLine(1);
                        markOffside(0);
                        markOffside(1);
                        break;
                }
                return;
            case 11:
                MatchScreen.nextState = 10;
                return;
            case 12:
                // A Camera.zone goal bit ends the attempt at once. Otherwise it ends with bit
                // 0x4000 in any of these cases: the camera point is at rest with no holder, any
                // zone is hit, someone other than focusUnit holds the ball, or lastToucher is
                // neither focusUnit nor units[11].
                MatchScreen.elapsed = MatchScreen.clock - MatchScreen.startClock;
                if ((Camera.zone & 0xc) != 0) {
                    MatchScreen.flags |= Camera.zone;
                    MatchScreen.nextState = 13;
                    return;
                }
                if (Camera.velX == 0 && Camera.velY == 0 && Camera.velZ == 0 && MatchScreen.ballHolder == null || Camera.zone != 0
                        || MatchScreen.ballHolder != null && MatchScreen.ballHolder != MatchScreen.focusUnit
                        || MatchScreen.lastToucher != null && MatchScreen.lastToucher != MatchScreen.focusUnit
                                && MatchScreen.lastToucher != MatchScreen.units[11]) {
                    MatchScreen.flags |= Camera.zone | 0x4000;
                    MatchScreen.nextState = 13;
                }
                return;
            case 13:
                // Counts down the 52 ticks, fading at 2 only when there was no goal. At 0 a goal
                // opens Popup 69 and a miss raises attempts; either way state 11 sets up the next
                // try.
                MatchScreen.subTimer--;
                if ((MatchScreen.flags & 0xc) == 0 && MatchScreen.subTimer == 2) {
                    MatchScreen.fadeTimer = 8;
                }
                if (MatchScreen.subTimer <= 0) {
                    if ((MatchScreen.flags & 0xc) != 0) {
                        Popup.navigate(69);
                    } else {
                        MatchScreen.attempts++;
                    }
                    MatchScreen.nextState = 11;
                }
                return;
            case 14:
                // Keeps offside current until Camera.velX becomes nonzero, then frees the camera
                // and returns to open play.
                if (Camera.velX != 0) {
                    MatchScreen.camPos = null;
                    MatchScreen.nextState = 2;
                    return;
                }
                updateOffsideLine(0);
                updateOffsideLine(1);
                markOffside(0);
                markOffside(1);
                return;
            case 15:
                // Once Camera.velX is nonzero, the camera target becomes (12416, 0) for teamSide 0
                // or (-12416, 0) for teamSide 1. The kick ends on any zone, or after a touch once
                // the camera point's speed drops below 39, and state 5 then records it.
                if (Camera.velX != 0) {
                    MatchScreen.camPos[1] = 0;
                    if (MatchScreen.teamSide == 0) {
                        MatchScreen.camPos[0] = 12416;
                    } else {
                        MatchScreen.camPos[0] = -12416;
                    }
                }
                if (Camera.zone != 0
                        || MatchScreen.lastToucher != null && MathUtil.approxLength(Camera.velX, Camera.velY) < 39) {
                    MatchScreen.flags |= Camera.zone;
                    MatchScreen.nextState = 5;
                }
                return;
            case 16:
                // Input bit 0x20 jumps to subState 7 with no wait. subState 0 waits until the
                // followed unit is within 768 of Unit.anchorX/anchorY. It then fixes the camera at
                // that unit's position plus 2235 in y and waits 52 ticks.
                if (MatchScreen.subState <= 7 && (MainCanvas.inputState[4] & 0x20) != 0) {
                    MatchScreen.subTimer = 0;
                    MatchScreen.subState = 7;
                }
                switch (MatchScreen.subState) {
                    case 0:
                        if (MathUtil.approxLength(MatchScreen.followUnit.posX - Unit.anchorX,
                                MatchScreen.followUnit.posY - Unit.anchorY) <= 768) {
                            MatchScreen.camPos = new int[2];
                            MatchScreen.camPos[0] = MatchScreen.followUnit.posX;
                            MatchScreen.camPos[1] = MatchScreen.followUnit.posY + 2235;
                            MatchScreen.followUnit = null;
                            MatchScreen.subTimer = 52;
                            MatchScreen.subState = 7;
                            return;
                        }
                        return;
                    // Waits until the followed unit is within 768 of lastX/lastY, then waits 26
                    // ticks in subState 7.
                    case 1:
                        if (MathUtil.approxLength(MatchScreen.followUnit.posX - MatchScreen.lastX,
                                MatchScreen.followUnit.posY - MatchScreen.lastY) <= 768) {
                            MatchScreen.subTimer = 26;
                            MatchScreen.subState = 7;
                            return;
                        }
                        return;
                    // subStates 2, 4 and 6 wait for the same closeness, set 13 ticks and reach the
                    // bottom increment. subState 3 then picks the next activeSide unit by the
                    // current unit's status used as role mask, and subState 5 by mask 254.
                    case 2:
                    case 4:
                    case 6:
                        if (MathUtil.approxLength(MatchScreen.followUnit.posX - MatchScreen.lastX,
                                MatchScreen.followUnit.posY - MatchScreen.lastY) <= 768) {
                            MatchScreen.subTimer = 13;
                            break;
                        }
                        return;
                    case 3:
                        if (MatchScreen.subTimer != 0) {
                            MatchScreen.subTimer--;
                            return;
                        }
                        MatchScreen.followUnit = MatchScreen.findUnit(MainCanvas.activeSide,
                                MatchScreen.followUnit.status, true, true);
                        break;
                    case 5:
                        if (MatchScreen.subTimer != 0) {
                            MatchScreen.subTimer--;
                            return;
                        }
                        MatchScreen.followUnit = MatchScreen.findUnit(MainCanvas.activeSide, 254, true, true);
                        break;
                    // Ends the match screen: Popup 52 in screenMode 128, otherwise Popup 49 unless
                    // checkChallengeEnd(true) returns true. The increment to 8 leaves later ticks
                    // in the empty default branch.
                    case 7:
                        if (MatchScreen.subTimer != 0) {
                            MatchScreen.subTimer--;
                            return;
                        }
                        MusicMidlet.stopTrack();
                        if (MainCanvas.screenMode == 128) {
                            Popup.navigate(52);
                            break;
                        }
                        if (!MainCanvas.checkChallengeEnd(true)) {
                            Popup.navigate(49);
                        }
                        break;
                    default:
                        return;
                }
                break;
            default:
                return;
        }
        MatchScreen.subState++;
    }

    /**
     * Sets mode, and for modes 0 to 3 also clock and limit, divided by MatchScreen.divisor. Mode 0
     * runs 0 to 35100 / divisor, mode 1 from there to 70200 / divisor, mode 2 restarts at 0 up to
     * 11700 / divisor, and mode 3 continues to 23400 / divisor. At 780 units per minute after
     * multiplying by divisor, these are minutes 0-45, 45-90, 0-15 and 15-30. Other modes leave
     * clock and limit unchanged.
     */
    public static final void setPhase(int mode) {
        MatchScreen.mode = mode;
        switch (mode) {
            case 0:
                MatchScreen.clock = 0;
                MatchScreen.limit = 35100 / MatchScreen.divisor;
                break;
            case 1:
                MatchScreen.clock = 35100 / MatchScreen.divisor;
                MatchScreen.limit = 70200 / MatchScreen.divisor;
                break;
            case 2:
                MatchScreen.clock = 0;
                MatchScreen.limit = 11700 / MatchScreen.divisor;
                break;
            case 3:
                MatchScreen.clock = 11700 / MatchScreen.divisor;
                MatchScreen.limit = 23400 / MatchScreen.divisor;
                break;
        }
    }
}
