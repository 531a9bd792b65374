package com.lansavio.data.quickkey

import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lansavio.domain.model.RecordingLanguage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** Replaces a corrupt quick-key store with empty preferences. */
val quickKeyCorruptionHandler = ReplaceFileCorruptionHandler<Preferences> {
    // Returning empty preferences on corruption makes observe() fall back to every default instead
    // of failing the flow.
    emptyPreferences()
}

/**
 * DataStore allows one active instance per file, so "quick_key" must be opened only through this
 * delegate.
 */
private val Context.quickKeyDataStore by preferencesDataStore(
    name = "quick_key",
    corruptionHandler = quickKeyCorruptionHandler,
)

/**
 * [QuickKeySettingsRepository] backed by Jetpack DataStore (Preferences).
 *
 * ## Invariants
 * * `observe` maps a missing key to a default rather than emitting null. An install
 *   that has never written anything therefore already behaves like the default
 *   without having to be "initialized".
 */
@Singleton
public class DataStoreQuickKeySettingsRepository internal constructor(
    private val dataStore: DataStore<Preferences>,
) : QuickKeySettingsRepository {

    @Inject
    public constructor(@ApplicationContext context: Context) : this(context.quickKeyDataStore)

    override fun observe(): Flow<QuickKeySettings> = dataStore.data
        .catch { throwable ->
            // An unreadable file falls back to the defaults: an empty snapshot is
            // emitted rather than ending the stream.
            if (throwable is IOException) {
                Log.w(TAG, "Quick key settings unreadable, using the defaults", throwable)
                emit(emptyPreferences())
            } else {
                // Anything other than an IOException ends the flow with that error; only read
                // failures get the defaults.
                throw throwable
            }
        }
        .map { preferences ->
            val categoryId = preferences[Keys.CATEGORY_ID]
                ?.takeIf { it.isNotBlank() }
                ?: "voice-note"

            QuickKeySettings(
                categoryId = categoryId,
                stopOnSecondPress = preferences[Keys.STOP_ON_SECOND_PRESS] ?: true,
                language = RecordingLanguage.fromCode(preferences[Keys.LANGUAGE]),
                lastPressAtMs = preferences[Keys.LAST_PRESS_AT_MS],
                setUpByHand = preferences[Keys.SET_UP_BY_HAND] ?: false,
            )
        }

    override suspend fun setCategoryId(categoryId: String) {
        // Throws IllegalArgumentException before the store is touched, so a blank id never starts
        // an edit.
        require(categoryId.isNotBlank()) { "categoryId must not be blank" }
        dataStore.edit { it[Keys.CATEGORY_ID] = categoryId }
    }

    override suspend fun setStopOnSecondPress(stop: Boolean) {
        dataStore.edit { it[Keys.STOP_ON_SECOND_PRESS] = stop }
    }

    override suspend fun setLanguage(language: RecordingLanguage) {
        dataStore.edit { preferences ->
            val code = language.code
            if (code == null) {
                // Absence is the canonical "unspecified" representation.
                preferences.remove(Keys.LANGUAGE)
            } else {
                preferences[Keys.LANGUAGE] = code
            }
        }
    }

    override suspend fun recordPress(atMs: Long) {
        dataStore.edit { it[Keys.LAST_PRESS_AT_MS] = atMs }
    }

    override suspend fun markSetUp() {
        dataStore.edit { it[Keys.SET_UP_BY_HAND] = true }
    }

    /**
     * These name strings identify the stored values; renaming one leaves existing values unread,
     * and observe then falls back to the defaults.
     */
    private object Keys {
        val CATEGORY_ID = stringPreferencesKey("category_id")
        val STOP_ON_SECOND_PRESS = booleanPreferencesKey("stop_on_second_press")
        val LANGUAGE = stringPreferencesKey("language")
        val LAST_PRESS_AT_MS = longPreferencesKey("last_press_at_ms")

        // Only ever set to true, via [markSetUp]; never reset here.
        val SET_UP_BY_HAND = booleanPreferencesKey("set_up_by_hand")
    }

    private companion object {
        const val TAG: String = "LansavioQuickKey"
    }
}
