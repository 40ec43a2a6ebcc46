package agreement;

import android.graphics.Bitmap;

import base.ActionCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The client agreement screen: the agreement as an image, a loader, errors and a download button. */
public interface AgreementViewContract {

    void setLoading(boolean isLoading);

    void setupTopBar(TopBarView topBarView, ActionCallback actionCallback);

    void showError(String message, String actionName, Function0<Unit> action);

    void setOnShareListener(Function0<Unit> onShare);

    void showAgreementImage(Bitmap bitmap);
}
