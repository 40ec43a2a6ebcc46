package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * The screens' side-menu host in the base chain: the drawer of the screen's layout, opened from
 * its menu button, and the restart its subclasses refine.
 */
public class MenuActivity extends LocaleAwareActivity {

    /** The screen the side menu is shown on. */
    public enum ScreenType {
        MAIN_ACTIVITY
    }

    protected DrawerLayout drawerLayout;
    protected View menuButton;
    /** What back does next instead of its default; null for the default. */
    protected Runnable pendingBackAction;
    protected ScreenType screenType;

    protected void setScreenType(ScreenType screenType) {
        this.screenType = screenType;
    }

    /**
     * Sets the screen's layout; its drawer (drawer_layout) opens from the menu button
     * (menu_button) and reports onDrawerOpened and onDrawerClosed.
     */
    protected void setContentLayout(int layoutRes) {
        setContentView(layoutRes);
        drawerLayout = findViewById(R.id.drawer_layout);
        menuButton = findViewById(R.id.menu_button);
        if (drawerLayout == null) return;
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
        if (menuButton != null) menuButton.setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
    }

    protected void onDrawerOpened() {
    }

    protected void onDrawerClosed() {
    }

    /** Closes what the screen shows over its map; a screen with such a menu overrides it. */
    protected void closeMenu() {
    }

    protected void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
    }

    protected void lockDrawerMenu() {
        if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    protected void unlockDrawerMenu() {
        if (drawerLayout != null) drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void restartApp() {
        InitialActivity.start(this);
        finish();
    }
}
