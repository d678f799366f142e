/*
 * Runs as the MIDlet entry point. It picks a language table, builds the pause menu, help,
 * high-score, end-of-demo and reset-confirmation screens, and routes every command from them
 * through commandAction. GameCanvas is the main screen, and the forms are shown over it through
 * the shared Display. Most paths back to the canvas unpause it and set its state field. initLocale
 * must run first, because every later label is read from the strings field it sets.
 */
package Tetris;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Tetris_2 extends MIDlet implements CommandListener,StringIndex {

	public boolean checkedFlag = false;

	private boolean helpBuilt = false;

    public final int LOAD_TIMEOUT = 60*1000;
	public Display display;
	public GameCanvas gameCanvas;

	private List menu;
	private Command menuSelectCommand;
	public Form aboutForm;
	private Form helpForm;
	private Command helpDoneCommand;
	public Command nameEnterCommand;
	private Command aboutDoneCommand;
	private Command hiScoresDoneCommand;
	private boolean firstStart;
	public Form hiScoresForm;
	private Form resetScoresForm;
	private Command resetYesCommand;
	private Command resetNoCommand;
        int savedState;


    I18nStringSet strings = null;

	/**
	 * Resource path of the pictures for the current language
	 */
	String picsPath = null;

	HighScores highScores;


	public Tetris_2() {
		initLocale();
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);


		menu = new List(getI18nString(PAUSED_TITLE), Choice.IMPLICIT,
			new String[]{
				getI18nString(CONTINUE_LABEL),
				getI18nString(QUIT_LABEL),
				getI18nString(NEW_GAME_LABEL),
				getI18nString(HI_SCORES_LABEL),
				getI18nString(RESET_SCORES_LABEL),
				getI18nString(HELP_LABEL)

			},
		null);
		menuSelectCommand = new Command(getI18nString(SELECT_LABEL), Command.SCREEN, 1);
		nameEnterCommand = new Command(getI18nString(ENTER_LABEL), Command.SCREEN, 1);
		menu.addCommand(menuSelectCommand);
		menu.setCommandListener(this);

		// A one-byte array decoded with the platform default encoding gives a one-character
		// string. It is added after the title in the help form heading and after the full-version
		// text in the end-of-demo form.
		byte[] a={(byte) 174};
		String special = new String(a);
		helpForm = new Form(getI18nString(TETRIS_TITLE)+special+" "+ getI18nString(HELP_LABEL));
		hiScoresForm = new Form(getI18nString(HI_SCORES_LABEL));
		aboutForm = new Form(getI18nString(END_OF_DEMO_TITLE));
		aboutForm.append(getI18nString(FULL_VERSION_TEXT)+special+", "+getI18nString(WEBSITE_TEXT));
		buildHelp();
		firstStart = true;
		hiScoresDoneCommand = new Command(getI18nString(DONE_LABEL), Command.OK, 1);
		hiScoresForm.addCommand(hiScoresDoneCommand);
		hiScoresForm.setCommandListener(this);
		aboutDoneCommand = new Command(getI18nString(DONE_LABEL), Command.OK, 1);
		aboutForm.addCommand(aboutDoneCommand);
		aboutForm.setCommandListener(this);

		resetScoresForm = new Form(getI18nString(HI_SCORES_LABEL));
		resetYesCommand = new Command(getI18nString(YES_LABEL), Command.OK, 1);
		resetNoCommand = new Command(getI18nString(NO_LABEL), Command.CANCEL, 1);
		resetScoresForm.addCommand(resetYesCommand);
		resetScoresForm.addCommand(resetNoCommand);
		resetScoresForm.setCommandListener(this);


		StringItem choicesString = new StringItem(null,
		getI18nString(DELETE_CONFIRM_TEXT)+"\n");

		resetScoresForm.append(choicesString);
		gameCanvas.nameBox.addCommand(nameEnterCommand);
		gameCanvas.nameBox.setCommandListener(this);

	}


    /** Check System properties to find current locale.  This code will select the correct message catalog */
    void initLocale () {
		String locale=System.getProperty("microedition.locale");
		String language;
		if (locale != null) {
            // Only the first two characters are kept, so a locale such as fr-FR selects the class
            // Tetris.I18nStrings_fr.
            language=locale.substring(0,2);
		}
		else {
			language = "en";
		}
		String locClassName="Tetris.I18nStrings_"+language;
		// Any failure falls back to English, such as no class existing for the language or the
		// class not being an I18nStringSet. picsPath below still follows the requested language,
		// so a locale of de gets English text but pictures from /Tetris/pics.
		try {
			strings =(I18nStringSet)(Class.forName(locClassName).newInstance());
		}
		catch (Exception e) {
			strings = new I18nStrings_en();
		}
		if (language.equals("en")) {
			picsPath="/Tetris/pics-en";
		}
		else {
			picsPath="/Tetris/pics";
		}
		// Chinese uses one set of positions for the cursor, next piece, score, level and lines,
		// plus the system font; every other language uses the second set. These are static fields,
		// so the chosen layout applies to every GameCanvas.
		if (language.equals("zh")) {
			GameCanvas.cursorY=39;
			GameCanvas.NEXT_Y=12;
			GameCanvas.scoreY=2;
			GameCanvas.scoreYOffset=-3;
			GameCanvas.scoreAlign=Graphics.TOP|Graphics.RIGHT;
			GameCanvas.levelY=35;
			GameCanvas.levelYOffset=10;
			GameCanvas.levelAlign=Graphics.BOTTOM|Graphics.HCENTER;
			GameCanvas.linesY=57;
			GameCanvas.linesYOffset=10;
			GameCanvas.linesAlign=Graphics.BOTTOM|Graphics.HCENTER;
			GameCanvas.fontFace=Font.FACE_SYSTEM;
		}
		else {
			GameCanvas.cursorY=46;
			GameCanvas.NEXT_Y=27;
			GameCanvas.scoreY=18;
			GameCanvas.scoreYOffset=0;
			GameCanvas.scoreAlign=Graphics.TOP|Graphics.RIGHT;
			GameCanvas.levelY=42;
			GameCanvas.levelYOffset=0;
			GameCanvas.levelAlign=Graphics.TOP|Graphics.HCENTER;
			GameCanvas.linesY=56;
			GameCanvas.linesYOffset=0;
			GameCanvas.linesAlign=Graphics.TOP|Graphics.HCENTER;
			GameCanvas.fontFace=Font.FACE_MONOSPACE;
		}


	}



    /** Returns the localized string with the given index */
	public String getI18nString(int ix) { return strings.getString(ix); }


	public void startApp() {
		// The canvas is shown and started only on the first call. Later calls unpause the game
		// only if the canvas is on screen, so a resumed help, score or menu screen leaves the game
		// paused.
		if (firstStart) {
			display.setCurrent(gameCanvas);
			gameCanvas.start();
			firstStart = false;
		}
		if (display.getCurrent() == gameCanvas) {
 			gameCanvas.setPaused(false);
        }
	}

	public void pauseApp() {
		gameCanvas.setPaused(true);

	}

	public void destroyApp(boolean unconditional) {
		gameCanvas.stop();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == menuSelectCommand) {
			// The cases follow the order of the menu entries built in the constructor: 0 Continue,
			// 1 Quit, 2 New Game, 3 High Scores, 4 Reset Hi-Scores, 5 Help. Reordering that array
			// means changing these cases to match.
			switch(menu.getSelectedIndex()) {
				case 0:
					display.setCurrent(gameCanvas);
					gameCanvas.setPaused(false);
					break;
				case 1:
					exitGame();
					break;
				case 2:
					gameCanvas.resumeGame();
					display.setCurrent(gameCanvas);
					break;
				case 3:
					// Drops the item at index 0 before appending a newly built list, so the form
					// shows the current scores. The form must already hold an item at that index.
					hiScoresForm.delete(0);
					buildScoreForm();
					display.setCurrent(hiScoresForm);
					break;
				case 4:
					display.setCurrent(resetScoresForm);
					break;
				case 5:
					showHelp();
					break;
			}
		} else if (c == helpDoneCommand) {
			display.setCurrent(gameCanvas);
			gameCanvas.setPaused(false);
			// Leaving help after a game has ended moves the canvas to the select screen rather
			// than back to the game-over screen.
			if (gameCanvas.state == GameCanvas.STATE_GAME_OVER) {
				gameCanvas.state = GameCanvas.STATE_SELECT_SCREEN;
			}
		} else if (c == hiScoresDoneCommand) {
			// After a finished game, the canvas moves on to the select screen; otherwise the user
			// came from the pause menu and goes back to it.
			if (gameCanvas.state == GameCanvas.STATE_GAME_OVER) {
				display.setCurrent(gameCanvas);
				gameCanvas.setPaused(false);
				gameCanvas.state = GameCanvas.STATE_SELECT_SCREEN;
			}
			else {
				display.setCurrent(menu);
			}
		} else if (c == aboutDoneCommand) {
			display.setCurrent(gameCanvas);
			gameCanvas.setPaused(false);
			gameCanvas.state = GameCanvas.STATE_SELECT_SCREEN;
		} else if (c == nameEnterCommand) {
		    gameCanvas.setPaused(false);
		    gameCanvas.state = GameCanvas.STATE_NAME_SUBMIT;
			display.setCurrent(gameCanvas);

        } else if (c == resetYesCommand) {
			// Keeps the canvas state from before the deletion in savedState, then lets the canvas
			// run the deleting state unpaused.
			savedState = gameCanvas.state;
		    gameCanvas.state = GameCanvas.STATE_DELETING_SCORES;
		    gameCanvas.setPaused(false);
			display.setCurrent(gameCanvas);

        }  else if (c == resetNoCommand) {
			display.setCurrent(menu);
		}
	}

	void exitGame() {
		// destroyApp stops the canvas first. notifyDestroyed then tells the platform that the
		// MIDlet has ended, which calling destroyApp alone does not do.
		destroyApp(false);
		notifyDestroyed();
	}

	void returnToMenu() {
		gameCanvas.setPaused(true);
	    display.setCurrent(menu);
	    // Preselects index 0, Continue, so a plain SELECT resumes the game.
	    menu.setSelectedIndex(0, true);
	}

	final void buildScoreForm () {
		// Ranks 0 to 9 of highScores are listed as 1 to 10, one per line; for example, "1) 1200 -
		// " followed by the stored name. highScores must be set before this method runs.
		StringItem scoreString = new StringItem(null,
			"1) "+Integer.toString(highScores.getScore(0))+" - "+highScores.getName(0)
			+"\n"+"2) "+Integer.toString(highScores.getScore(1))+" - "+highScores.getName(1)
			+"\n"+"3) "+Integer.toString(highScores.getScore(2))+" - "+highScores.getName(2)
			+"\n"+"4) "+Integer.toString(highScores.getScore(3))+" - "+highScores.getName(3)
			+"\n"+"5) "+Integer.toString(highScores.getScore(4))+" - "+highScores.getName(4)
			+"\n"+"6) "+Integer.toString(highScores.getScore(5))+" - "+highScores.getName(5)
			+"\n"+"7) "+Integer.toString(highScores.getScore(6))+" - "+highScores.getName(6)
			+"\n"+"8) "+Integer.toString(highScores.getScore(7))+" - "+highScores.getName(7)
			+"\n"+"9) "+Integer.toString(highScores.getScore(8))+" - "+highScores.getName(8)
			+"\n"+"10) "+Integer.toString(highScores.getScore(9))+" - "+highScores.getName(9)
			+"\n"
		);
		hiScoresForm.append(scoreString);

	}


    /**
     * Builds the help form from the localized help text.
     */
	public final boolean buildHelp() {
		// Appends the help text, adds the DONE command and returns true. The constructor calls
		// this once; a second call would add another copy of the text and another DONE command.
		StringItem helpString = new StringItem(null, strings.getHelpText());


		helpForm.append(helpString);
		helpDoneCommand = new Command(getI18nString(DONE_LABEL), Command.OK, 1);
		helpForm.addCommand(helpDoneCommand);
		helpForm.setCommandListener(this);
		helpBuilt = true;
		return helpBuilt;
	}



	final void showHelp() {

		gameCanvas.setPaused(true);
		display.setCurrent(helpForm);
	}

}
