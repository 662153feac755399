package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongJumpTest extends Game {

    @Test
    public void takeoffBeforeTheLineScoresAndRunningOntoItFouls() {
        chooseEvent(game.EVENT_LONG_JUMP);
        playToFirstHeat();

        // Attempt 1: the player pumps with 1 and never takes off.
        stage.keyPressed(49);
        // Running on past the line without a takeoff is a foul, and still uses the attempt.
        waitHeatEnd();
        stage.keyReleased(49);
        assertEquals(1, game.foulFlag[1]);
        assertEquals(1, game.attemptsUsed[1]);
        endHeat();
        for (int lane = 2; lane <= 4; lane++) {
            // Each of the other three lanes takes its first attempt before the player's second.
            skipHeat();
        }

        // Attempt 2: the player takes off with 2 shortly before the line.
        waitHeatStart();
        stage.keyPressed(49);
        // Within 1500 track units of the line, which lies at trackLength.
        waitFor("the run-up", () -> game.worldX[1] > game.trackLength - 1500);
        // 50 is the 2 key.
        stage.keyPressed(50);
        // liftHeight goes below zero once the athlete is in the air.
        waitFor("the takeoff", () -> game.liftHeight[1] < 0);
        stage.keyReleased(50);
        stage.keyReleased(49);
        waitHeatEnd();
        assertEquals(0, game.foulFlag[1]);
        assertEquals(1, game.attemptsUsed[1]);
        // Measured from the line to where the jump landed, short of where the athlete ran on to.
        assertTrue(game.lastScore[1] > 0);
        // Track units turn into score units as 10 * x >> 7: 1280 units past the line give 100.
        assertTrue(game.lastScore[1] < 10 * (game.worldX[1] - game.trackLength) >> 7);
        endHeat();

        // Leaves with # at the start of attempt 3.
        waitHeatStart();
        press(35);
        waitIn("runMenu");
    }
}
