package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * One way to pay in a payment list (a bank card, bonuses, Google Pay, SberPay, "add a card"): its
 * icon, title, comment and amount, a check mark for the chosen one, a progress while it updates.
 */
public class PaymentCardView extends BaseView {
    protected final ImageView iconView;
    protected final TextView titleView;
    protected final TextView commentView;
    protected final TextView amountView;
    protected final ImageView checkView;
    private final ProgressBar progressView;
    private final ImageView removeView;

    public PaymentCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_payment_card_view, this, true);
        iconView = findViewById(R.id.payment_card_icon);
        titleView = findViewById(R.id.payment_card_title);
        commentView = findViewById(R.id.payment_card_comment);
        amountView = findViewById(R.id.payment_card_amount);
        checkView = findViewById(R.id.payment_card_check);
        progressView = findViewById(R.id.payment_card_progress);
        removeView = findViewById(R.id.payment_card_remove);
    }

    /** A wide icon (a payment system's logo) takes twice the width; keepAspect fits it unscaled in shape. */
    public void setCardIcon(Drawable icon, boolean wide, boolean keepAspect) {
        iconView.setImageDrawable(icon);
        iconView.getLayoutParams().width = (int) (getResources().getDisplayMetrics().density * (wide ? 48 : 24));
        iconView.setScaleType(keepAspect ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
        iconView.requestLayout();
    }

    public void setCardImage(Drawable icon, boolean wide, boolean keepAspect) {
        setCardIcon(icon, wide, keepAspect);
    }

    public void setTitle(int title) {
        titleView.setText(title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /** The chosen row's title is bold. */
    public void setActiveTitle(boolean active) {
        titleView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        commentView.setVisibility(comment == null || comment.isEmpty() ? GONE : VISIBLE);
    }

    public void setAmount(String amount) {
        amountView.setText(amount);
        amountView.setVisibility(amount == null || amount.isEmpty() ? GONE : VISIBLE);
    }

    public void setActiveAmount(boolean active) {
        amountView.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setCheckIcon(Drawable icon) {
        checkView.setImageDrawable(icon);
    }

    /** While the row updates, its progress stands in place of the check mark. */
    public void setCardProgress(boolean inProgress) {
        progressView.setVisibility(inProgress ? VISIBLE : GONE);
        checkView.setVisibility(inProgress ? GONE : VISIBLE);
    }

    public void setRemoveCardImageVisibility(boolean visible) {
        removeView.setVisibility(visible ? VISIBLE : GONE);
    }

    /** A tap on the remove mark asks to remove the card. */
    public void setRemoveCardClickListener(View.OnClickListener listener) {
        removeView.setOnClickListener(listener);
    }

    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    /** An "add" row (a card, SberPay): its title in the accent colour, no amount. */
    public void setAddOptionStyle() {
        titleView.setTextColor(getResources().getColor(R.color.auth_view_toolbar_action_color, null));
        amountView.setVisibility(GONE);
    }

    public void showAsAddItem() {
        setAddOptionStyle();
    }
}
