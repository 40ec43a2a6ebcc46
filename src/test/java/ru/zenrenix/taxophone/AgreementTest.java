/*
 * Opens the client agreement from the side menu with a given phone, waits for its image to load,
 * then taps the tariffs entry and checks that the tariffs web view received HTML with the expected
 * tariff heading.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.ui.agreement.AgreementActivity;
import ru.zenrenix.taxophone.ui.agreement.AgreementView;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

/** The client agreement and the company's tariffs, opened from the side menu, show the stand-in's. */
@RunWith(RobolectricTestRunner.class)
public class AgreementTest {
    /**
     * Runs after each test, even a failed one, so the main screen is not left open for the next
     * test in this JVM.
     */
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    @Test
    public void theAgreementAndTheTariffsAreShown() throws Exception {
        AgreementActivity agreement = SideMenu.open("+7 900 000-00-07", R.id.side_menu_agreement, AgreementActivity.class);
        AgreementView view = (AgreementView) agreement.view;
        // The image only appears once the backend's answer arrives, so waitFor keeps idling the
        // main looper for up to 30 s and then asserts the condition.
        AppLauncher.waitFor(() -> view.imageView.getVisibility() == View.VISIBLE);
        // With the image shown, the loading spinner must already be hidden.
        assertEquals(View.GONE, view.waitProgressBar.getVisibility());
        assertNotNull(view.imageView.getDrawable());

        TariffsActivity tariffs = SideMenu.tap(R.id.side_menu_tariffs, TariffsActivity.class);
        WebView page = tariffs.findViewById(R.id.tariffs_web_view);
        // Robolectric's WebView shadow returns null here until the screen has called
        // loadDataWithBaseURL.
        AppLauncher.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h3>Economy</h3>"));
    }
}
