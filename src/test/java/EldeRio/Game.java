package EldeRio;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host and presses its keys. Test
 * classes that extend it start in the main menu, one game for the class.
 */
public abstract class Game {

    /**
     * Shared by every test of a class, since start() runs the MIDlet only once per JVM.
     */
    static MainPRG game;
    static DecathlonCanvas stage;

    @BeforeClass
    public static void toMenuFirst() {
        toMenu();
    }

    interface Condition {
        boolean holds();
    }

    /** Starts the game once for the test class's JVM, and waits on its language screen. */
    static MainPRG start() {
        // Later calls, as from toMenu after StartTest or from each class's setup, reuse the
        // running game instead of starting a second host.
        if (game != null) {
            return game;
        }
        // The system class loader lets the cast below and the tests' field reads work on the
        // MIDlet's own classes; "memory" keeps record stores off disk, so each JVM starts with
        // none.
        String[] args = {"--usesystemclassloader", "--rms", "memory", "EldeRio.MainPRG"};
        Thread host = new Thread(() -> Headless.main(args));
        // A daemon host does not keep the JVM alive once the tests are done.
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG);
        game = (MainPRG) MIDletBridge.getCurrentMIDlet();
        stage = game.stage;
        waitFor("the language screen", () -> stage.langCount == 1 && stage.images[1] != null);
        return game;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, Condition condition) {
        // A minute at most; the failing assertion then ends the test instead of letting it hang.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** Whether the game thread is inside the named method of the game, e.g. "runHeat". */
    static boolean in(String method) {
        // A snapshot of another thread: it may be stale at once, and is empty once that thread has
        // ended, so this then gives false.
        StackTraceElement[] frames = game.gameThread.getStackTrace();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the game thread runs the named screen's loop, past its opening pattern. */
    static void waitIn(String method) {
        // The opening pattern runs inside the loop's method, so in(method) alone holds too early.
        waitFor(method, () -> in(method) && !in("drawPatternWithLabel"));
    }

    /** Starts the game and takes the language screen's only language, into the main menu. */
    static MainPRG toMenu() {
        start();
        press(stage.keyFire);
        waitIn("runMenu");
        return game;
    }

    /** In the main menu: steps the Event entry to the given event, then goes back to Play. */
    static void chooseEvent(int event) {
        // Down lowers menuIndex and Up raises it, so two Ups lead from Play (1) to Event (3); the
        // loop never ends for an event that fire cannot reach.
        press(stage.keyUp);
        press(stage.keyUp);
        while (game.selectedEvent != event) {
            press(stage.keyFire);
        }
        press(stage.keyDown);
        press(stage.keyDown);
    }

    /** From the menu's Play entry through the nation picker, the torch scene and the preview. */
    static void playToFirstHeat() {
        press(stage.keyFire);
        waitIn("pickNation");
        press(stage.keyFire);
        // Both scenes run inside runEvent, so these fields tell them apart.
        waitFor("the torch scene", () -> in("runEvent") && game.trackLength == 50000);
        press(stage.keyFire);
        waitFor("the preview", () -> in("runEvent") && game.eventType == game.currentEvent);
        press(stage.keyFire);
        waitHeatStart();
    }

    static void waitHeatStart() {
        // Phase 0 is a heat's start, 1 its run and 2 its end.
        waitFor("a heat", () -> in("runHeat") && game.phase == 0);
    }

    static void waitHeatEnd() {
        waitFor("the end of the heat", () -> game.phase == 2);
    }

    /** Fire ends a finished heat. */
    static void endHeat() {
        press(stage.keyFire);
        // Waiting for the phase to leave 2 keeps the next waitHeatEnd from seeing this heat.
        waitFor("the heat to close", () -> game.phase != 2);
    }

    /** Fire skips the heat that is starting, and ends it once every lane is done. */
    static void skipHeat() {
        // Waiting first keeps the fire from landing on the screen before the heat.
        waitHeatStart();
        press(stage.keyFire);
        waitHeatEnd();
        endHeat();
    }

    /** A phone key press: held until the game, which polls its key table once a frame, takes it. */
    static void press(int code) {
        // Waiting until the game clears the key makes sure no press falls between two polls; a key
        // the game never reads times out here.
        stage.keyPressed(code);
        waitFor("key " + code + " to be taken", () -> !stage.isKeyPressed(code));
        stage.keyReleased(code);
        // Lets the game finish what the key started.
        sleep(200);
    }
}
