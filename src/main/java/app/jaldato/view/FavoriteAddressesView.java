/*
 * A menu view with one button that opens the favourite addresses through the listener and records
 * that it did. Screens can ask hasChanges() whether to reload. The flag is cleared in onViewReady
 * and on back, so it covers only the current showing.
 */
package app.jaldato.view;

import android.content.Context;
import android.view.LayoutInflater;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The client's favourite addresses, with the way to open and edit them. */
public class FavoriteAddressesView extends BaseView {

    public interface FavoriteAddressesListener {
        void openFavorites();
    }

    private FavoriteAddressesListener listener;
    private boolean changed;

    public FavoriteAddressesView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_favorite_addresses_view, this, true);
        findViewById(R.id.menu_favorites_open).setOnClickListener(v -> {
            // The flag is set before the listener check, so it is recorded even when no listener
            // is attached.
            changed = true;
            if (listener != null) listener.openFavorites();
        });
    }

    public void setListener(FavoriteAddressesListener listener) {
        this.listener = listener;
    }

    /** The favourites were opened for editing since the view was shown. */
    public boolean hasChanges() {
        return changed;
    }

    @Override
    protected void onViewReady() {
        changed = false;
    }

    public void onBackClick() {
        changed = false;
    }

    public boolean onBackPressed() {
        return false;
    }
}
