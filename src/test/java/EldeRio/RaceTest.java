package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 100 m, and the keys of a heat, on one running game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {

    static MainPRG game;
    static DecathlonCanvas stage;

    @BeforeClass
    public static void start() {
        game = Game.toMenu();
        stage = Game.stage;
    }

    @Test
    public void a_starPausesFireSkipsAndHashLeavesTheWholeGame() {
        assertEquals(game.EVENT_COUNT, game.selectedEvent);
        Game.playToFirstHeat();
        Game.press(42);
        Game.waitIn("showMessage");
        Game.press(42);
        Game.waitFor("the heat again", () -> !Game.in("showMessage"));
        assertTrue(Game.in("runHeat"));

        Game.waitFor("the run", () -> game.phase == 1);
        stage.keyPressed(stage.keyFire);
        Game.waitFor("the skip", () -> game.quitRequested);
        stage.keyReleased(stage.keyFire);

        Game.press(35);
        Game.waitIn("runMenu");
        assertEquals(game.EVENT_SPRINT, game.eventType);
        assertTrue(game.quitFlag);
    }

    @Test
    public void b_aRaceFinishesAllLanesInPlaceOrderAndKeepsTheRecord() {
        Game.chooseEvent(game.EVENT_SPRINT);
        game.recordValue[game.EVENT_SPRINT] = 60000;
        Game.playToFirstHeat();
        Game.press(stage.keyFire);
        Game.waitHeatEnd();
        Game.sleep(1000);

        boolean[] placed = new boolean[5];
        int best = 60000;
        int bestLane = 0;
        for (int lane = 1; lane <= 4; lane++) {
            assertTrue(game.hasFinished[lane]);
            placed[game.rankPlace[lane]] = true;
            assertEquals(game.lastScore[lane], game.bestValue[lane]);
            if (game.lastScore[lane] < best) {
                best = game.lastScore[lane];
                bestLane = lane;
            }
        }
        assertTrue(placed[1] & placed[2] & placed[3] & placed[4]);
        // The player pressed no key, so only the 90 s limit finished lane 1.
        assertTrue(game.lastScore[1] > 90000);
        assertTrue(bestLane > 1);
        assertEquals(best, game.recordValue[game.EVENT_SPRINT]);
        assertEquals(game.nationId[bestLane], game.recordIndex[game.EVENT_SPRINT]);

        Game.press(stage.keyFire);
        Game.waitIn("showResultScreen");
        Game.press(stage.keyFire);
        Game.waitFor("the final standings", () -> game.currentEvent == 2);
        Game.waitIn("showResultScreen");
        Game.press(stage.keyFire);
        Game.waitIn("runMenu");
        assertEquals(game.EVENT_SPRINT, game.eventType);
    }
}
