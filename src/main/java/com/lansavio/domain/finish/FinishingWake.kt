package com.lansavio.domain.finish

/**
 * Schedules or cancels a background run that carries finishing work on.
 */
interface FinishingWake {
    fun schedule()
    /**
     * Undoes schedule; nothing here says whether a run already underway stops.
     */
    fun cancel()
}
