/*
 * Supplies the pages of the main menu pager: an optional payment options page followed by the main
 * menu page, both created once in the constructor. That layout leaves the main menu either alone
 * at index 0 or at index 1 behind the options page, and initPages and releasePages look for it in
 * exactly those two places to start or release it.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import app.payment.PaymentManager;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuOptionsView;

public class MainMenuPagerAdapter extends MenuPagerAdapter{

    public MainMenuPagerAdapter(Context context, MenuOptionsView.MenuOptionsListener menuOptionsListener, MainMenuView.MainMenuListener mainMenuListener){
        // Pages are built only into an empty inherited list, after updatePageState has run.
        if(pages.isEmpty()) {

            updatePageState();

            final boolean isCashlessNotBlocked = PaymentManager.getInstance().isCashlessNotBlocked();
            if(isCashlessNotBlocked) {
                final MenuOptionsView menuOptionsView = new MenuOptionsView(context);
                menuOptionsView.setListener(menuOptionsListener);
                // Inserted at the front so that the main menu, appended afterwards, ends up last.
                pages.add(0, menuOptionsView);
            }

            final MainMenuView mainMenuView = new MainMenuView(context);
            mainMenuView.setListener(mainMenuListener);

            pages.add(mainMenuView);
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseView view;
        // In each branch the index read equals position, so the page returned is the one at
        // pages.get(position).
        if(position == currentIndex){
            view = (BaseView) pages.get(currentIndex);
        }
        else if(position != firstPageIndex){
            view = (BaseView) pages.get(position);
        }
        else {
            view = (BaseView) pages.get(firstPageIndex);
        }

        container.addView(view);

        return view;
    }

    @Override
    public void initPages() {
        if(pages.isEmpty()) return;

        MainMenuView mainMenuView;
        // Matches the two layouts the constructor produces: with cashless allowed, pages is
        // [options, main menu] and the main menu is taken from index 1; any other layout skips
        // initialisation.
        if(pages.size() == 2 && pages.get(1) instanceof MainMenuView){
            mainMenuView = (MainMenuView) pages.get(1);
        }
        else if(pages.size() == 1 && pages.get(0) instanceof MainMenuView){
            mainMenuView = (MainMenuView) pages.get(0);
        }
        else {
            return;
        }

        mainMenuView.initPage();
    }

    @Override
    public void releasePages() {
        if(pages.isEmpty()) return;

        MainMenuView mainMenuView;
        // Same lookup as initPages, but the main menu page found is released instead of started.
        if(pages.size() == 2 && pages.get(1) instanceof MainMenuView){
            mainMenuView = (MainMenuView) pages.get(1);
        }
        else if(pages.size() == 1 && pages.get(0) instanceof MainMenuView){
            mainMenuView = (MainMenuView) pages.get(0);
        }
        else {
            return;
        }

        mainMenuView.releasePage();
    }
}
