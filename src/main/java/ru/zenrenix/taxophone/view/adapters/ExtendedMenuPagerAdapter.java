/*
 * Builds and serves the pages of a menu pager whose content depends on three switches read from
 * singletons: a requirements list, a payment options page and a pre-order page. The constructor
 * fills the inherited page list once, placing pages at indices that updatePageState prepares, and
 * instantiateItem later maps pager positions onto those same indices. releasePages tears down only
 * the pre-order page, and skips even that while the current order is a pre-order.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.ViewGroup;

import app.payment.PaymentManager;
import ordering.OrderManager;

import ordermodels.ActiveOrder;
import requirements.RequirementsProvider;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuPageItem;
import ru.zenrenix.taxophone.view.view.main_menu.MenuOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;

public class ExtendedMenuPagerAdapter extends MenuPagerAdapter {

    public ExtendedMenuPagerAdapter(Context context, MenuOptionsView.MenuOptionsListener menuOptionsListener, MenuSelectRequirementsListView.RequirementsListener requirementsListener,
                                    MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        // Pages are created only when the inherited list is still empty; otherwise the existing
        // pages are kept and the listeners passed to this constructor are not attached to
        // anything.
        if(pages.isEmpty()) {

            // Must run before the insertions below, which use currentIndex and pageState as insert
            // positions.
            updatePageState();

            final boolean isCashlessNotBlocked = PaymentManager.getInstance().isCashlessNotBlocked();
            final boolean isRequirementsEnabled = RequirementsProvider.getInstance().isRequirementsEnabled();
            final boolean isPreOrderEnabled = OrderManager.getInstance().isPreOrderEnabled();

            // Insertion order matters: each add shifts later entries to the right, so the
            // requirements page goes in first at 0 and the other two pages are then placed at the
            // inherited indices relative to it.
            if(isRequirementsEnabled) {
                final MenuSelectRequirementsListView requirementsView = new MenuSelectRequirementsListView(context);
                requirementsView.setListener(requirementsListener);
                pages.add(0, requirementsView);
            }

            if (isCashlessNotBlocked) {
                final MenuOptionsView menuOptionsView = new MenuOptionsView(context);
                menuOptionsView.setListener(menuOptionsListener);
                pages.add(currentIndex, menuOptionsView);
            }

            if(isPreOrderEnabled) {
                final MenuSelectPreOrderView preOrderView = new MenuSelectPreOrderView(context);
                preOrderView.setListener(preOrderListener);
                pages.add(pageState, preOrderView);
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseView view;

        // Positions other than the three known indices fall back to the page at currentIndex.
        if(position == currentIndex){
            view = (BaseView) pages.get(currentIndex);
        }
        else if(position == firstPageIndex){
            view = (BaseView) pages.get(firstPageIndex);
        }
        else if(position == pageState){
            view = (BaseView) pages.get(pageState);
        }
        else {
            view = (BaseView) pages.get(currentIndex);
        }

        // The view itself is added to the container and returned as the key object for this
        // position.
        container.addView(view);

        return view;
    }

    @Override
    public void initPages() {

    }

    @Override
    public void releasePages() {
        final ActiveOrder activeOrder = OrderManager.getInstance().getOrderInfo();

        // While the active order is a pre-order, nothing is released and the pre-order page is
        // left untouched.
        if(activeOrder != null && activeOrder.isPreOrder()) return;
        if(pages == null || pages.isEmpty()) return;

        // Only the first pre-order page found is released; the loop returns right after it.
        for(MenuPageItem pageItem: pages){
            if(pageItem instanceof MenuSelectPreOrderView){
                final MenuSelectPreOrderView preOrderView = (MenuSelectPreOrderView) pageItem;
                preOrderView.releasePage();
                return;
            }
        }
    }
}
