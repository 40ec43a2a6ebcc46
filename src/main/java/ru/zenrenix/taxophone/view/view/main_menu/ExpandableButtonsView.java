/*
 * Builds the menu's bottom buttons and shows or hides them from a small set of flags. Every setter
 * stores its flag and then calls updateButtons, which works out the visibility of the additional
 * group, the order, auction and footer buttons, and the comment button's mark, from all the flags
 * together. Button clicks are passed to the listener. Compact mode saves the expanded flag when it
 * starts, and restoreState puts that value back.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import menu.ButtonsDisplayingType;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/**
 * The menu's bottom buttons: the order button (or the auction control while the auction is on),
 * and above it the additional group with the payment, comment, phone and pre-order buttons. The
 * additional group can be folded away (compact mode) and shown again.
 */
public class ExpandableButtonsView extends BaseView {

    /**
     * This view itself calls only the seven methods tied to its buttons' clicks.
     */
    public interface ExpandableButtonsListener {
        void onPaymentOptionsRequested();

        void onCommentRequested();

        void onAddPhoneRequested();

        void togglePreOrder();

        void onPreOrderTimeRequested();

        void onCrewTypeRequested();

        void onAuctionSelected();

        void onInvoiceRequested();

        void onFamilyOpen();

        void onExpandedRequested();

        void onCollapseRequested();

        void onCreateOrderClick();
    }

    private ExpandableButtonsListener listener;
    private View additionalGroup;
    private View bottomSeparator;
    private View guideline;
    private TextView orderActionButton;
    private TextView auctionControlButton;
    private TextView footerButton;
    private TextView paymentButton;
    private TextView commentButton;
    private TextView phoneButton;
    private TextView preOrderButton;

    /**
     * expanded, buttonsShown and mainButtonVisible start true, so the full set of buttons shows
     * before any setter runs.
     */
    private boolean expanded = true;
    private boolean buttonsShown = true;
    private boolean compactMode;
    private boolean auctionEnabled;
    private boolean footerState;
    private boolean footerVisible;
    private boolean mainButtonVisible = true;
    /**
     * Only refreshButtons, updateViews, onBonusSelectClosed and onCodeInputClosed animate, and
     * only while this is set.
     */
    private boolean useAnimation;
    /** The expanded state saved when compact mode started, put back by restoreState. */
    private boolean savedExpanded = true;

