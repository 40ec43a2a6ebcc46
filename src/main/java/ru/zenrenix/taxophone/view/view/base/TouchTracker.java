package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * One-finger zoom on the map: a double tap, or a double tap whose second touch drags up or down,
 * which scales like a pinch (the span grows as the finger moves down).
 */
public class TouchTracker {

    public interface Listener {
        void onScale(GestureHandler.Event event);

        void onScaleEnd();

        void onDoubleTap();
    }

    /** The span a drag starts from; moving the finger by this many pixels doubles it. */
    private static final float BASE_SPAN = 200f;

    private final int doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
    private final int touchSlop;
    private Listener listener;
    private long lastUpTime = -1L;
    private boolean secondTouch;
    private boolean scaling;
    private boolean tap;
    private float startX;
    private float startY;

    public TouchTracker(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Drops the gesture under way, as when a second finger comes down. */
    public void cancel() {
        if (scaling && listener != null) listener.onScaleEnd();
        scaling = false;
        secondTouch = false;
        tap = false;
        lastUpTime = -1L;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                secondTouch = lastUpTime >= 0 && event.getEventTime() - lastUpTime <= doubleTapTimeout;
                tap = true;
                startX = event.getX();
                startY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tap = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - startX) > touchSlop || Math.abs(event.getY() - startY) > touchSlop) {
                    tap = false;
                }
                if (secondTouch && (scaling || Math.abs(event.getY() - startY) > touchSlop)) {
                    scaling = true;
                    if (listener != null) {
                        float span = Math.max(1f, BASE_SPAN + event.getY() - startY);
                        listener.onScale(new GestureHandler.Event(event.getEventTime(), span));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (scaling) {
                    if (listener != null) listener.onScaleEnd();
                } else if (secondTouch && listener != null) {
                    listener.onDoubleTap();
                }
                lastUpTime = secondTouch || !tap ? -1L : event.getEventTime();
                scaling = false;
                secondTouch = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
            default:
                break;
        }
    }
}
