package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import java.util.List;

import app.crew.Crew;
import ru.zenrenix.taxophone.R;
import settings.AppSettings;

/**
 * The pin in the centre of the map that marks the point being chosen. Its head shows the minutes
 * until the nearest free car comes (departure), or the point's label; it is raised while the map
 * moves and lowered onto the map when it stops, and spins while the address is being found.
 */
public class PinView extends LinearLayout {
    public static final int POINT_DEPARTURE = 0;
    public static final int POINT_ARRIVAL = 1;
    public static final int POINT_STOP = 2;
    /** The departure without the time in the pin. */
    public static final int POINT_DEPARTURE_NO_TIME = 4;

    private static final int NO_TIME = -1;
    private static final long ANIMATION_MILLIS = 150;

    private final View hintView;
    private final View headView;
    private final TextView labelView;
    private final View progressView;
    private final View pencilView;
    private final View stemView;

    private int point = POINT_DEPARTURE;
    private boolean needToShowTime;
    private int minutes = NO_TIME;
    private boolean raised;
    private boolean animated = true;
    private boolean loading;
    private boolean geocodeInProgress;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        inflate(context, R.layout.layout_pin_view, this);
        hintView = findViewById(R.id.pin_hint);
        headView = findViewById(R.id.pin_head);
        labelView = findViewById(R.id.pin_label);
        progressView = findViewById(R.id.pin_progress);
        pencilView = findViewById(R.id.pin_pencil);
        stemView = findViewById(R.id.pin_stem);
        updateViews();
    }

    /** One of the POINT_ constants. */
    public void setPoint(int point) {
        this.point = point;
        updateViews();
    }

    public void setNeedToShowTimeInPin(boolean needToShowTime) {
        this.needToShowTime = needToShowTime;
        updateViews();
    }

    /** Takes the time again from the free cars near the pickup. */
    public void refresh() {
        minutes = findNearestMinutes();
        updateViews();
    }

    /** The time shown is out of date: it goes until the next refresh. */
    public void resetTime() {
        minutes = NO_TIME;
        updateViews();
    }

    public void setHintVisible(boolean visible) {
        hintView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setShowPencil(boolean showPencil) {
        pencilView.setVisibility(showPencil ? VISIBLE : GONE);
        updateViews();
    }

    public void setGeocodeInProgress(boolean geocodeInProgress) {
        this.geocodeInProgress = geocodeInProgress;
        updateViews();
    }

    public void startGeocodingAnimation() {
        loading = true;
        updateViews();
    }

    public void stopLoading() {
        loading = false;
        updateViews();
    }

    /** Without animation the pin moves at once. */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    public boolean isRaised() {
        return raised;
    }

    public void raise(boolean animate) {
        raise(animate, null);
    }

    /** Lifts the pin off the map; onEnd runs once it is up. */
    public void raise(boolean animate, Runnable onEnd) {
        raised = true;
        move(-getResources().getDimension(R.dimen.pin_raise_height), animate, onEnd);
    }

    /** Puts the pin down on the map; onEnd runs once it is down. */
    public void lower(Runnable onEnd) {
        raised = false;
        move(0, true, onEnd);
    }

    private void move(float translation, boolean animate, Runnable onEnd) {
        View[] parts = {hintView, headView, stemView};
        for (View part : parts) {
            part.animate().cancel();
            if (!animate || !animated) part.setTranslationY(translation);
        }
        if (!animate || !animated) {
            if (onEnd != null) onEnd.run();
            return;
        }
        hintView.animate().translationY(translation).setDuration(ANIMATION_MILLIS);
        stemView.animate().translationY(translation).setDuration(ANIMATION_MILLIS);
        headView.animate().translationY(translation).setDuration(ANIMATION_MILLIS);
        if (onEnd != null) headView.animate().withEndAction(onEnd);
    }

    private static int findNearestMinutes() {
        List<Crew> crews = AppSettings.getInstance().getCrews();
        int nearest = NO_TIME;
        if (crews != null) {
            for (Crew crew : crews) {
                int crewMinutes = Math.max(1, crew.getSourceMinutes());
                if (nearest == NO_TIME || crewMinutes < nearest) nearest = crewMinutes;
            }
        }
        return nearest;
    }

    private void updateViews() {
        boolean busy = loading || geocodeInProgress;
        progressView.setVisibility(busy ? VISIBLE : GONE);
        boolean pencil = pencilView.getVisibility() == VISIBLE;
        String label;
        int color;
        if (point == POINT_ARRIVAL) {
            label = getContext().getString(R.string.pin_arrival_label);
            color = R.color.pin_arrival_color;
        } else if (point == POINT_STOP) {
            label = getContext().getString(R.string.pin_stop_label);
            color = R.color.pin_stop_color;
        } else if (point == POINT_DEPARTURE && needToShowTime && minutes != NO_TIME) {
            label = getContext().getString(R.string.pin_time_format, minutes);
            color = R.color.pin_departure_color;
        } else {
            label = getContext().getString(R.string.pin_departure_label);
            color = R.color.pin_departure_color;
        }
        labelView.setText(label);
        labelView.setVisibility(busy || pencil ? INVISIBLE : VISIBLE);
        ViewCompat.setBackgroundTintList(headView, ColorStateList.valueOf(ContextCompat.getColor(getContext(), color)));
    }
}
