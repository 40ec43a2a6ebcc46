/*
 * Shows the language items as single-choice checked rows in a RecyclerView. setItems replaces the
 * backing list without redrawing, so callers follow it with refreshItems. Each bound row reports
 * its adapter position to the listener given to setOnItemSelected, through the base adapter's
 * click handling.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseAdapter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import models.LanguageItem;

/** The languages as checkable rows; a tap hands the row's position on. */
public class LanguageAdapter extends BaseAdapter<LanguageAdapter.LanguageViewHolder> {
    /**
     * The adapter's own list: setItems copies entries in, so later changes to the caller's list
     * are not seen until setItems runs again.
     */
    private final List<LanguageItem> items = new ArrayList<>();

    public void setOnItemSelected(Function1<? super Integer, Unit> listener) {
        // Adapts the Kotlin function to the base adapter's click listener through its invoke
        // method.
        setOnItemClickListener(listener::invoke);
    }

    public void setItems(List<LanguageItem> list) {
        // Clearing then adding keeps the same list instance, and nothing is notified here. A null
        // list throws from addAll after the old items are already gone.
        items.clear();
        items.addAll(list);
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The platform single-choice layout has a CheckedTextView as its root, which the holder
        // casts itemView to.
        return new LanguageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_single_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        LanguageItem item = items.get(position);
        holder.text.setText(item.getName());
        holder.text.setChecked(item.isSelected());
        // The click reports the position the row had when it was bound.
        bindItemClick(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class LanguageViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        LanguageViewHolder(View itemView) {
            super(itemView);
            text = (CheckedTextView) itemView;
        }
    }
}
