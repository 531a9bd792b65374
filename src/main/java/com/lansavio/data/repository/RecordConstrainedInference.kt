package com.lansavio.data.repository

/**
 * Hands the new value to settings to lower the conservative-threads character threshold.
 */
private suspend fun LlmRepositoryImpl.recordConstrainedInference(newThreshold: Int) {
    settingsRepository.lowerConservativeThreadsCharThreshold(newThreshold)
}
