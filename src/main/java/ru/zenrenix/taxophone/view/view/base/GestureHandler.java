package ru.zenrenix.taxophone.view.view.base;

import android.view.MotionEvent;

/**
 * A two-finger pinch, read from the touch events the map view is given: it reports the start, each
 * move with the fingers' current span, and the end.
 */
public class GestureHandler {

    /** One step of a pinch: when it happened and the span between the two fingers, in pixels. */
    public static class Event {
        private final long time;
        private final float scale;

        public Event(long time, float scale) {
            this.time = time;
            this.scale = scale;
        }

        public long getTime() {
            return time;
        }

        public float getScale() {
            return scale;
        }
    }

    public interface Listener {
        default void onPinchStart() {
        }

        void onScale(Event event);

        default void onScaleEnd() {
        }
    }

    private final Listener listener;
    private boolean pinching;

    public GestureHandler(Listener listener) {
        this.listener = listener;
    }

    /** True while a pinch is going on. */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                if (!pinching && event.getPointerCount() >= 2) {
                    pinching = true;
                    listener.onPinchStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float dx = event.getX(0) - event.getX(1), dy = event.getY(0) - event.getY(1);
                    listener.onScale(new Event(event.getEventTime(), (float) Math.hypot(dx, dy)));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pinching) {
                    pinching = false;
                    listener.onScaleEnd();
                }
                break;
            default:
                break;
        }
        return pinching;
    }
}
