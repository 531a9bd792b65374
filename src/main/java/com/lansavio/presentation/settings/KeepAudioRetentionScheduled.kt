/*
 * Delegates to the view model's retentionScheduler by calling its scheduleDaily method.
 */
package com.lansavio.presentation.settings

internal fun SettingsViewModel.keepAudioRetentionScheduled() = retentionScheduler.scheduleDaily()
