package policy;

import android.text.Spanned;

import base.ActionCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The privacy policy screen: the policy to accept (with its header and button) or to read. */
public interface PolicyView {

    void showPolicy(Spanned content, Function0<Unit> acceptHandler);

    void showPlainText(Spanned text);

    void setupTopBar(TopBarView topBarView, ActionCallback clickListener, String title, boolean showBackButton);
}
