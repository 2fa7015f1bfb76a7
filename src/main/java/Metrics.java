/**
 * Positions on the 128x160 screen.
 */
interface Metrics {
    // the x of the left and right arrows of the computer settings card
    int LEFT_ARROW_X = 9;
    int RIGHT_ARROW_X = 115;
    // the title of a rules page
    int titleX = 64;
    // the right edge of the score column in the results
    int SCORE_X = 119;
    // the bottom strip of the results (its height) and the blinking label in it (its y)
    int SOFTKEY_BAR_HEIGHT = 145;
    // the two options after the results
    int OPTION1_X = 64;
    int OPTION2_X = 64;
    // the "press a key" prompt at the end of a match
    int PROMPT_X = 64;
    // the result animation at the end of a match
    int RESULT_ANIM_X = 64;
    // the preview of the current piece in the bottom panel
    int PREVIEW_X = 100;
}
