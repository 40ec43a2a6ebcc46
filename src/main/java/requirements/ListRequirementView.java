package requirements;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** A requirement picked from a list or a date: its name, the value and an arrow. RequirementsAdapter binds it. */
public class ListRequirementView extends BaseView {

    public ListRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_requirement_list, this, true);
    }
}
