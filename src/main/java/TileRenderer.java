/*
 * Draws the scrolling map for the match screen from a 260 x 340 back buffer used as a wrapping
 * cache of 20 x 20 tiles. The constructor reads the tileset image, per-tile ids and transforms
 * from the "/w" resource, plus ground images chosen through STATE_FLAGS[14], and must run before
 * render; release drops them. render turns MatchScreen.projX and projY into a visible tile range,
 * has drawTiles paint only rows and columns that entered it, and copies the buffer to
 * MainCanvas.screenGraphics in up to four pieces meeting where the buffer wraps. clampScroll keeps
 * that range inside the map.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {

    public static final byte[] cellBuffer = new byte[18];

    /**
     * Offsets sit in slots 0..2 and lengths in slots 3..5, picked by a mode from tileModes.
     */
    private static int[] resourceTable = new int[]{16015, 16966, 17796, 951, 830, 945};
    /**
     * With tileOffsets, a 4 x 4 pattern for mode 0 indexed by (row % 4) * 4 + col % 4: the frame
     * picks a ground image and a nonzero offset becomes its drawRegion transform.
     */
    private static byte[] tileFrames = new byte[]{0, 1, 0, 1, 1, 2, 1, 3, 0, 1, 0, 1, 1, 3, 1, 2};
    private static byte[] tileOffsets = new byte[]{0, 0, 2, 1, 6, 0, 5, 0, 1, 1, 3, 0, 5, 0, 6, 0};
    private static byte[] tileModes = new byte[]{1, 0, 2, 0, 1};
    private static Image tileset;
    private static byte[] tileIds;
    private static byte[] tileShifts;
    private static Image[] tileImages;
    private static Image backBuffer;
    private static Graphics graphics;

    /**
     * Tile range already in the back buffer, upper bounds exclusive; all zero after construction,
     * so the first render draws the whole range.
     */
    private static int minCol;
    private static int maxCol;
    private static int minRow;
    private static int maxRow;

    public TileRenderer() {
        MainCanvas.openResource( "/w" );
        
        tileset = MainCanvas.loadImage( 0, 7501 );
        tileIds = MainCanvas.readBytes( 7501, 4257 );
        tileShifts = MainCanvas.readBytes( 11758, 4257 );

        byte mode = tileModes[MainCanvas.STATE_FLAGS[14]];
        tileImages = MatchScreen.loadImages( resourceTable[mode], resourceTable[mode + 3] );
        MainCanvas.closeResource();
        backBuffer = Image.createImage( 260, 340 );
        graphics = backBuffer.getGraphics();

        minCol = 0;
        minRow = 0;
        maxCol = 0;
        maxRow = 0;
    }

    public static final void release(boolean hard) {
        tileIds = null;
        tileShifts = null;
        if(hard)
            tileset = null;
        tileImages = null;
        backBuffer = null;
        graphics = null;
    }

    /**
     * These limits keep render's range inside the map: projX 989 gives first column 0 and -751
     * gives columns 87 to 99, the row stride; projY 446 and -94 give rows 0 and 27 to 43.
     */
    public static final void clampScroll() {
        if (MatchScreen.projX > 989) {
            MatchScreen.projX = 989;
        } else if (MatchScreen.projX < -751) {
            MatchScreen.projX = -751;
        }
        if (MatchScreen.projY > 446) {
            MatchScreen.projY = 446;
        } else if (MatchScreen.projY < -94) {
            MatchScreen.projY = -94;
        }

    }

    // Draws the given tile range into the wrapping 260x340 back buffer
    private static final void drawTiles(int fromCol, int fromRow, int toCol, int toRow) {
        if(fromCol == toCol || fromRow == toRow) {
            return;
        }
        int tx = fromCol;
        int ty = fromRow;
        // (toCol * 20 + 19) / 20 equals toCol, so tw and th are column and row counts; the early
        // return above skips empty strips, which render relies on when only one axis scrolled.
        int tw = (toCol * 20 + 19) / 20 - tx;
        int th = (toRow * 20 + 19) / 20 - ty;
        int rowPhase = ty % 4;
        int rowBase = rowPhase << 2;
        int colStart = tx % 4;
        byte mode = tileModes[MainCanvas.STATE_FLAGS[14]];
        // Buffer positions are world positions modulo the buffer size, so column 14 lands at 280 %
        // 260 = 20 and a tile keeps one slot while it stays in range.
        int startX = tx * 20 % 260;
        int drawY = ty * 20 % 340;

        int tileIndex = tx + ty * 99;

        while (th-- > 0) {
            int colPhase = colStart;
            int drawX = startX;
            int remaining = tw;

            while (remaining-- > 0) {

                // Modes other than 0 choose the ground image only by row % 4.
                if (mode == 0 && tileOffsets[rowBase + colPhase] != 0) {
                    graphics.drawRegion( tileImages[tileFrames[rowBase + colPhase]], 0, 0, 20, 20, tileOffsets[rowBase + colPhase], drawX, drawY, 20 );
                } else {
                    int imageIndex;

                    if (mode == 0) {
                        imageIndex = tileFrames[rowBase + colPhase];
                    } else {
                        imageIndex = rowPhase;
                    }

                    graphics.drawImage( tileImages[imageIndex], drawX, drawY, 20 );
                }
                // 255 marks a tile with no overlay; other ids select the 20-pixel strip of the
                // tileset at y = id * 20, drawn with the tile's transform. Anchor 20 is TOP |
                // LEFT.
                int tileId = tileIds[tileIndex] & 0xFF;

                if (255 != tileId) {
                    graphics.drawRegion( tileset, 0, tileId * 20, 20, 20, tileShifts[tileIndex], drawX, drawY, 20 );
                }

                tileIndex++;
                drawX += 20;
                if (drawX >= 260) {
                    drawX -= 260;
                }

                ++colPhase;
                if (colPhase >= 4) {
                    colPhase = 0;
                }
            }
            // Skips the rest of the 99-wide map row to reach the next row's first column.
            tileIndex += 99 - tw;
            drawY += 20;
            if (drawY >= 340) {
                drawY -= 340;
            }

            ++rowPhase;
            rowBase += 4;
            if (rowPhase >= 4) {
                rowPhase = 0;
                rowBase = 0;
            }

        }

    }

    public static final void render() {
        // The range spans at most 13 columns and 17 rows, exactly what the buffer holds, so no two
        // tiles in range share a slot.
        int newMinCol = (989 - MatchScreen.projX) / 20;
        int newMinRow = (446 - MatchScreen.projY) / 20;
        int newMaxCol = (1248 - MatchScreen.projX) / 20;
        int newMaxRow = (785 - MatchScreen.projY) / 20;

        if (newMinCol != minCol || newMinRow != minRow || newMaxCol != maxCol || newMaxRow != maxRow) {
            // With overlapping ranges, only the exposed rows across the new width are drawn, then
            // the exposed columns over the shared rows; scrolling down one row draws the single
            // row from maxRow, and the column call returns early because its bounds are equal.
            if ( newMinCol < maxCol && newMaxCol > minCol && newMinRow < maxRow && newMaxRow > minRow) {
                int stripTop = 0;
                int stripBottom = 0;
                
                if (newMinRow < minRow) {
                    drawTiles(newMinCol, newMinRow, newMaxCol, minRow);
                    stripTop = minRow;
                    stripBottom = newMaxRow;
                } else {
                    drawTiles(newMinCol, maxRow, newMaxCol, newMaxRow);
                    stripTop = newMinRow;
                    stripBottom = maxRow;
                }


                if (newMinCol < minCol) {
                    drawTiles(newMinCol, stripTop, minCol, stripBottom);
                } else {
                    drawTiles(maxCol, stripTop, newMaxCol, stripBottom);
                }
            } else {
                // No overlap, so the whole range is redrawn.
                drawTiles( newMinCol, newMinRow, newMaxCol, newMaxRow );
            }

            minCol = newMinCol;
            maxCol = newMaxCol;
            minRow = newMinRow;
            maxRow = newMaxRow;
        }

        int offX;
        // offX is (989 - projX) negated modulo 260 and made non-negative, so wrapX is the buffer
        // column at the screen's left edge; for projX 969 offX is 240 and the screen shows buffer
        // columns 20 to 260.
        if((offX = (MatchScreen.projX - 989) % 260) < 0) {
            offX += 260;
        }

        int offY;
        if( (offY = (MatchScreen.projY - 446) % 340) < 0 ) {
            offY += 340;
        }

        int leftWidth = 240 - offX;
        int topHeight = 320 - offY;
        int wrapX = 260 - offX;
        int wrapY = 340 - offY;
        int destY = offY;

        // The four copies meet at (offX, offY): anchors 20, 24, 36 and 40 are TOP|LEFT, TOP|RIGHT,
        // BOTTOM|LEFT and BOTTOM|RIGHT, so pieces taken from wrapX land left of offX, those from
        // wrapY above offY, and the rest fill the remainder. A negative leftWidth or topHeight
        // skips its pieces.
        if (topHeight >= 0) {
            if(leftWidth >= 0) {
                MainCanvas.screenGraphics.drawRegion( backBuffer, 0, 0, leftWidth, topHeight, 0, offX, destY, 20 );
            }

            MainCanvas.screenGraphics.drawRegion( backBuffer, wrapX, 0, offX, topHeight, 0, offX, destY, 24 );
        }
        if(leftWidth >= 0) {
            MainCanvas.screenGraphics.drawRegion( backBuffer, 0, wrapY, leftWidth, offY, 0, offX, destY, 36);
        }

        MainCanvas.screenGraphics.drawRegion( backBuffer, wrapX, wrapY, offX, offY, 0, offX, destY, 40);
    }
}
