package com.lansavio.presentation.settings

/** What editing "delete recordings" comes to. */
sealed interface AudioDeleteChoice {

    /** Nothing would change. */
    data object Unchanged : AudioDeleteChoice

    /** Apply without asking: nothing would be deleted. */
    data object Apply : AudioDeleteChoice

    /** It would delete recordings — ask before applying. */
    data class Ask(val confirm: AudioDeleteConfirm) : AudioDeleteChoice

    companion object {
        /**
         * @param wouldDelete recordings that `days` of retention would remove
         */
        suspend fun of(
            stored: Int?,
            chosen: Int?,
            wouldDelete: suspend (days: Int) -> Int,
        ): AudioDeleteChoice = when {
            // This also covers both being null. Nothing is asked and wouldDelete is not called.
            chosen == stored -> Unchanged
            chosen == null -> Apply
            else -> {
                // wouldDelete only ever runs with a non-null day count that differs from the
                // stored one.
                val recordings = wouldDelete(chosen)
                if (recordings > 0) Ask(AudioDeleteConfirm(days = chosen, recordings = recordings))
                else Apply
            }
        }
    }
}
