package orderdata;

import android.text.TextUtils;

import com.google.gson.Gson;

import ordermodels.OrderModel;
import prefs.Preferences;
import ru.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;

/** Reads the contacts of a cached order. */
public class OrderContactsMapper {
    public ChatsLinks toChatsLinks(String key) {
        return new Gson().fromJson(Preferences.getInstance().getString(key), ChatsLinks.class);
    }

    /** The company's phone kept with the order, else the given one. */
    public String getOfficePhone(OrderModel order, String fallback) {
        return TextUtils.isEmpty(order.getOfficePhone()) ? fallback : order.getOfficePhone();
    }

    public String getDescription(OrderModel order) {
        return order.getDescription();
    }
}
