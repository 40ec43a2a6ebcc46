package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import auth.AuthProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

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
            menuButton.setOnClickListener(view -> drawerLayout.openDrawer(GravityCompat.START));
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
        }
    }

    /** The menu button shows whether the client is signed in. */
    protected void updateMenuHeader() {
        if (menuButton != null) {
            menuButton.setActivated(AuthProvider.getInstance().isAuthorized());
        }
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

    protected void restartApp() {
        InitialActivity.start(this);
        finish();
    }
}
