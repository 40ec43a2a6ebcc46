/*
 * Shows who carries an order: a header, a line for the car and driver, and the carrier company.
 * The views come from a layout and are bound into the package-private fields. show fills them for
 * each order and hides the whole view when there is no crew.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.crew.Crew;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** Who carries the order: the car and its driver, and the carrier company. */
public class TransporterInfoView extends BaseView {
    TextView header;
    View paymentDivider;
    TextView driverInfoTitle;
    TextView driverInfoContent;
    View driverInfoDivider;
    TextView partnerInfoTitle;
    TextView partnerInfoContent;
    View partnerInfoDivider;
    View offerContainerView;
    View offerDivider;
    TextView downloadOfferTextView;
    ImageView downloadOfferImageView;
    ProgressBar downloadOfferProgressBar;

    public TransporterInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_transporter_info_view, this, true);
        // The fields stay null until this binding runs, so it must come after the inflate call and
        // before the setText calls below.
        new TransporterInfoView_ViewBinding(this, this);
        driverInfoTitle.setText(R.string.transporter_driver_info_title);
        partnerInfoTitle.setText(R.string.transporter_partner_info_title);
        downloadOfferTextView.setText(R.string.transporter_offer_title);
    }

    /** The order's status title, its crew (none hides the view) and the company that serves it. */
    public void show(String title, Crew crew, String company) {
        // Visibility is set before the null return so that a crew shown earlier is hidden once
        // show gets none.
        setVisibility(crew != null ? VISIBLE : GONE);
        if (crew == null) return;
        header.setText(title);
        // Joined as model, colour and number, then a comma and the driver's name, as in "Model
        // Colour Number, Driver".
        driverInfoContent.setText(crew.getCarModel() + " " + crew.getFormattedCarColor() + " " + crew.getCarNumber() + ", " + crew.getDriverName());
        partnerInfoContent.setText(company);
        // A null or empty company hides the partner title, content and divider together.
        boolean partner = company != null && !company.isEmpty();
        partnerInfoTitle.setVisibility(partner ? VISIBLE : GONE);
        partnerInfoContent.setVisibility(partner ? VISIBLE : GONE);
        partnerInfoDivider.setVisibility(partner ? VISIBLE : GONE);
        // The offer block is hidden on every call, and nothing in show turns it back on.
        offerContainerView.setVisibility(GONE);
        offerDivider.setVisibility(GONE);
    }
}
