package EldeRio;

import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: runs the real MIDlet in MicroEmulator's headless host and presses its keys. */
class Game {

    static MainPRG game;
    static DecathlonCanvas stage;

    interface Condition {
        boolean holds();
    }

    /** Starts the game once for the test class's JVM, and passes the language screen. */
    static MainPRG start() {
        if (game != null) {
            return game;
        }
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "EldeRio.MainPRG"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the MIDlet", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof MainPRG;
            }
        });
        game = (MainPRG) MIDletBridge.getCurrentMIDlet();
        stage = game.stage;
        waitFor("the language screen", new Condition() {
            public boolean holds() {
                return stage.langCount == 1 && stage.images[1] != null;
            }
        });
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
        long end = System.currentTimeMillis() + 120000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    /** A phone key press: held for a few frames, as the game polls its key table once a frame. */
    static void press(int code) {
        stage.keyPressed(code);
        sleep(400);
        stage.keyReleased(code);
        sleep(200);
    }
}
