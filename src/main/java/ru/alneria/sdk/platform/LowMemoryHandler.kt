package ru.alneria.sdk.platform

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import ru.alneria.sdk.DGis
import ru.alneria.sdk.Global

/**
 * Asks the SDK to reduce its memory use when the system runs low on memory.
 */
class LowMemoryHandler : ComponentCallbacks2 {
    fun register(context: Context) {
        context.registerComponentCallbacks(this)
    }

    override fun onTrimMemory(level: Int) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) onLowMemory()
    }

    override fun onLowMemory() {
        Global.getSystemMemoryManager(DGis.context()).use { it.reduceMemoryUsage() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }
}
