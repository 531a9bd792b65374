/*
 * Finds time phrases in a token list and groups neighbouring ones into Expression objects.
 * expressions() scans left to right, and at each position expressionAt asks every entry of parsers
 * for a Piece. It keeps the pieces the Expression built so far accepts and takes the longest, then
 * chains further pieces (optionally across a comma, "of" or "des") until none fits. Scanning
 * resumes after that expression. Parsers read the fixed token list and the partial Expression (its
 * weekday, relativeDay, dayEnd, clockEnd, part, hasDay), so an earlier piece changes how a later
 * date, day part or clock range is read. A parser returns null for no match, and a confidence
 * below 1 marks a likely but ambiguous reading.
 */
package com.lansavio.domain.time

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToLong

/** Reads english and german time phrases out of a sentence and combines them into expressions. */
internal class TimeGrammar(private val tokens: List<Token>) {

    /**
     * maxByOrNull keeps the first of several equally long candidates, so this order decides ties
     * between parsers that end at the same token.
     */
    private val parsers: List<(Int, Expression) -> Piece?> =
        listOf(
            ::relativeDay, ::weekday, ::week, ::weekend, ::month, ::date,
            ::dateRange, ::offset, ::dayPart, ::clock, ::clockRange,
        )

    /**
     * Matches never overlap: a hit moves i to the expression's end, and a miss moves it one token
     * on.
     */
    fun expressions(): List<Expression> {
        val result = mutableListOf<Expression>()
        var i = 0
        while (i < tokens.size) {
            val found = expressionAt(i)
            if (found == null) {
                i++
            } else {
                result.add(found)
                i = found.to
            }
        }
        return result
    }

    private fun expressionAt(i: Int): Expression? {
        // The same Expression is passed to every parser while it grows, so later pieces see what
        // earlier ones found.
        val acc = Expression()
        val first = bestPiece(i, acc) ?: return null
        acc.add(first)
        while (true) {
            // A joiner is tried only when nothing starts directly at acc.to, and the joiner token
            // itself is skipped. For "Friday, the 3rd", the comma is skipped and date() is called
            // right after it, where acc.to == i - 1 and a comma before i count as date context.
            val next = bestPiece(acc.to, acc) ?: (if (isJoiner(acc.to)) bestPiece(acc.to + 1, acc) else null)
            if (next == null) return acc
            acc.add(next)
        }
    }

    private fun bestPiece(i: Int, acc: Expression): Piece? {
        if (i >= tokens.size) return null
        // Every parser runs at i. Pieces that acc.accepts rejects are dropped before the longest
        // is chosen.
        return parsers.mapNotNull { it(i, acc) }
            .filter { acc.accepts(it) }
            .maxByOrNull { it.to }
    }

    private fun isJoiner(i: Int): Boolean = isPunct(i, ",") || isWord(i, "of", "des")

    private fun tok(i: Int): Token? = tokens.getOrNull(i)

    /**
     * Words are compared in their folded form throughout, while punctuation is compared by its raw
     * text in isPunct. Non-word tokens give null, so isWord is false for them.
     */
    private fun word(i: Int): String? = tokens.getOrNull(i)?.takeIf { it.kind == TokenKind.WORD }?.folded

    private fun isWord(i: Int, vararg words: String): Boolean = word(i) in words

    private fun isWordIn(i: Int, words: Collection<String>): Boolean = word(i) in words

    private fun isPunct(i: Int, vararg marks: String): Boolean {
        val token = tok(i) ?: return false
        return token.kind == TokenKind.PUNCT && marks.contains(token.text)
    }

    /**
     * True when token i ends exactly where token i + 1 starts, i.e. written without a gap. This
     * separates "14:30" from "14 : 30" and "3rd" from "3 rd". It is false when either token is
     * missing.
     */
    private fun touches(i: Int): Boolean {
        val a = tok(i) ?: return false
        val b = tok(i + 1) ?: return false
        return a.end == b.start
    }

    /**
     * Gives the value only for a NUMBER token of at most maxLength characters. For example "05"
     * with maxLength 2 gives 5, and "2025" gives null.
     */
    private fun digits(i: Int, maxLength: Int): Int? {
        val token = tok(i) ?: return null
        return token.number.takeIf { token.kind == TokenKind.NUMBER && token.text.length <= maxLength }
    }

    /**
     * Walks back over opening quotes, brackets and dashes. It is true at the start of the token
     * list or just after a sentence-ending mark, a newline token included.
     */
    private fun sentenceStart(i: Int): Boolean {
        var k = i - 1
        while (k >= 0 && tokens[k].kind == TokenKind.PUNCT && tokens[k].text in OPENERS) k--
        if (k < 0) return true
        return tokens[k].kind == TokenKind.PUNCT && tokens[k].text in SENTENCE_ENDS
    }

    private fun endsSentence(k: Int): Boolean {
        // Running past the last token also counts as a sentence end.
        val token = tok(k) ?: return true
        return token.kind == TokenKind.PUNCT && token.text in SENTENCE_ENDS
    }

    /**
     * Reads a digit token, an English tens word plus unit word ("twenty five" gives 25 and ends
     * two tokens on), or a single cardinal word. digits keeps the raw text only for digit tokens,
     * so callers can check length and leading zeros. When the tens-plus-unit form doesn't match,
     * the word is still tried as a plain cardinal.
     */
    private fun numberAt(i: Int): Num? {
        val token = tok(i) ?: return null
        if (token.kind == TokenKind.NUMBER) {
            val value = token.number ?: return null
            return Num(value, i + 1, token.text)
        }
        if (token.kind != TokenKind.WORD) return null
        TimeLexicon.englishTens(token.folded)?.let { tens ->
            val unitWord = word(i + 1)
            val unit = if (unitWord != null) TimeLexicon.englishUnit(unitWord) else null
            if (unit != null) return Num(tens + unit, i + 2, null)
        }
        val cardinal = TimeLexicon.cardinal(token.folded) ?: return null
        return Num(cardinal, i + 1, null)
    }

    /**
     * A word or sign that TimeLexicon lists as an amount. Clock parsing uses it to reject a number
     * that is followed by, or preceded by, such a quantity. Number tokens never count.
     */
    private fun isAmount(i: Int): Boolean {
        val token = tok(i) ?: return false
        return when (token.kind) {
            TokenKind.WORD -> token.folded in TimeLexicon.AMOUNT_WORDS
            TokenKind.PUNCT -> token.text in TimeLexicon.AMOUNT_SIGNS
            TokenKind.NUMBER -> false
        }
    }

    /**
     * The "'s" suffix is removed so possessives like "today's" still match. The fifth constructor
     * argument is set for "tomorrow" and for the German "morgen" branch only, and 0.6 marks the
     * less certain "next day" style phrases.
     */
    internal fun relativeDay(i: Int, acc: Expression): Piece? {
        val w = word(i) ?: return null
        when (w.removeSuffix("'s")) {
            "heute", "today" -> return RelativeDayPiece(i, i + 1, 0)
            "tomorrow", "tomorrows" -> return RelativeDayPiece(i, i + 1, 1, null, true)
            "morgen" -> return germanMorgen(i)
            "yesterday", "gestern" -> return RelativeDayPiece(i, i + 1, -1)
            "uebermorgen" -> return RelativeDayPiece(i, i + 1, 2)
            "vorgestern" -> return RelativeDayPiece(i, i + 1, -2)
            "tonight", "tonite" -> return RelativeDayPiece(i, i + 1, 0, DayPart.EVENING)
        }
        // An optional leading "the" shifts all later indices by one. "the day after tomorrow"
        // gives an offset of 2 and an end of i + 4, and without "the" the end is i + 3.
        val theSkip = if (w == "the") 1 else 0
        if (isWord(i + theSkip, "day") && isWord(i + theSkip + 1, "after") && isWord(i + theSkip + 2, "tomorrow")) {
            return RelativeDayPiece(i, i + theSkip + 3, 2)
        }
        if (isWord(i + theSkip, "day") && isWord(i + theSkip + 1, "before") && isWord(i + theSkip + 2, "yesterday")) {
            return RelativeDayPiece(i, i + theSkip + 3, -2)
        }
        if (isWord(i + theSkip, "next", "following")) {
            if (isWord(i + theSkip + 1, "day")) return RelativeDayPiece(i, i + theSkip + 2, 1, null, false, 0.6f)
            TimeLexicon.PART_NOUNS_EN[word(i + theSkip + 1)]?.let {
                return RelativeDayPiece(i, i + theSkip + 2, 1, it, false, 0.6f)
            }
        }
        if (w == "this") {
            TimeLexicon.PART_NOUNS_EN[word(i + 1)]?.let { return RelativeDayPiece(i, i + 2, 0, it) }
        }
        if (w == "last" && isWord(i + 1, "night")) {
            return RelativeDayPiece(i, i + 2, -1, DayPart.NIGHT)
        }
        if (w == "am" && isWord(i + 1, "naechsten", "folgenden")) {
            if (isWord(i + 2, "tag")) return RelativeDayPiece(i, i + 3, 1, null, false, 0.6f)
            TimeLexicon.PART_NOUNS_DE[word(i + 2)]?.let {
                return RelativeDayPiece(i, i + 3, 1, it, false, 0.6f)
            }
        }
        return null
    }

