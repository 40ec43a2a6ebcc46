package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** A row that leads on to another option: icon, title, an optional subtitle; the whole row is the clickable part. */
public class LinkToOtherOptionView extends BaseView {
    private final View clickable;
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;

    public LinkToOtherOptionView(Context context) {
        this(context, null);
    }

    public LinkToOtherOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.link_to_other_option_view, this, true);
        clickable = findViewById(R.id.link_clickable);
        icon = findViewById(R.id.link_icon);
        title = findViewById(R.id.link_title);
        subtitle = findViewById(R.id.link_subtitle);
    }

    public View getClickable() {
        return clickable;
    }

    public void setTitle(int titleRes) {
        title.setText(titleRes);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /** No subtitle hides its line. */
    public void setSubtitle(String text) {
        subtitle.setText(text);
        subtitle.setVisibility(text == null || text.isEmpty() ? GONE : VISIBLE);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    /** A row that can't be tapped stays shown; only its tap is off. */
    public void setClickableState(boolean clickableState) {
        clickable.setClickable(clickableState);
        clickable.setEnabled(clickableState);
    }
}
