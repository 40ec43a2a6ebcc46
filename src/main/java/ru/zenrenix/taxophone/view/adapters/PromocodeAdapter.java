/*
 * Renders a RecyclerView list of promo codes, one row per entry of the list handed to
 * setPromoCodes. setPromoCodes only stores the reference and makes no notify call, so the rows are
 * redrawn only when a refresh is triggered elsewhere. On every bind the row reads the currently
 * selected code from SessionManager, falling back to the default code when none is selected, and
 * gives the matching row the selected background. After binding, each row fades in, but only at
 * positions beyond the highest one animated so far; lastAnimatedPosition holds that across all
 * binds.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import base.BaseAdapter;
import app.promo.PromoCode;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import session.SessionManager;

public class PromocodeAdapter extends BaseAdapter<PromocodeAdapter.PromocodeViewHolder> {

    /**
     * Stays null until setPromoCodes is called; getItemCount reports zero in that case, so no
     * binds happen before a list is set.
     */
    List<PromoCode> promoCodes = null;
    /**
     * Starts at -1 so that position 0 qualifies on its first bind. It is never reset, so a
     * replaced list does not fade in again at positions already reached.
     */
    private int lastAnimatedPosition = -1;

    // Fades in only items that have not been shown before
    private void animateAppearance(View view, int position) {

        // Example: scrolling down binds 0 through 5, and each fades in, leaving the field at 5;
        // scrolling back to 3 fails 3 > 5, so that row appears at once.
        if (position > lastAnimatedPosition) {

            // Alpha is set to zero before the animation starts so the fade begins from fully
            // transparent.
            view.setAlpha(0f);
            view.animate()
                    .alpha(1f)
                    .setInterpolator(new AccelerateInterpolator())
                    .setDuration(350)
                    .start();
            lastAnimatedPosition = position;
        }
    }

    @Override
    public void onBindViewHolder(PromocodeViewHolder holder, int position) {

        // Guards against binding while no list is set; getItemCount already returns zero for null,
        // so this mostly covers an empty list.
        if (promoCodes == null || promoCodes.isEmpty()) {
            return;
        }

        holder.bind(promoCodes.get(position), position);
        animateAppearance(holder.itemView, position);
    }

    @Override
    public PromocodeViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The item view is inflated with attachToRoot false because RecyclerView attaches item
        // views itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_promocode, viewGroup, false);
        return new PromocodeViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return promoCodes != null ? promoCodes.size() : 0;
    }

    public void setPromoCodes(List<PromoCode> promoCodes) {
        this.promoCodes = promoCodes;
    }

    public class PromocodeViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup rootView;
        private final View backgroundView;
        private final TextView codeText;
        private final TextView codePlaceholder;
        private final ImageView codeIcon;
        private final TextView valueText;
        private final TextView valueLabel;
        private final TextView untilText;
        private final TextView counterText;

        public PromocodeViewHolder(View itemView) {

            super(itemView);

            rootView = (ViewGroup) itemView.findViewById(R.id.root_view);
            backgroundView = itemView.findViewById(R.id.promo_code_background);

            codeText = (TextView) itemView.findViewById(R.id.promo_code);
            codePlaceholder = (TextView) itemView.findViewById(R.id.promo_code_placeholder);
            codeIcon = (ImageView) itemView.findViewById(R.id.promo_code_icon);
            valueText = (TextView) itemView.findViewById(R.id.promo_value);
            valueLabel = (TextView) itemView.findViewById(R.id.promo_value_label);
            untilText = (TextView) itemView.findViewById(R.id.promo_until);
            counterText = (TextView) itemView.findViewById(R.id.promo_counter);
        }

        void bind(PromoCode promoCode, int position) {

            // A null entry changes nothing, so a recycled row keeps whatever the previous binding
            // set.
            if (promoCode != null) {

                String selectedCode = SessionManager.getInstance().getSelectedPromoCode();

                // A null or empty selection falls back to the session's default promo code, which
                // is then used for the highlight check at the end.
                if (selectedCode == null || selectedCode.isEmpty()) {
                    selectedCode = SessionManager.getInstance().getDefaultPromoCode();
                }

                setupItemView(rootView, position);

                codeIcon.setImageDrawable(BitmapUtils.getTintedDrawable(R.drawable.icon_referral_code, R.color.accent));

                // The bonus string is shown as is unless it is null, empty or exactly "0". For
                // example, "150" is displayed, while "0" drops to the else branch.
                if (promoCode.getBonus() != null && !promoCode.getBonus().isEmpty() && !promoCode.getBonus().equals("0")) {
                    valueText.setText(String.valueOf(promoCode.getBonus()));
                    valueText.setVisibility(View.VISIBLE);
                    valueLabel.setVisibility(View.VISIBLE);
                } else {

                    // Referral codes without their own bonus show the session referral bonus cast
                    // to int, which truncates: 99.9 displays as "99".
                    if (promoCode.getKind().equals("referral")) {

                        final double bonus = SessionManager.getInstance().getReferralBonus();

                        valueText.setText(String.valueOf((int) bonus));
                        valueText.setVisibility(View.VISIBLE);
                        valueLabel.setVisibility(View.VISIBLE);
                    }else {
                        // INVISIBLE rather than GONE keeps the value's space in the layout, so
                        // rows with and without a value line up.
                        valueText.setText(null);
                        valueText.setVisibility(View.INVISIBLE);
                        valueLabel.setVisibility(View.INVISIBLE);
                    }

                }
                // A row has two layouts. With validity text, the code and its expiry appear in
                // separate views. Without it, the code goes into the placeholder view alone and
                // the other two are removed with GONE.
                if (!TextUtils.isEmpty(promoCode.getValidUntilText())) {

                    codeText.setText(promoCode.getCode());
                    untilText.setText(promoCode.getValidUntilText());
                    codeText.setVisibility(View.VISIBLE);
                    untilText.setVisibility(View.VISIBLE);

                    codePlaceholder.setText(null);
                    codePlaceholder.setVisibility(View.GONE);
                } else {

                    codePlaceholder.setText(promoCode.getCode());
                    codePlaceholder.setVisibility(View.VISIBLE);

                    codeText.setText(null);
                    untilText.setText(null);
                    codeText.setVisibility(View.GONE);
                    untilText.setVisibility(View.GONE);
                }

                // The counter is shown only for a positive trips-left count. Zero or a negative
                // count hides it and keeps its space.
                if (promoCode.getTripsLeft() > 0) {
                    counterText.setText(promoCode.getTripsLeftText());
                    counterText.setVisibility(View.VISIBLE);
                } else {
                    counterText.setText(null);
                    counterText.setVisibility(View.INVISIBLE);
                }

                valueLabel.setText(R.string.promocode_value_lable);

                // The comparison ignores case, so a selected "SPRING" highlights a row whose code
                // is "spring".
                if (selectedCode.equalsIgnoreCase(promoCode.getCode())) {
                    backgroundView.setBackgroundResource(R.drawable.code_rounded_corners_background);
                } else {
                    backgroundView.setBackgroundResource(R.drawable.code_rounded_corners_background_unselected);
                }

            }

        }
    }

}
