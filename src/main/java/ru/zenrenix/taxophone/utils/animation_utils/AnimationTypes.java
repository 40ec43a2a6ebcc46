package ru.zenrenix.taxophone.utils.animation_utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The animated properties and the small size and visibility steps the menus and panels share. */
public final class AnimationTypes {

    public enum AnimatedProperty {
        HEIGHT,
        ALPHA,
        MARGIN_BOTTOM,
        MARGIN_TOP
    }

    public interface OnFinishListener {
        void onFinish();
    }

    private AnimationTypes() {
    }

    public static PropertyAnimation createAnimation(View view, AnimatedProperty property, int from, int to, int duration) {
        return new PropertyAnimation(view, property, from, to, duration);
    }

    /**
     * The height the view wants at its parent's width (or the screen's, before layout), whatever
     * height it has been given.
     */
    public static int measureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(availableWidth(view), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public static int measureWidth(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    public static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        params.width = width;
        view.setLayoutParams(params);
    }

    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        params.height = height;
        view.setLayoutParams(params);
    }

    /** Animates the view from the height it has to the given one, as long as the menu's fades (150 ms). */
    public static void animateHeight(View view, int height) {
        createAnimation(view, AnimatedProperty.HEIGHT, view.getHeight(), height, 150).start();
    }

    /** The height the view has been laid out with, not the one it would measure. */
    public static int getViewHeight(View view) {
        return view.getHeight();
    }

    public static void setBottomMargin(View view, int margin) {
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.bottomMargin = margin;
        view.setLayoutParams(params);
    }

    public static void clearAnimation(View view) {
        view.clearAnimation();
    }

    /** Takes back what the menu's steps left on a container: its content's height, full opacity. */
    public static void clearContainer(View view) {
        clearAnimation(view);
        resetView(view);
        view.setAlpha(1f);
    }

    public static void collapse(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        params.height = 0;
        view.setLayoutParams(params);
    }

    /** Gives the height back to the content after a height animation. */
    public static void resetView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) return;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(params);
    }

    /** Rounds the corners of a view's plain-colour background. */
    public static void setCornerRadius(View view, int radius) {
        if (view.getBackground() instanceof GradientDrawable) {
            ((GradientDrawable) view.getBackground().mutate()).setCornerRadius(radius);
        } else {
            GradientDrawable background = new GradientDrawable();
            if (view.getBackground() instanceof ColorDrawable) {
                background.setColor(((ColorDrawable) view.getBackground()).getColor());
            }
            background.setCornerRadius(radius);
            view.setBackground(background);
        }
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void animateAppear(View view) {
        PropertyAnimation.animateVisibility(view, true, null);
    }

    public static void animateDisappear(View view) {
        PropertyAnimation.animateVisibility(view, false, null);
    }

    /** The rounded top of a bottom panel, which covers the map too. */
    public static int bottomOffset() {
        return TaxophoneApplication.instance().getResources()
                .getDimensionPixelSize(R.dimen.main_screen_default_corner_radius);
    }

    private static int availableWidth(View view) {
        if (view.getWidth() > 0) return view.getWidth();
        if (view.getParent() instanceof View && ((View) view.getParent()).getWidth() > 0) {
            return ((View) view.getParent()).getWidth();
        }
        return view.getResources().getDisplayMetrics().widthPixels;
    }
}
