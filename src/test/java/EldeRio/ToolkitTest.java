/*
 * Calls the canvas's helpers directly on the running game while it waits in the menu. The helpers
 * covered are palette loading, the stored app code, reading resource lines and tokens, text
 * wrapping, integer angle math and sound priority.
 */
package EldeRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The canvas's toolkit, called head-on on the running MIDlet while it waits in its menu. */
public class ToolkitTest extends Game {

    @Test
    public void athleteFramesAreDrawnInThePalettesColours() {
        game.setAthleteLook(1);
        game.loadAthleteImages(1);
        // white.pal's colour 31 is 248 248 248; the file's own palette is magenta.
        assertEquals((byte) 248, stage.palette[93]);
        // The palette holds three bytes per colour, so colour 31's first byte sits at 93.
        assertEquals((byte) -76, stage.palette[39]);
        int[] pixel = new int[1];
        // Slots 10 to 18 hold the athlete's frames; each one's top-left pixel, compared without
        // alpha, must be the palette's white.
        for (int slot = 10; slot <= 18; slot++) {
            stage.images[slot].getRGB(pixel, 0, 1, 0, 0, 1, 1);
            assertEquals(0xf8f8f8, pixel[0] & 0xffffff);
        }
    }

    @Test
    public void theAppCodeIsMadeOnceWithItsCheckDigit() throws Exception {
        // Opened without creating it, the store must already exist from the game's start, holding
        // exactly one record.
        RecordStore store = RecordStore.openRecordStore("PAC016", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        String code = stage.readStoredCode();
        assertEquals(4, code.length());
        // The fourth digit is the sum of 0, 1 and 6 from the profile "016" plus the three code
        // digits, taken mod 10.
        int sum = 0 + 1 + 6;
        for (int i = 0; i < 3; i++) {
            sum += code.charAt(i) - '0';
        }
        assertEquals(sum % 10, code.charAt(3) - '0');

        // Loading the profile again keeps the same single record and code, and finds no save
        // record.
        stage.loadProfile("016");
        store = RecordStore.openRecordStore("PAC016", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        assertEquals(code, stage.readStoredCode());
        assertFalse(stage.hasSaveRecord());
    }

    @Test
    public void linesEndAtCrLfAndSplitIntoTokens() {
        assertTrue(stage.openResource("/LANG01.TXT"));
        assertEquals("English#16", stage.readLine());
        assertEquals("Athletics", stage.readLine());
        stage.closeResource();
        // Fields count from 1; a field past the end gives an empty string, and -1 gives the whole
        // line.
        assertEquals("16", stage.getToken("English#16", 2, '#'));
        assertEquals("c", stage.getToken("a b c", 3, ' '));
        assertEquals("", stage.getToken("a b", 3, ' '));
        assertEquals("a b", stage.getToken("a b", -1, ' '));
    }

    @Test
    public void longLinesWrapAtSpacesWithinTheWidth() {
        String[] lines = new String[100];
        // Wraps the help text at width 60, filling lines from index 0; the joined lines must give
        // back the text with no separators added.
        stage.paginateText("/help01.txt", -1, -1, lines, 0, 60);
        assertTrue(stage.wrappedLineCount > 8);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < stage.wrappedLineCount; i++) {
            // The break character itself may stand past the width.
            String line = lines[i];
            assertTrue(line, line.length() == 0 || stage.stringWidth(line.substring(0, line.length() - 1)) <= 60);
            joined.append(lines[i]);
        }
        assertTrue(joined.toString().startsWith("Up and down choose a menu entry; fire or 5 takes it.Races:"));
    }

    @Test
    public void angleArithmetic() {
        // mod returns a non-negative result, -30 giving 330; isqrt rounds down, 150 giving 12, and
        // a negative input gives 0.
        assertEquals(330, stage.mod(-30, 360));
        assertEquals(5, stage.mod(725, 360));
        assertEquals(12, DecathlonCanvas.isqrt(144));
        assertEquals(12, DecathlonCanvas.isqrt(150));
        assertEquals(0, DecathlonCanvas.isqrt(-4));
        // findAngle must recover each angle within 2 degrees, and the point mirrored below the
        // axis must give 360 minus it.
        for (int angle = 10; angle <= 170; angle += 20) {
            assertEquals(angle, stage.findAngle(stage.cosine(angle), stage.sine(angle)), 2);
            assertEquals(360 - angle, stage.findAngle(stage.cosine(angle), -stage.sine(angle)), 2);
        }
        // No cosine reaches past 128, so there is no angle to find.
        assertEquals(-1, stage.findAngle(130, 0));
    }

    @Test
    public void aPlayingSoundIsInterruptedOnlyByOneOfHigherPriority() {
        // Sound 4 interrupts the menu tune, sound 2 cannot interrupt 4, and once 4 stops
        // playingSound is 0 and 2 plays; with sound off nothing plays.
        assertTrue(stage.isSoundPlaying(1));
        assertTrue(stage.playSound(4, 100, 100, 1));
        assertFalse(stage.isSoundPlaying(1));
        assertFalse(stage.playSound(2, 100, 100, 1));
        assertTrue(stage.isSoundPlaying(4));
        stage.stopSound(4);
        assertEquals(0, stage.playingSound);
        assertTrue(stage.playSound(2, 100, 100, 1));
        stage.soundEnabled = false;
        assertFalse(stage.playSound(2, 100, 100, 1));
        assertFalse(stage.isSoundPlaying(2));
        stage.soundEnabled = true;
    }
}
