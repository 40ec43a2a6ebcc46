package yi;

import android.view.View;

import base.ActionCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The account deletion form: what deleting means, a field to confirm it in, and the delete button. */
public interface AccountDeleteView {

    /** The field the keyboard is shown for. */
    View getEditView();

    void setupTopBar(TopBarView topBarView, ActionCallback callback);

    void bind(String explanation, Function1<? super String, Unit> onTextChanged, Function0<Unit> onDelete);

    void setDeleteEnabled(boolean enabled);

    void showError(String message);
}
