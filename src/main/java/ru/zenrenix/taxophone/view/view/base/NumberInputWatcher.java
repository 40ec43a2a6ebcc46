package ru.zenrenix.taxophone.view.view.base;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Holds a typed number within its field's rules: no more fraction digits than allowed (none for a
 * whole number) and no more than the maximum, which replaces a larger value. The minimum is left to
 * the step buttons, so that a value can be typed digit by digit.
 */
public class NumberInputWatcher implements TextWatcher {
    private final EditText editText;
    private final String decimalSeparator;
    private final String groupSeparator;
    private final int fractionLength;
    private final double maxValue;
    private final double minValue;

    public NumberInputWatcher(EditText editText, String decimalSeparator, String groupSeparator,
                              int fractionLength, double maxValue, double minValue) {
        this.editText = editText;
        this.decimalSeparator = decimalSeparator;
        this.groupSeparator = groupSeparator;
        this.fractionLength = fractionLength;
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();
        String held = text;
        int separator = held.indexOf(decimalSeparator);
        if (separator >= 0 && held.length() - separator - 1 > fractionLength) {
            held = held.substring(0, fractionLength > 0 ? separator + 1 + fractionLength : separator);
        }
        try {
            BigDecimal value = new BigDecimal(held.replace(groupSeparator, "").replace(decimalSeparator, ".").trim());
            if (maxValue > minValue && value.doubleValue() > maxValue) {
                held = BigDecimal.valueOf(maxValue).setScale(fractionLength, RoundingMode.DOWN).toPlainString()
                        .replace(".", decimalSeparator);
            }
        } catch (NumberFormatException e) {
            // an empty field or a lone separator or sign: left as typed
        }
        if (!held.equals(text)) {
            editText.setText(held);
            editText.setSelection(held.length());
        }
    }
}
