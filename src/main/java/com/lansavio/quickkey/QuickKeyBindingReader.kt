package com.lansavio.quickkey

import android.content.ContentResolver
import android.provider.Settings
import android.util.Log
import com.lansavio.domain.settings.KeyRead

/**
 * Reads what is bound to the physical quick key from the system settings. A read that is
 * denied, or a setting that doesn't exist, yields null.
 */
object QuickKeyBindingReader {
    private const val TAG = "LansavioQuickKey"
    private const val TAP_APP = "my_key_tap_app"
    private const val GESTURE = "double_tap_power_button_gesture"

    /**
     * An unset tap app reads as an empty string. Only a denied read gives null for it.
     */
    fun read(resolver: ContentResolver): KeyRead =
        KeyRead(
            readOrNull(TAP_APP) { Settings.System.getString(resolver, TAP_APP).orEmpty() },
            readOrNull(GESTURE) {
                // Throws SettingNotFoundException when the setting is absent, which becomes null
                // instead of a zero value.
                Settings.Secure.getInt(resolver, GESTURE)
            },
        )

    private fun <T> readOrNull(
        key: String,
        block: () -> T,
    ): T? =
        try {
            block()
        } catch (e: Settings.SettingNotFoundException) {
            null
        } catch (e: SecurityException) {
            Log.i(TAG, "Quick key setting $key can't be read")
            null
        }
}
