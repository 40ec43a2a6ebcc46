package coroutines.support

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.h_2

import kotlinx.coroutines.internal.c0_2
import kotlinx.coroutines.internal.x_2

import oa.c2_2
import oa.u2_2
import oa.z_2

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
    val actualCompletion = h_2.a(completion)
    // Anything thrown synchronously, including by the context setup, is passed to the completion
    // as a failure instead of reaching the caller.
    val result: Any? = try {
        val context = completion.context
        val oldValue = c0_2.c(context, null)
        // The finally block restores oldValue even if the block throws, so the calling thread does
        // not keep the coroutine's context.
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            c0_2.a(context, oldValue)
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
public fun <T, R> runBlockAndComplete(cont: x_2<in T>, receiver: R, block: suspend R.() -> T): Any? {
    val rv: Any? = try {
        block.startCoroutineUninterceptedOrReturn(receiver, cont)
    } catch (e: Throwable) {
        // A synchronous throw is wrapped in z_2 so it goes through cont.j0 the same way a returned
        // value does.
        z_2(e)
    }

    if (rv === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }

    val state = cont.j0(rv)
    // When j0 returns c2_2.b, the caller is told COROUTINE_SUSPENDED.
    if (state === c2_2.b) {
        return COROUTINE_SUSPENDED
    }

    // A z_2 state rethrows the exception it holds; any other state is unwrapped by c2_2.h.
    return if (state is z_2) throw state.a else c2_2.h(state)
}

/**
 * Like [runBlockAndComplete], but a timeout raised for [cont] itself is not rethrown:
 * the block's own result is returned, or its own exception is thrown.
 */
public fun <T, R> runBlockAndCompleteSafely(cont: x_2<in T>, receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, cont)
    } catch (e: Throwable) {
        z_2(e)
    }

    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }

    return cont.j0(result).let { state ->
        if (state === c2_2.b) {
            COROUTINE_SUSPENDED
        } else {
            if (state !is z_2) {
                c2_2.h(state)
            } else {
                val point = state.a
                // Only a u2_2 whose a is this very cont is absorbed; any other exception is
                // rethrown as is.
                if (point !is u2_2 || point.a !== cont) {
                    throw point
                } else {
                    // Here the block's own outcome wins: its own exception is thrown, otherwise
                    // its raw return value is returned without c2_2.h.
                    if (result is z_2) {
                        throw result.a
                    } else {
                        result
                    }
                }
            }
        }
    }
}
