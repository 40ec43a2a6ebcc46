package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.os.Bundle;

/** The exit screen: reached with CLEAR_TOP, it closes the app's task. */
public class ExitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
