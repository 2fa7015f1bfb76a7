import javax.microedition.lcdui.Canvas;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {

    private static int currentState;

    private static boolean enabled;

    public static boolean autoPlay;

    private static int boardX;

    private static int nextState;

    private static int[] pageStarts;

    private static int[] itemCodes;

    private static int selectedIndex2;

    private static int menuDelay;

    private static int[] altIcons;

    private static int[] iconsA;

    private static int[] iconsB;

    private static int[] iconOffsets;

    private static int[] iconsC;

    private static int[] iconsD;

    private static boolean exiting;

    private static int dirtyFlags;

    private static String statusText;

    private static int mode;

    private static long lastTime;

    private static boolean needsRedraw;

    public static Player[] players;

    public static int boardColor;

    public static int gameMode;

    public static int difficulty;

    private static int scrollOffset;

    private static boolean paused2;

    private static boolean cancelRequested;

    private static String[] defaultLabels;

    private static String[] labels2;

    public static int[] checked;

    private static int[] colorUsed;

    private static int[] colorBase;

    private static int charIndex2;

    private static int creditX;

    private static int chosenIndex;

    public static int creditLines;

    private static int[][] levelGrid;

    private static boolean forceRedraw;

    private static int screenWidth = 128;

    private static int screenHeight = 160;

    private void handleMenuEvent(int event) {

        if (event == 0) {
            // Auto-play uses its own icon set for the menu items.
            if (autoPlay) {
                setItems(10, altIcons, 5);
            } else {
                setItems(10, iconOffsets, 5);
            }
            setSoftKeys(11, 2, false);
            gameMode = 0;
            creditLines = 4;
            // Runs i from 0 to 5, so labels2 and defaultLabels need at least six entries. The
            // per-slot arrays are indexed i % 4 and need only four, and slots 0 and 1 are cleared
            // twice.
            int i = 0;
            do {
                if (i >= 6) {
                    break;
                }
                checked[i % 4] = 0;
                colorUsed[i % 4] = 0;
                colorBase[i % 4] = 0;
                labels2[i] = defaultLabels[i];
                i++;
            } while (true);
            if (autoPlay) {
                for (int j = 0; j < 6; j++) {
                    checked[j % 4] = 0;
                    labels2[j] = getString(211 + j);
                }

                // Slots 4 and 5 repeat the first two auto-play labels. This overrides strings 215
                // and 216, which the loop above wrote there.
                labels2[4] = getString(211);
                labels2[5] = getString(212);
            }
            boardColor = 0;
            difficulty = 1;
            scrollOffset = 70;
            mode = 1;
            lastTime = 0;
            needsRedraw = true;
            dirtyFlags = dirtyFlags | 1;
        }

        if (event == 3) {
            pageStarts[10] = 0;
        }

        if (event == 4) {
            playTone(0, 0, true);
        }

        if (event == 1) {
            moveSelection();
            // Only the low 28 bits of an item code identify the item. Every comparison masks off
            // the top four bits, so those bits can carry other data without changing which item
            // matches.
            if ((itemCodes[selectedIndex2] & 0xfffffff) != 100 && (itemCodes[selectedIndex2] & 0xfffffff) != 4) {
                setSoftKeys(11, 2, false);
            } else {
                setSoftKeys(1, 2, false);
            }

            int key = findReleasedKey();
            // On confirm, auto-play goes to state 31 after a delay of 4. Otherwise the menu goes
            // to state 16 after a delay of 1, with boardX set to 2.
            if (selectedIndex2 != -1 && (key == 5 || key == 11)) {
                playTone(1, 4, false);
                if (autoPlay) {
                    menuDelay = 4;
                    nextState = 31;
                } else {
                    menuDelay = 1;
                    nextState = 16;
                    boardX = 2;
                }
            } else if (key == 4 || key == 12) {
                if ((itemCodes[selectedIndex2] & 0xfffffff) == 54) {
                    playTone(1, -1, false);
                    gameMode++;
                    // gameMode cycles from 0 to 3. Each change resets boardColor and creditLines
                    // to the defaults of the new mode: mode 1 starts at colour 4 with 2, and the
                    // others start at colour 0 with 4. In auto-play, mode 2 also uses 2.
                    if (gameMode > 3) {
                        gameMode = 0;
                    }
                    if (gameMode == 1) {
                        boardColor = 4;
                        creditLines = 2;
                    } else {
                        boardColor = 0;
                        creditLines = 4;
                    }
                    if (gameMode == 2 && autoPlay) {
                        creditLines = 2;
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 101) {
                    playTone(1, -1, false);
                    boardColor++;
                    // The colour range depends on gameMode and wraps within it: 4 to 5 in mode 1,
                    // 0 to 1 in mode 2, and 0 to 3 otherwise.
                    if (gameMode == 1) {
                        if (boardColor > 5) {
                            boardColor = 4;
                        }
                    } else if (gameMode == 2) {
                        if (boardColor > 1) {
                            boardColor = 0;
                        }
                    } else if (boardColor > 3) {
                        boardColor = 0;
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 72) {
                    creditLines++;
                    // creditLines only moves, between 2 and 4 with wrap, in modes 0 and 3. Modes 1
                    // and 2 pin it at 2 with no sound.
                    if (gameMode == 1 || gameMode == 2) {
                        creditLines = 2;
                    } else {
                        playTone(1, -1, false);
                        if (creditLines > 4) {
                            creditLines = 2;
                        }
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 47) {
                    // In auto-play, difficulty only changes in modes 0 and 3 and only while
                    // creditLines is below 4. Otherwise the key is ignored silently.
                    if (autoPlay) {
                        if (gameMode == 0 || gameMode == 3) {
                            if (creditLines < 4) {
                                playTone(1, -1, false);
                                difficulty++;
                                if (difficulty > 2) {
                                    difficulty = 0;
                                }
                            }
                        }
                    } else {
                        playTone(1, -1, false);
                        difficulty++;
                        if (difficulty > 2) {
                            difficulty = 0;
                        }
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 102) {
                    playTone(1, -1, false);
                    // scrollOffset steps by 10 from 20 to 70 and wraps, giving six values. 70 is
                    // the value set on entry.
                    scrollOffset += 10;
                    if (scrollOffset > 70) {
                        scrollOffset = 20;
                    }
                }
            } else if (key == 3 || key == 10) {
                if ((itemCodes[selectedIndex2] & 0xfffffff) == 54) {
                    playTone(1, -1, false);
                    gameMode--;
                    if (gameMode < 0) {
                        gameMode = 3;
                    }
                    if (gameMode == 1) {
                        boardColor = 4;
                        creditLines = 2;
                    } else {
                        boardColor = 0;
                        creditLines = 4;
                    }
                    if (gameMode == 2 && autoPlay) {
                        creditLines = 2;
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 101) {
                    playTone(1, -1, false);
                    boardColor--;
                    if (gameMode == 1) {
                        if (boardColor < 4) {
                            boardColor = 5;
                        }
                    } else if (gameMode == 2) {
                        if (boardColor < 0) {
                            boardColor = 1;
                        }
                    } else if (boardColor < 0) {
                        boardColor = 3;
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 72) {
                    creditLines--;
                    if (gameMode == 1 || gameMode == 2) {
                        creditLines = 2;
                    } else {
                        playTone(1, -1, false);
                        if (creditLines < 2) {
                            creditLines = 4;
                        }
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 47) {
                    if (autoPlay) {
                        if (gameMode == 0 || gameMode == 3) {
                            if (creditLines < 4) {
                                playTone(1, -1, false);
                                difficulty--;
                                if (difficulty < 0) {
                                    difficulty = 2;
                                }
                            }
                        }
                    } else {
                        playTone(1, -1, false);
                        difficulty--;
                        if (difficulty < 0) {
                            difficulty = 2;
                        }
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 102) {
                    playTone(1, -1, false);
                    scrollOffset -= 10;
                    if (scrollOffset < 20) {
                        scrollOffset = 70;
                    }
                }
            } else if (key == 19) {
                cancelRequested = true;
                playTone(1, -1, false);
                menuDelay = 4;
                nextState = 7;
            } else if (key == 18) {
                paused2 = true;
                playTone(1, 4, false);
                if ((itemCodes[selectedIndex2] & 0xfffffff) == 4) {
                    menuDelay = 4;
                    nextState = 31;
                }
                if ((itemCodes[selectedIndex2] & 0xfffffff) == 100) {
                    menuDelay = 1;
                    nextState = 16;
                    boardX = 2;
                }
                // selecting an option cycles it forward without a sound
                if ((itemCodes[selectedIndex2] & 0xfffffff) == 54) {
                    gameMode++;
                    if (gameMode > 3) {
                        gameMode = 0;
                    }
                    if (gameMode == 1) {
                        boardColor = 4;
                        creditLines = 2;
                    } else {
                        boardColor = 0;
                        creditLines = 4;
                    }
                    if (gameMode == 2 && autoPlay) {
                        creditLines = 2;
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 101) {
                    boardColor++;
                    if (gameMode == 1) {
                        if (boardColor > 5) {
                            boardColor = 4;
                        }
                    } else if (gameMode == 2) {
                        if (boardColor > 1) {
                            boardColor = 0;
                        }
                    } else if (boardColor > 3) {
                        boardColor = 0;
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 72) {
                    creditLines++;
                    if (gameMode == 1 || gameMode == 2) {
                        creditLines = 2;
                    } else {
                        if (creditLines > 4) {
                            creditLines = 2;
                        }
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 47) {
                    if (autoPlay) {
                        if (gameMode == 0 || gameMode == 3) {
                            if (creditLines < 4) {
                                difficulty++;
                                if (difficulty > 2) {
                                    difficulty = 0;
                                }
                            }
                        }
                    } else {
                        difficulty++;
                        if (difficulty > 2) {
                            difficulty = 0;
                        }
                    }
                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 102) {
                    scrollOffset += 10;
                    if (scrollOffset > 70) {
                        scrollOffset = 20;
                    }
                }
            }

            needsRedraw = true;
            updateTransition(true);
        }

        if (event == 2 && (needsRedraw || forceRedraw)) {
            if (!exiting) {
                // Drawing is skipped while exiting, but needsRedraw is still cleared so the next
                // frame does not retry. After drawing, the clip goes back to the full screen size.
                drawScreen(170);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            needsRedraw = false;
        }
    }

    private void handleSubMenuEvent(int event) {


        if (event == 0) {
            if (gameMode == 1) {
                setItems(10, iconsB, 5);
            } else {
                setItems(10, iconsA, 5);
            }
            setSoftKeys(11, 2, false);

            mode = 1;
            lastTime = 0;
            charIndex2 = 0;
            creditX = 0;

            // Coming back from state 44 keeps the slots as the player left them. Any other entry
            // derives the checked slots from creditLines so that the unchecked count equals
            // creditLines. For example, 3 leaves slot 3 checked, and 2 leaves slots 2 and 3
            // checked unless slot 0 or 1 already is.
            if (currentState != 44) {
                if (creditLines == 3) {
                    checked[3] = 1;
                }

                if (creditLines == 2) {
                    if (checked[0] != 1 && checked[1] != 1) {
                        checked[2] = 1;
                        checked[3] = 1;
                    }
                }

                // In mode 2 every slot is unchecked, and slots 2 and 3 copy the labels of slots 0
                // and 1.
                if (gameMode == 2) {
                    for (int i = 0; i < 4; i++) {
                        checked[i] = 0;
                    }

                    labels2[2] = labels2[0];
                    labels2[3] = labels2[1];
                }
            }
            if (currentState == 44) {
                // mark slots whose label is no longer the default one
                int j = 0;
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (checked[i] == 0) {
                            if (labels2[i] != getString(211 + j)) {
                                colorUsed[i] = 1;
                            }
                            j++;
                        }
                    }
                }
            }

            needsRedraw = true;
            dirtyFlags = dirtyFlags | 1;
        }

        if (event == 3) {
            pageStarts[10] = 0;
            // Leaving with all four slots unchecked puts difficulty back to 1.
            if (creditLines == 4) {
                difficulty = 1;
            }
        }

        if (event == 1) {
            int key;
            moveSelection();
            // Soft key 13 is offered only on an unchecked slot; a checked slot gets -1.
            if (selectedIndex2 != -1 && ((itemCodes[selectedIndex2] & 0xfffffff) == 100 || (itemCodes[selectedIndex2] & 0xfffffff) == 4)) {
                setSoftKeys(1, 2, false);
            } else if (selectedIndex2 != -1 && checked[selectedIndex2] != 1) {
                setSoftKeys(13, 2, false);
            } else {
                setSoftKeys(-1, 2, false);
            }

            if ((key = findReleasedKey()) == 5 || key == 11) {
                playTone(1, 4, false);
                // Leaves boardColor at the highest unchecked slot index; for example, with slot 3
                // checked it becomes 2. Mode 1 keeps its own colour range of 4 to 5.
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (checked[i] != 1) {
                            boardColor = i;
                        }
                    }
                }
                menuDelay = 1;
                nextState = 16;
                boardX = 2;
                // Checked slots go back to their default labels before the game starts. In mode 2,
                // slots 2 and 3 then mirror slots 0 and 1 again.
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (checked[i] != 0) {
                            labels2[i] = defaultLabels[i];
                        }
                    }
                }
                if (gameMode == 2) {
                    labels2[2] = labels2[0];
                    labels2[3] = labels2[1];
                }
            }

            if (key != 4 && key != 12 && key != 3 && key != 10) {
                if (key == 19) {
                    cancelRequested = true;
                    playTone(1, -1, false);
                    menuDelay = 4;
                    nextState = 30;
                } else if (key == 18) {
                    paused2 = true;
                    if ((itemCodes[selectedIndex2] & 0xfffffff) == 100) {
                        playTone(1, 4, false);
                        menuDelay = 1;
                        nextState = 16;
                        boardX = 2;
                    }
                    // Item codes 61, 64, 63 and 62 map to slots 0 to 3 in that order, and they
                    // open state 32 only for an unchecked slot. Codes 65 and 66 map to indices 4
                    // and 5 with no slot check.
                    if ((itemCodes[selectedIndex2] & 0xfffffff) == 61 && checked[0] != 1) {
                        playTone(1, 4, false);
                        chosenIndex = 0;
                        menuDelay = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedIndex2] & 0xfffffff) == 64 && checked[1] != 1) {
                        playTone(1, 4, false);
                        chosenIndex = 1;
                        menuDelay = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedIndex2] & 0xfffffff) == 63 && checked[2] != 1) {
                        playTone(1, 4, false);
                        chosenIndex = 2;
                        menuDelay = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedIndex2] & 0xfffffff) == 62 && checked[3] != 1) {
                        playTone(1, 4, false);
                        chosenIndex = 3;
                        menuDelay = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedIndex2] & 0xfffffff) == 65) {
                        playTone(1, 4, false);
                        chosenIndex = 4;
                        menuDelay = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedIndex2] & 0xfffffff) == 66) {
                        playTone(1, 4, false);
                        chosenIndex = 5;
                        menuDelay = 4;
                        nextState = 32;
                    }
                }
            } else {
                if ((itemCodes[selectedIndex2] & 0xfffffff) == 61) {
                    if (checked[0] != 1) {
                        // Checking a slot is refused once only two remain unchecked, and
                        // unchecking always adds one back. So creditLines stays the count of
                        // unchecked slots, between 2 and 4.
                        if (creditLines > 2) {
                            playTone(1, -1, false);
                            checked[0] = 1;
                            creditLines = creditLines - 1;
                        }
                    } else if (checked[0] == 1) {
                        playTone(1, -1, false);
                        checked[0] = 0;
                        creditLines = creditLines + 1;
                    }
                }

                if ((itemCodes[selectedIndex2] & 0xfffffff) == 64) {
                    if (checked[1] != 1) {
                        if (creditLines > 2) {
                            playTone(1, -1, false);
                            checked[1] = 1;
                            creditLines = creditLines - 1;
                        }
                    } else if (checked[1] == 1) {
                        playTone(1, -1, false);
                        checked[1] = 0;
                        creditLines = creditLines + 1;
                    }
                }

                if ((itemCodes[selectedIndex2] & 0xfffffff) == 63) {
                    if (checked[2] != 1) {
                        if (creditLines > 2) {
                            playTone(1, -1, false);
                            checked[2] = 1;
                            creditLines = creditLines - 1;
                        }
                    } else if (checked[2] == 1) {
                        playTone(1, -1, false);
                        checked[2] = 0;
                        creditLines = creditLines + 1;
                    }
                }

                if ((itemCodes[selectedIndex2] & 0xfffffff) == 62) {
                    if (checked[3] != 1) {
                        if (creditLines > 2) {
                            playTone(1, -1, false);
                            checked[3] = 1;
                            creditLines = creditLines - 1;
                        }
                    } else if (checked[3] == 1) {
                        playTone(1, -1, false);
                        checked[3] = 0;
                        creditLines = creditLines + 1;
                    }
                }

                // Renumbers the unchecked slots that still carry a default label, so they read as
                // strings 211, 212, and so on in slot order. For example, with slot 1 checked,
                // slots 0, 2 and 3 get 211, 212 and 213.
                int j = 0;
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        // Player boards are built only once, on the first pass after any toggle.
                        // They use the board colour and game mode current at that moment.
                        if (players == null) {
                            players = Player.createBoards(boardColor, gameMode, null);
                        }

                        if (checked[i] == 0 && creditLines >= 2) {
                            if (colorUsed[i] == 0) {
                                labels2[i] = getString(211 + j);
                            }

                            j++;
                        }
                    }
                }
            }

            needsRedraw = true;
            updateTransition(true);
        }

        if (event == 2 && (needsRedraw || forceRedraw)) {
            if (!exiting) {
                drawScreen(170);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            needsRedraw = false;
        }
    }
}
