package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import session.SessionManager;

/** J4: the company screen lists the city's companies and keeps the one chosen. */
@RunWith(RobolectricTestRunner.class)
public class SelectVtmTest {
    @Test
    public void theCityCompaniesAreListedAndTheChosenOneIsSaved() throws Exception {
        AppLauncher.pointAtBackend();
        AppLauncher.run(1);
        SessionManager session = SessionManager.getInstance();
        session.setCity(session.getDefaultCity());
        Activity cityScreen = Robolectric.buildActivity(Activity.class).setup().get();
        SelectVtmActivity.startForced(cityScreen);
        SelectVtmActivity screen = Robolectric.buildActivity(SelectVtmActivity.class,
                shadowOf(cityScreen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> rows = Screens.texts(screen, R.id.item_vtm_name);
        assertEquals("[City Taxi, Fast Cab]", Screens.names(rows));

        ((View) rows.get(1).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        screen.findViewById(R.id.select_vtm_button).performClick();
        Intent reached = AppLauncher.run(2, shadowOf(screen).getNextStartedActivity());

        assertEquals("ru.zenrenix.taxophone.ui.auth.AuthActivity", reached.getComponent().getClassName());
        assertEquals("Fast Cab", SessionManager.getInstance().getCompany().getName());
    }
}
