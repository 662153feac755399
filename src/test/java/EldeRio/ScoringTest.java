/*
 * Calls the game's scoring methods directly, after setting the fields each one reads, while the
 * game's own thread waits in the menu. Each test checks one rule with chosen numbers, and index 0
 * of every lane array is unused.
 */
package EldeRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game's scoring rules, called head-on on the running MIDlet while it waits in its menu. */
public class ScoringTest extends Game {

    @Test
    public void medalsArePointsByPlaceSharedOnTiesAndTheTotalsRankTheTable() {
        for (int lane = 1; lane <= 4; lane++) {
            game.resetAthlete(lane);
        }
        // With higher scores better, lanes 2 and 3 tie at 700 and both take a win, no lane is
        // second, lane 1's 500 is third and lane 4 gets nothing; a win is worth 10000 points and a
        // third place 1.
        game.bestValue = new int[] {0, 500, 700, 700, 300};
        game.rankByScore(true);
        game.awardMedals();
        assertArrayEquals(new int[] {0, 0, 1, 1, 0}, game.wins);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0}, game.secondPlaces);
        assertArrayEquals(new int[] {0, 1, 0, 0, 0}, game.thirdPlaces);
        assertArrayEquals(new int[] {0, 1, 10000, 10000, 0}, game.pointsAccum);
        // Totals of 1, 10000, 10000 and 0 order lanes 2 and 3 first, with the lower lane ahead on
        // the tie.
        game.rankByTotal();
        assertArrayEquals(new int[] {0, 2, 3, 1, 4}, game.rankOrder);
    }

    @Test
    public void rankingsBreakTiesByLaneAndLowerTimesWin() {
        // Lanes 2 and 3 lead at 300 and break their tie by lane, then come lane 4 at 200 and lane
        // 1 at 100.
        game.worldX = new int[] {0, 100, 300, 300, 200};
        game.rankByPosition();
        assertArrayEquals(new int[] {0, 2, 3, 4, 1}, game.rankOrder);
        // With lower times better, lane 2's 9800 leads, lanes 1 and 3 tie at 9900 and keep lane
        // order, and 12000 is last; rankPlace maps each lane to its place.
        game.bestValue = new int[] {0, 9900, 9800, 9900, 12000};
        game.rankByScore(false);
        assertArrayEquals(new int[] {0, 2, 1, 3, 4}, game.rankOrder);
        assertArrayEquals(new int[] {0, 2, 1, 3, 4}, game.rankPlace);
    }

    @Test
    public void pumpingStressIsCappedAndRestingHalvesIt() {
        game.phase = 1;
        game.eventType = game.EVENT_SPRINT;
        // Starting at 690, stress ends at 700, so one press's gain stops at the cap.
        game.stressLevel[2] = 690;
        game.stamina[2] = 0;
        game.addFatigue(2);
        assertEquals(700, game.stressLevel[2]);
        // At the cap a press still gains 85 + randomBelow(10) - 21.
        assertTrue(game.stamina[2] >= 64 && game.stamina[2] <= 73);

        // The active player's lane with no key down: stress halves, stamina decays.
        game.isAutomatic[2] = 0;
        game.hasFinished[2] = false;
        game.liftHeight[2] = 0;
        game.stamina[2] = 80;
        game.stepAthlete(2, 2);
        assertEquals(350, game.stressLevel[2]);
        assertEquals(69, game.stamina[2]);
    }

    @Test
    public void theNinetySecondLimitFinishesALaneWhereverItIs() {
        game.eventType = game.EVENT_1500M;
        game.trackLength = 351000;
        game.phase = 1;
        game.placeCounter = 3;
        game.worldX[4] = 1000;
        game.hasFinished[4] = false;
        game.isAutomatic[4] = 1;
        // The high starting best is beaten by any finishing time, so bestValue ends equal to
        // lastScore.
        game.bestValue[4] = 999999;
        // At exactly 90000 ms the lane is not yet finished; at 90103 it finishes, takes place 3
        // from placeCounter and raises the counter to 4.
        game.elapsedMs = 90000L;
        game.startTimeMs = System.currentTimeMillis();
        game.updateResult(4, 1);
        assertFalse(game.hasFinished[4]);
        game.elapsedMs = 90103L;
        game.updateResult(4, 1);
        assertTrue(game.hasFinished[4]);
        assertEquals(3, game.rankPlace[4]);
        assertEquals(4, game.placeCounter);
        // The clock plus 25 ms per lane number.
        assertTrue(game.lastScore[4] >= 90103 + 100 && game.lastScore[4] < 95000);
        assertEquals(game.lastScore[4], game.bestValue[4]);
    }

    @Test
    public void aJumpAtExactlyTheBarClearsItAndOneBelowIsAFoul() {
        game.eventType = game.EVENT_HIGH_JUMP;
        game.trackLength = 25000;
        game.cutoffMark = 220;
        game.elapsedMs = 0L;
        for (int lane = 1; lane <= 2; lane++) {
            game.worldX[lane] = 25000;
            game.hasFinished[lane] = false;
            game.foulFlag[lane] = 0;
            game.overLimit[lane] = 0;
            game.attemptsUsed[lane] = 0;
        }
        // -(5 * -132 / 3) is 220, -(5 * -131 / 3) is 218.
        game.liftHeight[1] = -132;
        game.updateResult(1, 1);
        assertEquals(0, game.foulFlag[1]);
        assertEquals(220, game.lastScore[1]);
        // A clearance sets overLimit to 1, while a foul uses an attempt and leaves overLimit at 0.
        assertEquals(1, game.overLimit[1]);
        game.liftHeight[2] = -131;
        game.updateResult(2, 2);
        assertEquals(1, game.foulFlag[2]);
        assertEquals(1, game.attemptsUsed[2]);
        assertEquals(0, game.overLimit[2]);
    }

    @Test
    public void timesAndDistancesPrintInTheirFormats() {
        // The part count takes fields from the right: 3 gives minutes, seconds and hundredths
        // (64111 ms is 1:04:11), 1 only hundredths (1059 ms is 05); formatScore reads hundredths.
        assertEquals("1:04:11", game.formatTime(64111L, 3));
        assertEquals("09:79", game.formatTime(9790L, 2));
        assertEquals("05", game.formatTime(1059L, 1));
        assertEquals("8.95", game.formatScore(895));
        assertEquals("0.05", game.formatScore(5));
    }
}
