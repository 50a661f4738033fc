/*
 * Draws the game's menu and list screens on the shared MainCanvas.screenGraphics and renders text with a
 * bitmap sprite font. It also runs competition state: it builds round pairings, simulates matches
 * the user does not play, tallies standings into MainCanvas.tableStats and ranks them into
 * MainCanvas.slotOrder, and packs settings and progress into byte records. Every method is static and
 * works only through fields of MainCanvas, MatchScreen and Unit, so callers must set up the view window,
 * cursor, font and archive range first. For example, setFont must precede drawText, and
 * openArchive/setArchiveRange/beginArchive must precede reads of MainCanvas.dataBuffer. Every save
 * writes one record and then rewrites the "cnf" header, so the header's size fields and save mask
 * match the records.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Declares no instance fields; every method reads and writes static state held in MainCanvas and
 * MatchScreen.
 */
public final class AiPlanner {
    /**
     * Sets the window start and extends scrollBottom to the first later index whose second ABOUT_PAGE_PAIRS
     * value is greater than the start entry's, so the window covers the run of entries that do not
     * exceed it. Example: second values 1,1,2 with viewStart 0 give scrollBottom 2.
     */
    public static final void setViewStart(int viewStart)
    {
        MainCanvas.scrollTop = viewStart;
        // ABOUT_PAGE_PAIRS holds two values per route; index*2+1 selects the second of the pair.
        final int value = MainCanvas.ABOUT_PAGE_PAIRS[MainCanvas.scrollTop << 1 | 0x1];
        for (int index = MainCanvas.scrollTop; index < MainCanvas.ABOUT_PAGE_COUNT; ++index) {
            if (MainCanvas.ABOUT_PAGE_PAIRS[(index << 1) + 1] > value) {
                MainCanvas.scrollBottom = index;
                return;
            }
        }
        // No greater value was found, so the window runs to the end of the routes.
        MainCanvas.scrollBottom = MainCanvas.ABOUT_PAGE_COUNT;
    }

    /**
     * Mirror of setViewStart: fixes the end and walks backwards until a second ABOUT_PAGE_PAIRS value is
     * smaller than that of the last entry inside the window, then starts the window just after it.
     * viewEnd must be at least 1.
     */
    public static final void setViewEnd(final int viewEnd) {
        MainCanvas.scrollBottom = viewEnd;
        // (viewEnd*2)-1 is the second value of entry viewEnd-1, the last entry inside the window.
        final int value = MainCanvas.ABOUT_PAGE_PAIRS[(MainCanvas.scrollBottom << 1) - 1];
        for (int i = MainCanvas.scrollBottom; i-- > 0;) {
            if (MainCanvas.ABOUT_PAGE_PAIRS[(i << 1) + 1] < value) {
                MainCanvas.scrollTop = i + 1;
                return;
            }
        }
        // No smaller value lies before the window, so it starts at the first route.
        MainCanvas.scrollTop = 0;
    }

    /**
     * Moves MainCanvas.selectedRow through a grid of `itemCount` items laid out `columns` per row over
     * `rowCount` rows, reacting to three groups of key bits in inputState[4]. Only vertical moves recompute the
     * scroll window, which always spans four rows; horizontal moves wrap within the current row.
     */
    public static final void moveCursor(final int itemCount, final int columns, final int rowCount, final boolean stopAtEnd) {
        // Rightward group: stepping onto a multiple of columns wraps back to the row start. Moving
        // past the last item jumps to the start of the final partial row. Example: 10 items,
        // columns 4, cursor 9 becomes 10, 10%4 is 2, so cursor becomes 8.
        if ((MainCanvas.inputState[4] & 0x2008) != 0x0) {
            if (++MainCanvas.selectedRow % columns == 0) {
                MainCanvas.selectedRow -= columns;
                return;
            }
            if (MainCanvas.selectedRow >= itemCount) {
                MainCanvas.selectedRow -= itemCount % columns;
                return;
            }
        }
        else if ((MainCanvas.inputState[4] & 0x804) != 0x0) {
            // Leftward group: moves back one unless already at a row start. At a row start it
            // jumps to the row end, clamped to the last item. Example: 10 items, columns 4, cursor 8
            // gives 11, which is clamped to 9.
            if (MainCanvas.selectedRow % columns != 0) {
                --MainCanvas.selectedRow;
                return;
            }
            if ((MainCanvas.selectedRow += columns - 1) >= itemCount) {
                MainCanvas.selectedRow = itemCount - 1;
                return;
            }
        }
        else if ((MainCanvas.inputState[4] & 0x8203) != 0x0) {
            // Vertical group; bits 0x201 move up and the rest move down. Moving up from any row
            // but the first shifts the window up a row when the cursor leaves it.
            if ((MainCanvas.inputState[4] & 0x201) != 0x0) {
                if (MainCanvas.selectedRow >= columns) {
                    if ((MainCanvas.selectedRow -= columns) < MainCanvas.scrollTop) {
                        MainCanvas.scrollTop -= columns;
                    }
                }
                else {
                    // Up from the first row wraps to the same column of the last row. If that slot
                    // is empty, the cursor takes the row above it, unless stopAtEnd is set or more
                    // than four rows exist, in which case it takes the last item.
                    if ((MainCanvas.selectedRow += columns * (rowCount - 1)) >= itemCount) {
                        if (!stopAtEnd && rowCount <= 4) {
                            MainCanvas.selectedRow -= columns;
                        }
                        else {
                            MainCanvas.selectedRow = itemCount - 1;
                        }
                    }
                    // With more than four rows, the window shows the last four rows after the
                    // wrap.
                    if (rowCount > 4) {
                        MainCanvas.scrollTop = (rowCount - 4) * columns;
                    }
                }
            }
            else if ((MainCanvas.selectedRow += columns) < itemCount) {
                // Moving down past scrollBottom scrolls the window by one row.
                if (MainCanvas.selectedRow >= MainCanvas.scrollBottom) {
                    MainCanvas.scrollTop += columns;
                }
            }
            else if (!stopAtEnd && rowCount <= 4 || MainCanvas.selectedRow >= rowCount * columns) {
                // Wraps to the same column of the top row when short grids allow wrapping, or when
                // the cursor has passed the last row entirely. Example: 10 items, columns 4, rowCount 3,
                // stopAtEnd true: cursor 9 becomes 13, which is at least 12, so cursor 1.
                MainCanvas.selectedRow %= columns;
                MainCanvas.scrollTop = 0;
            }
            else {
                // Landing in the empty part of a partial last row selects the last item instead.
                MainCanvas.selectedRow = itemCount - 1;
                if (rowCount > 4) {
                    MainCanvas.scrollTop = (rowCount - 4) * columns;
                }
            }
            // Keeps the window exactly four rows tall after any vertical move.
            MainCanvas.scrollBottom = MainCanvas.scrollTop + (columns << 2);
        }
    }

    /**
     * Fills a 19-pixel band across the 240-pixel width with one-pixel lines at its top and bottom,
     * then draws pill shapes from the 15x19 cap image and a 15-pixel fill. The right pill mirrors
     * the left one about x=120: the left pill spans left..left+30+width and the right pill spans
     * 210-left-width..240-left.
     */
    public static final void drawTitleBand(final int top, final int left, final int width, final boolean leadingCap) {
        MainCanvas.screenGraphics.setColor(13421772);
        MainCanvas.screenGraphics.fillRect(0, top, 240, 19);
        MainCanvas.screenGraphics.setColor(7829367);
        MainCanvas.screenGraphics.fillRect(0, top, 240, 1);
        MainCanvas.screenGraphics.fillRect(0, top + 19 - 1, 240, 1);
        MainCanvas.screenGraphics.setColor(2236962);
        // The optional left pill is the cap, a fill of `width`, and the same cap rotated 180
        // degrees (transform 3) closing its right end.
        if (leadingCap) {
            MainCanvas.screenGraphics.drawImage(MainCanvas.bandCapImage, left, top, 20);
            MainCanvas.screenGraphics.fillRect(left + 15, top + 2, width, 15);
            MainCanvas.screenGraphics.drawRegion(MainCanvas.bandCapImage, 0, 0, 15, 19, 3, left + 15 + width, top, 20);
        }
        // Transform 2 mirrors the cap for the pill's right end; transform 1 (mirror plus 180
        // rotation) closes its left end. Example: left 15, width 11 puts caps at 210 and 184.
        MainCanvas.screenGraphics.drawRegion(MainCanvas.bandCapImage, 0, 0, 15, 19, 2, 225 - left, top, 20);
        MainCanvas.screenGraphics.fillRect(225 - left - width, top + 2, width, 15);
        MainCanvas.screenGraphics.drawRegion(MainCanvas.bandCapImage, 0, 0, 15, 19, 1, 210 - left - width, top, 20);
    }

    /**
     * Draws a three-pixel band with a lighter one-pixel line through its middle.
     */
    public static final void drawDivider(final int top) {
        MainCanvas.screenGraphics.setColor(6710869);
        MainCanvas.screenGraphics.fillRect(0, top, 240, 3);
        MainCanvas.screenGraphics.setColor(15658734);
        MainCanvas.screenGraphics.fillRect(0, top + 1, 240, 1);
    }

    /**
     * Draws a 15-pixel-tall shaded bar with end caps. `style` picks the cap images and five
     * shades: 1 and 2 pick fixed sets, and any other value uses the default set. Unmirrored,
     * `right` is the bar's left edge and the bar grows rightwards. Mirrored, the bar ends at
     * `right` and grows leftwards.
     */
    public static final void drawSegmentBar(final int style, final int right, final int top, final int width, final int indent, final boolean mirrored) {
        final Image startCap;
        final Image endCap;
        int midColor;
        int edgeColor;
        int baseColor;
        int lightColor;
        int shadeColor;
        switch (style) {
            case 1: {
                startCap = MainCanvas.barStartCap1;
                endCap = MainCanvas.barEndCap1;
                edgeColor = 15658734;
                baseColor = 12255317;
                midColor = 14483558;
                lightColor = 16716168;
                shadeColor = 10027076;
                break;
            }
            case 2: {
                startCap = MainCanvas.barStartCap2;
                endCap = MainCanvas.barEndCap2;
                edgeColor = 1118481;
                baseColor = 4473924;
                midColor = 5592405;
                lightColor = 6710886;
                shadeColor = 3355443;
                break;
            }
            default: {
                startCap = MainCanvas.barStartCap;
                endCap = MainCanvas.barEndCap;
                edgeColor = 2236962;
                baseColor = 11184810;
                midColor = 13421772;
                lightColor = 15658734;
                shadeColor = 7829367;
                break;
            }
        }
        // The bar body covers the indent plus the width. Mirroring shifts its left edge back by
        // that total and moves the indent strip to the far end.
        final int totalWidth = width + indent;
        int indentOffset = 0;
        int left = right;
        if (mirrored) {
            indentOffset = indent;
            left -= totalWidth;
        }
        // Stripes are painted from the outside inwards, so each narrower band overwrites the
        // middle of the previous one.
        MainCanvas.screenGraphics.setColor(edgeColor);
        MainCanvas.screenGraphics.fillRect(left, top, totalWidth, 1);
        MainCanvas.screenGraphics.setColor(baseColor);
        MainCanvas.screenGraphics.fillRect(left, top + 1, totalWidth, 11);
        MainCanvas.screenGraphics.setColor(midColor);
        MainCanvas.screenGraphics.fillRect(left, top + 3, totalWidth, 7);
        MainCanvas.screenGraphics.setColor(lightColor);
        MainCanvas.screenGraphics.fillRect(left, top + 5, totalWidth, 3);
        MainCanvas.screenGraphics.setColor(baseColor);
        // The indent strip gets a darker lower half, which sets it apart from the rest of the
        // body.
        MainCanvas.screenGraphics.fillRect(right - indentOffset, top + 7, indent, 1);
        MainCanvas.screenGraphics.setColor(shadeColor);
        MainCanvas.screenGraphics.fillRect(right - indentOffset, top + 8, indent, 6);
        MainCanvas.screenGraphics.fillRect(left, top + 12, totalWidth, 2);
        MainCanvas.screenGraphics.setColor(edgeColor);
        MainCanvas.screenGraphics.fillRect(left, top + 14, totalWidth, 1);
        // Unmirrored caps sit after the indent strip and at the far end of the body.
        if (!mirrored) {
            MainCanvas.screenGraphics.drawImage(startCap, left + indent, top, 20);
            MainCanvas.screenGraphics.drawImage(endCap, left + totalWidth, top, 20);
        }
        else {
            // Mirrored caps are the same images flipped with transform 2; the 17- and 13-pixel
            // widths are subtracted so the caps end where the body starts.
            MainCanvas.screenGraphics.drawRegion(startCap, 0, 0, 17, 15, 2, right - 17 - indent, top, 20);
            MainCanvas.screenGraphics.drawRegion(endCap, 0, 0, 13, 15, 2, left - 13, top, 20);
        }
    }

    /**
     * Shows an up arrow when rows are hidden above the window and a down arrow when scrollBottom is
     * below `total`. Transform 1 flips the one 11x8 arrow image vertically for the top. OR-ing
     * 0x10 forces a TOP anchor.
     */
    public static final void drawScrollArrows(final int total, final int x, final int topY, final int bottomY, final int anchor) {
        if (MainCanvas.scrollTop > 0) {
            MainCanvas.screenGraphics.drawRegion(MainCanvas.scrollArrowImage, 0, 0, 11, 8, 1, x, topY, 0x10 | anchor);
        }
        if (MainCanvas.scrollBottom < total) {
            MainCanvas.screenGraphics.drawImage(MainCanvas.scrollArrowImage, x, bottomY, 0x10 | anchor);
        }
    }

    /**
     * selectionMarkerImage holds two 11-pixel frames side by side; frame 1 marks the row under the cursor.
     * The left marker is cut out by clipping, and the right marker is the same frame mirrored with
     * drawRegion.
     */
    public static final void drawSelectionMarker(final int index, final int leftX, final int rightX, final int y) {
        int frame = 0;
        if (index == MainCanvas.selectedRow) {
            frame = 1;
        }
        // Clipping to the 11x8 cell and shifting the image left by frame*11 shows only the chosen
        // frame. The clip is then reset to the whole 240x320 screen, which discards any clip the
        // caller had set.
        MainCanvas.screenGraphics.setClip(leftX, y, 11, 8);
        MainCanvas.screenGraphics.drawImage(MainCanvas.selectionMarkerImage, leftX - frame * 11, y, 20);
        MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
        MainCanvas.screenGraphics.drawRegion(MainCanvas.selectionMarkerImage, frame * 11, 0, 11, 8, 2, rightX, y, 20);
    }

