/*
 * Reports whether power-saving mode is on, once at construction and again on each broadcast
 * received. On Huawei devices the initial check reads a system setting and falls back to
 * PowerManager when that setting is missing. A Huawei power-mode broadcast is read from its state
 * extra, and any other broadcast is answered from PowerManager.
 */
package ru.alneria.sdk.platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

class PowerSaveModeReceiver(
    private val applicationContext: Context,
    private val listener: BatteryChangedListener
) : BroadcastReceiver() {
    private val powerManager =
        applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

    init {
        checkPowerSaveMode()
    }

    private fun checkPowerSaveMode() {
        listener.onPowerSavingModeChanged(isPowerSaveMode())
    }

    private fun isPowerSaveMode(): Boolean {
        // The manufacturer check ignores case.
        return if (Build.MANUFACTURER.equals("huawei", true)) {
            isPowerSaveModeHuawei()
        } else {
            isPowerSaveModeAndroid()
        }
    }

    private fun isPowerSaveModeAndroid(): Boolean {
        return powerManager.isPowerSaveMode
    }

    private fun isPowerSaveModeHuawei(): Boolean {
        return try {
            // Only the value 4 counts as power saving. A missing setting falls back to
            // PowerManager.isPowerSaveMode.
            Settings.System.getInt(applicationContext.contentResolver, "SmartModeStatus") == 4
        } catch (e: Settings.SettingNotFoundException) {
            isPowerSaveModeAndroid()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action.equals("huawei.intent.action.POWER_MODE_CHANGED_ACTION")) {
            val extras = intent.extras!!

            // A Huawei broadcast without a state extra produces no callback. State 1 means on, and
            // any other value means off.
            if (extras.containsKey("state")) {
                val state = extras.getInt("state")
                listener.onPowerSavingModeChanged(state == 1)
            }
        } else {
            listener.onPowerSavingModeChanged(powerManager.isPowerSaveMode)
        }
    }
}
