/*
 * Plays into a level, runs right until an area starts its track, and checks the track's effects: a
 * message box with its cursor, locked keys and cinematic mode. After one key press, the test waits
 * for the track to end and for play mode to return, then checks that the player can run again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrackTest {
    @Test
    public void anAreaPlaysItsTrackAndPlayGoesOnAfterIt() throws Exception {
        GameRunner.makeProgress();
        GameRunner.play();
        assertEquals("one area record, however many loads came before", 1, GameScreen.areaRecordCount);
        GameRunner.runRight(true, new GameRunner.Condition() {
            public boolean holds() {
                return GameScreen.trackActive;
            }
        });
        assertTrue("the area after the checkpoint starts its track", GameScreen.trackActive);
        assertEquals(40, GameScreen.activeSprite.type);
        GameRunner.waitFor("the message box", new GameRunner.Condition() {
            public boolean holds() {
                // Waits for the box and for at least 16 cursor frames, so the cursor is drawn
                // before its sheet is checked.
                return GameScreen.boxShown && GameScreen.boxCursorFrames >= 16;
            }
        }, 5000);
        assertTrue("keys locked", Assets.blockTimer != 0);
        assertTrue(GameScreen.cinematicMode);
        assertTrue(GameScreen.boxPages[0].indexOf(GameEngine.getText(233)) >= 0);
        assertNotNull("the cursor", GameScreen.boxCursor.sheet);
        // This key press lets the track go on past its message box.
        GameRunner.press(-5);
        GameRunner.waitFor("the end of the track", new GameRunner.Condition() {
            public boolean holds() {
                return !GameScreen.trackActive && GameScreen.activeSprite == null;
            }
        }, 10000);
        assertFalse(GameScreen.cinematicMode);
        int x = Sprite.player.x;
        GameRunner.screen().keyPressed(-4);
        Thread.sleep(500);
        GameRunner.screen().keyReleased(-4);
        // Holding the key for half a second must move the player more than 10 << 8 = 2560 units,
        // which fails while the keys stay locked.
        assertTrue("the keys work again", Sprite.player.x > x + (10 << 8));
        GameRunner.quitLevel();
    }
}
