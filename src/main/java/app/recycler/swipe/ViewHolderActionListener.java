/*
 * Lets a view holder request that a drag start on it.
 */
package app.recycler.swipe;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewHolderActionListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
