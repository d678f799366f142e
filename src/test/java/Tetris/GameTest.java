/*
 * Drives the real MIDlet through key presses, soft keys and menu commands, and checks its screens,
 * scoring, high-score table and board rules. One MIDlet, started once before any test, is shared
 * by every test. So each test first brings it to a known point: through the pause menu with
 * levelSelect or newGame, or with pausedEmptyBoard for checks that call canvas methods directly.
 * Tests that write the board or the current piece while the game thread runs do so inside
 * synchronized (canvas). The helpers take state 9 as level select and state 0 as play with a piece
 * falling.
 */
package Tetris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's jobs and the rules they rest on, on one English MIDlet in headless MicroEmulator. */
public class GameTest extends Host {

    @BeforeClass
    public static void start() throws Exception {
        // Passing true makes startMidlet wait for state 9 and record each change of state on the
        // way, which the first job test reads.
        startMidlet(true);
    }

    static String scoreTable() {
        // The table is the text of the form's first item, one line per rank, each starting with
        // its number and ")".
        return ((StringItem) midlet.hiScoresForm.get(0)).getText();
    }

    /** Fills rows 1 to 19 but for their last cell, so no row is full and the next piece cannot enter. */
    static void fillBoardToTheTop() throws Exception {
        byte[] board = (byte[]) field(canvas, "board");
        // The board is written under the canvas lock so the game thread never reads it
        // half-filled.
        synchronized (canvas) {
            for (int i = 10; i < 200; i++) {
                board[i] = (byte) (i % 10 == 9 ? 0 : 1);
            }
        }
    }

    /** Stops the run loop and empties the board, for rules checked on the canvas itself. */
    static byte[] pausedEmptyBoard() throws Exception {
        // Pausing first keeps the run loop from moving or locking a piece while the test rewrites
        // the board. The returned array is the canvas's own, so later writes act on the game
        // directly.
        canvas.setPaused(true);
        byte[] board = (byte[]) field(canvas, "board");
        Arrays.fill(board, (byte) 0);
        return board;
    }

    // Jobs

    @Test
    public void startShowsSplashLoadsHighScoresAndReachesLevelSelect() throws Exception {
        // startMidlet adds a state only when it differs from the last one added, so these are the
        // last four distinct states in order, ending on level select.
        assertEquals(Arrays.asList(8, 25, 12, 9), statesSeen.subList(statesSeen.size() - 4, statesSeen.size()));
        assertNotNull(field(canvas, "titleImage"));
        assertNotNull(midlet.highScores);
        assertTrue(scoreTable().startsWith("1) "));
    }

    @Test
    public void levelSelectChoosesByArrowsAndDigitsAndHashStartsPlay() throws Exception {
        levelSelect();
        // From 5, the arrows RIGHT, DOWN, LEFT, UP, UP must end on level 4, and '#' starts play at
        // the chosen level.
        key('5');
        key(canvas.getKeyCode(Canvas.RIGHT));
        key(canvas.getKeyCode(Canvas.DOWN));
        key(canvas.getKeyCode(Canvas.LEFT));
        key(canvas.getKeyCode(Canvas.UP));
        key(canvas.getKeyCode(Canvas.UP));
        key('#');
        waitUntil(() -> canvas.state == 0);
        assertEquals(4, intField("level"));

        levelSelect();
        // RIGHT from 9 leaves the level at 9, the top, and SOFT2 starts play as '#' does.
        key('9');
        key(canvas.getKeyCode(Canvas.RIGHT));
        phoneKey("SOFT2");
        waitUntil(() -> canvas.state == 0);
        assertEquals(9, intField("level"));

        // SOFT1 during play goes back to level select. A second SOFT1 there opens the pause menu,
        // and its first item returns to level select.
        phoneKey("SOFT1");
        waitUntil(() -> canvas.state == 9);
        phoneKey("SOFT1");
        waitForScreen(pauseMenu());
        menu(0);
        waitForScreen(canvas);
        // LEFT from 0 stays at 0, the bottom of the range.
        key('0');
        key(canvas.getKeyCode(Canvas.LEFT));
        key('#');
        waitUntil(() -> canvas.state == 0);
        assertEquals(0, intField("level"));
    }

