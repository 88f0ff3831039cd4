/*
 * Checks that choosing the last menu item stops the game thread and clears isRunning, and that the
 * game screen then leaves the display.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ExitTest {

    @Test
    void exitEndsTheGameLoopAndDestroysTheMidlet() {
        Phone.start();
        Thread loop = Phone.get("gameThread");
        // From START, UP wraps to the last item.
        Phone.press("UP");
        Phone.press("SELECT");
        Phone.waitFor("the game loop to end", () -> !loop.isAlive(), 3);
        assertFalse((boolean) Phone.get("isRunning"));
        Phone.waitFor("the MIDlet to be destroyed", () -> !(Phone.display().getCurrent() instanceof GameScreen), 3);
    }
}
