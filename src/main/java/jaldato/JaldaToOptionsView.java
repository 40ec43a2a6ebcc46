package jaldato;

import android.content.Context;

import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The special transport options panel of the menu (MenuDisplayingType.SELECTING_SPECIAL_TRANSPORT_OPTIONS). */
public class JaldaToOptionsView extends BaseView {

    public JaldaToOptionsView(Context context) {
        super(context);
    }

    /** The top bar's back: the panel is left, so the keyboard it opened closes. */
    public void onBackClick() {
        hideKeyboard();
    }
}
