package EldeRio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighJumpTest extends Game {

    @Test
    public void clearancesEndALanesRoundFoulsUseAttemptsAndTheBarRises() {
        chooseEvent(game.EVENT_HIGH_JUMP);
        playToFirstHeat();
        // The first heat sets the bar at 220.
        assertEquals(220, game.cutoffMark);
        // A bar every automatic jump clears; the player, pressing no key, never jumps.
        game.cutoffMark = 100;
        int heats = 0;
        // cutoffMark stays 100 until the round is over and the next bar is set.
        while (game.cutoffMark == 100) {
            skipHeat();
            heats++;
            waitHeatStart();
        }
        // Three failures for the player, one clearance each for the others.
        assertEquals(6, heats);
        assertEquals(1, game.doneFlag[1]);
        assertEquals(0, game.bestValue[1]);
        for (int lane = 2; lane <= 4; lane++) {
            assertEquals(0, game.doneFlag[lane]);
            assertEquals(100, game.bestValue[lane]);
        }
        // Below cutoffMarkB the bar rises by 15.
        assertEquals(115, game.cutoffMark);
        // 35 is the # key, which leaves the event for the menu.
        press(35);
        waitIn("runMenu");
    }
}
