package com.lansavio.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app settings, read and written by [SettingsRepositoryImpl]. */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
