package ru.zenrenix.taxophone.view.view.base;

/** A layout whose drag state (taking its children's touches or not) can be switched. */
public interface DragStateLayout {

    /** Held by the main menu for changes of that drag state; nothing is called on it yet. */
    interface Listener {
    }
}
