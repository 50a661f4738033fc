/*
 * Runs a full-screen game on a 240-by-320 layout as a state machine that advances one frame at a
 * time, and keeps much of the game's shared state in static fields. Each paint copies the held-key
 * mask into inputState, runs the exit code of the old phase and the entry code of nextPhase when
 * the two differ, and then hands the frame to that phase's update. run is queued with
 * callSerially; it sleeps out the rest of the frame and repaints, which closes the loop. Asset
 * helpers read byte ranges from class resources through one forward-only stream into dataBuffer
 * and dataBuffer2, so between openResource and closeResource all reads must go in rising offset
 * order. The remaining code loads teams and squads, keeps record-store saves, simulates knockout
 * days, tracks per-player card and goal marks, and draws tables, brackets, softkeys and an
 * animated title bar.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the screen and the frame loop. paint carries out each frame's logic and drawing,
 * and run, handed to callSerially at the end of paint, waits out the rest of the frame and
 * requests the next repaint.
 */
public final class MainCanvas extends Canvas implements Runnable {
   public static final byte[] HEAD_TO_HEAD_OFFSETS = new byte[]{0, 9, 15};
   /**
    * Six orderings of 0 to 3, four bytes each. When matchFlags has bit 2 set, buildGroupFixtures
    * copies the four bytes starting at matchDay*4, so matchDay must then stay below 6. For
    * matchDay 2 the ordering is 2, 0, 1, 3.
    */
   private static byte[] PERMUTATIONS = new byte[]{1, 2, 3, 0, 0, 1, 2, 3, 2, 0, 1, 3, 0, 2, 3, 1, 2, 1, 0, 3, 1, 0, 3, 2};
   public static final int[][] CHART_AXES = new int[][]{{49, 0, -23, 0, -2, 0, -19, 0, -1}, {54, 22, -5, 7, -5, 19, -3, 5, -1}, {50, 12, 22, 12, 1, 8, 18, 6, 8}, {52, -12, 22, -12, 1, -8, 18, -6, 8}, {53, -22, -5, -7, -5, -19, -3, -5, -1}};
   public static final int[] BANNER_LAYOUT = new int[]{156, 0, 16};
   /**
    * Four colours. The static block takes PALETTE_SIZE from this length, so adding an entry also
    * moves PALETTE_END and SLOT_ROW_BASE.
    */
   public static final int[] PALETTE_COLOURS = new int[]{13421772, 15658734, 7829367, 11184810};
   private static int PALETTE_SIZE;
   /**
    * Set to 1 + PALETTE_SIZE + 1, which is 6 with four colours.
    */
   public static final int PALETTE_END;
   /**
    * Set to 166 + PALETTE_END + 12, which is 184 with the current palette.
    */
   public static final int SLOT_ROW_BASE;
   public static final int[] DEFAULT_TIME_RECORDS;
   public static final String[] TIME_RECORD_NAMES;
   public static final int[] DEFAULT_BEST_SCORES;
   public static final String[] BEST_SCORE_NAMES;
   /**
    * Pairs of text ids, one pair per control-help row. Entering phase 22 lays out entry
    * selectedRow*2 and the entry after it as two boxes side by side. The 36 values make 18 rows,
    * the same count stored in the matching SCREEN_MENUS row.
    */
   public static final int[] CONTROL_HELP;
   /**
    * Pairs of (first text id, number of consecutive texts). Entering phase 21 passes both values
    * to setMenuEntry, which measures that many strings starting at the id. Ids 227 and 231, each
    * with three texts, are the ids setMenuEntry lays out from the top instead of the middle.
    */
   public static final int[] BASICS_HELP;
   /**
    * Same pair layout as BASICS_HELP, read when phase 20 is entered. Entering phase 6 also uses
    * the first texts of pairs 11 and 12 (indices 22 and 24) as the status line for menu items 92
    * and 110.
    */
   public static final int[] GAME_MODE_HELP;
   /**
    * Pairs whose second values run from 0 to 5 and never go down. The static block sets
    * ABOUT_PAGE_COUNT to the number of pairs, 27.
    */
   public static final int[] ABOUT_PAGE_PAIRS;
   public static final int ABOUT_PAGE_COUNT;
   /**
    * Three shorts per menu item id: a text id; a base text id for the value labels on option rows
    * (-1 on other rows); and an action word. In the action word, value 2 means go back. Bits 4 to
    * 10 hold the phase to navigate to or, on option rows whose low two bits equal 1, the
    * STATE_FLAGS index to cycle. The values 4 and 8 choose what bits 11 to 14 set, and 32768 makes
    * the row unselectable. Item 3's word 2488 navigates to 27 and sets screenMode to 1 << 1 = 2.
    */
   public static final short[] ACTION_TABLE;
   /**
    * Menu item ids that the constructor disables in demo mode. The array is set to null right
    * after that one pass.
    */
   private static int[] SCREEN_IDS;
   /**
    * Value and limit pairs: for option rows, stepMenu cycles STATE_FLAGS[i] through 0 to
    * STATE_FLAGS[i + 1] - 1. Raising a limit opens a new value. For example, a tournament win sets
    * STATE_FLAGS[3] to 4, so STATE_FLAGS[2] may then reach 3.
    */
   public static final int[] STATE_FLAGS;
   /**
    * Menu layouts, each a list of item ids indexed into ACTION_TABLE. Rows of the form {-1, n,
    * item} hold a count instead, and those counts match the help tables: 13 game-mode pairs, 18
    * control pairs, 4 basics pairs, and STATE_FLAGS[5], which is 6.
    */
   public static final short[][] SCREEN_MENUS;
   public static final int[] TROPHY_NAME_IDS;
   /**
    * Bitmask of the keys held now, built from keyBit. The key events write it between frames, and
    * paint copies it into inputState[0] once per frame.
    */
   private static int keyState;
   /**
    * Per-frame input words. [0] holds the held keys and [3] the keys not held. [4] holds keys
    * pressed since the last frame and [9] keys released since then. [7] is the last pressed set
    * and [8] counts idle frames since a press. [5] gets a press confirmed after 4 idle frames, and
    * [6] the same set pressed again within 4 idle frames. [1] and [2] together track a directional
    * hold that lingers for 10 frames.
    */
   public static final int[] inputState;
   public static MIDlet midlet;
   public static Graphics screenGraphics;
   public static boolean demoMode;
   public static String demoUrl;
   public static byte demoType;
   public static boolean upSellEnabled;
   public static String upSellUrl;
   public static Image navibarImage;
   public static Image demoImage;
   public static Image splashTop;
   public static Image splashBottom;
   public static Image introImage;
   public static Image bandCapImage;
   public static Image barStartCap1;
   public static Image barEndCap1;
   public static Image barStartCap2;
   public static Image barEndCap2;
   public static Image barStartCap;
   public static Image barEndCap;
   public static Image dividerCornerImage;
   public static Image[] kitImages;
   public static Image scrollArrowImage;
   public static Image selectionMarkerImage;
   public static Image stadiumImage;
   public static Image cupImage;
   public static Image pitchQuarterImage;
   public static Image formIconsImage;
   public static Image logoSprite;
   public static Image swatchStripImage;
   public static Image navSprite2;
   public static Image[] badgeImages;
   public static Image chartImage;
   public static Image tableImage;
   public static Image uefaImage;
   public static Image dialogImage;
   public static Image bannerImage;
   public static Image smallChartImage;
   public static Image softkeyImage;
   /**
    * The one stream every loader shares. readBytes only skips forward on it, and resourcePos
    * tracks how far it has gone.
    */
   public static InputStream resourceStream;
   private static int resourcePos;
   /**
    * Scratch buffers filled by readBytes. Most image and table builders read dataBuffer;
    * dataBuffer2 holds a second block, such as kit bytes or the /o team data, when two blocks are
    * needed at once.
    */
   public static byte[] dataBuffer;
   public static byte[] dataBuffer2;
   /**
    * CRC lookup table. The first finishPng call builds it and releaseBuffers drops it.
    */
   public static int[] crcTable;
   private static RecordStore recordStore;
   /**
    * Unlock bits set in paint. Value 1 is set after a tournament win at STATE_FLAGS[2] value 2.
    * Value 2 is set after the first won match outside tournament, career and demo modes. Value 4
    * is set once the career matchDay passes 31. The whole word is restored from config byte 9.
    */
   public static int careerFlags;
   public static byte introState;
   /**
    * One bit per trophy, numbered the same way as the rows of TROPHY_IMAGE_SPECS. loadTrophy sets
    * a bit on a win and loadTrophyImage tests bit menuIndex. Bit 15 is the sign bit of the short;
    * the compound |= narrows the result back into it.
    */
   public static short trophyFlags;
   private static int[][] TROPHY_IMAGE_SPECS;
   /**
    * Restored from config byte 10. resetHighScores and a version mismatch clear its value-16 bit.
    */
   public static byte saveFlags;
   public static byte retryCount;
   /**
    * Byte lengths of the saved tournament records, read from config bytes 11 to 18 as big-endian
    * shorts. loadRecord sizes its buffers from them, so they must be set before those records are
    * read.
    */
   public static int cupRecordSize;
   public static int leagueRecordSize;
   public static int scRecordSize;
   public static int uefaRecordSize;
   public static String pendingMessage;
   /**
    * Eleven offsets read from the start of /m, each pointing into the 919-byte block loaded from
    * offset 1511. A list there starts with a team count byte, followed by that many big-endian
    * team offsets into /o.
    */
   public static int[] teamOffsets;
   public static int selectedTab;
   public static final int[] LEAGUE_CHOICES;
   public static final int[] POSITION_GROUP_COLOURS;
   private static int[] TABLE_COLUMN_TEXT_IDS;
   public static int challengeIndex;
   public static byte challengesUnlocked;
   public static int challengeNote;
   /**
    * checkChallengeEnd fails the challenge once MatchScreen.mode passes challengeDeadline, and
    * challengeGoal picks which win test applies at the end.
    */
   private static int challengeDeadline;
   private static int challengeGoal;
   public static String statusText;
   public static boolean challengeWon;
   public static boolean bannerVisible;
   /**
    * Seven ints per text box, filled by setMenuEntry: text id, top y, current x, anchor, measured
    * length, left edge + 1, and band size - 1. tickMenuEntry moves the x entry to scroll long
    * text.
    */
   public static int[] boxLayouts;
   public static String[] TEXT_TABLE;
   public static String[] TEXT_TABLE_ALT;
   public static String[] TEXT_TABLE_MAIN;
   public static Sprite currentFont;
   public static Sprite textFont;
   public static Sprite titleFont;
   public static byte[] currentGlyphs;
   public static final byte[] textGlyphs;
   public static final byte[] titleGlyphs;
   public static int fontHeight;
   public static int frameCounter;
   public static int savedClock;
   public static int unlinkCount;
   public static int selectedTeam;
   public static int playerIndex;
   public static int matchDay;
   public static int matchDayCount;
   public static int groupRoundCount;
   /**
    * Three ints per tournament slot: the team's /o offset, which is also the team part of
    * sortedMarks keys; its colour index for swatches; and its packed skill nibbles, which the
    * shoot-out reads.
    */
   public static int[] teamStats;
   public static int slotCount;
   public static int extraSlots;
   public static int squadSize;
   /**
    * Per-slot table cells in two layouts. drawTable reads seven shorts per team. The knockout code
    * uses three: rounds won, then the goals gathered in the current tie as home side and as away
    * side.
    */
   public static short[] tableStats;
   /**
    * Slot order for brackets and tables. When matchFlags has bit 32 set, the bracket code maps a
    * slot through this array to a team index; otherwise the slot number is the team index.
    */
   public static byte[] slotOrder;
   /**
    * Two team indices per fixture row, home first, then away.
    */
   public static byte[] pairTable;
   /**
    * Eight bytes per fixture row, written by playTurn: the winner team or -1, outcome bits, goals
    * for both sides, shoot-out or extra goals for both sides, and each side's aggregate for the
    * tie.
    */
   public static byte[] pairResults;
   public static int rowCount;
   /**
    * Tournament bits as used here: 1 group stage, 2 fixed group orderings, 4 two-legged ties, 8
    * second leg of a tie, 16 kept until the second-to-last day, 32 slots mapped through slotOrder.
    */
   public static byte matchFlags;
   public static boolean turnDone;
   public static int visibleRows;
   public static byte[] savedState;
   public static int[] exchangePool;
   public static boolean secondHalf;
   public static boolean halfSwitchPending;
   /**
    * Packed per-player marks. The low 20 bits hold the team's /o offset times 16 plus the player
    * id; bits 20 to 22 hold card flags; bits 23 and up hold a goal count. sortMarks puts the
    * highest goal counts first, and compactMarks drops entries with nothing above bit 19.
    */
   public static int[] sortedMarks;
   /**
    * titleTimer counts the title bar animation down to 0. setTitle sets it, along with
    * titleBarHeight, according to the style.
    */
   public static int titleTimer;
   private static int titleBarHeight;
   public static String titleName;
   public static int titleIndex;
   private static int titleStyle;
   public static int backgroundColour;
   public static int menuLength;
   public static boolean menuAnimating;
   public static short[] currentMenu;
   public static byte[] rowIndents;
   public static String[] rowLabels;
   public static int listTop;
   public static int selectedRow;
   public static int previousRow;
   /**
    * Stack of pending phases, packed into a long by Popup. Entering phase 24 compares its low 7
    * bits with previousPhase, and several phases clear the stack by setting it to 0.
    */
   public static long screenStack;
   public static int previousPhase;
   /**
    * phase is the running state and nextPhase the requested one; paint switches when they differ,
    * and previousPhase keeps the state just left. All three start at -1.
    */
   public static int phase;
   public static int nextPhase;
   /**
    * Per-phase parameter, such as the index into LEAGUE_CHOICES read when phase 41 exits, or the
    * count of help texts in phases 20 and 21.
    */
   public static int phaseParam;
   public static String statusLine;
   /**
    * A single bit taken from a menu action word (1 << n). savedMode keeps the real mode while
    * phase 7 swaps in mode 16; a value of -1 means nothing is saved.
    */
   public static short screenMode;
   public static short savedMode;
   public static int loadingStep;
   public static int menuIndex;
   public static String[] teamNames;
   public static int[] teamData;
   public static int teamCount;
   /**
    * activeSide is the user's side (0 or 1) and inactiveSide the other. sideOffset = 16 *
    * activeSide is where the user's 16 players start in players.
    */
   public static int activeSide;
   public static int sideOffset;
   public static int inactiveSide;
   public static int[] sideTeam;
   public static int[] sideLeague;
   /**
    * Five ints per side, from loadTeamEntry or loadSideFromTeams: /o offset, colour index,
    * formation byte shifted left 6, a 24-bit value, and kit colour nibbles.
    */
   public static int[][] sideData;
   /**
    * Two names per side, at side*2 and side*2 + 1.
    */
   public static String[] sideNames;
   /**
    * Number of 8-team pages in the team list, rounded up.
    */
   public static int rowsPerPage;
   public static int pageTop;
   public static int pageBottom;
   public static int spareRow;
   public static int chosenIndex;
   /**
    * Which of a team's two 33-byte kit blocks each side wears: 0 or 1.
    */
   public static int[] sideOrder;
   public static int stageFlag;
   public static int scrollTop;
   public static int scrollBottom;
   public static boolean scrollDone;
   public static int highlightColour;
   public static int lastSelected;
   public static int listCursor;
   /**
    * formationBytes holds three bytes per formation. formationCounts holds the variant count of
    * each formation in slots 0 to 9 and each formation's first variant index in slots 10 to 19.
    * formationData holds 32 bytes per variant, with (x, y, position bit) triples for outfield
    * players 1 to 10.
    */
   public static byte[] formationBytes;
   public static byte[] formationCounts;
   public static byte[] formationData;
   public static int[][] sideTables;
   public static byte[] bytes;
   /**
    * -1 after a phase is entered, 0 when the user confirms, 1 when the user goes back. Exit code
    * reads it to tell these apart.
    */
   public static int pendingInput;
   public static int inputRepeat;
   public static int inputDelay;
   /**
    * Countdown shared by several screens. setMenuEntry sets it to 32 frames before a long text
    * starts to scroll.
    */
   public static int frameDelay;
   public static long nextTickTime;
   public static int titleTextId;
   public static int textBandHeight;
   public static int fadeStep;
   public static int continueTextId;
   public static int rightSoftkeyText;
   public static int leftSoftkeyText;
   /**
    * Both squads, 16 players per side. Each unit's index equals its slot, and swapPlayers keeps
    * that true.
    */
   public static Unit[] players;
   /**
    * Five entries of three ints each, filled by loadHighScores.
    */
   public static int[] highScores;
   public static int rosterSize;
   public static int freeKickRound;
   public static int freeKickGoals;
   public static int freeKickScore;
   public static short careerPoints;
   public static short scoreRight;
   public static short timeLeft;
   public static int[] playerIds;
   public static String[] playerNames;
   public static char[] charBuffer;
   public static byte[] matchBytes;
   public static byte[] stadiumBytes;
   public static int tickCounter;
   /**
    * Frames per second. run uses it for pacing and paint for the dirty bit raised once per cycle.
    */
   public static int targetFps;
   public static long lastFrameTime;
   /**
    * Redraw reasons for this frame: 1 input, 2 a paint, 4 a new Graphics, 8 a phase change, 16
    * once every targetFps frames, 32 the menu scrolled. paint clears it after the update.
    */
   public static int dirtyFlags;
   private long lastPaintTime;
   private static Image goalImage;
   public static Image logoImage;

   /**
    * Keeps this frame's not-held and held masks so the next paint can AND them with the new held
    * mask. [4] then becomes the keys that went down and [9] the keys that came up.
    */
   private static void updateInputState() {
      inputState[4] = inputState[3];
      inputState[9] = inputState[0];
   }

   /**
    * Ends the directional hold early: with nothing held, inputState[1] drops to 0 on the next
    * frame.
    */
   public static final void clearRepeat() {
      inputState[2] = 0;
   }

   /**
    * Maps a key code to one bit of keyState. Codes -7, -8 and -11 share 64, and unmapped codes
    * give 0, so they change nothing. The MIDP number keys 48 to 57 take bits 128 to 65536, and '#'
    * (35) and '*' (42) take the two bits above those.
    */
   private static int keyBit(int keyCode) {
      switch(keyCode) {
      case -11:
         return 64;
      case -8:
      case -7:
         return 64;
      case -6:
         return 32;
      case -5:
         return 16;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      case -1:
         return 1;
      case 35:
         return 131072;
      case 42:
         return 262144;
      case 48:
         return 128;
      case 49:
         return 256;
      case 50:
         return 512;
      case 51:
         return 1024;
      case 52:
         return 2048;
      case 53:
         return 4096;
      case 54:
         return 8192;
      case 55:
         return 16384;
      case 56:
         return 32768;
      case 57:
         return 65536;
      default:
         return 0;
      }
   }

   /**
    * Events can arrive at any time between frames; paint reads the mask only once per frame.
    */
   public final void keyPressed(int keyCode) {
      keyState |= keyBit(keyCode);
   }

   public final void keyReleased(int keyCode) {
      // Codes -6 and -7 are never cleared here. clearKeys removes their bits after each frame, so
      // a press of either key is seen for one frame even if its release arrives first.
      if (keyCode != -6 && keyCode != -7) {
         keyState &= ~keyBit(keyCode);
      }

   }

   private static void clearKeys() {
      keyState &= ~keyBit(-6);
      keyState &= ~keyBit(-7);
   }

