/*
 * Shows a list of picture URIs as a RecyclerView grid of square, center-cropped ImageViews that
 * Glide fills. Each cell's height is the parent's width divided by the grid's span count. Each
 * bound cell is wired through BaseAdapter's bindItemClick with its position.
 */
package mediagrid;

import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import base.BaseAdapter;

/** The pictures as square cells of a grid; a tap reports the cell's position. */
public class MediaAdapter extends BaseAdapter<MediaAdapter.MediaViewHolder> {
    /**
     * Held by reference, not copied, so a caller that changes this list must call refresh for the
     * grid to redraw.
     */
    private final List<Uri> items;

    public MediaAdapter(List<Uri> items) {
        this.items = items;
    }

    /** Shows the list again after it changed. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MediaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView image = new ImageView(parent.getContext());
        RecyclerView.LayoutManager layout = ((RecyclerView) parent).getLayoutManager();
        // Any layout manager other than GridLayoutManager counts as one column, which makes each
        // cell as tall as the list is wide.
        int columns = layout instanceof GridLayoutManager ? ((GridLayoutManager) layout).getSpanCount() : 1;
        // The height equals one column's width so cells come out square: a 1080 px wide list with
        // 3 spans gives 360 px cells.
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getWidth() / columns));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new MediaViewHolder(image);
    }

    @Override
    public void onBindViewHolder(@NonNull MediaViewHolder holder, int position) {
        // Glide loads the URI asynchronously into the recycled view, and the click is bound with
        // the position of this bind.
        Glide.with(holder.image).load(items.get(position)).into(holder.image);
        bindItemClick(holder.itemView, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class MediaViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        MediaViewHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }
}