    /**
     * Stores the fill colour in MainCanvas.backgroundColour, where drawItemList later uses it to clear rows. It
     * then blends from edgeColor towards it over 55 rows at both the top and the bottom, and fills
     * the 210 rows between them solid.
     */
    public static final void drawGradientBackground(final int backgroundColour, final int edgeColor) {
        MainCanvas.backgroundColour = backgroundColour;
        final int startRed = edgeColor >> 16 & 0xFF;
        final int startGreen = edgeColor >> 8 & 0xFF;
        final int startBlue = edgeColor & 0xFF;
        final int deltaRed = (backgroundColour >> 16 & 0xFF) - startRed;
        final int deltaGreen = (backgroundColour >> 8 & 0xFF) - startGreen;
        final int deltaBlue = (backgroundColour & 0xFF) - startBlue;
        for (int i = 0; i < 55; ++i) {
            // The ratio runs from 0 to 251 in 1/256 steps. Example: i=27 gives 6912/55=125, so a
            // channel rising from 0 to 255 gets 125*255>>8 = 124.
            final int ratio = (i << 8) / 55;
            final int red = (ratio * deltaRed >> 8) + startRed;
            MainCanvas.screenGraphics.setColor(red, (ratio * deltaGreen >> 8) + startGreen, (ratio * deltaBlue >> 8) + startBlue);
            MainCanvas.screenGraphics.fillRect(0, i, 240, 1);
            MainCanvas.screenGraphics.fillRect(0, 319 - i, 240, 1);
        }
        // Rows 55 through 264 take the plain fill, meeting the bottom blend that starts at row
        // 265.
        MainCanvas.screenGraphics.setColor(backgroundColour);
        MainCanvas.screenGraphics.fillRect(0, 55, 240, 210);
    }

    /**
     * Sets the row-clear colour and frames a list body that is menuLength rows of 15 pixels tall,
     * starting at listTop.
     */
    public static final void drawListFrame() {
        MainCanvas.backgroundColour = 7829367;
        drawDividerBands(MainCanvas.listTop, MainCanvas.listTop + MainCanvas.menuLength * 15, (byte)0);
    }

    /**
     * Draws one TEXT_TABLE line centred at (120, y) in the title font, then restores the footer
     * font, which the other text calls expect.
     */
    public static final void drawTitleText(final int textIndex, final int y) {
        setFont(MainCanvas.titleFont, MainCanvas.titleGlyphs);
        drawText(MainCanvas.TEXT_TABLE[textIndex], 120, y, 3);
        setFont(MainCanvas.textFont, MainCanvas.textGlyphs);
    }

    /**
     * Places a title bar above the list. It sits 19 pixels for the bar plus a 3-pixel gap above
     * listTop, minus either a text band of textBandHeight plus 10 or a further 3 pixels. Example:
     * listTop 100 and textBandHeight 0 give a top of 75, with the title centred 9 pixels lower.
     */
    public static final void drawMenuPanel(final int textIndex) {
        int top = MainCanvas.listTop - 19;
        top -= 3;
        if (MainCanvas.textBandHeight != 0) {
            top -= MainCanvas.textBandHeight + 8 + 2;
        }
        else {
            top -= 3;
        }
        drawTitleBand(top, 15, 11, true);
        setFont(MainCanvas.titleFont, MainCanvas.titleGlyphs);
        drawText(MainCanvas.TEXT_TABLE[textIndex], 120, top + 9, 3);
        setFont(MainCanvas.textFont, MainCanvas.textGlyphs);
    }

    /**
     * Replaces only the two lowest bits of ACTION_TABLE[239]; bits must be 0 to 3, or higher bits
     * are OR-ed in as well.
     */
    public static final void setStatusBits(final int bits) {
        MainCanvas.ACTION_TABLE[239] = (short)((MainCanvas.ACTION_TABLE[239] & 0xFFFFFFFC) | bits);
    }

    /**
     * ACTION_TABLE is read in rows of three shorts. The third short is a flag word: bit 0 shows a
     * value column, bits 4 to 10 index STATE_FLAGS, and bit 15 marks the row greyed and skipped.
     * The mask clears bits 4 to 10, so tier must be below 128.
     */
    public static final void setRowParam(final int index, final int tier) {
        final int slot = index * 3 + 2;
        MainCanvas.ACTION_TABLE[slot] = (short)((MainCanvas.ACTION_TABLE[slot] & 0xFFFFF80F) | tier << 4);
    }

    /**
     * The first short of a row is the TEXT_TABLE index drawItemList shows when it is given no
     * labels.
     */
    public static final void setRowText(final int index, final int id) {
        MainCanvas.ACTION_TABLE[index * 3] = (short)id;
    }

    /**
     * Sets or clears bit 15 of the row's flag word. Such rows are drawn in style 2 and skipped
     * when initList places the cursor.
     */
    public static final void setRowDisabled(final int index, final boolean collected) {
        final int slot = index * 3 + 2;
        if (collected) {
            MainCanvas.ACTION_TABLE[slot] |= 0x8000;
        }
        else {
            MainCanvas.ACTION_TABLE[slot] &= 0xFFFF7FFF;
        }
    }

    /**
     * Writes `tier` when saveFlags shares no bit with `mask`; otherwise the fixed tier 28 is
     * written.
     */
    public static final void setRowParamOrSaved(final int index, final byte mask, final int tier) {
        if ((MainCanvas.saveFlags & mask) == 0x0) {
            setRowParam(index, tier);
        }
        else {
            setRowParam(index, 28);
        }
    }

    /**
     * Prepares MainCanvas.currentMenu, a list of ACTION_TABLE row numbers, for drawing. It places the
     * cursor, sets the 12-row scroll window and places listTop.
     */
    public static final void initList(final int top) {
        if (MainCanvas.currentMenu[0] == -1) {
            // a leading -1 encodes a repeated list: count, then the shared entry
            MainCanvas.menuAnimating = true;
            MainCanvas.menuLength = MainCanvas.currentMenu[1];
            final short entry = MainCanvas.currentMenu[2];
            MainCanvas.currentMenu = new short[MainCanvas.menuLength];
            for (int i = 0; i < MainCanvas.menuLength; ++i) {
                MainCanvas.currentMenu[i] = entry;
            }
        }
        else {
            MainCanvas.menuAnimating = false;
            MainCanvas.menuLength = MainCanvas.currentMenu.length;
        }
        // Each rowIndents entry holds the indent last drawn for its row, and drawItemList starts
        // from it.
        MainCanvas.rowIndents = new byte[MainCanvas.menuLength];
        MainCanvas.selectedRow = 0;
        // The cursor advances only while it equals j and row j has bit 15 set. It therefore ends
        // on the first usable row, or on menuLength if every row is marked. That row gets the
        // selected indent, 4 with a value column or 20 without, and every other row gets 0.
        for (int j = 0; j < MainCanvas.menuLength; ++j) {
            final int slot = MainCanvas.currentMenu[j] * 3;
            if (MainCanvas.selectedRow == j) {
                if ((MainCanvas.ACTION_TABLE[slot + 2] & 0x8000) == 0x0) {
                    if ((MainCanvas.ACTION_TABLE[slot + 2] & 0x1) != 0x0) {
                        MainCanvas.rowIndents[j] = 4;
                        continue;
                    }
                    MainCanvas.rowIndents[j] = 20;
                    continue;
                }
                else {
                    ++MainCanvas.selectedRow;
                }
            }
            MainCanvas.rowIndents[j] = 0;
        }
        // leftSoftkeyText becomes 301 unless the cursor row's two low flag bits are exactly 01. An
        // out-of-range cursor also leaves it at -1.
        if (MainCanvas.selectedRow < MainCanvas.menuLength && (MainCanvas.ACTION_TABLE[MainCanvas.currentMenu[MainCanvas.selectedRow] * 3 + 2] & 0x3) != 0x1) {
            MainCanvas.leftSoftkeyText = 301;
        }
        else {
            MainCanvas.leftSoftkeyText = -1;
        }
        MainCanvas.scrollTop = 0;
        int visibleRows;
        // At most 12 rows are shown at once; longer lists scroll and get arrows in drawItemList.
        if (MainCanvas.menuLength > 12) {
            visibleRows = 12;
            MainCanvas.scrollBottom = MainCanvas.scrollTop + visibleRows;
        }
        else {
            visibleRows = MainCanvas.menuLength;
            MainCanvas.scrollBottom = MainCanvas.menuLength;
        }
        // A top of -1 centres the list on the 320-pixel screen: the shift applies to the whole
        // difference. Example: 12 rows give (320-180)>>1 = 70.
        if (top == -1) {
            MainCanvas.listTop = 320 - visibleRows * 15 >> 1;
        }
        else {
            MainCanvas.listTop = top;
        }
    }

    /**
     * Draws a 102-pixel mirrored bar running to the right screen edge, with its text right-aligned
     * at x=225 and vertically centred (anchor 8|2).
     */
    public static final void drawBanner() {
        if (MainCanvas.bannerVisible) {
            drawSegmentBar(0, 240, 61, 102, 0, true);
            drawText(MainCanvas.TEXT_TABLE[140], 225, 69, 10);
        }
    }

    /**
     * Draws the visible window of rows, 15 pixels apart. Row text comes from `labels` or, when it
     * is null, from TEXT_TABLE through the row's first short. Rows with flag bit 0 also get arrow
     * markers and a value text.
     */
    public static final void drawItemList(final String[] labels) {
        final String[] texts = (labels == null) ? MainCanvas.TEXT_TABLE : labels;
        int y = MainCanvas.listTop;
        for (int i = MainCanvas.scrollTop; i < MainCanvas.scrollBottom; ++i, y += 15) {
            final int slot = MainCanvas.currentMenu[i] * 3;
            int indent = MainCanvas.rowIndents[i];
            int selectedIndent;
            int barWidth;
            // Rows with a value column use a narrow indent and a wider 223-pixel bar; other rows
            // get a 20-pixel indent and a 192-pixel bar.
            if ((MainCanvas.ACTION_TABLE[slot + 2] & 0x1) != 0x0) {
                selectedIndent = 4;
                barWidth = 223;
            }
            else {
                selectedIndent = 20;
                barWidth = 192;
            }
            int style;
            // Marked rows keep the indent stored in rowIndents, the cursor row takes the selected
            // indent, and other rows lie flat.
            if ((MainCanvas.ACTION_TABLE[slot + 2] & 0x8000) != 0x0) {
                style = 2;
            }
            else if (i == MainCanvas.selectedRow) {
                style = 1;
                indent = selectedIndent;
            }
            else {
                style = 0;
                indent = 0;
            }
            // Unless dirtyFlags has a bit above bit 0, only the cursor row and previousRow are
            // repainted, which keeps cursor moves cheap. Each repaint first clears the row with
            // backgroundColour.
            if ((MainCanvas.dirtyFlags & 0xFFFFFFFE) != 0x0 || i == MainCanvas.selectedRow || i == MainCanvas.previousRow) {
                MainCanvas.screenGraphics.setColor(MainCanvas.backgroundColour);
                MainCanvas.screenGraphics.fillRect(0, y, 240, 15);
                drawSegmentBar(style, 0, y, barWidth, indent, false);
                int textIndex = 0;
                if (labels == null) {
                    textIndex = MainCanvas.ACTION_TABLE[slot];
                }
                // In an expanded list every row shares one entry, so the row number offsets the
                // text index. Example: entry text 40 shows 40, 41, 42 on rows 0 to 2.
                if (MainCanvas.menuAnimating) {
                    textIndex += i;
                }
                drawText(texts[textIndex], indent + 15, y + 8, 6);
                // The value text is TEXT_TABLE[base + STATE_FLAGS[bits 4..10]] when the second
                // short is not -1; otherwise it is the flag value as a number.
                if ((MainCanvas.ACTION_TABLE[slot + 2] & 0x1) != 0x0) {
                    drawSelectionMarker(i, 114, 205, y + 4);
                    String s = null;
                    final int flagIndex = MainCanvas.ACTION_TABLE[slot + 2] >> 4 & 0x7F;
                    if (MainCanvas.ACTION_TABLE[slot + 1] != -1) {
                        s = MainCanvas.TEXT_TABLE[MainCanvas.ACTION_TABLE[slot + 1] + MainCanvas.STATE_FLAGS[flagIndex]];
                    }
                    else {
                        s = String.valueOf(MainCanvas.STATE_FLAGS[flagIndex]);
                    }
                    drawText(s, 165, y + 8, 3);
                }
            }
            // Remembers the indent actually drawn, so a marked row keeps it on later frames.
            MainCanvas.rowIndents[i] = (byte)indent;
        }
        // Arrows appear only for lists longer than the 12-row window; the bottom arrow sits just
        // under the last drawn row.
        if (MainCanvas.menuLength > 12) {
            drawScrollArrows(MainCanvas.menuLength, 228, MainCanvas.listTop - 8, y, 4);
        }
    }

    /**
     * Frames a region with two-tone three-pixel bands, one above `top` and one below `bottom`.
     */
    public static final void drawDividerBands(final int top, final int bottom, final byte icons) {
        MainCanvas.screenGraphics.setColor(15658734);
        MainCanvas.screenGraphics.fillRect(0, top - 3, 240, 1);
        MainCanvas.screenGraphics.fillRect(0, bottom + 2, 240, 1);
        MainCanvas.screenGraphics.setColor(13421772);
        MainCanvas.screenGraphics.fillRect(0, top - 2, 240, 2);
        MainCanvas.screenGraphics.fillRect(0, bottom, 240, 2);
        // Icon bit 0 anchors dividerCornerImage at its bottom-left (36 = BOTTOM|LEFT) three pixels under
        // the lower band. Bit 1 draws the same 13x16 image rotated 180 degrees against the right
        // edge at x=227.
        if ((icons & 0x1) != 0x0) {
            MainCanvas.screenGraphics.drawImage(MainCanvas.dividerCornerImage, 0, bottom + 3, 36);
        }
        if ((icons & 0x2) != 0x0) {
            MainCanvas.screenGraphics.drawRegion(MainCanvas.dividerCornerImage, 0, 0, 13, 16, 3, 227, top - 3, 20);
        }
    }

