package observables;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each value set to the listeners subscribed at that time. */
public class OrderObservable<T> {
    public interface Listener<T> {
        void onChanged(T value);
    }

    private final List<Listener<T>> listeners = new CopyOnWriteArrayList<>();

    public void subscribe(Listener<T> listener) {
        listeners.add(listener);
    }

    public void emit(T value) {
        for (Listener<T> listener : listeners) listener.onChanged(value);
    }
}
