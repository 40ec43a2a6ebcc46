/*
 * Holds a ViewPager of crew-type pages together with a TabLayout given from outside, whose
 * visibility follows the page count. initViews inflates the pager and installs a CrewTypesAdapter;
 * it must run before updateViews or hasAvailableCrewTypes, which read adapter. A subclass fills
 * the adapter with setItems and then calls updateViews, which rebuilds every page and shows the
 * tabs only for two pages or more. hintListener, selectedIndex and selectedCrewType are held here
 * for subclasses to use.
 */
package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import hints.SpecialTransportHint;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * A menu page that pages through crew types, one page a type, with the caller's tabs as its
 * indicator; subclasses decide what the page shown means.
 */
public abstract class BaseMenuView extends BaseView {

    public interface Listener {
        void showHint(SpecialTransportHint hint);
    }

    protected Listener hintListener;
    protected ViewPager pager;
    protected TabLayout tabLayout;
    /**
     * Null until initViews runs.
     */
    protected CrewTypesAdapter adapter;
    /** The page remembered when the menu was shown, -1 when none. */
    protected int selectedIndex = -1;
    protected CrewType selectedCrewType;

    public BaseMenuView(Context context) {
        super(context);
    }

    protected void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_crew_types_view, this, true);
        pager = findViewById(R.id.crew_types_pager);
        adapter = new CrewTypesAdapter();
        pager.setAdapter(adapter);
    }

    public void setListener(Listener listener) {
        hintListener = listener;
    }

    public void setIndicator(TabLayout tabLayout) {
        this.tabLayout = tabLayout;
    }

    /** Runs each time the menu shows this page. */
    public void onMenuShown() {
    }

    public void updateViews() {
        // The pages are rebuilt before the tab visibility is judged from the same item count.
        adapter.refresh();
        updateTabs();
    }

    /** The tabs show only when there is more than one page to switch between. */
    protected void updateTabs() {
        if (tabLayout != null) {
            // With zero or one crew type the tab strip is hidden.
            tabLayout.setVisibility(adapter.getCount() > 1 ? VISIBLE : GONE);
        }
    }

    protected boolean hasAvailableCrewTypes() {
        for (CrewType crewType : adapter.items) {
            // Null entries are skipped; one available type is enough.
            if (crewType != null && crewType.isAvailable()) return true;
        }
        return false;
    }

    /** One page a crew type: its name. */
    protected static class CrewTypesAdapter extends PagerAdapter {
        private final List<CrewType> items = new ArrayList<>();

        /**
         * The given list is copied into this adapter's own list. ViewPager needs
         * notifyDataSetChanged (refresh) after this before it lays out again, or it throws on the
         * changed count.
         */
        public void setItems(List<CrewType> crewTypes) {
            items.clear();
            items.addAll(crewTypes);
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        public CrewType getItem(int position) {
            // An out-of-range position, such as a selectedIndex of -1, gives null instead of
            // throwing.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            TextView page = (TextView) LayoutInflater.from(container.getContext())
                    .inflate(R.layout.list_item_menu_crew_type, container, false);
            // ViewPager asks only for positions below getCount, so this lookup stays in range.
            CrewType crewType = items.get(position);
            page.setText(crewType.getName());
            // An unavailable type still gets its page, shown disabled.
            page.setEnabled(crewType.isAvailable());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the TextView returned by instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's view is its own key object.
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes each notifyDataSetChanged drop and rebuild all pages, so
            // renamed, reordered or newly unavailable types show at once, at the cost of inflating
            // every page again.
            return POSITION_NONE;
        }
    }
}
