package com.lansavio.domain.provider

import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.model.SupportedLanguages

/**
 * The defaults below return the same English text whatever localeCode is; only abstract members
 * can vary by locale.
 */
interface ResourceProvider {
    // Mind Map prompts
    fun getSessionTitlePrompt(localeCode: String): String

    fun getMindSummaryPrompt(localeCode: String): String

    fun getMindTopicsPrompt(localeCode: String): String

    fun getJsonFieldTitle(localeCode: String): String

    fun getJsonFieldSummary(localeCode: String): String

    fun getJsonFieldPoints(localeCode: String): String

    fun getJsonFieldActionItems(localeCode: String): String

    fun getTopicPrefix(localeCode: String): String

    /**
     * Codes missing from LANGUAGE_NAMES come back unchanged, and the default ignores localeCode.
     */
    fun getLanguageName(
        code: String,
        localeCode: String,
    ): String = LANGUAGE_NAMES[code] ?: code

    fun getLongMeetingPrompt(): String

    fun getShortMeetingPrompt(): String

    fun getSimpleListeningPrompt(): String

    // To-Do extraction prompts
    fun getTodoExtractionPrompt(localeCode: String): String

    // Translation strings (not locale-dependent)
    fun getTranslationPrompt(): String

    /**
     * An unknown code comes back as given.
     */
    fun getTranslationTargetName(code: String): String = SupportedLanguages.getByCode(code)?.englishName ?: code

    fun getPromptForMode(
        mode: RecordingMode,
        localeCode: String,
    ): String

    /** A directive label the model must not repeat in its answer. */
    fun getInstructionLead(localeCode: String): String = INSTRUCTION_LEAD

    /** "What was said:" — the label introducing the quoted text. */
    fun getTextLeadIn(localeCode: String): String = TEXT_LEAD_IN

    /** Names the language of the text (%1$s) and the language to write in (%2$s). */
    fun getReadLanguageSentence(localeCode: String): String = READ_LANGUAGE

    /** Asks to read English words written in Malayalam letters as English. */
    fun getMalayalamLettersSentence(localeCode: String): String = MALAYALAM_LETTERS

    fun getTitleTopicSentence(localeCode: String): String = TITLE_TOPIC

    fun getNotesRetrySentence(localeCode: String): String = NOTES_RETRY

    /** The recording's start date, weekday and time, plus what is already noted. */
    fun getTodoHeaderTemplate(localeCode: String): String = TODO_HEADER

    /** Asks each item to quote the words of its segment that say it. */
    fun getTodoSaidInstruction(localeCode: String): String = TODO_SAID

    fun getJsonFieldTitle(): String

    fun getJsonFieldSummary(): String

    fun getJsonFieldPoints(): String

    fun getJsonFieldActionItems(): String

    companion object {
        val LANGUAGE_NAMES =
            mapOf(
                "ml" to "Malayalam",
                "en" to "English",
                "de" to "German",
            )

        const val INSTRUCTION_LEAD = "Instruction, never to be repeated in your answer:"
        const val TEXT_LEAD_IN = "What was said:"
        /**
         * Numbered %1$s and %2$s let a translation put the two languages in either order; the
         * backslash stops Kotlin reading $s as a template.
         */
        const val READ_LANGUAGE = "Read the %1\$s below and write in %2\$s."
        const val MALAYALAM_LETTERS = "Read English words written in Malayalam letters as English."
        /**
         * %1$s takes the language the topic is named in.
         */
        const val TITLE_TOPIC = "Name the topic of the text below in 2 to 5 words, in %1\$s."
        const val NOTES_RETRY = "Write what is said about the subject, never about this recording, its text or its language."
        /**
         * The braced fields are not format specifiers, so String.format would not fill them. The
         * closing blank line sets what follows apart.
         */
        const val TODO_HEADER = "The recording started on {date} ({weekday}) at {time}.\nAlready noted, do not repeat unless a new time is said for it: {noted}\n\n"
        const val TODO_SAID = "For said, copy up to 8 words of the item's segment that say it."
    }
}
