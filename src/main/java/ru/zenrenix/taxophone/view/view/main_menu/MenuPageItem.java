package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/** A page of the menu's pager. */
public abstract class MenuPageItem extends BaseView {

    public MenuPageItem(Context context) {
        super(context);
    }
}
