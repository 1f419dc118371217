// GameListener: layout constants (y positions on the 400x240 back buffer) shared by GameScreen's drawing and touch code.
interface GameListener {
    // Results panel (filled 50..190): frame 2 at TOP_Y, frame 3 at BOTTOM_Y - 20, the same 120/160 pair
    // that the loading panel uses (the loading screen: screenHeight/2 and screenHeight/2 + 40).
    int TOP_Y = 120;
    int BOTTOM_Y = 180;
    // Text y of rows 0 and 1 of the two-row options screen; the row frame is drawn at MENU_ROW_Y[j] - 12 and
    // touch rows are 40 px apart. Same as drawList(g, 124) with two rows (frame at y - 10, text at y + 2).
    int[] MENU_ROW_Y = {106, 146};
    // Yes/no dialog (panel centred on y 120): frame 2 and frame 3, the same pair as above.
    int DIALOG_FRAME_Y = 120;
    int DIALOG_DIVIDER_Y = 160;
}
