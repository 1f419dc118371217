/*
 * Checks how levels open and what they save. Level select shows only the unlocked levels, and a
 * time attack run stores its time in sorted slots and in the record. Finishing a level that holds
 * an item flies the item to its slot and saves its bit, and the last level leads through the
 * ending to the credits. Tests that open everything with code 77 type it again at the end to
 * toggle it back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressionTest {
    @Test
    public void levelSelectListsTheUnlockedLevelsOnly() throws Exception {
        GameRunner.makeProgress();
        assertEquals(0, GameScreen.unlockedLevel);
        GameRunner.choose(93);
        GameRunner.waitForState(10, 3000);
        // chapter 0 holds levels 0 and 1; only level 0 is open, and the other tabs are shut
        assertEquals(0, GameScreen.groupIndex);
        // One entry means only level 0 is listed.
        assertEquals(1, GameScreen.menuItemCount);
        GameRunner.press(-4);
        // Right leaves the tab at 0 because the later tabs are shut.
        assertEquals(0, GameScreen.groupIndex);
        GameRunner.press(-5);
        GameRunner.waitForState(24, 3000);
        assertEquals(0, GameScreen.currentLevel);
    }

    @Test
    public void aTimeAttackRunStoresItsTimeInOrder() throws Exception {
        GameRunner.openEverything();
        GameRunner.choose(155);
        GameRunner.waitForState(21, 3000);
        GameRunner.press(-5);
        GameRunner.waitForState(22, 3000);
        // The level is read before the run starts, because it picks the five slots checked below.
        int level = GameScreen.timeAttackLevel;
        GameRunner.press(-5);
        GameRunner.waitForState(13, 20000);
        GameRunner.runRight(true, null);
        GameRunner.waitForState(23, 20000);
        int time = (int) GameScreen.lastRunTime;
        int rank = GameRunner.screen().bestTimeRank;
        assertTrue("time " + time + " rank " + rank, time > 0 && rank >= 0);
        // Each level owns five slots at level * 5, in rank order; level 1 at rank 2, for example,
        // uses slot 7.
        assertEquals(time, GameScreen.bestTimes[level * 5 + rank]);
        // The scan stops at the first empty slot, which holds 0, so unused slots are not compared.
        for (int i = level * 5 + 1; i < level * 5 + 5 && GameScreen.bestTimes[i] != 0; i++) {
            assertTrue("ascending", GameScreen.bestTimes[i - 1] <= GameScreen.bestTimes[i]);
        }
        byte[] record = GameRunner.record();
        // The record holds the same slots as 4 bytes each from offset 42; slot 7 starts at 42 + 28
        // = 70.
        int at = 42 + 4 * (level * 5 + rank);
        // The bytes are little-endian, and the top byte is left unmasked so the sign carries
        // through.
        assertEquals(time, (record[at] & 255) | (record[at + 1] & 255) << 8 | (record[at + 2] & 255) << 16 | record[at + 3] << 24);
        GameRunner.choose(221);
        GameRunner.answer(true);
        GameRunner.waitForState(6, 3000);
        GameRunner.type("77");
    }

    @Test
    public void theItemOfALevelFliesToItsSlotAndIsSaved() throws Exception {
        GameRunner.play();
        GameRunner.finishLevel();
        // From the tally, -6 goes on to the next level's story, state 24.
        GameRunner.press(-6);
        GameRunner.waitForState(24, 5000);
        assertEquals(1, GameScreen.currentLevel);
        GameRunner.press(-5);
        GameRunner.waitForState(13, 20000);
        GameRunner.finishLevel();
        // level 1 hides item 17, bit 0; it is not collected yet
        assertEquals(0, GameScreen.collectedMask & 1);
        GameRunner.press(-6);
        GameRunner.waitForState(25, 5000);
        GameRunner.waitFor("the item in its slot", new GameRunner.Condition() {
            public boolean holds() {
                return GameScreen.itemState == 2;
            }
        }, 10000);
        assertEquals(1, GameScreen.collectedMask & 1);
        GameRunner.press(-6);
        // Two presses are needed to leave state 25 for the next story.
        GameRunner.press(-6);
        GameRunner.waitForState(24, 5000);
        assertEquals(2, GameScreen.currentLevel);
        // Bit 0 of byte 9 saves the collected item.
        assertEquals(1, GameRunner.record()[9] & 1);
    }

    @Test
    public void theLastLevelLeadsToTheEndingAndTheCredits() throws Exception {
        GameRunner.openEverything();
        GameRunner.choose(93);
        GameRunner.waitForState(10, 3000);
        // the list opens on the current level, the last one
        GameRunner.press(-5);
        GameRunner.waitForState(24, 3000);
        assertEquals(7, GameScreen.currentLevel);
        GameRunner.press(-5);
        GameRunner.waitForState(13, 20000);
        GameRunner.finishLevel();
        GameRunner.press(-6);
        GameRunner.waitForState(26, 10000);
        assertTrue(GameEngine.getText(185).length() > 0);
        GameRunner.press(-6);
        GameRunner.waitForState(14, 3000);
        GameRunner.press(-7);
        GameRunner.waitForState(6, 3000);
        GameRunner.type("77");
    }
}