    // "morgen" as tomorrow, not as part of a greeting or as the noun "Morgen"
    private fun germanMorgen(i: Int): Piece? {
        // A previous word that is a greeting or a morning-noun marker rules out "tomorrow". A
        // capitalized "Morgen" at a clause start, or after "Hallo," style openers, is also
        // rejected when "!" follows, when a greeting ends the sentence right after it, or when a
        // follower such as "zusammen" comes next (a comma may sit between). What survives gets
        // confidence 1 when lowercase, 0.85 when capitalized at a clause start, and 0.65 when
        // capitalized mid-sentence, where it is more likely the noun.
        val prev = word(i - 1)
        if (prev != null && (prev in TimeLexicon.GREETINGS || prev in TimeLexicon.MORNING_NOUN_MARKERS)) return null
        val greeting = isPunct(i - 1, ",") && isWordIn(i - 2, GREETING_OPENERS) && sentenceStart(i - 2)
        val clausePosition = sentenceStart(i) || greeting
        if (tokens[i].capitalized && clausePosition) {
            if (isPunct(i + 1, "!")) return null
            if (greeting && endsSentence(i + 1)) return null
            val follows = if (isPunct(i + 1, ",")) i + 2 else i + 1
            if (isWordIn(follows, GREETING_FOLLOWERS)) return null
        }
        val confidence = when {
            !tokens[i].capitalized -> 1f
            clausePosition -> 0.85f
            else -> 0.65f
        }
        return RelativeDayPiece(i, i + 1, 1, null, true, confidence)
    }

    /**
     * Optional lead words come first: an "every" word, or "on"/"am". A "the" is skipped only when
     * "next" or "coming" follows. Then an optional modifier word, the weekday itself (a possessive
     * "'s" is allowed), and for unmodified days a trailing "after next", "nach dem naechsten" or
     * "(of) next week". For example "Friday of next week" takes "of", reads shift 1 from
     * WEEK_MODIFIERS, requires "week" and ends after it with weeksAhead 1.
     */
    internal fun weekday(i: Int, acc: Expression): Piece? {
        var k = i
        val every = isWordIn(k, EVERY_WORDS)
        if (every) k++
        if (!every && isWord(k, "on", "am")) k++
        if (isWord(k, "the") && isWord(k + 1, "next", "coming")) k++
        var modifier = WeekdayModifier.NONE
        val w = word(k)
        when {
            // "this coming" is read as COMING, while a plain "this" is read as THIS.
            w == "this" -> {
                k++
                if (isWord(k, "coming")) {
                    k++
                    modifier = WeekdayModifier.COMING
                } else {
                    modifier = WeekdayModifier.THIS
                }
            }
            w in THIS_WORDS -> {
                k++
                modifier = WeekdayModifier.THIS
            }
            w in NEXT_WORDS -> {
                k++
                modifier = WeekdayModifier.NEXT
            }
            w in COMING_WORDS -> {
                k++
                modifier = WeekdayModifier.COMING
            }
            w in AFTER_NEXT_WORDS -> {
                k++
                modifier = WeekdayModifier.AFTER_NEXT
            }
            w in LAST_WORDS -> {
                k++
                modifier = WeekdayModifier.LAST
            }
        }
        val day = TimeLexicon.weekday(word(k)?.removeSuffix("'s") ?: return null) ?: return null
        k++
        var weeksAhead: Int? = null
        if (modifier == WeekdayModifier.NONE) {
            if (isWord(k, "after") && isWord(k + 1, "next")) {
                modifier = WeekdayModifier.AFTER_NEXT
                k += 2
            } else if (isWord(k, "nach") && isWord(k + 1, "dem") && isWord(k + 2, "naechsten")) {
                modifier = WeekdayModifier.AFTER_NEXT
                k += 3
            } else {
                val at = k + if (isWord(k, "of", "der", "from")) 1 else 0
                val shift = WEEK_MODIFIERS[word(at)]
                if (shift != null && isWord(at + 1, "week", "woche")) {
                    weeksAhead = shift
                    k = at + 2
                }
            }
        }
        // A recurring "every" reading can't be combined with a this/next/last modifier, so "every
        // next Monday" gives no piece.
        if (every && modifier != WeekdayModifier.NONE) return null
        // Weekday forms the lexicon marks as recurring, and "every" phrases, get 0.7 because they
        // name a series rather than one day.
        val confidence = if (day.recurring || every) 0.7f else 1f
        return WeekdayPiece(i, k, day.day, modifier, day.part, weeksAhead, confidence)
    }

    /**
     * Returns the part of a period that is named, with the index after the phrase. "end of the
     * month" gives END and points at "the". Without a following "of", "the end" etc. give WHOLE at
     * the original i, so the tokens read are handed back.
     */
    private fun positionAt(i: Int): Pair<Position, Int> {
        when (word(i)) {
            "anfang", "early" -> return Position.START to i + 1
            "mid", "mitte" -> return Position.MIDDLE to i + 1
            "ende" -> return Position.END to i + 1
        }
        val k = if (isWord(i, "the")) i + 1 else i
        when (word(k)) {
            "beginning" -> return if (isWord(k + 1, "of")) Position.START to (k + 2) else Position.WHOLE to i
            "start" -> return if (isWord(k + 1, "of")) Position.START to (k + 2) else Position.WHOLE to i
            "middle" -> return if (isWord(k + 1, "of")) Position.MIDDLE to (k + 2) else Position.WHOLE to i
            "end" -> return if (isWord(k + 1, "of")) Position.END to (k + 2) else Position.WHOLE to i
        }
        return Position.WHOLE to i
    }

    /**
     * WHOLE weeks may be preceded by "in", and an article is optional. "week after next" sets 2. A
     * bare "week" is kept only with a position: "end of the week" gives END and 0, while plain
     * "the week" gives null.
     */
    internal fun week(i: Int, acc: Expression): Piece? {
        val (position, start) = positionAt(i)
        var k = start
        if (position == Position.WHOLE && isWord(k, "in")) k++
        if (isWord(k, "der", "the", "die")) k++
        var weeksAhead = WEEK_MODIFIERS[word(k)]
        if (weeksAhead != null) k++
        if (!isWord(k, "week", "woche")) return null
        k++
        if (weeksAhead == null) {
            when {
                isWord(k, "after") && isWord(k + 1, "next") -> {
                    weeksAhead = 2
                    k += 2
                }
                position == Position.WHOLE -> return null
                else -> weeksAhead = 0
            }
        }
        return WeekPiece(i, k, weeksAhead, position)
    }

    /**
     * Prepositions and "ueber das" are skipped first. Past and next words shift by one week, and
     * this/coming words are consumed without a shift. The piece ends one token after the weekend
     * noun.
     */
    internal fun weekend(i: Int, acc: Expression): Piece? {
        var k = i
        if (isWord(k, "am", "on", "at", "over", "uebers", "during", "for")) k++
        if (isWord(k, "ueber") && isWord(k + 1, "das")) k += 2
        if (isWord(k, "the")) k++
        var weekOffset = 0
        when (word(k)) {
            "vergangenen", "vergangenes", "last", "past", "letzten", "letztes" -> {
                weekOffset = -1
                k++
            }
            "naechsten", "naechstes", "next" -> {
                weekOffset = 1
                k++
            }
            "diesem", "dieses", "this", "coming", "kommenden", "kommendes" -> k++
        }
        if (isWord(k, "coming")) k++
        if (!isWord(k, "weekend", "week-end", "wochenende", "wochenend")) return null
        return WeekendPiece(i, k + 1, weekOffset)
    }

    /**
     * The compound nouns are read as the current month's end or start. Otherwise a position,
     * article, optional modifier and month noun are read, and a bare "the month" without a
     * modifier or position is rejected. For example "end of next month" gives END with offset 1.
     */
    internal fun month(i: Int, acc: Expression): Piece? {
        if (isWord(i, "monatsende")) return MonthPiece(i, i + 1, 0, Position.END)
        if (isWord(i, "monatsanfang")) return MonthPiece(i, i + 1, 0, Position.START)
        val (position, start) = positionAt(i)
        var k = start
        if (isWord(k, "des", "the")) k++
        val offset = MONTH_MODIFIERS[word(k)]
        if (offset != null) k++
        if (!isWord(k, "month", "monat", "monats")) return null
        if (offset == null && position == Position.WHOLE) return null
        return MonthPiece(i, k + 1, offset ?: 0, position)
    }

