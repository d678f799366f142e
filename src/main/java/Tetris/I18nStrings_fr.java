/*
 * Supplies the French text through the same I18nStringSet interface, and is chosen by
 * Tetris_2.initLocale when the device locale starts with fr. Entries are found only by position,
 * so each one must stay at the index of the matching StringIndex constant; the labels in the array
 * mirror those constant names. Because the language is not en, Tetris_2 loads pictures from the
 * general /Tetris/pics path rather than the English one whenever this table is in use.
 */
package Tetris;

/**
 * Class for storing all French strings.
 **/
public class I18nStrings_fr extends I18nStringSet {
    /**
     * This table ends at position 37, one entry shorter than the English table. A lookup of 38
     * therefore takes the empty-string branch of getString, so both tables give the same result
     * there.
     */
    String[] texts = {
    /* EMPTY_SLOT_0 */      "",
    /* EMPTY_SLOT_1 */      "",
    /* EMPTY_SLOT_2 */      "",
    /* EMPTY_SLOT_3 */      "",
    /* EMPTY_SLOT_4 */      "",
    /* PAUSED_TITLE */      "Pause",
    /* CONTINUE_LABEL */    "Continuer",
    /* QUIT_LABEL */        "Quitter ",
    /* NEW_GAME_LABEL */    "Nouv. Partie ",
    /* HI_SCORES_LABEL */   "Meilleurs scores",
    /* RESET_SCORES_LABEL */ "RAZ meilleurs scores",
    /* HELP_LABEL */          "Aide" ,
    /* SELECT_LABEL */      "SELECT",
    /* ENTER_LABEL */       "ENTRER",
    /* TETRIS_TITLE */      "Tétris",
    /* END_OF_DEMO_TITLE */        "Fin de la demo",
    /* FULL_VERSION_TEXT */        "Pour la version complète de Tétris",
    /* WEBSITE_TEXT */     "allez à www.games.example",
    /* DONE_LABEL */        "Fin",
    /* YES_LABEL */         "OUI",
    /* NO_LABEL */          "NON",
    /* DELETE_CONFIRM_TEXT */ "Effacer tous les scores?",
    /* HI_SCORES_TITLE */         "Meilleurs scores",
    /* ENTER_NAME_TITLE */     "Saisir nom",
    /* SAVING_SCORE_TEXT */  "Enreg. scores",
    /* DELETING_SCORES_TEXT */  "Effacement",
    /* MAY_TAKE_UP_TEXT */  "Veuillez ",
    /* ONE_MINUTE_TEXT */   "patienter",
    /* GAME_TEXT */         "Partie ",
    /* OVER_TEXT */         "Terminée",
    /* PRESS_TEXT */        "Presser ",
    /* A_TEXT */             "une ",
    /* KEY_TEXT */      "touche",
    /* BACKSPACE_HINT */ "* - retour arrière",
    /* BLANK_HINT */      "0 - espace",
    /* SUBMIT_LABEL */   "Soumettre",
    /* EMPTY_SLOT_36 */      "",
    /* EMPTY_SLOT_37 */      ""
    };

    /**
     * Placed in the help form as a single block of text. The trailing newlines add empty lines
     * after the last line of text.
     */
    String helpText =
        "Tournez chaque bloc pour qu'ils s'emboîtent afin de former "+
        "des lignes complètes.  Chaque ligne ainsi complétée disparaît "+
        "et donne des points.  Si la pile atteint le haut de l'écran, "+
        "la partie est perdue.\n\n"+
        "CONTROLES\n"+
        "Déplacer gauche: < ou 4 \n"+
        "Déplacer droite: > ou 5\n"+
        "Rotation droite: 6\n"+
        "Rotation gauche: ^ ou 3\n"+
        "Descente rapide: v ou 2 ou 8\n\n"+
        "CONSEILS\n"+
        "1. Utiliser la descente rapide pour accumuler plus de points.\n"+
        "2. Tenter de compléter plusieurs lignes avec un seul bloc.\n"+
        "3. Utiliser l'affichage PROCHAIN BLOC pour anticiper vos actions.\n\n"+
        "Tetris(r)  \n"+
        "(c) Acme Licensing 1987-2001. \n"+
        "Tous droits réservés.\n"+
        "Conception originale et Design de Nikolai Orlov. \n"+
        "License attribuée à Sample Publisher Corp. \n"+
        "Développé par Pixel Forge Ltd.\n"+
        "Pixel Forge et ses logos sont des marques déposées de Pixel Forge Ltd.\n"+
        "Sample Publisher et ses logos sont des marques déposées de Sample Publisher Corp. \n"+
        "Tous droits réservés.\n\n"+
        "Pixel Forge CREDITS\n"+
        "Ingénieur: Sam Carter\n"+
        "Producteur:  Robin Hale\n\n"+
        "Sample Publisher CREDITS\n"+
        "Producteur: Chris Morgan\n"+
        "Vice Président Marketing: Dana Brooks\n"+
        "Directeur des services créatifs: Pat Turner "+
        "Responsable Groupe marketing: Jordan Ellis\n"+
        "Responsable RP: Casey Reed\n"+
        "Responsable Produit: Taylor Price\n"+
        "Directeur Assurance qualité: Kim Walsh\n"+
        "Testeur Sénior: Drew Fischer\n"+
        "Testeur: Jamie Cole\n"+
        "Testeur: Avery Stone\n"+
        "UPC\n"+
        "7-19575-70014-6\n\n\n\n";

    /**
     * Follows the same bounds rule as the English table: any index below zero, or at least
     * texts.length, yields an empty string rather than an ArrayIndexOutOfBoundsException.
     */
    public String getString(int index) {
        if ((index >= 0) && (index < texts.length))
            return texts[index];
        else
            return "";
    }

    /**
     * Returns the same string object on every call. The help form is built from it once, when
     * Tetris_2 is constructed.
     */
    public String getHelpText() {
        return helpText;
    }
}
