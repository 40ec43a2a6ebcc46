/*
 * Fixed names for the screens, one string constant per screen, so that every logging call uses the
 * same spelling.
 */
package screens;

/** The names under which the screens are logged as shown (AddressSource.logScreen). */
public final class ScreenNames {
    /**
     * Values are lowercase words joined by underscores; each new screen needs a distinct value,
     * because two screens sharing a name would be logged as one.
     */
    public static final String MAIN = "main";
    public static final String SELECT_CITY = "select_city";
    public static final String SELECT_VTM = "select_vtm";
    public static final String AUTH = "auth";
    public static final String AGREEMENT = "agreement";
    public static final String TARIFFS = "tariffs";
    public static final String USER_INFO = "user_info";
    public static final String ACCOUNT_DELETE = "account_delete";
    public static final String FAMILY = "family";
    public static final String ADD_CARD = "add_card";
    public static final String SHARING = "sharing";
    public static final String FUNDS_FILLING = "funds_filling";
    public static final String CURRENT_ORDERS = "current_orders";
    public static final String ORDERS_HISTORY = "orders_history";
    public static final String MEDIA_VIEWER = "media_viewer";
    public static final String FINISH_ORDER = "finish_order";
    public static final String PRIVACY_POLICY = "privacy_policy";
    public static final String SELECT_LANG = "select_lang";
    public static final String GUIDES = "guides";

    /**
     * The class only holds constants, so the private constructor keeps it from being instantiated.
     */
    private ScreenNames() {
    }
}
