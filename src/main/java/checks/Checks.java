package checks;

/** Plain argument checks. */
public class Checks {

    public static boolean isNotNull(Object value) {
        return value != null;
    }
}
