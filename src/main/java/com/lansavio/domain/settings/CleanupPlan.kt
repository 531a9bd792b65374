package com.lansavio.domain.settings

/**
 * `models` are the idle ones that may be removed. `waiting` are the ones that may
 * be in use right now and are not removed.
 */
data class CleanupPlan(val models: List<ModelOnPhone>, val waiting: List<ModelOnPhone> = emptyList()) {
    val bytes: Long get() = models.sumOf { it.bytes }
    /**
     * Adds the waiting sizes to bytes: 2 GB removable plus 1 GB waiting gives 3 GB.
     */
    val unusedBytes: Long get() = bytes + waiting.sumOf { it.bytes }
}
