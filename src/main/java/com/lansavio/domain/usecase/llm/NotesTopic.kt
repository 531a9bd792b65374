package com.lansavio.domain.usecase.llm

import com.lansavio.domain.model.RecordingMode
import com.lansavio.domain.provider.ResourceProvider
import com.lansavio.domain.reading.ReadableSegments

/**
 * Builds the prompt for a note: the topic and language lines above the text, and the same lines as
 * instructions.
 */
object NotesTopic {

    /** [instructions] are the lines put above the [text], with the topic left blank. */
    class Prompt(val text: String, val instructions: List<String>)

    /**
     * Puts the topic and the language note above the text. Real-time translation gets the text alone.
     */
    fun prompt(
        text: String,
        topic: String?,
        mode: RecordingMode,
        language: String?,
        resources: ResourceProvider,
        retry: Boolean = false,
    ): Prompt {
        if (mode == RecordingMode.REAL_TIME_TRANSLATION) return Prompt(text, emptyList())

        /**
         * The default is for resource lookups only. The raw language still goes to
         * TextLanguageNote.
         */
        val localeCode = if (language.isNullOrEmpty()) "en" else language

        // A topic that needs a reader is named only when the text needs one too.
        val named = topic?.takeIf {
            // A topic that needs a reader is dropped for text that does not need one.
            it.isNotBlank() && (!ReadableSegments.needsReader(it) || ReadableSegments.needsReader(text))
        }

        val languageNote = if (retry) {
            // On a retry, the retry sentence is added after the reading orders for the text.
            val orders = TextLanguageNote.readingOrders(text, language, resources) + resources.getNotesRetrySentence(localeCode)
            TextLanguageNote.line(localeCode, orders, resources)
        } else {
            TextLanguageNote.of(text, language, resources)
        }

        val above = listOfNotNull(
            named?.let { resources.getTopicPrefix(localeCode).format(it) },
            languageNote,
        )
        /**
         * With nothing to put above, the text goes out without the lead-in.
         */
        if (above.isEmpty()) return Prompt(text, emptyList())

        val leadIn = resources.getTextLeadIn(localeCode)
        /**
         * The language name appears only in the instructions, never in the prompt text.
         */
        val languageName = if (retry) resources.getLanguageName(localeCode, localeCode) else null
        val instructions = listOfNotNull(
            named?.let { resources.getTopicPrefix(localeCode).format("") },
            languageNote, leadIn, languageName,
        )
        /**
         * For example: the topic line, the language line, a blank line, the lead-in, then the
         * text.
         */
        return Prompt(above.joinToString("\n") + "\n\n" + leadIn + "\n" + text, instructions)
    }
}
