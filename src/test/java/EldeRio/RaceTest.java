/*
 * Plays the 100 m on one shared game, with the methods in name order. The first checks pausing
 * with key 42 (*) or a hidden canvas, skipping with fire and quitting with #. The second runs a
 * full race and checks places, scores and the event record.
 */
package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 100 m, and the keys of a heat, on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest extends Game {

    @Test
    public void a_starOrACallPausesFireSkipsAndHashLeavesTheWholeGameWithNoMedals() {
        assertEquals(game.EVENT_COUNT, game.selectedEvent);
        playToFirstHeat();
        // The first * opens the pause message, and a second * resumes the heat.
        press(42);
        waitIn("showMessage");
        press(42);
        waitFor("the heat again", () -> !in("showMessage"));
        assertTrue(in("runHeat"));
        // A call hides the canvas: the heat waits, and comes back on its pause message.
        Display.getDisplay(game).setCurrent(new Form("call"));
        sleep(3000);
        Display.getDisplay(game).setCurrent(stage);
        waitIn("showMessage");
        press(42);
        waitFor("the heat after the call", () -> !in("showMessage"));

        // In phase 1, the run itself, a single fire has the automatic lanes 2 to 4 finish.
        waitFor("the run", () -> game.phase == 1);
        long begun = System.currentTimeMillis();
        press(stage.keyFire);
        waitFor("the others to finish", () -> game.hasFinished[2] & game.hasFinished[3] & game.hasFinished[4]);
        // Skipped frames are neither drawn nor throttled: some ten seconds of race pass at once.
        assertTrue(System.currentTimeMillis() - begun < 3000);

        // Quitting mid-game sets quitFlag, and no lane has any wins.
        press(35);
        waitIn("runMenu");
        assertEquals(game.EVENT_SPRINT, game.eventType);
        assertTrue(game.quitFlag);
        assertEquals(0, game.wins[1] + game.wins[2] + game.wins[3] + game.wins[4]);
    }

    @Test
    public void b_aRaceFinishesAllLanesInPlaceOrderAndKeepsTheRecord() {
        chooseEvent(game.EVENT_SPRINT);
        // A record of 60000 is slower than every time allowed below 20000, so the race's best time
        // has to replace it.
        game.recordValue[game.EVENT_SPRINT] = 60000;
        playToFirstHeat();
        // The player pumps with 1 all the way.
        stage.keyPressed(49);
        waitHeatEnd();
        stage.keyReleased(49);
        sleep(1000);

        // Each lane marks its place in placed, so the check below holds only if the places 1 to 4
        // are all distinct.
        boolean[] placed = new boolean[5];
        int best = 60000;
        int bestLane = 0;
        for (int lane = 1; lane <= 4; lane++) {
            assertTrue(game.hasFinished[lane]);
            placed[game.rankPlace[lane]] = true;
            assertTrue(game.lastScore[lane] > 5000 && game.lastScore[lane] < 20000);
            assertEquals(game.lastScore[lane], game.bestValue[lane]);
            if (game.lastScore[lane] < best) {
                best = game.lastScore[lane];
                bestLane = lane;
            }
        }
        assertTrue(placed[1] & placed[2] & placed[3] & placed[4]);
        // The lowest time leads rankOrder and sets recordValue, and recordIndex keeps that lane's
        // nation.
        assertEquals(bestLane, game.rankOrder[1]);
        assertEquals(best, game.recordValue[game.EVENT_SPRINT]);
        assertEquals(game.nationId[bestLane], game.recordIndex[game.EVENT_SPRINT]);

        // Fire passes from the heat's results to the final standings, which are shown once
        // currentEvent is 2, and a last fire returns to the menu.
        press(stage.keyFire);
        waitIn("showResultScreen");
        press(stage.keyFire);
        waitFor("the final standings", () -> game.currentEvent == 2);
        waitIn("showResultScreen");
        press(stage.keyFire);
        waitIn("runMenu");
        assertEquals(game.EVENT_SPRINT, game.eventType);
    }
}
