package coroutines.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.internal.ScopeCoroutine

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.CompletedExceptionally

/**
 * Starts the block in the current thread without dispatching. The thread context of [completion]
 * is applied until the block first suspends or returns.
 */
public fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    // The completion is replaced before anything else, so every outcome below resumes
    // actualCompletion rather than completion.
    val actualCompletion = probeCoroutineCreated(completion)
    // Anything thrown synchronously, including by the context setup, is passed to the completion
    // as a failure instead of reaching the caller.
    val result: Any? = try {
        val context = completion.context
        val oldValue = updateThreadContext(context, null)
        // The finally block restores oldValue even if the block throws, so the calling thread does
        // not keep the coroutine's context.
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        return
    }

    // A suspended block resumes the completion itself later, so resuming it here would complete it
    // twice.
    if (result === COROUTINE_SUSPENDED)
        return // return if already suspended

    actualCompletion.resumeWith(Result.success(result as T))
}

/**
 * Runs [block] directly on [cont] and completes it with the result, or returns
 * [COROUTINE_SUSPENDED] if the block or its children have not finished yet.
 */
public fun <T, R> runBlockAndComplete(cont: ScopeCoroutine<in T>, receiver: R, block: suspend R.() -> T): Any? {
    val rv: Any? = try {
        block.startCoroutineUninterceptedOrReturn(receiver, cont)
    } catch (e: Throwable) {
        // A synchronous throw is wrapped in CompletedExceptionally so it goes through cont.makeCompletingOnce the same way a returned
        // value does.
        CompletedExceptionally(e)
    }

    if (rv === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }

    val state = cont.makeCompletingOnce(rv)
    // When makeCompletingOnce returns COMPLETING_WAITING_CHILDREN, the caller is told COROUTINE_SUSPENDED.
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }

    // A CompletedExceptionally state rethrows the exception it holds; any other state is unwrapped by unboxState.
    return if (state is CompletedExceptionally) throw state.cause else state.unboxState()
}

/**
 * Like [runBlockAndComplete], but a timeout raised for [cont] itself is not rethrown:
 * the block's own result is returned, or its own exception is thrown.
 */
public fun <T, R> runBlockAndCompleteSafely(cont: ScopeCoroutine<in T>, receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, cont)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }

    return cont.makeCompletingOnce(result).let { state ->
        if (state === COMPLETING_WAITING_CHILDREN) {
            COROUTINE_SUSPENDED
        } else {
            if (state !is CompletedExceptionally) {
                state.unboxState()
            } else {
                val point = state.cause
                // Only a TimeoutCancellationException whose coroutine is this very cont is absorbed; any other exception is
                // rethrown as is.
                if (point !is TimeoutCancellationException || point.coroutine !== cont) {
                    throw point
                } else {
                    // Here the block's own outcome wins: its own exception is thrown, otherwise
                    // its raw return value is returned without unboxState.
                    if (result is CompletedExceptionally) {
                        throw result.cause
                    } else {
                        result
                    }
                }
            }
        }
    }
}
