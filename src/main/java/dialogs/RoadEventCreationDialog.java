/*
 * Builds the dialog for reporting a road event at a set position: a horizontal list of event kinds
 * from RoadEventsProvider, a comment field and a send button. The chosen kind lives in the shared
 * RoadEventSettings. It is reset to 0 each time the dialog is built and updated on each tap. send
 * reads it back, turns away 0, and otherwise posts the event and reports the outcome through
 * Listener. setListener and setPosition must be called before the send button is pressed, because
 * send uses both fields as they stand.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import config.AppConfig;
import geo.GeoPoint2;
import road_events.RoadEventsProvider;
import roadevents.RoadEventSettings;
import roadevents.RoadEventType;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.adapters.RoadEventTypeAdapter;

/** Reports a road event at a point of the map: the client picks its kind and may add a comment. */
public class RoadEventCreationDialog extends AddressItem {

    /**
     * Implemented by the host; send calls it with the result of the create call.
     */
    public interface Listener {
        /** An event was reported: the events on the map are out of date. */
        void onRoadEventsChanged();

        /**
         * Takes a string resource id; send passes the missing-kind, success and failure messages
         * through it.
         */
        void showMessage(int messageRes);
    }

    private Listener listener;
    /**
     * Where the event is reported; handed unchanged to createEvent.
     */
    private GeoPoint2 position;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setPosition(GeoPoint2 position) {
        this.position = position;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.dialog_road_event_creation, null);
        EditText comment = view.findViewById(R.id.road_event_comment);
        RoadEventSettings settings = AppConfig.getInstance().getRoadEventSettings();
        // 0 stands for no kind chosen, so a kind left from an earlier dialog does not carry over;
        // send rejects 0.
        settings.setSelectedTypeId(0);
        List<RoadEventType> types = RoadEventsProvider.getInstance().getEventTypes();
        RoadEventTypeAdapter adapter = new RoadEventTypeAdapter();
        adapter.setEvents(types);
        // position here is the tapped row's index and shadows the field; tapping row 2 stores the
        // id of types.get(2), and every row is redrawn after the choice changes.
        adapter.setOnItemClickListener(position -> {
            settings.setSelectedTypeId(types.get(position).getTypeId());
            adapter.notifyDataSetChanged();
        });
        RecyclerView list = view.findViewById(R.id.road_event_types);
        list.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        list.setAdapter(adapter);
        // The positive button reads the kind at click time, not when the dialog is built, and
        // trims the comment before sending.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.road_event_creation_title)
                .setView(view)
                .setPositiveButton(R.string.road_event_creation_send_btn,
                        (d, w) -> send(settings.getSelectedTypeId(), comment.getText().toString().trim()))
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }

    private void send(int typeId, String comment) {
        // Held in a local so the callbacks below use the listener that was set when send ran.
        Listener listener = this.listener;
        if (typeId == 0) {
            listener.showMessage(R.string.road_event_type_required_msg);
            return;
        }
        // No scheduler is set here, so the callbacks run on whatever thread createEvent's stream
        // delivers on; on success the host is told to refresh the events before the confirmation
        // message.
        RoadEventsProvider.getInstance().createEvent(typeId, position, comment).subscribe(result -> {
            listener.onRoadEventsChanged();
            listener.showMessage(R.string.road_event_created_msg);
        }, error -> listener.showMessage(R.string.road_event_create_error_msg));
    }
}
