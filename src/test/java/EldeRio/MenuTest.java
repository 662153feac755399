/*
 * Walks the main menu of one shared running game. The methods run in name order, so each one
 * starts where the previous one left the cursor, and the exit test has to come last.
 */
package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu's entries, on one running game, in the order a player could take them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Game {

    @Test
    public void a_upAndDownWrapAroundTheSevenEntries() {
        // Down lowers the index and up raises it, both wrapping: from Play at 1, down goes to 7,
        // up comes back to 1, and a second up lands on Players at 2.
        press(stage.keyDown);
        assertEquals(7, game.menuIndex);
        press(stage.keyUp);
        assertEquals(1, game.menuIndex);
        press(stage.keyUp);
        assertEquals(2, game.menuIndex);
    }

    @Test
    public void b_playersEntryCyclesOneToFour() {
        // From one player, each fire steps the count to 2, 3, 4 and then wraps to 1.
        int[] expected = {2, 3, 4, 1};
        for (int i = 0; i < expected.length; i++) {
            press(stage.keyFire);
            assertEquals(expected[i], game.playerCount);
        }
        assertEquals("Players:1", game.menuLabels[2]);
    }

    @Test
    public void c_eventEntryCyclesTheTenEventsThenAll() {
        // The Event entry at 3 starts on EVENT_COUNT, the all-events choice; ten fires step
        // through events 1 to 10, and the eleventh wraps back.
        press(stage.keyUp);
        assertEquals(game.EVENT_COUNT, game.selectedEvent);
        assertEquals("Event:All events", game.menuLabels[3]);
        for (int event = 1; event <= 10; event++) {
            press(stage.keyFire);
            assertEquals(event, game.selectedEvent);
        }
        assertEquals("Event:1500 m", game.menuLabels[3]);
        press(stage.keyFire);
        assertEquals(game.EVENT_COUNT, game.selectedEvent);
    }

    @Test
    public void d_helpAndAboutShowTheirFilesAndCloseOnHash() {
        // Help is at 4; the menu leaves wrappedLineCount at 78, so any other count shows the help
        // text has been laid out.
        press(stage.keyUp);
        press(stage.keyFire);
        waitFor("the help text", () -> in("showTextScreen") && stage.wrappedLineCount != 78);
        int helpLines = stage.wrappedLineCount;
        assertTrue(helpLines >= 8);
        press(35);
        waitIn("runMenu");
        // About at 5 is told apart from help by a line count other than help's, and key 35 (#)
        // returns with the cursor still on About.
        press(stage.keyUp);
        press(stage.keyFire);
        waitFor("the about text", () -> in("showTextScreen") && stage.wrappedLineCount != helpLines);
        assertTrue(stage.wrappedLineCount >= 2);
        press(35);
        waitIn("runMenu");
        assertEquals(5, game.menuIndex);
    }

    @Test
    public void e_musicTogglesTheMenuTune() {
        // Sound 1 is the menu tune; each fire on Music at 6 flips soundEnabled, stopping or
        // restarting it.
        assertTrue(stage.isSoundPlaying(1));
        press(stage.keyUp);
        press(stage.keyFire);
        assertFalse(stage.soundEnabled);
        assertFalse(stage.isSoundPlaying(1));
        assertEquals("Music( )", game.menuLabels[6]);
        press(stage.keyFire);
        assertTrue(stage.soundEnabled);
        assertTrue(stage.isSoundPlaying(1));
    }

    @Test
    public void f_exitDestroysTheMidlet() throws Exception {
        press(stage.keyUp);
        press(stage.keyFire);
        // The game thread gets up to ten seconds to end before the host's launcher replaces the
        // MIDlet.
        game.gameThread.join(10000);
        assertFalse(game.gameThread.isAlive());
        waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
