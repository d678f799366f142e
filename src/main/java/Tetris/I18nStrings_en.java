/*
 * Supplies the English text through the I18nStringSet interface: a fixed array read by the
 * StringIndex constants, plus one help string. Entries are found only by their position in the
 * array. Each one must stay at the index of the constant with the same name, so entries can be
 * edited in place. Inserting or removing one means renumbering StringIndex and every other
 * language table. Tetris_2.initLocale builds the class name Tetris.I18nStrings_ plus the
 * two-letter language code to pick this class, and also falls back to it whenever the class for
 * the requested language cannot be loaded.
 */
package Tetris;

/**
 * Class for storing all English strings.
 **/
public class I18nStrings_en extends I18nStringSet {
    /**
     * Positions 0 to 4 and 36 to 38 hold empty strings. The label before each entry names the
     * StringIndex constant for that position; for example, position 5 is PAUSED_TITLE, which
     * Tetris_2 uses as the title of the pause menu.
     */
    String[] texts = {
    /* EMPTY_SLOT_0 */      "",
    /* EMPTY_SLOT_1 */      "",
    /* EMPTY_SLOT_2 */      "",
    /* EMPTY_SLOT_3 */      "",
    /* EMPTY_SLOT_4 */      "",
    /* PAUSED_TITLE */      "Paused",
    /* CONTINUE_LABEL */    "Continue",
    /* QUIT_LABEL */        "Quit",
    /* NEW_GAME_LABEL */    "New Game",
    /* HI_SCORES_LABEL */   "High Scores",
    /* RESET_SCORES_LABEL */ "Reset Hi-Scores",
    /* HELP_LABEL */          "Help" ,
    /* SELECT_LABEL */      "SELECT",
    /* ENTER_LABEL */       "ENTER",
    /* TETRIS_TITLE */      "Tetris",
    /* END_OF_DEMO_TITLE */        "End of Demo",
    /* FULL_VERSION_TEXT */        "For the complete version of Tetris",
    /* WEBSITE_TEXT */     "go to www.games.example",
    /* DONE_LABEL */        "DONE",
    /* YES_LABEL */         "YES",
    /* NO_LABEL */          "NO",
    /* DELETE_CONFIRM_TEXT */ "Delete all scores?",
    /* HI_SCORES_TITLE */         "Hi-Scores",
    /* ENTER_NAME_TITLE */     "Enter Name",
    /* SAVING_SCORE_TEXT */  "Saving Score...",
    /* DELETING_SCORES_TEXT */  "Deleting Scores",
    /* MAY_TAKE_UP_TEXT */  "May take up",
    /* ONE_MINUTE_TEXT */   "to one minute",
    /* GAME_TEXT */         "GAME ",
    /* OVER_TEXT */         "OVER",
    /* PRESS_TEXT */        "Press ",
    /* A_TEXT */             "a ",
    /* KEY_TEXT */      "key",
    /* BACKSPACE_HINT */ "* - Backspace",
    /* BLANK_HINT */      "0 - Blank Space",
    /* SUBMIT_LABEL */   "SUBMIT",
    /* EMPTY_SLOT_36 */      "",
    /* EMPTY_SLOT_37 */      "",
    /* EMPTY_SLOT_38 */      ""
    };

    /**
     * Shown as one StringItem in the help form by Tetris_2.buildHelp. Lines break only at the
     * embedded newline characters, and adjacent literals with no newline between them join into
     * one paragraph.
     */
    String helpText =
        "Rotate each falling block so they fit together to make "+
        "complete rows. Each row completed is cleared and scores points. "+
        "If the screen gets so full that no new pieces can appear, the game ends.\n\n"+
        "CONTROLS\n"+
        "Move left: < or 4\n"+
        "Move right: > or 5\n"+
        "Rotate right: 6\n"+
        "Rotate left: ^ or 3\n"+
        "Fast drop: v or 2 or 8\n\n"+
        "HINTS\n"+
        "1. Fast-drop pieces all the way to the bottom for more points.\n"+
        "2. Try to arrange pieces so that one drop will complete "+
        "multiple rows.\n"+
        "3. Use the NEXT PIECE display to plan your next move.\n\n"+
        "Tetris®"+" \n"+
        "© Acme Licensing 1987-2001.\n"+
        "All Rights Reserved.\n"+
        "Original Concept and Design by Nikolai Orlov.\n"+
        "Sublicensed to Sample Publisher Corp.\n"+
        "Developed by Pixel Forge Ltd.\n"+
        "Pixel Forge and its logo are trademarks of Pixel Forge Ltd.\n"+
        "Sample Publisher and its logo are TM of Sample Publisher Corp.\n"+
        "All rights reserved.\n\n"+
        "Pixel Forge CREDITS\n"+
        "Engineer: Sam Carter\n"+
        "Producer: Robin Hale\n\n"+
        "Sample Publisher CREDITS\n"+
       "Producteur:"+ " Chris Morgan\n"+
        "Vice President of Marketing: Dana Brooks\n"+
        "Director of Creative Services: Pat Turner\n"+
        "Group Marketing Manager: Jordan Ellis\n"+
        "PR Manager: Casey Reed\n"+
        "Product Manager: Taylor Price\n"+
        "Director of Quality Assurance: Kim Walsh\n"+
        "Senior Tester: Drew Fischer\n"+
        "Tester: Jamie Cole\n"+
        "Tester: Avery Stone\n"+
        "UPC\n"+
        "7-19575-70014-6\n";

    /**
     * Returns an empty string instead of throwing for a negative index or one at or past the array
     * length, so an index with no entry in this table, such as 39, shows blank text.
     */
    public String getString(int index) {
        if ((index >= 0) && (index < texts.length))
            return texts[index];
        else
            return "";
    }

    public String getHelpText() {
        return helpText;
    }
}
