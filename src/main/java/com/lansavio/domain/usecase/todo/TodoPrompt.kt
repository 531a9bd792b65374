package com.lansavio.domain.usecase.todo

import com.lansavio.domain.time.TimeCandidate
import com.lansavio.domain.model.TranscriptionSegment
import com.lansavio.domain.time.TimePrecision
import com.lansavio.domain.usecase.llm.TextBudget
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal val TimeCandidate.hasClock: Boolean get() = hasTime

/**
 * The prompt around the to-do extraction: the windows of transcript lines, each
 * line rendered with its time readings, the header filled from a template, and
 * the JSON schema the model's answer must follow.
 *
 * The schema puts segments, types, times and capture modes on a fixed grid
 * (opaque `S`/`T` ids and enums); the free text the model may write is the
 * quote `said` and the note title `text`, both length-bounded.
 */
object TodoPrompt {

    /** Most items the schema lets the model return. */
    const val MAX_ITEMS = 10

    /**
     * How many noted items are listed; [header] cuts each to
     * [MAX_NOTED_CHARS].
     */
    const val MAX_NOTED = MAX_ITEMS * 2
    private const val MAX_NOTED_CHARS = 80

    /** Most lines in one window. */
    const val MAX_WINDOW_SEGMENTS = 80

    /** Most transcript cost in one window, whichever runs out first. */
    const val MAX_WINDOW_CHARS = 6000

    /**
     * A line stamped no more than this after its own spoken length may carry on
     * the sentence of the line before it.
     */
    const val MAX_SENTENCE_GAP_MS = 3000L

    /** Longest note text the schema allows. */
    const val MAX_TEXT_CHARS = 120

    /** A line's text is cut to this length by [text]. */
    const val MAX_SEGMENT_CHARS = 1500

    /** Characters each rendered line adds beyond its text (the `S<n> ` prefix). */
    private const val SEGMENT_LINE_EXTRA = 5

    /** Longest `said` quote the schema allows. */
    const val MAX_SAID_CHARS = 160

    /** The `when` value of a to-do that carries no time. */
    const val NO_TIME = "none"

    val KINDS = listOf("task", "appointment")

    val CAPTURES = listOf("explicit", "commitment", "asked", "inferred")

    private val TODO_FIELDS = listOf("segment", "type", "text", "when", "capture")
    private val IDEA_FIELDS = listOf("segment", "type", "text")
    private val QUOTED_TODO_FIELDS =
        listOf("segment", "type", "said", "text", "when", "capture")
    private val QUOTED_IDEA_FIELDS = listOf("segment", "type", "said", "text")

    /** All fields a quoted to-do item carries. */
    val KEYS = QUOTED_TODO_FIELDS

    /** Assumed speaking time per character. */
    private const val SPOKEN_MS_PER_CHAR = 50L

    /** Characters each rendered time reading adds beyond its phrase. */
    private const val TIME_LINE_EXTRA = 45

