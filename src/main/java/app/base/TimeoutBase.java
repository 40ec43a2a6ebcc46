/*
 * Gives subclasses the connection-check timeout, read from an integer application resource on each
 * call.
 */
package app.base;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public abstract class TimeoutBase {

    protected int connectionTimeout() {
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }
}
