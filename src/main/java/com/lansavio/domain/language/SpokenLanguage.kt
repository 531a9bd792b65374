package com.lansavio.domain.language

import com.lansavio.domain.model.TranscriptionSegment

/**
 * The language a whole session was spoken in, or null when parts of it were read as another one.
 */
object SpokenLanguage {

    /** Words a stretch gathers before the next one is started. */
    const val STRETCH_WORDS = 20

    private val WHITESPACE = Regex("\\s+")

    /**
     * The one language these [segments] share, as detected by [LanguageDetector], or null when
     * they share none.
     *
     * Both have to agree. The whole session is read, and the stretches too: if any stretch is
     * detected as a language other than the whole session's, there is no one language.
     */
    fun of(segments: List<TranscriptionSegment>): String? {
        // Only complete segments count, and they are read in timestamp order whatever order they
        // arrive in.
        val lines = segments
            .filter { it.isComplete }
            .sortedBy { it.timestamp }
            .map { it.text.trim() }

        // No segments, or text the detector cannot read, gives null rather than a language.
        val whole = LanguageDetector.detect(lines.joinToString(" ")) ?: return null

        val otherStretch = stretches(lines).any { stretch ->
            val happening = LanguageDetector.detect(stretch)
            // A stretch the detector cannot read counts as agreeing, not as another language.
            happening != null && happening != whole
        }

        return if (otherStretch) null else whole
    }

    /**
     * The session read in consecutive stretches of roughly [STRETCH_WORDS] words.
     *
     * A final stretch shorter than that joins the one before it.
     */
    private fun stretches(lines: List<String>): List<String> {
        val stretches = mutableListOf<MutableList<String>>()
        // Starting at the limit makes the first line open a stretch.
        var words = STRETCH_WORDS

        for (line in lines) {
            // Lines are never split, so a stretch can run past the limit. Lines of 15 and 10 words
            // make one stretch of 25.
            if (words >= STRETCH_WORDS) {
                stretches.add(mutableListOf())
                words = 0
            }
            stretches.last() += line
            words += line.split(WHITESPACE).count { it.isNotEmpty() }
        }

        // A lone short stretch is kept. Lines of 20, 20 and 5 words end as stretches of 20 and 25.
        if (words < STRETCH_WORDS && stretches.size > 1) {
            val tail = stretches.removeAt(stretches.lastIndex)
            stretches.last() += tail
        }

        return stretches.map { it.joinToString(" ") }
    }

}
