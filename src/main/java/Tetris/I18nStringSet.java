package Tetris;

/**
 * Base class for storing all localized strings.
 **/
public abstract class I18nStringSet {
    /**
     * Returns "" for an index outside the table rather than throwing, so a missing entry shows as
     * blank text.
     */
    public abstract String getString(int index);
    public abstract String getHelpText();
}
