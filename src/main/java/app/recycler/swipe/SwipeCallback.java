/*
 * ItemTouchHelper callback for a track list that allows vertical dragging and horizontal swiping,
 * and forwards moves and dismissals to an ItemMoveListener. Whether a row may be swiped depends on
 * the mode set through setOrderState and on the order status that OrderManager reports. In
 * created-order mode the first row is fixed, and during an unlocked active ride so is the last
 * point of a TrackListAdapter. View holders must implement ItemStateListener, because selection
 * and clearing cast them to it. Swiped rows fade as they slide.
 */
package app.recycler.swipe;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView.Mode;

import ordering.OrderManager;

import addresses.RideStatus;

public class SwipeCallback extends ItemTouchHelper.Callback {
    /**
     * Starts as UNCREATED_ORDER, where every row can be swiped, until setOrderState changes it.
     */
    private Mode orderState = Mode.UNCREATED_ORDER;
    private final ItemMoveListener callback;

    public SwipeCallback(ItemMoveListener callback) {
        this.callback = callback;
    }

    private boolean isSwipeEnabled() {
        return OrderManager.getInstance().isOrderEditable();
    }

    /**
     * Any mode other than CREATED_ORDER allows swiping.
     */
    private boolean isSwipeable(int position) {
        if (orderState == Mode.UNCREATED_ORDER) {
            return true;
        } else if (orderState == Mode.CREATED_ORDER) {
            // In created mode the first row can never be swiped, and no row can while OrderManager
            // reports the order as not editable.
            if (position == 0 || !isSwipeEnabled()) {
                return false;
            }
            var orderLocked = OrderManager.getInstance().isOrderLocked();
            var activeRide = OrderManager.getInstance().hasActiveRide();
            var isEditable = !orderLocked && activeRide;

            // A locked order, or one without an active ride, leaves every other row swipeable.
            // Only an unlocked active ride goes on to protect the last point.
            if (!isEditable)
                return true;

            // The last-point check needs the adapter's points, so the swipe is allowed when the
            // listener is not a TrackListAdapter or when the list is null or empty.
            if (callback instanceof TrackListAdapter) {
                TrackListAdapter adapter = (TrackListAdapter) callback;
                List<RideStatus> items = adapter.getPoints();
                if (items == null || items.isEmpty()) {
                    return true;
                }
                // the last point of an active ride cannot be swiped away
                return position != items.size() - 1;
            } else {
                return true;
            }
        }
        return true;
    }

    private int getSwipeFlags(int position) {
        // Zero swipe flags disable swiping for this row; otherwise the row can be swiped in both
        // horizontal directions.
        return isSwipeable(position) ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // In the idle state there is no holder to notify, so only the start of a drag or swipe
        // reaches onItemSelected.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((ItemStateListener) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipe_dir) {
        // Only reports the position; removing the row is left to the listener.
        callback.onItemDismissed(viewHolder.getAdapterPosition());
    }

    public void setOrderState(Mode orderState) {
        this.orderState = orderState;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((ItemStateListener) viewHolder).onItemCleared();
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging up and down is always allowed; only swiping depends on the row's position.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, getSwipeFlags(viewHolder.getAdapterPosition()));
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Drags do not start on long press, so they must be started some other way.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // State 1 is a swipe. A 400 px row moved dX = -100 gets alpha 1 - 100/400 = 0.75, so the
        // row fades toward 0 as it slides its full width.
        if (actionState == 1) {
            float width = viewHolder.itemView.getWidth();
            float alpha = 1.0f - Math.abs(dX) / width;
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        callback.onItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the move was accepted.
        return true;
    }
}
