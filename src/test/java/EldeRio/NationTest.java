/*
 * Opens the nation picker from Play, checks that it wraps and that # backs out to the menu, then
 * picks nation 3. The other three lanes must then be automatic, each with a distinct nation from 1
 * to 29.
 */
package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NationTest extends Game {

    @Test
    public void pickerWrapsPicksAndFillsTheOtherLanesWithUniqueNations() {
        press(stage.keyFire);
        waitIn("pickNation");
        // Down from the first of the 29 nations wraps to the last.
        press(stage.keyDown);
        assertEquals(29, game.selectedIndex);
        press(stage.keyUp);
        assertEquals(1, game.selectedIndex);
        press(35);
        waitIn("runMenu");
        assertFalse(in("pickNation"));

        press(stage.keyFire);
        waitIn("pickNation");
        // Two ups from nation 1 select nation 3.
        press(stage.keyUp);
        press(stage.keyUp);
        press(stage.keyFire);
        waitIn("runEvent");
        assertEquals(3, game.nationId[1]);
        assertEquals(0, game.isAutomatic[1]);
        for (int lane = 2; lane <= 4; lane++) {
            assertEquals(1, game.isAutomatic[lane]);
            assertTrue(game.nationId[lane] >= 1 && game.nationId[lane] <= 29);
            for (int other = 1; other < lane; other++) {
                assertTrue(game.nationId[lane] != game.nationId[other]);
            }
        }
        press(35);
        waitIn("runMenu");
    }
}
