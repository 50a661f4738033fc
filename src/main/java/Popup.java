import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

/** The screen handlers of MainCanvas.paint()'s phase machine and the screen stack. */
public class Popup {

   // ---------------------------------------------------------------------------------------------
   // The screen stack; start-up (66 boot, 3 splash, 0 language, 2 controls, 1 sound, 4 title);
   // the menus 5, 6, 9, 67, 83; options 14 with language 61 and records reset 59; help 16-23;
   // demo and upsell pages 24/25 and the demo notice 77; exit and quit confirmations 26/51;
   // trophy room 76.
   // ---------------------------------------------------------------------------------------------

   // The stack lives in MainCanvas.screenStack: one phase in 7 bits, the top in the low 7 bits,
   // 0 = empty.
   public static void pushScreen(int p) {
      if (p >= 0) {
         MainCanvas.screenStack = MainCanvas.screenStack << 7 | p & 127;
      }

   }

   public static void clearScreenStack() {
      MainCanvas.screenStack = 0L;
   }

   // -1 = back: the top of the stack becomes the next phase (the main menu when it is empty);
   // otherwise the current phase is pushed and p comes next.
   public static void navigate(int p) {
      if (p == -1) {
         if (MainCanvas.screenStack == 0L) {
            MainCanvas.nextPhase = 5;
         } else {
            MainCanvas.nextPhase = (int)(MainCanvas.screenStack & 127L);
            MainCanvas.screenStack >>>= 7;
         }
      } else {
         pushScreen(MainCanvas.phase);
         MainCanvas.nextPhase = p;
      }

   }

   // Background, title bar, the statusLine band (band screens only) and the list of
   // currentMenu, then the softkeys; the caller runs the menu (stepMenu).
   private static void drawMenuFrame(int title, boolean band) {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if (band && MainCanvas.statusLine != null) {
         MainCanvas.textBandHeight = AiPlanner.measureTextHeight(MainCanvas.statusLine) + 10;
      } else {
         MainCanvas.textBandHeight = 0;
      }

      if (title != -1) {
         AiPlanner.drawMenuPanel(title);
      }

      if (MainCanvas.textBandHeight != 0) {
         AiPlanner.drawTextBand(MainCanvas.statusLine, MainCanvas.listTop - MainCanvas.textBandHeight - 8);
      }

      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(null);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
   }

