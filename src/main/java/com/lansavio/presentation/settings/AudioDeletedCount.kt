package com.lansavio.presentation.settings

import com.lansavio.domain.model.AppSettings

/** Audio deletions the retention plan would make for [age]. */
internal suspend fun SettingsViewModel.audioDeletedCount(
    stored: AppSettings,
    age: Int,
): Int = applyAudioRetention.plan(stored.audioCompressAfterDays, age).audioDeleted
