package ru.zenrenix.taxophone.view.view.order_finish;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.payment.PaymentManager;
import ordering.OrderManager;
import ordermodels.Order;
import prefs.PaymentSettings;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * Tips for the driver after the ride: the amount, picked among the offered ones, and what pays
 * it: Google Pay, one of the client's cards, or the payment the ride was paid with. A card can be
 * added from here. The parent's pay button is enabled once both are chosen.
 */
public class AwardView extends BaseView {

    public interface Listener {
        /** A message (string resource) for the client. */
        void onAgreementError(int paymentType);

        /** The client gave the tips up. */
        void onCancelled();

        /** The client asked to add a card; the card gate's authorization path, none yet here. */
        void onCardSelected(String authPath);

        void setActionButtonEnabled(boolean enabled);
    }

    /** One way to pay the tips: "google_pay", a card's id, or the ride's payment id. */
    public static class PaymentItem {
        public static final String GOOGLE_PAY = "google_pay";

        private final String id;
        private final String title;
        private final boolean card;

        public PaymentItem(String id, String title, boolean card) {
            this.id = id;
            this.title = title;
            this.card = card;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public boolean isCard() {
            return card;
        }
    }

    /** The amounts offered, in the currency of the fare. */
    private static final List<Double> TIPS = Arrays.asList(50.0, 100.0, 200.0, 300.0);

    private final RadioGroup amountsGroup;
    private final RadioGroup paymentsGroup;
    private final View detailsView;
    private final TextView addCardView;
    private final TextView cancelView;
    private final TextView completeView;
    private final ProgressBar progressView;
    private final List<PaymentItem> paymentItems = new ArrayList<>();
    private Listener listener;
    private double tipsValue;
    private PaymentItem selectedItem;
    private boolean listElementsClickable = true;

    public AwardView(Context context) {
        this(context, null);
    }

    public AwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_award_view, this, true);
        amountsGroup = findViewById(R.id.award_amounts);
        paymentsGroup = findViewById(R.id.award_payments);
        detailsView = findViewById(R.id.award_details);
        addCardView = findViewById(R.id.award_add_card);
        cancelView = findViewById(R.id.award_cancel);
        completeView = findViewById(R.id.award_complete);
        progressView = findViewById(R.id.award_progress);
        addCardView.setOnClickListener(this::onAddCardClick);
        cancelView.setOnClickListener(this::onCancelClick);
        buildAmounts();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The amounts offered; null while the company takes no tips. */
    public List<Double> getTips() {
        return PaymentManager.getInstance().isTipsEnabled() ? TIPS : null;
    }

    /** The amount chosen, 0 before one is. */
    public double getTipsValue() {
        return tipsValue;
    }

    public double getAwardAmount() {
        return getTipsValue();
    }

    public PaymentItem getSelectedPaymentItem() {
        return selectedItem;
    }

    @Override
    public void updateView() {
        refreshViews();
    }

    /** Lists the ways to pay again, keeping the one chosen while it is still there. */
    public void refreshViews() {
        paymentItems.clear();
        PaymentManager manager = PaymentManager.getInstance();
        if (manager.isGpayAllowed()) {
            paymentItems.add(new PaymentItem(PaymentItem.GOOGLE_PAY, getContext().getString(R.string.award_pay_gpay), false));
        }
        List<PaymentCard> cards = manager.getCards();
        if (cards != null) {
            for (PaymentCard card : cards) {
                if (card != null && card.getId() != null) {
                    paymentItems.add(new PaymentItem(card.getId(), card.getMask(), true));
                }
            }
        }
        Order order = OrderManager.getInstance().getOrder();
        String ridePayment = order != null ? manager.getPendingPaymentId(order.getId()) : null;
        if (ridePayment != null && !ridePayment.isEmpty()) {
            paymentItems.add(new PaymentItem(ridePayment, getContext().getString(R.string.award_pay_ride_payment), false));
        }

        paymentsGroup.setOnCheckedChangeListener(null);
        paymentsGroup.removeAllViews();
        PaymentItem kept = null;
        for (int i = 0; i < paymentItems.size(); i++) {
            PaymentItem item = paymentItems.get(i);
            RadioButton button = new RadioButton(getContext());
            button.setId(View.generateViewId());
            button.setTag(i);
            button.setText(item.getTitle());
            paymentsGroup.addView(button);
            if (selectedItem != null && selectedItem.getId().equals(item.getId())) {
                kept = item;
                button.setChecked(true);
            }
        }
        selectedItem = kept;
        paymentsGroup.setOnCheckedChangeListener((group, checkedId) -> onPaymentChecked(checkedId));
        applyClickable();
        notifyActionState();
    }

    public void setListElementsClickable(boolean clickable) {
        listElementsClickable = clickable;
        applyClickable();
    }

    /** Hides the ways to pay, leaving the amounts. */
    public void hideDetails() {
        detailsView.setVisibility(GONE);
    }

    /** Shows that the tips are paid; nothing can be chosen any more. */
    public void showComplete() {
        resetProgress();
        amountsGroup.setVisibility(GONE);
        detailsView.setVisibility(GONE);
        cancelView.setVisibility(GONE);
        completeView.setVisibility(VISIBLE);
        setListElementsClickable(false);
    }

    public void resetProgress() {
        progressView.setVisibility(GONE);
    }

    /** Forgets the amount chosen. */
    public void resetTips() {
        tipsValue = 0;
        amountsGroup.clearCheck();
        notifyActionState();
    }

    private void buildAmounts() {
        for (int i = 0; i < TIPS.size(); i++) {
            RadioButton button = new RadioButton(getContext());
            button.setId(View.generateViewId());
            button.setTag(i);
            button.setText(String.format(PaymentManager.getInstance().getPaymentToken(), TIPS.get(i)));
            amountsGroup.addView(button);
        }
        amountsGroup.setOnCheckedChangeListener((group, checkedId) -> onAmountChecked(checkedId));
    }

    private void onAmountChecked(int checkedId) {
        View button = amountsGroup.findViewById(checkedId);
        tipsValue = button != null ? TIPS.get((Integer) button.getTag()) : 0;
        detailsView.setVisibility(VISIBLE);
        notifyActionState();
    }

    private void onPaymentChecked(int checkedId) {
        View button = paymentsGroup.findViewById(checkedId);
        selectedItem = button != null ? paymentItems.get((Integer) button.getTag()) : null;
        notifyActionState();
    }

    /** A card is added unless the client has as many as the company allows. */
    private void onAddCardClick(View view) {
        if (listener == null) return;
        int limit = PaymentSettings.getCardsLimit();
        List<PaymentCard> cards = PaymentManager.getInstance().getCards();
        if (limit > 0 && cards != null && cards.size() >= limit) {
            listener.onAgreementError(R.string.activity_add_card_limit);
        } else {
            progressView.setVisibility(VISIBLE);
            listener.onCardSelected(null);
        }
    }

    private void onCancelClick(View view) {
        resetTips();
        if (listener != null) listener.onCancelled();
    }

    private void applyClickable() {
        for (RadioGroup group : new RadioGroup[]{amountsGroup, paymentsGroup}) {
            for (int i = 0; i < group.getChildCount(); i++) {
                group.getChildAt(i).setEnabled(listElementsClickable);
            }
        }
        addCardView.setEnabled(listElementsClickable);
    }

    /** The tips shown govern the screen's button; hidden, they leave it to the rating. */
    private void notifyActionState() {
        if (listener != null && isShown()) listener.setActionButtonEnabled(tipsValue > 0 && selectedItem != null);
    }
}