   // The softkeys of a screen that goes back on the stack when softkey `backKey` is pressed.
   private static void handleBackSoftkeys(int backKey) {
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == backKey) {
         navigate(-1);
      }
   }

   // Title bar at top (as drawMenuPanel draws it above a list).
   private static void drawPageTitle(int textId, int top) {
      AiPlanner.drawTitleBand(top, 15, 11, true);
      AiPlanner.drawTitleText(textId, top + 9);
   }

   // Text box `slot` of boxLayouts (filled by setMenuEntry) on its band; a box of `parts` texts
   // shows textId..textId+parts-1 one below the other, 8 pixels apart, as setMenuEntry measured.
   private static void drawTextBox(int slot, int parts) {
      int base = slot * 7;
      int top = MainCanvas.boxLayouts[base + 5] - 1;
      int height = MainCanvas.boxLayouts[base + 6] + 1;
      MainCanvas.screenGraphics.setColor(7829367);
      MainCanvas.screenGraphics.fillRect(0, top, 240, height);
      AiPlanner.drawDividerBands(top, top + height, (byte)0);
      AiPlanner.drawIndexedText(slot);
      int y = MainCanvas.boxLayouts[base + 2];

      for(int n = 1; n < parts; ++n) {
         y += AiPlanner.measureTextHeight(MainCanvas.TEXT_TABLE[MainCanvas.boxLayouts[base] + n - 1]) + 8;
         AiPlanner.drawWrappedText(MainCanvas.TEXT_TABLE[MainCanvas.boxLayouts[base] + n], '|', MainCanvas.boxLayouts[base + 1], y, MainCanvas.boxLayouts[base + 3], slot);
      }

   }

   // Description band of 6 and 67: the help text (GAME_MODE_HELP) of the game under the cursor for
   // the career, challenges and skill games, none for the other rows.
   private static void setModeDescription() {
      int entry = -1;
      if (MainCanvas.selectedRow < MainCanvas.menuLength) {
         switch(MainCanvas.currentMenu[MainCanvas.selectedRow]) {
         case 49:
            entry = 16;
            break;
         case 50:
            entry = 18;
            break;
         case 86:
            entry = 20;
            break;
         case 92:
            entry = 22;
            break;
         case 110:
            entry = 24;
            break;
         default:
            break;
         }
      }

      if (entry == -1) {
         MainCanvas.statusLine = null;
      } else {
         MainCanvas.statusLine = MainCanvas.TEXT_TABLE[MainCanvas.GAME_MODE_HELP[entry]];
      }

   }

   // The font at `at` of "/0" (open): glyph codes (126), moduleData (x, y, w, h per glyph),
   // frameData (one frame per glyph), animTable and the sheet PNG of `sheetLength` bytes.
   private static Sprite loadFont(byte[] glyphMap, int at, int sheetLength) {
      AiPlanner.buildReverseIndex(glyphMap, at, 126);
      byte[] modules = MainCanvas.readBytes(at + 128, 504);
      byte[] frames = MainCanvas.readBytes(at + 632, 504);
      byte[] anim = MainCanvas.readBytes(at + 1136, 4);
      Sprite font = new Sprite(1, frames, new short[]{(short)((anim[0] & 255) << 8 | anim[1] & 255), (short)((anim[2] & 255) << 8 | anim[3] & 255)});
      font.moduleData[0] = modules;
      font.setImage(0, MainCanvas.loadImage(at + 1140, sheetLength));
      font.computeDisplayOffset(0);
      return font;
   }

   // Phase 66: boot. Loads what every later screen uses and nothing else loads: the two fonts,
   // the softkey overlay, the list arrows and markers, the bar caps, the title picture (all from
   // "/0") and the sound table.
   public static void enterState66() {
      MainCanvas.openResource("/0");
      MainCanvas.textFont = loadFont(MainCanvas.textGlyphs, 0, 560);
      MainCanvas.titleFont = loadFont(MainCanvas.titleGlyphs, 1700, 660);
      MainCanvas.loadDataBuffer(3500, 1793);
      Image[] set = new Image[MainCanvas.dataBuffer[0] & 255];
      int pos = 1;

      for(int n = 0; n < set.length; ++n) {
         int length = (MainCanvas.dataBuffer[pos] & 255) << 8 | MainCanvas.dataBuffer[pos + 1] & 255;
         set[n] = MainCanvas.imageFromBuffer(pos + 2, length);
         pos += 2 + length;
      }

      MainCanvas.softkeyImage = set[0];
      MainCanvas.scrollArrowImage = set[1];
      MainCanvas.selectionMarkerImage = set[2];
      MainCanvas.bandCapImage = set[3];
      MainCanvas.barStartCap1 = set[4];
      MainCanvas.barEndCap1 = set[5];
      MainCanvas.barStartCap2 = set[6];
      MainCanvas.barEndCap2 = set[7];
      MainCanvas.barStartCap = set[8];
      MainCanvas.barEndCap = set[9];
      MainCanvas.introImage = set[10];
      MusicMidlet.loadTrackData();
      MainCanvas.releaseBuffers();
      AiPlanner.setFont(MainCanvas.textFont, MainCanvas.textGlyphs);
   }

   public static void updateState66() {
      MainCanvas.screenGraphics.setColor(0);
      MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
      MainCanvas.nextPhase = 3;
   }

   // Phase 3: splash (the config was read by the enter). At least 1.5 s; then the first-run
   // questions (language, controls, sound) or, once they were answered, the sound question with
   // the saved language (the sound setting is not kept in "cnf").
   public static void updateState3() {
      MainCanvas.screenGraphics.setColor(0);
      MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
      MainCanvas.screenGraphics.drawImage(MainCanvas.splashTop, 120, 160, 33);
      MainCanvas.screenGraphics.drawImage(MainCanvas.splashBottom, 120, 160, 17);
      if (MainCanvas.frameDelay == -1) {
         // first frame: the splash is on the screen, load the texts of the saved language
         if (MainCanvas.introState != 0) {
            MainCanvas.TEXT_TABLE = AiPlanner.readStringResource((char)(49 + MainCanvas.STATE_FLAGS[4]), 438);
         }

         MainCanvas.frameDelay = 0;
      } else if (System.currentTimeMillis() >= MainCanvas.nextTickTime) {
         if (MainCanvas.introState == 0) {
            MainCanvas.nextPhase = 0;
         } else {
            MainCanvas.nextPhase = 1;
         }
      }

   }

   // Phase 0: language (start-up table TEXT_TABLE_MAIN; its OK is softkey text 38, so the menu
   // must not set 301).
   public static void updateState0() {
      drawMenuFrame(-1, false);
      MainCanvas.stepMenu(false);
   }

   // Phase 1: sound off / on, then the title.
   public static void updateState1() {
      drawMenuFrame(349, false);
      MainCanvas.stepMenu(true);
   }

   // Phase 2: control scheme (first run), then the sound question.
   public static void updateState2() {
      drawMenuFrame(83, false);
      MainCanvas.stepMenu(true);
   }

   // Phase 4: title picture (the enter starts the title music); a key goes on to the main menu.
   public static void updateState4() {
      MainCanvas.screenGraphics.setColor(0);
      MainCanvas.screenGraphics.fillRect(0, 0, 240, 320);
      MainCanvas.screenGraphics.drawImage(MainCanvas.introImage, 120, 160, 3);
      if (MainCanvas.inputState[4] != 0) {
         navigate(5);
      }

   }

   // Phase 5: main menu (no back).
   public static void updateState5() {
      drawMenuFrame(270, false);
      if (MainCanvas.demoImage != null) {
         MainCanvas.screenGraphics.drawImage(MainCanvas.demoImage, 120, 30, 3);
      }

      MainCanvas.stepMenu(true);
   }

   // Phase 6: game modes, with the description of the highlighted mode.
   public static void updateState6() {
      setModeDescription();
      drawMenuFrame(346, true);
      MainCanvas.stepMenu(true);
   }

   public static void exitState6() {
      MainCanvas.statusLine = null;
   }

   // Phase 9: competitions.
   public static void updateState9() {
      drawMenuFrame(57, false);
      MainCanvas.stepMenu(true);
   }

   // Phase 83: training (practice, tutorial).
   public static void updateState83() {
      drawMenuFrame(374, false);
      MainCanvas.stepMenu(true);
   }

   // Phase 67: skill games. The free-kick challenge continues a saved session (saveFlags bit 16)
   // through 28.
   public static void enterState67() {
      AiPlanner.setRowParamOrSaved(49, (byte)16, 41);
      MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[43];
      AiPlanner.initList(90);
      setModeDescription();
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState67() {
      setModeDescription();
      drawMenuFrame(10, true);
      MainCanvas.stepMenu(true);
   }

   // Phase 14: options (sound starts and stops in stepMenu; the exit saves the config).
   public static void updateState14() {
      drawMenuFrame(308, false);
      MainCanvas.stepMenu(true);
   }

   // Phase 61: language from the options; a row sets STATE_FLAGS[4] and goes back, the exit
   // reloads the texts when it changed.
   public static void enterState61() {
      MainCanvas.phaseParam = MainCanvas.STATE_FLAGS[4];
      MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[0];
      AiPlanner.initList(90);
      MainCanvas.selectedRow = MainCanvas.STATE_FLAGS[4];
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState61() {
      drawMenuFrame(241, false);
      MainCanvas.stepMenu(true);
   }

   // Phase 59: reset the records (score tables "fgc"/"fkc", saved skill-game session) after a
   // no/yes question; either answer goes back to the options.
   public static void enterState59() {
      MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[16];
      MainCanvas.statusLine = null;
      AiPlanner.initList(90);
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState59() {
      drawMenuFrame(123, false);
      if (MainCanvas.pendingInput == 0 && MainCanvas.selectedRow < MainCanvas.menuLength && MainCanvas.currentMenu[MainCanvas.selectedRow] == 12) {
         MainCanvas.resetHighScores();
         AiPlanner.saveConfig();
         MainCanvas.pendingInput = 1;
      }

      MainCanvas.stepMenu(true);
   }

   // Phase 16: help menu; 17-19: its topic lists (title phaseParam).
   public static void updateState16() {
      drawMenuFrame(169, false);
      MainCanvas.stepMenu(true);
   }

   public static void updateState17() {
      drawMenuFrame(MainCanvas.phaseParam, false);
      MainCanvas.stepMenu(true);
   }

   // Phases 20/21: help page of the chosen topic (title titleTextId + row), phaseParam texts in
   // one box that scrolls when it is too tall.
   public static void updateState20() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      drawPageTitle(MainCanvas.titleTextId + MainCanvas.selectedRow, 56);
      drawTextBox(0, MainCanvas.phaseParam);
      MainCanvas.tickMenuEntry(0);
      handleBackSoftkeys(1);

   }

   // Phase 22: one control action (title 191 + row): its text for each control scheme
   // (STATE_FLAGS[10]: texts 84/85).
   public static void updateState22() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      drawPageTitle(191 + MainCanvas.selectedRow, 6);
      AiPlanner.drawText(MainCanvas.TEXT_TABLE[84], 120, 37, 3);
      drawTextBox(0, 1);
      AiPlanner.drawText(MainCanvas.TEXT_TABLE[85], 120, 137, 3);
      drawTextBox(1, 1);
      MainCanvas.tickMenuEntry(0);
      MainCanvas.tickMenuEntry(1);
      handleBackSoftkeys(1);

   }

   // Phase 23: about pages. ABOUT_PAGE_PAIRS holds (entry, page) pairs; the window scrollTop..
   // scrollBottom is one page (setViewStart/setViewEnd), left/right turn the pages. Entry -1 is
   // the logo; entries within the start-up table come from TEXT_TABLE_MAIN, others from
   // TEXT_TABLE.
   public static void updateState23() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      drawPageTitle(0, 20);
      if (MainCanvas.cycleMenuIndex(MainCanvas.ABOUT_PAGE_PAIRS[(MainCanvas.ABOUT_PAGE_COUNT << 1) - 1] + 1)) {
         if ((MainCanvas.inputState[4] & 8200) != 0) {
            if (MainCanvas.scrollBottom >= MainCanvas.ABOUT_PAGE_COUNT) {
               AiPlanner.setViewStart(0);
            } else {
               AiPlanner.setViewStart(MainCanvas.scrollBottom);
            }
         } else if (MainCanvas.scrollTop == 0) {
            AiPlanner.setViewEnd(MainCanvas.ABOUT_PAGE_COUNT);
         } else {
            AiPlanner.setViewEnd(MainCanvas.scrollTop);
         }
      }

      int y = 60;

      for(int i = MainCanvas.scrollTop; i < MainCanvas.scrollBottom; ++i) {
         int entry = MainCanvas.ABOUT_PAGE_PAIRS[i << 1];
         if (entry == -1) {
            AiPlanner.drawLogo(120, y, 17);
            y += MainCanvas.logoImage.getHeight() + 8;
         } else {
            String text;
            if (entry < MainCanvas.TEXT_TABLE_MAIN.length) {
               text = MainCanvas.TEXT_TABLE_MAIN[entry];
            } else {
               text = MainCanvas.TEXT_TABLE[entry];
            }

            AiPlanner.drawWrappedText(text, '|', 120, y, 17, -1);
            y += AiPlanner.measureTextHeight(text) + 8;
         }
      }

      handleBackSoftkeys(1);

   }

   // Phases 24/25: demo "buy" page and upsell page. OK (only offered where the enter set it)
   // opens the demo URL when there is one; both keys go on with the stack (back, or the target
   // queued by exit 26/51/52).
   public static void updateState24() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if (MainCanvas.phase == 25) {
         drawPageTitle(162, 65);
      } else {
         drawPageTitle(160, 65);
      }

      drawTextBox(0, 1);
      MainCanvas.tickMenuEntry(0);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         if (MainCanvas.demoUrl != null) {
            try {
               MainCanvas.midlet.platformRequest(MainCanvas.demoUrl);
            } catch (Throwable e) {
            }
         }

         navigate(-1);
      } else if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      }

   }

   // Phase 77: demo notice before the friendly; OK goes on to its settings (27), back returns.
   public static void updateState77() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTextBand(MainCanvas.TEXT_TABLE[102], 160 - (MainCanvas.textBandHeight >> 1));
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         navigate(27);
      } else if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      }

   }

   // Phases 26/51: exit the game / quit to the main menu: question band (statusLine) over No/Yes.
   public static void updateState26() {
      drawMenuFrame(MainCanvas.titleTextId, true);
      MainCanvas.stepMenu(true);
   }

   // Phase 76: trophy room; left/right go through the 16 trophies (picture when won).
   public static void enterState76() {
      MainCanvas.menuIndex = 0;
      MainCanvas.loadTrophyImage();
      MainCanvas.leftSoftkeyText = -1;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState76() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      drawPageTitle(141, 20);
      if (MainCanvas.cycleMenuIndex(16)) {
         MainCanvas.dialogImage = null;
         MainCanvas.loadTrophyImage();
      }

      MainCanvas.screenGraphics.drawImage(MainCanvas.dialogImage, 120, 150, 3);
      AiPlanner.drawText(MainCanvas.TEXT_TABLE[MainCanvas.TROPHY_NAME_IDS[MainCanvas.menuIndex]], 120, 230, 3);
      handleBackSoftkeys(1);

   }

   // ---------------------------------------------------------------------------------------------
   // The match screens (7, 62, 63), the set-up screens before a match (13, 27, 41-47) and the
   // screens after it (48, 49, 50, 52).
   // ---------------------------------------------------------------------------------------------

   // Background, optional title bar and the list of currentMenu, then the softkeys.
   private static void drawMatchMenu(int title) {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if (title != -1) {
         MainCanvas.textBandHeight = 0;
         AiPlanner.drawMenuPanel(title);
      }

      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(null);
      MainCanvas.drawSoftkeys();
   }

   // Both teams in the bar at y 50 (badge and name), as drawTeamScore without the score.
   private static void drawTeamBar() {
      AiPlanner.drawTitleBand(50, 18, 35, true);
      AiPlanner.drawTeamSummary(0, 52, -1, false, false);
      AiPlanner.drawTeamSummary(1, 52, -1, false, false);
   }

   // Title text of the game mode (the text of the menu item that chose it).
   private static int modeTitle() {
      switch(MainCanvas.screenMode) {
      case 2:
         return 145;
      case 4:
         return 150;
      case 16:
         return 151;
      case 32:
         return 152;
      case 64:
         return 154;
      case 128:
         return 153;
      case 256:
         return 147;
      case 512:
         return 146;
      case 1024:
         return 148;
      case 2048:
         return 149;
      default:
         return 144;
      }
   }

   // Phase 7: loading screen. Loads the match one step per frame; the entry pushed 63, so the
   // last step goes on into the match.
   public static void updateState7() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if (MainCanvas.statusLine != null) {
         MainCanvas.textBandHeight = AiPlanner.measureTextHeight(MainCanvas.statusLine) + 10;
         AiPlanner.drawTextBand(MainCanvas.statusLine, 160 - (MainCanvas.textBandHeight >> 1));
      }

      int width = (MainCanvas.loadingStep + 1) * 40;
      if (width > 240) {
         width = 240;
      }

      MainCanvas.screenGraphics.setColor(13369361);
      MainCanvas.screenGraphics.fillRect(0, 300, width, 4);
      if (MatchScreen.loadStep(++MainCanvas.loadingStep)) {
         navigate(-1);
      }
   }

   // Phase 13: settings of practice, tutorial and the skill games (toggle rows only).
   public static void updateState13() {
      drawMatchMenu(modeTitle());
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         navigate(7);
      } else {
         MainCanvas.stepMenu(false);
      }
   }

   // Phase 27: settings of a friendly or a competition (toggle rows only).
   public static void updateState27() {
      if (MainCanvas.stadiumImage != null) {
         AiPlanner.drawGradientBackground(2236962, 7829367);
         MainCanvas.screenGraphics.drawImage(MainCanvas.stadiumImage, 120, 0, 17);
      } else {
         AiPlanner.drawGradientBackground(2236962, 7829367);
      }

      MainCanvas.textBandHeight = 0;
      AiPlanner.drawMenuPanel(modeTitle());
      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(null);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         if ((MainCanvas.screenMode & 3840) != 0) {
            navigate(29);
         } else {
            navigate(41);
         }
      } else {
         MainCanvas.stepMenu(false);
      }
   }

   // Phase 41: choice of the team list (league) for the own team or for the opponent.
   public static void enterState41() {
      int list;
      if (MainCanvas.sideData[MainCanvas.activeSide] == null) {
         MainCanvas.titleTextId = 342;
         list = MainCanvas.sideLeague[MainCanvas.activeSide];
      } else {
         MainCanvas.titleTextId = 341;
         list = MainCanvas.sideLeague[MainCanvas.inactiveSide];
         MainCanvas.sideLeague[MainCanvas.inactiveSide] = -1;
      }

      MainCanvas.rowLabels = new String[6];

      for(int n = 0; n < 6; ++n) {
         MainCanvas.rowLabels[n] = MainCanvas.TEXT_TABLE[MainCanvas.LEAGUE_CHOICES[(n << 1) + 1]];
      }

      MainCanvas.currentMenu = new short[]{-1, 6, 74};
      AiPlanner.initList(90);
      if (list > 0 && list < 6) {
         MainCanvas.selectedRow = list;
      }

      MainCanvas.phaseParam = MainCanvas.selectedRow;
      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState41() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      MainCanvas.textBandHeight = 0;
      AiPlanner.drawMenuPanel(MainCanvas.titleTextId);
      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(MainCanvas.rowLabels);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         navigate(42);
      } else {
         MainCanvas.stepMenu(false);
         MainCanvas.phaseParam = MainCanvas.selectedRow;
      }
   }

   // Phase 42: team grid, 8 badges a row, 4 rows visible.
   public static void updateState42() {
      AiPlanner.moveCursor(MainCanvas.teamCount, 8, MainCanvas.rowsPerPage, false);
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(MainCanvas.titleTextId, 15);
      int layout;
      if (MainCanvas.sideTeam[MainCanvas.activeSide] == -1) {
         layout = 0;
      } else {
         layout = 1;
      }

      AiPlanner.drawTitleBand(30, 18, 35, true);
      AiPlanner.drawChartFrame();
      AiPlanner.drawTeamSummary(layout, 32, -1, true, true);
      int y = 180;

      for(int row = MainCanvas.scrollTop; row < MainCanvas.scrollBottom && row < MainCanvas.teamCount; row += 8) {
         for(int team = row; team < row + 8 && team < MainCanvas.teamCount; ++team) {
            int colour;
            if (team == MainCanvas.selectedRow) {
               colour = 13369361;
            } else {
               colour = 7829367;
            }

            AiPlanner.drawSwatch(9 + (team - row) * 28, y, MainCanvas.teamData[team * 5 + 1], colour);
         }

         y += 22;
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      } else if (MainCanvas.pendingInput == 0) {
         int side;
         if (layout == 0) {
            side = MainCanvas.activeSide;
         } else {
            side = MainCanvas.inactiveSide;
         }

         MainCanvas.loadSideFromTeams(side, MainCanvas.selectedRow);
         MainCanvas.sideTeam[side] = MainCanvas.selectedRow;
         if ((MainCanvas.screenMode & 20) != 0) {
            MainCanvas.loadSideFromTeams(MainCanvas.inactiveSide, MainCanvas.selectedRow);
            MainCanvas.sideTeam[MainCanvas.inactiveSide] = MainCanvas.selectedRow;
            navigate(43);
         } else if ((MainCanvas.screenMode & 3840) != 0) {
            navigate(35);
         } else if (MainCanvas.screenMode == 32) {
            navigate(68);
         } else if (side == MainCanvas.activeSide) {
            navigate(41);
         } else {
            navigate(43);
         }
      }
   }

   // Phase 43: kits. Up/down choose the team, left/right its first or second kit.
   public static void updateState43() {
      if ((MainCanvas.dirtyFlags & 8) != 0) {
         MainCanvas.selectedRow = 0;
      }

      if ((MainCanvas.inputState[4] & 33283) != 0) {
         MainCanvas.selectedRow ^= 1;
      } else if ((MainCanvas.inputState[4] & 10252) != 0) {
         MainCanvas.sideOrder[MainCanvas.selectedRow] ^= 1;
      }

      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(modeTitle(), 20);

      for(int side = 0; side < 2; ++side) {
         int y = 60 + side * 125;
         int colour;
         if (side == MainCanvas.selectedRow) {
            colour = 13369361;
         } else {
            colour = 7829367;
         }

         MainCanvas.screenGraphics.setColor(colour);
         MainCanvas.screenGraphics.fillRect(0, y, 240, 2);
         MainCanvas.screenGraphics.fillRect(0, y + 112, 240, 2);
         MainCanvas.screenGraphics.drawImage(MainCanvas.badgeImages[side], 10, y + 8, 20);
         AiPlanner.drawText(MainCanvas.sideNames[(side << 1) + 1], 38, y + 15, 6);
         int kit = (side << 2) + MainCanvas.sideOrder[side];
         MainCanvas.screenGraphics.drawImage(MainCanvas.kitImages[kit], 80, y + 70, 3);
         MainCanvas.screenGraphics.drawImage(MainCanvas.kitImages[kit + 2], 160, y + 70, 3);
         if (side == MainCanvas.selectedRow) {
            AiPlanner.drawText("<", 20, y + 70, 3);
            AiPlanner.drawText(">", 220, y + 70, 3);
         }
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      } else if (MainCanvas.pendingInput == 0) {
         if ((MainCanvas.screenMode & 228) != 0) {
            navigate(13);
         } else {
            navigate(44);
         }
      }
   }

   // Phase 44: pre-match menu (play, line-up, formation, main menu; in competitions and the
   // career also the result without playing, item 77).
   public static void enterState44() {
      if (MainCanvas.formationData == null) {
         MainCanvas.prepareLevel(true);
      }

      if (MainCanvas.players == null) {
         MainCanvas.rebuildSideTables();
      }

      if ((MainCanvas.screenMode & 7936) != 0) {
         MainCanvas.currentMenu = new short[]{20, 21, 22, 77, 23};
      } else {
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[11];
      }

      AiPlanner.initList(90);
      if (MainCanvas.screenStack != 0L) {
         MainCanvas.rightSoftkeyText = 3;
      } else {
         MainCanvas.rightSoftkeyText = -1;
      }
   }

   public static void updateState44() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      drawTeamBar();
      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(null);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      MainCanvas.stepMenu(true);
   }

   // Phase 45: line-up. Fire/5 marks a player, the second mark swaps the two.
   public static void updateState45() {
      if ((MainCanvas.inputState[4] & 4112) != 0) {
         if (MainCanvas.lastSelected == -1) {
            MainCanvas.lastSelected = MainCanvas.selectedRow;
         } else {
            if (MainCanvas.lastSelected != MainCanvas.selectedRow) {
               MainCanvas.swapPlayers(MainCanvas.sideOffset + MainCanvas.lastSelected, MainCanvas.sideOffset + MainCanvas.selectedRow);
            }

            MainCanvas.lastSelected = -1;
         }
      } else {
         AiPlanner.moveSelection();
      }

      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawPlayerScreen((byte)3);
      handleBackSoftkeys(1);
   }

   // Phase 46: formation. Left/right choose the formation, up/down its variant.
   public static void enterState46() {
      int value = MainCanvas.sideData[MainCanvas.activeSide][2];
      if ((value & 4096) != 0) {
         MainCanvas.phaseParam = value >> 8 & 15;
         MainCanvas.menuIndex = value >> 6 & 3;
      } else {
         MainCanvas.phaseParam = value >> 2 & 15;
         MainCanvas.menuIndex = value & 3;
      }

      MainCanvas.leftSoftkeyText = -1;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState46() {
      int keys = MainCanvas.inputState[4];
      if ((keys & 10252) != 0) {
         if ((keys & 8200) != 0) {
            MainCanvas.phaseParam = (MainCanvas.phaseParam + 1) % 10;
         } else {
            MainCanvas.phaseParam = (MainCanvas.phaseParam + 9) % 10;
         }

         MainCanvas.menuIndex = 0;
      } else if ((keys & 33283) != 0) {
         int count = MainCanvas.formationCounts[MainCanvas.phaseParam];
         if ((keys & 32770) != 0) {
            MainCanvas.menuIndex = (MainCanvas.menuIndex + 1) % count;
         } else {
            MainCanvas.menuIndex = (MainCanvas.menuIndex + count - 1) % count;
         }
      }

      if ((keys & 43535) != 0) {
         MainCanvas.sideData[MainCanvas.activeSide][2] = MainCanvas.sideData[MainCanvas.activeSide][2] & -4160 | MainCanvas.phaseParam << 2 | MainCanvas.menuIndex;
         MainCanvas.sideTables[MainCanvas.activeSide] = MainCanvas.buildSideTable(MainCanvas.activeSide);
      }

      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(47, 40);
      AiPlanner.drawCardGrid(MainCanvas.activeSide, 120, 150, 0, false);
      int digits = MainCanvas.phaseParam * 3;
      AiPlanner.drawText((new StringBuffer()).append(MainCanvas.formationBytes[digits]).append('-').append(MainCanvas.formationBytes[digits + 1]).append('-').append(MainCanvas.formationBytes[digits + 2]).append(" (").append(MainCanvas.menuIndex + 1).append(')').toString(), 120, 230, 3);
      AiPlanner.drawText("<", 30, 230, 3);
      AiPlanner.drawText(">", 210, 230, 3);
      handleBackSoftkeys(1);
   }

   // Phase 47: team menu (line-up, formation).
   public static void updateState47() {
      drawMatchMenu(127);
      MainCanvas.handleSoftkeys();
      MainCanvas.stepMenu(true);
   }

   // Phase 48: break menu with the score; title titleTextId (half time / end of regular time).
   public static void updateState48() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(MainCanvas.titleTextId, 25);
      AiPlanner.drawTeamScore();
      AiPlanner.drawResultScore();
      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(null);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      MainCanvas.stepMenu(true);
   }

   // Phase 49: match statistics. After the final whistle (as enter 48 from the match: the match
   // graphics make way for the menu ones) OK goes on to the full-time menu; opened from a menu it
   // has back only.
   public static void enterState49() {
      if (MainCanvas.previousPhase == 63) {
         MainCanvas.prepareLevel(true);
         MainCanvas.leftSoftkeyText = 301;
         MainCanvas.rightSoftkeyText = -1;
      } else {
         MainCanvas.leftSoftkeyText = -1;
         MainCanvas.rightSoftkeyText = 3;
      }
   }

   public static void updateState49() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(271, 25);
      AiPlanner.drawTeamScore();
      AiPlanner.drawResultScore();
      int y = 100;

      for(int row = 0; row < STAT_ROWS.length; row += 2) {
         int stat = STAT_ROWS[row];
         MainCanvas.screenGraphics.setColor(7829367);
         MainCanvas.screenGraphics.fillRect(0, y, 240, 16);
         AiPlanner.drawText(String.valueOf(MatchScreen.stats[stat]), 30, y + 8, 3);
         AiPlanner.drawText(String.valueOf(MatchScreen.stats[stat + 1]), 210, y + 8, 3);
         AiPlanner.drawText(MainCanvas.TEXT_TABLE[STAT_ROWS[row + 1]], 120, y + 8, 3);
         y += 20;
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         clearScreenStack();
         MainCanvas.nextPhase = 52;
      } else if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      }
   }

   // Phase 50: the goals of the match, 9 rows visible.
   public static void updateState50() {
      int count = 0;
      if (MatchScreen.scorers != null) {
         while(count < MatchScreen.scorers.length && MatchScreen.scorers[count] != null) {
            ++count;
         }
      }

      if ((MainCanvas.inputState[4] & 513) != 0 && MainCanvas.scrollTop > 0) {
         --MainCanvas.scrollTop;
      } else if ((MainCanvas.inputState[4] & 32770) != 0 && MainCanvas.scrollTop + 9 < count) {
         ++MainCanvas.scrollTop;
      }

      MainCanvas.scrollBottom = MainCanvas.scrollTop + 9;
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(165, 25);
      AiPlanner.drawTeamScore();
      int y = 90;

      for(int goal = MainCanvas.scrollTop; goal < MainCanvas.scrollBottom && goal < count; ++goal) {
         int minute = MatchScreen.goalInfo[goal << 1];
         int side = MatchScreen.goalInfo[(goal << 1) + 1];
         String time = (new StringBuffer()).append(minute & 127).append('\'').toString();
         if ((minute & 128) != 0) {
            time = (new StringBuffer()).append(time).append('+').toString();
         }

         y = AiPlanner.drawLabelRow(y, goal + 1, MainCanvas.sideData[side][1], MatchScreen.scorers[goal].name, time, 13421772, 7829367);
      }

      handleBackSoftkeys(1);
   }

   // Phase 52: full-time menu by game mode (straight from the match in a shoot-out: menu
   // graphics as in 49).
   public static void enterState52() {
      if (MainCanvas.previousPhase == 63) {
         MainCanvas.prepareLevel(true);
      }

      if (MainCanvas.screenMode == 4096) {
         if ((MainCanvas.careerFlags & 4) == 0) {
            MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[55];
         } else {
            MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[56];
         }
      } else if ((MainCanvas.screenMode & 3840) != 0) {
         MainCanvas.currentMenu = new short[]{76, 69, 70, 23};
      } else if (MainCanvas.screenMode == 128) {
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[31];
      } else if (MainCanvas.screenMode == 2) {
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[30];
      } else {
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[29];
      }

      MainCanvas.titleTextId = 273;
      AiPlanner.initList(90);
      MainCanvas.rightSoftkeyText = -1;
   }

   // the full-time menu draws as the half-time menu (48) does
   public static void updateState52() {
      updateState48();
   }

   // Phase 62: pause menu over the frozen match picture; back = continue.
   public static void enterState62() {
      switch(MainCanvas.screenMode) {
      case 1:
      case 2:
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[17];
         break;
      case 8:
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[20];
         break;
      case 16:
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[19];
         break;
      case 32:
         AiPlanner.setRowParam(91, 72);
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[21];
         break;
      default:
         if ((MainCanvas.screenMode & 7936) != 0) {
            MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[22];
         } else {
            MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[18];
         }
      }

      AiPlanner.initList(-1);
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState62() {
      if (MainCanvas.previousPhase == 64) {
         // back from the restart (64 pops to here): straight on into the match
         MainCanvas.pendingInput = 1;
         navigate(-1);
         return;
      }

      if (MatchScreen.loading) {
         AiPlanner.drawGradientBackground(2236962, 7829367);
      } else {
         MatchScreen.paint();
      }

      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(null);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      MainCanvas.stepMenu(true);
   }

   // Phase 63: the match.
   public static void enterState63() {
      MatchScreen.paused = false;
   }

   public static void updateState63() {
      if (MatchScreen.loading) {
         navigate(64);
         return;
      }

      if (MatchScreen.paused || MatchScreen.pauseRequested) {
         MatchScreen.pauseRequested = false;
         MatchScreen.paused = true;
         navigate(62);
         return;
      }

      MatchScreen.update();
      MatchScreen.paint();
   }

   // Statistics rows: index into MatchScreen.stats (home; away follows) and the label text:
   // corners, fouls, offsides.
   private static final int[] STAT_ROWS = new int[]{9, 86, 12, 138, 15, 305};

   // ---------------------------------------------------------------------------------------------
   // The competitions (screenMode 256/512/1024/2048: 28-39, 53-55, 57, 58, 75), the skill games
   // (67's games: 68-74), the challenges (84, 85) and the career with an edited team (78-82, 60).
   // ---------------------------------------------------------------------------------------------

   // rank of the score just entered (-1: none)
   private static int newScoreRank = -1;
   // phase (73/74) whose table holds newScoreRank
   private static int newScoreTable = -1;
   // title of the message screen 53 (exit 52 sets titleTextId, loadTrophy overwrites it)
   private static int compTitle;
   // player edited in 80/81 (row of the career squad)
   private static int editedPlayer;
   // squad row of 79, kept while 80/81 are open
   private static int squadCursor;
   // the table shown by 73/74 is "fgc" (74, or 73 from the timed challenge's menu)
   private static boolean timeRecords;
   // the timed challenge ended with a goal in time
   private static boolean scoredInTime;
   // characters of the name editor 81
   private static final String NAME_CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.-";

   // Background, title bar (with the statusLine band) and the list of currentMenu, then the
   // softkeys; the caller runs the menu (stepMenu).
   private static void compMenuFrame(int title) {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if (MainCanvas.statusLine != null) {
         MainCanvas.textBandHeight = AiPlanner.measureTextHeight(MainCanvas.statusLine) + 10;
      } else {
         MainCanvas.textBandHeight = 0;
      }

      if (title != -1) {
         AiPlanner.drawMenuPanel(title);
      }

      if (MainCanvas.statusLine != null) {
         AiPlanner.drawTextBand(MainCanvas.statusLine, MainCanvas.listTop - MainCanvas.textBandHeight - 8);
      }

      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(null);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
   }

   // Title text of the competition (as MainCanvas.setNextByMode).
   private static int compModeTitle() {
      switch(MainCanvas.screenMode) {
      case 256:
         return 147;
      case 512:
         return 146;
      case 1024:
         return 148;
      case 2048:
         return 149;
      default:
         return 273;
      }
   }

   // Save-mask bit of the competition's record (as AiPlanner.saveProgress).
   private static int compSaveBit() {
      switch(MainCanvas.screenMode) {
      case 256:
         return 1;
      case 512:
         return 2;
      case 1024:
         return 4;
      default:
         return 8;
      }
   }

   // The hub of the competition in its present state (the same choice enter 28 makes for
   // "continue"): group table, league table, knockout round list or bracket.
   private static int compHub() {
      if ((MainCanvas.screenMode & 1280) != 0) {
         return 37;
      } else if ((MainCanvas.matchFlags & 1) != 0) {
         return 38;
      } else {
         return (MainCanvas.matchFlags & 16) != 0 ? 31 : 36;
      }
   }

   // Teams still in the knockout rounds.
   private static int compTeamsLeft() {
      return (MainCanvas.matchFlags & 32) != 0 ? MainCanvas.slotCount : MainCanvas.slotCount >> MainCanvas.matchDay - MainCanvas.groupRoundCount;
   }

   // Pairings of the coming matchday (pairTable, rowCount) and the user's pair (playerIndex,
   // activeSide = the user's place in it: 0 home, 1 away).
   private static void compPrepareRound() {
      if ((MainCanvas.screenMode & 1280) != 0) {
         MainCanvas.rowCount = MainCanvas.slotCount >> 1;
         MainCanvas.pairTable = AiPlanner.buildPairing(MainCanvas.rowCount);
      } else {
         int groupSize = MainCanvas.computeFixtureCount();
         if ((MainCanvas.matchFlags & 1) != 0) {
            MainCanvas.buildGroupFixtures();
         } else {
            if (groupSize == -1) {
               groupSize = 1;
            }

            MainCanvas.buildKnockoutFixtures(groupSize);
         }
      }

      MainCanvas.playerIndex = -1;

      for(int row = 0; row < MainCanvas.rowCount; ++row) {
         for(int side = 0; side < 2; ++side) {
            if (MainCanvas.pairTable[(row << 1) + side] == MainCanvas.selectedTeam) {
               MainCanvas.playerIndex = row;
               MainCanvas.activeSide = side;
               MainCanvas.inactiveSide = 1 - side;
            }
         }
      }
   }

   // Both teams of the user's pair as the match sides, then on to the kits (43) and the
   // pre-match menu.
   private static void compStartMatch() {
      compPrepareRound();
      if (MainCanvas.playerIndex == -1) {
         MainCanvas.pendingInput = -1;
         return;
      }

      int home = MainCanvas.pairTable[MainCanvas.playerIndex << 1];
      int away = MainCanvas.pairTable[(MainCanvas.playerIndex << 1) + 1];
      MainCanvas.openResource("/o");
      MainCanvas.loadDataBuffer(0, 23292);
      MainCanvas.closeResource();
      MainCanvas.loadTeamEntry(0, MainCanvas.teamStats[home * 3]);
      MainCanvas.loadTeamEntry(1, MainCanvas.teamStats[away * 3]);
      MainCanvas.releaseBuffers();
      MainCanvas.updateSideBadge(0);
      MainCanvas.updateSideBadge(1);
      MainCanvas.sideTeam[0] = home;
      MainCanvas.sideTeam[1] = away;
      MainCanvas.sideOffset = 16 * MainCanvas.activeSide;
      MainCanvas.players = null;
      MainCanvas.kitImages = null;
      MainCanvas.pairResults = null;
      navigate(43);
   }

   // Second name of a team record (the one AiPlanner's team lists show), read from buf.
   private static String compTeamName(byte[] buf, int team) {
      try {
         int entry = team + 149;
         int start = entry + (((buf[entry] & 255) << 8 | buf[entry + 1] & 255) + 2);
         int length = ((buf[start] & 255) << 8 | buf[start + 1] & 255) + 2;
         return java.io.DataInputStream.readUTF(new java.io.DataInputStream(new java.io.ByteArrayInputStream(buf, start, length)));
      } catch (Throwable e) {
         return "";
      }
   }

   // Results of the round just played: pairs of pairTable, goals (and penalties) of pairResults.
   private static void compDrawResults(int y) {
      int last = MainCanvas.scrollTop + 12;
      if (last > MainCanvas.rowCount) {
         last = MainCanvas.rowCount;
      }

      for(int row = MainCanvas.scrollTop; row < last; ++row) {
         int home = MainCanvas.pairTable[row << 1];
         int away = MainCanvas.pairTable[(row << 1) + 1];
         int base = row << 3;
         int colour;
         if (row == MainCanvas.playerIndex) {
            colour = 10083822;
         } else if ((row & 1) != 0) {
            colour = 4473924;
         } else {
            colour = 7829367;
         }

         MainCanvas.screenGraphics.setColor(colour);
         MainCanvas.screenGraphics.fillRect(0, y, 240, 18);
         AiPlanner.drawSwatch(2, y + 2, MainCanvas.teamStats[home * 3 + 1], 0);
         AiPlanner.drawText(MainCanvas.teamNames[home], 100, y + 9, 10);
         AiPlanner.drawSwatch(217, y + 2, MainCanvas.teamStats[away * 3 + 1], 0);
         AiPlanner.drawText(MainCanvas.teamNames[away], 140, y + 9, 6);
         if (MainCanvas.pairResults[base] != -1 && (MainCanvas.pairResults[base + 4] | MainCanvas.pairResults[base + 5]) != 0 && (MainCanvas.pairResults[base + 1] & 16) != 0) {
            AiPlanner.drawText(new StringBuffer().append(MainCanvas.pairResults[base + 2]).append('-').append(MainCanvas.pairResults[base + 3]).append(" (").append(MainCanvas.pairResults[base + 4]).append('-').append(MainCanvas.pairResults[base + 5]).append(')').toString(), 120, y + 9, 3);
         } else {
            AiPlanner.drawScoreLine(y + 1, MainCanvas.pairResults[base + 2], MainCanvas.pairResults[base + 3]);
         }

         y += 19;
      }

      if (MainCanvas.rowCount > 12) {
         AiPlanner.drawScrollArrows(MainCanvas.rowCount, 228, 62, y, 4);
      }
   }

   // Phase 28: saved game found – new or continue.
   public static void updateState28() {
      compMenuFrame(MainCanvas.titleTextId);
      MainCanvas.stepMenu(true);
   }

   public static void exitState28() {
      MainCanvas.statusLine = null;
      MainCanvas.textBandHeight = 0;
      if (MainCanvas.pendingInput != 0) {
         return;
      }

      if (MainCanvas.currentMenu[MainCanvas.selectedRow] != 29) {
         // the new-game row deletes the save that 28 shows: Back from the next screen skips 28
         MainCanvas.screenStack >>>= 7;
      }

      if (MainCanvas.currentMenu[MainCanvas.selectedRow] == 29) {
         if (MainCanvas.screenMode == 32) {
            resumeFreeKickSession();
         } else if (MainCanvas.screenMode == 4096) {
            loadCareer();
         } else {
            AiPlanner.loadProgress();
            MainCanvas.turnDone = false;
            MainCanvas.pairResults = null;
         }
      } else if (MainCanvas.screenMode == 32) {
         MainCanvas.deleteRecord("fkcp");
         MainCanvas.saveFlags = (byte)(MainCanvas.saveFlags & -17);
         AiPlanner.saveConfig();
      } else if (MainCanvas.screenMode == 4096) {
         AiPlanner.deleteTeams();
         MainCanvas.playerIds = null;
         MainCanvas.playerNames = null;
      } else {
         AiPlanner.clearSavedData(false);
      }
   }

   // Phase 29: choice of the competition.
   public static void updateState29() {
      compMenuFrame(MainCanvas.titleTextId);
      MainCanvas.stepMenu(true);
   }

   // Phases 30 and 57: short pause (frameDelay 19 frames), then on to the queued screen.
   public static void updateState30() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if ((MainCanvas.screenMode & 3840) != 0) {
         AiPlanner.drawTitleText(compModeTitle(), 160);
      }

      if (--MainCanvas.frameDelay <= 0) {
         navigate(-1);
      }
   }

   public static void updateState57() {
      updateState30();
   }

   // Phase 31: knockout hub while the draw is redone every round (flag 16): round list, team
   // database.
   public static void updateState31() {
      compMenuFrame(MainCanvas.titleTextId);
      MainCanvas.stepMenu(true);
   }

   // Phase 32: team database – the competition's teams (left/right) and their 16 players.
   public static void updateState32() {
      if ((MainCanvas.dirtyFlags & 8) != 0 || MainCanvas.menuIndex >= MainCanvas.squadSize) {
         MainCanvas.menuIndex = MainCanvas.selectedTeam;
      }

      MainCanvas.cycleMenuIndex(MainCanvas.squadSize);
      AiPlanner.drawGradientBackground(2236962, 7829367);
      int team = MainCanvas.teamStats[MainCanvas.menuIndex * 3];
      AiPlanner.drawTitleBand(20, 18, 35, true);
      AiPlanner.drawSwatch(18, 23, MainCanvas.dataBuffer[team] & 255, 0);
      AiPlanner.drawText(compTeamName(MainCanvas.dataBuffer, team), 45, 29, 6);
      AiPlanner.drawText("<", 8, 29, 3);
      AiPlanner.drawText(">", 232, 29, 3);
      int y = 48;

      for(int n = 0; n < 16; ++n) {
         int at = team + 116 + (n << 1);
         int record = (MainCanvas.dataBuffer[at] & 255) << 8 | MainCanvas.dataBuffer[at + 1] & 255;
         MainCanvas.screenGraphics.setColor((n & 1) != 0 ? 4473924 : 7829367);
         MainCanvas.screenGraphics.fillRect(0, y, 240, 15);
         int position = (MainCanvas.dataBuffer2[record + 3] & 240) >> 4;
         String name;
         try {
            int length = ((MainCanvas.dataBuffer2[record + 5] & 255) << 8 | MainCanvas.dataBuffer2[record + 6] & 255) + 2;
            name = java.io.DataInputStream.readUTF(new java.io.DataInputStream(new java.io.ByteArrayInputStream(MainCanvas.dataBuffer2, record + 5, length)));
         } catch (Throwable e) {
            name = "";
         }

         AiPlanner.drawText(String.valueOf(n + 1), 20, y + 8, 10);
         AiPlanner.drawText(name, 28, y + 8, 6);
         AiPlanner.drawText(MainCanvas.TEXT_TABLE[MainCanvas.positionTextId(1 << position)], 232, y + 8, 10);
         y += 16;
      }

      handleBackSoftkeys(1);
   }

   // Phases 33/34: sub-choice of the competition.
   public static void updateState33() {
      compMenuFrame(MainCanvas.titleTextId);
      MainCanvas.stepMenu(true);
   }

   // Phase 35: the new competition with its picture; OK starts it (first hub).
   public static void updateState35() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if (MainCanvas.dialogImage != null) {
         MainCanvas.screenGraphics.drawImage(MainCanvas.dialogImage, 120, 150, 3);
      }

      MainCanvas.drawTitleBar(0, false);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         MainCanvas.turnDone = false;
         MainCanvas.pairResults = null;
         navigate(compHub());
      } else if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      }
   }

   // Phase 36: knockout bracket under the banner; OK plays the user's tie.
   public static void updateState36() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if (MainCanvas.bannerImage != null) {
         MainCanvas.screenGraphics.drawImage(MainCanvas.bannerImage, 120, 0, 17);
      }

      AiPlanner.drawText(AiPlanner.getStatusText(compTeamsLeft() >> 1, MainCanvas.groupRoundCount, ""), 120, 60, 3);
      MainCanvas.drawBracketTree(83, 180, 0, 0, MainCanvas.visibleRows, false);
      MainCanvas.drawBracketTree(157, 180, 0, 0, MainCanvas.visibleRows, true);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         compStartMatch();
      } else if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      }
   }

   // Phase 37: league hub – the table; after a round first its results (left/right switch
   // results and table). OK: on from the results to the saved state of the next matchday, from
   // the table to the user's match (or, at the end of a 1024 season, to 55).
   public static void enterState37() {
      AiPlanner.loadTeamNames();
      MainCanvas.rightSoftkeyText = 3;
      if (MainCanvas.turnDone && MainCanvas.pairResults == null) {
         MainCanvas.leftSoftkeyText = -1;
      } else {
         MainCanvas.leftSoftkeyText = 301;
      }

      MainCanvas.menuIndex = 0;
      MainCanvas.scrollTop = 0;
      if ((MainCanvas.screenMode & 1280) != 0 && MainCanvas.pairResults == null) {
         int rank = 0;
         while (rank < MainCanvas.slotCount - 1 && MainCanvas.slotOrder[rank] != MainCanvas.selectedTeam) {
            ++rank;
         }

         MainCanvas.scrollTop = rank - 3;
         if (MainCanvas.scrollTop > MainCanvas.slotCount - 8) {
            MainCanvas.scrollTop = MainCanvas.slotCount - 8;
         }

         if (MainCanvas.scrollTop < 0) {
            MainCanvas.scrollTop = 0;
         }
      }
   }

   public static void updateState37() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(compModeTitle(), 20);
      boolean results = MainCanvas.pairResults != null && MainCanvas.menuIndex == 0;
      if (MainCanvas.pairResults != null && (MainCanvas.screenMode & 1280) != 0 && MainCanvas.cycleMenuIndex(2)) {
         MainCanvas.scrollTop = 0;
      }

      int rows = 0;
      if (results) {
         rows = MainCanvas.rowCount;
         compDrawResults(48);
      } else if ((MainCanvas.screenMode & 1280) != 0) {
         rows = MainCanvas.slotCount;
         MainCanvas.drawTable(8, 40);
      }

      if ((MainCanvas.inputState[4] & 33283) != 0) {
         int window = results ? 12 : 8;
         if ((MainCanvas.inputState[4] & 32770) != 0) {
            if (MainCanvas.scrollTop + window < rows) {
               ++MainCanvas.scrollTop;
            }
         } else if (MainCanvas.scrollTop > 0) {
            --MainCanvas.scrollTop;
         }
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      } else if (MainCanvas.pendingInput == 0) {
         if (MainCanvas.pairResults != null) {
            MainCanvas.pairResults = null;
            if (MainCanvas.turnDone) {
               navigate(-1);
               return;
            }

            if ((MainCanvas.saveFlags & compSaveBit()) != 0) {
               AiPlanner.loadProgress();
            }

            if (compHub() == 37) {
               enterState37();
               MainCanvas.pendingInput = -1;
            } else {
               MainCanvas.nextPhase = compHub();
            }
         } else if (MainCanvas.screenMode == 1024 && MainCanvas.matchDay >= MainCanvas.matchDayCount) {
            navigate(55);
         } else {
            compStartMatch();
         }
      }
   }

   // Phase 38: group tables (left/right: the other groups); OK plays the user's group match or,
   // after the last group round, draws the knockout field.
   public static void updateState38() {
      if ((MainCanvas.inputState[4] & 10252) != 0) {
         if ((MainCanvas.inputState[4] & 8200) != 0) {
            MainCanvas.scrollTop += 4;
            if (MainCanvas.scrollTop >= MainCanvas.slotCount) {
               MainCanvas.scrollTop = 0;
            }
         } else {
            MainCanvas.scrollTop -= 4;
            if (MainCanvas.scrollTop < 0) {
               MainCanvas.scrollTop = MainCanvas.slotCount - 4;
            }
         }
      }

      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(compModeTitle(), 20);
      AiPlanner.drawText(new StringBuffer().append(MainCanvas.TEXT_TABLE[79]).append(' ').append((char)(65 + (MainCanvas.scrollTop >> 2))).toString(), 120, 55, 3);
      MainCanvas.drawTable(4, 70);
      AiPlanner.drawText("<", 8, 55, 3);
      AiPlanner.drawText(">", 232, 55, 3);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      } else if (MainCanvas.pendingInput == 0) {
         if (MainCanvas.matchDay >= MainCanvas.groupRoundCount) {
            MainCanvas.shuffleSlots();
            if (MainCanvas.screenMode == 2048) {
               MainCanvas.matchFlags = (byte)(MainCanvas.matchFlags | 48);
               MainCanvas.slotOrder = new byte[MainCanvas.slotCount];
               for(int n = 0; n < MainCanvas.slotCount; ++n) {
                  MainCanvas.slotOrder[n] = (byte)n;
               }
            }

            MainCanvas.nextPhase = compHub();
         } else {
            compStartMatch();
         }
      }
   }

   // Phase 39: the pairings of the knockout round; OK plays the user's tie.
   public static void enterState39() {
      compPrepareRound();
      MainCanvas.scrollTop = 0;
      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState39() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(compModeTitle(), 20);
      AiPlanner.drawText(AiPlanner.getStatusText(compTeamsLeft() >> 1, MainCanvas.groupRoundCount, ""), 120, 45, 3);
      if ((MainCanvas.inputState[4] & 33283) != 0) {
         if ((MainCanvas.inputState[4] & 32770) != 0) {
            if (MainCanvas.scrollTop + 12 < MainCanvas.rowCount) {
               ++MainCanvas.scrollTop;
            }
         } else if (MainCanvas.scrollTop > 0) {
            --MainCanvas.scrollTop;
         }
      }

      int last = MainCanvas.scrollTop + 12;
      if (last > MainCanvas.rowCount) {
         last = MainCanvas.rowCount;
      }

      int y = 62;

      for(int row = MainCanvas.scrollTop; row < last; ++row) {
         int home = MainCanvas.pairTable[row << 1];
         int away = MainCanvas.pairTable[(row << 1) + 1];
         MainCanvas.screenGraphics.setColor(row == MainCanvas.playerIndex ? 10083822 : ((row & 1) != 0 ? 4473924 : 7829367));
         MainCanvas.screenGraphics.fillRect(0, y, 240, 18);
         AiPlanner.drawSwatch(2, y + 2, MainCanvas.teamStats[home * 3 + 1], 0);
         AiPlanner.drawText(MainCanvas.teamNames[home], 110, y + 9, 10);
         AiPlanner.drawText("-", 120, y + 9, 3);
         AiPlanner.drawText(MainCanvas.teamNames[away], 130, y + 9, 6);
         AiPlanner.drawSwatch(217, y + 2, MainCanvas.teamStats[away * 3 + 1], 0);
         y += 19;
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      } else if (MainCanvas.pendingInput == 0) {
         compStartMatch();
      }
   }

   // Phase 53: trophy (won competition, 1024 promotion/relegation, career step) with its
   // picture; the texts: title 81/399 from exit 52, the competition's "won" text from
   // loadTrophy, and the unlock message.
   public static void enterState53() {
      if (MainCanvas.screenMode == 4096) {
         compTitle = 81;
         MainCanvas.titleTextId = 81;
      } else {
         compTitle = MainCanvas.titleTextId;
      }

      MainCanvas.dialogImage = null;
      if (MainCanvas.screenMode != 4096) {
         MainCanvas.loadTrophy(true);
      }

      AiPlanner.saveConfig();
      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = -1;
   }

   public static void updateState53() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(compTitle, 30);
      if (MainCanvas.dialogImage != null) {
         MainCanvas.screenGraphics.drawImage(MainCanvas.dialogImage, 120, 140, 3);
      }

      if (MainCanvas.titleTextId != compTitle) {
         AiPlanner.drawWrappedText(MainCanvas.TEXT_TABLE[MainCanvas.titleTextId], '|', 120, 240, 3, -1);
      }

      if (MainCanvas.pendingMessage != null) {
         AiPlanner.drawWrappedText(MainCanvas.pendingMessage, '|', 120, 280, 3, -1);
      }

      handleBackSoftkeys(0);
   }

   // Phase 54: unlock message ("t6|<unlocked>|") under the title titleTextId.
   public static void updateState54() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(MainCanvas.titleTextId, 60);
      if (MainCanvas.pendingMessage != null) {
         AiPlanner.drawWrappedText(MainCanvas.pendingMessage, '|', 120, 160, 3, -1);
      }

      handleBackSoftkeys(0);
   }

   // Phase 55: end of the competition (knocked out, or a 1024 season over: next season #75).
   public static void enterState55() {
      AiPlanner.loadTeamNames();
      MainCanvas.titleTextId = compModeTitle();
      if (MainCanvas.screenMode == 1024 && !MainCanvas.turnDone) {
         MainCanvas.pairResults = null;
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[42];
      } else {
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[41];
      }

      MainCanvas.statusLine = null;
      AiPlanner.initList(90);
      MainCanvas.rightSoftkeyText = -1;
   }

   public static void updateState55() {
      compMenuFrame(MainCanvas.titleTextId);
      MainCanvas.stepMenu(true);
   }

   // Phase 58: records menu.
   public static void updateState58() {
      compMenuFrame(269);
      MainCanvas.stepMenu(true);
   }

   // Phase 75: save and quit (pause menu): yes saves the running game and goes to the main menu.
   public static void enterState75() {
      MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[16];
      AiPlanner.setRowParam(12, 5);
      MainCanvas.statusLine = null;
      MainCanvas.textBandHeight = 0;
      AiPlanner.initList(-1);
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState75() {
      if (MatchScreen.loading) {
         AiPlanner.drawGradientBackground(2236962, 7829367);
      } else {
         MatchScreen.paint();
      }

      MainCanvas.textBandHeight = 0;
      AiPlanner.drawMenuPanel(41);
      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(null);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0 && MainCanvas.currentMenu[MainCanvas.selectedRow] == 12) {
         if (MainCanvas.screenMode == 32) {
            saveFreeKickSession();
         } else if (MainCanvas.screenMode == 4096) {
            AiPlanner.saveTeams();
         } else if ((MainCanvas.screenMode & 3840) != 0) {
            AiPlanner.saveProgress();
         }
      }

      MainCanvas.stepMenu(true);
   }

   // ---------------------------------------------------------------------------------------------
   // Skill games: free-kick challenge (screenMode 32, session "fkcp", table "fkc" = 73) and timed
   // challenge (screenMode 64, table "fgc" = 74).
   // ---------------------------------------------------------------------------------------------

   // Session record "fkcp": [0] setup (shown +1), [1] goals, [2..3] points, [4..5] own team,
   // [6..7] opponent, [8] difficulty; saveFlags bit 16 = a session is saved.
   private static void saveFreeKickSession() {
      byte[] data = new byte[9];
      data[0] = (byte)MatchScreen.playIndex;
      data[1] = (byte)MainCanvas.freeKickGoals;
      data[2] = (byte)(MainCanvas.freeKickScore >> 8);
      data[3] = (byte)MainCanvas.freeKickScore;
      data[4] = (byte)(MainCanvas.sideData[MainCanvas.activeSide][0] >> 8);
      data[5] = (byte)MainCanvas.sideData[MainCanvas.activeSide][0];
      data[6] = (byte)(MainCanvas.sideData[MainCanvas.inactiveSide][0] >> 8);
      data[7] = (byte)MainCanvas.sideData[MainCanvas.inactiveSide][0];
      data[8] = (byte)MainCanvas.STATE_FLAGS[2];
      MainCanvas.saveRecord("fkcp", data, 9);
      MainCanvas.saveFlags = (byte)(MainCanvas.saveFlags | 16);
      AiPlanner.saveConfig();
   }

   // "continue" in 28: both teams and the difficulty of the saved session (enter 28 has read
   // setup, goals and points into freeKickRound/freeKickGoals/freeKickScore); then straight to loading (7).
   private static void resumeFreeKickSession() {
      byte[] data = MainCanvas.loadRecord("fkcp");
      MainCanvas.STATE_FLAGS[2] = data[8];
      MainCanvas.openResource("/o");
      MainCanvas.loadDataBuffer(0, 23292);
      MainCanvas.closeResource();
      MainCanvas.loadTeamEntry(MainCanvas.activeSide, (data[4] & 255) << 8 | data[5] & 255);
      MainCanvas.loadTeamEntry(MainCanvas.inactiveSide, (data[6] & 255) << 8 | data[7] & 255);
      MainCanvas.releaseBuffers();
      MainCanvas.updateSideBadge(0);
      MainCanvas.updateSideBadge(1);
      MainCanvas.sideTeam[MainCanvas.activeSide] = 0;
      MainCanvas.players = null;
      MainCanvas.sideOrder[0] = 0;
      MainCanvas.sideOrder[1] = 1;
      MatchScreen.playIndex = MainCanvas.freeKickRound;
   }

   // New score in the table of "fgc" (lower is better, as its default times) or "fkc" (higher is
   // better); the entry's name index -1 stands for the user's team.
   private static void enterHighScore(boolean fgc, int value) {
      MainCanvas.loadHighScores(fgc);
      int[] table = MainCanvas.highScores;
      int rank = 5;
      while (rank > 0 && (fgc ? value < table[(rank - 1) * 3 + 2] : value > table[(rank - 1) * 3 + 2])) {
         --rank;
      }

      newScoreRank = -1;
      if (rank < 5) {
         for(int n = 4; n > rank; --n) {
            table[n * 3] = table[n * 3 - 3];
            table[n * 3 + 1] = table[n * 3 - 2];
            table[n * 3 + 2] = table[n * 3 - 1];
         }

         table[rank * 3] = -1;
         table[rank * 3 + 1] = MainCanvas.sideData[MainCanvas.activeSide][0];
         table[rank * 3 + 2] = value;
         byte[] data = new byte[25];

         for(int n = 0; n < 5; ++n) {
            int pos = n * 5;
            data[pos] = (byte)table[n * 3];
            data[pos + 1] = (byte)(table[n * 3 + 1] >> 8);
            data[pos + 2] = (byte)table[n * 3 + 1];
            data[pos + 3] = (byte)(table[n * 3 + 2] >> 8);
            data[pos + 4] = (byte)table[n * 3 + 2];
         }

         MainCanvas.saveRecord(fgc ? "fgc" : "fkc", data, 25);
         newScoreRank = rank;
         newScoreTable = fgc ? 74 : 73;
      }

      MainCanvas.clearHighScores();
   }

   // The free-kick challenge is over: its points go into "fkc", the saved session is dropped.
   private static void endFreeKickSession() {
      enterHighScore(false, MainCanvas.freeKickScore);
      if ((MainCanvas.saveFlags & 16) != 0) {
         MainCanvas.deleteRecord("fkcp");
         MainCanvas.saveFlags = (byte)(MainCanvas.saveFlags & -17);
         AiPlanner.saveConfig();
      }
   }

   // Time "m:ss" of a count of match frames (13 per second).
   private static String formatTime(int frames) {
      int seconds = frames / 13;
      int rest = seconds % 60;
      return new StringBuffer().append(seconds / 60).append(rest < 10 ? ":0" : ":").append(rest).toString();
   }

   // Phase 68: the taker of the free kicks (one of the own eleven); before the match (from 42)
   // it also fixes the other side and builds both squads.
   public static void enterState68() {
      MatchScreen.selection = -1;
      if (MainCanvas.previousPhase != 62) {
         if (MainCanvas.sideData[MainCanvas.inactiveSide] == null && MainCanvas.teamCount > 1) {
            int team;
            do {
               team = MathUtil.nextInt(MainCanvas.teamCount);
            } while(team == MainCanvas.sideTeam[MainCanvas.activeSide]);

            MainCanvas.loadSideFromTeams(MainCanvas.inactiveSide, team);
         }

         MainCanvas.freeKickRound = 0;
         MainCanvas.freeKickGoals = 0;
         MainCanvas.freeKickScore = 0;
         if (MainCanvas.formationData == null) {
            MainCanvas.loadFormations();
         }

         MainCanvas.players = null;
         MainCanvas.rebuildSideTables();
      }

      MainCanvas.sideOffset = 16 * MainCanvas.activeSide;
      MainCanvas.selectedRow = 0;
      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState68() {
      if ((MainCanvas.inputState[4] & 33283) != 0) {
         if ((MainCanvas.inputState[4] & 32770) != 0) {
            MainCanvas.selectedRow = (MainCanvas.selectedRow + 1) % 11;
         } else if (--MainCanvas.selectedRow < 0) {
            MainCanvas.selectedRow = 10;
         }
      }

      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(339, 30);
      int y = 60;

      for(int n = 0; n < 11; ++n) {
         Unit unit = MainCanvas.players[MainCanvas.sideOffset + n];
         AiPlanner.drawSegmentBar(n == MainCanvas.selectedRow ? 1 : 0, 0, y, 192, n == MainCanvas.selectedRow ? 20 : 0, false);
         AiPlanner.drawText(unit.name, (n == MainCanvas.selectedRow ? 20 : 0) + 15, y + 8, 6);
         AiPlanner.drawText(MainCanvas.TEXT_TABLE[MainCanvas.positionTextId(unit.positionMask)], 232, y + 8, 10);
         y += 18;
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         MatchScreen.selection = MainCanvas.sideOffset + MainCanvas.selectedRow;
         if (MainCanvas.previousPhase == 62) {
            navigate(-1);
         } else {
            navigate(13);
         }
      } else if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      }
   }

   // Phase 69: a free kick scored: setup, goals and points; OK on to the next setup (back into
   // the match) or, after the last one, to the post-game menu.
   public static void enterState69() {
      MainCanvas.prepareLevel(true);
      int attempts = MatchScreen.attempts;
      if (attempts < 1) {
         attempts = 1;
      }

      MainCanvas.freeKickRound = MatchScreen.playIndex;
      ++MainCanvas.freeKickGoals;
      MainCanvas.freeKickScore += 2000 * MainCanvas.freeKickGoals / attempts;
      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = -1;
   }

   public static void updateState69() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(152, 40);
      AiPlanner.drawWrappedText(new StringBuffer().append(MainCanvas.TEXT_TABLE[14]).append(' ').append(MainCanvas.freeKickRound + 1).append('|').append(MainCanvas.TEXT_TABLE[35]).append(' ').append(MainCanvas.freeKickGoals).append('|').append(MainCanvas.TEXT_TABLE[31]).append(' ').append(MainCanvas.freeKickScore).toString(), '|', 120, 160, 3, -1);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         if (MatchScreen.playIndex < MatchScreen.playCount - 1) {
            if ((MainCanvas.screenStack & 127L) == 63L) {
               navigate(-1);
            } else {
               MainCanvas.nextPhase = 63;
            }
         } else {
            endFreeKickSession();
            MainCanvas.screenStack = 0L;
            MainCanvas.nextPhase = 72;
         }
      }
   }

   // Phase 70: end of the timed challenge; a goal in time goes into "fgc" with its time.
   public static void enterState70() {
      newScoreRank = -1;
      scoredInTime = MatchScreen.score[MainCanvas.activeSide] > 0 && MatchScreen.elapsed <= 3900;
      if (scoredInTime) {
         enterHighScore(true, MatchScreen.elapsed);
      }

      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = -1;
   }

   public static void updateState70() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(154, 40);
      AiPlanner.drawTeamScore();
      AiPlanner.drawTitleText(scoredInTime ? 81 : 399, 130);
      AiPlanner.drawText(formatTime(MatchScreen.elapsed), 120, 170, 3);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         MainCanvas.screenStack = 0L;
         MainCanvas.nextPhase = 72;
      }
   }

   // Phase 71: no screen leads here; a message that hands back the mode the
   // forced tutorial (enter 7) kept in savedMode.
   public static void enterState71() {
      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = -1;
   }

   public static void updateState71() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(151, 160);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         if (MainCanvas.savedMode != -1) {
            MainCanvas.screenMode = MainCanvas.savedMode;
            MainCanvas.savedMode = -1;
         }

         navigate(-1);
      }
   }

   // Phase 72: post-game menu of the skill games (retry, change team, table, main menu).
   public static void enterState72() {
      if (MainCanvas.previousPhase == 69 || MainCanvas.previousPhase == 70 || MainCanvas.previousPhase == 62) {
         if (MainCanvas.previousPhase == 62 && MainCanvas.screenMode == 32) {
            endFreeKickSession();
         }

         MainCanvas.screenStack = 0L;
         MainCanvas.reloadAssets(true);
      }

      MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[44];
      MainCanvas.statusLine = null;
      AiPlanner.initList(90);
      MainCanvas.rightSoftkeyText = -1;
   }

   public static void updateState72() {
      compMenuFrame(MainCanvas.screenMode == 64 ? 154 : 152);
      if (MainCanvas.pendingInput == 0 && MainCanvas.currentMenu[MainCanvas.selectedRow] == 73) {
         MainCanvas.freeKickRound = 0;
         MainCanvas.freeKickGoals = 0;
         MainCanvas.freeKickScore = 0;
         MainCanvas.players = null;
      } else if (MainCanvas.pendingInput == 0 && MainCanvas.currentMenu[MainCanvas.selectedRow] == 74) {
         MainCanvas.releaseSideImages();
         MainCanvas.sideLeague[0] = -1;
         MainCanvas.sideLeague[1] = -1;
      }

      MainCanvas.stepMenu(true);
   }

   // Phases 73/74: the score tables "fkc" (73) and "fgc" (74; also 73 reached from the timed
   // challenge's post-game menu): name, team colour, score (fgc: a time).
   public static void enterState73() {
      timeRecords = MainCanvas.phase == 74 || MainCanvas.previousPhase == 72 && MainCanvas.screenMode == 64;
      MainCanvas.loadHighScores(timeRecords);
      MainCanvas.openResource("/o");
      MainCanvas.loadDataBuffer(0, 23292);
      MainCanvas.closeResource();
      MainCanvas.leftSoftkeyText = -1;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState73() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(timeRecords ? 12 : 30, 40);
      int y = 80;

      for(int n = 0; n < 5; ++n) {
         int index = MainCanvas.highScores[n * 3];
         int team = MainCanvas.highScores[n * 3 + 1];
         int value = MainCanvas.highScores[n * 3 + 2];
         String name;
         if (index >= 0 && index < 5) {
            name = timeRecords ? MainCanvas.TIME_RECORD_NAMES[index] : MainCanvas.BEST_SCORE_NAMES[index];
         } else {
            name = compTeamName(MainCanvas.dataBuffer, team);
         }

         int rowColour = 7829367;
         if (n == newScoreRank && timeRecords == (newScoreTable == 74)) {
            rowColour = 10083822;
         }

         y = AiPlanner.drawLabelRow(y, n + 1, MainCanvas.dataBuffer[team] & 255, name, timeRecords ? formatTime(value) : String.valueOf(value), rowColour, 4473924);
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 1) {
         newScoreRank = -1;
         navigate(-1);
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Challenges (screenMode 8): list 84 (progress challengesUnlocked), briefing/result 85.
   // ---------------------------------------------------------------------------------------------

   // Number of challenges in the scenario table of "/m" (2705, 198 bytes; layout as loadChallenge).
   private static int countChallenges() {
      MainCanvas.openResource("/m");
      byte[] data = MainCanvas.readBytes(2705, 198);
      MainCanvas.releaseBuffers();
      int count = 0;
      int offset = 0;

      while(offset + 7 < data.length) {
         offset += 7;
         offset += data[offset] << 1;
         ++offset;
         ++count;
      }

      return count;
   }

   public static void enterState84() {
      int count = countChallenges();
      int pages = (count + 4) / 5;
      MainCanvas.teamNames = new String[pages * 5];

      for(int n = 0; n < pages * 5; ++n) {
         MainCanvas.teamNames[n] = n < count ? new StringBuffer().append(MainCanvas.TEXT_TABLE[156]).append(' ').append(n + 1).toString() : "";
      }

      MainCanvas.matchDay = MainCanvas.challengesUnlocked;
      if (MainCanvas.matchDay >= count) {
         MainCanvas.matchDay = count - 1;
      }

      MainCanvas.phaseParam = pages;
      MainCanvas.menuIndex = MainCanvas.matchDay / 5;
      MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[58];
      AiPlanner.initList(90);
      MainCanvas.rowLabels = new String[5];
      MainCanvas.setupScroll(5, 111);
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState84() {
      if (MainCanvas.cycleMenuIndex(MainCanvas.phaseParam)) {
         MainCanvas.setupScroll(5, 111);
      }

      AiPlanner.drawGradientBackground(2236962, 7829367);
      MainCanvas.textBandHeight = 0;
      AiPlanner.drawMenuPanel(156);
      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(MainCanvas.rowLabels);
      if (MainCanvas.phaseParam > 1) {
         AiPlanner.drawText(new StringBuffer().append("< ").append(MainCanvas.menuIndex + 1).append('/').append(MainCanvas.phaseParam).append(" >").toString(), 120, MainCanvas.listTop + 5 * 15 + 14, 3);
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0 && MainCanvas.selectedRow < MainCanvas.menuLength) {
         MainCanvas.challengeIndex = MainCanvas.menuIndex * 5 + MainCanvas.selectedRow;
      }

      MainCanvas.stepMenu(true);
   }

   // Phase 85: from 84 the briefing of the chosen challenge (OK starts it), from the match the
   // result (checkChallengeEnd set challengeWon); a success opens the next challenge.
   public static void enterState85() {
      if (MainCanvas.previousPhase == 84) {
         if (MainCanvas.formationData == null) {
            MainCanvas.loadFormations();
         }

         MainCanvas.loadChallenge(MainCanvas.challengeIndex);
         MainCanvas.leftSoftkeyText = 301;
         MainCanvas.rightSoftkeyText = 3;
      } else {
         MainCanvas.leftSoftkeyText = 301;
         MainCanvas.rightSoftkeyText = -1;
         if (MainCanvas.challengeWon && MainCanvas.challengeIndex == MainCanvas.challengesUnlocked) {
            ++MainCanvas.challengesUnlocked;
            AiPlanner.saveConfig();
         }
      }
   }

   public static void updateState85() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      if (MainCanvas.rightSoftkeyText != -1) {
         AiPlanner.drawTitleText(156, 30);
         AiPlanner.drawTitleBand(50, 18, 35, true);
         AiPlanner.drawTeamSummary(0, 52, -1, false, false);
         AiPlanner.drawTeamSummary(1, 52, -1, false, false);
      } else {
         AiPlanner.drawTitleText(MainCanvas.challengeWon ? 81 : 399, 30);
         AiPlanner.drawTeamScore();
      }

      if (MainCanvas.statusText != null) {
         AiPlanner.drawWrappedText(MainCanvas.statusText, '|', 120, 180, 3, -1);
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.rightSoftkeyText != -1) {
         if (MainCanvas.pendingInput == 0) {
            navigate(7);
         } else if (MainCanvas.pendingInput == 1) {
            navigate(-1);
         }
      } else if (MainCanvas.pendingInput == 0) {
         MainCanvas.screenStack = 0L;
         pushScreen(6);
         MainCanvas.nextPhase = 84;
      }
   }

   // ---------------------------------------------------------------------------------------------
   // Career with an edited team (screenMode 4096, record "et"): the own team is the first team
   // of team list 6 with the edited skills (playerIds) and names (playerNames); the 32 opponents
   // of the ladder are the next teams of that list (teamStats/teamNames, one per opponent).
   // ---------------------------------------------------------------------------------------------

   // Own team (sideData[activeSide]) and the 32 opponents; rating = the saved team rating or -1.
   private static void loadCareerTeams(int rating) {
      MainCanvas.openResource("/m");
      MainCanvas.loadDataBuffer(1511, 919);
      MainCanvas.closeResource();
      int list = MainCanvas.teamOffsets[6];
      int count = MainCanvas.dataBuffer[list] & 255;
      int[] ids = new int[33];

      for(int n = 0; n < 33; ++n) {
         int pos = list + 1 + (n % count << 1);
         ids[n] = (MainCanvas.dataBuffer[pos] & 255) << 8 | MainCanvas.dataBuffer[pos + 1] & 255;
      }

      MainCanvas.releaseBuffers();
      MainCanvas.openResource("/o");
      MainCanvas.loadDataBuffer(0, 23292);
      MainCanvas.closeResource();
      MainCanvas.loadTeamEntry(MainCanvas.activeSide, ids[0]);
      MainCanvas.teamStats = new int[96];
      MainCanvas.teamNames = new String[32];

      for(int n = 0; n < 32; ++n) {
         int team = ids[n + 1];
         MainCanvas.teamStats[n * 3] = team;
         MainCanvas.teamStats[n * 3 + 1] = MainCanvas.dataBuffer[team] & 255;
         MainCanvas.teamStats[n * 3 + 2] = (MainCanvas.dataBuffer[team + 113] & 255) << 16 | (MainCanvas.dataBuffer[team + 114] & 255) << 8 | MainCanvas.dataBuffer[team + 115] & 255;
         MainCanvas.teamNames[n] = compTeamName(MainCanvas.dataBuffer, team);
      }

      MainCanvas.releaseBuffers();
      if (rating != -1) {
         MainCanvas.sideData[MainCanvas.activeSide][3] = rating;
      }

      MainCanvas.updateSideBadge(MainCanvas.activeSide);
   }

   // The opponent of the ladder as the other side.
   private static void loadCareerOpponent(int opponent) {
      if (opponent > 31) {
         opponent = 31;
      }

      MainCanvas.openResource("/o");
      MainCanvas.loadDataBuffer(0, 23292);
      MainCanvas.closeResource();
      MainCanvas.loadTeamEntry(MainCanvas.inactiveSide, MainCanvas.teamStats[opponent * 3]);
      MainCanvas.releaseBuffers();
      MainCanvas.updateSideBadge(MainCanvas.inactiveSide);
   }

   // "continue" in 28: the saved career ("et": opponent reached, points, rating, skills, names).
   private static void loadCareer() {
      byte[] data = MainCanvas.loadRecord("et");
      MainCanvas.matchDay = data[0] & 255;
      MainCanvas.careerPoints = (short)((data[1] & 255) << 8 | data[2] & 255);
      int rating = (data[3] & 255) << 16 | (data[4] & 255) << 8 | data[5] & 255;
      MainCanvas.playerIds = new int[16];
      MainCanvas.playerNames = new String[16];
      int pos = 6;
      int namePos = 54;

      for(int n = 0; n < 16; ++n) {
         MainCanvas.playerIds[n] = (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
         int length = data[namePos++] & 255;
         if (length != 0) {
            MainCanvas.playerNames[n] = new String(data, namePos, length);
         }

         namePos += length;
      }

      MainCanvas.activeSide = 0;
      MainCanvas.inactiveSide = 1;
      loadCareerTeams(rating);
   }

   // A new career: the own team's skills from the player records, no points, first opponent.
   private static void startNewCareer() {
      loadCareerTeams(-1);
      MainCanvas.openResource("/o");
      MainCanvas.loadDataBuffer(0, 23292);
      MainCanvas.closeResource();
      MainCanvas.openResource("/p");
      MainCanvas.loadDataBuffer2(0, 44006);
      MainCanvas.closeResource();
      MainCanvas.playerIds = new int[16];
      MainCanvas.playerNames = new String[16];
      int base = MainCanvas.sideData[MainCanvas.activeSide][0] + 116;

      for(int n = 0; n < 16; ++n) {
         int pos = (MainCanvas.dataBuffer[base + (n << 1)] & 255) << 8 | MainCanvas.dataBuffer[base + (n << 1) + 1] & 255;
         MainCanvas.playerIds[n] = (MainCanvas.dataBuffer2[pos] & 255) << 16 | (MainCanvas.dataBuffer2[pos + 1] & 255) << 8 | MainCanvas.dataBuffer2[pos + 2] & 255;
      }

      MainCanvas.releaseBuffers();
      MainCanvas.matchDay = 0;
      MainCanvas.careerPoints = 0;
      MainCanvas.careerFlags &= -5;
      AiPlanner.saveTeams();
   }

   // Phase 78: career hub – a running career (team, ladder) or the start of a new one
   // (4 difficulty choices).
   public static void enterState78() {
      MainCanvas.players = null;
      MainCanvas.activeSide = 0;
      MainCanvas.inactiveSide = 1;
      if (MainCanvas.playerIds != null) {
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[52];
      } else {
         MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[51];
      }

      MainCanvas.statusLine = null;
      AiPlanner.initList(90);
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState78() {
      compMenuFrame(155);
      MainCanvas.stepMenu(true);
   }

   // Phase 79: the career squad (points left in the header); OK edits the player (80).
   public static void enterState79() {
      if (MainCanvas.previousPhase == 78 && MainCanvas.currentMenu[MainCanvas.selectedRow] == 93) {
         int level = MainCanvas.selectedRow;
         if (level >= MainCanvas.STATE_FLAGS[3]) {
            level = MainCanvas.STATE_FLAGS[3] - 1;
         }

         MainCanvas.STATE_FLAGS[2] = level;
         AiPlanner.saveConfig();
         startNewCareer();
         squadCursor = 0;
      } else if (MainCanvas.previousPhase == 78) {
         squadCursor = 0;
      }

      if (MainCanvas.sideData[MainCanvas.activeSide] == null || MainCanvas.teamNames == null) {
         int rating = -1;
         if (MainCanvas.sideData[MainCanvas.activeSide] != null) {
            rating = MainCanvas.sideData[MainCanvas.activeSide][3];
         }

         loadCareerTeams(rating);
      }

      if (MainCanvas.formationData == null || MainCanvas.formIconsImage == null) {
         loadCareerOpponent(MainCanvas.matchDay);
         MainCanvas.prepareLevel(true);
      }

      if (MainCanvas.players == null) {
         MainCanvas.loadSquads(false, false);
      }

      MainCanvas.sideTables[MainCanvas.activeSide] = MainCanvas.buildSideTable(MainCanvas.activeSide);

      MainCanvas.selectedRow = squadCursor;
      MainCanvas.scrollTop = squadCursor > 13 ? squadCursor - 13 : 0;
      MainCanvas.scrollBottom = MainCanvas.scrollTop + 14;
      MainCanvas.lastSelected = -1;
      MainCanvas.scrollDone = false;
      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState79() {
      AiPlanner.moveSelection();
      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawPlayerScreen((byte)4);
      AiPlanner.drawTitleText(155, 15);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         squadCursor = MainCanvas.selectedRow;
         editedPlayer = MainCanvas.selectedRow;
         navigate(80);
      } else if (MainCanvas.pendingInput == 1) {
         MainCanvas.players = null;
         navigate(-1);
      }
   }

   // Phase 80: skill editor of one player (toggles SF[22..32]); stadiumBytes keeps the skills
   // before the edit. #103 applies the edit for its cost in points, #102 edits the name (81).
   public static void enterState80() {
      Unit unit = MainCanvas.players[editedPlayer];
      if (MainCanvas.stadiumBytes == null) {
         MainCanvas.stadiumBytes = new byte[6];

         for(int n = 0; n < 6; ++n) {
            MainCanvas.stadiumBytes[n] = unit.skills[n];
            MainCanvas.STATE_FLAGS[22 + (n << 1)] = unit.skills[n];
         }
      }

      MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[53];
      MainCanvas.statusLine = null;
      AiPlanner.initList(90);
      MainCanvas.rightSoftkeyText = 3;
   }

   // Points the edit costs (more skill costs, less gives back).
   private static int skillEditCost() {
      int cost = 0;

      for(int n = 0; n < 6; ++n) {
         cost += MainCanvas.STATE_FLAGS[22 + (n << 1)] - MainCanvas.stadiumBytes[n];
      }

      return cost;
   }

   public static void updateState80() {
      compMenuFrame(155);
      Unit unit = MainCanvas.players[editedPlayer];
      AiPlanner.drawText(unit.name, 120, 30, 3);
      AiPlanner.drawText(new StringBuffer().append(MainCanvas.careerPoints - skillEditCost()).append(' ').append(MainCanvas.TEXT_TABLE[27]).toString(), 120, 46, 3);
      if (MainCanvas.pendingInput == 0 && MainCanvas.currentMenu[MainCanvas.selectedRow] == 103) {
         int cost = skillEditCost();
         if (cost <= MainCanvas.careerPoints) {
            int bits = 0;

            for(int n = 0; n < 6; ++n) {
               unit.skills[n] = (byte)MainCanvas.STATE_FLAGS[22 + (n << 1)];
               bits |= MainCanvas.STATE_FLAGS[22 + (n << 1)] << (n << 2);
            }

            MainCanvas.playerIds[editedPlayer] = bits;
            MainCanvas.careerPoints = (short)(MainCanvas.careerPoints - cost);
            AiPlanner.saveTeams();
            MainCanvas.pendingInput = 1;
            navigate(-1);
         } else {
            MainCanvas.pendingInput = -1;
         }

         return;
      }

      MainCanvas.stepMenu(true);
   }

   // Phase 81: name editor of the player: left/right the letter, up/down its character.
   public static void enterState81() {
      String name = MainCanvas.players[editedPlayer].name;
      if (name == null) {
         name = "";
      }

      MainCanvas.matchBytes = new byte[12];

      for(int n = 0; n < 12; ++n) {
         int at = n < name.length() ? NAME_CHARS.indexOf(name.charAt(n)) : 0;
         MainCanvas.matchBytes[n] = (byte)(at < 0 ? 0 : at);
      }

      MainCanvas.menuIndex = 0;
      MainCanvas.leftSoftkeyText = 301;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState81() {
      MainCanvas.cycleMenuIndex(12);
      if ((MainCanvas.inputState[4] & 33283) != 0) {
         int at = MainCanvas.matchBytes[MainCanvas.menuIndex];
         if ((MainCanvas.inputState[4] & 32770) != 0) {
            at = (at + 1) % NAME_CHARS.length();
         } else if (--at < 0) {
            at = NAME_CHARS.length() - 1;
         }

         MainCanvas.matchBytes[MainCanvas.menuIndex] = (byte)at;
      }

      AiPlanner.drawGradientBackground(2236962, 7829367);
      AiPlanner.drawTitleText(116, 60);
      MainCanvas.screenGraphics.setColor(4473924);
      MainCanvas.screenGraphics.fillRect(24, 150, 192, 20);

      for(int n = 0; n < 12; ++n) {
         int x = 32 + n * 16;
         if (n == MainCanvas.menuIndex) {
            MainCanvas.screenGraphics.setColor(13369361);
            MainCanvas.screenGraphics.fillRect(x - 7, 151, 15, 18);
         }

         AiPlanner.drawText(String.valueOf(NAME_CHARS.charAt(MainCanvas.matchBytes[n])), x, 160, 3);
      }

      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0) {
         StringBuffer name = new StringBuffer();

         for(int n = 0; n < 12; ++n) {
            name.append(NAME_CHARS.charAt(MainCanvas.matchBytes[n]));
         }

         String text = name.toString().trim();
         if (text.length() != 0) {
            MainCanvas.playerNames[editedPlayer] = text;
            MainCanvas.players[editedPlayer].name = text;
            AiPlanner.saveTeams();
         }

         navigate(-1);
      } else if (MainCanvas.pendingInput == 1) {
         navigate(-1);
      }
   }

   // Phase 82: the ladder of the 32 opponents, 8 a page; the opponents up to the one reached
   // (matchDay) can be played (#106 -> kits 43).
   public static void enterState82() {
      if (MainCanvas.teamNames == null || MainCanvas.sideData[MainCanvas.activeSide] == null) {
         int rating = -1;
         if (MainCanvas.sideData[MainCanvas.activeSide] != null) {
            rating = MainCanvas.sideData[MainCanvas.activeSide][3];
         }

         loadCareerTeams(rating);
      }

      MainCanvas.menuIndex = MainCanvas.matchDay >> 3;
      MainCanvas.currentMenu = MainCanvas.SCREEN_MENUS[54];
      MainCanvas.statusLine = null;
      AiPlanner.initList(90);
      MainCanvas.rowLabels = new String[8];
      MainCanvas.setupScroll(8, 106);
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState82() {
      if (MainCanvas.cycleMenuIndex(4)) {
         MainCanvas.setupScroll(8, 106);
      }

      AiPlanner.drawGradientBackground(2236962, 7829367);
      MainCanvas.textBandHeight = 0;
      AiPlanner.drawMenuPanel(302);
      AiPlanner.drawListFrame();
      AiPlanner.drawItemList(MainCanvas.rowLabels);
      AiPlanner.drawText(new StringBuffer().append("< ").append(MainCanvas.menuIndex + 1).append("/4 >").toString(), 120, MainCanvas.listTop + 8 * 15 + 14, 3);
      MainCanvas.drawSoftkeys();
      MainCanvas.handleSoftkeys();
      if (MainCanvas.pendingInput == 0 && MainCanvas.selectedRow < MainCanvas.menuLength) {
         int opponent = (MainCanvas.menuIndex << 3) + MainCanvas.selectedRow;
         loadCareerOpponent(opponent);
         MainCanvas.sideTeam[MainCanvas.activeSide] = 32;
         MainCanvas.sideTeam[MainCanvas.inactiveSide] = opponent;
         MainCanvas.players = null;
         MainCanvas.kitImages = null;
      }

      MainCanvas.stepMenu(true);
   }

   // Phase 60: no screen leads here; an empty page with back.
   public static void enterState60() {
      MainCanvas.leftSoftkeyText = -1;
      MainCanvas.rightSoftkeyText = 3;
   }

   public static void updateState60() {
      AiPlanner.drawGradientBackground(2236962, 7829367);
      handleBackSoftkeys(1);
   }
}