    /**
     * Context for a date is a prefix word, a skipped "the", or a weekday piece ending right here
     * or one comma before, as in "Monday, 3rd". The four readers are tried in turn and the first
     * non-null wins. dayThenMonth is strict only without a prefix or preceding weekday, while
     * monthThenDay and dayOfMonthOnly get that context as their flag.
     */
    internal fun date(i: Int, acc: Expression): Piece? {
        var k = i
        val dateCueBefore = isWordIn(k, DATE_PREFIXES)
        if (dateCueBefore) k++
        if (isWord(k, "the")) k++
        val dateCueAround = k > i || (acc.weekday != null && (acc.to == i || (acc.to == i - 1 && isPunct(i - 1, ","))))
        return numericDate(i, k, dateCueAround)
            ?: dayThenMonth(i, k, !dateCueBefore && !(acc.weekday != null && (acc.to == i || (acc.to == i - 1 && isPunct(i - 1, ",")))))
            ?: monthThenDay(i, k, dateCueBefore || (acc.weekday != null && (acc.to == i || (acc.to == i - 1 && isPunct(i - 1, ",")))))
            ?: dayOfMonthOnly(i, k, dateCueBefore || (acc.weekday != null && (acc.to == i || (acc.to == i - 1 && isPunct(i - 1, ",")))))
    }

    /**
     * Accepts YYYY-MM-DD written without gaps, where the month and day have at most two digits. It
     * also accepts the dotted day.month form: day, tight dot, month, then an optional second dot
     * and a year that is either four digits or two digits written tight against the dot.
     */
    private fun numericDate(i: Int, k: Int, hasContext: Boolean): Piece? {
        val first = tok(k) ?: return null
        if (first.kind != TokenKind.NUMBER) return null
        if (first.text.length == 4 && isPunct(k + 1, "-") && touches(k) && touches(k + 1)) {
            val month = digits(k + 2, 2) ?: return null
            if (isPunct(k + 3, "-") && touches(k + 2) && touches(k + 3)) {
                val day = digits(k + 4, 2) ?: return null
                return datePiece(i, k + 5, day, month, first.number, false)
            }
            return null
        }
        if (first.text.length > 2) return null
        if (isPunct(k + 1, ".") && touches(k) && touches(k + 1)) {
            val month = digits(k + 2, 2) ?: return null
            val day = first.number ?: return null
            val dot2 = k + 3
            // With a second dot the piece ends after the dot, or after the year when one follows
            // in an accepted form.
            if (isPunct(dot2, ".") && touches(dot2 - 1)) {
                val yearToken = tok(dot2 + 1)
                if (yearToken != null && yearToken.kind == TokenKind.NUMBER &&
                    (yearToken.text.length == 4 || (yearToken.text.length == 2 && touches(dot2)))
                ) {
                    return datePiece(i, dot2 + 2, day, month, yearToken.number, yearToken.text.length == 2)
                }
                return datePiece(i, dot2 + 1, day, month, null, false)
            }
            // Without a second dot, "3.4" is a date only when there is date context, and never
            // when "uhr" or "h" follows, so "14.30 Uhr" is left to the clock readers.
            if (hasContext && !isWord(dot2, "uhr", "h")) {
                return datePiece(i, dot2, day, month, null, false)
            }
            return null
        }
        return null
    }

    /**
     * Reads a day number, an optional "of", and a month name, then a year via yearAt.
     */
    private fun dayThenMonth(i: Int, k: Int, strict: Boolean = false): DatePiece? {
        val dayInfo = dayNumber(k, withMarker = false) ?: return null
        val (day, daysEnd) = dayInfo
        var m = daysEnd
        if (isWord(m, "of")) m++
        val name = word(m) ?: return null
        val month = TimeLexicon.month(name) ?: return null
        // A German-style dotted day such as "3." is rejected after English lead words or before an
        // English-only month name, so mixed-language readings are avoided.
        val dottedDate = daysEnd == k + 2 && isPunct(k + 1, ".")
        if (dottedDate && (isWordIn(k - 1, ENGLISH_DAY_LEADS) || name in TimeLexicon.ENGLISH_ONLY_MONTHS)) {
            return null
        }
        // In strict mode, a bare number without a dot, ordinal suffix or word form can't precede a
        // month word that might be a name or a verb.
        if (strict) {
            val hasOrdinal = daysEnd > k + 1 || tokens[k].kind == TokenKind.WORD
            if (!hasOrdinal && mayNotBeMonth(m)) return null
        }
        val (year, twoDigitYear, end) = yearAt(afterMonth(m))
        return datePiece(i, end, day, month, year, twoDigitYear)
    }

    /**
     * Reads a day range whose month is given only once at the end. It needs an opener
     * ("zwischen"/"between", "von"/"vom"/"from"/"ab"), a marked first day, or a dash tight on both
     * sides. The first day becomes the piece's extra start day, and the end day, month and year
     * come from a strict dayThenMonth.
     */
    internal fun dateRange(i: Int, acc: Expression): Piece? {
        val first = word(i)
        val between = first == "zwischen" || first == "between"
        val beforeEnd = first in DATE_RANGE_OPENERS
        var k = if (between || beforeEnd) i + 1 else i
        if (isWord(k, "the", "dem")) k++
        val dayInfo = dayNumber(k, withMarker = false) ?: return null
        var after = dayInfo.second
        val dash = isPunct(after, "-", "\u2013", "\u2014")
        val firstMarker = after > k + 1 || tokens[k].kind == TokenKind.WORD
        if (between || beforeEnd || firstMarker || (dash && touches(after - 1) && touches(after))) {
            // An unmarked first number is refused when a relative day is already in the
            // expression, since it is then more likely a clock hour.
            if (!firstMarker && acc.relativeDay != null) return null
            // "und"/"and" joins the days only after "between"/"zwischen". Otherwise a dash, "bis"
            // or an English range word is needed.
            if (between && isWord(after, "und", "and")) {
                after++
            } else if (dash || isWord(after, "bis") || isWordIn(after, RANGE_TO)) {
                after++
            } else {
                return null
            }
            if (isWord(after, "zum", "the", "dem")) after++
            val end = dayThenMonth(i, after, strict = true) ?: return null
            return DatePiece(i, end.to, end.day, end.month, end.year, end.twoDigitYear, dayInfo.first)
        }
        return null
    }

    /**
     * Reads a month name (with an optional abbreviation dot), an optional "the", a day number and
     * an optional year. A following ":", clock word or meridiem rejects the reading, so a month
     * word before a time isn't taken as a date, and so does an amount other than "of".
     */
    private fun monthThenDay(i: Int, k: Int, hasContext: Boolean): Piece? {
        val month = TimeLexicon.month(word(k) ?: return null) ?: return null
        val afterName = afterMonth(k)
        var m = afterName
        if (isWord(m, "the")) m++
        val dayInfo = dayNumber(m, withMarker = false) ?: return null
        val (day, daysEnd) = dayInfo
        if (isPunct(daysEnd, ":")) return null
        if (isWord(daysEnd, "uhr", "h") || isWordIn(daysEnd, OCLOCK) || meridiemAt(daysEnd, null) != null) return null
        if (isAmount(daysEnd) && !isWord(daysEnd, "of")) return null
        val (year, twoDigitYear, end) = yearAt(daysEnd)
        // For a month word that might be a name or a verb, some sign of a date is required. That
        // can be an ordinal form, a year, outside context, a preceding date cue, or an
        // abbreviation dot (afterName == k + 2).
        if (mayNotBeMonth(k)) {
            val hasOrdinal = tokens[m].kind == TokenKind.WORD ||
                (daysEnd == m + 2 && isWordIn(m + 1, TimeLexicon.ORDINAL_SUFFIXES))
            val dated = hasOrdinal || year != null || hasContext || isWordIn(k - 1, DATE_CUES) || afterName == k + 2
            if (!dated) return null
        }
        return datePiece(i, end, day, month, year, twoDigitYear)
    }

    private fun mayNotBeMonth(k: Int): Boolean {
        val name = word(k) ?: return false
        // Such words are doubtful unless they are in VERB_MONTHS and written capitalized.
        return name in TimeLexicon.NAME_OR_VERB_MONTHS && !(name in TimeLexicon.VERB_MONTHS && tokens[k].capitalized)
    }

    /**
     * Used only with context, and a numeric day must carry a dot or ordinal suffix (withMarker). A
     * following number or capitalized word rejects it. A spelled ordinal may be followed only by a
     * DAY_ONLY_FOLLOWERS word, a non-word, or nothing. The piece has no month or year.
     */
    private fun dayOfMonthOnly(i: Int, k: Int, hasContext: Boolean): Piece? {
        if (!hasContext) return null
        val (day, daysEnd) = dayNumber(k, withMarker = true) ?: return null
        val next = tok(daysEnd)
        if (next != null && next.kind == TokenKind.NUMBER) return null
        if (next != null && next.kind == TokenKind.WORD) {
            if (next.capitalized) return null
            if (tokens[k].kind == TokenKind.WORD && next.folded !in DAY_ONLY_FOLLOWERS) return null
        }
        return DatePiece(i, daysEnd, day, null, null, false)
    }

