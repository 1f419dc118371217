// Stand-in: the one call site (P4, leaving the pause list) calls set(0, 0); its meaning is unknown, so it does nothing.
public class Overlay {
    static void set(int a, int b) {
    }
}
