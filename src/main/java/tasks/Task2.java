package tasks;

import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import logging.AppLogger;

/** A deferred result, run when subscribed to. */
public final class Task2<T> {
    private final Single<T> single;

    private Task2(Single<T> single) {
        this.single = single;
    }

    public static <T> Task2<T> just(T value) {
        return new Task2<>(Single.just(value));
    }

    public static <T> Task2<T> fromCallable(Callable<? extends T> callable) {
        return new Task2<>(Single.fromCallable(callable));
    }

    public <R> Task2<R> map(Function<? super T, ? extends R> mapper) {
        return new Task2<>(single.map(mapper));
    }

    /** Runs it now on the calling thread; a failure (no such order) is logged. */
    public void run() {
        single.subscribe(value -> { }, AppLogger.getInstance()::logError);
    }
}
