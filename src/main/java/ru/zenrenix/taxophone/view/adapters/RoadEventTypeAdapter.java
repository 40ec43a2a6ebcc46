/*
 * Shows road event types as rows of icon and title, with the currently selected type at full
 * opacity and every other type dimmed. setEvents supplies the list, and bind looks up each type by
 * position and compares its id with the selected id from AppConfig's road event settings.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;
import config.AppConfig;
import roadevents.RoadEventSettings;
import roadevents.RoadEventType;

import java.util.List;

import ru.zenrenix.taxophone.R;

public class RoadEventTypeAdapter extends BaseAdapter<RoadEventTypeAdapter.RoadEventViewHolder> {
    /**
     * Null until setEvents is called; getItemCount reports zero until then.
     */
    private List<RoadEventType> events;

    @Override
    public void onBindViewHolder(@NonNull RoadEventViewHolder holder, int i) {
        holder.bind(i);
    }

    @Override
    public RoadEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_road_events_types, parent, false);
        return new RoadEventViewHolder(itemView);
    }

    public void setEvents(List<RoadEventType> events) {
        // Stored as given, with no refresh triggered.
        this.events = events;
    }

    @Override
    public int getItemCount() {
        if (events != null) {
            return events.size();
        }
        return 0;
    }

    public class RoadEventViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView eventIcon;
        private TextView eventTitle;

        public RoadEventViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            eventIcon = itemView.findViewById(R.id.event_icon);
            eventTitle = itemView.findViewById(R.id.event_title);
        }

        /**
         * Puts each whitespace-separated word on its own line, e.g. "Road works ahead" becomes
         * three lines; a null or empty title is returned unchanged.
         */
        private String formatTitle(String title) {
            if (!TextUtils.isEmpty(title)) {
                String[] splitTitle = title.split("\\s");
                String joinTitle = TextUtils.join("\n", splitTitle);
                return joinTitle;
            }
            return title;
        }

        void bind(int position) {
            // Skips positions outside the current list.
            if (position < 0 || position >= events.size()) {
                return;
            }
            // Read on every bind, so a new selection shows once the rows are bound again.
            RoadEventSettings roadEventSettings = AppConfig.getInstance().getRoadEventSettings();

            RoadEventType event = events.get(position);
            if (event != null) {
                eventIcon.setImageResource(event.getIconRes());
                eventTitle.setText(formatTitle(event.getTitle()));
                setupItemView(rootView, position);
                // Without settings no type counts as selected, and every row is dimmed to 0.3
                // alpha.
                if (roadEventSettings != null && roadEventSettings.getSelectedTypeId() == event.getTypeId()) {
                    eventIcon.setAlpha(1F);
                    eventTitle.setAlpha(1F);
                } else {
                    eventIcon.setAlpha(0.3F);
                    eventTitle.setAlpha(0.3F);
                }
            }
        }
    }
}
