/*
 * Plays the first level through the runner's key presses and checks how the level behaves. It runs
 * the player, finishes the level and reads the tally, its time points and the saved bytes, pauses,
 * takes a hazard hit and loses every life. Each test starts from play(), and except for the tally
 * tests each one leaves through quitLevel so the next test finds the title again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    @Test
    public void newGameLeadsThroughTheStoryIntoTheLevel() throws Exception {
        GameRunner.play();
        assertEquals(0, GameScreen.currentLevel);
        int x = Sprite.player.x;
        long time = GameScreen.levelTime;
        GameRunner.screen().keyPressed(-4);
        Thread.sleep(700);
        GameRunner.screen().keyReleased(-4);
        // Positions carry 8 fractional bits, so 20 << 8 asks for 20 whole units of x in 700 ms.
        assertTrue("the player ran right", Sprite.player.x > x + (20 << 8));
        assertTrue("the clock runs", GameScreen.levelTime > time);
        GameRunner.quitLevel();
    }

    @Test
    public void reachingTheEndShowsTheTallyStoresTheRankAndUnlocksTheNextLevel() throws Exception {
        GameRunner.play();
        GameRunner.finishLevel();
        assertFalse(GameScreen.levelFailed);
        int rank = GameScreen.bestRanks[0];
        assertTrue("rank " + rank, rank >= 1 && rank <= 4);
        // The rank is saved as byte 10 of record 1, the same value that is kept in memory.
        assertEquals(rank, GameRunner.record()[10]);
        // back from the tally goes to the title and opens the next level
        GameRunner.press(-7);
        GameRunner.waitForState(6, 10000);
        assertEquals(1, GameScreen.unlockedLevel);
        // Byte 8 of the record saves the unlocked level.
        assertEquals(1, GameRunner.record()[8]);
    }

    @Test
    public void aSlowerFinishEarnsFewerTimePoints() throws Exception {
        GameRunner.play();
        // as if the player had stood still for 2 min 40 s: between the base time and the limit
        GameScreen.levelTime = 160000L;
        GameRunner.finishLevel();
        long time = GameScreen.levelTime;
        // The formula below only holds inside this range.
        assertTrue("finished at " + time, time > 150000L && time < 225000L);
        // 10000 at the base time, 500 fewer per tenth of the span to the limit, 5000 at the limit
        assertEquals(10000 - (time - 150000L) / 15000L * 500, GameScreen.timePoints);
        GameRunner.press(-7);
        GameRunner.waitForState(6, 10000);
    }

    @Test
    public void pauseKeepsTheTimeAndResumes() throws Exception {
        GameRunner.play();
        Thread.sleep(500);
        GameRunner.press(-7);
        GameRunner.waitForState(11, 3000);
        long paused = GameScreen.levelTime;
        Thread.sleep(500);
        // Half a second in the pause menu must leave the clock unchanged.
        assertEquals(paused, GameScreen.levelTime);
        GameRunner.choose(94);
        GameRunner.waitForState(13, 3000);
        // Resuming keeps the paused time instead of resetting it.
        assertTrue(GameScreen.levelTime >= paused);
        GameRunner.quitLevel();
    }

    @Test
    public void aRingWithTheHazardWordHurtsInsteadOfBeingCollected() throws Exception {
        GameRunner.play();
        Sprite hazard = null;
        for (int k = 0; k < GameScreen.activeObjectCount; k++) {
            Sprite s = GameScreen.activeObjects[k];
            // The loop keeps the last object that matches, not the first.
            if (s != null && s.subType == 5 && s.params[1] == 69) {
                hazard = s;
            }
        }
        assertNotNull("the hazard ring at x 100", hazard);
        // The player starts with stats[13] at 0, which is the case that the comment below relies
        // on.
        assertEquals(0, Sprite.player.stats[13]);
        // jump while running under it: without rings the player dies, then the next life starts
        GameRunner.screen().keyPressed(-4);
        GameRunner.waitFor("x 80", new GameRunner.Condition() {
            public boolean holds() {
                return Sprite.player.x >= 80 << 8;
            }
        }, 3000);
        GameRunner.screen().keyPressed(-5);
        GameRunner.waitFor("the player hit", new GameRunner.Condition() {
            public boolean holds() {
                // The test waits for action 7 before letting go of the keys, so the jump has
                // reached the ring.
                return Sprite.player.action == 7;
            }
        }, 3000);
        GameRunner.screen().keyReleased(-5);
        GameRunner.screen().keyReleased(-4);
        // The 0x40000 bit, which the enemy scans also test, stays clear on the ring.
        assertEquals("not collected", 0, hazard.state & 0x40000);
        GameRunner.waitFor("the next life", new GameRunner.Condition() {
            public boolean holds() {
                return Sprite.player.action != 7;
            }
        }, 5000);
        // One life is gone; a retried level restarts at 3, as the last test shows.
        assertEquals(2, Sprite.player.stats[14]);
        assertEquals(13, GameScreen.screenState);
        GameRunner.quitLevel();
    }

    @Test
    public void losingEveryLifeAsksToRetryAndYesRestartsTheLevel() throws Exception {
        GameRunner.play();
        // run into the nearest enemy again and again until no life is left
        for (int i = 0; i < 2400 && GameScreen.screenState == 13; i++) {
            if (GameRunner.readMessage()) {
                continue;
            }
            Sprite enemy = null;
            for (int k = 0; k < GameScreen.activeObjectCount; k++) {
                Sprite s = GameScreen.activeObjects[k];
                // It picks the nearest enemy of type 65542 whose 0x40000 bit is clear.
                if (s != null && s.type == 65542 && (s.state & 0x40000) == 0
                        && (enemy == null || Math.abs(s.x - Sprite.player.x) < Math.abs(enemy.x - Sprite.player.x))) {
                    enemy = s;
                }
            }
            // With no enemy left, the player keeps running right.
            boolean right = enemy == null || enemy.x > Sprite.player.x;
            // The opposite direction is released first, so the two direction keys are never held
            // together.
            GameRunner.screen().keyReleased(right ? -3 : -4);
            GameRunner.screen().keyPressed(right ? -4 : -3);
            int x = Sprite.player.x >> 8;
            // Jumping only between x 215 and 239, as runRight does, gets the player onto the step
            // on the way to the enemies.
            if (right && x >= 215 && x < 240) {
                GameRunner.screen().keyPressed(-5);
            } else {
                GameRunner.screen().keyReleased(-5);
            }
            Thread.sleep(25);
        }
        GameRunner.screen().keyReleased(-3);
        GameRunner.screen().keyReleased(-4);
        GameRunner.screen().keyReleased(-5);
        GameRunner.waitForState(19, 3000);
        assertTrue(GameScreen.levelFailed);
        GameRunner.answer(true);
        GameRunner.waitForState(13, 3000);
        assertEquals(3, Sprite.player.stats[14]);
        // The restart puts the player back near the start of the level.
        assertTrue(Sprite.player.x < 100 << 8);
        GameRunner.quitLevel();
    }
}
