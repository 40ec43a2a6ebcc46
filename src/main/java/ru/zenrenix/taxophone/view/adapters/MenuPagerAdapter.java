/*
 * Base for ViewPager adapters whose pages are views held in the pages list, filled by subclasses
 * in initPages and torn down in releasePages. currentIndex points into pages and drives the show
 * and hide calls, which reach only pages that are MenuOptionsView. updatePageState sets
 * currentIndex, firstPageIndex and pageState from payment, requirements and order flags read from
 * their singletons.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;

import ordering.OrderManager;
import app.payment.PaymentManager;

import requirements.RequirementsProvider;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuOptionsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuPageItem;

public abstract class MenuPagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    public int currentIndex;
    public int firstPageIndex;
    public int pageState;
    protected List<MenuPageItem> pages = new ArrayList<>();

    public abstract void initPages();

    public abstract void releasePages();

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are plain views, so destroying one only detaches it; the identity check in
        // isViewFromObject likewise means instantiateItem must return the page view itself.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    void updatePageState() {
        boolean isDialerBlocked = PaymentManager.getInstance().isCashlessNotBlocked();
        boolean isRemotePageEnabled = RequirementsProvider.getInstance().isRequirementsEnabled();
        // In both branches pageState counts how many of isDialerBlocked and isRemotePageEnabled
        // are true: 0, 1 or 2.
        boolean isOrderFirst = OrderManager.getInstance().isOrderFirst();
        //В зависимости от состояния меню и порядка страниц
        //вычисляются firstPageIndex, currentIndex и pageState.
        if (isOrderFirst) {
            firstPageIndex = 0;
            // Example: order first, remote page enabled and the cashless flag true give
            // firstPageIndex 0, currentIndex 1 and pageState 2.
            currentIndex = isRemotePageEnabled ? 1 : 0;
            if (isDialerBlocked) {
                pageState = isRemotePageEnabled ? 2 : 1;
            } else {
                pageState = isRemotePageEnabled ? 1 : 0;
            }
        } else {
            currentIndex = 0;
            // Example: order not first, the cashless flag true and remote page disabled give
            // currentIndex 0, firstPageIndex 1 and pageState 1.
            firstPageIndex = isDialerBlocked ? 1 : 0;
            if (isDialerBlocked) {
                pageState = isRemotePageEnabled ? 2 : 1;
            } else {
                pageState = isRemotePageEnabled ? 1 : 0;
            }
        }
    }

    public List<MenuPageItem> getPages() {
        return pages;
    }

    public void showCurrentPage() {
        // This does nothing unless isCashlessNotBlocked is true, and it has no size check, so
        // currentIndex must already lie within pages.
        if (pages == null || pages.isEmpty() || !PaymentManager.getInstance().isCashlessNotBlocked()) {
            return;
        }

        BaseView currentPage = pages.get(currentIndex);
        if (currentPage instanceof MenuOptionsView) {
            MenuOptionsView optionsView = (MenuOptionsView) currentPage;
            optionsView.onShow();
        }
    }

    public void hideCurrentPage() {
        if (pages == null || pages.isEmpty() || pages.size() <= currentIndex) {
            return;
        }

        BaseView currentPage = pages.get(currentIndex);
        if (currentPage instanceof MenuOptionsView) {
            MenuOptionsView optionsView = (MenuOptionsView) currentPage;
            optionsView.onHide();
        }
    }

    public void showPageIfLoaded() {
        // Same as showCurrentPage without the payment check; an empty list also returns here,
        // since size 0 is never above a non-negative currentIndex.
        if (pages == null || pages.size() <= currentIndex) {
            return;
        }

        BaseView page = pages.get(currentIndex);
        if (page instanceof MenuOptionsView) {
            ((MenuOptionsView) page).onShow();
        }
    }

    public void refreshPages() {
        if (pages == null || pages.isEmpty()) {
            return;
        }

        for (MenuPageItem page : pages) {
            if (page != null) {
                page.refresh();
            }
        }
    }
}