    @Test
    public void playMovesRotatesAndDropsThePieceUntilAWallBlocksIt() throws Exception {
        newGame(0);
        Piece piece = (Piece) field(canvas, "currentPiece");
        // The live piece is replaced in place under the lock, since the game thread keeps using
        // the same Piece object.
        synchronized (canvas) {
            piece.copyFrom(new Piece(PieceShape.SHAPES[1], 1));
            piece.x = 5;
            piece.y = 5;
        }
        byte[] upright = piece.coords.clone();
        // '4' and LEFT each move one column left, while RIGHT and then '5' take the piece from 4
        // to 6.
        key('4');
        assertEquals(4, piece.x);
        key(canvas.getKeyCode(Canvas.RIGHT));
        key('5');
        assertEquals(6, piece.x);
        key(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(5, piece.x);

        // '6' and '3' turn the piece opposite ways, so one of each restores the upright shape. UP
        // gives the turn opposite to '6'.
        key('6');
        assertArrayEquals(new byte[] {0, 0, 0, -1, 1, 0, -1, 0}, piece.coords);
        key('3');
        assertArrayEquals(upright, piece.coords);
        key(canvas.getKeyCode(Canvas.UP));
        assertArrayEquals(new byte[] {0, 0, 0, 1, -1, 0, 1, 0}, piece.coords);

        // Eight presses are more than the columns to the left wall, so the piece stops at x 1, the
        // last place it fits in this rotation.
        for (int i = 0; i < 8; i++) {
            key('4');
        }
        assertEquals(1, piece.x);

        int y = piece.y;
        // keyPressed and keyReleased are called apart, with a 300 ms hold between, so the soft
        // drop repeats. A gain of four or more rows shows it repeated rather than stepping once.
        canvas.keyPressed('8');
        Thread.sleep(300);
        canvas.keyReleased('8');
        assertTrue("soft drop moved " + (piece.y - y), piece.y >= y + 4);
    }

    @Test
    public void fullRowsBlinkThenClearScoreCollapseAndRaiseTheLevel() throws Exception {
        newGame(0);
        byte[] board = (byte[]) field(canvas, "board");
        // Rows 16 to 19 are full but for column 0, which the line piece at x 0, y 17 completes.
        // The cell in row 15, column 3 shows rows above falling.
        synchronized (canvas) {
            Piece piece = (Piece) field(canvas, "currentPiece");
            piece.copyFrom(new Piece(PieceShape.SHAPES[6], 6));
            piece.x = 0;
            piece.y = 17;
            for (int i = 160; i < 200; i++) {
                board[i] = (byte) (i % 10 == 0 ? 0 : 2);
            }
            board[153] = 5;
            // Eight lines plus the four cleared make 12, passing 10, so level 0 rises to 1.
            setField(canvas, "lines", 8);
            canvas.state = 2;
        }
        // After the state is forced to 2, the run loop reaches state 4, where full rows are
        // marked. A score still 0 there shows scoring waits until the blink ends.
        waitUntil(() -> canvas.state == 4);
        boolean[] fullRows = (boolean[]) field(canvas, "fullRows");
        assertTrue(fullRows[16] && fullRows[17] && fullRows[18] && fullRows[19] && !fullRows[15]);
        assertEquals(0, intField("score"));

        waitUntil(() -> canvas.state == 0);
        // Four rows at level 0 score 1200 × (0 + 1) = 1200. The cell from index 153 lands four
        // rows lower, at 193, once the cleared rows collapse.
        assertEquals(1200, intField("score"));
        assertEquals(12, intField("lines"));
        assertEquals(1, intField("level"));
        byte[] expected = new byte[200];
        expected[193] = 5;
        assertArrayEquals(expected, board);
    }

    @Test
    public void gameOverLetsARankingScoreBeNamedAndSendsOthersToTheTable() throws Exception {
        midlet.highScores.clearScores();
        newGame(0);
        setField(canvas, "score", 500);
        // With the top rows blocked, the next piece cannot enter and the game ends in state 6.
        // Because 500 ranks, '#' then opens name entry, state 20.
        fillBoardToTheTop();
        waitUntil(() -> canvas.state == 6);
        key('#');
        waitUntil(() -> canvas.state == 20);
        GameCanvas.NameEntry entry = canvas.nameEntry;
        // Two presses of '2' pick B, and the cursor moves on by itself after a pause, hence each
        // wait. '0' gives a space, and '*' deletes the letter from '3', moving the cursor back.
        // Two more '3' give E before SOFT2 saves the ten-character name.
        key('2');
        key('2');
        waitUntil(() -> entry.cursor == 1);
        key('0');
        waitUntil(() -> entry.cursor == 2);
        key('3');
        waitUntil(() -> entry.cursor == 3);
        key('*');
        assertEquals(2, entry.cursor);
        key('3');
        key('3');
        phoneKey("SOFT2");
        waitForScreen(midlet.hiScoresForm);
        assertTrue(scoreTable(), scoreTable().startsWith("1) 500 - B E       \n2) 0 - "));

        command("hiScoresDoneCommand", midlet.hiScoresForm);
        waitUntil(() -> canvas.state == 9);
        // A new game scores 0, which ties the zero entries below 500. Ties rank below, so the rank
        // is NO_RANK and '#' goes straight to the unchanged table.
        newGame(0);
        fillBoardToTheTop();
        waitUntil(() -> canvas.state == 6);
        key('#');
        waitForScreen(midlet.hiScoresForm);
        assertEquals(HighScores.NO_RANK, canvas.nameStatus);
        assertTrue(scoreTable().startsWith("1) 500 - B E       \n2) 0 - "));
        command("hiScoresDoneCommand", midlet.hiScoresForm);
        waitUntil(() -> canvas.state == 9);
    }

    @Test
    public void pauseMenuItemsReachTheirScreensAndComeBack() throws Exception {
        Displayable menu = pauseMenu();
        newGame(0);
        // SOFT2 during play opens the pause menu and pauses the game. Item 0 resumes play at state
        // 0.
        phoneKey("SOFT2");
        waitForScreen(menu);
        assertTrue((Boolean) field(canvas, "paused"));
        menu(0);
        waitForScreen(canvas);
        assertFalse((Boolean) field(canvas, "paused"));
        assertEquals(0, canvas.state);

        // SELECT also opens the menu. Item 5 is help, and its Done command returns to the game
        // unpaused.
        phoneKey("SELECT");
        waitForScreen(menu);
        menu(5);
        waitForScreen((Displayable) field(midlet, "helpForm"));
        assertEquals("Tetris\u00ae Help", midlet.display.getCurrent().getTitle());
        command("helpDoneCommand", midlet.display.getCurrent());
        waitForScreen(canvas);
        assertFalse((Boolean) field(canvas, "paused"));

        midlet.highScores.addScore(0, "TOP       ", 900);
        key(-21);
        // Item 3 shows the table, and its Done command returns to the menu.
        menu(3);
        waitForScreen(midlet.hiScoresForm);
        assertTrue(scoreTable().startsWith("1) 900 - TOP"));
        command("hiScoresDoneCommand", midlet.hiScoresForm);
        waitForScreen(menu);

        Displayable confirm = (Displayable) field(midlet, "resetScoresForm");
        // Item 4 asks first: No returns to the menu with 900 kept, and Yes clears every score and
        // shows the emptied table.
        menu(4);
        waitForScreen(confirm);
        command("resetNoCommand", confirm);
        waitForScreen(menu);
        assertEquals(900, midlet.highScores.getScore(0));
        menu(4);
        command("resetYesCommand", confirm);
        waitForScreen(midlet.hiScoresForm);
        assertEquals(0, midlet.highScores.getScore(0));
        assertTrue(scoreTable().startsWith("1) 0 - "));
        command("hiScoresDoneCommand", midlet.hiScoresForm);
        waitForScreen(menu);

        menu(2);
        waitForScreen(canvas);
        waitUntil(() -> canvas.state == 9);
    }

    @Test
    public void highScoresOutliveRestartsInRankOrder() throws Exception {
        // Each new HighScores must read the stored records from the emulator's in-memory record
        // store, so scores added through one instance show in the next.
        midlet.highScores.clearScores();
        HighScores first = new HighScores(canvas);
        first.addScore(first.findRank(100), "ANN       ", 100);
        HighScores second = new HighScores(canvas);
        assertEquals(100, second.getScore(0));
        second.addScore(second.findRank(50), "BOB       ", 50);
        HighScores third = new HighScores(canvas);
        third.addScore(third.findRank(75), "CAT       ", 75);
        HighScores fourth = new HighScores(canvas);
        // CAT at 75 goes between ANN and BOB. The unused fourth rank reads score 0 and a blank
        // name.
        int[] scores = new int[4];
        String names = "";
        for (int i = 0; i < 4; i++) {
            scores[i] = fourth.getScore(i);
            names += fourth.getName(i).trim() + ",";
        }
        assertArrayEquals(new int[] {100, 75, 50, 0}, scores);
        assertEquals("ANN,CAT,BOB,,", names);
    }

    // Rules

    @Test
    public void rotationTurnsAQuarterWithItsOffsetAndTheSquareNeverTurns() {
        Piece t = new Piece(PieceShape.SHAPES[1], 1);
        byte[] start = t.coords.clone();
        t.x = 5;
        t.y = 5;
        // One quarter turn with its offset sets rotation 1 and moves the T from 5,5 to 4,6. Three
        // plain quarter turns then restore coords and rotation 0, so rotation counts turns modulo
        // 4.
        t.rotateWithOffset();
        assertArrayEquals(new byte[] {0, 0, 0, -1, 1, 0, -1, 0}, t.coords);
        assertEquals(1, t.rotation);
        assertEquals(4, t.x);
        assertEquals(6, t.y);
        for (int i = 0; i < 3; i++) {
            t.rotate90();
        }
        assertArrayEquals(start, t.coords);
        assertEquals(0, t.rotation);

        // The square keeps its shape offsets through both kinds of turn, and its rotation, x and y
        // still add to 0.
        Piece square = new Piece(PieceShape.SHAPES[0], 0);
        square.rotate90();
        square.rotateWithOffset();
        assertArrayEquals(PieceShape.SHAPES[0].offsets, square.coords);
        assertEquals(0, square.rotation + square.x + square.y);
    }

    @Test
    public void collisionsWithWallsFloorStackButNotTheSpaceAboveTheBoard() throws Exception {
        byte[] board = pausedEmptyBoard();
        Piece square = new Piece(PieceShape.SHAPES[0], 0);
        // Each pair is the square's x, y, and the square covers two columns and two rows from
        // there. The board is 10 wide, indexed row × 10 + column, so cell 105 is row 10, column 5.
        int[][] fits = {{2, 0}, {8, 18}, {0, -2}, {4, 8}};
        int[][] hits = {{-1, 0}, {9, 0}, {0, 19}, {4, 9}, {0, -1}};
        board[0] = 1;
        board[105] = 1;
        // {4, 9} reaches cell 105 and {4, 8} stops just above it. {0, -2} lies wholly above row 0
        // and fits, while {0, -1} reaches cell 0. The rest cross the left wall, the right wall or
        // the floor.
        for (int[] at : fits) {
            square.x = at[0];
            square.y = at[1];
            assertFalse(at[0] + "," + at[1], canvas.collides(square));
        }
        for (int[] at : hits) {
            square.x = at[0];
            square.y = at[1];
            assertTrue(at[0] + "," + at[1], canvas.collides(square));
        }
    }

    @Test
    public void aFallingPieceIsDrawnAndErasedOnTheBoardRowsItOccupies() throws Exception {
        byte[] board = pausedEmptyBoard();
        // Cell 134 is row 13, column 4, just below the line piece standing in column 4.
        board[134] = 1;
        canvas.redrawAll();
        Piece line = new Piece(PieceShape.SHAPES[6], 6);
        line.x = 4;
        line.y = 10;
        Image buffer = (Image) field(canvas, "buffer");
        int[] column = new int[20];
        canvas.drawPiece(canvas.backGraphics, line, 7 + 4 * 4, 10 * 3);
        // getRGB reads a one-pixel-wide strip of 20 pixels at x 24 from y 25 out of the buffer
        // behind backGraphics. The mask drops alpha.
        buffer.getRGB(column, 0, 1, 24, 25, 1, 20);
        // Rows 9 to 12 span y 27 to 38, and the 4 px tile of the cell locked in row 13 y 39 to 42.
        for (int y = 25; y < 45; y++) {
            assertEquals("y " + y, y >= 27 && y <= 42 ? 0xAAAAAA : 0xFFFFFF, column[y - 25] & 0xFFFFFF);
        }
        // Erasing whitens y 27 to 39, the piece's rows plus the top pixel of the locked tile,
        // leaving y 40 to 42 gray.
        canvas.erasePiece(canvas.backGraphics, line, 7 + 4 * 4, 10 * 3);
        buffer.getRGB(column, 0, 1, 24, 25, 1, 20);
        for (int y = 25; y < 45; y++) {
            assertEquals("y " + y, y >= 40 && y <= 42 ? 0xAAAAAA : 0xFFFFFF, column[y - 25] & 0xFFFFFF);
        }
    }

    @Test
    public void eachBagHoldsFiveOfEachShapeEnteringThreeQuartersTurned() throws Exception {
        pausedEmptyBoard();
        // Thirty-five draws, five of each of seven shapes, use up one bag, so bagIndex is back at
        // 0. Every piece but the square, type 0, enters with rotation 3.
        canvas.refillBag();
        int[] counts = new int[7];
        for (int i = 0; i < 35; i++) {
            Piece piece = canvas.nextPiece();
            counts[piece.pieceType]++;
            assertEquals(piece.pieceType == 0 ? 0 : 3, piece.rotation);
        }
        assertArrayEquals(new int[] {5, 5, 5, 5, 5, 5, 5}, counts);
        assertEquals(0, intField("bagIndex"));
    }

    @Test
    public void scoringCountsLinesTimesLevelAndTheLevelRisesWithinItsBounds() throws Exception {
        byte[] board = pausedEmptyBoard();
        // base holds the points for clearing 1 to 4 rows, times level + 1. For example, 2 rows at
        // level 2 give 100 × 3 = 300.
        int[] base = {40, 100, 300, 1200};
        // {rows, level, lines before, level after, lines after, delay after}
        int[][] cases = {{1, 2, 0, 2, 1, 99}, {2, 2, 0, 2, 2, 99}, {3, 2, 0, 2, 3, 99}, {4, 2, 0, 2, 4, 99},
            {1, 0, 9, 1, 10, 13}, {4, 0, 5, 0, 9, 99}, {1, 5, 9, 5, 10, 8}, {1, 11, 119, 12, 120, 99}};
        // dropDelay starts each case at 99, so a 99 afterwards shows scoring left it alone. For
        // example, 9 lines plus 1 reaches 10 and lifts level 0 to 1 with delay 13, while 119 plus
        // 1 lifts level 11 to 12 with the delay kept.
        for (int[] c : cases) {
            Arrays.fill(board, (byte) 0);
            // Fills the bottom c[0] rows, from index 200 − 10 × c[0] to 199.
            Arrays.fill(board, 200 - 10 * c[0], 200, (byte) 3);
            setField(canvas, "level", c[1]);
            setField(canvas, "lines", c[2]);
            setField(canvas, "score", 0);
            setField(canvas, "dropDelay", 99);
            assertTrue(canvas.findFullRows());
            canvas.scoreClearedRows();
            String at = Arrays.toString(c);
            assertEquals(at, base[c[0] - 1] * (c[1] + 1), intField("score"));
            assertEquals(at, c[3], intField("level"));
            assertEquals(at, c[4], intField("lines"));
            assertEquals(at, c[5], intField("dropDelay"));
        }
    }

    @Test
    public void clearedRowsAreEmptiedAndTheRowsAboveFallIntoEveryGap() throws Exception {
        byte[] board = pausedEmptyBoard();
        // Rows 16 and 18 are full, with single cells in rows 14, 15, 17 and 19. The cells above
        // both gaps fall two rows, the one in row 17 falls one, and the one in row 19 stays.
        board[140] = 1;
        board[151] = 2;
        Arrays.fill(board, 160, 170, (byte) 7);
        board[172] = 3;
        Arrays.fill(board, 180, 190, (byte) 7);
        board[193] = 4;
        assertTrue(canvas.findFullRows());
        canvas.clearFullRows();
        int moves = 0;
        // collapseRows is called until it returns false. It returns true three times here, so one
        // call does not close every gap.
        while (canvas.collapseRows()) {
            moves++;
        }
        byte[] expected = new byte[200];
        expected[160] = 1;
        expected[171] = 2;
        expected[182] = 3;
        expected[193] = 4;
        assertArrayEquals(expected, board);
        assertEquals(3, moves);
        assertFalse(canvas.findFullRows());
    }

    @Test
    public void rankLookupPutsTiesBelowAndAFullTableRefusesTheLowest() {
        // After clearScores, findRank treats the table as full of zero scores, so 0 gets NO_RANK.
        HighScores scores = midlet.highScores;
        scores.clearScores();
        scores.addScore(0, "A", 100);
        scores.addScore(1, "B", 50);
        // A score equal to an entry ranks below it, so 100 gets rank 1 and 50 gets rank 2.
        assertEquals(0, scores.findRank(101));
        assertEquals(1, scores.findRank(100));
        assertEquals(2, scores.findRank(50));
        assertEquals(HighScores.NO_RANK, scores.findRank(0));
        // Once ranks 2 to 9 hold 10, that tie is refused, and 11 takes rank 2.
        for (int i = 2; i < 10; i++) {
            scores.addScore(i, "C", 10);
        }
        assertEquals(HighScores.NO_RANK, scores.findRank(10));
        assertEquals(2, scores.findRank(11));
    }

    @Test
    public void timedModeCapsTheLevelAndEndsWithTheDemoScreen() throws Exception {
        // checkedFlag turns on timed play. The finally block resets it because the other tests
        // share this MIDlet.
        midlet.checkedFlag = true;
        try {
            levelSelect();
            // '0' and two RIGHT presses, and later '7', both leave the level at 1. The time limit
            // lies up to 60 seconds ahead.
            key('0');
            key(canvas.getKeyCode(Canvas.RIGHT));
            key(canvas.getKeyCode(Canvas.RIGHT));
            key('#');
            waitUntil(() -> canvas.state == 0);
            assertEquals(1, intField("level"));
            long limit = (Long) field(canvas, "timeLimitEnd") - System.currentTimeMillis();
            assertTrue(limit > 55000 && limit <= 60000);

            levelSelect();
            key('7');
            key('#');
            waitUntil(() -> canvas.state == 0);
            assertEquals(1, intField("level"));
            // A time limit end of 0 is already past, so the game ends. '#' then shows the about
            // form titled as the end of the demo.
            setField(canvas, "timeLimitEnd", 0L);
            waitUntil(() -> canvas.state == 6);
            key('#');
            waitForScreen(midlet.aboutForm);
            assertEquals(midlet.getI18nString(StringIndex.END_OF_DEMO_TITLE), midlet.aboutForm.getTitle());
            command("aboutDoneCommand", midlet.aboutForm);
            waitUntil(() -> canvas.state == 9);
        } finally {
            midlet.checkedFlag = false;
        }
    }
}
