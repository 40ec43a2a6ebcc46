/*
 * Forwards location availability changes and batches of Android locations to a native peer,
 * passing the stored native id with every call into the external send methods.
 */
package ru.alneria.sdk.positioning

import android.location.Location
import ru.alneria.sdk.NativeProxy

class LocationChangeListener(private val nativeId: Long) : NativeProxy(nativeId) {
    private external fun sendAvailability(nativeId: Long, available: Boolean)
    private external fun sendLocations(nativeId: Long, locations: Array<Location>)

    fun onAvailabilityChanged(available: Boolean) {
        sendAvailability(nativeId, available)
    }

    fun onLocationChanged(locations: Array<Location>) {
        sendLocations(nativeId, locations)
    }
}
