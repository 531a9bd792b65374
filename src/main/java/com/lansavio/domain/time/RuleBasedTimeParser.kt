/*
 * Finds time phrases in text and turns each into a candidate with its character span. It
 * tokenizes, groups tokens into expressions and resolves each one against the anchor and policy.
 * An expression with a clock or day part but no day and no time offset is resolved again with a
 * day borrowed from another expression in the same sentence. Sentences break at ending punctuation
 * that lies outside every expression.
 */
package com.lansavio.domain.time

import java.time.ZonedDateTime

/** Entry point: tokenize, parse the grammar, resolve each expression. */
internal class RuleBasedTimeParser : TimeExpressionParser {

    override fun find(
        text: String,
        anchor: ZonedDateTime,
        policy: TimePolicy,
    ): List<TimeCandidate> {
        val tokens = tokenize(text)
        if (tokens.isEmpty()) return emptyList()
        val expressions = TimeGrammar(tokens).expressions()
        if (expressions.isEmpty()) return emptyList()
        val resolver = TimeResolver(anchor, policy)
        // All expressions are resolved on their own first, so any of them can lend its day later;
        // entries may be null.
        val own = expressions.map { resolver.resolve(it) }
        val sentence = sentenceIds(tokens, expressions)
        return expressions.indices.mapNotNull { index ->
            val e = expressions[index]
            // For example, "at 5" has a clock and no day, so it looks for a day, while "tomorrow"
            // already has one.
            val needsDay = !e.hasDay && e.timeOffset == null &&
                (e.clock != null || e.part != null)
            val context = if (needsDay) dayInSentence(index, expressions, own, sentence) else null
            // With no neighbour day, the expression keeps its own resolution; a null resolution
            // drops it from the result.
            val resolution = if (context != null) resolver.resolve(e, context) else own[index]
            resolution?.let {
                val start = tokens[e.from].start
                val end = tokens[e.to - 1].end
                TimeCandidate(
                    phrase = text.substring(start, end),
                    start = start,
                    end = end,
                    at = it.at,
                    hasTime = it.hasTime,
                    confidence = it.confidence,
                    endAt = it.endAt,
                    precision = it.precision,
                    startAt = it.startAt,
                )
            }
        }
    }

    /**
     * Looks for a day for an expression without one among the other expressions of the
     * same sentence: earlier ones first (closest first), then later ones. An exact day
     * is returned at once; otherwise the first day range found is used.
     */
    private fun dayInSentence(
        index: Int,
        expressions: List<Expression>,
        own: List<Resolution?>,
        sentence: IntArray,
    ): Resolution? {
        // An expression belongs to the sentence of its first token.
        val id = sentence[expressions[index].from]
        val neighbors = (index - 1 downTo 0).asSequence() +
            (index + 1 until expressions.size).asSequence()
        var run: Resolution? = null
        for (k in neighbors) {
            if (sentence[expressions[k].from] != id) continue
            val r = own[k] ?: continue
            // An exact day returns at once, even after a range was kept; only the first range
            // found is kept as the fallback.
            if (expressions[k].hasExactDay && r.saidDay != null) return r
            if (run == null && r.saidDays != null) run = r
        }
        return run
    }

    private fun sentenceIds(
        tokens: List<Token>,
        expressions: List<Expression>,
    ): IntArray {
        val inside = BooleanArray(tokens.size)
        // Marks tokens covered by any expression, so punctuation inside a phrase never ends a
        // sentence.
        for (e in expressions) for (k in e.from until e.to) inside[k] = true
        val ids = IntArray(tokens.size)
        var id = 0
        for (k in tokens.indices) {
            // The id is stored before the increment, so a closing mark stays in the sentence it
            // ends: in "at 5. tomorrow", "." gets id 0 and "tomorrow" gets 1.
            ids[k] = id
            val t = tokens[k]
            if (t.kind == TokenKind.PUNCT && t.text in SENTENCE_ENDS && !inside[k]) id++
        }
        return ids
    }

    private companion object {
        val SENTENCE_ENDS = setOf(".", "!", "?", ";", ":", "…", "\n")
    }
}
