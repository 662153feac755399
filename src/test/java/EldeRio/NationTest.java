package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NationTest {

    @Test
    public void pickerWrapsPicksAndFillsTheOtherLanesWithUniqueNations() {
        MainPRG game = Game.toMenu();
        DecathlonCanvas stage = Game.stage;
        Game.press(stage.keyFire);
        Game.waitIn("pickNation");
        Game.press(stage.keyDown);
        assertEquals(29, game.selectedIndex);
        Game.press(stage.keyUp);
        assertEquals(1, game.selectedIndex);
        Game.press(35);
        Game.waitIn("runMenu");
        assertFalse(Game.in("pickNation"));

        Game.press(stage.keyFire);
        Game.waitIn("pickNation");
        Game.press(stage.keyUp);
        Game.press(stage.keyUp);
        Game.press(stage.keyFire);
        Game.waitIn("runEvent");
        assertEquals(3, game.nationId[1]);
        assertEquals(0, game.isHuman[1]);
        for (int lane = 2; lane <= 4; lane++) {
            assertEquals(1, game.isHuman[lane]);
            assertTrue(game.nationId[lane] >= 1 && game.nationId[lane] <= 29);
            for (int other = 1; other < lane; other++) {
                assertTrue(game.nationId[lane] != game.nationId[other]);
            }
        }
        Game.press(35);
        Game.waitIn("runMenu");
    }
}
