/*
 * Checks three start-up states against the in-process BackendServer. The first test sets each
 * refusal in turn, launches the start screen and matches the dialog's message. The second points
 * the server setting at a stopped server, waits for the company screen's network-error dialog,
 * then points back at the live backend and checks that retry reaches city selection. The third
 * signs in, reaches the main screen, opens any news screens it starts, cycles the screen's
 * lifecycle and waits for a location permission request. All three share the static backend that
 * AppLauncher starts once.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dialogs.AlertDialogs;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.ui.news.NewsActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionManager;
import stub.backend.BackendServer;

/** The backend's refusals stop the start with their dialogs; offline, a retry loads the app again; the main screen asks for the location. */
@RunWith(RobolectricTestRunner.class)
public class BlockingStatesTest {
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void eachRefusalOfTheBackendShowsItsDialogAtTheStart() throws Exception {
        BackendServer backend = AppLauncher.pointAtBackend();
        // Refusals and messages are parallel arrays: entry i of one pairs with entry i of the
        // other, so reordering only one array breaks the assertions.
        int[] refusals = {BackendServer.OUTDATED_VERSION, BackendServer.APP_NOT_ALLOWED, BackendServer.NOT_REGISTERED};
        int[] messages = {R.string.deprecated_version_dialog_message, R.string.activity_start_mobile_app_not_allowed,
                R.string.activity_start_client_not_registered_error};
        try {
            for (int i = 0; i < refusals.length; i++) {
                backend.setRefusal(refusals[i]);
                // Each round builds a fresh start screen, so it reads the refusal just set.
                InitialActivity start = launch();
                // The dialog fragment is found under the tag that defaultStyle() returns.
                Fragment dialog = waitForDialog(start, AlertDialogs.AlertDialogBuilder.defaultStyle());
                assertEquals(start.getString(messages[i]),
                        ((TextView) dialog.requireView().findViewById(R.id.alert_message)).getText().toString());
            }
            // The blocked-client refusal shows its own tagged dialog, so only that dialog's
            // presence is checked, not its text.
            backend.setRefusal(BackendServer.CLIENT_BLOCKED);
            waitForDialog(launch(), "BLACK_LIST_DIALOG_TAG");
        } finally {
            // Clears the refusal even when an assertion fails, because later tests reuse the same
            // shared backend.
            backend.setRefusal(0);
        }
    }

    @Test
    public void offlineTheCompanyScreenOffersARetryThatLoadsTheAppAgain() throws Exception {
        // Port 0 picks a free port. Stopping the server at once leaves a URL that nothing answers,
        // so every request fails as if offline.
        BackendServer gone = BackendServer.start(0);
        gone.stop();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString(TaxophoneApi.SERVER_URL, gone.url()).commit();
        AppLauncher.run(1);
        // A bare activity whose next started intent is the one startSimple fires, which then
        // builds the company screen.
        Activity cityScreen = Robolectric.buildActivity(Activity.class).setup().get();
        SelectVtmActivity.startSimple(cityScreen);
        SelectVtmActivity screen = Robolectric.buildActivity(SelectVtmActivity.class,
                shadowOf(cityScreen).getNextStartedActivity()).setup().get();
        Fragment dialog = waitForDialog(screen, AlertDialogs.AlertDialogBuilder.defaultStyle());
        assertEquals(screen.getString(R.string.dialog_network_error_msg),
                ((TextView) dialog.requireView().findViewById(R.id.alert_message)).getText().toString());

        // The setting must point at the live backend before the tap, because the retry reads it.
        AppLauncher.pointAtBackend();
        dialog.requireView().findViewById(R.id.alert_positive_button).performClick();
        // Follows exactly one screen from the intent the retry started.
        Intent reached = AppLauncher.run(1, shadowOf(screen).getNextStartedActivity());

        assertEquals("ru.zenrenix.taxophone.view.activities.SelectCityActivity", reached.getComponent().getClassName());
        // Four is the number of cities the backend serves.
        assertEquals(4, SessionManager.getInstance().getCities(true).size());
    }

    /**
     * The main screen, reached from the launcher with a session, asks for the location, at the
     * latest once the client is back from the news that it opens first.
     */
    @Test
    public void theMainScreenAsksForTheLocationPermissions() throws Exception {
        AppLauncher.signInInDefaultCity("+7 900 000-00-21");
        // Saves the session so the launcher run that follows finds it and goes to the main screen.
        SessionManager.getInstance().saveSettings();
        Intent main = AppLauncher.run(1);
        Activity screen = MainMenuTest.start(main);
        // Builds every news screen the main screen has started, until none is left.
        for (Intent news; (news = shadowOf(screen).getNextStartedActivity()) != null; ) {
            Robolectric.buildActivity(NewsActivity.class, news).setup();   // the unread news, which open once a day
        }
        // Takes the main screen through a full stop and resume, as when the client comes back from
        // the news.
        MainMenuTest.controller.pause().stop().restart().start().resume();
        AppLauncher.waitFor(() -> shadowOf(screen).getLastRequestedPermission() != null);

        List<String> asked = Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION)));
    }

    private static InitialActivity launch() {
        return Robolectric.buildActivity(InitialActivity.class, AppLauncher.launchIntent()).setup().get();
    }

    /**
     * Polls every 5 ms for up to 10 s, idling the main looper between polls. It returns the
     * fragment found under the tag and fails the test if none appears.
     */
    private static Fragment waitForDialog(FragmentActivity screen, String tag) throws InterruptedException {
        Fragment dialog = null;
        for (long end = System.currentTimeMillis() + 10_000; dialog == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = screen.getSupportFragmentManager().findFragmentByTag(tag);
        }
        assertNotNull(dialog);
        return dialog;
    }
}