   public MainCanvas(MIDlet app) {
      midlet = app;
      // Demo mode needs both the mode property and the URL property. Mode 2 keeps the URL, mode 1
      // drops it, and any other number leaves demo mode off, though demoUrl stays set.
      String property = app.getAppProperty("ms-demoMode");
      if (property != null && (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null) {
         // If either property fails to parse, the failure is ignored and the values set so far
         // stay.
         try {
            int mode = Integer.parseInt(property);
            if (mode == 2) {
               demoMode = true;
            } else if (mode == 1) {
               demoMode = true;
               demoUrl = null;
            }

            property = midlet.getAppProperty("C2M-Demo-Type");
            if (property != null) {
               byte type = Byte.parseByte(property);
               if (type == 1) {
                  demoType = 1;
               }
            }
         } catch (Throwable e) {
         }
      }

      // Demo mode disables the listed menu rows, then changes one row parameter for demo type 0,
      // or a menu entry and STATE_FLAGS[0] for type 1.
      if (demoMode) {
         int count = SCREEN_IDS.length;

         while(count-- > 0) {
            AiPlanner.setRowDisabled(SCREEN_IDS[count], true);
         }

         switch(demoType) {
         case 0:
            AiPlanner.setRowParam(3, 77);
            break;
         case 1:
            SCREEN_MENUS[29][0] = 0;
            STATE_FLAGS[0] = 0;
            break;
         default:
            break;
         }
      }

      // Released after its only use.
      SCREEN_IDS = null;
      // Up-sell follows the same pattern as demo mode: both properties are required, 2 keeps the
      // URL, and 1 drops it.
      property = midlet.getAppProperty("ms-upSell");
      if (property != null && (upSellUrl = midlet.getAppProperty("ms-upSellUrl")) != null) {
         try {
            int mode = Integer.parseInt(property);
            if (mode == 2) {
               upSellEnabled = true;
            } else if (mode == 1) {
               upSellEnabled = true;
               upSellUrl = null;
            }
         } catch (Throwable e) {
         }
      }

      // Start with nothing held and every key marked not held. inputState[4] stays 0, so a key
      // already down at start-up only counts as a press after it is released and pressed again.
      keyState = 0;
      inputState[0] = 0;
      inputState[1] = 0;
      inputState[2] = 0;
      inputState[3] = ~inputState[0];
      inputState[4] = 0;
      inputState[5] = 0;
      inputState[6] = 0;
      inputState[7] = 0;
      inputState[8] = 0;
      inputState[9] = 0;
      // 13 frames per second, which is 76 ms a frame in run.
      targetFps = 13;
      // Popup.navigate receives the first state here. Because phase starts at -1, paint runs that
      // state's entry code on its first frame once nextPhase is set.
      Popup.navigate(66);
      this.setFullScreenMode(true);
   }

   public static final void collectGarbage() {
      System.gc();
   }

   /**
    * Reads count bytes at a stream offset of the current resource. It only skips forward, so a
    * position below resourcePos is read from wherever the stream already is; callers such as
    * loadKitImages therefore order their reads by rising offset. The read loop repeats until all
    * count bytes have arrived, and resourcePos then advances by count.
    */
   public static final byte[] readBytes(int position, int count) {
      try {
         // skip may move fewer bytes than asked, so it repeats until the position is reached.
         while (resourcePos < position) {
            resourcePos += (int)resourceStream.skip(position - resourcePos);
         }
      } catch (Throwable e) {
      }

      byte[] result = new byte[count];
      int read = 0;

      while(read != count) {
         try {
            read += resourceStream.read(result, read, count - read);
         } catch (Throwable e) {
         }
      }

      resourcePos += count;
      return result;
   }

   /**
    * Drops the old buffer and collects before allocating, so the old array can be reclaimed before
    * the new one is made.
    */
   public static final void loadDataBuffer(int position, int count) {
      dataBuffer = null;
      System.gc();
      dataBuffer = readBytes(position, count);
   }

   public static final void loadDataBuffer2(int position, int count) {
      dataBuffer2 = null;
      System.gc();
      dataBuffer2 = readBytes(position, count);
   }

   /**
    * Closes the stream and drops both buffers and the CRC table. Loaders finish with this call or
    * closeResource, and the next finishPng rebuilds the table.
    */
   public static final void releaseBuffers() {
      closeResource();
      dataBuffer = null;
      dataBuffer2 = null;
      crcTable = null;
      System.gc();
   }

   public static final void closeResource() {
      if (resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
         }
      }

      resourceStream = null;
      System.gc();
   }

   // Writes the CRC of the chunk ending at crcOffset and decodes the PNG in dataBuffer.
   public static final Image finishPng(int crcOffset) {
      // Builds the 256-entry table once, using the reflected CRC-32 polynomial that PNG uses. Each
      // entry is n shifted right eight times, XORed with the polynomial whenever the bit shifted
      // out was 1.
      if (null == crcTable) {
         crcTable = new int[256];

         for(int n = 0; n != 256; ++n) {
            int value = n;

            for(int bit = 8; bit != 0; --bit) {
               if (0 == (value & 1)) {
                  value >>>= 1;
               } else {
                  value = -306674912 ^ value >>> 1;
               }
            }

            crcTable[n] = value;
         }
      }

      // The CRC runs from index 37 up to crcOffset. Index 37 is the type field of the chunk that
      // follows the 8-byte PNG signature and the 25-byte header chunk. The inverted result is
      // stored big-endian at crcOffset, so bytes patched inside that chunk keep a matching CRC.
      int crc = -1;

      for(int i = 37; i != crcOffset; ++i) {
         crc = crcTable[(crc ^ dataBuffer[i]) & 255] ^ crc >>> 8;
      }

      int value = ~crc;
      dataBuffer[crcOffset] = (byte)(value >> 24);
      dataBuffer[crcOffset + 1] = (byte)(value >> 16);
      dataBuffer[crcOffset + 2] = (byte)(value >> 8);
      dataBuffer[crcOffset + 3] = (byte)value;
      return imageFromBuffer(0, dataBuffer.length);
   }

   public static final Image imageFromBuffer(int offset, int length) {
      return Image.createImage(dataBuffer, offset, length);
   }

   /**
    * resourcePos restarts at 0 because readBytes counts offsets from the start of the new
    * resource.
    */
   public static final void openResource(String path) {
      resourceStream = MusicMidlet.canvas.getClass().getResourceAsStream(path);
      resourcePos = 0;
   }

