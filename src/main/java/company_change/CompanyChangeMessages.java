package company_change;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** The texts of the company change question. */
public class CompanyChangeMessages {

    /** "The departure is served by newCompany, not currentCompany: switch?" */
    public static String format(String currentCompany, String newCompany) {
        return TaxophoneApplication.instance().getString(R.string.company_change_message, currentCompany, newCompany);
    }
}
