package Tetris;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit, from the pause menu that level select opens, ends the MIDlet: a MIDlet and JVM of its own. */
public class QuitTest extends Host {

    /**
     * The thread is recognised by a GameCanvas.run frame on any stack.
     */
    static boolean gameThreadRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void quitStopsTheGameThreadAndHandsTheMidletBackToTheHost() throws Exception {
        startMidlet(true);
        // '*' at level select opens the pause menu.
        key('*');
        waitForScreen(pauseMenu());
        menu(1);
        waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Tetris_2));
        assertFalse((Boolean) field(canvas, "running"));
        // running is cleared first; the thread then has to leave run.
        waitUntil(() -> !gameThreadRuns());
    }
}
