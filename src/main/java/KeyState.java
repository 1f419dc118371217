// Stand-in: the one call site (P3, the jump button's badge) reads `pressed`; its meaning is unknown, so it stays 0.
public class KeyState {
    static int pressed;
}
