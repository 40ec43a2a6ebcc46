package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import promo.PromoCodeProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The promo code input of the menu: the code typed, applied or dropped. */
public class CodeInputView extends BaseView {

    public interface CodeInputListener {
        void onCancel2();
    }

    private CodeInputListener listener;
    private final EditText codeInput;

    public CodeInputView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_code_input_view, this, true);
        codeInput = findViewById(R.id.menu_code_input);
        findViewById(R.id.menu_code_apply).setOnClickListener(v -> applyCode());
    }

    public void setListener(CodeInputListener listener) {
        this.listener = listener;
    }

    private void applyCode() {
        String code = codeInput.getText().toString().trim();
        if (!code.isEmpty()) PromoCodeProvider.getInstance().setPromoCode(code);
        hideKeyboard(codeInput);
        if (listener != null) listener.onCancel2();
    }

    /** The top bar's back: the input closes without applying. */
    public void onBackClick() {
        hideKeyboard(codeInput);
        codeInput.setText(null);
        if (listener != null) listener.onCancel2();
    }

    /** Back with text typed clears it first; true when it did. */
    public boolean onBackPressed() {
        if (codeInput.length() > 0) {
            codeInput.setText(null);
            return true;
        }
        return false;
    }
}
