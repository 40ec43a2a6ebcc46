package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;

import com.google.android.material.tabs.TabLayout;

import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The tabs over the order pages of a pre-order (requirements, payment, time). It shows only for a
 * pre-order; a tap on the time tab asks to switch the time.
 */
public class PreOrderView extends BaseView {

    public interface PreOrderViewListener {
        void togglePreOrderTime();
    }

    private static final int TIME_TAB = 2;

    private PreOrderViewListener listener;
    private final TabLayout tabs;
    private boolean tabSetting;

    public PreOrderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_pre_order_view, this, true);
        tabs = findViewById(R.id.menu_pre_order_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.menu_pre_order_tab_requirements));
        tabs.addTab(tabs.newTab().setText(R.string.menu_button_payment));
        tabs.addTab(tabs.newTab().setText(R.string.menu_pre_order_tab_time));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!tabSetting && tab.getPosition() == TIME_TAB && listener != null) listener.togglePreOrderTime();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    public void setListener(PreOrderViewListener listener) {
        this.listener = listener;
    }

    /** Only a pre-order shows the tabs. */
    public boolean needsDisplay() {
        return OrderManager.getInstance().isPreOrderRequired();
    }

    /** Marks the tab of the page shown, without reporting it. */
    public void setSelectedTab(int index) {
        TabLayout.Tab tab = tabs.getTabAt(index);
        if (tab == null) return;
        tabSetting = true;
        tab.select();
        tabSetting = false;
    }
}
