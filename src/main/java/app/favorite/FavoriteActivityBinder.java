/*
 * Injects a presenter and a view delegate into a FavoriteActivity by assigning its fields
 * directly.
 */
package app.favorite;

import ru.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public final class FavoriteActivityBinder {

    public static void bindPresenter(FavoriteActivity view, FavoritePresenter presenter) {
        view.presenter = presenter;
    }

    public static void bindView(FavoriteActivity view, FavoriteView viewDelegate) {
        view.favoriteView = viewDelegate;
    }
}
