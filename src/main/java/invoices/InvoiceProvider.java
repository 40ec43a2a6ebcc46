package invoices;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import io.reactivex.Single;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.InvoiceRequest;
import session.SessionManager;

/** Invoices for topping up the balance (createInvoiceForPayment), sent to the client's e-mail. */
public class InvoiceProvider {
    private static final InvoiceProvider instance = new InvoiceProvider();

    /** The client has no e-mail to send the invoice to. */
    public static class NoEmailException extends Exception {
    }

    public static InvoiceProvider getInstance() {
        return instance;
    }

    /** True once the backend has made the invoice; NoEmailException without an e-mail. */
    public Single<Boolean> requestInvoice(InvoiceRequest request) {
        return Single.fromCallable(() -> {
            if (TextUtils.isEmpty(request.getEmail())) {
                throw new NoEmailException();
            }
            JsonObject body = new JsonObject();
            body.addProperty("email", request.getEmail());
            body.addProperty("sum", request.getAmount());
            TaxophoneApi.execute(TaxophoneApi.service().createInvoiceForPayment(TaxophoneApi.url("createInvoiceForPayment"),
                    SessionManager.getInstance().getSessionId(), body));
            return Boolean.TRUE;
        });
    }
}
