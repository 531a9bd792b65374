/*
 * Matches a fixed sequence of quantified code point tests against a string and reports where the
 * whole sequence ends. A Matcher is bound to one text. from(index, pos) gives the end of a match
 * of the elements from index onward starting at pos, or -1, and caches it in memo so that repeated
 * starts reuse earlier work. Bounded elements backtrack one code point at a time from their
 * longest run. Unbounded elements use the run end precomputed by runEnds and take the latest end
 * that lets the rest match, via lastMatch.
 */
package com.lansavio.domain.reading

/**
 * A flat sequence of quantified code point elements. Unbounded quantifiers are matched greedily
 * and deterministically (longest run, then the rightmost end that still lets the following
 * elements match); results are memoised per matcher instance across positions.
 */
class GreedySequence(private val elements: List<Element>) {
    class Element(
        val min: Int,
        val max: Int,
        val test: (Int) -> Boolean,
    )

    inner class Matcher(private val text: String) {
        /**
         * All caches are indexed by positions 0..text.length inclusive, so each element row has
         * length + 1 slots.
         */
        private val stride = text.length + 1
        private val memo = IntArray((elements.size + 1) * stride) { UNKNOWN }
        private val runEnds = arrayOfNulls<IntArray>(elements.size)
        private val lastMatches = arrayOfNulls<IntArray>(elements.size)

        fun matchAt(start: Int): Int = from(0, start)

        private fun from(index: Int, pos: Int): Int {
            if (index == elements.size) return pos
            val key = index * stride + pos
            val cached = memo[key]
            if (cached != UNKNOWN) return cached
            val element = elements[index]
            val result = if (element.max == MANY) unbounded(index, element, pos) else bounded(index, element, pos)
            memo[key] = result
            return result
        }

        private fun bounded(index: Int, element: Element, pos: Int): Int {
            var end = pos
            var count = 0
            while (count < element.max && end < text.length) {
                val cp = text.codePointAt(end)
                if (!element.test(cp)) break
                end += Character.charCount(cp)
                count++
            }
            // Greedy, then backtrack: with max 2 on "aab", count reaches 2, and ends 2 then 1 are
            // tried, stopping at min.
            if (count < element.min) return -1
            while (true) {
                val matched = from(index + 1, end)
                if (matched >= 0) return matched
                if (count == element.min) return -1
                end -= Character.charCount(text.codePointBefore(end))
                count--
            }
        }

        private fun unbounded(index: Int, element: Element, pos: Int): Int {
            // ends[pos] is where the run of passing code points that starts at pos stops; the loop
            // requires at least min code points inside it.
            val runEnd = runEnds(index, element)[pos]
            var end = pos
            repeat(element.min) {
                if (end >= runEnd) return -1
                end += Character.charCount(text.codePointAt(end))
            }
            val fixedEnd = lastMatch(index, element, runEnd)
            // lastMatch can land before pos plus min code points when the run began earlier, and
            // such a result is rejected.
            return if (fixedEnd >= end) from(index + 1, fixedEnd) else -1
        }

        /**
         * Filled right to left: for "aab" with a test for 'a', ends is [2, 2, 2, 3], because a
         * passing code point inherits the end of the next one and a failing one ends its own run.
         */
        private fun runEnds(index: Int, element: Element): IntArray {
            runEnds[index]?.let { return it }
            val ends = IntArray(stride)
            ends[text.length] = text.length
            var pos = text.length
            while (pos > 0) {
                val cp = text.codePointBefore(pos)
                val prev = pos - Character.charCount(cp)
                ends[prev] = if (element.test(cp)) ends[pos] else prev
                pos = prev
            }
            runEnds[index] = ends
            return ends
        }

        private fun lastMatch(index: Int, element: Element, runEnd: Int): Int {
            // Every start inside one run shares its runEnd, so the answer is cached by runEnd; the
            // walk moves left from runEnd until the rest of the sequence matches or the test
            // fails.
            val cache = lastMatches[index] ?: IntArray(stride) { UNKNOWN }.also { lastMatches[index] = it }
            if (cache[runEnd] != UNKNOWN) return cache[runEnd]
            var candidate = runEnd
            val matched = if (from(index + 1, candidate) >= 0) candidate else -1
            while (matched < 0 && candidate > 0) {
                val cp = text.codePointBefore(candidate)
                if (!element.test(cp)) break
                candidate -= Character.charCount(cp)
                if (from(index + 1, candidate) >= 0) {
                    cache[runEnd] = candidate
                    return candidate
                }
            }
            cache[runEnd] = matched
            return matched
        }
    }

    companion object {
        const val MANY = Int.MAX_VALUE
        /**
         * Marks an unfilled cache slot, as distinct from -1, which is a cached failure.
         */
        private const val UNKNOWN = -2

        fun one(test: (Int) -> Boolean) = Element(1, 1, test)

        fun optional(test: (Int) -> Boolean) = Element(0, 1, test)

        fun some(test: (Int) -> Boolean) = Element(1, MANY, test)

        fun any(test: (Int) -> Boolean) = Element(0, MANY, test)

        fun atLeast(min: Int, test: (Int) -> Boolean) = Element(min, MANY, test)

        fun char(c: Char): (Int) -> Boolean = { it == c.code }

        /**
         * Only BMP code points can match, since each one is compared as a single Char.
         */
        fun among(chars: String): (Int) -> Boolean = { it < 0x10000 && chars.indexOf(it.toChar()) >= 0 }
    }
}