    /** Words that only complete a time, like "o'clock" or "pm". */
    private val UNIT_WORDS =
        setOf("uhr", "h", "o'clock", "o\u2019clock", "oclock", "am", "pm", "a.m.", "p.m.")
    private val SPACES = Regex("\\s+")
    private val SEGMENT_ID = Regex("S?(\\d{1,4})")
    /**
     * Locale.ROOT keeps 24-hour, two-digit clock times independent of the reading locale.
     */
    private val CLOCK = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)

    /** Parts of the day by the hour they end at, with English and German names. */
    private val PARTS = listOf(
        Part(5, "night", "nachts"),
        Part(10, "morning", "morgens"),
        Part(12, "late morning", "vormittags"),
        Part(14, "midday", "mittags"),
        Part(18, "afternoon", "nachmittags"),
        Part(22, "evening", "abends"),
        Part(24, "night", "nachts"),
    )

    /** One readable line and the time candidates found on it; [continued] when the
     *  previous line's sentence carries through it. */
    class Line(
        val position: Int,
        val segment: TranscriptionSegment,
        val text: String,
        val spokenAt: ZonedDateTime,
        val candidates: List<TimeCandidate>,
        val continued: Boolean = false,
    )

    /** One time candidate on the sheet, addressable as `T<n>`. */
    class Time(val id: String, val line: Line, val candidate: TimeCandidate)

    /**
     * One group of lines as shown to the model. The `S` and `T` ids are
     * numbered within the window.
     */
    class Window(val lines: List<Line>) {
        // Ids run T1, T2, … across the whole window in line order and then candidate order.
        // [render] and the schema's `when` enum must use the same numbering.
        val times: List<Time> = lines.flatMap { line ->
            line.candidates.map { line to it }
        }.mapIndexed { n, (line, candidate) -> Time(id = "T${n + 1}", line, candidate) }

        /** The line id [id] names (`S3`, `s3`, `3` all meaning the same line). */
        fun line(id: String): Line? {
            // `S0` yields index -1 and gives null, as does anything past the last line; ids are
            // 1-based.
            val n = SEGMENT_ID.matchEntire(id.trim().uppercase(Locale.ROOT))
                ?.groupValues?.get(1)?.toIntOrNull() ?: return null
            return lines.getOrNull(n - 1)
        }

        /** The time id [id] names (`t3` means `T3`; unknown ids are no time). */
        fun time(id: String): Time? =
            times.firstOrNull { it.id == id.trim().uppercase(Locale.ROOT) }
    }

    /**
     * The line text as handed to the model: trimmed, single-spaced and cut at
     * [MAX_SEGMENT_CHARS].
     */
    fun text(raw: String): String =
        raw.replace(SPACES, " ").trim().take(MAX_SEGMENT_CHARS).trim()

    /**
     * Whether [text] carries on the sentence before it: stamped no more than
     * [MAX_SENTENCE_GAP_MS] after its spoken length, and starting with a digit
     * or a lowercase letter.
     */
    fun goesOn(text: String, stampedAfterMs: Long): Boolean {
        // Subtracts the line's assumed speaking time from the gap. A 40-character line takes 2000
        // ms, so one stamped 4500 ms after leaves a 2500 ms tail and may still carry on; at 5500
        // ms the 3500 ms tail exceeds the limit.
        val tail = stampedAfterMs - text.length * SPOKEN_MS_PER_CHAR
        if (tail > MAX_SENTENCE_GAP_MS) return false
        // Only the first letter or digit decides. A line with neither never counts as going on.
        return text.firstOrNull { it.isLetterOrDigit() }.let { it?.isDigit() == true || it?.isLowerCase() == true }
    }

    /** Whether the phrase is only a word completing a time. */
    fun isUnitWord(phrase: String): Boolean =
        phrase.trim().lowercase(Locale.ROOT) in UNIT_WORDS

    /**
     * The sentence the line leaves open: everything after its last closed
     * sentence, or [before] joined with the whole line if none closes. Empty
     * when it holds no letter or digit; otherwise cut at a word to at most
     * [MAX_OPEN_SENTENCE_CHARS].
     */
    fun openSentence(before: String, text: String, candidates: List<TimeCandidate>): String {
        // Punctuation inside a time phrase does not close a sentence, so a dot within a phrase
        // like a clock time keeps the sentence open.
        val cut = text.indices.lastOrNull { endsSentenceAt(text, candidates, it) }
        // With no closed sentence the open text runs on from [before]. An empty [before] leaves a
        // leading space that the trim removes.
        val fallback = if (cut == null) "$before $text" else text.substring(cut + 1)
        val open = fallback.trim()
        if (!open.any { it.isLetterOrDigit() }) return ""
        if (open.length <= MAX_OPEN_SENTENCE_CHARS) return open
        // Drops the first `slack` characters and then moves on to the next space, so the result
        // fits and starts on a word. Example: 350 characters give slack 50; a space at index 57
        // leaves 292 characters. With no such space, the last 300 characters are kept as they are.
        val slack = open.length - MAX_OPEN_SENTENCE_CHARS
        val space = open.indexOf(' ', slack)
        return if (space < 0) open.substring(slack) else open.substring(space + 1)
    }

    /**
     * Whether no sentence closes between [a] and [b]: on the same line, or on
     * two adjacent lines where the later one is [Line.continued].
     */
    fun sameSentence(a: Time, b: Time): Boolean {
        // Orders the pair by line position, then by phrase start, so the checks below always scan
        // forwards.
        val (first, second) = if (a.line.position < b.line.position ||
            (a.line == b.line && a.candidate.start <= b.candidate.start)
        ) a to b else b to a
        return if (first.line == second.line) {
            !endsSentence(first.line, first.candidate.end, second.candidate.start)
        } else if (second.line.position == first.line.position + 1 && second.line.continued) {
            // Across lines, neither the rest of the first line nor the head of the second may
            // close a sentence.
            !endsSentence(first.line, first.candidate.end, first.line.text.length) &&
                !endsSentence(second.line, 0, second.candidate.start)
        } else false
    }

    /**
     * The sentence [time]'s phrase is read from, within its own line, trimmed.
     */
    fun sentenceOf(time: Time): String {
        val line = time.line
        // Searches backwards from just before the phrase and forwards from its end. The closing
        // mark is kept in the result and the opening one is not.
        val start = ((time.candidate.start - 1) downTo 0).firstOrNull { endsSentenceAt(line.text, line.candidates, it) }
        val end = (time.candidate.end until line.text.length).firstOrNull { endsSentenceAt(line.text, line.candidates, it) }
        return line.text.substring(
            (start?.plus(1) ?: 0),
            (end?.plus(1) ?: line.text.length),
        ).trim()
    }

    /**
     * Clamps [to] to the text length; an empty range never ends a sentence.
     */
    private fun endsSentence(line: Line, from: Int, to: Int): Boolean =
        (from until minOf(to, line.text.length)).any { endsSentenceAt(line.text, line.candidates, it) }

    /** A sentence end outside every time phrase. */
    private fun endsSentenceAt(text: String, candidates: List<TimeCandidate>, index: Int): Boolean =
        text[index] in SENTENCE_ENDS && candidates.none { index >= it.start && index < it.end }

    private const val SENTENCE_ENDS = ".!?;:…"

    /** Longest open sentence [openSentence] returns. */
    private const val MAX_OPEN_SENTENCE_CHARS = 300

    /** German for German language codes; everything else reads English. */
    fun localeFor(languageCode: String): Locale =
        if (languageCode.trim().lowercase(Locale.ROOT).startsWith("de")) Locale.GERMAN else Locale.ENGLISH

    /** Greedy, in order; a new window starts when the current one is full. */
    fun windows(lines: List<Line>): List<Window> {
        val out = ArrayList<Window>()
        var chosen = ArrayList<Line>()
        var chars = 0
        for (line in lines) {
            // Each time reading costs its phrase plus 45 characters. Two 4-character phrases add
            // 98, plus 5 for the `S<n> ` prefix.
            val cost = TextBudget.cost(line.text) + line.candidates.sumOf {
                it.phrase.length + TIME_LINE_EXTRA
            } + SEGMENT_LINE_EXTRA
            // The emptiness check makes a single line over budget get its own window rather than
            // leave one empty. So a window can exceed MAX_WINDOW_CHARS by that one line.
            if (chosen.isNotEmpty() && (chars + cost > MAX_WINDOW_CHARS || chosen.size >= MAX_WINDOW_SEGMENTS)) {
                out.add(Window(chosen))
                chosen = ArrayList()
                chars = 0
            }
            chosen.add(line)
            chars += cost
        }
        if (chosen.isNotEmpty()) out.add(Window(chosen))
        return out
    }

    fun render(window: Window, locale: Locale): String = buildString {
        window.lines.forEachIndexed { n, line ->
            if (n > 0) append('\n')
            // The 1-based `S` numbering must match [segmentIds] and [Window.line].
            append('S').append(n + 1).append(' ').append(line.text)
            // Line is not a data class, so this compares identity. Two lines with equal content
            // keep their own times.
            window.times.filter { it.line == line }.forEach { time ->
                append("\n  ").append(time.id).append(" = '").append(time.candidate.phrase).append("'")
                append(" -> ").append(describe(time.candidate, line.spokenAt, locale))
            }
        }
    }

    /**
     * Fills the template's `{date}`, `{weekday}`, `{time}` and `{noted}`
     * placeholders, appends [note] when it is not blank, and ends with a blank
     * line.
     */
    fun header(
        template: String,
        startedAt: ZonedDateTime,
        noted: List<String>,
        locale: Locale,
        note: String? = null,
    ): String {
        // Double quotes become apostrophes before the 80-character cut, so a noted item cannot
        // close its own quotes.
        val already = if (noted.isEmpty()) "-"
        else noted.joinToString("; ") { "\"${it.replace('"', '\'').take(MAX_NOTED_CHARS)}\"" }
        // trimEnd runs before the note is appended, so the note directly follows the last
        // non-blank template line. The result always ends in exactly one blank line.
        return template
            .replace("{date}", DateTimeFormatter.ISO_LOCAL_DATE.format(startedAt))
            .replace("{weekday}", DateTimeFormatter.ofPattern("EEEE", locale).format(startedAt))
            .replace("{time}", CLOCK.format(startedAt))
            .replace("{noted}", already)
            .trimEnd()
            .let { if (note.isNullOrBlank()) it else "$it\n$note" }
            .plus("\n\n")
    }

    fun textOf(window: Window): String = window.lines.joinToString(" ") { it.text }

    /**
     * JSON Schema for the answer: an `items` array of to-dos and ideas, every
     * property required and no others allowed. Segment, type, time and capture
     * are enums; `said` (only with [quotes]) and `text` are length-bounded
     * strings.
     */
    fun schema(window: Window, quotes: Boolean = false): String = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("items") {
                put("type", "array")
                put("maxItems", MAX_ITEMS)
                putJsonObject("items") {
                    putJsonArray("anyOf") {
                        // The to-do branch's type enum excludes "idea" and the idea branch allows
                        // only "idea". So `type` alone tells which branch an item matches.
                        add(itemSchema(if (quotes) QUOTED_TODO_FIELDS else TODO_FIELDS) {
                            putEnum("segment", segmentIds(window))
                            putEnum("type", KINDS)
                            if (quotes) putSaid()
                            putText()
                            // NO_TIME is always allowed, so a window without candidates still
                            // offers a valid `when`.
                            putEnum("when", listOf(NO_TIME) + window.times.map { it.id })
                            putEnum("capture", CAPTURES)
                        })
                        add(itemSchema(if (quotes) QUOTED_IDEA_FIELDS else IDEA_FIELDS) {
                            putEnum("segment", segmentIds(window))
                            putEnum("type", listOf("idea"))
                            if (quotes) putSaid()
                            putText()
                        })
                    }
                }
            }
        }
        putJsonArray("required") { add("items") }
        put("additionalProperties", false)
    }.toString()

    /** The segment ids the model may write back. */
    private fun segmentIds(window: Window) = window.lines.indices.map { "S${it + 1}" }

    /**
     * One item branch: every declared field required, nothing else permitted.
     */
    private fun itemSchema(
        fields: List<String>,
        properties: JsonObjectBuilder.() -> Unit,
    ): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties", properties)
        putJsonArray("required") { fields.forEach { add(it) } }
        put("additionalProperties", false)
    }

    /** The free `said` quote, bounded by [MAX_SAID_CHARS]. */
    private fun JsonObjectBuilder.putSaid() {
        putJsonObject("said") {
            put("type", "string")
            // A minimum of 2 rejects empty and one-character quotes.
            put("minLength", 2)
            put("maxLength", MAX_SAID_CHARS)
        }
    }

    /** The note title, bounded by [MAX_TEXT_CHARS]. */
    private fun JsonObjectBuilder.putText() {
        putJsonObject("text") {
            put("type", "string")
            put("minLength", 2)
            put("maxLength", MAX_TEXT_CHARS)
        }
    }

    private fun JsonObjectBuilder.putEnum(name: String, values: List<String>) {
        putJsonObject(name) {
            put("type", "string")
            putJsonArray("enum") { values.forEach { add(it) } }
        }
    }

    /**
     * The time reading in words: day, clock time or part of day, or a day range,
     * plus the weekday - in German for German, English otherwise.
     */
    private fun describe(candidate: TimeCandidate, spokenAt: ZonedDateTime, locale: Locale): String {
        // Compares only the language, so any German regional locale also reads German.
        val german = locale.language == Locale.GERMAN.language
        val then = candidate.at
        val began = candidate.startAt
        val ended = candidate.endAt
        // The year is only written when it differs from the day it was spoken.
        fun day(start: ZonedDateTime) = DateTimeFormatter.ofPattern(
            (if (german) "EEE d. MMM" else "EEE d MMM") + if (start.year != spokenAt.year) " yyyy" else "",
            locale,
        ).format(start)
        val weekday = " (${DateTimeFormatter.ofPattern("EEEE", locale).format(then)})"
        // A clock reading wins over any precision. A range end is shown as a clock time on the
        // start's day.
        return if (candidate.hasClock) "${day(then)} ${CLOCK.format(then)}" +
            "${if (ended != null) "-${CLOCK.format(ended)}" else ""}$weekday" else when {
            candidate.precision == TimePrecision.PART_OF_DAY ->
                "${day(then)} ${part(then.hour, german)}$weekday"
            // A day range whose ends fall on the same date is shown as a single day with its
            // weekday.
            candidate.precision == TimePrecision.DAYS_RANGE && began != null && ended != null &&
                began.toLocalDate() != ended.toLocalDate() ->
                "${day(began)} - ${day(ended)}"
            else -> "${day(then)}$weekday"
        }
    }

    /** The name of the part of the day [hour] falls in. */
    private fun part(hour: Int, german: Boolean): String {
        // PARTS is ascending and ends at 24, so every hour from 0 to 23 finds a part. Hour 11
        // gives "late morning" and 23 gives "night".
        val segment = PARTS.first { hour < it.until }
        return if (german) segment.german else segment.english
    }

    private class Part(val until: Int, val english: String, val german: String)
}
