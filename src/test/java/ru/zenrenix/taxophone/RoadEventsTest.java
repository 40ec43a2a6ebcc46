/*
 * Tests reporting a road event by a long press on the main screen's map. reportDialog locates the
 * device, waits until the event types are loaded and the map has moved to the session's city, then
 * presses the touch layer's middle for a second and returns the dialog of the creation fragment.
 * The first test picks the type at adapter position 1 and sends it. It then waits until both the
 * provider's list and the map's markers with id -105 grow by one. The second test sends with no
 * type chosen and expects a snackbar and an unchanged count. The main screen is closed after each
 * test.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import cities.City;
import road_event_models.RoadEvent;
import road_events.RoadEventsProvider;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import session.SessionManager;

/** A road event reported by a long press on the main screen's map shows on the map among the company's events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlayServicesLocation.class, instrumentedPackages = "com.google.android.gms.location")
public class RoadEventsTest {
    @After
    public void closeTheMainScreen() {
        MainMenuTest.closeMainScreen();
    }

    /** Presses the map long at its middle, once it shows the city where the device is, and returns the report dialog it opens. */
    static AlertDialog reportDialog(MainActivity screen) throws Exception {
        MapView map = MainMapTest.osmMap(screen);
        MainMapTest.locate(screen, 54.9885 - 0.0045 * 2 / 23, 73.3242 + 0.0358 * 2 / 23, "Gagarina street, 3");   // stubs/backend streets.json
        City city = SessionManager.getInstance().getCity();
        // The latitude check passes once the map centre is within 0.1 degree of the city's centre,
        // so the press lands on a map already showing the city.
        AppLauncher.waitWhileTimePasses(() -> RoadEventsProvider.getInstance().getEventTypes() != null
                && Math.abs(map.getMapCenter().getLatitude() - city.getCenter().getLatitude()) < 0.1);
        View layer = screen.findViewById(R.id.main_activity_map_touchable_layer);
        long down = SystemClock.uptimeMillis();
        // The move is split into DOWN, an idle, then UP so the long-press timeout posted on the
        // main looper fires. Without the one-second idle the gesture would count as a plain tap.
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, layer.getWidth() / 2f, layer.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The UP's event time, down + 1000, matches the second the looper was idled.
        layer.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, layer.getWidth() / 2f, layer.getHeight() / 2f, 0));
        AppLauncher.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG") != null);
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ROAD_EVENT_CREATION_DIALOG_TAG")).getDialog();
    }

    @Test
    public void theReportedEventShowsOnTheMap() throws Exception {
        MainActivity screen = MainMapTest.mainScreen("+7 900 300-00-02", "OSM");
        MapView map = MainMapTest.osmMap(screen);
        AlertDialog dialog = reportDialog(screen);
        // Counted after the dialog opens, so the baseline is the provider's freshly loaded list.
        int before = RoadEventsProvider.getInstance().loadEvents().blockingGet().size();

        RecyclerView types = dialog.findViewById(R.id.road_event_types);
        // The RecyclerView is measured and laid out by hand so it creates view holders. Without it
        // findViewHolderForAdapterPosition returns null.
        types.measure(0, 0);
        types.layout(0, 0, 1000, 200);
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the provider first, then for the map, since markers follow the provider's
        // events.
        AppLauncher.waitFor(() -> RoadEventsProvider.getInstance().getEvents().size() == before + 1);
        AppLauncher.waitWhileTimePasses(() -> MainMapTest.markers(map, -105) == before + 1);

        List<RoadEvent> events = RoadEventsProvider.getInstance().loadEvents().blockingGet();
        // The last loaded event is taken as the reported one, which relies on loadEvents keeping
        // the new event at the end.
        RoadEvent reported = events.get(events.size() - 1);
        assertEquals(before + 1, events.size());
        assertEquals(2, reported.getTypeId());
        boolean shown = false;
        for (Object overlay : map.getOverlays()) {
            // The |= keeps shown true once any overlay matches: a Marker with id -105 whose
            // latitude is within 1e-6 of the report's.
            shown |= overlay instanceof Marker && "-105".equals(((Marker) overlay).getId())
                    && Math.abs(reported.getLatitude() - ((Marker) overlay).getPosition().getLatitude()) < 1e-6;
        }
        assertTrue(shown);
    }

    /** Sending the report before choosing its kind asks for the kind and reports nothing. */
    @Test
    public void aReportWithoutItsKindAsksForIt() throws Exception {
        MainActivity screen = MainMapTest.mainScreen("+7 900 300-00-03", "OSM");
        AlertDialog dialog = reportDialog(screen);
        int before = RoadEventsProvider.getInstance().loadEvents().blockingGet().size();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the snackbar post its view before the texts are collected.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Screens.names(Screens.texts(screen, com.google.android.material.R.id.snackbar_text))
                .contains(screen.getString(R.string.road_event_type_required_msg)));
        assertEquals(before, RoadEventsProvider.getInstance().loadEvents().blockingGet().size());
    }
}