    private fun afterMonth(k: Int): Int {
        // A tight dot after an abbreviated month name belongs to the name, so the day is read
        // after it.
        if (isPunct(k + 1, ".") && touches(k) && isWordIn(k, ABBREVIATED_MONTHS)) return k + 2
        return k + 1
    }

    /**
     * Returns the day and the index after it. A one- or two-digit number in 1..31 takes a tight
     * dot or ordinal suffix as one more token, as in "3" "rd" ending at k + 2. Without such a
     * marker it ends at k + 1, and only when withMarker is false. Spelled forms are a tens word
     * plus unit ordinal ("twenty third" gives 23) or a single ordinal word, and they always count
     * as marked.
     */
    private fun dayNumber(k: Int, withMarker: Boolean): Pair<Int, Int>? {
        val token = tok(k) ?: return null
        if (token.kind == TokenKind.NUMBER) {
            if (token.text.length > 2) return null
            val day = token.number?.takeIf { it in 1..31 } ?: return null
            if (touches(k) && isPunct(k + 1, ".")) return day to (k + 2)
            if (touches(k) && isWordIn(k + 1, TimeLexicon.ORDINAL_SUFFIXES)) return day to (k + 2)
            if (!withMarker) return day to (k + 1)
            return null
        }
        if (token.kind != TokenKind.WORD) return null
        TimeLexicon.englishTens(token.folded)?.let { tens ->
            word(k + 1)?.let { unit ->
                TimeLexicon.englishUnitOrdinal(unit)?.let { return tens + it to (k + 2) }
            }
        }
        TimeLexicon.ordinal(token.folded)?.let { ordinal ->
            if (ordinal in 1..31) return ordinal to (k + 1)
        }
        return null
    }

    /**
     * Returns the year, whether it was written with two digits, and the end index. A comma is
     * skipped only before a four-digit number. Four digits count when in 1900..2199 and not
     * followed by ":". Two digits count only directly at k and only when followed by nothing or by
     * punctuation other than ":" or ".". With no year the end stays k.
     */
    private fun yearAt(k: Int): Triple<Int?, Boolean, Int> {
        var m = k
        if (isPunct(m, ",")) {
            val possible = tok(m + 1)
            if (possible != null && possible.kind == TokenKind.NUMBER && possible.text.length == 4) m++
        }
        val token = tok(m)
        if (token != null && token.kind == TokenKind.NUMBER) {
            val value = token.number ?: return Triple(null, false, k)
            if (token.text.length == 4 && value in 1900..2199 && !isPunct(m + 1, ":")) {
                return Triple(value, false, m + 1)
            }
            if (token.text.length == 2 && m == k) {
                val after = tok(m + 1)
                if (after == null || (after.kind == TokenKind.PUNCT && after.text != ":" && after.text != ".")) {
                    return Triple(value, true, m + 1)
                }
            }
        }
        return Triple(null, false, k)
    }

    private fun datePiece(i: Int, end: Int, day: Int, month: Int?, year: Int?, twoDigitYear: Boolean): DatePiece? {
        // Day and month ranges are checked here, so callers can pass raw numbers.
        if (day !in 1..31 || (month != null && month !in 1..12)) return null
        return DatePiece(i, end, day, month, year, twoDigitYear)
    }

    /**
     * A lead word ("in", "vor" with a negative sign, "binnen", "within", "innerhalb (von)") or,
     * failing that, a required tail such as "ago" or "from now". Between them come approximation
     * words, an amount, an optional "more" word, a unit, and an optional "and a half". For example
     * "in anderthalb Stunden" reads 1.5 hours and gives a 90-minute offset.
     */
    internal fun offset(i: Int, acc: Expression): Piece? {
        var k = i
        var sign = 1
        var needsTail = false
        when (word(i)) {
            "in" -> k++
            "vor" -> {
                sign = -1
                k++
            }
            "binnen", "within" -> k++
            "innerhalb" -> {
                k++
                if (isWord(k, "von")) k++
            }
            else -> needsTail = true
        }
        var approximate = false
        // Each approximation word lowers confidence once (0.9), and the dot of "ca." is skipped
        // with it.
        while (isWordIn(k, OFFSET_APPROX)) {
            approximate = true
            k++
            if (isPunct(k, ".") && word(k - 1) == "ca") k++
        }
        val amount = amountAt(k) ?: return null
        // Checked against the raw amount before unit scaling, so a quarter-hour count is limited
        // before it is multiplied by 15.
        if (amount.value > MAX_OFFSET) return null
        k = amount.end
        if (isWord(k, "more", "weitere", "weiteren")) k++
        var value = amount.value
        var unit: OffsetUnit? = null
        // German quarter-hour nouns turn into minutes: "zwei Viertelstunden" gives 2 × 15 = 30
        // minutes.
        when (word(k)) {
            "viertelstunde", "viertelstunden" -> {
                unit = OffsetUnit.MINUTE
                value *= 15
            }
            "dreiviertelstunde" -> {
                unit = OffsetUnit.MINUTE
                value *= 45
            }
            else -> {
                word(k)?.let { unit = TimeLexicon.unit(it) }
                if (unit == null) return null
            }
        }
        k++
        if (isWord(k, "and") && isWord(k + 1, "a", "an") && isWord(k + 2, "half")) {
            value += 0.5
            k += 3
        }
        var plusDays = 0L
        // Without a lead word the phrase must end in a tail. "ago" flips the sign, and "from
        // tomorrow" adds one day through plusDays.
        if (needsTail) {
            when {
                isWord(k, "ago") -> {
                    sign = -1
                    k++
                }
                isWord(k, "hence") -> k++
                isWord(k, "from") && isWord(k + 1, "now", "today") -> k += 2
                isWord(k, "from") && isWord(k + 1, "right") && isWord(k + 2, "now") -> k += 3
                isWord(k, "from") && isWord(k + 1, "tomorrow") -> {
                    plusDays = 1
                    k += 2
                }
                else -> return null
            }
        }
        // Vague amounts such as "a few" start at 0.6, and an approximation word scales that by
        // 0.9, giving 0.54.
        var conf = if (amount.vague) 0.6f else 1f
        if (approximate) conf *= 0.9f
        // Minutes and hours are merged into whole minutes. "1,5 hours" gives 90, while a total
        // with a fraction of a minute, or any "from tomorrow" tail, is rejected.
        if (unit == OffsetUnit.MINUTE || unit == OffsetUnit.HOUR) {
            if (plusDays != 0L) return null
            val total = if (unit == OffsetUnit.HOUR) value * 60 else value
            if (total <= 0 || abs(total - total.roundToLong()) > 1e-6) return null
            return OffsetPiece(i, k, sign * total.roundToLong(), null, 0L, 0L, conf)
        }
        // Larger units need a whole positive count, so "1.5 days" gives no piece. A fortnight
        // becomes twice as many weeks.
        if (value <= 0 || value != floor(value)) return null
        val count = value.toLong()
        if (unit == OffsetUnit.FORTNIGHT) {
            return OffsetPiece(i, k, null, OffsetUnit.WEEK, sign * count * 2, plusDays, conf)
        }
        return OffsetPiece(i, k, null, unit, sign * count, plusDays, conf)
    }

