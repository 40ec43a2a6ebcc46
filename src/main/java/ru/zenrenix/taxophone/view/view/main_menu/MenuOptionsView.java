package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import ordering.OrderManager;
import ru.zenrenix.taxophone.R;

/**
 * The pager's order options page: the payment and the comment of the order. A tap on a row asks
 * for its choice.
 */
public class MenuOptionsView extends MenuPageItem {

    public interface MenuOptionsListener {
        void openPaymentOptions();

        void onCommentRequested();
    }

    private MenuOptionsListener listener;
    private final TextView paymentView;
    private final TextView commentView;
    private boolean shown;

    public MenuOptionsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_options_view, this, true);
        paymentView = findViewById(R.id.menu_options_payment);
        commentView = findViewById(R.id.menu_options_comment);
        paymentView.setOnClickListener(v -> { if (listener != null) listener.openPaymentOptions(); });
        commentView.setOnClickListener(v -> { if (listener != null) listener.onCommentRequested(); });
    }

    public void setListener(MenuOptionsListener listener) {
        this.listener = listener;
    }

    /** The page came into view: it shows the order's current options. */
    public void onShow() {
        shown = true;
        refresh();
    }

    public void onHide() {
        shown = false;
    }

    public boolean isShown() {
        return shown;
    }

    @Override
    public void updateView() {
        String comment = OrderManager.getInstance().getComment();
        commentView.setText(comment == null || comment.isEmpty()
                ? getContext().getString(R.string.menu_button_comment) : comment);
    }
}
