package Tetris;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode and drives it as the host
 * does, through its key events and commands. The emulator keeps static state, so there is one
 * MIDlet per test class (Surefire forks a JVM per class).
 */
abstract class Host {
    /**
     * Static because the emulator holds one MIDlet per JVM.
     */
    static Tetris_2 midlet;
    static GameCanvas canvas;
    /** Canvas states in the order they were seen while starting. */
    static final List<Integer> statesSeen = new ArrayList<Integer>();

    static void startMidlet(boolean toLevelSelect) throws Exception {
        // Daemon thread, so the emulator never keeps the test JVM alive; record stores live in
        // memory, so scores last only as long as this JVM.
        Thread host = new Thread(() -> Headless.main(new String[] {
            "--usesystemclassloader", "--rms", "memory", "--device", "tetris/device.xml", "Tetris.Tetris_2"}));
        host.setDaemon(true);
        host.start();
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof Tetris_2);
        midlet = (Tetris_2) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        if (toLevelSelect) {
            waitUntil(() -> {
                int state = canvas.state;
                // Polling sees each state many times, so only changes are added; a state shorter
                // than a poll may be missed.
                if (statesSeen.isEmpty() || statesSeen.get(statesSeen.size() - 1) != state) {
                    statesSeen.add(state);
                }
                return state == 9;
            });
        }
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 2 ms and fails the test after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    static void key(int keyCode) {
        // Calls the canvas directly, so moves it makes at once are visible on return; anything the
        // game thread does needs a wait.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    /** Presses and releases a key of the emulated phone, named as in its device descriptor. */
    static void phoneKey(String name) {
        DeviceImpl device = (DeviceImpl) DeviceFactory.getDevice();
        J2SEInputMethod input = (J2SEInputMethod) device.getInputMethod();
        for (Object each : device.getButtons()) {
            J2SEButton button = (J2SEButton) each;
            if (button.getName().equals(name)) {
                // Goes through the emulator's input, so keys bound to commands reach
                // commandAction; '\0' carries no character.
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
            }
        }
    }

    static Field declared(Object owner, String name) throws Exception {
        // Looks only at the runtime class, so an inherited field is not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        declared(owner, name).set(owner, value);
    }

    static int intField(String name) throws Exception {
        // Always reads from the canvas; the field must hold an int.
        return (Integer) field(canvas, name);
    }

    /** Fires one of the MIDlet's commands on a screen, as the host does for a soft key. */
    static void command(String name, Displayable screen) throws Exception {
        midlet.commandAction((Command) field(midlet, name), screen);
    }

    static javax.microedition.lcdui.List pauseMenu() throws Exception {
        return (javax.microedition.lcdui.List) field(midlet, "menu");
    }

    /** Picks an entry of the pause menu. */
    static void menu(int index) throws Exception {
        javax.microedition.lcdui.List menu = pauseMenu();
        menu.setSelectedIndex(index, true);
        command("menuSelectCommand", menu);
    }

    static void waitForScreen(Displayable screen) throws InterruptedException {
        waitUntil(() -> midlet.display.getCurrent() == screen);
    }

    /** From any screen: pause menu, New Game, then wait for level select. */
    static void levelSelect() throws Exception {
        midlet.returnToMenu();
        menu(2);
        waitUntil(() -> canvas.state == 9);
    }

    /** Starts a game at the given level and waits for the first piece. */
    static void newGame(int level) throws Exception {
        levelSelect();
        // Only levels 0 to 9 map to a single digit key.
        key('0' + level);
        key('#');
        waitUntil(() -> canvas.state == 0);
    }
}
