/*
 * Binds a list of Crew rows, each with a text of car and driver and a formatted driver cost. Each
 * row has three taps, and each reports the row's current position to one listener callback. The
 * list is held as given and setItems does not notify, so the caller dispatches the changes; clear
 * empties the list and redraws everything. Without a listener, taps do nothing.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.crew.Crew;
import pricing.PriceManager;
import ru.zenrenix.taxophone.R;

/**
 * The drivers or crews to choose from, one row each: the car and the driver, the driver's price,
 * a button to refuse and one to take it. A tap on the row selects it.
 */
public class DriversAdapter extends RecyclerView.Adapter<DriversAdapter.DriverViewHolder> {

    public interface DriverActionListener {
        void onDriverSelected(int position);

        void onDriverRemoved(int position);

        void onDriverPicked(int position);
    }

    /**
     * Null counts as empty: getItemCount returns 0, so onBindViewHolder is never reached with it.
     */
    @Nullable private List<Crew> items;
    @Nullable private DriverActionListener listener;

    @Nullable
    public List<Crew> getItems() {
        return items;
    }

    /** The caller tells the adapter what changed (DiffUtil). */
    public void setItems(@Nullable List<Crew> items) {
        // The list is stored as passed, so the caller's later changes to it show on the next bind.
        this.items = items;
    }

    public void clear() {
        items = null;
        notifyDataSetChanged();
    }

    public void setListener(@Nullable DriverActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public DriverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DriverViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_driver, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DriverViewHolder holder, int position) {
        Crew crew = items.get(position);
        holder.title.setText(crew.getCarModel() + " " + crew.getFormattedCarColor() + " " + crew.getCarNumber() + "\n" + crew.getDriverName());
        // A null cost clears the text, so a reused row does not keep another crew's price.
        holder.cost.setText(crew.getDriverCost() != null ? PriceManager.getInstance().formatPrice(crew.getDriverCost()) : null);
        // The listeners are set again on each bind but read the holder's position at tap time,
        // because rows can move after binding.
        holder.itemView.setOnClickListener(v -> notify(holder, 0));
        holder.remove.setOnClickListener(v -> notify(holder, 1));
        holder.accept.setOnClickListener(v -> notify(holder, 2));
    }

    private void notify(DriverViewHolder holder, int action) {
        int position = holder.getBindingAdapterPosition();
        // NO_POSITION comes while the row is being removed or before a data change is laid out;
        // such taps are dropped.
        if (listener == null || position == RecyclerView.NO_POSITION) return;
        // Action codes: 0 selects (a row tap), 1 removes, and any other value, 2 here, picks.
        if (action == 0) listener.onDriverSelected(position);
        else if (action == 1) listener.onDriverRemoved(position);
        else listener.onDriverPicked(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    static class DriverViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView cost;
        final View remove;
        final View accept;

        DriverViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.driver_item_title);
            cost = view.findViewById(R.id.driver_item_cost);
            remove = view.findViewById(R.id.driver_item_remove);
            accept = view.findViewById(R.id.driver_item_accept);
        }
    }
}
