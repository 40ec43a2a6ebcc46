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
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsModes.RequirementsListMode;

/**
 * The pager's requirements page: the company's requirements as RequirementsAdapter edits them (a
 * checkbox, a number with its steps, a text), after the links to the order's comment and to an order
 * for another person. Each change picks the requirements set for the selected crew type.
 */
public class MenuSelectRequirementsListView extends MenuPageItem implements RequirementsAdapter.OnRequirementActionListener {

    /** Whose requirements the list shows: those of the order being made get the two link rows. */
    public enum RequirementsOrder {
        UNCREATED_ORDER
    }

    public interface RequirementsListener {
        void onRequirementsChanged();

        void onCommentRequested();

        void onAddPhoneRequested();
    }

    private RequirementsListener listener;
    private final RequirementsAdapter adapter = new RequirementsAdapter();
    private List<Requirement> requirements = new ArrayList<>();

    public MenuSelectRequirementsListView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_requirements_list_view, this, true);
        RecyclerView recyclerView = findViewById(R.id.menu_requirements_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter.setListMode(RequirementsListMode.PARAMS);
        adapter.setListener(this);
        adapter.setPresenter(new io.reactivex.disposables.CompositeDisposable());
        adapter.setOnItemClickListener(this::onLinkClick);
        recyclerView.setAdapter(adapter);
    }

    public void setListener(RequirementsListener listener) {
        this.listener = listener;
    }

    /** The link rows report their ids: -100 the comment, -200 the order for another person. */
    private void onLinkClick(int id) {
        if (listener == null) return;
        if (id == -100) listener.onCommentRequested();
        else if (id == -200) listener.onAddPhoneRequested();
    }

    @Override
    public void onRequirementSelected(Requirement changed) {
        List<Requirement> picked = new ArrayList<>();
        for (Requirement requirement : requirements) {
            if (requirement.isRequirement() && isSet(requirement.getValue())) picked.add(requirement);
        }
        RequirementsProvider.getInstance().setSelected(picked);
        if (listener != null) listener.onRequirementsChanged();
    }

    /** A yes/no requirement switched on, a text typed, any other value changed by the client. */
    private static boolean isSet(Requirement.Value value) {
        switch (value.getValueType()) {
            case BOOL:
                return value.getBooleanValue();
            case STR:
                return value.getStringValue() != null && !value.getStringValue().isEmpty();
            default:
                return value.isValueChanged();
        }
    }

    @Override
    public void updateView() {
        requirements = new ArrayList<>();
        List<Requirement> all = RequirementsProvider.getInstance().getRequirements(false);
        if (all != null) {
            for (Requirement requirement : all) {
                if (requirement.getValue() != null) requirements.add(requirement);
            }
        }
        adapter.setRequirements(requirements);
        adapter.notifyDataSetChanged();
    }
}
