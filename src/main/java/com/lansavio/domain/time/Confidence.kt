package com.lansavio.domain.time

/**
 * The confidence numbers travelling with a parse, in one place rather than as loose values at
 * the sites that use them.
 */
object Confidence {
    /** The base for a read taken whole. */
    const val BASE = 0.9f
    /**
     * This is the lowest value here; every other confidence sits above it.
     */
    const val MIN = 0.05f
    /**
     * Same value as BASE, but a separate name so either can change alone.
     */
    const val APPROXIMATE = 0.9f

    /** A phrase that stands for a recurring day rather than naming it. */
    const val RECURRING = 0.7f

    /** A day read in the regional-language path. */
    const val REGIONAL = 0.7f
    /**
     * RANGE, DAYS_RANGE and BARE_RANGE all equal 0.55 but are separate names, so each can be tuned
     * alone.
     */
    const val RANGE = 0.55f
    const val DAYS_RANGE = 0.55f
    /** A choice between the two halves of the day. */
    const val EITHER_HALF_OF_DAY = 0.75f
    const val HALF_OF_DAY_FROM_WAKING_HOURS = 0.9f
    /** The day is taken from the sentence rather than the words. */
    const val DAY_FROM_SENTENCE = 0.85f
    const val BARE_RANGE = 0.55f

    const val PART_OF_DAY_WITHOUT_DAY = 0.85f

    /** No clock at all, only a part of the day. */
    const val PART_OF_DAY_ONLY = 0.85f
    const val NARRATIVE = 0.6f
    const val TOMORROW_AFTER_MIDNIGHT = 0.7f
    /**
     * At 0.5 this is below every constant except MIN.
     */
    const val WEEKDAY_MISMATCH = 0.5f
    /** A weekday naming today. */
    const val WEEKDAY_IS_TODAY = 0.65f
    const val VAGUE_COUNT = 0.6f
    /** "Morgen" at a recording's start. */
    const val CAPITAL_MORGEN_AT_START = 0.85f

    /** A capitalised "Morgen" read as the morning it resembles. */
    const val CAPITAL_MORGEN = 0.65f
    /** A day of the month without a month. */
    const val DAY_OF_MONTH_ONLY = 0.65f
    /** A recent date moved to next year. */
    const val RECENT_DATE_MOVED_TO_NEXT_YEAR = 0.85f

    const val NEXT_WEEKDAY_AMBIGUOUS = 0.65f
    /** Pushed past today and into tomorrow. */
    const val MOVED_TO_TOMORROW = 0.85f
}
