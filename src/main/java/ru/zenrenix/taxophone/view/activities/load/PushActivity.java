package ru.zenrenix.taxophone.view.activities.load;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The target of a tapped push: hands the push's data on to the launcher, which routes as on a
 * start and keeps the data for the screens that read it.
 */
public class PushActivity extends Activity {
    public static final String PUSH_EXTRA = "ru.zenrenix.taxophone.push_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, InitialActivity.class);
        if (getIntent().hasExtra(PUSH_EXTRA)) {
            intent.putExtra(PUSH_EXTRA, getIntent().getSerializableExtra(PUSH_EXTRA));
        }
        startActivity(intent);
        finish();
    }
}
