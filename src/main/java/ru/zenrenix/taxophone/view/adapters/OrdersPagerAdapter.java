/*
 * Feeds a ViewPager with one OrderPage per order, keeping its own copy of the orders and a list of
 * the pages that exist. Pages are made by getItem or restored by the state pager; instantiateItem
 * hands each its order by position and records it, and destroyItem drops it from the record.
 * setOrders alone does not redraw, so the caller notifies the pager.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

import app.crew.Crew;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;

/** Pages of a special-transport bundle's orders, one a page: the car that serves it. */
public class OrdersPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * A copy, so later changes to the list passed to setOrders do not reach the pager.
     */
    private final List<JaldaToOrder> orders = new ArrayList<>();
    /**
     * Pages currently instantiated; getItem adds a new page, and the contains check in
     * instantiateItem keeps it from being listed twice.
     */
    private final List<OrderPage> fragments = new ArrayList<>();

    public OrdersPagerAdapter(FragmentManager fm) {
        // With this behavior only the shown page reaches RESUMED, and the others stay at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void clear() {
        orders.clear();
        fragments.clear();
    }

    public void setOrders(List<JaldaToOrder> orders) {
        this.orders.clear();
        if (orders != null) {
            this.orders.addAll(orders);
        }
    }

    /** The pages made so far. */
    public List<OrderPage> getFragments() {
        return fragments;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        OrderPage page = new OrderPage();
        page.order = orders.get(position);
        fragments.add(page);
        return page;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        OrderPage page = (OrderPage) super.instantiateItem(container, position);
        // The order is set again even on a restored page, whose field is not kept in its saved
        // state, and the page redraws if it already has a view.
        page.setOrder(orders.get(position));
        if (!fragments.contains(page)) {
            fragments.add(page);
        }
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page leaves the record before the state pager removes it, so getFragments lists only
        // live pages.
        fragments.remove(object);
        super.destroyItem(container, position, object);
    }

    /** One order's page: its car, or that none is assigned yet. */
    public static class OrderPage extends Fragment {
        private JaldaToOrder order;

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.list_item_bundle_order, container, false);
            showCrew(view);
            return view;
        }

        private void setOrder(JaldaToOrder order) {
            this.order = order;
            if (getView() != null) {
                // A page without a view yet gets its text later from onCreateView, which reads the
                // same field.
                showCrew(getView());
            }
        }

        /**
         * No order, or an order with no crew, shows the no-crew text; otherwise it shows the
         * crew's car label.
         */
        private void showCrew(View view) {
            ((TextView) view.findViewById(R.id.bundle_order_crew)).setText(order != null && order.getCrew() != null
                    ? new Crew(order.getCrew()).getCarLabel() : getString(R.string.bundles_status_no_crew));
        }

        /** The page stays shown but no longer resumed. */
        public void pause() {
            // Committing after the state is saved would throw, so in that case, or when the page
            // is detached, its lifecycle is left as it is.
            if (isAdded() && !getParentFragmentManager().isStateSaved()) {
                getParentFragmentManager().beginTransaction().setMaxLifecycle(this, Lifecycle.State.STARTED).commit();
            }
        }
    }
}
