package com.lansavio.domain.settings

import com.lansavio.domain.model.RecordingMode

/**
 * the ai note interval options each mode offers, and the one nearest an old
 * saved value.
 */
object NoteIntervals {
    val NOTES_SECONDS = listOf(30, 60, 120)
    val TRANSLATION_SECONDS = listOf(15, 30, 60)
    /**
     * These are minutes, unlike the two lists of seconds above, so a value must be in matching
     * units before nearest.
     */
    val LONG_MEETING_MINUTES = listOf(3, 5, 10)

    /**
     * The when has no else, so a new RecordingMode will not compile until it gets a list.
     */
    fun optionsFor(mode: RecordingMode): List<Int> = when (mode) {
        RecordingMode.SIMPLE_LISTENING, RecordingMode.SHORT_MEETING -> NOTES_SECONDS
        RecordingMode.LONG_MEETING -> LONG_MEETING_MINUTES
        RecordingMode.REAL_TIME_TRANSLATION -> TRANSLATION_SECONDS
    }

    // closest by distance; on a tie, the smaller option
    fun nearest(options: List<Int>, value: Int): Int =
        options.minWithOrNull(compareBy({ kotlin.math.abs(it - value) }, { it })) ?: value
}
