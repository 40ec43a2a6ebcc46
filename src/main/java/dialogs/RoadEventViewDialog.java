/*
 * Shows one road event read-only: the title is the title of the matching event kind, or a generic
 * title, and the message is the event's comment when it has one.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.List;

import road_event_models.RoadEvent;
import road_events.RoadEventsProvider;
import roadevents.RoadEventType;
import ru.zenrenix.taxophone.R;

/** A road event of the map: its kind and the comment of the client who reported it. */
public class RoadEventViewDialog extends AddressItem {
    private RoadEvent roadEvent;

    public void setRoadEvent(RoadEvent roadEvent) {
        this.roadEvent = roadEvent;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getString(R.string.road_event_view_title);
        List<RoadEventType> types = RoadEventsProvider.getInstance().getEventTypes();
        // With no kinds loaded or no event set, the generic title stays; the loop does not stop at
        // a match, so if two kinds share an id the last one's title wins.
        if (types != null && roadEvent != null) {
            for (RoadEventType type : types) {
                if (type.getTypeId() == roadEvent.getTypeId()) title = type.getTitle();
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setPositiveButton(R.string.app_ok, null);
        // A null or empty comment leaves a dialog with only a title and an OK button.
        if (roadEvent != null && !TextUtils.isEmpty(roadEvent.getComment())) builder.setMessage(roadEvent.getComment());
        return builder.create();
    }
}
