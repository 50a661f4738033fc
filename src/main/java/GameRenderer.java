/**
 * Draws one match frame from state held in static fields of MatchScreen, Camera and MainCanvas;
 * the class keeps no state of its own. updateCamera picks a focus target and projects it into
 * projX and projY. drawSprites then builds, sorts and draws the sprite list, and while recording
 * it stores a compact snapshot of what it drew. drawHud paints the score panels, team icons and
 * kick marks. drawSprites writes projX and projY into each snapshot, so updateCamera should run
 * first for the recorded values to match the frame.
 */
public final class GameRenderer
{
  /**
   * Reads HUD positions from MatchScreen.hudPos and the kick bits from score, and changes no
   * state.
   */
  public static final void drawHud()
  {
    // Both copies use the same 32x15 region anchored at BOTTOM|RIGHT (40) at x hudPos[33].
    // Transform 1 (TRANS_MIRROR_ROT180) flips the first copy vertically, so the halves at
    // hudPos[35] and hudPos[36] mirror each other.
    MainCanvas.screenGraphics.drawRegion(MatchScreen.scoreboardImage, 0, 0, 32, 15, 1, MatchScreen.hudPos[33], MatchScreen.hudPos[35], 40);
    MainCanvas.screenGraphics.drawRegion(MatchScreen.scoreboardImage, 0, 0, 32, 15, 0, MatchScreen.hudPos[33], MatchScreen.hudPos[36], 40);

    // Icons are centred (anchor 3, HCENTER|VCENTER) 9 pixels right of hudPos[34]: homeIcon on row
    // hudPos[38] and awayIcon on row hudPos[37].
    int badgeX = MatchScreen.hudPos[34] + 9;
    MainCanvas.screenGraphics.drawImage(MatchScreen.homeIcon, badgeX, MatchScreen.hudPos[38], 3);
    MainCanvas.screenGraphics.drawImage(MatchScreen.awayIcon, badgeX, MatchScreen.hudPos[37], 3);

    // Marks sit 24 pixels right of hudPos[34], which is 15 pixels past the icons' centre.
    int markX = MatchScreen.hudPos[34] + 18 + 6;

    // Bits 18 and 19 of score[2] and score[3] hold a 2-bit value per side. A value of 1 draws the
    // left 8x8 cell of kickMarksImage, 2 draws the cell at x 8, and 0 or 3 draws nothing. For
    // example, a word with only bit 19 set gives 2.
    int homeKick = MatchScreen.score[2] >> 18 & 0x3;
    int awayKick = MatchScreen.score[3] >> 18 & 0x3;

    if (homeKick == 1) {
      MainCanvas.screenGraphics.drawRegion(MatchScreen.kickMarksImage, 0, 0, 8, 8, 0, markX, MatchScreen.hudPos[38], 3);
    }
    else if (homeKick == 2) {
      MainCanvas.screenGraphics.drawRegion(MatchScreen.kickMarksImage, 8, 0, 8, 8, 0, markX, MatchScreen.hudPos[38], 3);
    }
    if (awayKick == 1) {
      MainCanvas.screenGraphics.drawRegion(MatchScreen.kickMarksImage, 0, 0, 8, 8, 0, markX, MatchScreen.hudPos[37], 3);
    }
    else if (awayKick == 2) {
      MainCanvas.screenGraphics.drawRegion(MatchScreen.kickMarksImage, 8, 0, 8, 8, 0, markX, MatchScreen.hudPos[37], 3);
    }
  }

