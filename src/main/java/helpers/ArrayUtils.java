package helpers;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** Reverses the array in place; null is left alone. */
    public static <T> void reverse(T[] array) {
        if (array == null) return;
        for (int i = 0, j = array.length - 1; i < j; i++, j--) {
            T item = array[i];
            array[i] = array[j];
            array[j] = item;
        }
    }
}
