/*
 * Shows an outline pill button labelled with the reminders turn-on string, which starts the
 * activity that notificationSettingsIntent builds for this app's package name.
 */
package com.lansavio.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.lansavio.ui.R
import com.lansavio.ui.design.PillButton
import com.lansavio.ui.design.PillKind

@Composable
internal fun ReminderPillButton(context: Context) {
    val turnOn = stringResource(R.string.g_settings_reminders_turn_on)
    // Opens the system notification settings for this app.
    val onClick = remember(context) {
        {
            // The package name is read at click time from the remembered context.
            val packageName = context.packageName
            val intent = notificationSettingsIntent(packageName)
            context.startActivity(intent)
        }
    }
    PillButton(
        text = turnOn,
        onClick = onClick,
        kind = PillKind.Outline,
    )
}
