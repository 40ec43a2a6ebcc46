package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cities.City;
import dialogs.RoadEventCreationDialog;
import geo.GeoPoint2;
import road_event_models.RoadEvent;
import road_events.RoadEventsProvider;

/** J26: the kind of road event tapped in the report dialog reaches the backend at the pressed point. */
@RunWith(RobolectricTestRunner.class)
public class RoadEventsTest {
    @Test
    public void theReportedEventIsListedWithItsKind() throws Exception {
        City city = AppLauncher.signInInDefaultCity("+7 900 000-00-26");
        RoadEventsProvider.getInstance().loadEvents().blockingGet();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StringBuilder calls = new StringBuilder();

        RoadEventCreationDialog dialog = new RoadEventCreationDialog();
        dialog.setListener(new RoadEventCreationDialog.Listener() {
            @Override
            public void onRoadEventsChanged() {
                calls.append("changed");
            }

            @Override
            public void showMessage(int messageRes) {
            }
        });
        dialog.setPosition(new GeoPoint2(55.75, 37.61));
        dialog.showDialog(activity.getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", activity);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView types = dialog.getDialog().findViewById(R.id.road_event_types);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 200);
        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        ((androidx.appcompat.app.AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && calls.length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<RoadEvent> events = RoadEventsProvider.getInstance().loadEvents().blockingGet();
        assertEquals("changed", calls.toString());
        assertEquals(1, events.size());
        assertEquals(2, events.get(0).getTypeId());
    }
}
