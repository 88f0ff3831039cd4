/*
 * Plays one game through all four stages across five ordered tests that share one phone, so each
 * test begins where the one before stopped. The setup starts a first-time phone, picks START and
 * skips the intro. For each stage, win fills the bar and waits for the clear boxes, scorecard
 * pages on and returns the time left, and nextStage pages the next stage's boxes into play. The
 * test rebuilds the scorecard totals from its own count of hits and its own timing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game through all four stages, in order, to the ending. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StagesAndEndingTest {

    @BeforeAll
    static void start() {
        Phone.start();
        Phone.choose(0);
        Phone.waitFor("the intro", () -> (int) Phone.get("gameState") == 8, 3);
        // SOFT2 skips the intro here.
        Phone.press("SOFT2");
        Phone.waitFor("play", () -> (int) Phone.get("gameState") == 20, 10);
    }

    @Test
    @Order(1)
    void aPerfectStageCountsUpTheScorecardThenTheNextStageOpensWithItsBoxes() {
        // The wall-clock start, compared below with the time bonus the scorecard gives.
        long start = System.currentTimeMillis();
        int hits = 0;
        // Every head counts, special ones too, so hits should equal the best streak.
        while (!(boolean) Phone.get("hitPowerFull")) {
            Phone.answer(Phone.head());
            hits++;
        }
        // The score before the scorecard adds its bonuses.
        int score = Phone.get("score");
        Phone.waitFor("the stage-clear boxes", () -> (int) Phone.get("gameState") == 30, 10);
        long played = System.currentTimeMillis() - start;
        int remaining = scorecard();
        assertEquals(100, (int) Phone.get("perfectBonus"), "PERFECT");
        assertEquals(100, (int) Phone.get("hitPercent"));
        assertEquals(hits, (int) Phone.get("bestStreak"));
        // For example, 40 s of play leaves about 80000 ms; a gap of up to 2 s is allowed.
        assertTrue(Math.abs(remaining - (120000 - played)) < 2000, remaining + " ms left under two minutes");
        // For example, score 300, 25 hits and 80400 ms left give 300+100+200+125+5*80 = 1125; only
        // whole seconds count.
        int total = score + 100 + 2 * 100 + 5 * hits + 5 * (remaining / 1000);
        assertEquals(total, (int) Phone.get("totalScore"));
        assertEquals(total, (int) Phone.get("score"));
        // Stage 1 opens in state 12.
        nextStage(1, 12);
    }

    @Test
    @Order(2)
    void cityBeachPlaysItsSpecialPoseAndItsWinAndAMissMeansNoPerfect() {
        // In this stage, sprite 3 carries the special pose.
        specialPoseThenBonus(3);
        // One wrong answer keeps hitPercent below 100, so the perfect bonus is lost.
        Phone.answerWrongly(Phone.head());
        win(7, 0);
        int score = Phone.get("score");
        int remaining = scorecard();
        int hitPercent = Phone.get("hitPercent");
        assertTrue(hitPercent < 100);
        assertEquals(0, (int) Phone.get("perfectBonus"), "no PERFECT");
        // The same sum as in a perfect stage, without the 100 and with the real hitPercent.
        assertEquals(score + 2 * hitPercent + 5 * (int) Phone.get("bestStreak") + 5 * (remaining / 1000),
                (int) Phone.get("totalScore"));
        nextStage(2, 13);
    }

    @Test
    @Order(3)
    void alpineResortPlaysItsSpecialPoseAndAFlopAndItsWin() {
        specialPoseThenBonus(6);
        // Sprite 7 goes back to state 0 along with the special sprite.
        Phone.waitFor("sprite 7 back with it", () -> Phone.spriteState(7) == 0, 1);
        Phone.flop();
        Phone.waitFor("play", () -> (int) Phone.get("gameState") == 20, 12);
        assertEquals(2, (int) Phone.get("lifeCount"));
        // After a flop in this stage, the fresh bar holds 20.
        assertEquals(20, (int) Phone.get("health"));
        win(3, 2);
        // Only the wait matters here; the time left is not checked.
        scorecard();
        nextStage(3, 14);
    }

    @Test
    @Order(4)
    void yachtPartyPlaysItsSpecialPoseAndItsWinAndYouMadeIt() {
        Phone.specialHead();
        Phone.answer(3);
        // Here sprite 7 shows the special as state 0 and hides, at -1, when it ends.
        assertEquals(0, Phone.spriteState(7), "the special animation");
        Phone.waitFor("the special to end", () -> !(boolean) Phone.get("hitDone"), 5);
        assertEquals(-1, Phone.spriteState(7));
        win(1, 2);
        scorecard();
        // stageIndex stays at the last stage.
        assertEquals(3, (int) Phone.get("stageIndex"), "YOU MADE IT!");
    }

    @Test
    @Order(5)
    void theEndingPlaysTheOutroThenTheCreditsAndStoresTheHighScore() throws Exception {
        int score = Phone.get("score");
        // Above 1000, the high score a first start shows, so the store must take this score.
        assertTrue(score > 1000);
        Phone.press("0");
        Phone.waitFor("the outro", () -> (int) Phone.get("gameState") == 21, 3);
        assertEquals(score, Phone.storedHighScore());
        Sprite figure = ((Sprite[]) Phone.get("sprites"))[0];
        int x = figure.x;
        Phone.waitFor("the figure to fly", () -> figure.x > x + 20, 3);
        // The banner follows 26 pixels behind the figure's x.
        assertEquals(figure.x - 26, (int) Phone.get("bannerX"), "the banner follows the figure");
        Phone.waitFor("the credits", () -> (int) Phone.get("gameState") == 22, 10);
        // A one-element array lets the lambda keep the previous reading.
        int[] scroll = {Phone.get("creditsY")};
        Phone.waitFor("PRESS A KEY", () -> {
            Phone.sleep(300);
            // The old value is compared first, then replaced; the wait ends when creditsY stays
            // the same over 300 ms, meaning the scroll has stopped.
            return scroll[0] == (scroll[0] = Phone.get("creditsY"));
        }, 60);
        Phone.press("0");
        Phone.waitFor("the title", () -> (int) Phone.get("gameState") == 5 && (int) Phone.get("menuDirty") == 0, 10);
        assertEquals(score, (int) Phone.get("highScore"));
    }

    /** Answers the special pose: its sprite plays the special animation (state 1), then the bonus (2), then idles. */
    private static void specialPoseThenBonus(int sprite) {
        Phone.specialHead();
        Phone.answer(3);
        assertEquals(1, Phone.spriteState(sprite), "the special animation");
        // The bonus starts once hitDone clears and the sprite shows state 2.
        Phone.waitFor("the bonus", () -> !(boolean) Phone.get("hitDone") && Phone.spriteState(sprite) == 2, 5);
        Phone.waitFor("the bonus to end", () -> Phone.spriteState(sprite) == 0, 5);
    }

    /** Fills the bar: sprite plays the win animation, state, and the stage-clear boxes follow. */
    private static void win(int sprite, int state) {
        Phone.fillTheBar();
        Phone.waitFor("the win animation", () -> Phone.spriteState(sprite) == state, 2);
        Phone.waitFor("the stage-clear boxes", () -> (int) Phone.get("gameState") == 30, 10);
    }

    /** Pages through the stage-clear boxes and waits for the scorecard's PRESS A KEY; gives the ms left under 2 min. */
    private static int scorecard() {
        // Pages until the scorecard state, 31, then waits for phase 15.
        Phone.pageThroughBoxes(() -> (int) Phone.get("gameState") == 31);
        Phone.waitFor("PRESS A KEY", () -> (int) Phone.get("menuPhase") == 15, 30);
        return Phone.get("remainingTimeBonus");
    }

    /**
     * stageInit is the state the new stage opens in: 12, 13 or 14.
     */
    private static void nextStage(int stageIndex, int stageInit) {
        Phone.press("0");
        Phone.waitFor("the next stage", () -> (int) Phone.get("gameState") == stageInit, 5);
        assertEquals(stageIndex, (int) Phone.get("stageIndex"));
        Phone.waitFor("its boxes", () -> (int) Phone.get("textPhase") == 1, 5);
        assertEquals(2, Phone.box("introBoxes"));
        Phone.pageThroughBoxes(() -> Phone.box("introBoxes") == 3);
        // Pages on until the stage reaches its GET READY count.
        Phone.pageThroughBoxes(() -> (int) Phone.get("stateCounter") == 2);
        Phone.waitFor("play", () -> (int) Phone.get("gameState") == 20, 10);
    }
}
