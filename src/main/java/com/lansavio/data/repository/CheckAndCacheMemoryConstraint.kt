package com.lansavio.data.repository

/**
 * Persists whether a memory constraint was detected, through the settings repository.
 */
private suspend fun LlmRepositoryImpl.checkAndCacheMemoryConstraint(constrained: Boolean) {
    settingsRepository.setMemoryConstrainedDetected(constrained)
}
