package com.lansavio.domain.reading

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Whether a reader can be used now.
 */
interface ReaderAvailability {

    /**
     * Emits when a earlier [status] may no longer hold; the new status is read
     * again through [status]. Emits nothing by default.
     */
    val changes: Flow<Unit> get() = emptyFlow()

    suspend fun status(): ReaderStatus
}
