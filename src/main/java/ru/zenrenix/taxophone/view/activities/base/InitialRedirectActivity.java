/*
 * Sends the user back to InitialActivity and closes the current screen whenever SessionManager
 * says the session needs reinitialising.
 */
package ru.zenrenix.taxophone.view.activities.base;

import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

import session.SessionManager;

public class InitialRedirectActivity extends BaseActivity {
    protected void redirectToInitialIfNeeded() {
        if (SessionManager.getInstance().needsReinitialization()) {
            InitialActivity.start(this);
            finish();
        }
    }
}
