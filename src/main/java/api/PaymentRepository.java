/*
 * Sends the client's card operations as blocking JSON POSTs to named server methods. Every public
 * call goes through post, which builds a Retrofit service with the given call timeout, serialises
 * the body with Gson (an empty object when the body is null), sends the session id as X-Auth, and
 * returns the answer's data from the API helper's execute. The card methods shape the request
 * objects and pick members such as "cards", "card", "deleted" or "updated" out of the data,
 * mapping them to the payment models. The only shared state is the static Gson instance.
 */
package api;

import androidx.core.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardBinding;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentCard;
import session.SessionManager;

/**
 * The client's bank cards and payments on the server (each call at {@link TaxophoneApi#url}, signed
 * in by X-Auth); calls run on the calling thread.
 */
public final class PaymentRepository {
    /**
     * One Gson instance serves every call; Gson instances may be shared between threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * A single generic endpoint: the full URL is passed on each call, so the base URL only has to
     * satisfy Retrofit's builder.
     */
    interface Service {
        @POST
        Call<JsonObject> post(@Url String url, @Header("X-Auth") String auth, @Body JsonObject body);
    }

    private PaymentRepository() {
    }

    /** Posts the body to the server's method: the answer's data, or TaxophoneApi.ApiException. */
    public static JsonObject post(String method, Object body, long timeoutMillis) throws IOException {
        // A new client and Retrofit instance are built on each call, so each request carries its
        // own callTimeout, which covers the whole call from connecting to reading the body.
        Service service = new Retrofit.Builder().baseUrl(TaxophoneApi.serverUrl())
                .client(new OkHttpClient.Builder().callTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(Service.class);
        // getAsJsonObject requires the body to serialise to a JSON object; a body that becomes an
        // array or a primitive throws IllegalStateException.
        JsonElement json = body != null ? GSON.toJsonTree(body) : new JsonObject();
        return TaxophoneApi.execute(service.post(TaxophoneApi.url(method), SessionManager.getInstance().getSessionId(), json.getAsJsonObject()));
    }

    public static JsonObject post(String method, Object body) throws IOException {
        // The default whole-call timeout is 30 000 ms, i.e. 30 seconds.
        return post(method, body, 30000L);
    }

    public static <T> T post(String method, Object body, Class<T> type) throws IOException {
        // Maps the whole data object onto the given type.
        return GSON.fromJson(post(method, body), type);
    }

    private static JsonObject cardQuery(String accountId, boolean withAccounts) {
        JsonObject query = new JsonObject();
        query.addProperty("account_id", accountId);
        // Gson's addProperty stores a null string as JSON null, so the client's own-card queries
        // send "account_id": null.
        query.addProperty("with_accounts", withAccounts);
        return query;
    }

    private static List<PaymentCard> cards(JsonObject data) {
        // The TypeToken keeps the generic element type so Gson builds PaymentCard entries; a
        // missing "cards" member yields null rather than an empty list.
        return GSON.fromJson(data.get("cards"), new TypeToken<List<PaymentCard>>() { }.getType());
    }

    /**
     * The card the gate keeps, or the page where the bank authorises it; sberMode binds it for
     * SberPay, which returns to sberUrl.
     */
    public static CardBinding bindCard(CardForGate card, boolean sberMode, String sberUrl) throws IOException {
        JsonObject body = GSON.toJsonTree(card).getAsJsonObject();
        // The flag and the return URL are added alongside the card's own serialised fields in one
        // object.
        body.addProperty("sber_pay", sberMode);
        body.addProperty("return_url", sberUrl);
        JsonObject data = post("bindCard", body);
        // A "card" member means the card came back bound and is read as a PaymentCard; otherwise
        // the whole data object is read as a CardForGate. Both are returned as CardBinding, so
        // callers tell them apart by type.
        return data.has("card") ? GSON.fromJson(data.get("card"), PaymentCard.class) : GSON.fromJson(data, CardForGate.class);
    }

    public static PaymentCard addCard(CardForGate card, String phone) throws IOException {
        JsonObject body = GSON.toJsonTree(card).getAsJsonObject();
        body.addProperty("phone", phone);
        return GSON.fromJson(post("addCard", body).get("card"), PaymentCard.class);
    }

    /** The client's own cards (the dialog is the caller's). */
    public static List<PaymentCard> loadCards(boolean showDialog, boolean withAccounts) throws IOException {
        return cards(post("getCards", cardQuery(null, withAccounts)));
    }

    public static List<PaymentCard> loadAccountCards(boolean showDialog, String accountId, boolean withAccounts) throws IOException {
        return cards(post("getCards", cardQuery(accountId, withAccounts)));
    }

    /** The cards, and whether they differ in number from the cachedCount kept on the device. */
    public static Pair<List<PaymentCard>, Boolean> loadCardsWithTimeout(int cachedCount, long timeoutMillis) throws IOException {
        List<PaymentCard> cards = cards(post("getCards", cardQuery(null, false), timeoutMillis));
        // Only the counts are compared: with cachedCount 2, two cards give false even if they are
        // different cards, and three give true.
        return new Pair<>(cards, cards.size() != cachedCount);
    }

    public static Boolean removeCard(String cardId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("card_id", cardId);
        // The answer must carry a boolean "deleted"; without it get returns null and getAsBoolean
        // throws NullPointerException.
        return post("deleteCard", body).get("deleted").getAsBoolean();
    }

    /** Marks the card as paid through SberPay. */
    public static Boolean setCardFlag(String cardId, boolean sberCard) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("card_id", cardId);
        body.addProperty("sber_card", sberCard);
        // The answer must carry a boolean "updated", read the same way as "deleted" above.
        return post("setCardFlag", body).get("updated").getAsBoolean();
    }
}
