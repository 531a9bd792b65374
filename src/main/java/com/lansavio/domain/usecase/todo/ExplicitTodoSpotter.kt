package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.TodoCapture

/**
 * Finds the to-dos that a window says outright, without the model: a sentence with a reminder or
 * commitment cue that its clause does not cancel ("remind me to call Anna at five"), or an idea
 * cue ("it would be good to have a dark mode").
 */
object ExplicitTodoSpotter {

    /** Where one of a spot's times stands in its line. */
    class TimeSpan(val start: Int, val time: TodoPrompt.Time)

    /** A to-do found in a window, starting [offset] characters into the first of its [lines]. */
    class Spotted(
        val lines: List<TodoPrompt.Line>,
        val offset: Int,
        val text: String,
        val capture: TodoCapture,
        val appointment: Boolean,
        val times: List<TodoPrompt.Time>,
        /** The sentence hedges ("maybe", "I think"), so its due is not certain. */
        val tentative: Boolean,
        /** None of its times names a clock time. */
        val weakTime: Boolean,
        val idea: Boolean,
    )

    /** German separable prefixes that take "zu" inside the infinitive ("anzurufen"). */
    val ZU_PREFIXES = listOf(
        "an", "ab", "auf", "aus", "bei", "ein", "fest", "fort", "her", "hin", "los", "mit", "nach",
        "vor", "weg", "wieder", "zu", "zurück", "durch", "um",
    )

    /** English verbs that open an order to oneself ("call the bank"). */
    private val TODO_VERBS = setOf(
        "call", "ring", "phone", "email", "mail", "text", "message", "send", "buy", "order", "get",
        "pick", "fetch", "bring", "take", "book", "reserve", "schedule", "pay", "renew", "cancel",
        "return", "check", "fix", "repair", "clean", "wash", "water", "feed", "walk", "write",
        "reply", "respond", "answer", "contact", "ask", "tell", "remind", "finish", "submit",
        "prepare", "print", "sign", "file", "update", "review", "read", "plan", "organize",
        "organise", "install", "move", "visit", "meet", "follow", "register", "apply", "charge",
    )

    /** Words ending like an infinitive that are none. */
    private val NOT_INFINITIVES = setOf(
        "morgen", "gestern", "einen", "keinen", "meinen", "deinen", "seinen", "ihren", "unseren",
        "denen", "ihnen", "unten", "oben", "eben", "neben", "zwischen", "wochen", "tagen", "minuten",
        "stunden", "jahren", "allen", "vielen", "anderen", "beiden", "letzten", "nächsten",
    )

    /** Verbs after a cue that talk rather than do ("I have to say"). */
    private val TALK_VERBS = setOf(
        "say", "admit", "confess", "mention", "point", "thank", "apologize", "apologise", "sagen",
        "zugeben", "gestehen", "erwähnen", "betonen",
    )

    /** Verbs after a weak cue that want to know or be rather than do. */
    private val WEAK_TALK_VERBS = setOf(
        "know", "see", "hear", "understand", "think", "be", "have", "feel", "wissen", "sehen",
        "hören", "verstehen", "denken", "sein", "haben",
    )

    private val APPOINTMENT_WORDS = setOf(
        "meeting", "appointment", "dentist", "doctor", "interview", "dinner", "lunch", "breakfast",
        "call", "termin", "treffen", "besprechung", "arzt", "zahnarzt", "sitzung", "essen",
    )

    private val SENTENCE = Regex("[^.!?;]+[.!?;]*")
    private val WORDS = Regex("[\\p{L}\\p{N}']+")

    fun isTodoVerb(word: String): Boolean = word.lowercase() in TODO_VERBS

    /** A German infinitive ("anrufen", "erledigen"), as it closes a German to-do. */
    fun isInfinitiveWord(word: String): Boolean {
        val w = word.lowercase().trim { !it.isLetter() }
        return w.length > 3 && w.all { it.isLetter() } && w !in NOT_INFINITIVES &&
            (w.endsWith("en") || w.endsWith("ern") || w.endsWith("eln"))
    }

    /** Whether the words after a commitment cue talk or, with [weak], want to know or be. */
    fun isTalk(after: String, weak: Boolean): Boolean {
        val first = WORDS.find(after.lowercase())?.value ?: return false
        return first in TALK_VERBS || (weak && first in WEAK_TALK_VERBS)
    }

    /** The to-dos said outright in [window], in spoken order. */
    fun spot(window: TodoPrompt.Window): List<Spotted> = window.lines.flatMap { line ->
        SENTENCE.findAll(line.text).mapNotNull { sentence -> spotIn(window, line, sentence.range) }.toList()
    }

    private fun spotIn(window: TodoPrompt.Window, line: TodoPrompt.Line, range: IntRange): Spotted? {
        val said = line.text.substring(range.first, range.last + 1)
        val cue = TodoGate.cueCapture(said, said)
        val idea = cue == null && IdeaCues.has(said)
        if (cue == null && !idea) return null
        val times = timesOf(window, line, range)
        val text = TodoTexts.clean(said, *times.map { it.candidate.phrase }.toTypedArray()) ?: return null
        val words = WORDS.findAll(said.lowercase()).map { it.value }.toSet()
        return Spotted(
            lines = listOf(line),
            offset = range.first + (said.length - said.trimStart().length),
            text = text,
            capture = cue ?: TodoCapture.INFERRED,
            appointment = !idea && times.isNotEmpty() && words.any { it in APPOINTMENT_WORDS },
            times = times,
            tentative = TodoTexts.isHedged(said),
            weakTime = times.none { it.candidate.hasClock },
            idea = idea,
        )
    }

    /** The window's times said inside [range] of [line], by where they start. */
    private fun timesOf(window: TodoPrompt.Window, line: TodoPrompt.Line, range: IntRange): List<TodoPrompt.Time> =
        window.times
            .filter { it.line === line && it.candidate.start in range }
            .map { TimeSpan(it.candidate.start, it) }
            .sortedWith(TimesOfStartComparator())
            .map { it.time }
}
