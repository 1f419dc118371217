import static org.junit.Assert.*;

import org.junit.Test;

public class TouchAndCheatTest {
    @Test
    public void tappingAListRowPicksIt() throws Exception {
        GameRunner.toTitle();
        while (GameScreen.menuSelection > 0) {
            GameRunner.press(-1);
        }
        // the rows sit 40 px apart around y 124; the second row is options when nothing is saved
        int row = GameScreen.currentLevel >= 0 ? 2 : 1;
        assertEquals(74, GameScreen.menuItems[row] & 0xfffffff);
        GameRunner.tap(200, 86 + row * 40);
        GameRunner.waitForState(7, 3000);
        GameRunner.tap(370, 228);
        GameRunner.waitForState(6, 3000);
    }

    @Test
    public void codeSevenSevenOpensEveryLevelAndAWrongCodeNothing() throws Exception {
        GameRunner.toTitle();
        int before = GameScreen.cheatBits;
        GameRunner.type("12");
        assertEquals(before, GameScreen.cheatBits);
        GameRunner.type("77");
        assertEquals(before ^ 32, GameScreen.cheatBits);
        if ((GameScreen.cheatBits & 32) != 0) {
            assertEquals(7, GameScreen.unlockedLevel);
            assertEquals(127, GameScreen.collectedMask);
            GameRunner.type("77");
        }
        assertEquals(before & ~32, GameScreen.cheatBits);
    }

    @Test
    public void hidingTheGameDuringPlayComesBackInThePauseMenu() throws Exception {
        GameRunner.play();
        GameRunner.screen().hideNotify();
        // a frame that the loop asked for just before is still drawn
        Thread.sleep(100);
        int frames = GameScreen.stateFrameCount;
        Thread.sleep(300);
        assertEquals("the loop is paused", frames, GameScreen.stateFrameCount);
        GameRunner.screen().showNotify();
        GameRunner.waitForState(11, 3000);
        GameRunner.press(-5);
        GameRunner.waitForState(13, 3000);
        GameRunner.quitLevel();
    }

    @Test
    public void theOverlayButtonsInPlayActAsKeysUntilTheFingerLifts() throws Exception {
        GameRunner.play();
        // the player lands on the floor first
        Thread.sleep(1500);
        int y = Sprite.player.y;
        // the jump button ('5') sits right of the play area, at (335, 145)
        GameRunner.screen().pointerPressed(240 - 145, 335);
        Thread.sleep(150);
        assertTrue("jumping", Sprite.player.y < y);
        GameRunner.screen().pointerReleased(240 - 145, 335);
        Thread.sleep(150);
        assertEquals("nothing stays held", 0, GameScreen.mKeysHeld);
        // the pause button (the back key) at the top left
        GameRunner.tap(29, 23);
        GameRunner.waitForState(11, 3000);
        GameRunner.choose(94);
        GameRunner.waitForState(13, 3000);
        // back in play the pause button is up again: the next touch sends only its own key ('5')
        int at = GameScreen.digitCount;
        GameRunner.tap(335, 145);
        assertEquals(5, GameScreen.enteredDigits[at]);
        assertEquals((at + 1) % GameScreen.enteredDigits.length, GameScreen.digitCount);
        GameRunner.quitLevel();
    }
}
