/*
 * Binds the child views of a TransporterInfoView by looking up each required view in a source view
 * by id and assigning it to the matching target field, checking the type where a TextView,
 * ImageView or ProgressBar is expected. unbind drops the reference to the target and nulls every
 * field it bound, and a second unbind throws IllegalStateException.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;

import butterknife.internal.Utils;

import ru.zenrenix.taxophone.R;

/**
 * Holds the target until unbind, after which the target's bound fields are null and must not be
 * used.
 */
public final class TransporterInfoView_ViewBinding implements Unbinder {
  private TransporterInfoView target;

  /**
   * Each lookup fails at once if a child is missing or of the wrong type, and the description
   * string names the field in that error.
   */
  public TransporterInfoView_ViewBinding(TransporterInfoView target, View source) {
    this.target = target;
    target.header = Utils.findRequiredViewAsType(source, R.id.transporter_header, "field 'header'", TextView.class);
    target.paymentDivider = Utils.findRequiredView(source, R.id.transporter_header_divider, "field 'paymentDivider'");
    target.driverInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_title, "field 'driverInfoTitle'", TextView.class);
    target.driverInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_driver_info_content, "field 'driverInfoContent'", TextView.class);
    target.driverInfoDivider = Utils.findRequiredView(source, R.id.transporter_driver_info_divider, "field 'driverInfoDivider'");
    target.partnerInfoTitle = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_title, "field 'partnerInfoTitle'", TextView.class);
    target.partnerInfoContent = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_content, "field 'partnerInfoContent'", TextView.class);
    target.partnerInfoDivider = Utils.findRequiredView(source, R.id.transporter_partner_info_divider, "field 'partnerInfoDivider'");
    target.offerContainerView = Utils.findRequiredView(source, R.id.transporter_partner_info_offer, "field 'offerContainerView'");
    target.offerDivider = Utils.findRequiredView(source, R.id.transporter_partner_info_offer_title_divider, "field 'offerDivider'");
    target.downloadOfferTextView = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_offer_title, "field 'downloadOfferTextView'", TextView.class);
    target.downloadOfferImageView = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_offer_icon, "field 'downloadOfferImageView'", ImageView.class);
    target.downloadOfferProgressBar = Utils.findRequiredViewAsType(source, R.id.transporter_partner_info_offer_progress, "field 'downloadOfferProgressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    TransporterInfoView target = this.target;
    // Nulling this.target before clearing makes any repeat call fail here instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled so the target no longer keeps the child views.
    target.header = null;
    target.paymentDivider = null;
    target.driverInfoTitle = null;
    target.driverInfoContent = null;
    target.driverInfoDivider = null;
    target.partnerInfoTitle = null;
    target.partnerInfoContent = null;
    target.partnerInfoDivider = null;
    target.offerContainerView = null;
    target.offerDivider = null;
    target.downloadOfferTextView = null;
    target.downloadOfferImageView = null;
    target.downloadOfferProgressBar = null;
  }
}
