/*
 * Shows a drawable through two matrices: fit scales it by the smaller of the view-to-image width
 * and height ratios and centres it, and zoom collects the user's pinch scaling and drags on top of
 * that. apply joins them, fit first, into shown and sets it as the image matrix. scale follows
 * zoom's total factor and stays between 1 and maxZoom. fit is rebuilt on each size or drawable
 * change, while zoom is kept until a double tap or resetZoom.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that fits the view and can be zoomed by pinching (up to the maximum zoom), moved while
 * zoomed, and brought back to fit by a double tap.
 */
public class TouchImageView extends AppCompatImageView {
    private final Matrix fit = new Matrix();
    private final Matrix zoom = new Matrix();
    private final Matrix shown = new Matrix();
    /**
     * The zoom factor relative to the fitted image: 1 means fitted, and it never drops below 1.
     */
    private float scale = 1f;
    private float maxZoom = 3f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so that scale stays within 1 to maxZoom: at scale 2.5 with
                // maxZoom 3, a gesture factor of 1.5 becomes min(1.5, 1.2) = 1.2 and scale reaches
                // 3; at scale 1.2, a factor of 0.5 becomes max(0.833, 0.5) = 0.833 and scale
                // returns to 1.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), maxZoom / scale));
                scale *= factor;
                // Scaling about the focus point keeps the spot between the fingers in place.
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Dragging works only while zoomed in; at the fitted size the scroll is left
                // unhandled.
                if (scale <= 1f) return false;
                // The scroll distances are the previous position minus the current one, so they
                // are negated to move the image with the finger.
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        // The current zoom is kept; if it is past a lower maximum, the next pinch step pulls it
        // back (scale 3, new max 2, factor 1 gives 0.667, so scale becomes 2).
        this.maxZoom = maxZoom;
    }

    /** Shows the whole image again, fitted to the view. */
    public void resetZoom() {
        scale = 1f;
        zoom.reset();
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The image view's constructor may set an image before this class's fields exist.
        if (fit != null) fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the whole gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        fit.reset();
        // With no drawable, a non-positive intrinsic size or an unmeasured view, fit stays the
        // identity.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0) {
            // For a 1000x500 view and a 2000x2000 image, s = min(0.5, 0.25) = 0.25, so the 500x500
            // result is shifted by (250, 0) to sit centred.
            float s = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
            fit.setScale(s, s);
            fit.postTranslate((getWidth() - s * drawable.getIntrinsicWidth()) / 2f, (getHeight() - s * drawable.getIntrinsicHeight()) / 2f);
        }
        apply();
    }

    private void apply() {
        // Zoom is applied after fit, so its focus points and drags are in view pixels.
        shown.set(fit);
        shown.postConcat(zoom);
        setImageMatrix(shown);
    }
}
