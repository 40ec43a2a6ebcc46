/*
 * Wraps a CustomViewPager that holds the order pages built by ExtendedMenuPagerAdapter, and
 * reports page changes to the listener. setPageListeners must run first: until then the adapter is
 * null, and the paging, refresh and back methods do nothing. The default page is the options page
 * when there is one, else the first page, and both scrollToStart and back return to it. Scrolling
 * is enabled only when the work mode is FULL and the caller also asks for it.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import ru.zenrenix.taxophone.view.adapters.ExtendedMenuPagerAdapter;
import ru.zenrenix.taxophone.view.view.CustomViewPager;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The menu's order pages (requirements, order options, pre-order time) in a pager. In the fast
 * work mode only the current page shows and the pager doesn't scroll.
 */
public class OrderPagerView extends BaseView {

    public enum WorkMode {
        FAST,
        FULL
    }

    public interface OrderPagerListener {
        void onPagerPageSelected(int position);

        void enablePagerScroll();

        void setPagerState(boolean state);
    }

    /** The order pages, with where each kind of page stands (-1 when it is left out). */
    public static class OrderPagesAdapter extends ExtendedMenuPagerAdapter {
        public int defaultPage;
        /**
         * Each index stays -1 when no page of that type is found; a later match of the same type
         * overwrites an earlier one.
         */
        public int requirementsPageIndex = -1;
        public int paymentPageIndex = -1;
        public int preOrderPageIndex = -1;

        OrderPagesAdapter(Context context, MenuOptionsView.MenuOptionsListener optionsListener,
                          MenuSelectRequirementsListView.RequirementsListener requirementsListener,
                          MenuSelectPreOrderView.PreOrderListener preOrderListener) {
            super(context, optionsListener, requirementsListener, preOrderListener);
            for (int i = 0; i < pages.size(); i++) {
                MenuPageItem page = pages.get(i);
                if (page instanceof MenuSelectRequirementsListView) requirementsPageIndex = i;
                else if (page instanceof MenuOptionsView) paymentPageIndex = i;
                else if (page instanceof MenuSelectPreOrderView) preOrderPageIndex = i;
            }
            // For example, with the pages requirements, options and pre-order, paymentPageIndex is
            // 1 and the pager opens there; with no options page it opens at 0.
            defaultPage = paymentPageIndex >= 0 ? paymentPageIndex : 0;
        }
    }

    private OrderPagerListener listener;
    private final CustomViewPager pager;
    private OrderPagesAdapter adapter;
    private WorkMode workMode = WorkMode.FULL;

    public OrderPagerView(Context context) {
        super(context);
        pager = new CustomViewPager(context);
        pager.setId(generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (listener != null) listener.onPagerPageSelected(position);
            }
        });
    }

    public void setListener(OrderPagerListener listener) {
        this.listener = listener;
    }

    /** Builds the pages once, with the listeners the pages report to. */
    public void setPageListeners(MenuOptionsView.MenuOptionsListener optionsListener,
                                 MenuSelectRequirementsListView.RequirementsListener requirementsListener,
                                 MenuSelectPreOrderView.PreOrderListener preOrderListener) {
        adapter = new OrderPagesAdapter(getContext(), optionsListener, requirementsListener, preOrderListener);
        pager.setAdapter(adapter);
        // Passing false jumps to the default page without a scroll animation.
        pager.setCurrentItem(adapter.defaultPage, false);
    }

    /** Shown, the pager asks the menu, which builds it still, to let it scroll. */
    @Override
    protected void onViewReady() {
        if (listener != null) listener.enablePagerScroll();
    }

    public OrderPagesAdapter getPagerAdapter() {
        return adapter;
    }

    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        // Setting FAST locks the pager, and setScrollable(true) cannot unlock it until the mode is
        // FULL again.
        setScrollable(workMode == WorkMode.FULL);
    }

    public void setScrollable(boolean scrollable) {
        pager.setScrollable(scrollable && workMode == WorkMode.FULL);
    }

    public void setSelectedPage(int page) {
        // Out-of-range pages, and calls made before the pages exist, are ignored.
        if (adapter != null && page >= 0 && page < adapter.getCount()) pager.setCurrentItem(page, true);
    }

    public void scrollToStart() {
        if (adapter != null) pager.setCurrentItem(adapter.defaultPage, false);
    }

    public void refreshPages() {
        if (adapter != null) adapter.refreshPages();
    }

    public void updatePages() {
        // updatePages only notifies the pager that the pages changed, while updateView delegates
        // to the adapter's refreshPages.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void updateView() {
        refreshPages();
    }

    /** Back goes to the default page first; true when it did. */
    public boolean onBackPressed() {
        // For example, on the pre-order page the first back scrolls to the options page and is
        // consumed; a second back returns false.
        if (adapter != null && pager.getCurrentItem() != adapter.defaultPage) {
            pager.setCurrentItem(adapter.defaultPage, true);
            return true;
        }
        return false;
    }
}
