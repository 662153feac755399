/*
 * Plays a hurdles heat with the player holding key 1 and never jumping. It checks that the first
 * hurdle hit drops stamina below three quarters of its value just before, and that all six of the
 * player's hurdles end at state 1.
 */
package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HurdlesTest extends Game {

    @Test
    public void runningIntoAHurdleKnocksItDownAndHalvesTheSpeed() {
        chooseEvent(game.EVENT_HURDLES);
        playToFirstHeat();

        // The player pumps with 1 and never jumps.
        stage.keyPressed(49);
        // A one-element array lets the lambda keep the last stamina polled before hurdle 1 changes
        // state.
        int[] before = new int[1];
        waitFor("the first hurdle", () -> {
            if (game.hurdleState[1][1] != 0) {
                return true;
            }
            before[0] = game.stamina[1];
            return false;
        });
        int after = game.stamina[1];
        assertTrue(before[0] > 300);
        assertTrue(after < before[0] * 3 / 4);
        waitHeatEnd();
        stage.keyReleased(49);
        for (int slot = 1; slot <= 6; slot++) {
            assertEquals(1, game.hurdleState[1][slot]);
        }
        endHeat();
        press(35);
        waitIn("runMenu");
    }
}
