/*
 * Lets subclasses give every item view the same click listener, which is told the item's position.
 */
package base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView adapter whose item views report a tap by their position. */
public abstract class BaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    protected void setupItemView(View view, int position) {
        // The position is fixed when the item is bound, so an item that moves without rebinding
        // reports its old position. The listener is read at tap time, so one set after binding
        // still receives taps.
        view.setOnClickListener(v -> {
            if (onItemClickListener != null) onItemClickListener.onItemClick(position);
        });
    }

    /**
     * attachClickListener and bindItemClick both only call setupItemView.
     */
    protected void attachClickListener(View view, int position) {
        setupItemView(view, position);
    }

    protected void bindItemClick(View view, int position) {
        setupItemView(view, position);
    }
}