   /**
    * Builds the players array for one or both sides from two resources: /o gives each team's 16
    * player offsets, starting 116 bytes into the team record, and /p gives each player's record.
    * Slots 0 to 15 are side 0 with lane 0; slots 16 to 31 are side 1 with lane 11. Setting 4096 in
    * each side's formation word makes computeSlotValue read the formation from bits 8 to 11 and
    * the variant from bits 6 and 7.
    */
   public static final void loadSquads(boolean bothSides, boolean randomForm) {
      sideOffset = 16 * activeSide;
      sideData[0][2] |= 4096;
      if (bothSides) {
         sideData[1][2] |= 4096;
      }

      openResource("/o");
      loadDataBuffer(0, 23292);
      closeResource();
      int unitCount = 16;
      if (bothSides) {
         unitCount = 32;
      }

      int[] offsets = new int[unitCount];
      int dataBase = 0;
      int cursor = 0;

      for(int slot = 0; slot < unitCount; ++slot) {
         // The cursor restarts at 0 when slot 16 switches to the second team's offset list.
         if (slot == 0) {
            cursor = 0;
            dataBase = sideData[0][0] + 116;
         } else if (slot == 16) {
            cursor = 0;
            dataBase = sideData[1][0] + 116;
         }

         // Each offset is a big-endian short.
         offsets[slot] = (dataBuffer[dataBase + cursor++] & 255) << 8 | dataBuffer[dataBase + cursor++] & 255;
      }

      // The team block is released before the 44006-byte player block is read, so only one large
      // block is held at a time.
      releaseBuffers();
      players = new Unit[unitCount];
      int goodForm = 0;
      int badForm = 0;
      int side = 0;
      int kitOffset = 0;
      openResource("/p");
      loadDataBuffer(0, 44006);
      closeResource();

      for(int slot = 0; slot < unitCount; ++slot) {
         // With random form, each side gets a good-form budget of 3 + MathUtil.nextInt(3) and a
         // bad-form budget of 8 minus that. For example, goodForm 4 leaves badForm 4.
         if (randomForm && (slot == 0 || slot == 16)) {
            goodForm = 3 + MathUtil.nextInt(3);
            badForm = 8 - goodForm;
         }

         if (slot == 16) {
            side = 1;
            kitOffset = 11;
         }

         players[slot] = new Unit(slot & 15);
         Unit unit = players[slot];
         int pos = offsets[slot];
         unit.side = side;
         unit.index = slot;
         unit.lane = kitOffset;
         int bitfield;
         // In career mode the user's side takes its skills from playerIds instead of the file. The
         // three skill bytes are still skipped so that pos lines up with the position byte.
         if (screenMode == 4096 && slot >= sideOffset && slot < sideOffset + 16) {
            bitfield = playerIds[slot - sideOffset];
            pos += 3;
         } else {
            bitfield = (dataBuffer[pos++] & 255) << 16 | (dataBuffer[pos++] & 255) << 8 | dataBuffer[pos++] & 255;
         }

         // Six 4-bit skills come from the 24-bit word, the lowest nibble into skills[0]: the word
         // 1193046 (hex 123456) gives 6, 5, 4, 3, 2, 1 from index 0 up.
         int nibble = 6;

         while(nibble-- > 0) {
            unit.skills[nibble] = (byte)(bitfield >> (nibble << 2) & 15);
         }

         // The high nibble of the position byte picks one position bit and the low nibble is the
         // role index. The next byte is a mask of other positions.
         unit.positionMask = 1 << ((dataBuffer[pos] & 240) >> 4);
         unit.roleIndex = dataBuffer[pos++] & 15;
         unit.altPositionMask = dataBuffer[pos++];

         try {
            // The name is a UTF string whose two-byte length prefix readUTF also reads, hence the
            // +2. A career player with a stored name keeps that name instead. A string that fails
            // to decode leaves name unset.
            int strLen = ((dataBuffer[pos] & 255) << 8 | dataBuffer[pos + 1] & 255) + 2;
            if (screenMode == 4096 && slot >= sideOffset && slot < sideOffset + 16 && playerNames[slot - sideOffset] != null) {
               unit.name = playerNames[slot - sideOffset];
            } else {
               unit.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBuffer, pos, strLen)));
            }
         } catch (Throwable e) {
         }

         // Each player rolls once. A roll of 1 spends good-form budget for form 0, a roll of 2
         // spends bad-form budget for form 2, and any other roll, or a spent budget, gives form 1.
         if (randomForm) {
            int roll = MathUtil.nextInt(3);
            if (goodForm > 0 && roll == 1) {
               unit.form = 0;
               --goodForm;
            } else if (badForm > 0 && roll == 2) {
               unit.form = 2;
               --badForm;
            } else {
               unit.form = 1;
            }
         } else {
            unit.form = 1;
         }
      }

      // The player block is released now that the units are built.
      releaseBuffers();
   }

   /**
    * Loads both squads, then applies stored card marks to the user's side and replaces unavailable
    * starters from the bench. Random form is used unless screenMode is 32, 64 or 128, and mode 32
    * skips the marks and substitutions.
    */
   private static void setupPlayers() {
      Unit.offsets = new byte[44];
      loadSquads(true, (screenMode & 224) == 0);
      if (screenMode != 32) {
         if (sortedMarks != null) {
            // A mark belongs to the selected team when its team bits equal that team's /o offset
            // in teamStats. A nonzero card field is copied to the user's player whose id matches.
            int firstTeam = teamStats[selectedTeam * 3];
            int cnt = sortedMarks.length;

            while(cnt-- > 0) {
               int mark = sortedMarks[cnt];
               byte flags;
               if ((mark & 1048560) >> 4 == firstTeam && (flags = (byte)((mark & 7340032) >> 20)) != 0) {
                  int id = mark & 15;
                  int cnt2 = 16;

                  while(cnt2-- > 0) {
                     Unit unit = players[sideOffset + cnt2];
                     if (id == unit.id) {
                        unit.cards = flags;
                        // A player whose card flags have value 4 set, or both low bits set, is
                        // marked unavailable.
                        if ((flags & 4) != 4 && (flags & 3) != 3) {
                           break;
                        }

                        unit.unavailable = true;
                        break;
                     }
                  }
               }
            }
         }

         // formationBase points at this side's 32-byte formation variant. Starter s has its
         // position bit at base + s*3 - 1, because the triples start with player 1.
         int slotValue = computeSlotValue(sideData[activeSide][2]);
         int formationBase = slotValue << 5;

         // Each unavailable starter takes the first available bench player (slots 11 to 15) who
         // fits. The first pass looks for the exact position, the second for the 192, 56 or 6
         // group containing it, and the third for anyone; a keeper mask of 1 falls through to 6 on
         // the second pass. Setting pass to 3 ends the outer loop after a swap, and a starter with
         // no fit stays.
         for(int starter = 0; starter < 11; ++starter) {
            if (players[sideOffset + starter].unavailable) {
               int mask = 0;

               for(int pass = 0; pass < 3; ++pass) {
                  if (pass == 0) {
                     if (starter == 0) {
                        mask = 1;
                     } else {
                        mask = 1 << formationData[formationBase + starter * 3 - 1];
                     }
                  } else if (pass == 1) {
                     if ((mask & 192) != 0) {
                        mask = 192;
                     } else if ((mask & 56) != 0) {
                        mask = 56;
                     } else {
                        mask = 6;
                     }
                  } else {
                     mask = -1;
                  }

                  for(int n = 11; n < 16; ++n) {
                     Unit bench = players[sideOffset + n];
                     if (!bench.unavailable && (bench.positionMask & mask) != 0) {
                        swapPlayers(sideOffset + starter, sideOffset + n);
                        pass = 3;
                        break;
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Picks a 3-bit kit colour index for each side from the nibble of the kit it wears. If the away
    * index equals the home index, the away side uses the nibble of its other kit. Each index
    * selects six bytes (two RGB colours) from a 48-byte table at 15459 in the open resource, so
    * the stream must not yet be past that offset; index 2 uses bytes 12 to 17.
    */
   public static final void loadTeamColours() {
      int home = (sideData[0][4] >> (sideOrder[0] << 2) & 7) * 6;
      int away;
      if ((away = (sideData[1][4] >> (sideOrder[1] << 2) & 7) * 6) == home) {
         away = (sideData[1][4] >> (1 - sideOrder[1] << 2) & 7) * 6;
      }

      loadDataBuffer2(15459, 48);
      MatchScreen.kitColours[0] = (dataBuffer2[home] & 255) << 16 | (dataBuffer2[home + 1] & 255) << 8 | dataBuffer2[home + 2] & 255;
      MatchScreen.kitColours[1] = (dataBuffer2[home + 3] & 255) << 16 | (dataBuffer2[home + 4] & 255) << 8 | dataBuffer2[home + 5] & 255;
      MatchScreen.kitColours[2] = (dataBuffer2[away] & 255) << 16 | (dataBuffer2[away + 1] & 255) << 8 | dataBuffer2[away + 2] & 255;
      MatchScreen.kitColours[3] = (dataBuffer2[away + 3] & 255) << 16 | (dataBuffer2[away + 4] & 255) << 8 | dataBuffer2[away + 5] & 255;
   }

   /**
    * Reads length bytes at position from the open stream and decodes them as one image.
    */
   public static final Image loadImage(int position, int length) {
      loadDataBuffer(position, length);
      return imageFromBuffer(0, length);
   }

   /**
    * Copies length bytes from dataBuffer2 into the image template in dataBuffer at dataOffset,
    * then fixes the chunk CRC directly after them, so the patch and its CRC must lie in the same
    * chunk. For example, 33 bytes at 56 put the CRC at 89.
    */
   private static Image sliceImage(int dataOffset, int srcOffset, int length) {
      System.arraycopy(dataBuffer2, srcOffset, dataBuffer, dataOffset, length);
      return finishPng(dataOffset + length);
   }

   /**
    * Reads record 1 of the named store into a buffer whose fixed size depends on the name, 262
    * bytes for other names. An empty store gets defaults for the two score tables and the config,
    * which are saved at once. Other empty stores, and any failure, return the zero-filled buffer.
    */
   public static final byte[] loadRecord(String name) {
      byte[] data;
      if (name.equals("fkcp")) {
         data = new byte[9];
      } else if (name.equals("fgc")) {
         data = new byte[25];
      } else if (name.equals("fkc")) {
         data = new byte[25];
      } else if (name.equals("cnf")) {
         data = new byte[21];
      } else if (name.equals("cup")) {
         data = new byte[cupRecordSize];
      } else if (name.equals("sc")) {
         data = new byte[scRecordSize];
      } else if (name.equals("lg")) {
         data = new byte[leagueRecordSize];
      } else if (name.equals("uefa")) {
         data = new byte[uefaRecordSize];
      } else {
         data = new byte[262];
      }

      try {
         // Opened with create set, so a missing store is created empty and takes the default path.
         recordStore = RecordStore.openRecordStore(name, true);
         if (recordStore.getNumRecords() > 0) {
            recordStore.getRecord(1, data, 0);
         } else if (name.equals("fgc")) {
            data = AiPlanner.buildDefaultScoreTable(true);
            saveRecord("fgc", data, 25);
         } else if (name.equals("fkc")) {
            data = AiPlanner.buildDefaultScoreTable(false);
            saveRecord("fkc", data, 25);
         } else if (name.equals("cnf")) {
            data = AiPlanner.buildSaveHeader();
            saveRecord("cnf", data, 21);
         }

         recordStore.closeRecordStore();
      } catch (Throwable e) {
      }

      return data;
   }

   /**
    * Writes record 1, adding it when the store is empty; the first record added to a record store
    * gets id 1, which is the id loadRecord reads. Errors are ignored, and closing runs in its own
    * try so it is attempted even after a failed write.
    */
   public static final void saveRecord(String name, byte[] data, int length) {
      try {
         recordStore = RecordStore.openRecordStore(name, true);
         if (recordStore.getNumRecords() > 0) {
            recordStore.setRecord(1, data, 0, length);
         } else {
            recordStore.addRecord(data, 0, length);
         }
      } catch (Throwable e) {
      }

      try {
         recordStore.closeRecordStore();
      } catch (Throwable e) {
      }

   }

   public static final void deleteRecord(String name) {
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Throwable e) {
      }

   }

   /**
    * Reads the 1511-byte head of /m: eleven big-endian list offsets (22 bytes), followed by an
    * embedded image that fills the remaining 1489 bytes. A failure at any step skips the rest of
    * the loads.
    */
   private static void loadMenuImages() {
      try {
      openResource("/m");
      loadDataBuffer(0, 1511);
      closeResource();
      int pos = 0;
      teamOffsets = new int[11];

      for(int n = 0; n < 11; ++n) {
         teamOffsets[n] = (dataBuffer[pos++] & 255) << 8 | dataBuffer[pos++] & 255;
      }

      logoSprite = Image.createImage(dataBuffer, 22, 1489);
      logoImage = Image.createImage("/img/logoliga.png");
      releaseBuffers();
      openResource("/n");
      swatchStripImage = Image.createImage("/img/n1.png");
      releaseBuffers();
      } catch (Exception e) {
      }
   }

   /**
    * Decodes a team record at offset into sideData[side] and two names; dataBuffer must already
    * hold the /o block.
    */
   public static final void loadTeamEntry(int side, int offset) {
      sideData[side] = new int[5];
      sideData[side][0] = offset;
      // Byte 0 is the colour index. Byte 112 is the formation byte, stored shifted left 6 for
      // computeSlotValue. Bytes 113 to 115 form a big-endian 24-bit value, and byte 148 holds the
      // kit nibbles. Two length-prefixed UTF names start at 149.
      sideData[side][1] = dataBuffer[offset] & 255;
      sideData[side][2] = (dataBuffer[offset + 112] & 255) << 6;
      sideData[side][3] = (dataBuffer[offset + 113] & 255) << 16 | (dataBuffer[offset + 113 + 1] & 255) << 8 | dataBuffer[offset + 113 + 2] & 255;
      sideData[side][4] = dataBuffer[offset + 148] & 255;

      try {
         offset += 149;
         int len = ((dataBuffer[offset] & 255) << 8 | dataBuffer[offset + 1] & 255) + 2;
         sideNames[side << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBuffer, offset, len)));
         offset += len;
         len = ((dataBuffer[offset] & 255) << 8 | dataBuffer[offset + 1] & 255) + 2;
         sideNames[(side << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBuffer, offset, len)));
      } catch (Throwable e) {
      }

   }

   /**
    * Builds teamNames and teamData for one list, using the same five-int and two-name layout as
    * loadTeamEntry. The list comes from /m in dataBuffer and the team records from /o in
    * dataBuffer2. The parameter is the list index only before the loop, which then reuses it as
    * each team's offset.
    */
   private static void loadTeamList(int offset) {
      openResource("/m");
      loadDataBuffer(1511, 919);
      closeResource();
      teamCount = dataBuffer[teamOffsets[offset]] & 255;
      String[] names = new String[teamCount << 1];
      int[] data = new int[teamCount * 5];
      int listPosition = teamOffsets[offset] + 1;
      int dataPos = 0;
      int nameIndex = 0;
      openResource("/o");
      loadDataBuffer2(0, 23292);
      closeResource();

      for(int team = 0; team < teamCount; ++team) {
         offset = (dataBuffer[listPosition++] & 255) << 8 | dataBuffer[listPosition++] & 255;
         data[dataPos++] = offset;
         data[dataPos++] = dataBuffer2[offset] & 255;
         data[dataPos++] = (dataBuffer2[offset + 112] & 255) << 6;
         data[dataPos++] = (dataBuffer2[offset + 113] & 255) << 16 | (dataBuffer2[offset + 113 + 1] & 255) << 8 | dataBuffer2[offset + 113 + 2] & 255;
         data[dataPos++] = dataBuffer2[offset + 148] & 255;

         try {
            offset += 149;
            int len = ((dataBuffer2[offset] & 255) << 8 | dataBuffer2[offset + 1] & 255) + 2;
            names[nameIndex << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBuffer2, offset, len)));
            offset += len;
            len = ((dataBuffer2[offset] & 255) << 8 | dataBuffer2[offset + 1] & 255) + 2;
            names[(nameIndex << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(dataBuffer2, offset, len)));
         } catch (Throwable e) {
         }

         ++nameIndex;
      }

      releaseBuffers();
      teamNames = names;
      teamData = data;
   }

   /**
    * Returns five /o team offsets picked at random from list 0. Picks may repeat; because the scan
    * walks the teams in list order, the result is sorted by list position and a repeated pick
    * appears twice.
    */
   public static final int[] loadSquadOrder() {
      openResource("/m");
      loadDataBuffer(1511, 919);
      closeResource();
      teamCount = dataBuffer[teamOffsets[0]] & 255;
      int listPosition = teamOffsets[0] + 1;
      openResource("/o");
      loadDataBuffer2(0, 23292);
      closeResource();
      int[] result = new int[5];
      int[] picks = new int[5];

      for(int n = 0; n < 5; ++n) {
         picks[n] = MathUtil.nextInt(teamCount);
      }

      int count = 0;

      for(int team = 0; team < teamCount; ++team) {
         for(int n = 0; n < 5; ++n) {
            if (picks[n] == team) {
               result[count++] = (dataBuffer[listPosition + (team << 1)] & 255) << 8 | dataBuffer[listPosition + (team << 1) + 1] & 255;
            }
         }
      }

      releaseBuffers();
      return result;
   }

   /**
    * Reads the index-th big-endian short of a list at base in dataBuffer, after the count byte:
    * index 2 reads bytes base+5 and base+6.
    */
   private static int readShortAt(int base, int index) {
      base += 1 + (index << 1);
      return (dataBuffer[base++] & 255) << 8 | dataBuffer[base] & 255;
   }

   /**
    * Loads both text tables, then the menu images and the /k images. cupImage and demoImage are
    * adjacent ranges (3616 + 224 = 3840), read in rising order.
    */
   private static void loadTextsAndImages() {
      TEXT_TABLE_ALT = AiPlanner.readStringResource('x', 18);
      TEXT_TABLE_MAIN = AiPlanner.readStringResource('y', 62);

      for(int n = 0; n < TEXT_TABLE_MAIN.length; ++n) {
         System.out.println((new StringBuffer()).append(":").append(n).append(" - ").append(TEXT_TABLE_MAIN[n]).toString());
      }

      loadMenuImages();
      openResource("/k");
      cupImage = loadImage(3616, 224);
      if (demoMode) {
         demoImage = loadImage(3840, 95);
      }

      try {
      navibarImage = Image.createImage("/img/navibar.png");
      tableImage = Image.createImage("/img/tabel.png");
      uefaImage = Image.createImage("/img/uefa.png");
      releaseBuffers();
      goalImage = Image.createImage("/img/goal.png");
      } catch (Exception e) {
      }
   }

   /**
    * Formations load first because they use their own stream, and /l then replaces resourceStream.
    * When full is set, the chart, icon and table images also load from image files.
    */
   private static void loadLevelImages(boolean full) {
      if (full) {
         loadFormations();
      }

      openResource("/l");
      dividerCornerImage = loadImage(0, 116);
      if (full) {
         try {
         chartImage = Image.createImage("/img/l2.png");
         smallChartImage = Image.createImage("/img/l3.png");
         formIconsImage = Image.createImage("/img/l4.png");
         pitchQuarterImage = Image.createImage("/img/l5.png");
         tableImage = Image.createImage("/img/tabel.png");
         } catch (Exception e) {
         }
      }

      releaseBuffers();
   }

   /**
    * Frees match graphics before loading, so the two sets are never held together. With full set,
    * both sides' position tables are rebuilt, which needs the formations that
    * loadLevelImages(true) has just loaded.
    */
   public static final void prepareLevel(boolean full) {
      MatchScreen.freeGraphics();
      loadLevelImages(full);
      if (full) {
         sideTables[0] = buildSideTable(0);
         sideTables[1] = buildSideTable(1);
      }

      System.gc();
      // Back to the menu frame rate.
      targetFps = 13;
   }

   /**
    * Runs only when no squads are loaded. It resets the sides to kits 0 and 1, picks two different
    * random teams from list 0 or list 6 if none were chosen, then loads players.
    */
   public static final void prepareMatch() {
      if (players == null) {
         sideOrder[0] = 0;
         sideOrder[1] = 1;
         if (sideTeam[0] == -1) {
            openResource("/m");
            loadDataBuffer(1511, 919);
            int list;
            if (MathUtil.nextInt(2) == 0) {
               list = 0;
            } else {
               list = 6;
            }

            int listOffset = teamOffsets[list];
            int first = MathUtil.nextInt(dataBuffer[listOffset] & 255);
            int homeOffset = readShortAt(listOffset, first);
            int size = dataBuffer[listOffset] & 255;

            int second;
            // Draws again until the second pick differs from the first, so the list needs at least
            // two teams for this loop to end.
            while((second = MathUtil.nextInt(size)) == first) {
            }

            int awayOffset = readShortAt(listOffset, second);
            releaseBuffers();
            openResource("/o");
            loadDataBuffer(0, 23292);
            closeResource();
            loadTeamEntry(0, homeOffset);
            loadTeamEntry(1, awayOffset);
            // Kit bytes start one byte into the team record, and the second kit is the next 33
            // bytes.
            int homeKit = homeOffset + 1;
            int awayKit = awayOffset + 1;
            int awayAltKit = awayKit + 33;
            int diffMain = 0;
            int diffAlt = 0;

            // The away side keeps kit 1 unless that kit is closer to home's kit 0 than away's kit
            // 0 is, and its total byte distance is under 2112 (64 per byte over 33 bytes). In that
            // case away switches to kit 0.
            for(int n = 0; 33 != n; ++n) {
               int value = dataBuffer[homeKit + n] & 255;
               diffMain += MathUtil.abs(value - (dataBuffer[awayKit + n] & 255));
               diffAlt += MathUtil.abs(value - (dataBuffer[awayAltKit + n] & 255));
            }

            if (diffAlt < 2112 && diffAlt < diffMain) {
               sideOrder[1] = 0;
            }

            releaseBuffers();
            updateSideBadge(0);
            // STATE_FLAGS[14] takes a random value below its limit STATE_FLAGS[15], which is 5.
            STATE_FLAGS[14] = MathUtil.nextInt(STATE_FLAGS[15]);
         }

         updateSideBadge(1);
         setupPlayers();
      }
   }

   /**
    * Reads both teams' 66 kit bytes (two 33-byte kits each) into dataBuffer2, home at 0 and away
    * at 66, taking the lower offset first because the stream only moves forward. When both sides
    * are the same team the bytes are read once and copied. Eight small images are then made by
    * patching two templates from /q.
    */
   private static void loadKitImages() {
      openResource("/o");
      kitImages = new Image[8];
      dataBuffer2 = new byte[132];
      int home = sideData[0][0] + 1;
      int away = sideData[1][0] + 1;
      if (home >= away) {
         System.arraycopy(readBytes(away, 66), 0, dataBuffer2, 66, 66);
         if (away == home) {
            System.arraycopy(dataBuffer2, 66, dataBuffer2, 0, 66);
         } else {
            System.arraycopy(readBytes(home, 66), 0, dataBuffer2, 0, 66);
         }
      } else {
         System.arraycopy(readBytes(home, 66), 0, dataBuffer2, 0, 66);
         System.arraycopy(readBytes(away, 66), 0, dataBuffer2, 66, 66);
      }

      closeResource();
      openResource("/q");
      loadDataBuffer(0, 682);
      // The 682-byte template takes 33 bytes at 56, giving home kits in slots 0 and 1 and away
      // kits in slots 4 and 5. The 249-byte template that follows it takes 27 bytes at 50, for
      // slots 2, 3, 6 and 7.
      kitImages[0] = sliceImage(56, 0, 33);
      kitImages[1] = sliceImage(56, 33, 33);
      kitImages[4] = sliceImage(56, 66, 33);
      kitImages[5] = sliceImage(56, 99, 33);
      loadDataBuffer(682, 249);
      kitImages[2] = sliceImage(50, 0, 27);
      kitImages[3] = sliceImage(50, 33, 27);
      kitImages[6] = sliceImage(50, 66, 27);
      kitImages[7] = sliceImage(50, 99, 27);
      releaseBuffers();
      System.gc();
   }

   public static final void releaseMenuImages() {
      dividerCornerImage = null;
      cupImage = null;
      demoImage = null;
      tableImage = null;
      uefaImage = null;
      logoSprite = null;
      dialogImage = null;
      kitImages = null;
      currentMenu = null;
      teamData = null;
      teamNames = null;
      TEXT_TABLE_ALT = null;
      TEXT_TABLE_MAIN = null;
   }

   public static final void releaseLevelImages() {
      chartImage = null;
      smallChartImage = null;
      formIconsImage = null;
      pitchQuarterImage = null;
      sideTables[0] = null;
      sideTables[1] = null;
   }

   /**
    * Drops the formations and level images and asks MatchScreen to reload. computeSlotValue and
    * buildSideTable then need loadFormations again, which prepareLevel(true) provides.
    */
   private static void releaseAndReload() {
      formationData = null;
      formationCounts = null;
      formationBytes = null;
      releaseLevelImages();
      MatchScreen.scheduleReload(true);
      System.gc();
   }

   public static final void reloadAssets(boolean withLevel) {
      MatchScreen.release();
      players = null;
      loadTextsAndImages();
      if (withLevel) {
         loadLevelImages(true);
      }

      System.gc();
   }

   public static final void releaseSideImages() {
      players = null;
      sideTeam[0] = -1;
      sideTeam[1] = -1;
      sideData[0] = null;
      sideData[1] = null;
      sideTables[0] = null;
      sideTables[1] = null;
      badgeImages = null;
      System.gc();
   }

   /**
    * Clears every per-match choice back to -1 or null. In career mode without careerFlags bit 1, a
    * STATE_FLAGS[2] value of 3 drops to 1, since only that bit raises the limit STATE_FLAGS[3] to
    * 4.
    */
   private static void resetMatchState() {
      STATE_FLAGS[14] = 0;
      STATE_FLAGS[12] = 1;
      if (screenMode == 4096 && (careerFlags & 1) == 0 && STATE_FLAGS[2] == 3) {
         STATE_FLAGS[2] = 1;
      }

      activeSide = 0;
      inactiveSide = 1;
      savedMode = -1;
      screenMode = 0;
      selectedTab = -1;
      teamData = null;
      teamNames = null;
      playerIds = null;
      playerNames = null;
      statusText = null;
      sideTeam[0] = -1;
      sideTeam[1] = -1;
      sideLeague[0] = -1;
      sideLeague[1] = -1;
      badgeImages = null;
      kitImages = null;
      players = null;
      sideData[0] = null;
      sideData[1] = null;
      AiPlanner.resetState();
      System.gc();
   }

   /**
    * Handles one frame of a list menu. A back request navigates back, a confirm runs the selected
    * item's action word, the step keys move the selection, and left or right cycles an option row.
    * Keys come from inputState[4]: 33283 covers the step keys, with codes -2 and 56 (32770)
    * stepping forward; 10252 covers left and right, with 8200 meaning right.
    */
   public static final void stepMenu(boolean updateSoftkey) {
      // A back request, set by handleSoftkeys, navigates back and ends the menu handling for this
      // frame.
      if (pendingInput == 1) {
         Popup.navigate(-1);
         return;
      }

      // Nothing to do when the selection sits past the rows, as happens after setupScroll selects
      // none.
      if (selectedRow >= menuLength) {
         return;
      }

      // Action word of the selected item; see ACTION_TABLE for its layout.
      short action = ACTION_TABLE[currentMenu[selectedRow] * 3 + 2];
      if (pendingInput == 0) {
         // A back action on item 66 also aborts the match.
         if ((action & 2) != 0) {
            if (66 == currentMenu[selectedRow]) {
               MatchScreen.abort();
            }

            pendingInput = 1;
            Popup.navigate(-1);
         } else {
            Popup.navigate(action >> 4 & 127);
         }

         // The values 4 and 8 choose the side effect, all using bits 11 to 14. With 4, selectedRow
         // is stored into that STATE_FLAGS slot; with 8, screenMode becomes 1 shifted by them;
         // with 12, they become selectedTab.
         switch(action & 12) {
         case 4:
            STATE_FLAGS[action >> 11 & 15] = selectedRow;
            break;
         case 8:
            screenMode = (short)(1 << (action >> 11 & 15));
            break;
         case 12:
            selectedTab = action >> 11 & 15;
            break;
         default:
            break;
         }
      } else if ((inputState[4] & 33283) != 0) {
         previousRow = selectedRow;

         // Steps past unselectable rows (value 32768), wrapping at both ends. The loop ends only
         // if at least one row is selectable.
         do {
            if ((inputState[4] & 32770) != 0) {
               selectedRow = (selectedRow + 1) % menuLength;
            } else {
               --selectedRow;
               if (selectedRow < 0) {
                  selectedRow = menuLength - 1;
               }
            }
         } while((ACTION_TABLE[currentMenu[selectedRow] * 3 + 2] & 32768) != 0);

         // Menus longer than 12 rows scroll a 12-row window: moving to row 14 with scrollTop 0
         // sets scrollTop to 3 and scrollBottom to 15.
         if (menuLength > 12) {
            if (selectedRow < scrollTop) {
               scrollTop = selectedRow;
               dirtyFlags |= 32;
            } else if (selectedRow >= scrollBottom) {
               scrollTop = selectedRow - 12 + 1;
               dirtyFlags |= 32;
            }

            scrollBottom = scrollTop + 12;
         }

         MusicMidlet.playTrack(1, false);
      } else if ((action & 3) == 1 && (inputState[4] & 10252) != 0) {
         // On an option row, right (8200) adds 1 modulo the limit and left subtracts 1 with wrap.
         // Slot 6 also starts the music when it becomes 1 and stops it otherwise.
         int flagIndex = action >> 4 & 127;
         int value = STATE_FLAGS[flagIndex];
         int limit = STATE_FLAGS[flagIndex + 1];
         if ((inputState[4] & 8200) != 0) {
            value = (value + 1) % limit;
         } else {
            --value;
            if (value < 0) {
               value = limit - 1;
            }
         }

         STATE_FLAGS[flagIndex] = value;
         if (flagIndex == 6) {
            if (value == 1) {
               MusicMidlet.playTrack(0, false);
            } else {
               MusicMidlet.stopTrack();
            }
         }
      }

      // Option rows hide the left softkey; other rows show text 301.
      if (updateSoftkey) {
         if ((ACTION_TABLE[currentMenu[selectedRow] * 3 + 2] & 3) != 1) {
            leftSoftkeyText = 301;
            return;
         }

         leftSoftkeyText = -1;
      }
   }

   /**
    * Moves menuIndex right or left through 0 to count - 1 with wrap. Returns whether a left or
    * right key was pressed this frame.
    */
   public static final boolean cycleMenuIndex(int count) {
      if ((inputState[4] & 10252) != 0) {
         if ((inputState[4] & 8200) != 0) {
            ++menuIndex;
            if (menuIndex == count) {
               menuIndex = 0;
            }
         } else {
            --menuIndex;
            if (menuIndex < 0) {
               menuIndex = count - 1;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Fills a page of rows for page menuIndex. Rows up to matchDay get item, later rows get item
    * 105, and the row for matchDay is selected and indented 20. With rows 8, menuIndex 1 and
    * matchDay 10, rows 0 to 2 get item, row 2 is selected, rows 3 to 7 get 105, and the labels
    * come from teamNames starting at 8.
    */
   public static final void setupScroll(int rows, int item) {
      int first = menuIndex * rows;
      int current = matchDay - first;
      selectedRow = 0;

      for(int row = 0; row < rows; ++row) {
         rowIndents[row] = 0;
         if (row > current) {
            currentMenu[row] = 105;
         } else {
            if (row == current) {
               selectedRow = row;
               rowIndents[selectedRow] = 20;
            }

            currentMenu[row] = (short)item;
         }

         rowLabels[row] = teamNames[first + row];
      }

      // A page that lies wholly after matchDay selects nothing (selectedRow = menuLength); a page
      // wholly before it selects its first row.
      if (current < 0) {
         selectedRow = menuLength;
      } else if (current >= rows) {
         selectedRow = 0;
         rowIndents[selectedRow] = 20;
      }

      if (rows > 12) {
         if (selectedRow >= 12 && selectedRow < menuLength) {
            scrollTop = selectedRow - 12 + 1;
         } else {
            scrollTop = 0;
         }

         scrollBottom = scrollTop + 12;
      }

      leftSoftkeyText = -1;
   }

   /**
    * Draws a table of rows entries starting at scrollTop, each 28 pixels tall, under a header at
    * y. Seven 27-pixel stat columns run from x 51 to 240 in alternating shades. The user's team
    * gets highlighted cells, and group tables number their rows 1 to 4, repeating.
    */
   public static final void drawTable(int rows, int y) {
      int height = rows * 28;
      AiPlanner.drawSegmentBar(0, 0, y, 240, 13, false);
      screenGraphics.setColor(2236962);
      screenGraphics.fillRect(0, y + 15, 240, height);
      screenGraphics.setColor(13369361);
      screenGraphics.fillRect(0, y + 15, 240, 1);
      // In group mode past the group rounds, the day label stays at groupRoundCount instead of
      // matchDay + 1.
      if ((matchFlags & 1) != 0 && matchDay >= groupRoundCount) {
         AiPlanner.drawText((new StringBuffer()).append(TEXT_TABLE[99]).append(' ').append(String.valueOf(groupRoundCount)).toString(), 6, y + 7, 6);
      } else {
         AiPlanner.drawText((new StringBuffer()).append(TEXT_TABLE[99]).append(' ').append(String.valueOf(matchDay + 1)).toString(), 6, y + 7, 6);
      }

      int x = 51;

      for(int column = 0; column < 7; ++column) {
         AiPlanner.drawText(TEXT_TABLE[TABLE_COLUMN_TEXT_IDS[column]], x + 13, y + 7, 3);
         if ((column & 1) != 0) {
            screenGraphics.setColor(7829367);
         } else {
            screenGraphics.setColor(13421772);
         }

         screenGraphics.fillRect(x, y + 16, 27, height);
         x += 27;
      }

      int rowY = y + 16;

      for(int row = 0; row < rows; ++row) {
         int entry = scrollTop + row;
         String label;
         if ((matchFlags & 1) != 0) {
            label = String.valueOf((scrollTop + row & 3) + 1);
         } else {
            label = String.valueOf(scrollTop + row + 1);
         }

         AiPlanner.drawText((new StringBuffer()).append(label).append('.').toString(), 21, rowY + 18, 40);
         AiPlanner.drawSwatch(22, rowY + 2, teamStats[slotOrder[entry] * 3 + 1], 0);
         AiPlanner.drawText(teamNames[slotOrder[entry]], 32, rowY + 18, 17);
         int cellX = 51;

         for(int column = 0; column < 7; ++column) {
            if (slotOrder[entry] == selectedTeam) {
               if ((column & 1) != 0) {
                  screenGraphics.setColor(7838122);
               } else {
                  screenGraphics.setColor(10083822);
               }

               screenGraphics.fillRect(cellX, rowY, 27, 28);
               screenGraphics.setColor(2236962);
            }

            // Seven shorts per team in tableStats, indexed through slotOrder.
            AiPlanner.drawText(String.valueOf(tableStats[slotOrder[entry] * 7 + column]), cellX + 13, rowY + 14, 3);
            cellX += 27;
         }

         screenGraphics.setColor(2236962);
         screenGraphics.fillRect(51, rowY + 27, 240, 1);
         rowY += 28;
      }

      AiPlanner.drawDivider(rowY);
   }

   /**
    * Draws only on frames with a dirty reason. The right label uses the softkey image anchored
    * bottom-right at (240, 320); the left label uses the image's first 61 by 16 pixels, mirrored
    * (transform 2) and anchored bottom-left.
    */
   public static final void drawSoftkeys() {
      if (dirtyFlags != 0) {
         if (rightSoftkeyText != -1) {
            screenGraphics.drawImage(softkeyImage, 240, 320, 40);
            AiPlanner.drawText(TEXT_TABLE[rightSoftkeyText], 234, 316, 40);
         }

         if (leftSoftkeyText != -1) {
            screenGraphics.drawRegion(softkeyImage, 0, 0, 61, 16, 2, 0, 320, 36);
            AiPlanner.drawText(TEXT_TABLE[leftSoftkeyText], 6, 316, 36);
         }

      }
   }

   /**
    * Turns this frame's presses into pendingInput. 4144 (codes -5, -6 and the 5 key) confirms with
    * 0 when a left label is shown; 64 (codes -7, -8, -11) goes back with 1 when a right label is
    * shown.
    */
   public static final void handleSoftkeys() {
      if (leftSoftkeyText != -1 && (inputState[4] & 4144) != 0) {
         pendingInput = 0;
         MusicMidlet.playTrack(0, false);
      }

      if (rightSoftkeyText != -1 && (inputState[4] & 64) != 0) {
         pendingInput = 1;
         if (rightSoftkeyText == 3) {
            MusicMidlet.playTrack(2, false);
         }
      }

   }

   /**
    * Maps one position bit to its text id; returns 0 for no bits or several.
    */
   public static final int positionTextId(int positionBit) {
      if (1 == positionBit) {
         return 317;
      } else if (2 == positionBit) {
         return 314;
      } else if (4 == positionBit) {
         return 319;
      } else if (8 == positionBit) {
         return 316;
      } else if (16 == positionBit) {
         return 320;
      } else if (32 == positionBit) {
         return 318;
      } else if (128 == positionBit) {
         return 321;
      } else {
         return 64 == positionBit ? 315 : 0;
      }
   }

   /**
    * Groups positions the same way setupPlayers does: 1 alone, then 6, 56 and 192. A mask with
    * none of these bits returns 0, the same as the first group.
    */
   public static final int positionGroup(int mask) {
      if ((mask & 1) != 0) {
         return 0;
      } else if ((mask & 6) != 0) {
         return 1;
      } else if ((mask & 56) != 0) {
         return 2;
      } else {
         return (mask & 192) != 0 ? 3 : 0;
      }
   }

   /**
    * Swaps two slots along with their index fields, so each unit's index still equals its slot.
    */
   public static final void swapPlayers(int first, int second) {
      Unit unit = players[first];
      unit.index = second;
      players[second].index = first;
      players[first] = players[second];
      players[second] = unit;
   }

   private static void setDialog(int position, int length, int wonTitle, int otherTitle, boolean won) {
      dialogImage = loadImage(position, length);
      if (won) {
         titleTextId = wonTitle;
      } else {
         titleTextId = otherTitle;
      }

   }

   /**
    * Loads the trophy dialog image from /k for the finished competition, chosen by selectedTab and
    * screenMode, and on a win sets the matching trophyFlags bit. The bit numbers match
    * TROPHY_IMAGE_SPECS: tab 2 is bit 0, tab 3 bit 1, tabs 6 to 9 in mode 512 bits 2 to 5, and
    * tabs 4 and 5 bits 6 and 7.
    */
   public static final void loadTrophy(boolean won) {
      int flag = 0;
      openResource("/k");
      // Mode 1024 with a half switch pending loads a separate image, only before the second half,
      // and sets no bit.
      if (screenMode == 1024 && halfSwitchPending) {
         if (!secondHalf) {
            dialogImage = loadImage(28340, 2315);
         }
      } else {
         switch(selectedTab) {
         case 0:
            if (screenMode == 256) {
               setDialog(6517, 1731, 69, 257, won);
               flag = 256;
            } else {
               setDialog(24509, 1652, 71, 361, won);
               flag = 16384;
            }
            break;
         case 1:
            if (screenMode == 256) {
               setDialog(4577, 1940, 64, 252, won);
               flag = 512;
            } else {
               setDialog(26161, 2179, 70, 359, won);
               flag = 32768;
            }
            break;
         case 2:
            setDialog(15433, 1256, 63, 95, won);
            flag = 1;
            break;
         case 3:
            setDialog(16689, 1478, 62, 94, won);
            flag = 2;
            break;
         case 4:
            setDialog(12337, 1282, 72, 429, won);
            flag = 64;
            break;
         case 5:
            setDialog(13619, 1814, 73, 430, won);
            flag = 128;
            break;
         case 6:
         case 7:
         case 8:
         case 9:
            // Tabs 6 to 9 give index 0 to 3. Mode 512 uses bits 4 << index (4 to 32); other modes
            // use 1024 << index (1024 to 8192), with tab 6 getting its own image.
            int index = selectedTab - 6;
            if (screenMode == 512) {
               setDialog(18167, 1835, index + 58, index + 89, won);
               flag = 4 << index;
            } else {
               if (selectedTab == 6) {
                  setDialog(10023, 2314, index + 65, index + 253, won);
               } else {
                  setDialog(8248, 1775, index + 65, index + 253, won);
               }

               flag = 1024 << index;
            }
            break;
         default:
            break;
         }
      }

      if (won) {
         trophyFlags |= flag;
      }

      releaseBuffers();
   }

   private static void setNextByMode() {
      switch(screenMode) {
      case 256:
         titleTextId = 147;
         break;
      case 512:
         titleTextId = 146;
         break;
      case 1024:
         titleTextId = 148;
         break;
      case 2048:
         titleTextId = 149;
         break;
      default:
         titleTextId = 273;
      }
   }

   /**
    * Maps tabs 4, 5, 2 and 3 to 0, 1, 2 and 3, and any other tab to 4.
    */
   public static final int tabToIndex() {
      switch(selectedTab) {
      case 2:
         return 2;
      case 3:
         return 3;
      case 4:
         return 0;
      case 5:
         return 1;
      default:
         return 4;
      }
   }

   /**
    * Copies a team from the list loaded by loadTeamList into a side, then builds the side's badge.
    */
   public static final void loadSideFromTeams(int side, int teamIndex) {
      sideData[side] = new int[5];

      for(int n = 0; n < 5; ++n) {
         sideData[side][n] = teamData[teamIndex * 5 + n];
      }

      sideNames[side << 1] = teamNames[teamIndex << 1];
      sideNames[(side << 1) + 1] = teamNames[(teamIndex << 1) + 1];
      updateSideBadge(side);
   }

   public static final void updateSideBadge(int side) {
      if (badgeImages == null) {
         badgeImages = new Image[2];
      }

      badgeImages[side] = makeBadge(swatchStripImage, sideData[side][1], 21, 14, 12);
   }

   /**
    * Draws the strip shifted up by colourIndex * step so the wanted swatch lands at y 1, then adds
    * a grey one-pixel border. colourIndex 3 with step 12 draws the strip at y -35.
    */
   public static final Image makeBadge(Image source, int colourIndex, int width, int height, int step) {
      Image badge = Image.createImage(width, height);
      Graphics graphics = badge.getGraphics();
      graphics.drawImage(source, 1, 1 + colourIndex * -step, 20);
      graphics.setColor(7829367);
      graphics.drawRect(0, 0, width - 1, height - 1);
      return badge;
   }

   /**
    * Parses /r: ten headers, each three formation bytes plus a variant count, followed by 32 bytes
    * per variant. The 256 bytes after the first 808 go into bytes. Counts of 2, 3 and 1 give
    * first-variant indices 0, 2 and 5 in formationCounts[10..].
    */
   public static final void loadFormations() {
      openResource("/r");
      loadDataBuffer(0, 808);
      bytes = readBytes(808, 256);
      closeResource();
      byte total = 0;
      formationCounts = new byte[20];
      formationBytes = new byte[30];
      int r = 0;
      int phase = 0;
      int n = 0;

      // phase alternates between a header's three formation bytes and its count byte.
      while(n < 10) {
         if (phase == 0) {
            int j = n * 3;
            formationBytes[j++] = dataBuffer[r++];
            formationBytes[j++] = dataBuffer[r++];
            formationBytes[j] = dataBuffer[r++];
            phase = 1;
            continue;
         }

         formationCounts[n] = dataBuffer[r++];
         formationCounts[n + 10] = total;
         total += formationCounts[n];
         ++n;
         phase = 0;
      }

      int size;
      formationData = new byte[size = total << 5];
      int pos = 0;

      while(size != pos) {
         formationData[pos++] = dataBuffer[r++];
      }

      releaseBuffers();
   }

   /**
    * Returns a global variant index: the formation's first variant index plus the variant number.
    * With bit 4096 set, the formation is bits 8 to 11 and the variant bits 6 and 7; otherwise the
    * formation is bits 2 to 5 and the variant bits 0 and 1. A stored byte of 9 shifted left 6,
    * with 4096 set, gives formation 2 variant 1, so formationCounts[12] + 1.
    */
   public static final int computeSlotValue(int value) {
      return (value & 4096) != 0 ? formationCounts[(value >> 8 & 15) + 10] + (value >> 6 & 3) : formationCounts[(value >> 2 & 15) + 10] + (value & 3);
   }

   /**
    * Builds 33 ints as eleven (x, y, position bit) triples. The keeper is fixed at (-42, 0) with
    * bit 1. Each outfield player's stored x and y are scaled by 47/128 and 27/128 with rounding,
    * so a stored x of 100 becomes (4700 + 64) >> 7 = 37.
    */
   public static final int[] buildSideTable(int side) {
      int[] table = new int[33];
      int sideValue = computeSlotValue(sideData[side][2]);
      int pos = 0;
      table[pos++] = -42;
      table[pos++] = 0;
      table[pos++] = 1;
      int source = sideValue << 5;

      for(int n = 1; n < 11; ++n) {
         table[pos++] = formationData[source++] * 47 + 64 >> 7;
         table[pos++] = formationData[source++] * 27 + 64 >> 7;
         table[pos++] = 1 << formationData[source++];
      }

      return table;
   }

   /**
    * Lays out text box slot. It measures the text, plus count - 1 more texts spaced 8 apart. If
    * the total exceeds maxWidth, the text starts at the left edge so tickMenuEntry can scroll it.
    * Otherwise it is centred in a band that is the text plus 10 when fit is set, or maxWidth when
    * not. textBandHeight receives the band size, and frameDelay gives 32 frames before scrolling
    * starts.
    */
   public static final void setMenuEntry(int slot, int textId, int x, int maxWidth, int count, boolean fit) {
      int base = slot * 7;
      boxLayouts[base] = textId;
      boxLayouts[base + 4] = AiPlanner.measureTextHeight(TEXT_TABLE[textId]);
      boxLayouts[base + 5] = x + 1;
      int align;
      int top;
      if (textId != 227 && textId != 231) {
         align = 1;
         top = 120;
      } else {
         align = 4;
         top = 10;
      }

      if (count > 1) {
         boxLayouts[base + 1] = top;

         for(int n = 1; n < count; ++n) {
            boxLayouts[base + 4] += 8 + AiPlanner.measureTextHeight(TEXT_TABLE[textId + n]);
         }

         if (boxLayouts[base + 4] > maxWidth) {
            textBandHeight = maxWidth;
            boxLayouts[base + 2] = boxLayouts[base + 5] + 1;
         } else {
            if (fit) {
               textBandHeight = boxLayouts[base + 4] + 10;
            } else {
               textBandHeight = maxWidth;
            }

            boxLayouts[base + 2] = boxLayouts[base + 5] + (textBandHeight - boxLayouts[base + 4] >> 1);
         }

         boxLayouts[base + 3] = 16 | align;
      } else {
         boxLayouts[base + 1] = top;
         if (boxLayouts[base + 4] > maxWidth) {
            textBandHeight = maxWidth;
            boxLayouts[base + 2] = boxLayouts[base + 5] + 1;
            boxLayouts[base + 3] = 17;
         } else {
            if (fit) {
               textBandHeight = boxLayouts[base + 4] + 10;
            } else {
               textBandHeight = maxWidth;
            }

            // Single-text boxes that fit store the band's centre as their x.
            boxLayouts[base + 2] = x + (textBandHeight >> 1);
            boxLayouts[base + 3] = 2 | align;
         }
      }

      boxLayouts[base + 6] = textBandHeight - 1;
      frameDelay = 32;
   }

   /**
    * Scrolls a text that is too long one pixel left per call once frameDelay reaches 0. When its
    * right end passes the left edge, it restarts at the band's right edge. With x 81, band 200 and
    * length 300, x starts at 83, falls to -218, and then jumps to 281.
    */
   public static final void tickMenuEntry(int index) {
      int base = index * 7;
      if (boxLayouts[base + 4] > boxLayouts[base + 6]) {
         if (frameDelay == 0) {
            int x = boxLayouts[base + 2];
            --x;
            if (x + boxLayouts[base + 4] < boxLayouts[base + 5] + 1) {
               x = boxLayouts[base + 5] + boxLayouts[base + 6];
            }

            boxLayouts[base + 2] = x;
            return;
         }

         --frameDelay;
      }

   }

   /**
    * Reloads both squads, then rebuilds both position tables.
    */
   public static final void rebuildSideTables() {
      setupPlayers();
      sideTables[0] = buildSideTable(0);
      sideTables[1] = buildSideTable(1);
      System.gc();
   }

   /**
    * Shows the image for trophy bit menuIndex if that trophy has been won; otherwise shows the
    * common image at 30655.
    */
   public static final void loadTrophyImage() {
      openResource("/k");
      if ((trophyFlags & 1 << menuIndex) != 0) {
         dialogImage = loadImage(TROPHY_IMAGE_SPECS[menuIndex][0], TROPHY_IMAGE_SPECS[menuIndex][1]);
      } else {
         dialogImage = loadImage(30655, 254);
      }

      releaseBuffers();
   }

   /**
    * Sets up challenge day. It finds the day's record in 198 bytes of /m, loads both teams and
    * squads, records the preset goals, and builds statusText from the note, goal and deadline
    * texts.
    */
   public static final void loadChallenge(int day) {
      challengeIndex = day;
      openResource("/m");
      byte[] data = readBytes(2705, 198);
      releaseBuffers();
      int offset = 0;

      // Records vary in length: 7 fixed bytes, a count byte, then two bytes per entry, so each
      // skip moves 8 + 2*count bytes. A record with count 2 is 12 bytes.
      for(; 0 != day; --day) {
         offset += 7;
         offset += data[offset] << 1;
         ++offset;
      }

      openResource("/o");
      loadDataBuffer(0, 23292);
      closeResource();
      loadTeamEntry(0, (data[offset++] & 255) << 8 | data[offset++] & 255);
      sideTeam[0] = sideData[0][1];
      updateSideBadge(0);
      loadTeamEntry(1, (data[offset++] & 255) << 8 | data[offset++] & 255);
      sideTeam[1] = sideData[1][1];
      updateSideBadge(1);
      // Squads must exist before the preset goals below look up players.
      rebuildSideTables();
      sideOrder[0] = 0;
      sideOrder[1] = 1;
      // Scores and scorers are reset, with score entries 4 and 5 set to 5, before RaceDirector
      // records the preset goals.
      MatchScreen.scorers = new Unit[5];
      MatchScreen.goalInfo = new byte[10];
      MatchScreen.score[0] = 0;
      MatchScreen.score[1] = 0;
      MatchScreen.score[2] = 0;
      MatchScreen.score[3] = 0;
      MatchScreen.score[4] = 5;
      MatchScreen.score[5] = 5;
      challengeNote = data[offset++];
      challengeDeadline = data[offset++];
      challengeGoal = data[offset++];

      for(int count = data[offset++]; 0 != count; --count) {
         byte slot = data[offset++];
         Unit unit = players[slot];
         unit.side = slot / 16;
         // Slots 0 to 15 belong to side 0 and 16 to 31 to side 1. The byte after each slot is
         // passed on to recordGoal.
         RaceDirector.recordGoal(unit.side, unit, data[offset++]);
      }

      releaseBuffers();
      AiPlanner.setFont(textFont, textGlyphs);
      statusText = "";
      StringBuffer buffer = new StringBuffer();
      // A nonzero note adds its text, then text 292 if side 0 is behind after the preset goals or
      // 293 if not, then a '||' break. '|' in the source texts becomes a space before the text is
      // wrapped to 222 pixels.
      if (0 != challengeNote) {
         buffer.append(TEXT_TABLE[278 + challengeNote].replace('|', ' '));
         buffer.append(' ');
         if (MatchScreen.score[0] < MatchScreen.score[1]) {
            buffer.append(TEXT_TABLE[292].replace('|', ' '));
         } else {
            buffer.append(TEXT_TABLE[293].replace('|', ' '));
         }

         statusText = (new StringBuffer()).append(statusText).append(AiPlanner.wrapText(buffer, 222)).append("||").toString();
         buffer.delete(0, buffer.length());
      }

      buffer.append(TEXT_TABLE[287 + challengeGoal].replace('|', ' '));
      buffer.append(' ');
      // The deadline text index is 284 + deadline / 2.
      buffer.append(TEXT_TABLE[284 + (challengeDeadline >> 1)].replace('|', ' '));
      statusText = (new StringBuffer()).append(statusText).append(AiPlanner.wrapText(buffer, 222)).toString();
   }

   /**
    * Acts only in mode 8. At the end of the match, the challenge is won only if the winning side
    * is activeSide and side 0's goals meet the goal. Goals 1 to 3 need goal + 1 scored (2 to 4),
    * goal 4 needs a three-goal margin, and any other goal needs nothing more. Before the end,
    * passing the deadline loses. Either outcome navigates to 85 and returns true.
    */
   public static final boolean checkChallengeEnd(boolean finished) {
      if (8 != screenMode) {
         return false;
      } else if (finished) {
         if (activeSide == (MatchScreen.matchFlags & 3)) {
            switch(challengeGoal) {
            case 1:
            case 2:
            case 3:
               challengeWon = challengeGoal - 1 + 2 <= MatchScreen.score[0];
               break;
            case 4:
               challengeWon = 3 <= MatchScreen.score[0] - MatchScreen.score[1];
               break;
            default:
               challengeWon = true;
               break;
            }
         } else {
            challengeWon = false;
         }

         Popup.navigate(85);
         return true;
      } else if (challengeDeadline < MatchScreen.mode) {
         challengeWon = false;
         Popup.navigate(85);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Unpacks five 5-byte entries into 15 ints; each entry is a signed byte followed by two
    * big-endian shorts.
    */
   public static final void loadHighScores(boolean timeRecords) {
      byte[] data;
      if (timeRecords) {
         data = loadRecord("fgc");
      } else {
         data = loadRecord("fkc");
      }

      highScores = new int[15];
      int pos = 0;

      for(int n = 0; n < 25; n += 5) {
         highScores[pos] = data[n];
         highScores[pos + 1] = ((data[n + 1] & 255) << 8) + (data[n + 2] & 255);
         highScores[pos + 2] = ((data[n + 3] & 255) << 8) + (data[n + 4] & 255);
         pos += 3;
      }

   }

   public static final void clearHighScores() {
      highScores = null;
   }

   /**
    * Clears the value-16 bit of saveFlags and writes both default tables.
    */
   public static final void resetHighScores() {
      saveFlags &= -17;
      saveRecord("fgc", AiPlanner.buildDefaultScoreTable(true), 25);
      saveRecord("fkc", AiPlanner.buildDefaultScoreTable(false), 25);
   }

   /**
    * Pairs the four teams in each group of slots using one ordering of 0 to 3, offset by the
    * group's base. With slotCount 8 and ordering 2, 0, 1, 3, the table is 2, 0, 1, 3, 6, 4, 5, 7,
    * giving matches 2-0, 1-3, 6-4 and 5-7. pairTable has rowCount*2 entries, which must cover
    * slotCount.
    */
   public static final void buildGroupFixtures() {
      int groups = slotCount >> 2;
      pairTable = new byte[rowCount << 1];
      byte[] order;
      if ((matchFlags & 2) != 0) {
         int base = matchDay << 2;
         order = new byte[]{PERMUTATIONS[base], PERMUTATIONS[base + 1], PERMUTATIONS[base + 2], PERMUTATIONS[base + 3]};
      } else {
         order = AiPlanner.buildPairing(2);
      }

      for(int group = 0; groups != group; ++group) {
         int base = group << 2;

         for(int n = 0; 4 != n; ++n) {
            pairTable[base + n] = (byte)(order[n] + base);
         }
      }

   }

   /**
    * Builds the knockout field from the groups. From each block of 8 slots (two groups), entries 0
    * and 5 go to the first half and entries 1 and 4 to the second half, and then the extra slots
    * fill the gaps. With slotCount 16 and no extras, total is 8: slotOrder entries 0, 5, 8, 13,
    * then 1, 4, 9, 12.
    */
   public static final void shuffleSlots() {
      STATE_FLAGS[12] = 1;
      int total;
      int[] teams = new int[total = (slotCount >> 1) + extraSlots];
      int pos = 0;

      for(int n = 0; n < slotCount; n += 8) {
         teams[pos] = slotOrder[n];
         teams[pos + 1] = slotOrder[n + 5];
         teams[pos + (total >> 1)] = slotOrder[n + 1];
         teams[pos + (total >> 1) + 1] = slotOrder[n + 4];
         pos += 2;
      }

      // With slotCount 8 and two extras, total is 6, and extras 8 and 9 land at positions 2 and 5.
      for(int n = 0; n < extraSlots; ++n) {
         // the byes (the slots after the groups) take the places the groups leave free in both halves
         teams[pos + (n >> 1) + ((n & 1) != 0 ? total >> 1 : 0)] = slotCount + n;
      }

      String[] names = new String[total];
      int[] data = new int[total * 3];
      int team = selectedTeam;

      for(int n = 0; n < total; ++n) {
         AiPlanner.copyTeamEntry(teams[n], n, names, data, team);
      }

      // The new list replaces the tournament teams. slotOrder is dropped and matchFlags loses bits
      // 1 and 8.
      AiPlanner.initTeams(total, names, data);
      slotOrder = null;
      matchFlags &= -10;
   }

   /**
    * In a group stage or while bit 16 is set, every slot plays, so rowCount is half the slots and
    * the result is -1. Otherwise each bracket block of slotCount >> (matchDayCount - matchDay)
    * slots yields one team. With slotCount 16 and 4 days, day 0 gives blocks of 1 and 8 rows, and
    * day 3 gives a block of 8 and 1 row.
    */
   public static final int computeFixtureCount() {
      if ((matchFlags & 17) != 0) {
         rowCount = slotCount >> 1;
         return -1;
      } else {
         int groupSize = slotCount >> matchDayCount - matchDay;
         rowCount = (byte)(slotCount / (groupSize << 1));
         return groupSize;
      }
   }

   /**
    * Takes from each block of groupSize slots the first team whose rounds won reach matchDay -
    * groupRoundCount, filling pairTable in block order. When bit 8 is set, each odd entry is
    * placed before its partner, which swaps home and away. The loop relies on enough blocks having
    * a qualifying team to fill the table.
    */
   public static final void buildKnockoutFixtures(int groupSize) {
      int size;
      pairTable = new byte[size = rowCount << 1];
      int minRound = matchDay - groupRoundCount;
      int start = 0;
      int filled = 0;

      while(size != filled) {
         int n = 0;

         while(groupSize != n) {
            int team;
            if ((matchFlags & 32) != 0) {
               team = slotOrder[start + n];
            } else {
               team = start + n;
            }

            if (tableStats[team * 3] < minRound) {
               ++n;
               continue;
            }

            if ((matchFlags & 8) != 0 && (filled & 1) != 0) {
               pairTable[filled] = pairTable[filled - 1];
               pairTable[filled - 1] = (byte)team;
            } else {
               pairTable[filled] = (byte)team;
            }

            ++filled;
            break;
         }

         start += groupSize;
      }

   }

   /**
    * Moves to the next day, except after the first leg of a two-legged tie (bit 4 set, bit 8
    * clear). On the last day only bit 32 is kept. With bits 8 and 16 both set, the slots that won
    * this round are redrawn in random order into a half-size slotOrder.
    */
   public static final void advanceMatchDay(boolean reshuffle) {
      if ((matchFlags & 4) == 0 || (matchFlags & 8) != 0) {
         ++matchDay;
      }

      if (matchDay == matchDayCount - 1) {
         matchFlags &= 32;
         STATE_FLAGS[12] = 1;
      }

      if (reshuffle && (matchFlags & 24) == 24) {
         int half;
         int[] survivors = new int[half = slotCount >> 1];
         int count = 0;

         // Relies on exactly half of the slots having the current win count.
         for(int n = 0; n < slotCount; ++n) {
            byte team = slotOrder[n];
            if (tableStats[team * 3] == matchDay - groupRoundCount) {
               survivors[count++] = team;
            }
         }

         slotOrder = new byte[half];

         for(int n = 0; n < half; ++n) {
            int pick;
            int team;
            // Random picks repeat until an unused survivor is found; each survivor taken is marked
            // -1.
            do {
               pick = MathUtil.nextInt(half);
            } while((team = survivors[pick]) == -1);

            survivors[pick] = -1;
            slotOrder[n] = (byte)team;
         }

         slotCount = half;
      }

      if ((matchFlags & 16) != 0 && matchDay == matchDayCount - 2) {
         matchFlags &= -17;
      }

      // In two-legged mode bit 8 flips on each call, alternating first and second legs; otherwise
      // it is cleared.
      if ((matchFlags & 4) != 0) {
         matchFlags = (byte)(matchFlags & -9 | matchFlags & 8 ^ 8);
      } else {
         matchFlags &= -9;
      }

   }

   /**
    * Plays one knockout day. The user's row takes its result from MatchScreen and every other row
    * is simulated; winners gain a round and have their tie goals reset. Returns 1 when the user's
    * side lost a decided tie, 2 when the last day is done, and 0 otherwise. Marks are merged,
    * sorted and compacted at the end.
    */
   private static byte playTurn() {
      int result = 0;
      pairResults = new byte[rowCount << 3];

      for(int row = 0; rowCount != row; ++row) {
         int base = row << 3;
         byte home = pairTable[row << 1];
         byte away = pairTable[(row << 1) + 1];
         int winner = -1;
         // The user's goals go into the tie column for their side, home into +1 and away into +2,
         // so tableStats keeps each team's aggregate for the tie.
         if (playerIndex == row) {
            byte opponent = pairTable[(playerIndex << 1) + inactiveSide];
            int own = selectedTeam * 3;
            int other = opponent * 3;
            pairResults[base + 2 + activeSide] = (byte)MatchScreen.score[activeSide];
            pairResults[base + 4 + activeSide] = (byte)((MatchScreen.score[2 + activeSide] & 255) + MatchScreen.score[4 + activeSide]);
            tableStats[own + 1 + activeSide] += (short)MatchScreen.score[activeSide];
            pairResults[base + 2 + inactiveSide] = (byte)MatchScreen.score[inactiveSide];
            pairResults[base + 4 + inactiveSide] = (byte)((MatchScreen.score[2 + inactiveSide] & 255) + MatchScreen.score[4 + inactiveSide]);
            tableStats[other + 1 + inactiveSide] += (short)MatchScreen.score[inactiveSide];
            // A winner is set only once the tie is decided, meaning not on the first leg of a
            // two-legged tie. Bit 1 of MatchScreen.matchFlags names the winning side.
            if ((matchFlags & 4) == 0 || (matchFlags & 8) != 0) {
               int winnerRow;
               if ((MatchScreen.matchFlags & 1) == activeSide) {
                  winnerRow = own;
                  winner = selectedTeam;
               } else {
                  winnerRow = other;
                  winner = opponent;
                  result = 1;
               }

               pairResults[base + 1] = (byte)(MatchScreen.matchFlags & 48);
               pairResults[base + 6 + activeSide] = (byte)(tableStats[own + 1] + tableStats[own + 2]);
               pairResults[base + 6 + inactiveSide] = (byte)(tableStats[other + 1] + tableStats[other + 2]);
               // The winner's round count rises, and its tie goals reset for the next tie.
               ++tableStats[winnerRow];
               tableStats[winnerRow + 1] = 0;
               tableStats[winnerRow + 2] = 0;
            }

            rebuildMarks();
         } else {
            int[] goals = new int[10];
            int homeRow = home * 3;
            int awayRow = away * 3;
            AiPlanner.simulateMatch(home, away, goals);
            pairResults[base + 2] = (byte)goals[0];
            tableStats[homeRow + 1] += (short)goals[0];
            pairResults[base + 3] = (byte)goals[1];
            tableStats[awayRow + 2] += (short)goals[1];
            // On a second leg the aggregate decides, with -1 from compareAggregate meaning level;
            // a single match is decided by goals; a first leg leaves winner at -1. A code of 2
            // sends the tie to a shoot-out.
            if (AiPlanner.isSecondLeg()) {
               if ((winner = AiPlanner.compareAggregate(homeRow, awayRow, null)) == -1) {
                  winner = 2;
               }
            } else if ((matchFlags & 4) == 0) {
               if (goals[0] > goals[1]) {
                  winner = 0;
               } else if (goals[0] < goals[1]) {
                  winner = 1;
               } else {
                  winner = 2;
               }
            }

            if (winner == 2) {
               // Penalty shoot-out weighted by both teams' skills.
               int homeSkill = teamStats[home * 3 + 2];
               int awaySkill = teamStats[away * 3 + 2];
               int homeWeight = 5;
               int awayWeight = 5;

               // Each weight is 5 plus the sum of the five lowest skill nibbles. With nibble sums
               // of 20 and 15, home wins when the random draw below 45 falls under 25. The loser
               // scores lower and the winner lower + 1, plus possibly one more when lower is below
               // 4.
               for(int n = 0; n < 5; ++n) {
                  homeWeight += homeSkill >> (n << 2) & 15;
                  awayWeight += awaySkill >> (n << 2) & 15;
               }

               int pick = MathUtil.nextInt(homeWeight + awayWeight);
               int lower;
               int higher = (lower = MathUtil.nextInt(8)) + 1;
               if (lower < 4) {
                  higher += MathUtil.nextInt(2);
               }

               if (pick < homeWeight) {
                  goals[3] = lower;
                  goals[2] = higher;
               } else {
                  goals[2] = lower;
                  goals[3] = higher;
               }

               pairResults[base + 4] = (byte)goals[2];
               pairResults[base + 5] = (byte)goals[3];
               // Winner codes 16 and 17 keep bit 16 in the outcome byte and use bit 1 for the
               // side, even meaning home.
               if (goals[2] > goals[3]) {
                  winner = 16;
               } else {
                  winner = 17;
               }
            }

            if (winner != -1) {
               pairResults[base + 6] = (byte)(tableStats[homeRow + 1] + tableStats[homeRow + 2]);
               pairResults[base + 7] = (byte)(tableStats[awayRow + 1] + tableStats[awayRow + 2]);
               pairResults[base + 1] = (byte)(winner & 48);
               int winnerRow;
               if ((winner & 1) == 0) {
                  winner = home;
                  winnerRow = homeRow;
               } else {
                  winner = away;
                  winnerRow = awayRow;
               }

               ++tableStats[winnerRow];
               tableStats[winnerRow + 1] = 0;
               tableStats[winnerRow + 2] = 0;
            }

            // Goals of the simulated players go into sortedMarks.
            applyMarks(goals, home, away);
         }

         pairResults[base] = (byte)winner;
      }

      // After a day the user survived, the day advances; reaching matchDayCount means the
      // competition is over.
      if (result == 0) {
         advanceMatchDay(true);
         if (matchDay == matchDayCount) {
            result = 2;
         }
      }

      sortMarks();
      compactMarks(false);
      return (byte)result;
   }

   /**
    * Writes tournament progress into data at offset and returns the offset after it. Group stages
    * write savedState (when bits 1 and 2 are both set) and then AiPlanner's team records.
    * Knockouts write slotOrder when bit 32 is set, then three bytes per team for squadSize teams,
    * each short cut to its low byte.
    */
   public static final int serializeState(byte[] data, int offset) {
      if ((matchFlags & 1) != 0) {
         if ((matchFlags & 3) == 3) {
            for(int n = 0; n < savedState.length; ++n) {
               data[offset++] = savedState[n];
            }
         }

         return AiPlanner.writeTeamRecords(data, offset);
      } else {
         if ((matchFlags & 32) != 0) {
            for(int n = 0; n < slotOrder.length; ++n) {
               data[offset++] = slotOrder[n];
            }
         }

         for(int n = 0; squadSize != n; ++n) {
            int pos = n * 3;
            data[offset++] = (byte)tableStats[pos];
            data[offset++] = (byte)tableStats[pos + 1];
            data[offset++] = (byte)tableStats[pos + 2];
         }

         return offset;
      }
   }

   private static int sideColour(int side) {
      return side == selectedTeam ? 10083822 : 15658734;
   }

   /**
    * Draws in red the path a team has taken through the visible part of the bracket; steps is its
    * rounds won minus the rounds before the visible levels. Each step draws 7 pixels along, then a
    * vertical run of delta toward its partner, going up when bit i of the slot is 1, and then
    * doubles delta. Steps past levelCount draw 37-pixel horizontal runs. For slot 5 and delta 15,
    * the path goes up 15, down 30, then up 60.
    */
   private static void drawBracketLine(int x, int y, int delta, int packed, int levelCount, boolean direction) {
      int team = packed;
      if ((matchFlags & 32) != 0) {
         team = slotOrder[team];
      }

      int steps;
      if ((steps = tableStats[team * 3] - (matchDayCount - groupRoundCount - (visibleRows + 1))) > 0) {
         screenGraphics.setColor(16711680);

         for(int i = 0; i < steps; ++i) {
            if (i >= levelCount) {
               if (!direction) {
                  screenGraphics.fillRect(x, y, 37, 1);
               } else {
                  screenGraphics.fillRect(x - 37, y, 37, 1);
               }
            } else {
               if (direction) {
                  x -= 7;
               }

               screenGraphics.fillRect(x, y, 7, 1);
               if (!direction) {
                  x += 7;
               }

               if ((packed & 1 << i) != 0) {
                  screenGraphics.drawLine(x, y, x, y - delta);
                  y -= delta;
               } else {
                  screenGraphics.drawLine(x, y, x, y + delta);
                  y += delta;
               }

               delta <<= 1;
            }
         }

      }
   }

   /**
    * Recursively draws one half of the bracket. Each level halves the span from 120 pixels, draws
    * a vertical joiner with two 7-pixel stubs, and recurses into its two children with packed * 2
    * and packed * 2 + 1. At the deepest level it draws both entrants' paths and 23-by-16 boxes
    * with colour swatches, outlining the user's team in the highlight colour. The right half
    * (direction true) adds 1 << maxLevels, so with 3 levels the left leaves are slots 0 to 7 and
    * the right ones 8 to 15.
    */
   public static final void drawBracketTree(int x, int y, int packed, int level, int maxLevels, boolean direction) {
      int span = 120 >> level;
      int top = y - (span >> 1);
      int bottom = y + (span >> 1);
      screenGraphics.setColor(6710886);
      screenGraphics.drawLine(x, top, x, bottom);
      if (!direction) {
         x -= 7;
      }

      screenGraphics.fillRect(x, top, 7, 1);
      screenGraphics.fillRect(x, bottom, 7, 1);
      if (direction) {
         x += 7;
      }

      int second = packed << 1;
      ++level;
      if (level >= maxLevels) {
         if (direction) {
            second += 1 << maxLevels;
         }

         int first = second;
         ++second;
         drawBracketLine(x, top, span >> 1, first, maxLevels, direction);
         drawBracketLine(x, bottom, span >> 1, second, maxLevels, direction);
         if (!direction) {
            x -= 23;
         }

         int topBox = top - 8;
         int bottomBox = bottom - 8;
         if ((matchFlags & 32) != 0) {
            first = slotOrder[first];
            second = slotOrder[second];
         }

         screenGraphics.setColor(sideColour(first));
         screenGraphics.drawRect(x, topBox, 22, 15);
         AiPlanner.drawSwatch(x + 1, topBox + 1, teamStats[first * 3 + 1], 0);
         screenGraphics.setColor(sideColour(second));
         screenGraphics.drawRect(x, bottomBox, 22, 15);
         AiPlanner.drawSwatch(x + 1, bottomBox + 1, teamStats[second * 3 + 1], 0);
      } else {
         drawBracketTree(x, top, second, level, maxLevels, direction);
         drawBracketTree(x, bottom, second + 1, level, maxLevels, direction);
      }

   }

   /**
    * Removes marks that carry neither card flags nor goals. With clearMinor set, card flags are
    * wiped first unless value 4 or both low bits are set, so only those flags survive.
    */
   public static final void compactMarks(boolean clearMinor) {
      if (sortedMarks != null) {
         int length = sortedMarks.length;
         int count = 0;

         for(int n = 0; n < length; ++n) {
            int mark = sortedMarks[n];
            byte flags;
            if (clearMinor && ((flags = (byte)((mark & 7340032) >> 20)) & 4) != 4 && (flags & 3) != 3) {
               mark &= -7340033;
            }

            if ((mark & -1048576) != 0) {
               sortedMarks[count++] = mark;
            }
         }

         int[] compacted = new int[count];
         System.arraycopy(sortedMarks, 0, compacted, 0, count);
         sortedMarks = compacted;
      }
   }

   /**
    * Merges the user's match into sortedMarks. Each of the user's 16 players with a card status
    * has their flag bits replaced, and each scorer in MatchScreen.scorers adds 1 << 23 to their
    * goal count. Keys combine the team's /o offset times 16 with the player id, and a key not yet
    * present is appended.
    */
   public static final void rebuildMarks() {
      int ownTeam = sideData[activeSide][0];
      int otherTeam = sideData[inactiveSide][0];
      int goalCount;
      if (MatchScreen.scorers[0] != null) {
         goalCount = MatchScreen.score[0] + MatchScreen.score[1];
      } else {
         goalCount = 0;
      }

      for(int n = 0; goalCount + 16 != n; ++n) {
         int key;
         int value;
         if (n < 16) {
            int status;
            if ((status = players[sideOffset + n].cards) == 0) {
               continue;
            }

            key = (ownTeam << 4) + players[sideOffset + n].id;
            int flags;
            // A status with value 4, or both low bits set, stores no flags, and value 16 stores 4.
            // Otherwise value 1 also sets 2, and value 1 is then kept only when 8 is set: status 9
            // stores 3 and status 1 stores 2. The flags, without values 8 and 16, are shifted to
            // bit 20.
            if ((status & 4) != 4 && (status & 3) != 3) {
               if ((status & 16) != 0) {
                  flags = 4;
               } else {
                  if ((status & 1) != 0) {
                     status |= 2;
                  }

                  if ((status & 8) != 0) {
                     flags = status | 1;
                  } else {
                     flags = status & -2;
                  }
               }
            } else {
               flags = 0;
            }

            value = (flags & -25) << 20;
         } else {
            Unit scorer = MatchScreen.scorers[n - 16];
            if (scorer.side == activeSide) {
               key = (ownTeam << 4) + scorer.id;
            } else {
               key = (otherTeam << 4) + scorer.id;
            }

            value = 8388608;
         }

         if (sortedMarks != null) {
            int length;
            int index = length = sortedMarks.length;

            while(index-- > 0) {
               if ((sortedMarks[index] & 1048575) != key) {
                  continue;
               }

               if (n < 16) {
                  sortedMarks[index] &= -7340033;
                  sortedMarks[index] |= value;
               } else {
                  sortedMarks[index] += value;
               }
               break;
            }

            if (index < 0) {
               int[] old = sortedMarks;
               sortedMarks = new int[length + 1];
               System.arraycopy(old, 0, sortedMarks, 0, length);
               sortedMarks[length] = value | key;
            }
         } else {
            sortedMarks = new int[1];
            sortedMarks[0] = value | key;
         }
      }

   }

   /**
    * Adds simulated goals to sortedMarks when the match had any. scores[4..6] belong to the home
    * players with ids 10, 9 and 8, and scores[7..9] to the same ids on the away side. Each count
    * is added at bit 23, and a missing key is appended.
    */
   public static final void applyMarks(int[] scores, int home, int away) {
      if (scores[0] != 0 || scores[1] != 0) {
         int length;
         if (sortedMarks == null) {
            length = 0;
         } else {
            length = sortedMarks.length;
         }

         int homeTeam = teamStats[home * 3];
         int awayTeam = teamStats[away * 3];

         for(int n = 0; n < 6; ++n) {
            int goals;
            if ((goals = scores[n + 4]) != 0) {
               int key;
               if (n < 3) {
                  key = (homeTeam << 4) + 10 - n;
               } else {
                  key = (awayTeam << 4) + 10 - (n - 3);
               }

               int index;
               for(index = 0; index < length; ++index) {
                  if ((sortedMarks[index] & 1048575) == key) {
                     sortedMarks[index] += goals << 23;
                     break;
                  }
               }

               if (index == length) {
                  int[] old = sortedMarks;
                  ++length;
                  sortedMarks = new int[length];
                  if (index != 0) {
                     System.arraycopy(old, 0, sortedMarks, 0, index);
                  }

                  sortedMarks[index] = key | goals << 23;
               }
            }
         }

      }
   }

   /**
    * Selection sort on goal count (bits 23 and up). Each pass moves the smallest remaining entry
    * to position last, which leaves the array highest first.
    */
   public static final void sortMarks() {
      if (sortedMarks != null) {
         int last = sortedMarks.length;

         while(last-- > 1) {
            int lowest = sortedMarks[last] >>> 23;
            int n = last;

            while(n-- > 0) {
               int value = sortedMarks[n] >>> 23;
               if (lowest > value) {
                  lowest = value;
                  int swap = sortedMarks[last];
                  sortedMarks[last] = sortedMarks[n];
                  sortedMarks[n] = swap;
               }
            }
         }

      }
   }

   /**
    * Starts the title bar animation: the style sets the total frames and the bar height, and style
    * 4 adds the height of the body text TEXT_TABLE[titleIndex] plus 16. A textId of -1 keeps the
    * current titleName.
    */
   public static final void setTitle(int textId, int style) {
      if (textId != -1) {
         titleName = TEXT_TABLE[textId];
      }

      titleStyle = style;
      switch(style) {
      case 1:
         titleTimer = 26;
         titleBarHeight = 21;
         break;
      case 2:
         titleTimer = 26;
         titleBarHeight = 22;
         break;
      case 3:
         titleTimer = 58;
         titleBarHeight = 40;
         break;
      case 4:
         titleTimer = 26;
         titleBarHeight = 22 + AiPlanner.measureTextHeight(TEXT_TABLE[titleIndex]) + 16;
         break;
      default:
         titleTimer = 39;
         titleBarHeight = 22;
      }

   }

   /**
    * Draws one frame of the title bar and counts titleTimer down. shift (26 for style 3, -11 for
    * style 4) moves the timeline: the bar shows while titleTimer - shift is at most 26, grows over
    * three frames, holds, and shrinks over the last three. For the default style with timer 39,
    * nothing shows for 13 frames, then the height goes 0, one third, two thirds, full.
    */
   public static final void drawTitleBar(int mode, boolean pausable) {
      if (0 == titleTimer) {
         return;
      }

      int shift;
      if (titleStyle == 3) {
         shift = 26;
      } else if (titleStyle == 4) {
         shift = -11;
      } else {
         shift = 0;
      }

      if (titleTimer - shift <= 26) {
         int height;
         if (titleTimer - shift >= 23) {
            height = (26 - titleTimer + shift) * titleBarHeight / 3;
         } else if (3 < titleTimer) {
            height = titleBarHeight;
         } else {
            height = titleTimer * titleBarHeight / 3;
         }

         int top;
         // The bar is centred on y 160 and drawn row by row from navibarImage, with every other
         // row shifted one pixel right.
         int bottom = (top = 160 - (height >> 1)) + height;

         for(int line = top; line < bottom; ++line) {
            screenGraphics.drawImage(navibarImage, line & 1, line, 20);
         }

         // Accent lines slide in over three frames to 128 pixels wide, from the right above the
         // bar and from the left below it, and slide out again as the timer falls from 6 to 3.
         if (3 < titleTimer && titleTimer - shift < 23) {
            int width;
            if (titleTimer - shift >= 20) {
               width = (23 - titleTimer + shift << 7) / 3;
            } else if (6 < titleTimer) {
               width = 128;
            } else {
               width = (titleTimer - 3 << 7) / 3;
            }

            screenGraphics.setColor(13421772);
            screenGraphics.fillRect(240 - width, top - 1, width, 1);
            screenGraphics.fillRect(240 - width + 2, top - 3, width, 1);
            screenGraphics.fillRect(0, bottom, width, 1);
            screenGraphics.fillRect(0, bottom + 2, width - 2, 1);
            screenGraphics.setColor(13369361);
            screenGraphics.fillRect(240 - width + 1, top - 2, width, 1);
            screenGraphics.fillRect(0, bottom + 1, width - 1, 1);
            // Content appears only while the bar and lines are fully out. Style 1 shows the goal
            // image, style 3 both badges and names, style 4 a title and wrapped body, and the
            // other styles the title in the title font.
            if (6 < titleTimer && titleTimer - shift < 20) {
               switch(titleStyle) {
               case 1:
                  screenGraphics.drawImage(goalImage, 120, 160, 3);
                  break;
               case 3:
                  int homeY = top + (fontHeight | 1);
                  int awayY = bottom - 1 - fontHeight;
                  screenGraphics.drawImage(badgeImages[0], 15, homeY, 3);
                  screenGraphics.drawImage(badgeImages[1], 225, awayY, 3);
                  AiPlanner.drawText(sideNames[0], 30, homeY, 6);
                  AiPlanner.drawText(sideNames[2], 210, awayY, 10);
                  break;
               case 4:
                  AiPlanner.setFont(titleFont, titleGlyphs);
                  AiPlanner.drawText(titleName, 120, top + 8, 17);
                  int textY = top + 16 + fontHeight;
                  AiPlanner.setFont(textFont, textGlyphs);
                  AiPlanner.drawWrappedText(TEXT_TABLE[titleIndex], '|', 120, textY, 17, -1);
                  break;
               default:
                  AiPlanner.setFont(titleFont, titleGlyphs);
                  AiPlanner.drawText(titleName, 120, 160, 3);
                  AiPlanner.setFont(textFont, textGlyphs);
                  break;
               }
            }
         }
      }

      if (!pausable || !MatchScreen.paused) {
         // Style 4 halts at timer 7, showing only the left softkey, until the confirm keys (4144)
         // appear in inputState[4 + activeSide]. The frame it moves on plays track 2.
         if (4 == titleStyle && 7 == titleTimer && 0 == (inputState[4 + activeSide] & 4144)) {
            leftSoftkeyText = 301;
            rightSoftkeyText = -1;
            return;
         }

         if (4 == titleStyle && 7 == titleTimer) {
            MusicMidlet.playTrack(2, false);
         }

         --titleTimer;
         // In mode 16 the end of the timer drives MatchScreen's step sequence. Style 4 ends the
         // sequence on steps 0, 7 and 11. A title that is the same String object as
         // TEXT_TABLE[400] advances the step instead and completes the sequence after step 7. The
         // == test works because setTitle stores the table entry itself.
         if (16 == screenMode) {
            if (0 == titleTimer) {
               if (4 == titleStyle) {
                  if (0 == MatchScreen.step || 7 == MatchScreen.step || 11 == MatchScreen.step) {
                     MatchScreen.endSequence();
                  }
               } else if (TEXT_TABLE[400] == titleName) {
                  MatchScreen.lastStep = ++MatchScreen.step;
                  MatchScreen.shownStep = MatchScreen.step;
                  if (7 < MatchScreen.step) {
                     MatchScreen.completeSequence();
                     return;
                  }

                  MatchScreen.startStep();
               }
            } else if (20 == titleTimer && TEXT_TABLE[400] == titleName) {
               MusicMidlet.playTrack(9, false);
            }
         }
      }

   }

   /**
    * Loads the match-screen images, then reads from /o each side's worn 33-byte kit and a 45-byte
    * block at home's record + 67. Each branch orders its three reads by rising offset because
    * readBytes only skips forward. The first 9 bytes of each kit go to TileRenderer.cellBuffer,
    * and the kits stay in dataBuffer2 for loadFrames.
    */
   public static final void loadBackdropImages() {
      openResource("/n");
      try {
         navSprite2 = Image.createImage("/img/n2.png");
      } catch (Exception e) {
      }
      MatchScreen.loadAssets();
      releaseBuffers();
      openResource("/o");
      byte[] kits = new byte[66];
      int home = sideData[0][0] + 1 + sideOrder[0] * 33;
      int away = sideData[1][0] + 1 + sideOrder[1] * 33;
      // When both sides are the same team, both kits come from one record: the lower one is read
      // first, or it is read once and copied when both sides wear the same kit.
      if (sideData[0][0] == sideData[1][0]) {
         if (home >= away) {
            System.arraycopy(readBytes(away, 33), 0, kits, 33, 33);
            if (home == away) {
               System.arraycopy(kits, 33, kits, 0, 33);
            } else {
               System.arraycopy(readBytes(home, 33), 0, kits, 0, 33);
            }
         } else {
            System.arraycopy(readBytes(home, 33), 0, kits, 0, 33);
            System.arraycopy(readBytes(away, 33), 0, kits, 33, 33);
         }

         loadDataBuffer2(sideData[0][0] + 67, 45);
      } else if (sideData[0][0] > sideData[1][0]) {
         System.arraycopy(readBytes(away, 33), 0, kits, 33, 33);
         System.arraycopy(readBytes(home, 33), 0, kits, 0, 33);
         loadDataBuffer2(sideData[0][0] + 67, 45);
      } else {
         System.arraycopy(readBytes(home, 33), 0, kits, 0, 33);
         loadDataBuffer2(sideData[0][0] + 67, 45);
         System.arraycopy(readBytes(away, 33), 0, kits, 33, 33);
      }

      closeResource();
      openResource("/q");
      System.arraycopy(kits, 0, TileRenderer.cellBuffer, 0, 9);
      System.arraycopy(kits, 33, TileRenderer.cellBuffer, 9, 9);
      dataBuffer2 = kits;
      loadDataBuffer(931, 32078);
      MatchScreen.kitFrames[0] = MatchScreen.loadFrames(47, 0, 33, 36);
      MatchScreen.kitFrames[1] = MatchScreen.loadFrames(47, 33, 33, 36);
      MatchScreen.kitData[0] = MatchScreen.loadBytes(33009, 318);
      MatchScreen.kitData[1] = MatchScreen.kitData[0];
      releaseBuffers();
   }

   /**
    * Loads the body, ball and kit frame sets, reading byte ranges in rising offset order. Ball
    * frames 0 and 1 are cut from a 6-byte block at 8352 placed in dataBuffer2, three bytes each.
    */
   public static final void loadBackdropSets() {
      MatchScreen.bodyFrames = new Image[1][];
      MatchScreen.bodyFrames[0] = MatchScreen.loadImages(1622, 4683);
      MatchScreen.bodyData = MatchScreen.loadBytes(6305, 88);
      MatchScreen.ballFrames = new Image[3][];
      MatchScreen.ballFrames[2] = MatchScreen.loadImages(6393, 1959);
      loadDataBuffer2(8352, 6);
      MatchScreen.ballFrames[1] = MatchScreen.loadFrames(44, 0, 3, 6);
      MatchScreen.ballFrames[0] = MatchScreen.loadFrames(44, 3, 3, 6);
      MatchScreen.ballData = MatchScreen.loadBytes(8358, 36);
      MatchScreen.kitFrames = new Image[3][];
      MatchScreen.kitData = new byte[3][];
      MatchScreen.kitFrames[2] = MatchScreen.loadImages(8394, 6977);
      MatchScreen.kitData[2] = MatchScreen.loadBytes(15371, 88);
   }

   /**
    * Loads the 22 animations from /v, index 21 first and down to 0, then releases the stream.
    */
   public static final void loadAnimations() {
      openResource("/v");
      int n = 22;

      do {
         --n;
         MatchScreen.anims[n].load(n);
      } while(0 != n);

      releaseBuffers();
   }

   /**
    * Repaints, then sleeps until 1000 / targetFps ms after the previous frame, but for at least 2
    * ms; at 13 fps that is 76 ms a frame. lastFrameTime records when the sleep ended.
    */
   public final void run() {
      this.repaint();
      long due = lastFrameTime + 1000 / targetFps;

      try {
         long wait;
         if ((wait = due - System.currentTimeMillis()) < 2L) {
            wait = 2L;
         }

         Thread.sleep(wait);
      } catch (Exception e) {
      }

      lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Runs a whole frame: input sampling, any state change, the phase's update and drawing, then
    * queuing run for the next frame. Exceptions are printed, and the softkey bits are cleared
    * after every frame.
    */
   public final void paint(Graphics graphics) {
      try {
         // Bit 2 marks a paint; bit 4 marks a Graphics object different from the last one.
         dirtyFlags |= 2;
         if (screenGraphics != graphics) {
            screenGraphics = graphics;
            dirtyFlags |= 4;
         }

         ++tickCounter;
         // Bit 16 is raised once every targetFps frames, so every 13th frame at 13 fps.
         if (tickCounter % targetFps == 0) {
            dirtyFlags |= 16;
         }

         // Edge detection: new presses are last frame's not-held mask ANDed with the keys held
         // now, and releases are last frame's held mask ANDed with the keys not held now.
         inputState[0] = keyState;
         inputState[3] = ~inputState[0];
         inputState[4] &= inputState[0];
         inputState[9] &= inputState[3];
         inputState[5] = 0;
         inputState[6] = 0;
         // A press that differs from the last one is remembered in [7], and the same set pressed
         // again within 4 idle frames goes into [6]. After 4 idle frames, [5] gets [7] once, so a
         // single press shows up there 4 frames later unless it is repeated.
         if (inputState[4] != 0) {
            if (inputState[4] != inputState[7]) {
               inputState[7] = inputState[4];
            } else if (inputState[8] < 4) {
               inputState[6] = inputState[7];
            }

            inputState[8] = 0;
            dirtyFlags |= 1;
         } else {
            ++inputState[8];
            if (inputState[8] == 4) {
               inputState[5] = inputState[7];
            }

            if (inputState[9] != 0) {
               dirtyFlags |= 1;
            }
         }

         int held;
         // The mask 126735 keeps codes -1 to -4 and the digit keys other than 0 and 5. While any
         // of these is held, [1] holds them; after release they stay in [1] until [2] has counted
         // down 10 frames.
         if ((held = inputState[0] & 126735) != 0) {
            inputState[1] = held;
            inputState[2] = 10;
         } else if (inputState[2] != 0) {
            --inputState[2];
         } else {
            inputState[1] = 0;
         }

         // On a state change, the exit code of phase runs first, then the entry code of nextPhase,
         // then pendingInput resets to -1. Both switches run within this frame, before the new
         // phase's update.
         if (nextPhase != phase) {
            (new StringBuffer()).append("Exit state: ").append(phase).toString();
            dirtyFlags |= 8;
            switch(phase) {
            case 0:
               // Leaving state 0 loads the 438-entry text table named by the character '1' plus
               // STATE_FLAGS[4].
               TEXT_TABLE = AiPlanner.readStringResource((char)(49 + STATE_FLAGS[4]), 438);
               AiPlanner.setRowText(79, 242);
               AiPlanner.setStatusBits(2);
               AiPlanner.setRowParam(79, 0);
               break;
            case 2:
               introState = 1;
               AiPlanner.saveConfig();
               break;
            case 3:
               splashTop = null;
               splashBottom = null;
               loadTextsAndImages();
               loadLevelImages(true);
               System.gc();
               break;
            case 4:
               introImage = null;
               System.gc();
               break;
            case 6:
               Popup.exitState6();
               break;
            case 7:
               statusLine = null;
               keyState = 0;
               break;
            case 14:
               AiPlanner.saveConfig();
               break;
            case 16:
               if (nextPhase == 62) {
                  releaseAndReload();
               }
               break;
            case 20:
            case 21:
               boxLayouts = null;
               break;
            case 22:
               boxLayouts = null;
               break;
            case 26:
            case 51:
               statusLine = null;
               // Leaving 26 or 51 by confirming, unless the state was entered from 5, reloads
               // assets. Demo mode, except type 2, then detours through 24 after pushing the
               // intended state.
               if (pendingInput == 0 && previousPhase != 5) {
                  reloadAssets(true);
                  if (demoMode && demoType != 2) {
                     Popup.pushScreen(nextPhase);
                     nextPhase = 24;
                  }
               }
               break;
            case 27:
               AiPlanner.saveConfig();
               if ((screenMode & 3840) == 0) {
                  stadiumImage = null;
                  System.gc();
               }
               break;
            case 28:
               Popup.exitState28();
               break;
            case 29:
               if (pendingInput == 0) {
                  if (selectedTab == 0) {
                     sideLeague[activeSide] = 0;
                     break;
                  }

                  if (screenMode == 2048 && 4 == selectedTab) {
                     try {
                        Thread.sleep(350L);
                     } catch (Exception e) {
                     }

                     MusicMidlet.playTrack(11);
                  }
               }
               break;
            case 32:
               releaseBuffers();
               break;
            case 33:
            case 34:
               if (pendingInput == 0) {
                  // The title text is the selected item's first ACTION_TABLE entry.
                  titleTextId = ACTION_TABLE[currentMenu[selectedRow] * 3];
                  sideLeague[activeSide] = AiPlanner.getDivisionIndex();
                  matchDay = 0;
               }
               break;
            case 35:
               if (pendingInput == 0) {
                  Popup.clearScreenStack();
               }

               dialogImage = null;
               System.gc();
               break;
            case 36:
               bannerImage = null;
               System.gc();
               break;
            case 41:
               if (pendingInput == 0) {
                  int league;
                  if (!demoMode) {
                     // LEAGUE_CHOICES pairs a league index with a text id; demo mode forces league
                     // 9, or league 10 for demo type 1. The league goes to the user's side if that
                     // side has no team yet, and to the opponent otherwise.
                     league = LEAGUE_CHOICES[phaseParam << 1];
                  } else if (demoType != 1) {
                     league = 9;
                  } else {
                     league = 10;
                  }

                  if (sideData[activeSide] == null) {
                     sideLeague[activeSide] = league;
                     break;
                  }

                  sideLeague[inactiveSide] = league;
               }
               break;
            case 44:
               if (pendingInput == 0 && currentMenu[selectedRow] == 77) {
                  MatchScreen.simulateResult(3);
               }
               break;
            case 46:
               boxLayouts = null;
               break;
            case 47:
               if (nextPhase == 62) {
                  MatchScreen.finish(false);
                  releaseAndReload();
               }
               break;
            case 48:
               AiPlanner.setRowDisabled(63, false);
               if (pendingInput == 1) {
                  MatchScreen.finish(true);
                  releaseAndReload();
               }
               break;
            case 52: {
               short choice;
               // Leaving 52 runs the post-match bookkeeping unless item 69, 70 or 0 was chosen.
               if ((choice = currentMenu[selectedRow]) != 69 && choice != 70 && choice != 0) {
                  screenStack = 0L;
                  if (demoMode && demoType != 2) {
                     Popup.pushScreen(nextPhase);
                     nextPhase = 24;
                  }

                  // after a tutorial that stood in for a match (enter 7), 71 hands the chosen mode back
                  if (savedMode != -1) {
                     Popup.pushScreen(nextPhase);
                     nextPhase = 71;
                  }

                  // In career mode, beating the opponent whose index equals matchDay moves
                  // matchDay on, up to 31; after that careerFlags bit 4 is set instead. Each such
                  // win adds 5 points and saves the teams.
                  if (screenMode == 4096) {
                     if ((careerFlags & 4) == 0 && (MatchScreen.matchFlags & 1) == activeSide && sideTeam[inactiveSide] == matchDay) {
                        if (matchDay < 31) {
                           ++matchDay;
                        } else {
                           careerFlags |= 4;
                        }

                        careerPoints = (short)(careerPoints + 5);
                        AiPlanner.saveTeams();
                        Popup.pushScreen(nextPhase);
                        Popup.pushScreen(57);
                        nextPhase = 53;
                     }
                  } else if ((screenMode & 3840) != 0) {
                     // Tournament modes 256, 512, 1024 and 2048. Modes 512 and 2048 outside a
                     // group stage use playTurn; the rest use AiPlanner.playRound. A result of 1
                     // leads to 55, and any nonzero result marks the tournament done and clears
                     // its saved data.
                     int savedDay = matchDay;
                     byte savedFlags = 0;
                     byte result;
                     if ((screenMode & 1280) == 0 && (matchFlags & 1) == 0) {
                        savedFlags = matchFlags;
                        result = playTurn();
                     } else {
                        result = AiPlanner.playRound();
                     }

                     if (result != 0) {
                        turnDone = true;
                        AiPlanner.clearSavedData(false);
                     }

                     if (result == 1) {
                        nextPhase = 55;
                     }

                     Popup.pushScreen(nextPhase);
                     nextPhase = 57;
                     if (result != 1) {
                        // A continuing tournament is saved with the advanced day and flags.
                        // Afterwards, the in-memory matchDay, and for modes 512 and 2048 also
                        // matchFlags, go back to their values from before the turn. Mode 1024
                        // keeps the new day once it reaches matchDayCount.
                        if (result == 0) {
                           AiPlanner.saveProgress();
                           if ((screenMode & 2560) != 0 && (matchFlags & 1) == 0) {
                              matchFlags = savedFlags;
                           }

                           if (screenMode != 1024 || matchDay < matchDayCount) {
                              matchDay = savedDay;
                           }
                        } else {
                           Popup.pushScreen(nextPhase);
                           nextPhase = 53;
                        }

                        int oldFlags = careerFlags;
                        String unlocked = "";
                        if (turnDone) {
                           int won;
                           // Modes 256 and 1024 count a win as the user's team in slotOrder[0];
                           // the other modes count it as having won every knockout round.
                           if ((screenMode & 1280) != 0) {
                              won = slotOrder[0] == selectedTeam ? 1 : 0;
                           } else {
                              won = tableStats[selectedTeam * 3] == matchDayCount - groupRoundCount ? 1 : 0;
                           }

                           if (won != 0) {
                              // A first win at STATE_FLAGS[2] value 2 sets careerFlags bit 1 and
                              // raises the limit STATE_FLAGS[3] to 4, which opens value 3.
                              if ((careerFlags & 1) == 0 && STATE_FLAGS[2] == 2) {
                                 careerFlags |= 1;
                                 STATE_FLAGS[3] = 4;
                                 unlocked = (new StringBuffer()).append(unlocked).append(TEXT_TABLE[8]).append('|').toString();
                              }

                              titleTextId = 81;
                           }
                        } else if (screenMode == 1024 && halfSwitchPending) {
                           if (!secondHalf) {
                              titleTextId = 81;
                           } else {
                              titleTextId = 399;
                           }

                           Popup.pushScreen(nextPhase);
                           nextPhase = 53;
                        }

                        if (careerFlags != oldFlags) {
                           pendingMessage = (new StringBuffer()).append(TEXT_TABLE[6]).append('|').append(unlocked).toString();
                        }
                     }
                  } else if (!demoMode) {
                     int oldFlags = careerFlags;
                     String unlocked = "";
                     // The first won match here sets bit 2 and enables menu items 86 and 90. The
                     // unlock message goes to 54, passing through 57 first if the stack is empty.
                     if ((careerFlags & 2) == 0 && MatchScreen.score[activeSide] > MatchScreen.score[inactiveSide]) {
                        careerFlags |= 2;
                        unlocked = (new StringBuffer()).append(unlocked).append(TEXT_TABLE[7]).append('|').toString();
                        AiPlanner.setRowDisabled(86, false);
                        AiPlanner.setRowDisabled(90, false);
                     }

                     if (careerFlags != oldFlags) {
                        if (pendingMessage == null) {
                           if (screenStack == 0L) {
                              Popup.pushScreen(nextPhase);
                              nextPhase = 57;
                           }

                           Popup.pushScreen(nextPhase);
                           nextPhase = 54;
                           titleTextId = 81;
                           pendingMessage = (new StringBuffer()).append(TEXT_TABLE[6]).append('|').toString();
                        }

                        pendingMessage = (new StringBuffer()).append(pendingMessage).append(unlocked).toString();
                     }
                  }

                  reloadAssets(false);
               }
               break;
            }
            case 53:
               dialogImage = null;
               pendingMessage = null;
               System.gc();
               break;
            case 54:
               pendingMessage = null;
               System.gc();
               break;
            case 55:
               if (currentMenu[selectedRow] == 75) {
                  Popup.clearScreenStack();
                  AiPlanner.prepareRound();
               }
               break;
            case 61:
               // Texts are reloaded only when STATE_FLAGS[4] differs from the value held in
               // phaseParam.
               if (phaseParam != STATE_FLAGS[4]) {
                  TEXT_TABLE = AiPlanner.readStringResource((char)(49 + STATE_FLAGS[4]), 438);
                  AiPlanner.saveConfig();
               }
               break;
            case 62:
               // Going back from 62 resumes whatever the current mode was doing; confirming item
               // 64 restarts the match.
               if (pendingInput == 1) {
                  if (screenMode == 32 && MatchScreen.replay) {
                     MatchScreen.nextState = 11;
                     MatchScreen.replay = false;
                     break;
                  }

                  if (screenMode == 64) {
                     tickCounter = frameCounter;
                     break;
                  }

                  if (screenMode == 4) {
                     MatchScreen.resume(false, true);
                     break;
                  }

                  if (screenMode == 16) {
                     MatchScreen.autoMode = STATE_FLAGS[10] == 0;
                     MatchScreen.startStep();
                  }
                  break;
               }

               if (currentMenu[selectedRow] == 64) {
                  MatchScreen.restart(MatchScreen.loading);
               }
               break;
            case 63:
               inputState[4] = 0;
               MusicMidlet.stopTrack();
               break;
            case 66:
               statusLine = null;
               break;
            case 67:
               statusLine = null;
               break;
            case 68:
               if (MatchScreen.selection != -1) {
                  releaseAndReload();
               }
               break;
            case 69:
               if (MatchScreen.playIndex < MatchScreen.playCount - 1) {
                  releaseAndReload();
               }
               break;
            case 72:
               if (currentMenu[selectedRow] != 73 && currentMenu[selectedRow] != 74) {
                  break;
               }

               screenStack = 0L;
               break;
            case 73:
            case 74:
               releaseBuffers();
               highScores = null;
               break;
            case 75:
               if (pendingInput == 0) {
                  reloadAssets(true);
                  screenStack = 0L;
               }
               break;
            case 76:
               dialogImage = null;
               System.gc();
               break;
            case 80:
               if (pendingInput == 1) {
                  stadiumBytes = null;
                  System.gc();
               }
               break;
            case 81:
               matchBytes = null;
               break;
            case 82:
               rowLabels = null;
               break;
            case 84:
               rowLabels = null;
               break;
            case 85:
               if (rightSoftkeyText == -1) {
                  reloadAssets(false);
               }
               break;
            default:
               break;
            }

            previousPhase = phase;
            (new StringBuffer()).append("Enter state: ").append(nextPhase).toString();
            switch(phase = nextPhase) {
            case 0:
               TEXT_TABLE = TEXT_TABLE_MAIN;
               currentMenu = SCREEN_MENUS[0];
               AiPlanner.setRowText(79, 26);
               AiPlanner.setStatusBits(0);
               AiPlanner.setRowParam(79, 2);
               AiPlanner.initList(-1);
               leftSoftkeyText = 38;
               rightSoftkeyText = -1;
               break;
            case 1:
               screenStack = 0L;
               currentMenu = SCREEN_MENUS[2];
               AiPlanner.initList(-1);
               selectedRow = 0;
               rightSoftkeyText = -1;
               break;
            case 2:
               screenStack = 0L;
               currentMenu = SCREEN_MENUS[1];
               AiPlanner.initList(-1);
               rightSoftkeyText = -1;
               break;
            case 3: {
               // Shows the splash images, then checks the config record against the running
               // version: its first four bytes must equal the hash code of the MIDlet-Version
               // property.
               openResource("/0");
               splashTop = Image.createImage("/img/01.png");
               splashBottom = Image.createImage("/img/02.png");
               releaseBuffers();
               byte[] config;
               // On a mismatch both score stores are deleted and the saved data is cleared, so the
               // next reads rebuild defaults.
               if (midlet.getAppProperty("MIDlet-Version").hashCode() != (((config = loadRecord("cnf"))[0] & 255) << 24) + ((config[1] & 255) << 16) + ((config[2] & 255) << 8) + (config[3] & 255)) {
                  saveFlags &= -17;
                  String name = "fgc";

                  try {
                     RecordStore.deleteRecordStore(name);
                  } catch (Throwable e) {
                  }

                  String otherName = "fkc";

                  try {
                     RecordStore.deleteRecordStore(otherName);
                  } catch (Throwable e) {
                  }

                  AiPlanner.clearSavedData(true);
               } else {
                  // Config layout: byte 4 introState; byte 5 STATE_FLAGS[4]; byte 6 packed options
                  // (bit 0 into slot 10, bit 1 into 8, bits 2-3 into 2, bits 4-5 into 0); byte 7
                  // retryCount; byte 8 challengesUnlocked; byte 9 careerFlags; byte 10 saveFlags;
                  // bytes 11 to 18 four record sizes; bytes 19 and 20 trophyFlags.
                  introState = config[4];
                  STATE_FLAGS[4] = config[5];
                  STATE_FLAGS[10] = config[6] & 1;
                  STATE_FLAGS[8] = config[6] >> 1 & 1;
                  STATE_FLAGS[2] = config[6] >> 2 & 3;
                  STATE_FLAGS[0] = config[6] >> 4 & 3;
                  retryCount = config[7];
                  challengesUnlocked = config[8];
                  careerFlags = config[9] & 255;
                  saveFlags = config[10];
                  cupRecordSize = ((config[11] & 255) << 8) + (config[12] & 255);
                  leagueRecordSize = ((config[13] & 255) << 8) + (config[14] & 255);
                  scRecordSize = ((config[15] & 255) << 8) + (config[16] & 255);
                  uefaRecordSize = ((config[17] & 255) << 8) + (config[18] & 255);
                  trophyFlags = (short)(((config[19] & 255) << 8) + (config[20] & 255));
                  // Unlocks stored in careerFlags are applied again, except in demo mode.
                  if (!demoMode) {
                     if ((careerFlags & 1) != 0) {
                        STATE_FLAGS[3] = 4;
                     }

                     if ((careerFlags & 2) != 0) {
                        AiPlanner.setRowDisabled(86, false);
                        AiPlanner.setRowDisabled(90, false);
                     }
                  }
               }

               System.gc();
               frameDelay = -1;
               // Sets a point 1500 ms after the last frame.
               nextTickTime = lastFrameTime + 1500L;
               break;
            }
            case 4:
               MusicMidlet.playTrack(10);
               break;
            case 5:
               if (4 == selectedTab) {
                  MusicMidlet.stopTrack();
               }

               screenStack = 0L;
               // The main menu's variant depends on the up-sell and demo settings, and entering it
               // resets all match choices.
               if (upSellEnabled) {
                  if (demoMode) {
                     currentMenu = SCREEN_MENUS[6];
                  } else {
                     currentMenu = SCREEN_MENUS[5];
                  }
               } else if (demoMode && demoType != 2) {
                  currentMenu = SCREEN_MENUS[4];
               } else {
                  currentMenu = SCREEN_MENUS[3];
               }

               AiPlanner.initList(90);
               AiPlanner.setRowParamOrSaved(27, (byte)8, 27);
               rightSoftkeyText = -1;
               resetMatchState();
               break;
            case 6:
               resetMatchState();
               AiPlanner.setRowParamOrSaved(92, (byte)32, 78);
               currentMenu = SCREEN_MENUS[7];
               AiPlanner.initList(90);
               // When the selection rests on item 92 or 110, that item's help text becomes the
               // status line and sets textBandHeight.
               if (selectedRow < menuLength && (currentMenu[selectedRow] == 92 || currentMenu[selectedRow] == 110)) {
                  if (currentMenu[selectedRow] == 92) {
                     statusLine = TEXT_TABLE[GAME_MODE_HELP[22]];
                  } else {
                     statusLine = TEXT_TABLE[GAME_MODE_HELP[24]];
                  }

                  textBandHeight = AiPlanner.measureTextHeight(statusLine) + 10;
               } else {
                  statusLine = null;
               }

               rightSoftkeyText = 3;
               break;
            case 7:
               loadingStep = -1;
               if (MusicMidlet.getCurrentTrack() >= 10) {
                  MusicMidlet.stopTrack();
               }

               screenStack = 0L;
               Popup.pushScreen(63);
               if (1 == screenMode) {
                  statusLine = (new StringBuffer()).append(TEXT_TABLE[104]).append(' ').append(TEXT_TABLE[105 + STATE_FLAGS[2]]).append('|').append(TEXT_TABLE[142]).append(' ').append(TEXT_TABLE[275 + STATE_FLAGS[0]]).toString();
               } else {
                  statusLine = null;
               }

               // Except in demo type 2, every start in demo mode, and the first three starts in
               // modes 1, 2, 8, 256, 512, 1024, 2048 or 4096 (mask 7947), run in mode 16 instead.
               // The real mode is saved, and the start count is stored in the config.
               if (demoType != 2 && (demoMode || (screenMode & 7947) != 0 && retryCount < 3)) {
                  savedMode = screenMode;
                  screenMode = 16;
                  ++retryCount;
                  AiPlanner.saveConfig();
               }
               break;
            case 9:
               AiPlanner.setRowParamOrSaved(24, (byte)1, 27);
               AiPlanner.setRowParamOrSaved(25, (byte)2, 27);
               AiPlanner.setRowParamOrSaved(26, (byte)4, 27);
               currentMenu = SCREEN_MENUS[8];
               AiPlanner.initList(90);
               leftSoftkeyText = -1;
               rightSoftkeyText = 3;
               break;
            case 13:
               if ((screenMode & 4) != 0) {
                  currentMenu = SCREEN_MENUS[12];
               } else if ((screenMode & 16) != 0) {
                  currentMenu = SCREEN_MENUS[13];
               } else {
                  // With an empty stack, the match setup states are pushed and both side tables
                  // rebuilt.
                  if (screenStack == 0L) {
                     Popup.clearScreenStack();
                     Popup.pushScreen(67);
                     Popup.pushScreen(41);
                     Popup.pushScreen(42);
                     if (screenMode == 32) {
                        Popup.pushScreen(68);
                     } else {
                        Popup.pushScreen(41);
                        Popup.pushScreen(42);
                        Popup.pushScreen(43);
                     }

                     rebuildSideTables();
                  }

                  currentMenu = SCREEN_MENUS[14];
               }

               AiPlanner.initList(90);
               leftSoftkeyText = 301;
               rightSoftkeyText = 3;
               break;
            case 14:
               if (screenMode == 0) {
                  currentMenu = SCREEN_MENUS[15];
                  AiPlanner.initList(90);
               } else {
                  if (screenMode == 4) {
                     currentMenu = SCREEN_MENUS[24];
                  } else if (screenMode == 128) {
                     currentMenu = SCREEN_MENUS[25];
                  } else {
                     currentMenu = SCREEN_MENUS[23];
                  }

                  AiPlanner.initList(-1);
               }

               rightSoftkeyText = 3;
               break;
            case 16:
               if (previousPhase == 62) {
                  prepareLevel(false);
               }

               if (TEXT_TABLE_MAIN != null && TEXT_TABLE_ALT != null) {
                  currentMenu = SCREEN_MENUS[45];
               } else {
                  currentMenu = SCREEN_MENUS[46];
               }

               AiPlanner.initList(90);
               rightSoftkeyText = 3;
               break;
            case 17:
            case 18:
            case 19:
               if (phase == 19) {
                  currentMenu = SCREEN_MENUS[48];
                  phaseParam = 83;
               } else if (phase == 17) {
                  currentMenu = SCREEN_MENUS[47];
                  phaseParam = 143;
               } else {
                  currentMenu = SCREEN_MENUS[49];
                  phaseParam = 238;
               }

               AiPlanner.initList(90);
               rightSoftkeyText = 3;
               break;
            case 20:
            case 21:
               boxLayouts = new int[7];
               if (phase == 21) {
                  phaseParam = BASICS_HELP[(selectedRow << 1) + 1];
                  setMenuEntry(0, BASICS_HELP[selectedRow << 1], 81, 200, phaseParam, true);
                  titleTextId = 234;
               } else {
                  phaseParam = GAME_MODE_HELP[(selectedRow << 1) + 1];
                  setMenuEntry(0, GAME_MODE_HELP[selectedRow << 1], 81, 200, phaseParam, true);
                  titleTextId = 144;
               }

               leftSoftkeyText = -1;
               rightSoftkeyText = 3;
               break;
            case 22: {
               boxLayouts = new int[14];
               int entry = selectedRow << 1;
               setMenuEntry(0, CONTROL_HELP[entry], 48, 62, 0, false);
               setMenuEntry(1, CONTROL_HELP[entry + 1], 150, 62, 0, false);
               leftSoftkeyText = -1;
               rightSoftkeyText = 3;
               break;
            }
            case 23:
               menuIndex = 0;
               selectedRow = 0;
               leftSoftkeyText = -1;
               rightSoftkeyText = 3;
               AiPlanner.setViewStart(0);
               break;
            case 24:
            case 25: {
               menuLength = 0;
               boxLayouts = new int[7];
               int textId;
               if (phase == 25) {
                  textId = 163;
                  leftSoftkeyText = -1;
                  rightSoftkeyText = 3;
               } else if ((screenStack & 127L) == previousPhase) {
                  textId = 161;
                  leftSoftkeyText = -1;
                  rightSoftkeyText = 3;
               } else {
                  leftSoftkeyText = 301;
                  if (demoUrl == null) {
                     textId = 161;
                     rightSoftkeyText = -1;
                  } else {
                     textId = 159;
                     if (previousPhase == 26) {
                        rightSoftkeyText = 124;
                     } else {
                        rightSoftkeyText = 347;
                     }
                  }
               }

               setMenuEntry(0, textId, 90, 130, 0, true);
               break;
            }
            case 26:
            case 51: {
               currentMenu = SCREEN_MENUS[16];
               int textId;
               if (phase == 26) {
                  AiPlanner.setRowParam(12, 65);
                  titleTextId = 124;
                  if (screenMode == 32) {
                     textId = 24;
                  } else {
                     textId = 125;
                  }
               } else {
                  AiPlanner.setRowParam(12, 5);
                  titleTextId = 270;
                  if (screenMode == 32) {
                     textId = 29;
                  } else {
                     textId = 336;
                  }
               }

               // The status text is cut at '*' (character code 42). Mode 32 uses the text whole.
               // Other nonzero modes outside 4, 16 and 128, when not in demo, either cut at the
               // last '*' (modes 1, 2, 8 and 4096) or keep everything with '*' turned into spaces.
               // Mode 0, those three modes and demo mode keep only the part before the first '*'.
               if (screenMode == 32) {
                  statusLine = TEXT_TABLE[textId];
               } else if (screenMode != 0 && (screenMode & 148) == 0 && !demoMode) {
                  if ((screenMode & 4107) != 0) {
                     statusLine = TEXT_TABLE[textId].substring(0, TEXT_TABLE[textId].lastIndexOf(42)).replace('*', ' ');
                  } else {
                     statusLine = TEXT_TABLE[textId].replace('*', ' ');
                  }
               } else {
                  statusLine = TEXT_TABLE[textId].substring(0, TEXT_TABLE[textId].indexOf(42));
               }

               textBandHeight = AiPlanner.measureTextHeight(statusLine) + 10;
               // Coming back from 62 keeps the list where it was and moves it down by half the
               // band, instead of laying it out again below the band.
               if (previousPhase != 62) {
                  AiPlanner.initList(90 + textBandHeight + 8);
               } else {
                  AiPlanner.initList(-1);
                  listTop += textBandHeight + 8 >> 1;
               }

               rightSoftkeyText = 3;
               break;
            }
            case 27:
               if (screenMode > 128) {
                  currentMenu = SCREEN_MENUS[10];
               } else {
                  currentMenu = SCREEN_MENUS[9];
                  openResource("/k");
                  stadiumImage = Image.createImage("/img/stadion.png");
                  releaseBuffers();
               }

               AiPlanner.initList(90);
               rightSoftkeyText = 3;
               leftSoftkeyText = 301;
               break;
            case 28: {
               currentMenu = SCREEN_MENUS[32];
               byte[] record;
               if (screenMode == 32) {
                  titleTextId = 16;
                  AiPlanner.setRowText(28, 40);
                  AiPlanner.setRowParam(28, 41);
                  AiPlanner.setRowParam(29, 7);
                  // Free-kick progress record: byte 0 round, byte 1 goals, bytes 2-3 score, byte 8
                  // an index into the texts starting at 19.
                  freeKickRound = (record = loadRecord("fkcp"))[0] & 255;
                  freeKickGoals = record[1] & 255;
                  freeKickScore = ((record[2] & 255) << 8) + (record[3] & 255);
                  statusLine = (new StringBuffer()).append(TEXT_TABLE[14]).append(' ').append(freeKickRound + 1).append(" - ").append(TEXT_TABLE[35]).append(' ').append(freeKickGoals).append('|').append(TEXT_TABLE[31]).append(' ').append(freeKickScore).append(" - ").append(TEXT_TABLE[18]).append(' ').append(TEXT_TABLE[19 + (record[8] & 255)]).toString();
               } else if (screenMode == 4096) {
                  titleTextId = 155;
                  AiPlanner.setRowText(28, 298);
                  AiPlanner.setRowParam(28, 78);
                  AiPlanner.setRowParam(29, 78);
                  statusLine = null;
               } else {
                  AiPlanner.resetState();
                  setNextByMode();
                  selectedTab = -1;
                  if (screenMode == 512) {
                     record = loadRecord("cup");
                  } else if (screenMode == 256) {
                     record = loadRecord("lg");
                  } else if (screenMode == 1024) {
                     record = loadRecord("sc");
                  } else {
                     record = loadRecord("uefa");
                  }

                  // Tournament record: byte 0 holds the stage in its high nibble and the level in
                  // its low nibble; byte 1 is matchDay; byte 2 is matchFlags.
                  byte stage = (byte)((record[0] & 240) >> 4);
                  int level = record[0] & 15;
                  matchDay = record[1] & 255;
                  matchFlags = record[2];
                  String dayLabel = (new StringBuffer()).append(TEXT_TABLE[99]).append(' ').append(String.valueOf(matchDay + 1)).toString();
                  switch(stage) {
                  case 1:
                     if (screenMode == 256) {
                        statusLine = (new StringBuffer()).append(TEXT_TABLE[55]).append(" - ").append(dayLabel).toString();
                        break;
                     }

                     statusLine = (new StringBuffer()).append(TEXT_TABLE[359]).append(" - ").append(dayLabel).toString();
                     break;
                  case 2:
                     // Additive operators bind tighter than shift, so this is 16 >> (matchDay -
                     // 2); on day 3 it passes 8.
                     statusLine = (new StringBuffer()).append(TEXT_TABLE[95]).append('|').append(AiPlanner.getStatusText(16 >> matchDay - 3 + 1, 3, dayLabel)).toString();
                     break;
                  case 3:
                     statusLine = (new StringBuffer()).append(TEXT_TABLE[94]).append('|').append(AiPlanner.getStatusText(8 >> matchDay - 3 + 1, 3, dayLabel)).toString();
                     break;
                  case 4:
                     statusLine = (new StringBuffer()).append(TEXT_TABLE[429]).append('|').append(AiPlanner.getStatusText(16 >> matchDay - 6 + 1, 6, dayLabel)).toString();
                     break;
                  case 5:
                     statusLine = (new StringBuffer()).append(TEXT_TABLE[430]).append('|').append(AiPlanner.getStatusText(32 >> matchDay - 6 + 1, 6, dayLabel)).toString();
                     break;
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                     if (screenMode == 512) {
                        statusLine = (new StringBuffer()).append(TEXT_TABLE[89 + (stage - 6)]).append('|').append(AiPlanner.getStatusText(16 >> matchDay + 1, 0, dayLabel)).toString();
                        break;
                     }

                     statusLine = (new StringBuffer()).append(TEXT_TABLE[55]).append(" - ").append(dayLabel).toString();
                     break;
                  default:
                     if (screenMode == 256) {
                        statusLine = (new StringBuffer()).append(TEXT_TABLE[257]).append(" - ").append(dayLabel).toString();
                        break;
                     }

                     statusLine = (new StringBuffer()).append(TEXT_TABLE[361]).append(" - ").append(dayLabel).toString();
                     break;
                  }

                  statusLine = (new StringBuffer()).append(statusLine).append('|').append(TEXT_TABLE[104]).append(' ').append(TEXT_TABLE[level + 105]).toString();
                  if ((screenMode & 2560) != 0) {
                     if (screenMode == 512) {
                        AiPlanner.setRowText(28, 297);
                     } else {
                        AiPlanner.setRowText(28, 300);
                     }

                     if ((matchFlags & 1) != 0) {
                        AiPlanner.setRowParam(29, 38);
                     } else if ((matchFlags & 16) != 0) {
                        AiPlanner.setRowParam(29, 31);
                     } else {
                        AiPlanner.setRowParam(29, 36);
                     }
                  } else if (screenMode == 1024 && matchDay == 15) {
                     AiPlanner.setRowText(28, 299);
                     AiPlanner.setRowParam(29, 55);
                  } else {
                     AiPlanner.setRowText(28, 299);
                     AiPlanner.setRowParam(29, 37);
                  }

                  AiPlanner.setRowParam(28, 27);
                  sideData[0] = null;
                  sideData[1] = null;
               }

               AiPlanner.initList(90);
               selectedRow = 1;
               leftSoftkeyText = 301;
               rightSoftkeyText = 3;
               break;
            }
            case 29:
               if (4 == selectedTab) {
                  MusicMidlet.stopTrack();
               }

               matchDay = 0;
               selectedTab = -1;
               setNextByMode();
               sideLeague[activeSide] = -1;
               switch(screenMode) {
               case 256:
                  currentMenu = SCREEN_MENUS[34];
                  break;
               case 512:
                  currentMenu = SCREEN_MENUS[33];
                  break;
               case 1024:
                  currentMenu = SCREEN_MENUS[35];
                  break;
               case 2048:
                  currentMenu = SCREEN_MENUS[36];
                  phaseParam = 0;
                  break;
               default:
                  break;
               }

               AiPlanner.initList(90);
               rightSoftkeyText = 3;
               break;
            case 30:
               frameDelay = 19;
               break;
            case 31:
               setNextByMode();
               currentMenu = SCREEN_MENUS[40];
               AiPlanner.initList(90);
               rightSoftkeyText = 3;
               break;
            case 32:
               leftSoftkeyText = -1;
               rightSoftkeyText = 3;
               openResource("/o");
               loadDataBuffer(0, 23292);
               closeResource();
               openResource("/p");
               loadDataBuffer2(0, 44006);
               closeResource();
               break;
            case 33:
            case 34:
               sideLeague[activeSide] = -1;
               if (phase == 34) {
                  if (screenMode == 512) {
                     currentMenu = SCREEN_MENUS[38];
                  } else {
                     currentMenu = SCREEN_MENUS[39];
                  }
               } else {
                  currentMenu = SCREEN_MENUS[37];
               }

               AiPlanner.initList(90);
               rightSoftkeyText = 3;
               break;
            case 35: {
               leftSoftkeyText = 347;
               rightSoftkeyText = 3;
               loadTrophy(false);
               setTitle(titleTextId, 2);
               AiPlanner.initSession((byte)-1);
               // Puts the user's team into a random slot, with its offset, colour index and packed
               // value from sideData, and its second name in a new teamNames array.
               int row = (selectedTeam = MathUtil.nextInt(slotCount)) * 3;
               teamStats[row] = sideData[activeSide][0];
               teamStats[row + 1] = sideData[activeSide][1];
               teamStats[row + 2] = sideData[activeSide][3];
               (teamNames = new String[squadSize])[selectedTeam] = sideNames[(activeSide << 1) + 1];
               AiPlanner.loadBracket();
               break;
            }
            case 36:
               leftSoftkeyText = 301;
               rightSoftkeyText = 3;
               openResource("/k");
               bannerImage = loadImage(20002, 2506);
               releaseBuffers();
               System.gc();
               break;
            case 37:
               Popup.enterState37();
               break;
            case 38:
               selectedRow = 0;
               scrollTop = selectedTeam >> 2 << 2;
               leftSoftkeyText = 301;
               rightSoftkeyText = 3;
               AiPlanner.loadTeamNames();
               break;
            case 39:
               Popup.enterState39();
               break;
            case 41:
               Popup.enterState41();
               break;
            case 42: {
               leftSoftkeyText = 301;
               rightSoftkeyText = 3;
               // Coming back to team choice: a chosen opponent is cleared and its row reselected;
               // in modes 4 and 16 the user's own choice is cleared too. Otherwise a chosen user
               // team with no opponent league is cleared and reselected.
               if (sideTeam[inactiveSide] != -1) {
                  if ((screenMode & 20) != 0) {
                     selectedRow = sideTeam[activeSide];
                     sideTeam[activeSide] = -1;
                     sideData[activeSide] = null;
                     badgeImages = null;
                  } else {
                     selectedRow = sideTeam[inactiveSide];
                     badgeImages[inactiveSide] = null;
                  }

                  sideTeam[inactiveSide] = -1;
                  sideData[inactiveSide] = null;
               } else if (sideTeam[activeSide] != -1 && sideLeague[inactiveSide] == -1) {
                  selectedRow = sideTeam[activeSide];
                  sideTeam[activeSide] = -1;
                  sideData[activeSide] = null;
                  badgeImages = null;
               } else {
                  selectedRow = 0;
               }

               if (sideTeam[activeSide] == -1) {
                  titleTextId = 342;
                  loadTeamList(sideLeague[activeSide]);
               } else {
                  titleTextId = 341;
                  loadTeamList(sideLeague[inactiveSide]);
               }

               // Pages of 8 teams, rounded up; demo mode shows one page. With more than 4 pages,
               // the 32-row window starts at the selection's page but no later than 4 pages before
               // the end: 45 teams with row 40 selected give scrollTop 16 and scrollBottom 45.
               rowsPerPage = teamCount / 8;
               if (teamCount % 8 != 0) {
                  ++rowsPerPage;
               }

               int pages;
               if (!demoMode) {
                  pages = rowsPerPage;
               } else {
                  pages = 1;
               }

               if (pages > 4) {
                  scrollTop = selectedRow / 8 << 3;
                  if (scrollTop + 32 > teamCount) {
                     scrollTop = pages - 4 << 3;
                  }
               } else {
                  scrollTop = 0;
               }

               scrollBottom = scrollTop + 32;
               if (scrollBottom > teamCount) {
                  scrollBottom = teamCount;
               }
               break;
            }
            case 43:
               if (players == null) {
                  stageFlag = 1;
                  sideOrder[0] = 0;
                  sideOrder[1] = 1;
               }

               if (kitImages == null) {
                  loadKitImages();
               }

               rightSoftkeyText = 3;
               leftSoftkeyText = 301;
               break;
            case 44:
               Popup.enterState44();
               break;
            case 45:
               selectedRow = 0;
               leftSoftkeyText = -1;
               rightSoftkeyText = 3;
               scrollTop = 0;
               scrollBottom = 14;
               lastSelected = -1;
               highlightColour = 14483473;
               scrollDone = false;
               break;
            case 46:
               Popup.enterState46();
               break;
            case 47:
               if (previousPhase == 62) {
                  prepareLevel(true);
               }

               currentMenu = SCREEN_MENUS[26];
               AiPlanner.initList(90);
               rightSoftkeyText = 3;
               break;
            case 48:
               // pendingInput still holds how the previous state was left; -1 means neither
               // confirm nor back, and then the level is prepared.
               if (pendingInput == -1) {
                  prepareLevel(true);
               }

               if (demoMode && demoType != 2) {
                  currentMenu = SCREEN_MENUS[28];
               } else {
                  currentMenu = SCREEN_MENUS[27];
               }

               AiPlanner.setRowDisabled(63, demoMode && demoType == 0);
               AiPlanner.setRowText(63, continueTextId);
               AiPlanner.initList(90);
               rightSoftkeyText = -1;
               break;
            case 49:
               Popup.enterState49();
               break;
            case 50:
               leftSoftkeyText = -1;
               rightSoftkeyText = 3;
               scrollTop = 0;
               scrollBottom = 9;
               break;
            case 52:
               Popup.enterState52();
               break;
            case 53:
               Popup.enterState53();
               break;
            case 54:
               AiPlanner.saveConfig();
               MusicMidlet.playTrack(14);
               leftSoftkeyText = 301;
               rightSoftkeyText = -1;
               menuIndex = 0;
               break;
            case 55:
               Popup.enterState55();
               break;
            case 57:
               frameDelay = 19;
               break;
            case 58:
               currentMenu = SCREEN_MENUS[50];
               AiPlanner.initList(90);
               rightSoftkeyText = 3;
               break;
            case 59:
               Popup.enterState59();
               break;
            case 60:
               Popup.enterState60();
               break;
            case 61:
               Popup.enterState61();
               break;
            case 62:
               Popup.enterState62();
               break;
            case 63:
               Popup.enterState63();
               break;
            case 64:
               targetFps = 13;
               break;
            case 65:
               AiPlanner.saveConfig();
               break;
            case 66:
               Popup.enterState66();
               break;
            case 67:
               Popup.enterState67();
               break;
            case 68:
               Popup.enterState68();
               break;
            case 69:
               Popup.enterState69();
               break;
            case 70:
               Popup.enterState70();
               break;
            case 71:
               Popup.enterState71();
               break;
            case 72:
               Popup.enterState72();
               break;
            case 73:
            case 74:
               Popup.enterState73();
               break;
            case 75:
               Popup.enterState75();
               break;
            case 76:
               Popup.enterState76();
               break;
            case 77:
               textBandHeight = AiPlanner.measureTextHeight(TEXT_TABLE[102]) + 10;
               leftSoftkeyText = 301;
               rightSoftkeyText = 3;
               break;
            case 78:
               Popup.enterState78();
               break;
            case 79:
               Popup.enterState79();
               break;
            case 80:
               Popup.enterState80();
               break;
            case 81:
               Popup.enterState81();
               break;
            case 82:
               Popup.enterState82();
               break;
            case 83:
               currentMenu = SCREEN_MENUS[57];
               AiPlanner.initList(90);
               leftSoftkeyText = -1;
               rightSoftkeyText = 3;
               break;
            case 84:
               Popup.enterState84();
               break;
            case 85:
               Popup.enterState85();
               break;
            default:
               break;
            }

            pendingInput = -1;
         }

         // Each frame the current phase's update runs; all phases but 64 and 65 hand it to Popup.
         switch(phase) {
         case 0:
            Popup.updateState0();
            break;
         case 1:
            Popup.updateState1();
            break;
         case 2:
            Popup.updateState2();
            break;
         case 3:
            Popup.updateState3();
            break;
         case 4:
            Popup.updateState4();
            break;
         case 5:
            Popup.updateState5();
            break;
         case 6:
            Popup.updateState6();
            break;
         case 7:
            Popup.updateState7();
            break;
         case 9:
            Popup.updateState9();
            break;
         case 13:
            Popup.updateState13();
            break;
         case 14:
            Popup.updateState14();
            break;
         case 16:
            Popup.updateState16();
            break;
         case 17:
         case 18:
         case 19:
            Popup.updateState17();
            break;
         case 20:
         case 21:
            Popup.updateState20();
            break;
         case 22:
            Popup.updateState22();
            break;
         case 23:
            Popup.updateState23();
            break;
         case 24:
         case 25:
            Popup.updateState24();
            break;
         case 26:
         case 51:
            Popup.updateState26();
            break;
         case 27:
            Popup.updateState27();
            break;
         case 28:
            Popup.updateState28();
            break;
         case 29:
            Popup.updateState29();
            break;
         case 30:
            Popup.updateState30();
            break;
         case 31:
            Popup.updateState31();
            break;
         case 32:
            Popup.updateState32();
            break;
         case 33:
         case 34:
            Popup.updateState33();
            break;
         case 35:
            Popup.updateState35();
            break;
         case 36:
            Popup.updateState36();
            break;
         case 37:
            Popup.updateState37();
            break;
         case 38:
            Popup.updateState38();
            break;
         case 39:
            Popup.updateState39();
            break;
         case 41:
            Popup.updateState41();
            break;
         case 42:
            Popup.updateState42();
            break;
         case 43:
            Popup.updateState43();
            break;
         case 44:
            Popup.updateState44();
            break;
         case 45:
            Popup.updateState45();
            break;
         case 46:
            Popup.updateState46();
            break;
         case 47:
            Popup.updateState47();
            break;
         case 48:
            Popup.updateState48();
            break;
         case 49:
            Popup.updateState49();
            break;
         case 50:
            Popup.updateState50();
            break;
         case 52:
            Popup.updateState52();
            break;
         case 53:
            Popup.updateState53();
            break;
         case 54:
            Popup.updateState54();
            break;
         case 55:
            Popup.updateState55();
            break;
         case 57:
            Popup.updateState57();
            break;
         case 58:
            Popup.updateState58();
            break;
         case 59:
            Popup.updateState59();
            break;
         case 60:
            Popup.updateState60();
            break;
         case 61:
            Popup.updateState61();
            break;
         case 62:
            Popup.updateState62();
            break;
         case 63:
            Popup.updateState63();
            break;
         case 64:
            // State 64 waits for the match loader to finish, then goes back.
            if (MatchScreen.loading) {
               MatchScreen.updateLoading();
               break;
            }

            Popup.navigate(-1);
            break;
         case 65:
            midlet.notifyDestroyed();
            break;
         case 66:
            Popup.updateState66();
            break;
         case 67:
            Popup.updateState67();
            break;
         case 68:
            Popup.updateState68();
            break;
         case 69:
            Popup.updateState69();
            break;
         case 70:
            Popup.updateState70();
            break;
         case 71:
            Popup.updateState71();
            break;
         case 72:
            Popup.updateState72();
            break;
         case 73:
         case 74:
            Popup.updateState73();
            break;
         case 75:
            Popup.updateState75();
            break;
         case 76:
            Popup.updateState76();
            break;
         case 77:
            Popup.updateState77();
            break;
         case 78:
            Popup.updateState78();
            break;
         case 79:
            Popup.updateState79();
            break;
         case 80:
            Popup.updateState80();
            break;
         case 81:
            Popup.updateState81();
            break;
         case 82:
            Popup.updateState82();
            break;
         case 83:
            Popup.updateState83();
            break;
         case 84:
            Popup.updateState84();
            break;
         case 85:
            Popup.updateState85();
            break;
         default:
            break;
         }

         // Snapshot for the next frame's edge detection. It follows the update so this frame's
         // presses stay visible to it.
         updateInputState();
         dirtyFlags = 0;
         // Queues run to follow this paint; run sleeps and repaints, which makes the next frame.
         MusicMidlet.display.callSerially(this);
         // During state 63, a gap of more than 3 s since the last paint is handled as if the
         // canvas had been hidden and shown again, which pauses the match and resumes the music.
         if (phase == 63 && System.currentTimeMillis() - this.lastPaintTime > 3000L) {
            this.hideNotify();
            this.showNotify();
         }

         this.lastPaintTime = System.currentTimeMillis();
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Runs even after an exception, so softkey bits never last beyond one frame.
      clearKeys();
   }

   /**
    * Stops the music when the canvas is hidden; in state 63 it also pauses the match.
    */
   public final void hideNotify() {
      MusicMidlet.stopTrack();
      if (phase == 63) {
         MatchScreen.paused = true;
      }

   }

   /**
    * Forces a redraw, resumes the music and forgets held keys, since releases can go unseen while
    * hidden, then flushes the repaint if the canvas is shown.
    */
   public final void showNotify() {
      dirtyFlags |= 2;
      MusicMidlet.resumeTrack();
      keyState = 0;
      this.repaint();
      if (this.isShown()) {
         this.serviceRepaints();
      }
   }

   static {
      // The derived sizes depend on PALETTE_COLOURS, so that array's length is read first.
      PALETTE_SIZE = PALETTE_COLOURS.length;
      PALETTE_END = 1 + PALETTE_SIZE + 1;
      SLOT_ROW_BASE = 166 + PALETTE_END + 12;
      // Default score tables of five entries each: the times rise and the scores fall.
      DEFAULT_TIME_RECORDS = new int[]{159, 287, 413, 600, 845};
      TIME_RECORD_NAMES = new String[]{"Ace", "Bram", "Dora", "Finn", "Gil"};
      DEFAULT_BEST_SCORES = new int[]{21499, 15420, 13602, 10513, 8250};
      BEST_SCORE_NAMES = new String[]{"Hugo", "Ivo", "Jana", "Kip", "Lou"};
      CONTROL_HELP = new int[]{178, 178, 186, 186, 184, 183, 173, 173, 175, 174, 179, 179, 170, 170, 189, 171, 171, 304, 185, 304, 170, 170, 188, 171, 187, 304, 177, 304, 190, 190, 176, 172, 172, 172, 182, 181};
      BASICS_HELP = new int[]{226, 1, 227, 3, 230, 1, 231, 3};
      GAME_MODE_HELP = new int[]{209, 1, 210, 1, 211, 1, 212, 1, 213, 1, 214, 1, 215, 1, 216, 1, 217, 2, 219, 1, 220, 2, 222, 2, 224, 1};
      ABOUT_PAGE_COUNT = (ABOUT_PAGE_PAIRS = new int[]{-1, 0, 432, 0, 22, 0, 23, 0, 25, 1, 0, 1, 1, 1, 2, 1, 3, 2, 4, 2, 5, 2, 6, 2, 7, 3, 8, 3, 9, 3, 10, 3, 11, 3, 12, 4, 13, 4, 14, 4, 15, 4, 16, 4, 17, 4, 18, 5, 19, 5, 20, 5, 21, 5}).length >> 1;
      ACTION_TABLE = new short[]{160, -1, 384, 346, -1, 96, 144, -1, 120, 145, -1, 2488, 57, -1, 144, 150, -1, 4760, 308, -1, 224, 169, -1, 256, 162, -1, 400, 0, -1, 368, 124, -1, 416, 250, -1, 2, 251, -1, 0, 142, 275, 1, 104, 105, 33, 83, 84, 161, 433, 434, 161, 126, 250, 193, 350, 351, 225, 365, 367, 257, 312, -1, 112, 48, -1, 720, 47, -1, 736, 270, -1, 80, 147, -1, 16824, 146, -1, 18872, 148, -1, 20920, 149, -1, 22968, 299, -1, 432, 267, -1, 0, 295, -1, 684, 252, -1, 2716, 253, -1, 12972, 254, -1, 15020, 255, -1, 17068, 256, -1, 19116, 55, -1, 2716, 295, -1, 528, 55, -1, 544, 95, -1, 4780, 94, -1, 6828, 429, -1, 8860, 430, -1, 10908, 89, -1, 12972, 90, -1, 15020, 91, -1, 17068, 92, -1, 19116, 302, -1, 624, 337, -1, 512, 152, -1, 10904, 153, -1, 15000, 307, -1, 321, 225, 248, 289, 237, 248, 129, 241, -1, 976, 269, -1, 928, 123, -1, 944, 143, -1, 272, 83, -1, 304, 238, -1, 288, 144, -1, 320, 191, -1, 352, 234, -1, 336, 333, -1, 2, 330, -1, 1024, 127, -1, 752, 348, -1, 2, 270, -1, 816, 41, -1, 1200, 271, -1, 784, 165, -1, 800, 313, -1, 112, 322, -1, 704, 399, -1, 208, 366, -1, 656, 303, -1, 592, 259, -1, 592, 273, -1, 832, -1, -1, 0, 242, -1, 8198, 84, -1, 20500, 85, -1, 20500, 249, -1, 12356, 248, -1, 12356, 349, 248, 97, 10, -1, 1072, 154, -1, -19816, 339, -1, 1088, 141, -1, 1216, 30, -1, 1168, 12, -1, -31584, 157, -1, 0, 155, -1, 25832, 324, -1, 1264, 155, -1, 1264, 302, -1, 1312, 111, -1, 353, 121, -1, 385, 113, -1, 417, 118, -1, 449, 120, -1, 481, 114, -1, 513, 116, -1, 1296, 119, -1, 0, 157, -1, 2, -1, -1, -32768, -1, -1, 688, 155, -1, 1248, 374, -1, 1328, 151, -1, 8408, 156, -1, 7496, -1, -1, 1360};
      SCREEN_IDS = new int[]{2, 24, 25, 26, 27, 5, 109, 13, 17, 18, 49, 50, 88, 56, 110, 92, 86, 90, 89};
      STATE_FLAGS = new int[]{1, 3, 0, 3, 0, 6, 0, 2, 1, 2, 0, 2, 1, 2, 0, 5, 0, 2, 1, 2, 1, 12, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16, 0, 16};
      SCREEN_MENUS = new short[][]{{-1, (short)STATE_FLAGS[5], 79}, {80, 81}, {83, 82}, {1, 27, 108, 55, 6, 7, 10}, {0, 1, 27, 108, 55, 6, 7, 10}, {1, 27, 8, 108, 55, 6, 7, 10}, {0, 1, 27, 8, 108, 55, 6, 7, 10}, {2, 3, 4, 110, 92, 85}, {25, 24, 26}, {13, 14, 15, 17, 18}, {13, 14, 15, 19}, {20, 21, 22, 23}, {14, 15, 51, 52}, {15}, {14, 15}, {13, 14, 84, 53, 15, 54, 56}, {11, 12}, {63, 64, 65, 87, 6, 7, 67, 10}, {63, 6, 67, 10}, {63, 66, 6, 67, 10}, {63, 6, 67, 10}, {63, 64, 91, 87, 6, 7, 68, 67, 10}, {63, 64, 65, 6, 7, 68, 67, 10}, {84, 53, 15}, {51, 52, 84, 53, 15}, {84, 15}, {21, 22}, {63, 65, 69, 70, 67, 10}, {0, 63, 65, 69, 70, 67, 10}, {71, 69, 70, 23}, {72, 74, 69, 70, 23}, {72, 74, 23}, {28, 29}, {37, 38}, {30, 38}, {30, 36}, {41, 42}, {39, 40}, {43, 44, 45, 46}, {31, 32, 33, 34, 35}, {47, 48}, {76, 48, 23}, {75, 76, 48, 23}, {49, 50, 86}, {73, 74, 89, 23}, {57, 58, 59, 9}, {57, 58, 59}, {-1, (short)(GAME_MODE_HELP.length >> 1), 60}, {-1, 18, 61}, {-1, (short)(BASICS_HELP.length >> 1), 62}, {88, 89, 90}, {-1, 4, 93}, {94, 95}, {96, 97, 98, 99, 100, 101, 103, 102, 104}, {-1, 8, 105}, {72, 107, 69, 70, 23}, {107, 69, 70, 23}, {5, 109}, {-1, 5, 105}};
      TROPHY_NAME_IDS = new int[]{95, 94, 89, 90, 91, 92, 429, 430, 257, 252, 253, 254, 255, 256, 362, 360};
      inputState = new int[10];
      badgeImages = new Image[2];
      TROPHY_IMAGE_SPECS = new int[][]{{15433, 1256}, {16689, 1478}, {18167, 1835}, {18167, 1835}, {18167, 1835}, {18167, 1835}, {12337, 1282}, {13619, 1814}, {6517, 1731}, {4577, 1940}, {10023, 2314}, {8248, 1775}, {8248, 1775}, {8248, 1775}, {24509, 1652}, {26161, 2179}};
      selectedTab = -1;
      // Pairs of league index and text id for six league choices.
      LEAGUE_CHOICES = new int[]{0, 294, 1, 254, 2, 253, 3, 256, 4, 255, 5, 56};
      POSITION_GROUP_COLOURS = new int[]{15654161, 3394781, 1162086, 16720435};
      // Header text ids for drawTable's seven columns.
      TABLE_COLUMN_TEXT_IDS = new int[]{265, 266, 260, 264, 263, 261, 262};
      textGlyphs = new byte[256];
      titleGlyphs = new byte[256];
      // -1 differs from every state, so the first frame after nextPhase is set runs that state's
      // entry code.
      previousPhase = -1;
      phase = -1;
      nextPhase = -1;
      sideTeam = new int[2];
      sideLeague = new int[2];
      sideData = new int[2][];
      sideNames = new String[4];
      sideOrder = new int[2];
      lastSelected = -1;
      sideTables = new int[2][];
   }
}
