/*
 * Boots the game once, checks from the recorded states that the splash, the loader and the sound
 * prompt came in that order, and checks that the fonts, the menu sheet and the prompt text are
 * ready.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {
    @Test
    public void startsThroughSplashAndLoaderToTheSoundPrompt() throws Exception {
        GameRunner.start();
        GameRunner.waitFor("the sound prompt", new GameRunner.Condition() {
            public boolean holds() {
                return GameRunner.statesSeen.contains(new Integer(3));
            }
        }, 40000);
        // state 1 lasts one frame; the splash (2) runs its 24 s, then the loader (4), then the prompt (3)
        int splash = GameRunner.statesSeen.indexOf(new Integer(2));
        int loader = GameRunner.statesSeen.indexOf(new Integer(4));
        int prompt = GameRunner.statesSeen.indexOf(new Integer(3));
        // indexOf gives each state's first sighting, and a state that was never seen gives -1, so
        // a missing loader fails the test at splash < loader.
        assertTrue("states seen: " + GameRunner.statesSeen, splash >= 0 && splash < loader && loader < prompt);
        assertNotNull("font loaded", GameScreen.fonts[0]);
        assertNotNull("menu sheet loaded", GameScreen.menuSheet);
        assertEquals("Enable sound?", GameEngine.getText(51));
    }
}
