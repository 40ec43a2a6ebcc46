package errors;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;

/** The backend does not know the sign-in sent in X-Auth (answer code 3). */
public class WrongAuthException extends TaxophoneApi.ApiException {
    public static final int CODE = 3;

    public WrongAuthException(String message) {
        super(CODE, message);
    }
}
