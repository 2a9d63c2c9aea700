/*
 * Objects that belong to the current screen only. ScreenTransition empties the list while the
 * screen is covered, before the next screen starts; the sprite pool, which holds the hero, is
 * not this list.
 */
public final class ObjectList {
    public static Object[] items = new Object[16];

    public static int size = 0;

    public static final void remove(int index) {
        for (int i = index; i < size - 1; i++) {
            items[i] = items[i + 1];
        }
        size--;
        items[size] = null;
    }
}
