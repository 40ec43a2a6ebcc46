package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A label kept to one line: a longer text is cut with an ellipsis at its end. */
public class ConstrainedTextView extends AppCompatTextView {
    public ConstrainedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setLimitedText(String text) {
        setText(text);
    }
}
