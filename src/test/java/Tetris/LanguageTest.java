/*
 * Checks that the MIDlet picks its string table from the microedition.locale property: French when
 * started under fr-FR, and English after initLocale rereads an unknown language.
 */
package Tetris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A MIDlet started with a French locale, in a JVM of its own. */
public class LanguageTest extends Host {

    @Test
    public void frenchLocaleGivesFrenchStringsAndAnUnknownLanguageFallsBackToEnglish() throws Exception {
        // The property is set before the MIDlet starts, so its first locale read sees French.
        System.setProperty("microedition.locale", "fr-FR");
        startMidlet(false);
        assertTrue(midlet.strings instanceof I18nStrings_fr);
        assertEquals("Meilleurs scores", midlet.hiScoresForm.getTitle());
        assertEquals("/Tetris/pics", midlet.picsPath);
        assertNotNull(field(canvas, "titleImage"));

        System.setProperty("microedition.locale", "xx-XX");
        midlet.initLocale();
        assertTrue(midlet.strings instanceof I18nStrings_en);
        assertEquals("High Scores", midlet.getI18nString(StringIndex.HI_SCORES_LABEL));
        // The pictures path stays the same whichever language is chosen.
        assertEquals("/Tetris/pics", midlet.picsPath);
    }
}
