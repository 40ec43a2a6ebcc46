package lang;

import java.util.List;

import base.ActionCallback;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import models.LanguageItem;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The language choice screen: the languages, the tapped one's position handed to the listener. */
public interface LangView {

    void setupTopBar(TopBarView topBarView, ActionCallback clickListener);

    void showLanguages(List<LanguageItem> list, Function1<? super Integer, Unit> selectListener);
}