    /**
     * Returns the amount and the index after it. Besides digits and cardinal words it covers the
     * colloquial "'ne" forms, articles ("a" alone is 1, "a couple (of)" is 2 vague, "a few" is 3
     * vague), fraction phrases such as "a quarter of an" (0.25) and "three quarters of an" (0.75),
     * and German "-einhalb" compounds.
     */
    private fun amountAt(k: Int): Amount? {
        if (isPunct(k, "'", "\u2019") && touches(k) && isWord(k + 1, "ner", "ne", "nen", "nem")) {
            return if (isWord(k + 2, "halben", "halbe")) Amount(0.5, k + 3) else Amount(1.0, k + 2)
        }
        when (word(k)) {
            "ein", "one", "eine", "eins", "einem", "einen", "einer" -> {
                if (word(k) == "ein" && isWord(k + 1, "paar")) return Amount(2.0, k + 2, vague = true)
                if (isWord(k + 1, "halben", "halbe")) return Amount(0.5, k + 2)
                return withHalf(Amount(1.0, k + 1))
            }
            "a", "an" -> return when {
                isWord(k + 1, "pair") && isWord(k + 2, "of") -> Amount(2.0, k + 3, vague = true)
                isWord(k + 1, "couple") -> Amount(2.0, if (isWord(k + 2, "of")) k + 3 else k + 2, vague = true)
                isWord(k + 1, "few") -> Amount(3.0, k + 2, vague = true)
                isWord(k + 1, "quarter") && isWord(k + 2, "of") && isWord(k + 3, "an") -> Amount(0.25, k + 4)
                isWord(k + 1, "quarter") -> Amount(0.25, k + 2)
                isWord(k + 1, "half") -> Amount(0.5, k + 2)
                else -> Amount(1.0, k + 1)
            }
            "couple" -> return Amount(2.0, if (isWord(k + 1, "of")) k + 2 else k + 1, vague = true)
            "paar" -> return Amount(2.0, k + 1, vague = true)
            "few" -> return Amount(3.0, k + 1, vague = true)
            "einigen", "einige", "mehreren", "mehrere", "several" ->
                return Amount(3.0, k + 1, vague = true)
            "anderthalb", "eineinhalb" -> return Amount(1.5, k + 1)
            "half" -> return if (isWord(k + 1, "an")) Amount(0.5, k + 2) else null
            "quarter" -> return if (isWord(k + 1, "of") && isWord(k + 2, "an")) Amount(0.25, k + 3) else null
            "three" -> if (isWord(k + 1, "quarters") && isWord(k + 2, "of") && isWord(k + 3, "an")) return Amount(0.75, k + 4)
            "three-quarters" -> return if (isWord(k + 1, "of") && isWord(k + 2, "an")) Amount(0.75, k + 3) else null
        }
        word(k)?.let { w ->
            if (w.endsWith("einhalb")) TimeLexicon.cardinal(w.removeSuffix("einhalb"))?.let {
                return Amount(it + 0.5, k + 1)
            }
        }
        val token = tok(k) ?: return null
        if (token.kind == TokenKind.NUMBER) {
            val whole = token.number ?: return null
            val frac = tok(k + 2)
            // A decimal needs a number, a comma or dot, and a number, all tight. Its fraction is
            // rebuilt from the raw text, so leading zeros stay: "1,05" gives 1.05.
            if (!(isPunct(k + 1, ",") || isPunct(k + 1, ".")) || !touches(k) || !touches(k + 1) ||
                frac == null || frac.kind != TokenKind.NUMBER
            ) {
                return withHalf(Amount(whole.toDouble(), k + 1))
            }
            return Amount("$whole.${frac.text}".toDouble(), k + 3)
        }
        val n = numberAt(k) ?: return null
        return withHalf(Amount(n.value.toDouble(), n.end))
    }

    /**
     * Adds 0.5 for a trailing "ein halb", "einhalb" or "and a half" and moves the end past it.
     */
    private fun withHalf(a: Amount): Amount {
        val j = a.end
        return when {
            isWord(j, "ein") && isWord(j + 1, "halb") -> Amount(a.value + 0.5, j + 2)
            isWord(j, "einhalb") -> Amount(a.value + 0.5, j + 1)
            isWord(j, "and") && isWord(j + 1, "a", "an") && isWord(j + 2, "half") -> Amount(a.value + 0.5, j + 3)
            else -> a
        }
    }

    /**
     * Adverbs match on their own. Prepositional forms are "am (fruehen/spaeten) X", "at
     * night/lunch", "in der Frueh/Nacht", "in the (early/late) X", "ueber Mittag", and "zu
     * Mittag", which is allowed only right after a day. A bare part noun counts right after a day
     * piece, and a German one right after a clock, as in "8 Uhr abends".
     */
    internal fun dayPart(i: Int, acc: Expression): Piece? {
        val w = word(i) ?: return null
        TimeLexicon.PART_ADVERBS[w]?.let { return DayPartPiece(i, i + 1, it) }
        when {
            w == "am" -> {
                var k = i + 1
                if (isWord(k, "fruehen", "spaeten")) k++
                val n = word(k)
                // "am frueh" is excluded even when the lexicon maps "frueh".
                if (n != "frueh") TimeLexicon.PART_NOUNS_DE[n]?.let { return DayPartPiece(i, k + 1, it) }
            }
            w == "at" -> {
                if (isWord(i + 1, "night")) return DayPartPiece(i, i + 2, DayPart.NIGHT)
                if (isWord(i + 1, "lunchtime", "lunch")) return DayPartPiece(i, i + 2, DayPart.NOON)
            }
            w == "in" -> {
                if (isWord(i + 1, "der") && isWord(i + 2, "frueh")) return DayPartPiece(i, i + 3, DayPart.MORNING)
                if (isWord(i + 1, "der") && isWord(i + 2, "nacht")) return DayPartPiece(i, i + 3, DayPart.NIGHT)
                if (isWord(i + 1, "the")) {
                    var k = i + 2
                    if (isWord(k, "early", "late")) k++
                    TimeLexicon.PART_NOUNS_EN[word(k)]?.let { return DayPartPiece(i, k + 1, it) }
                }
            }
            w == "zu" -> {
                if (isWord(i + 1, "mittag") && acc.dayEnd == i) return DayPartPiece(i, i + 2, DayPart.NOON)
            }
            w == "ueber" -> {
                if (isWord(i + 1, "mittag")) return DayPartPiece(i, i + 2, DayPart.NOON)
            }
        }
        if (acc.dayEnd == i) {
            (TimeLexicon.PART_NOUNS_DE[w] ?: TimeLexicon.PART_NOUNS_EN[w])?.let { return DayPartPiece(i, i + 1, it) }
        }
        // "morgen" after a clock is left to relativeDay, where it reads as "tomorrow".
        if (acc.clockEnd == i && w != "morgen") {
            TimeLexicon.PART_NOUNS_DE[w]?.let { return DayPartPiece(i, i + 1, it) }
        }
        return null
    }

    /**
     * Checks the same starting forms dayPart accepts without building a piece. It lets an unmarked
     * number count as an hour when a day part follows, as in "7 in the evening".
     */
    private fun startsDayPart(k: Int): Boolean {
        val w = word(k) ?: return false
        if (w == "tonight" || w == "tonite") return true
        if (w in TimeLexicon.PART_ADVERBS) return true
        if (w == "this") return word(k + 1) in TimeLexicon.PART_NOUNS_EN
        if (w == "in" && isWord(k + 1, "the")) {
            return word(k + 2) in TimeLexicon.PART_NOUNS_EN ||
                (isWord(k + 2, "early", "late") && word(k + 3) in TimeLexicon.PART_NOUNS_EN)
        }
        if (w == "in" && isWord(k + 1, "der")) return isWord(k + 2, "frueh", "nacht")
        if (w == "at") return isWord(k + 1, "night")
        if (w == "am" || w == "heute") return word(k + 1) in TimeLexicon.PART_NOUNS_DE
        return false
    }

    /**
     * Reads up to four cue tokens before a clock. "um", "at" and "@" set the marker, and the first
     * of them also sets the language hint ("um" for German, "at" for English). Approximation words
     * set both marker and approximate. "so um"/"so gegen" consumes only "so", and the loop then
     * reads the following cue word.
     */
    private fun cueAt(i: Int): Cue {
        var k = i
        var language: String? = null
        var marker = false
        var approximate = false
        while (k - i < 4) {
            when {
                word(k) == "um" || word(k) == "at" -> {
                    language = language ?: word(k)
                    marker = true
                    k++
                }
                isPunct(k, "@") -> {
                    language = language ?: "at"
                    marker = true
                    k++
                }
                word(k) in CLOCK_APPROX -> {
                    approximate = true
                    marker = true
                    k++
                    if (word(k - 1) == "ca" && isPunct(k, ".")) k++
                }
                isWord(k, "so") && isWord(k + 1, "um", "gegen") -> {
                    approximate = true
                    k++
                }
                else -> return Cue(k, language, marker, approximate)
            }
        }
        return Cue(k, language, marker, approximate)
    }

    internal fun clock(i: Int, acc: Expression): Piece? {
        val cue = cueAt(i)
        val core = clockBody(i, cue.end, cue.language, cue.marker, range = false, approximate = cue.approximate) ?: return null
        // An unmarked time such as "5" followed by "to 10" and an amount reads as a quantity
        // range, so no clock is returned.
        if (!core.marked && amountRangeFollows(core.end)) return null
        return ClockPiece(i, core.end, core.clock, core.confidence)
    }

    private fun amountRangeFollows(k: Int): Boolean {
        if (!(isWord(k, "bis") || isWordIn(k, RANGE_TO) || isPunct(k, "-", "\u2013", "\u2014"))) return false
        val n = numberAt(k + 1) ?: return false
        return isAmount(n.end)
    }

    /**
     * True when the number at j directly follows an amount token other than "of", "mal" or "time".
     */
    private fun countedBefore(j: Int): Boolean = isAmount(j - 1) && !isWordIn(j - 1, NOT_COUNTED_BEFORE)

