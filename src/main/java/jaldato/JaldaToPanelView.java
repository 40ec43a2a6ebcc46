package jaldato;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The special transport panel of the main menu. */
public class JaldaToPanelView extends BaseView {

    public JaldaToPanelView(Context context) {
        super(context);
    }
}
