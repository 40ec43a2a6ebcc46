/*
 * Shows ChoiceItem chips in a recycler, each with an icon, a title and a selected state, and
 * reports the tapped position to a listener. The adapter only reads the selected flag and the
 * middle-rating flag. It neither toggles selection nor notifies on setItems, so callers update the
 * items and then tell the adapter. The middle-rating flag is applied to every chip as its
 * activated state.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;

/** The chips of a ride's rating: what was good or bad (a feedback choice or a requirement), each selectable. */
public class FinishOrderChoiceAdapter extends RecyclerView.Adapter<FinishOrderChoiceAdapter.ChoiceViewHolder> {

    public interface Listener {
        void onChoiceClicked(int position);
    }

    /** One chip: its icon, and its title as a string resource (a feedback choice) or a name (a requirement). */
    public static class ChoiceItem {
        /**
         * 0 means no icon; bind then clears the image.
         */
        private final int iconRes;
        /**
         * A string resource id, read only when name is null; it is 0 in an item built from a name.
         */
        private final int title;
        private final String name;
        /**
         * Read on bind as the chip's selected state; only the caller changes it, through
         * setSelected.
         */
        private boolean selected;

        public ChoiceItem(int iconRes, int title) {
            this.iconRes = iconRes;
            this.title = title;
            this.name = null;
        }

        public ChoiceItem(int iconRes, String name) {
            this.iconRes = iconRes;
            this.title = 0;
            this.name = name;
        }

        public int getTitle() {
            return title;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Null gives an empty list; a null entry is skipped on bind.
     */
    private List<ChoiceItem> items;
    private boolean middleRating;
    private Listener listener;

    public void setItems(List<ChoiceItem> items) {
        this.items = items;
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    /** A middle rating (3) lists the good and the bad choices together. */
    public void setMiddleRating(boolean middleRating) {
        this.middleRating = middleRating;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @NonNull
    @Override
    public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChoiceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_finish_order_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceViewHolder holder, int position) {
        ChoiceItem item = items.get(position);
        if (item == null) return;
        // The name wins over the resource id, so an item built from a name shows its own text.
        if (item.name != null) {
            holder.titleView.setText(item.name);
        } else {
            holder.titleView.setText(item.title);
        }
        if (item.iconRes != 0) {
            holder.iconView.setImageResource(item.iconRes);
        } else {
            // Clearing the image keeps a reused chip from showing another item's icon.
            holder.iconView.setImageDrawable(null);
        }
        holder.itemView.setSelected(item.selected);
        // Every chip gets the same activated flag, so the layout's state lists can restyle all
        // chips for a middle rating.
        holder.itemView.setActivated(middleRating);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time, not captured at bind.
            if (listener != null) listener.onChoiceClicked(holder.getAdapterPosition());
        });
    }

    static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView titleView;

        ChoiceViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.choice_icon);
            titleView = itemView.findViewById(R.id.choice_title);
        }
    }
}
