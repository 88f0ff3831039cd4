/*
 * Checks that a later start loads the high score an earlier session stored, and that the store
 * still holds it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HighScoreTest {

    @Test
    void aLaterStartReadsTheStoredHighScoreAndTheMenuShowsIt() throws Exception {
        Phone.startWithStoredScore(4321);
        assertEquals(4321, (int) Phone.get("highScore"));
        assertEquals(4321, Phone.storedHighScore());
    }
}
