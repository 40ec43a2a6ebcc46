/*
 * Draws a top bar with back, title and action views. The title, colour and tap setters only store
 * values, and updateView applies them all at once. It picks colours by background type, places and
 * shows the title, and decides whether the whole bar acts as back. Button visibility and the
 * action icon take effect immediately instead. Taps on back, and on the bar when it closes by
 * touching, go to one shared click listener, and several no-argument methods just call refresh.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import topbar.BackgroundType;

/**
 * A screen's top bar: back button, title and an action button. The setters keep the settings;
 * refresh (or updateView) shows them.
 */
public class TopBarView extends BaseView {

    /** Options of the action button, handed through by the screen that sets the icon. */
    public static class Config {
    }

    private final ImageView backView;
    private final TextView titleView;
    private final ImageView actionView;
    private String title;
    /**
     * False by default, so the title stays invisible until this is set and the bar is refreshed.
     */
    private boolean shouldShowTitle;
    /**
     * Horizontal placement only; updateView adds vertical centring to it.
     */
    private int titleGravity = Gravity.CENTER;
    /**
     * Only WHITE selects the light colours; null or any other type gives the default ones.
     */
    private BackgroundType backgroundType;
    private BackgroundType backBackgroundType;
    private boolean closeByTouching;
    /**
     * Shared by the back button and, when closing by touching, the whole bar.
     */
    private View.OnClickListener clickListener;

    public TopBarView(Context context) {
        this(context, null);
    }

    public TopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_top_bar_view, this, true);
        backView = findViewById(R.id.top_bar_back);
        titleView = findViewById(R.id.top_bar_title);
        actionView = findViewById(R.id.top_bar_action);
        // onBackClick reads clickListener at tap time, so setClickListener may be called after
        // construction.
        backView.setOnClickListener(this::onBackClick);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setShouldShowTitle(boolean shouldShowTitle) {
        this.shouldShowTitle = shouldShowTitle;
    }

    public void setTitleGravity(int gravity) {
        titleGravity = gravity;
    }

    public void setBackgroundType(BackgroundType type) {
        backgroundType = type;
    }

    public void setBackBackgroundType(BackgroundType type) {
        backBackgroundType = type;
    }

    /** Called on a tap of the back button, or of the whole bar when it closes by touching. */
    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setCloseByTouching(boolean closeByTouching) {
        this.closeByTouching = closeByTouching;
    }

    /**
     * GONE removes a button from the layout, so the title can take its space.
     */
    public void setButtonsVisibility(boolean backVisible, boolean actionVisible) {
        backView.setVisibility(backVisible ? VISIBLE : GONE);
        actionView.setVisibility(actionVisible ? VISIBLE : GONE);
    }

    /**
     * Same effect as setButtonsVisibility, including the action button's visibility.
     */
    public void setBackButtonVisible(boolean backVisible, boolean actionVisible) {
        setButtonsVisibility(backVisible, actionVisible);
    }

    /** Takes the action button's icon and tap away. */
    public void resetButtons() {
        // Only the icon and tap are cleared; the button's visibility is left as it is.
        actionView.setImageDrawable(null);
        actionView.setOnClickListener(null);
    }

    public void resetRightButton() {
        resetButtons();
    }

    public void setActionIcon(Drawable icon, Config config) {
        actionView.setImageDrawable(icon);
    }

    public ImageView getActionImageView() {
        return actionView;
    }

    @Override
    public void updateView() {
        boolean white = backgroundType == BackgroundType.WHITE;
        setBackgroundColor(ContextCompat.getColor(getContext(), white ? R.color.top_bar_white : R.color.top_bar_background));
        titleView.setTextColor(ContextCompat.getColor(getContext(), white ? R.color.top_bar_text_on_white : R.color.top_bar_text));
        // The back icon's tint is chosen from its own background type, independently of the bar's.
        backView.setColorFilter(ContextCompat.getColor(getContext(),
                backBackgroundType == BackgroundType.WHITE ? R.color.top_bar_text_on_white : R.color.top_bar_text));
        titleView.setText(title);
        // For example, Gravity.START gives START | CENTER_VERTICAL, a left-aligned title centred
        // in height. The default CENTER already includes vertical centring.
        titleView.setGravity(titleGravity | Gravity.CENTER_VERTICAL);
        // INVISIBLE rather than GONE keeps the title's space, so the buttons do not shift.
        titleView.setVisibility(shouldShowTitle ? VISIBLE : INVISIBLE);
        setOnClickListener(closeByTouching ? this::onBackClick : null);
        // setOnClickListener(null) does not make the view non-clickable again, so clickability is
        // reset explicitly; otherwise a bar that once closed by touching would keep taking taps.
        setClickable(closeByTouching);
    }

    public void setUpLayout() {
        refresh();
    }

    public void refreshViews() {
        refresh();
    }

    public void update() {
        refresh();
    }

    public void applyTitle() {
        refresh();
    }

    public void applyStyle() {
        refresh();
    }

    private void onBackClick(View view) {
        // With no listener set, a tap on back or on the bar does nothing.
        if (clickListener != null) clickListener.onClick(view);
    }
}
