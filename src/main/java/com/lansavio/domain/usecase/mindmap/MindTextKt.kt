@file:JvmName("MindTextKt")

package com.lansavio.domain.usecase.mindmap

import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.OutputGrammar
import java.util.concurrent.CancellationException

/**
 * Ask the loaded model one extraction question and collect the whole answer.
 *
 * Null means "carry on without this pass" — a model that failed to load, an engine error.
 * Cancellation rides through untouched so a torn-down screen is never mistaken for a service
 * hiccup.
 */
internal suspend fun LlmRepository.answerOrNull(
    text: String,
    systemPrompt: String,
    maxTokens: Int,
    grammar: OutputGrammar,
): String? {
    return try {
        val reloaded = reloadModel()
        if (reloaded.isFailure) return null
        // An answer that streams no chunks comes back as an empty string, not null.
        StringBuilder()
            .also { answer -> generateInsight(text, systemPrompt, maxTokens, grammar = grammar).collect { answer.append(it) } }
            .toString()
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so it has to be caught first and rethrown, or the
        // catch below would turn it into null.
        throw e
    } catch (_: Exception) {
        // A model that failed mid-answer degrades the same way a model that never answered does.
        null
    }
}
