package ru.zenrenix.taxophone.view.activities.base;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/** The screens' side-menu host in the base chain: declares the restart its subclasses refine. */
public class MenuActivity extends LocaleAwareActivity {

    protected void restartApp() {
        InitialActivity.start(this);
        finish();
    }
}
