/*
 * The four states the favourite-address flow switches between through showScreen and getScreen.
 */
package app.favorite;

public enum FavoriteScreen {
    ADDRESSES_LIST,
    SEARCH_MANUAL,
    SEARCH_ON_MAP,
    EDIT_ADDRESS
}
