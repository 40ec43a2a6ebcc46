package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The container the main menu's panels are placed in. */
public class MainMenuContainerView extends BaseView {

    public MainMenuContainerView(Context context) {
        super(context);
    }
}
