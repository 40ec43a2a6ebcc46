/*
 * Drives the company-choice screen against the test backend. In each test a bare activity is the
 * launcher for SelectVtmActivity.startForced, and the screen is then built from the intent it
 * recorded. One test selects the second listed company and checks two things: where the app goes
 * next, and which company the session saved. The other picks a city with no companies, then checks
 * the number that the alert's neutral button dials. The order placed in that test is ended by the
 * shared teardown.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import dialogs.AlertDialogs;
import ordering.OrderManager;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import session.SessionManager;

/** The company screen lists the city's companies and keeps the one chosen; without one it calls the office. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SelectVtmTest {
    /**
     * Runs after each test, including the one that placed no order.
     */
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    @Test
    public void theCityCompaniesAreListedAndTheChosenOneIsSaved() throws Exception {
        AppLauncher.pointAtBackend();
        AppLauncher.run(1);
        SessionManager session = SessionManager.getInstance();
        // The default city is set before the screen starts, so that city's companies fill the
        // list.
        session.setCity(session.getDefaultCity());
        // A plain activity only records what startForced launches; its next started intent is read
        // on the next line.
        Activity cityScreen = Robolectric.buildActivity(Activity.class).setup().get();
        SelectVtmActivity.startForced(cityScreen);
        // Building the screen from the recorded intent gives it whatever extras startForced added.
        SelectVtmActivity screen = Robolectric.buildActivity(SelectVtmActivity.class,
                shadowOf(cityScreen).getNextStartedActivity()).setup().get();
        // Runs the main-looper work the list's load posted, so the rows exist before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Rows come back in screen order, which the bracketed list on the next line relies on.
        List<TextView> rows = Screens.texts(screen, R.id.item_vtm_name);
        assertEquals("[City Taxi, Fast Cab]", Screens.names(rows));

        ((View) rows.get(1).getParent()).performClick();
        // Advances the looper's clock by 200 ms, so work posted with a delay after the click also
        // runs before the confirm button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        screen.findViewById(R.id.select_vtm_button).performClick();
        // Continues the app from the intent the confirm button started.
        Intent reached = AppLauncher.run(2, shadowOf(screen).getNextStartedActivity());

        assertEquals("ru.zenrenix.taxophone.ui.auth.AuthActivity", reached.getComponent().getClassName());
        assertEquals("Fast Cab", SessionManager.getInstance().getCompany().getName());
    }

    /** A city no company serves: the dialog's call button dials the office of the company whose order was received. */
    @Test
    public void withNoCompanyInTheCityTheCallButtonDialsTheOffice() throws Exception {
        SelectCrewTest.placeOrder("+7 900 000-00-04", 1);
        OrderManager.getInstance().fetchOrdersRx().blockingFirst();   // the orders, as the order screen loads them

        // Index 4 of the city list is the city the dialog depends on; if companies served it, no
        // dialog would be found on the next lines.
        SessionManager.getInstance().setCity(SessionManager.getInstance().getCities(false).get(4));
        Activity cityScreen = Robolectric.buildActivity(Activity.class).setup().get();
        SelectVtmActivity.startForced(cityScreen);
        SelectVtmActivity screen = Robolectric.buildActivity(SelectVtmActivity.class,
                shadowOf(cityScreen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is looked up by the tag its builder's default style returns; a null here
        // fails the test at the next line.
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag(AlertDialogs.AlertDialogBuilder.defaultStyle());
        dialog.requireView().findViewById(R.id.alert_neutral_button).performClick();

        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+73812000001", dial.getData().toString());
    }
}
