/*
 * Plays the shot put's first two player attempts. Running past the line with no release is a foul
 * scoring nothing, while a release before the line scores from where the implement lands.
 */
package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ThrowTest extends Game {

    @Test
    public void aReleaseScoresTheImplementsDistanceAndRunningPastTheLineFoulsForNothing() {
        // Event 3, the shot put.
        chooseEvent(3);
        playToFirstHeat();

        // Attempt 1: the player pumps with 1 and runs past the line without a release.
        stage.keyPressed(49);
        waitHeatEnd();
        stage.keyReleased(49);
        assertEquals(1, game.foulFlag[1]);
        assertEquals(0, game.lastScore[1]);
        endHeat();
        for (int lane = 2; lane <= 4; lane++) {
            skipHeat();
        }

        // Attempt 2: the player releases with 2 before the line.
        waitHeatStart();
        stage.keyPressed(49);
        // Key 2 goes down once the athlete is within 1250 units of the line, and is let go when
        // the implement has forward velocity.
        waitFor("the run-up", () -> game.worldX[1] > game.trackLength - 1250);
        stage.keyPressed(50);
        waitFor("the release", () -> game.forwardVelocity[1] > 0);
        stage.keyReleased(50);
        stage.keyReleased(49);
        waitHeatEnd();
        assertEquals(0, game.foulFlag[1]);
        assertTrue(game.worldX[1] < game.trackLength - 250);
        // The landing point and the line are each scaled by 10 and shifted right by 7 before
        // subtracting, so each is rounded down on its own, and then 200 is taken off.
        assertEquals((10 * game.targetPos[1] >> 7) - (10 * game.trackLength >> 7) - 200, game.lastScore[1]);
        assertTrue(game.lastScore[1] > 0);
        endHeat();

        waitHeatStart();
        press(35);
        waitIn("runMenu");
    }
}
