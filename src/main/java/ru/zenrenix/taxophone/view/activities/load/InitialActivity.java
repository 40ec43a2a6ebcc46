package ru.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: routes to the first screen and hands on the shortcut's FAVORITE_ID and the
 * restart's DEPARTURE_STRING.
 */
public class InitialActivity extends AppCompatActivity {
    public static final String FAVORITE_ID = "FAVORITE_ID";
    public static final String DEPARTURE_STRING = "DEPARTURE_STRING";
    static final String SELECT_CITY = "ru.zenrenix.taxophone.view.activities.SelectCityActivity";

    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent next = new Intent().setClassName(this, SELECT_CITY);
        Intent intent = getIntent();
        if (intent.hasExtra(FAVORITE_ID)) next.putExtra(FAVORITE_ID, intent.getLongExtra(FAVORITE_ID, 0));
        if (intent.hasExtra(DEPARTURE_STRING)) next.putExtra(DEPARTURE_STRING, intent.getStringExtra(DEPARTURE_STRING));
        startActivity(next);
        finish();
    }
}
