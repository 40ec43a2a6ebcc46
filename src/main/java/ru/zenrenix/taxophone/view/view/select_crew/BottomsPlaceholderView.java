package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Keeps the order panel's height while none of its buttons is shown yet. */
public class BottomsPlaceholderView extends View {
    public BottomsPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
