package com.lansavio.domain.time

import java.time.ZonedDateTime

/**
 * Finds time expressions in free text and resolves them to instants.
 */
interface TimeExpressionParser {

    /**
     * @param anchor the moment "now" is.
     * @param policy user preferences. Defaults to [TimePolicy] defaults.
     * @return the candidates found in [text].
     */
    fun find(
        text: String,
        anchor: ZonedDateTime,
        policy: TimePolicy = TimePolicy(),
    ): List<TimeCandidate>
}
