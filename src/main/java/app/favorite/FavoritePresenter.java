/*
 * Contract for the presenter of the favourite-address screens, typed on FavoriteView through
 * BasePresenter. It switches between FavoriteScreen states, reacts to lifecycle and map events,
 * and reports back to the hosting activity through the FavoriteActivityCallbacks passed to
 * setCallbacks.
 */
package app.favorite;

import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.view.View;

import markers.AddressItem;

import mvp.BasePresenter;

import analytics.AddressSource;

public interface FavoritePresenter extends BasePresenter<FavoriteView> {

    void showScreen(FavoriteScreen favoriteScreen);

    void onBackPressed();

    void onResume();

    void onStop();

    FavoriteScreen getScreen();

    boolean isAddressValid();

    void onMapReady();

    void onDestroyView();

    void createShortcuts(ShortcutManager manager);

    void onSaveClicked();

    void onClose();

    boolean isEditMode();

    boolean isSearchActive();

    AddressSource getAddressSource();

    void setProgressVisible(boolean visible);

    void setCallbacks(FavoriteActivityCallbacks callbacks);

    /**
     * Actions the presenter hands back to the activity, such as reacting to keyboard changes for a
     * given root view and building an Intent from an address id.
     */
    interface FavoriteActivityCallbacks {
        void call();
        void onHideKeyboard(View rootView);
        void onShowKeyboard(View rootView);
        void onItemClicked(AddressItem item, String searchedText);
        void onMapClicked();
        Intent createOpenMapIntent(long addressId);
    }

    void onEditStarted();
}
