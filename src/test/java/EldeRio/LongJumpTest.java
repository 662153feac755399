package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LongJumpTest {

    @Test
    public void takeoffBeforeTheLineScoresAndRunningOntoItFouls() {
        MainPRG game = Game.toMenu();
        DecathlonCanvas stage = Game.stage;
        Game.chooseEvent(game.EVENT_LONG_JUMP);
        Game.playToFirstHeat();

        // Attempt 1: the player pumps with 1 and never takes off.
        stage.keyPressed(49);
        Game.waitHeatEnd();
        stage.keyReleased(49);
        assertEquals(1, game.foulFlag[1]);
        assertEquals(1, game.attemptsUsed[1]);
        Game.endHeat();
        for (int lane = 2; lane <= 4; lane++) {
            Game.skipHeat();
        }

        // Attempt 2: the player takes off with 2 shortly before the line.
        Game.waitHeatStart();
        stage.keyPressed(49);
        Game.waitFor("the run-up", () -> game.worldX[1] > game.trackLength - 1500);
        stage.keyPressed(50);
        Game.waitFor("the takeoff", () -> game.liftHeight[1] < 0);
        stage.keyReleased(50);
        stage.keyReleased(49);
        Game.waitHeatEnd();
        assertEquals(0, game.foulFlag[1]);
        assertEquals(1, game.attemptsUsed[1]);
        // Measured from the line to where the jump landed, short of where the athlete ran on to.
        assertTrue(game.lastScore[1] > 0);
        assertTrue(game.lastScore[1] < 10 * (game.worldX[1] - game.trackLength) >> 7);
        Game.endHeat();

        Game.waitHeatStart();
        Game.press(35);
        Game.waitIn("runMenu");
    }
}
