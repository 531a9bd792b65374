/*
 * Persists the app's settings in a Jetpack preferences DataStore and rebuilds them as AppSettings
 * objects. getSettings maps every emission of the store into a fresh AppSettings. Missing keys
 * take the AppSettings() defaults, the four system prompts come from ResourceProvider, and range
 * or enum checks turn unknown stored values into fallbacks. updateSettings writes most fields back
 * in one edit and stamps two revision markers, which the read side uses to tell values left by
 * earlier builds from values the user chose. Home category, home language, the memory-constrained
 * flag and the character threshold have their own setters and are never written by updateSettings.
 */
package com.lansavio.data.repository

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lansavio.domain.model.AppSettings
import com.lansavio.domain.model.InsightStrategy
import com.lansavio.domain.model.LlmModelVariant
import com.lansavio.domain.model.MicSource
import com.lansavio.domain.model.NotesLanguage
import com.lansavio.domain.model.RecordingLanguage
import com.lansavio.domain.model.SpeechModelId
import com.lansavio.domain.model.ThemeMode
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.repository.SettingsRepository
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The only mutable state an instance holds is the log latch below; every setting lives in the
 * store reached through context.dataStore.
 */
class SettingsRepositoryImpl
    @Inject
    constructor(
        private val context: Context,
        private val resourceProvider: ResourceProvider,
    ) : SettingsRepository {
        /**
         * Warn once per repository instance when a stored microphone input left the
         * offered set and was substituted — see [MicSource.offered]. Re-checked on
         * every settings read, so the latch keeps the log line to once.
         */
        private val micSourceMigrationLogged = AtomicBoolean(false)

        // Returns a cold Flow, and each emission of the store rebuilds the whole AppSettings. That
        // means the resource prompts are read again and the microphone check runs again on every
        // emission, not only once.
        override fun getSettings() =
            context.dataStore.data.map { preferences ->
                val defaults = AppSettings()
                // Each field falls back on its own: a missing or rejected key takes its value from
                // defaults, so one bad entry never resets the others. For example, a stored long
                // meeting interval of 7 is not 3, 5 or 10 and reads as the default, and a blank
                // home category id also reads as the default.
                AppSettings(
                    simpleListeningIntervalSeconds =
                        preferences[Keys.SIMPLE_LISTENING_INTERVAL]
                            ?: defaults.simpleListeningIntervalSeconds,
                    shortMeetingIntervalSeconds =
                        preferences[Keys.SHORT_MEETING_INTERVAL]
                            ?: defaults.shortMeetingIntervalSeconds,
                    longMeetingIntervalMinutes =
                        preferences[Keys.LONG_MEETING_INTERVAL]
                            ?.takeIf { it in listOf(3, 5, 10) }
                            ?: defaults.longMeetingIntervalMinutes,
                    translationIntervalSeconds =
                        preferences[Keys.TRANSLATION_INTERVAL]
                            ?: defaults.translationIntervalSeconds,
                    simpleListeningSystemPrompt = resourceProvider.getSimpleListeningPrompt(),
                    shortMeetingSystemPrompt = resourceProvider.getShortMeetingPrompt(),
                    longMeetingSystemPrompt = resourceProvider.getLongMeetingPrompt(),
                    translationSystemPrompt = resourceProvider.getTranslationPrompt(),
                    translationTargetLanguage =
                        preferences[Keys.TRANSLATION_TARGET_LANGUAGE]
                            ?: defaults.translationTargetLanguage,
                    notesLanguage =
                        NotesLanguage.fromName(preferences[Keys.NOTES_LANGUAGE]),
                    homeCategoryId =
                        preferences[Keys.HOME_CATEGORY_ID]
                            ?.takeIf { it.isNotBlank() }
                            ?: defaults.homeCategoryId,
                    homeLanguage =
                        RecordingLanguage.fromCode(preferences[Keys.HOME_LANGUAGE]),
                    llmModelPath = preferences[Keys.LLM_MODEL_PATH] ?: defaults.llmModelPath,
                    llmEnabled = preferences[Keys.AUTO_START_LLM] ?: defaults.llmEnabled,
                    themeMode =
                        try {
                            // A missing key parses as SYSTEM; a stored name that no longer matches
                            // a ThemeMode constant makes valueOf throw IllegalArgumentException.
                            ThemeMode.valueOf(preferences[Keys.THEME_MODE] ?: "SYSTEM")
                        } catch (_: IllegalArgumentException) {
                            // A rejected name falls back to the AppSettings default, while a
                            // missing key is fixed to SYSTEM above.
                            defaults.themeMode
                        },
                    vibrateOnStartStop =
                        preferences[Keys.VIBRATE_ON_START_STOP]
                            ?: defaults.vibrateOnStartStop,
                    keepScreenOnWhileRecording =
                        keepScreenOn(preferences, defaults.keepScreenOnWhileRecording),
                    keepAudio = preferences[Keys.KEEP_AUDIO] ?: defaults.keepAudio,
                    audioCompressAfterDays =
                        days(
                            preferences[Keys.AUDIO_COMPRESS_AFTER_DAYS],
                            AppSettings.AUDIO_COMPRESS_CHOICES,
                        ),
                    audioDeleteAfterDays =
                        days(
                            preferences[Keys.AUDIO_DELETE_AFTER_DAYS],
                            AppSettings.AUDIO_DELETE_CHOICES,
                        ),
                    savePlace = preferences[Keys.SAVE_PLACE] ?: defaults.savePlace,
                    vadMinSilenceDuration =
                        vadValue(
                            preferences,
                            Keys.VAD_MIN_SILENCE_DURATION,
                            OLD_VAD_MIN_SILENCE_DURATION,
                            defaults.vadMinSilenceDuration,
                        ),
                    vadMaxSpeechDuration =
                        vadValue(
                            preferences,
                            Keys.VAD_MAX_SPEECH_DURATION,
                            OLD_VAD_MAX_SPEECH_DURATION,
                            defaults.vadMaxSpeechDuration,
                        ),
                    vadThreshold =
                        vadValue(
                            preferences,
                            Keys.VAD_THRESHOLD,
                            OLD_VAD_THRESHOLD,
                            defaults.vadThreshold,
                        ),
                    micSource =
                        preferences[Keys.MIC_SOURCE]
                            ?.let { stored -> MicSource.entries.find { it.name == stored } }
                            ?.let(::offeredMicSource)
                            ?: defaults.micSource,
                    transcribeAfterStop =
                        SpeechModelId.fromId(preferences[Keys.TRANSCRIBE_AFTER_STOP]),
                    llmModelVariant =
                        try {
                            // Same pattern as the theme, but both the missing case and a stored
                            // name with no matching LlmModelVariant resolve to Q8_0 instead of to
                            // defaults.
                            LlmModelVariant.valueOf(preferences[Keys.LLM_MODEL_VARIANT] ?: "Q8_0")
                        } catch (_: IllegalArgumentException) {
                            LlmModelVariant.Q8_0
                        },
                    memoryConstrainedDetected =
                        preferences[Keys.MEMORY_CONSTRAINED_DETECTED]
                            ?: defaults.memoryConstrainedDetected,
                    conservativeThreadsCharThreshold =
                        preferences[Keys.CONSERVATIVE_THREADS_CHAR_THRESHOLD]
                            ?: defaults.conservativeThreadsCharThreshold,
                    simpleListeningDefaultStrategy =
                        parseStrategy(
                            preferences[Keys.SIMPLE_LISTENING_DEFAULT_STRATEGY],
                            InsightStrategy.REAL_TIME,
                        ),
                    shortMeetingDefaultStrategy =
                        parseStrategy(
                            preferences[Keys.SHORT_MEETING_DEFAULT_STRATEGY],
                            InsightStrategy.REAL_TIME,
                        ),
                    longMeetingDefaultStrategy =
                        parseStrategy(
                            preferences[Keys.LONG_MEETING_DEFAULT_STRATEGY],
                            InsightStrategy.REAL_TIME,
                        ),
                    translationDefaultStrategy =
                        parseStrategy(
                            preferences[Keys.TRANSLATION_DEFAULT_STRATEGY],
                            InsightStrategy.REAL_TIME,
                        ),
                )
            }

        /**
         * Decodes a stored [InsightStrategy] by name, falling back to [fallback]
         * when the preference is missing or the stored value is no longer a
         * valid enum constant.
         */
        @Suppress("SwallowedException")
        internal fun parseStrategy(
            stored: String?,
            fallback: InsightStrategy,
        ): InsightStrategy =
            try {
                // valueOf throws for a stored name with no matching constant, for example a
                // strategy renamed after it was saved, and the catch turns that into fallback;
                // every caller above passes REAL_TIME.
                stored?.let { InsightStrategy.valueOf(it) } ?: fallback
            } catch (_: IllegalArgumentException) {
                fallback
            }

        /**
         * Reads a stored VAD value. A value equal to [staleDefault] that was
         * stored while the [Keys.VAD_DEFAULTS] marker was absent counts as never
         * customized and resolves to [default]; any other stored value is kept.
         */
        private fun vadValue(
            preferences: Preferences,
            key: Preferences.Key<Float>,
            staleDefault: Float,
            default: Float,
        ): Float {
            // A missing key goes straight to default whatever the marker says, so the migration
            // only ever affects values that were actually stored.
            val stored = preferences[key] ?: return default
            // Only the marker's presence is checked; its stored revision number is never compared.
            val migrated = preferences[Keys.VAD_DEFAULTS] != null
            // Example for the threshold: a stored 0.5 with no vad_defaults key reads as
            // defaults.vadThreshold. After any updateSettings call the marker exists, so the same
            // 0.5 is kept as a user choice, and a stored 0.6 is kept either way.
            return if (!migrated && stored == staleDefault) default else stored
        }

        // Same migration as vadValue for the keep-screen-on flag, keyed on RECORDING_DEFAULTS. A
        // stored true is always kept, and a stored false with no marker reads as default. Once
        // updateSettings has written the marker, a stored false is kept too.
        private fun keepScreenOn(
            preferences: Preferences,
            default: Boolean,
        ): Boolean {
            val stored = preferences[Keys.KEEP_SCREEN_ON_WHILE_RECORDING] ?: return default
            val migrated = preferences[Keys.RECORDING_DEFAULTS] != null
            return if (!migrated && !stored) default else stored
        }

        // Returns whatever MicSource.offered gives for the decoded source. The stored preference
        // is left unchanged here, so the substitution repeats on every read.
        private fun offeredMicSource(stored: MicSource): MicSource {
            val offered = MicSource.offered(stored)
            // compareAndSet flips the latch for only one caller, so even concurrent collectors log
            // at most once per instance; a source that is still offered never touches the latch.
            if (offered != stored && micSourceMigrationLogged.compareAndSet(false, true)) {
                Log.i(TAG, "Microphone input ${stored.name} is no longer offered: recordings use ${offered.name}")
            }
            return offered
        }

        private companion object {
            /**
             * Tag for the android.util.Log line written by offeredMicSource.
             */
            const val TAG = "LansavioSettings"

            /** Written with every save to [Keys.VAD_DEFAULTS]. */
            const val VAD_DEFAULTS_REVISION = 2

            /**
             * Old app defaults that are treated as "never customized" while
             * [Keys.VAD_DEFAULTS] is absent and replaced with the current defaults.
             */
            const val OLD_VAD_MIN_SILENCE_DURATION = 0.5f
            const val OLD_VAD_MAX_SPEECH_DURATION = 10f
            const val OLD_VAD_THRESHOLD = 0.5f

            /** Written with every save to [Keys.RECORDING_DEFAULTS]. */
            const val RECORDING_DEFAULTS_REVISION = 1
            const val OLD_KEEP_SCREEN_ON = false

            /** Stored days: the "never" setting is persisted as 0. */
            const val NEVER_DAYS = 0
        }

        // The key strings are the stored identity of each setting: renaming one leaves values
        // already saved under the old name unread, and reads fall back to defaults.
        private object Keys {
            val SIMPLE_LISTENING_INTERVAL =
                intPreferencesKey("simple_listening_interval_seconds")
            val SHORT_MEETING_INTERVAL =
                intPreferencesKey("short_meeting_interval_seconds")
            val LONG_MEETING_INTERVAL =
                intPreferencesKey("long_meeting_interval_minutes")
            val TRANSLATION_INTERVAL =
                intPreferencesKey("translation_interval_seconds")

            /**
             * Prompt keys of earlier builds. The prompts now come from resources;
             * their keys are still cleared on every save.
             */
            val OLD_PROMPTS =
                listOf(
                    stringPreferencesKey("simple_listening_system_prompt"),
                    stringPreferencesKey("short_meeting_system_prompt"),
                    stringPreferencesKey("long_meeting_system_prompt"),
                    stringPreferencesKey("translation_system_prompt"),
                )
            val TRANSLATION_TARGET_LANGUAGE =
                stringPreferencesKey("translation_target_language")
            val NOTES_LANGUAGE = stringPreferencesKey("notes_language")
            val HOME_CATEGORY_ID = stringPreferencesKey("home_category_id")
            val HOME_LANGUAGE = stringPreferencesKey("home_language")
            val LLM_MODEL_PATH = stringPreferencesKey("llm_model_path")
            val AUTO_START_LLM = booleanPreferencesKey("auto_start_llm")
            val THEME_MODE = stringPreferencesKey("theme_mode")
            val VIBRATE_ON_START_STOP = booleanPreferencesKey("vibrate_on_start_stop")
            val KEEP_SCREEN_ON_WHILE_RECORDING =
                booleanPreferencesKey("keep_screen_on_while_recording")

            /**
             * Marker for the one-time keep-screen-on default migration: a stored
             * off value without it is replaced with the current default.
             */
            val RECORDING_DEFAULTS: Preferences.Key<Int> = intPreferencesKey("recording_defaults")
            val KEEP_AUDIO = booleanPreferencesKey("keep_audio")

            /** Stored days; "never" (null) is written as [NEVER_DAYS] (see [days]). */
            val AUDIO_COMPRESS_AFTER_DAYS =
                intPreferencesKey("audio_compress_after_days")
            val AUDIO_DELETE_AFTER_DAYS =
                intPreferencesKey("audio_delete_after_days")
            val SAVE_PLACE = booleanPreferencesKey("save_place")
            val VAD_MIN_SILENCE_DURATION = floatPreferencesKey("vad_min_silence_duration")
            val VAD_MAX_SPEECH_DURATION = floatPreferencesKey("vad_max_speech_duration")
            val VAD_THRESHOLD = floatPreferencesKey("vad_threshold")

            /**
             * Marker for the one-time VAD-default migration, written on every save;
             * absent means an earlier build wrote the values, which are then
             * re-resolved to the new defaults.
             */
            val VAD_DEFAULTS = intPreferencesKey("vad_defaults")
            val MIC_SOURCE = stringPreferencesKey("mic_source")
            /**
             * Holds SpeechModelId.id rather than an enum name; updateSettings removes the key when
             * no model is chosen.
             */
            val TRANSCRIBE_AFTER_STOP = stringPreferencesKey("transcribe_after_stop")

            /** Default insight strategy of each mode. */
            val SIMPLE_LISTENING_DEFAULT_STRATEGY = stringPreferencesKey("simple_listening_default_strategy")
            val SHORT_MEETING_DEFAULT_STRATEGY = stringPreferencesKey("short_meeting_default_strategy")
            val LONG_MEETING_DEFAULT_STRATEGY = stringPreferencesKey("long_meeting_default_strategy")
            val TRANSLATION_DEFAULT_STRATEGY = stringPreferencesKey("translation_default_strategy")
            /**
             * Holds the LlmModelVariant constant name.
             */
            val LLM_MODEL_VARIANT = stringPreferencesKey("llm_model_variant")
            val MEMORY_CONSTRAINED_DETECTED = booleanPreferencesKey("memory_constrained_detected")
            /**
             * Written only by lowerConservativeThreadsCharThreshold; while the key is absent,
             * reads fall back to the AppSettings default.
             */
            val CONSERVATIVE_THREADS_CHAR_THRESHOLD =
                intPreferencesKey("conservative_threads_char_threshold")
        }

        /**
         * Stored days, accepted only when they are one of [choices] and not the
         * [NEVER_DAYS] sentinel; anything else reads as null ("never").
         */
        internal fun days(
            stored: Int?,
            choices: List<Int?>,
        ): Int? = stored?.takeIf { it != NEVER_DAYS && it in choices }

        // Everything goes into one DataStore edit, so collectors of getSettings see either none or
        // all of these changes. Home category, home language, the memory flag and the threshold
        // are not touched, so saving an AppSettings never overwrites them.
        override suspend fun updateSettings(settings: AppSettings) {
            context.dataStore.edit { preferences ->
                preferences[Keys.SIMPLE_LISTENING_INTERVAL] =
                    settings.simpleListeningIntervalSeconds
                preferences[Keys.SHORT_MEETING_INTERVAL] =
                    settings.shortMeetingIntervalSeconds
                // Written as given, but the read side accepts only 3, 5 or 10, so any other value
                // saved here reads back as the default.
                preferences[Keys.LONG_MEETING_INTERVAL] = settings.longMeetingIntervalMinutes
                preferences[Keys.TRANSLATION_INTERVAL] = settings.translationIntervalSeconds
                // The prompts come from resources; drop any stored by earlier builds.
                Keys.OLD_PROMPTS.forEach { preferences.remove(it) }
                preferences[Keys.TRANSLATION_TARGET_LANGUAGE] =
                    settings.translationTargetLanguage
                // Stored by constant name and read back through NotesLanguage.fromName.
                preferences[Keys.NOTES_LANGUAGE] = settings.notesLanguage.name
                // A blank path is skipped rather than stored, which leaves any earlier path in
                // place; clearLlmModelPath is the call that removes it.
                if (settings.llmModelPath.isNotBlank()) {
                    preferences[Keys.LLM_MODEL_PATH] = settings.llmModelPath
                }
                preferences[Keys.AUTO_START_LLM] = settings.llmEnabled
                preferences[Keys.THEME_MODE] = settings.themeMode.name
                preferences[Keys.KEEP_AUDIO] = settings.keepAudio
                preferences[Keys.VIBRATE_ON_START_STOP] = settings.vibrateOnStartStop
                preferences[Keys.KEEP_SCREEN_ON_WHILE_RECORDING] = settings.keepScreenOnWhileRecording
                // Writing the marker on every save makes the stored flag count as a user choice
                // from now on, including false.
                preferences[Keys.RECORDING_DEFAULTS] = RECORDING_DEFAULTS_REVISION
                preferences[Keys.SAVE_PLACE] = settings.savePlace
                // Null ("never") is stored as 0. On read, days turns 0, and any value missing from
                // the choice list, back into null. Example: saving 30 stores 30, which reads back
                // as 30 only if AUDIO_COMPRESS_CHOICES contains 30. Saving null stores 0, which
                // reads back as null.
                preferences[Keys.AUDIO_COMPRESS_AFTER_DAYS] = settings.audioCompressAfterDays ?: NEVER_DAYS
                preferences[Keys.AUDIO_DELETE_AFTER_DAYS] = settings.audioDeleteAfterDays ?: NEVER_DAYS
                preferences[Keys.VAD_MIN_SILENCE_DURATION] = settings.vadMinSilenceDuration
                preferences[Keys.VAD_MAX_SPEECH_DURATION] = settings.vadMaxSpeechDuration
                preferences[Keys.VAD_THRESHOLD] = settings.vadThreshold
                // From this save on, vadValue keeps stored values even when they equal the old
                // defaults.
                preferences[Keys.VAD_DEFAULTS] = VAD_DEFAULTS_REVISION
                // Stores the source the settings hold; if it is not offered, the next read maps it
                // again through offeredMicSource.
                preferences[Keys.MIC_SOURCE] = settings.micSource.name
                // For a chosen model the let block returns Unit, which is not null, so remove runs
                // only when transcribeAfterStop is null.
                settings.transcribeAfterStop?.let {
                    preferences[Keys.TRANSCRIBE_AFTER_STOP] = it.id
                } ?: preferences.remove(Keys.TRANSCRIBE_AFTER_STOP)
                // Enums here are stored by constant name, so renaming a constant makes previously
                // saved values take their fallback on read.
                preferences[Keys.LLM_MODEL_VARIANT] = settings.llmModelVariant.name
                preferences[Keys.SIMPLE_LISTENING_DEFAULT_STRATEGY] = settings.simpleListeningDefaultStrategy.name
                preferences[Keys.SHORT_MEETING_DEFAULT_STRATEGY] = settings.shortMeetingDefaultStrategy.name
                preferences[Keys.LONG_MEETING_DEFAULT_STRATEGY] = settings.longMeetingDefaultStrategy.name
                preferences[Keys.TRANSLATION_DEFAULT_STRATEGY] = settings.translationDefaultStrategy.name
            }
        }

        override suspend fun setHomeCategoryId(id: String) {
            // Stored as given, even blank, though a blank id reads back as the default.
            context.dataStore.edit { it[Keys.HOME_CATEGORY_ID] = id }
        }

        override suspend fun setHomeLanguage(language: RecordingLanguage) {
            // A language without a code removes the key, so the next read passes null to
            // RecordingLanguage.fromCode.
            context.dataStore.edit { preferences ->
                language.code?.let { preferences[Keys.HOME_LANGUAGE] = it }
                    ?: preferences.remove(Keys.HOME_LANGUAGE)
            }
        }

        override suspend fun setMemoryConstrainedDetected(detected: Boolean) {
            context.dataStore.edit { it[Keys.MEMORY_CONSTRAINED_DETECTED] = detected }
        }

        override suspend fun lowerConservativeThreadsCharThreshold(chars: Int) {
            // Only ever lowers the stored threshold.
            context.dataStore.edit { preferences ->
                val current = preferences[Keys.CONSERVATIVE_THREADS_CHAR_THRESHOLD] ?: Int.MAX_VALUE
                // The read and the write run inside one edit, which DataStore serializes, so
                // concurrent callers cannot change the value between the compare and the store.
                // Example: with no key, current is Int.MAX_VALUE and 3000 is stored; a later 5000
                // leaves 3000, and a later 2000 replaces it.
                if (chars < current) preferences[Keys.CONSERVATIVE_THREADS_CHAR_THRESHOLD] = chars
            }
        }

        override suspend fun clearLlmModelPath() {
            // After removal the read falls back to defaults.llmModelPath; updateSettings cannot do
            // this, since it skips blank paths.
            context.dataStore.edit { it.remove(Keys.LLM_MODEL_PATH) }
        }
    }
