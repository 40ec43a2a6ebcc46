/*
 * Executor that runs each submitted Runnable later on the main thread by posting it to a
 * main-looper Handler.
 */
package ru.alneria.sdk.platform

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

class UiThreadExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(r: Runnable) {
        handler.post(r)
    }
}
