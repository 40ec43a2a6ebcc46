package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.FrameLayout;

/**
 * A transparent layer over the map that takes every touch and reports it to its listener, which
 * passes it on to the map. While the user may not move the map, touches are to be ignored and only
 * single taps are reported, so markers can still be tapped; long presses are reported when enabled.
 */
public class MapViewTouchableLayer extends FrameLayout {

    public interface MapTouchListener {
        void onMapTouch(MotionEvent event);

        void onMapTap(MotionEvent event);

        void onMapLongPress(MotionEvent event);
    }

    /** The bundle detail's listener: the map's touches, besides those its crew and bottom panels route. */
    public interface Listener extends MapTouchListener {
        void onCrewTouch(MotionEvent event);

        void onBottomTouch(MotionEvent event);

        @Override
        default void onMapTap(MotionEvent event) {
        }

        @Override
        default void onMapLongPress(MotionEvent event) {
        }
    }

    private final GestureDetector gestureDetector;
    private MapTouchListener listener;
    private boolean mapUserInteractionEnabled = true;
    private boolean longPressable;
    private boolean multiTouchDown;
    private boolean multiTouchUp;

    public MapViewTouchableLayer(Context context) {
        this(context, null);
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null && !mapUserInteractionEnabled) listener.onMapTap(MotionEvent.obtain(e));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null && longPressable) listener.onMapLongPress(e);
            }
        });
    }

    public void setListener(MapTouchListener listener) {
        this.listener = listener;
    }

    public void setMapUserInteractionEnabled(boolean enabled) {
        mapUserInteractionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        this.longPressable = longPressable;
    }

    /** A second finger went down during the current gesture. */
    public boolean isMultiTouchDown() {
        return multiTouchDown;
    }

    /** A finger of several went up during the current gesture. */
    public boolean isMultiTouchUp() {
        return multiTouchUp;
    }

    /** The user may not move the map now. */
    public boolean isIgnoredTouch(MotionEvent event) {
        return !mapUserInteractionEnabled;
    }

    /** The gesture starts in the system's back-gesture area at the left or right edge. */
    public boolean isBackGesture(MotionEvent event) {
        WindowInsets insets = getRootWindowInsets();
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN || insets == null
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        Insets gestures = insets.getSystemGestureInsets();
        return event.getX() < gestures.left || event.getX() > getWidth() - gestures.right;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                multiTouchDown = false;
                multiTouchUp = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouchDown = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                multiTouchUp = true;
                break;
            default:
                break;
        }
        gestureDetector.onTouchEvent(event);
        if (listener != null) listener.onMapTouch(event);
        return true;
    }
}