  /**
   * Aims the camera in priority order: a followUnit that is not dead, then a fixed camPos, then
   * the controlled unit when the long condition below holds, then Camera.posX and posY. Every
   * branch ends by projecting MatchScreen.lastX and lastY into projX and projY and clamping the
   * tile scroll.
   */
  public static final void updateCamera()
  {
    // Becomes 1 only in the last branch, where it sets focusCamera's final argument.
    int i = 0;

    if ((MatchScreen.followUnit != null) && (!MatchScreen.followUnit.dead)) {
      MatchScreen.focusCamera(MatchScreen.followUnit.posX, MatchScreen.followUnit.posY, MatchScreen.camSpeed, 8388607, false, false);
    }
    else if (MatchScreen.camPos != null) {
      MatchScreen.focusCamera(MatchScreen.camPos[0], MatchScreen.camPos[1], MatchScreen.camSpeed, 8388607, false, false);
    } else {
      // The controlled unit drives the camera only outside states 1 and 9, and only while it
      // exists and is not dead. It must also meet one of two cases. In the first, status bit 0 is
      // clear, ballFlags bit 1 is set, and the unit is not at actionA 38 with its rank bit in mask
      // 0x1f8270. In the second, status bit 0 is set and Camera.holder is non-null.
      if ((MatchScreen.state != 1) && (MatchScreen.state != 9) && (((MatchScreen.controlledUnit != null) && (!MatchScreen.controlledUnit.dead)) && ((((MatchScreen.controlledUnit.status & 0x1) == 0) && ((MatchScreen.controlledUnit.ballFlags & 0x2) != 0) && ((MatchScreen.controlledUnit.actionA != 38) || ((0x1f8270L & 1L << MatchScreen.controlledUnit.rank) == 0L))) || (((MatchScreen.controlledUnit.status & 0x1) != 0) && (Camera.holder != null)))))
      {
        int dirCos = MathUtil.cos(MatchScreen.controlledUnit.facing);
        int dirSin = MathUtil.sin(MatchScreen.controlledUnit.facing);
        // dot is the velocity component along the facing direction, in whatever scale MathUtil.cos
        // and sin return. Comparing it with speed times approachFactor below tests whether the
        // unit moves mostly along its facing.
        int dot = MatchScreen.controlledUnit.velX * dirCos + MatchScreen.controlledUnit.velY * dirSin;
        int speed = MathUtil.length(MatchScreen.controlledUnit.velX, MatchScreen.controlledUnit.velY);
        // This is the distance moved since the last unlocked focus. It feeds the release test
        // below, where 262144 is 512 squared, so the lock breaks beyond 512 units.
        int dx = MatchScreen.controlledUnit.posX - MatchScreen.lastFocusX;
        int dy = MatchScreen.controlledUnit.posY - MatchScreen.lastFocusY;

        MatchScreen.setFocusPoint(MatchScreen.controlledUnit.posX, MatchScreen.controlledUnit.posY, 0, MatchScreen.flipped);

        // The lock is set in two cases. One is a unit without status bit 0 whose motion along its
        // facing falls below approachFactor times its speed. The other is a unit with status bit 0
        // at actionA 38 whose rank bit is in mask 0xfe8002000. The release test runs afterwards,
        // so a lock set here can clear in the same frame.
        if ((((MatchScreen.controlledUnit.status & 0x1) == 0) && (dot < speed * MatchScreen.approachFactor)) || (((MatchScreen.controlledUnit.status & 0x1) != 0) && (MatchScreen.controlledUnit.actionA == 38) && ((0xfe8002000L & 1L << MatchScreen.controlledUnit.rank) != 0L)))
        {
          MatchScreen.cameraLocked = true;
        }

        // leave the lock when the focus drifts near the screen edge or too far away
        if ((MatchScreen.focusOffsetX < 45) || (MatchScreen.focusOffsetX > 195) || (MatchScreen.focusOffsetY < 45) || (MatchScreen.focusOffsetY > 275) || (dx * dx + dy * dy > 262144))
        {
          MatchScreen.cameraLocked = false;
        }

        // When unlocked, lastFocus is re-anchored to the unit and the view is recentred with a
        // horizontal offset of 24 for side 0 and -24 otherwise. The next distance test starts from
        // this point.
        if (!MatchScreen.cameraLocked)
        {
          int range = 196;
          int limit = 88;

          MatchScreen.lastFocusX = MatchScreen.controlledUnit.posX;
          MatchScreen.lastFocusY = MatchScreen.controlledUnit.posY;
          MatchScreen.focusOffsetY = 0;
          if (MatchScreen.controlledUnit.side == 0) {
            MatchScreen.focusOffsetX = 24;
          } else {
            MatchScreen.focusOffsetX = -24;
          }
          if (((MatchScreen.controlledUnit.status & 0x1) != 0) && (Camera.holder != null))
          {
            // For three animations (animIndex shifted right by one equal to 52, 46 or 51) while
            // Camera.holder is set, range drops from 196 to 39. The limit rises to 8388607, the
            // largest 23-bit value.
            if ((MatchScreen.controlledUnit.animator.animIndex >> 1 == 52) || (MatchScreen.controlledUnit.animator.animIndex >> 1 == 46) || (MatchScreen.controlledUnit.animator.animIndex >> 1 == 51))
            {
              range = 39;
              limit = 8388607;
            }
          }

          // focusSide is kept so that the fallback branch holds the same horizontal offset after
          // the controlled unit stops qualifying.
          MatchScreen.focusSide = MatchScreen.controlledUnit.side;
          MatchScreen.focusCamera(MatchScreen.controlledUnit.posX, MatchScreen.controlledUnit.posY, range, limit, true, true);
        }
      }
      else if ((MatchScreen.state == 1) || (MatchScreen.state == 9))
      {
        // In states 1 and 9 the camera tracks Camera.posX and posY with range 492 and limit 218,
        // and with the fifth argument false.
        MatchScreen.focusCamera(Camera.posX, Camera.posY, 492, 218, false, true);
      }
      else {
        if (MatchScreen.focusSide == 0) {
          MatchScreen.focusOffsetX = 24;
        } else {
          MatchScreen.focusOffsetX = -24;
        }
        MatchScreen.focusOffsetY = 0;

        // The final focusCamera flag is true only when neither MatchScreen.flags nor
        // Camera.predictZone(26) has any of bits 0, 1, 6 or 7 set (mask 0xC3).
        if (((MatchScreen.flags & 0xC3) == 0) && ((Camera.predictZone(26) & 0xC3) == 0)) {
          i = 1;
        }

        MatchScreen.focusCamera(Camera.posX, Camera.posY, 492, 218, true, i != 0);
      }
    }

    // When the view is flipped, the horizontal coordinate is negated so the projection below moves
    // the other way.
    int viewX = MatchScreen.flipped ? -MatchScreen.lastX : MatchScreen.lastX;

    // lastY feeds two scaled values: depth (lastY*208/256) drives the perspective divisor, and
    // offsetY (lastY*149/256) drives the vertical shift.
    int depth = MatchScreen.lastY * 208 >> 8;
    int offsetY = MatchScreen.lastY * 149 >> 8;

    // perspective scale for the projected focus point
    int scale = 133124608 / (depth + 37744);
    // With lastY at 0, scale is 133124608/37744 = 3527, so viewX 1000 gives 3527000>>16 = 53 and
    // projX = 67. A larger depth shrinks scale and pulls points toward x 120. The divisor stays
    // positive only while depth is above -37744.
    MatchScreen.projX = 120 - (scale * viewX >> 16);
    MatchScreen.projY = 160 + (scale * offsetY >> 16);

    TileRenderer.clampScroll();
  }

