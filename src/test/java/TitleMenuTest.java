/*
 * Drives the title list's options, help, credits and exit screens and checks what each one does.
 * Sound is toggled and saved on leaving, help pages turn and wrap, the credits scroll faster while
 * down is held, and exit ends the MIDlet only on yes. Every test but the exit test returns to the
 * title, state 6; after exit, GameRunner.start boots the game again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void optionsTogglesSoundAndSavesItOnLeaving() throws Exception {
        GameRunner.toTitle();
        GameRunner.choose(74);
        GameRunner.waitForState(7, 3000);
        boolean before = GameScreen.soundEnabled;
        GameRunner.press(-4);
        assertEquals(!before, GameScreen.soundEnabled);
        GameRunner.press(-7);
        GameRunner.waitForState(6, 3000);
        // Byte 2 of the record saves the new setting, 1 for on and 0 for off.
        assertEquals(before ? 0 : 1, GameRunner.record()[2]);
    }

    @Test
    public void helpTurnsPagesAndGoesBackToTheTitle() throws Exception {
        GameRunner.toTitle();
        GameRunner.choose(75);
        GameRunner.waitForState(15, 3000);
        GameRunner.press(-4);
        GameRunner.press(-5);
        // Two forward turns from the first page, right and then fire, reach page 2.
        assertEquals(2, GameScreen.helpPage);
        GameRunner.press(-3);
        GameRunner.press(-3);
        GameRunner.press(-3);
        // From page 2, three turns back go to 1, then 0, and then wrap to 3.
        assertEquals("pages wrap from the first to the last", 3, GameScreen.helpPage);
        GameRunner.press(-7);
        GameRunner.waitForState(6, 3000);
    }

    @Test
    public void creditsShowTheVersionAndScrollFasterWithDown() throws Exception {
        GameRunner.toTitle();
        GameRunner.choose(77);
        GameRunner.waitForState(14, 3000);
        String text = "";
        for (int i = 0; i < GameScreen.textLines.length; i++) {
            text += GameScreen.textLines[i];
        }
        assertTrue(text, text.indexOf("1.0.0") >= 0);
        int y = GameScreen.creditsY;
        Thread.sleep(500);
        // creditsY falls as the text scrolls up, so a positive difference means scrolling.
        int slow = y - GameScreen.creditsY;
        GameRunner.screen().keyPressed(-2);
        // The 100 ms wait lets the faster speed take hold before the next sample starts.
        Thread.sleep(100);
        y = GameScreen.creditsY;
        Thread.sleep(500);
        int fast = y - GameScreen.creditsY;
        GameRunner.screen().keyReleased(-2);
        assertTrue(slow + " then " + fast, slow > 0 && fast > slow);
        GameRunner.press(-7);
        GameRunner.waitForState(6, 3000);
    }

    @Test
    public void exitAsksAndEndsTheMidletOnYes() throws Exception {
        GameRunner.toTitle();
        GameRunner.choose(79);
        // Answering no closes the prompt and keeps the MIDlet alive.
        GameRunner.answer(false);
        assertEquals(6, GameScreen.screenState);
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(GloftSOUN.instance));
        // yes ends the game on the frame the answer is given, with the prompt still up
        GameRunner.press(-5);
        GameRunner.waitFor("the prompt", new GameRunner.Condition() {
            public boolean holds() {
                return GameScreen.dialogVisible;
            }
        }, 3000);
        Thread.sleep(400);
        // Up moves from no to yes. This is done by hand because answer(true) would wait for the
        // prompt to close, and here the game ends with the prompt still up.
        GameRunner.press(-1);
        GameRunner.press(-5);
        GameRunner.waitFor("the MIDlet to be destroyed", new GameRunner.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletContext(GloftSOUN.instance) == null;
            }
        }, 3000);
    }
}
