package com.lansavio.presentation.settings

import com.lansavio.domain.settings.CleanupPlan

/**
 * State of the model storage screen: the stored models, the cleanup plan and the free space.
 */
data class ModelStorageUiState(
    val models: List<StoredModel>? = null,
    val plan: CleanupPlan = CleanupPlan(emptyList()),
    val freeBytes: Long? = null
) {
    /**
     * A null model list counts as empty, so the total is 0.
     */
    val totalBytes: Long get() = models.orEmpty().sumOf { it.model.bytes }
}
