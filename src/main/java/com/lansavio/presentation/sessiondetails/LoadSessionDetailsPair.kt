/*
 * Packs session details and finishing status into one pair for the details collector.
 */
package com.lansavio.presentation.sessiondetails

import com.lansavio.domain.finish.FinishingStatus
import com.lansavio.domain.model.SessionWithDetails

internal suspend fun loadSessionDetailsPair(
    details: SessionWithDetails?,
    finishing: FinishingStatus?,
): Pair<SessionWithDetails?, FinishingStatus?> = Pair(details, finishing)
