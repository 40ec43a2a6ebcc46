package ru.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.order.OrderDataCache;
import auth.AuthProvider;
import clients.ClientInfoProvider;
import company.Company;
import feedback.FeedbackType;
import ordersettings.OrderSettings;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import ru.zenrenix.taxophone.ui.add_card.AddCardActivity;
import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.ui.bundles_history.BundlesHistoryActivity;
import ru.zenrenix.taxophone.ui.family.FamilyActivity;
import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import ru.zenrenix.taxophone.ui.feedbacks.views.FeedbackItemView;
import ru.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity;
import ru.zenrenix.taxophone.ui.guides.GuidesActivity;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import ru.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangActivity;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionManager;
import special_transport.JaldaToProvider;

/**
 * The screens' side-menu host in the base chain: a DrawerLayout at the root of the screen's layout
 * is the side menu, opened by the menu button; declares the restart its subclasses refine.
 */
public class MenuActivity extends LocaleAwareActivity {

    /** The screens the side menu knows. */
    public enum ScreenType {
        MAIN_ACTIVITY, OTHER
    }

    protected DrawerLayout drawerLayout;
    protected View menuButton;
    /** Run by the next back press instead of the default one; null for none. */
    protected Runnable pendingBackAction;
    private ScreenType screenType = ScreenType.OTHER;

    protected void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
    }

    /** Shows the layout; its root DrawerLayout, when it has one, becomes the side menu. */
    protected void setContentLayout(@LayoutRes int layoutId) {
        setContentView(layoutId);
        View root = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        drawerLayout = root instanceof DrawerLayout ? (DrawerLayout) root : null;
        menuButton = findViewById(R.id.menu_button);
        if (drawerLayout != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(view -> {
                updateMenuHeader();
                drawerLayout.openDrawer(GravityCompat.START);
            });
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    MenuActivity.this.onDrawerOpened();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    MenuActivity.this.onDrawerClosed();
                }
            });
            bindSideMenu();
        }
    }

    /** Each item of the side menu starts its screen; an item the company or client doesn't allow is hidden. */
    private void bindSideMenu() {
        bindItem(R.id.side_menu_profile, true, () -> UserInfoActivity.start(this));
        bindItem(R.id.side_menu_history, true, () -> OrdersHistoryActivity.start(this, false, createOrdersHistoryListener()));
        bindItem(R.id.side_menu_favorites, true, () -> FavoriteActivity.start(this));
        bindItem(R.id.side_menu_family, true, () -> FamilyActivity.start(this, this::onChildScreenClosed));
        bindItem(R.id.side_menu_cards, OrderSettings.isCardPaymentEnabled(), () -> AddCardActivity.start(this, null));
        bindItem(R.id.side_menu_sharing, OrderSettings.isSharingEnabled(),
                () -> SharingActivity.launch(this, SharingActivity.StartMode.MENU, this::onChildScreenClosed));
        bindItem(R.id.side_menu_guides, true, () -> GuidesActivity.start(this, false));
        bindItem(R.id.side_menu_news, true, () -> NewsActivity.start(this, false, -1, -1, false));
        bindItem(R.id.side_menu_tariffs, true, () -> TariffsActivity.start(this));
        bindItem(R.id.side_menu_agreement, true, () -> AgreementActivity.start(this));
        bindItem(R.id.side_menu_language, true, () -> SelectLangActivity.Launcher.launch(this));
        bindItem(R.id.side_menu_privacy, true, () -> PrivacyPolicyActivity.start(this, 0));
        findViewById(R.id.side_menu_support).setOnClickListener(view -> toggleSupportRows());
        bindItem(R.id.side_menu_bundles_history, true, () -> BundlesHistoryActivity.start(this));
        bindItem(R.id.side_menu_become_driver, true, this::onBecomeDriverClick);
        updateMenuHeader();
    }

    /** The support item unfolds a row per way the company is reached: a call, an e-mail. */
    private void toggleSupportRows() {
        ViewGroup rows = findViewById(R.id.side_menu_support_rows);
        rows.removeAllViews();
        if (rows.getVisibility() == View.VISIBLE) {
            rows.setVisibility(View.GONE);
            return;
        }
        Company company = SessionManager.getInstance().getCompany();
        OrderDataCache cache = OrderDataCache.getInstance();
        addSupportRow(rows, FeedbackType.PHONE, Intent.ACTION_DIAL, "tel:", cache.getSupportContact(company));
        addSupportRow(rows, FeedbackType.MAIL, Intent.ACTION_SENDTO, "mailto:", cache.getSupportEmail(company));
        rows.setVisibility(View.VISIBLE);
    }

    private void addSupportRow(ViewGroup rows, FeedbackType type, String action, String scheme, String contact) {
        if (contact == null) {
            return;
        }
        FeedbackItemView row = new FeedbackItemView(this, null);
        row.setFeedbackType(type);
        row.updateView();
        row.setListener(() -> {
            closeDrawer();
            startActivity(new Intent(action, Uri.parse(scheme + contact)));
        });
        rows.addView(row);
    }

    private void bindItem(int id, boolean shown, Runnable open) {
        View item = findViewById(id);
        item.setVisibility(shown ? View.VISIBLE : View.GONE);
        item.setOnClickListener(view -> {
            closeDrawer();
            open.run();
        });
    }

    /**
     * The menu button shows whether the client is signed in; the side menu's header shows the
     * client, and the items that depend on the client's account follow it.
     */
    protected void updateMenuHeader() {
        if (menuButton != null) {
            menuButton.setActivated(AuthProvider.getInstance().isAuthorized());
        }
        if (drawerLayout == null) {
            return;
        }
        ClientInfo client = ClientInfoProvider.getInstance().getClientInfo();
        ((TextView) findViewById(R.id.side_menu_name)).setText(client != null ? client.getName() : null);
        ((TextView) findViewById(R.id.side_menu_phone)).setText(client != null ? client.getPhone() : null);
        bindItem(R.id.side_menu_balance, client != null && client.canFillBalance(),
                () -> FundsFillingActivity.start(this, this::onChildScreenClosed));
        bindItem(R.id.side_menu_bundles, JaldaToProvider.getInstance().hasOrderBundles(), () -> BundlesStatusActivity.start(this));
    }

    protected void lockDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void unlockDrawerMenu() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    protected void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /** Brings a screen that shows again up to date with the session: the side menu's header. */
    protected void updateScreen() {
        updateMenuHeader();
    }

    /** Hooks of the side menu for the screen that hosts it. */
    protected void onDrawerOpened() {
    }

    protected void onDrawerClosed() {
    }

    protected void onMenuShown() {
    }

    protected void onCardAdded() {
    }

    protected void onPaymentMethodsChanged() {
    }

    protected void onPaymentSettingsChanged() {
    }

    protected void onBecomeDriverClick() {
    }

    protected void onChildScreenClosed() {
    }

    protected void onLocationSearchFinished() {
    }

    protected void onPreOrderChanged() {
    }

    protected void closeMenu() {
        closeDrawer();
    }

    /** Told when the order history opened from the side menu closes; null for none. */
    protected OrdersHistoryActivity.CloseCallback createOrdersHistoryListener() {
        return null;
    }

    protected void restartApp() {
        InitialActivity.start(this);
        finish();
    }
}
