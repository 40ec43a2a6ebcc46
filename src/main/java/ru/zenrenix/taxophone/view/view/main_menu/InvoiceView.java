package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The amount of a corporate invoice the client asks for. */
public class InvoiceView extends BaseView {

    /** Shown on the menu's main screen, in a dialog or on the ride's payment screen. */
    public enum DisplayMode {
        MAIN_SCREEN,
        DIALOG,
        PAYMENT_SCREEN
    }

    public interface InvoiceListener {
        void onInvoiceRequested();

        void updatePrice();
    }

    private InvoiceListener listener;
    private DisplayMode displayMode = DisplayMode.MAIN_SCREEN;
    private final EditText amountInput;

    public InvoiceView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_invoice_view, this, true);
        amountInput = findViewById(R.id.menu_invoice_amount);
        findViewById(R.id.menu_invoice_request).setOnClickListener(v -> {
            if (listener != null) listener.updatePrice();
        });
    }

    public void setListener(InvoiceListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /** The amount typed; 0 while none or not a number. */
    public double getValue() {
        try {
            return Double.parseDouble(amountInput.getText().toString().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean onBackPressed() {
        hideKeyboard(amountInput);
        return false;
    }
}
