package requirements;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** A number requirement's row: its name, the value and the step buttons. RequirementsAdapter binds it. */
public class NumRequirementView extends BaseView {

    public NumRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_requirement_num, this, true);
    }
}
