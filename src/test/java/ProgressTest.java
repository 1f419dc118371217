/*
 * Makes progress in the first level and then checks what the title does with it. Choosing a new
 * game asks prompt 89, and answering no keeps the save. The reset in the options clears the record
 * bytes and drops continue from the title list.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest {
    @Test
    public void newGameOverProgressAsksAndNoKeepsIt() throws Exception {
        GameRunner.makeProgress();
        // With a level saved, continue (93) heads the list.
        assertEquals(93, GameScreen.menuItems[0] & 0xfffffff);
        GameRunner.choose(69);
        assertEquals(89, GameScreen.dialogId);
        GameRunner.answer(false);
        assertEquals(6, GameScreen.screenState);
        assertEquals(0, GameScreen.currentLevel);
        // Byte 7 still holds level 0, and the reset test below shows it becomes -1 once cleared.
        assertEquals(0, GameRunner.record()[7]);
    }

    @Test
    public void resetFromOptionsClearsTheSavedProgress() throws Exception {
        GameRunner.makeProgress();
        GameRunner.choose(74);
        GameRunner.waitForState(7, 3000);
        GameRunner.press(-2);
        // Down moves from row 0 to row 1, the row that asks prompt 89.
        assertEquals(1, GameScreen.optionRow);
        GameRunner.press(-5);
        assertEquals(89, GameScreen.dialogId);
        GameRunner.answer(true);
        assertEquals(GameEngine.getText(90), GameScreen.dialogText);
        byte[] record = GameRunner.record();
        assertEquals(-1, record[7]);
        assertEquals(0, record[8]);
        assertEquals(0, record[9]);
        // no time attack level chosen: -1, and the boot's load step reads it back as -1, not 255
        assertEquals(-1, record[202]);
        // loadRecords is private, so reflection calls it to read the just-written bytes back.
        java.lang.reflect.Method load = GameScreen.class.getDeclaredMethod("loadRecords");
        load.setAccessible(true);
        load.invoke(null);
        assertEquals(-1, GameScreen.timeAttackLevel);
        GameRunner.answer(false);
        GameRunner.press(-7);
        GameRunner.waitForState(6, 3000);
        // The bits above 0xfffffff are masked off so only the text id is compared.
        assertEquals("continue is gone", 69, GameScreen.menuItems[0] & 0xfffffff);
    }
}
