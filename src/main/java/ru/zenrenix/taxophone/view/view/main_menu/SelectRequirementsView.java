/*
 * Hosts one inner page at a time in a container above a done button. Done and Back both report the
 * selection through the listener, which refreshes the requirement pages and then the bottom views.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The screen that holds the page being picked on (requirements, payment, time) with a done button. */
public class SelectRequirementsView extends BaseView {

    public interface SelectRequirementsListener {
        void refreshRequirements2();

        void refreshBottomViews();
    }

    private SelectRequirementsListener listener;
    private final FrameLayout innerContainer;

    public SelectRequirementsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_select_requirements_view, this, true);
        innerContainer = findViewById(R.id.menu_select_requirements_container);
        findViewById(R.id.menu_select_requirements_done).setOnClickListener(v -> confirmSelection());
    }

    public void setListener(SelectRequirementsListener listener) {
        this.listener = listener;
    }

    public void setInnerView(View view) {
        // Null is ignored, and so is a view that is already the only child, so repeated calls with
        // the same page do not remove and re-add it.
        if (view == null || (innerContainer.getChildCount() == 1 && innerContainer.getChildAt(0) == view)) return;
        innerContainer.removeAllViews();
        // Android refuses to add a view that still has a parent, so the page is first detached
        // from wherever it was shown before.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        innerContainer.addView(view);
    }

    /** What was picked is shown on the order's pages and buttons. */
    public void confirmSelection() {
        // The requirement pages are refreshed before the bottom views. Without a listener the
        // selection is not reported at all.
        if (listener != null) {
            listener.refreshRequirements2();
            listener.refreshBottomViews();
        }
    }

    public boolean onBackPressed() {
        // Back confirms like done but returns false, so the caller still handles the Back press
        // itself.
        confirmSelection();
        return false;
    }
}
