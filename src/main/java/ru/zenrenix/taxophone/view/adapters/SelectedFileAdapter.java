/*
 * Lists files as string pairs, where first is the visible title and second is the key checked
 * against the selected and disabled lists. The title's colour comes from those lists: while any
 * file is selected, files that are neither selected nor disabled get the highlight colour. Taps go
 * to SelectedFileListener with the position captured at bind time. A title tap requests removal,
 * and an image tap requests adding unless the file was already selected. None of the setters
 * notify the adapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class SelectedFileAdapter extends BaseAdapter<SelectedFileAdapter.SelectedFileViewHolder> {

    /**
     * Each callback receives the adapter position captured when the row was bound.
     */
    public interface SelectedFileListener {

        void onAddFile(int adapterPosition);
        void onRemoveFile(int adapterPosition);
    } //interface SelectedFileListener

    /**
     * Starts as an empty list, and setItems replaces null with an empty list, so bind and
     * getItemCount work before any data is set.
     */
    private List<Pair<String, String>> items = new ArrayList<>();
    /**
     * Also kept non-null through its setter, so resolveColor can call contains without a check.
     */
    private List<String> disabledFiles = new ArrayList<>();
    /**
     * Unlike the other lists this one may be null. Null and empty mean the same thing: nothing
     * counts as selected and no title is highlighted.
     */
    private List<String> selectedFiles;
    private SelectedFileListener listener;

    @Override
    public SelectedFileAdapter.SelectedFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_selected_file, parent, false);
        SelectedFileAdapter.SelectedFileViewHolder holder = new SelectedFileAdapter.SelectedFileViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(SelectedFileViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public void setItems(List<Pair<String, String>> items) {
        this.items = items == null ? new ArrayList<>() : items;
    }

    public void setListener(SelectedFileListener listener) {
        this.listener = listener;
    }

    public void setDisabledFiles(List<String> files) { this.disabledFiles = files == null ? new ArrayList<>() : files; }

    public void setSelectedFiles(List<String> selectedFiles) { this.selectedFiles = selectedFiles; }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class SelectedFileViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final ImageView image;

        public SelectedFileViewHolder(View itemView) {
            super(itemView);

            title = (TextView)itemView.findViewById(R.id.order_statistics_remove_photo_title);
            image = (ImageView)itemView.findViewById(R.id.order_statistics_remove_photo_img);
        }

        /**
         * Example: with selected ["a"] and disabled ["b"], key "a" and key "b" get the link
         * colour, while key "c" gets favorite_heart_color.
         */
        private int resolveColor(String fileName) {

            Context context = TaxophoneApplication.instance();

            // While nothing is selected, every title uses the link colour, including files in
            // neither list.
            if (selectedFiles == null || selectedFiles.isEmpty()) {
                return ContextCompat.getColor(context, R.color.add_photo_link_color);
            }

            // Files that are neither selected nor disabled are highlighted
            return !selectedFiles.contains(fileName) && !disabledFiles.contains(fileName)
                    ? ContextCompat.getColor(context, R.color.favorite_heart_color)
                    : ContextCompat.getColor(context, R.color.add_photo_link_color);
        }

        private boolean isSelected(String fileName) {

            return selectedFiles != null && !selectedFiles.isEmpty() && selectedFiles.contains(fileName);
        }

        private void onRemoveClick(int position, View v) {

            listener.onRemoveFile(position);
        }

        /**
         * isSelected is the value captured at bind, so a selection made after binding does not
         * block the add until the row is bound again.
         */
        private void onAddClick(boolean isSelected, int position, View v) {

            if (!isSelected) {

                listener.onAddFile(position);
            }
        }

        void bind(Pair<String, String> item, int position) {

            // Items with a null pair or an empty title are skipped entirely, and a recycled row
            // keeps its previous text and click handlers.
            if (item == null || item.first.isEmpty()) {
                return;
            }

            title.setText(item.first);
            title.setTextColor(resolveColor(item.second));
            image.setImageDrawable(BitmapUtils.getSelectorDrawable(R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken));

            // Without a listener, no click handlers are attached and the image's alpha is left as
            // it was.
            if (listener != null) {

                title.setOnClickListener(v -> onRemoveClick(position, v));

                boolean isSelected = isSelected(item.second);
                // Already-selected files get their image dimmed to 25% opacity, matching the tap
                // that onAddClick ignores.
                image.setAlpha(isSelected ? 0.25f : 1f);
                image.setOnClickListener(v -> onAddClick(isSelected , position, v));
            }

        }

    } // class SelectedFileViewHolder
}
