/*
 * Displays selectable requirement items as radio-style rows. The selected item gets the
 * accent-tinted active radio icon and the regular sans-serif font, and the others get the inactive
 * icon and the light font. setRequirements stores the list reference without notifying, so
 * selection changes show only after a rebind triggered elsewhere.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import base.BaseAdapter;
import app.options.SelectableItem;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class RequirementsAdapter2 extends BaseAdapter<RequirementsAdapter2.RequirementsViewHolder> {

    private List<SelectableItem> requirements;
    private Context context = TaxophoneApplication.instance();

    /**
     * Maps the state to a font family: true gives "sans-serif" and false gives "sans-serif-light".
     * A Typeface is created on every bind rather than cached.
     */
    private Typeface createTypeface(boolean isActive) {

        String family = isActive ? "sans-serif" : "sans-serif-light";
        return Typeface.create(family, Typeface.NORMAL);
    }

    @Override
    public RequirementsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        RequirementsViewHolder holder = new RequirementsViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RequirementsViewHolder holder, int position) {
        // There is no null check here because getItemCount returns zero while requirements is
        // null, so no bind is requested in that state.
        holder.bind(requirements.get(position), position);
    }

    public void setRequirements(List<SelectableItem> requirements) {
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    class RequirementsViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup requirementsView;
        private final TextView requirementsTitle;
        private final ImageView requirementsIcon;

        RequirementsViewHolder(View itemView) {

            super(itemView);

            requirementsView = (ViewGroup)itemView.findViewById(R.id.item_requirements_view);
            requirementsTitle = (TextView)itemView.findViewById(R.id.item_requirements_title);
            requirementsIcon = (ImageView)itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * The selected state is read from the item at bind time. Toggling an item's selection
         * changes the row only when it is bound again.
         */
        void bind(SelectableItem requirements, int position) {

            final boolean selected = requirements.isSelected();

            requirementsTitle.setText(requirements.getName());

            if (selected) {

                requirementsIcon.setImageDrawable(BitmapUtils.getAccentDrawable(R.drawable.icon_radio_button_active));
                requirementsTitle.setTypeface(createTypeface(true));
            } else {

                // The inactive icon is set as a plain resource. Only the active icon goes through
                // BitmapUtils for the accent tint.
                requirementsIcon.setImageResource(R.drawable.icon_radio_button_inactive);
                requirementsTitle.setTypeface(createTypeface(false));
            }

            // Runs after the icon and font are set, once for every bind.
            setupItemView(requirementsView, position);
        }
    }
}
