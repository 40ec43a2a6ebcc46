/*
 * Shows suggested addresses in a RecyclerView, one AddressView per row in list display mode, and
 * fades each row in the first time its position is reached. onBindViewHolder fills the row, passes
 * the row and its position to BaseAdapter's attachClickListener, then asks animateItemIn whether
 * to fade. lastAnimatedPosition is the shared marker: setSuggestions resets it so a fresh list
 * animates again, and recycling restores full opacity so a reused row is never left faded.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;

import java.util.ArrayList;

import addresses.AddressDisplayingType;
import geo.SuggestedAddress;

import ru.zenrenix.taxophone.view.view.main_menu.AddressView;

public class AddressSuggestionAdapter extends BaseAdapter<AddressSuggestionAdapter.AddressViewHolder> {

    private ArrayList<SuggestedAddress> suggestions = new ArrayList<>();
    /**
     * Highest position already faded in; -1 means none yet, so position 0 animates on the first
     * bind.
     */
    private int lastAnimatedPosition = -1;

    @Override
    public AddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView addressView = new AddressView(parent.getContext());
        addressView.setDisplayType(AddressView.DisplayType.LIST);
        addressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new AddressViewHolder(addressView);
    }

    @Override
    public void onViewRecycled(AddressViewHolder holder) {
        // Runs before the holder returns to the pool, so a row recycled while still transparent or
        // mid-fade comes back fully opaque.
        holder.resetView();
        super.onViewRecycled(holder);
    }

    @Override
    public void onBindViewHolder(AddressViewHolder holder, int position) {
        SuggestedAddress address = suggestions.get(position);
        holder.bind(address, position);
        animateItemIn(holder.itemView, position);
    }

    public void setSuggestions(ArrayList<SuggestedAddress> suggestions) {
        // Keeps the caller's list by reference, so getSuggestions returns that same list; edits to
        // it show up only after another notify.
        this.suggestions = suggestions;
        lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public ArrayList<SuggestedAddress> getSuggestions() {
        return suggestions;
    }

    @Override
    public int getItemCount() {
        // A null list from setSuggestions counts as zero rows.
        return suggestions != null ? suggestions.size() : 0;
    }

    private void animateItemIn(View view, int position) {
        // Only positions past the marker fade: binding 0, 1 and 2 animates all three, but
        // scrolling back and rebinding 1 does not, because 1 <= 2.
        if (position <= lastAnimatedPosition) {
            return;
        }

        view.setAlpha(0f);

        ViewPropertyAnimator animator = view.animate();
        animator.alpha(1f);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(350L);
        animator.start();

        lastAnimatedPosition = position;
    }

    public class AddressViewHolder extends RecyclerView.ViewHolder {

        private final AddressView addressView;

        public AddressViewHolder(View itemView) {
            super(itemView);
            addressView = (AddressView) itemView;
        }

        public void bind(SuggestedAddress address, int position) {
            addressView.setSuggestedDisplayingAddress(address);
            addressView.setDisplayingType(AddressDisplayingType.SUGGESTED);
            attachClickListener(addressView, position);
        }

        void resetView() {
            addressView.clearAnimation();
            itemView.setAlpha(1f);
        }
    }
}
