/*
 * Inflates a title and a spinner into the view and routes the title's clicks through
 * onButtonClick. That method forwards a click to the set listener only while the view is enabled
 * and not in progress. setInProgress hides the title by making its text transparent.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * A screen's main button at its foot. While in progress its title gives way to a spinner and taps
 * do nothing.
 */
public class FooterButtonView extends BaseView {
    private final TextView button;
    private final ProgressBar progress;
    private View.OnClickListener clickListener;
    private boolean inProgress;

    public FooterButtonView(Context context) {
        this(context, null);
    }

    public FooterButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_footer_button_view, this, true);
        button = findViewById(R.id.footer_button_title);
        progress = findViewById(R.id.footer_button_progress);
        button.setOnClickListener(this::onButtonClick);
    }

    public void setText(int textRes) {
        button.setText(textRes);
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
        progress.setVisibility(inProgress ? VISIBLE : GONE);
        // Setting the text colour's alpha to 0, instead of hiding the view, lets the button keep
        // its width and height under the spinner.
        button.setTextColor(button.getTextColors().withAlpha(inProgress ? 0 : 255));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        button.setEnabled(enabled);
        // Half alpha shows the disabled state; the inner button is disabled as well.
        button.setAlpha(enabled ? 1f : 0.5f);
    }

    private void onButtonClick(View view) {
        // All three checks must pass; a tap made during progress is dropped, not queued.
        if (!inProgress && isEnabled() && clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
