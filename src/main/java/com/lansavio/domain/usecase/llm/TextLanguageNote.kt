package com.lansavio.domain.usecase.llm

import com.lansavio.domain.language.LanguageDetector
import com.lansavio.domain.provider.ResourceProvider
import java.util.Locale

/**
 * Prompt instructions that tell the model to read the text in its own language and answer in the
 * written answer language, when the two differ.
 */
object TextLanguageNote {

    // Answer languages the instructions can be given for.
    private val WRITTEN = setOf("en", "de")

    /**
     * The detected language of [text] when it differs from the [written] answer language; null when
     * they match, nothing is detected or [written] is not a supported answer language.
     */
    fun spokenOtherThan(text: String, written: String?): String? {
        val answer = answerLanguage(written) ?: return null
        // The detected code is compared as is with the lowercased answer code, e.g. "ml" against
        // "en" gives "ml"; a match or no detection gives null.
        return LanguageDetector.detect(text)?.takeIf { it != answer }
    }

    /**
     * A single instruction line for the prompt, or null when there is nothing to say: which language
     * the text is read in and which one to answer in, plus a note on Malayalam letters when the text
     * is detected as Malayalam.
     */
    fun of(text: String, written: String?, resources: ResourceProvider): String? =
        line(written, readingOrders(text, written, resources), resources)

    /**
     * Like [of], and when [malayalam] is set, also the title topic sentence for the answer language.
     */
    fun forTitle(
        text: String,
        written: String?,
        malayalam: Boolean,
        resources: ResourceProvider,
    ): String? {
        val answer = answerLanguage(written) ?: return null
        val claim = malayalam.takeIf { it }
            ?.let { resources.getTitleTopicSentence(answer).format(resources.getLanguageName(answer, answer)) }
        // [answer] is already normalized, so passing it on selects it again. The title claim is
        // appended even when readingOrders is empty, so a Malayalam title still gets a line when
        // the text matches the answer language.
        return line(answer, readingOrders(text, answer, resources) + listOfNotNull(claim), resources)
    }

    /** The sentences on how the text reads; empty when there is nothing to say. */
    fun readingOrders(text: String, written: String?, resources: ResourceProvider): List<String> {
        val answer = answerLanguage(written) ?: return emptyList()
        val spoken = spokenOtherThan(text, answer) ?: return emptyList()
        // filterNotNull drops the Malayalam letters sentence for any other spoken language.
        return listOf(
            resources.getReadLanguageSentence(answer).format(
                resources.getLanguageName(spoken, answer),
                resources.getLanguageName(answer, answer),
            ),
            resources.getMalayalamLettersSentence(answer).takeIf { spoken == "ml" },
        ).filterNotNull()
    }

    /**
     * The single line assembled from [orders], prefixed by the answer language's instruction lead.
     * Null when the answer language is unsupported or there are no orders.
     */
    fun line(written: String?, orders: List<String>, resources: ResourceProvider): String? {
        val answer = answerLanguage(written) ?: return null
        if (orders.isEmpty()) return null
        // Lowercase the first order so it continues the lead.
        val first = orders.first().replaceFirstChar { it.lowercase(Locale.ROOT) }
        // With orders ["Read it in X.", "Answer in Y."], the line is the lead, then "read it in X.
        // Answer in Y.", joined by single spaces.
        return (listOf(resources.getInstructionLead(answer), first) + orders.drop(1)).joinToString(" ")
    }

    /**
     * Trimmed and lowercased, so " EN " selects "en"; null, blank or anything outside WRITTEN
     * gives null.
     */
    private fun answerLanguage(written: String?): String? =
        written?.trim()?.lowercase()?.takeIf { it in WRITTEN }
}
