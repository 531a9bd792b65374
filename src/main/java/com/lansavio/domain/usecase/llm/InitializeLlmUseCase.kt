/*
 * Initializes the LLM repository with the given model path and the simple-listening system prompt
 * from current settings, and returns the repository's Result unchanged.
 */
package com.lansavio.domain.usecase.llm

import com.lansavio.domain.repository.LlmRepository
import com.lansavio.domain.repository.SettingsRepository
import kotlinx.coroutines.flow.first

class InitializeLlmUseCase(
    private val llmRepository: LlmRepository,
    private val settingsRepository: SettingsRepository
) {
    suspend operator fun invoke(
        modelPath: String,
        loadImmediately: Boolean = true
    ): Result<Unit> {
        // first() takes one settings snapshot, so later prompt changes do not reach this call.
        val settings = settingsRepository.getSettings().first()
        return llmRepository.initialize(
            modelPath,
            settings.simpleListeningSystemPrompt,
            loadImmediately
        )
    }
}
