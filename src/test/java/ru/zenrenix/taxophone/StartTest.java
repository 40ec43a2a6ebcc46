/*
 * Checks the launcher's routing through AppLauncher, which runs the app from its launch intent and
 * returns the intent it reached. Each test first points the app at the backend, then sets up the
 * settings the launch should see. The options are no saved city, a saved city without a company, a
 * saved city and company with a valid session, or the same with an unknown session. In most tests
 * AppComponent is reloaded before the launch, so the saved settings are read again. One test
 * instead checks how RxJava errors are routed on a thread interrupted before its load.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cities.City;
import clients.ClientInfoProvider;
import component.AppComponent;
import io.reactivex.plugins.RxJavaPlugins;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionManager;

/** The launcher loads the session from the backend stand-in and routes to the first screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Runs before each test, so every launch and direct API call goes to the backend.
     */
    @Before
    public void pointAtBackend() throws Exception {
        AppLauncher.pointAtBackend();
    }

    @Test
    public void firstRunGoesFromTheLauncherToTheCityChoice() throws Exception {
        Intent reached = AppLauncher.run(5);
        assertEquals("ru.zenrenix.taxophone.view.activities.SelectCityActivity", reached.getComponent().getClassName());
    }

    @Test
    public void aSavedCityWithoutACompanyGoesToTheCompanyChoice() throws Exception {
        AppLauncher.run(1);
        SessionManager session = SessionManager.getInstance();
        // Index 2 of the refreshed city list is confirmed, and no company is set, so the launch
        // should stop at the company choice.
        session.confirmCity(session.getCities(true).get(2));
        session.saveSettings();
        // Reloaded so the next launch starts from the saved settings rather than from objects
        // already in memory.
        AppComponent.getInstance().reload();

        Intent reached = AppLauncher.run(5);

        assertEquals("ru.zenrenix.taxophone.view.activities.SelectVtmActivity", reached.getComponent().getClassName());
    }

    @Test
    public void savedCityCompanyAndSessionGoToTheMainScreenWithTheShortcut() throws Exception {
        saveCityAndCompany().setSessionId(signIn());
        AppComponent.getInstance().reload();

        // The extra is put on the launch intent; the final assert checks that 7 reaches the main
        // screen unchanged.
        Intent launch = AppLauncher.launchIntent().putExtra(InitialActivity.FAVORITE_ID, 7L);
        Intent reached = AppLauncher.run(1, launch);

        assertEquals("ru.zenrenix.taxophone.view.activities.MainActivity", reached.getComponent().getClassName());
        assertEquals(7L, reached.getLongExtra(InitialActivity.FAVORITE_ID, 0));
    }

    @Test
    public void aSessionTheBackendDoesNotKnowGoesToSignIn() throws Exception {
        saveCityAndCompany().setSessionId("no-such-session");
        AppComponent.getInstance().reload();

        Intent reached = AppLauncher.run(5);

        assertEquals("ru.zenrenix.taxophone.ui.auth.AuthActivity", reached.getComponent().getClassName());
        // The unknown session is cleared as well as rerouted to sign-in.
        assertNull(SessionManager.getInstance().getSessionId());
    }

    /**
     * A load cut off by a screen change (its screen gone, its call interrupted) ends nothing;
     * an error of another kind that no one hears still reaches the thread's handler.
     */
    @Test
    public void aLoadCutOffByAScreenChangeEndsNothing() throws Exception {
        saveCityAndCompany().setSessionId(signIn());
        List<Throwable> uncaught = new ArrayList<>();
        // The thread interrupts itself before the load, then subscribes with an already disposed
        // observer, then reports an unrelated error.
        Thread load = new Thread(() -> {
            Thread.currentThread().interrupt();
            ClientInfoProvider.getInstance().load().test(true);   // its subscriber disposed: the screen that asked is gone
            RxJavaPlugins.onError(new IllegalStateException("a fault"));
        });
        // The handler is set before start, so every uncaught error on the thread is collected.
        load.setUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
        load.start();
        // Joined so the list is read only after the thread has finished.
        load.join();

        // Exactly one error must arrive, and it must be the reported one; anything from the
        // cut-off load would make the count two.
        assertEquals(1, uncaught.size());
        assertTrue(uncaught.get(0) instanceof IllegalStateException);
    }

    /** As the city and company screens do it, after a first run loaded the lists. */
    private static SessionManager saveCityAndCompany() throws Exception {
        AppLauncher.run(1);
        SessionManager session = SessionManager.getInstance();
        City city = session.getDefaultCity();
        session.setCity(city);
        session.confirmCity(city);
        session.saveSettings();
        // The first company of the default city is taken, and then marked confirmed.
        session.setCompany(session.getCompaniesForCity(city).get(0));
        session.setCompanyConfirmed(true);
        return session;
    }

    private static String signIn() throws Exception {
        // Signs in straight through the API rather than through the sign-in screen.
        JsonObject answer = TaxophoneApi.service().fastAuth(TaxophoneApi.url("fastAuth"), "ru.zenrenix.taxophone",
                "Ann", "+7 900 000-00-01", "Y", null, null, false).execute().body();
        // The token is read from the data object's session_id field of the answer.
        return answer.getAsJsonObject("data").get("session_id").getAsString();
    }
}
