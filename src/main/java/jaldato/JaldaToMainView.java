package jaldato;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The special transport main screen of the menu, shown above the crew type pager. */
public class JaldaToMainView extends BaseView {

    public JaldaToMainView(Context context) {
        super(context);
    }
}
