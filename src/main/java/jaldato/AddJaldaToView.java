package jaldato;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The menu panel for adding a special transport vehicle (MenuDisplayingType.ADDING_SPECIAL_TRANSPORT). */
public class AddJaldaToView extends BaseView {

    public AddJaldaToView(Context context) {
        super(context);
    }
}
