package EldeRio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void languageScreenLeadsToTheMainMenu() {
        MainPRG game = Game.start();
        Game.press(Game.stage.keyFire);
        Game.waitFor("the main menu", () -> game.menuCount == 7);
        assertEquals("Play", game.menuLabels[1]);
    }
}
