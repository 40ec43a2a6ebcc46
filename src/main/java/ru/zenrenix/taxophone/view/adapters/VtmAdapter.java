/*
 * Shows a list of companies, each with its name, a Glide-loaded logo and a background that
 * reflects its selected flag. setVtms replaces the list and calls notifyDataSetChanged, so every
 * visible row is rebound. Each bind shows the progress bar, hides the logo and starts a load. The
 * request listener then hides the bar and reveals the logo, whether the load succeeds or fails.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import base.BaseAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import company.Company;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.view.view.EllipsizedTextView;

public class VtmAdapter extends BaseAdapter<VtmAdapter.VtmViewHolder> {

    /**
     * Starts empty, but setVtms may store null, and getItemCount treats that as zero rows.
     */
    private List<Company> vtms = new ArrayList<>();
    /**
     * Glide requests are made with the application context, so they follow the application's
     * lifecycle rather than an activity's.
     */
    private final Context context = TaxophoneApplication.instance();
    /**
     * The dimension is converted to pixels and truncated to int, then used as both width and
     * height of the square load size.
     */
    private final int itemIconSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);

    @Override
    public VtmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_vtm, parent, false);
        VtmViewHolder holder = new VtmViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(VtmViewHolder holder, int position) {
        holder.bind(vtms.get(position), position);
    }

    public void setVtms(List<Company> vtms) {
        this.vtms = vtms;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return vtms != null ? vtms.size() : 0;
    }

    class VtmViewHolder extends RecyclerView.ViewHolder {

        private final ViewGroup vtmView;
        private final EllipsizedTextView vtmName;
        private final ImageView vtmLogo;
        private final ProgressBar vtmLoadWaitBar;

        VtmViewHolder(View itemView) {
            super(itemView);

            vtmView = (ViewGroup)itemView.findViewById(R.id.item_vtm_view);
            vtmName = (EllipsizedTextView)itemView.findViewById(R.id.item_vtm_name);
            // Names longer than three lines are cut off here.
            vtmName.setMaxLines(3);
            vtmLogo = (ImageView)itemView.findViewById(R.id.item_vtm_logo);
            vtmLoadWaitBar = (ProgressBar)itemView.findViewById(R.id.vtm_icon_load_wait_bar);
        }

        /**
         * Returning false from both callbacks lets Glide go on to set the loaded or error drawable
         * on the ImageView itself. The callbacks only toggle visibility.
         */
        private RequestListener<Drawable> createLoadListener() {

            return new RequestListener<Drawable>() {

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource){

                    // On failure the launcher icon is also set directly, alongside the request's
                    // error drawable.
                    vtmLoadWaitBar.setVisibility(View.GONE);
                    vtmLogo.setVisibility(View.VISIBLE);
                    vtmLogo.setImageResource(R.drawable.ic_launcher);

                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,  boolean isFirstResource) {

                    vtmLoadWaitBar.setVisibility(View.GONE);
                    vtmLogo.setVisibility(View.VISIBLE);

                    return false;
                }
            };
        }

        private void loadIcon(final Company company) {

            RequestBuilder<Drawable> requestBuilder;

            // Only a non-null, non-empty icon URL is loaded from the network. That branch alone
            // has an error fallback.
            if (company.getIconUrl() != null && !company.getIconUrl().isEmpty()) {

                requestBuilder = Glide.with(context)
                        .load(company.getIconUrl())
                        .override(itemIconSize, itemIconSize)
                        .listener(createLoadListener())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .fitCenter()
                        .error(R.drawable.ic_launcher);
            } else {

                // No icon address: the launcher icon is shown instead
                requestBuilder = Glide.with(context)
                        .load(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                        .override(itemIconSize, itemIconSize)
                        .listener(createLoadListener())
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .fitCenter();
            }

            // Both branches share the 250 ms cross-fade. into() on the same ImageView replaces any
            // earlier request for it, so a recycled row does not end up with a previous company's
            // logo.
            requestBuilder.transition(DrawableTransitionOptions.withCrossFade(250))
                    .into(vtmLogo);
        }

        private void applyBackground(final Company company) {

            // The background follows the company's selected flag as it is at bind time.
            if (company.isSelected()) {
                vtmView.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
            } else {
                vtmView.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
            }
        }

        void bind(final Company company, int position) {

            vtmName.setText(company.getName());
            applyBackground(company);

            // The bar is shown and the logo hidden before loadIcon starts. A memory-cache hit can
            // run the listener during into(), and reversing this order would hide a logo that had
            // already loaded.
            vtmLoadWaitBar.setVisibility(View.VISIBLE);
            vtmLogo.setVisibility(View.INVISIBLE);
            loadIcon(company);
            // This runs last in bind, after the name, background and icon load have been set up.
            setupItemView(vtmView, position);
        }
    }
}
