package com.lansavio.data.finishing

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A corrupt file is replaced with empty preferences, so every finishing-model value falls back to
 * its default and reads do not fail.
 */
internal val finishingModelCorruptionHandler = ReplaceFileCorruptionHandler<Preferences> { _ ->
    emptyPreferences()
}

internal val Context.finishingModelDataStore by preferencesDataStore(
    name = "finishing_model",
    corruptionHandler = finishingModelCorruptionHandler
)