    /**
     * True when the number at j ends a "N to/bis/- j" range whose first number N is itself
     * counted.
     */
    private fun endsCountedRange(j: Int): Boolean {
        if (!(isWord(j - 1, "bis") || isWordIn(j - 1, RANGE_TO) || isPunct(j - 1, "-", "\u2013", "\u2014"))) return false
        val n = numberAt(j - 2)
        return n != null && n.end == j - 1 && countedBefore(j - 2)
    }

    /**
     * Intermediate clock reading. fixed is set for hour 0, hours from 13, zero-padded hours and
     * the noon/midnight words. marked records a cue or suffix that shows the number is a time.
     * sawUhr stops a second "uhr" from being consumed. regional marks colloquial forms read with
     * lower confidence.
     */
    private class Core(
        val hour: Int,
        val minute: Int,
        val end: Int,
        val second: Int = 0,
        val fixed: Boolean = false,
        val meridiem: Meridiem? = null,
        val marked: Boolean = true,
        val sawUhr: Boolean = false,
        val midnight: Boolean = false,
        val regional: Boolean = false,
    )

    private class Amount(val value: Double, val end: Int, val vague: Boolean = false)

    private class ClockBody(val clock: Clock, val end: Int, val marked: Boolean, val confidence: Float)

    /**
     * The core readers are tried in this order, and the first non-null wins. firstForEnglishAm is
     * where the phrase began, used by englishSpoken to look one token back. numericClock and
     * hourWithMarker treat a range side as marked.
     */
    private fun clockBody(
        firstForEnglishAm: Int,
        j: Int,
        language: String?,
        marker: Boolean,
        range: Boolean,
        approximate: Boolean = false,
    ): ClockBody? {
        val core: Core =
            noonOrMidnight(j, marker)
                ?: englishSpoken(firstForEnglishAm, j, language, marker)
                ?: germanSpoken(j, language, marker)
                ?: numericClock(j, language, marker || range)
                ?: hourWithMarker(j, language, marker || range)
                ?: return null
        var k = core.end
        var meridiem = core.meridiem
        var marked = core.marked
        var sawUhr = core.sawUhr
        var aboutMarker = approximate
        /**
         * Consumes trailing suffixes in any order. "uhr" is taken once and a meridiem only when
         * none was read. "sharp" leaves confidence unchanged, while "rum", "herum", a tight "ish"
         * and "in etwa" count as approximate. The loop returns at the first token that is not a
         * suffix.
         */
        while (true) {
            if (!sawUhr && isWord(k, "uhr")) {
                k++
                sawUhr = true
                marked = true
                continue
            }
            if (isWordIn(k, OCLOCK)) {
                k++
                marked = true
                continue
            }
            if (isWord(k, "o") && isWord(k + 1, "clock")) {
                k += 2
                marked = true
                continue
            }
            if (meridiem == null) {
                val pair = meridiemAt(k, language, sawUhr = sawUhr)
                if (pair != null) {
                    meridiem = pair.first
                    k = pair.second
                    marked = true
                    continue
                }
            }
            if (isWord(k, "sharp")) {
                k++
                continue
            }
            if (isWord(k, "rum", "herum") || (isWord(k, "ish") && touches(k - 1))) {
                aboutMarker = true
                k++
                continue
            }
            if (isWord(k, "in") && isWord(k + 1, "etwa")) {
                aboutMarker = true
                k += 2
                continue
            }
            // An unmarked number followed by an amount is a quantity, and 24 is accepted only as
            // 24:00.
            if (!marked && isAmount(k)) return null
            if (core.hour == 24 && core.minute != 0) return null
            var confidence = 1f
            // Confidence is multiplicative, so an approximate regional reading gets 0.9 × 0.7 =
            // 0.63.
            if (aboutMarker) confidence *= 0.9f
            if (core.regional) confidence *= 0.7f
            val clock = Clock(
                core.hour,
                core.minute,
                core.second,
                meridiem,
                core.fixed,
                core.midnight,
            )
            return ClockBody(clock, k, marked, confidence)
        }
    }

    /**
     * Reads "from A to B" style ranges. Openers "zwischen"/"between" and "von"/"from"/"ab" fix the
     * language hint, and otherwise a cue such as "um" may lead. Without either, the range starts
     * at i itself.
     */
    internal fun clockRange(i: Int, acc: Expression): Piece? {
        val first = word(i)
        val betweenWord = first == "zwischen" || first == "between"
        val from = first == "von" || first == "from" || first == "ab"
        var j = i + 1
        var marker: Cue? = null
        if (!betweenWord && !from) {
            marker = cueAt(i)
            if (marker.marker) {
                j = marker.end
            } else {
                marker = null
                j = i
            }
        }
        // With no opener or cue, a number right after an amount is a quantity.
        if (j == i && countedBefore(i)) return null
        val language =
            when (first) {
                "zwischen" -> "um"
                "between" -> "at"
                "ab", "von" -> "um"
                "from" -> "at"
                else -> marker?.language
            }
        val from1 =
            clockBody(j, j, language, marker = marker != null, range = true, approximate = marker?.approximate == true)
                ?: return null
        var k = from1.end
        val connector = word(k)
        val proseTo = connector in RANGE_TO
        when {
            // The increment inside the condition always yields a value of at least 0, so this
            // branch only moves k past "und"/"and".
            betweenWord && (connector == "und" || connector == "and") && (k++ >= 0) -> Unit
            connector == "bis" || proseTo || isPunct(k, "-", "\u2013", "\u2014") -> k++
            else -> return null
        }
        if (connector == "bis" && isWord(k, "um")) k++
        val to = clockBody(k, k, language, marker = false, range = true) ?: return null
        // An unmarked end number that begins a strict day-and-month date, such as a number before
        // a month name, is left to the date readers unless a relative day is already known.
        if (!to.marked && acc.relativeDay == null && dayThenMonth(k, k, strict = true) != null) return null
        if (!betweenWord && !from && proseTo && tokens[j].kind != TokenKind.NUMBER) return null
        // A range counts as marked through either side, a cue, a day part already in the
        // expression, or a day part just after it. Otherwise it needs a known day plus a
        // between/from opener, and gets confidence × 0.55, flagged by the last argument.
        val marked = from1.marked || to.marked || marker != null || acc.part != null || startsDayPart(to.end)
        if (!marked && !(acc.hasDay && (betweenWord || from))) return null
        val confidence = from1.confidence * to.confidence * (if (marked) 1f else 0.55f)
        return ClockPiece(i, to.end, from1.clock, confidence, to.clock, !marked)
    }

    /**
     * "mittag" is taken as 12:00 only after a cue or after "bis", "ab" or "vor". Elsewhere dayPart
     * reads it as a part of the day.
     */
    private fun noonOrMidnight(j: Int, marker: Boolean): Core? =
        when (word(j)) {
            "mitternacht", "midnight" -> Core(0, 0, j + 1, fixed = true, midnight = true)
            "midday", "noon" -> Core(12, 0, j + 1, fixed = true)
            "mittag" ->
                if (marker || isWord(j - 1, "bis", "ab", "vor")) {
                    Core(12, 0, j + 1, fixed = true)
                } else {
                    null
                }
            else -> null
        }

    private class Hour(val value: Int, val end: Int, val fixed: Boolean, val meridiem: Meridiem?)

    /**
     * Reads an hour 0..24 of at most two digits, or the noon/midnight words, and takes a meridiem
     * attached to it.
     */
    private fun hourAt(i: Int, language: String?): Hour? {
        when (word(i)) {
            "mitternacht", "midnight" -> return Hour(0, i + 1, true, null)
            "midday", "noon" -> return Hour(12, i + 1, true, null)
        }
        val n = numberAt(i) ?: return null
        if (n.value < 0 || n.value >= 25) return null
        if (n.digits != null && n.digits.length > 2) return null
        val meridiem = meridiemAt(n.end, language)
        return Hour(n.value, meridiem?.second ?: n.end, isFixed(n), meridiem?.first)
    }

    private fun isFixed(n: Num): Boolean =
        n.value == 0 || n.value >= 13 || (n.digits != null && n.digits.length == 2 && n.digits[0] == '0')

    /**
     * Turns "minutes past/to hour" into hour and minute. Before: "quarter to 7" gives hour 6 and
     * minute 60 − 15 = 45. A minute of 60 rolls into the next hour. An hour that drops below 0
     * ("quarter to midnight") wraps to 23 and is fixed. A result of 24 or more ("half past 24") is
     * rejected.
     */
    private fun relativeTo(i: Int, localMinute: Int, before: Boolean, language: String?, regional: Boolean = false): Core? {
        val hour = hourAt(i, language) ?: return null
        var h = hour.value
        var m = localMinute
        if (before) {
            h--
            m = 60 - localMinute
        }
        if (m == 60) {
            h++
            m = 0
        }
        var fixed = hour.fixed
        if (h < 0) {
            h = 23
            fixed = true
        }
        if (h >= 24) return null
        return Core(h, m, hour.end, fixed = fixed || h >= 13, meridiem = hour.meridiem, regional = regional)
    }

