/*
 * Opens every level, moves the level select to the second world's tab and starts its boss level.
 * It then runs right, noting each distinct boss bar width, and checks that there is one width for
 * each hit point from 8 down to 1 and that beating the boss ends the level unfailed.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class BossTest {
    @Test
    public void theBossBarShrinksPerHitAndBeatingTheBossEndsTheLevel() throws Exception {
        GameRunner.openEverything();
        GameRunner.choose(93);
        GameRunner.waitForState(10, 3000);
        // the boss of the second world, level 4
        while (GameScreen.groupIndex != 1) {
            // Left lowers the tab and right raises it, one step per press, until tab 1 is reached.
            GameRunner.press(GameScreen.groupIndex > 1 ? -3 : -4);
        }
        GameRunner.choose(168);
        GameRunner.waitForState(24, 3000);
        assertEquals(4, GameScreen.currentLevel);
        GameRunner.press(-5);
        GameRunner.waitForState(13, 20000);
        final Vector bars = new Vector();
        GameRunner.runRight(true, new GameRunner.Condition() {
            public boolean holds() {
                Sprite boss = Sprite.boss;
                Integer bar = new Integer(GameScreen.cachedBossBar);
                // Only widths equal to 54 * hp / 8 are kept, once each; for example 7 hit points
                // left gives 378 / 8 = 47.
                if (boss != null && GameScreen.cachedBossBar == 54 * boss.stats[1] / 8 && !bars.contains(bar)) {
                    bars.addElement(bar);
                }
                // This is never true, so runRight keeps going until the level is left.
                return false;
            }
        });
        GameRunner.waitForState(18, 3000);
        assertNull(Sprite.boss);
        assertFalse(GameScreen.levelFailed);
        for (int hp = 8; hp > 0; hp--) {
            assertTrue("bar for " + hp + " of 8 in " + bars, bars.contains(new Integer(54 * hp / 8)));
        }
        GameRunner.press(-7);
        GameRunner.waitForState(6, 10000);
        // Code 77 toggles, so typing it again takes back what openEverything opened, before later
        // tests run.
        GameRunner.type("77");
    }
}
