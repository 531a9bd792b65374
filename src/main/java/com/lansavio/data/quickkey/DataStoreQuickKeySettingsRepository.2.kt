package com.lansavio.data.quickkey

import android.content.Context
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
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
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

@Singleton
class DataStoreQuickKeySettingsRepository @Inject constructor(
    @ApplicationContext private val context: Context,
) : QuickKeySettingsRepository {

    // These key names are the stored format; renaming one drops its saved value and the default
    // comes back.
    private val categoryId = stringPreferencesKey("quick_key_category_id")
    private val stopOnSecondPress = booleanPreferencesKey("quick_key_stop_on_second_press")
    private val language = stringPreferencesKey("quick_key_language")
    private val lastPressAtMs = longPreferencesKey("quick_key_last_press_at_ms")
    private val setUpByHand = booleanPreferencesKey("quick_key_set_up_by_hand")

    // Each field falls back on its own; lastPressAtMs stays null until recordPress has stored a
    // value.
    override fun observe(): Flow<QuickKeySettings> = context.quickKeyDataStore.data.map { prefs ->
        QuickKeySettings(
            categoryId = prefs[categoryId] ?: QuickKeySettings.DEFAULT_CATEGORY_ID,
            stopOnSecondPress = prefs[stopOnSecondPress] ?: QuickKeySettings.DEFAULT_STOP_ON_SECOND_PRESS,
            language = prefs[language]?.toLanguageOrDefault() ?: RecordingLanguage.ENGLISH_OR_GERMAN,
            lastPressAtMs = prefs[lastPressAtMs],
            setUpByHand = prefs[setUpByHand] ?: false,
        )
    }

    override suspend fun markSetUp() {
        context.quickKeyDataStore.edit { it[setUpByHand] = true }
    }

    override suspend fun setCategoryId(categoryId: String) {
        // The parameter shadows the key, hence this.categoryId. Callers must pass a non-blank id:
        // it is stored as given, and QuickKeySettings' init throws on every later read.
        context.quickKeyDataStore.edit { it[this.categoryId] = categoryId }
    }

    override suspend fun setStopOnSecondPress(stop: Boolean) {
        context.quickKeyDataStore.edit { it[stopOnSecondPress] = stop }
    }

    override suspend fun setLanguage(target: RecordingLanguage) {
        // The enum name is stored, so renaming a RecordingLanguage constant makes older values
        // read back as ENGLISH_OR_GERMAN.
        context.quickKeyDataStore.edit { it[language] = target.name }
    }

    override suspend fun recordPress(atMs: Long) {
        context.quickKeyDataStore.edit { it[lastPressAtMs] = atMs }
    }

    // valueOf throws on an unknown name; runCatching turns that into the default.
    private fun String.toLanguageOrDefault(): RecordingLanguage =
        runCatching { RecordingLanguage.valueOf(this) }.getOrDefault(RecordingLanguage.ENGLISH_OR_GERMAN)
}