    /**
     * "half past H" gives H:30, and with a cue a bare "half H" also gives H:30 as a regional
     * reading. "(a) quarter past/to H" is handled, and "N (minutes) past/to H" takes N in 1..30.
     */
    private fun englishSpoken(firstForEnglishAm: Int, j: Int, language: String?, marker: Boolean): Core? {
        var m = j
        if (isWord(m, "a") && isWord(m + 1, "quarter")) m++
        val w = word(m)
        if (w == "half") {
            when {
                isWord(m + 1, "past") -> return relativeTo(m + 2, 30, before = false, language = language)
                marker -> return relativeTo(m + 1, 30, before = false, language = language, regional = true)
                else -> return null
            }
        }
        if (w == "quarter") {
            if (isWord(m + 1, "past", "after")) return relativeTo(m + 2, 15, before = false, language = language)
            if (isWord(m + 1, "to", "before", "til", "till")) return relativeTo(m + 2, 15, before = true, language = language)
            return null
        }
        val n = numberAt(m) ?: return null
        if (n.value !in 1..30) return null
        m = n.end
        val mins = isWord(m, "minute", "minutes", "min", "mins")
        if (mins) m++
        val direction = word(m) ?: return null
        val before =
            when (direction) {
                "past", "after" -> false
                "to", "before", "til", "till" -> true
                else -> return null
            }
        // After "from" or "between", "5 to 7" is a range rather than "five to seven".
        if (isWord(firstForEnglishAm - 1, "from", "between")) return null
        // Without a cue or "minutes", only spelled-out round numbers qualify. "ten past 8" gives
        // 8:10, while "10 past 8" written with digits needs a cue.
        val bare = n.digits == null && n.value in ROUND_MINUTES
        if (!marker && !mins && !bare) return null
        return relativeTo(m + 1, n.value, before, language)
    }

    /**
     * "halb 8" gives 7:30 and "dreiviertel 8" gives 7:45. "viertel nach/vor 8" gives 8:15 or 7:45,
     * and with a cue a bare "viertel 8" gives the regional 7:15.
     */
    private fun germanSpoken(j: Int, language: String?, marker: Boolean): Core? {
        when (word(j)) {
            "halb" -> return relativeTo(j + 1, 30, before = true, language = language)
            "dreiviertel" -> return relativeTo(j + 1, 15, before = true, language = language)
            "viertel" -> {
                when {
                    isWord(j + 1, "nach") -> return relativeTo(j + 2, 15, before = false, language = language)
                    isWord(j + 1, "vor") -> return relativeTo(j + 2, 15, before = true, language = language)
                    marker -> return relativeTo(j + 1, 45, before = true, language = language, regional = true)
                    else -> return null
                }
            }
            "drei" -> if (isWord(j + 1, "viertel")) {
                relativeTo(j + 2, 15, before = true, language = language)?.let { return it }
            }
        }
        val n = numberAt(j) ?: return null
        if (n.value !in 1..29) return null
        var m = n.end
        val mins = isWord(m, "minute", "minuten", "min")
        if (mins) m++
        val direction = word(m) ?: return null
        val after = when (direction) {
            "nach" -> true
            "vor" -> false
            else -> return null
        }
        // A trailing "halb" counts from the half hour. "fuenf vor halb 8" is 30 + 5 before 8, i.e.
        // 7:25, and "fuenf nach halb 8" is 30 − 5 before 8, i.e. 7:35. Here digit numbers also
        // count as bare when they are round.
        val half = isWord(m + 1, "halb")
        val hourAt = if (half) m + 2 else m + 1
        val bare = n.value in ROUND_MINUTES
        if (!marker && !mins && !bare) return null
        if (half && after) return relativeTo(hourAt, 30 - n.value, before = true, language = language)
        if (half) return relativeTo(hourAt, 30 + n.value, before = true, language = language)
        if (after) return relativeTo(hourAt, n.value, before = false, language = language)
        return relativeTo(hourAt, n.value, before = true, language = language)
    }

    /**
     * Reads "14:30" with optional tight ":ss", "14.30" and "14h30"/"14h". Minutes and seconds must
     * be exactly two digits and at most 59, and the hour may be 0..24.
     */
    private fun numericClock(j: Int, language: String?, marker: Boolean): Core? {
        val token = tok(j) ?: return null
        if (token.kind != TokenKind.NUMBER || token.text.length > 2) return null
        val hour = token.number ?: return null
        if (hour > 24) return null
        val fixed = isFixed(Num(hour, j + 1, token.text))
        if (isPunct(j + 1, ":") && touches(j) && touches(j + 1)) {
            val min = tok(j + 2)
            if (min == null || min.kind != TokenKind.NUMBER || min.text.length != 2) return null
            val minute = min.number ?: return null
            if (minute > 59) return null
            var m = j + 3
            var second = 0
            if (isPunct(m, ":") && touches(m - 1) && touches(m)) {
                val sec = tok(m + 1)
                if (sec != null && sec.kind == TokenKind.NUMBER && sec.text.length == 2) {
                    second = sec.number ?: 0
                    if (second > 59) return null
                    m += 2
                }
            }
            return Core(hour, minute, m, second = second, fixed = fixed)
        }
        if (isPunct(j + 1, ".") && touches(j) && touches(j + 1)) {
            val min = tok(j + 2)
            if (min == null || min.kind != TokenKind.NUMBER || min.text.length != 2) return null
            // A second dot after "3.04" makes it a date, so the time reading is dropped.
            if (isPunct(j + 3, ".") && touches(j + 2)) return null
            val minute = min.number ?: return null
            if (minute > 59) return null
            // A dotted time needs a cue or a following "uhr"/"h", and must not be followed by an
            // amount, as in "2.50 kg".
            if (!marker && !isWord(j + 3, "uhr", "h")) return null
            if (isAmount(j + 3)) return null
            return Core(hour, minute, j + 3, fixed = fixed)
        }
        if (isWord(j + 1, "h") && touches(j)) {
            val min = tok(j + 2)
            if (min != null && min.kind == TokenKind.NUMBER && min.text.length == 2 && touches(j + 1)) {
                val minute = min.number ?: return null
                if (minute > 59) return null
                return Core(hour, minute, j + 3, fixed = fixed)
            }
            return Core(hour, 0, j + 2, fixed = fixed)
        }
        return null
    }

    private fun hourWithMarker(j: Int, language: String?, marker: Boolean): Core? {
        // "ein Uhr" is read as 1 directly.
        val n = (if (isWord(j, "ein") && isWord(j + 1, "uhr")) Num(1, j + 1, null) else numberAt(j)) ?: return null
        if (n.value < 0 || n.value >= 25) return null
        if (n.digits != null && n.digits.length > 2) return null
        val fixed = isFixed(n)
        val k = n.end
        // "8 Uhr 30" takes the minute when it is in 0..59, two digits or spelled out, and not
        // followed by an amount. Otherwise the reading is 8:00.
        if (isWord(k, "uhr")) {
            val min = numberAt(k + 1)
            if (min != null && min.value in 0..59 && (min.digits == null || min.digits.length == 2) && !isAmount(min.end)) {
                return Core(n.value, min.value, min.end, fixed = fixed, sawUhr = true)
            }
            return Core(n.value, 0, k + 1, fixed = fixed, sawUhr = true)
        }
        if (isWordIn(k, OCLOCK)) return Core(n.value, 0, k + 1, fixed = fixed)
        if (isWord(k, "o") && isWord(k + 1, "clock")) return Core(n.value, 0, k + 2, fixed = fixed)
        meridiemAt(k, language)?.let { return Core(n.value, 0, it.second, fixed = fixed, meridiem = it.first) }
        if (n.value == 12 && isWord(k, "noon", "midday")) return Core(12, 0, k + 1, fixed = true)
        // "12 midnight" is read as 0:00 with the midnight flag.
        if (n.value == 12 && isWord(k, "midnight")) return Core(0, 0, k + 1, fixed = true, midnight = true)
        // With a cue, a tight decimal such as "5,5" is refused. "7 30" takes minutes 10..59, and
        // "7 oh five" gives 7:05. Otherwise the bare hour is returned unmarked.
        if (marker) {
            if (isPunct(k, ",", ".") && touches(k - 1) && touches(k)) {
                val after = tok(k + 1)
                if (after != null && after.kind == TokenKind.NUMBER) return null
            }
            val min = numberAt(k)
            if (min != null && min.value in 10..59 && (min.digits == null || min.digits.length == 2) && !isAmount(min.end)) {
                val meridiem = meridiemAt(min.end, language)
                return Core(n.value, min.value, meridiem?.second ?: min.end, fixed = fixed, meridiem = meridiem?.first)
            }
            if (isWord(k, "oh")) {
                val unitWord = word(k + 1)
                val unit = if (unitWord != null) TimeLexicon.englishUnit(unitWord) else null
                if (unit != null) return Core(n.value, unit, k + 2, fixed = fixed)
            }
            return Core(n.value, 0, k, marked = false, fixed = fixed)
        }
        // Without a cue, a bare hour is kept only when a day part follows and the number isn't
        // part of a counted quantity or counted range.
        if (startsDayPart(k) && !countedBefore(j) && !endsCountedRange(j)) {
            return Core(n.value, 0, k, fixed = fixed)
        }
        return null
    }

