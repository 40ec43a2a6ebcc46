package ru.zenrenix.taxophone.view.view.main_menu;

/** What MainMenuDragAnimator reports to the menu as the finger drags it. */
public interface MainMenuCallback {
    void onMenuOpened();

    void expandMenu();

    void collapseMenu();

    void resetToMainScreen();
}
