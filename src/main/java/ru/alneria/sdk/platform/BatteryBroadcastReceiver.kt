/*
 * Reports charging status and low-battery state to a listener. It reports once at construction
 * from the sticky battery-changed intent, then again on each broadcast received. The initial
 * report passes status and level, while onReceive passes flags derived from the intent action
 * through other overloads of the same listener methods.
 */
package ru.alneria.sdk.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

class BatteryBroadcastReceiver(
    applicationContext: Context,
    private val listener: BatteryChangedListener
) : BroadcastReceiver() {
    private val batteryManager =
        applicationContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    private val BATTERY_LOW_LEVEL = 15

    init {
        // Registering a null receiver only returns the current sticky intent without subscribing.
        // The !! makes construction throw if no intent comes back.
        val initialStatus = applicationContext.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )!!

        val status = initialStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)

        listener.onBatteryChargingStatusChanged(status)

        // Integer math turns the level into a percentage. For example, level 7 of scale 50 gives
        // 700 / 50 = 14, which is below 15 and is reported as low.
        val batteryLevel =
            initialStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
                    initialStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        listener.onBatteryModeChanged(status, batteryLevel < BATTERY_LOW_LEVEL)
    }

    override fun onReceive(context: Context, intent: Intent) {
        val batteryLow = intent.action.equals(Intent.ACTION_BATTERY_LOW)
        val batteryOk = intent.action.equals(Intent.ACTION_BATTERY_OKAY)
        val chargerConnected = intent.action.equals(Intent.ACTION_POWER_CONNECTED)
        val chargerDisconnected = intent.action.equals(Intent.ACTION_POWER_DISCONNECTED)

        listener.onBatteryChargingStatusChanged(chargerConnected, chargerDisconnected)
        listener.onBatteryModeChanged(batteryLow, batteryOk)
    }
}
