/*
 * Lists requirements as rows with a radio-style icon and a title, drawing only those whose value
 * is boolean. The adapter keeps whatever list setRequirements was given, and bind reads each entry
 * by position, picking the icon and typeface from its boolean value before handing the row to the
 * base adapter's setupItemView.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseAdapter;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.BitmapUtils;

public class RequirementsAdapter3 extends BaseAdapter<RequirementsAdapter3.RequirementViewHolder> {
    /**
     * Can be replaced with null through setRequirements; getItemCount then reports zero.
     */
    private List<Requirement> requirements = new ArrayList<>();
    protected Context context;

    public RequirementsAdapter3() {
        context = TaxophoneApplication.instance();
    }

    @Override
    public void onBindViewHolder(@NonNull RequirementViewHolder holder, int i) {
        // Reads by position from the current list, so the list must still hold as many entries as
        // getItemCount last reported.
        holder.bind(requirements.get(i), i);
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(itemView);
    }

    public void setRequirements(List<Requirement> requirements) {
        // Keeps the caller's list itself, not a copy, and triggers no refresh, so changes show
        // only after the adapter is notified.
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        if (requirements != null) {
            return requirements.size();
        }
        return 0;
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {
        private final ViewGroup requirementsView;
        private final TextView titleView;
        private final ImageView iconView;

        RequirementViewHolder(@NonNull View itemView) {
            super(itemView);
            requirementsView = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * Selected requirements use the regular sans-serif face and the rest the light one, so the
         * chosen state also shows in the text weight.
         */
        private Typeface typefaceFor(boolean isSelected) {
            if (isSelected) {
                return Typeface.create("sans-serif", Typeface.NORMAL);
            } else {
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            }
        }

        void bind(Requirement requirement, int position) {
            if (requirement != null) {
                boolean active;
                Requirement.Value value = requirement.getValue();
                // Rows whose value is missing or not BOOL are left as they were, with no title or
                // icon set.
                if (value == null || value.getValueType() != Requirement.ValueType.BOOL) {
                    return;
                }
                titleView.setText(requirement.getName());
                // True gives the active radio icon and the regular typeface; false gives the
                // inactive icon and the light typeface.
                if (value.getBooleanValue()) {
                    iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_radio_button_active));
                    active = true;
                } else {
                    iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                    active = false;
                }
                titleView.setTypeface(typefaceFor(active));
                setupItemView(requirementsView, position);
            }
        }
    }
}
