package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import company.Company;
import location.LocationProvider;
import ordering.OrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import session.SessionManager;

/** A pickup that the chosen company doesn't serve while another does brings the offer to switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CompanyOfferTest {
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    /** The offer shows; confirming it restarts the app (its process ends) with the pickup, which the launcher puts in the company that serves it. */
    @Test
    @Config(shadows = PlayServicesLocation.class, instrumentedPackages = "com.google.android.gms.location")
    public void aPickupOnlyAnotherCompanyServesOffersToSwitchToIt() throws Exception {
        MainActivity screen = MainMapTest.mainScreen("+7 900 200-00-08", "OSM");
        MainMenuTest.leaveCrewSelection(screen);
        Company current = SessionManager.getInstance().getCurrentCompany();
        // the device in Tomsk, at Lenina avenue, 1 (stubs/backend streets.json): Fast Cab serves Omsk and Novosibirsk only
        MainMapTest.locate(screen, 56.46, 84.95, "Lenina avenue, 1");
        AppLauncher.waitWhileTimePasses(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        String offer = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
        assertTrue(offer, offer.contains(current.getName()));
        assertEquals(current, SessionManager.getInstance().getCurrentCompany());

        shadowOf(screen).clearNextStartedActivities();   // the screens started before
        AppLauncher.endingTheProcess(() -> ShadowDialog.getLatestDialog().findViewById(R.id.alert_positive_button).performClick());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        AppLauncher.endOrder(); // the new process starts without the old one's route
        assertEquals(AppLauncher.launchIntent().getComponent(), restart.getComponent());
        assertEquals(MainActivity.class.getName(), AppLauncher.run(1, restart).getComponent().getClassName());

        Company company = SessionManager.getInstance().getCurrentCompany();
        assertNotEquals(current, company);
        assertEquals(LocationProvider.getInstance().findCompany(OrderManager.getInstance().getDepartureAddressValue(), true), company);
        assertTrue(offer, offer.contains(company.getName()));
        assertEquals("Lenina avenue, 1", OrderManager.getInstance().getDepartureAddressValue().getTitle());
    }
}
