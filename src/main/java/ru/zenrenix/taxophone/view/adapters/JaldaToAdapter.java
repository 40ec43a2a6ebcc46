/*
 * Shows a list of technical vehicle entries, one row per TechListItem, each with its crew type's
 * name and icon, an availability status, an optional validity time range and a remove button.
 * setItems copies the given entries and rebinds every row, and TechViewHolder.bind then reads the
 * entry at its position and fills the row through a fixed series of bind steps. Edit access from
 * Settings2 decides whether the remove button and the time block are shown and whether their
 * clicks reach the TechListener. Times are shifted into the active order's time zone before
 * formatting. CrewTypeKey gives Glide a signature per icon number, so a row reuses a cached icon
 * for the same number.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import base.BaseAdapter;
import app.crew.Crew;
import environment.Environment;
import helpers.DateFormatter;
import ordering.OrderManager;
import ordermodels.ActiveOrder;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToAccess;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.TechListItem;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.BitmapUtils;
import settings.Settings2;

public class JaldaToAdapter extends BaseAdapter<JaldaToAdapter.TechViewHolder> {
    /**
     * Two-line template filled by String.format with the formatted start (%1$s) and finish (%2$s)
     * times, each placed after its localized label.
     */
    private final static String TIME_RANGE_FORMAT;

    static {
        // Built once at class load from the application context, so the application instance must
        // already exist when the class is first used, and the labels follow the language active at
        // that moment.
        final Context context = TaxophoneApplication.instance();
        TIME_RANGE_FORMAT = context.getString(R.string.sp_trans_time_group_start_time) + " %1$s" + "\n" + context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    /**
     * Row action callbacks; both fire only when the edit access read from Settings2 allows
     * editing.
     */
    public interface TechListener {
        /**
         * Called after a click on the time block, once its text has been briefly highlighted.
         */
        void onTechSelected(@NonNull TechListItem techListItem);

        /**
         * Called from the remove button with the entry found at the position the row was bound to.
         */
        void onTechRemoveRequested(@NonNull TechListItem techListItem);
    }

    /**
     * Optional; every call site checks it for null, so without a listener a click does nothing
     * beyond the highlight.
     */
    private TechListener listener;
    /**
     * The adapter's own list of entries; only setItems changes its contents.
     */
    private final List<TechListItem> items = new ArrayList<>();

    /**
     * Both outcomes hide the row's spinner, and returning false lets Glide go on to show the
     * loaded bitmap or the error drawable itself.
     */
    private RequestListener<Bitmap> createImageListener(ProgressBar progressBar) {
        return new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        };
    }

    @Override
    public void onBindViewHolder(@NonNull JaldaToAdapter.TechViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public JaldaToAdapter.TechViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the layout params resolve.
        View itemView = inflater.inflate(R.layout.list_item_spec_transport, parent, false);
        return new TechViewHolder(itemView);
    }

    /**
     * Установка списка тех. средств.
     *
     * @param items Список тех. средств.
     */
    public void setItems(List<TechListItem> items) {
        // A null list and an empty list both leave the adapter empty; otherwise the entries are
        // copied in, so later changes to the caller's list are not seen until setItems is called
        // again.
        if (items != null && !items.isEmpty()) {
            this.items.clear();
            this.items.addAll(items);
        } else {
            this.items.clear();
        }
        // Rebinds every row, since no finer change is tracked.
        notifyDataSetChanged();
    }

    public void setListener(TechListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Ключ объекта кэширования Glide.
     * Опирается на ссылку на иконку типа тех. средства.
     */
    static class CrewTypeKey implements Key {
        private final int hash;

        /**
         * Used as the Glide signature: equal icon numbers give equal keys, so a cached icon is
         * reused, and a new number forces a fresh load. With no number a random UUID makes every key
         * different, so it never matches an earlier cache entry.
         */
        CrewTypeKey(CrewType crewType) {
//            Без ссылки на иконку используем случайный ключ.
            final String uniqueIconKey = (crewType == null || crewType.getImageId() <= 0) ? UUID.randomUUID().toString() : "crew_type_image_" + crewType.getImageId();
            // Only the key's hash is kept; equality, hashCode and the disk key all rest on it
            // alone.
            hash = uniqueIconKey.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object o) {
            // Must agree with hashCode and the disk key so memory and disk caches treat the same
            // icon as one entry.
            if (o instanceof CrewTypeKey) {
                final CrewTypeKey compareKey = (CrewTypeKey) o;
                return hash == compareKey.hash;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }

    /**
     * Looks up the row's views once per inflated row; bind refills them each time the row is
     * reused for another position.
     */
    public class TechViewHolder extends RecyclerView.ViewHolder {
        private final ProgressBar loadProgress;
        private final ImageView techIcon;
        private final ImageView techStatusIcon;
        private final TextView techStatus;
        private final ImageButton removeButton;
        private final TextView techName;
        private final View divider;
        private final TextView timeStatus;
        private final View timeStatusClickable;
        private final ImageView setTimeIcon;

        TechViewHolder(@NonNull View itemView) {
            super(itemView);
            loadProgress = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = itemView.findViewById(R.id.tech_icon);
            techStatusIcon = itemView.findViewById(R.id.tech_status_icon);
            techStatus = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            techName = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);

            timeStatus = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        /**
         * Пересчёт времени с учётом текущего заказа; без заказа время не меняется.
         */
        private Date toLocalTime(Date term) {
            // With no active order the date is returned untouched; otherwise it is converted
            // through the order's time zone, so every time in the block uses the order's zone.
            final ActiveOrder order = OrderManager.getInstance().getOrderInfo();
            return order != null ? Environment.getInstance().toZoneCalendar(term, order.getTimeZone()).getTime() : term;
        }

        /**
         * Edit access is the value captured when the row was bound, and the item is taken at that
         * bound position.
         */
        private void onRemoveClicked(JaldaToAccess access, int position, View view) {
            if (listener != null && (access != null && access.isEditAllowed())) {
                final TechListItem techListItem = items.get(position);
                listener.onTechRemoveRequested(techListItem);
            }
        }

        private void onTimeStatusClicked(JaldaToAccess access, Context context, TechListItem techListItem, View view) {
            // Without edit access a click neither highlights nor notifies.
            if (access != null && access.isEditAllowed()) {
                highlightTimeStatus(context);
                if (listener != null) {
                    listener.onTechSelected(techListItem);
                }
            }
        }

        private void setTimeStatusColor(int color) {
            timeStatus.setTextColor(color);
        }

        /**
         * Используем анимацию в виде смены цвета срока действительности.
         */
        private void highlightTimeStatus(Context context) {
            // Primary text colour for the flash, secondary colour to restore afterwards.
            final int highlighted = ContextCompat.getColor(context, R.color.primary_text_color);
            final int defaultColor = ContextCompat.getColor(context, R.color.secondary_text_color);
            timeStatus.setTextColor(highlighted);
            // The reset is posted on the text view's own queue and runs 100 ms later; every reset
            // sets the same default colour, so repeated clicks end in the same state.
            timeStatus.postDelayed(() -> setTimeStatusColor(defaultColor), 100);
        }

        private void bindTimeIcon() {
            // Tinted with the accent colour; because bind calls this after bindTime, this icon
            // replaces the arrow that bindTime sets.
            final Drawable icon = BitmapUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent);
            setTimeIcon.setImageDrawable(icon);
        }

        private void bindName(CrewType crewType) {
            // A null or empty name leaves the text view as it was.
            if (!TextUtils.isEmpty(crewType.getName())) {
                techName.setText(crewType.getName());
            }
        }

        private void bindStatus(TechListItem item) {
            // The availability flag picks the status icon, its tint colour and the status text
            // together.
            if (item.available) {
                final Drawable techAvailableIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_tech_available, R.color.spec_tech_btn_default);
                techStatusIcon.setImageDrawable(techAvailableIcon);
                techStatus.setText(R.string.special_transport_create_order_tech_available);
            } else {
                final Drawable techUnavailableIcon = BitmapUtils.getTintedDrawable(R.drawable.ic_tech_unavailable, R.color.enabled_heart_color);
                techStatusIcon.setImageDrawable(techUnavailableIcon);
                techStatus.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        private void bindIcon(Context context, CrewType crewType) {
            // Cleared first so a recycled row does not show the previous type's image while the
            // new one loads.
            techIcon.setImageDrawable(null);
            if (crewType.getImageId() > 0) {
                // The type's icon number picks its image. Stays visible until the request listener hides it.
                loadProgress.setVisibility(View.VISIBLE);
                // With disk caching off, only Glide's memory cache can reuse the image, matched by
                // CrewTypeKey; a failed load falls back to the type's built-in icon.
                Glide.with(context)
                        .asBitmap()
                        .signature(new CrewTypeKey(crewType))
                        .load(CrewType.getImage(crewType.getImageId()))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(Crew.loadTypeIcon(crewType))
                        .listener(createImageListener(loadProgress))
                        .into(techIcon);
            } else {
                // Without an icon number any earlier request is cleared and the default icon is set directly.
                Glide.with(context).clear(techIcon);
                // Hides a spinner that an earlier load may have left visible in this recycled row.
                loadProgress.setVisibility(View.GONE);
                techIcon.setImageDrawable(Crew.loadTypeIcon(crewType));
            }
        }

        private void bindRemoveButton(int position) {
            // Access is read on every bind, so a settings change shows only after the row is bound
            // again.
            final JaldaToAccess access = Settings2.getInstance().getJaldaToAccess();
            final boolean isRemovalAvailable = access != null && access.isEditAllowed();
            removeButton.setVisibility(isRemovalAvailable? View.VISIBLE : View.GONE);
            // The listener is set even when the button is hidden; onRemoveClicked checks access
            // and the listener again before acting.
            removeButton.setOnClickListener(view -> onRemoveClicked(access, position, view));
        }

        private void bindTimeClick(TechListItem item, Context context) {
            final JaldaToAccess access = Settings2.getInstance().getJaldaToAccess();
            // The captured access is checked in onTimeStatusClicked, so without edit rights the
            // block can be tapped but does nothing.
            timeStatusClickable.setOnClickListener(view -> onTimeStatusClicked(access, context, item, view));
        }

        /**
         * Fills the validity block, which is shown only with edit access, from the entry's start
         * and finish times, each shifted by toLocalTime before formatting.
         */
        private void bindTime(TechListItem techListItem) {
            final JaldaToAccess access = Settings2.getInstance().getJaldaToAccess();
//            Если изменение сроков действительности у т.с. запрещено то скрываем весь блок.
            if (access == null || !access.isEditAllowed()) {
                timeStatus.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);
                timeStatus.setText(null);
            } else {
                setTimeIcon.setVisibility(View.VISIBLE);
                timeStatus.setVisibility(View.VISIBLE);
                setTimeIcon.setImageDrawable(BitmapUtils.getDrawable(R.drawable.ic_arrow_default_v));
                // Both bounds known: each is formatted and placed on its own line of
                // TIME_RANGE_FORMAT.
                if (techListItem.startTime != null && techListItem.finishTime != null) {
                    final String start = DateFormatter.format(toLocalTime(techListItem.startTime));
                    final String finish = DateFormatter.format(toLocalTime(techListItem.finishTime));
                    final String timeFormat = String.format(TIME_RANGE_FORMAT, start, finish);
                    timeStatus.setText(timeFormat);
                } else if (techListItem.startTime == null && techListItem.finishTime == null) {
                    // Neither bound set: a hint string is shown instead of a range.
                    timeStatus.setText(R.string.sp_trans_time_group_status_hint);
                } else {
                    // Exactly one bound is set from here on; clearing first means every early
                    // return below leaves no range from a reused row.
                    timeStatus.setText(null);
                    final ActiveOrder order = OrderManager.getInstance().getOrderInfo();
                    final WorkType workType = Settings2.getInstance().getWorkType();
                    // Without an order, a work type or an order date the text stays empty.
                    if (order == null || workType == null) {
                        return;
                    }
                    final Date orderDate = order.getOrderTime();
                    if (orderDate == null) {
                        return;
                    }
//                    Недостающую границу срока берём от времени заказа.
                    if (techListItem.startTime != null) {
                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTime(orderDate);
                        // Finish is the order time plus the work type's duration, e.g. an order at
                        // 09:00 with 8 hours gives 17:00, while the entry's own start is kept.
                        calendar.add(Calendar.HOUR, workType.getDurationHours());
                        final Date finishTime = calendar.getTime();

                        final String start = DateFormatter.format(toLocalTime(techListItem.startTime));
                        final String finish = DateFormatter.format(toLocalTime(finishTime));
                        final String timeFormat = String.format(TIME_RANGE_FORMAT, start, finish);
                        timeStatus.setText(timeFormat);
                    } else if (techListItem.finishTime != null) {
                        // Start falls back to the order time itself, paired with the entry's own
                        // finish.
                        final String start = DateFormatter.format(toLocalTime(orderDate));
                        final String finish = DateFormatter.format(toLocalTime(techListItem.finishTime));
                        final String timeFormat = String.format(TIME_RANGE_FORMAT, start, finish);
                        timeStatus.setText(timeFormat);
                    }
                }
            }
        }

        /**
         * Shows the divider under every row but the last; e.g. with 3 items, positions 0 and 1
         * show it and position 2 gets INVISIBLE, which keeps the space the divider takes.
         */
        private void bindDivider(int position) {
            if (items == null || items.size() <= 0) {
                return;
            }
            //скрытие разделителя для последнего элемента
            divider.setVisibility(position != items.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        }

        void bind(int position) {
            // A null entry or one without a crew type leaves every view of the row unchanged.
            final TechListItem techListItem = items.get(position);
            if (techListItem == null) {
                return;
            }
            // The application context, not the row's, is used for Glide and for colours.
            final Context context = TaxophoneApplication.instance();
            final CrewType crewType = techListItem.crewType;
            if (crewType == null) {
                return;
            }

            bindName(crewType);
            bindIcon(context, crewType);
            bindStatus(techListItem);
            bindTime(techListItem);
            bindRemoveButton(position);
            bindDivider(position);
            // Must run after bindTime, since the icon set last is the one shown.
            bindTimeIcon();
            bindTimeClick(techListItem, context);
        }
    }
}
