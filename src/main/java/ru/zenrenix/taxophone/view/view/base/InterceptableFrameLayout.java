package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A frame layout that, while interceptable, takes its children's touches for itself, so its own
 * touch listener (a drag of the panel) sees the whole gesture.
 */
public class InterceptableFrameLayout extends FrameLayout {
    private boolean interceptable;

    public InterceptableFrameLayout(Context context) {
        super(context);
    }

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptable(boolean interceptable) {
        this.interceptable = interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return interceptable || super.onInterceptTouchEvent(event);
    }

    /** The gesture taken stays here to its end: the touch listener hands the children their part. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return interceptable || super.onTouchEvent(event);
    }
}
