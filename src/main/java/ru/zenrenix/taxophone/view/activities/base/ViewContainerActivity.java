/*
 * Puts a view into a container. Attaching appends the view, while setting replaces all children.
 * Both first remove the view from its current parent, because adding a view that still has a
 * parent throws IllegalStateException.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public abstract class ViewContainerActivity extends FragmentHostActivity {
    protected void addViewById(int viewId, View newView) {
        ViewGroup group = (ViewGroup) findViewById(viewId);
        attachViewToGroup(group, newView);
    }

    protected void attachViewToGroup(ViewGroup group, View newView) {
        ViewParent parent = newView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(newView);
        }
        // If the group was the old parent, the view was already removed above and this call does
        // nothing. The view always ends up as the last child.
        group.removeView(newView);
        group.addView(newView);
        // The layout pass and redraw are requested right away so the new child appears without
        // waiting for another change.
        group.requestLayout();
        group.invalidate();
    }

    protected void clearGroup(ViewGroup group) {
        if (group.getChildCount() > 0) {
            group.removeAllViews();
        }
    }

    protected void setViewById(int viewId, View newView) {
        ViewGroup group = (ViewGroup) findViewById(viewId);
        setGroupContent(group, newView);
    }

    protected void setGroupContent(ViewGroup group, View newView) {
        // Returns quietly when either argument is null, including when setViewById finds no view
        // with that id.
        if (newView == null || group == null) {
            return;
        }
        ViewParent parent = newView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(newView);
        }
        group.removeAllViews();
        group.addView(newView);
    }
}
