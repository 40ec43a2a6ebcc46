package base;

/**
 * An action a screen hands to a view or its top bar (most often "back"): the view runs call().
 */
public interface ActionCallback {
    void call();
}
