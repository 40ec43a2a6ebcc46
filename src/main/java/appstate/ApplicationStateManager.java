/*
 * Keeps one app-wide BehaviorSubject of network availability, fed by setNetworkAvailable and
 * observed by screens.
 */
package appstate;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/** The app-wide state that screens observe: for now, whether the network is up. */
public class ApplicationStateManager {
    private static ApplicationStateManager instance;

    /**
     * A new subscriber gets the last value pushed at once, and nothing until the first
     * setNetworkAvailable call.
     */
    private final BehaviorSubject<Boolean> networkState = BehaviorSubject.create();

    public static synchronized ApplicationStateManager getInstance() {
        if (instance == null) instance = new ApplicationStateManager();
        return instance;
    }

    public Observable<Boolean> observeNetworkState() {
        return networkState;
    }

    public void setNetworkAvailable(boolean available) {
        networkState.onNext(available);
    }
}
