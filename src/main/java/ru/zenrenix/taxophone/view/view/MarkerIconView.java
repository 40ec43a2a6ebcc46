package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

/**
 * A map marker's icon as a view: the marker's layout with its images stacked in it, sized to its
 * content so it can be drawn to a bitmap.
 */
public class MarkerIconView extends FrameLayout {
    private int rootViewLayoutResource;
    private List<ImageView> images;

    public MarkerIconView(Context context) {
        super(context);
    }

    public void setRootViewLayoutResource(int layoutResource) {
        rootViewLayoutResource = layoutResource;
    }

    public void setImageViewDrawable(List<ImageView> images) {
        this.images = images;
    }

    /** Builds the view: the layout, then each image on top (taken off any view it was in). */
    public void initView() {
        removeAllViews();
        ViewGroup root = rootViewLayoutResource != 0
                ? (ViewGroup) LayoutInflater.from(getContext()).inflate(rootViewLayoutResource, this, false) : this;
        if (root != this) addView(root);
        if (images == null) return;
        for (ImageView image : images) {
            if (image == null) continue;
            if (image.getParent() instanceof ViewGroup) ((ViewGroup) image.getParent()).removeView(image);
            root.addView(image);
        }
    }

    /** Measures and lays the view out at its content's size. */
    public void updateView() {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
