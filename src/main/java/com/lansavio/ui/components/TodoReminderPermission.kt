package com.lansavio.ui.components

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.lansavio.domain.usecase.todo.ReminderPrompt
import com.lansavio.domain.usecase.todo.ReminderPrompts
import com.lansavio.presentation.sessions.NotificationAsk
import com.lansavio.ui.R
import com.lansavio.ui.design.ConfirmSheet

/**
 * Reminders' notification-permission prompt, as a Composable. Returns the [ReminderPrompt] to
 * render (if any) and shows the [ConfirmSheet] when [mayAsk] lets it ask. [onAllowed] runs when
 * notifications turn on. Whether the prompt was already answered is kept by [NotificationAsk].
 */
@Composable
fun rememberReminderPrompt(hasReminders: Boolean, mayAsk: Boolean = true, onAllowed: () -> Unit = {}): ReminderPrompt {
    val context = LocalContext.current
    var notificationsOn by remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    // Previous value, to spot the off → on flip.
    var wasOn by remember { mutableStateOf(notificationsOn) }
    // Lets the effect below call the latest onAllowed without restarting when the caller passes a
    // new lambda.
    val allowed by rememberUpdatedState(onAllowed)
    // Runs onAllowed once notifications flip from off to on.
    LaunchedEffect(notificationsOn) {
        // wasOn starts equal to notificationsOn, so being already on at first composition never
        // counts as a flip.
        if (notificationsOn && !wasOn) allowed()
        wasOn = notificationsOn
    }

    var asked by remember { mutableStateOf(NotificationAsk.asked(context)) }
    // Keeps asked in sync when the flag is written from elsewhere; the listener is referenced from
    // onDispose, so it stays reachable while registered.
    DisposableEffect(context) {
        val prefs = NotificationAsk.preferences(context)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "asked") asked = NotificationAsk.asked(context)
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    // A permission request is in flight: no prompt is returned until it resolves.
    var requesting by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        requesting = false
        // Re-reads the enabled state instead of the granted result, since notifications can still
        // be off after a grant.
        notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    // Fresh state on mount and on every resume, so a switch flipped in system settings is reflected.
    LifecycleResumeEffect(context) {
        notificationsOn = NotificationManagerCompat.from(context).areNotificationsEnabled()
        onPauseOrDispose { }
    }

    val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.POST_NOTIFICATIONS
    } else {
        null
    }
    // False below API 33, where there is no runtime permission, and when it is already granted.
    val canAsk = permission != null &&
        ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
    val prompt = ReminderPrompts.decide(hasReminders, notificationsOn, canAsk, asked)

    // The permission null check also lets launcher.launch take a non-null value.
    if (prompt == ReminderPrompt.Ask && permission != null && mayAsk) {
        // Marks the prompt as answered without launching the system dialog.
        fun relinquish() {
            // Marked before launching, so the sheet does not return after a denial or process
            // death.
            NotificationAsk.markAsked(context)
            // Updated directly rather than waiting for the preference listener.
            asked = true
        }
        ConfirmSheet(
            title = stringResource(R.string.g_todo_notify_title),
            stringResource(R.string.g_todo_notify_body),
            confirmLabel = stringResource(R.string.g_todo_notify_allow),
            onConfirm = {
                relinquish()
                requesting = true
                launcher.launch(permission)
            },
            onDismiss = ::relinquish,
            dismissLabel = stringResource(R.string.g_todo_notify_later),
        )
    }

    // No prompt while a request is pending, nor an Ask prompt the caller may not show.
    return if (requesting || (prompt == ReminderPrompt.Ask && !mayAsk)) ReminderPrompt.None else prompt
}

/** Deep-links straight to this app's notification settings. */
fun openNotificationSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
    )
}
