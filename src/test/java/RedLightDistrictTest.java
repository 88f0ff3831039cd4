/*
 * Plays one game of the first stage across eight tests that JUnit runs by @Order. They share one
 * phone and one GameScreen, so each test starts where the one before left the game, and none can
 * run alone. The keys go in through Phone. The checks read GameScreen fields by reflection and
 * poll them, because the game loop runs on its own thread.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game in the first stage: the intro, play, a flop, the special pose, game over, then a skipped intro and a win. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedLightDistrictTest {

    @BeforeAll
    static void start() throws Exception {
        // A stored 0 means any score above zero at game over must replace it, which the sixth test
        // reads back from the store.
        Phone.startWithStoredScore(0);
    }

    @Test
    @Order(1)
    void startPlaysTheIntroThenTypesOutTheStoryBoxesThenGetReady() {
        // Item 0 is START.
        Phone.choose(0);
        Phone.waitFor("the intro", () -> (int) Phone.get("gameState") == 8, 3);
        Phone.waitFor("the story", () -> (int) Phone.get("textPhase") == 1, 10);
        boolean[] introDone = Phone.get("animDone");
        // Both figures' intro animations have ended before the story opens; the seventh test sees
        // index 0 still false when the intro is skipped.
        assertTrue(introDone[0] && introDone[4], "the figures' intro ended first");
        assertEquals(2, Phone.box("introBoxes"));
        // The key must land while the page is still typing out, so that it shows the whole page
        // instead of turning to the next box.
        Phone.waitFor("typing", () -> (int) Phone.get("textCharIndex") > 0, 2);
        Phone.press("0");
        assertTrue((int) Phone.get("textPhase") >= 2, "a key shows the whole page");
        // Paging stops once box 3 is up; the next call pages on until the intro state is left.
        Phone.pageThroughBoxes(() -> Phone.box("introBoxes") == 3);
        Phone.pageThroughBoxes(() -> (int) Phone.get("gameState") != 8);
        // Within state 110, a stateCounter of 2 marks the GET READY point.
        Phone.waitFor("GET READY", () -> (int) Phone.get("gameState") == 110 && (int) Phone.get("stateCounter") == 2, 5);
        assertEquals(0, (int) Phone.get("stageIndex"));
        assertEquals(3, (int) Phone.get("lifeCount"));
        assertEquals(15, (int) Phone.get("health"));
        Phone.waitFor("play", () -> (int) Phone.get("gameState") == 20, 5);
    }

    @Test
    @Order(2)
    void aHeadsKeyScores10AndRaisesTheBar() {
        // The special pose scores 50, so only a normal head gives the 10 this test expects.
        int pose = Phone.normalHead();
        int score = Phone.get("score");
        int health = Phone.get("health");
        Phone.answer(pose);
        assertEquals(score + 10, (int) Phone.get("score"));
        // Health is read before the key goes in, so one point is allowed for the drain in between:
        // for example, 15 becomes at least 24.
        assertTrue((int) Phone.get("health") >= health + 9, "the bar rises by 10, less a drain");
    }

    @Test
    @Order(3)
    void aWrongKeyOrAHeadLetGoCostsAndTheBarDrainsWithTime() {
        // Builds the score to at least 20 first, so that both 10-point deductions below can be
        // taken in full.
        while ((int) Phone.get("score") < 20) {
            Phone.answer(Phone.normalHead());
        }
        int pose = Phone.normalHead();
        int score = Phone.get("score");
        int health = Phone.get("health");
        Phone.answerWrongly(pose);
        assertEquals(score - 10, (int) Phone.get("score"));
        assertTrue((int) Phone.get("health") <= health - 10);
        // This may be any pose; letting it go unanswered costs 10 points.
        Phone.head();
        int health2 = Phone.get("health");
        Phone.letGo();
        assertEquals(score - 20, (int) Phone.get("score"));
        // The bar is read after the head appears, so any drop after that comes from the drain and
        // the let-go.
        assertTrue((int) Phone.get("health") < health2, "the bar drains");
    }

    @Test
    @Order(4)
    void anEmptyBarIsAFlopThatCostsALifeThenPlayGoesOnWithAFreshBar() {
        // flop answers each head wrongly until gameState leaves play.
        Phone.flop();
        assertEquals(111, (int) Phone.get("gameState"), "YOU FLOPPED!");
        assertEquals(0, (int) Phone.get("health"));
        // The life is still counted while the hearts flicker and is taken away only when GET READY
        // starts to blink.
        Phone.waitFor("the hearts flickering", () -> (int) Phone.get("menuPhase") == 1, 3);
        assertEquals(3, (int) Phone.get("lifeCount"));
        Phone.waitFor("GET READY blinking", () -> (int) Phone.get("menuPhase") == 2, 5);
        assertEquals(2, (int) Phone.get("lifeCount"));
        Phone.waitFor("play", () -> (int) Phone.get("gameState") == 20, 6);
        assertEquals(15, (int) Phone.get("health"));
    }

    @Test
    @Order(5)
    void theSpecialPoseScores50AndPlaysItsAnimation() {
        // specialHead answers other heads only below 50 health, which keeps the bar between empty,
        // which would be a flop, and full, which would be a win.
        Phone.specialHead();
        int score = Phone.get("score");
        Phone.answer(3);
        assertEquals(score + 50, (int) Phone.get("score"));
        // Sprite 2 runs state 1 for the special, then 3 for the bonus, then 0.
        assertEquals(1, Phone.spriteState(2), "the special animation");
        Phone.waitFor("the special to end", () -> !(boolean) Phone.get("hitDone"), 5);
        assertEquals(3, Phone.spriteState(2), "then the bonus");
        Phone.waitFor("the bonus to end", () -> !(boolean) Phone.get("bonusPending"), 10);
        assertEquals(0, Phone.spriteState(2));
    }

    @Test
    @Order(6)
    void losingTheThirdLifeIsGameOverAndAHigherScoreIsStored() throws Exception {
        // With two lives left, the first flop returns to play and the second one ends the game in
        // state 112.
        Phone.flop();
        Phone.waitFor("play", () -> (int) Phone.get("gameState") == 20, 12);
        Phone.flop();
        Phone.waitFor("game over", () -> (int) Phone.get("gameState") == 112, 12);
        assertEquals(0, (int) Phone.get("lifeCount"));
        Phone.waitFor("the first box", () -> (int) Phone.get("textPhase") == 1, 3);
        assertEquals(4, Phone.box("gameOverBoxes"));
        Phone.pageThroughBoxes(() -> Phone.box("gameOverBoxes") == 5);
        // The first paging stops at box 5; this one goes on until the closing phases start.
        Phone.pageThroughBoxes(() -> (int) Phone.get("menuPhase") > 0);
        Phone.waitFor("the spinning figure", () -> (int) Phone.get("menuPhase") == 3, 5);
        // logoY serves as the figure's spin angle here, so a smaller value shows that it turns.
        int angle = Phone.get("logoY");
        Phone.waitFor("it to spin", () -> (int) Phone.get("logoY") < angle, 3);
        Phone.waitFor("GAME OVER DUDE!", () -> (int) Phone.get("menuPhase") == 4
                && (int) Phone.get("stateCounter") > 25, 10);
        int score = Phone.get("score");
        assertTrue(score > 0);
        assertEquals(score, Phone.storedHighScore());
        Phone.press("0");
        Phone.waitFor("the title", () -> (int) Phone.get("gameState") == 5 && (int) Phone.get("menuDirty") == 0, 10);
        assertEquals(score, (int) Phone.get("highScore"));
    }

    @Test
    @Order(7)
    void fireDuringTheIntroSkipsIt() {
        // A new game from the title; below, the lives and score are checked to start over.
        Phone.choose(0);
        Phone.waitFor("the intro", () -> (int) Phone.get("gameState") == 8, 3);
        // SELECT is FIRE.
        Phone.press("SELECT");
        assertFalse(((boolean[]) Phone.get("animDone"))[0], "skipped before the figures ended");
        // Any state above 100 is one of the stage's opening states.
        assertTrue((int) Phone.get("gameState") > 100, "on to the stage");
        Phone.waitFor("play", () -> (int) Phone.get("gameState") == 20, 10);
        assertEquals(3, (int) Phone.get("lifeCount"));
        assertEquals(0, (int) Phone.get("score"));
    }

    @Test
    @Order(8)
    void aFullBarPlaysTheWinAnimationAndLeadsToTheStageClearBoxes() {
        // Every head is answered, special ones too, until hitPowerFull is set.
        Phone.fillTheBar();
        assertEquals(100, (int) Phone.get("health"));
        // In this stage, sprite 3 shows the win as state 2.
        Phone.waitFor("the win animation", () -> Phone.spriteState(3) == 2, 2);
        Phone.waitFor("the stage-clear boxes", () -> (int) Phone.get("gameState") == 30
                && (int) Phone.get("textPhase") == 1, 10);
        assertEquals(0, Phone.box("clearBoxes"));
        Phone.pageThroughBoxes(() -> Phone.box("clearBoxes") == 1);
        Phone.pageThroughBoxes(() -> (int) Phone.get("gameState") != 30);
        assertEquals(31, (int) Phone.get("gameState"), "the scorecard");
    }
}
