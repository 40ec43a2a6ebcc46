package userinfo;

import base.ActionCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The profile screen: the client's phone, the e-mail to change and its save button. */
public interface UserInfoViewContract {

    /** onMenu runs on a tap of the bar's action button. */
    void setupTopBar(TopBarView topBarView, ActionCallback callback, Function0<Unit> onMenu);

    /** onSave gets the typed e-mail. */
    void bind(Function1<? super String, Unit> onSave);

    void showUserInfo(String phone, String email);
}
