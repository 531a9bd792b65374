package com.lansavio.presentation.settings

/** What shortening the retention would cost, for the confirm dialog. */
data class AudioDeleteConfirm(
    /** The days chosen. */
    val days: Int,
    /** The recordings that would be deleted. */
    val recordings: Int,
)
