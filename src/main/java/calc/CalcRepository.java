package calc;

import clients.ClientInfoProvider;
import io.reactivex.Single;

/**
 * Brings a client's account in line with the server after its payments changed.
 */
public class CalcRepository {
    private static final CalcRepository INSTANCE = new CalcRepository();

    public static CalcRepository getInstance() {
        return INSTANCE;
    }

    /** Reloads the clients; true when the client is still among them. */
    public Single<Boolean> syncClient(int clientId) {
        return ClientInfoProvider.getInstance().load()
                .andThen(Single.fromCallable(() -> ClientInfoProvider.getInstance().hasClient(clientId)));
    }
}