    /**
     * drawRect adds one pixel to each size, so the border spans 21x14. The clip shows frame
     * `frame` of a vertical strip of 12-pixel frames, and is then reset to the full screen.
     */
    public static final void drawSwatch(final int x, final int y, final int frame, final int borderColor) {
        MainCanvas.screenGraphics.setColor(borderColor);
        MainCanvas.screenGraphics.drawRect(x, y, 20, 13);
        MainCanvas.screenGraphics.setClip(x + 1, y + 1, 19, 12);
        MainCanvas.screenGraphics.drawImage(MainCanvas.swatchStripImage, x + 1, y + 1 - frame * 12, 20);
        MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a team's swatch or flag and name on the left or right side. It can add a five-axis
     * outline chart centred at (120, 123), with its axes taken from CHART_AXES columns 1 and
     * 2.
     */
    public static final void drawTeamSummary(final int team, final int y, final int side, final boolean fromRatings, final boolean showChart) {
        int swatchX;
        int textX;
        int chartColor;
        int textAnchor;
        // The left layout applies to side 4, or to team 0 when side is -1. Everything else,
        // including team 1 with side -1, uses the right layout with right-aligned text.
        if (side == -1 && team == 0 || side == 4) {
            swatchX = 18;
            textX = 47;
            chartColor = 13369361;
            textAnchor = 4;
        }
        else {
            swatchX = 201;
            textX = 193;
            chartColor = 2285055;
            textAnchor = 8;
        }
        String s;
        int ratings;
        // fromRatings reads the entry under the cursor, five ints per entry in teamData and two
        // names per entry in teamNames. Otherwise the fixed team tables for `team` are used.
        if (fromRatings) {
            drawSwatch(swatchX, y, MainCanvas.teamData[MainCanvas.selectedRow * 5 + 1], 7829367);
            s = MainCanvas.teamNames[(MainCanvas.selectedRow << 1) + 1];
            ratings = MainCanvas.teamData[MainCanvas.selectedRow * 5 + 3];
        }
        else {
            MainCanvas.screenGraphics.drawImage(MainCanvas.badgeImages[team], swatchX, y, 20);
            s = MainCanvas.sideNames[(team << 1) + 1];
            ratings = MainCanvas.sideData[team][3];
        }
        drawText(s, textX, y + 8, textAnchor | 0x2);
        if (showChart) {
            MainCanvas.screenGraphics.setColor(chartColor);
            // The packed rating holds five 4-bit values, axis a in bits 4a to 4a+3. The radius is
            // 3v+19, from 19 to 64 pixels, and the >>6 scales a direction entry of 64 to the full
            // radius. Starting from axis 4 closes the outline.
            final int startRadius = 3 * (ratings >> 16 & 0xF) + 19;
            int lastX = 120 + (startRadius * MainCanvas.CHART_AXES[4][1] >> 6);
            int lastY = 123 + (startRadius * MainCanvas.CHART_AXES[4][2] >> 6);
            for (int axis = 0; axis < 5; ++axis) {
                final int radius = 3 * (ratings >> (axis << 2) & 0xF) + 19;
                final int pointX = 120 + (radius * MainCanvas.CHART_AXES[axis][1] >> 6);
                final int pointY = 123 + (radius * MainCanvas.CHART_AXES[axis][2] >> 6);
                MainCanvas.screenGraphics.drawLine(lastX, lastY, pointX, pointY);
                lastX = pointX;
                lastY = pointY;
            }
        }
    }

    /**
     * The home score is right-aligned just left of the centred dash and the away score is
     * left-aligned just right of it.
     */
    public static final void drawScoreLine(final int y, final int homeScore, final int awayScore) {
        drawText("-", 120, y + 8, 3);
        drawText(String.valueOf(homeScore), 113, y + 8, 10);
        drawText(String.valueOf(awayScore), 127, y + 8, 6);
    }

    /**
     * Fills the interior and draws two outline rectangles outside it, plus two filled lines
     * hugging its top and bottom edges.
     */
    public static final void drawPanelFrame(final int x, final int y, final int width, final int height) {
        MainCanvas.screenGraphics.setColor(4473924);
        MainCanvas.screenGraphics.fillRect(x, y, width, height);
        MainCanvas.screenGraphics.setColor(15658734);
        MainCanvas.screenGraphics.drawRect(x - 2, y - 3, width + 3, height + 5);
        MainCanvas.screenGraphics.setColor(8952200);
        MainCanvas.screenGraphics.drawRect(x - 1, y - 2, width + 1, height + 3);
        MainCanvas.screenGraphics.fillRect(x - 1, y - 1, width + 1, 1);
        MainCanvas.screenGraphics.fillRect(x - 1, y + height, width + 1, 1);
    }

    /**
     * Draws a panel with a badge centred at (120, 123) and the five axis labels. Each label's
     * position adds a direction (CHART_AXES columns 1 and 2) and a label offset (columns 3 and
     * 4) to the centre.
     */
    public static final void drawChartFrame() {
        drawPanelFrame(77, 83, 85, 65);
        MainCanvas.screenGraphics.drawImage(MainCanvas.chartImage, 120, 123, 3);
        for (int i = 0; i < 5; ++i) {
            // Anchor 33 makes drawText place the bottom of the text at y and centre it
            // horizontally.
            drawText(MainCanvas.TEXT_TABLE[MainCanvas.CHART_AXES[i][0]], 120 + MainCanvas.CHART_AXES[i][1] + MainCanvas.CHART_AXES[i][3], 123 + MainCanvas.CHART_AXES[i][2] + MainCanvas.CHART_AXES[i][4], 33);
        }
    }

    /**
     * True when the unit's slot in its side is 0, or when that slot is at least 11 and positionMask is 1.
     */
    private static boolean isGoalkeeper(final Unit unit) {
        if ((unit.index & 15) != 0 && ((unit.index & 15) < 11 || unit.positionMask != 1)) {
            return false;
        }
        return true;
    }

    /**
     * Draws the five-axis panel and outlines the per-axis byte values, optionally followed by a
     * second set for comparison. `column` selects the CHART_AXES columns: 1 uses columns 1 to
     * 4 around (120, 98), and other values use column to column+3 around (197, 130).
     */
    public static final void drawStatChart(final byte[] values, final byte[] compare, final int column, final boolean altLabel) {
        int centerX;
        int centerY;
        if (column == 1) {
            centerX = 120;
            centerY = 98;
            drawPanelFrame(77, 64, 85, 65);
            MainCanvas.screenGraphics.drawImage(MainCanvas.chartImage, 120, 98, 3);
        }
        else {
            centerX = 197;
            centerY = 130;
            drawPanelFrame(160, 98, 74, 64);
            MainCanvas.screenGraphics.drawImage(MainCanvas.smallChartImage, 197, 130, 3);
        }
        for (int i = 0; i < 5; ++i) {
            int textIndex;
            // altLabel swaps axis 2's label for text 51 and its value for element 5, so the arrays
            // must hold six bytes then.
            if (i == 2 && altLabel) {
                textIndex = 51;
            }
            else {
                textIndex = MainCanvas.CHART_AXES[i][0];
            }
            drawText(MainCanvas.TEXT_TABLE[textIndex], centerX + MainCanvas.CHART_AXES[i][column] + MainCanvas.CHART_AXES[i][column + 2], centerY + MainCanvas.CHART_AXES[i][column + 1] + MainCanvas.CHART_AXES[i][column + 3], 33);
        }
        byte[] current = values;
        MainCanvas.screenGraphics.setColor(14483473);
        // draws the first chart, then the comparison chart in the selection colour
        while (true) {
            // Radius is 3v+19 pixels, as in drawTeamSummary; the loop starts from axis 4 so each
            // outline closes.
            final int startRadius = 3 * current[4] + 19;
            int lastX = centerX + (startRadius * MainCanvas.CHART_AXES[4][column] >> 6);
            int lastY = centerY + (startRadius * MainCanvas.CHART_AXES[4][column + 1] >> 6);
            for (int j = 0; j < 5; ++j) {
                byte value;
                if (j == 2 && altLabel) {
                    value = current[5];
                }
                else {
                    value = current[j];
                }
                final int radius = value * 3 + 19;
                final int pointX = centerX + (radius * MainCanvas.CHART_AXES[j][column] >> 6);
                final int pointY = centerY + (radius * MainCanvas.CHART_AXES[j][column + 1] >> 6);
                MainCanvas.screenGraphics.drawLine(lastX, lastY, pointX, pointY);
                lastX = pointX;
                lastY = pointY;
            }
            // Stops after the second pass, or after one pass when there is no comparison set or it
            // is the same array.
            if (current == compare || compare == null) {
                return;
            }
            current = compare;
            MainCanvas.screenGraphics.setColor(MainCanvas.highlightColour);
        }
    }

    /**
     * Draws a pitch from four copies of a 48x28 card that meet at (x, y). The anchors 40, 36, 24
     * and 20 put one copy in each quadrant and the transforms mirror them. Eleven 9x9 status icons
     * are placed from sideTables[formation].
     */
    public static final void drawCardGrid(final int side, final int x, final int y, final int highlightMask, final boolean mirrored) {
        final int[] slots = MainCanvas.sideTables[side];
        final int teamOffset = side << 4;
        MainCanvas.screenGraphics.drawRegion(MainCanvas.pitchQuarterImage, 0, 0, 48, 28, 0, x + 1, y + 1, 40);
        MainCanvas.screenGraphics.drawRegion(MainCanvas.pitchQuarterImage, 0, 0, 48, 28, 2, x, y + 1, 36);
        MainCanvas.screenGraphics.drawRegion(MainCanvas.pitchQuarterImage, 0, 0, 48, 28, 1, x + 1, y, 24);
        MainCanvas.screenGraphics.drawRegion(MainCanvas.pitchQuarterImage, 0, 0, 48, 28, 3, x, y, 20);
        int pos = 0;
        // sideTables stores three ints per icon: an x offset (negated when mirrored), a y offset
        // measured upwards, and a status value passed to positionGroup.
        for (int i = 0; i < 11; ++i) {
            final int baseX = x - 4;
            int iconX;
            if (mirrored) {
                iconX = baseX - slots[pos++];
            }
            else {
                iconX = baseX + slots[pos++];
            }
            final int iconY = y - 4 - slots[pos++];
            int statusIndex;
            // A highlighted slot shows icon 4 only while tickCounter bit 2 is clear, so toggling
            // that bit makes the highlight blink.
            if ((MainCanvas.tickCounter & 0x4) == 0x0 && (highlightMask & 1 << i) != 0x0) {
                statusIndex = 4;
            }
            else {
                statusIndex = MainCanvas.positionGroup(slots[pos]);
            }
            ++pos;
            MainCanvas.screenGraphics.setClip(iconX, iconY, 9, 9);
            MainCanvas.screenGraphics.drawImage(MainCanvas.tableImage, iconX - statusIndex * 9, iconY, 20);
            // Units are stored 16 per side, so slot i maps to units[side*16 + i];
            // a dead unit gets a diagonal strike.
            if (MainCanvas.players[teamOffset + i].dead) {
                MainCanvas.screenGraphics.setColor(0);
                MainCanvas.screenGraphics.drawLine(iconX, iconY, iconX + 9, iconY + 9);
            }
        }
        MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a 26x14 box with a two-pixel colour stripe chosen by status index, and centres the
     * value's text.
     */
    private static void drawRatingBox(final int value, final int x, final int y) {
        MainCanvas.screenGraphics.setColor(3359795);
        MainCanvas.screenGraphics.fillRect(x, y, 26, 14);
        MainCanvas.screenGraphics.setColor(MainCanvas.POSITION_GROUP_COLOURS[MainCanvas.positionGroup(value)]);
        MainCanvas.screenGraphics.fillRect(x, y + 12, 26, 2);
        drawText(MainCanvas.TEXT_TABLE[MainCanvas.positionTextId(value)], x + 13, y + 7, 3);
    }

    /**
     * Steps the cursor through 16 rows shown in a 14-row window. It scrolls one row at a time and
     * wraps at both ends.
     */
    public static final void moveSelection() {
        if ((MainCanvas.inputState[4] & 0x201) != 0x0) {
            // Moving up past the top of the list wraps to row 15 and shows rows 2 to 15.
            if (--MainCanvas.selectedRow < MainCanvas.scrollTop) {
                if (MainCanvas.scrollTop > 0) {
                    --MainCanvas.scrollTop;
                    --MainCanvas.scrollBottom;
                }
                else {
                    MainCanvas.scrollBottom = 16;
                    MainCanvas.scrollTop = 2;
                    MainCanvas.selectedRow = MainCanvas.scrollBottom - 1;
                }
            }
        }
        else if ((MainCanvas.inputState[4] & 0x8002) != 0x0) {
            // Moving down past row 15 wraps to row 0 and shows rows 0 to 13.
            if (++MainCanvas.selectedRow >= MainCanvas.scrollBottom) {
                if (MainCanvas.scrollBottom < 16) {
                    ++MainCanvas.scrollTop;
                    ++MainCanvas.scrollBottom;
                }
                else {
                    MainCanvas.scrollTop = 0;
                    MainCanvas.scrollBottom = 14;
                    MainCanvas.selectedRow = 0;
                }
            }
        }
        else if ((MainCanvas.inputState[4] & 0x280C) != 0x0) {
            // The third key group flips the status column between health bars and rating boxes.
            MainCanvas.scrollDone = !MainCanvas.scrollDone;
        }
    }

    /**
     * Draws the squad screen for the unit at cursor+sideOffset. When dirtyFlags is non-zero it
     * paints the header, chart and trait boxes, and then the 14-pixel rows of the window. Mode bit
     * 0 adds markers, bit 1 compares with lastSelected, and bit 2 shows a total column instead of
     * icons.
     */
    public static final void drawPlayerScreen(final byte mode) {
        final int selected = MainCanvas.selectedRow + MainCanvas.sideOffset;
        if (MainCanvas.dirtyFlags != 0) {
            // Mode bit 2 shows careerPoints and a label in the header; otherwise the active team's
            // summary is drawn on the right.
            if ((mode & 0x4) != 0x0) {
                drawTitleBand(30, 18, 42, false);
                drawText(new StringBuffer().append(String.valueOf(MainCanvas.careerPoints)).append(' ').append(MainCanvas.TEXT_TABLE[27]).toString(), 208, 39, 10);
            }
            else {
                drawTitleBand(30, 18, 35, false);
                drawTeamSummary(MainCanvas.activeSide, 32, 8, false, false);
            }
            MainCanvas.screenGraphics.setColor(15658734);
            MainCanvas.screenGraphics.fillRect(6, 95, 150, 198);
            drawScrollArrows(16, 151, 85, 295, 8);
            // In compare mode the lastSelected unit's values are drawn first and the cursor unit's
            // on top. Axis 2 switches to the sixth value when either unit passes isGoalkeeper.
            if ((mode & 0x2) != 0x0 && MainCanvas.lastSelected != -1) {
                final byte[] skills = MainCanvas.players[MainCanvas.sideOffset + MainCanvas.lastSelected].skills;
                final byte[] compareSkills = MainCanvas.players[selected].skills;
                final boolean altLabel = isGoalkeeper(MainCanvas.players[MainCanvas.sideOffset + MainCanvas.lastSelected]) || isGoalkeeper(MainCanvas.players[selected]);
                drawStatChart(skills, compareSkills, 5, altLabel);
            }
            else {
                drawStatChart(MainCanvas.players[selected].skills, null, 5, isGoalkeeper(MainCanvas.players[selected]));
            }
            MainCanvas.screenGraphics.setColor(13421772);
            MainCanvas.screenGraphics.fillRect(177, 225, 40, 66);
            MainCanvas.screenGraphics.setColor(15658734);
            MainCanvas.screenGraphics.drawRect(177, 224, 39, 67);
            // Shows the positionMask box, then one box for each set bit among the low eight bits of
            // altPositionMask, passing the bit itself as the value. Once the bits run out, blank boxes
            // pad the column to three. Example: altPositionMask 0x12 gives boxes for 2 and 16 and then
            // one blank.
            int boxY = 227;
            drawRatingBox(MainCanvas.players[selected].positionMask, 184, 227);
            int bit = 0;
            int drawn = 0;
            while (drawn < 3) {
                if (bit >= 8) {
                    boxY += 16;
                    MainCanvas.screenGraphics.setColor(7829367);
                    MainCanvas.screenGraphics.fillRect(184, boxY, 26, 14);
                    ++drawn;
                }
                else {
                    final int trait;
                    if ((trait = (MainCanvas.players[selected].altPositionMask & 1 << bit)) != 0) {
                        boxY += 16;
                        drawRatingBox(trait, 184, boxY);
                        ++drawn;
                    }
                }
                ++bit;
            }
        }
        int statusX;
        int nameBoxX;
        int nameX;
        // Mode bit 2 moves the status and name columns 17 pixels left to make room for the total
        // column.
        if ((mode & 0x4) != 0x0) {
            statusX = 7;
            nameBoxX = 34;
            nameX = 37;
        }
        else {
            statusX = 24;
            nameBoxX = 51;
            nameX = 54;
        }
        int rowY = 96;
        for (int i = MainCanvas.scrollTop; i < MainCanvas.scrollBottom; ++i) {
            final int unitIndex = MainCanvas.sideOffset + i;
            // With dirtyFlags 0 only the markers are repainted, and the row backgrounds stay as
            // they were.
            if (MainCanvas.dirtyFlags != 0) {
                int cellColor = 7829367;
                if ((i & 0x1) != 0x0) {
                    cellColor = 4473924;
                }
                int nameColor;
                // Row colours alternate by parity and use a different pair from row 11 on. The
                // lastSelected row in compare mode and the cursor row get their own colours.
                if (MainCanvas.selectedRow != i) {
                    if ((mode & 0x2) != 0x0 && MainCanvas.lastSelected == i) {
                        nameColor = 14483473;
                    }
                    else if ((i & 0x1) != 0x0) {
                        if (i < 11) {
                            nameColor = 7829367;
                        }
                        else {
                            nameColor = 6719590;
                        }
                    }
                    else if (i < 11) {
                        nameColor = 13421772;
                    }
                    else {
                        nameColor = 10083720;
                    }
                }
                else {
                    nameColor = MainCanvas.highlightColour;
                    final Unit leader;
                    // In compare mode the cursor row also shows its leader's rating box and label
                    // in a strip near the top.
                    if ((mode & 0x2) != 0x0 && (leader = MainCanvas.players[selected].partner) != null) {
                        MainCanvas.screenGraphics.setColor(15658734);
                        MainCanvas.screenGraphics.fillRect(105, 60, 129, 16);
                        drawRatingBox(leader.positionMask, 106, 61);
                        if (MainCanvas.selectedRow < 11) {
                            MainCanvas.screenGraphics.setColor(10083720);
                        }
                        else {
                            MainCanvas.screenGraphics.setColor(13421772);
                        }
                        MainCanvas.screenGraphics.fillRect(133, 61, 100, 14);
                        drawText(leader.name, 183, 68, 3);
                    }
                }
                MainCanvas.screenGraphics.setColor(cellColor);
                if ((mode & 0x4) != 0x0) {
                    MainCanvas.screenGraphics.fillRect(139, rowY, 16, 14);
                    // Sums the unit's six values for the total column; the skills array must hold
                    // at least six bytes.
                    int total = 0;
                    int stat = 6;
                    while (stat-- > 0) {
                        total += MainCanvas.players[unitIndex].skills[stat];
                    }
                    drawText(String.valueOf(total), 147, rowY + 7, 3);
                }
                else {
                    MainCanvas.screenGraphics.fillRect(7, rowY, 16, 14);
                    MainCanvas.screenGraphics.setClip(9, rowY + 1, 12, 12);
                    MainCanvas.screenGraphics.drawImage(MainCanvas.formIconsImage, 9 - MainCanvas.players[unitIndex].form * 12, rowY + 1, 20);
                    MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
                }
                // health is read on a 65536 scale. Values under 32768, half of full, switch the
                // bar colour, and the width is 26*health>>16. Example: 49152 gives a 19-pixel bar.
                if (MainCanvas.scrollDone) {
                    MainCanvas.screenGraphics.setColor(3355443);
                    MainCanvas.screenGraphics.fillRect(statusX, rowY, 26, 14);
                    MainCanvas.screenGraphics.setColor(12303291);
                    MainCanvas.screenGraphics.fillRect(statusX, rowY + 3, 26, 7);
                    if (MainCanvas.players[unitIndex].health < 32768) {
                        MainCanvas.screenGraphics.setColor(13378082);
                    }
                    else {
                        MainCanvas.screenGraphics.setColor(3381555);
                    }
                    MainCanvas.screenGraphics.fillRect(statusX, rowY + 3, 26 * MainCanvas.players[unitIndex].health >> 16, 7);
                    MainCanvas.screenGraphics.setColor(15658734);
                    MainCanvas.screenGraphics.drawRect(statusX, rowY + 3, 26, 7);
                }
                else if (i < 11) {
                    // The first 11 rows take their rating from the active formation's slot value
                    // (third int per slot); later rows use the unit's positionMask.
                    drawRatingBox(MainCanvas.sideTables[MainCanvas.activeSide][i * 3 + 2], statusX, rowY);
                }
                else {
                    drawRatingBox(MainCanvas.players[unitIndex].positionMask, statusX, rowY);
                }
                MainCanvas.screenGraphics.setColor(nameColor);
                MainCanvas.screenGraphics.fillRect(nameBoxX, rowY, 104, 14);
                drawText(MainCanvas.players[unitIndex].name, nameX, rowY + 7, 6);
            }
            // Maps the card bits to a marker code whose bits pick the drawing. Zero shows
            // nothing; bit 4 gives 2; bit 2 gives 3; clear low bits give 4; bit 3 gives 21; both
            // low bits give 29; anything else gives 5.
            if ((mode & 0x1) != 0x0) {
                int marker;
                final byte cards;
                if ((cards = MainCanvas.players[unitIndex].cards) == 0) {
                    marker = 0;
                }
                else if ((cards & 0x10) != 0x0) {
                    marker = 2;
                }
                else if ((cards & 0x4) != 0x0) {
                    marker = 3;
                }
                else if ((cards & 0x3) == 0x0) {
                    marker = 4;
                }
                else if ((cards & 0x8) != 0x0) {
                    marker = 21;
                }
                else if ((cards & 0x3) == 0x3) {
                    marker = 29;
                }
                else {
                    marker = 5;
                }
                // Codes with bit 1 or bit 2 draw a first mark at x=147. Odd codes blink black
                // while tickCounter bits 1 and 2 are clear; otherwise code bit 1 picks the first
                // colour and the rest take the second.
                if ((marker & 0x6) != 0x0) {
                    if ((marker & 0x1) != 0x0 && (MainCanvas.tickCounter & 0x6) == 0x0) {
                        MainCanvas.screenGraphics.setColor(0);
                    }
                    else if ((marker & 0x2) != 0x0) {
                        MainCanvas.screenGraphics.setColor(16711680);
                    }
                    else {
                        MainCanvas.screenGraphics.setColor(16768256);
                    }
                    // (14 - fontHeight)>>1 centres a fontHeight-tall mark in the 14-pixel row.
                    MainCanvas.screenGraphics.fillRect(147, rowY + (14 - MainCanvas.fontHeight >> 1), 6, MainCanvas.fontHeight);
                    MainCanvas.screenGraphics.setColor(0);
                    MainCanvas.screenGraphics.drawRect(147, rowY + (14 - MainCanvas.fontHeight >> 1), 5, MainCanvas.fontHeight - 1);
                }
                // Codes 21 and 29 add a second mark two pixels lower and further left; only code
                // 29 (bit 3 set) makes it blink.
                if ((marker & 0x10) != 0x0) {
                    if ((marker & 0x8) != 0x0 && (MainCanvas.tickCounter & 0x6) == 0x0) {
                        MainCanvas.screenGraphics.setColor(0);
                    }
                    else {
                        MainCanvas.screenGraphics.setColor(16768256);
                    }
                    MainCanvas.screenGraphics.fillRect(145, rowY + (14 - MainCanvas.fontHeight >> 1) + 2, 6, MainCanvas.fontHeight);
                    MainCanvas.screenGraphics.setColor(0);
                    MainCanvas.screenGraphics.drawRect(145, rowY + (14 - MainCanvas.fontHeight >> 1) + 2, 5, MainCanvas.fontHeight - 1);
                }
            }
            rowY += 14;
        }
    }

    /**
     * Draws both team summaries in the bar: team 0 falls into the left layout and team 1 into the
     * right. The two scores are printed in the title font either side of a dash, and the footer
     * font is restored afterwards.
     */
    public static final void drawTeamScore() {
        drawTitleBand(50, 18, 35, true);
        drawTeamSummary(0, 52, -1, false, false);
        drawTeamSummary(1, 52, -1, false, false);
        drawText("-", 120, 60, 3);
        setFont(MainCanvas.titleFont, MainCanvas.titleGlyphs);
        drawText(String.valueOf(MatchScreen.score[0]), 110, 60, 10);
        drawText(String.valueOf(MatchScreen.score[1]), 130, 60, 6);
        setFont(MainCanvas.textFont, MainCanvas.textGlyphs);
    }

    /**
     * Fills a band textBandHeight tall, frames it, and centres the '|'-separated lines vertically in it
     * with no clip box.
     */
    public static final void drawTextBand(final String s, final int top) {
        MainCanvas.screenGraphics.setColor(7829367);
        MainCanvas.screenGraphics.fillRect(0, top, 240, MainCanvas.textBandHeight);
        drawDividerBands(top, top + MainCanvas.textBandHeight, (byte)0);
        drawWrappedText(s, '|', 120, top + (MainCanvas.textBandHeight >> 1), 3, -1);
    }

    /**
     * Draws a 16-pixel row split at x=180 with a rank, a swatch, a name and a value, followed by a
     * one-pixel line. It returns the y of the next row, 17 pixels further down; example: y=100
     * puts the line at 116 and returns 117.
     */
    public static final int drawLabelRow(int y, final int rank, final int frame, final String s, final String s2, final int leftColor, final int rightColor) {
        MainCanvas.screenGraphics.setColor(leftColor);
        MainCanvas.screenGraphics.fillRect(0, y, 180, 16);
        MainCanvas.screenGraphics.setColor(rightColor);
        MainCanvas.screenGraphics.fillRect(180, y, 60, 16);
        drawText(new StringBuffer().append(rank).append(" .").toString(), 19, y + 8, 10);
        drawSwatch(24, y + 1, frame, 0);
        drawText(s, 49, y + 8, 6);
        drawText(s2, 210, y + 8, 3);
        y += 16;
        MainCanvas.screenGraphics.setColor(2236962);
        MainCanvas.screenGraphics.fillRect(0, y++, 240, 1);
        return y;
    }

    /**
     * Shows totals only after stage 3, using the low bytes of scores 2 and 3, plus scores 4 and 5
     * at stage 5. The values are laid out like drawScoreLine but around x=173.
     */
    public static final void drawResultScore() {
        if (MatchScreen.mode > 3) {
            drawSegmentBar(0, 240, 70, 100, 0, true);
            int homeTotal = MatchScreen.score[2] & 0xFF;
            int awayTotal = MatchScreen.score[3] & 0xFF;
            if (MatchScreen.mode == 5) {
                homeTotal += MatchScreen.score[4];
                awayTotal += MatchScreen.score[5];
            }
            final String value = String.valueOf(homeTotal);
            final String value2 = String.valueOf(awayTotal);
            drawText("-", 173, 78, 3);
            drawText(value, 168, 78, 10);
            drawText(value2, 178, 78, 6);
            // stringWidth places the parentheses flush against the outer edges of the two numbers.
            drawText("( ", 168 - stringWidth(value), 78, 10);
            drawText(new StringBuffer().append(" ) ").append(MainCanvas.TEXT_TABLE[311]).toString(), 178 + stringWidth(value2), 78, 6);
        }
    }

    /**
     * Loads an archive range and builds a byte-to-position lookup. Every slot starts at -1, then
     * each byte value j positions in holds j; on duplicates the later position wins. `index` must
     * cover every byte value the range contains.
     */
    public static final void buildReverseIndex(final byte[] index, final int start, final int length) {
        MainCanvas.loadDataBuffer(start, length);
        for (int i = 0; i < index.length; ++i) {
            index[i] = -1;
        }
        for (int j = 0; j < length; ++j) {
            index[MainCanvas.dataBuffer[j] & 0xFF] = (byte)j;
        }
    }

    /**
     * Selects the sprite font and its character-to-glyph table used by drawText and stringWidth.
     * fontHeight is taken from the sheet's getHeightAt(0, 0), so text layout follows whichever
     * font was set last.
     */
    public static final void setFont(final Sprite font, final byte[] glyphs) {
        MainCanvas.currentFont = font;
        MainCanvas.currentGlyphs = glyphs;
        MainCanvas.fontHeight = font.getHeightAt(0, 0);
    }

    /**
     * Looks up the glyph through currentGlyphs and returns its width from getWidthAt.
     */
    public static final int charWidth(final char c) {
        return MainCanvas.currentFont.getWidthAt(0, MainCanvas.currentGlyphs[c & 0xFF]);
    }

    /**
     * Sums glyph widths the same way drawText lays them out. Spaces and '|' count 4 pixels, and
     * unmapped characters (-1) use the glyph mapped at index 90. Null and empty strings give 0.
     */
    public static final int stringWidth(final String s) {
        if (s == null) {
            return 0;
        }
        final int length;
        if ((length = s.length()) == 0) {
            return 0;
        }
        final char[] chars = new char[length];
        s.getChars(0, length, chars, 0);
        int width = 0;
        for (int i = length; i-- > 0;) {
            final char c;
            if ((c = chars[i]) == ' ' || c == '|') {
                width += 4;
            }
            else {
                byte glyph;
                if ((glyph = MainCanvas.currentGlyphs[c & 0xFF]) == -1) {
                    glyph = MainCanvas.currentGlyphs[90];
                }
                width += MainCanvas.currentFont.getWidthAt(0, glyph);
            }
        }
        // Adjacent glyphs overlap by one pixel. Example: widths 5 and 6 give 11 - 1 = 10.
        return width - (length - 1);
    }

    /**
     * Reads `count` UTF strings from the resource named "/" plus the character. Any read failure
     * discards the partial result and returns null.
     */
    public static final String[] readStringResource(final char name, final int count) {
        final String[] strings = new String[count];
        final DataInputStream dataInputStream = new DataInputStream(MusicMidlet.canvas.getClass().getResourceAsStream(new StringBuffer().append('/').append(String.valueOf(name)).toString()));
        int i = 0;
        while (i < count) {
            try {
                strings[i] = dataInputStream.readUTF();
                ++i;
            }
            catch (Throwable t) {
                closeQuietly(dataInputStream);
                return null;
            }
        }
        closeQuietly(dataInputStream);
        return strings;
    }

    private static void closeQuietly(final DataInputStream stream) {
        try {
            stream.close();
        }
        catch (Throwable t) {
        }
    }

    /**
     * Counts '|'-separated fields as the number of '|' characters plus one, so an empty string
     * counts as one field. Example: "a|b|c" gives 3.
     */
    private static int countFields(String s, final char separator) {
        int count = 0;
        int pos = 0;
        do {
            pos = s.indexOf(124, pos);
            ++count;
            if (pos != -1) {
                ++pos;
            }
        } while (pos != -1);
        return count;
    }

    /**
     * Lines are fontHeight tall with 4-pixel gaps between them. Example: 3 lines at fontHeight 10
     * give 3*14-4 = 38.
     */
    public static final int measureTextHeight(final String s) {
        return countFields(s, '|') * (MainCanvas.fontHeight + 4) - 4;
    }

    /**
     * Greedy wrapping: it scans from index 1 and remembers the last space. Whenever the current
     * line's prefix grows wider than 222 pixels, it turns that space into '|' and starts the next
     * line after it. `sb` is changed in place and also returned as a String.
     */
    public static final String wrapText(final StringBuffer sb, final int maxWidth) {
        final int length = sb.length();
        int lineStart = 0;
        int lastSpace = length;
        int pos = 1;
        while (length != pos) {
            if (' ' == sb.charAt(pos)) {
                lastSpace = pos;
            }
            // Each check re-measures the whole current line from lineStart, so the cost grows with
            // the line length.
            if (222 < stringWidth(sb.toString().substring(lineStart, pos + 1))) {
                sb.setCharAt(lastSpace, '|');
                lineStart = lastSpace + 1;
            }
            ++pos;
        }
        return sb.toString();
    }

    /**
     * boxLayouts holds seven shorts per box: fields 0 to 3 give the text index, x, y and flags,
     * and fields 5 and 6 give the clip top and height that drawWrappedText applies.
     */
    public static final void drawIndexedText(final int box) {
        final int index = box * 7;
        drawWrappedText(MainCanvas.TEXT_TABLE[MainCanvas.boxLayouts[index]], '|', MainCanvas.boxLayouts[index + 1], MainCanvas.boxLayouts[index + 2], MainCanvas.boxLayouts[index + 3], box);
    }

    public static final void drawWrappedText(final String s, final char separator, final int x, int y, final int flags, final int box) {
        final int lines = countFields(s, '|');
        final int length = s.length();
        int start = 0;
        // Block anchoring: 0x42 centres the whole block on y and 0x20 puts its bottom at y.
        // Example: 3 lines, fontHeight 10 and flags 3 at y=100 give a height of 38, so the first
        // line starts at 81.
        if ((flags & 0x42) != 0x0) {
            y -= lines * MainCanvas.fontHeight + (lines - 1 << 2) >> 1;
        }
        else if ((flags & 0x20) != 0x0) {
            y -= lines * MainCanvas.fontHeight + (lines - 1 << 2);
        }
        // Clears bits 0x02, 0x10 and 0x20 so each line keeps only its horizontal anchor and is
        // drawn from its own top.
        final int lineFlags = flags ^ flags & 0x32;
        int clipTop;
        int clipHeight;
        if (box == -1) {
            clipTop = 0;
            clipHeight = 320;
        }
        else {
            final int layout = box * 7;
            clipTop = MainCanvas.boxLayouts[layout + 5];
            clipHeight = MainCanvas.boxLayouts[layout + 6];
        }
        MainCanvas.screenGraphics.setClip(0, clipTop, 240, clipHeight);
        while (start < length && y < clipTop + clipHeight) {
            int indexOf;
            if ((indexOf = s.indexOf('|', start)) == -1) {
                indexOf = length;
            }
            // A line is drawn only if its bottom reaches the clip top; lines above the band still
            // advance y.
            if (y + MainCanvas.fontHeight >= clipTop) {
                drawText(s.substring(start, indexOf), x, y, lineFlags | 0x10);
            }
            start = indexOf + 1;
            y += MainCanvas.fontHeight + 4;
        }
        MainCanvas.screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws a string with the sprite font in two passes. The first maps each character (low byte
     * only) to a glyph and width and totals the width; the second positions and draws the glyphs.
     * Anchors: 0x42 vertical centre, 0x20 bottom, 0x1 horizontal centre, 0x8 right, otherwise
     * top-left.
     */
    public static final void drawText(final String s, int x, int y, final int anchor) {
        int length;
        final char[] chars = new char[length = s.length()];
        final int[][] glyphs = new int[length][2];
        int width = 0;
        s.getChars(0, length, chars, 0);
        for (int i = 0; i < length; ++i) {
            // Spaces and '|' draw nothing but advance 4 pixels, matching stringWidth.
            if (chars[i] == ' ' || chars[i] == '|') {
                glyphs[i][0] = -1;
                glyphs[i][1] = 4;
                width += 4;
            }
            else {
                byte glyph;
                if ((glyph = MainCanvas.currentGlyphs[chars[i] & 0xFF]) == -1) {
                    glyph = MainCanvas.currentGlyphs[90];
                }
                glyphs[i][0] = glyph;
                glyphs[i][1] = MainCanvas.currentFont.getWidthAt(0, glyph);
                width += glyphs[i][1];
            }
        }
        final int textWidth = width - (length - 1);
        // Example: "Hi" with widths 6 and 3 is 8 pixels wide, so centring at x=120 starts drawing
        // at 116.
        if ((anchor & 0x42) != 0x0) {
            y -= MainCanvas.fontHeight >> 1;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= MainCanvas.fontHeight;
        }
        if ((anchor & 0x1) != 0x0) {
            x -= textWidth >> 1;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= textWidth;
        }
        for (int j = 0; j < length; ++j) {
            if (glyphs[j][0] != -1) {
                final Sprite font = MainCanvas.currentFont;
                // Selects the glyph by setting the sheet's frame and recomputing its data offset
                // as animBase + frame*4*moduleCount before drawing.
                font.frame = glyphs[j][0];
                font.frameOffset = font.animBase + font.frame * (4 * font.moduleCount);
                MainCanvas.currentFont.draw(x, y, 0, false);
            }
            // Steps one pixel less than the glyph width, the same overlap stringWidth subtracts.
            x += glyphs[j][1] - 1;
        }
    }

    /**
     * Builds the 21-byte config header. Bytes 0 to 3 hold the big-endian hashCode of the
     * MIDlet-Version application property, bytes 4 to 10 hold settings and save flags, and bytes
     * 11 to 20 hold five big-endian 16-bit record sizes.
     */
    public static final byte[] buildSaveHeader() {
        final int hashCode = MainCanvas.midlet.getAppProperty("MIDlet-Version").hashCode();
        final byte[] header;
        (header = new byte[21])[0] = (byte)(hashCode >> 24);
        header[1] = (byte)(hashCode >> 16);
        header[2] = (byte)(hashCode >> 8);
        header[3] = (byte)hashCode;
        header[4] = MainCanvas.introState;
        header[5] = (byte)MainCanvas.STATE_FLAGS[4];
        // Packs four STATE_FLAGS into one byte at bit offsets 0, 1, 2 and 4; the values must be
        // small enough not to overlap.
        header[6] = (byte)(MainCanvas.STATE_FLAGS[10] + (MainCanvas.STATE_FLAGS[8] << 1) + (MainCanvas.STATE_FLAGS[2] << 2) + (MainCanvas.STATE_FLAGS[0] << 4));
        header[7] = MainCanvas.retryCount;
        header[8] = MainCanvas.challengesUnlocked;
        header[9] = (byte)MainCanvas.careerFlags;
        header[10] = MainCanvas.saveFlags;
        // Record sizes are stored as 16 bits each, so sizes of 65536 or more are truncated.
        header[11] = (byte)(MainCanvas.cupRecordSize >> 8);
        header[12] = (byte)MainCanvas.cupRecordSize;
        header[13] = (byte)(MainCanvas.leagueRecordSize >> 8);
        header[14] = (byte)MainCanvas.leagueRecordSize;
        header[15] = (byte)(MainCanvas.scRecordSize >> 8);
        header[16] = (byte)MainCanvas.scRecordSize;
        header[17] = (byte)(MainCanvas.uefaRecordSize >> 8);
        header[18] = (byte)MainCanvas.uefaRecordSize;
        header[19] = (byte)(MainCanvas.trophyFlags >> 8);
        header[20] = (byte)MainCanvas.trophyFlags;
        return header;
    }

    /**
     * Rewrites the "cnf" record from the current globals; every save or delete calls it so the
     * header's mask and sizes stay in step.
     */
    public static final void saveConfig() {
        MainCanvas.saveRecord("cnf", buildSaveHeader(), 21);
    }

    /**
     * Builds a 262-byte record: byte 0 round, bytes 1-2 career points, bytes 3-5 the active team's
     * 24-bit rating, 16 three-byte packed skill sets from byte 6, and length-prefixed names from byte 54.
     */
    public static final void saveTeams() {
        final byte[] data = new byte[262];
        data[0] = (byte)MainCanvas.matchDay;
        data[1] = (byte)(MainCanvas.careerPoints >> 8);
        data[2] = (byte)MainCanvas.careerPoints;
        final int rating = MainCanvas.sideData[MainCanvas.activeSide][3];
        data[3] = (byte)(rating >> 16);
        data[4] = (byte)(rating >> 8);
        data[5] = (byte)rating;
        int skillPos = 6;
        int namePos = 54;
        for (int i = 0; i < 16; ++i) {
            final int skills = MainCanvas.playerIds[i];
            data[skillPos++] = (byte)(skills >> 16);
            data[skillPos++] = (byte)(skills >> 8);
            data[skillPos++] = (byte)skills;
            int length;
            // Each name costs one length byte plus its bytes, and all 16 must fit in the last 208
            // bytes or arraycopy throws; a null name stores length 0.
            if (MainCanvas.playerNames[i] != null) {
                final byte[] bytes = MainCanvas.playerNames[i].getBytes();
                length = bytes.length;
                data[namePos++] = (byte)length;
                System.arraycopy(bytes, 0, data, namePos, length);
            }
            else {
                ++namePos;
                length = 0;
            }
            namePos += length;
        }
        MainCanvas.saveRecord("et", data, 262);
        // Sets save mask bit 0x20 before rewriting the config header, so the header lists the
        // record just written.
        MainCanvas.saveFlags |= 0x20;
        saveConfig();
    }

    /**
     * Clears mask bit 0x20 and saveFlags bit 0x4, deletes the record, then rewrites the header to
     * match.
     */
    public static final void deleteTeams() {
        MainCanvas.saveFlags &= 0xFFFFFFDF;
        MainCanvas.careerFlags &= 0xFFFFFFFB;
        MainCanvas.deleteRecord("et");
        saveConfig();
    }

    /**
     * Builds five 5-byte entries: the index, the 16-bit team id, then the 16-bit default time
     * record or best score.
     */
    public static final byte[] buildDefaultScoreTable(final boolean timeRecords) {
        final byte[] record = new byte[25];
        final int[] teamIds = MainCanvas.loadSquadOrder();
        int pos = 0;
        for (int i = 0; i < 5; ++i) {
            record[pos] = (byte)i;
            record[pos + 1] = (byte)(teamIds[i] >> 8);
            record[pos + 2] = (byte)teamIds[i];
            if (timeRecords) {
                record[pos + 3] = (byte)(MainCanvas.DEFAULT_TIME_RECORDS[i] >> 8);
                record[pos + 4] = (byte)MainCanvas.DEFAULT_TIME_RECORDS[i];
            }
            else {
                record[pos + 3] = (byte)(MainCanvas.DEFAULT_BEST_SCORES[i] >> 8);
                record[pos + 4] = (byte)MainCanvas.DEFAULT_BEST_SCORES[i];
            }
            pos += 5;
        }
        return record;
    }

    /**
     * Keeps a head-to-head table for groups of four: 18 bytes per group, three per pair, always
     * stored from the lower team index's view. The three bytes are +3 or -3 for a win or loss, the
     * goal difference, and an extra tally. `first` is the home team as playRound passes it.
     */
    private static void accumulateEdgeWeight(int first, final int second, final short firstScore, final short secondScore) {
        int low;
        short lowScore;
        short highScore;
        int weight;
        // The third byte adds the away side's goals when the away side has the lower index and
        // subtracts them when it has the higher, so it sums away goals from the lower team's view.
        if (first < second) {
            low = first;
            lowScore = firstScore;
            first = second;
            highScore = secondScore;
            weight = -secondScore;
        }
        else {
            low = second;
            lowScore = secondScore;
            highScore = firstScore;
            weight = secondScore;
        }
        final int group;
        // group = low/4; HEAD_TO_HEAD_OFFSETS[low%4] gives that team's first pair and (high-low-1)*3 picks
        // the partner. Example: teams 5 and 7 give group 1, so 18 + HEAD_TO_HEAD_OFFSETS[1] + 3.
        final int index = (group = low >> 2) * 18 + MainCanvas.HEAD_TO_HEAD_OFFSETS[low - (group << 2)] + (first - low - 1) * 3;
        if (lowScore > highScore) {
            MainCanvas.savedState[index] += 3;
        }
        else if (lowScore < highScore) {
            MainCanvas.savedState[index] -= 3;
        }
        MainCanvas.savedState[index + 1] += (byte)(lowScore - highScore);
        MainCanvas.savedState[index + 2] += weight;
    }

    /**
     * True only when flag bits 0x2, 0x4 and 0x8 are all set.
     */
    public static final boolean isSecondLeg() {
        if ((MainCanvas.matchFlags & 0xE) == 0xE) {
            return true;
        }
        return false;
    }

    /**
     * first and second are tableStats offsets of two knockout rows, three shorts per team: round,
     * goals at home, goals away. It compares the aggregate (extra[0] added for first, extra[1] for
     * second: the goals of the leg being played), then the goals scored away.
     */
    public static final int compareAggregate(final int first, final int second, final int[] extra) {
        int extraFirst = 0;
        int extraSecond = 0;
        if (extra != null) {
            extraFirst = extra[0];
            extraSecond = extra[1];
        }
        final int aggregateDiff;
        // Returns 0 or 1 when the first or the second is ahead; on a tie it compares away goals and
        // returns 32 or 33, and -1 when those are equal too. Example: 3+1 against 2+2 ties at 4,
        // then away goals 1 against 2 give 33.
        if ((aggregateDiff = MainCanvas.tableStats[first + 1] + MainCanvas.tableStats[first + 2] + extraFirst - (MainCanvas.tableStats[second + 1] + MainCanvas.tableStats[second + 2] + extraSecond)) > 0) {
            return 0;
        }
        if (aggregateDiff < 0) {
            return 1;
        }
        final int awayGoalsDiff;
        if ((awayGoalsDiff = MainCanvas.tableStats[first + 2] - (MainCanvas.tableStats[second + 2] + extraSecond)) > 0) {
            return 32;
        }
        if (awayGoalsDiff < 0) {
            return 33;
        }
        return -1;
    }

    /**
     * Selection sort of the teams from `from` up to `to` into slotOrder by table position,
     * using a bitmask of teams already placed. Each pass picks the best remaining team.
     */
    private static void sortRankings(final int from, final int to) {
        int used = 0;
        for (int slot = from; to != slot; ++slot) {
            short bestPoints = -1;
            short bestDiff = -128;
            short bestGoals = -1;
            int best = -1;
            for (int candidate = from; to != candidate; ++candidate) {
                if ((used & 1 << candidate) == 0x0) {
                    final int base = candidate * 7;
                    final short points = MainCanvas.tableStats[base];
                    final short diff = MainCanvas.tableStats[base + 6];
                    final short goals = MainCanvas.tableStats[base + 4];
                    // The first criterion is points; a strictly higher total always takes over.
                    if (points > bestPoints) {
                        bestPoints = points;
                        bestDiff = diff;
                        bestGoals = goals;
                        best = candidate;
                    }
                    else if (points == bestPoints) {
                        bestPoints = points;
                        int headToHead;
                        // On equal points in the last group round (flag bit 0x2, round
                        // groupRoundCount-1), the candidate wins if any head-to-head byte is negative
                        // from the current best's view. best has the lower index here, since
                        // candidates are scanned upwards.
                        if ((MainCanvas.matchFlags & 0x2) != 0x0 && MainCanvas.matchDay == MainCanvas.groupRoundCount - 1) {
                            final int group;
                            final int index = (group = best >> 2) * 18 + MainCanvas.HEAD_TO_HEAD_OFFSETS[best - (group << 2)] + (candidate - best - 1) * 3;
                            if (MainCanvas.savedState[index] < 0 || MainCanvas.savedState[index + 1] < 0 || MainCanvas.savedState[index + 2] < 0) {
                                headToHead = 1;
                            }
                            else {
                                headToHead = 0;
                            }
                        }
                        else {
                            headToHead = 0;
                        }
                        // Without a head-to-head decision, a better goal difference wins, then
                        // more goals scored on equal difference; a full tie keeps the earlier
                        // team.
                        if (headToHead == 0 && diff <= bestDiff) {
                            if (diff == bestDiff) {
                                bestDiff = diff;
                                if (goals > bestGoals) {
                                    bestGoals = goals;
                                    bestPoints = points;
                                    best = candidate;
                                }
                            }
                        }
                        else {
                            bestDiff = diff;
                            bestGoals = goals;
                            best = candidate;
                        }
                    }
                }
            }
            // Stores the team index for this table position and excludes it from later passes.
            MainCanvas.slotOrder[slot] = (byte)best;
            used |= 1 << best;
        }
    }

    /**
     * home and away are tableStats offsets (team*7). Goals update goals for, goals against and
     * difference; a win gives 3 points and a draw gives 1 point to each side, with win, draw and
     * loss counts kept alongside.
     */
    private static void updateMatchStats(final int home, final int away, final short homeGoals, final short awayGoals) {
        MainCanvas.tableStats[home + 4] += homeGoals;
        MainCanvas.tableStats[home + 5] += awayGoals;
        MainCanvas.tableStats[home + 6] += homeGoals;
        MainCanvas.tableStats[home + 6] -= awayGoals;
        MainCanvas.tableStats[away + 4] += awayGoals;
        MainCanvas.tableStats[away + 5] += homeGoals;
        MainCanvas.tableStats[away + 6] += awayGoals;
        MainCanvas.tableStats[away + 6] -= homeGoals;
        if (homeGoals > awayGoals) {
            ++MainCanvas.tableStats[home + 1];
            MainCanvas.tableStats[home] += 3;
            ++MainCanvas.tableStats[away + 3];
        }
        else if (awayGoals > homeGoals) {
            ++MainCanvas.tableStats[away + 1];
            MainCanvas.tableStats[away] += 3;
            ++MainCanvas.tableStats[home + 3];
        }
        else {
            ++MainCanvas.tableStats[away + 2];
            ++MainCanvas.tableStats[away];
            ++MainCanvas.tableStats[home + 2];
            ++MainCanvas.tableStats[home];
        }
    }

    /**
     * Round-robin pairing for count*2 teams by rotation: team 0 stays fixed, and teams 1 to
     * total-1 rotate one place per round. The first and second lists face each other position by
     * position. Flag bit 0x8 swaps the home and away sides.
     */
    public static final byte[] buildPairing(final int count) {
        final int total;
        final byte[] first = new byte[count];
        final byte[] second = new byte[count];
        final byte[] pairs = new byte[total = count << 1];
        // Example: count 2, round 0: next starts at 4 and wraps to 1, so first=[0,1] and
        // second=[3,2], giving 0-3 and 1-2. Round 1 gives 0-2 and 3-1, and round 2 gives 0-1 and
        // 2-3.
        byte next = (byte)(total - MainCanvas.matchDay % (total - 1));
        first[0] = 0;
        for (int i = 1; i < count; ++i) {
            if (next == total) {
                next = 1;
            }
            first[i] = next++;
        }
        // The second list is filled from its end, so the sequence folds back and pairs far teams
        // with near ones.
        for (int j = count; j-- > 0;) {
            if (next == total) {
                next = 1;
            }
            second[j] = next++;
        }
        for (int k = 0; k < count; ++k) {
            final int pos = k << 1;
            if ((MainCanvas.matchFlags & 0x8) != 0x0) {
                pairs[pos] = second[k];
                pairs[pos + 1] = first[k];
            }
            else {
                pairs[pos] = first[k];
                pairs[pos + 1] = second[k];
            }
        }
        return pairs;
    }

    /**
     * Plays one round for every pair in pairTable, storing eight bytes per pair in pairResults and
     * updating the table. It then re-ranks and returns 0 to continue, 1 if eliminated, or 2 if
     * won.
     */
    public static final byte playRound() {
        MainCanvas.pairResults = new byte[MainCanvas.rowCount << 3];
        for (int pair = 0; MainCanvas.rowCount != pair; ++pair) {
            final int pos = pair << 3;
            final byte home = MainCanvas.pairTable[pair << 1];
            final byte away = MainCanvas.pairTable[(pair << 1) + 1];
            MainCanvas.pairResults[pos] = -1;
            // The user's pair takes its score from MatchScreen; every other pair is simulated into
            // a zeroed ten-int result.
            if (MainCanvas.playerIndex == pair) {
                MainCanvas.pairResults[pos + 2] = (byte)MatchScreen.score[0];
                MainCanvas.pairResults[pos + 3] = (byte)MatchScreen.score[1];
                updateMatchStats(home * 7, away * 7, (short)MatchScreen.score[0], (short)MatchScreen.score[1]);
                MainCanvas.rebuildMarks();
                if ((MainCanvas.matchFlags & 0x2) != 0x0) {
                    accumulateEdgeWeight(home, away, (short)MatchScreen.score[0], (short)MatchScreen.score[1]);
                }
            }
            else {
                final int[] result = new int[10];
                simulateMatch(home, away, result);
                MainCanvas.pairResults[pos + 2] = (byte)result[0];
                MainCanvas.pairResults[pos + 3] = (byte)result[1];
                updateMatchStats(home * 7, away * 7, (short)result[0], (short)result[1]);
                MainCanvas.applyMarks(result, home, away);
                if ((MainCanvas.matchFlags & 0x2) != 0x0) {
                    accumulateEdgeWeight(home, away, (short)result[0], (short)result[1]);
                }
            }
        }
        // 0 = continue, 1 = eliminated, 2 = won
        int outcome = 0;
        // Group play ranks each block of four teams separately; otherwise the whole table is
        // ranked together.
        if ((MainCanvas.matchFlags & 0x1) != 0x0) {
            final int groups = MainCanvas.slotCount >> 2;
            for (int group = 0; groups != group; ++group) {
                final int start;
                sortRankings(start = group << 2, start + 4);
            }
            // Rounds the selected team down to its group's first index (example: 13 gives 12).
            // After the last group round, the team is eliminated unless it is in the top two.
            final int groupStart = MainCanvas.selectedTeam >> 2 << 2;
            if (MainCanvas.matchDay == MainCanvas.groupRoundCount - 1 && MainCanvas.slotOrder[groupStart] != MainCanvas.selectedTeam && MainCanvas.slotOrder[groupStart + 1] != MainCanvas.selectedTeam) {
                outcome = 1;
            }
        }
        else {
            sortRankings(0, MainCanvas.slotCount);
        }
        if (outcome == 0) {
            // For competition bit 0x100 with flag bit 0x4 this flips flag bit 0x8, which
            // buildPairing reads to swap home and away sides.
            if ((MainCanvas.screenMode & 0x100) != 0x0 && (MainCanvas.matchFlags & 0x4) != 0x0) {
                MainCanvas.matchFlags = (byte)((MainCanvas.matchFlags & 0xFFFFFFF7) | (MainCanvas.matchFlags & 0x8 ^ 0x8));
            }
            // After the final round: first place wins, although type 1024 needs the second half
            // for that. Type 1024 otherwise sets halfSwitchPending for the top two in the first half or
            // the bottom two in the second half. Any other type that misses first place is
            // eliminated.
            if (++MainCanvas.matchDay == MainCanvas.matchDayCount) {
                if (MainCanvas.slotOrder[0] == MainCanvas.selectedTeam && (MainCanvas.screenMode != 1024 || MainCanvas.secondHalf)) {
                    outcome = 2;
                }
                else if (MainCanvas.screenMode == 1024) {
                    if ((!MainCanvas.secondHalf && (MainCanvas.slotOrder[0] == MainCanvas.selectedTeam || MainCanvas.slotOrder[1] == MainCanvas.selectedTeam)) || (MainCanvas.secondHalf && (MainCanvas.slotOrder[15] == MainCanvas.selectedTeam || MainCanvas.slotOrder[14] == MainCanvas.selectedTeam))) {
                        MainCanvas.halfSwitchPending = true;
                    }
                }
                else {
                    outcome = 1;
                }
            }
        }
        MainCanvas.sortMarks();
        MainCanvas.compactMarks(false);
        return (byte)outcome;
    }

    /**
     * Restores six bytes per slot: wins, draws, then 16-bit goals for and against. Losses, points
     * and difference are derived, so matchDay must already be loaded. Example: 4 wins and 2
     * draws at round 8 give 2 losses and 14 points.
     */
    private static int readTeamRecords(final byte[] data, int pos) {
        for (int i = 0; MainCanvas.slotCount != i; ++i) {
            final short wins = (short)(data[pos++] & 0xFF);
            final short draws = (short)(data[pos++] & 0xFF);
            final short goalsFor = (short)((data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF));
            final short goalsAgainst = (short)((data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF));
            final int base = i * 7;
            MainCanvas.tableStats[base + 1] = wins;
            MainCanvas.tableStats[base + 2] = draws;
            MainCanvas.tableStats[base + 4] = goalsFor;
            MainCanvas.tableStats[base + 5] = goalsAgainst;
            MainCanvas.tableStats[base + 3] = (short)(MainCanvas.matchDay - wins - draws);
            MainCanvas.tableStats[base] = (short)(wins * 3 + draws);
            MainCanvas.tableStats[base + 6] = (short)(goalsFor - goalsAgainst);
        }
        return pos;
    }

    /**
     * Mirror of readTeamRecords; wins and draws are written as single bytes and the derived
     * columns are not stored.
     */
    public static final int writeTeamRecords(final byte[] data, int pos) {
        for (int i = 0; MainCanvas.slotCount != i; ++i) {
            final int base = i * 7;
            data[pos++] = (byte)MainCanvas.tableStats[base + 1];
            data[pos++] = (byte)MainCanvas.tableStats[base + 2];
            data[pos++] = (byte)(MainCanvas.tableStats[base + 4] >> 8);
            data[pos++] = (byte)MainCanvas.tableStats[base + 4];
            data[pos++] = (byte)(MainCanvas.tableStats[base + 5] >> 8);
            data[pos++] = (byte)MainCanvas.tableStats[base + 5];
        }
        return pos;
    }

    /**
     * Starts the next half of a type 1024 season. It exchanges teams between the active table and
     * the exchangePool pool, then resets the table, ranking and round.
     */
    public static final void prepareRound() {
        // The two teams at the top or bottom positions are read before secondHalf flips, so they
        // come from the half just played.
        final int finalistSlot = MainCanvas.secondHalf ? 14 : 0;
        final byte firstFinalist = MainCanvas.slotOrder[finalistSlot];
        final byte secondFinalist = MainCanvas.slotOrder[finalistSlot + 1];
        if (MainCanvas.halfSwitchPending) {
            MainCanvas.secondHalf = !MainCanvas.secondHalf;
        }
        MainCanvas.openResource("/o");
        MainCanvas.loadDataBuffer(0, 23252);
        MainCanvas.closeResource();
        int pos = 0;
        for (int i = 0; i < MainCanvas.slotCount; ++i) {
            final int previousId = MainCanvas.teamStats[pos];
            // With halfSwitchPending, every slot except the two finalists is replaced; without it, only
            // the finalists are. Each replacement loads the new id's two values from the archive.
            if (MainCanvas.halfSwitchPending ^ (firstFinalist == i || secondFinalist == i)) {
                final int teamID = MainCanvas.exchangePool[i];
                MainCanvas.teamStats[pos++] = teamID;
                MainCanvas.teamStats[pos++] = (MainCanvas.dataBuffer[teamID] & 0xFF);
                MainCanvas.teamStats[pos++] = ((MainCanvas.dataBuffer[teamID + 113] & 0xFF) << 16 | (MainCanvas.dataBuffer[teamID + 113 + 1] & 0xFF) << 8 | (MainCanvas.dataBuffer[teamID + 113 + 2] & 0xFF));
                MainCanvas.teamNames[i] = readTeamName(teamID);
                // The displaced id goes back into exchangePool, so teams swap between the active
                // table and the pool instead of being lost.
                MainCanvas.exchangePool[i] = previousId;
            }
            else {
                pos += 3;
            }
            MainCanvas.slotOrder[i] = (byte)i;
        }
        MainCanvas.releaseBuffers();
        // A fresh 112-short table is 16 teams of seven shorts.
        MainCanvas.matchDay = 0;
        MainCanvas.tableStats = new short[112];
        MainCanvas.halfSwitchPending = false;
        MainCanvas.sortedMarks = null;
    }

    /**
     * Sets slot counts, round counts and flags for the competition type and level, then sizes
     * teamStats (three ints per team) and tableStats. Passing flags other than -1 restores saved
     * flags; a stored 0xFF byte reads as -1 and keeps the computed ones.
     */
    public static final void initSession(final byte flags) {
        MainCanvas.turnDone = false;
        MainCanvas.rowCount = 0;
        MainCanvas.groupRoundCount = 0;
        MainCanvas.extraSlots = 0;
        MainCanvas.matchFlags = 0;
        MainCanvas.sortedMarks = null;
        int slotCount;
        int statsSize;
        // Types 512 and 2048 below level 6 begin in group play (flag 0x1) with level-specific
        // sizes; level 5 adds eight byes.
        if ((MainCanvas.screenMode & 0xA00) != 0x0) {
            int statsPerSlot;
            if (MainCanvas.selectedTab < 6) {
                MainCanvas.matchFlags |= 0x1;
                switch (MainCanvas.selectedTab) {
                    case 3: {
                        slotCount = 16;
                        MainCanvas.matchDayCount = 6;
                        MainCanvas.visibleRows = 2;
                        MainCanvas.groupRoundCount = 3;
                        break;
                    }
                    case 4: {
                        slotCount = 32;
                        MainCanvas.matchDayCount = 10;
                        MainCanvas.visibleRows = 1;
                        MainCanvas.groupRoundCount = 6;
                        MainCanvas.matchFlags |= 0x6;
                        break;
                    }
                    case 5: {
                        slotCount = 48;
                        MainCanvas.extraSlots = 8;
                        MainCanvas.matchDayCount = 11;
                        MainCanvas.visibleRows = 1;
                        MainCanvas.groupRoundCount = 6;
                        MainCanvas.matchFlags |= 0x6;
                        break;
                    }
                    default: {
                        slotCount = 32;
                        MainCanvas.matchDayCount = 7;
                        MainCanvas.visibleRows = 3;
                        MainCanvas.groupRoundCount = 3;
                        break;
                    }
                }
                if (flags != -1) {
                    MainCanvas.matchFlags = flags;
                }
                // Group play keeps seven stats per team, an identity ranking, and 18 head-to-head
                // bytes per group of four when flag 0x2 is set.
                if ((MainCanvas.matchFlags & 0x1) != 0x0) {
                    statsPerSlot = 7;
                    MainCanvas.slotCount = slotCount;
                    MainCanvas.slotOrder = new byte[slotCount];
                    int slot = MainCanvas.slotCount;
                    while (slot-- > 0) {
                        MainCanvas.slotOrder[slot] = (byte)slot;
                    }
                    if ((MainCanvas.matchFlags & 0x2) != 0x0) {
                        MainCanvas.savedState = new byte[(MainCanvas.slotCount >> 2) * 18];
                    }
                    MainCanvas.STATE_FLAGS[12] = 0;
                }
                else {
                    statsPerSlot = 3;
                    // Knockout play keeps three stats per team: half the group teams advance, byes
                    // are added in and then cleared.
                    slotCount = (slotCount >> 1) + MainCanvas.extraSlots;
                    MainCanvas.extraSlots = 0;
                    // Flag 0x20 halves the remaining slots each round after groupRoundCount, stopping
                    // two rounds before the end; this needs matchDay set first. Example: level
                    // 4 with 16 teams at round 7 gives 8, and round 8 or later gives 4.
                    if ((MainCanvas.matchFlags & 0x20) != 0x0) {
                        if (MainCanvas.matchDay >= MainCanvas.matchDayCount - 2) {
                            MainCanvas.slotCount = slotCount >> MainCanvas.matchDayCount - 2 - MainCanvas.groupRoundCount;
                        }
                        else {
                            MainCanvas.slotCount = slotCount >> MainCanvas.matchDay - MainCanvas.groupRoundCount;
                        }
                        MainCanvas.slotOrder = new byte[MainCanvas.slotCount];
                    }
                    else {
                        MainCanvas.slotCount = slotCount;
                    }
                    if ((MainCanvas.matchFlags & 0x4) == 0x0) {
                        MainCanvas.STATE_FLAGS[12] = 1;
                    }
                    else {
                        MainCanvas.STATE_FLAGS[12] = 0;
                    }
                }
            }
            else {
                // Level 6 and above of these types is a plain 16-team, four-round knockout.
                statsPerSlot = 3;
                slotCount = 16;
                MainCanvas.slotCount = 16;
                MainCanvas.matchDayCount = 4;
                MainCanvas.visibleRows = 3;
                MainCanvas.STATE_FLAGS[12] = 1;
            }
            statsSize = slotCount * statsPerSlot;
        }
        else {
            // Type 1024: 16 teams over 15 rounds, with the season starting in its first half and a
            // 16-id exchange pool.
            if (MainCanvas.screenMode == 1024) {
                slotCount = 16;
                statsSize = 112;
                MainCanvas.matchDayCount = 15;
                MainCanvas.secondHalf = false;
                MainCanvas.exchangePool = new int[16];
                MainCanvas.slotOrder = new byte[16];
                int slot = 16;
                while (slot-- > 0) {
                    MainCanvas.slotOrder[slot] = (byte)slot;
                }
                MainCanvas.halfSwitchPending = false;
            }
            else {
                // Other leagues: level 6 and above use 20 teams over 38 rounds and set flag 0x4;
                // lower levels use 16 teams over 15 rounds.
                if (MainCanvas.selectedTab >= 6) {
                    slotCount = 20;
                    MainCanvas.matchDayCount = 38;
                    MainCanvas.matchFlags |= 0x4;
                }
                else {
                    slotCount = 16;
                    MainCanvas.matchDayCount = 15;
                }
                // saved flags (the home/away swap, bit 0x8) come back with the record
                if (flags != -1) {
                    MainCanvas.matchFlags = flags;
                }
                statsSize = slotCount * 7;
                MainCanvas.slotOrder = new byte[slotCount];
                int slot = slotCount;
                while (slot-- > 0) {
                    MainCanvas.slotOrder[slot] = (byte)slot;
                }
            }
            MainCanvas.slotCount = slotCount;
            MainCanvas.visibleRows = 0;
            MainCanvas.STATE_FLAGS[12] = 0;
        }
        // squadSize uses the local slot count, so knockout arrays hold every team that entered
        // even when fewer slots remain.
        MainCanvas.teamStats = new int[(MainCanvas.squadSize = slotCount + MainCanvas.extraSlots) * 3];
        MainCanvas.tableStats = new short[statsSize];
    }

    /**
     * Drops every competition array and clears the flags, so nothing from a previous competition
     * survives.
     */
    public static final void resetState() {
        MainCanvas.teamStats = null;
        MainCanvas.tableStats = null;
        MainCanvas.slotOrder = null;
        MainCanvas.pairTable = null;
        MainCanvas.pairResults = null;
        MainCanvas.savedState = null;
        MainCanvas.exchangePool = null;
        MainCanvas.sortedMarks = null;
        MainCanvas.matchFlags = 0;
        MainCanvas.halfSwitchPending = false;
        MainCanvas.secondHalf = false;
    }

    /**
     * Fills every slot except the user's with opponents read from a division list in archive "/m",
     * then loads each team's data from archive "/o". A list starts with a count byte followed by
     * 16-bit team ids.
     */
    public static final void loadBracket() {
        final int ownTeamId = MainCanvas.teamStats[MainCanvas.selectedTeam * 3];
        MainCanvas.openResource("/m");
        MainCanvas.loadDataBuffer(1511, 919);
        MainCanvas.closeResource();
        int divisionIndex;
        // Levels with no division mapping use list 6.
        if ((divisionIndex = getDivisionIndex()) == -1) {
            divisionIndex = 6;
        }
        int pos = MainCanvas.teamOffsets[divisionIndex] + 1;
        int poolSize;
        int[] pool;
        // With STATE_FLAGS[16] at 0 the whole list is the random pool; type 1024 first draws
        // slotCount distinct ids for exchangePool, marking each used entry -1.
        if (MainCanvas.STATE_FLAGS[16] == 0) {
            pool = new int[poolSize = MainCanvas.dataBuffer[MainCanvas.teamOffsets[divisionIndex]] & 0xFF];
            for (int i = 0; i < poolSize; ++i) {
                pool[i] = ((MainCanvas.dataBuffer[pos++] & 0xFF) << 8 | (MainCanvas.dataBuffer[pos++] & 0xFF));
            }
            if (MainCanvas.screenMode == 1024) {
                int slot = MainCanvas.slotCount;
                while (slot-- > 0) {
                    int pick;
                    int teamId;
                    do {
                        pick = MathUtil.nextInt(poolSize);
                    } while ((teamId = pool[pick]) == -1 || teamId == ownTeamId);
                    MainCanvas.exchangePool[slot] = teamId;
                    pool[pick] = -1;
                }
            }
        }
        else {
            // Otherwise ids are taken in list order, skipping the user's own id. Type 1024 fills
            // exchangePool first and puts the rest in the pool.
            final int listed = MainCanvas.dataBuffer[MainCanvas.teamOffsets[divisionIndex]] & 0xFF;
            int needed;
            if (MainCanvas.screenMode == 1024) {
                needed = MainCanvas.slotCount << 1;
            }
            else {
                needed = MainCanvas.squadSize;
            }
            pool = new int[poolSize = MainCanvas.squadSize - 1];
            // When a list holds more ids than needed (except list 6), reading starts just past the
            // listed ids.
            if (listed > needed && divisionIndex != 6) {
                pos += listed << 1;
            }
            for (int j = 0; j < needed - 1; ++j) {
                int teamId;
                while ((teamId = (MainCanvas.dataBuffer[pos++] & 0xFF) << 8 | (MainCanvas.dataBuffer[pos++] & 0xFF)) == ownTeamId) {}
                if (MainCanvas.screenMode != 1024) {
                    pool[j] = teamId;
                }
                else if (j < MainCanvas.slotCount) {
                    MainCanvas.exchangePool[j] = teamId;
                }
                else {
                    pool[j - MainCanvas.slotCount] = teamId;
                }
            }
        }
        MainCanvas.openResource("/o");
        MainCanvas.loadDataBuffer(0, 23252);
        MainCanvas.closeResource();
        int slot = MainCanvas.squadSize;
        while (slot-- > 0) {
            if (slot != MainCanvas.selectedTeam) {
                int pick;
                int teamId;
                // Rejection sampling: the pool must hold enough unused ids other than the user's
                // for every slot, or the loop never ends.
                do {
                    pick = MathUtil.nextInt(poolSize);
                } while ((teamId = pool[pick]) == -1 || teamId == ownTeamId);
                final int base = slot * 3;
                MainCanvas.teamStats[base] = teamId;
                MainCanvas.teamStats[base + 1] = (MainCanvas.dataBuffer[teamId] & 0xFF);
                // Each team's triple is its id, its byte at id, and a 24-bit value from bytes
                // id+113 to id+115; the last holds the five 4-bit ratings read by simulateMatch.
                MainCanvas.teamStats[base + 2] = ((MainCanvas.dataBuffer[teamId + 113] & 0xFF) << 16 | (MainCanvas.dataBuffer[teamId + 113 + 1] & 0xFF) << 8 | (MainCanvas.dataBuffer[teamId + 113 + 2] & 0xFF));
                MainCanvas.teamNames[slot] = readTeamName(teamId);
                pool[pick] = -1;
            }
        }
        MainCanvas.releaseBuffers();
    }

    /**
     * Maps a competition level to a division list index; unmapped levels return -1.
     */
    public static final int getDivisionIndex() {
        switch (MainCanvas.selectedTab) {
            case 0:
            case 2: {
                return 0;
            }
            case 3: {
                return 8;
            }
            case 6: {
                return 2;
            }
            case 7: {
                return 1;
            }
            case 8: {
                return 4;
            }
            case 9: {
                return 3;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Copies one team's name and stat triple into the caller's arrays; if it is the user's team,
     * selectedTeam follows it to the new slot.
     */
    public static final void copyTeamEntry(final int source, final int target, final String[] names, final int[] stats, final int ownIndex) {
        if (source == ownIndex) {
            MainCanvas.selectedTeam = target;
        }
        names[target] = MainCanvas.teamNames[source];
        final int sourceBase = source * 3;
        final int targetBase = target * 3;
        stats[targetBase] = MainCanvas.teamStats[sourceBase];
        stats[targetBase + 1] = MainCanvas.teamStats[sourceBase + 1];
        stats[targetBase + 2] = MainCanvas.teamStats[sourceBase + 2];
    }

    /**
     * Installs externally built team arrays without byes and allocates three table shorts per
     * slot.
     */
    public static final void initTeams(final int slotCount, final String[] teamNames, final int[] teamStats) {
        MainCanvas.slotCount = slotCount;
        MainCanvas.extraSlots = 0;
        MainCanvas.squadSize = MainCanvas.slotCount + MainCanvas.extraSlots;
        MainCanvas.teamNames = teamNames;
        MainCanvas.teamStats = teamStats;
        MainCanvas.tableStats = new short[slotCount * 3];
    }

    /**
     * Each team record holds a 16-bit relative offset at byte 149; the name is a length-prefixed
     * UTF string starting two bytes past that offset. Any read failure returns null. Example:
     * offset bytes 0 and 16 put the name 18 bytes after byte 149.
     */
    private static String readTeamName(final int teamId) {
        try {
            final int entry = teamId + 149;
            final int nameStart = entry + (((MainCanvas.dataBuffer[entry] & 0xFF) << 8 | (MainCanvas.dataBuffer[entry + 1] & 0xFF)) + 2);
            final int nameLength = ((MainCanvas.dataBuffer[nameStart] & 0xFF) << 8 | (MainCanvas.dataBuffer[nameStart + 1] & 0xFF)) + 2;
            return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(MainCanvas.dataBuffer, nameStart, nameLength)));
        }
        catch (Throwable t) {
            return null;
        }
    }

    /**
     * Loads names once, only while teamNames is null; the team ids in teamStats must already be
     * set.
     */
    public static final void loadTeamNames() {
        if (MainCanvas.teamNames != null) {
            return;
        }
        MainCanvas.openResource("/o");
        MainCanvas.loadDataBuffer(0, 23252);
        MainCanvas.closeResource();
        MainCanvas.teamNames = new String[MainCanvas.squadSize];
        for (int i = 0; i < MainCanvas.squadSize; ++i) {
            MainCanvas.teamNames[i] = readTeamName(MainCanvas.teamStats[i * 3]);
        }
        MainCanvas.releaseBuffers();
    }

    /**
     * Simulates a result from team ratings. result must be zeroed: goals go in slots 0 and 1, and
     * each goal increments one of slots 4 to 6 (home) or 7 to 9 (away).
     */
    public static final void simulateMatch(final int home, final int away, final int[] result) {
        final int homeRatings = MainCanvas.teamStats[home * 3 + 2];
        final int awayRatings = MainCanvas.teamStats[away * 3 + 2];
        // Strength is 5 plus the five 4-bit ratings, so it runs from 5 to 80.
        int homeStrength = 5;
        int awayStrength = 5;
        for (int i = 0; i < 5; ++i) {
            homeStrength += (homeRatings >> (i << 2) & 0xF);
            awayStrength += (awayRatings >> (i << 2) & 0xF);
        }
        int bonus;
        // A roll of 5 on MathUtil.nextInt(6) allows up to two extra winning goals.
        if (MathUtil.nextInt(6) == 5) {
            bonus = MathUtil.nextInt(3);
        }
        else {
            bonus = 0;
        }
        int roll;
        int awayGoals;
        int homeGoals;
        // The roll range is 1.5 times the combined strength: the home share gives a home win, the
        // away share an away win, and the remaining third a draw. Example: strengths 40 and 20
        // split a range of 90 as 40, 20 and 30.
        if ((roll = MathUtil.nextInt(homeStrength + awayStrength + (homeStrength + awayStrength >> 1))) < homeStrength) {
            // The loser scores 0 or 1, and the winner scores one more than that plus a random
            // extra capped by 3 - loser + bonus.
            homeGoals = (awayGoals = MathUtil.nextInt(2)) + 1 + MathUtil.nextInt(3 - awayGoals + bonus);
        }
        else if (roll < homeStrength + awayStrength) {
            awayGoals = (homeGoals = MathUtil.nextInt(2)) + 1 + MathUtil.nextInt(3 - homeGoals + bonus);
        }
        else {
            awayGoals = homeGoals = MathUtil.nextInt(2);
        }
        result[0] = homeGoals;
        result[1] = awayGoals;
        if (homeGoals != 0) {
            while (homeGoals-- > 0) {
                result[4 + MathUtil.nextInt(3)]++;
            }
        }
        if (awayGoals != 0) {
            while (awayGoals-- > 0) {
                result[7 + MathUtil.nextInt(3)]++;
            }
        }
    }

    /**
     * Saves the competition to its own record ("lg", "sc", "cup" or "uefa"). Layout: level and a
     * flag nibble, round, flags, selected team, then 16-bit ids for every team, then type-specific
     * data, then a count byte and four bytes per extra value.
     */
    public static final void saveProgress() {
        int extraCount;
        if (MainCanvas.sortedMarks == null) {
            extraCount = 0;
        }
        else {
            extraCount = MainCanvas.sortedMarks.length;
        }
        // Example: 16 teams and no extras give 4 + 32 + 1 = 37 header bytes before the
        // type-specific data.
        int headerSize = 4 + (MainCanvas.squadSize << 1) + 1 + (extraCount << 2);
        int recordSize;
        int maskBit;
        String s;
        // Leagues add six bytes per slot. Type 1024 adds 16-bit exchangePool ids, a half marker byte
        // and six bytes per slot. Cups add head-to-head bytes and records in group play, or the
        // optional ranking and three bytes per team in knockout play.
        if (MainCanvas.screenMode == 256) {
            recordSize = headerSize + MainCanvas.slotCount * 6;
            maskBit = 1;
            s = "lg";
        }
        else if (MainCanvas.screenMode == 1024) {
            recordSize = headerSize + ((MainCanvas.slotCount << 3) + 1);
            maskBit = 4;
            s = "sc";
        }
        else {
            if ((MainCanvas.matchFlags & 0x1) != 0x0) {
                if ((MainCanvas.matchFlags & 0x2) != 0x0) {
                    headerSize += MainCanvas.savedState.length;
                }
                recordSize = headerSize + MainCanvas.slotCount * 6;
            }
            else {
                if ((MainCanvas.matchFlags & 0x20) != 0x0) {
                    headerSize += MainCanvas.slotOrder.length;
                }
                recordSize = headerSize + MainCanvas.squadSize * 3;
            }
            if (MainCanvas.screenMode == 512) {
                maskBit = 2;
                s = "cup";
            }
            else {
                maskBit = 8;
                s = "uefa";
            }
        }
        final byte[] data = new byte[recordSize];
        int pos = 1;
        // The level goes in the high nibble and STATE_FLAGS[2] in the low nibble; loadProgress
        // splits them the same way.
        data[0] = (byte)(((MainCanvas.selectedTab & 0xF) << 4) + MainCanvas.STATE_FLAGS[2]);
        data[pos++] = (byte)MainCanvas.matchDay;
        data[pos++] = MainCanvas.matchFlags;
        data[pos++] = (byte)MainCanvas.selectedTeam;
        for (int j = 0; MainCanvas.squadSize != j; ++j) {
            final int base = j * 3;
            data[pos++] = (byte)(MainCanvas.teamStats[base] >> 8);
            data[pos++] = (byte)MainCanvas.teamStats[base];
        }
        if (MainCanvas.screenMode == 256) {
            pos = writeTeamRecords(data, pos);
            MainCanvas.leagueRecordSize = recordSize;
        }
        else if (MainCanvas.screenMode == 1024) {
            for (int k = 0; MainCanvas.slotCount != k; ++k) {
                data[pos++] = (byte)(MainCanvas.exchangePool[k] >> 8);
                data[pos++] = (byte)MainCanvas.exchangePool[k];
            }
            // A marker of 15 means the second half; loadProgress checks for exactly that value.
            if (MainCanvas.secondHalf) {
                data[pos++] = 15;
            }
            else {
                data[pos++] = 0;
            }
            pos = writeTeamRecords(data, pos);
            MainCanvas.scRecordSize = recordSize;
        }
        else {
            pos = MainCanvas.serializeState(data, pos);
            if (MainCanvas.screenMode == 512) {
                MainCanvas.cupRecordSize = recordSize;
            }
            else {
                MainCanvas.uefaRecordSize = recordSize;
            }
        }
        data[pos++] = (byte)extraCount;
        for (int l = 0; extraCount != l; ++l) {
            data[pos++] = (byte)(MainCanvas.sortedMarks[l] >> 24);
            data[pos++] = (byte)(MainCanvas.sortedMarks[l] >> 16);
            data[pos++] = (byte)(MainCanvas.sortedMarks[l] >> 8);
            data[pos++] = (byte)MainCanvas.sortedMarks[l];
        }
        // The mask bit and size field are set before saveConfig so the header lists the new
        // record.
        MainCanvas.saveFlags |= maskBit;
        MainCanvas.saveRecord(s, data, recordSize);
        saveConfig();
    }

    /**
     * Deletes the current type's record, or all four records, clearing each one's mask bit and
     * size before rewriting the header.
     */
    public static final void clearSavedData(final boolean all) {
        if (MainCanvas.screenMode == 512 || all) {
            MainCanvas.saveFlags &= 0xFFFFFFFD;
            MainCanvas.cupRecordSize = 0;
            MainCanvas.deleteRecord("cup");
        }
        if (MainCanvas.screenMode == 256 || all) {
            MainCanvas.saveFlags &= 0xFFFFFFFE;
            MainCanvas.leagueRecordSize = 0;
            MainCanvas.deleteRecord("lg");
        }
        if (MainCanvas.screenMode == 1024 || all) {
            MainCanvas.saveFlags &= 0xFFFFFFFB;
            MainCanvas.scRecordSize = 0;
            MainCanvas.deleteRecord("sc");
        }
        if (MainCanvas.screenMode == 2048 || all) {
            MainCanvas.saveFlags &= 0xFFFFFFF7;
            MainCanvas.uefaRecordSize = 0;
            MainCanvas.deleteRecord("uefa");
        }
        saveConfig();
    }

    /**
     * Returns a group label while in group play before groupRounds. Otherwise fraction 1 gives
     * text 74 alone, and larger fractions give "1/n " plus text 74 with a leg suffix chosen by
     * flag 0x8 when flag 0x4 is set. Example: fraction 4 gives "1/4 " first.
     */
    public static final String getStatusText(final int fraction, final int groupRounds, final String groupName) {
        if ((MainCanvas.matchFlags & 0x1) != 0x0 && MainCanvas.matchDay < groupRounds) {
            return new StringBuffer().append(MainCanvas.TEXT_TABLE[79]).append(" - ").append(groupName).toString();
        }
        if (fraction == 1) {
            return MainCanvas.TEXT_TABLE[74];
        }
        final String string = new StringBuffer().append("1/").append(String.valueOf(fraction)).append(' ').append(MainCanvas.TEXT_TABLE[74]).toString();
        if ((MainCanvas.matchFlags & 0x4) != 0x0) {
            if ((MainCanvas.matchFlags & 0x8) != 0x0) {
                return new StringBuffer().append(string).append(" - ").append(MainCanvas.TEXT_TABLE[78]).toString();
            }
            return new StringBuffer().append(string).append(" - ").append(MainCanvas.TEXT_TABLE[77]).toString();
        }
        else {
            return string;
        }
    }

    /**
     * Restores a competition saved by saveProgress: it reads the header, re-derives sizes through
     * initSession, reloads team data from archive "/o", reads the body, then re-ranks the table.
     */
    public static final void loadProgress() {
        int pos = 0;
        byte[] data;
        if (MainCanvas.screenMode == 512) {
            data = MainCanvas.loadRecord("cup");
        }
        else if (MainCanvas.screenMode == 256) {
            data = MainCanvas.loadRecord("lg");
        }
        else if (MainCanvas.screenMode == 1024) {
            data = MainCanvas.loadRecord("sc");
        }
        else {
            data = MainCanvas.loadRecord("uefa");
        }
        // Byte 0 is read twice: its high nibble gives the level and its low nibble the flag value.
        MainCanvas.selectedTab = (data[0] & 0xF0) >> 4;
        MainCanvas.STATE_FLAGS[2] = (data[pos++] & 0xF);
        MainCanvas.matchDay = (data[pos++] & 0xFF);
        // matchDay is read before initSession because slot halving under flag 0x20 depends on
        // it.
        initSession(MainCanvas.matchFlags = data[pos++]);
        MainCanvas.selectedTeam = (data[pos++] & 0xFF);
        MainCanvas.openResource("/o");
        MainCanvas.loadDataBuffer(0, 23252);
        MainCanvas.closeResource();
        MainCanvas.teamNames = new String[MainCanvas.squadSize];
        for (int i = 0; MainCanvas.squadSize != i; ++i) {
            final int teamId = (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF);
            final int base = i * 3;
            MainCanvas.teamStats[base] = teamId;
            MainCanvas.teamStats[base + 1] = (MainCanvas.dataBuffer[teamId] & 0xFF);
            MainCanvas.teamStats[base + 2] = ((MainCanvas.dataBuffer[teamId + 113] & 0xFF) << 16 | (MainCanvas.dataBuffer[teamId + 113 + 1] & 0xFF) << 8 | (MainCanvas.dataBuffer[teamId + 113 + 2] & 0xFF));
            MainCanvas.teamNames[i] = readTeamName(teamId);
        }
        MainCanvas.releaseBuffers();
        // Cup types read head-to-head bytes and records in group play, or the optional ranking and
        // three table bytes per team in knockout play, in the same order saveProgress wrote them.
        if ((MainCanvas.screenMode & 0xA00) != 0x0) {
            if ((MainCanvas.matchFlags & 0x1) != 0x0) {
                if ((MainCanvas.matchFlags & 0x2) != 0x0) {
                    for (int j = 0; j < MainCanvas.savedState.length; ++j) {
                        MainCanvas.savedState[j] = data[pos++];
                    }
                }
                pos = readTeamRecords(data, pos);
            }
            else {
                if ((MainCanvas.matchFlags & 0x20) != 0x0) {
                    for (int k = 0; k < MainCanvas.slotOrder.length; ++k) {
                        MainCanvas.slotOrder[k] = data[pos++];
                    }
                }
                for (int l = 0; MainCanvas.squadSize != l; ++l) {
                    final int base = l * 3;
                    MainCanvas.tableStats[base] = (short)(data[pos++] & 0xFF);
                    MainCanvas.tableStats[base + 1] = (short)(data[pos++] & 0xFF);
                    MainCanvas.tableStats[base + 2] = (short)(data[pos++] & 0xFF);
                }
            }
        }
        else {
            // Type 1024 also restores the exchangePool pool, which initSession allocated, and the
            // half marker.
            if (MainCanvas.screenMode != 256) {
                for (int slot = 0; MainCanvas.slotCount != slot; ++slot) {
                    MainCanvas.exchangePool[slot] = ((data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF));
                }
                if (data[pos++] == 15) {
                    MainCanvas.secondHalf = true;
                }
            }
            pos = readTeamRecords(data, pos);
        }
        final int extraCount;
        // A count of 0 leaves sortedMarks null, as initSession set it.
        if ((extraCount = (data[pos++] & 0xFF)) != 0) {
            MainCanvas.sortedMarks = new int[extraCount];
            for (int e = 0; extraCount != e; ++e) {
                MainCanvas.sortedMarks[e] = ((data[pos++] & 0xFF) << 24 | (data[pos++] & 0xFF) << 16 | (data[pos++] & 0xFF) << 8 | (data[pos++] & 0xFF));
            }
        }
        // Rankings are not saved, so they are rebuilt: per group of four in group play, or across
        // the whole table for leagues.
        if ((MainCanvas.matchFlags & 1) != 0) {
            final int groups = MainCanvas.slotCount >> 2;
            for (int group = 0; groups != group; ++group) {
                final int start;
                sortRankings(start = group << 2, start + 4);
            }
            return;
        }
        if ((MainCanvas.screenMode & 0x500) != 0x0) {
            sortRankings(0, MainCanvas.slotCount);
            // Recomputes halfSwitchPending for a finished type 1024 half, using the same positions as
            // playRound.
            if (MainCanvas.screenMode == 1024 && MainCanvas.matchDay == MainCanvas.matchDayCount && ((!MainCanvas.secondHalf && (MainCanvas.slotOrder[0] == MainCanvas.selectedTeam || MainCanvas.slotOrder[1] == MainCanvas.selectedTeam)) || (MainCanvas.secondHalf && (MainCanvas.slotOrder[15] == MainCanvas.selectedTeam || MainCanvas.slotOrder[14] == MainCanvas.selectedTeam)))) {
                MainCanvas.halfSwitchPending = true;
            }
        }
    }

    /**
     * Draws the logo image at the given point and anchor.
     */
    public static final void drawLogo(final int x, final int y, final int anchor) {
        MainCanvas.screenGraphics.drawImage(MainCanvas.logoImage, x, y, anchor);
    }
}
