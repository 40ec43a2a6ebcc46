package ru.alneria.sdk.platform

/**
 * Receives the battery and power-saving state from BatteryBroadcastReceiver and
 * PowerSaveModeReceiver.
 */
interface BatteryChangedListener {
    fun onBatteryChargingStatusChanged(status: Int)
    fun onBatteryChargingStatusChanged(connected: Boolean, disconnected: Boolean)
    fun onBatteryModeChanged(status: Int, low: Boolean)
    fun onBatteryModeChanged(low: Boolean, ok: Boolean)
    fun onPowerSavingModeChanged(enabled: Boolean)
}
