package modules;

import android.app.Activity;
import android.content.Context;
import dagger.Module;
import dagger.Provides;
import lang.LangView;
import ru.zenrenix.taxophone.ui.select_lang.SelectLangView;

/** The view of the language choice screen, made in its activity. */
@Module
public class SelectLangModule {
    private final Activity activity;

    public SelectLangModule(Activity activity) {
        this.activity = activity;
    }

    @Provides
    Context context() {
        return activity;
    }

    @Provides
    LangView view() {
        return new SelectLangView(activity);
    }
}
