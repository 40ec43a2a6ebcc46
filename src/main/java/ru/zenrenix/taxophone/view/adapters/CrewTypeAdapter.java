/*
 * Shows the available crew types as a RecyclerView list, one row each with an image, name, price
 * text, optional struck-through original price, tariff badge and selection highlight. Each bind
 * reads shared singletons: UserSession for the selected type and group parents, OrderManager for
 * preliminary cost info and ordering modes, and PaymentManager for formatting and balance. The
 * session's selected type drives highlighting, and isSelected writes the first row into the
 * session when the current selection is absent from the list. Clicks are checked against the
 * adapter's own selectedCrewType, which bind and onItemClick keep in step with the highlighted
 * row, and are then reported to the listener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

import ordering.OrderManager;

import app.payment.PaymentManager;

import ordermodels.ActiveOrder;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.core.models.Translatable;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CustomCrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import session.UserSession;

public class CrewTypeAdapter extends BaseAdapter<CrewTypeAdapter.CrewTypeViewHolder> {

    /**
     * Resolved once when the class loads, so the application instance must already exist by then;
     * it is used as a format with one argument, the formatted cost.
     */
    private static final String minimalCostFormat = TaxophoneApplication.instance().getString(R.string.available_crew_minimal_cost_format_from);

    /**
     * May stay null; onItemClick checks it before every callback.
     */
    private CrewTypeListener listener;

    /**
     * Never null after setCrewTypes, which swaps null for an empty list; the list is held by
     * reference, not copied.
     */
    private List<CrewType> crewTypes = new ArrayList<>();

    /**
     * Set by bind when a row is drawn as selected and by onItemClick, and cleared by
     * clearSelection and reset; onItemClick compares against it to tell a repeat click from a new
     * choice.
     */
    private CrewType selectedCrewType;
    /**
     * Refilled from the preliminary info on each bind that reaches the priced branch of bindPrice.
     */
    private final List<OrderPreliminaryInfo.Cost> preliminaryCosts = new ArrayList<>();
    /**
     * Zeroed on every priced bind and returned by getSelectedCost.
     */
    private double selectedCost;
    /**
     * Snapshot of the payment balance, taken during the last priced bind.
     */
    private double walletBalance;
    /**
     * Holds the result for whichever row was bound last, not necessarily the selected row.
     */
    private boolean prizeTariff;
    /**
     * Captured by setCrewTypes, so it reflects the state at the last fill rather than the current
     * state.
     */
    private int paymentType;
    private boolean fixedPrice;

    /**
     * On a new choice onSelectionChanged fires before onCrewTypeSelected; onCrewTypeReselected
     * fires alone, when the already selected row is clicked again and has details or options.
     */
    public interface CrewTypeListener {
        void onCrewTypeReselected(CrewType selectedCrewType);

        void onSelectionChanged();
        void onCrewTypeSelected(CrewType selectedCrewType);
    }

    /**
     * Non-static inner class, so every holder reads and writes the adapter's crewTypes,
     * selectedCrewType, prizeTariff and listener directly.
     */
    public class CrewTypeViewHolder extends RecyclerView.ViewHolder {
        private final TextView priceWithDiscount;
        private final ImageView crewImage;
        private final TextView typeName;
        private final TextView minPrice;
        private final ImageView incImageView;
        private final View borderView;
        private final TextView superTypeName;
        private final View selectorView;

        public CrewTypeViewHolder(final View itemView) {
            super(itemView);
            crewImage = itemView.findViewById(R.id.crew_image);
            incImageView = itemView.findViewById(R.id.inc_image_view);
            typeName = itemView.findViewById(R.id.type_name);
            minPrice = itemView.findViewById(R.id.min_price);
            borderView = itemView.findViewById(R.id.border_view);
            priceWithDiscount = itemView.findViewById(R.id.price_with_discount);
            superTypeName = itemView.findViewById(R.id.super_type_name);
            View clickableView = itemView.findViewById(R.id.clickable);
            selectorView = itemView.findViewById(R.id.selector_view);

            // Only the clickable child view takes taps, not the whole row.
            clickableView.setOnClickListener(this::onItemClick);
        }

        /**
         * Returns null when the session has no selection; otherwise it returns whatever
         * UserSession reports as the parent of the selected type.
         */
        private CrewType getParentCrewType() {
            CrewType crewType = UserSession.getInstance().getSelectedCrewType();
            return crewType != null ? UserSession.getInstance().getParentType(crewType) : null;
        }

        private CrewType getFirstCrewType() {
            // Guards against an empty list so isSelected can skip its fallback instead of failing
            // on get(0).
            if (crewTypes == null || crewTypes.isEmpty()) return null;
            return crewTypes.get(0);
        }

        /**
         * Decides whether a row shows the prize state. Only NORMAL and SUPER_GROUP rows that are
         * not placeholders qualify, and the preliminary info must report a prize.
         */
        private boolean isCostAvailable(CrewType crewType) {
            if (crewType == null || (crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL && crewType.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)) {
                return false;
            }

            if (crewType.isPlaceholder()) return false;

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

            // When a selection exists, a group row counts only if it is the parent of the selected
            // type. A group with no selection falls through to the plain prize check at the end.
            if (crewType.isGroup()) {
                CrewType parentCrewType = UserSession.getInstance().getSelectedCrewType();

                if (parentCrewType != null) {
                    // A selected type in any of these four kinds never gives its group the prize
                    // state.
                    if (parentCrewType.getGroupProperties() == CrewType.CrewGroupProperties.BUSES || parentCrewType.getGroupProperties() == CrewType.CrewGroupProperties.DELIVERY || parentCrewType.getGroupProperties() == CrewType.CrewGroupProperties.PARTNER || parentCrewType.getGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER) {
                        return false;
                    }

                    CrewType superCrewType = UserSession.getInstance().getParentType(parentCrewType);
                    return superCrewType != null &&
                            superCrewType.equals(crewType) &&
                            preliminaryInfo != null &&
                            preliminaryInfo.hasPrize();
                }
            }

            return preliminaryInfo != null && preliminaryInfo.hasPrize();
        }

        /**
         * A group row stands for its selected child, so the tariff kind is read from the child's
         * cost. Example: grouping is on, the row is group G and the session holds child C whose
         * parent is G; if C's cost is INCREASED this returns true, and if C's parent is another
         * group it returns false.
         */
        private boolean isIncreasedTariff(CrewType crewType) {
            if (crewType == null || (crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL && crewType.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP)) {
                return false;
            }

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

            if (preliminaryInfo == null) return false;

            if (OrderManager.getInstance().isGroupingEnabled() && crewType.isGroup()) {
                CrewType parentCrewType = UserSession.getInstance().getSelectedCrewType();

                if (parentCrewType != null) {

                    // A selected child that is not NORMAL or SUPER_GROUP never marks its group as
                    // increased.
                    if (parentCrewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL && parentCrewType.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) return false;

                    CrewType superCrewType = UserSession.getInstance().getParentType(parentCrewType);
                    if (superCrewType != null) {
                        OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostFor(parentCrewType);

                        return superCrewType.equals(crewType) &&
                                cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
                    }

                    return false;
                }
            }

            // Auction rows are never flagged, even when their cost carries an INCREASED kind.
            if (OrderManager.getInstance().isAuction(crewType)) {
                return false;
            }

            return preliminaryInfo.getCostFor(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED;
        }

        /**
         * Same as isIncreasedTariff, but it tests for the REDUCED kind; the two must stay in step
         * so a row cannot show both badges.
         */
        private boolean isReducedTariff(CrewType crewType) {
            if (crewType == null) return false;

            if (crewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL && crewType.getGroupProperties() !=  CrewType.CrewGroupProperties.SUPER_GROUP)
                return false;

            OrderPreliminaryInfo preliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

            if (preliminaryInfo == null) return false;

            if (OrderManager.getInstance().isGroupingEnabled() && crewType.isGroup()) {
                CrewType parentCrewType = UserSession.getInstance().getSelectedCrewType();

                if (parentCrewType != null) {
                    if (parentCrewType.getGroupProperties() != CrewType.CrewGroupProperties.NORMAL && parentCrewType.getGroupProperties() != CrewType.CrewGroupProperties.SUPER_GROUP) return false;

                    CrewType superCrewType = UserSession.getInstance().getParentType(parentCrewType);
                    if (superCrewType != null) {
                        OrderPreliminaryInfo.Cost cost = preliminaryInfo.getCostFor(parentCrewType);

                        return superCrewType.equals(crewType) &&
                                cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
                    }

                    return false;
                }
            }

            if (OrderManager.getInstance().isAuction(crewType)) {
                return false;
            }

            return preliminaryInfo.getCostFor(crewType).getTariffKind() == OrderPreliminaryInfo.TariffKind.REDUCED;
        }

        private boolean isNormalTariff(CrewType crewType) {
            // isCostAvailable is required, so this is true only for prize-eligible rows whose cost
            // is neither increased nor reduced.
            return isCostAvailable(crewType) && !isIncreasedTariff(crewType) && !isReducedTariff(crewType);
        }

        /**
         * Fills minPrice and the discount line through a chain of early returns. Placeholders,
         * rows with cost hidden and rows with no cost are cleared first. Then comes a fallback
         * that shows a minimal "from" price when the calculated cost is unusable, and finally a
         * priced branch that shows either the calculated cost or the minimal cost.
         */
        private void bindPrice(CrewType item) {
            if (item != null && item.isPlaceholder()) {
                minPrice.setText(null);
                setDiscountText(null);
                return;
            }

            if (item != null && item.isCostVisible()) {
                // The super-type label is hidden by default and shown only for a group row while
                // the session has a selection; that case returns before any price is written.
                superTypeName.setVisibility(View.GONE);

                if (OrderManager.getInstance().isGroupingEnabled()) {
                    if (UserSession.getInstance().getSelectedCrewType() != null && item.isGroup()) {
                        superTypeName.setVisibility(View.VISIBLE);
                        superTypeName.setText(item.getName());
                        return;
                    }

                    // A super group whose calculated cost would be shown gets no price at all.
                    if (item.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP && isPreliminaryCostVisible(item)) {
                        minPrice.setText(null);
                        setDiscountText(null);
                        return;
                    }
                }

                OrderManager orderManager = OrderManager.getInstance();
                OrderPreliminaryInfo preliminaryInfo;
                double preliminaryCost;

                if (item.getId() == -100) {
                    minPrice.setText(null);
                    setDiscountText(null);
                    return;
                }

                if (item.hasNoCost()) {
                    minPrice.setText(null);
                    setDiscountText(null);
                    return;
                }

                PaymentManager paymentManager = PaymentManager.getInstance();

                preliminaryInfo = orderManager.getPreliminaryInfo();
                // Taken when there is no preliminary info, the calculation is not ready, or the
                // cost is hidden, unless the item is fixed-price or custom-priced with cost
                // adjustment on. Example: a minimal cost of -20 is clamped to 0 by
                // getPreliminaryCost, so the text is cleared.
                if ((preliminaryInfo == null || !orderManager.isCostCalculationReady() || orderManager.isCostHidden()) &&
                        !orderManager.isFixedPrice(item) &&
                        !(orderManager.isCustomPrice(item) && paymentManager.isCostAdjustmentEnabled())) {

                    preliminaryCost = getPreliminaryCost(item);

                    if (preliminaryCost > 0) {
                        // The short format shows the bare amount; only the long format wraps it in
                        // the "from" format.
                        if (orderManager.isShortPriceFormat()) {
                            String price = paymentManager.formatShortCost(preliminaryCost);
                            minPrice.setText(price);
                        }
                        else {
                            minPrice.setText(String.format(minimalCostFormat, paymentManager.formatCost(preliminaryCost)));
                        }
                    }
                    else {
                        minPrice.setText(null);
                    }

                    setDiscountText(null);
                    return;
                }

                // Custom crew types receive the order's custom data before their cost is looked
                // up.
                if (item instanceof CustomCrewType) {
                    item.setCustomData(orderManager.getCustomCrewTypeData());
                }

                if (preliminaryInfo != null) {
                    // Besides the text, this branch refreshes the adapter's cost list, zeroes
                    // selectedCost and snapshots the wallet balance for the getters.
                    preliminaryCosts.clear();
                    preliminaryCosts.addAll(preliminaryInfo.getCosts());

                    selectedCost = 0;

                    walletBalance = PaymentManager.getInstance().getBalance();

                    OrderPreliminaryInfo.Cost itemPrice = preliminaryInfo.getCostFor(item);

                    // A calculated cost is shown only when isPreliminaryCostVisible allows it;
                    // otherwise the else branch shows a minimal cost.
                    if (isPreliminaryCostVisible(item)) {

                        // Auction rows with cost adjustment show the adjusted amount. The "~"
                        // prefix is dropped for fixed-cost, exact-price and auction-adjusted rows,
                        // and when the cost is zero or below.
                        double itemCost = (orderManager.isAuction(item) && paymentManager.isCostAdjustmentEnabled()) ? orderManager.adjustCost(itemPrice.getCost(), item) : itemPrice.getCost();

                        // "~" marks an approximate cost
                        String prefix = item.isFixedCost() ||
                                orderManager.isExactPrice(item) ||
                                ((orderManager.isAuction(item) && paymentManager.isCostAdjustmentEnabled()) || itemCost <= 0) ? "" : "~";

                        if (orderManager.isShortPriceFormat()) {
                            String costString = paymentManager.formatShortCost(itemCost);
                            minPrice.setText(String.format("%1$s%2$s", prefix, costString));
                        }
                        else {
                            // When the coefficient changes the amount and discounts are shown,
                            // minPrice gets the new amount and the struck-through line gets the
                            // original. Example: 500 becomes 450, so minPrice shows the formatted
                            // 450 and priceWithDiscount the formatted 500, both with the same
                            // prefix.
                            double itemCostWithCoefficient = paymentManager.getCostWithCoefficient(
                                    itemCost,
                                    itemCost);

                            String discount = null;

                            if (itemCostWithCoefficient != itemCost && paymentManager.isDiscountShown()) {
                                String originalCost = paymentManager.formatCost(itemCost);
                                String costWithCoefficient = paymentManager.formatCost(itemCostWithCoefficient);

                                minPrice.setText(String.format("%1$s%2$s", prefix, costWithCoefficient));
                                discount = String.format("%1$s%2$s", prefix, originalCost);
                            } else {
                                String originalCost = paymentManager.formatCost(itemCost);

                                minPrice.setText(String.format("%1$s%2$s", prefix, originalCost));
                            }

                            setDiscountText(discount);
                        }
                    }
                    else {
                        int uiTabId = UserSession.getInstance().getUiTabId();

                        double minimalCost = getPreliminaryCost(item);

                        // The minimal cost is adjusted in own-price mode for the row whose id
                        // matches the UI tab, for fixed-price rows, and for auction or
                        // custom-priced rows when cost adjustment is on.
                        minimalCost =
                                ((orderManager.isOwnPriceMode() && item.getId() == uiTabId) || orderManager.isFixedPrice(item) ||
                                        ((orderManager.isAuction(item) && paymentManager.isCostAdjustmentEnabled())) || ((orderManager.isCustomPrice(item) && paymentManager.isCostAdjustmentEnabled())))
                                        ? orderManager.adjustCost(minimalCost, item) : minimalCost;

                        boolean useCorporateOrderMinimalCost = OrderManager.getInstance().isCorporateOrder();
                        boolean isCorporate = item.isCorporate();

                        double corporateMinimalCost = itemPrice.getCost();

                        // Either amount being positive is enough to show text, so a corporate row
                        // with a zero minimal cost can still show its calculated cost.
                        if (minimalCost > 0 || corporateMinimalCost > 0) {
                            // The short format always uses the minimal cost in the "from" format,
                            // even for corporate rows.
                            if (orderManager.isShortPriceFormat()) {
                                String costString = paymentManager.formatShortCost(minimalCost);
                                minPrice.setText(String.format(minimalCostFormat, costString));
                            } else {
                                // && binds tighter than ||, so this reads: (neither a corporate
                                // order nor a corporate item), or own-price mode, or a fixed
                                // price. Only when all of these fail is the corporate calculated
                                // cost shown.
                                if (!useCorporateOrderMinimalCost && !isCorporate || orderManager.isOwnPriceMode() || orderManager.isFixedPrice(item)) {
                                    // Exact and fixed prices are printed bare; every other case
                                    // uses the "from" format.
                                    if (orderManager.isExactPrice(item) || orderManager.isFixedPrice(item))
                                        minPrice.setText(paymentManager.formatCost(minimalCost));
                                    else
                                        minPrice.setText(String.format(minimalCostFormat, paymentManager.formatCost(minimalCost)));
                                } else {
                                    minPrice.setText(String.format(minimalCostFormat, paymentManager.formatCost(corporateMinimalCost)));
                                }
                            }
                        } else {
                            minPrice.setText(null);
                        }
                    }
                } else {
                    minPrice.setText(null);
                }

                Context context = TaxophoneApplication.instance();
                TextView viewToSetColor;
                // The accent colour applies to rows that are not exact-priced and are increased,
                // reduced or prize-eligible, since the normal tariff requires a prize; all other
                // priced rows are drawn black.
                if (!orderManager.isExactPrice(item) &&
                        (isIncreasedTariff(item) ||
                                isReducedTariff(item) ||
                                isNormalTariff(item))) {
                    viewToSetColor = minPrice;
                    viewToSetColor.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    viewToSetColor = minPrice;
                    viewToSetColor.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                }
            }
            else {
                minPrice.setText(null);
                setDiscountText(null);
            }
        }

        /**
         * INVISIBLE rather than GONE, so the row keeps its layout whether or not a discount line
         * is present.
         */
        private void setDiscountText(@Nullable String str) {
            if (str != null && !str.isEmpty()) {
                priceWithDiscount.setText(str);

                priceWithDiscount.setVisibility(View.VISIBLE);
            } else {
                priceWithDiscount.setText(null);

                priceWithDiscount.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * ORs the flag in, so applying it on every bind has no cumulative effect.
         */
        private void applyStrikeThrough() {
            priceWithDiscount.setPaintFlags(priceWithDiscount.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
        }

        /**
         * Climbs from a grouped type to its parent through UserSession until it reaches a type
         * that is not in a group, then checks that type against the list; a null at any step gives
         * false.
         */
        private boolean isInList(@Nullable CrewType selectedItem) {
            if (selectedItem != null) {
                if (selectedItem.isInGroup())
                    return isInList(UserSession.getInstance().getParentType(selectedItem));
                else
                    return crewTypes != null && crewTypes.contains(selectedItem);
            }

            return false;
        }

        /**
         * Order matters: bindPrice is given the item after the badge flags are set, and isSelected
         * may change the session selection before updateAlpha reads it again.
         */
        void bind(final CrewType item) {
            OrderManager orderManager = OrderManager.getInstance();

            if (item != null) {
                applyStrikeThrough();

                CrewType uiItem = null;

                // A group row takes the selected child's name only when the group's name equals
                // the selected type's parent name; any other group shows "---".
                if (item.isGroup()) {
                    Translatable parentType = getParentCrewType();

                    if (parentType != null && parentType.getName().equals(item.getName())) {
                        uiItem = UserSession.getInstance().getSelectedCrewType();
                        typeName.setText(uiItem != null ? uiItem.getName() : item.getName());
                    }
                    else {
                        typeName.setText("---");
                    }
                }
                else {
                    typeName.setText(item.getName());
                }

                bindImage(item);

                boolean isPrize = isCostAvailable(item);
                // For a group standing for its selected child, the auction check uses the child
                // when grouping is enabled.
                boolean isAuction = orderManager.isAuction(orderManager.isGroupingEnabled() && uiItem != null ? uiItem : item);
                boolean isIncreasedTariffItem = isIncreasedTariff(item);
                boolean isReducedTariffItem = isReducedTariff(item);

                prizeTariff = isPrize;

                Drawable drawable = null;
                // Only one badge is shown, with priority auction, then prize, then increased, then
                // reduced.
                if (isAuction) {
                    drawable = BitmapUtils.getDrawable(R.drawable.ic_auction);
                } else if (isPrize) {
                    drawable = BitmapUtils.getDrawable(R.drawable.ic_tariff_prize);
                } else if (isIncreasedTariffItem) {
                    drawable = BitmapUtils.getDrawable(R.drawable.icon_tariff_increased);
                } else if (isReducedTariffItem) {
                    drawable = BitmapUtils.getDrawable(R.drawable.icon_tariff_decreased);
                }
                incImageView.setImageDrawable(drawable);
                incImageView.setVisibility(isIncreasedTariffItem || isReducedTariffItem || isAuction || isPrize
                        ? View.VISIBLE : View.INVISIBLE);

                bindPrice(item);

                if (isSelected(item)) {
                    CrewTypeAdapter.this.selectedCrewType = item;
                    // The fade-in runs only on a change from hidden to shown, so rebinding an
                    // already selected row does not restart it.
                    if (selectorView.getVisibility() != View.VISIBLE) {
                        selectorView.setAlpha(0.0f);
                        selectorView.setVisibility(View.VISIBLE);

                        selectorView.clearAnimation();
                        selectorView.animate().alpha(1.0f).setInterpolator(new AccelerateInterpolator()).setListener(null).setDuration(200).start();
                    }
                } else {
                    if (selectorView.getVisibility() == View.VISIBLE) {
                        selectorView.clearAnimation();
                        // After fading out, the selector is set to GONE and its alpha is restored
                        // to 1, so it is not left transparent.
                        selectorView.animate().alpha(0.0f).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                selectorView.setVisibility(View.GONE);
                                selectorView.setAlpha(1.0f);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        }).setDuration(200).start();
                    } else {
                        // A selector that is already hidden is reset immediately, cancelling any
                        // fade still in progress.
                        selectorView.clearAnimation();
                        selectorView.setVisibility(View.GONE);
                        selectorView.setAlpha(1.0f);
                    }
                }

                updateAlpha(item);
            }
        }

        /**
         * All of these must hold: the feature is enabled in config, the calculation is ready and
         * allowed, the item has a cost and no options, and there is an editable active order whose
         * cost is not hidden.
         */
        private boolean isPreliminaryCostVisible(CrewType item) {
            if (!AppConfig.getInstance().isPreliminaryCostEnabled())
                return false;

            OrderManager orderManager = OrderManager.getInstance();

            if (!orderManager.isCostCalculationReady() || !orderManager.isCostCalculationAllowed())
                return false;

            if (item.hasNoCost() || item.hasOptions())
                return false;

            boolean costHidden = orderManager.isCostHidden();
            ActiveOrder rideStatus = orderManager.getOrderInfo();

            return rideStatus != null && rideStatus.isEditable() && !costHidden;
        }

        private void updateAlpha(CrewType item) {
            // Unselected rows are dimmed to 0.35; the discount line, the super-type label and the
            // selector keep their own alpha.
            final float alpha = isSelected(item) ? 1 : 0.35f;

            crewImage.setAlpha(alpha);
            incImageView.setAlpha(alpha);
            typeName.setAlpha(alpha);
            minPrice.setAlpha(alpha);
            borderView.setAlpha(alpha);
        }

        /**
         * With grouping on, a placeholder gets the fixed placeholder image. A group without
         * details that contains the selected type shows that type's image; otherwise it shows its
         * first child's image. A row with no children falls through to the ungrouped rules.
         */
        private void bindImage(CrewType item) {
            if (item != null) {
                CrewType selectedItem = UserSession.getInstance().getSelectedCrewType();

                if (OrderManager.getInstance().isGroupingEnabled()) {
                    List<CrewType> list = UserSession.getInstance().getChildren(item);

                    if (item.isPlaceholder()) {
                        crewImage.setImageBitmap(CrewType.getImage(12));
                        return;
                    } else if (selectedItem != null && !item.hasDetails() && !list.isEmpty() && list.contains(selectedItem))
                    {
                        crewImage.setImageBitmap(CrewType.getImage(selectedItem.getImageId()));
                        return;
                    } else if (!list.isEmpty() && list.get(0) != null) {
                        if (list.get(0).isPlaceholder())
                            crewImage.setImageBitmap(CrewType.getImage(12));
                        else
                            crewImage.setImageBitmap(CrewType.getImage(list.get(0).getImageId()));

                        return;
                    }
                }

                // In a flat list placeholders get the fixed placeholder image; in any other list
                // every row uses its own image id.
                if (OrderManager.getInstance().isFlatCrewTypeList()) {
                    if (item.isPlaceholder())
                        crewImage.setImageBitmap(CrewType.getImage(12));
                    else
                        crewImage.setImageBitmap(CrewType.getImage(item.getImageId()));
                }
                else
                    crewImage.setImageBitmap(CrewType.getImage(item.getImageId()));
            }
        }

        /**
         * Has a side effect: when the session selection is null or not in the list, the first row
         * is written into the session as the new selection. Flat lists compare ids. A group row is
         * selected when its name matches the selected type's parent, or when the selected type has
         * no parent and equals the row.
         */
        private boolean isSelected(CrewType item) {
            CrewType selectedItem = UserSession.getInstance().getSelectedCrewType();

            if (!isInList(selectedItem)) {
                CrewType firstItem = getFirstCrewType();

                if (firstItem != null) {
                    UserSession.getInstance().setSelectedCrewType(firstItem);
                    selectedItem = firstItem;
                }
            }

            if (OrderManager.getInstance().isFlatCrewTypeList()) {
                return selectedItem != null && item.getId().equals(selectedItem.getId());
            }

            if (item.isGroup()) {
                Translatable parentCrewType = UserSession.getInstance().getParentType(selectedItem);

                return ((parentCrewType != null && item.getName().equals(parentCrewType.getName())) ||
                        (parentCrewType == null && selectedItem != null && selectedItem.equals(item)) );
            }

            return selectedItem != null && item.getId().equals(selectedItem.getId());
        }

        private void onItemClick(View view) {
            // getAdapterPosition can be outside the list, for example -1 while the layout changes,
            // so out-of-range taps are ignored.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition >= 0 && adapterPosition < crewTypes.size()) {
                CrewType item = crewTypes.get(adapterPosition);

                // A repeat click on the selected row reopens it through onCrewTypeReselected only
                // when the row has details or options.
                if ((selectedCrewType != null) &&
                        (selectedCrewType.getId().equals(item.getId()) &&
                                (item.hasDetails() || item.hasOptions()))) {
                    if (listener != null)
                        listener.onCrewTypeReselected(item);
                } else {
                    // Otherwise a repeat click on a selected non-group row does nothing, while a
                    // group row is reported again as a new selection.
                    if ((selectedCrewType != null) &&
                            (selectedCrewType.getId().equals(item.getId())) &&
                            !item.isGroup())
                        return;

                    // The adapter records the choice but does not redraw rows itself; the listener
                    // receives both callbacks.
                    selectedCrewType = item;

                    if (listener != null) {
                        listener.onSelectionChanged();
                        listener.onCrewTypeSelected(item);
                    }
                }
            }
        }
    }

    public void clearSelection() {
        // Only the click-comparison state is dropped; the session selection and the drawn rows are
        // left unchanged.
        selectedCrewType = null;
    }

    public double getWalletBalance() {
        return walletBalance;
    }

    public List<CrewType> getCrewTypes() {
        // Returns the live list, so changes made by a caller affect the adapter directly.
        return crewTypes;
    }

    public double getSelectedCost() {
        return selectedCost;
    }

    public boolean isPrizeTariff() {
        return prizeTariff;
    }

    /**
     * Corporate orders use the item's calculated cost, or 0 when there is no preliminary info;
     * other orders use the item's minimal cost. Negative values are clamped, so -50 becomes 0.
     */
    private double getPreliminaryCost(CrewType crewType) {
        if (crewType != null) {
            double cost;
            if (OrderManager.getInstance().isCorporateOrder()) {
                OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
                if (info == null) return 0.0;
                cost = info.getCostFor(crewType).getCost();
            } else {
                cost = crewType.getMinimalCost();
            }
            return Math.max(cost, 0.0);
        }
        return 0.0;
    }

    @Override
    public int getItemCount() {
        return crewTypes != null ? crewTypes.size() : 0;
    }

    @Override
    public void onBindViewHolder(CrewTypeViewHolder holder, int position) {
        // Each holder is kept out of the recycle pool, so a holder's selector visibility, which
        // bind compares against to decide whether to animate, stays tied to the row it was bound
        // for.
        holder.setIsRecyclable(false);
        holder.bind(crewTypes.get(position));
    }

    @Override
    public CrewTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new CrewTypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_crew_type_new, parent, false));
    }

    public void setCrewTypes(List<CrewType> crewTypes) {
        // Does not call notifyDataSetChanged; the payment type and fixed-price flag captured here
        // are read back through getPaymentType and isFixedPrice.
        this.crewTypes = crewTypes != null ? crewTypes : new ArrayList<>();
        paymentType = PaymentManager.getInstance().getPaymentType();
        OrderPreliminaryInfo info = OrderManager.getInstance().getPreliminaryInfo();
        fixedPrice = info != null && info.isFixedPrice();
    }

    /** The payment type the list was last filled under. */
    public int getPaymentType() {
        return paymentType;
    }

    /** Whether the preliminary price was fixed when the list was last filled. */
    public boolean isFixedPrice() {
        return fixedPrice;
    }

    /** Forgets the selection and the list's position, so the next fill starts over. */
    public void reset() {
        // After the redraw, bind sets selectedCrewType again for whichever row matches the session
        // selection.
        selectedCrewType = null;
        notifyDataSetChanged();
    }

    public void setListener(CrewTypeListener listener) {
        // Replaces any earlier listener; null is allowed and silences all callbacks.
        this.listener = listener;
    }
}
