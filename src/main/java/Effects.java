// Level effects: effects are plain level objects (Sprite), so there is no separate list to empty.
public class Effects {
    static void clear() {
    }
}
