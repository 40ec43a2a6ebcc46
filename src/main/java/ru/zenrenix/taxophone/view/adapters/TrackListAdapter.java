/*
 * Backs the route list of an order: each row is one RideStatus point, shown as departure, stop or
 * arrival, with an action button and a drag handle. Swipes and drags arrive through
 * ItemMoveListener and edit the points list in place, then notify RecyclerView, the
 * TrackListCallback and AddressSource. mode splits the rules: UNCREATED_ORDER allows every edit,
 * while CREATED_ORDER guards the first point unless OrderManager reports the order as editable,
 * and hides controls according to further OrderManager flags read at bind time. Drags start from a
 * touch on a row's handle, passed to dragListener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import ordering.OrderManager;
import app.recycler.swipe.ItemMoveListener;
import app.recycler.swipe.ItemStateListener;
import app.recycler.swipe.ViewHolderActionListener;

import base.BaseAdapter;

import java.util.Collections;
import java.util.List;

import analytics.AddressSource;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;
import ru.zenrenix.taxophone.view.view.main_menu.CompoundSimpleTextView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

import addresses.RideStatus;

public class TrackListAdapter extends BaseAdapter<TrackListAdapter.TrackViewHolder> implements ItemMoveListener {

    /**
     * Held by reference and edited in place by removals and swaps, so the caller's list changes
     * with it; setPoints sends no notify.
     */
    private List<RideStatus> points;
    private TrackListCallback callback;
    /**
     * One drawable shared by all holders, created on the first selection and reused after that.
     */
    private Drawable selectedBackground;
    /**
     * Read by each holder's constructor for its work mode and again on every bind and edit, so set
     * it before rows are first created.
     */
    private MenuTrackListView.Mode mode = MenuTrackListView.Mode.UNCREATED_ORDER;
    /**
     * Must be set before any drag handle is touched, since onDragTouch calls it without a null
     * check.
     */
    private ViewHolderActionListener dragListener;

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.track_item, parent, false);

        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.bind(points.get(position), position);
    }

    @Override
    public int getItemCount() {
        return points != null ? points.size() : 0;
    }

    public List<RideStatus> getPoints() {
        return points;
    }

    public void setPoints(List<RideStatus> points) {
        this.points = points;
    }

    public void setMode(MenuTrackListView.Mode mode) {
        this.mode = mode;
    }

    public void setCallback(TrackListCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onItemDismissed(int position) {
        // In UNCREATED_ORDER any row can be swiped away; the stop-remove analytics event is sent
        // only when a callback is set.
        if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
            points.remove(position);
            notifyItemRemoved(position);

            if (callback != null) {
                callback.onListChanged();
                sendStopRemoveEvent();
            }
        } else if (mode == MenuTrackListView.Mode.CREATED_ORDER && (position > 0 || canEditPoints())) {
            points.remove(position);
            notifyItemRemoved(position);

            if (callback != null) {
                callback.onListChanged();
                callback.onPointDeleted();
            }
        } else {
            return;
        }
        AddressSource.getInstance().notifyTrackChanged();
    }

    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
            // The swap chain moves one item and shifts the rest: moving from 1 to 3 in [A, B, C,
            // D] swaps 1 with 2, then 2 with 3, giving [A, C, D, B], which matches
            // notifyItemMoved(1, 3).
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(points, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(points, i, i - 1);
                }
            }
            AddressSource.getInstance().notifyTrackReordered();
            notifyItemMoved(fromPosition, toPosition);

            if (callback != null) {
                callback.onListChanged();
                AddressSource.getInstance().sendEvent("on_stop_move_from_track",
                                                      new Bundle());
            }
        } else if (mode == MenuTrackListView.Mode.CREATED_ORDER && (fromPosition != 0 && toPosition != 0 || canEditPoints())) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(points, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(points, i, i - 1);
                }
            }
            AddressSource.getInstance().notifyTrackReordered();
            notifyItemMoved(fromPosition, toPosition);

            if (callback != null) {
                callback.onListChanged();
            }
        }
    }

    private void sendStopRemoveEvent() {
        AddressSource.getInstance()
                     .sendEvent("on_stop_remove_from_track", new Bundle());
    }

    public boolean canEditPoints() {
        // Read from OrderManager on each call, so it follows the order's current state.
        return OrderManager.getInstance().isOrderEditable();
    }

    public void setDragListener(ViewHolderActionListener dragListener) {
        this.dragListener = dragListener;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {

        private final CompoundSimpleTextView addressView;
        private final ImageButton actionButton;
        private final View rootView;
        private final View backgroundView;

        public TrackViewHolder(View itemView) {
            super(itemView);

            addressView = itemView.findViewById(R.id.address_item);
            addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            // The work mode is fixed when the holder is created; changing mode later leaves
            // existing holders' work mode as it was.
            if (mode == MenuTrackListView.Mode.CREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
            } else if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
            }

            actionButton = itemView.findViewById(R.id.action_button);

            rootView = itemView.findViewById(R.id.root);
            backgroundView = itemView.findViewById(R.id.background);
        }

        private Drawable createSelectedBackground() {
            Resources resources = TaxophoneApplication.instance().getResources();
            Drawable background = ResourcesCompat.getDrawable(resources, R.drawable.track_address_selected_background, null);
            if (background != null) {
                // Alpha 30 of 255 makes the highlight a faint tint; a missing drawable yields
                // null, and onItemSelected then leaves the background unchanged.
                background.setAlpha(30);
                return background;
            } else {
                return null;
            }
        }

        private void setActionEnabled(boolean enabled) {
            actionButton.setEnabled(enabled);
            // Disabled buttons stay visible at 40% opacity unless the caller also hides them.
            actionButton.setAlpha(enabled ? 1f : 0.4f);
        }

        void bind(RideStatus status, int position) {
            // A null point returns before any setter, so the row keeps whatever an earlier bind
            // left on it.
            if (status == null) {
                return;
            }

            // Order matters: bindAddress sets the button icon before updateActionButton decides
            // visibility and listener, and addressView.refresh runs last, after every setter.
            bindAddress(status, position);
            updateActionButton(position);
            updateDragHandle(status, position);

            attachClickListener(rootView, position);

            updateInteractable(position);

            addressView.refresh();
        }

        private boolean isIntermediate(int position) {
            return position > 0;
        }

        private void bindAddress(RideStatus status, int position) {
            addressView.setInitialAddress(status);

            // Position 0 is always DEPARTURE, even in a one-point list where it is also the last.
            // For three points: 0 DEPARTURE, 1 STOP with index 1, 2 ARRIVAL.
            if (position == 0) {
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
            } else if (position == points.size() - 1) {
                addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                actionButton.setImageResource(R.drawable.ic_remove_addr);
                actionButton.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_add, R.color
                        .accent, R.color.accent_darken));
                // The early return keeps the tinted add icon on the arrival row; every other row
                // falls through to the remove icon.
                return;
            } else {
                addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                addressView.setStopIndex(position);
            }
            actionButton.setImageResource(R.drawable.ic_remove_addr);
        }

        private void updateActionButton(int position) {
            boolean isOrderCreated = OrderManager.getInstance().isOrderCreated();
            boolean isStopsAllowed = OrderManager.getInstance().isStopsAllowed();

            // UNCREATED_ORDER always shows an enabled button, including on the departure row.
            if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
                setActionEnabled(true);
                actionButton.setVisibility(View.VISIBLE);
            } else if (mode == MenuTrackListView.Mode.CREATED_ORDER) {
                // Hides the button on the last row when the order is not yet created, stops are
                // allowed and that last point is a placeholder.
                if (!isOrderCreated && isStopsAllowed && points != null && points.get(points.size() - 1).isPlaceholder() && position == points.size() - 1) {
                    actionButton.setVisibility(View.GONE);
                    setActionEnabled(false);
                    actionButton.setOnClickListener(null);
                } else if (!OrderManager.getInstance().canModifyRoute()) {
                    setActionEnabled(false);
                    actionButton.setVisibility(View.GONE);
                } else {
                    // Position 0 is never removable, so it gets a disabled button kept INVISIBLE,
                    // which still holds its space; later rows are VISIBLE and enabled only if
                    // isRemovable.
                    setActionEnabled(isRemovable(position));
                    actionButton.setVisibility(isIntermediate(position) ? View.VISIBLE : View.INVISIBLE);
                }
            }

            // Listeners are assigned after the visibility rules, whatever those chose: the last
            // row above 0 calls callback.onAddClicked, middle rows remove their own position, and
            // row 0 gets none.
            if (position > 0) {
                if (position == points.size() - 1) {
                    actionButton.setOnClickListener(createDeleteClickListener());
                } else {
                    actionButton.setOnClickListener(createDeleteListener(position));
                }
            } else {
                actionButton.setOnClickListener(null);
            }
        }

        private void updateInteractable(int position) {
            // By De Morgan, the row is made non-interactable only when it is position 0, the mode
            // is CREATED_ORDER and the order is not editable; every other row is interactable.
            if (!(position != 0 || mode != MenuTrackListView.Mode.CREATED_ORDER || OrderManager.getInstance()
                                                                                               .isOrderEditable())) {
                addressView.setNotInteractable();
            } else {
                addressView.setInteractable(true);
            }
        }

        private void updateDragHandle(RideStatus status, int position) {
            boolean isOrderCreated = OrderManager.getInstance().isOrderCreated();
            boolean isStopsAllowed = OrderManager.getInstance().isStopsAllowed();
            if (mode == MenuTrackListView.Mode.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (mode == MenuTrackListView.Mode.CREATED_ORDER) {
                // Hides the handle on the last row of a two-point list whose last point is a
                // placeholder, while the order is not yet created, stops are allowed and points
                // are editable.
                if (!isOrderCreated && isStopsAllowed && points != null && points.get(points.size() - 1)
                                                                                  .isPlaceholder() && position == points.size() - 1 && canEditPoints() && points
                        .size() == 2) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else if (position == 0) {
                    // The departure handle is hidden for a single point or a trailing placeholder;
                    // otherwise it follows canEditPoints.
                    if (points == null || points.size() == 1 || points.get(points.size() - 1).isPlaceholder()) {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    } else {
                        addressView.getDraggableView().setEnabled(canEditPoints());
                        addressView.getDraggableView().setVisibility(canEditPoints() ? View.VISIBLE : View.GONE);
                    }
                } else if (points == null || points.get(points.size() - 1).isPlaceholder()) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else {
                    addressView.getDraggableView().setEnabled(true);
                    addressView.getDraggableView().setVisibility(View.VISIBLE);
                }
            }

            // Replaces the earlier listener on every bind. Returning false leaves the touch to
            // other handlers; only ACTION_DOWN starts a drag, through onDragTouch.
            addressView.getDraggableView().setOnTouchListener((view, motionEvent) -> {
                onDragTouch(view, motionEvent);
                return false;
            });
        }

        @Override
        public void onItemSelected() {
            // Stored in the adapter field, so after the first selection every row shares one
            // instance.
            if (selectedBackground == null) {
                selectedBackground = createSelectedBackground();
            }
            if (selectedBackground != null) {
                backgroundView.setBackground(selectedBackground);
            }
        }

        @Override
        public void onItemCleared() {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
            // Clearing removes the highlight. Redrawing the whole list 250 ms later rebinds
            // every row. new Handler() needs a thread with a Looper, so this must run on the main
            // thread.
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250);
        }

        private View.OnClickListener createDeleteClickListener() {
            return this::onDeleteClicked;
        }

        private View.OnClickListener createDeleteListener(int position) {
            // The position is captured at bind time; removePointAt checks it again against the
            // current size before removing.
            return (view) -> removePointAt(position, view);
        }

        /**
         * Reports onAddClicked to the callback; no point is removed here.
         */
        private void onDeleteClicked(View view) {
            if (callback != null) {
                callback.onAddClicked();
            }
        }

        private void removePointAt(int position, View view) {
            // Valid positions run from 1 to size - 1, so the departure is never removed this way,
            // and a position past the current end is ignored.
            if (position > 0 && position < points.size()) {
                points.remove(position);
                // A full refresh, rather than notifyItemRemoved, rebinds every row so captured
                // positions and departure, stop or arrival types match the shorter list.
                notifyDataSetChanged();
                if (callback != null) {
                    // onPointDeleted is reported only in CREATED_ORDER; the analytics event and
                    // notifyTrackChanged are sent even when no callback is set.
                    callback.onListChanged();
                    if (mode == MenuTrackListView.Mode.CREATED_ORDER) {
                        callback.onPointDeleted();
                    }
                }
                sendStopRemoveEvent();
                AddressSource.getInstance().notifyTrackChanged();
            }
        }

        private boolean onDragTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                dragListener.onStartDrag(this);
            }
            return false;
        }

        private boolean isRemovable(int position) {
            // Example: with [departure, stop, placeholder] only position 1 is removable, since 0
            // is the departure and 2 is a placeholder; out-of-range positions also give false.
            if (points == null) {
                return false;
            } else if (position < 0 || position >= points.size()) {
                return false;
            }

            RideStatus status = points.get(position);

            return position > 0 && status != null && !status.isPlaceholder();
        }
    }

    /**
     * onListChanged follows every accepted edit, onAddClicked comes from the last row's button,
     * and onPointDeleted follows a deletion in CREATED_ORDER.
     */
    public interface TrackListCallback {

        void onListChanged();

        void onAddClicked();

        void onPointDeleted();
    }

}
