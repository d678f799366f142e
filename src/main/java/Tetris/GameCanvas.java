/*
 * Runs a falling-block game on a 96 × 64 canvas as a state machine. run(), on the thread that
 * start() launches, performs one step of the switch on `state` per tick. keyPressed, on the UI
 * thread, changes the state or moves the current piece at once. Both threads draw into an
 * off-screen image through backGraphics. The loop's step and the key handler's piece moves run
 * inside synchronized blocks on this canvas, and paint only copies the image to the screen and
 * adds text for a few states. The 10 × 20 board holds 0 for empty and pieceType + 1 for a locked
 * cell, and pieces come from a shuffled bag of 35.
 */
package Tetris;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Implementing StringIndex lets the text keys given to midlet.getI18nString, such as
 * ENTER_NAME_TITLE, be used without qualification.
 */
public class GameCanvas extends Canvas implements Runnable,StringIndex
{
    private Tetris_2 midlet;
    /**
     * State codes for the run loop's switch. keyPressed and run also compare with the literals 6,
     * 14 and 26, so renumbering any of these states means changing those literals as well.
     */
    static final int STATE_PLAY = 0;
    static final int STATE_SPAWN = 1;
    static final int STATE_LOCK = 2;
    static final int STATE_FLASH_START = 3;
    static final int STATE_FLASH = 4;
    static final int STATE_COLLAPSE = 5;
    static final int STATE_GAME_OVER = 6;
    static final int STATE_DEMO_ENDED = 26;
    static final int STATE_TITLE_SPLASH = 7;
    static final int STATE_TITLE_WAIT = 8;
    static final int STATE_LEVEL_SELECT = 9;
    static final int STATE_LEVEL_START = 10;
    static final int STATE_LEVEL_SHOW = 11;
    static final int STATE_SELECT_SCREEN = 12;
    static final int STATE_CLEAR_ROWS = 13;
    static final int STATE_GAME_OVER_START = 14;
    static final int STATE_GAME_OVER_FILL = 15;
    static final int STATE_END_OF_DEMO = 16;
    static final int STATE_NEW_GAME = 17;
    static final int STATE_BUTTONS_SLIDE = 18;
    static final int STATE_NAME_ENTRY_START = 19;
    static final int STATE_NAME_ENTRY = 20;
    static final int STATE_NAME_SUBMIT = 21;
    static final int STATE_SAVE_SCORE = 22;
    static final int STATE_CLEAR_SCORES = 23;
    static final int STATE_DELETING_SCORES = 24;
    static final int STATE_TITLE2_WAIT = 25;
    static final int KEY_NONE = -1;
    static final int KEY_NONE_ALT = -2;
    static final int KEY_NONE_ALT2 = -3;
    /**
     * Current step of the state machine. keyPressed, paint and both inner classes also write it,
     * and the run loop acts on the new value at its next pass.
     */
    public int state;
    private LevelSelector levelSelector;
    public NameEntry nameEntry;
    private int score;
    private int level;
    private int lines;
    static final int BUFFER_WIDTH = 96;
    static final int BUFFER_HEIGHT = 64;
    /**
     * Ticks between automatic one-row drops, indexed by level. At level 0 a piece falls every 14
     * ticks, about 14 × 67 = 938 ms at the default frameMillis. scoreClearedRows only reads this
     * table while the level is inside it, so past the last entry the last delay set stays in
     * force.
     */
    private static final int[] LEVEL_SPEEDS = new int[]
    {
        14, 13, 11, 10, 9, 8, 7, 6, 4, 3,
        2, 1
    };
    private boolean running = false;
    private boolean paused = false;
    /**
     * Tick length in milliseconds. run halves it (67 >> 1 = 33) while a drop key is held, which
     * doubles the soft-drop speed.
     */
    private int frameMillis = 67;
    private int dropDelay;
    private static final int BOARD_COLS = 10;
    private static final int BOARD_ROWS = 20;
    static final int PAD_TOP = 4;
    static final int PAD_SIDE = 3;
    private static final int BOARD_X = 7;
    private static final int BOARD_Y = 0;
    /**
     * Row-major cells, index x + y × 10 for column x (0–9) and row y (0–19). Zero is empty; any
     * other value is a locked piece's type plus one, which drawBoard uses to pick the tile.
     */
    private byte[] board;
    /**
     * Written by findFullRows and read by paint's flash, scoreClearedRows and clearFullRows, so it
     * has to stay as it is from STATE_LOCK until the rows are cleared.
     */
    private boolean[] fullRows;
    private Piece currentPiece;
    /**
     * Scratch copy for trying a move or rotation; currentPiece is overwritten only when the trial
     * passes collides.
     */
    private Piece testPiece;
    private Piece nextPiece;
    /**
     * Off-screen image that every drawing method targets through backGraphics; paint copies it to
     * the screen.
     */
    private Image buffer;
    public Graphics backGraphics;
    private Image bgImage;
    private Image cellsImage;
    private Image title2Image;
    private Image buttonsImage;
    private Random random;
    private static final int SPAWN_TICKS = 5;
    private static final int BAG_SIZE = 35;
    /**
     * bag holds seven piece types, five of each; bagIndex is the next entry nextPiece will hand
     * out.
     */
    private byte[] bag;
    private int bagIndex;
    /**
     * Absolute time of the next tick. run sleeps until it and then adds a tick length; animateFill
     * and STATE_LEVEL_SHOW change it to shorten or lengthen one wait.
     */
    private long nextTick;
    /**
     * Flash phase and remaining flash ticks for full rows, set in STATE_FLASH_START and counted
     * down in STATE_FLASH.
     */
    private boolean blinkOn;
    private int blinkCount;
    /**
     * repeatKey is the held sideways direction (−1, 1 or 0), and repeatDelay counts ticks down to
     * the start of auto-repeat.
     */
    private int repeatKey;
    private int repeatDelay;
    /**
     * keyHeld marks a held drop key; holdCount counts the ticks it has pushed the piece down,
     * which sets the soft-drop bonus in STATE_LOCK.
     */
    private boolean keyHeld;
    private int holdCount;
    static final int NEXT_X = 71;
    /**
     * Pixel origin of the preview piece. The score, level and lines Y, offset and anchor values
     * below are non-final statics that drawScore reads at each call.
     */
    static int NEXT_Y = 12;
    static final int SCORE_X_BASE = 60;
    static int scoreY = 2;
    static int scoreYOffset = 0;
    static int scoreAlign = 0;
    static final int SCORE_W = 32;
    static final int SCORE_H = 7;
    static final int LEVEL_X_BASE = 60;
    static int levelY = 35;
    static int levelYOffset = 0;
    static int levelAlign = 0;
    static final int LINES_X_BASE = 60;
    static int linesY = 57;
    static int linesYOffset = 0;
    static int linesAlign = 0;
    private Font smallFont;
    static int fontFace;
    private Font font;
    /**
     * Points for clearing 1, 2, 3 or 4 rows at once, multiplied by level + 1 in scoreClearedRows.
     */
    static final int[] LINE_SCORES = new int[]
    {
        40, 100, 300, 1200
    };
    private Image titleImage;
    private Image selectImage;
    private long splashUntil;
    /**
     * Key codes compared directly with keyCode for the soft keys and fire.
     */
    static final int KEY_SOFT_LEFT = -20;
    static final int KEY_SOFT_RIGHT = -21;
    static final int KEY_FIRE = -22;
    static final int MAX_LEVEL_CHOICE = 3;
    /**
     * Top of the level cursor rectangle, used by drawCursor and by STATE_LEVEL_SHOW.
     */
    static int cursorY = 46;
    static final int LEVEL_MAX = 9;
    static final int LEVEL_MIN = 0;
    static final int LEVEL_SELECT_MIN = 7;
    static final int LEVEL_SELECT_MAX = 9;
    /**
     * Step counter for animateFill, from 0 to 40: the first 20 steps fill rows, the next 20 wipe
     * them.
     */
    private int animRow;
    /**
     * buttonsRow is the button image's slide step (0–12); buttonsUntil holds the first step back
     * until that time.
     */
    private int buttonsRow;
    private long buttonsUntil;
    /**
     * Deadline for play when midlet.checkedFlag is set; setPaused moves it forward by the length
     * of each pause.
     */
    private long timeLimitEnd;
    public TextBox nameBox;
    /**
     * HighScores.NO_SCORE until keyPressed asks findRank after a game. It then holds the result,
     * which STATE_SAVE_SCORE passes to addScore, so the lookup runs once per game over.
     */
    public int nameStatus;
    public boolean freshStart;
    /**
     * Time the current pause began, used by setPaused to carry the demo deadline over the pause.
     */
    long pauseStart;

