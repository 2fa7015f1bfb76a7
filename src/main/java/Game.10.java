import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The core canvas of the game.
 */

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {

    /**
     * The screen width.
     */
    private static int screenWidth = 128;

    /**
     * The screen height.
     */
    private static int screenHeight = 160;

    /**
     * This is the Graphics object that is currently drawn to.
     */
    public static Graphics screenGraphics2 = null;

    /**
     * This is the Graphics object of the off-screen buffer.
     */
    protected static Graphics screenGraphics;

    private static Image background;

    public static Renderer[] fonts;

    /**
     * The frame counter.
     */
    private static int frameCounter;

    /**
     * The frame counter 2.
     */
    public static int frameCounter2;

    /* Text entry variables */
    private static String creditText;
    private static int creditX;

    /* Character mapping */
    private static String[] charSet;
    private static int[] columnOffsets;
    private static int[] iconOffsets;

    /* Game play variables */
    public static Board[] players;
    private static int mode2;
    public static int gameMode;
    public static int difficulty;
    private static boolean paused;
    private static int fadeStep;
    private static int fadeTarget;
    private static int selectedSlot;
    public static int activePlayer;
    public static int currentPlayer;
    private static boolean fullScreen;
    private static int lastKey;
    private static long lastTime;
    private static long startTime;
    private static int tally;
    private static int animTimer2;
    public static int boardCursorX;
    public static int boardCursorY;
    private static boolean firstRun;
    private static boolean boardReady;
    private static boolean needsRedraw;
    private static int dirtyCount;

    /* Level data */
    private static int[][] levelGrid;
    /**
     * Per player, five piece tallies indexed by 5 minus the piece value, so column 0 counts value
     * 5 and column 4 counts value 1.
     */
    private static int[][] scores;

    /* Page variables */
    private static int totalPages;
    private static int[] pageStarts;
    private static int selectedIndex2;
    private static String statusText;
    private static String currentText;
    private static int menuDelay;
    private static int nextState;
    private static boolean cancelRequested;
    private static boolean exiting;

    /* Current level */
    private static int[] boardColorsRed;
    private static int[] boardColorsBlue;
    private static int levelCount;
    private static int itemIndex;
    private static int levelIndex;
    private static int[] boardOwner;
    private static int[] pageCounts;
    private static short[] shortTable;

    /* Display variables */
    private static String[] defaultLabels;
    private static String[] labels2;
    private static boolean soundOn;

    /* Transition variables */
    private static int transitionStep;
    private static int dirtyFlags;
    private static boolean forceRedraw;
    private static boolean vibrationOn;

    /**
     * Scroll offsets
     */
    public static int scrollX, scrollY;

    /**
     * Draws the card preview.
     *
     * @param password the id of the title string. It won't be shown if this is -1.
     * @param isFull   not used.
     */
    private static void drawCardPreview(int password, boolean isFull) {
        setClipRect(0, 0, 128, screenHeight);
        // Draws the full background image.
        fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);
        fonts[17].drawSprite(screenGraphics2, 48, 0, 0, 0);
        setClipRect(0, 0, 128, screenHeight);
        fonts[18].drawSprite(screenGraphics2, 11, 5, 19, 0);
        fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);
        if (password != -1) {
            fonts[2].setFrame(0);
            fonts[2].drawString(screenGraphics2, getString(password), 4, 4, 4);
        }
    }

    /**
     * Draws the text entry screen.
     *
     * @param frameCount the selected character or button
     */
    private static void drawMainMenu(int frameCount) {
        // The static layer is painted into the off-screen buffer only while bit 1 of dirtyFlags is
        // set. The Graphics target is swapped and restored around this, then the bit is cleared so
        // later frames skip the work.
        if ((dirtyFlags & 1) != 0) {
            Graphics graphics = screenGraphics2;
            setGraphics(screenGraphics);
            setClipRect(0, 0, 128, 160);

            /** Draws the full background image */
            fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);

            /** Draws the frame */
            setClipRect(0, 0, 128, screenHeight);
            fonts[17].drawSprite(screenGraphics2, 48, 0, 0, 0);
            fonts[18].drawSprite(screenGraphics2, 0, 5, 35, 0);
            fonts[18].drawSprite(screenGraphics2, 1, 64, 31, 1);
            fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);

            /** Draws the menu title */
            fonts[2].setFrame(0);
            fonts[2].drawString(screenGraphics2, getString(74), 4, 4, 4);

            /** Draws the character grid */
            setClipRect(0, 0, 128, screenHeight);
            // The grid and the options are added to the buffer only when needsRedraw is also set.
            if (needsRedraw) {
                // Ten characters per row, 11 pixels apart, with rows 13 pixels apart starting at
                // (10, 51). Index 23 lands at (43, 77).
                for (int i = 0; i <= charSet.length - 1; i++) {
                    fonts[2].drawString(
                            screenGraphics2,
                            charSet[i],
                            10 + i % 10 * 11,
                            51 + i / 10 * 13,
                            4);
                }
                // The two icon buttons take the grid slots right after the last character.
                for (int j = 0; j < 2; j++) {
                    fonts[22].drawSprite(
                            screenGraphics2, j + 2, 10 + (charSet.length + j) % 10 * 11 + 2,
                            51 + (charSet.length + j) / 10 * 13 + 9, 0);
                }

                /** Draws the menu options */
                fonts[2].setFrame(0);
                fonts[2].drawString(screenGraphics2, getString(1), 35, 115, 4);
                fonts[2].setFrame(3);
                fonts[2].drawString(screenGraphics2, getString(10), 70, 115, 4);
            }
            setGraphics(graphics);
            dirtyFlags &= ~1;
        }

        /** Draws the full background image */
        screenGraphics2.drawImage(background, 0, 0, 0);

        /** Draws the entered text */
        fonts[2].drawString(screenGraphics2, creditText, 60, 31, 1);

        /** Places the cursor behind the entered characters */
        int i = 60 - Renderer.getWidth() / 2;
        // The text is centred on x = 60, so its left edge is 60 minus half the width read above.
        // The width read after setting the prefix up to creditX is then added. A 40-pixel text
        // with a 12-pixel prefix puts the cursor at x = 52.
        fonts[2].setText(creditText.substring(0, creditX));
        int x2 = i + Renderer.getWidth();

        /** Draws the cursor blinking */
        if (frameCounter % 20 > 10) {
            // The underline shows on frames 11 to 19 of every 20, which makes it blink.
            screenGraphics2.setColor(0);
            screenGraphics2.drawLine(x2, 39, x2 + 6, 39);
        }

        /** Highlights the selected character or button */
        if (frameCount <= 46) {
            // Values 0 to 44 are characters, 45 and 46 the two icon buttons, and 47 and 48 the two
            // options at the bottom.
            fonts[18].drawSprite(
                    screenGraphics2, 2, 10 + frameCount % 10 * 11, 51 + frameCount / 10 * 13 - 1, 0);
            if (frameCount < 45) {
                fonts[2].drawString(
                        screenGraphics2,
                        charSet[frameCount],
                        10 + frameCount % 10 * 11,
                        51 + frameCount / 10 * 13,
                        4);
            } else {
                // The icon frame (2 or 3) and its slot follow the same mapping as the grid drawing
                // above.
                fonts[22].drawSprite(
                        screenGraphics2, frameCount + 2 - 45, 10 + (charSet.length + frameCount - 45) % 10 * 11 + 2,
                        51 + (charSet.length + frameCount - 45) / 10 * 13 + 9, 0);
            }
        } else if (frameCount == 47) {
            fonts[18].drawSprite(screenGraphics2, 16, 22, 114, 0);
        } else if (frameCount == 48) {
            fonts[18].drawSprite(screenGraphics2, 16, 66, 114, 0);
        }
    }

    /**
     * Counts the pieces of every player still in play by value and adds their values to the player's score.
     */
    private static void computeScores() {
        for (int i = 0; i < players.length; i++) {
            for (int j = 0; j < 5; j++) {
                scores[i][j] = 0;
            }
        }
        int[] values = new int[21];
        for (int i = 0; i < players.length; i++) {
            int count = 0;
            // Finished players, and those isSpecialCell reports for this gameMode, get no score
            // and keep all-zero tallies.
            if (!players[i].checkFinished() && !players[i].isSpecialCell(gameMode)) {
                for (int j = 0; j < 21; j++) {
                    values[j] = -1;
                }
                for (int j = 0; j < 21; j++) {
                    if (players[i].cells[j].state == 0 && players[i].cells[j].placed) {
                        values[count] = Board.cellValue(players[i].cells[j]);
                        // count stops at 19, so from the twentieth matching cell on, each value
                        // overwrites values[19]. The sort below covers only the first count
                        // entries.
                        if (count < 19) {
                            count++;
                        }
                    }
                }
                // Sorts the collected values in ascending order
                for (int j = 0; j < count; j++) {
                    for (int k = count - 1; k > j; k--) {
                        if (values[j] > values[k]) {
                            int swap = values[j];
                            values[j] = values[k];
                            values[k] = swap;
                        }
                    }
                }
                // The cap keeps the loop inside the 21-entry values array. The values are sorted
                // ascending, so the smallest are taken first: with limit 3 and values 4, 1, 5, 2
                // the score grows by 1 + 2 + 4 = 7.
                int limit;
                if ((limit = players[i].settings.pieceLimit) > 21) {
                    limit = 21;
                }
                for (int j = 0; j < limit; j++) {
                    // Slots never filled keep -1, so they add nothing to the score and match no
                    // case below.
                    if (values[j] >= 0) {
                        players[i].score += values[j];
                    }
                    // Value 5 is tallied in column 0 and value 1 in column 4, so the columns run
                    // from highest value to lowest.
                    switch (values[j]) {
                        case 1:
                            scores[i][4]++;
                            break;
                        case 2:
                            scores[i][3]++;
                            break;
                        case 3:
                            scores[i][2]++;
                            break;
                        case 4:
                            scores[i][1]++;
                            break;
                        case 5:
                            scores[i][0]++;
                            break;
                        default:
                            break;
                    }
                }
                // The score is only added to here, never reset, so each call raises it again. The
                // bonus is added once per counted player.
                players[i].score += players[i].bonus;
            }
        }
    }

    /**
     * Draws the card details.
     *
     * @param frameCount the index of the shown player
     */
    private static void drawCardDetail(int frameCount) {
        // activePlayer is reset on every call.
        activePlayer = 0;
        if ((dirtyFlags & 1) != 0) {
            Graphics graphics = screenGraphics2;
            setGraphics(screenGraphics);
            setClipRect(0, 0, 128, screenHeight);
            /**
             * Draws the full background image
             */
            fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);
            fonts[17].drawSprite(screenGraphics2, 48, 0, 0, 0);
            fonts[2].setFrame(0);
            fonts[2].drawString(screenGraphics2, getString(189), 4, 4, 4);

            fonts[18].drawSprite(screenGraphics2, 11, 6, 23, 0);
            fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);
            fonts[2].setFrame(0);
            setGraphics(graphics);
            dirtyFlags &= ~1;
        }

        /**
         * Draws the full background image
         */
        screenGraphics2.drawImage(background, 0, 0, 0);

        /**
         * Draws the card names
         */
        if (players[gameMode == 1 ? frameCount - 4 : frameCount].isSpecialCell(gameMode)) {
            // In gameMode 1, frameCount is offset by 4, so frameCount 4 shows players[0]. The same
            // shift applies to levelGrid below.
            String string = labels2[players[gameMode == 1 ? frameCount - 4 : frameCount].index];
            String string1 = defaultLabels[players[gameMode == 1 ? frameCount - 4 : frameCount].index];
            // Special cards get two lines, at y 31 and 43. Other cards get one line at y 37,
            // midway between them.
            fonts[2].drawStringAlt(screenGraphics2, string, 64, 43, 3);
            fonts[2].drawStringAlt(screenGraphics2, string1, 64, 31, 3);
        } else {
            String string2 = labels2[players[gameMode == 1 ? frameCount - 4 : frameCount].index];
            fonts[2].drawString(screenGraphics2, string2, 64, 37, 3);
        }

        /**
         * Draws the small arrows pulsing
         */
        fonts[17].drawFrame(
                screenGraphics2, 1, frameCounter2 % (3 * 5) > 5 ? (frameCounter2 % (3 * 5) > 10 ? 2 : 1) : 0, Metrics.x, 31, 0);
        // Both arrows use frameCounter2 % 15: frame 0 for 0 to 5, frame 1 for 6 to 10, and frame 2
        // for 11 to 14.
        fonts[17].drawFrame(
                screenGraphics2, 0, frameCounter2 % (3 * 5) > 5 ? (frameCounter2 % (3 * 5) > 10 ? 2 : 1) : 0, Metrics.y, 31, 0);

        /**
         * Draw the card info
         */
        for (int i = 0; i < 5; i++) {
            // Entries 0 to 4 of the player's levelGrid row pair with strings 69 to 73, 9 pixels
            // apart. Entries 5 to 7 follow below.
            fonts[2].drawString(screenGraphics2,
                    " " + getString(i + 69), 6, 57 + i * 9, 20);
            fonts[2].drawString(screenGraphics2, "x", 107, 57 + i * 9, 24);
            fonts[2].drawString(screenGraphics2,
                    "" + levelGrid[gameMode == 1 ? frameCount - 4 : frameCount][i], 119, 57 + i * 9, 24);
        }
        drawText(2, getString(74), 6, 106, 95, 10, true, 4);
        fonts[2].drawString(screenGraphics2,
                "" + levelGrid[gameMode == 1 ? frameCount - 4 : frameCount][5], 119, 106, 24);
        drawText(2, getString(75), 6, 115, 95, 10, true, 4);
        fonts[2].drawString(screenGraphics2,
                "" + levelGrid[gameMode == 1 ? frameCount - 4 : frameCount][6], 119, 115, 24);
        fonts[2].drawString(screenGraphics2, getString(76), 6, 124, 20);
        fonts[2].drawString(screenGraphics2,
                "" + levelGrid[gameMode == 1 ? frameCount - 4 : frameCount][7], 119, 124, 24);
    }

    /**
     * Draws the scrolled board, the pieces of players with nothing cleared, the scroll arrows and
     * the current player's label.
     */
    private static void drawBoard(int xPos, int yPos) {
        // Background, soft keys, HUD and the cursor reset happen only on a full redraw.
        if (needsRedraw) {
            screenGraphics2.setClip(0, 0, 128, 160);
            /**
             * Draws the full background image
             */
            screenGraphics2.drawImage(background, 0, 0, 0);
            setSoftKeys(-1, -9, false);
            paintSoftKeys();
            boardCursorX = 0;
            boardCursorY = 0;
            Game.paintHud(screenGraphics2);
        }
        /**
         * Draws the game board
         */
        if (gameMode != 1) {
            // The sprite starts one pixel left of the 100 by 100 clip. scrollX and scrollY slide
            // it under the clip.
            setClipRect(14, yPos + 1, 100, 100);
            fonts[23].drawSprite(screenGraphics2, 0, 13 - scrollX, yPos - scrollY, 0);
        } else {
            setClipRect(14, yPos + 1, 100, 100);
            fonts[23].drawSprite(screenGraphics2, 1, 13 - scrollX, yPos - scrollY, 0);
        }

        /**
         * Draws the players' pieces
         */
        for (int j = 0; j < players.length; j++) {
            // Players with cleared cells are not drawn; eraseCleared is called for them instead.
            if (players[j].clearedCount == 0) {
                // Cells are 10 pixels. In gameMode 1 pieces are shifted by (4, 2).
                int k = 13 - scrollX + players[j].row * 10;
                int l = yPos - scrollY + players[j].column * 10;
                if (gameMode == 1) {
                    k += 4;
                    l += 2;
                }
                fonts[24].drawSprite(screenGraphics2, 2 + players[j].index, k, l, 0);
            } else {
                fonts[24].setFrame(players[j].index);
                players[j].eraseCleared();
            }
        }

        /**
         * Draws the pulsing scroll arrows
         */
        int cursorOffset;
        // In the second half of each 30-frame cycle the offset is frameCounter2 / 5 % 3 (0 to 2).
        // In the first half it is 3 minus that (1 to 3).
        if (frameCounter2 % 30 > 14) {
            cursorOffset = frameCounter2 / 5 % 3;
        } else {
            cursorOffset = 3 - frameCounter2 / 5 % 3;
        }
        // The scroll limit is 44 in gameMode 1 and 100 otherwise. The right arrow shows while
        // scrollX is at most limit - 1.
        if (scrollX <= (gameMode == 1 ? 44 : 100) - 1) {
            fonts[17].drawSprite(screenGraphics2, 43, cursorOffset + 102, 44, 0);
        }
        if (scrollX != 0) {
            fonts[17].drawSprite(screenGraphics2, 42, 16 - cursorOffset, 44, 0);
        }
        if (scrollY != 0) {
            fonts[17].drawSprite(screenGraphics2, 44, 57, 5 - cursorOffset, 0);
        }
        // The down arrow shows only while scrollY is below limit - 1, which is below 43 in
        // gameMode 1.
        if (scrollY != (gameMode == 1 ? 44 : 100) - 1) {
            if (scrollY <= (gameMode == 1 ? 44 : 100) - 1) {
                fonts[17].drawSprite(screenGraphics2, 45, 57, cursorOffset + 93, 0);
            }
        }
        // The clip keeps the player label inside a 30 by 10 box.
        screenGraphics2.setClip(18, 104, 30, 10);
        fonts[8].drawSprite(screenGraphics2, 4, 0, 103, 0);
        drawText(2, labels2[players[currentPlayer].index], 18, 106, 30, 10, true, 4);
    }

    /**
     * Selects the next available card.
     */
    private static void selectNextAvailableCard() {
        // The search starts after currentPlayer and wraps modulo players.length. The per-turn
        // counters are reset before it.
        int k = players.length;
        int index = (currentPlayer + 1) % k;
        animTimer2 = 0;
        tally = 0;
        dirtyCount = 0;
        boardReady = false;
        firstRun = true;
        do {
            // Skipped are finished players, and special-cell players whose checkFinished is true.
            if (players[index].finished
                    || (players[index].isSpecialCell(gameMode)) && players[index].checkFinished()) {
                index = (index + 1) % k;
                // The search ends without a pick only on coming back to currentPlayer while it is
                // finished. Screen 5 follows.
                if (currentPlayer == index && players[index].finished) {
                    break;
                }
            } else {
                selectScreen(index);
                return;
            }
        } while (true);
        changeScreen(5);
    }

    /**
     * Selects the next playable card.
     */
    private static void selectNextPlayableCard() {
        int k = players.length;
        int index = (currentPlayer + 1) % k;
        animTimer2 = 0;
        tally = 0;
        dirtyCount = 0;
        boardReady = false;
        firstRun = true;
        do {
            // Unlike selectNextAvailableCard, a player is skipped only when boardOwner[index] is
            // also 1.
            if ((players[index].finished
                    || (players[index].isSpecialCell(gameMode)) && players[index].checkFinished()) && (boardOwner[index] == 1)) {
                index = (index + 1) % k;
                if (currentPlayer == index && players[index].finished) {
                    break;
                }
            } else {
                selectScreen(index);
                return;
            }
        } while (true);
        changeScreen(5);
    }

    /**
     * @param rgbValue the color; only its lower 24 bits are used
     */
    public static void setDrawColor2(int rgbValue) {
        // The upper 8 bits are dropped, so an ARGB value can be passed.
        screenGraphics2.setColor(rgbValue & 0xFFFFFF);
    }

    /**
     * @param graphics
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Manages the level select screen.
     *
     * @param event the event.
     */
    private void handleLevelSelect(int event) {
        /**
         * Initializes the level select screen
         */
        if (event == 0) {
            setSoftKeys(-1, 2, false);
            mode2 = 1;
            lastTime = 0L;
            selectedSlot = 0;
            needsRedraw = true;
            dirtyFlags |= 1;
        }

        /**
         * Game is finishing.
         */
        if (event == 3) {
            pageStarts[2] = selectedIndex2;
        }

        /**
         * Updates the level select screen
         */
        int i;
        if (event == 1) {
            // Key 19 cancels by setting menuDelay to 4 and nextState to 8 for updateTransition.
            // Drawing is skipped while menuDelay is 4.
            if ((i = findReleasedKey()) == 19) {
                cancelRequested = true;
                playTone(1, -1, false);
                menuDelay = 4;
                nextState = 8;
            } else if (isOccupied(3) || isOccupied(10)) {
                if (selectedSlot > 0) {
                    needsRedraw = true;
                    selectedSlot--;
                    playTone(1, -1, false);
                }
            } else if (isOccupied(4) || isOccupied(12)) {
                // selectedSlot runs from 0 to 36. The 37 entries are shown as 1/37 to 37/37, each
                // with string 161 + slot.
                if (selectedSlot < 36) {
                    playTone(1, -1, false);
                    selectedSlot++;
                    needsRedraw = true;
                }
            }
            // These clamps hold the range even if selectedSlot arrives out of range.
            if (selectedSlot < 0) {
                selectedSlot = 0;
            }
            if (selectedSlot > 36) {
                selectedSlot = 36;
            }
            updateTransition(true);
        }

        /**
         * Draws the level select screen
         */
        if (event == 2) {
            if (menuDelay == 4) {
                return;
            }
            // Nothing is drawn unless needsRedraw or forceRedraw is set.
            if (!needsRedraw && !forceRedraw) {
                return;
            }
            if (!exiting) {
                if ((dirtyFlags & 1) != 0) {
                    Graphics graphics = screenGraphics2;
                    setGraphics(screenGraphics);
                    fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);
                    drawCardPreview(90, true);
                    setGraphics(graphics);
                    dirtyFlags &= ~1;
                }
                screenGraphics2.drawImage(background, 0, 0, 0);
                if (selectedSlot != 0) {
                    fonts[17].drawSprite(screenGraphics2, 42, 5, 60, 0);
                }
                if (selectedSlot != 36) {
                    fonts[17].drawSprite(screenGraphics2, 43, 110, 60, 0);
                }
                // Entries that are not achieved show frame 62. Others show frame 61 minus
                // Rules.offsets[slot].
                if (isNotAchieved(selectedSlot)) {
                    fonts[27].drawSprite(
                            screenGraphics2, 62, (screenWidth >> 1) - 35, 25, 0);
                } else {
                    fonts[27].drawSprite(
                            screenGraphics2, 61 - Rules.offsets[selectedSlot + 0],
                            (screenWidth >> 1) - 35, 25, 0);
                }
                currentText = fonts[2].wrapText(getString(selectedSlot + 161), 108);
                fonts[2].drawStringAlt(
                        screenGraphics2, currentText, (screenWidth >> 1), 110,
                        3);
                fonts[2].drawString(
                        screenGraphics2, "" + (selectedSlot + 1) + "/" + 37,
                        screenWidth >> 1, 144, 3);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            // Cleared even while exiting, so the next frame does not redraw.
            needsRedraw = false;
        }

        /**
         * Exits the level select screen
         */
        if (event == 4) {
            playTone(0, 0, true);
        }
    }

    /**
     * Manages the screen listing the players' pieces.
     *
     * @param event the event.
     */
    private void handleListSelect(int event) {
        /**
         * Initializes the screen
         */
        int k;
        if (event == 0) {
            clearKeyState();
            setSoftKeys(-1, -9, false);
            needsRedraw = true;
            // count4 counts placed cells. Cells with state 0 go through checkCell before placed is
            // read.
            for (int i = 0; i < players.length; i++) {
                players[i].count4 = 0;
                for (int j = 0; j < 21; j++) {
                    if (players[i].cells[j].state == 0) {
                        players[i].checkCell(players[i].cells[j]);
                    }
                    if (players[i].cells[j].placed) {
                        players[i].count4++;
                    }
                }
            }
            // Two players fit on a page, and fadeTarget is the last page index. Four players give
            // pages 0 and 1.
            fadeTarget = players.length / 2 - 1;
            fadeStep = 0;
        }

        /**
         * Game is finishing.
         */
        if (event == 3) {
            pageStarts[4] = selectedIndex2;
        }

        /**
         * Updates the screen
         */
        if (event == 1) {
            clearKeyState();
            // Keys 14 or 2 go forward and wrap from the last page to 0. Keys 8 or 1 go back and
            // wrap to the last page.
            if ((k = findReleasedKey()) == 14 || k == 2) {
                if (fadeStep < fadeTarget) {
                    fadeStep++;
                    needsRedraw = true;
                } else {
                    fadeStep = 0;
                    needsRedraw = true;
                }
            }
            if (k == 8 || k == 1) {
                if (fadeStep <= 0) {
                    fadeStep = fadeTarget;
                    needsRedraw = true;
                } else {
                    fadeStep--;
                    needsRedraw = true;
                }
            }
            if (k == 19) {
                cancelRequested = true;
                playTone(1, -1, false);
                menuDelay = 4;
                nextState = 11;
            }
            updateTransition(true);
        }

        /**
         * Draws the screen, two players per page
         */
        if (event == 2) {
            // Page n shows players 2n and 2n + 1, cut off at players.length.
            int j = fadeStep << 1;
            if ((k = j + 2) > players.length) {
                k = players.length;
            }
            setClipRect(0, 0, 128, 160);
            screenGraphics2.setColor(2698289);
            screenGraphics2.fillRect(0, 0, 128, 160);
            fonts[17].drawSprite(screenGraphics2, 48, 0, 0, 0);
            fonts[2].drawString(
                    screenGraphics2, getString(20), 5, 6,
                    4);
            int l = 50;
            // The row height is read before clearRow(8). It sets the spacing between players,
            // starting from y = 50.
            int i1 = fonts[11].getRowHeight(8);
            fonts[11].clearRow(8);
            for (int j1 = j; j1 < k; j1++) {
                fonts[11].drawSprite(screenGraphics2, 8, 1, l - 4, 0);
                for (int i2 = 0; i2 < 21; i2++) {
                    // The frame is reset to the player's colour for each cell. At difficulty 0 or
                    // 1, unplaced cells use frame 6 instead.
                    fonts[15].setFrame(players[j1].index);
                    if (players[j1].cells[i2].state == 0) {
                        if (difficulty <= 1 && !players[j1].cells[i2].placed) {
                            fonts[15].setFrame(6);
                        }
                        fonts[15].drawSprite(
                                screenGraphics2, i2, 12, l + 5,
                                0);
                    }
                }
                l += i1;
            }
            // The page arrows appear only with more than two players.
            if (players.length > 2) {
                fonts[17].drawFrame(
                        screenGraphics2, 3, frameCounter2 % 3, 59, 25,
                        0);
                fonts[17].drawFrame(
                        screenGraphics2, 2, frameCounter2 % 3, 59, 142,
                        0);
            }
            needsRedraw = false;
        }
    }

    /**
     * Manages the paged text screen.
     *
     * @param oldState the event.
     */
    private void handlePageSelect(int oldState) {
        String string = null;

        /**
         * Initializes the screen and counts the pages of every section
         */
        if (oldState == 0) {
            setSoftKeys(-1, 2, false);
            // levelCount is the page across all sections, 0 to totalPages - 1. levelIndex is the
            // section and itemIndex the page inside it.
            levelCount = 0;
            totalPages = 0;
            itemIndex = 0;
            levelIndex = 0;
            // Measuring is done in style 1. The draw path measures in the same style, so its line
            // breaks match pageCounts.
            fonts[2].setFontStyle(1);
            for (int i = 0; i < boardColorsBlue.length; i++) {
                string = getString(boardColorsBlue[i]);
                int j = 0;
                // The first measured entry is used as a line count, with 8 lines to a page,
                // rounded up and at least one. 17 lines give 3 pages, 16 give 2, and 0 gives 1.
                shortTable = fonts[2].measureText(string, 90, 0);
                if (shortTable[0] <= 8) {
                    j = 1;
                } else if (shortTable[0] % 8 == 0) {
                    j = shortTable[0] / 8;
                } else {
                    j = shortTable[0] / 8 + 1;
                }
                totalPages += j;
                pageCounts[i] = j;
            }
            needsRedraw = true;
            dirtyFlags |= 1;
        }

        /**
         * Exits the screen
         */
        if (oldState == 4) {
            playTone(0, 0, true);
        }

        /**
         * Updates the screen
         */
        if (oldState == 1) {
            int l;
            if ((l = findPressedKey()) == 10 || l == 3) {
                if (levelCount > 0) {
                    levelCount--;
                    if (itemIndex > 0) {
                        itemIndex--;
                    } else if (itemIndex == 0) {
                        // Stepping back from a section's first page moves to the last page of the
                        // previous section.
                        if (levelIndex > 0) {
                            levelIndex--;
                            itemIndex = pageCounts[levelIndex] - 1;
                        }
                    }
                    playTone(1, -1, false);
                }
                needsRedraw = true;
            }
            if (l == 12 || l == 4) {
                if (levelCount < totalPages - 1) {
                    levelCount++;
                    if (itemIndex < pageCounts[levelIndex] - 1) {
                        itemIndex++;
                    } else if (itemIndex == pageCounts[levelIndex] - 1) {
                        // Stepping past a section's last page moves to the first page of the next
                        // section.
                        if (levelIndex < pageCounts.length - 1) {
                            itemIndex = 0;
                            levelIndex++;
                        }
                    }
                    playTone(1, -1, false);
                }
                needsRedraw = true;
            }
            if (l == 19) {
                cancelRequested = true;
                playTone(1, -1, false);
                menuDelay = 4;
                nextState = 19;
            }
            updateTransition(true);
        }

        /**
         * Draws the screen
         */
        if (oldState == 2) {
            if (needsRedraw || forceRedraw) {
                fonts[2].setFontStyle(1);
                if ((dirtyFlags & 1) != 0) {
                    Graphics graphics = screenGraphics2;
                    setGraphics(screenGraphics);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawCardPreview(104, true);
                    fonts[18].drawSprite(screenGraphics2, 13, 5, 20, 0);
                    fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);
                    fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);
                    setGraphics(graphics);
                    dirtyFlags &= ~1;
                }
                screenGraphics2.drawImage(background, 0, 0, 0);
                if (levelCount != 0) {
                    fonts[17].drawFrame(screenGraphics2, 1, 0, 9, 70, 0);
                }
                if (levelCount != totalPages - 1) {
                    fonts[17].drawFrame(screenGraphics2, 0, 0, 115, 70, 0);
                }
                fonts[2].drawString(
                        screenGraphics2, "" + (levelCount + 1) + "/" + totalPages,
                        (screenWidth >> 1), 144, 3);
                fonts[2].drawString(
                        screenGraphics2, getString(boardColorsRed[levelIndex]), Metrics.labelX, 27,
                        1);
                setClipRect(0, 0, screenWidth, screenHeight);
                currentText = getString(boardColorsBlue[levelIndex]);
                // Measured before setFontStyle(0), in the same style as at init.
                shortTable = fonts[2].measureText(currentText, 90, 0);
                fonts[2].setFontStyle(0);
                // Starts at line itemIndex * 8 and shows at most 8 lines.
                fonts[2].drawWrapped(
                        screenGraphics2, currentText, shortTable,
                        (screenWidth >> 1), 55, itemIndex << 3, 8, 17);
                // Sections from index 2 on get a subheading from string 222 + levelIndex - 2.
                if (levelIndex >= 2) {
                    fonts[2].drawString(
                            screenGraphics2, getString(222 + levelIndex - 2),
                            (screenWidth >> 1), 45, 1);
                }
                needsRedraw = false;
            }
            // Runs on every draw event, even when nothing was redrawn.
            fonts[2].flush();
        }
    }
}
