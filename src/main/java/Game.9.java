import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that keeps all match, menu and tutorial state in static fields. One updateState call
 * advances whichever state is current by one frame.
 */
public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics
{
    private static int auxCounter;
    private static int auxValue;
    private static int auxOffset;
    private static boolean auxFlag;
    public static int state;
    private static int previousState;
    private static int stateTimer;
    private static int phaseCounter;
    private static int returnState;
    private static boolean stateEntered;
    public static int frameCount;
    private static int auxIndex;
    private static int aiDelay;
    private static int animStep;
    private static int startColor;
    private static int inputDelay;
    private static int selectDelay;
    private static boolean placementScored;
    private static long auxTime;
    private static int contactCount;
    private static int moveBonus;
    private static int finishBonus;
    private static int invalidTime;
    private static int turnTicks;
    private static int bonusCount;
    private static int achievementCount;
    private static int extraBonus;
    private static boolean quickGame;
    public static boolean autoPlay;
    public static boolean challengeMode;
    private static boolean returnToMenu;
    private static boolean auxEnabled;
    private static int menuPage;
    private static int menuItem;
    private static boolean auxActive;
    private static boolean auxReady;
    private static String[] textLines;
    private static int[] auxTable;
    private static String[] labels;
    private static int[] finishedPlayers;
    private static int[] auxValues;
    private static int[] firstBuffer;
    private static int[] secondBuffer;
    private static int[] thirdBuffer;
    private static boolean demoNoticeShown;
    private static int dirtyFlags;
    public static int resultPage;
    private static boolean cursorIdle;
    public static int auxSetting;
    private static boolean timedMode;
    private static boolean needsRepaint;
    private static int blockedDirection;
    static boolean pendingSelect;
    private static Image backgroundImage;
    private static Menu[] menus;
    private static String titleText;
    private static String subtitleText;
    private static int messageStage;
    private static long messageStartTime;
    private static boolean boardDirty;
    public static Player[] players;
    public static int currentPlayer;
    private static int localPlayer;
    public static int playerColor;
    public static int gameMode;
    public static int difficulty;
    private static int turnTime;
    private static boolean recountPieces;
    private static boolean rightSoftPressed;
    private static boolean leftSoftPressed;
    private static boolean timedOut;
    private static String colorMessage;
    private static int dialogChoice;
    private static boolean spectating;
    private static boolean wonGame;
    private static int humanTurns;
    private static boolean allPiecesPlaced;
    private static boolean lastPlayerStanding;
    private static boolean specialAchieved;
    private static boolean recenterView;
    public static int viewX;
    public static int viewY;
    private static int viewLimit;
    private static int duelViewLimit;
    private static boolean tutorialSeen;
    public static boolean tutorialActive;
    private static boolean tutorialFromMenu;
    private static int tutorialStep;
    private static boolean restoreAutoPlay;
    private static int savedTurnTime;
    private static int savedGameMode;
    private static int savedPlayerColor;
    private static int savedDifficulty;
    private static int selectedPiece;
    private static boolean colorChosen;
    private static boolean confirmPending;

    // Per-frame game logic, dispatched on the current state.
    private void updateState() {
        // The released key is read once per frame and shared by every state below. Case 1 reads
        // findReleasedKey again only to decide whether to run checkKeySequence.
        int key = findReleasedKey();
        // Releasing key 8 resolves a pending select before the state logic runs. The flag is
        // cleared first so handlePendingSelect runs once. If it stays set, cases 1 and 2 treat it
        // as a confirm.
        if (pendingSelect && key == 8) {
            pendingSelect = false;
            handlePendingSelect();
        }
        switch (state) {
            case 0:
                {
                    if (pendingSelect) {
                        pendingSelect = false;
                    }
                    // initRound runs every frame this state is current. The switch to state 12
                    // does not stop the rest of this case from running in the same frame.
                    initRound();
                    if (!autoPlay && !tutorialSeen) {
                        setState(12);
                    }
                    phaseCounter = 0;
                    if (!challengeMode) {
                        currentPlayer = 0;
                    }
                    // In duel mode, player 0 holding color 4 gives the first turn to player 1.
                    if (gameMode == 1) {
                        if (players[0].color == 4) {
                            currentPlayer = 1;
                        } else if (players[0].color == 5) {
                            currentPlayer = 0;
                        }
                    }
                    if (tutorialActive) {
                        focusPlayer(currentPlayer);
                    }
                    stopTimer();
                    setClipRect(0, 0, 128, getLogicalHeight());
                    // Waits 30 frames, counted from frameCount, before running menus[6]. autoPlay
                    // skips the wait. The game starts only once menus[6] reports done.
                    int waitFrames = 30;
                    if (autoPlay) {
                        waitFrames = 0;
                    }
                    if (frameCount >= waitFrames) {
                        if (menus[6].isDone()) {
                            focusPlayer(currentPlayer);
                            startGame();
                            return;
                        }
                        menus[6].update();
                        return;
                    }
                    break;
                }
            case 1:
                {
                    int turnStartPlayer = currentPlayer;
                    if (findReleasedKey() != -1) {
                        checkKeySequence();
                    }
                    if (tutorialActive) {
                        setSoftKeys(-10, -1, false);
                    } else if (spectating) {
                        setSoftKeys(-10, -13, false);
                    } else {
                        setSoftKeys(-10, -12, false);
                    }
                    // Rebuilds playableCount from the 21 pieces, checking only pieces with status
                    // 0.
                    if (recountPieces) {
                        players[currentPlayer].playableCount = 0;
                        for (int i = 0; i < 21; i++) {
                            if (players[currentPlayer].pieces[i].status == 0) {
                                players[currentPlayer].checkCell(players[currentPlayer].pieces[i]);
                            }
                            if (players[currentPlayer].pieces[i].active) {
                                players[currentPlayer].playableCount++;
                            }
                        }
                        recountPieces = false;
                    }
                    // finishedPlayers is set once per player, so the state changes only on the
                    // first frame this player is found finished. Later frames just break. In duel
                    // mode the match ends once the other of the two has also finished. Otherwise
                    // it ends when all four flags are set. Failing both, the player is marked
                    // finished and state 7 announces it.
                    if (players[currentPlayer].finished()) {
                        if (finishedPlayers[currentPlayer] == 0) {
                            finishedPlayers[currentPlayer] = 1;
                            if (gameMode == 1 && finishedPlayers[(currentPlayer + 1) % 2] == 1) {
                                setState(5);
                            } else if (finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] == 4) {
                                setState(5);
                            } else {
                                players[currentPlayer].markFinished();
                                setState(7);
                            }
                            messageStage = 1;
                            messageStartTime = 0L;
                            boardDirty = true;
                            return;
                        }
                        break;
                    }
                    // Effect 12 marks a fresh turn. It is skipped when coming back from placing
                    // (2) or viewing (6). stateEntered is cleared next, so it plays once.
                    if (stateEntered && previousState != 2 && previousState != 6) {
                        playEffect(12);
                    }
                    stateEntered = false;
                    // Three finished flags while the current player is still playing means the
                    // current human is the last one left.
                    if (players[currentPlayer].isHuman(gameMode)
                            && finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] == 3) {
                        lastPlayerStanding = true;
                    }
                    if (autoPlay && players[currentPlayer].isHuman(gameMode) && !demoNoticeShown) {
                        setSoftKeys(-10, -1, false);
                        setState(8);
                        return;
                    }
                    turnTicks++;
                    // When the turn timer runs out, the move goes to state 3. timedOut then blocks
                    // the manual pick at 322 and the view request at 347.
                    if (timedMode && !updateTimer(turnTime)) {
                        setState(3);
                        timedOut = true;
                    }
                    if (!timedMode && !tutorialActive && !timedOut) {
                        startTimer();
                    }
                    // During the tutorial the player's own selection keys are frozen on steps 0, 1
                    // and 10. Step 0 becomes 1 as soon as it is that player's turn.
                    if (tutorialActive && players[currentPlayer].color == playerColor
                            && (tutorialStep >= 0 && tutorialStep <= 1 || tutorialStep == 10)) {
                        if (tutorialStep == 0) {
                            tutorialStep = 1;
                        }
                    } else {
                        if (selectDelay > 0) {
                            selectDelay--;
                        }
                        if (isKeyRepeated(1) || isKeyRepeated(8) || isKeyRepeated(2) || isKeyRepeated(14)
                                || isKeyRepeated(3) || isKeyRepeated(10) || isKeyRepeated(4) || isKeyRepeated(12)) {
                            playEffect(5);
                        }
                        if (isKeyRepeated(1) || isKeyRepeated(8) || isKeyRepeated(2) || isKeyRepeated(14)) {
                            // blockedDirection 0 ignores keys 1/8 and 1 ignores keys 2/14. The
                            // return also skips the pick and soft-key handling for this frame.
                            if ((isKeyRepeated(1) || isKeyRepeated(8)) && blockedDirection == 0
                                    || (isKeyRepeated(2) || isKeyRepeated(14)) && blockedDirection == 1) {
                                return;
                            }
                            players[currentPlayer].changeRow();
                            // Skips inactive pieces on difficulty 0 or 1, and above that only in
                            // challenge mode while index 19 is selected. The loop ends only on an
                            // active piece, so one must exist whenever the condition holds.
                            // changeRow may already land on an active piece, hence while here.
                            // Next and previous use do-while and always move at least once.
                            while ((difficulty <= 1 || difficulty > 1 && challengeMode && players[currentPlayer].selectedIndex == 19)
                                    && !players[currentPlayer].pieces[players[currentPlayer].selectedIndex].active) {
                                players[currentPlayer].selectNext();
                            }
                            selectDelay = 3;
                        } else if (!isKeyRepeated(3) && !isKeyRepeated(10)) {
                            if (isKeyRepeated(4) || isKeyRepeated(12)) {
                                do {
                                    players[currentPlayer].selectNext();
                                } while ((difficulty <= 1 || difficulty > 1 && challengeMode && players[currentPlayer].selectedIndex == 19)
                                        && !players[currentPlayer].pieces[players[currentPlayer].selectedIndex].active);
                                selectDelay = 3;
                            }
                        } else {
                            do {
                                players[currentPlayer].selectPrevious();
                            } while ((difficulty <= 1 || difficulty > 1 && challengeMode && players[currentPlayer].selectedIndex == 19)
                                    && !players[currentPlayer].pieces[players[currentPlayer].selectedIndex].active);
                            selectDelay = 3;
                        }
                    }
                    if (tutorialActive && findPressedKey() != -1) {
                        if (tutorialStep == 2) {
                            tutorialStep = 3;
                        } else if (tutorialStep == 11) {
                            tutorialStep = 12;
                        }
                    }
                    select: {
                        if (key == 5 || key == 11 || pendingSelect) {
                            boardDirty = true;
                            inputDelay = 0;
                            if (tutorialActive) {
                                // Only the tutorial player's turns follow the script. Another
                                // color's turn in the tutorial falls through to the ordinary pick
                                // below. Steps 1, 10 (after one placement) and 11 advance only on
                                // a real confirm key, not a pending select. Steps 3 and 12 start
                                // placing the selected piece. Any other step starts placing with
                                // effect 6.
                                int color = players[currentPlayer].color;
                                int mode = gameMode;
                                if (color == playerColor) {
                                    if (tutorialStep == 2) {
                                        tutorialStep = 3;
                                    }
                                    if (tutorialStep == 1) {
                                        if (key != 11 && key != 5) {
                                            break select;
                                        }
                                        tutorialStep++;
                                        break select;
                                    }
                                    if (tutorialStep == 3) {
                                        int selected = players[currentPlayer].selectedIndex;
                                        players[currentPlayer].pieces[selected].resetToStart();
                                        setState(2);
                                        needsRepaint = true;
                                        tutorialStep = 5;
                                        break select;
                                    }
                                    if (tutorialStep == 10 && players[currentPlayer].placedCount == 1) {
                                        if (key != 11 && key != 5) {
                                            break select;
                                        }
                                        tutorialStep++;
                                        break select;
                                    }
                                    if (tutorialStep == 11) {
                                        if (key != 11 && key != 5) {
                                            break select;
                                        }
                                        tutorialStep++;
                                        break select;
                                    }
                                    if (tutorialStep == 12) {
                                        if (key != 11 && key != 5) {
                                            break select;
                                        }
                                        int selected = players[currentPlayer].selectedIndex;
                                        players[currentPlayer].pieces[selected].resetToStart();
                                        setState(2);
                                        needsRepaint = true;
                                        tutorialStep++;
                                        break select;
                                    }
                                    playEffect(6);
                                    int selected = players[currentPlayer].selectedIndex;
                                    players[currentPlayer].pieces[selected].resetToStart();
                                    setState(2);
                                    needsRepaint = true;
                                    break select;
                                }
                            }
                            if (!timedOut) {
                                selectedPiece = players[currentPlayer].selectedIndex;
                                players[currentPlayer].pieces[selectedPiece].resetToStart();
                                playEffect(6);
                                // A pending select at this point hands the move to state 3. It
                                // runs under the player who began this frame, in case
                                // currentPlayer changed during the frame.
                                if (pendingSelect) {
                                    currentPlayer = turnStartPlayer;
                                    setState(3);
                                    return;
                                }
                                setState(2);
                                needsRepaint = true;
                            }
                        }
                    }
                    // The left soft key either ends spectating or opens the board view. The view
                    // returns to state 1 when closed.
                    if (key == 19 && !tutorialActive) {
                        leftSoftPressed = true;
                        if (spectating) {
                            // Before leaving to mode 25, each unfinished computer player's
                            // pendingScore becomes its score. The same finalization appears in
                            // states 3, 4 and 9.
                            updateScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].finished() && !players[i].isHuman(gameMode)) {
                                    players[i].score = players[i].pendingScore;
                                }
                            }
                            spectating = false;
                            setMode(25);
                        } else if (!timedOut) {
                            // recenterView puts the view at 101,101 before entering the view
                            // state. State 3 always recenters.
                            if (recenterView) {
                                int mode = gameMode;
                                viewX = 101;
                                int sameMode = gameMode;
                                viewY = 101;
                            }
                            returnState = 1;
                            setState(6);
                        }
                        boardDirty = true;
                        return;
                    }
                    break;
                }
            case 2:
                {
                    if (tutorialActive) {
                        if (tutorialStep >= 5 && tutorialStep <= 8 || tutorialStep >= 12 && tutorialStep <= 15) {
                            setSoftKeys(-10, -1, false);
                        }
                    } else {
                        setSoftKeys(-10, -9, false);
                    }
                    if (timedMode && !updateTimer(turnTime)) {
                        setState(3);
                    }
                    Unit piece = players[currentPlayer].currentPiece();
                    if (stateEntered && gameMode != 1 && !tutorialActive) {
                        // Runs once per entry in non-duel, non-tutorial play, because stateEntered
                        // is cleared right after.
                        players[currentPlayer].j();
                        stateEntered = false;
                    }
                    // invalidTime holds the frame of the last rejected placement and is cleared 10
                    // frames later.
                    if (frameCount - invalidTime > 10) {
                        invalidTime = 0;
                    }
                    // Step 8 advances as soon as the piece fits, without a key press.
                    if (tutorialActive && tutorialStep == 8 && piece.fits(players[currentPlayer].grid)) {
                        tutorialStep++;
                    }
                    // The first five frames after entering ignore input. Every path that starts or
                    // abandons a placement resets inputDelay to 0.
                    if (inputDelay < 5) {
                        inputDelay++;
                    } else if (tutorialActive
                            && (tutorialStep >= 4 && tutorialStep <= 5 || tutorialStep == 7 || tutorialStep == 9
                            || tutorialStep >= 13 && tutorialStep <= 16)
                            && players[currentPlayer].color == playerColor) {
                        // Scripted steps: 9 confirms the placement. 13, 14 and 15 each accept only
                        // their own turn key (6, 16, 17). 16 ends the tutorial. 4, 5 and 7 advance
                        // on confirm. Steps 6 and 8 use free movement below.
                        if (tutorialStep == 9) {
                            if (key == 5 || key == 11) {
                                tutorialStep++;
                                phaseCounter = 0;
                                inputDelay = 0;
                                setState(4);
                            }
                        } else if (tutorialStep == 13) {
                            if (key == 6) {
                                tutorialStep++;
                                int next = piece.transforms[(piece.orientation << 2) + 2];
                                int cells = piece.cellCount;
                                int pivot = piece.pivotCell;
                                // Keeps the pivot cell under the cursor across the turn.
                                // transforms holds four entries per orientation, so this turn's
                                // target is at orientation*4+2. offsets holds an x,y pair per cell
                                // per orientation, so the pair for the pivot in orientation next
                                // is at (next*cells+pivot)*2. With next 2, 5 cells and pivot 1, x
                                // is at index 22 and y at 23.
                                piece.x = piece.cursorX - piece.offsets[(next * cells << 1) + (pivot << 1)];
                                piece.y = piece.cursorY - piece.offsets[(next * cells << 1) + (pivot << 1) + 1];
                                piece.transform(2);
                                playEffect(8);
                            }
                        } else if (tutorialStep == 14) {
                            if (key == 16) {
                                tutorialStep++;
                                int next = piece.transforms[piece.orientation << 2];
                                int cells = piece.cellCount;
                                int pivot = piece.pivotCell;
                                piece.x = piece.cursorX - piece.offsets[(next * cells << 1) + (pivot << 1)];
                                piece.y = piece.cursorY - piece.offsets[(next * cells << 1) + (pivot << 1) + 1];
                                piece.transform(0);
                                playEffect(8);
                            }
                        } else if (tutorialStep == 15) {
                            if (key == 17) {
                                tutorialStep++;
                                int next = piece.transforms[(piece.orientation << 2) + 1];
                                int cells = piece.cellCount;
                                int pivot = piece.pivotCell;
                                piece.x = piece.cursorX - piece.offsets[(next * cells << 1) + (pivot << 1)];
                                piece.y = piece.cursorY - piece.offsets[(next * cells << 1) + (pivot << 1) + 1];
                                piece.transform(1);
                                playEffect(8);
                            }
                        } else if (tutorialStep == 16) {
                            if (key == 5 || key == 11) {
                                // tutorial finished: restore the saved match settings
                                playEffect(4);
                                tutorialActive = false;
                                tutorialSeen = true;
                                if (restoreAutoPlay) {
                                    restoreAutoPlay = false;
                                    autoPlay = true;
                                    quickGame = false;
                                }
                                turnTime = savedTurnTime;
                                difficulty = savedDifficulty;
                                gameMode = savedGameMode;
                                playerColor = savedPlayerColor;
                                resetMatch();
                                tutorialStep++;
                                // returnToMenu takes priority over leaving the tutorial. Both
                                // remaining paths call leaveTutorial.
                                if (returnToMenu) {
                                    returnToMenu = false;
                                    menuPage = 3;
                                    menuItem = 19;
                                    setMode(5);
                                    return;
                                }
                                if (tutorialFromMenu) {
                                    tutorialFromMenu = false;
                                    leaveTutorial();
                                    return;
                                }
                                leaveTutorial();
                                return;
                            }
                        } else if (key == 5 || key == 11) {
                            tutorialStep++;
                        }
                    } else {
                        if (isKeyJustPressed(6) || isKeyJustPressed(16) || isKeyJustPressed(17)) {
                            playEffect(8);
                        }
                        // Diagonal keys move both axes: 7 up-left, 9 up-right, 13 down-left, 15
                        // down-right. A fast move steps 2 only when there are two cells of room,
                        // otherwise 1. This keeps the piece within 0..columns-1 and 0..rows-1.
                        // cursorX/cursorY move with x/y so the pivot alignment holds.
                        if (isKeyHeld(7)) {
                            if (isKeyFast(7)) {
                                if (piece.top() - 1 > 0) {
                                    piece.y -= 2;
                                    piece.cursorY -= 2;
                                    cursorIdle = false;
                                } else if (piece.top() > 0) {
                                    piece.y--;
                                    piece.cursorY--;
                                    cursorIdle = false;
                                }
                                if (piece.left() - 1 > 0) {
                                    piece.x -= 2;
                                    piece.cursorX -= 2;
                                    cursorIdle = false;
                                } else if (piece.left() > 0) {
                                    piece.x--;
                                    piece.cursorX--;
                                    cursorIdle = false;
                                }
                            } else {
                                if (piece.top() > 0) {
                                    piece.y--;
                                    piece.cursorY--;
                                    cursorIdle = false;
                                }
                                if (piece.left() > 0) {
                                    piece.x--;
                                    piece.cursorX--;
                                    cursorIdle = false;
                                }
                            }
                        } else if (isKeyHeld(9)) {
                            if (isKeyFast(9)) {
                                if (piece.top() - 1 > 0) {
                                    piece.y -= 2;
                                    piece.cursorY -= 2;
                                    cursorIdle = false;
                                } else if (piece.top() > 0) {
                                    piece.y--;
                                    piece.cursorY--;
                                    cursorIdle = false;
                                }
                                if (piece.right() + 1 < Board.columns - 1) {
                                    piece.x += 2;
                                    piece.cursorX += 2;
                                    cursorIdle = false;
                                } else if (piece.right() < Board.columns - 1) {
                                    piece.x++;
                                    piece.cursorX++;
                                    cursorIdle = false;
                                }
                            } else {
                                if (piece.top() > 0) {
                                    piece.y--;
                                    piece.cursorY--;
                                    cursorIdle = false;
                                }
                                if (piece.right() < Board.columns - 1) {
                                    piece.x++;
                                    piece.cursorX++;
                                    cursorIdle = false;
                                }
                            }
                        } else if (isKeyHeld(13)) {
                            if (isKeyFast(13)) {
                                if (piece.left() - 1 > 0) {
                                    piece.x -= 2;
                                    piece.cursorX -= 2;
                                    cursorIdle = false;
                                } else if (piece.left() > 0) {
                                    piece.x--;
                                    piece.cursorX--;
                                    cursorIdle = false;
                                }
                                if (piece.bottom() + 1 < Board.rows - 1) {
                                    piece.y += 2;
                                    piece.cursorY += 2;
                                    cursorIdle = false;
                                } else if (piece.bottom() < Board.rows - 1) {
                                    piece.y++;
                                    piece.cursorY++;
                                    cursorIdle = false;
                                }
                            } else {
                                if (piece.left() > 0) {
                                    piece.x--;
                                    piece.cursorX--;
                                    cursorIdle = false;
                                }
                                if (piece.bottom() < Board.rows - 1) {
                                    piece.y++;
                                    piece.cursorY++;
                                    cursorIdle = false;
                                }
                            }
                        } else if (isKeyHeld(15)) {
                            if (isKeyFast(15)) {
                                if (piece.right() + 1 < Board.columns - 1) {
                                    piece.x += 2;
                                    piece.cursorX += 2;
                                    cursorIdle = false;
                                } else if (piece.right() < Board.columns - 1) {
                                    piece.x++;
                                    piece.cursorX++;
                                    cursorIdle = false;
                                }
                                if (piece.bottom() + 1 < Board.rows - 1) {
                                    piece.y += 2;
                                    piece.cursorY += 2;
                                    cursorIdle = false;
                                } else if (piece.bottom() < Board.rows - 1) {
                                    piece.y++;
                                    piece.cursorY++;
                                    cursorIdle = false;
                                }
                            } else {
                                if (piece.right() < Board.columns - 1) {
                                    piece.x++;
                                    piece.cursorX++;
                                    cursorIdle = false;
                                }
                                if (piece.bottom() < Board.rows - 1) {
                                    piece.y++;
                                    piece.cursorY++;
                                    cursorIdle = false;
                                }
                            }
                        } else if (!isKeyHeld(1) && !isKeyHeld(8)) {
                            if (!isKeyHeld(2) && !isKeyHeld(14)) {
                                if (!isKeyHeld(3) && !isKeyHeld(10)) {
                                    if (!isKeyHeld(4) && !isKeyHeld(12)) {
                                        if (isKeyJustPressed(6)) {
                                            // Same pivot-preserving turn as in the tutorial. Key 6
                                            // uses transforms slot +2, key 16 slot +0 and key 17
                                            // slot +1. The offsets index has the same
                                            // (next*cells+pivot)*2 layout.
                                            int next = piece.transforms[(piece.orientation << 2) + 2];
                                            int cells = piece.cellCount;
                                            int pivot = piece.pivotCell;
                                            piece.x = piece.cursorX - piece.offsets[(next * cells << 1) + (pivot << 1)];
                                            piece.y = piece.cursorY - piece.offsets[(next * cells << 1) + (pivot << 1) + 1];
                                            piece.transform(2);
                                        } else if (isKeyJustPressed(16)) {
                                            int next = piece.transforms[piece.orientation << 2];
                                            int cells = piece.cellCount;
                                            int pivot = piece.pivotCell;
                                            piece.x = piece.cursorX - piece.offsets[(next * cells << 1) + (pivot << 1)];
                                            piece.y = piece.cursorY - piece.offsets[(next * cells << 1) + (pivot << 1) + 1];
                                            piece.transform(0);
                                        } else if (isKeyJustPressed(17)) {
                                            int next = piece.transforms[(piece.orientation << 2) + 1];
                                            int cells = piece.cellCount;
                                            int pivot = piece.pivotCell;
                                            piece.x = piece.cursorX - piece.offsets[(next * cells << 1) + (pivot << 1)];
                                            piece.y = piece.cursorY - piece.offsets[(next * cells << 1) + (pivot << 1) + 1];
                                            piece.transform(1);
                                        } else if (key != 5 && key != 11 && !pendingSelect) {
                                            if (key == 19 && tutorialStep != 8) {
                                                leftSoftPressed = true;
                                                inputDelay = 0;
                                                setState(1);
                                                needsRepaint = true;
                                                playEffect(-1);
                                            }
                                        } else if (piece.fits(players[currentPlayer].grid)) {
                                            phaseCounter = 0;
                                            inputDelay = 0;
                                            setState(4);
                                        } else {
                                            playEffect(10);
                                            invalidTime = frameCount;
                                        }
                                    } else if (!isKeyFast(4) && !isKeyFast(12)) {
                                        if (piece.right() < Board.columns - 1) {
                                            piece.x++;
                                            piece.cursorX++;
                                            cursorIdle = false;
                                        }
                                    } else if (piece.right() + 1 < Board.columns - 1) {
                                        piece.x += 2;
                                        piece.cursorX += 2;
                                        cursorIdle = false;
                                    } else if (piece.right() < Board.columns - 1) {
                                        piece.x++;
                                        piece.cursorX++;
                                        cursorIdle = false;
                                    }
                                } else if (!isKeyFast(3) && !isKeyFast(10)) {
                                    if (piece.left() > 0) {
                                        piece.x--;
                                        piece.cursorX--;
                                        cursorIdle = false;
                                    }
                                } else if (piece.left() - 1 > 0) {
                                    piece.x -= 2;
                                    piece.cursorX -= 2;
                                    cursorIdle = false;
                                } else if (piece.left() > 0) {
                                    piece.x--;
                                    piece.cursorX--;
                                    cursorIdle = false;
                                }
                            } else if (!isKeyFast(2) && !isKeyFast(14)) {
                                if (piece.bottom() < Board.rows - 1) {
                                    piece.y++;
                                    piece.cursorY++;
                                    cursorIdle = false;
                                }
                            } else if (piece.bottom() + 1 < Board.rows - 1) {
                                piece.y += 2;
                                piece.cursorY += 2;
                                cursorIdle = false;
                            } else if (piece.bottom() < Board.rows - 1) {
                                piece.y++;
                                piece.cursorY++;
                                cursorIdle = false;
                            }
                        } else if (!isKeyFast(1) && !isKeyFast(8)) {
                            if (piece.top() > 0) {
                                piece.y--;
                                piece.cursorY--;
                                cursorIdle = false;
                            }
                        } else if (piece.top() - 1 > 0) {
                            piece.y -= 2;
                            piece.cursorY -= 2;
                            cursorIdle = false;
                        } else if (piece.top() > 0) {
                            piece.y--;
                            piece.cursorY--;
                            cursorIdle = false;
                        }
                        // On tutorial step 6 any key jumps to step 8, skipping 7.
                        if (tutorialStep == 6 && key != -1) {
                            tutorialStep += 2;
                        }
                    }
                    if (key != -1) {
                        return;
                    }
                    break;
                }
            case 3:
                {
                    if (timedMode && !timedOut && !updateTimer(turnTime)) {
                        setState(3);
                    }
                    if (!timedMode && !timedOut) {
                        startTimer();
                    }
                    // A recount marks a new turn, so the thinking tick count restarts.
                    if (recountPieces) {
                        players[currentPlayer].playableCount = 0;
                        turnTicks = 0;
                        for (int i = 0; i < 21; i++) {
                            if (players[currentPlayer].pieces[i].status == 0) {
                                players[currentPlayer].checkCell(players[currentPlayer].pieces[i]);
                            }
                            if (players[currentPlayer].pieces[i].active) {
                                players[currentPlayer].playableCount++;
                            }
                        }
                        recountPieces = false;
                    }
                    if (spectating) {
                        setSoftKeys(-10, -13, false);
                    } else {
                        setSoftKeys(-10, -12, false);
                    }
                    if (key == 19 && !tutorialActive) {
                        leftSoftPressed = true;
                        if (spectating) {
                            updateScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].finished() && !players[i].isHuman(gameMode)) {
                                    players[i].score = players[i].pendingScore;
                                }
                            }
                            setMode(25);
                        } else {
                            int mode = gameMode;
                            viewX = 101;
                            int sameMode = gameMode;
                            viewY = 101;
                            returnState = 3;
                            setState(6);
                        }
                        boardDirty = true;
                        playEffect(-1);
                    }
                    if (players[currentPlayer].finished()) {
                        if (finishedPlayers[currentPlayer] == 0) {
                            finishedPlayers[currentPlayer] = 1;
                            if (gameMode == 1 && finishedPlayers[(currentPlayer + 1) % 2] == 1) {
                                setState(5);
                            } else if (finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] == 4) {
                                setState(5);
                            } else {
                                players[currentPlayer].markFinished();
                                setState(7);
                            }
                            messageStage = 1;
                            messageStartTime = 0L;
                            boardDirty = true;
                            return;
                        }
                        break;
                    }
                    // think runs every frame. turnTicks stops growing past 17, and after 16 ticks
                    // the move is committed by entering state 4.
                    if (turnTicks <= 16) {
                        turnTicks++;
                    }
                    players[currentPlayer].think();
                    aiDelay = 0;
                    if (turnTicks >= 16) {
                        players[currentPlayer].thinking = false;
                        setState(4);
                        return;
                    }
                    break;
                }
            case 4:
                {
                    if (!players[currentPlayer].isHuman(gameMode) && spectating) {
                        setSoftKeys(-10, -13, false);
                    } else {
                        setSoftKeys(-10, -1, false);
                    }
                    // During a computer's placement the left soft key only ends spectating.
                    // Otherwise it just plays the effect.
                    if (!players[currentPlayer].isHuman(gameMode) && key == 19 && !tutorialActive) {
                        leftSoftPressed = true;
                        if (spectating) {
                            updateScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].finished() && !players[i].isHuman(gameMode)) {
                                    players[i].score = players[i].pendingScore;
                                }
                            }
                            spectating = false;
                            setMode(25);
                        }
                        playEffect(-1);
                        boardDirty = true;
                    }
                    if (timedMode) {
                        updateTimer(turnTime);
                    }
                    int delay = 5;
                    if (!players[currentPlayer].isHuman(gameMode)) {
                        delay += 5;
                    }
                    Unit piece = null;
                    // Once all 21 pieces are placed there is no current piece, and contact
                    // counting is skipped.
                    if (players[currentPlayer].placedCount != 21) {
                        piece = players[currentPlayer].currentPiece();
                    }
                    if (piece != null) {
                        if (stateTimer == 0 && players[currentPlayer].isHuman(gameMode)) {
                            int[] seen = new int[20];
                            int seenCount = 0;
                            for (int other = 0; other < players.length; other++) {
                                // In mode 2 the partner at (other+2)%4 is skipped along with the
                                // current player. In every other mode, all other players are
                                // checked.
                                if (currentPlayer != other && gameMode != 2
                                        || currentPlayer != other && currentPlayer != (other + 2) % 4 && gameMode == 2) {
                                    for (int point = 0; point < piece.pointCount; point++) {
                                        int px = piece.getPointX(point);
                                        int py = piece.getPointY(point);
                                        // Counts each point of the placed piece that lies on a
                                        // cell of this type in another player's grid. Only the
                                        // first two distinct points are recorded in seen. A later
                                        // point equal to either of them is not counted again. Only
                                        // seen[0..3] are ever used.
                                        if (players[other].grid.getType(px, py) == 50331648 && (seen[0] != px || seen[1] != py)
                                                && (seen[2] != px || seen[3] != py)) {
                                            if (seenCount <= 1) {
                                                seen[seenCount * 2] = px;
                                                seen[seenCount * 2 + 1] = py;
                                                seenCount++;
                                            }
                                            contactCount++;
                                        }
                                    }
                                }
                            }
                        }
                        // A computer placement counts contacts only against human players' grids,
                        // with no de-duplication.
                        if (stateTimer == 0 && !players[currentPlayer].isHuman(gameMode)) {
                            for (int other = 0; other < players.length; other++) {
                                if (players[other].isHuman(gameMode)) {
                                    for (int point = 0; point < piece.pointCount; point++) {
                                        int px = piece.getPointX(point);
                                        int py = piece.getPointY(point);
                                        if (players[other].grid.getType(px, py) == 50331648) {
                                            contactCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The first frame of state 4 scores the placement once. placementScored keeps
                    // later frames in the waiting branch.
                    if (stateTimer == 0 && !placementScored) {
                        int[] moves = new int[300];
                        int moveCount = 0;
                        players[currentPlayer].grid.copyToBuffer();
                        // Loop order matters. moves and moveCount are taken from a human player
                        // when the loop reaches it, so only players after the human in the array
                        // get its positions. Players before it get the empty 300-entry array with
                        // count 0. In mode 3, player 2 takes the positions of players 1 and 3
                        // instead. In mode 1 nobody applies moves.
                        for (int j = 0; j < players.length; j++) {
                            players[j].removeBlock(piece);
                            if (players[j].isHuman(gameMode)) {
                                moves = players[j].grid.positions;
                                moveCount = players[j].grid.pieceCount;
                            } else if (players[j].isHuman(gameMode)) {
                                moves = players[j].grid.positions;
                                moveCount = players[j].grid.pieceCount;
                            } else if (gameMode == 3) {
                                if (j == 2) {
                                    players[j].applyMoves(players[1].grid.positions, players[1].grid.pieceCount);
                                    players[j].applyMoves(players[3].grid.positions, players[3].grid.pieceCount);
                                } else {
                                    players[j].applyMoves(moves, moveCount);
                                }
                            } else if (gameMode != 1 && j != 2) {
                                players[j].applyMoves(moves, moveCount);
                            }
                        }
                        bonusCount = 0;
                        achievementCount = 0;
                        extraBonus = 0;
                        if (players[currentPlayer].finished()) {
                            playEffect(-1);
                        }
                        if (players[currentPlayer].isHuman(gameMode)) {
                            int playable = 0;
                            // fivesLeft starts at 12 and drops for each placed five-point piece.
                            // finishBonus needs the piece just placed, at selectedIndex, to be a
                            // five-point one with none left.
                            int fivesLeft = 12;
                            moveBonus = 0;
                            finishBonus = 0;
                            humanTurns++;
                            for (int k = 0; k < 21; k++) {
                                if (players[currentPlayer].pieces[k].status == 0) {
                                    players[currentPlayer].checkCell(players[currentPlayer].pieces[k]);
                                }
                                if (players[currentPlayer].pieces[k].pointCount == 5 && players[currentPlayer].pieces[k].status == 1) {
                                    fivesLeft--;
                                }
                                if (players[currentPlayer].pieces[k].active) {
                                    playable++;
                                }
                            }
                            // moveBonus is earned when the new count of playable pieces exceeds
                            // the count before this move, after more than three placements.
                            if (playable > players[currentPlayer].playableCount && players[currentPlayer].placedCount > 3) {
                                moveBonus = 1;
                            }
                            if (players[currentPlayer].pieces[players[currentPlayer].selectedIndex].pointCount == 5 && fivesLeft == 0) {
                                finishBonus = 1;
                                if (!autoPlay && isAchievementLocked(0) && players[currentPlayer].score == 60) {
                                    unlockAchievement(0);
                                    achievementCount++;
                                }
                            }
                            if (!autoPlay) {
                                allPiecesPlaced = players[currentPlayer].placedCount == 21;
                            }
                            if (!autoPlay) {
                                checkAchievements();
                            }
                            if (!autoPlay) {
                                specialAchieved = checkSpecialAchievement();
                            }
                            // bonusCount ranges 0..3: move bonus, finish bonus, and any contact.
                            bonusCount = moveBonus + finishBonus + (contactCount > 0 ? 1 : 0);
                        }
                        placementScored = true;
                        // Effect 11 plays only for a placement with no bonus and no contact.
                        if (bonusCount <= 0 && contactCount <= 0) {
                            playEffect(11);
                        }
                        // A placement changes every player's grid, so all players' playable counts
                        // are rebuilt.
                        for (int j = 0; j < players.length; j++) {
                            players[j].playableCount = 0;
                            for (int k = 0; k < 21; k++) {
                                if (players[j].pieces[k].status == 0) {
                                    players[j].checkCell(players[j].pieces[k]);
                                }
                                if (players[j].pieces[k].active) {
                                    players[j].playableCount++;
                                }
                            }
                        }
                    } else if (stateTimer >= delay + (bonusCount > 0 ? 16 * bonusCount : 0)
                            + (!players[currentPlayer].isHuman(gameMode) && contactCount > 0 ? 16 : 0)
                            + (achievementCount > 0 ? 32 * achievementCount : 0) - 1) {
                        nextTurn();
                        timedOut = false;
                        phaseCounter = 0;
                        stopTimer();
                        beginTurn();
                        if (!recountPieces) {
                            // Forces a recount on the next turn's first frame.
                            recountPieces = true;
                        }
                    }
                    stateTimer++;
                    return;
                }
            case 5:
                pendingSelect = false;
                setSoftKeys(-10, -1, false);
                // Win or loss music starts once, on entry.
                if (stateEntered) {
                    if (wonGame) {
                        playMusic(2, false);
                    } else {
                        playMusic(3, false);
                    }
                }
                if (key == 5 || key == 11) {
                    spectating = false;
                    stopSound(0);
                    try {
                        // Any interruption of the short pause is ignored.
                        Thread.sleep(10L);
                    } catch (Exception ignored) {}
                    setMode(25);
                }
                stateEntered = false;
                break;
            case 6:
                {
                    // If the timer runs out while viewing, a human's move goes to state 3 and a
                    // computer returns to its previous state. The view is recentered next time.
                    if (timedMode && !updateTimer(turnTime)) {
                        recenterView = true;
                        if (players[currentPlayer].isHuman(gameMode)) {
                            setState(3);
                        } else {
                            setState(returnState);
                        }
                    }
                    if (!isKeyHeld(8) && !isKeyHeld(1)) {
                        if (!isKeyHeld(10) && !isKeyHeld(3)) {
                            if (!isKeyHeld(12) && !isKeyHeld(4)) {
                                if (!isKeyHeld(14) && !isKeyHeld(2)) {
                                    if (isKeyHeld(7)) {
                                        viewY -= 10;
                                        viewX -= 10;
                                    } else if (isKeyHeld(9)) {
                                        viewX += 10;
                                        viewY -= 10;
                                    } else if (isKeyHeld(13)) {
                                        viewX -= 10;
                                        viewY += 10;
                                    } else if (isKeyHeld(15)) {
                                        viewX += 10;
                                        viewY += 10;
                                    }
                                } else {
                                    viewY += 10;
                                }
                            } else {
                                viewX += 10;
                            }
                        } else {
                            viewX -= 10;
                        }
                    } else {
                        viewY -= 10;
                    }
                    // Pans by 10 per frame and clamps to 0..limit.
                    if (viewX <= 0) {
                        viewX = 0;
                    }
                    if (viewY <= 0) {
                        viewY = 0;
                    }
                    // The duel board uses its own limit. A limit of 200 keeps viewX and viewY
                    // within 0..199.
                    int limit = (gameMode == 1 ? duelViewLimit : viewLimit) - 1;
                    if (viewX > limit) {
                        viewX = limit;
                    }
                    if (viewY > limit) {
                        viewY = limit;
                    }
                    setSoftKeys(-10, -9, false);
                    if (key == 19) {
                        leftSoftPressed = true;
                        setState(returnState);
                        playEffect(-1);
                        return;
                    }
                    break;
                }
            case 7:
                {
                    stopTimer();
                    setSoftKeys(-10, -1, false);
                    if (stateEntered) {
                        playEffect(14);
                    }
                    stateEntered = false;
                    if (key == 11 || key == 5) {
                        resultPage = 0;
                        playEffect(4);
                        // The quit-or-spectate dialog is offered only to a human, and in mode 2
                        // only while the partner still plays. The match must also go on: fewer
                        // than players.length-1 finished, or up to players.length-1 in duel. It is
                        // never offered in autoPlay. Otherwise play moves to the next turn.
                        if ((players[currentPlayer].isHuman(gameMode) && gameMode != 2
                                || players[currentPlayer].isHuman(gameMode) && players[(currentPlayer + 2) % 4].stillPlaying && gameMode == 2)
                                && (finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] < players.length - 1 && gameMode != 1
                                || finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] <= players.length - 1 && gameMode == 1) && !autoPlay) {
                            setState(9);
                        } else {
                            beginTurn();
                        }
                    }
                    refresh(true);
                    return;
                }
            case 8:
                stopTimer();
                setSoftKeys(-10, -1, false);
                if (key != 11 && key != 5) {
                    break;
                }
                playEffect(4);
                // The demo notice is shown once per run of autoPlay. Afterwards the turn resumes.
                demoNoticeShown = true;
                setState(1);
                return;
            case 9:
                {
                    stopTimer();
                    setSoftKeys(-8, -1, false);
                    // dialogChoice -1 means nothing is selected. The first up or down key selects
                    // 0, later ones toggle between 0 and 1. A confirm while still -1 only plays
                    // the effect.
                    if (key != 1 && key != 2 && key != 8 && key != 14) {
                        if (key == 18 || key == 11 || key == 5) {
                            playEffect(4);
                            if (key == 18) {
                                rightSoftPressed = true;
                            }
                            if (dialogChoice == 0) {
                                updateScores();
                                for (int i = 0; i < players.length; i++) {
                                    if (!players[i].finished() && !players[i].isHuman(gameMode)) {
                                        players[i].score = players[i].pendingScore;
                                    }
                                }
                                setMode(25);
                            } else if (dialogChoice == 1) {
                                spectating = true;
                                prepareSpectate();
                                startSpectate();
                            }
                            playEffect(-1);
                        }
                    } else if (dialogChoice == -1) {
                        dialogChoice = 0;
                    } else {
                        if (++dialogChoice > 1) {
                            dialogChoice = 0;
                        }
                        playEffect(-1);
                    }
                    refresh(true);
                    return;
                }
            case 10:
                {
                    setSoftKeys(-10, -1, false);
                    initRound();
                    if (!autoPlay && !tutorialSeen) {
                        setState(12);
                    }
                    // The start color cycles every 2 frames through 0..3 until confirm freezes it.
                    startColor = frameCount / 2 % 4;
                    int pressed;
                    if ((pressed = findPressedKey()) != 11 && pressed != 5) {
                        break;
                    }
                    // In duel mode the choice folds to 0 or 1, and the players alternate colors 4
                    // and 5. For example, startColor 3 becomes 1, giving player 0 color 5 and
                    // player 1 color 4. Otherwise player i gets (startColor+i)%4, so player 0
                    // always holds playerColor.
                    if (gameMode == 1) {
                        if (startColor > 1) {
                            startColor -= 2;
                        }
                        for (int i = 0; i < players.length; i++) {
                            players[i + 0].color = (startColor + i) % 2 + 4;
                        }
                        playerColor = startColor + 4;
                    } else {
                        for (int i = 0; i < players.length; i++) {
                            players[i + 0].color = (startColor + i) % 4;
                        }
                        playerColor = startColor;
                    }
                    colorChosen = true;
                    animStep = 0;
                    setState(11);
                    updateLabels(colorMessage);
                    // Sets dirty bits 4, 8 and 1 together, the same as dirtyFlags |= 13.
                    dirtyFlags = (dirtyFlags = (dirtyFlags |= 4) | 8) | 1;
                    needsRepaint = true;
                    return;
                }
            case 11:
                // The color reveal runs for 80 frames before the round starts.
                if (++animStep == 80) {
                    animStep = 0;
                    setState(0);
                    dirtyFlags |= 1;
                    needsRepaint = true;
                    for (int i = 0; i < players.length; i++) {
                        // The first turn goes to the player holding color 5 in duel mode, or color
                        // 0 otherwise. That player also becomes localPlayer.
                        if (gameMode == 1) {
                            if (players[i].color == 5) {
                                currentPlayer = i;
                                localPlayer = i;
                            }
                        } else if (players[i].color == 0) {
                            currentPlayer = i;
                            localPlayer = i;
                        }
                    }
                }
                break;
            case 12:
                setSoftKeys(-8, -1, false);
                for (int i = 0; i < players.length; i++) {
                    if (gameMode == 1) {
                        if (players[i].color == 5) {
                            currentPlayer = i;
                            localPlayer = i;
                        }
                    } else if (players[i].color == 0) {
                        currentPlayer = i;
                        localPlayer = i;
                    }
                }
                // A confirm only sets confirmPending. The choice is acted on at the start of the
                // next frame in this state.
                if (confirmPending) {
                    confirmPending = false;
                    if (dialogChoice == 0) {
                        // start the tutorial, saving the match settings
                        if (quickGame && !tutorialSeen) {
                            tutorialActive = true;
                            tutorialStep = 0;
                            if (players[localPlayer].isHuman(gameMode)) {
                                setState(1);
                            } else {
                                setState(3);
                            }
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            savedPlayerColor = playerColor;
                            savedTurnTime = turnTime;
                            turnTime = 70;
                            focusPlayer(localPlayer);
                        } else if (challengeMode && !tutorialSeen) {
                            tutorialActive = true;
                            tutorialStep = 0;
                            if (players[localPlayer].isHuman(gameMode)) {
                                setState(1);
                            } else {
                                setState(3);
                            }
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            focusPlayer(localPlayer);
                        }
                    } else {
                        // Skipping marks the tutorial seen. Quick mode restarts the 30-frame wait
                        // of state 0. Challenge mode goes to color choice.
                        tutorialSeen = true;
                        tutorialActive = false;
                        resetMatch();
                        if (quickGame) {
                            frameCount = 0;
                            dirtyFlags |= 1;
                            needsRepaint = true;
                            setState(0);
                        } else if (challengeMode) {
                            dirtyFlags = (dirtyFlags |= 4) | 8;
                            setState(10);
                        }
                    }
                }
                if (key == 8 || key == 14 || key == 1 || key == 2) {
                    playEffect(-1);
                    dialogChoice = (dialogChoice + 1) % 2;
                }
                // A confirm is taken only once a choice is highlighted.
                if (dialogChoice != -1 && (key == 18 || key == 11 || key == 5)) {
                    confirmPending = true;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
