/*
 * Calls Game's helpers without extending Game, so no @BeforeClass opens the menu first. It starts
 * the game itself, checks that the language screen lists one language, and checks that fire loads
 * the seven menu labels with 78 wrapped lines.
 */
package EldeRio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void theLanguageScreenOffersLang01AndFireLoadsItsMenuLabels() {
        MainPRG game = Game.start();
        DecathlonCanvas stage = Game.stage;
        assertEquals(1, stage.langCount);
        assertEquals("English#16", stage.wrapBuffer[0]);
        Game.press(stage.keyFire);
        Game.waitIn("runMenu");
        assertEquals(78, stage.wrappedLineCount);
        assertArrayEquals(new String[] {"Play", "Players:1", "Event:All events", "Help", "About", "Music(*)", "Exit"},
                new String[] {game.menuLabels[1], game.menuLabels[2], game.menuLabels[3], game.menuLabels[4],
                    game.menuLabels[5], game.menuLabels[6], game.menuLabels[7]});
    }
}
