package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.zenrenix.taxophone.view.activities.MainActivity;
import session.SessionManager;

/** Reaches the main screen as a signed-in client does, and opens a screen from its side menu. */
public final class SideMenu {
    /** The main screen the last {@link #open} went through, and the screen it opened. */
    public static MainActivity main;
    public static ActivityController<? extends Activity> screen;

    /** Signs the phone in, starts the app from the launcher to the main screen and taps the item of its side menu. */
    public static <T extends Activity> T open(String phone, int item, Class<T> screen) throws Exception {
        signIn(phone);
        return open(item, screen);
    }

    /** Signs the phone in, in the stand-in's default city and company, and keeps them; returns its token. */
    public static String signIn(String phone) throws Exception {
        AppLauncher.signInInDefaultCity(phone);
        SessionManager.getInstance().saveSettings();
        return SessionManager.getInstance().getSessionId();
    }

    /** Starts the signed-in app from the launcher to the main screen and taps the item of its side menu. */
    public static <T extends Activity> T open(int item, Class<T> screen) throws Exception {
        main = (MainActivity) MainMenuTest.start(AppLauncher.run(1));
        return tap(item, screen);
    }

    /** Opens the side menu of the main screen by its button and taps the item; builds the screen it starts, if any. */
    public static <T extends Activity> T tap(int item, Class<T> screen) throws Exception {
        View row = main.findViewById(item);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START, false);   // as the last tap left it
        AppLauncher.waitFor(() -> {
            if (!drawer.isDrawerVisible(GravityCompat.START)) {
                main.findViewById(R.id.menu_button).performClick();
            } else if (drawer.isDrawerOpen(GravityCompat.START) && !row.isShown()) {
                drawer.closeDrawer(GravityCompat.START, false);   // the item waits for the client's account: open again
            }
            frame(drawer);
            return row.isShown();
        });
        AppLauncher.waitFor(() -> {
            frame(drawer);
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the screens the main screen started by itself
        }
        row.performClick();
        for (int i = 0; i < 100 && drawer.isDrawerVisible(GravityCompat.START); i++) frame(drawer);   // it slides closed
        if (screen == null) {
            return null;   // an item that opens no screen
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<T> opened = Robolectric.buildActivity(screen, next).setup();
        SideMenu.screen = opened;
        return opened.get();
    }

    /** A frame of the drawer's slide: Robolectric draws none. */
    private static void frame(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        drawer.computeScroll();
    }
}
