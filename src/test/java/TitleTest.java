import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
    @Test
    public void answeringTheSoundPromptLeadsToTheTitleList() throws Exception {
        GameRunner.toTitle();
        assertEquals(6, GameScreen.screenState);
        // no current level hides 93 (continue), no item hides 155 (records)
        int[] expected = {69, 74, 75, 77, 79};
        assertEquals(expected.length, GameScreen.menuItemCount);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], GameScreen.menuItems[i] & 0xfffffff);
        }
        // the prompt was answered with its default, "no": sound stays off
        assertFalse(GameScreen.soundEnabled);
    }
}
