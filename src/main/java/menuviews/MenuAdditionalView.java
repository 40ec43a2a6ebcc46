package menuviews;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The menu's additional panel, below its main content. */
public class MenuAdditionalView extends BaseView {

    public MenuAdditionalView(Context context) {
        super(context);
    }
}
