package ru.zenrenix.taxophone.ui.favorite;

import android.content.Context;
import android.content.Intent;

import ru.zenrenix.taxophone.view.activities.base.BaseActivity;

/**
 * The favourite-address screen the main menu opens (job J19). Its view and presenter
 * (app.favorite.FavoriteView, FavoritePresenter) are not in the build yet, so it opens empty.
 */
public class FavoriteActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FavoriteActivity.class));
    }
}
