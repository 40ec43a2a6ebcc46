package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import component.AppComponent;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;

/**
 * The step after a company is chosen (SelectVtmActivity): the app starts over with it from the
 * launcher, as after a city is chosen.
 */
public class TaxiCompanyActivity extends AppCompatActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TaxiCompanyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppComponent.getInstance().reload();
        InitialActivity.start(this);
        finish();
    }
}
