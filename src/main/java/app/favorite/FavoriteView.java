/*
 * Operations the favourite-address presenter calls on its view: filling and clearing address
 * fields, showing suggestions and recent items, and showing or hiding the map, search, keyboard,
 * pin, progress and action button. It also registers the handlers. Handlers are Kotlin function
 * types that return Unit, so Java lambdas passed here must return Unit.INSTANCE. Changes to the
 * address text are also exposed as an RxJava Observable of strings.
 */
package app.favorite;

import android.view.MotionEvent;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.List;

import recent.RecentAddress;

import base.ActionCallback;

import geo.GeoPoint2;
import geo.SuggestedAddress;

import kotlin.Unit;

import io.reactivex.Observable;

import ru.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewBase;
import ru.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;

public interface FavoriteView {

    Observable<String> getAddressChangeObservable();

    void setMapTouchHandler(Function1<? super MotionEvent, Unit> handler);

    /**
     * The six text values are positional: place, house, entrance, comment, flat, floor. They are
     * followed by flags that enable the place and house fields and show the extra-field scroll.
     */
    void fillAddressFields(String place, String house, String entrance, String comment, String flat, String floor, boolean isPlaceEnabled, boolean isHouseEnabled, boolean isExtraFieldScrollVisible);

    View getBackgroundView();

    String getAddressText();

    /**
     * The handlers are positional in the order place, house, entrance, comment; flat and floor
     * have none.
     */
    void setTextChangeHandlers(Function1<? super String, Unit> place, Function1<? super String, Unit> house, Function1<? super String, Unit> entrance, Function1<? super String, Unit> comment);

    void showSuggestions(List<? extends SuggestedAddress> items);

    void showMapView();

    void hideMap();

    void showKeyboard();

    void hideKeyboard();

    View getMapContainer();

    void hideProgress();

    void setScrollEventHandler(Function0<Unit> handler);

    void setOpenSearchClickHandler(Function0<Unit> handler);

    void setHideSearchClickHandler(Function0<Unit> handler);

    void setAddressChangeListener(FavoriteAddressEditTextView.AddressChangeListener listener);

    void setMapTouchListener(MapViewTouchableLayer.MapTouchListener listener);

    void setSearchViewsVisible(boolean visible);

    /**
     * Latitude comes before longitude, and both are passed as strings.
     */
    void setCoordinatesText(String lat, String lon);

    void setPinVisible(boolean visible);

    void setDragInAction(boolean inAction);

    void setCanGeocodeFromMapPosition(boolean can);

    /**
     * The handler receives an Integer, like the two handlers given to setSearchHandlers.
     */
    void setRecentItemListener(Function1<? super Integer, Unit> listener);

    void setSearchHandlers(Function1<? super Integer, Unit> first, Function1<? super Integer, Unit> second);

    void resetSearch();

    void clearAddressFields();

    void showRecentItems(List<? extends RecentAddress> items);

    void setPinInitial(int pinResId);

    void showConfirmDialog(String title, String text, Function0<Unit> onConfirm);

    void dispatchMapTouch(MotionEvent event);

    void hideSearchViews();

    void showSearchViews();

    void setBackClickHandler(Function0<Unit> handler);

    void showTopBar();

    void setAddressPoint(GeoPoint2 point, boolean animate);

    void setNameEditEnabled(boolean enabled);

    void hideActionButton();

    void setCloseClickHandler(Function0<Unit> handler);

    void setActionButtonVisible(boolean visible);

    void setActionButtonText(String text);

    void setActionButtonClickHandler(Function0<Unit> handler);

    void setShowMapClickHandler(Function0<Unit> handler);

    void setMapMode(MapViewBase.MapListener listener, FavoriteSelectionListener selectionListener);

    void setMapControlsEnabled(boolean enabled);

    View getSearchFields();

    void updateTitle();

    TopBarView getTopBar();

    View getNameEditView();

    void showMessage(ActionCallback callback);

    void setTopBarTitle(String title);

    void setSaveButtonEnabled(boolean enabled);

    void showProgress();
}
