/**
 * The missions: the game mode of each level, by world (0-5) and level (0-4). A mode is 0 four
 * players, 1 two players, 2 two colours each (seats 0+2 against 1+3), 3 two teams of two; it
 * names the level's mode (string 222 + mode) and picks its icon in the level select.
 * Levels 12 and 25 pass on seats 0 and 2 together (mode 2, whose best score is that sum), levels
 * 13 and 17 on seats 1 and 3 as the other side (mode 3), levels 0, 2 and 11 on one of several
 * opponents (mode 0); see the pass conditions in runState.
 */
final class LevelData {
    static final int[][] types = {
        {0, 0, 0, 1, 0},
        {1, 0, 1, 0, 1},
        {2, 0, 2, 3, 3},
        {1, 2, 3, 0, 1},
        {1, 3, 0, 2, 1},
        {2, 0, 3, 1, 0}
    };
}
