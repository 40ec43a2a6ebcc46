package ru.alneria.sdk;

import java.util.concurrent.Executor;

/**
 * Static accessors that only forward to DefaultExecutorKt; no state is kept in this class.
 */
public final class FutureKt {
    /**
     * Синтетический доступ к исполнителю по умолчанию.
     */
    public static final Executor access$getDefaultExecutor$p() {
        return DefaultExecutorKt.getDefaultExecutor();
    }

    /**
     * Синтетическая установка исполнителя по умолчанию.
     */
    public static final void access$setDefaultExecutor$p(Executor executor) {
        DefaultExecutorKt.setDefaultExecutor(executor);
    }
}