    public ExpandableButtonsView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_expandable_buttons_view, this, true);
        additionalGroup = findViewById(R.id.menu_buttons_additional_group);
        bottomSeparator = findViewById(R.id.menu_buttons_bottom_separator);
        guideline = findViewById(R.id.menu_buttons_guideline);
        orderActionButton = findViewById(R.id.menu_buttons_order);
        auctionControlButton = findViewById(R.id.menu_buttons_auction);
        footerButton = findViewById(R.id.menu_buttons_footer);
        paymentButton = findViewById(R.id.menu_buttons_payment);
        commentButton = findViewById(R.id.menu_buttons_comment);
        phoneButton = findViewById(R.id.menu_buttons_phone);
        preOrderButton = findViewById(R.id.menu_buttons_pre_order);

        // A click made before setListener is ignored.
        orderActionButton.setOnClickListener(v -> { if (listener != null) listener.onCreateOrderClick(); });
        paymentButton.setOnClickListener(v -> { if (listener != null) listener.onPaymentOptionsRequested(); });
        commentButton.setOnClickListener(v -> { if (listener != null) listener.onCommentRequested(); });
        phoneButton.setOnClickListener(v -> { if (listener != null) listener.onAddPhoneRequested(); });
        preOrderButton.setOnClickListener(v -> { if (listener != null) listener.onPreOrderTimeRequested(); });
        auctionControlButton.setOnClickListener(v -> { if (listener != null) listener.onAuctionSelected(); });
        footerButton.setOnClickListener(v -> { if (listener != null) listener.onInvoiceRequested(); });
    }

    public void setListener(ExpandableButtonsListener listener) {
        this.listener = listener;
    }

    public View getAdditionalGroup() {
        return additionalGroup;
    }

    public View getBottomSeparator() {
        return bottomSeparator;
    }

    public View getGuideline() {
        return guideline;
    }

    /** The order button; the activity sets its click and enabled state. */
    public TextView getOrderActionButton() {
        return orderActionButton;
    }

    public TextView getAuctionControlButton() {
        return auctionControlButton;
    }

    /** Height of the button rows without the additional group. */
    public int getButtonsViewHeight() {
        // Uses the last measured sizes. For example, a measured height of 300 with a visible group
        // of 120 gives 180. With the group GONE it gives 300. The result never goes below 0.
        return Math.max(getMeasuredHeight() - getAdditionalGroupHeight(), 0);
    }

    /** Height the view keeps once the additional group is hidden. */
    public int getWithoutButtonsViewHeight() {
        // Gives the same value as getButtonsViewHeight.
        return getButtonsViewHeight();
    }

    private int getAdditionalGroupHeight() {
        return additionalGroup.getVisibility() == VISIBLE ? additionalGroup.getMeasuredHeight() : 0;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        updateButtons(false);
    }

    public void setAdditionalGroupExpanded(boolean expanded) {
        setExpanded(expanded);
    }

    public void resetAdditionalGroup() {
        // Alpha is set back to 1 so a fade-in that was cut off doesn't leave the group partly
        // transparent.
        additionalGroup.setAlpha(1f);
        setExpanded(true);
    }

    public void collapseButtons() {
        setExpanded(false);
    }

    public void showButtons() {
        buttonsShown = true;
        updateButtons(false);
    }

    public void setButtonsShown(boolean shown) {
        buttonsShown = shown;
        updateButtons(false);
    }

    /**
     * Clears compact mode and brings back the buttons, but leaves the auction and footer flags and
     * savedExpanded as they are.
     */
    public void resetButtons() {
        expanded = true;
        buttonsShown = true;
        compactMode = false;
        mainButtonVisible = true;
        updateButtons(false);
    }

    /** The main screen's buttons: the additional group folded for another screen unfolds. */
    public void refreshButtons() {
        expanded = true;
        updateButtons(useAnimation);
    }

    /** Marks the button whose screen is open as activated. */
    public void setDisplayingType(ButtonsDisplayingType type) {
        // At most one button is activated; a type other than these four deactivates all of them.
        paymentButton.setActivated(type == ButtonsDisplayingType.SELECTING_PAYMENT_OPTIONS);
        commentButton.setActivated(type == ButtonsDisplayingType.ADDING_COMMENT);
        phoneButton.setActivated(type == ButtonsDisplayingType.ADDING_PHONE);
        preOrderButton.setActivated(type == ButtonsDisplayingType.SELECTING_PRE_ORDER_TIME);
    }

    public void setUseAnimation(boolean useAnimation) {
        this.useAnimation = useAnimation;
    }

    /** Shows the groups the current flags allow and the order's options on the buttons. */
    public void updateButtons(boolean animate) {
        // The group shows only when all three flags allow it; compact mode hides it whatever
        // expanded is.
        boolean showAdditional = expanded && buttonsShown && !compactMode;
        // It fades in only when it goes from hidden to shown with animate on. Hiding, or a group
        // already visible, changes visibility at once.
        if (animate && showAdditional && additionalGroup.getVisibility() != VISIBLE) {
            additionalGroup.setAlpha(0f);
            additionalGroup.setVisibility(VISIBLE);
            additionalGroup.animate().alpha(1f).start();
        } else {
            additionalGroup.setVisibility(showAdditional ? VISIBLE : GONE);
        }
        // The footer or the auction both push the order button out. For example, with
        // auctionEnabled set, only the auction button shows, as long as mainButtonVisible is true.
        orderActionButton.setVisibility(mainButtonVisible && !auctionEnabled && !footerVisible ? VISIBLE : GONE);
        auctionControlButton.setVisibility(mainButtonVisible && auctionEnabled ? VISIBLE : GONE);
        footerButton.setVisibility(footerVisible ? VISIBLE : GONE);
        footerButton.setEnabled(footerState);
        String comment = OrderManager.getInstance().getComment();
        // A null or empty comment counts as no comment.
        commentButton.setSelected(comment != null && !comment.isEmpty());
    }

    public void updateLayout() {
        updateButtons(false);
        // Requests layout so that the heights given by getButtonsViewHeight reflect the new
        // visibility after the next measure.
        requestLayout();
    }

    @Override
    public void updateView() {
        updateButtons(false);
    }

    public void updateViews() {
        updateButtons(useAnimation);
    }

    public void refreshBonus() {
        updateButtons(false);
    }

    public void onBonusSelectClosed() {
        expanded = true;
        updateButtons(useAnimation);
    }

    public void onCodeInputClosed() {
        expanded = true;
        updateButtons(useAnimation);
    }

    /** Compact mode folds the additional group away; leaving it puts the saved state back. */
    public void setCompactMode(boolean compactMode) {
        // Saves only when compact mode starts, so calling this again while already compact keeps
        // the value from the start.
        if (compactMode && !this.compactMode) savedExpanded = expanded;
        this.compactMode = compactMode;
        updateButtons(false);
    }

    public void restoreState() {
        compactMode = false;
        // Puts back the value saved on entering compact mode, even if setExpanded changed expanded
        // in between.
        expanded = savedExpanded;
        updateButtons(false);
    }

    public void setAuctionEnabled(boolean auctionEnabled) {
        this.auctionEnabled = auctionEnabled;
        updateButtons(false);
    }

    public void setMainButtonVisible(boolean visible) {
        mainButtonVisible = visible;
        updateButtons(false);
    }

    public void setBottomCornersRounded(boolean rounded) {
        setBackgroundResource(rounded ? R.drawable.bg_menu_rounded : R.drawable.bg_menu_top_rounded);
    }

    public void setBottomSeparatorVisible(boolean visible) {
        bottomSeparator.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The footer and order buttons are enabled while state is true. */
    public void setFooterButtonState(boolean state) {
        // This is the only place the order button's enabled state is set. updateButtons later sets
        // the footer's enabled state again from footerState, but not the order button's.
        footerState = state;
        footerButton.setEnabled(state);
        orderActionButton.setEnabled(state);
    }

    /** The footer button replaces the order button while the state is on. */
    public void setFooterState(boolean state) {
        // Does the same as setFooterVisible.
        footerVisible = state;
        updateButtons(false);
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        updateButtons(false);
    }

    public void updateFooter() {
        // Sets only the footer from the stored flags and leaves the other buttons as they are.
        footerButton.setEnabled(footerState);
        footerButton.setVisibility(footerVisible ? VISIBLE : GONE);
    }
}
