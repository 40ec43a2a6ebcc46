package ru.zenrenix.taxophone.view.view.main_menu;

/** What MainMenuDragAnimator reports to the menu as the finger drags it. */
public interface MainMenuCallback {
    void onDragStarted();

    void onMoveUp();

    void onMoveDown();

    void onMoveDownToPrePosition();
}
