import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {
    private static int screenState;
    private static int mode;
    private static boolean hintShown;
    private static int lastKey;
    private static int dirtyCount;
    private static int cursorX2;
    private static int animFrame;
    public static int frameCounter2;
    private static int elapsedTime;
    private static int animTimer;
    private static int selectedSlot;
    private static int clearedRows;
    private static boolean canContinue;
    public static boolean autoPlay;
    public static boolean autoPlay2;
    private static boolean reloadPending;
    private static boolean hintShown2;
    private static int boardX;
    private static int nextState;
    private static boolean finished;
    private static boolean soundOn;
    private static boolean dirty;
    private static int[] pageStarts;
    private static int[] itemData;
    private static int[] itemCodes;
    private static int selectedIndex2;
    private static int menuDelay;
    private static int menuMode;
    private static int[] columnOffsets;
    private static int[] keyCodesLeft;
    private static int[] keyCodesMenu;
    private static int[] boardColorsGreen;
    private static int[] boardColorsYellow;
    private static int levelIndex;
    private static int levelCount;
    private static int itemIndex;
    private static int totalPages;
    private static int[] boardOwner;
    private static boolean exiting;
    private static boolean pendingResult;
    private static int moveUsed;
    private static int counterA;
    private static boolean audioEnabled;
    private static boolean musicEnabled;
    private static int dirtyFlags;
    public static int cursorCol3;
    private static boolean bonusGiven;
    private static Image background;
    protected static Graphics screenGraphics;
    private static int selectedIndex;
    private static String titleText;
    private static Image[] iconImages;
    public static SpriteSheet[] fonts;
    private static String currentText;
    private static String statusText;
    private static int mode2;
    private static long lastTime;
    private static short[] shortTable;
    private static boolean needsRedraw;
    public static Player[] players;
    private static int currentUnit;
    public static int boardColor;
    public static int gameMode;
    public static int difficulty;
    private static int scrollOffset;
    private static boolean blinkOn;
    private static boolean cancelRequested;
    private static int[][] levelGrid;
    private static int[][] roundBets;
    private static boolean hasWinner;
    private static boolean blueFlag;
    private static int movesLeft;
    private static byte dataVersion;
    private static int firstTypeCount;
    private static int elapsedTime2;
    private static int bonus;
    private static String finalLabel;
    public static int cursorRow;
    public static int column;
    public static boolean paused;
    private static boolean exitRequested;
    private static int bonusLevel;
    private static boolean exitPending;
    private static int savedScore;
    private static int menuWidth;
    private static int menuX;
    private static int menuY;
    private static boolean alternateRoute;
    public static Graphics screenGraphics2 = null;
    private static boolean forceRedraw;
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static MIDlet midlet;

    // state 0 sets the screen up, 1 handles input, 2 paints
    private void runBattleStep(final int state) {
        if (state == 0) {
            setSoftKeys(-1, -1, false);
            playTone(0, 1, false);
            decideWinner();
            // There is one row per player with 8 columns: five capped type counts, two bonus
            // columns and the weighted total in column 7. players.length must not exceed 4.
            levelGrid = new int[4][8];
            selectedIndex = 0;
            // Every player's countByType runs before scoring reads clearedCount and clearedIndices
            // for any player.
            for (int i = 0; i < players.length; i++) {
                players[i].countByType();
            }
            for (int i = 0; i < players.length; i++) {
                final int player = i;
                final int clearedTotal = players[player].clearedCount;
                for (int type = 0; type < 8; type++) {
                    levelGrid[player][type] = 0;
                }
                // Round bets go into the same counters before the cards are counted. The caps
                // below therefore limit bets and cards combined, not the cards alone.
                for (int type = 0; type < 5; type++) {
                    levelGrid[player][type] += roundBets[player][type];
                }
                for (int card = 0; card < clearedTotal; card++) {
                    if (players[player].clearedIndices[card] == 19) {
                        ++levelGrid[player][4];
                    } else if (players[player].clearedIndices[card] == 9) {
                        ++levelGrid[player][3];
                    } else if (players[player].clearedIndices[card] == 7 || players[player].clearedIndices[card] == 8) {
                        ++levelGrid[player][2];
                    } else if (players[player].clearedIndices[card] == 0 || players[player].clearedIndices[card] == 16 || players[player].clearedIndices[card] == 17 || players[player].clearedIndices[card] == 18
                            || players[player].clearedIndices[card] == 20) {
                        ++levelGrid[player][1];
                    } else {
                        ++levelGrid[player][0];
                    }
                }
                // Caps are applied before the weighted sum, so surplus cards of a type add nothing
                // to the total.
                if (levelGrid[player][0] > 12) {
                    levelGrid[player][0] = 12;
                }
                if (levelGrid[player][1] > 5) {
                    levelGrid[player][1] = 5;
                }
                if (levelGrid[player][2] > 2) {
                    levelGrid[player][2] = 2;
                }
                if (levelGrid[player][3] > 1) {
                    levelGrid[player][3] = 1;
                }
                if (levelGrid[player][4] > 1) {
                    levelGrid[player][4] = 1;
                }
                // clearedIndices[20] is read only when exactly 21 cards are cleared. The array
                // must then hold at least 21 entries.
                if (clearedTotal == 21) {
                    levelGrid[player][5] += 15;
                    if (players[player].clearedIndices[20] == 19) {
                        levelGrid[player][6] += 5;
                    }
                }
                // weighted total of the capped counts plus both bonus columns
                levelGrid[player][7] = levelGrid[player][4] + (levelGrid[player][3] << 1) + (levelGrid[player][2] * 3) + (levelGrid[player][1] << 2) + (levelGrid[player][0] * 5) + levelGrid[player][5]
                        + levelGrid[player][6];
                // 89 is the highest total the capped counts can reach. Hitting it, or a lineCount
                // of 89, adds 15 to lineCount, the bonus column and the total together so the
                // three stay in step.
                if (players[player].lineCount == 89 || levelGrid[player][7] == 89) {
                    players[player].lineCount += 15;
                    levelGrid[player][5] += 15;
                    levelGrid[player][7] += 15;
                    // The extra 5 needs a roll above 60, and bonusGiven must still be false. Once
                    // it is set here, no later player in this or any later round gets it while the
                    // flag stays true.
                    if (randomInt(0, 100) > 60 && !bonusGiven) {
                        players[player].lineCount += 5;
                        levelGrid[player][6] += 5;
                        levelGrid[player][7] += 5;
                        bonusGiven = true;
                    }
                }
                // A total of exactly 105 is shown as 104. Every other total, including 109, passes
                // through unchanged.
                if (levelGrid[player][7] == 105) {
                    levelGrid[player][7] = 104;
                }
            }
            // Wins are tallied per difficulty 0, 1 or 2, and only for rounds not played under
            // autoPlay.
            if (hasWinner && !autoPlay) {
                if (difficulty == 0) {
                    ++firstTypeCount;
                }
                if (difficulty == 1) {
                    ++elapsedTime2;
                }
                if (difficulty == 2) {
                    ++bonus;
                }
            }
            if (!autoPlay) {
                ++movesLeft;
            }
            clearedRows = 0;
            // Under autoPlay2, dataVersion counts consecutive wins and drops to 0 on a loss. Being
            // a byte, it wraps to negative after 127.
            if (autoPlay2) {
                if (hasWinner) {
                    ++dataVersion;
                } else {
                    dataVersion = 0;
                }
            }
            // isNotAchieved is tested first, so an achievement already held is never marked or
            // counted again. In autoPlay the whole range 6..36 is skipped.
            for (int i = 6; i <= 36; ++i) {
                if (!isNotAchieved(i) || autoPlay || !checkCondition(i)) {
                    continue;
                }
                markAchieved(i + 0);
                ++clearedRows;
            }
            // Achievement 13 is the only one that can be earned during autoPlay, and it is then
            // counted in clearedRows like the others.
            if (autoPlay && isNotAchieved(13) && checkCondition(13)) {
                markAchieved(13);
                ++clearedRows;
            }
            boardX = 4;
            dirtyFlags |= 1;
        }
        if (state == 1) {
            final int key = findReleasedKey();
            // While frameCounter2 is negative, keys are read but ignored.
            if (frameCounter2 < 0) {
                setSoftKeys(-1, -1, false);
            } else {
                setSoftKeys(-1, -1, false);
                if (key == 5 || key == 11) {
                    setMode(24);
                }
                if (key == 3 || key == 10) {
                    --selectedIndex;
                }
                if (key == 4 || key == 12) {
                    ++selectedIndex;
                }
                // In gameMode 1 the selection wraps within 0..1, otherwise within 0..3. Paint
                // shifts it by 4 in gameMode 1, so the cards shown are 4..5 or 0..3.
                if (gameMode == 1) {
                    if (selectedIndex < 0) {
                        selectedIndex = 1;
                    }
                    if (selectedIndex > 1) {
                        selectedIndex = 0;
                    }
                } else {
                    if (selectedIndex < 0) {
                        selectedIndex = 3;
                    }
                    if (selectedIndex > 3) {
                        selectedIndex = 0;
                    }
                }
            }
        }
        if (state == 2) {
            if (gameMode == 1) {
                drawCardDetail(selectedIndex + 4);
            } else {
                drawCardDetail(selectedIndex);
            }
            if (isBlinkOn()) {
                setClipRect(0, 130, 128, 30);
                drawMessage(2, 0, finalLabel, screenWidth >> 1, Metrics.footerY, 3);
            }
        }
    }

    private static void runTitleStep(final int state) {
        if (state == 0) {
            setSoftKeys(-1, -1, false);
            final String appProperty;
            // An app property of exactly "0" skips the sound question and turns audio on. If the
            // property is absent or has any other value, prompt 30 is shown and exiting holds back
            // the title paint.
            if ((appProperty = midlet.getAppProperty("HAS-SOUND-QUESTION")) != null && appProperty.compareTo("0") == 0) {
                audioEnabled = true;
                playTone(0, 0, true);
            } else {
                showTitleById(30, 0, false);
                exiting = true;
            }
            // The sheet in slot 0 is dropped here, after setup has no further use for it.
            fonts[0] = null;
            needsRedraw = true;
            mode2 = 1;
            lastTime = 0L;
            dirtyFlags |= 1;
        }
        if (state == 1) {
            if (pendingResult) {
                pendingResult = false;
                dirtyFlags |= 1;
                // This is the answer to prompt 30. counterA == 1 turns audio on and plays the
                // tune, and any other answer turns it off.
                if (moveUsed == 30) {
                    if (counterA == 1) {
                        audioEnabled = true;
                        playTone(0, 0, true);
                    } else {
                        audioEnabled = false;
                    }
                }
            }
            final int key;
            if ((key = findReleasedKey()) == 5 || key == 11) {
                if (key == 18) {
                    blinkOn = true;
                }
                setMode(7);
            }
        }
        if (state == 2) {
            // Bit 1 of dirtyFlags requests the full layer redraw through screenGraphics. Clearing
            // the bit straight after limits that work to one frame until a state sets it again.
            if ((dirtyFlags & 0x1) != 0x0) {
                if (fonts[3] != null) {
                    fonts[3].drawFrame(screenGraphics, 0, 0, 0, 0);
                }
                dirtyFlags &= ~1;
                screenGraphics2.drawImage(background, 0, 0, 0);
            }
            if (forceRedraw) {
                screenGraphics2.drawImage(background, 0, 0, 0);
            }
            if (!exiting) {
                setClipRect(0, 0, screenWidth, screenHeight);
                if (needsRedraw) {
                    // The splash image is drawn once and then released. needsRedraw keeps it from
                    // being touched again.
                    if (iconImages[0] != null) {
                        screenGraphics.drawImage(iconImages[0], 0, 0, 0);
                        iconImages[0] = null;
                    }
                    needsRedraw = false;
                }
                screenGraphics2.drawImage(background, 0, 0, 0);
                if (isBlinkOn()) {
                    drawMessage(2, 0, finalLabel, 64, GameConstants.baseOffset, 3);
                }
            }
        }
        if (state == 4) {
            playTone(0, 0, true);
        }
    }

    private void runMenuStep(final int state) {
        if (state == 0) {
            setItems(-1, keyCodesMenu, 5);
            if (menuMode == 1) {
                // The cursor opens on item 0 when the setting is on and on item 1 when it is off.
                selectedIndex2 = (audioEnabled ? 0 : 1);
            } else if (menuMode == 2) {
                selectedIndex2 = (musicEnabled ? 0 : 1);
            }
            setSoftKeys(1, 2, false);
            animTimer = -1;
            mode2 = 1;
            lastTime = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (state == 3) {
            animTimer = -1;
        }
        if (state == 1) {
            // animTimer is -1 while idle. Confirm starts it at 0, it then counts up once per
            // frame, and the chosen item takes effect at 6. Selection moves only while idle.
            if (animTimer == -1) {
                moveSelection();
            }
            if (animTimer >= 0) {
                ++animTimer;
                needsRedraw = true;
            }
            final int key;
            if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                if (animTimer < 0) {
                    // The confirm tone is skipped in menuMode 1, since that menu is deciding
                    // whether audio plays at all.
                    if (menuMode != 1) {
                        playTone(1, 4, false);
                    }
                    animTimer = 0;
                }
                if (key == 18) {
                    blinkOn = true;
                }
            }
            // Back is honoured only while idle. A confirm already counting down cannot be
            // cancelled.
            if (animTimer == -1 && key == 19) {
                cancelRequested = true;
                playTone(1, -1, false);
                menuDelay = 4;
                nextState = 11;
            }
            if (animTimer == 6) {
                animTimer = -1;
                // Only the low 28 bits of the item code are compared, so flag bits above them do
                // not affect the match. 0x1C turns the current setting on and 0x1D turns it off.
                // Each change is saved immediately.
                if ((itemCodes[selectedIndex2] & 0xFFFFFFF) == 0x1C) {
                    switch (menuMode) {
                        case 1: {
                            audioEnabled = true;
                            saveGame();
                            playTone(1, 4, false);
                            break;
                        }
                        case 2: {
                            musicEnabled = true;
                            saveGame();
                            vibrate(300);
                            break;
                        }
                    }
                } else if ((itemCodes[selectedIndex2] & 0xFFFFFFF) == 0x1D) {
                    switch (menuMode) {
                        case 1: {
                            // confirmPending runs while audioEnabled is still true, before audio
                            // is switched off.
                            confirmPending();
                            audioEnabled = false;
                            saveGame();
                            break;
                        }
                        case 2: {
                            musicEnabled = false;
                            saveGame();
                            break;
                        }
                    }
                }
                // Both choices, and any other item, leave for state 11 after a delay of 4.
                menuDelay = 4;
                nextState = 11;
            }
            updateTransition(true);
        }
        if (state == 2 && (needsRedraw || forceRedraw)) {
            if ((dirtyFlags & 0x1) != 0x0) {
                final Graphics g = screenGraphics2;
                setGraphics(screenGraphics);
                int cardId = 0;
                switch (menuMode) {
                    case 1: {
                        cardId = 25;
                        break;
                    }
                    case 2: {
                        cardId = 27;
                        break;
                    }
                }
                drawCardPreview(cardId, true);
                paintItems(Layout.listTop + (Layout.listHeight >> 1));
                setGraphics(g);
                dirtyFlags &= ~1;
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            paintItems(Layout.listTop + (Layout.listHeight >> 1));
            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }

    private void runLevelSelectStep(final int state) {
        if (state == 0) {
            updateLabelsNoop();
            levelCount = 0;
            totalPages = 0;
            itemIndex = 0;
            levelIndex = 0;
            fonts[2].setSpacing(1);
            // Each entry gets ceil(lines / 8) pages, with a minimum of 1. For example 17 lines
            // give 3 pages, 16 give 2 and 0 give 1. boardOwner must be at least as long as
            // boardColorsYellow.
            for (int level = 0; level < boardColorsYellow.length; ++level) {
                shortTable = fonts[2].wrapText(getString(boardColorsYellow[level]), 90, 0);
                int pages;
                if (shortTable[0] <= 8) {
                    pages = 1;
                } else if (shortTable[0] % 8 == 0) {
                    pages = shortTable[0] / 8;
                } else {
                    pages = shortTable[0] / 8 + 1;
                }
                totalPages += pages;
                boardOwner[level] = pages;
            }
            setSoftKeys(-1, 2, false);
            mode2 = 1;
            lastTime = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        // On leaving, the menu position is kept in pageStarts[2].
        if (state == 3) {
            pageStarts[2] = selectedIndex2;
        }
        if (state == 1) {
            updateLabelsNoop();
            final int key;
            // levelCount is the global page from 0 to totalPages - 1. levelIndex and itemIndex
            // track the same position as entry and page within that entry, and both move together
            // so they never disagree.
            if ((key = findReleasedKey()) == 10 || key == 3) {
                if (levelCount > 0) {
                    --levelCount;
                    if (itemIndex > 0) {
                        --itemIndex;
                    } else if (itemIndex == 0 && levelIndex > 0) {
                        --levelIndex;
                        // Stepping back from an entry's first page lands on the previous entry's
                        // last page.
                        itemIndex = boardOwner[levelIndex] - 1;
                    }
                    playTone(1, -1, false);
                }
                needsRedraw = true;
            }
            if (key == 12 || key == 4) {
                if (levelCount < totalPages - 1) {
                    ++levelCount;
                    if (itemIndex < boardOwner[levelIndex] - 1) {
                        ++itemIndex;
                    } else if (itemIndex == boardOwner[levelIndex] - 1 && levelIndex < boardOwner.length - 1) {
                        itemIndex = 0;
                        ++levelIndex;
                    }
                    playTone(1, -1, false);
                }
                needsRedraw = true;
            }
            if (key == 19) {
                cancelRequested = true;
                playTone(1, -1, false);
                menuDelay = 4;
                nextState = 15;
            }
            updateTransition(true);
        }
        if (state == 2) {
            fonts[2].setSpacing(1);
            if (needsRedraw || forceRedraw) {
                if ((dirtyFlags & 0x1) != 0x0) {
                    final Graphics g = screenGraphics2;
                    setGraphics(screenGraphics);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawCardPreview(234, true);
                    fonts[18].drawFrame(screenGraphics2, 13, 5, 20, 0);
                    fonts[17].drawFrame(screenGraphics2, 9, 98, 0, 0);
                    setGraphics(g);
                    dirtyFlags &= ~1;
                }
                screenGraphics2.drawImage(background, 0, 0, 0);
                // The arrows are hidden on the first and last page, matching the limits checked in
                // input.
                if (levelCount != 0) {
                    fonts[17].drawFrameTransformed(screenGraphics2, 1, 0, 9, 70, 0);
                }
                if (levelCount != totalPages - 1) {
                    fonts[17].drawFrameTransformed(screenGraphics2, 0, 0, 115, 70, 0);
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                setClipRect(0, 0, screenWidth, screenHeight);
                // The page counter is shown 1-based, as in "1 / 3".
                fonts[2].drawText(screenGraphics2, "" + (levelCount + 1) + " / " + totalPages, screenWidth >> 1, 144, 3);
                fonts[2].drawText(screenGraphics2, getString(boardColorsGreen[levelIndex]), Metrics.titleX, 27, 1);
                currentText = getString(boardColorsYellow[levelIndex]);
                shortTable = fonts[2].wrapText(currentText, 90, 0);
                fonts[2].setLineHeight(8);
                fonts[2].drawWrappedText(screenGraphics2, currentText, shortTable, screenWidth >> 1, 55, itemIndex << 3, 8, 17);
                fonts[2].clearLineHeight();
                // From entry 2 on, a subtitle is drawn from string 223 + levelIndex - 2, so entry
                // 2 uses 223.
                if (levelIndex >= 2) {
                    fonts[2].drawText(screenGraphics2, getString(223 + levelIndex - 2), screenWidth >> 1, 45, 1);
                }
                needsRedraw = false;
            }
            fonts[2].restoreState();
        }
    }

    private void runPlayStep(final int state) {
        if (state == 0) {
            setItems(3, keyCodesLeft, 5);
            setSoftKeys(1, 2, false);
            mode2 = 1;
            lastTime = 0L;
            animTimer = -1;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (state == 1) {
            if (pendingResult) {
                pendingResult = false;
                lastTime = 0L;
                mode2 = 1;
                // This is the answer to prompt 232, shown from item 0xE9 below. The current
                // scrollOffset, difficulty, gameMode and boardColor are stored before difficulty
                // and scrollOffset are overwritten for the new level.
                if (moveUsed == 232 && counterA == 1) {
                    paused = true;
                    bonusLevel = 0;
                    exitRequested = true;
                    // Leaving autoPlay here raises exitPending and canContinue.
                    if (autoPlay) {
                        exitPending = true;
                        autoPlay = false;
                        canContinue = true;
                    }
                    if (!alternateRoute && autoPlay2) {
                        if (gameMode == 1) {
                            boardColor = 4;
                        } else {
                            boardColor = 0;
                        }
                    }
                    savedScore = scrollOffset;
                    menuY = difficulty;
                    menuWidth = gameMode;
                    menuX = boardColor;
                    difficulty = 0;
                    scrollOffset = 70;
                    initLevel();
                    if (players[currentUnit].isSpecialCell(gameMode)) {
                        changeScreen(1);
                        // Returning right after changeScreen keeps the rest of this step from
                        // running against the new screen.
                        return;
                    }
                    changeScreen(3);
                    return;
                }
            } else {
                if (animTimer == -1) {
                    moveSelection();
                }
                if (animTimer >= 0) {
                    ++animTimer;
                    needsRedraw = true;
                }
                final int key;
                if ((key = findReleasedKey()) == 18 || key == 5 || key == 11) {
                    if (animTimer < 0) {
                        playTone(1, 4, false);
                        animTimer = 0;
                    }
                    if (key == 18) {
                        blinkOn = true;
                    }
                }
                if (animTimer == -1 && key == 19) {
                    cancelRequested = true;
                    playTone(1, -1, false);
                    menuDelay = 4;
                    nextState = 11;
                }
                if (animTimer == 6) {
                    animTimer = -1;
                    if ((itemCodes[selectedIndex2] & 0xFFFFFFF) == 0xEA) {
                        setMode(14);
                    } else if ((itemCodes[selectedIndex2] & 0xFFFFFFF) == 0xE9) {
                        menuDelay = 2;
                        showTitleById(232, 0, false);
                    }
                }
                updateTransition(true);
            }
        }
        if (state == 2 && (needsRedraw || forceRedraw)) {
            if (!exiting) {
                if ((dirtyFlags & 0x1) != 0x0) {
                    final Graphics g = screenGraphics2;
                    setGraphics(screenGraphics);
                    drawCardPreview(23, true);
                    paintItems(Layout.listTop + (Layout.listHeight >> 1));
                    setGraphics(g);
                    dirtyFlags &= ~1;
                }
                screenGraphics2.drawImage(background, 0, 0, 0);
                paintItems(Layout.listTop + (Layout.listHeight >> 1));
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            needsRedraw = false;
        }
    }

    private void runNameStep(final int state) {
        if (state == 0) {
            setSoftKeys(-1, -1, false);
            loadStringTable(titleText, 2);
            // The text index is 10 + cursorRow * 5 + column; for example, row 2, column 3 gives
            // 23. It is read while string table 2 is loaded, and table 1 is restored afterwards.
            currentText = getString(10 + cursorRow * 5 + column);
            // Wrapping is measured with colour index 1 in effect, and the font is reset to index 0
            // afterwards.
            fonts[2].setColorIndex(1);
            shortTable = fonts[2].wrapText(currentText, 113, 0);
            fonts[2].setColorIndex(0);
            loadStringTable(titleText, 1);
            mode2 = 1;
            lastTime = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (state == 3) {
            resetGame();
        }
        if (state == 1) {
            final int key;
            if ((key = findReleasedKey()) == 5 || key == 11) {
                playTone(1, 4, false);
                boardX = 3;
                hintShown2 = true;
                autoPlay2 = false;
                needsRedraw = false;
                // With a win or blueFlag, column 4 ends the row. The row then wraps modulo 6, and
                // confirming on row 5 leaves for mode 43 instead.
                if (column == 4 && (hasWinner || blueFlag)) {
                    if (cursorRow == 5) {
                        setMode(43);
                        updateTransition(true);
                        return;
                    }
                    nextState = 41;
                    // selectedSlot takes the new row, or the new column below, for use by mode 5.
                    cursorRow = (selectedSlot = (cursorRow + 1) % 6);
                    column = 0;
                } else {
                    nextState = 42;
                    selectedSlot = column + 1;
                    ++column;
                }
                setMode(5);
            }
            updateTransition(true);
        }
        if (state == 2) {
            if ((dirtyFlags & 0x1) != 0x0) {
                final Graphics g = screenGraphics2;
                setGraphics(screenGraphics);
                setClipRect(0, 0, screenWidth, screenHeight);
                fonts[3].drawFrame(screenGraphics2, 0, 0, 0, 0);
                fonts[18].drawFrame(screenGraphics2, 11, 6, 23, 0);
                fonts[18].drawFrame(screenGraphics2, 13, 1, 8, 0);
                fonts[17].drawFrame(screenGraphics2, 9, 98, 0, 0);
                fonts[2].setColorIndex(0);
                fonts[2].drawText(screenGraphics2, getString(164), 7, 14, 4);
                fonts[29].drawFrame(screenGraphics2, 37, 98, 109, 0);
                fonts[2].setColorIndex(0);
                fonts[2].drawWrappedText(screenGraphics2, currentText, shortTable, screenWidth >> 1, 52, 0, 20, 1);
                currentText = fonts[2].fitText(getString(67), 60);
                fonts[2].drawText(screenGraphics2, currentText, screenWidth >> 1, 31, 1);
                setGraphics(g);
                dirtyFlags &= ~1;
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            if (!exiting && isBlinkOn()) {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawMessage(2, 0, finalLabel, 64, 148, 3);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }

    private void runResultStep(final int state) {
        if (state == 0) {
            setSoftKeys(-1, -1, false);
            loadStringTable(titleText, 2);
            currentText = getString(10 + cursorRow * 5 + column);
            // The result text wraps at width 115, while the name screen uses 113.
            shortTable = fonts[2].wrapText(currentText, 115, 0);
            loadStringTable(titleText, 1);
            selectedSlot = 0;
            mode2 = 1;
            lastTime = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (state == 3) {
            resetGame();
        }
        if (state == 1) {
            final int key;
            if ((key = findReleasedKey()) == 5 || key == 11) {
                playTone(1, 4, false);
                boardX = 3;
                nextState = 42;
                // Unlike the name screen, this one keeps column as is and passes it on unchanged.
                selectedSlot = column;
                setMode(5);
                autoPlay2 = false;
                needsRedraw = false;
            }
            updateTransition(true);
        }
        if (state == 2) {
            if ((dirtyFlags & 0x1) != 0x0) {
                final Graphics g = screenGraphics2;
                setGraphics(screenGraphics);
                fonts[3].drawFrame(screenGraphics2, 0, 0, 0, 0);
                fonts[18].drawFrame(screenGraphics2, 11, 6, 23, 0);
                fonts[18].drawFrame(screenGraphics2, 13, 1, 8, 0);
                fonts[17].drawFrame(screenGraphics2, 9, 98, 0, 0);
                setGraphics(g);
                dirtyFlags &= ~1;
            }
            screenGraphics2.drawImage(background, 0, 0, 0);
            fonts[2].drawText(screenGraphics2, getString(66), screenWidth >> 1, 14, 1);
            fonts[29].drawFrame(screenGraphics2, 36, 98, 109, 0);
            fonts[2].drawText(screenGraphics2, getString(166), 53, 31, 1);
            fonts[2].setColorIndex(1);
            fonts[2].drawWrappedText(screenGraphics2, currentText, shortTable, screenWidth >> 1, 52, 0, 20, 1);
            fonts[2].setColorIndex(0);
            if (!exiting && isBlinkOn()) {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawMessage(2, 0, finalLabel, 64, 148, 3);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }
}
