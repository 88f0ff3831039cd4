/*
 * Runs one session at the title through five ordered tests on one first-start phone, from the
 * splash to a stage played with sound off. Besides GameScreen fields, it reads the emulator's
 * screen: rowHas looks for one of the colours below in a pixel row. That is how the highlight, the
 * HISCORE line at the foot and the GAMEPLAY box are seen.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import javax.microedition.lcdui.Form;

import com.nokia.mid.sound.Sound;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One session at the title: start, the menu, GAMEPLAY, a pause, then SOUND, which ends in a stage. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleAndMenuTest {

    /**
     * Plain RGB without alpha, since rowHas masks the alpha off.
     */
    private static final int HIGHLIGHT = 0xff33aa;
    private static final int HISCORE = 0xaaccee;
    private static final int GAMEPLAY_FILL = 0x000066;

    /**
     * Each state Phone.start saw while waiting for the menu, recorded once per change.
     */
    private static List<Integer> statesAtStart;

    @BeforeAll
    static void start() {
        statesAtStart = Phone.start();
    }

    @Test
    @Order(1)
    void startShowsTheSplashThenBuildsTheTitleUpToTheMenuWithTheFirstHighScore() throws Exception {
        int splash = statesAtStart.indexOf(2);
        int titleIntro = statesAtStart.indexOf(4);
        // The splash (2) must come before the title intro (4), which must come before the menu
        // (5); the message prints the whole list.
        assertTrue(splash >= 0 && titleIntro > splash && statesAtStart.indexOf(5) > titleIntro, "" + statesAtStart);
        assertEquals(1, (int) Phone.get("logoY"));
        assertTrue(Phone.rowHas(50, HIGHLIGHT), "START highlighted");
        // With nothing stored, a first start both shows and stores 1000.
        assertEquals(1000, (int) Phone.get("highScore"));
        assertEquals(1000, Phone.storedHighScore());
        assertTrue(Phone.rowHas(122, HISCORE), "HISCORE at the foot");
    }

    @Test
    @Order(2)
    void downAndUpMoveTheHighlightWrappingAtBothEnds() {
        // One step per DOWN, with 3 wrapping to 0.
        int[] downs = {1, 2, 3, 0};
        for (int i = 0; i < downs.length; i++) {
            Phone.press("DOWN");
            assertEquals(downs[i], (int) Phone.get("menuSelection"));
        }
        // The highlight is drawn only once menuDirty clears, so the pixels are read after that.
        Phone.waitFor("the menu drawn again", () -> (int) Phone.get("menuDirty") == 0, 2);
        // Row 50 is item 0 and row 86 is item 3.
        assertTrue(Phone.rowHas(50, HIGHLIGHT) && !Phone.rowHas(86, HIGHLIGHT));
        // From item 0, UP wraps to 3.
        Phone.press("UP");
        assertEquals(3, (int) Phone.get("menuSelection"));
        Phone.waitFor("the menu drawn again", () -> (int) Phone.get("menuDirty") == 0, 2);
        assertTrue(Phone.rowHas(86, HIGHLIGHT) && !Phone.rowHas(50, HIGHLIGHT));
        Phone.press("UP");
        assertEquals(2, (int) Phone.get("menuSelection"));
    }

    @Test
    @Order(3)
    void gameplayOpensItsBoxWithTheTextOfGDatAndAKeyClosesIt() throws Exception {
        // From item 2, choose presses DOWN through 3 and 0 to reach 1.
        Phone.choose(1);
        Phone.waitFor("the box to open", () -> (int) Phone.get("textPhase") >= 2, 3);
        assertTrue(Phone.rowHas(64, GAMEPLAY_FILL));
        // The first box's wrapped lines, joined, must match the resource's text once trimmed.
        assertEquals(read("/g.dat"), String.join("", (String[]) ((String[][]) Phone.get("wrappedText"))[0]).trim());
        // menuPhase 0 means the box has closed; the selection stays on item 1.
        Phone.pageThroughBoxes(() -> (int) Phone.get("menuPhase") == 0);
        Phone.waitFor("the menu drawn again", () -> (int) Phone.get("menuDirty") == 0, 2);
        assertFalse(Phone.rowHas(64, GAMEPLAY_FILL));
        assertEquals(1, (int) Phone.get("menuSelection"));
    }

    @Test
    @Order(4)
    void hidingTheScreenPausesTheGameAndStopsItsSoundShowingItGoesOn() {
        // In the Sound class here, state 0 means playing and 1 means stopped.
        Sound sound = Phone.get("sound");
        assertEquals(0, sound.getState(), "the title tune plays");
        // Showing another screen hides the game, as an incoming call would.
        Phone.show(new Form("A call"));
        Phone.waitFor("the pause", () -> (boolean) Phone.get("isPaused"), 2);
        assertEquals(1, sound.getState());
        // The first sleep lets a frame already under way finish, so a frameCounter unchanged after
        // 300 ms shows the loop has paused.
        Phone.sleep(100);
        long frame = Phone.get("frameCounter");
        Phone.sleep(300);
        assertEquals(frame, (long) Phone.get("frameCounter"));
        Phone.show(Phone.game());
        Phone.waitFor("the game to go on", () -> (long) Phone.get("frameCounter") > frame, 2);
        assertFalse((boolean) Phone.get("isPaused"));
    }

    @Test
    @Order(5)
    void soundTogglesAndWhileOffNoToneIsAskedFor() {
        Sound sound = Phone.get("sound");
        // Sound starts on, so the SELECT inside choose turns it off and each further SELECT flips
        // it.
        Phone.choose(2);
        assertFalse((boolean) Phone.get("soundOn"));
        Phone.press("SELECT");
        assertTrue((boolean) Phone.get("soundOn"));
        Phone.press("SELECT");
        assertFalse((boolean) Phone.get("soundOn"));
        assertEquals(1, sound.getState());
        Phone.choose(0);
        Phone.waitFor("the intro", () -> (int) Phone.get("gameState") == 8, 5);
        // SOFT1 skips the intro as well.
        Phone.press("SOFT1");
        Phone.waitFor("a head", () -> (int) Phone.get("gameState") == 20 && (boolean) Phone.get("actionActive"), 15);
        int health = Phone.get("health");
        // Pose 0 gets key 2 and any other pose gets key 1, which is never the right key.
        Phone.press((int) Phone.get("pendingAction") == 0 ? "2" : "1");
        assertTrue((int) Phone.get("health") <= health - 10, "the wrong key counted");
        assertTrue(sound.getState() != 0, "no tone");
    }

    private static String read(String resource) {
        InputStream stream = GameScreen.class.getResourceAsStream(resource);
        // The \A delimiter makes the whole stream a single token.
        return new Scanner(stream).useDelimiter("\\A").next();
    }
}
