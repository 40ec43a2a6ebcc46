package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import app.payment.PaymentManager;
import pricing.PriceManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The client's own addition to the price (tips) on an auction order: raised or lowered in steps,
 * reported on each change and kept until discarded.
 */
public class EditView extends BaseView {

    /** Shown on the menu's main screen or on the order's screen. */
    public enum DisplayMode {
        MAIN_SCREEN,
        ORDER_SCREEN
    }

    public interface EditListener {
        void onTipsChanged(double newTip);
    }

    private static final double STEP = 10;

    private EditListener listener;
    private DisplayMode displayMode = DisplayMode.MAIN_SCREEN;
    private final TextView amountView;
    /** The tips when the view was shown, and as changed here. */
    private double initialTips;
    private double tips;

    public EditView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_edit_view, this, true);
        amountView = findViewById(R.id.menu_edit_amount);
        findViewById(R.id.menu_edit_minus).setOnClickListener(v -> setTips(Math.max(tips - STEP, 0)));
        findViewById(R.id.menu_edit_plus).setOnClickListener(v -> setTips(tips + STEP));
    }

    public void setListener(EditListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    @Override
    protected void onViewReady() {
        Double ordered = PriceManager.getInstance().getAccelerationCost().getAmount();
        initialTips = displayMode == DisplayMode.ORDER_SCREEN ? (ordered != null ? ordered : 0) : PaymentManager.getInstance().getTipsAmount();
        tips = initialTips;
        showTips();
    }

    private void setTips(double value) {
        tips = value;
        showTips();
        if (listener != null) listener.onTipsChanged(tips);
    }

    private void showTips() {
        amountView.setText(getContext().getString(R.string.menu_edit_amount, tips));
    }

    public boolean hasChanges() {
        return tips != initialTips;
    }

    /** Puts back the tips the view was shown with. */
    public void discardChanges() {
        setTips(initialTips);
    }
}
