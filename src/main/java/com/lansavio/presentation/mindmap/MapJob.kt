/*
 * Tells background map jobs apart. Only Older carries state: an optional progress and whether it
 * is stopping.
 */
package com.lansavio.presentation.mindmap

import com.lansavio.domain.usecase.mindmap.MapOlderRecordingsUseCase

sealed interface MapJob {
    data class Older(
        val progress: MapOlderRecordingsUseCase.Progress? = null,
        val stopping: Boolean = false,
    ) : MapJob

    data object Recording : MapJob

    data object Summary : MapJob
}
