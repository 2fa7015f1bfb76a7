import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Game extends Canvas implements GameConstants, HudConstants, Runnable, Layout, Metrics {
    private static boolean isRunning;
    private static int moveCount;
    private static int scrollX;
    private static int scrollY;
    private static int hintTimer;
    public static int timer;
    private static boolean gameOver;
    private static long startTime;
    private static long lastTime;
    private static int selectedPiece;
    private static int rotation;
    public static boolean demoMode;
    public static boolean showTutorial;
    private static boolean menuVisible;
    private static boolean loading;
    private static String[] texts;
    private static String[] menuItems;
    private static int[] scores;
    private static int[] languageIds;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static int language;
    public static Renderer[] fonts;
    private static AnimationPlayer[] animations;
    private static boolean loadingGame;
    public static Board[] players;
    public static int currentPlayer;
    private static int firstPlayer;
    public static int playerCount;
    public static int gameMode;
    private static boolean roundOver;
    private static String playerName;
    private static int[][] levelData;
    private static boolean finished;
    private static int bestScore;
    private static int level;
    private static int totalPoints;
    private static int gamesPlayed;
    private static boolean hintsEnabled;
    private static byte[] awards;
    private static byte[] unlockedLevels;
    private static int gamesWon;
    private static byte lastMode;
    private static boolean musicOn;
    private static int statWins;
    private static int statLosses;
    private static int statDraws;
    private static int aiLevel;
    private static int speed;
    private static int playTime;
    private static int theme;
    private static boolean firstMove;
    private static boolean tutorialDone;
    public static boolean sprintMode;
    private static int sprintTimer;
    private static int tutorialStep;
    private static int[] playerScores;
    private static boolean tutorialSeen;
    private static int[] levelResults;
    public static Graphics graphics = null;
    private static long currentTime;
    private static Display display;
    private static byte[] featureLevels;
    private static Hashtable cache;
    private static long vibrateUntil;

    private void startGame() {
        // Boards must exist before resetGame, which indexes players.
        players = Board.create(playerCount, gameMode, null);
        resetGame();
        // The tutorial state is entered only while tutorialSeen is false.
        if (showTutorial && !tutorialSeen) {
            setState(10);
        } else {
            setState(0);
        }
        showScreen(16);
        loadingGame = false;
    }

    private void resetGame() {
        finished = false;
        resetPieces();
        firstMove = true;
        moveCount = 0;
        gameOver = false;
        roundOver = false;
        resetEffects();
        scrollY = 0;
        scrollX = 0;
        selectedPiece = 0;
        rotation = 0;
        resetCursor();
        // Pick the starting player: color 5 in mode 1, color 0 otherwise
        for (int i = 0; i < players.length; i++) {
            if (gameMode == 1) {
                if (players[i].color == 5) {
                    currentPlayer = i;
                    firstPlayer = i;
                }
            } else if (players[i].color == 0) {
                currentPlayer = i;
                firstPlayer = i;
            }
        }
        // If several boards match, the last one wins; if none matches, currentPlayer and
        // firstPlayer keep their earlier values.
        selectPlayer(firstPlayer);
        players[currentPlayer].score = 0;
        if (sprintMode) {
            // The sprint timer is reset only in sprint mode.
            sprintTimer = 0;
        }
        timer = 0;
        animations[6].setAnimation(2, 1);
    }

    private static String getString(int id) {
        return loadString(id);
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
        for (int i = 0; i < playerName.length(); i++) {
            data[i + 6] = (byte) playerName.charAt(i);
        }
        data[12] = (byte) level;
        data[13] = (byte) bestScore;
        data[14] = (byte) (bestScore >> 8);
        for (int i = 0; i < 4; i++) {
            data[i + 15] = (byte) (totalPoints >> i * 8);
            data[i + 19] = (byte) (gamesPlayed >> i * 8);
            data[i + 31] = (byte) (gamesWon >> i * 8);
            data[i + 37] = (byte) (statWins >> i * 8);
            data[i + 41] = (byte) (statLosses >> i * 8);
            data[i + 45] = (byte) (statDraws >> i * 8);
            data[i + 56] = (byte) (playTime >> i * 8);
        }
        for (int i = 0; i < 8; i++) {
            for (int bit = 0; bit < 8; bit++) {
                // Packs 64 award flags into bytes 23..30, eight per byte, lowest flag in bit 0.
                data[i + 23] |= (byte) (awards[i * 8 + bit] << bit);
            }
        }
        for (int i = 0; i < 4; i++) {
            for (int bit = 0; bit < 8; bit++) {
                // Packs 32 unlock flags into bytes 49..52 in the same bit order.
                data[i + 49] |= (byte) (unlockedLevels[i * 8 + bit] << bit);
            }
        }
        data[35] = lastMode;
        data[36] = (byte) (musicOn ? 1 : 0);
        data[53] = (byte) (tutorialDone ? 1 : 0);
        data[54] = (byte) aiLevel;
        data[55] = (byte) speed;
        data[60] = (byte) theme;
        data[61] = (byte) (hintsEnabled ? 1 : 0);
        data[62] = (byte) tutorialStep;
        for (int i = 0; i < 30; i++) {
            // One byte per result, so only the low 8 bits of each value survive.
            data[i + 63] = (byte) levelResults[i];
        }
        saveRecord("GloftBlokus", data);
    }

    /** Reads the stored record; writes a fresh one when none is valid. */
    private static void loadSettings() {
        String key = "GloftBlokus";
        byte[] data;
        // A record counts as valid only if it exists, holds at least 93 bytes and starts with the
        // marker 1 that saveSettings writes; anything else is replaced by a fresh record built
        // from the current field values.
        if ((data = loadRecord("GloftBlokus")) != null && data.length >= 93 && data[0] == 1) {
            language = data[1];
            vibrationEnabled = data[4] == 1;
            playerName = "";
            for (int i = 0; i < 6; i++) {
                if (data[i + 6] != 0) {
                    playerName = new StringBuffer().append(playerName).append((char) data[i + 6]).toString();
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
                    awards[(i << 3) + bit] = (byte) (data[i + 23] >>> bit & 1);
                }
            }
            for (int i = 0; i < 4; i++) {
                for (int bit = 0; bit < 8; bit++) {
                    unlockedLevels[(i << 3) + bit] = (byte) (data[i + 49] >>> bit & 1);
                }
            }
            gamesWon = data[31] & 0xff | (data[32] & 0xff) << 8 | (data[33] & 0xff) << 16 | (data[34] & 0xff) << 24;
            lastMode = data[35];
            musicOn = data[36] == 1;
            statWins = data[37] & 0xff | (data[38] & 0xff) << 8 | (data[39] & 0xff) << 16 | (data[40] & 0xff) << 24;
            statLosses = data[41] & 0xff | (data[42] & 0xff) << 8 | (data[43] & 0xff) << 16 | (data[44] & 0xff) << 24;
            statDraws = data[45] & 0xff | (data[46] & 0xff) << 8 | (data[47] & 0xff) << 16 | (data[48] & 0xff) << 24;
            tutorialDone = data[53] == 1;
            aiLevel = data[54];
            speed = data[55];
            theme = data[60];
            playTime = data[56] & 0xff | (data[57] & 0xff) << 8 | (data[58] & 0xff) << 16 | (data[59] & 0xff) << 24;
            hintsEnabled = data[61] == 1;
            tutorialStep = data[62];
            for (int i = 0; i < 30; i++) {
                levelResults[i] = data[i + 63];
                // Bytes are signed, so values above 127 read back negative; adding 256 restores
                // the range 0..255, e.g. a stored 200 reads as -56 and becomes 200.
                if (levelResults[i] < 0) {
                    levelResults[i] += 256;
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
        data[36] = (byte) (musicOn ? 1 : 0);
        data[53] = 0;
        // Written after the zeroing loop, so the stored play time reloads as 1.
        data[56] = 1;
        data[54] = 1;
        data[55] = 1;
        data[60] = 1;
        data[61] = 1;
        data[62] = 0;
        // Only the first three entries start unlocked
        for (int i = 0; i < unlockedLevels.length; i++) {
            if (i < 3) {
                unlockedLevels[i] = 1;
            } else {
                unlockedLevels[i] = 0;
            }
        }
        // Packs the flags just set, so the record and memory agree.
        for (int i = 0; i < 4; i++) {
            for (int bit = 0; bit < 8; bit++) {
                data[i + 49] |= (byte) (unlockedLevels[i * 8 + bit] << bit);
            }
        }
        for (int i = 0; i < 30; i++) {
            data[i + 63] = 0;
        }
        for (int i = 0; i < 4; i++) {
            playerScores[i] = 0;
        }
        saveRecord("GloftBlokus", data);
    }

    private static void drawText(int unused1, int unused2, String text, int x, int y, int unused3) {
        // Only text, x and y are used; drawing always uses font 2, palette 0 and anchor 3.
        fonts[2].setPalette(0);
        fonts[2].drawString(graphics, text, x, y, 3);
    }

    private static void playSound(int id) {
        // Channel 1 carries effects, channel 0 music.
        play(1, id, false);
    }

    private static void playMusic(int id, boolean loop) {
        play(0, id, loop);
    }

    private static void play(int channel, int id, boolean loop) {
        if (soundEnabled) {
            // A looping request passes 0, a one-shot request 1.
            SoundPlayer.play(id, channel, loop ? 0 : 1);
        }
    }

    private static void stopSound(int channel) {
        // Does nothing while sound is disabled.
        if (soundEnabled) {
            SoundPlayer.stop(channel);
        }
    }

    private static void stopAllSounds() {
        stopSound(0);
        stopSound(1);
    }

    private static void vibrate(int pattern) {
        // The pattern is ignored; each call vibrates 300 ms, and repeats are suppressed until
        // currentTime moves 200 ms past the last one.
        if (vibrationEnabled && vibrateUntil < currentTime) {
            display.vibrate(300);
            vibrateUntil = currentTime + 200L;
        }
    }
}
