package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.zenrenix.taxophone.view.view.main_menu.AddressSelectionView;
import session.SessionManager;

/** The main screen's order menu, reached from the launcher after sign-in (J17-J22). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainMenuTest {
    /** Signs the phone in, then starts the app from the launcher and opens the main screen it reaches. */
    static Activity mainScreen(String phone) throws Exception {
        AppLauncher.signInInDefaultCity(phone);
        SessionManager.getInstance().saveSettings();
        Intent main = AppLauncher.run(1);
        Activity screen = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName())
                .asSubclass(Activity.class), main).setup().get();
        AppLauncher.waitFor(() -> ((ViewGroup) screen.findViewById(R.id.crew_types_view_container)).getChildCount() > 0);
        settle();
        relayout(screen);
        return screen;
    }

    /** A layout pass of the car classes' list, as the next frame on a device makes. */
    static void relayout(Activity screen) throws InterruptedException {
        screen.findViewById(R.id.recycler).requestLayout();
        settle();
    }

    /** Lets the backend's answers come in and the menu's animations end. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** J17: after sign-in the menu shows the addresses, the company's car classes and the order button. */
    @Test
    public void theMenuShowsTheAddressesTheCarClassesAndTheOrderButton() throws Exception {
        Activity screen = mainScreen("+7 900 000-00-31");

        ViewGroup main = screen.findViewById(R.id.main_view_container);
        assertTrue(main.getChildAt(0) instanceof AddressSelectionView);
        assertEquals("[Economy, Comfort, Business, Your price]", Screens.names(Screens.texts(screen, R.id.type_name)));
        assertTrue(screen.findViewById(R.id.menu_buttons_order).isShown());
    }
}
