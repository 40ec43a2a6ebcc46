package vtm;

/** The buttons of the network error dialog (BaseActivity.showNetworkErrorDialog). */
public interface SelectVtmView {
    void onNeutralButtonClick();

    void onCallButtonClick();

    void onCityOfferButtonClick();

    void onPositiveButtonClick();
}
