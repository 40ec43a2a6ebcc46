package requirements;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** A text requirement's row: its name and the text typed. RequirementsAdapter binds it. */
public class StrRequirementView extends BaseView {

    public StrRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.item_requirement_str, this, true);
    }
}
