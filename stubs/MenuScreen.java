// Stand-in for the outside "more games" portal screen (state 20): it shows nothing and ignores the pointer.
public class MenuScreen {
    static void press(int x, int y) {
    }

    static void release(int x, int y) {
    }

    static void drag(int x, int y) {
    }
}
