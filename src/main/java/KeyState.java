// Stand-in: GameScreen reads `pressed` once, to pick the badge of the jump button in play (bits 1 or 4 give badge 3);
// nothing in the code sets it and its meaning is unknown, so it stays 0.
public class KeyState {
    static int pressed;
}
