package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

/**
 * The screens' common view. The first attach sets the content up (onViewReady), every attach shows
 * the current state (refresh, updateView, bind), and a detach clears it (onContentCleared).
 */
public abstract class BaseView extends FrameLayout {
    private boolean active;
    private boolean ready;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        active = true;
        if (!ready) {
            ready = true;
            onViewReady();
        }
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        active = false;
        onContentCleared();
        super.onDetachedFromWindow();
    }

    /** Runs once, when the view is first attached: sets its content up. */
    protected void onViewReady() {
    }

    /** Runs when the view leaves the window: stops what its content started. */
    protected void onContentCleared() {
    }

    /** Shows the current state; runs on every attach. */
    public void refresh() {
        updateView();
    }

    public void refreshState() {
        refresh();
    }

    public void updateView() {
        bind();
    }

    public void bind() {
    }

    /** Called after the view's data or mode changed: shows them again. */
    public void onLayoutReset() {
        refresh();
    }

    /** True while the view is attached to a window. */
    public boolean isActive() {
        return active;
    }

    public boolean isReady() {
        return isViewReady();
    }

    /** True once the view is attached and laid out, so its sizes can be read. */
    protected boolean isViewReady() {
        return active && isLaidOut();
    }

    public boolean hasChildView(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        return container != null && container.indexOfChild(view) != -1;
    }

    public void addChildView(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        container.addView(view);
    }

    /** Makes view the only child of the container. */
    public void showInContainer(int containerId, View view) {
        ViewGroup container = findViewById(containerId);
        if (container.getChildCount() == 1 && container.getChildAt(0) == view) return;
        container.removeAllViews();
        addChildView(containerId, view);
    }

    /** A child that scrolls on its own takes part in nested scrolling with the screen around it. */
    protected void setScrollableView(View view) {
        ViewCompat.setNestedScrollingEnabled(view, true);
    }

    public void showKeyboard(View view) {
        view.requestFocus();
        inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(View view) {
        inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideKeyboardFrom(View view) {
        hideKeyboard(view);
    }

    public void hideKeyboard() {
        hideKeyboard(this);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
