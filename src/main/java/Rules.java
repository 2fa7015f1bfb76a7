/**
 * The grade of each achievement (0-36): 0, 1 or 2, harder ones higher. It picks the medal: the
 * frame 61 - grade in the achievements list and the sequence 2 - grade when one is earned.
 */
final class Rules {
    static final int[] weights = {
        1, 0, 0, 1, 2, 1, 1, 0, 1, 2,
        1, 1, 1, 0, 0, 1, 1, 2, 2, 1,
        2, 2, 1, 2, 2, 1, 1, 1, 1, 0,
        2, 0, 0, 0, 1, 1, 2
    };
}
