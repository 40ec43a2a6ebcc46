/*
 * The host binds a view and a callback before start, which builds the language list and hands the
 * view a select listener. select remembers the tapped item, which applyLanguageChange later
 * writes. destroy drops the view and the callback, so both must be set again before reuse.
 */
package lang;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import analytics.AddressSource;
import base.ActionCallback;
import component.AppComponent;
import kotlin.Unit;
import locale.LocaleManager;
import models.LanguageItem;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import screens.ScreenNames;

/**
 * The languages the app is translated to, the current one checked. Choosing another asks the host
 * to confirm; the change is kept and the app starts again from its launcher in the new language,
 * its data loaded anew.
 */
public class SelectLangPresenter {

    /** What the host does for the presenter. */
    public interface PresenterCallback {
        void goBack();

        void showLangChangeDialog();
    }

    private final Context context;
    private final LocaleManager localeManager;
    private final List<LanguageItem> languages = new ArrayList<>();
    private LangView view;
    private PresenterCallback callback;
    /**
     * Set by select and read by applyLanguageChange, so a language must have been tapped before
     * the change is applied.
     */
    private LanguageItem chosen;

    @Inject
    public SelectLangPresenter(Context context) {
        this.context = context;
        this.localeManager = LocaleManager.getInstance();
    }

    public void bindView(LangView view) {
        this.view = view;
    }

    public void setCallback(PresenterCallback callback) {
        this.callback = callback;
    }

    public void setupTopBar(TopBarView topBarView, ActionCallback clickListener) {
        view.setupTopBar(topBarView, clickListener);
    }

    public void start() {
        String current = localeManager.getLanguage(context);
        // Cleared first so that calling start again does not list the languages twice.
        languages.clear();
        for (String code : context.getResources().getStringArray(R.array.app_languages)) {
            Locale locale = new Locale(code);
            // Each name is shown in its own language, with the first letter upper-cased by that
            // locale's rules: code "ru" gives "русский", shown as "Русский".
            String name = locale.getDisplayLanguage(locale);
            languages.add(new LanguageItem(code, name.substring(0, 1).toUpperCase(locale) + name.substring(1), code.equals(current)));
        }
        view.showLanguages(languages, this::select);
    }

    private Unit select(Integer position) {
        chosen = languages.get(position);
        // Tapping the language already in use just leaves the screen; any other language asks the
        // host to confirm first.
        if (chosen.isSelected()) {
            callback.goBack();
        } else {
            callback.showLangChangeDialog();
        }
        // Unit is returned because the view's listener is a Kotlin Function1.
        return Unit.INSTANCE;
    }

    public void onScreenShown(Activity activity, Class<?> screenClass) {
        AddressSource.getInstance().setCurrentScreen(activity, ScreenNames.SELECT_LANG, screenClass, new Bundle());
    }

    /** Keeps the chosen language and starts the app again in it. */
    public void applyLanguageChange() {
        localeManager.setLanguage(context, chosen.getCode());
        AppComponent.getInstance().reload();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK lets a non-activity context start the launcher; CLEAR_TASK drops the existing
        // screens so none stays in the old language.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(launcher);
    }

    public void destroy() {
        view = null;
        callback = null;
    }
}
