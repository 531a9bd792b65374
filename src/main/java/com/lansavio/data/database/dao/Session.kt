package com.lansavio.data.database.dao

/** Limits written into the session SQL of [LlmInsightDao]. */
object Session {
    /** How far ahead of the given time a modification stamp may be set. */
    const val MAX_CLOCK_SKEW_MS = 5 * 60 * 1000L

    /** Upper bound of a modification stamp (9999-12-31T23:59:59.999Z). */
    const val NOTES_STREAK_CEILING = 253_402_300_799_999L
}