  /**
   * Rebuilds the sprite list each frame in this order: pitch entries in state 0, goal pieces, live
   * units, then a kind-3 entry for Camera. It sorts the list and draws each entry by the kind in
   * column 0. Columns 4 and 5 give the screen position used both for drawing and for recording.
   */
  public static final void drawSprites()
  {
    MatchScreen.spriteCount = 0;

    // Counts goal entries of kind 0 or 1. Each one needs one extra snapshot slot for its frame
    // offset.
    int goalParts = 0;

    // In state 0, two kind-4 entries place pitchImage at world x 0 and x 16900, both at y 14000.
    if (MatchScreen.state == 0) {
      MatchScreen.addSprite(4, 0, 14000, 0, 33, 130, 71);
      MatchScreen.addSprite(4, 16900, 14000, 0, 33, 130, 71);
    }

    // addGoalPiece returns true when it appended an entry, which is why the newest entry, at
    // spriteCount - 1, is the one inspected.
    for (int j = MatchScreen.goalPieces.length; j-- > 0;)
    {
      if (MatchScreen.addGoalPiece(MatchScreen.goalPieces[j]))
      {
        switch (MatchScreen.spriteEntries[(MatchScreen.spriteCount - 1)][0])
        {
        case 0:
        case 1:
          goalParts++;
        }
      }
    }
    // Holds the index in units of the unit equal to Camera.holder, or -1 when there is none. It is
    // recorded in snapshot slot 2.
    int focusIndex = -1;

    // k1 first holds the list size before units are added, so that unitEntries counts unit entries
    // only. It is later reused as the snapshot write cursor, starting after the 7 header slots.
    int k1 = MatchScreen.spriteCount;

    for (int j = MatchScreen.units.length; j-- > 0;) { Unit unit;
      if ((!(unit = MatchScreen.units[j]).dead) && (unit.alive))
      {
        if (Camera.holder == unit) {
          focusIndex = j;
        }

        // Kind 32 | j stores the unit index in the low 5 bits, which the default case recovers
        // with & 0x1F, so the encoding holds for indices 0 to 31. A false return means the unit
        // got no entry, and it is marked off screen.
        if (MatchScreen.addSprite(32 | j, unit.posX, unit.posY, 0, unit.animator.anchor, 36, 36)) {
          unit.markOnScreen();

          unit.setScreenPosition(MatchScreen.spriteEntries[(MatchScreen.spriteCount - 1)][4], MatchScreen.spriteEntries[(MatchScreen.spriteCount - 1)][5]);
        }
        else {
          unit.markOffScreen();

          // An off-screen unit may raise an edge marker. The selected unit does so when
          // highlightSelected is on. Otherwise the active side's team unit does so when
          // highlightTeam is on, passing whether its status bit 0 is set.
          if ((MatchScreen.highlightSelected) && (unit == MatchScreen.selectedUnit))
            MatchScreen.setEdgeMarker(true, false);
          else if ((MatchScreen.highlightTeam) && (unit == MatchScreen.teamUnits[MainCanvas.activeSide]))
            MatchScreen.setEdgeMarker(false, (unit.status & 0x1) != 0);
        }
      }
    }
    int unitEntries = MatchScreen.spriteCount - k1;
    // The kind-3 entry is added only when nothing holds Camera and Camera is visible. It counts
    // toward spriteCount but not toward unitEntries.
    if ((Camera.holder == null) && (Camera.isVisible()))
    {
      MatchScreen.addSprite(3, Camera.posX, Camera.posY, Camera.posZ, 3, 0, 0);

      Camera.drawShadow();
    }
    k1 = 7;

    // The snapshot needs 7 header slots, 3 per entry, one more per unit entry and one more per
    // goal part. For example, 2 goal parts, 10 units and the kind-3 entry give 7 + 13*3 + 10 + 2 =
    // 58.
    int[] snapshot = new int[k1 + MatchScreen.spriteCount * 3 + unitEntries + goalParts];

    boolean record = (!MatchScreen.paused) && (MatchScreen.recording);

    // recordTimer counts frames down. Reaching 0 clears recording for later frames, but this frame
    // is still recorded. A timer that is already 0 records with no limit.
    if (record) {
      if (0 != MatchScreen.recordTimer) {
        MatchScreen.recordTimer -= 1;
        if (0 == MatchScreen.recordTimer) {
          MatchScreen.recording = false;
        }
      }
      snapshot[0] = MatchScreen.projX;
      snapshot[1] = MatchScreen.projY;
      snapshot[2] = focusIndex;
    }
    if (MatchScreen.spriteCount > 0) {
      // Sorting comes before drawing, so the draw order and the snapshot order both follow the
      // sorted list.
      MatchScreen.sortSprites();

      for (int i = 0; i < MatchScreen.spriteCount; i++)
      {
        if (record)
        {
          // For each entry the snapshot stores the kind, plus 64 when column 1 is zero or
          // negative, then the screen x and y.
          snapshot[(k1++)] = (MatchScreen.spriteEntries[i][0] | (MatchScreen.spriteEntries[i][1] <= 0 ? 64 : 0));

          snapshot[(k1++)] = MatchScreen.spriteEntries[i][4];
          snapshot[(k1++)] = MatchScreen.spriteEntries[i][5];
        }
        Unit unit;
        switch (MatchScreen.spriteEntries[i][0])
        {
        case 0:
        case 1:
          // When column 1 is zero or negative the goal is drawn unmirrored; above zero it uses
          // transform 2 (TRANS_MIRROR). Kind 0 draws module 1 and kind 1 draws module 0.
          if (MatchScreen.spriteEntries[i][1] <= 0) {
            MatchScreen.goalSprite.transform = 0;
          } else {
            MatchScreen.goalSprite.transform = 2;
          }
          MatchScreen.goalSprite.draw(MatchScreen.spriteEntries[i][4], MatchScreen.spriteEntries[i][5], 1 - MatchScreen.spriteEntries[i][0], true);

          if (record) {
            snapshot[(k1++)] = MatchScreen.goalSprite.frameOffset;
          }

          break;

        case 2:
          // Anchor 36 is Graphics BOTTOM|LEFT; the pitch below uses 33, which is BOTTOM|HCENTER.
          MainCanvas.screenGraphics.drawImage(MatchScreen.shadowImage, MatchScreen.spriteEntries[i][4], MatchScreen.spriteEntries[i][5], 36);

          break;
        case 3:
          Camera.drawBall(MatchScreen.spriteEntries[i][4], MatchScreen.spriteEntries[i][5]);
          break;
        case 4:
          MainCanvas.screenGraphics.drawImage(MatchScreen.pitchImage, MatchScreen.spriteEntries[i][4], MatchScreen.spriteEntries[i][5], 33);

          break;
        default:
          int unitIndex = MatchScreen.spriteEntries[i][0] & 0x1F;
          unit = MatchScreen.units[unitIndex];

          if (record) {
            // frameOffset is shifted left by 3 so the transform fits in the low 3 bits.
            snapshot[(k1++)] = (unit.animator.frameOffset << 3 | unit.animator.transform);
          }

          unit.drawAt(MatchScreen.spriteEntries[i][4], MatchScreen.spriteEntries[i][5]);
        }
      }
    }

    // The goal animation advances after drawing, so the frameOffset recorded for goal parts is the
    // one drawn this frame.
    if ((MatchScreen.goalAnimating) && (!MatchScreen.paused))
    {
      if (MatchScreen.goalSprite.isFinished()) {
        MatchScreen.goalSprite.start(0, 0);
        MatchScreen.goalAnimating = false;
      } else {
        MatchScreen.goalSprite.advance();
      }
    }
    if (record) {
      // Snapshots form a ring of 130 slots: the write index wraps and overwrites the oldest slot,
      // and snapshotCount never decreases.
      MatchScreen.snapshots[MatchScreen.snapshotIndex] = snapshot;
      MatchScreen.snapshotCount = MathUtil.max(MatchScreen.snapshotIndex = (MatchScreen.snapshotIndex + 1) % 130, MatchScreen.snapshotCount);

      // These header slots are filled after the array is stored, and they still reach the stored
      // entry because the ring holds the same array reference.
      snapshot[3] = Camera.posX;
      snapshot[4] = Camera.posY;
      snapshot[5] = Camera.posZ;
      snapshot[6] = Camera.sprite.frameOffset;
    }
  }
}
