package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import requirements.RequirementsProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;

/**
 * The pager's requirements page: the yes/no requirements as radio rows. A tap switches the
 * requirement and picks the switched-on ones for the selected crew type.
 */
public class MenuSelectRequirementsListView extends MenuPageItem {

    public interface RequirementsListener {
        void onRequirementsChanged();
    }

    private RequirementsListener listener;
    private final RequirementsAdapter3 adapter = new RequirementsAdapter3();
    private final List<Requirement> requirements = new ArrayList<>();

    public MenuSelectRequirementsListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_requirements_list_view, this, true);
        RecyclerView recyclerView = findViewById(R.id.menu_requirements_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        adapter.setRequirements(requirements);
        adapter.setOnItemClickListener(this::onRequirementClick);
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    private void onRequirementClick(int position) {
        Requirement.Value value = requirements.get(position).getValue();
        value.setBooleanValue(!value.getBooleanValue());
        List<Requirement> picked = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement.getValue().getBooleanValue()) picked.add(requirement);
        }
        RequirementsProvider.getInstance().setSelected(picked);
        adapter.notifyItemChanged(position);
        if (listener != null) listener.onRequirementsChanged();
    }

    @Override
    public void updateView() {
        requirements.clear();
        List<Requirement> all = RequirementsProvider.getInstance().getRequirements(false);
        if (all != null) {
            for (Requirement requirement : all) {
                if (requirement.getValue() != null && requirement.getValue().getValueType() == Requirement.ValueType.BOOL) {
                    requirements.add(requirement);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }
}
