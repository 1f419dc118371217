import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
    @Test
    public void answeringTheSoundPromptLeadsToTheTitleList() throws Exception {
        GameRunner.toTitle();
        assertEquals(6, GameScreen.screenState);
        // 93 (continue) only with a current level, 155 (records) only with an item collected
        int[] expected = GameScreen.currentLevel >= 0 ? new int[] {93, 69, 74, 75, 77, 79} : new int[] {69, 74, 75, 77, 79};
        assertEquals(0, GameScreen.collectedMask & 1);
        assertEquals(expected.length, GameScreen.menuItemCount);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], GameScreen.menuItems[i] & 0xfffffff);
        }
    }
}
