/*
 * Names the positions in every I18nStringSet text table, so callers read a string as
 * getI18nString(PAUSED_TITLE) instead of by a raw number. Interface fields are implicitly static
 * and final. Classes that implement the interface, such as Tetris_2 and Piece, use the names
 * without qualifying them. Each value must equal the position of the matching entry in every
 * language table; the numbering starts at 4 and runs without gaps to 35.
 */
package Tetris;

/**
 * Indexes of the localized strings.
 **/
public interface StringIndex {
    public final int EMPTY_SLOT_4 = 4;
    public final int PAUSED_TITLE = 5;
    public final int CONTINUE_LABEL = 6;
    public final int QUIT_LABEL = 7;
    public final int NEW_GAME_LABEL = 8;
    public final int HI_SCORES_LABEL = 9;
    public final int RESET_SCORES_LABEL = 10;
    public final int HELP_LABEL = 11;
    public final int SELECT_LABEL = 12;
    public final int ENTER_LABEL = 13;
    public final int TETRIS_TITLE=14;
    public final int END_OF_DEMO_TITLE=15;
    public final int FULL_VERSION_TEXT=16;
    public final int WEBSITE_TEXT=17;
    public final int DONE_LABEL = 18;
    public final int YES_LABEL = 19;
    public final int NO_LABEL = 20;
    public final int DELETE_CONFIRM_TEXT = 21;
    public final int HI_SCORES_TITLE = 22;
    public final int ENTER_NAME_TITLE = 23;
    public final int SAVING_SCORE_TEXT = 24;
    public final int DELETING_SCORES_TEXT = 25;
    public final int MAY_TAKE_UP_TEXT = 26;
    public final int ONE_MINUTE_TEXT = 27;
    public final int GAME_TEXT = 28;
    public final int OVER_TEXT = 29;
    public final int PRESS_TEXT = 30;
    public final int A_TEXT = 31;
    public final int KEY_TEXT = 32;
    public final int BACKSPACE_HINT = 33;
    public final int BLANK_HINT = 34;
    public final int SUBMIT_LABEL = 35;
};
