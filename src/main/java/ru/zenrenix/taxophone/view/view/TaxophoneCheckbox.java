/*
 * Inflates a row with a title, an optional description and a switch, and passes the switch's
 * changes on to one SwitchListener. A click anywhere on the row toggles the switch, and every
 * change made by the user reaches the listener through the switch's own change listener.
 * setChecked detaches that listener around its change, so state set from code is never reported.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** A setting's switch with its title and description; reports the user's changes. */
public class TaxophoneCheckbox extends BaseView {

    public interface SwitchListener {
        void onSwitched(boolean checked);
    }

    private final TextView titleView;
    private final TextView descView;
    private final SwitchCompat switchView;
    private SwitchListener listener;

    public TaxophoneCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_taxophone_checkbox, this, true);
        titleView = findViewById(R.id.checkbox_title);
        descView = findViewById(R.id.checkbox_desc);
        switchView = findViewById(R.id.checkbox_switch);
        // Toggling goes through the switch's change listener, so a tap on the row is reported
        // exactly like a tap on the switch.
        setOnClickListener(v -> switchView.toggle());
    }

    public void setTitleText(int title) {
        titleView.setText(title);
    }

    public void setTitleStyleBold(boolean bold) {
        titleView.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setDescText(String desc) {
        descView.setText(desc);
        // A null or empty description hides its line, so the title stands alone in the row.
        descView.setVisibility(desc == null || desc.isEmpty() ? GONE : VISIBLE);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    /** Sets the state without telling the listener. */
    public void setChecked(boolean checked) {
        // The change listener is removed before setting the state and rebuilt from the listener
        // field afterwards, so the new state is not reported.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(listener != null ? (b, isChecked) -> listener.onSwitched(isChecked) : null);
    }

    public void setSwitchListener(SwitchListener listener) {
        this.listener = listener;
        // A null listener also clears the switch's change listener, so later toggles report
        // nothing.
        switchView.setOnCheckedChangeListener(listener != null ? (b, isChecked) -> listener.onSwitched(isChecked) : null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The switch takes its own touches, so it is disabled along with the row.
        switchView.setEnabled(enabled);
    }
}
