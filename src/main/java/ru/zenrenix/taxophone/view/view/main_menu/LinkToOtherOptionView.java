package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A row that leads on to another option: icon, title, an optional subtitle and value, an arrow;
 * the whole row is the clickable part.
 */
public class LinkToOtherOptionView extends BaseView {
    private final View clickable;
    private final ImageView icon;
    private final TextView title;
    private final TextView subtitle;
    private final TextView value;
    private final ImageView arrow;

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
        value = findViewById(R.id.link_value);
        arrow = findViewById(R.id.link_arrow);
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

    public void setSubtitle(int textRes) {
        setSubtitle(getContext().getString(textRes));
    }

    public void setSubtitleTypeFaceBold(boolean bold) {
        subtitle.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** The value at the row's end (an amount); null leaves it empty. */
    public void setValue(String text) {
        value.setText(text);
    }

    public void setValueVisible(boolean visible) {
        value.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    /** The icon's padding on every side, a dimension resource. */
    public void setIconPadding(int dimenRes) {
        int padding = getResources().getDimensionPixelSize(dimenRes);
        icon.setPadding(padding, padding, padding, padding);
    }

    /** The arrow at the row's end that marks it as a link. */
    public void setLinkIcon(Drawable drawable) {
        arrow.setImageDrawable(drawable);
        arrow.setVisibility(drawable != null ? VISIBLE : GONE);
    }

    /** A tap anywhere on the row runs the action. */
    public void setClickListener(Runnable action) {
        clickable.setOnClickListener(v -> action.run());
    }

    /** A row that can't be tapped stays shown; only its tap is off. */
    public void setClickableState(boolean clickableState) {
        clickable.setClickable(clickableState);
        clickable.setEnabled(clickableState);
    }
}
