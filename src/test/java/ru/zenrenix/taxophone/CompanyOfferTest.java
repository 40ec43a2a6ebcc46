package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import company.Company;
import ordering.OrderManager;
import session.SessionManager;

/** J27: a pickup that the chosen company doesn't serve while another does brings the offer to switch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CompanyOfferTest {
    @After
    public void endOrder() {
        AppLauncher.endOrder();
    }

    @Test
    public void aPickupOnlyAnotherCompanyServesOffersToSwitch() throws Exception {
        MainMenuTest.mainScreen("+7 900 200-00-08");
        Company current = SessionManager.getInstance().getCurrentCompany();
        // Novosibirsk's centre: the default city's first company serves Omsk and Tomsk only
        OrderManager.getInstance().setDepartureAddress(AppLauncher.point(55.0302, 82.9204, "Station"));
        AppLauncher.waitWhileTimePasses(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        String offer = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_message)).getText().toString();
        assertTrue(offer, offer.contains(current.getName()));
        assertEquals(current, SessionManager.getInstance().getCurrentCompany());
    }
}
