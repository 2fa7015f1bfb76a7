import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas runs the whole game. Every field is static, so screen state is shared by all
 * instances. Screen states are plain numbers handled in dispatchMessage.
 */
public final class Game extends Canvas 
    implements GameConstants, HudConstants, Runnable, Layout, Metrics
{
    private static int previousState;
    private static int screenState;
    private static int stateStep;
    private static boolean suspended;
    public static int gameState;
    private static int lastKey;
    private static int keyHeldTime;
    private static int frameCount;
    private static int bonusLevel2;
    public static int frameCounter2;
    private static int elapsedTime;
    /**
     * -1 while a menu is idle; after a confirm it counts up, and the item acts at 6. In the
     * credits it holds the scroll speed, 1 to 3.
     */
    private static int animTimer;
    private static int cursorX;
    private static int cursorY;
    private static int viewX;
    private static int viewY;
    private static int backPressCount;
    private static long frameTime;
    private static int cooldown;
    private static boolean canContinue;
    public static boolean autoPlay;
    public static boolean autoPlay2;
    private static boolean menuFlag6;
    private static boolean tutorialPending;
    private static boolean creditsFromStart;
    private static boolean demoMode;
    private static int loadingStyle;
    private static int nextState;
    /**
     * Loading steps done, out of loadStepCount. The credits state also stores 32 here.
     */
    private static int cellSize;
    private static int loadStepCount;
    private static boolean loadingActive;
    private static boolean loadFinished;
    private static boolean barBlink;
    private static boolean hintShown;
    private static String[] copyrightTexts;
    private static String[] labels;
    private static boolean soundPaused;
    /**
     * Saved menu selections: slot 0 for the main, options and toggle menus, slot 2 for options,
     * slot 4 for pause.
     */
    private static int[] pageStarts;
    private static int[] keyMap;
    private static int[] itemCodes;
    private static int selectedIndex2;
    private static int scrollOffset2;
    private static int transitionType;
    private static int menuMode;
    private static int[] gameMenuItems;
    private static int[] mainMenuItems;
    private static int[] helpMenuItems;
    private static int[] missionPauseItems;
    private static int[] pauseMenuItems;
    private static int[] trainingPauseItems;
    private static int[] toggleMenuItems;
    private static int[] optionsMenuItems;
    private static int[] scoreTable;
    private static int[] bestTimes;
    private static int[] levelStars;
    private static int[] unlockTable;
    private static int[] rankTable;
    private static int[] bonusTable;
    private static boolean exiting;
    private static boolean pendingResult;
    /**
     * Compared with dialog ids once pendingResult is set, together with counterA. Both are reset
     * to -1 when the loading screen starts.
     */
    private static int moveUsed;
    private static int counterA;
    private static boolean audioEnabled;
    private static boolean musicEnabled;
    /**
     * Bit 1 marks the static layer for redrawing into background. Bit 2 does the same while
     * exiting. Bits 4 and 8 are set and cleared by the play and pause states.
     */
    private static int dirtyFlags;
    public static int activePlayer;
    private static boolean firstMove;
    static boolean resumePending;
    private static Image background;
    protected static Graphics screenGraphics;
    private static int[] comboKeys;
    private static int[] comboKeysAlt;
    /**
     * Positions reached in comboKeys and comboKeysAlt.
     */
    private static int comboIndex1;
    private static int comboIndex2;
    private static boolean comboUnlocked;
    private static boolean hasFullSave;
    private static int fadeTimer;
    private static int fadeSpeed;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int pulseTarget;
    private static int pulseStep;
    private static int currentRow;
    private static int rowCounter;
    private static int currentState;
    private static int languageIndex;
    private static String titleText;
    private static boolean continueShown;
    private static Image[] iconImages;
    public static Renderer[] fonts;
    private static AnimationPlayer[] animPlayers;
    private static AnimationPlayer[] menuArrayCopy;
    private static String currentText;
    private static String statusText;
    private static int mode2;
    private static long lastTime;
    private static short[] shortTable;
    private static boolean movePending;
    private static boolean redrawPending;
    public static Board[] boards;
    public static int boardColor;
    public static int difficulty;
    public static int gameMode;
    private static int timeLimit;
    private static boolean pressedButton;
    private static boolean backPressed;
    private static String[] modeNames;
    private static int[][] levelRecords;
    private static String colorName;
    private static int turnCount;
    private static boolean extendedMode;
    private static boolean hintMoveShown;
    private static boolean hintSelectShown;
    private static boolean hintAttackShown;
    private static boolean hintBonusShown;
    private static boolean extraPiece;
    private static boolean hintMenuShown;
    private static boolean hintScoreShown;
    private static boolean hintEndShown;
    private static String finalLabel;
    public static int cell;
    public static int button;
    private static boolean firstRunFlag;
    private static boolean quitConfirmed;
    public static boolean tutorialMode;
    private static boolean trainingMode;
    private static int tutorialStep;
    private static boolean autoPlayPending;
    private static int savedTimeLimit;
    private static int savedDifficulty;
    private static int savedBoardColor;
    private static int savedGameMode;
    private static boolean missionIntroShown;
    public static Graphics screenGraphics2 = null;
    private static boolean forceRedraw;
    /**
     * Defaults to 128 by 160, which the fixed sizes used elsewhere match.
     */
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static MIDlet midlet;
    private static String encoding = "UTF-8";

    //-----------------------------------------------------------------------
    private static String englishCode = "EN";
    private static String germanCode = "DE";
    private static String frenchCode = "FR";
    private static String italianCode = "IT";
    private static String langES = "ES";
    private static String brazilCode = "BR";
    private static String langPT = "PT";
    private static String japaneseCode = "JP";
    private static String chineseCode = "CN";
    private static String koreanCode = "KR";
    private static String langRU = "RU";
    private static String langTR = "TR";
    private static String langPL = "PL";
    private static String czechCode = "CZ";
    private static String dutchCode = "NL";

    /**
     * State machine: routes a message (0 enter, 1 update, 2 paint, 3 leave, 4 resume)
     * to the handler of the current screen state.
     */
    private void dispatchMessage(int messageId) {
        // Any exception from a handler is printed and that message is dropped; screenState stays
        // as it was.
        try {
            switch (screenState) {
                case 1:
                    if (messageId == 0) {
                        try {
                            // Any failure here skips the rest of the block, including
                            // releaseResources, and startup carries on.
                            loadArchive("/1");
                            loadTextPack(0);
                            loadTextPack(1);
                            releaseResources();
                        } catch (Exception e) {
                        }

                        encoding = "UTF-8";
                        iconImages = new Image[2];
                        // Slots are indexed by resource id; the ids used here go up to 19.
                        fonts = new Renderer[41];
                        animPlayers = new AnimationPlayer[41];
                        menuArrayCopy = new AnimationPlayer[3];

                        audioEnabled = false;
                        musicEnabled = false;
                        continueShown = false;
                        languageIndex = 0;
                        Renderer.selectFont(6);
                        Renderer.setPadding(0, 50);
                        Renderer.setPadding(3, 10);

                        try {
                            iconImages[0] = Image.createImage("/gl_logo.png");
                            // movePending is set only if the logo loaded, so the first paint draws
                            // it.
                            movePending = true;
                        } catch (Exception e) {
                        }
                    }

                    // State 1 moves on to state 2 on its first update.
                    if (messageId == 1) {
                        setMode(2);
                    }

                    if ((messageId == 2) && (movePending || forceRedraw)) {
                        // Graphics.setColor ignores the top byte, so -1 gives white.
                        screenGraphics2.setColor(-1);
                        fillRectCurrent(0, 0, screenWidth, screenHeight);
                        // The subtraction binds before the shift, so this centres the logo. A
                        // 64-pixel-wide logo on a 128-pixel screen lands at x 32.
                        screenGraphics2.drawImage(iconImages[0], screenWidth - iconImages[0].getWidth() >> 1, screenHeight - iconImages[0].getHeight() >> 1, 0);
                        movePending = false;
                    }
                    return;
                case 2:
                    if (messageId == 0) {
                        try {
                            iconImages[0] = Image.createImage("/gl_logo.png");
                        } catch (Exception e) {
                        }
                        movePending = true;
                    }

                    // After 2000 the loading screen runs with style 0. It enters state 4 directly
                    // when hasFullSave is set; otherwise it passes through state 3 first.
                    if ((messageId == 1) && (elapsedTime > 2000)) {
                        nextState = 4;
                        loadingStyle = 0;
                        setMode(5);
                    }

                    if ((messageId == 2) && (movePending || forceRedraw)) {
                        setDrawColor(-1);
                        fillRectCurrent(0, 0, getLogicalWidth(), getLogicalHeight());
                        screenGraphics2.drawImage(iconImages[0], getLogicalWidth() - iconImages[0].getWidth() >> 1, getLogicalHeight() - iconImages[0].getHeight() >> 1, 0);
                        movePending = false;
                    }

                    if (messageId == 3) {
                        // This runs before the folder is picked, so any language index it sets is
                        // the one used.
                        loadSettings();

                        // Resource folder of the selected language
                        String path;
                        // Indices 4 and 8 use "/SP" and "/SC", so the inner cases 4 and 8 are
                        // never reached. An index outside 0 to 14 makes code null and the path
                        // "/null".
                        switch (languageIndex) {
                            case 4:
                                path = "/SP";
                                break;
                            case 8:
                                path = "/SC";
                                break;
                            default: {
                                String code;
                                switch (languageIndex) {
                                    case 0:
                                        code = englishCode;
                                        break;
                                    case 1:
                                        code = germanCode;
                                        break;
                                    case 2:
                                        code = frenchCode;
                                        break;
                                    case 3:
                                        code = italianCode;
                                        break;
                                    case 4:
                                        code = langES;
                                        break;
                                    case 5:
                                        code = brazilCode;
                                        break;
                                    case 6:
                                        code = langPT;
                                        break;
                                    case 7:
                                        code = japaneseCode;
                                        break;
                                    case 8:
                                        code = chineseCode;
                                        break;
                                    case 9:
                                        code = koreanCode;
                                        break;
                                    case 10:
                                        code = langRU;
                                        break;
                                    case 11:
                                        code = langTR;
                                        break;
                                    case 12:
                                        code = langPL;
                                        break;
                                    case 13:
                                        code = czechCode;
                                        break;
                                    case 14:
                                        code = dutchCode;
                                        break;
                                    default:
                                        code = null;
                                        break;
                                }
                                path = "/" + code;
                                break;
                            }
                        }
                        // titleText later names the folder passed to loadStringTable.
                        titleText = path;
                        // The 128 by 160 background image and its Graphics are created once and
                        // kept for all states.
                        if (background == null) background = Image.createImage(128, 160);
                        if (screenGraphics == null) {
                            screenGraphics = background.getGraphics();
                            return;
                        }
                    }
                    return;
                case 3:
                    if (messageId == 1) {
                        // The first text shows before 3000 and the second until 6000; then the
                        // title state follows.
                        if (elapsedTime < 3000) {
                            currentText = copyrightTexts[0];
                        } else if (elapsedTime < 6000) {
                            currentText = copyrightTexts[1];
                        } else if (elapsedTime >= 6000) {
                            setMode(4);
                        }
                    }

                    if (messageId == 2) {
                        setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        setDrawColor(0);
                        fillRectCurrent(0, 0, getLogicalWidth(), getLogicalHeight());
                        shortTable = fonts[2].layoutText(currentText, getLogicalWidth() - 20, 0);
                        fonts[2].drawWrappedString(screenGraphics2, currentText, shortTable, getLogicalWidth() >> 1, getLogicalHeight() >> 1, 0, 20, 3);
                    }

                    if (messageId == 3) {
                        copyrightTexts = null;
                    }
                    return;
                case 4:
                    runTitleStep(messageId);
                    return;
                case 5:
                    if (messageId == 0) {
                        setSoftKeys(-1, -1, false);
                        clearPlayers();
                        // hasFullSave becomes true only when fonts 2, 3 and 17 are all loaded, and
                        // nothing here sets it back to false. It decides whether the loading
                        // screen shows text and waits for a key.
                        if ((fonts[3] != null) && (fonts[2] != null) && (fonts[17] != null)) {
                            hasFullSave = true;
                        }

                        // Both are set to -1 so that a dialog result from before the load cannot
                        // match the moveUsed/counterA checks in later states.
                        moveUsed = -1;
                        counterA = -1;
                        if (hasFullSave) {
                            if (autoPlay2) {
                                // The objective text id is 10 + cell * 5 + button, so each cell
                                // has five entries. Example: cell 1, button 2 gives id 17.
                                // getText(12) and modeNames are read before
                                // loadStringTable(titleText, 2) runs.
                                currentText = getText(12) + "" + ": " + modeNames[LevelInfo.grid[cell][button]] + "\n";
                                loadStringTable(titleText, 2);
                                statusText = getText(9);
                                currentText = currentText + getText(10 + cell * 5 + button);
                                shortTable = fonts[2].layoutText(currentText, getLogicalWidth() - 6, 0);
                            } else {
                                // labels must hold at least one entry.
                                int randomIndex = randomInt(0, labels.length - 1);
                                fonts[2].setAlignment(0);
                                currentText = labels[randomIndex];
                                shortTable = fonts[2].layoutText(currentText, getLogicalWidth() - 6, 0);
                            }
                        }

                        loadFinished = false;
                        loadingActive = true;
                        cellSize = 0;
                        // Each style has its own step count. Any other style, including the 4 set
                        // on leave, keeps the previous count. The count must be nonzero before the
                        // first paint, because the bar width divides by it.
                        switch (loadingStyle) {
                            case 0:
                                loadStepCount = 15;
                                break;
                            case 1:
                                loadStepCount = 13;
                                break;
                            case 2:
                                loadStepCount = 11;
                                break;
                            case 3:
                                loadStepCount = 4;
                                break;
                            default:
                                break;
                        }
                        dirtyFlags |= 1;
                    }

                    if (messageId == 3) {
                        // 4 matches no step-count case, so a later load keeps the last count
                        // unless its caller sets a style.
                        loadingStyle = 4;
                        fonts[2].reset();
                    }

                    if (messageId == 1) {
                        loadNextStep();
                        // With hasFullSave the screen waits for key 5 or 11 before moving on.
                        // Without it the screen moves on at once, and style 0 goes to state 3
                        // instead of nextState.
                        if (loadingActive && loadFinished) {
                            if (hasFullSave) {
                                int key;
                                if ((key = findPressedKey()) == 5 || key == 11) {
                                    // Keys are cleared so the confirming press is not seen again
                                    // by the next state.
                                    clearKeyStates();
                                    setMode(nextState);
                                    loadingActive = false;
                                    // -1 marks that no target state is pending.
                                    nextState = -1;
                                }
                            } else {
                                if (loadingStyle == 0) {
                                    setMode(3);
                                } else {
                                    setMode(nextState);
                                    nextState = -1;
                                }
                                loadingActive = false;
                            }
                        }
                    }

                    if (messageId == 2) {
                        // Bit 1 of dirtyFlags means the static layer must be rebuilt. It is drawn
                        // once into the background image through screenGraphics, and each paint
                        // then only copies background. screenGraphics2 must be restored
                        // afterwards, or later drawing would go into the buffer.
                        if ((dirtyFlags & 1) != 0) {
                            Graphics tmpGraphics = screenGraphics2;
                            setGraphics(screenGraphics);
                            setClipRect(0, 0, 128, 160);
                            if (loadingStyle == 0) {
                                screenGraphics2.drawImage(iconImages[0], getLogicalWidth() - iconImages[0].getWidth() >> 1, getLogicalHeight() - iconImages[0].getHeight() >> 1, 0);
                                // The logo image is released once it is part of the background.
                                iconImages[0] = null;
                            } else if (loadingStyle != 1) {
                                setDrawColor(0);
                                fillRectCurrent(0, 0, 128, 160);
                                if (fonts[3] != null) {
                                    fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);
                                }
                            }

                            if (hasFullSave) {
                                if (autoPlay2) {
                                    fonts[2].setColor(0);
                                    fonts[18].drawSprite(screenGraphics2, 4, 2, 40, 0);
                                    fonts[18].drawSprite(screenGraphics2, 13, 2, 23, 0);
                                    fonts[2].setAlignment(0);
                                    fonts[2].drawString(screenGraphics2, "OBJECTIVE", 20, 30, 4);
                                    fonts[2].drawWrappedString(screenGraphics2, currentText, shortTable, 64, 80, 0, 20, 3);
                                    fonts[17].drawSprite(screenGraphics2, 12, 40, 3, 0);
                                } else {
                                    fonts[18].drawSprite(screenGraphics2, 5, 0, 45, 0);
                                    fonts[2].setColor(0);
                                    fonts[2].drawWrappedString(screenGraphics2, currentText, shortTable, 64, 85, 0, 20, 3);
                                    fonts[2].reset();
                                    fonts[17].drawSprite(screenGraphics2, 12, 40, 3, 0);
                                }
                            }

                            setGraphics(tmpGraphics);
                            dirtyFlags &= ~1;
                        }

                        if (loadingStyle != 0) {
                            setClipRect(0, 0, 128, 160);
                        }
                        screenGraphics2.drawImage(background, 0, 0, 0);
                        if (!loadFinished) {
                            screenGraphics2.setColor(14205136);
                            screenGraphics2.fillRect(22, HudConstants.LOADING_BAR_Y, 85, 8);
                            screenGraphics2.setColor(16310520);
                            screenGraphics2.fillRect(23, HudConstants.LOADING_BAR_Y + 1, 83, 6);
                        }
                        int clip;
                        // The filled width is 85 * cellSize / loadStepCount, capped at 85.
                        // Example: 6 of 15 steps gives 34 pixels.
                        if ((clip = 85 * cellSize / loadStepCount) > 85) {
                            clip = 85;
                        }
                        // Only the filled part of the progress bar is drawn below
                        setClipRect(22, HudConstants.LOADING_BAR_Y, clip, 8);

                        // Until loading finishes, the filled bar is drawn on every paint. After
                        // that barBlink alternates, so the bar shows on every other paint.
                        if (!loadFinished || barBlink) {
                            barBlink = !barBlink;
                            screenGraphics2.setColor(16287784);
                            screenGraphics2.fillRect(22, HudConstants.LOADING_BAR_Y, 85, 8);
                            screenGraphics2.setColor(16300160);
                            screenGraphics2.fillRect(23, HudConstants.LOADING_BAR_Y + 1, 83, 6);
                        }

                        // The prompt blinks only while the screen is waiting for a key.
                        if ((loadingStyle != 0) && loadingActive && loadFinished && hasFullSave && !exiting && isBlinkOn()) {
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                            drawMessage(2, 0, finalLabel, getLogicalWidth() >> 1, 155, 3);
                            return;
                        }
                    }
                    return;
                case 7:
                    if (messageId == 0) {
                        setMenu(0, mainMenuItems, 4);
                        iconImages[0] = null;
                        trainingMode = false;
                        setSoftKeys(1, 95, false);
                        playSound(0, true);
                        hintShown = false;
                        autoPlay = false;
                        tutorialPending = false;
                        selectedIndex2 = 0;
                        mode2 = 1;
                        lastTime = 0L;
                        movePending = true;
                        autoPlayPending = false;
                        dirtyFlags |= 1;
                        animTimer = -1;
                        scrollOffset2 = 0;
                        // Placeholder item 85 is replaced by 85, 87 or 86 with bit 30 set;
                        // 1073741909 is 0x40000055. Selection code masks item codes with
                        // 0xfffffff, which strips that bit, so all three still compare equal to
                        // their plain values. A currentIndex of -1 drops the item, and any other
                        // value leaves the placeholder as it is.
                        switch (MenuScreen.currentIndex()) {
                            case -1:
                                removeItem(85, true);
                                break;
                            case 0:
                                replacePlaceholder(85, 1073741909);
                                break;
                            case 1:
                                replacePlaceholder(85, 1073741911);
                                break;
                            case 2:
                                replacePlaceholder(85, 1073741910);
                                break;
                            default:
                                break;
                        }

                        // Item 233 stays only when MenuScreen.isDone() is true.
                        if (!MenuScreen.isDone()) {
                            removeItem(233, true);
                        }
                    }

                    if (messageId == 3) {
                        // pageStarts keeps menu selections across screens: slot 0 here, slot 2 in
                        // options and slot 4 in pause.
                        pageStarts[0] = selectedIndex2;
                    }

                    if (messageId == 1) {
                        // A dialog answer is handled on the update after pendingResult is set.
                        // moveUsed 41 matches showDialog(41, ...) below, and only counterA 1
                        // exits.
                        if (pendingResult) {
                            dirtyFlags |= 1;
                            pendingResult = false;
                            lastTime = 0L;
                            mode2 = 1;
                            animTimer = -1;
                            if ((moveUsed == 41) && (counterA == 1)) {
                                exitGame();
                                break;
                            }
                        } else {
                            // Secret key sequences entered on the main menu
                            comboBlock:
                            {
                                // Both sequences are tracked from the same released key. A
                                // matching key advances an index, and any other key resets it to 0
                                // without counting as a new first key. -1 means nothing was
                                // released and leaves both indexes alone. When the first sequence
                                // completes, the break skips the second check for that key.
                                int keyState;
                                if ((keyState = findReleasedKey()) == comboKeys[comboIndex1]) {
                                    if (++comboIndex1 == comboKeys.length) {
                                        comboIndex1 = 0;
                                        transitionType = 2;
                                        showMessage(getText(115));
                                        comboUnlocked = true;
                                        break comboBlock;
                                    }
                                } else if (keyState != -1) {
                                    comboIndex1 = 0;
                                }

                                if (keyState == comboKeysAlt[comboIndex2]) {
                                    if (++comboIndex2 == comboKeysAlt.length) {
                                        comboIndex2 = 0;
                                        transitionType = 2;
                                        showMessage(getText(116));
                                    }
                                } else if (keyState != -1) {
                                    comboIndex2 = 0;
                                }
                            }
                            // animTimer is -1 while the menu is idle. A confirm key sets it to 0,
                            // it counts up on each update, and the item acts when it reaches 6, so
                            // a choice takes effect six updates after the press. The selection
                            // moves only while the menu is idle.
                            if (animTimer == -1) moveSelection();
                            if (animTimer >= 0) {
                                animTimer++;
                                movePending = true;
                            }
                            movePending = true;

                            int keyState;
                            // Keys 18, 5 and 11 confirm, and 19 goes back. A confirm while the
                            // animation is already running is ignored.
                            if (((keyState = findReleasedKey()) == 18 || keyState == 5 || keyState == 11) && (animTimer < 0)) {
                                playEffect(4);
                                animTimer = 0;
                            }

                            if ((animTimer == -1) && (keyState == 19)) {
                                playEffect(-1);
                                transitionType = 2;
                                showDialog(41, 0, true);
                            }

                            if (animTimer == 6) {
                                animTimer = -1;
                                // Only the low 28 bits are compared, so flag bits such as the one
                                // on the replaced placeholder are ignored.
                                if ((itemCodes[selectedIndex2] & 0xfffffff) == 97) {
                                    if (extendedMode) {
                                        transitionType = 4;
                                        nextState = 32;
                                    } else {
                                        transitionType = 4;
                                        nextState = 30;
                                    }

                                    canContinue = true;
                                    autoPlay = false;
                                    autoPlay2 = false;
                                    menuFlag6 = false;
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 98) {
                                    if (extendedMode) {
                                        transitionType = 4;
                                        nextState = 32;
                                        canContinue = false;
                                        autoPlay = false;
                                        autoPlay2 = true;
                                        menuFlag6 = false;
                                    } else {
                                        transitionType = 4;
                                        nextState = 41;
                                        canContinue = false;
                                        autoPlay = false;
                                        autoPlay2 = true;
                                        menuFlag6 = false;
                                    }
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 99) {
                                    transitionType = 4;
                                    nextState = 30;
                                    canContinue = false;
                                    autoPlay = true;
                                    autoPlay2 = false;
                                    tutorialMode = false;
                                    menuFlag6 = false;
                                } else if (((itemCodes[selectedIndex2] & 0xfffffff) != 85)
                                        && ((itemCodes[selectedIndex2] & 0xfffffff) != 86)
                                        && ((itemCodes[selectedIndex2] & 0xfffffff) != 87)
                                ) {
                                    if ((itemCodes[selectedIndex2] & 0xfffffff) == 233) {
                                        transitionType = 4;
                                        nextState = 46;
                                    } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 90) {
                                        transitionType = 4;
                                        nextState = 33;
                                    } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 89) {
                                        transitionType = 4;
                                        nextState = 8;
                                        pageStarts[2] = 0;
                                    } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 91) {
                                        // These items switch state at once with setMode; the
                                        // others set nextState along with a transitionType.
                                        setMode(19);
                                    } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 93) {
                                        setMode(21);
                                    } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 95) {
                                        transitionType = 2;
                                        showDialog(41, 0, true);
                                    }
                                } else {
                                    transitionType = 4;
                                    nextState = 45;
                                }
                            }
                        }

                        setDrawColor2Bool(true);
                    }

                    if (messageId == 2) {
                        if (redrawPending) {
                            movePending = true;
                            redrawPending = false;
                        }

                        if (movePending || forceRedraw) {
                            // While exiting, only the background is copied. Bit 2 of dirtyFlags
                            // first redraws its base sprite into it.
                            if (exiting) {
                                if ((dirtyFlags & 2) != 0) {
                                    fonts[3].drawSprite(screenGraphics, 0, 0, 0, 0);
                                }

                                screenGraphics2.drawImage(background, 0, 0, 0);
                            }

                            if (!exiting) {
                                if ((dirtyFlags & 1) != 0) {
                                    Graphics tmpGraphics = screenGraphics2;
                                    setGraphics(screenGraphics);
                                    fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);

                                    if (fonts[19] != null) {
                                        fonts[17].drawSprite(screenGraphics2, 48, 0, 0, 0);
                                        fonts[19].drawSprite(screenGraphics2, 0, 15, 16, 0);
                                    }
                                    fonts[2].setAlignment(0);
                                    fonts[2].drawString(screenGraphics2, getText(83), 5, 3, 4);
                                    dirtyFlags &= ~1;
                                    setGraphics(tmpGraphics);
                                }
                                screenGraphics2.drawImage(background, 0, 0, 0);
                                drawMenu(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 5);
                                setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                            }
                            movePending = true;
                        }
                    }

                    // Message 4 restarts sound 0 when the screen resumes.
                    if (messageId == 4) {
                        playSound(0, true);
                    }
                    return;
                case 8:
                    if (messageId == 0) {
                        setMenu(2, optionsMenuItems, 5);
                        setSoftKeys(1, 2, false);
                        scrollOffset2 = 0;
                        selectedIndex2 = 0;
                        mode2 = 1;
                        lastTime = 0L;
                        animTimer = -1;
                        movePending = true;
                        dirtyFlags |= 1;
                    }

                    if (messageId == 3) {
                        pageStarts[0] = selectedIndex2;
                        pageStarts[2] = selectedIndex2;
                        animTimer = -1;
                    }

                    if (messageId == 1) {
                        if (pendingResult) {
                            dirtyFlags |= 1;
                            pendingResult = false;
                            lastTime = 0L;
                            mode2 = 1;
                            animTimer = -1;
                            // The order matters: settings are reloaded after the reset and then
                            // saved, so the stored values are the ones read after resetSave. All
                            // hint flags are cleared, and state 8 is entered again to rebuild the
                            // menu.
                            if ((moveUsed == 111) && (counterA == 1)) {
                                resetSave();
                                loadSettings();
                                saveSettings();
                                playEffect(4);
                                showMessage(getText(112));
                                exiting = true;
                                extraPiece = false;
                                hintMoveShown = false;
                                hintSelectShown = false;
                                hintAttackShown = false;
                                hintBonusShown = false;
                                hintMenuShown = false;
                                hintScoreShown = false;
                                hintEndShown = false;
                                clearNewFlagsAll();
                                setMode(8);
                            }
                        } else {
                            if (animTimer == -1) moveSelection();
                            if (animTimer >= 0) {
                                animTimer++;
                                movePending = true;
                            }

                            int keyState;
                            if (((keyState = findReleasedKey()) == 18)
                                    || (keyState == 5)
                                    || (keyState == 11)
                            ) {
                                if (animTimer < 0) {
                                    animTimer = 0;
                                    playEffect(4);
                                }

                                if (keyState == 18) {
                                    pressedButton = true;
                                }
                            }

                            if ((animTimer == -1) && (keyState == 19)) {
                                // Back alone does not leave. State 7 is entered only once
                                // backPressCount reaches 3 with backPressed set, and the count
                                // restarts from 0 here.
                                backPressed = true;
                                backPressCount = 0;
                            }

                            if ((backPressCount == 3) && backPressed) {
                                playEffect(-1);
                                transitionType = 4;
                                nextState = 7;
                            }

                            if (animTimer == 6) {
                                animTimer = -1;
                                if ((itemCodes[selectedIndex2] & 0xfffffff) == 108) {
                                    transitionType = 2;
                                    showDialog(111, 0, false);
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 31) {
                                    transitionType = 4;
                                    nextState = 10;
                                    menuMode = 1;
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 93) {
                                    setMode(21);
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 109) {
                                    transitionType = 4;
                                    nextState = 10;
                                    menuMode = 2;
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 90) {
                                    transitionType = 4;
                                    nextState = 33;
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 96) {
                                    menuFlag6 = true;
                                    transitionType = 4;
                                    nextState = 32;
                                    pageStarts[2] = selectedIndex2;
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 103) {
                                    // This is the same tutorial setup as in the help menu. Loading
                                    // style 2 gives 11 steps before state 16.
                                    difficulty = 0;
                                    boardColor = 0;
                                    gameMode = 1;
                                    timeLimit = 70;
                                    tutorialMode = true;
                                    tutorialStep = 1;
                                    canContinue = false;
                                    autoPlay = false;
                                    autoPlay2 = false;
                                    tutorialPending = true;
                                    transitionType = 1;
                                    nextState = 16;
                                    loadingStyle = 2;
                                }
                            }
                        }
                        setDrawColor2Bool(true);
                    }

                    if ((messageId == 2) && (movePending || forceRedraw)) {
                        if (!exiting) {
                            if ((dirtyFlags & 1) != 0) {
                                Graphics tmpGraphics = screenGraphics2;
                                setGraphics(screenGraphics);
                                drawCardPreview(89, true);
                                drawMenuItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 5);
                                setGraphics(tmpGraphics);
                                dirtyFlags &= ~1;
                            }
                            screenGraphics2.drawImage(background, 0, 0, 0);
                            drawMenuItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 5);
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        }
                        movePending = false;
                    }

                    if (messageId == 4) {
                        playSound(0, true);
                    }
                    return;
                case 10:
                    if (messageId == 0) {
                        setMenu(-1, toggleMenuItems, 5);
                        if (menuMode == 1) {
                            // Index 0 is preselected when the setting is on, so toggleMenuItems
                            // must list the on item (36) before the off item (37).
                            selectedIndex2 = audioEnabled ? 0 : 1;
                        } else if (menuMode == 2) {
                            selectedIndex2 = musicEnabled ? 0 : 1;
                        }
                        setSoftKeys(1, 2, false);
                        mode2 = 1;
                        lastTime = 0L;
                        animTimer = -1;
                        movePending = true;
                        dirtyFlags |= 1;
                    }

                    if (messageId == 3) {
                        pageStarts[0] = selectedIndex2;
                        animTimer = -1;
                    }

                    if (messageId == 1) {
                        if (animTimer == -1) {
                            moveSelection();
                        }

                        if (animTimer >= 0) {
                            animTimer++;
                            movePending = true;
                        }

                        int keyState;
                        if (((keyState = findReleasedKey()) == 18)
                                || (keyState == 5)
                                || (keyState == 11)
                        ) {
                            if (animTimer < 0) {
                                animTimer = 0;
                            }

                            if (keyState == 18) {
                                pressedButton = true;
                            }
                        }

                        if ((animTimer == -1) && (keyState == 19)) {
                            backPressed = true;
                            playEffect(-1);
                            transitionType = 4;
                            nextState = 8;
                        }

                        if (animTimer == 6) {
                            animTimer = -1;
                            if ((itemCodes[selectedIndex2] & 0xfffffff) == 36) {
                                switch (menuMode) {
                                    case 1:
                                        audioEnabled = true;
                                        saveSettings();
                                        playSound(0, true);
                                        break;
                                    case 2:
                                        musicEnabled = true;
                                        saveSettings();
                                        playEffect(4);
                                        setVibrate(300);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 37) {
                                switch (menuMode) {
                                    case 1:
                                        // Players are cleared before the flag is turned off.
                                        clearPlayers();
                                        audioEnabled = false;
                                        saveSettings();
                                        break;
                                    case 2:
                                        playEffect(4);
                                        musicEnabled = false;
                                        saveSettings();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Either choice returns to the options menu.
                            transitionType = 4;
                            nextState = 8;
                        }

                        setDrawColor2Bool(true);
                    }

                    if ((messageId == 2) && (movePending || forceRedraw)) {
                        if ((dirtyFlags & 1) != 0) {
                            Graphics tmpGraphics = screenGraphics2;
                            setGraphics(screenGraphics);

                            // The header icon matches the options item that opened this screen: 31
                            // for menuMode 1 and 109 for menuMode 2.
                            int iconId = 0;
                            switch (menuMode) {
                                case 1:
                                    iconId = 31;
                                    break;
                                case 2:
                                    iconId = 109;
                                    break;
                                default:
                                    break;
                            }

                            drawCardPreview(iconId, true);
                            drawMenuItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1));
                            setGraphics(tmpGraphics);
                            dirtyFlags &= ~1;
                        }
                        screenGraphics2.drawImage(background, 0, 0, 0);
                        drawMenuItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1));
                        setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        movePending = false;
                    }

                    if (messageId == 4) {
                        playSound(0, true);
                    }
                    return;
                case 11:
                    if (messageId == 0) {
                        resetTimerBase();
                        // Mission games use missionPauseItems, other normal games use
                        // pauseMenuItems, and tutorial or training games use trainingPauseItems.
                        if (!trainingMode && !tutorialMode) {
                            if (autoPlay2) {
                                setMenu(4, missionPauseItems, 5);
                            } else if (!trainingMode && !tutorialMode) {
                                setMenu(4, pauseMenuItems, 5);
                            } else {
                                setMenu(4, trainingPauseItems, 5);
                            }
                        } else {
                            setMenu(4, trainingPauseItems, 5);
                        }
                        setSoftKeys(1, 2, false);
                        firstRunFlag = true;
                        clearPlayers();
                        // Coming from play, the selection starts at the top; otherwise it is
                        // restored from pageStarts[4].
                        if (previousState == 16) {
                            selectedIndex2 = 0;
                            scrollOffset2 = 0;
                        } else {
                            selectedIndex2 = pageStarts[4];
                        }
                        mode2 = 1;
                        lastTime = 0L;
                        animTimer = -1;
                        movePending = true;
                        firstMove = true;
                        dirtyFlags |= 1;
                        activePlayer = 0;
                    }

                    if (messageId == 3) {
                        pageStarts[4] = selectedIndex2;
                        animTimer = -1;
                    }

                    if (messageId == 1) {
                        // resetTimerBase runs on entry and on every update while this menu is up.
                        resetTimerBase();
                        if (pendingResult) {
                            pendingResult = false;
                            lastTime = 0L;
                            mode2 = 1;
                            animTimer = -1;
                            dirtyFlags |= 1;
                            // Dialog 33 restarts through a style 3 load into state 7, dialog 34
                            // rebuilds the boards and replays in state 16, and dialog 40 exits.
                            // Only counterA 1 acts on any of them.
                            if ((moveUsed == 33) && (counterA == 1)) {
                                loadingStyle = 3;
                                nextState = 7;
                                // setMode(5) runs before resetGame, and the tutorial fields are
                                // cleared after both.
                                setMode(5);
                                resetGame();
                                if (tutorialMode) tutorialStep = 0;
                                tutorialMode = false;
                                break;
                            }
                            if ((moveUsed == 34) && (counterA == 1)) {
                                boards = Board.createBoards(boardColor, difficulty, null);
                                resetGame();
                                // A mission whose intro has not been shown starts on screen 10;
                                // anything else starts on screen 0.
                                if (autoPlay2 && !missionIntroShown) {
                                    changeScreen(10);
                                } else {
                                    changeScreen(0);
                                }
                                setMode(16);
                                movePending = false;
                                return;
                            }
                            if ((moveUsed == 40) && (counterA == 1)) {
                                exitGame();
                                break;
                            }
                        } else {
                            if (animTimer == -1) {
                                moveSelection();
                            }

                            if (animTimer >= 0) {
                                animTimer++;
                                movePending = true;
                            }

                            int keyState;
                            if (((keyState = findReleasedKey()) == 18)
                                    || (keyState == 5)
                                    || (keyState == 11)
                            ) {
                                if (animTimer < 0) {
                                    playEffect(4);
                                    animTimer = 0;
                                }
                                if (keyState == 18) {
                                    pressedButton = true;
                                }
                            }

                            if ((animTimer == -1) && (keyState == 19)) {
                                backPressed = true;
                                clearKeyStates();
                                playEffect(-1);
                                transitionType = 4;
                                nextState = 16;
                                // A game paused in gameState 6 goes back to bonusLevel2, both as
                                // the screen and as gameState. The screen changes before gameState
                                // is overwritten.
                                if (gameState == 6) {
                                    changeScreen(bonusLevel2);
                                }
                                if (autoPlay2) {
                                    // Mission games set dirtyFlags bits 4 and 8 when returning to
                                    // play.
                                    dirtyFlags |= 4 | 8;
                                }
                                if (gameState == 6) {
                                    gameState = bonusLevel2;
                                }
                            }

                            if (animTimer == 6) {
                                if ((itemCodes[selectedIndex2] & 0xfffffff) == 19) {
                                    clearKeyStates();
                                    transitionType = 4;
                                    nextState = 16;
                                    if (gameState == 6) {
                                        changeScreen(bonusLevel2);
                                    }
                                    if (autoPlay2) {
                                        dirtyFlags |= 4 | 8;
                                    }
                                    if (gameState == 6) {
                                        gameState = bonusLevel2;
                                    }

                                    if (cooldown != 0) {
                                        cooldown = 0;
                                    }
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 20) {
                                    transitionType = 4;
                                    nextState = 17;
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 21) {
                                    transitionType = 2;
                                    showDialog(34, 0, false);
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 25) {
                                    transitionType = 4;
                                    nextState = 13;
                                    menuMode = 1;
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 23) {
                                    transitionType = 4;
                                    nextState = 15;
                                    pageStarts[4] = selectedIndex2;
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 31) {
                                    transitionType = 2;
                                    showDialog(33, 0, false);
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 24) {
                                    transitionType = 2;
                                    showDialog(40, 0, false);
                                } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 190) {
                                    transitionType = 4;
                                    nextState = 18;
                                }
                            }

                            setDrawColor2Bool(true);
                        }
                    }

                    if ((messageId == 2) && (movePending || forceRedraw)) {
                        if (!exiting) {
                            // Nothing is drawn once restart dialog 33 has been confirmed, because
                            // the screen is heading to the loading state.
                            if ((moveUsed != 33) || (counterA != 1)) {
                                if ((dirtyFlags & 1) != 0) {
                                    Graphics tmpGraphics = screenGraphics2;
                                    setGraphics(screenGraphics);
                                    drawCardPreview(18, true);
                                    drawMenuItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 2);
                                    setGraphics(tmpGraphics);
                                    dirtyFlags &= ~1;
                                }
                                screenGraphics2.drawImage(background, 0, 0, 0);
                                drawMenuItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 2);
                                // frameCounter2 % 2 alternates between frames 0 and 1 of the two
                                // markers at y 24 and y 127.
                                fonts[17].drawSpriteFrame(screenGraphics2, 3, frameCounter2 % 2, 57, 24, 0);
                                fonts[17].drawSpriteFrame(screenGraphics2, 2, frameCounter2 % 2, 57, 127, 0);
                            }
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        }
                        movePending = false;
                    }
                    return;
                case 12:
                // These states have no handler and ignore every message.
                case 34:
                case 35:
                case 36:
                case 39:
                case 40:
                    return;
                case 13:
                    runMenuStep(messageId);
                    return;
                case 14:
                    runLevelSelectStep(messageId);
                    return;
                case 15:
                    runPlayStep(messageId);
                    return;
                case 16:
                    if (messageId == 0) {
                        setSoftKeys(-10, -1, false);
                        turnCount = 0;
                        // 4 matches no step-count case, so the next loading screen keeps the
                        // previous count unless a style is set again.
                        loadingStyle = 4;
                        if (!autoPlay && !autoPlayPending) {
                            setTeamColor(colorName);
                        }

                        updateLabels(0);
                        dirtyFlags |= 1;
                        firstMove = true;
                        movePending = true;
                        // Bits 4 and 8 are cleared except in gameState 10 or 11. They are set for
                        // 10 and left as they were for 11.
                        if ((gameState != 10) && (gameState != 11)) {
                            dirtyFlags &= ~4;
                            dirtyFlags &= ~8;
                        }

                        if (gameState == 10) {
                            dirtyFlags |= 4;
                            dirtyFlags |= 8;
                        }
                    }

                    if (messageId == 1) {
                        if (pendingResult) {
                            pendingResult = false;
                            lastTime = 0L;
                            mode2 = 1;
                            dirtyFlags |= 1;
                            firstMove = true;
                            movePending = true;
                            // Confirming dialog 221 leaves the tutorial and restores the saved
                            // time limit, mode, difficulty and colour before saving. A pending
                            // tutorial reloads into state 19 with style 3; any other case restarts
                            // the level.
                            if ((moveUsed == 221) && (counterA == 1)) {
                                tutorialStep = 0;
                                tutorialMode = false;
                                quitConfirmed = true;
                                if (autoPlayPending) {
                                    autoPlayPending = false;
                                    autoPlay = true;
                                    canContinue = false;
                                }
                                timeLimit = savedTimeLimit;
                                gameMode = savedGameMode;
                                difficulty = savedDifficulty;
                                boardColor = savedBoardColor;
                                saveSettings();
                                if (tutorialPending) {
                                    resetGame();
                                    tutorialPending = false;
                                    loadingStyle = 3;
                                    nextState = 19;
                                    setMode(5);
                                } else if (trainingMode) {
                                    trainingMode = false;
                                    initLevel();
                                } else {
                                    initLevel();
                                }
                            } else if ((moveUsed == 221) && (counterA == 0) && (tutorialStep == 8)) {
                                tutorialStep = 6;
                                gameState = 2;
                            }
                        } else {
                            updateState();
                            int keyState;
                            // Key 18, or a forced redraw while continueShown is false, opens the
                            // pause menu, except in gameState 9 or 12. Once continueShown is set,
                            // a forced redraw alone no longer pauses.
                            if ((((keyState = findReleasedKey()) == 18) || (forceRedraw && !continueShown))
                                    && (gameState != 9) && (gameState != 12)
                            ) {
                                if (keyState == 18) pressedButton = true;
                                playEffect(4);
                                continueShown = true;
                                setMode(11);
                            }

                            if ((keyState == 19) && tutorialMode && (gameState != 12)) {
                                backPressed = true;
                                playEffect(-1);
                                transitionType = 2;
                                showDialog(221, 0, false);
                                exiting = true;
                                movePending = true;
                            }

                            if (tutorialMode && (gameState != 12)) {
                                setSoftKeys(-10, -13, false);
                            }
                        }
                    }

                    // Nothing is painted while the exit dialog is up.
                    if ((messageId == 2) && !exiting) {
                        renderScreen();
                    }
                    return;
                case 17:
                    paintMenu(messageId);
                    return;
                case 18:
                    if (messageId == 0) {
                        resetTimerBase();
                        setSoftKeys(-1, 2, false);
                        movePending = true;
                    }

                    if (messageId == 3) {
                        pageStarts[4] = selectedIndex2;
                    }

                    if (messageId == 1) {
                        resetTimerBase();
                        if (findReleasedKey() == 19) {
                            backPressed = true;
                            playEffect(-1);
                            transitionType = 4;
                            nextState = 11;
                        }

                        setDrawColor2Bool(true);
                    }

                    if ((messageId == 2) && (movePending || forceRedraw)) {
                        setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        fonts[3].drawSprite(screenGraphics2, 0, 0, 0, 0);
                        statusText = getText(190);
                        currentText = getText(12) + ": " + modeNames[LevelInfo.grid[cell][button]] + "\n";
                        // This uses the same id scheme as the loading screen, with base 191: cell
                        // 1, button 2 gives 198.
                        currentText = currentText + getText(191 + cell * 5 + button);
                        shortTable = fonts[2].layoutText(currentText, 108, 0);

                        fonts[18].drawSprite(screenGraphics2, 3, 6, 40, 0);
                        fonts[18].drawSprite(screenGraphics2, 13, 2, 23, 0);
                        fonts[2].setAlignment(0);
                        fonts[2].drawString(screenGraphics2, statusText, 20, 30, 4);
                        fonts[2].drawWrappedString(screenGraphics2, currentText, shortTable, 64, 85, 0, 20, 3);

                        movePending = false;
                    }
                    return;
                case 19:
                    if (messageId == 0) {
                        setMenu(3, helpMenuItems, 5);
                        setSoftKeys(1, 2, false);
                        mode2 = 1;
                        lastTime = 0L;
                        animTimer = -1;
                        movePending = true;
                        dirtyFlags |= 1;
                    }

                    if (messageId == 4) {
                        playSound(0, true);
                    }

                    if (messageId == 1) {
                        if (animTimer == -1) {
                            moveSelection();
                        }
                        if (animTimer >= 0) {
                            animTimer++;
                            movePending = true;
                        }

                        int keyState;
                        if (((keyState = findReleasedKey()) == 18)
                                || (keyState == 5)
                                || (keyState == 11)
                        ) {
                            if (animTimer < 0) {
                                playEffect(4);
                                animTimer = 0;
                            }
                            if (keyState == 18) {
                                pressedButton = true;
                            }
                        }

                        if ((animTimer == -1) && (keyState == 19)) {
                            backPressed = true;
                            playEffect(-1);
                            transitionType = 4;
                            nextState = 7;
                        }

                        if (animTimer == 6) {
                            animTimer = -1;
                            if ((itemCodes[selectedIndex2] & 0xfffffff) == 104) {
                                setMode(20);
                            } else if ((itemCodes[selectedIndex2] & 0xfffffff) == 103) {
                                difficulty = 0;
                                boardColor = 0;
                                gameMode = 1;
                                timeLimit = 70;
                                tutorialMode = true;
                                tutorialStep = 1;
                                canContinue = false;
                                autoPlay = false;
                                autoPlay2 = false;
                                tutorialPending = true;
                                if (extendedMode) {
                                    // Tutorials started here in extendedMode force colorName
                                    // "BLUE"; the options menu tutorial entry does not.
                                    colorName = "BLUE";
                                }
                                transitionType = 1;
                                nextState = 16;
                                loadingStyle = 2;
                            }
                        }

                        setDrawColor2Bool(true);
                    }

                    if ((messageId == 2) && (movePending || forceRedraw)) {
                        if (!exiting) {
                            if ((dirtyFlags & 1) != 0) {
                                Graphics tmp = screenGraphics2;
                                setGraphics(screenGraphics);
                                drawCardPreview(91, true);
                                drawMenuItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 6);
                                setGraphics(tmp);
                                dirtyFlags &= ~1;
                            }

                            screenGraphics2.drawImage(background, 0, 0, 0);
                            drawMenuItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 6);
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        }
                        movePending = false;
                    }
                    return;
                case 20:
                    runNameStep(messageId);
                    return;
                case 21:
                    if (messageId == 0) {
                        // When started from the front, back uses another soft key and leaves to
                        // the help title or main menu instead of options.
                        if (creditsFromStart) {
                            setSoftKeys(-1, -15, false);
                        } else {
                            setSoftKeys(-1, 2, false);
                        }

                        animTimer = 2;
                        String productVersionStr = getText(124);
                        currentText = productVersionStr;
                        // The version comes from the MIDlet-Version application property.
                        String productVersionText = midlet.getAppProperty("MIDlet-Version");
                        currentText = formatMessage(productVersionStr, new String[]{productVersionText});
                        fonts[2].setColor(4);
                        // pulseTarget takes the first entry of the layout table and serves as the
                        // line count that currentState is compared against.
                        pulseTarget = (shortTable = fonts[2].layoutText(currentText, getLogicalWidth() - 8, 0))[0];
                        cellSize = 32;
                        movePending = true;
                        // fadeTimer is one line height and fadeSpeed is eight of them. With ascent
                        // plus descent of 12, the strip is 96 pixels tall.
                        fadeTimer = fonts[2].getAscent() + fonts[2].getDescent();
                        fadeSpeed = 8 * fadeTimer;
                        // Off-screen strip that the credits text scrolls through
                        (backGraphics = (backBuffer = Image.createImage(getLogicalWidth(), fadeSpeed)).getGraphics()).setColor(0);
                        backGraphics.fillRect(0, 0, getLogicalWidth(), fadeSpeed);
                        pulseStep = 0;
                        currentRow = 0;
                        rowCounter = 0;
                        currentState = 0;
                    }

                    if (messageId == 3) {
                        fonts[2].reset();
                        animTimer = 0;
                        backGraphics = null;
                        backBuffer = null;
                        // On leave, the strip is dropped and the collector is asked to reclaim it.
                        System.gc();
                    }

                    if (messageId == 1) {
                        if (pendingResult) {
                            pendingResult = false;
                            lastTime = 0L;
                            mode2 = 1;
                            animTimer = -1;
                            setMode(45);
                        } else if (transitionType == 0) {
                            // Speed goes back to 2 on every update. Holding key 1 or 8 makes it 3,
                            // and key 2 or 14 makes it 1.
                            animTimer = 2;

                            if (findPressedKey() == 19) {
                                if (!creditsFromStart) {
                                    backPressed = true;
                                    playEffect(-1);
                                    transitionType = 4;
                                    nextState = 8;
                                    backPressed = true;
                                } else {
                                    // With a save, help title 234 is shown; without one, state 7
                                    // follows. creditsFromStart is cleared so later visits return
                                    // to options.
                                    if (MenuScreen.hasSave()) {
                                        transitionType = 2;
                                        showHelpTitle(234);
                                    } else {
                                        transitionType = 4;
                                        nextState = 7;
                                    }
                                    creditsFromStart = false;
                                }
                            } else if (!isKeyHeld(1) && !isKeyHeld(8)) {
                                if (isKeyHeld(2) || isKeyHeld(14)) {
                                    animTimer = 1;
                                }
                            } else {
                                animTimer = 3;
                            }

                            // Scrolling runs two lines past the last text line so the final lines
                            // move up before the end action runs. Started from the front, that
                            // action leaves the screen; otherwise currentState returns to 0 and
                            // the text repeats.
                            if (currentState < (pulseTarget + 2)) {
                                pulseStep += animTimer;
                            } else if (currentState == (pulseTarget + 2)) {
                                if (creditsFromStart) {
                                    if (MenuScreen.hasSave()) {
                                        transitionType = 2;
                                        showHelpTitle(234);
                                    } else {
                                        setMode(7);
                                    }
                                    creditsFromStart = false;
                                } else {
                                    currentState = 0;
                                }
                            }

                            // pulseStep is the scroll offset inside the strip and wraps at its
                            // height. currentRow is the strip row now at the top. A new text line
                            // is drawn into a row only when currentRow catches up with rowCounter,
                            // so each row is written once per pass. Example: line height 12 and
                            // pulseStep 30 give row 2.
                            if (pulseStep >= fadeSpeed) {
                                pulseStep = 0;
                            }
                            currentRow = pulseStep / fadeTimer;
                            if (rowCounter == fadeSpeed / fadeTimer) {
                                rowCounter = 0;
                            }
                            if ((currentRow == rowCounter) && (backGraphics != null)) {
                                backGraphics.setColor(0);
                                backGraphics.fillRect(0, pulseStep, getLogicalWidth(), fadeTimer + 2);
                                fonts[2].setAlignment(0);
                                fonts[2].drawWrappedString(backGraphics, currentText, shortTable, getLogicalWidth() / 2, currentRow * fadeTimer + 1, currentState, 1, 17);
                                currentState++;
                                rowCounter++;
                            }
                        }
                        setDrawColor2Bool(true);
                    }

                    if (messageId == 2) {
                        if (transitionType == 4) return;
                        if (movePending || forceRedraw) {
                            setDrawColor(0);
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                            fillRectCurrent(0, 0, getLogicalWidth(), getLogicalHeight());

                            fonts[17].drawSprite(screenGraphics2, 48, 0, 0, 0);
                            fonts[2].setAlignment(0);
                            fonts[2].drawString(screenGraphics2, getText(93), 5, 3, 4);

                            fonts[17].drawSprite(screenGraphics2, 9, 98, 0, 0);
                            fonts[17].drawSpriteFrame(screenGraphics2, 1, 0, 69, 27, 4);
                            fonts[17].drawSpriteFrame(screenGraphics2, 0, 0, 69, 146, 4);
                            movePending = false;
                        }

                        if (backGraphics != null) {
                            // The clip starts one text line below the top of the strip, at 28 +
                            // fadeTimer, and is fadeSpeed - fadeTimer tall. This keeps the row
                            // being cleared and redrawn at the head of the strip out of view while
                            // it changes.
                            screenGraphics2.setClip(0, 28 + fadeTimer, getLogicalWidth(), fadeSpeed - fadeTimer);
                            // The strip is a ring: it is drawn once shifted up by pulseStep and
                            // again directly below, so the wrap seam is always covered. With
                            // fadeSpeed 96 and pulseStep 30 the copies start at y -2 and y 94.
                            // Anchor 20 is TOP | LEFT.
                            screenGraphics2.drawImage(backBuffer, 0, 28 - pulseStep, 20);
                            screenGraphics2.drawImage(backBuffer, 0, 28 + (fadeSpeed - pulseStep), 20);
                            screenGraphics2.setClip(0, 0, getLogicalWidth(), getLogicalHeight());
                        }
                        setClipRect(0, 0, 128, 160);
                    }

                    if (messageId == 4) {
                        playSound(0, true);
                    }
                    return;
                case 24:
                    runState(messageId);
                    return;
                case 25:
                    runBattleStep(messageId);
                    return;
                case 30:
                    handleMenuEvent(messageId);
                    return;
                case 31:
                    handleSubMenuEvent(messageId);
                    return;
                case 32:
                    handleNameInput(messageId);
                    return;
                case 33:
                    handleLevelSelect(messageId);
                    return;
                case 37:
                    runResultStep(messageId);
                    return;
                case 38:
                    runOptionsMenu(messageId);
                    return;
                case 41:
                    runMainMenu(messageId);
                    return;
                case 42:
                    runLevelSelect(messageId);
                    return;
                case 43:
                    runIntro(messageId);
                    return;
                case 44:
                    handleTimedChoice(messageId);
                    return;
                case 45:
                    runSubMenu(messageId);
                    return;
                case 46:
                    runStatusStep(messageId);
                    return;
                // A state with no case ignores the message.
                default:
                    String undefinedState = "State [" + screenState + "] is undefined. Message sent was: " + messageId;
                    break;
            }
            return;
        } catch (Exception e) {
            String stateError = "Exception from StateMachine messageID[" + messageId + "] and stateID[" + screenState + "]";
            e.printStackTrace();
            return;
        }
    }
}
