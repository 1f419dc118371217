/*
 * Reaches the title and compares its list of text ids with the entries that the saved level and
 * the first collected item (mask bit 0) should add.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
    @Test
    public void answeringTheSoundPromptLeadsToTheTitleList() throws Exception {
        GameRunner.toTitle();
        assertEquals(6, GameScreen.screenState);
        // 93 (continue) only with a current level, 155 (records) only with the first item collected
        String expected = (GameScreen.currentLevel >= 0 ? "93 " : "") + "69 "
                + ((GameScreen.collectedMask & 1) != 0 ? "155 " : "") + "74 75 77 79 ";
        String list = "";
        for (int i = 0; i < GameScreen.menuItemCount; i++) {
            list += (GameScreen.menuItems[i] & 0xfffffff) + " ";
        }
        assertEquals(expected, list);
    }
}