    /**
     * Sets up the name TextBox, the off-screen buffer, helpers and the first state, TITLE_SPLASH.
     * The bg, cells and select images load later in STATE_TITLE2_WAIT, and the pieces are made in
     * run.
     */
    public GameCanvas(final Tetris_2 midlet)
    {
        this.pauseStart = 0L;
        // board has 10 × 20 cells, and fullRows has one flag per row.
        this.board = new byte[200];
        this.fullRows = new boolean[20];
        this.timeLimitEnd = 0L;
        this.freshStart = true;
        this.midlet = midlet;
        this.nameStatus = HighScores.NO_SCORE;
        // The TextBox allows at most 10 characters with constraint 0, the same length as the ten
        // NameEntry slots.
        this.nameBox = new TextBox(midlet.getI18nString(ENTER_NAME_TITLE), "Nuvo", 10, 0);
        this.buffer = Image.createImage(96, 64);
        this.backGraphics = this.buffer.getGraphics();
        this.testPiece = new Piece();
        this.state = GameCanvas.STATE_TITLE_SPLASH;
        this.levelSelector = new LevelSelector();
        this.nameEntry = new NameEntry();
        this.random = new Random();
        this.bag = new byte[35];
        this.smallFont = Font.getFont(GameCanvas.fontFace, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // A failed load is swallowed and leaves the field null. titleImage and title2Image are
        // then simply not drawn.
        try
        {
            this.titleImage = Image.createImage(midlet.picsPath + "/title.png");
            this.buttonsImage = Image.createImage(midlet.picsPath + "/buttons.png");
            this.title2Image = Image.createImage(midlet.picsPath + "/title2.png");
        }
        catch (IOException ex) {}
    }

    /**
     * Repaints the whole well from board: a white 40 × 60 fill (10 columns × 4 px, 20 rows × 3
     * px), the black floor line at y = 61, then each occupied cell.
     */
    private void drawBoard()
    {
        final Graphics backGraphics = this.backGraphics;
        backGraphics.setColor(16777215);
        backGraphics.fillRect(7, 0, 40, 60);
        backGraphics.setColor(0);
        backGraphics.drawLine(7, 61, 47, 61);
        backGraphics.setColor(11184810);
        for (int i = 0; i < 20; ++i)
        {
            for (int j = 0; j < 10; ++j)
            {
                // Rows are 3 px apart and columns 4 px, so a cell's top-left corner is (7 + column
                // × 4, row × 3).
                final byte cell = this.board[i * 10 + j];
                if (cell > 0)
                {
                    final int x = GameCanvas.BOARD_X + j * 4;
                    final int y = GameCanvas.BOARD_Y + i * 3;
                    if (this.cellsImage != null)
                    {
                        // The clip limits drawImage to one 4 × 4 tile, and shifting the strip left
                        // by (cell − 1) × 4 puts the right tile under the clip. Example: value 3
                        // in column 2, row 5 gives x = 15, y = 15, and the strip drawn at x = 7
                        // shows its third tile.
                        backGraphics.setClip(x, y, 4, 4);
                        backGraphics.drawImage(this.cellsImage, x - (cell - 1) * 4, y, 20);
                    }
                    else
                    {
                        // Without the tile image each cell becomes a gray 3 × 2 block.
                        backGraphics.fillRect(x, y, 3, 2);
                    }
                }
            }
        }
        // Restores the full-screen clip so later drawing isn't cut down to the last cell.
        backGraphics.setClip(0, 0, 96, 64);
    }

    /**
     * Starts a loop thread only when none is running, so repeated calls don't put a second loop on
     * the same state.
     */
    public synchronized void start()
    {
        if (!this.running)
        {
            this.running = true;
            new Thread(this).start();
        }
    }

    /**
     * Also clears paused and wakes a waiting loop. run then leaves its wait, finishes that pass,
     * sees running false and exits.
     */
    public synchronized void stop()
    {
        this.running = false;
        this.paused = false;
        this.notifyAll();
    }

    /**
     * Routes a key press by state. The level chooser and name entry get keys directly, the
     * game-over screens start the high-score flow, and during play keys move or rotate the current
     * piece at once instead of waiting for the next tick.
     */
    protected void keyPressed(final int keyCode)
    {
        if (this.state == GameCanvas.STATE_LEVEL_SELECT)
        {
            this.levelSelector.handleKey(keyCode);
            return;
        }
        if (this.state == GameCanvas.STATE_NAME_ENTRY_START)
        {
            return;
        }
        if (this.state == GameCanvas.STATE_NAME_ENTRY)
        {
            this.nameEntry.handleKey(keyCode);
            return;
        }
        // With checkedFlag set, the first key on STATE_GAME_OVER shows the about form and switches
        // to STATE_DEMO_ENDED; a later key there then reaches the rank lookup below.
        if (this.state == GameCanvas.STATE_GAME_OVER || this.state == GameCanvas.STATE_DEMO_ENDED)
        {
            if (this.midlet.checkedFlag && this.state == 6)
            {
                this.setPaused(true);
                this.midlet.display.setCurrent(this.midlet.aboutForm);
                this.state = 26;
                return;
            }
            if (this.nameStatus == HighScores.NO_SCORE)
            {
                // A result other than NO_RANK or NO_SCORE starts name entry through
                // STATE_NAME_ENTRY_START. NO_RANK pauses the loop and shows the rebuilt score
                // form. Once nameStatus is set, further keys here do nothing.
                this.nameStatus = this.midlet.highScores.findRank(this.score);
                if (this.nameStatus != HighScores.NO_RANK && this.nameStatus != HighScores.NO_SCORE)
                {
                    this.state = GameCanvas.STATE_NAME_ENTRY_START;
                    return;
                }
                if (this.nameStatus == HighScores.NO_RANK)
                {
                    this.setPaused(true);
                    // Item 0 of the score form is removed before buildScoreForm runs, the same
                    // pairing used after saving and after clearing scores.
                    this.midlet.hiScoresForm.delete(0);
                    this.midlet.buildScoreForm();
                    this.midlet.display.setCurrent(this.midlet.hiScoresForm);
                    return;
                }
            }
        }
        else
        {
            // During play the left soft key sends the loop back to the select screen, which
            // redraws the select image and reopens the level chooser.
            if (keyCode == GameCanvas.KEY_SOFT_LEFT)
            {
                if (this.state == GameCanvas.STATE_PLAY || this.state == GameCanvas.STATE_LEVEL_SELECT)
                {
                    this.state = GameCanvas.STATE_SELECT_SCREEN;
                }
                return;
            }
            // While playing, the right soft key and fire hand control to the midlet's menu.
            if (keyCode == GameCanvas.KEY_SOFT_LEFT || keyCode == GameCanvas.KEY_SOFT_RIGHT || keyCode == GameCanvas.KEY_FIRE)
            {
                if (this.state == GameCanvas.STATE_PLAY || this.state == GameCanvas.STATE_LEVEL_SELECT)
                {
                    this.midlet.returnToMenu();
                }
                return;
            }
            if (this.state != GameCanvas.STATE_PLAY)
            {
                return;
            }
            // A move is read in two passes: getGameAction maps the arrows, then number keys
            // override it. Key 4 moves left, 5 right, 2 and 8 drop, 6 rotates once, and 3 or UP
            // rotate three times. Codes 48 to 57 are the MIDP values for keys 0 to 9.
            int dx = 0;
            int drop = 0;
            int rotations = 0;
            switch (this.getGameAction(keyCode))
            {
                case Canvas.LEFT:
                {
                    dx = -1;
                    break;
                }
                case Canvas.RIGHT:
                {
                    dx = 1;
                    break;
                }
                case Canvas.DOWN:
                {
                    drop = 1;
                    break;
                }
                case Canvas.UP:
                {
                    rotations = 3;
                    break;
                }
            }
            switch (keyCode)
            {
                case 52:
                {
                    dx = -1;
                    break;
                }
                case 53:
                {
                    dx = 1;
                    break;
                }
                case 50:
                case 56:
                {
                    drop = 1;
                    break;
                }
                case 54:
                {
                    rotations = 1;
                    break;
                }
                case 51:
                {
                    rotations = 3;
                    break;
                }
            }
            boolean finish = false;
            boolean canMove = true;
            boolean changed = false;
            synchronized (this)
            {
                // A drop key moves nothing here. It only sets keyHeld, and the run loop then
                // pushes the piece down every tick, at half tick length, until keyReleased.
                if (drop != 0 && !this.keyHeld)
                {
                    this.keyHeld = true;
                    this.holdCount = 0;
                }
                // Every trial starts from a fresh copy of the live piece, so a rejected move
                // leaves currentPiece untouched.
                this.testPiece.copyFrom(this.currentPiece);
                if (dx != 0)
                {
                    changed = true;
                    this.testPiece.x += dx;
                    // A blocked step is undone and canMove is rechecked on the unmoved copy, so
                    // pressing against a wall redraws the piece where it is.
                    if ((!(canMove = !this.collides(this.testPiece)) && dx != 0))
                    {
                        this.testPiece.x -= dx;
                        canMove = !this.collides(this.testPiece);
                    }
                    // Auto-repeat is armed even when the step was blocked. After 5 ticks with the
                    // key still down, the run loop moves the piece one column per tick until
                    // release.
                    this.repeatDelay = 5;
                    this.repeatKey = dx;
                }
                else if (rotations != 0)
                {
                    changed = true;
                    // UP and key 3 call rotate90 three times; key 6 calls it once.
                    for (int rot = 0; rot < rotations; ++rot)
                    {
                        this.testPiece.rotate90();
                    }
                    // On collision try the shifted position before giving up
                    if (this.collides(this.testPiece))
                    {
                        this.testPiece.applyOffset();
                        if (this.collides(this.testPiece))
                        {
                            canMove = false;
                        }
                    }
                }
                // Erasing uses the old position, so it has to come before the copy; copying first
                // would leave pixels of the old piece in the buffer.
                if (changed && canMove)
                {
                    this.erasePiece(this.backGraphics, this.currentPiece, GameCanvas.BOARD_X + this.currentPiece.x * 4, GameCanvas.BOARD_Y + this.currentPiece.y * 3);
                    this.currentPiece.copyFrom(this.testPiece);
                    this.drawPiece(this.backGraphics, this.currentPiece, GameCanvas.BOARD_X + this.currentPiece.x * 4, GameCanvas.BOARD_Y + this.currentPiece.y * 3);
                }
                if (finish)
                {
                    this.state = GameCanvas.STATE_LOCK;
                }
            }
            // Repaints at once so the move is visible before the next tick.
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Any key release stops both the sideways auto-repeat and the soft drop, even while another
     * key is still down.
     */
    protected synchronized void keyReleased(final int keyCode)
    {
        this.repeatKey = 0;
        this.keyHeld = false;
        this.holdCount = 0;
    }

    /**
     * The game loop sets up the first bag and pieces. Each pass then waits while paused, performs
     * one step of the switch under the canvas lock, repaints, and sleeps until the next tick.
     */
    public void run()
    {
        this.refillBag();
        this.currentPiece = new Piece();
        this.nextPiece = this.nextPiece();
        // Local countdown to the next automatic drop. It is reset from dropDelay on spawn and at
        // each held-key drop.
        int dropCounter = this.dropDelay;
        this.nextTick = System.currentTimeMillis() + this.frameMillis;
        while (this.running)
        {
            synchronized (this)
            {
                // setPaused(false), resumeGame and stop call notifyAll to end this wait.
                while (this.paused)
                {
                    try
                    {
                        this.wait();
                    }
                    catch (InterruptedException ex) {}
                }
                switch (this.state)
                {
                    case GameCanvas.STATE_TITLE_SPLASH:
                    {
                        // The state changes before the image is drawn, so the title is drawn once
                        // and the next state only polls the clock until the 3 s are up.
                        this.state = GameCanvas.STATE_TITLE_WAIT;
                        if (this.titleImage != null)
                        {
                            this.backGraphics.drawImage(this.titleImage, 0, 0, 20);
                        }
                        this.splashUntil = System.currentTimeMillis() + 3000L;
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case GameCanvas.STATE_TITLE_WAIT:
                    {
                        if (System.currentTimeMillis() <= this.splashUntil)
                        {
                            break;
                        }
                        // The second title shows for 2 s, and then STATE_TITLE2_WAIT loads the
                        // remaining images.
                        this.state = GameCanvas.STATE_TITLE2_WAIT;
                        if (this.title2Image != null)
                        {
                            this.backGraphics.drawImage(this.title2Image, 0, 0, 20);
                        }
                        this.splashUntil = System.currentTimeMillis() + 2000L;
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case GameCanvas.STATE_TITLE2_WAIT:
                    {
                        if (System.currentTimeMillis() <= this.splashUntil)
                        {
                            break;
                        }
                        try
                        {
                            // Images load only while their fields are null, so a later pass reuses
                            // them; which select image is used depends on checkedFlag.
                            if (this.selectImage == null)
                            {
                                if (this.midlet.checkedFlag)
                                {
                                    this.selectImage = Image.createImage(String.valueOf(String.valueOf(this.midlet.picsPath)) + "/select_demo.png");
                                }
                                else
                                {
                                    this.selectImage = Image.createImage(String.valueOf(String.valueOf(this.midlet.picsPath)) + "/select.png");
                                }
                            }
                            if (this.bgImage == null)
                            {
                                this.bgImage = Image.createImage(this.midlet.picsPath + "/bg.png");
                            }
                            if (this.cellsImage == null)
                            {
                                this.cellsImage = Image.createImage(this.midlet.picsPath + "/cells.png");
                            }
                        }
                        catch (IOException ex2) {}
                        // The score table and its form are created here, before the level chooser
                        // can be reached.
                        this.midlet.highScores = new HighScores(this);
                        this.midlet.buildScoreForm();
                        this.state = GameCanvas.STATE_SELECT_SCREEN;
                        break;
                    }
                    case GameCanvas.STATE_SELECT_SCREEN:
                    {
                        // Draws the select image once, then hands over to the blinking level
                        // chooser.
                        if (this.selectImage != null)
                        {
                            this.backGraphics.drawImage(this.selectImage, 0, 0, 20);
                        }
                        this.state = GameCanvas.STATE_LEVEL_SELECT;
                        break;
                    }
                    // Blinks the level cursor every tick until LevelSelector.handleKey confirms a
                    // level and sets STATE_NEW_GAME.
                    case GameCanvas.STATE_LEVEL_SELECT:
                    {
                        this.levelSelector.blink();
                        break;
                    }
                    // Clears the board and counters for the button slide; buttonsUntil holds the
                    // first slide step back for 1 s.
                    case GameCanvas.STATE_NEW_GAME:
                    {
                        this.buttonsRow = 0;
                        this.state = GameCanvas.STATE_BUTTONS_SLIDE;
                        for (int i = 0; i < this.board.length; ++i)
                        {
                            this.board[i] = 0;
                        }
                        this.score = 0;
                        this.lines = 0;
                        this.buttonsUntil = System.currentTimeMillis() + 1000L;
                        break;
                    }
                    case GameCanvas.STATE_NAME_ENTRY_START:
                    {
                        // Puts the score and the prompt in the TextBox title, empties its text and
                        // resets NameEntry. keyPressed ignores keys until this step switches to
                        // STATE_NAME_ENTRY.
                        this.nameBox.setTitle(this.midlet.getI18nString(HI_SCORES_LABEL) + ": " + Integer.toString(this.score) + "\n" + this.midlet.getI18nString(ENTER_NAME_TITLE));
                        this.nameBox.setString("");
                        this.nameEntry.reset();
                        this.state = GameCanvas.STATE_NAME_ENTRY;
                        break;
                    }
                    // Redrawn every tick so the timeout check in NameEntry.draw can advance the
                    // cursor.
                    case GameCanvas.STATE_NAME_ENTRY:
                    {
                        this.nameEntry.draw();
                        break;
                    }
                    // Pauses the loop, then builds a 10-character name with a space for each empty
                    // slot: A, B and eight nulls give "AB" plus eight spaces. It stores the name
                    // at the rank in nameStatus and shows the score form. The state is set to
                    // STATE_GAME_OVER first, so resuming doesn't save again.
                    case GameCanvas.STATE_SAVE_SCORE:
                    {
                        this.setPaused(true);
                        String text = "";
                        this.state = GameCanvas.STATE_GAME_OVER;
                        for (int j = 0; j < 10; ++j)
                        {
                            if (this.nameEntry.chars[j] != null)
                            {
                                text = text.concat(this.nameEntry.chars[j].toString());
                            }
                            else
                            {
                                text = text.concat(" ");
                            }
                        }
                        this.midlet.highScores.addScore(this.nameStatus, text, this.score);
                        this.midlet.hiScoresForm.delete(0);
                        this.midlet.buildScoreForm();
                        this.midlet.display.setCurrent(this.midlet.hiScoresForm);
                        break;
                    }
                    // Starts play at the chosen level. It resets the board, lines and score, takes
                    // dropDelay from LEVEL_SPEEDS, and with checkedFlag set arms a 60 s deadline.
                    // redrawAll then paints the background, board, counters and preview before the
                    // first spawn.
                    case GameCanvas.STATE_LEVEL_START:
                    {
                        this.freshStart = true;
                        if (this.midlet.checkedFlag)
                        {
                            this.timeLimitEnd = System.currentTimeMillis() + 60000L;
                        }
                        this.state = GameCanvas.STATE_SPAWN;
                        this.dropDelay = GameCanvas.LEVEL_SPEEDS[this.level];
                        this.lines = 0;
                        this.currentPiece = new Piece();
                        this.nextPiece = this.nextPiece();
                        for (int j = 0; j < this.board.length; ++j)
                        {
                            this.board[j] = 0;
                        }
                        this.score = 0;
                        this.redrawAll();
                        break;
                    }
                    // Reached from paint once the deleting message is on screen, so the message
                    // stays visible while clearScores runs. Afterwards the state returns to
                    // midlet.savedState and the loop pauses behind the score form.
                    case GameCanvas.STATE_CLEAR_SCORES:
                    {
                        this.midlet.highScores.clearScores();
                        this.midlet.hiScoresForm.delete(0);
                        this.state = this.midlet.savedState;
                        this.midlet.buildScoreForm();
                        this.midlet.display.setCurrent(this.midlet.hiScoresForm);
                        this.setPaused(true);
                        break;
                    }
                    // After submission the canvas is shown again. The forced repaint draws paint's
                    // saving message for STATE_SAVE_SCORE before the next tick does the save.
                    case GameCanvas.STATE_NAME_SUBMIT:
                    {
                        this.setPaused(false);
                        this.midlet.display.setCurrent(this);
                        this.state = GameCanvas.STATE_SAVE_SCORE;
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    // Waits 166 ms, then moves the preview piece into play at column 5, row 1 and
                    // draws a new preview. It resets the drop timer and keyHeld, so a held drop
                    // doesn't carry over to the new piece. A new piece that already overlaps the
                    // stack ends the game.
                    case GameCanvas.STATE_SPAWN:
                    {
                        try
                        {
                            Thread.sleep(166L);
                        }
                        catch (InterruptedException ex3) {}
                        this.erasePiece(this.backGraphics, this.nextPiece, GameCanvas.NEXT_X, GameCanvas.NEXT_Y);
                        this.currentPiece.copyFrom(this.nextPiece);
                        this.currentPiece.x = 5;
                        this.currentPiece.y = 1;
                        this.nextPiece = this.nextPiece();
                        this.state = GameCanvas.STATE_PLAY;
                        dropCounter = this.dropDelay;
                        this.keyHeld = false;
                        this.drawPiece(this.backGraphics, this.currentPiece, GameCanvas.BOARD_X + this.currentPiece.x * 4, GameCanvas.BOARD_Y + this.currentPiece.y * 3);
                        this.drawPiece(this.backGraphics, this.nextPiece, GameCanvas.NEXT_X, GameCanvas.NEXT_Y);
                        if (this.collides(this.currentPiece))
                        {
                            this.state = GameCanvas.STATE_GAME_OVER_START;
                            break;
                        }
                        break;
                    }
                    case GameCanvas.STATE_LEVEL_SHOW:
                    {
                        // Outlines the chosen level with drawCursor's geometry (level 4 gives x =
                        // 3 + 36 = 39) and adds 500 ms to the next wait before the level starts.
                        final int x = 3 + this.level * 9;
                        final int y = GameCanvas.cursorY;
                        this.backGraphics.setGrayScale(255);
                        this.backGraphics.drawRect(x, y, 7, 9);
                        this.nextTick += 500L;
                        this.state = GameCanvas.STATE_LEVEL_START;
                        break;
                    }
                    case GameCanvas.STATE_PLAY:
                    {
                        // With checkedFlag set, play stops at the deadline and the ending
                        // animation (state 14) begins.
                        if (this.midlet.checkedFlag && System.currentTimeMillis() > this.timeLimitEnd)
                        {
                            this.state = 14;
                            break;
                        }
                        int dx = 0;
                        int dy = 0;
                        // repeatDelay keeps counting below zero while the key is down, so once 5
                        // ticks have passed, dx applies on every tick.
                        if (this.repeatKey != 0 && --this.repeatDelay <= 0)
                        {
                            dx = this.repeatKey;
                        }
                        // A held drop moves the piece down every tick and keeps the normal drop
                        // timer reset; holdCount counts those moves for the bonus in STATE_LOCK.
                        if (this.keyHeld)
                        {
                            ++this.holdCount;
                            dy = 1;
                            dropCounter = this.dropDelay;
                        }
                        else if (--dropCounter <= 0)
                        {
                            dropCounter = this.dropDelay;
                            dy = 1;
                        }
                        if (dx != 0 || dy != 0)
                        {
                            this.testPiece.copyFrom(this.currentPiece);
                            this.testPiece.x += dx;
                            this.testPiece.y += dy;
                            // The sideways and downward steps are tried together first.
                            boolean blocked = this.collides(this.testPiece);
                            // If the sideways move is blocked, retry with the drop alone
                            if ((blocked && dx != 0))
                            {
                                this.testPiece.x -= dx;
                                blocked = this.collides(this.testPiece);
                            }
                            // If it is still blocked with a downward step, the piece has landed
                            // and locks; a piece whose y is 0 or less at that point ends the game
                            // instead. A blocked move that was only sideways does nothing.
                            if (blocked)
                            {
                                if (dy > 0)
                                {
                                    this.state = GameCanvas.STATE_LOCK;
                                    if (this.currentPiece.y <= 0)
                                    {
                                        this.state = GameCanvas.STATE_GAME_OVER_START;
                                    }
                                }
                                break;
                            }
                            // The same erase, copy and draw order as in keyPressed, so no pixels
                            // of the old position remain.
                            this.erasePiece(this.backGraphics, this.currentPiece, GameCanvas.BOARD_X + this.currentPiece.x * 4, GameCanvas.BOARD_Y + this.currentPiece.y * 3);
                            this.currentPiece.copyFrom(this.testPiece);
                            this.drawPiece(this.backGraphics, this.currentPiece, GameCanvas.BOARD_X + this.currentPiece.x * 4, GameCanvas.BOARD_Y + this.currentPiece.y * 3);
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                    case GameCanvas.STATE_LOCK:
                    {
                        // Soft-drop bonus: one point for each held drop tick after the first, so 6
                        // ticks add 5 points. It counts only if the key is still down when the
                        // piece locks.
                        if (this.keyHeld && this.holdCount > 1)
                        {
                            this.score += this.holdCount - 1;
                        }
                        // Writes the piece into board, then repaints the well and counters from
                        // board rather than from the piece.
                        this.lockPiece(this.currentPiece);
                        this.drawBoard();
                        this.drawScore();
                        if (this.findFullRows())
                        {
                            this.state = GameCanvas.STATE_FLASH_START;
                            break;
                        }
                        this.state = GameCanvas.STATE_SPAWN;
                        break;
                    }
                    case GameCanvas.STATE_FLASH_START:
                    {
                        // Eight ticks of flashing: STATE_FLASH flips blinkOn each tick, and paint
                        // covers the full rows in gray while it is true.
                        this.blinkOn = true;
                        this.blinkCount = 8;
                        this.state = GameCanvas.STATE_FLASH;
                        break;
                    }
                    case GameCanvas.STATE_FLASH:
                    {
                        this.blinkOn = !this.blinkOn;
                        if (--this.blinkCount > 0)
                        {
                            break;
                        }
                        // With no break here, the eighth flash tick clears the rows in the same
                        // pass.
                        this.state = GameCanvas.STATE_CLEAR_ROWS;
                    }
                    case GameCanvas.STATE_CLEAR_ROWS:
                    {
                        // Scores the flagged rows and empties them in board without moving
                        // anything. The white line then wipes y = 60, just below the 60 px fill in
                        // drawBoard, which the 4 px tiles of the bottom row reach into.
                        // STATE_COLLAPSE drops the rows above afterwards.
                        this.scoreClearedRows();
                        this.clearFullRows();
                        this.drawBoard();
                        this.backGraphics.setColor(255, 255, 255);
                        this.backGraphics.drawLine(6, 60, 47, 60);
                        this.drawScore();
                        this.state = GameCanvas.STATE_COLLAPSE;
                        break;
                    }
                    case GameCanvas.STATE_COLLAPSE:
                    {
                        // One row moves per tick; when collapseRows finds nothing to move, the
                        // next piece spawns.
                        if (!this.collapseRows())
                        {
                            this.state = GameCanvas.STATE_SPAWN;
                        }
                        this.drawBoard();
                        break;
                    }
                    case GameCanvas.STATE_GAME_OVER_START:
                    {
                        // The ending animation always restarts at step 0.
                        this.animRow = 0;
                        this.state = GameCanvas.STATE_GAME_OVER_FILL;
                        break;
                    }
                    case GameCanvas.STATE_GAME_OVER_FILL:
                    {
                        if (!this.animateFill())
                        {
                            // Resets nameStatus so the first key on the game-over screen makes
                            // keyPressed run a fresh rank lookup.
                            this.nameStatus = HighScores.NO_SCORE;
                            this.state = GameCanvas.STATE_GAME_OVER;
                            break;
                        }
                        break;
                    }
                    case GameCanvas.STATE_BUTTONS_SLIDE:
                    {
                        // slideButtons returns true while steps remain; after the last step the
                        // level starts.
                        if (!this.slideButtons())
                        {
                            this.state = GameCanvas.STATE_LEVEL_START;
                            break;
                        }
                        break;
                    }
                }
            }
            // No repaint during STATE_NAME_ENTRY_START or while paused, for example while a form
            // is shown instead of this canvas.
            if (this.state != GameCanvas.STATE_NAME_ENTRY_START && !this.paused)
            {
                this.repaint();
                this.serviceRepaints();
            }
            // When the loop is behind schedule, nextTick is pulled to now + 1 so the sleep lasts 1
            // ms, since Thread.sleep rejects a negative time. The following tick is then set
            // frameMillis later, or 33 ms later while a drop key is held.
            final long now = System.currentTimeMillis();
            if (now > this.nextTick)
            {
                this.nextTick = now + 1L;
            }
            try
            {
                Thread.sleep(this.nextTick - now);
            }
            catch (InterruptedException ex4) {}
            this.nextTick += (this.keyHeld ? (this.frameMillis >> 1) : this.frameMillis);
        }
    }

    /**
     * Copies the off-screen image to the screen, then draws overlays for a few states straight
     * onto the screen Graphics, so they never enter the buffer. Anchor 17 is HCENTER | TOP, which
     * centers text on the given x.
     */
    public void paint(final Graphics graphics)
    {
        graphics.drawImage(this.buffer, 0, 0, 20);
        if (this.state == GameCanvas.STATE_SAVE_SCORE)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 96, 64);
            graphics.setColor(0);
            graphics.setFont(this.font);
            graphics.drawString(this.midlet.getI18nString(SAVING_SCORE_TEXT), 48, 32, 17);
        }
        if (this.state == GameCanvas.STATE_DELETING_SCORES)
        {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 96, 64);
            graphics.setColor(0);
            graphics.setFont(this.font);
            final int height = this.font.getHeight();
            graphics.drawString(this.midlet.getI18nString(DELETING_SCORES_TEXT), 48, 32 - height, 17);
            graphics.drawString(this.midlet.getI18nString(MAY_TAKE_UP_TEXT), 48, 32, 17);
            graphics.drawString(this.midlet.getI18nString(ONE_MINUTE_TEXT), 48, 32 + height, 17);
            // STATE_CLEAR_SCORES is set only after the text is drawn, so the run loop starts the
            // slow clear while the message is showing.
            this.state = GameCanvas.STATE_CLEAR_SCORES;
        }
        // During the on half of the flash, each full row's 40 × 3 strip at row × 3 is filled gray.
        if (this.state == GameCanvas.STATE_FLASH && this.blinkOn)
        {
            graphics.setColor(11184810);
            for (int i = 0; i < 20; ++i)
            {
                if (this.fullRows[i])
                {
                    graphics.fillRect(7, 0 + i * 3, 40, 3);
                }
            }
        }
        // Five lines one font height apart, centered over the well by drawTextAt.
        if (this.state == GameCanvas.STATE_GAME_OVER)
        {
            int top = 0;
            final int height = this.font.getHeight();
            graphics.setColor(0);
            graphics.setFont(this.font);
            this.drawTextAt(graphics, this.midlet.getI18nString(GAME_TEXT), top);
            this.drawTextAt(graphics, this.midlet.getI18nString(OVER_TEXT), top + height);
            this.drawTextAt(graphics, this.midlet.getI18nString(PRESS_TEXT), top + height * 2);
            this.drawTextAt(graphics, this.midlet.getI18nString(A_TEXT), top + height * 3);
            this.drawTextAt(graphics, this.midlet.getI18nString(KEY_TEXT), top + height * 4);
        }
        if (this.state == GameCanvas.STATE_END_OF_DEMO)
        {
            int top = 0;
            final int height = this.font.getHeight();
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 96, 64);
            graphics.setColor(0);
            graphics.setFont(this.font);
            graphics.drawString(this.midlet.getI18nString(END_OF_DEMO_TITLE), 48, top, 17);
            graphics.drawString(this.midlet.getI18nString(FULL_VERSION_TEXT), 48, top + height, 17);
            graphics.drawString(this.midlet.getI18nString(WEBSITE_TEXT), 48, top + height * 2, 17);
        }
    }

    private void drawTextAt(final Graphics graphics, final String text, final int y)
    {
        // The well spans x = 7 to 47, so x = 27 is its center and anchor 17 centers the text
        // there.
        graphics.drawString(text, 27, y, 17);
    }

    /**
     * Rebuilds the whole buffer: background (white if bg.png didn't load), board, counters and
     * preview. It is synchronized on the canvas, like the loop's step, because it rewrites the
     * shared buffer.
     */
    synchronized void redrawAll()
    {
        final Graphics backGraphics = this.backGraphics;
        if (this.bgImage != null)
        {
            backGraphics.drawImage(this.bgImage, 0, 0, 20);
        }
        else
        {
            backGraphics.setColor(16777215);
            backGraphics.fillRect(0, 0, 96, 64);
        }
        this.drawBoard();
        this.drawScore();
        if (this.nextPiece != null)
        {
            this.drawPiece(backGraphics, this.nextPiece, GameCanvas.NEXT_X, GameCanvas.NEXT_Y);
        }
    }

    /**
     * Clears the three 32 × 7 boxes at x = 60, then writes score, level and line count with the
     * small font at the positions and anchors held in the statics.
     */
    void drawScore()
    {
        final Graphics backGraphics = this.backGraphics;
        backGraphics.setColor(16777215);
        backGraphics.fillRect(60, GameCanvas.scoreY, 32, 7);
        backGraphics.fillRect(60, GameCanvas.levelY, 32, 7);
        backGraphics.fillRect(60, GameCanvas.linesY, 32, 7);
        backGraphics.setFont(this.smallFont);
        backGraphics.setColor(0);
        backGraphics.drawString(Integer.toString(this.score), 92, GameCanvas.scoreY + GameCanvas.scoreYOffset, GameCanvas.scoreAlign);
        backGraphics.drawString(Integer.toString(this.level), 76, GameCanvas.levelY + GameCanvas.levelYOffset, GameCanvas.levelAlign);
        backGraphics.drawString(Integer.toString(this.lines), 76, GameCanvas.linesY + GameCanvas.linesYOffset, GameCanvas.linesAlign);
    }

    /**
     * Draws a piece with its origin at pixel (x, y). Each coords pair is a cell offset, scaled by
     * 4 px across and 3 px down. The board passes BOARD_X + piece.x × 4 and BOARD_Y + piece.y × 3;
     * the preview passes NEXT_X and NEXT_Y.
     */
    void drawPiece(final Graphics graphics, final Piece piece, final int x, final int y)
    {
        if (this.cellsImage != null)
        {
            final byte[] coords = piece.coords;
            final int pieceType = piece.pieceType;
            // The tile path reads four (x, y) pairs and picks the tile from pieceType. A piece of
            // type t therefore shows the same tile that drawBoard later shows for board value t +
            // 1.
            for (int i = 0; i < 8; i += 2)
            {
                // Rows step by 3 px as on the board, so the 4 px tile overlaps the row below by one
                // pixel.
                final int cellX = x + coords[i] * 4;
                final int cellY = y + coords[i + 1] * 3;
                graphics.setClip(cellX, cellY, 4, 4);
                graphics.drawImage(this.cellsImage, cellX - pieceType * 4, cellY, 20);
            }
        }
        else
        {
            // Without tiles each cell gets a bevel: gray center, white top and left edges, black
            // bottom and right edges; the last drawLine is a single pixel.
            for (int j = 0; j < piece.coords.length; j += 2)
            {
                final int cellX = x + piece.coords[j] * 4;
                final int cellY = y + piece.coords[j + 1] * 3;
                graphics.setColor(11184810);
                graphics.fillRect(cellX + 1, cellY + 1, 2, 1);
                graphics.setColor(16777215);
                graphics.drawLine(cellX, cellY, cellX + 3, cellY);
                graphics.drawLine(cellX, cellY + 1, cellX, cellY + 3);
                graphics.setColor(0);
                graphics.drawLine(cellX + 1, cellY + 3 - 1, cellX + 4 - 1, cellY + 3 - 1);
                graphics.drawLine(cellX + 4 - 1, cellY + 3 - 1, cellX + 4 - 1, cellY + 3 - 1);
            }
        }
        // The full clip is restored after the per-cell clips of the tile path.
        graphics.setClip(0, 0, 96, 64);
    }

    /**
     * Whites out the piece's cells using drawPiece's cell geometry, so callers have to pass the
     * origin the piece was drawn at.
     */
    void erasePiece(final Graphics graphics, final Piece piece, final int x, final int y)
    {
        final byte[] coords = piece.coords;
        graphics.setColor(16777215);
        for (int i = 0; i < piece.coords.length; i += 2)
        {
            // Erasing uses 3 px rows and a 4 px wipe, which also covers the extra pixel the tile
            // path draws. It then restores the floor line that the fill may have covered.
            graphics.fillRect(x + coords[i] * 4, y + coords[i + 1] * 3, 4, 4);
        }
        graphics.setGrayScale(0);
        graphics.setColor(0, 0, 0);
        graphics.drawLine(7, 61, 47, 61);
    }

    boolean slideButtons()
    {
        // Runs for 12 steps. Each step redraws the whole screen and draws the button image one
        // pixel lower, from y = 52 to 63, and a step advances only once buttonsUntil has passed.
        if (this.buttonsRow < 12)
        {
            this.redrawAll();
            // Each step also erases the preview piece the first time and sets nextPiece to null,
            // so the preview is gone during the slide until STATE_LEVEL_START makes a new piece.
            if (this.nextPiece != null)
            {
                this.erasePiece(this.backGraphics, this.nextPiece, GameCanvas.NEXT_X, GameCanvas.NEXT_Y);
                this.nextPiece = null;
            }
            this.backGraphics.setColor(0, 0, 0);
            this.backGraphics.drawImage(this.buttonsImage, 0, 52 + this.buttonsRow, 20);
            if (this.buttonsUntil < System.currentTimeMillis())
            {
                ++this.buttonsRow;
            }
            return true;
        }
        return false;
    }

    /**
     * Ending animation, one row per call. Steps 0–19 fill the well from the bottom row up with the
     * tile at offset 12 px in the cells strip. Step 20 first pauses 500 ms, then steps 20–39 paint
     * the rows white again from the bottom up. From step 40 it returns false.
     */
    boolean animateFill()
    {
        boolean more = true;
        if (this.animRow < 20)
        {
            // The row is 19 − animRow, so step 0 draws row 19 at y = 57 and step 19 draws row 0 at
            // y = 0.
            final int y = 0 + (20 - this.animRow - 1) * 3;
            for (int j = 0; j < 10; ++j)
            {
                final int x = GameCanvas.BOARD_X + j * 4;
                this.backGraphics.setClip(x, y, 4, 3);
                this.backGraphics.drawImage(this.cellsImage, x - 12, y, 20);
            }
            this.backGraphics.setClip(0, 0, 96, 64);
            ++this.animRow;
            this.backGraphics.setColor(255, 255, 255);
            // Wipes y = 60 again, which the 4 px tiles of the bottom row reach below the 3 px row.
            this.backGraphics.drawLine(6, 60, 47, 60);
        }
        else if (this.animRow < 40)
        {
            if (this.animRow == 20)
            {
                try
                {
                    Thread.sleep(500L);
                }
                catch (InterruptedException ex) {}
            }
            final int y = 0 + (20 - (this.animRow - 20) - 1) * 3;
            this.backGraphics.setGrayScale(255);
            this.backGraphics.fillRect(7, y, 40, 3);
            ++this.animRow;
        }
        else
        {
            more = false;
        }
        // Setting nextTick to 0 makes the loop's next wait only 1 ms, so the animation runs at
        // repaint speed instead of the tick rate.
        this.nextTick = 0L;
        return more;
    }

    // Five of each of the seven piece types, then shuffled
    final void refillBag()
    {
        // Entries 0–4 get type 0, 5–9 type 1, and so on up to 30–34 for type 6.
        for (int type = 0; type < 7; ++type)
        {
            for (int repeat = 0; repeat < 5; ++repeat)
            {
                this.bag[type * 5 + repeat] = (byte)type;
            }
        }
        // Fisher–Yates shuffle: position i swaps with a random j in [i, 34]. The remainder of
        // nextInt() % (35 − i) lies strictly between −(35 − i) and 35 − i, so its absolute value
        // is 0 to 34 − i. At i = 0 that is 0–34; at i = 33 it is 0 or 1.
        for (int i = 0; i < 34; ++i)
        {
            final int j = i + Math.abs(this.random.nextInt() % (35 - i));
            final byte tmp = this.bag[j];
            this.bag[j] = this.bag[i];
            this.bag[i] = tmp;
        }
        this.bagIndex = 0;
    }

    final Piece nextPiece()
    {
        // The entry is read before bagIndex advances, and reading index 34 triggers a new shuffle,
        // so each run of 35 pieces has exactly five of each type.
        int type = this.bag[this.bagIndex];
        if (++this.bagIndex >= 35)
        {
            this.refillBag();
        }
        if (type < 0)
        {
            type = -type;
        }
        // New pieces start after three rotate90 calls, the same turn the UP key applies.
        final Piece piece = new Piece(PieceShape.SHAPES[type], type);
        for (int r = 0; r < 3; ++r)
        {
            piece.rotate90();
        }
        return piece;
    }

    /**
     * True if any cell lies outside the left, right or bottom wall or on a filled board cell; for
     * example, a cell at x = 10 or y = 20 collides. Cells above the top (y < 0) pass without a
     * board lookup, so a piece may stick out above the well.
     */
    boolean collides(final Piece piece)
    {
        for (int j = 0; j < piece.coords.length; j += 2)
        {
            final int x = piece.x + piece.coords[j];
            final int y = piece.y + piece.coords[j + 1];
            if (x < 0 || x >= 10 || y >= 20)
            {
                return true;
            }
            if (y >= 0 && this.board[x + y * 10] != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores pieceType + 1 so that 0 still means empty. Cells outside the board, such as those
     * above row 0, are dropped.
     */
    void lockPiece(final Piece piece)
    {
        for (int j = 0; j < piece.coords.length; j += 2)
        {
            final int x = piece.x + piece.coords[j];
            final int y = piece.y + piece.coords[j + 1];
            if (x >= 0 && x < 10 && y >= 0 && y < 20)
            {
                this.board[x + y * 10] = (byte)(piece.pieceType + 1);
            }
        }
    }

    /**
     * Marks each row that has no zero cell and returns true if any row is marked. Every row's flag
     * is rewritten, so no flag survives from an earlier call.
     */
    boolean findFullRows()
    {
        boolean found = false;
        for (int i = 0; i < 20; ++i)
        {
            this.fullRows[i] = true;
            final int rowStart = i * 10;
            for (int j = 0; j < 10; ++j)
            {
                if (this.board[rowStart + j] == 0)
                {
                    this.fullRows[i] = false;
                    break;
                }
            }
            found |= this.fullRows[i];
        }
        return found;
    }

    /**
     * Needs at least one flagged row, which holds because STATE_LOCK comes here only after
     * findFullRows returned true; with none, count − 1 would be −1 and the array read would throw.
     * Example: two rows at level 3 add 100 × 4 = 400 points.
     */
    void scoreClearedRows()
    {
        int count = 0;
        for (int i = 0; i < 20; ++i)
        {
            if (this.fullRows[i])
            {
                ++count;
            }
        }
        if (count < 0)
        {
            return;
        }
        if (count > 4)
        {
            count = 4;
        }
        this.score += GameCanvas.LINE_SCORES[count - 1] * (this.level + 1);
        // The level rises by one when lines crosses a multiple of 10 and lines / 10 is above the
        // current level. From level 0, going from 8 to 11 lines gives level 1; a game started at
        // level 5 stays there until 60 lines. dropDelay follows the level only while it is inside
        // LEVEL_SPEEDS.
        final int before = this.lines / 10;
        this.lines += count;
        final int after = this.lines / 10;
        if (before != after)
        {
            if (after > this.level)
            {
                ++this.level;
            }
            if (this.level < GameCanvas.LEVEL_SPEEDS.length)
            {
                this.dropDelay = GameCanvas.LEVEL_SPEEDS[this.level];
            }
        }
    }

    /**
     * Empties flagged rows in place; the rows above keep their positions until collapseRows moves
     * them.
     */
    void clearFullRows()
    {
        for (int i = 0; i < 20; ++i)
        {
            final int rowStart = i * 10;
            if (this.fullRows[i])
            {
                for (int j = 0; j < 10; ++j)
                {
                    this.board[rowStart + j] = 0;
                }
            }
        }
    }

    /**
     * rowIndex has to be 0–19; collapseRows passes at most 19.
     */
    boolean isRowEmpty(final int rowIndex)
    {
        final int start = rowIndex * 10;
        final int end = start + 10;
        for (int i = start; i < end; ++i)
        {
            if (this.board[i] != 0)
            {
                return false;
            }
        }
        return true;
    }

    // Moves the lowest row that sits above an empty row down by one step
    boolean collapseRows()
    {
        // The search runs upward from row 18 and finds the lowest filled row with an empty row
        // just below. A lower filled row with a gap under it would have been found first, so all
        // the empty rows below this one sit directly under it. emptyCount is therefore the gap's
        // height, and the row lands on the stack. Example: rows 16 and 17 empty, rows 15, 18 and
        // 19 filled: gap = 15, emptyCount = 2, and row 15 moves to 17.
        int gap = -1;
        for (int row = 18; row >= 0; --row)
        {
            if (!this.isRowEmpty(row) && this.isRowEmpty(row + 1))
            {
                gap = row;
                break;
            }
        }
        if (gap == -1)
        {
            return false;
        }
        int emptyCount = 0;
        for (int j = gap + 1; j < 20; ++j)
        {
            if (this.isRowEmpty(j))
            {
                ++emptyCount;
            }
        }
        if (emptyCount < 1)
        {
            return false;
        }
        final int dst = (gap + emptyCount) * 10;
        final int src = gap * 10;
        for (int k = 0; k < 10; ++k)
        {
            this.board[dst + k] = this.board[src + k];
            this.board[src + k] = 0;
        }
        return true;
    }

    /**
     * Acts only on a real change, so repeated calls don't reset pauseStart, and resuming wakes the
     * run loop. With checkedFlag set, the time left is kept: if 40 s remained at the pause, the
     * deadline becomes now + 40 s on resume, however long the pause lasted.
     */
    synchronized void setPaused(final boolean paused)
    {
        if (this.paused != paused)
        {
            this.paused = paused;
            if (!this.paused)
            {
                this.notifyAll();
            }
            if (this.midlet.checkedFlag)
            {
                if (paused)
                {
                    this.pauseStart = System.currentTimeMillis();
                }
                else
                {
                    this.timeLimitEnd = System.currentTimeMillis() + (this.timeLimitEnd - this.pauseStart);
                }
            }
        }
    }

    /**
     * Unpauses and sends the loop back to the select screen; unlike setPaused, it leaves
     * timeLimitEnd as it is.
     */
    synchronized void resumeGame()
    {
        this.paused = false;
        this.state = GameCanvas.STATE_SELECT_SCREEN;
        this.notifyAll();
    }

    void showMessage(final String msg)
    {
    }

    /**
     * Multi-tap name input drawn on the canvas. Number keys cycle through characters in the
     * current slot, and the timeout in draw or a different key moves on to the next slot.
     * STATE_SAVE_SCORE reads the result from chars.
     */
    class NameEntry
    {
        final int maxLength;
        /**
         * Characters for each number key in press order: upper case, lower case, then the digit.
         * Key 1 gives only '1'.
         */
        final char[] digits1;
        final char[] keys2;
        final char[] keys3;
        final char[] keys4;
        final char[] keys5;
        final char[] keys6;
        final char[] keys7;
        final char[] keys8;
        final char[] keys9;
        int charIndex;
        /**
         * Time after which draw accepts the current character: CHAR_TIMEOUT_MS (700 ms) after the
         * last character key.
         */
        long expiry;
        final long CHAR_TIMEOUT_MS;
        /**
         * Position in the current key's list; −1 makes the next press start at the first entry.
         */
        int cycleIndex;
        int lastKey;
        /**
         * Ten slots, null where nothing has been typed; cursor is the slot being edited and stays
         * within 0–9.
         */
        Character[] chars;
        int cursor;

        NameEntry()
        {
            this.maxLength = 10;
            this.digits1 = new char[] { '1' };
            this.keys2 = new char[] { 'A', 'B', 'C', 'a', 'b', 'c', '2' };
            this.keys3 = new char[] { 'D', 'E', 'F', 'd', 'e', 'f', '3' };
            this.keys4 = new char[] { 'G', 'H', 'I', 'g', 'h', 'i', '4' };
            this.keys5 = new char[] { 'J', 'K', 'L', 'j', 'k', 'l', '5' };
            this.keys6 = new char[] { 'M', 'N', 'O', 'm', 'n', 'o', '6' };
            this.keys7 = new char[] { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' };
            this.keys8 = new char[] { 'T', 'U', 'V', 't', 'u', 'v', '8' };
            this.keys9 = new char[] { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' };
            this.CHAR_TIMEOUT_MS = 700L;
        }

        void reset()
        {
            // Empties all ten slots and puts the cursor on slot 0 with no key cycle in progress.
            this.cycleIndex = -1;
            this.chars = new Character[10];
            for (int i = 0; i < 10; ++i)
            {
                this.chars[i] = null;
            }
            this.cursor = 0;
        }

        void handleKey(final int keyCode)
        {
            // Another key accepts the typed character at once and starts from its own first letter
            if (keyCode != this.lastKey)
            {
                // A different digit key first moves past a filled slot. On slot 9 the cursor stays
                // put, so later characters overwrite slot 9.
                if (keyCode >= 48 && keyCode <= 57 && this.chars[this.cursor] != null && this.cursor < 9)
                {
                    ++this.cursor;
                }
                this.cycleIndex = -1;
                this.lastKey = keyCode;
            }
            switch (keyCode)
            {
                // Key 0 writes a space and starts the same 700 ms timeout as a letter.
                case 48:
                {
                    this.chars[this.cursor] = new Character(' ');
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                // The right soft key or code −7 submits; the run loop picks up STATE_NAME_SUBMIT
                // on its next tick.
                case GameCanvas.KEY_SOFT_RIGHT:
                case -7:
                {
                    GameCanvas.this.state = GameCanvas.STATE_NAME_SUBMIT;
                    break;
                }
                // Clears the current slot and the one before it, moving the cursor back one; on
                // slot 0 only slot 0 is cleared. With "ABC" typed and the timeout past (cursor on
                // slot 3), * leaves "AB"; pressed before the timeout (cursor still on slot 2), it
                // leaves "A".
                case 42:
                {
                    this.chars[this.cursor] = null;
                    if (this.cursor > 0)
                    {
                        --this.cursor;
                    }
                    this.chars[this.cursor] = null;
                    break;
                }
                // Key 1 has one entry, so each press writes '1' again into the same slot until the
                // timeout or another key moves on.
                case 49:
                {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.digits1.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.digits1[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                case 50:
                {
                    // Repeated presses of the same key cycle through its letters, upper case then
                    // lower case then the digit.
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.keys2.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.keys2[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                case 51:
                {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.keys3.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.keys3[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                case 52:
                {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.keys4.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.keys4[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                case 53:
                {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.keys5.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.keys5[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                case 54:
                {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.keys6.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.keys6[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                // Keys 7 and 9 have four letters in each case, so nine entries: pressing 7 six
                // times quickly gives 'q'.
                case 55:
                {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.keys7.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.keys7[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                case 56:
                {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.keys8.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.keys8[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
                case 57:
                {
                    ++this.cycleIndex;
                    if (this.cycleIndex >= this.keys9.length)
                    {
                        this.cycleIndex = 0;
                    }
                    this.chars[this.cursor] = new Character(this.keys9[this.cycleIndex]);
                    this.expiry = System.currentTimeMillis() + this.CHAR_TIMEOUT_MS;
                    break;
                }
            }
        }

        void draw()
        {
            // After the key timeout the current character is accepted and the cursor advances
            if (this.expiry < System.currentTimeMillis() && this.chars[this.cursor] != null && this.cursor < 9)
            {
                ++this.cursor;
                this.cycleIndex = -1;
            }
            // Redraws the whole buffer each tick: score line, prompt, two hints, and the submit
            // label anchored bottom-right at (96, 64) with anchor 40. Below them is a row of ten 8
            // px boxes, with a dot in each empty slot.
            final int height = GameCanvas.this.smallFont.getHeight();
            GameCanvas.this.backGraphics.setColor(16777215);
            GameCanvas.this.backGraphics.fillRect(0, 0, 96, 64);
            GameCanvas.this.backGraphics.setColor(0);
            GameCanvas.this.backGraphics.setFont(GameCanvas.this.smallFont);
            GameCanvas.this.backGraphics.drawString(GameCanvas.this.midlet.getI18nString(HI_SCORES_TITLE) + ": " + GameCanvas.this.score, 0, 0, 20);
            GameCanvas.this.backGraphics.drawString(GameCanvas.this.midlet.getI18nString(ENTER_NAME_TITLE), 0, height, 20);
            GameCanvas.this.backGraphics.drawString(GameCanvas.this.midlet.getI18nString(BACKSPACE_HINT), 0, height * 3, 20);
            GameCanvas.this.backGraphics.drawString(GameCanvas.this.midlet.getI18nString(BLANK_HINT), 0, height * 4, 20);
            GameCanvas.this.backGraphics.drawString(GameCanvas.this.midlet.getI18nString(SUBMIT_LABEL), 96, 64, 40);
            for (int i = 0; i < 10; ++i)
            {
                GameCanvas.this.backGraphics.drawRect(8 * i, height * 2 + 2, 8, 8);
                if (this.chars[i] != null)
                {
                    GameCanvas.this.backGraphics.drawChar(this.chars[i], 8 * i + 6, height * 2 + 3, 17);
                }
                else
                {
                    GameCanvas.this.backGraphics.drawString(".", 8 * i + 6, height * 2, 17);
                }
            }
        }
    }

    /**
     * Level chooser drawn over the select image. Keys move a blinking rectangle between ten
     * positions, or two when midlet.checkedFlag is set, and confirming stores the choice in level
     * and starts a new game.
     */
    class LevelSelector
    {
        int index;
        boolean visible;

        void reset()
        {
            this.index = 0;
            this.visible = true;
        }

        void handleKey(final int keyCode)
        {
            int selected = this.index;
            boolean confirm = false;
            // Right and down step forward and left and up step back, stopping at 0 and at 9, or at
            // 1 when checkedFlag is set.
            switch (GameCanvas.this.getGameAction(keyCode))
            {
                case Canvas.RIGHT:
                case Canvas.DOWN:
                {
                    if (GameCanvas.this.midlet.checkedFlag)
                    {
                        selected = ((this.index < 1) ? (this.index + 1) : this.index);
                        break;
                    }
                    selected = ((this.index < 9) ? (this.index + 1) : this.index);
                    break;
                }
                case Canvas.LEFT:
                case Canvas.UP:
                {
                    selected = ((this.index > 0) ? (this.index - 1) : this.index);
                    break;
                }
            }
            // Number keys are read after the arrow pass, so their choice wins over any game action
            // the same key maps to. # and the right soft key confirm; * and the left soft key
            // return to the menu.
            switch (keyCode)
            {
                case GameCanvas.KEY_SOFT_RIGHT:
                {
                    confirm = true;
                    break;
                }
                case GameCanvas.KEY_SOFT_LEFT:
                case 42:
                {
                    GameCanvas.this.midlet.returnToMenu();
                    break;
                }
                case 35:
                {
                    confirm = true;
                    break;
                }
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                {
                    selected = keyCode - 48;
                    if (GameCanvas.this.midlet.checkedFlag && selected > 1)
                    {
                        selected = 1;
                        break;
                    }
                    break;
                }
            }
            // Drawn under the canvas lock, as the run loop's blink is
            synchronized (GameCanvas.this)
            {
                // Only a changed choice redraws: the old rectangle is drawn hidden and the new one
                // shown, and visible is reset so the blink cycle restarts with the cursor on.
                if (selected != this.index)
                {
                    this.drawCursor(this.index, false);
                    this.drawCursor(this.index = selected, this.visible = true);
                }
            }
            // The level comes from index, which already holds any choice made by this same press.
            if (confirm)
            {
                GameCanvas.this.level = this.index;
                GameCanvas.this.state = GameCanvas.STATE_NEW_GAME;
            }
        }

        /**
         * Draws the cursor in its current phase and then flips it, so it alternates on each tick
         * of STATE_LEVEL_SELECT.
         */
        void blink()
        {
            this.drawCursor(this.index, this.visible);
            this.visible = !this.visible;
        }

        /**
         * Outlines position idx with drawRect(x, y, 7, 9), an 8 × 10 px box, at x = 3 + idx × 9:
         * position 0 is at x = 3 and position 9 at x = 84. Gray level 255 shows it and 0 hides it;
         * the idx / 10 term adds nothing to y.
         */
        void drawCursor(final int idx, final boolean visible)
        {
            final int x = 3 + idx % 10 * 9;
            final int y = GameCanvas.cursorY + idx / 10 * 0;
            GameCanvas.this.backGraphics.setGrayScale(visible ? 255 : 0);
            GameCanvas.this.backGraphics.drawRect(x, y, 7, 9);
        }
    }
}
