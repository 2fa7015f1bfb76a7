import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {
    private static boolean paused2;
    private static int cursorX2;
    public static int frameCounter2;
    private static int focusIndex;
    private static int animStep;
    private static int selectedSlot;
    private static long startTime;
    private static long elapsedMs;
    private static int pendingRounds;
    private static int flagS;
    private static int cellBonus;
    private static int cellColumn;
    private static int achievementCount;
    private static int clearedRows;
    public static boolean autoPlay;
    public static boolean autoPlay2;
    private static boolean confirmPending;
    private static boolean contentReady;
    private static boolean flagR;
    private static boolean soundOn;
    private static boolean dirty;
    private static boolean audioOn;
    private static int[] itemData;
    private static int[] iconOffsets;
    private static int[] scores;
    private static int[] bufferB;
    private static int[] altNameIds;
    private static int dirtyFlags;
    public static int activePlayer;
    private static boolean resumeFlag;
    private static boolean firstMove;
    private static int[] boardSizes;
    private static int[] cellStates;
    private static int currentIndex;
    private static int cursorCol2;
    private static Image background;
    protected static Graphics screenGraphics;
    public static Renderer[] fonts;
    private static AnimationPlayer[] menus;
    private static String currentText;
    private static String statusText;
    public static Board[] players;
    public static int currentPlayer;
    public static int boardColor;
    public static int gameMode;
    public static int difficulty;
    private static int scrollOffset;
    private static String[] defaultLabels;
    private static String[] labels2;
    private static int[][] levelGrid;
    private static int level;
    private static boolean hasWinner;
    private static boolean blueFlag;
    private static int focusedPlayer;
    private static byte[] achievements;
    public static int cursorRow;
    public static int column;
    private static int bonusLevel;
    private static int[] counters;
    private static int[] bestScores;
    public static Graphics screenGraphics2 = null;
    private static int screenHeight = 160;

    /**
     * Draws count copies of one frame, stepping along x, y or both (a diagonal). A count of 0 or
     * less draws nothing.
     */
    private static void drawSpriteRow(int x, int y, int frame, int step, boolean stepX, boolean stepY, int count) {
        int px = x;
        int py = y;
        for (int k = 0; k < count; k++) {
            fonts[29].drawFrame(screenGraphics2, frame, px, py, 0);
            if (stepX) px += step;
            if (stepY) py += step;
        }
    }
    // Determines the leading player or team (or a tie) and records a new best score.
    private static void decideWinner() {
        hasWinner = false;
        blueFlag = false;
        focusedPlayer = 0;
        if (gameMode == 1) {
            if (players[0].lineCount > players[1].lineCount) {
                focusedPlayer = 0;
            } else if (players[0].lineCount == players[1].lineCount) {
                blueFlag = true;
            } else {
                focusedPlayer = 1;
            }
            if (((players[0].isSpecialCell(gameMode)) && (focusedPlayer == 0)) || ((players[1].isSpecialCell(gameMode)) && (focusedPlayer == 1))) {
                hasWinner = true;
            }
            if (blueFlag) {
                hasWinner = false;
            }
        }
        if (gameMode == 0) {
            for (int i = 0; i < players.length; i++) {
                // With <= the last player holding the top count wins the scan. Any other player
                // with the same count then marks a tie.
                if (players[focusedPlayer].lineCount <= players[i].lineCount) {
                    focusedPlayer = i;
                }
            }
            for (int i = 0; i < players.length; i++) {
                if ((i != focusedPlayer) && (players[focusedPlayer].lineCount == players[i].lineCount)) {
                    blueFlag = true;
                }
            }
            if (players[focusedPlayer].isSpecialCell(0)) {
                hasWinner = true;
            }
            if (blueFlag) {
                hasWinner = false;
            }
        }
        // Modes 2 and 3 score seats 0 and 2 against seats 1 and 3. focusedPlayer then names the
        // team (0 or 1), not a seat.
        if (gameMode == 2 || gameMode == 3) {
            int sumA = players[0].lineCount + players[2].lineCount;
            int sumB = players[1].lineCount + players[3].lineCount;
            if (sumA > sumB) {
                focusedPlayer = 0;
                if ((players[0].isSpecialCell(gameMode)) || (players[2].isSpecialCell(gameMode))) {
                    hasWinner = true;
                }
            } else if (sumA == sumB) {
                blueFlag = true;
            } else {
                focusedPlayer = 1;
                if ((players[1].isSpecialCell(gameMode)) || (players[3].isSpecialCell(gameMode))) {
                    hasWinner = true;
                }
            }
            // A tie never leaves a winner.
            if (blueFlag) {
                hasWinner = false;
            }
        }
        if (autoPlay) {
            hasWinner = false;
        }
        if (autoPlay2) {
            if (gameMode != 2) {
                for (int i = 0; i < players.length; i++) {
                    // Best scores are stored per board cell as cursorRow * 5 + column. For
                    // example, row 2, column 3 is entry 13. Only the first player on a special
                    // cell is checked, and the game is saved only when that player's count beats
                    // the record.
                    if ((players[i].isSpecialCell(gameMode)) && (players[i].lineCount > bestScores[(cursorRow * 5) + column])) {
                        bestScores[(cursorRow * 5) + column] = players[i].lineCount;
                        saveGame();
                        return;
                    }
                }
            } else {
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isSpecialCell(gameMode)) {
                        // team score: the player plus the partner two seats away
                        int pairSum;
                        // For example, seat 3 pairs with seat (3 + 2) % 4 = 1.
                        if ((pairSum = players[i].lineCount + players[(i + 2) % 4].lineCount) > bestScores[(cursorRow * 5) + column]) {
                            bestScores[(cursorRow * 5) + column] = pairSum;
                        }
                        // In team mode the game is saved even when the record is not beaten.
                        saveGame();
                        return;
                    }
                }
            }
        }
    }
    private static void startTimer() {
        startTime = System.currentTimeMillis();
        elapsedMs = 0L;
        resumeFlag = true;
    }
    // A limit of 70 seconds means no time limit.
    private boolean updateTimer(int seconds) {
        if (seconds == 70) {
            return true;
        }
        // Time accumulates in elapsedMs as the gap since the last call. Resetting startTime
        // afterwards means a pause is not counted, as long as resetTimerBase is called on resume.
        // Reaching the limit stops the timer, which clears elapsedMs to 0.
        if ((elapsedMs += System.currentTimeMillis() - startTime) / 1000L >= seconds) {
            stopTimer();
            return false;
        }
        startTime = System.currentTimeMillis();
        return true;
    }
    /**
     * This restarts measuring from now and keeps the time already accumulated.
     */
    private static void resetTimerBase() {
        startTime = System.currentTimeMillis();
        elapsedMs = elapsedMs;
    }
    private static void stopTimer() {
        startTime = 0L;
        elapsedMs = 0L;
        resumeFlag = false;
    }
    private static void drawTimerBar(int y) {
        screenGraphics2.setColor(701951);
        drawRectCurrent(74, y - 2, 41, 11);
        screenGraphics2.setColor(16580614);
        fillRectCurrent(75, y - 1, 40, 10);
        screenGraphics2.setColor(18431);
        // scrollOffset from 10 to 70 fills 0 to 40 px. For example, 40 fills 20 px.
        fillRectCurrent(75, y - 1, (40 * (scrollOffset - 10)) / 60, 10);
    }
    // Remaining-time bar; blinks during the last ten seconds.
    private static void drawCountdown() {
        // Once the time left is below 10 s, the colours swap every 5 frames. Once time is over,
        // the colour set before this call is kept.
        if (scrollOffset - (elapsedMs / 1000L) >= 10L) {
            screenGraphics2.setColor(12353536);
        } else if (scrollOffset - (elapsedMs / 1000L) >= 0L) {
            if (frameCounter2 % 10 >= 5) {
                screenGraphics2.setColor(12353536);
            } else {
                screenGraphics2.setColor(16777215);
            }
        }
        drawRectCurrent(32, 154, 65, 4);
        screenGraphics2.setColor(0);
        drawLine(33, 155, 96, 155);
        drawLine(33, 156, 96, 156);
        drawLine(33, 157, 96, 157);
        int percent;
        // elapsedMs / 10 is in hundredths of a second, so this gives the percentage of time left.
        // For example, with a limit of 60 and 15000 ms gone, (6000 - 1500) / 60 = 75, and the bar
        // is 75 * 63 / 100 = 47 px long.
        if ((percent = (int) (scrollOffset * 100 - elapsedMs / 10L) / scrollOffset) <= 0) {
            percent = 0;
        }
        if (percent == 100) {
            screenGraphics2.setColor(16777215);
        }
        if (scrollOffset - (elapsedMs / 1000L) >= 10L) {
            screenGraphics2.setColor(16777215);
        } else if (scrollOffset - (elapsedMs / 1000L) >= 0L) {
            if (frameCounter2 % 10 >= 5) {
                screenGraphics2.setColor(16777215);
            } else {
                screenGraphics2.setColor(9441296);
            }
        }
        drawLine(33, 155, 33 + ((percent * 63) / 100), 155);
        drawLine(33, 156, 33 + ((percent * 63) / 100), 156);
        drawLine(33, 157, 33 + ((percent * 63) / 100), 157);
    }
    public static void renderFrame() {
        drawTurnIndicator(screenGraphics);
    }
    private static void drawTurnIndicator(Graphics graphics) {
        int unusedSize = 16;
        int unusedY = 100;
        int unusedStep = 1;
        int white = 16777215;
        Graphics graphics1 = graphics;
        graphics.setColor(white);
        // The two triangles form a diamond centred at (9,108), 16 px wide and tall.
        graphics1.fillTriangle(9, 100, 1, 108, 9, 116);
        graphics1.fillTriangle(9, 100, 17, 108, 9, 116);
        // In mode 1 only two player colours are used, picked by currentPlayer % 2.
        if (gameMode == 1) {
            fonts[8].setFrame(players[currentPlayer % 2].index);
        } else {
            fonts[8].setFrame(players[currentPlayer].index);
        }
        fonts[8].drawFrame(graphics, 9 + counters[currentPlayer], 8, 108, 0);
    }
    private static void drawResultScreen(String line1, String line2, int unusedX, int unusedY, int lineY) {
        fonts[2].setFrame(0);
        fonts[18].drawFrame(screenGraphics2, 7, 6, 37, 0);
        fonts[2].drawText(screenGraphics2, line1, 64, 60, 3);
        fonts[2].drawText(screenGraphics2, line2, 64, lineY + 48, 3);
        if (isBlinkOn()) {
            Renderer font = fonts[2];
            Graphics gfx = screenGraphics2;
            int unusedId = 39;
            font.drawText(gfx, getString(39), Metrics.HINT_X, 94, 17);
        }
    }
    private static void drawPromptScreen(String text, int messageId, int unusedX, int unusedY) {
        fonts[2].setFrame(1);
        fonts[18].drawFrame(screenGraphics2, 7, 6, 30, 0);
        fonts[2].drawText(screenGraphics2, text, 60, 39, 3);
        fonts[2].setFrame(0);
        Renderer font = fonts[2];
        int unusedId = messageId;
        currentText = font.wrapText(getString(messageId), 100);
        fonts[2].drawLabel(screenGraphics2, currentText, 60, 58, 3);
        // The marker sits on the chosen option, with options 12 px apart. For example, level 1
        // puts it at y 85, next to the option drawn at 80.
        fonts[18].drawFrame(screenGraphics2, 14, 36, 73 + (level * 12), 0);
        Renderer font1 = fonts[2];
        Graphics gfx = screenGraphics2;
        int id61 = 61;
        font1.drawText(gfx, getString(61), 64, 80, 3);
        Renderer font2 = fonts[2];
        Graphics gfx2 = screenGraphics2;
        int id62 = 62;
        font2.drawText(gfx2, getString(62), 64, 92, 3);
    }
    private static void updateLabels(String s) {
        // The labels start from the defaults, and each seat is then overwritten.
        for (int i = 0; i < 6; i++) {
            labels2[i] = defaultLabels[i];
        }
        for (int i = 0; i < players.length; i++) {
            // Colours 4 to 7 belong to the same seats as 0 to 3.
            if ((boardColor == i) || (boardColor == i + 4)) {
                if (gameMode == 2) {
                    labels2[i] = s;
                } else if (gameMode == 1) {
                    labels2[boardColor] = s;
                } else {
                    labels2[i] = s;
                }
            } else if (gameMode == 2) {
                // In team mode the partner two seats away also gets s.
                if ((i == boardColor + 2) || (i == boardColor - 2)) {
                    labels2[i] = s;
                } else {
                    int id;
                    labels2[i] = getString(id = bufferB[i + 0]);
                }
            } else if (gameMode == 1) {
                int id;
                labels2[i] = getString(id = altNameIds[i + 0]);
            } else {
                int id;
                labels2[i] = getString(id = bufferB[i + 0]);
            }
        }
    }
    /**
     * This plays the post-move sequence frame by frame. Frame 0 undoes the last cell, then come
     * the placement animations, the pending-round animation and finally the achievement cards.
     */
    private void drawSelection(int base, int unusedY, int span, int extra) {
        fonts[13].setFrame(players[currentPlayer].index);
        if (gameMode == 1) {
            fonts[14].setFrame(players[currentPlayer].index - 4);
        }
        players[currentPlayer].dropCell(0, cursorX2 % 3);
        if (cursorX2 == 0) {
            players[currentPlayer].undoLast();
        } else if (cursorX2 < base + span && players[currentPlayer].isSpecialCell(gameMode) && cellColumn > 0) {
            setClipRect(0, 0, 128, screenHeight);
            int[] types = {0, 0, 0};
            int typeCount = 0;
            int scale = 5;
            // One cell is 5 px, or 7 px in mode 1.
            if (gameMode == 1) {
                scale = 7;
            }
            Unit unit = players[currentPlayer].getCurrentCell();
            int px = Board2.offsetX + unit.x * scale;
            int py = Board2.offsetY + unit.y * scale;
            // The margin is half the widest of frames 0 to 3 plus 5 px. Clamping px to [margin,
            // 128 - margin] keeps any queued animation fully on a 128 px wide screen.
            int margin = fonts[39].getWidth(0) / 2;
            for (int k = 1; k < 4; k++) {
                if (fonts[39].getWidth(k) / 2 > margin) {
                    margin = fonts[39].getWidth(k) / 2;
                }
            }
            margin += 5;
            if (px < margin) {
                px = margin;
            }
            if (px > 128 - margin) {
                px = 128 - margin;
            }
            if (pendingRounds > 0) {
                if (pendingRounds == 1) {
                    types[0] = 1;
                } else {
                    types[0] = 2;
                }
                typeCount++;
            }
            if (cellBonus == 1) {
                types[typeCount] = 3;
                typeCount++;
            }
            if (flagS == 1) {
                types[typeCount] = 0;
            }
            // each queued animation plays for 16 frames
            if (cursorX2 == 5) {
                menus[39].setSequence(types[0], 1);
                menus[39].setPosition(px, py);
                // Type 0 plays centred near the top of the screen rather than over the cell.
                if (types[0] == 0) {
                    menus[39].setPosition(64, 35);
                }
            }
            // Each time another 16 frames have passed, the next queued animation type is started.
            // For example, with cellColumn 2 the animations start at frames 5 and 21 and stop at
            // 37.
            if (cursorX2 == 5 + (16 * (focusIndex + 1))) {
                focusIndex++;
                menus[39].setSequence(types[focusIndex], 1);
                menus[39].setPosition(px, py);
                if (types[focusIndex] == 0) {
                    menus[39].setPosition(64, 35);
                }
            }
            if (cursorX2 < 5 + (16 * cellColumn)) {
                // The tone fires one frame after each animation starts.
                if (cursorX2 == 5 + (16 * focusIndex) + 1) {
                    stopTone(1);
                    playTone(1, 13, false);
                }
                if (cursorX2 < 5 + (16 * (focusIndex + 1))) {
                    menus[39].update();
                    menus[39].draw();
                }
            }
        } else if (cursorX2 < base + (pendingRounds << 4) && !players[currentPlayer].isSpecialCell(gameMode) && pendingRounds > 0) {
            Unit unit;
            if ((unit = players[currentPlayer].getCurrentCell()) != null) {
                int scale = 5;
                if (gameMode == 1) {
                    scale = 7;
                }
                int px = Board2.offsetX + unit.x * scale;
                int py = Board2.offsetY + unit.y * scale;
                int halfWidth = fonts[39].getWidth(2) / 2;
                if (px < halfWidth) {
                    px = halfWidth;
                }
                if (px > 128 - halfWidth) {
                    px = 128 - halfWidth;
                }
                if (pendingRounds > 0) {
                    if (cursorX2 == 10) {
                        stopTone(1);
                        playTone(1, 13, false);
                        menus[39].setSequence(1, 1);
                        menus[39].setPosition(px, py);
                    }
                    menus[39].update();
                    menus[39].draw();
                }
            }
        } else if (cursorX2 < base + span + extra && players[currentPlayer].isSpecialCell(gameMode) && achievementCount > 0) {
            // slot counts frames since the achievement phase began. Each achievement shows for 32
            // frames (index = slot / 32), and its icon cycles through frames 0 to 9.
            int slot = cursorX2 - (base + span);
            // Only achievements 0 to 5 are listed. achievementCount must be at least the number of
            // nonzero entries there, and extra must not exceed 32 * achievementCount, or index
            // runs past the arrays.
            int[] types = new int[achievementCount];
            int[] ids = new int[achievementCount];
            int count = 0;
            for (int k = 0; k < 6; k++) {
                if (achievements[k] != 0) {
                    types[count] = 2 - Rules.weights[k + 0];
                    ids[count] = k + 117;
                    count++;
                }
            }
            fonts[18].drawFrame(screenGraphics2, 11, 5, 17, 0);
            fonts[18].drawFrame(screenGraphics2, 13, 2, 10, 0);
            Renderer font = fonts[2];
            Graphics gfx = screenGraphics2;
            int titleId = 80;
            font.drawText(gfx, getString(80), 64, 21, 3);
            int index = slot / 32;
            fonts[27].drawFrame(screenGraphics2, types[index], slot % 10, 30, 30, 0);
            int textId;
            statusText = fonts[2].wrapText(getString(textId = ids[index]), 108);
            fonts[2].drawLabel(screenGraphics2, statusText, 64, 113, 3);
        } else {
            // This runs once the whole result sequence is over. It resets the achievement count
            // and the new-flags so the sequence is not repeated.
            achievementCount = 0;
            clearNewFlags();
        }
        // cursorX2 is the frame clock for the whole sequence, and every phase above is keyed to
        // it.
        cursorX2++;
    }
    private void drawScoreList(int index) {
        int current = index;
        int width = 0;
        // The page is picked against the previous boardSizes value, before it is refreshed from
        // cellIds[10] below. Page 0 holds items 0..boardSizes and page 1 holds items
        // boardSizes+1..20.
        if (current > boardSizes[currentPlayer]) {
            currentIndex = 1;
        } else {
            currentIndex = 0;
        }
        // When the page changes, the strip is cleared before redrawing.
        if (currentIndex != cursorCol2) {
            fonts[11].drawFrame(screenGraphics, 2, 1, 122, 0);
        }
        boardSizes[currentPlayer] = players[currentPlayer].cellIds[10];
        // Only items with timer 0 take up space. Each one adds its width plus a 3 px gap plus its
        // cellStates extra, and this total centres the row. For example, a width of 100 gives
        // startX = 14.
        for (int j = (current > boardSizes[currentPlayer]) ? (boardSizes[currentPlayer] + 1) : 0; j < ((current > boardSizes[currentPlayer]) ? 21 : (boardSizes[currentPlayer] + 1)); j++) {
            if (players[currentPlayer].cells[j].timer == 0) {
                width += fonts[15].getWidth(j) + 3 + cellStates[j];
            }
        }
        int startX = (128 - width) / 2;
        for (int col = (current > boardSizes[currentPlayer]) ? (boardSizes[currentPlayer] + 1) : 0; col < ((current > boardSizes[currentPlayer]) ? 21 : (boardSizes[currentPlayer] + 1)); col++) {
            int itemWidth = fonts[15].getWidth(col, 0);
            int yShift;
            // Items past 10 are raised 11 px.
            if (col > 10) {
                yShift = 11;
            } else {
                yShift = 0;
            }
            fonts[15].setFrame(players[currentPlayer].index);
            if (players[currentPlayer].cells[col].timer == 0) {
                if (difficulty <= 1 && !players[currentPlayer].cells[col].active) {
                    fonts[15].setFrame(6);
                }
                // At higher difficulty, item 19 is still greyed out if it is inactive while
                // autoPlay2 is set.
                if (col == 19 && difficulty > 1 && autoPlay2 && !players[currentPlayer].cells[col].active) {
                    fonts[15].setFrame(6);
                }
                // The selected item is always redrawn with a highlight box. The others are redrawn
                // only after a page change or on the first call.
                if (current == col) {
                    fonts[15].drawFrame(screenGraphics, col, startX - itemWidth, 127 - yShift, 0);
                    screenGraphics2.setColor(16776621);
                    screenGraphics2.drawRect(fonts[15].getX(col) + startX - itemWidth, fonts[15].getY(col) + 127 - yShift, fonts[15].getWidth(col), fonts[15].getHeight(col));
                } else if ((cursorCol2 != currentIndex) || firstMove) {
                    fonts[15].drawFrame(screenGraphics, col, startX - itemWidth, 127 - yShift, 0);
                }
                startX += fonts[15].getWidth(col) + 3 + cellStates[col];
            }
        }
        cursorCol2 = currentIndex;
        if (currentIndex == 1) {
            // (frameCounter2 % 18) / 9 alternates between 0 and 1 every 9 frames, making the page
            // arrow blink.
            fonts[17].drawFrame(screenGraphics2, 6, (frameCounter2 % 18) / 9, 64, 123, 0);
        } else {
            fonts[17].drawFrame(screenGraphics2, 5, (frameCounter2 % 18) / 9, 64, 142, 0);
        }
        firstMove = false;
    }
    private static void drawPlayerChoice(int choice) {
        setClipRect(0, 0, 128, screenHeight);
        int[] types = new int[clearedRows];
        int[] ids = new int[clearedRows];
        int count = 0;
        // Achievements 6 to 36 are listed here. clearedRows must be at least the number of nonzero
        // entries in that range, and choice must be below that count.
        for (int k = 6; k <= 36; k++) {
            if (achievements[k] != 0) {
                types[count] = 2 - Rules.weights[k + 0];
                ids[count] = k + 117;
                count++;
            }
        }
        fonts[18].drawFrame(screenGraphics2, 11, 5, 22, 0);
        fonts[18].drawFrame(screenGraphics2, 13, 2, 15, 0);
        fonts[17].drawFrame(screenGraphics2, 9, 98, 0, 0);
        Renderer font = fonts[2];
        Graphics gfx = screenGraphics2;
        int titleId = 163;
        font.drawText(gfx, getString(163), 53, 26, 3);
        fonts[27].drawFrame(screenGraphics2, types[choice], 0, 30, 34, 0);
        int textId;
        statusText = fonts[2].wrapText(getString(textId = ids[choice]), 108);
        fonts[2].drawLabel(screenGraphics2, statusText, 64, 115, 3);
    }
    private static void drawMessage(int messageId, int unusedY, boolean showIcon) {
        screenGraphics2.setColor(2713021);
        setClipRect(0, 0, 128, screenHeight);
        Renderer font = fonts[2];
        int unusedId = messageId;
        statusText = font.wrapText(getString(messageId), 108);
        if (bonusLevel == 11 || bonusLevel == 12 || bonusLevel == 13 || bonusLevel == 14 || bonusLevel == 15 || bonusLevel == 16) {
            screenGraphics2.fillRect(2, 0, 124, 50);
        } else {
            screenGraphics2.fillRect(2, 0, 124, 50);
        }
        if (bonusLevel == 11 || bonusLevel == 12 || bonusLevel == 13 || bonusLevel == 14 || bonusLevel == 15 || bonusLevel == 16) {
            fonts[2].drawLabel(screenGraphics2, statusText, 64, 27, 3);
        } else {
            fonts[2].drawLabel(screenGraphics2, statusText, 64, 27, 3);
        }
        if (showIcon) {
            // The icon blinks, switching frame every 5 frames.
            fonts[40].drawFrame(screenGraphics2, 0, (frameCounter2 / 5) % 2, 107, 48, 0);
        }
    }
    private static void paintMenu() {
        activePlayer = 0;
        // These are (dx, dy) pairs for seats 0 to 3 around the centre (64,75). For example, seat 3
        // sits at (49,90).
        int[] offsets = {0, 0, 15, 15, 0, 30, -15, 15};
        // redraw the cached background once when flagged
        if ((dirtyFlags & 4) != 0) {
            // The title is drawn into screenGraphics, which holds the cached background.
            // screenGraphics2 is restored afterwards so later drawing goes to the frame again.
            Graphics savedGraphics = screenGraphics2;
            setGraphics(screenGraphics);
            fonts[18].drawFrame(screenGraphics2, 11, 6, 15, 0);
            fonts[18].drawFrame(screenGraphics2, 13, 4, 13, 0);
            Renderer font = fonts[2];
            Graphics gfx = screenGraphics2;
            int id15 = 15;
            font.drawText(gfx, getString(15), 12, 25, 6);
            int titleId = 77;
            String text = getString(77);
            if (gameMode == 2) {
                int id78 = 78;
                text = getString(78);
            }
            statusText = fonts[2].wrapText(text, 128);
            fonts[2].drawLabel(screenGraphics2, statusText, 64, 40, 3);
            // Clearing the bit keeps the title from being redrawn every frame. The background
            // image is still blitted every frame below.
            dirtyFlags &= ~4;
            setGraphics(savedGraphics);
        }
        screenGraphics2.drawImage(background, 0, 0, 0);
        if (animStep < 16) {
            if (gameMode == 2) {
                for (int i = 0; i < 4; i++) {
                    // In team mode both seats with the same parity as selectedSlot are drawn, so
                    // the whole team shows.
                    if ((selectedSlot == i % 2) || ((selectedSlot % 2) == i % 2)) {
                        fonts[35].setFrame(i);
                        fonts[35].drawFrame(screenGraphics2, 0, 0, 64 + offsets[i * 2], 75 + offsets[(i * 2) + 1], 0);
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if (selectedSlot == i) {
                        fonts[35].setFrame(i);
                        if (gameMode == 1) {
                            fonts[35].setFrame(4 + (i % 2));
                        }
                        fonts[35].drawFrame(screenGraphics2, 0, 0, 64 + offsets[i * 2], 75 + offsets[(i * 2) + 1], 0);
                    }
                }
            }
        } else if (animStep < 24) {
            if (gameMode == 2) {
                fonts[35].setFrame(selectedSlot);
                // Seats move from their idle spot to the left target (34,65) over eight steps,
                // since (animStep-16)/4/2 reaches the full distance at animStep 24. For example,
                // seat 1 starts at x 79 and at animStep 20 is at 79 + (4*-15)/4/2 = 72, with
                // integer division truncating toward zero.
                fonts[35].drawFrame(screenGraphics2, 1, 0, 64 + offsets[2 * selectedSlot] + (((animStep - 16) * (34 - (64 + offsets[2 * selectedSlot]))) / 4) / 2, 75 + offsets[(2 * selectedSlot) + 1] + (((animStep - 16) * (65 - (75 + offsets[(2 * selectedSlot) + 1]))) / 4) / 2, 0);
                fonts[35].setFrame((selectedSlot + 2) % 4);
                // The partner seat, two places round, moves the same way toward the right target
                // (94,65).
                fonts[35].drawFrame(screenGraphics2, 1, 0, 64 + offsets[2 * selectedSlot] + (((animStep - 16) * (94 - (64 + offsets[2 * selectedSlot]))) / 4) / 2, 75 + offsets[(2 * selectedSlot) + 1] + (((animStep - 16) * (65 - (75 + offsets[(2 * selectedSlot) + 1]))) / 4) / 2, 0);
            } else {
                // Outside mode 2 only the selected seat moves, toward (64,65), using whatever
                // frame the idle phase last set on fonts[35].
                fonts[35].drawFrame(screenGraphics2, 1, 0, 64 + offsets[2 * selectedSlot] + (((animStep - 16) * (64 - (64 + offsets[2 * selectedSlot]))) / 4) / 2, 75 + offsets[(2 * selectedSlot) + 1] + (((animStep - 16) * (65 - (75 + offsets[(2 * selectedSlot) + 1]))) / 4) / 2, 0);
            }
        } else if (animStep < 46) {
            if (gameMode == 2) {
                fonts[35].setFrame(selectedSlot);
                // The 11-frame loop advances once every two steps.
                fonts[35].drawFrame(screenGraphics2, 2, (animStep / 2) % 11, 34, 65, 0);
                fonts[35].setFrame((selectedSlot + 2) % 4);
                fonts[35].drawFrame(screenGraphics2, 2, (animStep / 2) % 11, 94, 65, 0);
            } else {
                fonts[35].drawFrame(screenGraphics2, 2, (animStep / 2) % 11, 64, 65, 0);
            }
        } else {
            int elapsedFrames;
            int lift;
            // The drop grows by 30 px every 18 steps and is capped at 40, which it reaches at
            // animStep 70 (24 * 30 / 18 = 40). It adds to y, so the sprite moves down the screen.
            if ((lift = ((elapsedFrames = animStep - 46) * 30) / 18) > 40) {
                lift = 40;
            }
            if (gameMode == 2) {
                fonts[35].setFrame(selectedSlot);
                fonts[35].drawFrame(screenGraphics2, 3, (animStep / 2) % 11, 34, lift + 65, 0);
                fonts[35].setFrame((selectedSlot + 2) % 4);
                fonts[35].drawFrame(screenGraphics2, 3, (animStep / 2) % 11, 94, lift + 65, 0);
            } else {
                fonts[35].drawFrame(screenGraphics2, 3, (animStep / 2) % 11, 64, lift + 65, 0);
            }
        }
    }
}
