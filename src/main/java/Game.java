import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics, MenuConstants, KeyConstants {

    private static int screenState;

    private static int subState;

    private static int mode;

    public static int gameMode;

    private static boolean screenChangePending;

    private static boolean paused2;

    public static int gameState;

    private static int previousGameState;

    private static int placementFrame;

    private static int resultFrame;

    private static int animFrame;

    private static boolean gameStateEntered;

    public static int paintCount;

    private static int elapsedTime;

    private static int animTimer;

    private static int bonusAnimIndex;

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

    private static int blockedCornerCount;

    private static int playableGainBonus;

    private static int cellBonus;

    private static int cooldown;

    private static int animTimer2;

    private static int bonusAnimCount;

    private static int achievementCount;

    private static int endAchievementCount;

    private static boolean quickGameMode;

    public static boolean multiplayerMode;

    public static boolean missionMode;

    private static boolean changingName;

    private static boolean creditsMode;

    private static boolean confirmPending;

    private static boolean hintShown2;

    private static int loadingStyle;

    private static int nextState;

    private static int loadStep;

    private static int loadStepCount;

    private static boolean contentReady;

    private static boolean loadingDone;

    private static boolean loadExitPending;

    private static boolean dirty;

    private static String[] copyrightTexts;

    private static String[] labels;

    private static String currentPath;

    private static int leftSoftKey;

    private static int rightSoftKey;

    private static boolean audioOn;

    private static int[] savedMenuSelections;

    private static int[] itemEntries;

    private static int[] itemCodes;

    private static int selectedMenuItem;

    private static int menuScrollTop;

    private static int itemCount;

    private static int visibleRows;

    private static int fadeOutAction;

    private static int menuMode;

    private static String[] itemLabels;

    private static int[] columnOffsets;

    private static int[] mainMenuItems;

    private static int[] helpMenuItems;

    private static int[] matchHelpMenuItems;

    private static int[] gameModeNameIds;

    private static int[] missionPauseItems;

    private static int[] pauseMenuItems;

    private static int[] tutorialPauseItems;

    private static int[] matchToggleItems;

    private static int[] toggleItems;

    private static int[] optionsMenuItems;

    private static int[] difficultyNameIds;

    private static int[] multiplayerSetupItems;

    private static int[] fourSeatItems;

    private static int[] duoSeatItems;

    private static int[] gameSetupItems;

    private static int[] defaultLabelIds;

    private static int[] duoColorNameIds;

    private static int[] choiceIds;

    private static int[] choiceIdsExtra;

    private static int[] colorNameIds;

    private static int[] altNameIds;

    private static int[] helpTitleIds;

    private static int[] helpTextIds;

    private static int[] matchHelpTitleIds;

    private static int[] matchHelpTextIds;

    private static int[] helpSectionPages;

    private static int[] boardStarts;

    private static int helpSection;

    private static int helpPage;

    private static int helpSectionPage;

    private static int totalPages;

    private static boolean overlayShown;

    private static boolean pendingResult;

    private static int menuMode2;

    private static int overlayTextId;

    private static String lastMessage;

    private static int dialogAnswer;

    private static boolean aiEnabled;

    private static int aiDepth;

    private static boolean aiThinking;

    private static boolean isActive;

    private static boolean audioEnabled;

    private static boolean vibrationEnabled;

    private static int dirtyFlags;

    public static int drawnPanelCount;

    public static int[] gridCopy;

    static boolean spectating;

    private static boolean hasWarnedB;

    public static int cursorCol3;

    public static int drawCount;

    private static boolean turnTimerRunning;

    private static boolean firstMove;

    private static int[] piecePageSplit;

    private static int[] pieceGapExtra;

    private static int currentIndex;

    private static int lastPiecePage;

    private static int marqueeOffset;

    private static boolean paintActive;

    static boolean canSkip;

    private static boolean bonusGiven;

    private static Image background;

    protected static Graphics screenGraphics;

    private static int[] comboKeys;

    private static int[] comboKeysAlt;

    private static int unlockComboStep;

    private static int altComboStep;

    private static boolean comboUnlocked;

    private static boolean coreSpritesLoaded;

    private static int pieceListPage;

    private static int lastPieceListPage;

    private static int creditsLineHeight;

    private static int creditsStripHeight;

    private static Image backBuffer;

    private static Graphics backGraphics;

    private static int creditsScrollY;

    private static int creditsLineCount;

    private static int currentRow;

    private static int rowCounter;

    private static int charIndex;

    public static int selectedIndex;

    private static int flashStep;

    private static int flashTarget;

    private static String languagePath;

    private static boolean continueShown;

    private static Image[] iconImages;

    public static Renderer[] spriteSheets;

    private static AnimationPlayer[] animPlayers;

    private static AnimationPlayer[] menuArrayCopy;

    private static String currentText;

    private static String statusText;

    private static int fadeDirection;

    private static long fadeProgress;

    private static short[] shortTable;

    private static boolean needsRedraw;

    private static boolean hasIcon;

    public static Board[] players;

    public static int currentPlayer;

    private static int currentUnit;

    public static int boardColor;

    public static int difficulty;

    private static int turnTimeLimit;

    private static boolean sfxEnabled;

    private static boolean blinkOn;

    private static boolean cancelRequested;

    private static boolean boardLocked;

    private static String[] defaultLabels;

    private static String[] missionModeNames;

    private static String[] playerNames;

    private static int[][] aiModesByDifficulty;

    private static String profileName;

    public static int[] computerSeats;

    private static int[] nameCustomized;

    private static int[] seatAvatarChosen;

    private static String nameInput;

    private static int nameKeyIndex;

    private static int nameCursor;

    private static int chosenIndex;

    public static int humanPlayers;

    private static int[][] scoreBreakdown;

    private static String[] charSet;

    private static boolean charReady;

    private static int[][] inPlayValueCounts;

    private static int level;

    private static boolean keyLocked;

    private static boolean hasWinner;

    private static boolean isDraw;

    private static int focusedPlayer;

    private static int coins;

    private static int level2;

    private static int timerMax;

    private static int bestScore;

    private static boolean nameEntryPending;

    private static byte[] achieved;

    private static byte[] achievedNew;

    private static byte[] avatarUnlocked;

    private static int roundsPlayed;

    private static byte missionWinStreak;

    private static int easyWins;

    private static int normalWins;

    private static int hardWins;

    private static boolean saveReady;

    private static boolean comboReady;

    private static boolean maxScoreReached;

    private static boolean teamMaxScoreReached;

    private static boolean extraPiece;

    private static boolean wideLeadReached;


    private static boolean lastSlotWrong;

    private static boolean placedLargestFirst;

    private static String[] labelsC;

    private static String finalLabel;

    private static int awardBits;

    private static int newWorldBits;

    private static int cellBits;

    private static int newLevelMarker;

    public static int cursorRow;

    public static int column;

    private static boolean msgVisible;

    private static boolean endRequested;

    private static boolean passedWithoutUnlock;

    private static int unlockedAvatar;

    private static boolean firstRun;

    public static int scrollX;

    public static int scrollY;

    private static int bgColor;

    private static int accentColor;

    private static int borderColor;

    private static int lineWidth;

    private static int arrowSize;

    private static int dotSize;

    private static int keySequencePos;

    private static int lastSequenceKey;

    private static int currentKey;

    private static boolean audioFlag;

    public static boolean paused;

    private static boolean exitRequested;

    private static int tutorialStep;

    private static boolean exitPending;

    private static int savedTurnTimeLimit;

    private static int savedGameMode;

    private static int savedBoardColor;

    private static int savedDifficulty;

    private static int lastSelectedPiece;

    private static int baseSymbol;

    private static int[] seatAvatars;

    private static boolean alternateRoute;

    private static boolean cancelled;

    private static int[] bestScores;

    public static Graphics currentGraphics = null;

    private static Graphics defaultGraphics = null;

    static boolean firstShow;
    static boolean suspended;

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

    public static int frameCounter;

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

    private static int previousState;

    private static int stateStep;

    private static int keyHeldTime;

    private static int frameCount;

    private static int viewQuitState;

    private static int cursorX;

    private static int cursorY;

    private static int backPressCount;

    private static boolean tutorialPending;

    private static boolean creditsFromStart;

    public static boolean demoMode;




    private static boolean barBlink;

    private static boolean soundPaused;

    private static int[] keyMap;

    private static int[] gameMenuItems;

    private static int[] bestTimes;

    private static int[] levelStars;

    private static int[] unlockTable;

    private static int[] rankTable;

    private static int[] bonusTable;

    static boolean resumePending;

    private static int creditsLine;

    private static int languageIndex;

    private static boolean redrawPending;

    private static boolean pressedButton;

    private static boolean backPressed;

    private static int[][] levelRecords;

    private static int turnCount;

    private static boolean hintMoveShown;

    private static boolean hintSelectShown;

    private static boolean hintAttackShown;

    private static boolean hintBonusShown;

    private static boolean hintMenuShown;

    private static boolean hintScoreShown;

    private static boolean hintEndShown;

    private static boolean firstRunFlag;

    private static boolean quitConfirmed;

    public static boolean tutorialActive;

    private static boolean trainingMode;

    private static boolean missionIntroShown;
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

    private static int designWidth = Layout.SCREEN_WIDTH;

    private static int designHeight = 160;

    private static int transOffsetX;

    private static int transOffsetY;

    public static int currentLevel;

    private static String currentRead;

    private static int[] itemData;

    private static int[] columnCounts;

    private static int[][] tableData;

    private static String messageText;

    private static boolean softKeysEnabled;

    private static int currentSegment;

    private static int streamSource;

    private static int filePointer;

    private static byte[] byteArray;

    private static short packRecordCount;

    private static InputStream dataStream;

    private static short[] segmentStartIndices;

    private static boolean stateFlag;

    private static int promptTimer;

    private static String[] menuStrings;

    private static int dialogMode;

    private static int overlayTextHeight;

    public static boolean optionFlag;

    private static int[][] valueTable;

    private static boolean isRunning;

    private static int moveCount;

    private static int hintTimer;

    public static int timer;

    private static int rotation;

    private static boolean menuVisible;

    private static boolean loading;

    private static String[] texts;

    private static String[] menuItems;

    private static int[] languageIds = {0};

    private static int language;

    private static boolean loadingGame;

    private static int startingPlayer;

    private static boolean roundOver;

    private static int[][] levelData;

    private static boolean finished;

    private static int totalPoints;

    private static int gamesPlayed;

    private static boolean hintsEnabled;

    private static boolean tutorialDone;

    public static boolean sprintMode;

    private static int sprintTimer;

    private static boolean tutorialSeen;

    private static long timeStamp;

    private static byte[] featureLevels;

    private static Hashtable cache;

    private static long vibrateUntil;

   private static boolean started;

   private static boolean soundPending;

   private static int flashTimer;

   public static boolean fixedSeats;

   private static boolean fullRedraw;

   private static String[] messages;

   private static int[] rowBuffer;

   private static int[] keyTable;

   private static boolean landSoundPlayed;

   private static boolean moveSoundPlayed;

   static boolean active;

   private static Image[] images;

   private static String angleText3;

   private static boolean componentsBelye;

   public static int inputMode;

   private static int[][] lookupTable;

    // ==================================================================
    //  GAME STATE
    // ==================================================================

    private static int stateBefore;

    private static int streak;

    private static boolean optionShown;

    private static boolean helpShown;

    private static String[] textLines;

    private static int[] highScores;

    private static int[] keyPresses;

    private static int[] keyPresses2;

    private static int[] keyPresses3;

    private static int[] piecesToPlace;

    private static String inputText;

    private static Image backgroundImage;
    // ==================================================================
    //  ACHIEVEMENT CHECKING
    // ==================================================================

    private static final int ACH_BEST_SCORE_50 = 1;

    private static final int ACH_BEST_SCORE_200 = 2;

    private static final int ACH_BEST_SCORE_500 = 3;

    private static final int ACH_BEST_SCORE_1000 = 4;

    private static final int ACH_STREAK_3 = 5;

    private static int auxCounter;

    private static int auxValue;

    private static int auxOffset;

    private static boolean auxFlag;

    private static int returnState;

    private static int auxIndex;

    private static int aiDelay;

    private static int startColor;

    private static int inputDelay;

    private static int selectDelay;

    private static long auxTime;

    private static int invalidTime;

    private static int turnTicks;

    private static int extraBonus;

    private static boolean auxEnabled;

    private static boolean auxActive;

    private static boolean auxReady;

    private static int[] auxTable;

    private static int[] finishedPlayers = new int[4];

    private static int[] auxValues;

    private static int[] firstBuffer;

    private static int[] secondBuffer;

    private static int[] thirdBuffer;

    private static boolean turnNoticeShown;

    public static int resultPage;

    private static boolean cursorIdle;

    public static int auxSetting;

    private static int blockedDirection;

    static boolean pendingSelect;

    private static String subtitleText;

    private static boolean boardDirty;

    private static boolean recountPieces;

    private static boolean leftSoftKeyPressed;

    private static boolean rightSoftKeyPressed;

    private static boolean timedOut;

    private static int dialogChoice;

    private static boolean wonGame;

    private static int humanTurns;

    private static boolean allPiecesPlaced;

    private static boolean lastPlayerStanding;

    private static boolean specialAchieved;

    private static boolean recenterView;

    // The board view scrolls 0..limit-1, the limits drawBoard draws its arrows by (duel 44).
    private static int viewLimit = 100;

    private static int duelViewLimit = 44;

    private static boolean tutorialFromMenu;

    private static boolean colorChosen;

    private static boolean fullScreen;

    public static int boardCursorX;

    public static int boardCursorY;

    /* Transition variables */
    private static int transitionStep;

    private static boolean vibrationOn;
    private static boolean enabled;
    private static int[] iconsC;
    private static int[] iconsD;

	private static int playerScore;

	private static int[] levelTitleIds;

	private static int linePosition;

	private static boolean keyboardEnabled;

	private static boolean isDownHeld;

	private static String[] buttonLabels;

    private static boolean reloadPending;

   private static boolean stateEntered;

   private static int selectTimer;

   private static int stateValue;

   private static int stateTimer;

   public static boolean gameActive;

   private static boolean showPrompt;

   private static int[] keyBuffer;

   private static int[] worldValues;

   private static int[] levelValues;

   private static int savedSetting;

   private static int currentSetting;

   private static int redrawFlags;

   private static int worldOffset;

   private static boolean wasInterrupted;

   private static String textBuffer;

   private static String secondaryText;

   private static int textSpeed;

   private static long textTimer;

   private static short[] lineBreaks;

   public static int levelScore;

   public static int levelTime;

   private static boolean confirmedBySoftKey;

   private static int[][] levelTable;

   private static int playCount;

   private static int threadState;

   private static boolean resumed;

   private static boolean skipRepaint;

   private static byte[] liveKeyStates;

    // Per-frame snapshot of the key states: positive while held, negative on release
    private static byte[] keyArray;

   private static Hashtable keyCodeMap;

   private static Hashtable gameActionMap;

    private static int extraCounter;

    private static int extraIndex;

    private static int extraValue;

    private static int storedOffset;

    private static int flashFrames;

    private static String[] stringTable;

    private static int[] intBuffer;

    private static int[] scratchInts;

    private static int[] indexInts;

    private static int[] valueInts;

    private static boolean skipSoftkeys;

    public static int[] sharedInts;

    private static Graphics auxGraphics;

    private static String pendingText;

    private static boolean flashPrimary;

    private static boolean flashSecondary;

    private static String[] extraTextLines;

    private static int[][] layoutTable;

    private static int loopStatus;

    private static boolean inputConsumed;

    private static boolean paintBusy;

    private static int frameDelay = 62;

    private static int inputLockTime;

    private static int[] segmentOffset;

    private static int entryHeader;

    private static boolean entryCompressed;

    private static byte[][] dataCache;

    private static byte[] compressedData;

    private static int compressedDataLen;

    private static long rangeSize;

    private static long rangeCode;

    private static byte[] decompressedData;

    private static int compressedDataIndex;

    private static short[] probabilities;

  private static boolean statusFlag;

  private static int stateLimit;

  private static int stateOffset;

  private static String textValue;

  public static int currentBackgroundIndex;

  private static String[] textItems;

  private static int[][] intGrid;

  private static int[][] intTable;

  private static byte[] byteBuffer;

  private static byte byteState;

  public static boolean animatingBackground;

  private static int logicalWidth = 128;

  private static Hashtable resourceTable;

  private static byte[] skipBuffer;

  private static byte[][] dataBlocks;

  private static int streamBytesRead = 0;

  private static int stringCount;

  private static byte[] stringData;


    static {
        debugMode = false;
        bufferReady = false;
        bufferMode = 0;
        bufferData = null;
        bufferImage = null;
        bufferGraphics = null;
        bufferWidth = 0;
        bufferHeight = 0;
        gameStateEntered = true;
        blockedCornerCount = 0;
        playableGainBonus = 0;
        cellBonus = 0;
        cooldown = 0;
        animTimer2 = 0;
        bonusAnimCount = 0;
        achievementCount = 0;
        endAchievementCount = 0;
        quickGameMode = false;
        multiplayerMode = false;
        missionMode = false;
        changingName = false;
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
        leftSoftKey = -1;
        rightSoftKey = -1;
        audioOn = false;
        savedMenuSelections = new int[11];
        itemCodes = new int[20];
        itemLabels = new String[5];
        columnOffsets = new int[]{0, 0, 0, 0, 0, 0};
        mainMenuItems = new int[]{98, 97, 99, 85, 233, 89, 91};
        helpMenuItems = new int[]{104, 103};
        matchHelpMenuItems = new int[]{234, 233};
        gameModeNameIds = new int[]{48, 49, 50, 225};
        missionPauseItems = new int[]{19, 31, 20, 190, 23, 21, 25, 24};
        pauseMenuItems = new int[]{19, 31, 20, 23, 21, 25, 24};
        tutorialPauseItems = new int[]{19, 31, 21, 24};
        matchToggleItems = new int[]{28, 29};
        toggleItems = new int[]{36, 37};
        optionsMenuItems = new int[]{31, 90, 93, 96, 108};
        difficultyNameIds = new int[]{55, 56, 57, 58, 59};
        multiplayerSetupItems = new int[]{54, 72, 47, 102, 4};
        fourSeatItems = new int[]{61, 64, 63, 62, 100};
        duoSeatItems = new int[]{65, 66, Integer.MIN_VALUE, Integer.MIN_VALUE, 100};
        gameSetupItems = new int[]{100, 54, 101, 47, 102};
        defaultLabelIds = new int[]{61, 64, 63, 62};
        duoColorNameIds = new int[]{65, 66};
        choiceIds = new int[]{227, 230, 229, 228};
        choiceIdsExtra = new int[]{231, 232};
        colorNameIds = new int[]{44, 47, 46, 45};
        altNameIds = new int[]{48, 49};
        helpTitleIds = new int[]{151, 153, 155, 155, 155, 155, 155};
        helpTextIds = new int[]{152, 154, 156, 159, 157, 158, 160};
        matchHelpTitleIds = new int[]{107, 109, 111, 111, 111, 111, 111};
        matchHelpTextIds = new int[]{108, 110, 112, 115, 113, 114, 116};
        helpSectionPages = new int[helpTextIds.length];
        boardStarts = new int[]{0};
        isActive = false;
        dirtyFlags = 1;
        drawnPanelCount = 0;
        spectating = false;
        hasWarnedB = false;
        cursorCol3 = 0;
        drawCount = 0;
        turnTimerRunning = false;
        firstMove = true;
        piecePageSplit = new int[]{10, 10, 10, 10};
        pieceGapExtra = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -2, -2, -1, -1, -1, -1, -1, -2, 0, 0};
        currentIndex = 0;
        lastPiecePage = 1;
        marqueeOffset = 0;
        paintActive = true;
        canSkip = false;
        bonusGiven = false;
        comboKeys = new int[]{8, 14, 13, 14, 9, 9};
        comboKeysAlt = new int[]{12, 8, 10, 10, 8};
        comboUnlocked = false;
        coreSpritesLoaded = false;
        backBuffer = null;
        backGraphics = null;
        creditsScrollY = 0;
        creditsLineCount = 0;
        currentRow = 0;
        rowCounter = 0;
        charIndex = 0;
        selectedIndex = 0;
        flashStep = 0;
        turnTimeLimit = 20;
        boardDirty = true;
        sfxEnabled = true;
        blinkOn = false;
        cancelRequested = false;
        boardLocked = false;
        defaultLabels = new String[6];
        missionModeNames = new String[4];
        playerNames = new String[]{"", "", "", "", "", ""};
        aiModesByDifficulty = new int[][]{{0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}};
        profileName = "";
        computerSeats = new int[]{0, 0, 0, 0};
        nameCustomized = new int[]{0, 0, 0, 0};
        seatAvatarChosen = new int[]{0, 0, 0, 0};
        nameCursor = 0;
        chosenIndex = 0;
        charSet = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
                "S", "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ".", ",", "-",
                "+", "!", "*", "?", ":", "_"};
        charReady = false;
        inPlayValueCounts = new int[][]{{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}};
        level = 0;
        keyLocked = false;
        hasWinner = false;
        isDraw = false;
        focusedPlayer = 0;
        coins = 1;
        level2 = 1;
        timerMax = 0;
        bestScore = 0;
        nameEntryPending = true;
        achieved = new byte[64];
        achievedNew = new byte[64];
        avatarUnlocked = new byte[]{1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0};
        roundsPlayed = 0;
        missionWinStreak = 0;
        easyWins = 0;
        normalWins = 0;
        hardWins = 0;
        awardBits = 1;
        newWorldBits = 1;
        cellBits = 1;
        newLevelMarker = 1;
        firstRun = true;
        scrollX = 0;
        scrollY = 0;
        bgColor = 101;
        accentColor = 45;
        borderColor = 15;
        lineWidth = 3;
        arrowSize = 14;
        dotSize = 1;
        keySequencePos = 0;
        lastSequenceKey = -1;
        currentKey = -1;
        audioFlag = false;
        paused = false;
        exitRequested = false;
        savedTurnTimeLimit = 70;
        savedDifficulty = 0;
        seatAvatars = new int[4];
        alternateRoute = false;
        cancelled = false;
        bestScores = new int[30];
    }


    private static void setMode(int newMode) {
        mode = newMode;

        screenChangePending = true;

        // Reset mode-specific state
        blinkOn = false;
        cancelRequested = false;
        blinkCounter = -1;
    }


    private static void enterGameState(int newGameState) {
        if (newGameState == 3) firstMove = true;
        // Save previous state
        previousGameState = gameState;

        // Enter the new game state
        gameState = newGameState;

        // Reset common state
        gameStateEntered = true;
        blinkOn = false;
        cancelRequested = false;

        // Initialize new state
        if (gameState == 1) {
            for(int i=0; i<21; i++)
            {
                if(players[currentPlayer].cells[i].placedState == 0)
                {
                    players[currentPlayer].checkCell(players[currentPlayer].cells[i]);
                }
            }

            if(previousGameState == 2)
                players[currentPlayer].current = lastSelectedPiece;
            else
                players[currentPlayer].moveToFirst();
            animTimer2 = 0;
        }else if(gameState == 4)
        {
            placementFrame = 0;
            resultFrame = 0;
            players[currentPlayer].grid.applyPattern(players[currentPlayer].getSelectedUnit());
            Unit c = players[currentPlayer].getSelectedUnit();
            if(c != null) c.placedState = 1;
            // Collect the indices of the pieces still to place, then clear the rest
            int ii = 0;
            for(int i=0; i<21; i++)
            {
                if(players[currentPlayer].cells[i].placedState == 0)
                {
                    players[currentPlayer].cellIds[ii] = i;
                    ii++;
                }
            }
            for(int i=ii; i<21; i++) players[currentPlayer].cellIds[i] = 0;
        } else if (gameState == 5) {
            decideWinner();
            if(gameMode == 3)
                animPlayers[38].setSequence(3, 1);
            else if(hasWinner)
                animPlayers[38].setSequence(1, 1);
            else if(isDraw)
                animPlayers[38].setSequence(5, 1);
            else animPlayers[38].setSequence(3, 1);
        } else if (gameState == 6) {
            // If already loading, don't reinitialize
            if (boardLocked) {
                return;
            }
        } else if (gameState == 0) {
            paintCount = 0;
            layoutDone = false;
        }
    }

    // Called by updateState while pendingSelect is set, which nothing sets: no step to run.
    private static void handlePendingSelect() {
    }


    // Called when a blocked human chooses to watch (gameState 9), before
    // advanceTurnToActivePlayer moves the turn on: nothing to prepare.
    private static void prepareSpectate() {
    }


    // For resetGame: per-seat finished flags and the playable recount of a new match.
    private static void resetPieces() {
        for (int i = 0; i < finishedPlayers.length; i++) {
            finishedPlayers[i] = 0;
        }
        recountPieces = true;
        timedOut = false;
        allPiecesPlaced = false;
        lastPlayerStanding = false;
    }


    // For resetGame: counters of the placement effects (gameState 4).
    private static void resetEffects() {
        blockedCornerCount = 0;
        bonusAnimCount = 0;
        achievementCount = 0;
        extraBonus = 0;
        playableGainBonus = 0;
        cellBonus = 0;
        specialAchieved = false;
        boardReady = false;
    }


    // For resetGame: the piece-selection cursor of gameState 1.
    private static void resetCursor() {
        selectDelay = 0;
        inputDelay = 0;
        cursorIdle = true;
    }

    // Piece choice: true on the press frame, then every 3rd frame once the key
    // has been held more than 6 frames (about 0.4 s at 62 ms a frame).
    private static boolean isKeyRepeated(int key) {
        int held = keyArray[key];
        return held == 1 || held > 6 && held % 3 == 0;
    }


    // Cursor moves: true once the key has been held more than 8 frames (about
    // 0.5 s), so the cursor then steps 2 cells a frame instead of 1.
    private static boolean isKeyFast(int key) {
        return keyArray[key] > 8;
    }


    // Called right before this frame's key is read (popup and list screens), so it must not
    // wipe the keys; it only lifts an input lock.
    private static void releaseInputLock() {
        inputLockTime = 0;
    }

    // World and level select: starts the fade out at once; updateTransition then acts on fadeOutAction.
    private static void startTransition() {
        fadeDirection = -1;
    }


    // Called by runMatchHelpStep and on entering the match: nothing to update there.
    private static void updateLabelsNoop() {
    }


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
                            loadDataBlocks("/1");
                            decodeLzma(0);
                            decodeLzma(1);
                            releaseResources();
                        } catch (Exception e) {
                        }

                        encoding = "UTF-8";
                        iconImages = new Image[2];
                        // Slots are indexed by resource id; the ids used here go up to 19.
                        spriteSheets = new Renderer[41];
                        animPlayers = new AnimationPlayer[41];
                        menuArrayCopy = new AnimationPlayer[3];

                        audioEnabled = false;
                        vibrationEnabled = false;
                        continueShown = false;
                        languageIndex = 0;
                        Renderer.selectFont(6);
                        Renderer.setPadding(0, 50);
                        Renderer.setPadding(3, 10);

                        try {
                            iconImages[0] = Image.createImage("/gl_logo.png");
                            // needsRedraw is set only if the logo loaded, so the first paint draws
                            // it.
                            needsRedraw = true;
                        } catch (Exception e) {
                        }
                    }

                    // State 1 moves on to state 2 on its first update.
                    if (messageId == 1) {
                        setMode(2);
                    }

                    if ((messageId == 2) && (needsRedraw || forceRedraw)) {
                        // Graphics.setColor ignores the top byte, so -1 gives white.
                        currentGraphics.setColor(-1);
                        fillRectCurrent(0, 0, screenWidth, screenHeight);
                        // The subtraction binds before the shift, so this centres the logo. A
                        // 64-pixel-wide logo on a 128-pixel screen lands at x 32.
                        currentGraphics.drawImage(iconImages[0], screenWidth - iconImages[0].getWidth() >> 1, screenHeight - iconImages[0].getHeight() >> 1, 0);
                        needsRedraw = false;
                    }
                    return;
                case 2:
                    if (messageId == 0) {
                        try {
                            iconImages[0] = Image.createImage("/gl_logo.png");
                        } catch (Exception e) {
                        }
                        needsRedraw = true;
                    }

                    // After 2000 the loading screen runs with style 0. It enters state 4 directly
                    // when coreSpritesLoaded is set; otherwise it passes through state 3 first.
                    if ((messageId == 1) && (tickCount > 2000)) {
                        nextState = 4;
                        loadingStyle = 0;
                        setMode(5);
                    }

                    if ((messageId == 2) && (needsRedraw || forceRedraw)) {
                        setDrawColor(-1);
                        fillRectCurrent(0, 0, getLogicalWidth(), getLogicalHeight());
                        currentGraphics.drawImage(iconImages[0], getLogicalWidth() - iconImages[0].getWidth() >> 1, getLogicalHeight() - iconImages[0].getHeight() >> 1, 0);
                        needsRedraw = false;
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
                        // languagePath later names the folder passed to loadStringTable.
                        languagePath = path;
                        // The 128 by 160 background image and its Graphics are created once and
                        // kept for all states.
                        if (background == null) background = Image.createImage(Layout.SCREEN_WIDTH, 160);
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
                        if (tickCount < 3000) {
                            currentText = copyrightTexts[0];
                        } else if (tickCount < 6000) {
                            currentText = copyrightTexts[1];
                        } else if (tickCount >= 6000) {
                            setMode(4);
                        }
                    }

                    if (messageId == 2) {
                        setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        setDrawColor(0);
                        fillRectCurrent(0, 0, getLogicalWidth(), getLogicalHeight());
                        shortTable = spriteSheets[2].layoutText(currentText, getLogicalWidth() - 20, 0);
                        spriteSheets[2].drawWrapped(currentGraphics, currentText, shortTable, getLogicalWidth() >> 1, getLogicalHeight() >> 1, 0, 20, 3);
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
                        stopAllSounds();
                        // coreSpritesLoaded becomes true only when spriteSheets 2, 3 and 17 are all loaded, and
                        // nothing here sets it back to false. It decides whether the loading
                        // screen shows text and waits for a key.
                        if ((spriteSheets[3] != null) && (spriteSheets[2] != null) && (spriteSheets[17] != null)) {
                            coreSpritesLoaded = true;
                        }

                        // Both are set to -1 so that a dialog result from before the load cannot
                        // match the overlayTextId/dialogAnswer checks in later states.
                        overlayTextId = -1;
                        dialogAnswer = -1;
                        if (coreSpritesLoaded) {
                            if (missionMode) {
                                // The objective text id is 10 + cursorRow * 5 + column, so each
                                // world has five entries. Example: world 1, level 2 gives id 17.
                                // getString(12) and missionModeNames are read before
                                // loadStringTable(languagePath, 2) runs.
                                currentText = getString(12) + "" + ": " + missionModeNames[LevelData.types[cursorRow][column]] + "\n";
                                loadStringTable(languagePath, 2);
                                statusText = getString(9);
                                currentText = currentText + getString(10 + cursorRow * 5 + column);
                                shortTable = spriteSheets[2].layoutText(currentText, getLogicalWidth() - 6, 0);
                            } else {
                                // labels must hold at least one entry.
                                int randomIndex = randomInt(0, labels.length - 1);
                                spriteSheets[2].setPalette(0);
                                currentText = labels[randomIndex];
                                shortTable = spriteSheets[2].layoutText(currentText, getLogicalWidth() - 6, 0);
                            }
                        }

                        loadingDone = false;
                        loadExitPending = true;
                        loadStep = 0;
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
                        spriteSheets[2].reset();
                    }

                    if (messageId == 1) {
                        loadNextStep();
                        // With coreSpritesLoaded the screen waits for key 5 or 11 before moving on.
                        // Without it the screen moves on at once, and style 0 goes to state 3
                        // instead of nextState.
                        if (loadExitPending && loadingDone) {
                            if (coreSpritesLoaded) {
                                int key;
                                if ((key = findPressedKey()) == 5 || key == 11) {
                                    // Keys are cleared so the confirming press is not seen again
                                    // by the next state.
                                    clearKeys();
                                    setMode(nextState);
                                    loadExitPending = false;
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
                                loadExitPending = false;
                            }
                        }
                    }

                    if (messageId == 2) {
                        // Bit 1 of dirtyFlags means the static layer must be rebuilt. It is drawn
                        // once into the background image through screenGraphics, and each paint
                        // then only copies background. currentGraphics must be restored
                        // afterwards, or later drawing would go into the buffer.
                        if ((dirtyFlags & 1) != 0) {
                            Graphics tmpGraphics = currentGraphics;
                            setGraphics(screenGraphics);
                            setClipRect(0, 0, Layout.SCREEN_WIDTH, 160);
                            if (loadingStyle == 0) {
                                currentGraphics.drawImage(iconImages[0], getLogicalWidth() - iconImages[0].getWidth() >> 1, getLogicalHeight() - iconImages[0].getHeight() >> 1, 0);
                                // The logo image is released once it is part of the background.
                                iconImages[0] = null;
                            } else if (loadingStyle != 1) {
                                setDrawColor(0);
                                fillRectCurrent(0, 0, Layout.SCREEN_WIDTH, 160);
                                if (spriteSheets[3] != null) {
                                    spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                                }
                            }

                            if (coreSpritesLoaded) {
                                if (missionMode) {
                                    spriteSheets[2].setPalette(0);
                                    spriteSheets[18].drawFrame(currentGraphics, 4, 2, 40, 0);
                                    spriteSheets[18].drawFrame(currentGraphics, 13, 2, 23, 0);
                                    spriteSheets[2].setPalette(0);
                                    spriteSheets[2].drawString(currentGraphics, "OBJECTIVE", 20, 30, 4);
                                    spriteSheets[2].drawWrapped(currentGraphics, currentText, shortTable, 64, 80, 0, 20, 3);
                                    spriteSheets[17].drawFrame(currentGraphics, 12, 40, 3, 0);
                                } else {
                                    spriteSheets[18].drawFrame(currentGraphics, 5, 0, 45, 0);
                                    spriteSheets[2].setPalette(0);
                                    spriteSheets[2].drawWrapped(currentGraphics, currentText, shortTable, 64, 85, 0, 20, 3);
                                    spriteSheets[2].reset();
                                    spriteSheets[17].drawFrame(currentGraphics, 12, 40, 3, 0);
                                }
                            }

                            setGraphics(tmpGraphics);
                            dirtyFlags &= ~1;
                        }

                        if (loadingStyle != 0) {
                            setClipRect(0, 0, Layout.SCREEN_WIDTH, 160);
                        }
                        currentGraphics.drawImage(background, 0, 0, 0);
                        if (!loadingDone) {
                            currentGraphics.setColor(14205136);
                            currentGraphics.fillRect(22, HudConstants.LOADING_BAR_Y, 85, 8);
                            currentGraphics.setColor(16310520);
                            currentGraphics.fillRect(23, HudConstants.LOADING_BAR_Y + 1, 83, 6);
                        }
                        int clip;
                        // The filled width is 85 * loadStep / loadStepCount, capped at 85.
                        // Example: 6 of 15 steps gives 34 pixels.
                        if ((clip = 85 * loadStep / loadStepCount) > 85) {
                            clip = 85;
                        }
                        // Only the filled part of the progress bar is drawn below
                        setClipRect(22, HudConstants.LOADING_BAR_Y, clip, 8);

                        // Until loading finishes, the filled bar is drawn on every paint. After
                        // that barBlink alternates, so the bar shows on every other paint.
                        if (!loadingDone || barBlink) {
                            currentGraphics.setColor(16287784);
                            currentGraphics.fillRect(22, HudConstants.LOADING_BAR_Y, 85, 8);
                            currentGraphics.setColor(16300160);
                            currentGraphics.fillRect(23, HudConstants.LOADING_BAR_Y + 1, 83, 6);
                        }
                        barBlink = !barBlink;

                        // The prompt blinks only while the screen is waiting for a key.
                        if ((loadingStyle != 0) && loadExitPending && loadingDone && coreSpritesLoaded && !overlayShown && isBlinkOn()) {
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                            drawText(2, 0, finalLabel, getLogicalWidth() >> 1, 155, 3);
                            return;
                        }
                    }
                    return;
                case 7:
                    if (messageId == 0) {
                        setItems(0, mainMenuItems, 4);
                        iconImages[0] = null;
                        trainingMode = false;
                        setSoftKeys(1, 95, false);
                        playMusic(0, true);
                        gameStateEntered = false;
                        multiplayerMode = false;
                        tutorialPending = false;
                        selectedMenuItem = 0;
                        fadeDirection = 1;
                        fadeProgress = 0L;
                        needsRedraw = true;
                        exitPending = false;
                        dirtyFlags |= 1;
                        animTimer = -1;
                        menuScrollTop = 0;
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
                        // savedMenuSelections keeps menu selections across screens: slot 0 here, slot 2 in
                        // options and slot 4 in pause.
                        savedMenuSelections[0] = selectedMenuItem;
                    }

                    if (messageId == 1) {
                        // A dialog answer is handled on the update after pendingResult is set.
                        // overlayTextId 41 matches showQuestionById(41, ...) below, and only dialogAnswer 1
                        // exits.
                        if (pendingResult) {
                            dirtyFlags |= 1;
                            pendingResult = false;
                            fadeProgress = 0L;
                            fadeDirection = 1;
                            animTimer = -1;
                            if ((overlayTextId == 41) && (dialogAnswer == 1)) {
                                requestQuit();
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
                                if ((keyState = findReleasedKey()) == comboKeys[unlockComboStep]) {
                                    if (++unlockComboStep == comboKeys.length) {
                                        unlockComboStep = 0;
                                        fadeOutAction = 2;
                                        showMessage(getString(115));
                                        comboUnlocked = true;
                                        break comboBlock;
                                    }
                                } else if (keyState != -1) {
                                    unlockComboStep = 0;
                                }

                                if (keyState == comboKeysAlt[altComboStep]) {
                                    if (++altComboStep == comboKeysAlt.length) {
                                        altComboStep = 0;
                                        fadeOutAction = 2;
                                        showMessage(getString(116));
                                    }
                                } else if (keyState != -1) {
                                    altComboStep = 0;
                                }
                            }
                            // animTimer is -1 while the menu is idle. A confirm key sets it to 0,
                            // it counts up on each update, and the item acts when it reaches 6, so
                            // a choice takes effect six updates after the press. The selection
                            // moves only while the menu is idle.
                            if (animTimer == -1) moveSelection();
                            if (animTimer >= 0) {
                                animTimer++;
                                needsRedraw = true;
                            }
                            needsRedraw = true;

                            int keyState;
                            // Keys 18, 5 and 11 confirm, and 19 goes back. A confirm while the
                            // animation is already running is ignored.
                            if (((keyState = findReleasedKey()) == 18 || keyState == 5 || keyState == 11) && (animTimer < 0)) {
                                playSound(4);
                                animTimer = 0;
                            }

                            if ((animTimer == -1) && (keyState == 19)) {
                                playSound(-1);
                                fadeOutAction = 2;
                                showQuestionById(41, 0, true);
                            }

                            if (animTimer == 6) {
                                animTimer = -1;
                                // Only the low 28 bits are compared, so flag bits such as the one
                                // on the replaced placeholder are ignored.
                                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 97) {
                                    if (nameEntryPending) {
                                        fadeOutAction = 4;
                                        nextState = 32;
                                    } else {
                                        fadeOutAction = 4;
                                        nextState = 30;
                                    }

                                    quickGameMode = true;
                                    multiplayerMode = false;
                                    missionMode = false;
                                    changingName = false;
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 98) {
                                    if (nameEntryPending) {
                                        fadeOutAction = 4;
                                        nextState = 32;
                                        quickGameMode = false;
                                        multiplayerMode = false;
                                        missionMode = true;
                                        changingName = false;
                                    } else {
                                        fadeOutAction = 4;
                                        nextState = 41;
                                        quickGameMode = false;
                                        multiplayerMode = false;
                                        missionMode = true;
                                        changingName = false;
                                    }
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 99) {
                                    fadeOutAction = 4;
                                    nextState = 30;
                                    quickGameMode = false;
                                    multiplayerMode = true;
                                    missionMode = false;
                                    tutorialActive = false;
                                    changingName = false;
                                } else if (((itemCodes[selectedMenuItem] & 0xfffffff) != 85)
                                        && ((itemCodes[selectedMenuItem] & 0xfffffff) != 86)
                                        && ((itemCodes[selectedMenuItem] & 0xfffffff) != 87)
                                ) {
                                    if ((itemCodes[selectedMenuItem] & 0xfffffff) == 233) {
                                        fadeOutAction = 4;
                                        nextState = 46;
                                    } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 90) {
                                        fadeOutAction = 4;
                                        nextState = 33;
                                    } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 89) {
                                        fadeOutAction = 4;
                                        nextState = 8;
                                        savedMenuSelections[2] = 0;
                                    } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 91) {
                                        // These items switch state at once with setMode; the
                                        // others set nextState along with a fadeOutAction.
                                        setMode(19);
                                    } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 93) {
                                        setMode(21);
                                    } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 95) {
                                        fadeOutAction = 2;
                                        showQuestionById(41, 0, true);
                                    }
                                } else {
                                    fadeOutAction = 4;
                                    nextState = 45;
                                }
                            }
                        }

                        updateTransition(true);
                    }

                    if (messageId == 2) {
                        if (redrawPending) {
                            needsRedraw = true;
                            redrawPending = false;
                        }

                        if (needsRedraw || forceRedraw) {
                            // While overlayShown, only the background is copied. Bit 2 of dirtyFlags
                            // first redraws its base sprite into it.
                            if (overlayShown) {
                                if ((dirtyFlags & 2) != 0) {
                                    spriteSheets[3].drawFrame(screenGraphics, 0, 0, 0, 0);
                                }

                                currentGraphics.drawImage(background, 0, 0, 0);
                            }

                            if (!overlayShown) {
                                if ((dirtyFlags & 1) != 0) {
                                    Graphics tmpGraphics = currentGraphics;
                                    setGraphics(screenGraphics);
                                    spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);

                                    if (spriteSheets[19] != null) {
                                        spriteSheets[17].drawFrame(currentGraphics, 48, 0, 0, 0);
                                        spriteSheets[19].drawFrame(currentGraphics, 0, 15, 16, 0);
                                    }
                                    spriteSheets[2].setPalette(0);
                                    spriteSheets[2].drawString(currentGraphics, getString(83), 5, 3, 4);
                                    dirtyFlags &= ~1;
                                    setGraphics(tmpGraphics);
                                }
                                currentGraphics.drawImage(background, 0, 0, 0);
                                drawList(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 5);
                                setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                            }
                            needsRedraw = true;
                        }
                    }

                    // Message 4 restarts sound 0 when the screen resumes.
                    if (messageId == 4) {
                        playMusic(0, true);
                    }
                    return;
                case 8:
                    if (messageId == 0) {
                        setItems(2, optionsMenuItems, 5);
                        setSoftKeys(1, 2, false);
                        menuScrollTop = 0;
                        selectedMenuItem = 0;
                        fadeDirection = 1;
                        fadeProgress = 0L;
                        animTimer = -1;
                        needsRedraw = true;
                        dirtyFlags |= 1;
                    }

                    if (messageId == 3) {
                        savedMenuSelections[0] = selectedMenuItem;
                        savedMenuSelections[2] = selectedMenuItem;
                        animTimer = -1;
                    }

                    if (messageId == 1) {
                        if (pendingResult) {
                            dirtyFlags |= 1;
                            pendingResult = false;
                            fadeProgress = 0L;
                            fadeDirection = 1;
                            animTimer = -1;
                            // The order matters: settings are reloaded after the reset and then
                            // saved, so the stored values are the ones read after resetSave. All
                            // hint flags are cleared, and state 8 is entered again to rebuild the
                            // menu.
                            if ((overlayTextId == 111) && (dialogAnswer == 1)) {
                                resetSettings();
                                loadSettings();
                                saveSettings();
                                playSound(4);
                                showMessage(getString(112));
                                overlayShown = true;
                                extraPiece = false;
                                hintMoveShown = false;
                                hintSelectShown = false;
                                hintAttackShown = false;
                                hintBonusShown = false;
                                hintMenuShown = false;
                                hintScoreShown = false;
                                hintEndShown = false;
                                clearNewFlags();
                                setMode(8);
                            }
                        } else {
                            if (animTimer == -1) moveSelection();
                            if (animTimer >= 0) {
                                animTimer++;
                                needsRedraw = true;
                            }

                            int keyState;
                            if (((keyState = findReleasedKey()) == 18)
                                    || (keyState == 5)
                                    || (keyState == 11)
                            ) {
                                if (animTimer < 0) {
                                    animTimer = 0;
                                    playSound(4);
                                }

                                if (keyState == 18) {
                                    pressedButton = true;
                                }
                            }

                            if ((animTimer == -1) && (keyState == 19)) {
                                backPressed = true;
                                playSound(-1);
                                fadeOutAction = 4;
                                nextState = 7;
                            }

                            if (animTimer == 6) {
                                animTimer = -1;
                                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 108) {
                                    fadeOutAction = 2;
                                    showQuestionById(111, 0, false);
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 31) {
                                    fadeOutAction = 4;
                                    nextState = 10;
                                    menuMode = 1;
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 93) {
                                    setMode(21);
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 109) {
                                    fadeOutAction = 4;
                                    nextState = 10;
                                    menuMode = 2;
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 90) {
                                    fadeOutAction = 4;
                                    nextState = 33;
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 96) {
                                    changingName = true;
                                    fadeOutAction = 4;
                                    nextState = 32;
                                    savedMenuSelections[2] = selectedMenuItem;
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 103) {
                                    // This is the same tutorial setup as in the help menu. Loading
                                    // style 2 gives 11 steps before state 16.
                                    difficulty = 0;
                                    boardColor = 4;
                                    gameMode = 1;
                                    turnTimeLimit = 70;
                                    tutorialActive = true;
                                    tutorialStep = 1;
                                    quickGameMode = false;
                                    multiplayerMode = false;
                                    missionMode = false;
                                    tutorialPending = true;
                                    fadeOutAction = 1;
                                    nextState = 16;
                                    loadingStyle = 2;
                                }
                            }
                        }
                        updateTransition(true);
                    }

                    if ((messageId == 2) && (needsRedraw || forceRedraw)) {
                        if (!overlayShown) {
                            if ((dirtyFlags & 1) != 0) {
                                Graphics tmpGraphics = currentGraphics;
                                setGraphics(screenGraphics);
                                drawMenuBackground(89, true);
                                paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 5);
                                setGraphics(tmpGraphics);
                                dirtyFlags &= ~1;
                            }
                            currentGraphics.drawImage(background, 0, 0, 0);
                            paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 5);
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        }
                        needsRedraw = false;
                    }

                    if (messageId == 4) {
                        playMusic(0, true);
                    }
                    return;
                case 10:
                    if (messageId == 0) {
                        setItems(-1, toggleItems, 5);
                        if (menuMode == 1) {
                            // Index 0 is preselected when the setting is on, so toggleItems
                            // must list the on item (36) before the off item (37).
                            selectedMenuItem = audioEnabled ? 0 : 1;
                        } else if (menuMode == 2) {
                            selectedMenuItem = vibrationEnabled ? 0 : 1;
                        }
                        setSoftKeys(1, 2, false);
                        fadeDirection = 1;
                        fadeProgress = 0L;
                        animTimer = -1;
                        needsRedraw = true;
                        dirtyFlags |= 1;
                    }

                    if (messageId == 3) {
                        savedMenuSelections[0] = selectedMenuItem;
                        animTimer = -1;
                    }

                    if (messageId == 1) {
                        if (animTimer == -1) {
                            moveSelection();
                        }

                        if (animTimer >= 0) {
                            animTimer++;
                            needsRedraw = true;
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
                            playSound(-1);
                            fadeOutAction = 4;
                            nextState = 8;
                        }

                        if (animTimer == 6) {
                            animTimer = -1;
                            if ((itemCodes[selectedMenuItem] & 0xfffffff) == 36) {
                                switch (menuMode) {
                                    case 1:
                                        audioEnabled = true;
                                        saveSettings();
                                        playMusic(0, true);
                                        break;
                                    case 2:
                                        vibrationEnabled = true;
                                        saveSettings();
                                        playSound(4);
                                        vibrate(300);
                                        break;
                                    default:
                                        break;
                                }
                            } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 37) {
                                switch (menuMode) {
                                    case 1:
                                        // Players are cleared before the flag is turned off.
                                        stopAllSounds();
                                        audioEnabled = false;
                                        saveSettings();
                                        break;
                                    case 2:
                                        playSound(4);
                                        vibrationEnabled = false;
                                        saveSettings();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Either choice returns to the options menu.
                            fadeOutAction = 4;
                            nextState = 8;
                        }

                        updateTransition(true);
                    }

                    if ((messageId == 2) && (needsRedraw || forceRedraw)) {
                        if ((dirtyFlags & 1) != 0) {
                            Graphics tmpGraphics = currentGraphics;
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

                            drawMenuBackground(iconId, true);
                            paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1));
                            setGraphics(tmpGraphics);
                            dirtyFlags &= ~1;
                        }
                        currentGraphics.drawImage(background, 0, 0, 0);
                        paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1));
                        setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        needsRedraw = false;
                    }

                    if (messageId == 4) {
                        playMusic(0, true);
                    }
                    return;
                case 11:
                    if (messageId == 0) {
                        resetTimerBase();
                        // Mission games use missionPauseItems, other normal games use
                        // pauseMenuItems, and tutorial or training games use tutorialPauseItems.
                        if (!trainingMode && !tutorialActive) {
                            if (missionMode) {
                                setItems(4, missionPauseItems, 5);
                            } else if (!trainingMode && !tutorialActive) {
                                setItems(4, pauseMenuItems, 5);
                            } else {
                                setItems(4, tutorialPauseItems, 5);
                            }
                        } else {
                            setItems(4, tutorialPauseItems, 5);
                        }
                        setSoftKeys(1, 2, false);
                        firstRunFlag = true;
                        stopAllSounds();
                        // Coming from play, the selection starts at the top; otherwise it is
                        // restored from savedMenuSelections[4].
                        if (previousState == 16) {
                            selectedMenuItem = 0;
                            menuScrollTop = 0;
                        } else {
                            selectedMenuItem = savedMenuSelections[4];
                        }
                        fadeDirection = 1;
                        fadeProgress = 0L;
                        animTimer = -1;
                        needsRedraw = true;
                        firstMove = true;
                        dirtyFlags |= 1;
                        drawnPanelCount = 0;
                    }

                    if (messageId == 3) {
                        savedMenuSelections[4] = selectedMenuItem;
                        animTimer = -1;
                    }

                    if (messageId == 1) {
                        // resetTimerBase runs on entry and on every update while this menu is up.
                        resetTimerBase();
                        if (pendingResult) {
                            pendingResult = false;
                            fadeProgress = 0L;
                            fadeDirection = 1;
                            animTimer = -1;
                            dirtyFlags |= 1;
                            // Dialog 33 restarts through a style 3 load into state 7, dialog 34
                            // rebuilds the boards and replays in state 16, and dialog 40 exits.
                            // Only dialogAnswer 1 acts on any of them.
                            if ((overlayTextId == 33) && (dialogAnswer == 1)) {
                                loadingStyle = 3;
                                nextState = 7;
                                // setMode(5) runs before resetGame, and the tutorial fields are
                                // cleared after both.
                                setMode(5);
                                resetGame();
                                if (tutorialActive) tutorialStep = 0;
                                tutorialActive = false;
                                break;
                            }
                            if ((overlayTextId == 34) && (dialogAnswer == 1)) {
                                players = Board.createBoards(boardColor, gameMode, null);
                                resetGame();
                                // A mission whose intro has not been shown starts on screen 10;
                                // anything else starts on screen 0.
                                if (missionMode && !missionIntroShown) {
                                    enterGameState(10);
                                } else {
                                    enterGameState(0);
                                }
                                setMode(16);
                                needsRedraw = false;
                                return;
                            }
                            if ((overlayTextId == 40) && (dialogAnswer == 1)) {
                                requestQuit();
                                break;
                            }
                        } else {
                            if (animTimer == -1) {
                                moveSelection();
                            }

                            if (animTimer >= 0) {
                                animTimer++;
                                needsRedraw = true;
                            }

                            int keyState;
                            if (((keyState = findReleasedKey()) == 18)
                                    || (keyState == 5)
                                    || (keyState == 11)
                            ) {
                                if (animTimer < 0) {
                                    playSound(4);
                                    animTimer = 0;
                                }
                                if (keyState == 18) {
                                    pressedButton = true;
                                }
                            }

                            if ((animTimer == -1) && (keyState == 19)) {
                                backPressed = true;
                                clearKeys();
                                playSound(-1);
                                fadeOutAction = 4;
                                nextState = 16;
                                // A game paused in gameState 6 goes back to viewQuitState, both as
                                // the screen and as gameState. The screen changes before gameState
                                // is overwritten.
                                if (gameState == 6) {
                                    enterGameState(viewQuitState);
                                }
                                if (missionMode) {
                                    // Mission games set dirtyFlags bits 4 and 8 when returning to
                                    // play.
                                    dirtyFlags |= 4 | 8;
                                }
                                if (gameState == 6) {
                                    gameState = viewQuitState;
                                }
                            }

                            if (animTimer == 6) {
                                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 19) {
                                    clearKeys();
                                    fadeOutAction = 4;
                                    nextState = 16;
                                    if (gameState == 6) {
                                        enterGameState(viewQuitState);
                                    }
                                    if (missionMode) {
                                        dirtyFlags |= 4 | 8;
                                    }
                                    if (gameState == 6) {
                                        gameState = viewQuitState;
                                    }

                                    if (cooldown != 0) {
                                        cooldown = 0;
                                    }
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 20) {
                                    fadeOutAction = 4;
                                    nextState = 17;
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 21) {
                                    fadeOutAction = 2;
                                    showQuestionById(34, 0, false);
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 25) {
                                    fadeOutAction = 4;
                                    nextState = 13;
                                    menuMode = 1;
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 23) {
                                    fadeOutAction = 4;
                                    nextState = 15;
                                    savedMenuSelections[4] = selectedMenuItem;
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 31) {
                                    fadeOutAction = 2;
                                    showQuestionById(33, 0, false);
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 24) {
                                    fadeOutAction = 2;
                                    showQuestionById(40, 0, false);
                                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 190) {
                                    fadeOutAction = 4;
                                    nextState = 18;
                                }
                            }

                            updateTransition(true);
                        }
                    }

                    if ((messageId == 2) && (needsRedraw || forceRedraw)) {
                        if (!overlayShown) {
                            // Nothing is drawn once restart dialog 33 has been confirmed, because
                            // the screen is heading to the loading state.
                            if ((overlayTextId != 33) || (dialogAnswer != 1)) {
                                if ((dirtyFlags & 1) != 0) {
                                    Graphics tmpGraphics = currentGraphics;
                                    setGraphics(screenGraphics);
                                    drawMenuBackground(18, true);
                                    paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 2);
                                    setGraphics(tmpGraphics);
                                    dirtyFlags &= ~1;
                                }
                                currentGraphics.drawImage(background, 0, 0, 0);
                                paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 2);
                                // paintCount % 2 alternates between frames 0 and 1 of the two
                                // markers at y 24 and y 127.
                                spriteSheets[17].drawFrame(currentGraphics, 3, paintCount % 2, 57, 24, 0);
                                spriteSheets[17].drawFrame(currentGraphics, 2, paintCount % 2, 57, 127, 0);
                            }
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        }
                        needsRedraw = false;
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
                    runMatchHelpStep(messageId);
                    return;
                case 15:
                    runMatchHelpMenuStep(messageId);
                    return;
                case 16:
                    if (messageId == 0) {
                        setSoftKeys(-10, -1, false);
                        turnCount = 0;
                        // 4 matches no step-count case, so the next loading screen keeps the
                        // previous count unless a style is set again.
                        loadingStyle = 4;
                        if (!multiplayerMode && !exitPending) {
                            updateLabels(profileName);
                        }

                        updateLabelsNoop();
                        dirtyFlags |= 1;
                        boardDirty = true;
                        firstMove = true;
                        needsRedraw = true;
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
                            fadeProgress = 0L;
                            fadeDirection = 1;
                            dirtyFlags |= 1;
                            firstMove = true;
                            needsRedraw = true;
                            // Confirming dialog 221 leaves the tutorial and restores the saved
                            // time limit, mode, difficulty and colour before saving. A pending
                            // tutorial reloads into state 19 with style 3; any other case restarts
                            // the level.
                            if ((overlayTextId == 221) && (dialogAnswer == 1)) {
                                tutorialStep = 0;
                                tutorialActive = false;
                                quitConfirmed = true;
                                if (exitPending) {
                                    exitPending = false;
                                    multiplayerMode = true;
                                    quickGameMode = false;
                                }
                                turnTimeLimit = savedTurnTimeLimit;
                                gameMode = savedGameMode;
                                difficulty = savedDifficulty;
                                boardColor = savedBoardColor;
                                saveSettings();
                                if (tutorialPending) {
                                    players = Board.createBoards(boardColor, gameMode, null);
                                    resetGame();
                                    tutorialPending = false;
                                    loadingStyle = 3;
                                    nextState = 19;
                                    setMode(5);
                                } else if (trainingMode) {
                                    trainingMode = false;
                                    startGame();
                                } else {
                                    startGame();
                                }
                            } else if ((overlayTextId == 221) && (dialogAnswer == 0) && (tutorialStep == 8)) {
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
                                playSound(4);
                                continueShown = true;
                                setMode(11);
                            }

                            if ((keyState == 19) && tutorialActive && (gameState != 12)) {
                                backPressed = true;
                                playSound(-1);
                                fadeOutAction = 2;
                                showQuestionById(221, 0, false);
                                overlayShown = true;
                                needsRedraw = true;
                            }

                            if (tutorialActive && (gameState != 12)) {
                                setSoftKeys(-10, -13, false);
                            }
                        }
                    }

                    // Nothing is painted while the exit dialog is up.
                    if ((messageId == 2) && !overlayShown) {
                        renderScreen();
                    }
                    return;
                case 17:
                    handleListSelect(messageId);
                    return;
                case 18:
                    if (messageId == 0) {
                        resetTimerBase();
                        setSoftKeys(-1, 2, false);
                        needsRedraw = true;
                    }

                    if (messageId == 3) {
                        savedMenuSelections[4] = selectedMenuItem;
                    }

                    if (messageId == 1) {
                        resetTimerBase();
                        if (findReleasedKey() == 19) {
                            backPressed = true;
                            playSound(-1);
                            fadeOutAction = 4;
                            nextState = 11;
                        }

                        updateTransition(true);
                    }

                    if ((messageId == 2) && (needsRedraw || forceRedraw)) {
                        setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                        statusText = getString(190);
                        currentText = getString(12) + ": " + missionModeNames[LevelData.types[cursorRow][column]] + "\n";
                        // This uses the same id scheme as the loading screen, with base 191: world
                        // 1, level 2 gives 198.
                        currentText = currentText + getString(191 + cursorRow * 5 + column);
                        shortTable = spriteSheets[2].layoutText(currentText, 108, 0);

                        spriteSheets[18].drawFrame(currentGraphics, 3, 6, 40, 0);
                        spriteSheets[18].drawFrame(currentGraphics, 13, 2, 23, 0);
                        spriteSheets[2].setPalette(0);
                        spriteSheets[2].drawString(currentGraphics, statusText, 20, 30, 4);
                        spriteSheets[2].drawWrapped(currentGraphics, currentText, shortTable, 64, 85, 0, 20, 3);

                        needsRedraw = false;
                    }
                    return;
                case 19:
                    if (messageId == 0) {
                        setItems(3, helpMenuItems, 5);
                        setSoftKeys(1, 2, false);
                        fadeDirection = 1;
                        fadeProgress = 0L;
                        animTimer = -1;
                        needsRedraw = true;
                        dirtyFlags |= 1;
                    }

                    if (messageId == 4) {
                        playMusic(0, true);
                    }

                    if (messageId == 1) {
                        if (animTimer == -1) {
                            moveSelection();
                        }
                        if (animTimer >= 0) {
                            animTimer++;
                            needsRedraw = true;
                        }

                        int keyState;
                        if (((keyState = findReleasedKey()) == 18)
                                || (keyState == 5)
                                || (keyState == 11)
                        ) {
                            if (animTimer < 0) {
                                playSound(4);
                                animTimer = 0;
                            }
                            if (keyState == 18) {
                                pressedButton = true;
                            }
                        }

                        if ((animTimer == -1) && (keyState == 19)) {
                            backPressed = true;
                            playSound(-1);
                            fadeOutAction = 4;
                            nextState = 7;
                        }

                        if (animTimer == 6) {
                            animTimer = -1;
                            if ((itemCodes[selectedMenuItem] & 0xfffffff) == 104) {
                                setMode(20);
                            } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 103) {
                                difficulty = 0;
                                boardColor = 4;
                                gameMode = 1;
                                turnTimeLimit = 70;
                                tutorialActive = true;
                                tutorialStep = 1;
                                quickGameMode = false;
                                multiplayerMode = false;
                                missionMode = false;
                                tutorialPending = true;
                                if (nameEntryPending) {
                                    // Tutorials started here in nameEntryPending force profileName
                                    // "BLUE"; the options menu tutorial entry does not.
                                    profileName = "BLUE";
                                }
                                fadeOutAction = 1;
                                nextState = 16;
                                loadingStyle = 2;
                            }
                        }

                        updateTransition(true);
                    }

                    if ((messageId == 2) && (needsRedraw || forceRedraw)) {
                        if (!overlayShown) {
                            if ((dirtyFlags & 1) != 0) {
                                Graphics tmp = currentGraphics;
                                setGraphics(screenGraphics);
                                drawMenuBackground(91, true);
                                paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 6);
                                setGraphics(tmp);
                                dirtyFlags &= ~1;
                            }

                            currentGraphics.drawImage(background, 0, 0, 0);
                            paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1) - 6);
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                        }
                        needsRedraw = false;
                    }
                    return;
                case 20:
                    handlePageSelect(messageId);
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
                        String productVersionStr = getString(124);
                        currentText = productVersionStr;
                        // The version comes from the MIDlet-Version application property.
                        String productVersionText = midlet.getAppProperty("MIDlet-Version");
                        currentText = formatText(productVersionStr, new String[]{productVersionText});
                        spriteSheets[2].setPalette(4);
                        // creditsLineCount takes the first entry of the layout table and serves as the
                        // line count that creditsLine is compared against.
                        creditsLineCount = (shortTable = spriteSheets[2].layoutText(currentText, getLogicalWidth() - 8, 0))[0];
                        loadStep = 32;
                        needsRedraw = true;
                        // creditsLineHeight is one line height and creditsStripHeight is eight of them. With ascent
                        // plus descent of 12, the strip is 96 pixels tall.
                        creditsLineHeight = spriteSheets[2].getAscent() + spriteSheets[2].getDescent();
                        creditsStripHeight = 8 * creditsLineHeight;
                        // Off-screen strip that the credits text scrolls through
                        (backGraphics = (backBuffer = Image.createImage(getLogicalWidth(), creditsStripHeight)).getGraphics()).setColor(0);
                        backGraphics.fillRect(0, 0, getLogicalWidth(), creditsStripHeight);
                        creditsScrollY = 0;
                        currentRow = 0;
                        rowCounter = 0;
                        creditsLine = 0;
                    }

                    if (messageId == 3) {
                        spriteSheets[2].reset();
                        animTimer = 0;
                        backGraphics = null;
                        backBuffer = null;
                        // On leave, the strip is dropped and the collector is asked to reclaim it.
                        System.gc();
                    }

                    if (messageId == 1) {
                        if (pendingResult) {
                            pendingResult = false;
                            fadeProgress = 0L;
                            fadeDirection = 1;
                            animTimer = -1;
                            setMode(45);
                        } else if (fadeOutAction == 0) {
                            // Speed goes back to 2 on every update. Holding key 1 or 8 makes it 3,
                            // and key 2 or 14 makes it 1.
                            animTimer = 2;

                            if (findPressedKey() == 19) {
                                if (!creditsFromStart) {
                                    backPressed = true;
                                    playSound(-1);
                                    fadeOutAction = 4;
                                    nextState = 8;
                                    backPressed = true;
                                } else {
                                    // With a save, help title 234 is shown; without one, state 7
                                    // follows. creditsFromStart is cleared so later visits return
                                    // to options.
                                    if (MenuScreen.hasSave()) {
                                        fadeOutAction = 2;
                                        showHelpTitle(234);
                                    } else {
                                        fadeOutAction = 4;
                                        nextState = 7;
                                    }
                                    creditsFromStart = false;
                                }
                            } else if (!isKeyDown(1) && !isKeyDown(8)) {
                                if (isKeyDown(2) || isKeyDown(14)) {
                                    animTimer = 1;
                                }
                            } else {
                                animTimer = 3;
                            }

                            // Scrolling runs two lines past the last text line so the final lines
                            // move up before the end action runs. Started from the front, that
                            // action leaves the screen; otherwise creditsLine returns to 0 and
                            // the text repeats.
                            if (creditsLine < (creditsLineCount + 2)) {
                                creditsScrollY += animTimer;
                            } else if (creditsLine == (creditsLineCount + 2)) {
                                if (creditsFromStart) {
                                    if (MenuScreen.hasSave()) {
                                        fadeOutAction = 2;
                                        showHelpTitle(234);
                                    } else {
                                        setMode(7);
                                    }
                                    creditsFromStart = false;
                                } else {
                                    creditsLine = 0;
                                }
                            }

                            // creditsScrollY is the scroll offset inside the strip and wraps at its
                            // height. currentRow is the strip row now at the top. A new text line
                            // is drawn into a row only when currentRow catches up with rowCounter,
                            // so each row is written once per pass. Example: line height 12 and
                            // creditsScrollY 30 give row 2.
                            if (creditsScrollY >= creditsStripHeight) {
                                creditsScrollY = 0;
                            }
                            currentRow = creditsScrollY / creditsLineHeight;
                            if (rowCounter == creditsStripHeight / creditsLineHeight) {
                                rowCounter = 0;
                            }
                            if ((currentRow == rowCounter) && (backGraphics != null)) {
                                backGraphics.setColor(0);
                                backGraphics.fillRect(0, creditsScrollY, getLogicalWidth(), creditsLineHeight + 2);
                                spriteSheets[2].setPalette(0);
                                spriteSheets[2].drawWrapped(backGraphics, currentText, shortTable, getLogicalWidth() / 2, currentRow * creditsLineHeight + 1, creditsLine, 1, 17);
                                creditsLine++;
                                rowCounter++;
                            }
                        }
                        updateTransition(true);
                    }

                    if (messageId == 2) {
                        if (fadeOutAction == 4) return;
                        if (needsRedraw || forceRedraw) {
                            setDrawColor(0);
                            setClipRect(0, 0, getLogicalWidth(), getLogicalHeight());
                            fillRectCurrent(0, 0, getLogicalWidth(), getLogicalHeight());

                            spriteSheets[17].drawFrame(currentGraphics, 48, 0, 0, 0);
                            spriteSheets[2].setPalette(0);
                            spriteSheets[2].drawString(currentGraphics, getString(93), 5, 3, 4);

                            spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
                            spriteSheets[17].drawFrame(currentGraphics, 1, 0, 69, 27, 4);
                            spriteSheets[17].drawFrame(currentGraphics, 0, 0, 69, 146, 4);
                            needsRedraw = false;
                        }

                        if (backGraphics != null) {
                            // The clip starts one text line below the top of the strip, at 28 +
                            // creditsLineHeight, and is creditsStripHeight - creditsLineHeight tall. This keeps the row
                            // being cleared and redrawn at the head of the strip out of view while
                            // it changes.
                            currentGraphics.setClip(0, 28 + creditsLineHeight, getLogicalWidth(), creditsStripHeight - creditsLineHeight);
                            // The strip is a ring: it is drawn once shifted up by creditsScrollY and
                            // again directly below, so the wrap seam is always covered. With
                            // creditsStripHeight 96 and creditsScrollY 30 the copies start at y -2 and y 94.
                            // Anchor 20 is TOP | LEFT.
                            currentGraphics.drawImage(backBuffer, 0, 28 - creditsScrollY, 20);
                            currentGraphics.drawImage(backBuffer, 0, 28 + (creditsStripHeight - creditsScrollY), 20);
                            currentGraphics.setClip(0, 0, getLogicalWidth(), getLogicalHeight());
                        }
                        setClipRect(0, 0, Layout.SCREEN_WIDTH, 160);
                    }

                    if (messageId == 4) {
                        playMusic(0, true);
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
                    handleAchievementsScreen(messageId);
                    return;
                case 37:
                    runResultStep(messageId);
                    return;
                case 38:
                    runLevelPassedStep(messageId);
                    return;
                case 41:
                    worldSelectState(messageId);
                    return;
                case 42:
                    levelSelectState(messageId);
                    return;
                case 43:
                    storyState(messageId);
                    return;
                case 44:
                    handleSlotSelect(messageId);
                    return;
                case 45:
                    popupState(messageId);
                    return;
                case 46:
                    dialogState(messageId);
                    return;
                // A state with no case ignores the message.
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }


    //</editor-fold>
    protected final void pause() {
        //Stops the playback of all sounds.
        SoundPlayer.requestStopAll();

        // AnimationPlayer.validate runs only on the first initialize; later calls only stop the
        // sounds.
        if (!firstShow) {
            firstShow = true;
            AnimationPlayer.validate();
        }
    }


    //<editor-fold defaultstate="collapsed" desc="Loading">
    /**
     * Performs one step of the staged loading of the current phase.
     */
    private static void loadNextStep() {
        // Any exception in a step is only printed, and the counter below still advances, so a
        // failing step is skipped rather than retried.
        try {
            switch (loadingStyle) {
                case 0:
                    switch (loadStep) {
                        case 0:
                            loadDataBlocks("/9");
                            // createSprite reads currentPath, so each loadDataBlocks call must
                            // come before the sprites built after it.
                            spriteSheets[3] = createSprite(0, 1, true, true);
                            releaseResources();
                            break;
                        case 1:
                            loadDataBlocks("/3");
                            spriteSheets[2] = Game.createSprite(1, 1, false, false);
                            break;
                        case 2:
                            spriteSheets[2] = Game.createSprite(1, 7, false, false);
                            if (spriteSheets[2] != null) {
                                spriteSheets[2].setPalette(0);
                            }
                            if (spriteSheets[2] != null) {
                                spriteSheets[2].setPalette(0);
                            }
                            break;
                        case 3:
                            short[] shapeData = (short[]) readObject(0);
                            // This relies on spriteSheets[2] having been created in step 2.
                            spriteSheets[2].loadShapes(shapeData);
                            spriteSheets[2].loadShapes(shapeData);
                            spriteSheets[2].setPalette(0);
                            break;
                        case 4:
                            releaseResources();
                            break;
                        // A missing image is ignored and leaves its slot null.
                        case 7: // Create background images
                            
                            try {
                                iconImages[0] = Image.createImage("/splash.png");
                                iconImages[1] = Image.createImage("/new.png");
                            } catch (Exception e2) {
                            }
                            break;
                        case 8: // Loads string table

                            loadStringTable(languagePath, 0);

                            // difficultyNameIds, defaultLabelIds and duoColorNameIds must be filled, and
                            // defaultLabels must have at least 6 slots. Only labelsC is allocated
                            // here.
                            labelsC = new String[4];
                            for (int i = 0; i < 4; i++) {
                                labelsC[i] = Game.getString(difficultyNameIds[i]);
                                defaultLabels[i] = Game.getString(defaultLabelIds[i]);
                                missionModeNames[i] = Game.getString(222 + i);
                            }
                            defaultLabels[4] = Game.getString(duoColorNameIds[0]);
                            defaultLabels[5] = Game.getString(duoColorNameIds[1]);
                            finalLabel = Game.getString(40);

                            break;
                        case 9:
                            loadDataBlocks("/9");
                            spriteSheets[19] = createSprite(3, 255, true, true);
                            break;
                        case 10:
                            spriteSheets[22] = createSprite(1, 1, false, true);
                            animPlayers[22] = new AnimationPlayer(spriteSheets[22], 0, 0);

                            spriteSheets[29] = createSprite(2, 1, false, true, true);
                            animPlayers[29] = new AnimationPlayer(spriteSheets[29], 0, 0);
                            releaseResources();
                            break;
                        case 11:
                            loadDataBlocks("/10");
                            spriteSheets[27] = createSprite(11, 1, false, true);

                            spriteSheets[6] = createSprite(2, 1, false, true);
                            spriteSheets[36] = createSprite(15, 255, false, true);
                            spriteSheets[17] = createSprite(10, 1, true, true);
                            animPlayers[17] = new AnimationPlayer(spriteSheets[17], 0, 0);
                            spriteSheets[18] = createSprite(0, 1, false, true);
                            spriteSheets[30] = createSprite(12, 1, false, true);
                            releaseResources();
                            break;
                        case 12:
                            // Sound failures are ignored; the 17 sounds load by index 0 to 16.
                            try {
                                loadSoundData("/0");
                                SoundPlayer.init(17);
                                for (int i = 0; i < 17; i++) {
                                    SoundPlayer.loadSound("/7", i);
                                }
                            } catch (Exception e) {
                            }
                            break;
                        case 14: // Shows the menu screen.
                            MenuScreen.show(GloftBLOK.instance, Game.instance, Game.designWidth, Game.designHeight);
                            break;
                    }
                    break;
                case 2:
                    switch (loadStep) {
                        case 1:
                            // This drops the splash-phase sprite, image and sound 0; phase 3 step
                            // 3 loads the same three back.
                            spriteSheets[19] = null;
                            iconImages[1] = null;

                            SoundPlayer.clearSound(0);

                            Renderer.reserveSlot(1, 20);
                            Renderer.reserveSlot(3, 10);
                            Renderer.reserveSlot(5, 10);
                            Renderer.reserveSlot(4, 20);

                            try {
                                loadStringTable(languagePath, 1);
                            } catch (Exception e3) {
                            }
                            break;
                        case 2:
                            // difficulty must be a valid index into aiModesByDifficulty.
                            players = Board.createBoards(boardColor, gameMode, aiModesByDifficulty[difficulty]);
                            Renderer.reserveSlot(1, 20);
                            break;
                        case 3:
                            loadDataBlocks("/10");
                            spriteSheets[15] = createSprite(9, 1, false, false);
                            spriteSheets[15].setPalette(1);

                            spriteSheets[35] = createSprite(13, 1, false, true);
                            break;
                        case 4:
                            spriteSheets[38] = createSprite(16, 1, false, true, true);
                            animPlayers[38] = new AnimationPlayer(spriteSheets[38], 0, 0);

                            spriteSheets[39] = createSprite(14, 1, false, true, true);
                            animPlayers[39] = new AnimationPlayer(spriteSheets[39], 0, 0);
                            break;
                        case 5:
                            spriteSheets[11] = createSprite(5, 1, false, true);
                            if (gameMode == 1) {
                                // spriteSheets[12] and spriteSheets[14] exist only when gameMode is 1, which is
                                // why phase 3 checks them for null.
                                spriteSheets[12] = createSprite(6, 1, true, true);
                            }
                            spriteSheets[23] = createSprite(18, 1, false, true);
                            break;
                        case 6:
                            for (int i = 0; i < 3; i++) {
                                // These share spriteSheets[22], created in phase 0 step 10, so that phase
                                // must have run first.
                                menuArrayCopy[i] = new AnimationPlayer(spriteSheets[22], 0, 0);
                            }
                            spriteSheets[40] = createSprite(17, 255, false, true, true);
                            animPlayers[40] = new AnimationPlayer(spriteSheets[40], 0, 0);
                            break;
                        case 7:
                            // spriteSheets[6] comes from phase 0 step 11.
                            animPlayers[6] = new AnimationPlayer(spriteSheets[6], 0, 0);
                            animPlayers[6].setPosition(36, 30);
                            animPlayers[6].setSequence(2, 1);
                            break;
                        case 8:
                            spriteSheets[13] = createSprite(7, 1, false, false);
                            spriteSheets[13].setPalette(1);
                            animPlayers[13] = new AnimationPlayer(spriteSheets[13], 0, 0);

                            spriteSheets[24] = createSprite(19, 1, false, false);
                            spriteSheets[24].setPalette(3);

                            if (gameMode == 1) {
                                spriteSheets[14] = createSprite(8, 0xffff, true, true);
                                animPlayers[14] = new AnimationPlayer(spriteSheets[14], 0, 0);
                            }
                            break;
                        case 9:
                            spriteSheets[5] = createSprite(1, 1, true, true);
                            spriteSheets[5].setPalette(4);
                            spriteSheets[5].addPoint(0, 10);
                            spriteSheets[5].addPoint(0, 11);
                            spriteSheets[5].addPoint(0, 1);
                            spriteSheets[5].addPoint(0, 12);
                            spriteSheets[5].addPoint(0, 2);
                            spriteSheets[5].addPoint(0, 3);
                            spriteSheets[5].addPoint(0, 14);
                            spriteSheets[5].addPoint(0, 15);
                            spriteSheets[5].addPoint(0, 16);
                            // Commit is called only after all the points have been added.
                            spriteSheets[5].commit();
                            
                            Renderer.reserveSlot(2, 30);

                            spriteSheets[8] = createSprite(4, 1, false, false);
                            spriteSheets[8].setPalette(3);

                            releaseResources();
                            break;
                        case 10:
                            if (missionMode) {
                                if (audioFlag) {
                                    // In autoplay, dirty bits 4 and 8 are set only when audioFlag
                                    // is on, and the game goes straight to screen 10.
                                    dirtyFlags |= 4;
                                    dirtyFlags |= 8;
                                }
                                alternateRoute = false;
                                Game.enterGameState(10);
                            } else {
                                Game.enterGameState(0);
                            }

                            break;
                    }
                    break;
                case 3:
                    switch (loadStep) {
                        case 0:
                            drawnPanelCount = 0;
                            firstMove = true;
                            gridCopy = null;
                            break;
                        case 1:
                            Renderer.freeSlot(1);
                            Renderer.freeSlot(2);
                            // Sprites still referenced are released before their slots are dropped
                            // to null below.
                            spriteSheets[13].release();
                            spriteSheets[15].release();
                            spriteSheets[8].release();
                            Renderer.freeSlot(5);
                            Renderer.freeSlot(4);
                            spriteSheets[24].release();
                            spriteSheets[24] = null;
                            spriteSheets[5] = null;
                            spriteSheets[8] = null;
                            spriteSheets[11] = null;
                            if (spriteSheets[12] != null) {
                                spriteSheets[12] = null;
                            }
                            spriteSheets[13] = null;
                            spriteSheets[23] = null;
                            if (spriteSheets[14] != null) {
                                spriteSheets[14] = null;
                            }
                            spriteSheets[15] = null;
                            break;
                        case 2: // Destroy Board
                            players = null;
                            gridCopy = null;
                            // gc runs after the boards and score table are unreferenced, so their
                            // memory can be reclaimed before phase 3 reloads the menu data.
                            System.gc();
                            break;
                        case 3:
                            loadStringTable(languagePath, 0);
                            loadDataBlocks("/9");
                            spriteSheets[19] = createSprite(3, 255, true, true);
                            releaseResources();
                            try {
                                iconImages[1] = Image.createImage("/new.png");
                            } catch (Exception e4) {
                            }
                            SoundPlayer.loadSound("/7", 0);
                            break;
                    }
                    break;
            }
        } catch (Exception e) {
            new StringBuffer().append("Exception during loading at step ").append(loadStep);
            e.printStackTrace();
        }


        // loadingStyle picks the phase and loadStep the step inside it; each call runs one step. Step
        // numbers with no case, such as 5, 6 and 13 in phase 0, still use up a call. Once loadStep
        // reaches loadStepCount, loadingDone stops further advancing.
        if (!loadingDone) {
            if (++loadStep >= loadStepCount) {
                loadingDone = true;
                loadExitPending = true;
            }
        }
    }


    // The flags passed here are ignored; the sprite is always created with fixed settings.
    private static Renderer createSprite(int index, int layered, boolean quick, boolean hasPolygons11, boolean pix) {
        // quick is always false here, so no layers are added and commit is skipped; pix is always
        // true, so the sprite is made visible.
        return createSprite(index, layered, 0, 0, false, true, true);
    }


    private static Renderer createSprite(int index, int layered, boolean quick, boolean hasPolygons11) {
        return createSprite(index, layered, 0, 0, quick, hasPolygons11, false);
    }


    private static Renderer createSprite(int index, int layerMask, int x, int y, boolean addLayers, boolean commitLayers, boolean makeVisible) {
        Renderer r = new Renderer();
        r.load(decodeLzma(index), 0);
        if (makeVisible) {
            r.setVisible(true);
        }
        // Pack "/10" overrides the caller's flags: indices 5 and 0 never get layers, and index 18
        // gets neither layers nor a commit but always palette 3.
        if (currentPath.equals("/10") && (index == 5 || index == 0)) {
            addLayers = false;
        }
        if (currentPath.equals("/10") && (index == 18)) {
            commitLayers = false;
            addLayers = false;
            r.setPalette(3);
        }
        // layered is a bit mask of layer indices, bounded by r.count. For example, 5 (binary 101)
        // adds layers 0 and 2, 255 adds up to layers 0 to 7, and 0xffff adds up to 16 layers.
        // Layers are added only when quick is set.
        for (int i = 0; ((layerMask >> i) != 0x0) && (i < r.count); ++i) {
            if (((((layerMask >> i) & 0x1) != 0) && addLayers)) {
                r.addLayer(i, 0, -1, -1);
            }
        }
        // Commit only runs when both flags survive the overrides above.
        if (addLayers && commitLayers) {
            r.commit();
        }
        return r;
    }


    /**
     * Opens the given resource pack unless it is already the open one.
     */
    public static void loadDataBlocks(String packName) {
        currentPath = packName;

        streamSource = 1;
        String level1 = packName;
        // The pack is reopened only when the name changes; asking for the open pack again keeps
        // its stream and tables. currentPath above is set either way, because createSprite reads
        // it.
        if (currentRead == null || level1 == null || level1.compareTo(currentRead) != 0) {
            releaseResources();
            currentRead = level1;
            byteArray = null;
            filePointer = 0;
            dataStream = openResource(currentRead);
            // Pack header: a record count, an entry count, then that many shorts, then the segment
            // table. All must be read in this order before any record.
            packRecordCount = (short) readShort();
            segmentStartIndices = new short[entryCount = (short) readShort()];
            int i = 0;
            while (i < entryCount) {
                segmentStartIndices[i] = (short) readShort();
                ++i;
            }
            currentSegment = 0;
            readSegmentTable();
        }
    }


    /**
     * Frees all resources allocated for the loading.
     */
    public static void releaseResources() {
        closeStream();
        // byteArray survives a release unless streamSource is 3; loadDataBlocks sets it to 1, so
        // the buffer is kept after an ordinary reopen.
        if (streamSource == 3) {
            byteArray = null;
        }
        System.gc();
    }

// End loading

    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Screen stuff">
    private static void setSoftKeys(int left, int right, boolean enabled) {
        leftSoftKey = left;
        rightSoftKey = right;
        softKeysEnabled = enabled;
    }


    private static void paintSoftKeys() {
        // Soft keys are skipped until the loader has created spriteSheets[2].
        if (spriteSheets == null || spriteSheets[2] == null) {
            return;
        }
        spriteSheets[2].setPalette(0);
        spriteSheets[2].setPalette(0);
        // -1 hides the key, -2 draws a down arrow, -8 to -13 draw icon frames from spriteSheets[17], -15
        // shows string 5, and any other value is a string id.
        if (leftSoftKey != -1) {
            if (leftSoftKey == -2) {
                currentGraphics.setColor(0xffffff);
                // The arrow is 10 pixels wide and fills the bottom rows. With a height of 160 it
                // spans y 151 to 159.
                fillTriangleCurrent(0, designHeight - 10 + 1, 10, designHeight - 10 + 1, 5, designHeight - 1);
            } else if (leftSoftKey == -8) {
                spriteSheets[17].drawFrame(currentGraphics, 30, 0, designHeight - 2 - 6, 0);
            } else if (leftSoftKey == -9) {
                spriteSheets[17].drawFrame(currentGraphics, 31, 0, designHeight - 2 - 6, 0);
            } else if (leftSoftKey == -10) {
                spriteSheets[17].drawFrame(currentGraphics, 23, 12, designHeight - 2 - 6, 0);
            } else if (leftSoftKey == -11) {
                spriteSheets[17].drawFrame(currentGraphics, 29, 0, designHeight - 2 - 6, 0);
            } else if (leftSoftKey == -12) {
                spriteSheets[17].drawFrame(currentGraphics, 28, 0, designHeight - 2 - 6, 0);
            } else if (leftSoftKey == -13) {
                spriteSheets[17].drawFrame(currentGraphics, 32, 0, designHeight - 2 - 6, 0);
            } else if (leftSoftKey == -15) {
                if (spriteSheets[17] != null) {
                    spriteSheets[17].drawFrame(currentGraphics, 49, 2, designHeight - 2 - 12, 0);
                }
                spriteSheets[2].drawString(currentGraphics, Game.getString(5).toUpperCase(), 21, designHeight - 2 + 2, 0x21);
            } else {
                if (spriteSheets[17] != null) {
                    spriteSheets[17].drawFrame(currentGraphics, 49, 2, designHeight - 2 - 12, 0);
                }
                if (spriteSheets[2] != null) {
                    // The label is centred over frame 49, which is drawn from x 2, so its centre
                    // is 2 plus half the frame width.
                    spriteSheets[2].drawString(currentGraphics, Game.getString(leftSoftKey).toUpperCase(), spriteSheets[17] == null ? 21 : 2 + (spriteSheets[17].getWidth(49) >> 1), designHeight - 2 + 2, 0x21);
                }
            }
        }

        if (rightSoftKey != -1) {
            if (rightSoftKey == -2) {
                // right arrow
                currentGraphics.setColor(0xffffff);
                fillTriangleCurrent(119, designHeight - 10 + 1, 127, designHeight - 10 + 1, 124, designHeight - 1);
            } else if (rightSoftKey == -8) {
                spriteSheets[17].drawFrame(currentGraphics, 30, designWidth - 2 - 17, designHeight - 2 - 6, 0);
            } else if (rightSoftKey == -9) {
                spriteSheets[17].drawFrame(currentGraphics, 31, designWidth - 2 - 17, designHeight - 2 - 6, 0);
            } else if (rightSoftKey == -10) {
                spriteSheets[17].drawFrame(currentGraphics, 23, designWidth - 2 - 17, designHeight - 2 - 6, 0);
            } else if (rightSoftKey == -11) {
                spriteSheets[17].drawFrame(currentGraphics, 29, designWidth - 2 - 17, designHeight - 2 - 6, 0);
            } else if (rightSoftKey == -12) {
                spriteSheets[17].drawFrame(currentGraphics, 28, designWidth - 2 - 17, designHeight - 2 - 6, 0);
            } else if (rightSoftKey == -13) {
                spriteSheets[17].drawFrame(currentGraphics, 32, 109, designHeight - 2 - 6 - 2, 0);
            } else if (rightSoftKey == -15) {
                if (spriteSheets[17] != null) {
                    // On the right, frame 49 ends at x 126 and the label is centred over it.
                    spriteSheets[17].drawFrame(currentGraphics, 49, 126 - spriteSheets[17].getWidth(49), designHeight - 2 - 12, 0);
                }
                spriteSheets[2].drawString(currentGraphics, Game.getString(5).toUpperCase(), 107, designHeight - 2 + 2, 0x21);
            } else {
                if (spriteSheets[17] != null) {
                    spriteSheets[17].drawFrame(currentGraphics, 49, 126 - spriteSheets[17].getWidth(49), designHeight - 2 - 12, 0);
                }
                if (spriteSheets[2] != null) {
                    spriteSheets[2].drawString(currentGraphics, Game.getString(rightSoftKey).toUpperCase(), spriteSheets[17] == null ? 107 : 125 - (spriteSheets[17].getWidth(49) >> 1), designHeight - 2 + 2, 0x21);
                }
            }
        }
    }


    private static void setItems(int savedSlot, int[] items, int visibleRowCount) {
        itemData = items;
        itemCount = items.length;

        for (int i = 0; i < itemCount; i++) {
            // itemCodes is a working copy that removeItem and replacePlaceholder edit; it must
            // hold at least items.length entries.
            itemCodes[i] = items[i];
        }
        menuScrollTop = 0;
        visibleRows = visibleRowCount;
        // selected indexes savedMenuSelections, not the item list; a negative value starts at the first
        // item.
        selectedMenuItem = savedSlot < 0 ? 0 : savedMenuSelections[savedSlot];

        if (selectedMenuItem >= itemCount) {
            selectedMenuItem = 0;
        }
        // Scroll so the selected row is the last visible one. For example, with visibleRows 4 and
        // selectedMenuItem 6, menuScrollTop becomes 3 and rows 3 to 6 are shown.
        if (selectedMenuItem > visibleRows - 1) {
            menuScrollTop = selectedMenuItem - (visibleRows - 1);
        }

    }


    private static void removeItem(int code, boolean unusedFlag) {


        boolean removed = false;
        for (int i = 0; i < itemCount; i++) {
            if (itemCodes[i] == code) {
                // The high bit marks an entry that moveSelection skips. paintItems masks it off
                // with 0xfffffff before looking up the string.
                itemCodes[i] |= 0x80000000;
                removed = true;
            }
            if (removed) {
                // Once the match is found, every later code shifts one place left, so the list
                // stays packed.
                itemCodes[i] = itemCodes[i + 1];
            }
        }


        if (removed) {
            --itemCount;

            // After shrinking, selection and scroll are clamped the same way setItems does it.
            if (selectedMenuItem >= itemCount) {
                selectedMenuItem = 0;
            }

            if (selectedMenuItem > visibleRows - 1) {
                menuScrollTop = selectedMenuItem - (visibleRows - 1);
            }

        }
    }


    // Replaces the first item with code 85; the first argument is not used.
    private static void replacePlaceholder(int oldValue, int newValue) {
        for (int i = 0; i < itemCount; i++) {
            if (itemCodes[i] == 85) {
                itemCodes[i] = newValue;
                break;
            }
        }

    }


    private static void moveSelection() {
        needsRedraw = true;
        int key = findPressedKey();
        if (key == 1 || key == 8) {
            play(1, -1, false);
            // -1 means nothing is selected; the first key press only selects item 0.
            if (selectedMenuItem == -1) {
                selectedMenuItem = 0;
            } else {
                do {
                    --selectedMenuItem;
                    if (selectedMenuItem < menuScrollTop) {
                        menuScrollTop--;
                    }
                    if (selectedMenuItem < 0) {
                        // Wrapping up from the top selects the last item and scrolls to the last
                        // page. For example, 7 items with 4 rows visible give menuScrollTop 3.
                        selectedMenuItem = itemCount - 1;
                        menuScrollTop = (itemCount - visibleRows < 0) ? 0 : itemCount - visibleRows;
                    }
                } while ((itemCodes[selectedMenuItem] & 0x80000000) == 0x80000000);

            }
            needsRedraw = true;
        }
        if (key == 2 || key == 14) {
            play(1, -1, false);
            if (selectedMenuItem == -1) {
                selectedMenuItem = 0;
            } else {
                do {
                    ++selectedMenuItem;
                    if (selectedMenuItem > menuScrollTop + visibleRows - 1) {
                        menuScrollTop++;
                    }
                    // Wrapping down from the bottom returns to item 0 and the first page.
                    if (selectedMenuItem == itemCount) {
                        selectedMenuItem = 0;
                        menuScrollTop = 0;
                    }
                } while ((itemCodes[selectedMenuItem] & 0x80000000) == 0x80000000);
            }
            needsRedraw = true;
        }
    }


    private static boolean updateTransition(boolean unusedFlag) {
        // A pending fadeOutAction first needs a fade out, so it starts one when nothing is
        // animating.
        if (fadeOutAction != 0 && fadeDirection == 0) {
            fadeDirection = -1;
        }

        if (fadeDirection > 0) {
            fadeProgress += frameDelta;
            needsRedraw = true;

            // A fade in counts fadeProgress up to 300 and returns true on the frame it finishes.
            if (fadeProgress > 300L) {
                fadeProgress = 300L;
                fadeDirection = 0;
                return true;
            }

        } else if (fadeDirection < 0) {
            fadeProgress -= frameDelta;

            if (fadeOutAction != 4) {
                needsRedraw = true;
            }
            // On screenState 4 the fade out ends on this frame.
            if (screenState == 4) {
                fadeProgress = -1; // immediately hide the transition
            }

            if (fadeProgress <= 0) {
                fadeProgress = 0;
                fadeDirection = 0;
                // fadeOutAction chooses what happens when the fade out ends: 4 switches to nextState,
                // 1 to mode 5, and 2 and 3 set overlayShown and start a fade in. It is then cleared, so
                // the action runs once.
                if (fadeOutAction == 4) {
                    setMode(nextState);
                } else if (fadeOutAction == 1) {
                    setMode(5);
                } else if (fadeOutAction == 2) {
                    overlayShown = true;
                    fadeDirection = 1;
                } else if (fadeOutAction == 3) {
                    overlayShown = false;
                    fadeDirection = 1;
                }

                fadeOutAction = 0;
                return true;
            }
        }
        return false;
    }


    /**
     * Draws the visible menu items.
     * @param centerY
     */
    private static void paintItems(int centerY) {
        int i;
        int index;
        String label = null;
        // Rows are 20 apart and the first is placed so the block is centred on centerY. For
        // example, 3 rows with centerY 80 are drawn at 60, 80 and 100.
        int y = centerY - (min(itemCount, visibleRows) - 1) * 10;
        // Dirty bit 1 draws only the row backgrounds (frame 11 in style 2), without text or
        // highlight.
        if ((dirtyFlags & 0x1) != 0) {
            for (i = 0; i < min(itemCount, visibleRows); ++i) {
                // itemCount is never 0 here, because min above would stop the loop first.
                index = (i + menuScrollTop) % itemCount;
                if (index >= 0) {
                    // Without itemData, rows are labelled with string 0 followed by the row number
                    // counted from 1.
                    label = itemData != null ? Game.getString(itemCodes[index] & 0xfffffff) : new StringBuffer().append(Game.getString(0)).append(" ").append(index + 1).toString();
                    spriteSheets[30].setPalette(2);
                    spriteSheets[30].drawFrame(currentGraphics, 11, 8, y - 15, 0);
                }
                y += 20;
            }
        } else {
            for (i = 0; i < min(itemCount, visibleRows); ++i) {
                index = (i + menuScrollTop) % itemCount;
                if (index >= 0) {
                    label = itemData != null ? Game.getString(itemCodes[index] & 0xfffffff) : new StringBuffer().append(Game.getString(0)).append(" ").append(index + 1).toString();
                    if (i + menuScrollTop == selectedMenuItem) {
                        // For animTimer 0 to 6, animTimer/2%2 gives 0,0,1,1,0,0,1, so the selected
                        // label flashes between palettes 0 and 1. Outside that range it stays on 0.
                        if (animTimer < 0 || animTimer > 6) {
                            spriteSheets[2].setPalette(0);
                        } else {
                            spriteSheets[2].setPalette(animTimer / 2 % 2);
                        }
                        spriteSheets[30].setPalette(0);
                        spriteSheets[30].drawFrame(currentGraphics, 9, 8, y - 15, 0);
                    } else {
                        spriteSheets[2].setPalette(1);
                    }
                    spriteSheets[2].drawString(currentGraphics, label, designWidth >> 1, y - 5, 0x3);
                }
                y += 20;
            }
        }
    }


private static void drawList(int y) {
        // The blink frame cycles over 15 ticks: remainders 0 to 5 give frame 0, 6 to 10 give frame
        // 1, and 11 to 14 give frame 2. For example, paintCount = 37 gives 37 % 15 = 7, which
        // is frame 1.
        spriteSheets[17].drawFrame(currentGraphics, 3, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 73, 47, 0);
        spriteSheets[17].drawFrame(currentGraphics, 2, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 73, 136, 0);
        spriteSheets[2].setPalette(0);
        // The subtraction binds before the shift, so this is (rows - 1) * 8. With 4 visible rows
        // the first row starts 24 px above y, which centres the list on y.
        int y1 = y - (min(itemCount, visibleRows) - 1 << 3);
        for (int i = 0; i < min(itemCount, visibleRows); i++)
        {
            // The scroll position wraps modulo itemCount. The loop runs only when itemCount is
            // positive, so the modulo never divides by zero. A negative menuScrollTop can still
            // give a negative yy, which the next test skips.
            int yy = (menuScrollTop+ i) % itemCount;
            if (yy >= 0) {
            String label;
            if (itemData != null) {
                // The low 28 bits of an itemCodes entry hold the string id. Bit 30 selects frame 3
                // and the icon, and the sign bit is tested separately in drawScreen.
                label = getString(itemCodes[yy] & 0x0FFFFFFF);

            } else {
                label = getString(0) + " " + (yy + 1);
            }
             
            // The selection is matched against the unwrapped index i + menuScrollTop, not against
            // yy.
            if ((i +menuScrollTop) == selectedMenuItem) {
                 if ((itemCodes[yy] & 0x40000000) == 0x40000000 || (itemCodes[yy] & 0x0FFFFFFF) == 233) spriteSheets[2].setPalette(3);
                 else spriteSheets[2].setPalette(0);
                 // While animTimer is between 0 and 6 it overrides the frame set above. (animTimer
                 // / 2) % 2 gives 0,0,1,1,0,0,1, which makes the row blink.
                 if(animTimer>=0 && animTimer<=6) spriteSheets[2].setPalette((animTimer/2)%2);
                
                 
                if (label.compareTo(getString(98)) == 0) {
                    spriteSheets[19].drawFrame(currentGraphics, 2, 25, y1 - 1, 0);
                } else {
                         spriteSheets[30].setPalette((yy - 1) % 4);
                   spriteSheets[30].drawFrame(currentGraphics, (yy - 1)%4+5, 35, y1, 0);
                }
                // The label tests that use == compare references. They match only while getString
                // returns the same String object for an id.
                if (label == getString(98)) {spriteSheets[19].drawFrame(currentGraphics, 3,5, y1 + 2, 0);}
                else spriteSheets[19].drawFrame(currentGraphics, 3, 15, y1 + 2, 0);
                if (label == getString(98)) {
                    spriteSheets[2].drawString(currentGraphics, label,30, y1 + 1 + 4, 4 );
                    spriteSheets[2].drawString(currentGraphics, ""  + computeCompletionPercent() + "%", 92, y1 + 1 + 4, 4);
                } else {
                    drawText(2,label, 50, y1 + 4, 60, 10, true, 4);
                }
            } else {
                spriteSheets[2].setPalette(0);
              if ((itemCodes[yy] & 0x40000000) == 0x40000000 || (itemCodes[yy] & 0x0FFFFFFF) == 233) spriteSheets[2].setPalette(3);
                if (label.compareTo(getString(98)) == 0) {
                    spriteSheets[19].drawFrame(currentGraphics, 1, 30, y1 - 1, 0);
                } else {
                         spriteSheets[30].setPalette((yy - 1) % 4);
                   spriteSheets[30].drawFrame(currentGraphics, (yy - 1)%4, 40, y1, 0);
                }
                if (label == getString(98)) {
                    spriteSheets[2].drawString(currentGraphics, label,35, y1 + 1 + 4, 4 );
                    spriteSheets[2].drawString(currentGraphics, ""  + computeCompletionPercent() + "%", 97, y1 + 1 + 4, 4
                    );
                } else {
                    drawText(2,label, 55, y1 + 4, 60, 10, true, 4);
                }
            }
            // Only rows with bit 30 set draw iconImages[1]. The result is kept in hasIcon.
            if((itemCodes[yy] & 0x40000000) == 0x40000000){
            hasIcon=MenuScreen.drawIcon(currentGraphics, iconImages[1], 1, y1+4, 20);
            }
            // строка громкости занимает больше места
            if (label == getString(98)) y1 += 5;
            }
            
            // Rows are 17 px apart, and the row named by getString(98) takes 5 px more.
            y1 += 17;
         }

    }


    private static void drawScreen(int unusedScreen) {
            for (int i = 0; i < (itemCodes.length - 1); i++) {
                // The value labels are rebuilt on every call, so changes to gameMode, boardColor,
                // turnTimeLimit and the other settings show up without extra bookkeeping.
                if (itemCodes[i] == 54) {
                    itemLabels[i] = getString(gameModeNameIds[gameMode]);
                }
                if (itemCodes[i] == 101) {
                     // In gameMode 1 the index is boardColor - 4, so boardColor must be at least 4
                     // there. Mode 2 pairs a colour with the one two steps on: boardColor 1 gives
                     // 1 and 3, and 3 gives 3 and 1.
                     if(gameMode==1) itemLabels[i]= getString(choiceIdsExtra[boardColor-4]);
                     else if(gameMode==2){ itemLabels[i] = getString(choiceIds[boardColor])+" "+getString(choiceIds[(boardColor+2)%4]);}
                     else itemLabels[i] = getString(choiceIds[boardColor]);                   
                }
                 if (itemCodes[i] == 47) {
                        itemLabels[i] = getString(difficultyNameIds[difficulty]);
                    
                }
                
                if (itemCodes[i] == 102) {
                    // A turnTimeLimit of exactly 70 shows the text getString(68) instead of a
                    // number.
                    if(turnTimeLimit==70) itemLabels[i] = getString(68);
                    else itemLabels[i] = "" + turnTimeLimit+" "+getString(217); 
                }
                if (itemCodes[i] == 100|| itemCodes[i] == 4) {
                    itemLabels[i] = "";
                }
                if(itemCodes[i] == 72){
                     itemLabels[i] = formatNumber(humanPlayers, flashTarget);
                    
                }
                
                if (itemCodes[i] == 61||itemCodes[i] == 64||itemCodes[i] == 63||itemCodes[i] == 62) {
                    // A computer seat shows getString(215). Mode 2 takes its text from playerNames by i
                    // % 2, and other modes index playerNames by i directly.
                    if(computerSeats[i]==1) itemLabels[i] = getString(215);
                    else{ if(gameMode==2) itemLabels[i]=playerNames[i%2];
                          else itemLabels[i]=playerNames[i];
                     }
                }
                if(itemCodes[i]== 65) itemLabels[i]=playerNames[4];
                if(itemCodes[i]== 66) itemLabels[i]=playerNames[5];
                
                 // Integer.MIN_VALUE has only the sign bit set and no id bits. Such rows show "_".
                 if(itemCodes[i]==Integer.MIN_VALUE) itemLabels[i]= "_";
            }
            
            // The first row sits at 124 - (rows - 1) * 10, and rows follow 20 px apart. For
            // example, 5 visible rows start at 84.
            int menuStartY = 170 - (min(itemCount,visibleRows) - 1) * 10 - 46;
            // фон меню рисуется в буфер только при установленном флаге
            if((dirtyFlags & 1) != 0){
                // The current target is saved here and handed back to setGraphics at the end. The
                // drawing in between goes to screenGraphics, the buffer that holds the static menu
                // background.
                Graphics tmp=currentGraphics;
                setGraphics(screenGraphics);
                spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                spriteSheets[17].drawFrame(currentGraphics, 48, 0, 0, 0);
                spriteSheets[18].drawFrame(currentGraphics, 11, 7, 25, 0);
                spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);

                spriteSheets[2].setPalette(0);
                String title = getString(99);
                // The title text depends on quickGameMode: getString(97) when it is set,
                // getString(99) otherwise.
                if (quickGameMode) {
                    title = getString(97);
                }
                spriteSheets[2].drawString(currentGraphics, title, 4, 4, 4);
                for (int i = 0; i < min(itemCount, visibleRows); i++)
                {
                    int yy = (menuScrollTop+i) % itemCount;
                    String label;
                    if (itemData != null) {
                        label = getString(itemCodes[yy] & 0x0FFFFFFF);
                    } else {
                        label = getString(0) + " " + (yy + 1);
                    }
                    if (yy >= 0) {
                    spriteSheets[2].setPalette(1);
                           int imgRow;
                           if (label == getString(100) || label== getString(4)) imgRow = 3;
                           else imgRow = 2;
                           spriteSheets[30].setPalette(imgRow);
                        // In gameMode 1, the rows at wrapped positions 2 and 3 are left out of the
                        // cached background.
                        if (!(gameMode == 1 && (yy==2|| yy==3)))
                        {
                                spriteSheets[30].drawFrame(currentGraphics,imgRow+9, 8, menuStartY-54+2, 0);
                            if (label == getString(100) ||label == getString(4)) {
                                spriteSheets[2].drawString(currentGraphics, label, screenWidth >> 1, menuStartY-46 - (-4) , 3);
                            } else {
                                if (gameMode != 3) {
                                    spriteSheets[2].drawString(currentGraphics, label, 11, menuStartY-46- (-4), 6);
                                } else {
                                    spriteSheets[2].drawString(currentGraphics, label, 11, menuStartY-46 - (-4), 6);
                                }
                            }
                         }
                    }
                   menuStartY=menuStartY+20;
                }
               setGraphics(tmp);
               dirtyFlags &= ~1; // снимаем флаг перерисовки фона после отрисовки
            }
            
            // The cached background is drawn on every call. Only the selected row, the values and
            // the arrows are drawn over it, so the names of unselected rows come from the cache.
            currentGraphics.drawImage(background, 0, 0, 0);
            menuStartY = 170 - (min(itemCount, visibleRows) - 1) * 10 - 46;
            // Scroll arrows appear only when there are more items than visible rows.
            if (itemCount > visibleRows) {
                spriteSheets[17].drawFrame(currentGraphics, 3, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 90, 43, 0);
                spriteSheets[17].drawFrame(currentGraphics, 2, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 90, 120, 0);
            }
                for (int i = 0; i < min(itemCount, visibleRows); i++){
                  // Leaving this block with break row still reaches the menuStartY step below, so
                  // the row spacing stays the same.
                  row: {
                    int yy = (menuScrollTop+i) % itemCount;
                    String label;
                if (yy >= 0) {
                        if (itemData != null) {
                            label = getString(itemCodes[yy] & 0x0FFFFFFF);
                        } else {
                            label = getString(0) + " " + (yy + 1);
                        }
                     // Rows with the sign bit set use frame 2 and never get their value text
                     // drawn.
                     if ((itemCodes[yy] & 0x80000000) == 0x80000000) {
                                 spriteSheets[2].setPalette(2);
                        } else if ((i +menuScrollTop) == selectedMenuItem) {
                                 spriteSheets[2].setPalette(0);
                          spriteSheets[2].setPalette(0);
                          int fr;
                          if (label == getString(100) || label== getString(4)){ 
                              fr= 0;
                          }
                           else if(label==( getString(47))&&multiplayerMode){
                              // setSoftKeys is called during drawing, so the soft keys change on
                              // every frame in which this row is shown selected in this state.
                              if(gameMode!=0&&gameMode!=3||humanPlayers>=4){fr=4;setSoftKeys(-1, 2, false);}
                               else fr=0;}
                           else if(label==getString(72)){
                                 if (gameMode==1||gameMode==2) fr=4;
                                   else fr=0;
                        }
                           else fr=0;
                        spriteSheets[30].setPalette(fr);
                        spriteSheets[30].drawFrame(currentGraphics, fr+9, 8, menuStartY-54+2, 0);
                        if (label == getString(100)||label==getString(4)) { }
                          else if(label==getString(47)){
                               // The arrows for the getString(47) row appear whenever multiplayerMode is
                               // off. With multiplayerMode on, they appear only in modes 0 and 3 with
                               // fewer than 4 humanPlayers.
                               if(((gameMode==0||gameMode==3)&&humanPlayers<4&&multiplayerMode)||(gameMode==0||gameMode==2||gameMode==3||gameMode==1)&&!multiplayerMode){
                                   spriteSheets[17].drawFrame(currentGraphics, 0, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 114, menuStartY-46-54+51, 0);
                           spriteSheets[17].drawFrame(currentGraphics, 1, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 73, menuStartY-46-54+51, 0);
                               }

                              }
                        else if(label==getString(72)){
                                  if(gameMode==1||gameMode==2) setSoftKeys(-1, 2, false);
                                  else{  spriteSheets[17].drawFrame(currentGraphics, 0, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 114, menuStartY-46-54+51, 0);
                           spriteSheets[17].drawFrame(currentGraphics, 1, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 73, menuStartY-46-54+51, 0);}
                                }
                        else {
                            // для этих пунктов стрелки выбора не рисуются
                            if(label== getString(65)|| label == getString(66)||
                             (gameMode==2&&label!=getString(101)&&label!=getString(54)&&label!=getString(102))||
                             (gameMode==3&&humanPlayers==2&&computerSeats[yy]==0&&(label==getString(61)||label== getString(62)||label== getString(63)||label== getString(64)))||
                             (gameMode==0&&humanPlayers==2&&computerSeats[yy]==0&&(label==getString(61)||label== getString(62)||label== getString(63)||label== getString(64)))
                                ){}
                              else if( gameMode==3&&(label==getString(61)||label== getString(63)||label== getString(64)||label== getString(62)))
                              {
                                  spriteSheets[17].drawFrame(currentGraphics, 0, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 114, menuStartY-46-54+51, 0);
                                  spriteSheets[17].drawFrame(currentGraphics, 1, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 88, menuStartY-46-54+51, 0);
                              }
                             else{spriteSheets[17].drawFrame(currentGraphics, 0, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 114, menuStartY-46-54+51, 0);
                           spriteSheets[17].drawFrame(currentGraphics, 1, (paintCount % 15 > 5) ? ((paintCount % 15 > 10) ? 2 : 1) : 0, 73, menuStartY-46-54+51, 0);
                            }
                             if(label==getString(102)){
                        // The timer bar starts further left when multiplayerMode is on.
                        if(multiplayerMode) drawTimerBar(96);
                        else drawTimerBar(116);
                    }
                        }
                         } else {
                             // An unselected row is redrawn here only when it gets frame 4. Its
                             // name otherwise stays as drawn in the cached background.
                             spriteSheets[2].setPalette(3);
                             int fr = 2;
                             if (label == getString(47) && multiplayerMode) {
                                 if (gameMode != 0 && gameMode != 3 || humanPlayers >= 4) fr = 4;
                             } else if (label == getString(72) && (gameMode == 1 || gameMode == 2)) {
                                 fr = 4;
                             }
                             // недоступный пункт рисуется отдельной иконкой
                             if (fr == 4) {
                                 spriteSheets[30].setPalette(4);
                                 spriteSheets[30].drawFrame(currentGraphics, 13, 8, menuStartY-54+2, 0);
                                 spriteSheets[2].setPalette(1);
                                 spriteSheets[2].drawString(currentGraphics, label, 11, menuStartY-46-(-4), 6);
                             }
                         }
                    
                          // In gameMode 3 these rows are labelled with a side number: 1 for ids 61
                          // and 63, 2 for ids 62 and 64.
                          if (gameMode==3){
                        if (label == (getString(61)) || label == (getString(63))){
                            spriteSheets[2].drawString(currentGraphics, getString(210)+" 1", 52,menuStartY-1-41, 6);
                                  }
                            if (label == (getString(64)) ||label==(getString(62))){
                            spriteSheets[2].drawString(currentGraphics, getString(210)+" 2", 52,menuStartY-1-41, 6);
                       }
                           }
                        if((i + menuScrollTop)==selectedMenuItem){
                      if(label==getString(100)||label==getString(4)){
                            spriteSheets[2].drawString(currentGraphics, label,screenWidth>>1,menuStartY-46-(-4), 3);
                            // Centred rows show only their name, so the value text is skipped.
                            break row;
                        }
                        }
                        if ((itemCodes[yy] & 0x80000000) != 0x80000000) {
                            if ((i + menuScrollTop) == selectedMenuItem) {
                                if(gameMode==3&&(label== (getString(61))||label== (getString(63))||label== (getString(64))||label==(getString(62)))){
                                    spriteSheets[2].drawString(currentGraphics, label, 11,menuStartY-46-(-4), 6);
                                }
                                else spriteSheets[2].drawString(currentGraphics, label, 11,menuStartY-46-(-4), 6);
                            }if (gameMode==3){
                                if (label == (getString(61)) || label == (getString(63))||
                                        label == (getString(64)) ||label==(getString(62))){
                                drawText(2,itemLabels[i], 102, menuStartY-46-1, 26, 10, true, 1);
                                  }
                            else  drawText(2,itemLabels[i], 95, menuStartY-46-1, 37, 10, true, 1);
                             } else {
                                     drawText(2,itemLabels[i], 95, menuStartY-46-1, 37, 10, true, 1);
                            }
                            
                        }
                }
                  }
                        menuStartY += 20;
                    }
    }


    private static void showHelpTitle(int unusedTextId) {
        dialogMode = 0;
        dirtyFlags |= 2;
        // overlayTextId records the id of the text being shown. showMessage stores -1 because its text
        // has no id.
        overlayTextId = 234;
        lastMessage = getString(234);
        // The text is wrapped 20 px narrower than the screen before it is handed to the renderer.
        currentText = spriteSheets[2].wrapText(lastMessage, Layout.SCREEN_WIDTH - 20);
        spriteSheets[2].setText(currentText);
        // The tick of this call is recorded in overlayTextHeight.
        overlayTextHeight = Renderer.lastHeight();
        needsRedraw = true;
    }

private static void showMessage(String label) {    
        dialogMode = 0;
        dirtyFlags |= 2;
        overlayTextId = -1;
        lastMessage = label;
        currentText = spriteSheets[2].wrapText(lastMessage, Layout.SCREEN_WIDTH - 20);
        spriteSheets[2].setText(currentText);
        overlayTextHeight = Renderer.lastHeight();
        needsRedraw = true;

    }

private static void showQuestionById(int id, int unusedX, boolean allowCancel) {
        // Dialog mode 1 starts from a clean state: the blink and prompt timers are set to -1 and
        // both counters to 0.
        dialogMode = 1;
        blinkCounter = -1;
        promptTimer=-1;
        isActive = allowCancel;
        overlayTextId = id;
        lastMessage = getString(id);
        dialogAnswer = 0;
        aiDepth = 0;
        currentText = spriteSheets[2].wrapText(lastMessage, Layout.SCREEN_WIDTH - 20);
        spriteSheets[2].setText(currentText);
        overlayTextHeight = Renderer.lastHeight();
        needsRedraw = true;
        dirtyFlags |= 2;
    }


    private static void startPlayerTurn(int playerIndex) {
        // Under multiplayerMode, starting a turn clears turnNoticeShown, so each human turn gets it.
        if(multiplayerMode==true){turnNoticeShown=false;}
        currentPlayer=playerIndex;
        boardDirty = true;
        // currentPlayer must index into players. Both branches reset the player first, and only
        // the human-seat branch sets firstMove and goes to screen 1.
        if(players[currentPlayer].isHuman(gameMode))
        {        
            players[currentPlayer].reset();
            firstMove = true;
            enterGameState(1);
        }
        else {
            players[currentPlayer].reset();
            enterGameState(3);
        }
         // Groups are rebuilt after reset and after the screen change on both paths.
         players[currentPlayer].grid.collectCorners();

    }


    private void startGame() {
        // Boards must exist before resetGame, which indexes players.
        players = Board.createBoards(boardColor, gameMode, null);
        resetGame();
        // The tutorial state is entered only while tutorialSeen is false.
        if (missionMode && !tutorialSeen) {
            enterGameState(10);
        } else {
            enterGameState(0);
        }
        setMode(16);
        loadingGame = false;
    }


    private void resetGame() {
        finished = false;
        resetPieces();
        firstMove = true;
        moveCount = 0;
        spectating = false;
        roundOver = false;
        resetEffects();
        scrollY = 0;
        scrollX = 0;
        lastSelectedPiece = 0;
        rotation = 0;
        resetCursor();
        // Pick the starting player: color 5 in mode 1, color 0 otherwise
        for (int i = 0; i < players.length; i++) {
            if (gameMode == 1) {
                if (players[i].index == 5) {
                    currentPlayer = i;
                    startingPlayer = i;
                }
            } else if (players[i].index == 0) {
                currentPlayer = i;
                startingPlayer = i;
            }
        }
        // If several boards match, the last one wins; if none matches, currentPlayer and
        // startingPlayer keep their earlier values.
        startPlayerTurn(startingPlayer);
        players[currentPlayer].totalScore = 0;
        if (sprintMode) {
            // The sprint timer is reset only in sprint mode.
            sprintTimer = 0;
        }
        timer = 0;
        animPlayers[6].setSequence(2, 1);
    }


    static final int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }


    private static int min(int first, int second) {
        // Returns second when both are equal.
        if (first < second) {
            return first;
        }
        return second;
    }


    private static boolean isBlinkOn() {
        // Bit 9 of the clock flips every 512 ms, giving a blink of about 512 ms on and 512 ms off.
        if ((System.currentTimeMillis() & 0x200L) != 0L) {
            return true;
        }
        return false;
    }


    private static boolean reachedStage4(int index) {
        // A value of 1 passes this check and reachedStage3, yet fails reachedStage2, which needs
        // at least 2.
        if (featureLevels[index] != 1 && featureLevels[index] < 4) {
            return false;
        }
        return true;
    }


    private static boolean reachedStage3(int index) {
        if (featureLevels[index] != 1 && featureLevels[index] < 3) {
            return false;
        }
        return true;
    }


    private static boolean reachedStage2(int index) {
        if (featureLevels[index] >= 2) {
            return true;
        }
        return false;
    }


    /** Packs the settings and statistics into a 93-byte record and stores it. */
    private static void saveSettings() {
        byte[] data = new byte[93];
        // Marker byte checked by loadSettings; a record without it is treated as missing.
        data[0] = 1;
        data[1] = (byte) language;
        data[3] = 0;
        data[4] = (byte) (vibrationEnabled ? 1 : 0);
        for (int i = 0; i < profileName.length(); i++) {
            data[i + 6] = (byte) profileName.charAt(i);
        }
        data[12] = (byte) level;
        data[13] = (byte) bestScore;
        data[14] = (byte) (bestScore >> 8);
        for (int i = 0; i < 4; i++) {
            data[i + 15] = (byte) (totalPoints >> i * 8);
            data[i + 19] = (byte) (gamesPlayed >> i * 8);
            data[i + 31] = (byte) (roundsPlayed >> i * 8);
            data[i + 37] = (byte) (easyWins >> i * 8);
            data[i + 41] = (byte) (normalWins >> i * 8);
            data[i + 45] = (byte) (hardWins >> i * 8);
            data[i + 56] = (byte) (cellBits >> i * 8);
        }
        for (int i = 0; i < 8; i++) {
            for (int bit = 0; bit < 8; bit++) {
                // Packs 64 award flags into bytes 23..30, eight per byte, lowest flag in bit 0.
                data[i + 23] |= (byte) (achieved[i * 8 + bit] << bit);
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int bit = 0; bit < 8; bit++) {
                // Packs 32 unlock flags into bytes 49..52 in the same bit order.
                data[i + 49] |= (byte) (avatarUnlocked[i * 8 + bit] << bit);
            }
        }
        data[35] = missionWinStreak;
        data[36] = (byte) (audioEnabled ? 1 : 0);
        data[53] = (byte) (tutorialDone ? 1 : 0);
        data[54] = (byte) awardBits;
        data[55] = (byte) newWorldBits;
        data[60] = (byte) newLevelMarker;
        data[61] = (byte) (hintsEnabled ? 1 : 0);
        data[62] = (byte) tutorialStep;
        for (int i = 0; i < 30; i++) {
            // One byte per result, so only the low 8 bits of each value survive.
            data[i + 63] = (byte) bestScores[i];
        }
        saveRecord("GloftBlokus", data);
    }


    /** Reads the stored record; writes a fresh one when none is valid. */
    private static void loadSettings() {
        byte[] data;
        // A record counts as valid only if it exists, holds at least 93 bytes and starts with the
        // marker 1 that saveSettings writes; anything else is replaced by a fresh record built
        // from the current field values.
        if ((data = loadRecord("GloftBlokus")) != null && data.length >= 93 && data[0] == 1) {
            language = data[1];
            vibrationEnabled = data[4] == 1;
            profileName = "";
            for (int i = 0; i < 6; i++) {
                if (data[i + 6] != 0) {
                    profileName = new StringBuffer().append(profileName).append((char) data[i + 6]).toString();
                }
            }
            level = data[12];
            // Two bytes, low byte first, each masked to stay unsigned: bytes 0x2C and 0x01 give
            // 300.
            bestScore = data[13] & 0xff | (data[14] & 0xff) << 8;
            // Four-byte counters are stored low byte first at fixed offsets; the offsets here must
            // match those in saveSettings and resetSettings.
            totalPoints = data[15] & 0xff | (data[16] & 0xff) << 8 | (data[17] & 0xff) << 16 | (data[18] & 0xff) << 24;
            gamesPlayed = data[19] & 0xff | (data[20] & 0xff) << 8 | (data[21] & 0xff) << 16 | (data[22] & 0xff) << 24;
            for (int i = 0; i < 8; i++) {
                for (int bit = 0; bit < 8; bit++) {
                    // Each of the 64 award flags is one bit, with flag i*8+bit in bit "bit" of
                    // byte 23+i, as packed by saveSettings.
                    achieved[(i << 3) + bit] = (byte) (data[i + 23] >>> bit & 1);
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int bit = 0; bit < 8; bit++) {
                    avatarUnlocked[(i << 3) + bit] = (byte) (data[i + 49] >>> bit & 1);
                }
            }
            roundsPlayed = data[31] & 0xff | (data[32] & 0xff) << 8 | (data[33] & 0xff) << 16 | (data[34] & 0xff) << 24;
            missionWinStreak = data[35];
            audioEnabled = data[36] == 1;
            easyWins = data[37] & 0xff | (data[38] & 0xff) << 8 | (data[39] & 0xff) << 16 | (data[40] & 0xff) << 24;
            normalWins = data[41] & 0xff | (data[42] & 0xff) << 8 | (data[43] & 0xff) << 16 | (data[44] & 0xff) << 24;
            hardWins = data[45] & 0xff | (data[46] & 0xff) << 8 | (data[47] & 0xff) << 16 | (data[48] & 0xff) << 24;
            tutorialDone = data[53] == 1;
            awardBits = data[54];
            newWorldBits = data[55];
            newLevelMarker = data[60];
            cellBits = data[56] & 0xff | (data[57] & 0xff) << 8 | (data[58] & 0xff) << 16 | (data[59] & 0xff) << 24;
            hintsEnabled = data[61] == 1;
            tutorialStep = data[62];
            for (int i = 0; i < 30; i++) {
                bestScores[i] = data[i + 63];
                // Bytes are signed, so values above 127 read back negative; adding 256 restores
                // the range 0..255, e.g. a stored 200 reads as -56 and becomes 200.
                if (bestScores[i] < 0) {
                    bestScores[i] += 256;
                }
            }
            // Language always ends as languageIds[0], whether or not a record was read.
            language = languageIds[0];
            return;
        }
        language = languageIds[0];
        saveSettings();
    }


    /** Stores a record with default progress, keeping the vibration and music settings. */
    private static void resetSettings() {
        byte[] data = new byte[93];
        data[0] = 1;
        data[1] = (byte) language;
        data[3] = 0;
        data[4] = (byte) (vibrationEnabled ? 1 : 0);
        String name = "";
        for (int i = 0; i < name.length(); i++) {
            data[i + 6] = (byte) name.charAt(i);
        }
        data[12] = 1;
        data[13] = 1;
        data[14] = 0;
        for (int i = 0; i < 4; i++) {
            data[i + 15] = 0;
            data[i + 19] = 0;
            data[i + 31] = 0;
            data[i + 37] = 0;
            data[i + 41] = 0;
            data[i + 45] = 0;
            data[i + 56] = 0;
        }
        for (int i = 0; i < 8; i++) {
            data[i + 23] = 0;
        }
        for (int i = 0; i < 8; i++) {
            data[i + 23] = 0;
        }
        data[35] = 0;
        data[36] = (byte) (audioEnabled ? 1 : 0);
        data[53] = 0;
        // Written after the zeroing loop, so the mission level bits reload as 1 (level 1 open).
        data[56] = 1;
        data[54] = 1;
        data[55] = 1;
        data[60] = 1;
        data[61] = 1;
        data[62] = 0;
        // Only the first three entries start unlocked
        for (int i = 0; i < avatarUnlocked.length; i++) {
            if (i < 3) {
                avatarUnlocked[i] = 1;
            } else {
                avatarUnlocked[i] = 0;
            }
        }
        // Packs the flags just set, so the record and memory agree.
        for (int i = 0; i < 4; i++) {
            for (int bit = 0; bit < 8; bit++) {
                data[i + 49] |= (byte) (avatarUnlocked[i * 8 + bit] << bit);
            }
        }
        for (int i = 0; i < 30; i++) {
            data[i + 63] = 0;
        }
        for (int i = 0; i < 4; i++) {
            seatAvatars[i] = 0;
        }
        saveRecord("GloftBlokus", data);
    }


    private static void drawText(int unused1, int unused2, String text, int x, int y, int unused3) {
        // Only text, x and y are used; drawing always uses font 2, palette 0 and anchor 3.
        spriteSheets[2].setPalette(0);
        spriteSheets[2].drawString(currentGraphics, text, x, y, 3);
    }


    private static void playSound(int id) {
        // Channel 1 carries effects, channel 0 music.
        play(1, id, false);
    }


    private static void playMusic(int id, boolean loop) {
        play(0, id, loop);
    }


    private static void play(int channel, int id, boolean loop) {
        if (audioEnabled) {
            // A looping request passes 0, a one-shot request 1.
            SoundPlayer.play(id, channel, loop ? 0 : 1);
        }
    }


    private static void stopSound(int channel) {
        // Does nothing while sound is disabled.
        if (audioEnabled) {
            SoundPlayer.stop(channel);
        }
    }


    private static void stopAllSounds() {
        stopSound(0);
        stopSound(1);
    }


    private static void vibrate(int pattern) {
        // The pattern is ignored; each call vibrates 300 ms, and repeats are suppressed until
        // timeStamp moves 200 ms past the last one.
        if (vibrationEnabled && vibrateUntil < timeStamp) {
            display.vibrate(300);
            vibrateUntil = timeStamp + 200L;
        }
    }


   /**
    * This draws one frame. Outside state 6 it first refreshes the back-buffer layers selected by
    * dirtyFlags and boardDirty, then copies the buffer to the screen. The per-state overlay comes
    * next and the tutorial overlay last, so the tutorial always sits on top.
    */
   private void renderScreen() {
      // The clip starts as the whole 128-wide screen, down to screenHeight.
      setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
      int frameIndex = 1;
      String[] names = playerNames;
      if (tutorialActive) {
         names = defaultLabels;
      }

      if (gameState != 6) {
         // dirty flag 1: board layer
         if ((dirtyFlags & 1) != 0) {
            // currentGraphics is kept so it can be handed back at 141. Inside this block every draw
            // goes through currentGraphics, which now points at the back buffer, so the board is
            // composed off screen and only copied at 209 or 222.
            Graphics saved = currentGraphics;
            this.setGraphics(screenGraphics);
            setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
            if (gameMode == 1) {
               // frameIndex stays 1 in every state but duel mode. This block never runs in state
               // 6, so drawBackdrop at 522 always gets 1.
               frameIndex = 0;
            }

            if (gameMode == 1) {
               spriteSheets[12].drawFrame(currentGraphics, 0, 13, frameIndex, 0);
            } else {
               spriteSheets[11].drawFrame(currentGraphics, 0, 13, frameIndex, 0);
            }

            if (gameMode == 1) {
               spriteSheets[11].drawFrame(currentGraphics, 9, 1, 122, 0);
            } else {
               spriteSheets[11].drawFrame(currentGraphics, 2, 1, 122, 0);
            }

            if (gameMode != 1) {
               for(int player = 0; player < 4; ++player) {
                  // Here row feeds the x position and column feeds the y position. For row 2, x is
                  // (2+3)*5-2 = 23. For column 4, y is (4+3)*5-14 = 21. The marker is drawn only
                  // while the board has cleared nothing.
                  int cellX = players[player].seatX + 3;
                  int cellY = players[player].seatY + 3;
                  if (players[player].placedCount == 0) {
                     spriteSheets[13].drawFrame(currentGraphics, 175 + players[player].index, cellX * 5 - 2, cellY * 5 - 14, 0);
                  }
               }
            } else {
               // firstSeat ends as the last of the two duel boards where isHuman is true. If
               // neither is, it stays 0, and story mode forces it to 0.
               int firstSeat = 0;

               for(int player = 0; player < 2; ++player) {
                  if (players[player].isHuman(gameMode)) {
                     firstSeat = player;
                  }
               }

               if (multiplayerMode) {
                  firstSeat = 0;
               }

               for(int player = 0; player < 2; ++player) {
                  int cellX = Board.twoBoardSeats[player][0];
                  int cellY = Board.twoBoardSeats[player][1];
                  // Duel boards use index 4 and up, so index 4 maps to colour 0, which is frame
                  // 178. With fixedSeats the colour follows the board itself rather than the
                  // rotated seat.
                  int colorIndex = players[(firstSeat + player) % 2].index - 4;
                  if (fixedSeats) {
                     colorIndex = players[player].index - 4;
                  }

                  if (players[player].placedCount == 0) {
                     // "- -15" adds 15, so cellX 2 is drawn at x 29 and cellY 3 at y 23.
                     spriteSheets[14].drawFrame(currentGraphics, colorIndex + 178, cellX * 7 - -15, cellY * 7 - -2, 0);
                  }
               }
            }

            for(int player = 0; player < players.length; ++player) {
               if (gameMode == 1) {
                  spriteSheets[14].setPalette(players[player].index - 4);
               } else {
                  spriteSheets[13].setPalette(players[player].index);
               }

               players[player].drawPlaced();
            }

            for(int player = 0; player < players.length; ++player) {
               players[player].drawPiece();
            }

            this.setGraphics(saved);
            // Only bit 1 is cleared, and only after the board and the pieces are drawn. The layer
            // is then reused unchanged until something sets the bit again.
            dirtyFlags &= ~1;
         }

         if (boardDirty) {
            String[] labels = names;
            spriteSheets[2].setPalette(2);
            Graphics saved = currentGraphics;
            this.setGraphics(screenGraphics);
            if (gameMode == 1) {
               for(int seat = 0; seat < players.length; ++seat) {
                  // Seat 0 is always the player whose turn it is, and the other duel board is
                  // (currentPlayer+1)%2. seat<<6 is seat*64. Seat 1 draws its icon at x 64, its
                  // label at 66 and its score at 118. Seat 0's name is drawn every frame at 225
                  // instead.
                  spriteSheets[8].setPalette(players[(currentPlayer + seat) % 2].index);
                  spriteSheets[8].drawFrame(currentGraphics, 4, seat * 64, 103, 0);
                  if (seat > 0) {
                     spriteSheets[2].drawString(currentGraphics, labels[players[(currentPlayer + seat) % 2].index], 18 + (seat << 6) - 16, 106, 0);
                  }

                  spriteSheets[2].drawString(currentGraphics, "" + players[(currentPlayer + seat) % 2].totalScore, 54 + (seat << 6), 106, 1);
               }
            } else {
               spriteSheets[8].setPalette(players[currentPlayer].index);
               spriteSheets[8].drawFrame(currentGraphics, 4, 0, 103, 0);
               spriteSheets[2].drawString(currentGraphics, "" + players[currentPlayer].totalScore, 54, 106, 1);

               for(int seat = 1; seat < players.length; ++seat) {
                  // Opponents are counted back from the right. With 4 boards, seat 1 gets slot 3
                  // and sits at x 65+2*21 = 107. Seat 3 gets slot 1 at x 65. So the next player to
                  // move is rightmost.
                  int slot = players.length - seat;
                  spriteSheets[8].setPalette(players[(currentPlayer + seat) % players.length].index);
                  spriteSheets[8].drawFrame(currentGraphics, 5, 65 + (slot - 1) * 21, 103, 0);
                  spriteSheets[2].drawString(currentGraphics, " " + players[(currentPlayer + seat) % players.length].totalScore, 73 + (slot - 1) * 21, 106, 1);
               }
            }

            this.setGraphics(saved);
            spriteSheets[2].setPalette(0);
         }

         // State 2 is left out so that boardDirty is still set when case 2 runs. That case
         // redraws a narrower clipped panel and clears the flag itself. Clearing it here at 205
         // would stop that redraw.
         if (boardDirty && gameState != 2) {
            if (players[currentPlayer].isHuman(gameMode)) {
               if (gameMode == 1) {
                  spriteSheets[11].drawFrame(screenGraphics, 9, 1, 122, 0);
               } else {
                  spriteSheets[11].drawFrame(screenGraphics, 2, 1, 122, 0);
               }

               // The back-buffer clip is reset to the full 128x160 screen before the score list is
               // drawn.
               screenGraphics.setClip(0, 0, Layout.SCREEN_WIDTH, 160);
               this.drawPieceTray(0);
            } else if (!players[currentPlayer].isHuman(gameMode)) {
               Graphics target = screenGraphics;
               if (gameMode == 1) {
                  spriteSheets[11].drawFrame(target, 9, 1, 122, 0);
               } else {
                  spriteSheets[11].drawFrame(target, 2, 1, 122, 0);
               }

               // In team mode 3 the partner of the human is index (boardColor+2)%4. Message 159
               // replaces 160 only on the partner's turn.
               if (gameMode == 3 && players[currentPlayer].index == (boardColor + 2) % 4) {
                  spriteSheets[2].drawString(target, getString(159), 64, 121, 17);
               } else {
                  spriteSheets[2].drawString(target, getString(160), 64, 121, 17);
               }

               spriteSheets[2].drawString(target, getString(161), 64, 130, 17);
            }

            this.drawTurnIndicator(screenGraphics);
            boardDirty = false;
         }

         // With dirty bit 8 set, the countdown is drawn into the back buffer before the copy, and
         // bit 8 is cleared. Without it, the countdown goes straight onto the screen after the
         // copy. A turnTimeLimit of 70 hides it in both paths.
         if ((dirtyFlags & 8) == 0) {
            currentGraphics.drawImage(background, 0, 0, 0);
            if (turnTimeLimit != 70) {
               this.drawCountdown();
            }
         } else {
            Graphics saved = currentGraphics;
            this.setGraphics(screenGraphics);
            if (turnTimeLimit != 70) {
               this.drawCountdown();
            }

            this.setGraphics(saved);
            dirtyFlags &= ~8;
            currentGraphics.drawImage(background, 0, 0, 0);
         }

         // The name is drawn straight onto the screen after the back buffer is copied, so it is
         // redrawn every frame over the HUD.
         drawText(2, playerNames[players[currentPlayer].index], 18, 106, 30, 10, true, 4);
         this.drawTurnIndicator(currentGraphics);
      }

      switch(gameState) {
      case 0: {
         int introFrames = 30;
         // Story mode sets the intro length to 0, which skips the title card and goes directly to
         // the animation.
         if (multiplayerMode) {
            introFrames = 0;
         }

         if (paintCount < introFrames && (gameMode == 2 || gameMode == 3)) {
            spriteSheets[17].drawFrame(currentGraphics, 8, 3, 31, 0);
            spriteSheets[18].drawFrame(currentGraphics, 13, 5, 20, 0);
            spriteSheets[2].setPalette(0);
            spriteSheets[2].drawString(currentGraphics, getString(42), 64, 31, 3);
            String title = "";
            if (gameMode == 2) {
               if (soundPending) {
                  play(1, -1, false);
               }

               title = getString(78);
            } else if (gameMode == 3) {
               if (soundPending) {
                  play(1, -1, false);
               }

               title = getString(79);
            }

            // The teammate is two seats on, so human 1 is shown with partner 3.
            String teams = defaultLabels[boardColor] + " " + getString(165) + " " + defaultLabels[(boardColor + 2) % 4];
            spriteSheets[2].setPalette(0);
            spriteSheets[2].drawString(currentGraphics, title, 64, 65, 3);
            spriteSheets[2].drawString(currentGraphics, teams, 64, 80, 3);
         } else if (paintCount < introFrames && (gameMode == 0 || gameMode == 1)) {
            spriteSheets[8].setPalette(boardColor);
            if (gameMode == 1) {
               if (soundPending) {
                  play(1, -1, false);
               }
            } else if (soundPending) {
               play(1, -1, false);
            }

            spriteSheets[18].drawFrame(currentGraphics, 7, 6, 31, 0);
            spriteSheets[2].setPalette(0);
            spriteSheets[2].drawString(currentGraphics, getString(42), 64, 48, 3);
            String title = getString(77);
            String name = defaultLabels[boardColor];
            spriteSheets[2].setPalette(0);
            spriteSheets[2].drawString(currentGraphics, title, 64, 65, 3);
            spriteSheets[2].drawString(currentGraphics, name, 64, 80, 3);
         } else {
            if (soundPending && multiplayerMode) {
               play(1, -1, false);
            }

            animPlayers[6].draw();
         }

         // soundPending is consumed whichever branch ran, so the cue plays at most once per intro.
         soundPending = false;
         break;
      }
      case 1:
         if (inputMode == 0 || inputMode == 1) {
            int cornerCount = players[currentPlayer].grid.cornerCount;
            int pieceIndex = players[currentPlayer].current;
            Unit piece = null;
            // A currentPiece of -1 means no piece is active, and then the line update is skipped.
            if (pieceIndex != -1) {
               piece = players[currentPlayer].cells[pieceIndex];
            }

            if (piece != null) {
               for(int line = 0; line < cornerCount; ++line) {
                  players[currentPlayer].grid.drawPiece(line, piece);
               }
            }
         }

         // This draws the score list only once, and only when currentPiece is in 0..20. The clip
         // covers y 51 to 160.
         for(int pieceIndex = 0; pieceIndex < 21; ++pieceIndex) {
            if (players[currentPlayer].current == pieceIndex) {
               setClipRect(0, 51, Layout.SCREEN_WIDTH, 109);
               this.drawPieceTray(pieceIndex);
            }
         }

         spriteSheets[13].setPalette(players[currentPlayer].index);
         if (gameMode == 1) {
            spriteSheets[14].setPalette(players[currentPlayer].index - 4);
         }

         if (animTimer < 16 && players[currentPlayer].placedCount >= 1) {
            // The value flips every 4 frames: frames 0–3 give 0 and frames 4–7 give 1. Layer 1
            // therefore alternates between 0 and 2, and layer 2 between 0 and 1.
            int blink = paintCount / 4 % 2;

            for(int cleared = 0; cleared < players[currentPlayer].placedCount; ++cleared) {
               players[currentPlayer].cells[players[currentPlayer].placedTypes[cleared]].drawWithEdges(1, blink << 1, players[currentPlayer].grid);
               players[currentPlayer].cells[players[currentPlayer].placedTypes[cleared]].drawWithEdges(2, blink, players[currentPlayer].grid);
            }
         }
         break;
      case 2: {
         if (inputMode == 0 || inputMode == 1) {
            int cornerCount = players[currentPlayer].grid.cornerCount;
            int pieceIndex = players[currentPlayer].current;
            Unit piece = players[currentPlayer].cells[pieceIndex];

            for(int line = 0; line < cornerCount; ++line) {
               players[currentPlayer].grid.drawPiece(line, piece);
            }
         }

         Unit piece;
         if ((piece = players[currentPlayer].getSelectedUnit()) != null) {
            if (gameMode == 1) {
               spriteSheets[14].setPalette(players[currentPlayer].index - 4);
            } else {
               spriteSheets[13].setPalette(players[currentPlayer].index);
            }

            piece.drawWithEdges(1, 2, players[currentPlayer].grid);
            if (piece.fits(players[currentPlayer].grid)) {
               piece.drawWithEdges(0, 1, players[currentPlayer].grid);
               Unit current = players[currentPlayer].cells[players[currentPlayer].current];
               int block = 0;

               while(true) {
                  if (block >= current.pointCount) {
                     break;
                  }

                  // Each entry of offsets holds blockCount x,y pairs per rotation, stored one
                  // rotation after another. For blockCount 4, rotation 1 and block 2, x is at
                  // 1*8+4 = 12 and y is at 13.
                  int cellX = current.x + current.offsets[current.direction][current.frame * (current.pointCount << 1) + (block << 1)];
                  int cellY = current.y + current.offsets[current.direction][current.frame * (current.pointCount << 1) + (block << 1) + 1];
                  // The first block that lands on a cell with this value plays the landing sound.
                  // The sound plays only once, because landSoundPlayed stays set until the piece
                  // is unblocked at 370. Setting moveSoundPlayed as well keeps the move sound at
                  // 372 silent while it stays set.
                  if (players[currentPlayer].grid.getType(cellX, cellY) == 50331648) {
                     if (!landSoundPlayed) {
                        play(1, 9, false);
                        landSoundPlayed = true;
                        moveSoundPlayed = true;
                     }
                     break;
                  }

                  ++block;
               }
            } else {
               landSoundPlayed = false;
               if (!moveSoundPlayed) {
                  play(1, 7, false);
                  moveSoundPlayed = true;
               }

               spriteSheets[13].setPalette(players[currentPlayer].index);
               if (gameMode == 1) {
                  spriteSheets[14].setPalette(players[currentPlayer].index - 4);
               }

               if (flashTimer > 0) {
                  if (gameMode == 1) {
                     piece.drawWithEdges(27, 0, players[currentPlayer].grid);
                  } else {
                     piece.drawWithEdges(4, 0, players[currentPlayer].grid);
                  }
               } else if (gameMode == 1) {
                  // In duel mode the outline is shown for 10 frames out of every 20, while the
                  // body at 392 stays steady.
                  if (paintCount % 20 < 10) {
                     piece.drawWithEdges(1, 2, players[currentPlayer].grid);
                  }

                  piece.drawWithEdges(0, 1, players[currentPlayer].grid);
               } else {
                  piece.drawWithEdges(1, 2, players[currentPlayer].grid);
                  piece.drawWithEdges(0, 1, players[currentPlayer].grid);
               }
            }
         }

         // && binds tighter than ||. Outside the tutorial the preview always shows. Inside it, the
         // preview is hidden on steps 5, 9, 16 and 17.
         if (!tutorialActive || tutorialStep != 5 && tutorialStep != 9 && tutorialStep != 16 && tutorialStep != 17) {
            spriteSheets[13].setPalette(players[currentPlayer].index);
            // The preview frame is shape*8+state, so each shape owns 8 consecutive frames. Shape 2
            // in state 3 gives frame 19. A state of 8 or more would run into the next shape's
            // frames.
            int previewFrame = (piece.type << 3) + piece.direction;
            spriteSheets[13].drawFrame(currentGraphics, previewFrame, Metrics.PREVIEW_X, 136, 0);
            if (isKeyDown(17)) {
               spriteSheets[5].drawFrame(currentGraphics, 3, 6, 138, 0);
            }

            if (isKeyDown(16)) {
               spriteSheets[5].drawFrame(currentGraphics, 1, 6, 136, 0);
            }

            if (isKeyDown(6)) {
               spriteSheets[5].drawFrame(currentGraphics, 2, 6, 133, 0);
            }
         }

         if (boardDirty) {
            // The clip is limited to the bottom strip from x 1..127 and y 122..160, so the panel
            // redraw cannot touch the board. The full clip is restored afterwards.
            screenGraphics.setClip(1, 122, 126, 38);
            spriteSheets[11].drawFrame(screenGraphics, 2, 1, 122, 0);
            this.drawTurnIndicator(screenGraphics);
            screenGraphics.setClip(0, 0, Layout.SCREEN_WIDTH, 160);
            boardDirty = false;
         }

         // The control legend is drawn into the back buffer once and then the flag is cleared. It
         // is not redrawn per frame.
         if (componentsBelye) {
            spriteSheets[5].drawFrame(screenGraphics, 11, 6, 138, 0);
            spriteSheets[5].drawFrame(screenGraphics, 10, 6, 136, 0);
            spriteSheets[5].drawFrame(screenGraphics, 12, 6, 133, 0);
            spriteSheets[2].setPalette(2);
            spriteSheets[2].drawString(screenGraphics, getString(179), 21, 122, 0);
            spriteSheets[2].drawString(screenGraphics, getString(180), 21, 132, 0);
            spriteSheets[2].drawString(screenGraphics, getString(181), 21, 142, 0);
            spriteSheets[2].setPalette(0);
            componentsBelye = false;
         }
         break;
      }
      case 3:
         spriteSheets[13].setPalette(players[currentPlayer].index);
         if (gameMode == 1) {
            spriteSheets[14].setPalette(players[currentPlayer].index - 4);
         }

         if (gameMode == 1) {
            spriteSheets[14].setPalette(players[currentPlayer].index - 4);
         }

         if (animTimer < 16 && players[currentPlayer].placedCount >= 1) {
            int blink = paintCount / 4 % 2;

            for(int cleared = 0; cleared < players[currentPlayer].placedCount; ++cleared) {
               players[currentPlayer].cells[players[currentPlayer].placedTypes[cleared]].drawWithEdges(1, blink << 1, players[currentPlayer].grid);
               players[currentPlayer].cells[players[currentPlayer].placedTypes[cleared]].drawWithEdges(2, blink, players[currentPlayer].grid);
            }
         }
         break;
      case 4:
         spriteSheets[13].setPalette(players[currentPlayer].index);
         if (gameMode == 1) {
            spriteSheets[14].setPalette(players[currentPlayer].index - 4);
         }

         if (!players[currentPlayer].isHuman(gameMode)) {
            // Each bonus plays for 16 frames and each new achievement for 32, as state 4 waits.
            this.drawPlacementResult(10, 0, 16 * bonusAnimCount, 32 * achievementCount);
            break;
         }

         this.drawPlacementResult(5, 0, 16 * bonusAnimCount, 32 * achievementCount);
         break;
      case 5: {
         spriteSheets[18].drawFrame(currentGraphics, 8, 4, 31, 0);
         animPlayers[38].setPosition(Metrics.RESULT_ANIM_X, 65);
         // The result animation plays through once. After that a looping sequence is chosen: 0 for
         // a team win, 4 for a draw, and 2 otherwise. Mode 3 always uses 2.
         if (!animPlayers[38].isDone()) {
            animPlayers[38].update();
            animPlayers[38].draw();
         } else if (gameMode != 3) {
            if (hasWinner) {
               animPlayers[38].setSequence(0, -1);
            } else if (isDraw) {
               animPlayers[38].setSequence(4, -1);
            } else {
               animPlayers[38].setSequence(2, -1);
            }
         } else {
            animPlayers[38].setSequence(2, -1);
         }

         String resultText;
         if (multiplayerMode) {
            if (gameMode == 3) {
               resultText = playerNames[players[focusedPlayer].index] + "/" + playerNames[(players[focusedPlayer].index + 2) % 4];
            } else {
               resultText = playerNames[players[focusedPlayer].index];
            }
         } else if (hasWinner) {
            if (gameMode == 3) {
               // Boards with even index form team 1 and odd ones team 2. Index 2 gives team 1 and
               // index 3 gives team 2.
               int team = players[focusedPlayer].index % 2 == 0 ? 1 : 2;
               resultText = getString(188) + " " + team;
            } else {
               resultText = "";
            }
         } else if (gameMode == 2) {
            resultText = getString(colorNameIds[players[focusedPlayer].index]) + "/" + getString(colorNameIds[(players[focusedPlayer].index + 2) % 4]);
         } else if (gameMode == 3) {
            int team = players[focusedPlayer].index % 2 == 0 ? 1 : 2;
            resultText = getString(188) + " " + team;
         } else {
            // Duel names are indexed from board index minus 4, matching the colour offset at 116.
            resultText = getString(gameMode == 1 ? altNameIds[players[focusedPlayer].index - 4] : colorNameIds[players[focusedPlayer].index]);
         }

         // A draw always blanks the winner text, overriding every branch above.
         if (isDraw) {
            resultText = "";
         }

         spriteSheets[2].drawString(currentGraphics, resultText, 64, 82, 3);
         if (isBlinkOn()) {
            spriteSheets[2].drawString(currentGraphics, getString(39), Metrics.PROMPT_X, 90, 17);
         }
         break;
      }
      case 6:
         drawBoard(13, frameIndex);
         currentGraphics.setClip(0, 0, Layout.SCREEN_WIDTH, 160);
         if (turnTimeLimit != 70) {
            this.drawCountdown();
         }

         componentsBelye = false;
         break;
      case 7: {
         String name = playerNames[players[currentPlayer].index];
         if (!multiplayerMode && players[currentPlayer].isHuman(gameMode)) {
            name = profileName;
         }

         if (multiplayerMode) {
            name = " " + playerNames[players[currentPlayer].index] + "\n" + defaultLabels[players[currentPlayer].index];
         }

         this.drawResultScreen(getString(104), name, 6, 30, 30);
         break;
      }
      case 8:
         if (!multiplayerMode && players[currentPlayer].isHuman(gameMode)) {
            String name = profileName;
            this.drawResultScreen(getString(94), name, 6, 30, 30);
         }

         if (multiplayerMode) {
            String name = playerNames[players[currentPlayer].index];
            String title = defaultLabels[players[currentPlayer].index];
            this.drawResultScreen(getString(94), name, 6, 30, 25);
            spriteSheets[2].drawString(currentGraphics, title, 64, 86, 3);
         }
         break;
      case 9: {
         String name = playerNames[players[currentPlayer].index];
         if (!multiplayerMode && players[currentPlayer].isHuman(gameMode)) {
            name = profileName;
         }

         this.drawPromptScreen(name, 162, 6, 30);
         break;
      }
      case 10: {
         boolean firstSelected = false;
         boolean thirdSelected = false;
         boolean fourthSelected = false;
         boolean secondSelected = false;
         // Dirty bit 4 composes the static help page into the back buffer only once. The selection
         // highlight below is drawn over the copied page every frame.
         if ((dirtyFlags & 4) != 0) {
            Graphics saved = currentGraphics;
            this.setGraphics(screenGraphics);
            spriteSheets[18].drawFrame(currentGraphics, 11, 6, 15, 0);
            spriteSheets[18].drawFrame(currentGraphics, 13, 4, 13, 0);
            spriteSheets[2].drawString(currentGraphics, getString(15), 12, 25, 6);
            String help = getString(16);
            if (gameMode == 2) {
               help = getString(17);
            }

            angleText3 = spriteSheets[2].wrapText(help, 112);
            spriteSheets[2].drawString(currentGraphics, angleText3, 64, 50, 3);
            if (gameMode == 1) {
               spriteSheets[6].drawFrame(currentGraphics, 13, 35, 63, 0);
            } else if (gameMode == 2) {
               spriteSheets[6].drawFrame(currentGraphics, 14, 35, 63, 0);
            } else {
               spriteSheets[6].drawFrame(currentGraphics, 12, 35, 63, 0);
            }

            dirtyFlags &= ~4;
            this.setGraphics(saved);
         }

         currentGraphics.drawImage(background, 0, 0, 0);
         // Options 0 to 3 map to frames 22, 23, 24 and 21. Any other value draws no highlight.
         if (startColor == 0) {
            firstSelected = true;
         } else if (startColor == 1) {
            secondSelected = true;
         } else if (startColor == 2) {
            thirdSelected = true;
         } else if (startColor == 3) {
            fourthSelected = true;
         }

         if (firstSelected) {
            spriteSheets[6].drawFrame(currentGraphics, 22, 35, 63, 0);
         }

         if (thirdSelected) {
            spriteSheets[6].drawFrame(currentGraphics, 24, 35, 63, 0);
         }

         if (fourthSelected) {
            spriteSheets[6].drawFrame(currentGraphics, 21, 35, 63, 0);
         }

         if (secondSelected) {
            spriteSheets[6].drawFrame(currentGraphics, 23, 35, 63, 0);
         }
         break;
      }
      case 11:
         if (gameMode == 2) {
            if (soundPending) {
               play(1, -1, false);
            }
         } else if (gameMode == 3) {
            if (soundPending) {
               play(1, -1, false);
            }
         } else if (gameMode == 1) {
            if (soundPending) {
               play(1, -1, false);
            }
         } else if (gameMode == 0 && soundPending) {
            play(1, -1, false);
         }

         this.drawColorReveal();
         // The pending sound is played for every sub-mode 0–3 and then consumed, so the menu cue
         // plays only once.
         soundPending = false;
         break;
      case 12:
         this.drawPromptScreen(getString(233), 230, 6, 30);
         break;
      default:
         break;
      }

      // tutorial overlay on the human player's turn
      if (tutorialActive && gameState != 4) {
         // The overlay only appears while the human's own board is current, and never in state 4.
         // The font colour is saved here and restored at 752, because several steps change it.
         int player = players[currentPlayer].index;
         if (player == boardColor) {
            // This value is passed to setColor as a 0xRRGGBB colour for the message panels.
            int background = 2713021;
            currentGraphics.setColor(background);
            int savedColor = spriteSheets[2].getPalette();
            spriteSheets[2].setPalette(-1);
            if (tutorialStep == 1) {
               setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
               currentGraphics.fillRect(2, 0, 124, 100);
               spriteSheets[2].setPalette(0);
               spriteSheets[2].drawString(currentGraphics, getString(166), 64, 10, 3);
               angleText3 = spriteSheets[2].wrapText(getString(167), 108);
               spriteSheets[2].drawString(currentGraphics, angleText3, 64, 57, 3);
               // paintCount/5%n cycles through n frames, holding each one for 5 ticks. With n 2
               // the frames are 0,0,0,0,0,1,1,1,1,1.
               spriteSheets[40].drawFrame(currentGraphics, 0, paintCount / 5 % 2, 107, 87, 0);
            } else if (tutorialStep == 2) {
               setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
               currentGraphics.fillRect(2, 0, 124, 75);
               angleText3 = spriteSheets[2].wrapText(getString(168) + getString(169), 108);
               spriteSheets[2].drawString(currentGraphics, angleText3, 64, 40, 3);
               spriteSheets[40].drawFrame(currentGraphics, 16, paintCount / 5 % 3, 11, 120, 0);
               spriteSheets[40].drawFrame(currentGraphics, 18, paintCount / 5 % 3, 0, 131, 0);
               spriteSheets[40].drawFrame(currentGraphics, 19, paintCount / 5 % 3, 21, 131, 0);
               spriteSheets[40].drawFrame(currentGraphics, 17, paintCount / 5 % 3, 11, 141, 0);
            } else if (tutorialStep == 3) {
               setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
               currentGraphics.fillRect(2, 0, 124, 75);
               angleText3 = spriteSheets[2].wrapText(getString(168) + getString(169), 108);
               spriteSheets[2].drawString(currentGraphics, angleText3, 64, 40, 3);
            } else if (tutorialStep != 4) {
               if (tutorialStep == 5) {
                  this.drawMessage(170, 2, true);
                  if (gameMode == 1) {
                     spriteSheets[40].drawFrame(currentGraphics, 2, paintCount / 5 % 3, 48, 93, 3);
                  } else {
                     spriteSheets[40].drawFrame(currentGraphics, 2, paintCount / 5 % 3, 25, 70, 0);
                  }
               } else if (tutorialStep == 6) {
                  this.drawMessage(171, 2, false);
                  spriteSheets[40].drawFrame(currentGraphics, 3, paintCount / 5 % 4, 60, 47, 0);
                  spriteSheets[40].drawFrame(currentGraphics, 4, paintCount / 5 % 4, 36, 70, 0);
                  spriteSheets[40].drawFrame(currentGraphics, 5, paintCount / 5 % 4, 82, 70, 0);
                  spriteSheets[40].drawFrame(currentGraphics, 6, paintCount / 5 % 4, 60, 89, 0);
                  spriteSheets[40].drawFrame(currentGraphics, 7, paintCount / 5 % 4, 39, 50, 0);
                  spriteSheets[40].drawFrame(currentGraphics, 8, paintCount / 5 % 4, 79, 50, 0);
                  spriteSheets[40].drawFrame(currentGraphics, 9, paintCount / 5 % 4, 39, 86, 0);
                  spriteSheets[40].drawFrame(currentGraphics, 10, paintCount / 5 % 4, 79, 86, 0);
               } else if (tutorialStep == 7) {
                  this.drawMessage(171, 2, false);
               } else if (tutorialStep == 8) {
                  currentGraphics.setColor(background);
                  setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
                  angleText3 = spriteSheets[2].wrapText(getString(171), 108);
               } else if (tutorialStep == 9) {
                  this.drawMessage(172, 2, false);
                  spriteSheets[40].drawFrame(currentGraphics, 1, paintCount / 5 % 2, 55, 80, 0);
               } else if (tutorialStep == 10) {
                  currentGraphics.setColor(2713021);
                  angleText3 = spriteSheets[2].wrapText(getString(173), 108);
                  setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
                  currentGraphics.fillRect(2, 0, 124, 56);
                  currentGraphics.fillRect(2, 15, 124, 114);
                  spriteSheets[2].setPalette(-1);
                  spriteSheets[2].drawString(currentGraphics, angleText3, 64, 42, 3);
                  spriteSheets[2].reset();
                  if (isBlinkOn()) {
                     spriteSheets[40].drawFrame(currentGraphics, 0, paintCount / 5 % 2, 107, 127, 0);
                  }

                  spriteSheets[2].setPalette(2);
                  // The two choices take turns animating, each for 15 of every 30 frames. The idle
                  // one is held on frame 2.
                  if (paintCount % 30 < 15) {
                     spriteSheets[40].drawFrame(currentGraphics, 11, paintCount / 5 % 3, 25, 63, 0);
                     spriteSheets[2].drawString(currentGraphics, getString(229), 35, 123, 3);
                     spriteSheets[40].drawFrame(currentGraphics, 12, 2, 80, 63, 0);
                     spriteSheets[2].drawString(currentGraphics, getString(228), 90, 123, 3);
                  } else {
                     spriteSheets[40].drawFrame(currentGraphics, 11, 2, 25, 63, 0);
                     spriteSheets[2].drawString(currentGraphics, getString(229), 35, 123, 3);
                     spriteSheets[40].drawFrame(currentGraphics, 12, paintCount / 5 % 3, 80, 63, 0);
                     spriteSheets[2].drawString(currentGraphics, getString(228), 90, 123, 3);
                  }

                  spriteSheets[2].setPalette(0);
               } else if (tutorialStep == 11) {
                  this.drawMessage(174, 2, false);
               } else if (tutorialStep == 12) {
                  this.drawMessage(174, 2, false);
               } else if (tutorialStep == 13) {
                  this.drawMessage(175, 2, false);
                  spriteSheets[40].drawFrame(currentGraphics, 13, paintCount / 5 % 2, 45, 75, 0);
               } else if (tutorialStep == 14) {
                  this.drawMessage(176, 2, false);
                  spriteSheets[40].drawFrame(currentGraphics, 14, paintCount / 5 % 2, 45, 75, 0);
               } else if (tutorialStep == 15) {
                  this.drawMessage(177, 2, false);
                  spriteSheets[40].drawFrame(currentGraphics, 15, paintCount / 5 % 2, 45, 75, 0);
               } else if (tutorialStep == 16) {
                  this.drawMessage(178, 2, true);
               }
            }

            spriteSheets[2].setPalette(savedColor);
         }
      }
   }


    /**
     * Draws count copies of one frame, stepping along x, y or both (a diagonal). A count of 0 or
     * less draws nothing.
     */
    private static void drawSpriteRow(int x, int y, int frame, int step, boolean stepX, boolean stepY, int count) {
        int px = x;
        int py = y;
        for (int k = 0; k < count; k++) {
            spriteSheets[29].drawFrame(currentGraphics, frame, px, py, 0);
            if (stepX) px += step;
            if (stepY) py += step;
        }
    }

    // Determines the leading player or team (or a tie) and records a new best score.
    private static void decideWinner() {
        hasWinner = false;
        isDraw = false;
        focusedPlayer = 0;
        if (gameMode == 1) {
            if (players[0].totalScore > players[1].totalScore) {
                focusedPlayer = 0;
            } else if (players[0].totalScore == players[1].totalScore) {
                isDraw = true;
            } else {
                focusedPlayer = 1;
            }
            if (((players[0].isHuman(gameMode)) && (focusedPlayer == 0)) || ((players[1].isHuman(gameMode)) && (focusedPlayer == 1))) {
                hasWinner = true;
            }
            if (isDraw) {
                hasWinner = false;
            }
        }
        if (gameMode == 0) {
            for (int i = 0; i < players.length; i++) {
                // With <= the last player holding the top count wins the scan. Any other player
                // with the same count then marks a tie.
                if (players[focusedPlayer].totalScore <= players[i].totalScore) {
                    focusedPlayer = i;
                }
            }
            for (int i = 0; i < players.length; i++) {
                if ((i != focusedPlayer) && (players[focusedPlayer].totalScore == players[i].totalScore)) {
                    isDraw = true;
                }
            }
            if (players[focusedPlayer].isHuman(0)) {
                hasWinner = true;
            }
            if (isDraw) {
                hasWinner = false;
            }
        }
        // Modes 2 and 3 score seats 0 and 2 against seats 1 and 3. focusedPlayer then names the
        // team (0 or 1), not a seat.
        if (gameMode == 2 || gameMode == 3) {
            int sumA = players[0].totalScore + players[2].totalScore;
            int sumB = players[1].totalScore + players[3].totalScore;
            if (sumA > sumB) {
                focusedPlayer = 0;
                if ((players[0].isHuman(gameMode)) || (players[2].isHuman(gameMode))) {
                    hasWinner = true;
                }
            } else if (sumA == sumB) {
                isDraw = true;
            } else {
                focusedPlayer = 1;
                if ((players[1].isHuman(gameMode)) || (players[3].isHuman(gameMode))) {
                    hasWinner = true;
                }
            }
            // A tie never leaves a winner.
            if (isDraw) {
                hasWinner = false;
            }
        }
        if (multiplayerMode) {
            hasWinner = false;
        }
        if (missionMode) {
            if (gameMode != 2) {
                for (int i = 0; i < players.length; i++) {
                    // Best scores are stored per board cell as cursorRow * 5 + column. For
                    // example, row 2, column 3 is entry 13. Only the first human player
                    // is checked, and the game is saved only when that player's count beats
                    // the record.
                    if ((players[i].isHuman(gameMode)) && (players[i].totalScore > bestScores[(cursorRow * 5) + column])) {
                        bestScores[(cursorRow * 5) + column] = players[i].totalScore;
                        saveSettings();
                        return;
                    }
                }
            } else {
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isHuman(gameMode)) {
                        // team score: the player plus the partner two seats away
                        int pairSum;
                        // For example, seat 3 pairs with seat (3 + 2) % 4 = 1.
                        if ((pairSum = players[i].totalScore + players[(i + 2) % 4].totalScore) > bestScores[(cursorRow * 5) + column]) {
                            bestScores[(cursorRow * 5) + column] = pairSum;
                        }
                        // In team mode the game is saved even when the record is not beaten.
                        saveSettings();
                        return;
                    }
                }
            }
        }
    }

    private static void startTimer() {
        startTime = System.currentTimeMillis();
        elapsedMs = 0L;
        turnTimerRunning = true;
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
        turnTimerRunning = false;
    }

    private static void drawTimerBar(int y) {
        currentGraphics.setColor(701951);
        drawRectCurrent(74, y - 2, 41, 11);
        currentGraphics.setColor(16580614);
        fillRectCurrent(75, y - 1, 40, 10);
        currentGraphics.setColor(18431);
        // turnTimeLimit from 10 to 70 fills 0 to 40 px. For example, 40 fills 20 px.
        fillRectCurrent(75, y - 1, (40 * (turnTimeLimit - 10)) / 60, 10);
    }

    // Remaining-time bar; blinks during the last ten seconds.
    private static void drawCountdown() {
        // Once the time left is below 10 s, the colours swap every 5 frames. Once time is over,
        // the colour set before this call is kept.
        if (turnTimeLimit - (elapsedMs / 1000L) >= 10L) {
            currentGraphics.setColor(12353536);
        } else if (turnTimeLimit - (elapsedMs / 1000L) >= 0L) {
            if (paintCount % 10 >= 5) {
                currentGraphics.setColor(12353536);
            } else {
                currentGraphics.setColor(16777215);
            }
        }
        drawRectCurrent(32, 154, 65, 4);
        currentGraphics.setColor(0);
        drawLine(33, 155, 96, 155);
        drawLine(33, 156, 96, 156);
        drawLine(33, 157, 96, 157);
        int percent;
        // elapsedMs / 10 is in hundredths of a second, so this gives the percentage of time left.
        // For example, with a limit of 60 and 15000 ms gone, (6000 - 1500) / 60 = 75, and the bar
        // is 75 * 63 / 100 = 47 px long.
        if ((percent = (int) (turnTimeLimit * 100 - elapsedMs / 10L) / turnTimeLimit) <= 0) {
            percent = 0;
        }
        if (percent == 100) {
            currentGraphics.setColor(16777215);
        }
        if (turnTimeLimit - (elapsedMs / 1000L) >= 10L) {
            currentGraphics.setColor(16777215);
        } else if (turnTimeLimit - (elapsedMs / 1000L) >= 0L) {
            if (paintCount % 10 >= 5) {
                currentGraphics.setColor(16777215);
            } else {
                currentGraphics.setColor(9441296);
            }
        }
        drawLine(33, 155, 33 + ((percent * 63) / 100), 155);
        drawLine(33, 156, 33 + ((percent * 63) / 100), 156);
        drawLine(33, 157, 33 + ((percent * 63) / 100), 157);
    }

    public static void drawBufferedTurnIndicator() {
        drawTurnIndicator(screenGraphics);
    }

    private static void drawTurnIndicator(Graphics graphics) {
        int white = 16777215;
        graphics.setColor(white);
        // The two triangles form a diamond centred at (9,108), 16 px wide and tall.
        graphics.fillTriangle(9, 100, 1, 108, 9, 116);
        graphics.fillTriangle(9, 100, 17, 108, 9, 116);
        // In mode 1 only two player colours are used, picked by currentPlayer % 2.
        if (gameMode == 1) {
            spriteSheets[8].setPalette(players[currentPlayer % 2].index);
        } else {
            spriteSheets[8].setPalette(players[currentPlayer].index);
        }
        spriteSheets[8].drawFrame(graphics, 9 + seatAvatars[currentPlayer], 8, 108, 0);
    }

    private static void drawResultScreen(String line1, String line2, int unusedX, int unusedY, int lineY) {
        spriteSheets[2].setPalette(0);
        spriteSheets[18].drawFrame(currentGraphics, 7, 6, 37, 0);
        spriteSheets[2].drawString(currentGraphics, line1, 64, 60, 3);
        spriteSheets[2].drawString(currentGraphics, line2, 64, lineY + 48, 3);
        if (isBlinkOn()) {
            spriteSheets[2].drawString(currentGraphics, getString(39), Metrics.PROMPT_X, 94, 17);
        }
    }

    private static void drawPromptScreen(String text, int messageId, int unusedX, int unusedY) {
        spriteSheets[2].setPalette(1);
        spriteSheets[18].drawFrame(currentGraphics, 7, 6, 30, 0);
        spriteSheets[2].drawString(currentGraphics, text, 60, 39, 3);
        spriteSheets[2].setPalette(0);
        currentText = spriteSheets[2].wrapText(getString(messageId), 100);
        spriteSheets[2].drawString(currentGraphics, currentText, 60, 58, 3);
        // The marker sits on the chosen option, with options 12 px apart. For example, dialogChoice
        // 1 puts it at y 85, next to the option drawn at 80.
        spriteSheets[18].drawFrame(currentGraphics, 14, 36, 73 + (dialogChoice * 12), 0);
        spriteSheets[2].drawString(currentGraphics, getString(61), 64, 80, 3);
        spriteSheets[2].drawString(currentGraphics, getString(62), 64, 92, 3);
    }

    private static void updateLabels(String humanName) {
        // The labels start from the defaults, and each seat is then overwritten.
        for (int i = 0; i < 6; i++) {
            playerNames[i] = defaultLabels[i];
        }
        for (int i = 0; i < players.length; i++) {
            // Colours 4 to 7 belong to the same seats as 0 to 3.
            if ((boardColor == i) || (boardColor == i + 4)) {
                if (gameMode == 2) {
                    playerNames[i] = humanName;
                } else if (gameMode == 1) {
                    playerNames[boardColor] = humanName;
                } else {
                    playerNames[i] = humanName;
                }
            } else if (gameMode == 2) {
                // In team mode the partner two seats away also gets s.
                if ((i == boardColor + 2) || (i == boardColor - 2)) {
                    playerNames[i] = humanName;
                } else {
                    playerNames[i] = getString(colorNameIds[i]);
                }
            } else if (gameMode == 1) {
                playerNames[i] = getString(altNameIds[i]);
            } else {
                playerNames[i] = getString(colorNameIds[i]);
            }
        }
    }

    /**
     * This plays the post-move sequence frame by frame. Frame 0 undoes the last cell, then come
     * the placement animations, the pending-round animation and finally the achievement cards.
     */
    private void drawPlacementResult(int base, int unusedY, int span, int achievementFrames) {
        spriteSheets[13].setPalette(players[currentPlayer].index);
        if (gameMode == 1) {
            spriteSheets[14].setPalette(players[currentPlayer].index - 4);
        }
        players[currentPlayer].dropCell(0, resultFrame % 3);
        if (resultFrame == 0) {
            players[currentPlayer].drawLastPlaced();
        } else if (resultFrame < base + span && players[currentPlayer].isHuman(gameMode) && bonusAnimCount > 0) {
            setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
            int[] types = {0, 0, 0};
            int typeCount = 0;
            int scale = 5;
            // One cell is 5 px, or 7 px in mode 1.
            if (gameMode == 1) {
                scale = 7;
            }
            Unit unit = players[currentPlayer].getSelectedUnit();
            int px = CellGrid.offsetX + unit.x * scale;
            int py = CellGrid.offsetY + unit.y * scale;
            // The margin is half the widest of frames 0 to 3 plus 5 px. Clamping px to [margin,
            // 128 - margin] keeps any queued animation fully on a 128 px wide screen.
            int margin = spriteSheets[39].getWidth(0) / 2;
            for (int k = 1; k < 4; k++) {
                if (spriteSheets[39].getWidth(k) / 2 > margin) {
                    margin = spriteSheets[39].getWidth(k) / 2;
                }
            }
            margin += 5;
            if (px < margin) {
                px = margin;
            }
            if (px > Layout.SCREEN_WIDTH - margin) {
                px = Layout.SCREEN_WIDTH - margin;
            }
            if (blockedCornerCount > 0) {
                if (blockedCornerCount == 1) {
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
            if (playableGainBonus == 1) {
                types[typeCount] = 0;
            }
            // each queued animation plays for 16 frames
            if (resultFrame == 5) {
                animPlayers[39].setSequence(types[0], 1);
                animPlayers[39].setPosition(px, py);
                // Type 0 plays centred near the top of the screen rather than over the cell.
                if (types[0] == 0) {
                    animPlayers[39].setPosition(64, 35);
                }
            }
            // Each time another 16 frames have passed, the next queued animation type is started.
            // For example, with bonusAnimCount 2 the animations start at frames 5 and 21 and stop at
            // 37.
            if (resultFrame == 5 + (16 * (bonusAnimIndex + 1))) {
                bonusAnimIndex++;
                animPlayers[39].setSequence(types[bonusAnimIndex], 1);
                animPlayers[39].setPosition(px, py);
                if (types[bonusAnimIndex] == 0) {
                    animPlayers[39].setPosition(64, 35);
                }
            }
            if (resultFrame < 5 + (16 * bonusAnimCount)) {
                // The tone fires one frame after each animation starts.
                if (resultFrame == 5 + (16 * bonusAnimIndex) + 1) {
                    stopSound(1);
                    play(1, 13, false);
                }
                if (resultFrame < 5 + (16 * (bonusAnimIndex + 1))) {
                    animPlayers[39].update();
                    animPlayers[39].draw();
                }
            }
        } else if (resultFrame < base + (blockedCornerCount << 4) && !players[currentPlayer].isHuman(gameMode) && blockedCornerCount > 0) {
            Unit unit;
            if ((unit = players[currentPlayer].getSelectedUnit()) != null) {
                int scale = 5;
                if (gameMode == 1) {
                    scale = 7;
                }
                int px = CellGrid.offsetX + unit.x * scale;
                int py = CellGrid.offsetY + unit.y * scale;
                int halfWidth = spriteSheets[39].getWidth(2) / 2;
                if (px < halfWidth) {
                    px = halfWidth;
                }
                if (px > Layout.SCREEN_WIDTH - halfWidth) {
                    px = Layout.SCREEN_WIDTH - halfWidth;
                }
                if (blockedCornerCount > 0) {
                    if (resultFrame == 10) {
                        stopSound(1);
                        play(1, 13, false);
                        animPlayers[39].setSequence(1, 1);
                        animPlayers[39].setPosition(px, py);
                    }
                    animPlayers[39].update();
                    animPlayers[39].draw();
                }
            }
        } else if (resultFrame < base + span + achievementFrames && players[currentPlayer].isHuman(gameMode) && achievementCount > 0) {
            // slot counts frames since the achievement phase began. Each achievement shows for 32
            // frames (index = slot / 32), and its icon cycles through frames 0 to 9.
            int slot = resultFrame - (base + span);
            // Only achievements 0 to 5 are listed. achievementCount must be at least the number of
            // nonzero entries there, and extra must not exceed 32 * achievementCount, or index
            // runs past the arrays.
            int[] types = new int[achievementCount];
            int[] ids = new int[achievementCount];
            int count = 0;
            for (int k = 0; k < 6; k++) {
                if (achievedNew[k] != 0) {
                    types[count] = 2 - Rules.weights[k + 0];
                    ids[count] = k + 117;
                    count++;
                }
            }
            spriteSheets[18].drawFrame(currentGraphics, 11, 5, 17, 0);
            spriteSheets[18].drawFrame(currentGraphics, 13, 2, 10, 0);
            spriteSheets[2].drawString(currentGraphics, getString(80), 64, 21, 3);
            int index = slot / 32;
            spriteSheets[27].drawFrame(currentGraphics, types[index], slot % 10, 30, 30, 0);
            statusText = spriteSheets[2].wrapText(getString(ids[index]), 108);
            spriteSheets[2].drawString(currentGraphics, statusText, 64, 113, 3);
        } else {
            // This runs once the whole result sequence is over. It resets the achievement count
            // and the new-flags so the sequence is not repeated.
            achievementCount = 0;
            clearNewFlags();
        }
        // resultFrame is the frame clock for the whole sequence, and every phase above is keyed to
        // it.
        resultFrame++;
    }

    private void drawPieceTray(int selectedPiece) {
        int current = selectedPiece;
        int width = 0;
        // The page is picked against the previous piecePageSplit value, before it is refreshed from
        // cellIds[10] below. Page 0 holds items 0..piecePageSplit and page 1 holds items
        // piecePageSplit+1..20.
        if (current > piecePageSplit[currentPlayer]) {
            currentIndex = 1;
        } else {
            currentIndex = 0;
        }
        // When the page changes, the strip is cleared before redrawing.
        if (currentIndex != lastPiecePage) {
            spriteSheets[11].drawFrame(screenGraphics, 2, 1, 122, 0);
        }
        piecePageSplit[currentPlayer] = players[currentPlayer].cellIds[10];
        // Only items with timer 0 take up space. Each one adds its width plus a 3 px gap plus its
        // pieceGapExtra extra, and this total centres the row. For example, a width of 100 gives
        // startX = 14.
        for (int j = (current > piecePageSplit[currentPlayer]) ? (piecePageSplit[currentPlayer] + 1) : 0; j < ((current > piecePageSplit[currentPlayer]) ? 21 : (piecePageSplit[currentPlayer] + 1)); j++) {
            if (players[currentPlayer].cells[j].placedState == 0) {
                width += spriteSheets[15].getWidth(j) + 3 + pieceGapExtra[j];
            }
        }
        int startX = (Layout.SCREEN_WIDTH - width) / 2;
        for (int col = (current > piecePageSplit[currentPlayer]) ? (piecePageSplit[currentPlayer] + 1) : 0; col < ((current > piecePageSplit[currentPlayer]) ? 21 : (piecePageSplit[currentPlayer] + 1)); col++) {
            int itemWidth = spriteSheets[15].getX(col);
            int yShift;
            // Items past 10 are raised 11 px.
            if (col > 10) {
                yShift = 11;
            } else {
                yShift = 0;
            }
            spriteSheets[15].setPalette(players[currentPlayer].index);
            if (players[currentPlayer].cells[col].placedState == 0) {
                if (difficulty <= 1 && !players[currentPlayer].cells[col].active) {
                    spriteSheets[15].setPalette(6);
                }
                // At higher difficulty, item 19 is still greyed out if it is inactive while
                // missionMode is set.
                if (col == 19 && difficulty > 1 && missionMode && !players[currentPlayer].cells[col].active) {
                    spriteSheets[15].setPalette(6);
                }
                // The selected item is always redrawn with a highlight box. The others are redrawn
                // only after a page change or on the first call.
                if (current == col) {
                    spriteSheets[15].drawFrame(screenGraphics, col, startX - itemWidth, 127 - yShift, 0);
                    currentGraphics.setColor(16776621);
                    currentGraphics.drawRect(spriteSheets[15].getX(col) + startX - itemWidth, spriteSheets[15].getY(col) + 127 - yShift, spriteSheets[15].getWidth(col), spriteSheets[15].getHeight(col));
                } else if ((lastPiecePage != currentIndex) || firstMove) {
                    spriteSheets[15].drawFrame(screenGraphics, col, startX - itemWidth, 127 - yShift, 0);
                }
                startX += spriteSheets[15].getWidth(col) + 3 + pieceGapExtra[col];
            }
        }
        lastPiecePage = currentIndex;
        if (currentIndex == 1) {
            // (paintCount % 18) / 9 alternates between 0 and 1 every 9 frames, making the page
            // arrow blink.
            spriteSheets[17].drawFrame(currentGraphics, 6, (paintCount % 18) / 9, 64, 123, 0);
        } else {
            spriteSheets[17].drawFrame(currentGraphics, 5, (paintCount % 18) / 9, 64, 142, 0);
        }
        firstMove = false;
    }

    private static void drawEndAchievementCard(int cardIndex) {
        setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
        int[] types = new int[endAchievementCount];
        int[] ids = new int[endAchievementCount];
        int count = 0;
        // Achievements 6 to 36 are listed here. endAchievementCount must be at least the number of nonzero
        // entries in that range, and choice must be below that count.
        for (int k = 6; k <= 36; k++) {
            if (achievedNew[k] != 0) {
                types[count] = 2 - Rules.weights[k + 0];
                ids[count] = k + 117;
                count++;
            }
        }
        spriteSheets[18].drawFrame(currentGraphics, 11, 5, 22, 0);
        spriteSheets[18].drawFrame(currentGraphics, 13, 2, 15, 0);
        spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
        spriteSheets[2].drawString(currentGraphics, getString(163), 53, 26, 3);
        spriteSheets[27].drawFrame(currentGraphics, types[cardIndex], 0, 30, 34, 0);
        statusText = spriteSheets[2].wrapText(getString(ids[cardIndex]), 108);
        spriteSheets[2].drawString(currentGraphics, statusText, 64, 115, 3);
    }

    private static void drawMessage(int messageId, int unusedY, boolean showIcon) {
        currentGraphics.setColor(2713021);
        setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
        statusText = spriteSheets[2].wrapText(getString(messageId), 108);
        if (tutorialStep == 11 || tutorialStep == 12 || tutorialStep == 13 || tutorialStep == 14 || tutorialStep == 15 || tutorialStep == 16) {
            currentGraphics.fillRect(2, 0, 124, 50);
        } else {
            currentGraphics.fillRect(2, 0, 124, 50);
        }
        if (tutorialStep == 11 || tutorialStep == 12 || tutorialStep == 13 || tutorialStep == 14 || tutorialStep == 15 || tutorialStep == 16) {
            spriteSheets[2].drawString(currentGraphics, statusText, 64, 27, 3);
        } else {
            spriteSheets[2].drawString(currentGraphics, statusText, 64, 27, 3);
        }
        if (showIcon) {
            // The icon blinks, switching frame every 5 frames.
            spriteSheets[40].drawFrame(currentGraphics, 0, (paintCount / 5) % 2, 107, 48, 0);
        }
    }

    private static void drawColorReveal() {
        drawnPanelCount = 0;
        // These are (dx, dy) pairs for seats 0 to 3 around the centre (64,75). For example, seat 3
        // sits at (49,90).
        int[] offsets = {0, 0, 15, 15, 0, 30, -15, 15};
        // redraw the cached background once when flagged
        if ((dirtyFlags & 4) != 0) {
            // The title is drawn into screenGraphics, which holds the cached background.
            // currentGraphics is restored afterwards so later drawing goes to the frame again.
            Graphics savedGraphics = currentGraphics;
            setGraphics(screenGraphics);
            spriteSheets[18].drawFrame(currentGraphics, 11, 6, 15, 0);
            spriteSheets[18].drawFrame(currentGraphics, 13, 4, 13, 0);
            spriteSheets[2].drawString(currentGraphics, getString(15), 12, 25, 6);
            String text = getString(77);
            if (gameMode == 2) {
                text = getString(78);
            }
            statusText = spriteSheets[2].wrapText(text, Layout.SCREEN_WIDTH);
            spriteSheets[2].drawString(currentGraphics, statusText, 64, 40, 3);
            // Clearing the bit keeps the title from being redrawn every frame. The background
            // image is still blitted every frame below.
            dirtyFlags &= ~4;
            setGraphics(savedGraphics);
        }
        currentGraphics.drawImage(background, 0, 0, 0);
        if (animStep < 16) {
            if (gameMode == 2) {
                for (int i = 0; i < 4; i++) {
                    // In team mode both seats with the same parity as startColor are drawn, so
                    // the whole team shows.
                    if ((startColor == i % 2) || ((startColor % 2) == i % 2)) {
                        spriteSheets[35].setPalette(i);
                        spriteSheets[35].drawFrame(currentGraphics, 0, 0, 64 + offsets[i * 2], 75 + offsets[(i * 2) + 1], 0);
                    }
                }
            } else {
                for (int i = 0; i < 4; i++) {
                    if (startColor == i) {
                        spriteSheets[35].setPalette(i);
                        if (gameMode == 1) {
                            spriteSheets[35].setPalette(4 + (i % 2));
                        }
                        spriteSheets[35].drawFrame(currentGraphics, 0, 0, 64 + offsets[i * 2], 75 + offsets[(i * 2) + 1], 0);
                    }
                }
            }
        } else if (animStep < 24) {
            if (gameMode == 2) {
                spriteSheets[35].setPalette(startColor);
                // Seats move from their idle spot to the left target (34,65) over eight steps,
                // since (animStep-16)/4/2 reaches the full distance at animStep 24. For example,
                // seat 1 starts at x 79 and at animStep 20 is at 79 + (4*-15)/4/2 = 72, with
                // integer division truncating toward zero.
                spriteSheets[35].drawFrame(currentGraphics, 1, 0, 64 + offsets[2 * startColor] + (((animStep - 16) * (34 - (64 + offsets[2 * startColor]))) / 4) / 2, 75 + offsets[(2 * startColor) + 1] + (((animStep - 16) * (65 - (75 + offsets[(2 * startColor) + 1]))) / 4) / 2, 0);
                // The partner seat, two places round, moves the same way from its own seat toward
                // the right target (94,65).
                int partner = (startColor + 2) % 4;
                spriteSheets[35].setPalette(partner);
                spriteSheets[35].drawFrame(currentGraphics, 1, 0, 64 + offsets[2 * partner] + (((animStep - 16) * (94 - (64 + offsets[2 * partner]))) / 4) / 2, 75 + offsets[(2 * partner) + 1] + (((animStep - 16) * (65 - (75 + offsets[(2 * partner) + 1]))) / 4) / 2, 0);
            } else {
                // Outside mode 2 only the selected seat moves, toward (64,65), using whatever
                // frame the idle phase last set on spriteSheets[35].
                spriteSheets[35].drawFrame(currentGraphics, 1, 0, 64 + offsets[2 * startColor] + (((animStep - 16) * (64 - (64 + offsets[2 * startColor]))) / 4) / 2, 75 + offsets[(2 * startColor) + 1] + (((animStep - 16) * (65 - (75 + offsets[(2 * startColor) + 1]))) / 4) / 2, 0);
            }
        } else if (animStep < 46) {
            if (gameMode == 2) {
                spriteSheets[35].setPalette(startColor);
                // The 11-frame loop advances once every two steps.
                spriteSheets[35].drawFrame(currentGraphics, 2, (animStep / 2) % 11, 34, 65, 0);
                spriteSheets[35].setPalette((startColor + 2) % 4);
                spriteSheets[35].drawFrame(currentGraphics, 2, (animStep / 2) % 11, 94, 65, 0);
            } else {
                spriteSheets[35].drawFrame(currentGraphics, 2, (animStep / 2) % 11, 64, 65, 0);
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
                spriteSheets[35].setPalette(startColor);
                spriteSheets[35].drawFrame(currentGraphics, 3, (animStep / 2) % 11, 34, lift + 65, 0);
                spriteSheets[35].setPalette((startColor + 2) % 4);
                spriteSheets[35].drawFrame(currentGraphics, 3, (animStep / 2) % 11, 94, lift + 65, 0);
            } else {
                spriteSheets[35].drawFrame(currentGraphics, 3, (animStep / 2) % 11, 64, lift + 65, 0);
            }
        }
    }


    // ==================================================================
    //  RENDERING
    // ==================================================================

    private static void drawText(final int unusedFontIndex, final String text, final int posX, final int posY,
            final int width, final int height, final boolean shadow, final int fmt) {

        final int fontIndex = 2;

        // Constrain the drawing area based on text alignment flags
        final int lineH = 10;

        // Each alignment check overwrites the clip from the one before, so the last matching test
        // wins. With bits 1 and 2 both set, the box is centred on posX and posY.
        if ((fmt & 4) != 0 || (fmt & 8) != 0) {
            currentGraphics.setClip(posX, posY - 2, width, lineH);
        }
        if ((fmt & 2) != 0) {
            currentGraphics.setClip(posX, posY - 2 - lineH / 2, width, lineH);
        }
        if ((fmt & 1) != 0) {
            currentGraphics.setClip(posX - width / 2, posY - 2, width + 1, lineH);
        }
        if ((fmt & 1) != 0 && (fmt & 2) != 0) {
            currentGraphics.setClip(posX - width / 2, posY - lineH / 2 - 2, width, lineH);
        }

        spriteSheets[fontIndex].setText(text);

        final boolean animate = true;

        // Text wider than the box scrolls sideways
        final int textWidth = Renderer.getWidth();
        if (textWidth > width && animate) {
            // paintActive is cleared after one step, so several calls in the same paint advance
            // the scroll only once. The offset moves 2 px per step. Past the text width it jumps
            // to -width, so the text re-enters from the right edge. For example, with width 60 and
            // text 100 wide, the offset runs 0, 2 ... 102 and then -60.
            if (paintActive) {
                marqueeOffset += 2;
                if (marqueeOffset > textWidth) {
                    marqueeOffset = -width;
                }
                paintActive = false;
            }

            if ((fmt & 1) != 0) {
                spriteSheets[fontIndex].drawString(currentGraphics, text, posX - marqueeOffset - width / 2, posY, 4);
            } else {
                spriteSheets[fontIndex].drawString(currentGraphics, text, posX - marqueeOffset, posY, fmt);
            }
        } else {
            spriteSheets[fontIndex].drawString(currentGraphics, text, posX, posY, fmt);
        }

        // Restores the full 128 x 160 clip so later drawing is not cut to this text box.
        currentGraphics.setClip(0, 0, Layout.SCREEN_WIDTH, 160);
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
        // lastSequenceKey (the key accepted on the previous call) against entry keySequencePos - 1.
        // currentKey then becomes the new lastSequenceKey.
        if (keySequencePos == 0 && currentKey != GameConstants.tileIndices[keySequencePos]) {
            keySequencePos = 0;
        } else if (keySequencePos >= 1 && lastSequenceKey != GameConstants.tileIndices[keySequencePos - 1]) {
            keySequencePos = 0;
        }

        if (keySequencePos == 0 && currentKey == GameConstants.tileIndices[keySequencePos]) {
            keySequencePos++;
            lastSequenceKey = currentKey;
        } else if (keySequencePos >= 1 && lastSequenceKey == GameConstants.tileIndices[keySequencePos - 1]) {
            keySequencePos++;
            lastSequenceKey = currentKey;
        }

        // The full sequence has been entered. The last key released picks the action, and
        // lastSequenceKey and currentKey are set to -1 so the next call starts from the first entry
        // again.
        if (keySequencePos == GameConstants.tileIndices.length) {
            keySequencePos = 0;
            if (currentKey == 16) {
                lastSequenceKey = -1;
                currentKey = -1;
                if (screenState == 42) {
                    // Sets column bits 1 to 5 of cursorRow (bit cursorRow*5+1 through
                    // cursorRow*5+5). The award bit for the next row is granted at most once, and
                    // only while cursorRow is 4 or less.
                    for (int i = 0; i < 5; i++) {

                        setCellBit(cursorRow,i + 1);
                        if (i == 4) {
                            if (isAwardBitClear(cursorRow + 1) && cursorRow <= 4) {
                                markWorldNew(cursorRow + 1);
                                setPendingCell(cursorRow, i + 1);
                                setAwardBit(cursorRow + 1);
                            }
                        }
                    }
                } else {
                    hasWinner = true;
                    for (int i = 0; i < players.length; i++) {
                        if (players[i].isHuman(gameMode)) {
                            players[i].totalScore = 80;
                        }

                        if (multiplayerMode) {
                            players[i].totalScore = (80 - i);
                        }
                    }

                    enterGameState(5);
                    if (missionMode) {
                        endRequested = true;
                    }
                }
            } else if (currentKey == 17) {
                lastSequenceKey = -1;
                currentKey = -1;
                hasWinner = false;
                for (int i = 0; i < players.length; i++) {
                    if (!players[i].isHuman(gameMode)) {
                        players[i].totalScore = (i + 80);
                    }
                }
                enterGameState(5);
            } else if (currentKey == 6) {
                lastSequenceKey = -1;
                currentKey = -1;
                hasWinner = false;
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isHuman(gameMode)) {
                        players[i].totalScore = 80;
                        // Only the first human board found and the board after it get 80,
                        // because of the break.
                        players[(i + 1) % players.length].totalScore = 80;
                        break;
                    }
                }

                enterGameState(5);
            } else if (currentKey == 8) {
                lastSequenceKey = -1;
                currentKey = -1;
                canSkip = true;
            } else if (currentKey == 15) {
                lastSequenceKey = -1;
                currentKey = -1;
                hasWinner = true;
                for (int i = 0; i < players.length; i++) {
                    // The test uses currentPlayer rather than i, so every pass of the loop writes
                    // the same two boards: the current one and the one two seats on.
                    if (players[currentPlayer].isHuman(gameMode)) {
                        players[currentPlayer].totalScore = (80 + 29);
                        players[(currentPlayer + 2) % players.length].totalScore = (80 + 29);
                    }
                }
                enterGameState(5);
                if (missionMode) {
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


    private static boolean isNotUnlocked(int avatarSlot) {
        if (avatarUnlocked[avatarSlot] == 0) {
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
        if (isNotAchieved(ACH_BEST_SCORE_50) && bestScore == 50) {
            markAchieved(ACH_BEST_SCORE_50);
            achievementCount++;
        }
        if (isNotAchieved(ACH_BEST_SCORE_200) && bestScore == 200) {
            markAchieved(ACH_BEST_SCORE_200);
            achievementCount++;
        }
        if (isNotAchieved(ACH_BEST_SCORE_500) && bestScore == 500) {
            markAchieved(ACH_BEST_SCORE_500);
            achievementCount++;
        }
        if (isNotAchieved(ACH_BEST_SCORE_1000) && bestScore == 1000) {
            markAchieved(ACH_BEST_SCORE_1000);
            achievementCount++;
        }
        if (isNotAchieved(ACH_STREAK_3) && streak >= 3) {
            markAchieved(ACH_STREAK_3);
            achievementCount++;
        }
    }


    private static void checkScoreFeats() {
        // These flags are only ever set here, never cleared, so once true they stay true. Mode 1
        // compares against the other of two boards, and other modes compare against all three
        // other boards of four.
        for (int i = 0; i < players.length; i++) {
            if (players[i].isHuman(gameMode)) {
                if (players[i].totalScore == 80 + 29) {
                    maxScoreReached = true;
                }
                if (gameMode == 2) {
                    if (players[i].totalScore + players[(i + 2) % 4].totalScore == (80 + 29 + 80 + 29)) {
                        teamMaxScoreReached = true;
                    }
                }
                if (gameMode == 1) {
                    if (players[i].totalScore - players[(i + 1) % 2].totalScore >= 20) {
                        wideLeadReached = true;
                    }
                } else {
                    if (players[i].totalScore - players[(i + 1) % 4].totalScore >= 20) {
                        if (players[i].totalScore - players[(i + 2) % 4].totalScore >= 20) {
                            if (players[i].totalScore - players[(i + 3) % 4].totalScore >= 20) {
                                wideLeadReached = true;
                            }
                        }
                    }
                }
            }
        }
    }


    private static void checkLayoutPatterns() {
        for (int i = 0; i < players.length; i++) {
            if (players[i].isHuman(gameMode)) {
                // lastSlotWrong becomes true as soon as a human board has cell 19 in any state
                // other than 1.
                if (players[i].cells[19].placedState != 1) {
                    lastSlotWrong = true;
                }
                placedLargestFirst = true;

                for (int c = 0; c < 21; c++) {
                    if (c < 12 && players[i].cells[players[i].placedTypes[c]].pointCount != 5) {
                        placedLargestFirst = false;
                    } else if (c >= 12 && c < 17 && players[i].cells[players[i].placedTypes[c]].pointCount != 4) {
                        placedLargestFirst = false;
                    } else if (c >= 17 && c < 19 && players[i].cells[players[i].placedTypes[c]].pointCount != 3) {
                        placedLargestFirst = false;
                    } else if (c >= 19 && c < 20 && players[i].cells[players[i].placedTypes[c]].pointCount != 2) {
                        placedLargestFirst = false;
                    } else if (c >= 20 && c < 21 && players[i].cells[players[i].placedTypes[c]].pointCount != 1) {
                        placedLargestFirst = false;
                    }
                }
            }
        }
    }


    private static boolean isTrailingByTen() {
        // Mode 1 is true when the other board leads the current one by 10 or more lines. Other
        // modes are true when any one of the three others leads by 10 or more, and false only when
        // all three lead by less.
        if (gameMode == 1) {
            if (players[(currentPlayer + 1) % 2].totalScore - players[currentPlayer].totalScore >= 10) {
                return true;
            }
        } else {
            if (players[(currentPlayer + 1) % 4].totalScore - players[currentPlayer].totalScore < 10) {
                if (players[(currentPlayer + 2) % 4].totalScore - players[currentPlayer].totalScore < 10) {
                    if (players[(currentPlayer + 3) % 4].totalScore - players[currentPlayer].totalScore < 10) {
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
        final int scoreSum = (easyWins + normalWins + hardWins);

        switch (condId) {
            case 36:
                if (missionWinStreak == 30) {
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
                return multiplayerMode;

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
                if (easyWins == 100 && hasWinner && difficulty == 0) {
                    return true;
                }
                return false;
            case 20:
                if (normalWins == 100 && hasWinner && difficulty == 1) {
                    return true;
                }
                return false;
            case 21:
                if (hardWins == 100 && hasWinner && difficulty == 2) {
                    return true;
                }
                return false;
            case 22:
                return comboReady;

            // Cases 23, 24, 26, 29 and 30 recompute the pattern flags before reading them.
            case 23:
                checkScoreFeats();
                return maxScoreReached;
            case 24:
                checkScoreFeats();
                return teamMaxScoreReached;
            case 25:
                if (extraPiece && hasWinner && gameMode == 0) {
                    return true;
                }
                return false;
            case 26:
                checkScoreFeats();
                if (wideLeadReached && hasWinner) {
                    return true;
                }
                return false;
            case 27:
                if (hasWinner && turnTimeLimit != 70) {
                    return true;
                }
                return false;
            case 28:
                if (hasWinner && changingName) {
                    return true;
                }
                return false;
            case 29:
                checkLayoutPatterns();
                return lastSlotWrong;
            case 30:
                checkLayoutPatterns();
                return placedLargestFirst;
            case 31:
                return missionMode;
            case 32:
                if (missionMode && hasWinner) {
                    return true;
                }
                return false;

            case 33:
                if (missionWinStreak == 3) {
                    return true;
                }
                return false;
            case 34:
                if (missionWinStreak == 5) {
                    return true;
                }
                return false;
            case 35:
                if (missionWinStreak == 10) {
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


    private static void markWorldNew(int world) {
        newWorldBits |= (1 << world);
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
        if (newLevelMarker == line * 5 + cell + 1) {
            return true;
        }
        return false;
    }


    private static void setPendingCell(int line, int cell) {
        newLevelMarker = line * 5 + cell + 1;
    }


    private static int computeCompletionPercent() {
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
        // Runs once while layoutDone stays true. In multiplayerMode no seatAvatars are assigned.
        if (!layoutDone) {
            setSoftKeys(-10, -1, false);
            if (!multiplayerMode) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i].isHuman(gameMode)) {
                        // Seats after the human board get the following symbols wrapped at 9.
                        // For example, baseSymbol 7 gives 7, 8, 0, 1. In mode 2 the opposite seat
                        // gets the same symbol as the human board.
                        seatAvatars[i] = baseSymbol;
                        seatAvatars[(i + 1) % 4] = (baseSymbol + 1) % 9;
                        seatAvatars[(i + 2) % 4] = (baseSymbol + 2) % 9;
                        seatAvatars[(i + 3) % 4] = (baseSymbol + 3) % 9;

                        if (gameMode == 2) {
                            seatAvatars[(i + 2) % 4] = baseSymbol;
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
                if (players[i].cells[j].placedState == 0) {
                    players[i].head = players[i].cells[j];
                    break;
                }
            }

            for (int j = 20; j >= 0; j--) {
                if (players[i].cells[j].placedState == 0) {
                    players[i].tail = players[i].cells[j];
                    break;
                }
            }
        }
    }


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
        switch (gameState) {
            case 0:
                {
                    if (pendingSelect) {
                        pendingSelect = false;
                    }
                    // initRound runs every frame this state is current. The switch to state 12
                    // does not stop the rest of this case from running in the same frame.
                    initRound();
                    if (!multiplayerMode && !tutorialSeen) {
                        enterGameState(12);
                    }
                    resultFrame = 0;
                    if (!missionMode) {
                        currentPlayer = 0;
                    }
                    // In duel mode, player 0 holding color 4 gives the first turn to player 1.
                    if (gameMode == 1) {
                        if (players[0].index == 4) {
                            currentPlayer = 1;
                        } else if (players[0].index == 5) {
                            currentPlayer = 0;
                        }
                    }
                    if (tutorialActive) {
                        startPlayerTurn(currentPlayer);
                    }
                    stopTimer();
                    setClipRect(0, 0, Layout.SCREEN_WIDTH, getLogicalHeight());
                    // Waits 30 frames, counted from paintCount, before running animPlayers[6]. multiplayerMode
                    // skips the wait. The game starts only once animPlayers[6] reports done.
                    int waitFrames = 30;
                    if (multiplayerMode) {
                        waitFrames = 0;
                    }
                    if (paintCount >= waitFrames) {
                        if (animPlayers[6].isDone()) {
                            startPlayerTurn(currentPlayer);
                            startTimer();
                            return;
                        }
                        animPlayers[6].update();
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
                            if (players[currentPlayer].cells[i].placedState == 0) {
                                players[currentPlayer].checkCell(players[currentPlayer].cells[i]);
                            }
                            if (players[currentPlayer].cells[i].active) {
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
                    if (players[currentPlayer].checkFinished()) {
                        if (finishedPlayers[currentPlayer] == 0) {
                            finishedPlayers[currentPlayer] = 1;
                            if (gameMode == 1 && finishedPlayers[(currentPlayer + 1) % 2] == 1) {
                                enterGameState(5);
                            } else if (finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] == 4) {
                                enterGameState(5);
                            } else {
                                players[currentPlayer].markFinished();
                                enterGameState(7);
                            }
                            fadeDirection = 1;
                            fadeProgress = 0L;
                            boardDirty = true;
                            return;
                        }
                        break;
                    }
                    // Effect 12 marks a fresh turn. It is skipped when coming back from placing
                    // (2) or viewing (6). gameStateEntered is cleared next, so it plays once.
                    if (gameStateEntered && previousGameState != 2 && previousGameState != 6) {
                        playSound(12);
                    }
                    gameStateEntered = false;
                    // Three finished flags while the current player is still playing means the
                    // current human is the last one left.
                    if (players[currentPlayer].isHuman(gameMode)
                            && finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] == 3) {
                        lastPlayerStanding = true;
                    }
                    if (multiplayerMode && players[currentPlayer].isHuman(gameMode) && !turnNoticeShown) {
                        setSoftKeys(-10, -1, false);
                        enterGameState(8);
                        return;
                    }
                    turnTicks++;
                    // When the turn timer runs out, the move goes to state 3. timedOut then blocks
                    // the manual pick at 322 and the view request at 347.
                    if (turnTimerRunning && !updateTimer(turnTimeLimit)) {
                        enterGameState(3);
                        timedOut = true;
                    }
                    if (!turnTimerRunning && !tutorialActive && !timedOut) {
                        startTimer();
                    }
                    // During the tutorial the player's own selection keys are frozen on steps 0, 1
                    // and 10. Step 0 becomes 1 as soon as it is that player's turn.
                    if (tutorialActive && players[currentPlayer].index == boardColor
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
                            playSound(5);
                        }
                        if (isKeyRepeated(1) || isKeyRepeated(8) || isKeyRepeated(2) || isKeyRepeated(14)) {
                            // blockedDirection 0 ignores keys 1/8 and 1 ignores keys 2/14. The
                            // return also skips the pick and soft-key handling for this frame.
                            if ((isKeyRepeated(1) || isKeyRepeated(8)) && blockedDirection == 0
                                    || (isKeyRepeated(2) || isKeyRepeated(14)) && blockedDirection == 1) {
                                return;
                            }
                            players[currentPlayer].selectNextFree();
                            // Skips inactive pieces on difficulty 0 or 1, and above that only in
                            // challenge mode while index 19 is selected. The loop ends only on an
                            // active piece, so one must exist whenever the condition holds.
                            // changeRow may already land on an active piece, hence while here.
                            // Next and previous use do-while and always move at least once.
                            while ((difficulty <= 1 || difficulty > 1 && missionMode && players[currentPlayer].current == 19)
                                    && !players[currentPlayer].cells[players[currentPlayer].current].active) {
                                players[currentPlayer].moveToNext();
                            }
                            selectDelay = 3;
                        } else if (!isKeyRepeated(3) && !isKeyRepeated(10)) {
                            if (isKeyRepeated(4) || isKeyRepeated(12)) {
                                do {
                                    players[currentPlayer].moveToNext();
                                } while ((difficulty <= 1 || difficulty > 1 && missionMode && players[currentPlayer].current == 19)
                                        && !players[currentPlayer].cells[players[currentPlayer].current].active);
                                selectDelay = 3;
                            }
                        } else {
                            do {
                                players[currentPlayer].removeCurrent();
                            } while ((difficulty <= 1 || difficulty > 1 && missionMode && players[currentPlayer].current == 19)
                                    && !players[currentPlayer].cells[players[currentPlayer].current].active);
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
                                int color = players[currentPlayer].index;
                                if (color == boardColor) {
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
                                        int selected = players[currentPlayer].current;
                                        players[currentPlayer].cells[selected].resetToStart();
                                        enterGameState(2);
                                        needsRedraw = true;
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
                                        int selected = players[currentPlayer].current;
                                        players[currentPlayer].cells[selected].resetToStart();
                                        enterGameState(2);
                                        needsRedraw = true;
                                        tutorialStep++;
                                        break select;
                                    }
                                    playSound(6);
                                    int selected = players[currentPlayer].current;
                                    players[currentPlayer].cells[selected].resetToStart();
                                    enterGameState(2);
                                    needsRedraw = true;
                                    break select;
                                }
                            }
                            if (!timedOut) {
                                lastSelectedPiece = players[currentPlayer].current;
                                players[currentPlayer].cells[lastSelectedPiece].resetToStart();
                                playSound(6);
                                // A pending select at this point hands the move to state 3. It
                                // runs under the player who began this frame, in case
                                // currentPlayer changed during the frame.
                                if (pendingSelect) {
                                    currentPlayer = turnStartPlayer;
                                    enterGameState(3);
                                    return;
                                }
                                enterGameState(2);
                                needsRedraw = true;
                            }
                        }
                    }
                    // The right soft key either ends spectating or opens the board view. The view
                    // returns to state 1 when closed.
                    if (key == 19 && !tutorialActive) {
                        rightSoftKeyPressed = true;
                        if (spectating) {
                            // Before leaving to mode 25, each unfinished computer player's
                            // pendingScore becomes its score. The same finalization appears in
                            // states 3, 4 and 9.
                            computeScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].checkFinished() && !players[i].isHuman(gameMode)) {
                                    players[i].totalScore = players[i].pendingScore;
                                }
                            }
                            spectating = false;
                            setMode(25);
                        } else if (!timedOut) {
                            // recenterView puts the view at 101,101 before entering the view
                            // state. State 3 always recenters.
                            if (recenterView) {
                                scrollX = 101;
                                scrollY = 101;
                            }
                            returnState = 1;
                            enterGameState(6);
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
                    if (turnTimerRunning && !updateTimer(turnTimeLimit)) {
                        enterGameState(3);
                    }
                    Unit piece = players[currentPlayer].getSelectedUnit();
                    if (gameStateEntered && gameMode != 1 && !tutorialActive) {
                        // Runs once per entry in non-duel, non-tutorial play, because gameStateEntered
                        // is cleared right after.
                        players[currentPlayer].snapToDrop();
                        gameStateEntered = false;
                    }
                    // invalidTime holds the frame of the last rejected placement and is cleared 10
                    // frames later.
                    if (paintCount - invalidTime > 10) {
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
                            && players[currentPlayer].index == boardColor) {
                        // Scripted steps: 9 confirms the placement. 13, 14 and 15 each accept only
                        // their own turn key (6, 16, 17). 16 ends the tutorial. 4, 5 and 7 advance
                        // on confirm. Steps 6 and 8 use free movement below.
                        if (tutorialStep == 9) {
                            if (key == 5 || key == 11) {
                                tutorialStep++;
                                resultFrame = 0;
                                inputDelay = 0;
                                enterGameState(4);
                            }
                        } else if (tutorialStep == 13) {
                            if (key == 6) {
                                tutorialStep++;
                                int next = piece.transforms[(piece.direction << 2) + 2];
                                int cells = piece.pointCount;
                                int pivot = piece.pivotCell;
                                // Keeps the pivot cell under the cursor across the turn.
                                // transforms holds four entries per orientation, so this turn's
                                // target is at orientation*4+2. offsets holds an x,y pair per cell
                                // per orientation, so the pair for the pivot in orientation next
                                // is at (next*cells+pivot)*2. With next 2, 5 cells and pivot 1, x
                                // is at index 22 and y at 23.
                                piece.x = piece.screenX - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1)];
                                piece.y = piece.screenY - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1) + 1];
                                piece.transform(2);
                                playSound(8);
                            }
                        } else if (tutorialStep == 14) {
                            if (key == 16) {
                                tutorialStep++;
                                int next = piece.transforms[piece.direction << 2];
                                int cells = piece.pointCount;
                                int pivot = piece.pivotCell;
                                piece.x = piece.screenX - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1)];
                                piece.y = piece.screenY - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1) + 1];
                                piece.transform(0);
                                playSound(8);
                            }
                        } else if (tutorialStep == 15) {
                            if (key == 17) {
                                tutorialStep++;
                                int next = piece.transforms[(piece.direction << 2) + 1];
                                int cells = piece.pointCount;
                                int pivot = piece.pivotCell;
                                piece.x = piece.screenX - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1)];
                                piece.y = piece.screenY - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1) + 1];
                                piece.transform(1);
                                playSound(8);
                            }
                        } else if (tutorialStep == 16) {
                            if (key == 5 || key == 11) {
                                // tutorial finished: restore the saved match settings
                                playSound(4);
                                tutorialActive = false;
                                tutorialSeen = true;
                                if (exitPending) {
                                    exitPending = false;
                                    multiplayerMode = true;
                                    quickGameMode = false;
                                }
                                turnTimeLimit = savedTurnTimeLimit;
                                difficulty = savedDifficulty;
                                gameMode = savedGameMode;
                                boardColor = savedBoardColor;
                                players = Board.createBoards(boardColor, gameMode, null);
                                resetGame();
                                tutorialStep++;
                                // tutorialPending takes priority over leaving the tutorial. Both
                                // remaining paths call leaveTutorial.
                                if (tutorialPending) {
                                    tutorialPending = false;
                                    loadingStyle = 3;
                                    nextState = 19;
                                    setMode(5);
                                    return;
                                }
                                if (tutorialFromMenu) {
                                    tutorialFromMenu = false;
                                    startGame();
                                    return;
                                }
                                startGame();
                                return;
                            }
                        } else if (key == 5 || key == 11) {
                            tutorialStep++;
                        }
                    } else {
                        if (isKeyPressed(6) || isKeyPressed(16) || isKeyPressed(17)) {
                            playSound(8);
                        }
                        // Diagonal keys move both axes: 7 up-left, 9 up-right, 13 down-left, 15
                        // down-right. A fast move steps 2 only when there are two cells of room,
                        // otherwise 1. This keeps the piece within 0..columns-1 and 0..rows-1.
                        // cursorX/cursorY move with x/y so the pivot alignment holds.
                        if (isKeyDown(7)) {
                            if (isKeyFast(7)) {
                                if (piece.getMinY() - 1 > 0) {
                                    piece.y -= 2;
                                    piece.screenY -= 2;
                                    cursorIdle = false;
                                } else if (piece.getMinY() > 0) {
                                    piece.y--;
                                    piece.screenY--;
                                    cursorIdle = false;
                                }
                                if (piece.getMinX() - 1 > 0) {
                                    piece.x -= 2;
                                    piece.screenX -= 2;
                                    cursorIdle = false;
                                } else if (piece.getMinX() > 0) {
                                    piece.x--;
                                    piece.screenX--;
                                    cursorIdle = false;
                                }
                            } else {
                                if (piece.getMinY() > 0) {
                                    piece.y--;
                                    piece.screenY--;
                                    cursorIdle = false;
                                }
                                if (piece.getMinX() > 0) {
                                    piece.x--;
                                    piece.screenX--;
                                    cursorIdle = false;
                                }
                            }
                        } else if (isKeyDown(9)) {
                            if (isKeyFast(9)) {
                                if (piece.getMinY() - 1 > 0) {
                                    piece.y -= 2;
                                    piece.screenY -= 2;
                                    cursorIdle = false;
                                } else if (piece.getMinY() > 0) {
                                    piece.y--;
                                    piece.screenY--;
                                    cursorIdle = false;
                                }
                                if (piece.getMaxX() + 1 < CellGrid.cols - 1) {
                                    piece.x += 2;
                                    piece.screenX += 2;
                                    cursorIdle = false;
                                } else if (piece.getMaxX() < CellGrid.cols - 1) {
                                    piece.x++;
                                    piece.screenX++;
                                    cursorIdle = false;
                                }
                            } else {
                                if (piece.getMinY() > 0) {
                                    piece.y--;
                                    piece.screenY--;
                                    cursorIdle = false;
                                }
                                if (piece.getMaxX() < CellGrid.cols - 1) {
                                    piece.x++;
                                    piece.screenX++;
                                    cursorIdle = false;
                                }
                            }
                        } else if (isKeyDown(13)) {
                            if (isKeyFast(13)) {
                                if (piece.getMinX() - 1 > 0) {
                                    piece.x -= 2;
                                    piece.screenX -= 2;
                                    cursorIdle = false;
                                } else if (piece.getMinX() > 0) {
                                    piece.x--;
                                    piece.screenX--;
                                    cursorIdle = false;
                                }
                                if (piece.getMaxY() + 1 < CellGrid.rows - 1) {
                                    piece.y += 2;
                                    piece.screenY += 2;
                                    cursorIdle = false;
                                } else if (piece.getMaxY() < CellGrid.rows - 1) {
                                    piece.y++;
                                    piece.screenY++;
                                    cursorIdle = false;
                                }
                            } else {
                                if (piece.getMinX() > 0) {
                                    piece.x--;
                                    piece.screenX--;
                                    cursorIdle = false;
                                }
                                if (piece.getMaxY() < CellGrid.rows - 1) {
                                    piece.y++;
                                    piece.screenY++;
                                    cursorIdle = false;
                                }
                            }
                        } else if (isKeyDown(15)) {
                            if (isKeyFast(15)) {
                                if (piece.getMaxX() + 1 < CellGrid.cols - 1) {
                                    piece.x += 2;
                                    piece.screenX += 2;
                                    cursorIdle = false;
                                } else if (piece.getMaxX() < CellGrid.cols - 1) {
                                    piece.x++;
                                    piece.screenX++;
                                    cursorIdle = false;
                                }
                                if (piece.getMaxY() + 1 < CellGrid.rows - 1) {
                                    piece.y += 2;
                                    piece.screenY += 2;
                                    cursorIdle = false;
                                } else if (piece.getMaxY() < CellGrid.rows - 1) {
                                    piece.y++;
                                    piece.screenY++;
                                    cursorIdle = false;
                                }
                            } else {
                                if (piece.getMaxX() < CellGrid.cols - 1) {
                                    piece.x++;
                                    piece.screenX++;
                                    cursorIdle = false;
                                }
                                if (piece.getMaxY() < CellGrid.rows - 1) {
                                    piece.y++;
                                    piece.screenY++;
                                    cursorIdle = false;
                                }
                            }
                        } else if (!isKeyDown(1) && !isKeyDown(8)) {
                            if (!isKeyDown(2) && !isKeyDown(14)) {
                                if (!isKeyDown(3) && !isKeyDown(10)) {
                                    if (!isKeyDown(4) && !isKeyDown(12)) {
                                        if (isKeyPressed(6)) {
                                            // Same pivot-preserving turn as in the tutorial. Key 6
                                            // uses transforms slot +2, key 16 slot +0 and key 17
                                            // slot +1. The offsets index has the same
                                            // (next*cells+pivot)*2 layout.
                                            int next = piece.transforms[(piece.direction << 2) + 2];
                                            int cells = piece.pointCount;
                                            int pivot = piece.pivotCell;
                                            piece.x = piece.screenX - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1)];
                                            piece.y = piece.screenY - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1) + 1];
                                            piece.transform(2);
                                        } else if (isKeyPressed(16)) {
                                            int next = piece.transforms[piece.direction << 2];
                                            int cells = piece.pointCount;
                                            int pivot = piece.pivotCell;
                                            piece.x = piece.screenX - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1)];
                                            piece.y = piece.screenY - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1) + 1];
                                            piece.transform(0);
                                        } else if (isKeyPressed(17)) {
                                            int next = piece.transforms[(piece.direction << 2) + 1];
                                            int cells = piece.pointCount;
                                            int pivot = piece.pivotCell;
                                            piece.x = piece.screenX - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1)];
                                            piece.y = piece.screenY - piece.offsets[next][(piece.frame * cells << 1) + (pivot << 1) + 1];
                                            piece.transform(1);
                                        } else if (key != 5 && key != 11 && !pendingSelect) {
                                            if (key == 19 && tutorialStep != 8) {
                                                rightSoftKeyPressed = true;
                                                inputDelay = 0;
                                                enterGameState(1);
                                                needsRedraw = true;
                                                playSound(-1);
                                            }
                                        } else if (piece.fits(players[currentPlayer].grid)) {
                                            resultFrame = 0;
                                            inputDelay = 0;
                                            enterGameState(4);
                                        } else {
                                            playSound(10);
                                            invalidTime = paintCount;
                                        }
                                    } else if (!isKeyFast(4) && !isKeyFast(12)) {
                                        if (piece.getMaxX() < CellGrid.cols - 1) {
                                            piece.x++;
                                            piece.screenX++;
                                            cursorIdle = false;
                                        }
                                    } else if (piece.getMaxX() + 1 < CellGrid.cols - 1) {
                                        piece.x += 2;
                                        piece.screenX += 2;
                                        cursorIdle = false;
                                    } else if (piece.getMaxX() < CellGrid.cols - 1) {
                                        piece.x++;
                                        piece.screenX++;
                                        cursorIdle = false;
                                    }
                                } else if (!isKeyFast(3) && !isKeyFast(10)) {
                                    if (piece.getMinX() > 0) {
                                        piece.x--;
                                        piece.screenX--;
                                        cursorIdle = false;
                                    }
                                } else if (piece.getMinX() - 1 > 0) {
                                    piece.x -= 2;
                                    piece.screenX -= 2;
                                    cursorIdle = false;
                                } else if (piece.getMinX() > 0) {
                                    piece.x--;
                                    piece.screenX--;
                                    cursorIdle = false;
                                }
                            } else if (!isKeyFast(2) && !isKeyFast(14)) {
                                if (piece.getMaxY() < CellGrid.rows - 1) {
                                    piece.y++;
                                    piece.screenY++;
                                    cursorIdle = false;
                                }
                            } else if (piece.getMaxY() + 1 < CellGrid.rows - 1) {
                                piece.y += 2;
                                piece.screenY += 2;
                                cursorIdle = false;
                            } else if (piece.getMaxY() < CellGrid.rows - 1) {
                                piece.y++;
                                piece.screenY++;
                                cursorIdle = false;
                            }
                        } else if (!isKeyFast(1) && !isKeyFast(8)) {
                            if (piece.getMinY() > 0) {
                                piece.y--;
                                piece.screenY--;
                                cursorIdle = false;
                            }
                        } else if (piece.getMinY() - 1 > 0) {
                            piece.y -= 2;
                            piece.screenY -= 2;
                            cursorIdle = false;
                        } else if (piece.getMinY() > 0) {
                            piece.y--;
                            piece.screenY--;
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
                    if (turnTimerRunning && !timedOut && !updateTimer(turnTimeLimit)) {
                        enterGameState(3);
                    }
                    if (!turnTimerRunning && !timedOut) {
                        startTimer();
                    }
                    // A recount marks a new turn, so the thinking tick count restarts.
                    if (recountPieces) {
                        players[currentPlayer].playableCount = 0;
                        turnTicks = 0;
                        for (int i = 0; i < 21; i++) {
                            if (players[currentPlayer].cells[i].placedState == 0) {
                                players[currentPlayer].checkCell(players[currentPlayer].cells[i]);
                            }
                            if (players[currentPlayer].cells[i].active) {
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
                        rightSoftKeyPressed = true;
                        if (spectating) {
                            computeScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].checkFinished() && !players[i].isHuman(gameMode)) {
                                    players[i].totalScore = players[i].pendingScore;
                                }
                            }
                            setMode(25);
                        } else {
                            scrollX = 101;
                            scrollY = 101;
                            returnState = 3;
                            enterGameState(6);
                        }
                        boardDirty = true;
                        playSound(-1);
                    }
                    if (players[currentPlayer].checkFinished()) {
                        if (finishedPlayers[currentPlayer] == 0) {
                            finishedPlayers[currentPlayer] = 1;
                            if (gameMode == 1 && finishedPlayers[(currentPlayer + 1) % 2] == 1) {
                                enterGameState(5);
                            } else if (finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] == 4) {
                                enterGameState(5);
                            } else {
                                players[currentPlayer].markFinished();
                                enterGameState(7);
                            }
                            fadeDirection = 1;
                            fadeProgress = 0L;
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
                    players[currentPlayer].runAi();
                    aiDelay = 0;
                    if (turnTicks >= 16) {
                        players[currentPlayer].decided = false;
                        enterGameState(4);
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
                    // During a computer's placement the right soft key only ends spectating.
                    // Otherwise it just plays the effect.
                    if (!players[currentPlayer].isHuman(gameMode) && key == 19 && !tutorialActive) {
                        rightSoftKeyPressed = true;
                        if (spectating) {
                            computeScores();
                            for (int i = 0; i < players.length; i++) {
                                if (!players[i].checkFinished() && !players[i].isHuman(gameMode)) {
                                    players[i].totalScore = players[i].pendingScore;
                                }
                            }
                            spectating = false;
                            setMode(25);
                        }
                        playSound(-1);
                        boardDirty = true;
                    }
                    if (turnTimerRunning) {
                        updateTimer(turnTimeLimit);
                    }
                    int delay = 5;
                    if (!players[currentPlayer].isHuman(gameMode)) {
                        delay += 5;
                    }
                    Unit piece = null;
                    // Once all 21 pieces are placed there is no current piece, and contact
                    // counting is skipped.
                    if (players[currentPlayer].placedCount != 21) {
                        piece = players[currentPlayer].getSelectedUnit();
                    }
                    if (piece != null) {
                        if (placementFrame == 0 && players[currentPlayer].isHuman(gameMode)) {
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
                                            blockedCornerCount++;
                                        }
                                    }
                                }
                            }
                        }
                        // A computer placement counts contacts only against human players' grids,
                        // with no de-duplication.
                        if (placementFrame == 0 && !players[currentPlayer].isHuman(gameMode)) {
                            for (int other = 0; other < players.length; other++) {
                                if (players[other].isHuman(gameMode)) {
                                    for (int point = 0; point < piece.pointCount; point++) {
                                        int px = piece.getPointX(point);
                                        int py = piece.getPointY(point);
                                        if (players[other].grid.getType(px, py) == 50331648) {
                                            blockedCornerCount++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The first frame of state 4 scores the placement once. boardReady keeps
                    // later frames in the waiting branch.
                    if (placementFrame == 0 && !boardReady) {
                        int[] moves = new int[300];
                        int moveCount = 0;
                        players[currentPlayer].grid.copyToBuffer();
                        // Loop order matters. moves and moveCount are taken from a human player
                        // when the loop reaches it, so only players after the human in the array
                        // get its positions. Players before it get the empty 300-entry array with
                        // count 0. In mode 3, player 2 takes the positions of players 1 and 3
                        // instead. In mode 1 nobody applies moves.
                        for (int j = 0; j < players.length; j++) {
                            players[j].placeUnit(piece);
                            if (players[j].isHuman(gameMode)) {
                                moves = players[j].grid.positions;
                                moveCount = players[j].grid.cornerCount;
                            } else if (players[j].isHuman(gameMode)) {
                                moves = players[j].grid.positions;
                                moveCount = players[j].grid.cornerCount;
                            } else if (gameMode == 3) {
                                if (j == 2) {
                                    players[j].markCorners(players[1].grid.positions, players[1].grid.cornerCount);
                                    players[j].markCorners(players[3].grid.positions, players[3].grid.cornerCount);
                                } else {
                                    players[j].markCorners(moves, moveCount);
                                }
                            } else if (gameMode != 1 && j != 2) {
                                players[j].markCorners(moves, moveCount);
                            }
                        }
                        bonusAnimCount = 0;
                        achievementCount = 0;
                        extraBonus = 0;
                        if (players[currentPlayer].checkFinished()) {
                            playSound(-1);
                        }
                        if (players[currentPlayer].isHuman(gameMode)) {
                            int playable = 0;
                            // fivesLeft starts at 12 and drops for each placed five-point piece.
                            // cellBonus needs the piece just placed, at selectedIndex, to be a
                            // five-point one with none left.
                            int fivesLeft = 12;
                            playableGainBonus = 0;
                            cellBonus = 0;
                            humanTurns++;
                            for (int k = 0; k < 21; k++) {
                                if (players[currentPlayer].cells[k].placedState == 0) {
                                    players[currentPlayer].checkCell(players[currentPlayer].cells[k]);
                                }
                                if (players[currentPlayer].cells[k].pointCount == 5 && players[currentPlayer].cells[k].placedState == 1) {
                                    fivesLeft--;
                                }
                                if (players[currentPlayer].cells[k].active) {
                                    playable++;
                                }
                            }
                            // playableGainBonus is earned when the new count of playable pieces exceeds
                            // the count before this move, after more than three placements.
                            if (playable > players[currentPlayer].playableCount && players[currentPlayer].placedCount > 3) {
                                playableGainBonus = 1;
                            }
                            if (players[currentPlayer].cells[players[currentPlayer].current].pointCount == 5 && fivesLeft == 0) {
                                cellBonus = 1;
                                if (!multiplayerMode && isNotAchieved(0) && players[currentPlayer].totalScore == 60) {
                                    markAchieved(0);
                                    achievementCount++;
                                }
                            }
                            if (!multiplayerMode) {
                                allPiecesPlaced = players[currentPlayer].placedCount == 21;
                            }
                            if (!multiplayerMode) {
                                checkAchievements();
                            }
                            if (!multiplayerMode) {
                                specialAchieved = isTrailingByTen();
                            }
                            // bonusAnimCount ranges 0..3: move bonus, finish bonus, and any contact.
                            bonusAnimCount = playableGainBonus + cellBonus + (blockedCornerCount > 0 ? 1 : 0);
                        }
                        boardReady = true;
                        // Effect 11 plays only for a placement with no bonus and no contact.
                        if (bonusAnimCount <= 0 && blockedCornerCount <= 0) {
                            playSound(11);
                        }
                        // A placement changes every player's grid, so all players' playable counts
                        // are rebuilt.
                        for (int j = 0; j < players.length; j++) {
                            players[j].playableCount = 0;
                            for (int k = 0; k < 21; k++) {
                                if (players[j].cells[k].placedState == 0) {
                                    players[j].checkCell(players[j].cells[k]);
                                }
                                if (players[j].cells[k].active) {
                                    players[j].playableCount++;
                                }
                            }
                        }
                    } else if (placementFrame >= delay + (bonusAnimCount > 0 ? 16 * bonusAnimCount : 0)
                            + (!players[currentPlayer].isHuman(gameMode) && blockedCornerCount > 0 ? 16 : 0)
                            + (achievementCount > 0 ? 32 * achievementCount : 0) - 1) {
                        drawBufferedTurnIndicator();
                        timedOut = false;
                        resultFrame = 0;
                        stopTimer();
                        advanceTurn();
                        if (!recountPieces) {
                            // Forces a recount on the next turn's first frame.
                            recountPieces = true;
                        }
                    }
                    placementFrame++;
                    return;
                }
            case 5:
                pendingSelect = false;
                setSoftKeys(-10, -1, false);
                // Win or loss music starts once, on entry.
                if (gameStateEntered) {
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
                gameStateEntered = false;
                break;
            case 6:
                {
                    // If the timer runs out while viewing, a human's move goes to state 3 and a
                    // computer returns to its previous state. The view is recentered next time.
                    if (turnTimerRunning && !updateTimer(turnTimeLimit)) {
                        recenterView = true;
                        if (players[currentPlayer].isHuman(gameMode)) {
                            enterGameState(3);
                        } else {
                            enterGameState(returnState);
                        }
                    }
                    if (!isKeyDown(8) && !isKeyDown(1)) {
                        if (!isKeyDown(10) && !isKeyDown(3)) {
                            if (!isKeyDown(12) && !isKeyDown(4)) {
                                if (!isKeyDown(14) && !isKeyDown(2)) {
                                    if (isKeyDown(7)) {
                                        scrollY -= 10;
                                        scrollX -= 10;
                                    } else if (isKeyDown(9)) {
                                        scrollX += 10;
                                        scrollY -= 10;
                                    } else if (isKeyDown(13)) {
                                        scrollX -= 10;
                                        scrollY += 10;
                                    } else if (isKeyDown(15)) {
                                        scrollX += 10;
                                        scrollY += 10;
                                    }
                                } else {
                                    scrollY += 10;
                                }
                            } else {
                                scrollX += 10;
                            }
                        } else {
                            scrollX -= 10;
                        }
                    } else {
                        scrollY -= 10;
                    }
                    // Pans by 10 per frame and clamps to 0..limit.
                    if (scrollX <= 0) {
                        scrollX = 0;
                    }
                    if (scrollY <= 0) {
                        scrollY = 0;
                    }
                    // The duel board uses its own limit. A limit of 200 keeps scrollX and scrollY
                    // within 0..199.
                    int limit = (gameMode == 1 ? duelViewLimit : viewLimit) - 1;
                    if (scrollX > limit) {
                        scrollX = limit;
                    }
                    if (scrollY > limit) {
                        scrollY = limit;
                    }
                    setSoftKeys(-10, -9, false);
                    if (key == 19) {
                        rightSoftKeyPressed = true;
                        firstMove = true;
                        enterGameState(returnState);
                        playSound(-1);
                        return;
                    }
                    break;
                }
            case 7:
                {
                    stopTimer();
                    setSoftKeys(-10, -1, false);
                    if (gameStateEntered) {
                        playSound(14);
                    }
                    gameStateEntered = false;
                    if (key == 11 || key == 5) {
                        resultPage = 0;
                        playSound(4);
                        // The quit-or-spectate dialog is offered only to a human, and in mode 2
                        // only while the partner still plays. The match must also go on: fewer
                        // than players.length-1 finished, or up to players.length-1 in duel. It is
                        // never offered in multiplayerMode. Otherwise play moves to the next turn.
                        if ((players[currentPlayer].isHuman(gameMode) && gameMode != 2
                                || players[currentPlayer].isHuman(gameMode) && !players[(currentPlayer + 2) % 4].finished && gameMode == 2)
                                && (finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] < players.length - 1 && gameMode != 1
                                || finishedPlayers[0] + finishedPlayers[1] + finishedPlayers[2] + finishedPlayers[3] <= players.length - 1 && gameMode == 1) && !multiplayerMode) {
                            enterGameState(9);
                        } else {
                            advanceTurn();
                        }
                    }
                    updateTransition(true);
                    return;
                }
            case 8:
                stopTimer();
                setSoftKeys(-10, -1, false);
                if (key != 11 && key != 5) {
                    break;
                }
                playSound(4);
                // The notice is shown once per turn (startPlayerTurn clears the flag). Then the turn resumes.
                turnNoticeShown = true;
                enterGameState(1);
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
                            playSound(4);
                            if (key == 18) {
                                leftSoftKeyPressed = true;
                            }
                            if (dialogChoice == 0) {
                                computeScores();
                                for (int i = 0; i < players.length; i++) {
                                    if (!players[i].checkFinished() && !players[i].isHuman(gameMode)) {
                                        players[i].totalScore = players[i].pendingScore;
                                    }
                                }
                                setMode(25);
                            } else if (dialogChoice == 1) {
                                spectating = true;
                                prepareSpectate();
                                advanceTurnToActivePlayer();
                            }
                            playSound(-1);
                        }
                    } else if (dialogChoice == -1) {
                        dialogChoice = 0;
                    } else {
                        if (++dialogChoice > 1) {
                            dialogChoice = 0;
                        }
                        playSound(-1);
                    }
                    updateTransition(true);
                    return;
                }
            case 10:
                {
                    setSoftKeys(-10, -1, false);
                    initRound();
                    if (!multiplayerMode && !tutorialSeen) {
                        enterGameState(12);
                    }
                    // The start color cycles every 2 frames through 0..3 until confirm freezes it.
                    startColor = paintCount / 2 % 4;
                    int pressed;
                    if ((pressed = findPressedKey()) != 11 && pressed != 5) {
                        break;
                    }
                    // In duel mode the choice folds to 0 or 1, and the players alternate colors 4
                    // and 5. For example, startColor 3 becomes 1, giving player 0 color 5 and
                    // player 1 color 4. Otherwise player i gets (startColor+i)%4, so player 0
                    // always holds boardColor.
                    if (gameMode == 1) {
                        if (startColor > 1) {
                            startColor -= 2;
                        }
                        for (int i = 0; i < players.length; i++) {
                            players[i + 0].index = (startColor + i) % 2 + 4;
                        }
                        boardColor = startColor + 4;
                    } else {
                        for (int i = 0; i < players.length; i++) {
                            players[i + 0].index = (startColor + i) % 4;
                        }
                        boardColor = startColor;
                    }
                    colorChosen = true;
                    animStep = 0;
                    enterGameState(11);
                    updateLabels(profileName);
                    // Sets dirty bits 4, 8 and 1 together, the same as dirtyFlags |= 13.
                    dirtyFlags = (dirtyFlags = (dirtyFlags |= 4) | 8) | 1;
                    needsRedraw = true;
                    return;
                }
            case 11:
                // The color reveal runs for 80 frames before the round starts.
                if (++animStep == 80) {
                    animStep = 0;
                    enterGameState(0);
                    dirtyFlags |= 1;
                    needsRedraw = true;
                    for (int i = 0; i < players.length; i++) {
                        // The first turn goes to the player holding color 5 in duel mode, or color
                        // 0 otherwise. That player also becomes startingPlayer.
                        if (gameMode == 1) {
                            if (players[i].index == 5) {
                                currentPlayer = i;
                                startingPlayer = i;
                            }
                        } else if (players[i].index == 0) {
                            currentPlayer = i;
                            startingPlayer = i;
                        }
                    }
                }
                break;
            case 12:
                setSoftKeys(-8, -1, false);
                for (int i = 0; i < players.length; i++) {
                    if (gameMode == 1) {
                        if (players[i].index == 5) {
                            currentPlayer = i;
                            startingPlayer = i;
                        }
                    } else if (players[i].index == 0) {
                        currentPlayer = i;
                        startingPlayer = i;
                    }
                }
                // A confirm only sets confirmPending. The choice is acted on at the start of the
                // next frame in this state.
                if (confirmPending) {
                    confirmPending = false;
                    if (dialogChoice == 0) {
                        // start the tutorial, saving the match settings
                        if (quickGameMode && !tutorialSeen) {
                            tutorialActive = true;
                            tutorialStep = 0;
                            if (players[startingPlayer].isHuman(gameMode)) {
                                enterGameState(1);
                            } else {
                                enterGameState(3);
                            }
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            savedBoardColor = boardColor;
                            savedTurnTimeLimit = turnTimeLimit;
                            turnTimeLimit = 70;
                            startPlayerTurn(startingPlayer);
                        } else if (missionMode && !tutorialSeen) {
                            tutorialActive = true;
                            tutorialStep = 0;
                            if (players[startingPlayer].isHuman(gameMode)) {
                                enterGameState(1);
                            } else {
                                enterGameState(3);
                            }
                            savedDifficulty = difficulty;
                            savedGameMode = gameMode;
                            startPlayerTurn(startingPlayer);
                        }
                    } else {
                        // Skipping marks the tutorial seen. Quick mode restarts the 30-frame wait
                        // of state 0. Challenge mode goes to color choice.
                        tutorialSeen = true;
                        tutorialActive = false;
                        resetGame();
                        if (quickGameMode) {
                            paintCount = 0;
                            dirtyFlags |= 1;
                            needsRedraw = true;
                            enterGameState(0);
                        } else if (missionMode) {
                            dirtyFlags = (dirtyFlags |= 4) | 8;
                            enterGameState(10);
                        }
                    }
                }
                if (key == 8 || key == 14 || key == 1 || key == 2) {
                    playSound(-1);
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


    /**
     * Draws the card preview.
     *
     * @param titleId the id of the title string. It won't be shown if this is -1.
     * @param unusedFull not used.
     */
    private static void drawMenuBackground(int titleId, boolean unusedFull) {
        setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
        // Draws the full background image.
        spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
        spriteSheets[17].drawFrame(currentGraphics, 48, 0, 0, 0);
        setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
        spriteSheets[18].drawFrame(currentGraphics, 11, 5, 19, 0);
        spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
        if (titleId != -1) {
            spriteSheets[2].setPalette(0);
            spriteSheets[2].drawString(currentGraphics, getString(titleId), 4, 4, 4);
        }
    }


    /**
     * Draws the text entry screen.
     *
     * @param selectedKey the selected character or button
     */
    private static void drawNameEntry(int selectedKey) {
        // The static layer is painted into the off-screen buffer only while bit 1 of dirtyFlags is
        // set. The Graphics target is swapped and restored around this, then the bit is cleared so
        // later frames skip the work.
        if ((dirtyFlags & 1) != 0) {
            Graphics graphics = currentGraphics;
            setGraphics(screenGraphics);
            setClipRect(0, 0, Layout.SCREEN_WIDTH, 160);

            /** Draws the full background image */
            spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);

            /** Draws the frame */
            setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
            spriteSheets[17].drawFrame(currentGraphics, 48, 0, 0, 0);
            spriteSheets[18].drawFrame(currentGraphics, 0, 5, 35, 0);
            spriteSheets[18].drawFrame(currentGraphics, 1, 64, 31, 1);
            spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);

            /** Draws the menu title */
            spriteSheets[2].setPalette(0);
            spriteSheets[2].drawString(currentGraphics, getString(74), 4, 4, 4);

            /** Draws the character grid */
            setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
            // The grid and the options are added to the buffer only when needsRedraw is also set.
            if (needsRedraw) {
                // Ten characters per row, 11 pixels apart, with rows 13 pixels apart starting at
                // (10, 51). Index 23 lands at (43, 77).
                for (int i = 0; i <= charSet.length - 1; i++) {
                    spriteSheets[2].drawString(
                            currentGraphics,
                            charSet[i],
                            10 + i % 10 * 11,
                            51 + i / 10 * 13,
                            4);
                }
                // The two icon buttons take the grid slots right after the last character.
                for (int j = 0; j < 2; j++) {
                    spriteSheets[22].drawFrame(
                            currentGraphics, j + 2, 10 + (charSet.length + j) % 10 * 11 + 2,
                            51 + (charSet.length + j) / 10 * 13 + 9, 0);
                }

                /** Draws the menu options */
                spriteSheets[2].setPalette(0);
                spriteSheets[2].drawString(currentGraphics, getString(1), 35, 115, 4);
                spriteSheets[2].setPalette(3);
                spriteSheets[2].drawString(currentGraphics, getString(10), 70, 115, 4);
            }
            setGraphics(graphics);
            dirtyFlags &= ~1;
        }

        /** Draws the full background image */
        currentGraphics.drawImage(background, 0, 0, 0);

        /** Draws the entered text */
        spriteSheets[2].drawString(currentGraphics, nameInput, 60, 31, 1);

        /** Places the cursor behind the entered characters */
        int i = 60 - Renderer.getWidth() / 2;
        // The text is centred on x = 60, so its left edge is 60 minus half the width read above.
        // The width read after setting the prefix up to nameCursor is then added. A 40-pixel text
        // with a 12-pixel prefix puts the cursor at x = 52.
        spriteSheets[2].setText(nameInput.substring(0, nameCursor));
        int x2 = i + Renderer.getWidth();

        /** Draws the cursor blinking */
        if (frameCounter % 20 > 10) {
            // The underline shows on frames 11 to 19 of every 20, which makes it blink.
            currentGraphics.setColor(0);
            currentGraphics.drawLine(x2, 39, x2 + 6, 39);
        }

        /** Highlights the selected character or button */
        if (selectedKey <= 46) {
            // Values 0 to 44 are characters, 45 and 46 the two icon buttons, and 47 and 48 the two
            // options at the bottom.
            spriteSheets[18].drawFrame(
                    currentGraphics, 2, 10 + selectedKey % 10 * 11, 51 + selectedKey / 10 * 13 - 1, 0);
            if (selectedKey < 45) {
                spriteSheets[2].drawString(
                        currentGraphics,
                        charSet[selectedKey],
                        10 + selectedKey % 10 * 11,
                        51 + selectedKey / 10 * 13,
                        4);
            } else {
                // The icon frame (2 or 3) and its slot follow the same mapping as the grid drawing
                // above.
                spriteSheets[22].drawFrame(
                        currentGraphics, selectedKey + 2 - 45, 10 + (charSet.length + selectedKey - 45) % 10 * 11 + 2,
                        51 + (charSet.length + selectedKey - 45) / 10 * 13 + 9, 0);
            }
        } else if (selectedKey == 47) {
            spriteSheets[18].drawFrame(currentGraphics, 16, 22, 114, 0);
        } else if (selectedKey == 48) {
            spriteSheets[18].drawFrame(currentGraphics, 16, 66, 114, 0);
        }
    }


    /**
     * Counts the pieces of every player still in play by value and adds their values to the player's score.
     */
    private static void computeScores() {
        for (int i = 0; i < players.length; i++) {
            for (int j = 0; j < 5; j++) {
                inPlayValueCounts[i][j] = 0;
            }
        }
        int[] values = new int[21];
        for (int i = 0; i < players.length; i++) {
            int count = 0;
            // Finished players, and those isHuman reports for this gameMode, get no score
            // and keep all-zero tallies.
            if (!players[i].checkFinished() && !players[i].isHuman(gameMode)) {
                // pendingScore is the score plus what the pieces still in play would add; the
                // callers make it the score.
                players[i].pendingScore = players[i].totalScore;
                for (int j = 0; j < 21; j++) {
                    values[j] = -1;
                }
                for (int j = 0; j < 21; j++) {
                    if (players[i].cells[j].placedState == 0 && players[i].cells[j].active) {
                        values[count] = Board.typeOf(players[i].cells[j]);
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
                if ((limit = players[i].grid.cornerCount) > 21) {
                    limit = 21;
                }
                for (int j = 0; j < limit; j++) {
                    // Slots never filled keep -1, so they add nothing to the score and match no
                    // case below.
                    if (values[j] >= 0) {
                        players[i].pendingScore += values[j];
                    }
                    // Value 5 is tallied in column 0 and value 1 in column 4, so the columns run
                    // from highest value to lowest.
                    switch (values[j]) {
                        case 1:
                            inPlayValueCounts[i][4]++;
                            break;
                        case 2:
                            inPlayValueCounts[i][3]++;
                            break;
                        case 3:
                            inPlayValueCounts[i][2]++;
                            break;
                        case 4:
                            inPlayValueCounts[i][1]++;
                            break;
                        case 5:
                            inPlayValueCounts[i][0]++;
                            break;
                        default:
                            break;
                    }
                }
                // The bonus is added once per counted player.
                players[i].pendingScore += players[i].bonus;
            }
        }
    }


    /**
     * Draws the card details.
     *
     * @param playerSlot the index of the shown player
     */
    private static void drawScoreBreakdown(int playerSlot) {
        // drawnPanelCount is reset on every call.
        drawnPanelCount = 0;
        if ((dirtyFlags & 1) != 0) {
            Graphics graphics = currentGraphics;
            setGraphics(screenGraphics);
            setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);
            /**
             * Draws the full background image
             */
            spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
            spriteSheets[17].drawFrame(currentGraphics, 48, 0, 0, 0);
            spriteSheets[2].setPalette(0);
            spriteSheets[2].drawString(currentGraphics, getString(189), 4, 4, 4);

            spriteSheets[18].drawFrame(currentGraphics, 11, 6, 23, 0);
            spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
            spriteSheets[2].setPalette(0);
            setGraphics(graphics);
            dirtyFlags &= ~1;
        }

        /**
         * Draws the full background image
         */
        currentGraphics.drawImage(background, 0, 0, 0);

        /**
         * Draws the card names
         */
        if (players[gameMode == 1 ? playerSlot - 4 : playerSlot].isHuman(gameMode)) {
            // In gameMode 1, frameCount is offset by 4, so frameCount 4 shows players[0]. The same
            // shift applies to scoreBreakdown below.
            String string = playerNames[players[gameMode == 1 ? playerSlot - 4 : playerSlot].index];
            String string1 = defaultLabels[players[gameMode == 1 ? playerSlot - 4 : playerSlot].index];
            // Special cards get two lines, at y 31 and 43. Other cards get one line at y 37,
            // midway between them.
            spriteSheets[2].drawString(currentGraphics, string, 64, 43, 3);
            spriteSheets[2].drawString(currentGraphics, string1, 64, 31, 3);
        } else {
            String string2 = playerNames[players[gameMode == 1 ? playerSlot - 4 : playerSlot].index];
            spriteSheets[2].drawString(currentGraphics, string2, 64, 37, 3);
        }

        /**
         * Draws the small arrows pulsing
         */
        spriteSheets[17].drawFrame(
                currentGraphics, 1, paintCount % (3 * 5) > 5 ? (paintCount % (3 * 5) > 10 ? 2 : 1) : 0, Metrics.LEFT_ARROW_X, 31, 0);
        // Both arrows use paintCount % 15: frame 0 for 0 to 5, frame 1 for 6 to 10, and frame 2
        // for 11 to 14.
        spriteSheets[17].drawFrame(
                currentGraphics, 0, paintCount % (3 * 5) > 5 ? (paintCount % (3 * 5) > 10 ? 2 : 1) : 0, Metrics.RIGHT_ARROW_X, 31, 0);

        /**
         * Draw the card info
         */
        for (int i = 0; i < 5; i++) {
            // Entries 0 to 4 of the player's scoreBreakdown row pair with strings 69 to 73, 9 pixels
            // apart. Entries 5 to 7 follow below.
            spriteSheets[2].drawString(currentGraphics,
                    " " + getString(i + 69), 6, 57 + i * 9, 20);
            spriteSheets[2].drawString(currentGraphics, "x", 107, 57 + i * 9, 24);
            spriteSheets[2].drawString(currentGraphics,
                    "" + scoreBreakdown[gameMode == 1 ? playerSlot - 4 : playerSlot][i], 119, 57 + i * 9, 24);
        }
        drawText(2, getString(74), 6, 106, 95, 10, true, 4);
        spriteSheets[2].drawString(currentGraphics,
                "" + scoreBreakdown[gameMode == 1 ? playerSlot - 4 : playerSlot][5], 119, 106, 24);
        drawText(2, getString(75), 6, 115, 95, 10, true, 4);
        spriteSheets[2].drawString(currentGraphics,
                "" + scoreBreakdown[gameMode == 1 ? playerSlot - 4 : playerSlot][6], 119, 115, 24);
        spriteSheets[2].drawString(currentGraphics, getString(76), 6, 124, 20);
        spriteSheets[2].drawString(currentGraphics,
                "" + scoreBreakdown[gameMode == 1 ? playerSlot - 4 : playerSlot][7], 119, 124, 24);
    }


    /**
     * Draws the scrolled board, the pieces of players with nothing cleared, the scroll arrows and
     * the current player's label.
     */
    private static void drawBoard(int unusedXPos, int yPos) {
        // Background, soft keys, HUD and the cursor reset happen only on a full redraw.
        if (needsRedraw) {
            currentGraphics.setClip(0, 0, Layout.SCREEN_WIDTH, 160);
            /**
             * Draws the full background image
             */
            currentGraphics.drawImage(background, 0, 0, 0);
            setSoftKeys(-1, -9, false);
            paintSoftKeys();
            boardCursorX = 0;
            boardCursorY = 0;
            Game.drawTurnIndicator(currentGraphics);
        }
        /**
         * Draws the game board
         */
        if (gameMode != 1) {
            // The sprite starts one pixel left of the 100 by 100 clip. scrollX and scrollY slide
            // it under the clip.
            setClipRect(14, yPos + 1, 100, 100);
            spriteSheets[23].drawFrame(currentGraphics, 0, 13 - scrollX, yPos - scrollY, 0);
        } else {
            setClipRect(14, yPos + 1, 100, 100);
            spriteSheets[23].drawFrame(currentGraphics, 1, 13 - scrollX, yPos - scrollY, 0);
        }

        /**
         * Draws the players' pieces
         */
        for (int j = 0; j < players.length; j++) {
            // Players with cleared cells are not drawn; drawPlacedZoomed is called for them instead.
            if (players[j].placedCount == 0) {
                // Cells are 10 pixels. In gameMode 1 pieces are shifted by (4, 2).
                int k = 13 - scrollX + players[j].seatX * 10;
                int l = yPos - scrollY + players[j].seatY * 10;
                if (gameMode == 1) {
                    k += 4;
                    l += 2;
                }
                spriteSheets[24].drawFrame(currentGraphics, 2 + players[j].index, k, l, 0);
            } else {
                spriteSheets[24].setPalette(players[j].index);
                players[j].drawPlacedZoomed();
            }
        }

        /**
         * Draws the pulsing scroll arrows
         */
        int cursorOffset;
        // In the second half of each 30-frame cycle the offset is paintCount / 5 % 3 (0 to 2).
        // In the first half it is 3 minus that (1 to 3).
        if (paintCount % 30 > 14) {
            cursorOffset = paintCount / 5 % 3;
        } else {
            cursorOffset = 3 - paintCount / 5 % 3;
        }
        // The scroll limit is 44 in gameMode 1 and 100 otherwise. The right arrow shows while
        // scrollX is at most limit - 1.
        if (scrollX <= (gameMode == 1 ? 44 : 100) - 1) {
            spriteSheets[17].drawFrame(currentGraphics, 43, cursorOffset + 102, 44, 0);
        }
        if (scrollX != 0) {
            spriteSheets[17].drawFrame(currentGraphics, 42, 16 - cursorOffset, 44, 0);
        }
        if (scrollY != 0) {
            spriteSheets[17].drawFrame(currentGraphics, 44, 57, 5 - cursorOffset, 0);
        }
        // The down arrow shows only while scrollY is below limit - 1, which is below 43 in
        // gameMode 1.
        if (scrollY != (gameMode == 1 ? 44 : 100) - 1) {
            if (scrollY <= (gameMode == 1 ? 44 : 100) - 1) {
                spriteSheets[17].drawFrame(currentGraphics, 45, 57, cursorOffset + 93, 0);
            }
        }
        // The clip keeps the player label inside a 30 by 10 box.
        currentGraphics.setClip(18, 104, 30, 10);
        spriteSheets[8].drawFrame(currentGraphics, 4, 0, 103, 0);
        drawText(2, playerNames[players[currentPlayer].index], 18, 106, 30, 10, true, 4);
    }


    /**
     * Selects the next available card.
     */
    private static void advanceTurnToActivePlayer() {
        // The search starts after currentPlayer and wraps modulo players.length. The per-turn
        // counters are reset before it.
        int k = players.length;
        int index = (currentPlayer + 1) % k;
        animTimer2 = 0;
        blockedCornerCount = 0;
        placementFrame = 0;
        boardReady = false;
        firstRun = true;
        do {
            // Skipped are finished players, and human players whose checkFinished is true.
            if (players[index].finished
                    || (players[index].isHuman(gameMode)) && players[index].checkFinished()) {
                index = (index + 1) % k;
                // The search ends without a pick only on coming back to currentPlayer while it is
                // finished. Screen 5 follows.
                if (currentPlayer == index && players[index].finished) {
                    break;
                }
            } else {
                startPlayerTurn(index);
                return;
            }
        } while (true);
        enterGameState(5);
    }


    /**
     * Selects the next playable card.
     */
    private static void advanceTurn() {
        int k = players.length;
        int index = (currentPlayer + 1) % k;
        animTimer2 = 0;
        blockedCornerCount = 0;
        placementFrame = 0;
        boardReady = false;
        firstRun = true;
        do {
            // Unlike advanceTurnToActivePlayer, a player is skipped only when finishedPlayers[index]
            // is also 1.
            if ((players[index].finished
                    || (players[index].isHuman(gameMode)) && players[index].checkFinished()) && (finishedPlayers[index] == 1)) {
                index = (index + 1) % k;
                if (currentPlayer == index && players[index].finished) {
                    break;
                }
            } else {
                startPlayerTurn(index);
                return;
            }
        } while (true);
        enterGameState(5);
    }


    /**
     * @param rgbValue the color; only its lower 24 bits are used
     */
    public static void setDrawColorRgb(int rgbValue) {
        // The upper 8 bits are dropped, so an ARGB value can be passed.
        currentGraphics.setColor(rgbValue & 0xFFFFFF);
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
    private void handleAchievementsScreen(int event) {
        /**
         * Initializes the level select screen
         */
        if (event == 0) {
            setSoftKeys(-1, 2, false);
            fadeDirection = 1;
            fadeProgress = 0L;
            selectedSlot = 0;
            needsRedraw = true;
            dirtyFlags |= 1;
        }

        /**
         * Game is finishing.
         */
        if (event == 3) {
            savedMenuSelections[2] = selectedMenuItem;
        }

        /**
         * Updates the level select screen
         */
        int i;
        if (event == 1) {
            // Key 19 cancels by setting fadeOutAction to 4 and nextState to 8 for updateTransition.
            // Drawing is skipped while fadeOutAction is 4.
            if ((i = findReleasedKey()) == 19) {
                cancelRequested = true;
                play(1, -1, false);
                fadeOutAction = 4;
                nextState = 8;
            } else if (isKeyPressed(3) || isKeyPressed(10)) {
                if (selectedSlot > 0) {
                    needsRedraw = true;
                    selectedSlot--;
                    play(1, -1, false);
                }
            } else if (isKeyPressed(4) || isKeyPressed(12)) {
                // selectedSlot runs from 0 to 36. The 37 entries are shown as 1/37 to 37/37, each
                // with string 161 + slot.
                if (selectedSlot < 36) {
                    play(1, -1, false);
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
            if (fadeOutAction == 4) {
                return;
            }
            // Nothing is drawn unless needsRedraw or forceRedraw is set.
            if (!needsRedraw && !forceRedraw) {
                return;
            }
            if (!overlayShown) {
                if ((dirtyFlags & 1) != 0) {
                    Graphics graphics = currentGraphics;
                    setGraphics(screenGraphics);
                    spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                    drawMenuBackground(90, true);
                    setGraphics(graphics);
                    dirtyFlags &= ~1;
                }
                currentGraphics.drawImage(background, 0, 0, 0);
                if (selectedSlot != 0) {
                    spriteSheets[17].drawFrame(currentGraphics, 42, 5, 60, 0);
                }
                if (selectedSlot != 36) {
                    spriteSheets[17].drawFrame(currentGraphics, 43, 110, 60, 0);
                }
                // Entries that are not achieved show frame 62. Others show frame 61 minus
                // Rules.weights[slot].
                if (isNotAchieved(selectedSlot)) {
                    spriteSheets[27].drawFrame(
                            currentGraphics, 62, (screenWidth >> 1) - 35, 25, 0);
                } else {
                    spriteSheets[27].drawFrame(
                            currentGraphics, 61 - Rules.weights[selectedSlot + 0],
                            (screenWidth >> 1) - 35, 25, 0);
                }
                currentText = spriteSheets[2].wrapText(getString(selectedSlot + 161), 108);
                spriteSheets[2].drawString(
                        currentGraphics, currentText, (screenWidth >> 1), 110,
                        3);
                spriteSheets[2].drawString(
                        currentGraphics, "" + (selectedSlot + 1) + "/" + 37,
                        screenWidth >> 1, 144, 3);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            // Cleared even while overlayShown, so the next frame does not redraw.
            needsRedraw = false;
        }

        /**
         * Exits the level select screen
         */
        if (event == 4) {
            play(0, 0, true);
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
            releaseInputLock();
            setSoftKeys(-1, -9, false);
            needsRedraw = true;
            // playableCount counts the pieces that fit. Pieces in hand (state 0) go through checkCell
            // before active is read.
            for (int i = 0; i < players.length; i++) {
                players[i].playableCount = 0;
                for (int j = 0; j < 21; j++) {
                    if (players[i].cells[j].placedState == 0) {
                        players[i].checkCell(players[i].cells[j]);
                    }
                    if (players[i].cells[j].active) {
                        players[i].playableCount++;
                    }
                }
            }
            // Two players fit on a page, and lastPieceListPage is the last page index. Four players give
            // pages 0 and 1.
            lastPieceListPage = players.length / 2 - 1;
            pieceListPage = 0;
        }

        /**
         * Game is finishing.
         */
        if (event == 3) {
            savedMenuSelections[4] = selectedMenuItem;
        }

        /**
         * Updates the screen
         */
        if (event == 1) {
            releaseInputLock();
            // Keys 14 or 2 go forward and wrap from the last page to 0. Keys 8 or 1 go back and
            // wrap to the last page.
            if ((k = findReleasedKey()) == 14 || k == 2) {
                if (pieceListPage < lastPieceListPage) {
                    pieceListPage++;
                    needsRedraw = true;
                } else {
                    pieceListPage = 0;
                    needsRedraw = true;
                }
            }
            if (k == 8 || k == 1) {
                if (pieceListPage <= 0) {
                    pieceListPage = lastPieceListPage;
                    needsRedraw = true;
                } else {
                    pieceListPage--;
                    needsRedraw = true;
                }
            }
            if (k == 19) {
                cancelRequested = true;
                play(1, -1, false);
                fadeOutAction = 4;
                nextState = 11;
            }
            updateTransition(true);
        }

        /**
         * Draws the screen, two players per page
         */
        if (event == 2) {
            // Page n shows players 2n and 2n + 1, cut off at players.length.
            int j = pieceListPage << 1;
            if ((k = j + 2) > players.length) {
                k = players.length;
            }
            setClipRect(0, 0, Layout.SCREEN_WIDTH, 160);
            currentGraphics.setColor(2698289);
            currentGraphics.fillRect(0, 0, Layout.SCREEN_WIDTH, 160);
            spriteSheets[17].drawFrame(currentGraphics, 48, 0, 0, 0);
            spriteSheets[2].drawString(
                    currentGraphics, getString(20), 5, 6,
                    4);
            int l = 50;
            // The row height is read before clearRow(8). It sets the spacing between players,
            // starting from y = 50.
            int i1 = spriteSheets[11].getHeight(8);
            spriteSheets[11].clearRow(8);
            for (int j1 = j; j1 < k; j1++) {
                spriteSheets[11].drawFrame(currentGraphics, 8, 1, l - 4, 0);
                for (int i2 = 0; i2 < 21; i2++) {
                    // The frame is reset to the player's colour for each cell. At difficulty 0 or
                    // 1, unplaced cells use frame 6 instead.
                    spriteSheets[15].setPalette(players[j1].index);
                    if (players[j1].cells[i2].placedState == 0) {
                        if (difficulty <= 1 && !players[j1].cells[i2].active) {
                            spriteSheets[15].setPalette(6);
                        }
                        spriteSheets[15].drawFrame(
                                currentGraphics, i2, 12, l + 5,
                                0);
                    }
                }
                l += i1;
            }
            // The page arrows appear only with more than two players.
            if (players.length > 2) {
                spriteSheets[17].drawFrame(
                        currentGraphics, 3, paintCount % 3, 59, 25,
                        0);
                spriteSheets[17].drawFrame(
                        currentGraphics, 2, paintCount % 3, 59, 142,
                        0);
            }
            needsRedraw = false;
        }
    }


    /**
     * Manages the paged text screen.
     *
     * @param event the event.
     */
    private void handlePageSelect(int event) {
        String string = null;

        /**
         * Initializes the screen and counts the pages of every section
         */
        if (event == 0) {
            setSoftKeys(-1, 2, false);
            // helpPage is the page across all sections, 0 to totalPages - 1. helpSection is the
            // section and helpSectionPage the page inside it.
            helpPage = 0;
            totalPages = 0;
            helpSectionPage = 0;
            helpSection = 0;
            // Measuring is done in style 1. The draw path measures in the same style, so its line
            // breaks match helpSectionPages.
            spriteSheets[2].setPalette(1);
            for (int i = 0; i < helpTextIds.length; i++) {
                string = getString(helpTextIds[i]);
                int j = 0;
                // The first measured entry is used as a line count, with 8 lines to a page,
                // rounded up and at least one. 17 lines give 3 pages, 16 give 2, and 0 gives 1.
                shortTable = spriteSheets[2].layoutText(string, 90, 0);
                if (shortTable[0] <= 8) {
                    j = 1;
                } else if (shortTable[0] % 8 == 0) {
                    j = shortTable[0] / 8;
                } else {
                    j = shortTable[0] / 8 + 1;
                }
                totalPages += j;
                helpSectionPages[i] = j;
            }
            needsRedraw = true;
            dirtyFlags |= 1;
        }

        /**
         * Exits the screen
         */
        if (event == 4) {
            play(0, 0, true);
        }

        /**
         * Updates the screen
         */
        if (event == 1) {
            int l;
            if ((l = findPressedKey()) == 10 || l == 3) {
                if (helpPage > 0) {
                    helpPage--;
                    if (helpSectionPage > 0) {
                        helpSectionPage--;
                    } else if (helpSectionPage == 0) {
                        // Stepping back from a section's first page moves to the last page of the
                        // previous section.
                        if (helpSection > 0) {
                            helpSection--;
                            helpSectionPage = helpSectionPages[helpSection] - 1;
                        }
                    }
                    play(1, -1, false);
                }
                needsRedraw = true;
            }
            if (l == 12 || l == 4) {
                if (helpPage < totalPages - 1) {
                    helpPage++;
                    if (helpSectionPage < helpSectionPages[helpSection] - 1) {
                        helpSectionPage++;
                    } else if (helpSectionPage == helpSectionPages[helpSection] - 1) {
                        // Stepping past a section's last page moves to the first page of the next
                        // section.
                        if (helpSection < helpSectionPages.length - 1) {
                            helpSectionPage = 0;
                            helpSection++;
                        }
                    }
                    play(1, -1, false);
                }
                needsRedraw = true;
            }
            if (l == 19) {
                cancelRequested = true;
                play(1, -1, false);
                fadeOutAction = 4;
                nextState = 19;
            }
            updateTransition(true);
        }

        /**
         * Draws the screen
         */
        if (event == 2) {
            if (needsRedraw || forceRedraw) {
                spriteSheets[2].setPalette(1);
                if ((dirtyFlags & 1) != 0) {
                    Graphics graphics = currentGraphics;
                    setGraphics(screenGraphics);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawMenuBackground(104, true);
                    spriteSheets[18].drawFrame(currentGraphics, 13, 5, 20, 0);
                    spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
                    spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
                    setGraphics(graphics);
                    dirtyFlags &= ~1;
                }
                currentGraphics.drawImage(background, 0, 0, 0);
                if (helpPage != 0) {
                    spriteSheets[17].drawFrame(currentGraphics, 1, 0, 9, 70, 0);
                }
                if (helpPage != totalPages - 1) {
                    spriteSheets[17].drawFrame(currentGraphics, 0, 0, 115, 70, 0);
                }
                spriteSheets[2].drawString(
                        currentGraphics, "" + (helpPage + 1) + "/" + totalPages,
                        (screenWidth >> 1), 144, 3);
                spriteSheets[2].drawString(
                        currentGraphics, getString(helpTitleIds[helpSection]), Metrics.titleX, 27,
                        1);
                setClipRect(0, 0, screenWidth, screenHeight);
                currentText = getString(helpTextIds[helpSection]);
                // Measured before setFontStyle(0), in the same style as at init.
                shortTable = spriteSheets[2].layoutText(currentText, 90, 0);
                spriteSheets[2].setPalette(0);
                // Starts at line helpSectionPage * 8 and shows at most 8 lines.
                spriteSheets[2].drawWrapped(
                        currentGraphics, currentText, shortTable,
                        (screenWidth >> 1), 55, helpSectionPage << 3, 8, 17);
                // Sections from index 2 on get a subheading from string 222 + helpSection - 2.
                if (helpSection >= 2) {
                    spriteSheets[2].drawString(
                            currentGraphics, getString(222 + helpSection - 2),
                            (screenWidth >> 1), 45, 1);
                }
                needsRedraw = false;
            }
            // Runs on every draw event, even when nothing was redrawn.
            spriteSheets[2].reset();
        }
    }


    private void handleMenuEvent(int event) {

        if (event == 0) {
            // Auto-play uses its own icon set for the menu items.
            if (multiplayerMode) {
                setItems(10, multiplayerSetupItems, 5);
            } else {
                setItems(10, gameSetupItems, 5);
            }
            setSoftKeys(11, 2, false);
            gameMode = 0;
            humanPlayers = 4;
            // Runs i from 0 to 5, so playerNames and defaultLabels need at least six entries. The
            // per-slot arrays are indexed i % 4 and need only four, and slots 0 and 1 are cleared
            // twice.
            int i = 0;
            do {
                if (i >= 6) {
                    break;
                }
                computerSeats[i % 4] = 0;
                nameCustomized[i % 4] = 0;
                seatAvatarChosen[i % 4] = 0;
                playerNames[i] = defaultLabels[i];
                i++;
            } while (true);
            if (multiplayerMode) {
                for (int j = 0; j < 6; j++) {
                    computerSeats[j % 4] = 0;
                    playerNames[j] = getString(211 + j);
                }

                // Slots 4 and 5 repeat the first two auto-play labels. This overrides strings 215
                // and 216, which the loop above wrote there.
                playerNames[4] = getString(211);
                playerNames[5] = getString(212);
            }
            boardColor = 0;
            difficulty = 1;
            turnTimeLimit = 70;
            fadeDirection = 1;
            fadeProgress = 0;
            needsRedraw = true;
            dirtyFlags = dirtyFlags | 1;
        }

        if (event == 3) {
            savedMenuSelections[10] = 0;
        }

        if (event == 4) {
            play(0, 0, true);
        }

        if (event == 1) {
            moveSelection();
            // Only the low 28 bits of an item code identify the item. Every comparison masks off
            // the top four bits, so those bits can carry other data without changing which item
            // matches.
            if ((itemCodes[selectedMenuItem] & 0xfffffff) != 100 && (itemCodes[selectedMenuItem] & 0xfffffff) != 4) {
                setSoftKeys(11, 2, false);
            } else {
                setSoftKeys(1, 2, false);
            }

            int key = findReleasedKey();
            // On confirm, auto-play goes to state 31 after a delay of 4. Otherwise the menu goes
            // to state 16 after a delay of 1, with loadingStyle set to 2.
            if (selectedMenuItem != -1 && (key == 5 || key == 11)) {
                play(1, 4, false);
                if (multiplayerMode) {
                    fadeOutAction = 4;
                    nextState = 31;
                } else {
                    fadeOutAction = 1;
                    nextState = 16;
                    loadingStyle = 2;
                }
            } else if (key == 4 || key == 12) {
                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 54) {
                    play(1, -1, false);
                    gameMode++;
                    // gameMode cycles from 0 to 3. Each change resets boardColor and humanPlayers
                    // to the defaults of the new mode: mode 1 starts at colour 4 with 2, and the
                    // others start at colour 0 with 4. In auto-play, mode 2 also uses 2.
                    if (gameMode > 3) {
                        gameMode = 0;
                    }
                    if (gameMode == 1) {
                        boardColor = 4;
                        humanPlayers = 2;
                    } else {
                        boardColor = 0;
                        humanPlayers = 4;
                    }
                    if (gameMode == 2 && multiplayerMode) {
                        humanPlayers = 2;
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 101) {
                    play(1, -1, false);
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
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 72) {
                    humanPlayers++;
                    // humanPlayers only moves, between 2 and 4 with wrap, in modes 0 and 3. Modes 1
                    // and 2 pin it at 2 with no sound.
                    if (gameMode == 1 || gameMode == 2) {
                        humanPlayers = 2;
                    } else {
                        play(1, -1, false);
                        if (humanPlayers > 4) {
                            humanPlayers = 2;
                        }
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 47) {
                    // In auto-play, difficulty only changes in modes 0 and 3 and only while
                    // humanPlayers is below 4. Otherwise the key is ignored silently.
                    if (multiplayerMode) {
                        if (gameMode == 0 || gameMode == 3) {
                            if (humanPlayers < 4) {
                                play(1, -1, false);
                                difficulty++;
                                if (difficulty > 2) {
                                    difficulty = 0;
                                }
                            }
                        }
                    } else {
                        play(1, -1, false);
                        difficulty++;
                        if (difficulty > 2) {
                            difficulty = 0;
                        }
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 102) {
                    play(1, -1, false);
                    // turnTimeLimit steps by 10 from 20 to 70 and wraps, giving six values. 70 is
                    // the value set on entry.
                    turnTimeLimit += 10;
                    if (turnTimeLimit > 70) {
                        turnTimeLimit = 20;
                    }
                }
            } else if (key == 3 || key == 10) {
                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 54) {
                    play(1, -1, false);
                    gameMode--;
                    if (gameMode < 0) {
                        gameMode = 3;
                    }
                    if (gameMode == 1) {
                        boardColor = 4;
                        humanPlayers = 2;
                    } else {
                        boardColor = 0;
                        humanPlayers = 4;
                    }
                    if (gameMode == 2 && multiplayerMode) {
                        humanPlayers = 2;
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 101) {
                    play(1, -1, false);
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
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 72) {
                    humanPlayers--;
                    if (gameMode == 1 || gameMode == 2) {
                        humanPlayers = 2;
                    } else {
                        play(1, -1, false);
                        if (humanPlayers < 2) {
                            humanPlayers = 4;
                        }
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 47) {
                    if (multiplayerMode) {
                        if (gameMode == 0 || gameMode == 3) {
                            if (humanPlayers < 4) {
                                play(1, -1, false);
                                difficulty--;
                                if (difficulty < 0) {
                                    difficulty = 2;
                                }
                            }
                        }
                    } else {
                        play(1, -1, false);
                        difficulty--;
                        if (difficulty < 0) {
                            difficulty = 2;
                        }
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 102) {
                    play(1, -1, false);
                    turnTimeLimit -= 10;
                    if (turnTimeLimit < 20) {
                        turnTimeLimit = 70;
                    }
                }
            } else if (key == 19) {
                cancelRequested = true;
                play(1, -1, false);
                fadeOutAction = 4;
                nextState = 7;
            } else if (key == 18) {
                paused2 = true;
                play(1, 4, false);
                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 4) {
                    fadeOutAction = 4;
                    nextState = 31;
                }
                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 100) {
                    fadeOutAction = 1;
                    nextState = 16;
                    loadingStyle = 2;
                }
                // selecting an option cycles it forward without a sound
                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 54) {
                    gameMode++;
                    if (gameMode > 3) {
                        gameMode = 0;
                    }
                    if (gameMode == 1) {
                        boardColor = 4;
                        humanPlayers = 2;
                    } else {
                        boardColor = 0;
                        humanPlayers = 4;
                    }
                    if (gameMode == 2 && multiplayerMode) {
                        humanPlayers = 2;
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 101) {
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
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 72) {
                    humanPlayers++;
                    if (gameMode == 1 || gameMode == 2) {
                        humanPlayers = 2;
                    } else {
                        if (humanPlayers > 4) {
                            humanPlayers = 2;
                        }
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 47) {
                    if (multiplayerMode) {
                        if (gameMode == 0 || gameMode == 3) {
                            if (humanPlayers < 4) {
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
                } else if ((itemCodes[selectedMenuItem] & 0xfffffff) == 102) {
                    turnTimeLimit += 10;
                    if (turnTimeLimit > 70) {
                        turnTimeLimit = 20;
                    }
                }
            }

            needsRedraw = true;
            updateTransition(true);
        }

        if (event == 2 && (needsRedraw || forceRedraw)) {
            if (!overlayShown) {
                // Drawing is skipped while overlayShown, but needsRedraw is still cleared so the next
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
                setItems(10, duoSeatItems, 5);
            } else {
                setItems(10, fourSeatItems, 5);
            }
            setSoftKeys(11, 2, false);

            fadeDirection = 1;
            fadeProgress = 0;
            nameKeyIndex = 0;
            nameCursor = 0;

            // Coming back from state 44 keeps the slots as the player left them. Any other entry
            // derives the checked slots from humanPlayers so that the unchecked count equals
            // humanPlayers. For example, 3 leaves slot 3 checked, and 2 leaves slots 2 and 3
            // checked unless slot 0 or 1 already is.
            if (previousState != 44) {
                if (humanPlayers == 3) {
                    computerSeats[3] = 1;
                }

                if (humanPlayers == 2) {
                    if (computerSeats[0] != 1 && computerSeats[1] != 1) {
                        computerSeats[2] = 1;
                        computerSeats[3] = 1;
                    }
                }

                // In mode 2 every slot is unchecked, and slots 2 and 3 copy the labels of slots 0
                // and 1.
                if (gameMode == 2) {
                    for (int i = 0; i < 4; i++) {
                        computerSeats[i] = 0;
                    }

                    playerNames[2] = playerNames[0];
                    playerNames[3] = playerNames[1];
                }
            }
            if (previousState == 44) {
                // mark slots whose label is no longer the default one
                int j = 0;
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (computerSeats[i] == 0) {
                            if (playerNames[i] != getString(211 + j)) {
                                nameCustomized[i] = 1;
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
            savedMenuSelections[10] = 0;
            // Leaving with all four slots unchecked puts difficulty back to 1.
            if (humanPlayers == 4) {
                difficulty = 1;
            }
        }

        if (event == 1) {
            int key;
            moveSelection();
            // Soft key 13 is offered only on an unchecked slot; a checked slot gets -1.
            if (selectedMenuItem != -1 && ((itemCodes[selectedMenuItem] & 0xfffffff) == 100 || (itemCodes[selectedMenuItem] & 0xfffffff) == 4)) {
                setSoftKeys(1, 2, false);
            } else if (selectedMenuItem != -1 && computerSeats[selectedMenuItem] != 1) {
                setSoftKeys(13, 2, false);
            } else {
                setSoftKeys(-1, 2, false);
            }

            if ((key = findReleasedKey()) == 5 || key == 11) {
                play(1, 4, false);
                // Leaves boardColor at the highest unchecked slot index; for example, with slot 3
                // checked it becomes 2. Mode 1 keeps its own colour range of 4 to 5.
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (computerSeats[i] != 1) {
                            boardColor = i;
                        }
                    }
                }
                fadeOutAction = 1;
                nextState = 16;
                loadingStyle = 2;
                // Checked slots go back to their default labels before the game starts. In mode 2,
                // slots 2 and 3 then mirror slots 0 and 1 again.
                if (gameMode != 1) {
                    for (int i = 0; i < 4; i++) {
                        if (computerSeats[i] != 0) {
                            playerNames[i] = defaultLabels[i];
                        }
                    }
                }
                if (gameMode == 2) {
                    playerNames[2] = playerNames[0];
                    playerNames[3] = playerNames[1];
                }
            }

            if (key != 4 && key != 12 && key != 3 && key != 10) {
                if (key == 19) {
                    cancelRequested = true;
                    play(1, -1, false);
                    fadeOutAction = 4;
                    nextState = 30;
                } else if (key == 18) {
                    paused2 = true;
                    if ((itemCodes[selectedMenuItem] & 0xfffffff) == 100) {
                        play(1, 4, false);
                        fadeOutAction = 1;
                        nextState = 16;
                        loadingStyle = 2;
                    }
                    // Item codes 61, 64, 63 and 62 map to slots 0 to 3 in that order, and they
                    // open state 32 only for an unchecked slot. Codes 65 and 66 map to indices 4
                    // and 5 with no slot check.
                    if ((itemCodes[selectedMenuItem] & 0xfffffff) == 61 && computerSeats[0] != 1) {
                        play(1, 4, false);
                        chosenIndex = 0;
                        fadeOutAction = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedMenuItem] & 0xfffffff) == 64 && computerSeats[1] != 1) {
                        play(1, 4, false);
                        chosenIndex = 1;
                        fadeOutAction = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedMenuItem] & 0xfffffff) == 63 && computerSeats[2] != 1) {
                        play(1, 4, false);
                        chosenIndex = 2;
                        fadeOutAction = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedMenuItem] & 0xfffffff) == 62 && computerSeats[3] != 1) {
                        play(1, 4, false);
                        chosenIndex = 3;
                        fadeOutAction = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedMenuItem] & 0xfffffff) == 65) {
                        play(1, 4, false);
                        chosenIndex = 4;
                        fadeOutAction = 4;
                        nextState = 32;
                    }
                    if ((itemCodes[selectedMenuItem] & 0xfffffff) == 66) {
                        play(1, 4, false);
                        chosenIndex = 5;
                        fadeOutAction = 4;
                        nextState = 32;
                    }
                }
            } else {
                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 61) {
                    if (computerSeats[0] != 1) {
                        // Checking a slot is refused once only two remain unchecked, and
                        // unchecking always adds one back. So humanPlayers stays the count of
                        // unchecked slots, between 2 and 4.
                        if (humanPlayers > 2) {
                            play(1, -1, false);
                            computerSeats[0] = 1;
                            humanPlayers = humanPlayers - 1;
                        }
                    } else if (computerSeats[0] == 1) {
                        play(1, -1, false);
                        computerSeats[0] = 0;
                        humanPlayers = humanPlayers + 1;
                    }
                }

                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 64) {
                    if (computerSeats[1] != 1) {
                        if (humanPlayers > 2) {
                            play(1, -1, false);
                            computerSeats[1] = 1;
                            humanPlayers = humanPlayers - 1;
                        }
                    } else if (computerSeats[1] == 1) {
                        play(1, -1, false);
                        computerSeats[1] = 0;
                        humanPlayers = humanPlayers + 1;
                    }
                }

                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 63) {
                    if (computerSeats[2] != 1) {
                        if (humanPlayers > 2) {
                            play(1, -1, false);
                            computerSeats[2] = 1;
                            humanPlayers = humanPlayers - 1;
                        }
                    } else if (computerSeats[2] == 1) {
                        play(1, -1, false);
                        computerSeats[2] = 0;
                        humanPlayers = humanPlayers + 1;
                    }
                }

                if ((itemCodes[selectedMenuItem] & 0xfffffff) == 62) {
                    if (computerSeats[3] != 1) {
                        if (humanPlayers > 2) {
                            play(1, -1, false);
                            computerSeats[3] = 1;
                            humanPlayers = humanPlayers - 1;
                        }
                    } else if (computerSeats[3] == 1) {
                        play(1, -1, false);
                        computerSeats[3] = 0;
                        humanPlayers = humanPlayers + 1;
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
                            players = Board.createBoards(boardColor, gameMode, null);
                        }

                        if (computerSeats[i] == 0 && humanPlayers >= 2) {
                            if (nameCustomized[i] == 0) {
                                playerNames[i] = getString(211 + j);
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
            if (!overlayShown) {
                drawScreen(170);
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            needsRedraw = false;
        }
    }


  // phase 0 sets up the screen, 1 handles input, 2 draws, 3 resets the key state
  private void handleNameInput(int phase) {
    if (phase == 0) {

      setSoftKeys(1, 2, false);

      fadeDirection = 1;

      fadeProgress = 0L;
      nameCursor = 0;
      play(0, 0, true);

      if (multiplayerMode)
      {
        nameInput = playerNames[chosenIndex];
      } else if ((changingName) && (!nameEntryPending))
      {
        nameInput = profileName;
      } else if ((dirty) || (nameEntryPending)) {
        nameInput = "";
      }
      animTimer = -1;

      needsRedraw = true;

      dirtyFlags |= 1;
    }

    // Resetting animTimer here drops any pending delayed action.
    if (phase == 3) {
      savedMenuSelections[10] = 0;
      animTimer = -1;
    }
    if (phase == 1)
    {
      if (isBlank(nameInput))
        setSoftKeys(-1, 2, false);
      else {
        setSoftKeys(1, 2, false);
      }

      int key = findReleasedKey();

      // animTimer is -1 while idle. A press sets it to 0 without counting that tick, so the chosen
      // key acts six ticks after the press. Every move branch below checks for -1, so input is
      // ignored during that delay.
      if (animTimer >= 0)
        animTimer += 1;

      if ((animTimer == -1) && (
              (key == 5) || (key == 11)))
      {
        animTimer = 0;
      }

      // Entries 45 and 46 move the cursor, 47 confirms, 48 deletes, and every other index inserts
      // the first character of charSet at that index.
      if (animTimer == 6) {
        animTimer = -1;
        if (nameKeyIndex == 45) {
          nameCursor -= 1;
          play(1, -1, false);
        } else if (nameKeyIndex == 46) {
          nameCursor += 1;
          play(1, -1, false);
        } else if (nameKeyIndex == 48)
        {
          // Delete removes the character at the cursor. If the cursor is at or past the last
          // character, it trims the end instead. A middle delete also steps the cursor back one.
          if (nameInput.length() == 0)
          {
          }
          else if (nameInput.length() == 1) {
            nameInput = "";
            nameCursor = 0;
          }
          else if (nameCursor >= nameInput.length() - 1) {
            nameInput = nameInput.substring(0, nameInput.length() - 1);
          }
          else if (nameCursor == 0) {
            nameInput = nameInput.substring(1);
          } else {
            nameInput = nameInput.substring(0, nameCursor) + 
              nameInput.substring(nameCursor + 1);

            nameCursor -= 1;
          }
          play(1, -1, false);
        }
        else if (nameKeyIndex == 47) {
          play(1, 4, false);
          if (multiplayerMode)
          {
            if (!isBlank(nameInput))
            {
              playerNames[chosenIndex] = nameInput;

              // In mode 2, entries 0 and 2 and entries 1 and 3 are paired, and a name given to one
              // is copied to its partner.
              if (gameMode == 2)
              {
                if (chosenIndex == 0) playerNames[2] = nameInput;
                if (chosenIndex == 2) playerNames[0] = nameInput;
                if (chosenIndex == 1) playerNames[3] = nameInput;
                if (chosenIndex == 3) playerNames[1] = nameInput;

              }

              fadeOutAction = 4;
              nextState = 44;
              
            }
          }
          else if (!isBlank(nameInput))
          {
            profileName = nameInput;

            fadeOutAction = 4;

            nextState = 44;
            nameEntryPending = false;
            saveSettings();
          }

        }
        else
        {
          play(1, -1, false);
          // With the cursor at the end, a character is appended only below six. The cursor
          // advances only while the text is still shorter than six, so once full it stays on the
          // last position.
          if (nameCursor == nameInput.length()) {
            char ch = charSet[nameKeyIndex].charAt(0);

            if (nameInput.length() < 6) {
              nameInput += ch;
            }

            if (nameInput.length() < 6)
              nameCursor += 1;
          }
          else
          {
            // With the cursor inside the text, the character at the cursor is overwritten rather
            // than inserted, so the length does not change.
            int oldCursor = nameCursor;

            char ch = charSet[nameKeyIndex].charAt(0);
            int cursor = oldCursor;

            if (nameInput.length() == 0)
            {
              nameInput = "" + ch;
              nameCursor += 1;
            }
            else if (nameInput.length() == 1) {
              if (cursor == 0)
              {
                nameInput = "" + ch;
                nameCursor += 1;
              }
              else if (cursor == 1)
              {
                nameInput += ch;
                nameCursor += 1;
              }
            }
            else if (nameInput.length() == 2)
            {
              if (cursor == 0) {
                nameInput = (ch + nameInput.substring(1));
              }

              if (cursor == 1) {
                nameInput = (nameInput.substring(0, 1) + ch);
              }
              nameCursor += 1;
            }
            else
            {
              if (nameCursor == 0) {
                nameInput = (ch + nameInput.substring(1));
              }
              else if (nameCursor == nameInput.length() - 1)
              {
                nameInput = (nameInput.substring(0, nameCursor) + ch);
              } else {
                nameInput = (nameInput.substring(0, nameCursor) + ch + nameInput.substring(nameCursor + 1));
              }

              nameCursor += 1;
            }
          }
        }

      }
      else if ((key == 18) && (animTimer == -1))
      {
        if (key == 18) {
          blinkOn = true;
        }
        if (!isBlank(nameInput)) {
          play(1, 4, false);
        }
        if (multiplayerMode)
        {
          if (!isBlank(nameInput))
          {
            playerNames[chosenIndex] = nameInput;

            if (gameMode == 2)
            {
              if (chosenIndex == 0) {
                playerNames[2] = nameInput;
              }
              if (chosenIndex == 2) {
                playerNames[0] = nameInput;
              }
              if (chosenIndex == 1) {
                playerNames[3] = nameInput;
              }
              if (chosenIndex == 3) {
                playerNames[1] = nameInput;
              }
            }
            fadeOutAction = 4;
            nextState = 44;
            
          }
        }
        else if (!isBlank(nameInput))
        {
          profileName = nameInput;

          fadeOutAction = 4;

          nextState = 44;
          nameEntryPending = false;
          saveSettings();
        }

      }
      else if (((isKeyPressed(4)) || (isKeyPressed(12))) && (animTimer == -1)) {
        // The character index wraps through 0..48, 49 entries in all.
        if (++nameKeyIndex > 48)
          nameKeyIndex = 0;
        play(1, -1, false);
      }
      else if (((isKeyPressed(3)) || (isKeyPressed(10))) && (animTimer == -1)) {
        if (--nameKeyIndex < 0) {
          nameKeyIndex = 48;
        }
        play(1, -1, false);
      }
      else if (((isKeyPressed(1)) || (isKeyPressed(8))) && (animTimer == -1)) {
        // The compound assignment has already moved nameKeyIndex up one row of ten before the tests
        // run. Slots 0-4 land on 47 (e.g. 3-10=-7) and 5-9 on 48 (e.g. 7-10=-3). From 47 and 48,
        // which sit under the last row, the moves go to 42 and 46; any other negative index wraps
        // by +50.
        if ((nameKeyIndex -= 10) >= -10 && nameKeyIndex <= -6) {
          nameKeyIndex = 47;
        }
        else if (nameKeyIndex >= -5 && nameKeyIndex <= -1) {
          nameKeyIndex = 48;
        }
        else if (nameKeyIndex == 37) {
          nameKeyIndex = 42;
        } else if (nameKeyIndex == 38) {
          nameKeyIndex = 46;
        } else if (nameKeyIndex < 0) {
          nameKeyIndex += 50;
        }
        play(1, -1, false);
      }
      else if (((isKeyPressed(2)) || (isKeyPressed(14))) && (animTimer == -1)) {
        // This is the inverse of the upward map. 37-39 become 47-49 and go to 7-9, 47 goes to 57
        // and then 2, and 48 goes to 58 and then 5. Row 40-44 drops onto 47, 45-46 onto 48, and
        // anything else past 48 wraps by -50.
        if ((nameKeyIndex += 10) >= 47 && nameKeyIndex <= 49) {
          nameKeyIndex -= 40;
        }
        else if (nameKeyIndex == 57) {
          nameKeyIndex = 2;
        } else if (nameKeyIndex == 58) {
          nameKeyIndex = 5;
        }
        else if (nameKeyIndex >= 50 && nameKeyIndex <= 54) {
          nameKeyIndex = 47;
        }
        else if (nameKeyIndex >= 55 && nameKeyIndex <= 56) {
          nameKeyIndex = 48;
        } else if (nameKeyIndex > 48) {
          nameKeyIndex -= 50;
        }
        play(1, -1, false);
      }
      else if ((isKeyPressed(7)) && (animTimer == -1))
      {
        // This is the diagonal step of eleven. It reuses the upward wrap table, so both special
        // keys and the row wrap behave exactly as on a plain up move.
        if ((nameKeyIndex -= 11) >= -10 && nameKeyIndex <= -6) {
          nameKeyIndex = 47;
        }
        else if (nameKeyIndex >= -5 && nameKeyIndex <= -1) {
          nameKeyIndex = 48;
        }
        else if (nameKeyIndex == 37) {
          nameKeyIndex = 42;
        } else if (nameKeyIndex == 38) {
          nameKeyIndex = 46;
        } else if (nameKeyIndex < 0) {
          nameKeyIndex += 50;
        }
        play(1, -1, false);
      }
      else if ((isKeyPressed(9)) && (animTimer == -1))
      {
        if ((nameKeyIndex -= 9) >= -10 && nameKeyIndex <= -6) {
          nameKeyIndex = 47;
        }
        else if (nameKeyIndex >= -5 && nameKeyIndex <= -1) {
          nameKeyIndex = 48;
        }
        else if (nameKeyIndex == 37) {
          nameKeyIndex = 42;
        } else if (nameKeyIndex == 38) {
          nameKeyIndex = 46;
        } else if (nameKeyIndex < 0) {
          nameKeyIndex += 50;
        }
        play(1, -1, false);
      }
      else if ((isKeyPressed(13)) && (animTimer == -1)) {
        if ((nameKeyIndex += 9) >= 47 && nameKeyIndex <= 49) {
          nameKeyIndex -= 40;
        }
        else if (nameKeyIndex == 57) {
          nameKeyIndex = 2;
        } else if (nameKeyIndex == 58) {
          nameKeyIndex = 5;
        }
        else if (nameKeyIndex >= 50 && nameKeyIndex <= 54) {
          nameKeyIndex = 47;
        }
        else if (nameKeyIndex >= 55 && nameKeyIndex <= 56) {
          nameKeyIndex = 48;
        } else if (nameKeyIndex > 48) {
          nameKeyIndex -= 50;
        }
        play(1, -1, false);
      }
      else if ((isKeyPressed(15)) && (animTimer == -1)) {
        if ((nameKeyIndex += 11) >= 47 && nameKeyIndex <= 49) {
          nameKeyIndex -= 40;
        }
        else if (nameKeyIndex == 57) {
          nameKeyIndex = 2;
        } else if (nameKeyIndex == 58) {
          nameKeyIndex = 5;
        }
        else if (nameKeyIndex >= 50 && nameKeyIndex <= 54) {
          nameKeyIndex = 47;
        }
        else if (nameKeyIndex >= 55 && nameKeyIndex <= 56) {
          nameKeyIndex = 48;
        } else if (nameKeyIndex > 48) {
          nameKeyIndex -= 50;
        }
        play(1, -1, false);
      }
      else if ((key == 19) && (animTimer == -1)) {
        cancelRequested = true;
        play(1, -1, false);
        if (changingName)
        {
          fadeOutAction = 4;
          nextState = 8;
        }
        else if (multiplayerMode)
        {
          fadeOutAction = 4;
          nextState = 31;
        }
        else if ((nameEntryPending) || (quickGameMode) || (missionMode))
        {
          fadeOutAction = 4;
          nextState = 7;
        }

      }

      // These lines clamp the cursor to 0..min(5, length), so later substring calls stay in range.
      if (nameCursor <= 0) {
        nameCursor = 0;
      }
      if (nameCursor > 5) {
        nameCursor = 5;
      }

      if (nameCursor > nameInput.length())
        nameCursor = nameInput.length();

      needsRedraw = true;

      updateTransition(true);
    }

    if (phase == 2) {
      if ((needsRedraw) || (forceRedraw)) {
        setClipRect(0, 0, screenWidth, screenHeight);

        if (!overlayShown)
        {
          drawNameEntry(nameKeyIndex);

          setClipRect(0, 0, screenWidth, screenHeight);
        }
      }

      // The flag is cleared even when nothing was drawn because of overlayShown.
      needsRedraw = false;
    }
  }


  private static void handleSlotSelect(int phase) {
    if (phase == 0) {
      setSoftKeys(1, 2, false);

      if (changingName) {
        selectedSlot = baseSymbol;
      }
      else if (multiplayerMode)
      {
        if (gameMode != 1)
        {
          // A zero in seatAvatarChosen means no slot has been stored yet for this entry, so the selection
          // starts at slot 0.
          if (seatAvatarChosen[chosenIndex] != 0)
          {
            selectedSlot = seatAvatars[chosenIndex];
          }
          else
          {
            selectedSlot = 0;
          }
        }
        else if (gameMode == 1)
        {
          // In mode 1, chosenIndex is offset by 4 before indexing seatAvatarChosen and seatAvatars, so it
          // must be at least 4 here.
          if (seatAvatarChosen[(chosenIndex - 4)] != 0)
          {
            selectedSlot = seatAvatars[(chosenIndex - 4)];
          }
          else
          {
            selectedSlot = 0;
          }
        }

      }
      else
      {
        selectedSlot = 0;
      }

      fadeDirection = 1;

      fadeProgress = 0L;
      animTimer = -1;

      needsRedraw = true;

      dirtyFlags |= 1;
    }

    if (phase == 3) {
      savedMenuSelections[10] = 0;
      animTimer = -1;
    }

    if (phase == 1) {
      int key;
      if (((key = findReleasedKey()) == 5) || (key == 11) || (key == 18))
      {
        if (animTimer < 0) {
          // The tone plays when the press is accepted and again when the action fires six ticks
          // later. Repeat presses during the delay do not restart it.
          play(1, 4, false);
          animTimer = 0;
        }
        if (key == 18) {
          blinkOn = true;
        }
      }
      if (animTimer >= 0) {
        animTimer += 1;
      }
      if (animTimer == 6) {
        animTimer = -1;
        play(1, 4, false);
        if (changingName) {
          setMode(8);
          nameEntryPending = false;
        }
        else if (quickGameMode)
        {
          nameEntryPending = false;
          setMode(30);
        }
        else if (multiplayerMode) {
          if (gameMode == 1) {
            seatAvatars[(chosenIndex - 4)] = selectedSlot;
          }
          else {
            seatAvatars[chosenIndex] = selectedSlot;
          }

          if (gameMode == 2) {
            if (chosenIndex == 0) seatAvatars[2] = selectedSlot;
            if (chosenIndex == 2) seatAvatars[0] = selectedSlot;
            if (chosenIndex == 1) seatAvatars[3] = selectedSlot;
            if (chosenIndex == 3) seatAvatars[1] = selectedSlot;
            
          }

          if (gameMode == 1) {
            seatAvatarChosen[(chosenIndex - 4)] = 1;
          }
          else {
            seatAvatarChosen[chosenIndex] = 1;
          }

          setMode(31);
        }
        else
        {
          setMode(41);
          nameEntryPending = false;
        }
        // Every confirm path records the slot in baseSymbol and saves, whatever mode it switches
        // to.
        baseSymbol = selectedSlot;
        saveSettings();
      }
      else if ((key == 19) && (animTimer == -1)) {
        cancelRequested = true;
        play(1, -1, false);
        setMode(32);
      }
      // the nine slots form a 3x3 grid that wraps around
      else if (((key == 1) || (key == 8)) && (animTimer == -1)) {
        // Adding 9 keeps the operand non-negative before %. For example, slot 1 moving up goes to
        // (1-3+9)%9=7. A move onto a locked slot is refused, not skipped past.
        if (!isNotUnlocked((selectedSlot - 3 + 9) % 9))
        {
          selectedSlot = ((selectedSlot - 3 + 9) % 9);
          play(1, -1, false);
        }
      }
      else if (((key == 2) || (key == 14)) && (animTimer == -1)) {
        if (!isNotUnlocked((selectedSlot + 3) % 9))
        {
          selectedSlot = ((selectedSlot + 3) % 9);
          play(1, -1, false);
        }
      }
      else if (((key == 3) || (key == 10)) && (animTimer == -1)) {
        // The left and right steps wrap through the whole sequence, so slot 0 goes left to 8 and
        // not to the end of its own row.
        if (!isNotUnlocked((selectedSlot - 1 + 9) % 9))
        {
          selectedSlot = ((selectedSlot - 1 + 9) % 9);
          play(1, -1, false);
        }
      }
      else if (((key == 4) || (key == 12)) && (animTimer == -1) && 
        (!isNotUnlocked((selectedSlot + 1) % 9)))
      {
        selectedSlot = ((selectedSlot + 1) % 9);
        play(1, -1, false);
      }

      needsRedraw = true;

      updateTransition(true);
    }

    if (phase == 2) {
      setClipRect(0, 0, screenWidth, screenHeight);

      if (!overlayShown)
      {
        // The header is drawn into screenGraphics only when bit 0 is set, and the bit is cleared
        // afterwards. Phase 0 sets it so the header is rebuilt once per entry.
        if ((dirtyFlags & 1) != 0) {
          // The drawing target is swapped to screenGraphics and restored afterwards. Without the
          // restore, later draws would go to the wrong surface.
          Graphics savedGraphics = currentGraphics;
          setGraphics(screenGraphics);

          spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
          spriteSheets[18].drawFrame(currentGraphics, 11, 8, 25, 0);

          spriteSheets[18].drawFrame(currentGraphics, 13, 3, 15, 0);

          spriteSheets[2].setPalette(0);

          // Half the width centres the title. At a width of 128 that is x=64.
          spriteSheets[2].drawString(currentGraphics, getString(218), screenWidth >> 1, 21, 1);

          dirtyFlags &= ~1;

          setGraphics(savedGraphics);
        }

        currentGraphics.drawImage(background, 0, 0, 0);

        for (int slot = 0; slot < 9; slot++)
        {
          if (selectedSlot == slot) {
            // During the six-tick confirm, the selected cell switches frame 0/1 on every tick.
            if ((animTimer != -1) && (animTimer <= 6))
            {
              spriteSheets[36].setPalette(animTimer % 2);
              // Cells sit 43 pixels apart across and 32 down (<<5). Slot 5 is column 2, row 1, so
              // it is drawn at x=101 and y=38+32+3=73.
              spriteSheets[36].drawFrame(currentGraphics, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + 3, 0);
            }
            else
            {
              spriteSheets[36].setPalette(1);

              spriteSheets[36].drawFrame(currentGraphics, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + 3, 0);

              spriteSheets[36].setPalette(2);

              // Otherwise the raised frame bobs by 0-2 pixels, changing every five frames, above
              // its shadow drawn at +3.
              spriteSheets[36].drawFrame(currentGraphics, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + paintCount / 5 % 3, 0);
            }

          }
          else if (isNotUnlocked(slot)) {
            spriteSheets[36].setPalette(1);

            // Locked slots draw cell 9 in place of their own cell.
            spriteSheets[36].drawFrame(currentGraphics, 9, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + 3, 0);

            spriteSheets[36].setPalette(0);

            spriteSheets[36].drawFrame(currentGraphics, 9, 15 + slot % 3 * 43, 38 + (slot / 3 << 5), 0);
          }
          else {
            spriteSheets[36].setPalette(1);

            spriteSheets[36].drawFrame(currentGraphics, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5) + 3, 0);

            spriteSheets[36].setPalette(0);

            spriteSheets[36].drawFrame(currentGraphics, slot, 15 + slot % 3 * 43, 38 + (slot / 3 << 5), 0);
          }
        }

        setClipRect(0, 0, screenWidth, screenHeight);
      }
    }
  }


  private static void clearCounters() {
    for (int i = 0; i < columnOffsets.length; i++)
      columnOffsets[i] = 0;
  }


	/**
	 * Runs one step of the end-of-round results screen. State 0 sets it up, 1 handles input and
	 * timing, 2 draws, and 3 clears the new-item flags. animTimer drives the phases: ticks 0 to 31
	 * count the scores up. Then each cleared row gets its own 32-tick slot. In missionMode, when
	 * unlockedAvatar is above 0, a 23-tick message follows. After that the two-option menu appears. For
	 * example, endAchievementCount = 2 gives row slots 32 to 95 and the message from 96 to 118.
	 */
	private void runState(int event)
	{

        if (event == 0)
        {
            setSoftKeys( 1, -1, false);

            // Restarts the score count-up from zero.
            animTimer = 0;
            loadingStyle = 4;

            selectedSlot = 0;

            saveSettings();

            msgVisible = false;
            unlockedAvatar = 0;
            passedWithoutUnlock = false;
            if (missionMode)
            {
                setSoftKeys( -1, -1, false);

                // whether the goal of the current level was reached
                boolean flag = false;
            	// The level number is cursorRow * 5 + column, so row 2, column 3 is level 13.
            	// Cases 0 to 29 cover six rows of five. These checks read players by fixed
            	// position, so they must run before the sort below reorders the array.
            	switch(cursorRow * 5 + column)
            	{
            	case 0: for(int i = 1; i < players.length; i++)
            				if(players[0].totalScore > players[i].totalScore)
            				{
            					flag = true;
            					break;
            				}

            		break;
            	case 1: flag = players[0].totalScore >= 60;
            		break;
            	case 2: for(int i = 0; i < players.length; i++)
            				if(!players[i].isHuman(gameMode) && players[i].totalScore <= 75)
            				{
            					flag = true;
            					break;
            				}

            			break;
            	case 3: flag = players[0].totalScore >= 60;
       		break;
            	case 4: flag = hasWinner;
       		break;
            	case 5: flag = hasWinner && players[0].totalScore >= 70;
            		break;
            	case 6: flag = hasWinner && players[0].totalScore >= 75;
            		break;
            	case 7:	flag = hasWinner;
            		break;
            	case 8:	flag = (players[0].fivesInHand == 0 && hasWinner);
            		break;
            	case 9: flag = players[0].totalScore > 80;
            		break;
            	case 10: flag = players[0].totalScore >= 60;
            		break;
            	case 11: for(int i = 1; i < players.length; i++)
    				if(players[0].totalScore > players[i].totalScore)
    				{
    					flag = true;
    					break;
    				}
    					break;
            	case 12: flag = players[0].totalScore + players[2].totalScore >= 130;
            		break;
            	case 13: flag = players[1].totalScore <= 75 || players[3].totalScore <= 75;
            		break;
            	case 14: flag = players[0].totalScore >= 70;
            		break;
            	case 15: flag = hasWinner && players[0].totalScore >= 70;
            		break;
            	case 16: flag = hasWinner;
            		break;
            	case 17: flag = players[1].totalScore <= 65 || players[3].totalScore <= 65;
            		break;
            	case 18: flag = hasWinner;
            		break;
            	case 19: flag = hasWinner;
            		break;
            	case 20: flag = hasWinner && players[0].totalScore >= 80;
            		break;
            	case 21: flag = hasWinner;
            		break;
            	case 22: flag = hasWinner;
            		break;
            	case 23: flag = players[0].fivesInHand == 0;
            		break;
            	case 24: flag = players[0].onesInHand == 1 && hasWinner;
	        		break;
            	case 25: flag = players[0].totalScore + players[2].totalScore >= 130;
        			break;
            	case 26: flag = hasWinner;
            		break;
            	case 27: flag = hasWinner;
            		break;
            	case 28: flag = players[0].onesInHand == 1 && hasWinner;
            		break;
            	case 29: flag = hasWinner;
            		break;
            	}
	           if(flag || endRequested)
	           {
	        	   // The next cell is only set when it is still clear. If it was already set,
	        	   // passedWithoutUnlock is raised instead, and both paths later lead to mode 38.
	        	   if(isCellClear(cursorRow, column + 1))
	        	   {
	        		  msgVisible = true;
	        		  newLevelMarker = -1;
	        		  if(cursorRow * 5 + column <= 29)
	        		  {
	        			  setPendingCell(cursorRow, column + 1);
	    	              setCellBit(cursorRow, column + 1);
	        		  }

	                  // Column 4 is the last level in a row. Finishing it awards row cursorRow +
	                  // 1, but only once, because the award bit is checked first.
	                  if(column == 4 && isAwardBitClear(cursorRow + 1) && cursorRow <= 4)
	                	{
	                  	markWorldNew(cursorRow + 1);
	                    setAwardBit(cursorRow + 1);
	                	}
	                	if(column == 4)
	            		{
	            			avatarUnlocked[3+cursorRow] = 1;
	                  		// unlockedAvatar is 3 + cursorRow, so row 0 gives 3. Any value above 0 turns
	                  		// on the 23-tick message phase, which also uses it as the frame to
	                  		// draw.
	                  		unlockedAvatar = 3 + cursorRow;
	            		}

	        	   }else
	        	   {
	        		   passedWithoutUnlock = true;
	        	   }
	                  saveSettings();
	           }
	           // Cleared here so a single end request counts toward only one result.
	           endRequested = false;
            }
            for (int k = 0; k < players.length; k++)
            {
                // Modes 2 and 3 are left unsorted. Their team totals pair players[i] with
                // players[(i + 2) % 4] by position, and a sort would break those pairs. Other
                // modes are bubble-sorted by totalScore, highest first.
                if(gameMode != 2 && gameMode != 3)
                {
                    for (int i = 0; i < players.length - k - 1; i++)
                    {
                        if (players[i].totalScore < players[i + 1].totalScore)
                        {
                            Board swap = players[i];
                            players[i] = players[i + 1];
                            players[i + 1] = swap;
                        }
                    }
                }
                // inPlayValueCounts needs at least players.length rows of 5.
                for (int m = 0; m < 5; m++)
                    inPlayValueCounts[k][m] = 0;

            }
            // Bit 0 asks state 2 to redraw the header once.
            dirtyFlags |= 1;
        }
        if (event == 1)
        {
        	// On the first tick after a result, the timer is reset and the header is marked for
        	// redraw.
        	if(pendingResult)
        	{
                pendingResult = false;
                dirtyFlags |= 1;
                fadeProgress = 0L;
                fadeDirection = 1;
                // This same condition makes state 2 return early, so nothing is drawn over the
                // switch to mode 5.
                if(overlayTextId == 32 && dialogAnswer == 1)
                {
                    loadingStyle = 3;
                    nextState = 7;
                    setMode(5);
                    return;
                }
        	}else
        	{
                needsRedraw = true;

                int key = findReleasedKey();

                if(animTimer >= 0 && animTimer < 32)
                {
                	if(animTimer < 31)
                		play(1, 15, false);
                	// Key 5 or 11 skips the rest of the count-up and jumps straight to the first
                	// row slot.
                	if(key == 5 || key == 11)
                	{
                		play(1, 4, false);
                		animTimer = 32;
                		if(32 >= 32 && animTimer < 32 + 32 * endAchievementCount)
                		{
                			play(1, 16, false);
                		}else
                		{
                			play(1, 4, false);
                		}
                	}

                    setSoftKeys( -1, -1, false);

                }else if(animTimer >= 32 && animTimer < 32 + 32 * endAchievementCount)
                {
                	// n is 0 only on the first tick of a row slot. Only then can a key press skip
                	// ahead by one slot of 32.
                	int n = (animTimer - 32) % 32;
                	if(n == 0)
                	{
                    	if(key == 5 || key == 11)
                    	{
                    		animTimer += 32;
                    		if(animTimer >= 32 && animTimer < 32 + 32 * endAchievementCount)
                    		{
                    			play(1, 16, false);
                    		}else
                    		{
                    			play(1, 4, false);
                    		}
                    	}

                    	// Clamped so a skip never runs past the end of the row phase.
                    	if(animTimer >= 32 + 32 * endAchievementCount)
                    		animTimer = 32 + 32 * endAchievementCount;
                	}else
                	{
                		// The tone stops during the last three ticks of each slot, 29 to 31.
                		if(animTimer % 32 >= 29)
                		stopSound(1);
                	}

                    setSoftKeys( -1, -1, false);

                }else if(missionMode && unlockedAvatar > 0 && animTimer >= 32 + 32 * endAchievementCount && animTimer < 32 + 32 * endAchievementCount + 23)
	            {

	            	if(key == 5 || key == 11)
	            	{
	            		play(1, 4, false);
	            		animTimer = 32 + 32 * endAchievementCount + 23;
	            	}
                }else
                {

                    setSoftKeys( 1, -1, false);

	                if(missionMode)
	                {
	                	setSoftKeys( -1, -1, false);
	                }

	                if(key == 1 || key == 8)
	                {
	                    // The two menu options wrap around: 0, 1, 0, and so on.
	                    if(++selectedSlot >= 2)
	                        selectedSlot = 0;
	                } else
	                if((key == 2 || key == 14) && --selectedSlot < 0)
	                    selectedSlot = 1;
	                if(key == 18 || key == 5 || key == 11)
		            {
		            	play(1, 4, false);

		                endAchievementCount = 0;

		            	if(missionMode)
		            	{
		            		if(msgVisible || endRequested)
		            			setMode(38);
		            		else if(passedWithoutUnlock)
		            			setMode(38);
		            		else
		            			setMode(37);

		            		msgVisible = false;
		            		endRequested = false;
		            	}
		            }
	                if(key == 18 || key == 5 || key == 11)
	                {
	                	play(1, 4, false);

	                	if(key == 5 || key == 11)
	                		blinkOn = true;
	                	if(!missionMode)
	                	{
		                    endAchievementCount = 0;

		                    resetGame();

	                	if(selectedSlot == 0)
	                	{
	                        blinkCounter = 0;
	                        blinkOn = true;
	                	}else
	                	if(selectedSlot == 1)
	                    {
	                        blinkOn = true;
	                        blinkCounter = 0;
	                    }
	                	}
	                }
	                // Acts once blinkCounter reaches 3, then sets it to -1 so the action does not
	                // run again. Slot 0 builds new boards and goes to mode 16. Slot 1 leaves for
	                // title 32 after a fadeOutAction of 2.
	                if(blinkCounter >= 0)
	                    blinkCounter++;
	                if(blinkCounter == 3)
	                {
	                    if(selectedSlot == 0)
	                    {
	                        stopAllSounds();
	                        players = Board.createBoards(boardColor, gameMode, null);
	                        this.setMode(16);
	                        startPlayerTurn(0);
	                        this.enterGameState(0);
	                        clearCounters();
	                        stopTimer();
	                        needsRedraw = false;
	                        blinkOn = false;
	                    } else
	                    if(selectedSlot == 1)
	                    {
	                        stopTimer();
	                        clearCounters();
	                        fadeOutAction = 2;
	                        showQuestionById(32, 0, false);
	                    }
	                    blinkCounter = -1;
	                }
            	}
                updateTransition(true);
        	}
        }

        if (event == 2)
        {

        	if(overlayTextId == 32 && dialogAnswer == 1)
            {
            	return;
            }

    	    // In missionMode the table is redrawn only until the row phase starts.
    	    if(needsRedraw && (missionMode && animTimer <= 32 || !missionMode))
    	    {
	            spriteSheets[2].setPalette(0);
	            // The header is drawn with a different graphics target, and the previous one is
	            // restored afterwards. "&= -2" clears only bit 0.
	            if((dirtyFlags & 1) != 0)
	            {
	                Graphics graphics1 = currentGraphics;
	                setGraphics(screenGraphics);

	                setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);

                    spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
	                spriteSheets[17].drawFrame(currentGraphics, 48, 0, 0, 0);
	                spriteSheets[18].drawFrame(currentGraphics, 2+9, 0+5, 23, 0);
	                spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
	                spriteSheets[2].setPalette(0);

                    spriteSheets[2].drawString(currentGraphics, getString(189), 4, 4, 4);

	                setGraphics(graphics1);
	                dirtyFlags &= -2;
	            }

                currentGraphics.drawImage(background, 0, 0, 0);

                spriteSheets[2].drawString(currentGraphics, getString(105), 20, 33, 20);
                spriteSheets[2].drawString(currentGraphics, getString(106), Metrics.SCORE_X, 33, 24);

	            if(multiplayerMode)
	            {
		            if(gameMode == 0 || gameMode == 1)
		            {

		            for (int k = 0; k < players.length; k++)
		            {

		            	// playerNames is indexed by the board's own index, not by its rank after
		            	// sorting.
		            	spriteSheets[2].drawString(currentGraphics, "" + (k + 1) + ".  " + playerNames[players[k].index], 10, 48 + k * 15, 20);
		            	spriteSheets[2].setPalette(1);
		                if(animTimer < 31)
		                {
		                	// The displayed score grows with the timer. For example, 60 lines at
		                	// animTimer 16 shows 60 * 16 / 32 = 30.
		                	spriteSheets[2].drawString(currentGraphics, "" + players[k].totalScore * animTimer / 32, Metrics.SCORE_X, 48 + k * 15, 24);
		                	animTimer++;
		                }else
		                	spriteSheets[2].drawString(currentGraphics, "" + players[k].totalScore, Metrics.SCORE_X, 48 + k * 15, 24);
		                spriteSheets[2].setPalette(0);
		            }

		            }

		            if(gameMode == 2 || gameMode == 3)
		            {

			            for (int k = 0; k < 2; k++)
			            {
			            	// Team number is (focusedPlayer + k) % 2 + 1. Mode 2 replaces it with
			            	// the player's label.
			            	String label = getString(188) + " " + ((focusedPlayer + k) % 2 + 1);

			            	if(gameMode == 2)
			            		label = playerNames[focusedPlayer + k];

			            	spriteSheets[2].drawString(currentGraphics, "" + (k + 1) + ". " + label, 10, 48 + k * 15, 20);
			            	spriteSheets[2].setPalette(1);
			                if(animTimer < 31)
			                {
                            	// A team score is the sum of two partners seated two apart, such
                            	// as 1 and 3. This needs at least four boards.
                            	spriteSheets[2].drawString(currentGraphics, "" + ((players[focusedPlayer + k].totalScore + players[(focusedPlayer + k + 2) % 4].totalScore) * animTimer / 32), Metrics.SCORE_X, 48 + k * 15, 24);
                            	animTimer++;
			                }else
                            	spriteSheets[2].drawString(currentGraphics, "" + (players[focusedPlayer + k].totalScore + players[(focusedPlayer + k + 2) % 4].totalScore), Metrics.SCORE_X, 48 + k * 15, 24);
			                spriteSheets[2].setPalette(0);

			            }

		            }

	            }else
	            {
		            if(gameMode == 0 || gameMode == 1)
		            {

		            for (int k = 0; k < players.length; k++)
		            {
		            	int buffer[];

		            	buffer = colorNameIds;

		            	if(gameMode == 0)
		            		buffer = colorNameIds;
		            	if(gameMode == 1)
		            		buffer = altNameIds;
		            	// The selected player's row shows profileName instead of a looked-up name.
		            	if(boardColor == players[k].index)
		            		spriteSheets[2].drawString(currentGraphics, "" + (k + 1) + ". " + profileName, 10, 48 + k * 15, 20);
		            	else
		            		spriteSheets[2].drawString(currentGraphics, "" + (k + 1) + ". " + getString(buffer[players[k].index - (gameMode == 1 ? 4 : 0)]), 10, 48 + k * 15, 20);
		            	spriteSheets[2].setPalette(1);
		                if(animTimer < 31)
		                {
		                	spriteSheets[2].drawString(currentGraphics, "" + players[k].totalScore * animTimer / 32, Metrics.SCORE_X, 48 + k * 15, 24);
		                	animTimer++;
		                }else
		                	spriteSheets[2].drawString(currentGraphics, "" + players[k].totalScore, Metrics.SCORE_X, 48 + k * 15, 24);
		                spriteSheets[2].setPalette(0);
		            }

		            }

		            if(gameMode == 2 || gameMode == 3)
		            {

			            for (int k = 0; k < 2; k++)
			            {

			            if(focusedPlayer == k)
			            {
			            	String label = "";
			            	// The focused team's row reads profileName in mode 2 only when hasWinner
			            	// is set. The other team's row uses the opposite test, so profileName
			            	// goes on the other row when there is no winner.
			            	if(hasWinner)
			            	{
			            		if(gameMode == 2)
					            	label = profileName;
			            		else
			            		{
			            			// An even board index is team 1 and an odd one is team 2.
			            			int num = players[focusedPlayer].index % 2 == 0 ? 1 : 2;
					            	label = getString(188) + " " + num;
			            		}
			            	}else
			            	{
			            		if(gameMode == 2)
			            			label = getString(235);
			            		else
			            		{
			            			int num = players[focusedPlayer].index % 2 == 0 ? 1 : 2;
					            	label = getString(188) + " " + num;
			            		}
			            	}
			            	spriteSheets[2].drawString(currentGraphics, "1. " + label, 10, 48, 20);
			            	spriteSheets[2].setPalette(1);
			                if(animTimer < 31)
			                {
                            	spriteSheets[2].drawString(currentGraphics, "" + ((players[k].totalScore + players[(k + 2) % 4].totalScore) * animTimer / 32), Metrics.SCORE_X, 48, 24);
                            	animTimer++;
			                }else
                            	spriteSheets[2].drawString(currentGraphics, "" + (players[k].totalScore + players[(k + 2) % 4].totalScore), Metrics.SCORE_X, 48, 24);
			                spriteSheets[2].setPalette(0);
			            }else
			            {
			            	String label = "";
			            	if(!hasWinner)
			            	{
			            		if(gameMode == 2)
					            	label = profileName;
			            		else
			            		{
			            			int num = players[focusedPlayer + 1].index % 2 == 0 ? 1 : 2;
					            	label = getString(188) + " " + num;
			            		}
			            	}else
			            	{
			            		if(gameMode == 2)
			            			label = getString(235);
			            		else
			            		{
			            			int num = players[focusedPlayer + 1].index % 2 == 0 ? 1 : 2;
					            	label = getString(188) + " " + num;
			            		}
			            	}
			            	spriteSheets[2].drawString(currentGraphics, "2. " + label, 10, 48 + 15, 20);
			            	spriteSheets[2].setPalette(1);
			                if(animTimer < 31)
			                {
                            	spriteSheets[2].drawString(currentGraphics, "" + ((players[k].totalScore + players[(k + 2) % 4].totalScore) * animTimer / 32), Metrics.SCORE_X, 48 + 15, 24);
                            	animTimer++;
			                }else
                            	spriteSheets[2].drawString(currentGraphics, "" + (players[k].totalScore + players[(k + 2) % 4].totalScore), Metrics.SCORE_X, 48 + 15, 24);
			                spriteSheets[2].setPalette(0);
			            }
			            }

		            }

	            }
    	    }

    	    if(animTimer >= 32)
	            if(animTimer >= 32 && animTimer < 32 + 32 * endAchievementCount)
	            {
	            	needsRedraw = true;
	            	// Index of the row being animated. For example, animTimer 70 gives (70 - 32) /
	            	// 32 = 1.
	            	int i = (animTimer - 32) / 32;
	            	// forceRedraw repaints the whole background. Otherwise only the soft-key bar
	            	// strip is restored, using the clip.
	            	if(forceRedraw)
	            	{
	            		currentGraphics.drawImage(background, 0, 0, 0);
	            	}else
	            	{
		            	currentGraphics.setClip(0, screenHeight - Metrics.SOFTKEY_BAR_HEIGHT, screenWidth, Metrics.SOFTKEY_BAR_HEIGHT);
		            	currentGraphics.drawImage(background, 0, 0, 0);
	            	}
	            	drawEndAchievementCard(i);
	            }else
	            if(missionMode && unlockedAvatar > 0 && animTimer >= 32 + 32 * endAchievementCount && animTimer < 32 + 32 * endAchievementCount + 23)
	            {
	            	needsRedraw = true;

	            	if(forceRedraw)
	            	{
	            		currentGraphics.drawImage(background, 0, 0, 0);
	            	}else
	            	{
		            	currentGraphics.setClip(0, screenHeight - Metrics.SOFTKEY_BAR_HEIGHT, screenWidth, Metrics.SOFTKEY_BAR_HEIGHT);
		            	currentGraphics.drawImage(background, 0, 0, 0);
	            	}
	            	int j = unlockedAvatar;

		            setClipRect(0, 0, Layout.SCREEN_WIDTH, screenHeight);

                    spriteSheets[18].drawFrame(currentGraphics, 2+9, 1+5, 22, 0);
                    spriteSheets[18].drawFrame(currentGraphics, 4+9, -3+5, 15, 0);
                    spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
                    spriteSheets[2].drawString(currentGraphics, getString(164), 53, 26, 3);
                    currentText = spriteSheets[2].wrapText(getString(222), 108);
                    spriteSheets[2].drawString(currentGraphics, currentText, 64, 60, 3);

                    spriteSheets[36].drawFrame(currentGraphics, j, 57, 95, 0);
	            }else
	            if(!missionMode)
	            {
	            	if(needsRedraw)
	            	{
                        // The highlight moves 13 pixels per slot, matching the option rows at 115
                        // and 128.
                        spriteSheets[18].drawFrame(currentGraphics, 2+12, 19+16, 108 + selectedSlot * 13, 0);
                        spriteSheets[2].drawString(currentGraphics, getString(54), Metrics.OPTION1_X, 115, 3);
                        spriteSheets[2].drawString(currentGraphics, getString(31), Metrics.OPTION2_X, 128, 3);
	            	}
	            }else
	            {
	            	// In missionMode, once every phase has passed, the screen goes to mode 38 if a
	            	// result message is pending, or to mode 37 if not. The flags are cleared so
	            	// the next round starts fresh.
	            	if(msgVisible)
            			setMode(38);
	            	else if(passedWithoutUnlock)
            			setMode(38);
            		else
            			setMode(37);

            		msgVisible = false;
            		endRequested = false;
            		passedWithoutUnlock = false;
	            }

            // The blinking label is drawn only when neither focus value is 1. It is clipped to the
            // bottom 30 pixels.
            if(leftSoftKey != 1 && rightSoftKey != 1)
            {
	            setClipRect(0, screenHeight - 20 - 10, screenWidth, 20 + 10);

                if (isBlinkOn())
                {
                    drawText(2, 0, finalLabel, screenWidth >> 1, Metrics.SOFTKEY_BAR_HEIGHT, 3);
                }

            }
        }

	    if(event == 3)
	    {
	        clearNewFlags();
	    }
	}


    // state 0 sets the screen up, 1 handles input, 2 paints
    private void runBattleStep(final int event) {
        if (event == 0) {
            setSoftKeys(-1, -1, false);
            play(0, 1, false);
            decideWinner();
            // There is one row per player with 8 columns: five capped type counts, two bonus
            // columns and the weighted total in column 7. players.length must not exceed 4.
            scoreBreakdown = new int[4][8];
            selectedIndex = 0;
            // Every player's countByType runs before scoring reads placedCount and placedTypes
            // for any player.
            for (int i = 0; i < players.length; i++) {
                players[i].countByType();
            }
            for (int i = 0; i < players.length; i++) {
                final int player = i;
                final int clearedTotal = players[player].placedCount;
                for (int type = 0; type < 8; type++) {
                    scoreBreakdown[player][type] = 0;
                }
                // Round bets go into the same counters before the cards are counted. The caps
                // below therefore limit bets and cards combined, not the cards alone.
                for (int type = 0; type < 5; type++) {
                    scoreBreakdown[player][type] += inPlayValueCounts[player][type];
                }
                for (int card = 0; card < clearedTotal; card++) {
                    if (players[player].placedTypes[card] == 19) {
                        ++scoreBreakdown[player][4];
                    } else if (players[player].placedTypes[card] == 9) {
                        ++scoreBreakdown[player][3];
                    } else if (players[player].placedTypes[card] == 7 || players[player].placedTypes[card] == 8) {
                        ++scoreBreakdown[player][2];
                    } else if (players[player].placedTypes[card] == 0 || players[player].placedTypes[card] == 16 || players[player].placedTypes[card] == 17 || players[player].placedTypes[card] == 18
                            || players[player].placedTypes[card] == 20) {
                        ++scoreBreakdown[player][1];
                    } else {
                        ++scoreBreakdown[player][0];
                    }
                }
                // Caps are applied before the weighted sum, so surplus cards of a type add nothing
                // to the total.
                if (scoreBreakdown[player][0] > 12) {
                    scoreBreakdown[player][0] = 12;
                }
                if (scoreBreakdown[player][1] > 5) {
                    scoreBreakdown[player][1] = 5;
                }
                if (scoreBreakdown[player][2] > 2) {
                    scoreBreakdown[player][2] = 2;
                }
                if (scoreBreakdown[player][3] > 1) {
                    scoreBreakdown[player][3] = 1;
                }
                if (scoreBreakdown[player][4] > 1) {
                    scoreBreakdown[player][4] = 1;
                }
                // placedTypes[20] is read only when exactly 21 cards are cleared. The array
                // must then hold at least 21 entries.
                if (clearedTotal == 21) {
                    scoreBreakdown[player][5] += 15;
                    if (players[player].placedTypes[20] == 19) {
                        scoreBreakdown[player][6] += 5;
                    }
                }
                // weighted total of the capped counts plus both bonus columns
                scoreBreakdown[player][7] = scoreBreakdown[player][4] + (scoreBreakdown[player][3] << 1) + (scoreBreakdown[player][2] * 3) + (scoreBreakdown[player][1] << 2) + (scoreBreakdown[player][0] * 5) + scoreBreakdown[player][5]
                        + scoreBreakdown[player][6];
                // 89 is the highest total the capped counts can reach. Hitting it, or a totalScore
                // of 89, adds 15 to totalScore, the bonus column and the total together so the
                // three stay in step.
                if (players[player].totalScore == 89 || scoreBreakdown[player][7] == 89) {
                    players[player].totalScore += 15;
                    scoreBreakdown[player][5] += 15;
                    scoreBreakdown[player][7] += 15;
                    // The extra 5 needs a roll above 60, and bonusGiven must still be false. Once
                    // it is set here, no later player in this or any later round gets it while the
                    // flag stays true.
                    if (randomInt(0, 100) > 60 && !bonusGiven) {
                        players[player].totalScore += 5;
                        scoreBreakdown[player][6] += 5;
                        scoreBreakdown[player][7] += 5;
                        bonusGiven = true;
                    }
                }
                // A total of exactly 105 is shown as 104. Every other total, including 109, passes
                // through unchanged.
                if (scoreBreakdown[player][7] == 105) {
                    scoreBreakdown[player][7] = 104;
                }
            }
            // Wins are tallied per difficulty 0, 1 or 2, and only for rounds not played under
            // multiplayerMode.
            if (hasWinner && !multiplayerMode) {
                if (difficulty == 0) {
                    ++easyWins;
                }
                if (difficulty == 1) {
                    ++normalWins;
                }
                if (difficulty == 2) {
                    ++hardWins;
                }
            }
            if (!multiplayerMode) {
                ++roundsPlayed;
            }
            endAchievementCount = 0;
            // Under missionMode, missionWinStreak counts consecutive wins and drops to 0 on a loss. Being
            // a byte, it wraps to negative after 127.
            if (missionMode) {
                if (hasWinner) {
                    ++missionWinStreak;
                } else {
                    missionWinStreak = 0;
                }
            }
            // isNotAchieved is tested first, so an achievement already held is never marked or
            // counted again. In multiplayerMode the whole range 6..36 is skipped.
            for (int i = 6; i <= 36; ++i) {
                if (!isNotAchieved(i) || multiplayerMode || !checkCondition(i)) {
                    continue;
                }
                markAchieved(i + 0);
                ++endAchievementCount;
            }
            // Achievement 13 is the only one that can be earned during multiplayerMode, and it is then
            // counted in endAchievementCount like the others.
            if (multiplayerMode && isNotAchieved(13) && checkCondition(13)) {
                markAchieved(13);
                ++endAchievementCount;
            }
            loadingStyle = 4;
            dirtyFlags |= 1;
        }
        if (event == 1) {
            final int key = findReleasedKey();
            // While paintCount is negative, keys are read but ignored.
            if (paintCount < 0) {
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
        if (event == 2) {
            if (gameMode == 1) {
                drawScoreBreakdown(selectedIndex + 4);
            } else {
                drawScoreBreakdown(selectedIndex);
            }
            if (isBlinkOn()) {
                setClipRect(0, 130, Layout.SCREEN_WIDTH, 30);
                drawText(2, 0, finalLabel, screenWidth >> 1, Metrics.SOFTKEY_BAR_HEIGHT, 3);
            }
        }
    }


    private static void runTitleStep(final int event) {
        if (event == 0) {
            setSoftKeys(-1, -1, false);
            final String appProperty;
            // An app property of exactly "0" skips the sound question and turns audio on. If the
            // property is absent or has any other value, prompt 30 is shown and overlayShown holds back
            // the title paint.
            if ((appProperty = midlet.getAppProperty("HAS-SOUND-QUESTION")) != null && appProperty.compareTo("0") == 0) {
                audioEnabled = true;
                play(0, 0, true);
            } else {
                showQuestionById(30, 0, false);
                overlayShown = true;
            }
            // The sheet in slot 0 is dropped here, after setup has no further use for it.
            spriteSheets[0] = null;
            needsRedraw = true;
            fadeDirection = 1;
            fadeProgress = 0L;
            dirtyFlags |= 1;
        }
        if (event == 1) {
            if (pendingResult) {
                pendingResult = false;
                dirtyFlags |= 1;
                // This is the answer to prompt 30. dialogAnswer == 1 turns audio on and plays the
                // tune, and any other answer turns it off.
                if (overlayTextId == 30) {
                    if (dialogAnswer == 1) {
                        audioEnabled = true;
                        play(0, 0, true);
                    } else {
                        audioEnabled = false;
                    }
                }
            }
            final int key;
            if ((key = findReleasedKey()) == 5 || key == 11 || key == 18) {
                if (key == 18) {
                    blinkOn = true;
                }
                setMode(7);
            }
        }
        if (event == 2) {
            // Bit 1 of dirtyFlags requests the full layer redraw through screenGraphics. Clearing
            // the bit straight after limits that work to one frame until a state sets it again.
            if ((dirtyFlags & 0x1) != 0x0) {
                if (spriteSheets[3] != null) {
                    spriteSheets[3].drawFrame(screenGraphics, 0, 0, 0, 0);
                }
                dirtyFlags &= ~1;
                currentGraphics.drawImage(background, 0, 0, 0);
            }
            if (forceRedraw) {
                currentGraphics.drawImage(background, 0, 0, 0);
            }
            if (!overlayShown) {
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
                currentGraphics.drawImage(background, 0, 0, 0);
                if (isBlinkOn()) {
                    drawText(2, 0, finalLabel, 64, GameConstants.baseOffset, 3);
                }
            }
        }
        if (event == 4) {
            play(0, 0, true);
        }
    }


    private void runMenuStep(final int event) {
        if (event == 0) {
            setItems(-1, matchToggleItems, 5);
            if (menuMode == 1) {
                // The cursor opens on item 0 when the setting is on and on item 1 when it is off.
                selectedMenuItem = (audioEnabled ? 0 : 1);
            } else if (menuMode == 2) {
                selectedMenuItem = (vibrationEnabled ? 0 : 1);
            }
            setSoftKeys(1, 2, false);
            animTimer = -1;
            fadeDirection = 1;
            fadeProgress = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (event == 3) {
            animTimer = -1;
        }
        if (event == 1) {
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
                        play(1, 4, false);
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
                play(1, -1, false);
                fadeOutAction = 4;
                nextState = 11;
            }
            if (animTimer == 6) {
                animTimer = -1;
                // Only the low 28 bits of the item code are compared, so flag bits above them do
                // not affect the match. 0x1C turns the current setting on and 0x1D turns it off.
                // Each change is saved immediately.
                if ((itemCodes[selectedMenuItem] & 0xFFFFFFF) == 0x1C) {
                    switch (menuMode) {
                        case 1: {
                            audioEnabled = true;
                            saveSettings();
                            play(1, 4, false);
                            break;
                        }
                        case 2: {
                            vibrationEnabled = true;
                            saveSettings();
                            vibrate(300);
                            break;
                        }
                    }
                } else if ((itemCodes[selectedMenuItem] & 0xFFFFFFF) == 0x1D) {
                    switch (menuMode) {
                        case 1: {
                            // confirmPending runs while audioEnabled is still true, before audio
                            // is switched off.
                            stopAllSounds();
                            audioEnabled = false;
                            saveSettings();
                            break;
                        }
                        case 2: {
                            vibrationEnabled = false;
                            saveSettings();
                            break;
                        }
                    }
                }
                // Both choices, and any other item, leave for state 11 after a delay of 4.
                fadeOutAction = 4;
                nextState = 11;
            }
            updateTransition(true);
        }
        if (event == 2 && (needsRedraw || forceRedraw)) {
            if ((dirtyFlags & 0x1) != 0x0) {
                final Graphics g = currentGraphics;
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
                drawMenuBackground(cardId, true);
                paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1));
                setGraphics(g);
                dirtyFlags &= ~1;
            }
            currentGraphics.drawImage(background, 0, 0, 0);
            paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1));
            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }


    private void runMatchHelpStep(final int event) {
        if (event == 0) {
            updateLabelsNoop();
            helpPage = 0;
            totalPages = 0;
            helpSectionPage = 0;
            helpSection = 0;
            spriteSheets[2].setPalette(1);
            // Each entry gets ceil(lines / 8) pages, with a minimum of 1. For example 17 lines
            // give 3 pages, 16 give 2 and 0 give 1. helpSectionPages must be at least as long as
            // matchHelpTextIds.
            for (int level = 0; level < matchHelpTextIds.length; ++level) {
                shortTable = spriteSheets[2].layoutText(getString(matchHelpTextIds[level]), 90, 0);
                int pages;
                if (shortTable[0] <= 8) {
                    pages = 1;
                } else if (shortTable[0] % 8 == 0) {
                    pages = shortTable[0] / 8;
                } else {
                    pages = shortTable[0] / 8 + 1;
                }
                totalPages += pages;
                helpSectionPages[level] = pages;
            }
            setSoftKeys(-1, 2, false);
            fadeDirection = 1;
            fadeProgress = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        // On leaving, the menu position is kept in savedMenuSelections[2].
        if (event == 3) {
            savedMenuSelections[2] = selectedMenuItem;
        }
        if (event == 1) {
            updateLabelsNoop();
            final int key;
            // helpPage is the global page from 0 to totalPages - 1. helpSection and helpSectionPage
            // track the same position as entry and page within that entry, and both move together
            // so they never disagree.
            if ((key = findReleasedKey()) == 10 || key == 3) {
                if (helpPage > 0) {
                    --helpPage;
                    if (helpSectionPage > 0) {
                        --helpSectionPage;
                    } else if (helpSectionPage == 0 && helpSection > 0) {
                        --helpSection;
                        // Stepping back from an entry's first page lands on the previous entry's
                        // last page.
                        helpSectionPage = helpSectionPages[helpSection] - 1;
                    }
                    play(1, -1, false);
                }
                needsRedraw = true;
            }
            if (key == 12 || key == 4) {
                if (helpPage < totalPages - 1) {
                    ++helpPage;
                    if (helpSectionPage < helpSectionPages[helpSection] - 1) {
                        ++helpSectionPage;
                    } else if (helpSectionPage == helpSectionPages[helpSection] - 1 && helpSection < helpSectionPages.length - 1) {
                        helpSectionPage = 0;
                        ++helpSection;
                    }
                    play(1, -1, false);
                }
                needsRedraw = true;
            }
            if (key == 19) {
                cancelRequested = true;
                play(1, -1, false);
                fadeOutAction = 4;
                nextState = 15;
            }
            updateTransition(true);
        }
        if (event == 2) {
            spriteSheets[2].setPalette(1);
            if (needsRedraw || forceRedraw) {
                if ((dirtyFlags & 0x1) != 0x0) {
                    final Graphics g = currentGraphics;
                    setGraphics(screenGraphics);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawMenuBackground(234, true);
                    spriteSheets[18].drawFrame(currentGraphics, 13, 5, 20, 0);
                    spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
                    setGraphics(g);
                    dirtyFlags &= ~1;
                }
                currentGraphics.drawImage(background, 0, 0, 0);
                // The arrows are hidden on the first and last page, matching the limits checked in
                // input.
                if (helpPage != 0) {
                    spriteSheets[17].drawFrame(currentGraphics, 1, 0, 9, 70, 0);
                }
                if (helpPage != totalPages - 1) {
                    spriteSheets[17].drawFrame(currentGraphics, 0, 0, 115, 70, 0);
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                setClipRect(0, 0, screenWidth, screenHeight);
                // The page counter is shown 1-based, as in "1 / 3".
                spriteSheets[2].drawString(currentGraphics, "" + (helpPage + 1) + " / " + totalPages, screenWidth >> 1, 144, 3);
                spriteSheets[2].drawString(currentGraphics, getString(matchHelpTitleIds[helpSection]), Metrics.titleX, 27, 1);
                currentText = getString(matchHelpTextIds[helpSection]);
                shortTable = spriteSheets[2].layoutText(currentText, 90, 0);
                spriteSheets[2].setPalette(0);
                spriteSheets[2].drawWrapped(currentGraphics, currentText, shortTable, screenWidth >> 1, 55, helpSectionPage << 3, 8, 17);
                spriteSheets[2].reset();
                // From entry 2 on, a subtitle is drawn from string 223 + helpSection - 2, so entry
                // 2 uses 223.
                if (helpSection >= 2) {
                    spriteSheets[2].drawString(currentGraphics, getString(223 + helpSection - 2), screenWidth >> 1, 45, 1);
                }
                needsRedraw = false;
            }
            spriteSheets[2].reset();
        }
    }


    private void runMatchHelpMenuStep(final int event) {
        if (event == 0) {
            setItems(3, matchHelpMenuItems, 5);
            setSoftKeys(1, 2, false);
            fadeDirection = 1;
            fadeProgress = 0L;
            animTimer = -1;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (event == 1) {
            if (pendingResult) {
                pendingResult = false;
                fadeProgress = 0L;
                fadeDirection = 1;
                // This is the answer to prompt 232, shown from item 0xE9 below. The current
                // turnTimeLimit, difficulty, gameMode and boardColor are stored before difficulty
                // and turnTimeLimit are overwritten for the new level.
                if (overlayTextId == 232 && dialogAnswer == 1) {
                    tutorialActive = true;
                    tutorialStep = 0;
                    exitRequested = true;
                    // Leaving multiplayerMode here raises exitPending and quickGameMode.
                    if (multiplayerMode) {
                        exitPending = true;
                        multiplayerMode = false;
                        quickGameMode = true;
                    }
                    if (!alternateRoute && missionMode) {
                        if (gameMode == 1) {
                            boardColor = 4;
                        } else {
                            boardColor = 0;
                        }
                    }
                    savedTurnTimeLimit = turnTimeLimit;
                    savedDifficulty = difficulty;
                    savedGameMode = gameMode;
                    savedBoardColor = boardColor;
                    difficulty = 0;
                    turnTimeLimit = 70;
                    startGame();
                    if (players[currentPlayer].isHuman(gameMode)) {
                        enterGameState(1);
                        // Returning right after enterGameState keeps the rest of this step from
                        // running against the new screen.
                        return;
                    }
                    enterGameState(3);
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
                        play(1, 4, false);
                        animTimer = 0;
                    }
                    if (key == 18) {
                        blinkOn = true;
                    }
                }
                if (animTimer == -1 && key == 19) {
                    cancelRequested = true;
                    play(1, -1, false);
                    fadeOutAction = 4;
                    nextState = 11;
                }
                if (animTimer == 6) {
                    animTimer = -1;
                    if ((itemCodes[selectedMenuItem] & 0xFFFFFFF) == 0xEA) {
                        setMode(14);
                    } else if ((itemCodes[selectedMenuItem] & 0xFFFFFFF) == 0xE9) {
                        fadeOutAction = 2;
                        showQuestionById(232, 0, false);
                    }
                }
                updateTransition(true);
            }
        }
        if (event == 2 && (needsRedraw || forceRedraw)) {
            if (!overlayShown) {
                if ((dirtyFlags & 0x1) != 0x0) {
                    final Graphics g = currentGraphics;
                    setGraphics(screenGraphics);
                    drawMenuBackground(23, true);
                    paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1));
                    setGraphics(g);
                    dirtyFlags &= ~1;
                }
                currentGraphics.drawImage(background, 0, 0, 0);
                paintItems(Layout.MENU_Y + (Layout.MENU_HEIGHT >> 1));
                setClipRect(0, 0, screenWidth, screenHeight);
            }
            needsRedraw = false;
        }
    }


    private void runLevelPassedStep(final int event) {
        if (event == 0) {
            setSoftKeys(-1, -1, false);
            loadStringTable(languagePath, 2);
            // The text index is 10 + cursorRow * 5 + column; for example, row 2, column 3 gives
            // 23. It is read while string table 2 is loaded, and table 1 is restored afterwards.
            currentText = getString(10 + cursorRow * 5 + column);
            // Wrapping is measured with colour index 1 in effect, and the font is reset to index 0
            // afterwards.
            spriteSheets[2].setPalette(1);
            shortTable = spriteSheets[2].layoutText(currentText, 113, 0);
            spriteSheets[2].setPalette(0);
            loadStringTable(languagePath, 1);
            fadeDirection = 1;
            fadeProgress = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (event == 3) {
            resetGame();
        }
        if (event == 1) {
            final int key;
            if ((key = findReleasedKey()) == 5 || key == 11) {
                play(1, 4, false);
                loadingStyle = 3;
                hintShown2 = true;
                missionMode = false;
                needsRedraw = false;
                // Column 4 (the world's last level) ends the row. The row then wraps modulo 6, and
                // confirming on row 5 leaves for mode 43 instead.
                if (column == 4) {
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
        if (event == 2) {
            if ((dirtyFlags & 0x1) != 0x0) {
                final Graphics g = currentGraphics;
                setGraphics(screenGraphics);
                setClipRect(0, 0, screenWidth, screenHeight);
                spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                spriteSheets[18].drawFrame(currentGraphics, 11, 6, 23, 0);
                spriteSheets[18].drawFrame(currentGraphics, 13, 1, 8, 0);
                spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
                spriteSheets[2].setPalette(0);
                spriteSheets[2].drawString(currentGraphics, getString(164), 7, 14, 4);
                spriteSheets[29].drawFrame(currentGraphics, 37, 98, 109, 0);
                spriteSheets[2].setPalette(0);
                spriteSheets[2].drawWrapped(currentGraphics, currentText, shortTable, screenWidth >> 1, 52, 0, 20, 1);
                currentText = spriteSheets[2].wrapText(getString(67), 60);
                spriteSheets[2].drawString(currentGraphics, currentText, screenWidth >> 1, 31, 1);
                setGraphics(g);
                dirtyFlags &= ~1;
            }
            currentGraphics.drawImage(background, 0, 0, 0);
            if (!overlayShown && isBlinkOn()) {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawText(2, 0, finalLabel, 64, 148, 3);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }


    private void runResultStep(final int event) {
        if (event == 0) {
            setSoftKeys(-1, -1, false);
            loadStringTable(languagePath, 2);
            currentText = getString(10 + cursorRow * 5 + column);
            // The result text wraps at width 115, while the name screen uses 113.
            shortTable = spriteSheets[2].layoutText(currentText, 115, 0);
            loadStringTable(languagePath, 1);
            selectedSlot = 0;
            fadeDirection = 1;
            fadeProgress = 0L;
            needsRedraw = true;
            dirtyFlags |= 1;
        }
        if (event == 3) {
            resetGame();
        }
        if (event == 1) {
            final int key;
            if ((key = findReleasedKey()) == 5 || key == 11) {
                play(1, 4, false);
                loadingStyle = 3;
                nextState = 42;
                // Unlike the name screen, this one keeps column as is and passes it on unchanged.
                selectedSlot = column;
                setMode(5);
                missionMode = false;
                needsRedraw = false;
            }
            updateTransition(true);
        }
        if (event == 2) {
            if ((dirtyFlags & 0x1) != 0x0) {
                final Graphics g = currentGraphics;
                setGraphics(screenGraphics);
                spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                spriteSheets[18].drawFrame(currentGraphics, 11, 6, 23, 0);
                spriteSheets[18].drawFrame(currentGraphics, 13, 1, 8, 0);
                spriteSheets[17].drawFrame(currentGraphics, 9, 98, 0, 0);
                setGraphics(g);
                dirtyFlags &= ~1;
            }
            currentGraphics.drawImage(background, 0, 0, 0);
            spriteSheets[2].drawString(currentGraphics, getString(66), screenWidth >> 1, 14, 1);
            spriteSheets[29].drawFrame(currentGraphics, 36, 98, 109, 0);
            spriteSheets[2].drawString(currentGraphics, getString(166), 53, 31, 1);
            spriteSheets[2].setPalette(1);
            spriteSheets[2].drawWrapped(currentGraphics, currentText, shortTable, screenWidth >> 1, 52, 0, 20, 1);
            spriteSheets[2].setPalette(0);
            if (!overlayShown && isBlinkOn()) {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawText(2, 0, finalLabel, 64, 148, 3);
            }
            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
        }
    }


   // World selection screen; event 0 enters, 1 updates, 2 paints, 3 and 4 reset
   private void worldSelectState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         if (previousState == 7 || previousState == 44) {
            cursorRow = 0;
         }

         column = 0;
         selectTimer = -1;
         if (previousState != 7 && previousState != 44) {
            if (previousState == 42) {
               selectedSlot = cursorRow;
            } else {
               play(0, 0, true);
            }
         } else {
            worldOffset = 0;
            selectedSlot = 0;
         }

         // Worlds 2 and 5 appear only when the grid is shifted by one, and world 3 only when it is
         // not; the two checks below pick the shift that keeps the restored selectedSlot on screen.
         if (selectedSlot == 2 || selectedSlot == 5) {
            worldOffset = 1;
         }

         if (selectedSlot == 3) {
            worldOffset = 0;
         }

         cursorRow = selectedSlot;
         textSpeed = 1;
         textTimer = 0L;
         needsRedraw = true;
         redrawFlags |= 1;
      }

      if (event == 4) {
         play(0, 0, true);
      }

      if (event == 3) {
         selectTimer = -1;
         showPrompt = false;
      }

      if (event == 1) {
         setSoftKeys(1, 2, false);
         int key = findReleasedKey();
         needsRedraw = true;
         // selectTimer is -1 while idle. Confirming sets it to 0, and it then counts update ticks;
         // navigation is only read while it is -1.
         if (selectTimer >= 0) {
            ++selectTimer;
         }

         if (key == 18 || key == 5 || key == 11) {
            if (selectTimer < 0) {
               play(1, 4, false);
               selectTimer = 0;
            }

            if (key == 18) {
               confirmedBySoftKey = true;
            }
         }

         // The transition starts six ticks after confirmation, giving the highlight time to blink.
         if (selectTimer == 6) {
            fadeOutAction = 4;
            nextState = 42;
            int world = cursorRow;
            // Entering a world clears its "new" marker bit, so the badge is not drawn again. The
            // subtraction only runs when the bit is set, so it cannot borrow from other bits.
            if ((newWorldBits & 1 << world) != 0) {
               newWorldBits -= 1 << world;
            }

            startTransition();
            needsRedraw = false;
         }

         if (selectTimer == -1) {
            if (key == 19) {
               backPressed = true;
               play(1, -1, false);
               fadeOutAction = 4;
               nextState = 7;
            } else if (key != 1 && key != 2 && key != 8 && key != 14) {
               if (key != 3 && key != 10) {
                  if (key == 4 || key == 12) {
                     // Moving right past world 5 wraps to world 0, but only if world 0 is open. A
                     // locked neighbour steps the selectedSlot back, so it stays where it was.
                     ++selectedSlot;
                     if (selectedSlot > 5) {
                        selectedSlot = 0;
                        if (!isAwardBitClear(0)) {
                           worldOffset = 0;
                           cursorRow = selectedSlot;
                        } else {
                           selectedSlot = 5;
                        }
                     } else if (selectedSlot != 2 && selectedSlot != 5) {
                        if (!isAwardBitClear(selectedSlot)) {
                           worldOffset = 0;
                           cursorRow = selectedSlot;
                        } else {
                           --selectedSlot;
                        }
                     } else if (!isAwardBitClear(selectedSlot)) {
                        worldOffset = 1;
                        cursorRow = selectedSlot;
                     } else {
                        --selectedSlot;
                     }

                     redrawFlags |= 1;
                     play(1, -1, false);
                  }
               } else {
                  // This mirrors the right-move logic: below 0 wraps to world 5 if it is open, and
                  // a locked world pushes the selectedSlot back up.
                  --selectedSlot;
                  if (selectedSlot < 0) {
                     selectedSlot = 5;
                     if (!isAwardBitClear(5)) {
                        worldOffset = 1;
                        cursorRow = selectedSlot;
                     } else {
                        selectedSlot = 0;
                     }
                  }

                  if (selectedSlot == 3 || selectedSlot == 0) {
                     if (!isAwardBitClear(selectedSlot)) {
                        worldOffset = 0;
                        cursorRow = selectedSlot;
                     } else {
                        ++selectedSlot;
                     }
                  } else if (!isAwardBitClear(selectedSlot)) {
                     worldOffset = 1;
                     cursorRow = selectedSlot;
                  } else {
                     ++selectedSlot;
                  }

                  redrawFlags |= 1;
                  play(1, -1, false);
               }
            } else {
               // Up and down jump between the two rows of three worlds: 0↔3, 1↔4, 2↔5, for example
               // (4 + 3) % 6 = 1.
               selectedSlot = (selectedSlot + 3) % 6;
               if (selectedSlot < 0) {
                  selectedSlot = 5;
                  worldOffset = 1;
               }

               if (selectedSlot < 2) {
                  worldOffset = 0;
               }

               redrawFlags |= 1;
               // A locked target puts the selectedSlot back on the selected world, so vertical moves
               // never land on a locked world.
               if (!isAwardBitClear(selectedSlot)) {
                  cursorRow = selectedSlot;
               } else {
                  selectedSlot = cursorRow;
               }

               play(1, -1, false);
            }
         }

         updateTransition(true);
      }

      if (event == 2) {
         setClipRect(0, 0, screenWidth, screenHeight);
         if (!paused) {
            // Static parts of the screen are drawn into the back buffer only when bit 0 of
            // redrawFlags is set. Each frame then copies the buffer and draws only the moving
            // parts on top.
            if ((redrawFlags & 1) != 0) {
               // The current target is saved so that drawing after the cached part goes back to
               // the screen graphics.
               Graphics previous = currentGraphics;
               setGraphics(screenGraphics);
               spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
               spriteSheets[18].drawFrame(currentGraphics, 0, 6, 23, 0);
               spriteSheets[18].drawFrame(currentGraphics, 13, 1, 8, 0);
               spriteSheets[18].drawFrame(currentGraphics, 9, 6, 123, 0);
               spriteSheets[2].setPalette(0);
               spriteSheets[2].drawString(currentGraphics, getString(105), 25, 14, 4);

               for (int slot = 0; slot < 4; ++slot) {
                  // Slots map to worlds as offset, offset+1, offset+3, offset+4. Offset 0 shows
                  // worlds 0, 1, 3, 4 and offset 1 shows worlds 1, 2, 4, 5.
                  int world = slot + worldOffset;
                  if (slot >= 2) {
                     ++world;
                  }

                  // The grid is 2x2. Columns sit at x 21 and 81, and rows at y 31 and 76.
                  int x = 21 + slot % 2 * 60;
                  int y = 31 + slot / 2 * 45;
                  if (isAwardBitClear(world)) {
                     spriteSheets[29].drawFrame(currentGraphics, world + 6, x, y, 0);
                  } else {
                     spriteSheets[29].drawFrame(currentGraphics, world + 0, x, y, 0);
                     textBuffer = spriteSheets[2].wrapText(getString(198 + world), 45);
                     spriteSheets[2].setPalette(-1);
                     spriteSheets[2].drawString(currentGraphics, textBuffer, x + 15, y + 37, 3);
                     spriteSheets[2].reset();
                     if ((newWorldBits & 1 << world) != 0) {
                        spriteSheets[29].drawFrame(currentGraphics, 16, x, y, 0);
                     }
                  }
               }

               // -2 is ~1; this clears bit 0 alone and keeps the other redraw flags.
               redrawFlags &= -2;
               setGraphics(previous);
            }

            currentGraphics.drawImage(background, 0, 0, 0);

            for (int slot = 0; slot < 4; ++slot) {
               int world = slot + worldOffset;
               if (slot >= 2) {
                  ++world;
               }

               int x = 21 + slot % 2 * 60;
               int y = 31 + slot / 2 * 45;
               if (!isAwardBitClear(world) && world == selectedSlot) {
                  // highlight blinks once the selection is confirmed
                  if (selectTimer < 0) {
                     spriteSheets[29].drawFrame(currentGraphics, 67, x, y, 0);
                  } else if (selectTimer / 2 % 2 == 0) {
                     spriteSheets[29].drawFrame(currentGraphics, 67, x, y, 0);
                  }

                  spriteSheets[19].drawFrame(currentGraphics, 3, x - 15, y + 10, 0);
               }
            }

            spriteSheets[2].setPalette(0);
            drawText(2, getString(204 + cursorRow), 10, 128, 110, 10, true, 4);
            spriteSheets[17].drawFrame(currentGraphics, 1, frameCounter % 3, 15, 75, 0);
            spriteSheets[17].drawFrame(currentGraphics, 0, frameCounter % 3, screenWidth - 15, 75, 0);
            if (showPrompt && frameCounter == 80) {
               showPrompt = false;
            }

            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
         }
      }

   }


   // Level selection screen inside the chosen world
   private void levelSelectState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         // Difficulty runs 0 for worlds 0-1, 1 for worlds 2-4 and 2 for world 5. It drives the
         // star row drawn under the level details.
         difficulty = cursorRow <= 1 ? 0 : (cursorRow <= 4 ? 1 : 2);
         // This value is replaced from LevelData.types when a level is actually started.
         gameMode = (playCount - 1) % 4;
         turnTimeLimit = 70;
         selectTimer = -1;
         if (previousState == 41) {
            selectedSlot = 0;
         } else {
            play(0, 0, true);
         }

         textSpeed = 1;
         textTimer = 0L;
         needsRedraw = true;
         redrawFlags |= 1;
      }

      if (event == 4) {
         play(0, 0, true);
      }

      if (event == 3) {
         selectTimer = -1;
         showPrompt = false;
      }

      if (event == 1) {
         setSoftKeys(1, 2, false);
         if (findReleasedKey() != -1) {
            checkKeySequence();
         }

         int key = findReleasedKey();
         if (selectTimer >= 0) {
            ++selectTimer;
         }

         if (key == 18 || key == 5 || key == 11 && selectTimer == -1) {
            if (selectTimer < 0) {
               play(1, 4, false);
               selectTimer = 0;
            }

            if (key == 18) {
               confirmedBySoftKey = true;
            }
         }

         if (selectTimer == 6) {
            levelTime = 0;
            levelScore = 0;
            gameMode = LevelData.types[cursorRow][column];
            missionMode = true;
            fadeOutAction = 1;
            nextState = 16;
            loadingStyle = 2;
            if (isPendingCell(cursorRow, column)) {
               newLevelMarker = -1;
            }

            // Levels are numbered world * 5 + level. Index 19 (world 3, level 4) and index 22
            // (world 4, level 2) get a limit of 20 instead of 70.
            if (cursorRow * 5 + column == 19 || cursorRow * 5 + column == 22) {
               turnTimeLimit = 20;
            }

            startTransition();
         }

         if (selectTimer == -1) {
            if (key == 19) {
               backPressed = true;
               play(1, -1, false);
               fadeOutAction = 4;
               nextState = 41;
            } else if (key != 3 && key != 10) {
               if (key == 4 || key == 12) {
                  // A selectedSlot of -1 means no level is highlighted yet; the first move in either
                  // direction lands on level 0.
                  if (selectedSlot == -1) {
                     selectedSlot = 0;
                  } else {
                     selectedSlot = (selectedSlot + 1) % 5;
                  }

                  if (!isCellClear(cursorRow, selectedSlot)) {
                     column = selectedSlot;
                     play(1, -1, false);
                  } else {
                     // A locked level sends the selectedSlot back to the selected level, so the selectedSlot
                     // never skips past a locked level.
                     selectedSlot = column;
                  }
               }
            } else {
               if (selectedSlot == -1) {
                  selectedSlot = 0;
               } else {
                  // Adding 5 before the remainder keeps the result non-negative: (0 - 1 + 5) % 5 =
                  // 4.
                  selectedSlot = (selectedSlot - 1 + 5) % 5;
               }

               if (!isCellClear(cursorRow, selectedSlot)) {
                  column = selectedSlot;
                  play(1, -1, false);
               } else {
                  selectedSlot = column;
               }
            }
         }

         updateTransition(true);
      }

      if (event == 2) {
         setClipRect(0, 0, screenWidth, screenHeight);
         if (!paused) {
            if ((redrawFlags & 1) != 0) {
               Graphics previous = currentGraphics;
               setGraphics(screenGraphics);
               spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
               spriteSheets[18].drawFrame(currentGraphics, 0, 6, 8, 0);
               spriteSheets[18].drawFrame(currentGraphics, 13, 1, 8, 0);
               spriteSheets[18].drawFrame(currentGraphics, 9, 6, 123, 0);
               spriteSheets[18].drawFrame(currentGraphics, 9, 6, 108, 0);
               spriteSheets[2].setPalette(0);
               spriteSheets[2].drawString(currentGraphics, getString(106), 15, 14, 4);

               // paths between the level icons
               for (int level = 0; level < 5; ++level) {
                  // The path pass places levels 3 and 4 at x 79 and 47, not at the icon positions
                  // 56 and 24, so path starts are offset from the icons.
                  int x = 15 + (level << 5);
                  int y = 35 + level / 3 * 37;
                  if (level == 3) {
                     x = 79;
                  }

                  if (level == 4) {
                     x = 47;
                  }

                  if (level > 0) {
                     int pathFrame;
                     if (isCellClear(cursorRow, level)) {
                        pathFrame = 53;
                     } else {
                        pathFrame = 54;
                     }

                     if (level == 3) {
                        drawSpriteRow(x + 15, y + 15, pathFrame, -6, false, true, 7);
                        drawSpriteRow(x + 15 - 10, y + 15, pathFrame, 6, true, false, 2);
                     } else if (level == 4) {
                        drawSpriteRow(x + 15 - 4, y + 15, pathFrame, 6, true, false, 3);
                     } else {
                        drawSpriteRow(x + 2, y + 15, pathFrame, -6, true, false, 3);
                     }
                  }
               }

               // Levels 0-2 sit on the top row at x 15, 47, 79. Levels 3 and 4 sit on the lower
               // row at x 56 and 24, so the route runs back leftwards. The icons are drawn after
               // the paths so they cover the path ends.
               for (int level = 0; level < 5; ++level) {
                  int x = 15 + (level << 5);
                  if (level > 3) {
                     x = 15 + (level - 2 << 5);
                  }

                  int y = 35 + level / 3 * 37;
                  if (level == 3) {
                     x = 56;
                  }

                  if (level == 4) {
                     x = 24;
                  }

                  // These tables are indexed by level type, so LevelData.types entries must lie in
                  // 0-3.
                  int[] openFrames = new int[]{12, 15, 13, 14};
                  int[] lockedFrames = new int[]{20, 23, 21, 22};
                  if (isCellClear(cursorRow, level)) {
                     // Locked icons are drawn 3 pixels lower than open ones.
                     spriteSheets[29].drawFrame(currentGraphics, lockedFrames[LevelData.types[cursorRow][level]], x + 5, y + 3, 0);
                  } else {
                     spriteSheets[29].drawFrame(currentGraphics, openFrames[LevelData.types[cursorRow][level]], x + 5, y, 0);
                     if (isPendingCell(cursorRow, level)) {
                        spriteSheets[29].drawFrame(currentGraphics, 16, x + 6, y + 4, 0);
                     }
                  }
               }

               redrawFlags &= -2;
               setGraphics(previous);
            }

            currentGraphics.drawImage(background, 0, 0, 0);
            if (selectedSlot != -1) {
               spriteSheets[2].drawString(currentGraphics, "" + getString(12) + ": " + getString(222 + LevelData.types[cursorRow][column]), 8, 110, 4);
               // Best scores use the same world * 5 + level index, so six worlds need at least 30
               // entries.
               spriteSheets[2].drawString(currentGraphics, "" + getString(107) + ": " + bestScores[cursorRow * 5 + column], 8, 120, 4);
               spriteSheets[2].drawString(currentGraphics, "" + getString(47) + ": ", 8, 129, 4);
               int starX = 8 + Renderer.getWidth();

               for (int star = 0; star < 3; ++star) {
                  // Stars up to the difficulty are filled: difficulty 1 gives two filled stars and
                  // one empty star.
                  if (star <= difficulty) {
                     spriteSheets[29].drawFrame(currentGraphics, 55, starX + star * 12, 129, 0);
                  } else {
                     spriteSheets[29].drawFrame(currentGraphics, 56, starX + star * 12, 129, 0);
                  }
               }
            }

            for (int level = 0; level < 5; ++level) {
               int x = 15 + (level << 5);
               if (level > 3) {
                  x = 15 + (level - 2 << 5);
               }

               int y = 35 + level / 3 * 37;
               if (level == 3) {
                  x = 56;
               }

               if (level == 4) {
                  x = 24;
               }

               if (!isCellClear(cursorRow, level) && level == selectedSlot) {
                  if (selectTimer < 0) {
                     spriteSheets[29].drawFrame(currentGraphics, 67, x + 1 + 4, y - 4 + 4, 0);
                  } else if (selectTimer / 2 % 2 == 0) {
                     spriteSheets[29].drawFrame(currentGraphics, 67, x + 1 + 4, y - 4 + 4, 0);
                  }
               }
            }

            for (int level = 0; level < 5; ++level) {
               int x = 15 + (level << 5);
               int y = 35 + level / 3 * 37;
               if (level == 3) {
                  x = 56;
               }

               if (level == 4) {
                  x = 24;
               }

               if (level == selectedSlot) {
                  spriteSheets[19].drawFrame(currentGraphics, 3, x - 15, y + 10, 0);
               }
            }

            setClipRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
         }

         setClipRect(0, 0, screenWidth, screenHeight);
         needsRedraw = false;
      }

   }


   // Story text screen shown before play
   private static void storyState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         textBuffer = getString(231);
         // The story text is wrapped to 68 pixels once on entry. Painting reuses the stored line
         // breaks.
         lineBreaks = spriteSheets[2].layoutText(textBuffer, 68, 0);
         textSpeed = 1;
         textTimer = 0L;
         needsRedraw = true;
         redrawFlags |= 1;
      }

      if (event == 1) {
         int key;
         // Confirming switches mode directly through setMode, without the fade used by the
         // selection screens.
         if ((key = findReleasedKey()) == 5 || key == 11) {
            play(1, 4, false);
            creditsFromStart = true;
            showPrompt = false;
            loadingStyle = 3;
            nextState = 21;
            needsRedraw = false;
            setMode(5);
         }

         updateTransition(true);
      }

      if (event == 2) {
         if ((redrawFlags & 1) != 0) {
            Graphics previous = currentGraphics;
            setGraphics(screenGraphics);
            spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
            spriteSheets[18].drawFrame(currentGraphics, 0, 6, 23, 0);
            spriteSheets[18].drawFrame(currentGraphics, 13, 1, 8, 0);
            spriteSheets[2].setPalette(0);
            spriteSheets[2].drawString(currentGraphics, getString(164), 25, 14, 4);
            spriteSheets[29].drawFrame(currentGraphics, 37, 98, 97, 0);
            spriteSheets[2].drawWrapped(currentGraphics, textBuffer, lineBreaks, screenWidth >> 1, 44, 0, 20, 1);
            redrawFlags &= -2;
            setGraphics(previous);
         }

         currentGraphics.drawImage(background, 0, 0, 0);
         // The blinking prompt is drawn after the cached buffer is copied, so the blink never gets
         // baked into the back buffer.
         if (!paused && isBlinkOn()) {
            setClipRect(0, 0, screenWidth, screenHeight);
            drawText(2, 0, finalLabel, screenWidth >> 1, 148, 3);
         }

         setClipRect(0, 0, screenWidth, screenHeight);
         needsRedraw = false;
      }

   }


   private static void popupState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         Popup.show(getString(38), 0);
      }

      if (event == 1) {
         releaseInputLock();
         int key = findReleasedKey();
         int action = 0;
         // Each direction has two key indices (for example 1 and 8 for up) and both are accepted.
         // Confirm is 5, 11 or 18 and back is 19.
         switch (key) {
         case 1:
         case 8:
            action = 21;
            break;
         case 2:
         case 14:
            action = 32;
            break;
         case 3:
         case 10:
            action = 23;
            break;
         case 4:
         case 12:
            action = 24;
            break;
         case 5:
         case 11:
         case 18:
            action = 25;
            break;
         case 19:
            play(1, -1, false);
            action = 26;
            break;
         default:
            break;
         }

         // Once the popup reports it has finished, control moves to mode 7.
         if (Popup.handleKey(action)) {
            setMode(7);
         }
      }

      if (event == 2) {
         Popup.draw(currentGraphics);
      }

      if (event == 4) {
         Popup.setActive(false);
      }

      if (event == 5) {
         Popup.setActive(true);
      }

   }


   /**
    * This handles keys the same way as popupState, but it resets the popup on entry instead of
    * showing a new message.
    */
   private static void dialogState(int event) {
      if (event == 0) {
         setSoftKeys(-1, -1, false);
         releaseInputLock();
         Popup.reset();
      }

      if (event == 1) {
         int key = findReleasedKey();
         int action = 0;
         switch (key) {
         case 1:
         case 8:
            action = 21;
            break;
         case 2:
         case 14:
            action = 32;
            break;
         case 3:
         case 10:
            action = 23;
            break;
         case 4:
         case 12:
            action = 24;
            break;
         case 5:
         case 11:
         case 18:
            action = 25;
            break;
         case 19:
            play(1, -1, false);
            action = 26;
            break;
         default:
            break;
         }

         if (Popup.handleKey(action)) {
            setMode(7);
         }
      }

      if (event == 2) {
         Popup.draw(currentGraphics);
      }

      if (event == 4) {
         Popup.setActive(false);
      }

      if (event == 5) {
         Popup.setActive(true);
      }

   }


   Game(Object midletObject, Object displayObject) {
      super();
      instance = this;
      // -1 marks the loop thread as not started; startLoop refuses to run once this is 0 or more.
      threadState = -1;
      skipRepaint = true;
      midlet = (MIDlet) midletObject;
      display = (Display) displayObject;
      showCanvas();
      gameActionMap = new Hashtable();
      // numeric and soft key codes mapped to internal key indices
      keyCodeMap = new Hashtable();
      keyCodeMap.put(new Integer(48), new Integer(6));
      keyCodeMap.put(new Integer(49), new Integer(7));
      keyCodeMap.put(new Integer(50), new Integer(1));
      keyCodeMap.put(new Integer(51), new Integer(9));
      keyCodeMap.put(new Integer(52), new Integer(3));
      keyCodeMap.put(new Integer(53), new Integer(5));
      keyCodeMap.put(new Integer(54), new Integer(4));
      keyCodeMap.put(new Integer(55), new Integer(13));
      keyCodeMap.put(new Integer(56), new Integer(2));
      keyCodeMap.put(new Integer(57), new Integer(15));
      keyCodeMap.put(new Integer(35), new Integer(17));
      keyCodeMap.put(new Integer(42), new Integer(16));
      keyCodeMap.put(new Integer(7), new Integer(19));
      keyCodeMap.put(new Integer(6), new Integer(18));
      gameActionMap.put(new Integer(5), new Integer(5));
      gameActionMap.put(new Integer(1), new Integer(1));
      gameActionMap.put(new Integer(2), new Integer(2));
      gameActionMap.put(new Integer(3), new Integer(3));
      gameActionMap.put(new Integer(4), new Integer(4));
      startTime = System.currentTimeMillis();
      lastFrameTime = startTime;
      // These bindings give the numeric keys 2, 4, 6, 8 and 5 a second index each. This is why
      // screens test pairs such as 1/8 and 5/11.
      putKeyOverride(false, 50, 8);
      putKeyOverride(false, 52, 10);
      putKeyOverride(false, 54, 12);
      putKeyOverride(false, 56, 14);
      putKeyOverride(false, 53, 11);
      screenState = 1;
      previousState = -1;
      mode = -1;
      gameState = -1;
      screenChangePending = false;
      stateEntered = true;
      frameCounter = 0;
      tickCount = 0;
   }


   public final void hideNotify() {
      pause();
      stopAllSounds();
      // Hiding sends event 5 to the current state and showing sends event 4. The popup screens use
      // these to toggle whether the popup is active.
      dispatchMessage(5);
      savedSetting = currentSetting;
      // Play in mode 16 is only interrupted outside sub-modes 9 and 12 and when not already
      // paused. wasInterrupted records that the switch to mode 11 came from the device hiding the
      // canvas.
      if (screenState == 16 && gameState != 9 && gameState != 12 && !paused) {
         wasInterrupted = true;
         setMode(11);
      }

   }


   public final void showNotify() {
      show();
      dispatchMessage(4);
   }


   protected final void start() {
      // Repeated calls start no second thread, because threadState becomes 0 before the thread is
      // launched.
      if (threadState >= 0) {
         return;
      }

      // Any size stored earlier by sizeChanged is overwritten here with 128x160.
      screenWidth = 128;
      screenHeight = 160;
      // Both key arrays hold 24 entries, enough for every index up to 19 produced by the key maps.
      liveKeyStates = new byte[24];
      keyArray = new byte[24];
      long currentTimeMillis = System.currentTimeMillis();
      if (random == null) {
         random = new Random(currentTimeMillis);
      } else {
         random.setSeed(currentTimeMillis);
      }

      threadState = 0;
      Thread thread = new Thread(this);
      thread.start();
   }


   protected final void show() {
      if (suspended) {
         long currentTimeMillis;
         // All reference times restart from now when returning from suspension.
         lastPaintTime = currentTimeMillis = System.currentTimeMillis();
         startTime = currentTimeMillis;
         lastFrameTime = currentTimeMillis;
         suspended = false;
         showCanvas();
         resumed = true;
         // No repaint is requested while skipRepaint is set; the constructor sets it.
         if (!skipRepaint) {
            repaint();
         }

         SoundPlayer.resumeThread();
      }

   }


   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }


    private void showCanvas() {
        // The display is switched only when another screen is current.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }


    protected static final void requestQuit() {
        // Any negative loopStatus ends run() after the current frame.
        loopStatus = -1;
    }


    public final void run() {
        try {
            showCanvas();
            paintBusy = false;
            while (loopStatus >= 0) {
                if (!suspended) {
                    repaint();
                    serviceRepaints();
                    // Message 3 reaches the leaving state before screenState changes. Message 0
                    // then reaches the new state with its frame and time counters at zero.
                    if (screenChangePending) {
                        dispatchMessage(3);
                        screenChangePending = false;
                        stateEntered = true;
                        previousState = screenState;
                        screenState = mode;
                        mode = -1;
                    }
                    if (stateEntered) {
                        stateEntered = false;
                        frameCounter = 0;
                        tickCount = 0;
                        dispatchMessage(0);
                    }
                    if (overlayShown) {
                        skipSoftkeys = false;
                        int released = findReleasedKey();
                        if (blinkCounter >= 0) {
                            blinkCounter++;
                            needsRedraw = true;
                        }
                        if (pendingResult) {
                            flashSecondary = false;
                            flashPrimary = false;
                        }
                        // Keys 18, 5 and 11 confirm. While a blink is already running, further
                        // presses are ignored.
                        if ((released == 18 || released == 5 || released == 11) && blinkCounter == -1) {
                            needsRedraw = true;
                            blinkCounter = 0;
                        }
                        // Navigation keys flip between options 0 and 1. Selection 2 means
                        // cancelled and draws no highlight.
                        if (dialogMode == 1 && (released == 2 || released == 14 || released == 1 || released == 8)
                                && blinkCounter == -1 && !pendingResult) {
                            play(1, -1, false);
                            dialogAnswer = (dialogAnswer + 1) % 2;
                            needsRedraw = true;
                        }
                        // The overlay closes with result 3 after 6 blink frames.
                        if (blinkCounter == 6) {
                            if (screenState != 4) {
                                play(1, 4, false);
                            }
                            fadeOutAction = 3;
                            pendingResult = true;
                            needsRedraw = true;
                            blinkCounter = -1;
                        }
                        if (dialogMode == 1 && isActive && released == 19 && blinkCounter == -1) {
                            pendingResult = true;
                            fadeOutAction = 3;
                            dialogAnswer = 2;
                            play(1, -1, false);
                        }
                        if (blinkCounter == -1) {
                            updateTransition(true);
                        }
                        // If the overlay closed this frame, keys are cleared so the closing press
                        // does not reach the state, and the state updates in the same frame. The
                        // next paint leaves the soft keys out.
                        if (!overlayShown) {
                            skipSoftkeys = true;
                            clearKeys();
                            dispatchMessage(1);
                        }
                    } else {
                        skipSoftkeys = false;
                        dispatchMessage(1);
                    }
                    frameCounter++;
                    tickCount += frameDelta;
                    // A collection is forced every 60 frames, except in state 5.
                    if (frameCounter % 60 == 0 && screenState != 5) {
                        System.gc();
                    }
                    if (flashPrimary || flashSecondary) {
                        flashFrames++;
                    }
                    // A flash lasts 4 frames.
                    if (flashFrames >= 4) {
                        flashFrames = 0;
                        flashSecondary = false;
                        flashPrimary = false;
                    }
                    Scheduler.tick();
                    inputConsumed = false;
                    long now = System.currentTimeMillis();
                    // lastFrameTime is capped at now, so a clock step back cannot lengthen the sleep.
                    // The sleep fills the rest of frameDelay (62 ms, about 16 frames per second)
                    // and is at least 1 ms.
                    lastFrameTime = Math.min(lastFrameTime, now);
                    Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
                    lastFrameTime = System.currentTimeMillis();
                    continue;
                }
                // While suspended, each loop only sleeps 1 ms; frame logic and painting stop.
                lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            // Any exception ends the loop, after which the key and cache buffers are dropped and
            // the MIDlet is destroyed.
            loopStatus = -1;
        }
        keyArray = null;
        liveKeyStates = null;
        dataCache = null;
        System.gc();
        midlet.notifyDestroyed();
    }


    public final void paint(Graphics graphics) {
        // paintBusy stops an overlapping paint from running the frame logic twice.
        if (!suspended && !paintBusy) {
            paintBusy = true;
            // Each key is latched into keyArray for this frame, then the live copy is aged. A
            // release (negative) lasts one frame, a held count climbs to 126 so it stays inside a
            // byte, and 1 means pressed this frame.
            for (int i = 0; i < 24; i++) {
                keyArray[i] = liveKeyStates[i];
                if (liveKeyStates[i] != 0) {
                    if (liveKeyStates[i] < 0) {
                        liveKeyStates[i] = 0;
                    } else if (liveKeyStates[i] < 126) {
                        liveKeyStates[i]++;
                        // Keys 18 and up are reported released the frame after their press, even
                        // while still held, so each press fires once. The sequence is 1, then -2,
                        // then 0.
                        if (i >= 18) {
                            liveKeyStates[i] = (byte) -liveKeyStates[i];
                        }
                    }
                }
            }
            // Keys are cleared on every frame while locked. A lock of Integer.MAX_VALUE never
            // counts down.
            if (inputLockTime > 0) {
                if (inputLockTime != Integer.MAX_VALUE) {
                    inputLockTime -= frameDelta;
                }
                clearKeys();
            }
            timeStamp = System.currentTimeMillis();
            // frameDelta is clamped to 0..1000 ms, so a clock step back or a long stall gives neither a
            // negative nor a huge step.
            frameDelta = (int) (timeStamp - lastPaintTime);
            if (frameDelta < 0) {
                frameDelta = 0;
            }
            if (frameDelta > 1000) {
                frameDelta = 1000;
            }
            lastPaintTime = timeStamp;
            elapsedTime += frameDelta;
            paintCount++;
            try {
                defaultGraphics = graphics;
                currentGraphics = graphics;
                paintActive = true;
                if (overlayShown) {
                    dispatchMessage(2);
                    // fadeProgress is out of 300. A scale of 150 on a 128-pixel screen gives a
                    // clip 64 wide starting at x 32.
                    int clipWidth = (int) (screenWidth * fadeProgress / 300L);
                    setClipRect(screenWidth - clipWidth >> 1, 0, clipWidth, screenHeight);
                    int centerY = Layout.CENTER_Y;
                    // This adds 15 pixels of padding above and below the text. The two-option box
                    // adds 54 more for the options.
                    int boxHeight = overlayTextHeight + 30;
                    if (dialogMode == 0) {
                        // Message box is drawn once into its own image and redrawn from there
                        if ((dirtyFlags & 2) != 0) {
                            Graphics saved = currentGraphics;
                            setGraphics(screenGraphics);
                            spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                            setDrawColor(2713021);
                            fillRect(currentGraphics, Layout.BOX_X, Layout.CENTER_Y - (boxHeight >> 1), Layout.BOX_WIDTH, boxHeight);
                            currentGraphics.setColor(-1);
                            drawRectCurrent(Layout.BOX_X, Layout.CENTER_Y - (boxHeight >> 1), Layout.BOX_WIDTH, boxHeight);
                            spriteSheets[2].drawString(currentGraphics, currentText, screenWidth >> 1, centerY, 3);
                            // Clearing bit 2 means the cached image is rebuilt only when the bit
                            // is set again.
                            dirtyFlags &= ~2;
                            setGraphics(saved);
                        }
                        currentGraphics.drawImage(background, 0, 0, 0);
                    } else if (dialogMode == 1) {
                        boxHeight += 54;
                        if (spriteSheets[3] != null && spriteSheets[18] != null) {
                            if (screenState != 4) {
                                spriteSheets[3].drawFrame(currentGraphics, 0, 0, 0, 0);
                            }
                            spriteSheets[17].drawFrame(currentGraphics, 10, 6, 3, 0);
                        } else {
                            setDrawColor(2713021);
                            fillRect(currentGraphics, Layout.BOX_X, Layout.CENTER_Y - (boxHeight >> 1), Layout.BOX_WIDTH, boxHeight);
                            currentGraphics.setColor(-1);
                            drawRectCurrent(Layout.BOX_X, Layout.CENTER_Y - (boxHeight >> 1), Layout.BOX_WIDTH, boxHeight);
                        }
                        int textY = centerY - (boxHeight >> 1) + 15 + (overlayTextHeight >> 1);
                        spriteSheets[2].drawString(currentGraphics, currentText, screenWidth >> 1, textY, 3);
                        textY -= 10;
                        int optionY = textY + ((overlayTextHeight >> 1) + 10 + 17 - 1);
                        currentGraphics.setColor(-1);
                        Renderer font = spriteSheets[2];
                        font.setText(getString(6));
                        int lineHeight = Renderer.lastHeight();
                        // Highlight behind the selected option
                        if (dialogAnswer != 2) {
                            if (spriteSheets[18] != null) {
                                currentGraphics.setColor(16748048);
                                drawLine(50, optionY - 14 - (lineHeight >> 1) + (dialogAnswer == 1 ? 0 : 15) + 18, 77,
                                        optionY - 14 - (lineHeight >> 1) + (dialogAnswer == 1 ? 0 : 15) + 18);
                            } else {
                                currentGraphics.setColor(2236962);
                                fillRectCurrent(Layout.BOX_X + 1, optionY - (lineHeight >> 1) + (dialogAnswer == 1 ? 0 : 17), Layout.BOX_WIDTH - 1, lineHeight);
                            }
                        }
                        optionY += 10;
                        if (blinkCounter >= 0 && blinkCounter <= 6) {
                            // The style alternates every 2 frames: frames 0 and 1 normal, 2 and 3
                            // highlighted, 4 and 5 normal, 6 highlighted.
                            if (blinkCounter / 2 % 2 == 0) {
                                spriteSheets[2].setPalette(0);
                            } else {
                                spriteSheets[2].setPalette(3);
                            }
                            if (dialogAnswer == 1) {
                                spriteSheets[2].drawString(currentGraphics, getString(6), screenWidth >> 1, optionY - 14, 3);
                                optionY += 15;
                                spriteSheets[2].setPalette(0);
                                spriteSheets[2].drawString(currentGraphics, getString(7), screenWidth >> 1, optionY - 14, 3);
                            } else if (dialogAnswer == 0) {
                                optionY += 15;
                                spriteSheets[2].drawString(currentGraphics, getString(7), screenWidth >> 1, optionY - 14, 3);
                                optionY -= 15;
                                spriteSheets[2].setPalette(0);
                                spriteSheets[2].drawString(currentGraphics, getString(6), screenWidth >> 1, optionY - 14, 3);
                            }
                        } else {
                            spriteSheets[2].setPalette(dialogAnswer == 1 ? 3 : 0);
                            spriteSheets[2].drawString(currentGraphics, getString(6), screenWidth >> 1, optionY - 14, 3);
                            optionY += 15;
                            spriteSheets[2].setPalette(dialogAnswer == 0 ? 3 : 0);
                            spriteSheets[2].drawString(currentGraphics, getString(7), screenWidth >> 1, optionY - 14, 3);
                        }
                        currentGraphics.setColor(-1);
                    }
                    needsRedraw = false;
                    // The overlay's soft key labels replace the state's only for this draw, and
                    // the state's labels are then restored.
                    int savedLeft = leftSoftKey;
                    int savedRight = rightSoftKey;
                    boolean savedVisible = softKeysEnabled;
                    if (dialogMode == 1) {
                        if (isActive) {
                            setSoftKeys(1, 2, true);
                        } else {
                            setSoftKeys(1, -1, true);
                        }
                    } else {
                        setSoftKeys(1, -1, true);
                    }
                    paintSoftKeys();
                    setSoftKeys(savedLeft, savedRight, savedVisible);
                } else {
                    dispatchMessage(2);
                    if (!skipSoftkeys) {
                        paintSoftKeys();
                    }
                }
            } catch (Exception e) {
                // A drawing failure also ends the main loop.
                loopStatus = -1;
            }
            paintBusy = false;
        }
    }


    protected final void keyPressed(int keyCode) {
        byte key = toKeyIndex(keyCode);
        if (liveKeyStates == null) {
            return;
        }
        // Repeats are ignored while a key is held. A release that paint has not yet seen is
        // dropped in favour of the new press.
        if (liveKeyStates[key] > 0) {
            return;
        }
        if (liveKeyStates[key] < 0) {
            liveKeyStates[key] = 0;
        }
        if (liveKeyStates[key] < 126) {
            liveKeyStates[key]++;
        }
    }


    protected final void keyReleased(int keyCode) {
        byte key = toKeyIndex(keyCode);
        if (liveKeyStates == null) {
            return;
        }
        if (liveKeyStates[key] > 0) {
            // Negation keeps the held count as the magnitude, and paint clears it after one frame.
            liveKeyStates[key] = (byte) -liveKeyStates[key];
        }
    }


    private static void putKeyOverride(boolean unusedFlag, int keyCode, int action) {
        Integer key = new Integer(keyCode);
        Hashtable table;
        if ((table = keyCodeMap).get(key) != null) {
            table.remove(key);
        }
        table.put(key, new Integer(action));
    }


    private static byte toKeyIndex(int keyCode) {
        // Negative key codes share entries with their positive value. Overrides in keyCodeMap win over
        // gameActionMap, and unknown codes map to slot 0.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        Integer key = new Integer(keyCode);
        if (keyCodeMap == null) {
            return 0;
        }
        Integer mapped;
        if ((mapped = (Integer) keyCodeMap.get(key)) != null) {
            return mapped.byteValue();
        }
        Integer fallback;
        if ((fallback = (Integer) gameActionMap.get(key)) != null) {
            return fallback.byteValue();
        }
        return 0;
    }


    private static void clearKeys() {
        if (keyArray != null && liveKeyStates != null) {
            for (int i = 0; i < 24; i++) {
                keyArray[i] = 0;
                liveKeyStates[i] = 0;
            }
        }
    }


    private static boolean isKeyDown(int key) {
        if (keyArray[key] > 0) {
            return true;
        }
        return false;
    }


    private static int findPressedKey() {
        // The scan runs from 23 down, so the highest index wins when several keys were pressed
        // this frame.
        int key = 24;
        while (--key >= 0) {
            if (keyArray[key] == 1) {
                return key;
            }
        }
        return -1;
    }


    private static int findReleasedKey() {
        // The scan runs from 23 down, so the highest released index wins.
        int key = 24;
        while (--key >= 0) {
            if (keyArray[key] < 0) {
                return key;
            }
        }
        return -1;
    }


    private static boolean isKeyPressed(int key) {
        if (keyArray[key] == 1) {
            return true;
        }
        return false;
    }


    static int randomInt(int unused, int bound) {
        // A zero bound returns 0 instead of dividing by it. The first argument is not read.
        if (bound != 0) {
            int value;
            if ((value = random.nextInt()) < 0) {
                value = -value;
            }
            return 0 + value % bound;
        }
        return bound;
    }


    static final int absValue(int value) {
        return Math.abs(value);
    }


    private static InputStream openResource(String name) {
        InputStream stream = null;
        // Mode 3 reads from the in-memory byteArray starting at filePointer, and mode 1 loads a
        // packaged resource. Any other mode returns null.
        if (streamSource == 3) {
            stream = new ByteArrayInputStream(byteArray, filePointer, byteArray.length - filePointer);
        } else if (streamSource == 1) {
            stream = Game.class.getResourceAsStream(name);
        }
        return stream;
    }


    private static void readSegmentTable() {
        int count;
        // The entry count is the next segment's first index minus this one's, with the last
        // segment measured against packRecordCount. First indices 10 and 14 give 4 entries.
        if (currentSegment == entryCount - 1) {
            count = packRecordCount - segmentStartIndices[currentSegment];
        } else {
            count = segmentStartIndices[currentSegment + 1] - segmentStartIndices[currentSegment];
        }
        // count + 1 offsets are read, so every entry's length is the difference of two neighbours.
        // Each offset is a 4-byte little-endian value.
        segmentOffset = new int[count + 1];
        for (int i = 0; i < count + 1; i++) {
            segmentOffset[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
        }
    }


    private static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
        streamOffset = 0;
    }


    // Positions the stream at the given entry and returns its stored length
    private static int seekSegment(int index) {
        int segment;
        // This picks the last segment whose first entry index is not above index.
        // segmentStartIndices is searched as ascending first indices.
        for (segment = entryCount - 1; segment >= 0 && segmentStartIndices[segment] > index; segment--) {
        }
        if (currentSegment != segment) {
            currentSegment = segment;
            closeStream();
            // Segment 0 is opened through loadScreen. Later segments are separate resources named
            // with a dot and the segment number, each starting with its own offset table.
            if (currentSegment == 0) {
                String name = currentRead;
                currentRead = null;
                loadDataBlocks(name);
            } else {
                dataStream = openResource(currentRead + "." + currentSegment);
                readSegmentTable();
            }
        } else if (dataStream == null) {
            if (currentSegment == 0) {
                String name = currentRead;
                currentRead = null;
                loadDataBlocks(name);
            } else {
                dataStream = openResource(currentRead + "." + currentSegment);
            }
        }
        // The entry is counted within the segment. A segment starting at 10 and index 12 give
        // entry 2, whose length is segmentOffset[3] - segmentOffset[2].
        int entry = index - segmentStartIndices[currentSegment];
        int offset = segmentOffset[entry];
        int length = segmentOffset[entry + 1] - segmentOffset[entry];
        int skip = offset;
        // Streams only move forward. A target behind the current position reopens the resource and
        // skips from its start; otherwise only the gap is skipped.
        if (streamOffset != skip) {
            if (streamOffset > skip) {
                closeStream();
                if (currentSegment == 0) {
                    dataStream = openResource(currentRead);
                } else {
                    dataStream = openResource(currentRead + "." + currentSegment);
                }
            } else {
                skip -= streamOffset;
            }
            skipBytes(skip);
        }
        // This is reset first, so an empty entry reads as uncompressed.
        entryCompressed = false;
        if (length > 0) {
            // The first byte of an entry is a header. A value of 127 or more marks LZMA data, and
            // the header minus 127 is kept, so 130 means compressed with 3 kept. The header counts
            // toward the stored length, hence the decrement.
            if ((entryHeader = readByte() & 0xff) >= 127) {
                entryHeader -= 127;
                entryCompressed = true;
            }
            length--;
        }
        return length;
    }


    // Reads an entry; entries flagged as compressed are unpacked with LZMA
    static byte[] decodeLzma(int index) {
        int size = seekSegment(index);
        // This stays null if unpacking throws, so callers get null rather than a partial buffer.
        byte[] result = null;
        if (entryCompressed) {
            try {
                // This is one byte larger than the stored data, so the range coder has a byte to
                // read past the end. That byte is set to 0xFF below.
                byte[] input = new byte[size + 1];
                readStreamBytes(dataStream, input, 0, size);
                int outSize = 0;
                // Bytes 5 to 8 hold the unpacked size, little-endian, so 00 10 00 00 gives 4096.
                // Bytes 1 to 4 and 9 to 12 are not read.
                for (int i = 0; i < 4; i++) {
                    outSize += (input[i + 5] & 0xff) << (i << 3);
                }
                int props = input[0] & 0xff;
                int posBits = props / 45;
                int rest = props % 45;
                int litPosBits = rest / 9;
                int litContextBits = rest % 9;
                // The property byte packs (posBits * 5 + litPosBits) * 9 + litContextBits. For
                // example, 93 gives posBits 2, litPosBits 0, litContextBits 3, and 1846 + (768 <<
                // 3) = 7990 probabilities: 1846 fixed model slots, then one 768-entry literal
                // table per context.
                int probCount = 1846 + (768 << litContextBits + litPosBits);
                decompressedData = new byte[outSize];
                probabilities = new short[probCount];
                int state = 0;
                int prevWasMatch = 0;
                int prevByte = 0;
                int rep0 = 1;
                int rep1 = 1;
                int rep2 = 1;
                int rep3 = 1;
                int outPos = 0;
                int posMask = (1 << posBits) - 1;
                int litPosMask = (1 << litPosBits) - 1;
                for (int i = 0; i < probCount; i++) {
                    // 1024 is half of the 11-bit probability scale, so both bit values start out
                    // equally likely.
                    probabilities[i] = 1024;
                }
                compressedData = input;
                compressedDataLen = input.length;
                // Coder data starts after the 13-byte header, and its first five bytes seed the
                // code value.
                compressedDataIndex = 13;
                rangeCode = 0L;
                rangeSize = 4294967295L;
                input[compressedDataLen - 1] = -1;
                for (int i = 0; i < 5; i++) {
                    rangeCode = rangeCode << 8 | compressedData[compressedDataIndex++] & 0xff;
                }
                while (outPos < outSize) {
                    int posState = outPos & posMask;
                    // Model offsets are: 0 is-match, 192 is-rep, 204, 216 and 228 rep selectors,
                    // 240 single-byte rep, 432 distance slots, 688 and 802 distance bits, 818 and
                    // 1332 lengths, 1846 literals.
                    if (decodeBit(0 + (state << 4) + posState) == 0) {
                        // The literal table is chosen from the low litPosBits bits of the output
                        // position and the top litContextBits bits of the previous byte.
                        int litBase = 1846 + 768 * (((outPos & litPosMask) << litContextBits) + ((prevByte & 0xff) >> 8 - litContextBits));
                        if (state < 4) {
                            state = 0;
                        } else if (state < 10) {
                            state -= 3;
                        } else {
                            state -= 6;
                        }
                        // Right after a match, the literal is coded against the byte at distance
                        // rep0 until the first bit that differs, and from then on as a plain
                        // literal.
                        if (prevWasMatch != 0) {
                            byte matchByte = decompressedData[outPos - rep0];
                            int symbol = 1;
                            do {
                                int matchBit = matchByte >> 7 & 1;
                                matchByte <<= 1;
                                int bit = decodeBit(litBase + (matchBit + 1 << 8) + symbol);
                                symbol = symbol << 1 | bit;
                                if (matchBit != bit) {
                                    for (; symbol < 256; symbol = symbol << 1 | decodeBit(litBase + symbol)) {
                                    }
                                    break;
                                }
                            } while (symbol < 256);
                            prevByte = symbol & 0xff;
                            prevWasMatch = 0;
                        } else {
                            int symbol = 1;
                            while ((symbol = symbol << 1 | decodeBit(litBase + symbol)) < 256) {
                            }
                            prevByte = symbol & 0xff;
                        }
                        decompressedData[outPos++] = (byte) prevByte;
                        continue;
                    }
                    prevWasMatch = 1;
                    int length;
                    if (decodeBit(state + 192) == 1) {
                        if (decodeBit(state + 204) == 0) {
                            if (decodeBit(240 + (state << 4) + posState) == 0) {
                                // Short repeat: copy a single byte
                                state = state < 7 ? 9 : 11;
                                prevByte = decompressedData[outPos - rep0] & 0xff;
                                decompressedData[outPos++] = (byte) prevByte;
                                continue;
                            }
                        } else {
                            int distance;
                            if (decodeBit(state + 216) == 0) {
                                distance = rep1;
                            } else {
                                if (decodeBit(state + 228) == 0) {
                                    distance = rep2;
                                } else {
                                    distance = rep3;
                                    rep3 = rep2;
                                }
                                rep2 = rep1;
                            }
                            rep1 = rep0;
                            rep0 = distance;
                        }
                        length = decodeLength(1332, posState);
                        state = state < 7 ? 8 : 11;
                    } else {
                        rep3 = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        state = state < 7 ? 7 : 10;
                        length = decodeLength(818, posState);
                        int posSlot;
                        if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                            // Slots 0 to 3 are the distance itself. Higher slots give a prefix of
                            // 2 or 3 shifted by directBits extra bits; slot 9 gives base 3 << 3 =
                            // 24 plus 3 extra bits.
                            int directBits = (posSlot >> 1) - 1;
                            int base = (2 | posSlot & 1) << directBits;
                            if (posSlot < 14) {
                                rep0 = base + decodeReverseBitTree(base + 688 - posSlot - 1, directBits);
                            } else {
                                // From slot 14 up, the middle bits are read without probabilities,
                                // using local copies of range and code, and the low 4 bits come
                                // from the align model. Slot 14 has 6 extra bits: 2 direct and 4
                                // aligned.
                                int count = directBits - 4;
                                long range = rangeSize;
                                long code = rangeCode;
                                int direct = 0;
                                for (int i = count; i > 0; i--) {
                                    range >>= 1;
                                    direct <<= 1;
                                    if (code >= range) {
                                        code -= range;
                                        direct |= 1;
                                    }
                                    // Range is renormalised once it drops below 2^24, keeping 32
                                    // bits of precision.
                                    if (range < 16777216L) {
                                        range <<= 8;
                                        code = code << 8 | compressedData[compressedDataIndex++] & 0xff;
                                    }
                                }
                                rangeSize = range;
                                rangeCode = code;
                                rep0 = base + (direct << 4) + decodeReverseBitTree(802, 4);
                            }
                        } else {
                            rep0 = posSlot;
                        }
                        // Distances are stored minus one, so rep0 is at least 1 once a match has
                        // been decoded.
                        rep0++;
                    }
                    // The shortest match is 2 bytes. Copying also stops at outSize, so a length
                    // running past the end cannot write beyond the output.
                    length += 2;
                    do {
                        prevByte = decompressedData[outPos - rep0] & 0xff;
                        decompressedData[outPos++] = (byte) prevByte;
                    } while (--length > 0 && outPos < outSize);
                }
                probabilities = null;
                compressedData = null;
                System.gc();
                // This keeps streamOffset in step with the bytes consumed, so the next seek can
                // skip forward from here.
                streamOffset += size;
                result = decompressedData;
                decompressedData = null;
            } catch (Exception e) {
            }
        } else {
            result = new byte[size];
            readBytes(result, 0, result.length);
        }
        return result;
    }


  private static void skipBytes(int n) {
    if (n == 0) {
      return;
    }
    // Type 3 streams use skip, which may skip fewer bytes than asked, so it loops; streamOffset
    // is advanced up front here, while other types advance it through readBytes.
    if (streamSource == 3) {
      streamOffset += n;
      try {
        while (n > 0) {
          n = (int)(n - dataStream.skip(n));
        }
      } catch (Exception e) {
        return;
      }
    } else {
      if (skipBuffer == null) {
        skipBuffer = new byte[256];
      }
      // Other stream types are consumed by reading into a shared 256-byte scratch buffer.
      while (n > 256) {
        readBytes(skipBuffer, 0, 256);
        n -= 256;
      }
      if (n > 0) {
        readBytes(skipBuffer, 0, n);
      }
    }
  }


  private static int readByte() {
    int n = 0;
    try {
      n = dataStream.read();
    } catch (Exception e) {
    }
    streamOffset++;
    return n;
  }


  private static int readShort() {
    // Java evaluates operands left to right, so the first byte is the low one: bytes 0x34,0x12
    // give 0x1234.
    return (readByte() & 255) | ((readByte() & 255) << 8);
  }


  // Always fills the buffer from index 0; the offset argument is ignored.
  private static int readBytes(byte[] buffer, int unusedOffset, int bytes) {
    int i = 0;
    int b1 = bytes;
    try {
      while (b1 > 0) {
        int b2 = dataStream.read(buffer, i, b1);
        b1 -= b2;
        i += b2;
      }
    } catch (Exception e) {
    }
    streamOffset += bytes;
    return bytes;
  }


  /**
   * streamBytesRead must be reset before an uncompressed read, because its total is what advances
   * streamOffset afterwards.
   */
  private static Object readObject(int entry) {
    seekSegment(entry);
    streamBytesRead = 0;
    Object object;
    if (entryCompressed) {
      byte[] b = decodeLzma(entry);
      object = readValue(new ByteArrayInputStream(b));
    } else {
      object = readValue(dataStream);
      streamOffset += streamBytesRead;
    }
    return object;
  }


  private static void loadSoundData(String fileName) {
    if (dataBlocks == null) {
      // The current stream is swapped out and restored, so a caller's position is unchanged;
      // blocks load once per run.
      InputStream origStream = dataStream;
      dataStream = openResource(fileName);
      dataBlocks = new byte[readByte()][];
      for (int i = 0; i < dataBlocks.length; i++) {
        // Block count and each block size are single bytes, so each is 0..255.
        int size = readByte();
        dataBlocks[i] = new byte[size];
        readBytes(dataBlocks[i], 0, size);
      }
      try {
        dataStream.close();
      } catch (Exception e) {
      }
      dataStream = origStream;
    }
  }


  // Range decoder: decodes one bit using the adaptive probability at pos.
  private static int decodeBit(int pos) {
    // Probabilities are on the 11-bit LZMA scale (2048 = certainty), so mid is the share of the
    // range given to a 0 bit; each update moves the probability 1/32 of the way toward the bit
    // just seen.
    long mid = (rangeSize >> 11) * probabilities[pos];
    if (rangeCode < mid) {
      rangeSize = mid;
      probabilities[pos] += ('\u0800' - probabilities[pos]) >> 5;
      // Renormalise once the range falls below 2^24, shifting in one more input byte so the range
      // keeps about 32 bits of precision.
      if (rangeSize < 16777216) {
        rangeCode = (rangeCode << 8) | compressedData[compressedDataIndex++] & 255;
        rangeSize <<= 8;
      }
      return 0;
    }
    rangeSize -= mid;
    rangeCode -= mid;
    probabilities[pos] -= probabilities[pos] >> 5;
    if (rangeSize < 16777216) {
      rangeCode = (rangeCode << 8) | compressedData[compressedDataIndex++] & 255;
      rangeSize <<= 8;
    }
    return 1;
  }


  private static int decodeBitTree(int start, int numBits) {
    int m = 1;
    for (int p = numBits; p > 0; --p) {
      // Walks the tree most significant bit first; the node index doubles and adds the bit, e.g.
      // bits 1,0,1 for bit=3 go 1→3→6→13 and return 13-8=5.
      m += m + decodeBit(start + m);
    }
    return m - (1 << numBits);
  }


  private static int decodeLength(int base, int posState) {
    // Choice bit 0 gives 0..7 from the low tree, choice 1 then 0 gives 8..15 from the mid tree,
    // else 16..271 from the 8-bit high tree; each posState owns 8 slots, so 16 states fill
    // base+2..base+129 before the mid tree at base+130.
    return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3)
      : decodeBit(base + 1) == 0 ? 8 + decodeBitTree(base + 130 + (posState << 3), 3)
      : 16 + decodeBitTree(base + 2 + 256, 8);
  }


  private static int decodeReverseBitTree(int base, int count) {
    int b1 = 1, m1 = 0;
    // Bits arrive least significant first, e.g. count=2 with bits 1 then 0 returns 1.
    for (int i = 0; i < count; ++i) {
      int pos = decodeBit(base + b1);
      b1 += b1 + pos;
      m1 |= pos << i;
    }
    return m1;
  }


  private static void setGraphics(Graphics graphics) {
    // Null selects the default graphics.
    if (graphics == null) {
      currentGraphics = defaultGraphics;
    } else {
      currentGraphics = graphics;
    }
  }


  static final int getLogicalWidth() {
    return logicalWidth;
  }


  static final int getLogicalHeight() {
    return screenHeight;
  }


  private static void setDrawColor(int c) {
    currentGraphics.setColor(c);
  }


  static final void setClipRect(
    int x, int y, int w, int h) {
    currentGraphics.setClip(x, y, w, h);
  }


  static final int getClipX(Graphics graphics) {
    return graphics.getClipX();
  }


  static final int getClipY(Graphics graphics) {
    return graphics.getClipY();
  }


  static final int getClipWidth(Graphics graphics) {
    return graphics.getClipWidth();
  }


  static final int getClipHeight(Graphics graphics) {
    return graphics.getClipHeight();
  }


  static final boolean isNotNull(Graphics graphics) {
    return graphics != null;
  }


  private static void drawLine(int x1, int y1, int x2, int y2) {
    currentGraphics.drawLine(x1, y1, x2, y2);
  }


  private static void fillRectCurrent(int x, int y, int w, int h) {
    fillRectOn(currentGraphics, x, y, w, h);
  }


  static final void fillRectOn(
    Graphics graphics, int x, int y, int w, int h) {
    graphics.fillRect(x, y, w, h);
  }


  static final void drawRectCurrent(
    int x, int y, int w, int h) {
    currentGraphics.drawRect(x, y, w, h);
  }


  private static void fillTriangleCurrent(
    int x1, int y1, int x2, int y2, int x3, int y3) {
    currentGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
  }


  static final Image createRgbImage(
    int[] rgb, int w, int h, boolean processAlpha) {
    Image image = Image.createRGBImage(rgb, w, h, processAlpha);
    return image;
  }


  static final void drawTransformedRgb(
    final Graphics g,
    int[] rgbData,
    final int rgbOffset,
    int scanlength,
    final int x,
    final int y,
    int width,
    int height,
    final boolean processAlpha,
    final boolean reserved,
    final int transform) {

    if (transform != 0) {
      // bit 4 of the transform means the image is turned sideways: width and height swap
      if ((transform & 4) != 0) {
        final int b2 = width;
        width = height;
        height = b2;
        // Rows of the transformed data are as long as the new width.
        scanlength = width;
      }
      rgbData = Renderer.transformRgb(rgbData, width, height, transform);
    }
    final int translateX = g.getTranslateX();
    final int translateY = g.getTranslateY();
    // The translation is cancelled and added to x and y, then restored, so callers keep their
    // origin.
    g.translate(-translateX, -translateY);
    g.drawRGB(
      rgbData, rgbOffset, scanlength,
      x + translateX, y + translateY, width, height,
      processAlpha);
    g.translate(translateX, translateY);
  }


  // Reads a tagged value: low 3 bits give the element type, bit 3 a 16-bit count, high bits the width.
  private static Object readValue(InputStream in) {
    Object obj = null;
    try {
      int flags = readStreamByte(in);
      int tag = flags >> 4;
      int type = flags & 7;
      boolean hasCount = (flags & 8) != 0;
      int count = hasCount ? readStreamShort(in) : readStreamByte(in);
      switch (type) {
        case 0: {
          byte[] arr = new byte[count];
          for (int i = 0; i < count; ++i) {
            arr[i] = (byte) readStreamByte(in);
          }
          obj = arr;
        }
        break;
        case 1: {
          short[] arr = new short[count];
          if (tag == 0) {
            for (int i = 0; i < count; ++i) {
              // Tag 0 stores signed bytes; the cast sign-extends them into the wider element type.
              arr[i] = (byte) readStreamByte(in);
            }
          } else {
            for (int i = 0; i < count; ++i) {
              arr[i] = (short) readStreamShort(in);
            }
          }
          obj = arr;
        }
        break;
        case 2: {
          int[] arr = new int[count];
          if (tag == 0) {
            for (int i = 0; i < count; ++i) {
              arr[i] = (byte) readStreamByte(in);
            }
          } else if (tag == 1) {
            for (int i = 0; i < count; ++i) {
              arr[i] = (short) readStreamShort(in);
            }
          } else {
            for (int i = 0; i < count; ++i) {
              arr[i] = readStreamInt(in);
            }
          }
          obj = arr;
        }
        break;
        default: {
          Object[] arr;
          // Types 3..7 are nested arrays whose element kind is type&3; tag 2 builds arrays of 1-D
          // arrays, other tags 2-D, and each element is read as its own tagged value.
          switch (type & 3) {
            case 0:
              arr = (tag == 2) ? (Object[]) new byte[count][] : (Object[]) new byte[count][][];
              break;
            case 1:
              arr = (tag == 2) ? (Object[]) new short[count][] : (Object[]) new short[count][][];
              break;
            default:
              arr = (tag == 2) ? (Object[]) new int[count][] : (Object[]) new int[count][][];
              break;
          }
          for (int i = 0; i < count; ++i) {
            arr[i] = readValue(in);
          }
          obj = arr;
        }
        break;
      }
    } catch (Exception e) {
    }
    return obj;
  }


  private static int readStreamByte(InputStream in) throws IOException {
    int i = in.read();
    if (i >= 0) {
      // Only bytes actually returned are counted, so end of stream does not inflate
      // streamBytesRead.
      ++streamBytesRead;
    }
    return i;
  }


  private static int readStreamShort(InputStream in) throws IOException {
    return (readStreamByte(in) & 255) | ((readStreamByte(in) & 255) << 8);
  }


  private static int readStreamInt(InputStream in) throws IOException {
    return (readStreamByte(in) & 255) | ((readStreamByte(in) & 255) << 8)
      | ((readStreamByte(in) & 255) << 16) | ((readStreamByte(in) & 255) << 24);
  }


  // Always fills the buffer from index 0; the offset argument is ignored.
  private static int readStreamBytes(InputStream in, byte[] buffer, int unusedOffset, int bytes) {
    int i = 0;
    int b2 = bytes;
    try {
      while (b2 > 0) {
        int read = in.read(buffer, i, b2);
        b2 -= read;
        i += read;
      }
    } catch (Exception e) {
    }
    streamBytesRead += bytes;
    return bytes;
  }


  private static int readStringTable(InputStream in) {
    try {
      stringCount = readStreamInt(in);
      // Slot 0 stays 0, so string i spans offsets[i]..offsets[i+1] and the last offset is the
      // total data size.
      stringOffsets = new int[stringCount + 1];
      for (int i = 1; i < stringCount + 1; ++i) {
        stringOffsets[i] = readStreamInt(in);
      }
      stringData = new byte[stringOffsets[stringCount]];
      readStreamBytes(in, stringData, 0, stringData.length);
    } catch (Exception e) {
    }
    // Bytes consumed: string data plus four per offset and four for the count, e.g. 3 strings of
    // 20 bytes total give 20+16=36.
    return stringData.length + ((stringCount + 1) << 2);
  }


  private static void loadStringTable(String fileName, int entry) {
    // The old cache must be cleared first, otherwise getString would keep returning the previous
    // table.
    if (strings != null) {
      for (int i = 0; i < stringCount; ++i) {
        strings[i] = null;
      }
      strings = null;
    }
    stringOffsets = null;
    stringData = null;
    stringCount = 0;
    loadDataBlocks(fileName);
    seekSegment(entry);
    if (entryCompressed) {
      byte[] b = decodeLzma(entry);
      readStringTable(new ByteArrayInputStream(b));
    } else {
      readStringTable(dataStream);
    }
    releaseResources();
    buildStringCache();
  }


  private static String decodeUtf8(byte[] data, int offset, int length) {
    char[] result = new char[length];
    int count = 0;
    int pos = offset, end = offset + length;
    while (pos < end) {
      if ((data[pos] & 0x80) == 0) {
        result[count++] = (char) data[pos++];
      } else if ((data[pos] & 0xE0) == 0xE0 && pos + 2 < end
        && (data[pos + 1] & 0xC0) == 0x80 && (data[pos + 2] & 0xC0) == 0x80) {
        result[count++] = (char) (
          ((data[pos] & 0x0F) << 12) | ((data[pos + 1] & 0x3F) << 6) | (data[pos + 2] & 0x3F));
        pos += 3;
      } else if ((data[pos] & 0xC0) == 0xC0 && pos + 1 < end
        && (data[pos + 1] & 0xC0) == 0x80) {
        result[count++] = (char) (((data[pos] & 0x1F) << 6) | (data[pos + 1] & 0x3F));
        pos += 2;
      } else {
        // Any malformed or four-byte sequence turns the whole string into "".
        return "";
      }
    }
    return new String(result, 0, count);
  }



  private static String getString(int idx) {
    if (strings != null) {
      return strings[idx];
    }
    try {
      int length = stringOffsets[idx + 1] - stringOffsets[idx];
      // A zero-length entry comes back as null, not as an empty string.
      if (length == 0) {
        return null;
      }
      if (!encoding.equals("UTF-8")) {
        return new String(stringData, stringOffsets[idx], length, encoding);
      }
      return decodeUtf8(stringData, stringOffsets[idx], length);
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Decodes every string once and drops the raw table data.
   */
  private static void buildStringCache() {
    // strings stays null until the loop finishes, because getString only reads the raw table while
    // strings is null.
    String[] table = new String[stringCount];
    int tableIndex = 0;
    for (int s = 0; s < stringCount; ++s) {
      table[tableIndex++] = getString(s);
    }
    strings = table;
    stringOffsets = null;
    stringData = null;
    System.gc();
  }


  // Groups the digits in thousands with the separator used by the given language.
  private static String formatNumber(int num, int languageIndex) {
    String b = "";
    String c0 = "";
    if (num < 1000) {
      return new StringBuffer().append("").append(num).toString();
    }
    switch (languageIndex) {
      case 0:
      case 7:
      case 8:
      case 9:
        c0 = ",";
        break;
      case 1:
      case 5:
        c0 = ".";
        break;
      case 2:
      case 4:
      case 6:
      case 10:
        // These languages group only from 10000 up, so a four-digit number comes out with no
        // separator.
        if (num >= 10000) {
          c0 = " ";
        }
        break;
      case 3:
      case 12:
      case 13:
        c0 = " ";
        break;
      case 11:
      case 14:
        if (num >= 10000) {
          c0 = ".";
        }
        break;
      default:
        return new StringBuffer().append("").append(num).toString();
    }
    int n1 = num % 1000;
    if (num % 1000 < 0) {
      n1 = -(num % 1000);
    }
    int n2 = num / 1000;
    // Each group is zero-padded to three digits except the leading one, e.g. 1000005 with ","
    // gives "1,000,005".
    while ((n1 != 0) || (n2 != 0)) {
      if (n1 < 10) {
        b = new StringBuffer().append("00").append(n1 < 0 ? -n1 : n1).append(b).toString();
      } else if (n1 < 100) {
        b = new StringBuffer().append("0").append(n1 < 0 ? -n1 : n1).append(b).toString();
      } else {
        b = new StringBuffer().append(n1 < 0 ? -n1 : n1).append(b).toString();
      }
      n1 = n2 % 1000;
      n2 /= 1000;
      if (n2 != 0) {
        b = new StringBuffer().append(c0).append(b).toString();
      } else {
        if (n1 != 0) {
          b = new StringBuffer().append(n1).append(c0).append(b).toString();
          n1 = 0;
        }
      }
    }
    return b;
  }


  // Replaces each "%sN" (N a digit) with args[N].
  private static String formatText(String text, String[] args) {
    String s = "";
    if (text.indexOf('%') < 0) {
      return text;
    }
    int n3 = 0;
    int n = 0;
    do {
      // A "%" at the end, or "%s" without a following digit, is copied unchanged; only one digit
      // is read, so indexes stop at 9.
      if ((n = text.indexOf('%', n)) >= 0 && n != text.length() - 1) {
        if (text.charAt(n + 1) == 's') {
          int arrayOff = -1;
          if (n + 2 < text.length()) {
            arrayOff = text.charAt(n + 2) - '0';
          }
          if (arrayOff >= 0 && arrayOff <= 9) {
            s += text.substring(n3, n);
            // Throws if the digit is past the end of args.
            s += args[arrayOff];
            n += 3;
            n3 = n;
          } else {
            ++n;
          }
        } else {
          ++n;
        }
      } else {
        s += text.substring(n3);
        n = -1;
      }
    } while (n >= 0);
    return s;
  }


  private static void closeRecordStore() {
    if (recordStore == null) {
      return;
    }
    try {
      recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
    }
    // Cleared even when closing fails, so the next open starts fresh.
    recordStore = null;
  }


  private static void openRecordStore(String name) throws RecordStoreException {
    // Passing true creates the store when it does not exist yet.
    recordStore = RecordStore.openRecordStore(name, true);
  }


  private static byte[] loadRecord(String fname) {
    byte[] b = null;
    try {
      openRecordStore(fname);
      // Only record 1 is used; an empty store yields null.
      if (recordStore.getNumRecords() > 0) {
        b = recordStore.getRecord(1);
      }
    } catch (RecordStoreException ex) {
      new StringBuffer().append("ERROR! Failed reading from RMS: ").append(ex);
      b = null;
    }
    closeRecordStore();
    return b;
  }


  private static void saveRecord(String fname, byte[] data) {
    int Y = data.length;
    int g = 0;
    int y = Y;
    byte[] a = data;
    String str = fname;
    try {
      openRecordStore(str);
      // Overwrites record 1, or adds it as the first record on an empty store.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, a, g, y);
      } else {
        recordStore.addRecord(a, g, y);
      }
    } catch (RecordStoreException e) {
    }
    closeRecordStore();
  }
}
