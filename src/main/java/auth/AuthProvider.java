package auth;

import com.google.gson.JsonObject;

import clients.ClientInfoProvider;
import company.Company;
import errors.WrongAuthException;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import session.SessionManager;

/**
 * Sign-in by phone against the backend: a code is sent (startAuth), checked (finishAuth), and the
 * session it opens is kept in SessionManager as the token sent in X-Auth. Calls run on the
 * caller's thread; callers choose the schedulers.
 */
public class AuthProvider {
    private static final AuthProvider instance = new AuthProvider();

    private boolean sessionExpired;
    /** The client put off the permission requests that follow the sign-in. */
    private boolean permissionRequestPostponed;

    public static AuthProvider getInstance() {
        return instance;
    }

    public boolean isAuthorized() {
        return SessionManager.getInstance().getSessionId() != null;
    }

    /** True when the backend dropped the kept sign-in at the last check. */
    public boolean isSessionExpired() {
        return sessionExpired;
    }

    public boolean isPermissionRequestPostponed() {
        return permissionRequestPostponed;
    }

    /** Asks the backend to send a sign-in code to the phone. */
    public Completable startAuth(String phone) {
        return Completable.fromAction(() -> TaxophoneApi.execute(TaxophoneApi.service()
                .startAuth(TaxophoneApi.url("startAuth"), null, phone)));
    }

    /** Checks the code; on success keeps the opened session's token (a wrong code: ApiException). */
    public Completable finishAuth(String phone, String code, String email) {
        return Completable.fromAction(() -> {
            JsonObject data = TaxophoneApi.execute(TaxophoneApi.service().finishAuth(TaxophoneApi.url("finishAuth"),
                    TaxophoneApplication.instance().getPackageName(), phone, code, email, email != null));
            sessionExpired = false;
            SessionManager.getInstance().setSessionId(data.get("session_id").getAsString());
        });
    }

    /** Saves the signed-in client's e-mail. */
    public Completable updateEmail(String email) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        Company company = SessionManager.getInstance().getCurrentCompany();
        return Completable.fromAction(() -> TaxophoneApi.execute(TaxophoneApi.service().updateClientInfo(
                TaxophoneApi.url("updateClientInfo"), SessionManager.getInstance().getSessionId(),
                company == null ? null : String.valueOf(company.getId()), body)));
    }

    /**
     * True when signed in and the backend still knows the session (checkAuth); a session it
     * dropped is forgotten and marked expired.
     */
    public Single<Boolean> checkAuthorization() {
        return Single.fromCallable(() -> {
            String token = SessionManager.getInstance().getSessionId();
            if (token == null) return false;
            try {
                TaxophoneApi.execute(TaxophoneApi.service().checkAuth(TaxophoneApi.url("checkAuth"), token,
                        TaxophoneApplication.instance().getPackageName(), null));
                return true;
            } catch (WrongAuthException e) {
                sessionExpired = true;
                SessionManager.getInstance().setSessionId(null);
                return false;
            }
        });
    }

    /** Loads the signed-in client (getClientInfo) and emits it. */
    public Observable<ClientInfo> loadProfile() {
        return ClientInfoProvider.getInstance().load()
                .andThen(Observable.fromCallable(() -> ClientInfoProvider.getInstance().getClientInfo()));
    }
}
