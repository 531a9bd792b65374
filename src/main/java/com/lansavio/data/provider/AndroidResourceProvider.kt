/*
 * Turns each prompt and label request into a string resource lookup, in a chosen language or in
 * the device's current one. Every method goes through the same private helper, which builds a
 * locale-specific context when a language tag is given. Methods without a locale argument resolve
 * against the app's current configuration.
 */
package com.lansavio.data.provider

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.ui.R
import java.util.Locale

/** [ResourceProvider] over the app's string resources, in the language asked for. */
class AndroidResourceProvider(private val context: Context) : ResourceProvider {

    /**
     * A null or blank tag uses the context as it is, so the strings follow the device locale.
     */
    private fun text(@StringRes id: Int, localeCode: String? = null): String {
        if (localeCode.isNullOrBlank()) return context.getString(id)
        // The configuration is copied so the shared resources keep their locale; a new
        // configuration context is made on every call.
        val config = Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(localeCode)) }
        return context.createConfigurationContext(config).getString(id)
    }

    override fun getSessionTitlePrompt(localeCode: String) = text(R.string.prompt_session_title, localeCode)
    override fun getMindSummaryPrompt(localeCode: String) = text(R.string.prompt_mind_summary, localeCode)
    override fun getMindTopicsPrompt(localeCode: String) = text(R.string.prompt_mind_topics, localeCode)
    override fun getJsonFieldTitle(localeCode: String) = text(R.string.json_field_title, localeCode)
    override fun getJsonFieldSummary(localeCode: String) = text(R.string.json_field_summary, localeCode)
    override fun getJsonFieldPoints(localeCode: String) = text(R.string.json_field_points, localeCode)
    override fun getJsonFieldActionItems(localeCode: String) = text(R.string.json_field_action_items, localeCode)
    override fun getTopicPrefix(localeCode: String) = text(R.string.session_topic_prefix, localeCode)

    /**
     * Only three codes map to resource names; any other code comes back unchanged, so "fr" returns
     * "fr".
     */
    override fun getLanguageName(code: String, localeCode: String): String = when (code) {
        "de" -> text(R.string.prompt_language_de, localeCode)
        "en" -> text(R.string.prompt_language_en, localeCode)
        "ml" -> text(R.string.prompt_language_ml, localeCode)
        else -> code
    }

    /**
     * These take no locale and so always follow the device language, unlike their localized
     * counterparts.
     */
    override fun getLongMeetingPrompt() = text(R.string.prompt_long_meeting)
    override fun getShortMeetingPrompt() = text(R.string.prompt_short_meeting)
    override fun getSimpleListeningPrompt() = text(R.string.prompt_simple_listening)
    override fun getTodoExtractionPrompt(localeCode: String) = text(R.string.prompt_todo_extraction, localeCode)
    override fun getTranslationPrompt() = text(R.string.prompt_translation)

    /**
     * The when covers every mode with no else, so a new RecordingMode fails to compile until it is
     * given a prompt here.
     */
    override fun getPromptForMode(mode: RecordingMode, localeCode: String): String = when (mode) {
        RecordingMode.SIMPLE_LISTENING -> text(R.string.prompt_simple_listening, localeCode)
        RecordingMode.SHORT_MEETING -> text(R.string.prompt_short_meeting, localeCode)
        RecordingMode.LONG_MEETING -> text(R.string.prompt_long_meeting, localeCode)
        RecordingMode.REAL_TIME_TRANSLATION -> text(R.string.prompt_translation, localeCode)
    }

    override fun getInstructionLead(localeCode: String) = text(R.string.prompt_instruction_lead, localeCode)
    override fun getReadLanguageSentence(localeCode: String) = text(R.string.prompt_read_language, localeCode)
    override fun getMalayalamLettersSentence(localeCode: String) = text(R.string.prompt_malayalam_letters, localeCode)
    override fun getTitleTopicSentence(localeCode: String) = text(R.string.prompt_title_topic, localeCode)
    override fun getNotesRetrySentence(localeCode: String) = text(R.string.prompt_notes_retry, localeCode)
    override fun getTodoHeaderTemplate(localeCode: String) = text(R.string.prompt_todo_header, localeCode)
    override fun getTodoSaidInstruction(localeCode: String) = text(R.string.prompt_todo_said, localeCode)

    /**
     * The same labels as above, resolved in the device language.
     */
    override fun getJsonFieldTitle() = text(R.string.json_field_title)
    override fun getJsonFieldSummary() = text(R.string.json_field_summary)
    override fun getJsonFieldPoints() = text(R.string.json_field_points)
    override fun getJsonFieldActionItems() = text(R.string.json_field_action_items)
}
