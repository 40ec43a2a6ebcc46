package bonuses;

import android.icu.text.PluralRules;
import android.os.Build;

import java.util.Locale;

import clients.ClientInfoProvider;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

/**
 * Texts about the client's bonuses. A text whose wording depends on the amount holds its forms
 * split by "|": "one|other", or "one|few|many" for languages with three forms.
 */
public class BonusFormatter {

    /** The bonuses the client can spend now; 0 without client info. */
    public static double getAvailableBonuses() {
        ClientInfo info = ClientInfoProvider.getInstance().getClientInfo();
        return info != null ? info.getBonusAmount() : 0;
    }

    /** The form of the text that fits the amount, still to be formatted with it. */
    public static String getQuantityString(int textRes, double amount) {
        String[] forms = TaxophoneApplication.instance().getString(textRes).split("\\|");
        String keyword = Build.VERSION.SDK_INT >= 24
                ? PluralRules.forLocale(Locale.getDefault()).select(amount)
                : amount == 1 ? "one" : "other";
        int index = "one".equals(keyword) ? 0 : "few".equals(keyword) ? 1 : 2;
        return forms[Math.min(index, forms.length - 1)];
    }
}