    /**
     * Returns the meridiem and the index after it. "pm" always counts, while "am" must pass
     * isEnglishAm, since in German it means "on the". "a.m."/"p.m." need tight dots, and the final
     * dot is optional.
     */
    private fun meridiemAt(i: Int, language: String?, sawUhr: Boolean = false): Pair<Meridiem, Int>? {
        val token = tok(i) ?: return null
        if (token.kind != TokenKind.WORD) return null
        when (token.folded) {
            "am" -> return if (isEnglishAm(i, language, sawUhr)) Meridiem.AM to (i + 1) else null
            "pm" -> return Meridiem.PM to (i + 1)
            "a", "p" -> {}
            else -> return null
        }
        if (isPunct(i + 1, ".") && touches(i) && isWord(i + 2, "m") && touches(i + 1)) {
            val end = if (isPunct(i + 3, ".") && touches(i + 2)) i + 4 else i + 3
            return (if (token.folded == "a") Meridiem.AM else Meridiem.PM) to end
        }
        return null
    }

    /**
     * The checks run in order and the first decisive one wins. An upper-case "AM", or one written
     * tight after a number ("7am"), is English. After "uhr" it is German. The end of text or
     * punctuation next makes it English. Then the language cue decides. A following number is
     * English unless a tight dot comes after it (a German date). An English calendar word makes it
     * English and a German phrase start makes it German. Finally a capitalized next word makes it
     * German.
     */
    private fun isEnglishAm(i: Int, language: String?, sawUhr: Boolean): Boolean {
        if (tokens[i].text == "AM") return true
        if (i > 0 && tokens[i - 1].kind == TokenKind.NUMBER && touches(i - 1)) return true
        if (sawUhr) return false
        val next = tok(i + 1) ?: return true
        if (next.kind == TokenKind.PUNCT) return true
        if (language == "um") return false
        if (language == "at") return true
        if (next.kind == TokenKind.NUMBER) return !(touches(i + 1) && isPunct(i + 2, "."))
        if (TimeLexicon.isEnglishCalendarWord(next.folded)) return true
        if (startsGermanAmPhrase(i + 1)) return false
        return !next.capitalized
    }

    /**
     * Numbers, weekday, month and ordinal words, German part nouns and GERMAN_AM_WORDS can follow
     * a German "am".
     */
    private fun startsGermanAmPhrase(k: Int): Boolean {
        val token = tok(k) ?: return false
        if (token.kind == TokenKind.NUMBER) return true
        if (token.kind != TokenKind.WORD) return false
        val w = token.folded
        return TimeLexicon.weekday(w) != null || TimeLexicon.month(w) != null ||
            TimeLexicon.ordinal(w) != null || w in TimeLexicon.PART_NOUNS_DE || w in GERMAN_AM_WORDS
    }

    /**
     * digits holds the raw text for digit tokens and is null for spelled-out numbers.
     */
    private class Num(val value: Int, val end: Int, val digits: String?)

    /**
     * end is the first token after the cue, and language is "um", "at" or null.
     */
    private class Cue(val end: Int, val language: String?, val marker: Boolean, val approximate: Boolean)

    private companion object {
        /** Offsets with a larger amount are not read. */
        const val MAX_OFFSET = 9999.0

        /**
         * Tokens skipped when looking back for a sentence start, so a quoted or bracketed "Morgen"
         * still counts as clause-initial.
         */
        val OPENERS = setOf(
            "\"", "\u201e", "\u201c", "\u201d", "'", "\u201a", "\u2018",
            "(", "[", "\u00ab", "\u00bb", "-", "\u2013", "\u2014",
        )

        val GREETING_FOLLOWERS = setOf("zusammen", "allerseits", "leute", "alle", "miteinander", "ihr")
        val GREETING_OPENERS = setOf("hallo", "hi", "hey", "moin", "servus")
        val SENTENCE_ENDS = setOf(".", "!", "?", ":", ";", "\u2026", "\n")

        val EVERY_WORDS = setOf("jeden", "jede", "jedem", "every", "each")
        val THIS_WORDS = setOf("diesen", "diese", "dieser", "diesem", "dieses")

        val NEXT_WORDS = setOf("next", "naechsten", "naechster", "naechste", "naechstem", "naechstes")
        val COMING_WORDS = setOf("coming", "kommenden", "kommender", "kommende", "kommendem")
        val AFTER_NEXT_WORDS = setOf("uebernaechsten", "uebernaechster", "uebernaechste")
        val LAST_WORDS =
            setOf("last", "letzten", "letzter", "letzte", "vergangenen", "vergangener", "previous", "past")

        /**
         * Values are weeks relative to the current one, so "uebernaechste" is 2 and "letzte" is
         * −1.
         */
        val WEEK_MODIFIERS =
            mapOf(
                "this" to 0, "diese" to 0, "dieser" to 0,
                "current" to 0, "laufende" to 0, "laufenden" to 0,
                "next" to 1, "naechste" to 1, "naechsten" to 1, "naechster" to 1,
                "kommende" to 1, "kommenden" to 1, "kommender" to 1,
                "following" to 1, "upcoming" to 1, "coming" to 1,
                "uebernaechste" to 2, "uebernaechsten" to 2, "uebernaechster" to 2,
                "last" to -1, "letzte" to -1, "letzten" to -1, "letzter" to -1,
                "vergangene" to -1, "vergangenen" to -1, "vergangener" to -1,
                "previous" to -1, "past" to -1,
            )

        /**
         * Values are months relative to the current one.
         */
        val MONTH_MODIFIERS =
            mapOf(
                "this" to 0, "diesen" to 0, "dieses" to 0, "diesem" to 0, "current" to 0,
                "next" to 1, "naechsten" to 1, "naechster" to 1, "naechstes" to 1,
                "kommenden" to 1,
                "uebernaechsten" to 2,
                "last" to -1, "letzten" to -1, "vergangenen" to -1, "previous" to -1,
            )

        /**
         * Words that give date context when they lead a date.
         */
        val DATE_PREFIXES = setOf("am", "on", "den", "der", "dem", "zum", "vom", "ab", "seit")
        val DATE_RANGE_OPENERS = setOf("von", "vom", "from", "ab")
        val ENGLISH_DAY_LEADS =
            setOf("to", "till", "til", "until", "through", "thru", "and", "from", "between", "on", "by", "the")
        /**
         * Words just before a doubtful month word that make a month-then-day reading count as a
         * date.
         */
        val DATE_CUES = setOf("by", "until", "till", "til", "before", "after", "since", "from", "due", "bis", "ab", "seit", "vor", "nach")
        val DAY_ONLY_FOLLOWERS = setOf("um", "at", "gegen", "and", "und", "or", "oder", "bis", "ab", "from", "to")
        val ABBREVIATED_MONTHS =
            setOf("jan", "feb", "mar", "apr", "jun", "jul", "aug", "sep", "sept", "oct", "okt", "nov", "dec", "dez")
        val OCLOCK = setOf("o'clock", "oclock")
        /**
         * Words that don't count as an amount in front of a number.
         */
        val NOT_COUNTED_BEFORE = setOf("of", "mal", "time")
        val RANGE_TO = setOf("to", "till", "til", "until", "through", "thru")
        val CLOCK_APPROX =
            setOf("gegen", "around", "about", "approximately", "roughly", "ungefaehr", "etwa", "circa", "zirka", "ca")
        val OFFSET_APPROX =
            setOf(
                "about", "around", "approximately", "roughly", "etwa",
                "ungefaehr", "circa", "zirka", "ca", "knapp", "just", "only", "nur",
            )
        /**
         * Minute counts accepted without a cue or "minutes" in spoken clock forms.
         */
        val ROUND_MINUTES = setOf(5, 10, 15, 20, 25)
        val GERMAN_AM_WORDS =
            setOf("wochenende", "naechsten", "kommenden", "letzten", "uebernaechsten", "folgenden", "selben", "gleichen", "fruehen", "spaeten", "anfang", "ende", "tag")
    }
}
