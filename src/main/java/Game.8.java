import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {

    // ==================================================================
    //  GAME STATE
    // ==================================================================

    private static int stateBefore;
    private static int screenState;
    private static boolean paused;
    public static int frameCounter;
    private static boolean layoutDone;
    private static int streak;
    private static int achievementCount;
    public static boolean autoPlay;
    public static boolean autoPlay2;
    private static boolean hintShown;
    private static boolean optionShown;
    private static boolean helpShown;
    private static String[] textLines;
    private static String statusText;
    private static int[] scores;
    private static int[] highScores;
    private static int[] columnOffsets;
    private static int[] keyPresses;
    private static int[] keyPresses2;
    private static int[] keyPresses3;
    private static int[] piecesToPlace;
    private static String inputText;
    public static int viewX;
    public static int viewY;
    private static int scrollOffset3;
    private static boolean paintActive;
    static boolean canSkip;
    private static Image backgroundImage;
    private static boolean comboUnlocked;
    public static BitmapFont[] fonts;
    private static String messageText;
    public static Board[] players;
    public static int currentPlayer;
    public static int gameMode;
    public static int difficulty;
    private static int scrollOffset;
    private static boolean hasWinner;
    private static int bestScore;
    private static byte[] achieved;
    private static byte[] achievedNew;
    private static byte[] colorFlags;
    private static byte dataVersion;
    private static int firstTypeCount;
    private static int elapsedTime2;
    private static int bonus;
    private static boolean comboReady;
    private static boolean menuFlag2;
    private static boolean menuFlag3;
    private static boolean extraPiece;
    private static boolean menuFlag5;
    private static boolean menuFlag6;
    private static boolean lastSlotWrong;
    private static boolean menuFlag8;
    private static int awardBits;
    private static int aiColor;
    private static int cellBits;
    private static int msgH;
    public static int cursorRow;
    private static boolean endRequested;
    private static int dotOffset;
    private static int hoverIndex;
    private static int currentKey;
    private static int baseSymbol;
    private static int[] counters;
    public static Graphics screenGraphics2 = null;

    // ==================================================================
    //  RENDERING
    // ==================================================================

    private static void drawText(final int menuState, final String text, final int posX, final int posY,
            final int width, final int height, final boolean shadow, final int fmt) {

        final int fontIndex = 2;

        // Constrain the drawing area based on text alignment flags
        final int lineH = 10;

        // Each alignment check overwrites the clip from the one before, so the last matching test
        // wins. With bits 1 and 2 both set, the box is centred on posX and posY.
        if ((fmt & 4) != 0 || (fmt & 8) != 0) {
            screenGraphics2.setClip(posX, posY - 2, width, lineH);
        }
        if ((fmt & 2) != 0) {
            screenGraphics2.setClip(posX, posY - 2 - lineH / 2, width, lineH);
        }
        if ((fmt & 1) != 0) {
            screenGraphics2.setClip(posX - width / 2, posY - 2, width + 1, lineH);
        }
        if ((fmt & 1) != 0 && (fmt & 2) != 0) {
            screenGraphics2.setClip(posX - width / 2, posY - lineH / 2 - 2, width, lineH);
        }

        fonts[fontIndex].setText(text);

        final boolean animate = true;

        // Text wider than the box scrolls sideways
        final int textWidth = BitmapFont.getAvailableWidth();
        if (textWidth > width && animate) {
            // paintActive is cleared after one step, so several calls in the same paint advance
            // the scroll only once. The offset moves 2 px per step. Past the text width it jumps
            // to -width, so the text re-enters from the right edge. For example, with width 60 and
            // text 100 wide, the offset runs 0, 2 ... 102 and then -60.
            if (paintActive) {
                scrollOffset3 += 2;
                if (scrollOffset3 > textWidth) {
                    scrollOffset3 = -width;
                }
                paintActive = false;
            }

            if ((fmt & 1) != 0) {
                fonts[fontIndex].draw(screenGraphics2, text, posX - scrollOffset3 - width / 2, posY, 4);
            } else {
                fonts[fontIndex].draw(screenGraphics2, text, posX - scrollOffset3, posY, fmt);
            }
        } else {
            fonts[fontIndex].draw(screenGraphics2, text, posX, posY, fmt);
        }

        // Restores the full 128 x 160 clip so later drawing is not cut to this text box.
        screenGraphics2.setClip(0, 0, 128, 160);
    }

    // ==================================================================
    //  KEY HANDLING
    // ==================================================================

    // ------------------------------------------------------------------
    //  checkKeySequence()  – detects a key sequence entered by the player
    // ------------------------------------------------------------------

    private void checkKeySequence() {
        currentKey = findReleasedKey();

        // For the first entry the released key itself must match. For later entries the test is on
        // hoverIndex (the key accepted on the previous call) against entry dotOffset - 1.
        // currentKey then becomes the new hoverIndex.
        if (dotOffset == 0 && currentKey != GameConstants.tileIndices[dotOffset]) {
            dotOffset = 0;
        } else if (dotOffset >= 1 && hoverIndex != GameConstants.tileIndices[dotOffset - 1]) {
            dotOffset = 0;
        }

        if (dotOffset == 0 && currentKey == GameConstants.tileIndices[dotOffset]) {
            dotOffset++;
            hoverIndex = currentKey;
        } else if (dotOffset >= 1 && hoverIndex == GameConstants.tileIndices[dotOffset - 1]) {
            dotOffset++;
            hoverIndex = currentKey;
        }

        // The full sequence has been entered. The last key released picks the action, and
        // hoverIndex and currentKey are set to -1 so the next call starts from the first entry
        // again.
        if (dotOffset == GameConstants.tileIndices.length) {
            dotOffset = 0;
            if (currentKey == 16) {
                hoverIndex = -1;
                currentKey = -1;
                if (screenState == 42) {
                    // Sets column bits 1 to 5 of cursorRow (bit cursorRow*5+1 through
                    // cursorRow*5+5). The award bit for the next row is granted at most once, and
                    // only while cursorRow is 4 or less.
                    for (int i = 0; i < 5; i++) {

                        setCellBit(cursorRow,i + 1);
                        if (i == 4) {
                            if (isAwardBitClear(cursorRow + 1) && cursorRow <= 4) {
                                setRoundBit(cursorRow + 1);
                                setPendingCell(cursorRow, i + 1);
                                setAwardBit(cursorRow + 1);
                            }
                        }
                    }
                } else {
                    hasWinner = true;
                    // Indexing with % 4 expects players to hold at least four boards.
                    for (int i = 0; i < players.length; i++) {
                        if (players[i].isSpecialCell(gameMode)) {
                            players[i].lineCount = 80;
                        }

                        if (autoPlay) {
                            players[i].lineCount = (80 - i);
                        }
                    }

                    changeScreen(5);
                    if (autoPlay2) {
                        endRequested = true;
                    }
                }
            } else if (currentKey == 17) {
                hoverIndex = -1;
                currentKey = -1;
                hasWinner = false;
                for (int i = 0; i < players.length; i++) {
                    if (!players[i].isSpecialCell(gameMode)) {
                        players[i].lineCount = (i + 80);
                    }
                }
                changeScreen(5);
            } else if (currentKey == 6) {
                hoverIndex = -1;
                currentKey = -1;
                hasWinner = false;
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isSpecialCell(gameMode)) {
                        players[i].lineCount = 80;
                        // Only the first special board found and the board after it get 80,
                        // because of the break.
                        players[(i + 1) % 4].lineCount = 80;
                        break;
                    }
                }

                changeScreen(5);
            } else if (currentKey == 8) {
                hoverIndex = -1;
                currentKey = -1;
                canSkip = true;
            } else if (currentKey == 15) {
                hoverIndex = -1;
                currentKey = -1;
                hasWinner = true;
                for (int i = 0; i < players.length; i++) {
                    // The test uses currentPlayer rather than i, so every pass of the loop writes
                    // the same two boards: the current one and the one two seats on.
                    if (players[currentPlayer].isSpecialCell(gameMode)) {
                        players[currentPlayer].lineCount = (80 + 29);
                        players[(currentPlayer + 2) % players.length].lineCount = (80 + 29);
                    }
                }
                changeScreen(5);
                if (autoPlay2) {
                    endRequested = true;
                }
            }
        }
    }

    // ==================================================================
    //  GAME LOGIC
    // ==================================================================

    private static boolean isBlank(String s) {
        // True for an empty string, or one made only of spaces and underscores. For example, "_ _"
        // is true and " a" is false.
        if (s.length() == 0) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ' && s.charAt(i) != '_') {
                return false;
            }
            if ((s.charAt(i) == ' ') && i == s.length() - 1) {
                return true;
            }
            if ((s.charAt(i) == '_') && i == s.length() - 1) {
                return true;
            }
        }
        return false;
    }

    // ==================================================================
    //  ACHIEVEMENT CHECKING
    // ==================================================================

    private static final int ACH_FIRST_WIN = 1;
    private static final int ACH_SCORE_50 = 2;
    private static final int ACH_SCORE_200 = 3;
    private static final int ACH_SCORE_500 = 4;
    private static final int ACH_STREAK_3 = 5;

    private static void markAchieved(int achId) {
        achieved[achId] = 1;
        achievedNew[achId] = 1;
    }

    private static boolean isNotAchieved(int achId) {
        if (achieved[achId] == 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isNotUnlocked(int achId) {
        if (colorFlags[achId] == 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void clearNewFlags() {
        // achievedNew must have at least 64 entries.
        for (int i = 0; i < 64; i++) {
            achievedNew[i] = 0;
        }
    }

    private static void checkAchievements() {
        // Each achievement is marked and counted only the first time. The score checks use exact
        // equality, so they fire only on a call made while bestScore holds that exact value.
        if (isNotAchieved(ACH_FIRST_WIN) && bestScore == 50) {
            markAchieved(ACH_FIRST_WIN);
            achievementCount++;
        }
        if (isNotAchieved(ACH_SCORE_50) && bestScore == 200) {
            markAchieved(ACH_SCORE_50);
            achievementCount++;
        }
        if (isNotAchieved(ACH_SCORE_200) && bestScore == 500) {
            markAchieved(ACH_SCORE_200);
            achievementCount++;
        }
        if (isNotAchieved(ACH_SCORE_500) && bestScore == 1000) {
            markAchieved(ACH_SCORE_500);
            achievementCount++;
        }
        if (isNotAchieved(ACH_STREAK_3) && streak >= 3) {
            markAchieved(ACH_STREAK_3);
            achievementCount++;
        }
    }

    private static void checkReelPatterns() {
        // These flags are only ever set here, never cleared, so once true they stay true. Mode 1
        // compares against the other of two boards, and other modes compare against all three
        // other boards of four.
        for (int i = 0; i < players.length; i++) {
            if (players[i].isSpecialCell(gameMode)) {
                if (players[i].lineCount == 80 + 29) {
                    menuFlag2 = true;
                }
                if (gameMode == 2) {
                    if (players[i].lineCount + players[(i + 2) % 4].lineCount == (80 + 29 + 80 + 29)) {
                        menuFlag3 = true;
                    }
                }
                if (gameMode == 1) {
                    if (players[i].lineCount - players[(i + 1) % 2].lineCount >= 20) {
                        menuFlag5 = true;
                    }
                } else {
                    if (players[i].lineCount - players[(i + 1) % 4].lineCount >= 20) {
                        if (players[i].lineCount - players[(i + 2) % 4].lineCount >= 20) {
                            if (players[i].lineCount - players[(i + 3) % 4].lineCount >= 20) {
                                menuFlag5 = true;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void checkLayoutPatterns() {
        for (int i = 0; i < players.length; i++) {
            if (players[i].isSpecialCell(gameMode)) {
                // lastSlotWrong becomes true as soon as a special board has cell 19 in any state
                // other than 1.
                if (players[i].cells[19].state != 1) {
                    lastSlotWrong = true;
                }
                menuFlag8 = true;

                for (int c = 0; c < 21; c++) {
                    if (c < 12 && players[i].cells[players[i].clearedIndices[c]].type != 5) {
                        menuFlag8 = false;
                    } else if (c < 17 && players[i].cells[players[i].clearedIndices[c]].type != 4) {
                        menuFlag8 = false;
                    } else if (c < 19 && players[i].cells[players[i].clearedIndices[c]].type != 3) {
                        menuFlag8 = false;
                    } else if (c < 20 && players[i].cells[players[i].clearedIndices[c]].type != 2) {
                        menuFlag8 = false;
                    } else if (c < 21 && players[i].cells[players[i].clearedIndices[c]].type != 1) {
                        menuFlag8 = false;
                    }
                }
            }
        }
    }

    private static boolean hasPendingDrop() {
        // Mode 1 is true when the other board leads the current one by 10 or more lines. Other
        // modes are true when any one of the three others leads by 10 or more, and false only when
        // all three lead by less.
        if (gameMode == 1) {
            if (players[(currentPlayer + 1) % 2].lineCount - players[currentPlayer].lineCount >= 10) {
                return true;
            }
        } else {
            if (players[(currentPlayer + 1) % 4].lineCount - players[currentPlayer].lineCount < 10) {
                if (players[(currentPlayer + 2) % 4].lineCount - players[currentPlayer].lineCount < 10) {
                    if (players[(currentPlayer + 3) % 4].lineCount - players[currentPlayer].lineCount < 10) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static boolean checkCondition(final int condId) {
        // The three counters are summed once. Cases 14 to 18 need this exact total together with a
        // winner.
        final int scoreSum = (firstTypeCount + elapsedTime2 + bonus);

        switch (condId) {
            case 36:
                if (dataVersion == 30) {
                    return true;
                }
                return false;
            case 6:
                if (difficulty == 2) {
                    return true;
                }
                return false;
            case 7:
                if (difficulty == 0 && hasWinner) {
                    return true;
                }
                return false;
            case 8:
                if (difficulty == 1 && hasWinner) {
                    return true;
                }
                return false;
            case 9:
                if (difficulty == 2 && hasWinner) {
                    return true;
                }
                return false;
            case 10:
                if (gameMode == 2 && hasWinner) {
                    return true;
                }
                return false;
            case 11:
                if (gameMode == 3 && hasWinner) {
                    return true;
                }
                return false;
            case 12:
                if (gameMode == 1 && hasWinner) {
                    return true;
                }
                return false;
            case 13:
                return autoPlay;

            case 14:
                if (scoreSum == 10 && hasWinner) {
                    return true;
                }
                return false;
            case 15:
                if (scoreSum == 30 && hasWinner) {
                    return true;
                }
                return false;
            case 16:
                if (scoreSum == 50 && hasWinner) {
                    return true;
                }
                return false;
            case 17:
                if (scoreSum == 100 && hasWinner) {
                    return true;
                }
                return false;
            case 18:
                if (scoreSum == 300 && hasWinner) {
                    return true;
                }
                return false;
            case 19:
                if (firstTypeCount == 100 && hasWinner && difficulty == 0) {
                    return true;
                }
                return false;
            case 20:
                if (elapsedTime2 == 100 && hasWinner && difficulty == 1) {
                    return true;
                }
                return false;
            case 21:
                if (bonus == 100 && hasWinner && difficulty == 2) {
                    return true;
                }
                return false;
            case 22:
                return comboReady;

            // Cases 23, 24, 26, 29 and 30 recompute the pattern flags before reading them.
            case 23:
                checkReelPatterns();
                return menuFlag2;
            case 24:
                checkReelPatterns();
                return menuFlag3;
            case 25:
                if (extraPiece && hasWinner && gameMode == 0) {
                    return true;
                }
                return false;
            case 26:
                checkReelPatterns();
                if (menuFlag5 && hasWinner) {
                    return true;
                }
                return false;
            case 27:
                if (hasWinner && scrollOffset != 70) {
                    return true;
                }
                return false;
            case 28:
                if (hasWinner && menuFlag6) {
                    return true;
                }
                return false;
            case 29:
                checkLayoutPatterns();
                return lastSlotWrong;
            case 30:
                checkLayoutPatterns();
                return menuFlag8;
            case 31:
                return autoPlay2;
            case 32:
                if (autoPlay2 && hasWinner) {
                    return true;
                }
                return false;

            case 33:
                if (dataVersion == 3) {
                    return true;
                }
                return false;
            case 34:
                if (dataVersion == 5) {
                    return true;
                }
                return false;
            case 35:
                if (dataVersion == 10) {
                    return true;
                }
                return false;
            // Unknown condition ids count as not met.
            default:
                break;
        }
        return false;
    }

    private static void setAwardBit(int awardBit) {
        awardBits |= (1 << awardBit);
    }

    private static boolean isAwardBitClear(int awardBit) {
        if (comboUnlocked) {
            if (!comboUnlocked) {
                return true;
            }
            return false;
        }
        // While comboUnlocked is set this returns false for every bit.
        if ((awardBits & (1 << awardBit)) == 0) {
            return true;
        }
        return false;
    }

    private static void setRoundBit(int roundNum) {
        aiColor |= (1 << roundNum);
    }

    private static boolean isCellClear(int row, int col) {
        if (comboUnlocked) {
            if (!comboUnlocked) {
                return true;
            }
            return false;
        }
        // Bit index is row * 5 + col, so col 5 of one row is the same bit as col 0 of the next
        // row. While comboUnlocked is set this returns false for every cell.
        if ((cellBits & (1 << (row * 5 + col))) == 0) {
            return true;
        }
        return false;
    }

    private static void setCellBit(int row, int col) {
        cellBits |= (1 << (row * 5 + col));
    }

    private static boolean isPendingCell(int line, int cell) {
        if (msgH == line * 5 + cell + 1) {
            return true;
        }
        return false;
    }

    private static void setPendingCell(int line, int cell) {
        msgH = line * 5 + cell + 1;
    }

    private static int computeStep() {
        int someNum2 = 0;
        int ch = 0;

        // Scans bit positions 0 to 30 in row-major order (row = i / 5, column = i % 5) for the
        // first clear cell. If none is clear the result is 31, which gives the maximum step of
        // 100.
        for (int i = 0; i < 31; i++) {
            if (isCellClear(i / 5, i % 5)) {
                someNum2 = i;
                break;
            }
            if (i == 30) {
                someNum2 = 31;
            }
        }

        // Three per position, plus one extra per row after the first, one more per row from
        // position 21 on, and one more when nothing is clear. For example, first clear at 7 gives
        // 6*3 + 7/5 = 19, first clear at 21 gives 60 + 4 + 1 = 65, and 31 gives 90 + 6 + 3 + 1 =
        // 100.
        if (someNum2 > 1) {
            ch = (someNum2 - 1) * 3;
        }
        if (someNum2 >= 6) {
            ch += someNum2 / 5;
        }
        if (someNum2 >= 21) {
            ch += (someNum2 - 15) / 5;
        }
        if (someNum2 == 31) {
            ch++;
        }

        return ch;
    }

    private static void initRound() {
        // Runs once while layoutDone stays true. In autoPlay no counters are assigned.
        if (!layoutDone) {
            setSoftKeys(-10, -1, false);
            if (!autoPlay) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isSpecialCell(gameMode)) {
                        // Seats after the special board get the following symbols wrapped at 9.
                        // For example, baseSymbol 7 gives 7, 8, 0, 1. In mode 2 the opposite seat
                        // gets the same symbol as the special board.
                        counters[i] = baseSymbol;
                        counters[(i + 1) % 4] = (baseSymbol + 1) % 9;
                        counters[(i + 2) % 4] = (baseSymbol + 2) % 9;
                        counters[(i + 3) % 4] = (baseSymbol + 3) % 9;

                        if (gameMode == 2) {
                            counters[(i + 2) % 4] = baseSymbol;
                        }
                        break;
                    }
                }
            }
            layoutDone = true;
        }
    }

    private static void assignSlotEnds() {
        for (int i = 0; i < players.length; i++) {
            // head is the first cell in state 0 and tail is the last, out of 21 cells. If no cell
            // is in state 0, both keep their previous values.
            for (int j = 0; j < 21; j++) {
                if (players[i].cells[j].state == 0) {
                    players[i].head = players[i].cells[j];
                    break;
                }
            }

            for (int j = 20; j >= 0; j--) {
                if (players[i].cells[j].state == 0) {
                    players[i].tail = players[i].cells[j];
                    break;
                }
            }
        }
    }
}
