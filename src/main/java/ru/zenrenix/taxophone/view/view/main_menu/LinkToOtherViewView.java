package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** A row that leads on to another view: its text, a subtitle under it, an arrow; the row is tapped whole. */
public class LinkToOtherViewView extends BaseView {

    /** REQUIREMENT: a row of the requirements list, with the subtitle line that its adapter fills. */
    public enum DisplayMode {
        REQUIREMENT
    }

    private final TextView linkView;
    private final TextView subTitleView;
    private final ImageView arrowView;

    public LinkToOtherViewView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.link_to_other_view_view, this, true);
        linkView = findViewById(R.id.link_view);
        subTitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_view_arrow);
    }

    public void setDisplayMode(DisplayMode displayMode) {
        subTitleView.setVisibility(displayMode == DisplayMode.REQUIREMENT ? VISIBLE : GONE);
    }

    /** The row's text while its adapter gives it none (a link row's name is empty). */
    public void setTextResource(int textRes) {
        linkView.setHint(textRes);
    }

    public void setArrowColor(int colorRes) {
        arrowView.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.ic_attrs_more, colorRes));
    }
}
