/*
 * Builds one account row from a layout and exposes its icon, title, subtitle and value views as
 * public fields, which callers fill in directly.
 */
package ru.zenrenix.taxophone.ui.balance_detail.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;

/** A row of an account: its icon, title, subtitle and balance. */
public class AccountItemView extends LinearLayout {
    public final ImageView iconImageView;
    public final TextView titleTextView;
    public final TextView subtitleTextView;
    public final TextView valueTextView;

    /**
     * The two-argument constructor is the one used when the view is inflated from XML.
     */
    public AccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is attached to this LinearLayout before the lookups, which find its children.
        LayoutInflater.from(context).inflate(R.layout.view_account_item, this, true);
        iconImageView = findViewById(R.id.account_item_icon);
        titleTextView = findViewById(R.id.account_item_title);
        subtitleTextView = findViewById(R.id.account_item_subtitle);
        valueTextView = findViewById(R.id.account_item_value);
    }
}
