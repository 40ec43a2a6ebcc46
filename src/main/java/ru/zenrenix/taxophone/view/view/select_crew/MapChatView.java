/*
 * A map panel with a top bar, a finish button, a fixed center pin and a current-location button,
 * whose clicks are forwarded to one MapChatListener. The work mode set by setWorkMode takes effect
 * only on the next updateView call: chat mode, or no mode, shows the finish button and pin, and
 * driver-location mode hides them. The current-location button becomes clickable once a location
 * with nonzero coordinates arrives. The display state is only stored and returned.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.CrewPanelView;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

import topbar.BackgroundType;

public class MapChatView extends BaseView {
  @Nullable private MapChatListener listener;

  private Button finishButton;
  private View currentLocationButton;
  private PinView pinView;

  TopBarView topBarView;
  private CrewPanelView.PanelDisplayState displayState;
  private MapWorkMode workMode;

  public MapChatView(Context context) {
    super(context);
    init();
  }

  private void setupTopBar() {
    // updateView is called last, after every title and style setter, the same order setTopBarTitle
    // keeps.
    topBarView.setShouldShowTitle(true);
    topBarView.setTitle(getResources().getString(R.string.chat_msg_map_header));
    topBarView.setButtonsVisibility(true, false);
    topBarView.setBackgroundType(BackgroundType.WHITE);
    topBarView.setBackBackgroundType(BackgroundType.WHITE);
    topBarView.applyStyle();
    topBarView.setCloseByTouching(true);
    topBarView.setClickListener(this::onTopBarClick);
    topBarView.updateView();
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(R.layout.layout_map_chat_view, this, true);

    // findViews must run first, as each setup step uses the fields it assigns.
    findViews();
    setupTopBar();
    setupFinishButton();
    setupCurrentLocationButton();
    setupPin();
  }

  private void setupFinishButton() {
    finishButton.setText(R.string.fragment_referral_code_checked_button);
    finishButton.setOnClickListener(this::onFinishClick);
  }

  private void setupCurrentLocationButton() {
    currentLocationButton.setOnClickListener(this::onCurrentLocationClick);
    // The pointer icon is tinted with the map button color and set on a separate child image found
    // by its own id.
    Drawable drawable = BitmapUtils.getTintedDrawable(R.drawable.icon_pointer_active, R.color.map_buttons_color);
    ((ImageView) findViewById(R.id.current_location_button_image)).setImageDrawable(drawable);
  }

  private void setupPin() {
    pinView.setPoint(0);
    pinView.setAnimated(false);
  }

  private void findViews() {
    topBarView = findViewById(R.id.top_bar_view);
    finishButton = (Button) findViewById(R.id.geocoding_finish);
    currentLocationButton = findViewById(R.id.current_location_button_clickable);
    pinView = (PinView) findViewById(R.id.pre_screen_position_pin);
  }

  private void onTopBarClick(View view) {
    if (listener != null) {
      listener.onMapClosed();
    }
  }

  private void onFinishClick(View view) {
    if (listener != null) {
      listener.onFinishRequested();
    }
  }

  private void onCurrentLocationClick(View view) {
    if (listener != null) {
      listener.onCurrentLocationRequested();
    }
  }

  @Override
  public void updateView() {
    // Without a work mode the view behaves as in chat mode.
    if (workMode == null) {
      finishButton.setVisibility(VISIBLE);
      pinView.setVisibility(VISIBLE);
      return;
    }

    switch (workMode) {
      case CHAT:
        finishButton.setVisibility(VISIBLE);
        pinView.setVisibility(VISIBLE);
        break;

      case DRIVER_LOCATION:
        finishButton.setVisibility(GONE);
        pinView.setVisibility(GONE);
        break;
    }
  }

  /**
   * A location with either coordinate exactly 0 counts as missing and leaves the button as it is;
   * a later valid fix enables it, and nothing here disables it again.
   */
  public void onLocationChanged(@Nullable Location location) {
    if (location != null && location.getLongitude() != 0 && location.getLatitude() != 0) {
      setCurrentLocationEnabled(true);
    }
  }

  /**
   * Despite the parameter name, only clickability and focus change; visibility is untouched.
   */
  public void setCurrentLocationEnabled(boolean isVisible) {
    currentLocationButton.setClickable(isVisible);
    currentLocationButton.setFocusable(isVisible);
  }

  public CrewPanelView.PanelDisplayState getDisplayState() {
    return displayState;
  }

  public MapWorkMode getWorkMode() {
    return workMode;
  }

  public void setDisplayState(CrewPanelView.PanelDisplayState displayState) {
    this.displayState = displayState;
  }

  public void setFinishButtonEnabled(boolean enabled) {
    finishButton.setEnabled(enabled);
  }

  public void setListener(@Nullable MapChatListener listener) {
    this.listener = listener;
  }

  /**
   * Expects a string resource id, then refreshes the bar with updateView as setupTopBar does.
   */
  public void setTopBarTitle(int resId) {
    topBarView.setTitle(getResources().getString(resId));
    topBarView.updateView();
  }

  /**
   * Only stores the mode; updateView must be called afterwards for the button and pin to change.
   */
  public void setWorkMode(MapWorkMode workMode) {
    this.workMode = workMode;
  }

  public interface MapChatListener {
    void onCurrentLocationRequested();
    void onFinishRequested();
    void onMapClosed();
  }

  /**
   * Read by updateView to decide whether the finish button and pin are shown.
   */
  public enum MapWorkMode {
    CHAT,
    DRIVER_LOCATION
  }
}
