package requirements;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** A yes/no requirement's row: its name and a checkbox. RequirementsAdapter binds it. */
public class BoolRequirementView extends BaseView {

    public BoolRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_requirement_bool, this, true);
    }
}
