package clients;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import logging.AppLogger;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import session.SessionManager;

/**
 * The client accounts the signed-in user may order for (the backend's getClientInfo), and the one
 * the order is made for.
 */
public class ClientInfoProvider {
    private static final ClientInfoProvider instance = new ClientInfoProvider();

    private final List<ClientInfo> clients = new ArrayList<>();
    private ClientInfo currentClient;

    public static ClientInfoProvider getInstance() {
        return instance;
    }

    /** Loads the user's client; the current client stays when the answer holds it again. */
    public Completable load() {
        return Completable.fromAction(() -> {
            ClientInfo client = new Gson().fromJson(TaxophoneApi.execute(TaxophoneApi.service().getClientInfo(
                    TaxophoneApi.url("getClientInfo"), SessionManager.getInstance().getSessionId())), ClientInfo.class);
            synchronized (this) {
                clients.clear();
                clients.add(client);
                if (currentClient == null || !hasClient(currentClient.getId()) || currentClient.getId() == client.getId()) {
                    currentClient = client;
                }
            }
        });
    }

    /** Loads again in the background; a failure is logged and the old data kept. */
    public void refresh() {
        load().subscribeOn(Schedulers.io()).subscribe(() -> { }, AppLogger.getInstance()::logError);
    }

    public void reloadClients() {
        refresh();
    }

    public synchronized ClientInfo getClientInfo() {
        return currentClient;
    }

    /** The current client's e-mail, null for none. */
    public synchronized String getEmail() {
        return currentClient != null ? currentClient.getEmail() : null;
    }

    /** Loads the user's clients and emits them. */
    public Single<List<ClientInfo>> loadClientData() {
        return load().andThen(Single.fromCallable(this::getClients));
    }

    public ClientInfo getCurrentClient() {
        return getClientInfo();
    }

    /** The current client's id, 0 for none. */
    public synchronized int getCurrentClientId() {
        return currentClient != null ? currentClient.getId() : 0;
    }

    public synchronized List<ClientInfo> getClients() {
        return new ArrayList<>(clients);
    }

    /** The client of the list who pays for the family, null for none. */
    public synchronized ClientInfo getPayerClient() {
        for (ClientInfo client : clients) {
            if (client.isFamilyOwner()) {
                return client;
            }
        }
        return null;
    }

    /** The current client keeps a balance, so balances and top-ups are shown. */
    public synchronized boolean isFundsAllowed() {
        return currentClient != null && currentClient.hasFunds();
    }

    /** The user may order for more than one client. */
    public synchronized boolean isMultiClient() {
        return clients.size() > 1;
    }

    public synchronized void setCurrentClient(ClientInfo clientInfo) {
        currentClient = clientInfo;
    }

    public synchronized boolean hasClient(int clientId) {
        return getClient(clientId) != null;
    }

    public synchronized ClientInfo getClient(int clientId) {
        for (ClientInfo client : clients) {
            if (client.getId() == clientId) {
                return client;
            }
        }
        return null;
    }

    /** The client paying from the company account, or null. */
    public synchronized ClientInfo getClientByAccount(String accountId) {
        for (ClientInfo client : clients) {
            if (client.hasAccount() && client.getAccountId().equals(accountId)) {
                return client;
            }
        }
        return null;
    }
}
