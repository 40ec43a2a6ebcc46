package ru.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.os.Bundle;

import locale.LocaleManager;

import logging.AppLogger;

class LocaleAwareActivity extends ReferralLinkActivity {

    private String currentLocale;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A RuntimeException here is logged and swallowed. The language is read all the same, so
        // onResume still recreates this screen after a language change.
        try {
            super.onCreate(savedInstanceState);
        } catch (RuntimeException e) {
            AppLogger.getInstance().error(e);
        }
        currentLocale = LocaleManager.getInstance().getLanguage(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recreates the screen when the language changed while it was in the background, so its
        // texts are reloaded in the new locale.
        if (currentLocale != null && !currentLocale.equals(LocaleManager.getInstance().getLanguage(this))) {
            recreate();
        }
    }
}
