package com.lansavio.presentation.settings

import com.lansavio.domain.model.AppSettings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Counts the audio deletions for [age] on the default dispatcher. */
internal suspend fun SettingsViewModel.chooseAudioDelete(
    stored: AppSettings,
    age: Int,
): Int = withContext(Dispatchers.Default) { audioDeletedCount(stored, age) }
