package panels;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/** An information panel of the menu. */
public class InfoView extends BaseView {

    public InfoView(Context context) {
        super(context);
    }

    /** The panel has no inner step to go back to, so back is left to the menu. */
    public boolean onBackPressed() {
        return false;
    }
}
