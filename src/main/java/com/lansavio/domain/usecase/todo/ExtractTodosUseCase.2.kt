package com.lansavio.domain.usecase.todo

import com.lansavio.domain.model.Todo
import com.lansavio.domain.model.TodoStatus

/**
 * An open item or a fresh suggestion, the two states whose job is still to happen.
 */
internal fun Todo.isPending() =
    status == TodoStatus.OPEN || status == TodoStatus.SUGGESTED

/**
 * The words of a spoken line that name what is being agreed to, with the verb
 * dropped out. The verb is taken off from either end of the line: an English
 * to-do verb leads it, a German infinitive closes it ("den anruf anrufen").
 */
internal fun thingsOf(key: TodoTexts.Key): Set<String> {
    // Empty pieces are dropped so that doubled or edge spaces leave no blank first or last word.
    val said = key.allWords.split(' ').filter { it.isNotEmpty() }
    val verb = when {
        // The English check goes first, so a line that also ends in "-en" loses only its leading
        // verb.
        said.firstOrNull()?.let(ExplicitTodoSpotter::isTodoVerb) == true -> said.first()
        // The length bar keeps short words such as "den" from being taken as the verb; the regex
        // has to match the whole word.
        said.lastOrNull()?.let { it.length > 3 && it.matches(GERMAN_INFINITIVE) } == true -> said.last()
        else -> null
    }
    // An English particle is the other half of a verb ("call back", "pick up"),
    // so without it "call" and "call back" would read as two different things.
    return key.words.filterTo(mutableSetOf()) {
        // Only the one verb word is removed, and words of one or two letters never count as
        // things.
        it != verb && it.length > 2 && it !in VERB_PARTICLES
    }
}

/**
 * The particles an English verb is completed by, read as part of it rather than
 * as things of their own.
 */
private val VERB_PARTICLES =
    setOf("up", "down", "off", "out", "back", "over", "away", "around", "through")

/**
 * Whether either of two normal forms holds the other whole, as long as both are
 * at least four characters long.
 */
internal fun isInside(a: String, b: String): Boolean =
    minOf(a.length, b.length) >= 4 && (a.contains(b) || b.contains(a))

/** A word that ends like a German infinitive. */
private val GERMAN_INFINITIVE = Regex("\\p{L}+(?:en|ern|eln)")
