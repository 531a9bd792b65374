/*
 * Finds spans of text that fall into one of four kinds: emails, URLs, numerals, and tokens joined
 * by '#', '|' or '@'. Each constant scans with its own GreedySequence patterns. Its findAll hands
 * the package-level findAll a function that maps a start index to a match end, or to -1 when
 * nothing matches there. keeps then lets a constant reject a match it found. Patterns are built
 * once per constant, while matchers are built for each text.
 */
package com.lansavio.domain.reading

import com.lansavio.domain.reading.GreedySequence.Companion.among
import com.lansavio.domain.reading.GreedySequence.Companion.any
import com.lansavio.domain.reading.GreedySequence.Companion.atLeast
import com.lansavio.domain.reading.GreedySequence.Companion.char as char_
import com.lansavio.domain.reading.GreedySequence.Companion.one
import com.lansavio.domain.reading.GreedySequence.Companion.optional
import com.lansavio.domain.reading.GreedySequence.Companion.some

/** Kinds of text spans that are replaced by placeholders before translation. */
enum class PlaceholderPattern {
    // Email: [A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z|]{2,}
    EMAIL {
        // Built once and shared by every call. The per-text state lives in the Matcher created in
        // findAll.
        private val pattern = GreedySequence(
            listOf(
                some(among("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._%+-")),
                one(char_('@')),
                some(among("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-")),
                one(char_('.')),
                atLeast(2, among("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz|")),
            ),
        )

        override fun findAll(text: String): List<String> {
            // A Matcher is tied to one text, so a new one is created on each call.
            val m = pattern.Matcher(text)
            return com.lansavio.domain.reading.findAll(text, m::matchAt)
        }
    },
    URL {
        override fun findAll(text: String): List<String> =
            com.lansavio.domain.reading.findAll(text) { urlAt(text, it) }

        // Too short once dots are removed to be worth protecting.
        override fun keeps(match: String): Boolean =
            PythonText.codePoints(match.replace(".", "")) >= 4
    },
    NUMERAL {
        // Any Unicode decimal digit counts here, not only ASCII 0-9.
        private val digit: (Int) -> Boolean = PythonText::isDigit
        // Covers ASCII whitespace and Unicode space separators, so a no-break space inside "10 %"
        // still matches.
        private val space: (Int) -> Boolean = PythonText::isRegexSpace

        // Percentage range, e.g. "10 % - 20 %"
        private val range = GreedySequence(
            listOf(
                optional(char_('~')),
                some(digit),
                optional(char_('.')),
                any(digit),
                optional(space),
                optional(char_('%')),
                optional(space),
                optional(char_('-')),
                optional(space),
                optional(char_('~')),
                some(digit),
                optional(char_('.')),
                any(digit),
                optional(space),
                one(char_('%')),
            ),
        )

        // Single percentage, e.g. "~25%"
        private val share = GreedySequence(
            listOf(
                optional(char_('~')),
                some(digit),
                one(char_('%')),
            ),
        )

        // Three digit groups, e.g. dates or times
        private val three = GreedySequence(
            listOf(
                some(digit),
                one(among("-/.,:'")),
                some(digit),
                one(among("-/.,:'+")),
                some(digit),
            ),
        )

        // Two digit groups
        private val two = GreedySequence(
            listOf(
                some(digit),
                one(among("-/.:'+")),
                some(digit),
            ),
        )

        // All four matchers are built up front so the start-index lambda can try them in order at
        // each position.
        override fun findAll(text: String): List<String> {
            // range is tried before share so that "10%-20%" is taken as one seven-character match.
            // With share first, only "10%" would match.
            val range = this.range.Matcher(text)
            val share = this.share.Matcher(text)
            // three is tried before two so that "12/05/2024" matches whole. two alone would stop
            // at "12/05".
            val three = this.three.Matcher(text)
            val two = this.two.Matcher(text)
            // First alternative that matches wins; digit groups may extend into decimals.
            return com.lansavio.domain.reading.findAll(text) { start ->
                range.matchAt(start).takeIf { it >= 0 }
                    ?: share.matchAt(start).takeIf { it >= 0 }
                    ?: three.matchAt(start).takeIf { it >= 0 }?.let { decimals(text, it) }
                    ?: two.matchAt(start).takeIf { it >= 0 }?.let { decimals(text, it) }
                    ?: -1
            }
        }

        // Spaces, dots and colons are ignored when counting code points. For example, "12:30"
        // becomes "1230" (4, kept), while "1.5" becomes "15" (2, dropped).
        override fun keeps(match: String): Boolean =
            PythonText.codePoints(match.replace(" ", "").replace(".", "").replace(":", "")) >= 4
    },
    OTHER {
        private val pattern = GreedySequence(
            listOf(
                any(among("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789")),
                one(among("#|@")),
                some(PythonText::isWord),
            ),
        )

        override fun findAll(text: String): List<String> {
            val m = pattern.Matcher(text)
            return com.lansavio.domain.reading.findAll(text, m::matchAt)
        }
    };

    /**
     * By default every match is kept. URL and NUMERAL override this to drop short matches.
     */
    open fun keeps(match: String): Boolean = true

    abstract fun findAll(text: String): List<String>
}
