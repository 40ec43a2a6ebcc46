package viewstate;

/**
 * The screen a payment list is shown on: the main screen's payment page, the edit of a placed
 * order, or the payment of a finished ride.
 */
public enum ViewState {
    MAIN_SCREEN,
    ORDER_EDIT,
    FINISH_ORDER_SCREEN
}
