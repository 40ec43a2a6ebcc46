/*
 * Lists cities in a RecyclerView and marks the session's current city with the accent text colour
 * and the active checkbox icon. Each bind reads the current city from SessionManager, so the
 * highlight follows the session at bind time. The title view, with the row position, is passed to
 * BaseAdapter's click handling.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.BitmapUtils;

import session.SessionManager;

import cities.City;

public class CityListAdapter extends BaseAdapter<CityListAdapter.CityViewHolder> {

    private List<City> cities = new ArrayList<>();

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_city, parent, false);
        return new CityViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        City city = cities.get(position);
        holder.bind(city, position);
    }

    @Override
    public int getItemCount() {
        // There is no null check here, so setCities needs a non-null list.
        return cities.size();
    }

    public void setCities(List<City> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    class CityViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ImageView iconView;

        CityViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_city_title);
            iconView = itemView.findViewById(R.id.item_city_icon);
        }

        void bind(City city, int position) {
            titleView.setText(city.getName());

            City currentCity = SessionManager.getInstance().getCurrentCity();

            Context context = TaxophoneApplication.instance();

            // Both branches set colour and icon because holders are reused; setting only the
            // active look would leave a recycled row highlighted.
            if (isSameCity(city, currentCity)) {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                iconView.setImageDrawable(BitmapUtils.getDrawable(R.drawable.icon_checkbox_active));
            } else {
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
                iconView.setImageResource(R.drawable.icon_chek_inactive);
            }

            attachClickListener(titleView, position);
        }

        /**
         * A null on either side never matches. A city flagged as the current location always
         * matches, whatever its name; otherwise names compare ignoring case, so "Kazan" and
         * "KAZAN" match.
         */
        private boolean isSameCity(City city, City currentCity) {
            if (city == null || currentCity == null) {
                return false;
            }

            if (city.isCurrentLocation()) {
                return true;
            }

            return currentCity.getName().equalsIgnoreCase(city.getName());
        }
    }
}
