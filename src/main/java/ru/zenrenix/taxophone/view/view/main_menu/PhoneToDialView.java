/*
 * Holds a phone number input with done and close buttons and reports each button to the
 * PhoneListener. The caller reads the typed number with getPhoneNumber and clears the input with
 * dismiss.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The phone of the person the car is ordered for, typed by the client. */
public class PhoneToDialView extends BaseView {

    public interface PhoneListener {
        void onPhoneConfirmed();

        void onPhoneDialogClosed();

        void onPhoneViewClosed();
    }

    private PhoneListener listener;
    private final EditText phoneInput;

    public PhoneToDialView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_phone_to_dial_view, this, true);
        phoneInput = findViewById(R.id.menu_phone_input);
        // Done only reports. The keyboard and the typed text stay until dismiss is called.
        findViewById(R.id.menu_phone_done).setOnClickListener(v -> {
            if (listener != null) listener.onPhoneConfirmed();
        });
        // Close hides the keyboard but keeps the typed text, unlike dismiss, and reports a
        // different callback.
        findViewById(R.id.menu_phone_close).setOnClickListener(v -> {
            hideKeyboard(phoneInput);
            if (listener != null) listener.onPhoneViewClosed();
        });
    }

    public void setListener(PhoneListener listener) {
        this.listener = listener;
    }

    public String getPhoneNumber() {
        // Surrounding spaces are dropped, so input of only spaces gives an empty string.
        return phoneInput.getText().toString().trim();
    }

    /** Closes the input and its keyboard. */
    public void dismiss() {
        hideKeyboard(phoneInput);
        // After clearing, getPhoneNumber returns an empty string until the client types again.
        phoneInput.setText(null);
        if (listener != null) listener.onPhoneDialogClosed();
    }
}
