package Tetris;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit ends the MIDlet, so it runs on a MIDlet and JVM of its own. */
public class QuitTest extends Host {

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
        startMidlet(false);
        waitUntil(QuitTest::gameThreadRuns);
        midlet.returnToMenu();
        menu(1);
        waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Tetris_2));
        assertFalse((Boolean) field(canvas, "running"));
        waitUntil(() -> !gameThreadRuns());
    }
}
