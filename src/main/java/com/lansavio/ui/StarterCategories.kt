package com.lansavio.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.Log
import com.lansavio.domain.repository.SettingsRepository
import com.lansavio.domain.usecase.category.EnsureStarterCategoriesUseCase
import com.lansavio.ui.design.getAppLanguageCodes
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Renaming this file resets both once-flags for existing installs.
 */
private const val MIGRATIONS = "arecorder_migrations"
private const val LIFE_LOG_STARTER = "life_log_starter"   // starter pack includes Life Log (added once)
private const val HOME_LIFE_LOG = "home_life_log"          // existing users' home -> Life Log (once)

/**
 * Ensures the app's starter categories exist
 * (voice-note, meeting, idea, todo, plus life-log).
 *
 * For every key the titles in EVERY app language are passed along, so existing starter
 * categories can be recognised whatever language they were created in.
 * Life Log is offered only once (the first time this runs). Failures are logged, not thrown.
 */
suspend fun EnsureStarterCategoriesUseCase.ensureIn(
    context: Context,
    settings: SettingsRepository? = null,
) {
    val prefs = context.getSharedPreferences(MIGRATIONS, Context.MODE_PRIVATE)
    try {
        // One context per app language. The sets below drop titles that are identical across
        // languages.
        val localized = getAppLanguageCodes().map { context.inLanguage(it) }
        val lifeLogOnce = !prefs.getBoolean(LIFE_LOG_STARTER, false)
        invoke(
            voiceNote = context.getString(R.string.g_category_voice_note),
            meeting = context.getString(R.string.g_category_meeting),
            idea = context.getString(R.string.g_category_idea),
            todo = context.getString(R.string.g_category_todo),
            knownNames = mapOf(
                "voice-note" to localized.mapTo(mutableSetOf()) { it.getString(R.string.g_category_voice_note) },
                "meeting" to localized.mapTo(mutableSetOf()) { it.getString(R.string.g_category_meeting) },
                "idea" to localized.mapTo(mutableSetOf()) { it.getString(R.string.g_category_idea) },
                "todo" to localized.mapTo(mutableSetOf()) { it.getString(R.string.g_category_todo) },
                "life-log" to localized.mapTo(mutableSetOf()) { it.getString(R.string.g_category_life_log) },
            ),
            lifeLog = if (lifeLogOnce) context.getString(R.string.g_category_life_log) else null,
        )
        // Written only after invoke returns, so a failed run leaves the flag unset and Life Log is
        // offered again next time.
        if (lifeLogOnce) prefs.edit().putBoolean(LIFE_LOG_STARTER, true).apply()
        // Point users whose Home is Voice note or Translate at Life Log, once. Guarded by
        // `prefs` so a later change of Home isn't overridden.
        if (settings != null) homeToLifeLogOnce(settings, prefs)
    } catch (e: Exception) {
        // Catching Exception would swallow coroutine cancellation, so it is rethrown to let the
        // caller's scope stop.
        if (e is CancellationException) throw e
        Log.e("StarterCategories", "Failed to add the starter categories", e)
    }
}

private suspend fun homeToLifeLogOnce(
    settings: SettingsRepository,
    prefs: SharedPreferences,
) {
    if (prefs.getBoolean(HOME_LIFE_LOG, false)) return
    val home = settings.settings.first().homeCategoryId
    if (home == "voice-note" || home == "translate") {
        settings.setHomeCategoryId("life-log")
    }
    // Set whether or not Home changed, so the check runs once. If reading or saving settings
    // throws, the flag stays unset and it is retried.
    prefs.edit().putBoolean(HOME_LIFE_LOG, true).apply()
}

/** The context's configuration forced to [languageTag] — gives the matching string resources. */
private fun Context.inLanguage(languageTag: String): Context {
    // Copies the configuration so the context's own resources keep their locale.
    val config = Configuration(resources.configuration)
    config.setLocale(Locale.forLanguageTag(languageTag))
    return createConfigurationContext(config)
}
