import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {
    private static int screenState;
    private static int subState;
    private static int mode;
    public static int gameMode;
    private static boolean inputLocked;
    private static boolean paused2;
    public static int gameState;
    private static int lastKey;
    private static int dirtyCount;
    private static int cursorX2;
    private static int animFrame;
    private static boolean hintShown;
    public static int frameCounter2;
    private static int elapsedTime;
    private static int animTimer;
    private static int focusIndex;
    private static int animStep;
    private static int cursorCol;
    private static int selectedSlot;
    private static int offsetX;
    private static int blinkCounter;
    private static int hoverCell;
    private static boolean boardReady;
    private static boolean layoutDone;
    private static long startTime;
    private static long elapsedMs;
    private static int roundTimer;
    private static int flagS;
    private static int cellBonus;
    private static int cooldown;
    private static int animTimer2;
    private static int cellColumn;
    private static int achievementCount;
    private static int clearedRows;
    private static boolean canContinue;
    public static boolean autoPlay;
    public static boolean autoPlay2;
    private static boolean pendingLoad;
    private static boolean creditsMode;
    private static boolean confirmPending;
    private static boolean hintShown2;
    private static int boardX;
    private static int nextState;
    private static int cellSize;
    private static int loadStepCount;
    private static boolean contentReady;
    private static boolean flagR;
    private static boolean soundOn;
    private static boolean dirty;
    private static String[] copyrightTexts;
    private static String[] labels;
    private static String currentPath;
    private static int focusA;
    private static int focusB;
    private static boolean audioOn;
    private static int[] pageStarts;
    private static int[] itemEntries;
    private static int[] itemCodes;
    private static int selectedIndex2;
    private static int scrollOffset2;
    private static int itemCount;
    private static int visibleRows;
    private static int menuDelay;
    private static int menuMode;
    private static String[] itemLabels;
    private static int[] columnOffsets;
    private static int[] keyCodesUp;
    private static int[] bonusLayout;
    private static int[] keyCodesLeft;
    private static int[] keyCodesRight;
    private static int[] keyCodesFire;
    private static int[] keyCodesSoft;
    private static int[] keyCodesBack;
    private static int[] keyCodesMenu;
    private static int[] keyCodesHelp;
    private static int[] keyCodesPause;
    private static int[] keyCodesVolume;
    private static int[] altIcons;
    private static int[] iconsA;
    private static int[] iconsB;
    private static int[] iconOffsets;
    private static int[] keyCodesAlt2;
    private static int[] scores;
    private static int[] choiceIds;
    private static int[] choiceIdsExtra;
    private static int[] bufferB;
    private static int[] altNameIds;
    private static int[] boardColorsRed;
    private static int[] boardColorsBlue;
    private static int[] boardColorsGreen;
    private static int[] boardColorsYellow;
    private static int[] boardOwner;
    private static int[] boardStarts;
    private static int levelIndex;
    private static int levelCount;
    private static int itemIndex;
    private static int totalPages;
    private static boolean exiting;
    private static boolean pendingResult;
    private static int menuMode2;
    private static int moveUsed;
    private static String lastMessage;
    private static int counterA;
    private static boolean aiEnabled;
    private static int aiLevel;
    private static int aiDepth;
    private static boolean aiThinking;
    private static boolean isActive;
    private static boolean audioEnabled;
    private static boolean musicEnabled;
    private static int dirtyFlags;
    public static int activePlayer;
    public static int[] scoreTable;
    private static boolean gameOver;
    private static boolean hasWarnedB;
    public static int cursorCol3;
    public static int drawCount;
    private static boolean resumeFlag;
    private static boolean firstMove;
    private static int[] boardSizes;
    private static int[] cellStates;
    private static int currentIndex;
    private static int cursorCol2;
    private static int scrollOffset3;
    private static boolean paintActive;
    static boolean canSkip;
    private static boolean bonusGiven;
    private static Image background;
    protected static Graphics screenGraphics;
    private static int[] comboKeys;
    private static int[] comboKeysAlt;
    private static int comboIndex1;
    private static int comboIndex2;
    private static boolean comboUnlocked;
    private static boolean hasFullSave;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeTimer;
    private static int fadeSpeed;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int pulseStep;
    private static int pulseTarget;
    private static int currentRow;
    private static int rowCounter;
    private static int charIndex;
    private static int selectedIndex;
    private static int flashStep;
    private static int flashTarget;
    private static String titleText;
    private static boolean continueShown;
    private static Image[] iconImages;
    public static Renderer[] fonts;
    private static AnimationPlayer[] menus;
    private static AnimationPlayer[] menuArrayCopy;
    private static String currentText;
    private static String statusText;
    private static int mode2;
    private static long lastTime;
    private static short[] shortTable;
    private static boolean needsRedraw;
    private static boolean hasIcon;
    public static Board[] players;
    public static int currentPlayer;
    private static int currentUnit;
    public static int boardColor;
    public static int difficulty;
    private static int scrollOffset;
    private static boolean isTransitioning;
    private static boolean sfxEnabled;
    private static boolean blinkOn;
    private static boolean cancelRequested;
    private static boolean boardLocked;
    private static String[] defaultLabels;
    private static String[] buttonIcons;
    private static String[] labels2;
    private static int[][] colorTable;
    private static String colorName;
    public static int[] checked;
    private static int[] colorUsed;
    private static int[] colorBase;
    private static String creditText;
    private static int charIndex2;
    private static int creditX;
    private static int chosenIndex;
    public static int creditLines;
    private static int[][] levelGrid;
    private static String[] charSet;
    private static boolean charReady;
    private static int[][] roundBets;
    private static int level;
    private static boolean keyLocked;
    private static boolean hasWinner;
    private static boolean blueFlag;
    private static int focusedPlayer;
    private static int coins;
    private static int level2;
    private static int timerMax;
    private static int bestScore;
    private static boolean extendedMode;
    private static byte[] achieved;
    private static byte[] achievedNew;
    private static byte[] colorFlags;
    private static int movesLeft;
    private static byte dataVersion;
    private static int firstTypeCount;
    private static int elapsedTime2;
    private static int bonus;
    private static boolean saveReady;
    private static boolean comboReady;
    private static boolean menuFlag2;
    private static boolean menuFlag3;
    private static boolean extraPiece;
    private static boolean menuFlag5;
    private static boolean menuFlag6;
    private static boolean lastSlotWrong;
    private static boolean menuFlag8;
    private static String[] labelsC;
    private static String finalLabel;
    private static int awardBits;
    private static int aiColor;
    private static int cellBits;
    private static int msgH;
    public static int cursorRow;
    public static int column;
    private static boolean msgVisible;
    private static boolean endRequested;
    private static boolean msgFlag;
    private static int msgIndex;
    private static boolean firstRun;
    public static int scrollX;
    public static int scrollY;
    private static int bgColor;
    private static int accentColor;
    private static int borderColor;
    private static int lineWidth;
    private static int arrowSize;
    private static int dotSize;
    private static int dotOffset;
    private static int hoverIndex;
    private static int currentKey;
    private static boolean audioFlag;
    public static boolean paused;
    private static boolean exitRequested;
    private static int bonusLevel;
    private static boolean exitPending;
    private static int savedScore;
    private static int menuWidth;
    private static int menuX;
    private static int menuY;
    private static int pieceLimit;
    private static int baseSymbol;
    private static int[] counters;
    private static boolean alternateRoute;
    private static boolean cancelled;
    private static int[] bestScores;
    public static Graphics screenGraphics2 = null;
    private static Graphics defaultGraphics = null;
    static boolean firstShow;
    private static int loadState;
    private static long frameTime;
    private static boolean forceRedraw;
    private static int screenWidth = 128;
    private static int screenHeight = 160;
    private static Display display;
    private static boolean displayFlag;
    private static MIDlet midlet;
    private static int fontBase = 62;
    private long lastFrameTime;
    private static int noneIndex = -1;
    private static Image splashImage = null;
    private static Graphics splashGraphics = null;
    private static boolean splashShown = true;
    static int frameDelta;
    private static long lastPaintTime;
    private static int frameCounter;
    private static int tickCount;
    private static Game instance;
    private static byte[] resourceData;
    private static byte[] resourceBuffer;
    private static int cachedValue = -9999;
    private static int cachedIndex;
    private static Hashtable cacheTable;
    private static Hashtable dataTable;
    private static int tableSize = 256;
    private static Random random;
    private static int bufferSize = 256;
    private static int dataLength = 804;
    private static String resourceName;
    private static InputStream inputStream;
    private static int streamOffset;
    private static byte[] streamBuffer;
    private static int readPosition;
    private static int readLength;
    private static short entryCount;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] chunkSizes;
    private static int chunkIndex;
    private static int chunkOffset;
    private static boolean streamOpen;
    private static byte[] packData;
    private static byte[][] packEntries;
    private static byte[] packBuffer;
    private static int packIndex;
    private static long timerStart;
    private static long timerEnd;
    private static byte[] textData;
    private static int textCount;
    private static short[] textOffsets;
    private static long lastUpdate;
    private static int textIndex = 0;
    private static int textLength;
    private static String encoding = "UTF-8";
    private static byte[] textBuffer;
    private static int[] stringOffsets;
    private static String[] strings;
    private static String langEn = "EN";
    private static String langDe = "DE";
    private static String langFr = "FR";
    private static String langIt = "IT";
    private static String langEs = "ES";
    private static String langBr = "BR";
    private static String langPt = "PT";
    private static String langJp = "JP";
    private static String langCn = "CN";
    private static String langKr = "KR";
    private static String langRu = "RU";
    private static String langTr = "TR";
    private static String langPl = "PL";
    private static String langCz = "CZ";
    private static String langNl = "NL";
    private static RecordStore recordStore;
    private static boolean recordStoreOpen = false;
    static final boolean debugMode;
    private static boolean bufferReady;
    private static int bufferMode;
    private static int[][] bufferData;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;

    static {
        debugMode = false;
        bufferReady = false;
        bufferMode = 0;
        bufferData = null;
        bufferImage = null;
        bufferGraphics = null;
        bufferWidth = 0;
        bufferHeight = 0;
        hintShown = true;
        roundTimer = 0;
        flagS = 0;
        cellBonus = 0;
        cooldown = 0;
        animTimer2 = 0;
        cellColumn = 0;
        achievementCount = 0;
        clearedRows = 0;
        canContinue = false;
        autoPlay = false;
        autoPlay2 = false;
        pendingLoad = false;
        creditsMode = false;
        confirmPending = false;
        hintShown2 = false;
        dirty = true;
        copyrightTexts = new String[]{"BLOKUS and associated trademarks and trade dress are owned by, and used under license from, Example Toys, Inc.\n\u00a9 2010 Example Toys, Inc.\nAll Rights Reserved. Blokus\u00ae is based on the original concept by Alex Sample.",
                " \u00a9 2010 Example Studio. All rights reserved. Example Studio and the Example Studio logo are trademarks of Example Studio in the US and/or other countries."};
        labels = new String[]{"In the 4-player classic games, \u0003move towards the center\u0001 at the start to occupy the most space. If you stay in your starting area, you can become blocked.",
                "Try to \u0003place your large pieces\u0001 on the board at the start. As the game progresses, it will be harder for you to find a place for them.",
                "The corners of your pieces give you the chance to extend your game. Each time you place a new piece on the board, you must \u0003multiply the angles \u0001 available.",
                "In the 4-player classic games, \u0003strategic points of passage in your opponent's lines\u0001 can open up new territories for you. Capture them first!",
                "\u0003Try to shut in one of your opponent's colors using your two colors\u0001 in Classic 2 mode. Remember, two is always better than one.",
                "During a game, you will sometimes notice squares or entire areas where only your pieces can be placed. \u0003Keep them in reserve\u0001 and concentrate on more contentious areas.",
                "Play according to your remaining pieces, but also \u0003to your opponents'\u0001. An empty area can be unusable by your opponents if they do not have the piece that would allow them to reach it.",
                "In Duo mode, the games are very short and any error can be costly. \u0003Try to shut in your opponent\u0001, but without letting yourself be shut in.",
                "In Duo mode, \u0003the best attack is a counter-attack\u0001. For each piece your opponent places, your only concern will be to prevent him/her from moving in the direction of your \"camp\"."};
        currentPath = "";
        focusA = -1;
        focusB = -1;
        audioOn = false;
        pageStarts = new int[11];
        itemCodes = new int[20];
        itemLabels = new String[5];
        columnOffsets = new int[]{0, 0, 0, 0, 0, 0};
        keyCodesUp = new int[]{98, 97, 99, 85, 233, 89, 91};
        bonusLayout = new int[]{104, 103};
        keyCodesLeft = new int[]{234, 233};
        keyCodesRight = new int[]{48, 49, 50};
        int[] keyIds = {71, 69, 68};
        keyCodesFire = new int[]{19, 31, 20, 190, 23, 21, 25, 24};
        keyCodesSoft = new int[]{19, 31, 20, 23, 21, 25, 24};
        keyCodesBack = new int[]{19, 31, 21, 24};
        keyCodesMenu = new int[]{28, 29};
        int[] softKeys = {6, 7};
        keyCodesHelp = new int[]{36, 37};
        int[] softKeysAlt = {6, 7};
        keyCodesPause = new int[]{31, 90, 93, 96, 108};
        keyCodesVolume = new int[]{55, 56, 57, 58, 59};
        altIcons = new int[]{54, 72, 47, 102, 4};
        iconsA = new int[]{61, 64, 63, 62, 100};
        iconsB = new int[]{65, 66, Integer.MIN_VALUE, Integer.MIN_VALUE, 100};
        iconOffsets = new int[]{100, 54, 101, 47, 102};
        keyCodesAlt2 = new int[]{61, 64, 63, 62};
        scores = new int[]{65, 66};
        choiceIds = new int[]{227, 230, 229, 228};
        choiceIdsExtra = new int[]{231, 232};
        bufferB = new int[]{44, 47, 46, 45};
        altNameIds = new int[]{48, 49};
        boardColorsRed = new int[]{151, 153, 155, 155, 155, 155, 155};
        boardColorsBlue = new int[]{152, 154, 156, 159, 157, 158, 160};
        boardColorsGreen = new int[]{107, 109, 111, 111, 111, 111, 111};
        boardColorsYellow = new int[]{108, 110, 112, 115, 113, 114, 116};
        boardOwner = new int[boardColorsBlue.length];
        boardStarts = new int[]{0};
        isActive = false;
        dirtyFlags = 1;
        activePlayer = 0;
        gameOver = false;
        hasWarnedB = false;
        cursorCol3 = 0;
        drawCount = 0;
        resumeFlag = false;
        firstMove = true;
        boardSizes = new int[]{10, 10, 10, 10};
        cellStates = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -2, -2, -1, -1, -1, -1, -1, -2, 0, 0};
        currentIndex = 0;
        cursorCol2 = 1;
        scrollOffset3 = 0;
        paintActive = true;
        canSkip = false;
        bonusGiven = false;
        comboKeys = new int[]{8, 14, 13, 14, 9, 9};
        comboKeysAlt = new int[]{12, 8, 10, 10, 8};
        comboUnlocked = false;
        hasFullSave = false;
        backBuffer = null;
        backGraphics = null;
        pulseStep = 0;
        pulseTarget = 0;
        currentRow = 0;
        rowCounter = 0;
        charIndex = 0;
        selectedIndex = 0;
        flashStep = 0;
        scrollOffset = 20;
        isTransitioning = true;
        sfxEnabled = true;
        blinkOn = false;
        cancelRequested = false;
        boardLocked = false;
        defaultLabels = new String[6];
        buttonIcons = new String[4];
        labels2 = new String[]{"", "", "", "", "", ""};
        colorTable = new int[][]{{0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}};
        colorName = "";
        checked = new int[]{0, 0, 0, 0};
        colorUsed = new int[]{0, 0, 0, 0};
        colorBase = new int[]{0, 0, 0, 0};
        int[] playerColors = {1788830, 15564837, 11737377, 3381290, 6949801, 12668957};
        int[] playerColorsTranslucent = {1075530654, 1089306661, 1085479201, 1077123114, 1080691625, 1086410781};
        creditX = 0;
        chosenIndex = 0;
        charSet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
                "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", "-",
                "+", "!", "*", "?", ":", "_"};
        charReady = false;
        roundBets = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        level = 0;
        keyLocked = false;
        hasWinner = false;
        blueFlag = false;
        focusedPlayer = 0;
        coins = 1;
        level2 = 1;
        timerMax = 0;
        bestScore = 0;
        extendedMode = true;
        achieved = new byte[64];
        achievedNew = new byte[64];
        colorFlags = new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0};
        movesLeft = 0;
        dataVersion = 0;
        firstTypeCount = 0;
        elapsedTime2 = 0;
        bonus = 0;
        awardBits = 1;
        aiColor = 1;
        cellBits = 1;
        msgH = 1;
        firstRun = true;
        scrollX = 0;
        scrollY = 0;
        bgColor = 101;
        accentColor = 45;
        borderColor = 15;
        lineWidth = 3;
        arrowSize = 14;
        dotSize = 1;
        dotOffset = 0;
        hoverIndex = -1;
        currentKey = -1;
        audioFlag = false;
        paused = false;
        exitRequested = false;
        savedScore = 70;
        menuY = 0;
        counters = new int[4];
        alternateRoute = false;
        cancelled = false;
        bestScores = new int[30];
    }

    private static void setMode(int newMode) {
        mode = newMode;

        inputLocked = true;

        // Reset mode-specific state
        blinkOn = false;
        cancelRequested = false;
        blinkCounter = -1;
    }

    private static void changeScreen(int screen) {
        if (screen == 3) firstMove = true;
        // Save previous state
        lastKey = gameState;

        // Change screen
        gameState = screen;

        // Reset common state
        hintShown = true;
        blinkOn = false;
        cancelRequested = false;

        // Initialize new state
        if (gameState == 1) {
            for(int i=0; i<21; i++)
            {
                if(players[currentPlayer].cells[i].timer == 0)
                {
                    players[currentPlayer].checkCell(players[currentPlayer].cells[i]);
                }
            }

            if(lastKey == 2)
                players[currentPlayer].current = pieceLimit;
            else
                players[currentPlayer].moveToFirst();
            animTimer2 = 0;
        }else if(gameState == 4)
        {
            dirtyCount = 0;
            players[currentPlayer].grid.add(players[currentPlayer].getCurrentCell());
            Unit c = players[currentPlayer].getCurrentCell();
            if(c != null) c.timer = 1;
            // Collect the indices of the pieces still to place, then clear the rest
            int ii = 0;
            for(int i=0; i<21; i++)
            {
                if(players[currentPlayer].cells[i].timer == 0)
                {
                    players[currentPlayer].cellIds[ii] = i;
                    ii++;
                }
            }
            for(int i=ii; i<21; i++) players[currentPlayer].cellIds[i] = 0;
        } else if (gameState == 5) {
            decideWinner();
            if(gameMode == 3)
                menus[38].setSequence(3, 1);
            else if(hasWinner)
                menus[38].setSequence(1, 1);
            else if(blueFlag)
                menus[38].setSequence(5, 1);
            else menus[38].setSequence(3, 1);
        } else if (gameState == 6) {
            // If already loading, don't reinitialize
            if (boardLocked) {
                return;
            }
        } else if (gameState == 0) {
            frameCounter2 = 0;
            layoutDone = false;
        }
    }
}
